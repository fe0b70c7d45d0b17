/*
 * Sends the app's account, login, favorites, saved-offer and retailer requests to a web service
 * over HTTPS. It stores the answers in the controller's fields, in the default shared preferences
 * and in a few caches held here. Most public methods wrap their work in run(), which puts it on
 * one daemon thread, so requests go out one at a time in the order they were submitted; results
 * reach views through callOnUi on the UI thread. The session token is the "bfuser" part of the
 * stored AuthCookies, or else a guest token fetched on demand, and createHttpsUrlConnectionPost
 * adds it to every body it builds. The login paths share login() and finishLogin(), which parse
 * the answer, save cookies and pick the success, two-factor, quick-association or error branch.
 */
package cii.befrugalandroidapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/*
 * Talks to the web service for the activity: builds the requests, keeps the session
 * (cookies and tokens in the preferences) and fills the controller's data.
 * Callbacks run on the UI thread once the answer is in.
 */
public class NetworkController {

    /**
     * The activity behind everything here: it supplies the preferences context, the UI thread, the
     * WebView cookie manager, service URLs and the data fields this class fills.
     */
    private final FragmentController controller;
    //Requests run one after another, in the order they were asked for
    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r);
        // Daemon threads never keep the process alive. Because one worker runs every queued task,
        // a slow request delays all tasks queued after it.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Cached GetAllCategories answer. It is null until loadCategories succeeds once, and nothing
     * in this class clears it.
     */
    private JSONArray categories;

    /**
     * Last AccountStatus from GetUserAccountStatus. isExistingUser treats every value other than
     * "NotExists" as an existing member.
     */
    String userAccountStatus = "";
    /**
     * Wall-clock milliseconds of the last successful status lookup; it stays 0 until the first
     * one.
     */
    long lastGetAccountStatus = 0;
    /**
     * Cleared after a successful QuickAssociate; nothing in this class sets it to true.
     */
    boolean onQuickAssociation = false;
    /**
     * Retailer id mapped to the whole GetRetailerInfo envelope. Only answers holding a
     * "RetailerInfo" key are stored, so containsKey means the retailer can be parsed. No entry is
     * ever removed here.
     */
    HashMap<Integer, JSONObject> retailerReturnMapper = new HashMap<>();
    /**
     * Retailer id mapped to its category names; a later GetRetailerCategories call for the same id
     * replaces the list.
     */
    HashMap<Integer, ArrayList<String>> retailerCategoryMapper = new HashMap<>();
    /**
     * Coupons of the retailer most recently passed to getRetailerCouponData. Each load replaces
     * the whole list, so coupons of only one retailer are held at a time.
     */
    ArrayList<JSONObject> retailerCouponData = new ArrayList<>();

    NetworkController(FragmentController controller) {
        this.controller = controller;
        //Favorites and saved offers drive the hearts and stars of a returning member
        if (PreferenceManager.getDefaultSharedPreferences(controller).getString("AuthCookies", "").contains("bfuser")) {
            // The load is only queued, so the constructor returns at once and the favorites and
            // saved offers show up in the controller's fields some time later.
            run(this::loadSavedData);
        }
    }

    /****** Requests ******/

    //Create a POST connection carrying the user's token, version and cookies; null when the connection fails
    protected HttpsURLConnection createHttpsUrlConnectionPost(String urlStr, String queryUrlStr, boolean suppressTimeout) throws IOException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(controller);
        String cookies = preferences.getString("AuthCookies", "Missing");
        String bfUserCookie = getBFUser();

        // Without any token a guest token is fetched first. The GetGuestUserToken request itself
        // is left out, because it comes back through this method and would otherwise call
        // getAccountInline again.
        if (bfUserCookie.isEmpty() && !urlStr.endsWith("GetGuestUserToken")) {
            getAccountInline();
            bfUserCookie = getBFUser();
        }

        // Both the Java null and the text "null" count as an unset version and trigger
        // setAppVersion.
        if (controller.appVersion == null || controller.appVersion.equals("null")) {
            controller.setAppVersion();
        }
        // Only the token is URL-encoded here. queryUrlStr is appended as given, so callers begin
        // it with "&" and encode their own values; e.g. "&retailerId=42" gives
        // "UserToken=T&toolbarversion=V&retailerId=42".
        String postData = ("UserToken=" + URLEncoder.encode(bfUserCookie, "UTF-8"));
        postData += "&toolbarversion=" + controller.appVersion;

        // Requests to the referral-link action get both extra fields with empty values.
        if (urlStr.contains("ReferralLinks")) {
            postData += "&referralToken=" + "&addonType=";
        }

        if (queryUrlStr != null) {
            postData += queryUrlStr;
        }

        HttpsURLConnection conn = (HttpsURLConnection) new URL(urlStr).openConnection();
        // Only the connect timeout is shortened, to 5000 ms, and only on request; reads keep the
        // platform default.
        if (suppressTimeout) {
            conn.setConnectTimeout(5 * 1000);
        }
        conn.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        // Only GetCarousel requests declare a JSON content type; every other request keeps the
        // connection's default.
        if (urlStr.contains("GetCarousel"))
            conn.setRequestProperty("Content-Type", "application/json");
        // Stored login cookies win. Without them the token goes out as a lone bfuser cookie, so
        // the service still sees a user. "Missing" is only the default for an absent key.
        if (!cookies.isEmpty() && !cookies.equals("Missing")) {
            conn.setRequestProperty("Cookie", cookies);
        } else {
            conn.setRequestProperty("Cookie", "bfuser=" + bfUserCookie);
        }
        // Writing the body opens the connection; if that fails, null comes back and callers treat
        // it as no connection. The answer is not read here, so the caller reads it and
        // disconnects.
        try {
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

    //Posts the retailer ids of a batch (comma separated)
    protected HttpsURLConnection createHttpsUrlConnectionPostBatch(String urlStr, String ids, SharedPreferences prefs) throws IOException {
        // ids is appended without encoding; the prefs argument plays no part in the request.
        return createHttpsUrlConnectionPost(urlStr, "&retailerIds=" + ids, false);
    }

    //Plain GET (cdn); null when the connection fails
    protected HttpsURLConnection createHttpsUrlConnectionSimple(String fullUrl) throws IOException {
        // No token, cookies or body are sent: the URL alone decides the request.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(fullUrl).openConnection();
        conn.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        conn.setRequestMethod("GET");
        try {
            // Failure to connect returns null. Errors in the answer itself show up only when the
            // caller reads the response.
            conn.connect();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return conn;
    }

    //Request whose url (and params) carry {USERTOKEN} and {TOOLBARVERSION}; GET unless params are given
    protected HttpsURLConnection createHttpsUrlConnection(String urlStr, String postParams, String method, boolean suppressTimeout, SharedPreferences prefs) throws IOException {
        // Placeholders in both the URL and the body become encoded values. E.g.
        // "...?t={USERTOKEN}" with token "a b" turns into "...?t=a%20b".
        String token = Uri.encode(getBFUser());
        // String.valueOf turns a null version into the text "null" before encoding.
        String version = Uri.encode(String.valueOf(controller.appVersion));
        String cookies = prefs.getString("AuthCookies", "Missing");

        HttpsURLConnection conn = (HttpsURLConnection) new URL(urlStr.replace("{USERTOKEN}", token).replace("{TOOLBARVERSION}", version)).openConnection();
        if (suppressTimeout) {
            conn.setConnectTimeout(5 * 1000);
        }
        conn.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        // Same cookie rule as the POST builder: stored cookies if present, else a bare bfuser
        // cookie carrying the token.
        conn.setRequestProperty("Cookie", cookies.isEmpty() || cookies.equals("Missing") ? "bfuser=" + getBFUser() : cookies);
        try {
            // Having params makes this a POST by default and no params a GET; a non-null method
            // overrides the default in either branch.
            if (postParams != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod(method == null ? "POST" : method);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(postParams.replace("{USERTOKEN}", token).replace("{TOOLBARVERSION}", version));
                wr.flush();
                wr.close();
            } else {
                conn.setRequestMethod(method == null ? "GET" : method);
                conn.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return conn;
    }

    //Reads the whole response body into a string; null on failure
    protected String getResponseString(HttpsURLConnection conn) throws IOException {
        // getInputStream throws for HTTP error codes, so error answers come back as null, just
        // like a failed connection.
        try {
            InputStream in = new BufferedInputStream(conn.getInputStream());
            return readAll(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //Same, for answers that may come gzipped (the header was asked for by hand)
    protected String getResponseStringDecompress(HttpsURLConnection conn) throws IOException {
        // Unlike getResponseString, failures here are thrown to the caller instead of turning into
        // null.
        InputStream in = new BufferedInputStream(conn.getInputStream());
        if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
            in = new GZIPInputStream(in);
        }
        return readAll(in);
    }

    /**
     * Copies the stream in 1 KB chunks until end of stream, then closes it. The bytes are decoded
     * with the platform default charset, which is UTF-8 on Android.
     */
    private String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i;
        byte[] buffer = new byte[1024];
        while ((i = in.read(buffer)) != -1) {
            bo.write(buffer, 0, i);
        }
        in.close();
        return new String(bo.toByteArray());
    }

    //Follows the redirects of a link and returns where it ends
    protected String getFinalURL(String url) throws IOException {
        // Makes at most ten hops. Each hop asks for the URL without following redirects and stops
        // at the first non-3xx code or at a 3xx without Location. After ten redirects the tenth
        // target is returned without being requested.
        for (int i = 0; i < 10; i++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            if (code < 300 || code >= 400 || location == null) {
                break;
            }
            url = new URL(new URL(url), location).toString();
        }
        return url;
    }

    //Posts an action with the standard body; null when the connection fails
    private String post(String action, String params) throws IOException {
        // action names the endpoint under wsURLBase. Null params sends only the token and the
        // version.
        HttpsURLConnection conn = createHttpsUrlConnectionPost(controller.wsURLBase + action, params, false);
        if (conn == null) {
            return null;
        }
        // A null response covers HTTP errors as well as read failures.
        String response = getResponseString(conn);
        conn.disconnect();
        return response;
    }

    //Same; without a connection the bad-connection message offers to try again
    private String postOrRetry(String action, String params, Callable<Void> retry) throws IOException {
        // The retry callable goes to the bad-connection message. Callers pass a lambda that calls
        // the same method again, so a retry queues the whole request anew. Null is still returned
        // so the caller stops.
        String response = post(action, params);
        if (response == null) {
            controller.showBadConnectionMessage(retry);
        }
        return response;
    }

    /**
     * Anything a task throws is printed and swallowed. That task ends without its callback, and
     * the tasks after it still run.
     */
    private void run(Callable<Void> work) {
        queue.execute(() -> {
            try {
                work.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    //Callbacks touch views, so they run on the UI thread
    private void callOnUi(Callable<Void> callback) {
        // A null callback is ignored. An exception thrown by the callback is printed on the UI
        // thread instead of ending the app.
        if (callback != null) {
            controller.runOnUiThread(() -> {
                try {
                    callback.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /****** Session ******/

    //The user's token: the bfuser cookie of the login, else the guest token
    public String getBFUser() {
        // A cookie string such as "a=1;bfuser=XYZ;c=3" is split on ";", and each part containing
        // "bfuser" is split on "=", giving "XYZ". The last such part wins. A value holding "="
        // keeps only the text before the next "=".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller);
        String cookies = prefs.getString("AuthCookies", "Missing");
        String token = "";
        for (String cookie : cookies.split(";")) {
            if (cookie.contains("bfuser")) {
                String[] cookieParts = cookie.split("=");
                if (cookieParts.length > 1)
                    token = cookieParts[1];
            }
        }
        // The guest token is the fallback, so the result is empty only when neither token is
        // stored.
        if (token.isEmpty()) {
            token = prefs.getString("tempUserToken", "");
        }
        return token;
    }

    public void getBFUserAsync(Callable<Void> callback) {
        run(() -> {
            // A guest token is fetched only when no token exists. bfUser is set either way, even
            // to "" if that fetch failed.
            if (getBFUser().isEmpty()) {
                getAccountInline();
            }
            controller.bfUser = getBFUser();
            callOnUi(callback);
            return null;
        });
    }

    public void getAccountAsync() {
        run(() -> {
            // Runs the guest-token check on the worker instead of the caller's thread.
            getAccountInline();
            return null;
        });
    }

    //Gets a guest token when there is none yet
    public synchronized void getAccountInline() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller);
        // Blocks the calling thread on the network. synchronized plus the in-memory update of
        // apply() lets a second caller find the token already stored. A failure leaves it empty,
        // so the next request tries again.
        if (prefs.getString("tempUserToken", "").isEmpty()) {
            try {
                // This request goes through createHttpsUrlConnectionPost, whose suffix check keeps
                // it from asking for a guest token again.
                JSONObject guest = new JSONObject(post("GetGuestUserToken", null));
                prefs.edit().putString("tempUserToken", guest.getString("UserToken")).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void getUserAccountStatus(String email, Callable<Void> callback) {
        run(() -> {
            // An empty status result keeps userAccountStatus unchanged and shows the retry message
            // instead of calling back.
            String response = postOrRetry("GetUserAccountStatus", "&email=" + Uri.encode(email), () -> {
                getUserAccountStatus(email, callback);
                return null;
            });
            if (response == null) {
                return null;
            }
            userAccountStatus = new JSONObject(response).getString("AccountStatus");
            lastGetAccountStatus = System.currentTimeMillis();
            callOnUi(callback);
            return null;
        });
    }

    public void isExistingUser(String email, SharedPreferences prefs, Callable<Void> ifExisting, Callable<Void> ifNew) {
        // When the lookup fails, neither branch runs, because getUserAccountStatus returns before
        // its callback.
        getUserAccountStatus(email, () -> {
            if (!userAccountStatus.equals("NotExists")) {
                ifExisting.call();
            } else if (ifNew != null) {
                ifNew.call();
            }
            return null;
        });
    }

    public boolean validateEmail(String email) {
        // Format checking lives in the controller; no request is made.
        return controller.testEmailFormat(email);
    }

    //Posts a login action and keeps the session it opens.
    //Returns "Success", "TwoFactor", "QuickAssociation", the service's message, or null without a connection
    private String login(String action, String params, String method) throws Exception {
        HttpsURLConnection conn = createHttpsUrlConnectionPost(controller.wsURLBase + action, params, false);
        // Null means no connection or an HTTP error; both reach finishLogin as null and show the
        // retry message.
        String result = conn == null ? null : getResponseString(conn);
        if (result == null) {
            return null;
        }
        // The answer is XML. Each text node is stored under the tag opened just before it, so
        // <Success>true</Success> gives "Success" -> "true". Text that does not directly follow a
        // start tag goes under "", and a repeated tag keeps its last value.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(result));
        HashMap<String, String> values = new HashMap<>();
        String tagName = "";
        for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = xpp.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                values.put(tagName, xpp.getText());
                tagName = "";
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller);
        SharedPreferences.Editor editor = prefs.edit();
        // "FB" is shown as "Facebook"; every other method keeps its own name.
        String network = method.equals("FB") ? "Facebook" : method;
        if (values.containsKey("UserToken")) {
            //The e-mail belongs to a member not linked to this login yet: link them on the quick association page
            editor.remove("AuthCookies");
            editor.putString("tempUserToken", values.get("UserToken"));
            editor.putString("QuickAssociationKey", values.get("QuickAssociationKey"));
            editor.apply();
            // Old cookies are dropped from the in-memory map and from the WebView store. The
            // association page opens only in the removal callback, after the store is empty.
            controller.cookieMap.clear();
            controller.runOnUiThread(() -> controller.cookieManager.removeAllCookies(b -> controller.quickAssociationFullPage(network)));
            return "QuickAssociation";
        }
        // parseBoolean of a missing value is false, so an answer without a Success tag counts as
        // an error; a missing or empty Message becomes "Unable to login".
        if (!Boolean.parseBoolean(values.get("Success"))) {
            String message = values.get("Message");
            return message == null || message.isEmpty() ? "Unable to login" : message;
        }

        // Headers are read from the connection, so cookies are saved before it is disconnected.
        saveCookies(conn);
        conn.disconnect();
        // With two-factor the cookies are saved but the account is not loaded; twoFALogin does
        // that once the second factor is approved.
        boolean secondAuth = Boolean.parseBoolean(values.get("Requires2FA"));
        editor.putString("PreviousLoginMethod", method);
        editor.putBoolean("TwoFactorEnabled", secondAuth);
        // -1 makes getAccountBalance fetch on its next call instead of showing the cached balance.
        editor.putLong("LastBalanceRetrieval", -1);
        editor.apply();
        controller.accountNeedsPassword = false;
        if (secondAuth) {
            return "TwoFactor";
        }
        // Both loads are queued, so they run after any task already on the worker, including one
        // that may be running this login.
        getAccountInfoAsync(() -> {
            controller.logThirdPartyLogin(network.toLowerCase(Locale.US));
            return null;
        });
        run(this::loadSavedData);
        return "Success";
    }

    //Keeps the session cookies an answer sets, as the Google login does
    private void saveCookies(HttpsURLConnection conn) {
        // Every Set-Cookie value goes into the WebView store for cookieDomain and is joined with
        // ";". E.g. "bfuser=X; path=/" and "s=Y" give "bfuser=X; path=/;s=Y". Attributes stay in
        // the string, and getBFUser's split skips them.
        String cookieString = "";
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    controller.cookieManager.setCookie(controller.cookieDomain, cookie);
                    cookieString = cookieString.isEmpty() ? cookie : cookieString + ";" + cookie;
                }
            }
        }
        // An answer that sets no cookies leaves the earlier AuthCookies and the logged-in flag as
        // they were.
        if (!cookieString.isEmpty()) {
            controller.cookieMap.put("Cookie", cookieString);
            PreferenceManager.getDefaultSharedPreferences(controller).edit()
                    .putString("loggedIn", "true").putString("AuthCookies", cookieString).apply();
        }
    }

    //Carries on after a login answer: the callback, the two-factor wait or the error
    private void finishLogin(String message, TextView errorText, Callable<Void> onSuccess, Callable<Void> retry) {
        if (message == null) {
            controller.showBadConnectionMessage(retry);
        } else if (message.equals("Success")) {
            // Both posts join the UI queue in this order, so the menu shows the logged-in state
            // before onSuccess runs.
            controller.runOnUiThread(() -> {
                controller.toggleMenuLogin(false);
                controller.createMenuDrawer();
            });
            callOnUi(onSuccess);
        } else if (message.equals("TwoFactor")) {
            showTwoFactor(onSuccess);
        } else if (!message.equals("QuickAssociation")) {
            showError(errorText, message);
        }
    }

    /**
     * The message goes to the given view, else to the activity's emailInvalidText, else to the
     * login dialog's; if none exists it is dropped. It is rendered as HTML, so the service may
     * send markup.
     */
    private void showError(TextView errorText, String message) {
        controller.runOnUiThread(() -> {
            TextView text = errorText;
            if (text == null) {
                text = controller.findViewById(R.id.emailInvalidText);
            }
            if (text == null && controller.loginDialog != null) {
                text = controller.loginDialog.findViewById(R.id.emailInvalidText);
            }
            if (text != null) {
                text.setText(Html.fromHtml(message));
                text.setVisibility(View.VISIBLE);
            }
        });
    }

    //Shows the two-factor wait dialog and waits for the approval
    private void showTwoFactor(Callable<Void> callback) {
        // Any open login dialog is replaced by a waiting dialog that cannot be cancelled; polling
        // starts only after it is shown.
        controller.runOnUiThread(() -> {
            if (controller.loginDialog != null) {
                controller.loginDialog.dismiss();
            }
            controller.loginDialog = new Dialog(controller);
            controller.loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            controller.loginDialog.setContentView(R.layout.twofa_progress_dialog);
            controller.loginDialog.setCancelable(false);
            controller.loginDialog.show();
            twoFALogin(callback);
        });
    }

    //Polls until the second factor is approved, then the session gets its full cookies
    public void twoFALogin(Callable<Void> callback) {
        // Runs on its own thread, not the queue, so queued requests keep going while it waits.
        new Thread(() -> {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller);
                for (int i = 0; i < 100; i++) {
                    HttpsURLConnection conn = createHttpsUrlConnectionPost(controller.wsURLBase + "GetTwoFactorStatus", null, false);
                    String response = conn == null ? null : getResponseString(conn);
                    // The approval answer sets the full session cookies, which replace those saved
                    // at the first login step.
                    if (response != null && new JSONObject(response).getBoolean("Approved")) {
                        saveCookies(conn);
                        prefs.edit().putBoolean("TwoFactorEnabled", false).apply();
                        getAccountInfoAsync(null);
                        run(this::loadSavedData);
                        controller.runOnUiThread(() -> {
                            if (controller.loginDialog != null) {
                                controller.loginDialog.dismiss();
                            }
                        });
                        // Reuses the success branch: the menu is rebuilt and the callback runs on
                        // the UI thread.
                        finishLogin("Success", null, callback, null);
                        controller.runOnUiThread(() -> {
                            // The flag is read once and cleared, so the jump to Home happens only
                            // for this approval.
                            if (prefs.getBoolean("HomeAfterTwoFactor", false)) {
                                prefs.edit().remove("HomeAfterTwoFactor").apply();
                                controller.initHome(false);
                            }
                        });
                        return;
                    }
                    // 100 polls with a 3000 ms pause give about 300 seconds of waiting, plus
                    // request time.
                    Thread.sleep(3000);
                }
                // Without approval in time, the wait dialog closes and the device session ends
                // locally.
                controller.runOnUiThread(() -> {
                    if (controller.loginDialog != null) {
                        controller.loginDialog.dismiss();
                    }
                    controller.logoutNoDialog();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    //E-mail login; waits for the answer and returns "Success", "TwoFactor" or the error message
    public String loginUser(String email, String password, SharedPreferences prefs, String dataResult, Dialog loginDialog, boolean fromDialog, Callable<Void> onFailure, TextView errorText, Callable<Void> onSuccess) {
        // The login runs on a new thread that the caller joins. The caller is blocked until the
        // answer arrives, while the network work stays off the calling thread, which Android
        // forbids on the main thread.
        final String[] result = {null};
        Thread thread = new Thread(() -> {
            try {
                result[0] = login("Login", "&email=" + Uri.encode(email) + "&password=" + Uri.encode(password), "Email");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String message = result[0];
        // A two-factor answer also means the password was right, so the e-mail and device account
        // are saved right away.
        if ("Success".equals(message) || "TwoFactor".equals(message)) {
            prefs.edit().putString("UserEmail", email).apply();
            saveAccount(email, password);
        } else if (message != null) {
            // onFailure runs only for an answer from the service; a lost connection shows the
            // retry message instead.
            callOnUi(onFailure);
        }
        // Without an explicit error view, the dialog's emailInvalidText is used if a dialog was
        // given.
        finishLogin(message, errorText == null && loginDialog != null ? loginDialog.findViewById(R.id.emailInvalidText) : errorText, onSuccess, () -> {
            loginUser(email, password, prefs, dataResult, loginDialog, fromDialog, onFailure, errorText, onSuccess);
            return null;
        });
        // No connection comes back as "" rather than null.
        return message == null ? "" : message;
    }

    //Login from a dialog; the callback runs when the login fails
    public String loginUserDialog(String email, String password, String dataResult, Dialog loginDialog, Callable<Void> onFailure) {
        // No success callback is passed, so success only rebuilds the menu.
        return loginUser(email, password, PreferenceManager.getDefaultSharedPreferences(controller), dataResult, loginDialog, true, onFailure, null, null);
    }

    //Saves the login as a device account, which the autofill list and the login popup offer later
    private void saveAccount(String email, String password) {
        // addAccountExplicitly does nothing for an account that already exists, but setUserData
        // still writes "Pass", so a changed password is kept. Failures such as a missing
        // permission are printed and ignored.
        try {
            AccountManager am = AccountManager.get(controller);
            Account account = new Account(email, "befrugal.com");
            am.addAccountExplicitly(account, password, null);
            am.setUserData(account, "Pass", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An account matches only by exact name and only with a non-empty stored "Pass"; the first
     * match is returned.
     */
    public Account getSavedAccountForEmail(String email) {
        AccountManager am = AccountManager.get(controller);
        for (Account account : am.getAccountsByType("befrugal.com")) {
            String password = am.getUserData(account, "Pass");
            if (account.name.equals(email) && password != null && !password.isEmpty()) {
                return account;
            }
        }
        return null;
    }

    //Password-less login of an account that has no password yet
    public void getAccountFromEmail(String email, SharedPreferences prefs, Callable<Void> callback) {
        run(() -> {
            String message = login("LoginEmailOnly", "&email=" + Uri.encode(email), "Email");
            // Only "Success" stores the e-mail; a two-factor answer goes to the wait dialog
            // without it.
            if ("Success".equals(message)) {
                prefs.edit().putString("UserEmail", email).apply();
            }
            finishLogin(message, null, callback, () -> {
                getAccountFromEmail(email, prefs, callback);
                return null;
            });
            return null;
        });
    }

    public void loginFacebook(SharedPreferences prefs, String fbAccessToken, TextView errorText, Callable<Void> onSuccess) {
        run(() -> {
            // The token is sent as given; two-factor and quick-association answers follow the
            // shared paths in finishLogin.
            String message = login("LoginFacebook2", "&accessToken=" + Uri.encode(fbAccessToken), "FB");
            finishLogin(message, errorText, onSuccess, () -> {
                loginFacebook(prefs, fbAccessToken, errorText, onSuccess);
                return null;
            });
            return null;
        });
    }

    public void loginApple() {
        // The old result is removed before launching, so a stale one cannot be handled as this
        // login's answer.
        PreferenceManager.getDefaultSharedPreferences(controller).edit().remove("AppleLoginResult").apply();
        controller.appleLoginLauncher.launch(new Intent(controller, AppleLoginActivity.class));
    }

    //Apple's answer (code, id_token, state): links Apple on the profile page, logs in elsewhere
    public void handleAppleCallbackParams(String appleLoginResult) {
        // Removing the stored result first keeps the same answer from being handled twice.
        PreferenceManager.getDefaultSharedPreferences(controller).edit().remove("AppleLoginResult").apply();
        // The "?" prefix lets Uri read the raw "code=c1&id_token=t1&state=s" text as a query, so
        // id_token comes out as "t1".
        Uri params = Uri.parse("?" + appleLoginResult);
        String identityToken = params.getQueryParameter("id_token");
        // A logged-in user on Profile links Apple to the account instead of logging in again.
        if (controller.getLoggedIn() && "Profile".equals(controller.currentPage)) {
            controller.associateApple(identityToken);
            return;
        }
        run(() -> {
            String message = login("LoginApple2", "&identityToken=" + Uri.encode(identityToken) + "&authorizationCode=" + Uri.encode(params.getQueryParameter("code")), "Apple");
            finishLogin(message, null, () -> {
                if (controller.loginDialog != null) {
                    controller.loginDialog.dismiss();
                }
                // initParsePrevious runs only when the user was on Login or Signup; on other pages
                // the dialog just closes.
                if (controller.currentPage.equals("Login") || controller.currentPage.equals("Signup")) {
                    controller.initParsePrevious();
                }
                return null;
            }, () -> {
                handleAppleCallbackParams(appleLoginResult);
                return null;
            });
            return null;
        });
    }

    public void signupUser(String email, String password, String confirmPassword, SharedPreferences prefs, Context context, TextView errorText, Callable<Void> onSuccess) {
        run(() -> {
            // Goes through login(), so the XML parsing, cookies and quick-association branches are
            // the same as for logging in.
            String message = login("SignupUser", "&email=" + Uri.encode(email) + "&password=" + Uri.encode(password) + "&confirmPassword=" + Uri.encode(confirmPassword), "Email");
            // Unlike loginUser, only "Success" stores the e-mail and device account; a two-factor
            // answer does not.
            if ("Success".equals(message)) {
                prefs.edit().putString("UserEmail", email).apply();
                saveAccount(email, password);
            }
            finishLogin(message, errorText, onSuccess, () -> {
                signupUser(email, password, confirmPassword, prefs, context, errorText, onSuccess);
                return null;
            });
            return null;
        });
    }

    //Login on the quick association dialog
    public void loginSubmitAssociate(Dialog dialog, Callable<Void> onSuccess) {
        EditText emailInput = dialog.findViewById(R.id.emailInput);
        EditText passwordInput = dialog.findViewById(R.id.passwordInput);
        // loginUser blocks until the answer arrives. Passing the dialog makes error messages
        // appear in its own emailInvalidText.
        loginUser(emailInput.getText().toString(), passwordInput.getText().toString(), PreferenceManager.getDefaultSharedPreferences(controller), "", dialog, false, null, null, onSuccess);
    }

    //Links the login kept by the quick association key to the member now logged in
    public void callQuickAssociate(Dialog dialog, String affiliateNetwork) {
        run(() -> {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller);
            // The stored key ties this request to the login held back when quick association
            // started.
            String response = postOrRetry("QuickAssociate", "&quickAssociationKey=" + Uri.encode(prefs.getString("QuickAssociationKey", "")) + "&provider=" + Uri.encode(affiliateNetwork), () -> {
                callQuickAssociate(dialog, affiliateNetwork);
                return null;
            });
            if (response == null) {
                return null;
            }
            JSONObject result = new JSONObject(response);
            if (result.getBoolean("Success")) {
                onQuickAssociation = false;
                // Both keys are removed, so the guest token no longer stands in when the cookies
                // lack bfuser.
                prefs.edit().remove("QuickAssociationKey").remove("tempUserToken").apply();
                getAccountInfoAsync(null);
                controller.runOnUiThread(() -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                });
                // afterLinked is called on the worker thread, not through runOnUiThread.
                controller.afterLinked(affiliateNetwork);
            } else {
                // A refusal shows the service's message in the dialog, or in the activity's or
                // login dialog's error text if no dialog was given.
                showError(dialog != null ? dialog.findViewById(R.id.emailInvalidText) : null, result.getString("Message"));
            }
            return null;
        });
    }

    public void associateFacebook(String fbAccessToken, Callable<Void> callback) {
        run(() -> {
            String response = postOrRetry("AssociateFacebook", "&accessToken=" + Uri.encode(fbAccessToken), () -> {
                associateFacebook(fbAccessToken, callback);
                return null;
            });
            if (response == null) {
                return null;
            }
            JSONObject result = new JSONObject(response);
            if (result.getBoolean("Success")) {
                callOnUi(callback);
            } else {
                // On refusal the Facebook SDK session is logged out and the switch turned off, so
                // the screen shows no link.
                controller.runOnUiThread(() -> {
                    LoginManager.getInstance().logOut();
                    CompoundButton facebookSwitch = controller.findViewById(R.id.facebookSwitch);
                    if (facebookSwitch != null) {
                        facebookSwitch.setChecked(false);
                    }
                });
            }
            return null;
        });
    }

    //Checks the session before a protected account page: expired sessions get the login popup
    public void validateLogin(String pageId, Callable<Void> callback) {
        // Logged-out users skip the check and get the callback at once.
        if (!controller.getLoggedIn()) {
            callOnUi(callback);
            return;
        }
        run(() -> {
            JSONObject info = loadAccountInfo();
            if (info == null) {
                controller.showBadConnectionMessage(() -> {
                    validateLogin(pageId, callback);
                    return null;
                });
            } else if (info.has("UserName")) {
                callOnUi(callback);
            } else {
                // An expired session opens the login popup for the page instead of running the
                // callback.
                controller.runOnUiThread(() -> controller.inflationController.loginPopupChoose(pageId, controller.loginDialog));
            }
            return null;
        });
    }

    public void logoutUser() {
        run(() -> {
            try {
                // The request's result is ignored, and errors are caught, so the local session
                // ends even when the service could not be reached.
                post("Logout", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            controller.runOnUiThread(this::endSession);
            return null;
        });
    }

    //The session is over on the device: logged out of every login, back to Home
    private void endSession() {
        // Touches views, so both callers post it to the UI thread.
        controller.logoutNoDialog();
        controller.googleSignOut();
        controller.initHome(false);
    }

    public void callTerminateAccount(Dialog dialog) {
        run(() -> {
            String response = postOrRetry("TerminateAccount", null, () -> {
                callTerminateAccount(dialog);
                return null;
            });
            if (response == null) {
                return null;
            }
            // The dialog closes on any answer, but the session ends only when Success is true.
            boolean terminated = new JSONObject(response).getBoolean("Success");
            controller.runOnUiThread(() -> {
                dialog.dismiss();
                if (terminated) {
                    endSession();
                }
            });
            return null;
        });
    }

    public void sendCreatePassEmail() {
        run(() -> {
            // The answer is ignored, and nothing is shown to the user.
            post("SendCreatePasswordEmail", null);
            return null;
        });
    }

    public void sendUserFeedback(String email, String message, FragmentController activity) {
        run(() -> {
            // Both fields are encoded; the answer is ignored, and the activity argument plays no
            // part.
            post("SendFeedback", "&email=" + Uri.encode(email) + "&message=" + Uri.encode(message));
            return null;
        });
    }

    public void setSignupBonus(TextView bonusText, String prefix, String suffix, Callable<Void> callback) {
        run(() -> {
            try {
                // Any failure leaves the text unchanged. The callback still runs, because it sits
                // outside the try.
                String bonus = new JSONObject(post("GetSignupBonus", null)).getString("SignupBonus");
                controller.runOnUiThread(() -> {
                    if (bonusText != null) {
                        // E.g. prefix "Get ", bonus "5" and suffix " back" produce "Get 5 back".
                        bonusText.setText(prefix + bonus + suffix);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            callOnUi(callback);
            return null;
        });
    }

    /****** Account data ******/

    //Gets the account info; null without a connection, no "UserName" when the session is not valid
    private JSONObject loadAccountInfo() {
        // Null means no connection or an unreadable answer; an answer without "UserName" is
        // returned too, so callers can tell an invalid session apart.
        try {
            String response = post("GetAccountInfo", null);
            if (response == null) {
                return null;
            }
            JSONObject info = new JSONObject(response);
            if (info.has("UserName")) {
                // RetrieveDate stamps when the info was fetched. accountInfo is replaced whenever
                // the session is valid, even when the preferences are not written.
                info.put("RetrieveDate", new Date().toString());
                controller.accountInfo = info;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller);
                //Only a logged-in member's info is kept (not the one shown while associating)
                if (prefs.getString("AuthCookies", "").contains("bfuser")) {
                    // optString gives "" for an absent number, but a JSON null comes out as the
                    // text "null", which is stored as "".
                    String mobile = info.optString("MobileNumber");
                    prefs.edit().putString("AccountInfo", info.toString())
                            .putString("UserEmail", info.getString("UserName"))
                            .putString("JoinDate", info.optString("JoinDate"))
                            .putString("MobileNumber", mobile.equals("null") ? "" : mobile).apply();
                }
            }
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void getAccountInfoAsync(Callable<Void> callback) {
        run(() -> {
            JSONObject info = loadAccountInfo();
            // The callback runs only for a valid session; a failure or an expired session stays
            // silent.
            if (info != null && info.has("UserName")) {
                callOnUi(callback);
            }
            return null;
        });
    }

    public void getAccountInfoAsync(boolean accountInfoAlreadySet, MyAccountFragmentController fragment) {
        run(() -> {
            JSONObject info = loadAccountInfo();
            // The syncing flag and view are reset whatever the outcome.
            controller.currentlySyncing = false;
            controller.runOnUiThread(() -> {
                if (controller.adapter != null)
                    controller.adapter.clearSyncingView();
                // The page is rebuilt when fresh info arrived or when nothing was shown yet; a
                // failed refresh over already shown info leaves the page as it is.
                if (info != null || !accountInfoAlreadySet) {
                    fragment.initAccountHomePage();
                }
            });
            return null;
        });
    }

    public void getAccountInfoInline() {
        // Blocks the calling thread; the result reaches callers only through the controller and
        // the preferences.
        loadAccountInfo();
    }

    public void checkEmailChanged(SharedPreferences prefs) {
        run(() -> {
            // Reloading is enough: a changed e-mail lands in UserEmail through loadAccountInfo.
            // The prefs argument plays no part.
            loadAccountInfo();
            return null;
        });
    }

    //Fills in the e-mail (and member since) of the account; refresh asks the service even when it is known
    public void getUserEmail(TextView emailView, TextView memberSinceView, boolean refresh) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller);
        // The cached path sets only the text; it leaves visibility and member-since untouched.
        if (!refresh && !prefs.getString("UserEmail", "").isEmpty()) {
            emailView.setText(prefs.getString("UserEmail", ""));
            return;
        }
        run(() -> {
            loadAccountInfo();
            controller.runOnUiThread(() -> {
                // Reads the preferences after the reload, so when the request failed the old
                // e-mail and join date are shown.
                emailView.setText(prefs.getString("UserEmail", ""));
                emailView.setVisibility(View.VISIBLE);
                if (memberSinceView != null) {
                    controller.inflationController.setMemberSince(prefs.getString("JoinDate", ""), memberSinceView);
                }
            });
            return null;
        });
    }

    //Balance of the drawer's account row, kept for ten minutes unless forced
    public void getAccountBalance(View accountRow, FragmentController host, boolean forceRefresh) {
        if (accountRow == null) {
            return;
        }
        TextView balanceText = accountRow.findViewById(R.id.cashBackAmtTxt);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        long lastRetrieval = prefs.getLong("LastBalanceRetrieval", -1);
        // Ten minutes is 600000 ms: a balance fetched at time t is reused up to t+599999. A stored
        // -1, as login writes, always forces a fetch.
        if (!forceRefresh && lastRetrieval != -1 && System.currentTimeMillis() - lastRetrieval < 10 * 60 * 1000) {
            showBalance(balanceText, prefs.getFloat("AccountBalance", 0));
            return;
        }
        run(() -> {
            // The total sits under AccountBalance.TotalBalance. It is stored as a float with the
            // fetch time, which starts the next ten-minute window.
            double balance = loadAccountInfo().getJSONObject("AccountBalance").getDouble("TotalBalance");
            prefs.edit().putFloat("AccountBalance", (float) balance).putLong("LastBalanceRetrieval", System.currentTimeMillis()).apply();
            host.runOnUiThread(() -> showBalance(balanceText, balance));
            return null;
        });
    }

    private void showBalance(TextView balanceText, double balance) {
        if (balanceText != null) {
            // Locale.US keeps "." as the decimal mark. E.g. -12.5 shows "-$12.50" and 3 shows
            // "$3.00".
            balanceText.setText((balance < 0 ? "-$" : "$") + String.format(Locale.US, "%.2f", Math.abs(balance)));
        }
    }

    public void getAddressInfo(String page, Callable<Void> callback) {
        run(() -> {
            String response = post("GetAddressInfo", null);
            if (response == null) {
                // The retry message appears only when a caller waits for a callback; background
                // refreshes fail silently.
                if (callback != null) {
                    controller.showBadConnectionMessage(() -> {
                        getAddressInfo(page, callback);
                        return null;
                    });
                }
                return null;
            }
            controller.addressInfo = new JSONObject(response);
            // The raw answer is kept in the preferences as well as in the parsed field.
            PreferenceManager.getDefaultSharedPreferences(controller).edit().putString("AddressInfo", response).apply();
            callOnUi(callback);
            return null;
        });
    }

    //Regions of a country: any shipping region, or only the payable ones
    public void getPayableRegions(String country, FragmentController host, boolean shipping, Callable<Void> callback) {
        run(() -> {
            // shipping is sent as "true" or "false". The result is stored on host, which may
            // differ from the controller.
            String response = post("GetPayableRegions", "&country=" + Uri.encode(country) + "&shipping=" + shipping);
            if (response == null) {
                host.showBadConnectionMessage(() -> {
                    getPayableRegions(country, host, shipping, callback);
                    return null;
                });
                return null;
            }
            host.payableRegions = new JSONArray(response);
            callOnUi(callback);
            return null;
        });
    }

    public void getReferLinks(Callable<Void> callback) {
        run(() -> {
            // This action's URL contains "ReferralLinks", so the POST builder adds the empty
            // referralToken and addonType fields.
            controller.referLinks = new JSONObject(post("GetReferralLinks", null));
            callOnUi(callback);
            return null;
        });
    }

    /****** Favorites and saved offers ******/

    private Void loadSavedData() {
        loadFavorites();
        loadSavedDealsAndOffers();
        return null;
    }

    private void loadFavorites() {
        try {
            JSONArray favorites = new JSONObject(post("GetFavoriteRetailers", null)).getJSONArray("Favorites");
            ArrayList<Retailer> retailers = new ArrayList<>();
            for (int i = 0; i < favorites.length(); i++) {
                // Null entries are skipped. The list is replaced only after every entry has
                // parsed, so a failure keeps the old favorites.
                if (!favorites.isNull(i)) {
                    retailers.add(controller.parseRetailer(favorites.getJSONObject(i), controller));
                }
            }
            controller.favoriteRetailers = retailers;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSavedDealsAndOffers() {
        try {
            JSONObject saved = new JSONObject(post("GetSavedOffers", null));
            JSONArray deals = saved.getJSONArray("SavedDeals");
            ArrayList<JSONObject> savedDeals = new ArrayList<>();
            for (int i = 0; i < deals.length(); i++) {
                savedDeals.add(deals.getJSONObject(i));
            }
            JSONArray offers = saved.getJSONArray("SavedOffers");
            ArrayList<Offer> savedOffers = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = offers.getJSONObject(i);
                // Saved offers carry only retailer name and id, so each gets a minimal Retailer
                // holding just those two.
                Retailer retailer = new Retailer(offer.optString("RetailerName"));
                retailer.setRetailerId(offer.getInt("RetailerID"));
                savedOffers.add(controller.parseOffer(offer, retailer));
            }
            // Both lists are assigned only after both arrays have parsed, so a failure halfway
            // keeps both old lists.
            controller.savedDeals = savedDeals;
            controller.savedOffers = new ArrayList<>(savedOffers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getFavoriteRetailers(Callable<Void> callback) {
        run(() -> {
            loadFavorites();
            callOnUi(callback);
            return null;
        });
    }

    public void getSavedDealsAndOffers(Callable<Void> callback) {
        run(() -> {
            loadSavedDealsAndOffers();
            callOnUi(callback);
            return null;
        });
    }

    public void getSavedData(Callable<Void> callback) {
        run(() -> {
            loadSavedData();
            callOnUi(callback);
            return null;
        });
    }

    public boolean isFavorite(Retailer retailer) {
        // A linear search by retailer id only; other fields are not compared.
        for (Retailer favorite : controller.favoriteRetailers) {
            if (favorite.getRetailerId() == retailer.getRetailerId()) {
                return true;
            }
        }
        return false;
    }

    public boolean isSavedOffer(Coupon coupon) {
        // Parsed saved offers are checked first, then raw saved deals by offer id.
        for (Coupon offer : controller.savedOffers) {
            if (offer.getOfferId().equals(coupon.getOfferId())) {
                return true;
            }
        }
        for (JSONObject deal : controller.savedDeals) {
            // A deal's id may sit under "OfferID" or "OfferId"; "OfferID" wins when both exist.
            if (deal.optString("OfferID", deal.optString("OfferId")).equals(coupon.getOfferId())) {
                return true;
            }
        }
        return false;
    }

    public void addToFavorites(Retailer retailer, ImageView heart, SharedPreferences prefs, Callable<Void> callback) {
        run(() -> {
            String response = post("AddFavoriteRetailer", "&retailerId=" + retailer.getRetailerId());
            if (response != null && new JSONObject(response).getBoolean("Success")) {
                controller.runOnUiThread(() -> {
                    // The list is changed on the UI thread, the same thread that reads it when
                    // hearts are drawn.
                    controller.favoriteRetailers.add(retailer);
                    if (heart != null) {
                        heart.setImageResource(R.mipmap.heart_filled);
                    }
                });
                callOnUi(callback);
            } else if (heart != null) {
                // The failure popup appears only when a heart view was given.
                controller.inflationController.failedFavoritePopup(heart);
            }
            return null;
        });
    }

    public void deleteFromFavorites(int retailerId, SharedPreferences prefs, ImageView heart, Callable<Void> callback) {
        run(() -> {
            String response = post("DeleteFavoriteRetailer", "&retailerId=" + retailerId);
            if (response != null && new JSONObject(response).getBoolean("Success")) {
                controller.runOnUiThread(() -> {
                    for (int i = 0; i < controller.favoriteRetailers.size(); i++) {
                        if (controller.favoriteRetailers.get(i).getRetailerId() == retailerId) {
                            // The i-- re-checks the index just freed, so repeated entries all go.
                            // E.g. ids [5,5,7] minus 5 leaves [7].
                            controller.favoriteRetailers.remove(i--);
                        }
                    }
                    if (heart != null) {
                        heart.setImageResource(R.mipmap.heart_grey);
                    }
                });
                callOnUi(callback);
            }
            return null;
        });
    }

    //The star is already shown as saved: put it back when the service refuses
    public void addSavedOffer(Coupon coupon, ImageView starImage, TextView starText, TextView saveText) {
        run(() -> {
            String response = post("AddSavedOffer", "&offerId=" + Uri.encode(coupon.getOfferId()) + "&offerType=" + Uri.encode(coupon.getType()));
            if (response != null && new JSONObject(response).getBoolean("Success")) {
                // After success the saved lists are reloaded from the service, so isSavedOffer
                // matches the service.
                loadSavedDealsAndOffers();
                controller.logDealFavorited(coupon.getOfferId(), String.valueOf(coupon.getRetailerId()));
            } else {
                // The star and labels were set to "saved" before the request; a refusal or lost
                // connection puts them back to the unsaved look.
                controller.runOnUiThread(() -> {
                    if (starImage != null) {
                        starImage.setImageResource(R.mipmap.star_grey_large);
                    }
                    if (starText != null) {
                        starText.setText(R.string.emptyStar);
                    }
                    if (saveText != null) {
                        saveText.setText(R.string.notSaved);
                        saveText.setTextColor(Color.parseColor("#BBBBBB"));
                    }
                });
            }
            return null;
        });
    }

    public void deleteSavedOffer(Coupon coupon, ImageView starImage, TextView starText, TextView saveText, Callable<Void> callback) {
        run(() -> {
            String response = post("DeleteSavedOffer", "&offerId=" + Uri.encode(coupon.getOfferId()) + "&offerType=" + Uri.encode(coupon.getType()));
            // On refusal nothing changes on screen and the callback does not run.
            if (response != null && new JSONObject(response).getBoolean("Success")) {
                loadSavedDealsAndOffers();
                callOnUi(callback);
            }
            return null;
        });
    }

    /****** Retailers, categories and deals ******/

    //Retailer envelope into retailerReturnMapper (kept until the cache is reset)
    public void getRetailerInfo(int retailerId, Callable<Void> onSuccess, Callable<Void> onFailure) {
        run(() -> {
            // Cached ids skip the network entirely.
            if (!retailerReturnMapper.containsKey(retailerId)) {
                String response = post("GetRetailerInfo", "&retailerId=" + retailerId);
                // Without onFailure, a lost connection shows the retry message. With onFailure, it
                // becomes an empty object that ends in onFailure.
                if (response == null && onFailure == null) {
                    controller.showBadConnectionMessage(() -> {
                        getRetailerInfo(retailerId, onSuccess, null);
                        return null;
                    });
                    return null;
                }
                JSONObject retailerInfo = response == null ? new JSONObject() : new JSONObject(response);
                if (retailerInfo.has("RetailerInfo")) {
                    // Answers without RetailerInfo are never cached, so the retailer is asked for
                    // again on the next call.
                    retailerReturnMapper.put(retailerId, retailerInfo);
                }
            }
            // callOnUi ignores null, so a failure with no onFailure just stops.
            callOnUi(retailerReturnMapper.containsKey(retailerId) ? onSuccess : onFailure);
            return null;
        });
    }

    //Search pick: find the retailer by its internal name and open its page
    public void getRetailerByInternalName(String internalName, String retailerName) {
        run(() -> {
            String response = postOrRetry("GetRetailerInfo", "&internalName=" + Uri.encode(internalName), () -> {
                getRetailerByInternalName(internalName, retailerName);
                return null;
            });
            if (response == null) {
                return null;
            }
            JSONObject retailerInfo = new JSONObject(response);
            int retailerId = retailerInfo.getJSONObject("RetailerInfo").getInt("RetailerID");
            // The envelope is stored under the id taken from the answer before
            // controller.getRetailer is asked for that id.
            retailerReturnMapper.put(retailerId, retailerInfo);
            controller.getRetailer(retailerId, () -> {
                controller.initRetailer(controller.univRetailerReturn, true);
                return null;
            });
            return null;
        });
    }

    public String getRetailerRedirectURL(int retailerId) {
        // The format comes from getBaseRedirectASync. It is empty until that has finished, and
        // then the result is "".
        String format = PreferenceManager.getDefaultSharedPreferences(controller).getString("RedirectFormat", "");
        // E.g. ".../r/{RETAILERID}?t={USERTOKEN}" with id 42 gives ".../r/42?t=..." plus the
        // encoded token. The version goes in as given.
        return format.replace("{RETAILERID}", String.valueOf(retailerId))
                .replace("{USERTOKEN}", Uri.encode(getBFUser()))
                .replace("{TOOLBARVERSION}", String.valueOf(controller.appVersion));
    }

    public void getBaseRedirectASync() {
        run(() -> {
            // The format is kept in the preferences, so getRetailerRedirectURL can use it without
            // a request.
            String format = new JSONObject(post("GetRedirectFormat", null)).getString("RedirectFormat");
            PreferenceManager.getDefaultSharedPreferences(controller).edit().putString("RedirectFormat", format).apply();
            return null;
        });
    }

    public void getRetailerCouponData(Retailer retailer, Callable<Void> onSuccess, Callable<Void> onFailure) {
        run(() -> {
            try {
                // Any error, including an empty answer, goes to onFailure, and retailerCouponData
                // keeps the previous retailer's coupons.
                JSONArray coupons = new JSONArray(post("GetRetailerCoupons", "&retailerId=" + retailer.getRetailerId()));
                ArrayList<JSONObject> couponData = new ArrayList<>();
                for (int i = 0; i < coupons.length(); i++) {
                    couponData.add(coupons.getJSONObject(i));
                }
                retailerCouponData = couponData;
                callOnUi(onSuccess);
            } catch (Exception e) {
                e.printStackTrace();
                callOnUi(onFailure);
            }
            return null;
        });
    }

    public void getRetailerCategories(int retailerId, Callable<Void> callback) {
        run(() -> {
            JSONArray retailerCategories = new JSONArray(post("GetRetailerCategories", "&retailerId=" + retailerId));
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < retailerCategories.length(); i++) {
                names.add(retailerCategories.getString(i));
            }
            // The new names replace any list already stored for this retailer.
            retailerCategoryMapper.put(retailerId, names);
            callOnUi(callback);
            return null;
        });
    }

    //Store logo, cash back, terms, shop button and star of a coupon row
    public void fillInCouponWithRetailer(int retailerId, View couponLayout, JSONObject coupon) {
        // Built on the retailer cache. The fill runs on the UI thread, and nothing is drawn when
        // the retailer cannot be loaded, since onFailure is null.
        getRetailerInfo(retailerId, () -> {
            Retailer retailer = controller.parseRetailer(retailerReturnMapper.get(retailerId).getJSONObject("RetailerInfo"), controller);
            ImageView logo = couponLayout.findViewById(R.id.storeLogo);
            controller.inflationController.getImage(retailer.getLogoUrl(), logo, retailer.getInternalName());

            TextView termsLink = couponLayout.findViewById(R.id.termsLink);
            controller.setTermsClick(termsLink, retailer.getInternalName(), retailerId, -1, null, controller.currentPage);
            TextView cashback = couponLayout.findViewById(R.id.retailerCashback);
            String rate = retailer.getCashbackRate();
            if (cashback != null) {
                // A missing rate, or the text "null", hides both the cash back and the terms link;
                // INVISIBLE keeps their space in the layout.
                if (rate == null || rate.isEmpty() || rate.equals("null")) {
                    cashback.setVisibility(View.INVISIBLE);
                    if (termsLink != null) {
                        termsLink.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // E.g. a rate of "5%" shows "Plus 5%".
                    cashback.setText("Plus " + rate);
                }
            }

            Coupon offer = controller.parseOffer(coupon, retailer);
            controller.inflationController.setCouponOnTouch(couponLayout.findViewById(R.id.dealButton), retailerId, offer);
            ImageView star = couponLayout.findViewById(R.id.dealStar);
            if (star != null) {
                // The star reflects whether this offer is already saved, through the shared
                // saved-offer lists.
                controller.inflationController.setSavedOfferImage(offer, star, null, couponLayout.findViewById(R.id.saveDealWrapper), null, null);
            }
            return null;
        }, null);
    }

    //Categories with their sub-categories, asked for once
    private JSONArray loadCategories() {
        // A failure returns an empty array without caching it, so the next call asks the service
        // again.
        if (categories == null) {
            try {
                categories = new JSONArray(post("GetAllCategories", null));
            } catch (Exception e) {
                e.printStackTrace();
                return new JSONArray();
            }
        }
        return categories;
    }

    public ArrayList<String> getAllCategories() {
        ArrayList<String> names = new ArrayList<>();
        JSONArray all = loadCategories();
        for (int i = 0; i < all.length(); i++) {
            // Keeps the service's order; entries without a name give "".
            names.add(all.optJSONObject(i).optString("CategoryName"));
        }
        return names;
    }

    public ArrayList<CategoryHolder> getCategoryMap() {
        ArrayList<CategoryHolder> categoryMap = new ArrayList<>();
        JSONArray all = loadCategories();
        for (int i = 0; i < all.length(); i++) {
            JSONObject category = all.optJSONObject(i);
            JSONArray subs = category.optJSONArray("SubCategories");
            // A missing SubCategories becomes an empty array, so callers always get one.
            categoryMap.add(new CategoryHolder(category.optString("CategoryName"), category.optInt("CategoryId"), subs == null ? new JSONArray() : subs));
        }
        return categoryMap;
    }

    public ArrayList<Retailer> getSubCategoryRetailers(String category) {
        ArrayList<Retailer> retailers = new ArrayList<>();
        try {
            // Blocks the calling thread. Errors are printed, and the retailers parsed so far are
            // returned.
            JSONArray jArr = new JSONArray(post("GetCategoryRetailers", "&category=" + Uri.encode(category)));
            for (int i = 0; i < jArr.length(); i++) {
                Retailer r = controller.parseRetailer(jArr.getJSONObject(i), controller);
                // Null results and the retailer with id 2334 are left out of the list.
                if (r != null && r.getRetailerId() != 2334) {
                    retailers.add(r);
                }
            }
        } catch (Exception e) {
            System.err.println("Failed to get category retailers: " + e.getMessage());
            e.printStackTrace();
        }
        return retailers;
    }

    //Search pick of a deal: make sure it can be had, then let the caller open it
    public void getDeal(String dealId, Callable<Void> callback) {
        run(() -> {
            // dealId goes into the URL as given. The body is read only to see that it arrives, and
            // its content is discarded.
            HttpsURLConnection conn = createHttpsUrlConnectionSimple(controller.cdnUrl + "GetDeal?offerID=" + dealId + "&HtmlComment=true&isShopper=" + controller.isShopper);
            if (conn == null || getResponseString(conn) == null) {
                controller.showBadConnectionMessage(() -> {
                    getDeal(dealId, callback);
                    return null;
                });
            } else {
                callOnUi(callback);
            }
            return null;
        });
    }

    public void logAutofillPop(int retailerId) {
        run(() -> {
            // The answer is ignored; only the queued request matters.
            post("LogAutofillPopup", "&retailerId=" + retailerId);
            return null;
        });
    }
}
