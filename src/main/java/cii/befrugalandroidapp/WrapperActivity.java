package cii.befrugalandroidapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Base of FragmentController: the app's addresses, the shared screen/page state,
 * the session helpers and the parsing of the web service's retailer and offer objects.
 */
public abstract class WrapperActivity extends AppCompatActivity implements InstallReferrerStateListener {
    //Web service and site addresses
    String wsURLBase = "https://api.shop.example/wssimple.asmx/";
    String wsURL = "https://api.shop.example/wssimple.asmx";
    String cdnUrl = "https://api.shop.example/cdn/wssimple.asmx/";
    String toolbarWsAsmx = "https://api.shop.example/toolbarws.asmx/";
    String accountBaseUrl = "https://www.shop.example";
    String helpBaseUrl = "https://www.app-host.example/help";
    String cookieDomain = "https://www.shop.example";
    String appVersion;
    boolean isShopper = false;
    int amazonId = 2105;

    //Page and screen state
    ActionBarController aBar;
    ActionBarControllerDrawerToggle drawerToggle;
    String currentPage = "Home";
    String prevPage;
    long pageStartTime = -1;
    int screenWidth;
    int screenHeight;
    float screenDensity;
    int screenSize;
    int currentCount;
    boolean currentlySyncing = false;
    boolean stopThreads = false;
    ArrayList<Thread> threads = new ArrayList<>();

    //Session
    CookieManager cookieManager;
    Map<String, String> cookieMap = new HashMap<>();
    InstallReferrerClient mReferrerClient;
    InstallReferrerStateListener listener = this;

    //Data filled by the network calls
    Retailer univRetailerReturn;
    ArrayList<Retailer> favoriteRetailers = new ArrayList<>();
    ArrayList<Coupon> savedOffers = new ArrayList<>();
    ArrayList<JSONObject> savedDeals = new ArrayList<>();

    //Dates as the web service sends them (UTC) and as they are shown
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    SimpleDateFormat dateFormatCoupons = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    SimpleDateFormat dateFormatTrips = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    SimpleDateFormat dateFormatOutput = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Divert uncaught exceptions to the crash screen
        final Context appContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            Intent intent = new Intent(appContext, CrashDiverter.class);
            intent.putExtra("Exception", e instanceof Exception ? (Exception) e : new Exception(e));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        cookieManager = CookieManager.getInstance();
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateFormatCoupons.setTimeZone(TimeZone.getTimeZone("GMT"));
        screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        //Full-screen notice when there is no connection, unless the user already backed out of it
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if ((network == null || !network.isConnected())
                && !PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("BadConnectionShown", false)) {
            startActivity(new Intent(this, BadConnection.class));
        }
    }

    @Override
    protected void onDestroy() {
        stopThreads = true;
        super.onDestroy();
    }

    //A session exists once the login stored the bfuser cookie
    public boolean getLoggedIn() {
        String authCookies = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AuthCookies", "");
        return authCookies != null && authCookies.contains("bfuser");
    }

    //Forget the session the login stored (the guest token stays) and rebuild the menus
    public void logout(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .remove("AuthCookies")
                .remove("loggedIn")
                .remove("UserEmail")
                .remove("JoinDate")
                .remove("MobileNumber")
                .remove("AccountInfo")
                .remove("AddressInfo")
                .remove("TwoFactorEnabled")
                .remove("AccountBalance")
                .remove("LastBalanceRetrieval")
                .apply();
        cookieMap.clear();
        cookieManager.removeAllCookies(null);
        favoriteRetailers.clear();
        savedOffers.clear();
        savedDeals.clear();

        FragmentController controller = (FragmentController) this;
        controller.accountInfo = null;
        controller.addressInfo = null;
        controller.accountNeedsPassword = false;
        controller.createMenuList(false);
        controller.createMenuDrawer();
    }

    public void closeDrawer() {
        runOnUiThread(() -> {
            DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            if (aBar != null) {
                aBar.drawerState = false;
            }
        });
    }

    public void hideSoftKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(EditText view) {
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    //Version sent to the web service as toolbarversion
    public void setAppVersion() {
        try {
            appVersion = "android-phone-" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //Show the last onboarding step once, after the first sign-up
    public void checkShouldShowFinalOnboarding() {
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("ShowFinalStep", true)) {
            ((FragmentController) this).showFinalTourStep();
        }
    }

    public Retailer parseRetailer(JSONObject retailerInfo, FragmentController controller) throws JSONException {
        Retailer retailer = new Retailer(retailerInfo.getString("RetailerName"));
        retailer.setRetailerId(retailerInfo.getInt("RetailerID"));
        retailer.setInternalName(retailerInfo.optString("InternalName"));
        retailer.setCouponCount(retailerInfo.optInt("CouponCount"));
        retailer.setCashbackRate(retailerInfo.optString("CashbackRate"));
        retailer.setIsRestaurant(retailerInfo.optBoolean("IsRestaurant"));
        //Bonus cash back lists send the logo without a scheme
        String imgUrl = retailerInfo.optString("ImgUrl");
        retailer.setLogoUrl(imgUrl.startsWith("/") || imgUrl.contains("http") ? imgUrl : "//" + imgUrl);
        try {
            retailer.setRedirectUrl(controller.networkController.getRetailerRedirectURL(retailer.getRetailerId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (retailerInfo.has("Message")) {
            retailer.setMessage(retailerInfo.getString("Message"));
        }
        if (retailerInfo.has("WasCashbackRate")) {
            retailer.setWasCashback(retailerInfo.getString("WasCashbackRate"));
        }
        JSONObject backupRule = retailerInfo.optJSONObject("BackupDigestRule");
        if (backupRule != null && backupRule.has("Domain")) {
            retailer.setDomain(backupRule.getString("Domain"));
        }
        retailer.setTravelLocking(retailerInfo.optBoolean("UsesTravelLocking"));
        retailer.setReportingDelay(retailerInfo.optInt("AverageReportingDelay", -1));
        JSONObject codeBoxLogic = retailerInfo.optJSONObject("CodeBoxLogic");
        if (codeBoxLogic != null && codeBoxLogic.has("p1:Retailer")) {
            retailer.setAutoFillData(codeBoxLogic.getJSONObject("p1:Retailer").optJSONArray("p1:AutoComplete"));
        }
        return retailer;
    }

    //Coupons and deals name their id OfferID, OfferId or offerId, and their title OfferName or Title
    public Offer parseOffer(JSONObject offerJson, Retailer retailer) {
        Offer offer = new Offer(retailer.getRetailerId());
        offer.setTitle(offerJson.optString("OfferName", offerJson.optString("Title")));
        offer.setCode(offerJson.optString("OfferCode"));
        offer.setDescription(offerJson.optString("OfferDescription"));
        offer.setOfferId(offerJson.optString("OfferID", offerJson.optString("OfferId", offerJson.optString("offerId"))));
        offer.setUrl(offerJson.optString("RedirectUrl"));
        JSONObject classification = offerJson.optJSONObject("MobileClassification");
        if (classification != null) {
            offer.setType(classification.optString("Name", "OnlineCoupon"));
        }
        return offer;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        //Nothing to do: the next sign-up or login starts a new connection
    }
}
