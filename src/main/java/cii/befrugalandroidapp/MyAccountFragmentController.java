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

public class MyAccountFragmentController extends MainFragment {

    public String curAccountPage;
    private TextWatcher curWatcher;
    private JSONArray payableCountries;
    private String prevCountry;
    private String startPage = "Home";
    private long currentSelectedStartDate = -1L;
    private long currentSelectedEndDate = -1L;
    private ArrayList<TextView> defaultButtons = new ArrayList<>();

    public MyAccountFragmentController(){}

    public MyAccountFragmentController(FragmentController fc, String page){
        super(R.layout.my_account_home, "MyAccount", fc);
        controller = fc;
        startPage = page;
        tag = "MyAccount";
        controller.baseTag = tag;
        Context context = FacebookSdk.getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("CurrentAccountPage", startPage);
        editor.apply();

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

    @Override
    public void onResume(){
        super.onResume();

        if(controller != null && !controller.getLoggedIn()){
            FragmentManager fragmentManager = controller.getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if (controller != null) {
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStart() {
        super.onStart();

        if(controller != null && !controller.getLoggedIn()){
            FragmentManager fragmentManager = controller.getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if(controller != null) {
            controller.prevPage = controller.currentPage;
            if (startPage.equals("Home"))
                controller.currentPage = tag;
            else
                controller.currentPage = startPage;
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
            controller.removeMasterProgBar();
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(controller != null)
            controller.logFirebaseGeneric("account_section");
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                if(startPage != null && startPage.equals("Address") && getView() != null){
                    View btn = getView().findViewById(R.id.updateAddressButton);
                    if(btn != null && btn.getVisibility() == View.VISIBLE){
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
        requireActivity().getOnBackPressedDispatcher().addCallback(callback);
    }

    private void initMyAccount(){
        if(controller != null) {
            boolean accountInfoSet = false;
            controller.currentlySyncing = true;
            if(controller.adapter != null)
                controller.adapter.setSyncingView();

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
                                controller.networkController.retailerReturnMapper = new HashMap<>();
                            }
                            return true;
                        }
                    });
                }
            }

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
            if(sharedPref.getString("AccountInfo", null) != null){
                try{
                    controller.accountInfo = new JSONObject(sharedPref.getString("AccountInfo", null));
                    accountInfoSet = true;
                } catch(Exception e){
                    e.printStackTrace();
                }
                controller.currentlySyncing = false;
                if(controller.adapter != null)
                    controller.adapter.clearSyncingView();
                initAccountHomePage();
            }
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

    public void initAccountHomePage(){
        if(getView() != null){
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

            // Beta Extension
            final TextView emailMeLink = getView().findViewById(R.id.emailMeLink);
            if(emailMeLink != null){
                int extensionEmailClicks = sharedPref.getInt("ExtensionEmailLinkClicks", 0);
                long closeTime = sharedPref.getLong("HidExtensionLayout", -1);
                long timeDiff = (System.currentTimeMillis()-closeTime)/-813934592L;

                if(timeDiff <= 6 && closeTime >= 0){
                    View extensionContainer = getView().findViewById(R.id.fullExtensionLayout);
                    if(extensionContainer != null)
                        extensionContainer.setVisibility(View.GONE);
                }
                else if(extensionEmailClicks < 6){
                    if(!controller.extensionEmailSent){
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
                    View extensionContainer = getView().findViewById(R.id.fullExtensionLayout);
                    if(extensionContainer != null)
                        extensionContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    private void startAccountSettingsPage(){
        MyAccountFragmentController myAcFC = new MyAccountFragmentController(controller, "Settings");
        controller.openNewFragment(myAcFC, "MyAccount", false);
        controller.closeDrawer();
    }

    private void startNotificationSettingsPage(){
        MyAccountFragmentController myAcFC = new MyAccountFragmentController(controller, "NotificationSettings");
        controller.openNewFragment(myAcFC, "MyAccount", false);
        controller.closeDrawer();
    }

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
        SwitchCompat oeSwitch = getView().findViewById(R.id.eventsSwitch);
        controller.setSwitchColors(oeSwitch);
        SwitchCompat cbSwitch = getView().findViewById(R.id.cbSwitch);
        controller.setSwitchColors(cbSwitch);
        SwitchCompat paySwitch = getView().findViewById(R.id.payoutSwitch);
        controller.setSwitchColors(paySwitch);
    }

    private void startBalancePage(){
        MyAccountFragmentController myAcFC = new MyAccountFragmentController(controller, "Balance");
        controller.openNewFragment(myAcFC, "MyAccount", false);
        controller.closeDrawer();
    }

}
