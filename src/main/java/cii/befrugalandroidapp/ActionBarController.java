/*
 * Manages the custom views shown in the app bar: the normal, home and web bars, and a search bar
 * with live suggestions. The show methods inflate a layout into the ActionBar and keep it in v.
 * Their touch listeners call back into the FragmentController for the drawer, back navigation and
 * logging. Pressing the search icon swaps in the search layout and opens the search pane. Each
 * keystroke then posts the query to the web service on a background thread, builds a suggestion
 * list, and publishes the lookup maps and separator indexes on the UI thread, where the dropdown
 * click handler reads them. closeSearch and submitQuery restore the normal bar.
 */
package cii.befrugalandroidapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionBarController implements Serializable {

    /**
     * Tag string for log output.
     */
    public static final String LOGCAT_TAG = "ActionBarController";
    private static final int SearchAutoCompleteCount = 10;
    /**
     * The bar whose custom view is replaced by every show method, closeSearch, setNewLayout and
     * submitQuery.
     */
    ActionBar actionBar;
    /**
     * Name of the bar now shown: "Main", "Home" or "Web". showActionBarWeb reads it to skip
     * rebuilding a web bar that is already up.
     */
    public String currentBar = "Main";
    /**
     * Drawer state as this class sees it. Only the hamburger listener flips it, on each press.
     */
    boolean drawerState = false;
    DrawerLayout drawerLayout;
    /**
     * The custom view currently set on the action bar. Each method that swaps layouts replaces it,
     * and the getters below look their widgets up in it.
     */
    private View v;
    /**
     * Maps each suggestion's display text to an internal retailer name or a deal OfferID. It is
     * replaced as a whole on the UI thread when new suggestions arrive.
     */
    private HashMap<String, String> curSearchResults = new HashMap<String, String>();
    /**
     * Full Stores and Deals arrays from the last accepted suggestion response. The "more
     * Stores/Deals" entries pass them on so the full list can be shown.
     */
    private JSONArray searchStores = new JSONArray();
    private JSONArray searchDeals = new JSONArray();
    private String appVersion;
    /**
     * Re-entry guard for submitQuery.
     */
    private boolean inSubmit = false;
    /**
     * True while the search pane is visible. showSearchPane sets it; closeSearch and submitQuery
     * clear it.
     */
    boolean searchOpen = false;
    boolean menuIsSearch = false;
    boolean openSearchBar = false;
    /**
     * The text the user had typed before the field last changed. When a dropdown pick replaces the
     * field text, this is what "See all" and the "more" entries search for.
     */
    String savePrevQuery = "";
    /**
     * Index of the "DealsSeparator" row in the current suggestion list, or -1 when there are no
     * deals. Suggestions after it and before recommendedSeparatorIndex are deals.
     */
    int dealSeparatorIndex = -1;
    int recommendedSeparatorIndex = -1;
    private FragmentController controller;


    /**
     * Sets a fixed blue bar background and enables custom views. It looks up the drawer, which
     * setMenuClick needs before the first hamburger press.
     */
    ActionBarController(ActionBar actionBar, FragmentController controller) {
        System.out.println("NEW ACTION BAR");
        Drawable d = new ColorDrawable(Color.parseColor("#2196F3"));
        actionBar.setBackgroundDrawable(d);
        this.actionBar = actionBar;
        this.controller = controller;
        actionBar.setDisplayShowCustomEnabled(true);
        drawerLayout = (DrawerLayout) this.controller.findViewById(R.id.drawerLayout);
    }

    /**
     * Shows the standard bar and returns its view. It wires the hamburger, the logo and the search
     * icon, and may show a back arrow.
     */
    View showActionBar(ActionBar actionBar, LayoutInflater inflater, String appVersion) {

        System.out.println("SHOW ACTION BAR NORMAL");

        this.appVersion = appVersion;
        currentBar = "Main";
        v = inflater.inflate(R.layout.menu_custom, (ViewGroup) controller.findViewById(android.R.id.content), false);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        actionBar.setCustomView(v, layout);
        drawerLayout = (DrawerLayout) controller.findViewById(R.id.drawerLayout);
        ((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);
        View hamburgerMenu = v.findViewById(R.id.hamburgerMenu);
        if (hamburgerMenu != null) {
            setMenuClick(hamburgerMenu);
        }
        // The back arrow appears only when there is a back stack, the current page is known and
        // the page is not the base tag. The inner check also hides it for an IndividualCategory
        // page under the Restaurants base.
        if (controller != null && controller.getSupportFragmentManager().getBackStackEntryCount() > 0 && controller.currentPage != null && !controller.currentPage.equals(controller.baseTag)) {
            if (!controller.currentPage.equals("IndividualCategory") || !controller.baseTag.equals("Restaurants")) {
                View arrowButton = v.findViewById(R.id.backArrow);
                arrowButton.setVisibility(View.VISIBLE);
                // Acts on finger release. It closes the drawer first so the back press navigates
                // instead of only dismissing the drawer. Every event is consumed.
                arrowButton.setOnTouchListener((view, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (controller != null) {
                            controller.closeDrawer();
                            controller.onBackPressed();
                        }
                        // performClick keeps the touch reported as a click to accessibility
                        // services.
                        view.performClick();
                    }
                    return true;
                });
            }
        }
        ImageView abarClick = (ImageView) v.findViewById(R.id.imageView);
        controller.setABarLogoClicked(abarClick);
        // Standard bars cast a shadow; the home and web bars set elevation 0.
        actionBar.setElevation(10);
        initSearchOnTouch((ImageView) v.findViewById(R.id.search), actionBar);
        return v;
    }

    /**
     * Home variant of the bar. It has no back arrow and no search icon wiring, and it hides the
     * title.
     */
    void showActionBarHome(ActionBar actionBar, LayoutInflater inflater, String appVersion) {
        System.out.println("SHOW ACTION BAR HOME");
        currentBar = "Home";
        this.appVersion = appVersion;
        actionBar.setDisplayShowTitleEnabled(false);
        v = inflater.inflate(R.layout.menu_custom_home, (ViewGroup) controller.findViewById(android.R.id.content), false);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        drawerLayout = (DrawerLayout) controller.findViewById(R.id.drawerLayout);
        actionBar.setCustomView(v, layout);
        ((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);
        View hamburgerMain = v.findViewById(R.id.hamburgerMenu);
        if (hamburgerMain != null) {
            setMenuClick(hamburgerMain);
        }
        ImageView abarClick = (ImageView) v.findViewById(R.id.imageView);
        controller.setABarLogoClicked(abarClick);
        actionBar.setElevation(0);
    }

    /**
     * Web-view bar, rebuilt only when it is not already showing and a web retailer is set.
     * Otherwise it returns without changing currentBar.
     */
    void showActionBarWeb(ActionBar actionBar, LayoutInflater inflater, String appVersion) {
        this.appVersion = appVersion;
        System.out.println("SHOW ACTION BAR WEB");
        if (currentBar.equals("Web") || controller.webRetailer == null) {
            return;
        }
        this.currentBar = "Web";
        System.out.println("here");
        v = inflater.inflate(R.layout.menu_web_view, (ViewGroup) controller.findViewById(android.R.id.content), false);
        actionBar.setCustomView(v);
        actionBar.setElevation(0);
        View arrowButton = v.findViewById(R.id.backArrow);
        // Unlike the main bar's back arrow, this one fires on ACTION_DOWN and hands control to the
        // controller's web-specific back handling.
        arrowButton.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (controller != null) {
                    controller.closeDrawer();
                    controller.backPressedABarWeb();
                }

                view.performClick();
                return false;
            }
            return true;
        });
    }

    /**
     * Toggles the drawer on each press using drawerState rather than asking the DrawerLayout. Only
     * opening is logged, with the current page.
     */
    private void setMenuClick(View view) {
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (drawerState) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    drawerState = false;
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                    drawerState = true;
                    controller.logHamburgerClick(controller.currentPage);
                }
                v.performClick();
                return false;
            }
            return true;
        });
    }

    /**
     * Returns the cbAmount text in the current bar, or null before any bar is shown. The current
     * layout may also lack that id.
     */
    public TextView getCBTextView() {
        if (v != null) {
            return (TextView) v.findViewById(R.id.cbAmount);
        }
        return null;
    }

    /**
     * Sets the storeName text. The current layout must contain storeName, or findViewById returns
     * null here.
     */
    public void setRetailerNameText(String name) {
        if (v != null) {
            TextView nameText = (TextView) v.findViewById(R.id.storeName);
            nameText.setText(name);
        }
    }

    public TextView getRetailerNameTextView() {
        if (v != null) {
            return (TextView) v.findViewById(R.id.storeName);
        }
        return null;
    }

    void initSearchOnTouch(final ImageView search, final ActionBar actionBar) {
        if (search == null)
            return;
        setSearchTouchListener(search, actionBar);

    }

    /**
     * Opens the search bar 500 ms after the icon is touched. The Handler binds to the calling
     * thread's looper, which here is the UI thread because touch events are delivered on it.
     */
    public void setSearchTouchListener(View view, ActionBar actionBar) {
        if (view != null) {
            view.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    new Handler().postDelayed(() -> searchPressed(actionBar), 500);
                    v.performClick();
                    return false;
                }
                return true;
            });
        }
    }

    /**
     * Replaces the bar with the search layout, turns off the drawer indicator, shows the keyboard
     * and wires the text field and buttons. It then opens the search pane, asking it to show "no
     * results" only when the current page is Search. Because the query passed is always "", that
     * text stays hidden either way.
     */
    void searchPressed(ActionBar actionBar) {

        v = setNewLayout(actionBar, controller.getApplicationContext(), R.layout.menu_search);
        menuIsSearch = true;
        controller.logSearchPressed(controller.currentPage);
        controller.drawerToggle.setDrawerIndicatorEnabled(false);
        final AutoCompleteTextView search = (AutoCompleteTextView) v.findViewById(R.id.searchView);
        final ImageButton clearCancelSearchButton = (ImageButton) v.findViewById(R.id.clearCancelSearch);
        final View cancelText = v.findViewById(R.id.cancelText);
        ((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);
        controller.showSoftKeyboard(search);
        search.setDropDownBackgroundResource(R.color.dropdown_color);
        search.setTextColor(Color.BLACK);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Picking a dropdown item replaces the field text, which fires this callback with
                // the old text still in place. Skipping text that holds "See all" keeps the user's
                // real query in savePrevQuery.
                if (!search.getText().toString().contains("See all")) {
                    savePrevQuery = search.getText().toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String st = search.getText().toString();
                // The clear button is visible only while the field has text.
                if (st.length() > 0) {
                    clearCancelSearchButton.setVisibility(View.VISIBLE);
                } else {
                    clearCancelSearchButton.setVisibility(View.GONE);
                }
                displayQuerySuggestions(st, search, controller);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        search.setOnItemClickListener((parent, view, position, id) -> {
            // The last row is always "See all results for ". It restores the saved query in the
            // field, closes the search bar and submits that query as a full search.
            if (position == parent.getCount() - 1) {
                search.setText(savePrevQuery);
                search.dismissDropDown();
                controller.hideSoftKeyboard();
                search.clearFocus();
                closeSearch();
                submitQuery(savePrevQuery, controller);
            } else {
                Bundle bundle = new Bundle();
                String selectedString = parent.getAdapter().getItem(position).toString();
                // The logged name drops the ">" that the "more" entries carry.
                bundle.putString("autocomplete_name", selectedString.replace(">", ""));
                String selectedRetailerName = parent.getAdapter().getItem(position).toString();
                if (selectedRetailerName.equals("BeFrugal Cash Back")) {
                    closeSearch();
                    controller.initHome(false);
                    return;
                }
                // The "more" rows open the full store or deal list from the last response,
                // filtered by the saved query, and the field goes back to that query.
                if (selectedRetailerName.contains("more Stores >") || selectedRetailerName.contains("more Deals >")) {
                    closeSearch();
                    bundle.putString("autocomplete_type", "autocomplete_tool");
                    if (selectedRetailerName.contains("more Stores >")) {
                        controller.initAllSearchRetailers(searchStores, savePrevQuery);
                    } else {
                        controller.initAllSearchDeals(searchDeals, savePrevQuery);
                    }
                    search.setText(savePrevQuery);
                } else if (position > dealSeparatorIndex && dealSeparatorIndex > -1 && position < recommendedSeparatorIndex) {
                    final String dealIdString = curSearchResults.get(selectedRetailerName);
                    controller.networkController.getDeal(dealIdString, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            closeSearch();
                            bundle.putString("autocomplete_type", "autocomplete_deal");
                            controller.initDeal(dealIdString);
                            return null;
                        }
                    });
                } else {
                    String internalName = curSearchResults.get(selectedRetailerName);
                    closeSearch();
                    bundle.putString("autocomplete_type", "autocomplete_retailer");
                    controller.networkController.getRetailerByInternalName(internalName, selectedRetailerName);
                }
                // This runs before the deal callback, so the deal type that callback adds to the
                // bundle is not in this event.
                controller.logFirebaseWithParams("search_autocomplete", bundle);

            }
        });

        search.setOnKeyListener((v, keyCode, event) -> {
            // Enter submits the raw field text. It returns true to consume the key so it does not
            // also reach the dropdown.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                String queryText = search.getText().toString();
                search.dismissDropDown();
                controller.hideSoftKeyboard();
                search.clearFocus();
                submitQuery(queryText, controller);
                return true;
            }
            return false;
        });

        clearCancelSearchButton.setOnClickListener(v -> {
            search.setText("");
        });

        cancelText.setOnTouchListener((v, event) -> {
            closeSearch();
            v.performClick();
            return false;
        });

        // Opening from the Search page uses the no-results variant of the pane.
        if (controller != null && controller.currentPage != null && controller.currentPage.equals("Search")) {
            showSearchPane("", true);
        } else {
            showSearchPane("", false);
        }
    }


    /**
     * Does nothing when the current page is unknown, Web or Terms. Otherwise it hides the pane,
     * restores the bottom menu and pan keyboard mode, and puts back the home or standard bar with
     * its hamburger, logo and search listeners.
     */
    public void closeSearch() {
        if (controller != null && controller.currentPage != null && !controller.currentPage.equals("Web") && !controller.currentPage.equals("Terms")) {
            if (controller.searchView != null) {
                controller.searchView.setVisibility(View.GONE);
                searchOpen = false;
            }

            // Goes back to pan mode; showSearchPane switched to resize so the pane could shrink
            // above the keyboard.
            controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            controller.updateBottomMenu();
            ViewGroup root = (ViewGroup) controller.findViewById(android.R.id.content);
            if (!controller.currentPage.equals("Home")) {
                v = controller.getLayoutInflater().inflate(R.layout.menu_custom, root, false);
            } else {
                v = controller.getLayoutInflater().inflate(R.layout.menu_custom_home, root, false);
            }
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(v, layout);
            menuIsSearch = false;

            View hamburgerMenu = v.findViewById(R.id.hamburgerMenu);
            if (hamburgerMenu != null) {
                setMenuClick(hamburgerMenu);
            }

            // The home page's embedded search box is shown again when leaving search.
            if (controller.currentPage.equals("Home")) {
                View homeSearch = controller.findViewById(R.id.homeSearchWrapper);
                if (homeSearch != null) {
                    homeSearch.setVisibility(View.VISIBLE);
                }
            }

            if (v != null) {
                ImageView abarClick = (ImageView) v.findViewById(R.id.imageView);
                controller.setABarLogoClicked(abarClick);
                setSearchTouchListener(v.findViewById(R.id.search), actionBar);
            }
            controller.hideSoftKeyboard();
        }
    }

    /**
     * Needs controller.searchView to be set before the call. The "No results found" line shows
     * only for a non-empty query with showNoResults true. The stores table is then cleared and
     * refilled by SuggestedStoresAsyncTask.
     */
    public void showSearchPane(String queryString, boolean showNoResults) {
        controller.searchView.setVisibility(View.VISIBLE);
        searchOpen = true;
        controller.hideBottomMenu();
        controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        TextView noResultsText = (TextView) controller.searchView.findViewById(R.id.noResultsText);
        if (queryString != null && !queryString.isEmpty() && showNoResults) {
            noResultsText.setVisibility(View.VISIBLE);
            noResultsText.setText("No results found for: " + queryString);
        } else {
            noResultsText.setVisibility(View.GONE);
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());

        TableLayout verticalListView = (TableLayout) controller.searchView.findViewById(R.id.searchView_storesList);
        verticalListView.removeAllViews();
        SuggestedStoresAsyncTask simpleNetworkTask = new SuggestedStoresAsyncTask(settings, controller.appVersion, controller, verticalListView);
        simpleNetworkTask.execute();
    }

    /**
     * Inflates with a null parent, so the layout's root layout params are dropped, and sets the
     * view with the bar's default params. It also replaces v.
     */
    View setNewLayout(ActionBar actionBar, Context ctx, int layout) {
        LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = li.inflate(layout, null);
        actionBar.setCustomView(v);
        return v;
    }

    /**
     * Queries of 0 or 1 characters make no request. The HTTP call and JSON parsing run on a new
     * thread, and the results are copied to the fields only on the UI thread.
     */
    private void displayQuerySuggestions(final String query, final AutoCompleteTextView autoCompleteTextView, final FragmentController controller) {
        if (query.length() <= 1) {
            return;
        }
        Thread autoCompleteThread = new Thread(() -> {
            try {
                String queryUrlStr = "&query=" + URLEncoder.encode(query, "UTF-8") + "&searchType=All&count=30";
                String url = controller.wsURLBase + "GetSearchResults";
                HttpsURLConnection conn = createHttpsUrlConnectionPost(url, queryUrlStr, false, controller);
                String responseString = getResponseString(conn);
                JSONObject responseJSON = new JSONObject(responseString);
                JSONArray searchStores = responseJSON.getJSONArray("Stores");
                JSONArray searchDeals = responseJSON.getJSONArray("Deals");
                ArrayList<String> strL = new ArrayList<String>();
                HashMap<String, String> cashbackHashMap = new HashMap<String, String>();
                HashMap<String, String> curSearchResults = new HashMap<String, String>();

                // At most the first 6 Stores entries are read. A skipped retailer still uses up
                // one of the 6 slots.
                for (int i = 0; i < searchStores.length() && i < 6; i++) {
                    JSONObject curRetailer = searchStores.getJSONObject(i);
                    if (curRetailer.getString("RetailerName").equals("BeFrugal Add-On") || curRetailer.getString("InternalName").equals("amazon")) {
                        continue;
                    }
                    curSearchResults.put(curRetailer.getString("RetailerName"), curRetailer.getString("InternalName"));
                    // The label is the cashback rate if present and not the text "null". Otherwise
                    // it is the coupon count: empty for 0, "1 Offer", or for example "3 Offers".
                    if (curRetailer.has("CashbackRate") && !curRetailer.getString("CashbackRate").equalsIgnoreCase("null")) {
                        cashbackHashMap.put(curRetailer.getString("RetailerName"), curRetailer.getString("CashbackRate").replace("Up to", "up to"));
                    } else if (curRetailer.getInt("CouponCount") == 0) {
                        cashbackHashMap.put(curRetailer.getString("RetailerName"), "");
                    } else if (curRetailer.getInt("CouponCount") == 1) {
                        cashbackHashMap.put(curRetailer.getString("RetailerName"), curRetailer.getInt("CouponCount") + " Offer");
                    } else {
                        cashbackHashMap.put(curRetailer.getString("RetailerName"), curRetailer.getInt("CouponCount") + " Offers");
                    }
                    strL.add(curRetailer.getString("RetailerName"));
                }

                // Example: 9 stores give "Plus 3 more Stores >".
                if (searchStores.length() > 6) {
                    strL.add("Plus " + (searchStores.length() - 6) + " more Stores >");
                }
                int dealSeparatorIndex;
                if (searchDeals.length() > 0) {
                    strL.add("DealsSeparator");
                    dealSeparatorIndex = strL.size() - 1;
                } else {
                    dealSeparatorIndex = -1;
                }
                for (int i = 0; i < searchDeals.length() && i < 6; i++) {
                    JSONObject curDeal = searchDeals.getJSONObject(i);
                    curSearchResults.put(curDeal.getString("OfferName"), curDeal.getString("OfferID"));
                    strL.add(curDeal.getString("OfferName"));
                    cashbackHashMap.put(curDeal.getString("OfferName"), curDeal.getString("OfferPrice"));
                }
                if (searchDeals.length() > 6) {
                    strL.add("Plus " + (searchDeals.length() - 6) + " more Deals >");
                }

                // Taken before any recommended separator is added, so it indexes either
                // "RecommendedSeparator" or, when none is added, "See all". The click handler uses
                // it as the end of the deal range.
                int recommendedSeparatorIndex = strL.size();
                //Display recommeded stores
                if (strL.size() < 4) {
                    JSONArray recommendedStoreJSONArray = responseJSON.getJSONArray("RecommendedStores");
                    if (recommendedStoreJSONArray.length() > 0) {
                        strL.add("RecommendedSeparator");
                    }

                    for (int i = 0; i < recommendedStoreJSONArray.length() && i < 6; i++) {
                        JSONObject curRetailer = recommendedStoreJSONArray.getJSONObject(i);
                        // Unlike store results, recommended entries are always added to the list
                        // and map; the filtered name only gets no label.
                        curSearchResults.put(curRetailer.getString("RetailerName"), curRetailer.getString("InternalName"));
                        if (!curRetailer.getString("RetailerName").equals("BeFrugal Add-On")) {
                            if (curRetailer.has("CashbackRate") && !curRetailer.getString("CashbackRate").equalsIgnoreCase("null")) {
                                cashbackHashMap.put(curRetailer.getString("RetailerName"), curRetailer.getString("CashbackRate"));
                            } else if (curRetailer.getInt("CouponCount") == 0) {
                                cashbackHashMap.put(curRetailer.getString("RetailerName"), "");
                            } else if (curRetailer.getInt("CouponCount") == 1) {
                                cashbackHashMap.put(curRetailer.getString("RetailerName"), curRetailer.getInt("CouponCount") + " Offer");
                            } else {
                                cashbackHashMap.put(curRetailer.getString("RetailerName"), curRetailer.getInt("CouponCount") + " Offers");
                            }
                        }
                        strL.add(curRetailer.getString("RetailerName"));
                    }
                }
                // Always the last row; the click handler identifies it by position alone.
                strL.add("See all results for ");
                final CustomArrayAdapter adapter = new CustomArrayAdapter(autoCompleteTextView.getContext(), R.layout.dropdown_item, cashbackHashMap, strL, query);
                controller.runOnUiThread(() -> {
                    // a newer query's suggestions take the place of these
                    if (!autoCompleteTextView.getText().toString().equals(query)) {
                        return;
                    }
                    this.searchStores = searchStores;
                    this.searchDeals = searchDeals;
                    this.curSearchResults = curSearchResults;
                    this.dealSeparatorIndex = dealSeparatorIndex;
                    this.recommendedSeparatorIndex = recommendedSeparatorIndex;
                    autoCompleteTextView.setAdapter(adapter);
                    // With two items whose first equals the typed query, ignoring case, the
                    // adapter is set but the dropdown is not shown.
                    if ((adapter.getCount() == 2 && adapter.getItem(0).equalsIgnoreCase(query))) {

                    } else {
                        if (autoCompleteTextView != null) {
                            try {
                                autoCompleteTextView.showDropDown();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                System.err.println("Error in auto complete");
                e.printStackTrace();
            }
        });
        autoCompleteThread.start();
    }

    /**
     * Builds a POST with the user token, app version and optional extra parameters. It returns the
     * connection after writing the body, or null if writing fails, so callers must check.
     */
    protected HttpsURLConnection createHttpsUrlConnectionPost(String urlStr, String queryUrlStr, boolean suppressTimeout, FragmentController controller) throws IOException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(controller);
        // "Missing" is the default that marks no saved cookie string.
        String cookies = preferences.getString("AuthCookies", "Missing");
        String bfUserCookie = "";
        if (cookies != null) {
            // Takes the part after the first "=" of any ";"-separated cookie containing "bfuser",
            // and a later match overwrites an earlier one. For example, "a=1; bfuser=XYZ" gives
            // "XYZ".
            String[] cookieList = cookies.split(";");
            for (String cookie : cookieList) {
                if (cookie.contains("bfuser")) {
                    String[] bfuserList = cookie.split("=");
                    if (bfuserList.length > 1) {
                        bfUserCookie = bfuserList[1];
                    }
                }
            }
        }

        if (cookies != null && cookies.equals("Missing")) {
            bfUserCookie = preferences.getString("tempUserToken", "");
        }

        // If no token was found, the account is fetched inline and the temporary token is read
        // again. It may still be empty after that.
        if (bfUserCookie == null || bfUserCookie.isEmpty()) {
            controller.networkController.getAccountInline();
            bfUserCookie = preferences.getString("tempUserToken", "");
        }

        if (appVersion == null || appVersion.equals("null")) {
            controller.setAppVersion();
        }
        // The token is URL-encoded; the version and queryUrlStr are appended as given. queryUrlStr
        // must therefore start with "&".
        String postData = ("UserToken=" + URLEncoder.encode(bfUserCookie, "UTF-8"));
        postData += "&toolbarversion=" + appVersion;

        if (urlStr.contains("ReferralLinks")) {
            postData += "&referralToken=" + "&addonType=";
        }

        if (queryUrlStr != null) {
            postData += queryUrlStr;
        }

        HttpsURLConnection conn = (HttpsURLConnection) new URL(urlStr).openConnection();
        // A 5-second connect timeout is set only when suppressTimeout is true. Otherwise the
        // platform default applies.
        if (suppressTimeout) {
            conn.setConnectTimeout(5 * 1000);
        }
        SSLSocketFactory ssl = (SSLSocketFactory) SSLSocketFactory.getDefault();
        conn.setSSLSocketFactory(ssl);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        if (urlStr.contains("GetCarousel"))
            conn.setRequestProperty("Content-Type", "application/json");
        // Sends the whole saved cookie string when there is one. Otherwise it sends only a bfuser
        // cookie built from the token.
        if (cookies != null && !cookies.equals("Missing")) {
            conn.setRequestProperty("Cookie", cookies);
        } else {
            conn.setRequestProperty("Cookie", "bfuser=" + bfUserCookie);
        }
        try {
            // Getting the output stream opens the connection, so connection failures also end in
            // the null return.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return conn;
    }

    /**
     * Reads the whole response body in 1 KB chunks into memory and decodes it with the platform
     * default charset.
     */
    protected String getResponseString(HttpsURLConnection conn) throws IOException {
        InputStream in = new BufferedInputStream(conn.getInputStream());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = 0;
        byte[] buffer = new byte[1024];
        while ((i = in.read(buffer)) != -1) {
            bo.write(buffer, 0, i);
        }
        byte[] responseData = bo.toByteArray();
        String responseString = new String(responseData);
        in.close();
        return responseString;
    }

    /**
     * The inSubmit flag makes a nested call during initSearchResults a no-op. If the pane is open,
     * it first restores the standard bar and slides the pane down.
     */
    private void submitQuery(String queryText, FragmentController controller) {
        if (!inSubmit) {
            inSubmit = true;
            if (searchOpen) {
                View v = setNewLayout(actionBar, controller, R.layout.menu_custom);
                setSearchTouchListener(v.findViewById(R.id.search), actionBar);
                // If the search pane was never created, it is inflated straight into the content
                // root, and attached because a root is passed.
                if (controller.searchView == null) {
                    LayoutInflater inflater = (LayoutInflater) controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View toAddToView = controller.findViewById(android.R.id.content);
                    View searchViewInflate = inflater.inflate(R.layout.search_view, (ViewGroup) toAddToView);
                    controller.searchView = searchViewInflate.findViewById(R.id.search_view_pane);
                }
                if (controller.searchView != null) {
                    Animation bottomDown = AnimationUtils.loadAnimation(controller, R.anim.bottom_down);
                    controller.searchView.startAnimation(bottomDown);
                    controller.searchView.setVisibility(View.GONE);
                }
                searchOpen = false;
            }
            controller.initSearchResults(queryText);
            inSubmit = false;
        }
    }

    /**
     * Focuses the given field, sets the keyboard to always visible and asks the input method to
     * show it. It does nothing further if the input method service is unavailable.
     */
    private static class ShowKeyboard implements Runnable {
        final EditText input;
        final Activity activity;

        ShowKeyboard(EditText input, Activity activity) {
            this.input = input;
            this.activity = activity;
        }

        @Override
        public void run() {
            input.setFocusableInTouchMode(true);
            input.requestFocus();
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(input, 0);
        }
    }

}
