package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebService;

/** J38 refer a friend, J39 terminate, J42 the extension email, J43 help and legal pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountExtrasTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    /** Taps the view and returns the activity it starts, unwrapping a chooser. */
    static Intent tapOpens(FragmentController app, int id) {
        AppHost.tap(app.findViewById(id));
        AppHost.settle();
        Intent i = shadowOf(app).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    static void drawer(FragmentController app) {
        AppHost.tap(app.findViewById(R.id.hamburgerMenu));
        AppHost.settle();
    }

    @Test
    public void referAFriend() {
        FragmentController app = AppHost.signIn("bob@example.com", "Hunter22");
        drawer(app);
        AppHost.tap(app.findViewById(R.id.referMenuItem));
        AppHost.settle();
        String link = "https://referral.example/ref/?ref=R1bdba4f2";
        assertEquals(link, ((TextView) app.findViewById(R.id.referLink)).getText().toString());
        assertEquals("Invite your Friend\n & Get $10!", ((TextView) app.findViewById(R.id.YourBonusText)).getText().toString());
        assertEquals("Your friend also gets $10", ((TextView) app.findViewById(R.id.REFBonusText)).getText().toString());
        assertEquals("They get a $10 sign-up bonus once they earn $25 in cash back.", ((TextView) app.findViewById(R.id.theyGetTextHowItWorks)).getText().toString());

        assertEquals("com.facebook.FacebookActivity", tapOpens(app, R.id.shareToFacebook).getComponent().getClassName());
        assertTrue(tapOpens(app, R.id.shareToTwitter).getStringExtra(Intent.EXTRA_TEXT).contains(link + " via @BeFrugal"));
        Intent sms = tapOpens(app, R.id.shareToText);
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("$10 Welcome Bonus!  " + link));
        assertTrue(tapOpens(app, R.id.shareToEmail).getStringExtra(Intent.EXTRA_TEXT).contains(link));
        assertEquals(link, tapOpens(app, R.id.shareLinkLogo).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void terminateAccount() {
        FragmentController app = AppHost.signIn("leaving@example.com", "Goodbye1");
        AppHost.tap(app.findViewById(R.id.account));
        AppHost.settle();
        AppHost.tap(app.findViewById(R.id.profileItem));
        AppHost.settle();
        AppHost.tap(app.findViewById(R.id.terminateAccountItem));
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppHost.tap(dialog.findViewById(R.id.terminateButton));
        assertTrue(AppHost.waitFor(() -> !app.getLoggedIn()));
        AppHost.settle();
        assertNull(WebService.member("leaving@example.com"));
        assertFalse(dialog.isShowing());
        assertEquals("Home", app.currentPage);
    }

    @Test
    public void emailMeTheExtension() {
        FragmentController app = AppHost.signIn("bob@example.com", "Hunter22");
        AppHost.tap(app.findViewById(R.id.account));
        AppHost.settle();
        AppHost.tap(app.findViewById(R.id.emailMeContainer));
        assertTrue(AppHost.waitFor(() -> ((TextView) app.findViewById(R.id.emailMeLink)).getText().toString()
                .equals("Email sent to\nbob@example.com\n\nCheck the Promotions or Spam folder if you can't find it.")));
        assertTrue(WebService.calls.contains("SendBrowserExtensionEmail bob@example.com {}"));
    }

    static void assertCustomTab(String url, Intent tab) {
        assertEquals(url, tab.getDataString());
        assertEquals("BeFrugalApp NoHeader NoFooter", tab.getBundleExtra(android.provider.Browser.EXTRA_HEADERS).getString("User-Agent"));
    }

    @Test
    public void helpAndLegalPages() {
        AppHost.installedBefore();
        FragmentController app = AppHost.launch();
        drawer(app);
        ListView nav = app.findViewById(R.id.navList);
        nav.performItemClick(nav.getChildAt(9), 9, 9);
        assertCustomTab("https://www.app-host.example/help/", shadowOf(app).getNextStartedActivity());
        nav.performItemClick(nav.getChildAt(1), 1, 1);
        AppHost.settle();
        assertEquals("Signup", app.currentPage);
        assertCustomTab("https://www.app-host.example/help/termsandconditions/", tapOpens(app, R.id.termsLink));
        assertCustomTab("https://www.app-host.example/help/privacypolicy/", tapOpens(app, R.id.privacyLink));

        app = AppHost.signIn("bob@example.com", "Hunter22");
        AppHost.tap(app.findViewById(R.id.account));
        AppHost.settle();
        assertCustomTab("https://www.shop.example/member/need-help/support-tickets/?apptoken=bf-bob-93d0aa&sourceapp=ShopAppAndroid&etoken=bf-bob-93d0aa",
                tapOpens(app, R.id.supportTicketsItem));
    }
}
