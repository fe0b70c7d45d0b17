package cii.befrugalandroidapp;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAccountFragmentController extends MainFragment {

    private void initProfilePage() {

        controller.networkController.validateLogin("Profile", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if(controller != null) {
                    if(controller.getLoggedIn() == false) {
                        controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                    }
                }

                if(getView() != null) {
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
                        if (userEmail != null && userEmail.equals("") == true && controller.getLoggedIn()) {
                            controller.networkController.getUserEmail(emailTextView, null, true);
                        } else {
                            emailTextView.setText(userEmail);
                        }
                    }

                    try {
                        TextView userPhoneText = (TextView) getView().findViewById(R.id.userPhoneText);
                        TextView updatePhoneText = (TextView) getView().findViewById(R.id.updatePhoneText);

                        if (userPhoneText != null) {
                            if(controller.accountInfo.has("MobileNumber") && controller.accountInfo.getString("MobileNumber") != null && controller.accountInfo.getString("MobileNumber").equals("null") == false){
                                userPhoneText.setText(controller.accountInfo.getString("MobileNumber"));
                                updatePhoneText.setVisibility(View.VISIBLE);
                                updatePhoneText.setOnTouchListener(new View.OnTouchListener() {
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
                            final SwitchCompat facebookSwitcher = ((SwitchCompat) getView().findViewById(R.id.facebookSwitch));
                            controller.setSwitchColors(facebookSwitcher);

                            final SwitchCompat googleSwitcher = ((SwitchCompat) getView().findViewById(R.id.googleSwitch));
                            controller.setSwitchColors(googleSwitcher);

                            final SwitchCompat appleSwitcher = ((SwitchCompat) getView().findViewById(R.id.appleSwitch));
                            controller.setSwitchColors(appleSwitcher);

                            if (controller.accountInfo.has("ExternalProviders")) {
                                final JSONArray providers = controller.accountInfo.getJSONArray("ExternalProviders");

                                if (controller.accountInfo.has("UserName")) {
                                    controller.networkController.getUserAccountStatus(controller.accountInfo.getString("UserName"), new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            final View passwordButton = getView().findViewById(R.id.setPasswordButton);
                                            for (int i = 0; i < providers.length(); i++) {
                                                JSONObject provider = providers.getJSONObject(i);
                                                if (provider.getBoolean("HasProvider") && provider.getInt("ProviderType") == 1) {

                                                    SwitchCompat switcher = (SwitchCompat) getView().findViewById(R.id.facebookSwitch);
                                                    if (switcher != null) {
                                                        switcher.setChecked(true);
                                                        TextView emailTextView = (TextView) getView().findViewById(R.id.facebookAccount);
                                                        if (provider.has("email")) {
                                                            if (provider.getString("email").equals("null") == false) {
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

                                            final String accountUrl = controller.accountBaseUrl + "/member/profile/?sourceapp=BeFrugalAndroid&apptoken=" + bfUser;

                                            // A touch that drags outside the view's bounds is not treated as a tap
                                            passwordButton.setOnTouchListener(new View.OnTouchListener() {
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

                                                        v.performClick();

                                                        return true;
                                                    }
                                                });
                                            }

                                            SwitchCompat googleSwitcher = ((SwitchCompat) getView().findViewById(R.id.googleSwitch));
                                            if (googleSwitcher != null) {
                                                googleSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView,
                                                                                 boolean isChecked) {
                                                        if (isChecked) {
                                                            Intent signInIntent = controller.mGoogleSignInClient.getSignInIntent();
                                                            controller.startActivityForResult(signInIntent, 9001);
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

                            getView().findViewById(R.id.terminateAccountItem).setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        final Dialog dialog = new Dialog(v.getContext());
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

    private void startPaymentsPage() {

        controller.networkController.validateLogin("ShoppingTrips", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if(controller != null) {
                    if(controller.getLoggedIn() == false) {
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

}
