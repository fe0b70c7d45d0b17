/*
 * Opens a URL either inside an embedded WebView or in a Custom Tab, chosen in onStart. One fixed
 * account self-expire URL, or the inWebView flag, selects the WebView, which is configured with
 * DOM storage, zoom, cookies and a user-agent marker and reloaded on each start. Any other URL
 * opens once in a Custom Tab with an etoken parameter taken from the "AuthCookies" preference. The
 * WebView's client watches requests to the self-expire path and writes the page's cookies back
 * into that same preference, where the Custom Tab path later reads them.
 */
package cii.befrugalandroidapp;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SimpleWebViewFragmentController extends MainFragment
{
    WebView webView;
    /**
     * Set before the tab is launched, so coming back to this fragment starts no second tab.
     */
    boolean alreadyOpened = false;
    /**
     * Only the three-argument constructor can set this flag to force the embedded WebView.
     */
    private boolean inWebView = false;

    String startUrl;

    public SimpleWebViewFragmentController(){}

    public SimpleWebViewFragmentController(FragmentController controller, String startUrl)
    {
        super(R.layout.simple_web_view, "SimpleWeb", controller);

        this.controller = controller;
        this.startUrl = startUrl;
        layoutId = R.layout.simple_web_view;
        tag = "SimpleWeb";
    }

    public SimpleWebViewFragmentController(FragmentController controller, String startUrl, boolean inWebView)
    {
        this.controller = controller;
        this.startUrl = startUrl;
        this.inWebView = inWebView;
        layoutId = R.layout.simple_web_view;
        tag = "SimpleWeb";
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (controller != null) {
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        if (controller != null)
        {
            // Unlike the signup screen, prevPage is always overwritten here.
            controller.prevPage = controller.currentPage;
            controller.currentPage = tag;
        }

        if (startUrl == null) // restored by the system without the page it was opened for
            return;

        // The WebView branch runs on every start and reloads the page; the Custom Tab branch runs
        // only once.
        if(startUrl.equals("https://www.shop.example/account/admin/selfexpire/") || inWebView)
            openWebView(startUrl);
        else if (!alreadyOpened)
            openCustomTab(startUrl);
    }

    private void openCustomTab(String url)
    {
        alreadyOpened = true;

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        CustomTabColorSchemeParams.Builder tabColorBuilder = new CustomTabColorSchemeParams.Builder();
        tabColorBuilder.setToolbarColor(Color.parseColor("#2196F3"));
        builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, tabColorBuilder.build());

        CustomTabsIntent customTabsIntent = builder.build();

        Bundle bundle = new Bundle();
        // The user-agent marker is passed to the browser through the headers extra.
        bundle.putString("User-Agent", "SaverApp NoHeader NoFooter");

        customTabsIntent.intent.putExtra("com.android.browser.headers", bundle);

        // Append the etoken from the stored auth cookie to the URL
        String[] cookieStringArr = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext()).getString("AuthCookies", "Missing").split(";");

        String eToken = "";

        for(int i=0;i<cookieStringArr.length;i++){
            String part = cookieStringArr[i];

            if(part.contains("bfuser")){
                String[] cookiePieces = part.split("=");

                if(cookiePieces.length > 1){
                    eToken = cookiePieces[1];
                }
            }
        }

        if(!eToken.isEmpty()) {
            // Picks the separator from the URL: "/p?x=1" becomes "/p?x=1&etoken=XYZ", while "/p"
            // becomes "/p?etoken=XYZ".
            if(url.contains("?"))
                url = url + "&";
            else
                url = url + "?";

            url = url + "etoken=" + eToken;
        }

        customTabsIntent.launchUrl(controller, Uri.parse(url));
    }

    private WebView openWebView(String url)
    {
        if(getView() != null) {
            // setWebViewClient tolerates a missing WebView, so the null check below is enough.
            webView = (WebView) getView().findViewById(R.id.webView);
            setWebViewClient(webView);

            if (webView != null) {
                webView.getSettings().setGeolocationEnabled(true);

                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);

                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);

                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                // Appends the marker to the device's default user agent instead of replacing it.
                webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " SaverApp NoHeader NoFooter");

                controller.cookieManager.setAcceptCookie(true);
                controller.cookieManager.setAcceptThirdPartyCookies(webView, true);

                webView.loadUrl(url);
            }

            // The progress bar is hidden even when no WebView was found.
            if (controller.masterProgBar != null)
                controller.masterProgBar.setVisibility(View.INVISIBLE);
        }

        return webView;
    }

    private void setWebViewClient(WebView webView)
    {
        if (webView != null)
        {
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
                {
                    // Always returns null, so the WebView loads every resource itself and this
                    // hook only observes requests. Android calls it off the UI thread.
                    return executeRequest(request.getUrl().toString());
                }

                private WebResourceResponse executeRequest(String url)
                {
                    try {
                        if (url.contains("https://www.shop.example/account/admin/selfexpire")) {
                            URL oracle = new URL(url);
                            HttpsURLConnection con = (HttpsURLConnection) oracle.openConnection();

                            String cookies = controller.cookieManager.getCookie(url);

                            // Cookies are stored only when both auth cookie names are present, so
                            // a partial cookie set never replaces the stored one.
                            if (cookies != null && cookies.contains("bfuser") && cookies.contains("aspnet.auth")) {
                                SharedPreferences signupPrefs = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
                                SharedPreferences.Editor editor = signupPrefs.edit();
                                editor.putString("AuthCookies", cookies);
                                editor.apply();
                            }
                        }
                    }catch (MalformedURLException e) {
                        e.printStackTrace();
                    }catch (IOException e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            });
        }
    }
}
