/*
 * Drives the search pane from the home search box or the search icon; each open call returns the
 * search field the action bar then holds. Typing fills an autocomplete dropdown whose rows mix
 * stores, separator markers, deals and a see-all row, and pick clicks a row through the popup's
 * own list. Results pages and their see-all lists are checked by page name and child counts. The
 * WebService call log confirms which queries were sent and how many.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

import webservice.WebService;

/** Search: the pane with suggested stores, stores and deals as one types, the results pages. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before public void setUp() { AppHost.start(); AppHost.installedBefore(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void searchShowsMatchesThatOpenTheirPagesAndResultsWithSeeAllLists() {
        FragmentController app = AppHost.launch();
        AutoCompleteTextView search = open(app, app.findViewById(R.id.homeSearchWrapper).findViewById(R.id.searchView));
        // The suggested stores list appears before anything is typed.
        ViewGroup suggested = app.searchView.findViewById(R.id.searchView_storesList);
        assertTrue(AppHost.waitFor(() -> suggested.getChildCount() > 0));
        // Each suggested store shows its rate and its offer count: the first is 6% with 3 offers,
        // the second up to 2% with 4 offers.
        assertTrue(AppHost.texts(suggested).startsWith("6%\n3 Offers\nup to 2% \n4 Offers\n"));
        AppHost.type(search, "bright");
        assertTrue(AppHost.waitFor(search::isPopupShowing));
        StringBuilder shown = new StringBuilder();
        // Joins every dropdown item's string with a trailing bar, so the whole list is compared at
        // once.
        for (int i = 0; i < search.getAdapter().getCount(); i++) {
            shown.append(search.getAdapter().getItem(i)).append('|');
        }
        // One store, a separator marker, three deals and the see-all row.
        assertEquals("Bright Electronics|DealsSeparator|55\" 4K Smart TV|Wireless Earbuds with Charging Case|USB-C Charging Cable|See all results for |", shown.toString());
        // Row 0 is the store, which opens its retailer page.
        pick(search, 0);
        assertTrue(AppHost.waitFor(() -> "Retailer".equals(app.currentPage)));
        AppHost.settle();
        assertTrue(AppHost.texts(app.findViewById(R.id.fragmentContainer)).contains("Bright Electronics"));

        search = open(app, app.findViewById(R.id.search));
        AppHost.type(search, "bright");
        assertTrue(AppHost.waitFor(search::isPopupShowing));
        // Row 2 is the first deal, since row 1 is the separator.
        pick(search, 2);
        assertTrue(AppHost.waitFor(() -> "Deal".equals(app.currentPage) && ((TextView) app.findViewById(R.id.dealName)).getText().toString().equals("55\" 4K Smart TV")));

        // one deal and no store: recommended stores follow the deal, and one of them opens its store
        search = open(app, app.findViewById(R.id.search));
        AppHost.type(search, "laminator");
        assertTrue(AppHost.waitFor(search::isPopupShowing));
        // With no store matched, the deal comes first and the recommended stores follow their own
        // separator, so Macy's is row 3.
        assertEquals("DealsSeparator|Laminator|RecommendedSeparator|Macy's", String.join("|", search.getAdapter().getItem(0).toString(), search.getAdapter().getItem(1).toString(), search.getAdapter().getItem(2).toString(), search.getAdapter().getItem(3).toString()));
        pick(search, 3);
        assertTrue(AppHost.waitFor(() -> "Retailer".equals(app.currentPage) && AppHost.texts(app.findViewById(R.id.fragmentContainer)).contains("Macy's")));

        // a term with "&" is sent whole, and Enter pressed and let go searches once
        search = open(app, app.findViewById(R.id.search));
        AppHost.type(search, "paws & claws");
        assertTrue(AppHost.waitFor(search::isPopupShowing));
        // Calls made before Enter are counted, so that only calls from Enter on are inspected.
        int typed = WebService.calls.size();
        AppHost.enter(search);
        assertTrue(AppHost.waitFor(() -> "Search".equals(app.currentPage)));
        AppHost.settle();
        List<String> searches = AppHost.callsSince(typed).stream().filter(c -> c.startsWith("GetSearchResults")).collect(Collectors.toList());
        // Exactly one search request must have been sent, and it keeps the & unescaped, followed
        // by the comma that ends the query.
        assertEquals(1, searches.size());
        assertTrue(searches.get(0), searches.get(0).contains("query=paws & claws,"));

        search = open(app, app.findViewById(R.id.search));
        AppHost.type(search, "off");
        // A key-down event alone is enough to run the search.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // 11 coupons match: the first 8 show
        assertTrue(AppHost.waitFor(() -> "Search".equals(app.currentPage) && ((ViewGroup) app.findViewById(R.id.couponsContent)).getChildCount() == 8));
        AppHost.settle();
        String results = AppHost.texts(app.findViewById(R.id.fragmentContainer));
        assertTrue(results, results.contains("Results for: off") && results.contains("OfficeHub") && results.contains("Office Suite, 1-Year Plan"));
        // The count is rechecked after pulling crashes, so the crash check must not have changed
        // the results.
        assertFalse(AppHost.pullCrashes(app));
        assertEquals(8, ((ViewGroup) app.findViewById(R.id.couponsContent)).getChildCount());
        AppHost.tap(app.findViewById(R.id.seeAllStores));
        // One matching store, shown by its 2% rate.
        assertTrue(AppHost.waitFor(() -> "AllSearchRetailers".equals(app.currentPage) && AppHost.texts(app.findViewById(R.id.tableLayout)).equals("2%\n")));
        assertFalse(AppHost.pullCrashes(app));
        // Back returns to the results so the next see-all link can be tapped.
        app.onBackPressed();
        AppHost.settle();
        AppHost.tap(app.findViewById(R.id.seeAllDeals));
        // 30 of the 38 matching deals, two a row
        assertTrue(AppHost.waitFor(() -> "AllSearchDeals".equals(app.currentPage) && ((ViewGroup) app.findViewById(R.id.tableLayout)).getChildCount() == 15));
        assertFalse(AppHost.pullCrashes(app));
        app.onBackPressed();
        AppHost.settle();
        AppHost.tap(app.findViewById(R.id.seeAllCoupons));
        // All 11 matching coupons, against the eight shown on the results page.
        assertTrue(AppHost.waitFor(() -> "AllSearchCoupons".equals(app.currentPage) && ((ViewGroup) app.findViewById(R.id.tableLayout)).getChildCount() == 11));
        assertFalse(AppHost.pullCrashes(app));

        search = open(app, app.findViewById(R.id.search));
        AppHost.type(search, "zzzz");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A term with no matches shows the no-results text first.
        assertTrue(AppHost.waitFor(() -> "Search".equals(app.currentPage) && AppHost.texts(app.findViewById(R.id.fragmentContainer)).startsWith("No results found for: zzzz")));
    }

    @Test
    public void oneCharacterDoesNotQuery() {
        FragmentController app = AppHost.launch();
        AutoCompleteTextView search = open(app, app.findViewById(R.id.homeSearchWrapper).findViewById(R.id.searchView));
        // Calls are counted first, so only those sent after typing are checked.
        int before = WebService.calls.size();
        AppHost.type(search, "b");
        AppHost.settle();
        assertFalse(AppHost.callsSince(before).stream().anyMatch(c -> c.startsWith("GetSearchResults")));
        // A single character sends no search request and opens no dropdown, while a second
        // character sends query=bo.
        assertFalse(search.isPopupShowing());
        AppHost.type(search, "bo");
        assertTrue(AppHost.waitFor(() -> AppHost.callsSince(before).stream().anyMatch(c -> c.startsWith("GetSearchResults") && c.contains("query=bo,"))));
    }

    /** Home's search box or the search icon opens the search pane; the action bar becomes the search field. */
    private static AutoCompleteTextView open(FragmentController app, View opener) {
        // Settles after the tap so the action bar holds the search field before it is looked up;
        // each call looks the field up afresh.
        AppHost.tap(opener);
        AppHost.settle();
        return app.getSupportActionBar().getCustomView().findViewById(R.id.searchView);
    }

    private static ListPopupWindow popup(AutoCompleteTextView search) {
        // The popup is a private field of AutoCompleteTextView, read through Robolectric
        // reflection to reach the dropdown's list.
        return ReflectionHelpers.getField(search, "mPopup");
    }

    /** A finger picks a row of the dropdown. */
    private static void pick(AutoCompleteTextView search, int position) {
        // pick is only called after waiting for isPopupShowing.
        ListView list = popup(search).getListView();
        // The row view is built from the adapter rather than taken as a child, so the position
        // need not be on screen; the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.settle();
    }
}
