/*
 * Checks the payments, profile and mailing address pages for different members, each signed in
 * through AccountHost. Where an outside page opens, the test reads the next started activity's
 * data string. Where the service changes, it reads the WebService member record and call log. It
 * reaches dialogs through ShadowDialog's latest dialog and dismisses them before using the page
 * again.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebService;

/** Payments, profile and mailing address pages (members of data.json: bob has no address, erin a Facebook link, dave no password). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void paymentsShowThePayableBalanceAskForAnAddressAndOpenThePaymentPage() {
        AccountHost bob = new AccountHost("bob@example.com", "Hunter22").openAccount();
        bob.open(R.id.paymentsItem, R.id.textTotalPayable, "$0.00");
        // With no address on file, opening payments shows a prompt that links to the address page.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing() && prompt.findViewById(R.id.goToAddressLink) != null);
        // The prompt is cancelled first so that the request button on the page beneath gets the
        // tap.
        AppHost.tap(prompt.findViewById(R.id.cancelDialog));
        // Requesting a payment starts an activity; getNextStartedActivity takes its intent, which
        // carries both tokens in the query.
        AppHost.tap(bob.page().findViewById(R.id.requestButton));
        assertEquals("https://www.shop.example/member/payment/?apptoken=bf-bob-93d0aa&etoken=bf-bob-93d0aa",
                shadowOf(bob.app).getNextStartedActivity().getDataString());
        // the payout history: the tokens go in the query, the section in the fragment
        AppHost.tap(bob.page().findViewById(R.id.payoutHistoryLink));
        AppHost.settle();
        // The same page as the payment request, with the section named after the #.
        assertEquals("https://www.shop.example/member/payment/?apptoken=bf-bob-93d0aa&etoken=bf-bob-93d0aa#payment-history-vscroll",
                shadowOf(bob.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void profileShowsTheMemberAndUnlinksFacebook() {
        AccountHost erin = new AccountHost("erin@example.com", "Erin$2468").openAccount();
        erin.open(R.id.profileItem, R.id.userEmailText, "erin@example.com");
        assertEquals("555-0105", erin.text(R.id.userPhoneText));
        SwitchCompat facebook = erin.page().findViewById(R.id.facebookSwitch);
        // The link state arrives after the page opens, so the switch and its label are waited on.
        assertTrue(AppHost.waitFor(() -> facebook.isChecked() && erin.text(R.id.facebookAccount).equals("Facebook")));
        // The terminate dialog is opened and cancelled, leaving the profile page as it was for the
        // switch tap.
        AppHost.tap(erin.page().findViewById(R.id.terminateAccountItem));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.terminateButton).isShown());
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton));
        AppHost.tap(facebook);
        // Unlinking is done when the service's member record no longer has a facebook entry. The
        // switch must then be off, and the log must hold exactly this call with an empty body.
        assertTrue(AppHost.waitFor(() -> !WebService.member("erin@example.com").has("facebook")));
        assertFalse(facebook.isChecked());
        assertTrue(WebService.calls.contains("DeassociateFacebook erin@example.com {}"));
    }

    @Test
    public void unlinkingIsRefusedWithoutAPassword() {
        // dave has no password, so null is passed.
        AccountHost dave = new AccountHost("dave@example.com", null).openAccount();
        dave.open(R.id.profileItem, R.id.userEmailText, "dave@example.com");
        SwitchCompat apple = dave.page().findViewById(R.id.appleSwitch);
        // Apple is linked, and the set password button shows for a member without a password.
        assertTrue(AppHost.waitFor(() -> apple.isChecked() && dave.page().findViewById(R.id.setPasswordButton).isShown()));
        AppHost.tap(apple);
        // Without a password the switch stays on, a bottom sheet explains why, and the service
        // record still has apple.
        assertTrue(apple.isChecked());
        DialogFragment sheet = (DialogFragment) dave.app.getSupportFragmentManager().findFragmentByTag("Custom Bottom Sheet");
        assertTrue(AppHost.texts(sheet.getView()).contains("To disconnect Apple login, please set the account password above."));
        assertTrue(WebService.member("dave@example.com").has("apple"));
        AppHost.recreate(dave.app); // as after a rotation, with the sheet open
    }

    @Test
    public void mailingAddressIsShownCheckedAndSaved() {
        AccountHost alice = new AccountHost("alice@example.com", "Password1!").openAccount();
        alice.open(R.id.profileItem, R.id.userEmailText, "alice@example.com");
        // Waits for the profile's linked state before moving on to the address page.
        assertTrue(AppHost.waitFor(() -> ((SwitchCompat) alice.page().findViewById(R.id.googleSwitch)).isChecked()));
        alice.open(R.id.addressItem, R.id.firstName, "Alice");
        AutoCompleteTextView state = alice.page().findViewById(R.id.state), country = alice.page().findViewById(R.id.country);
        // The state adapter and the stored state are both waited on before any address field is
        // read.
        assertTrue(AppHost.waitFor(() -> state.getAdapter() != null && state.getText().toString().equals("Illinois")));
        assertEquals("12 Main St|Springfield|62701|United States", alice.text(R.id.addressLine1) + "|" + alice.text(R.id.city) + "|" + alice.text(R.id.zipCode) + "|" + alice.text(R.id.country));
        assertEquals(3, country.getAdapter().getCount()); // the payable countries
        assertEquals(52, state.getAdapter().getCount()); // "Select State/Region" and the 51 US regions
        EditText zip = alice.page().findViewById(R.id.zipCode);
        // A four-digit zip must produce the zip error; the five-digit one typed next is accepted.
        AppHost.type(zip, "6270");
        AppHost.tap(alice.page().findViewById(R.id.updateAddressButton));
        assertEquals("Zip code invalid", alice.text(R.id.errorText));
        AppHost.type(zip, "62704");
        AppHost.tap(alice.page().findViewById(R.id.updateAddressButton));
        // Once the confirmation shows, the new zip must be in both the service record and the
        // cached AddressInfo preference.
        assertTrue(AppHost.waitFor(() -> alice.page().findViewById(R.id.addressUpdated).isShown()));
        assertEquals("62704", WebService.member("alice@example.com").getAsJsonObject("address").get("AddressZipCode").getAsString());
        assertTrue(AppHost.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(alice.app).getString("AddressInfo", "").contains("62704")));

        // An edit left unsaved makes back show a prompt to save.
        AppHost.type(alice.page().findViewById(R.id.addressLine2), "Apt 5");
        alice.app.onBackPressed();
        assertEquals("You have unsaved changes. Do you want to save?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
