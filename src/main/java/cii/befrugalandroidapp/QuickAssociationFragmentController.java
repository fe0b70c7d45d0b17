/*
 * Shows a full-page login that links an existing account to the affiliate network given at
 * construction. onStart records page history on the shared controller and calls
 * quickAssociationFullPage. That method flags the network controller, fetches account info
 * asynchronously, and then, on the UI thread, fills in the message and email, reveals the
 * external-provider buttons the account has, and wires every login control. The email/password and
 * Facebook paths finish by calling callQuickAssociate with this fragment's affiliateNetwork.
 * loginSubmitAssociateFullPage checks the email and password fields and picks one of four
 * outcomes: an error, a status lookup, a second error, or a login.
 */
package cii.befrugalandroidapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickAssociationFragmentController extends MainFragment {

    /**
     * Network name inserted into the on-screen message and passed to every callQuickAssociate
     * call.
     */
    String affiliateNetwork;

    /**
     * Leaves controller null, so onStart and onResume skip all their work; Android needs a public
     * no-argument constructor to recreate fragments.
     */
    public QuickAssociationFragmentController() {}

    public QuickAssociationFragmentController(FragmentController c, String affiliateNetwork) {
        this.controller = c;
        this.affiliateNetwork = affiliateNetwork;
        this.layoutId = R.layout.quick_associate_full_page;
    }

    @Override
    public void onResume() {
        // Runs each time the fragment becomes visible again, so the bottom menu and drawer are
        // rebuilt to match the current login state.
        super.onResume();

        if( this.controller != null) {
            this.controller.updateBottomMenu();
            this.controller.createMenuDrawer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        System.out.println("CONTROLLER HERE: "+this.controller);

        if( this.controller != null) {
            // prevPage must be copied before currentPage is overwritten with this fragment's tag,
            // or the previous page would be lost.
            this.controller.prevPage = this.controller.currentPage;
            this.controller.currentPage = this.tag;
            System.out.println("CURRENT PAGE HERE: "+this.controller.currentPage);

            this.quickAssociationFullPage();
        }
    }

    protected void quickAssociationFullPage() {
        // Set before the account fetch starts, so the network controller already knows a quick
        // association is in progress when any login on this page completes.
        this.controller.networkController.onQuickAssociation = true;

        View forgotview = this.getView().findViewById(R.id.forgotPassword);
        if (forgotview != null) {
            // Reacts only on ACTION_UP and returns true so the whole gesture is consumed;
            // performClick still fires the view's normal click handling.
            forgotview.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    controller.initSimpleWeb(controller.accountBaseUrl + "/member/forgot-password?sourceapp=BeFrugalAndroid");
                    v.performClick();
                }
                return true;
            });
        }

        // The account reply is handled inside runOnUiThread because every step below touches
        // views; the outer Callable returns null to satisfy Callable<Void>.
        controller.networkController.getAccountInfoAsync(() -> {
            controller.runOnUiThread(() -> {

                // The view can be gone by the time the reply arrives, and in that case all setup
                // below, including removing the progress bar, is skipped.
                if (getView() != null) {
                    TextView message = getView().findViewById(R.id.messageText);
                    String msg = "BeFrugal account with this email already exists. Please login below and we will link it to your " + affiliateNetwork +" account.";
                    if( message != null) {
                        // Html.fromHtml(String) is deprecated from API 24 (N), so the overload
                        // with a mode flag is used there and the old one only on older devices.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            message.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            message.setText(Html.fromHtml(msg));
                        }
                    }
                    try {
                        if (controller.accountInfo.has("ExternalProviders") && !controller.accountInfo.get("ExternalProviders").equals("null")) {
                            View externalProvidersView = getView().findViewById(R.id.externalProvidersView);

                            if (externalProvidersView != null) {
                                JSONArray eps = controller.accountInfo.getJSONArray("ExternalProviders");
                                // ProviderType: 1 = Facebook, 2 = Google, 3 = Apple
                                for (int i = 0; i < eps.length(); i++) {
                                    JSONObject ep = eps.getJSONObject(i);
                                    if (ep.getBoolean("HasProvider") && ep.getInt("ProviderType") == 1) {
                                        externalProvidersView.setVisibility(View.VISIBLE);
                                        getView().findViewById(R.id.fbContainer).setVisibility(View.VISIBLE);
                                    } else if (ep.getBoolean("HasProvider") && ep.getInt("ProviderType") == 2) {
                                        externalProvidersView.setVisibility(View.VISIBLE);
                                        getView().findViewById(R.id.google_sign_in_button).setVisibility(View.VISIBLE);
                                    } else if (ep.getBoolean("HasProvider") && ep.getInt("ProviderType") == 3) {
                                        externalProvidersView.setVisibility(View.VISIBLE);
                                        getView().findViewById(R.id.apple_sign_in_button).setVisibility(View.VISIBLE);
                                    }
                                }

                                // A Status present and not equal to 1 (for example 2) hides the
                                // email login block and the "or" divider, leaving only the
                                // provider buttons.
                                if( controller.accountInfo.has("Status") && controller.accountInfo.getInt("Status") != 1) {
                                    getView().findViewById(R.id.emailLoginContent).setVisibility(View.GONE);

                                    View or = getView().findViewById(R.id.orText);
                                    if(or!=null) {
                                        or.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    } catch( Exception ex) {
                        // A JSON error here only skips the provider setup; the email and listener
                        // setup below still runs.
                        ex.printStackTrace();
                    }

                    EditText email = getView().findViewById(R.id.emailInput);
                    EditText pass = getView().findViewById(R.id.passwordInput);

                    try {
                        // The email is prefilled from UserName and the password field is shown and
                        // focused. This means the join button takes the login branch rather than
                        // the verify branch.
                        email.setText(controller.accountInfo.getString("UserName"));
                        pass.setVisibility(View.VISIBLE);
                        pass.requestFocus();
                    } catch( Exception ex) {
                        ex.printStackTrace();
                    }

                    if( pass!=null) {
                        // Enter on key-down submits; returning false still lets the key event
                        // reach the field's default handling.
                        pass.setOnKeyListener((v, keyCode, event) -> {
                            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                                this.loginSubmitAssociateFullPage( () -> {
                                    controller.networkController.callQuickAssociate(null, affiliateNetwork);
                                    return null;
                                });
                            }
                            return false;
                        });
                    }

                    View b = this.getView().findViewById(R.id.joinNowButton);
                    if (b != null) {
                        b.setOnTouchListener((v, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_UP) {

                                // With the password field hidden, the email is handed to
                                // loginVerifyAndContinue; with it showing, the form is submitted
                                // and a successful login is followed by the association call.
                                if( pass.getVisibility() == View.GONE || pass.getVisibility() == View.INVISIBLE ) {
                                    controller.loginVerifyAndContinue(email);
                                } else {
                                    this.loginSubmitAssociateFullPage( () -> {
                                        controller.networkController.callQuickAssociate(null, affiliateNetwork);
                                        return null;
                                    });
                                }
                                v.performClick();
                            }
                            return true;
                        });
                    }

                    LoginButton facebookButton = getView().findViewById(R.id.fb_login_button);
                    if(facebookButton!=null) {
                        // Only the email permission is requested from Facebook.
                        facebookButton.setPermissions(Collections.singletonList("email"));
                    }

                    // A fresh CallbackManager replaces whatever the controller held, so the
                    // registration below is bound to this page's instance.
                    controller.callbackManager = CallbackManager.Factory.create();

                    if(facebookButton!=null) {
                        facebookButton.registerCallback(controller.callbackManager,
                                new FacebookCallback<LoginResult>() {
                                    @Override
                                    public void onSuccess(LoginResult loginResult) {

                                        if (getView() != null) {
                                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                                            TextView err = getView().findViewById(R.id.emailInvalidText);
                                            // The Facebook access token is exchanged through
                                            // loginFacebook; errors are written to the
                                            // emailInvalidText view, and callQuickAssociate runs
                                            // as the continuation.
                                            controller.networkController.loginFacebook(sp, loginResult.getAccessToken().getToken(), err, () -> {
                                                controller.networkController.callQuickAssociate(null, affiliateNetwork);
                                                return null;
                                            });
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                    }

                                    @Override
                                    public void onError(FacebookException exception) {
                                        TextView err = getView().findViewById(R.id.emailInvalidText);
                                        if( err!=null) {
                                            // Shows the unableJoinFB message in the shared error
                                            // view.
                                            err.setText(R.string.unableJoinFB);
                                            err.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                    }

                    RelativeLayout signOn = getView().findViewById(R.id.google_sign_in_button);
                    if(signOn!=null) {
                        signOn.setOnClickListener(v -> {
                            // The Google client is built on the first tap and cached on the
                            // controller, so later taps reuse it.
                            if (controller.mGoogleSignInClient == null) {
                                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                                        .requestEmail()
                                        .build();

                                controller.mGoogleSignInClient = GoogleSignIn.getClient(controller, gso);
                            }

                            Intent signInIntent = controller.mGoogleSignInClient.getSignInIntent();
                            // The sign-in result returns to the controller activity under the
                            // request code RC_SIGN_IN.
                            controller.startActivityForResult(signInIntent, controller.RC_SIGN_IN);
                        });
                    }

                    RelativeLayout signOn2 = getView().findViewById(R.id.apple_sign_in_button);
                    if (signOn2 != null) {
                        signOn2.setOnClickListener(v -> {
                            controller.networkController.loginApple();
                        });
                    }
                    controller.removeMasterProgBar();
                }
            });

            return null;
        });

    }

    /**
     * The runnable c runs only inside loginUser's completion callback, after the menu is switched
     * to the logged-in state, the drawer is rebuilt and the keyboard is hidden.
     */
    private void loginSubmitAssociateFullPage( Callable<Void> c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());

        if( this.getView()!=null) {
            EditText e = this.getView().findViewById(R.id.emailInput);
            String email = "";

            // The email comes from the emailInput field when the layout has one, otherwise from
            // the read-only emailText view.
            if( e==null) {
                TextView t = this.getView().findViewById(R.id.emailText);
                email = t.getText().toString();
            } else {
                email = e.getText().toString();
            }
            EditText p = this.getView().findViewById(R.id.passwordInput);

            // An email that fails testEmailFormat only shows an error; none of the other branches
            // run.
            if(!controller.testEmailFormat(email)) {
                TextView error = this.getView().findViewById(R.id.emailInvalidText);

                if(error!=null) {
                    error.setVisibility(View.VISIBLE);
                    error.setText("Please input a valid email address");
                }
            }  else if( !TextUtils.isEmpty(email) && p.getVisibility() != View.VISIBLE ) {

                if( this.controller != null) {
                    this.controller.networkController.getUserAccountStatus(email,() -> {

                        if( this.controller.networkController.userAccountStatus.equals("HasPassword")) {
                            p.setVisibility(View.VISIBLE);

                            Button buttonLogin = this.getView().findViewById(R.id.loginButton);
                            buttonLogin.setText("Login with Email");
                        }
                        return null;
                    });
                }
            } else if( p.getVisibility() == View.VISIBLE && p.getText().toString().isEmpty() && controller != null) {
                TextView error = this.getView().findViewById(R.id.emailInvalidText);

                if(error==null) {
                    error = this.getView().findViewById(R.id.errorText);
                }

                if (error != null) {
                    error.setVisibility(View.VISIBLE);
                    error.setText("Please enter password");
                }
            } else if( !TextUtils.isEmpty(email) && p.getVisibility() == View.VISIBLE && controller != null) {
                TextView error = this.getView().findViewById(R.id.emailInvalidText);
                // When both email and password are present, loginUser is called with the password
                // text and the emailInvalidText view for errors; its completion runs the steps
                // below in order.
                controller.networkController.loginUser(email, p.getText().toString(), sp, "", null, false, null, error, () -> {
                    controller.toggleMenuLogin(false);
                    controller.createMenuDrawer();
                    controller.hideSoftKeyboard();
                    c.call();

                    return null;
                });
            }
        }
    }
}
