/*
 * Builds the home page fragment on top of a FragmentController, which supplies navigation,
 * networking, view inflation and shared state. On the first start it fills each row with
 * placeholders, adds category tiles and wires the "see all" links. Then a background thread
 * fetches five web service responses and passes them to initHomeScreen on the UI thread.
 * initHomeScreen parses each section in its own try block, so a bad response empties or hides only
 * its own row. The loaded flag limits the full setup to one run per fragment instance, and later
 * starts refetch only when the "NeedDealsRefresh" preference is set.
 */
package cii.befrugalandroidapp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclass of MainFragment to load the Home page.
 */
public class HomeFragmentController extends MainFragment {
    /**
     * Set on the first start that has a view, so that later starts do not add the category tiles
     * and touch listeners a second time.
     */
    boolean loaded = false;

    /**
     * Used when the system recreates the fragment; controller stays null, and onResume and onStart
     * then do nothing.
     */
    public HomeFragmentController() {}

    public HomeFragmentController(FragmentController controller) {
        super(R.layout.home_page, "Home", controller);
        this.controller = controller;
        this.layoutId = R.layout.home_page;
        this.tag = "Home";
        // Records "Home" as the controller's base tag.
        this.controller.baseTag = tag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null after recreation through the no-argument constructor.
        if (controller != null) {
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a view there are no layouts to fill.
        if (controller == null || getView() == null)
            return;

        // Page history moves one step: the page shown before becomes prevPage.
        controller.prevPage = controller.currentPage;
        controller.currentPage = tag;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller);
        if (!loaded) {
            loaded = true;
            openHomeScreen(prefs);
            getHomeData();
            // The start dialog is only for logged-out users, and only if it has never been shown
            // or the controller asks for it again.
            if (!controller.getLoggedIn() && (!controller.startDialogShown() || controller.shouldShowStartDialogAgain())) {
                controller.openStartDialog();
            }
            controller.checkShouldUpdate();
        } else if (prefs.getBoolean("NeedDealsRefresh", false)) {
            // a deal or coupon was saved elsewhere, so refresh the stars
            prefs.edit().putBoolean("NeedDealsRefresh", false).apply();
            getHomeData();
        }
    }

    // Placeholders, search box, "see all" links and the browser extension prompt
    void openHomeScreen(SharedPreferences prefs) {
        // Assumes a non-null view, which onStart checks before calling this.
        View view = getView();
        controller.inflationController.createEmptyFeaturedOffers(view.findViewById(R.id.featuredOffersContent));
        controller.inflationController.createEmptyFeaturedStores(view.findViewById(R.id.featuredRetailersContent));
        controller.inflationController.createEmptyDealLayouts(view.findViewById(R.id.topDealsContent));
        controller.inflationController.createEmptyCouponLayout(view.findViewById(R.id.topCouponsContent));
        controller.initSearch(view);

        LinearLayout categoriesLayout = view.findViewById(R.id.topCategoriesContent);
        // Categories arrive as one '%'-separated string: "a%b" gives two tiles, and the second
        // gets a left margin from addTile.
        String[] categories = controller.categories.split("%");
        for (int i = 0; i < categories.length; i++) {
            addTile(categoriesLayout, controller.inflationController.createTopCategoryView(categories[i], categoriesLayout), i);
        }

        setOnUp(view.findViewById(R.id.seeAllFeatured), () -> controller.initAllFeatured());
        setOnUp(view.findViewById(R.id.seeAllBCB), () -> controller.initFeaturedBCB(true, false, false));
        setOnUp(view.findViewById(R.id.seeAllDeals), () -> controller.initAllDeals(true, false, true));
        setOnUp(view.findViewById(R.id.seeAllCoupons), () -> controller.initAllCoupons(true));
        setOnUp(view.findViewById(R.id.seeAllCategories), () -> controller.initAllCategories(true, false));

        // A stored HidExtensionLayoutHome of zero or more means the prompt was hidden before; the
        // default of -1 means it never was.
        if (!controller.getLoggedIn() || prefs.getLong("HidExtensionLayoutHome", -1) >= 0) {
            view.findViewById(R.id.fullExtensionLayout).setVisibility(View.GONE);
        } else {
            setOnUp(view.findViewById(R.id.emailMeLink), () -> {
                // The flag is set before the email is sent.
                controller.extensionEmailSent = true;
                controller.sendExtensionEmail(true);
            });
        }
    }

    /**
     * Runs the action when the finger lifts, even if it slid off the view. Returning true claims
     * every touch event, so this view receives the ACTION_UP, and performClick keeps the
     * accessibility click path working.
     */
    private void setOnUp(View view, Runnable action) {
        view.setOnTouchListener((v, m) -> {
            if (m.getAction() == MotionEvent.ACTION_UP) {
                action.run();
                v.performClick();
            }
            return true;
        });
    }

    // Gets the carousel, featured stores, featured bonus cash back, top deals and top coupons in turn
    public void getHomeData() {
        // Network calls must stay off the main thread on Android, which is why a new thread is
        // used and only the UI step returns to the main thread.
        new Thread(() -> {
            try {
                HttpsURLConnection c = controller.networkController.createHttpsUrlConnectionPost(controller.wsURLBase + "GetCarousel", null, false);
                // A null first connection counts as no network: the message offers a retry that
                // calls getHomeData again, and no section is loaded.
                if (c == null) {
                    controller.showBadConnectionMessage(() -> {
                        getHomeData();
                        return null;
                    });
                    return;
                }
                String carousel = controller.networkController.getResponseString(c);
                String featured = controller.networkController.getResponseString(controller.networkController.createHttpsUrlConnectionPost(controller.wsURLBase + "GetFeaturedRetailers", null, false));
                String bcb = controller.networkController.getResponseString(controller.networkController.createHttpsUrlConnectionPost(controller.wsURLBase + "GetFeaturedBonusCashBackInfo", null, false));
                // Deals come from the CDN by a plain request with a query string, capped at 10,
                // instead of a POST to the web service.
                String deals = controller.networkController.getResponseString(controller.networkController.createHttpsUrlConnectionSimple(controller.cdnUrl + "GetAllDeals?max=10&sortBy=0&isShopper=" + controller.isShopper + "&toolbarversion=" + controller.appVersion));
                String coupons = controller.networkController.getResponseString(controller.networkController.createHttpsUrlConnectionPost(controller.wsURLBase + "GetTopOffers", "&count=10&offerType=OnlineCoupons", false));
                // Any exception in the five requests skips the UI update entirely, and the
                // placeholders stay in place.
                controller.runOnUiThread(() -> initHomeScreen(carousel, featured, bcb, deals, coupons));
            } catch (Exception e) {
                System.err.println("Failed to get home page: " + e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The view can be null if it was destroyed while the requests ran.
     */
    public void initHomeScreen(String carousel, String featured, String bcb, String deals, String coupons) {
        View view = getView();
        if (view == null)
            return;

        try {
            JSONArray offers = new JSONArray(carousel);
            LinearLayout offerLayout = view.findViewById(R.id.featuredOffersContent);
            // Removes the placeholders from openHomeScreen, or the tiles from an earlier load on a
            // refresh.
            offerLayout.removeAllViews();
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = offers.getJSONObject(i);
                View offerItem = controller.inflationController.createFeaturedOfferLayout(offer);
                addTile(offerLayout, offerItem, i);
                setOnUp(offerItem, () -> openOffer(offer));
            }
            if (offers.length() == 0) {
                view.findViewById(R.id.featuredOffersView).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray stores = new JSONArray(featured);
            LinearLayout storeLayout = view.findViewById(R.id.featuredRetailersContent);
            storeLayout.removeAllViews();
            // The progress bar is hidden only if the featured response parses as an array.
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            for (int i = 0; i < stores.length(); i++) {
                Retailer r = controller.parseRetailer(stores.getJSONObject(i), controller);
                View fStoreLayout = controller.inflationController.createFeaturedStoreLayout(r);
                ImageView logoImage = fStoreLayout.findViewById(R.id.storeLogo);
                controller.inflationController.getImage(r.getLogoUrl(), logoImage, r.getInternalName());
                addTile(storeLayout, fStoreLayout, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONObject bcbInfo = new JSONObject(bcb);
            JSONArray bcbStores = bcbInfo.getJSONArray("BonusCashbackRetailers");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(controller).edit();
            // The flag is true when at least one bonus store exists, and it is written before
            // updateBottomMenu is called.
            editor.putBoolean("CashbackEventRunning", bcbStores.length() > 0);
            editor.apply();
            controller.updateBottomMenu();
            // Hiding the row does not stop the banner or the loop below, which simply adds
            // nothing.
            if (bcbStores.length() == 0) {
                view.findViewById(R.id.featuredBCBView).setVisibility(View.GONE);
            }
            String bannerUrl = bcbInfo.getString("BannerUrl");
            controller.inflationController.getImageURL(bannerUrl.contains("http") ? bannerUrl : "https://" + bannerUrl, view.findViewById(R.id.bannerView));
            LinearLayout bcbLayout = view.findViewById(R.id.featuredBCBContent);
            bcbLayout.removeAllViews();
            for (int i = 0; i < bcbStores.length(); i++) {
                addTile(bcbLayout, controller.inflationController.createFeaturedBCBStoreLayout(bcbStores.getJSONObject(i)), i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray topDeals = new JSONArray(deals);
            LinearLayout dealsLayout = view.findViewById(R.id.topDealsContent);
            dealsLayout.removeAllViews();
            for (int i = 0; i < topDeals.length(); i++) {
                addTile(dealsLayout, controller.inflationController.createTopDealLayout(topDeals.getJSONObject(i)), i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray topCoupons = new JSONObject(coupons).getJSONArray("TopOnlineCoupons");
            LinearLayout couponLayout = view.findViewById(R.id.topCouponsContent);
            couponLayout.removeAllViews();
            // copyBoxes is emptied before the coupon rows are rebuilt.
            controller.copyBoxes.clear();
            for (int i = 0; i < topCoupons.length(); i++) {
                // Coupons with the internal name "amazon" are skipped; a coupon with no
                // InternalName throws and ends the rest of this section.
                if (!topCoupons.getJSONObject(i).getString("InternalName").equals("amazon")) {
                    View couponLayoutItem = controller.inflationController.createTopCouponLayout(topCoupons.getJSONObject(i));
                    couponLayout.addView(couponLayoutItem);
                    // Spacing follows the child count, not i, because skipped coupons leave gaps.
                    // If coupon 0 is skipped, coupon 1 becomes the first child and gets no top
                    // margin.
                    if (couponLayout.getChildCount() > 1) {
                        LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) couponLayoutItem.getLayoutParams();
                        lps.topMargin = 30;
                        couponLayoutItem.setLayoutParams(lps);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called after every section, whether or not it parsed.
        controller.removeMasterProgBar();
    }

    /**
     * Each tile after index 0 gets a 25 px left margin. The cast relies on addView having given
     * the tile LinearLayout parameters.
     */
    private void addTile(LinearLayout layout, View tile, int index) {
        layout.addView(tile);
        if (index > 0) {
            LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) tile.getLayoutParams();
            lps.leftMargin = 25;
            tile.setLayoutParams(lps);
        }
    }

    // A store's offer opens its clickout (or the store page when logged out); the other offers open their pages
    private void openOffer(JSONObject offer) {
        // The click is logged before the offer is routed.
        controller.logTileClick("Carousel");
        try {
            // Only offers with both a RetailerID and a RedirectUrl count as store offers. The
            // callback runs after getRetailer and reads controller.univRetailerReturn.
            if (offer.has("RetailerID") && offer.has("RedirectUrl")) {
                controller.getRetailer(offer.getInt("RetailerID"), () -> {
                    if (controller.getLoggedIn()) {
                        controller.initWebView(offer.getString("RedirectUrl"), controller.univRetailerReturn, false, false, null, null);
                    } else {
                        controller.initRetailer(controller.univRetailerReturn, true);
                    }
                    return null;
                });
            } else {
                // The match is on the exact description text; other descriptions do nothing, and a
                // missing key throws a JSONException that the catch below logs.
                switch (offer.getString("OfferDescription")) {
                    case "Hot Deals Featured Offer":
                        controller.initAllDeals(true, false, true);
                        break;
                    case "Refer-A-Friend Featured Offer":
                        controller.initRefer(false);
                        break;
                    case "Gift Card Bonus Featured Offer":
                        controller.initWebView("https://www.befrugal.com/creditcards/", null, true, false, null, null);
                        break;
                    case "Bonus Cash Back Featured Offer":
                        controller.initFeaturedBCB(true, false, false);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
