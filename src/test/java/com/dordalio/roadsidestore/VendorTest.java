/*
 * Follows a vendor through the seller screens against the test backend that start() sets up before
 * each test. in finds an input by its hint in an activity's view tree, so tests fill forms by the
 * labels a user sees. The store test takes a new vendor from an empty seller home through a failed
 * save and then a successful one, and checks the stored shop and the buttons on the reloaded home.
 * The other tests load and save an existing store, add an employee who can then log in, and submit
 * KYC once the input checks pass.
 */
package com.dordalio.roadsidestore;

import static com.dordalio.roadsidestore.Fixtures.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VendorTest {
    @Before public void start() throws Exception { backend(); }

    static EditText in(Activity a, String hint) { return field(a.getWindow().getDecorView(), hint); }

    @Test public void newVendorCreatesTheStoreFromSellerHomeThenSeesIt() throws Exception {
        signedIn(account("vendor-new", "Imran", "VENDOR", "9833333333"));
        // The controller is kept so home can be paused and resumed after the store is saved, which
        // makes it reload.
        ActivityController<SellerHomeActivity> home = Robolectric.buildActivity(SellerHomeActivity.class).setup();
        waitFor(() -> screen(home.get()).contains("You have not created your store yet."));
        click(home.get(), "Create your store");
        StoreManagementActivity store = open(StoreManagementActivity.class, next(home.get()));
        waitFor(() -> screen(store).contains("Plan: FREE. The free plan allows 20 bills a day; upgrades are arranged with the RoadsideStore team."));
        in(store, "Store name").setText("Imran Mobiles");
        ((AutoCompleteTextView) in(store, "Category")).setText("Phones");
        in(store, "Address").setText("Shop 4, Link Road");
        in(store, "Contact phone").setText("98333 33333");
        in(store, "Opening time (HH:mm)").setText("9:00");
        in(store, "Closing time (HH:mm)").setText("21:00");
        click(store, "Cash");
        // A single save with three faults reports all of them: a category typed rather than picked
        // from the list, 9:00 instead of HH:mm, and no location.
        click(store, "Save store");
        assertEquals("Choose a category from the list", String.valueOf(((AutoCompleteTextView) in(store, "Category")).getError()));
        assertEquals("Use HH:mm, for example 09:00", String.valueOf(in(store, "Opening time (HH:mm)").getError()));
        assertEquals("Pick the store location on the map", toast());
        AutoCompleteTextView category = (AutoCompleteTextView) in(store, "Category");
        category.setText("Mobile And Electronics");
        // Calling the item listener directly stands in for picking the category from the dropdown,
        // and it fills in the subcategory choices.
        category.getOnItemClickListener().onItemClick(null, null, 7, 7);
        assertEquals("Mobile phones", ((AutoCompleteTextView) in(store, "Subcategory")).getAdapter().getItem(0));
        ((AutoCompleteTextView) in(store, "Subcategory")).setText("Mobile repair");
        in(store, "Opening time (HH:mm)").setText("09:00");
        click(store, "Pick store location");
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(store).getNextStartedActivityForResult();
        // No mode extra is sent, unlike the home screen's "search" pick, so the picker is choosing
        // the store's location.
        assertNull(pick.intent.getStringExtra(LocationPickerActivity.EXTRA_MODE));
        Shadows.shadowOf(store).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LocationPickerActivity.EXTRA_LATITUDE, 19.0726).putExtra(LocationPickerActivity.EXTRA_LONGITUDE, 72.8845));
        // The picked point is shown with five decimals.
        assertTrue(screen(store).contains("Location: 19.07260, 72.88450"));
        click(store, "Save store");
        // A successful save finishes the activity and stores the new shop id under sellerShopId.
        waitFor(store::isFinishing);
        long shopId = SecurePreferences.get(store).getLong("sellerShopId", 0);
        JSONObject saved = api("GET", "/api/shops/" + shopId, null, null);
        // The category is saved in upper case with underscores, and the space in the phone number
        // is removed.
        assertEquals("MOBILE_AND_ELECTRONICS", saved.getString("category"));
        assertEquals("9833333333", saved.getString("contactPhone"));
        home.pause().resume();
        waitFor(() -> screen(home.get()).contains("Imran Mobiles"));
        assertTrue(screen(home.get()).contains("09:00 – 21:00\nPlan: FREE"));
        click(home.get(), "Billing");
        Intent billing = next(home.get());
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        // Billing receives the saved store's address as an extra.
        assertEquals("Shop 4, Link Road", billing.getStringExtra("storeAddress"));
        click(home.get(), "Products and stock");
        assertEquals(shopId, next(home.get()).getLongExtra("shopId", 0));
    }

    @Test public void storeDetailsLoadAndSaveChanges() throws Exception {
        JSONObject shop = vendorShop();
        signedIn(account("vendor-1", "Asha Patil", "VENDOR", "9876543210"));
        StoreManagementActivity store = open(StoreManagementActivity.class);
        // Waiting for the name field confirms the existing store has been loaded into the form.
        waitFor(() -> in(store, "Store name").getText().toString().equals("Asha Fresh"));
        assertEquals("Vegetables", ((AutoCompleteTextView) in(store, "Category")).getText().toString());
        in(store, "Store name").setText("Asha Fresh Mart");
        click(store, "Save store");
        waitFor(store::isFinishing);
        assertEquals("Asha Fresh Mart", api("GET", "/api/shops/" + shop.getLong("shopId"), null, null).getString("name"));
    }

    @Test public void employeesAreListedAndAddedWithFieldChecks() throws Exception {
        vendorShop();
        signedIn(account("vendor-1", "Asha Patil", "VENDOR", "9876543210"));
        VendorEmployeesActivity staff = open(VendorEmployeesActivity.class);
        waitFor(() -> screen(staff).contains("No employees yet"));
        in(staff, "Name").setText("Dev");
        in(staff, "Username").setText("dv");
        // A two-letter username and a seven-character password both get errors; three letters and
        // eight characters then pass.
        in(staff, "Password (8 or more characters)").setText("1234567");
        click(staff, "Add employee");
        assertNotNull(in(staff, "Username").getError());
        assertNotNull(in(staff, "Password (8 or more characters)").getError());
        in(staff, "Username").setText("dev");
        in(staff, "Password (8 or more characters)").setText("12345678");
        // The role is chosen by clicking its label, and the new employee's login reports DELIVERY.
        click(staff, "DELIVERY");
        click(staff, "Add employee");
        waitFor(() -> screen(staff).contains("Dev  •  dev  •  DELIVERY"));
        JSONObject login = api("POST", "/api/auth/employee-login", null, new JSONObject().put("username", "dev").put("password", "12345678"));
        assertEquals("DELIVERY", login.getString("role"));
    }

    @Test public void kycRefusesABadPanAndThenShowsPending() throws Exception {
        vendorShop();
        signedIn(account("vendor-1", "Asha Patil", "VENDOR", "9876543210"));
        StoreKycActivity kyc = open(StoreKycActivity.class);
        waitFor(() -> screen(kyc).contains("KYC status: NOT SUBMITTED"));
        in(kyc, "Legal name").setText("Asha Patil");
        in(kyc, "PAN").setText("ABCDE12345");
        in(kyc, "GSTIN (optional)").setText("27ABCDE1234F1Z");
        click(kyc, "Submit KYC");
        // PAN and GSTIN both get errors; the PAN typed in lower case is then accepted, with the
        // optional GSTIN left blank.
        assertNotNull(in(kyc, "PAN").getError());
        assertNotNull(in(kyc, "GSTIN (optional)").getError());
        in(kyc, "PAN").setText("abcde1234f");
        in(kyc, "GSTIN (optional)").setText("");
        click(kyc, "Submit KYC");
        waitFor(() -> screen(kyc).contains("KYC status: PENDING"));
    }
}
