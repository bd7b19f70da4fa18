/*
 * Lets the user pick a map coordinate and returns it to the caller as latitude, longitude and
 * accuracy extras. onCreate reads a starting point from the launching intent and requests the map.
 * onMapReady shows that point and starts a short burst of high-accuracy location updates, which
 * move the marker only when a fix beats the best accuracy seen so far. A map tap or a successful
 * place search sets userMovedMarker, and after that GPS fixes are ignored. Searches run on one
 * background thread, trying the device geocoder and then a Nominatim web query, and post their
 * result back to the UI thread.
 */
package com.dordalio.roadsidestore;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class LocationPickerActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Intent extra keys used both by the launching intent and by the result intent; EXTRA_MODE
     * equal to "search" changes only the title text.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_ACCURACY = "accuracy";

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private GoogleMap map;
    private Marker marker;
    private TextInputEditText searchInput;
    /**
     * Single-thread executor, so searches run one at a time off the UI thread in the order they
     * were submitted; onDestroy shuts it down.
     */
    private final ExecutorService geocoder = Executors.newSingleThreadExecutor();
    /**
     * The current choice, written by the GPS callback, map taps and search results (all on the
     * main thread) and read by finishWithResult.
     */
    private double selectedLat;
    private double selectedLon;
    /**
     * Accuracy of the selected point in metres; 0 means chosen by hand or not measured, which both
     * the marker snippet and the improvement test treat specially.
     */
    private float accuracy;
    /**
     * Once true, incoming GPS fixes are skipped so they never overwrite a point the user chose.
     */
    private boolean userMovedMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before any view is
        // inflated.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        // The renderer is chosen before setContentView, which is where the map fragment gets
        // created.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LEGACY, null);
        setContentView(R.layout.activity_location_picker);
        // Without extras these default coordinates are used, and an accuracy of 0 marks the start
        // point as not measured.
        selectedLat = getIntent().getDoubleExtra(EXTRA_LATITUDE, 19.0760);
        selectedLon = getIntent().getDoubleExtra(EXTRA_LONGITUDE, 72.8777);
        accuracy = getIntent().getFloatExtra(EXTRA_ACCURACY, 0f);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        boolean search = "search".equals(getIntent().getStringExtra(EXTRA_MODE));
        TextView title = findViewById(R.id.locationPickerTitle);
        title.setText(search ? "Pick search location" : "Pick store location");
        TextView hint = findViewById(R.id.locationPickerHint);
        hint.setText("Getting your precise current location...");
        findViewById(R.id.locationPickerBack).setOnClickListener(v -> finish());
        findViewById(R.id.locationPickerConfirm).setOnClickListener(v -> finishWithResult());
        searchInput = findViewById(R.id.locationPickerSearch);
        findViewById(R.id.locationPickerSearchButton).setOnClickListener(v -> searchPlace());
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                searchPlace();
                return true;
            }
            return false;
        });
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.locationPickerMap);
        // getMapAsync calls onMapReady later; until then map is null and showPoint does nothing.
        if (fragment != null) fragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        // The starting point is shown at once, so the map can be used before any fix arrives.
        showPoint(new LatLng(selectedLat, selectedLon), accuracy, "Current location");
        // Resetting accuracy to 0 makes the snippet read "Manually selected" and returns 0 as the
        // accuracy extra.
        map.setOnMapClickListener(point -> {
            userMovedMarker = true;
            selectedLat = point.latitude;
            selectedLon = point.longitude;
            accuracy = 0f;
            showPoint(point, 0f, "Selected location");
            hint("Location selected manually. Tap Use this location.");
        });
        // Started only after map is assigned, because requestFreshLocation calls
        // map.setMyLocationEnabled.
        requestFreshLocation();
    }

    private void requestFreshLocation() {
        // Only the fine location permission is checked and it is never requested here; without it
        // no updates start and the user must tap a point.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            hint("Location permission is required. You can still tap the exact position.");
            return;
        }
        try { map.setMyLocationEnabled(true); } catch (SecurityException ignored) {}
        // Asks for a fix every 500 ms (no faster than every 250 ms) and waits for an accurate one.
        // It stops after 24 updates or 18 seconds, whichever comes first.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 500)
                .setMinUpdateIntervalMillis(250)
                .setWaitForAccurateLocation(true)
                .setMaxUpdates(24)
                .setDurationMillis(18_000)
                .build();
        locationCallback = new LocationCallback() {
            @Override public void onLocationResult(LocationResult result) {
                for (Location location : result.getLocations()) {
                    // A fix without an accuracy value can't be compared, so it is skipped; every
                    // fix is skipped once the user has chosen a point.
                    if (location == null || !location.hasAccuracy() || userMovedMarker) continue;
                    // Keep only fixes that improve on the best accuracy seen so far.
                    if (accuracy <= 0 || location.getAccuracy() < accuracy) {
                        // Example: with accuracy starting at 0, fixes of 35 m, 50 m and 12 m
                        // arrive. 35 is taken because accuracy is 0, 50 is ignored, and 12 is
                        // taken and then ends the updates below.
                        selectedLat = location.getLatitude();
                        selectedLon = location.getLongitude();
                        accuracy = location.getAccuracy();
                        showPoint(new LatLng(selectedLat, selectedLon), accuracy, "Accurate current location");
                        hint("GPS accuracy: about " + Math.round(accuracy)
                                + " m. Tap the map only if you need to adjust it.");
                    }
                    // A fix within 20 m is good enough; stop listening.
                    if (location.getAccuracy() <= 20f) {
                        // The test uses the current fix, not the kept one, so any fix of 20 m or
                        // better ends updates; the break skips the rest of this batch.
                        locationClient.removeLocationUpdates(this);
                        break;
                    }
                }
            }
        };
        // Results arrive on the main looper, so the callback can change fields and views directly;
        // a failure only changes the hint and leaves the map tappable.
        locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
                .addOnFailureListener(error -> hint("Could not refresh GPS. Tap your exact position on the map."));
    }

    /**
     * Replaces the single marker instead of adding another. A positive metres value picks the
     * accuracy snippet, for example 12.6 gives "Accuracy about 13 m"; the camera zooms to level
     * 18.
     */
    private void showPoint(LatLng point, float metres, String title) {
        if (map == null) return;
        if (marker != null) marker.remove();
        marker = map.addMarker(new MarkerOptions()
                .position(point)
                .title(title)
                .snippet(metres > 0 ? "Accuracy about " + Math.round(metres) + " m" : "Manually selected"));
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 18f));
        // Opening the info window shows the title and snippet without a tap.
        if (marker != null) marker.showInfoWindow();
    }

    private void searchPlace() {
        // Null text counts as empty, and a query shorter than three characters after trimming,
        // such as "ab", is rejected before any lookup.
        String query = searchInput.getText() == null ? "" : searchInput.getText().toString().trim();
        if (query.length() < 3) {
            searchInput.setError("Enter a place or pincode");
            return;
        }
        hint("Searching for " + query + "...");
        // The lookup blocks on the geocoder and the network, so it runs on the executor; both
        // outcomes come back through runOnUiThread.
        geocoder.execute(() -> {
            try {
                double[] point = findCoordinates(query);
                runOnUiThread(() -> {
                    // A search result is handled like a map tap: later GPS fixes are ignored and
                    // accuracy is 0.
                    userMovedMarker = true;
                    selectedLat = point[0];
                    selectedLon = point[1];
                    accuracy = 0f;
                    showPoint(new LatLng(selectedLat, selectedLon), 0f, query);
                    hint("Search result selected. Tap the map to adjust, or use this location.");
                });
            } catch (Exception error) {
                // Any exception from either lookup path, network errors included, leads to this
                // same message.
                runOnUiThread(() -> hint("Place or pincode not found. Try adding district and state, or tap the map."));
            }
        });
    }

    private double[] findCoordinates(String query) throws Exception {
        if (Geocoder.isPresent()) {
            Geocoder coder = new Geocoder(this, Locale.getDefault());
            // Exactly six digits count as a pincode: "123456" tries "postal code 123456, India"
            // and then "123456, India". Other text is tried as typed and then with ", India"
            // added.
            String[] candidates = query.matches("[0-9]{6}")
                    ? new String[]{"postal code " + query + ", India", query + ", India"}
                    : new String[]{query, query + ", India"};
            for (String candidate : candidates) {
                try {
                    List<Address> rows = coder.getFromLocationName(candidate, 5);
                    // The first of up to five matches is used; an empty list or an exception moves
                    // on to the next candidate.
                    if (rows != null && !rows.isEmpty()) return new double[]{rows.get(0).getLatitude(), rows.get(0).getLongitude()};
                } catch (Exception ignored) {
                }
            }
        }
        // Fall back to the Nominatim web search when the device geocoder finds nothing.
        String webQuery = query.toLowerCase(Locale.US).contains("india") ? query : query + ", India";
        String encoded = URLEncoder.encode(webQuery, StandardCharsets.UTF_8.name());
        URL url = new URL("https://nominatim.openstreetmap.org/search?format=jsonv2&limit=1&countrycodes=in&q=" + encoded);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(12_000);
        connection.setRequestProperty("User-Agent", "RoadsideStore-Android/1.10");
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
        int code = connection.getResponseCode();
        // A status outside 200–299 throws, so searchPlace shows its not-found hint.
        if (code < 200 || code >= 300) throw new IllegalStateException("Search HTTP " + code);
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
        } finally {
            // disconnect runs in finally, so the connection is released even when reading fails.
            connection.disconnect();
        }
        JSONArray rows = new JSONArray(body.toString());
        // An empty array means no match, and throwing sends the caller to the same failure hint.
        if (rows.length() == 0) throw new IllegalArgumentException("No result");
        // getDouble also accepts numbers written as strings in the lat and lon fields.
        return new double[]{rows.getJSONObject(0).getDouble("lat"), rows.getJSONObject(0).getDouble("lon")};
    }

    /**
     * Looks the hint view up on each call; it must be called on the UI thread.
     */
    private void hint(String message) {
        ((TextView) findViewById(R.id.locationPickerHint)).setText(message);
    }

    /**
     * Returns whatever is selected at tap time, which may still be the starting point if no fix or
     * tap has changed it.
     */
    private void finishWithResult() {
        Intent result = new Intent();
        result.putExtra(EXTRA_LATITUDE, selectedLat);
        result.putExtra(EXTRA_LONGITUDE, selectedLon);
        result.putExtra(EXTRA_ACCURACY, accuracy);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        // locationCallback is still null if permission was missing or the map never became ready;
        // shutdownNow interrupts a search that is running.
        if (locationCallback != null) locationClient.removeLocationUpdates(locationCallback);
        geocoder.shutdownNow();
        super.onDestroy();
    }
}
