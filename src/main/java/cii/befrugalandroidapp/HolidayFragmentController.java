/*
 * Builds a holiday landing page that starts with placeholder rows and fills them from web-service
 * data. On the first start it draws empty sections, fetches the holiday JSON on a background
 * thread, and then initHolidayScreen parses the banner, retailers, deals, coupons and offers into
 * fields. Those fields are shared between the network threads and the UI callbacks. All view
 * changes are posted back to the UI thread. Deal rows need a second, batched request that attaches
 * retailer info to each deal before the rows are built.
 */
package cii.befrugalandroidapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayFragmentController extends MainFragment {
    /**
     * Raw response text from GetHolidayInformation, written by the network thread in
     * getHolidayInfo and parsed in initHolidayScreen; it stays empty until a response arrives.
     */
    private String holidayInfo = "";
    /**
     * Null until initHolidayScreen parses a response; onStart treats null as "not loaded yet" and
     * starts a fetch.
     */
    JSONArray holidayStores;
    JSONArray holidayOffers;
    JSONArray holidayCoupons;
    JSONArray holidayDeals;

    /**
     * Leaves controller null, so onStart and onResume skip all their work for an instance built
     * this way; Android needs a public no-argument constructor to recreate fragments.
     */
    public HolidayFragmentController() {}
    public HolidayFragmentController(FragmentController controller) {
        super(R.layout.holiday_page, "Holiday", controller);
        this.controller = controller;
        this.layoutId = R.layout.holiday_page;
        this.tag = "Holiday";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh of the bottom menu and drawer is skipped when no controller was supplied.
        if(controller != null) {
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if(controller != null) {
            // Saves the previously shown page before marking this tag as current, so the
            // controller can tell where navigation came from.
            controller.prevPage = controller.currentPage;
            controller.currentPage = this.tag;
            // Only the first start with no parsed data loads; later starts keep the views already
            // built and make no network call.
            if(this.holidayStores == null) {
                // Placeholders are drawn at once, before the request, so the sections are not
                // blank while waiting.
                openHolidayScreen();
                // The callback runs on getHolidayInfo's worker thread, not the UI thread;
                // initHolidayScreen posts its own view work.
                getHolidayInfo(()-> {
                    initHolidayScreen();
                    return null;
                });
            }
        }
    }

    /**
     * Fills each of the four content rows with empty placeholder layouts; does nothing when the
     * fragment's view has not been created.
     */
    void openHolidayScreen() {
        if(this.getView() != null) {
            LinearLayout featuredOffersLayout = (LinearLayout) this.getView().findViewById(R.id.featuredOffersContent);
            controller.inflationController.createEmptyFeaturedOffers(featuredOffersLayout);
            LinearLayout layout = this.getView().findViewById(R.id.featuredRetailersContent);
            controller.inflationController.createEmptyFeaturedStores(layout);
            LinearLayout topDealsLayout = this.getView().findViewById(R.id.topDealsContent);
            controller.inflationController.createEmptyDealLayouts(topDealsLayout);
            LinearLayout topCouponsLayout = this.getView().findViewById(R.id.topCouponsContent);
            controller.inflationController.createTopCouponLayout(topCouponsLayout);
        }

    }

    /**
     * Called on the network thread after holidayInfo is set. It parses the JSON and stores the
     * four arrays, then waits for controller.networkController.getSavedData before posting all
     * view building to the UI thread. If parsing fails before Retailers is read, holidayStores
     * stays null and the next onStart retries the whole load.
     */
    public void initHolidayScreen() {
        try {
            if (this.getView() != null) {
                JSONObject holidayInfo = new JSONObject(this.holidayInfo);
                String bannerUrl = holidayInfo.getString("HolidayBannerUrl");
                if(!bannerUrl.contains("http")) {
                    bannerUrl = "https:" + bannerUrl;
                }
                ImageView holidayBanner = (ImageView) this.getView().findViewById(R.id.bannerView);
                controller.inflationController.getImageURL(bannerUrl, holidayBanner);
                holidayStores = holidayInfo.getJSONArray("Retailers");
                holidayDeals = holidayInfo.getJSONArray("Deals");
                holidayCoupons = holidayInfo.getJSONArray("Coupons");
                holidayOffers = holidayInfo.getJSONArray("Offers");
                controller.networkController.getSavedData(()-> {
                    this.controller.runOnUiThread(() -> {
                        // The fragment may have lost its view while the saved-data request was
                        // running, so every UI step is skipped in that case.
                        if (this.getView() == null) return;
                        LinearLayout holidayRetailerLayout = (LinearLayout) this.getView().findViewById(R.id.featuredRetailersContent);
                        if (holidayRetailerLayout != null) {
                            // Clears the placeholder rows added by openHolidayScreen before real
                            // retailer rows are added.
                            holidayRetailerLayout.removeAllViews();
                            View storeProgBar = this.getView().findViewById(R.id.progressBar);
                            if(storeProgBar != null) {
                                storeProgBar.setVisibility(View.GONE);
                            }
                            try {
                                for (int i = 0; this.holidayStores != null && i < this.holidayStores.length(); i++) {
                                    if (this.holidayStores.getJSONObject(i) != null) {
                                        Retailer r = this.controller.parseRetailer(this.holidayStores.getJSONObject(i), this.controller);
                                        View fStoreLayout = this.controller.inflationController.createFeaturedStoreLayout(r);
                                        ImageView logoImage = fStoreLayout.findViewById(R.id.storeLogo);
                                        this.controller.inflationController.getImage(r.getLogoUrl(), logoImage , r.getInternalName() );
                                        holidayRetailerLayout.addView(fStoreLayout);
                                        // The first item in the row stays flush left and each
                                        // later one gets a 25-pixel left margin as spacing; the
                                        // same pattern repeats for deals below.
                                        if (i > 0) {
                                            LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) fStoreLayout.getLayoutParams();
                                            lps.leftMargin = 25;
                                            fStoreLayout.setLayoutParams(lps);
                                        }
                                    }
                                }

                                LinearLayout offerLayout;
                                // Offers are shown only when there are more than two; with zero to
                                // two the whole featured-offers section is hidden in the else
                                // branch.
                                if (holidayOffers.length() > 2) {
                                    offerLayout = (LinearLayout) this.getView().findViewById(R.id.featuredOffersContent);
                                    LinearLayout.LayoutParams oParams = (LinearLayout.LayoutParams) offerLayout.getLayoutParams();
                                    offerLayout.setLayoutParams(oParams);
                                    offerLayout.removeAllViews();
                                    // True only when there are exactly three offers. With three,
                                    // an offer that has no real InternalName goes to the else
                                    // branch as an in-app shortcut. With four or more, such offers
                                    // are skipped entirely and only retailer offers are added.
                                    boolean firstO = holidayOffers.length() <= 3;
                                    for (int i = 0; i < holidayOffers.length(); i++) {
                                        try {
                                            View offerItem = this.controller.inflationController.createFeaturedOfferLayout(holidayOffers.getJSONObject(i));
                                            JSONObject offer = holidayOffers.getJSONObject(i);
                                            String description;
                                            // A missing InternalName and the literal text "null"
                                            // both count as no retailer name.
                                            if (!firstO || (offer.has("InternalName") && !offer.getString("InternalName").equals("null"))) {
                                                if (offer.has("InternalName") && !offer.getString("InternalName").equals("null")) {
                                                    offerLayout.addView(offerItem);
                                                    LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) offerItem.getLayoutParams();
                                                    lps.leftMargin = 25;
                                                    offerItem.setLayoutParams(lps);
                                                    // The touch handler is attached only after
                                                    // controller.getRetailer's callback runs. On tap,
                                                    // the retailer is read from retailerReturnMapper
                                                    // under the same RetailerID.
                                                    if (offer.has("RedirectUrl")) {
                                                        final int retID = offer.getInt("RetailerID");
                                                        controller.getRetailer(retID, () -> {
                                                            // Returns true for every touch event so the item
                                                            // consumes it, but acts only on ACTION_UP, i.e. when
                                                            // the finger lifts.
                                                            offerItem.setOnTouchListener((v, m) -> {
                                                                if (m.getAction() == MotionEvent.ACTION_UP) {
                                                                    try {
                                                                        JSONObject obj = controller.networkController.retailerReturnMapper.get(retID).getJSONObject("RetailerInfo");
                                                                        Retailer r = controller.parseRetailer(obj, controller);
                                                                        // A logged-in user gets a shopping_click analytics
                                                                        // event and the retailer's redirect URL in the web
                                                                        // view. Anyone else is sent to the retailer's page
                                                                        // instead.
                                                                        if (controller.getLoggedIn()) {
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putString("origin", "app");
                                                                                bundle.putString("click_type", "other");
                                                                                bundle.putString("cash_back_eligible", "yes");
                                                                                bundle.putString("store", r.getStoreName());
                                                                                // OfferId is optional; when it is absent or not an
                                                                                // integer the event is logged without it.
                                                                                try {
                                                                                    bundle.putInt("offer_id", offer.getInt("OfferId"));
                                                                                } catch(Exception e) {}
                                                                                this.controller.logFirebaseWithParams("shopping_click", bundle);
                                                                                this.controller.initWebView(r.getRedirectUrl(), r, false, false, null, null);
                                                                        } else {
                                                                            this.controller.initRetailer(r, true);
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                                return true;
                                                            });
                                                            return null;
                                                        });
                                                    }
                                                }
                                            } else {
                                                offerLayout.addView(offerItem);
                                                LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) offerItem.getLayoutParams();
                                                lps.leftMargin = 25;
                                                offerItem.setLayoutParams(lps);
                                                // The description is captured for the tap handler; a
                                                // description not listed in the switch makes the tap
                                                // do nothing beyond performClick.
                                                description = offer.getString("OfferDescription");
                                                offerItem.setOnTouchListener((v, m) -> {
                                                    int currAction = m.getAction();
                                                    if (currAction == MotionEvent.ACTION_UP) {
                                                        switch (description) {
                                                            case "Hot Deals Featured Offer":
                                                                this.controller.initAllDeals(true, false, true);
                                                                break;
                                                            case "Refer-A-Friend Featured Offer":
                                                                this.controller.initRefer(false);
                                                                break;
                                                            case "Gift Card Bonus Featured Offer":
                                                                this.controller.initWebView("https://www.befrugal.com/creditcards/", null, true, false, null, null);
                                                                break;
                                                            case "Bonus Cash Back Featured Offer":
                                                                this.controller.initFeaturedBCB(true, false, false);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        // Because the listener consumes the touch,
                                                        // performClick is called so click handling and
                                                        // accessibility events still fire.
                                                        v.performClick();
                                                    }
                                                    return true;
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    this.getView().findViewById(R.id.featuredOffersView).setVisibility(View.GONE);
                                }
                                LinearLayout allDealsLayout = (LinearLayout) this.getView().findViewById(R.id.topDealsContent);
                                // Removes the placeholder deal layouts before the batched request
                                // completes.
                                allDealsLayout.removeAllViews();
                                // Builds a comma-separated RetailerID list in deal order, for
                                // example RetailerIDs 12 and 40 give "12,40"; a deal whose ID
                                // cannot be read is logged and left out.
                                String retailerIDs = "";
                                for (int i = 0; i < holidayDeals.length(); i++) {
                                    try {
                                        int id = holidayDeals.getJSONObject(i).getInt("RetailerID");
                                        if(i>0) {
                                            retailerIDs = retailerIDs + "," + id;
                                        } else {
                                            retailerIDs = retailerIDs + id;
                                        }
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Holds the same JSONObject instances as holidayDeals, since
                                // getJSONObject returns the stored object. The retailer info
                                // attached in getBatchedDealRetailers therefore shows up in
                                // holidayDeals itself.
                                ArrayList<JSONObject> deals = new ArrayList<>();
                                for (int i=0; i<holidayDeals.length(); i++) {
                                    if (holidayDeals.getJSONObject(i).has("RetailerID"))
                                        deals.add(holidayDeals.getJSONObject(i));
                                }
                                // The callback runs on the batch request's worker thread. Each
                                // deal row is posted separately to the UI thread, with j as an
                                // effectively final copy of i for the lambda.
                                getBatchedDealRetailers(deals, retailerIDs, ()-> {
                                    for(int i=0; i<holidayDeals.length(); i++) {
                                        final int j=i;
                                        this.controller.runOnUiThread(() -> {
                                            try {
                                                View dealLayout = this.controller.inflationController.createTopDealLayout(this.holidayDeals.getJSONObject(j));
                                                allDealsLayout.addView(dealLayout);
                                                if (j > 0) {
                                                    LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) dealLayout.getLayoutParams();
                                                    lps.leftMargin = 25;
                                                    dealLayout.setLayoutParams(lps);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    }
                                    return null;
                                });



                                LinearLayout couponLayout = (LinearLayout) this.getView().findViewById(R.id.topCouponsContent);
                                couponLayout.removeAllViews();
                                // The controller's copy-box list is emptied before the coupon rows
                                // are rebuilt.
                                controller.copyBoxes.clear();
                                for (int i = 0; this.holidayCoupons != null && i < this.holidayCoupons.length(); i++) {
                                    try {
                                        // Coupons whose InternalName is "amazon" are not shown; a
                                        // coupon without InternalName throws here and is only
                                        // logged.
                                        if(!this.holidayCoupons.getJSONObject(i).getString("InternalName").equals("amazon")) {
                                            View couponLayoutItem = this.controller.inflationController.createTopCouponLayout(this.holidayCoupons.getJSONObject(i));
                                            couponLayout.addView(couponLayoutItem);
                                        // Coupons stack vertically, so spacing is a 30-pixel top
                                        // margin instead of a left margin.
                                        if (i > 0) {
                                            LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) couponLayoutItem.getLayoutParams();
                                            lps.topMargin = 30;
                                            couponLayoutItem.setLayoutParams(lps);
                                        }
                                    }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                this.controller.initSearch(this.getView());
                                // "See all" opens the full holiday deal list built from the same
                                // holidayDeals array, acting only when the finger lifts.
                                this.getView().findViewById(R.id.seeAllDeals).setOnTouchListener((v, m) -> {
                                    int currAction = m.getAction();
                                    if (currAction == MotionEvent.ACTION_UP) {
                                        try {
                                            controller.initHolidayDeals(holidayDeals, false);
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }
                                        v.performClick();
                                    }
                                    return true;
                                });
                                // Content has rendered, so any earlier bad-connection banner is
                                // hidden.
                                View badConnectionBanner = this.getView().findViewById(R.id.badConnectionBanner);
                                if(badConnectionBanner != null) {
                                    badConnectionBanner.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // Runs even when the retailer row is missing or rendering threw, so the
                        // master progress bar is always removed once saved data has returned.
                        this.controller.removeMasterProgBar();
                    });
                    return null;
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the batch lookup on a new thread and attaches the i-th returned object to the i-th deal
     * as "RetailerInfo", so results are matched by position only. Response entries beyond the size
     * of deals throw inside the loop and are only logged. A null or "null" response attaches
     * nothing, but the callback still runs. If the connection or parse throws, the callback is
     * never called.
     */
    private void getBatchedDealRetailers(ArrayList<JSONObject> deals, String ids, Callable<Void> getNewData) {
        // Preferences are read on the caller's thread and passed into the request builder.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        Thread network = new Thread(() -> {
            try {
                String url = this.controller.wsURLBase + "GetBatchedRetailerInfo";
                HttpsURLConnection c = controller.networkController.createHttpsUrlConnectionPostBatch(url, ids, prefs);
                String jsonStr = controller.networkController.getResponseString(c);
                JSONArray arr = new JSONArray();
                if (jsonStr != null && !jsonStr.equals("null")) {
                    arr = new JSONArray(jsonStr);
                }
                // attach each returned retailer info to the deal at the same index
                for(int i=0; i<arr.length(); i++) {
                    try {
                        JSONObject obj = arr.getJSONObject(i);
                        JSONObject dealData = deals.get(i);
                        dealData.put("RetailerInfo", obj);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // The connection is closed only after the response has been read and merged.
                c.disconnect();
                // The callback is invoked on this worker thread, after every deal has its retailer
                // info attached.
                if (getNewData != null) {
                    getNewData.call();
                }
            } catch (Exception e) {
                System.err.println("Couldn't get retailer info: ");
                e.printStackTrace();
            }
        });
        network.start();
    }

    /**
     * Fetches the holiday JSON on a new thread. When no connection can be created, it shows the
     * bad-connection message with a retry that calls this method again with the same callback. On
     * success it stores the response and calls getUIData on the worker thread. Exceptions are
     * logged and the callback is not called.
     */
    public void getHolidayInfo(final Callable<Void> getUIData) {
        Thread t = new Thread(new Runnable( ) {
            @Override
            public void run() {
                try {
                    String url = controller.wsURLBase + "GetHolidayInformation";
                    HttpsURLConnection c = controller.networkController.createHttpsUrlConnectionPost(url, null, true);
                    if(c == null) {
                        controller.showBadConnectionMessage(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                getHolidayInfo(getUIData);
                                return null;
                            }
                        });
                    } else {
                        // The response is stored before the callback runs, so initHolidayScreen,
                        // running on the same thread, reads the new value.
                        holidayInfo = controller.networkController.getResponseString(c);
                        getUIData.call();
                    }
                } catch (Exception e) {
                    System.err.println("Failed to get featured stores: " + e.getMessage() );
                    e.printStackTrace( );
                }
            }
        });
        t.start();
    }
}
