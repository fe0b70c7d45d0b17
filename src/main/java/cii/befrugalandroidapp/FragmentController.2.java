package cii.befrugalandroidapp;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentController extends WrapperActivity {

    protected ArrayList<NavItem> navItems = new ArrayList<>();
    ProgressBar masterProgBar;
    protected NetworkController networkController;
    SharedPreferences prefs;
    boolean drawerLoginState;
    boolean clickedAccountBottom;
    String baseTag;
    boolean accountNeedsPassword;
    MyAccountFragmentController curAccountFragment;

    public void hideBottomMenu() {
        View bottomMenu = findViewById(R.id.bottomMenu);

        if (bottomMenu != null) {
            bottomMenu.setVisibility(View.GONE);
            View fragmentContainer = findViewById(R.id.fragmentContainer);
            if (fragmentContainer != null) {
                fragmentContainer.setPadding(0, 0, 0, 0);
            }

        }
    }

    public void showBottomMenu() {
        View bottomMenu = findViewById(R.id.bottomMenu);

        if (bottomMenu != null) {
            bottomMenu.setVisibility(View.VISIBLE);
            View fragmentContainer = findViewById(R.id.fragmentContainer);
            if (fragmentContainer != null) {
                fragmentContainer.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_nav_height));
            }
        }
    }

    protected void updateBottomMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String baseTag = FragmentController.this.baseTag;
                View bottomMenu = findViewById(R.id.bottomMenu);
                View fragmentContainer = findViewById(R.id.fragmentContainer);


                if (bottomMenu != null && currentPage != null) {

                    if (currentPage.equals("Web") || currentPage.equals("Deal") || currentPage.equals("Tour")
                            || currentPage.equals("Address")) {
                        bottomMenu.setVisibility(View.GONE);
                        fragmentContainer.setPadding(0,0,0,0);
                    } else {
                        bottomMenu.setVisibility(View.VISIBLE);
                        //make bottom space equal to the padding of bottom menu
                        fragmentContainer.setPadding(0,0,0,(int)(52 * screenDensity));
                    }

                    TextView homeMenuText;
                    ImageView homeMenuIcon;

                    TextView bcbMenuText;
                    ImageView bcbMenuIcon;

                    TextView dealsMenuText;
                    ImageView dealsMenuIcon;

                    TextView accountMenuText;
                    ImageView accountMenuIcon;

                    homeMenuText = (TextView) bottomMenu.findViewById(R.id.home_text);
                    homeMenuIcon = (ImageView) bottomMenu.findViewById(R.id.home_icon);

                    bcbMenuText = (TextView) bottomMenu.findViewById(R.id.bcb_text);
                    bcbMenuIcon = (ImageView) bottomMenu.findViewById(R.id.bcb_icon);

                    dealsMenuText = (TextView) bottomMenu.findViewById(R.id.deals_text);
                    dealsMenuIcon = (ImageView) bottomMenu.findViewById(R.id.deals_icon);


                    accountMenuText = (TextView) bottomMenu.findViewById(R.id.account_text);
                    accountMenuIcon = (ImageView) bottomMenu.findViewById(R.id.account_icon);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String holiday = prefs.getString("ActiveHoliday", "");

                    if (holiday != null) {
                        boolean isHoliday = !holiday.isEmpty();
                        boolean isEvent = prefs.getBoolean("CashbackEventRunning", false);

                        //a running cashback event takes priority over the holiday
                        if (isHoliday && !isEvent) {
                            bcbMenuText.setText(holiday);
                            bcbMenuIcon.setImageResource(R.mipmap.holiday_blue_icon);
                        }

                        if (isEvent) {
                            bcbMenuIcon.setImageResource(R.mipmap.bcb_event_icon);
                            bcbMenuText.setTextColor(Color.parseColor("#2497F3"));
                            checkStartAnimation();
                        }

                        if (baseTag.equals("Home")) {
                            homeMenuText.setTextColor(Color.parseColor("#E24F22"));
                            homeMenuIcon.setImageResource(R.mipmap.home_orange_icon);
                        } else if ((baseTag.equals("FeaturedBCB")) && (!isHoliday)) {
                            if (!isEvent) {
                                //regular bcb running
                                bcbMenuText.setTextColor(Color.parseColor("#E24F22"));
                                bcbMenuIcon.setImageResource(R.mipmap.bcb_orange_icon);
                            } else {
                                //event running
                                bcbMenuIcon.setImageResource(R.mipmap.bcb_event_icon_orange);
                                bcbMenuText.setTextColor(Color.parseColor("#E24F22"));
                            }
                        } else if ((baseTag.equals("Holiday")) && (isHoliday)) {
                            bcbMenuText.setTextColor(Color.parseColor("#E24F22"));
                            bcbMenuIcon.setImageResource(R.mipmap.holiday_orange_icon);
                        } else if ((baseTag.equals("MyAccount") || (baseTag.equals("Login")
                                || baseTag.equals("Signup")) && clickedAccountBottom)) {
                            accountMenuText.setTextColor(Color.parseColor("#E24F22"));
                            accountMenuIcon.setImageResource(R.mipmap.account_orange_icon);
                        } else if (baseTag.equals("AllDeals")) {
                            dealsMenuText.setTextColor(Color.parseColor("#E24F22"));
                            dealsMenuIcon.setImageResource(R.mipmap.deals_orange_icon);
                        }


                    }

                    //Reset all items to common blue color
                    resetMenuColors();
                }
            }

        });
    }

    private void resetMenuColors() {

        String baseTag = this.baseTag;

        View bottomMenu = findViewById(R.id.bottomMenu);

        if (bottomMenu != null) {

            TextView homeMenuText;
            ImageView homeMenuIcon;

            TextView bcbMenuText;
            ImageView bcbMenuIcon;

            TextView dealsMenuText;
            ImageView dealsMenuIcon;

            TextView accountMenuText;
            ImageView accountMenuIcon;

            homeMenuText = (TextView) bottomMenu.findViewById(R.id.home_text);
            homeMenuIcon = (ImageView) bottomMenu.findViewById(R.id.home_icon);

            bcbMenuText = (TextView) bottomMenu.findViewById(R.id.bcb_text);
            bcbMenuIcon = (ImageView) bottomMenu.findViewById(R.id.bcb_icon);

            dealsMenuText = (TextView) bottomMenu.findViewById(R.id.deals_text);
            dealsMenuIcon = (ImageView) bottomMenu.findViewById(R.id.deals_icon);


            accountMenuText = (TextView) bottomMenu.findViewById(R.id.account_text);
            accountMenuIcon = (ImageView) bottomMenu.findViewById(R.id.account_icon);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String holiday = prefs.getString("ActiveHoliday", "");

            if (holiday != null) {
                boolean isHoliday = !holiday.isEmpty();
                boolean isEvent = prefs.getBoolean("CashbackEventRunning", false);

                if (!baseTag.equals("Home")) {
                    homeMenuText.setTextColor(Color.parseColor("#2196F3"));
                    homeMenuIcon.setImageResource(R.mipmap.home_icon);
                }

                if (!((baseTag.equals("FeaturedBCB")) || (isHoliday))) {

                    if (!isEvent) {
                        //regular bcb running
                        bcbMenuText.setTextColor(Color.parseColor("#2196F3"));
                        bcbMenuIcon.setImageResource(R.mipmap.bcb_icon);
                    } else {
                        //event running
                        bcbMenuIcon.setImageResource(R.mipmap.bcb_event_icon);
                        bcbMenuText.setTextColor(Color.parseColor("#2196F3"));
                    }
                }

                if (!(baseTag.equals("Holiday")) && isHoliday) {
                    bcbMenuText.setTextColor(Color.parseColor("#2196F3"));
                    bcbMenuIcon.setImageResource(R.mipmap.holiday_blue_icon);
                }

                if (!(baseTag.equals("MyAccount"))) {
                    accountMenuText.setTextColor(Color.parseColor("#2196F3"));
                    accountMenuIcon.setImageResource(R.mipmap.account_lightblue_icon);
                }

                if (!(baseTag.equals("AllDeals"))) {
                    dealsMenuText.setTextColor(Color.parseColor("#2196F3"));
                    dealsMenuIcon.setImageResource(R.mipmap.deals_icon);
                }
            }
        }
    }

    public void removeMasterProgBar()
    {
        runOnUiThread(()->{
            masterProgBar.setVisibility(View.GONE);
        });
    }

    protected void initHome(boolean anim) {
        logPageOpened("Home");
        closeDrawer();
        openNewFragment(new HomeFragmentController(this), "Home", anim);
    }

    protected void initHomeNoBackstack() {
        logPageOpened("Home");
        closeDrawer();
        openNewFragment(new HomeFragmentController(this), "Home", false);
    }

    protected void initRetailer(Retailer retailer, boolean anim) {
        logPageOpened("Retailer");
        closeDrawer();

        RetailerFragmentController retailerVC = new RetailerFragmentController(this, retailer);

        if (anim) {
            openNewFragment(retailerVC, "Retailer", false);
        } else {
            openNewFragmentNoTransition(retailerVC, "Retailer", false);
        }
    }

    protected void initLogin(boolean push, boolean anim) {
        logPageOpened("Login");
        closeDrawer();

        LoginFragmentController loginVC = new LoginFragmentController(this);

        if (push) {
            openNewFragment(loginVC, "Login", anim);
        } else {
            openNewFragmentNoTransition(loginVC, "Login", anim);
        }
    }

    protected void initLoginReplace(boolean anim) {
        logPageOpened("Login");
        closeDrawer();

        LoginFragmentController loginVC = new LoginFragmentController(this);

        if (anim) {
            openNewFragment(loginVC, "Login", false);
        } else {
            openNewFragmentNoTransition(loginVC, "Login", false);
        }
    }

    protected void initSignup(boolean push, boolean anim) {
        logPageOpened("Sign Up");
        closeDrawer();

        SignupFragmentController signupVC = new SignupFragmentController(this);

        if (push) {
            openNewFragment(signupVC, "Signup", anim);
        } else {
            openNewFragmentNoTransition(signupVC, "Signup", anim);
        }
    }

    protected void initSignupReplace(boolean anim) {
        logPageOpened("Sign Up");
        closeDrawer();

        SignupFragmentController signupVC = new SignupFragmentController(this);
        if (anim) {
            openNewFragment(signupVC, "Signup", false);
        } else {
            openNewFragmentNoTransition(signupVC, "Signup", false);
        }
    }

    protected void initMyAccount(boolean push, boolean anim) {
        logPageOpened("My Account");
        closeDrawer();

        MyAccountFragmentController myAcctVC = new MyAccountFragmentController(this, "Home");
        curAccountFragment = myAcctVC;

        if (push) {
            openNewFragment(myAcctVC, "MyAccount", anim);
        } else {
            openNewFragmentNoTransition(myAcctVC, "MyAccount", anim);
        }


    }

    protected void initMyAccountPage(String pageID, boolean anim) {
        logPageOpened("My Account");
        closeDrawer();

        curAccountFragment = new MyAccountFragmentController(this, pageID);

        if (pageID.equals("CBBonuses") || pageID.equals("Profile")
                || pageID.equals("ShoppingTrips") || pageID.equals("AllTrips")
                || pageID.equals("Address")) {
            //validate login first, then open the page
            Callable<Void> cb = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    //now open
                    if (anim) {
                        openNewFragment(curAccountFragment, "MyAccount", false);
                    } else {
                        openNewFragmentNoTransition(curAccountFragment, "MyAccount", false);
                    }
                    return null;
                }
            };
            networkController.validateLogin(pageID, cb);
        } else {
            if (anim) {
                openNewFragment(curAccountFragment, "MyAccount", false);
            } else {
                openNewFragmentNoTransition(curAccountFragment, "MyAccount", false);
            }
        }


    }

    protected void initAllSearchCoupons(JSONArray coupons, String searchStr) {
        logPageOpened("All Search Offers");
        closeDrawer();
        openNewFragmentNoTransition(new AllSearchCouponsFragmentController(this, coupons, searchStr), "AllSearchCoupons",false);
    }

    protected void initAllSearchDeals(JSONArray coupons, String searchStr) {
        logPageOpened("All Search Deals");
        closeDrawer();
        openNewFragmentNoTransition(new AllSearchDealsFragmentController(this, coupons, searchStr), "AllSearchDeals",false);
    }

    protected void initAllSearchRetailers(JSONArray results, String searchStr) {
        logPageOpened("All Search Retailers");
        closeDrawer();
        openNewFragmentNoTransition(new AllSearchRetailersFragmentController(this, results, searchStr), "AllSearchRetailers",false);
    }

    protected void initDeal(String dealID) {
        logPageOpened("Deal");
        closeDrawer();
        openNewFragment(new DealFragmentController(this, dealID),"Deal", false);
    }

    protected void initRefer(boolean anim) {
        logPageOpened("Refer A Friend");
        closeDrawer();
        openNewFragmentNoTransition(new ReferFragmentController(this), "Refer", anim);
    }

    protected void initRestaurants(boolean push, boolean anim) {
        logPageOpened("Restaurants");
        closeDrawer();
        IndividualCategoryFragmentController icVC = new IndividualCategoryFragmentController(this, "Food & Restaurants");
        if (push) {
            openNewFragment(icVC,"Restaurants", anim);
        } else {
            openNewFragmentNoTransition(icVC,"Restaurants", anim);
        }
    }

    protected void initSimpleWeb(String url) {
        openCustomTab(url);
    }

    protected void initSimpleWebFragment(String url, boolean injectBFLoginCookies) {
        openNewFragment(new SimpleWebViewFragmentController(this, url, injectBFLoginCookies),"Simple", false);
    }

    protected void initAllStores(boolean push, boolean anim, boolean animateTop) {
        logPageOpened("All Stores");
        closeDrawer();
        AllStoresFragmentController allStoresVC = new AllStoresFragmentController(this, animateTop);
        if (push) {
            openNewFragment(allStoresVC, "AllStores", anim);
        } else {
            openNewFragmentNoTransition(allStoresVC, "AllStores", anim);
        }
    }

    protected void initTerms(String type, int amount, int cbPercent, String coupID) {
        logPageOpened("Terms");
        closeDrawer();
        openNewFragmentBottomUp(new TermsFragmentController(this, type, amount, cbPercent, coupID), "Terms",false);
    }

    protected void initTour() {
        logPageOpened("Tour");
        closeDrawer();
        openNewFragment(new TourFragmentController(this), "Tour", false);
    }

    protected void initAllCategories(boolean push, boolean anim) {
        logPageOpened("All Categories");
        closeDrawer();
        AllCategoriesFragmentController allCatVC = new AllCategoriesFragmentController(this);
        if(push) {
            openNewFragment(allCatVC, "AllCategories", anim);
        } else {
            openNewFragmentNoTransition(allCatVC, "AllCategories", anim);
        }
    }

    protected void initAllCoupons(boolean anim) {
        logPageOpened("All Coupons");
        closeDrawer();
        AllCouponsFragmentController allCoupsVC = new AllCouponsFragmentController(this);
        if(anim) {
            openNewFragment(allCoupsVC, "AllCoupons", false);
        } else {
            openNewFragmentNoTransition(allCoupsVC, "AllCoupons", false);
        }
    }

    protected void initAllDeals(boolean push, boolean anim, boolean animateTop) {
        logPageOpened("All Deals");
        closeDrawer();
        AllDealsFragmentController allDealsVC = new AllDealsFragmentController(this, null, animateTop);
        if (push) {
            openNewFragment(allDealsVC, "AllDeals", anim);
        } else {
            openNewFragmentNoTransition(allDealsVC, "AllDeals", anim);
        }
    }

    protected void initHolidayDeals(JSONArray allDeals, boolean animateTop) {
        logPageOpened("Holiday Deals");
        closeDrawer();
        openNewFragment(new AllDealsFragmentController(this, allDeals, animateTop), "Holiday", false);
    }

    protected void initAllFeatured() {
        logPageOpened("All Featured Retailers");
        closeDrawer();
        openNewFragment(new AllFeaturedFragmentController(this), "AllFeatured", false);
    }

    protected void initIndividualCategory(String name, boolean anim) {
        logPageOpened("Individual Category");
        closeDrawer();
        IndividualCategoryFragmentController individualCatVC = new IndividualCategoryFragmentController(this, name);

        if (anim) {
            openNewFragment(individualCatVC, "IndividualCategory", false);
        } else {
            openNewFragmentNoTransition(individualCatVC, "IndividualCategory", false);
        }

    }

    protected void initSearchResults(String queryString) {
        logPageOpened("Search Results");

        aBar.closeSearch();
        closeSearch();

        closeDrawer();
        openNewFragmentNoTransition(new SearchResultsFragmentController(this, queryString), "Search", false);
    }


    protected void initWebView(String url, Retailer storeRetailer, boolean isCash, boolean isShopTrip,
                               String cashbackRate, String terms) {

        logPageOpened("Web View");
        closeDrawer();
        openNewFragment(new WebViewFragmentController(this, url, storeRetailer, isCash, isShopTrip, cashbackRate, terms), "Web",false);

    }


    protected void initFeaturedBCB(boolean push, boolean anim, boolean animateTop) {
        logPageOpened("Featured BCB");
        closeDrawer();
        FeaturedBCBFragmentController featBCBVC = new FeaturedBCBFragmentController(this, animateTop);
        if (push) {
            openNewFragment(featBCBVC, "FeaturedBCB", anim);
        } else {
            openNewFragmentNoTransition(featBCBVC, "FeaturedBCB", anim);
        }
    }

    protected void initAllBCB(boolean anim) {
        logPageOpened("All BCB");
        closeDrawer();
        AllBCBFragmentController allBCBVC = new AllBCBFragmentController(this);
        if (anim) {
            openNewFragment(allBCBVC, "AllBCB", false);
        } else {
            openNewFragmentNoTransition(allBCBVC, "AllBCB", false);
        }
    }

    protected void initHoliday(boolean isReplace) {
        logPageOpened("Holiday");
        closeDrawer();
        HolidayFragmentController hFVC = new HolidayFragmentController(this);
        if (isReplace) {
            openNewFragment(hFVC, "Holiday", false);
        } else {
            openNewFragmentNoTransition(hFVC, "Holiday", false);
        }

    }

    protected void initFavorites(String pageType, boolean push, boolean anim) {
        logPageOpened("Favorites");
        closeDrawer();
        FavoritesFragmentController favVC = new FavoritesFragmentController(this, pageType);
        if (push) {
            openNewFragment(favVC, "Favorites", anim);
        } else {
            openNewFragmentNoTransition(favVC, "Favorites", anim);
        }
    }

    public void initAddressChooser(String chooseWhichAddress) {
        logPageOpened("AddressChooser");
        closeDrawer();
        openNewFragmentFullScreen(new AddressChooserFragment(this, chooseWhichAddress), "AddressChooser", false);
    }

    public void initAddAddress(JSONObject address, String addCond) {
        logPageOpened("AddAddress");
        closeDrawer();
        openNewFragmentFullScreen(new AddAddressFragment(this, address,addCond), "AddAddress", false);
    }


    protected void initHelpPage() {
        logPageOpened("Help");
        String helpURL = "https://www.app-host.example/help/";
        initSimpleWeb(helpURL);
    }

    public void searchPressedHome() {
        findViewById(R.id.homeSearchWrapper).setVisibility(View.GONE);
        aBar.searchPressed(getSupportActionBar());
    }

    /*
    Creates a string with 4 random lower case letters.
     */
    public String createRandomSuffix() {
        Random rand = new Random();

        char ranChar1, ranChar2, ranChar3, ranChar4;
        char startLetter = 'a';

        ranChar1 = (char) (startLetter + rand.nextInt(26));
        ranChar2 = (char) (startLetter + rand.nextInt(26));
        ranChar3 = (char) (startLetter + rand.nextInt(26));
        ranChar4 = (char) (startLetter + rand.nextInt(26));

        return new String("" + ranChar1 + ranChar2 + ranChar3 + ranChar4);
    }

    void createMenuList(boolean isLoggedIn) {
        navItems = new ArrayList<>();
        navItems.add(new NavItem("Blank Space"));

        if (!isLoggedIn) {
            navItems.add(new NavItem("Sign in"));
            drawerLoginState = false;
        }

        navItems.add(new NavItem("HOME"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String holiday = prefs.getString("ActiveHoliday", "");

        if ((holiday != null) && !(holiday.isEmpty())) {
            navItems.add(new NavItem("HOLIDAY"));
        }
        navItems.add(new NavItem("BONUS CASH BACK"));
        navItems.add(new NavItem("DEALS"));
        navItems.add(new NavItem("CATEGORIES"));
        navItems.add(new NavItem("ALL STORES"));
        navItems.add(new NavItem("RESTAURANTS"));
        if (isLoggedIn) {
            drawerLoginState = true;

            navItems.add(new NavItem("AccountInfo"));

            String authCookies = prefs.getString("AuthCookies", "");
            if (authCookies != null && authCookies.contains("bfuser")
                    && !authCookies.contains("aspnet.auth")) {
                accountNeedsPassword = true;
                navItems.add(new NavItem("Logout"));
            } else if(accountNeedsPassword) {
                navItems.add(new NavItem("Logout"));
            }

        } else {
            navItems.add(new NavItem("HELP"));
        }

    }

    protected boolean isInsecureLogin()
    {
        String authCookies = prefs.getString("AuthCookies", "");

        if (authCookies == null || (authCookies.contains("bfuser") && !authCookies.contains("aspnet.auth")) )
            return true;
        else
            return false;
    }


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

}
