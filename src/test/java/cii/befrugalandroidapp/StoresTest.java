/*
 * Navigates the store pages through the drawer and the search overlay, and checks them through
 * rows, which binds every adapter position of the fast-scroll list into a fresh view holder and
 * reads back a letter or a store name. Because setUp marks an earlier install, each launch opens
 * Home rather than the tour. Sort spinner position 1, the category chips, the category list and
 * the drawer entries each refill the same list, with expected contents taken from the web
 * service's data. The two failure tests break the request by changing cdnUrl or setting
 * WebService.unreachable, answer the try-again dialog, and expect the list once the cause is
 * undone.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import webservice.WebService;

/** Browsing stores: all stores A–Z or by cash back, by category, categories and restaurants. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    @Before public void setUp() { AppHost.start(); AppHost.installedBefore(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void allStoresSortedFilteredAndOpened() {
        FragmentController app = AppHost.launch();
        drawer(app, "ALL STORES");
        // every store of the data but Amazon, A–Z under letter rows
        List<String> all = Arrays.asList("A", "Acme Outfitters", "AutoParts Direct", "B", "Bright Electronics", "ByteSoft", "G", "Glow Beauty",
                "Green Thumb Garden", "J", "Jetset Travel", "L", "Luxe Lane", "M", "Macy's", "O", "OfficeHub", "P", "PageTurner Books",
                "Paws & Claws", "Pizza Planet", "S", "Summit Sports", "T", "Tiny Tots Toys", "#", "1-800-Blooms");
        // This is an exact match, letter rows included: each letter row comes before its stores,
        // and the "#" row for names starting with a digit comes last.
        assertTrue(AppHost.waitFor(() -> rows(app).equals(all)));
        assertEquals("AllStores", app.currentPage);

        ((Spinner) app.findViewById(R.id.sort)).setSelection(1);
        // Sort position 1 orders by cash back and drops the letter rows, so the first four rows
        // are all stores.
        assertTrue(AppHost.waitFor(() -> rows(app).subList(0, 4).equals(Arrays.asList("ByteSoft", "1-800-Blooms", "Glow Beauty", "Paws & Claws"))));
        RecyclerView list = app.findViewById(R.id.fast_scroller_recycler);
        // Lets the list lay out, so getChildAt(0) is the on-screen ByteSoft row before its cash
        // back is read.
        AppHost.settle();
        assertEquals("20%", ((TextView) list.getChildAt(0).findViewById(R.id.cashbackText)).getText().toString());

        ViewGroup chips = app.findViewById(R.id.categoriesPicker);
        // Waits for all 23 category chips, the same count as the list on the Categories page.
        assertTrue(AppHost.waitFor(() -> chips.getChildCount() == 23));
        AppHost.tap(chips.getChildAt(6)); // Shoes: Acme Outfitters, and Summit Sports by its Athletic Shoes
        // With a chip chosen, the list shows only the matching stores and no letter rows.
        assertTrue(AppHost.waitFor(() -> rows(app).equals(Arrays.asList("Acme Outfitters", "Summit Sports"))));

        AppHost.settle();
        // Child 1 of the laid-out list is Summit Sports, the second row of the filtered list.
        list.getChildAt(1).performClick();
        assertTrue(AppHost.waitFor(() -> "Retailer".equals(app.currentPage) && AppHost.texts(app.findViewById(R.id.fragmentContainer)).contains("Summit Sports")));
    }

    @Test
    public void categoriesSubCategoriesAndRestaurants() {
        FragmentController app = AppHost.launch();
        drawer(app, "CATEGORIES");
        ListView categories = app.findViewById(R.id.allCategoriesList);
        assertTrue(AppHost.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 23));
        int computers = 8;
        // Clicks with a view built by getView for position 8 rather than the one on screen, and
        // passes the position as the id as well; position 8 is Computers, as the title check
        // confirms.
        categories.performItemClick(categories.getAdapter().getView(computers, null, categories), computers, computers);

        assertTrue(AppHost.waitFor(() -> rows(app).equals(Arrays.asList("B", "Bright Electronics", "ByteSoft", "#"))));
        assertEquals("Computers", ((TextView) app.findViewById(R.id.generalViewTitle)).getText().toString());
        AppHost.settle();
        // After settling, the loading bar must be gone.
        assertEquals(View.GONE, page(app).findViewById(R.id.progressBar).getVisibility());
        for (int id : new int[] { R.id.subcategories, R.id.sort, R.id.fast_scroller_recycler }) {
            assertTrue(page(app).findViewById(id).getHeight() > 0); // below the banner, not pushed off by its mask
        }
        Spinner subs = app.findViewById(R.id.subcategories);
        // The subcategory spinner holds two entries, with Laptops first.
        assertEquals("Laptops", subs.getItemAtPosition(0));
        assertEquals(2, subs.getCount());

        ((Spinner) app.findViewById(R.id.sort)).setSelection(1);
        // The cash-back sort lists the two Computers stores with no letter rows, ByteSoft first.
        assertTrue(AppHost.waitFor(() -> rows(app).equals(Arrays.asList("ByteSoft", "Bright Electronics"))));

        drawer(app, "RESTAURANTS");
        // Restaurants reuse the same list and title views, filled with the Food & Restaurants
        // stores.
        assertTrue(AppHost.waitFor(() -> rows(app).equals(Arrays.asList("P", "Pizza Planet", "#"))));
        assertEquals("Food & Restaurants", ((TextView) app.findViewById(R.id.generalViewTitle)).getText().toString());
    }

    @Test
    public void failedStoreListOffersTryAgain() {
        FragmentController app = AppHost.launch();
        // Kept so the third attempt can restore the working address.
        String cdn = app.cdnUrl;
        app.cdnUrl = cdn + "Old"; // the service answers with an error
        AppHost.tap(app.findViewById(R.id.homeSearchWrapper).findViewById(R.id.searchView));
        View searchPane = app.findViewById(R.id.search_overlay);
        assertTrue(AppHost.waitFor(searchPane::isShown));
        AppHost.tap(searchPane.findViewById(R.id.searchView_allStores));
        // The first failure must bring up a dialog with a try-again button.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tryAgain) != null));
        app.cdnUrl = "https://cdn.unreachable.example/"; // the network is down
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tryAgain));
        // The second attempt fails on an unreachable host and must still show a dialog, which is
        // captured before the address is restored.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        app.cdnUrl = cdn; // and back
        // With cdnUrl restored, this retry has to load the store list.
        AppHost.tap(dialog.findViewById(R.id.tryAgain));
        assertTrue(AppHost.waitFor(() -> rows(app).contains("Acme Outfitters")));
    }

    @Test
    public void failedCategoryOffersTryAgain() throws Exception {
        FragmentController app = AppHost.launch();
        drawer(app, "CATEGORIES");
        ListView categories = app.findViewById(R.id.allCategoriesList);
        assertTrue(AppHost.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 23));
        // Declared outside the try so the try-again button can be tapped after the finally
        // restores the service.
        Dialog dialog;
        try {
            WebService.unreachable = true;
            Thread.sleep(6000); // the connections the app keeps alive lapse
            categories.performItemClick(categories.getAdapter().getView(8, null, categories), 8, 8); // Computers
            assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tryAgain) != null));
            AppHost.settle(); // its stores can't be had either
            dialog = ShadowDialog.getLatestDialog();
        } finally {
            // Cleared in finally so the static flag can't leave later tests offline.
            WebService.unreachable = false;
        }
        AppHost.tap(dialog.findViewById(R.id.tryAgain));
        // The retry must end on the same Computers list and title that a direct click gives.
        assertTrue(AppHost.waitFor(() -> rows(app).equals(Arrays.asList("B", "Bright Electronics", "ByteSoft", "#"))));
        assertEquals("Computers", ((TextView) app.findViewById(R.id.generalViewTitle)).getText().toString());
    }

    /**
     * Returns the view of whichever fragment is in fragmentContainer; with no fragment there,
     * getView is called on null and throws.
     */
    static View page(FragmentController app) {
        return app.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
    }

    /**
     * Clicks the drawer entry whose title equals the given text exactly, case included: no match
     * clicks nothing, and every matching title is clicked. Each click passes a null view with the
     * position as the id, and the method settles afterwards.
     */
    static void drawer(FragmentController app, String title) {
        ListView menu = app.findViewById(R.id.navList);
        for (int i = 0; i < app.navItems.size(); i++) {
            if (app.navItems.get(i).getTitle().equals(title)) {
                menu.performItemClick(null, i, i);
            }
        }
        AppHost.settle();
    }

    /** The rows of the store list: a letter or a store's name. */
    static List<String> rows(FragmentController app) {
        List<String> out = new ArrayList<>();
        RecyclerView list = app.findViewById(R.id.fast_scroller_recycler);
        // A missing list or adapter gives an empty result rather than an exception.
        RecyclerView.Adapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Creates a fresh holder of view type 0 for each position, so rows off screen are read
            // too; for example, position 0 of the A–Z list binds as the letter row "A".
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            // The letter separator's visibility decides which text view holds the row's text.
            boolean letter = row.itemView.findViewById(R.id.letterSeparator).getVisibility() == View.VISIBLE;
            out.add(((TextView) row.itemView.findViewById(letter ? R.id.letterName : R.id.linkName)).getText().toString().trim());
        }
        return out;
    }
}
