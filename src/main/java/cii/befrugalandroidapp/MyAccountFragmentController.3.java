package cii.befrugalandroidapp;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.Locale;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class MyAccountFragmentController extends MainFragment {

    // cash back and bonuses page
    private void initCBBonusesPage(boolean showCB, boolean showBonuses) {
        // Check token status
        controller.networkController.validateLogin("CBBonuses", new Callable<Void>() {
            public Void call() throws Exception {

                // check if logged in
                if(controller != null && !controller.getLoggedIn()) {
                    controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                }

                // Only fill in the page while its view still exists
                if(getView() != null) {
                    try {
                        // Fill in the balances
                        JSONObject activityJSON = controller.accountInfo.getJSONObject("AccountBalance");
                        if(activityJSON != null) {
                            double pendingCB = activityJSON.getDouble("PendingCashBackBalance");

                            TextView pendingCBText = (TextView) getView().findViewById(R.id.pendingCBText);
                            if(pendingCBText != null) {
                                String pendingCBString = "$" + String.format(Locale.US, "%.2f", pendingCB);
                                if(pendingCB < 0)
                                    pendingCBString = "-$" + String.format(Locale.US, "%.2f", Math.abs(pendingCB));

                                pendingCBText.setText(pendingCBString);
                            }

                            double PendingBonus = activityJSON.getDouble("BonusPending");

                            TextView pendingBonusText = (TextView) getView().findViewById(R.id.pendingBonusText);
                            if(pendingBonusText != null) {
                                String pendingBonusString = "$" + String.format(Locale.US, "%.2f", PendingBonus);
                                if(PendingBonus < 0)
                                    pendingBonusString = "-$" + String.format(Locale.US, "%.2f", Math.abs(PendingBonus));

                                pendingBonusText.setText(pendingBonusString);
                            }

                            double PendingAll = activityJSON.getDouble("PendingBalance");

                            TextView pendingTotalText = (TextView) getView().findViewById(R.id.totalPendingText);
                            if(pendingTotalText != null) {
                                String pendingTotalString = "$" + String.format(Locale.US, "%.2f", PendingAll);
                                if(PendingAll < 0)
                                    pendingTotalString = "-$" + String.format(Locale.US, "%.2f", Math.abs(PendingAll));

                                pendingTotalText.setText(pendingTotalString);
                            }

                            double VerifiedCB = activityJSON.getDouble("VerifiedCashBackBalance");

                            TextView verifiedCBText = (TextView) getView().findViewById(R.id.verifiedCBText);
                            if(verifiedCBText != null) {
                                String verifiedCBString = "$" + String.format(Locale.US, "%.2f", VerifiedCB);
                                if(VerifiedCB < 0)
                                    verifiedCBString = "-$" + String.format(Locale.US, "%.2f", Math.abs(VerifiedCB));

                                verifiedCBText.setText(verifiedCBString);
                            }

                            double VerifiedBonus = activityJSON.getDouble("BonusVerified");

                            TextView verifiedBonusText = (TextView) getView().findViewById(R.id.verifiedBonusText);
                            if(verifiedBonusText != null) {
                                String verifiedBonusString = "$" + String.format(Locale.US, "%.2f", VerifiedBonus);
                                if(VerifiedBonus < 0)
                                    verifiedBonusString = "-$" + String.format(Locale.US, "%.2f", Math.abs(VerifiedBonus));

                                verifiedBonusText.setText(verifiedBonusString);
                            }

                            double VerifiedAll = activityJSON.getDouble("VerifiedBalance");

                            TextView verifiedTotalText = (TextView) getView().findViewById(R.id.totalVerifiedText);
                            if(verifiedTotalText != null) {
                                String verifiedTotalString = "$" + String.format(Locale.US, "%.2f", VerifiedAll);
                                if(VerifiedAll < 0)
                                    verifiedTotalString = "-$" + String.format(Locale.US, "%.2f", Math.abs(VerifiedAll));

                                verifiedTotalText.setText(verifiedTotalString);
                            }

                            double PayableCB = activityJSON.getDouble("PayableCashBackBalance");

                            TextView payableCBText = (TextView) getView().findViewById(R.id.payableCBText);
                            if(payableCBText != null) {
                                String payableCBString = "$" + String.format(Locale.US, "%.2f", PayableCB);
                                if(PayableCB < 0)
                                    payableCBString = "-$" + String.format(Locale.US, "%.2f", Math.abs(PayableCB));

                                payableCBText.setText(payableCBString);
                            }

                            double PayableBonus = activityJSON.getDouble("PayableBonusBalance");

                            TextView payableBonusText = (TextView) getView().findViewById(R.id.payableBonusText);
                            if(payableBonusText != null) {
                                String payableBonusString = "$" + String.format(Locale.US, "%.2f", PayableBonus);
                                if(PayableBonus < 0)
                                    payableBonusString = "-$" + String.format(Locale.US, "%.2f", Math.abs(PayableBonus));

                                payableBonusText.setText(payableBonusString);
                            }

                            double PayableAll = activityJSON.getDouble("PayableBalance");

                            TextView payableTotalText = (TextView) getView().findViewById(R.id.totalPayableText);
                            if(payableTotalText != null) {
                                String payableTotalString = "$" + String.format(Locale.US, "%.2f", PayableAll);
                                if(PayableAll < 0)
                                    payableTotalString = "-$" + String.format(Locale.US, "%.2f", Math.abs(PayableAll));

                                payableTotalText.setText(payableTotalString);
                            }

                            double TotalCB = activityJSON.getDouble("TotalCashbackBalance");

                            TextView cbTotal = (TextView) getView().findViewById(R.id.totalCBText);
                            if(cbTotal != null) {
                                String cbTotalString = "$" + String.format(Locale.US, "%.2f", TotalCB);
                                if(TotalCB < 0)
                                    cbTotalString = "-$" + String.format(Locale.US, "%.2f", Math.abs(TotalCB));

                                cbTotal.setText(cbTotalString);
                            }

                            double TotalBonuses = activityJSON.getDouble("BonusBalance");

                            TextView bonusTotal = (TextView) getView().findViewById(R.id.totalBonusText);
                            if(bonusTotal != null) {
                                String bonusTotalString = "$" + String.format(Locale.US, "%.2f", TotalBonuses);
                                if(TotalBonuses < 0)
                                    bonusTotalString = "-$" + String.format(Locale.US, "%.2f", Math.abs(TotalBonuses));

                                bonusTotal.setText(bonusTotalString);
                            }

                            double total = activityJSON.getDouble("TotalBalance");

                            TextView balanceTotal = (TextView) getView().findViewById(R.id.totalText);
                            if(balanceTotal != null) {
                                String balanceTotalString = "$" + String.format(Locale.US, "%.2f", total);
                                if(total < 0)
                                    balanceTotalString = "-$" + String.format(Locale.US, "%.2f", Math.abs(total));

                                balanceTotal.setText(balanceTotalString);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Fill in the table rows
                    final TableLayout cbActivityTable = (TableLayout) getView().findViewById(R.id.cbActivityTable);
                    if(cbActivityTable != null) {
                        getCBActivity(cbActivityTable, "", "");

                        // Scroll to the cash back table if requested
                        if (showCB)
                            cbActivityTable.getParent().requestChildFocus(cbActivityTable, cbActivityTable);
                    }

                    final TableLayout bonusActivityTable = (TableLayout) getView().findViewById(R.id.bonusActivityTable);
                    if(bonusActivityTable != null)
                        getBonusActivity(bonusActivityTable, "", "");

                    SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
                    if(pullToRefresh != null) {
                        // scheme colors for animation
                        pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));

                        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                getCBActivity(cbActivityTable, "", "");
                                getBonusActivity(bonusActivityTable, "", "");
                                updateCBBonusesBalanceSection();
                                pullToRefresh.setRefreshing(false);
                            }
                        });
                    }

                    // Details
                    View shoppingTripsLink = getView().findViewById(R.id.myShoppingTripsLink);
                    if(shoppingTripsLink != null) {
                        shoppingTripsLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    startShoppingTrips();

                                return true;
                            }
                        });
                    }

                    View paymentsLink = getView().findViewById(R.id.paymentsLink);
                    if(paymentsLink != null) {
                        paymentsLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    startPaymentsPage();

                                return true;
                            }
                        });
                    }

                    View contactUsLink = getView().findViewById(R.id.contactUsLink);
                    if(contactUsLink != null) {
                        contactUsLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    // Open a popup dialog
                                    final Dialog dialog = new Dialog(view.getContext());
                                    dialog.setContentView(R.layout.contact_us_dialog);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    dialog.show();

                                    // setup cancel button listener
                                    dialog.findViewById(R.id.cancelButton).setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                            if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                                dialog.dismiss();

                                            return true;
                                        }
                                    });

                                    // setup continue button listener
                                    dialog.findViewById(R.id.continue_button).setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                                controller.initSimpleWeb("https://www.thriftly.example/contactus/");
                                                dialog.dismiss();
                                            }

                                            return true;
                                        }
                                    });
                                }

                                return true;
                            }
                        });
                    }

                    // CB and Bonus History
                    View cbHistoryLink = getView().findViewById(R.id.cbHistoryLink);
                    if(cbHistoryLink != null) {
                        cbHistoryLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                if(event.getAction() == MotionEvent.ACTION_UP)
                                    startCashBackHistory();

                                return true;
                            }
                        });
                    }
                    View bonusHistoryLink = getView().findViewById(R.id.bonusHistoryLink);
                    if(bonusHistoryLink != null) {
                        bonusHistoryLink.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                if(event.getAction() == MotionEvent.ACTION_UP)
                                    startAllBonusHistory();

                                return true;
                            }
                        });
                    }

                    ImageView accountBalanceTip = getView().findViewById(R.id.accountBalanceTip);
                    if(accountBalanceTip != null) {
                        accountBalanceTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Account Balance: ",
                                            "A total of Payable, Verified and Pending Cash Back and Bonuses.")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView cashbackTip = getView().findViewById(R.id.cashbackTip);
                    if(cashbackTip != null) {
                        cashbackTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Cash Back: ", "Your cash back earnings that have not been requested yet.\n\nNote, it is normal for a Cash Back record not to appear in your account for up to 7 days from the purchase date, the time a store may take to notify Thriftly about the sale and associated Cash Back.")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView bonusTip = getView().findViewById(R.id.bonusTip);
                    if(bonusTip != null) {
                        bonusTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Bonus: ", "Status of all bonuses in your Thriftly Cash Back account. For more information on how the bonus programs work please see the FAQs")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView pendingTip = getView().findViewById(R.id.pendingTip);
                    if(pendingTip != null) {
                        pendingTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Pending: ",
                                            "Includes Cash Back purchases that we are waiting for the retailer to verify and Bonuses for which requirements haven't yet been met.\n\n(Most travel purchases will report as Pending until after travel has been completed.)")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView verifiedTip = getView().findViewById(R.id.verifiedTip);
                    if(verifiedTip != null) {
                        verifiedTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Verified: ", "Includes Cash Back and Bonuses for purchases that have been verified by the retailer. This balance will become Payable, i.e. available for withdrawal, once we receive commission from the retailer.")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView payableTip = getView().findViewById(R.id.payableTip);
                    if(payableTip != null) {
                        payableTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Payable: ", "Available for withdrawal via PayPal, Venmo, Check, Direct Deposit or eGift Card.")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView cbTableTip = getView().findViewById(R.id.cbTableTip);
                    if(cbTableTip != null) {
                        cbTableTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Cash Back: ", "Your cash back earnings that have not been requested yet.\n\nNote, it is normal for a Cash Back record not to appear in your account for up to 7 days from the purchase date, the time a store may take to notify Thriftly about the sale and associated Cash Back.")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }

                    ImageView bonusTableTip = getView().findViewById(R.id.bonusTableTip);
                    if(bonusTableTip != null) {
                        bonusTableTip.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                                    new BottomDialogFragment("Bonus: ", "Status of all bonuses in your Thriftly Cash Back account. For more information on how the bonus programs work please see the FAQs")
                                            .show(controller.getSupportFragmentManager(), "Custom Bottom Sheet");

                                return true;
                            }
                        });
                    }
                }
                return null;
            }
        });
    }

    private void startProfile() {
        // Check token status
        controller.networkController.validateLogin("Profile", new Callable<Void>() {
            public Void call() throws Exception {

                // check if logged in
                if(controller != null && !controller.getLoggedIn()) {
                    controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                }

                MyAccountFragmentController newFragment = new MyAccountFragmentController(controller, "Profile");
                controller.openNewFragment(newFragment, "Profile", false);
                controller.closeDrawer();
                return null;
            }
        });
    }
}
