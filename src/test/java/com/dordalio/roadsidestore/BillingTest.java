/*
 * Exercises BillingActivity under Robolectric as a BILLER employee of a fixture shop, whose real
 * store name must appear before each test goes on. Helpers type product codes into the manual
 * entry dialog and build a cart of two tomatoes that totals Rs. 75.60. The tests cover cart
 * quantities and GST lines, saving and reprinting a counter invoice, and turning a bill into a
 * delivery order. They also cover the free plan's daily limit opening an upgrade prompt, and
 * linking a web billing device so that entered codes go to it instead of the cart.
 */
package com.dordalio.roadsidestore;

import static com.dordalio.roadsidestore.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    JSONObject shop; BillingActivity billing;

    @Before public void start() throws Exception {
        backend();
        shop = vendorShop();
        api("POST", "/api/shops/" + shop.getLong("shopId") + "/employees", shop.getString("token"),
                new JSONObject().put("name", "Bina").put("username", "bina").put("password", "secret123").put("role", "BILLER"));
        // The screen runs on the employee's session, so sales are made by that employee rather
        // than the owner.
        signedIn(api("POST", "/api/auth/employee-login", null, new JSONObject().put("username", "bina").put("password", "secret123")));
        // A placeholder store name is passed in, so the wait below shows that the real name was
        // loaded.
        billing = open(BillingActivity.class, new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class)
                .putExtra("shopId", shop.getLong("shopId")).putExtra("storeName", "Loading store..."));
        waitFor(() -> screen(billing).contains("Asha Fresh"));
    }

    /** Types codes into the "Enter product codes" window, which stays open. */
    void enter(String... codes) throws Exception {
        // SCAN opens a choice of scan methods, and index 1 opens manual code entry.
        click(billing, "SCAN");
        choose(dialog(), 1);
        AlertDialog entry = dialog();
        EditText input = field(entry.getWindow().getDecorView(), "Product code, for example AB001");
        // The entry dialog stays open after each positive press, so several codes go in one after
        // another before the negative button closes it.
        for (String code : codes) { input.setText(code); press(entry, AlertDialog.BUTTON_POSITIVE); }
        press(entry, AlertDialog.BUTTON_NEGATIVE);
    }

    void saleOfTwoTomatoes() throws Exception {
        // The lower-case and upper-case forms of the same code both add the product, giving a
        // quantity of 2.
        enter("as001", "AS001");
        waitFor(() -> screen(billing).contains("Rs. 75.60"));
    }

    @Test public void codesFillTheCartWithQuantitiesAndGstTotals() throws Exception {
        enter("as001", "ZZ999");
        // An unknown code leaves the cart unchanged and shows a toast naming the code.
        waitFor(() -> toast().equals("No product with code ZZ999"));
        enter("AS001");
        waitFor(() -> screen(billing).contains("Tomatoes\nGST 5%\n−\n2\n+"));
        String receipt = screen(billing);
        // Two at Rs. 36.00 give a subtotal of Rs. 72.00. GST at 5% is Rs. 3.60, split evenly into
        // CGST and SGST of Rs. 1.80 each, for a total of Rs. 75.60.
        assertTrue(receipt, receipt.contains("Subtotal\nRs. 72.00\nGST\nRs. 3.60\nCGST\nRs. 1.80\nSGST\nRs. 1.80\nTOTAL AMOUNT\nRs. 75.60"));
        click(billing, "+");
        // A third unit adds Rs. 37.80, so the total becomes Rs. 113.40.
        assertTrue(screen(billing).contains("Rs. 113.40"));
        // Three decrements take the quantity from 3 to 0, which removes the line, empties the cart
        // and disables saving.
        click(billing, "−"); click(billing, "−"); click(billing, "−");
        assertTrue(screen(billing).contains("Scan or enter a product code to start billing."));
        assertFalse(billing.save.isEnabled());
    }

    @Test public void printBillSavesTheCounterInvoiceAndHistoryReprintsIt() throws Exception {
        saleOfTwoTomatoes();
        click(billing, "Print Bill");
        // Index 0 in the first dialog keeps a counter sale, and index 0 in the second pays in
        // cash, as the receipt later shows.
        choose(dialog(), 0);
        choose(dialog(), 0);
        waitFor(() -> toast().equals("Invoice saved. Select your Bluetooth printer or Save as PDF."));
        assertTrue(billing.cart.isEmpty());
        // The first product's available quantity reads 23 once the sale is saved.
        assertEquals(23, new JSONArray(api("GET", "/api/shops/" + shop.getLong("shopId") + "/products", shop.getString("token"), null).getString("list")).getJSONObject(0).getInt("availableQuantity"));
        click(billing, "HISTORY");
        waitFor(() -> dialogShown("Today's Bills"));
        // The shop's first bill shows as INV-, the shop id and 00001, with its sale type and total
        // on the next line.
        String bill = "INV-" + shop.getLong("shopId") + "-00001  •  COUNTER SALE\nTotal: Rs. 75.60";
        click(dialog().getWindow().getDecorView(), bill);
        waitFor(() -> dialogShown("Receipt Preview"));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Invoice: INV-" + shop.getLong("shopId") + "-00001\nPayment: CASH"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming the preview must not report that the print preview failed to open.
        assertNotEquals("Invoice saved, but print preview could not open", toast());
    }

    @Test public void homeDeliveryBillBecomesACounterDeliveryOrder() throws Exception {
        saleOfTwoTomatoes();
        click(billing, "Print Bill");
        choose(dialog(), 1);
        AlertDialog details = dialog();
        field(details.getWindow().getDecorView(), "Customer name").setText("Gita");
        field(details.getWindow().getDecorView(), "Mobile number").setText("9800000000");
        field(details.getWindow().getDecorView(), "Delivery address").setText("5 Market Lane");
        press(details, AlertDialog.BUTTON_POSITIVE);
        choose(dialog(), 1);
        waitFor(() -> toast().startsWith("Invoice saved."));
        JSONArray orders = new JSONArray(api("GET", "/api/shops/" + shop.getLong("shopId") + "/delivery-orders", shop.getString("token"), null).getString("list"));
        // A bill made at the counter becomes a delivery order marked OFFLINE, with the typed
        // address.
        assertEquals("OFFLINE", orders.getJSONObject(0).getString("source"));
        assertEquals("5 Market Lane", orders.getJSONObject(0).getString("deliveryAddress"));
    }

    @Test public void freePlanLimitOpensTheUpgradePrompt() throws Exception {
        JSONObject sale = new JSONObject().put("items", new JSONArray().put(new JSONObject().put("productId", shop.getLong("onion")).put("quantity", 0.1)));
        // Uses up the free plan's daily bills through the API with tiny onion sales, so the next
        // saved invoice goes over the limit.
        for (int i = 0; i < Backend.FREE_DAILY_BILLS; i++) api("POST", "/api/shops/" + shop.getLong("shopId") + "/billing/invoices", shop.getString("token"), sale);
        saleOfTwoTomatoes();
        click(billing, "Print Bill");
        choose(dialog(), 0);
        choose(dialog(), 0);
        waitFor(() -> dialogShown("Upgrade to Growth"));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("The free plan allows 20 bills a day. Upgrade to Growth for unlimited billing."));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The prompt's positive button opens StoreManagementActivity, where the plan is shown.
        assertEquals(StoreManagementActivity.class.getName(), next(billing).getComponent().getClassName());
        // The refused save leaves the button enabled, so the bill can be tried again.
        assertTrue(billing.save.isEnabled());
    }

    @Test public void scannedPairingCodeLinksTheWebDeviceWhichThenGetsTheCodes() throws Exception {
        String pair = api("POST", "/api/web-billing/pair-codes", null, null).getString("pairCode");
        // Both scan choices reach Play services' scanner; no Play services app answers here, so each ends closed.
        for (int choice : new int[]{0, 2}) {
            click(billing, "SCAN");
            choose(dialog(), choice);
            waitFor(() -> toast().equals("Scanner closed"));
        }
        // A scanned value with no pairing code gives an empty string.
        assertEquals("", billing.pairCode("https://example.com/some-product"));
        // The scanner's value is the host's part; this is what the scan's success path does with it.
        billing.linkWeb(billing.pairCode("https://web.store-api.example/link?pair=" + pair));
        waitFor(() -> toast().equals("Web billing device linked successfully"));
        enter("AS002");
        waitFor(() -> toast().equals("Product sent to web billing"));
        // While a device is linked, an entered code goes to the web device and the local cart
        // stays empty.
        assertTrue(billing.cart.isEmpty());
        // The backend holds the code exactly as entered, for the web device to fetch by its
        // pairing code.
        assertEquals("[\"AS002\"]", api("GET", "/api/web-billing/scans?pairCode=" + pair, null, null).getJSONArray("scans").toString());
    }
}
