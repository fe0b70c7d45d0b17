/*
 * Shows one deal in a fragment and wires up its buy, share, price-breakdown and related-deal
 * actions. startDealPage waits for the user's saved deals and offers to load, then getDeal fetches
 * the deal JSON on a worker thread and hands it to initDeal on the UI thread. initDeal waits
 * again, for the deal's Retailer, before it fills the views. Along the way it sets dealCode, which
 * mapSpansNoHTML later reads to highlight a copyable promo code. Every buy tap goes through the
 * same rule: log a shopping_click and open the clickout in the controller's web view if the user
 * is logged in, otherwise open the login screen.
 */
package cii.befrugalandroidapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields hold per-page state shared between the network callbacks, the span builders and the
 * touch listeners set up in this class.
 */
public class DealFragmentController extends MainFragment{
    /**
     * Filled by initDeal from the first type-1 discount that has a real code, and read by
     * mapSpansNoHTML and its copy-on-tap span; it is reset to empty on every load.
     */
    String dealCode = "";
    /**
     * Offer id passed to GetDeal and sent as offer_id in every analytics bundle built here.
     */
    String dealID;
    /**
     * Set inside the getRetailer callback from the controller's shared return field; the share
     * listeners read it for the store name and fall back to no store when it is null.
     */
    Retailer retailer;
    /**
     * Found in onViewCreated after startDealPage has already started, so the getDeal UI callback
     * checks it for null before it stops the spinner.
     */
    SwipeRefreshLayout refreshLayout;
    ScrollView content;
    /**
     * Built once the referral links arrive; each share channel reads it when the popup is opened.
     */
    String referralUrl = "";

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; built
     * this way, dealID stays null.
     */
    public DealFragmentController() {}

    /**
     * Takes the id of the deal to show and records it in the app's default shared preferences
     * under CurrentDealID, so other code can read which deal is open.
     */
    public DealFragmentController(FragmentController fController, String dealID){
        super(R.layout.deal, "Deal", fController);
        controller = fController;
        this.dealID = dealID;

        // The preferences are reached through the application context held by the Facebook SDK, so
        // that SDK must already be initialised when this page is built.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).edit();
        editor.putString("CurrentDealID", this.dealID);
        editor.apply();

        //  superclass set
        this.layoutId = R.layout.deal;
        // layoutId and tag are assigned again after the super call; onStart later writes tag into
        // the controller as the current page name.
        this.tag = "Deal";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the controller's bottom menu and drawer each time the page comes back, guarded
        // because the no-argument constructor path may leave controller unset.
        if(controller != null){
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(controller != null) {
            // Shifts the controller's page history one step, so the page that was showing becomes
            // prevPage before "Deal" becomes currentPage.
            controller.prevPage = controller.currentPage;
            controller.currentPage = tag;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Loading starts before the views are looked up; the load is asynchronous, so the fields
        // found below are normally in place before the results arrive.
        startDealPage();

        if(getView() != null) {
            refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
            if(refreshLayout != null) {
                refreshLayout.setColorSchemeColors(Color.parseColor("#2196F3"));
                // Pulling to refresh runs the whole load again, fetching saved deals and then the
                // deal itself, and getDeal stops the spinner when it finishes.
                refreshLayout.setOnRefreshListener(this::startDealPage);
            }
            content = (ScrollView) getView().findViewById(R.id.content);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(content != null){
            // Jumps back to the top after state is restored, so a re-created page does not open
            // part-way down the previous scroll position.
            content.fullScroll(ScrollView.FOCUS_UP);
            content.scrollTo(0, 0);
        }
    }

    public void startDealPage(){
        if(controller != null) {
            // getDeal runs only once the saved deals and offers have been reported back; an
            // exception thrown while starting it is printed, and the callback returns null as the
            // Callable needs.
            controller.networkController.getSavedDealsAndOffers(() -> {
                try {
                    getDeal(dealID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            });
        }
    }

    private void initDeal(JSONObject deal){
        try{
            // Looks the retailer up by id first; everything else runs in the callback, because the
            // retailer's name, id and cashback are needed by the views and listeners set below.
            controller.getRetailer(deal.getInt("RetailerID"), () -> {
                if(getView() != null) {
                    // The callback checks getView again because the fragment may have lost its
                    // view by the time the retailer arrives; the retailer itself is read from a
                    // field the controller shares with all its callers.
                    retailer = controller.univRetailerReturn;

                    // Fills the empty bfuser parameter with the encoded user id; for example
                    // "a=1&bfuser=&b=2" with user "j d" becomes "a=1&bfuser=j%20d&b=2".
                    String clickoutUrl = deal.getString("ClickoutUrl").replace("&bfuser=", "&bfuser=" + Uri.encode(controller.networkController.getBFUser()));

                    // The share popup is set up before the rest of the page, and it fetches its
                    // referral links on its own asynchronous call.
                    initSharePopup(deal, retailer);
                    ImageView save = getView().findViewById(R.id.saveDeal);
                    // The save icon state is derived from the deal parsed into an offer together
                    // with its retailer.
                    controller.inflationController.setSavedOfferImage(controller.parseOffer(deal, retailer), save, null, null, null, null);

                    String pageName = deal.getString("OfferName");

                    // Set image
                    ImageView dealImage = getView().findViewById(R.id.dealImage);
                    // ImageUrl is stored without a scheme, so "https:" is prefixed before loading;
                    // the store logo below is built the same way.
                    controller.inflationController.getDealImage("https:" + deal.getString("ImageUrl"), dealImage);

                    // The image, the name and the main button all open the same clickout through
                    // setDealClick.
                    setDealClick(dealImage, clickoutUrl, pageName, retailer);

                    // Set name, price and cashback rate
                    TextView dealName = getView().findViewById(R.id.dealName);
                    if (dealName != null){
                        dealName.setText(deal.getString("OfferName"));
                    }
                    setDealClick(dealName, clickoutUrl, pageName ,  retailer);

                    TextView price = getView().findViewById(R.id.dealPrice);
                    if(price != null) {
                        price.setText(deal.getString("OfferPrice"));
                    }

                    TextView oldPrice = getView().findViewById(R.id.dealOldPrice);
                    if(oldPrice != null) {
                        oldPrice.setText(deal.getString("OfferOriginalPriceUnrounded"));
                        // getString on a JSON null yields the text "null", so that text is the
                        // signal that no original price exists and the view is hidden.
                        if(oldPrice.getText().toString().equalsIgnoreCase("null")){
                            oldPrice.setVisibility(View.GONE);
                        }
                        // Strike-through is applied even when the view is hidden, which does no
                        // harm since nothing is drawn.
                        oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    initPriceDetailsPopup(deal);

                    TextView cb = getView().findViewById(R.id.dealCBText);
                    if(cb != null){
                        // A missing or "null" cashback rate hides the line; otherwise the text "Up
                        // tp" is replaced with "up to" before it is shown.
                        if(deal.has("RetailerCashbackRate") && !deal.getString("RetailerCashbackRate").equals("null")) {
                            cb.setText(deal.getString("RetailerCashbackRate").replace("Up tp", "up to"));
                        }else{
                            cb.setVisibility(View.GONE);
                        }
                    }

                    TextView shipping = getView().findViewById(R.id.shippingInfo);
                    if(shipping != null){
                        if(deal.has("ShippingDetails") && !deal.getString("ShippingDetails").equals("null")) {
                            // Each shipping check below runs in turn, and any of them can make the
                            // icon visible; the last one that matches sets its background, so for
                            // "Free 2-Day Shipping" the free checks show the icon, the not-free
                            // check is skipped because "Free" is present, and the fast-shipping
                            // image wins.
                            String shipText = deal.getString("ShippingDetails");
                            shipping.setText(shipText);

                            // The three fixed phrases each contain both "Free" and "Shipping", so
                            // the broader check that follows also shows the icon for them.
                            String[] freeShippingOptions = {"Free Shipping", "Free Shipping on", "Free Prime Shipping"}; // come up with a more robust system
                            for(int i = 0; i < freeShippingOptions.length; i++){
                                if(shipText.contains(freeShippingOptions[i])) { // maybe don't use contains for this
                                    View shipIcon = getView().findViewById(R.id.freeShippingIcon);
                                    if(shipIcon != null){
                                        shipIcon.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // Checks to see if the retailer delivers the product for free broadly
                            if(shipText.contains("Free") && shipText.contains("Shipping")) {
                                View shipIcon = getView().findViewById(R.id.freeShippingIcon);
                                if(shipIcon != null){
                                    shipIcon.setVisibility(View.VISIBLE);
                                }
                            }

                            // Options for when the product does not come with free standard shipping
                            if(shipText.contains("Plus Shipping") || (shipText.contains("Shipping") && !shipText.contains("Free"))) {
                                View shipIcon = getView().findViewById(R.id.freeShippingIcon);
                                if(shipIcon != null){
                                    shipIcon.setVisibility(View.VISIBLE);
                                    // Text such as "Plus Shipping", or any mention of Shipping
                                    // without Free, swaps the icon for the not-free image, even
                                    // when a free check above has already made it visible.
                                    shipIcon.setBackgroundResource(R.mipmap.shipping_icon_notfree);
                                }
                            }

                            // Options for shipping to store, general
                            if(shipText.contains("Ship to Store") || shipText.contains("Store Pickup")) {
                                View shipIcon = getView().findViewById(R.id.freeShippingIcon);
                                if(shipIcon != null){
                                    shipIcon.setVisibility(View.VISIBLE);
                                    // Store pickup wording overrides the earlier images with the
                                    // store icon.
                                    shipIcon.setBackgroundResource(R.mipmap.shipping_store_icon);
                                }
                            }

                            if(shipText.contains("Curbside")){
                                View shipIcon = getView().findViewById(R.id.freeShippingIcon);
                                if(shipIcon != null){
                                    shipIcon.setVisibility(View.VISIBLE);
                                    // Curbside comes after store pickup, so text naming both shows
                                    // the curbside image.
                                    shipIcon.setBackgroundResource(R.mipmap.curbside_icon);
                                }
                            }

                            // Shipping + Rush options for general
                            if(shipText.contains("2-Day Shipping")){
                                View shipIcon = getView().findViewById(R.id.freeShippingIcon);
                                if(shipIcon != null){
                                    shipIcon.setVisibility(View.VISIBLE);
                                    // Checked last, so "2-Day Shipping" takes precedence over
                                    // every other icon choice.
                                    shipIcon.setBackgroundResource(R.mipmap.fast_shipping_icon);
                                }
                            }
                        }else{
                            // With no shipping details the whole line is removed from the layout.
                            shipping.setVisibility(View.GONE);
                        }
                    }

                    // Set description
                    if(deal.has("CommentInformation") && deal.getJSONObject("CommentInformation").has("OfferDescription") && !deal.getJSONObject("CommentInformation").getString("OfferDescription").equals("null")) {
                        TextView description = getView().findViewById(R.id.dealDescription);

                        final String commentText = deal.getJSONObject("CommentInformation").getString("OfferDescription");

                        // mapSpans gets both the plain text of the HTML, to work out where each
                        // link falls, and the raw HTML, which it strips and renders to build the
                        // text that is shown.
                        final Spannable charSequence = mapSpans(Html.fromHtml(commentText).toString(), commentText, deal, retailer);

                        if (description != null) {
                            description.setText(charSequence, TextView.BufferType.SPANNABLE);
                            description.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    } else{
                        View details = getView().findViewById(R.id.howToWrapper);
                        // A missing description hides the same how-to wrapper that the retrieval
                        // block below hides, so both sections are governed by one container.
                        details.setVisibility(View.GONE);
                    }

                    // dealCode must be set before the retrieval and detail blocks below, because
                    // mapSpansNoHTML reads it to find and highlight the code in their text.
                    dealCode = "";
                    try{
                        if(deal.has("Discounts")){
                            JSONArray discounts = deal.getJSONArray("Discounts");
                            for(int i = 0; i < discounts.length(); i++){
                                JSONObject discount = discounts.getJSONObject(i);
                                // Only type 1 discounts carry a code; the first such entry whose
                                // Code is not "null" wins and the loop stops.
                                if(discount.getInt("Type") == 1){
                                    if(!discount.getString("Code").equals("null")) {
                                        dealCode = discount.getString("Code");
                                        break;
                                    }
                                }
                            }
                        }

                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // Set detailed info
                    if(deal.has("CommentInformation") && deal.getJSONObject("CommentInformation").has("OfferRetrievalInformation") && !deal.getJSONObject("CommentInformation").getString("OfferRetrievalInformation").equals("null")) {
                        TextView details;
                        final JSONArray retrievalJA = deal.getJSONObject("CommentInformation").getJSONArray("OfferRetrievalInformation");
                        String commentText = "";
                        for(int i = 0; i < retrievalJA.length(); i++){
                            if(retrievalJA.length() > 1) {
                                // With more than one entry each line is numbered, so entries "A"
                                // and "B" become "1. A\n2. B\n"; a single entry gets no number.
                                // The p tags are stripped so the rendered text has no paragraph
                                // breaks of its own and each entry ends with just the appended
                                // newline.
                                commentText += (i + 1) + ". " + Html.fromHtml(retrievalJA.getString(i).replace("<p>", "").replace("</p>", "")) + "\n";
                            }else{
                                commentText += Html.fromHtml(retrievalJA.getString(i).replace("<p>","").replace("</p>", "")) + "\n";
                            }
                        }

                        // Set conditional spans
                        final Spannable charSequence = mapSpansNoHTML(commentText, deal, retailer);

                        details = getView().findViewById(R.id.howToGet);
                        if (details != null) {
                            details.setText(charSequence, TextView.BufferType.SPANNABLE);
                            details.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    }else{
                        View details = getView().findViewById(R.id.howToWrapper);
                        details.setVisibility(View.GONE);
                    }

                    if(deal.has("CommentInformation") && deal.getJSONObject("CommentInformation").has("OfferDetails") && !deal.getJSONObject("CommentInformation").getString("OfferDetails").equals("null")) {
                        JSONArray detailsJA = deal.getJSONObject("CommentInformation").getJSONArray("OfferDetails");
                        String commentText = "";
                        // An optional section title, if present and not "null", becomes the first
                        // line of the details text.
                        if(deal.getJSONObject("CommentInformation").has("OfferDetailsSectionTitle") && !deal.getJSONObject("CommentInformation").getString("OfferDetailsSectionTitle").equals("null")){
                            commentText += deal.getJSONObject("CommentInformation").getString("OfferDetailsSectionTitle") + "\n";
                        }
                        for(int i = 0; i < detailsJA.length(); i++){
                            // Each detail entry is rendered from HTML to plain text and placed on
                            // its own line, so mapSpansNoHTML works on plain text only.
                            commentText += Html.fromHtml(detailsJA.getString(i).replace("<p>", "").replace("</p>", "")) + "\n";
                        }

                        // Set conditional spans
                        final Spannable charSequence = mapSpansNoHTML(commentText, deal, retailer);

                        TextView details = getView().findViewById(R.id.dealDetails);
                        if (details != null) {
                            details.setText(charSequence, TextView.BufferType.SPANNABLE);
                            details.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    }else{
                        View details = getView().findViewById(R.id.dealDetails);
                        // Without OfferDetails only the details text view is hidden, not the
                        // how-to wrapper.
                        details.setVisibility(View.GONE);
                    }

                    // Set button click event
                    View button = getView().findViewById(R.id.dealButton);
                    // The main button uses the same clickout path and login rule as the image and
                    // the name.
                    setDealClick(button, clickoutUrl, pageName, retailer);

                    // Set terms click event
                    TextView termsLink = getView().findViewById(R.id.termsLink);

                    // Terms are tied to the retailer's internal name and id.
                    controller.setTermsClick(termsLink,retailer.getInternalName(), retailer.getRetailerId(), -1, null, "");

                    // Set expires
                    TextView expires = getView().findViewById(R.id.expiresText);
                    // The end date is expected with second precision and no milliseconds; setAdded
                    // accepts more formats for the creation date.
                    setExpires(deal.getString("EndDateUTC"), expires);

                    // Set added
                    TextView added = getView().findViewById(R.id.addedText);
                    // CreatedDateUTC may carry milliseconds, which setAdded tries first.
                    setAdded(deal.getString("CreatedDateUTC"), added);

                    if(deal.has("TimesUsed")) {
                        // The usage count is shown only when the field exists and is non-zero;
                        // otherwise the view keeps its layout text.
                        if (deal.getInt("TimesUsed") != 0) {
                            TextView used = getView().findViewById(R.id.usedText);
                            if (used != null) {
                                used.setText("Used " + deal.getInt("TimesUsed") + " times");
                            }
                        }
                    }

                    // Store logo
                    ImageView storeLogo = getView().findViewById(R.id.storeLogo);

                    // The logo loader also receives the deal's InternalName along with the
                    // scheme-prefixed image URL.
                    controller.inflationController.getImage("https:" + deal.getString("RetailerImgUrl"), storeLogo, deal.getString("InternalName"));

                    if(storeLogo != null){
                        // Tapping the logo opens the retailer's page when the finger lifts;
                        // returning true consumes every touch event, so only this listener acts on
                        // the logo.
                        storeLogo.setOnTouchListener((v, event) -> {
                            if(event.getAction() == MotionEvent.ACTION_UP) {
                                // Go to retailer page
                                controller.initRetailer(retailer, true);
                                v.performClick();
                            }
                            return true;
                        });
                    }

                    // Load related deals
                    initRelatedDeals(deal.getJSONArray("RelatedDeals"));

                    // Remove data loading indicator
                    getView().findViewById(R.id.swipeRefresh).setVisibility(View.VISIBLE);
                    // The content is made visible and the global progress bar removed last, only
                    // after every section above has been filled.
                    controller.removeMasterProgBar();
                }
                return null;
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns sublink markers in the deal description into bold blue clickable spans. A marker pair
     * "[sublink:N]text[sublink:N]" wraps link text, and tapping it opens the clickout URL with
     * "&sub=N". Span positions are measured on the plain text of the HTML, then applied to the
     * rendered raw HTML after its markers are stripped in the same way, so both texts must render
     * to the same characters.
     */
    private Spannable mapSpans(String description, final String commentText, final JSONObject deal, final Retailer retailer) {

        final ArrayList<SpanMapper> spanMap = new ArrayList<>();

        // The number inside the brackets is captured so each link can open its own sub-target.
        Pattern p = Pattern.compile("\\[sublink:([0-9]+)\\]");

        Matcher m = p.matcher(description);

        // Each pass finds the first marker that remains, removes its pair and records the enclosed
        // text with its position.
        while (m.find()) {

            String matched = m.group();

            //get sublink number
            Matcher mSub = Pattern.compile("([0-9]+)").matcher(matched);
            int sublink = 0;
            if (mSub.find()) {
                // The digits are read again from the matched marker with a second pattern, and the
                // value is the N sent as the sub parameter.
                sublink = Integer.valueOf(mSub.group(1));
            }
            final int finalSublink = sublink;

            // The first occurrence of this exact marker is the opening one, so start is where the
            // link text will begin once the marker is removed.
            int start = description.indexOf(matched);

            // Searches past the opening marker for the closing one; for "Get [sublink:2]20%
            // off[sublink:2] now" the marker is 11 characters, start is 4, the closing marker
            // starts at 22 and end is 33.
            int end = description.indexOf(matched, start+matched.length())+ matched.length();

            if (start > -1) {
                // Cutting both markers out leaves the enclosed text, so the example becomes "Get
                // 20% off now" with the link text "20% off" at index 4.
                String sub = description.substring(start, end).replace(matched, "");
                description = description.substring(0, start) + sub + description.substring(end);


                // The span draws its text bold, blue and without underline, replacing the default
                // link style.
                ClickableSpan clickLink = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        //no underline
                        ds.setUnderlineText(false);
                        //bold
                        ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        //color
                        ds.setColor(Color.parseColor("#2196F3"));
                    }


                    @Override
                    public void onClick(@NonNull View view) {
                        try {
                            // Logged-in users get a shopping_click analytics event and the web
                            // view; everyone else is sent to the login screen first.
                            if (controller.getLoggedIn()) {
                                //log click
                                Bundle bundle = new Bundle();
                                bundle.putString("origin", "app");
                                bundle.putString("click_type", "deal");
                                bundle.putString("cash_back_eligible", "yes");
                                bundle.putString("store", retailer.getStoreName());
                                bundle.putString("offer_id", dealID);
                                controller.logFirebaseWithParams("shopping_click", bundle);

                                // The raw ClickoutUrl is used here, without the bfuser value that
                                // initDeal fills in, and the sublink number is appended as the sub
                                // parameter.
                                controller.initWebView(deal.getString("ClickoutUrl") + "&sub=" + finalSublink, retailer, false, true, deal.getString("OfferName"), null);
                            } else {
                                controller.initLogin(true, false);
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                };

                // The recorded index already accounts for all earlier markers, because each pass
                // works on the text with the previous pairs removed.
                spanMap.add(new SpanMapper(clickLink, sub, start));
            }

            // A new matcher is needed because description was replaced; it scans from the start of
            // the text that remains.
            m = p.matcher(description);
        }

        // This pass strips the same markers from the raw HTML, taking numbers in ascending order
        // from 0 and moving to the next number once no marker with the current one remains.
        String parsedHtml2 = commentText;
        int i = 0;

        while(parsedHtml2.contains("[sublink:")) {
            String findString = "[sublink:"+i+"]";

            int start = parsedHtml2.indexOf(findString);
            int end = parsedHtml2.indexOf(findString, start+findString.length())+ findString.length();

            if (start > -1) {
                String sub = parsedHtml2.substring(start, end).replace(findString, "");
                parsedHtml2 = parsedHtml2.substring(0, start) + sub + parsedHtml2.substring(end);
            }
            // i advances only when no marker with the current number remains, so several pairs
            // that share one number are all removed before moving on.
            if(!parsedHtml2.contains(findString)){
                i++;
            }
        }

        // The rendered HTML is the text that is shown; the recorded indexes are applied to it on
        // the assumption that it matches the plain text used while scanning.
        Spannable charSequence = new SpannableString(Html.fromHtml(parsedHtml2));

        for(int j = 0; j < spanMap.size(); j++) {
            int indexSpan = spanMap.get(j).getIndex();

            // A span is attached only if it ends before the last character of the text; any other
            // recorded link is left as plain text.
            if(indexSpan + spanMap.get(j).getText().length() < charSequence.length()) {
                charSequence.setSpan(spanMap.get(j).getSpan(), indexSpan, indexSpan + spanMap.get(j).getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        return charSequence;
    }

    /**
     * Does the same sublink-to-span work as mapSpans on text that is already plain, and also
     * highlights the deal's promo code. The first occurrence of dealCode gets a grey background
     * and a span that copies the code to the clipboard when tapped. dealCode must therefore be set
     * before this is called.
     */
    private Spannable mapSpansNoHTML(String description, final JSONObject deal, final Retailer retailer) {

        final ArrayList<SpanMapper> spanMap = new ArrayList<>();

        Pattern p = Pattern.compile("\\[sublink:([0-9]+)\\]");

        Matcher m = p.matcher(description);
        while (m.find()) {

            String matched = m.group();

            //get sublink number
            Matcher mSub = Pattern.compile("([0-9]+)").matcher(matched);
            int sublink = 0;
            if (mSub.find()) {
                sublink = Integer.valueOf(mSub.group(1));
            }
            final int finalSublink = sublink;

            int start = description.indexOf(matched);

            int end = description.indexOf(matched, start + matched.length()) + matched.length();

            if (start > -1) {
                String sub = description.substring(start, end).replace(matched, "");
                description = description.substring(0, start) + sub + description.substring(end);


                ClickableSpan clickLink = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        //no underline
                        ds.setUnderlineText(false);
                        //bold
                        ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        //color
                        ds.setColor(Color.parseColor("#2196F3"));
                    }


                    @Override
                    public void onClick(@NonNull View view) {
                        try {
                            if (controller.getLoggedIn()) {
                                //log click
                                Bundle bundle = new Bundle();
                                bundle.putString("origin", "app");
                                bundle.putString("click_type", "deal");
                                bundle.putString("cash_back_eligible", "yes");
                                bundle.putString("store", retailer.getStoreName());
                                bundle.putString("offer_id", dealID);
                                controller.logFirebaseWithParams("shopping_click", bundle);

                                controller.initWebView(deal.getString("ClickoutUrl") + "&sub=" + finalSublink, retailer, false, true, deal.getString("OfferName"), null);
                            } else {
                                controller.initLogin(true, false);
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                };

                spanMap.add(new SpanMapper(clickLink, sub, start));
            }

            m = p.matcher(description);
        }

        // Any markers the regex pass left behind are stripped here, in ascending number order,
        // without creating spans.
        int i = 0;

        while(description.contains("[sublink:")) {
            String findString = "[sublink:"+i+"]";

            int start = description.indexOf(findString);
            int end = description.indexOf(findString, start+findString.length())+ findString.length();

            if (start > -1) {
                String sub = description.substring(start, end).replace(findString, "");
                description = description.substring(0, start) + sub + description.substring(end);
            }
            if(!description.contains(findString)){
                i++;
            }
        }

        int codeIndex = -1;
        int endCode = -1;

        // Only the first occurrence of the code is highlighted; an empty dealCode, or text that
        // does not contain it, adds no code span.
        if(!dealCode.isEmpty()) {
            if(description.contains(dealCode)) {
                codeIndex = description.indexOf(dealCode);
                endCode = codeIndex + dealCode.length();
            }
        }

        Spannable charSequence = new SpannableString(description);

        final BackgroundColorSpan bcspan = new BackgroundColorSpan(Color.parseColor("#F0F0F0"));

        if(codeIndex > -1 && endCode > -1) {
            // The code span is added before the sublink spans; a sublink that overlaps the code is
            // laid over it.
            charSequence.setSpan(new ClickableSpan() {
                // copied is per-span state; once set it keeps the code drawn in the "copied"
                // colour for as long as the span lives.
                boolean copied = false;
                TextPaint tp;

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Keeps the paint most recently drawn with, so onClick can recolour it right
                    // away without waiting for another draw pass.
                    tp = ds;
                    if (copied) {
                        ds.setColor(Color.parseColor("#e3e24f22"));
                    } else {
                        ds.setColor(Color.parseColor("#000000"));
                    }
                    ds.setUnderlineText(false);

                    ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                }

                @Override
                public void onClick(@NonNull View view) {
                    try {
                        // The flag is set first so the redraw below picks up the copied colour,
                        // then the view is invalidated and laid out again so the change shows.
                        copied = true;
                        this.updateDrawState(tp);
                        view.invalidate();
                        view.requestLayout();

                        ClipboardManager clipboard = (ClipboardManager) controller.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The code is used as both the clip label and the clip text.
                        ClipData clip = ClipData.newPlainText(dealCode, dealCode);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(view.getContext(), "Copied code", Toast.LENGTH_SHORT).show();
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }, codeIndex, endCode, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // The background span marks the code visibly even before it has been tapped.
            charSequence.setSpan(bcspan, codeIndex, endCode, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Sublink spans are applied the same way, and with the same end bound, as in mapSpans.
        for(int j = 0; j < spanMap.size(); j++) {
            int indexSpan = spanMap.get(j).getIndex();
            if(indexSpan + spanMap.get(j).getText().length() < charSequence.length()) {
                charSequence.setSpan(spanMap.get(j).getSpan(), indexSpan, indexSpan + spanMap.get(j).getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        return charSequence;
    }

    /**
     * Runs the GetDeal request on a new thread, because network access is not allowed on the UI
     * thread, and posts the parsed JSON back to initDeal on the UI thread.
     */
    private void getDeal(String dealID){
        new Thread(() -> {
            try {
                String url = controller.cdnUrl + "GetDeal";
                // HtmlComment=true asks for HTML comment text, which the span builders render with
                // Html.fromHtml; isShopper is passed through from the controller.
                String params = "?offerID=" + dealID + "&HtmlComment=true&isShopper=" + controller.isShopper;
                String urlParams = url + params;

                HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionSimple(urlParams);
                // A null connection shows the controller's connection-error message, with a
                // callback that repeats this same request.
                if(connection == null){
                    controller.showBadConnectionMessage(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            getDeal(dealID);
                            return null;
                        }

                    });
                }else {
                    // The whole body is read and parsed before the connection is closed; a parse
                    // error skips the UI update and the spinner is left running.
                    String responseStr = controller.networkController.getResponseString(connection);

                    final JSONObject response = new JSONObject(responseStr);

                    connection.disconnect();
                    // View work must happen on the UI thread, so both initDeal and stopping the
                    // refresh spinner are posted there.
                    controller.runOnUiThread(() -> {
                        initDeal(response);

                        if(refreshLayout != null){
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            } catch (Exception e){
                System.err.println("Couldn't get retailer info: ");
                e.printStackTrace();
            }
        }).start();
    }


    /**
     * Uses a touch listener that acts on finger lift and consumes every event; performClick is
     * still called so accessibility services see the click.
     */
    private void setDealClick(View target, String clickoutUrl, String pageName, Retailer retailer){
        target.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP){
                // Same login rule and analytics bundle as the sublink spans, but this path opens
                // the clickout URL with bfuser filled in by initDeal.
                if(controller.getLoggedIn()) {
                    //log click
                    Bundle bundle = new Bundle();
                    bundle.putString("origin", "app");
                    bundle.putString("click_type", "deal");
                    bundle.putString("cash_back_eligible", "yes");
                    bundle.putString("store", retailer.getStoreName());
                    bundle.putString("offer_id", dealID);
                    controller.logFirebaseWithParams("shopping_click", bundle);

                    controller.initWebView(clickoutUrl, retailer, false, true, pageName, null);
                }else{
                    controller.initLogin(true, false);
                }
                v.performClick();
            }

            // Returning true for every event means no other touch or click handling on the target
            // runs.
            return true;
        });
    }

    /**
     * Lays related deals out two per TableRow, building the views on a worker thread and posting
     * each change to the UI thread, so the rows appear in the order they were posted.
     */
    private void initRelatedDeals(JSONArray relatedDeals){
        if(getView() != null) {
            TableLayout relatedTable = getView().findViewById(R.id.relatedTable);

            if(relatedTable != null) {

                // Old rows are cleared first, so a refresh does not add a second copy of the
                // related deals.
                controller.runOnUiThread(relatedTable::removeAllViews);

                // The thread is registered with the controller and checks controller.stopThreads
                // before each row, so the controller can stop it between rows.
                Thread loadImagesThread = new Thread(() -> {
                    // i advances in the inner loop, two deals per row
                    for (int i = 0; i < relatedDeals.length() && !controller.stopThreads; ) {
                        // The row is built on the worker thread but only attached to the table by
                        // the posted call below.
                        TableRow tableRow = new TableRow(relatedTable.getContext());
                        tableRow.setGravity(Gravity.CENTER);
                        tableRow.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

                        controller.runOnUiThread(() -> relatedTable.addView(tableRow));

                        // i moves forward with j, so each row takes at most two deals and the
                        // outer loop resumes at the next unused deal.
                        for (int j = 0; j < 2 && i < relatedDeals.length(); j++, i++) {
                            try {
                                JSONObject curDeal = relatedDeals.getJSONObject(i);

                                int retailerId;
                                // The retailer id comes from RetailerID when present; otherwise it
                                // is read from the tlbrid parameter in the deal's URL.
                                if (curDeal.has("RetailerID")) {
                                    retailerId = curDeal.getInt("RetailerID");
                                } else { // parse url (at url index)
                                    String clickoutUrl = curDeal.getString("URL");
                                    if (curDeal.has("URL")) {
                                        clickoutUrl = curDeal.getString("URL");
                                    }
                                    // For "x?tlbrid=123&y=1", idIndexStart points at "tlbrid=",
                                    // idIndexEnd at the following "&", and the value 123 is
                                    // parsed; if no "&" follows, the rest of the URL is parsed.
                                    int idIndexStart = clickoutUrl.indexOf("tlbrid=");
                                    int idIndexEnd = clickoutUrl.indexOf("&", idIndexStart);

                                    if (idIndexEnd > 0) {
                                        String idStr = clickoutUrl.substring(idIndexStart + "tlbrid=".length() ,idIndexEnd);
                                        retailerId = Integer.parseInt(idStr);
                                    } else {
                                        String idStr = clickoutUrl.substring(idIndexStart + "tlbrid=".length());
                                        retailerId = Integer.parseInt(idStr);
                                    }
                                }

                                // Skip amazon deals
                                if (retailerId == controller.amazonId) {
                                    // Decrementing j before the loop's j++ keeps this column open,
                                    // so the next related deal fills the same slot; i still
                                    // advances, so the skipped deal is not tried again.
                                    j--;
                                } else {
                                    // The card is created off the UI thread and only added to the
                                    // row in the posted call below.
                                    View newDeal = controller.inflationController.createTopDealLayout(curDeal);

                                    final int finalJ = j;
                                    controller.runOnUiThread(() -> {
                                        tableRow.addView(newDeal);

                                        TableRow.LayoutParams params = (TableRow.LayoutParams) newDeal.getLayoutParams();
                                        // Each card takes half the screen width less 40, so with a
                                        // 1080 pixel screen it is 500 pixels wide, and a 10 pixel
                                        // margin sits on the side facing the other card.
                                        params.width = (controller.screenWidth / 2) - 40;

                                        // finalJ copies j because the posted lambda needs an
                                        // effectively final value; column 0 gets a right margin
                                        // and column 1 a left margin.
                                        if (finalJ == 0) {
                                            params.rightMargin = 10;
                                        } else {
                                            params.leftMargin = 10;
                                        }

                                        params.topMargin = 10;
                                        params.bottomMargin = 10;
                                    });

                                    // When the first card in a row is also the last related deal,
                                    // the row is left-aligned instead of centred.
                                    if (j == 0 && i + 1 >= relatedDeals.length()) { // If this is the only deal in the row
                                        controller.runOnUiThread(() -> {
                                            tableRow.setGravity(Gravity.LEFT);
                                            tableRow.setHorizontalGravity(Gravity.LEFT);
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                // A bad entry only loses itself, and it still uses up its column,
                                // since j is not decremented here.
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // Added to the controller's thread list before starting, so it can be tracked
                // along with the controller's other threads.
                controller.threads.add(loadImagesThread);
                loadImagesThread.start();
            }
        }
    }

    /**
     * Sets up the share icon only after the referral links have been fetched, so tapping before
     * that does nothing; the popup then offers email, SMS, Twitter and Facebook sharing of the
     * referral link.
     */
    private void initSharePopup(final JSONObject deal, final Retailer retailer){
        if(getView() != null) {
            final View shareLink = getView().findViewById(R.id.shareLink);

            if (shareLink != null) {
                controller.networkController.getReferLinks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if (getView() != null) {
                            try {
                                // The referral link combines the controller's referral token with
                                // the deal's OfferID; a missing Token leaves the share icon
                                // without a listener.
                                referralUrl = "https://referral.example/ref/?ref=" + controller.referLinks.getString("Token") + "&c=" + deal.getString("OfferID");

                                // A new popup is built on each lift of the finger, and its
                                // listeners are attached after show.
                                shareLink.setOnTouchListener((view, event) -> {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        final Dialog sharePopup = new Dialog(controller);
                                        sharePopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        sharePopup.setContentView(R.layout.share_popup);
                                        sharePopup.setCancelable(true);
                                        // The popup is shown before its listeners are bound, which
                                        // findViewById on a Dialog accepts after setContentView.
                                        sharePopup.show();

                                        TextView cancel = sharePopup.findViewById(R.id.cancelText);
                                        if(cancel != null) {
                                            cancel.setOnTouchListener((v, e) -> {
                                                if (e.getAction() == MotionEvent.ACTION_UP) {
                                                    sharePopup.dismiss();
                                                }
                                                return true;
                                            });
                                        }

                                        try {
                                            String offerName = deal.getString("OfferName");
                                            String offerUrl = referralUrl;

                                            // Set event for share pane
                                            // Share via email
                                            final View shareEmailText = sharePopup.findViewById(R.id.shareToEmail);
                                            final View shareEmailImage = sharePopup.findViewById(R.id.shareEmailButton);

                                            // Each channel has both a text label and an image, and
                                            // both get the same listener.
                                            setEmailClick(shareEmailText, offerName, offerUrl);
                                            setEmailClick(shareEmailImage, offerName, offerUrl);

                                            // Share via SMS
                                            final View shareTextText = sharePopup.findViewById(R.id.shareToText);
                                            final View shareTextImage = sharePopup.findViewById(R.id.shareTextButton);

                                            setTextClick(shareTextText, offerUrl);
                                            setTextClick(shareTextImage, offerUrl);

                                            // Share to Twitter
                                            final View shareTwitterText = sharePopup.findViewById(R.id.shareToTwitter);
                                            final View shareTwitterImage = sharePopup.findViewById(R.id.shareTwitterButton);

                                            setTwitterClick(shareTwitterText, offerName, retailer, offerUrl);
                                            setTwitterClick(shareTwitterImage, offerName, retailer, offerUrl);

                                            // Share to Facebook
                                            final View shareFacebookText = sharePopup.findViewById(R.id.shareToFacebook);
                                            final View shareFacebookImage = sharePopup.findViewById(R.id.shareFacebookButton);

                                            setFacebookClick(shareFacebookText, offerUrl);
                                            setFacebookClick(shareFacebookImage, offerUrl);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    return true;
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        return  null;
                    }
                });
            }
        }
    }

    /**
     * Builds the Facebook link content once from the referral URL, then on each tap logs a
     * share_offer event and opens the Facebook ShareDialog when it reports that it can show that
     * content.
     */
    private void setFacebookClick(final View target, final String offerUrl){
        try {
            // Set the referral link as content url
            final ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(offerUrl))
                    .build();

            // A popup layout without this view simply leaves the channel without a listener.
            if(target != null){
                target.setOnTouchListener((v, e) -> {
                    if(e.getAction() == MotionEvent.ACTION_UP){
                        try {
                            if (controller != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("offer_id", dealID);
                                bundle.putString("offer_type", "deal");
                                bundle.putString("share_method", "share_facebook");
                                if (retailer != null) {
                                    bundle.putString("store", retailer.getStoreName());
                                }
                                // The store is added to the event only when the retailer field is
                                // set.
                                controller.firebaseAnalytics.logEvent("share_offer", bundle);
                            }

                            final ShareDialog dialog = new ShareDialog(controller);
                            // When canShow returns false the tap is ignored, with no message
                            // shown.
                            if (dialog.canShow(content)) {
                                dialog.show(content);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        v.performClick();
                    }
                    return true;
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a share_offer event, then opens the Twitter tweet composer with the offer text
     * prefilled.
     */
    private void setTwitterClick(final View target, final String offerName, final Retailer retailer, final String offerUrl){
        if(target != null){
            target.setOnTouchListener((v, e) -> {
                if(e.getAction() == MotionEvent.ACTION_UP){
                    try {
                        if (controller != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("offer_id", dealID);
                            bundle.putString("offer_type", "deal");
                            bundle.putString("share_method", "share_twitter");
                            if (retailer != null) {
                                bundle.putString("store", retailer.getStoreName());
                            }
                            controller.firebaseAnalytics.logEvent("share_offer", bundle);
                        }

                        // The tweet joins the offer name, the retailer argument's cashback rate
                        // and the referral link, followed by a fixed tag.
                        final TweetComposer.Builder builder = new TweetComposer.Builder(controller)
                                .text(offerName + ". Plus earn " + retailer.getCashbackRate() + ".\n" + offerUrl + " via @DealFinder");
                        builder.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    v.performClick();
                }
                return true;
            });
        }
    }

    /**
     * Logs a share_offer event, then asks the system to open a messaging app with the referral
     * message already filled in.
     */
    private void setTextClick(final View target, final String offerUrl){
        if(target != null){
            target.setOnTouchListener((v, e) -> {
                if(e.getAction() == MotionEvent.ACTION_UP){
                    try{
                        if (controller != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("offer_id", dealID);
                            bundle.putString("offer_type", "deal");
                            bundle.putString("share_method", "share_text");
                            if (retailer != null) {
                                bundle.putString("store", retailer.getStoreName());
                            }
                            controller.firebaseAnalytics.logEvent("share_offer", bundle);
                        }

                        // An sms: URI with an sms_body extra is the usual way to prefill a message
                        // for messaging apps; no phone number is given, so the user picks the
                        // recipient.
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        smsIntent.setData(Uri.parse("sms:"));
                        smsIntent.putExtra("sms_body", "I thought you might like this great offer I found on DealFinder.\n\nCheck it out!\n" + offerUrl);
                        startActivity(smsIntent);
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }
                    v.performClick();
                }
                return true;
            });
        }
    }

    /**
     * Logs a share_offer event, then offers a chooser of apps that can send the offer name as the
     * subject and the referral message as the body.
     */
    private void setEmailClick(final View target, final String offerName, final String offerUrl){
        if(target != null){
            target.setOnTouchListener((v, e) -> {
                if(e.getAction() == MotionEvent.ACTION_UP){
                    try {
                        if (controller != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("offer_id", dealID);
                            bundle.putString("offer_type", "deal");
                            bundle.putString("share_method", "share_email");
                            if (retailer != null) {
                                bundle.putString("store", retailer.getStoreName());
                            }
                            controller.firebaseAnalytics.logEvent("share_offer", bundle);
                        }

                        // ACTION_SEND with type text/html lists apps that accept that type; the
                        // chooser is shown each time rather than a default app.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/html");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Offer: " + offerName);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "I thought you might like this great offer I found on DealFinder.\n\nCheck it out! " + offerUrl);

                        startActivity(Intent.createChooser(sendIntent, "Send mail..."));
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }

                    v.performClick();
                }
                return true;
            });
        }
    }

    /**
     * Sets up a popup that breaks the price down as list price, price on site, each discount and
     * the final price, rebuilding its rows on every tap.
     */
    private void initPriceDetailsPopup(final JSONObject deal){
        if(getView() != null) {
            final View target = getView().findViewById(R.id.priceDetails);

            // The price-details trigger is hidden when Discounts is missing or empty, so the
            // breakdown is only offered for discounted deals.
            if (deal.has("Discounts")) {
                try {
                    if (deal.getJSONArray("Discounts").length() == 0) {
                        target.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                target.setVisibility(View.GONE);
            }

            // The null check comes after the visibility calls above, so it guards only the
            // listener.
            if (target != null) {
                target.setOnTouchListener((view, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A new dialog is built per tap from this view's context, and its table
                        // starts empty, so rows are never duplicated.
                        Dialog priceDetails = new Dialog(view.getContext());
                        priceDetails.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        priceDetails.setContentView(R.layout.price_details_popup);
                        priceDetails.setCancelable(true);
                        priceDetails.show();

                        TableLayout rows = priceDetails.findViewById(R.id.priceDetailsTable);

                        try {
                            // Every row is inflated from the same row layout and differs only in
                            // the text, colour and style set below.
                            final LayoutInflater inflater = (LayoutInflater) controller.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                            // Add each row

                            // Original price
                            final View orig = inflater.inflate(R.layout.price_details_row, null, false);
                            final TextView origText = orig.findViewById(R.id.detailsText);
                            origText.setText("List Price:");

                            origText.setTextColor(Color.parseColor("#999999"));

                            final TextView origPrice = orig.findViewById(R.id.detailsPrice);
                            String origPriceText = deal.getString("OfferOriginalPriceUnrounded");
                            // The list price row is added only for a real value; "null" text means
                            // the deal has no original price.
                            if (origPriceText != null && !origPriceText.equalsIgnoreCase("null")) {

                                // Prices without a decimal point get ".00" appended, so "25" shows
                                // as "25.00"; a value like "25.5" is left as it is.
                                if (!origPriceText.contains(".")) {
                                    origPriceText += ".00";
                                }

                                origPrice.setText(origPriceText);
                                origPrice.setPaintFlags(origPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                origPrice.setTextColor(Color.parseColor("#999999"));

                                rows.addView(orig);
                            } else {
                                orig.setVisibility(View.GONE);
                            }

                            // Price on site
                            final View onSite = inflater.inflate(R.layout.price_details_row, null, false);
                            final TextView onSiteText = onSite.findViewById(R.id.detailsText);
                            onSiteText.setText("Price on Site:");

                            onSiteText.setTextColor(Color.parseColor("#000000"));

                            final TextView onSitePrice = onSite.findViewById(R.id.detailsPrice);
                            // PriceOnSite is always shown; if the field is missing the exception
                            // skips this row and every row after it.
                            String onSitePriceText = deal.getString("PriceOnSite");

                            if (!onSitePriceText.contains(".")) {
                                onSitePriceText = onSitePriceText + ".00";
                            }
                            onSitePrice.setText(onSitePriceText);

                            onSitePrice.setTextColor(Color.parseColor("#000000"));

                            rows.addView(onSite);

                            // Discounts
                            // If type is 1: show code
                            if (deal.has("Discounts")) {
                                // One red row is added per discount, in the order the server sends
                                // them.
                                final JSONArray discounts = deal.getJSONArray("Discounts");

                                for (int i = 0; i < discounts.length(); i++) {
                                    final JSONObject curDiscount = discounts.getJSONObject(i);

                                    final View discount = inflater.inflate(R.layout.price_details_row, null, false);

                                    // Set type
                                    final TextView discountText = discount.findViewById(R.id.detailsText);

                                    // Type 0 always reads as an automatic cart discount, type 1
                                    // shows its code or a fixed phrase, and any other type shows
                                    // its own Text field.
                                    switch (curDiscount.getInt("Type")) {
                                        case 0:
                                            discountText.setText("Automatic Discount in Cart");
                                            break;
                                        case 1:
                                            String discCode = curDiscount.getString("Code");
                                            // These fixed phrases sent in the Code field are shown
                                            // without the "Promo Code:" prefix, whatever their
                                            // case.
                                            if (discCode.equalsIgnoreCase("Automatic Discount in Cart") || discCode.equalsIgnoreCase("Clip the Coupon") || discCode.equalsIgnoreCase("Email Sign Up") || discCode.equalsIgnoreCase("Subscribe & Save") || discCode.equalsIgnoreCase("Rebate")) {
                                                // these are shown as they are
                                            } else {
                                                // A "null" code with a TypeDescription shows that
                                                // description; any other value is shown as "Promo
                                                // Code: " followed by the code.
                                                if (discCode.equals("null") && curDiscount.has("TypeDescription")) {
                                                    discCode = curDiscount.getString("TypeDescription");
                                                } else {
                                                    discCode = "Promo Code: " + discCode;
                                                }
                                            }

                                            discountText.setText(discCode);
                                            break;
                                        default:
                                            discountText.setText(curDiscount.getString("Text"));
                                            break;
                                    }

                                    // Set amount
                                    discountText.setTextColor(Color.parseColor("#FF0000"));

                                    final TextView discountPrice = discount.findViewById(R.id.detailsPrice);
                                    // Discount amounts get the same ".00" padding as the prices.
                                    String discPriceText = curDiscount.getString("Discount");

                                    if (!discPriceText.contains(".")) {
                                        discPriceText = discPriceText + ".00";
                                    }
                                    discountPrice.setText(discPriceText);

                                    discountPrice.setTextColor(Color.parseColor("#FF0000"));

                                    rows.addView(discount);
                                }
                            }

                            // Final price after discounts
                            final View finalPrice = inflater.inflate(R.layout.price_details_row, null, false);

                            // The final price row stands out with a light green background and
                            // bold text, using OfferPrice padded like the others.
                            finalPrice.setBackgroundColor(Color.parseColor("#F4FDE0"));

                            final TextView finalPriceText = finalPrice.findViewById(R.id.detailsText);
                            finalPriceText.setText("Final Price:");
                            finalPriceText.setTypeface(null, Typeface.BOLD);
                            finalPriceText.setTextColor(Color.parseColor("#000000"));

                            final TextView finalPriceAmt = finalPrice.findViewById(R.id.detailsPrice);
                            String finalPriceAmtText = deal.getString("OfferPrice");
                            if (!finalPriceAmtText.contains(".")) {
                                finalPriceAmtText = finalPriceAmtText + ".00";
                            }
                            finalPriceAmt.setText(finalPriceAmtText);
                            finalPriceAmt.setTypeface(null, Typeface.BOLD);
                            finalPriceAmt.setTextColor(Color.parseColor("#000000"));
                            finalPriceAmt.setTextSize(14);

                            rows.addView(finalPrice);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                    return true;
                });
            }
        }
    }

    /**
     * Shows the end date as a phrase relative to now, such as "Expires in 3 days", with the text
     * view keeping its old text if the date does not parse.
     */
    private void setExpires(String endDateUTC, TextView textView){
        if(endDateUTC != null) {
            try{
                // Only the second-precision format with a literal Z is accepted, read as GMT so
                // the comparison with the device clock is correct.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                df.setTimeZone(TimeZone.getTimeZone("GMT"));

                try {
                    Date date = df.parse(endDateUTC);
                    // MINUTE_IN_MILLIS sets the smallest unit, so anything under a minute away is
                    // reported in minutes rather than seconds.
                    CharSequence ago = DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                    textView.setText("Expires " + ago);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows the creation time as "Added" followed by a phrase relative to now, trying three
     * timestamp formats in order.
     */
    protected void setAdded(final String createdDate, TextView addedText){
        if(createdDate != null){
            try{
                long time;
                // The first attempt expects milliseconds after the seconds, parsed as GMT.
                SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                fdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                try {
                    Date fromDate = fdf.parse(createdDate);
                    time = fromDate.getTime();
                } catch (ParseException f) {
                    f.printStackTrace();
                    // If the millisecond form fails, the same layout without milliseconds is
                    // tried.
                    try {
                        fdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        fdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date fromDate = fdf.parse(createdDate);
                        time = fromDate.getTime();

                    } catch (Exception g) {
                        f.printStackTrace();
                        // A third pattern is tried last; if it also fails, its ParseException
                        // reaches the outer catch, which hides the text.
                        fdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:mm'Z'");
                        fdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date fromDate = fdf.parse(createdDate);

                        time = fromDate.getTime();
                    }

                }

                // Same relative phrasing and minute resolution as setExpires.
                CharSequence ago = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                addedText.setText("Added " + ago);

            } catch (ParseException e) {
                e.printStackTrace();
                // INVISIBLE hides the text but keeps its space, so the layout does not shift when
                // the date cannot be read.
                addedText.setVisibility(View.INVISIBLE);

            } catch (Exception h) {
                h.printStackTrace();
            }

        }
    }
}
