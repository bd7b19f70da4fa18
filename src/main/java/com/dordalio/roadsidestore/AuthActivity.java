/*
 * Runs the sign-in screen. It reshapes the layout into a Google-first login, with an optional
 * employee username and password form. Credentials are posted to backend auth endpoints on one
 * background executor, and every view change goes back to the UI thread through runOnUiThread.
 * Google sign-in tries Credential Manager first and falls back to the legacy GoogleSignIn intent;
 * both paths end in performGoogleAuth. Any auth call can answer 202, which opens a device OTP
 * dialog whose code is typed or read from SMS and posted for verification. Each successful path
 * stores the session with saveSession, then opens the loading activity and finishes.
 */
package com.dordalio.roadsidestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity {
    public static final String PREFS = "roadside_session";
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult, so only the
     * legacy Google sign-in result is handled there.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9101;
    /**
     * Server client ID given to both the Credential Manager option and the legacy requestIdToken
     * call, so either path asks for an ID token issued for this same client.
     */
    private static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
    private MaterialButtonToggleGroup roleToggle;
    private LinearLayout roleSection;
    private TextInputLayout nameLayout, referralLayout, emailLayout, phoneLayout, passwordLayout, confirmLayout;
    private TextInputEditText nameInput, referralInput, emailInput, phoneInput, passwordInput, confirmInput;
    private TextView title, subtitle, error, switchMode;
    private MaterialButton googleButton;
    private MaterialButton submit;
    private MaterialButton vendorModeButton;
    private ProgressBar progress;
    /**
     * True only after setSignupMode(true), which applyReferralLink calls for a matching referral
     * link. It adds the name, phone and confirm checks in submit, and lets showGoogleProfileDialog
     * preselect Seller when the vendor toggle is checked.
     */
    private boolean signupMode;
    /**
     * One thread, so network requests run one at a time in submission order; it is shut down in
     * onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Receiver currently registered for SMS retrieval, or null. At most one is registered at a
     * time, because startSmsOtpRetriever unregisters the previous one first.
     */
    private BroadcastReceiver smsOtpReceiver;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it affects the inflated layout.
        ThemeHelper.apply(this); super.onCreate(savedInstanceState); setContentView(R.layout.activity_auth);
        findViewById(R.id.authBackButton).setOnClickListener(view -> finish());
        // Must run before configureEmployeeLogin and applyReferralLink, since both dereference the
        // bound view fields.
        bindViews();
        switchMode.setVisibility(View.GONE);
        // Runs before applyReferralLink, so a valid referral link's setSignupMode(true) shows the
        // name, referral, phone, confirm and role sections again after they were hidden here.
        configureEmployeeLogin();
        applyReferralLink();
        submit.setOnClickListener(v -> submitEmployee()); googleButton.setOnClickListener(v -> signInWithGoogle());
        // Only a non-empty saved token triggers the server check; with no token the user simply
        // stays on the form.
        if (!getPreferencesStore().getString("token", "").isEmpty()) validateSavedSession();
    }

    private void bindViews() {
        title = findViewById(R.id.titleText); subtitle = findViewById(R.id.subtitleText); error = findViewById(R.id.errorText);
        switchMode = findViewById(R.id.switchModeText); submit = findViewById(R.id.submitButton); progress = findViewById(R.id.progressBar);
        googleButton = findViewById(R.id.googleButton); nameLayout = findViewById(R.id.nameLayout);
        referralLayout = findViewById(R.id.referralLayout);
        emailLayout = findViewById(R.id.emailLayout); phoneLayout = findViewById(R.id.phoneLayout);
        passwordLayout = findViewById(R.id.passwordLayout); confirmLayout = findViewById(R.id.confirmLayout);
        nameInput = findViewById(R.id.nameInput); referralInput = findViewById(R.id.referralInput);
        emailInput = findViewById(R.id.emailInput); phoneInput = findViewById(R.id.phoneInput);
        passwordInput = findViewById(R.id.passwordInput); confirmInput = findViewById(R.id.confirmInput);
        roleSection = findViewById(R.id.roleSection); roleToggle = findViewById(R.id.roleToggle);
    }

    /**
     * Reads the launching intent's data URI. Only a path whose first three segments are open,
     * referral and exactly six digits is used. For example, /open/referral/123456 switches to
     * sign-up with 123456 filled in, while /open/referral/12345 or a code with letters leaves the
     * screen unchanged. Extra segments after the code are tolerated because only a size of at
     * least three is required.
     */
    private void applyReferralLink() {
        Uri link = getIntent().getData();
        if (link == null) return;
        List<String> parts = link.getPathSegments();
        // Expected link path: /open/referral/<6-digit code>
        if (parts.size() >= 3 && "open".equals(parts.get(0)) && "referral".equals(parts.get(1))
                && parts.get(2).matches("[0-9]{6}")) {
            setSignupMode(true);
            referralInput.setText(parts.get(2));
            // The field is locked so the code from the link stays; authenticateWithGoogleIdToken
            // and showGoogleProfileDialog also send it as referralCode.
            referralInput.setEnabled(false);
            subtitle.setText("Create your vendor account with referral " + parts.get(2));
        }
    }

    /**
     * Sends a GET with the stored bearer token on the executor. A 200 goes straight to openHome
     * without touching the stored values. A 401 or 403 wipes the whole preference store before
     * showing the expiry message. Any other code or a thrown exception keeps the token, so the
     * same check repeats on the next launch.
     */
    private void validateSavedSession() {
        setLoading(true);
        executor.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL("https://backend.example/api/account/me").openConnection();
                c.setConnectTimeout(8_000); c.setReadTimeout(8_000);
                c.setRequestProperty("Authorization", "Bearer " + getPreferencesStore().getString("token", ""));
                int code = c.getResponseCode();
                if (code == 200) runOnUiThread(this::openHome);
                else {
                    // Clearing here, on the background thread, means a rejected token is not
                    // retried on the next launch; apply writes asynchronously.
                    if (code == 401 || code == 403) getPreferencesStore().edit().clear().apply();
                    runOnUiThread(() -> { setLoading(false); showError(code == 401 || code == 403
                            ? "Your session expired. Please sign in again." : "Unable to verify your session."); });
                }
            } catch (Exception e) {
                runOnUiThread(() -> { setLoading(false); showError("Unable to connect server"); });
            } finally {
                if (c != null) c.disconnect();
            }
        });
    }

    private void configureEmployeeLogin() {
        title.setText("Sign in");
        subtitle.setText("Continue securely with your Google account");
        nameLayout.setVisibility(View.GONE); referralLayout.setVisibility(View.GONE); phoneLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.GONE); roleSection.setVisibility(View.GONE); switchMode.setVisibility(View.GONE);
        emailLayout.setHint("Employee username");
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT);
        submit.setText("Login to billing");

        // Move the Google button above the (hidden) employee login fields.
        LinearLayout parent = (LinearLayout) emailLayout.getParent();
        parent.removeView(googleButton);
        // The index is read after the Google button is removed, so the insert lands just before
        // emailLayout. That pushes emailLayout to loginPosition + 1, and inserting the vendor
        // button there gives the order Google button, vendor button, email field.
        int loginPosition = parent.indexOfChild(emailLayout);
        parent.addView(googleButton, loginPosition);

        vendorModeButton = new MaterialButton(this);
        vendorModeButton.setText("Vendor employee login");
        vendorModeButton.setAllCaps(false);
        vendorModeButton.setCornerRadius(Math.round(15 * getResources().getDisplayMetrics().density));
        parent.addView(vendorModeButton, loginPosition + 1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(54 * getResources().getDisplayMetrics().density)));

        View divider = findViewById(R.id.authDividerText);
        if (divider != null) divider.setVisibility(View.GONE);

        emailLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        submit.setVisibility(View.GONE);

        // Uses the email field's current visibility as the toggle state, so the username field,
        // password field and submit button always show or hide together.
        vendorModeButton.setOnClickListener(v -> {
            boolean show = emailLayout.getVisibility() != View.VISIBLE;
            emailLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            passwordLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            submit.setVisibility(show ? View.VISIBLE : View.GONE);
            vendorModeButton.setText(show ? "Hide vendor employee login" : "Vendor employee login");
            if (show) emailInput.requestFocus();
        });
    }

    /**
     * Validates the employee form and posts it to the employee-login endpoint. The username is
     * trimmed but the password is not, so its spaces count toward the minimum length. Both checks
     * run before returning, so "ab" with a seven-character password flags both fields at once.
     */
    private void submitEmployee() {
        hideError();
        clearFieldErrors();
        String username = text(emailInput).trim();
        String password = text(passwordInput);
        boolean ok = true;
        if (username.length() < 3) { emailLayout.setError("Enter your employee username"); ok = false; }
        if (password.length() < 8) { passwordLayout.setError("Enter your password"); ok = false; }
        if (!ok) return;
        // JSONObject.put declares JSONException, so building the body sits inside try. Loading
        // only starts once the body is ready.
        try {
            JSONObject body = new JSONObject().put("username", username).put("password", password)
                    .put("deviceId", deviceId());
            setLoading(true);
            executor.execute(() -> performAuth("/api/auth/employee-login", body));
        } catch (Exception e) {
            showError("Could not prepare request");
        }
    }

    /**
     * Shows or hides every sign-up-only section and swaps the titles and button text. The
     * switch-mode link text changes, but its visibility is not set here.
     */
    private void setSignupMode(boolean enabled) {
        signupMode = enabled; hideError(); clearFieldErrors();
        int visible = enabled ? View.VISIBLE : View.GONE;
        nameLayout.setVisibility(visible); referralLayout.setVisibility(visible); phoneLayout.setVisibility(visible);
        confirmLayout.setVisibility(visible); roleSection.setVisibility(visible);
        title.setText(enabled ? R.string.create_account : R.string.welcome_back);
        subtitle.setText(enabled ? R.string.signup_subtitle : R.string.login_subtitle);
        submit.setText(enabled ? R.string.signup : R.string.login);
        switchMode.setText(enabled ? "Already have an account? Log in" : "New here? Create an account");
    }

    /**
     * Validates the email form and chooses between login and register by signupMode. Email and
     * password rules apply in both modes; name, phone and confirmation apply only in sign-up.
     * Phone spaces, parentheses and hyphens are stripped first. For example, "(555) 123-4567"
     * becomes "5551234567", whose ten digits pass the optional-plus, 10-to-15-digit rule.
     */
    private void submit() {
        hideError(); clearFieldErrors();
        String email = text(emailInput).trim(); String password = text(passwordInput);
        String phone = text(phoneInput).replaceAll("[\\s()-]", "");
        boolean ok = true;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { emailLayout.setError("Enter a valid email address"); ok = false; }
        if (password.length() < 8) { passwordLayout.setError("Password must contain at least 8 characters"); ok = false; }
        String name = text(nameInput).trim();
        if (signupMode && name.length() < 2) { nameLayout.setError("Enter your full name"); ok = false; }
        if (signupMode && !phone.matches("\\+?[0-9]{10,15}")) { phoneLayout.setError("Enter a valid mobile number for device verification"); ok = false; }
        if (signupMode && !password.equals(text(confirmInput))) { confirmLayout.setError("Passwords do not match"); ok = false; }
        if (!ok) return;
        try {
            JSONObject body = new JSONObject().put("email", email).put("password", password)
                    .put("deviceId", deviceId());
            String endpoint = "/api/auth/login";
            if (signupMode) {
                // Any checked button other than the vendor one, including no selection, sends
                // USER.
                String role = roleToggle.getCheckedButtonId() == R.id.vendorButton ? "VENDOR" : "USER";
                body.put("name", name).put("phone", phone).put("role", role);
                String referral = text(referralInput).trim();
                if (!referral.isEmpty()) body.put("referralCode", referral);
                endpoint = "/api/auth/register";
            }
            setLoading(true);
            // Copied into an effectively final local because the lambda cannot capture the
            // reassigned endpoint.
            String finalEndpoint = endpoint;
            executor.execute(() -> performAuth(finalEndpoint, body));
        } catch (Exception e) {
            showError("Could not prepare request");
        }
    }

    /**
     * Runs on the executor thread and touches views only inside runOnUiThread. It POSTs the JSON
     * body and reads the reply. The code then selects one of three outcomes: OTP challenge, stored
     * session, or error message.
     */
    private void performAuth(String endpoint, JSONObject body) {
        HttpURLConnection c = null;
        try {
            URL url = new URL("https://backend.example" + endpoint);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10_000);
            c.setReadTimeout(10_000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // Non-2xx replies are read from the error stream. read returns an empty string when
            // that stream is null.
            String response = read(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
            // 202: the server asks to approve this device with an OTP first.
            if (code == 202) {
                JSONObject challenge = new JSONObject(response);
                runOnUiThread(() -> {
                    setLoading(false);
                    showDeviceOtpDialog(challenge.optString("challengeId"), challenge.optString("maskedPhone"));
                });
                return;
            }
            if (code >= 200 && code < 300) {
                JSONObject json = new JSONObject(response);
                // The employee-login body has no email key, so it passes an empty fallback. For
                // the email form, the typed address is used when the server omits one.
                saveSession(json, body.optString("email", ""));
                runOnUiThread(() -> {
                    // Loading is not cleared on success because openHome finishes this activity.
                    PushTokenManager.register(this);
                    openHome();
                });
                return;
            }
            String message = "Login failed. Check your details.";
            // A JSON error body with a message field replaces the default text; a non-JSON or
            // empty body keeps the default.
            try { message = new JSONObject(response).optString("message", message); } catch (Exception ignored) {}
            String finalMessage = message;
            runOnUiThread(() -> { setLoading(false); showError(finalMessage); });
        } catch (SocketTimeoutException e) {
            runOnUiThread(() -> { setLoading(false);
                showError("The server took too long to respond. Please try again."); });
        } catch (Exception e) {
            runOnUiThread(() -> { setLoading(false);
                showError("Cannot reach the RoadsideStore server. Make sure the backend is running."); });
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Asks Credential Manager for a Sign in with Google credential. The callback runs on the main
     * executor, so it may touch views directly. Only a custom credential of the Google ID token
     * type is parsed. Any other credential, or an exception while building or sending the request,
     * falls back to the legacy sign-in flow.
     */
    private void signInWithGoogle() {
        hideError();
        if (GOOGLE_WEB_CLIENT_ID.isEmpty()) {
            showError("Google Sign-In needs GOOGLE_WEB_CLIENT_ID in FrontEnd/local.properties.");
            return;
        }
        setLoading(true);
        try {
            GetSignInWithGoogleOption googleOption = new GetSignInWithGoogleOption.Builder(GOOGLE_WEB_CLIENT_ID).build();
            GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(googleOption).build();
            CredentialManager.create(this).getCredentialAsync(
                    this, request, null, ContextCompat.getMainExecutor(this),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override public void onResult(GetCredentialResponse result) {
                            Credential credential = result.getCredential();
                            if (credential instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                    .equals(credential.getType())) {
                                try {
                                    GoogleIdTokenCredential gc = GoogleIdTokenCredential.createFrom(credential.getData());
                                    authenticateWithGoogleIdToken(gc.getIdToken());
                                } catch (Exception e) {
                                    setLoading(false);
                                    showError("Google returned an invalid account response.");
                                }
                            } else launchLegacyGoogleSignIn();
                        }

                        @Override public void onError(GetCredentialException e) { handleGoogleSignInError(e); }
                    });
        } catch (Exception e) {
            launchLegacyGoogleSignIn();
        }
    }

    /**
     * Signing out first clears the client's remembered account, so the sign-in intent shows the
     * account picker instead of silently reusing the last account. The sign-in intent is started
     * whether or not the sign-out succeeded.
     */
    private void launchLegacyGoogleSignIn() {
        try {
            setLoading(true);
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(GOOGLE_WEB_CLIENT_ID)
                    .requestEmail().build();
            GoogleSignInClient client = GoogleSignIn.getClient(this, options);
            client.signOut().addOnCompleteListener(ignored -> startActivityForResult(
                    client.getSignInIntent(), RC_GOOGLE_SIGN_IN));
        } catch (Exception e) {
            setLoading(false);
            showError("Google Sign-In is unavailable on this device. Please update Google Play Services and add a Google account.");
        }
    }

    /**
     * Handles only the legacy Google result. getResult throws ApiException on failure.
     * Cancellation gets a short message, and every other status code is appended to the message. A
     * null account or a blank token counts as no token.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_GOOGLE_SIGN_IN) return;
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account == null ? null : account.getIdToken();
            if (idToken != null && !idToken.isBlank()) authenticateWithGoogleIdToken(idToken);
            else {
                setLoading(false);
                showError("Google did not return an ID token. Check the web client ID and SHA-1 setup.");
            }
        } catch (ApiException ex) {
            setLoading(false);
            if (ex.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) showError("Google Sign-In was cancelled.");
            else showError("Google Sign-In failed. Please update Google Play Services and check OAuth SHA-1 setup. Code: "
                    + ex.getStatusCode());
        }
    }

    /**
     * Runs on the UI thread and builds the body for performGoogleAuth. The referral code is added
     * only when the field is non-empty, for example when a referral link filled it.
     */
    private void authenticateWithGoogleIdToken(String idToken) {
        try {
            JSONObject body = new JSONObject().put("idToken", idToken)
                    .put("deviceId", deviceId());
            String referral = text(referralInput).trim();
            if (!referral.isEmpty()) body.put("referralCode", referral);
            setLoading(true);
            executor.execute(() -> performGoogleAuth(idToken, body));
        } catch (Exception e) {
            setLoading(false); showError("Could not prepare Google login request.");
        }
    }

    /**
     * Same request shape as performAuth, with a 12-second read timeout. The raw ID token is passed
     * separately so a profile-incomplete reply can reopen the profile dialog with the same token.
     * A 202 opens the OTP dialog, 2xx saves the session with no fallback email, and other codes
     * show the server message.
     */
    private void performGoogleAuth(String idToken, JSONObject body) {
        HttpURLConnection c = null;
        try {
            URL url = new URL("https://backend.example/api/auth/google");
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST"); c.setConnectTimeout(8_000); c.setReadTimeout(12_000);
            c.setRequestProperty("Content-Type", "application/json"); c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            String response = read(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
            if (code == 202) {
                JSONObject challenge = new JSONObject(response);
                runOnUiThread(() -> {
                    setLoading(false);
                    showDeviceOtpDialog(challenge.optString("challengeId"), challenge.optString("maskedPhone"));
                });
                return;
            }
            if (code >= 200 && code < 300) {
                JSONObject json = new JSONObject(response);
                saveSession(json, "");
                runOnUiThread(() -> {
                    PushTokenManager.register(this);
                    openHome();
                });
                return;
            }
            String message = "Google login failed.";
            try { message = new JSONObject(response).optString("message", message); } catch (Exception ignored) {}
            String failureMessage = message;
            // A missing mobile number means the profile must be completed before continuing.
            if (code == 400 && failureMessage.toLowerCase(Locale.US).contains("mobile")) {
                runOnUiThread(() -> { setLoading(false); showGoogleProfileDialog(idToken); });
            } else runOnUiThread(() -> { setLoading(false); showError(failureMessage); });
        } catch (SocketTimeoutException e) {
            runOnUiThread(() -> { setLoading(false); showError("The server took too long to respond. Please try again."); });
        } catch (Exception e) {
            runOnUiThread(() -> { setLoading(false); showError("Cannot reach the RoadsideStore server. Make sure the backend is running."); });
        } finally { if (c != null) c.disconnect(); }
    }

    /**
     * Builds a name, phone and role form in code, prefilled from the main form's name and phone
     * fields. Shopper is selected unless sign-up mode is on with the vendor toggle checked. Valid
     * input resends the ID token with the profile fields to performGoogleAuth.
     */
    private void showGoogleProfileDialog(String idToken) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18);
        form.setPadding(pad, dp(8), pad, 0);

        EditText name = new EditText(this);
        name.setHint("Your name");
        name.setSingleLine(true);
        name.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        name.setText(text(nameInput).trim());
        form.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        EditText phone = new EditText(this);
        phone.setHint("Mobile number");
        phone.setSingleLine(true);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        phone.setText(text(phoneInput).trim());
        form.addView(phone, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RadioGroup role = new RadioGroup(this);
        role.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton shopper = new RadioButton(this); shopper.setText("Shopper"); shopper.setId(View.generateViewId());
        RadioButton seller = new RadioButton(this); seller.setText("Seller"); seller.setId(View.generateViewId());
        role.addView(shopper); role.addView(seller);
        if (signupMode && roleToggle.getCheckedButtonId() == R.id.vendorButton) seller.setChecked(true); else shopper.setChecked(true);
        form.addView(role, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle("Complete your profile")
                .setMessage("Enter these details to continue with Google.")
                .setView(form)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue", null)
                .create();
        // The click listener is set after showing so that invalid input keeps the dialog open.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            // Uses the same rules as submit. A name of at least two characters and a phone that,
            // after stripping, has an optional plus and 10 to 15 digits are required; returning
            // early keeps the dialog open.
            String enteredName = name.getText() == null ? "" : name.getText().toString().trim();
            String enteredPhone = phone.getText() == null ? "" : phone.getText().toString().replaceAll("[\\s()-]", "");
            if (enteredName.length() < 2) { name.setError("Enter your name"); return; }
            if (!enteredPhone.matches("\\+?[0-9]{10,15}")) { phone.setError("Enter a valid mobile number"); return; }
            String selectedRole = role.getCheckedRadioButtonId() == seller.getId() ? "VENDOR" : "USER";
            try {
                JSONObject body = new JSONObject()
                        .put("idToken", idToken).put("name", enteredName).put("role", selectedRole)
                        .put("phone", enteredPhone).put("deviceId", deviceId());
                String referral = text(referralInput).trim();
                if (!referral.isEmpty()) body.put("referralCode", referral);
                // The dialog is dismissed only after the body has been built. If building it
                // throws, the dialog stays open and the error appears on the screen behind it.
                dialog.dismiss(); setLoading(true);
                executor.execute(() -> performGoogleAuth(idToken, body));
            } catch (Exception e) { showError("Could not prepare Google login request."); }
        }));
        dialog.show();
    }

    /**
     * Rounds dp times screen density to whole pixels. For example, dp(18) at density 2.75 gives
     * 49.5, which rounds to 50.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Classifies the failure by a substring of the exception's simple class name. A
     * GetCredentialCancellationException, for example, contains "Cancellation" and opens the
     * legacy picker instead of showing an error, as do configuration, unsupported and
     * no-credential failures. Any other class shows its name and, if non-blank, its message.
     */
    private void handleGoogleSignInError(GetCredentialException exception) {
        String name = exception.getClass().getSimpleName();
        if (name.contains("Cancellation") || name.contains("ProviderConfiguration")
                || name.contains("Unsupported") || name.contains("NoCredential")) {
            launchLegacyGoogleSignIn();
            return;
        }
        setLoading(false);
        String message = exception.getMessage();
        showError("Google Sign-In failed (" + name + ")" + (message == null || message.isBlank() ? "" : " : " + message));
    }

    /**
     * Shows the OTP entry dialog for a server challenge. The Verify listener is attached in
     * onShow, so a bad code keeps the dialog open. SMS retrieval starts at the same moment, and
     * any dismissal, whether by cancel or by success, stops it. The padding is given in raw
     * pixels, not dp.
     */
    private void showDeviceOtpDialog(String challengeId, String maskedPhone) {
        EditText otp = new EditText(this);
        otp.setInputType(InputType.TYPE_CLASS_NUMBER);
        otp.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        otp.setHint("6-digit OTP");
        otp.setPadding(48, 20, 48, 20);
        // Autofill hints exist only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) otp.setAutofillHints("smsOTPCode");
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle("Approve this device")
                .setMessage("Enter the OTP sent to " + maskedPhone + ". Approving this phone will sign out the previous device.")
                .setView(otp)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Verify", null)
                .create();
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button ->
                    submitDeviceOtp(challengeId, otp.getText() == null ? "" : otp.getText().toString().trim(),
                            dialog, otp));
            startSmsOtpRetriever(challengeId, otp, dialog);
        });
        dialog.setOnDismissListener(ignored -> stopSmsOtpRetriever());
        dialog.show();
    }

    /**
     * Called both by the Verify button and by the SMS receiver. Anything other than exactly six
     * digits sets a field error and sends nothing.
     */
    private void submitDeviceOtp(String challengeId, String code, AlertDialog dialog, EditText otp) {
        if (!code.matches("[0-9]{6}")) { otp.setError("Enter the 6-digit OTP"); otp.requestFocus(); return; }
        try {
            JSONObject body = new JSONObject()
                    .put("challengeId", challengeId).put("otp", code)
                    .put("deviceId", deviceId());
            // Stopping the retriever and disabling Verify before posting stops a second SMS or tap
            // from sending the same challenge again while the request is running.
            stopSmsOtpRetriever(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            executor.execute(() -> performDeviceOtp(body, dialog, otp));
        } catch (Exception e) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            otp.setError("Could not verify the OTP"); otp.requestFocus();
        }
    }

    /**
     * Posts the challenge ID, the code and the device ID to the verify-device endpoint. On success
     * it saves the session, dismisses the dialog (which also stops SMS retrieval), registers the
     * push token and opens home. On a rejected code it re-enables Verify, shows the server message
     * on the field and restarts retrieval for the same challenge. On an exception, retrieval is
     * not restarted, so only a typed code can be sent.
     */
    private void performDeviceOtp(JSONObject body, AlertDialog dialog, EditText otp) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("https://backend.example/api/auth/verify-device").openConnection();
            c.setRequestMethod("POST"); c.setConnectTimeout(10_000); c.setReadTimeout(10_000);
            c.setRequestProperty("Content-Type", "application/json"); c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            String response = read(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
            if (code >= 200 && code < 300) {
                JSONObject json = new JSONObject(response);
                // The approved session is saved as after a sign-in, employee keys and shop ids
                // included.
                saveSession(json, "");
                runOnUiThread(() -> { dialog.dismiss(); PushTokenManager.register(this); openHome(); });
                return;
            }
            String message = "Incorrect OTP. Check the code and try again.";
            try { message = new JSONObject(response).optString("message", message); } catch (Exception ignored) {}
            String finalMessage = message;
            runOnUiThread(() -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                otp.setError(finalMessage); otp.selectAll(); otp.requestFocus();
                startSmsOtpRetriever(body.optString("challengeId"), otp, dialog);
            });
        } catch (Exception e) {
            runOnUiThread(() -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                otp.setError("Unable to verify OTP. Please try again.");
                otp.requestFocus();
            });
        } finally { if (c != null) c.disconnect(); }
    }

    /**
     * Registers a receiver for retrieved-SMS broadcasts and starts the Play Services retriever,
     * which waits a limited time for one matching message. A successful message with a code fills
     * the field and submits it immediately. Any earlier receiver is removed first, so repeated
     * starts never stack registrations.
     */
    private void startSmsOtpRetriever(String challengeId, EditText otp, AlertDialog dialog) {
        stopSmsOtpRetriever();
        smsOtpReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ignoredContext, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || intent.getExtras() == null) return;
                Status status = (Status) intent.getExtras().get(SmsRetriever.EXTRA_STATUS);
                if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) return;
                String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                if (message == null) return;
                // Take the first standalone 6-digit number in the SMS as the code.
                Matcher matcher = Pattern.compile("(?<![0-9])([0-9]{6})(?![0-9])").matcher(message);
                if (matcher.find()) {
                    String code = matcher.group(1);
                    otp.setText(code);
                    otp.setSelection(code.length());
                    submitDeviceOtp(challengeId, code, dialog, otp);
                }
            }
        };
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // From API 33 an explicit export flag is passed so the broadcast from Play Services can
        // reach this receiver. The send permission limits delivery to senders holding it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsOtpReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else registerReceiver(smsOtpReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
        SmsRetriever.getClient(this).startSmsRetriever();
    }

    /**
     * Swallows the IllegalArgumentException thrown for a receiver that is no longer registered.
     * Nulling the field makes repeated calls no-ops.
     */
    private void stopSmsOtpRetriever() {
        if (smsOtpReceiver == null) return;
        try { unregisterReceiver(smsOtpReceiver); } catch (IllegalArgumentException ignored) {}
        smsOtpReceiver = null;
    }

    /**
     * Joins the package name and ANDROID_ID with a colon, using "unknown" when the ID is null. It
     * is sent with every auth request and OTP verification.
     */
    private String deviceId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return getPackageName() + ":" + (androidId == null ? "unknown" : androidId);
    }
    /**
     * Concatenates lines without separators. A pretty-printed JSON reply therefore still parses,
     * because JSON ignores the removed line breaks. A null stream yields an empty string, which
     * makes new JSONObject throw on the 202 and success paths.
     */
    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line; while ((line = reader.readLine()) != null) result.append(line);
        }
        return result.toString();
    }

    private void setLoading(boolean loading) {
        // vendorModeButton is null until configureEmployeeLogin creates it, hence the null check.
        submit.setEnabled(!loading); googleButton.setEnabled(!loading); if (vendorModeButton != null) vendorModeButton.setEnabled(!loading); switchMode.setEnabled(!loading);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
    private void showError(String message) { error.setText(message); error.setVisibility(View.VISIBLE); }
    private void hideError() { error.setVisibility(View.GONE); }
    private void clearFieldErrors() {
        nameLayout.setError(null); referralLayout.setError(null); emailLayout.setError(null);
        phoneLayout.setError(null); passwordLayout.setError(null);
        confirmLayout.setError(null);
    }
    private static String text(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString();
    }

    /**
     * Every session read and write in this class goes through this one SecurePreferences store.
     */
    private SharedPreferences getPreferencesStore() {
        return SecurePreferences.get(this);
    }

    /**
     * Throws if accessToken is missing, and the callers' catch blocks turn that into an error. For
     * an employee, the stored email is blank, the role defaults to BILLER and sellerShopId is set
     * to employeeShopId. For example, {"accessToken":"t","employee":true,"employeeShopId":42}
     * stores role BILLER and sellerShopId 42. For anyone else, the previously stored sellerShopId
     * is kept.
     */
    private void saveSession(JSONObject json, String fallbackEmail) throws Exception {
        boolean employee = json.optBoolean("employee", false);
        getPreferencesStore().edit().putString("token", json.getString("accessToken"))
                .putString("name", json.optString("name", "Neighbour"))
                .putString("email", employee ? "" : json.optString("email", fallbackEmail))
                .putString("role", json.optString("role", employee ? "BILLER" : "USER"))
                .putBoolean("isEmployee", employee)
                .putLong("employeeShopId", json.optLong("employeeShopId", 0))
                .putLong("sellerShopId", employee ? json.optLong("employeeShopId", 0) : getPreferencesStore().getLong("sellerShopId", 0))
                .putBoolean("isAgent", json.optBoolean("agent", false)).apply();
    }

    /**
     * Forwards the launching intent's data, such as a referral link, to the next activity.
     * Finishing means Back does not return to this screen.
     */
    private void openHome() {
        startActivity(new Intent(this, StoreLoadingActivity.class)
                .setData(getIntent().getData()));
        finish();
    }

    /**
     * The receiver is unregistered before super.onDestroy. shutdownNow interrupts the request in
     * progress and drops queued ones.
     */
    @Override protected void onDestroy() { stopSmsOtpRetriever(); super.onDestroy(); executor.shutdownNow(); }
}
