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
import android.graphics.Typeface;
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
import java.util.Random;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import java.util.Objects;
import javax.net.ssl.HttpsURLConnection;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.Html;
import android.util.Patterns;
import android.util.TypedValue;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.tasks.Task;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import android.content.ActivityNotFoundException;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import java.util.Calendar;
import java.util.Date;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.text.style.UnderlineSpan;
import androidx.core.app.NotificationManagerCompat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import java.util.Iterator;

/**
 * The activity is the one host for every fragment controller; the fragments receive it in their
 * constructors and call back into its init, logging and login methods.
 */
public class FragmentController extends WrapperActivity {
	/**
	 * Created in onCreate from the system layout inflater; later used here for the set-password
	 * popup (createPassPopup) and for loading the store logo image in redirectAmazon.
	 */
	InflationController inflationController;
	/**
	 * Default shared preferences, assigned in onCreate; isInsecureLogin, checkDigest,
	 * addCashbackLog, addRetailerInfoLog and initParsePrevious read it directly, so they rely on
	 * onCreate having run first.
	 */
	SharedPreferences prefs;
	protected JSONArray currentTrips;
	//Vars For Top Menu Bar/Drawer
    // Items shown in the navigation drawer.
    protected ArrayList<NavItem> navItems = new ArrayList<>();
	/**
	 * Replaced wholesale by a background thread started in onCreate; until that thread finishes,
	 * readers see the initial empty list, and no lock guards the swap.
	 */
	ArrayList<String> allCategoriesList = new ArrayList<>();
	/**
	 * Holds the drawer toggle created in the latest createMenuDrawer run, the same object that is
	 * registered on the DrawerLayout.
	 */
	DrawerLayout.DrawerListener currentDrawerListener;
	/**
	 * Rebuilt on every createMenuDrawer call; onDrawerOpened asks it for the account row so the
	 * balance shown there can be refreshed.
	 */
	DrawerListAdapter adapter;
	public JSONArray payableRegions;
	String bfUser;
	/**
	 * Read by quickAssociation, updateProfilePage and logThirdPartyLogin, always inside
	 * getAccountInfoAsync callbacks, which is where the fresh account JSON is expected to be
	 * present.
	 */
	protected JSONObject accountInfo;
	/**
	 * Restored in onCreate from the "AddressInfo" preference as JSON; it stays null when that
	 * preference is empty or does not parse.
	 */
	protected JSONObject addressInfo;
	protected JSONArray searchStores;
	protected JSONArray searchDeals;
	/**
	 * Request code that onActivityResult compares against to send the result to Google sign-in
	 * handling instead of the Facebook callback manager.
	 */
	protected final int RC_SIGN_IN = 9001;
	/**
	 * Built once in onCreate; googleSignOut, associateGoogle and associateApple call signOut on it
	 * to drop the cached Google account after a failed link or a back press from QuickAssociation.
	 */
	protected GoogleSignInClient mGoogleSignInClient;
	protected String accountPhone = "";
	ArrayList<View> copyBoxes = new ArrayList<>();
	//FACEBOOK
	public CallbackManager callbackManager;
	/**
	 * When this dialog is showing, handleSignInResult treats a Google result as a dialog login;
	 * loginGoogle replaces it with a two-factor progress dialog, and registerFBCallback reads its
	 * error text view.
	 */
	public Dialog loginDialog;
	/**
	 * Retailer tied to the current web page; it picks the action bar variant in
	 * onCreateOptionsMenu, is the source of the ID that addCashbackLog records, feeds the return
	 * dialog, and makes initParsePrevious skip popping back by name when non-null.
	 */
	public Retailer webRetailer;
	/**
	 * Set in onCreate; openNewFragment and openNewFragmentNoTransition test it for null, while the
	 * other open methods, clearBackStack and onBackPressed use it directly.
	 */
	FragmentManager fragmentManager; // Handles all the Fragment interaction
	//Base Fragment Index
	String baseTag = "Home"; // Base tag for the opened activity
	//FIREBASE
	FirebaseAnalytics firebaseAnalytics; // Firebase analytics tracking obj
	//Loading animation
	ProgressBar masterProgBar;
	//Search
	View searchView;
	/**
	 * Reset to true on every drawer selection; setTermsClick opens terms only while this is true
	 * and debounceTerms is false.
	 */
	public boolean canOpenTerms = true;
	/**
	 * Keeps checkAutoFill from adding a second autofill fragment while one is open; it is cleared
	 * when the overlay is tapped and the fragment removed.
	 */
	public boolean autoFillOpen = false;
	//Whether or not webview was successful and the message (for notifying main ui)
	private boolean webSuccess = false;
	/**
	 * Last message from the Google login response; the value "TwoFactor" is set when the response
	 * requires a second factor and blocks a later "Message" element from overwriting it.
	 */
	public String webMessage = "";
	public boolean justSavedAddress = false;
    //SEARCH PANE
    protected HashMap<String,String> curSearchResults = new HashMap<String,String>();
    public int dealSeparatorIndex = -1;
	/**
	 * Owns the HTTPS calls and cached account state (userAccountStatus, retailerReturnMapper,
	 * lastGetAccountStatus) that many methods here read after its callbacks fire.
	 */
	protected NetworkController networkController;
    JSONObject referLinks;
	boolean inSubmit = false;
	String savePrevQuery = "";
	boolean searchOpen = false;
	/**
	 * Mirrors whether createMenuList last built the logged-in set of rows (true) or the signed-out
	 * set (false).
	 */
	boolean drawerLoginState = false;
	/**
	 * Set when the bottom Account tab is tapped while logged out, so updateBottomMenu keeps that
	 * tab highlighted on the Login and Signup pages.
	 */
	boolean clickedAccountBottom = false;
	/**
	 * A fragment queued for the drawer's close callback; when non-null, onDrawerClosed commits it
	 * through delayedTransaction under delayedTag and then clears it, so both must be set
	 * together.
	 */
	Fragment fragmentToLoad = null;
	FragmentTransaction delayedTransaction = null;
	String delayedTag = "Home";
	boolean parsedPrevious = false;
	/**
	 * Kept current by the global layout listener in setKeyboardStateListener; onBackPressed hides
	 * the keyboard first and only closes search on a later press.
	 */
	boolean keyboardOpen = false;
	/**
	 * Set by createMenuList when the auth cookie has "bfuser" but not "aspnet.auth"; menu taps
	 * then re-query account status and may show the set-password popup instead of opening the
	 * page.
	 */
	boolean accountNeedsPassword = false;
	/**
	 * Stops repeated taps from stacking several terms sheets; onBackPressed and backPressedABarWeb
	 * clear it when leaving the Terms page.
	 */
	boolean debounceTerms = false;
	boolean passResetToast = false;
	/**
	 * True while the pulsing circle loop should keep running; animateCircle ends the loop and
	 * hides the circle once this or another of its conditions is false.
	 */
	boolean circlePulse = false;
	/**
	 * When true, neither animateCircle nor checkStartAnimation starts a pass.
	 */
	boolean donePulseAnim = false;
	/**
	 * True while the start dialog is open; the circle animation does not run during that time.
	 */
	boolean startDialogOpen = false;
	/**
	 * While true, the back key neither steps back in the WebView history nor shows the return
	 * dialog.
	 */
	boolean webAutoFillOpen = false;
	boolean extensionEmailSent = false;
	public final int PERMISSION_REQUEST_ID = 909;
	/**
	 * The account fragment last built by initMyAccount or initMyAccountPage; the login-validation
	 * callback in initMyAccountPage opens whatever this holds when the callback runs.
	 */
	MyAccountFragmentController curAccountFragment = null;
	boolean saveDenied = false;
	//Category names separated by '%'
	String categories = "Home & Garden%Apparel - Women's%Apparel - Men's%Baby, Kids & Toys%Beauty%Electronics & Photo%Shoes%Travel%Computers%Sports & Outdoors%Pets%Automotive%Health & Wellness%Food & Restaurants%Luxury%Phones & Accessories%Flowers, Gifts & Party%Business & Services%Jewelry & Accessories%Books & Education%Entertainment%Software%Luggage & Handbags";
	/**
	 * Registered during onCreate; its callback reads the outcome from the "AppleLoginResult"
	 * preference rather than from the returned ActivityResult.
	 */
	ActivityResultLauncher<Intent> appleLoginLauncher;
	boolean testMode = false;
	/**
	 * Setup order matters here: setContentView must run before any findViewById below (progress
	 * bar, drawer, bottom menu, Facebook button, search overlay), and createMenuList must fill
	 * navItems before createMenuDrawer builds the adapter from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks Google sign-in for an ID token and the email; loginGoogle and associateGoogle post
		// that token to the web service.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
				.requestEmail()
				.build();

// Build a GoogleSignInClient with the options specified by gso.
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
		// The Facebook SDK is initialised before the callback manager is created;
		// registerFBCallback and onActivityResult both depend on callbackManager.
		FacebookSdk.fullyInitialize();
		callbackManager = CallbackManager.Factory.create();
		//Init Fragment Manager
		fragmentManager = getSupportFragmentManager();
		//ANALYTICS
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		//Bring up controllers which will handle inflating views and performing network actions
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both controllers receive this activity so their callbacks can reach its views and
		// fields.
		inflationController = new InflationController(inflater,this);
		networkController = new NetworkController(this);
		// Fetches the category list off the UI thread; the assignment replaces allCategoriesList
		// only when the call returns.
		new Thread(() -> allCategoriesList = networkController.getAllCategories()).start();
		// The prefs field must be set before the preference checks below and before checkDigest
		// and isInsecureLogin are used.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		///////SETUP APPLICATION DIMENSIONS///////////////////
		DisplayMetrics metrics;
		WindowManager wm;
		Display display;
		// Screen metrics are measured only when screenWidth is not yet positive; createMenuDrawer
		// uses the width for the drawer and showFinalTourStep uses height and density.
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
		// No stored auth cookies means there is no known session yet, so the account is fetched in
		// the background.
		if(prefs.getString("AuthCookies","").isEmpty()) {
			networkController.getAccountAsync();
		}
		// The retailer redirect format is fetched once and then read from preferences on later
		// launches.
		if(prefs.getString("RedirectFormat","").isEmpty()) {
			networkController.getBaseRedirectASync();
		}
		// A malformed stored address only prints a stack trace and leaves addressInfo null.
		try {
			if (!prefs.getString("AddressInfo", "").isEmpty()) {
				addressInfo = new JSONObject(prefs.getString("AddressInfo", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//Get action bar for later changes
		ActionBar actionBar = getSupportActionBar();
		// aBar is created only when the theme provides an action bar; onOptionsItemSelected,
		// initSearchResults and closeSearch use it without a null check.
		if (actionBar != null) {
			aBar = new ActionBarController(actionBar,this);
		}
		// The main layout holds the fragment container, bottom menu, drawer and search overlay
		// that the rest of this method looks up.
		setContentView(R.layout.main_fragment);
		System.out.println(networkController.getBFUser());
		// Keeps the "NotificationsEnabled" preference in step with the system setting (default
		// true). Saved true but system off: store false and log "unsubscribe_app_notifications".
		// Saved false but system on: store true with no event. The other two combinations leave it
		// unchanged.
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
		// One apply covers whichever branch wrote to the editor.
		editor.apply();
		// The shared progress bar starts invisible; openNewFragment shows it and
		// removeMasterProgBar hides it.
		masterProgBar = (ProgressBar)findViewById(R.id.progBarMaster);
		if (masterProgBar != null) {
			masterProgBar.setVisibility(View.INVISIBLE);
		}
		// getLoggedIn decides whether the drawer starts with the signed-in or the signed-out set
		// of rows.
		createMenuList(getLoggedIn());
		//Build Menu Items
		createMenuDrawer();
		initializeBottomMenu();
		// Has an effect only if the current layout contains fb_login_button; otherwise nothing is
		// registered.
		registerFBCallback(callbackManager);
		setAppVersion();
		// Sends the stored activity metrics and refreshes the active holiday, which can rebuild
		// both menus.
		checkDigest();
		// "FirstOpen" defaults to true, so "app_install" is logged exactly once per preference
		// store.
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
		if(savedInstanceState == null || !savedInstanceState.getBoolean("NoHome")) {
			// The first launch after install shows the tour and records that; later launches add
			// Home with add() and no back-stack entry, so Home is the root that clearBackStack
			// returns to.
			if (prefs.getBoolean("NewInstall",true)) {
				editor.putBoolean("NewInstall",false);
				editor.apply();
				initTour();
			} else {
				HomeFragmentController hfc = new HomeFragmentController(this);
				fragmentManager.beginTransaction().add(R.id.fragmentContainer, hfc, "Home").commitAllowingStateLoss();
			}
		}
		//Check if inheriting from app link
		Intent intent = getIntent();
		// An app-link launch opens the link's URL straight in the in-app web view.
		if(intent != null) {
			Uri data = intent.getData();
			if (data != null) {
				initWebView(data.toString(),null,false,false,null,null);
			}
		}
		// registerForActivityResult has to be called while the activity is being created, so the
		// launcher is set up here rather than when Apple sign-in starts.
		appleLoginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// An empty stored result means the sign-in flow produced nothing to
						// process.
						String loginResult = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AppleLoginResult","");
						if(!loginResult.isEmpty()) {
							networkController.handleAppleCallbackParams(loginResult);
						}
					}
				});
		// The search overlay and the keyboard tracker are set up last, after the layout and action
		// bar exist.
		initializeSearchPane();
		setKeyboardStateListener();
	}

	//SCREEN SWITCH//////////////////////////

	protected void openNewFragment(MainFragment fragment,String toTag,boolean noTransition) {
		// Replaces the container's fragment and shows the master progress bar, which
		// removeMasterProgBar hides again. Every target but Home gets the slide animation. Tour,
		// and any page opened while Tour is current, replaces without a back-stack entry, so back
		// never returns into the tour; everything else is recorded under its tag, so
		// initParsePrevious can pop back to it by name.
		if(fragmentManager != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// The four resources are enter, exit, pop-enter and pop-exit, so the new page slides
			// in and slides out again on back.
			if(toTag != null && !toTag.equals("Home")) {
				transaction.setCustomAnimations(R.anim.slide_in,R.anim.hold, R.anim.hold, R.anim.slide_out);
			}
			//Special case
			if(toTag != null && (toTag.equals("Tour") || (currentPage != null && currentPage.equals("Tour")))) {
				// Leaving or entering the tour does not record a back-stack entry.
				transaction.replace(R.id.fragmentContainer, fragment,toTag).commitAllowingStateLoss();
			}
			else {
				transaction.replace(R.id.fragmentContainer, fragment,toTag).addToBackStack(toTag).commitAllowingStateLoss();
			}
			// Posted to the UI thread so the method can also be called from network callbacks.
			runOnUiThread(() -> {
				if(masterProgBar != null)
					masterProgBar.setVisibility(View.VISIBLE);
			});
		}
	}
	protected void openNewFragmentBottomUp(MainFragment fragment,String toTag, boolean noTransition) {
		// Adds the fragment on top of the current one instead of replacing it, so the page
		// underneath stays alive. The current fragment's own transitions are cleared so only the
		// slide-up runs, and the back-stack entry has no name, so only a plain back or a full
		// clear removes it.
		Fragment f = fragmentManager.findFragmentById(R.id.fragmentContainer);
		if(f != null) {
			f.setEnterTransition(null);
			f.setExitTransition(null);
			f.setReenterTransition(null);
			f.setReturnTransition(null);
		}
		// Slow bottom-up on enter and bottom-down on pop; the hold resources keep the page
		// underneath still.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.bottom_up_slow,R.anim.hold, R.anim.hold, R.anim.bottom_down_slow);
		transaction.add(R.id.fragmentContainer, fragment,toTag).addToBackStack(null).commitAllowingStateLoss();
	}
	protected void openNewFragmentFullScreen(Fragment fragment,String toTag, boolean noTransition) {
		// Used for the address screens: a plain replace with no custom animation, after clearing
		// the current fragment's transitions, pushed on the back stack without a name.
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
		// Same replace as openNewFragment but with no custom animation and no progress bar. Tour,
		// Login and Signup, and any page opened while Tour is current, are not added to the back
		// stack, so back skips over a login screen opened this way.
		fragmentManager.findFragmentById(R.id.fragmentContainer);
		if(fragmentManager != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			//Special case
			if(toTag != null && (toTag.equals("Tour") || (currentPage != null && currentPage.equals("Tour")) || toTag.equals("Login") || toTag.equals("Signup"))) {
				// Login and Signup are excluded here but not in openNewFragment, so whether back
				// can return to a login page depends on which open method the caller picked.
				transaction.replace(R.id.fragmentContainer, fragment,toTag).commitAllowingStateLoss();
			}
			else {
				transaction.replace(R.id.fragmentContainer, fragment,toTag).addToBackStack(toTag).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Pops from the oldest entry inclusive, which empties the whole back stack and leaves the root
	 * fragment that was added without an entry. Example: entries [AllDeals, Retailer, Web] are all
	 * popped in one call. Does nothing when the stack is already empty.
	 */
	public void clearBackStack() {
		if(fragmentManager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
			fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	/**
	 * Sets up the search overlay: it swallows touches so they never reach the page behind, its two
	 * shortcut rows navigate, and the suggested stores table is refilled in the background each
	 * time this runs.
	 */
	protected void initializeSearchPane() {
		searchView = findViewById(R.id.search_overlay);
		// Asking the parent not to intercept keeps the drawer and scroll containers from stealing
		// gestures that start on the overlay.
		searchView.setOnTouchListener((view,event) -> {
			view.getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		});
		// Acts as a tap only if the finger lifts without having left the row: DOWN records the
		// row's bounds in parent coordinates, MOVE marks it as moved outside, and UP opens All
		// Stores only if it never left.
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
					// The event coordinates are relative to the view, so the view's left and top
					// are added to compare them with the parent-space rectangle.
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
		// Cleared before the async task adds rows, so repeated calls do not pile up duplicates.
		suggestedStoresTable.removeAllViews();
		// The task runs off the UI thread and fills the table when the suggestions arrive.
		new SuggestedStoresAsyncTask(sharedPreferences,appVersion,this,suggestedStoresTable).execute();
	}
	/**
	 * One pass scales the circle to 6x and fades it from opaque to transparent over 1700 ms; when
	 * it ends, the scale is reset to 0.1875 and the next pass starts 500 ms later. The loop
	 * repeats while every condition holds; once one fails it hides the circle and clears
	 * circlePulse, which ends the loop.
	 */
	private void animateCircle() {
		ImageView v = findViewById(R.id.pulsingCircle);
		// currentPage is compared without a null check, so it must already be set when the pulse
		// starts.
		if(!donePulseAnim && circlePulse && !startDialogOpen && !currentPage.equals("Login") && !currentPage.equals("Signup") && !currentPage.equals("FeaturedBCB")) {
			v.setVisibility(View.VISIBLE);
			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
					v,
					PropertyValuesHolder.ofFloat("scaleX", 6f),
					PropertyValuesHolder.ofFloat("scaleY", 6f),
					PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
			);
			// Each pass builds a fresh animator and listener, and the listener removes itself so
			// it fires only once.
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {
					animator.removeListener(this);
					// Scaling back down before the delay makes the next pass grow again from the
					// small size.
					v.setScaleX(0.1875f);
					v.setScaleY(0.1875f);
					// The Handler is created on the thread running this callback, the UI thread
					// for animator callbacks, so the next pass also runs there.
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
	/**
	 * Highlights the tab matching baseTag and attaches the four tab listeners; nothing happens
	 * until currentPage is set and the layout has a bottom menu.
	 */
	protected void initializeBottomMenu() {
		// Snapshot of baseTag; the listeners below read currentPage live but highlighting uses
		// this value.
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
				// The holiday name and the cash back event flag come from preferences written by
				// checkDigest and the network controller.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String activeHoliday = prefs.getString("ActiveHoliday","");
				boolean holidayActive = !activeHoliday.isEmpty();
				boolean bcbActive = prefs.getBoolean("CashbackEventRunning",false);
				// A running cash back event outranks a holiday: the holiday label replaces the BCB
				// tab only when no event is running.
				if(holidayActive && !bcbActive) {
					bcb_text.setText(activeHoliday);
					bcb_img.setImageResource(R.mipmap.holiday_blue_icon);
				}
				// During an event the pulse starts unless the Bonus tab is the open one, and the
				// tab gets the event icon.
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
					// Every tab acts on finger lift and consumes all events; tapping the tab of
					// the page already showing does nothing.
					if(event.getAction() == MotionEvent.ACTION_UP) {
						if(currentPage == null || !currentPage.equals("Home")) {
							logMenuClick("Bottom","Home");
							initHome(false);
						}
					}
					return true;
				});
				// With a holiday active the tab opens the Holiday page unless it is already
				// showing. With no holiday it opens Featured BCB, except when currentPage is
				// "BonusBCB", where the tap does nothing.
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
				// Logged-in users go to My Account; when accountNeedsPassword is set, the status
				// is queried again first and the set-password popup is shown if the login is still
				// cookie-only. Logged-out users go to Login with baseTag and clickedAccountBottom
				// set so the Account tab stays highlighted.
				account.setOnTouchListener((view,event) -> {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						if(currentPage == null || !currentPage.equals("MyAccount")) {
							logMenuClick("Bottom","My Account");
							if(getLoggedIn()) {
								// The remote check runs again on each tap, so setting a password
								// elsewhere lets the next tap open the account page.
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
								// Login is opened only when some page is current, so a tap before
								// the first fragment loads is ignored.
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

	/**
	 * A drawer row is just its title: DrawerListAdapter.getView and selectItemFromDrawer both
	 * switch on the exact string, so a title must match their case labels character for character.
	 */
	static class NavItem {
		final String mTitle;
		private NavItem(String title) {
			mTitle = title;
		}
		/**
		 * Gets the title.
		 *
		 * @return the title
		 */
		public String getTitle(){
			return mTitle;
		}

		/**
		 * Returning the title lets list widgets that call toString show the row text directly.
		 */
		@Override
		public String toString() {
			return mTitle;
		}
	}


    /**
     * Zeroing the container's bottom padding lets the page use the space the menu occupied.
     */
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

    /**
     * The bottom padding equals bottom_nav_height, so the last row of a page is not hidden under
     * the menu.
     */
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

    /**
     * Posts to the UI thread, so worker threads such as checkDigest can call it. It shows or hides
     * the menu for the current page, colours the selected tab orange, then calls resetMenuColors,
     * which recolours every tab not matching baseTag blue; the selected tab keeps its orange
     * because the reset skips it.
     */
    protected void updateBottomMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read once into a local so all comparisons in this pass use the same value even
                // if baseTag changes meanwhile.
                String baseTag = FragmentController.this.baseTag;
                View bottomMenu = findViewById(R.id.bottomMenu);
                View fragmentContainer = findViewById(R.id.fragmentContainer);


                if (bottomMenu != null && currentPage != null) {

                    // Full-screen pages (Web, Deal, Tour, Address) hide the menu and remove the
                    // reserved padding.
                    if (currentPage.equals("Web") || currentPage.equals("Deal") || currentPage.equals("Tour")
                            || currentPage.equals("Address")) {
                        bottomMenu.setVisibility(View.GONE);
                        fragmentContainer.setPadding(0,0,0,0);
                    } else {
                        // The padding reserves 52 dp for the menu; with a density of 2.0 that is
                        // 104 px.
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

                    // The holiday label and event icon are re-applied here because a digest
                    // refresh may have changed them since initializeBottomMenu.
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
                            // May start the pulsing circle if the event just began and no blocker
                            // is present.
                            checkStartAnimation();
                        }

                        // The keys here are FeaturedBCB and Holiday, matching the tags set by
                        // selectItemFromDrawer.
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
                            // By Java precedence the test is MyAccount OR ((Login OR Signup) AND
                            // clickedAccountBottom), so a Login page reached from the drawer does
                            // not light the Account tab.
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

    /**
     * Counterpart of the highlight step: each tab whose key is not baseTag goes back to its blue
     * text and icon. Example: baseTag "AllDeals" with no holiday or event turns Home, BCB and
     * Account blue and leaves Deals as it was.
     */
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

                // Only the Home tab itself is tested here; a Home baseTag leaves Home orange.
                if (!baseTag.equals("Home")) {
                    homeMenuText.setTextColor(Color.parseColor("#2196F3"));
                    homeMenuIcon.setImageResource(R.mipmap.home_icon);
                }

                // The regular BCB colours are restored only when neither Featured BCB is selected
                // nor a holiday has taken over the tab.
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

                // When a holiday owns the tab, it returns to the blue holiday icon unless the
                // Holiday page is the base.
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

    /**
     * GONE rather than INVISIBLE; posted to the UI thread so fragments can call it when their
     * loading finishes on any thread.
     */
    public void removeMasterProgBar()
    {
        runOnUiThread(()->{
            masterProgBar.setVisibility(View.GONE);
        });
    }

    /**
     * Template that every init method follows: log the page view, close the drawer, build a new
     * fragment and hand it to an open method; the flag is passed on as the open method's last
     * argument.
     */
    protected void initHome(boolean anim) {
        logPageOpened("Home");
        closeDrawer();
        openNewFragment(new HomeFragmentController(this), "Home", anim);
    }

    /**
     * Takes the same path as initHome, through openNewFragment, so Home is still recorded on the
     * back stack.
     */
    protected void initHomeNoBackstack() {
        logPageOpened("Home");
        closeDrawer();
        openNewFragment(new HomeFragmentController(this), "Home", false);
    }

    /**
     * true gives the animated replace, false the plain one; both record "Retailer" on the back
     * stack.
     */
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

    /**
     * push selects openNewFragment, which records Login on the back stack; otherwise
     * openNewFragmentNoTransition replaces without recording it, so back skips the login page.
     */
    protected void initLogin(boolean push, boolean anim) {
        logPageOpened("Login");
        closeDrawer();

        LoginFragmentController loginVC = new LoginFragmentController(this);

        // Whether back can return here depends on this branch, as described above.
        if (push) {
            openNewFragment(loginVC, "Login", anim);
        } else {
            openNewFragmentNoTransition(loginVC, "Login", anim);
        }
    }

    /**
     * Same as initLogin, with the animation flag choosing the open method.
     */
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

    /**
     * Same routing as initLogin: only the push path leaves Signup on the back stack.
     */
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

    /**
     * Always opens the account fragment on its "Home" sub-page and remembers it in
     * curAccountFragment.
     */
    protected void initMyAccount(boolean push, boolean anim) {
        logPageOpened("My Account");
        closeDrawer();

        // "Home" here is the account fragment's own sub-page, not the app's Home screen.
        MyAccountFragmentController myAcctVC = new MyAccountFragmentController(this, "Home");
        curAccountFragment = myAcctVC;

        if (push) {
            openNewFragment(myAcctVC, "MyAccount", anim);
        } else {
            openNewFragmentNoTransition(myAcctVC, "MyAccount", anim);
        }


    }

    /**
     * Opens the account fragment on a given sub-page. The listed sub-pages are opened only after
     * networkController.validateLogin invokes the callback; any other page opens at once.
     */
    protected void initMyAccountPage(String pageID, boolean anim) {
        logPageOpened("My Account");
        closeDrawer();

        curAccountFragment = new MyAccountFragmentController(this, pageID);

        // These sub-pages are gated on a valid login; if validation never calls back, the page
        // never opens.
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
            // The callback opens curAccountFragment as it is at the time the callback runs.
            networkController.validateLogin(pageID, cb);
        } else {
            if (anim) {
                openNewFragment(curAccountFragment, "MyAccount", false);
            } else {
                openNewFragmentNoTransition(curAccountFragment, "MyAccount", false);
            }
        }


    }

    /**
     * Each search results page is a plain replace recorded under its own tag, with the results
     * passed in as JSON.
     */
    protected void initAllSearchCoupons(JSONArray coupons, String searchStr) {
        logPageOpened("All Search Offers");
        closeDrawer();
        openNewFragmentNoTransition(new AllSearchCouponsFragmentController(this, coupons, searchStr), "AllSearchCoupons",false);
    }

    protected void initAllSearchDeals(JSONArray deals, String searchStr) {
        logPageOpened("All Search Deals");
        closeDrawer();
        openNewFragmentNoTransition(new AllSearchDealsFragmentController(this, deals, searchStr), "AllSearchDeals",false);
    }

    protected void initAllSearchRetailers(JSONArray results, String searchStr) {
        logPageOpened("All Search Retailers");
        closeDrawer();
        openNewFragmentNoTransition(new AllSearchRetailersFragmentController(this, results, searchStr), "AllSearchRetailers",false);
    }

    /**
     * A deal page uses the animated replace and hides the bottom menu via the "Deal" tag in
     * updateBottomMenu.
     */
    protected void initDeal(String dealID) {
        logPageOpened("Deal");
        closeDrawer();
        openNewFragment(new DealFragmentController(this, dealID),"Deal", false);
    }

    /**
     * Recorded under "Refer" with no custom animation.
     */
    protected void initRefer(boolean anim) {
        logPageOpened("Refer A Friend");
        closeDrawer();
        openNewFragmentNoTransition(new ReferFragmentController(this), "Refer", anim);
    }

    /**
     * Restaurants reuse the single-category fragment fixed to "Food & Restaurants"; onBackPressed
     * treats an IndividualCategory page as the base page when baseTag is "Restaurants".
     */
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

    /**
     * Opens the URL in a browser custom tab, not in a fragment, so the back stack is untouched.
     */
    protected void initSimpleWeb(String url) {
        openCustomTab(url);
    }

    /**
     * Unlike initSimpleWeb, this keeps the page inside the app as a fragment; the flag tells it
     * whether to add the login cookies.
     */
    protected void initSimpleWebFragment(String url, boolean injectBFLoginCookies) {
        openNewFragment(new SimpleWebViewFragmentController(this, url, injectBFLoginCookies),"Simple", false);
    }

    /**
     * animateTop goes to the fragment itself; push picks the animated or plain open method.
     */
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

    /**
     * Terms open as a bottom-up sheet added over the current page, so closing it reveals that page
     * unchanged.
     */
    protected void initTerms(String retailerName, int retailerId, int clickId, String clickDate) {
        logPageOpened("Terms");
        closeDrawer();
        // The click ID and date identify which shopping trip the terms belong to.
        openNewFragmentBottomUp(new TermsFragmentController(this, retailerName, retailerId, clickId, clickDate), "Terms",false);
    }

    /**
     * Recorded nowhere on the back stack, because openNewFragment excludes the "Tour" tag.
     */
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

    /**
     * Passes null in place of a deals array; initHolidayDeals passes a supplied array to the same
     * fragment class.
     */
    protected void initAllDeals(boolean push, boolean anim, boolean animateTop) {
        logPageOpened("All Deals");
        closeDrawer();
        // null here versus a supplied list in initHolidayDeals is the only difference between the
        // two callers.
        AllDealsFragmentController allDealsVC = new AllDealsFragmentController(this, null, animateTop);
        if (push) {
            openNewFragment(allDealsVC, "AllDeals", anim);
        } else {
            openNewFragmentNoTransition(allDealsVC, "AllDeals", anim);
        }
    }

    /**
     * Tagged "Holiday", so the bottom menu and drawer treat it as the holiday section.
     */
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

    /**
     * Closes both the action bar search and the overlay first so the results page is not covered.
     */
    protected void initSearchResults(String queryString) {
        logPageOpened("Search Results");

        // aBar is used without a null check, so this needs the action bar set up in onCreate.
        aBar.closeSearch();
        closeSearch();

        closeDrawer();
        openNewFragmentNoTransition(new SearchResultsFragmentController(this, queryString), "Search", false);
    }


    /**
     * Entry point for retailer shopping and app links alike; isCash and isShopTrip go to the web
     * fragment, and cashbackRate and couponCode may be null as they are for app links.
     */
    protected void initWebView(String url, Retailer storeRetailer, boolean isCash, boolean isShopTrip,
                               String cashbackRate, String couponCode) {

        logPageOpened("Web View");
        closeDrawer();
        openNewFragment(new WebViewFragmentController(this, url, storeRetailer, isCash, isShopTrip, cashbackRate, couponCode), "Web",false);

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

    /**
     * isReplace picks the animated open method; both record "Holiday" on the back stack.
     */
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

    /**
     * pageType tells the favorites fragment which list to show; the drawer always passes
     * "Retailers".
     */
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

    /**
     * Address screens use the full-screen replace with an unnamed back-stack entry.
     */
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


    /**
     * Help is opened in a custom tab, so openCustomTab appends the login token when a bfuser
     * cookie is stored.
     */
    protected void initHelpPage() {
        logPageOpened("Help");
        String helpURL = "https://www.app-host.example/help/";
        initSimpleWeb(helpURL);
    }

    /**
     * The home page's inline search box is hidden and the action bar's search takes over.
     */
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

        // Each letter is 'a' plus 0..25, so every draw lands in 'a'..'z'; four independent draws
        // give 26^4 = 456,976 possible suffixes.
        ranChar1 = (char) (startLetter + rand.nextInt(26));
        ranChar2 = (char) (startLetter + rand.nextInt(26));
        ranChar3 = (char) (startLetter + rand.nextInt(26));
        ranChar4 = (char) (startLetter + rand.nextInt(26));

        return "" + ranChar1 + ranChar2 + ranChar3 + ranChar4;
    }

    /**
     * Replaces navItems with a new list rather than editing it; the drawer shows the change only
     * after createMenuDrawer builds a new adapter. Example, logged in with cookies holding only
     * "bfuser=x": Blank Space, HOME, BONUS CASH BACK, DEALS, CATEGORIES, ALL STORES, RESTAURANTS,
     * AccountInfo, Logout.
     */
    void createMenuList(boolean isLoggedIn) {
        navItems = new ArrayList<>();
        // The first row is always the spacer, so real entries start at index 1.
        navItems.add(new NavItem("Blank Space"));

        // The sign-in row is second and exists only for logged-out users.
        if (!isLoggedIn) {
            navItems.add(new NavItem("Sign in"));
            drawerLoginState = false;
        }

        navItems.add(new NavItem("HOME"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String holiday = prefs.getString("ActiveHoliday", "");

        // The holiday row exists only while the digest has set a non-empty "ActiveHoliday".
        if ((holiday != null) && !(holiday.isEmpty())) {
            navItems.add(new NavItem("HOLIDAY"));
        }
        navItems.add(new NavItem("BONUS CASH BACK"));
        navItems.add(new NavItem("DEALS"));
        navItems.add(new NavItem("CATEGORIES"));
        navItems.add(new NavItem("ALL STORES"));
        navItems.add(new NavItem("RESTAURANTS"));
        // Logged-in users get the account block; logged-out users get HELP at the end instead.
        if (isLoggedIn) {
            drawerLoginState = true;

            navItems.add(new NavItem("AccountInfo"));

            // A cookie string with "bfuser" but without "aspnet.auth" marks a cookie-only login
            // with no password, which also gets its own Logout row.
            String authCookies = prefs.getString("AuthCookies", "");
            if (authCookies != null && authCookies.contains("bfuser")
                    && !authCookies.contains("aspnet.auth")) {
                accountNeedsPassword = true;
                navItems.add(new NavItem("Logout"));
            } else if(accountNeedsPassword) {
                // accountNeedsPassword is never cleared in this method, so once set it keeps the
                // Logout row on every rebuild until something else clears it.
                navItems.add(new NavItem("Logout"));
            }

        } else {
            navItems.add(new NavItem("HELP"));
        }

    }

    /**
     * true when the stored cookies hold "bfuser" without "aspnet.auth". Example: "bfuser=a" gives
     * true, "bfuser=a;aspnet.auth=b" gives false, and an empty string gives false because it has
     * no "bfuser".
     */
    protected boolean isInsecureLogin()
    {
        String authCookies = prefs.getString("AuthCookies", "");

        // The null test applies only if the preference store returns null; the "" default
        // otherwise gives an empty string.
        if (authCookies == null || (authCookies.contains("bfuser") && !authCookies.contains("aspnet.auth")) )
            return true;
        else
            return false;
    }

    /**
     * Rebuilds the drawer on the UI thread, so worker threads may call it: a new adapter over the
     * current navItems, the drawer pane and list sized to the screen, and a new toggle registered
     * on the DrawerLayout.
     */
    protected void createMenuDrawer() {
        final FragmentController host = this;
        // host keeps a reference to the activity for use inside the Runnable and the toggle.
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
                // The adapter receives the current baseTag, which fixes its highlighting until the
                // next rebuild.
                adapter = new DrawerListAdapter(host, navItems, host, baseTag);
                if(navList != null) {
                    navList.setAdapter(adapter);
                    DrawerLayout drawLay = findViewById(R.id.drawerLayout);
                    ViewGroup.LayoutParams pane = drawerPane.getLayoutParams();
                    // Width is screen width divided by 1.3, rounded: a 1080 px screen gives 831
                    // px.
                    pane.width = (int) Math.round(screenWidth / 1.3);
                    drawerPane.setLayoutParams(pane);

                    ViewGroup.LayoutParams navLst = navList.getLayoutParams();
                    navLst.width = (int) Math.round(screenWidth / 1.3);
                    navList.setLayoutParams(navLst);

                    // The toggle's hooks do the work: close commits any queued fragment, open
                    // refreshes the balance and hides the keyboard, and slide always forwards an
                    // offset of 0 instead of the real one.
                    drawerToggle = new ActionBarControllerDrawerToggle(aBar, host) {
                        @Override
                        public void onDrawerClosed(View v) {
                            // delayedTransaction must have been created together with
                            // fragmentToLoad, or this commit has nothing to act on.
                            if(fragmentToLoad != null) {
                                delayedTransaction.replace(R.id.fragmentContainer, fragmentToLoad, delayedTag).addToBackStack(delayedTag).commitAllowingStateLoss();
                                fragmentToLoad = null;
                            }
                            invalidateOptionsMenu();
                        }

                        @Override
                        public void onDrawerOpened(View v) {
                            // The balance is re-fetched into the account row each time the drawer
                            // opens.
                            networkController.getAccountBalance(adapter.getAccountView(), host, false);
                            hideSoftKeyboard();
                            super.onDrawerOpened(v);
                            invalidateOptionsMenu();
                            super.onDrawerSlide(v, 0);
                        }

                        @Override
                        public void onDrawerSlide(View v, float slideOffset) {
                            // The real slide offset is dropped, so the toggle is told the drawer
                            // is still at its closed position throughout the slide.
                            super.onDrawerSlide(v, 0);
                        }
                    };
                    // The AccountInfo row is skipped because its sub-views carry their own touch
                    // listeners.
                    navList.setOnItemClickListener((parent, view, position, id) -> {
                        if(!navItems.get(position).getTitle().equals("AccountInfo")) {
                            selectItemFromDrawer(position);
                        }
                    });

                    currentDrawerListener = drawerToggle;
                    // Registers this toggle as a listener on the drawer layout.
                    drawLay.addDrawerListener(drawerToggle);
                    navList.setDivider(null);
                    navList.setDividerHeight(0);
                    drawerToggle.syncState();
                }
            }
        });
    }

    /**
     * Maps a drawer row's title to an action. Holiday rows are matched first, by the uppercased
     * holiday name or the literal "HOLIDAY"; other titles set baseTag before opening their page so
     * the menus highlight the new section.
     */
    void selectItemFromDrawer(int position) {
        String selected = navItems.get(position).getTitle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String activeHoliday = prefs.getString("ActiveHoliday", "");
        // Throws if the preference store returns null, before the uppercase call would.
        Objects.requireNonNull(activeHoliday);
        activeHoliday = activeHoliday.toUpperCase();
        // Any drawer navigation re-enables the terms link.
        canOpenTerms = true;
        // The drawer shows the holiday name uppercased, so both forms of the title are accepted.
        if(selected.equalsIgnoreCase(activeHoliday) || selected.equalsIgnoreCase("HOLIDAY")) {
            logMenuClick("Side", "Holiday");
            initHoliday(true);
        } else {
            // Titles that match no case do nothing; the spacer row is one of these.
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
                    // No stored login method sends a first-time user to sign-up; any previous
                    // method sends them to login.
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

    /**
     * A new intent delivered to the running activity with data opens that URL in the web view, the
     * same way onCreate handles a launch link.
     */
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

    /**
     * Picks the action bar layout: Home gets the home variant, Web with a retailer the web
     * variant, and Web without a retailer or any other page the standard one; with no currentPage
     * nothing is changed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(aBar != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            if(currentPage != null) {
                if(!currentPage.equals("Home") && !currentPage.equals("Web")) {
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
        // Returning true keeps the options menu displayed.
        return true;
    }

    /**
     * While the action bar search is open, any menu item only closes the search and is consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(aBar.menuIsSearch) {
            aBar.closeSearch();
            return true;
        }

        // Otherwise the drawer toggle gets the first chance (the home button opens the drawer),
        // then the default handling.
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

    /**
     * Runs on a worker thread. It first posts an organic Play Store conversion, then acts on the
     * response code: on OK it reads the referrer details, reports them through handleReferrer and
     * ends the connection; other codes are only printed.
     */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        try {
            new Thread(() -> {
                try {
                    // The organic report is posted every time this callback runs, before the
                    // response code is checked.
                    String urlString = wsURL + "/ReportConversion";
                    String postBody = "&conversionID=" + Uri.encode("utm_source=google-play&utm_medium=organic");
                    HttpsURLConnection urlConnection = networkController.createHttpsUrlConnectionPost(urlString, postBody, false);
                    networkController.getResponseString(urlConnection);
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            ReferrerDetails referrerDetails = null;
                            try {
                                // mReferrerClient is the client that loginGoogle connected with
                                // this activity as listener.
                                referrerDetails = mReferrerClient.getInstallReferrer();
                                handleReferrer(referrerDetails);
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

    /**
     * Reports the install referrer string, URL-encoded, as the conversion ID; the response is read
     * and discarded.
     */
    private void handleReferrer(ReferrerDetails response) {
        new Thread(() -> {
            try {
                String urlString = wsURL + "/ReportConversion";
                // Encoding keeps '&' and '=' inside the referrer from splitting the form body.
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

    /**
     * Fetches a retailer by ID and builds a Retailer from the JSON the network controller cached
     * in retailerReturnMapper. The result is placed in univRetailerReturn and successFunction runs
     * on the UI thread; the caller reads the field, since nothing is passed to the callback. A
     * missing cache entry or any required-field error means successFunction never runs.
     */
    public void getRetailer(int birdEyeViewID, Callable<Void> successFunction) {
        networkController.getRetailerInfo(birdEyeViewID, () -> {
            // The network controller's callback only signals completion; the data itself is looked
            // up by the same ID here.
            JSONObject tmpObj = networkController.retailerReturnMapper.get(birdEyeViewID);
            if(tmpObj != null) {
                try {
                    // getString, getInt and getBoolean throw if a key is missing, so all six
                    // required fields must be present or the catch below skips the success call.
                    JSONObject jObj = tmpObj.getJSONObject("RetailerInfo");
                    Retailer newRetailer = new Retailer(jObj.getString("RetailerName"));
                    newRetailer.setRetailerId(jObj.getInt("RetailerID"));
                    newRetailer.setCouponCount(jObj.getInt("CouponCount"));
                    newRetailer.setCashbackRate(jObj.getString("CashbackRate"));
                    newRetailer.setIsRestaurant(jObj.getBoolean("IsRestaurant"));
                    newRetailer.setLogoUrl(jObj.getString("ImgUrl"));
                    // The redirect URL is built locally from the retailer ID rather than read from
                    // the response.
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
                        // optInt falls back to -1 if the value is not a number; -1 means no known
                        // delay, and showReturnMessage shows the delay section only for values
                        // above -1.
                        newRetailer.setReportingDelay(jObj.optInt("AverageReportingDelay", -1));
                    }

                    // A "CouponBlob" marks the newer layout: the autofill data then comes from
                    // that blob, as an object whose "p1:Page" holds the array, instead of a direct
                    // "p1:AutoComplete" array under RetailerInfo.
                    boolean useV3Code = false;
                    if(tmpObj.has("CouponBlob")) {
                        useV3Code = true;
                        jObj = tmpObj.getJSONObject("CouponBlob");
                    }

                    //Set auto-fills
                    try {
                        // Autofill errors are caught apart from the rest, so a bad autofill block
                        // still returns the retailer.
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


                    // Shared hand-off field; the success callback has to read it.
                    univRetailerReturn = newRetailer;
                    // The success callback always runs on the UI thread, even though this lambda
                    // runs from a network callback.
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

    /**
     * Same parsing as getRetailer, but failureFunction is given to the network controller for
     * request failures; JSON errors here only print and call neither function.
     */
    public void getRetailerPassFail(int birdEyeViewID, Callable<Void> successFunction, Callable<Void> failureFunction) {
        // Parsing is duplicated from getRetailer, so a change to the retailer JSON must be made in
        // both places.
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

    /**
     * Full-page variant of the link flow; loginGoogle opens it after the server returns a user
     * token for linking.
     */
    protected void quickAssociationFullPage(String affiliateNetwork) {
        openNewFragment(new QuickAssociationFragmentController(this, affiliateNetwork), "QuickAssociation", false);
        closeDrawer();
    }

    /**
     * After fresh account info arrives, shows a non-cancelable dialog asking the user to sign in
     * to the existing account so it can be linked to affiliateNetwork. Enter in the password field
     * or the join button submits the login and then calls callQuickAssociate.
     */
    public void quickAssociation(String affiliateNetwork) {

        // The dialog is built only after account info loads, because the email and provider
        // buttons come from accountInfo.
        networkController.getAccountInfoAsync(() -> {
            this.runOnUiThread(() -> {
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.quick_associate_login);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                TextView messageText = dialog.findViewById(R.id.messageText);
                if(messageText != null) messageText.setText("BeFrugal account with this email already exists. Please login below and we will link it to your " + affiliateNetwork + " account.");

                try {
                    // The service sends a literal "null" string when there are no providers, so
                    // that is tested besides the key.
                    if (accountInfo.has("ExternalProviders") && !accountInfo.getString("ExternalProviders").equals("null")) {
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
                            } else if (thisProvider.getBoolean("HasProvider") && thisProvider.getInt("ProviderType") == 3) {
                                externalProviders.setVisibility(View.VISIBLE);
                                dialog.findViewById(R.id.apple_sign_in_button).setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Any status other than 1 hides the email and password section, leaving only
                    // the provider buttons.
                    if (accountInfo.has("Status") && accountInfo.getInt("Status") != 1) {
                        dialog.findViewById(R.id.emailLoginContent).setVisibility(View.GONE);
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }

                EditText emailInput = dialog.findViewById(R.id.emailInput);
                EditText passwordInput = dialog.findViewById(R.id.passwordInput);
                // With a known user name, the email is filled in and focus jumps to the password.
                try {
                    emailInput.setText(accountInfo.getString("UserName"));
                    passwordInput.setVisibility(View.VISIBLE);
                    passwordInput.requestFocus();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                if(passwordInput != null) {
                    // Returning false lets the key event continue to the text field.
                    passwordInput.setOnKeyListener((v, keyCode, event) -> {
                        if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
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
                    // With the password hidden the email is verified first; with it visible the
                    // login is submitted.
                    joinButton.setOnTouchListener((v, event) -> {
                        if(MotionEvent.ACTION_UP == event.getAction()) {
                            // GONE or INVISIBLE both count as hidden.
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
                    // Cancel only dismisses; no association is made.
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

    /**
     * After linking, records email as the login method and the link's origin, rebuilds the drawer
     * as logged in, and returns to the page the user came from.
     */
    public void afterLinked(final String origin)
    {
        runOnUiThread(() ->
        {
            final Context context   = getApplicationContext();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PreviousLoginMethod", "Email");
            editor.putString("QuickAssociateOrigin", origin);
            editor.apply();
            toggleMenuLogin(false);
            createMenuDrawer();
            initParsePrevious();
        });
    }

    /**
     * Checks what kind of account an email belongs to and updates the login form. Nothing happens
     * unless the activity's current views include emailInvalidText.
     */
    public void loginVerifyAndContinue(final TextView view)
    {
        networkController.getUserAccountStatus(view.getText().toString(), () -> {
            final TextView errorText = findViewById(R.id.emailInvalidText);

            if(errorText != null)
            {
                // userAccountStatus was set by the network controller just before this callback
                // runs.
                switch (networkController.userAccountStatus)
                {
                    // A password-less account is logged in straight from the email, then the menus
                    // are rebuilt and the previous page restored.
                    case "NeedsPassword":
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        networkController.getAccountFromEmail(view.getText().toString(), prefs, () -> {
                            accountNeedsPassword = true;
                            toggleMenuLogin(false);
                            createMenuDrawer();
                            initParsePrevious();

                            return null;
                        });
                        break;
                    // An account with a password shows the password field and relabels the join
                    // button.
                    case "HasPassword":
                        findViewById(R.id.passwordContainer).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.joinNowButton)).setText("Login with Email");
                        accountNeedsPassword = false;
                        break;
                    // An unknown email shows the error and a join link; tapping the link saves the
                    // typed email as "PreviousEmail" and opens sign-up.
                    case "NotExists":
                        errorText.setText(R.string.login_do_not_recognize);
                        errorText.setVisibility(View.VISIBLE);
                        final TextView pleaseJoinLink = findViewById(R.id.pleaseJoinLink);
                        final ViewGroup.LayoutParams params = pleaseJoinLink.getLayoutParams();
                        //noinspection UnnecessaryLocalVariable
                        final int dpInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
                        // Converts 20 dp to pixels with the screen density, for example 60 px at
                        // density 3.
                        params.height = dpInPixels;
                        pleaseJoinLink.setLayoutParams(params);
                        pleaseJoinLink.setVisibility(View.VISIBLE);
                        accountNeedsPassword = false;

                        // The link acts on finger lift and consumes every event.
                        pleaseJoinLink.setOnTouchListener((v, event) -> {
                            if(event.getAction() == MotionEvent.ACTION_UP)
                            {
                                final String email = ((EditText)findViewById(R.id.emailInput)).getText().toString();
                                final Context context   = getApplicationContext();
                                final SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(context);
                                final SharedPreferences.Editor editor = prefs1.edit();
                                editor.putString("PreviousEmail", email);
                                editor.apply();
                                initSignup(false, false);
                                v.performClick();
                            }

                            return true;
                        });
                        break;
                    // Any other status is reported as an invalid email.
                    default:
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText("Please input a valid email address");
                        break;
                }
            }

            return null;
        });
    }

    protected boolean testEmailFormat(String email)
    {
        String[] badEndings = {"hotmail.co", "gmail.co", "yahoo.co", "aol.co", "email.co", "aoo.co", "hotmail.comm", "gmail.comm", "yahoo.comm", "aol.comm", "email.comm", "aoo.comm", "hotmail.commm", "gmail.commm", "yahoo.commm", "aol.commm", "email.commm", "aoo.commm"};
        final String[] emailFields = email.split("@");

        // Only the text between the first and second '@' is compared; with no '@' the pattern
        // alone decides.
        if(emailFields.length > 1)
        {
            for(int bad = 0; bad < badEndings.length; bad++)
            {
                if(emailFields[1].equals(badEndings[bad]))
                {
                    return false;
                }
            }
        }

        // Patterns.EMAIL_ADDRESS is the platform's own address regex.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The flag is inverted: true (on a login page) builds the signed-out rows and false builds the
     * logged-in rows. Only the list changes; createMenuDrawer must run for the drawer to show it.
     */
    public void toggleMenuLogin(boolean loginPage)
    {
        createMenuList(!loginPage);
    }

    /**
     * Clears the stored emails first, then removes every device account named exactly email from
     * the accounts this app can see through AccountManager.
     */
    protected void removeAccount(String email)
    {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccounts();

        // The preferences are cleared even when no matching device account exists.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PreviousEmail", "");
        editor.putString("UserEmail", "");
        editor.apply();

        // Each removal failure is caught on its own so the loop continues.
        if(accounts.length > 0)
        {
            ArrayList<Account> currentAccounts = ArrayUtils.toArrayList(accounts);

            for(int i = 0; i < currentAccounts.size(); i++)
            {
                // Matching is case-sensitive.
                if(currentAccounts.get(i).name.equals(email))
                {
                    try
                    {
                        am.removeAccount(currentAccounts.get(i), null, null);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Offers saved device accounts for autofill. It keeps accounts of the account type tested
     * below that also have a saved "Pass" value, and if any remain, shows AutoFillFragment in the
     * bottomFragment slot with an overlay that dismisses it on tap.
     */
    protected void checkAutoFill(final EditText emailEdit, final EditText passwordEdit, final View remember, final TextView emailError, final View autofillOverlay)
    {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccounts();

        if(accounts.length > 0)
        {
            final ArrayList<Account> currentAccounts = ArrayUtils.toArrayList(accounts);

            // The index advances only when an account is kept, because removing shifts the next
            // account into the current slot.
            for(int i = 0; i < currentAccounts.size(); )
            {
                // Only accounts of this one type are candidates.
                if(!currentAccounts.get(i).type.equals("befrugal.com"))
                {
                    currentAccounts.remove(i);
                }
                else
                {
                    //See if each account has saved a password
                    final String password = am.getUserData(currentAccounts.get(i), "Pass");

                    // Accounts without a saved password cannot fill the form, so they are dropped.
                    if(password.isEmpty())
                    {
                        currentAccounts.remove(i);
                    }
                    else
                    {
                        i++;
                    }
                }
            }

            // Copies the survivors into the array AutoFillFragment expects.
            final Account[] finalAccounts = new Account[currentAccounts.size()];

            for(int i = 0; i < finalAccounts.length; i++)
            {
                finalAccounts[i] = currentAccounts.get(i);
            }

            // Needs at least one account and an email field to fill.
            if(finalAccounts.length > 0 && emailEdit != null)
            {
                final FragmentManager manager = getSupportFragmentManager();
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.bottom_up_slow, R.anim.bottom_down_slow);
                transaction.setReorderingAllowed(true);

                AutoFillFragment fragment = new AutoFillFragment(finalAccounts, am, this, emailEdit, passwordEdit, remember, emailError, autofillOverlay);
                final View fullOverlay;

                // The slot must exist in the current layout, and autoFillOpen prevents stacking a
                // second fragment.
                if(findViewById(R.id.bottomFragment) != null && !autoFillOpen)
                {
                    try
                    {
                        transaction.add(R.id.bottomFragment, fragment);
                        transaction.commitAllowingStateLoss();
                        autoFillOpen = true;
                        // Overlay choice: the caller's overlay first, then overlayLogin, then the
                        // generic overlay.
                        if(autofillOverlay == null)
                        {
                            fullOverlay = findViewById(R.id.overlayLogin);
                        }
                        else
                        {
                            fullOverlay = autofillOverlay;
                        }

                        View overlay = fullOverlay;

                        if(fullOverlay == null)
                        {
                            overlay = findViewById(R.id.overlay);
                        }

                        if(overlay != null)
                        {
                            //noinspection UnnecessaryLocalVariable
                            final View finalOverlay = overlay;
                            overlay.setVisibility(View.VISIBLE);
                            // The dismiss listener is attached only after 700 ms, so touches in
                            // that window do not close the fragment.
                            new Handler().postDelayed(() -> finalOverlay.setOnTouchListener((v, event) -> {
                                if (event.getAction() == MotionEvent.ACTION_UP)
                                {
                                    final Fragment bottomFragment = manager.findFragmentById(R.id.bottomFragment);

                                    if(bottomFragment != null)
                                    {
                                        getSupportFragmentManager().beginTransaction().remove(bottomFragment).commitAllowingStateLoss();
                                    }

                                    if (finalOverlay != null)
                                    {
                                        finalOverlay.setVisibility(View.INVISIBLE);
                                    }

                                    autoFillOpen = false;
                                }
                                v.performClick();
                                return true;
                            }), 700);
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Makes view open the terms sheet on finger lift, storing pageToRouteTo as "Page" first;
     * debounceTerms blocks further openings until back leaves the Terms page.
     */
    protected void setTermsClick(View view, final String retailerName, final int retailerId, final int clickId, final String clickDate, final String pageToRouteTo)
    {
        if(view != null)
        {
            view.setOnTouchListener((v, event) -> {
                // Both flags must allow it: canOpenTerms is set by drawer selection and
                // debounceTerms by the previous tap.
                if(event.getAction() == MotionEvent.ACTION_UP && canOpenTerms && !debounceTerms)
                {
                    // Set before opening so a second touch event arriving during the transaction
                    // is ignored.
                    debounceTerms = true;
                    final Context context   = getApplicationContext();
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Page", pageToRouteTo);
                    editor.apply();
                    initTerms(retailerName, retailerId, clickId, clickDate);
                    v.performClick();
                }
                return true;
            });
        }
    }

    /**
     * Clears the cached Google account so the next sign-in asks again; the completion listener
     * does nothing.
     */
    protected void googleSignOut()
    {
        mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> {
        });
    }

    /**
     * Google sign-in results are matched by request code; every other result is forwarded to the
     * base activity and then to the Facebook callback manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // GoogleSignIn extracts the account task from the returned intent.
        if(requestCode == RC_SIGN_IN)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        else if(data == null || data.getBooleanExtra("FromLoginActivity", false))
        {
            // When data is null or comes from the login activity, forwarding happens only if the
            // callback manager exists.
            if(callbackManager != null)
            {
                super.onActivityResult(requestCode, resultCode, data);
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
        else
        {
            // This branch uses callbackManager without a null check; onCreate always creates it.
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Routes a Google sign-in result three ways: a login dialog is showing, the Login or Signup
     * page is current, or neither, in which case the account is linked to the current user through
     * associateGoogle. An ApiException, such as a cancelled sign-in, is only printed.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        try
        {
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // The dialog path dismisses the dialog after login, resets LastBalanceRetrieval to -1
            // and reloads address and account validation.
            if(loginDialog != null && loginDialog.isShowing())
            {
                loginGoogle(account.getIdToken(), () -> {
                    loginDialog.dismiss();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PreviousLoginMethod", "Google");
                    // -1 is stored in place of a real retrieval time for the balance.
                    editor.putLong("LastBalanceRetrieval", -1);
                    editor.apply();
                    accountNeedsPassword = false;
                    //Once this is done, load up the new account
                    networkController.getAddressInfo("Login", null);
                    networkController.validateLogin("Account", null);

                    return null;
                });
            }
            else if(currentPage != null && (currentPage.equals("Login") || currentPage.equals("Signup")))
            {
                // The page path stores the method, reloads the address and rebuilds the drawer as
                // logged in.
                loginGoogle(account.getIdToken(), () -> {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    accountNeedsPassword = false;
                    editor.putString("PreviousLoginMethod", "Google");
                    editor.apply();
                    //Once this is done, load up the new account
                    networkController.getAddressInfo("Login", null);
                    toggleMenuLogin(false);
                    createMenuDrawer();

                    return null;
                });
            }
            else
            {
                // With no login context, the result is taken as a request to link Google to the
                // signed-in account.
                associateGoogle(account.getIdToken());
            }
        }
        catch (ApiException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts the Google ID token to the login service on a worker thread and parses its XML reply.
     * Success stores the session cookies, logs analytics and either starts two-factor or
     * navigates; failure logs out and shows the message. The outcome reaches callers only through
     * callback, which runs on the UI thread after success without two-factor; the returned string
     * is webMessage as it stood when the thread started.
     */
    public String loginGoogle(final String accessToken, final Callable<Void> callback)
    {
        // Cleared before the thread starts so a previous success cannot carry over.
        webSuccess   = false;
        final FragmentController context = this;

        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    final String action = "LoginGoogle2";
                    String urlStr       = wsURLBase + action;
                    final String params = "&accessToken=" + accessToken;
                    final HttpsURLConnection cookieConn = networkController.createHttpsUrlConnectionPost(urlStr, params, false);
                    final String result = networkController.getResponseString(cookieConn);
                    InputStream stream  = new ByteArrayInputStream(result.getBytes());
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(stream, null);
                    int eventType = xpp.getEventType();
                    String text = "";
                    boolean secondAuth = false;

                    // Pull-parser loop: START_TAG remembers the element name and the next TEXT
                    // event is interpreted against it.
                    while (eventType != XmlPullParser.END_DOCUMENT)
                    {
                        switch(eventType)
                        {
                            case XmlPullParser.START_TAG:
                                // Only the local name is kept, since the parser is
                                // namespace-aware.
                                text = xpp.getName();
                                break;
                            case XmlPullParser.TEXT:
                                // Boolean.parseBoolean treats anything but "true" (ignoring case)
                                // as false.
                                if(text.equals("Success"))
                                {
                                    webSuccess = Boolean.parseBoolean(xpp.getText());
                                }
                                else if(text.equals("Requires2FA"))
                                {
                                    // Two-factor is recorded in preferences with Google as the
                                    // method, and webMessage becomes "TwoFactor" for the branch
                                    // checks below.
                                    secondAuth = Boolean.parseBoolean(xpp.getText());

                                    if(secondAuth)
                                    {
                                        webMessage = "TwoFactor";
                                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        prefs.edit().putBoolean("TwoFactorEnabled", true).putString("PreviousLoginMethod", "Google").apply();
                                    }
                                }
                                else if(text.equals("QuickAssociationKey"))
                                {
                                    // The key is stored for the link flow; it is only saved here.
                                    final String key = xpp.getText();
                                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    final SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("QuickAssociationKey", key);
                                    editor.apply();
                                }
                                else if(text.equals("UserToken"))
                                {
                                    // A user token means the Google account must be linked:
                                    // existing auth cookies are dropped, the token is stored, and
                                    // once the web cookies are cleared the full-page link flow
                                    // opens.
                                    final String token = xpp.getText(); //Auth token from WS to link accounts
                                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    final SharedPreferences.Editor editor = prefs.edit();
                                    editor.remove("AuthCookies");
                                    editor.putString("tempUserToken", token);
                                    editor.apply();
                                    // cookieMap is cleared here as well, so later requests send no
                                    // old session.
                                    cookieMap.clear();
                                    runOnUiThread(() -> {
                                        cookieManager.removeAllCookies(b -> {
                                            quickAssociationFullPage("Google");
                                        });
                                    });
                                }
                                else if(text.equals("Message"))
                                {
                                    // "TwoFactor" is kept even if a message element follows it.
                                    if(webMessage == null || !webMessage.equals("TwoFactor"))
                                    {
                                        webMessage = xpp.getText();
                                    }
                                }

                                // Reset after each text node so whitespace between elements is not
                                // read against the previous tag.
                                text = "";
                                break;
                        }

                        eventType = xpp.next();
                    }

                    // Everything below depends on the parsed "Success"; the callback check at the
                    // end repeats it.
                    if(webSuccess)
                    {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        final SharedPreferences.Editor editor = prefs.edit();

                        final boolean hasLoggedInBefore = prefs.getBoolean("PreviousGoogleLogin", false);

                        // The first successful Google login connects to the install referrer
                        // service, with this activity's listener receiving the result in
                        // onInstallReferrerSetupFinished.
                        if(!hasLoggedInBefore)
                        {
                            editor.putBoolean("PreviousGoogleLogin", true);
                            mReferrerClient = InstallReferrerClient.newBuilder(context).build();
                            mReferrerClient.startConnection(listener);
                        }

                        final Bundle bundle = new Bundle();
                        bundle.putString("device", "app");
                        bundle.putString("login_method", "google");
                        context.logFirebaseWithParams("login", bundle);
                        accountNeedsPassword = false;

                        editor.putString("PreviousLoginMethod", "Google");
                        editor.apply();
                        //get cookie back
                        Map<String, List<String>> headers = cookieConn.getHeaderFields();
                        // Every Set-Cookie header goes into the web cookie manager, then all are
                        // joined with ";" into one string; for ["a=1", "b=2"] that is "a=1;b=2",
                        // stored as AuthCookies and sent through cookieMap.
                        List<String> cookiesHeader = headers.get("Set-Cookie");
                        if (cookiesHeader != null)
                        {
                            for (String cookie : cookiesHeader)
                            {
                                cookieManager.setCookie(cookieDomain, cookie);
                            }
                            editor.putString("loggedIn", "true");
                            String cookieString = "";

                            // Adds the separator only between entries, never before the first.
                            for(int i = 0; i < cookiesHeader.size(); i++)
                            {
                                cookieString = cookieString + (cookieString.isEmpty() ? cookiesHeader.get(i) : (";" + cookiesHeader.get(i)));
                            }

                            cookieMap.put("Cookie", cookieString);
                            editor.putString("AuthCookies", cookieString);
                            editor.apply();
                        }

                        // logThirdPartyLogin needs accountInfo, so it runs only after the account
                        // info request completes.
                        context.networkController.getAccountInfoAsync(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                context.logThirdPartyLogin("google");
                                return null;
                            }
                        });

                        // Two-factor replaces any open login dialog with a non-cancelable progress
                        // dialog and hands over to twoFALogin; returning here skips the callback.
                        if(secondAuth)
                        {
                            runOnUiThread(() -> {
                                if(loginDialog != null)
                                {
                                    loginDialog.dismiss();
                                }

                                loginDialog = new Dialog(context);
                                loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                loginDialog.setContentView(R.layout.twofa_progress_dialog);
                                loginDialog.setCancelable(false);
                                loginDialog.show();
                                networkController.twoFALogin(null);
                            });
                            return;
                        }
                        else
                        {
                            // Without two-factor the stream and connection are closed and the
                            // drawer switches to logged-in rows.
                            stream.close();
                            cookieConn.disconnect();
                            runOnUiThread(() -> toggleMenuLogin(false));
                            final String finMessage                = webMessage;
                            final TextView errorText               = findViewById(R.id.emailInvalidText);

                            // Java precedence reads this as (not on Login and not on Signup) OR
                            // message is "TwoFactor" OR message contains "Unable to login"; only
                            // the remaining case, a normal login from those pages, falls to
                            // initParsePrevious.
                            if(!currentPage.equals("Login") && !currentPage.equals("Signup")
                                    || finMessage.equals("TwoFactor") || finMessage.contains("Unable to login"))
                            {
                                if(finMessage.contains("Unable to login"))
                                {
                                    googleSignOut();

                                    if(errorText != null)
                                    {
                                        errorText.setText(finMessage);
                                        errorText.setVisibility(View.VISIBLE);
                                    }
                                }
                                else
                                {
                                    if(loginDialog != null)
                                    {
                                        loginDialog.dismiss();
                                    }

                                    runOnUiThread(() -> {

                                        new Handler().postDelayed(() -> {

                                            // From a retailer page the drawer is rebuilt and the
                                            // retailer reopened after 1000 ms using
                                            // univRetailerReturn.
                                            if(currentPage.equals("Retailer") && !finMessage.equals("TwoFactor"))
                                            {
                                                toggleMenuLogin(false);
                                                createMenuDrawer();
                                                initRetailer(univRetailerReturn, false);
                                            }

                                        }, 1000);

                                    });
                                }
                            }
                            else
                            {
                                // A normal login from the Login or Signup page goes back to where
                                // the user was before logging in.
                                runOnUiThread(() -> initParsePrevious());
                            }
                        }
                    }
                    else
                    {
                        // Failure clears the session before the message is shown.
                        logout(context);
                        runOnUiThread(() -> {
                            try
                            {
                                TextView errorText = findViewById(R.id.emailInvalidText);

                                // Falls back to the dialog's error field when the activity's views
                                // have none.
                                if(errorText == null && loginDialog != null)
                                {
                                    errorText = loginDialog.findViewById(R.id.emailInvalidText);
                                }

                                if(errorText != null)
                                {
                                    errorText.setText(Html.fromHtml(webMessage));
                                    errorText.setVisibility(View.VISIBLE);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        });
                    }

                    // Runs only after a success without two-factor, since the two-factor branch
                    // has already returned.
                    if(callback != null && webSuccess)
                    {
                        runOnUiThread(() -> {
                            try
                            {
                                callback.call();
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    System.err.println("Failure in Google Sign In");
                    e.printStackTrace();

                }
            }
        };

        t.start();
        // Read before the worker thread has parsed anything, so it describes the previous run, not
        // this one.
        return webMessage;
    }

    /****** Associate with Third Party Methods ******/
    public void fbAssociateLaunch(final Callable<Void> callback)
    {
        // Links a Facebook account: registers a success handler on the LoginManager singleton,
        // then starts Facebook login asking for the email permission. The token is passed to
        // associateFacebook with callback; cancel and error are ignored. The result arrives
        // through onActivityResult and this callback manager.
        if(callbackManager == null)
        {
            callbackManager = CallbackManager.Factory.create();
        }

        // Registering on the shared LoginManager replaces the handler used by any earlier call.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>()
                {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        final String fbAccessToken = loginResult.getAccessToken().getToken();
                        networkController.associateFacebook(fbAccessToken, callback);
                    }

                    @Override
                    public void onCancel()
                    {
                    }

                    @Override
                    public void onError(FacebookException exception)
                    {
                    }
                });

        // Only the email permission is requested.
        LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));
    }

    /**
     * Wires the Facebook login button in the current layout; with no such button nothing is
     * registered. A success logs in with the token and records FB as the method, asking for Home
     * after two-factor.
     */
    public void registerFBCallback(final CallbackManager callbackManager)
    {
        final LoginButton loginButton = findViewById(R.id.fb_login_button);

        // The button exists only in layouts that include it.
        if(loginButton != null)
        {
            loginButton.setPermissions(Collections.singletonList("email"));

            // Callback registration
            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
            {
                @Override
                public void onSuccess(LoginResult loginResult)
                {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    //Login using this token and then retrieve login
                    final TextView errorText = loginDialog != null ? loginDialog.findViewById(R.id.emailInvalidText) : findViewById(R.id.emailInvalidText);
                    // Errors go to the login dialog's error field if a dialog exists, otherwise to
                    // the activity's.
                    networkController.loginFacebook(prefs, loginResult.getAccessToken().getToken(), errorText, () -> {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("PreviousLoginMethod", "FB");
                        editor.putBoolean("HomeAfterTwoFactor", true);
                        editor.apply();
                        accountNeedsPassword = false;
                        return null;
                    });
                }

                @Override
                public void onCancel()
                {

                }

                @Override
                public void onError(FacebookException error)
                {
                    final TextView errorText = findViewById(R.id.emailInvalidText);

                    if (errorText != null)
                    {
                        errorText.setText(R.string.unableJoinFB);
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Posts the Google token to link it to the signed-in account and reads a JSON reply.
     * "DisassociateFirst" means the Google account belongs to another user: the switch is turned
     * back off and that is shown. Other failures sign out the Google client; success hides the
     * error and refreshes the profile page.
     */
    public void associateGoogle(final String accessToken) {
        new Thread(() -> {
            try {
                String url = wsURLBase + "AssociateGoogle";
                String post = "&accessToken=" + accessToken;
                final HttpsURLConnection urlConnection = networkController.createHttpsUrlConnectionPost(url, post, false);
                String jsonString = networkController.getResponseString(urlConnection);
                // The reply is parsed on the worker thread; the views are touched only inside
                // runOnUiThread.
                final JSONObject rootObject = new JSONObject(jsonString);

                runOnUiThread(() -> {
                    try {
                        TextView googleErrorText = findViewById(R.id.googleErrorText);
                        if(googleErrorText != null){
                            // Nothing on screen changes unless the profile page's googleErrorText
                            // is present.
                            if(!rootObject.getBoolean("Success")){
                                if(rootObject.getString("Message").equals("DisassociateFirst")){
                                    googleErrorText.setText("Google account already associated with another BeFrugal account");
                                    googleErrorText.setVisibility(View.VISIBLE);
                                    SwitchCompat googleSwitch = findViewById(R.id.googleSwitch);
                                    if(googleSwitch != null){
                                        googleSwitch.setChecked(false);
                                    }
                                }else{
                                    googleErrorText.setText("Unable to associate Google account");
                                    mGoogleSignInClient.signOut();
                                }
                            }else{
                                // Success re-reads account info so the provider rows reflect the
                                // new link.
                                googleErrorText.setVisibility(View.GONE);
                                updateProfilePage();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                urlConnection.disconnect();
            } catch (Exception e) {
                System.err.println("Failed to get featured stores: " + e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Sorts in place and returns the same list. Percentage rates come before dollar rates; within
     * the same kind, higher numbers come first. Example: "5%", "$20", "10%" becomes "10%", "5%",
     * "$20".
     */
    @SuppressWarnings("Duplicates")
    protected ArrayList<Retailer> sortRetailersByCB(ArrayList<Retailer> allToUse) {

        // Numbers come from getCBNumberForRetailer, so text that does not parse counts as 0 and
        // sinks to the end of its group.
        Collections.sort(allToUse, (r1, r2) -> {
            double cb1 = getCBNumberForRetailer(r1);
            double cb2 = getCBNumberForRetailer(r2);

            // r1 percent and r2 dollar returns -1, putting the percent rate first.
            if (r2.getCashbackRate().contains("$") && r1.getCashbackRate().contains("%")) {
                return -1;
            } else if (r2.getCashbackRate().contains("%") && r1.getCashbackRate().contains("$")) {
                return 1;
            } else {
                //Greatest first
                return Double.compare(cb2, cb1);
            }
        });

        return allToUse;
    }

    /**
     * Sorts in place: names starting with a letter come first in case-insensitive order, then
     * names starting with anything else. Afterwards each run of adjacent names containing "!!!" is
     * cut down to its last entry.
     */
    @SuppressWarnings("Duplicates")
    protected ArrayList<Retailer> sortRetailersAlphabetical(final ArrayList<Retailer> allToUse) {

        Collections.sort(allToUse, (o1, o2) -> {
            //Stores whose names don't start with a letter go to the bottom
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            // Character.isAlphabetic looks only at the first character.
            if (!Character.isAlphabetic(o1.getStoreName().charAt(0)) && Character.isAlphabetic(o2.getStoreName().charAt(0))) {
                return 1;
            } else if (Character.isAlphabetic(o1.getStoreName().charAt(0)) && !Character.isAlphabetic(o2.getStoreName().charAt(0))) {
                return -1;
            } else {
                return o1.getStoreName().compareToIgnoreCase(o2.getStoreName());
            }
        });

        //Clear consecutive "!!!" entries
        if (allToUse != null && allToUse.size() > 0) {
            // Example: "A!!!", "B!!!", "C" leaves "B!!!", "C", because the earlier of each
            // adjacent pair is removed and the index steps back to re-check.
            String lastStoreName = allToUse.get(0).getStoreName();
            for (int i = 1; i < allToUse.size(); i++) {
                String thisStoreName = allToUse.get(i).getStoreName();
                // Only adjacent entries are compared, so "!!!" names split up by the sort survive.
                if (lastStoreName.contains("!!!") && thisStoreName.contains("!!!")) {
                    allToUse.remove(i - 1);
                    i--;
                }
                lastStoreName = thisStoreName;
            }
        }

        return allToUse;
    }

    /**
     * Extracts the number from rate text by lowercasing and stripping words and symbols. Example:
     * "Up to 8% Cash Back" becomes "up to 8%  back", then " 8%  ", then "8", giving 8.0. Null,
     * empty or text that still does not parse gives 0.
     */
    protected double getCBNumberForRetailer(Retailer r) {
        String cb = r.getCashbackRate();
        // Only non-empty text is cleaned; null and "" go straight to 0.
        if (cb != null && !cb.isEmpty()) {
            //Cleans the Cashback text
            cb = cb.toLowerCase().replace("cash", "").replace("back", "").replace("up to", "").replace("%", "").replace("$", "").trim();
            // Leftover words make parseDouble throw; that is printed and 0 returned.
            try {
                return Double.parseDouble(cb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Zero sorts such retailers last in sortRetailersByCB.
        return 0;

    }

    /**
     * On API 21 and below, fast scroll is switched on from the first global layout pass; newer
     * versions switch it on at once.
     */
    protected void fixedRequestLayout_setFastScrollEnabled(final ListView content) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            //On older versions fast scroll is enabled only after the next layout pass
            content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    content.setFastScrollEnabled(true);
                    // The listener removes itself so it runs once.
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            content.setFastScrollEnabled(true);
        }
    }

    /**
     * Turns the page's search field into a button: lifting a finger on it opens the action bar
     * search and every touch is consumed, so the field never takes focus itself.
     */
    public void initSearch(View currentLayout) {
        if (currentLayout != null) {
            AutoCompleteTextView searchView = currentLayout.findViewById(R.id.searchView);
            if (searchView != null) {
                // Consuming the touch stops the keyboard from opening on the inline field.
                searchView.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        searchPressedHome();
                    }
                    return true;
                });
            }
        }
    }

    /**
     * The action bar logo goes Home, except on a web page (or before any page is set) with
     * "ShowReturnMessage" on, where the return dialog is shown first.
     */
    public void setABarLogoClicked(View logoView) {
        if (logoView != null) {
            logoView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A null currentPage is handled like the web page.
                    if (currentPage == null || currentPage.equals("Web")) {
                        //Show the back to BeFrugal message if enabled
                        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        boolean showReturnMessage = defaultPrefs.getBoolean("ShowReturnMessage", false);

                        if (showReturnMessage) {
                            // fromOnTop = true makes the dialog's exit go Home rather than back.
                            showReturnMessage(true, webRetailer);
                        } else {
                            initHome(false);
                        }
                    } else {
                        initHome(false);
                    }

                    v.performClick();
                }
                return true;
            });
        }
    }

    /**
     * Shows the return dialog at most once per 30 minutes, and only for a retailer with a cash
     * back rate; otherwise it navigates at once. fromOnTop true navigates Home, false performs the
     * base back press, skipping this class's onBackPressed.
     */
    protected void showReturnMessage(boolean fromOnTop, Retailer retailer) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean showAlready = true;
        long currentTime = System.currentTimeMillis();

        //Check thirty mins
        long lastTimeShown = defaultPrefs.getLong("LastTimeReturnShown", -1);

        // 1000 * 60 * 30 = 1,800,000 ms. Example: shown at 10:00 and asked again at 10:20, it is
        // still within the window, so no dialog. -1 means never shown.
        if (lastTimeShown == -1 || currentTime - (1000 * 60 * 30) > lastTimeShown) {
            showAlready = false;
        }
        // Any of these skips the dialog and navigates straight away.
        if (showAlready || retailer == null || retailer.getCashbackRate() == null || retailer.getCashbackRate().isEmpty()) {
            if (!fromOnTop) {
                super.onBackPressed();
            } else {
                initHome(false);
            }
        } else {
            // The transparent background lets the layout's own rounded shape show.
            final Dialog cbDialog = new Dialog(this);
            cbDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (cbDialog.getWindow() != null) {
                cbDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            cbDialog.setContentView(R.layout.back_to_befrugal_dialog);
            cbDialog.show();

            // The time is recorded when the dialog is shown, not when it is dismissed.
            SharedPreferences.Editor edit = defaultPrefs.edit();
            edit.putLong("LastTimeReturnShown", currentTime);
            edit.apply();

            // The delay section appears only for a known delay whose text is non-empty, 0 to 7
            // days; it then hides the default text and names the store.
            if(retailer.getReportingDelay() > -1 && !getReportingDelayText(retailer.getReportingDelay()).isEmpty()){
                View delayTextSection = cbDialog.findViewById(R.id.cbResponseSection);
                if (delayTextSection != null) {
                    delayTextSection.setVisibility(View.VISIBLE);
                }

                View defaultText = cbDialog.findViewById(R.id.defaultDelayText);
                if (defaultText != null) {
                    defaultText.setVisibility(View.GONE);
                }

                TextView retailerNameText = cbDialog.findViewById(R.id.retailerNameText);
                if (retailerNameText != null) {
                    retailerNameText.setText(retailer.getStoreName());
                }

                TextView cbResponseText = cbDialog.findViewById(R.id.timeText);
                if (cbResponseText != null) {
                    cbResponseText.setText(getReportingDelayText(retailer.getReportingDelay()));
                }
            }

            // Retailers using travel locking also show a link to the travel help page in a custom
            // tab.
            if(retailer.getUsesTravelLocking()){
                TextView linkText = cbDialog.findViewById(R.id.travelTextLink);
                if (linkText != null) {
                    linkText.setVisibility(View.VISIBLE);

                    linkText.setOnTouchListener((v, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            initSimpleWeb(helpBaseUrl + "/travel");
                        }
                        v.performClick();
                        return true;
                    });
                }
            }

            // Go back closes the dialog and then navigates, the same way as the no-dialog path.
            Button goBack = cbDialog.findViewById(R.id.goBackButton);
            if (goBack != null) {
                goBack.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        cbDialog.dismiss();
                        // super.onBackPressed is the base activity's back, so this class's back
                        // logic is not repeated.
                        if (!fromOnTop) {
                            super.onBackPressed();
                        } else {
                            initHome(false);
                        }
                    }
                    v.performClick();
                    return true;
                });
            }

            // Cancel closes the dialog and stays on the page.
            View cancel = cbDialog.findViewById(R.id.cancelDialog);
            if (cancel != null) {
                cancel.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        cbDialog.dismiss();
                        v.performClick();
                    }
                    return true;
                });
            }
        }
    }

    /**
     * 0 gives "Today", 1 "By Tomorrow", 2 to 7 "Within n Days" (5 gives "Within 5 Days"); negative
     * values or values above 7 give "", which hides the section in showReturnMessage.
     */
    private String getReportingDelayText(int delay){
        if(delay == 0){
            return "Today";
        } else if (delay == 1){
            return "By Tomorrow";
        } else if (delay > 1 && delay <= 7){
            return "Within " + delay + " Days";
        }else{
            return "";
        }
    }

    /**
     * A null URL or one containing "cashbacksignuppopup" is replaced by a fixed redirect link
     * before redirectAmazon wires the page on the UI thread.
     */
    public void dealWithAmazon(final String url) {
        new Thread(){
            public void run(){
                try {
                    String nonNullUrl = url;

                    // The substring test is case-sensitive.
                    if(url == null || url.contains("cashbacksignuppopup")){
                        nonNullUrl = "https://r.befrugal.com?rtr=2105";
                    }

                    final String newNonNullUrl = nonNullUrl;
                    // The page's views can only be touched on the UI thread.
                    FragmentController.this.runOnUiThread(() -> redirectAmazon(newNonNullUrl));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Wires the views of the page currently shown: loads the store logo, makes the shop button
     * open the resolved URL outside the app (or login when logged out), and makes the settings
     * link open a full-screen instructions dialog.
     */
    @SuppressWarnings("Duplicates")
    private void redirectAmazon(final String url){

        ImageView storeLogo = findViewById(R.id.storeLogo);
        inflationController.getImage("https://d2z2x9m6jf98op.cloudfront.net/webP/Large/amazon.png.webp", storeLogo, "amazon");

        // findViewById must return this button, so the page with it has to be showing.
        findViewById(R.id.shopInBrowserButton).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (getLoggedIn()) {
                    try {
                        new Thread() {
                            public void run() {
                                try {
                                    // getFinalURL runs on a worker thread because it performs
                                    // network work; the intent is started back on the UI thread.
                                    final String finalUrl = FragmentController.this.networkController.getFinalURL(url);
                                    FragmentController.this.runOnUiThread(() -> {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                                        startActivity(i);
                                        startActivity(i);
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } else {
                    // Logged-out users get an animated Login page that stays on the back stack.
                    initLogin(true, false);
                }
            }
            return true;
        });


        // The instructions dialog uses a full-screen theme and closes only through its exit view.
        findViewById(R.id.adjustSettingsAmazon).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                final Dialog dialog = new Dialog(v.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.amazon_instructions_popup);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                View exit = dialog.findViewById(R.id.exit);
                exit.setOnTouchListener((exitV, exitEvent) -> {
                    if (exitEvent.getAction() == MotionEvent.ACTION_UP) {
                        dialog.dismiss();
                    }
                    return true;
                });

                SpannableString ss = new SpannableString(getString(R.string.amazonInstructions2));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            //Make clickable
                        }
                    };
                    ss.setSpan(clickableSpan, 16, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                TextView tv = dialog.findViewById(R.id.instruction2);
                tv.setText(ss);
                tv.setHighlightColor(Color.TRANSPARENT);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
            return true;
        });
    }

    /**
     * Asks the service whether an update exists and how urgent it is; a dialog appears only when
     * HasUpdate is true. Errors, including a reply without these keys, are only printed.
     */
    public void checkShouldUpdate() {
        new Thread(() -> {
            try {
                String url = wsURLBase + "GetRequiresUpdate";
                final HttpsURLConnection urlConnection = networkController.createHttpsUrlConnectionPost(url, null, false);
                String jsonString = networkController.getResponseString(urlConnection);
                final JSONObject rootObject = new JSONObject(jsonString);

                // getBoolean throws if either key is missing, which ends the check silently.
                boolean hasUpdate = rootObject.getBoolean("HasUpdate");
                final boolean mandatory = rootObject.getBoolean("IsMandatoryUpdate");

                // The dialog must be built on the UI thread.
                if (hasUpdate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            askToUpdate(mandatory);
                        }
                    });
                }

            } catch (Exception e) {
                System.err.println("Failed to check update: " + e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Shows a non-cancelable update dialog. A recommended update the user declined once is never
     * shown again; a mandatory one is always shown and has no close control.
     */
    private void askToUpdate(boolean mandatory) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //A mandatory update is always shown
        boolean declinedUpdate = !mandatory && defaultPrefs.getBoolean("RecommendedUpdateDeclined", false);

        // Back and outside taps cannot close it, so the buttons are the only exits.
        final Dialog updateDialog = new Dialog(this);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(R.layout.update_dialog);
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);

        View joinNowButton = updateDialog.findViewById(R.id.joinNowButton);
        if (joinNowButton != null) {
            // Tries the Play Store app's market link and falls back to the store's web page when
            // no app handles it.
            joinNowButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    v.performClick();
                }
                // Returning false lets the click still be delivered.
                return false;
            });
        }

        View cancelDialog = updateDialog.findViewById(R.id.cancelDialog);
        if (cancelDialog != null) {
            // Declining a recommended update stores "RecommendedUpdateDeclined", which suppresses
            // every later recommended prompt.
            if (!mandatory) {
                cancelDialog.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        updateDialog.dismiss();

                        SharedPreferences.Editor edit = defaultPrefs.edit();
                        edit.putBoolean("RecommendedUpdateDeclined", true);
                        edit.apply();

                        v.performClick();
                    }
                    return true;
                });
            } else {
                // With the close control hidden, a mandatory update leaves only the update button.
                cancelDialog.setVisibility(View.GONE);
                TextView upperText = updateDialog.findViewById(R.id.topText);
                upperText.setText("Update is required");
            }

        }

        // The dialog is fully built either way but is shown only when not suppressed.
        if (!declinedUpdate) {
            updateDialog.show();
        }
    }

    /**
     * Shows the last onboarding step once: "ShowFinalStep" is cleared first, and the layout is
     * picked by screen height in dp.
     */
    protected void showFinalTourStep() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Cleared before showing, so a crash or dismissal does not bring it back.
        SharedPreferences.Editor edit = defaultPrefs.edit();
        edit.putBoolean("ShowFinalStep", false);
        edit.apply();

        final Dialog cbDialog = new Dialog(this);
        cbDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Get screen properties
        if(screenWidth <= 0) {
            // Metrics are measured only if onCreate did not already fill them.
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                screenWidth = outMetrics.widthPixels;
                screenHeight = outMetrics.heightPixels;
                screenDensity = outMetrics.density;
            }
        }

        // Height in dp is pixels divided by density: 2400 px at 2.75 is about 873 dp (full
        // layout), 1920 px at 3.0 is 640 dp (small), and 800 px at 1.5 is about 533 dp (very
        // small).
        if(screenHeight / screenDensity > 800){
            cbDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cbDialog.setContentView(R.layout.onboarding_extension);
        }else if(screenHeight / screenDensity > 600){
            cbDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cbDialog.setContentView(R.layout.onboarding_extension_small);
        }else{
            cbDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cbDialog.setContentView(R.layout.onboarding_extension_very_small);
        }

        // Unlike the other dialogs, this one closes on back or an outside tap.
        cbDialog.setCancelable(true);
        cbDialog.setCanceledOnTouchOutside(true);
        cbDialog.show();

        View emailMeButton = cbDialog.findViewById(R.id.emailMeButton);
        if (emailMeButton != null) {
            emailMeButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    sendExtensionEmail(false);
                    cbDialog.dismiss();
                    v.performClick();
                }
                return true;
            });
        }

        View cancelDialog = cbDialog.findViewById(R.id.noThanksButton);
        if (cancelDialog != null) {
            cancelDialog.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    cbDialog.dismiss();
                    v.performClick();
                }
                return true;
            });
        }
    }

    /**
     * Requests the browser-extension email on a worker thread. The URL keeps its brace
     * placeholders and is passed with the preferences to createHttpsUrlConnection. Afterwards a
     * popup confirms the send, or, when called from the extension page, that page's text changes
     * to confirm.
     */
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    protected void sendExtensionEmail(boolean fromExtensionPage){
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        new Thread(() -> {
            try {
                // The placeholders stay in the string here; this method does not substitute them.
                String url = toolbarWsAsmx + "SendBrowserExtensionEmail?UserToken={USERTOKEN}&toolbarversion={TOOLBARVERSION}";
                final HttpsURLConnection urlConnection = networkController.createHttpsUrlConnection(url, null, null, false, defaultPrefs);
                networkController.getResponseString(urlConnection);

                // Called from the tour step, a small dialog confirms and loads the user's email
                // into it.
                if(!fromExtensionPage) {
                    runOnUiThread(() -> {
                        Dialog dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.email_reminder_sent);
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();

                        TextView textView = dialog.findViewById(R.id.emailSentToText);
                        networkController.getUserEmail(textView, null, false);

                        View okayButton = dialog.findViewById(R.id.okayButton);
                        okayButton.setOnTouchListener((v, event) -> {
                            if(event.getAction() == MotionEvent.ACTION_UP){
                                dialog.dismiss();
                            }
                            return true;
                        });
                    });
                }else{
                    runOnUiThread(() -> {
                        // Off Home, only the link text and icon change; on Home the whole card is
                        // rewritten and a close control appears.
                        if(!currentPage.equals("Home")) {
                            TextView emailMeLink = findViewById(R.id.emailMeLink);
                            if(emailMeLink != null){
                                emailMeLink.setText(Html.fromHtml("<b>Email sent to<br><span style=\"color:#F9693A;\">" + defaultPrefs.getString("UserEmail", "") + "</span></b><br><br>Check the Promotions or Spam folder if you can't find it."));
                                emailMeLink.setTextColor(Color.parseColor("#003F40"));

                                ImageView iconView = findViewById(R.id.iconView);
                                if(iconView != null){
                                    iconView.setImageResource(R.mipmap.envelope);
                                }
                            }
                        }else{
                            try {
                                final TextView emailMeLink = findViewById(R.id.emailMeLink);
                                TextView titleView = findViewById(R.id.extensionTitleView);
                                titleView.setText("Email Successfully Sent!");
                                TextView secondText = findViewById(R.id.extensionSecondText);
                                secondText.setText(Html.fromHtml("<b>Email sent to <br><span style=\"color:#F9693A;\">" + defaultPrefs.getString("UserEmail", "") + "</span></b><br><br><br>Check the Promotions or Spam folder if you can't find it.<br>"));

                                ImageView iconView = findViewById(R.id.iconView);
                                if(iconView != null){
                                    iconView.setImageResource(R.mipmap.envelope);
                                }

                                emailMeLink.setVisibility(View.GONE);
                                final View closeExtensionLayout = findViewById(R.id.closeExtensionLayout);
                                closeExtensionLayout.setVisibility(View.VISIBLE);
                                // Closing the card hides it and stores "HidExtensionLayoutHome"
                                // with the current time.
                                closeExtensionLayout.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View sv, MotionEvent event) {
                                        if(event.getAction() == MotionEvent.ACTION_UP){
                                            findViewById(R.id.fullExtensionLayout).setVisibility(View.GONE);
                                            closeExtensionLayout.setVisibility(View.GONE);

                                            SharedPreferences.Editor edit = defaultPrefs.edit();
                                            edit.putLong("HidExtensionLayoutHome", System.currentTimeMillis());
                                            edit.apply();
                                        }

                                        return true;
                                    }
                                });


                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }


            } catch (Exception e) {
                System.err.println("Couldn't send email: " );
                e.printStackTrace();
            }
        }).start();
    }

    /**********************************************************************************************/
    /**********************************************************************************************/
    /**********               CIRCLE ANIMATION               *************************************/
    /**********************************************************************************************/
    /**********************************************************************************************/

    private void checkStartAnimation(){
        // Starts the pulse only when an event is running, no pulse is active or finished, the
        // start dialog is closed, and the page is not Login, Signup or FeaturedBCB.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean cashbackEventRunning = defaultPrefs.getBoolean("CashbackEventRunning", false);
        // currentPage is compared without a null check, so it must be set.
        if(cashbackEventRunning && !donePulseAnim && !circlePulse && !startDialogOpen && !currentPage.equals("Login") && !currentPage.equals("Signup")  && !currentPage.equals("FeaturedBCB")){
            // circlePulse is set before animateCircle because animateCircle stops straight away
            // when it is false.
            circlePulse = true;
            animateCircle();
        }
    }


    /**
     * Shows the sign-up prompt to users who have never logged in, pausing the pulse while it is
     * open. It records that it was shown and a next-show time 30 days ahead for
     * shouldShowStartDialogAgain.
     */
    public void openStartDialog()
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Check if user already logged in
        String storedMethod = mPrefs.getString("PreviousLoginMethod", "");
        // Any stored login method means the user has logged in before, so nothing is shown.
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
        // Set before the dialog shows, so animateCircle and checkStartAnimation hold off.
        startDialogOpen = true;

        // Disabling the circle pulse while popup is open
        if (circlePulse)
        {
            // Clearing the flag ends the running pulse loop on its next pass; each button restarts
            // it through checkStartAnimation.
            circlePulse = false;
        }

        // Get screen height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeightPixels = displayMetrics.heightPixels;
        // Screens under 1000 px tall get the shorter header image.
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
            // Join opens Signup and returns false, so the touch continues to other handlers.
            joinButton.setOnTouchListener((view, motionEvent) -> {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_UP)
                {
                    this.initSignup(true, false);
                    dialog.dismiss();
                    startDialogOpen = false;
                    // The pulse may resume once the dialog is gone.
                    checkStartAnimation();

                    view.performClick(); // Needed for talkback, else warning
                }

                return false;
            });
        }

        View signInLink = dialog.findViewById(R.id.signInLink);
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
        // "ShownStartDialog" is what startDialogShown reports.
        editor.putBoolean("ShownStartDialog", true); // saving shown start dialog
        try
        {
            // Formatting and re-parsing with df drops any precision df does not hold before 30
            // days are added. Example: shown on day 1 gives a stored time on day 31.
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

    /**
     * true once openStartDialog has ever shown the dialog.
     */
    boolean startDialogShown()
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return mPrefs.getBoolean("ShownStartDialog", false);
    }

    /**
     * Allows a second showing after the stored gap, then never again. "None" (no time stored)
     * returns true; otherwise it returns true once the current time passes the stored time and
     * records "ShownStartDialogTwice" so later calls return false. A time that does not parse
     * returns false.
     */
    boolean shouldShowStartDialogAgain() // Has a gap been reached
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // After the second showing this always returns false.
        boolean shownTwice = mPrefs.getBoolean("ShownStartDialogTwice", false);
        if(shownTwice)
       {
            return false;
        }

        String prevDate = mPrefs.getString("PrevStartDialogTime", "None");
        // No stored time means the 30-day gap was never set, so showing is allowed.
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
                // Recorded here, so the first call past the gap is the only one that returns true.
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

    /**
     * Back from the action bar on web pages: clears the terms debounce if leaving Terms, then uses
     * the base back, skipping this class's onBackPressed.
     */
    public void backPressedABarWeb()
    {
        if(currentPage != null && currentPage.equals("Terms"))
        {
            debounceTerms = false;
        }
        // The base activity's back pops the back stack or finishes.
        super.onBackPressed();
    }

    // Back press functionality
    @Override
    public void onBackPressed()
    {
        // Steps, in order: web history first; sign-out when leaving QuickAssociation; ignore back
        // with an empty stack; clear the stack when the entry below is Login or Signup and the
        // user is now logged in; the return dialog for web pages; clear to the root from a base
        // page; close search or hide the keyboard when search is open; otherwise a normal back.
        if(currentPage != null && currentPage.equals("Web") && !webAutoFillOpen)
        {
            WebView webView = findViewById(R.id.webView);
            if(webView != null && webView.canGoBack())
            {
                webView.goBack();
                return;
            }
        }

        // Leaving the link page drops the pending Google account.
        if(currentPage != null && currentPage.equals("QuickAssociation"))
        {
            googleSignOut();
        }

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean returning = false;
        if(mPrefs != null)
        {
            // A missing preference counts as off.
            returning = mPrefs.getBoolean("ShowReturnMessage", false);
        }

        if(currentPage != null && currentPage.equals("Terms"))
        {
            debounceTerms = false;
        }

        // With nothing on the back stack, back does nothing, so the activity is not finished from
        // the root page.
        if(fragmentManager.getBackStackEntryCount() == 0)
        {
            return;
        }

        try
        {
            // If the previous entry is Login or Signup and the user is logged in, clear the backstack
            if(fragmentManager.getBackStackEntryCount() > 1)
            {
                // The entry below the top, at index count-2, is the page back would reveal.
                FragmentManager.BackStackEntry previous = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-2);
                if(previous != null && previous.getName() != null)
                {
                    if(previous.getName().equals("Login") || previous.getName().equals("Signup"))
                    {
                        if(getLoggedIn())
                        {
                            // A logged-in user is not sent back to a login form; the whole stack
                            // is cleared instead.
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
            // showReturnMessage decides between the dialog and the real back press.
            showReturnMessage(false, webRetailer); // Handles actual back press
        }
        else if (currentPage != null && (currentPage.equals(baseTag) || (currentPage.equals("IndividualCategory") && baseTag.equals("Restaurants"))) && aBar != null && !aBar.searchOpen)
        {
            // Back from a section's base page clears straight to the root instead of stepping
            // through history; a category page opened as Restaurants counts as that base.
            clearBackStack();
        }
        else if(aBar != null && !aBar.searchOpen)
        {
            // Search closed: ordinary back.
            super.onBackPressed();
        }
        else if(aBar != null)
        {
            // With search open, the first back hides the keyboard and the next one closes search.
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
        // Opens a link in a custom tab with a blue toolbar and a custom User-Agent header. When
        // the stored cookies include a bfuser value, it is added to the link as an etoken query
        // parameter ahead of any #fragment.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();

        CustomTabColorSchemeParams.Builder schemeBuilder = new CustomTabColorSchemeParams.Builder();
        schemeBuilder.setToolbarColor(Color.parseColor("#2196F3"));
        builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, schemeBuilder.build());

        Bundle headers = new Bundle(); // This allows setting headers on custom tabs
        headers.putString("User-Agent", "BeFrugalApp NoHeader NoFooter");
        // The header bundle is attached through the browser EXTRA_HEADERS extra.
        customTabsIntent.intent.putExtra(android.provider.Browser.EXTRA_HEADERS, headers);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The default "Missing" has no "bfuser", so with no stored cookies the link is unchanged.
        String authCookies = pref.getString("AuthCookies", "Missing"); // This is the cookies stored after logged in
        String bfUser = "";
        // Every cookie containing "bfuser" is inspected; the last one found wins.
        String cookies[] = authCookies.split(";");
        for(String cookie: cookies)
        {
            if(cookie.contains("bfuser"))
            {
                // Only the text between the first and second '=' is used, so "bfuser=a=b" gives
                // "a".
                String keyValue[] = cookie.split("=");
                if(keyValue.length > 1)
                {
                    bfUser = keyValue[1];
                }
            }
        }
        // An empty token leaves the link untouched.
        if(!bfUser.isEmpty())
        {
            // the token goes into the query, ahead of any #fragment
            String fragment = link.contains("#") ? link.substring(link.indexOf('#')) : "";
            // The #fragment is cut off and re-attached after the query so the token lands in the
            // query string.
            link = link.substring(0, link.length() - fragment.length());
            String turnQuery = "?";
            // '&' joins an existing query, otherwise '?' starts one. Example: "/help?x=1#top" with
            // token "abc" becomes "/help?x=1&etoken=abc#top".
            if(link.contains("?"))
                turnQuery = "&";
            link = link + turnQuery + "etoken=" + bfUser + fragment;
        }

        // The tab is launched with this activity as context.
        customTabsIntent.launchUrl(this, Uri.parse(link));
    }

    /**
     * Refreshes the profile page from new account info: the phone row, the switch colours, and one
     * row for each linked sign-in provider, types 1, 2 and 3 for the Facebook, Google and Apple
     * rows. Provider rows are filled only after the account status is re-fetched, because a
     * password-less account shows them differently.
     */
    public void updateProfilePage()
    {
        // Everything runs on the UI thread once account info arrives.
        networkController.getAccountInfoAsync(() -> {
            runOnUiThread(() -> {
                try {
                    // Get the phone view and update
                    TextView phoneView = findViewById(R.id.userPhoneText);
                    TextView updatePhoneText = findViewById(R.id.updatePhoneText);
                    if (phoneView != null) {
                        // The literal "null" string counts as having no phone, which shows the
                        // add-phone prompt and hides the update link.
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

                    // Provider rows need both the provider list and a user name to query the
                    // account status.
                    if (accountInfo.has("ExternalProviders")) {
                        JSONArray ja = accountInfo.getJSONArray("ExternalProviders");

                        if (accountInfo.has("UserName")) {
                            String userName = accountInfo.getString("UserName");
                            // The status decides between a checked switch and a set-password
                            // prompt for each provider.
                            networkController.getUserAccountStatus(userName, new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    View btn = findViewById(R.id.setPasswordButton);

                                    // Provider rows are filled only while the profile layout with
                                    // setPasswordButton is showing.
                                    if (btn != null) {
                                        for (int i = 0; i < ja.length(); i++) {
                                            JSONObject jo = ja.getJSONObject(i);
                                            // An account with a password shows the provider as
                                            // linked; a password-less one hides the switch and
                                            // shows the set-password button and a tooltip
                                            // explaining that a password is needed before
                                            // unlinking.
                                            if (jo.getBoolean("HasProvider") && jo.getInt("ProviderType") == 1) {
                                                // Check user account state: if it has a password, set as checked, else not
                                                if (!networkController.userAccountStatus.equals("NeedsPassword")) {
                                                    // User does have password/account state, set signed in status, make accounts clickable
                                                    switchFB.setChecked(true);
                                                    TextView fbAccountText = findViewById(R.id.facebookAccount);
                                                    if(jo.has("email"))
                                                    {
                                                        // The service sends the literal "null" when no email
                                                        // is on record, so the row falls back to the
                                                        // provider name.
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
                                                            fbAccountText.setTypeface(null, Typeface.NORMAL);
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
                                                    fbAccountText.setTypeface(null, Typeface.NORMAL);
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
                                                    // Unlike the Facebook row, the Google and Apple rows
                                                    // read "email" without a has() check in this branch.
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

                                                    TextView appleAccount = findViewById(R.id.appleAccount);
                                                    if(jo.has("email"))
                                                    {
                                                        appleAccount.setText(jo.getString("email"));
                                                        TextView connectWithTextApple = findViewById(R.id.connectWithTextApple);
                                                        connectWithTextApple.setVisibility(View.VISIBLE);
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

    /**
     * Tints a switch's thumb and track from one state list each. ColorStateList uses the first
     * matching entry, so the disabled entry comes first (a disabled, checked switch uses the
     * disabled colour), then checked, then the empty default.
     */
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

            // The empty state set at the end matches any state, so it must stay last.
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

            // Both drawables are tinted in place.
            Drawable thumb = mySwitch.getThumbDrawable();
            thumb.setTintList(thumbColorStateList);
            Drawable track = mySwitch.getTrackDrawable();
            track.setTintList(trackColorStateList);
        }
    }

    /**
     * Links an Apple sign-in to the current account using the same request-and-reply pattern as
     * associateGoogle; on success the profile is refreshed from a separate thread.
     */
    public void associateApple(String identityToken)
    {
        Thread thread = new Thread(() -> {
            try
            {
                String associateURL = wsURLBase + "AssociateApple";
                String data =  "&identityToken=" + identityToken;
                HttpsURLConnection connection = networkController.createHttpsUrlConnectionPost(associateURL, data, false);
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
                                // updateProfilePage posts its own UI work, so starting it from a
                                // plain thread is enough.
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
                                // "DisassociateFirst" means the Apple account is linked elsewhere;
                                // the switch is set back off.
                                if (errorMessage.equals("DisassociateFirst"))
                                {
                                    errorText.setText("Apple account already associated with another BeFrugal account");
                                    errorText.setVisibility(View.VISIBLE);
                                    SwitchCompat appleSwitch = findViewById(R.id.appleSwitch);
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

    /**
     * Thin wrapper so fragments can close the action bar search; aBar must exist.
     */
    public void closeSearch()
    {
        aBar.closeSearch();
    }

    /**
     * Full logout without a confirmation: app session, then the Facebook SDK session, then the
     * drawer rebuilt with the signed-out rows.
     */
    void logoutNoDialog()
    {
        logout(this);
        LoginManager.getInstance().logOut(); // Insures Facebook logged out also

        // Create the list for menu here, removing profile
        createMenuList(false);
        createMenuDrawer(); // This kills and recreates the menu based on above
    }

    /**
     * Logs a "Page_View" event; the init methods pass display names ("My Account", "Sign Up")
     * rather than fragment tags.
     */
    public void logPageOpened(String page)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Page", page);

        firebaseAnalytics.logEvent("Page_View", bundle);
    }

    /**
     * Event for a retailer page visit, keyed by store name.
     */
    public void logRetailerOpened(String retailerName)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Retailer", retailerName);

        firebaseAnalytics.logEvent("visit_retailer_page", bundle);
    }

    /**
     * Only "Bottom" and "Side" produce events; any other name is dropped.
     */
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

    /**
     * Records the page from which the drawer was opened.
     */
    public void logHamburgerClick(String from)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Page", from);

        firebaseAnalytics.logEvent("Hamburger_Menu_Open", bundle);
    }

    /**
     * Logs an event with an empty parameter bundle.
     */
    public void logFirebaseGeneric(String eventName)
    {
        Bundle params = new Bundle();
        firebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Also printed to standard output for debugging builds.
     */
    public void logFirebaseWithParams(String eventName, Bundle params)
    {
        System.out.println("Event: " + eventName);
        firebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Start and end checkout events both carry just the store name.
     */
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

    /**
     * Records the offer ID and store when a deal is favourited.
     */
    public void logDealFavorited(String id, String store)
    {
        Bundle params = new Bundle();
        params.putString("offer_id", id);
        params.putString("store", store);
        firebaseAnalytics.logEvent( "favorite_offer", params);
    }

    /**
     * Records how the user shared the referral.
     */
    public void logRefer(String medium)
    {
        Bundle params = new Bundle();
        params.putString("refer_method", medium);
        firebaseAnalytics.logEvent( "refer_a_friend", params);
    }

    /**
     * Records which home tile was tapped.
     */
    public void logTileClick(String name)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Tile", name);

        firebaseAnalytics.logEvent("Home_Tile_Click", bundle);
    }

    /**
     * Records the page from which search was opened.
     */
    public void logSearchPressed(String page)
    {
        Bundle b = new Bundle();
        b.putString("Page", page);
        firebaseAnalytics.logEvent("Search_Opened", b);
    }

    /**
     * Logs how long the previous page was open when the page changes, then restarts the timer.
     */
    public void logPageDuration(String page)
    {
        // This method is used when the page changes and logs the time spent on that page
        if(currentPage == null || page == null)
            return;

        // Re-reporting the same page is ignored, except for Web, which may be re-entered.
        if(currentPage.equals(page) && !page.equals("Web"))
            return;

        // -1 means no page has started timing yet, so nothing is logged the first time.
        if(pageStartTime != -1)
        {
            // Integer seconds: 125,400 ms gives 125.
            int secondsSpent = (int) (System.currentTimeMillis() - pageStartTime) / 1000;
            String pageName = currentPage;
            // Leaving Web credits the time to prevPage.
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

        // The timer restarts even when nothing was logged.
        pageStartTime = System.currentTimeMillis();
    }

    /**
     * Logs "account_signup" when the account was created within the last 24 hours, otherwise
     * "login". Nothing is logged without accountInfo; a missing or unparsable JoinDate logs
     * "login".
     */
    public void logThirdPartyLogin(String loginType) {
        Bundle eventParams = new Bundle();
        eventParams.putString("device", "app");
        eventParams.putString("login_method", loginType);
        try {
            // Without accountInfo no event is sent at all.
            if (accountInfo == null)
                return;
            System.out.println(accountInfo);
            // Accounts without a join date are treated as returning logins.
            if (!accountInfo.has("JoinDate")) {
                logFirebaseWithParams("login", eventParams);
                return;
            }
            try {
                String userJoinDateStr = accountInfo.getString("JoinDate");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Calendar currUserCal = Calendar.getInstance();
                currUserCal.setTime(format.parse(userJoinDateStr));
                // JoinDate is parsed in the device's default time zone. Example: joined 3 hours
                // ago gives hours 3, which is under 24, so "account_signup".
                long diff = Calendar.getInstance().getTimeInMillis() - currUserCal.getTimeInMillis();
                long hours = TimeUnit.MILLISECONDS.toHours(diff);
                System.out.println("Hours: " + hours);
                if (hours < 24) //recently created account
                {
                    // Under 24 hours counts as a new account.
                    logFirebaseWithParams("account_signup", eventParams);
                }
                else
                {
                    logFirebaseWithParams("login",eventParams);
                }
            } catch (Exception e) //there was some sort of error when getting the account dates, just send login event
            {
                logFirebaseWithParams("login", eventParams);
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the current web retailer's ID to "ActivatedCashbackStores", a comma list that
     * checkDigest sends and then clears. Example: "" becomes "12", then "12,34"; repeats are kept.
     * Needs webRetailer to be set.
     */
    public void addCashbackLog() {
        String storesActivated = prefs.getString("ActivatedCashbackStores", "");
        // The comma goes in only when the list already has entries.
        if (!storesActivated.isEmpty())
            storesActivated += "," + webRetailer.getRetailerId();
        else
            storesActivated += webRetailer.getRetailerId();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ActivatedCashbackStores", storesActivated);
        editor.apply();
    }

    /**
     * Same comma-list scheme for retailer info views, stored under "RetailerInfoStores".
     */
    public void addRetailerInfoLog(int retailerId) {
        String storesActivated = prefs.getString("RetailerInfoStores", "");
        if (!storesActivated.isEmpty())
            storesActivated += "," + retailerId;
        else
            storesActivated += retailerId;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("RetailerInfoStores", storesActivated);
        editor.apply();
    }

    /**
     * Shows a connection error dialog from any thread. Try again dismisses it and runs callback;
     * cancel dismisses on the first touch event of any kind.
     */
    public void showBadConnectionMessage(Callable<Void> callback) {
        runOnUiThread(() -> {
            Dialog dialog = new Dialog(FragmentController.this);
            dialog.setContentView(R.layout.bad_connection_dialog);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            View tryAgain = dialog.findViewById(R.id.tryAgain);
            if (tryAgain != null) {
                // The listener returns false so the touch still reaches the view.
                tryAgain.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                dialog.dismiss();
                                callback.call();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }
                });
            }
            View cancel = dialog.findViewById(R.id.cancelDialog);
            if (cancel != null) {
                // No action check, so even the press-down event closes the dialog.
                cancel.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        dialog.dismiss();
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Returns to the page the user was on before a login flow. An empty back stack goes Home.
     * prevPage is popped to by name when it is an ordinary page and no web retailer is set; Login,
     * Signup, Tour, Home and Web lead to a cleared stack and Home. Retailer pages are rebuilt from
     * the stored "CurrentRetailer" ID.
     */
    public void initParsePrevious() {
        // With no fragment manager the activity is recreated instead.
        if (fragmentManager == null) {
            recreate();
            return;
        }
        // Nothing to go back to, so Home is opened.
        if (fragmentManager.getBackStackEntryCount() == 0)
            initHomeNoBackstack();
        else if (prevPage != null) {
            // Flag 0 pops to the named entry but keeps it, so that page becomes visible. Retailer
            // is not excluded, so with no webRetailer it is also popped to here and then rebuilt
            // below.
            if (
                    !prevPage.equals("Login")
                            && !prevPage.equals("Signup")
                            && !prevPage.equals("Tour")
                            && !prevPage.equals("Home")
                            && !prevPage.equals("Web")
                            && webRetailer == null)
                getSupportFragmentManager().popBackStack(prevPage, 0);
            else if (!prevPage.equals("Retailer")) {
                // Clears everything before opening Home, so back from Home does nothing.
                if (fragmentManager.getBackStackEntryCount() > 0)
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                initHome(false);
            }
            // The retailer page is rebuilt from fresh data and replaces the container without a
            // back-stack entry.
            if (prevPage.equals("Retailer")) {
                masterProgBar.setVisibility(View.VISIBLE);
                // -1 (no stored retailer) leaves the progress bar shown and loads nothing.
                int retailerId = prefs.getInt("CurrentRetailer", -1);
                if (retailerId != -1) {
                    FragmentController fragmentController = this;
                    getRetailer(retailerId, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            RetailerFragmentController retailerFragmentController = new RetailerFragmentController(fragmentController, univRetailerReturn);
                            // Reads univRetailerReturn, which getRetailer sets just before calling
                            // this.
                            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, retailerFragmentController, "Retailer").commitAllowingStateLoss();
                            return null;
                        }
                    });
                }
            }
        } else
            initHomeNoBackstack();
    }

    /**
     * The "do you like the app" dialog. The negative, rate and report exits all set
     * "DoNotAskAgain"; cancel alone does not.
     */
    protected void openAskToRateDialog(SharedPreferences pref) {
        Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.love_us_dialog);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View dontLoveUsButton = dialog.findViewById(R.id.dontLoveUsButton);
        // A negative answer leads to the feedback form.
        dontLoveUsButton.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("DoNotAskAgain", true);
                editor.apply();
                dialog.dismiss();
                openAllEarsScreen();

            }
            return true;
        });

        View rateUsButton = dialog.findViewById(R.id.rateUsButton);
        // A positive answer swaps the dialog's content to the rating prompt, so its buttons are
        // looked up again in the new layout.
        rateUsButton.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("DoNotAskAgain", true);
                editor.apply();

                // The same Dialog instance is reused with the new content.
                dialog.setContentView(R.layout.rate_us_dialog);
                View noThanksButton = dialog.findViewById(R.id.noThanksButton);
                View sureButton = dialog.findViewById(R.id.sureButton);
                noThanksButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            dialog.dismiss();
                        }
                        view.performClick();
                        return true;
                    }
                });
                sureButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            String appPackageName = getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            view.performClick();
                        }
                        return true;
                    }
                });

                dialog.findViewById(R.id.cancelDialog).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            dialog.cancel();
                            view.performClick();
                        }
                        return true;
                    }
                });

                view.performClick();
            }
            return true;
        });

        View cancelButton = dialog.findViewById(R.id.cancelDialog);
        // Cancel closes without storing anything, so onResume may ask again.
        cancelButton.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                dialog.cancel();
                view.performClick();
            }
            return true;
        });

        TextView report = dialog.findViewById(R.id.reportText);
        SpannableString content = new SpannableString("Report a problem");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        report.setText(content);
        // The underlined text is a link-styled exit into the feedback form.
        report.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("DoNotAskAgain", true);
                editor.apply();

                dialog.dismiss();
                openAllEarsScreen();
            }

            return true;
        });

        dialog.show();
    }

    /**
     * Feedback form: the stored email is pre-filled, and send requires a non-empty valid email and
     * a non-empty message before posting and switching to the sent screen.
     */
    protected void openAllEarsScreen() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.all_ears_dialog);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        final View sendButton = dialog.findViewById(R.id.sendButton);
        final View cancelButton = dialog.findViewById(R.id.cancelButton);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String userEmail = pref.getString("UserEmail", "");
        // With no stored email the field is left empty.
        if (!userEmail.equals("")) {
            ((EditText) dialog.findViewById(R.id.emailInput)).setText(userEmail);
        }

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dialog.cancel();
                    view.performClick();
                }
                return true;
            }
        });

        final FragmentController act = this;
        sendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EditText emailInputText = dialog.findViewById(R.id.emailInput);
                    EditText messageText = dialog.findViewById(R.id.messageInput);
                    String emailInput = emailInputText.getText().toString();
                    String messageInput = messageText.getText().toString();
                    // validateEmail is the network controller's check, not testEmailFormat.
                    if (!emailInput.isEmpty() && !messageInput.isEmpty() && networkController.validateEmail(emailInput)) {
                        networkController.sendUserFeedback(emailInput, messageInput, act);
                        dialog.setContentView(R.layout.message_sent_dialog);
                        final View doneButton = dialog.findViewById(R.id.doneButton);
                        doneButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    dialog.cancel();
                                    view.performClick();
                                }
                                return true;
                            }
                        });
                    } else {
                        TextView feedbackError = dialog.findViewById(R.id.feedbackErrorText);
                        // An invalid email is reported before a missing message.
                        if (emailInput.isEmpty() || !networkController.validateEmail(emailInput)) {
                            feedbackError.setText(R.string.enterValidAddress);
                        } else
                            feedbackError.setText(R.string.enterFeedbackMessage);
                        feedbackError.setVisibility(View.VISIBLE);
                    }

                    view.performClick();
                }
                return true;
            }
        });
    }

    /**
     * Counts resumes while logged in and not on Web, and prompts for a rating at most three times.
     * First prompt at 10 resumes; second after 10 more and at least 1 day; third after 10 more and
     * at least 7 days, then "DoNotAskAgain" is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        // Only logged-in resumes outside the web page are counted.
        if (getLoggedIn() && !"Web".equals(currentPage)) {
            boolean askRateOnce = pref.getBoolean("PreviousAskRate", false);
            boolean askRateTwice = pref.getBoolean("SecondAskRate", false);
            boolean doNotAskAgain = pref.getBoolean("DoNotAskAgain", false);
            // currentCount is shared state; it is loaded fresh on each resume.
            currentCount = pref.getInt("OpenedCount", 0);
            // Example: the tenth counted resume stores 10; the next resume sees 10 with no prompt
            // yet, shows the first prompt and resets the count to 0.
            if (!askRateOnce && currentCount >= 10) {
                editor.putBoolean("PreviousAskRate", true);
                editor.putInt("PreviousAskTime", (int) System.currentTimeMillis());
                editor.putInt("OpenedCount", 0);
                editor.apply();
                openAskToRateDialog(pref);
            } else if (askRateOnce && !askRateTwice && currentCount >= 10) {
                // When the count is met but the day gap is not, nothing is stored, so the count
                // stays and the check repeats on the next resume.
                int previousAskTime = pref.getInt("PreviousAskTime", 0);
                long curTime = System.currentTimeMillis();
                // times are stored truncated to int, so the difference is taken in int range
                int days = (int) (curTime - previousAskTime) / (1000 * 60 * 60 * 24);
                // Days are whole days from the stored time, so 23 hours gives 0.
                if (days >= 1) {
                    openAskToRateDialog(pref);
                    editor.putBoolean("SecondAskRate", true);
                    editor.putInt("SecondAskTime", (int) curTime);
                    editor.putInt("OpenedCount", 0);
                    editor.apply();
                }
            } else if (askRateOnce && askRateTwice && !doNotAskAgain && currentCount >= 10) {
                int secondAskTime = pref.getInt("SecondAskTime", 0);
                long curTime = System.currentTimeMillis();
                // Same calculation against the second prompt's time.
                int days = (int) (curTime - secondAskTime) / (1000 * 60 * 60 * 24);
                if (days >= 7) {
                    openAskToRateDialog(pref);
                    editor.putBoolean("DoNotAskAgain", true);
                    editor.apply();
                }
            } else {
                // Counting continues only when no prompt branch matched.
                editor.putInt("OpenedCount", currentCount + 1);
                editor.apply();
            }
        }
    }

    /**
     * Links two fields: the editor action moves focus to nextView and either opens its dropdown or
     * puts the cursor at the end. Focus also controls the keyboard: autocomplete fields hide it
     * (their dropdown is used), others show it.
     */
    public void setNextFocus(final EditText view, final EditText nextView) {
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                nextView.requestFocus();
                // The country field is skipped, so its focus is not followed by a dropdown or
                // cursor move.
                if (nextView.getId() != R.id.country) {
                    if (nextView instanceof AutoCompleteTextView)
                        ((AutoCompleteTextView) nextView).showDropDown();
                    else if (view.getId() != R.id.country) {
                        nextView.append("");
                        nextView.setSelection(nextView.getText().length());
                    }
                }
                return true;
            }
        });


        // Only the field passed in as view gets this focus listener; nextView gets its own when it
        // is linked in turn.
        if (view instanceof AutoCompleteTextView) {
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    if (focused)
                        hideSoftKeyboard();
                }
            });
        } else {
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    if (focused)
                        showSoftKeyboard((EditText) view);
                }
            });
        }
    }

    /**
     * Tracks whether the soft keyboard is open by watching the visible frame on every layout pass.
     */
    public void setKeyboardStateListener() {
        final View contentView = findViewById(R.id.drawerLayout);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                // Root height is used as the full screen height for the ratio.
                int screenHeight = contentView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Example: root 2000 px with r.bottom at 1200 leaves 800 px covered, more than 15
                // % (300 px), so the keyboard counts as open.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    if (!keyboardOpen) {
                        keyboardOpen = true;
                    }
                } else {
                    // keyboard is closed
                    if (keyboardOpen) {
                        keyboardOpen = false;
                    }
                }
            }
        });
    }

    /**
     * Records "PrevDigest", then on a worker thread sends the cashback and retailer-info logs as
     * one "toolbarmetrics" list and applies any active holiday from the reply. Example: cashback
     * "12,34" and info "56" send "&toolbarmetrics=Cashback.12,Cashback.34,RetailerInfo.56".
     */
    protected void checkDigest() {
        final SharedPreferences.Editor editor = prefs.edit();
        // The time is stored before the request, so it records the attempt.
        editor.putLong("PrevDigest", System.currentTimeMillis());
        editor.apply();
        new Thread(() -> {
            try {
                String cashbackStores = prefs.getString("ActivatedCashbackStores", "");
                // Splitting "" yields one empty string, which the empty check skips.
                String[] cashbackContents = cashbackStores.split(",");
                String params = "&toolbarmetrics=";
                for (int i = 0; i < cashbackContents.length; i++) {
                    // A comma is added only once params has gone past its fixed prefix.
                    if (cashbackContents[i].isEmpty()) continue;
                    if (!params.equals("&toolbarmetrics=")) params += ",";
                    params += "Cashback." + cashbackContents[i];
                }
                String infoStores = prefs.getString("RetailerInfoStores", "");
                String[] infoContents = infoStores.split(",");
                for (int i = 0; i < infoContents.length; i++) {
                    if (infoContents[i].isEmpty()) continue;
                    if (!params.equals("&toolbarmetrics=")) params += ",";
                    params += "RetailerInfo." + infoContents[i];
                }

                // Both logs are removed before the request, so entries are not resent if it fails.
                editor.remove("ActivatedCashbackStores");
                editor.remove("RetailerInfoStores");
                editor.apply();

                String url = wsURLBase + "RetailerDigestPartial";
                HttpsURLConnection urlConnection = networkController.createHttpsUrlConnectionPost(url, params, false);
                String results = networkController.getResponseString(urlConnection);

                JSONObject newDigest = new JSONObject(results);
                // A returned holiday rebuilds the drawer rows here, redraws the drawer on the UI
                // thread, and refreshes the bottom menu.
                if (newDigest.has("ActiveHoliday")) {
                    editor.putString("ActiveHoliday", newDigest.getString("ActiveHoliday"));
                    editor.apply();
                    createMenuList(getLoggedIn());
                    // createMenuList runs on this worker thread, but the drawer views are only
                    // touched through runOnUiThread.
                    runOnUiThread(this::createMenuDrawer);
                    // updateBottomMenu posts to the UI thread itself.
                    updateBottomMenu();
                }

                editor.apply();
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Orders saved addresses, each a JSON string, by "LastEdited" ascending, with missing values
     * as 0. Example: 300, 100 and missing give missing, 100, 300. Strings that fail to parse are
     * dropped, and the rest are re-serialised, so their text may differ from the input.
     */
    public Set<String> sortAddresses(Set<String> addresses) {
        ArrayList<JSONObject> items = new ArrayList<>();

        for (String address : addresses) {
            try {
                // Unparsable entries are printed and left out of the result.
                JSONObject addressObject = new JSONObject(address);
                items.add(addressObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Collections.sort is stable, so addresses with equal times keep their set order.
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                int lhsTime = 0;
                int rhsTime = 0;
                try {
                    if (lhs.has("LastEdited"))
                        lhsTime = lhs.getInt("LastEdited");
                    if (rhs.has("LastEdited"))
                        rhsTime = rhs.getInt("LastEdited");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Three-way comparison without subtraction, so large values cannot overflow.
                return lhsTime == rhsTime ? 0 : lhsTime < rhsTime ? -1 : 1;
            }
        });

        // LinkedHashSet keeps the sorted order; identical JSON strings collapse into one.
        Set<String> sortedAddresses = new LinkedHashSet<>();
        for (int i = 0; i < items.size(); i++) {
            sortedAddresses.add(items.get(i).toString());
        }
        return sortedAddresses;
    }

    /**
     * On API 26+, notifications count as enabled only if the app-level switch is on and no channel
     * is blocked: one blocked channel out of three returns false. Older versions use the compat
     * check only.
     */
    public boolean areNotificationsEnabled() {
        // Channels exist from Android O, so per-channel importance is checked only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            boolean enabled = manager.areNotificationsEnabled();
            if (!enabled)
                return false;
            List<NotificationChannel> channels = manager.getNotificationChannels();
            // Importance NONE means the user blocked that channel.
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                    return false;
            }
            return true;
        } else {
            // Below O there are no channels, so the app-level check is all there is.
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            return manager.areNotificationsEnabled();
        }
    }

    /**
     * Renders the drawer rows, choosing a layout per row by its title and highlighting the one
     * matching the baseTag captured at construction. getCount reads mNavItems, the list given at
     * construction, while getView reads the outer navItems field; they are the same list until
     * createMenuList replaces navItems.
     */
    class DrawerListAdapter extends BaseAdapter {

        final Context mContext;
        final ArrayList<NavItem> mNavItems;
        private View accountView;
        private View syncingView;
        final String mPage;
        final FragmentController controller;

        /**
         * mPage is a snapshot of baseTag, so account sub-row highlighting stays as it was until
         * createMenuDrawer builds a new adapter.
         */
        public DrawerListAdapter(Context context, ArrayList<NavItem> navItems, FragmentController fragmentController, String page) {

            mContext = context;
            mNavItems = navItems;
            this.controller = fragmentController;
            mPage = page;
        }

        @Override
        public int getCount() {

            // Counts the list captured at construction.
            return mNavItems.size();
        }

        @Override
        public Object getItem(int position) {

            return mNavItems.get(position);
        }

        /**
         * All rows share ID 0; clicks are told apart by position.
         */
        @Override
        public long getItemId(int position) {

            return 0;
        }

        /**
         * Builds a row from the title at position, wiring listeners for the account block. Rows
         * are inflated fresh each time; convertView is not reused.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;

            // Position is out of range of the nav items: log out and rebuild the activity
            if (position >= navItems.size()) {
                // A position past the current list (it was replaced or shortened) triggers a
                // logout and a rebuilt activity; a blank row is returned meanwhile.
                logoutNoDialog();
                controller.recreate();

                return ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_item, parent, false);
            }

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Preferences are read on each call, so rows show current email, holiday and event
            // values.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


            if (position < navItems.size()) {

                //Inflate the view based on the navItem type
                switch (navItems.get(position).getTitle()) {

                    // The spacer row has no title or listeners.
                    case "Blank Space":
                        view = inflater.inflate(R.layout.blank_space, parent, false);
                        return view;

                    // The account block: shows email and balance and holds the Favorites, My
                    // Account, balance, Help and Refer entries.
                    case "AccountInfo":
                        final View accountRow = inflater.inflate(R.layout.drawer_item_account, parent, false);
                        view = accountRow;
                        // Stored so onDrawerOpened can refresh the balance in this row.
                        accountView = accountRow;
                        String accountEmail = prefs.getString("UserEmail", "");

                        syncingView = view.findViewById(R.id.syncingView);
                        if (syncingView != null) {
                            // currentlySyncing is shared state; while true, a spinner rotates the
                            // icon once every 3000 ms without end.
                            if (currentlySyncing) {
                                syncingView.setVisibility(View.VISIBLE);
                                ImageView updateIcon = (ImageView) syncingView.findViewById(R.id.syncingRotate);
                                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                rotate.setRepeatCount(Animation.INFINITE);
                                rotate.setDuration(3000);
                                updateIcon.startAnimation(rotate);
                            }
                        }

                        // Minutes since the last status query, by integer division: 45 minutes
                        // gives 45.
                        long timeSince = System.currentTimeMillis() - networkController.lastGetAccountStatus;
                        timeSince = timeSince / 1000 / 60;

                        // Hides the balance for a password-less account without an "aspnet.auth"
                        // cookie; otherwise shows it, fetches it, and removes any Logout rows from
                        // navItems.
                        Callable<Void> callable = () -> {
                            String authCookies = prefs.getString("AuthCookies", "");
                            // Hide the cash back amount while the account needs a password and has no auth cookie
                            if (networkController.userAccountStatus.equals("NeedsPassword") && (authCookies == null || !authCookies.contains("aspnet.auth"))) {
                                if (authCookies == null || !authCookies.contains("aspnet.auth")) {
                                    TextView cashBackAmtText = (TextView) accountRow.findViewById(R.id.cashBackAmtTxt);
                                    cashBackAmtText.setVisibility(View.GONE);
                                }
                            } else {
                                TextView cashBackAmtText = (TextView) accountRow.findViewById(R.id.cashBackAmtTxt);
                                cashBackAmtText.setVisibility(View.VISIBLE);
                                networkController.getAccountBalance(accountRow, controller, false);

                                // Removing through the iterator avoids
                                // ConcurrentModificationException while scanning.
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
                        if (timeSince > 30) {
                            // Over 30 minutes since the last query, the status is fetched again
                            // and the callable runs on reply.
                            networkController.getUserAccountStatus(accountEmail, callable);
                        } else {
                            // Hide the cash back amount while the account needs a password and has no auth cookie
                            String authCookies = prefs.getString("AuthCookies", "");
                            // Within 30 minutes the cached status is used and the same rules run
                            // inline.
                            if (networkController.userAccountStatus.equals("NeedsPassword") && (authCookies == null || !authCookies.contains("aspnet.auth"))) {
                                if (authCookies == null || !authCookies.contains("aspnet.auth")) {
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

                        // A logged-in user with no stored email has it fetched, with the field
                        // hidden until it arrives.
                        final TextView userEmailButton = (TextView) view.findViewById(R.id.userEmailTxt);

                        //Account Screen Email
                        if (accountEmail != null && accountEmail.equals("") && getLoggedIn()) {
                            //Check to reload the email
                            userEmailButton.setVisibility(View.INVISIBLE);
                            // The trailing true is passed through to getUserEmail unchanged.
                            networkController.getUserEmail(userEmailButton, null, true);
                        } else {
                            userEmailButton.setVisibility(View.VISIBLE);
                            userEmailButton.setText(accountEmail);
                            // Emails longer than 27 characters drop to 12 sp so they fit the row.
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

                        // Colours the sub-row that matches the page captured in mPage.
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
                        favoritesMenuCell.setOnTouchListener((v, event) -> {
                            // Favorites, My Account and balance share one rule: with
                            // accountNeedsPassword set, the status is re-checked and the
                            // set-password popup replaces the page while the login is still
                            // cookie-only.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Only the non-password path logs the menu click.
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

                                v.performClick();

                            }
                            return true;
                        });

                        //My Account Button
                        accountMenuCell.setOnTouchListener((v, event) -> {
                            // This listener logs the click before the password check, unlike the
                            // Favorites and balance entries.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                logMenuClick("Side", "My Account");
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

                                    v.performClick();
                                }
                            }
                            return true;
                        });

                        //Account Balance Button
                        balanceMenuCell.setOnTouchListener((v, event) -> {
                            // The balance wrapper opens My Account like the account entry.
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

                                v.performClick();
                            }
                            return true;
                        });

                        //Help Button
                        helpMenuCell.setOnTouchListener((v, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                logMenuClick("Side", "Help");
                                initHelpPage();

                                v.performClick();
                            }
                            return true;
                        });

                        //Refer A Friend Button
                        referMenuCell.setOnTouchListener((v, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                logMenuClick("Side", "Refer A Friend");
                                initRefer(false);

                                v.performClick();
                            }
                            return true;
                        });

                        break;

                    // The sign-in row has its own layout; its text is filled by the generic title
                    // step below.
                    case "Sign in":
                        view = inflater.inflate(R.layout.drawer_item_signin, parent, false);
                        break;

                    // Home uses the top-row layout, orange when it is the base section.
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

                    // Logout is smaller (14 sp) and shown in capitals by the title step below.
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
                        // The event icon replaces the BCB icon in both orange and blue states
                        // while an event runs.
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
                        // The row shows the holiday's own name uppercased, so the generic title
                        // step skips "HOLIDAY" rows.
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
                    // Sets the row text from its title except for the account block and holiday
                    // rows, which set their own.
                    TextView title = (TextView) view.findViewById(R.id.title);
                    if (title != null && position < navItems.size() && !navItems.get(position).getTitle().equals("AccountInfo") && !navItems.get(position).getTitle().equals("Sign In") && !navItems.get(position).getTitle().equals("HOLIDAY")) {
                        title.setText(mNavItems.get(position).mTitle);
                    }

                    // Logout rows always read "LOGOUT".
                    if (position < navItems.size() && navItems.get(position).getTitle().equals("Logout"))
                        title.setText("LOGOUT");
                }

                // Every known title returns its own layout; unknown ones use the plain drawer
                // item.
                return view;
            }

            return ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_item, parent, false);
        }

        /**
         * Starts the syncing spinner on the account row if one has been rendered; unlike
         * clearSyncingView it does not post to the UI thread, so it must be called there.
         */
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

        /**
         * Posts to the UI thread, so sync code on any thread can hide the spinner.
         */
        public void clearSyncingView() {
            FragmentController.this.runOnUiThread(() -> {
                if (syncingView != null) {
                    syncingView.setVisibility(View.GONE);
                }
            });
        }

        /**
         * null until an AccountInfo row has been rendered, which is only when logged in.
         */
        public View getAccountView() { return accountView; }
    }
}
