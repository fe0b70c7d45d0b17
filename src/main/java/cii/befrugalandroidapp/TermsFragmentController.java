/*
 * Shows a retailer's terms as HTML in a WebView and lets the user leave the screen through an exit
 * control. onStart records the page change on the shared controller and calls openTerms. openTerms
 * picks one of two background fetches: a click snapshot when clickId is above -1, otherwise the
 * current terms. Each fetch stores the HTML, or a "No Return" placeholder, in a one-element list
 * and hands loading to the UI thread. After the load, the callback wires the exit handler. The
 * canOpenTerms flag on the controller is cleared while this screen is resumed and set again on
 * exit or destroy.
 */
package cii.befrugalandroidapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The fields are set only by the five-argument constructor; with the no-argument constructor,
 * clickId stays 0, which passes the clickId > -1 test and selects the snapshot path.
 */
public class TermsFragmentController extends MainFragment {
    String retailerName;
    int retailerId;
    int clickId;
    String clickDate;

    /**
     * Android needs a public no-argument constructor so the system can recreate the fragment; such
     * an instance has a null controller, so the lifecycle methods below skip their work.
     */
    public TermsFragmentController() {

    }

    public TermsFragmentController (FragmentController controller, String retailerName,int retailerId, int clickId, String clickDate) {
        super(R.layout.terms_screen,"Terms",controller);
        this.controller = controller;
        this.retailerName = retailerName;
        this.retailerId = retailerId;
        this.clickId = clickId;
        this.clickDate = clickDate;
        this.layoutId = R.layout.terms_screen;
        this.tag = "Terms";
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.controller != null) {
            // While this screen is in front, the controller is flagged so that a second terms
            // screen is not opened.
            this.controller.canOpenTerms = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.controller != null) {
            // The page stack is updated before loading, so that going back from Terms can return
            // to the page that was current before.
            this.controller.prevPage = this.controller.currentPage;
            this.controller.currentPage = this.tag;
            openTerms();
        }
    }

    @Override
    public void onDestroy() {
        if (this.controller != null) {
            this.controller.canOpenTerms = true;
        }
        super.onDestroy();
    }

    private void openTerms() {
        if (this.getView() != null) {
            WebView disclaimerView = this.getView().findViewById(R.id.termsView);
            if (disclaimerView != null) {
                disclaimerView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
                // Runs on the UI thread only after the WebView has been given its content, so the
                // exit control does not respond until then.
                Callable<Void> cb = new Callable<Void>(){

                    @Override
                    public Void call() throws Exception {
                        View disclaimerExit = getView().findViewById(R.id.termsExit);
                        disclaimerExit.setOnTouchListener(new View.OnTouchListener(){

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Acting only on ACTION_UP makes one tap trigger one back
                                // navigation, not one per touch event.
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    controller.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The flag is reset before going back, so that terms
                                            // can be opened again even before onDestroy runs.
                                            controller.canOpenTerms = true;
                                            controller.onBackPressed();
                                        }
                                    });
                                    v.performClick();
                                }
                                // Returning true consumes every touch event on the exit view.
                                return true;
                            }
                        });
                        return null;
                    }
                };
                // A clickId of -1 or below means there is no click record, so the retailer's live
                // terms are fetched instead of the rate snapshot for that click.
                if (clickId > -1) { //use snapshot terms
                    getRetailerTermsSnapshot(retailerName,retailerId,disclaimerView,clickId,clickDate,cb);
                } else {
                    getRetailerTerms(retailerName,retailerId,disclaimerView,cb);
                }


            }
        }
        // This runs as soon as the fetch thread has started, before any terms arrive, and also
        // when no view or WebView was found.
        this.controller.removeMasterProgBar();
    }

    private void getRetailerTerms(String retailerName, int retailerId, WebView webView, Callable<Void> callback) {
        // Reads the stored auth cookie and the temporary token that identify the user to the terms
        // service.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.controller.getApplicationContext());
        this.controller.webMessage = "";
        // A one-element list holds the result, because the worker thread cannot reassign a local
        // variable; "No Return" stays in place and is shown if the request fails.
        final ArrayList<String> textHack = new ArrayList<>();
        textHack.add(0,"No Return");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String urlString = "https://www.befrugal.com/BefrugalSiteWS.asmx/ShowTermsForRetailerNoLinks";
                    if (retailerName != null && (retailerName.equals("macys") || retailerName.equals("toysrus"))) {
                        urlString += "?macys=true";
                    }
                    String cookie = preferences.getString("AuthCookies", "Missing");
                    // Scans the cookie string for the bfuser entry; for example "a=1; bfuser=XYZ"
                    // gives authUserVal "XYZ". Only the text between the first and second '=' is
                    // kept.
                    String[] cookieParts = cookie.split(";");
                    String authUserVal = "";
                    for (int i = 0; i < cookieParts.length; i++) {
                        String part = cookieParts[i];
                        if (part.contains("bfuser")) {
                            String[] bfuser = part.split("=");
                            if (bfuser.length > 1) {
                                authUserVal = bfuser[1];
                            }
                        }
                    }
                    // When no cookie was ever stored, the default "Missing" selects the temporary
                    // user token; it is sent both in the body and as a bfuser cookie.
                    if (cookie.equals("Missing")) {
                        authUserVal = preferences.getString("tempUserToken","");
                    }
                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("content-type", "application/json");
                    if (cookie != null && !cookie.equals("Missing")) {
                        conn.setRequestProperty("Cookie",cookie);
                    } else {
                        conn.setRequestProperty("Cookie", "bfuser=" + authUserVal);
                    }
                    // The POST body is JSON, for example {"retailerId":42,"UserToken":"XYZ"}.
                    JSONObject params = new JSONObject();
                    params.put("retailerId", retailerId);
                    params.put("UserToken", authUserVal);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(params.toString());
                    wr.close();
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder result = new StringBuilder();
                    String line;
                    // Lines are joined without separators, which is enough here because the body
                    // is parsed as JSON.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    in.close();
                    conn.disconnect();
                    JSONObject object = new JSONObject(result.toString());
                    // The service wraps its result in a JSON object under the key "d"; that value
                    // is the HTML to display.
                    final String digest = object.get("d").toString();
                    textHack.set(0,digest);
                } catch (Exception e) {
                    System.err.println("Couldn't get retailer digest: " + e.getMessage());
                    e.printStackTrace();
                    if (controller.getLoggedIn()) {
                        controller.webMessage = "Not logged in";
                    }
                }
                // WebView may only be touched on the UI thread, so display and the callback are
                // posted there whether the fetch succeeded or failed.
                controller.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            webView.getSettings().setDefaultTextEncodingName("utf-8");
                            // The HTML is base64-encoded for loadData so that characters such as
                            // '#' and '%' are not read as URL syntax.
                            final String content = Base64.encodeToString(textHack.get(0).getBytes(),Base64.DEFAULT);
                            webView.loadData(content,"text/html; charset=utf-8","base64");
                            if (callback != null) {
                                callback.call();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        // Network access is not allowed on Android's main thread, so the request runs on its own
        // thread.
        Thread clickThread = new Thread(runnable);
        clickThread.start();
    }

    private void getRetailerTermsSnapshot(String retailerName, int retailerId, WebView webView, int clickId, String clickDate, Callable<Void> callback) {
        PreferenceManager.getDefaultSharedPreferences(this.controller.getApplicationContext());
        this.controller.webMessage = "";
        final ArrayList<String> textHack = new ArrayList<>();
        textHack.add(0,"No Return");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The snapshot is requested by GET, with the click id and date as query
                    // parameters, and no user cookie is set here.
                    String urlString = "https://www.befrugal.com/BefrugalSiteWS.asmx/CashBackRateNoLinks?clickId=" + clickId + "&clickDate=" + clickDate;
                    if (retailerName != null && (retailerName.equals("macys") || retailerName.equals("toysrus"))) {
                        urlString += "&macys=true";
                    }
                    URL url = new URL(urlString);
                    HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
                    // Reading the response is delegated to the controller's network helper, which
                    // returns the body as a string.
                    String digest = controller.networkController.getResponseString(conn);
                    textHack.set(0,digest);
                } catch (Exception e) {
                    System.err.println("Couldn't get retailer digest: " + e.getMessage());
                    e.printStackTrace();
                    if (controller.getLoggedIn()) {
                        controller.webMessage = "Not logged in";
                    }
                }
                controller.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String digest = textHack.get(0);
                            // The body is an XML string element with the HTML escaped inside; the
                            // removals below strip the wrapper and unescape the markup.
                            digest = digest.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>","");
                            digest = digest.replace("<string xmlns=\"http://tempuri.org/\">","");
                            digest = digest.replace("&lt;","<");
                            digest = digest.replace("&gt;",">");
                            // "&amp;" is decoded after "&lt;" and "&gt;", so an input of
                            // "&amp;lt;" ends as the literal text "&lt;" rather than "<".
                            digest = digest.replace("&amp;","&");
                            digest = digest.replace("&quot;","\"");
                            digest = digest.replace("</string>","");
                            System.out.println(digest);
                            webView.getSettings().setDefaultTextEncodingName("utf-8");
                            // Encoded in the same way as in getRetailerTerms, so the unescaped
                            // HTML passes intact through loadData.
                            final String content = Base64.encodeToString(digest.getBytes(), Base64.DEFAULT);
                            webView.loadData(content,"text/html; charset=utf-8","base64");
                            if (callback != null) {
                                callback.call();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        Thread clickThread = new Thread(runnable);
        clickThread.start();
    }
}
