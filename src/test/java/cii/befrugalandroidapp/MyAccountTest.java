/*
 * Signs alice in through AccountHost and checks the My Account pages against her stored figures.
 * The home page is shown first from the cached AccountInfo preference, then from the service. The
 * balance page, the cash back and bonuses split, and the two history tables follow, with date
 * ranges picked relative to today. Figures on different pages must agree: the split totals add up
 * to the balance the balance page shows.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TableLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;

import webservice.WebService;

/** My Account's home, balance and activity pages for alice (her cash back and bonuses in data.json). */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void accountHomeShowsTheCachedInfoThenTheFreshOne() throws Exception {
        AccountHost alice = new AccountHost("alice@example.com", "Password1!");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(alice.app);
        // Rewrites the cached TotalBalance to 1.5 and commits synchronously, so the page can show
        // a value that only the cache holds, distinct from the service's $42.43.
        JSONObject cached = new JSONObject(prefs.getString("AccountInfo", ""));
        cached.getJSONObject("AccountBalance").put("TotalBalance", 1.5);
        prefs.edit().putString("AccountInfo", cached.toString()).commit();
        // Holding the WebService class lock keeps the reply back while the page opens, so $1.50
        // can only have come from the cache.
        synchronized (WebService.class) { // the service answers only once the cached page is seen
            AppHost.tap(alice.app.findViewById(R.id.account));
            assertEquals("$1.50", alice.text(R.id.textBalance));
            assertEquals("alice@example.com", alice.text(R.id.userEmail));
        }
        // Once the lock is released, the fresh balance replaces the cached one.
        assertTrue(AppHost.waitFor(() -> alice.text(R.id.textBalance).equals("$42.43")));
        // open is given an item to tap, a view on the page it opens and the text that view should
        // show.
        alice.open(R.id.profileItem, R.id.userEmailText, "alice@example.com");
    }

    @Test
    public void balancePageShowsTheMembersBalances() {
        AccountHost alice = new AccountHost("alice@example.com", "Password1!").openAccount();
        alice.open(R.id.accountBalanceItem, R.id.textPayable, "$17.23");
        assertEquals("$42.43", alice.text(R.id.textBalance));
        assertEquals("$18.00", alice.text(R.id.textVerified));
        assertEquals("$7.20", alice.text(R.id.textPending));
        assertEquals("$40.43", alice.text(R.id.lifetimePaidText));
        assertEquals("alice@example.com", alice.text(R.id.memberName));
        // Member since is 420 days ago in the device's medium date format. The L makes the product
        // a long, since 420 × 86,400,000 = 36,288,000,000 exceeds the int range.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(System.currentTimeMillis() - 420 * 86400000L)), alice.text(R.id.memberSince));
    }

    @Test
    public void cashBackAndBonusesSplitsTheBalancesAndListsRecentActivity() {
        AccountHost alice = new AccountHost("alice@example.com", "Password1!").openAccount();
        alice.open(R.id.cbBonusesItem, R.id.totalPayableText, "$17.23");
        // Each row reads cash back, bonus, total: pending 7.20 + 0.00 = 7.20, verified 18.00 +
        // 0.00 = 18.00.
        assertEquals("$7.20 $0.00 $7.20", alice.text(R.id.pendingCBText) + " " + alice.text(R.id.pendingBonusText) + " " + alice.text(R.id.totalPendingText));
        assertEquals("$18.00 $0.00 $18.00", alice.text(R.id.verifiedCBText) + " " + alice.text(R.id.verifiedBonusText) + " " + alice.text(R.id.totalVerifiedText));
        // Payable cash back 7.23 plus bonus 10.00 gives the 17.23 waited for when the page opened.
        assertEquals("$7.23 $10.00", alice.text(R.id.payableCBText) + " " + alice.text(R.id.payableBonusText));
        // Total cash back is pending plus verified plus payable, 7.20 + 18.00 + 7.23 = 32.43;
        // adding the 10.00 bonus gives the 42.43 balance.
        assertEquals("$32.43 $10.00 $42.43", alice.text(R.id.totalCBText) + " " + alice.text(R.id.totalBonusText) + " " + alice.text(R.id.totalText));
        TableLayout cashBack = alice.page().findViewById(R.id.cbActivityTable), bonuses = alice.page().findViewById(R.id.bonusActivityTable);
        // Both activity tables fill after the page opens, so their child counts are waited for
        // before their text is read.
        assertTrue(AppHost.waitFor(() -> cashBack.getChildCount() == 5 && bonuses.getChildCount() == 3));
        assertTrue(AppHost.texts(cashBack).contains("Glow Beauty"));
        assertTrue(AppHost.texts(bonuses).contains("Refer-A-Friend"));
    }

    @Test
    public void cashBackHistoryShowsThePickedRange() {
        AccountHost alice = new AccountHost("alice@example.com", "Password1!").openAccount();
        alice.open(R.id.cbBonusesItem, R.id.totalPayableText, "$17.23");
        AppHost.tap(alice.page().findViewById(R.id.cbHistoryLink));
        assertTrue(AppHost.waitFor(() -> alice.page().findViewById(R.id.cbHistoryTable) != null));
        TableLayout table = alice.page().findViewById(R.id.cbHistoryTable);
        // Five children for the four entries, so one child is not an entry.
        assertTrue(AppHost.waitFor(() -> table.getChildCount() == 5)); // the last year: all four
        // pick sets the start calendar 30 days back and returns the text the start date field
        // should then show.
        assertEquals(AccountHost.pick(alice.page().findViewById(R.id.startDateCalendar), -30), alice.text(R.id.startDate));
        AppHost.tap(alice.page().findViewById(R.id.goButton));
        // The narrower range leaves three children: Bright Electronics falls within the last 30
        // days and Macy's is older.
        assertTrue(AppHost.waitFor(() -> table.getChildCount() == 3));
        assertTrue(AppHost.texts(table).contains("Bright Electronics"));
        assertFalse(AppHost.texts(table).contains("Macy's"));
        // Ending the range 25 days back leaves a five-day window with no cash back, so the table
        // shows the empty-range message.
        AccountHost.pick(alice.page().findViewById(R.id.endDateCalendar), -25);
        AppHost.tap(alice.page().findViewById(R.id.goButton));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(table).contains("No cashback activity for the selected date range")));
    }

    @Test
    public void bonusHistoryShowsThePickedRange() {
        AccountHost alice = new AccountHost("alice@example.com", "Password1!").openAccount();
        alice.open(R.id.cbBonusesItem, R.id.totalPayableText, "$17.23");
        AppHost.tap(alice.page().findViewById(R.id.bonusHistoryLink));
        assertTrue(AppHost.waitFor(() -> alice.page().findViewById(R.id.bonusProgressBar) != null));
        TableLayout table = alice.page().findViewById(R.id.cbHistoryTable);
        // The default range gives two children, including Refer-A-Friend.
        assertTrue(AppHost.waitFor(() -> table.getChildCount() == 2 && AppHost.texts(table).contains("Refer-A-Friend")));
        // Starting 500 days back reaches Signup Bonus as a third child.
        AccountHost.pick(alice.page().findViewById(R.id.startDateCalendar), -500);
        AppHost.tap(alice.page().findViewById(R.id.goButton));
        assertTrue(AppHost.waitFor(() -> table.getChildCount() == 3 && AppHost.texts(table).contains("Signup Bonus")));
        // Ending 450 days back leaves only the window from 500 to 450 days ago, which holds no
        // bonus.
        AccountHost.pick(alice.page().findViewById(R.id.endDateCalendar), -450);
        AppHost.tap(alice.page().findViewById(R.id.goButton));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(table).contains("No bonus activity for the selected date range")));
    }
}
