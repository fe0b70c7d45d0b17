package cii.befrugalandroidapp;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

public class FragmentController extends WrapperActivity {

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
        public String getTitle() {
            return mTitle;

        }

        @Override
        public String toString() {
            return mTitle;

        }
    }

    ProgressBar masterProgBar;
    boolean keyboardOpen;
    protected NetworkController networkController;
    SharedPreferences prefs;
    FragmentManager fragmentManager;
    protected JSONObject accountInfo;
    public Retailer webRetailer;

    public void logThirdPartyLogin(String loginType) {
        Bundle eventParams = new Bundle();
        eventParams.putString("device", "app");
        eventParams.putString("login_method", loginType);
        try {
            if (accountInfo == null)
                return;
            System.out.println(accountInfo);
            if (!accountInfo.has("JoinDate")) {
                logFirebaseWithParams("login", eventParams);
                return;
            }
            try {
                String userJoinDateStr = accountInfo.getString("JoinDate");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Calendar currUserCal = Calendar.getInstance();
                currUserCal.setTime(format.parse(userJoinDateStr));
                long diff = Calendar.getInstance().getTimeInMillis() - currUserCal.getTimeInMillis();
                long hours = TimeUnit.MILLISECONDS.toHours(diff);
                System.out.println("Hours: " + hours);
                if (hours < 24) //recently created account
                {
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

    public void addCashbackLog() {
        String storesActivated = prefs.getString("ActivatedCashbackStores", "");
        if (!storesActivated.isEmpty())
            storesActivated += "," + webRetailer.getRetailerId();
        else
            storesActivated += webRetailer.getRetailerId();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ActivatedCashbackStores", storesActivated);
        editor.apply();
    }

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

    public void showBadConnectionMessage(Callable<Void> callback) {
        runOnUiThread(() -> {
            Dialog dialog = new Dialog(FragmentController.this);
            dialog.setContentView(R.layout.bad_connection_dialog);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            View tryAgain = dialog.findViewById(R.id.tryAgain);
            if (tryAgain != null) {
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

    public void initParsePrevious() {
        if (fragmentManager == null) {
            recreate();
            return;
        }
        if (fragmentManager.getBackStackEntryCount() == 0)
            initHomeNoBackstack();
        else if (prevPage != null) {
            if (
                    !prevPage.equals("Login")
                            && !prevPage.equals("Signup")
                            && !prevPage.equals("Tour")
                            && !prevPage.equals("Home")
                            && !prevPage.equals("Web")
                            && webRetailer == null)
                getSupportFragmentManager().popBackStack(prevPage, 0);
            else if (!prevPage.equals("Retailer")) {
                if (fragmentManager.getBackStackEntryCount() > 0)
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                initHome(false);
            }
            if (prevPage.equals("Retailer")) {
                masterProgBar.setVisibility(View.VISIBLE);
                int retailerId = prefs.getInt("CurrentRetailer", -1);
                if (retailerId != -1) {
                    FragmentController fragmentController = this;
                    getRetailer(retailerId, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            RetailerFragmentController retailerFragmentController = new RetailerFragmentController(fragmentController, univRetailerReturn);
                            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, retailerFragmentController, "Retailer").commitAllowingStateLoss();
                            return null;
                        }
                    });
                }
            }
        } else
            initHomeNoBackstack();
    }

    protected void openAskToRateDialog(SharedPreferences pref) {
        Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.love_us_dialog);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View dontLoveUsButton = dialog.findViewById(R.id.dontLoveUsButton);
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
        rateUsButton.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("DoNotAskAgain", true);
                editor.apply();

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
                            } catch (android.content.ActivityNotFoundException anfe) {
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

    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        if (getLoggedIn() && !currentPage.equals("Web")) {
            boolean askRateOnce = pref.getBoolean("PreviousAskRate", false);
            boolean askRateTwice = pref.getBoolean("SecondAskRate", false);
            boolean doNotAskAgain = pref.getBoolean("DoNotAskAgain", false);
            currentCount = pref.getInt("OpenedCount", 0);
            if (!askRateOnce && currentCount >= 10) {
                editor.putBoolean("PreviousAskRate", true);
                editor.putInt("PreviousAskTime", (int) System.currentTimeMillis());
                editor.putInt("OpenedCount", 0);
                editor.apply();
                openAskToRateDialog(pref);
            } else if (askRateOnce && !askRateTwice && currentCount >= 10) {
                int previousAskTime = pref.getInt("PreviousAskTime", 0);
                long curTime = System.currentTimeMillis();
                // times are stored truncated to int, so the difference is taken in int range
                int days = (int) (curTime - previousAskTime) / (1000 * 60 * 60 * 24);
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
                int days = (int) (curTime - secondAskTime) / (1000 * 60 * 60 * 24);
                if (days >= 7) {
                    openAskToRateDialog(pref);
                    editor.putBoolean("DoNotAskAgain", true);
                    editor.apply();
                }
            } else {
                editor.putInt("OpenedCount", currentCount + 1);
                editor.apply();
            }
        }
    }

    public void setNextFocus(final EditText view, final EditText view2) {
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                view2.requestFocus();
                if (view2.getId() != R.id.country) {
                    if (view2 instanceof AutoCompleteTextView)
                        ((AutoCompleteTextView) view2).showDropDown();
                    else if (view.getId() != R.id.country) {
                        view2.append("");
                        view2.setSelection(view2.getText().length());
                    }
                }
                return true;
            }
        });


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

    public void setKeyboardStateListener() {
        final View contentView = findViewById(R.id.drawerLayout);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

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

    protected void checkDigest() {
        final SharedPreferences.Editor editor = prefs.edit();
        prefs.getLong("PrevDigest", 0);
        editor.putLong("PrevDigest", System.currentTimeMillis());
        editor.apply();
        new Thread(() -> {
            try {
                String cashbackStores = prefs.getString("ActivatedCashbackStores", "");
                String[] cashbackContents = cashbackStores.split(",");
                String params = "&toolbarmetrics=";
                for (int i = 0; i < cashbackContents.length; i++) {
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

                editor.remove("ActivatedCashbackStores");
                editor.remove("RetailerInfoStores");
                editor.apply();

                String url = wsURLBase + "RetailerDigestPartial";
                HttpsURLConnection urlConnection = networkController.createHttpsUrlConnectionPost(url, params, false);
                String results = networkController.getResponseString(urlConnection);

                JSONObject newDigest;
                newDigest = new JSONObject(results);
                if (newDigest.has("ActiveHoliday")) {
                    editor.putString("ActiveHoliday", newDigest.getString("ActiveHoliday"));
                    editor.apply();
                    createMenuList(getLoggedIn());
                    runOnUiThread(this::createMenuDrawer);
                    updateBottomMenu();
                }

                editor.apply();
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public Set<String> sortAddresses(Set<String> addresses) {
        ArrayList<JSONObject> items = new ArrayList<>();

        for (String address : addresses) {
            try {
                JSONObject addressObject = new JSONObject(address);
                items.add(addressObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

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
                return lhsTime == rhsTime ? 0 : lhsTime < rhsTime ? -1 : 1;
            }
        });

        Set<String> sortedAddresses = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            sortedAddresses.add(items.get(i).toString());
        }
        return sortedAddresses;
    }

    public boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            boolean enabled = manager.areNotificationsEnabled();
            if (!enabled)
                return false;
            List<NotificationChannel> channels = manager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                    return false;
            }
            return true;
        } else {
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            return manager.areNotificationsEnabled();
        }
    }
}
