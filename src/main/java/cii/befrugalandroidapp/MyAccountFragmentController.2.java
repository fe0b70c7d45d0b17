package cii.befrugalandroidapp;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.Locale;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class MyAccountFragmentController extends MainFragment {

    private void initBalancePage(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
        if(getView() != null) {
            if (controller.currentlySyncing){
                View syncingView = getView().findViewById(R.id.syncingView);
                if(syncingView!= null){
                    syncingView.setVisibility(View.VISIBLE);
                    ImageView syncingRotate = (ImageView) getView().findViewById(R.id.syncingRotate);
                    RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF,0.5f);
                    rotate.setRepeatCount(Animation.INFINITE);
                    rotate.setDuration(3000);
                    syncingRotate.startAnimation(rotate);
                }
            }
            try{
                JSONObject accountBalance = controller.accountInfo.getJSONObject("AccountBalance");
                String email = prefs.getString("UserEmail","");
                String dateJoined = prefs.getString("JoinDate","");

                TextView memberName = (TextView)getView().findViewById(R.id.memberName);
                TextView memberSince = (TextView)getView().findViewById(R.id.memberSince);
                TextView appVersion = (TextView)getView().findViewById(R.id.appVersion);
                if(appVersion!=null){
                    PackageInfo pInfo = controller.getPackageManager().getPackageInfo(controller.getPackageName(),0);
                    appVersion.setText("v" + pInfo.versionName);
                }
                if(memberName != null) {
                    if (email != null && email.equals("") && controller.getLoggedIn()) {
                        controller.networkController.getUserEmail(memberName,memberSince, true);
                    } else {
                        memberName.setText(email);
                        controller.inflationController.setMemberSince(dateJoined, memberSince);
                    }

                    String lastUpdated;
                    lastUpdated = controller.accountInfo.getString("RetrieveDate");
                    if(lastUpdated != null){
                        parseLastUpdated(lastUpdated);
                    }


                    final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
                    pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));
                    pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            updateBalancePage();
                            pullToRefresh.setRefreshing(false);
                        }
                    });
                }

                View cbBonusesLink = getView().findViewById(R.id.cbBonusesLink);
                if (cbBonusesLink != null){
                    cbBonusesLink.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                startCBBonuses();
                            }
                            return true;
                        }
                    });
                }

                View payoutsLink = getView().findViewById(R.id.payoutsLink);
                if (payoutsLink != null){
                    payoutsLink.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                startPaymentsPage();
                            }
                            return true;
                        }
                    });
                }

                View pendingView = getView().findViewById(R.id.pendingView);
                if (pendingView != null){
                    pendingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                startCBBonuses();
                            }
                            return true;
                        }
                    });
                }

                View verifiedView = getView().findViewById(R.id.verifiedView);
                if (verifiedView != null){
                    verifiedView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                startCBBonuses();
                            }
                            return true;
                        }
                    });
                }

                // listeners on payable card to list payment history
                View payableView = getView().findViewById(R.id.payableView);
                if(payableView != null){
                    payableView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP){
                                startPaymentsPage();
                            }
                            return true;
                        }
                    });
                }

                View balanceView = getView().findViewById(R.id.balanceView);
                if(balanceView != null){
                    balanceView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP){
                                startCBBonuses();
                            }
                            return true;
                        }
                    });
                }
                ImageView tooltip = (ImageView)getView().findViewById(R.id.balanceToolTip);
                if(tooltip != null) {
                    tooltip.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                BottomDialogFragment bottomSheetDialog = new BottomDialogFragment ("Account balance: ", getString(R.string.tooltip_balance));
                                bottomSheetDialog.show(controller.getSupportFragmentManager(),
                                        "Custom Bottom Sheet");
                            }
                            return true;
                        }
                    });
                }
                ImageView payableTooltip = (ImageView)getView().findViewById(R.id.payableToolTip);
                if(payableTooltip != null) {
                    payableTooltip.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                BottomDialogFragment bottomSheetDialog = new BottomDialogFragment ("Payable Cash back: ", getString(R.string.tooltip_payable));
                                bottomSheetDialog.show(controller.getSupportFragmentManager(),
                                        "Custom Bottom Sheet");
                            }
                            return true;
                        }
                    });
                }
                ImageView verifiedTooltip = (ImageView)getView().findViewById(R.id.verifiedToolTip);
                if(verifiedTooltip != null) {
                    verifiedTooltip.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                BottomDialogFragment bottomSheetDialog = new BottomDialogFragment ("Verified Cash back: ", getString(R.string.tooltip_verified));
                                bottomSheetDialog.show(controller.getSupportFragmentManager(),
                                        "Custom Bottom Sheet");
                            }
                            return true;
                        }
                    });
                }
                ImageView pendingTooltip = (ImageView)getView().findViewById(R.id.pendingToolTip);
                if(pendingTooltip != null) {
                    pendingTooltip.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                BottomDialogFragment bottomSheetDialog = new BottomDialogFragment ("Pending Cash back: ", getString(R.string.tooltip_pending));
                                bottomSheetDialog.show(controller.getSupportFragmentManager(),
                                        "Custom Bottom Sheet");
                            }
                            return true;
                        }
                    });
                }

                TextView textBalance = (TextView)getView().findViewById(R.id.textBalance);
                if(textBalance != null){
                    textBalance.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_UP){
                                initCBBonusesPage(true,true);
                            }
                            return true;
                        }
                    });
                }
                TextView textPending = (TextView)getView().findViewById(R.id.textPending);
                if(textPending != null){
                    textPending.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_UP){
                                initCBBonusesPage(true,true);
                            }
                            return true;
                        }
                    });
                }
                TextView textVerified = (TextView)getView().findViewById(R.id.textVerified);
                if(textVerified != null){
                    textVerified.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_UP){
                                initCBBonusesPage(true,true);
                            }
                            return true;
                        }
                    });
                }
                TextView textPayable = (TextView)getView().findViewById(R.id.textPayable);
                if(textPayable != null){
                    textPayable.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_UP){
                                initCBBonusesPage(true,true);
                            }
                            return true;
                        }
                    });
                }
                if (accountBalance != null) {
                    double accountTotalD = accountBalance.getDouble("TotalBalance");
                    String accountTotal = "$" + String.format(Locale.US, "%.2f", accountTotalD);
                    if(accountTotalD < 0){
                        accountTotal="-$"+String.format(Locale.US, "%.2f",Math.abs(accountTotalD));
                    }
                    textBalance.setText(accountTotal);

                    double payableD = accountBalance.getDouble("PayableBalance");
                    String payable = "$" + String.format(Locale.US, "%.2f", payableD);
                    if(payableD < 0){
                        payable="-$"+String.format(Locale.US, "%.2f",Math.abs(payableD));
                    }
                    textPayable.setText(payable);

                    double verifiedD = accountBalance.getDouble("VerifiedBalance");
                    String verified = "$" + String.format(Locale.US, "%.2f", verifiedD);
                    if(verifiedD < 0){
                        verified="-$"+String.format(Locale.US, "%.2f",Math.abs(verifiedD));
                    }
                    textVerified.setText(verified);

                    double pendingD = accountBalance.getDouble("PendingBalance");
                    String pending = "$" + String.format(Locale.US, "%.2f", pendingD);
                    if(pendingD < 0){
                        pending="-$"+String.format(Locale.US, "%.2f",Math.abs(pendingD));
                    }
                    textPending.setText(pending);

                    double lifetimeD = accountBalance.getDouble("LifetimeCashBackBalance");
                    String lifetime = "$" + String.format(Locale.US, "%.2f", lifetimeD);
                    TextView lifetimeText = (TextView)getView().findViewById(R.id.lifetimePaidText);
                    lifetimeText.setText(lifetime);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void startCBBonuses(){
        controller.networkController.validateLogin("CBBonuses", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if(controller != null) {
                    if (!controller.getLoggedIn()) {

                        controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                    }
                }
                MyAccountFragmentController myFragment = new MyAccountFragmentController(controller,"CBBonuses");
                controller.openNewFragment(myFragment,"CBBonuses",false);
                controller.closeDrawer();
                return null;
            }
        });
    }
}
