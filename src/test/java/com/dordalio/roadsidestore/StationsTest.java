/*
 * Exercises the employee stations against the test backend, with a vendor shop created before each
 * test. employee creates a staff account with the vendor's token and signs in as that account, so
 * the next station opened runs under that role; station and table then open the order station or
 * the inventory table for the shop. The order test takes an online order and a counter
 * home-delivery invoice from packing through delivery. The inventory tests cover the table's
 * figures, search, checked edits, dark-mode contrast and barcode assignment.
 */
package com.dordalio.roadsidestore;

import static com.dordalio.roadsidestore.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The employee stations: packing and delivery (OrderStaffActivity), purchase entry (ProductInventoryActivity). */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * shop holds the vendor fixture's JSON, which gives shopId, the vendor token and the tomato
     * and onion product ids.
     */
    JSONObject shop;

    @Before public void start() throws Exception {
        backend();
        shop = vendorShop();
    }

    /**
     * Creates the account through the vendor's employees API, then logs in with the same username
     * and password and stores that session in place of any earlier one.
     */
    void employee(String username, String role) throws Exception {
        api("POST", "/api/shops/" + shop.getLong("shopId") + "/employees", shop.getString("token"),
                new JSONObject().put("name", username).put("username", username).put("password", "secret123").put("role", role));
        signedIn(api("POST", "/api/auth/employee-login", null, new JSONObject().put("username", username).put("password", "secret123")));
    }

    /**
     * The station reads shopId and staffRole from the intent, so one activity serves both the
     * packer and delivery roles.
     */
    OrderStaffActivity station(String role) throws Exception {
        return open(OrderStaffActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderStaffActivity.class)
                .putExtra("shopId", shop.getLong("shopId")).putExtra("staffRole", role));
    }

    @Test public void packerReadiesOrdersAndDeliveryNeedsTheShoppersOtpOnlyForOnlineOrders() throws Exception {
        String shopper = shopper();
        JSONArray items = new JSONArray().put(new JSONObject().put("productId", shop.getLong("onion")).put("quantity", 1));
        // The online order returns the OTP the shopper must give at delivery; the invoice that
        // follows makes a counter order for home delivery.
        String otp = api("POST", "/api/shops/" + shop.getLong("shopId") + "/delivery-orders", shopper, new JSONObject().put("items", items)
                .put("deliveryAddress", "12 Station Road").put("contactPhone", "9123456780").put("deliveryLatitude", 19.0760).put("deliveryLongitude", 72.8777)).getString("deliveryOtp");
        api("POST", "/api/shops/" + shop.getLong("shopId") + "/billing/invoices", shop.getString("token"), new JSONObject().put("items", items)
                .put("fulfillmentType", "HOME_DELIVERY").put("customerName", "Gita").put("deliveryAddress", "5 Market Lane").put("contactPhone", "9800000000"));

        employee("pack", "PACKER");
        OrderStaffActivity packer = station("PACKER");
        waitFor(() -> screen(packer).contains("COUNTER DELIVERY • ACCEPTED"));
        assertTrue(screen(packer).contains("ONLINE • ACCEPTED"));
        click(packer, "Ready for delivery");
        // After the first Ready for delivery click the online order leaves the packer's list; the
        // second click clears the counter order as well.
        waitFor(() -> !screen(packer).contains("ONLINE • ACCEPTED"));
        assertEquals("Order updated", toast());
        click(packer, "Ready for delivery");
        waitFor(() -> screen(packer).contains("No orders waiting right now"));

        employee("drive", "DELIVERY");
        OrderStaffActivity delivery = station("DELIVERY");
        waitFor(() -> screen(delivery).contains("ONLINE • READY FOR DELIVERY"));
        click(delivery, "Start delivery");
        waitFor(() -> screen(delivery).contains("ONLINE • OUT FOR DELIVERY"));
        click(delivery, "Mark delivered");
        AlertDialog ask = dialog();
        // The entered code always differs from the real OTP: 111111 when the OTP is 000000,
        // otherwise 000000.
        field(ask.getWindow().getDecorView(), "6-digit OTP").setText(otp.equals("000000") ? "111111" : "000000");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        // A wrong OTP is refused with this toast, so Mark delivered is clicked again and the right
        // code is entered.
        waitFor(() -> toast().equals("Incorrect delivery OTP. Ask the shopper for the code in Recent orders."));
        click(delivery, "Mark delivered");
        field(dialog().getWindow().getDecorView(), "6-digit OTP").setText(otp);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !screen(delivery).contains("ONLINE •"));
        click(delivery, "Start delivery");
        waitFor(() -> screen(delivery).contains("COUNTER DELIVERY • OUT FOR DELIVERY"));
        // The counter delivery is marked delivered without any OTP dialog.
        click(delivery, "Mark delivered");
        waitFor(() -> screen(delivery).contains("No orders waiting right now"));
        // The shopper's own order list now reports DELIVERED.
        assertTrue(api("GET", "/api/delivery-orders/mine", shopper, null).getString("list").contains("\"status\":\"DELIVERED\""));
    }

    /**
     * Each theme label is clicked on a fresh ProfileActivity before the table opens; waiting for
     * the second row ensures the products have loaded.
     */
    ProductInventoryActivity table(String... theme) throws Exception {
        employee("stock", "PURCHASE_ENTRY");
        for (String t : theme) click(open(ProfileActivity.class), t);
        ProductInventoryActivity table = open(ProductInventoryActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProductInventoryActivity.class)
                .putExtra("shopId", shop.getLong("shopId")));
        waitFor(() -> screen(table).contains("Onions\nAS002"));
        return table;
    }

    @Test public void inventoryTableShowsProfitFiltersAndSavesCheckedEdits() throws Exception {
        String products = "/api/shops/" + shop.getLong("shopId") + "/products";
        // The tomato's description is set to null first, to check what saving an edit writes in
        // its place.
        api("PUT", products + "/" + shop.getLong("tomato"), shop.getString("token"), new JSONObject().put("description", JSONObject.NULL));
        ProductInventoryActivity table = table();
        // Profit is the price after discount minus cost, and margin is profit over cost: 40 less
        // 10% is 36, minus 30 is 6, and 6 / 30 is 20%.
        assertTrue(screen(table).contains("Tomatoes\nAS001\n25\nRs. 30.00\nRs. 40.00\n10%\nRs. 6.00\n20%"));
        // "as002" matches the code AS002, so search ignores case and hides Tomatoes.
        table.search.setText("as002");
        assertFalse(screen(table).contains("Tomatoes"));
        table.search.setText("");
        click(table, "Tomatoes\nAS001");
        AlertDialog edit = dialog();
        // Input 3 is the discount; 120 is over 100, so the toast refuses it and the same dialog's
        // inputs are used again.
        editTexts(edit)[3].setText("120");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter valid quantity, prices and discount between 0 and 100", toast());
        EditText[] inputs = editTexts(edit);
        // Quantity 30, price 50 and discount 0 give a profit of 50 - 30 = 20 and a margin of 20 /
        // 30 = 66.7%, shown to one decimal.
        inputs[0].setText("30"); inputs[2].setText("50"); inputs[3].setText("0");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> screen(table).contains("Tomatoes\nAS001\n30\nRs. 30.00\nRs. 50.00\n0%\nRs. 20.00\n66.7%"));
        assertEquals("Product updated", toast());
        // The saved description comes back as an empty string rather than null.
        assertTrue(api("GET", products, shop.getString("token"), null).getString("list").contains("\"description\":\"\""));
    }

    @Test public void darkModeTableKeepsHeaderAndStripedRowsReadable() throws Exception {
        // The finally block resets the night mode, because AppCompatDelegate keeps it for the
        // whole process and it would carry into later tests.
        try {
            ProductInventoryActivity table = table("Dark");
            for (int i = 0; i < 2; i++) { // the header and the first product row carry the stripe
                LinearLayout row = (LinearLayout) table.grid.getChildAt(i);
                float fill = Color.luminance(((ColorDrawable) row.getBackground()).getColor());
                // For the header and the first row, the background's luminance must differ from
                // the text colour of the third cell by more than 0.5.
                assertTrue(Math.abs(fill - Color.luminance(((TextView) row.getChildAt(2)).getCurrentTextColor())) > 0.5f);
            }
        } finally { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); }
    }

    @Test public void scannedBarcodeIsConfirmedAndAssignedOncePerShop() throws Exception {
        ProductInventoryActivity table = table();
        click(table, "Tomatoes\nAS001");
        click(dialog().getWindow().getDecorView(), "Scan and change barcode");
        // The scan attempt ends with the failure toast, and the edit dialog is closed before the
        // scanned value is passed in directly.
        waitFor(() -> toast().equals("Could not scan barcode"));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // The scanner's value is the host's part; this is what the scan's success path does with it.
        table.confirmBarcodeChange(table.products.get(0), "8901234567890");
        waitFor(() -> dialogShown("Change product barcode?"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> toast().equals("Barcode updated"));
        waitFor(() -> "8901234567890".equals(table.products.get(0).optString("barcode")));
        // Giving the same product the barcode it already has is refused at once with a toast, and
        // no dialog is shown.
        table.confirmBarcodeChange(table.products.get(0), "8901234567890");
        assertEquals("This product already has this barcode. Scan another barcode.", toast());
        // On the second product the change gets through the confirm dialog, but the backend
        // refuses it because Tomatoes already holds that barcode.
        table.confirmBarcodeChange(table.products.get(1), "8901234567890");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> toast().equals("This barcode already belongs to Tomatoes"));
    }
}
