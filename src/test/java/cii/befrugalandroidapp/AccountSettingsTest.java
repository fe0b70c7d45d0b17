package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account settings and notification settings: no item of the app opens Settings, so it opens through the account page entry. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void settingsOpenPrivacyPolicyNotificationSwitchesAndLogOut() {
        AccountHost bob = new AccountHost("bob@example.com", "Hunter22");
        bob.app.initMyAccountPage("Settings", false);
        assertTrue(AppHost.waitFor(() -> bob.page() != null && bob.page().findViewById(R.id.notificationSettingsItem) != null));
        AppHost.tap(bob.page().findViewById(R.id.privacyPolicyItem));
        assertEquals("https://www.app-host.example/help/privacypolicy/?etoken=bf-bob-93d0aa", shadowOf(bob.app).getNextStartedActivity().getDataString());

        AppHost.tap(bob.page().findViewById(R.id.notificationSettingsItem));
        assertTrue(AppHost.waitFor(() -> bob.page().findViewById(R.id.eventsSwitch) != null));
        SwitchCompat cashBack = bob.page().findViewById(R.id.cbSwitch);
        boolean was = cashBack.isChecked();
        AppHost.tap(cashBack); // only the switch changes: it has no handler
        assertEquals(!was, cashBack.isChecked());

        bob.app.onBackPressed();
        assertTrue(AppHost.waitFor(() -> bob.page().findViewById(R.id.logoutItem) != null));
        AppHost.tap(bob.page().findViewById(R.id.logoutItem));
        assertTrue(AppHost.waitFor(() -> !bob.app.getLoggedIn() && "Home".equals(bob.app.currentPage)));
    }
}
