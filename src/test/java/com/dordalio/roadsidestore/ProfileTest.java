package com.dordalio.roadsidestore;

import static com.dordalio.roadsidestore.Fixtures.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The shopper's access token, used to read /api/account/me after each save.
     */
    String token;

    @Before public void start() throws Exception {
        backend();
        token = shopper();
    }

    /**
     * The phone field is filled from the server asynchronously, so the test waits for it before
     * editing. "R" fails the name check, "12-34" fails the phone check, and "(912) 345-6789"
     * passes and is stored as the digits 9123456789.
     */
    @Test public void profileLoadsChecksAndSavesNameAndPhone() throws Exception {
        ProfileActivity profile = open(ProfileActivity.class);
        EditText name = profile.findViewById(R.id.profileNameInput), phone = profile.findViewById(R.id.profilePhoneInput);
        waitFor(() -> phone.getText().toString().equals("9123456780"));
        name.setText("R");
        click(profile, "Save profile");
        assertEquals("Enter full name", String.valueOf(name.getError()));
        name.setText("Ravi Kumar"); phone.setText("12-34");
        click(profile, "Save profile");
        assertEquals("Enter valid mobile number", String.valueOf(phone.getError()));
        phone.setText("(912) 345-6789");
        click(profile, "Save profile");
        waitFor(() -> toast().equals("Profile saved"));
        JSONObject me = api("GET", "/api/account/me", token, null);
        assertEquals("Ravi Kumar", me.getString("name"));
        assertEquals("9123456789", me.getString("phone"));
    }

    /**
     * JPEG is lossy, so callers compare a channel against 0x99 instead of an exact value. The
     * pixel at (5, 5) lies inside the 40×30 test image.
     */
    static int red(Bitmap b) { return Color.red(b.getPixel(5, 5)); }

    @Test public void galleryAndCameraPhotosAreShownAndTheLastIsUploaded() throws Exception {
        File picked = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picked)) { image.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        ProfileActivity profile = open(ProfileActivity.class);
        click(profile, "Change photo");
        // In the photo dialog, item 1 is the gallery, which starts ACTION_GET_CONTENT, and item 0
        // is the camera.
        choose(dialog(), 1);
        ShadowActivity.IntentForResult gallery = Shadows.shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        Shadows.shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ImageView photo = profile.findViewById(R.id.profileImage);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        // A camera closed without a picture leaves the gallery photo to be uploaded.
        click(profile, "Change photo");
        choose(dialog(), 0);
        // Cancelling the camera must keep the gallery photo. The upload is then checked by its
        // blue channel, which is 0xCC in the source colour 0xFF3366CC.
        Shadows.shadowOf(profile).receiveResult(Shadows.shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        click(profile, "Save profile");
        waitFor(() -> toast().equals("Profile saved"));
        assertTrue(Color.blue(uploaded().getPixel(5, 5)) > 0x99);
        // Clearing toasts means the next wait for "Profile saved" can only match the second save.
        ShadowToast.reset();
        // The camera app writes its red picture behind the app's own FileProvider Uri.
        click(profile, "Change photo");
        choose(dialog(), 0);
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(profile).getNextStartedActivityForResult();
        image.eraseColor(0xFFCC3333);
        // The image is written, through the content resolver, to the Uri the screen put in
        // EXTRA_OUTPUT, just as a camera app would, before the OK result is delivered.
        try (OutputStream out = profile.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> red(((BitmapDrawable) photo.getDrawable()).getBitmap()) > 0x99);
        click(profile, "Save profile");
        waitFor(() -> toast().equals("Profile saved"));
        assertTrue(red(uploaded()) > 0x99);
    }

    Bitmap uploaded() throws Exception {
        String url = api("GET", "/api/account/me", token, null).getString("profileImageUrl");
        try (InputStream in = new URL("https://backend.example" + url).openStream()) { return BitmapFactory.decodeStream(in); }
    }

    @Test public void roleSwitchReopensTheMatchingHomeAndLogoutClearsTheSession() throws Exception {
        ProfileActivity profile = open(ProfileActivity.class);
        // A USER account sees no store management entry.
        assertNull(view(profile.getWindow().getDecorView(), "Manage store"));
        // Choosing Seller changes the role on the server and then starts the seller home. The test
        // waits until an activity has been started before reading it.
        click(profile, "Seller");
        waitFor(() -> Shadows.shadowOf(profile).peekNextStartedActivity() != null);
        Intent home = next(profile);
        assertEquals(SellerHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("VENDOR", api("GET", "/api/account/me", token, null).getString("role"));
        // A fresh profile screen reflects the VENDOR role, so the vendor-only entries are present
        // and each one starts its own screen.
        ProfileActivity vendor = open(ProfileActivity.class);
        click(vendor, "Manage store");
        assertEquals(StoreManagementActivity.class.getName(), next(vendor).getComponent().getClassName());
        click(vendor, "Employees");
        assertEquals(VendorEmployeesActivity.class.getName(), next(vendor).getComponent().getClassName());
        click(vendor, "Store KYC");
        assertEquals(StoreKycActivity.class.getName(), next(vendor).getComponent().getClassName());
        click(vendor, "Recent orders");
        assertEquals(RecentOrdersActivity.class.getName(), next(vendor).getComponent().getClassName());
        click(vendor, "Visit history");
        assertEquals(HistoryActivity.class.getName(), next(vendor).getComponent().getClassName());
        click(vendor, "App settings");
        assertEquals("package:com.dordalio.roadsidestore", next(vendor).getData().toString());
        click(vendor, "Log out");
        assertEquals(AuthActivity.class.getName(), next(vendor).getComponent().getClassName());
        // Logging out returns to sign-in and leaves the secure preferences empty.
        assertTrue(SecurePreferences.get(vendor).getAll().isEmpty());
    }

    @Test public void darkThemeButtonStoresAndShowsTheDarkTheme() {
        // A controller is kept so the same activity can be read after the click, as the theme
        // change applies through the default night mode and the stored "appTheme" value.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        assertTrue(screen(controller.get()).contains("Active theme: Blue professional"));
        click(controller.get(), "Dark");
        ProfileActivity shown = controller.get();
        assertEquals("dark", SecurePreferences.get(shown).getString("appTheme", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        ProfileActivity reopened = open(ProfileActivity.class);
        assertTrue(screen(reopened).contains("Active theme: Dark mode"));
        assertTrue(screen(reopened).contains("✓  Dark"));
        // The reopened screen resolves brand_surface from the night resources, so it gets the dark
        // colour 0xFF121417.
        assertEquals(0xFF121417, reopened.getColor(R.color.brand_surface));
        click(reopened, "Blue");
        // Choosing Blue sets the process-wide default night mode back to MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
