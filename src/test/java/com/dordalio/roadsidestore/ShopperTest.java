/*
 * Drives the shopper's screens under Robolectric. start() sets up a test backend, a vendor shop
 * and a signed-in shopper before each test, and later calls reuse the shopper's token. Each test
 * opens an activity, acts on views found by their text or hint, and then waits for the screen, a
 * toast, a dialog or the backend to show the result, because loads finish after the action
 * returns. Some tests call the API directly to set up state (an order, a meet request) or to
 * confirm what the app sent. The ad-limit and StoreItem tests work on plain classes and need no
 * screen.
 */
package com.dordalio.roadsidestore;

import static com.dordalio.roadsidestore.Fixtures.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShopperTest {
    /**
     * shop holds the vendor fixture's JSON, read for shopId and for the product id under "tomato";
     * shopper is the token passed to api calls made as the shopper.
     */
    JSONObject shop; String shopper;

    /**
     * Runs before every test, so each test starts from a fresh backend with the same shop and
     * shopper.
     */
    @Before public void start() throws Exception {
        backend();
        shop = vendorShop();
        shopper = shopper();
    }

    /** An online order of 2 kg tomatoes from the shop, delivered to a point 0.4 km away. */
    JSONObject order() throws Exception {
        // The order is placed through the API with the shopper's token; the returned JSON carries
        // deliveryOtp, which the orders test reads.
        return api("POST", "/api/shops/" + shop.getLong("shopId") + "/delivery-orders", shopper, new JSONObject()
                .put("items", new JSONArray().put(new JSONObject().put("productId", shop.getLong("tomato")).put("quantity", 2)))
                .put("deliveryAddress", "12 Station Road").put("contactPhone", "9123456780").put("deliveryLatitude", 19.0760).put("deliveryLongitude", 72.8777));
    }

    @Test public void homeListsNearbyStoresWithTheFeaturedProductAndFiltersThem() throws Exception {
        HomeActivity home = open(HomeActivity.class);
        // The home list loads asynchronously, so the test waits for the featured product line
        // before it checks the greeting and the price.
        waitFor(() -> screen(home).contains("Trending: Tomatoes"));
        assertTrue(screen(home).contains("Hello, Ravi"));
        assertTrue(screen(home).contains("₹36 / kg"));
        field(home.getWindow().getDecorView(), "Search stores or products").setText("onion");
        click(home, "Search");
        waitFor(() -> screen(home).contains("Onions"));
        // The search text is cleared first, so the category filter alone narrows the list.
        field(home.getWindow().getDecorView(), "Search stores or products").setText("");
        field(home.getWindow().getDecorView(), "All categories").performClick();
        // Idling the main looper lets the category dropdown appear before its ListView is read
        // from the application shadow.
        ShadowLooper.idleMainLooper();
        ListView list = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        View fruits = view(list, "Fruits");
        // With Fruits selected no store matches, which gives the empty-state message; clearing the
        // category and searching again brings the shop back.
        list.performItemClick(fruits, list.getPositionForView(fruits), 0);
        waitFor(() -> screen(home).contains("No stores near this location"));
        field(home.getWindow().getDecorView(), "All categories").setText("");
        click(home, "Search");
        waitFor(() -> screen(home).contains("Asha Fresh"));
    }

    @Test public void homeActionsOpenTheShopPostAViewAndAMeetRequest() throws Exception {
        HomeActivity home = open(HomeActivity.class);
        waitFor(() -> screen(home).contains("Trending: Tomatoes"));
        click(home, "Trending: Tomatoes");
        assertTrue(dialogShown("Tomatoes"));
        // Polls the products API until viewCount reaches 1, which shows that opening the product
        // dialog posted a view; a failed call counts as not yet.
        waitFor(() -> { try { return api("GET", "/api/shops/" + shop.getLong("shopId") + "/products", shopper, null).getString("list").contains("\"viewCount\":1"); } catch (Exception e) { return false; } });
        click(home, "Meet the vendor");
        waitFor(() -> toast().equals("Meet request sent to Asha Fresh"));
        click(home, "Products");
        // next(home) returns the intent the Products action started, which must target the shop's
        // details and pass on the search latitude.
        Intent products = next(home);
        assertEquals(VendorDetailsActivity.class.getName(), products.getComponent().getClassName());
        assertEquals(shop.getLong("shopId"), products.getLongExtra("shopId", 0));
        assertEquals(19.0760, products.getDoubleExtra("customerLatitude", 0), 1e-9);
        click(home, "Directions");
        assertTrue(next(home).getData().toString().contains("destination=19.079,72.88"));
    }

    @Test public void searchPointComesFromThePickerAndIsKept() throws Exception {
        HomeActivity home = open(HomeActivity.class);
        waitFor(() -> screen(home).contains("Asha Fresh"));
        click(home, "Change location");
        // The picker is started for a result with mode "search"; feeding it a RESULT_OK intent
        // with new coordinates moves the search point.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(home).getNextStartedActivityForResult();
        assertEquals("search", pick.intent.getStringExtra(LocationPickerActivity.EXTRA_MODE));
        Shadows.shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LocationPickerActivity.EXTRA_LATITUDE, 12.9352).putExtra(LocationPickerActivity.EXTRA_LONGITUDE, 77.6245));
        waitFor(() -> screen(home).contains("No stores near this location"));
        // The chosen point is written to SecurePreferences, so a second HomeActivity opened
        // afterwards shows it in its heading.
        assertEquals("12.9352", SecurePreferences.get(home).getString("searchLatitude", ""));
        assertTrue(screen(open(HomeActivity.class)).contains("Stores near 12.9352, 77.6245"));
    }

    @Test public void featuredProductIsTheMatchThenTrendingThenFirst() throws Exception {
        StoreItem store = new StoreItem(new JSONObject().put("featuredProducts", new JSONArray()
                .put(new JSONObject().put("name", "Onions")).put(new JSONObject().put("name", "Tomatoes").put("trending", true))));
        // "ONI" finds Onions, so the query match ignores case and wins over the trending flag; an
        // empty query falls through to the trending product.
        assertEquals("Onions", store.featured("ONI").name);
        assertEquals("Tomatoes", store.featured("").name);
        // products is a mutable list, so turning off trending leaves neither a match nor a
        // trending item, and the first product is returned.
        store.products.get(1).trending = false;
        assertEquals("Onions", store.featured("rice").name);
        // A store with no featuredProducts has nothing to feature and yields null.
        assertNull(new StoreItem(new JSONObject()).featured("x"));
        // deliveryAvailable alone gives the delivery label; otherwise paymentModes "CASH,UPI"
        // becomes "Accepts Cash, UPI", with each mode title-cased and joined by a comma.
        assertEquals("Cash on Delivery", new StoreItem(new JSONObject().put("deliveryAvailable", true)).paymentLabel());
        assertEquals("Accepts Cash, UPI", new StoreItem(new JSONObject().put("paymentModes", "CASH,UPI")).paymentLabel());
    }

    @Test public void nativeAdRequestsStopAtTheDailyLimit() {
        // Each of the DAILY_NATIVE_REQUESTS calls to nativeUnit uses up one request, and live ads
        // stay enabled until the last one is used.
        for (int i = 0; i < AdMobDailyLimits.DAILY_NATIVE_REQUESTS; i++) {
            assertTrue(AdMobDailyLimits.liveAdsEnabled(RuntimeEnvironment.getApplication()));
            AdMobDailyLimits.nativeUnit(RuntimeEnvironment.getApplication());
        }
        assertFalse(AdMobDailyLimits.liveAdsEnabled(RuntimeEnvironment.getApplication()));
        // Writing a past date as the stored "day" in the roadside_ads preferences makes the limit
        // count as a new day, so ads are enabled again.
        RuntimeEnvironment.getApplication().getSharedPreferences("roadside_ads", 0).edit().putString("day", "2000-01-01").apply();
        assertTrue(AdMobDailyLimits.liveAdsEnabled(RuntimeEnvironment.getApplication()));
    }

    @Test public void recentOrdersShowTheDeliveryOtpAndClearHomesOrderCount() throws Exception {
        String otp = order().getString("deliveryOtp");
        // The controller is kept so the home screen can be paused and resumed after the orders
        // screen has been visited.
        ActivityController<HomeActivity> shown = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = shown.get();
        waitFor(() -> screen(home).contains("Orders (1)"));
        RecentOrdersActivity orders = open(RecentOrdersActivity.class);
        waitFor(() -> screen(orders).contains("Delivery OTP: " + otp));
        assertTrue(screen(orders).contains("ACCEPTED"));
        assertTrue(screen(orders).contains("Tomatoes × 2"));
        // Resuming reloads home; the bare "Orders" label with no count shows that opening recent
        // orders cleared the count.
        shown.pause().resume();
        waitFor(() -> view(home.getWindow().getDecorView(), "Orders") != null);
    }

    @Test public void historyRatesAVisitOnceWithinOneToFive() throws Exception {
        // A meet request through the API gives the history one visit to rate.
        api("POST", "/api/shops/" + shop.getLong("shopId") + "/meet-requests", shopper, new JSONObject());
        HistoryActivity history = open(HistoryActivity.class);
        waitFor(() -> screen(history).contains("Asha Fresh"));
        click(history, "Rate");
        AlertDialog rate = dialog();
        EditText stars = field(rate.getWindow().getDecorView(), "Rating from 1 to 5");
        stars.setText("6");
        // A rating of 6 is out of range: the error is set on the field and the same dialog and
        // field are used for the second try.
        press(rate, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Give 1 to 5 stars", String.valueOf(stars.getError()));
        stars.setText("4");
        field(rate.getWindow().getDecorView(), "Review (optional)").setText("Fresh stock");
        press(rate, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> screen(history).contains("Your rating: ★ 4  “Fresh stock”"));
        // Once the visit is rated the Rate button is gone, so a visit can be rated only once.
        assertNull(view(history.getWindow().getDecorView(), "Rate"));
        HomeActivity home = open(HomeActivity.class);
        // The single rating of 4 appears as the shop's average with a count of 1, both on home and
        // on the shop page.
        waitFor(() -> screen(home).contains("★ 4.0  (1)"));
        VendorDetailsActivity page = open(VendorDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), VendorDetailsActivity.class).putExtra("shopId", shop.getLong("shopId")));
        waitFor(() -> screen(page).contains("Vegetables • Open • ★ 4.0"));
    }

    @Test public void chatStartsFromTheDraftRefusesABlankMessageAndSends() throws Exception {
        ChatActivity chat = open(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("shopId", shop.getLong("shopId")).putExtra("shopName", "Asha Fresh").putExtra("draft", "Regarding Tomatoes: "));
        // The empty-chat message shows that the conversation loaded before typing begins, and the
        // draft extra is already in the input.
        waitFor(() -> screen(chat).contains("No messages yet. Ask the store anything."));
        EditText input = field(chat.getWindow().getDecorView(), "Type a message");
        assertEquals("Regarding Tomatoes: ", input.getText().toString());
        // Spaces alone count as blank, and the send is refused with a toast.
        input.setText("  ");
        click(chat, "Send");
        assertEquals("Type a message first", toast());
        input.setText("Regarding Tomatoes: are they ripe?");
        click(chat, "Send");
        waitFor(() -> screen(chat).contains("Regarding Tomatoes: are they ripe?"));
    }
}
