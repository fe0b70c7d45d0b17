package cii.befrugalandroidapp;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentController extends WrapperActivity {
	InflationController inflationController;
	SharedPreferences prefs;
	protected JSONArray currentTrips;
	//Vars For Top Menu Bar/Drawer
    protected ArrayList<NavItem> navItems = new ArrayList<>();
	ArrayList<String> allCategoriesList = new ArrayList<>();
	DrawerLayout.DrawerListener currentDrawerListener;
	public JSONArray payableRegions;
	String bfUser;
	protected JSONObject accountInfo;
	protected JSONObject addressInfo;
	protected JSONArray searchStores;
	protected JSONArray searchDeals;
	protected final int RC_SIGN_IN = 9001;
	protected GoogleSignInClient mGoogleSignInClient;
	protected String accountPhone = "";
	ArrayList<View> copyBoxes = new ArrayList<>();
	//FACEBOOK
	public CallbackManager callbackManager;
	public Dialog loginDialog;
	public Retailer webRetailer;
	FragmentManager fragmentManager;
	//Base Fragment Index
	String baseTag = "Home";
	//FIREBASE
	FirebaseAnalytics firebaseAnalytics;
	//Loading animation
	ProgressBar masterProgBar;
	//Search
	View searchView;
	public boolean canOpenTerms = true;
	public boolean autoFillOpen = false;
	//Whether or not webview was successful and the message (for notifying main ui)
	private boolean webSuccess = false;
	public String webMessage = "";
	public boolean justSavedAddress = false;
    //SEARCH PANE
    protected HashMap<String,String> curSearchResults = new HashMap<String,String>();
    public int dealSeparatorIndex = -1;
	protected NetworkController networkController;
    JSONObject referLinks;
	boolean inSubmit = false;
	String savePrevQuery = "";
	boolean searchOpen = false;
	boolean drawerLoginState = false;
	boolean clickedAccountBottom = false;
	Fragment fragmentToLoad = null;
	FragmentTransaction delayedTransaction = null;
	String delayedTag = "Home";
	boolean parsedPrevious = false;
	boolean keyboardOpen = false;
	boolean accountNeedsPassword = false;
	boolean debounceTerms = false;
	boolean passResetToast = false;
	boolean circlePulse = false;
	boolean donePulseAnim = false;
	boolean startDialogOpen = false;
	boolean webAutoFillOpen = false;
	boolean extensionEmailSent = false;
	public final int PERMISSION_REQUEST_ID = 909;
	MyAccountFragmentController curAccountFragment = null;
	boolean saveDenied = false;
	//Category names separated by '%'
	String categories = "Home & Garden%Apparel - Women's%Apparel - Men's%Baby, Kids & Toys%Beauty%Electronics & Photo%Shoes%Travel%Computers%Sports & Outdoors%Pets%Automotive%Health & Wellness%Food & Restaurants%Luxury%Phones & Accessories%Flowers, Gifts & Party%Business & Services%Jewelry & Accessories%Books & Education%Entertainment%Software%Luggage & Handbags";
	ActivityResultLauncher<Intent> appleLoginLauncher;
	boolean testMode = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
				.requestEmail()
				.build();

// Build a GoogleSignInClient with the options specified by gso.
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
		FacebookSdk.fullyInitialize();
		callbackManager = CallbackManager.Factory.create();
		//Init Fragment Manager
		fragmentManager = getSupportFragmentManager();
		//ANALYTICS
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		//Bring up controllers which will handle inflating views and performing network actions
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflationController = new InflationController(inflater,this);
		networkController = new NetworkController(this);
		new Thread(() -> allCategoriesList = networkController.getAllCategories()).start();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		///////SETUP APPLICATION DIMENSIONS///////////////////
		DisplayMetrics metrics;
		WindowManager wm;
		Display display;
		if(screenWidth <= 0) {
			wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				display = wm.getDefaultDisplay();
				metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				screenWidth = metrics.widthPixels;
				screenHeight = metrics.heightPixels;
				screenDensity = metrics.density;
			}
		}		//Fire account retrieval on create if we don't already have it
		if(prefs.getString("AuthCookies","").isEmpty()) {
			networkController.getAccountAsync();
		}
		if(prefs.getString("RedirectFormat","").isEmpty()) {
			networkController.getBaseRedirectASync();
		}
		try {
			if (!prefs.getString("AddressInfo", "").isEmpty()) {
				addressInfo = new JSONObject(prefs.getString("AddressInfo", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//Get action bar for later changes
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			aBar = new ActionBarController(actionBar,this);
		}
		setContentView(R.layout.main_fragment);
		System.out.println(networkController.getBFUser());
		boolean notificationsSaved = prefs.getBoolean("NotificationsEnabled", true);
		SharedPreferences.Editor editor = prefs.edit();
		if(notificationsSaved) {
			if(!areNotificationsEnabled()) {
				editor.putBoolean("NotificationsEnabled",false);
				Bundle bundle = new Bundle();
				bundle.putString("os","android");
				logFirebaseWithParams("unsubscribe_app_notifications",bundle);
			}
		}
		else {
			if(areNotificationsEnabled()) {
				editor.putBoolean("NotificationsEnabled",true);
			}
		}
		editor.apply();
		//Check if inheriting from app link
		Intent intent = getIntent();
		if(intent != null) {
			Uri data = intent.getData();
			if (data != null) {
				initWebView(data.toString(),null,false,false,null,null);
			}
		}
		masterProgBar = (ProgressBar)findViewById(R.id.progBarMaster);
		if (masterProgBar != null) {
			masterProgBar.setVisibility(View.INVISIBLE);
		}
		createMenuList(getLoggedIn());
		//Build Menu Items
		createMenuDrawer();
		initializeBottomMenu();
		registerFBCallback(callbackManager);
		setAppVersion();
		checkDigest();
		if(prefs.getBoolean("FirstOpen",true)) {
			editor.putBoolean("FirstOpen",false);
			editor.apply();
			Bundle bundle = new Bundle();
			bundle.putString("os","android");
			bundle.putString("app_version",appVersion);
			bundle.putString("existing_account","undetermined");
			logFirebaseWithParams("app_install",bundle);
		}
		//if we are restoring, don't re=initialize the previous home fragment
		if(savedInstanceState!= null? !savedInstanceState.getBoolean("NoHome") : true) {
			if (prefs.getBoolean("NewInstall",true)) {
				editor.putBoolean("NewInstall",false);
				editor.apply();
				initTour();
			} else {
				HomeFragmentController hfc = new HomeFragmentController(this);
				fragmentManager.beginTransaction().add(R.id.fragmentContainer, hfc, "Home").commitAllowingStateLoss();
			}
		}
		appleLoginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						String loginResult = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AppleLoginResult","");
						if(!loginResult.isEmpty()) {
							networkController.handleAppleCallbackParams(loginResult);
						}
					}
				});
		initializeSearchPane();
		setKeyboardStateListener();
	}

	//SCREEN SWITCH//////////////////////////

	protected void openNewFragment(MainFragment fragment,String toTag,boolean noTransition) {
		if(fragmentManager != null) {
			fragmentManager.findFragmentById(R.id.fragmentContainer);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			if(toTag != null && !toTag.equals("Home")) {
				transaction.setCustomAnimations(R.anim.slide_in,R.anim.hold, R.anim.hold, R.anim.slide_out);
			}
			//Special case
			if(toTag != null && (toTag.equals("Tour") || (currentPage != null && currentPage.equals("Tour")))) {
				transaction.replace(R.id.fragmentContainer, fragment,toTag).commitAllowingStateLoss();
			}
			else {
				transaction.replace(R.id.fragmentContainer, fragment,toTag).addToBackStack(toTag).commitAllowingStateLoss();
			}
			runOnUiThread(() -> {
				if(masterProgBar != null)
					masterProgBar.setVisibility(View.VISIBLE);
			});
		}
	}
	protected void openNewFragmentBottomUp(MainFragment fragment,String toTag, boolean noTransition) {
		Fragment f = fragmentManager.findFragmentById(R.id.fragmentContainer);
		if(f != null) {
			f.setEnterTransition(null);
			f.setExitTransition(null);
			f.setReenterTransition(null);
			f.setReturnTransition(null);
		}
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.bottom_up_slow,R.anim.hold, R.anim.hold, R.anim.bottom_down_slow);
		transaction.add(R.id.fragmentContainer, fragment,toTag).addToBackStack(null).commitAllowingStateLoss();
	}
	protected void openNewFragmentFullScreen(Fragment fragment,String toTag, boolean noTransition) {
		Fragment f = fragmentManager.findFragmentById(R.id.fragmentContainer);
		if(f != null) {
			f.setEnterTransition(null);
			f.setExitTransition(null);
			f.setReenterTransition(null);
			f.setReturnTransition(null);
		}
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fragmentContainer, fragment,toTag).addToBackStack(null).commitAllowingStateLoss();
	}
	protected void openNewFragmentNoTransition(MainFragment fragment,String toTag, boolean noTransition) {
		fragmentManager.findFragmentById(R.id.fragmentContainer);
		if(fragmentManager != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			//Special case
			if(toTag != null && (toTag.equals("Tour") || (currentPage != null && currentPage.equals("Tour")) || toTag.equals("Login") || toTag.equals("Signup"))) {
				transaction.replace(R.id.fragmentContainer, fragment,toTag).commitAllowingStateLoss();
			}
			else {
				transaction.replace(R.id.fragmentContainer, fragment,toTag).addToBackStack(toTag).commitAllowingStateLoss();
			}
		}
	}

	public void clearBackStack() {
		if(fragmentManager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
			fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	protected void initializeSearchPane() {
		searchView = findViewById(R.id.search_overlay);
		searchView.setOnTouchListener((view,event) -> {
			view.getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		});
		searchView.findViewById(R.id.searchView_allStores).setOnTouchListener(new View.OnTouchListener() {
			private Rect rect;
			boolean movedOutside = false;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					movedOutside=false;
					rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				}
				if(event.getAction()==MotionEvent.ACTION_UP && !movedOutside){
					closeSearch();
					initAllStores(true,false,false);
				}
				if(event.getAction()==MotionEvent.ACTION_MOVE){
					if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
						movedOutside=true;
				}
				return true;
			}
		});
		searchView.findViewById(R.id.searchView_allCategories).setOnTouchListener(new View.OnTouchListener() {
			private Rect rect;
			boolean movedOutside = false;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						movedOutside=false;
						rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
					}
					if(event.getAction()==MotionEvent.ACTION_UP && !movedOutside){
						closeSearch();
						initAllCategories(true,false);
					}
					if(event.getAction()==MotionEvent.ACTION_MOVE){
						if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
							movedOutside=true;
					}
				}
				return true;
			}
		});
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		TableLayout suggestedStoresTable = (TableLayout)searchView.findViewById(R.id.searchView_storesList);
		suggestedStoresTable.removeAllViews();
		new SuggestedStoresAsyncTask(sharedPreferences,appVersion,this,suggestedStoresTable).execute();
	}
	private void animateCircle() {
		ImageView v = findViewById(R.id.pulsingCircle);
		if(!donePulseAnim && circlePulse && !startDialogOpen && !currentPage.equals("Login") && !currentPage.equals("Signup") && !currentPage.equals("FeaturedBCB")) {
			v.setVisibility(View.VISIBLE);
			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
					v,
					PropertyValuesHolder.ofFloat("scaleX", 6f),
					PropertyValuesHolder.ofFloat("scaleY", 6f),
					PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
			);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {
					animator.removeListener(this);
					v.setScaleX(0.1875f);
					v.setScaleY(0.1875f);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							animateCircle();
						}
					},500);
				}
			});
			animator.setDuration(1700);
			animator.start();
		}
		else {
			v.setVisibility(View.GONE);
			circlePulse = false;
		}
	}
	protected void initializeBottomMenu() {
		String openTo = baseTag;
		View menu = findViewById(R.id.bottomMenu);
		if(menu != null) {
			if(currentPage != null) {

				LinearLayout home = (LinearLayout)menu.findViewById(R.id.home);
				TextView home_text = (TextView)menu.findViewById(R.id.home_text);
				ImageView home_img = (ImageView)menu.findViewById(R.id.home_icon);

				LinearLayout bcb = (LinearLayout)menu.findViewById(R.id.bcb);
				TextView bcb_text = (TextView)menu.findViewById(R.id.bcb_text);
				ImageView bcb_img = (ImageView)menu.findViewById(R.id.bcb_icon);

				LinearLayout deals = (LinearLayout)menu.findViewById(R.id.deals);
				TextView deals_text = (TextView)menu.findViewById(R.id.deals_text);
				ImageView deals_img = (ImageView)menu.findViewById(R.id.deals_icon);

				LinearLayout account = (LinearLayout)menu.findViewById(R.id.account);
				TextView account_text = (TextView)menu.findViewById(R.id.account_text);
				ImageView account_img = (ImageView)menu.findViewById(R.id.account_icon);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String activeHoliday = prefs.getString("ActiveHoliday","");
				boolean holidayActive = !activeHoliday.isEmpty();
				boolean bcbActive = prefs.getBoolean("CashbackEventRunning",false);
				if(holidayActive && !bcbActive) {
					bcb_text.setText(activeHoliday);
					bcb_img.setImageResource(R.mipmap.holiday_blue_icon);
				}
				if(bcbActive) {
					circlePulse = true;
					if(!openTo.equals("BonusBCB")) {
						animateCircle();
					}
					bcb_img.setImageResource(R.mipmap.bcb_event_icon);
					bcb_text.setTextColor(Color.parseColor("#2497F3"));
				}
				if(openTo.equals("Home")) {
					home_text.setTextColor(Color.parseColor("#E24F22"));
					home_img.setImageResource(R.mipmap.home_orange_icon);
				}
				else if(openTo.equals("BonusBCB") && !holidayActive) {
					if(!bcbActive) {
						bcb_text.setTextColor(Color.parseColor("#E24F22"));
						bcb_img.setImageResource(R.mipmap.bcb_orange_icon);
					}
					else {
						bcb_img.setImageResource(R.mipmap.bcb_event_icon_orange);
						bcb_text.setTextColor(Color.parseColor("#E24F22"));
					}
				}
				else if(openTo.equals("Holiday") && holidayActive) {
					bcb_text.setTextColor(Color.parseColor("#E24F22"));
					bcb_img.setImageResource(R.mipmap.holiday_orange_icon);
				}
				else if(openTo.equals("MyAccount")) {
					account_text.setTextColor(Color.parseColor("#E24F22"));
					account_img.setImageResource(R.mipmap.account_orange_icon);
				}
				else if(openTo.equals("AllDeals")) {
					deals_text.setTextColor(Color.parseColor("#E24F22"));
					deals_img.setImageResource(R.mipmap.deals_orange_icon);
				}

				//ON CLICK LISTENERS
				home.setOnTouchListener((view,event) -> {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						if(currentPage == null || !currentPage.equals("Home")) {
							logMenuClick("Bottom","Home");
							initHome(false);
						}
					}
					return true;
				});
				bcb.setOnTouchListener((view,event) -> {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						if(currentPage != null && (currentPage.equals("BonusBCB") || holidayActive)) {
							if(currentPage != null && !currentPage.equals("Holiday") && holidayActive) {
								logMenuClick("Bottom","Holiday");
								initHoliday(false);
							}
						}
						else {
							logMenuClick("Bottom","Featured BCB");
							initFeaturedBCB(false,false,true);
						}
					}
					return true;
				});
				deals.setOnTouchListener((view,event) -> {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						if(currentPage == null || !currentPage.equals("AllDeals")) {
							logMenuClick("Bottom","All Deals");
							initAllDeals(false,false,true);
						}
					}
					return true;
				});
				account.setOnTouchListener((view,event) -> {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						if(currentPage == null || !currentPage.equals("MyAccount")) {
							logMenuClick("Bottom","My Account");
							if(getLoggedIn()) {
								if(accountNeedsPassword) {
									networkController.getUserAccountStatus(prefs.getString("UserEmail",""), new Callable<Void>() {
										@Override
										public Void call() throws Exception {
											if(accountNeedsPassword && getLoggedIn() && isInsecureLogin()) {
												inflationController.createPassPopup(prefs,false);
											}
											else {
												initMyAccount(false,false);
											}
											return null;
										}
									});
								}
								else {
									initMyAccount(false,false);
								}
							}
							else if(currentPage != null) {
								clickedAccountBottom = true;
								baseTag = "MyAccount";
								initLogin(false,false);
							}
						}
					}
					return true;
				});
			}
		}
	}

	static class NavItem {
		final String mTitle;
		private NavItem(String title) {
			mTitle = title;
		}
		public String getTitle(){
			return mTitle;
		}

		@Override
		public String toString() {
			return mTitle;
		}
	}

}
