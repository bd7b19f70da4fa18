/*
 * Checks where StoreLoadingActivity sends the user at launch, based on the stored session and on
 * any incoming link. launch builds the start intent, and destination opens it, lets the launch
 * animation finish and returns the activity it started. A session is either faked by writing token
 * and role into SecurePreferences, or made real through signedIn with an account from the backend
 * that start() sets up before each test. The tests cover sign-in, routing by role, backing out
 * during the animation, a refused token, and links to a vendor, a product and a referral.
 */
package com.dordalio.roadsidestore;

import static com.dordalio.roadsidestore.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void start() throws Exception { backend(); }

    /**
     * A null link means a plain launch (ACTION_MAIN, no data); any other link becomes an
     * ACTION_VIEW intent with the parsed URI, and both are aimed explicitly at the launcher.
     */
    static Intent launch(String link) {
        return new Intent(link == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW, link == null ? null : Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), StoreLoadingActivity.class);
    }

    /** Starts the launcher and lets its animation run to the end. */
    static Intent destination(String link) {
        StoreLoadingActivity start = open(StoreLoadingActivity.class, launch(link));
        // Three seconds of looper time let the animation finish, so next(start) sees the started
        // activity and not null.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return next(start);
    }

    @Test public void launcherWithoutSessionOpensSignInWithGoogleButtonAndPassesTheLinkOn() {
        StoreLoadingActivity start = open(StoreLoadingActivity.class, launch("https://market-app.example/open/vendor/4"));
        // With no session the sign-in screen is started without idling the looper, and the link's
        // path is passed along as the intent's data.
        Intent next = next(start);
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/open/vendor/4", next.getData().getPath());
        AuthActivity auth = open(AuthActivity.class, next);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.googleButton).getVisibility());
    }

    @Test public void sessionRoutesEachRoleToItsScreen() {
        Map<String, Class<?>> homes = Map.of("USER", HomeActivity.class, "VENDOR", SellerHomeActivity.class, "BILLER", BillingActivity.class,
                "PURCHASE_ENTRY", ProductInventoryActivity.class, "PACKER", OrderStaffActivity.class, "DELIVERY", OrderStaffActivity.class);
        for (Map.Entry<String, Class<?>> e : homes.entrySet()) {
            // Each pass overwrites the stored role; employeeShopId 9 lets the test check that
            // employee roles are given a shopId.
            SecurePreferences.get(RuntimeEnvironment.getApplication()).edit().putString("token", "t").putString("role", e.getKey()).putLong("employeeShopId", 9).apply();
            Intent next = destination(null);
            assertEquals(e.getKey(), e.getValue().getName(), next.getComponent().getClassName());
            // Only the shopper and vendor homes go without a shopId; PACKER and DELIVERY both open
            // the same station and are told apart by the staffRole extra.
            if (e.getValue() != HomeActivity.class && e.getValue() != SellerHomeActivity.class) assertEquals(9, next.getLongExtra("shopId", 0));
            if (e.getValue() == OrderStaffActivity.class) assertEquals(e.getKey(), next.getStringExtra("staffRole"));
        }
    }

    @Test public void backDuringTheAnimationOpensNothing() {
        SecurePreferences.get(RuntimeEnvironment.getApplication()).edit().putString("token", "t").putString("role", "USER").apply();
        ShadowChoreographer.setPaused(true); // frames run as the clock moves, so the animation is still running when back is pressed
        StoreLoadingActivity start = open(StoreLoadingActivity.class, launch(null));
        // One second is too short for the animation, so the back press arrives while it is still
        // running.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        start.getOnBackPressedDispatcher().onBackPressed();
        // Five more seconds pass after back is pressed, and still nothing has been started.
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(next(start));
    }

    @Test public void refusedSessionEndsOnSignInWhichClearsTheStore() throws Exception {
        shopper();
        // Backend.fresh() runs after shopper() has signed in, so the token stored on the device is
        // refused once home loads.
        Backend.fresh();
        HomeActivity home = open(HomeActivity.class, destination(null));
        waitFor(() -> toast().equals("Your session expired. Please sign in again."));
        Intent signIn = next(home);
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        AuthActivity auth = open(AuthActivity.class, signIn);
        waitFor(() -> screen(auth).contains("Your session expired. Please sign in again."));
        // The sign-in screen shows the message passed on to it, and the stored token is now empty.
        assertEquals("", SecurePreferences.get(auth).getString("token", ""));
    }

    @Test public void productLinkOpensTheShopWithTheProductCard() throws Exception {
        JSONObject shop = vendorShop();
        signedIn(account("shopper-1", "Ravi", "USER", "9123456780"));
        // A vendor link opens the shop page; a product link whose ids are both numeric adds
        // productId, and a non-numeric product part falls back to home.
        assertEquals(VendorDetailsActivity.class.getName(), destination("https://market-app.example/open/vendor/" + shop.getLong("shopId")).getComponent().getClassName());
        Intent next = destination("https://shop-backend.example/open/product/" + shop.getLong("shopId") + "/" + shop.getLong("tomato"));
        assertEquals(shop.getLong("tomato"), next.getLongExtra("productId", 0));
        assertEquals(HomeActivity.class.getName(), destination("https://shop-backend.example/open/product/" + shop.getLong("shopId") + "/tomatoes").getComponent().getClassName());
        open(VendorDetailsActivity.class, next);
        // The shop page opens with the product's card already shown as a dialog.
        waitFor(() -> dialogShown("Tomatoes"));
    }

    @Test public void referralLinkAppliesTheCode() throws Exception {
        JSONObject referrer = account("vendor-9", "Meena", "VENDOR", "9000000001");
        String code = api("GET", "/api/account/me", referrer.getString("accessToken"), null).getString("referralCode");
        JSONObject shopper = account("shopper-2", "Kiran", "USER", "9000000002");
        signedIn(shopper);
        destination("https://market-app.example/open/referral/" + code);
        // Applying the same code again through the API returns status 409 once the link has
        // applied it; the loop polls until then and treats errors as not yet.
        waitFor(() -> { try { return api("POST", "/api/referrals/apply", shopper.getString("accessToken"), new JSONObject().put("code", code)).getInt("_status") == 409; } catch (Exception e) { return false; } });
    }
}
