/*
 * Runs the signup screen: each start records where the user came from, takes an email handed over
 * from the login screen, and wires the email form, the password show/hide toggle, and the
 * Facebook, Google and Apple sign-in buttons. Submitting goes through the inner SignupSession,
 * which runs in two phases. While the password section is hidden, it only asks the network
 * controller whether the email already has an account: an existing account is sent to login with
 * the email saved in preferences, and a new one reveals the password fields. Once they are
 * visible, a matching password pair is passed to signupUser, whose success callback records the
 * login method and rebuilds the menus. The fragment shares state with the controller's
 * currentPage/prevPage fields and with keys in the default SharedPreferences.
 */
package cii.befrugalandroidapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class SignupFragmentController extends MainFragment
{
    /**
     * One instance serves as the key listener of all three fields, the touch listener of the join
     * button, and the email field's text watcher, so every submit goes through the same submit()
     * and the same stored emailField.
     */
    private final SignupSession signupSession = new SignupSession();

    /**
     * The controller stays null with this constructor; onStart and onResume check it before use.
     */
    public SignupFragmentController(){}

    public SignupFragmentController(FragmentController controller)
    {
        super(R.layout.join, "Signup", controller);

        this.controller = controller;

        tag = "Signup";
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs each time the fragment comes back to the foreground, so the bottom menu and drawer
        // reflect the current sign-in state.
        if (controller != null)
        {
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        if(controller != null)
        {
            // Cleared on every start; the Facebook and email success callbacks call
            // initParsePrevious after a sign-in.
            controller.parsedPrevious = false;

            // prevPage is only overwritten when arriving from a page other than Login or Signup,
            // so switching between the two keeps the earlier page: Home → Login → Signup leaves
            // prevPage as "Home".
            if(controller.currentPage != null && !controller.currentPage.equals("Login") && !controller.currentPage.equals("Signup"))
                controller.prevPage = controller.currentPage;

            controller.currentPage = tag;

            // The handed-over email is read and removed at once, so it fills the form on this
            // start only; a later start reads null and leaves the field untouched.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());

            String email = prefs.getString("EmailFromLogin", null);

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("EmailFromLogin");
            editor.apply();

            initLoginSignup(email);

            // When arriving from Tour or Home, the drawer is built a second time after 700 ms, in
            // addition to the build in onResume.
            if(controller != null && controller.prevPage != null && (controller.prevPage.equals("Tour") || controller.prevPage.equals("Home")))
                new Handler().postDelayed(() -> controller.createMenuDrawer(), 700);

            // Runs on every start, before any Google sign-in from this screen can begin.
            controller.googleSignOut();
        }
    }

    /**
     * Does nothing without a view. The form, toggle and Facebook wiring also need the email field;
     * the bonus text, Apple button, email watcher and progress-bar removal only need the view.
     */
    private void initLoginSignup(String previousEmail)
    {
        if(getView() != null)
        {
            EditText emailField = getView().findViewById(R.id.emailInput);

            if(emailField != null)
            {
                EditText passwordField = getView().findViewById(R.id.passwordInput);
                EditText confirmPasswordField = getView().findViewById(R.id.confirmPasswordInput);

                // Only a non-empty handed-over email is filled in, focused and given the soft
                // keyboard.
                if(previousEmail != null && !previousEmail.isEmpty())
                {
                    emailField.setText(previousEmail);
                    emailField.requestFocus();

                    controller.showSoftKeyboard(emailField);
                }

                // Pressing Enter in any of the three fields reaches SignupSession.onKey and
                // submits.
                emailField.setOnKeyListener(signupSession);
                passwordField.setOnKeyListener(signupSession);
                confirmPasswordField.setOnKeyListener(signupSession);

                ImageView showHideImageView = getView().findViewById(R.id.showHideImage);

                // The password field's input type is the toggle state. Plain TYPE_CLASS_TEXT means
                // visible, so both fields are masked and eye_open is shown; any other type makes
                // both fields plain text and shows eye_closed. The confirm field always follows
                // the password field, whatever its own type.
                showHideImageView.setOnTouchListener((v, event) ->
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        if(passwordField.getInputType() == InputType.TYPE_CLASS_TEXT)
                        {
                            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            // Puts the cursor back at the end of the text after the type change.
                            passwordField.setSelection(passwordField.length());

                            confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            confirmPasswordField.setSelection(confirmPasswordField.length());

                            showHideImageView.setImageResource(R.mipmap.eye_open);
                        }
                        else
                        {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                            passwordField.setSelection(passwordField.length());

                            confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
                            confirmPasswordField.setSelection(confirmPasswordField.length());

                            showHideImageView.setImageResource(R.mipmap.eye_closed);
                        }
                    }

                    // performClick runs for every touch event, not only ACTION_UP, and returning
                    // true consumes the whole gesture.
                    v.performClick();

                    return true;
                });

                // init Facebook login
                LoginButton loginButton = getView().findViewById(R.id.fb_login_button);

                if (loginButton != null)
                {
                    // Asks Facebook for the email permission only.
                    loginButton.setPermissions("email");

                    // Callback registration
                    loginButton.registerCallback(controller.callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult)
                        {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                            // The same TextView shows email-format errors, so Facebook errors and
                            // validation messages share one line.
                            TextView errorInfo = getView().findViewById(R.id.emailInvalidText);

                            // Passes the Facebook access-token string to the network controller.
                            // Its success callback stores "FB" as the previous login method, then
                            // rebuilds the menu list and drawer before initParsePrevious; the
                            // callback type needs a return value, so it returns null.
                            controller.networkController.loginFacebook(prefs, loginResult.getAccessToken().getToken(), errorInfo, () -> {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("PreviousLoginMethod", "FB");
                                editor.apply();

                                controller.createMenuList(true);
                                controller.createMenuDrawer();
                                controller.initParsePrevious();

                                return null;
                            });
                        }

                        @Override
                        public void onCancel() {}

                        @Override
                        public void onError(FacebookException exception)
                        {
                            TextView errorInfo = getView().findViewById(R.id.emailInvalidText);
                            errorInfo.setText(R.string.facebook_error_join);
                            errorInfo.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            TextView bonusInfo = getView().findViewById(R.id.bonusText);

            // The join button, login, terms, privacy and bonus-terms links, and the Google button
            // are wired only inside this callback, so they stay inert until the network controller
            // invokes it.
            controller.networkController.setSignupBonus(bonusInfo, "Get a ", " Bonus!", () -> {
                View joinNowButton = getView().findViewById(R.id.joinNowButton);

                // Without a join button, none of the links or the Google button gets a listener.
                if (joinNowButton != null)
                {
                    joinNowButton.setOnTouchListener(signupSession);

                    getView().findViewById(R.id.loginLink).setOnTouchListener((view, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            // Switches to the login screen; each link acts on ACTION_UP and
                            // consumes all other events.
                            controller.initLoginReplace(false);

                            view.performClick();
                        }

                        return true;
                    });

                    getView().findViewById(R.id.termsLink).setOnTouchListener((view, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            // Opens a page under helpBaseUrl through the controller's simple web
                            // screen.
                            controller.initSimpleWeb(controller.helpBaseUrl + "/termsandconditions/");

                            view.performClick();
                        }

                        return true;
                    });

                    getView().findViewById(R.id.privacyLink).setOnTouchListener((view, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            controller.initSimpleWeb(controller.helpBaseUrl + "/privacypolicy/");

                            view.performClick();
                        }

                        return true;
                    });

                    // Both bonus-terms links are optional in the layout, and each opens the terms
                    // page at its bonuses anchor.
                    View bonusTermsLink = getView().findViewById(R.id.bonusTermsLink);

                    if (bonusTermsLink != null) {
                        bonusTermsLink.setOnTouchListener((view, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                controller.initSimpleWeb(controller.helpBaseUrl + "/termsandconditions/#bonuses-vscroll");

                                view.performClick();
                            }

                            return true;
                        });
                    }

                    View bonusTermsLinkFirst = getView().findViewById(R.id.bonusTermsLinkFirst);

                    if (bonusTermsLinkFirst != null) {
                        bonusTermsLinkFirst.setOnTouchListener((view, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                controller.initSimpleWeb(controller.helpBaseUrl + "/termsandconditions/#bonuses-vscroll");

                                view.performClick();
                            }

                            return true;
                        });
                    }

                    RelativeLayout googleButton = getView().findViewById(R.id.google_sign_in_button);
                    googleButton.setOnClickListener(view -> {
                        // Starts Google sign-in with RC_SIGN_IN on the controller activity, so the
                        // result arrives there rather than in this fragment.
                        Intent signInIntent = controller.mGoogleSignInClient.getSignInIntent();

                        controller.startActivityForResult(signInIntent, controller.RC_SIGN_IN);
                    });
                }

                return null;
            });

            RelativeLayout appleButton = getView().findViewById(R.id.apple_sign_in_button);

            // The Apple button is optional, and the whole Apple flow is handled by
            // networkController.loginApple.
            if(appleButton != null)
            {
                appleButton.setOnClickListener(view -> {
                    controller.networkController.loginApple();
                });
            }

            if (emailField != null) {
                // Any edit to the email hides the invalid-email line, including one left by a
                // Facebook error.
                emailField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        TextView emailInvalidText = (TextView) getView().findViewById(R.id.emailInvalidText);

                        if (emailInvalidText != null)
                            emailInvalidText.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });
            }

            // Runs right after the wiring is scheduled, so the progress bar may disappear before
            // the bonus callback has run.
            controller.removeMasterProgBar();
        }
    }

    /**
     * Submits the signup form and watches the email field after the password section is revealed.
     * oldEmailInput and currentEmailInput hold the text before and after each edit, and emailField
     * is the field found by the most recent submit().
     */
    class SignupSession implements View.OnTouchListener, View.OnKeyListener, TextWatcher
    {
        String currentEmailInput = "";
        String oldEmailInput = "";
        EditText emailField = null;

        /**
         * Reads the email and goes no further when it is empty or fails
         * controller.testEmailFormat; in that case it shows the invalid-email line. The visibility
         * of the password container picks the phase.
         */
        private void submit()
        {
            if(getView() != null)
            {
                emailField = (EditText) getView().findViewById(R.id.emailInput);

                if (emailField != null)
                {
                    EditText passwordField = getView().findViewById(R.id.passwordInput);
                    EditText confirmPasswordField = getView().findViewById(R.id.confirmPasswordInput);
                    View passwordLayout = getView().findViewById(R.id.passwordContainer);

                    String email = emailField.getText().toString();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());

                    if (!email.isEmpty() && controller.testEmailFormat(email))
                    {
                        // Phase one: with the password section hidden, only the account check
                        // runs.
                        if (passwordLayout.getVisibility() == View.GONE) {
                            // Both callbacks post their UI work with runOnUiThread, and exceptions
                            // there are only printed. An existing account stops the email watcher,
                            // stores PreviousEmail and FromJoin=true for the login screen, and
                            // switches to login; a new account goes to the second callback.
                            controller.networkController.isExistingUser(email, prefs, () -> {
                                controller.runOnUiThread(() -> {
                                    try {
                                        emailField.removeTextChangedListener(signupSession);

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("PreviousEmail", email);
                                        editor.putBoolean("FromJoin", true);
                                        editor.apply();

                                        controller.initLoginReplace(false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });

                                return null;
                            }, () -> {
                                controller.runOnUiThread(() -> {
                                    try {
                                        // Reveals the password pair and relabels the button, so
                                        // the next submit takes the second branch.
                                        passwordLayout.setVisibility(View.VISIBLE);
                                        confirmPasswordField.setVisibility(View.VISIBLE);

                                        TextView joinNowButton = getView().findViewById(R.id.joinNowButton);
                                        joinNowButton.setText("Join Now");

                                        // From here on, edits to the email hide the invalid-email
                                        // and please-join lines through this watcher.
                                        if (emailField != null)
                                            emailField.addTextChangedListener(signupSession);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });

                                return null;
                            });
                        } else {
                            // Phase two: both passwords are read before the account check is made
                            // again.
                            String password = passwordField.getText().toString();
                            String confirmPassword = confirmPasswordField.getText().toString();

                            // The new-account callback is null here, so this call only acts when
                            // the email turns out to belong to an existing account.
                            controller.networkController.isExistingUser(email, prefs, () -> {
                                controller.runOnUiThread(() -> {
                                    try {
                                        emailField.removeTextChangedListener(signupSession);

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("PreviousEmail", email);
                                        editor.putBoolean("FromJoin", true);
                                        editor.apply();

                                        controller.initLoginReplace(false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });

                                return null;
                            }, null);

                            // If either password is empty, nothing happens and no message is
                            // shown.
                            if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(confirmPassword))
                            {
                                TextView errorInfo = getView().findViewById(R.id.emailInvalidText);

                                if (!password.equals(confirmPassword)) {
                                    errorInfo.setVisibility(View.VISIBLE);
                                    errorInfo.setText(R.string.login_password_noMatch);
                                } else {
                                    // On success, the callback starts an install-referrer
                                    // connection with the controller as listener, checks for final
                                    // onboarding, stores "Email" as the previous login method,
                                    // then rebuilds the menus and calls initParsePrevious.
                                    controller.networkController.signupUser(email, password, confirmPassword, prefs, errorInfo.getContext(), errorInfo, () -> {
                                        controller.mReferrerClient = InstallReferrerClient.newBuilder(emailField.getContext()).build();
                                        controller.mReferrerClient.startConnection(controller);

                                        controller.checkShouldShowFinalOnboarding();

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("PreviousLoginMethod", "Email");
                                        editor.apply();
                                        controller.createMenuList(true);
                                        controller.createMenuDrawer();
                                        controller.initParsePrevious();

                                        return null;
                                    });
                                }
                            }
                        }
                    } else {
                        getView().findViewById(R.id.emailInvalidText).setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Submits only on ACTION_UP; every touch is consumed because it returns true.
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                System.out.println("SUBMIT?");
                submit();

                v.performClick();
            }

            return true;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Only ACTION_DOWN counts, so one Enter press submits once rather than on both down
            // and up.
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                submit();
            }

            // Returning false lets the field still handle the key normally.
            return false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            oldEmailInput = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            currentEmailInput = s.toString();

            if(getView() != null) {
                TextView joinEmailInvalid = (TextView) getView().findViewById(R.id.emailInvalidText);

                if (joinEmailInvalid != null)
                    joinEmailInvalid.setVisibility(View.INVISIBLE);

                TextView pleaseJoinLink = (TextView) getView().findViewById(R.id.pleaseJoinLink);

                if (pleaseJoinLink != null)
                    pleaseJoinLink.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // The watcher is removed and added again on the stored field only when the text
            // actually differs from its previous value.
            if(!oldEmailInput.equals(currentEmailInput))
            {
                if(emailField != null)
                {
                    emailField.removeTextChangedListener(this);
                    emailField.addTextChangedListener(this);
                }
            }
        }
    }
}
