/*
 * Builds the app's screen pieces, such as store tiles, featured offers, deals, coupons, account
 * activity rows and login, update and terms dialogs, from JSON objects or from Retailer and Coupon
 * models. Most create methods inflate a layout with the shared LayoutInflater, fill in whichever
 * child views the layout has, attach touch listeners and return the view for the caller to add to
 * a parent. The listeners call back into the FragmentController for navigation, logging and shared
 * state, and into its networkController for saved offers, favorites and login. Images come from
 * three paths: a bundled mipmap found by a retailer's internal name, a DownLoadImageTask, Glide,
 * or a raw download thread that hands bitmaps over through the bitmapper map. Several methods
 * start work on background threads and post view changes back through controller.runOnUiThread.
 * The controller's copyBoxes list is shared by every coupon layout, so a copy tap in one coupon
 * resets the copied look of all the others.
 */
package cii.befrugalandroidapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class InflationController {

    /**
     * Shared inflater for most layouts built here. Where a method passes null as the root, the
     * root element's layout_ attributes from XML are dropped, and the caller's addView supplies
     * the parameters.
     */
    private final LayoutInflater inflater;
    /**
     * Host object for everything outside this class: view lookup, UI-thread posting, navigation
     * through the init methods, analytics, and shared state such as currentPage, copyBoxes, date
     * formatters, screen metrics and networkController. Nearly every method dereferences it, so it
     * must not be null.
     */
    private final FragmentController controller;

    /**
     * DownLoadImageTask instances started by getImage. Entries are added on the UI thread, and
     * each task also receives this same list when it is built.
     */
    private final ArrayList<DownLoadImageTask> imageTasks = new ArrayList<>();
    /**
     * Hands decoded bitmaps from the download thread in getImageBitmap to the UI-thread callback
     * in getImageNoGlide, keyed by URL. The map is synchronized because those two threads both
     * touch it. The callback removes an entry once the bitmap is applied, so the map only holds
     * bitmaps that have not yet been shown.
     */
    private final Map<String, Bitmap> bitmapper = Collections.synchronizedMap(new HashMap<>());

    /**
     * Constructor for the class, takes full inflater for app as argument to enable control of all inflations
     * @param inflater The inflater
     */
    public InflationController(LayoutInflater inflater, FragmentController controller) {
        // No other setup happens here. Both references are kept for the object's whole life and
        // are used by almost every method.
        this.inflater = inflater;
        this.controller = controller;
    }

    /**
     * Create a featured store layout from a JSON description
     * @param retailer Retailer to create the Store Layout from
     * @return View for the inflated layout
     */
    public View createFeaturedStoreLayout (final Retailer retailer) {
        // The activity's content view is passed only so the layout root gets real LayoutParams.
        // Because attachToRoot is false, the tile is not added anywhere, and the caller must add
        // the returned view itself.
        ViewGroup vg = controller.findViewById(android.R.id.content);
        // The same featured_store_layout is also used by createStoreLayout and by the placeholder
        // builders, so any id looked up here must exist in that one layout.
        final View storeLayout = inflater.inflate(R.layout.featured_store_layout, vg, false);

        // findViewById returns null when the layout has no such id. In that case all of the cash
        // back and offer text handling below is skipped, but the touch listener is still attached.
        TextView cashbackDeal = (TextView)storeLayout.findViewById(R.id.cashbackDeal);

        if (cashbackDeal != null) {
            // getCashbackRate must not return null, because trim() is called on it. Trimming is
            // used only for the emptiness test, and the untrimmed rate is what is displayed.
            if (!TextUtils.isEmpty(retailer.getCashbackRate().trim())) {
                String cashbackRate = retailer.getCashbackRate();

                // Worked example: "Up to 5% Cash Back" has "Cash Back" removed and "Up to"
                // lowercased, which gives "up to 5% " with a trailing space. A rate such as "5%
                // Cash Back" does not contain "Up to" and is shown unchanged.
                if (cashbackRate.contains("Up to")) {
                    String newCashbackRate = cashbackRate.replace("Cash Back", "");
                    newCashbackRate = newCashbackRate.replace("Up to", "up to");

                    cashbackDeal.setText(newCashbackRate);
                }
                else {
                    cashbackDeal.setText(cashbackRate);
                }
            }
            else {
                // When there is no cash back rate, the tile shows an offer count instead. A count
                // of 1 gives "1 Offer", 3 gives "3 Offers", and zero or a negative count leaves
                // the text empty.
                String saleString = "";
                int couponCount = retailer.getCouponCount();
                if (couponCount == 1) {
                    saleString = "1 Offer";
                }
                else if (couponCount > 1) {
                    saleString = couponCount + " Offers";
                }

                cashbackDeal.setText(saleString);
                // This colour applies only to the offer-count case. Cash back rates keep the text
                // colour defined in the layout.
                cashbackDeal.setTextColor(Color.parseColor("#999999"));
            }
        }

        // Acts only on finger-up. Returning true consumes every event, so the view's own click
        // handling does not run, and performClick is called by hand to keep click accessibility
        // events working.
        storeLayout.setOnTouchListener((v, me) -> {
            if (me.getAction() == MotionEvent.ACTION_UP) {
                // currentPage is read before initRetailer runs, so the check uses the page that
                // was showing when the tile was tapped. Taps on other pages are not logged.
                if (controller.currentPage.equals("Home")) {
                    controller.logTileClick("Featured Store");
                }
                // The Retailer captured here is the object passed in when the tile was built.
                // Later changes to the caller's data are seen only if that same object is mutated.
                controller.initRetailer(retailer, true);
                v.performClick();
            }
            return true;
        });

        return storeLayout;
    }

    /**
     *
     * Creates a feature offer layout from a JSON description
     * @param featuredOffer JSON representation of the featured offer
     * @return View for the featured offer layout
     */
    public View createFeaturedOfferLayout(JSONObject featuredOffer) {
        // No parent is given, so the root's XML layout parameters are ignored and the caller
        // decides them when adding the view.
        View featuredLayout = inflater.inflate(R.layout.featured_offer, null, false);

        try {
            //If there's no retailer in featured offer then use a filler layout instead
            if (!featuredOffer.has("RetailerName") || featuredOffer.getString("RetailerName").equals("null")) {
                // The first inflation is thrown away when the offer has no retailer name or a JSON
                // null for it. Every lookup below is null-checked, so the filler layout only
                // receives the fields whose ids it contains.
                featuredLayout = inflater.inflate(R.layout.featured_offer_filler, null, false);

            }
            // Make sure featured offer has a primary image
            String primaryImage = "";
            // On Android, org.json's getString returns the text "null" for a JSON null value. That
            // is why this code, and the rest of the file, compares against the string "null".
            if (featuredOffer.has("BannerUrl") && !featuredOffer.getString("BannerUrl").equals("null")) {
                primaryImage = featuredOffer.getString("BannerUrl");
            }

            // offerImage is null when the current layout, for example the filler, has no image
            // view with this id. Then the banner step is skipped.
            ImageView offerImage = (ImageView)featuredLayout.findViewById(R.id.offerImage);

            // A banner value with no "https" in it gets the https scheme prepended before it is
            // loaded. Passing null as the internal name below makes getImage skip the bundled-logo
            // lookup and go straight to a download.
            if (!primaryImage.equals("null") && offerImage != null) {
                if (!primaryImage.contains("https")) {
                    primaryImage = "https://"+primaryImage;
                }
                // The banner image has no internal name to look up
                getImage(primaryImage, offerImage, null);
            }

            // Same for retailer logo
            ImageView storeLogo = (ImageView)featuredLayout.findViewById(R.id.storeLogo);
            // The store logo is loaded only when both the view and a usable ImageUrl exist. It
            // gets the same scheme prefixing as the banner.
            if (storeLogo != null) {
                if (featuredOffer.has("ImageUrl") && !featuredOffer.getString("ImageUrl").equals("null")) {
                    String secondaryImage = featuredOffer.getString("ImageUrl");
                    if (!secondaryImage.contains("https")) {
                        secondaryImage = "https://"+secondaryImage;
                    }
                    // getString throws when InternalName is missing. That sends control to the
                    // catch at the end, and the offer and cash back texts below are then never
                    // set.
                    String internalRetailerName = featuredOffer.getString("InternalName");
                    // Turning the text "null" into a real null makes getImage skip the mipmap
                    // lookup and download the logo instead.
                    if (internalRetailerName.equals("null")) {
                        internalRetailerName = null;
                    }

                    // With a non-null internal name, getImage first looks for a bundled storelogo_
                    // mipmap and downloads from the URL only when none exists.
                    getImage(secondaryImage, storeLogo, internalRetailerName);
                }
            }

            // Set the offer text
            String offerString = featuredOffer.getString("OfferName");
            // getString does not return null, so the check that matters here is the one against
            // the JSON null text.
            if (offerString != null && !offerString.equals("null")) {
                TextView offerText = (TextView)featuredLayout.findViewById(R.id.offerText);
                if (offerText != null) {
                    offerText.setText(offerString);
                }
            }

            // Set the cashback text
            String cashbackText = "";
            // CashbackRate is required. A missing key throws into the outer catch, and the
            // returned layout keeps whatever images and offer text were already set above.
            cashbackText = featuredOffer.getString("CashbackRate");

            // Worked example: "Up to 10% Cash Back" becomes "up to 10% ". A "+ " prefix is then
            // added, giving "+ up to 10% ".
            if (cashbackText.contains("Up to")) {
                cashbackText = cashbackText.replace("Cash Back", "");
                cashbackText = cashbackText.replace("Up to", "up to");
            }

            // Add a plus sign in front
            cashbackText = "+ "+cashbackText;

            // The cash back text goes into the view only when the view exists and the final string
            // is not the literal "null".
            TextView cashbackTextview = (TextView)featuredLayout.findViewById(R.id.cashbackText);
            if (cashbackTextview != null && !cashbackText.equals("null")) {
                cashbackTextview.setText(cashbackText);
            }
        }
        catch (Exception firstE) {
            // Every failure inside this block is only logged. The method still returns the layout,
            // possibly only partly filled.
            firstE.printStackTrace();
        }

        // Return layout with images loading asynchronously
        return featuredLayout;
    }


    /**
     * Builds a tile for a store whose cash back rate has changed, from its JSON. The overload
     * further down, which takes a TableRow, differs in its layout, its parent, and in not logging
     * Home tile clicks.
     */
    public View createFeaturedBCBStoreLayout (JSONObject bcbStore) {
        ViewGroup vg = controller.findViewById(android.R.id.content);
        final View bcbStoreLayout = inflater.inflate(R.layout.featured_bcb_store, vg, false);

        // A null store still returns an empty inflated tile, so callers can use it as a blank
        // slot.
        if (bcbStore == null) {
            return bcbStoreLayout;
        }

        // Both text views are looked up once. wasCashback is used without a null check, so the
        // layout must contain it whenever WasCashbackRate is present.
        TextView cashbackDeal = (TextView)bcbStoreLayout.findViewById(R.id.cashbackDeal);
        TextView wasCashback = (TextView)bcbStoreLayout.findViewById(R.id.wasCashback);

        // All filling and the touch listener depend on cashbackDeal existing. Without it the tile
        // stays blank and cannot be tapped.
        if (cashbackDeal != null) {
            // Each field sits in its own try block, so a bad or missing value in one still lets
            // the others fill.
            if (bcbStore.has("WasCashbackRate")) {
                try {
                    String wasCashbackRate = bcbStore.getString("WasCashbackRate");
                    if (!wasCashbackRate.equals("null")) {
                        // Worked example: a WasCashbackRate of "5% Cash Back" is shown as "was 5%
                        // cash back".
                        wasCashback.setText("was "+bcbStore.getString("WasCashbackRate").toLowerCase());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // CurrentCashbackRate gets the same "Up to" rewrite used for featured stores.
            if (bcbStore.has("CurrentCashbackRate")) {
                try {
                    String cashbackRate = bcbStore.getString("CurrentCashbackRate");

                    // Worked example: "Up to 8% Cash Back" becomes "up to 8% ". Any other rate is
                    // shown exactly as received.
                    if (cashbackRate.contains("Up to")) {
                        String newCashbackRate = cashbackRate.replace("Cash Back", "");
                        newCashbackRate = newCashbackRate.replace("Up to", "up to");

                        cashbackDeal.setText(newCashbackRate);
                    } else {
                        cashbackDeal.setText(cashbackRate);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bcbStore.has("ImgUrl")) {
                try {
                    ImageView storeLogo = (ImageView)bcbStoreLayout.findViewById(R.id.storeLogo);
                    String imageUrl = "https://"+bcbStore.getString("ImgUrl");
                    // A JSON null InternalName arrives here as the text "null" and is passed on
                    // unchanged. getImage then looks for a "storelogo_null" mipmap before it falls
                    // back to downloading.
                    String internalName = bcbStore.getString("InternalName");
                    getImage(imageUrl, storeLogo, internalName);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The tile is tappable only when the JSON carries a RetailerID. Otherwise no listener
            // is set.
            if (bcbStore.has("RetailerID")) {
                try {
                    // The Retailer is parsed once, when the tile is built, and the listener
                    // captures that object. A tap opens the data as it was at inflation time.
                    Retailer curRetailer = controller.parseRetailer(bcbStore, controller);

                    // Works like the featured-store listener: it consumes all events, acts on
                    // finger-up, logs only on the Home page and calls performClick by hand.
                    bcbStoreLayout.setOnTouchListener((v, me) -> {
                        if (me.getAction() == MotionEvent.ACTION_UP) {
                            if (controller.currentPage.equals("Home")) {
                                controller.logTileClick("Featured BCB Store");
                            }
                            controller.initRetailer(curRetailer, true);
                            v.performClick();
                        }
                        return true;
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return bcbStoreLayout;
    }

    /**
     * Creates a top deal layout from a JSON description
     * @param topDeal JSON description of top deal to create
     * @return View for the top deal layout
     */
    public View createTopDealLayout(final JSONObject topDeal) {
        // Inflate layout for top deal and set retailer and offer names
        View layoutCurrent = inflater.inflate(R.layout.top_deal_layout, null, false);

        // Text fields are filled synchronously here. Retailer resolution, the saved-offer star and
        // the tile's tap listener are finished later on a background thread started below.
        try {
            // CreatedDateUTC is required. If it is missing, the whole fill is abandoned into the
            // outer catch and a bare layout is returned.
            String createdDate = topDeal.getString("CreatedDateUTC");
            // TodayOnly is optional, and a missing key counts as false.
            boolean todayOnlyBool = (topDeal.has("TodayOnly"))? topDeal.getBoolean("TodayOnly") : false;
            if (!todayOnlyBool) {
                // setTimeText turns the creation time into a relative label such as "3 hours ago".
                // It first parses with controller.dateFormat and retries with
                // controller.dateFormatCoupons if that fails.
                setTimeText((TextView) layoutCurrent.findViewById(R.id.timeSinceCreatedText), createdDate, controller.dateFormat);
            }
            else {
                // Today-only deals replace the age label with a badge. Both views are null-checked
                // because not every layout variant has them.
                View timeSinceCreatedText = layoutCurrent.findViewById(R.id.timeSinceCreatedText);
                if (timeSinceCreatedText != null) {
                    timeSinceCreatedText.setVisibility(View.GONE);
                }
                View todayOnly = layoutCurrent.findViewById(R.id.todayOnly);
                if (todayOnly != null) {
                    todayOnly.setVisibility(View.VISIBLE);
                }
            }

            ImageView dealImage = (ImageView)layoutCurrent.findViewById(R.id.dealImage);
            if (dealImage != null) {
                // ImageUrl is expected to be protocol-relative, starting with //, so only "https:"
                // is added. The image is loaded through Glide by getImageURL.
                getImageURL("https:"+topDeal.getString("ImageUrl"), dealImage);
            }
            TextView linkTextCurrent = (TextView)layoutCurrent.findViewById(R.id.linkText);
            String linkText = "";
            // OfferName is preferred. Title is the fallback, and it throws when neither key
            // exists.
            if (topDeal.has("OfferName")) {
                linkText = topDeal.getString("OfferName");
            }
            else {
                linkText = topDeal.getString("Title");
            }
            if (linkText != null && linkTextCurrent != null) {
                linkTextCurrent.setText(linkText);
            }
            TextView storeNameCurrent = (TextView)layoutCurrent.findViewById(R.id.storeName);
            String storeName = topDeal.getString("RetailerName");
            if (storeName != null && storeNameCurrent != null) {
                storeNameCurrent.setText(storeName);
            }
            TextView dealPrice = (TextView)layoutCurrent.findViewById(R.id.dealPrice);
            String topDealPriceStr = "";
            // The price comes from OfferPrice, then OfferDealPrice. If neither exists the text
            // stays empty.
            if (topDeal.has("OfferPrice")) {
                topDealPriceStr = topDeal.getString("OfferPrice");
            }
            else if (topDeal.has("OfferDealPrice")) {
                topDealPriceStr = topDeal.getString("OfferDealPrice");

            }
            if (dealPrice != null) {
                // Only dollar strings are reformatted. "$19.99" parses to 19.99, rounds to 20 and
                // is shown as "$20". "$0.75" is below 1 and is kept as is. Text that cannot be
                // parsed after the "$" is removed, such as "$1,299.00" or "From $5", throws
                // NumberFormatException and is shown unchanged.
                if (topDealPriceStr.contains("$")) {
                    try {
                        // Only the "$" sign is removed before parsing, so commas, spaces or words
                        // left in the price make parsing fail.
                        float topDealPriceF = Float.valueOf(topDealPriceStr.replace("$",""));
                        // Math.round on a float returns an int. It is cast back to float and then
                        // to int, so the text holds no decimal point.
                        if (topDealPriceF >= 1) {
                            topDealPriceF = (float) Math.round(topDealPriceF);
                            topDealPriceStr = "$"+(int)topDealPriceF;
                        }
                    }
                    catch (NumberFormatException nfe) {
                    }
                }

                // The price is set even when it is empty, which clears any placeholder text in the
                // layout.
                dealPrice.setText(topDealPriceStr);
            }

            // If there is an original price then also show it next to deal price
            if (topDeal.has("OfferOriginalPrice") && !topDeal.getString("OfferOriginalPrice").equals("null")) {
                // The original price is shown only when present and not JSON null. It is made
                // visible here because this method relies on the layout hiding it by default.
                TextView originalPrice = (TextView)layoutCurrent.findViewById(R.id.originalPrice);

                if (originalPrice != null ) {
                    originalPrice.setVisibility(View.VISIBLE);
                    originalPrice.setText(topDeal.getString("OfferOriginalPrice"));
                    // OR-ing the strike-through flag keeps every paint flag already set on the
                    // view.
                    originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);  // Set Layout to include a strikethrough
                }
            }

            // Retailer resolution can involve parsing or a network lookup, so it runs off the UI
            // thread. The star's look is applied through setSavedOfferImage, which posts its own
            // work to the UI thread.
            new Thread(() -> {
                try {
                    // Both spellings of the retailer id key are accepted. If both are missing,
                    // getInt throws into the catch below, and the star and tap listener are never
                    // set up.
                    int retailerId = 0;
                    if (topDeal.has("RetailerID")) {
                        retailerId = topDeal.getInt("RetailerID");
                    }
                    else {
                        retailerId = topDeal.getInt("RetailerId");
                    }

                    // Without a dealStar view neither branch below does anything, so the tile then
                    // gets no tap listener at all.
                    final ImageView starImage = (ImageView)layoutCurrent.findViewById(R.id.dealStar);
                    // There are two ways to get the retailer. Embedded RetailerInfo is parsed
                    // locally, which is fast. Otherwise controller.getRetailer fetches it by id
                    // and runs the callback when the retailer is ready.
                    if (topDeal.has("RetailerInfo") && starImage != null ) {
                        JSONObject retailerObject = topDeal.getJSONObject("RetailerInfo");
                        // parseRetailer takes the controller as a second argument as well as the
                        // JSON. Its result then feeds parseOffer, so the Coupon carries its
                        // retailer.
                        Retailer curRetailer = controller.parseRetailer(retailerObject, controller);

                        Coupon curCoupon = controller.parseOffer(topDeal, curRetailer);

                        // Nulls for the text, the wrapper and the remove view make the star image
                        // itself both the indicator and the tap target. No removal callback is
                        // passed in the top-deal case.
                        setSavedOfferImage(curCoupon, starImage, null, null, null, null);

                        // Preferences come from the SDK's application context because this runs on
                        // a worker thread with no activity context to hand.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                        // When TwoFactorEnabled is set, the star is hidden on the UI thread.
                        // setSavedOfferImage applies the same rule on its own.
                        boolean twoFactorEnabled = prefs.getBoolean("TwoFactorEnabled", false);
                        if (twoFactorEnabled) {
                            controller.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    starImage.setVisibility(View.GONE);
                                }
                            });
                        }

                        // The tap listener is set only after the retailer resolves, so until then
                        // a tap on the tile does nothing special. It consumes all events and acts
                        // on finger-up.
                        layoutCurrent.setOnTouchListener((View v, MotionEvent me) -> {
                            CardView cardLayout = (CardView)v.findViewById(R.id.dealContent);
                            if (me.getAction() == MotionEvent.ACTION_UP) {
                                try {
                                    // Deal tiles are logged as "Deal" only when the Home page is
                                    // current, and before navigating.
                                    if (controller.currentPage.equals("Home")) {
                                        controller.logTileClick("Deal");
                                    }

                                    // Both OfferID and OfferId are accepted. A failure is logged
                                    // and does not stop performClick.
                                    if (topDeal.has("OfferID")) {
                                        controller.initDeal(topDeal.getString("OfferID"));
                                    }
                                    else {
                                        controller.initDeal(topDeal.getString("OfferId"));
                                    }
                                }
                                catch (Exception dealE) {
                                    dealE.printStackTrace();
                                }
                                v.performClick();

                            }
                            return true;
                        });
                    }
                    else {
                        // This path depends on the shared controller.univRetailerReturn, which
                        // getRetailer fills before it runs the callback. The value is read at the
                        // start of the callback so a later lookup cannot replace it midway.
                        if (starImage != null) {
                            controller.getRetailer(retailerId, () -> {
                                Retailer curRetailer = controller.univRetailerReturn;

                                // The Coupon is built from the deal JSON plus the fetched
                                // retailer, so the saved-offer check sees the retailer's data.
                                Coupon curCoupon = controller.parseOffer(topDeal, curRetailer);

                                setSavedOfferImage(curCoupon, starImage, null, null, null, null);

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                                boolean twoFactorEnabled = prefs.getBoolean("TwoFactorEnabled", false);
                                if (twoFactorEnabled) {
                                    controller.runOnUiThread(()-> starImage.setVisibility(View.GONE));
                                }

                                // Unlike the embedded-retailer path, taps here are not logged as
                                // tile clicks, and a third key spelling, offerId, is also tried.
                                layoutCurrent.setOnTouchListener((View v, MotionEvent me) -> {
                                    CardView cardLayout = (CardView)v.findViewById(R.id.dealContent);
                                    if (me.getAction() == MotionEvent.ACTION_UP) {
                                        try {
                                            if (topDeal.has("OfferID")) {
                                                controller.initDeal(topDeal.getString("OfferID"));
                                            }
                                            else if (topDeal.has("OfferId")) {
                                                controller.initDeal(topDeal.getString("OfferId"));
                                            }
                                            else {
                                                // When none of the three offer id keys exists,
                                                // getString throws and the error is only logged, so
                                                // the tap does nothing beyond performClick.
                                                controller.initDeal(topDeal.getString("offerId"));
                                            }

                                        }
                                        catch (Exception dealE) {
                                            dealE.printStackTrace();
                                        }
                                        v.performClick();

                                    }
                                    return true;
                                });

                                return null;
                            });
                        }
                    }
                }
                catch (Exception retailerE) {
                    retailerE.printStackTrace();
                }
            }).start();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return layoutCurrent;
    }

    /**
     * Creates a favorite deal layout from a JSON description
     * @param topDeal JSON description of top deal to create
     * @param removeFromSaved Called after the deal is removed from the saved offers
     * @return View for the favorite deal layout
     */
    public View createFavoriteDealLayout(final JSONObject topDeal, final Callable<Void> removeFromSaved) {
        // Inflate layout for top deal and set retailer and offer names
        View layoutCurrent = inflater.inflate(R.layout.top_deal_layout, null, false);

        // Same field handling as createTopDealLayout. The differences are that removeFromSaved
        // reaches setSavedOfferImage, and tile taps are never logged as Home clicks.
        try {
            String createdDate = topDeal.getString("CreatedDateUTC");
            boolean todayOnlyBool = (topDeal.has("TodayOnly"))? topDeal.getBoolean("TodayOnly") : false;
            if (!todayOnlyBool) {
                setTimeText((TextView) layoutCurrent.findViewById(R.id.timeSinceCreatedText), createdDate, controller.dateFormat);
            }
            else {
                View timeSinceCreatedText = layoutCurrent.findViewById(R.id.timeSinceCreatedText);
                if (timeSinceCreatedText != null) {
                    timeSinceCreatedText.setVisibility(View.GONE);
                }
                View todayOnly = layoutCurrent.findViewById(R.id.todayOnly);
                if (todayOnly != null) {
                    todayOnly.setVisibility(View.VISIBLE);
                }
            }

            ImageView dealImage = (ImageView)layoutCurrent.findViewById(R.id.dealImage);
            if (dealImage != null) {
                getImageURL("https:"+topDeal.getString("ImageUrl"), dealImage);
            }
            TextView linkTextCurrent = (TextView)layoutCurrent.findViewById(R.id.linkText);
            String linkText = "";
            if (topDeal.has("OfferName")) {
                linkText = topDeal.getString("OfferName");
            }
            else {
                linkText = topDeal.getString("Title");
            }
            if (linkText != null && linkTextCurrent != null) {
                linkTextCurrent.setText(linkText);
            }
            TextView storeNameCurrent = (TextView)layoutCurrent.findViewById(R.id.storeName);
            String storeName = topDeal.getString("RetailerName");
            if (storeName != null && storeNameCurrent != null) {
                storeNameCurrent.setText(storeName);
            }
            TextView dealPrice = (TextView)layoutCurrent.findViewById(R.id.dealPrice);
            String topDealPriceStr = "";
            if (topDeal.has("OfferPrice")) {
                topDealPriceStr = topDeal.getString("OfferPrice");
            }
            else if (topDeal.has("OfferDealPrice")) {
                topDealPriceStr = topDeal.getString("OfferDealPrice");
            }
            if (dealPrice != null) {
                if (topDealPriceStr.contains("$")) {
                    try {
                        float topDealPriceF = Float.valueOf(topDealPriceStr.replace("$",""));
                        if (topDealPriceF >= 1) {
                            topDealPriceF = (float) Math.round(topDealPriceF);
                            topDealPriceStr = "$"+(int)topDealPriceF;
                        }
                    }
                    catch (NumberFormatException nfe) {
                    }
                }
                dealPrice.setText(topDealPriceStr);
            }

            // If there is an original price then also show it next to deal price
            if (topDeal.has("OfferOriginalPrice") && !topDeal.getString("OfferOriginalPrice").equals("null")) {
                TextView originalPrice = (TextView)layoutCurrent.findViewById(R.id.originalPrice);

                if (originalPrice != null ) {
                    originalPrice.setVisibility(View.VISIBLE);
                    originalPrice.setText(topDeal.getString("OfferOriginalPrice"));
                    originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);  // Set Layout to include a strikethrough
                }
            }

            // Retailer resolution runs on a background thread here too. The star and tap listener
            // appear once it finishes.
            new Thread(() -> {
                try {
                    int retailerId = 0;
                    if (topDeal.has("RetailerID")) {
                        retailerId = topDeal.getInt("RetailerID");
                    }
                    else {
                        retailerId = topDeal.getInt("RetailerId");
                    }
                    final ImageView starImage = (ImageView)layoutCurrent.findViewById(R.id.dealStar);
                    // An embedded RetailerInfo is parsed locally. Otherwise the retailer is
                    // fetched by id, and the callback reads controller.univRetailerReturn.
                    if (topDeal.has("RetailerInfo") && starImage != null ) {
                        JSONObject retailerObject = topDeal.getJSONObject("RetailerInfo");
                        Retailer curRetailer = controller.parseRetailer(retailerObject, controller);

                        Coupon curCoupon = controller.parseOffer(topDeal, curRetailer);

                        // removeFromSaved is called only after deleteSavedOffer reports success
                        // and the star has been turned grey. That lets the favorites screen drop
                        // the card.
                        setSavedOfferImage(curCoupon, starImage, null, null, null, removeFromSaved);

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                        boolean twoFactorEnabled = prefs.getBoolean("TwoFactorEnabled", false);
                        if (twoFactorEnabled) {
                            controller.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    starImage.setVisibility(View.GONE);
                                }
                            });
                        }

                        // This tap listener only opens the deal. Saving and unsaving are handled
                        // separately by the star's own listener.
                        layoutCurrent.setOnTouchListener((View v, MotionEvent me) -> {
                            CardView cardLayout = (CardView)v.findViewById(R.id.dealContent);
                            if (me.getAction() == MotionEvent.ACTION_UP) {
                                try {
                                    if (topDeal.has("OfferID")) {
                                        controller.initDeal(topDeal.getString("OfferID"));
                                    }
                                    else {
                                        controller.initDeal(topDeal.getString("OfferId"));
                                    }

                                }
                                catch (Exception dealE) {
                                    dealE.printStackTrace();
                                }
                                v.performClick();

                            }
                            return true;
                        });
                    }
                    else {
                        if (starImage != null) {
                            // The fetched-retailer path mirrors the top-deal version, including
                            // the extra offerId key spelling, and passes removeFromSaved through.
                            controller.getRetailer(retailerId, () -> {
                                Retailer curRetailer = controller.univRetailerReturn;

                                Coupon curCoupon = controller.parseOffer(topDeal, curRetailer);

                                // The same callback reaches both branches, so removal works
                                // whichever way the retailer was resolved.
                                setSavedOfferImage(curCoupon, starImage, null, null, null, removeFromSaved);

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                                boolean twoFactorEnabled = prefs.getBoolean("TwoFactorEnabled", false);
                                if (twoFactorEnabled) {
                                    controller.runOnUiThread(()-> starImage.setVisibility(View.GONE));
                                }

                                layoutCurrent.setOnTouchListener((View v, MotionEvent me) -> {
                                    CardView cardLayout = (CardView)v.findViewById(R.id.dealContent);
                                    if (me.getAction() == MotionEvent.ACTION_UP) {
                                        try {
                                            if (topDeal.has("OfferID")) {
                                                controller.initDeal(topDeal.getString("OfferID"));
                                            }
                                            else if (topDeal.has("OfferId")) {
                                                controller.initDeal(topDeal.getString("OfferId"));
                                            }
                                            else {
                                                controller.initDeal(topDeal.getString("offerId"));
                                            }

                                        }
                                        catch (Exception dealE) {
                                            dealE.printStackTrace();
                                        }
                                        v.performClick();

                                    }
                                    return true;
                                });

                                return null;
                            });
                        }
                    }
                }
                catch (Exception retailerE) {
                    retailerE.printStackTrace();
                }
            }).start();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return layoutCurrent;
    }

    /**
     * Creates placeholder top coupon layouts and adds them to the coupon layout
     * @param linearLayoutWrapper The parent wrapper to add placeholders to
     */
    public void createTopCouponLayout(LinearLayout linearLayoutWrapper) {
        // Adds ten placeholder coupon cards, which are empty top_coupon_layout copies. With a null
        // wrapper, each layout is inflated and then discarded.
        for (int i = 0; i < 10; i++) {
            // Inflate layout for top coupon and add to top coupon wrapper linear layout
            View couponLayoutCurrent = inflater.inflate(R.layout.top_coupon_layout, null);
            // The view is inflated without a parent. addView then gives it the wrapper's default
            // LinearLayout.LayoutParams, which is why the cast below works.
            if (linearLayoutWrapper != null) {
                linearLayoutWrapper.addView(couponLayoutCurrent);

                if (i > 0) {
                    // Every card after the first gets a top margin of 30 raw pixels, not dp, so
                    // the gap looks different at different screen densities.
                    LinearLayout.LayoutParams storeParams = (LinearLayout.LayoutParams) couponLayoutCurrent.getLayoutParams();
                    storeParams.topMargin = 30;
                    couponLayoutCurrent.setLayoutParams(storeParams);
                }
            }
        }
    }

    /**
     * Creates a top coupon layout based on engine data
     * @param topCoupon A JSON representation of a coupon
     */
    public View createTopCouponLayout(final JSONObject topCoupon) {
        // Inflated without a parent, so the caller's addView decides the layout parameters.
        View couponLayoutCurrent = inflater.inflate(R.layout.top_coupon_layout, null);

        try {
            TextView couponTitle = (TextView) couponLayoutCurrent.findViewById(R.id.couponTitle);
            // OfferName is required. A missing key throws into the catch at the end and leaves a
            // bare card.
            String couponTitleText = topCoupon.getString("OfferName");

            if (couponTitleText != null && couponTitle != null) {
                couponTitle.setText(couponTitleText);
            }

            final TextView couponCode = couponLayoutCurrent.findViewById(R.id.couponCode);
            // getString throws when OfferCode is missing, which skips everything below, including
            // the copy box and the expiry text.
            final String couponCodeText = topCoupon.getString("OfferCode");

            final View copyCodeBox = couponLayoutCurrent.findViewById(R.id.copyCodeBox);

            // The code row is shown only for a real code, meaning not empty and not the JSON null
            // text. copyCodeBox is assumed to exist whenever the couponCode view does.
            if (couponCodeText != null && !couponCodeText.equals("") && !couponCodeText.equals("null") && couponCode != null) {
                couponCode.setText(couponCodeText);
                copyCodeBox.setVisibility(View.VISIBLE);

            }

            TextView couponDesc = (TextView) couponLayoutCurrent.findViewById(R.id.couponDesc);
            String couponDescription = topCoupon.getString("OfferDescription");
            // The description comparison with "null" ignores case, so "NULL" is filtered as well.
            if (couponDescription != null && !couponDescription.equals("") && !couponDescription.equalsIgnoreCase("null") && couponDesc != null) {
                couponDesc.setText(couponDescription);
            }

            // copyImage is captured for the listener, which swaps it to a check mark once the code
            // has been copied.
            final ImageView copyImage = (ImageView)couponLayoutCurrent.findViewById(R.id.copyCodeImage);

            // The box joins the shared controller.copyBoxes list, so copy taps on any coupon can
            // reset it. Nothing in this class ever removes entries, so the list grows with every
            // coupon built.
            controller.copyBoxes.add(copyCodeBox);
            if (copyCodeBox != null) {
                copyCodeBox.setOnTouchListener((View v, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        // On finger-up, every registered box goes back to the uncopied background,
                        // text colour and copy icon. Only after that is this box highlighted, so
                        // at most one registered box looks copied at a time.
                        for (int i = 0; i < controller.copyBoxes.size(); i++) {
                            TextView currentCode = (TextView) controller.copyBoxes.get(i).findViewById(R.id.couponCode);
                            currentCode.setBackground(controller.getDrawable(R.drawable.coupon_code));
                            currentCode.setTextColor(Color.parseColor("#858585"));

                            ((ImageView)controller.copyBoxes.get(i).findViewById(R.id.copyCodeImage)).setImageResource(R.mipmap.copy_icon_large);
                        }
                        // getDrawable is called on the controller, so these drawables resolve
                        // against that context's theme.
                        couponCode.setBackground(controller.getDrawable(R.drawable.coupon_code_copied));
                        couponCode.setTextColor(Color.parseColor("#F28A62"));

                        copyImage.setImageResource(R.mipmap.check_icon_big);


                        ClipboardManager clipboard = (ClipboardManager) controller.getSystemService(controller.CLIPBOARD_SERVICE);
                        // The code is used as both the clip label and the clip text.
                        ClipData clip = ClipData.newPlainText(couponCodeText, couponCodeText);
                        clipboard.setPrimaryClip(clip);
                    }
                    return true;
                });
            }

            // getInt throws when RetailerID is missing, which also skips the expiry text below.
            int retailerId = topCoupon.getInt("RetailerID");
            // The card, the JSON and the retailer id go to
            // networkController.fillInCouponWithRetailer, which receives the card to fill in.
            controller.networkController.fillInCouponWithRetailer(retailerId, couponLayoutCurrent, topCoupon);

            ImageView clockImage = (ImageView)couponLayoutCurrent.findViewById(R.id.clockImage);
            TextView expiresText = (TextView)couponLayoutCurrent.findViewById(R.id.expiresText);
            // EndDateUTC is required. A missing key throws and skips the expiry line.
            String expireInfo = topCoupon.getString("EndDateUTC");

            // Only clockImage is checked for null. setExpiresText also expects expiresText to
            // exist.
            if (clockImage != null) {
                setExpiresText(expireInfo, expiresText, clockImage);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return couponLayoutCurrent;
    }

    /**
     * Sorts an expiry time into one of four displays: expires today, expires tomorrow, hidden
     * (already past or too far away), or a formatted date. A null input leaves both views
     * unchanged.
     */
    protected void setExpiresText(String expireInfo, TextView expiresText, ImageView clockImage) {
        if (expireInfo != null) {
            try {
                // Parsed with the controller's shared dateFormatCoupons. Text it cannot parse
                // hides both views through the ParseException handler.
                final Date expireDate = controller.dateFormatCoupons.parse(expireInfo);

                Calendar cal = Calendar.getInstance();
                // Together with the next lines, this moves the calendar to 00:00 today in local
                // time. Adding 24 hours then marks the end of today, which is the boundary used
                // below.
                cal.set(Calendar.HOUR_OF_DAY, 0);    // the calendar day: today ends at midnight
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // Worked example: at 15:00, expiredToday is the coming 00:00, and adding another
                // 24 hours makes expiredTomorrow the 00:00 after that.
                cal.add(Calendar.HOUR, 24);
                Date expiredToday = cal.getTime();

                // The same calendar is reused, so this second add builds on the first one and
                // marks the end of tomorrow.
                cal.add(Calendar.HOUR, 24);
                Date expiredTomorrow = cal.getTime();

                Date currentTime = new Date();

                Calendar validExpireCal = Calendar.getInstance();
                // Any expiry more than ten years ahead is treated as having no real end, and is
                // hidden just like a past expiry.
                validExpireCal.add(Calendar.YEAR, 10);
                Date validExpireTime = validExpireCal.getTime();

                // The comparisons are strict, so an expiry exactly on a boundary falls through to
                // a later branch. An expiry exactly at expiredToday is neither after it nor before
                // it, and is shown as a formatted date.
                if (expireDate.after(currentTime) && expireDate.before(expiredToday)) {
                    expiresText.setText(R.string.expiresToday);
                    expiresText.setTextColor(Color.parseColor("#E24F22"));
                    clockImage.setImageResource(R.mipmap.clock_expiring_large);
                }
                else if (expireDate.after(expiredToday) && expireDate.before(expiredTomorrow)) {
                    // Tomorrow's expiry uses the same warning colour and clock icon as today's.
                    expiresText.setText(R.string.expiresTomorrow);
                    expiresText.setTextColor(Color.parseColor("#E24F22"));
                    clockImage.setImageResource(R.mipmap.clock_expiring_large);
                }
                else if (expireDate.before(currentTime) || expireDate.after(validExpireTime)) {
                    // INVISIBLE rather than GONE keeps the space in the layout, so cards with and
                    // without an expiry stay the same height.
                    expiresText.setVisibility(View.INVISIBLE);
                    clockImage.setVisibility(View.INVISIBLE);
                }
                else {
                    //formatting expiration date
                    Calendar expCal = Calendar.getInstance();
                    expCal.setTime(expireDate);
                    // The date display uses controller.dateFormatOutput. The calendar round trip
                    // gives back the same instant.
                    String outputDate = controller.dateFormatOutput.format(expCal.getTime());

                    expiresText.setText("Expires "+outputDate);
                    expiresText.setTextColor(Color.parseColor("#BBBBBB"));
                    clockImage.setImageResource(R.mipmap.clock_normal_large);
                }
            }
            catch (ParseException pe) {
                // Unparseable dates hide the expiry row in the same way as a past expiry.
                expiresText.setVisibility(View.INVISIBLE);
                clockImage.setVisibility(View.INVISIBLE);
            }
            catch (Exception e) {
                // Any other failure, such as a missing view, is only logged, and the views stay as
                // inflated.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the saved offer image of a coupon that could be a deal
     * @param curDeal The deal to set the image for
     * @param imageView The image view to affect
     */

    public void setSavedOfferImage(final Coupon curDeal, final ImageView imageView, final TextView saveText, final View saveTextWrapper, final View appearRemoveView, final Callable<Void> removeFromSaved) {
        // The whole body runs on the UI thread, so callers on background threads, like the deal
        // builders, can call this directly.
        controller.runOnUiThread(() -> {
            // A local copy is needed because the parameter is final and may be swapped for the
            // image view below.
            View curSaveTextWrapper = saveTextWrapper;

            // An offer counts as saved only when networkController reports it saved and the user
            // is logged in. Logged-out users always see the grey, unsaved star.
            if (controller.networkController.isSavedOffer(curDeal) && controller.getLoggedIn()) {
                if (saveText != null) {
                    saveText.setText(R.string.saved);
                    saveText.setTextColor(Color.parseColor("#ffcc00"));
                }
                // The saved look uses a filled star, plus a saved label when a text view is given.
                imageView.setImageResource(R.mipmap.star_filled_large);
            }
            else {
                if (saveText != null) {
                    saveText.setText(R.string.notSaved);
                    saveText.setTextColor(Color.parseColor("#BBBBBB"));
                }

                // The grey star is also what logged-out users see, whatever the saved list says.
                imageView.setImageResource(R.mipmap.star_grey_large);
            }

            //Fall back to the star image when there is no wrapper
            if (saveTextWrapper == null) {
                // Without a wrapper, the star image itself receives the toggle taps.
                curSaveTextWrapper = imageView;
            }

            // Preferences are read once when the listener is set up. Their values are read at tap
            // time inside it.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
            // The saved state is checked again on every finger-up, not taken from setup, so
            // repeated taps toggle correctly.
            curSaveTextWrapper.setOnTouchListener((View v, MotionEvent me) -> {
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    boolean isLoggedIn = controller.getLoggedIn();

                    // If the offer is saved, a tap deletes it. If not, a tap adds it. A logged-out
                    // user is sent to the login screen.
                    if (controller.networkController.isSavedOffer(curDeal) && isLoggedIn) {
                        // Delete offer if already saved and image clicked
                        controller.networkController.deleteSavedOffer(curDeal, imageView, null, saveText, ()-> {
                            // This runs only when the delete completes. The visuals are reset
                            // first, then the remove view is hidden, and only then is
                            // removeFromSaved called.
                            if (saveText != null) {
                                saveText.setText(R.string.notSaved);
                                saveText.setTextColor(Color.parseColor("#BBBBBB"));
                            }
                            //Grey star icon here when unsaving deal
                            imageView.setImageResource(R.mipmap.star_grey_large);
                            // appearRemoveView is hidden after an unsave so any extra remove
                            // control disappears with it.
                            if (appearRemoveView != null) {
                                appearRemoveView.setVisibility(View.GONE);
                            }
                            // Errors thrown by the caller's removal callback are logged here and
                            // not passed on.
                            if (removeFromSaved != null) {
                                try {
                                    removeFromSaved.call();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            return null;
                        });
                        // Away from Home, NeedDealsRefresh is set right after the delete request
                        // is made, without waiting for the server reply, so deal lists can reload
                        // later.
                        if (!controller.currentPage.equals("Home")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("NeedDealsRefresh", true);
                            editor.apply();
                        }
                    }
                    else {
                        // This is the add path. The look switches to saved before addSavedOffer is
                        // called, without waiting for the server.
                        if (isLoggedIn) {
                            //Check to see if user is password-less
                            String emailString = prefs.getString("UserEmail", "");
                            // AuthCookies defaults to an empty string, so the contains test below
                            // cannot fail on a missing preference.
                            String authCookies = prefs.getString("AuthCookies", "");

                            // A user with a stored email but no aspnet.auth cookie gets an account
                            // status check. A "NeedsPassword" reply opens createPassPopup, while
                            // the save itself still goes ahead.
                            if (emailString != null && !emailString.isEmpty() && !authCookies.contains("aspnet.auth")) {
                                controller.networkController.getUserAccountStatus(emailString, () ->  {
                                    // userAccountStatus is shared state on networkController,
                                    // filled before this callback runs.
                                    if (controller.networkController.userAccountStatus.equals("NeedsPassword")) {
                                        createPassPopup(prefs, true);
                                    }

                                    return null;
                                });
                            }
                            //Texts in the normal deals layouts have ids. If there is a text object, then it is that deal layout
                            if (saveText != null) {
                                // A present saveText means the deal layout that has a label, so
                                // the label is switched to "saved" along with the star.
                                saveText.setText(R.string.saved);
                                saveText.setTextColor(Color.parseColor("#ffcc00"));
                            }
                            imageView.setImageResource(R.mipmap.star_filled_large);
                            //Add offer if not saved and star image clicked
                            controller.networkController.addSavedOffer(curDeal,imageView, null, saveText);

                            // Same refresh flag as in the delete path, set for every save made
                            // away from Home.
                            if (!controller.currentPage.equals("Home")) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("NeedDealsRefresh", true);
                                editor.apply();
                            }
                        }
                        else {
                            // Logged-out users are sent to login, and nothing is saved.
                            controller.initLogin(true, false);
                        }
                    }
                }
                // performClick runs for every touch event that reaches this listener, not only for
                // finger-up.
                v.performClick();
                return true;
            });

            // With two-factor enabled, the save control is hidden entirely. When a label exists
            // the wrapper is hidden, so saveTextWrapper must not be null whenever saveText is
            // given.
            boolean twoFactorEnabled = prefs.getBoolean("TwoFactorEnabled", false);
            if (twoFactorEnabled) {
                if (saveText != null) {
                    // The wrapper holds both the label and the star, so hiding it removes the
                    // whole control.
                    saveTextWrapper.setVisibility(View.GONE);
                }
                else {
                    imageView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Lets user create a pass for their account
     * @param showText Set dialog to show text if true
     */
    public void createPassPopup(SharedPreferences prefs, boolean showText) {
        // The keyboard is hidden on the calling thread before the dialog is built on the UI
        // thread.
        controller.hideSoftKeyboard();
        controller.runOnUiThread(() -> {
            // The dialog uses the controller as its context, so it lives with that activity.
            final Dialog d = new Dialog(controller);

            d.setContentView(R.layout.simple_login_dialog_ask_create_pass);

            d.show();

            // showText replaces the layout's header with the Favorites-specific prompt.
            if (showText) {
                TextView headerText = (TextView)d.findViewById(R.id.headerText);
                if (headerText != null) {
                    headerText.setText("Create a password for your account to access your Favorites");
                }
            }

            // Done dismisses the dialog first and then asks networkController.sendCreatePassEmail
            // to send the password email. No password is entered in this dialog.
            View doneButton = d.findViewById(R.id.createPassButton);
            if (doneButton != null) {
                doneButton.setOnTouchListener((View vi, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        // The dialog is dismissed before performClick and the email request, so it
                        // closes even if the request is slow.
                        d.dismiss();
                        vi.performClick();

                        //Send email here for User to create a pass
                        controller.networkController.sendCreatePassEmail();
                    }
                    return true;
                });
            }
            // Later only closes the dialog and hides the keyboard. Nothing is stored, so the popup
            // can appear again the next time a save or favorite triggers the check.
            View laterButton = d.findViewById(R.id.laterButton);
            if (laterButton != null) {
                laterButton.setOnTouchListener((View vi, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        d.dismiss();
                        controller.hideSoftKeyboard();
                        vi.performClick();
                    }
                    return true;
                });
            }
        });
    }

    /**
     * Shows a dialog offering to go to the Favorites page
     * @param loginAnchor View whose context hosts the dialog
     */
    void failedFavoritePopup (final View loginAnchor) {
        // The dialog is built on the UI thread with the anchor view's context, so it attaches to
        // whichever window holds that view.
        controller.runOnUiThread(() -> {
            // The anchor is used only for its context and must not be null.
            final Dialog d = new Dialog(loginAnchor.getContext());
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.favorites_dialog);
            // Not cancelable, so back presses and outside touches do not close it. Only its two
            // buttons do.
            d.setCancelable(false);
            d.show();
            View goFav = d.findViewById(R.id.goToFavoritesButton);
            if (goFav != null) {
                goFav.setOnTouchListener((View v, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        d.dismiss();
                        // Opens the Favorites screen on its "Retailers" section, passing the same
                        // flag values every time.
                        controller.initFavorites("Retailers", true, false);
                        v.performClick();
                    }
                    return true;
                });
            }
            View cancelView = d.findViewById(R.id.cancelButton);
            if (cancelView != null) {
                cancelView.setOnTouchListener((View v, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        // cancel() is used here instead of dismiss(). No cancel listener is set in
                        // this method, so both close the dialog the same way.
                        d.cancel();
                        v.performClick();
                    }
                    return true;
                });
            }
        });
    }

    /**
     * Formats a "member since" string and assign it to a textview
     * @param memberSince The "member since" string
     * @param memberSinceText The textview to add the "member since" string to
     */
    protected void setMemberSince(String memberSince, TextView memberSinceText) {
        // An empty, null or JSON-null value leaves the view's existing text unchanged.
        if (memberSince != null && !memberSince.equals("null") && !memberSince.isEmpty()) {
            try {
                // Any time part is cut off at the first "T", so both date-only and date-time
                // strings parse. The text before the T must be in yyyy-MM-dd form.
                String trimmedStr = (memberSince.contains("T"))? memberSince.substring(0, memberSince.indexOf("T")) : memberSince;
                // Parsing uses the US locale so the numeric pattern does not depend on the
                // device's language settings.
                SimpleDateFormat dfDate  = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // The output uses the device locale's medium date style, so the same date reads
                // differently on devices set to different languages.
                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

                // A string that does not parse throws ParseException, which is caught below, and
                // the view keeps its old text.
                Date convertedDate = dfDate.parse(trimmedStr);
                memberSinceText.setText(df.format(convertedDate));

            }
            catch (Exception e) {
                // Failures are only logged. A null memberSinceText also ends up here, since it is
                // reached only after a successful parse.
                e.printStackTrace();
            }
        }

    }

    /**
     * Formats a "days since" string and assign it to a textview
     * @param timeCreated The "days since" string
     * @param timeSinceCreatedText The textview to add the "days since" string to
     */
    protected void setTimeText(TextView timeSinceCreatedText, String timeCreated, SimpleDateFormat dateFormat) {
        // Builds a relative age label from a creation time. A null time leaves the view unchanged.
        if (timeCreated != null) {
            try {
                // This sets the caller's formatter itself to GMT. For the shared controller
                // formatters, that zone stays in place for every later user.
                dateFormat.setTimeZone(TimeZone.getTimeZone( "GMT" ));
                Date createdDate = dateFormat.parse(timeCreated);
                Date currentDate = new Date();

                // A creation time in the future makes this difference negative. Every count below
                // is then at most zero, and the label reads "Just added!".
                long timeDiffMillis = currentDate.getTime() - createdDate.getTime();
                // 86,400,000 still fits in an int, so no constant here overflows.
                int milliToDay = 1000 * 60 * 60 * 24;    // 86,400,000 milliseconds per day
                int milliToHour = 1000 * 60 * 60;   // 3,600,000 milliseconds per hour
                int milliToMin = 1000 * 60;

                // Integer division drops any remainder. 25 hours gives 1 day and "1 days ago",
                // since the day label is always plural. 90 minutes gives 0 days and 1 hour, so "1
                // hour ago". 59 minutes gives "59 min ago", and 30 seconds gives "Just added!".
                int daySinceCreated = (int)(timeDiffMillis / milliToDay);
                int hourSinceCreated = (int)(timeDiffMillis / milliToHour);
                int minSinceCreated = (int)(timeDiffMillis / milliToMin);

                // Default label for anything under one minute.
                String timeStamp = "Just added!";
                if (daySinceCreated > 0) {
                    timeStamp = daySinceCreated+" days ago";
                }
                else if (hourSinceCreated > 0) {
                    // Only the hour label has a singular form.
                    if (hourSinceCreated == 1) {
                        timeStamp = hourSinceCreated+" hour ago";
                    }
                    else {
                        timeStamp = hourSinceCreated+" hours ago";
                    }
                }
                else if (minSinceCreated > 0) {
                    // Minutes have no plural form, so 1 minute reads "1 min ago".
                    timeStamp = minSinceCreated+" min ago";
                }
                else {
                    timeStamp = "Just added!";
                }
                if (timeSinceCreatedText != null) {
                    timeSinceCreatedText.setText(timeStamp);
                }
            }
            catch (ParseException pe) {
                //Secondary attempt to format the timeCreated string in a readable manner
                if (dateFormat == controller.dateFormat) {
                    // The retry happens only when the first attempt used controller.dateFormat,
                    // and the comparison is by object identity. The second call uses a different
                    // formatter, so a second failure is not retried and the view is left
                    // unchanged.
                    setTimeText(timeSinceCreatedText, timeCreated, controller.dateFormatCoupons);
                }
            }
            catch (Exception e) {
                // Errors other than parse errors, such as a null view only being reached after
                // parsing, are logged here.
                e.printStackTrace();
            }
        }
    }

    /**
     * Generates a popup that suggests to update if returns true
     * @param forceUpdate Forces update if true
     */
    public void askToUpdate(final boolean forceUpdate) {
        // Preferences come from the SDK's application context, which does not depend on the
        // current activity.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());


        // A forced update is always shown. A recommended one is shown only if the user has never
        // declined it.
        boolean show = true;
        if (!forceUpdate) {
            // This flag is set only by the cancel button below, and nothing in this method clears
            // it.
            show = !prefs.getBoolean("RecommendedUpdateDeclined", false);
        }

        // The dialog is built and wired even when it will not be shown.
        final Dialog d = new Dialog(controller);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        d.setContentView(R.layout.update_dialog);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        // The update button reuses the joinNowButton id from the dialog layout.
        View updateView = d.findViewById(R.id.joinNowButton);

        if (updateView != null) {
            updateView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent me) {
                    // The store app is tried first through a market URI. If no activity can handle
                    // that intent, the same listing opens through the web URL.
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        try {
                            controller.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cii.befrugalandroidapp")));
                        } catch (ActivityNotFoundException anfe) {
                            controller.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cii.befrugalandroidapp")));
                        }
                        view.performClick();
                    }
                    // This listener returns false, unlike most in this class, so the button's own
                    // touch handling still runs after this.
                    return false;
                }
            });
        }


        View cancelDialog = d.findViewById(R.id.cancelDialog);

        if (cancelDialog != null) {
            // An optional update can be dismissed. A forced one cannot.
            if (!forceUpdate) {
                cancelDialog.setOnTouchListener((View v, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        d.dismiss();

                        // Declining is stored permanently, so later non-forced calls skip the
                        // dialog entirely.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("RecommendedUpdateDeclined", true);
                        editor.apply();

                        v.performClick();
                    }
                    return true;

                });
            }
            else {
                // For a forced update the cancel control is removed, and the dialog cannot be
                // cancelled, so the update button is the only control left. topText must exist in
                // the layout.
                cancelDialog.setVisibility(View.GONE);
                ((TextView)d.findViewById(R.id.topText)).setText("Update is required");
            }
        }

        // show stays true for every forced call. For a recommended update it is false once the
        // user has declined.
        if (show) {
            d.show();
        }
    }


    /**
     * Sets deal button text
     * @param buttonText The button to use
     * @param link The link to use
     * @param retailer The Retailer to specifiy for the button
     */
    public void setDealsClick (final View buttonText, final String link, final Retailer retailer) {

        // Does nothing for a null button. The retailer must not be null, because it is read on
        // finger-up.
        if (buttonText != null) {
            // The listener returns true for every event, so it alone drives press feedback and
            // navigation.
            buttonText.setOnTouchListener((view, me) -> {
                // Press styling applies only to the two green button ids. Any other view wired
                // here keeps its background.
                if (buttonText.getId() == R.id.dealButton || buttonText.getId() == R.id.shopButton) {
                    // ACTION_DOWN shows the pressed background. Every other action, including
                    // MOVE, UP and CANCEL, restores the normal one.
                    if (me.getAction() == MotionEvent.ACTION_DOWN) {
                        buttonText.setBackgroundResource(R.drawable.green_button_pressed);
                    }
                    else {
                        buttonText.setBackgroundResource(R.drawable.green_button);

                    }
                }
                // Navigation happens only on finger-up, after the background has been restored.
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    // The retailer whose id equals controller.amazonId always opens its retailer
                    // page instead of the shopping web view.
                    if (retailer.getRetailerId() != controller.amazonId) {
                        // Shopping through the web view needs a login. Logged-out users are sent
                        // to sign-up.
                        if (controller.getLoggedIn()) {
                            Bundle dealParams = new Bundle();
                            dealParams.putString("origin", "app");
                            dealParams.putString("click_type", "shop_now");
                            dealParams.putString("cash_back_eligible", "yes");
                            dealParams.putString("store", retailer.getStoreName());
                            // The click is logged as "shopping_click" with fixed origin, type and
                            // eligibility values and the store name, before the web view opens.
                            controller.logFirebaseWithParams("shopping_click", dealParams);

                            // Opens the given link in the in-app web view for this retailer, with
                            // no coupon code.
                            controller.initWebView(link, retailer,false, false, null, null);
                        } else {
                            controller.initSignup(true, false);
                        }
                    } else {
                        // The flag passed as true opens the retailer page with the same value the
                        // store tiles use.
                        controller.initRetailer(retailer, true);
                    }

                    view.performClick();

                }
                return true;
            });
        }
    }

    /**
     * Sets Saved Offer text depending it it is a saved offer or not
     * @param curDeal The deal used to determine if is a saved offer
     * @param starText The text for the star
     * @param saveText The text for the saved info
     * @param saveTextWrapper The wrapper that contains either of the 2 views above, use if wrapping both views
     */
    protected void setSavedOfferText(final Coupon curDeal, final TextView starText, final TextView saveText, final View saveTextWrapper) {
        // Text-glyph version of the save toggle. When saveTextWrapper is given, starText and
        // saveText must both be non-null. A null wrapper makes the whole method do nothing.
        if (saveTextWrapper != null) {
            // Saved means listed by networkController and logged in. The star is drawn as a text
            // glyph from string resources, not as an image.
            if (controller.networkController.isSavedOffer(curDeal) && controller.getLoggedIn()) {
                saveText.setText(R.string.saved);
                //Set to filled star
                starText.setText(R.string.filledStar);
            }
            else {
                saveText.setText(R.string.notSaved);
                //Set to empty star
                starText.setText(R.string.emptyStar);
            }

            // This listener returns false, so finger-up arrives only if the wrapper's own touch
            // handling takes the earlier ACTION_DOWN, for example when the wrapper is clickable.
            saveTextWrapper.setOnTouchListener((View v, MotionEvent me) -> {
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    boolean isLoggedIn = controller.getLoggedIn();

                    // The state is read again at tap time. Saved and logged in leads to delete.
                    // Otherwise it is add, or login for logged-out users.
                    if (controller.networkController.isSavedOffer(curDeal) && isLoggedIn) {
                        // Delete offer if already saved and image clicked
                        controller.networkController.deleteSavedOffer(curDeal, null, starText, saveText, ()-> {
                            // Both branches set the same text, so the unsaved label does not
                            // depend on the current page.
                            if (controller.currentPage.equals("Home")) {
                                saveText.setText(R.string.notSaved);
                            }
                            else {
                                saveText.setText(R.string.notSaved);
                            }
                            //Set to empty star
                            starText.setText(R.string.emptyStar);
                            return null;
                        });
                    }
                    else {
                        // The add path updates the labels before addSavedOffer is called, without
                        // waiting for the server.
                        if (isLoggedIn) {
                            //Check to see if user is password-less
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                            String emailString = prefs.getString("UserEmail", "");
                            String authCookies = prefs.getString("AuthCookies", "");

                            // Same password check as the image toggle: a stored email with no
                            // aspnet.auth cookie triggers the status query, and "NeedsPassword"
                            // opens the create-password popup.
                            if (emailString != null && !emailString.isEmpty() && !authCookies.contains("aspnet.auth")) {
                                controller.networkController.getUserAccountStatus(emailString, () ->  {
                                    if (controller.networkController.userAccountStatus.equals("NeedsPassword")) {
                                        createPassPopup(prefs, true);
                                    }

                                    return null;
                                });
                            }
                            //Texts in the normal deals layouts have ids. If there is a text object, then it is that deal layout
                            //Set to full star
                            saveText.setText(R.string.saved);
                            starText.setText(R.string.filledStar);

                            //Add offer if not saved and star image clicked
                            controller.networkController.addSavedOffer(curDeal,null, starText, saveText);
                        }
                        else {
                            // Logged-out users go to login, and no change is made.
                            controller.initLogin(true, false);
                        }
                    }
                    v.performClick();
                }
                // Returning false lets the wrapper's own touch and click handling also run.
                return false;
            });

            // With two-factor enabled the whole save control is hidden, but the listener set above
            // stays attached.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
            boolean twoFactorEnabled = prefs.getBoolean("TwoFactorEnabled", false);
            if (twoFactorEnabled) {
                saveTextWrapper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets a Retailer logo image's favorite heart image
     * @param curRetailer The Retailer to use
     * @param heartImage The ImageView to set
     * @param prefs Preferences manager for the current activity
     */
    protected void setFavoriteNoText(final Retailer curRetailer, final ImageView heartImage, SharedPreferences prefs) {
        // A null heart image makes this do nothing.
        if (heartImage != null) {
            // Filled means listed as a favorite and logged in. Logged-out users always see the
            // grey heart.
            if (controller.networkController.isFavorite(curRetailer) && controller.getLoggedIn()) {
                heartImage.setImageResource(R.mipmap.heart_filled);
            }
            else {
                heartImage.setImageResource(R.mipmap.heart_grey);
            }

            // The tap behaviour, including hiding the heart for two-factor accounts, comes from
            // setFavoriteTouchMerchantPage.
            setFavoriteTouchMerchantPage(heartImage, curRetailer, prefs);
            // The same TwoFactorEnabled check is made here as well, with the same result.
            if (prefs.getBoolean("TwoFactorEnabled", false)) {
                heartImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set a favorite image's OnTouch (with asynch server calls)
     * @param addImage The ImageView to use
     * @param currentRetailer The retailer to use
     * @param prefs Preferences manager for the current activity
     */
    protected void setFavoriteTouchMerchantPage(ImageView addImage, final Retailer currentRetailer, SharedPreferences prefs) {
        // prefs must not be null. It is read here and again inside the listener at tap time.
        if (addImage != null) {
            // Consumes every event and acts on finger-up only. It does not call performClick.
            addImage.setOnTouchListener((View v, MotionEvent me) -> {
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    // The add path needs both "not a favorite" and "logged in". The else branch
                    // below covers both "already a favorite" and "logged out", and tells them
                    // apart by login state.
                    if (!controller.networkController.isFavorite(currentRetailer) && controller.getLoggedIn()) {
                        //Check to see if user is password-less
                        String emailString = prefs.getString("UserEmail", "");
                        String authCookies = prefs.getString("AuthCookies", "");

                        // Password check before adding: a stored email without the aspnet.auth
                        // cookie triggers the status query. The add still goes ahead whatever that
                        // reply is.
                        if (emailString != null && !emailString.isEmpty() && !authCookies.contains("aspnet.auth")) {
                            controller.networkController.getUserAccountStatus(emailString, new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    if (controller.networkController.userAccountStatus.equals("NeedsPassword")) {
                                        createPassPopup(prefs, true);
                                    }

                                    return null;
                                }
                            });
                        }
                        // addToFavorites gets the heart view and prefs, so networkController can
                        // update the icon itself.
                        controller.networkController.addToFavorites(currentRetailer, addImage, prefs, null);
                    }
                    else {
                        if (controller.getLoggedIn()) {
                            // Deletion is by retailer id, and the heart view is passed along as
                            // well.
                            controller.networkController.deleteFromFavorites(currentRetailer.getRetailerId(), prefs, addImage, null);
                        }
                        else {
                            controller.initLogin(true, false);
                        }
                    }
                }
                // Returning true stops the image's own click handling from running.
                return true;
            });

            // Two-factor accounts have the heart hidden, although its listener stays attached.
            boolean twoFactorEnabled = prefs.getBoolean("TwoFactorEnabled", false);
            if (twoFactorEnabled) {
                addImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used by InflationController to download images onto page
     * @param url The url of the image
     * @param imageView The image view for the image
     */
    protected void getImage(String url, ImageView imageView, String internalName) {
        // A null image view means nothing is loaded at all.
        if (imageView != null) {
            // With an internal name, a logo shipped with the app is tried first, which avoids a
            // download.
            if (internalName != null) {

                    // The resource name is "storelogo_" plus the internal name with domain
                    // suffixes removed. replace removes every match, not only one at the end, so
                    // text inside a name that contains these suffixes is removed too.
                    String replacedResourceName = ("storelogo_"+internalName).replace(".com","");
                    replacedResourceName = replacedResourceName.replace(".net","");
                    replacedResourceName = replacedResourceName.replace(".org","");
                    // The order is significant: ".com" is removed before ".co..." checks such as
                    // ".coop", and ".ca" or ".cc" are tested after it.
                    replacedResourceName = replacedResourceName.replace(".ca","");
                    replacedResourceName = replacedResourceName.replace(".biz","");
                    replacedResourceName = replacedResourceName.replace(".cc","");
                    replacedResourceName = replacedResourceName.replace(".edu","");
                    replacedResourceName = replacedResourceName.replace(".us","");
                    replacedResourceName = replacedResourceName.replace(".tv","");
                    replacedResourceName = replacedResourceName.replace(".info","");
                    replacedResourceName = replacedResourceName.replace(".bz","");
                    replacedResourceName = replacedResourceName.replace(".coop","");
                    // Hyphens become underscores because resource names cannot contain hyphens.
                    // Worked example: "my-shop.com" becomes "storelogo_my-shop" and then
                    // "storelogo_my_shop".
                    replacedResourceName = replacedResourceName.replace("-","_");

                    // Looked up by reflection on R.mipmap. A name with capitals or leftover dots
                    // finds no field, and -1 comes back.
                    int resId = getResId(replacedResourceName, R.mipmap.class);

                    // A bundled logo wins over the URL. It is set on the UI thread, and the method
                    // returns without downloading.
                    if (resId > -1) {
                        // The view is made visible as well, since some layouts hide the logo until
                        // an image is set.
                        controller.runOnUiThread(() -> {
                            imageView.setImageResource(resId);
                            imageView.setVisibility(View.VISIBLE);
                        });
                        return;
                    }
            }
            // No bundled logo was found, or no internal name was given, so a DownLoadImageTask is
            // created, recorded and executed on the UI thread.
            controller.runOnUiThread(() -> {
                // The task receives both its target view and the shared task list.
                DownLoadImageTask imageTask = new DownLoadImageTask(imageView, imageTasks);
                imageTasks.add(imageTask);
                imageTask.execute(url);
            });
        }
    }

    /**
     * Loads through Glide with no resource lookup and no scaling. A null view skips the load.
     */
    public void getImageURL(String url, ImageView imageView) {
        if (imageView != null) {
            // Glide is bound to the application context, so the request follows the app's lifetime
            // rather than an activity's.
            controller.runOnUiThread(() -> Glide.with(FacebookSdk.getApplicationContext()).load(url).into(imageView));
        }
    }

    /**
     * Returns resource ID of a drawable or mipmap
     * @param pVariableName The name of the resource
     * @param pResourcename The type of the resource
     * @return The resource ID
     */
    public static int getResId(String pVariableName, Class<?> pResourcename) {
        // Finds a static resource id by field name on an R inner class, such as R.mipmap.
        try {
            Field idField = pResourcename.getDeclaredField(pVariableName);
            // For a static field the object argument of getInt is ignored, so passing the Field
            // itself works.
            return idField.getInt(idField);
        } catch (Exception e) {
            // Any failure, such as an unknown name or an access problem, gives -1. Callers treat
            // -1 as "not bundled".
            return -1;
        }
    }

    /**
     * Get a deal or offer image
     * @param url The url of the image
     * @param imageView The image view for the image
     */
    protected void getDealImage(final String url, final ImageView imageView) {
        if (imageView != null) {
            // Does the same Glide load as getImageURL. A null view skips it.
            controller.runOnUiThread(() -> Glide.with(FacebookSdk.getApplicationContext()).load(url).into(imageView));
        }
    }

    /**
     * Used by InflationController to download images onto page
     * @param url The url of the image
     * @param imageView The image view for the image
     */
    protected void getImageNoGlide(final String url, final ImageView imageView, String internalName) {
        // A bundled logo is found the same way as in getImage. If none exists, the image is
        // downloaded by hand, decoded, and then scaled to fit a 120 by 60 dp box.
        if (imageView != null) {
            if (internalName != null) {
                // Same name derivation as getImage: the "storelogo_" prefix, domain suffixes
                // removed, hyphens turned into underscores.
                String replacedResourceName = ("storelogo_"+internalName).replace(".com","");
                replacedResourceName = replacedResourceName.replace(".net","");
                replacedResourceName = replacedResourceName.replace(".org","");
                replacedResourceName = replacedResourceName.replace(".ca","");
                replacedResourceName = replacedResourceName.replace(".biz","");
                replacedResourceName = replacedResourceName.replace(".cc","");
                replacedResourceName = replacedResourceName.replace(".edu","");
                replacedResourceName = replacedResourceName.replace(".us","");
                replacedResourceName = replacedResourceName.replace(".tv","");
                replacedResourceName = replacedResourceName.replace(".info","");
                replacedResourceName = replacedResourceName.replace(".bz","");
                replacedResourceName = replacedResourceName.replace(".coop","");
                replacedResourceName = replacedResourceName.replace("-","_");

                // Reflection lookup on R.mipmap. -1 means no bundled logo by that name.
                int resId = getResId(replacedResourceName, R.mipmap.class);

                // Unlike getImage, the bundled logo is set directly without posting, so this path
                // expects to be called on the UI thread.
                if (resId > -1) {
                    imageView.setImageResource(resId);
                    return;
                }
            }

            // The download is started from the UI thread, and getImageBitmap runs the callback
            // below on the UI thread once the bitmap is stored.
            controller.runOnUiThread(() -> {
                // The callback gets the image from the bitmapper map by URL.
                getImageBitmap(url, () -> {
                    // The entry is null when decoding failed. The view is then left unchanged.
                    Bitmap imageBitmap = bitmapper.get(url);
                    if (imageBitmap != null) {
                        //Clear from map after mapping to image
                        bitmapper.remove(url);
                        // The entry is removed before the bitmap is applied, so the map keeps no
                        // reference to bitmaps already shown.
                        imageView.setImageBitmap(imageBitmap);

                        // scaleImage needs a drawable on the view, and throws
                        // NoSuchElementException when there is none.
                        if (imageView.getDrawable() != null) {
                            // The box is 60 dp high and 120 dp wide. scaleImage turns these into
                            // pixels for the current screen density.
                            int heightInDips = 60;
                            int widthInDips = 120;

                            scaleImage(imageView, heightInDips, widthInDips);
                        }
                    }
                    return null;
                });
            });
        }
    }

    /**
     * Downloads a bitmap on a background thread and stores it in the bitmap map
     * @param address The url of the image
     * @param onBitmapStored Called on the UI thread once the bitmap is stored
     */
    private void getImageBitmap(final String address, Callable<Void> onBitmapStored) {
        // Runs on a new thread for each call. The callback runs only after a successful download
        // and decode.
        new Thread(() -> {
            try {
                // A malformed address throws MalformedURLException, which is an IOException, so it
                // is logged and the callback never runs.
                URL url = new URL(address);
                URLConnection conn = url.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // decodeStream returns null for data it cannot decode. The null is still stored,
                // and the callback then finds no bitmap.
                Bitmap bm = BitmapFactory.decodeStream(bis);
                bis.close();
                is.close();
                // The stored entry is what hands the result to the callback. The synchronized map
                // makes this write visible to the UI thread's read.
                bitmapper.put(address, bm);
                // The callback is posted to the UI thread, where it can change views. Errors it
                // throws are logged here.
                controller.runOnUiThread(() -> {
                    try {
                        onBitmapStored.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (IOException e) {
                // Network and stream errors are only logged. Streams opened before the failure are
                // not closed on this path.
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Scale image proportionally to fit inside a bounding box.
     *
     * @param view The ImageView whose bitmap is resized
     * @param heightInDips Height of the bounding box in dp
     * @param widthInDips Width of the bounding box in dp
     * @throws NoSuchElementException If the view has no drawable/bitmap
     */
    protected void scaleImage(ImageView view, int heightInDips, int widthInDips) throws NoSuchElementException {
        // Worked example: a 300 by 100 px bitmap with a 60 by 120 dp box at density 2 gives a 240
        // by 120 px box. xScale is 0.8 and yScale is 1.2, so the smaller, 0.8, is used and the
        // result is 240 by 80, which touches the box on its width.
        if (view != null) {
            // Get bitmap from the the ImageView.
            Bitmap bitmap = null;
            try {
                // A missing drawable makes the cast below throw NullPointerException, which is
                // turned into NoSuchElementException.
                Drawable drawing = view.getDrawable();
                bitmap = ((BitmapDrawable) drawing).getBitmap();
            } catch (NullPointerException e) {
                // NullPointerException is changed into the documented NoSuchElementException so
                // callers get one exception type for "nothing to scale".
                throw new NoSuchElementException("No drawable on given view");
            } catch (ClassCastException e) {
                // Drawables that are not bitmaps, such as vectors or colours, are left untouched.
                return;
            }

            // Get current dimensions AND the desired bounding box
            int width = 0;

            try {
                // A BitmapDrawable holding no bitmap makes this throw, and the throw is turned
                // into NoSuchElementException.
                width = bitmap.getWidth();
            } catch (NullPointerException e) {
                throw new NoSuchElementException("Can't find bitmap on given view/drawable");
            }

            int height = bitmap.getHeight();
            // The box size in dp is turned into pixels with the view's own context, so its display
            // density is used.
            int heightInPixel = dpToPx(heightInDips, view.getContext());
            int widthInPixel = dpToPx(widthInDips, view.getContext());

            // Determine how much to scale: the dimension requiring less scaling is
            // closer to the its side. This way the image always stays inside your
            // bounding box AND either x/y axis touches it.
            float xScale = ((float) widthInPixel) / width;
            // Float division keeps the fractional factors. With integer division, scales below 1
            // would drop to 0.
            float yScale = ((float) heightInPixel) / height;

            // The smaller factor fits the image inside both limits. The same factor goes on both
            // axes, so the aspect ratio is kept.
            float scale = (xScale <= yScale) ? xScale : yScale;

            // Create a matrix for the scaling and add the scaling data
            Matrix matrix = new Matrix();
            // A uniform scale-only matrix is used. Passing true to createBitmap below turns on
            // bilinear filtering for smoother downscaling.
            matrix.postScale(scale, scale);

            // Create a new bitmap and convert it to a format understood by the ImageView
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            // width and height are reused to hold the scaled size, so the view can be sized
            // exactly to the new bitmap.
            width = scaledBitmap.getWidth();
            height = scaledBitmap.getHeight();
            // The new BitmapDrawable wraps the scaled copy and is set in place of the original
            // drawable.
            BitmapDrawable result = new BitmapDrawable(scaledBitmap);

            // Apply the scaled bitmap
            view.setImageDrawable(result);

            // Now change ImageView's dimensions to match the scaled image
            try {
                // RelativeLayout parameters are tried first. A view under a different parent falls
                // through to the LinearLayout case.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.width = width;
                params.height = height;
                view.setLayoutParams(params);
            } catch (ClassCastException e) {
                // Only these two parent kinds are handled. Under any other parent, the cast here
                // throws ClassCastException, and it is not caught.
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                linearParams.width = width;
                linearParams.height = height;

                view.setLayoutParams(linearParams);
            }
        }
    }

    /**
     * Convert dp (Android App specific 'dpi' type unit for pixel size) to pixel size
     *
     * @param dp value to convert
     * @return converted value in px value
     */
    private int dpToPx(int dp, Context context) {
        // density is the scale factor from dp to px, for example 2.0 on an xhdpi screen.
        float toPx = context.getResources().getDisplayMetrics().density;
        // Rounded to the nearest pixel. At density 2.625, 60 dp gives 157.5, which rounds to 158
        // px.
        int px = Math.round(dp * toPx);
        return px;
    }

    /**
     * Creates a general coupon layout
     *
     * @param topCoupon JSON data of Coupon to create
     */
    protected View createGeneralCouponLayout(final JSONObject topCoupon, final Retailer retailer, final boolean skipDealButton, final String savedCode, ViewGroup vg) {
        // Inflated with vg's parameters but not attached. The caller adds the returned view.
        final View couponLayoutCurrent = inflater.inflate(R.layout.general_coupon_layout, vg, false);

        // All filling is posted to the UI thread, so the view comes back empty and fills in later.
        // A null vg means it is never filled at all.
        controller.runOnUiThread(() -> {
            if (vg != null) {
                try {
                    TextView couponTitle = couponLayoutCurrent.findViewById(R.id.couponTitle);
                    String couponTitleText = topCoupon.getString("OfferName");

                    couponTitle.setText(couponTitleText);

                    TextView couponCode = couponLayoutCurrent.findViewById(R.id.couponCode);
                    final String couponCodeText = topCoupon.getString("OfferCode");

                    View copyCodeBox = couponLayoutCurrent.findViewById(R.id.copyCodeBox);

                    // OfferCode must be present. Getting it throws otherwise, and the whole fill
                    // is abandoned.
                    if (!couponCodeText.equals("") && !couponCodeText.equals("null")) {
                        couponCode.setText(couponCodeText);
                        copyCodeBox.setVisibility(View.VISIBLE);
                    }

                    // getRetailer is called with the coupon's RetailerID, but the callback uses
                    // the retailer parameter passed to this method, not
                    // controller.univRetailerReturn.
                    controller.getRetailer(topCoupon.getInt("RetailerID"), () -> {
                        // The Coupon is built from this coupon's JSON and the given retailer, and
                        // drives the save toggle.
                        Coupon curCoupon = controller.parseOffer(topCoupon, retailer);

                        // The save star uses the saveDealWrapper view as its tap target and passes
                        // no removal callback.
                        setSavedOfferImage(curCoupon, couponLayoutCurrent.findViewById(R.id.dealStar), null, couponLayoutCurrent.findViewById(R.id.saveDealWrapper), null, null);
                        final ImageView copyImage = couponLayoutCurrent.findViewById(R.id.copyCodeImage);

                        String redirectUrl = topCoupon.getString("RedirectUrl");
                        // "tlbrid" appearing in the redirect URL is what enables the deal button.
                        // Without it, or when skipDealButton is set, the button gets no listener.
                        int tlbrId = redirectUrl.indexOf("tlbrid");

                        //Utilizing the Classification Name to determine the coupon's type
                        JSONObject classificationObject = topCoupon.getJSONObject("MobileClassification");
                        // The mobile classification name decides the coupon type. "Printable"
                        // coupons skip the button's press styling and the copy step.
                        final String classificationName = classificationObject.getString("Name");

                        // RedirectUrl and MobileClassification are read above this check whatever
                        // its outcome, so either key missing throws and stops the rest of this
                        // callback.
                        if (tlbrId > -1 && !skipDealButton) {
                            View dealButtonCurrent = couponLayoutCurrent.findViewById(R.id.dealButtonText);

                            // Consumes every event. The pressed background shows on ACTION_DOWN,
                            // and every other action restores the normal one.
                            dealButtonCurrent.setOnTouchListener((View v, MotionEvent me) -> {
                                try {
                                    // The press feedback sits in its own try block so a styling
                                    // error cannot stop the finger-up handling below.
                                    if (!classificationName.equals("Printable")) {
                                        if (me.getAction() == MotionEvent.ACTION_DOWN) {
                                            v.setBackgroundResource(R.drawable.deal_button_pressed);
                                        } else {
                                            v.setBackgroundResource(R.drawable.deal_button);
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // On finger-up, a non-printable coupon has its code copied,
                                // exactly like a tap on the copy box.
                                if (me.getAction() == MotionEvent.ACTION_UP) {
                                    if (!classificationName.equals("Printable")) {
                                        // All registered copy boxes are reset first, so only this
                                        // coupon's code looks copied.
                                        for (int i = 0; i < controller.copyBoxes.size(); i++) {
                                            TextView currentCode = (TextView) controller.copyBoxes.get(i).findViewById(R.id.couponCode);
                                            currentCode.setBackground(controller.getDrawable(R.drawable.coupon_code));
                                            currentCode.setTextColor(Color.parseColor("#858585"));

                                            ImageView currentCopy = (ImageView) controller.copyBoxes.get(i).findViewById(R.id.copyCodeImage);
                                            currentCopy.setImageResource(R.mipmap.copy_icon_large);
                                        }
                                        couponCode.setBackground(controller.getDrawable(R.drawable.coupon_code_copied));
                                        couponCode.setTextColor(Color.parseColor("#F28A62"));

                                        copyImage.setImageResource(R.mipmap.check_icon_big);


                                        ClipboardManager clipboard = (ClipboardManager) controller.getSystemService(controller.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText(couponCodeText, couponCodeText);
                                        clipboard.setPrimaryClip(clip);
                                    }

                                    // Preferences are fetched from the tapped view's context.
                                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());

                                    // Only coupons without a code open the store from this button.
                                    // With a code, the tap copies it and goes no further.
                                    if (couponCodeText == null || couponCodeText.isEmpty() || couponCodeText.equals("null")) {
                                        if (controller.getLoggedIn()) {
                                            Bundle dealParams = new Bundle();
                                            dealParams.putString("origin", "app");
                                            dealParams.putString("click_type", "coupon");
                                            dealParams.putString("cash_back_eligible", "yes");
                                            dealParams.putString("store", retailer.getStoreName());
                                            dealParams.putString("offer_id", curCoupon.getOfferId());
                                            controller.logFirebaseWithParams("shopping_click", dealParams);

                                            // The logged-in path logs a "shopping_click" event
                                            // with the offer id and then opens the redirect URL in
                                            // the web view.
                                            controller.initWebView(redirectUrl, retailer, false, false, null, couponCodeText);
                                        } else {
                                            // Logged-out users are sent to sign-up instead.
                                            controller.initSignup(true, false);
                                        }
                                    }

                                    v.performClick();
                                }
                                return true;
                            });
                        }

                        // Registered in the shared list so copy taps elsewhere can reset this box.
                        controller.copyBoxes.add(copyCodeBox);
                        // The copy box handler resets all registered boxes, highlights this one,
                        // puts the code on the clipboard and calls performClick on finger-up.
                        copyCodeBox.setOnTouchListener((View v, MotionEvent me) -> {
                            if (me.getAction() == MotionEvent.ACTION_UP) {
                                for (int i = 0; i < controller.copyBoxes.size(); i++) {
                                    TextView currentCode = (TextView) controller.copyBoxes.get(i).findViewById(R.id.couponCode);
                                    currentCode.setBackground(controller.getDrawable(R.drawable.coupon_code));
                                    currentCode.setTextColor(Color.parseColor("#858585"));

                                    ImageView currentCopy = (ImageView) controller.copyBoxes.get(i).findViewById(R.id.copyCodeImage);
                                    currentCopy.setImageResource(R.mipmap.copy_icon_large);
                                }
                                couponCode.setBackground(controller.getDrawable(R.drawable.coupon_code_copied));
                                couponCode.setTextColor(Color.parseColor("#F28A62"));

                                copyImage.setImageResource(R.mipmap.check_icon_big);


                                ClipboardManager clipboard = (ClipboardManager) controller.getSystemService(controller.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(couponCodeText, couponCodeText);
                                clipboard.setPrimaryClip(clip);

                                v.performClick();
                            }
                            return true;
                        });

                        // If savedCode matches this coupon's code, the box starts in the copied
                        // state. A null savedCode or the text "null" leaves it in the normal
                        // state.
                        if (savedCode != null && savedCode.equals(couponCodeText) && !savedCode.equals("null")) {
                            couponCode.setBackground(copyCodeBox.getContext().getDrawable(R.drawable.coupon_code_copied));
                            couponCode.setTextColor(Color.parseColor("#F28A62"));

                            copyImage.setImageResource(R.mipmap.check_icon_big);
                        }

                        //Expires today
                        ImageView clockImage = couponLayoutCurrent.findViewById(R.id.clockImage);
                        TextView expiresText = couponLayoutCurrent.findViewById(R.id.expiresText);
                        String expireInfo = topCoupon.getString("EndDateUTC");
                        // Here setExpiresText is called without a null check on clockImage, so the
                        // general coupon layout must contain both the clock and the expiry views.
                        setExpiresText(expireInfo, expiresText, clockImage);
                        return null;
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return couponLayoutCurrent;
    }

    /**
     * Creates a general deal layout from screen coupon
     * @param generalDeal A JSON representation of a general deal
     */
    protected View createDealLayout(final JSONObject generalDeal, boolean extraMargin) {
        // Inflate layout for top deal and set retailer and offer names
        final View layoutCurrent = inflater.inflate(R.layout.general_deal_layout, null);

        // Screen metrics are measured once and stored on the controller. Later calls reuse them
        // while screenWidth stays positive.
        if (controller.screenWidth <= 0) {
            WindowManager wm = (WindowManager)controller.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics ();
                display.getMetrics(outMetrics);

                // The height and density are stored here as well, for other code that reads them
                // from the controller.
                controller.screenWidth = outMetrics.widthPixels;
                controller.screenHeight = outMetrics.heightPixels;
                controller.screenDensity = outMetrics.density;
            }
        }

        View imageWrapper = layoutCurrent.findViewById(R.id.imageWrapper);
        if (imageWrapper != null) {
            LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams)imageWrapper.getLayoutParams();
            // The image area is half the screen width minus 30 px. extraMargin takes off another
            // tenth: at 1080 px that gives 540 - 30 = 510, then 510 - 51 = 459. Integer division
            // drops fractions.
            int defaultWidth = (controller.screenWidth / 2) - 30;
            imageLayoutParams.width = defaultWidth;

            if (extraMargin) {
                // The tenth is taken from the already reduced width, not from the full half
                // screen.
                imageLayoutParams.width -= (imageLayoutParams.width / 10);
            }

            imageWrapper.setLayoutParams(imageLayoutParams);
        }

        try {
            TextView linkTextCurrent = (TextView)layoutCurrent.findViewById(R.id.linkText);
            // OfferName is required. A missing key throws into the catch at the end before any
            // text is set.
            String linkText = generalDeal.getString("OfferName");

            if (linkTextCurrent != null) {
                linkTextCurrent.setText(linkText);
            }
            TextView retailerNameCurrent = (TextView)layoutCurrent.findViewById(R.id.retailerName);
            // The retailer name line is removed with GONE when the JSON has no RetailerName, so
            // the layout closes the gap.
            if (generalDeal.has("RetailerName")) {
                String retailerName = generalDeal.getString("RetailerName");
                if (retailerNameCurrent != null) {
                    retailerNameCurrent.setText(retailerName);
                }
            }
            else {
                if (retailerNameCurrent != null) {
                    retailerNameCurrent.setVisibility(View.GONE);
                }
            }
            TextView dealPrice = (TextView)layoutCurrent.findViewById(R.id.dealPrice);
            String topDealPriceStr = "";
            // OfferDealPrice is tried first, then OfferPrice, which is the reverse of the top-deal
            // order. The text is shown raw, without the whole-dollar rounding used there.
            if (generalDeal.has("OfferDealPrice")) {
                topDealPriceStr = generalDeal.getString("OfferDealPrice");
            }
            else {
                // OfferPrice is required when there is no OfferDealPrice. A missing key throws and
                // skips the star, the image and the tap listener.
                topDealPriceStr = generalDeal.getString("OfferPrice");
            }

            if (dealPrice != null) {
                dealPrice.setText(topDealPriceStr);
            }

            // RedirectUrl must exist. A missing key throws here, and everything below, including
            // the star, the image and the tap listener, is skipped.
            String redirectUrl = generalDeal.getString("RedirectUrl");

            String offerUrl = "";
            // OfferPageURL is optional and defaults to an empty string.
            if (generalDeal.has("OfferPageURL")) {
                offerUrl = generalDeal.getString("OfferPageURL");

            }

            // RetailerID is required in this method. Only the exact key spelling "RetailerID" is
            // read.
            int retailerId = generalDeal.getInt("RetailerID");


            final ImageView dealStar = (ImageView)layoutCurrent.findViewById(R.id.dealStar);
            // The star is set once the retailer has been fetched. The callback reads the shared
            // controller.univRetailerReturn.
            controller.getRetailer(retailerId, () -> {
                Retailer curRetailer = controller.univRetailerReturn;
                Coupon curCoupon = controller.parseOffer(generalDeal, curRetailer);

                // With no wrapper passed, the star image itself toggles the saved state.
                setSavedOfferImage(curCoupon, dealStar, null, null, null, null);
                return null;
            });

            ImageView dealImage = (ImageView)layoutCurrent.findViewById(R.id.dealImage);
            // ImageUrl is treated as protocol-relative. With no internal name, getImage goes
            // straight to a DownLoadImageTask rather than Glide.
            getImage("https:"+generalDeal.getString("ImageUrl"), dealImage, null);

            // Tapping the card opens the deal by OfferID, or by OfferId if that is missing. Errors
            // are logged, and performClick still runs.
            layoutCurrent.setOnTouchListener((View v, MotionEvent me) -> {
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        if (generalDeal.has("OfferID")) {
                            controller.initDeal(generalDeal.getString("OfferID"));
                        }
                        else {
                            controller.initDeal(generalDeal.getString("OfferId"));
                        }
                    }
                    catch (Exception dealE) {
                        dealE.printStackTrace();
                    }
                    v.performClick();
                }
                return true;
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return layoutCurrent;
    }

    /**
     * Gives user options to login after letting email style select login
     * @param dataResult The original data passed to the login process
     * @param loginDialog Current login dialog
     */
    protected void loginPopupChoose(final String dataResult, final Dialog loginDialog) {
        // Any Facebook SDK session is logged out first, so the Facebook button in the dialog
        // starts from a signed-out state.
        LoginManager.getInstance().logOut();

        final SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        // The email stored from the last login decides which saved account and which status lookup
        // are used. It is an empty string when missing.
        String emailString = prefs.getString("UserEmail", "");

        // A device account saved for this email enables a silent re-login before the chooser is
        // shown.
        final Account emailStringAccount = controller.networkController.getSavedAccountForEmail(emailString);

        //Automatically logins with previous password if it could be found
        if (emailStringAccount != null) {
            // The AccountManager is obtained with the controller as its context.
            AccountManager am = AccountManager.get(controller);
            String username = emailStringAccount.name;
            // The password is kept in the account's "Pass" user data and sent straight to
            // loginUserDialog.
            String password = am.getUserData(emailStringAccount, "Pass");

            // The order is: log in with the saved credentials, then fetch the account status, then
            // build the chooser on the UI thread. The chooser is built only after both replies
            // have arrived.
            controller.networkController.loginUserDialog(username, password, dataResult, loginDialog, () ->  {
                // The chooser needs userAccountStatus in order to decide whether the email option
                // is shown again.
                controller.networkController.getUserAccountStatus(emailString, () -> {
                    // Every dialog step from here runs on the UI thread.
                    controller.runOnUiThread(() -> {
                        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                        //Login method
                        String prevLoginMethod = prefs1.getString("PreviousLoginMethod", "");

                        // The new dialog replaces controller.loginDialog. The Facebook callbacks
                        // below look up views through that shared field, so they act on whichever
                        // dialog it holds at that moment.
                        controller.loginDialog = new Dialog(controller);
                        // The full layout is set first, then replaced by the condensed one below
                        // when a previous login method is remembered.
                        controller.loginDialog.setContentView(R.layout.simple_login_dialog_choose_method);

                        // An empty PreviousLoginMethod means no method is remembered. The full
                        // chooser is then shown unchanged, and none of the rebinding below takes
                        // place.
                        if (!prevLoginMethod.isEmpty()) {
                            // The condensed layout puts the previous method first and groups the
                            // others under a collapsible "Additional Login Options" section.
                            controller.loginDialog.setContentView(R.layout.simple_login_dialog_choose_method_condensed);
                            controller.loginDialog.show();

                            // The toggle shows or hides the container and switches the label's
                            // trailing sign between "+" and "-".
                            View additionalOptionsLink = controller.loginDialog.findViewById(R.id.additionalOptions);
                            if (additionalOptionsLink != null) {
                                additionalOptionsLink.setVisibility(View.VISIBLE);
                                additionalOptionsLink.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent me) {
                                        if (me.getAction() == MotionEvent.ACTION_UP) {
                                            View additionalOptionsContainer = controller.loginDialog.findViewById(R.id.additionalOptionsContainer);
                                            TextView additionalLoginText = (TextView)controller.loginDialog.findViewById(R.id.additionalLoginOptionsText);

                                            // The toggle decides by the container's current
                                            // visibility, so it works from either starting state.
                                            if (additionalOptionsContainer.getVisibility() == View.GONE) {
                                                additionalOptionsContainer.setVisibility(View.VISIBLE);
                                                additionalLoginText.setText("Additional Login Options -");
                                            }
                                            else {
                                                additionalOptionsContainer.setVisibility(View.GONE);
                                                additionalLoginText.setText("Additional Login Options +");

                                            }

                                        }
                                        v.performClick();
                                        return true;
                                    }
                                });
                            }
                        }
                        else {
                            // With no remembered method, the full layout is shown as is.
                            controller.loginDialog.show();
                        }

                        // These lookups use the condensed layout's ids when it was set. Several
                        // are rebound below to their "Add" twins in the extra section.
                        View joinNowButton = controller.loginDialog.findViewById(R.id.joinNowButton);
                        LoginButton facebookLoginButton = (LoginButton) controller.loginDialog.findViewById(R.id.fb_login_button);
                        RelativeLayout googleLoginButton = (RelativeLayout) controller.loginDialog.findViewById(R.id.google_sign_in_button);
                        RelativeLayout appleLoginButton = (RelativeLayout) controller.loginDialog.findViewById(R.id.apple_sign_in_button);

                        View facebookContainer = controller.loginDialog.findViewById(R.id.fbContainer);

                        // All further wiring depends on the join button existing. Without it the
                        // dialog shows with no handlers.
                        if (joinNowButton != null) {
                            boolean hasAdditionalLoginOptions = false;
                            // If the previous method was not email, the main email container is
                            // hidden. The alternate email entry in the extra section is shown
                            // unless the account still needs a password.
                            if (!prevLoginMethod.isEmpty() && !prevLoginMethod.equals("Email")) {
                                //Need to re-adjust id of email container and join now button
                                controller.loginDialog.findViewById(R.id.emailLoginContainer).setVisibility(View.GONE);
                                View viewContainerAdd = controller.loginDialog.findViewById(R.id.emailLoginContainerAdd);
                                // Offering the alternate email entry counts as an additional
                                // option and keeps the toggle link visible.
                                if (!controller.networkController.userAccountStatus.equals("NeedsPassword")) {
                                    viewContainerAdd.setVisibility(View.VISIBLE);
                                    hasAdditionalLoginOptions = true;
                                }

                                // The join button is rebound to the one in the extra section, so
                                // the handler below goes on the visible button.
                                joinNowButton = controller.loginDialog.findViewById(R.id.joinNowButtonAdd);
                            }

                            // This applies to every provider that is not the previous method: the
                            // main control is hidden and the variable switches to its twin in the
                            // extra section. The previous method's control stays in the main spot.
                            if (!prevLoginMethod.isEmpty() && !prevLoginMethod.equals("FB")) {
                                facebookLoginButton = (LoginButton) controller.loginDialog.findViewById(R.id.fb_login_button_add);
                                facebookContainer.setVisibility(View.GONE);
                                facebookContainer = controller.loginDialog.findViewById(R.id.fbContainerAdd);
                            }

                            // The Google button follows the same rule, so the handlers set later
                            // go on the control that is visible.
                            if (!prevLoginMethod.isEmpty() && !prevLoginMethod.equals("Google")) {
                                googleLoginButton.setVisibility(View.GONE);
                                googleLoginButton = (RelativeLayout) controller.loginDialog.findViewById(R.id.google_sign_in_button_add);
                            }

                            // The Apple button follows the same rule as the other providers.
                            if (!prevLoginMethod.isEmpty() && !prevLoginMethod.equals("Apple")) {
                                appleLoginButton.setVisibility(View.GONE);
                                appleLoginButton = (RelativeLayout) controller.loginDialog.findViewById(R.id.apple_sign_in_button_add);
                            }

                            // The join button closes this chooser and opens the email and password
                            // dialog, passing the original login data on.
                            joinNowButton.setOnTouchListener((View v, MotionEvent me) -> {
                                if (me.getAction() == MotionEvent.ACTION_UP) {
                                    controller.loginDialog.dismiss();
                                    loginPopupEmailSet(dataResult);
                                    v.performClick();
                                }
                                return true;
                            });

                            // cancelButton must exist in both layouts. Cancelling from the My
                            // Account page also goes back, so that page is not left without a
                            // login.
                            controller.loginDialog.findViewById(R.id.cancelButton).setOnTouchListener((View v, MotionEvent me) -> {

                                if (me.getAction() == MotionEvent.ACTION_UP) {
                                    controller.loginDialog.dismiss();
                                    controller.hideSoftKeyboard();

                                    // Only this branch steps back from My Account. The chooser in
                                    // the no-saved-account branch just closes.
                                    if (controller.currentPage.equals("MyAccount")) {
                                        controller.onBackPressed();
                                    }
                                    v.performClick();
                                }
                                return true;
                            });

                            try {
                                // Provider buttons are shown only for entries in the controller's
                                // accountInfo ExternalProviders array whose HasProvider is true.
                                // As the inline comments say, type 1 is Facebook, 2 is Google and
                                // 3 is Apple.
                                if (controller.accountInfo.has("ExternalProviders")) {
                                    JSONArray providersArray = controller.accountInfo.getJSONArray("ExternalProviders");
                                    for (int i = 0; i < providersArray.length(); i++) {
                                        JSONObject curProvider = providersArray.getJSONObject(i);
                                        // An entry missing HasProvider or ProviderType throws. The
                                        // catch at the end then stops the loop, and later
                                        // providers are not shown.
                                        if (curProvider.getBoolean("HasProvider") && curProvider.getInt("ProviderType") == 1) {
                                            //FB
                                            facebookLoginButton.setReadPermissions(Collections.singletonList("email"));

                                            // The button and its container are both made visible,
                                            // since either could have been hidden by the layout or
                                            // by the rebinding above.
                                            facebookLoginButton.setVisibility(View.VISIBLE);
                                            facebookContainer.setVisibility(View.VISIBLE);

                                            if (!prevLoginMethod.equals("FB")) {
                                                hasAdditionalLoginOptions = true;
                                            }

                                            // A fresh CallbackManager replaces the controller's,
                                            // and the button's callback below is registered on it.
                                            controller.callbackManager = CallbackManager.Factory.create();
                                            // The touch listener consumes every event, and on
                                            // finger-up calls performClick, which runs the
                                            // LoginButton's own click handling and starts the SDK
                                            // login.
                                            facebookLoginButton.setOnTouchListener((View v, MotionEvent me) -> {
                                                if (me.getAction() == MotionEvent.ACTION_UP) {
                                                    v.performClick();
                                                }
                                                return true;
                                            });
                                            // The callback's success, cancel and error hooks are
                                            // tied to the dialog held in controller.loginDialog
                                            // when they fire.
                                            facebookLoginButton.registerCallback(controller.callbackManager, new FacebookCallback<LoginResult>() {
                                                @Override
                                                public void onSuccess(LoginResult loginResult) {
                                                    final SharedPreferences dialogPrefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());

                                                    TextView invalidTextCurrent = (TextView)controller.loginDialog.findViewById(R.id.emailInvalidText);

                                                    // The SDK access token goes to
                                                    // networkController.loginFacebook, and errors are
                                                    // shown in the dialog's emailInvalidText view.
                                                    controller.networkController.loginFacebook(dialogPrefs, loginResult.getAccessToken().getToken(), invalidTextCurrent, ()-> {
                                                        controller.loginDialog.dismiss();
                                                        SharedPreferences.Editor editor = dialogPrefs.edit();
                                                        // After a successful login, LastBalanceRetrieval is
                                                        // stored as -1 and Facebook is recorded as the
                                                        // previous method. Account info is then fetched
                                                        // again without waiting for the result.
                                                        editor.putLong("LastBalanceRetrieval", -1);
                                                        editor.putString("PreviousLoginMethod", "FB");
                                                        editor.apply();
                                                        // The fetch is started with a null callback, so
                                                        // nothing here waits for it to finish.
                                                        controller.networkController.getAccountInfoAsync(null);

                                                        return null;
                                                    });
                                                }

                                                @Override
                                                public void onCancel() {

                                                }

                                                @Override
                                                public void onError(FacebookException exception) {
                                                    // emailInvalidText must exist in whichever layout
                                                    // the dialog shows, because it is not null-checked.
                                                    TextView invalidTextCurrent = (TextView)controller.loginDialog.findViewById(R.id.emailInvalidText);

                                                    // Errors show the fixed unableJoinFB message. A
                                                    // cancel does nothing.
                                                    invalidTextCurrent.setText(R.string.unableJoinFB);
                                                    invalidTextCurrent.setVisibility(View.VISIBLE);
                                                }
                                            });
                                        }

                                        // Google is only made visible here. The sign-in result
                                        // comes back through the controller's activity result with
                                        // controller.RC_SIGN_IN as the request code.
                                        if (curProvider.getBoolean("HasProvider") && curProvider.getInt("ProviderType") == 2) {
                                            //GOOGLE
                                            googleLoginButton.setVisibility(View.VISIBLE);
                                            if (!prevLoginMethod.equals("Google")) {
                                                hasAdditionalLoginOptions = true;
                                            }

                                            googleLoginButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(final View v) {
                                                    // The sign-in intent comes from the controller's
                                                    // mGoogleSignInClient and is started from the
                                                    // controller activity.
                                                    Intent signInIntent = controller.mGoogleSignInClient.getSignInIntent();
                                                    controller.startActivityForResult(signInIntent, controller.RC_SIGN_IN);
                                                }

                                            });

                                        }

                                        // The Apple button hands the whole login flow to
                                        // networkController.loginApple.
                                        if (curProvider.getBoolean("HasProvider") && curProvider.getInt("ProviderType") == 3) {
                                            //APPLE
                                            appleLoginButton.setVisibility(View.VISIBLE);
                                            if (!prevLoginMethod.equals("Apple")) {
                                                hasAdditionalLoginOptions = true;

                                            }
                                            // A plain click listener is enough here, because no
                                            // press styling is applied.
                                            appleLoginButton.setOnClickListener(view -> controller.networkController.loginApple());
                                        }
                                    }

                                    // If the extra section ends up holding nothing besides the
                                    // main method, the toggle link is hidden so it does not open
                                    // an empty section.
                                    if (!hasAdditionalLoginOptions) {
                                        controller.loginDialog.findViewById(R.id.additionalOptions).setVisibility(View.GONE);
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    return null;
                });

                return null;
            });
        }
        //Could not find previous password
        else {
            // No saved account was found, so the password step is skipped and only the status is
            // fetched before the chooser is built.
            controller.networkController.getUserAccountStatus(emailString, () -> {
                // This builder matches the one above, except that its cancel button only closes
                // the dialog.
                controller.runOnUiThread(() -> {
                    SharedPreferences prefs12 = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                    //Login method
                    String prevLoginMethod = prefs12.getString("PreviousLoginMethod", "");

                    // The new dialog again replaces the shared controller.loginDialog, which the
                    // Facebook callbacks read.
                    controller.loginDialog = new Dialog(controller);
                    controller.loginDialog.setContentView(R.layout.simple_login_dialog_choose_method);

                    if (!prevLoginMethod.isEmpty()) {
                        controller.loginDialog.setContentView(R.layout.simple_login_dialog_choose_method_condensed);
                        controller.loginDialog.show();

                        View additionalOptionsLink = controller.loginDialog.findViewById(R.id.additionalOptions);
                        if (additionalOptionsLink != null) {
                            additionalOptionsLink.setVisibility(View.VISIBLE);
                            additionalOptionsLink.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent me) {
                                    if (me.getAction() == MotionEvent.ACTION_UP) {
                                        View additionalOptionsContainer = controller.loginDialog.findViewById(R.id.additionalOptionsContainer);
                                        TextView additionalLoginText = (TextView)controller.loginDialog.findViewById(R.id.additionalLoginOptionsText);

                                        if (additionalOptionsContainer.getVisibility() == View.GONE) {
                                            additionalOptionsContainer.setVisibility(View.VISIBLE);
                                            additionalLoginText.setText("Additional Login Options -");
                                        }
                                        else {
                                            additionalOptionsContainer.setVisibility(View.GONE);
                                            additionalLoginText.setText("Additional Login Options +");

                                        }

                                    }
                                    v.performClick();
                                    return true;
                                }
                            });
                        }
                    }
                    else {
                        controller.loginDialog.show();
                    }

                    View joinNowButton = controller.loginDialog.findViewById(R.id.joinNowButton);
                    LoginButton facebookLoginButton = (LoginButton) controller.loginDialog.findViewById(R.id.fb_login_button);
                    RelativeLayout googleLoginButton = (RelativeLayout) controller.loginDialog.findViewById(R.id.google_sign_in_button);
                    RelativeLayout appleLoginButton = (RelativeLayout) controller.loginDialog.findViewById(R.id.apple_sign_in_button);

                    View facebookContainer = controller.loginDialog.findViewById(R.id.fbContainer);

                    if (joinNowButton != null) {
                        boolean hasAdditionalLoginOptions = false;
                        // The same rebinding rules apply: for every method except the remembered
                        // one, its control moves into the additional options section.
                        if (!prevLoginMethod.isEmpty() && !prevLoginMethod.equals("Email")) {
                            //Need to re-adjust id of email container and join now button
                            controller.loginDialog.findViewById(R.id.emailLoginContainer).setVisibility(View.GONE);
                            View viewContainerAdd = controller.loginDialog.findViewById(R.id.emailLoginContainerAdd);
                            if (!controller.networkController.userAccountStatus.equals("NeedsPassword")) {
                                viewContainerAdd.setVisibility(View.VISIBLE);
                                hasAdditionalLoginOptions = true;
                            }

                            joinNowButton = controller.loginDialog.findViewById(R.id.joinNowButtonAdd);
                        }

                        if (!prevLoginMethod.isEmpty() && !prevLoginMethod.equals("FB")) {
                            facebookLoginButton = (LoginButton) controller.loginDialog.findViewById(R.id.fb_login_button_add);
                            facebookContainer.setVisibility(View.GONE);
                            facebookContainer = controller.loginDialog.findViewById(R.id.fbContainerAdd);
                        }

                        if (!prevLoginMethod.isEmpty() && !prevLoginMethod.equals("Google")) {
                            googleLoginButton.setVisibility(View.GONE);
                            googleLoginButton = (RelativeLayout) controller.loginDialog.findViewById(R.id.google_sign_in_button_add);
                        }

                        if (!prevLoginMethod.isEmpty() && !prevLoginMethod.equals("Apple")) {
                            appleLoginButton.setVisibility(View.GONE);
                            appleLoginButton = (RelativeLayout) controller.loginDialog.findViewById(R.id.apple_sign_in_button_add);
                        }

                        joinNowButton.setOnTouchListener((View v, MotionEvent me) -> {
                            if (me.getAction() == MotionEvent.ACTION_UP) {
                                controller.loginDialog.dismiss();
                                loginPopupEmailSet(dataResult);
                                v.performClick();
                            }
                            return true;
                        });

                        // Cancelling here closes the dialog and hides the keyboard, with no back
                        // navigation.
                        controller.loginDialog.findViewById(R.id.cancelButton).setOnTouchListener((View v, MotionEvent me) -> {

                            if (me.getAction() == MotionEvent.ACTION_UP) {
                                controller.loginDialog.dismiss();
                                controller.hideSoftKeyboard();
                                v.performClick();
                            }
                            return true;
                        });

                        try {
                            // The same ExternalProviders rules decide which of the three provider
                            // buttons appear.
                            if (controller.accountInfo.has("ExternalProviders")) {
                                JSONArray providersArray = controller.accountInfo.getJSONArray("ExternalProviders");
                                for (int i = 0; i < providersArray.length(); i++) {
                                    JSONObject curProvider = providersArray.getJSONObject(i);
                                    if (curProvider.getBoolean("HasProvider") && curProvider.getInt("ProviderType") == 1) {
                                        //FB
                                        facebookLoginButton.setReadPermissions(Collections.singletonList("email"));
                                        facebookLoginButton.setVisibility(View.VISIBLE);
                                        facebookContainer.setVisibility(View.VISIBLE);

                                        if (!prevLoginMethod.equals("FB")) {
                                            hasAdditionalLoginOptions = true;
                                        }

                                        controller.callbackManager = CallbackManager.Factory.create();
                                        facebookLoginButton.setOnTouchListener((View v, MotionEvent me) -> {
                                            if (me.getAction() == MotionEvent.ACTION_UP) {
                                                v.performClick();
                                            }
                                            return true;
                                        });
                                        facebookLoginButton.registerCallback(controller.callbackManager, new FacebookCallback<LoginResult>() {
                                            @Override
                                            public void onSuccess(LoginResult loginResult) {
                                                final SharedPreferences dialogPrefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());

                                                TextView invalidTextCurrent = (TextView)controller.loginDialog.findViewById(R.id.emailInvalidText);

                                                controller.networkController.loginFacebook(dialogPrefs, loginResult.getAccessToken().getToken(), invalidTextCurrent, ()-> {
                                                    controller.loginDialog.dismiss();
                                                    SharedPreferences.Editor editor = dialogPrefs.edit();
                                                    editor.putLong("LastBalanceRetrieval", -1);
                                                    editor.putString("PreviousLoginMethod", "FB");
                                                    editor.apply();
                                                    controller.networkController.getAccountInfoAsync(null);

                                                    return null;
                                                });
                                            }

                                            @Override
                                            public void onCancel() {

                                            }

                                            @Override
                                            public void onError(FacebookException exception) {
                                                TextView invalidTextCurrent = (TextView)controller.loginDialog.findViewById(R.id.emailInvalidText);

                                                invalidTextCurrent.setText(R.string.unableJoinFB);
                                                invalidTextCurrent.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }

                                    if (curProvider.getBoolean("HasProvider") && curProvider.getInt("ProviderType") == 2) {
                                        //GOOGLE
                                        googleLoginButton.setVisibility(View.VISIBLE);
                                        if (!prevLoginMethod.equals("Google")) {
                                            hasAdditionalLoginOptions = true;
                                        }

                                        googleLoginButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View v) {
                                                Intent signInIntent = controller.mGoogleSignInClient.getSignInIntent();
                                                controller.startActivityForResult(signInIntent, controller.RC_SIGN_IN);
                                            }

                                        });

                                    }

                                    if (curProvider.getBoolean("HasProvider") && curProvider.getInt("ProviderType") == 3) {
                                        //APPLE
                                        appleLoginButton.setVisibility(View.VISIBLE);
                                        if (!prevLoginMethod.equals("Apple")) {
                                            hasAdditionalLoginOptions = true;
                                        }
                                        appleLoginButton.setOnClickListener(view -> controller.networkController.loginApple());
                                    }
                                }

                                // The toggle link is hidden when no additional option was added.
                                if (!hasAdditionalLoginOptions) {
                                    controller.loginDialog.findViewById(R.id.additionalOptions).setVisibility(View.GONE);
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                return null;
            });
        }
    }

    /**
     * Lets user use email to login
     * @param loginSource The original data passed to the login process
     */
    public void loginPopupEmailSet(final String loginSource) {
        // The dialog is built on the UI thread so it can be called from any thread.
        controller.runOnUiThread(() -> {
            // A local dialog is used here rather than controller.loginDialog, so the Facebook
            // callbacks never refer to it.
            final Dialog loginDialogEmail = new Dialog(controller);
            loginDialogEmail.setContentView(R.layout.simple_login_dialog_email_set);

            loginDialogEmail.show();

            final EditText passwordText = (EditText)loginDialogEmail.findViewById(R.id.passwordInput);

            final TextView emailText = (TextView)loginDialogEmail.findViewById(R.id.emailText);

            // networkController.getUserEmail fills the read-only email text. The password field's
            // visibility then decides what the done button does.
            controller.networkController.getUserEmail(emailText, null, false);

            //handles enter press similarly to join now button
            passwordText.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
                // Enter, on key-down only, submits, so a single key press does not submit twice.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    loginSubmit(loginSource, loginDialogEmail);
                }
                // Returning false lets the EditText still handle the key.
                return false;
            });


            View doneButton = loginDialogEmail.findViewById(R.id.joinNowButton);
            if (doneButton != null) {
                doneButton.setOnTouchListener((View vi, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        // While the password field is hidden, the done button runs the
                        // controller's verify step instead of submitting.
                        if (passwordText.getVisibility() == View.GONE) {
                            // Only the email text view is passed. No password is involved at this
                            // point.
                            controller.loginVerifyAndContinue(emailText);
                        } else {
                            // Once the password field is visible, the done button submits in the
                            // same way as pressing Enter.
                            loginSubmit(loginSource, loginDialogEmail);
                        }
                        vi.performClick();
                    }
                    return true;
                });
            }

            View signOut = loginDialogEmail.findViewById(R.id.signOutLink);
            if (signOut != null) {
                // Sign-out logs out without a confirmation dialog, closes this dialog and returns
                // to Home.
                signOut.setOnTouchListener((View vi, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        // Logout runs before the dialog is dismissed and Home is opened.
                        controller.logoutNoDialog();
                        loginDialogEmail.dismiss();
                        controller.initHome(false);
                    }
                    return true;
                });
            }

            View loginCancel = loginDialogEmail.findViewById(R.id.cancelButton);
            if (loginCancel != null) {
                loginCancel.setOnTouchListener((View v, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        loginDialogEmail.dismiss();
                        controller.hideSoftKeyboard();
                        v.performClick();
                    }
                    return true;
                });
            }

            View forgotPassword = loginDialogEmail.findViewById(R.id.forgotPassword);
            if (forgotPassword != null) {
                forgotPassword.setOnTouchListener((View vi, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        // The forgot-password page is opened in the simple web view, built from
                        // controller.accountBaseUrl with a source tag naming the Android app.
                        controller.initSimpleWeb(controller.accountBaseUrl + "/member/forgot-password?sourceapp=ShopAndroid");
                    }
                    return true;
                });
            }
        });
    }

    /**
     * Runs one step of the email login, picked by the dialog's current state. Several presses are
     * needed: the first reveals the password field for accounts that have a password, and a later
     * press logs in.
     */
    private void loginSubmit(final String dataResult, final Dialog loginDialog) {
        // Preferences are used only to record Email as the previous login method.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        EditText emailText = (EditText)loginDialog.findViewById(R.id.emailInput);

        String email = "";
        // The dialog may have an editable emailInput or only a read-only emailText. Whichever
        // exists provides the email.
        if (emailText == null) {
            TextView emailTextNoChange = (TextView)loginDialog.findViewById(R.id.emailText);
            email = emailTextNoChange.getText().toString();
        }
        else {
            email = emailText.getText().toString();
        }
        // passwordInput must exist. Every branch after the format check reads its visibility.
        EditText passwordText = (EditText)loginDialog.findViewById(R.id.passwordInput);

        // The branches, in order: a bad email shows an error; a hidden password field leads to a
        // status check that may reveal it; an empty visible password shows an error; otherwise
        // login is attempted.
        if (!controller.testEmailFormat(email)) {
            TextView currentInvalidText = (TextView)loginDialog.findViewById(R.id.emailInvalidText);
            if (currentInvalidText != null) {
                currentInvalidText.setVisibility(View.VISIBLE);
                currentInvalidText.setText("Please input a valid email address");
            }
        }
        else if (!TextUtils.isEmpty(email) && passwordText.getVisibility() != View.VISIBLE) {
            //Check to see if user's account has a password
            controller.networkController.getUserAccountStatus(email, () -> {
                // The password field appears only for a "HasPassword" status. Any other status
                // leaves it hidden, and the dialog stays on the email step.
                if (controller.networkController.userAccountStatus.equals("HasPassword")) {
                    passwordText.setVisibility(View.VISIBLE);
                }
                return null;
            });
        }
        else if (passwordText.getVisibility() == View.VISIBLE && passwordText.getText().toString().isEmpty()) {
            // A visible but empty password is rejected before any network call is made.
            TextView currentInvalidText = (TextView) loginDialog.findViewById(R.id.emailInvalidText);
            if (currentInvalidText != null) {
                currentInvalidText.setVisibility(View.VISIBLE);
                currentInvalidText.setText("Please enter password");
            }
        }
        else if (!TextUtils.isEmpty(email) && passwordText.getVisibility() == View.VISIBLE) {
            // Email is recorded as the previous method before the attempt, so a failed attempt
            // still records it.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PreviousLoginMethod", "Email");
            editor.apply();

            // With a null callback, the string returned by loginUserDialog decides the result on
            // its own.
            String loginResult = controller.networkController.loginUserDialog(email, passwordText.getText().toString(), dataResult, loginDialog, null);
            // Only the exact text "Success" counts as a login. On success the dialog closes and My
            // Account opens.
            if (loginResult.equals("Success")) {
                loginDialog.dismiss();
                controller.initMyAccount(true, false);
            } else {
                // Any other returned text is shown unchanged as the error message.
                TextView currentInvalidText = (TextView)loginDialog.findViewById(R.id.emailInvalidText);
                if (currentInvalidText != null) {
                    currentInvalidText.setVisibility(View.VISIBLE);
                    currentInvalidText.setText(loginResult);
                }
            }
        }
    }

    /**
     * Returns a CB Activity row
     * @param cbActivity The JSON object to attach to the row
     * @return The CB Activity row
     */
    @SuppressLint("SetTextI18n")
    public View createCBActivity(final JSONObject cbActivity, boolean grayRow) {
        // The inflater is taken from the controller's system service, not from the shared field,
        // and the row is inflated without a parent.
        LayoutInflater vi = (LayoutInflater)controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is returned even when filling fails, so a table keeps one row for each record.
        View cbRow = vi.inflate(R.layout.cb_activity_row, null, false);

        try {
            if (grayRow) {
                cbRow.setBackgroundColor(Color.parseColor("#F9F9F9"));
            }

            String salesDate = cbActivity.getString("SalesDate");
            String storeName = cbActivity.getString("RetailerName");
            double orderAmnt = cbActivity.getDouble("SalesAmount");
            // Amounts are formatted with two decimals in the US locale, using the absolute value,
            // so the sign can go before the dollar sign.
            String orderAmountStr = String.format(Locale.US, "%.2f", Math.abs(orderAmnt));

            // Worked example: -12.5 becomes "12.50" and then "-$12.50". 3 becomes "$3.00".
            orderAmountStr = (orderAmnt < 0)? "-$"+orderAmountStr:"$"+orderAmountStr;

            double cbEarned = cbActivity.getDouble("CommissionAmount");
            String cbEarnedStr = String.format(Locale.US, "%.2f", Math.abs(cbEarned));

            cbEarnedStr = (cbEarned < 0)? "-$"+cbEarnedStr:"$"+cbEarnedStr;

            // getJSONObject throws rather than returning null, so a missing Status ends the fill
            // in the catch at the end.
            JSONObject statusObj = cbActivity.getJSONObject("Status");
            String statusStr = "";
            if (statusObj != null) {
                // The status label is Item1 cut at the first period. "Pending. Awaiting store"
                // becomes "Pending".
                statusStr = statusObj.getString("Item1");

                // A status with no period is shown in full.
                if (statusStr.contains(".")) {
                    statusStr = statusStr.substring(0, statusStr.indexOf("."));
                }
            }

            // Column widths use a unit of one-twentieth of the screen width minus one pixel. At
            // 1080 px that is 53 px, and the five columns use 3, 4, 3, 3 and 4 units.
            int avgCellSize = (controller.screenWidth / 20) - 1;


            TextView dateTextCurrent = (TextView)cbRow.findViewById(R.id.dateText);

            Date myDate = null;
            try {
                // The date is parsed with dateFormatTrips first, then controller.df. If both fail,
                // the ParseException ends the fill, leaving only the background set.
                myDate = controller.dateFormatTrips.parse(salesDate);
            }
            catch (ParseException e) {
                // The fallback's own ParseException is not caught locally. It reaches the outer
                // catch.
                myDate = controller.df.parse(salesDate);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(myDate);

            // The date cell shows the day of the month, a dash and the short English month name,
            // then the year on a second line.
            String dateField = "" + cal.get(Calendar.DAY_OF_MONTH) + "-" + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + "\n" + cal.get(Calendar.YEAR);
            if (dateTextCurrent != null) {
                dateTextCurrent.setText(dateField);
                // setWidth sets an exact pixel width on each cell, so the columns line up across
                // rows.
                dateTextCurrent.setWidth(avgCellSize * 3);
            }


            TextView storeNameCurrent = (TextView)cbRow.findViewById(R.id.storeText);
            if (storeNameCurrent != null) {
                storeNameCurrent.setText(storeName);
                storeNameCurrent.setWidth(avgCellSize * 4);
            }

            TextView orderTotal = (TextView)cbRow.findViewById(R.id.orderTotalText);
            if (orderTotal != null) {
                orderTotal.setText(orderAmountStr);

                orderTotal.setWidth(avgCellSize * 3);
            }
            TextView cashBack = (TextView)cbRow.findViewById(R.id.cashBackText);
            if (cashBack != null) {
                cashBack.setText(cbEarnedStr);
                cashBack.setWidth(avgCellSize * 3);
            }

            TextView statusText = (TextView)cbRow.findViewById(R.id.statusText);
            if (statusText != null) {
                statusText.setText(statusStr);
                statusText.setWidth(avgCellSize * 4);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return cbRow;
    }

    /**
     * Returns a Bonus Activity row
     * @param bonusActivity The JSON object to attach to the row
     * @return The Bonus Activity row
     */
    @SuppressLint("SetTextI18n")
    public View createBonusActivity(final JSONObject bonusActivity, boolean grayRow) {
        // Same row pattern as createCBActivity. It adds a terms link on the type cell and a
        // details dialog on the status cell.
        LayoutInflater vi = (LayoutInflater)controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cbRow = vi.inflate(R.layout.bonus_activity_row, null, false);

        try {
            if (grayRow) {
                cbRow.setBackgroundColor(Color.parseColor("#F9F9F9"));
            }

            String bonusCreated = bonusActivity.getString("Created");
            String bonusType = bonusActivity.getString("BonusType");
            String bonusSource = bonusActivity.getString("BonusSource");
            String bonusDesc = bonusActivity.getString("Description");

            // The Status field is held under the name bonusAmountStr and is displayed in the
            // status column.
            String bonusAmountStr = bonusActivity.getString("Status");
            String bonusEarned = bonusActivity.getString("BonusAmount");

            //If under "Awarded" field, bonus is not awarded yet
            if (bonusAmountStr.contains("Friend Signed Up")) {
                // A "Friend Signed Up" status means no bonus has been awarded yet, so "Not Yet" is
                // shown in place of the amount.
                bonusEarned = "Not Yet";
            }

            // The column unit is one-twentieth of the screen width minus one pixel, the same as in
            // the cash back rows.
            int avgCellSize = (controller.screenWidth / 20) - 1;


            TextView dateTextCurrent = (TextView)cbRow.findViewById(R.id.dateText);

            Date myDate = null;
            try {
                myDate = controller.dateFormatTrips.parse(bonusCreated);
            }
            catch (ParseException e) {
                myDate = controller.df.parse(bonusCreated);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(myDate);

            String dateField = "" + cal.get(Calendar.DAY_OF_MONTH) + "-" + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + "\n" + cal.get(Calendar.YEAR);
            // The detail dialog gets a one-line form of the date, with dashes in place of the line
            // break.
            String dateFieldDetail = "" + cal.get(Calendar.DAY_OF_MONTH) + "-" + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + "-" + cal.get(Calendar.YEAR);
            if (dateTextCurrent != null) {
                dateTextCurrent.setText(dateField);
                dateTextCurrent.setWidth(avgCellSize * 3);
            }


            TextView typeText = (TextView)cbRow.findViewById(R.id.typeText);
            if (typeText != null) {
                typeText.setText(bonusType);
            }

            View typeTextContainer = cbRow.findViewById(R.id.typeContainer);
            if (typeTextContainer != null) {
                // The type container sits inside a TableRow, so its parameters are
                // TableRow.LayoutParams, and its width is set to 4 units.
                TableRow.LayoutParams rowParams = (TableRow.LayoutParams) typeTextContainer.getLayoutParams();
                rowParams.width = avgCellSize * 4;
                typeTextContainer.setLayoutParams(rowParams);
            }

            // getString throws when the Terms key is missing. That skips the amount and status
            // cells as well.
            if (bonusActivity.getString("Terms") == null || bonusActivity.getString("Terms").isEmpty() || bonusActivity.getString("Terms").equals("null")) {
                View termsLink = (View)cbRow.findViewById(R.id.termsLink);
                if (termsLink != null) {
                    termsLink.setVisibility(View.GONE);
                }
            }
            else {
                // The type container is assumed to exist whenever terms are present. Tapping it
                // opens the terms dialog.
                typeTextContainer.setOnTouchListener((View v, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        try {
                            // The terms are read again at tap time from the same JSON object.
                            simpleTextDialog(bonusActivity.getString("Terms"));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                });
            }

            TextView amountText = (TextView)cbRow.findViewById(R.id.amountText);
            if (amountText != null) {
                amountText.setText(bonusEarned);
                amountText.setWidth(avgCellSize * 3);
            }

            final TextView statusText = (TextView)cbRow.findViewById(R.id.statusText);
            if (statusText != null) {
                statusText.setText(bonusAmountStr);
                statusText.setWidth(avgCellSize * 6);
                // A final copy is needed because bonusEarned is reassigned above, and the lambda
                // can only capture effectively final values.
                final String bonusEarnedDetail = bonusEarned;
                // Tapping the status cell opens a details dialog built fresh on each finger-up.
                statusText.setOnTouchListener((View vi1, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        // The dialog uses the cell's context, so it opens on that view's window.
                        final Dialog d = new Dialog(statusText.getContext());
                        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        d.setContentView(R.layout.bonus_details_dialog);
                        d.setCancelable(false);
                        // The dialog cannot be cancelled, so only its cancel button closes it.
                        d.setCanceledOnTouchOutside(false);

                        d.show();

                        vi1.performClick();

                        TextView dateText = (TextView) d.findViewById(R.id.dateText);
                        dateText.setText(dateFieldDetail);

                        TextView dialogTypeText = (TextView) d.findViewById(R.id.typeText);
                        dialogTypeText.setText(bonusType);

                        TextView sourceText = (TextView) d.findViewById(R.id.sourceText);
                        sourceText.setText(bonusSource);

                        TextView dialogAmountText = (TextView) d.findViewById(R.id.amountText);
                        dialogAmountText.setText(bonusEarnedDetail);

                        TextView descriptionText = (TextView) d.findViewById(R.id.descriptionText);
                        // Relative hrefs in the HTML description are made absolute by prefixing
                        // the site origin to every href="..." value.
                        descriptionText.setText(Html.fromHtml(bonusDesc.replace("href=\"", "href=\"https://www.shop.example")));
                        // LinkMovementMethod makes the link spans respond to taps.
                        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());

                        CharSequence text = descriptionText.getText();
                        Spannable spans = (Spannable)text;
                        // The URL spans are collected before the spans are cleared, so their
                        // positions can be copied over.
                        URLSpan[] urls = spans.getSpans(0, spans.length(), URLSpan.class);
                        SpannableStringBuilder style = new SpannableStringBuilder(text);
                        // clearSpans drops every span, including bold or italic from the HTML.
                        // Only the links are put back below.
                        style.clearSpans();
                        for (URLSpan url : urls)  {
                            MyURLSpan myURLSpan = new MyURLSpan(url.getURL(), d);
                            // Each link becomes a MyURLSpan holding this dialog, so an in-app link
                            // can close it.
                            style.setSpan(myURLSpan, spans.getSpanStart(url), spans.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                        descriptionText.setText(style);

                        // The cancel button is looked up without a null check, so the details
                        // layout must contain it.
                        d.findViewById(R.id.cancelButton).setOnTouchListener((View v, MotionEvent me1) -> {
                            if (me1.getAction() == MotionEvent.ACTION_UP) {
                                d.dismiss();
                            }
                            return true;
                        });
                    }
                    vi1.performClick();

                    return true;
                });
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return cbRow;
    }

    /**
     * A link span for the bonus details dialog. Store-directory links are handled inside the app,
     * and any other link goes to an external viewer.
     */
    private class MyURLSpan extends ClickableSpan {
        private String url;
        private Dialog dialog;
        public MyURLSpan(String url, Dialog dialog) {
            this.url = url;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View widget) {
            // URLs containing this store-directory path open the app's all-stores screen instead
            // of a browser.
            if (url.contains("shop.example/coupons/stores")) {
                // After in-app navigation the dialog is dismissed so it does not cover the new
                // screen. A null dialog skips that step.
                controller.initAllStores(false, false, false);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            else {
                // Other URLs go out through ACTION_VIEW. The dialog stays open.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                controller.startActivity(intent);
            }
        }
    }

    /**
     * Show a simple alert listing for some text
     * @param termsText The terms to show
     */
    protected void simpleTextDialog(String termsText) {
        // Shows the given HTML text in a dialog that can be cancelled, under a fixed "Bonus Terms"
        // title.
        final Dialog d = new Dialog(controller);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.simple_text_dialog);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Unlike the bonus details dialog, this one closes on back and on outside touches as well
        // as with its button.
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);
        d.show();


        TextView dialogTitle = (TextView)d.findViewById(R.id.titleText);

        if (dialogTitle != null) {
            // The title is fixed, so this dialog is only suited to bonus terms.
            dialogTitle.setText("Bonus Terms");
        }

        try {
            TextView dialogText = (TextView)d.findViewById(R.id.fullText);
            // Relative hrefs are made absolute by prefixing the site origin. Absolute hrefs would
            // get the prefix too.
            String newTerms = termsText.replace("href=\"", "href=\"https://www.shop.example");

            if (dialogText != null) {
                dialogText.setText(Html.fromHtml(newTerms));
                // Links keep the standard URL spans and open outside the app when tapped.
                dialogText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        View cancelButtonCurrent = d.findViewById(R.id.cancelButton);
        if (cancelButtonCurrent != null) {
            cancelButtonCurrent.setOnTouchListener((View vi, MotionEvent me) -> {
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    // The cancel button closes the dialog on finger-up.
                    d.dismiss();
                }
                return true;
            });
        }
    }

    /**
     * Returns a ShoppingTrip row
     * @param shopTrip The JSON object to attach to the row
     * @return The ShoppingTrip row
     */
    @SuppressLint("SetTextI18n")
    public View createShoppingTrip(final JSONObject shopTrip, boolean grayRow, final MyAccountFragmentController controller) {
        // The parameter named controller hides the field. this.controller is the
        // FragmentController, while the plain name refers to the MyAccountFragmentController
        // parameter, which is used only for the sales data lookup.
        LayoutInflater vi = (LayoutInflater)this.controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cbRow = vi.inflate(R.layout.shopping_trip_row, null, false);

        try {
            if (grayRow) {
                cbRow.setBackgroundColor(Color.parseColor("#F9F9F9"));
            }

            String clickoutTime = shopTrip.getString("ClickoutTime");
            String storeName = shopTrip.getString("RetailerName");
            final int retailerId = shopTrip.getInt("RetailerId");
            String clickNum = shopTrip.getString("ClickReceipt");
            boolean clickReported = shopTrip.getBoolean("HasSale");

            // The column unit is the same one-twentieth width formula as the other activity rows.
            int avgCellSize = (this.controller.screenWidth / 20) - 1;


            TextView dateTextCurrent = (TextView)cbRow.findViewById(R.id.dateText);

            Date myDate = null;
            try {
                // dateFormatTrips is tried first, then df. A second failure throws to the outer
                // catch.
                myDate = this.controller.dateFormatTrips.parse(clickoutTime);
            }
            catch (ParseException e) {
                // Only this fallback parse can throw into the outer catch here.
                myDate = this.controller.df.parse(clickoutTime);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(myDate);

            // Calendar.HOUR is on a 12-hour clock, from 0 to 11, so midnight and noon both come
            // back as 0.
            int currentHour = cal.get(Calendar.HOUR);

            // 0 is shown as 12. Worked example: 00:07 displays as "12:07 AM".
            if (currentHour == 0) {
                currentHour = 12;
            }

            int currentMin = cal.get(Calendar.MINUTE);
            String currentMinStr = currentMin+"";

            // Single-digit minutes get a leading zero, so 5 becomes "05".
            if (currentMin < 10) {
                currentMinStr = "0"+currentMinStr;
            }


            // The output is the day, short English month and year joined by dashes, then a second
            // line with the 12-hour time and the AM or PM marker in English.
            String dateField = "" + cal.get(Calendar.DAY_OF_MONTH) + "-" + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + "-" + cal.get(Calendar.YEAR) +
                    "\n" + currentHour + ":" + currentMinStr + " " + cal.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.US);
            if (dateTextCurrent != null) {
                dateTextCurrent.setText(dateField);
                dateTextCurrent.setWidth(avgCellSize * 4);
            }


            TextView storeNameCurrent = (TextView)cbRow.findViewById(R.id.storeText);
            if (storeNameCurrent != null) {
                storeNameCurrent.setText(storeName);
                storeNameCurrent.setWidth(avgCellSize * 4);
            }

            final TextView clickedNumberCurrent = (TextView)cbRow.findViewById(R.id.clickedNumberText);
            TextView termsCurrent = (TextView)cbRow.findViewById(R.id.termsText);
            if (termsCurrent != null) {
                // Without a click receipt, the clicked-number cell is removed from its TableRow,
                // and the terms cell spans both columns with a "Not eligible for cash back" note.
                if (clickNum.isEmpty() || clickNum.equals("null")) {
                    // clickedNumberCurrent must exist and sit directly in a TableRow, or the cast
                    // or the removal fails.
                    TableRow clickedParent = (TableRow)clickedNumberCurrent.getParent();
                    clickedParent.removeView(clickedNumberCurrent);

                    termsCurrent.setText("Not eligible for cash back");
                    termsCurrent.setTextSize(10);
                    termsCurrent.setTextColor(Color.parseColor("#666666"));

                    TableRow.LayoutParams rowParams = (TableRow.LayoutParams) termsCurrent.getLayoutParams();
                    // span 2 lets the terms cell take over the column freed by the removed cell.
                    rowParams.span = 2;
                    termsCurrent.setLayoutParams(rowParams);
                }
                else {
                    clickedNumberCurrent.setText(clickNum);
                    clickedNumberCurrent.setWidth(avgCellSize * 4);
                    termsCurrent.setWidth(avgCellSize * 2);

                    // With a receipt, the terms cell is wired through the FragmentController's
                    // setTermsClick. It is given the click id and the "ShoppingTrips" source.
                    this.controller.setTermsClick(termsCurrent, storeName, retailerId, shopTrip.getInt("ClickId"), clickoutTime, "ShoppingTrips");
                }
            }

            // Trips with a recorded sale show an icon. Tapping it asks the account page controller
            // for that click's sales data.
            if (clickReported) {
                ImageView orderReported = (ImageView)cbRow.findViewById(R.id.orderReportedIcon);
                if (orderReported != null) {
                    orderReported.setVisibility(View.VISIBLE);

                    // ClickId is read again at tap time. A missing key is logged and nothing is
                    // requested.
                    orderReported.setOnTouchListener((View v, MotionEvent me) -> {
                        if (me.getAction() == MotionEvent.ACTION_UP) {
                            int clickId;
                            try {
                                clickId = shopTrip.getInt("ClickId");

                                // The plain name controller here means the
                                // MyAccountFragmentController parameter, not the field.
                                controller.getClickoutSalesData(clickId);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    });
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return cbRow;
    }

    public View createFeaturedBCBStoreLayout (JSONObject bcbStore, TableRow rowLayout) {
        // This variant takes its parameters from a TableRow parent and uses a different layout
        // from the content-view variant.
        final View bcbStoreLayout = inflater.inflate(R.layout.featured_bcb_store_all, rowLayout, false);

        // A null store returns an empty tile, the same as in the other overload.
        if (bcbStore == null) {
            return bcbStoreLayout;
        }

        TextView cashbackDeal = (TextView)bcbStoreLayout.findViewById(R.id.cashbackDeal);
        TextView wasCashback = (TextView)bcbStoreLayout.findViewById(R.id.wasCashback);

        if (cashbackDeal != null) {
            if (bcbStore.has("WasCashbackRate")) {
                try {
                    String wasCashbackRate = bcbStore.getString("WasCashbackRate");
                    if (!wasCashbackRate.equals("null")) {
                        wasCashback.setText("was "+bcbStore.getString("WasCashbackRate").toLowerCase());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bcbStore.has("CurrentCashbackRate")) {
                try {
                    String cashbackRate = bcbStore.getString("CurrentCashbackRate");

                    if (cashbackRate.contains("Up to")) {
                        String newCashbackRate = cashbackRate.replace("Cash Back", "");
                        newCashbackRate = newCashbackRate.replace("Up to", "up to");

                        cashbackDeal.setText(newCashbackRate);
                    } else {
                        cashbackDeal.setText(cashbackRate);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bcbStore.has("ImgUrl")) {
                try {
                    ImageView storeLogo = (ImageView)bcbStoreLayout.findViewById(R.id.storeLogo);
                    String imageUrl = "https://"+bcbStore.getString("ImgUrl");
                    String internalName = bcbStore.getString("InternalName");
                    getImage(imageUrl, storeLogo, internalName);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bcbStore.has("RetailerID")) {
                try {
                    // The Retailer is parsed once, when the tile is built. Taps open it without
                    // logging a Home tile click.
                    Retailer curRetailer = controller.parseRetailer(bcbStore, controller);

                    // The tap opens the retailer page on finger-up and calls performClick by hand.
                    bcbStoreLayout.setOnTouchListener((View v, MotionEvent me) -> {
                        if (me.getAction() == MotionEvent.ACTION_UP) {
                            controller.initRetailer(curRetailer, true);
                            v.performClick();
                        }
                        return true;
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }



        return bcbStoreLayout;
    }

    /**
     * Adds ten empty store tiles as placeholders. A null wrapper skips everything.
     */
    public void createEmptyStores(LinearLayout linearLayoutWrapper) {
        if (linearLayoutWrapper != null) {
            // The content view is used as the parent only to build the tiles' layout parameters.
            ViewGroup vg = controller.findViewById(android.R.id.content);
            for (int i = 0; i < 10; i++) {
                // Inflate layout for store and add to store wrapper linear layout
                final View storeLayoutCurrent = inflater.inflate(R.layout.featured_store_layout, vg, false);
                // addView converts the tile's parameters to LinearLayout.LayoutParams, so the cast
                // below works only after the tile has been added.
                linearLayoutWrapper.addView(storeLayoutCurrent);

                if (i > 0) {
                    // Every tile after the first gets a 25 px left margin, so the tiles are spaced
                    // in a horizontal row.
                    LinearLayout.LayoutParams storeParams = (LinearLayout.LayoutParams) storeLayoutCurrent.getLayoutParams();
                    storeParams.leftMargin = 25;
                    storeLayoutCurrent.setLayoutParams(storeParams);
                }
            }
        }
    }

    /**
     * Adds four empty deal cards with their text and star hidden.
     */
    public void createEmptyDealLayouts(LinearLayout linearLayoutWrapper) {
        if (linearLayoutWrapper != null) {
            ViewGroup vg = controller.findViewById(android.R.id.content);

            // The count is fixed at 4, not the 10 used by the other placeholder builders.
            for (int i = 0; i < 4; i++) {
                View dealLayoutCurrent = inflater.inflate(R.layout.top_deal_layout, vg, false);
                linearLayoutWrapper.addView(dealLayoutCurrent);

                View textLayout = dealLayoutCurrent.findViewById(R.id.dealTextLayout);
                if (textLayout != null) {
                    // Hiding the text block leaves only the card frame visible.
                    textLayout.setVisibility(View.GONE);
                }
                View starImage = dealLayoutCurrent.findViewById(R.id.dealStar);
                if (starImage != null) {
                    starImage.setVisibility(View.GONE);
                }

                // The parameters are already LinearLayout.LayoutParams because addView converted
                // them above.
                LinearLayout.LayoutParams dealParams = (LinearLayout.LayoutParams) dealLayoutCurrent.getLayoutParams();
                if (i > 0) {
                    dealParams.leftMargin = 25;
                }

                // Every card gets the same 15 px bottom margin, and only cards after the first get
                // the left margin.
                dealParams.bottomMargin = 15;

                dealLayoutCurrent.setLayoutParams(dealParams);
            }
        }

    }

    /**
     * Adds four empty coupon cards with the star, expiry, bottom bar and deal button hidden.
     */
    public void createEmptyCouponLayout(LinearLayout linearLayoutWrapper) {
        if (linearLayoutWrapper != null) {
            // Each card is inflated without a parent. addView then supplies the LinearLayout
            // parameters cast below.
            for (int i = 0; i < 4; i++) {
                View couponLayoutCurrent = inflater.inflate(R.layout.top_coupon_layout, null);
                linearLayoutWrapper.addView(couponLayoutCurrent);

                View starImage = couponLayoutCurrent.findViewById(R.id.dealStar);
                if (starImage != null) {
                    starImage.setVisibility(View.GONE);
                }

                // Hiding these parts leaves just the card shell with its title and description
                // areas.
                View todayOnly = couponLayoutCurrent.findViewById(R.id.expireTodayWrapper);
                if (todayOnly != null) {
                    todayOnly.setVisibility(View.GONE);
                }

                // The whole bottom bar id is hidden here, not only the copy box.
                View copyCodeBox = couponLayoutCurrent.findViewById(R.id.bottomBar);
                if (copyCodeBox != null) {
                    copyCodeBox.setVisibility(View.GONE);
                }

                View dealButtonLayout = couponLayoutCurrent.findViewById(R.id.dealButtonText);
                if (dealButtonLayout != null) {
                    dealButtonLayout.setVisibility(View.GONE);
                }

                // Cards after the first are spaced with a 30 px top margin, the same as the
                // top-coupon placeholders.
                if (i > 0) {
                    LinearLayout.LayoutParams couponParams = (LinearLayout.LayoutParams) couponLayoutCurrent.getLayoutParams();
                    couponParams.topMargin = 30;
                    couponLayoutCurrent.setLayoutParams(couponParams);
                }
            }
        }
    }

    /**
     * Like createFeaturedStoreLayout, but it passes an active flag through to initRetailer,
     * removes the rate view when there is nothing to show, and logs no tile clicks.
     */
    public View createStoreLayout (final Retailer retailer, final boolean active) {
            ViewGroup vg = controller.findViewById(android.R.id.content);
            final View storeLayout = inflater.inflate(R.layout.featured_store_layout, vg, false);

            TextView cashbackDeal = (TextView)storeLayout.findViewById(R.id.cashbackDeal);

            if (cashbackDeal != null) {
                // getCashbackRate must not return null, because it is trimmed before the emptiness
                // test.
                if (!TextUtils.isEmpty(retailer.getCashbackRate().trim())) {
                    String cashbackRate = retailer.getCashbackRate();

                    if (cashbackRate.contains("Up to")) {
                        String newCashbackRate = cashbackRate.replace("Cash Back", "");
                        newCashbackRate = newCashbackRate.replace("Up to", "up to");

                        cashbackDeal.setText(newCashbackRate);
                    }
                    else {
                        cashbackDeal.setText(cashbackRate);
                    }
                }
                else if (retailer.getCouponCount() > 0) {
                    // Without a cash back rate, the offer count is shown in its own colour.
                    cashbackDeal.setTextColor(Color.parseColor("#2196F3"));

                    // Worked example: 1 coupon gives "1 Offer" and 4 coupons give "4 Offers".
                    if (retailer.getCouponCount() > 1) {
                        cashbackDeal.setText(retailer.getCouponCount()+" Offers");
                    }
                    else {
                        cashbackDeal.setText(retailer.getCouponCount()+" Offer");
                    }
                }
                else {
                    // With neither a rate nor any coupons, the text view is removed from its
                    // parent LinearLayout rather than left blank.
                    LinearLayout innerLinear = (LinearLayout)cashbackDeal.getParent();
                    innerLinear.removeView(cashbackDeal);
                }
                // The listener is attached only when cashbackDeal exists, even if that view was
                // just removed from the layout.
                storeLayout.setOnTouchListener((View v, MotionEvent me) -> {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        // Opens the retailer with the caller's active flag. This listener does not
                        // call performClick.
                        controller.initRetailer(retailer, active);
                    }
                    return true;
                });
            }
            return storeLayout;
    }
    /**
     * Creates a coupon layout from a JSON description
     * @param topCoupon A JSON representation of a coupon
     * @return View for the coupon layout
     */
    public View createCouponLayout(final JSONObject topCoupon) {
        // Same structure as createTopCouponLayout, with the retailer fill done before the
        // description.
        View couponLayoutCurrent = inflater.inflate(R.layout.top_coupon_layout, null);

        try {
            TextView couponTitle = couponLayoutCurrent.findViewById(R.id.couponTitle);
            String couponTitleText = topCoupon.getString("OfferName");

            if (couponTitleText != null && couponTitle != null) {
                couponTitle.setText(couponTitleText);
            }

            TextView couponCodeLayout = couponLayoutCurrent.findViewById(R.id.couponCode);
            final String couponCodeText = topCoupon.getString("OfferCode");

            final View copyCodeBox = couponLayoutCurrent.findViewById(R.id.copyCodeBox);

            // The code row is shown only for a real code. copyCodeBox must exist whenever
            // couponCodeLayout does.
            if (couponCodeText != null && !couponCodeText.equals("") && !couponCodeText.equals("null") && couponCodeLayout != null) {
                couponCodeLayout.setText(couponCodeText);
                copyCodeBox.setVisibility(View.VISIBLE);

            }

            // RetailerID is required. A missing key throws and skips the description, copy
            // handling and expiry.
            int retailerId = topCoupon.getInt("RetailerID");
            controller.networkController.fillInCouponWithRetailer(retailerId, couponLayoutCurrent, topCoupon);

            TextView couponDesc = (TextView)couponLayoutCurrent.findViewById(R.id.couponDesc);
            String couponDescText = topCoupon.getString("OfferDescription");
            // The description is shown whenever it is non-empty. Only empty text is filtered here.
            if (couponDescText != null && !couponDescText.equals("") && couponDesc != null) {
                couponDesc.setText(couponDescText);
            }


            final ImageView copyImage = (ImageView)couponLayoutCurrent.findViewById(R.id.copyCodeImage);

            // The box joins the shared copyBoxes list, which nothing in this class clears.
            controller.copyBoxes.add(copyCodeBox);
            copyCodeBox.setOnTouchListener((View v, MotionEvent me) -> {
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    for (int i = 0; i < controller.copyBoxes.size(); i++) {
                        TextView currentCode = (TextView) controller.copyBoxes.get(i).findViewById(R.id.couponCode);
                        // Registered boxes without a couponCode view are skipped, so they cannot
                        // break the reset loop.
                        if (currentCode == null) { continue;}
                        currentCode.setBackground(controller.getDrawable(R.drawable.coupon_code));
                        currentCode.setTextColor(Color.parseColor("#858585"));

                        ((ImageView)controller.copyBoxes.get(i).findViewById(R.id.copyCodeImage)).setImageResource(R.mipmap.copy_icon_large);
                    }
                    // The tapped coupon is highlighted only after every registered box has been
                    // reset.
                    couponCodeLayout.setBackground(controller.getDrawable(R.drawable.coupon_code_copied));
                    couponCodeLayout.setTextColor(Color.parseColor("#F28A62"));

                    copyImage.setImageResource(R.mipmap.check_icon_big);


                    ClipboardManager clipboard = (ClipboardManager) controller.getSystemService(controller.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(couponCodeText, couponCodeText);
                    clipboard.setPrimaryClip(clip);
                }
                return true;
            });

            //Expires today
            ImageView clockImage = (ImageView)couponLayoutCurrent.findViewById(R.id.clockImage);
            TextView expiresText = (TextView)couponLayoutCurrent.findViewById(R.id.expiresText);
            // EndDateUTC is required for the expiry text, which is drawn only when a clock view
            // exists.
            String expireInfo = topCoupon.getString("EndDateUTC");

            if (clockImage != null) {
                setExpiresText(expireInfo, expiresText, clockImage);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return couponLayoutCurrent;
    }

    /**
     * Store tile for a search results table. It shows only the cash back rate, never an offer
     * count.
     */
    public View createSearchStoreLayout (final Retailer retailer, TableRow rowLayout) {
        // The tile's parameters come from the TableRow parent, and the caller adds the tile to it.
        final View storeLayout = inflater.inflate(R.layout.featured_store_all, rowLayout, false);

        TextView cashbackDeal = (TextView)storeLayout.findViewById(R.id.cashbackDeal);

        if (cashbackDeal != null) {
            // getCashbackRate must not return null. Empty or blank rates remove the rate view.
            if (!TextUtils.isEmpty(retailer.getCashbackRate().trim())) {
                String cashbackRate = retailer.getCashbackRate();

                if (cashbackRate.contains("Up to")) {
                    String newCashbackRate = cashbackRate.replace("Cash Back", "");
                    newCashbackRate = newCashbackRate.replace("Up to", "up to");

                    cashbackDeal.setText(newCashbackRate);
                }
                else {
                    cashbackDeal.setText(cashbackRate);
                }
            }
            else {
                // The rate view is removed from its LinearLayout parent, not just hidden.
                LinearLayout innerLinear = (LinearLayout)cashbackDeal.getParent();
                innerLinear.removeView(cashbackDeal);
            }
            // The listener drives press feedback on the card inside the tile. The card view must
            // exist, because every event touches it.
            storeLayout.setOnTouchListener((View v, MotionEvent me) -> {
                CardView cardLayout = (CardView)v.findViewById(R.id.dealContent);

                // The pressed background shows on ACTION_DOWN, and every other action, including
                // UP, restores the normal one.
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    cardLayout.setBackgroundResource(R.drawable.store_deal_layout_pressed);

                }
                else {
                    cardLayout.setBackgroundResource(R.drawable.store_deal_layout);
                }

                if (me.getAction() == MotionEvent.ACTION_UP) {
                    // Opens the retailer as active, on finger-up, after the background has been
                    // restored.
                    controller.initRetailer(retailer, true);
                    v.performClick();
                }
                return true;
            });
        }



        return storeLayout;
    }

    /**
     * Adds ten empty featured-offer slots, spaced with a 25 px left margin after the first.
     */
    public void createEmptyFeaturedOffers(LinearLayout linearLayoutWrapper) {
        if (linearLayoutWrapper != null) {
            ViewGroup vg = controller.findViewById(android.R.id.content);
            // The content view supplies the layout parameters, and addView converts them for the
            // wrapper.
            for (int i = 0; i < 10; i++) {
                // Inflate layout for store and add to store wrapper linear layout
                final View featuredOfferCurrent = inflater.inflate(R.layout.featured_offer, vg, false);
                linearLayoutWrapper.addView(featuredOfferCurrent);

                if (i > 0) {
                    LinearLayout.LayoutParams storeParams = (LinearLayout.LayoutParams) featuredOfferCurrent.getLayoutParams();
                    storeParams.leftMargin = 25;
                    featuredOfferCurrent.setLayoutParams(storeParams);
                }
            }
        }
    }

    /**
     * Adds ten empty featured-store slots, using the same spacing as createEmptyStores.
     */
    public void createEmptyFeaturedStores(LinearLayout linearLayoutWrapper) {
        if (linearLayoutWrapper != null) {
            ViewGroup vg = controller.findViewById(android.R.id.content);
            for (int i = 0; i < 10; i++) {
                // Inflate layout for store and add to store wrapper linear layout
                View featuredStoreCurrent = inflater.inflate(R.layout.featured_store_layout, vg, false);
                linearLayoutWrapper.addView(featuredStoreCurrent);

                if (i > 0) {
                    LinearLayout.LayoutParams storeParams = (LinearLayout.LayoutParams) featuredStoreCurrent.getLayoutParams();
                    storeParams.leftMargin = 25;
                    featuredStoreCurrent.setLayoutParams(storeParams);
                }
            }
        }
    }

    /**
     * Builds a coupon card from a Coupon model. Placeholder coupons use the dummy layout and get
     * no save toggle.
     */
    protected View createDummyCoupon(final Coupon coupon) {
        final View couponLayout;
        LayoutInflater vi = (LayoutInflater)controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // isDummy picks the layout here and decides, further down, whether the save toggle is
        // wired.
        if (coupon.isDummy()) {
            couponLayout = vi.inflate(R.layout.coupon_layout_dummy, null, false);
        }
        else {
            couponLayout = vi.inflate(R.layout.coupon_layout, null, false);
        }

        TextView couponTitleCurrent = (TextView)couponLayout.findViewById(R.id.couponTitle);
        if (couponTitleCurrent != null) {
            couponTitleCurrent.setText(coupon.getTitle());
        }
        TextView couponCodeCurrent = (TextView)couponLayout.findViewById(R.id.couponCode);

        if (couponCodeCurrent != null) {
            // getCode must not return null. A blank code has its view removed through the parent
            // ViewManager.
            if (!coupon.getCode().trim().isEmpty()) {
                couponCodeCurrent.setText("Code: " + coupon.getCode());
            }
            else {
                // The code is removed rather than hidden, so no empty line is left.
                ViewManager couponCodeParent = (ViewManager)couponCodeCurrent.getParent();
                couponCodeParent.removeView(couponCodeCurrent);
            }
        }
        TextView couponDescCurrent = (TextView)couponLayout.findViewById(R.id.couponDesc);
        if (couponDescCurrent != null) {
            // A blank description is removed from its parent ViewGroup in the same way.
            if (!coupon.getDescription().trim().equals("")) {
                couponDescCurrent.setText(coupon.getDescription());
            }
            else {
                ViewGroup couponDescParent = (ViewGroup)couponDescCurrent.getParent();
                couponDescParent.removeView(couponDescCurrent);
            }
        }

        // Only real coupons get the text-star save toggle.
        if (!coupon.isDummy()) {
            TextView saveTextCurrent = (TextView) couponLayout.findViewById(R.id.saveDeal);
            final TextView starText = (TextView) couponLayout.findViewById(R.id.dealStar);
            final View saveDealWrapper = couponLayout.findViewById(R.id.saveDealWrapper);

            // The toggle is wired only when a saveDeal label exists. In this layout dealStar is a
            // TextView used as the star glyph.
            if (saveTextCurrent != null) {
                // When the layout has no saveDealWrapper, setSavedOfferText does nothing.
                setSavedOfferText(coupon, starText, saveTextCurrent, saveDealWrapper);
            }

        }

        return couponLayout;
    }

    /**
     * Builds a favorites list row for a retailer, with its name, offer count, cash back text and a
     * remove control. whenDone runs on the UI thread after the favorite is deleted.
     */
    protected View createLinkLayoutFavorite(String name, final Retailer retailer, ViewGroup vg, final Callable<Void> whenDone) {
        // The row's parameters come from vg, and the caller adds the row.
        final View linkLayout = inflater.inflate(R.layout.link_layout_favorites, vg, false);
        TextView linkNameCurrent = (TextView)linkLayout.findViewById(R.id.linkName);
        if (linkNameCurrent != null) {
            linkNameCurrent.setText(name);
        }

        TextView couponsCurrent = (TextView)linkLayout.findViewById(R.id.couponsText);
        // The count also controls whether the count and the separator dot are hidden below.
        int couponCount = retailer.getCouponCount();
        if (couponsCurrent != null) {
            // A format string from resources joins the count with "Offer" or "Offers", for example
            // "1 Offer" or "3 Offers".
            couponsCurrent.setText(controller.getString(R.string.vararg_couponCount, couponCount, (couponCount == 1) ? "Offer" : "Offers"));
        }

        TextView dotCurrent = (TextView)linkLayout.findViewById(R.id.dotChar);

        TextView cashbackRate = (TextView)linkLayout.findViewById(R.id.cashbackText);
        String cashbackRawText = retailer.getCashbackRate();

        if (cashbackRate != null) {
            // Worked example: a bare "5%" becomes "5% Cash Back". Text already containing either
            // phrase, or blank text, is left as is.
            if (!cashbackRawText.contains("Cash Back") && !cashbackRawText.contains("Up to") && !cashbackRawText.trim().isEmpty()) {
                cashbackRawText += " Cash Back";
            }

            // Only text containing both phrases is rewritten. "Up to 8% Cash Back" becomes "up to
            // 8% ", while "Up to 8%" matches neither rule and stays unchanged.
            if (cashbackRawText.contains("Cash Back") && cashbackRawText.contains("Up to")) {
                cashbackRawText = cashbackRawText.replace("Cash Back", "");
                cashbackRawText = cashbackRawText.replace("Up to", "up to");
            }

            // Blank text hides the rate and the dot, keeping their space in the row.
            if (!cashbackRawText.trim().isEmpty()) {
                cashbackRate.setText(cashbackRawText);
            }
            else {
                // dotCurrent is assumed to exist whenever the cash back view does.
                cashbackRate.setVisibility(View.INVISIBLE);
                dotCurrent.setVisibility(View.INVISIBLE);
            }

            // Fewer than one coupon hides the count and the dot. Together with a blank rate, only
            // the name is left.
            if (couponCount < 1){
                couponsCurrent.setVisibility(View.INVISIBLE);

                dotCurrent.setVisibility(View.INVISIBLE);
            }
        }

        final ImageView removeButton = (ImageView)linkLayout.findViewById(R.id.removeButton);
        View removeContainer = linkLayout.findViewById(R.id.removeWrapper);
        if (removeContainer != null) {
            // The remove control shows the active trash icon on press. Only finger-up starts the
            // delete.
            removeContainer.setOnTouchListener((View v, MotionEvent me) -> {
                // The icon is not reset on other actions, so it stays active after the finger
                // lifts.
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    removeButton.setImageResource(R.mipmap.trashcan_active);
                }
                // Deleting uses the retailer id and passes no heart view, so no icon other than
                // this row's is updated.
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());

                    // The callback runs after networkController finishes the delete. It removes
                    // the row from its parent, then calls whenDone on the UI thread.
                    controller.networkController.deleteFromFavorites(retailer.getRetailerId(), prefs, null, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // A row already detached from a parent is left alone. whenDone is
                            // still called.
                            if (linkLayout.getParent() != null) {
                                ViewManager parent = (ViewManager) linkLayout.getParent();
                                parent.removeView(linkLayout);
                            }

                            // Errors from whenDone are logged here and not passed on.
                            controller.runOnUiThread(() -> {
                                try {
                                    whenDone.call();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                            return null;
                        }
                    });

                }
                return true;
            });
        }

        // On large screens at density 1 or lower, the row's text is enlarged. This needs
        // couponsCurrent and cashbackRate to exist whenever the name view does.
        if (controller.screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE && controller.screenDensity <= 1 && linkNameCurrent != null) {
            linkNameCurrent.setTextSize(40);
            couponsCurrent.setTextSize(30);
            cashbackRate.setTextSize(30);

        }
        return linkLayout;
    }

    /**
     * Default touch event for stores
     * @param linkLayout The store layout to make clickable
     * @param originalRetailer The retailer to open
     */
    protected void setStoreOnTouch(final View linkLayout, final Retailer originalRetailer) {

        // A null layout is ignored.
        if (linkLayout != null) {
            // The background view is looked up on each event, so a layout without one still
            // navigates.
            linkLayout.setOnTouchListener((View v, MotionEvent me) -> {
                View backgroundLayout = linkLayout.findViewById(R.id.background);

                // The light background shows on ACTION_DOWN, and every other action resets it to
                // white.
                if (backgroundLayout != null) {
                    if (me.getAction() == MotionEvent.ACTION_DOWN) {
                        backgroundLayout.setBackgroundColor(Color.parseColor("#fafafa"));
                    }
                    else {
                        backgroundLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                }

                // Opens the retailer as active on finger-up.
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    controller.initRetailer(originalRetailer, true);
                    v.performClick();
                }
                return true;
            });
        }
    }

    /**
     * Default touch event for coupons
     * @param couponLayout The coupon layout to make clickable
     * @param retailId The retailer id of the coupon
     * @param coupon The coupon to open
     */
    protected void setCouponOnTouch(final View couponLayout, final int retailId, final Coupon coupon) {
        // The action on finger-up depends on the coupon and retailer: a printable coupon opens its
        // URL, the retailer with controller.amazonId opens the site's store page with the user
        // token, and any other store opens the web view and copies the code.
        if (couponLayout != null) {
            couponLayout.setOnTouchListener((View v, MotionEvent me) -> {
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    // getType must not return null. "Printable" coupons open their URL in an
                    // external viewer and copy nothing.
                    if (coupon.getType().equals("Printable")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.getUrl()));
                        controller.startActivity(intent);
                    }
                    else if (retailId != controller.amazonId) {
                        // The link is read here because the lambda below captures it.
                        String couponLink = coupon.getUrl();

                        // The web view opens only after getRetailer resolves. The shared
                        // univRetailerReturn supplies both the store name for the log and the
                        // retailer for the web view.
                        controller.getRetailer(retailId, () -> {
                            Bundle dealParams = new Bundle();
                            dealParams.putString("origin", "app");
                            dealParams.putString("click_type", "coupon");
                            dealParams.putString("cash_back_eligible", "yes");
                            // The store name is read from univRetailerReturn, not from the coupon.
                            dealParams.putString("store", controller.univRetailerReturn.getStoreName());
                            dealParams.putString("offer_id", coupon.getOfferId());
                            controller.logFirebaseWithParams("shopping_click", dealParams);

                            controller.initWebView(couponLink, controller.univRetailerReturn, false, false, null, coupon.getCode());
                            return null;
                        });
                        // The code is copied right away, before the retailer lookup finishes and
                        // even when the code is empty.
                        ClipboardManager clipboard = (ClipboardManager) controller.getSystemService(controller.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Code", coupon.getCode());
                        clipboard.setPrimaryClip(clip);

                    }
                    else {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                        // The default "Missing" tells an absent preference apart from an empty
                        // cookie string.
                        String authCookies = prefs.getString("AuthCookies", "Missing");

                        String bfuser = "";
                        if (authCookies != null) {
                            // The cookie string is split on ";" into separate name=value entries.
                            String[] allCookies = authCookies.split(";");

                            for (int i = 0; i < allCookies.length; i++) {
                                String currentCookie = allCookies[i];

                                // Any entry containing "bfuser" matches, and a later match
                                // replaces an earlier one.
                                if (currentCookie.contains("bfuser")) {
                                    // Worked example: " bfuser=XYZ" splits into " bfuser" and
                                    // "XYZ", so "XYZ" is kept. Text after a second "=" is dropped.
                                    String[] actualCookie = currentCookie.split("=");
                                    if (actualCookie.length > 1) {
                                        // An entry with no "=" leaves the token empty.
                                        bfuser = actualCookie[1];
                                    }
                                }
                            }
                        }

                        // When no cookie preference exists at all, the stored tempUserToken is
                        // used instead, defaulting to empty.
                        if (authCookies != null && authCookies.equals("Missing")) {
                            // This replaces any value found in the loop, although with "Missing"
                            // the loop can find none.
                            bfuser = prefs.getString("tempUserToken", "");

                        }
                        // The token is added to the store URL as the etoken query value and opened
                        // in an external viewer.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/store/amazon/?etoken="+bfuser));
                        controller.startActivity(intent);
                    }

                    v.performClick();
                }
                return true;
            });
        }

    }

    /***
     * Get the correct image file to use for category icon
     * @param categoryName Category name
     * @return Resource Id
     */
    public int getCategoryImageId(String categoryName) {
        // Category names are turned into mipmap names: spaces, apostrophes, ampersands, commas,
        // hyphens and middle dots are removed, and the result is lowercased. "Women's Apparel"
        // becomes "womensapparel".
        String newCategory = categoryName.replace(" ","").replace("\'","").replace("&", "").replace(",","").replace("-","").replace("·","").toLowerCase();
        // The women's rule must run first. "womensapparel" contains "mensapparel", so running the
        // men's rule first would give "woapparelmens".
        newCategory = newCategory.replace("womensapparel", "apparelwomens");
        newCategory = newCategory.replace("mensapparel", "apparelmens");

        // The final name gets an "_all" suffix, for example "apparelwomens_all". getIdentifier
        // returns 0 when no such mipmap exists.
        return controller.getResources().getIdentifier(newCategory+"_all", "mipmap", controller.getPackageName());
    }

    /**
     * Builds a tappable category tile. The hyphens in the name are shown as middle dots, but the
     * original name is used for the icon and for navigation.
     */
    public View createTopCategoryView (String categoryName, ViewGroup vg) {
        View topCategoryLayout = inflater.inflate(R.layout.top_category_home, vg,false);

        // Only the displayed text changes. getCategoryImageId removes both hyphens and middle dots
        // anyway.
        String updatedCategoryName = categoryName.replace("-", "·");
        if (topCategoryLayout != null) {
            TextView categoryView = topCategoryLayout.findViewById(R.id.categoryName);

            if (categoryView != null) {
                categoryView.setText(updatedCategoryName);
            }

            ImageView categoryLogo = topCategoryLayout.findViewById(R.id.categoryLogo);

            if (categoryLogo != null) {
                // An id of 0 from getCategoryImageId means the icon has no image resource set.
                int categoryImageId = getCategoryImageId(categoryName);

                // The id is set on every call, including when it is 0.
                categoryLogo.setImageResource(categoryImageId);
            }


        }

        // The listener is attached outside the null check, so the inflated layout is relied on to
        // be non-null.
        topCategoryLayout.setOnTouchListener((View v, MotionEvent me) -> {
            if (me.getAction() == MotionEvent.ACTION_UP) {
                // Navigation gets the original category name, hyphens included.
                controller.initIndividualCategory(categoryName, true);

                v.performClick();
            }
            return true;
        });

        return topCategoryLayout;
    }

    /**
     * Touch event for a general coupon layout: copies the code, then opens the store (Amazon in the browser)
     */
    boolean onGeneralCouponLayoutTouch(String couponCode, View couponView, TextView titleView, ImageView imageView, String categoryName, Retailer retailer, Coupon coupon, String storeName, View v, MotionEvent me) {
        // Acts only on finger-up, and consumes every event by returning true.
        if (me.getAction() == MotionEvent.ACTION_UP) {
            // The code is copied before any navigation, whichever way the tap goes next.
            ClipboardManager clipboard = (ClipboardManager) controller.getSystemService(controller.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Code", couponCode));

            // Stores other than the one matching controller.amazonId open the coupon URL in the
            // web view with the code.
            if (retailer.getRetailerId() != controller.amazonId) {
                controller.initWebView(coupon.getUrl(), retailer, false, false, null, couponCode);
            }
            else {
                // For that store, the site's store page opens externally with the token from
                // networkController.getBFUser as etoken.
                controller.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/store/amazon/?etoken=" + controller.networkController.getBFUser())));
            }
            v.performClick();
        }
        // Returning true consumes the event, so callers can return this value from a touch
        // listener.
        return true;
    }
}
