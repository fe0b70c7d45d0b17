/*
 * Runs every page of the member account section from one fragment class. The constructor maps a
 * page name to a layout, and onStart calls the matching init method, which fills views from the
 * controller's cached account JSON and binds touch listeners. Most moves between pages build a new
 * instance with another page name and pass it to controller.openNewFragment, often after
 * validateLogin has checked the session. Network reads run on background threads and post their
 * results with runOnUiThread, so most UI callbacks check getView() again. The address editor keeps
 * state across its listeners in curWatcher, payableCountries, prevCountry and
 * controller.payableRegions, and saving goes from updatePressed to updateAddress and then to a
 * SOAP request.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.facebook.FacebookSdk;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import android.content.pm.PackageInfo;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.concurrent.Callable;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.TableLayout;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Window;
import android.widget.CompoundButton;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import java.util.List;
import android.os.Handler;
import android.widget.ProgressBar;
import javax.net.ssl.HttpsURLConnection;
import android.text.Html;
import com.facebook.login.LoginManager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import com.google.android.material.textfield.TextInputLayout;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// MyAccount Navigator Fragment Controller
public class MyAccountFragmentController extends MainFragment {

    public String curAccountPage;
    /**
     * Text watcher most recently attached by setChangedListener or setSpinnerChanged. Each of
     * those calls removes this watcher from the view it is given before it attaches a new one, so
     * running setup again on the same view does not stack duplicate watchers on it.
     */
    private TextWatcher curWatcher;
    /**
     * Country names returned by GetPayableCountries. getPayableCountries fills this on a
     * background thread before it posts its callback, so the address page can read it when
     * building the country dropdown, and the checkbox listener reads it again when it restores the
     * full list.
     */
    private JSONArray payableCountries;
    /**
     * Country text saved when the post-office checkbox is ticked, just before the country list
     * shrinks to one entry. It is reset to an empty string when the checkbox is unticked and the
     * full list has been rebuilt.
     */
    private String prevCountry;
    /**
     * Page name fixed at construction. The constructor turns it into a layout and onStart turns it
     * into an init method, so both if chains must list the same names. AutofillAddresses is
     * matched with contains, so the name can carry a Shipping or Billing suffix.
     */
    private String startPage = "Home";
    //to use for defaulting datepickers to pre-selected dates
    private long currentSelectedStartDate = -1L;
    /**
     * Both dates hold epoch milliseconds, and -1 means nothing has been chosen yet. initAllTrips
     * sets them to one month ago and to now, the start picker overwrites the start, and the end
     * picker uses the start as its earliest allowed day only when it is not -1.
     */
    private long currentSelectedEndDate = -1L;
    /**
     * Default buttons of every address row built by createAddressLayout on the current autofill
     * page, so that resetDefaults can clear all of them before the newly chosen row is marked.
     * initAutofillAddressesPage replaces the list each time it draws.
     */
    private ArrayList<TextView> defaultButtons = new ArrayList<>();

    /**
     * No-argument form, which Android uses when it recreates a fragment. startPage stays "Home"
     * and controller stays unset, and the lifecycle methods check controller for null before they
     * use it.
     */
    public MyAccountFragmentController(){}

    /**
     * Builds one page of the account section. super receives the home layout, and the if chain
     * below then replaces layoutId for any other known page name, so an unknown name keeps the
     * home layout. The page name is also saved to preferences as CurrentAccountPage.
     */
    public MyAccountFragmentController(FragmentController fc, String page){
        super(R.layout.my_account_home, "MyAccount", fc);
        controller = fc;
        startPage = page;
        tag = "MyAccount";
        // The section tag becomes the controller's base tag, and onStart also uses it as the
        // current page name of the home page.
        controller.baseTag = tag;
        // apply writes the preference asynchronously, so constructing the fragment does not wait
        // on storage.
        Context context = FacebookSdk.getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("CurrentAccountPage", startPage);
        editor.apply();

        // startPage must not be null here, since equals is called on it directly. Each name
        // selects the layout whose views the matching init method looks up. For example,
        // "CBHistory" loads my_account_cb_history, which initCBHistory expects to contain
        // cbHistoryTable, startDate, endDate and goButton.
        if(startPage.equals("Home"))
            layoutId = R.layout.my_account_home;
        else if(startPage.equals("Balance"))
            layoutId = R.layout.my_account_summary;
        else if(startPage.equals("Profile"))
            layoutId = R.layout.my_account_profile;
        else if(startPage.equals("Payments"))
            layoutId = R.layout.my_account_payments;
        else if(startPage.equals("Address"))
            layoutId = R.layout.my_account_address;
        else if(startPage.equals("ShoppingTrips"))
            layoutId = R.layout.my_account_shoppingtrips;
        else if(startPage.equals("AllTrips"))
            layoutId = R.layout.my_account_alltrips;
        else if(startPage.equals("CBBonuses"))
            layoutId = R.layout.my_account_cb_bonuses;
        else if(startPage.equals("CBHistory"))
            layoutId = R.layout.my_account_cb_history;
        else if(startPage.equals("BonusHistory"))
            layoutId = R.layout.my_account_bonus_history;
        else if(startPage.equals("Autofill"))
            layoutId = R.layout.my_account_autofill_home;
        else if(startPage.contains("AutofillAddresses"))
            layoutId = R.layout.my_account_autofill_addresses;
        else if(startPage.equals("Settings"))
            layoutId = R.layout.my_account_settings;
        else if(startPage.equals("NotificationSettings"))
            layoutId = R.layout.my_account_notification_settings;
    }

    /**
     * Runs each time the page returns to the foreground. A logged-out session removes this
     * fragment at once, and the bottom menu and drawer are rebuilt so they match the account
     * section.
     */
    @Override
    public void onResume(){
        super.onResume();

        if(controller != null && !controller.getLoggedIn()){
            FragmentManager fragmentManager = controller.getSupportFragmentManager();
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, which a plain commit would reject.
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if (controller != null) {
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
        // Resizes the window for the soft keyboard so the lower form fields stay reachable. The
        // address page later asks for the keyboard to stay visible.
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Records which page is current, then calls the init method for startPage. The work runs on
     * every start, so coming back to the page redraws it and binds its listeners again.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(controller != null && !controller.getLoggedIn()){
            FragmentManager fragmentManager = controller.getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if(controller != null) {
            // prevPage keeps the page being left. The home page records the section tag as
            // current, and every other page records its own page name.
            controller.prevPage = controller.currentPage;
            if (startPage.equals("Home"))
                controller.currentPage = tag;
            else
                controller.currentPage = startPage;
            // Calls the init method that fills the layout chosen in the constructor, and a name
            // with no branch leaves the view unfilled. For AutofillAddresses the prefix is
            // removed, so "AutofillAddressesBilling" passes "Billing" on.
            if(startPage == null)
                initMyAccount();
            else if(startPage.equals("Home"))
                initMyAccount();
            else if (startPage.equals("Balance"))
                initBalancePage();
            else if(startPage.equals("Profile"))
                initProfilePage();
            else if(startPage.equals("Payments"))
                initPaymentsPage();
            else if(startPage.equals("Address"))
                initAddressPage();
            else if(startPage.equals("ShoppingTrips"))
                initShoppingTripsPage(false);
            else if(startPage.equals("AllTrips"))
                initAllTrips();
            else if(startPage.equals("CBBonuses"))
                initCBBonusesPage(false, false);
            else if(startPage.equals("CBHistory"))
                initCBHistory();
            else if(startPage.equals("BonusHistory"))
                initAllBonusHistory();
            else if(startPage.equals("Autofill"))
                initAutofillHome();
            else if(startPage.contains("AutofillAddresses"))
                initAutofillAddressesPage(startPage.replace("AutofillAddresses",""));
            else if(startPage.equals("Settings"))
                initAccountSettingsPage();
            else if(startPage.equals("NotificationSettings"))
                initNotificationSettingsPage();
            // The master progress bar is removed once dispatch has started. Init methods that wait
            // on validateLogin or a network call finish later on their own.
            controller.removeMasterProgBar();
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logs one analytics event for each view created in the account section.
        if(controller != null)
            controller.logFirebaseGeneric("account_section");
        // Enabled from the start, so this callback receives the back event for as long as it stays
        // registered.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                if(startPage != null && startPage.equals("Address") && getView() != null){
                    View btn = getView().findViewById(R.id.updateAddressButton);
                    if(btn != null && btn.getVisibility() == View.VISIBLE){
                        // The callback removes itself before acting, so this handler no longer
                        // intercepts the back event that is then handled elsewhere, including the
                        // one controller.onBackPressed handles.
                        remove();
                        showSaveChangesDialog();
                    }
                    else if(controller != null) {
                        remove();
                        controller.onBackPressed();
                    }
                }
                else if(controller != null) {
                    remove();
                    controller.onBackPressed();
                }
            }
        };
        // Added without a lifecycle owner, so the callback stays registered until one of the
        // branches above calls remove.
        requireActivity().getOnBackPressedDispatcher().addCallback(callback);
    }

    /**
     * Loads the home page. Cached AccountInfo JSON in preferences is shown at once, and
     * getAccountInfoAsync then refreshes it, with accountInfoSet passed along to say whether the
     * cache parsed.
     */
    private void initMyAccount(){
        if(controller != null) {
            boolean accountInfoSet = false;
            // currentlySyncing stays true until cached data is drawn or the refresh fails to
            // start. initAccountHomePage reads it to decide whether to show the spinning sync
            // icon.
            controller.currentlySyncing = true;
            if(controller.adapter != null)
                controller.adapter.setSyncingView();

            // Test builds show two extra buttons. One opens a web page inside the app, and the
            // other clears the retailer return map held by the network controller.
            if(controller.testMode){
                Button expireButton = getView().findViewById(R.id.expireTokenButton);
                if(expireButton != null){
                    expireButton.setVisibility(View.VISIBLE);
                    expireButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                SimpleWebViewFragmentController swfc
                                        = new SimpleWebViewFragmentController(controller, "https://www.shop.example/account/admin/selfexpire/");
                                controller.openNewFragment(swfc,"AllStores", false);
                            }
                            return true;
                        }
                    });
                }
                Button resetButton = getView().findViewById(R.id.resetXMLCacheButton);
                if(resetButton != null){
                    resetButton.setVisibility(View.VISIBLE);
                    resetButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Replacing the map with a new empty one drops every cached entry
                                // at once.
                                controller.networkController.retailerReturnMapper = new HashMap<>();
                            }
                            return true;
                        }
                    });
                }
            }

            // The cached string is read twice. If it fails to parse, accountInfoSet stays false,
            // but the page is still drawn from whatever controller.accountInfo already held.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
            if(sharedPref.getString("AccountInfo", null) != null){
                try{
                    controller.accountInfo = new JSONObject(sharedPref.getString("AccountInfo", null));
                    accountInfoSet = true;
                } catch(Exception e){
                    e.printStackTrace();
                }
                // Cached data is treated as good enough to draw, so the syncing state is cleared
                // before the page is rendered.
                controller.currentlySyncing = false;
                if(controller.adapter != null)
                    controller.adapter.clearSyncingView();
                initAccountHomePage();
            }
            // The refresh runs even when cache was shown, so the data is renewed in every case,
            // and this fragment is passed as the receiver of the result.
            try {
                controller.networkController.getAccountInfoAsync(accountInfoSet, this);
            } catch(Exception e){
                e.printStackTrace();
                controller.currentlySyncing = false;
                if(controller.adapter != null)
                    controller.adapter.clearSyncingView();
                initAccountHomePage();
            }
        }
    }

    /**
     * Draws the home page from controller.accountInfo and preferences and binds each menu row. It
     * does nothing when the view is gone, and each row is bound only if the layout contains it.
     */
    public void initAccountHomePage(){
        if(getView() != null){
            // The sync icon turns a full circle about its own center, once every 3000 ms, and
            // repeats without end until the view is hidden or replaced.
            if(controller.currentlySyncing){
                View v  = getView().findViewById(R.id.syncingView);
                if(v != null) {
                    v.setVisibility(View.VISIBLE);
                    ImageView syncingRotate = getView().findViewById(R.id.syncingRotate);
                    RotateAnimation rotate = new RotateAnimation(0, 360,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                            0.5f);
                    rotate.setRepeatCount(Animation.INFINITE);
                    rotate.setDuration(3000);
                    syncingRotate.startAnimation(rotate);
                }
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());

            // User Email
            String email = sharedPref.getString("UserEmail", "");
            TextView userEmail = (TextView) (getView().findViewById(R.id.userEmail));
            if(userEmail != null)
                userEmail.setText(email);

            // Account Balance
            TextView balanceView = (TextView) (getView().findViewById(R.id.textBalance));
            // TotalBalance is shown with two decimals in US style, with a negative sign placed
            // before the dollar sign. For example, -3.5 becomes "-$3.50" and 1234.567 becomes
            // "$1234.57". A missing AccountBalance key throws, and the text view then keeps its
            // old value.
            try{
                JSONObject accountBalance = controller.accountInfo.getJSONObject("AccountBalance");
                double balanceNum = accountBalance.getDouble("TotalBalance");
                String balanceStr = "$"+String.format(Locale.US, "%.2f", balanceNum);
                if(balanceNum < 0)
                    balanceStr = "-$"+String.format(Locale.US, "%.2f", Math.abs(balanceNum));
                balanceView.setText(balanceStr);
            } catch(Exception e){
                e.printStackTrace();
            }
            // Every row below acts only on ACTION_UP and returns true, which consumes the whole
            // gesture, so the view's own click handling does not run unless performClick is
            // called.
            View accountBalanceItem = getView().findViewById(R.id.accountBalanceItem);
            // Open the balance page on press
            if(accountBalanceItem != null)
                accountBalanceItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            startBalancePage();
                        }
                        return true;
                    }
                });

            // CB & Bonuses
            View cbBonusesItem = getView().findViewById(R.id.cbBonusesItem);
            if(cbBonusesItem != null)
                cbBonusesItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            startCBBonuses();
                        }
                        return true;
                    }
                });

            // Profile
            View profileItem = getView().findViewById(R.id.profileItem);
            if(profileItem != null)
                profileItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            startProfile();
                        }
                        return true;
                    }
                });

            // Payments
            View paymentsItem = getView().findViewById(R.id.paymentsItem);
            if(paymentsItem != null)
                paymentsItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            startPaymentsPage();
                        }
                        return true;
                    }
                });

            // My Shopping Trips
            View tripsItem = getView().findViewById(R.id.tripsItem);
            if(tripsItem != null)
                tripsItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            startShoppingTrips();
                        }
                        return true;
                    }
                });

            // My Autofill
            View autofillItem = getView().findViewById(R.id.autofillItem);
            if(autofillItem != null)
                autofillItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            startAutofillHome();
                        }
                        return true;
                    }
                });

            // Support Tickets
            View supportTicketsItem = getView().findViewById(R.id.supportTicketsItem);
            if(supportTicketsItem != null)
                supportTicketsItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            // Builds the support page URL with the value of the bfuser cookie as
                            // apptoken. AuthCookies defaults to "Missing", which has no bfuser
                            // piece, so the token stays empty. A piece such as " bfuser=t" yields
                            // "t", and only the text between the first and second equals signs is
                            // kept.
                            String authToken = "";
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
                            String cookies = sharedPref.getString("AuthCookies", "Missing");
                            if (cookies != null) {
                                String[] cookieList = cookies.split(";");
                                for (int i = 0; i < cookieList.length; i++) {
                                    if (cookieList[i].contains("bfuser")) {
                                        String[] cookieListSplit = cookieList[i].split("=");
                                        if (cookieListSplit.length > 1)
                                            authToken = cookieListSplit[1];
                                    }
                                }
                            }
                            String baseUrl = controller.accountBaseUrl+"/member/need-help/support-tickets/?apptoken="+authToken+"&sourceapp=ShopAppAndroid";
                            controller.initSimpleWeb(baseUrl);
                        }
                        return true;
                    }
                });

            // Privacy Policy
            View privacyPolicyItem = getView().findViewById(R.id.privacyPolicyItem);
            if(privacyPolicyItem != null)
                privacyPolicyItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            String baseUrl = controller.helpBaseUrl+"/privacypolicy/";
                            controller.initSimpleWeb(baseUrl);
                            // performClick is called after the page opens so that accessibility
                            // click events still fire, even though onTouch consumes the gesture.
                            v.performClick();
                        }
                        return true;
                    }
                });

            // Log Out
            View logoutItem = getView().findViewById(R.id.logoutItem);
            if(logoutItem != null)
                logoutItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            // Logging out is handled entirely by the network controller.
                            controller.networkController.logoutUser();
                        }
                        return true;
                    }
                });

            // Beta Extension
            final TextView emailMeLink = getView().findViewById(R.id.emailMeLink);
            if(emailMeLink != null){
                // ExtensionEmailLinkClicks counts how often the email link was used.
                // HidExtensionLayout holds the time the card was closed, or -1 when it was never
                // closed.
                int extensionEmailClicks = sharedPref.getInt("ExtensionEmailLinkClicks", 0);
                long closeTime = sharedPref.getLong("HidExtensionLayout", -1);
                // Whole days since the card was closed, rounded down. A card closed 6.9 days ago
                // gives 6 and stays hidden, and at 7 days it can show again. A closeTime of -1
                // fails the second test, so that case never takes the hiding branch.
                long timeDiff = (System.currentTimeMillis()-closeTime)/(1000 * 60 * 60 * 24);

                if(timeDiff <= 6 && closeTime >= 0){
                    View extensionContainer = getView().findViewById(R.id.fullExtensionLayout);
                    if(extensionContainer != null)
                        extensionContainer.setVisibility(View.GONE);
                }
                else if(extensionEmailClicks < 6){
                    // Below six sends the card shows either the send link or, once
                    // controller.extensionEmailSent is set in this session, the sent confirmation.
                    // At six or more the card is hidden for good.
                    if(!controller.extensionEmailSent){
                        // The close control appears only after at least one earlier send, so a
                        // member who has never sent the email cannot dismiss the card.
                        if(extensionEmailClicks > 0) {
                            final View closeExtensionLayout = getView().findViewById(R.id.closeExtensionLayout);
                            closeExtensionLayout.setVisibility(View.VISIBLE);
                            closeExtensionLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        getView().findViewById(R.id.fullExtensionLayout).setVisibility(View.GONE);
                                        closeExtensionLayout.setVisibility(View.GONE);
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        // Storing the close time starts the six-day hiding window
                                        // that the day test above checks.
                                        editor.putLong("HidExtensionLayout", System.currentTimeMillis());
                                        editor.apply();
                                    }
                                    return true;
                                }
                            });
                        }
                        getView().findViewById(R.id.emailMeContainer).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    // The controller flag blocks repeat sends from further taps.
                                    // The count is saved from the value read when the page was
                                    // drawn, so one drawing adds at most one click. For example, 2
                                    // stored clicks become 3, and the card hides for good on a
                                    // later drawing once the count reaches 6.
                                    if(!controller.extensionEmailSent){
                                        controller.extensionEmailSent = true;
                                        emailMeLink.setText("Sending...");
                                        emailMeLink.setTextColor(Color.parseColor("#003F40"));
                                        controller.sendExtensionEmail(true);
                                        int newEmailClicks = extensionEmailClicks + 1;
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putInt("ExtensionEmailLinkClicks", newEmailClicks);
                                        editor.apply();
                                    }
                                }
                                return true;
                            }
                        });
                    }
                    else{
                        // Confirms the send using the stored email and offers the close control
                        // right away.
                        emailMeLink.setText("Email sent to\n"+sharedPref.getString("UserEmail",""));
                        emailMeLink.setTextColor(Color.parseColor("#003F40"));
                        final View closeExtensionLayout = getView().findViewById(R.id.closeExtensionLayout);
                        closeExtensionLayout.setVisibility(View.VISIBLE);
                        closeExtensionLayout.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    getView().findViewById(R.id.fullExtensionLayout).setVisibility(View.GONE);
                                    closeExtensionLayout.setVisibility(View.GONE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putLong("HidExtensionLayout", System.currentTimeMillis());
                                    editor.apply();
                                }
                                return true;
                            }
                        });
                    }
                }
                else{
                    // Six or more sends hide the card on every drawing.
                    View extensionContainer = getView().findViewById(R.id.fullExtensionLayout);
                    if(extensionContainer != null)
                        extensionContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens a new instance on the Settings page and closes the drawer. No login check is made on
     * the way.
     */
    private void startAccountSettingsPage(){
        MyAccountFragmentController myAcFC = new MyAccountFragmentController(controller, "Settings");
        controller.openNewFragment(myAcFC, "MyAccount", false);
        controller.closeDrawer();
    }

    /**
     * Opens a new instance on the NotificationSettings page and closes the drawer, with no login
     * check.
     */
    private void startNotificationSettingsPage(){
        MyAccountFragmentController myAcFC = new MyAccountFragmentController(controller, "NotificationSettings");
        controller.openNewFragment(myAcFC, "MyAccount", false);
        controller.closeDrawer();
    }

    /**
     * Binds the privacy, logout and notification rows of the settings layout. A row missing from
     * the layout is skipped.
     */
    private void initAccountSettingsPage(){
        if(getView() != null){
            // Privacy Policy
            View privacyPolicyItem = getView().findViewById(R.id.privacyPolicyItem);
            if(privacyPolicyItem != null)
                privacyPolicyItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            String baseUrl = controller.helpBaseUrl+"/privacypolicy/";
                            controller.initSimpleWeb(baseUrl);
                            v.performClick();
                        }
                        return true;
                    }
                });

            // Log Out
            View logoutItem = getView().findViewById(R.id.logoutItem);
            if(logoutItem != null)
                logoutItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            controller.networkController.logoutUser();
                        }
                        return true;
                    }
                });

            // Notification Settings
            View notificationSettingsItem = getView().findViewById(R.id.notificationSettingsItem);
            if(notificationSettingsItem != null)
                notificationSettingsItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            startNotificationSettingsPage();
                        }
                        return true;
                    }
                });
        }
    }

    private void initNotificationSettingsPage(){
        // Only the controller's switch colors are applied here. No checked state is loaded and no
        // change listener is attached to these three switches.
        SwitchCompat oeSwitch = getView().findViewById(R.id.eventsSwitch);
        controller.setSwitchColors(oeSwitch);
        SwitchCompat cbSwitch = getView().findViewById(R.id.cbSwitch);
        controller.setSwitchColors(cbSwitch);
        SwitchCompat paySwitch = getView().findViewById(R.id.payoutSwitch);
        controller.setSwitchColors(paySwitch);
    }

    /**
     * Opens the balance summary as a new page instance with no login check, then closes the
     * drawer.
     */
    private void startBalancePage(){
        MyAccountFragmentController myAcFC = new MyAccountFragmentController(controller, "Balance");
        controller.openNewFragment(myAcFC, "MyAccount", false);
        controller.closeDrawer();
    }


    /**
     * Fills the balance summary from controller.accountInfo and binds every card, tooltip and
     * amount to a destination. Everything sits in one try block, so a missing JSON key stops all
     * later steps, and the error is only printed.
     */
    private void initBalancePage(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
        if(getView() != null) {
            if (controller.currentlySyncing){
                View syncingView = getView().findViewById(R.id.syncingView);
                if(syncingView!= null){
                    syncingView.setVisibility(View.VISIBLE);
                    ImageView syncingRotate = (ImageView) getView().findViewById(R.id.syncingRotate);
                    RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF,0.5f);
                    rotate.setRepeatCount(Animation.INFINITE);
                    rotate.setDuration(3000);
                    syncingRotate.startAnimation(rotate);
                }
            }
            try{
                JSONObject accountBalance = controller.accountInfo.getJSONObject("AccountBalance");
                String email = prefs.getString("UserEmail","");
                String dateJoined = prefs.getString("JoinDate","");

                TextView memberName = (TextView)getView().findViewById(R.id.memberName);
                TextView memberSince = (TextView)getView().findViewById(R.id.memberSince);
                TextView appVersion = (TextView)getView().findViewById(R.id.appVersion);
                if(appVersion!=null){
                    // Shows the installed version name with a leading v.
                    PackageInfo pInfo = controller.getPackageManager().getPackageInfo(controller.getPackageName(),0);
                    appVersion.setText("v" + pInfo.versionName);
                }
                if(memberName != null) {
                    // An empty stored email for a logged-in member means it was never fetched, so
                    // the network controller fills both the name and member-since views itself.
                    // Otherwise both come straight from preferences.
                    if (email != null && email.equals("") && controller.getLoggedIn()) {
                        controller.networkController.getUserEmail(memberName,memberSince, true);
                    } else {
                        memberName.setText(email);
                        controller.inflationController.setMemberSince(dateJoined, memberSince);
                    }

                    String lastUpdated;
                    // getString throws when RetrieveDate is missing, which ends the try block
                    // before the refresh control and the links below are bound.
                    lastUpdated = controller.accountInfo.getString("RetrieveDate");
                    if(lastUpdated != null){
                        parseLastUpdated(lastUpdated);
                    }


                    // Pulling to refresh redraws from the data already cached by calling
                    // updateBalancePage, then stops the indicator at once without waiting for any
                    // network work.
                    final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
                    pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));
                    pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            updateBalancePage();
                            pullToRefresh.setRefreshing(false);
                        }
                    });
                }

                // Links to the cash back and bonus page and to payments. Each is bound only when
                // the layout contains it.
                View cbBonusesLink = getView().findViewById(R.id.cbBonusesLink);
                if (cbBonusesLink != null){
                    cbBonusesLink.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                startCBBonuses();
                            }
                            return true;
                        }
                    });
                }

                View payoutsLink = getView().findViewById(R.id.payoutsLink);
                if (payoutsLink != null){
                    payoutsLink.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                startPaymentsPage();
                            }
                            return true;
                        }
                    });
                }

                View pendingView = getView().findViewById(R.id.pendingView);
                if (pendingView != null){
                    pendingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                startCBBonuses();
                            }
                            return true;
                        }
                    });
                }

                View verifiedView = getView().findViewById(R.id.verifiedView);
                if (verifiedView != null){
                    verifiedView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                startCBBonuses();
                            }
                            return true;
                        }
                    });
                }

                // listeners on payable card to list payment history
                View payableView = getView().findViewById(R.id.payableView);
                if(payableView != null){
                    payableView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP){
                                startPaymentsPage();
                            }
                            return true;
                        }
                    });
                }

                View balanceView = getView().findViewById(R.id.balanceView);
                if(balanceView != null){
                    balanceView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP){
                                startCBBonuses();
                            }
                            return true;
                        }
                    });
                }
                // Each tooltip icon opens a bottom sheet with a title and a string resource. The
                // same tag is used for every sheet.
                ImageView tooltip = (ImageView)getView().findViewById(R.id.balanceToolTip);
                if(tooltip != null) {
                    tooltip.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                BottomDialogFragment bottomSheetDialog = new BottomDialogFragment ("Account balance: ", getString(R.string.tooltip_balance));
                                bottomSheetDialog.show(controller.getSupportFragmentManager(),
                                        "Custom Bottom Sheet");
                            }
                            return true;
                        }
                    });
                }
                ImageView payableTooltip = (ImageView)getView().findViewById(R.id.payableToolTip);
                if(payableTooltip != null) {
                    payableTooltip.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                BottomDialogFragment bottomSheetDialog = new BottomDialogFragment ("Payable Cash back: ", getString(R.string.tooltip_payable));
                                bottomSheetDialog.show(controller.getSupportFragmentManager(),
                                        "Custom Bottom Sheet");
                            }
                            return true;
                        }
                    });
                }
                ImageView verifiedTooltip = (ImageView)getView().findViewById(R.id.verifiedToolTip);
                if(verifiedTooltip != null) {
                    verifiedTooltip.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                BottomDialogFragment bottomSheetDialog = new BottomDialogFragment ("Verified Cash back: ", getString(R.string.tooltip_verified));
                                bottomSheetDialog.show(controller.getSupportFragmentManager(),
                                        "Custom Bottom Sheet");
                            }
                            return true;
                        }
                    });
                }
                ImageView pendingTooltip = (ImageView)getView().findViewById(R.id.pendingToolTip);
                if(pendingTooltip != null) {
                    pendingTooltip.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                BottomDialogFragment bottomSheetDialog = new BottomDialogFragment ("Pending Cash back: ", getString(R.string.tooltip_pending));
                                bottomSheetDialog.show(controller.getSupportFragmentManager(),
                                        "Custom Bottom Sheet");
                            }
                            return true;
                        }
                    });
                }

                // Tapping any amount fills the cash back and bonus sections within the current
                // view instead of opening a new page. initCBBonusesPage skips any of its views
                // that this layout lacks.
                TextView textBalance = (TextView)getView().findViewById(R.id.textBalance);
                if(textBalance != null){
                    textBalance.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_UP){
                                initCBBonusesPage(true,true);
                            }
                            return true;
                        }
                    });
                }
                TextView textPending = (TextView)getView().findViewById(R.id.textPending);
                if(textPending != null){
                    textPending.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_UP){
                                initCBBonusesPage(true,true);
                            }
                            return true;
                        }
                    });
                }
                TextView textVerified = (TextView)getView().findViewById(R.id.textVerified);
                if(textVerified != null){
                    textVerified.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_UP){
                                initCBBonusesPage(true,true);
                            }
                            return true;
                        }
                    });
                }
                TextView textPayable = (TextView)getView().findViewById(R.id.textPayable);
                if(textPayable != null){
                    textPayable.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_UP){
                                initCBBonusesPage(true,true);
                            }
                            return true;
                        }
                    });
                }
                // The four main balances use the same sign-first format as the home page, so -0.5
                // shows as "-$0.50". The lifetime figure is formatted directly.
                if (accountBalance != null) {
                    double accountTotalD = accountBalance.getDouble("TotalBalance");
                    String accountTotal = "$" + String.format(Locale.US, "%.2f", accountTotalD);
                    if(accountTotalD < 0){
                        accountTotal="-$"+String.format(Locale.US, "%.2f",Math.abs(accountTotalD));
                    }
                    textBalance.setText(accountTotal);

                    double payableD = accountBalance.getDouble("PayableBalance");
                    String payable = "$" + String.format(Locale.US, "%.2f", payableD);
                    if(payableD < 0){
                        payable="-$"+String.format(Locale.US, "%.2f",Math.abs(payableD));
                    }
                    textPayable.setText(payable);

                    double verifiedD = accountBalance.getDouble("VerifiedBalance");
                    String verified = "$" + String.format(Locale.US, "%.2f", verifiedD);
                    if(verifiedD < 0){
                        verified="-$"+String.format(Locale.US, "%.2f",Math.abs(verifiedD));
                    }
                    textVerified.setText(verified);

                    double pendingD = accountBalance.getDouble("PendingBalance");
                    String pending = "$" + String.format(Locale.US, "%.2f", pendingD);
                    if(pendingD < 0){
                        pending="-$"+String.format(Locale.US, "%.2f",Math.abs(pendingD));
                    }
                    textPending.setText(pending);

                    double lifetimeD = accountBalance.getDouble("LifetimeCashBackBalance");
                    String lifetime = "$" + String.format(Locale.US, "%.2f", lifetimeD);
                    TextView lifetimeText = (TextView)getView().findViewById(R.id.lifetimePaidText);
                    lifetimeText.setText(lifetime);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks the session with validateLogin and opens a new CBBonuses page in its callback. A
     * logged-out result removes this fragment first, but the new page is still opened afterwards.
     */
    private void startCBBonuses(){
        controller.networkController.validateLogin("CBBonuses", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if(controller != null) {
                    if (!controller.getLoggedIn()) {

                        controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                    }
                }
                MyAccountFragmentController myFragment = new MyAccountFragmentController(controller,"CBBonuses");
                controller.openNewFragment(myFragment,"CBBonuses",false);
                controller.closeDrawer();
                return null;
            }
        });
    }

    // cash back and bonuses page
    private void initCBBonusesPage(boolean showCB, boolean showBonuses) {
        // Check token status
        controller.networkController.validateLogin("CBBonuses", new Callable<Void>() {
            // Runs after validateLogin. A logged-out session removes this fragment, and then, if
            // the view still exists, the balance cards and both activity tables are filled and
            // every link and tip is bound. showCB also asks the parent to scroll to the cash back
            // table.
            public Void call() throws Exception {

                // check if logged in
                if(controller != null && !controller.getLoggedIn()) {
                    controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                }

                // Only fill in the page while its view still exists
                if(getView() != null) {
                    // Each amount below follows one pattern: read an AccountBalance key, format it
                    // with two decimals in US style with the sign before the dollar sign, and
                    // write it only if its view exists. A missing key throws and skips every later
                    // amount, but the tables and links below are still set up.
                    try {
                        // Fill in the balances
                        JSONObject activityJSON = controller.accountInfo.getJSONObject("AccountBalance");
                        if(activityJSON != null) {
                            double pendingCB = activityJSON.getDouble("PendingCashBackBalance");

                            TextView pendingCBText = (TextView) getView().findViewById(R.id.pendingCBText);
                            if(pendingCBText != null) {
                                String pendingCBString = "$" + String.format(Locale.US, "%.2f", pendingCB);
                                if(pendingCB < 0)
                                    pendingCBString = "-$" + String.format(Locale.US, "%.2f", Math.abs(pendingCB));

                                pendingCBText.setText(pendingCBString);
                            }

                            // Bonus and cash back figures are read from separate keys, and each
                            // group also has its own total key further down, so the totals come
                            // from the server and are not summed here.
                            double PendingBonus = activityJSON.getDouble("BonusPending");

                            TextView pendingBonusText = (TextView) getView().findViewById(R.id.pendingBonusText);
                            if(pendingBonusText != null) {
                                String pendingBonusString = "$" + String.format(Locale.US, "%.2f", PendingBonus);
                                if(PendingBonus < 0)
                                    pendingBonusString = "-$" + String.format(Locale.US, "%.2f", Math.abs(PendingBonus));

                                pendingBonusText.setText(pendingBonusString);
                            }

                            double PendingAll = activityJSON.getDouble("PendingBalance");

                            TextView pendingTotalText = (TextView) getView().findViewById(R.id.totalPendingText);
                            if(pendingTotalText != null) {
                                String pendingTotalString = "$" + String.format(Locale.US, "%.2f", PendingAll);
                                if(PendingAll < 0)
                                    pendingTotalString = "-$" + String.format(Locale.US, "%.2f", Math.abs(PendingAll));

                                pendingTotalText.setText(pendingTotalString);
                            }

                            double VerifiedCB = activityJSON.getDouble("VerifiedCashBackBalance");

                            TextView verifiedCBText = (TextView) getView().findViewById(R.id.verifiedCBText);
                            if(verifiedCBText != null) {
                                String verifiedCBString = "$" + String.format(Locale.US, "%.2f", VerifiedCB);
                                if(VerifiedCB < 0)
                                    verifiedCBString = "-$" + String.format(Locale.US, "%.2f", Math.abs(VerifiedCB));

                                verifiedCBText.setText(verifiedCBString);
                            }

                            double VerifiedBonus = activityJSON.getDouble("BonusVerified");

                            TextView verifiedBonusText = (TextView) getView().findViewById(R.id.verifiedBonusText);
                            if(verifiedBonusText != null) {
                                String verifiedBonusString = "$" + String.format(Locale.US, "%.2f", VerifiedBonus);
                                if(VerifiedBonus < 0)
                                    verifiedBonusString = "-$" + String.format(Locale.US, "%.2f", Math.abs(VerifiedBonus));

                                verifiedBonusText.setText(verifiedBonusString);
                            }

                            double VerifiedAll = activityJSON.getDouble("VerifiedBalance");

                            TextView verifiedTotalText = (TextView) getView().findViewById(R.id.totalVerifiedText);
                            if(verifiedTotalText != null) {
                                String verifiedTotalString = "$" + String.format(Locale.US, "%.2f", VerifiedAll);
                                if(VerifiedAll < 0)
                                    verifiedTotalString = "-$" + String.format(Locale.US, "%.2f", Math.abs(VerifiedAll));

                                verifiedTotalText.setText(verifiedTotalString);
                            }

                            double PayableCB = activityJSON.getDouble("PayableCashBackBalance");

                            TextView payableCBText = (TextView) getView().findViewById(R.id.payableCBText);
                            if(payableCBText != null) {
                                String payableCBString = "$" + String.format(Locale.US, "%.2f", PayableCB);
                                if(PayableCB < 0)
                                    payableCBString = "-$" + String.format(Locale.US, "%.2f", Math.abs(PayableCB));

                                payableCBText.setText(payableCBString);
                            }

                            double PayableBonus = activityJSON.getDouble("PayableBonusBalance");

                            TextView payableBonusText = (TextView) getView().findViewById(R.id.payableBonusText);
                            if(payableBonusText != null) {
                                String payableBonusString = "$" + String.format(Locale.US, "%.2f", PayableBonus);
                                if(PayableBonus < 0)
                                    payableBonusString = "-$" + String.format(Locale.US, "%.2f", Math.abs(PayableBonus));

                                payableBonusText.setText(payableBonusString);
                            }

                            double PayableAll = activityJSON.getDouble("PayableBalance");

                            TextView payableTotalText = (TextView) getView().findViewById(R.id.totalPayableText);
                            if(payableTotalText != null) {
                                String payableTotalString = "$" + String.format(Locale.US, "%.2f", PayableAll);
                                if(PayableAll < 0)
                                    payableTotalString = "-$" + String.format(Locale.US, "%.2f", Math.abs(PayableAll));

                                payableTotalText.setText(payableTotalString);
                            }

                            double TotalCB = activityJSON.getDouble("TotalCashbackBalance");

                            TextView cbTotal = (TextView) getView().findViewById(R.id.totalCBText);
                            if(cbTotal != null) {
                                String cbTotalString = "$" + String.format(Locale.US, "%.2f", TotalCB);
                                if(TotalCB < 0)
                                    cbTotalString = "-$" + String.format(Locale.US, "%.2f", Math.abs(TotalCB));

                                cbTotal.setText(cbTotalString);
                            }

                            double TotalBonuses = activityJSON.getDouble("BonusBalance");

                            TextView bonusTotal = (TextView) getView().findViewById(R.id.totalBonusText);
                            if(bonusTotal != null) {
                                String bonusTotalString = "$" + String.format(Locale.US, "%.2f", TotalBonuses);
                                if(TotalBonuses < 0)
                                    bonusTotalString = "-$" + String.format(Locale.US, "%.2f", Math.abs(TotalBonuses));

                                bonusTotal.setText(bonusTotalString);
                            }

                            // TotalBalance is the same key that the home page and the balance
                            // summary show.
                            double total = activityJSON.getDouble("TotalBalance");

                            TextView balanceTotal = (TextView) getView().findViewById(R.id.totalText);
                            if(balanceTotal != null) {
                                String balanceTotalString = "$" + String.format(Locale.US, "%.2f", total);
                                if(total < 0)
                                    balanceTotalString = "-$" + String.format(Locale.US, "%.2f", Math.abs(total));

                                balanceTotal.setText(balanceTotalString);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Fill in the table rows
                    final TableLayout cbActivityTable = (TableLayout) getView().findViewById(R.id.cbActivityTable);
                    if(cbActivityTable != null) {
                        // Empty dates request the latest ten rows, and the header row of the table
                        // is kept.
                        getCBActivity(cbActivityTable, "", "");

                        // Scroll to the cash back table if requested
                        if (showCB)
                            cbActivityTable.getParent().requestChildFocus(cbActivityTable, cbActivityTable);
                    }

                    // The bonus table is filled the same way with its own service and progress
                    // bar.
                    final TableLayout bonusActivityTable = (TableLayout) getView().findViewById(R.id.bonusActivityTable);
                    if(bonusActivityTable != null)
                        getBonusActivity(bonusActivityTable, "", "");

                    SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
                    if(pullToRefresh != null) {
                        // scheme colors for animation
                        pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));

                        // Refreshing reloads both tables and fetches the balances again. The
                        // indicator stops at once while those requests continue in the background.
                        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                getCBActivity(cbActivityTable, "", "");
                                getBonusActivity(bonusActivityTable, "", "");
                                updateCBBonusesBalanceSection();
                                pullToRefresh.setRefreshing(false);
                            }
                        });
                    }

                    // Details
                    View shoppingTripsLink = getView().findViewById(R.id.myShoppingTripsLink);
                    if(shoppingTripsLink != null) {
                        shoppingTripsLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    startShoppingTrips();

                                return true;
                            }
                        });
                    }

                    View paymentsLink = getView().findViewById(R.id.paymentsLink);
                    if(paymentsLink != null) {
                        paymentsLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    startPaymentsPage();

                                return true;
                            }
                        });
                    }

                    View contactUsLink = getView().findViewById(R.id.contactUsLink);
                    if(contactUsLink != null) {
                        contactUsLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    // Open a popup dialog
                                    final Dialog dialog = new Dialog(view.getContext());
                                    // The contact dialog gets a transparent window background so
                                    // the layout's own shape shows. Cancel dismisses it, and
                                    // continue opens a web page and then dismisses it.
                                    dialog.setContentView(R.layout.contact_us_dialog);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    dialog.show();

                                    // setup cancel button listener
                                    dialog.findViewById(R.id.cancelButton).setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                            if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                                dialog.dismiss();

                                            return true;
                                        }
                                    });

                                    // setup continue button listener
                                    dialog.findViewById(R.id.continue_button).setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                                controller.initSimpleWeb("https://www.thriftly.example/contactus/");
                                                dialog.dismiss();
                                            }

                                            return true;
                                        }
                                    });
                                }

                                return true;
                            }
                        });
                    }

                    // CB and Bonus History
                    View cbHistoryLink = getView().findViewById(R.id.cbHistoryLink);
                    if(cbHistoryLink != null) {
                        cbHistoryLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                if(event.getAction() == MotionEvent.ACTION_UP)
                                    startCashBackHistory();

                                return true;
                            }
                        });
                    }
                    View bonusHistoryLink = getView().findViewById(R.id.bonusHistoryLink);
                    if(bonusHistoryLink != null) {
                        bonusHistoryLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                if(event.getAction() == MotionEvent.ACTION_UP)
                                    startAllBonusHistory();

                                return true;
                            }
                        });
                    }

                    // Each tip icon opens a bottom sheet whose text is written inline. The cash
                    // back and bonus table tips repeat the text of the matching card tips.
                    ImageView accountBalanceTip = getView().findViewById(R.id.accountBalanceTip);
                    if(accountBalanceTip != null) {
                        accountBalanceTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Account Balance: ",
                                            "A total of Payable, Verified and Pending Cash Back and Bonuses.")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView cashbackTip = getView().findViewById(R.id.cashbackTip);
                    if(cashbackTip != null) {
                        cashbackTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Cash Back: ", "Your cash back earnings that have not been requested yet.\n\nNote, it is normal for a Cash Back record not to appear in your account for up to 7 days from the purchase date, the time a store may take to notify Thriftly about the sale and associated Cash Back.")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView bonusTip = getView().findViewById(R.id.bonusTip);
                    if(bonusTip != null) {
                        bonusTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Bonus: ", "Status of all bonuses in your Thriftly Cash Back account. For more information on how the bonus programs work please see the FAQs")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView pendingTip = getView().findViewById(R.id.pendingTip);
                    if(pendingTip != null) {
                        pendingTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Pending: ",
                                            "Includes Cash Back purchases that we are waiting for the retailer to verify and Bonuses for which requirements haven't yet been met.\n\n(Most travel purchases will report as Pending until after travel has been completed.)")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView verifiedTip = getView().findViewById(R.id.verifiedTip);
                    if(verifiedTip != null) {
                        verifiedTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Verified: ", "Includes Cash Back and Bonuses for purchases that have been verified by the retailer. This balance will become Payable, i.e. available for withdrawal, once we receive commission from the retailer.")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView payableTip = getView().findViewById(R.id.payableTip);
                    if(payableTip != null) {
                        payableTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Payable: ", "Available for withdrawal via PayPal, Venmo, Check, Direct Deposit or eGift Card.")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView cbTableTip = getView().findViewById(R.id.cbTableTip);
                    if(cbTableTip != null) {
                        cbTableTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Cash Back: ", "Your cash back earnings that have not been requested yet.\n\nNote, it is normal for a Cash Back record not to appear in your account for up to 7 days from the purchase date, the time a store may take to notify Thriftly about the sale and associated Cash Back.")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView bonusTableTip = getView().findViewById(R.id.bonusTableTip);
                    if(bonusTableTip != null) {
                        bonusTableTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Bonus: ", "Status of all bonuses in your Thriftly Cash Back account. For more information on how the bonus programs work please see the FAQs")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }
                }
                return null;
            }
        });
    }

    /**
     * Checks the session and opens a new Profile page in the validateLogin callback. A logged-out
     * result removes this fragment first, but the profile page still opens.
     */
    private void startProfile() {
        // Check token status
        controller.networkController.validateLogin("Profile", new Callable<Void>() {
            public Void call() throws Exception {

                // check if logged in
                if(controller != null && !controller.getLoggedIn()) {
                    controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                }

                MyAccountFragmentController newFragment = new MyAccountFragmentController(controller, "Profile");
                controller.openNewFragment(newFragment, "Profile", false);
                controller.closeDrawer();
                return null;
            }
        });
    }

    private void initProfilePage() {

        // The whole profile page is drawn inside the validateLogin callback, so nothing is bound
        // until the login check completes.
        controller.networkController.validateLogin("Profile", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if(controller != null) {
                    if(!controller.getLoggedIn()) {
                        controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                    }
                }

                if(getView() != null) {
                    // Pulling to refresh calls the controller's updateProfilePage and stops the
                    // indicator immediately.
                    SwipeRefreshLayout pullToRefresh = getView().findViewById(R.id.swipeRefresh);
                    if (pullToRefresh != null) {
                        pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));
                        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            public void onRefresh() {

                                controller.updateProfilePage();
                                pullToRefresh.setRefreshing(false);
                            }
                        });
                    }

                    String userEmail = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext()).getString("UserEmail", "");

                    TextView emailTextView = (TextView) getView().findViewById(R.id.userEmailText);
                    if (emailTextView != null) {
                        // Same email rule as the balance page. An empty stored email for a
                        // logged-in member is fetched over the network, and no member-since view
                        // is passed.
                        if (userEmail != null && userEmail.equals("") && controller.getLoggedIn()) {
                            controller.networkController.getUserEmail(emailTextView, null, true);
                        } else {
                            emailTextView.setText(userEmail);
                        }
                    }

                    try {
                        TextView userPhoneText = (TextView) getView().findViewById(R.id.userPhoneText);
                        TextView updatePhoneText = (TextView) getView().findViewById(R.id.updatePhoneText);

                        if (userPhoneText != null) {
                            // JSONObject.getString turns a JSON null into the text "null", so an
                            // absent, null or "null" MobileNumber all count as no phone. The field
                            // then becomes a link to add one in the web profile, and the update
                            // link is hidden.
                            if(controller.accountInfo.has("MobileNumber") && controller.accountInfo.getString("MobileNumber") != null && !controller.accountInfo.getString("MobileNumber").equals("null")){
                                userPhoneText.setText(controller.accountInfo.getString("MobileNumber"));
                                updatePhoneText.setVisibility(View.VISIBLE);
                                updatePhoneText.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            // getBFUser supplies the token used as apptoken when
                                            // the profile web page opens.
                                            String bfUser = controller.networkController.getBFUser();
                                            controller.initSimpleWeb(controller.accountBaseUrl + "/member/profile?apptoken=" + bfUser);
                                        }
                                        // performClick runs for every touch event here, not only
                                        // on release.
                                        v.performClick();
                                        return true;
                                    }
                                });
                            } else {
                                userPhoneText.setText("Add phone via browser");
                                userPhoneText.setTextColor(Color.parseColor("#2196F3"));
                                updatePhoneText.setVisibility(View.INVISIBLE);

                                userPhoneText.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            String bfUser = controller.networkController.getBFUser();
                                            controller.initSimpleWeb(controller.accountBaseUrl + "/member/profile?apptoken=" + bfUser);
                                        }
                                        v.performClick();
                                        return true;
                                    }
                                });
                            }
                        }

                        if (getView() != null) {
                            // Colors are applied before the account status is known. The checked
                            // states are set later, in the status callback.
                            final SwitchCompat facebookSwitcher = ((SwitchCompat) getView().findViewById(R.id.facebookSwitch));
                            controller.setSwitchColors(facebookSwitcher);

                            final SwitchCompat googleSwitcher = ((SwitchCompat) getView().findViewById(R.id.googleSwitch));
                            controller.setSwitchColors(googleSwitcher);

                            final SwitchCompat appleSwitcher = ((SwitchCompat) getView().findViewById(R.id.appleSwitch));
                            controller.setSwitchColors(appleSwitcher);

                            // Without ExternalProviders or UserName, no provider states, password
                            // button, address row, switch or payments listeners are set up, and
                            // only the terminate row below is bound.
                            if (controller.accountInfo.has("ExternalProviders")) {
                                final JSONArray providers = controller.accountInfo.getJSONArray("ExternalProviders");

                                if (controller.accountInfo.has("UserName")) {
                                    // The account status request has to finish first, because
                                    // userAccountStatus decides whether the set-password button
                                    // appears and whether a provider may be disconnected.
                                    controller.networkController.getUserAccountStatus(controller.accountInfo.getString("UserName"), new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            final View passwordButton = getView().findViewById(R.id.setPasswordButton);
                                            // ProviderType 1, 2 and 3 map to facebookSwitch,
                                            // googleSwitch and appleSwitch. Each linked provider
                                            // turns its switch on and shows its email when one is
                                            // present. These setChecked calls run before the
                                            // change listeners below are attached, so they start
                                            // no sign-in and no disconnect.
                                            for (int i = 0; i < providers.length(); i++) {
                                                JSONObject provider = providers.getJSONObject(i);
                                                if (provider.getBoolean("HasProvider") && provider.getInt("ProviderType") == 1) {

                                                    SwitchCompat switcher = (SwitchCompat) getView().findViewById(R.id.facebookSwitch);
                                                    if (switcher != null) {
                                                        switcher.setChecked(true);
                                                        TextView emailTextView = (TextView) getView().findViewById(R.id.facebookAccount);
                                                        if (provider.has("email")) {
                                                            // An email stored as the text "null" falls back to a
                                                            // fixed label in normal type.
                                                            if (!provider.getString("email").equals("null")) {
                                                                emailTextView.setText(provider.getString("email"));

                                                                TextView connectWithText = (TextView) getView().findViewById(R.id.connectWithTextFB);
                                                                connectWithText.setVisibility(View.VISIBLE);
                                                            } else {
                                                                TextView connectWithText = (TextView) getView().findViewById(R.id.connectWithTextFB);
                                                                connectWithText.setVisibility(View.VISIBLE);

                                                                emailTextView.setText("Facebook");
                                                                emailTextView.setTypeface(null, Typeface.NORMAL);
                                                            }
                                                        }

                                                        // With the NeedsPassword status, which the
                                                        // disconnect messages below describe as needing a
                                                        // password first, any linked provider reveals the
                                                        // set-password button.
                                                        if (controller.networkController.userAccountStatus.equals("NeedsPassword")) {
                                                            passwordButton.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                } else if (provider.getBoolean("HasProvider") && provider.getInt("ProviderType") == 2) {

                                                    SwitchCompat switcher = (SwitchCompat) getView().findViewById(R.id.googleSwitch);
                                                    if (switcher != null) {
                                                        switcher.setChecked(true);
                                                        TextView emailTextView = (TextView) getView().findViewById(R.id.googleAccount);
                                                        if (provider.has("email")) {
                                                            emailTextView.setText(provider.getString("email"));

                                                            TextView connectWithText = (TextView) getView().findViewById(R.id.connectWithTextGoogle);
                                                            connectWithText.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                    if (controller.networkController.userAccountStatus.equals("NeedsPassword")) {
                                                        passwordButton.setVisibility(View.VISIBLE);
                                                    }
                                                } else if (provider.getBoolean("HasProvider") && provider.getInt("ProviderType") == 3) {

                                                    SwitchCompat switcher = (SwitchCompat) getView().findViewById(R.id.appleSwitch);
                                                    if (switcher != null) {
                                                        switcher.setChecked(true);
                                                        TextView emailTextView = (TextView) getView().findViewById(R.id.appleAccount);
                                                        if (provider.has("email")) {
                                                            emailTextView.setText(provider.getString("email"));

                                                            TextView connectWithText = (TextView) getView().findViewById(R.id.connectWithTextApple);
                                                            connectWithText.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                    if (controller.networkController.userAccountStatus.equals("NeedsPassword")) {
                                                        passwordButton.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                            String bfUser = controller.networkController.getBFUser();

                                            // Web profile URL carrying the token. The password
                                            // button opens it when the touch is released inside
                                            // the button.
                                            final String accountUrl = controller.accountBaseUrl + "/member/profile/?sourceapp=BeFrugalAndroid&apptoken=" + bfUser;

                                            // A touch that drags outside the view's bounds is not treated as a tap
                                            passwordButton.setOnTouchListener(new View.OnTouchListener() {
                                                // rect is taken on ACTION_DOWN in parent
                                                // coordinates, so each MOVE adds the view's left and
                                                // top to the view-relative touch position before
                                                // testing. For example, a view spanning 100 to 300
                                                // across with the finger at x 250 tests 350, which
                                                // is outside, so the release opens nothing.
                                                private Rect rect;
                                                boolean movedOutside = false;
                                                @Override
                                                public boolean onTouch(View v, MotionEvent event) {
                                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                        movedOutside = false;
                                                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                                                    }

                                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                                        if (!movedOutside)
                                                            controller.initSimpleWeb(accountUrl);
                                                        v.performClick();
                                                    }

                                                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                                                            movedOutside = true;
                                                        }
                                                    }

                                                    return true;
                                                }
                                            });

                                            // Uses the same drag test as the password button. A
                                            // release inside opens the address editor page.
                                            View addressRow = getView().findViewById(R.id.addressItem);
                                            if (addressRow != null) {
                                                addressRow.setOnTouchListener(new View.OnTouchListener() {
                                                    private Rect rect;
                                                    boolean movedOutside = false;

                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {
                                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                            movedOutside = false;
                                                            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                                                        }

                                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                                            if (!movedOutside)
                                                                startAddressPage();
                                                        }

                                                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                                            if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                                                                movedOutside = true;
                                                            }
                                                        }

                                                        // performClick runs for every event in this
                                                        // listener.
                                                        v.performClick();

                                                        return true;
                                                    }
                                                });
                                            }

                                            SwitchCompat googleSwitcher = ((SwitchCompat) getView().findViewById(R.id.googleSwitch));
                                            if (googleSwitcher != null) {
                                                // Turning the switch on starts the Google sign-in
                                                // activity, whose result returns to the controller
                                                // under RC_SIGN_IN. Turning it off either turns it
                                                // back on with an explanation when a password is
                                                // needed, or disconnects on a background thread and
                                                // hides the linked email rows.
                                                googleSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView,
                                                                                 boolean isChecked) {
                                                        if (isChecked) {
                                                            Intent signInIntent = controller.mGoogleSignInClient.getSignInIntent();
                                                            controller.startActivityForResult(signInIntent, controller.RC_SIGN_IN);
                                                        } else {
                                                            if (controller.networkController.userAccountStatus.equals("NeedsPassword")) {
                                                                googleSwitcher.setChecked(true);
                                                                BottomDialogFragment bottomDialogFragment = new BottomDialogFragment("Google Connect ", "To disconnect Google login, please set the account password above.");
                                                                bottomDialogFragment.show(controller.getSupportFragmentManager(),
                                                                        "Custom Bottom Sheet");
                                                            } else {
                                                                disassociateGoogle();
                                                                TextView emailTextView = (TextView) getView().findViewById(R.id.googleAccount);
                                                                emailTextView.setVisibility(View.GONE);

                                                                TextView connectWithText = (TextView) getView().findViewById(R.id.connectWithTextGoogle);
                                                                connectWithText.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    }
                                                });
                                            }

                                            SwitchCompat fbSwitcher = ((SwitchCompat) getView().findViewById(R.id.facebookSwitch));
                                            if (fbSwitcher != null) {
                                                // Turning the switch on goes through launchFBLogin,
                                                // which reloads the profile page once the link is
                                                // made. Turning it off follows the same password
                                                // rule as Google.
                                                fbSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView,
                                                                                 boolean isChecked) {
                                                        if (isChecked) {
                                                            launchFBLogin();
                                                        } else {
                                                            if(controller.networkController.userAccountStatus.equals("NeedsPassword")) {
                                                                fbSwitcher.setChecked(true);
                                                                BottomDialogFragment bottomDialogFragment = new BottomDialogFragment("Facebook Connect ", "To disconnect Facebook login, please set the account password above.");
                                                                bottomDialogFragment.show(controller.getSupportFragmentManager(),
                                                                        "Custom Bottom Sheet");
                                                            } else {
                                                                disassociateFacebook();
                                                                TextView emailTextView = (TextView) getView().findViewById(R.id.facebookAccount);
                                                                emailTextView.setVisibility(View.GONE);

                                                                TextView connectWithText = (TextView) getView().findViewById(R.id.connectWithTextFB);
                                                                connectWithText.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    }
                                                });
                                            }

                                            SwitchCompat appleSwitcher = ((SwitchCompat) getView().findViewById(R.id.appleSwitch));
                                            if (appleSwitcher != null) {
                                                // Turning the switch on calls the network
                                                // controller's loginApple. Turning it off follows
                                                // the same password rule and then disassociateApple.
                                                appleSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView,
                                                                                 boolean isChecked) {
                                                        if (isChecked) {
                                                            controller.networkController.loginApple();
                                                        } else {
                                                            if(controller.networkController.userAccountStatus.equals("NeedsPassword")) {
                                                                appleSwitcher.setChecked(true);
                                                                BottomDialogFragment bottomDialogFragment = new BottomDialogFragment("Apple Connect ", "To disconnect Apple login, please set the account password above.");
                                                                bottomDialogFragment.show(controller.getSupportFragmentManager(),
                                                                        "Custom Bottom Sheet");
                                                            } else {
                                                                disassociateApple();
                                                                TextView emailTextView = (TextView) getView().findViewById(R.id.appleAccount);
                                                                emailTextView.setVisibility(View.GONE);

                                                                TextView connectWithText = (TextView) getView().findViewById(R.id.connectWithTextApple);
                                                                connectWithText.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    }
                                                });
                                            }

                                            // Uses the same drag test. A release inside opens the
                                            // payments page.
                                            View paymentsLink = getView().findViewById(R.id.paymentsLink);
                                            if (paymentsLink != null) {
                                                paymentsLink.setOnTouchListener(new View.OnTouchListener() {
                                                    private Rect rect;
                                                    boolean movedOutside = false;

                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {
                                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                            movedOutside = false;
                                                            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                                                        }

                                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                                            if (!movedOutside)
                                                                startPaymentsPage();
                                                        }

                                                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                                            if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                                                                movedOutside = true;
                                                            }
                                                        }

                                                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                                            if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                                                                movedOutside = true;
                                                            }
                                                        }

                                                        return true;
                                                    }
                                                });
                                            }

                                            return null;
                                        }
                                    });
                                }
                            }

                            // Opens a confirmation dialog. The confirm button hands the dialog to
                            // callTerminateAccount, and both cancel controls only dismiss it.
                            getView().findViewById(R.id.terminateAccountItem).setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        final Dialog dialog = new Dialog(v.getContext());
                                        // The no-title feature is requested before setContentView,
                                        // which is the order Android requires for window features.
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        if (dialog.getWindow() != null)
                                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        dialog.setContentView(R.layout.terminate_account_dialog);
                                        dialog.show();

                                        View terminateButton = dialog.findViewById(R.id.terminateButton);
                                        terminateButton.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View layout, MotionEvent event) {
                                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                                    // The dialog itself is passed to
                                                    // callTerminateAccount.
                                                    controller.networkController.callTerminateAccount(dialog);
                                                }
                                                layout.performClick();
                                                return true;
                                            }
                                        });

                                        View cancelButton = dialog.findViewById(R.id.cancelButton);
                                        cancelButton.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View layout, MotionEvent event) {
                                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                                    dialog.dismiss();
                                                }
                                                layout.performClick();
                                                return true;
                                            }
                                        });

                                        View cancelDialog = dialog.findViewById(R.id.cancelDialog);
                                        cancelDialog.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View layout, MotionEvent event) {
                                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                                    dialog.dismiss();
                                                }
                                                layout.performClick();
                                                return true;
                                            }
                                        });
                                    }
                                    v.performClick();
                                    return true;
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        });
    }

    /**
     * Checks the session and then opens a new Payments page. A logged-out result removes this
     * fragment before the new page opens.
     */
    private void startPaymentsPage() {

        controller.networkController.validateLogin("ShoppingTrips", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if(controller != null) {
                    if(!controller.getLoggedIn()) {
                        controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                    }
                }

                MyAccountFragmentController paymentsFragmentController = new MyAccountFragmentController(controller, "Payments");
                controller.openNewFragment(paymentsFragmentController, "Payments", false);
                controller.closeDrawer();

                return null;
            }
        });
    }

    private void initPaymentsPage() {
        // Drawing waits for getAddressInfo, because the page needs controller.addressInfo for the
        // no-address prompt as well as the balances from accountInfo. A null addressInfo leaves
        // the page undrawn, with no listeners attached.
        controller.networkController.getAddressInfo("Payments", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (getView() != null) {
                    if (controller.addressInfo == null) {
                        return null;
                    }
                    // Spinning the refresh icon if sync is currently in process
                    if (controller.currentlySyncing) {
                        View v = getView().findViewById(R.id.syncingView);
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                            ImageView syncingRotate = (ImageView) getView().findViewById(R.id.syncingRotate);
                            // Same endless 3000 ms rotation as the home sync icon.
                            Animation rotate = new RotateAnimation(
                                    0, 360,
                                    Animation.RELATIVE_TO_SELF,
                                    .5f,
                                    Animation.RELATIVE_TO_SELF,
                                    .5f);
                            rotate.setRepeatCount(Animation.INFINITE);
                            rotate.setDuration(3 * 1000);
                            syncingRotate.startAnimation(rotate);
                        }
                    }

                    SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
                    if (pullToRefresh != null) {
                        pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));
                        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                // updatePaymentsPage fetches on its own thread, so the indicator
                                // stops before the numbers change.
                                updatePaymentsPage();
                                pullToRefresh.setRefreshing(false);
                            }
                        });
                    }

                    View payoutHistoryLink = getView().findViewById(R.id.payoutHistoryLink);
                    if (payoutHistoryLink != null) {
                        payoutHistoryLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    String bfUser = controller.networkController.getBFUser();
                                    // The #payment-history-vscroll anchor points the web page at
                                    // its payment history.
                                    controller.initSimpleWeb(controller.accountBaseUrl + "/member/payment/?apptoken=" + bfUser + "#payment-history-vscroll");
                                }
                                view.performClick();
                                return true;
                            }
                        });
                    }
                    View eGiftCardLink = getView().findViewById(R.id.eGiftCardLink);
                    if (eGiftCardLink != null) {
                        eGiftCardLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    String bfUser = controller.networkController.getBFUser();
                                    controller.initSimpleWeb(controller.accountBaseUrl + "/member/payments/giftcard?apptoken=" + bfUser);
                                }
                                view.performClick();
                                return true;
                            }
                        });
                    }
                    // The payable cash back card opens cash back history, the payable bonus card
                    // opens bonus history, and the total card opens the cash back and bonus page.
                    View payableCBView = (View) getView().findViewById(R.id.payableCBView);
                    if (payableCBView != null) {
                        payableCBView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    startCashBackHistory();
                                }
                                return true;
                            }
                        });
                    }
                    View payableBonusView = (View) getView().findViewById(R.id.payableBonusView);
                    if (payableBonusView != null) {
                        payableBonusView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    startAllBonusHistory();
                                }
                                return true;
                            }
                        });
                    }
                    View totalPayableView = (View) getView().findViewById(R.id.totalPayableView);
                    if (totalPayableView != null) {
                        totalPayableView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    startCBBonuses();
                                }
                                return true;
                            }
                        });
                    }
                    // Bolding the payment methods in the request text
                    String payBalanceText = "Choose among " + "Check, PayPal, Direct Deposit or Gift Card" + " payment";
                    int startSpan = payBalanceText.indexOf("Check, PayPal, Direct Deposit or Gift Card");
                    int endSpan = startSpan + "Check, PayPal, Direct Deposit or Gift Card".length();
                    Spannable spanRange = new SpannableStringBuilder(payBalanceText);
                    spanRange.setSpan(new StyleSpan(Typeface.BOLD), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    View requestButton = getView().findViewById(R.id.requestButton);
                    if (requestButton != null) {
                        requestButton.setOnTouchListener(new View.OnTouchListener() {
                            boolean movedOutside = false;
                            private Rect rect;
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                                    movedOutside = false;
                                    rect=new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                                }
                                // A release opens the web payment request page with the token.
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    String bfUser = controller.networkController.getBFUser();
                                    controller.initSimpleWeb(controller.accountBaseUrl + "/member/payment/?apptoken=" + bfUser);
                                }
                                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                                    if (!rect.contains(view.getLeft()+(int)motionEvent.getX(),view.getTop()+(int)motionEvent.getY())) {
                                        movedOutside = true;
                                    }
                                }
                                view.performClick();
                                return true;
                            }
                        });
                    }

                    // Prompting for an address if the member has none
                    try {
                        // Both the first name and the first address line must be empty or the text
                        // "null" before the member is asked to add an address. getString throws
                        // when a key is absent, and that skips the prompt.
                        if ((controller.addressInfo.getString("FirstName").equals("null") || controller.addressInfo.getString("FirstName").isEmpty()) &&
                                (controller.addressInfo.getString("AddressLine1").equals("null") || controller.addressInfo.getString("AddressLine1").isEmpty())) {

                            // The dialog lives on the controller activity. Its link dismisses it
                            // and opens the address editor, and its cancel control only dismisses
                            // it.
                            final Dialog dialog = new Dialog(controller);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setContentView(R.layout.no_address_dialog);
                            dialog.show();
                            TextView goToAddressLink = dialog.findViewById(R.id.goToAddressLink);
                            if (goToAddressLink != null) {
                                goToAddressLink.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                            dialog.dismiss();
                                            startAddressPage();
                                        }
                                        view.performClick();
                                        return true;
                                    }
                                });
                            }

                            View cancelDialog = dialog.findViewById(R.id.cancelDialog);
                            if (cancelDialog != null) {
                                cancelDialog.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                            dialog.dismiss();
                                        }
                                        view.performClick();
                                        return true;
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Finally updating all the account balance
                    try {
                        // The three payable amounts use a ternary form of the same sign-first
                        // format, so -12 shows as "-$12.00". Each one is read only if its view
                        // exists.
                        JSONObject accountBalance = controller.accountInfo.getJSONObject("AccountBalance");
                        TextView textPayableCashBack = (TextView) getView().findViewById(R.id.textPayableCashBack);
                        if (textPayableCashBack != null) {
                            double payableCashBack = accountBalance.getDouble("PayableCashBackBalance");
                            String payableCashBackString = "$" + String.format(Locale.US, "%.2f", payableCashBack);
                            textPayableCashBack.setText(payableCashBack < 0 ? "-$" + String.format(Locale.US, "%.2f", Math.abs(payableCashBack)) : payableCashBackString);
                        }
                        TextView textPayableBonuses = (TextView) getView().findViewById(R.id.textPayableBonuses);
                        if (textPayableBonuses != null) {
                            double payableBonus = accountBalance.getDouble("PayableBonusBalance");
                            String payableBonusString = "$" + String.format(Locale.US, "%.2f", payableBonus);
                            textPayableBonuses.setText(payableBonus < 0 ? "-$" + String.format(Locale.US, "%.2f", Math.abs(payableBonus)) : payableBonusString);
                        }
                        TextView textTotalPayable = (TextView) getView().findViewById(R.id.textTotalPayable);
                        if (textTotalPayable != null) {
                            double payableBalance = accountBalance.getDouble("PayableBalance");
                            String payableBalanceString = "$" + String.format(Locale.US, "%.2f", payableBalance);
                            textTotalPayable.setText(payableBalance < 0 ? "-$" + String.format(Locale.US, "%.2f", Math.abs(payableBalance)) : payableBalanceString);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Refreshes the payable figures. getAccountInfoInline blocks on this background thread, and
     * then the three texts are updated on the UI thread, with getView checked again because the
     * page may have been left during the request.
     */
    private void updatePaymentsPage() {
        new Thread(() -> {
            controller.networkController.getAccountInfoInline();
            controller.runOnUiThread(() -> {
                try {
                    JSONObject accountBalance = controller.accountInfo.getJSONObject("AccountBalance");
                    if (getView() != null) {
                        TextView textPayableCashBack = (TextView) getView().findViewById(R.id.textPayableCashBack);
                        if (textPayableCashBack != null) {
                            double payableCashBack = accountBalance.getDouble("PayableCashBackBalance");
                            String payableCashBackString = "$" + String.format(Locale.US, "%.2f", payableCashBack);
                            textPayableCashBack.setText(payableCashBack < 0 ? "-$" + String.format(Locale.US, "%.2f", Math.abs(payableCashBack)) : payableCashBackString);
                        }
                        TextView textPayableBonuses = (TextView) getView().findViewById(R.id.textPayableBonuses);
                        if (textPayableBonuses != null) {
                            double payableBonus = accountBalance.getDouble("PayableBonusBalance");
                            String payableBonusString = "$" + String.format(Locale.US, "%.2f", payableBonus);
                            textPayableBonuses.setText(payableBonus < 0 ? "-$" + String.format(Locale.US, "%.2f", Math.abs(payableBonus)) : payableBonusString);
                        }
                        TextView textTotalPayable = (TextView) getView().findViewById(R.id.textTotalPayable);
                        if (textTotalPayable != null) {
                            double payableBalance = accountBalance.getDouble("PayableBalance");
                            String payableBalanceString = "$" + String.format(Locale.US, "%.2f", payableBalance);
                            textTotalPayable.setText(payableBalance < 0 ? "-$" + String.format(Locale.US, "%.2f", Math.abs(payableBalance)) : payableBalanceString);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }).start();
    }

    /**
     * Checks the session and then opens the shopping trips page as a new instance.
     */
    private void startShoppingTrips() {
        controller.networkController.validateLogin("ShoppingTrips", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (controller != null && !controller.getLoggedIn()) {
                    controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                }
                MyAccountFragmentController fragment = new MyAccountFragmentController(controller, "ShoppingTrips");
                controller.openNewFragment(fragment, "ShoppingTrips", false);
                controller.closeDrawer();
                return null;
            }
        });
    }

    private void initShoppingTripsPage(boolean refreshCall) {
        // Fills the recent trips table after validateLogin. Without dates, getShoppingTrips
        // requests the newest twelve, and see-all opens the date-range page.
        controller.networkController.validateLogin("ShoppingTrips", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (controller != null && !controller.getLoggedIn()) {
                    controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                }
                if (getView() != null) {
                    SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
                    if (pullToRefresh != null) {
                        pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));
                        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                // Refreshing reloads the table with empty dates, keeping the
                                // twelve-trip limit.
                                getShoppingTrips((TableLayout) getView().findViewById(R.id.tripsTable), "", "");
                                pullToRefresh.setRefreshing(false);
                            }
                        });
                    }

                    ImageView shoppingTripsTooltip = (ImageView) getView().findViewById(R.id.shoppingTripsTooltip);
                    if (shoppingTripsTooltip != null) {
                        shoppingTripsTooltip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    BottomDialogFragment bottomSheetDialog = new BottomDialogFragment("Shopping Trips : ", getString(R.string.tooltip_shoppingtrips));
                                    bottomSheetDialog.show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");
                                }
                                return true;
                            }
                        });
                    }

                    // The first load happens before see-all is bound, so the table fills while the
                    // button is wired.
                    getShoppingTrips((TableLayout)getView().findViewById(R.id.tripsTable), "", "");
                    View seeAllButton = (View)getView().findViewById(R.id.seeAllButton);
                    if (seeAllButton != null) {
                        seeAllButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    startAllTrips();
                                }
                                return true;
                            }
                        });
                    }
                }
                return null;
            }
        });
    }

    /**
     * Checks the login flag directly instead of going through validateLogin, then opens the
     * autofill home page.
     */
    private void startAutofillHome() {
        if (controller != null && !controller.getLoggedIn()) {
            controller.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        MyAccountFragmentController fragment = new MyAccountFragmentController(controller, "Autofill");
        controller.openNewFragment(fragment, "Autofill", false);
        controller.closeDrawer();
    }

    /**
     * Binds the shipping and billing rows, the autofill switch and the data-safety dialog. A
     * logged-out session removes this fragment first.
     */
    private void initAutofillHome() {
        if (controller != null && !controller.getLoggedIn()) {
            controller.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if (getView() != null) {
            View shippingItem = (View)getView().findViewById(R.id.shippingItem);
            if (shippingItem != null) {
                shippingItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            startAutofillAddressesPage("Shipping");
                        }
                        return true;
                    }
                });
            }
            View billingItem = (View)getView().findViewById(R.id.billingItem);
            if (billingItem != null) {
                billingItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            startAutofillAddressesPage("Billing");
                        }
                        return true;
                    }
                });
            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
            // Autofill counts as enabled until the member turns it off.
            boolean autofillEnabled = prefs.getBoolean("AutofillEnabled", true);
            SwitchCompat autofillSwitch = (SwitchCompat) getView().findViewById(R.id.autofillSwitch);
            controller.setSwitchColors(autofillSwitch);
            // setChecked runs before the listener is attached, so drawing the page does not write
            // the preference again. Later toggles save the flag and update the label.
            autofillSwitch.setChecked(autofillEnabled);
            TextView autofillSwitchText = (TextView) getView().findViewById(R.id.autofillSwitchText);
            if (autofillSwitchText != null) {
                if (autofillEnabled) autofillSwitchText.setText("Autofill Enabled");
                else autofillSwitchText.setText("Autofill Disabled");
            }
            if (autofillSwitch != null) {
                autofillSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("AutofillEnabled", isChecked);
                        editor.apply();
                        if (isChecked) {
                            autofillSwitchText.setText("Autofill Enabled");
                        }
                        else {
                            autofillSwitchText.setText("Autofill Disabled");
                        }
                    }
                });
            }

            // Opens a cancelable dialog about how data is kept. Its cancel button only dismisses
            // it.
            View safeDataLink = (View)getView().findViewById(R.id.safeDataLink);
            safeDataLink.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        final Dialog safeDialog = new Dialog(view.getContext());
                        safeDialog.setContentView(R.layout.safe_data_dialog);
                        safeDialog.setCancelable(true);
                        safeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        safeDialog.show();

                        View cancelButton = safeDialog.findViewById(R.id.cancelButton);
                        if (cancelButton != null) {
                            cancelButton.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                        safeDialog.dismiss();
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The address type travels as a suffix of the page name, for example
     * "AutofillAddressesShipping", and onStart strips the prefix off again.
     */
    private void startAutofillAddressesPage(String addressType) {
        if (controller != null && !controller.getLoggedIn()) {
            controller.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        MyAccountFragmentController fragment = new MyAccountFragmentController(controller, "AutofillAddresses" + addressType);
        controller.openNewFragment(fragment, "AutofillAddresses" + addressType, false);
        controller.closeDrawer();
    }

    /**
     * Lists the saved autofill addresses of one type, with the default first, and binds add, edit,
     * remove and default controls. Addresses are stored as JSON strings in a SharedPreferences
     * string set per type.
     */
    private void initAutofillAddressesPage(String addressType) {
        if (getView() != null) {
            TextView title = (TextView) getView().findViewById(R.id.title);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
            Set<String> savedAddresses = null;

            // Shipping is matched ignoring case, and any other type reads the billing set.
            if (addressType.equalsIgnoreCase("shipping")) {
                savedAddresses = prefs.getStringSet("ShippingAddresses", null);
            } else {
                savedAddresses = prefs.getStringSet("BillingAddresses", null);
            }

            if (savedAddresses == null) {
                //check the old format
                savedAddresses = prefs.getStringSet("AutoFillAddresses", null);

                // Moves the single list of the old format into both new keys and deletes the old
                // key, so later loads take the new path. The local set still holds the old list
                // for this drawing.
                if (savedAddresses != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putStringSet("ShippingAddresses", savedAddresses);
                    editor.putStringSet("BillingAddresses", savedAddresses);
                    editor.remove("AutoFillAddresses");
                    editor.apply();
                }
            }

            // A new list for this drawing, so resetDefaults only touches rows that are currently
            // on screen.
            defaultButtons = new ArrayList<>();
            // Only the exact text "Shipping" takes the shipping branch. Everything else is drawn
            // as billing.
            if (addressType.equals("Shipping")) {
                title.setText("Shipping Addresses");

                String defaultShipping = prefs.getString("DefaultShipping", "");

                LinearLayout addressesContainer = (LinearLayout) getView().findViewById(R.id.addressesContainer);
                // Removes rows from any earlier drawing before rebuilding.
                addressesContainer.removeAllViews();

                //load saved addresses
                if (savedAddresses != null) {
                    ArrayList<JSONObject> addresses = new ArrayList<>();

                    for (String savedAddress : savedAddresses) {
                       try {
                           JSONObject address = new JSONObject(savedAddress);

                           // Addresses tagged with another account's email are skipped, and
                           // untagged addresses are shown for every account.
                           String user = address.has("User") ? address.getString("User") : "";

                           if (!user.equals(prefs.getString("UserEmail", "")) && !user.isEmpty())
                                continue;

                           if (address.has("ID")) {
                               // place the current active address at the top
                               if (address.getString("ID").equalsIgnoreCase(defaultShipping)) {
                                   // Inserting at index 0 puts the default first. The others
                                   // follow the iteration order of the stored set, which the set
                                   // does not define.
                                   addresses.add(0, address);
                                   continue;
                               }
                           }

                           addresses.add(address);
                       } catch (Exception ex) {
                           ex.printStackTrace();
                       }
                    }

                    // Each address becomes display text and then a row view with default, edit and
                    // remove controls.
                    for (int i = 0; i < addresses.size(); i++) {
                        JSONObject address = addresses.get(i);

                        String addressString = getAddressString(address);

                        View addressLayout = createAddressLayout(addressesContainer, addressString, address, addressType);

                        addressesContainer.addView(addressLayout);
                    }
                }
            } else {
                // Billing mirrors the shipping branch, using DefaultBilling to choose the row
                // shown first.
                title.setText("Billing Addresses");

                String defaultBilling = prefs.getString("DefaultBilling", "");

                LinearLayout addressesContainer = (LinearLayout) getView().findViewById(R.id.addressesContainer);
                addressesContainer.removeAllViews();

                //load saved addresses
                if (savedAddresses != null) {
                    ArrayList<JSONObject> addresses = new ArrayList<>();

                    for (String savedAddress : savedAddresses) {
                        try {
                            JSONObject address = new JSONObject(savedAddress);

                            String user = address.has("User") ? address.getString("User") : "";

                            if (!user.equals(prefs.getString("UserEmail", "")) && !user.isEmpty())
                                continue;

                            if (address.has("ID")) {
                                // place the current active address at the top
                                if (address.getString("ID").equalsIgnoreCase(defaultBilling)) {
                                    addresses.add(0, address);
                                    continue;
                                }
                            }

                            addresses.add(address);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    for (int i = 0; i < addresses.size(); i++) {
                        JSONObject address = addresses.get(i);

                        String addressString = getAddressString(address);

                        View addressLayout = createAddressLayout(addressesContainer, addressString, address, addressType);

                        addressesContainer.addView(addressLayout);
                    }
                }
            }



            View addAddressView = getView().findViewById(R.id.addAddressView);

            if (addAddressView != null) {
                // Adding opens the controller's add-address screen with no address and this type.
                addAddressView.setOnTouchListener((v,event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        controller.initAddAddress(null, addressType);
                    }

                    return true;
                });
            }

            // Binds the same data-safety dialog as the autofill home page.
            getView().findViewById(R.id.safeDataLink).setOnTouchListener((v,event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final Dialog dialog = new Dialog(v.getContext());
                    dialog.setContentView(R.layout.safe_data_dialog);
                    dialog.setCancelable(true);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    View cancelButton = dialog.findViewById(R.id.cancelButton);

                    if (cancelButton != null) {
                        cancelButton.setOnTouchListener((cancelView,cancelEvent) -> {
                            if (cancelEvent.getAction() == MotionEvent.ACTION_UP) {
                                dialog.dismiss();
                            }

                            return true;
                        });
                    }
                }

                return true;
            });
        }
    }

    /**
     * Checks the session and then opens the date-range trips page.
     */
    private void startAllTrips() {
        controller.networkController.validateLogin("AllTrips", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (controller != null && !controller.getLoggedIn()) {
                    controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                }

                MainFragment newFragment = new MyAccountFragmentController(controller,"AllTrips");
                controller.openNewFragment(newFragment, "AllTrips", false);
                controller.closeDrawer();

                return null;
            }
        });

    }

    private void initAllTrips() {
        // Shows trips between two chosen dates, defaulting to the last month. The start picker
        // cannot pass today, and the end picker cannot go before the chosen start.
        controller.networkController.validateLogin("AllTrips", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (controller != null && !controller.getLoggedIn()) {
                    controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                }
                if (getView() != null) {
                    final Calendar currentCal = Calendar.getInstance();

                    final String endDate = formatDate(currentCal);

                    Calendar startDateCal = Calendar.getInstance();

                    // Calendar.add moves back one calendar month and clamps the day, so day 31
                    // becomes the last day of a shorter previous month.
                    startDateCal.add(Calendar.MONTH, -1);

                    final String startDate = formatDate(startDateCal);

                    // Both ends are stored in milliseconds for the picker limits below.
                    currentSelectedStartDate = startDateCal.getTimeInMillis();
                    currentSelectedEndDate = currentCal.getTimeInMillis();

                    final TextView startDateText = (TextView) getView().findViewById(R.id.startDate);

                    if (startDateText != null) {
                        startDateText.setText(startDate);
                    }

                    final TextView endDateText = (TextView) getView().findViewById(R.id.endDate);

                    if (endDateText != null) {
                        endDateText.setText(endDate);
                    }

                    final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);

                    if (pullToRefresh != null) {
                        pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));

                        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                // Refreshing reuses the dates currently shown in the two text
                                // views.
                                getShoppingTrips((TableLayout) getView().findViewById(R.id.tripsTable),startDateText.getText().toString(),endDateText.getText().toString());

                                pullToRefresh.setRefreshing(false);
                            }
                        });
                    }

                    final View startDateCalView = getView().findViewById(R.id.startDateCalendar);

                    if (startDateCalView != null) {
                        startDateCalView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                            //"MM/dd/yyyy"
                                            final String selectedDate = (month + 1) + "/" + dayOfMonth + "/" + year;

                                            // DatePicker months start at 0, so the text is built
                                            // with month + 1 and no zero padding, matching
                                            // formatDate.
                                            startDateText.setText(selectedDate);

                                            Calendar cal = Calendar.getInstance();

                                            cal.set(year, month, dayOfMonth);

                                            // Also stored in milliseconds so the end picker can
                                            // refuse earlier days.
                                            currentSelectedStartDate = cal.getTimeInMillis();
                                        }
                                    };

                                    DatePickerDialog datePicker;
                                    // The picker opens on the date shown. Text such as "3/5/Y"
                                    // splits into month 3, day 5 and year Y, and the month is
                                    // lowered by one for DatePicker. Text that does not split into
                                    // three numbers falls back to the default start date.
                                    String startDateString = startDateText.getText().toString();
                                    String[] startDateParts = startDateString.split("/");

                                    try {
                                        datePicker = new DatePickerDialog(
                                                v.getContext(), onDateSet,
                                                Integer.parseInt(startDateParts[2]), Integer.parseInt(startDateParts[0]) - 1,
                                                Integer.parseInt(startDateParts[1]));
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        datePicker = new DatePickerDialog(
                                                v.getContext(), onDateSet, startDateCal.get(Calendar.YEAR), startDateCal.get(Calendar.MONTH), startDateCal.get(Calendar.DAY_OF_MONTH));
                                    }

                                    // No start later than the current moment can be picked.
                                    datePicker.getDatePicker().setMaxDate(new Date().getTime());

                                    datePicker.show();
                                }

                                return true;
                            }
                        });
                    }

                    final View endDateCalView = getView().findViewById(R.id.endDateCalendar);

                    if (endDateCalView != null) {
                        endDateCalView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                            final String selectedDate = (month + 1) + "/" + dayOfMonth + "/" + year;

                                            endDateText.setText(selectedDate);

                                            Calendar cal = Calendar.getInstance();

                                            cal.set(year, month, dayOfMonth);

                                            currentSelectedEndDate = cal.getTimeInMillis();
                                        }
                                    };

                                    DatePickerDialog datePicker;
                                    String endDateString = endDateText.getText().toString();
                                    String[] endDateParts = endDateString.split("/");

                                    try {
                                        datePicker = new DatePickerDialog(
                                                v.getContext(), onDateSet,
                                                Integer.parseInt(endDateParts[2]), Integer.parseInt(endDateParts[0]) - 1,
                                                Integer.parseInt(endDateParts[1]));
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        datePicker = new DatePickerDialog(
                                                v.getContext(), onDateSet, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
                                    }

                                    // The end cannot be before the chosen start. -1 means no start
                                    // was recorded, and then no limit is set.
                                    if (currentSelectedStartDate != -1) {
                                        datePicker.getDatePicker().setMinDate(currentSelectedStartDate);
                                    }

                                    datePicker.show();
                                }

                                return true;
                            }
                        });
                    }

                    // Go runs the query with the two texts as they stand.
                    View goButton = getView().findViewById(R.id.goButton);

                    if (goButton != null) {
                        goButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    getShoppingTrips((TableLayout)getView().findViewById(R.id.tripsTable), startDateText.getText().toString(), endDateText.getText().toString());
                                }

                                return true;
                            }
                        });
                    }

                    // The first load uses the one-month default range. Because a start date is
                    // given, there is no count limit, and load-more appears once more than 40 rows
                    // return.
                    getShoppingTrips((TableLayout)getView().findViewById(R.id.tripsTable), startDateText.getText().toString(), endDateText.getText().toString());
                }

                return null;
            }
        });
    }

    /**
     * Opens the cash back history page directly, with no login check.
     */
    private void startCashBackHistory() {
        MainFragment newFragment = new MyAccountFragmentController(controller,"CBHistory");
        controller.openNewFragment(newFragment, "CBHistory", false);
        controller.closeDrawer();
    }

    /**
     * Same date-range pattern as initAllTrips but one year back, with no limits on the pickers and
     * no stored milliseconds. Cash back activity is loaded into cbHistoryTable.
     */
    private void initCBHistory() {
        if (getView() != null) {
            Calendar currentCal = Calendar.getInstance();

            final String endDate = formatDate(currentCal);

            Calendar startDateCal = Calendar.getInstance();

            // One year before today. This becomes the initial start date and the picker fallback.
            startDateCal.add(Calendar.YEAR, -1);

            final String startDate = formatDate(startDateCal);

            final TextView startDateText = (TextView) getView().findViewById(R.id.startDate);

            if (startDateText != null) {
                startDateText.setText(startDate);
            }

            final TextView endDateText = (TextView) getView().findViewById(R.id.endDate);

            if (endDateText != null) {
                endDateText.setText(endDate);
            }

            final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);

            if (pullToRefresh != null) {
                pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));

                pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getCBActivity((TableLayout) getView().findViewById(R.id.cbHistoryTable), startDateText.getText().toString(), endDateText.getText().toString());

                        pullToRefresh.setRefreshing(false);
                    }
                });
            }

            View startDateCalView = getView().findViewById(R.id.startDateCalendar);

            if (startDateCalView != null) {
                startDateCalView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    //"MM/dd/yyyy"
                                    final String selectedDate = (month + 1) + "/" + dayOfMonth + "/" + year;

                                    startDateText.setText(selectedDate);
                                }
                            };

                            DatePickerDialog datePicker;
                            // Parses the shown date the same way as the trips page, and falls back
                            // to the default start if parsing fails.
                            String startDateString = startDateText.getText().toString();
                            String[] startDateParts = startDateString.split("/");

                            try {
                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet,
                                        Integer.parseInt(startDateParts[2]), Integer.parseInt(startDateParts[0]) - 1,
                                        Integer.parseInt(startDateParts[1]));
                            } catch (Exception e) {
                                e.printStackTrace();

                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet, startDateCal.get(Calendar.YEAR), startDateCal.get(Calendar.MONTH), startDateCal.get(Calendar.DAY_OF_MONTH));
                            }

                            datePicker.show();
                        }

                        return true;
                    }
                });
            }

            View endDateCalView = getView().findViewById(R.id.endDateCalendar);

            if (endDateCalView != null) {
                endDateCalView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    final String selectedDate = (month + 1) + "/" + dayOfMonth + "/" + year;

                                    endDateText.setText(selectedDate);
                                }
                            };

                            DatePickerDialog datePicker;
                            String endDateString = endDateText.getText().toString();
                            String[] endDateParts = endDateString.split("/");

                            try {
                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet,
                                        Integer.parseInt(endDateParts[2]), Integer.parseInt(endDateParts[0]) - 1,
                                        Integer.parseInt(endDateParts[1]));
                            } catch (Exception e) {
                                e.printStackTrace();

                                // A date that cannot be parsed opens the end picker on today.
                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
                            }

                            datePicker.show();
                        }

                        return true;
                    }
                });
            }

            View goButton = getView().findViewById(R.id.goButton);

            if (goButton != null) {
                goButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            getCBActivity((TableLayout)getView().findViewById(R.id.cbHistoryTable), startDateText.getText().toString(), endDateText.getText().toString());
                        }

                        return true;
                    }
                });
            }

            // The initial load covers the default year and has no row limit.
            getCBActivity((TableLayout)getView().findViewById(R.id.cbHistoryTable), startDateText.getText().toString(), endDateText.getText().toString());
        }
    }

    /**
     * Opens the bonus history page directly, with no login check.
     */
    private void startAllBonusHistory() {
        MainFragment newFragment = new MyAccountFragmentController(controller,"BonusHistory");
        controller.openNewFragment(newFragment, "BonusHistory", false);
        controller.closeDrawer();
    }

    /**
     * Bonus version of the one-year history page. It reads bonus activity into the table with the
     * cbHistoryTable id and uses the bonus progress bar.
     */
    private void initAllBonusHistory() {
        if (getView() != null) {
            Calendar currentCal = Calendar.getInstance();

            final String endDate = formatDate(currentCal);

            Calendar startDateCal = Calendar.getInstance();

            startDateCal.add(Calendar.YEAR, -1);

            final String startDate = formatDate(startDateCal);

            final TextView startDateText = (TextView) getView().findViewById(R.id.startDate);

            if (startDateText != null) {
                startDateText.setText(startDate);
            }

            final TextView endDateText = (TextView) getView().findViewById(R.id.endDate);

            if (endDateText != null) {
                endDateText.setText(endDate);
            }

            final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);

            if (pullToRefresh != null) {
                pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));

                // Clears any refresh indicator left on before the listener is attached.
                pullToRefresh.setRefreshing(false);

                pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getBonusActivity((TableLayout) getView().findViewById(R.id.cbHistoryTable), startDateText.getText().toString(), endDateText.getText().toString());

                        pullToRefresh.setRefreshing(false);
                    }
                });
            }

            View startDateCalView = getView().findViewById(R.id.startDateCalendar);

            if (startDateCalView != null) {
                startDateCalView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    //"MM/dd/yyyy"
                                    final String selectedDate = (month + 1) + "/" + dayOfMonth + "/" + year;

                                    startDateText.setText(selectedDate);
                                }
                            };

                            DatePickerDialog datePicker;
                            String startDateString = startDateText.getText().toString();
                            String[] startDateParts = startDateString.split("/");

                            try {
                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet,
                                        Integer.parseInt(startDateParts[2]), Integer.parseInt(startDateParts[0]) - 1,
                                        Integer.parseInt(startDateParts[1]));
                            } catch (Exception e) {
                                e.printStackTrace();

                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet, startDateCal.get(Calendar.YEAR), startDateCal.get(Calendar.MONTH), startDateCal.get(Calendar.DAY_OF_MONTH));
                            }

                            datePicker.show();
                        }

                        return true;
                    }
                });
            }

            View endDateCalView = getView().findViewById(R.id.endDateCalendar);

            if (endDateCalView != null) {
                endDateCalView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    //"MM/dd/yyyy"
                                    final String selectedDate = (month + 1) + "/" + dayOfMonth + "/" + year;

                                    endDateText.setText(selectedDate);
                                }
                            };

                            DatePickerDialog datePicker;
                            String endDateString = endDateText.getText().toString();
                            String[] endDateParts = endDateString.split("/");

                            try {
                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet,
                                        Integer.parseInt(endDateParts[2]), Integer.parseInt(endDateParts[0]) - 1,
                                        Integer.parseInt(endDateParts[1]));
                            } catch (Exception e) {
                                e.printStackTrace();

                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
                            }

                            datePicker.show();
                        }

                        return true;
                    }
                });
            }

            View goButton = getView().findViewById(R.id.goButton);

            if (goButton != null) {
                goButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            getBonusActivity((TableLayout)getView().findViewById(R.id.cbHistoryTable), startDateText.getText().toString(), endDateText.getText().toString());
                        }

                        return true;
                    }
                });
            }

            // The initial load covers the default year.
            getBonusActivity((TableLayout)getView().findViewById(R.id.cbHistoryTable), startDateText.getText().toString(), endDateText.getText().toString());
        }
    }



    /**
     * Checks the session and then opens the address editor page.
     */
    private void startAddressPage() {
        controller.networkController.validateLogin("Address", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (controller != null) {
                    if (!controller.getLoggedIn()) {
                        controller.getSupportFragmentManager().beginTransaction()
                                .remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                    }
                }
                MyAccountFragmentController addressFragment = new MyAccountFragmentController(controller, "Address");
                controller.openNewFragment(addressFragment, "Address", false);
                controller.closeDrawer();
                return null;
            }
        });
    }

    /**
     * Builds the address editor through a chain of callbacks: validateLogin, then getAddressInfo,
     * then getPayableCountries, then a fill step that may call getPayableRegions. Each stage needs
     * data from the one before: addressInfo, payableCountries and controller.payableRegions.
     */
    public void initAddressPage(){
        controller.networkController.validateLogin("Address", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (controller != null) {
                    if (!controller.getLoggedIn()) {
                        controller.getSupportFragmentManager().beginTransaction()
                                .remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                    }
                }
                controller.networkController.getAddressInfo("Address", new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // No address data means nothing is drawn.
                        if(controller.addressInfo == null){
                            return null;
                        }
                        if (MyAccountFragmentController.this.getView() != null) {
                            try {
                                // Asks for the keyboard to stay visible on this form.
                                controller.runOnUiThread(() -> {
                                    if(getActivity() != null){
                                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                });
                                // The fill step runs only once the country list has arrived. If
                                // that request fails, its callback never runs and the form stays
                                // empty.
                                getPayableCountries(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        if (controller.addressInfo != null) {
                                            EditText firstName = getView().findViewById(R.id.firstName);
                                            // For each text field, the stored value is shown
                                            // unless it is the text "null", and setChangedListener
                                            // then makes later edits reveal the save button.
                                            // setText runs before the listener is attached, so
                                            // filling the form does not count as an edit.
                                            if (controller.addressInfo.has("FirstName")) {
                                                String firstNameString = controller.addressInfo.getString("FirstName");
                                                if (firstNameString != null) {
                                                    if (!firstNameString.equals("null")) {
                                                        firstName.setText(firstNameString);
                                                    }
                                                }
                                                setChangedListener(firstName, firstNameString);
                                            }
                                            EditText lastName = getView().findViewById(R.id.lastName);
                                            if (controller.addressInfo.has("LastName")) {
                                                String lastNameString = controller.addressInfo.getString("LastName");
                                                if (lastNameString != null) {
                                                    if (!lastNameString.equals("null")) {
                                                        lastName.setText(lastNameString);
                                                    }
                                                }
                                                setChangedListener(lastName, lastNameString);
                                            }
                                            EditText addressLine1 = getView().findViewById(R.id.addressLine1);
                                            if (controller.addressInfo.has("AddressLine1")) {
                                                String addressLine1String = controller.addressInfo.getString("AddressLine1");
                                                if (addressLine1String != null) {
                                                    if (!addressLine1String.equals("null")) {
                                                        addressLine1.setText(addressLine1String);
                                                    }
                                                }
                                                setChangedListener(addressLine1, addressLine1String);
                                            }
                                            EditText addressLine2 = getView().findViewById(R.id.addressLine2);
                                            if (controller.addressInfo.has("AddressLine2")) {
                                                String addressLine2String = controller.addressInfo.getString("AddressLine2");
                                                if (addressLine2String != null) {
                                                    if (!addressLine2String.equals("null")) {
                                                        addressLine2.setText(addressLine2String);
                                                    }
                                                }
                                                setChangedListener(addressLine2, addressLine2String);
                                            }
                                            EditText zipCode = getView().findViewById(R.id.zipCode);
                                            if (controller.addressInfo.has("AddressZipCode")) {
                                                String zipCodeString = controller.addressInfo.getString("AddressZipCode");
                                                if (zipCodeString != null) {
                                                    if (!zipCodeString.equals("null")) {
                                                        zipCode.setText(zipCodeString);
                                                    }
                                                }
                                                setChangedListener(zipCode, zipCodeString);
                                            }
                                            EditText phoneNumber = getView().findViewById(R.id.phoneNumber);
                                            if (controller.addressInfo.has("PhoneNumber")) {
                                                String phoneNumberString = controller.addressInfo.getString("PhoneNumber");
                                                if (phoneNumberString != null) {
                                                    if (!phoneNumberString.equals("null")) {
                                                        phoneNumber.setText(phoneNumberString);
                                                    }
                                                }
                                                setChangedListener(phoneNumber, phoneNumberString);
                                            }
                                            String address_country_spinner_value = "";
                                            if (controller.addressInfo.has("AddressCountry")) {
                                                address_country_spinner_value = controller.addressInfo.getString("AddressCountry");
                                            }

                                            AutoCompleteTextView country = getView().findViewById(R.id.country);
                                            List<String> countryList = new ArrayList<String>();
                                            // A one-element array, so the position can be written
                                            // inside the loops and read by later callbacks.
                                            int[] address_country_position = {-1};
                                            // Finds the stored country in the payable list, and
                                            // the last match wins.
                                            for (int i = 0; i < payableCountries.length(); i++) {
                                                countryList.add(payableCountries.getString(i));
                                                String curCountry = address_country_spinner_value;
                                                if(curCountry != null){
                                                    if(curCountry.equals(payableCountries.getString(i))){
                                                        address_country_position[0] = i;
                                                    }
                                                }
                                            }
                                            // An unknown or missing country falls back to United
                                            // States, both for the position and for the text
                                            // shown.
                                            if(address_country_position[0] == -1){
                                                for (int i = 0; i < countryList.size(); i++) {
                                                    if (countryList.get(i).equals("United States")) {
                                                        address_country_position[0] = i;
                                                    }
                                                }
                                                address_country_spinner_value = "United States";
                                            }
                                            ArrayAdapter<String> address_countryAdapter = new ArrayAdapter<>(controller, R.layout.state_spinner_item, countryList);
                                            if (country != null) {
                                                country.setAdapter(address_countryAdapter);
                                                // Passing false to setText sets the text without
                                                // filtering, so the dropdown does not open while the
                                                // value is filled in.
                                                country.setText(address_country_spinner_value, false);
                                                // With times 0, the first selection takes the
                                                // general path, which reloads regions for the
                                                // current country text and re-arms the listener with
                                                // times 1.
                                                setSpinnerChanged(country, address_country_position[0], true, 0);
                                            }
                                            EditText city = getView().findViewById(R.id.city);
                                            AutoCompleteTextView state = getView().findViewById(R.id.state);
                                            CheckBox apoFpoDpo = getView().findViewById(R.id.apo_fpo_dpo_checkbox);
                                            boolean AReditable = false;
                                            // This part runs only if the layout has the checkbox
                                            // and the address has a city.
                                            if (controller.addressInfo.has("AddressCity") && apoFpoDpo != null) {
                                                String address_city_edittext_value = controller.addressInfo.getString("AddressCity");
                                                AutoCompleteTextView citySpinner = getView().findViewById(R.id.citySpinner);
                                                View citySpinnerLayout = getView().findViewById(R.id.citySpinnerLayout); //spinnerLayout on screen
                                                // These three post-office city names tick the
                                                // checkbox. The city becomes a fixed dropdown, the
                                                // state list becomes the three armed-forces regions,
                                                // and the country list holds only United States.
                                                if(address_city_edittext_value.equals("Air/Army Post Office") || address_city_edittext_value.equals("Fleet Post Office") || address_city_edittext_value.equals("Diplomatic Post Office")){
                                                    View cityTextLayout = getView().findViewById(R.id.cityTextLayout);
                                                    apoFpoDpo.setChecked(true);
                                                    citySpinnerLayout.setVisibility(View.VISIBLE);
                                                    cityTextLayout.setVisibility(View.GONE);

                                                    List<String> list = new ArrayList<String>();
                                                    list.add("Air/Army Post Office");
                                                    list.add("Fleet Post Office");
                                                    list.add("Diplomatic Post Office");
                                                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(controller, R.layout.state_spinner_item, list);
                                                    citySpinner.setAdapter(dataAdapter);
                                                    citySpinner.setText(address_city_edittext_value, false);

                                                    List<String> stateList = new ArrayList<String>();
                                                    stateList.add("Armed Forces-America");
                                                    stateList.add("Armed Forces-Europe");
                                                    stateList.add("Armed Forces-Pacific");
                                                    dataAdapter = new ArrayAdapter<String>(controller, R.layout.state_spinner_item, stateList);
                                                    state.setAdapter(dataAdapter);
                                                    // The dropdown opens 10 pixels below the field.
                                                    state.setDropDownVerticalOffset(10);

                                                    List<String> usList = new ArrayList<String>();
                                                    usList.add("United States");

                                                    dataAdapter = new ArrayAdapter<String>(controller, R.layout.state_spinner_item, usList);
                                                    country.setAdapter(dataAdapter);
                                                    // AReditable carries this case into the region
                                                    // callback, which then keeps the armed-forces list
                                                    // instead of the country's regions.
                                                    AReditable = true;
                                                }
                                                else {
                                                    // Otherwise a real city shows the free-text field.
                                                    // An empty or "null" city leaves both layouts as the
                                                    // XML defines them.
                                                    if (!address_city_edittext_value.equals("null")) {
                                                        if (!address_city_edittext_value.isEmpty()){
                                                            AReditable = false;
                                                            View cityTextLayout = getView().findViewById(R.id.cityTextLayout);
                                                            cityTextLayout.setVisibility(View.VISIBLE);
                                                            citySpinnerLayout.setVisibility(View.GONE);
                                                            city.setText(address_city_edittext_value);
                                                        }
                                                    }
                                                }

                                                // Both city inputs track edits, whichever one is
                                                // visible.
                                                setChangedListener(city, address_city_edittext_value);
                                                setChangedListener(citySpinner, address_city_edittext_value);
                                            }
                                            // Regions are loaded unless the country is the
                                            // placeholder text.
                                            if(!address_country_spinner_value.equals("Select Country")){
                                                // Copied into a local that is never reassigned,
                                                // because the anonymous callback below captures it.
                                                boolean finalAReditable = AReditable;
                                                controller.networkController.getPayableRegions(address_country_spinner_value, controller, false, new Callable<Void>() {
                                                    @Override
                                                    public Void call() throws Exception {
                                                        String address_state_spinner_value = "";
                                                        if (controller.addressInfo.has("AddressState")) {
                                                            address_state_spinner_value = controller.addressInfo.getString("AddressState");
                                                        }
                                                        if (state != null) {
                                                            List<String> stateList = new ArrayList<>();
                                                            // A country with no regions hides the whole state
                                                            // input and ends the callback.
                                                            if (controller.payableRegions.length() <= 0) {
                                                                getView().findViewById(R.id.stateWrapper).setVisibility(View.GONE);
                                                                return null;
                                                            } else {
                                                                if (finalAReditable) {
                                                                    stateList.add("Armed Forces-America");
                                                                    stateList.add("Armed Forces-Europe");
                                                                    stateList.add("Armed Forces-Pacific");
                                                                }
                                                                else {
                                                                    // Adding the states to collection comes through as JSONArray, needed to convert to String[] for StateAdapter
                                                                    try {
                                                                        for (int i = 0; i < controller.payableRegions.length(); i++) {
                                                                            stateList.add(controller.payableRegions.getString(i));
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }

                                                            // StateAdapter takes a String array, so the list is
                                                            // copied into one.
                                                            String[] newArr = new String[stateList.toArray().length];
                                                            for (int i = 0; i < stateList.size(); i++) {
                                                                newArr[i] = stateList.get(i);
                                                            }
                                                            StateAdapter stateAdapter;
                                                            stateAdapter = new StateAdapter(state.getContext(), newArr);
                                                            state.setAdapter(stateAdapter);

                                                            // The saved state is restored only when the stored
                                                            // country or the United States fallback was found in
                                                            // the list. The text "null" is not shown.
                                                            if (address_country_position[0] != -1) {
                                                                if (!address_state_spinner_value.equals("null")) {
                                                                    state.setText(address_state_spinner_value, false);
                                                                }
                                                            }
                                                            if (newArr.length == 0) {
                                                                getView().findViewById(R.id.stateWrapper).setVisibility(View.GONE);
                                                            }
                                                            // Position 0 counts as the original state selection.
                                                            setSpinnerChanged(state, address_country_position[0], false, 0);
                                                        }
                                                        return null;
                                                    }
                                                });
                                            }
                                            //Have to add listener after all things have been initialized otherwise will have some changes
                                            //when initializing information.
                                            if(apoFpoDpo != null){
                                                // Ticking switches the city to the post-office
                                                // dropdown, limits country to United States and
                                                // offers the armed-forces regions. Unticking
                                                // restores the free-text city, reloads regions for
                                                // the country text and rebuilds the full country
                                                // list. Either way the save button is hidden first.
                                                apoFpoDpo.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                                        View cityTextLayout = getView().findViewById(R.id.cityTextLayout);
                                                        View citySpinnerLayout = getView().findViewById(R.id.citySpinnerLayout); //spinnerLayout on screen
                                                        TextView updateButton = getView().findViewById(R.id.updateAddressButton);
                                                        updateButton.setVisibility(View.GONE);
                                                        if (getView() != null) {
                                                            TextView addressUpdated = getView().findViewById(R.id.addressUpdated);
                                                            addressUpdated.setVisibility(View.GONE);
                                                        }
                                                        if (isChecked) {
                                                            AutoCompleteTextView citySpinner = getView().findViewById(R.id.citySpinner);
                                                            citySpinnerLayout.setVisibility(View.VISIBLE);
                                                            cityTextLayout.setVisibility(View.GONE);
                                                            List<String> list = new ArrayList<String>();
                                                            list.add("Air/Army Post Office");
                                                            list.add("Fleet Post Office");
                                                            list.add("Diplomatic Post Office");
                                                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(compoundButton.getContext(), R.layout.state_spinner_item, list);
                                                            citySpinner.setAdapter(dataAdapter);

                                                            AutoCompleteTextView country = getView().findViewById(R.id.country);
                                                            // prevCountry keeps what was shown before the list
                                                            // shrank to United States.
                                                            prevCountry = country.getText().toString();
                                                            List<String> usList = new ArrayList<String>();
                                                            usList.add("United States");

                                                            dataAdapter = new ArrayAdapter<String>(compoundButton.getContext(), R.layout.state_spinner_item, usList);
                                                            country.setAdapter(dataAdapter);


                                                            AutoCompleteTextView state = getView().findViewById(R.id.state);
                                                            List<String> stateList = new ArrayList<String>();
                                                            stateList.add("Armed Forces-America");
                                                            stateList.add("Armed Forces-Europe");
                                                            stateList.add("Armed Forces-Pacific");

                                                            dataAdapter = new ArrayAdapter<String>(compoundButton.getContext(), R.layout.state_spinner_item, stateList);
                                                            state.setAdapter(dataAdapter);
                                                            state.setDropDownVerticalOffset(10);

                                                            // Clears the state so that an old region cannot
                                                            // survive the switch to the armed-forces list.
                                                            state.setText("", null);
                                                            setSpinnerChanged(state, 0, false, 0);
                                                        }
                                                        else{
                                                            try {
                                                                citySpinnerLayout.setVisibility(View.GONE);
                                                                cityTextLayout.setVisibility(View.VISIBLE);
                                                                AutoCompleteTextView country = getView().findViewById(R.id.country);
                                                                AutoCompleteTextView state = getView().findViewById(R.id.state);
                                                                // A one-element array lets the callback read the
                                                                // country text captured before the request.
                                                                String[] countryText = {country.getText().toString()};
                                                                controller.networkController.getPayableRegions(countryText[0], controller, false, new Callable<Void>() {
                                                                    @Override
                                                                    public Void call() throws Exception {
                                                                        // Adding the states to collection comes through as JSONArray, needed to convert to String[] for StateAdapter
                                                                        List<String> states = new ArrayList<String>();
                                                                        for (int i = 0; i < controller.payableRegions.length(); i++) {
                                                                            states.add(controller.payableRegions.getString(i));
                                                                        }

                                                                        String[] newArr = new String[states.toArray().length];
                                                                        for (int i = 0; i < states.size(); i++) {
                                                                            newArr[i] = states.get(i);
                                                                        }
                                                                        StateAdapter stateAdapter;
                                                                        stateAdapter = new StateAdapter(state.getContext(), newArr);
                                                                        state.setAdapter(stateAdapter);
                                                                        state.setText("");
                                                                        if (newArr.length == 0) {
                                                                            getView().findViewById(R.id.stateWrapper).setVisibility(View.GONE);
                                                                        }
                                                                        setSpinnerChanged(state, 0, false, 0);
                                                                        List<String> countries = new ArrayList<String>();
                                                                        for (int i = 0; i < payableCountries.length(); i++) {
                                                                            countries.add(payableCountries.getString(i));
                                                                        }
                                                                        prevCountry = "";
                                                                        ArrayAdapter<String> address_countryAdapter = new ArrayAdapter<String>(compoundButton.getContext(), R.layout.state_spinner_item, countries);
                                                                        country.setAdapter(address_countryAdapter);
                                                                        // The captured country text is put back once the
                                                                        // full list has been rebuilt.
                                                                        country.setText(countryText[0], false);
                                                                        return null;
                                                                    }
                                                                });
                                                            }
                                                            catch(Exception e){
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                            // The keyboard's next action moves in this order:
                                            // first name, last name, both address lines, zip,
                                            // state, city, country, phone.
                                            controller.setNextFocus(firstName, lastName);
                                            controller.setNextFocus(lastName, addressLine1);
                                            controller.setNextFocus(addressLine1, addressLine2);
                                            controller.setNextFocus(addressLine2, zipCode);
                                            controller.setNextFocus(zipCode, state);
                                            controller.setNextFocus(state, city);
                                            controller.setNextFocus(city, country);
                                            controller.setNextFocus(country, phoneNumber);
                                        }
                                        // Save calls updatePressed, which validates the form and
                                        // starts the request.
                                        TextView updateButton = getView().findViewById(R.id.updateAddressButton);
                                        if (updateButton != null) {
                                            updateButton.setOnTouchListener((v, event) -> {
                                                if(event.getAction() == MotionEvent.ACTION_UP) {
                                                    updatePressed();
                                                    v.performClick();
                                                }
                                                return true;
                                            });
                                        }
                                        return null;
                                    }
                                });
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                });
                return null;
            }
        });
    }

	/**
	 * Redraws the balance summary from the current controller.accountInfo on the UI thread. It
	 * fetches nothing itself.
	 */
	public void updateBalancePage() {
		controller.runOnUiThread(new Runnable() {
        public void run() {
    			if(getView() != null) {
    	            try {
    	                JSONObject accountBalance;
    	                accountBalance = controller.accountInfo.getJSONObject("AccountBalance");
    	                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
    	            	String emailAddress = sp.getString("UserEmail", "");
    	                String memberSince = sp.getString("JoinDate", "");
    	                TextView memberName = (TextView) getView().findViewById(R.id.memberName);
    	                TextView memberSinceText = (TextView) getView().findViewById(R.id.memberSince);
    	                if (memberSinceText != null) {
    		                // An empty stored email for a logged-in member is fetched over the
    		                // network. Otherwise the name and member-since date come from
    		                // preferences.
    		                if (emailAddress != null && emailAddress.equals("") && controller.getLoggedIn()) {
    		                	controller.networkController.getUserEmail(memberName, memberSinceText, true); 
    		            	}
    		                else {
    				            memberName.setText(emailAddress);
    	                    	controller.inflationController.setMemberSince(memberSince, memberSinceText);
    		                }
    	                }
    	               
    	                String lastUpdated = controller.accountInfo.getString("RetrieveDate");
    	                if (lastUpdated != null) {
    	                    parseLastUpdated(lastUpdated);
    	                }
    	                
    	                if (accountBalance != null) {
    	                    TextView textBalance = (TextView) getView().findViewById(R.id.textBalance);
    	                    TextView textPayable = (TextView) getView().findViewById(R.id.textPayable);
    	                    TextView textVerified = (TextView) getView().findViewById(R.id.textVerified);
    	                    TextView textPending = (TextView) getView().findViewById(R.id.textPending);
    	                    
    	                    double totalBalanceNum = accountBalance.getDouble("TotalBalance"); 
    	                    String totalBalance = "$" + String.format(Locale.US, "%.2f", totalBalanceNum);
    	                    if (totalBalanceNum < 0) {
    	                        totalBalance = "-$" + String.format(Locale.US, "%.2f", Math.abs(totalBalanceNum));
    	                    }  
    	                    
    	                    if (textBalance != null) {
    		                    textBalance.setText(totalBalance);
    	                    }
    	                    
    	                    double payable = accountBalance.getDouble("PayableBalance");
    	                    String payableString = "$" + String.format(Locale.US, "%.2f", payable);
    	                    if (payable < 0) {
    	                        payableString = "-$" + String.format(Locale.US, "%.2f", Math.abs(payable));
    	                    }  
    	                    
    	                    if (textPayable != null) {
    		                    textPayable.setText(payableString);
    	                    }
    	                    
    	                    double verifiedBalance = accountBalance.getDouble("VerifiedBalance");
    	                    String verifiedString = "$" + String.format(Locale.US, "%.2f", verifiedBalance);
    	                    if (verifiedBalance < 0) {
    	                        verifiedString = "-$" + String.format(Locale.US, "%.2f", Math.abs(verifiedBalance));
    	                    }  
    	                    
    	                    if (textVerified != null) {
    		                    textVerified.setText(verifiedString);
    	                    }
    	                    
    	                    double pendingBalance = accountBalance.getDouble("PendingBalance");
    	                    String pendingString = "$" + String.format(Locale.US, "%.2f", pendingBalance);
    	                    if (pendingBalance < 0) {
    	                    	pendingString = "-$" + String.format(Locale.US, "%.2f", Math.abs(pendingBalance));
    	                    }  
    	                    
    	                    if (textPending != null) {
    		                    textPending.setText(pendingString);
    	                    }
    	                    
    	                    // The lifetime figure is formatted directly, without the sign-first
    	                    // handling of the other four.
    	                    double lifetimeBalance = accountBalance.getDouble("LifetimeCashBackBalance");
    	                    
	                        TextView textLifetime = (TextView) getView().findViewById(R.id.lifetimePaidText);
    	                    String lifetimeString = "$" + String.format(Locale.US, "%.2f", lifetimeBalance);
    	                    if (textLifetime != null) {
    	                    	textLifetime.setText(lifetimeString);
    	                    }
    	                }
    	            } 
    	
    	            catch (Exception e) {
    	                e.printStackTrace();
    	            }	
    			}
        } 
        });
		
		}

	/**
	 * Reloads a cash back activity table. It clears the rows after the header, calls
	 * GetCashbackActivity on a background thread, then draws up to 40 rows on the UI thread and
	 * adds a load-more control for date ranges. The response is also stored in
	 * controller.currentTrips, which the load-more step reads.
	 */
	private void getCBActivity(final TableLayout table, final String startDate, final String endDate) {
		if (getView() != null) {
			// The bar is brought to the front so it shows above the table while the request runs.
			final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.cbProgressBar);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
			}
	
			// Row 0 is the header, so removing index 1 repeatedly empties everything below it.
			while(table != null && table.getChildCount() > 1) {
				table.removeViewAt(1); //remove all except the first row (header)
			}
	
				new Thread(new Runnable() { 
					public void run() {
						try {
							String tripsHttp = controller.wsURLBase + "GetCashbackActivity";
							// No limit when a date range is given
							String maxTrips = !startDate.isEmpty() ? "" : "10";
		
							// With no dates the body is "&startDate=&endDate=&max=10". With a
							// range it carries both dates and an empty max, so nothing is left
							// out.
							String requestParameters = "&startDate=" + startDate + "&endDate=" + endDate + "&max=" + maxTrips;
	
							// A POST made through the network controller, which also reads the
							// body into a string.
							HttpsURLConnection tripsURLConnection = controller.networkController.createHttpsUrlConnectionPost(tripsHttp, requestParameters, false); 
							String tripsServerResponse = controller.networkController.getResponseString(tripsURLConnection);
							JSONObject tripsObject = new JSONObject(tripsServerResponse);
							final JSONArray cbActivity = tripsObject.getJSONArray("CashbackActivity");
							// getShoppingTrips writes the same field, so whichever request
							// finished last decides what load-more reads.
							controller.currentTrips = cbActivity;
		
							//put the result on the UI thread
							controller.runOnUiThread(new Runnable() {
							public void run() {
								// An empty result gets a notice. With a date range it is a plain
								// message and the load-more box is hidden. Without one it is a
								// message plus three links: how the service works, browse stores,
								// and the cash back FAQ.
								if (cbActivity.length()==0) {
									if (!startDate.isEmpty() && table != null) {
										  TextView noDateResult = new TextView(table.getContext());
										  noDateResult.setText("No cashback activity for the selected date range");
										  noDateResult.setPadding(10, 30, 5, 5);
										  noDateResult.setTextColor(Color.parseColor("#666666"));
										  noDateResult.setTextSize(14);
										  table.addView(noDateResult);
										  // Layout params exist only after addView, so the margin
										  // is set afterwards.
										  TableLayout.LayoutParams params = (TableLayout.LayoutParams) noDateResult.getLayoutParams();
										  params.leftMargin = 50;
										  noDateResult.setLayoutParams(params);
										  if (getView() != null) {
										  LinearLayout loadMoreText = (LinearLayout) getView().findViewById(R.id.loadMoreTrips); 
										  if (loadMoreText != null) {
												loadMoreText.setVisibility(View.INVISIBLE);
										  }
										  }	
									} else if (table != null) {
										  TextView noTripsView = new TextView(table.getContext());
										  noTripsView.setText(R.string.noCBTextItalic);
										  noTripsView.setPadding(10, 20, 25, 20);
										  noTripsView.setTextColor(Color.parseColor("#666666"));
										  noTripsView.setTextSize(14);
										  table.addView(noTripsView);
										  
										
										  TextView noCBLink = new TextView(table.getContext());
										  noCBLink.setText("Learn More About How ShopSaver Works");
										  noCBLink.setPadding(60, 10, 25, 10);
										  noCBLink.setTextColor(Color.parseColor("#2196F3"));
										  noCBLink.setTextSize(14);
										  table.addView(noCBLink);
										  noCBLink.setOnTouchListener(new View.OnTouchListener() {
									            public boolean onTouch(View v,MotionEvent event) {
									                if (event.getAction()==MotionEvent.ACTION_UP)  {
														String wsURL = "https://www.shopsaver.example/welcome/";
														controller.initSimpleWeb(wsURL);
									                }
									                return true;
									            }
									        });
										  
										  TextView browseStoresLink = new TextView(table.getContext());
										  browseStoresLink.setText("Browse all stores");
										  browseStoresLink.setPadding(60, 10, 25, 10);
										  browseStoresLink.setTextColor(Color.parseColor("#2196F3"));
										  browseStoresLink.setTextSize(14);
										  table.addView(browseStoresLink);
										  
										  browseStoresLink.setOnTouchListener(new View.OnTouchListener() {
									            public boolean onTouch(View v,MotionEvent event) {
									                if (event.getAction()==MotionEvent.ACTION_UP)  {
									                	controller.initAllStores(true, false, false);  
									                }
									                return true;
									            }
									        });
										  
										  TextView cbFaqLink = new TextView(table.getContext());
										  cbFaqLink.setText("View Cash Back FAQ");
										  cbFaqLink.setPadding(60, 10, 25, 20);
										  cbFaqLink.setTextColor(Color.parseColor("#2196F3"));
										  cbFaqLink.setTextSize(14);
										  table.addView(cbFaqLink);
										  
										  cbFaqLink.setOnTouchListener(new View.OnTouchListener() {
									            public boolean onTouch(View v,MotionEvent event) {
									                if (event.getAction()==MotionEvent.ACTION_UP)  {
														String wsURL = controller.helpBaseUrl + "/cashback/";
														controller.initSimpleWeb(wsURL); 					               
									                }
									                return true;
									            }
									        });
										  
										  TableLayout.LayoutParams params = (TableLayout.LayoutParams) noTripsView.getLayoutParams();
										  params.leftMargin = 50;
										  noTripsView.setLayoutParams(params);
									}
								}
								
								// Only the first 40 rows are drawn now. isEvenIteration alternates
								// with the index and is passed to the row builder.
								for (int i = 0; i < cbActivity.length(); i++) 	{	
									if (i < 40) {
										try {
		
		                                    JSONObject cbActivityItem;
		                                    cbActivityItem = cbActivity.getJSONObject(i);
											boolean isEvenIteration = ((i % 2) == 0);
											View tripItem = controller.inflationController.createCBActivity(cbActivityItem, isEvenIteration);							
											table.addView(tripItem);		
											
										} catch (Exception e) {
											e.printStackTrace();
										} 								    
									}
								} // end for loop
								
								// Load-more appears only for a date range, and only when fewer
								// rows are shown than were returned. For example, 95 items show 40
								// now, 80 after one tap, 95 after another, and then the box hides.
								if (!startDate.isEmpty()) {
									 // The header row is not counted.
									 final int rowCount = table.getChildCount() - 1;
									 if (rowCount < controller.currentTrips.length()) { 
												final LinearLayout loadMoreTrips = (LinearLayout) getView().findViewById(R.id.loadMoreTrips);
												if (loadMoreTrips != null) {
													loadMoreTrips.setVisibility(View.VISIBLE);
													loadMoreTrips.setOnTouchListener(new View.OnTouchListener() {
												        public boolean onTouch(View v,MotionEvent event) {
												            if (event.getAction()==MotionEvent.ACTION_UP)  {
												            	final TextView loadMoreText = (TextView) getView().findViewById(R.id.loadMoreText);
												                loadMoreText.setText("Loading...");
												                
												                // The batch runs 200 ms later on the UI thread,
												                // after the Loading text has had a chance to draw.
												                new Handler().postDelayed(new Runnable() {
												                    @Override
												                    public void run() {	          
												                    	int rowCount = table.getChildCount()-1; 	
																		// Continues from the current row count and adds at
																		// most 40 more per tap.
																		for(int index = rowCount; index < controller.currentTrips.length() && (index < rowCount + 40); index++) {
																			try { 
																				JSONObject cbActivityItem;
		
																				cbActivityItem = cbActivity.getJSONObject(index);

																				boolean isEvenIteration = ((index % 2) == 0);
																				View tripItem = controller.inflationController.createCBActivity(cbActivityItem, isEvenIteration); 												
																				table.addView(tripItem);
																			} catch (Exception e) {
																				e.printStackTrace();
																			}								
																		}			      			        	   
												                    	if ((table.getChildCount()-1) >= controller.currentTrips.length()) {
												                    		loadMoreTrips.setVisibility(View.GONE);
												                    	} 
												                    	
												                    	loadMoreText.setText("Load More");
												                    }
												                }, 200);
												            }
												            return true;
												        }
												    });							
												}
											 } 
								}			
							}
						});
					// The connection closes after the UI work is posted, and the posted code only
					// uses the array that was already parsed.
					tripsURLConnection.disconnect();
				} catch (Exception e) {
					System.err.println("Failed to get shopping trips: " + e.getMessage());
					e.printStackTrace();
				}
				// Runs after both success and a caught failure, so the spinner stops either way.
				controller.runOnUiThread(new Runnable() {
	                public void run() {
	                	if (progressBar != null) {
	                		progressBar.setVisibility(View.GONE);
	                	}
	                }
				});
			}
		}).start();
		}
	}  
							
	/**
	 * Bonus version of getCBActivity using GetBonusActivity and its own progress bar. It does not
	 * write controller.currentTrips, and it compares shown rows with this request's own array.
	 */
	private void getBonusActivity(final TableLayout table, final String startDate, final String endDate) {
		if (getView() != null) {
			final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.bonusProgressBar);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
			}
		
			while(table != null && table.getChildCount() > 1) {
				table.removeViewAt(1); //remove all except the first row (header)
			}
			
			new Thread(new Runnable() { 
				public void run() {
					try {
						String bonusHttp = controller.wsURLBase + "GetBonusActivity";
						// No limit when a date range is given
						String maxTrips = !startDate.isEmpty() ? "" : "10";
		
						String requestParameters = "&startDate=" + startDate + "&endDate=" + endDate + "&max=" + maxTrips;

						HttpsURLConnection tripsURLConnection = controller.networkController.createHttpsUrlConnectionPost(bonusHttp, requestParameters, false);
						String bonusServerResponse = controller.networkController.getResponseString(tripsURLConnection);
						JSONObject tripsObject = new JSONObject(bonusServerResponse);
						final JSONArray bonusActivity = tripsObject.getJSONArray("BonusActivity");
		
						//put the result on the UI thread
						controller.runOnUiThread(new Runnable() {
							public void run() {
								if (bonusActivity.length()==0) {
									// With a date range, an italic notice is shown and the
									// load-more box is hidden. Without one, a plain notice is
									// shown.
									if (!startDate.isEmpty()) {
										  TextView noDateResult = new TextView(table.getContext());
										  noDateResult.setText("No bonus activity for the selected date range");
										  noDateResult.setPadding(10, 30, 5, 5);
										  noDateResult.setTextColor(Color.parseColor("#666666"));
										  noDateResult.setTypeface(null, Typeface.ITALIC);
										  noDateResult.setTextSize(14);
										  table.addView(noDateResult);
										  TableLayout.LayoutParams params = (TableLayout.LayoutParams) noDateResult.getLayoutParams();
										  params.leftMargin = 50;
										  noDateResult.setLayoutParams(params);
										  LinearLayout loadMoreText = (LinearLayout) getView().findViewById(R.id.loadMoreTrips); 
										  if (loadMoreText != null) {
										  	loadMoreText.setVisibility(View.INVISIBLE);
										  }
									} else {
										  TextView noTripsView = new TextView(table.getContext());
										  noTripsView.setText("No bonus activity");
										  noTripsView.setPadding(10, 10, 5, 5);
										  noTripsView.setTextColor(Color.parseColor("#666666"));
										  noTripsView.setTextSize(14);
										  table.addView(noTripsView);
										  TableLayout.LayoutParams params = (TableLayout.LayoutParams) noTripsView.getLayoutParams();
										  params.leftMargin = 50;
										  noTripsView.setLayoutParams(params);
										  if (getView() != null) {
										  LinearLayout loadMoreText = (LinearLayout) getView().findViewById(R.id.loadMoreTrips); 
										  if (loadMoreText != null) { 
										  	loadMoreText.setVisibility(View.INVISIBLE);
										  }
										  }
									 }
								}
							
							 
								for (int i = 0; i < bonusActivity.length(); i++) 	{	
									if (i < 40) {
										try {
											JSONObject bonusActivityItem;
											bonusActivityItem = bonusActivity.getJSONObject(i);
		
											boolean isEvenIteration = ((i % 2) == 0);
											View tripItem = controller.inflationController.createBonusActivity(bonusActivityItem, isEvenIteration);							
											table.addView(tripItem);									
										} catch (Exception e) {
											e.printStackTrace();
										} 								    
									}
								}
						
								// The header row is not counted. For example, 50 returned rows
								// show 40, and load-more then adds the last 10.
								int rowCount = table.getChildCount()-1;
								if (!startDate.isEmpty() && rowCount < bonusActivity.length()) {
												final LinearLayout loadMoreTrips = (LinearLayout) getView().findViewById(R.id.loadMoreTrips);
												if (loadMoreTrips != null) {
													loadMoreTrips.setVisibility(View.VISIBLE);
													loadMoreTrips.setOnTouchListener(new View.OnTouchListener() {
												        public boolean onTouch(View v,MotionEvent event) {
														        if(event.getAction()==MotionEvent.ACTION_UP)  {
													                	final TextView loadMoreText = (TextView) getView().findViewById(R.id.loadMoreText);
													                	loadMoreText.setText("Loading...");
													                
													                new Handler().postDelayed(new Runnable() {
													                    @Override
													                    public void run() {	   			      			        	   
															                int rowCount = table.getChildCount()-1;
															                for(int index = rowCount; index < bonusActivity.length() && (index < rowCount + 40); index++) {
						     								                    try { 
						                                                         JSONObject bonusActivityItem;
						                                                         bonusActivityItem = bonusActivity.getJSONObject(index);

						    															boolean isEvenIteration = ((index % 2) == 0);
						    															View tripItem = controller.inflationController.createBonusActivity(bonusActivityItem, isEvenIteration); 						    															
						    											  							
						    											  						table.addView(tripItem);
														                    	} catch (Exception e) {
														                    		e.printStackTrace();
														                    	}
															                	}
													                    	if ((table.getChildCount()-1) >= bonusActivity.length()) {
													                    		loadMoreTrips.setVisibility(View.GONE);
													                    	} 
													                    	
													                    	loadMoreText.setText("Load More");
																		}
													                }, 200);
														        }
													        return true;
												        }
												    });
													}							
								} else {
												 
													// Without a range, or when every row fits, the
													// load-more text is hidden.
													if (getView() != null) {
														TextView loadMoreText = (TextView) getView().findViewById(R.id.loadMoreText);
														if (loadMoreText != null) {
															loadMoreText.setVisibility(View.INVISIBLE);
														} 
													}
												 
								}
							}
						});
					tripsURLConnection.disconnect();
				} catch (Exception e) {
					System.err.println("Failed to get bonuses: " + e.getMessage());
					e.printStackTrace();
				}
				controller.runOnUiThread(new Runnable() {
	                public void run() {
	                	if (progressBar != null) {
	                		progressBar.setVisibility(View.GONE);
	                	}
	                }
				});
			}
		}).start();
		}
	}
	
	/**
	 * Fetches account info again through getAccountInfoAsync, then rewrites every amount of the
	 * cash back and bonus page on the UI thread, using the same keys and format as
	 * initCBBonusesPage.
	 */
	private void updateCBBonusesBalanceSection()
	{
		if(this.getView() != null)
		{
			// The callback only posts to the UI thread and returns, so the view updates run after
			// it finishes.
			this.controller.networkController.getAccountInfoAsync(new Callable<Void>()
			{
				public Void call()
				{
					controller.runOnUiThread(() -> {
						try
						{
							JSONObject accountBalance = controller.accountInfo.getJSONObject("AccountBalance");
							
							double pendingCashbackBalance = accountBalance.getDouble("PendingCashBackBalance");
							TextView text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.pendingCBText);
							String balanceString = "$" + String.format(Locale.US, "%.2f", pendingCashbackBalance);
							if(pendingCashbackBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(pendingCashbackBalance));
							if(text != null)
								text.setText(balanceString);
							
							double pendingBonusBalance = accountBalance.getDouble("BonusPending");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.pendingBonusText);
							balanceString = "$" + String.format(Locale.US, "%.2f", pendingBonusBalance);
							if(pendingBonusBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(pendingBonusBalance));
							if(text != null)
								text.setText(balanceString);
							
                            double pendingBalance = accountBalance.getDouble("PendingBalance");
                            text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.totalPendingText);
                            balanceString = "$" + String.format(Locale.US, "%.2f", pendingBalance);
                            if(pendingBalance < 0.0)
                                balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(pendingBalance));
                            if(text != null)
                                text.setText(balanceString);

							
							double verifiedCashbackBalance = accountBalance.getDouble("VerifiedCashBackBalance");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.verifiedCBText);
							balanceString = "$" + String.format(Locale.US, "%.2f", verifiedCashbackBalance);
							if(verifiedCashbackBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(verifiedCashbackBalance));
							if(text != null)
								text.setText(balanceString);
							
							double verifiedBonusBalance = accountBalance.getDouble("BonusVerified");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.verifiedBonusText);
							balanceString = "$" + String.format(Locale.US, "%.2f", verifiedBonusBalance);
							if(verifiedBonusBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(verifiedBonusBalance));
							if(text != null)
								text.setText(balanceString);
							
                            double verifiedBalance = accountBalance.getDouble("VerifiedBalance");
                            text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.totalVerifiedText);
                            balanceString = "$" + String.format(Locale.US, "%.2f", verifiedBalance);
                            if(verifiedBalance < 0.0)
                                balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(verifiedBalance));
                            if(text != null)
                                text.setText(balanceString);

                            
							double payableCashbackBalance = accountBalance.getDouble("PayableCashBackBalance");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.payableCBText);
							balanceString = "$" + String.format(Locale.US, "%.2f", payableCashbackBalance);
							if(payableCashbackBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(payableCashbackBalance));
							if(text != null)
								text.setText(balanceString);
							
							double payableBonusBalance = accountBalance.getDouble("PayableBonusBalance");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.payableBonusText);
							balanceString = "$" + String.format(Locale.US, "%.2f", payableBonusBalance);
							if(payableBonusBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(payableBonusBalance));
							if(text != null)
								text.setText(balanceString);
							
                            double payableBalance = accountBalance.getDouble("PayableBalance");
                            text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.totalPayableText);
                            balanceString = "$" + String.format(Locale.US, "%.2f", payableBalance);
                            if(payableBalance < 0.0)
                                balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(payableBalance));
                            if(text != null)
                                text.setText(balanceString);

                            
							double totalCBBalance = accountBalance.getDouble("TotalCashbackBalance");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.totalCBText);
							balanceString = "$" + String.format(Locale.US, "%.2f", totalCBBalance);
							if(totalCBBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(totalCBBalance));
							if(text != null)
								text.setText(balanceString);
							
							double totalBonusBalance = accountBalance.getDouble("BonusBalance");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.totalBonusText);
							balanceString = "$" + String.format(Locale.US, "%.2f", totalBonusBalance);
							if(totalBonusBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(totalBonusBalance));
							if(text != null)
								text.setText(balanceString);
							
                            double totalBalance = accountBalance.getDouble("TotalBalance");
                            text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.totalText);
                            balanceString = "$" + String.format(Locale.US, "%.2f", totalBalance);
                            if(totalBalance < 0.0)
                                balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(totalBalance));
                            if(text != null)
                                text.setText(balanceString);

                            
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					});
					
					return null;
				}
			});
		}
	}
	
	/**
	 * Unlinks Google on a background thread. It posts DeassociateGoogle with no parameters,
	 * discards the body, refreshes account info inline and signs the Google client out. A failure
	 * is only printed.
	 */
	private void disassociateGoogle()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = controller.wsURLBase + "DeassociateGoogle";
					
					HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, null, false);
					controller.networkController.getResponseString(connection);
					connection.disconnect();
					
					controller.networkController.getAccountInfoInline();
                    controller.googleSignOut();
				}
				catch(Exception e)
				{
					System.err.println("Failed to get featured stores: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Unlinks Facebook the same way, then logs out of the SDK's LoginManager. A failure is only
	 * printed.
	 */
	private void disassociateFacebook()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = controller.wsURLBase + "DeassociateFacebook";
					
					HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, null, false);
					controller.networkController.getResponseString(connection);
					connection.disconnect();
					
					controller.networkController.getAccountInfoInline();
					LoginManager.getInstance().logOut();
				}
				catch(Exception e)
				{
					System.err.println("Failed to get featured stores: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}

    /**
     * Posts DeassociateApple on a background thread, discards the body, refreshes account info
     * inline and then calls the controller's googleSignOut.
     */
    private void disassociateApple()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String url = controller.wsURLBase + "DeassociateApple";

                    HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, null, false);
                    controller.networkController.getResponseString(connection);
                    connection.disconnect();

                    controller.networkController.getAccountInfoInline();
                    controller.googleSignOut();
                }
                catch(Exception e)
                {
                    System.err.println("Failed to get disassociate Apple: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }
	/**
	 * Starts the controller's Facebook linking flow. When the flow's callback runs, the profile
	 * page is reloaded so the switches reflect the new link.
	 */
	private void launchFBLogin()
	{
		this.controller.fbAssociateLaunch(new Callable<Void>()
		{
			@Override
			public Void call()
			{
				controller.updateProfilePage();
				
				return null;
			}
		});
	}
	
	/**
	 * Same pattern as getCBActivity for GetShoppingTrips. It requests the 12 newest trips without
	 * dates or every trip in a range, draws the first 40 and adds load-more in steps of 40. An
	 * empty result without dates switches the page to its no-trips layout instead of adding a
	 * notice.
	 */
	private void getShoppingTrips(TableLayout table, String start, String end)
	{
		if(this.getView() != null)
		{
			final ProgressBar bar = (ProgressBar)this.getView().findViewById(R.id.progressBar);
			if(bar != null)
			{
				bar.setVisibility(View.VISIBLE);
				bar.bringToFront();
			}
			
			while(table.getChildCount() > 1)
				table.removeViewAt(1);
			
			// Passed to createShoppingTrip so that each trip row receives this fragment.
			final MyAccountFragmentController accountController = this;
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						String url = controller.wsURLBase + "GetShoppingTrips";
						
						// Without a date range only the most recent trips are requested
						String max = "";
						// With a start date, max stays empty and no limit is sent.
						if(start.isEmpty())
							max = "12";
							
						HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, "&startDate=" + start + "&endDate=" + end + "&max=" + max, false);
						String responseString = controller.networkController.getResponseString(connection);
						JSONArray trips = new JSONObject(responseString).getJSONArray("ShoppingTrips");
						controller.currentTrips = trips;
						
						controller.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								
								if(trips.length() == 0)
								{
									if(!start.isEmpty())
									{
										TextView normalMessage = new TextView(table.getContext());
										normalMessage.setText("No shopping trips for the selected date range");
										normalMessage.setPadding(10, 10, 5, 5);
										normalMessage.setTextColor(Color.parseColor("#666666"));
										normalMessage.setTextSize(14);
										table.addView(normalMessage);
										
										TableLayout.LayoutParams params = (TableLayout.LayoutParams)normalMessage.getLayoutParams();
										params.leftMargin = 50;
										normalMessage.setLayoutParams(params);
										
										LinearLayout loadMoreBox = (LinearLayout)MyAccountFragmentController.this.getView().findViewById(R.id.loadMoreTrips);
										if(loadMoreBox != null)
											loadMoreBox.setVisibility(View.INVISIBLE);
									}
									else
									{
										// No trips at all, with no range, replaces the table area
										// with the no-trips content.
										initNoShoppingTripsPage();
									}
								}
								
								// Rows alternate by index exactly as in the cash back table.
								for(int i = 0; i < trips.length() && i < 40; ++i)
								{
									try
									{
										JSONObject trip = trips.getJSONObject(i);
										View tripElement = controller.inflationController.createShoppingTrip(trip, i % 2 == 0,
                                                accountController);
										table.addView(tripElement);
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
								
								if(!start.isEmpty())
								{
									// Load-more compares against controller.currentTrips, which
									// this request has just set.
									if(table.getChildCount() - 1 < controller.currentTrips.length())
									{
										LinearLayout loadMoreBox = (LinearLayout)MyAccountFragmentController.this.getView().findViewById(R.id.loadMoreTrips);
										if(loadMoreBox != null)
										{
											loadMoreBox.setVisibility(View.VISIBLE);
											loadMoreBox.setOnTouchListener(new View.OnTouchListener()
											{
												@Override
												public boolean onTouch(View view, MotionEvent event)
												{
													if(event.getAction() == MotionEvent.ACTION_UP)
														{
														TextView loadMoreText = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.loadMoreText);
														loadMoreText.setText("Loading...");
														
														new Handler().postDelayed(new Runnable()
														{
															@Override
															public void run()
															{
																int tableRows = table.getChildCount() - 1;
																for(int i = tableRows; i < controller.currentTrips.length() && i < tableRows + 40; ++i)
																{
																	try
																	{
																		JSONObject trip = trips.getJSONObject(i);
                                                                        View tripElement = controller.inflationController.
                                createShoppingTrip(trip, i % 2 == 0, accountController);
																		table.addView(tripElement);
																	}
																	catch(Exception e)
																	{
																		e.printStackTrace();
																	}
																}
																
																if(table.getChildCount() - 1 >= controller.currentTrips.length())
																	loadMoreBox.setVisibility(View.GONE);
																
																// The label returns to its idle text after each
																// batch.
																loadMoreText.setText("Load more trips");
															}
														}, 200);
													}
													
													return true;
												}
											});
										}
									}
								}
							}
						});
						
						connection.disconnect();
					}
					catch(Exception e)
					{
						System.err.println("Failed to get shopping trips: " + e.getMessage());
						e.printStackTrace();
					}
					
					controller.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(bar != null)
								bar.setVisibility(View.GONE);
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Shows the sales behind one clickout. It fetches GetClickoutSalesData for the id on a
	 * background thread, takes the first object of the returned array, and shows store, order
	 * amount and cash back in a dialog. An empty array throws and nothing is shown.
	 */
	public void getClickoutSalesData(final int clickoutId)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = controller.wsURLBase + "GetClickoutSalesData";
					String args = "&clickoutId=" + clickoutId;
					
					HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, args, false);
					String responseString = controller.networkController.getResponseString(connection);
					final JSONObject salesData = new JSONArray(responseString).getJSONObject(0);
					
					controller.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								final Dialog dialog = new Dialog(controller);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					            dialog.setContentView(R.layout.money_bag_popup);
					            dialog.setCancelable(true);
					            dialog.setCanceledOnTouchOutside(true);
					            dialog.show();
								
					            String retailerName = salesData.getString("RetailerName");
					            double salesAmount = salesData.getDouble("salesAmount");
					            // HTML for Html.fromHtml. Negatives again put the sign first, so
					            // -20 becomes "-$20.00".
					            String mainText = "Store: <b>" + retailerName + "</b><br>Order Amount: <b>$" + String.format("%.2f", salesAmount);
					            
					            if(salesAmount < 0.0)
					            	mainText = "Store: <b>" + retailerName + "</b><br>Order Amount: <b>-$" + String.format("%.2f", Math.abs(salesAmount));
					            
					            double userAmount = salesData.getDouble("UserCommissionAmount");
					
					            // The cash back line is added to the HTML with the same sign rule
					            // as the order amount.
					            if(userAmount < 0.0)
					            	mainText += "</b><br>Cash Back Amount: <b>-$" + String.format("%.2f", Math.abs(userAmount));
					            else
					            	mainText += "</b><br>Cash Back Amount: <b>$" + String.format("%.2f", userAmount) + "</b>";
					            
					            TextView mainTextField = (TextView)dialog.findViewById(R.id.mainText);
					            if(mainTextField != null)
					            	mainTextField.setText(Html.fromHtml(mainText));
					            
								TextView linkText = (TextView)dialog.findViewById(R.id.linkText);
								if(linkText != null)
								{
									linkText.setOnTouchListener(new View.OnTouchListener()
									{
										public boolean onTouch(View view, MotionEvent event)
										{
										    int action = event.getAction();
										    
										    switch (action)
										    {
										        case MotionEvent.ACTION_UP:
										        {
										        	// The link closes the dialog and opens cash back
										        	// history.
										        	dialog.dismiss();
										        	startCashBackHistory();
										        	break;
										        }
										    }
										    return true;
										}
									});
												
								}
								
								View cancelButton = dialog.findViewById(R.id.cancelButton);
								if(cancelButton != null)
								{
									cancelButton.setOnTouchListener(new View.OnTouchListener()
									{
										public boolean onTouch(View view, MotionEvent event)
										{
										    int action = event.getAction();
										    
										    switch (action)
										    {
										       case MotionEvent.ACTION_UP:
										       {
										           dialog.cancel();
										           view.performClick();
										       }
										    }
										    return true;
										}
									});
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					});
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Swaps the trips layout's normal content for its no-trips content and binds the tooltip and
	 * the browse, category and learn-more links.
	 */
	private void initNoShoppingTripsPage()
	{
		if(this.getView() != null)
		{
			View normalContent = this.getView().findViewById(R.id.normalContent);
	
			if(normalContent != null)
				normalContent.setVisibility(View.GONE);
			
			View noShoppingTripsContent = this.getView().findViewById(R.id.noTripsContent);
			
			if(noShoppingTripsContent != null)
				noShoppingTripsContent.setVisibility(View.VISIBLE);
			
			ImageView tooltip2 = (ImageView)this.getView().findViewById(R.id.shoppingTripsTooltip2);
			if(tooltip2 != null)
			{
				tooltip2.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent event)
					{
						if(event.getAction() == MotionEvent.ACTION_UP)
						{
							BottomDialogFragment frag = new BottomDialogFragment("Shopping Trips : ",
									getString(R.string.tooltip_shoppingtrips));
							frag.show(controller.
									getSupportFragmentManager(), "Custom Bottom Sheet");
						}
						
						return true;
					}
				});
			}
			
			View storeLinkSection = this.getView().findViewById(R.id.browse_stores_link);
			if(storeLinkSection != null)
			{
				storeLinkSection.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent event)
					{
						if(event.getAction() == MotionEvent.ACTION_UP)
							controller.initAllStores(true, false, false);
						
						return true;
					}
				});
			}
			
			View categoryLinkSection = this.getView().findViewById(R.id.shop_by_category_link);
			if(categoryLinkSection != null)
			{
				categoryLinkSection.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent event)
					{
						if(event.getAction() == MotionEvent.ACTION_UP)
							controller.initAllCategories(true, false);
						
						return true;
					}
				});
			}
			
			TextView learnMoreText = (TextView)this.getView().findViewById(R.id.learnMoreLink);
			learnMoreText.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
				    int action = event.getAction();
				    
				    switch (action)
				    {
				        case MotionEvent.ACTION_UP:
				        {
				        	controller.initSimpleWeb("https://www.cashback-portal.example/help/cashback/");
				        	break;
				        }
				    }
				    return true;
				}
			});
		}
	}
	
	/**
	 * Month/day/year with no zero padding. Calendar months start at 0, so month index 0 and day 9
	 * give "1/9/" followed by the year. The date pickers split this format back apart on slashes.
	 */
	private String formatDate(Calendar date)
	{
		return (date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.DAY_OF_MONTH) + "/" + date.get(Calendar.YEAR);
	}
	
	/**
	 * Fetches the list on a background thread and stores it in payableCountries before posting the
	 * callback, so the callback can read it. If the request fails, the callback is never run.
	 */
	protected void getPayableCountries(final Callable<Void> callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = controller.wsURLBase + "GetPayableCountries";
					HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, null, false);
					String responseString = controller.networkController.getResponseString(connection);
					// The whole response body is parsed as a JSON array of country names.
					payableCountries = new JSONArray(responseString);
					connection.disconnect();
					
					controller.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								callback.call();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					});
				}
				catch(Exception e)
				{
					System.err.println("Failed to get payable countries: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 
	 * sets a change listener on a view to react to 
	 * when an item has been change so that you can make 
	 * the update button visible.
	 * 
	 * @param view - the view being edited
	 * @param s - unused
	 */
	private void setChangedListener(EditText view, String s) {
		// Does nothing without a view. Otherwise it makes the field single-line with a Done key
		// and attaches a watcher that shows the save button on a real edit.
		if (null != getView()) {
			final TextView updateButton = (TextView) getView().findViewById(R.id.updateAddressButton);
			
			// Done or an unspecified action keeps focus on the field. The listener returns false,
			// so the default editor handling still runs.
			view.setImeOptions(EditorInfo.IME_ACTION_DONE);
			view.setSingleLine();
	
			//listener for the done action on the keyboard
			view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
					if(EditorInfo.IME_ACTION_UNSPECIFIED == actionId || EditorInfo.IME_ACTION_DONE == actionId) {
						view.requestFocus();
	            	}
	            	return false;
				}
			});
			
			// Detaches curWatcher only if it is attached to this view. A watcher on another field
			// stays where it is.
			if(null != curWatcher) 
				view.removeTextChangedListener(curWatcher);
			
			view.addTextChangedListener(curWatcher = new TextWatcher() {
				String beforeSequence = "";
			    // Shortens the three armed-forces names for display, and updatePressed maps them
			    // back before saving. setText here runs the watcher again, but the short forms
			    // match none of the long names, so it stops after one round.
			    public void afterTextChanged(Editable s) {
			    	if(view.getText().toString().equals("Armed Forces-America")) {
		        		view.setText("AF-America");
		        	}
		        	else if(view.getText().toString().equals("Armed Forces-Europe")) {
		        		view.setText("AF-Europe");
		        	}
		        	else if(view.getText().toString().equals("Armed Forces-Pacific")) {
		        		view.setText("AF-Pacific");
		        	}
			    }
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			    	beforeSequence = s.toString();
			    }
			    // Text equal to what was there before the change, such as setText with the same
			    // value, does not count as an edit.
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	if(s.toString().equals(beforeSequence))
			    		return;
			    	
			        updateButton.setBackgroundResource(R.drawable.request_payment_button);
		    		updateButton.setText("Save Changes");
		    		updateButton.setTextColor(Color.parseColor("#FFFFFF"));
		    		updateButton.setVisibility(View.VISIBLE);
		    		
		    		if(null != getView()) {
			    		TextView addressUpdated = (TextView) getView().findViewById(R.id.addressUpdated);
			    		addressUpdated.setVisibility(View.GONE);
		    		}
		    		
		    		// After a state or country is chosen, focus moves on: from state to city, or
		    		// from country to phone, with the cursor at the end.
		    		if(view.getId() == R.id.state) {
	        			EditText cityTextbox = (EditText) getView().findViewById(R.id.city);
	        			if(null != cityTextbox) {
	        				cityTextbox.requestFocus();
	        				cityTextbox.append("");
	        				cityTextbox.setSelection(cityTextbox.getText().length()); // set cursor position
	        			}
		    		}
		    		else if(view.getId() == R.id.country) {
	        			EditText mobileTextbox = (EditText) getView().findViewById(R.id.phoneNumber);
	        			if(null != mobileTextbox) {
	        				mobileTextbox.requestFocus();
	        				mobileTextbox.append("");
	        				mobileTextbox.setSelection(mobileTextbox.getText().length()); // set cursor position
	        			}
		    		}   
			    }
			});
		}
	}
	
	/**
	 * 
	 * sets a change listener on a spinner to react to 
	 * when an item has been selected so that you can make 
	 * the update button visible.
	 * 
	 * @param view - the spinner being checking for selected item
	 * @param original - the position of the originally selected item
	 * @param showState - whether the state list may be reloaded
	 * @param times - how many times the listeners have been set up
	 */
	private void setSpinnerChanged(AutoCompleteTextView view, final int original, final boolean showState, final int times) {
		if(null != getView()) {
			final TextView updateButton = (TextView) getView().findViewById(R.id.updateAddressButton);

			// On a list selection, a change from the original position reveals the save button.
			// With showState and times above 0, picking in a list other than state loads that
			// country's regions into the state field and re-arms it with times + 1. Otherwise
			// regions for the country text are loaded and this view is re-armed.
			view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
		        	if(selectedItemPosition == original) {
		        		view.setBackgroundResource(R.drawable.login_input_border);
		        	} else {
		        		updateButton.setBackgroundResource(R.drawable.request_payment_button);
		        		updateButton.setTextColor(Color.parseColor("#FFFFFF"));
		        		updateButton.setText("Save Changes");
		        		updateButton.setVisibility(View.VISIBLE);
		        		TextView addressUpdated = (TextView) getView().findViewById(R.id.addressUpdated);
		        		addressUpdated.setVisibility(View.GONE);
		        	} 
		        	try {
		        		CheckBox checkbox = (CheckBox) getView().findViewById(R.id.apo_fpo_dpo_checkbox);
			        	// are there any states to reload?
			        	if(showState && times > 0) {
			        		// hasStateField is true when this view is not the state field itself.
			        		boolean hasStateField = view.getId() != R.id.state;
			        		if(!checkbox.isChecked()&hasStateField) {
				        		// And make the call to update it
				        	    controller.networkController.getPayableRegions(view.getText().toString(), controller, false, new Callable<Void>() {

									@Override
									public Void call() throws Exception {
										// Set the state dropdown
										AutoCompleteTextView region = (AutoCompleteTextView) getView().findViewById(R.id.state);
					                    
					                    region.setDropDownVerticalOffset(10);
				
					                    List<String> regions = new ArrayList<String>();
				
					                    if(controller.payableRegions.length() > 0) {
					                    	if(region.getVisibility() == View.GONE) {
					                            regions.indexOf("Select State/Region");
					                    		region.setVisibility(View.VISIBLE);
					                    	}
					                    } else {
					                    	region.setVisibility(View.GONE);
					                    	return null;
					                    }

										for(int i = 0; i < controller.payableRegions.length(); i++) {
					                    	regions.add(controller.payableRegions.getString(i));
					                    }        

					                    String[] regionsArray = new String[regions.toArray().length];

				
					                    for(int i = 0; i < regions.size(); i++) {
					                    	regionsArray[i] = regions.get(i);
					                    }                                         
					            		        		                    
					            		region.setAdapter(new StateAdapter(region.getContext(), regionsArray));
					            		region.setText("");
					            		setSpinnerChanged(region, 0, false, times + 1);
										return null;
									}
								});
				        	    return;
			        		}
			        	}
			        	AutoCompleteTextView country = (AutoCompleteTextView) getView().findViewById(R.id.country);
	    				if(null != country) {
				        	// And make the call to update it
				        	controller.networkController.getPayableRegions(country.getText().toString(), controller, false, new Callable<Void>() {

								@Override
								public Void call() throws Exception {
									AutoCompleteTextView region = (AutoCompleteTextView) getView().findViewById(R.id.state);
			                        
			                        // With no regions the state field is hidden. Otherwise it is
			                        // shown, and for a view other than state its list is replaced
			                        // and its text cleared.
			                        if(controller.payableRegions.length() <= 0 ) {
			                        	region.setVisibility(View.GONE);
			                        }                			
			                        else {
			                        	region.setVisibility(View.VISIBLE);
			            				if(view.getId() == R.id.state)
			            					return null;
			            				
			            				List<String> regions = new ArrayList<String>();
			            				for(int i = 0; i < controller.payableRegions.length(); i++) {          					
				                        	regions.add(controller.payableRegions.getString(i));
				                        }  

				                        String[] regionsArray = new String[regions.toArray().length];

				        
				                        for(int i = 0; i < regions.size(); i++) {
				                        	regionsArray[i] = regions.get(i);
				                        }                                         
				                
				        			region.setAdapter(new StateAdapter(region.getContext(), regionsArray));

				        			if(view.getId() != R.id.state) {  
				        				region.setText("");
				        			}
			                    }
								return null;
							}
					
						});
	    				}
	    				// Re-arms with getListSelection as the new original position and times +
	    				// 1.
	    				setSpinnerChanged(view, view.getListSelection(), true, times + 1);
		        	} catch(Exception ex) { ex.printStackTrace();  }
		        }

		        public void onNothingSelected(AdapterView<?> parent) { }
		    });
		
			// Detaches curWatcher from this view if that is where it is attached, so watchers do
			// not stack here.
			if(null != curWatcher) 
				view.removeTextChangedListener(curWatcher);
			
			
			view.addTextChangedListener(curWatcher = new TextWatcher() {
					String beforeSequence = "";
    	            public void beforeTextChanged(CharSequence s, int start,	int count, int after) {
    	            	beforeSequence = s.toString();    
    	            }
    	            public void onTextChanged(CharSequence s, int start, int before,int count) {
    	            	// Empty text, or text unchanged from before, is ignored.
    	            	if(s.length() <= 0 | s.toString().equals(beforeSequence))
        	            	return;
    	            	
    	           		updateButton.setBackgroundResource(R.drawable.request_payment_button);
    		    		updateButton.setTextColor(Color.parseColor("#FFFFFF"));
    		    		updateButton.setText("Save Changes");
    	                updateButton.setVisibility(View.VISIBLE);
    	                TextView addressUpdated = (TextView) getView().findViewById(R.id.addressUpdated);
    	        		addressUpdated.setVisibility(View.GONE);
    	        		CheckBox checkbox = (CheckBox) getView().findViewById(R.id.apo_fpo_dpo_checkbox);
    	        		
    	        		// are there any states to reload?
    	        		boolean hasStateField = view.getId() != R.id.state;
    		        	// Typed edits take the same region reload paths as list selections.
    		        	if(showState && times > 0 && (!checkbox.isChecked()&hasStateField)) {
				        	// And make the call to update it
    		        		AutoCompleteTextView country = (AutoCompleteTextView) getView().findViewById(R.id.country);
    		        		controller.networkController.getPayableRegions(country.getText().toString(), controller, false, new Callable<Void>() {

								@Override
								public Void call() throws Exception {
									// Set the state dropdown
									AutoCompleteTextView region = (AutoCompleteTextView) getView().findViewById(R.id.state);
									View stateWrapper = (View) getView().findViewById(R.id.stateWrapper);
			
				                    List<String> regions = new ArrayList<String>();
			
				                    if(controller.payableRegions.length() > 0) {
				                    	if(region.getVisibility() == View.GONE) {
				                    		stateWrapper.setVisibility(View.VISIBLE);
				                    		region.setVisibility(View.VISIBLE);
				                    	}
				                    } else {
				                    	// An empty adapter clears old regions before the state
				                    	// wrapper is hidden.
				                    	region.setAdapter(new StateAdapter(region.getContext(), new String[0]));
				                    	stateWrapper.setVisibility(View.GONE);
				                    	return null;
				                    }

									for(int i = 0; i < controller.payableRegions.length(); i++) {
				                    	regions.add(controller.payableRegions.getString(i));
				                    }        

				                    String[] regionsArray = new String[regions.toArray().length];

			
				                    for(int i = 0; i < regions.size(); i++) {
				                    	regionsArray[i] = regions.get(i);
				                    }                                         
				            		        		                    
				            		region.setAdapter(new StateAdapter(region.getContext(), regionsArray));
				            		region.setText("");

				            		setSpinnerChanged(region, 0, false, times + 1);
									return null;
								}
							});
    		        	} else {
    		        		AutoCompleteTextView country = (AutoCompleteTextView) getView().findViewById(R.id.country);
    	    				if(null != country) {
	    		        	    // And make the call to update it
	    		        		controller.networkController.getPayableRegions(country.getText().toString(), controller, false, new Callable<Void>() {

									@Override
									public Void call() throws Exception {
										AutoCompleteTextView region = (AutoCompleteTextView) getView().findViewById(R.id.state);
				                        
				                        // Here the state wrapper is hidden or shown as a whole,
				                        // not only the field.
				                        if(controller.payableRegions.length() <= 0 ) {
				                    		region.setAdapter(new StateAdapter(region.getContext(), new String[0]));
				                        	getView().findViewById(R.id.stateWrapper).setVisibility(View.GONE);
				                        }                			
				                        else {
				                        	getView().findViewById(R.id.stateWrapper).setVisibility(View.VISIBLE);
				                        	region.setVisibility(View.VISIBLE);	
				            				if(view.getId() == R.id.state)
				            					return null;
				            				
				            				List<String> regions = new ArrayList<String>();
				            				for(int i = 0; i < controller.payableRegions.length(); i++) {          					
					                        	regions.add(controller.payableRegions.getString(i));
					                        }  

					                        String[] regionsArray = new String[regions.toArray().length];

					        
					                        for(int i = 0; i < regions.size(); i++) {
					                        	regionsArray[i] = regions.get(i);
					                        }                                         
					                
					        			region.setAdapter(new StateAdapter(region.getContext(), regionsArray));

					        			if(view.getId() != R.id.state) {  
					        				region.setText("");
					        			}
				                    }
										return null;
									}
	    		        	    });
	    					}
    	    				setSpinnerChanged(view, view.getListSelection(), true, times + 1);
    		        	}
    		        	
    	        		if(view.getId() == R.id.state) {
    	        			EditText cityTextbox = (EditText) getView().findViewById(R.id.city);
    	        			if(null != cityTextbox) {
    	        				cityTextbox.requestFocus();
    	        				cityTextbox.append("");
    	        				cityTextbox.setSelection(cityTextbox.getText().length()); // set cursor position
    	        			}
    		    		}
    		    		else if(view.getId() == R.id.country) {
    	        			EditText mobileTextbox = (EditText) getView().findViewById(R.id.phoneNumber);
    	        			if(null != mobileTextbox) {
    	        				mobileTextbox.requestFocus();
    	        				mobileTextbox.append("");
    	        				mobileTextbox.setSelection(mobileTextbox.getText().length()); // set cursor position
    	        			}
    		    		} 		
    	            }
    	            // The same display shortening as in setChangedListener, which updatePressed
    	            // maps back.
    	            public void afterTextChanged(Editable s) {
    	            	if(view.getText().toString().equals("Armed Forces-America")) {
    		        		view.setText("AF-America");
    		        	}
    		        	else if(view.getText().toString().equals("Armed Forces-Europe")) {
    		        		view.setText("AF-Europe");
    		        	}
    		        	else if(view.getText().toString().equals("Armed Forces-Pacific")) {
    		        		view.setText("AF-Pacific");
    		        	}
    			    }
	            });
		}
	}

	/**
	 * Validates the address form and, if every check passes, shows Saving and starts
	 * updateAddress. It returns true as soon as the request starts. It returns false for any
	 * missing required field or when the view is gone, and showSaveChangesDialog uses the result
	 * to decide whether to leave.
	 */
	public boolean updatePressed () {
		if(null != getView()) {
			// First validate  			
			int errorCount = 0;
			
			// Validate the first and last name
			String first = "";
			EditText firstName = (EditText) getView().findViewById(R.id.firstName);

			String last = "";
			String line1 = "";
			String line2 = "";
			String city = "";
			String state = "";
			String zip = "";
			String country = "";
			String phoneNumber = "";
			
			// First name, last name and the first address line are required after trimming. Each
			// failure marks its input box and adds to errorCount, so every error shows at once.
			if(null != firstName) {
				first = firstName.getText().toString();
			
				TextInputLayout til = (TextInputLayout) getView().findViewById(R.id.firstNameBox);
				if (first.trim().isEmpty()) {
					til.setErrorEnabled(true);
					til.setError("Required Field");
			    	errorCount++;
				} else {
					til.setErrorEnabled(false);
				}
			}
				
			// Validate last name
			EditText lastName = (EditText) getView().findViewById(R.id.lastName);

			if(null != lastName) {
				last = lastName.getText().toString();
				
				TextInputLayout til1 = (TextInputLayout) getView().findViewById(R.id.lastNameBox);
				if (last.trim().isEmpty()) {
					til1.setErrorEnabled(true);
					til1.setError("Required Field");
			    	errorCount++;
				} else {
					til1.setErrorEnabled(false);
				}
			}
			
			// Validate Address Line 1
			EditText addressLine1 = (EditText) getView().findViewById(R.id.addressLine1);
			if(null != addressLine1) {
				line1 = addressLine1.getText().toString();
				
				TextInputLayout til2 = (TextInputLayout) getView().findViewById(R.id.address1Box);
				if (line1.trim().isEmpty()) {
					til2.setErrorEnabled(true);
					til2.setError("Required Field");
			    	errorCount++;
				} else {
					til2.setErrorEnabled(false);
				}
			}
		
			// Read Address Line 2
			EditText addressLine2 = (EditText) getView().findViewById(R.id.addressLine2);
			if(null != addressLine2) {
				line2 = addressLine2.getText().toString();
			}
			
			// Validate if it is an apo-fpo-dpo address
			CheckBox apo_fpo_dpo_checkbox = (CheckBox) getView().findViewById(R.id.apo_fpo_dpo_checkbox);
			// City comes from the text field, or from the post-office dropdown when the checkbox
			// is ticked. A layout without the checkbox sends ";" as the city.
			if(null != apo_fpo_dpo_checkbox) {
				// Validate city
				city = ((EditText) getView().findViewById(R.id.city)).getText().toString();
				
				if(!apo_fpo_dpo_checkbox.isChecked()) {
					TextInputLayout til3 = (TextInputLayout) getView().findViewById(R.id.cityTextLayout);
					if (city.isEmpty()) {
						til3.setErrorEnabled(true);
						til3.setError("Required Field");
				    	errorCount++;
					} else {
						til3.setErrorEnabled(false);
					}
				} else {
					// Validate city from dropdown
					city = ((AutoCompleteTextView) getView().findViewById(R.id.citySpinner)).getText().toString();
					TextInputLayout til3p5 = (TextInputLayout) getView().findViewById(R.id.citySpinnerLayout);
					if (city.isEmpty()) {
						til3p5.setErrorEnabled(true);
						til3p5.setError("Required Field");
				    	errorCount++;
					} else {
						til3p5.setErrorEnabled(false);
					}
				}
			} else {
				city = ";";
			}
			
			// Validate zip code
			EditText zipCode = (EditText) getView().findViewById(R.id.zipCode);
			if(null != zipCode) {
				zip = zipCode.getText().toString();				
			}
			
			TextInputLayout til5 = (TextInputLayout) getView().findViewById(R.id.zipCodeBox);
			if (zip.trim().isEmpty()) {
				til5.setErrorEnabled(true);
				til5.setError("Required Field");
		    	errorCount++;
			} else {
				til5.setErrorEnabled(false);
			}
			
			// Validate state
			AutoCompleteTextView stateTxtv = (AutoCompleteTextView) getView().findViewById(R.id.state);
			if(null != stateTxtv.getText())
				state = stateTxtv.getText().toString();
			
        	// Reverses the display shortening done by the watchers, so the full region name is
        	// sent.
        	if(state.equals("AF-America"))
        		state = "Armed Forces-America";
        	else if(state.equals("AF-Europe"))
        		state = "Armed Forces-Europe";
        	else if(state.equals("AF-Pacific"))
        		state = "Armed Forces-Pacific";
        	
			
			// Validate country
			AutoCompleteTextView countryTxtv = (AutoCompleteTextView) getView().findViewById(R.id.country);
			if(null != countryTxtv.getText()) {
				country = countryTxtv.getText().toString();
			}
		
			TextInputLayout til6 = (TextInputLayout) getView().findViewById(R.id.countryBox);
			if (country.trim().isEmpty()) {
				til6.setErrorEnabled(true);
				til6.setError("Required Field");
		    	errorCount++;
			} else {
				til6.setErrorEnabled(false);
			}
			
			// Read phone number
			EditText mobilePhone = (EditText) getView().findViewById(R.id.phoneNumber);
			if(null != mobilePhone) {	
				phoneNumber = mobilePhone.getText().toString();
			}    
			
			// Clear the placeholder selections
        	if(null != state && state.equals("Select State/Region"))
				state = "";
			// Placeholder choices count as empty, so they fail the required checks.
			if(null != country && country.equals("Select Country"))
				country = "";
			
			// State is required only when the chosen country has regions loaded in
			// controller.payableRegions.
			if(null != controller.payableRegions && controller.payableRegions.length() > 0) {
				TextInputLayout til4 = (TextInputLayout) getView().findViewById(R.id.stateWrapper);
				if (state.trim().isEmpty()) {
					til4.setErrorEnabled(true);
					til4.setError("Required Field");
			    	errorCount++;
				} else {
					til4.setErrorEnabled(false);
				}
			}
			
			// If there was an error found, do not continue, return false so you can reset these edit texts for the user on the UI
			if(errorCount > 0) {  					
				// reset the update button if the error text is present
		        TextView errorText = (TextView) getView().findViewById(R.id.errorText);
				if(null != errorText) {
					resetUpdateButton();
				}

			    return false;
			}else {                    	
				// check if the update button/sign is present
				TextView updateButton = (TextView) getView().findViewById(R.id.updateAddressButton);
				// if the update button is present, then it will be set to, "Saving..."
		        if(null!=updateButton) {
					// The Saving text and colors mark the request as in progress, and
					// resetUpdateButton restores them on failure. Without an update button in the
					// layout, nothing is sent but true is still returned.
					updateButton.setText("Saving...");
					updateButton.setTextColor(Color.parseColor("#003F80"));
					updateButton.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
					// now send the updated address
			    	updateAddress(first, last, line1, line2, city, state, zip, country, phoneNumber);
				} // otherwise don't update
				
				return true;
			}			
		}
		return false;
	}

    /**
     * Checks the postal code format for the two countries that have one, then sends the address as
     * a SOAP SetAddressInfo request on a background thread and shows the result on the UI thread.
     * If the zip check fails, the error text is returned. Otherwise the method returns without
     * waiting for the request.
     */
    private String updateAddress(final String firstName, final String lastName, final String addressLine1,
                                 final String addressLine2, final String city, final String state, final String zipCode,
                                 final String country, final String phoneNumber)
    {
        String errorMessage = "";
        if(getView() != null) {
            String[] result = new String[1];
            final TextView errorText = (TextView) getView().findViewById(R.id.errorText);
            errorText.setVisibility(View.GONE);
            //Do zip code validation
            if (country.equals("United States")) {
                // United States: five digits, optionally followed by a dash or space and four
                // more. "12345" and "12345-6789" pass, and "1234" fails.
                Pattern p = Pattern.compile("^\\d{5}(?:[-\\s]\\d{4})?$");
                Matcher m = p.matcher(zipCode);
                if (!m.matches()) {
                    errorText.setText("Zip code invalid");
                    errorText.setVisibility(View.VISIBLE);
                    errorMessage = "Zip code invalid";
                    resetUpdateButton();
                    return errorMessage;
                }
            } else if (country.equals("Canada")) {
                // Canada: letter, digit, letter, one optional space, then digit, letter, digit,
                // with some letters left out. The input is upper-cased first, so "k1a 0b1" passes.
                Pattern p = Pattern.compile("^([ABCEGHJKLMNPRSTVXY]\\d[ABCEGHJKLMNPRSTVWXYZ])\\ {0,1}(\\d[ABCEGHJKLMNPRSTVWXYZ]\\d)$");
                Matcher m = p.matcher(zipCode.toUpperCase());
                if (!m.matches()) {
                    errorText.setText("Zip code invalid");
                    errorText.setVisibility(View.VISIBLE);
                    errorMessage = "Zip code invalid";
                    resetUpdateButton();
                    return errorMessage;
                }
            }

            Thread thread = new Thread(new Runnable() {
                //Escapes a value for use as XML element text
                private String escape(String value) {
                    // htmlEncode escapes XML special characters, so "A & B" becomes "A &amp; B".
                    // String.valueOf turns null into the text "null".
                    return TextUtils.htmlEncode(String.valueOf(value));
                }

                @Override
                public void run() {
                    try {
                        // Finds the bfuser value the same way as the support link: the text after
                        // the first equals sign of the piece naming bfuser, left empty when there
                        // is none.
                        String cookies = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext()).getString("AuthCookies", "Missing");
                        String userToken = "";
                        String[] multipleCookies = cookies.split(";");
                        for (String multCookies : multipleCookies) {
                            if (multCookies.contains("bfuser")) {
                                String[] cook = multCookies.split("=");
                                if (cook.length > 1)
                                    userToken = cook[1];
                            }
                        }

                        // SOAP 1.1 envelope for SetAddressInfo. Every address field goes through
                        // escape before it is placed in its element.
                        String content = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                                "  <soap:Body>\n" +
                                "    <SetAddressInfo xmlns=\"http://tempuri.org/\">\n" +
                                "      " +
                                "<userToken>" + userToken + "</userToken>\n" +
                                "      <toolbarversion>" + controller.appVersion + "</toolbarversion>\n" +
                                "      <address>" +
                                "        <FirstName>" + escape(firstName) + "</FirstName>\n" +
                                "        <LastName>" + escape(lastName) + "</LastName>\n" +
                                "        <AddressLine1>" + escape(addressLine1) + "</AddressLine1>\n" +
                                "        <AddressLine2>" + escape(addressLine2) + "</AddressLine2>\n" +
                                "        <AddressCity>" + escape(city) + "</AddressCity>\n" +
                                "        <AddressState>" + escape(state) + "</AddressState>\n" +
                                "        <AddressZipCode>" + escape(zipCode) + "</AddressZipCode>\n" +
                                "        <AddressCountry>" + escape(country) + "</AddressCountry>\n" +
                                "        <PhoneNumber>" + escape(phoneNumber) + "</PhoneNumber>\n" +
                                "      </address>" +
                                "    </SetAddressInfo>\n" +
                                "  </soap:Body>\n" +
                                "</soap:Envelope>";
                        URL url = new URL(controller.wsURL);
                        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestProperty("accept-encoding", "gzip");
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                        conn.setRequestProperty("SOAPAction", "http://tempuri.org/SetAddressInfo");
                        // The header carries only the bfuser pair when no cookie string was
                        // stored, and the full stored string otherwise.
                        if (cookies == null || cookies.equals("Missing"))
                            conn.setRequestProperty("Cookie", "bfuser=" + userToken);
                        else
                            conn.setRequestProperty("Cookie", cookies);

                        OutputStream out = conn.getOutputStream();
                        // getBytes uses the platform default charset, which is UTF-8 on Android
                        // and matches the declared encoding.
                        out.write(content.getBytes());
                        out.flush();
                        out.close();

                        // Read through the decompressing helper because gzip was requested.
                        String response = controller.networkController.getResponseStringDecompress(conn);
                        boolean errors = false;
                        boolean success = true;

                        // Walks the response, keeping the name of the latest start tag. The first
                        // text node found while that name is SetAddressInfoResponse decides the
                        // result: empty or "null" text means success, and anything else means
                        // failure. A response without that node counts as success.
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();

                        String text = "";
                        int event = xpp.getEventType();
                        xpp.setInput(new StringReader(response));
                        while (event != XmlPullParser.END_DOCUMENT) {
                            if (event == XmlPullParser.START_TAG) {
                                text = xpp.getName();
                            } else if (event == XmlPullParser.END_TAG) {
                                text = "";
                            } else if (event == XmlPullParser.TEXT) {
                                if (text.equals("SetAddressInfoResponse")) {
                                    success = xpp.getText().isEmpty() || xpp.getText() == null || xpp.getText().equals("null");
                                    errors = true;
                                    break;
                                }
                            }
                            event = xpp.next();
                        }

                        if (!errors)
                            success = true;
                        // Refreshes the cached address, with no callback.
                        controller.networkController.getAddressInfo("", null);
                        final boolean finalSuccess = success;

                        controller.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) // the page was left while the address was saved
                                    return;
                                // On success, focus leaves every field, a saved notice appears and
                                // the save button hides. On failure, the error text shows and the
                                // button returns to Save Changes.
                                if (finalSuccess && getView().findViewById(R.id.firstName) != null) {
                                    ((EditText) getView().findViewById(R.id.firstName)).clearFocus();
                                    ((EditText) getView().findViewById(R.id.lastName)).clearFocus();
                                    ((EditText) getView().findViewById(R.id.addressLine1)).clearFocus();
                                    ((EditText) getView().findViewById(R.id.addressLine2)).clearFocus();
                                    ((EditText) getView().findViewById(R.id.city)).clearFocus();
                                    ((EditText) getView().findViewById(R.id.zipCode)).clearFocus();
                                    ((AutoCompleteTextView) getView().findViewById(R.id.state)).clearFocus();
                                    ((AutoCompleteTextView) getView().findViewById(R.id.country)).clearFocus();
                                    ((EditText) getView().findViewById(R.id.phoneNumber)).clearFocus();

                                    final TextView addressUpdated = (TextView) getView().findViewById(R.id.addressUpdated);
                                    addressUpdated.setVisibility(View.VISIBLE);
                                    TextView updateAddressButton = (TextView) getView().findViewById(R.id.updateAddressButton);
                                    updateAddressButton.setVisibility(View.GONE);
                                    // The saved notice hides itself after 4000 ms.
                                    Handler handle = new Handler();
                                    handle.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            addressUpdated.setVisibility(View.GONE);
                                        }
                                    }, 4000);

                                    //Check if user e-mail updated, too
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
                                    controller.networkController.checkEmailChanged(prefs);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putFloat("AccountBalance", -1.f); //Set the account balance redownload
                                    edit.putLong("LastBalanceRetrieval", -1l); //Set the account balance redownload
                                    edit.apply();
                                } else {
                                    if (getView().findViewById(R.id.firstName) != null) {
                                        TextView errorText = (TextView) getView().findViewById(R.id.errorText);
                                        errorText.setVisibility(View.VISIBLE);
                                        resetUpdateButton();
                                    }
                                }
                            }
                        });

                        conn.disconnect();
                    } catch (Exception e) {
                        System.err.println("Failure setting address");
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            return result[0];
        }
        return errorMessage;
    }

    /**
     * Restores the save button's Save Changes look and shows it again after a validation or save
     * failure.
     */
    private void resetUpdateButton()
    {
        TextView updateAddressButton = (TextView) getView().findViewById(R.id.updateAddressButton);
        updateAddressButton.setBackgroundResource(R.drawable.request_payment_button);
        updateAddressButton.setTextColor(Color.parseColor("#FFFFFF"));
        updateAddressButton.setText("Save Changes");
        updateAddressButton.setVisibility(View.VISIBLE);
    }

    /**
     * Asks before leaving the address page with unsaved edits. Yes validates and saves, and leaves
     * only if updatePressed started the save. No sets controller.saveDenied and leaves without
     * saving.
     */
    public void showSaveChangesDialog()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked, save and go back if the save went through
                        controller.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Validation errors keep the member on the page, with the marked
                                // fields visible.
                                if(updatePressed())
                                    controller.onBackPressed();
                                dialog.dismiss();
                            }
                        });

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked, go back without saving
                        controller.saveDenied = true;
                        controller.onBackPressed();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(controller);
        builder.setMessage("You have unsaved changes. Do you want to save?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Parses a date in the English form that Date.toString produces and rewrites it as
     * hours:minutes:seconds, then month name, day and year, with no padding, so 9 h 5 m 7 s shows
     * "9:5:7". A parse failure leaves the text unchanged.
     */
    private void parseLastUpdated(String lastUpdated)
    {
        try{
            TextView lastUpdatedText = (TextView) getView().findViewById(R.id.lastUpdatedText);
            if(lastUpdatedText != null) {
                // The pattern reads weekday, month, day, time, zone and year, in that order.
                Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH).parse(lastUpdated);
                String timeStr;

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                timeStr = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + " "
                        + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.YEAR);

                lastUpdatedText.setText(timeStr);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Turns an address JSON into display text. A missing key and the text "null" both count as
     * empty.
     */
    private String getAddressString(JSONObject address)
    {
        String addressText;
        String firstName = "", lastName = "",
                AddressLine1 = "", AddressLine2 = "", phone = "",
                AddressZipCode = "", city = "", state = "", Country = "";
        try{
            if(address.has("FirstName") && !address.getString("FirstName").equals("null"))
                firstName = address.getString("FirstName");
            if(address.has("LastName") && !address.getString("LastName").equals("null"))
                lastName = address.getString("LastName");
            if(address.has("AddressLine1") && !address.getString("AddressLine1").equals("null"))
                AddressLine1 = address.getString("AddressLine1");
            if(address.has("AddressLine2") && !address.getString("AddressLine2").equals("null"))
                AddressLine2 = address.getString("AddressLine2");
            if(address.has("AddressZipCode") && !address.getString("AddressZipCode").equals("null"))
                AddressZipCode = address.getString("AddressZipCode");
            if(address.has("AddressCity") && !address.getString("AddressCity").equals("null"))
                city = address.getString("AddressCity");
            if(address.has("AddressState") && !address.getString("AddressState").equals("null"))
                state = address.getString("AddressState");
            // Country is preferred, and AddressCountry is used only when Country is absent or
            // "null".
            if(address.has("Country") && !address.getString("Country").equals("null"))
                Country = address.getString("Country");
            else if(address.has("AddressCountry") && !address.getString("AddressCountry").equals("null"))
                Country = address.getString("AddressCountry");

            //Attempt to get phone number from address just in case
            if(address.has("Phone") && !address.getString("Phone").equals("null"))
                phone = address.getString("Phone");
        }catch(Exception e)
        {
            // A parse error keeps the fields read before it.
            e.printStackTrace();
        }

        // The lines are: name, both street lines, then city, then ", state" only when there is a
        // state, then zip. Country and phone lines are added only when present, so an empty state
        // gives "city zip".
        addressText = firstName + " " + lastName + "\n" + AddressLine1 + " " + AddressLine2 + "\n" + city;
        if(!state.isEmpty())
            addressText += ", " + state;
        addressText += " " + AddressZipCode;
        if(!Country.isEmpty())
            addressText += "\n" + Country;
        if(!phone.isEmpty())
            addressText += "\nPhone number: " + phone;
        return addressText;
    }

    //Builds the view for one saved address, with its default, edit and remove buttons
    private View createAddressLayout(ViewGroup viewGroup, String addressText, final JSONObject address,
                                     final String which)
    {
        // Inflated with the container as parent for its layout params but not attached. The caller
        // adds the view.
        LayoutInflater inflater = (LayoutInflater) FacebookSdk.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.address_layout_my_account, viewGroup, false);
        ((TextView) view.findViewById(R.id.addressInfo)).setText(addressText);

        //Check if default
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        // The default is the ID stored under DefaultShipping or DefaultBilling, compared ignoring
        // case.
        String defaultAddress = "";
        if(which.equals("Shipping"))
            defaultAddress = prefs.getString("DefaultShipping", "");
        else if(which.equals("Billing"))
            defaultAddress = prefs.getString("DefaultBilling", "");
        final TextView defaultButton = (TextView) view.findViewById(R.id.defaultButton);
        // Registered so that resetDefaults can clear this button when another row becomes the
        // default.
        defaultButtons.add(defaultButton);
        defaultButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    try{
                        // Saves the new default ID, clears every row's button through
                        // resetDefaults, then marks this row. A missing ID throws, and nothing
                        // changes.
                        String ID = address.getString("ID");
                        SharedPreferences.Editor edit = prefs.edit();
                        if(which.equals("Shipping"))
                            edit.putString("DefaultShipping", ID);
                        else if(which.equals("Billing"))
                            edit.putString("DefaultBilling", ID);
                        edit.apply();
                        resetDefaults();
                        defaultButton.setText("Default");
                        defaultButton.setBackgroundResource(R.drawable.solid_border_dark_blue);
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                return true;
            }
        });
        try{
            if(address.has("ID") && address.getString("ID").equalsIgnoreCase(defaultAddress))
            {
                defaultButton.setText("Default");
                defaultButton.setBackgroundResource(R.drawable.solid_border_dark_blue);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }


        view.findViewById(R.id.editButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) //On release
                {
                    try{
                        // Editing opens the controller's add-address screen pre-filled with this
                        // address.
                        controller.initAddAddress(address, which);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        view.findViewById(R.id.removeButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) //On release
                {
                    try{
                        // The address is removed from preferences first and from the screen
                        // second. A missing ID throws before the row is removed, so the row stays.
                        removeAddress(address.getString("ID"), false, which);
                        ((ViewGroup) view.getParent()).removeView(view);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        return view;
    }

    /**
     * Puts every registered default button back to its Set Default look.
     */
    private void resetDefaults()
    {
        for(int i = 0; i < defaultButtons.size(); i++)
        {
            defaultButtons.get(i).setText("Set Default");
            defaultButtons.get(i).setBackgroundResource(R.drawable.white_full_rounded_background);
        }
    }

    /**
     * Deletes the address with a matching ID from the shipping or billing set. It runs the same
     * old-format migration as the page loader. returnAfter leaves the page afterwards, and the
     * only call here passes false.
     */
    private void removeAddress(String ID, boolean returnAfter, String which)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        Set<String> all = null;
        if(which.equalsIgnoreCase("shipping"))
            all = prefs.getStringSet("ShippingAddresses", null);
        else
            all = prefs.getStringSet("BillingAddresses", null);

        //If the new array is null, check for backward compatibility
        if(all == null)
        {
            // Copies the old list into both new keys and removes the old key, as the page loader
            // does.
            all = prefs.getStringSet("AutoFillAddresses", null); //Make backward compatible
            if(all != null) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putStringSet("ShippingAddresses", all);
                edit.putStringSet("BillingAddresses", all);
                edit.remove("AutoFillAddresses");
                edit.apply();
            }
        }

        if(all != null)
        {
            try{
                //Work on a copy so the change is detected and saved
                all = new HashSet<>(all);
                // IDs match exactly here, unlike the case-insensitive default check. The loop
                // breaks right after the single removal, so the iterator never advances over the
                // changed set.
                for(String add : all)
                {
                    try{
                        JSONObject address = new JSONObject(add);
                        if(address.has("ID") && address.getString("ID").equals(ID))
                        {
                            all.remove(add); //Remove address
                            break;
                        }
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // The changed copy is written back under the key for this type.
                SharedPreferences.Editor edit = prefs.edit();
                if(which.equalsIgnoreCase("shipping"))
                    edit.putStringSet("ShippingAddresses", all);
                else
                    edit.putStringSet("BillingAddresses", all);
                edit.apply();

                // Leaving the page afterwards is optional.
                if(returnAfter)
                    controller.onBackPressed();
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
