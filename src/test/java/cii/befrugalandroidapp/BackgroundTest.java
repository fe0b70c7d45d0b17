/*
 * Checks two calls the app makes without the user asking for them: the install-referrer conversion
 * report after a sign-up, and the store-metrics digest at launch. Both tests look for calls in
 * WebService.calls through called, which waits for any recorded call to match a regular
 * expression. The second test seeds the default shared preferences before launch and then checks
 * that the app consumed them.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebService;

/** What the app reports on its own: the install's referrer after a sign up, and the store metrics at each start. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    /**
     * These are the application's default preferences, the same store the launched app is checked
     * against below.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * call is a regular expression matched against each whole recorded call, so literal braces
     * must be escaped.
     */
    private static boolean called(String call) {
        return AppHost.waitFor(() -> WebService.calls.stream().anyMatch(c -> c.matches(call)));
    }

    @Test
    public void signUpReportsTheInstallReferrer() {
        AppHost.installedBefore();
        FragmentController app = AppHost.launch();
        Dialog join = ShadowDialog.getLatestDialog();
        AppHost.tap(join.findViewById(R.id.joinNowButton));
        // The nanosecond suffix gives each run an email address no earlier sign-up used.
        String email = "new" + System.nanoTime() + "@example.com";
        AppHost.type(app.findViewById(R.id.emailInput), email);
        AppHost.tap(app.findViewById(R.id.joinNowButton));
        // The password fields are typed only after the first join tap has made them visible.
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.passwordContainer).getVisibility() == View.VISIBLE));
        AppHost.type(app.findViewById(R.id.passwordInput), "Spring2026");
        AppHost.type(app.findViewById(R.id.confirmPasswordInput), "Spring2026");
        AppHost.tap(app.findViewById(R.id.joinNowButton));
        // no store answers here: the organic marker is reported all the same
        assertTrue(called("ReportConversion " + email + " \\{conversionID=utm_source=google-play&utm_medium=organic\\}"));

        // where the store answers, it calls back with OK and its client holds the referrer
        app.mReferrerClient = new InstallReferrerClient() {
            @Override public boolean isReady() { return true; }
            @Override public void startConnection(InstallReferrerStateListener listener) {}
            @Override public void endConnection() {}
            @Override public ReferrerDetails getInstallReferrer() {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=spring-mailing");
                return new ReferrerDetails(details);
            }
        };
        app.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);
        assertTrue(called("ReportConversion " + email + " \\{conversionID=utm_source=spring-mailing\\}"));
    }

    @Test
    public void startSendsTheStoreMetricsAndGetsTheHoliday() {
        AppHost.installedBefore();
        // left by the last session: stores shopped through and store pages viewed
        prefs.edit().putString("ActivatedCashbackStores", "301,309").putString("RetailerInfoStores", "305").commit();
        FragmentController app = AppHost.launch();
        // \S+ accepts whatever token sits in the account slot. The metrics list cashback stores in
        // their stored order, then the store pages viewed.
        assertTrue(called("RetailerDigestPartial \\S+ \\{toolbarmetrics=Cashback.301,Cashback.309,RetailerInfo.305\\}"));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(app.findViewById(R.id.bottomMenu)).contains("Mother's Day")));
        assertEquals("Mother's Day", prefs.getString("ActiveHoliday", ""));
        // Both keys are removed once reported, so the next start does not send them again.
        assertFalse(prefs.contains("ActivatedCashbackStores") || prefs.contains("RetailerInfoStores"));
    }
}
