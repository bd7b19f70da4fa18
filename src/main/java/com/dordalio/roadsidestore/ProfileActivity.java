/*
 * Shows and edits the signed-in account's profile (name, phone, photo, shopper or seller mode,
 * theme), first from cached SecurePreferences values and then from the account API. All network
 * and image work runs on the single-thread executor net, so queued tasks run one at a time in
 * order, for example load before loadPhoto, or the photo upload before the profile PUT; results
 * return through runOnUiThread. request and upload both build connections through open, which
 * attaches the stored bearer token. A 401 or 403 seen by request becomes a SecurityException that
 * callers turn into sessionExpired, which wipes preferences and returns to sign-in. Gallery or
 * camera photos are held in selected, previewed through preparePhoto and uploaded only when save
 * runs.
 */
package com.dordalio.roadsidestore;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    ImageView photo;
    TextInputEditText name, phone;
    /**
     * selected is the photo to upload on the next save; it is not cleared after a save, so later
     * saves upload it again. cameraUri is the FileProvider Uri the camera writes into.
     */
    Uri selected, cameraUri;
    /**
     * One worker thread, so requests and image decoding never overlap and run in the order they
     * were queued; onDestroy shuts it down.
     */
    final ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * Server URL of the current photo: load fills it, a successful upload replaces it, and save
     * always sends it in the profile PUT, so it is sent empty when no photo was ever set.
     */
    String imageUrl = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views inflated below pick it up.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        // Launchers are registered here, before the activity starts, because the Activity Result
        // API rejects registration after that point.
        gallery = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            // A cancelled pick returns null and keeps the previous selection.
            if (uri != null) { selected = uri; showSelectedPhoto(uri); }
        });
        // TakePicture only reports success, so the photo is read back from the Uri that openCamera
        // stored in cameraUri before launching.
        camera = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
            if (ok && cameraUri != null) { selected = cameraUri; showSelectedPhoto(selected); }
        });
        setContentView(R.layout.activity_profile);
        photo = findViewById(R.id.profileImage);
        name = findViewById(R.id.profileNameInput);
        phone = findViewById(R.id.profilePhoneInput);
        // Cached values give an immediate display; load overwrites them with server data later.
        SharedPreferences prefs = SecurePreferences.get(this);

        findViewById(R.id.profileBackButton).setOnClickListener(v -> finish());
        findViewById(R.id.profileEditButton).setOnClickListener(v -> choosePhotoSource());
        ((TextView) findViewById(R.id.profileName)).setText(prefs.getString("name", "Neighbour"));
        name.setText(prefs.getString("name", ""));
        ((TextView) findViewById(R.id.profileRole)).setText("VENDOR".equals(prefs.getString("role", "USER")) ? "Roadside seller" : "Shopper");
        MaterialButtonToggleGroup roles = findViewById(R.id.profileRoleToggle);
        String currentRole = prefs.getString("role", "USER");
        // Any stored role other than VENDOR, including a missing one, checks the shopper button.
        roles.check("VENDOR".equals(currentRole) ? R.id.profileSellerButton : R.id.profileShopperButton);
        // Each button re-reads the stored role at click time and calls switchRole only when it
        // differs, so tapping the active mode sends nothing.
        findViewById(R.id.profileShopperButton).setOnClickListener(v -> { if (!"USER".equals(SecurePreferences.get(this).getString("role", "USER"))) switchRole("USER"); });
        findViewById(R.id.profileSellerButton).setOnClickListener(v -> { if (!"VENDOR".equals(SecurePreferences.get(this).getString("role", "USER"))) switchRole("VENDOR"); });
        ((TextView) findViewById(R.id.profileEmail)).setText(prefs.getString("email", ""));
        ((TextView) findViewById(R.id.appVersionText)).setText("App version 1.26 (27)");
        findViewById(R.id.saveProfileButton).setOnClickListener(v -> save());
        // Store, staff and KYC buttons are revealed and wired only for sellers; for shoppers they
        // keep the layout's own visibility.
        if ("VENDOR".equals(prefs.getString("role", "USER"))) {
            findViewById(R.id.manageStoreButton).setVisibility(android.view.View.VISIBLE);
            findViewById(R.id.manageEmployeesButton).setVisibility(android.view.View.VISIBLE);
            findViewById(R.id.storeKycButton).setVisibility(android.view.View.VISIBLE);
            findViewById(R.id.manageStoreButton).setOnClickListener(v -> startActivity(new Intent(this, StoreManagementActivity.class)));
            findViewById(R.id.manageEmployeesButton).setOnClickListener(v -> startActivity(new Intent(this, VendorEmployeesActivity.class)));
            findViewById(R.id.storeKycButton).setOnClickListener(v -> startActivity(new Intent(this, StoreKycActivity.class)));
        }
        findViewById(R.id.recentOrdersButton).setOnClickListener(v -> startActivity(new Intent(this, RecentOrdersActivity.class)));
        findViewById(R.id.historyButton).setOnClickListener(v -> startActivity(new Intent(this, HistoryActivity.class)));
        findViewById(R.id.appSettingsButton).setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))));
        // recreate rebuilds the activity so that ThemeHelper.apply in onCreate uses the newly
        // saved theme.
        findViewById(R.id.blueThemeButton).setOnClickListener(v -> { ThemeHelper.save(this, ThemeHelper.THEME_BLUE); recreate(); });
        findViewById(R.id.darkThemeButton).setOnClickListener(v -> { ThemeHelper.save(this, ThemeHelper.THEME_DARK); recreate(); });
        updateTheme();
        // Logout clears every stored preference, including the token, and the task flags drop the
        // back stack so this screen cannot be reached again from sign-in.
        findViewById(R.id.logoutButton).setOnClickListener(v -> { prefs.edit().clear().apply(); startActivity(new Intent(this, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); });
        // Called last because its callback writes into the views set up above.
        load();
    }

    ActivityResultLauncher<String> gallery;
    ActivityResultLauncher<Uri> camera;

    /**
     * The toggle is disabled while the PUT is pending. On success the stored role becomes the
     * server's reply, or the requested role if the reply has none, and the task is replaced by the
     * seller or shopper home. On other failures the toggle is re-enabled and re-checked to the
     * stored role, because the tap has already moved the check.
     */
    void switchRole(String role) {
        findViewById(R.id.profileRoleToggle).setEnabled(false);
        net.execute(() -> {
            try {
                JSONObject response = new JSONObject(request("PUT", "/api/account/role", new JSONObject().put("role", role)));
                String updatedRole = response.optString("role", role);
                SecurePreferences.get(this).edit().putString("role", updatedRole).apply();
                runOnUiThread(() -> {
                    Intent next = new Intent(this, "VENDOR".equals(updatedRole) ? SellerHomeActivity.class : HomeActivity.class);
                    next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(next);
                });
            } catch (SecurityException e) {
                runOnUiThread(this::sessionExpired);
            } catch (Exception e) {
                runOnUiThread(() -> { findViewById(R.id.profileRoleToggle).setEnabled(true); ((MaterialButtonToggleGroup) findViewById(R.id.profileRoleToggle)).check("VENDOR".equals(SecurePreferences.get(this).getString("role", "USER")) ? R.id.profileSellerButton : R.id.profileShopperButton); Toast.makeText(this, "Could not switch account mode", Toast.LENGTH_LONG).show(); });
            }
        });
    }

    void choosePhotoSource() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Update profile photo")
                .setItems(new String[]{"Take photo with camera", "Choose from gallery"}, (d, which) -> {
                    // Index 0 is the camera item; any other index opens the gallery picker for any
                    // image type.
                    if (which == 0) openCamera(); else gallery.launch("image/*");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Each capture overwrites the same cache file. The authority must match the FileProvider
     * declared as "<package>.fileprovider". cameraUri is set before launch because the result gives
     * back no Uri; it becomes selected only once a picture is taken.
     */
    void openCamera() {
        try {
            File dir = new File(getCacheDir(), "camera");
            dir.mkdirs();
            File image = new File(dir, "profile.jpg");
            // getUriForFile throws when the file lies outside the provider's configured paths; the
            // catch reports that as camera unavailable.
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", image);
            camera.launch(cameraUri);
        } catch (Exception e) { Toast.makeText(this, "Camera is unavailable", Toast.LENGTH_SHORT).show(); }
    }
    /**
     * Fetches the account and, on the UI thread, overwrites the inputs, header name, imageUrl and
     * toggle; role falls back to the cached role when the reply lacks it. The photo is fetched
     * only when a URL came back, and that task queues behind this one on net. Failures other than
     * auth are dropped, leaving the cached values shown.
     */
    void load() { net.execute(() -> { try { JSONObject p=new JSONObject(request("GET","/api/account/me",null)); runOnUiThread(()->{name.setText(p.optString("name"));phone.setText(p.optString("phone"));imageUrl=p.optString("profileImageUrl","");((TextView)findViewById(R.id.profileName)).setText(p.optString("name","Neighbour"));String currentRole=p.optString("role", SecurePreferences.get(this).getString("role","USER"));((MaterialButtonToggleGroup)findViewById(R.id.profileRoleToggle)).check("VENDOR".equals(currentRole)?R.id.profileSellerButton:R.id.profileShopperButton);if(!imageUrl.isBlank())loadPhoto(imageUrl);}); } catch(SecurityException e){runOnUiThread(this::sessionExpired);} catch(Exception ignored){} }); }
    /**
     * Relative paths get the API host prefixed, while values starting with "http" are used as they
     * are. This request carries no Authorization header, and any failure leaves the current image
     * in place.
     */
    void loadPhoto(String path){net.execute(()->{try(InputStream i=new URL(path.startsWith("http")?path:"https://backend.example"+path).openStream()){Bitmap b=BitmapFactory.decodeStream(i);runOnUiThread(()->photo.setImageBitmap(b));}catch(SecurityException e){runOnUiThread(this::sessionExpired);}catch(Exception ignored){}});}
    /**
     * Validation runs on the UI thread before any network work. The name is trimmed and needs at
     * least 2 characters. The phone loses spaces, parentheses and hyphens and must then be 10 to
     * 15 digits with an optional leading plus: "(555) 123-4567" becomes "5551234567", 10 digits,
     * accepted. A selected photo is uploaded first, and its URL goes into the PUT. Stored prefs
     * take the server's echoed values, falling back to what was sent.
     */
    void save(){String n=name.getText()==null?"":name.getText().toString().trim(),p=phone.getText()==null?"":phone.getText().toString().replaceAll("[\\s()-]","");if(n.length()<2){name.setError("Enter full name");return;}if(!p.matches("\\+?[0-9]{10,15}")){phone.setError("Enter valid mobile number");return;}findViewById(R.id.saveProfileButton).setEnabled(false);net.execute(()->{try{if(selected!=null)imageUrl=upload(selected);JSONObject body=new JSONObject().put("name",n).put("phone",p).put("profileImageUrl",imageUrl);JSONObject saved=new JSONObject(request("PUT","/api/account/profile",body));SecurePreferences.get(this).edit().putString("name",saved.optString("name",n)).putString("phone",saved.optString("phone",p)).putString("profileImageUrl",saved.optString("profileImageUrl",imageUrl)).apply();runOnUiThread(()->{findViewById(R.id.saveProfileButton).setEnabled(true);((TextView)findViewById(R.id.profileName)).setText(n);Toast.makeText(this,"Profile saved",Toast.LENGTH_SHORT).show();});}catch(SecurityException e){runOnUiThread(this::sessionExpired);}catch(Exception e){runOnUiThread(()->{findViewById(R.id.saveProfileButton).setEnabled(true);Toast.makeText(this,"Could not save profile",Toast.LENGTH_LONG).show();});}});}

    /**
     * The Uri is opened twice because reading EXIF consumes the first stream; the second stream is
     * decoded into pixels.
     */
    Bitmap preparePhoto(Uri uri, int maxSize) throws Exception {
        int rotation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream exifStream = getContentResolver().openInputStream(uri)) {
            if (exifStream != null) rotation = new ExifInterface(exifStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        Bitmap source;
        try (InputStream stream = getContentResolver().openInputStream(uri)) { source = BitmapFactory.decodeStream(stream); }
        // decodeStream returns null for data it cannot decode; this turns that into an error for
        // both callers.
        if (source == null) throw new IOException("Invalid image");
        Matrix matrix = new Matrix();
        switch (rotation) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            // Flips and transposes combine a rotation with a horizontal mirror applied after it.
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setRotate(180); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
        }
        // An identity matrix (normal or unrecognised orientation) returns the decoded bitmap
        // itself, with no copy.
        Bitmap oriented = matrix.isIdentity() ? source : Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // Caps the longer side at maxSize and keeps the aspect ratio. For 4000x3000 and 1280,
        // scale is 0.32, giving 1280x960; an 800x600 image gets scale 1 and is returned unscaled.
        float scale = Math.min(1f, (float) maxSize / Math.max(oriented.getWidth(), oriented.getHeight()));
        return scale < 1f ? Bitmap.createScaledBitmap(oriented, Math.round(oriented.getWidth() * scale), Math.round(oriented.getHeight() * scale), true) : oriented;
    }

    /**
     * Decodes the preview off the UI thread at up to 1280 px. A failure shows a toast but leaves
     * selected set, so save still tries to upload it.
     */
    void showSelectedPhoto(Uri uri) {
        net.execute(() -> { try { Bitmap bitmap = preparePhoto(uri, 1280); runOnUiThread(() -> photo.setImageBitmap(bitmap)); } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Could not read this photo", Toast.LENGTH_SHORT).show()); } });
    }

    /**
     * Re-decodes the photo, compresses it to JPEG at quality 88 and posts it as a single multipart
     * part named "file". The boundary is a fixed prefix plus the current milliseconds.
     */
    String upload(Uri uri) throws Exception {
        Bitmap oriented = preparePhoto(uri, 1280);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        if (!oriented.compress(Bitmap.CompressFormat.JPEG, 88, out)) throw new IOException("Could not compress image");
        String b="Roadshop"+System.currentTimeMillis();
        HttpURLConnection c=open("POST","/api/media");
        c.setDoOutput(true);c.setRequestProperty("Content-Type","multipart/form-data; boundary="+b);
        try(OutputStream o=c.getOutputStream()){o.write(("--"+b+"\r\nContent-Disposition: form-data; name=\"file\"; filename=\"profile.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));o.write(out.toByteArray());o.write(("\r\n--"+b+"--\r\n").getBytes(StandardCharsets.UTF_8));}
        // The reply must contain "url" or getString throws. Because this path skips request, a 401
        // here reaches read as an IOException, so save reports a plain failure.
        String r=read(c,c.getResponseCode());c.disconnect();return new JSONObject(r).getString("url");
    }
    /**
     * Every connection gets 10 s connect and 15 s read timeouts, and the stored token as a bearer
     * header; the token is empty when none is stored.
     */
    HttpURLConnection open(String method,String path)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL("https://backend.example"+path).openConnection();c.setRequestMethod(method);c.setConnectTimeout(10000);c.setReadTimeout(15000);c.setRequestProperty("Authorization","Bearer "+SecurePreferences.get(this).getString("token",""));return c;}
    /**
     * The JSON content type is set even for a GET with no body. 401 and 403 are turned into a
     * SecurityException before the body is read, and each caller maps that to sessionExpired;
     * other codes go on to read.
     */
    String request(String method,String path,JSONObject body)throws Exception{HttpURLConnection c=open(method,path);c.setRequestProperty("Content-Type","application/json");if(body!=null){c.setDoOutput(true);try(OutputStream o=c.getOutputStream()){o.write(body.toString().getBytes(StandardCharsets.UTF_8));}}int code=c.getResponseCode();if(code==401||code==403){c.disconnect();throw new SecurityException("Session expired");}String r=read(c,code);c.disconnect();return r;}
    /**
     * Codes below 300 are read from the normal stream and the rest from the error stream. Anything
     * outside 200–299 is thrown as an IOException carrying the response text. Lines are joined
     * without newlines.
     */
    String read(HttpURLConnection c,int code)throws Exception{InputStream i=code<300?c.getInputStream():c.getErrorStream();StringBuilder s=new StringBuilder();try(BufferedReader r=new BufferedReader(new InputStreamReader(i,StandardCharsets.UTF_8))){String l;while((l=r.readLine())!=null)s.append(l);}if(code<200||code>=300)throw new IOException(s.toString());return s.toString();}
    /**
     * Clears every stored preference, not only the token, then starts sign-in in a fresh task.
     */
    void sessionExpired(){SecurePreferences.get(this).edit().clear().apply();Toast.makeText(this,"Your session expired. Please sign in again.",Toast.LENGTH_LONG).show();startActivity(new Intent(this,AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));}
    /**
     * The active button loses its outline and grows by 3%. An inactive one gets a 1 dp stroke in
     * pixels: density 2.75 rounds to 3 px.
     */
    void styleThemeButton(MaterialButton button, boolean active, String label) {
        button.setText(active ? "✓  " + label : label);
        button.setStrokeWidth(active ? 0 : Math.round(getResources().getDisplayMetrics().density));
        button.setBackgroundTintList(ColorStateList.valueOf(getColor(active ? R.color.brand_primary : R.color.brand_card)));
        button.setTextColor(getColor(active ? R.color.white : R.color.text_primary));
        button.setScaleX(active ? 1.03f : 1f);
        button.setScaleY(active ? 1.03f : 1f);
    }

    void updateTheme() {
        // A missing preference counts as blue; only an exact dark value marks the dark button
        // active.
        String theme = SecurePreferences.get(this).getString(ThemeHelper.PREF_THEME, ThemeHelper.THEME_BLUE);
        boolean dark = ThemeHelper.THEME_DARK.equals(theme);
        ((TextView) findViewById(R.id.themeStatusText)).setText("Active theme: " + (dark ? "Dark mode" : "Blue professional"));
        styleThemeButton(findViewById(R.id.blueThemeButton), !dark, "Blue");
        styleThemeButton(findViewById(R.id.darkThemeButton), dark, "Dark");
    }
    /**
     * shutdownNow interrupts the running task and discards queued ones.
     */
    @Override protected void onDestroy(){super.onDestroy();net.shutdownNow();}
}
