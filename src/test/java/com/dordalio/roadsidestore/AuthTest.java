/*
 * Drives AuthActivity under Robolectric against a backend from the fixtures to test the sign-in
 * paths. These are employee login with field checks and server errors, employee approval on a new
 * device by the owner's OTP, and Google sign-in that completes a profile and registers a push
 * token. They also include device approval by a typed or retrieved OTP, and reuse or expiry of a
 * saved session. Success is judged by the start of StoreLoadingActivity and by the values then
 * held in the same SecurePreferences the app writes, so the assertions see what sign-in stored.
 */
package com.dordalio.roadsidestore;

import static com.dordalio.roadsidestore.Fixtures.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * A fresh backend before each test; the tests read the SMS it sent and the push token it
     * received.
     */
    Backend backend;
    /**
     * The app's session store: read to see what sign-in saved, and edited to set up an old
     * session.
     */
    SharedPreferences session;

    @Before public void start() throws Exception {
        backend = backend();
        session = SecurePreferences.get(RuntimeEnvironment.getApplication());
    }

    /** Taps the Google button and hands in the account Play services returns to the legacy sign-in. */
    static void googleSignIn(AuthActivity auth, String sub, String name) throws Exception {
        auth.findViewById(R.id.googleButton).performClick();
        ShadowActivity shadow = Shadows.shadowOf(auth);
        // The sign-in request starts after the click, so this waits until it is recorded before
        // taking it.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // Builds the account a successful sign-in would return, holding an ID token from the
        // fixtures for the given subject and name and an expiry far in the future.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", sub).put("tokenId", idToken(sub, name)).put("email", sub + "@example.com")
                .put("displayName", name).put("expirationTime", String.valueOf(Long.MAX_VALUE / 2)).put("obfuscatedIdentifier", sub).put("grantedScopes", new org.json.JSONArray()).toString());
        next(auth);
        // The result returns under the request's own intent, with the account and a success status
        // as extras.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    static void opened(Activity from, Class<?> screen) throws InterruptedException {
        // The next screen can start after the triggering click returns, so this waits for any
        // started activity before checking its class name.
        waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        assertEquals(screen.getName(), next(from).getComponent().getClassName());
    }

    @Test public void employeeLoginChecksFieldsShowsServerMessageAndOpensTheStation() throws Exception {
        JSONObject shop = vendorShop();
        // The employee is created through the API with the owner's token, so only the login screen
        // itself is exercised.
        api("POST", "/api/shops/" + shop.getLong("shopId") + "/employees", shop.getString("token"),
                new JSONObject().put("name", "Bina").put("username", "bina").put("password", "secret123").put("role", "PACKER"));
        AuthActivity auth = open(AuthActivity.class);
        click(auth, "Vendor employee login");
        EditText user = auth.findViewById(R.id.emailInput), password = auth.findViewById(R.id.passwordInput);
        // A two-letter username and a five-character password both fail the local checks, and each
        // field's layout shows an error.
        user.setText("bi"); password.setText("short");
        auth.findViewById(R.id.submitButton).performClick();
        assertNotNull(((TextInputLayout) auth.findViewById(R.id.emailLayout)).getError());
        assertNotNull(((TextInputLayout) auth.findViewById(R.id.passwordLayout)).getError());
        user.setText("bina"); password.setText("wrong-password");
        auth.findViewById(R.id.submitButton).performClick();
        TextView error = auth.findViewById(R.id.errorText);
        // A wrong password reaches the server, and the server's message appears in the error text.
        waitFor(() -> error.getText().toString().equals("Wrong username or password"));
        password.setText("secret123");
        auth.findViewById(R.id.submitButton).performClick();
        opened(auth, StoreLoadingActivity.class);
        assertEquals("PACKER", session.getString("role", ""));
        assertEquals(shop.getLong("shopId"), session.getLong("employeeShopId", 0));
        // destination picks the start screen from the saved session: a PACKER goes to the order
        // station, with the role passed as staffRole.
        Intent station = StartTest.destination(null);
        assertEquals(OrderStaffActivity.class.getName(), station.getComponent().getClassName());
        assertEquals("PACKER", station.getStringExtra("staffRole"));
    }

    @Test public void employeeOnANewDeviceIsApprovedByTheOwnersOtpAndGetsTheStationSession() throws Exception {
        JSONObject shop = vendorShop();
        api("POST", "/api/shops/" + shop.getLong("shopId") + "/employees", shop.getString("token"),
                new JSONObject().put("name", "Chetan").put("username", "chetan").put("password", "secret123").put("role", "BILLER"));
        // A first login from another device id comes first, so the login from this device must be
        // approved.
        api("POST", "/api/auth/employee-login", null, new JSONObject().put("username", "chetan").put("password", "secret123").put("deviceId", "old-phone"));
        AuthActivity auth = open(AuthActivity.class);
        click(auth, "Vendor employee login");
        ((EditText) auth.findViewById(R.id.emailInput)).setText("chetan"); ((EditText) auth.findViewById(R.id.passwordInput)).setText("secret123");
        auth.findViewById(R.id.submitButton).performClick();
        waitFor(() -> dialogShown("Approve this device"));
        // The OTP is the digits of the last SMS the backend sent to the owner's number.
        field(dialog().getWindow().getDecorView(), "6-digit OTP").setText(backend.lastSms("9876543210").replaceAll("\\D", ""));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        opened(auth, StoreLoadingActivity.class);
        assertEquals(shop.getLong("shopId"), session.getLong("employeeShopId", 0));
        assertTrue(session.getBoolean("isEmployee", false));
        // A BILLER employee's session starts at the billing screen.
        assertEquals(BillingActivity.class.getName(), StartTest.destination(null).getComponent().getClassName());
    }

    @Test public void googleSignInOfANewAccountCompletesTheProfileThenRegistersThePushToken() throws Exception {
        AuthActivity auth = open(AuthActivity.class);
        googleSignIn(auth, "g-new", "Priya");
        waitFor(() -> dialogShown("Complete your profile"));
        AlertDialog form = dialog();
        EditText name = field(form.getWindow().getDecorView(), "Your name"), phone = field(form.getWindow().getDecorView(), "Mobile number");
        // 12345 is too short for a mobile number, so the dialog stays open and shows the error.
        name.setText("Priya S"); phone.setText("12345");
        press(form, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter a valid mobile number", String.valueOf(phone.getError()));
        // The formatted number is accepted, and the account then reads back as +919876543210.
        phone.setText("+91 (98) 765-43210");
        press(form, AlertDialog.BUTTON_POSITIVE);
        opened(auth, StoreLoadingActivity.class);
        assertEquals("USER", session.getString("role", ""));
        assertEquals("+919876543210", api("GET", "/api/account/me", session.getString("token", ""), null).getString("phone"));
        // Firebase is initialised from the app's own config; the token Firebase hands over reaches the backend.
        assertNotNull(FirebaseMessaging.getInstance());
        // The token is handed to PushTokenManager directly; the backend must record it under this
        // device's id.
        PushTokenManager.send(auth, "fcm-token-1");
        waitFor(() -> "fcm-token-1".equals(backend.fcmToken(deviceId())));
    }

    /** A known account signing in on this device for the first time: the OTP dialog opens. */
    AlertDialog deviceChallenge(AuthActivity auth) throws Exception {
        // A sign-in from another device with a phone number makes the account known first, so this
        // device's sign-in raises the OTP challenge to that number.
        api("POST", "/api/auth/google", null, new JSONObject().put("idToken", idToken("g-old", "Omar")).put("deviceId", "old-phone").put("phone", "9811111111"));
        googleSignIn(auth, "g-old", "Omar");
        waitFor(() -> dialogShown("Approve this device"));
        return dialog();
    }

    @Test public void deviceApprovalRefusesAWrongOtpAndAcceptsTheTypedOne() throws Exception {
        AuthActivity auth = open(AuthActivity.class);
        AlertDialog otpDialog = deviceChallenge(auth);
        String otp = backend.lastSms("9811111111").replaceAll("\\D", "");
        EditText input = field(otpDialog.getWindow().getDecorView(), "6-digit OTP");
        // Picks a six-digit code that is sure to differ from the real one.
        input.setText(otp.equals("111111") ? "222222" : "111111");
        press(otpDialog, AlertDialog.BUTTON_POSITIVE);
        // The dialog stays open with the error on the input, so the right code can be typed into
        // the same field.
        waitFor(() -> "Incorrect OTP. Check the SMS and try again.".equals(String.valueOf(input.getError())));
        input.setText(otp);
        press(otpDialog, AlertDialog.BUTTON_POSITIVE);
        opened(auth, StoreLoadingActivity.class);
        assertFalse(session.getString("token", "").isEmpty());
    }

    @Test public void deviceApprovalReadsTheOtpFromTheSms() throws Exception {
        AuthActivity auth = open(AuthActivity.class);
        AlertDialog otpDialog = deviceChallenge(auth);
        // Play services, which holds the SMS Retriever's send permission, delivers the retrieved SMS as a broadcast.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // The broadcast carries the whole SMS text, and the device is approved with no typing.
        auth.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, backend.lastSms("9811111111")));
        opened(auth, StoreLoadingActivity.class);
        // The OTP dialog is closed once approval succeeds.
        assertFalse(otpDialog.isShowing());
    }

    @Test public void savedSessionOpensHomeWhenValidAndClearsTheStoreWhenExpired() throws Exception {
        // A valid saved session skips the form and goes straight to StoreLoadingActivity.
        signedIn(account("g-user", "Lata", "USER", "9822222222"));
        opened(open(AuthActivity.class), StoreLoadingActivity.class);
        // Puts a token the backend rejects next to a stored shop id; afterwards every saved key
        // must be gone, sellerShopId included.
        session.edit().putString("token", "expired").putLong("sellerShopId", 4).apply();
        AuthActivity auth = open(AuthActivity.class);
        TextView error = auth.findViewById(R.id.errorText);
        waitFor(() -> error.getText().toString().equals("Your session expired. Please sign in again."));
        assertTrue(session.getAll().isEmpty());
    }
}
