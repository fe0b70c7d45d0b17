package cii.befrugalandroidapp;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import java.util.Locale;
import java.util.concurrent.Callable;
import org.json.JSONObject;

// MyAccount Navigator Fragment Controller
public class MyAccountFragmentController extends MainFragment {

    private void initPaymentsPage() {
        controller.networkController.getAddressInfo("Payments", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (getView() != null) {
                    if (controller.addressInfo == null) {
                        return null;
                    }
                    // Spinning the refresh icon if sync is currently in process
                    if (controller.currentlySyncing) {
                        View v = getView().findViewById(R.id.syncingView);
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                            ImageView syncingRotate = (ImageView) getView().findViewById(R.id.syncingRotate);
                            Animation rotate = new RotateAnimation(
                                    0, 360,
                                    Animation.RELATIVE_TO_SELF,
                                    .5f,
                                    Animation.RELATIVE_TO_SELF,
                                    .5f);
                            rotate.setRepeatCount(Animation.INFINITE);
                            rotate.setDuration(3 * 1000);
                            syncingRotate.startAnimation(rotate);
                        }
                    }

                    SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
                    if (pullToRefresh != null) {
                        pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));
                        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                updatePaymentsPage();
                                pullToRefresh.setRefreshing(false);
                            }
                        });
                    }

                    View payoutHistoryLink = getView().findViewById(R.id.payoutHistoryLink);
                    if (payoutHistoryLink != null) {
                        payoutHistoryLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    String bfUser = controller.networkController.getBFUser();
                                    controller.initSimpleWeb(controller.accountBaseUrl + "/member/payment/#payment-history-vscroll?apptoken=" + bfUser);
                                }
                                view.performClick();
                                return true;
                            }
                        });
                    }
                    View eGiftCardLink = getView().findViewById(R.id.eGiftCardLink);
                    if (eGiftCardLink != null) {
                        eGiftCardLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    String bfUser = controller.networkController.getBFUser();
                                    controller.initSimpleWeb(controller.accountBaseUrl + "/member/payments/giftcard?apptoken=" + bfUser);
                                }
                                view.performClick();
                                return true;
                            }
                        });
                    }
                    View payableCBView = (View) getView().findViewById(R.id.payableCBView);
                    if (payableCBView != null) {
                        payableCBView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    startCashBackHistory();
                                }
                                return true;
                            }
                        });
                    }
                    View payableBonusView = (View) getView().findViewById(R.id.payableBonusView);
                    if (payableBonusView != null) {
                        payableBonusView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    startAllBonusHistory();
                                }
                                return true;
                            }
                        });
                    }
                    View totalPayableView = (View) getView().findViewById(R.id.totalPayableView);
                    if (totalPayableView != null) {
                        totalPayableView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    startCBBonuses();
                                }
                                return true;
                            }
                        });
                    }
                    // Bolding the payment methods in the request text
                    String payBalanceText = "Choose among " + "Check, PayPal, Direct Deposit or Gift Card" + " payment";
                    int startSpan = payBalanceText.indexOf("Check, PayPal, Direct Deposit or Gift Card");
                    int endSpan = startSpan + "Check, PayPal, Direct Deposit or Gift Card".length();
                    Spannable spanRange = new SpannableStringBuilder(payBalanceText);
                    spanRange.setSpan(new StyleSpan(Typeface.BOLD), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    View requestButton = getView().findViewById(R.id.requestButton);
                    if (requestButton != null) {
                        requestButton.setOnTouchListener(new View.OnTouchListener() {
                            boolean movedOutside = false;
                            private Rect rect;
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                                    movedOutside = false;
                                    rect=new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                                }
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    String bfUser = controller.networkController.getBFUser();
                                    controller.initSimpleWeb(controller.accountBaseUrl + "/member/payment/?apptoken=" + bfUser);
                                }
                                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                                    if (!rect.contains(view.getLeft()+(int)motionEvent.getX(),view.getTop()+(int)motionEvent.getY())) {
                                        movedOutside = true;
                                    }
                                }
                                view.performClick();
                                return true;
                            }
                        });
                    }

                    // Prompting for an address if the member has none
                    try {
                        if ((controller.addressInfo.getString("FirstName").equals("null") || controller.addressInfo.getString("FirstName").isEmpty()) &&
                                (controller.addressInfo.getString("AddressLine1").equals("null") || controller.addressInfo.getString("AddressLine1").isEmpty())) {

                            final Dialog dialog = new Dialog(controller);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setContentView(R.layout.no_address_dialog);
                            dialog.show();
                            TextView goToAddressLink = dialog.findViewById(R.id.goToAddressLink);
                            if (goToAddressLink != null) {
                                goToAddressLink.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                            dialog.dismiss();
                                            startAddressPage();
                                        }
                                        view.performClick();
                                        return true;
                                    }
                                });
                            }

                            View cancelDialog = dialog.findViewById(R.id.cancelDialog);
                            if (cancelDialog != null) {
                                cancelDialog.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                            dialog.dismiss();
                                        }
                                        view.performClick();
                                        return true;
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Finally updating all the account balance
                    try {
                        JSONObject accountBalance = controller.accountInfo.getJSONObject("AccountBalance");
                        TextView textPayableCashBack = (TextView) getView().findViewById(R.id.textPayableCashBack);
                        if (textPayableCashBack != null) {
                            double payableCashBack = accountBalance.getDouble("PayableCashBackBalance");
                            String payableCashBackString = "$" + String.format(Locale.US, "%.2f", payableCashBack);
                            textPayableCashBack.setText(payableCashBack < 0 ? "-$" + String.format(Locale.US, "%.2f", Math.abs(payableCashBack)) : payableCashBackString);
                        }
                        TextView textPayableBonuses = (TextView) getView().findViewById(R.id.textPayableBonuses);
                        if (textPayableBonuses != null) {
                            double payableBonus = accountBalance.getDouble("PayableBonusBalance");
                            String payableBonusString = "$" + String.format(Locale.US, "%.2f", payableBonus);
                            textPayableBonuses.setText(payableBonus < 0 ? "-$" + String.format(Locale.US, "%.2f", Math.abs(payableBonus)) : payableBonusString);
                        }
                        TextView textTotalPayable = (TextView) getView().findViewById(R.id.textTotalPayable);
                        if (textTotalPayable != null) {
                            double payableBalance = accountBalance.getDouble("PayableBalance");
                            String payableBalanceString = "$" + String.format(Locale.US, "%.2f", payableBalance);
                            textTotalPayable.setText(payableBalance < 0 ? "-$" + String.format(Locale.US, "%.2f", Math.abs(payableBalance)) : payableBalanceString);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });
    }

    private void updatePaymentsPage() {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    controller.networkController.getAccountInfoInline();
                }
            };
            thread.start();
            thread.join();

            JSONObject accountBalance = controller.accountInfo.getJSONObject("AccountBalance");
            if (getView() != null) {
                TextView textPayableCashBack = (TextView) getView().findViewById(R.id.textPayableCashBack);
                if (textPayableCashBack != null) {
                    double payableCashBack = accountBalance.getDouble("PayableCashBackBalance");
                    String payableCashBackString = "$" + String.format(Locale.US, "%.2f", payableCashBack);
                    textPayableCashBack.setText(payableCashBack < 0 ? "-$" + String.format(Locale.US, "%.2f", Math.abs(payableCashBack)) : payableCashBackString);
                }
                TextView textPayableBonuses = (TextView) getView().findViewById(R.id.textPayableBonuses);
                if (textPayableBonuses != null) {
                    double payableBonus = accountBalance.getDouble("PayableBonusBalance");
                    String payableBonusString = "$" + String.format(Locale.US, "%.2f", payableBonus);
                    textPayableBonuses.setText(payableBonus < 0 ? "-$" + String.format(Locale.US, "%.2f", Math.abs(payableBonus)) : payableBonusString);
                }
                TextView textTotalPayable = (TextView) getView().findViewById(R.id.textTotalPayable);
                if (textTotalPayable != null) {
                    double payableBalance = accountBalance.getDouble("PayableBalance");
                    String payableBalanceString = "$" + String.format(Locale.US, "%.2f", payableBalance);
                    textTotalPayable.setText(payableBalance < 0 ? "-$" + String.format(Locale.US, "%.2f", Math.abs(payableBalance)) : payableBalanceString);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startShoppingTrips() {
        controller.networkController.validateLogin("ShoppingTrips", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (controller != null && !controller.getLoggedIn()) {
                    controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                }
                MyAccountFragmentController fragment = new MyAccountFragmentController(controller, "ShoppingTrips");
                controller.openNewFragment(fragment, "ShoppingTrips", false);
                controller.closeDrawer();
                return null;
            }
        });
    }

    private void initShoppingTripsPage(boolean refreshCall) {
        controller.networkController.validateLogin("ShoppingTrips", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (controller != null && !controller.getLoggedIn()) {
                    controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                }
                if (getView() != null) {
                    SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
                    if (pullToRefresh != null) {
                        pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));
                        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                getShoppingTrips((TableLayout) getView().findViewById(R.id.tripsTable), "", "");
                                pullToRefresh.setRefreshing(false);
                            }
                        });
                    }

                    ImageView shoppingTripsTooltip = (ImageView) getView().findViewById(R.id.shoppingTripsTooltip);
                    if (shoppingTripsTooltip != null) {
                        shoppingTripsTooltip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    BottomDialogFragment bottomSheetDialog = new BottomDialogFragment("Shopping Trips : ", getString(R.string.tooltip_shoppingtrips));
                                    bottomSheetDialog.show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");
                                }
                                return true;
                            }
                        });
                    }

                    getShoppingTrips((TableLayout)getView().findViewById(R.id.tripsTable), "", "");
                    View seeAllButton = (View)getView().findViewById(R.id.seeAllButton);
                    if (seeAllButton != null) {
                        seeAllButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    startAllTrips();
                                }
                                return true;
                            }
                        });
                    }
                }
                return null;
            }
        });
    }

    private void startAutofillHome() {
        if (controller != null && !controller.getLoggedIn()) {
            controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
        }
        MyAccountFragmentController fragment = new MyAccountFragmentController(controller, "Autofill");
        controller.openNewFragment(fragment, "Autofill", false);
        controller.closeDrawer();
    }

    private void initAutofillHome() {
        if (controller != null && !controller.getLoggedIn()) {
            controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
        }
        if (getView() != null) {
            View shippingItem = (View)getView().findViewById(R.id.shippingItem);
            if (shippingItem != null) {
                shippingItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            startAutofillAddressesPage("Shipping");
                        }
                        return true;
                    }
                });
            }
            View billingItem = (View)getView().findViewById(R.id.billingItem);
            if (billingItem != null) {
                billingItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            startAutofillAddressesPage("Billing");
                        }
                        return true;
                    }
                });
            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
            boolean autofillEnabled = prefs.getBoolean("AutofillEnabled", true);
            SwitchCompat autofillSwitch = (SwitchCompat) getView().findViewById(R.id.autofillSwitch);
            controller.setSwitchColors(autofillSwitch);
            autofillSwitch.setChecked(autofillEnabled);
            TextView autofillSwitchText = (TextView) getView().findViewById(R.id.autofillSwitchText);
            if (autofillSwitchText != null) {
                if (autofillEnabled) autofillSwitchText.setText("Autofill Enabled");
                else autofillSwitchText.setText("Autofill Disabled");
            }
            if (autofillSwitch != null) {
                autofillSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("AutofillEnabled", isChecked);
                        editor.apply();
                        if (isChecked) {
                            autofillSwitchText.setText("Autofill Enabled");
                        }
                        else {
                            autofillSwitchText.setText("Autofill Disabled");
                        }
                    }
                });
            }

            View safeDataLink = (View)getView().findViewById(R.id.safeDataLink);
            safeDataLink.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        final Dialog safeDialog = new Dialog(view.getContext());
                        safeDialog.setContentView(R.layout.safe_data_dialog);
                        safeDialog.setCancelable(true);
                        safeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        safeDialog.show();

                        View cancelButton = safeDialog.findViewById(R.id.cancelButton);
                        if (cancelButton != null) {
                            cancelButton.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                        safeDialog.dismiss();
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                    return true;
                }
            });
        }
    }

    private void startAutofillAddressesPage(String addressType) {
        if (controller != null && !controller.getLoggedIn()) {
            controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
        }
        MyAccountFragmentController fragment = new MyAccountFragmentController(controller, "AutofillAddresses" + addressType);
        controller.openNewFragment(fragment, "AutofillAddresses" + addressType, false);
        controller.closeDrawer();
    }
}
