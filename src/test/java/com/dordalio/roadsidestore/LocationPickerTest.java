package com.dordalio.roadsidestore;

import static com.dordalio.roadsidestore.Fixtures.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LocationPickerTest {
    @Before public void start() throws Exception { backend(); }

    @Test public void placeSearchRefusesShortQueriesAndConfirmReturnsTheFoundPoint() throws Exception {
        // Only the "search" mode extra is given here, with no seed coordinates, so any point in
        // the result must come from the place search.
        LocationPickerActivity picker = open(LocationPickerActivity.class, new Intent(RuntimeEnvironment.getApplication(), LocationPickerActivity.class)
                .putExtra(LocationPickerActivity.EXTRA_MODE, "search"));
        assertEquals("Pick search location", ((TextView) picker.findViewById(R.id.locationPickerTitle)).getText().toString());
        EditText query = picker.findViewById(R.id.locationPickerSearch);
        // A two-letter query counts as too short. The error is set at once on the click, without a
        // request, so no waitFor is needed before the assertion.
        query.setText("ab");
        picker.findViewById(R.id.locationPickerSearchButton).performClick();
        assertEquals("Enter a place or pincode", String.valueOf(query.getError()));
        query.setText("400053");
        picker.findViewById(R.id.locationPickerSearchButton).performClick();
        TextView hint = picker.findViewById(R.id.locationPickerHint);
        // The place lookup answers on a worker thread. Polling the hint text lets the main looper
        // run until the found point is shown.
        waitFor(() -> hint.getText().toString().startsWith("Search result selected"));
        picker.findViewById(R.id.locationPickerConfirm).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        Intent result = Shadows.shadowOf(picker).getResultIntent();
        assertEquals(19.1364, result.getDoubleExtra(LocationPickerActivity.EXTRA_LATITUDE, 0), 1e-9);
        assertEquals(72.8296, result.getDoubleExtra(LocationPickerActivity.EXTRA_LONGITUDE, 0), 1e-9);
        // The default of -1 would show a missing extra. Getting exactly 0 shows that the picker
        // sends an accuracy of zero for a point found by search.
        assertEquals(0f, result.getFloatExtra(LocationPickerActivity.EXTRA_ACCURACY, -1), 0);
    }

    @Test public void unknownPlaceSaysNotFoundAndKeepsTheSeededPoint() throws Exception {
        // Without the mode extra, the screen takes its store-picking title. The latitude and
        // longitude extras seed the point that Confirm returns when nothing else is picked.
        LocationPickerActivity picker = open(LocationPickerActivity.class, new Intent(RuntimeEnvironment.getApplication(), LocationPickerActivity.class)
                .putExtra(LocationPickerActivity.EXTRA_LATITUDE, 19.0726).putExtra(LocationPickerActivity.EXTRA_LONGITUDE, 72.8845));
        assertEquals("Pick store location", ((TextView) picker.findViewById(R.id.locationPickerTitle)).getText().toString());
        ((EditText) picker.findViewById(R.id.locationPickerSearch)).setText("Atlantis");
        picker.findViewById(R.id.locationPickerSearchButton).performClick();
        TextView hint = picker.findViewById(R.id.locationPickerHint);
        waitFor(() -> hint.getText().toString().startsWith("Place or pincode not found"));
        picker.findViewById(R.id.locationPickerConfirm).performClick();
        // The failed search leaves the seeded latitude in the result untouched.
        assertEquals(19.0726, Shadows.shadowOf(picker).getResultIntent().getDoubleExtra(LocationPickerActivity.EXTRA_LATITUDE, 0), 1e-9);
    }
}
