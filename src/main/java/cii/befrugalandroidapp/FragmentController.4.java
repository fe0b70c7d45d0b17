package cii.befrugalandroidapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.installreferrer.api.InstallReferrerClient;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragmentController extends WrapperActivity
{

    protected NetworkController networkController;
    public Dialog loginDialog;
    public boolean autoFillOpen;
    public boolean canOpenTerms;
    boolean debounceTerms, accountNeedsPassword;
    public String webMessage;
    private boolean webSuccess;
    public CallbackManager callbackManager;
    protected GoogleSignInClient mGoogleSignInClient;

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

    public void loginVerifyAndContinue(final TextView view)
    {
        networkController.getUserAccountStatus(view.getText().toString(), () -> {
            final TextView errorText = findViewById(R.id.emailInvalidText);

            if(errorText != null)
            {
                switch (networkController.userAccountStatus)
                {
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
                    case "HasPassword":
                        findViewById(R.id.passwordContainer).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.joinNowButton)).setText("Login with Email");
                        accountNeedsPassword = false;
                        break;
                    case "NotExists":
                        errorText.setText(R.string.login_do_not_recognize);
                        errorText.setVisibility(View.VISIBLE);
                        final TextView pleaseJoinLink = findViewById(R.id.pleaseJoinLink);
                        final ViewGroup.LayoutParams params = pleaseJoinLink.getLayoutParams();
                        //noinspection UnnecessaryLocalVariable
                        final int dpInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
                        params.height = dpInPixels;
                        pleaseJoinLink.setLayoutParams(params);
                        pleaseJoinLink.setVisibility(View.VISIBLE);
                        accountNeedsPassword = false;

                        pleaseJoinLink.setOnTouchListener((v, event) -> {
                            if(event.getAction() == MotionEvent.ACTION_UP)
                            {
                                final String email = ((EditText)findViewById(R.id.emailInput)).getText().toString();
                                final Context context1   = getApplicationContext();
                                final SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(context1);
                                final SharedPreferences.Editor editor1 = prefs1.edit();
                                editor1.putString("PreviousEmail", email);
                                editor1.apply();
                                initSignup(false, false);
                                v.performClick();
                            }

                            return true;
                        });
                        break;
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

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void toggleMenuLogin(boolean loginPage)
    {
        createMenuList(!loginPage);
    }

    protected void removeAccount(String email)
    {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccounts();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PreviousEmail", "");
        editor.putString("UserEmail", "");
        editor.apply();

        if(accounts.length > 0)
        {
            ArrayList<Account> currentAccounts = ArrayUtils.toArrayList(accounts);

            for(int i = 0; i < currentAccounts.size(); i++)
            {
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

    protected void checkAutoFill(final EditText emailEdit, final EditText passwordEdit, final View remember, final TextView emailError, final View autofillOverlay)
    {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccounts();

        if(accounts.length > 0)
        {
            final ArrayList<Account> currentAccounts = ArrayUtils.toArrayList(accounts);

            for(int i = 0; i < currentAccounts.size(); )
            {
                if(!currentAccounts.get(i).type.equals("befrugal.com"))
                {
                    currentAccounts.remove(i);
                }
                else
                {
                    //See if each account has saved a password
                    final String password = am.getUserData(currentAccounts.get(i), "Pass");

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

            final Account[] finalAccounts = new Account[currentAccounts.size()];

            for(int i = 0; i < finalAccounts.length; i++)
            {
                finalAccounts[i] = currentAccounts.get(i);
            }

            if(finalAccounts.length > 0 && emailEdit != null)
            {
                final FragmentManager manager = getSupportFragmentManager();
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.bottom_up_slow, R.anim.bottom_down_slow);
                transaction.setReorderingAllowed(true);

                AutoFillFragment fragment = new AutoFillFragment(finalAccounts, am, this, emailEdit, passwordEdit, remember, emailError, autofillOverlay);
                final View fullOverlay;

                if(findViewById(R.id.bottomFragment) != null && !autoFillOpen)
                {
                    try
                    {
                        transaction.add(R.id.bottomFragment, fragment);
                        transaction.commitAllowingStateLoss();
                        autoFillOpen = true;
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
                            new Handler().postDelayed(() -> finalOverlay.setOnTouchListener((v, event) -> {
                                if (event.getAction() == MotionEvent.ACTION_UP)
                                {
                                    final Fragment fragment1 = manager.findFragmentById(R.id.bottomFragment);

                                    if(fragment1 != null)
                                    {
                                        getSupportFragmentManager().beginTransaction().remove(fragment1).commitAllowingStateLoss();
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

    protected void setTermsClick(View view, final String eventID, final int position, final int lastPageNumber, final String fileName, final String pageToRouteTo)
    {
        if(view != null)
        {
            view.setOnTouchListener((v, event) -> {
                if(event.getAction() == MotionEvent.ACTION_UP && canOpenTerms && !debounceTerms)
                {
                    debounceTerms = true;
                    final Context context   = getApplicationContext();
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Page", pageToRouteTo);
                    editor.apply();
                    initTerms(eventID, position, lastPageNumber, fileName);
                    v.performClick();
                }
                return true;
            });
        }
    }

    protected void googleSignOut()
    {
        mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> {
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        if(requestCode == 9001)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        else if(data == null || data.getBooleanExtra("FromLoginActivity", false))
        {
            if(callbackManager != null)
            {
                super.onActivityResult(requestCode, resultCode, data);
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        try
        {
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if(loginDialog != null && loginDialog.isShowing())
            {
                loginGoogle(account.getIdToken(), () -> {
                    loginDialog.dismiss();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PreviousLoginMethod", "Google");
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
                associateGoogle(account.getIdToken());
            }
        }
        catch (ApiException e)
        {
            e.printStackTrace();
        }
    }

    public String loginGoogle(final String accessToken, final Callable<Void> callback)
    {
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

                    while (eventType != XmlPullParser.END_DOCUMENT)
                    {
                        switch(eventType)
                        {
                            case XmlPullParser.START_TAG:
                                text = xpp.getName();
                                break;
                            case XmlPullParser.TEXT:
                                if(text.equals("Success"))
                                {
                                    webSuccess = Boolean.parseBoolean(xpp.getText());
                                }
                                else if(text.equals("Requires2FA"))
                                {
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
                                    final String key = xpp.getText();
                                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    final SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("QuickAssociationKey", key);
                                    editor.apply();
                                }
                                else if(text.equals("UserToken"))
                                {
                                    final String token = xpp.getText(); //Auth token from WS to link accounts
                                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    final SharedPreferences.Editor editor = prefs.edit();
                                    editor.remove("AuthCookies");
                                    editor.putString("tempUserToken", token);
                                    editor.apply();
                                    cookieMap.clear();
                                    runOnUiThread(() -> {
                                        cookieManager.removeAllCookies(b -> {
                                            quickAssociationFullPage("Google");
                                        });
                                    });
                                }
                                else if(text.equals("Message"))
                                {
                                    if(webMessage == null || !webMessage.equals("TwoFactor"))
                                    {
                                        webMessage = xpp.getText();
                                    }
                                }

                                text = "";
                                break;
                        }

                        eventType = xpp.next();
                    }

                    if(webSuccess)
                    {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        final SharedPreferences.Editor editor = prefs.edit();

                        final boolean hasLoggedInBefore = prefs.getBoolean("PreviousGoogleLogin", false);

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
                        List<String> cookiesHeader = headers.get("Set-Cookie");
                        if (cookiesHeader != null)
                        {
                            for (String cookie : cookiesHeader)
                            {
                                cookieManager.setCookie(cookieDomain, cookie);
                            }
                            editor.putString("loggedIn", "true");
                            String cookieString = "";

                            for(int i = 0; i < cookiesHeader.size(); i++)
                            {
                                cookieString = cookieString + (cookieString.isEmpty() ? cookiesHeader.get(i) : (";" + cookiesHeader.get(i)));
                            }

                            cookieMap.put("Cookie", cookieString);
                            editor.putString("AuthCookies", cookieString);
                            editor.apply();
                        }

                        context.networkController.getAccountInfoAsync(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                context.logThirdPartyLogin("google");
                                return null;
                            }
                        });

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
                            stream.close();
                            cookieConn.disconnect();
                            runOnUiThread(() -> toggleMenuLogin(false));
                            final String finMessage                = webMessage;
                            final TextView errorText               = findViewById(R.id.emailInvalidText);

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
                                runOnUiThread(() -> initParsePrevious());
                            }
                        }
                    }
                    else
                    {
                        logout(context);
                        runOnUiThread(() -> {
                            try
                            {
                                TextView errorText = findViewById(R.id.emailInvalidText);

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
        return webMessage;
    }

    /****** Associate with Third Party Methods ******/
    public void fbAssociateLaunch(final Callable<Void> callback)
    {
        if(callbackManager == null)
        {
            callbackManager = CallbackManager.Factory.create();
        }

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

        LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));
    }

    public void registerFBCallback(final CallbackManager callbackManager)
    {
        final LoginButton loginButton = findViewById(R.id.fb_login_button);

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
}
