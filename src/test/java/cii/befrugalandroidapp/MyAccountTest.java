package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;

import webservice.WebService;

/** My Account pages of a signed-in member (alice's balances: see data.json's cashback and bonuses). */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    private FragmentController app;

    /** Signs in through the app's own login call, then opens My Account from the bottom menu. */
    private View signInAndOpenAccount(String email, String password) {
        AppHost.installedBefore();
        app = AppHost.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.networkController.loginUser(email, password, prefs, null, null, false, null, null, null);
        assertTrue(AppHost.waitFor(() -> prefs.getString("AccountInfo", "").contains(email)));
        AppHost.tap(app.findViewById(R.id.account));
        assertTrue(AppHost.waitFor(() -> text(R.id.userEmail).equals(email)));
        return page();
    }

    private View page() {
        return app.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
    }

    private String text(int id) {
        View page = page();
        TextView view = page == null ? null : page.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** Taps an item of the current page and waits until the next page shows the given text. */
    private void open(int item, int shows, String text) {
        AppHost.tap(page().findViewById(item));
        assertTrue(AppHost.waitFor(() -> text(shows).equals(text)));
    }

    @Test
    public void accountHomeShowsTheCachedInfoThenTheFreshOne() throws Exception {
        AppHost.installedBefore();
        app = AppHost.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.networkController.loginUser("alice@example.com", "Password1!", prefs, null, null, false, null, null, null);
        assertTrue(AppHost.waitFor(() -> prefs.getString("AccountInfo", "").contains("alice")));
        JSONObject cached = new JSONObject(prefs.getString("AccountInfo", ""));
        cached.getJSONObject("AccountBalance").put("TotalBalance", 1.5);
        prefs.edit().putString("AccountInfo", cached.toString()).commit();
        synchronized (WebService.class) { // the service answers only after the cached page is seen
            AppHost.tap(app.findViewById(R.id.account));
            assertEquals("$1.50", text(R.id.textBalance));
            assertEquals("alice@example.com", text(R.id.userEmail));
        }
        assertTrue(AppHost.waitFor(() -> text(R.id.textBalance).equals("$42.43")));
        open(R.id.accountBalanceItem, R.id.textPayable, "$17.23");
    }

    @Test
    public void balancePageShowsTheMembersBalances() {
        signInAndOpenAccount("alice@example.com", "Password1!");
        open(R.id.accountBalanceItem, R.id.textPayable, "$17.23");
        assertEquals("$42.43", text(R.id.textBalance));
        assertEquals("$18.00", text(R.id.textVerified));
        assertEquals("$7.20", text(R.id.textPending));
        assertEquals("$40.43", text(R.id.lifetimePaidText));
        assertEquals("alice@example.com", text(R.id.memberName));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(System.currentTimeMillis() - 420 * 86400000L)), text(R.id.memberSince));
    }
}
