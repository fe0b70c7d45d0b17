package cii.befrugalandroidapp;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentController extends WrapperActivity
{
    protected NetworkController networkController;

    FragmentManager fragmentManager; // Handles all the Fragment interaction
    FirebaseAnalytics firebaseAnalytics; // Firebase analytics tracking obj

    boolean keyboardOpen, webAutoFillOpen, startDialogOpen;
    String baseTag; // Base tag for the opened activity
    public Retailer webRetailer;
    protected JSONObject accountInfo;
    protected GoogleSignInClient mGoogleSignInClient;

    boolean debounceTerms, circlePulse;


    public void openStartDialog()
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Check if user already logged in
        String storedMethod = mPrefs.getString("PreviousLoginMethod", "");
        if (storedMethod != null && !storedMethod.isEmpty())
        {
            return;
        }
        // Dialog open
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.start_dialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        startDialogOpen = true;

        // Disabling the circle pulse while popup is open
        if (circlePulse)
        {
            circlePulse = false;
        }

        // Get screen height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeightPixels = displayMetrics.heightPixels;
        if(screenHeightPixels < 1000)
        {
            ImageView headerImage = dialog.findViewById(R.id.headerImage);
            if(headerImage != null)
                headerImage.setImageResource(R.mipmap.app_signup_header_short);
        }

        // Dialog click function assignment
        View joinButton = dialog.findViewById(R.id.joinNowButton);
        if(joinButton != null)
        {
            joinButton.setOnTouchListener((view, motionEvent) -> {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_UP)
                {
                    this.initSignup(true, false);
                    dialog.dismiss();
                    startDialogOpen = false;
                    checkStartAnimation();

                    view.performClick(); // Needed for talkback, else warning
                }

                return false;
            });
        }

        View signInLink = dialog.findViewById((R.id.signInLink));
        if(signInLink != null)
        {
            signInLink.setOnTouchListener((view, motionEvent) -> {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_UP)
                {
                    this.initLogin(true, false);
                    dialog.dismiss();
                    startDialogOpen = false;
                    checkStartAnimation();

                    view.performClick(); // Needed for talkback, else warning
                }

                return true;
            });
        }

        View close_dialog = dialog.findViewById(R.id.cancelDialog);
        if(close_dialog != null)
        {
            close_dialog.setOnTouchListener((view, motionEvent) -> {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_UP)
                {
                    dialog.dismiss();
                    startDialogOpen = false;
                    checkStartAnimation();

                    view.performClick(); // Needed for talkback, else warning
                }

                return true;
            });
        }

        // Set shared prefs for timestamp
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("ShownStartDialog", true); // saving shown start dialog
        try
        {
            String currentDateTimeStr = df.format(new Date());
            Calendar c = Calendar.getInstance();
            Date currentDate = Objects.requireNonNull(df.parse(currentDateTimeStr));
            c.setTime(currentDate); // Set current time as time to use
            c.add(Calendar.DATE, 30); // Add thirty days to it
            String newTime = df.format(c.getTime());
            editor.putString("PrevStartDialogTime", newTime);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        editor.apply();
        dialog.show();
    }

    boolean startDialogShown()
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean shown = mPrefs.getBoolean("ShownStartDialog", false);

        return shown;
    }

    boolean shouldShowStartDialogAgain() // Has a gap been reached
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean shownTwice = mPrefs.getBoolean("ShownStartDialogTwice", false);
        if(shownTwice)
       {
            return false;
        }

        String prevDate = mPrefs.getString("PrevStartDialogTime", "None");
        if(prevDate != null && prevDate.equals("None"))
        {
            return true;
        }

        try
        {
            // Set current Time from received string
            Calendar currentTime = Calendar.getInstance();
            String currentDateTimeStr = df.format(new Date());
            Date currentDate = Objects.requireNonNull(df.parse(currentDateTimeStr));
            currentTime.setTime(currentDate);

            // Set prev date am time from received string
            Calendar prevDateCal = Calendar.getInstance();
            Date itemDateTime = Objects.requireNonNull(df.parse(prevDate));
            prevDateCal.setTime(itemDateTime);

            // Compare - if current date amd time hae pased prev date and time, return true
            if (currentTime.compareTo(prevDateCal) > 0) // This returns positive if current is after prev
            {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("ShownStartDialogTwice", true);
                editor.apply();

                return true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    public void backPressedABarWeb()
    {
        if(currentPage != null && currentPage.equals("Terms"))
        {
            debounceTerms = false;
        }
        super.onBackPressed();
    }

    // Back press functionality
    @Override
    public void onBackPressed()
    {
        if(currentPage != null && currentPage.equals("Web") && !webAutoFillOpen)
        {
            WebView webView = findViewById(R.id.webView);
            if(webView != null && webView.canGoBack())
            {
                webView.goBack();
                return;
            }
        }

        if(currentPage != null && currentPage.equals("QuickAssociation"))
        {
            googleSignOut();
        }

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean returning = false;
        if(mPrefs != null)
        {
            returning = mPrefs.getBoolean("ShowReturnMessage", false);
        }

        if(currentPage != null && currentPage.equals("Terms"))
        {
            debounceTerms = false;
        }

        if(fragmentManager.getBackStackEntryCount() == 0)
        {
            return;
        }

        try
        {
            // If the previous entry is Login or Signup and the user is logged in, clear the backstack
            if(fragmentManager.getBackStackEntryCount() > 1)
            {
                FragmentManager.BackStackEntry previous = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-2);
                if(previous != null && previous.getName() != null)
                {
                    if(previous.getName().equals("Login") || previous.getName().equals("Signup"))
                    {
                        if(getLoggedIn())
                        {
                            clearBackStack();
                            return;
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Set message to return
        if(currentPage != null && currentPage.equals("Web") && returning && !webAutoFillOpen)
        {
            showReturnMessage(false, webRetailer); // Handles actual back press
        }
        else if (currentPage != null && (currentPage.equals(baseTag) || (currentPage.equals("IndividualCategory") && baseTag.equals("Restaurants"))) && aBar != null && !aBar.searchOpen)
        {
            clearBackStack();
        }
        else if(aBar != null && !aBar.searchOpen)
        {
            super.onBackPressed();
        }
        else if(aBar != null)
        {
            if (keyboardOpen)
                hideSoftKeyboard();
            else
                aBar.closeSearch();
        }
        else
        {
            super.onBackPressed();
        }
    }

    // Custom tab function for opening links
    private void openCustomTab(String link)
    {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();

        CustomTabColorSchemeParams.Builder schemeBuilder = new CustomTabColorSchemeParams.Builder();
        schemeBuilder.setToolbarColor(Color.parseColor("#2196F3"));
        builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, schemeBuilder.build());

        Bundle headers = new Bundle(); // This allows setting headers on custom tabs
        headers.putString("User-Agent", "BeFrugalApp NoHeader NoFooter");
        customTabsIntent.intent.putExtra(android.provider.Browser.EXTRA_HEADERS, headers);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String authCookies = pref.getString("AuthCookies", "Missing"); // This is the cookies stored after logged in
        String bfUser = "";
        String c[] = authCookies.split(";");
        for(String cc: c)
        {
            if(cc.contains("bfuser"))
            {
                String z[] = cc.split("=");
                if(z.length > 1)
                {
                    bfUser = z[1];
                }
            }
        }
        if(!bfUser.isEmpty())
        {
            String turnQuery = "?";
            if(link.contains("?"))
                turnQuery = "&";
            link = link + turnQuery + "etoken=" + bfUser;
        }

        customTabsIntent.launchUrl(this, Uri.parse(link));
    }

    public void updateProfilePage()
    {
        networkController.getAccountInfoAsync(() -> {
            runOnUiThread(() -> {
                try {
                    // Get the phone view and update
                    TextView phoneView = findViewById(R.id.userPhoneText);
                    TextView updatePhoneText = findViewById(R.id.updatePhoneText);
                    if (phoneView != null) {
                        if (accountInfo.has("MobileNumber") && !accountInfo.getString("MobileNumber").equals("null")) {
                            phoneView.setText(accountInfo.getString("MobileNumber"));
                            updatePhoneText.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            phoneView.setText("Add phone via browser");
                            phoneView.setTextColor(Color.parseColor("#2196F3"));
                            updatePhoneText.setVisibility(View.INVISIBLE);
                        }
                    }

                    SwitchCompat switchFB = findViewById(R.id.facebookSwitch);
                    setSwitchColors(switchFB);
                    SwitchCompat switchGoogle = findViewById(R.id.googleSwitch);
                    setSwitchColors(switchGoogle);
                    SwitchCompat switchApple = findViewById(R.id.appleSwitch);
                    setSwitchColors(switchApple);

                    if (accountInfo.has("ExternalProviders")) {
                        JSONArray ja = accountInfo.getJSONArray("ExternalProviders");

                        if (accountInfo.has("UserName")) {
                            String userName = accountInfo.getString("UserName");
                            networkController.getUserAccountStatus(userName, new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    View btn = findViewById(R.id.setPasswordButton);

                                    if (btn != null) {
                                        for (int i = 0; i < ja.length(); i++) {
                                            JSONObject jo = ja.getJSONObject(i);
                                            if (jo.getBoolean("HasProvider") && jo.getInt("ProviderType") == 1) {
                                                // Check user account state: if it has a password, set as checked, else not
                                                if (!networkController.userAccountStatus.equals("NeedsPassword")) {
                                                    // User does have password/account state, set signed in status, make accounts clickable
                                                    switchFB.setChecked(true);
                                                    TextView fbAccountText = findViewById(R.id.facebookAccount);
                                                    if(jo.has("email"))
                                                    {
                                                        if(!jo.getString("email").equals("null"))
                                                        {
                                                            fbAccountText.setText(jo.getString("email"));
                                                            fbAccountText.setVisibility(View.VISIBLE);
                                                            TextView connectWithTextFB = findViewById(R.id.connectWithTextFB);
                                                            connectWithTextFB.setVisibility(View.VISIBLE);
                                                        }
                                                        else
                                                        {
                                                            TextView connectWithTextFB = findViewById(R.id.connectWithTextFB);
                                                            connectWithTextFB.setVisibility(View.VISIBLE);
                                                            fbAccountText.setText("Facebook");
                                                            fbAccountText.setTypeface(null, 0);
                                                        }

                                                    }
                                                } else {
                                                    // needs password, do not show account as on, show set password as on
                                                    switchFB.setVisibility(View.GONE);
                                                    TextView connectWithTextFB = findViewById(R.id.connectWithTextFB);
                                                    connectWithTextFB.setVisibility(View.VISIBLE);
                                                    btn.setVisibility(View.VISIBLE);

                                                    TextView fbAccountText = findViewById(R.id.facebookAccount);
                                                    fbAccountText.setText("Facebook");
                                                    fbAccountText.setTypeface(null, 0);
                                                    View tooltip = findViewById(R.id.fbNoPassTooltip);
                                                    tooltip.setVisibility(View.VISIBLE);
                                                    tooltip.setOnTouchListener(new View.OnTouchListener()
                                                    {
                                                        @Override
                                                        public boolean onTouch(View view, MotionEvent motionEvent)
                                                        {
                                                            if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                                            {
                                                                BottomDialogFragment cdf = new BottomDialogFragment("Facebook Connect : ", "To disconnect Facebook login, please set the account password above.");
                                                                cdf.show(getSupportFragmentManager(), "Custom Bottom Sheet");
                                                            }
                                                            return true;
                                                        }
                                                    });
                                                }
                                            } else if (jo.getBoolean("HasProvider") && jo.getInt("ProviderType") == 2) {
                                                // Check user account state: if it has a password, set as checked, else not
                                                if (!networkController.userAccountStatus.equals("NeedsPassword")) {
                                                    // User does have password/account state, set signed in status, make accounts clickable
                                                    switchGoogle.setChecked(true);

                                                    TextView googleAccount = findViewById(R.id.googleAccount);
                                                    if(jo.has("email"))
                                                    {
                                                        googleAccount.setText(jo.getString("email"));
                                                        googleAccount.setVisibility(View.VISIBLE);

                                                        TextView connectWithTextGoogle = findViewById(R.id.connectWithTextGoogle);
                                                        connectWithTextGoogle.setVisibility(View.VISIBLE);
                                                    }
                                                } else {
                                                    // needs password, do not show account as on, show set password as on
                                                    switchGoogle.setVisibility(View.GONE);
                                                    btn.setVisibility(View.VISIBLE);

                                                    // Show email in account section
                                                    TextView googleAcct = findViewById(R.id.googleAccount);
                                                    googleAcct.setText(jo.getString("email"));

                                                    TextView connectWithTextGoogle = findViewById(R.id.connectWithTextGoogle);
                                                    connectWithTextGoogle.setVisibility(View.VISIBLE);
                                                    View tooltip = findViewById(R.id.googleNoPassTooltip);
                                                    tooltip.setVisibility(View.VISIBLE);
                                                    tooltip.setOnTouchListener((view, motionEvent) -> {
                                                        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                                        {
                                                            BottomDialogFragment cdf = new BottomDialogFragment("Google Connect : ", "To disconnect Google login, please set the account password above.");
                                                            cdf.show(getSupportFragmentManager(), "Custom Bottom Sheet");
                                                        }
                                                        return true;
                                                    });
                                                }
                                            } else if (jo.getBoolean("HasProvider") && jo.getInt("ProviderType") == 3) {
                                                // Check user account state: if it has a password, set as checked, else not
                                                if (!networkController.userAccountStatus.equals("NeedsPassword")) {
                                                    // User does have password/account state, set signed in status, make accounts clickable
                                                    switchApple.setChecked(true);

                                                    TextView connectWithTextApple = findViewById(R.id.appleAccount);
                                                    if(jo.has("email"))
                                                    {
                                                        connectWithTextApple.setText(jo.getString("email"));
                                                        TextView connectWithText = findViewById(R.id.connectWithTextApple);
                                                        connectWithText.setVisibility(View.VISIBLE);
                                                    }
                                                } else {
                                                    // needs password, do not show account as on, show set password as on
                                                    switchApple.setVisibility(View.GONE);
                                                    btn.setVisibility(View.VISIBLE);

                                                    // Show email in account section
                                                    TextView appleAcct = findViewById(R.id.appleAccount);
                                                    appleAcct.setText(jo.getString("email"));

                                                    TextView connectWithTextApple = findViewById(R.id.connectWithTextApple);
                                                    connectWithTextApple.setVisibility(View.VISIBLE);
                                                    View tooltip = findViewById(R.id.appleNoPassTooltip);
                                                    tooltip.setVisibility(View.VISIBLE);
                                                    tooltip.setOnTouchListener((view, motionEvent) -> {
                                                        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                                        {
                                                            BottomDialogFragment cdf = new BottomDialogFragment("Apple Connect : ", "To disconnect Apple login, please set the account password above.");
                                                            cdf.show(getSupportFragmentManager(), "Custom Bottom Sheet");
                                                        }
                                                        return true;
                                                    });
                                                }
                                            }
                                        }
                                    }

                                    return null;
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });

            return null;
        });
    }

    public void setSwitchColors(SwitchCompat mySwitch)
    {
        if(mySwitch != null)
        {
            int tintColorThumb1 = 0xffdddddd;
            int tintColorThumb2 = 0xff004080;
            int tintColorThumb3 = 0xffcccccc;

            int tintColorTrack1 = tintColorThumb1;
            int tintColorTrack2 = tintColorThumb2;
            int tintColorTrack3 = tintColorThumb3;

            ColorStateList thumbColorStateList = new ColorStateList(
                    new int[][]
                            {
                                    new int[]{-android.R.attr.state_enabled}, // state_disabled
                                    new int[]{android.R.attr.state_checked},  // state_checked
                                    new int[]{}                               // default state
                            },
                    new int[]
                            {
                                    tintColorThumb1,
                                    tintColorThumb2,
                                    tintColorThumb3
                            }
            );

            ColorStateList trackColorStateList = new ColorStateList(
                    new int[][]
                            {
                                    new int[]{-android.R.attr.state_enabled}, // state_disabled
                                    new int[]{android.R.attr.state_checked},  // state_checked
                                    new int[]{}  // default state
                            },
                    new int[]
                            {
                                    tintColorTrack1,
                                    tintColorTrack2,
                                    tintColorTrack3
                            }
            );

            Drawable thumb = mySwitch.getThumbDrawable();
            thumb.setTintList(thumbColorStateList);
            Drawable track = mySwitch.getTrackDrawable();
            track.setTintList(trackColorStateList);
        }
    }

    public void associateApple(String identityToken)
    {
        Thread thread = new Thread(() -> {
            try
            {
                String signUpURL = wsURLBase + "AssociateApple";
                String data =  "&identityToken=" + identityToken;
                HttpsURLConnection connection = networkController.createHttpsUrlConnectionPost(signUpURL, data, false);
                String response = networkController.getResponseString(connection);

                JSONObject jo = new JSONObject(response);
                runOnUiThread(() -> {
                    try
                    {
                        // Set error if there is one
                        TextView errorText = findViewById(R.id.appleErrorText);
                        if(errorText != null)
                        {
                            // Check if success or not, if success then hide the error,
                            // if some other error than if and error said disassociate, then say err
                            if (jo.getBoolean("Success"))
                            {
                                // Account associated, update the profile page
                                errorText.setVisibility(View.GONE);
                                Thread refreshThread = new Thread(){
                                    @Override
                                    public void run() {
                                        updateProfilePage();
                                    }
                                };
                                refreshThread.start();
                            } else
                            {
                                String errorMessage = jo.getString("Message");
                                if (errorMessage.equals("DisassociateFirst"))
                                {
                                    errorText.setText("Apple account already associated with another BeFrugal account");
                                    errorText.setVisibility(View.VISIBLE);
                                    Switch appleSwitch = findViewById(R.id.appleSwitch);
                                    if (appleSwitch != null)
                                    {
                                        appleSwitch.setChecked(false);
                                    }
                                } else
                                {
                                    errorText.setText("Unable to associate Apple account");
                                    mGoogleSignInClient.signOut();
                                }
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                });
                connection.disconnect();
            }
            catch (Exception x)
            {
                System.err.println("Failed to associate apple account: " + x.getMessage());
                x.printStackTrace();
            }
        });
        thread.start();
    }

    public void closeSearch()
    {
        aBar.closeSearch();
    }

    void logoutNoDialog()
    {
        logout(this);
        LoginManager.getInstance().logOut(); // Insures Facebook logged out also

        // Create the list for menu here, removing profile
        createMenuList(false);
        createMenuDrawer(); // This kills and recreates the menu based on above
    }

    public void logPageOpened(String page)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Page", page);

        firebaseAnalytics.logEvent("Page_View", bundle);
    }

    public void logRetailerOpened(String retailerName)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Retailer", retailerName);

        firebaseAnalytics.logEvent("visit_retailer_page", bundle);
    }

    public void logMenuClick(String name, String page)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Page", page);

        if(name.equals("Bottom"))
        {
            firebaseAnalytics.logEvent("Bottom_Menu_Click", bundle);
        }
        else if(name.equals("Side"))
        {
            firebaseAnalytics.logEvent("Side_Menu_Click", bundle);
        }
    }

    public void logHamburgerClick(String from)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Page", from);

        firebaseAnalytics.logEvent("Hamburger_Menu_Open", bundle);
    }

    public void logFirebaseGeneric(String eventName)
    {
        Bundle params = new Bundle();
        firebaseAnalytics.logEvent(eventName, params);
    }

    public void logFirebaseWithParams(String eventName, Bundle params)
    {
        System.out.println("Event: " + eventName);
        firebaseAnalytics.logEvent(eventName, params);
    }

    public void logFirebaseCheckout(String storeName)
    {
        Bundle params = new Bundle();
        params.putString("Retailer", storeName);
        firebaseAnalytics.logEvent( "begin_checkout", params);
    }

    public void logFirebaseCheckoutEnd(String storeName)
    {
        Bundle params = new Bundle();
        params.putString("Retailer", storeName);
        firebaseAnalytics.logEvent( "end_checkout", params);
    }

    public void logDealFavorited(String id, String store)
    {
        Bundle params = new Bundle();
        params.putString("offer_id", id);
        params.putString("store", store);
        firebaseAnalytics.logEvent( "favorite_offer", params);
    }

    public void logRefer(String medium)
    {
        Bundle params = new Bundle();
        params.putString("refer_method", medium);
        firebaseAnalytics.logEvent( "refer_a_friend", params);
    }

    public void logTileClick(String name)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Tile", name);

        firebaseAnalytics.logEvent("Home_Tile_Click", bundle);
    }

    public void logSearchPressed(String page)
    {
        Bundle b = new Bundle();
        b.putString("Page", page);
        firebaseAnalytics.logEvent("Search_Opened", b);
    }

    public void logPageDuration(String page)
    {
        // This method is used when the page changes and logs the time spent on that page
        if(currentPage == null || page == null)
            return;

        if(currentPage.equals(page) && !page.equals("Web"))
            return;

        if(pageStartTime != -1)
        {
            int secondsSpent = (int) (System.currentTimeMillis() - pageStartTime) / 1000;
            String pageName = currentPage;
            if(page != null && page.equals("Web"))
            {
                // Closed Web, set page here back
                pageName = prevPage;
            }

            Bundle b = new Bundle();
            b.putInt("Duration", secondsSpent);
            b.putString("Page", pageName);
            firebaseAnalytics.logEvent("Page_Duration", b);
        }

        pageStartTime = System.currentTimeMillis();
    }

}
