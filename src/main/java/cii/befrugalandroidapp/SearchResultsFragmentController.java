/*
 * Runs a search for one query and fills a results page with three sections: stores, deals and
 * coupons. onStart records the page change, logs the search, puts placeholder layouts into each
 * section and starts a background thread that posts the query to the GetSearchResults endpoint.
 * The same fetch runs again on pull-to-refresh, or from the retry action of the bad-connection
 * message. The thread parses the response and posts view changes to the UI thread through
 * runOnUiThread, showing either the filled sections or a no-results page that suggests stores. The
 * refreshLayout field is shared between setup and the fetch thread so that the spinner can be
 * stopped.
 */
package cii.befrugalandroidapp;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsFragmentController extends MainFragment {

    /**
     * Search text given by the opener; it is sent in the request, shown in the title and passed to
     * the see-all pages.
     */
    String query;

    /**
     * Used when the framework recreates the fragment; controller and query stay unset, so onStart
     * skips the search.
     */
    public SearchResultsFragmentController(){

    }

    /**
     * Hands the layout and tag to MainFragment and also assigns them on this instance.
     */
    public SearchResultsFragmentController(FragmentController c, String q){
        super(R.layout.full_search_page, "Search", c);
        this.controller = c;
        this.query = q;
        layoutId = R.layout.full_search_page;
        tag = "Search";
    }

    @Override
    public void onResume(){
        super.onResume();
        if(controller != null){
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        if(controller != null){
            // Moves the current page into prevPage and marks this page current before logging
            // "search_complete" with the search term.
            controller.prevPage = controller.currentPage;
            controller.currentPage = tag;
            Bundle bundle = new Bundle();
            bundle.putString("search_term", query);
            controller.logFirebaseWithParams("search_complete", bundle);
            // Placeholders go in first, so each section shows empty layouts until the fetch thread
            // replaces them; both calls use a count of 30.
            initSearchPage(query, 30);
            getFullSearchResults(query, 30);
        }
    }

    /**
     * Set in initSearchPage and read at the end of the fetch thread; it stays null if the layout
     * has no swipe view.
     */
    SwipeRefreshLayout refreshLayout;
    private void initSearchPage(final String prefix, final int count) {

        controller.aBar.closeSearch();

        if (getView() != null) {
            //Initialize stores
            LinearLayout content = (LinearLayout) getView().findViewById(R.id.storesContent);
            controller.inflationController.createEmptyStores(content);

            //Initialize deals
            LinearLayout dealsView = (LinearLayout) getView().findViewById(R.id.dealsContent);
            controller.inflationController.createEmptyDealLayouts(dealsView);

            //Initialize coupons
            LinearLayout couponsView = (LinearLayout) getView().findViewById(R.id.couponsContent);
            controller.inflationController.createEmptyCouponLayout(couponsView);

            refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
            // A refresh reruns the fetch with the prefix and count captured here rather than
            // rereading the query field.
            if (refreshLayout != null) {
                //Get all data again when swipe down
                refreshLayout.setColorSchemeColors(Color.parseColor("#2196F3"));
                refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getFullSearchResults(prefix, count);
                    }
                });
            }
        }
    }

    /**
     * Each call starts a new thread, so overlapping calls, such as a refresh during a running
     * fetch, each make their own request and post their own view updates.
     */
    private void getFullSearchResults(final String prefix, final int count){
        Thread t = new Thread(){
            public void run(){
                try{
                    // Stops before the request if the view is gone; this return also skips
                    // stopping the spinner and the master progress bar at the end.
                    if(getView()==null)
                        return;

                    String url = controller.wsURLBase + "GetSearchResults";
                    // Form-style body whose query is URL-encoded as UTF-8, so spaces and
                    // ampersands cannot split the pairs: "red & blue" is sent as "red+%26+blue".
                    // searchType is always "All".
                    final String jsonPairings = "&query=" + URLEncoder.encode(prefix, "UTF-8") + "&searchType=" + "All" + "&count=" + count;
                    HttpsURLConnection urlConnection = controller.networkController.createHttpsUrlConnectionPost(url, jsonPairings, false);
                    // A null connection means the request could not be made; the message offers a
                    // retry that calls this method again with the same arguments.
                    if(urlConnection==null) {
                        controller.showBadConnectionMessage(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                getFullSearchResults(prefix, count);
                                return null;
                            }
                        });
                    } else {
                        //make connection
                        String responseString = controller.networkController.getResponseString(urlConnection);
                        JSONObject response = new JSONObject(responseString);
                        //Get JSON array of JSON objects that are results of search
                        JSONArray stores = response.getJSONArray("Stores");
                        JSONArray deals = response.getJSONArray("Deals");
                        JSONArray coupons = response.getJSONArray("Coupons");
                        //Disconnect
                        urlConnection.disconnect();

                        // The storesContent lookup acts as a presence check; if it is gone nothing
                        // is rendered, but the spinners are still stopped.
                        LinearLayout content = (LinearLayout) getView().findViewById(R.id.storesContent);
                        if(content!=null){
                            //Hide progress
                            ProgressBar prog = (ProgressBar)getView().findViewById(R.id.progressBar);
                            if(prog!=null){
                                controller.runOnUiThread(() -> prog.setVisibility(View.INVISIBLE));
                            }
                            //If we have no results
                            if (stores.length() <= 0 && deals.length()<=0 && coupons.length()<=0) {
                                //Show no_results screen instead of outcomes screen
                                controller.runOnUiThread(() -> initNoResultsPage(prefix));
                            } else {
                                // Posted before the store views are added. runOnUiThread from this
                                // worker thread queues runnables in order, so
                                // content.removeAllViews here runs before the additions posted by
                                // the loop and does not wipe them.
                                controller.runOnUiThread(() -> {
                                    //Make sure that getView isn't null - this runs on UI thread, so it's possible that by the time this code runs, the view is gone
                                    if (getView()!= null) {
                                        //Show results container
                                        View resultsContainer = getView().findViewById(R.id.searchResultsContainer);
                                        if (resultsContainer != null) {
                                            resultsContainer.setVisibility(View.VISIBLE);
                                        }
                                        //Make sure no_results container is gone
                                        View noResultsContainer = getView().findViewById(R.id.noResultsContainer);
                                        if (noResultsContainer != null) {
                                            noResultsContainer.setVisibility(View.GONE);
                                        }
                                        //Change text to search term
                                        TextView titleView = (TextView) getView().findViewById(R.id.searchTerm);
                                        String title = "Results for: " + prefix;
                                        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
                                        int index = title.indexOf(":");
                                        // Searching from the colon finds the query itself rather
                                        // than an earlier match inside the label: for the query
                                        // "for", indexOf would return 8 in "Results for", but
                                        // searching from index 11 returns 13, so the bold span
                                        // covers 13 to 16.
                                        int start = title.indexOf(prefix, index);
                                        //used for highlighting text
                                        ssb.setSpan(new StyleSpan(Typeface.BOLD), start, start + prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        titleView.setText(ssb);
                                        content.removeAllViews();
                                        //Hide views with zero results
                                        View retailersView = getView().findViewById(R.id.retailersView);
                                        // Each section's container is hidden when its array is
                                        // empty and shown otherwise.
                                        if (stores.length() == 0) {
                                            retailersView.setVisibility(View.GONE);
                                        } else {
                                            retailersView.setVisibility(View.VISIBLE);
                                        }
                                        View dealsView = getView().findViewById(R.id.dealsView);
                                        if (deals.length() == 0) {
                                            dealsView.setVisibility(View.GONE);
                                        } else {
                                            dealsView.setVisibility(View.VISIBLE);
                                        }
                                        View couponsView = getView().findViewById(R.id.couponsView);
                                        if (coupons.length() == 0) {
                                            couponsView.setVisibility(View.GONE);
                                        } else {
                                            couponsView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                                // Entries whose RetailerID equals controller.amazonId are removed
                                // from the array itself, and i is decremented so the element that
                                // shifts into that slot is not skipped: for [A, X, B] with X
                                // excluded, i=1 removes X, i goes to 0 and then 1, and B is
                                // reached. The see-all handler later receives this filtered array.
                                for (int i = 0; i < stores.length(); i++) {
                                    if (stores.get(i) != null && stores.getJSONObject(i).getInt("RetailerID") != controller.amazonId) {
                                        final JSONObject storeObj = stores.getJSONObject(i);
                                        final Retailer store = controller.parseRetailer(storeObj, controller);
                                        // The store view is built and its logo load requested on
                                        // this worker thread; only attaching it to the layout is
                                        // posted to the UI thread.
                                        View storeLayout = controller.inflationController.createStoreLayout(store, false);
                                        //Set store's logo
                                        ImageView view = (ImageView) storeLayout.findViewById(R.id.storeLogo);
                                        controller.inflationController.getImage(store.getLogoUrl(), view, store.getInternalName());
                                        // Every store except the one at index 0 gets a 20-pixel
                                        // left margin so the row is spaced.
                                        final boolean addMargin = i > 0;
                                        controller.runOnUiThread(() -> {
                                            //Add the store we just inflated to the list
                                            content.addView(storeLayout);
                                            //Format margins
                                            if (addMargin) {
                                                LinearLayout.LayoutParams storeLayoutParams = (LinearLayout.LayoutParams) storeLayout.getLayoutParams();
                                                storeLayoutParams.leftMargin = 20;
                                                storeLayout.setLayoutParams(storeLayoutParams);
                                            }
                                        });
                                    } else {
                                        stores.remove(i);
                                        i--;
                                    }
                                }
                                //See all retailers click listener
                                View seeAllStoresView = getView().findViewById(R.id.seeAllStores);
                                // Each see-all listener consumes every event and opens its full
                                // list on finger lift, passing the parsed array and the query.
                                seeAllStoresView.setOnTouchListener((View view, MotionEvent event) -> {
                                    if(event.getAction()== MotionEvent.ACTION_UP) {
                                        //Go to search all results page
                                        controller.initAllSearchRetailers(stores, query);
                                    }
                                    return true;
                                });

                                //See all deals click listener
                                View seeAllDealsView = getView().findViewById(R.id.seeAllDeals);
                                seeAllDealsView.setOnTouchListener((View view, MotionEvent event) -> {
                                    if(event.getAction()== MotionEvent.ACTION_UP) {
                                        //Go to search all results page
                                        controller.initAllSearchDeals(deals, query);
                                    }
                                    return true;
                                });

                                //See all coupons click listener
                                View seeAllView = getView().findViewById(R.id.seeAllCoupons);
                                seeAllView.setOnTouchListener((View view, MotionEvent event) -> {
                                    if(event.getAction()== MotionEvent.ACTION_UP) {
                                        //Go to search all results page
                                        controller.initAllSearchCoupons(coupons, query);
                                    }
                                    return true;
                                });

                                //Set deals data
                                LinearLayout dealsView = (LinearLayout) getView().findViewById(R.id.dealsContent);
                                controller.runOnUiThread(() -> {
                                    try {
                                        //Hide see all coupons button if not enough to click in to see
                                        if (coupons.length() <= 8) {
                                            seeAllView.setVisibility(View.GONE);
                                        }
                                        //Make sure no prior data in there and add if so
                                        dealsView.removeAllViews();
                                        // Every deal is shown, with a left margin of 25 and a
                                        // bottom margin of 15; one try wraps the whole loop, so an
                                        // exception stops the remaining deals.
                                        for (int i = 0; i < deals.length(); i++) {
                                            JSONObject deal = deals.getJSONObject(i);
                                            View newDeal = controller.inflationController.createDealLayout(deal, false);
                                            dealsView.addView(newDeal);
                                            LinearLayout.LayoutParams dealParams = (LinearLayout.LayoutParams) newDeal.getLayoutParams();
                                            dealParams.leftMargin = 25;
                                            dealParams.bottomMargin = 15;
                                            newDeal.setLayoutParams(dealParams);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });

                                //Get coupons and put them into a list
                                LinearLayout couponsView = (LinearLayout) getView().findViewById(R.id.couponsContent);
                                controller.runOnUiThread(() -> {
                                    //Start with empty view and add coupons to it
                                    couponsView.removeAllViews();
                                    //Remove copy buttons
                                    controller.copyBoxes.clear();
                                    // Only the first 8 entries are examined, and entries with an
                                    // excluded retailer are skipped without looking further, so
                                    // fewer than 8 may appear. Each entry has its own try, so one
                                    // bad coupon does not stop the rest.
                                    for (int i = 0; coupons != null && i < coupons.length() && i < 8; i++) {
                                        //Try creating coupon layout and adding to view
                                        try {
                                            //Skip Amazon offers and offers of retailer 4518
                                            if(coupons.getJSONObject(i).getJSONObject("RetailerOffer").getInt("RetailerID") != controller.amazonId && coupons.getJSONObject(i).getJSONObject("RetailerOffer").getInt("RetailerID") != 4518) {
                                                View newCoupon = controller.inflationController.createCouponLayout(coupons.getJSONObject(i).getJSONObject("RetailerOffer"));
                                                couponsView.addView(newCoupon);
                                                LinearLayout.LayoutParams couponParams = (LinearLayout.LayoutParams) newCoupon.getLayoutParams();
                                                couponParams.leftMargin = 30;
                                                couponParams.rightMargin = 30;
                                                couponParams.topMargin = 5;
                                                couponParams.bottomMargin = 30;
                                                newCoupon.setLayoutParams(couponParams);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                //Stop refreshing
                if(refreshLayout!=null)
                    controller.runOnUiThread(() -> refreshLayout.setRefreshing(false));
                controller.removeMasterProgBar();
            }
        };

        t.start();
    }
    /**
     * Hides the results container and shows the no-results message; when the query is null or
     * empty, the message container is hidden as well.
     */
    private void initNoResultsPage(String searchQuery) {
        if (getView()!= null) {
            // Set the no results text and display the suggested stores
            //Set no_results text to: No Results Found for: "searchQuery"
            TextView noResultsTV = (TextView) getView().findViewById(R.id.noResultsText);
            LinearLayout noResultsContainer = (LinearLayout) getView().findViewById(R.id.noResultsContainer);

            if (noResultsTV != null && noResultsContainer!=null) {
                if (searchQuery == null || searchQuery.isEmpty()) {
                    noResultsContainer.setVisibility(View.GONE);
                } else {
                    noResultsContainer.setVisibility(View.VISIBLE);
                    String text = "No results found for: " + searchQuery;
                    noResultsTV.setText(text);
                }
            }
            View searchResultsView = getView().findViewById(R.id.searchResultsContainer);
            if (searchResultsView != null) {
                searchResultsView.setVisibility(View.GONE);
            }

            // Links from the no-results page to the full stores and categories lists, each acting
            // on finger lift.
            View allStores = getView().findViewById(R.id.searchView_allStores);
            if (allStores != null) {
                allStores.setOnTouchListener((View view, MotionEvent event) -> {
                    if(event.getAction()== MotionEvent.ACTION_UP) {
                        // show all stores
                        controller.initAllStores(true, false, false);
                    }
                    return true;
                });
            }
            View allCategories = getView().findViewById(R.id.searchView_allCategories);
            if (allCategories != null ) {
                allCategories.setOnTouchListener((View view, MotionEvent event) -> {
                    if(event.getAction()== MotionEvent.ACTION_UP) {
                        // show all categories
                        controller.initAllCategories(true, false);
                        return false;
                    }
                    return true;
                });
            }
            // Suggested stores are filled into storesList by SuggestedStoresAsyncTask, which is
            // given the default preferences, the app version and the controller.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
            TableLayout storesList = (TableLayout) getView().findViewById(R.id.searchView_storesList);
            SuggestedStoresAsyncTask task = new SuggestedStoresAsyncTask(sharedPrefs, controller.appVersion, controller, storesList);
            task.execute();
        }
    }


}
