package cii.befrugalandroidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

/*
 * This file shows part of the FragmentController class. The part covers the navigation drawer:
 * its nav item model and the adapter that builds each drawer row and wires its menu clicks.
 * Members used by this code, declared elsewhere in the class:
 *   protected void initMyAccount(boolean z, boolean z1)
 *   protected void initRefer(boolean z)
 *   protected void initFavorites(String s, boolean z, boolean z1)
 *   protected void initHelpPage()
 *   protected boolean isInsecureLogin()
 *   void logoutNoDialog()
 *   public void logMenuClick(String s, String s1)
 */
public class FragmentController extends WrapperActivity {

    SharedPreferences prefs;

    // Items shown in the navigation drawer.
    protected ArrayList<NavItem> navItems = new ArrayList<>();

    boolean accountNeedsPassword;
    protected NetworkController networkController;
    InflationController inflationController;

    String baseTag;

    static class NavItem {

        final String mTitle;

        private NavItem(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }

        @Override
        public String toString() {
            return mTitle;
        }
    }

    class DrawerListAdapter extends BaseAdapter {

        final Context mContext;
        final ArrayList<NavItem> mNavItems;
        private View accountView;
        private View syncingView;
        final String mPage;
        final FragmentController controller;

        public DrawerListAdapter(Context context, ArrayList<NavItem> navItems, FragmentController fragmentController, String page) {

            mContext = context;
            mNavItems = navItems;
            this.controller = fragmentController;
            mPage = page;
        }

        @Override
        public int getCount() {

            return mNavItems.size();
        }

        @Override
        public Object getItem(int position) {

            return mNavItems.get(position);
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;

            // Position is out of range of the nav items: log out and rebuild the activity
            if (position >= navItems.size()) {
                logoutNoDialog();
                controller.recreate();

                return ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_item, parent, false);
            }

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final SharedPreferences prefs = mPrefs;


            if (position < navItems.size()) {

                //Inflate the view based on the navItem type
                switch (navItems.get(position).getTitle()) {

                    case "Blank Space":
                        view = inflater.inflate(R.layout.blank_space, parent, false);
                        return view;

                    case "AccountInfo":
                        final View accountRow = inflater.inflate(R.layout.drawer_item_account, parent, false);
                        view = accountRow;
                        accountView = accountRow;
                        String accountEmail = prefs.getString("UserEmail", "");

                        syncingView = view.findViewById(R.id.syncingView);
                        if (syncingView != null) {
                            if (currentlySyncing) {
                                syncingView.setVisibility(View.VISIBLE);
                                ImageView updateIcon = (ImageView) syncingView.findViewById(R.id.syncingRotate);
                                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                rotate.setRepeatCount(Animation.INFINITE);
                                rotate.setDuration(3000);
                                updateIcon.startAnimation(rotate);
                            }
                        }

                        long timeSince = System.currentTimeMillis() - networkController.lastGetAccountStatus;
                        timeSince = timeSince / 1000 / 60;

                        Callable<Void> callable = () -> {
                            String token2 = prefs.getString("AuthCookies", "");
                            // Hide the cash back amount while the account needs a password and has no auth cookie
                            if (networkController.userAccountStatus.equals("NeedsPassword") && (token2 == null || !token2.contains("aspnet.auth"))) {
                                if (token2 == null || !token2.contains("aspnet.auth")) {
                                    TextView cashBackAmtText = (TextView) accountRow.findViewById(R.id.cashBackAmtTxt);
                                    cashBackAmtText.setVisibility(View.GONE);
                                }
                            } else {
                                TextView cashBackAmtText = (TextView) accountRow.findViewById(R.id.cashBackAmtTxt);
                                cashBackAmtText.setVisibility(View.VISIBLE);
                                networkController.getAccountBalance(accountRow, controller, false);

                                Iterator<NavItem> iterator = navItems.iterator();
                                while(iterator.hasNext()) {
                                    NavItem item = iterator.next();
                                    if (item.getTitle().equals("Logout")) {
                                        iterator.remove();
                                    }
                                }
                            }
                            return null;
                        };

                        // Get the user account status. Only refresh this every 30 minutes
                        if ((timeSince > 30)) {
                            networkController.getUserAccountStatus(accountEmail, callable);
                        } else {
                            // Hide the cash back amount while the account needs a password and has no auth cookie
                            String token2 = prefs.getString("AuthCookies", "");
                            if (networkController.userAccountStatus.equals("NeedsPassword") && (token2 == null || !token2.contains("aspnet.auth"))) {
                                if (token2 == null || !token2.contains("aspnet.auth")) {
                                    TextView cashBackAmtText = (TextView) view.findViewById(R.id.cashBackAmtTxt);
                                    cashBackAmtText.setVisibility(View.GONE);
                                }
                            }
                            else {
                                TextView cashBackAmtText = (TextView) view.findViewById(R.id.cashBackAmtTxt);
                                cashBackAmtText.setVisibility(View.VISIBLE);
                                networkController.getAccountBalance(view, controller, false);

                                Iterator<NavItem> iterator = navItems.iterator();
                                while(iterator.hasNext()) {
                                    NavItem item = iterator.next();
                                    if (item.getTitle().equals("Logout")) {
                                        iterator.remove();
                                    }
                                }
                            }
                        }

                        final TextView userEmailButton = (TextView) view.findViewById(R.id.userEmailTxt);

                        //Account Screen Email
                        if (accountEmail != null && accountEmail.equals("") && getLoggedIn()) {
                            //Check to reload the email
                            userEmailButton.setVisibility(View.INVISIBLE);
                            networkController.getUserEmail(userEmailButton, null, true);
                        } else {
                            userEmailButton.setVisibility(View.VISIBLE);
                            userEmailButton.setText(accountEmail);
                            if (accountEmail != null && accountEmail.length() > 27) {
                                userEmailButton.setTextSize(12);
                            }
                        }

                        //***Selecting the Appropriate Children Based on Current Page
                        View favoritesMenuCell = view.findViewById(R.id.favoritesMenuItem);
                        TextView favoritesMenuCellTxt = (TextView) view.findViewById(R.id.favoritesMenuText);
                        ImageView favoritesIcon = (ImageView) view.findViewById(R.id.favoritesIcon);

                        View accountMenuCell = view.findViewById(R.id.accountMenuItem);
                        TextView accountMenuCellTxt = (TextView) view.findViewById(R.id.accountMenuText);
                        ImageView accountIcon = (ImageView) view.findViewById(R.id.accountIcon);

                        View helpMenuCell = view.findViewById(R.id.helpMenuItem);
                        TextView helpMenuCellTxt = (TextView) view.findViewById(R.id.helpMenuText);
                        ImageView helpIcon = (ImageView) view.findViewById(R.id.helpIcon);

                        View referMenuCell = view.findViewById(R.id.referMenuItem);
                        TextView referMenuCellTxt = (TextView) view.findViewById(R.id.referMenuText);
                        ImageView referIcon = (ImageView) view.findViewById(R.id.referIcon);

                        View balanceMenuCell = view.findViewById(R.id.balanceMenuWrapper);

                        switch (mPage) {
                            case "MyAccount": {
                                accountMenuCellTxt.setTextColor(Color.parseColor("#FA5B2B"));
                                accountIcon.setImageResource(R.mipmap.account_orange_icon);
                                break;
                            }
                            case "Refer": {
                                referMenuCellTxt.setTextColor(Color.parseColor("#FA5B2B"));
                                referIcon.setImageResource(R.mipmap.refer_orange_icon);
                                break;
                            }
                            case "Help": {
                                helpMenuCellTxt.setTextColor(Color.parseColor("#FA5B2B"));
                                helpIcon.setImageResource(R.mipmap.help_orange_icon);
                                break;
                            }
                            case "Favorites": {
                                favoritesMenuCellTxt.setTextColor(Color.parseColor("#FA5B2B"));
                                favoritesIcon.setImageResource(R.mipmap.favorites_orange_icon);
                                break;
                            }
                        }

                        //Favorites Button
                        favoritesMenuCell.setOnTouchListener((v1, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (accountNeedsPassword) {
                                    networkController.getUserAccountStatus(prefs.getString("UserEmail", ""), new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            if (accountNeedsPassword && getLoggedIn() && isInsecureLogin()) {
                                                inflationController.createPassPopup(prefs, false);
                                            } else {
                                                initFavorites("Retailers", false, false);
                                            }
                                            return null;
                                        }
                                    });
                                } else {
                                    logMenuClick("Side", "Favorites");
                                    initFavorites("Retailers", false, false);
                                }

                                v1.performClick();

                            }
                            return true;
                        });

                        //My Account Button
                        accountMenuCell.setOnTouchListener((v16, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                logMenuClick("Side", "My Account");
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                if (accountNeedsPassword) {
                                    networkController.getUserAccountStatus(prefs.getString("UserEmail", ""), new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            if (accountNeedsPassword && getLoggedIn() && isInsecureLogin()) {
                                                inflationController.createPassPopup(prefs, false);
                                            } else {
                                                initMyAccount(false, false);
                                            }
                                            return null;
                                        }
                                    });
                                } else {
                                    initMyAccount(false, false);

                                    v16.performClick();
                                }
                            }
                            return true;
                        });

                        //Account Balance Button
                        balanceMenuCell.setOnTouchListener((v13, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (accountNeedsPassword) {
                                    networkController.getUserAccountStatus(prefs.getString("UserEmail", ""), new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            if (accountNeedsPassword && getLoggedIn() && isInsecureLogin()) {
                                                inflationController.createPassPopup(prefs, false);
                                            } else {
                                                initMyAccount(false, false);
                                            }
                                            return null;
                                        }
                                    });
                                }
                                else {
                                    logMenuClick("Side", "My Account");
                                    initMyAccount(false, false);
                                }

                                v13.performClick();
                            }
                            return true;
                        });

                        //Help Button
                        helpMenuCell.setOnTouchListener((v12, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                logMenuClick("Side", "Help");
                                initHelpPage();

                                v12.performClick();
                            }
                            return true;
                        });

                        //Refer A Friend Button
                        referMenuCell.setOnTouchListener((v12, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                logMenuClick("Side", "Refer A Friend");
                                initRefer(false);

                                v12.performClick();
                            }
                            return true;
                        });

                        break;

                    case "Sign in":
                        view = inflater.inflate(R.layout.drawer_item_signin, parent, false);
                        break;

                    case "HOME":
                        view = inflater.inflate(R.layout.drawer_item_top, parent, false);
                        ImageView icon = (ImageView) view.findViewById(R.id.icon);
                        TextView title = (TextView) view.findViewById(R.id.title);
                        if (baseTag.equals("Home")) {
                            icon.setImageResource(R.mipmap.home_orange_icon);
                            title.setTextColor(Color.parseColor("#FA5B2B"));
                        }
                        else {
                            icon.setImageResource(R.mipmap.home_icon);
                            title.setTextColor(Color.parseColor("#2497F3"));
                        }
                        break;

                    case "Logout":
                        view = inflater.inflate(R.layout.drawer_item, parent, false);
                        TextView loginLogout = (TextView) view.findViewById(R.id.title);
                        loginLogout.setTextColor(Color.parseColor("#003F80"));
                        loginLogout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        break;

                    case "ALL STORES":
                        view = inflater.inflate(R.layout.drawer_item, parent, false);
                        ImageView merchantIcon = (ImageView) view.findViewById(R.id.icon);
                        TextView merchantTxt = (TextView) view.findViewById(R.id.title);
                        if (baseTag.equals("AllStores")) {
                            merchantIcon.setImageResource(R.mipmap.stores_orange_icon);
                            merchantTxt.setTextColor(Color.parseColor("#FA5B2B"));
                        }
                        else {
                            merchantIcon.setImageResource(R.mipmap.stores_icon);
                            merchantTxt.setTextColor(Color.parseColor("#2497F3"));
                        }
                        break;

                    case "CATEGORIES":
                        view = inflater.inflate(R.layout.drawer_item, parent, false);
                        ImageView categoryIcon = (ImageView) view.findViewById(R.id.icon);
                        TextView categoryTxt = (TextView) view.findViewById(R.id.title);
                        if (baseTag.equals("AllCategories")) {
                            categoryIcon.setImageResource(R.mipmap.categories_orange_icon);
                            categoryTxt.setTextColor(Color.parseColor("#FA5B2B"));
                        }
                        else {
                            categoryIcon.setImageResource(R.mipmap.categories_icon);
                            categoryTxt.setTextColor(Color.parseColor("#2497F3"));
                        }
                        break;

                    case "DEALS":
                        view = inflater.inflate(R.layout.drawer_item, parent, false);
                        ImageView allDealsIcon = (ImageView) view.findViewById(R.id.icon);
                        TextView allDealsText = (TextView) view.findViewById(R.id.title);
                        if (baseTag.equals("AllDeals")) {
                            allDealsIcon.setImageResource(R.mipmap.deals_orange_icon);
                            allDealsText.setTextColor(Color.parseColor("#FA5B2B"));
                        }
                        else {
                            allDealsIcon.setImageResource(R.mipmap.deals_icon);
                            allDealsText.setTextColor(Color.parseColor("#2497F3"));
                        }
                        break;

                    case "BONUS CASH BACK":
                        view = inflater.inflate(R.layout.drawer_item, parent, false);
                        ImageView bcbIcon = (ImageView) view.findViewById(R.id.icon);
                        TextView bcbTxt = (TextView) view.findViewById(R.id.title);
                        boolean cashBackEvent = prefs.getBoolean("CashbackEventRunning", false);
                        if (baseTag.equals("FeaturedBCB")) {
                            if (!cashBackEvent)
                                bcbIcon.setImageResource(R.mipmap.bcb_orange_icon);
                            else
                                bcbIcon.setImageResource(R.mipmap.bcb_event_icon_orange);

                            bcbTxt.setTextColor(Color.parseColor("#FA5B2B"));
                        }
                        else {
                            if (!cashBackEvent)
                                bcbIcon.setImageResource(R.mipmap.bcb_icon);
                            else
                                bcbIcon.setImageResource(R.mipmap.bcb_event_icon);

                            bcbTxt.setTextColor(Color.parseColor("#2497F3"));
                        }
                        break;

                    case "RESTAURANTS":
                        view = inflater.inflate(R.layout.drawer_item, parent, false);
                        ImageView restaurantsIcon = (ImageView) view.findViewById(R.id.icon);
                        TextView restaurantsTxt = (TextView) view.findViewById(R.id.title);
                        if (baseTag.equals("Restaurants")) {
                            restaurantsIcon.setImageResource(R.mipmap.restaurants_orange_icon);
                            restaurantsTxt.setTextColor(Color.parseColor("#FA5B2B"));
                        }
                        else {
                            restaurantsIcon.setImageResource(R.mipmap.restaurants_icon);
                            restaurantsTxt.setTextColor(Color.parseColor("#2497F3"));
                        }
                        break;

                    case "HELP":
                        view = inflater.inflate(R.layout.drawer_item, parent, false);
                        ImageView helpNavIcon = (ImageView) view.findViewById(R.id.icon);
                        TextView helpTxt = (TextView) view.findViewById(R.id.title);
                        helpNavIcon.setImageResource(R.mipmap.help_icon_lightblue);
                        helpTxt.setTextColor(Color.parseColor("#2497F3"));
                        break;


                    //FOR HOLIDAY EVENTS
                    case "HOLIDAY":
                        String eventTitle = prefs.getString("ActiveHoliday", "");
                        view = inflater.inflate(R.layout.drawer_item, parent, false);

                        TextView navText = (TextView) view.findViewById(R.id.title);
                        if (eventTitle != null)
                            navText.setText(eventTitle.toUpperCase());
                        ImageView navIcon = (ImageView) view.findViewById(R.id.icon);
                        if (baseTag.equals("Holiday")) {
                            navIcon.setImageResource(R.mipmap.holiday_orange_icon);
                            navText.setTextColor(Color.parseColor("#FA5B2B"));
                        }
                        else {
                            navIcon.setImageResource(R.mipmap.holiday_blue_icon);
                            navText.setTextColor(Color.parseColor("#2497F3"));
                        }
                        break;

                    default:
                        view = inflater.inflate(R.layout.drawer_item, parent, false);
                        break;
                }

                //Set the row text from the nav item title, except for rows that set their own
                if (view != null) {
                    TextView title = (TextView) view.findViewById(R.id.title);
                    if (title != null && position < navItems.size() && !navItems.get(position).getTitle().equals("AccountInfo") && !navItems.get(position).getTitle().equals("Sign In") && !navItems.get(position).getTitle().equals("HOLIDAY")) {
                        title.setText(mNavItems.get(position).mTitle);
                    }

                    if (position < navItems.size() && navItems.get(position).getTitle().equals("Logout"))
                        title.setText("LOGOUT");
                }

                return view;
            }

            return ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_item, parent, false);
        }

        public void setSyncingView() {
            if (syncingView != null) {
                syncingView.setVisibility(View.VISIBLE);
                ImageView updateIcon = (ImageView) syncingView.findViewById(R.id.syncingRotate);
                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setDuration(3000);
                updateIcon.startAnimation(rotate);
            }
        }

        public void clearSyncingView() {
            FragmentController.this.runOnUiThread(() -> {
                if (syncingView != null) {
                    syncingView.setVisibility(View.GONE);
                }
            });
        }

        public View getAccountView() { return accountView; }
    }
}
