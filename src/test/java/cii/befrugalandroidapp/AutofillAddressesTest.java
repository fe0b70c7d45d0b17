/*
 * Walks one member's checkout autofill settings: the on/off switch, then billing and shipping
 * address lists, checked against both the screen and the default shared preferences. Rows are
 * found by text through row, which scans the addresses container. The saved form of an address is
 * read back from the "ShippingAddresses" string set by saved. fill waits for the add form, types a
 * full address, saves it and waits for the list to return. Each step waits on the page the
 * previous tap leads to, so the steps must run in order.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.WebService;

/** Checkout autofill: the switch and the shipping and billing addresses, kept on the device only. */
@RunWith(RobolectricTestRunner.class)
public class AutofillAddressesTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    /**
     * Set by the test before any helper runs; row and fill both read the current page through it.
     */
    private AccountHost bob;

    @Test
    public void autofillSwitchAndAddresses() throws Exception {
        bob = new AccountHost("bob@example.com", "Hunter22").openAccount();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(bob.app);
        bob.open(R.id.autofillItem, R.id.autofillSwitchText, "Autofill Enabled");
        bob.open(R.id.autofillSwitch, R.id.autofillSwitchText, "Autofill Disabled");
        // The default of true means this fails both when the switch left the value true and when
        // the key was never written.
        assertFalse(prefs.getBoolean("AutofillEnabled", true));
        bob.open(R.id.billingItem, R.id.title, "Billing Addresses");
        AppHost.tap(bob.page().findViewById(R.id.addAddressView));
        fill("5 Pine Rd", "Austin");
        AppHost.tap(bob.page().findViewById(R.id.addAddressView));
        fill("7 Ash Ln", "Austin");
        AppHost.tap(row("Pine").findViewById(R.id.editButton));
        assertTrue(AppHost.waitFor(() -> bob.text(R.id.titleView).equals("Edit Address")));
        // The remove button here is the one on the edit page, not the one in the list row.
        AppHost.tap(bob.page().findViewById(R.id.removeButton)); // deleted from its edit page
        // The container check comes first because row reads the container's children and the list
        // is absent while the edit page is still showing.
        assertTrue(AppHost.waitFor(() -> bob.page().findViewById(R.id.addressesContainer) != null && row("Pine") == null && row("Ash") != null));
        // The removed address must be gone from stored preferences too, not only from the screen.
        assertFalse(AppHost.storedPrefs().contains("5 Pine Rd"));
        bob.app.onBackPressed();
        assertTrue(AppHost.waitFor(() -> bob.page().findViewById(R.id.shippingItem) != null));
        bob.open(R.id.shippingItem, R.id.title, "Shipping Addresses");

        AppHost.tap(bob.page().findViewById(R.id.addAddressView));
        fill("9 Elm St", "Austin");
        AppHost.tap(bob.page().findViewById(R.id.addAddressView));
        fill("1 Oak Ave", "Dallas");
        ViewGroup list = bob.page().findViewById(R.id.addressesContainer);
        assertEquals(2, list.getChildCount());
        // After two adds the later one, Oak, holds the default label.
        assertEquals("Default", text(row("Oak"), R.id.defaultButton)); // the newest is the default
        AppHost.tap(row("Elm").findViewById(R.id.defaultButton));
        assertEquals("Default|Set Default", text(row("Elm"), R.id.defaultButton) + "|" + text(row("Oak"), R.id.defaultButton));
        // The default is stored as the saved address's ID, so the preference must equal the "ID"
        // field of the Elm entry's JSON.
        assertEquals(prefs.getString("DefaultShipping", ""), saved(prefs, "Elm").getString("ID"));

        AppHost.tap(row("Elm").findViewById(R.id.editButton));
        // Waiting for the state as well as the title makes sure the edit form is filled in before
        // its fields are read or changed.
        assertTrue(AppHost.waitFor(() -> bob.text(R.id.titleView).equals("Edit Address") && bob.text(R.id.state).equals("Texas")));
        assertEquals("9 Elm St", bob.text(R.id.addressLine1));
        AppHost.type(bob.page().findViewById(R.id.city), "Round Rock");
        AppHost.tap(bob.page().findViewById(R.id.addAddressButton));
        assertTrue(AppHost.waitFor(() -> bob.page().findViewById(R.id.addressesContainer) != null && row("Round Rock") != null));
        AppHost.tap(row("Oak").findViewById(R.id.removeButton));
        assertEquals(1, ((ViewGroup) bob.page().findViewById(R.id.addressesContainer)).getChildCount());
        assertEquals(1, prefs.getStringSet("ShippingAddresses", null).size());
        // The edited city shows up in the entry still found by "Elm", so saving from the edit form
        // changed that entry rather than adding one.
        assertEquals("Round Rock", saved(prefs, "Elm").getString("AddressCity"));
        // Billing still holds only the Ash address, so shipping changes leave billing untouched.
        assertEquals(1, prefs.getStringSet("BillingAddresses", null).size());

        // the state typed again and again: each change asks for the country's regions as the first did
        AppHost.tap(bob.page().findViewById(R.id.addAddressView));
        assertTrue(AppHost.waitFor(() -> bob.page().findViewById(R.id.addAddressButton) != null
                && ((AutoCompleteTextView) bob.page().findViewById(R.id.state)).getAdapter() != null));
        // Settling before the loop keeps calls made while the form opened out of the first count.
        AppHost.settle();
        java.util.List<Long> asked = new java.util.ArrayList<>();
        for (String state : new String[] {"Ohio", "Texas", "Ohio"}) {
            int before = WebService.calls.size();
            AppHost.type(bob.page().findViewById(R.id.state), state);
            AppHost.settle();
            // Counts region requests made since this state was typed.
            asked.add(AppHost.callsSince(before).stream().filter(c -> c.startsWith("GetPayableRegions")).count());
        }
        // Every change must cost the same number of requests as the first. For example, counts of
        // 1, 1, 1 pass, while 1, 0, 0 fail.
        assertEquals(java.util.Collections.nCopies(3, asked.get(0)), asked);
        // Android re-creates the screen, as after a rotation: the form it can't fill again goes away
        AppHost.recreate(bob.app);
    }

    /** Fills in the add-address form and saves it; the list of addresses shows again. */
    private void fill(String line1, String city) {
        // Typing starts only once the form's save button exists and the state field has an
        // adapter.
        assertTrue(AppHost.waitFor(() -> bob.page().findViewById(R.id.addAddressButton) != null
                && ((AutoCompleteTextView) bob.page().findViewById(R.id.state)).getAdapter() != null));
        // fields and values are parallel arrays: the value at index i goes into the field at index
        // i, so both must keep the same length and order.
        int[] fields = {R.id.firstName, R.id.lastName, R.id.addressLine1, R.id.city, R.id.zipCode, R.id.state, R.id.phoneNumber};
        String[] values = {"Bob", "Baker", line1, city, "73301", "Texas", "555-0102"};
        for (int i = 0; i < fields.length; i++) {
            AppHost.type(bob.page().findViewById(fields[i]), values[i]);
        }
        AppHost.tap(bob.page().findViewById(R.id.addAddressButton));
        assertTrue(AppHost.waitFor(() -> bob.page().findViewById(R.id.addressesContainer) != null && row(line1) != null));
    }

    /**
     * Returns the first row whose address text contains part, or null. It requires the container
     * to be on the current page.
     */
    private View row(String part) {
        ViewGroup list = bob.page().findViewById(R.id.addressesContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.addressInfo).contains(part)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The view under id must be a TextView, or the cast throws.
     */
    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Parses the first saved shipping address whose JSON text contains part, or returns null. Set
     * order is not fixed, so part must match only one address.
     */
    private static JSONObject saved(SharedPreferences prefs, String part) throws Exception {
        for (String address : prefs.getStringSet("ShippingAddresses", null)) {
            if (address.contains(part)) {
                return new JSONObject(address);
            }
        }
        return null;
    }
}
