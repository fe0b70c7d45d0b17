/*
 * Runs the login screen: it picks a layout, wires email/password, Facebook, Google and Apple
 * sign-in, and starts the email login flow. The constructor reads the stored PreviousLoginMethod
 * and picks the compressed layout if one is set. onStart records the page and calls
 * initLoginScreen, which hands the stored email and the one-shot FromJoin flag to initLoginPage.
 * initLoginPage points its local view references at either the "Login" or the "Add" copy of each
 * control, so that only the previously used method stays on top. loginPressed then runs a staged
 * flow: it checks the email format, then the account status, then submits the password. State
 * passes through default SharedPreferences keys and the shared controller's fields.
 */
package cii.befrugalandroidapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.Objects;

import lucifer.org.snackbartest.MySnack;

/**
 * Screen fragment whose behaviour hangs on the shared FragmentController; most actions, network
 * calls and navigation are delegated to it.
 */
public class LoginFragmentController extends MainFragment {

    String existingEmail = null;

    /**
     * Public no-argument constructor, which the Android framework needs to re-create fragments. An
     * instance built this way has no controller set, which is why onStart and onResume check
     * controller for null.
     */
    public LoginFragmentController() {
    }

    public LoginFragmentController(FragmentController controller) {
        super(R.layout.join_login,"Login", controller);
        this.controller = controller;
        // Any stored PreviousLoginMethod, whatever its value, selects the compressed layout and
        // overrides the layout passed to super; with no stored method the full join_login layout
        // is kept.
        String prevLoginMethod = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).getString("PreviousLoginMethod", null);
        if (prevLoginMethod != null) {
            this.layoutId = R.layout.join_login_compressed;
        }
        else this.layoutId = R.layout.join_login;

        this.tag = "Login";
        // clickedAccountBottom is consumed once: it redirects baseTag to "MyAccount" and is
        // cleared so the next construction doesn't repeat it.
        if (this.controller.clickedAccountBottom) {
            this.controller.baseTag = "MyAccount";
            this.controller.clickedAccountBottom = false;
        }
        this.controller.autoFillOpen = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped when the fragment was re-created without a controller or no page has been
        // recorded yet.
        if ((this.controller != null) && (this.controller.currentPage != null)) {
            this.controller.parsedPrevious = false;
            // prevPage keeps the last page outside Login and SignUp, so switching between those
            // two screens doesn't overwrite the page to return to. For example, Home → Login →
            // SignUp → Login leaves prevPage as Home.
            if (!this.controller.currentPage.equals("Login") && (!this.controller.currentPage.equals("SignUp"))) {
                this.controller.prevPage = this.controller.currentPage;
            }
            this.controller.currentPage = this.tag;
            this.initLoginScreen();
            // The password-reset notice is a one-shot flag: it is cleared before the snackbar is
            // shown, so it appears only on the first start after it was set.
            if (this.controller.passResetToast) {
                this.controller.passResetToast = false;
                this.passResetNotif();
            }
            // Any Google session is signed out each time the login screen starts, so the Google
            // button begins from a fresh sign-in.
            this.controller.googleSignOut();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Menu and drawer are refreshed on every resume, since login state may have changed while
        // the fragment was in the background.
        if (this.controller != null) {
            this.controller.updateBottomMenu();
            this.controller.createMenuDrawer();
        }
    }

    /**
     * Reads the last used email and the FromJoin flag, then builds the page without requesting
     * focus.
     */
    public void initLoginScreen() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        String email = preferences.getString("PreviousEmail", null);
        boolean fromJoin = preferences.getBoolean("FromJoin", false);
        // FromJoin is removed right after reading, so the "account exists" message shows only on
        // the first load after the join screen set it.
        if (fromJoin) {
            SharedPreferences.Editor PEdit = preferences.edit();
            PEdit.remove("FromJoin");
            PEdit.apply();
        }
        this.initLoginPage(email, fromJoin, false);
    }

    /*
    Sets up the login page: optionally prefills the email and focuses the email field,
    and moves the fields of login methods other than the previous one into the additional options.
     */
    private void initLoginPage(String email, boolean fromJoin, boolean setFocus) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        String prevLoginMethod = preferences.getString("PreviousLoginMethod", null);
        // With a previous login method, the other methods are shown under additional options.
        if (prevLoginMethod != null) {
            // The toggle is wired only when a previous method exists and the view and button are
            // present; otherwise the additional options stay as the layout defines them.
            if (this.getView() != null) {
                View addlBtn = this.getView().findViewById(R.id.additionalOptions);
                if (addlBtn != null) {
                    addlBtn.setVisibility(View.VISIBLE);
                    addlBtn.setOnTouchListener((v, event) -> {

                        // Each release flips the container between GONE and VISIBLE and switches
                        // the caption's trailing sign to match ('+' when collapsed, '-' when
                        // open).
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            View additionalOptions = this.getView().findViewById(R.id.additionalOptionsContainer);
                            TextView buttonCaption = this.getView().findViewById(R.id.additionalLoginOptionsText);
                            if (additionalOptions != null) {
                                if (additionalOptions.getVisibility() == View.GONE) {
                                    additionalOptions.setVisibility(View.VISIBLE);
                                    buttonCaption.setText("Additional login options -");
                                }
                                else {
                                    additionalOptions.setVisibility(View.GONE);
                                    buttonCaption.setText("Additional login options +");
                                }
                            }
                        }
                        v.performClick();
                        // Returning true consumes the whole touch sequence, so the view's own
                        // click handling doesn't also run.
                        return true;
                    });
                }
            }
        }
        // Without a view there is nothing to wire. The master progress bar is still removed here,
        // just as it is on the normal path at the end.
        if (this.getView() == null) {
            this.controller.removeMasterProgBar();
            return;
        }
        // These start as the "Login" copies of each control; the blocks below may repoint them to
        // the "Add" copies in the additional options container.
        EditText emailOfAcc = this.getView().findViewById(R.id.emailInputLogin);
        View passwordContainer = this.getView().findViewById(R.id.passwordContainerLogin);
        EditText passwordInput = this.getView().findViewById(R.id.passwordInputLogin);
        View loginButton = this.getView().findViewById(R.id.loginButtonLogin);
        ImageView showHideImg = this.getView().findViewById(R.id.showHideImageLogin);
        LoginButton facebookLoginButton = this.getView().findViewById(R.id.fb_login_button_login);
        RelativeLayout googleSignInButton = this.getView().findViewById(R.id.google_sign_in_button_login);
        RelativeLayout appleSignInButton = this.getView().findViewById(R.id.apple_sign_in_button_login);
        TextView emailInvalidText = this.getView().findViewById(R.id.emailInvalidTextLogin);
        TextView pleaseJoinLink = this.getView().findViewById(R.id.pleaseJoinLinkLogin);
        View forgotPasswordLink = this.getView().findViewById(R.id.forgotPasswordLogin);
        // All wiring below depends on the layout containing loginButtonLogin; if it is absent,
        // only the progress bar is removed.
        if (loginButton != null) {
            // When the previous method is set and isn't Email, the email/password block moves into
            // the additional options. For example, with "Google" stored, emailOfAcc becomes
            // emailInputAdd and the Login email container is hidden.
            if (!((prevLoginMethod == null) || prevLoginMethod.equals("Email"))) {
                // Make these point to add, not login objects
                emailOfAcc = this.getView().findViewById(R.id.emailInputAdd);
                View emailContainer = this.getView().findViewById(R.id.emailLoginContainerLogin);
                if (emailContainer != null) {
                    emailContainer.setVisibility(View.GONE);
                }
                emailContainer = this.getView().findViewById(R.id.emailLoginContainerAdd);
                if (emailContainer != null) {
                    emailContainer.setVisibility(View.VISIBLE);
                }
                passwordContainer = this.getView().findViewById(R.id.passwordContainerAdd);
                passwordInput = this.getView().findViewById(R.id.passwordInputAdd);
                loginButton = this.getView().findViewById(R.id.loginButtonAdd);
                emailInvalidText = this.getView().findViewById(R.id.emailInvalidTextAdd);
                pleaseJoinLink = this.getView().findViewById(R.id.pleaseJoinLinkAdd);
                showHideImg = this.getView().findViewById(R.id.showHideImageAdd);

                if (forgotPasswordLink != null) {
                    forgotPasswordLink.setVisibility(View.GONE);
                }
                forgotPasswordLink = this.getView().findViewById(R.id.forgotPasswordAdd);
                if (forgotPasswordLink != null) {
                    forgotPasswordLink.setVisibility(View.VISIBLE);
                }
            }
            // Same swap for Facebook: unless Facebook was the previous method (or none is stored),
            // the Facebook button used is the one in the additional options.
            if (!((prevLoginMethod == null) || prevLoginMethod.equals("FB"))) {
                facebookLoginButton = this.getView().findViewById(R.id.fb_login_button_add);
                View fbContainer = this.getView().findViewById(R.id.fbContainerLogin);
                if (fbContainer != null) {
                    fbContainer.setVisibility(View.GONE);
                }
                fbContainer = this.getView().findViewById(R.id.fbContainerAdd);
                if (fbContainer != null) {
                    fbContainer.setVisibility(View.VISIBLE);
                }
            }
            // Unlike the email and Facebook blocks, this swap also requires the Login copy of the
            // Google button to exist, because that copy is hidden before the reference is
            // replaced.
            if ((prevLoginMethod != null) && !(prevLoginMethod.equals("Google")) && googleSignInButton != null) {
                googleSignInButton.setVisibility(View.GONE);
                // Make these point to add, not login objects
                googleSignInButton = this.getView().findViewById(R.id.google_sign_in_button_add);
                if (googleSignInButton != null) {
                    googleSignInButton.setVisibility(View.VISIBLE);
                }
            }
            // Apple follows the Google pattern: the top button is hidden and the
            // additional-options copy is shown and wired instead.
            if ((prevLoginMethod != null) && !(prevLoginMethod.equals("Apple")) && appleSignInButton != null) {
                appleSignInButton.setVisibility(View.GONE);
                // Make these point to add, not login objects

                appleSignInButton = this.getView().findViewById(R.id.apple_sign_in_button_add);
                if (appleSignInButton != null) {
                    appleSignInButton.setVisibility(View.VISIBLE);
                }
            }

            /*
            Prefill the email; when coming from join, tell the user the account already exists.
             */
            if (!((email == null) || email.isEmpty()) && emailOfAcc != null) {
                if (fromJoin) {
                    if (emailInvalidText != null) {
                        emailInvalidText.setText(R.string.login_account_exists);
                        emailInvalidText.setVisibility(View.VISIBLE);
                    }
                }
                emailOfAcc.setText(email);
            }
            if (emailOfAcc != null) {
                // Local copies are taken because the lambdas below can only capture effectively
                // final variables, and these references may have been reassigned above.
                EditText finalEmailOfAcc = emailOfAcc;
                EditText finalPasswordInput = passwordInput;
                View finalPasswordContainerView = passwordContainer;
                TextView finalEmailInvalidText = emailInvalidText;
                // The listener returns false even after submitting, so the Enter key event still
                // reaches the field's default handling.
                emailOfAcc.setOnKeyListener((v, keyCode, event) -> {
                    // Enter key submits the login
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        loginPressed(finalEmailOfAcc, finalPasswordInput, finalPasswordContainerView, finalEmailInvalidText);
                    }
                    return false;
                });
                // On focus, a password-credential request goes to the Google Play services
                // Credentials API. A credential without an account type is a saved email/password
                // pair: it is filled in, the password field is shown and login is submitted at
                // once. A Google account type starts a silent Google sign-in instead.
                emailOfAcc.setOnFocusChangeListener((emailFld, hasFocus) -> {
                    if (hasFocus) {
                        CredentialRequest credentialRequest = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();
                        Credentials.getClient(this.controller).request(credentialRequest).addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                // requireNonNull throws if a successful task carries a null result
                                // rather than letting a null response pass on.
                                CredentialRequestResponse response = Objects.requireNonNull(task.getResult());
                                Credential credential = response.getCredential();
                                String accountType = credential.getAccountType();
                                if (accountType == null) {
                                    finalEmailOfAcc.setText(credential.getId());
                                    finalPasswordInput.setText(credential.getPassword());
                                    finalPasswordInput.setVisibility(View.VISIBLE);
                                    finalPasswordContainerView.setVisibility(View.VISIBLE);
                                    loginPressed(finalEmailOfAcc, finalPasswordInput, finalPasswordContainerView, finalEmailInvalidText);
                                } else if (accountType.equals("https://accounts.google.com")) {
                                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
                                    GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this.controller, gso);
                                    googleSignInClient.silentSignIn();
                                }
                            }
                        });
                    }
                });

                if (setFocus) {
                    emailOfAcc.requestFocus();
                }

                TextView finalPleaseJoinLink = pleaseJoinLink;
                // Detects a real change to the email by comparing the text captured before the
                // edit with the text after it.
                emailOfAcc.addTextChangedListener(new TextWatcher() {
                    String emailPrev = "";

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        emailPrev = finalEmailOfAcc.getText().toString();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Any edit clears the error message and the join prompt left by the
                        // previous attempt.
                        finalEmailInvalidText.setVisibility(View.GONE);
                        if (finalPleaseJoinLink != null) {
                            finalPleaseJoinLink.setVisibility(View.GONE);
                        }
                        String emailPost = finalEmailOfAcc.getText().toString();
                        if (email != null && LoginFragmentController.this.controller.networkController.validateEmail(emailPrev)) {
                            finalEmailInvalidText.setVisibility(View.GONE);
                        }
                        if (!emailPost.equals(emailPrev)) {
                            if (finalPasswordContainerView != null && finalPasswordContainerView.getVisibility() == View.VISIBLE) {
                                finalPasswordContainerView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

            // Enter in the password field submits with the same four views as the email field.
            if (passwordInput != null) {
                EditText finalEmailOfAcc = emailOfAcc;
                EditText finalPasswordInput = passwordInput;
                View finalPasswordContainerView = passwordContainer;
                TextView finalEmailInvalidText = emailInvalidText;
                passwordInput.setOnKeyListener((v, keyCode, event) -> {
                    // Enter key submits the login
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        loginPressed(finalEmailOfAcc, finalPasswordInput, finalPasswordContainerView, finalEmailInvalidText);
                    }
                    return false;
                });
            }
            // Tapping the eye icon switches between visible and masked password text; it acts on
            // release only.
            if (showHideImg != null) {
                // These are made final references to allow use in lambda, which must be the case.
                EditText finalPasswordInput = passwordInput;
                ImageView finalShowHideImg = showHideImg;
                showHideImg.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Only an input type of exactly TYPE_CLASS_TEXT counts as visible. Any
                        // other type, including the masked type set here, takes the else branch
                        // and becomes visible, so the first tap on a masked field reveals it.
                        if (finalPasswordInput.getInputType() == InputType.TYPE_CLASS_TEXT) {
                            finalPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            // Changing the input type resets the cursor, so it is moved back to
                            // the end of the text.
                            finalPasswordInput.setSelection(finalPasswordInput.length());
                            finalShowHideImg.setImageResource(R.mipmap.eye_open);
                        } else {
                            finalPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                            finalPasswordInput.setSelection(finalPasswordInput.length());
                            finalShowHideImg.setImageResource(R.mipmap.eye_closed);
                        }
                    }
                    v.performClick();
                    return true;
                });
            }
            if (facebookLoginButton != null) {
                // Only the email permission is requested. Results arrive through the controller's
                // callbackManager, so the hosting activity must pass activity results to it.
                facebookLoginButton.setPermissions("email");
                TextView finalEmailInvalidText = emailInvalidText;
                facebookLoginButton.registerCallback(this.controller.callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The error view is looked up as the Login copy here, whichever copy the
                        // rest of the page is using.
                        TextView emailInvalidText = LoginFragmentController.this.getView().findViewById(R.id.emailInvalidTextLogin);
                        LoginFragmentController.this.controller.networkController.loginFacebook(
                            preferences, loginResult.getAccessToken().getToken(), emailInvalidText,
                                () -> {
                                    // Storing "FB" makes later constructions use the compressed
                                    // layout and keep Facebook as the top option.
                                    SharedPreferences.Editor PEdit = preferences.edit();
                                    PEdit.putString("PreviousLoginMethod", "FB");
                                    PEdit.apply();
                                    LoginFragmentController.this.controller.accountNeedsPassword = false;
                                    // Menu rebuild and previous-page parsing are posted to the UI
                                    // thread because they touch views.
                                    LoginFragmentController.this.controller.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoginFragmentController.this.controller.createMenuList(true);
                                            LoginFragmentController.this.controller.createMenuDrawer();
                                            LoginFragmentController.this.controller.initParsePrevious();
                                        }
                                    });
                                    return null;
                                }
                        );
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // Facebook errors show in whichever error text (Login or Add copy) was
                        // chosen for this page.
                        finalEmailInvalidText.setText(R.string.facebook_error_join);
                        finalEmailInvalidText.setVisibility(View.VISIBLE);
                    }
                });
            }

            if (appleSignInButton != null) {
                appleSignInButton.setOnClickListener(v -> {
                    this.controller.networkController.loginApple();
                });
            }

            if (loginButton != null) {
                EditText finalEmailOfAcc = emailOfAcc;
                EditText finalPasswordInput = passwordInput;
                View finalPasswordContainer = passwordContainer;
                TextView finalEmailInvalidText = emailInvalidText;
                // Login fires only on finger release; returning true consumes the other touch
                // events.
                loginButton.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        loginPressed(finalEmailOfAcc, finalPasswordInput, finalPasswordContainer, finalEmailInvalidText);
                        v.performClick();
                    }
                    return true;
                });
            }

            View joinLink = this.getView().findViewById(R.id.joinLinkLogin);
            if (joinLink != null) {
                // Opens the sign-up page in place of this one.
                joinLink.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        this.controller.initSignupReplace(false);
                        v.performClick();
                    }
                    return true;
                });
            }
            this.getView().findViewById(R.id.privacyLinkLogin).setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The privacy policy opens in the in-app web view under the controller's help
                    // base URL.
                    this.controller.initSimpleWeb(this.controller.helpBaseUrl + "/privacypolicy/");
                    v.performClick();
                }
                return true;
            });

            if (pleaseJoinLink != null) {
                pleaseJoinLink.setOnTouchListener((v, event) -> {
                    // Saves what was typed under EmailFromLogin so the join page can prefill it.
                    // The text is read from emailInputLogin, the Login copy, even when the page
                    // uses the Add copy.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Hand the entered email over to the join page
                        String emailEntry = ((EditText) this.getView().findViewById(R.id.emailInputLogin)).getText().toString();
                        SharedPreferences.Editor PEdit = preferences.edit();
                        PEdit.putString("EmailFromLogin", emailEntry);
                        PEdit.apply();
                        this.controller.initSignupReplace(false);
                        v.performClick();
                    }
                    return true;
                });
            }

            if (googleSignInButton != null) {
                googleSignInButton.setOnClickListener(v -> {
                    // Starts Google's sign-in activity. The result comes back to the controller's
                    // activity with the RC_SIGN_IN request code, not to this fragment.
                    Intent signInIntent = this.controller.mGoogleSignInClient.getSignInIntent();
                    this.controller.startActivityForResult(signInIntent, this.controller.RC_SIGN_IN);
                });
            }

            if (forgotPasswordLink != null) {
                forgotPasswordLink.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Password reset is done in a web page, not in the app.
                        this.controller.initSimpleWeb(this.controller.accountBaseUrl + "/member/forgot-password?sourceapp=BeFrugalAndroid");
                        v.performClick();
                    }
                    return true;
                });
            }

            // Check for autofill after a short delay
            EditText finalEmailOfAcc = emailOfAcc;
            EditText finalPasswordInput = passwordInput;
            View finalPasswordContainer = passwordContainer;
            new Handler().postDelayed(() -> {
                if (this.getView() != null) {
                    this.controller.checkAutoFill(finalEmailOfAcc, finalPasswordInput, finalPasswordContainer, (TextView) this.getView().findViewById(R.id.emailInvalidTextLogin), this.getView().findViewById(R.id.overlayLogin));
                }
            }, 1000);
        }
        // Reached only when the view exists, so the progress bar is removed once per setup either
        // way.
        this.controller.removeMasterProgBar();
    }


    /**
     * Staged login: a bad email format shows an error without any network call; with the password
     * field hidden it asks the server for the account status; with it visible it submits the email
     * and password. The password field's visibility decides between the last two stages.
     */
    private void loginPressed(EditText emailOfAcc, EditText passwordInput, View passwordContainerView, TextView emailInvalidText) {
        if (emailOfAcc != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
            String email = emailOfAcc.getText().toString();
            // Failure  #1) Invalid email, no network call
            if (!this.controller.testEmailFormat(email)) {
                emailInvalidText.setVisibility(View.VISIBLE);
            } else if (!email.isEmpty() && (passwordContainerView.getVisibility() != View.VISIBLE)) {
                // Password field not shown yet: check the account status of the email
                this.controller.networkController.getUserAccountStatus(email, () -> {
                    switch (this.controller.networkController.userAccountStatus) {
                        // An unknown email gets the "not recognized" message and the join link.
                        case "NotExists":
                            // Need to tell the user they need to sign up
                            emailInvalidText.setText(R.string.login_do_not_recognize);
                            emailInvalidText.setVisibility(View.VISIBLE);
                            this.controller.accountNeedsPassword = false;
                            // show them the join link
                            if (this.getView() != null) {
                                TextView pleaseJoinLink = this.getView().findViewById(R.id.pleaseJoinLinkLogin);
                                ViewGroup.LayoutParams params = pleaseJoinLink.getLayoutParams();
                                // The join link's height is set to 20dp, converted to pixels for
                                // the screen; for example, at a display density of 2.0 this gives
                                // 40 pixels.
                                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.controller.getResources().getDisplayMetrics());
                                pleaseJoinLink.setLayoutParams(params);
                                pleaseJoinLink.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "NeedsPassword":
                            // An account that has no password is fetched by email, and on
                            // completion it is marked as needing a password and Email is stored as
                            // the previous method. The menu rebuild is then posted to the UI
                            // thread.
                            this.controller.networkController.getAccountFromEmail(email, preferences, () -> {
                                this.controller.accountNeedsPassword = true;
                                SharedPreferences.Editor PEdit = preferences.edit();
                                PEdit.putString("PreviousLoginMethod", "Email");
                                PEdit.apply();
                                this.controller.runOnUiThread(() -> {
                                    this.controller.createMenuList(true);
                                    this.controller.createMenuDrawer();
                                    this.controller.initParsePrevious();
                                });
                                return null;
                            });

                            break;
                        // An account with a password gets the password field shown and the button
                        // caption set to "Login"; the next press takes the password branch below.
                        case "HasPassword":
                            // Second field for password appears
                            passwordContainerView.setVisibility(View.VISIBLE);
                            this.controller.accountNeedsPassword = false;
                            // loginButtonLogin is cast to Button; if it isn't one, the exception
                            // path sets the caption on the Add copy instead.
                            try {
                                if (this.getView() != null) {
                                    ((Button) this.getView().findViewById(R.id.loginButtonLogin)).setText("Login");
                                }
                            } catch (ClassCastException e) {
                                // this means you are in the add field with a TextView instead of a button
                                if (this.getView() != null) {
                                    TextView addLogin = this.getView().findViewById(R.id.loginButtonAdd);
                                    if (addLogin != null) {
                                        addLogin.setText("Login");
                                    }
                                }
                            }
                            break;
                    }
                    return null;
                });
                // Password field is showing, so log in with it
            } else if (!email.isEmpty() && (passwordContainerView.getVisibility() == View.VISIBLE)) {
                // The password is submitted with the email. On success the account status is
                // fetched again, and only after that is Email recorded as the previous method, the
                // menus rebuilt, the keyboard hidden and the previous page restored.
                String password = passwordInput.getText().toString();
                this.controller.networkController.loginUser(email, password, preferences, null, null,
                        false, null, emailInvalidText,
                        () -> {
                            this.controller.networkController.getUserAccountStatus(email, () -> {
                                SharedPreferences.Editor PEdit = preferences.edit();
                                PEdit.putString("PreviousLoginMethod", "Email");
                                PEdit.apply();
                                this.controller.accountNeedsPassword = false;
                                this.controller.createMenuList(true);
                                this.controller.createMenuDrawer();
                                this.controller.hideSoftKeyboard();
                                this.controller.initParsePrevious();
                                return null;
                            });
                            return null;
                        });
            }
        }
    }

    protected void passResetNotif() {
        // Shows a five-second snackbar confirming that the password was reset; onStart calls it
        // when the controller's passResetToast flag is set.
        new MySnack.SnackBuilder(this.controller).setText("Your password has been reset").
                setTextColor("#2196F3").setTextSize(14).setBgColor("#DFDFDF").setDurationInSeconds(5).setActionBtnColor("#2196F3").build();
    }
}
