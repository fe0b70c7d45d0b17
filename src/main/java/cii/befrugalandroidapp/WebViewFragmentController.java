/*
 * Shows a store's page in an in-app WebView, or hands the URL to the controller's Amazon handling
 * when the retailer id equals controller.amazonId or the URL contains "cashbacksignuppopup". After
 * each page finishes loading, checkAutoFill looks for the first entry in the store's autofill data
 * whose URL and domain match the page. On a match it adds a submit listener that sends the typed
 * address fields back through the BFAutofill bridge, and it may show an autofill prompt.
 * AddressReceiver moves each report to the UI thread for offerToSave, which shows a save prompt or
 * a phone-update prompt. onDestroy removes any open prompt and resets the controller's
 * webAutoFillOpen and webRetailer.
 */
package cii.befrugalandroidapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclass of MainFragment for the in-app store browser a shopping trip opens.
 */
public class WebViewFragmentController extends MainFragment {
    // Address fields a store's autofill page names a CSS selector for, as "p1:" + field
    static final String[] ADDRESS_FIELDS = {"FirstName", "LastName", "AddressLine1", "AddressLine2", "AddressCity", "AddressState", "AddressZipCode", "Country", "Phone", "Email"};

    /**
     * Stays null until openWebView runs on the first onStart; onStart checks it so the page is set
     * up and loaded once per instance.
     */
    WebView webView;
    View overlay;
    WebAutoFillFragment autoFill;
    /**
     * The last fragment passed to showPrompt, kept so onDestroy can remove it if it is still
     * added.
     */
    Fragment prompt;
    String url;
    Retailer storeRetailer;
    boolean isCash;
    boolean isShopTrip;
    String cashbackRate;
    String couponCode;

    public WebViewFragmentController() {}

    public WebViewFragmentController(FragmentController controller, String url, Retailer storeRetailer, boolean isCash, boolean isShopTrip, String cashbackRate, String couponCode) {
        super(R.layout.web_view, "Web", controller);
        this.controller = controller;
        this.layoutId = R.layout.web_view;
        this.tag = "Web";
        // couponCode may hold the literal text "null", which openWebView treats as having no code.
        this.url = url;
        this.storeRetailer = storeRetailer;
        this.isCash = isCash;
        this.isShopTrip = isShopTrip;
        this.cashbackRate = cashbackRate;
        this.couponCode = couponCode;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
    }

    @Override
    public void onStart() {
        // The web action bar is only shown for a store
        if (controller != null)
            controller.webRetailer = storeRetailer;
        super.onStart();
        if (controller == null || getView() == null)
            return;

        // prevPage changes only when the tag differs, so starting this page again does not
        // overwrite prevPage with "Web".
        if (!tag.equals(controller.currentPage)) {
            controller.prevPage = controller.currentPage;
            controller.currentPage = tag;
        }

        if (storeRetailer != null) {
            controller.aBar.setRetailerNameText(storeRetailer.getStoreName());
            TextView cbText = controller.aBar.getCBTextView();
            // The passed rate wins only when it is non-empty and this is not a shop trip: "5%"
            // with isShopTrip false shows "5%", while with isShopTrip true it shows the retailer's
            // own rate.
            cbText.setText(cashbackRate != null && !cashbackRate.isEmpty() && !isShopTrip ? cashbackRate : storeRetailer.getCashbackRate());
            controller.setTermsClick(cbText, storeRetailer.getInternalName(), storeRetailer.getRetailerId(), -1, null, tag);
        }

        // On a later start the view already exists, so an attached autofill prompt is refreshed
        // rather than the page being reloaded.
        if (webView == null) {
            openWebView();
        } else if (autoFill != null && autoFill.isAdded()) {
            // back from choosing or adding an address
            autoFill.update();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (controller == null)
            return;

        // A prompt still open goes with the page
        if (prompt != null && prompt.isAdded())
            controller.getSupportFragmentManager().beginTransaction().remove(prompt).commitAllowingStateLoss();
        controller.webAutoFillOpen = false;
        if (storeRetailer != null) {
            controller.logFirebaseCheckoutEnd(storeRetailer.getStoreName());
            // Cleared only if it still points at this store, so a retailer set by a newer web
            // page's onStart is kept.
            if (controller.webRetailer == storeRetailer)
                controller.webRetailer = null;
        }
    }

    private void openWebView() {
        View view = getView();
        webView = view.findViewById(R.id.webView);
        overlay = view.findViewById(R.id.overlay);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller);

        // A trip through a store: cash back is activated, and leaving asks to come back to the app
        boolean trip = storeRetailer != null && !isCash;
        // Written on every open, so a true value from an earlier trip is replaced with false for
        // plain browsing.
        prefs.edit().putBoolean("ShowReturnMessage", trip).apply();
        if (trip) {
            controller.addCashbackLog();
            controller.logFirebaseCheckout(storeRetailer.getStoreName());
        }

        if (couponCode != null && !couponCode.isEmpty() && !couponCode.equals("null")) {
            ClipboardManager clipboard = (ClipboardManager) controller.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Code", couponCode));
            TextView codeText = view.findViewById(R.id.couponCodeText);
            codeText.setText("Code " + couponCode + " copied");
            codeText.setVisibility(View.VISIBLE);
        }

        // Amazon is shopped in the browser
        if ((storeRetailer != null && storeRetailer.getRetailerId() == controller.amazonId) || url.contains("cashbacksignuppopup")) {
            webView.setVisibility(View.GONE);
            view.findViewById(R.id.amazonLayout).setVisibility(View.VISIBLE);
            controller.dealWithAmazon(url);
        } else {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            controller.cookieManager.setAcceptCookie(true);
            controller.cookieManager.setAcceptThirdPartyCookies(webView, true);
            // The name "BFAutofill" must match the object the script built in checkAutoFill calls.
            webView.addJavascriptInterface(new AddressReceiver(), "BFAutofill");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String pageUrl) {
                    // Runs on each finished load, so every matching load adds another submit
                    // listener to the page.
                    checkAutoFill(pageUrl);
                }
            });
            webView.loadUrl(url);
        }
        controller.removeMasterProgBar();
    }

    // On a checkout page the store's autofill data describes, offer the saved address and watch what the user types
    private void checkAutoFill(String pageUrl) {
        JSONArray pages = storeRetailer == null ? null : storeRetailer.getAutoFillData();
        // Autofill is on unless the user has stored false for "AutofillEnabled".
        if (pages == null || !PreferenceManager.getDefaultSharedPreferences(controller).getBoolean("AutofillEnabled", true))
            return;

        // only the store's own pages, where its info names its domain: another site's address may hold the same path
        String domain = storeRetailer.getDomain();
        for (int i = 0; i < pages.length(); i++) {
            try {
                JSONObject page = pages.getJSONObject(i);
                if (page.has("p1:Url") && pageUrl.contains(page.getString("p1:Url")) && (domain == null || Uri.parse(pageUrl).getHost().endsWith(domain))) {
                    // The listener is added in the capture phase. Each field with a selector is
                    // read from its element, or comes out undefined when no element matches.
                    // JSONObject.quote makes every selector a valid JavaScript string literal.
                    StringBuilder script = new StringBuilder("addEventListener('submit',function(){var a={};");
                    for (String field : ADDRESS_FIELDS) {
                        if (page.has("p1:" + field))
                            script.append("a.").append(field).append("=(document.querySelector(").append(JSONObject.quote(page.getString("p1:" + field))).append(")||{}).value;");
                    }
                    // A missing "p1:Type" throws here, before anything is evaluated, so this entry
                    // is skipped and the loop goes on to the next one.
                    script.append("BFAutofill.addressEntered(JSON.stringify(a),").append(JSONObject.quote(page.getString("p1:Type"))).append(");},true);");
                    webView.evaluateJavascript(script.toString(), null);

                    // Only one autofill prompt at a time; onDestroy sets the flag back to false.
                    if (!controller.webAutoFillOpen) {
                        autoFill = new WebAutoFillFragment(controller, overlay, webView, page, this);
                        showPrompt(autoFill);
                    }
                    // Only the first matching entry is used.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showPrompt(Fragment prompt) {
        this.prompt = prompt;
        controller.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.bottom_up_slow, R.anim.bottom_down_slow)
                .add(R.id.autoFillContainer, prompt).commitAllowingStateLoss();
        // The overlay is shown together with the prompt that slides in.
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the checkout page's address fields (named by CSS selectors in the page data) with the chosen address
     */
    void injectForAutofill(WebView webView, JSONObject data, JSONObject addressInfo) {
        if (addressInfo == null)
            return;

        String email = PreferenceManager.getDefaultSharedPreferences(controller).getString("UserEmail", "");
        StringBuilder script = new StringBuilder();
        for (String field : ADDRESS_FIELDS) {
            String selector = data.optString("p1:" + field);
            // optString returns "" for a missing key, so fields without a selector are left out of
            // the script.
            if (!selector.isEmpty()) {
                // The email always comes from the stored "UserEmail", never from the address.
                String value = field.equals("Email") ? email : addressInfo.optString(field);
                // Input and change events are fired with bubbling after each value is set, so the
                // page's own scripts see the filled value as if it had been typed.
                script.append("(function(e){if(e){e.value=").append(JSONObject.quote(value))
                        .append(";e.dispatchEvent(new Event('input',{bubbles:true}));e.dispatchEvent(new Event('change',{bubbles:true}));}})(document.querySelector(")
                        .append(JSONObject.quote(selector)).append("));");
            }
        }
        webView.evaluateJavascript(script.toString(), null);
    }

    // An address typed by hand: offer to save it, or to update the phone of the saved one
    private void offerToSave(String entered, String type) {
        try {
            JSONObject address = new JSONObject(entered);
            address.put("Type", type);
            // An entry with no first address line is not offered for saving.
            if (address.optString("AddressLine1").isEmpty())
                return;

            // Any type other than "shipping" is checked against the billing set.
            Set<String> saved = PreferenceManager.getDefaultSharedPreferences(controller).getStringSet(type.equals("shipping") ? "ShippingAddresses" : "BillingAddresses", new HashSet<>());
            Fragment prompt = new SaveAddressFragmentController(controller, address, overlay);
            for (String s : saved) {
                JSONObject old = new JSONObject(s);
                if (old.optString("AddressLine1").equalsIgnoreCase(address.getString("AddressLine1")) && old.optString("AddressZipCode").equals(address.optString("AddressZipCode"))) {
                    if (old.optString("Phone").equals(address.optString("Phone")))
                        return;
                    prompt = new UpdateAddressPhoneFragmentController(controller, address, old.getString("ID"), overlay);
                }
            }
            showPrompt(prompt);
        } catch (Exception e) {
            // Bad JSON, or a matching saved address with no "ID", is only logged, and no prompt is
            // shown.
            e.printStackTrace();
        }
    }

    /**
     * Methods on a JavaScript interface are called off the UI thread, so addressEntered posts its
     * work to the UI thread before touching fragments.
     */
    class AddressReceiver {
        @JavascriptInterface
        public void addressEntered(String address, String type) {
            controller.runOnUiThread(() -> offerToSave(address, type));
        }
    }
}
