package com.dordalio.roadsidestore;

import static com.dordalio.roadsidestore.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shop page (VendorDetailsActivity) and the delivery order screen (DeliveryOrderActivity). */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {
    /**
     * shop holds the vendor token, shop id and both product ids from vendorShop, and shopper is
     * the shopper's access token.
     */
    JSONObject shop; String shopper;

    @Before public void start() throws Exception {
        backend();
        shop = vendorShop();
        shopper = shopper();
    }

    /**
     * Both screens read the same extras, so one builder serves both. For example, 19.0760, 72.8777
     * is close enough to the shop at 19.0790, 72.8800 for delivery.
     */
    Intent at(Class<?> screen, double lat, double lon) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("shopId", shop.getLong("shopId")).putExtra("storeName", "Asha Fresh")
                .putExtra("customerLatitude", lat).putExtra("customerLongitude", lon);
    }

    @Test public void shopPageShowsStockedProductsSearchCardShareChatAndOrderScreen() throws Exception {
        // Garlic is added with zero stock so the test can check that out-of-stock products are
        // left off the page.
        api("POST", "/api/shops/" + shop.getLong("shopId") + "/products", shop.getString("token"), new JSONObject().put("name", "Garlic").put("price", "20").put("availableQuantity", "0"));
        VendorDetailsActivity page = open(VendorDetailsActivity.class, at(VendorDetailsActivity.class, 19.0760, 72.8777));
        waitFor(() -> screen(page).contains("Tomatoes"));
        assertTrue(screen(page).contains("Onions"));
        assertFalse(screen(page).contains("Garlic"));
        ((EditText) page.findViewById(R.id.vendorProductSearch)).setText("onio");
        // The search box filters as text changes. "onio" keeps Onions and hides Tomatoes, and
        // clearing it restores the full list.
        assertFalse(screen(page).contains("Tomatoes"));
        ((EditText) page.findViewById(R.id.vendorProductSearch)).setText("");
        click(page, "Tomatoes");
        // Clicking a product opens its detail dialog. With no prior views or ratings, it shows the
        // first view and the new-product line.
        assertTrue(dialogShown("1 product views\n★ New product • No ratings yet"));
        // The view is counted on the server by a background request, so the product list is polled
        // until Tomatoes reports viewCount 1. Exceptions count as "not yet".
        waitFor(() -> { try { return api("GET", "/api/shops/" + shop.getLong("shopId") + "/products", shopper, null).getString("list").contains("\"viewCount\":1"); } catch (Exception e) { return false; } });
        click(dialog().getWindow().getDecorView(), "Share product");
        // The share click starts a chooser whose wrapped intent carries text ending in the product
        // link built from the shop id and the Tomatoes id.
        assertTrue(next(page).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://shop-backend.example/open/product/" + shop.getLong("shopId") + "/" + shop.getLong("tomato")));
        // The neutral button of the product dialog opens the chat with a draft that names the
        // product.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent chat = next(page);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Regarding Tomatoes: ", chat.getStringExtra("draft"));
        click(page, "Order for delivery");
        Intent order = next(page);
        assertEquals(DeliveryOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(72.8777, order.getDoubleExtra("customerLongitude", 0), 1e-9);
    }

    /**
     * The cart button stays hidden until something is added. A COD order is then placed from the
     * cart. A second page opened like a link, with no customer location, shows the server's
     * refusal.
     */
    @Test public void deliveryCartShowsOnceSomethingIsAddedAndPlacesTheCodOrder() throws Exception {
        VendorDetailsActivity page = open(VendorDetailsActivity.class, at(VendorDetailsActivity.class, 19.0760, 72.8777));
        waitFor(() -> screen(page).contains("Tomatoes"));
        View cart = page.findViewById(R.id.vendorCartButton);
        assertEquals(View.GONE, cart.getVisibility());
        click(page, "Tomatoes");
        // The positive button of the product dialog opens the quantity dialog. Its first EditText,
        // found with a null hint, takes the amount.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog quantity = dialog();
        ((EditText) field(quantity.getWindow().getDecorView(), null)).setText("2");
        press(quantity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, cart.getVisibility());
        // Two kg of Tomatoes at 40 less 10% is 36 each, which gives the ₹72 shown in the confirm
        // text that follows.
        assertTrue(screen(page).contains("Delivery cart (2)"));
        cart.performClick();
        AlertDialog confirm = dialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Tomatoes x 2  ₹72\n\nApprox. total before GST: ₹72\nPayment: Cash on Delivery"));
        EditText[] inputs = editTexts(confirm);
        // The confirm dialog's two EditTexts are address then phone, in view-tree order.
        inputs[0].setText("12 Station Road"); inputs[1].setText("9123456780");
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // The order number is checked by pattern. Only its counter part is fixed, and it is 00001
        // because this is the first order on the emptied backend.
        waitFor(() -> toast().matches("Order ORD-\\d+-00001 placed. Pay cash on delivery."));
        waitFor(() -> cart.getVisibility() == View.GONE);
        // 115.6 is consistent with 72 for items, plus 3.6 of 5% GST, plus the ₹40 delivery shown
        // by the order screen test.
        assertTrue(api("GET", "/api/delivery-orders/mine", shopper, null).getString("list").contains("\"total\":115.6"));
        // A shop opened from a link knows no customer location; the order goes out without one and the server says what it needs.
        VendorDetailsActivity linked = open(VendorDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), VendorDetailsActivity.class).putExtra("shopId", shop.getLong("shopId")));
        waitFor(() -> screen(linked).contains("Tomatoes"));
        click(linked, "Tomatoes");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The second positive press accepts the quantity dialog without typing a value.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        linked.findViewById(R.id.vendorCartButton).performClick();
        inputs = editTexts(dialog());
        inputs[0].setText("12 Station Road"); inputs[1].setText("9123456780");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> toast().equals("Could not place order: Current location is required to calculate delivery distance"));
    }


    @Test public void orderScreenChecksStockAndDetailsThenPlacesTheOrder() throws Exception {
        // Cart and place are used directly on the activity, without the dialogs, to reach
        // validation paths quickly. With NaN coordinates the refusal toast appears at once, with
        // no waiting.
        DeliveryOrderActivity noLocation = open(DeliveryOrderActivity.class, at(DeliveryOrderActivity.class, Double.NaN, Double.NaN));
        waitFor(() -> screen(noLocation).contains("Onions"));
        noLocation.cart.put(shop.getLong("onion"), 1);
        noLocation.place("12 Station Road", "9123456780");
        assertEquals("Current location is required to calculate delivery distance", toast());
        // This point is far from the shop, so placing here gets the 5 km refusal only after a
        // round trip. That is why waitFor is used, unlike the NaN case.
        DeliveryOrderActivity far = open(DeliveryOrderActivity.class, at(DeliveryOrderActivity.class, 19.1364, 72.8296));
        waitFor(() -> screen(far).contains("Onions"));
        far.cart.put(shop.getLong("onion"), 1);
        far.place("12 Station Road", "9123456780");
        waitFor(() -> toast().equals("Delivery is available only within 5 km of the store"));

        DeliveryOrderActivity order = open(DeliveryOrderActivity.class, at(DeliveryOrderActivity.class, 19.0760, 72.8777));
        waitFor(() -> screen(order).contains("Onions"));
        order.search.setText("tom");
        assertFalse(screen(order).contains("Onions"));
        order.search.setText("");
        // The first visible "Add" belongs to Tomatoes. Asking for 26 exceeds its stock of 25 and
        // is refused locally with a toast.
        click(order, "Add");
        AlertDialog quantity = dialog();
        editTexts(quantity)[0].setText("26");
        press(quantity, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Requested quantity is not available", toast());
        click(order, "Add");
        editTexts(dialog())[0].setText("2");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The cart button text sums the cart: 2 items of Tomatoes at 36 gives ₹72.
        click(order, "View cart • 2 items • ₹72");
        AlertDialog confirm = dialog();
        EditText[] inputs = editTexts(confirm);
        // An address of "12" is too short, so the shared address-and-phone toast appears even
        // though the phone is valid.
        inputs[0].setText("12"); inputs[1].setText("9123456780");
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter delivery address and valid mobile number", toast());
        order.place("12 Station Road", "98-76");
        assertEquals("Enter delivery address and valid mobile number", toast());
        // "98-76" is refused, while "+91 91234 56780" is accepted. The spaces and country prefix
        // do not make the number invalid.
        order.place("12 Station Road", "+91 91234 56780");
        waitFor(() -> dialogShown("Order placed"));
        String summary = String.join("\n", texts(dialog().getWindow().getDecorView()));
        // The ₹40 delivery charge for the 0.41 km trip plus 72 for goods and 3.6 GST gives the
        // 115.6 total bill.
        assertTrue(summary, summary.contains("Distance: 0.41 km\nDelivery: ₹40\nTotal bill: ₹115.6\nPayment: Cash on Delivery"));
    }

    @Test public void shopWithoutDeliverySaysSo() throws Exception {
        // The shop is read back, only deliveryAvailable is flipped, and the whole body is PUT as
        // the vendor, so the other fields stay as they are.
        JSONObject body = api("GET", "/api/shops/" + shop.getLong("shopId"), null, null).put("deliveryAvailable", false);
        api("PUT", "/api/shops/" + shop.getLong("shopId"), shop.getString("token"), body);
        open(DeliveryOrderActivity.class, at(DeliveryOrderActivity.class, 19.0760, 72.8777));
        waitFor(() -> toast().equals("Home delivery is not available"));
        // Placing an order through the API directly shows that the server itself refuses a shop
        // without delivery, not only the screen's toast.
        JSONObject refused = api("POST", "/api/shops/" + shop.getLong("shopId") + "/delivery-orders", shopper, new JSONObject()
                .put("items", new org.json.JSONArray().put(new JSONObject().put("productId", shop.getLong("onion")).put("quantity", 1)))
                .put("deliveryAddress", "12 Station Road").put("contactPhone", "9123456780").put("deliveryLatitude", 19.0760).put("deliveryLongitude", 72.8777));
        assertEquals(400, refused.getInt("_status"));
    }
}
