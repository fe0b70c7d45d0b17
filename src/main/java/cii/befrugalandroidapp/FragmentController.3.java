package cii.befrugalandroidapp;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentController extends WrapperActivity {
    protected ArrayList<NavItem> navItems = new ArrayList<>();
    DrawerLayout.DrawerListener currentDrawerListener;

    public Retailer webRetailer;

    protected JSONObject accountInfo;

    public boolean canOpenTerms;

    protected NetworkController networkController;

    String baseTag, delayedTag;
    FragmentTransaction delayedTransaction;
    Fragment fragmentToLoad;

    protected void createMenuDrawer() {
        final FragmentController host = this;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout drawerPane = findViewById(R.id.drawerPane);
                ListView navList = findViewById(R.id.navList);
                try {
                    TextView menuVersion = findViewById(R.id.menuVersion);
                    if(menuVersion != null) menuVersion.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                adapter = new DrawerListAdapter(host, navItems, host, baseTag);
                if(navList != null) {
                    navList.setAdapter(adapter);
                    DrawerLayout drawLay = findViewById(R.id.drawerLayout);
                    ViewGroup.LayoutParams pane = drawerPane.getLayoutParams();
                    pane.width = (int) Math.round(screenWidth / 1.3);
                    drawerPane.setLayoutParams(pane);

                    ViewGroup.LayoutParams navLst = navList.getLayoutParams();
                    navLst.width = (int) Math.round(screenWidth / 1.3);
                    navList.setLayoutParams(navLst);

                    drawerToggle = new ActionBarControllerDrawerToggle(aBar, host) {
                        @Override
                        public void onDrawerClosed(View v) {
                            if(fragmentToLoad != null) {
                                delayedTransaction.replace(R.id.fragmentContainer, fragmentToLoad, delayedTag).addToBackStack(delayedTag).commitAllowingStateLoss();
                                fragmentToLoad = null;
                            }
                            invalidateOptionsMenu();
                        }

                        @Override
                        public void onDrawerOpened(View v) {
                            networkController.getAccountBalance(adapter.getAccountView(), host, false);
                            hideSoftKeyboard();
                            super.onDrawerOpened(v);
                            invalidateOptionsMenu();
                            super.onDrawerSlide(v, 0);
                        }

                        @Override
                        public void onDrawerSlide(View v, float f) {
                            super.onDrawerSlide(v, 0);
                        }
                    };
                    navList.setOnItemClickListener((parent, view, position, id) -> {
                        if(!navItems.get(position).getTitle().equals("AccountInfo")) {
                            selectItemFromDrawer(position);
                        }
                    });

                    currentDrawerListener = drawerToggle;
                    drawLay.addDrawerListener(drawerToggle);
                    navList.setDivider(null);
                    navList.setDividerHeight(0);
                    drawerToggle.syncState();
                }
            }
        });
    }

    void selectItemFromDrawer(int position) {
        String selected = navItems.get(position).getTitle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String hol = prefs.getString("ActiveHoliday", "");
        Objects.requireNonNull(hol);
        String activeHoliday = hol;
        activeHoliday = activeHoliday.toUpperCase();
        canOpenTerms = true;
        if(selected.equalsIgnoreCase(activeHoliday) || selected.equalsIgnoreCase("HOLIDAY")) {
            logMenuClick("Side", "Holiday");
            initHoliday(true);
        } else {
            switch(selected) {
                case "HOME":
                    baseTag = "Home";
                    logMenuClick("Side", "Home");
                    initHome(true);
                    break;
                case "DEALS":
                    baseTag = "AllDeals";
                    logMenuClick("Side", "All Deals");
                    initAllDeals(false, true, true);
                    break;
                case "ALL STORES":
                    baseTag = "AllStores";
                    logMenuClick("Side", "All Stores");
                    initAllStores(false, true, true);
                    break;
                case "RESTAURANTS":
                    baseTag = "Restaurants";
                    logMenuClick("Side", "Restaurants");
                    initRestaurants(false, true);
                    break;
                case "BONUS CASH BACK":
                    baseTag = "FeaturedBCB";
                    logMenuClick("Side", "Featured BCB");
                    initFeaturedBCB(false, true, true);
                    break;
                case "CATEGORIES":
                    baseTag = "AllCategories";
                    logMenuClick("Side", "Categories");
                    initAllCategories(false, true);
                    break;
                case "HELP":
                    logMenuClick("Side", "Help");
                    initHelpPage();
                    break;
                case "Sign in": {
                    logMenuClick("Side", "Sign in");
                    String prevLoginType = prefs.getString("PreviousLoginMethod", "");
                    if (prevLoginType == null || prevLoginType.isEmpty()) {
                        initSignup(false, true);
                    } else {
                        initLogin(false, true);
                    }
                    break;
                }
                case "Logout":
                    logMenuClick("Side", "Logout");
                    networkController.logoutUser();
                    break;
                case "Favorites":
                    logMenuClick("Side", "Favorites");
                    baseTag = "Favorites";
                    if (!getLoggedIn()) {
                        initLogin(false, true);
                    } else {
                        initFavorites("Retailers", false, true);
                    }
                    break;
                case "My Account":
                    baseTag = "MyAccount";
                    logMenuClick("Side", "My Account");
                    initMyAccount(false, true);
                    break;
            }
        }
    }

    static class NavItem {
        final String mTitle;

        private NavItem(String title) {
            mTitle = title;
        }

        public String getTitle() { return mTitle; }

        @Override
        public String toString() {
            return mTitle;
        }
    }

    @Override
    protected void onNewIntent(Intent startingIntent){
        super.onNewIntent(startingIntent);
        if(startingIntent != null) {
            Uri myURL = startingIntent.getData();
            if (myURL != null) {
                initWebView(myURL.toString(), null, false, false, null, null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(aBar != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            if(currentPage != null) {
                if(!currentPage.equals("Home")) {
                    aBar.showActionBar(Objects.requireNonNull(getSupportActionBar()), inflater, appVersion);
                } else {
                    if(currentPage.equals("Web") && webRetailer == null) {
                        aBar.showActionBar(Objects.requireNonNull(getSupportActionBar()), inflater, appVersion);
                    } else if(currentPage.equals("Web")) {
                        aBar.showActionBarWeb(Objects.requireNonNull(getSupportActionBar()), inflater, appVersion);
                    } else {
                        aBar.showActionBarHome(Objects.requireNonNull(getSupportActionBar()), inflater, appVersion);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(aBar.menuIsSearch) {
            aBar.closeSearch();
            return true;
        }

        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        try {
            new Thread(() -> {
                try {
                    String urlString = wsURL + "/ReportConversion";
                    String postBody = "&conversionID=" + Uri.encode("utm_source=google-play&utm_medium=organic");
                    HttpsURLConnection urlConnection = networkController.createHttpsUrlConnectionPost(urlString, postBody, false);
                    networkController.getResponseString(urlConnection);
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            ReferrerDetails response1 = null;
                            try {
                                response1 = mReferrerClient.getInstallReferrer();
                                handleReferrer(response1);
                                mReferrerClient.endConnection();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            System.out.println("InstallReferrer not supported");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            System.out.println("Unable to connect to the service");
                            break;
                        default:
                            System.out.println("responseCode not found.");
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void handleReferrer(ReferrerDetails response) {
        new Thread(() -> {
            try {
                String urlString = wsURL + "/ReportConversion";
                String postBody = "&conversionID=" + Uri.encode(response.getInstallReferrer());
                HttpsURLConnection urlConnection = networkController.createHttpsUrlConnectionPost(urlString, postBody, false);
                if(urlConnection != null) {
                    networkController.getResponseString(urlConnection);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void getRetailer(int birdEyeViewID, Callable<Void> successFunction) {
        networkController.getRetailerInfo(birdEyeViewID, () -> {
            JSONObject tmpObj = networkController.retailerReturnMapper.get(birdEyeViewID);
            if(tmpObj != null) {
                try {
                    JSONObject jObj = tmpObj.getJSONObject("RetailerInfo");
                    Retailer newRetailer = new Retailer(jObj.getString("RetailerName"));
                    newRetailer.setRetailerId(jObj.getInt("RetailerID"));
                    newRetailer.setCouponCount(jObj.getInt("CouponCount"));
                    newRetailer.setCashbackRate(jObj.getString("CashbackRate"));
                    newRetailer.setIsRestaurant(jObj.getBoolean("IsRestaurant"));
                    newRetailer.setLogoUrl(jObj.getString("ImgUrl"));
                    newRetailer.setRedirectUrl(networkController.getRetailerRedirectURL(newRetailer.getRetailerId()));
                    if(jObj.has("Message")) {
                        newRetailer.setMessage(jObj.getString("Message"));
                    }
                    if(jObj.has("BackupDigestRule")) {
                        JSONObject backupRule = jObj.getJSONObject("BackupDigestRule");
                        if(backupRule.has("Domain")) {
                            newRetailer.setDomain(backupRule.getString("Domain"));
                        }
                    }
                    if(jObj.has("UsesTravelLocking")) {
                        newRetailer.setTravelLocking(jObj.getBoolean("UsesTravelLocking"));
                    }
                    if(jObj.has("AverageReportingDelay")) {
                        newRetailer.setReportingDelay(jObj.optInt("AverageReportingDelay", -1));
                    }

                    boolean useV3Code = false;
                    if(tmpObj.has("CouponBlob")) {
                        useV3Code = true;
                        jObj = tmpObj.getJSONObject("CouponBlob");
                    }

                    //Set auto-fills
                    try {
                        if (jObj.has("CodeBoxLogic")) {
                            JSONObject codeBoxLogic = jObj.getJSONObject("CodeBoxLogic");
                            if (codeBoxLogic.has("p1:Retailer")) {
                                JSONObject retailer = codeBoxLogic.getJSONObject("p1:Retailer");
                                if(retailer.has("p1:AutoComplete")) {
                                    if(!useV3Code) {
                                        newRetailer.setAutoFillData(retailer.getJSONArray("p1:AutoComplete"));
                                    } else {
                                        JSONObject autoComplete = retailer.getJSONObject("p1:AutoComplete");
                                        if(autoComplete.has("p1:Page")) {
                                            newRetailer.setAutoFillData(autoComplete.getJSONArray("p1:Page"));
                                        }
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }


                    univRetailerReturn = newRetailer;
                    this.runOnUiThread(() -> {
                        try {
                            successFunction.call();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }, null);
    }

    public void getRetailerPassFail(int birdEyeViewID, Callable<Void> successFunction, Callable<Void> failureFunction) {
        networkController.getRetailerInfo(birdEyeViewID, () -> {
            JSONObject tmpObj = networkController.retailerReturnMapper.get(birdEyeViewID);
            if(tmpObj != null) {
                try {
                    JSONObject jObj = tmpObj.getJSONObject("RetailerInfo");
                    Retailer newRetailer = new Retailer(jObj.getString("RetailerName"));
                    newRetailer.setRetailerId(jObj.getInt("RetailerID"));
                    newRetailer.setCouponCount(jObj.getInt("CouponCount"));
                    newRetailer.setCashbackRate(jObj.getString("CashbackRate"));
                    newRetailer.setIsRestaurant(jObj.getBoolean("IsRestaurant"));
                    newRetailer.setLogoUrl(jObj.getString("ImgUrl"));
                    newRetailer.setRedirectUrl(networkController.getRetailerRedirectURL(newRetailer.getRetailerId()));
                    if(jObj.has("Message")) {
                        newRetailer.setMessage(jObj.getString("Message"));
                    }
                    if(jObj.has("BackupDigestRule")) {
                        JSONObject backupRule = jObj.getJSONObject("BackupDigestRule");
                        if(backupRule.has("Domain")) {
                            newRetailer.setDomain(backupRule.getString("Domain"));
                        }
                    }
                    if(jObj.has("UsesTravelLocking")) {
                        newRetailer.setTravelLocking(jObj.getBoolean("UsesTravelLocking"));
                    }
                    if(jObj.has("AverageReportingDelay")) {
                        newRetailer.setReportingDelay(jObj.optInt("AverageReportingDelay", -1));
                    }

                    boolean useV3Code = false;
                    if(tmpObj.has("CouponBlob")) {
                        useV3Code = true;
                        jObj = tmpObj.getJSONObject("CouponBlob");
                    }

                    //Set auto-fills
                    try {
                        if (jObj.has("CodeBoxLogic")) {
                            JSONObject codeBoxLogic = jObj.getJSONObject("CodeBoxLogic");
                            if (codeBoxLogic.has("p1:Retailer")) {
                                JSONObject retailer = codeBoxLogic.getJSONObject("p1:Retailer");
                                if(retailer.has("p1:AutoComplete")) {
                                    if(!useV3Code) {
                                        newRetailer.setAutoFillData(retailer.getJSONArray("p1:AutoComplete"));
                                    } else {
                                        JSONObject autoComplete = retailer.getJSONObject("p1:AutoComplete");
                                        if(autoComplete.has("p1:Page")) {
                                            newRetailer.setAutoFillData(autoComplete.getJSONArray("p1:Page"));
                                        }
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }


                    univRetailerReturn = newRetailer;
                    this.runOnUiThread(() -> {
                        try {
                            successFunction.call();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }, failureFunction);
    }

    protected void quickAssociationFullPage(String affiliateNetwork) {
        openNewFragment(new QuickAssociationFragmentController(this, affiliateNetwork), "QuickAssociation", false);
        closeDrawer();
    }

    public void quickAssociation(String affiliateNetwork) {
        final FragmentController owner = this;

        networkController.getAccountInfoAsync(() -> {
            this.runOnUiThread(() -> {
                Dialog dialog = new Dialog(owner);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.quick_associate_login);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                TextView messageText = dialog.findViewById(R.id.messageText);
                if(messageText != null) messageText.setText("BeFrugal account with this email already exists. Please login below and we will link it to your " + affiliateNetwork + " account.");

                try {
                    if (accountInfo.has("ExternalProviders") && accountInfo.get("ExternalProviders").equals("null")) {
                        View externalProviders = dialog.findViewById(R.id.externalProvidersView);
                        JSONArray epArray = accountInfo.getJSONArray("ExternalProviders");
                        for (int i = 0; i < epArray.length(); i++) {
                            JSONObject thisProvider = epArray.getJSONObject(i);
                            if (thisProvider.getBoolean("HasProvider") && thisProvider.getInt("ProviderType") == 1) {
                                externalProviders.setVisibility(View.VISIBLE);
                                dialog.findViewById(R.id.fb_login_button).setVisibility(View.VISIBLE);
                            } else if (thisProvider.getBoolean("HasProvider") && thisProvider.getInt("ProviderType") == 2) {
                                externalProviders.setVisibility(View.VISIBLE);
                                dialog.findViewById(R.id.google_sign_in_button).setVisibility(View.VISIBLE);
                            } else if (thisProvider.getBoolean("HasProvider") && thisProvider.getInt("ProviderType") == 2) {
                                externalProviders.setVisibility(View.VISIBLE);
                                dialog.findViewById(R.id.apple_sign_in_button).setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    if (accountInfo.has("Status") && accountInfo.getInt("Status") != 1) {
                        dialog.findViewById(R.id.emailLoginContent).setVisibility(View.GONE);
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }

                EditText emailInput = dialog.findViewById(R.id.emailInput);
                EditText passwordInput = dialog.findViewById(R.id.passwordInput);
                try {
                    emailInput.setText(accountInfo.getString("UserName"));
                    passwordInput.setVisibility(View.VISIBLE);
                    passwordInput.requestFocus();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                if(passwordInput != null) {
                    passwordInput.setOnKeyListener((v, keyCode, event) -> {
                        if(keyCode == KeyEvent.KEYCODE_ENTER) {
                            networkController.loginSubmitAssociate(dialog, () -> {
                                networkController.callQuickAssociate(dialog, affiliateNetwork);
                                return null;
                            });
                        }
                        return false;
                    });
                }

                View joinButton = dialog.findViewById(R.id.joinNowButton);
                if(joinButton != null){
                    joinButton.setOnTouchListener((v, event) -> {
                        if(MotionEvent.ACTION_UP == event.getAction()) {
                            if(passwordInput != null && (passwordInput.getVisibility() == View.GONE || passwordInput.getVisibility() == View.INVISIBLE)) {
                                loginVerifyAndContinue(emailInput);
                            } else {
                                networkController.loginSubmitAssociate(dialog, () -> {
                                    networkController.callQuickAssociate(dialog, affiliateNetwork);
                                    return null;
                                });
                            }
                            v.performClick();
                        }
                        return true;
                    });
                }

                View cancelButton = dialog.findViewById(R.id.cancelButton);
                if(cancelButton != null) {
                    cancelButton.setOnTouchListener((v, event) -> {
                        if (MotionEvent.ACTION_UP == event.getAction()) {
                            dialog.dismiss();
                            v.performClick();
                        }
                        return true;
                    });
                }
            });
            return null;
        });
    }
}
