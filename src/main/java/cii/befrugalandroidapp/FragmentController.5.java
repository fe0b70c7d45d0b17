package cii.befrugalandroidapp;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

public class FragmentController extends WrapperActivity {

    public Retailer webRetailer;
    protected GoogleSignInClient mGoogleSignInClient;
    boolean circlePulse, donePulseAnim, startDialogOpen;
    protected NetworkController networkController;
    InflationController inflationController;

    public void associateGoogle(final String accessToken) {
        new Thread(() -> {
            try {
                String url = wsURLBase + "AssociateGoogle";
                String post = "&accessToken=" + accessToken;
                final HttpsURLConnection urlConnection = networkController.createHttpsUrlConnectionPost(url, post, false);
                String jsonString = networkController.getResponseString(urlConnection);
                final JSONObject rootObject = new JSONObject(jsonString);

                runOnUiThread(() -> {
                    try {
                        TextView googleErrorText = findViewById(R.id.googleErrorText);
                        if(googleErrorText != null){
                            if(!rootObject.getBoolean("Success")){
                                if(rootObject.getString("Message").equals("DisassociateFirst")){
                                    googleErrorText.setText("Google account already associated with another BeFrugal account");
                                    googleErrorText.setVisibility(View.VISIBLE);
                                    Switch googleSwitch = findViewById(R.id.googleSwitch);
                                    if(googleSwitch != null){
                                        googleSwitch.setChecked(false);
                                    }
                                }else{
                                    googleErrorText.setText("Unable to associate Google account");
                                    mGoogleSignInClient.signOut();
                                }
                            }else{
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

    @SuppressWarnings("Duplicates")
    protected ArrayList<Retailer> sortRetailersByCB(ArrayList<Retailer> allToUse) {

        Collections.sort(allToUse, (r1, r2) -> {
            double cb1 = getCBNumberForRetailer(r1);
            double cb2 = getCBNumberForRetailer(r2);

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

    @SuppressWarnings("Duplicates")
    protected ArrayList<Retailer> sortRetailersAlphabetical(final ArrayList<Retailer> allToUse2) {

        Collections.sort(allToUse2, (o1, o2) -> {
            //Stores whose names don't start with a letter go to the bottom
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            if (!Character.isAlphabetic(o1.getStoreName().charAt(0)) && Character.isAlphabetic(o2.getStoreName().charAt(0))) {
                return 1;
            } else if (Character.isAlphabetic(o1.getStoreName().charAt(0)) && !Character.isAlphabetic(o2.getStoreName().charAt(0))) {
                return -1;
            } else {
                return o1.getStoreName().compareToIgnoreCase(o2.getStoreName());
            }
        });

        //Clear consecutive "!!!" entries
        if (allToUse2 != null && allToUse2.size() > 0) {
            String lastStoreName = allToUse2.get(0).getStoreName();
            for (int i = 1; i < allToUse2.size(); i++) {
                String thisStoreName = allToUse2.get(i).getStoreName();
                if (lastStoreName.contains("!!!") && thisStoreName.contains("!!!")) {
                    allToUse2.remove(i - 1);
                    i--;
                }
                lastStoreName = thisStoreName;
            }
        }

        return allToUse2;
    }

    protected double getCBNumberForRetailer(Retailer r) {
        String cb = r.getCashbackRate();
        if (cb != null && !cb.isEmpty()) {
            //Cleans the Cashback text
            cb = cb.toLowerCase().replace("cash", "").replace("back", "").replace("up to", "").replace("%", "").replace("$", "").trim();
            try {
                double cbNumber = Double.parseDouble(cb);
                return cbNumber;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;

    }

    protected void fixedRequestLayout_setFastScrollEnabled(final ListView content) {
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
            //On older versions fast scroll is enabled only after the next layout pass
            content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    content.setFastScrollEnabled(true);
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            content.setFastScrollEnabled(true);
        }
    }

    public void initSearch(View currentLayout) {
        if (currentLayout != null) {
            AutoCompleteTextView searchView = currentLayout.findViewById(R.id.searchView);
            if (searchView != null) {
                searchView.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        searchPressedHome();
                    }
                    return true;
                });
            }
        }
    }

    public void setABarLogoClicked(View logoView) {
        if (logoView != null) {
            logoView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (currentPage == null || currentPage.equals("Web")) {
                        //Show the back to BeFrugal message if enabled
                        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        boolean showReturnMessage = defaultPrefs.getBoolean("ShowReturnMessage", false);

                        if (showReturnMessage) {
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

    protected void showReturnMessage(boolean fromOnTop, Retailer retailer) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean showAlready = true;
        long currentTime = System.currentTimeMillis();

        //Check thirty mins
        long lastTimeShown = defaultPrefs.getLong("LastTimeReturnShown", -1);

        if (lastTimeShown == -1 || currentTime - (1000 * 60 * 30) > lastTimeShown) {
            showAlready = false;
        }
        if (showAlready || retailer == null || retailer.getCashbackRate() == null || retailer.getCashbackRate().isEmpty()) {
            if (!fromOnTop) {
                super.onBackPressed();
            } else {
                initHome(false);
            }
        } else {
            final Dialog cbDialog = new Dialog(this);
            cbDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (cbDialog.getWindow() != null) {
                cbDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            cbDialog.setContentView(R.layout.back_to_befrugal_dialog);
            cbDialog.show();

            SharedPreferences.Editor edit = defaultPrefs.edit();
            edit.putLong("LastTimeReturnShown", currentTime);
            edit.apply();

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

            Button goBack = cbDialog.findViewById(R.id.goBackButton);
            if (goBack != null) {
                goBack.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        cbDialog.dismiss();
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

    public void dealWithAmazon(final String url) {
        new Thread(){
            public void run(){
                try {
                    String nonNullUrl = url;

                    if(url == null || url.contains("cashbacksignuppopup")){
                        nonNullUrl = "https://r.befrugal.com?rtr=2105";
                    }

                    final String newNonNullUrl = nonNullUrl;
                    FragmentController.this.runOnUiThread(() -> redirectAmazon(newNonNullUrl));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @SuppressWarnings("Duplicates")
    private void redirectAmazon(final String url){

        ImageView tFHBImageView = findViewById(R.id.storeLogo);
        inflationController.getImage("https://d2z2x9m6jf98op.cloudfront.net/webP/Large/amazon.png.webp", tFHBImageView, "amazon");

        findViewById(R.id.shopInBrowserButton).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (getLoggedIn()) {
                    try {
                        new Thread() {
                            public void run() {
                                try {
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
                    initLogin(true, false);
                }
            }
            return true;
        });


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
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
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

    public void checkShouldUpdate() {
        new Thread(() -> {
            try {
                String url = wsURLBase + "GetRequiresUpdate";
                final HttpsURLConnection urlConnection = networkController.createHttpsUrlConnectionPost(url, null, false);
                String jsonString = networkController.getResponseString(urlConnection);
                final JSONObject rootObject = new JSONObject(jsonString);

                boolean hasUpdate = rootObject.getBoolean("HasUpdate");
                final boolean mandatory = rootObject.getBoolean("IsMandatoryUpdate");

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

    private void askToUpdate(boolean mandatory) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //A mandatory update is always shown
        boolean declinedUpdate = !mandatory && defaultPrefs.getBoolean("RecommendedUpdateDeclined", false);

        final Dialog updateDialog = new Dialog(this);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(R.layout.update_dialog);
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);

        View joinNowButton = updateDialog.findViewById(R.id.joinNowButton);
        if (joinNowButton != null) {
            joinNowButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final String appPackageName = "com.google.firebase";
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    v.performClick();
                }
                return false;
            });
        }

        View cancelDialog = updateDialog.findViewById(R.id.cancelDialog);
        if (cancelDialog != null) {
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
                cancelDialog.setVisibility(View.GONE);
                TextView upperText = updateDialog.findViewById(R.id.topText);
                upperText.setText("Update is required");
            }

        }

        if (!declinedUpdate) {
            updateDialog.show();
        }
    }

    protected void showFinalTourStep() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = defaultPrefs.edit();
        edit.putBoolean("ShowFinalStep", false);
        edit.apply();

        final Dialog cbDialog = new Dialog(this);
        cbDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Get screen properties
        if(screenWidth <= 0) {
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

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    protected void sendExtensionEmail(boolean fromExtensionPage){
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final FragmentController fragmentController = this;
        new Thread(() -> {
            try {
                String url = toolbarWsAsmx + "SendBrowserExtensionEmail?UserToken={USERTOKEN}&toolbarversion={TOOLBARVERSION}";
                final HttpsURLConnection urlConnection = networkController.createHttpsUrlConnection(url, null, null, false, defaultPrefs);
                networkController.getResponseString(urlConnection);

                if(!fromExtensionPage) {
                    runOnUiThread(() -> {
                        Dialog dialog = new Dialog(fragmentController);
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
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean cashbackEventRunning = defaultPrefs.getBoolean("CashbackEventRunning", false);
        if(cashbackEventRunning && !donePulseAnim && !circlePulse && !startDialogOpen && !currentPage.equals("Login") && !currentPage.equals("Signup")  && !currentPage.equals("FeaturedBCB")){
            circlePulse = true;
            animateCircle();
        }
    }


}
