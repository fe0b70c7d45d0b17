/*
 * Shows one retailer's page as a fragment. The page has a header with the logo, name, cash-back
 * rate and favorite star, shop or login buttons, a retailer message shown at most once, and a list
 * of offers fetched from the network. The constructor and onResume store the retailer id under the
 * CurrentRetailer preference. onViewCreated binds the header through initRetailerPage, then
 * showRetailerPage starts a GetCouponsTask, whose network callbacks pass the coupon JSON to
 * displayRetailerCoupons and fill the category chips through addCategoryItem. For non-restaurants,
 * displayRetailerCoupons splits offers into an online list and a two-column deals table built by
 * initDealsTab; numOnline and numDeals decide whether the tab bar shows. When nothing came back,
 * two of its three branches show a placeholder card from createDummyCoupon, and view work from
 * background threads is posted through controller.runOnUiThread.
 */
package cii.befrugalandroidapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONObject;

/**
 * A MainFragment subclass that relies on the inherited controller, layoutId and tag fields and on
 * getView(). Most methods first check that controller and the view exist, and quietly do nothing
 * when either is missing.
 */
public class RetailerFragmentController extends MainFragment {

    /**
     * Compared with controller.amazonId in initRetailerPage and showRetailerPage: while the two
     * differ, the full header is bound and coupons are loaded. It starts at -1.
     */
    int currentRetailerId = -1;
    /**
     * The retailer being shown, set only by the two-argument constructor; the no-argument
     * constructor leaves it null.
     */
    Retailer retailer;
    /**
     * Records whether the header was last bound for a logged-in user; onResume compares it with
     * the current login state.
     */
    boolean curLayoutLoggedIn = true;
    /**
     * Pull-to-refresh container around the online coupon list. Pulling it reloads all coupons, and
     * displayRetailerCoupons stops its spinner at the end.
     */
    SwipeRefreshLayout refreshLayout;
    /**
     * Same role as refreshLayout but for the deals container; both start the same reload.
     */
    SwipeRefreshLayout swipeRefreshDeals;

    /**
     * Counts of offers queued for the online list and for the deals table during the last
     * displayRetailerCoupons run. They are reset to 0 at its start, raised on its background
     * thread, and read on the UI thread afterwards to label and show the tabs.
     */
    int numOnline = 0;
    int numDeals = 0;


    /**
     * No-argument constructor that leaves controller and retailer unset; onResume and onStart
     * check controller for null before touching it.
     */
    public RetailerFragmentController(){}

    /**
     * Builds the page for one retailer and picks the layout by login state. The logged-in layout
     * is the one handed to super, and layoutId is then replaced with the logged-out variant when
     * the user is not logged in.
     */
    public RetailerFragmentController(FragmentController controller, Retailer retailer) {

        super(R.layout.retailer_coupon_layout_tabbed, "Retailer", controller);
        this.controller = controller;
        this.retailer = retailer;

        // The retailer id goes under the shared CurrentRetailer key at once, before any view
        // exists; apply updates the in-memory preferences immediately and writes to disk in the
        // background.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("CurrentRetailer", this.retailer.getRetailerId());
        editor.apply();

        // Shown here and hidden again by controller.removeMasterProgBar at the end of
        // displayRetailerCoupons.
        this.controller.masterProgBar.setVisibility(View.VISIBLE);

        if (this.controller.getLoggedIn()) {
            layoutId = R.layout.retailer_coupon_layout_tabbed;
        } else {
            layoutId = R.layout.retailer_coupon_layout_tabbed_loggedout;
        }

        // tag is also what onStart copies into controller.currentPage.
        tag = "Retailer";

    }

    /**
     * Restores this retailer's shared controller state each time the fragment comes back to the
     * front.
     */
    @Override
    public void onResume() {
        super.onResume();
        System.out.println("RESUME RETAILER");
        if (controller != null){
            // Shows the progress bar when the header was last bound for a logged-out user and the
            // user is now logged in.
            if (!curLayoutLoggedIn && controller.getLoggedIn()){
                controller.masterProgBar.setVisibility(View.VISIBLE);
            }
            // The CurrentRetailer key is shared, so it is written again here: constructing another
            // RetailerFragmentController after this one would have overwritten it with that other
            // retailer's id.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("CurrentRetailer", retailer.getRetailerId());
            editor.apply();
            // Bottom menu and menu drawer are rebuilt through the controller on every resume.
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }

    }

    /**
     * Records navigation: the page that was current becomes prevPage and this fragment's tag,
     * Retailer, becomes currentPage. If onStart runs twice with no other page starting in between,
     * prevPage also ends up as Retailer.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (controller != null) {
            controller.prevPage = controller.currentPage;
            controller.currentPage = tag;
        }
    }

    /**
     * Binds the page once its views exist. The order is analytics logging, then the header
     * (initRetailerPage), then the coupon load (showRetailerPage), followed by both refresh
     * gestures and a width-based layout weight tweak.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        System.out.println("VIEW CREATED RETAILER");
        if (controller != null && retailer != null)
            controller.logRetailerOpened(retailer.getStoreName());
        initRetailerPage();
        showRetailerPage(retailer);
        if (controller != null && getView() != null && retailer != null) {
            controller.addRetailerInfoLog(retailer.getRetailerId());

            refreshLayout = getView().findViewById(R.id.swipeRefreshOnline);
            if (refreshLayout != null) {
                refreshLayout.setColorSchemeColors(Color.parseColor("#2196F3"));
                // Pulling down starts a fresh coupon load through showRetailerPage; the spinner is
                // turned off at the end of displayRetailerCoupons, not here.
                refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        showRetailerPage(retailer);
                    }
                });
            }

            // The deals container gets its own refresh listener with the same reload action and
            // the same color.
            swipeRefreshDeals = getView().findViewById(R.id.swipeRefreshDeals);
            if (swipeRefreshDeals != null) {
                swipeRefreshDeals.setColorSchemeColors(Color.parseColor("#2196F3"));
                swipeRefreshDeals.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        showRetailerPage(retailer);
                    }
                });
            }

            // Widens endContent on narrow screens by raising its layout weight. Width in dp is
            // pixels divided by density: 1080 px at density 3.0 gives 360 dp, which falls in the
            // 350 to 375 band and gets weight 3.5. At 400 dp or more the weight stays as the
            // layout defines it.
            View wrapper = getView().findViewById(R.id.endContent);
            if (wrapper != null) {
                // Guards the division below against a zero density.
                if (controller.screenDensity > 0) {
                    float screenWidth_dp = controller.screenWidth / controller.screenDensity;
                    if (screenWidth_dp > 0) {
                        // This cast holds only while endContent sits directly inside a
                        // LinearLayout; any other parent type would throw ClassCastException.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wrapper.getLayoutParams();
                        if (screenWidth_dp < 350)
                            params.weight = 4.0f;
                        else if (screenWidth_dp < 375)
                            params.weight = 3.5f;
                        else if (screenWidth_dp < 400)
                            params.weight = 2.7f;
                        wrapper.setLayoutParams(params);
                    }
                }
            }
        }
    }

    /**
     * Binds the header: logo, title, cash-back text, favorite star, shop and login buttons, terms
     * links, and the retailer's message dialog, shown at most once per retailer id. Which actions
     * the buttons get depends on login state and on whether the retailer is a restaurant with or
     * without a cash-back rate.
     */
    public void initRetailerPage(){

        // Early exit when controller or view is missing, or when currentRetailerId equals
        // controller.amazonId. In the last case only the logo and the shop-in-browser button are
        // bound, and the rest of the header keeps its inflated state.
        if (controller == null || getView() == null || currentRetailerId == controller.amazonId) {
            if (controller != null && getView() != null){
                ImageView mainLogo = getView().findViewById(R.id.retailerMainLogo);
                // This path loads the logo with getImage, while the full path below uses
                // getImageNoGlide.
                controller.inflationController.getImage(retailer.getLogoUrl(), mainLogo, retailer.getInternalName());

                View shopInBrowser = getView().findViewById(R.id.shopInBrowserButton);
                if (shopInBrowser != null)
                    shopInBrowser.setOnTouchListener(new View.OnTouchListener() {
                        // Consumes every touch and acts only on release. It opens a simple in-app
                        // web page whose address carries the user token from
                        // networkController.getBFUser as a query parameter.
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                String userToken = controller.networkController.getBFUser();
                                controller.initSimpleWeb("https://www.cashback-portal.example/coupons/cashbacksignuppopup/nu/?rtr=2105&usertoken="+userToken);
                            }
                            return true;
                        }
                    });
            }
            return;
        }

        // One preferences instance serves both the favorite star and the record of retailer
        // messages already shown.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());

        // The full shopping header is used for non-restaurants and for restaurants with a
        // non-empty cash-back rate. Restaurants without a rate take the else branch, which binds
        // shop and favorite the same way for both login states.
        if (retailer != null && (!retailer.getIsRestaurant() || (retailer.getCashbackRate() != null && !retailer.getCashbackRate().isEmpty()))) {

            // Logged in: the shop button points at the retailer's domain over https, and both the
            // terms link and the whole cash-back wrapper open the retailer's terms.
            if (controller.getLoggedIn()) {
                curLayoutLoggedIn = true;
                View shopButton = getView().findViewById(R.id.shopButton);
                String shopLinkFilled = "https://" + retailer.getDomain();
                controller.inflationController.setDealsClick(shopButton, shopLinkFilled, retailer);
                View couponTerms = getView().findViewById(R.id.termsLink);
                View couponTermsWrapper = getView().findViewById(R.id.cashbackWrapper);

                // The same terms action goes on the small link and on the larger cashbackWrapper,
                // so a tap on either opens it.
                controller.setTermsClick(couponTerms, retailer.getInternalName(), retailer.getRetailerId(), -1, null, "Retailer");
                controller.setTermsClick(couponTermsWrapper, retailer.getInternalName(), retailer.getRetailerId(), -1, null, "Retailer");

            } else {
                // Logged out: the login button and its container both start the login flow on
                // release, so a tap anywhere on the container works.
                curLayoutLoggedIn = false;

                View login = getView().findViewById(R.id.loginButton);
                if (login != null)
                    login.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                controller.initLogin(true, false);
                                // performClick keeps the view's standard click and accessibility
                                // handling in step with this custom touch listener, which returns
                                // true and so consumes every event.
                                v.performClick();
                            }
                            return true;
                        }
                    });

                View loginContainer = getView().findViewById(R.id.loginContainer);
                if (loginContainer != null)
                    loginContainer.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                controller.initLogin(true, false);
                                v.performClick();
                            }
                            return true;
                        }
                    });
            }

            // When logged in, shopButton is passed to setDealsClick a second time, now with the
            // retailer's redirect URL instead of the domain link. When logged out, it only starts
            // the login flow.
            View shopInBrowser = getView().findViewById(R.id.shopButton);
            if (controller.getLoggedIn()) {
                curLayoutLoggedIn = true;
                controller.inflationController.setDealsClick(shopInBrowser, retailer.getRedirectUrl(), retailer);
            } else {
                curLayoutLoggedIn = false;
                if (shopInBrowser != null)
                    shopInBrowser.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) { controller.initLogin(true, false);
                                v.performClick();
                            }
                            return true;
                        }
                    });
            }


            // The favorite star is bound in both branches, reading and storing its state through
            // sharedPref.
            final ImageView fav = getView().findViewById(R.id.favorite);
            controller.inflationController.setFavoriteNoText(retailer, fav, sharedPref);


        } else {
            // Restaurant with no cash-back rate: curLayoutLoggedIn mirrors the current login
            // state, and the shop button gets the redirect URL whether or not the user is logged
            // in.
            curLayoutLoggedIn = controller.getLoggedIn();

            final ImageView fav = getView().findViewById(R.id.favorite);
            controller.inflationController.setFavoriteNoText(retailer, fav, sharedPref);
            View shopInBrowser = getView().findViewById(R.id.shopButton);
            controller.inflationController.setDealsClick(shopInBrowser, retailer.getRedirectUrl(), retailer);
            // The null checks let this run against a layout that lacks the login button or its
            // container.
            View login = getView().findViewById(R.id.loginButton);
            if (login != null)
                login.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            controller.initLogin(true, false);
                            v.performClick();
                        }
                        return true;
                    }
                });
            View loginContainer = getView().findViewById(R.id.loginContainer);
            if (loginContainer != null)
                loginContainer.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            controller.initLogin(true, false);
                            v.performClick();
                        }
                        return true;
                    }
                });
        }

        // The message shows only when it is non-empty and not the literal text null in any letter
        // case.
        if (retailer.getMessage() != null && !retailer.getMessage().isEmpty() && !retailer.getMessage().equalsIgnoreCase("null")) {

            // Retailer ids whose message was already shown are stored as a comma-separated list
            String readRetailers = sharedPref.getString("RetailersMessagePreviouslyShown", "");
            // Ids are stored comma-separated. Splitting the empty default gives one empty element,
            // which the isEmpty check below skips instead of parsing; a stored 12,40 gives 12 and
            // 40.
            String[] readRetailersList = readRetailers.split(",");

            boolean previouslyShown = false;

            if (readRetailersList.length > 0 && !readRetailersList[0].isEmpty())
                for (int i = 0; i < readRetailersList.length; i++) {
                    int curRetailer = Integer.parseInt(readRetailersList[i]);
                    if (curRetailer == retailer.getRetailerId()) {
                        previouslyShown = true;
                        break;
                    }
                }

            // First time for this retailer: the id is appended before the dialog opens, so it
            // counts as shown even if the dialog is never dismissed. With 12,40 stored and
            // retailer 7 the value becomes 12,40,7, and an empty value becomes just 7, with no
            // leading comma.
            if (!previouslyShown) {

                SharedPreferences.Editor editor = sharedPref.edit();

                if (readRetailers.isEmpty())
                    editor.putString("RetailersMessagePreviouslyShown", String.valueOf(retailer.getRetailerId()));
                else
                    editor.putString("RetailersMessagePreviouslyShown", readRetailers + "," + retailer.getRetailerId());

                editor.apply();

                // The dialog is built on the controller activity with no title bar and cannot be
                // cancelled by back or an outside tap; only its dismiss button closes it.
                final Dialog dialog = new Dialog(controller);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.retailer_message_dialog);
                dialog.setCancelable(false);
                TextView message = dialog.findViewById(R.id.messageText);
                if (message != null)
                    message.setText(retailer.getMessage());

                View dismissButton = dialog.findViewById(R.id.dismiss_button);
                if (dismissButton != null)
                    dismissButton.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {

                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                dialog.cancel();
                                v.performClick();
                            }
                            return true;
                        }
                    });

                dialog.show();
            }
        }

        // Store names of a single word are limited to one line, and multi-word names keep the
        // layout's limit. The name is trimmed and split on whitespace, so " Best Shop " counts as
        // two words.
        TextView storeTitle = getView().findViewById(R.id.generalViewTitle);

        String tempStoreName = retailer.getStoreName();

        if (tempStoreName.trim().split("\\s+").length == 1 && storeTitle != null)
            storeTitle.setMaxLines(1);

        if (storeTitle != null)
            storeTitle.setText(tempStoreName);

        ImageView mainLogo = getView().findViewById(R.id.retailerMainLogo);
        // On this path the logo is loaded with getImageNoGlide.
        controller.inflationController.getImageNoGlide(retailer.getLogoUrl(), mainLogo, retailer.getInternalName());

        // The cash-back text is hidden when the rate is null or blank, or when the view is
        // missing. Logged-in users then also lose the activation checkmark and the terms link.
        String cashbackRate = retailer.getCashbackRate();
        TextView cashbackView = getView().findViewById(R.id.cashbackText);
        if (cashbackRate == null || cashbackRate.trim().isEmpty() || cashbackView == null) {
            if (cashbackView != null) cashbackView.setVisibility(View.GONE);
            if (controller.getLoggedIn()) {
                View checkmark = getView().findViewById(R.id.activatedCheckmark);
                if (checkmark != null) checkmark.setVisibility(View.GONE);
                View termsLink = getView().findViewById(R.id.termsLink);
                if (termsLink != null)
                    termsLink.setVisibility(View.GONE);
            }
        }
        else {
            // Shortens the rate text: "Up to 5% Cash Back" becomes "up to 5% " (the phrase removed
            // and Up lowered), and "5% Cash Back" becomes "5% Back".
            if (cashbackRate.contains("Up to")) {
                cashbackRate = cashbackRate.replace("Cash Back","")
                        .replace("Up to","up to");
            } else {
                cashbackRate = cashbackRate.replace("Cash Back","Back");
            }

            cashbackView.setText(cashbackRate);
        }
    }

    /**
     * Starts a coupon load unless the controller or view is missing or currentRetailerId equals
     * controller.amazonId. Each call creates a new GetCouponsTask, because an AsyncTask instance
     * can be executed only once.
     */
    private void showRetailerPage(final Retailer retailer){
        if (controller != null && getView() != null && currentRetailerId != controller.amazonId) {

            GetCouponsTask task = new GetCouponsTask(retailer);
            task.execute();
        }
    }

    /**
     * Renders fetched offers in one of three ways: non-restaurants on a background thread with
     * online and deals tabs, restaurants with a cash-back rate as one plain list, and other
     * restaurants as one list with tappable code offers. Afterwards the refresh spinners stop and
     * the master progress bar is removed.
     */
    public void displayRetailerCoupons(final Retailer retailer, final ArrayList<JSONObject> coupons){
        if (retailer == null || getView() == null)
            return;
        // Non-restaurants: offers are sorted into the online list and the deals table, and the tab
        // bar switches between them.
        if (!retailer.getIsRestaurant()) {


            final LinearLayout onlinePopupLayout = getView().findViewById(R.id.onlinePopupLayout);
            final ArrayList<JSONObject> dealsList = new ArrayList<>();

            if (onlinePopupLayout != null) {

                // The list is cleared and the counters reset first, so a pull-to-refresh replaces
                // the offers instead of appending to them.
                onlinePopupLayout.removeAllViews();

                numOnline = 0;
                numDeals = 0;
                // Coupon views are built off the UI thread, and each change to attached views is
                // posted with runOnUiThread. The posts run in the order made, so the tab update
                // posted after the loop finds every online coupon already added.
                new Thread(new Runnable() {
                    public void run() {
                        for (int i = 0; i < coupons.size(); i++) {

                            try {

                                final int index = i;
                                // MobileClassification.Name sorts each offer into Deal,
                                // OnlineCoupon or another type, while the numeric Classification
                                // picks the button label. A missing key throws JSONException,
                                // which the outer catch logs, skipping only this coupon.
                                final String type = coupons.get(i).getJSONObject("MobileClassification").getString("Name");
                                final int classification = coupons.get(i).getInt("Classification");
                                final View curView = controller.inflationController.createGeneralCouponLayout(coupons.get(i), retailer, false, null, onlinePopupLayout);

                                // Deals are collected for the table and never enter the online
                                // list.
                                if (type.equals("Deal")) {
                                    dealsList.add(coupons.get(i));
                                    numDeals++;
                                } else {
                                    // Every non-deal offer gets its button configured, but only
                                    // OnlineCoupon offers are added to the list below.
                                    final TextView buttonView = curView.findViewById(R.id.dealButtonText);

                                    controller.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                // Labels by classification: 50, 52, 70 and 71 give
                                                // Print with the print background; 25, 55 and 75
                                                // give Sign Up; 77 gives View Menu; 57 and 78 give
                                                // Find Location. Any other value depends on
                                                // OfferCode.
                                                if (classification == 50 || classification == 52 || classification == 70 || classification == 71) {
                                                    buttonView.setText("Print");
                                                    buttonView.setBackgroundResource(R.drawable.deal_button_print);
                                                } else if (classification == 25 || classification == 55 || classification == 75)
                                                    buttonView.setText("Sign Up");

                                                else if (classification == 77)
                                                    buttonView.setText("View Menu");

                                                else if (classification == 57 || classification == 78)
                                                    buttonView.setText("Find Location");

                                                else {
                                                    String testCode = coupons.get(index).getString("OfferCode");
                                                    // An OfferCode that is empty or the text null means
                                                    // there is no code, so the button reads Shop. If the
                                                    // key is absent, getString throws, the catch below
                                                    // logs it, and the button keeps its inflated text.
                                                    if (testCode == null || testCode.equals("null") || testCode.isEmpty())
                                                        buttonView.setText("Shop");
                                                    else {
                                                        buttonView.setText("Copy Code");

                                                        final JSONObject deal = coupons.get(index);

                                                        // Darkens the button while pressed and restores it
                                                        // on any other action. On release, for non-Printable
                                                        // offers, every box in controller.copyBoxes is reset
                                                        // to the grey uncopied style first; then this
                                                        // coupon's box turns orange with a check icon, and
                                                        // its code goes to the clipboard.
                                                        buttonView.setOnTouchListener(new View.OnTouchListener() {
                                                            public boolean onTouch(View v, MotionEvent event) {
                                                                if (event.getAction() == MotionEvent.ACTION_DOWN)
                                                                    buttonView.setBackgroundResource(R.drawable.deal_button_pressed);
                                                                else
                                                                    buttonView.setBackgroundResource(R.drawable.deal_button);

                                                                if (event.getAction() == MotionEvent.ACTION_UP) {

                                                                    if (!type.equals("Printable")) {

                                                                        // Resetting all of copyBoxes before marking this one
                                                                        // means only the most recently copied code stays
                                                                        // marked.
                                                                        for (int i = 0; i < controller.copyBoxes.size(); i++) {
                                                                            final TextView codeBox = controller.copyBoxes.get(i).findViewById(R.id.couponCode);
                                                                            codeBox.setBackground(controller.getDrawable(R.drawable.coupon_code));
                                                                            codeBox.setTextColor(Color.parseColor("#858585"));
                                                                            ImageView copyImage = controller.copyBoxes.get(i).findViewById(R.id.copyCodeImage);
                                                                            copyImage.setImageResource(R.mipmap.copy_icon_large);
                                                                        }

                                                                        final TextView codeBox = curView.findViewById(R.id.couponCode);
                                                                        final ImageView copyImage = curView.findViewById(R.id.copyCodeImage);

                                                                        try {
                                                                            String code = deal.getString("OfferCode");
                                                                            codeBox.setBackground(controller.getDrawable(R.drawable.coupon_code_copied));
                                                                            codeBox.setTextColor(Color.parseColor("#F28A62"));
                                                                            copyImage.setImageResource(R.mipmap.check_icon_big);
                                                                            ClipboardManager clipboard = (ClipboardManager) controller.getSystemService(Context.CLIPBOARD_SERVICE);
                                                                            // The code serves as both the clip's label and its
                                                                            // text.
                                                                            ClipData clip = ClipData.newPlainText(code, code);
                                                                            clipboard.setPrimaryClip(clip);
                                                                        } catch (Exception ignored) {
                                                                        }
                                                                    }
                                                                    v.performClick();
                                                                }
                                                                return true;
                                                            }
                                                        });

                                                        TextView desc = curView.findViewById(R.id.couponTitle);
                                                        // Tapping the title opens the offer. A logged-in
                                                        // user gets a shopping_click analytics event
                                                        // carrying the offer id from parseOffer, then the
                                                        // web view at RedirectUrl with the code passed
                                                        // along; a logged-out user gets the login flow.
                                                        desc.setOnTouchListener(new View.OnTouchListener() {
                                                            public boolean onTouch(View v, MotionEvent event) {
                                                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                    try {
                                                                        String offerUrl = deal.getString("RedirectUrl");
                                                                        String offerCode = deal.getString("OfferCode");
                                                                        Coupon coupon = controller.parseOffer(deal, retailer);
                                                                        if (controller.getLoggedIn()) {

                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putString("origin", "app");
                                                                            bundle.putString("click_type", "coupon");
                                                                            bundle.putString("cash_back_eligible", "yes");
                                                                            bundle.putString("store", retailer.getStoreName());
                                                                            bundle.putString("offer_id", coupon.getOfferId());
                                                                            controller.logFirebaseWithParams("shopping_click", bundle);
                                                                            controller.initWebView(offerUrl, retailer, false, false, null, offerCode);

                                                                        } else {
                                                                            controller.initLogin(true, false);
                                                                        }

                                                                    } catch (Exception ignored) {
                                                                    }
                                                                    v.performClick();
                                                                }
                                                                return true;
                                                            }
                                                        });

                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });

                                    // Only online coupons are added to the online list
                                    if (type.equals("OnlineCoupon")) {
                                        // The 30 px top margin is set after addView, once the view
                                        // carries its parent's LinearLayout params.
                                        controller.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onlinePopupLayout.addView(curView);
                                                LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) curView.getLayoutParams();
                                                viewParams.topMargin = 30;
                                                curView.setLayoutParams(viewParams);
                                            }
                                        });

                                        // Counts views queued for the list; the loop ends before
                                        // the tab update is posted, so that update sees the final
                                        // count.
                                        numOnline++;
                                    }
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // initDealsTab builds the deals table on a thread of its own.
                        if (dealsList.size() > 0)
                            initDealsTab(dealsList);

                        controller.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // No offers at all: a placeholder card invites the user to shop
                                // the store, and the tab bar is hidden. The description adds the
                                // cash-back rate: 5% gives "Plus get 5% Cash Back", while "5% Cash
                                // Back" is used as it stands.
                                if (coupons.size() == 0) {
                                    Coupon dummyCoupon = new Coupon(retailer.getRetailerId());
                                    dummyCoupon.setAsDummy();
                                    dummyCoupon.setTitle("Find Special Offers at " + retailer.getStoreName());
                                    if (retailer.getCashbackRate() != null && !retailer.getCashbackRate().equals("null") && !retailer.getCashbackRate().isEmpty())
                                        if (retailer.getCashbackRate().contains("Cash Back"))
                                            dummyCoupon.setDescription("Plus get " + retailer.getCashbackRate());
                                        else
                                            dummyCoupon.setDescription("Plus get " + retailer.getCashbackRate() + " Cash Back");

                                    View dummyView = createDummyCoupon(dummyCoupon);

                                    if (getView() != null) {
                                        View tabContainer = getView().findViewById(R.id.tabContainer);
                                        if (tabContainer != null)
                                            tabContainer.setVisibility(View.GONE);

                                    }

                                    if (dummyView != null) {
                                        View shopnow = dummyView.findViewById(R.id.shopnowButton);
                                        if (shopnow != null) {
                                            shopnow.setOnTouchListener(new View.OnTouchListener() {
                                                public boolean onTouch(View v, MotionEvent event) {
                                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                                        // Shop now: a logged-in user logs a shopping_click
                                                        // event and opens the retailer's redirect URL in the
                                                        // web view; a logged-out user is sent to login.
                                                        if (controller.getLoggedIn()) {

                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("origin", "app");
                                                            bundle.putString("click_type", "shop_now");
                                                            bundle.putString("cash_back_eligible", "yes");
                                                            bundle.putString("store", retailer.getStoreName());
                                                            controller.logFirebaseWithParams("shopping_click", bundle);
                                                            controller.initWebView(retailer.getRedirectUrl(), retailer, false, false, null, null);

                                                        } else {
                                                            controller.initLogin(true, false);
                                                        }
                                                        v.performClick();
                                                    }
                                                    return true;
                                                }
                                            });
                                        }
                                    }


                                    LinearLayout.LayoutParams layoutParamLinear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutParamLinear.setMargins(15, 20, 15, 20);
                                    onlinePopupLayout.addView(dummyView, layoutParamLinear);
                                }

                                // The favorite star is bound again once the list is done, with the
                                // preferences fetched afresh.
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());

                                if (controller.inflationController != null && getView() != null) {
                                    final ImageView fav = getView().findViewById(R.id.favorite);
                                    controller.inflationController.setFavoriteNoText(retailer, fav, sharedPref);

                                    if (getView() != null) {
                                        final TextView onlineTab = getView().findViewById(R.id.onlineTab);
                                        final TextView dealsTab = getView().findViewById(R.id.dealsTab);

                                        if (onlineTab != null) {
                                            // The tab bar shows only when both lists have entries,
                                            // such as 3 online and 2 deals. 3 and 0, 0 and 2, or 0
                                            // and 0 all hide it.
                                            if ((numOnline > 0 && numDeals == 0) || (numDeals > 0 && numOnline == 0) || (numOnline == 0 && numDeals == 0))
                                                getView().findViewById(R.id.tabContainer).setVisibility(View.GONE);
                                            else
                                                getView().findViewById(R.id.tabContainer).setVisibility(View.VISIBLE);

                                            // A tab with entries gets a listener and a count
                                            // suffix such as " (3)"; openOnlinePopupTab and
                                            // openDealsPopupTab later look for that parenthesis.
                                            if (numOnline > 0) {
                                                setPopupTabListeners(onlineTab);
                                                onlineTab.setText(controller.getResources().getString(R.string.onlineActive) + " (" + numOnline + ")");
                                            }
                                            if (numDeals > 0) {
                                                setPopupTabListeners(dealsTab);
                                                // With deals but no online offers, the deals tab is
                                                // opened straight away instead of getting its count
                                                // label here.
                                                if (numOnline == 0)
                                                    openDealsPopupTab();
                                                else
                                                    dealsTab.setText(controller.getResources().getString(R.string.dealsInactive) + " (" + numDeals + ")");
                                            } else {
                                                // No deals: the deals tab is greyed out and gets no
                                                // listener.
                                                dealsTab.setTextColor(Color.parseColor("#CCCCCC"));
                                            }

                                        }
                                    }

                                }

                            }
                        });
                    }
                }).start();

            }
        } else if (retailer.getCashbackRate() != null && !retailer.getCashbackRate().isEmpty()) {
            // Restaurant with a cash-back rate: the tab bar and deals container are hidden and
            // only the online container is shown. Views are built and added directly on the
            // calling thread, and only the first coupon passes true as createGeneralCouponLayout's
            // flag.
            View tabContainer = getView().findViewById(R.id.tabContainer);
            if (tabContainer != null) {
                tabContainer.setVisibility(View.GONE);
                getView().findViewById(R.id.swipeRefreshOnline).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.swipeRefreshDeals).setVisibility(View.GONE);

                final LinearLayout onlinePopupLayout = getView().findViewById(R.id.onlinePopupLayout);
                String type;

                for (int i = 0; i < coupons.size(); i++) {
                    try {
                        type = coupons.get(i).getJSONObject("MobileClassification").getString("Name");
                        final int classification = coupons.get(i).getInt("Classification");
                        final View curView = controller.inflationController.createGeneralCouponLayout(coupons.get(i), retailer, i == 0, null, onlinePopupLayout);

                        final TextView buttonView = curView.findViewById(R.id.dealButtonText);

                        // Same classification labels as the online path, but offers without a code
                        // read Get Offer instead of Shop, and no tap handlers are attached.
                        if (classification == 50 || classification == 52 || classification == 70 || classification == 71) {
                            buttonView.setText("Print");
                            buttonView.setBackgroundResource(R.drawable.deal_button_print);
                        } else if (classification == 25 || classification == 55 || classification == 75)
                            buttonView.setText("Sign Up");

                        else if (classification == 77)
                            buttonView.setText("View Menu");

                        else if (classification == 57 || classification == 78)
                            buttonView.setText("Find Location");

                        else {
                            String testCode = coupons.get(i).getString("OfferCode");
                            if (testCode == null || testCode.equals("null") || testCode.isEmpty())
                                buttonView.setText("Get Offer");
                            else {
                                buttonView.setText("Copy Code");
                            }
                        }

                        onlinePopupLayout.addView(curView);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {

            // Restaurant without a cash-back rate: all offers go into one list on the calling
            // thread, as in the branch above. Code offers also get a title tap handler, and an
            // empty result shows the placeholder card.
            final LinearLayout onlinePopupLayout = getView().findViewById(R.id.onlinePopupLayout);

            if (onlinePopupLayout != null) {
                String type;
                for (int i = 0; i < coupons.size(); i++) {

                    try {

                        type = coupons.get(i).getJSONObject("MobileClassification").getString("Name");
                        final int classification = coupons.get(i).getInt("Classification");
                        final View curView = controller.inflationController.createGeneralCouponLayout(coupons.get(i), retailer, false, null, onlinePopupLayout);
                        final TextView buttonView = curView.findViewById(R.id.dealButtonText);

                        if (classification == 50 || classification == 52 || classification == 70 || classification == 71) {
                            buttonView.setText("Print");
                            buttonView.setBackgroundResource(R.drawable.deal_button_print);
                        } else if (classification == 25 || classification == 55 || classification == 75)
                            buttonView.setText("Sign Up");

                        else if (classification == 77)
                            buttonView.setText("View Menu");

                        else if (classification == 57 || classification == 78)
                            buttonView.setText("Find Location");

                        else {
                            String testCode = coupons.get(i).getString("OfferCode");
                            if (testCode == null || testCode.equals("null") || testCode.isEmpty())
                                buttonView.setText("Get Offer");
                            else {
                                buttonView.setText("Copy Code");


                                final JSONObject deal = coupons.get(i);
                                TextView desc = curView.findViewById(R.id.couponTitle);
                                // The analytics offer id comes straight from the deal's OfferId
                                // key; when that key is missing, the event is still logged without
                                // it.
                                desc.setOnTouchListener(new View.OnTouchListener() {
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            try {
                                                String offerUrl = deal.getString("RedirectUrl");
                                                String offerCode = deal.getString("OfferCode");
                                                if (controller.getLoggedIn()) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("origin", "app");
                                                    bundle.putString("click_type", "coupon");
                                                    bundle.putString("cash_back_eligible", "yes");
                                                    bundle.putString("store", retailer.getStoreName());
                                                    try {
                                                        bundle.putString("offer_id", deal.getString("OfferId"));
                                                    } catch (Exception ignored){}
                                                    controller.logFirebaseWithParams("shopping_click", bundle);
                                                    controller.initWebView(offerUrl, retailer, false, false, null, offerCode);

                                                } else {
                                                    controller.initLogin(true, false);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            v.performClick();
                                        }
                                        return true;
                                    }
                                });

                            }
                        }

                        onlinePopupLayout.addView(curView);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Same placeholder card and shop-now handling as on the online path.
                if (coupons.size() == 0) {
                    Coupon dummyCoupon = new Coupon(retailer.getRetailerId());
                    dummyCoupon.setAsDummy();
                    dummyCoupon.setTitle("Find Special Offers at " + retailer.getStoreName());
                    if (retailer.getCashbackRate() != null && !retailer.getCashbackRate().equals("null") && !retailer.getCashbackRate().isEmpty())
                        if (retailer.getCashbackRate().contains("Cash Back"))
                            dummyCoupon.setDescription("Plus get " + retailer.getCashbackRate());
                        else
                            dummyCoupon.setDescription("Plus get " + retailer.getCashbackRate() + " Cash Back");

                    View dummyView = createDummyCoupon(dummyCoupon);

                    View tabContainer = getView().findViewById(R.id.tabContainer);
                    if (tabContainer != null)
                        tabContainer.setVisibility(View.GONE);

                    View shopnow = dummyView.findViewById(R.id.shopnowButton);
                    if (shopnow != null) {
                        shopnow.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    if (controller.getLoggedIn()) {

                                        Bundle bundle = new Bundle();
                                        bundle.putString("origin", "app");
                                        bundle.putString("click_type", "shop_now");
                                        bundle.putString("cash_back_eligible", "yes");
                                        bundle.putString("store", retailer.getStoreName());
                                        controller.logFirebaseWithParams("shopping_click", bundle);
                                        controller.initWebView(retailer.getRedirectUrl(), retailer, false, false, null, null);

                                    } else {
                                        controller.initLogin(true, false);
                                    }
                                    v.performClick();
                                }
                                return true;
                            }
                        });
                    }

                    LinearLayout.LayoutParams layoutParamLinear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParamLinear.setMargins(15, 20, 15, 20);
                    onlinePopupLayout.addView(dummyView, layoutParamLinear);
                }
            }
        }
        // Runs right after whichever branch was taken. On the non-restaurant path that is as soon
        // as the background thread starts, before its coupon views have been added.
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
        if (swipeRefreshDeals != null)
            swipeRefreshDeals.setRefreshing(false);

        // Hides the progress bar shown by the constructor or onResume.
        controller.removeMasterProgBar();
    }

    /**
     * Fills dealsTableLayout with deals, two per row. The clear is posted first and each row and
     * cell add afterwards, so they run in that order on the UI thread, while the deal views
     * themselves are created on a new background thread.
     */
    private void initDealsTab(final ArrayList<JSONObject> dealsList){
        if (getView() != null) {
            final TableLayout tableLayout = getView().findViewById(R.id.dealsTableLayout);
            if (tableLayout != null){

                controller.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tableLayout.removeAllViews();

                    }
                });
                new Thread(new Runnable() {
                    public void run() {
                        // Two deals per row; the inner loop advances the index
                        for (int i = 0; i < dealsList.size(); ) {

                            // Rows are created off the UI thread with the table's context and
                            // attached only through runOnUiThread.
                            final TableRow tableRow = new TableRow(tableLayout.getContext());
                            tableRow.setGravity(Gravity.CENTER);
                            tableRow.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                            controller.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    tableLayout.addView(tableRow);
                                    tableRow.setLayoutParams(rowParams);

                                }
                            });

                            // Fills at most two cells per row and advances i together with j, so 5
                            // deals give rows holding deals 0 and 1, then 2 and 3, then 4 alone.
                            for (int j = 0; j < 2 && i < dealsList.size(); j++, i++){
                                final View currentDeal = controller.inflationController.createDealLayout(dealsList.get(i), false);
                                controller.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        tableRow.addView(currentDeal);
                                        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                        rowParams.leftMargin = 15;
                                        rowParams.rightMargin = 15;
                                        rowParams.topMargin = 15;
                                        rowParams.bottomMargin = 15;
                                        currentDeal.setLayoutParams(rowParams);

                                    }
                                });
                                // A last deal standing alone in its row (first cell, no deal after
                                // it) is aligned left instead of centered. For 5 deals this
                                // happens at i = 4; 4 deals fill every row and stay centered.
                                if (j == 0 && i + 1 >= dealsList.size())
                                    controller.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tableRow.setGravity(Gravity.LEFT);
                                            tableRow.setHorizontalGravity(Gravity.LEFT);
                                        }
                                    });

                            }

                        }

                    }
                }).start();

            }
        }
    }

    /**
     * Chooses the tab by its current label: text containing Coupons opens the online view, and
     * text containing Deals opens the deals view. The tab labels must include those words for a
     * tap to switch anything.
     */
    protected void setPopupTabListeners(final TextView tab){
        tab.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    String tabType = tab.getText().toString();

                    if (tabType.contains("Coupons"))
                        openOnlinePopupTab();
                    else if (tabType.contains("Deals"))
                        openDealsPopupTab();

                    v.performClick();
                }

                return true;
            }

        });
    }

    /**
     * Selects the online tab: white text on the clicked left shape, with the deals tab moved to
     * the unclicked right shape. The deals tab's text turns blue only when its label carries a
     * count, so a greyed, empty deals tab stays grey; then the online wrapper is shown and the
     * deals table hidden.
     */
    protected void openOnlinePopupTab(){
        if (getView() != null) {
            TextView onlineTab = getView().findViewById(R.id.onlineTab);
            TextView dealsTab = getView().findViewById(R.id.dealsTab);

            if (onlineTab != null && dealsTab != null) {
                onlineTab.setBackgroundResource(R.drawable.letter_range_clicked_left_light);
                onlineTab.setTextColor(Color.parseColor("#FFFFFF"));
                dealsTab.setBackgroundResource(R.drawable.letter_range_unclicked_right_light);
                if (dealsTab.getText().toString().contains("("))
                    dealsTab.setTextColor(Color.parseColor("#2196F3"));
                View onlineWrapper = getView().findViewById(R.id.onlineWrapper);
                if (onlineWrapper != null) {
                    onlineWrapper.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.dealsTableLayout).setVisibility(View.GONE);
                }
                else {
                    getView().findViewById(R.id.onlineWrapper).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.dealsTableLayout).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Mirror of openOnlinePopupTab: the deals tab is selected and the table shown. The online
     * tab's text turns blue only when its label holds a count.
     */
    protected void openDealsPopupTab(){
        if (getView() != null) {
            TextView onlineTab = getView().findViewById(R.id.onlineTab);
            TextView dealsTab = getView().findViewById(R.id.dealsTab);

            if (onlineTab != null && dealsTab != null) {
                onlineTab.setBackgroundResource(R.drawable.letter_range_unclicked_left_light);
                if (onlineTab.getText().toString().contains("("))
                    onlineTab.setTextColor(Color.parseColor("#2196F3"));
                dealsTab.setBackgroundResource(R.drawable.letter_range_clicked_right_light);
                dealsTab.setTextColor(Color.parseColor("#FFFFFF"));
                View onlineWrapper = getView().findViewById(R.id.onlineWrapper);
                if (onlineWrapper != null) {
                    onlineWrapper.setVisibility(View.GONE);
                    getView().findViewById(R.id.dealsTableLayout).setVisibility(View.VISIBLE);
                }
                else {
                    getView().findViewById(R.id.onlineWrapper).setVisibility(View.GONE);
                    getView().findViewById(R.id.dealsTableLayout).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Inflates a coupon card from a Coupon: the dummy layout for placeholders, otherwise the
     * normal layout with saved-offer controls. Blank code and description views are removed from
     * their parents, so the card closes up instead of showing empty lines. getCode and
     * getDescription must not return null, since trim is called on both.
     */
    protected View createDummyCoupon(Coupon coupon) {
        LayoutInflater inflater = (LayoutInflater) controller.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        int layoutId = R.layout.coupon_layout;
        if (coupon.isDummy())
            layoutId = R.layout.coupon_layout_dummy;

        // Inflated without a parent, so callers supply the layout params when adding it, as
        // displayRetailerCoupons does with margins of 15 and 20.
        View view = inflater.inflate(layoutId, null, false);

        TextView couponTitle = view.findViewById(R.id.couponTitle);
        if (couponTitle != null)
            couponTitle.setText(coupon.getTitle());

        TextView couponCode = view.findViewById(R.id.couponCode);
        if (couponCode != null) {
            if (!coupon.getCode().trim().isEmpty())
                couponCode.setText("Code: " + coupon.getCode());
            else
                ((ViewManager) couponCode.getParent()).removeView(couponCode);
        }

        TextView couponDesc = view.findViewById(R.id.couponDesc);

        if (couponDesc != null) {
            if (!coupon.getDescription().trim().equals(""))
                couponDesc.setText(coupon.getDescription());
            else {
                ViewGroup group = (ViewGroup) couponDesc.getParent();
                group.removeView(couponDesc);
            }
        }
        // The saved-offer star, text and divider apply only to real coupons.
        if (!coupon.isDummy()) {
            TextView saveDeal = view.findViewById(R.id.saveDeal);
            TextView star = view.findViewById(R.id.dealStar);
            View splitLine = view.findViewById(R.id.saveDealWrapper);
            controller.inflationController.setSavedOfferText(coupon, star, saveDeal, splitLine);
        }

        return view;
    }

    /**
     * Adds one related-category chip to the flex wrapper, title-cased by
     * WordUtils.capitalizeFully, so "HOME decor" becomes "Home Decor". Inflating with the wrapper
     * as parent but not attached gives the chip FlexboxLayout params, which the cast below depends
     * on. Tapping the chip logs Related_Category_Click and opens that category.
     */
    private void addCategoryItem(final FlexboxLayout layoutWrapper, final String category){
        LayoutInflater inflater = (LayoutInflater) controller.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final TextView catView = (TextView) inflater.inflate(R.layout.category_item_retailer, layoutWrapper, false);

        catView.setText(WordUtils.capitalizeFully(category));

        // Attaching is posted with runOnUiThread, so the view change happens on the UI thread
        // whichever thread calls this method.
        controller.runOnUiThread(new Runnable(){
            public void run() {
                if (layoutWrapper != null){
                    layoutWrapper.addView(catView);
                    FlexboxLayout.LayoutParams params=(FlexboxLayout.LayoutParams)catView.getLayoutParams();
                    params.leftMargin = 10;
                    params.rightMargin = 10;
                    catView.setLayoutParams(params);

                    catView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {

                            if (event.getAction() == MotionEvent.ACTION_UP) {

                                controller.logFirebaseGeneric("Related_Category_Click");

                                controller.initIndividualCategory(category, true);
                            }
                            v.performClick();
                            return true;
                        }
                    });
                }
            }
        });
    }

    /**
     * One coupon load for one retailer. doInBackground does nothing, so the work starts in
     * onPostExecute on the UI thread, which asks networkController for coupons and, separately,
     * for categories.
     */
    class GetCouponsTask extends AsyncTask<String, String, String> {

        private ArrayList<JSONObject> coupons;
        /**
         * The task's own reference to the retailer, handed on to any retry task.
         */
        Retailer retailer;

        GetCouponsTask(Retailer retailer){
            this.retailer = retailer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On success, coupons are read from networkController.retailerCouponData and
            // displayed. On failure, a bad-connection message is shown whose action starts a fresh
            // task for the same retailer, since a finished AsyncTask cannot be executed again.
            controller.networkController.getRetailerCouponData(retailer, new Callable<Void>(){
                @Override
                public Void call(){
                    displayRetailerCoupons(retailer, controller.networkController.retailerCouponData);
                    return null;
                }
            }, new Callable<Void>(){
                @Override
                public Void call(){
                    controller.showBadConnectionMessage(new Callable<Void>(){
                        @Override
                        public Void call(){
                            GetCouponsTask task = new GetCouponsTask(retailer);
                            task.execute();
                            return null;
                        }
                    });
                    return null;
                }
            });

            // Categories are read back from networkController.retailerCategoryMapper by retailer
            // id; when the result is null, the chips are left untouched.
            controller.networkController.getRetailerCategories(retailer.getRetailerId(), new Callable<Void>(){
                @Override
                public Void call(){
                    ArrayList<String> retailerCats = controller.networkController.retailerCategoryMapper.get(retailer.getRetailerId());
                    System.out.println("Categories: " + retailerCats);

                    if (retailerCats != null){
                        ArrayList<String> limitedCats = new ArrayList<>();

                        // Takes entries from the front of retailerCats, removing each one, until
                        // five are kept or none remain. An entry is kept only if it is non-empty,
                        // not already kept (ignoring case), and found in
                        // controller.allCategoriesList (ignoring case). With shoes, Shoes, toys
                        // and an empty entry, and Shoes and Toys listed, it keeps shoes and toys.
                        while (limitedCats.size() < 5 && retailerCats.size() > 0){
                            boolean exists = false;
                            boolean isValid = false;
                            for (int i = 0; i < limitedCats.size(); i++)
                                if (limitedCats.get(i).toLowerCase().equals(retailerCats.get(0).toLowerCase()))
                                    exists = true;
                            System.out.println("Num categories: " + controller.allCategoriesList.size());
                            for (int i = 0; i < controller.allCategoriesList.size(); i++) {
                                System.out.println(controller.allCategoriesList.get(i));
                                if (controller.allCategoriesList.get(i).toLowerCase().equals(retailerCats.get(0).toLowerCase())) {
                                    isValid = true;
                                    break;
                                }
                            }

                            if (!exists && isValid && !retailerCats.get(0).isEmpty())
                                limitedCats.add(retailerCats.get(0));

                            retailerCats.remove(0);
                        }

                        if (controller != null) {
                            controller.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The chips are replaced on the UI thread, and the categories
                                    // section is made visible whenever the wrapper exists, even
                                    // when no entry passed the filter.
                                    if (getView() != null) {
                                        final FlexboxLayout categoriesWrapper = getView().findViewById(R.id.storeCategories);
                                        View categoriesTabFlex = getView().findViewById(R.id.categoriesWrapper);
                                        if (categoriesWrapper != null) {
                                            categoriesWrapper.removeAllViews();
                                            for (int i = 0; i < limitedCats.size(); i++) {
                                                addCategoryItem(categoriesWrapper, limitedCats.get(i));
                                            }
                                            categoriesTabFlex.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }});
                        }
                        System.out.println("Limited: " + limitedCats);
                    }
                    return null;
                }
            });
        }
    }

}
