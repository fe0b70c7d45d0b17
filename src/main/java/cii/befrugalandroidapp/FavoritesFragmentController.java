/*
 * Shows the logged-in user's favorites screen as three tabs: favorite stores, saved deals and
 * saved offers. On start the fragment removes itself if the user is logged out, records itself as
 * the current page, wires the tab buttons and shortcuts, and calls getFavorites. getFavorites asks
 * the controller's network layer for favorite retailers and for saved deals and offers, and
 * rebuilds each list on the UI thread when the data arrives. showDeals lays out deals two per row
 * on a worker thread, and createSavedCouponLayout builds one offer card per row. Pulling to
 * refresh on any tab reruns getFavorites.
 */
package cii.befrugalandroidapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class FavoritesFragmentController extends MainFragment
{
    /**
     * Pull-to-refresh containers for the three tabs. openFavoritesPage assigns them, and the
     * saved-deals callback in getFavorites stops their spinners. A field stays null if its view is
     * absent from the layout.
     */
    SwipeRefreshLayout refreshLayoutRetailers;
    SwipeRefreshLayout refreshLayoutDeals;
    SwipeRefreshLayout refreshLayoutOffers;
    /**
     * Tab to select when the page opens. "Deal" selects deals and "Offers" selects offers; any
     * other value leaves the buttons as the layout draws them. It is dereferenced in
     * openFavoritesPage, so it must be non-null by then.
     */
    String startTab;
    /**
     * Leaves controller and startTab unset. onStart and onResume skip all controller work when
     * controller is null, so openFavoritesPage is never reached from this constructor alone.
     */
    public FavoritesFragmentController() {

    }
    /**
     * Passes the layout and tag to the base class and also assigns them here. It stores the
     * controller and the starting tab.
     */
    public FavoritesFragmentController(FragmentController controller, String start) {
        super(R.layout.favorites_layout,"Favorites",controller);
        this.controller = controller;
        startTab = start;
        this.layoutId = R.layout.favorites_layout;
        this.tag = "Favorites";
        // Publishes this page's tag to the shared controller so it knows which fragment is the
        // base page.
        controller.baseTag = this.tag;
    }

    /**
     * Re-checks login each time the fragment resumes, because the user may have logged out while
     * away. It then refreshes the controller's bottom menu and drawer.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (controller != null ) {
            if (!controller.getLoggedIn()) {
                    FragmentTransaction transaction = controller.getSupportFragmentManager().beginTransaction();
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // has saved its state, when a plain commit would throw IllegalStateException.
                    transaction.remove(this).commitAllowingStateLoss();
           }
        }
        // Runs even when a removal was just scheduled, because the commit is asynchronous and the
        // menus still reflect the current session.
        if (controller != null) {
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
    }

    /**
     * Does the same logout check as onResume, then records navigation history and builds the page.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (controller != null ) {

           if (!controller.getLoggedIn()) {
                FragmentTransaction transaction = controller.getSupportFragmentManager().beginTransaction();
                transaction.remove(this).commitAllowingStateLoss();
           }
        }
        if (controller != null) {
            // The old currentPage must be copied into prevPage before it is overwritten. Swapping
            // these two lines would make both fields hold this fragment's tag.
            controller.prevPage = controller.currentPage;
            controller.currentPage = this.tag;
            // Only reached when controller is set, which openFavoritesPage needs for every data
            // access.
            openFavoritesPage();
        }
    }
    /**
     * Builds the page from the inflated view. It shows or hides the empty-stores placeholder,
     * attaches touch listeners to every button, selects the starting tab, starts loading the data
     * and configures pull-to-refresh. Nothing happens if the view is not yet created.
     */
    public void openFavoritesPage() {
        if (getView() != null) {
            LinearLayout retailers = (LinearLayout) getView().findViewById(R.id.retailersMainContent);
            if (retailers != null) {
                View v = getView().findViewById(R.id.noRetailersView);
                if (v != null) {
                    // Uses the favorites already cached on the controller, so the placeholder is
                    // right before the network refresh returns. getFavorites later rebuilds the
                    // list from fresh data.
                    if (controller.favoriteRetailers.size() > 0) {
                        v.setVisibility(View.GONE);
                    }
                    else {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }

            View seeAll = getView().findViewById(R.id.seeAllStores);
            if (seeAll != null) {
                // Every touch listener here returns true to consume the whole gesture and acts
                // only on ACTION_UP. A tap delivers DOWN and then UP, so the action fires once, on
                // release.
                seeAll.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        controller.initAllStores(true, false, false);
                    }
                    return true;
                });
            }
            View heart = getView().findViewById(R.id.storeHeart);
            if (heart != null) {
                heart.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        controller.initAllStores(true, false, false);
                    }
                    return true;
                });
            }
            View seeAllDeals = getView().findViewById(R.id.seeAllCoupons);
            if (seeAllDeals != null) {
                seeAllDeals.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        controller.initAllCoupons(true);
                        // The listener has consumed the event, so performClick is called by hand.
                        // This still runs any click listener and sends the accessibility click
                        // event.
                        v.performClick();
                    }
                    return true;
                });
            }
            View star = getView().findViewById(R.id.offerStar);
            if (star != null) {
                star.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        controller.initAllCoupons(true);
                    }
                    return true;
                });
            }
            TextView retailerButton = (TextView)getView().findViewById(R.id.retailersButton);
            TextView dealsButton = (TextView)getView().findViewById(R.id.dealsButton);
            TextView offersButton = (TextView)getView().findViewById(R.id.offersButton);
            if (retailerButton != null) {
                retailerButton.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        retailersClick();
                    }
                    return true;
                });
            }
            if (dealsButton != null) {
                dealsButton.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dealsClick();
                    }
                    return true;
                });
            }

            if (offersButton != null) {
                offersButton.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        offersClick();
                    }

                    return true;
                });
            }
            // Only "Deal" and "Offers" switch tabs. Any other string, such as a retailers value,
            // leaves the default tab selection.
            if (startTab.equals("Deal")) {
                dealsClick();
            }
            else if (startTab.equals("Offers")) {
                offersClick();
            }
            // Runs before the refresh layouts are assigned. The callback reads the fields when it
            // completes rather than now, so it will usually see them set.
            getFavorites();
            refreshLayoutRetailers = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshRetailers);
            if (refreshLayoutRetailers != null) {
                refreshLayoutRetailers.setColorSchemeColors(Color.parseColor("#2196F3"));
                // A swipe on any of the three tabs reloads all three lists.
                refreshLayoutRetailers.setOnRefreshListener(this::getFavorites);
            }
            refreshLayoutDeals = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshDeals);
            if (refreshLayoutDeals != null) {
                refreshLayoutDeals.setColorSchemeColors(Color.parseColor("#2196F3"));
                refreshLayoutDeals.setOnRefreshListener(this::getFavorites);
            }
            refreshLayoutOffers = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshOffers);
            if (refreshLayoutOffers != null) {
                refreshLayoutOffers.setColorSchemeColors(Color.parseColor("#2196F3"));
                refreshLayoutOffers.setOnRefreshListener(this::getFavorites);
            }
        }

    }

    /**
     * Starts two independent network loads: favorite retailers and saved deals plus offers. Each
     * completion callback posts its view work to the UI thread. Only the deals-and-offers callback
     * stops the refresh spinners and removes the master progress bar.
     */
    private void getFavorites() {
        if (getView() != null) {
            LinearLayout retailerLayout = (LinearLayout) getView().findViewById(R.id.retailersMainContent);
            if (retailerLayout != null) {
                View noRetailers = (View) getView().findViewById(R.id.noRetailersView);
                // The callback may run off the UI thread, so every change to the view tree is
                // posted through runOnUiThread.
                controller.networkController.getFavoriteRetailers(() -> {
                    controller.runOnUiThread(() -> {
                        // The layout is cleared only when favorites exist. With an empty list the
                        // old content stays, including any placeholder already in the layout.
                        if (controller.favoriteRetailers.size() > 0) {
                            retailerLayout.removeAllViews();
                        }
                        for (int i = 0; i < controller.favoriteRetailers.size(); i++) {
                            Retailer r = controller.favoriteRetailers.get(i);
                            // Retailers with this internal name are skipped, so they never appear
                            // as favorite cards even when the server returns them.
                            if (!r.getInternalName().equals("amazon")) {
                                // The callback re-adds the empty-stores placeholder once the
                                // shared favorites list reaches size zero. The card layout code
                                // decides when to invoke it.
                                View v = controller.inflationController.createLinkLayoutFavorite(r.getStoreName(), r, retailerLayout, new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        if (noRetailers != null) {
                                            if (controller.favoriteRetailers.size() == 0) {
                                                noRetailers.setVisibility(View.VISIBLE);
                                                retailerLayout.addView(noRetailers);
                                            }
                                        }
                                        return null;
                                    }
                                });
                                ImageView imgView = (ImageView) v.findViewById(R.id.linkImage);
                                // Starts loading the retailer's logo into the card's image, keyed
                                // by its internal name.
                                controller.inflationController.getImage(r.getLogoUrl(), imgView, r.getInternalName());
                                retailerLayout.addView(v);
                                // Touch handling is attached after the card is added to the
                                // layout.
                                controller.inflationController.setStoreOnTouch(v, r);
                            }
                        }
                    });

                    return null;
                });
            }
            LinearLayout dealsLayout = (LinearLayout) getView().findViewById(R.id.offersMainContent);
            if (dealsLayout != null) {

                // The saved deals and saved offers arrive together. This callback fills both the
                // deals grid and the offers list.
                controller.networkController.getSavedDealsAndOffers(() -> {
                    controller.runOnUiThread(() -> {
                        // Deals are handed to showDeals, which builds them on its own thread. The
                        // offers below are built here on the UI thread.
                        showDeals(controller.savedDeals);
                        // One LayoutParams instance is shared by every offer row: full width, 15
                        // px side margins and 10 px above and below. For example, 3 offers give 10
                        // + 10 = 20 px between neighbouring cards.
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        int padding = 10;
                        rowParams.setMargins(15, padding, 15, padding);
                        int count = 0;
                        if (controller.savedOffers != null) {
                            if (controller.savedOffers.size() > 0) {
                                // As with retailers, the list is cleared only when there is
                                // something to show, so an empty response leaves the old rows.
                                dealsLayout.removeAllViews();
                            }
                            for (int i = 0; i < controller.savedOffers.size(); i++) {
                                // Null entries are skipped and not counted. For [a, null, b] two
                                // cards are added and count ends at 2, which hides the no-offers
                                // view.
                                if (controller.savedOffers.get(i) != null) {
                                    count++;
                                    Coupon c = controller.savedOffers.get(i);
                                    View view = this.createSavedCouponLayout(c);

                                    dealsLayout.addView(view, rowParams);

                                    View dealButton = view.findViewById(R.id.dealButton);

                                    controller.inflationController.setCouponOnTouch(dealButton, c.getRetailerId(), c);
                                }
                            }
                        }
                        // The view is checked again because the fragment may have been detached
                        // between the request and this UI post.
                        if (getView() != null) {
                            LinearLayout noOffersView = (LinearLayout) getView().findViewById(R.id.noOffersView);
                            if (noOffersView != null) {
                                if (count > 0) {
                                    noOffersView.setVisibility(View.GONE);

                                } else {
                                    noOffersView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                    // These run on the callback's thread right after the UI work is posted, so
                    // spinners can stop before the lists are rebuilt.
                    if (refreshLayoutRetailers != null) {
                        refreshLayoutRetailers.setRefreshing(false);
                    }
                    if (refreshLayoutDeals != null) {
                        refreshLayoutDeals.setRefreshing(false);
                    }
                    if (refreshLayoutOffers != null) {
                        refreshLayoutOffers.setRefreshing(false);
                    }
                    // Removes the controller's page-level progress bar once saved deals and offers
                    // have returned.
                    controller.removeMasterProgBar();

                    return null;
                });
            }
        }
    }

    /**
     * Rebuilds the deals grid from a list of deal JSON objects, two cards per table row. Card
     * creation runs on a new worker thread, and each attach is posted to the UI thread. A final
     * post shows or hides the empty-deals view. It also re-runs itself when a card's callback
     * fires, which rebuilds the grid from the controller's saved deals.
     */
    private void showDeals(ArrayList<JSONObject> deals) {
        if (getView() != null) {
            LinearLayout dealsLayout = (LinearLayout) getView().findViewById(R.id.dealsMainContent);
            if (dealsLayout != null) {
                // Clears the grid on the caller's thread before the worker starts, so rows from an
                // earlier call are gone before new ones are queued.
                dealsLayout.removeAllViews();
                // Each runOnUiThread post goes to the same UI queue in order, so rows and their
                // cards appear in deal order.
                new Thread(()-> {
                    int added = 0;
                    // the inner loop advances i, two deals per row
                    for (int i = 0; deals != null && i < deals.size(); ) {

                        // The row is created on the worker thread, and its addView is posted
                        // before any card is posted into it.
                        TableRow t = new TableRow(dealsLayout.getContext());
                        t.setGravity(Gravity.CENTER_HORIZONTAL);
                        controller.runOnUiThread(() -> {
                            dealsLayout.addView(t);
                        });
                        // The inner loop takes at most two deals and advances the shared index i.
                        // For five deals the rows hold indexes 0–1, 2–3 and 4. A skipped deal
                        // leaves its row with one card or none.
                        for (int j = 0; j < 2 && i < deals.size(); j++, i++) {
                            try {
                                // getString throws if a deal has no RetailerName. The catch below
                                // prints the error, and the for header still advances i, so the
                                // loop moves on to the next deal.
                                String storeName = deals.get(i).getString("RetailerName");
                                if (!storeName.equals("Amazon")) {
                                    // The callback rebuilds the whole grid from
                                    // controller.savedDeals rather than from this method's
                                    // argument.
                                    View v = controller.inflationController.createFavoriteDealLayout(deals.get(i), new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            showDeals(controller.savedDeals);
                                            return null;
                                        }
                                    });
                                    // added counts only cards actually created. It alone decides
                                    // whether the empty-deals state is shown.
                                    added++;
                                    controller.runOnUiThread(() -> {
                                        t.addView(v);
                                        TableRow.LayoutParams tp = (TableRow.LayoutParams) v.getLayoutParams();

                                        int margin = 10;
                                        tp.leftMargin = margin;
                                        tp.rightMargin = margin;
                                        tp.topMargin = margin;
                                        tp.bottomMargin = margin;

                                        // Each card gets half the screen minus 40 px. For a
                                        // screenWidth of 1080 that is 540 − 40 = 500 px, plus the
                                        // 10 px margins on each side.
                                        int width = controller.screenWidth;
                                        tp.width = width / 2 - 40;
                                        v.setLayoutParams(tp);
                                    });

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Copied into a final local so the lambda below can read it.
                    int finalAdded = added;
                    controller.runOnUiThread(() -> {
                        if (getView() != null) {
                            LinearLayout noDealsView = (LinearLayout) getView().findViewById(R.id.noDealsView);
                            // There are three outcomes. If the layout has a no-deals view and
                            // cards were added, it is hidden. If it has one and no cards were
                            // added, it is shown and its shortcuts are wired. If it has none and
                            // no cards were added, a fresh no_deals_layout is inflated and
                            // appended to the grid.
                            if (noDealsView != null && finalAdded > 0) {
                                noDealsView.setVisibility(View.GONE);
                            } else if (noDealsView != null) {
                                noDealsView.setVisibility(View.VISIBLE);
                                // The see-all and star shortcuts are wired only in the empty
                                // state. They open the full deals list.
                                View seeAllDeals = getView().findViewById(R.id.seeAllDeals);
                                seeAllDeals.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            controller.initAllDeals(true, false, false);
                                            v.performClick();
                                        }
                                        return true;
                                    }
                                });
                                View star = getView().findViewById(R.id.dealStar);
                                star.setOnTouchListener((v, event) -> {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        controller.initAllDeals(true, false, false);
                                    }
                                    return true;
                                });

                            } else if (noDealsView == null && finalAdded == 0) {
                                // Used when the fragment layout has no no-deals view of its own.
                                // The placeholder is inflated without a parent and appended to the
                                // deals grid.
                                LayoutInflater controllerInflater = (LayoutInflater) controller.getSystemService(controller.LAYOUT_INFLATER_SERVICE);
                                View vi = controllerInflater.inflate(R.layout.no_deals_layout, null);
                                // This runs already on the UI thread, so the add is queued behind
                                // the current runnable. The listeners below are set on vi right
                                // away whether or not it is attached yet.
                                controller.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dealsLayout.addView(vi);
                                    }
                                });
                                View seeAllDeals = vi.findViewById(R.id.seeAllDeals);
                                seeAllDeals.setOnTouchListener((v, event) -> {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        controller.initAllDeals(true, false, false);
                                        v.performClick();
                                    }
                                    return true;
                                });
                                View star = vi.findViewById(R.id.dealStar);
                                star.setOnTouchListener((v, event) -> {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        controller.initAllDeals(true, false, false);
                                    }
                                    return true;
                                });
                            }
                        }
                    });
                }).start();
            }
        }
    }

    /**
     * Builds one saved-offer card from a coupon and returns it at once. Title and code are filled
     * now. Retailer-dependent parts, such as cashback text, terms link, deal button, logo and copy
     * box, are filled in controller.getRetailer's callback, with a second pass posted from another
     * thread. Exceptions thrown directly in the try are printed, and the card is still returned.
     */
    protected View createSavedCouponLayout(final Coupon  offer) {

        LayoutInflater controllerInflater = (LayoutInflater) controller.getSystemService(controller.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the caller sets its LayoutParams when it adds the card.
        final View couponLayout = controllerInflater.inflate(R.layout.top_coupon_layout, null);
        try {

            TextView desc = (TextView) couponLayout.findViewById(R.id.couponTitle);
            String description = offer.getTitle();
            if (description != null) {
                desc.setText(description);
            }
            final TextView code = (TextView) couponLayout.findViewById(R.id.couponCode);
            String codeStr = offer.getCode();
            final View copy = (View) couponLayout.findViewById(R.id.copyCodeBox);
            // A null, empty or literal "null" code counts as no code. The code text and the copy
            // box are then left as the layout defines them.
            if (codeStr != null && !codeStr.equals("") && !codeStr.equals("null")) {

                if (code != null) {
                    code.setText(codeStr);
                    copy.setVisibility(View.VISIBLE);
                }
            }
            // The looked-up retailer is read from the shared controller.univRetailerReturn field.
            // The callback relies on that field holding this offer's retailer when it runs.
            controller.getRetailer(offer.getRetailerId(), () -> {
                Retailer ret = controller.univRetailerReturn;
                TextView termsLink = (TextView) couponLayout.findViewById(R.id.termsLink);
                controller.setTermsClick(termsLink, ret.getInternalName(), ret.getRetailerId(), -1, null, "Favorites");

                String cashRate = ret.getCashbackRate();
                TextView retailerCashBackRate = (TextView) couponLayout.findViewById(R.id.retailerCashback);
                if (retailerCashBackRate != null) {
                    // For the retailer whose id equals the controller's special-case id, the
                    // cashback line and the terms link are hidden whatever the rate is.
                    if (ret.getRetailerId() == controller.amazonId) {
                        retailerCashBackRate.setVisibility(View.INVISIBLE);
                        termsLink.setVisibility(View.INVISIBLE);

                    } else if (cashRate == null || cashRate.equals("") || cashRate.equals("null")) {
                        retailerCashBackRate.setVisibility(View.INVISIBLE);
                        termsLink.setVisibility(View.INVISIBLE);
                    } else {

                        // For example, a cashback rate of "5%" becomes the label "Plus 5%".
                        String text = "Plus " + cashRate;
                        retailerCashBackRate.setText(text);
                    }
                }
                ImageView star = couponLayout.findViewById(R.id.dealStar);
                View saveCoupon = (View) couponLayout.findViewById(R.id.saveDealWrapper);
                // The callback given to setSavedOfferImage rebuilds the deals grid, not the offers
                // list.
                controller.inflationController.setSavedOfferImage(offer, star, null, saveCoupon, couponLayout, () -> {

                    showDeals(controller.savedDeals);
                    return null;
                });
                String link = offer.getUrl();
                // Only offers whose URL contains "tlbrid" get a deal-button and logo handler.
                // Other offers keep whatever the layout defines.
                if (link.indexOf("tlbrid") > -1) {
                    View dealButton = couponLayout.findViewById(R.id.dealButtonText);
                    if (dealButton != null) {
                        dealButton.setOnTouchListener((v, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {

                                // For ordinary retailers, a shopping_click event is logged with
                                // the store and offer id. The link then opens in the controller's
                                // web view with the coupon code.
                                if (ret.getRetailerId() != controller.amazonId) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("origin", "app");
                                    bundle.putString("click_type", "coupon");
                                    bundle.putString("cash_back_eligible", "yes");
                                    bundle.putString("store", ret.getStoreName());
                                    bundle.putString("offer_id", offer.getOfferId());

                                    controller.logFirebaseWithParams("shopping_click", bundle);
                                    controller.initWebView(link, ret, false, false, "", codeStr);
                                    v.performClick();
                                } else {
                                    // For the special-case retailer, a token is pulled from the
                                    // cookies stored in default SharedPreferences, and the store
                                    // opens in an external browser instead.
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
                                    String rawcookies = sp.getString("AuthCookies", "Missing");
                                    String etoken = "";
                                    if (rawcookies != null) {
                                        // The stored cookies are split on ";" and the value after
                                        // the first "=" is kept from any piece containing
                                        // "bfuser". For "a=1; bfuser=xyz" the token is "xyz". When
                                        // several pieces match, the last one wins.
                                        String[] cookies = rawcookies.split(";");
                                        for (int k = 0; k < cookies.length; k++) {
                                            if (cookies[k].contains("bfuser")) {
                                                String[] cookieParts = cookies[k].split("=");
                                                if (cookieParts.length > 1) {
                                                    etoken = cookieParts[1];
                                                }
                                            }
                                        }
                                    }
                                    // When no cookies were stored, the preference default
                                    // "Missing" is returned, and the token comes from
                                    // tempUserToken instead, defaulting to empty.
                                    if (rawcookies.equals("Missing")) {
                                        etoken = sp.getString("tempUserToken", "");
                                    }
                                    // The token is appended as a query parameter, and the URL is
                                    // handed to whatever app handles ACTION_VIEW.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/store/amazon/?etoken=" + etoken));
                                    startActivity(browserIntent);
                                }
                            }
                            return true;
                        });
                    }

                    // The logo loads whether or not the view exists. Touching it does the same as
                    // the deal button.
                    ImageView logo = couponLayout.findViewById(R.id.storeLogo);
                    controller.inflationController.getImage(ret.getLogoUrl(), logo, ret.getInternalName());
                    if (logo != null) {
                        logo.setOnTouchListener((v, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (ret.getRetailerId() != controller.amazonId) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("origin", "app");
                                    bundle.putString("click_type", "coupon");
                                    bundle.putString("cash_back_eligible", "yes");
                                    bundle.putString("store", ret.getStoreName());
                                    bundle.putString("offer_id", offer.getOfferId());

                                    controller.logFirebaseWithParams("shopping_click", bundle);
                                    controller.initWebView(link, ret, false, false, "", codeStr);
                                    v.performClick();
                                } else {
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
                                    String rawcookies = sp.getString("AuthCookies", "Missing");
                                    String etoken = "";
                                    if (rawcookies != null) {
                                        String[] cookies = rawcookies.split(";");
                                        for (int k = 0; k < cookies.length; k++) {
                                            if (cookies[k].contains("bfuser")) {
                                                String[] cookieParts = cookies[k].split("=");
                                                if (cookieParts.length > 1) {
                                                    etoken = cookieParts[1];
                                                }
                                            }
                                        }
                                    }
                                    if (rawcookies.equals("Missing")) {
                                        etoken = sp.getString("tempUserToken", "");
                                    }
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/store/amazon/?etoken=" + etoken));
                                    startActivity(browserIntent);
                                }
                            }
                            return true;
                        });
                    }
                }
                ImageView img = couponLayout.findViewById(R.id.copyCodeImage);
                // Every card's copy box is registered in the controller's shared list, so one tap
                // can reset the highlight on all cards.
                controller.copyBoxes.add(copy);
                if (copy != null) {
                    copy.setOnTouchListener((theView, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // All registered boxes are first reset to the uncopied style and icon,
                            // and only this card is then marked as copied. This keeps at most one
                            // code highlighted.
                            for (int i = 0; i < controller.copyBoxes.size(); i++) {
                                TextView t = controller.copyBoxes.get(i).findViewById(R.id.couponCode);
                                t.setBackground(controller.getDrawable(R.drawable.coupon_code));
                                t.setTextColor(Color.parseColor("#858585"));
                                ImageView iv = controller.copyBoxes.get(i).findViewById(R.id.copyCodeImage);
                                iv.setImageResource(R.mipmap.copy_icon_large);
                            }
                            code.setBackground(controller.getDrawable(R.drawable.coupon_code_copied));
                            code.setTextColor(Color.parseColor("#F28A62"));
                            img.setImageResource(R.mipmap.check_icon_big);
                            ClipboardManager clipboard = (ClipboardManager) controller.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The code is also used as the clip's label. It is placed on the
                            // system clipboard as plain text.
                            ClipData clip = ClipData.newPlainText(codeStr, codeStr);
                            clipboard.setPrimaryClip(clip);
                            theView.performClick();
                        }
                        return true;
                    });
                }
                // Saved offers do not show an expiry, so the clock icon and its text are hidden.
                ImageView clock = couponLayout.findViewById(R.id.clockImage);
                TextView expires = couponLayout.findViewById(R.id.expiresText);
                if (clock != null) {
                    clock.setVisibility(View.GONE);
                }
                if (expires != null) {
                    expires.setVisibility(View.GONE);
                }
                // A second pass is posted to the UI queue from a new thread, so it runs after the
                // code above. It repeats the terms, cashback, deal-button and logo setup. It does
                // not check the special-case id for cashback, so visibility hidden earlier stays
                // unless the rate is empty.
                new Thread(() -> {
                    controller.runOnUiThread(() -> {
                        TextView ts = couponLayout.findViewById(R.id.termsLink);
                        controller.setTermsClick(ts, ret.getInternalName(), ret.getRetailerId(), -1, null, "Favorites");

                        String percent = ret.getCashbackRate();

                        TextView retailerCashBack = (TextView) couponLayout.findViewById(R.id.retailerCashback);
                        if (retailerCashBack != null) {
                            if (percent == null || percent.equals("") || percent.equals("null")) {
                                retailerCashBack.setVisibility(View.INVISIBLE);
                                ts.setVisibility(View.INVISIBLE);
                            } else {
                                String text = "Plus " + percent;
                                retailerCashBack.setText(text);
                            }
                        }
                        String link2 = offer.getUrl();
                        if (link2.indexOf("tlbrid") > -1) {
                            View dealButton = couponLayout.findViewById(R.id.dealButtonText);
                            if (dealButton != null) {
                                // setOnTouchListener replaces the listener set earlier, so this
                                // one is the one in effect. Unlike the earlier one, it calls
                                // performClick on every touch event, not only on release.
                                dealButton.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            if (ret.getRetailerId() != controller.amazonId) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("origin", "app");
                                                bundle.putString("click_type", "coupon");
                                                bundle.putString("cash_back_eligible", "yes");
                                                bundle.putString("store", ret.getStoreName());
                                                bundle.putString("offer_id", offer.getOfferId());

                                                controller.logFirebaseWithParams("shopping_click", bundle);

                                                controller.initWebView(link2, ret, false, false, "", codeStr);

                                            } else {
                                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
                                                String rawcookies = sp.getString("AuthCookies", "Missing");
                                                String etoken = "";
                                                if (rawcookies != null) {
                                                    String[] cookies = rawcookies.split(";");
                                                    for (int k = 0; k < cookies.length; k++) {
                                                        if (cookies[k].contains("bfuser")) {
                                                            String[] cookieParts = cookies[k].split("=");
                                                            if (cookieParts.length > 1) {
                                                                etoken = cookieParts[1];
                                                            }
                                                        }
                                                    }
                                                }
                                                if (rawcookies.equals("Missing")) {
                                                    etoken = sp.getString("tempUserToken", "");
                                                }
                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/store/amazon/?etoken=" + etoken));
                                                startActivity(browserIntent);
                                            }
                                        }
                                        v.performClick();
                                        return true;
                                    }
                                });
                            }

                            ImageView logo = (ImageView) couponLayout.findViewById(R.id.storeLogo);
                            if (logo != null) {
                                // The logo is loaded again here through Glide using the
                                // application context, independent of the earlier getImage call.
                                Glide.with(controller.getApplicationContext())
                                        .load(ret.getLogoUrl())
                                        .into(logo);
                            }
                        }


                    });

                }).start();

                return null;

            });

        }
        catch (Exception e) {
            // Only exceptions raised while this block runs are caught here. Code inside the
            // getRetailer callback is covered only if that callback runs synchronously.
            e.printStackTrace();
        }
        // The card is returned before the retailer callback and the posted second pass may have
        // run, so the caller adds a card that is still being filled.
        return couponLayout;
    }

    /**
     * Selects the stores tab. The left segment gets the clicked style with white text, the other
     * two segments the unclicked style. Only the stores tab content is visible.
     */
    private void retailersClick() {
        if (getView() != null) {
            TextView retailerButton = (TextView) getView().findViewById(R.id.retailersButton);
            TextView dealsButton = (TextView) getView().findViewById(R.id.dealsButton);
            TextView offersButton = (TextView) getView().findViewById(R.id.offersButton);
            View retailerTab = (View) getView().findViewById(R.id.retailersTab);
            View dealsTab = (View) getView().findViewById(R.id.dealsTab);
            View offersTab = (View) getView().findViewById(R.id.offersTab);
            // Only the retailers button is null-checked. The other buttons and the three tab views
            // are assumed to exist whenever it does.
            if (retailerButton != null) {
                retailerButton.setBackgroundResource(R.drawable.letter_range_clicked_left);
                retailerButton.setTextColor(Color.parseColor("#FFFFFF"));
                dealsButton.setBackgroundResource(R.drawable.letter_range_unclicked_center);
                dealsButton.setTextColor(Color.parseColor("#003F80"));
                offersButton.setBackgroundResource(R.drawable.letter_range_unclicked_right);
                offersButton.setTextColor(Color.parseColor("#003F80"));
                retailerTab.setVisibility(View.VISIBLE);
                dealsTab.setVisibility(View.INVISIBLE);
                offersTab.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Selects the deals tab. The center segment gets the clicked style, and only the deals content
     * is visible. The same one-button null check applies.
     */
    private void dealsClick() {
        if (getView()!= null) {
            TextView retailerButton = (TextView) getView().findViewById(R.id.retailersButton);
            TextView dealsButton = (TextView) getView().findViewById(R.id.dealsButton);
            TextView offersButton = (TextView) getView().findViewById(R.id.offersButton);
            View retailerTab = (View) getView().findViewById(R.id.retailersTab);
            View dealsTab = (View) getView().findViewById(R.id.dealsTab);
            View offersTab = (View) getView().findViewById(R.id.offersTab);
            if (retailerButton != null) {
                retailerButton.setBackgroundResource(R.drawable.letter_range_unclicked_left);
                retailerButton.setTextColor(Color.parseColor("#003F80"));
                dealsButton.setBackgroundResource(R.drawable.letter_range_clicked_center);
                dealsButton.setTextColor(Color.parseColor("#FFFFFF"));
                offersButton.setBackgroundResource(R.drawable.letter_range_unclicked_right);
                offersButton.setTextColor(Color.parseColor("#003F80"));
                retailerTab.setVisibility(View.INVISIBLE);
                dealsTab.setVisibility(View.VISIBLE);
                offersTab.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Selects the offers tab. The right segment gets the clicked style, and only the offers
     * content is visible. The same one-button null check applies.
     */
    private void offersClick() {
        if (getView() != null) {
            TextView retailerButton = (TextView) getView().findViewById(R.id.retailersButton);
            TextView dealsButton = (TextView) getView().findViewById(R.id.dealsButton);
            TextView offersButton = (TextView) getView().findViewById(R.id.offersButton);
            View retailerTab = (View) getView().findViewById(R.id.retailersTab);
            View dealsTab = (View) getView().findViewById(R.id.dealsTab);
            View offersTab = (View) getView().findViewById(R.id.offersTab);
            if (retailerButton != null) {
                retailerButton.setBackgroundResource(R.drawable.letter_range_unclicked_left);
                retailerButton.setTextColor(Color.parseColor("#003F80"));
                dealsButton.setBackgroundResource(R.drawable.letter_range_unclicked_center);
                dealsButton.setTextColor(Color.parseColor("#003F80"));
                offersButton.setBackgroundResource(R.drawable.letter_range_clicked_right);
                offersButton.setTextColor(Color.parseColor("#FFFFFF"));
                retailerTab.setVisibility(View.INVISIBLE);
                dealsTab.setVisibility(View.INVISIBLE);
                offersTab.setVisibility(View.VISIBLE);
            }
        }
    }
}
