/*
 * Builds the refer-a-friend screen. On start it asks the network controller for referral links,
 * fills the bonus texts from the returned JSON (falling back to fixed $10 wording), and wires
 * share actions for Facebook, Twitter, SMS, email, a generic share sheet and a terms page. All of
 * this happens inside the callback passed to getReferLinks, which reads its data from
 * controller.referLinks rather than from an argument. Each share helper installs a touch listener
 * that acts only on ACTION_UP, logs the channel through controller.logRefer, and then calls
 * performClick. Text changes are posted with runOnUiThread, and a one-shot layout listener
 * positions the header text once the header image has a size.
 */
package cii.befrugalandroidapp;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ReferFragmentController extends MainFragment {


    /**
     * Registers this screen's layout and tag with the base class, also stores them in the fields,
     * and then makes the tag the controller's baseTag.
     */
    public ReferFragmentController(FragmentController controller) {
        super(R.layout.refer_layout, "Refer", controller);
        this.controller = controller;
        layoutId = R.layout.refer_layout;
        tag = "Refer";
        this.controller.baseTag = tag;
    }

    /**
     * Leaves controller unset, so onResume and onStart skip all their work when the fragment is
     * built this way.
     */
    public ReferFragmentController() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the bottom menu and drawer each time the fragment resumes, as long as a
        // controller exists.
        if(controller != null){
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if(controller != null) {
            // prevPage must be copied before currentPage is overwritten with this tag, otherwise
            // both would hold "Refer".
            controller.prevPage = controller.currentPage;
            controller.currentPage = tag;

            openReferPage();
        }
    }

    /**
     * Requests referral data and builds the whole page in the callback, so nothing on the page is
     * populated until that callback runs.
     */
    private void openReferPage(){

        controller.networkController.getReferLinks(new Callable<Void>() {
            public Void call() throws Exception {

                // The view can be gone by the time the reply arrives, so all work is skipped when
                // getView is null, and the method still returns null as the Callable requires.
                if(getView() != null) {
                    TextView linkText = (TextView) getView().findViewById(R.id.referLink);

                    // These defaults are used when the JSON lacks RAFBonusMessage or when any
                    // lookup below fails.
                    String  friendText = "Your friend also gets $10",
                            yourBonusText = "Invite your Friend\n & Get $10!",
                            subBonusText = "Earn $10 for every friend who joins BeFrugal via your invitation!\nThey will also earn $10 after they shop.",
                            howItWorksText = "You get a $10 referral bonus. Repeat!",
                            theyGetText = "They get a $10 sign-up bonus once they earn $10 in cash back.";

                    // Any failure here, such as a null referLinks or a missing CopyLink or bonus
                    // key, is caught and logged. The five texts are reassigned only after all
                    // three getString calls succeed, so a missing NewUserSignupBonusMessage leaves
                    // every text on its default rather than mixing values.
                    try {
                        linkText.setText(controller.referLinks.getString("CopyLink"));

                        if(controller.referLinks.has("RAFBonusMessage")){

                            // For example, with RAFBonusMessage "$15", NewUserSignupBonusMessage
                            // "$5" and MinimumCashBackPurchasesBalanceForBonus "$20", theyGetText
                            // becomes "They get a $5 sign-up bonus once they earn $20 in cash
                            // back."
                            String  yourBonusAmount = controller.referLinks.getString("RAFBonusMessage"),
                                    friendBonusAmount = controller.referLinks.getString("NewUserSignupBonusMessage"),
                                    neededCashBack = controller.referLinks.getString("MinimumCashBackPurchasesBalanceForBonus");

                            friendText = "Your friend also gets " + friendBonusAmount;
                            yourBonusText = "Invite your Friend\n & Get " + yourBonusAmount + "!";
                            subBonusText = "Earn " + yourBonusAmount + " for every friend who joins BeFrugal via your invitation!\n" +
                                    "They will also earn " + friendBonusAmount + " after they shop.";
                            howItWorksText = "You get a " + yourBonusAmount + " referral bonus. Repeat!";
                            theyGetText = "They get a " + friendBonusAmount + " sign-up bonus once they earn " + neededCashBack + " in cash back.";

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // These final copies exist because the anonymous Runnable below can capture
                    // only final or effectively final locals, and the originals were reassigned
                    // above.
                    final String finalFriendText = friendText;
                    final String finalYourBonusText = yourBonusText;
                    final String finalSubBonusText = subBonusText;
                    final String finalHowItWorksText = howItWorksText;
                    final String finalTheyGetText = theyGetText;
                    try {

                        controller.runOnUiThread(new Runnable() {
                            public void run() {
                                // getView is checked again because the Runnable runs later, and
                                // the view may have been destroyed in between.
                                if (getView() != null) {
                                    TextView  friendBonusText = (TextView) getView().findViewById(R.id.REFBonusText),
                                            yourBonusAmountText = (TextView) getView().findViewById(R.id.YourBonusText),
                                            subBonusAmountText = (TextView) getView().findViewById(R.id.subBonusText),
                                            howItWorksBonusAmount = (TextView) getView().findViewById(R.id.referTextHowItWork),
                                            theyGetBonusText = (TextView) getView().findViewById(R.id.theyGetTextHowItWorks);


                                    friendBonusText.setText(finalFriendText);
                                    yourBonusAmountText.setText(finalYourBonusText);
                                    subBonusAmountText.setText(finalSubBonusText);
                                    howItWorksBonusAmount.setText(finalHowItWorksText);
                                    theyGetBonusText.setText(finalTheyGetText);
                                }


                            }
                        });


                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // Each channel has two views, a tile and a button, and both get an identical
                    // listener. A view missing from the layout is skipped by the helper's null
                    // check.
                    View fbClick = getView().findViewById(R.id.shareToFacebook),
                    fbClickButton = getView().findViewById(R.id.shareFacebookButton);
                    setFacebookClick(fbClick, controller.referLinks);
                    setFacebookClick(fbClickButton, controller.referLinks);


                    View twitterClick = getView().findViewById(R.id.shareToTwitter),
                    twitterClickButton = getView().findViewById(R.id.shareTwitterButton);
                    setTwitterClick(twitterClick, controller.referLinks);
                    setTwitterClick(twitterClickButton, controller.referLinks);

                    View textClick = getView().findViewById(R.id.shareToText),
                    textClickButton = getView().findViewById(R.id.shareTextButton);

                    setTextClick(textClick, controller.referLinks);
                    setTextClick(textClickButton, controller.referLinks);

                    View emailClick = getView().findViewById(R.id.shareToEmail),
                    emailClickButton = getView().findViewById(R.id.shareEmailButton);
                    setEmailClick(emailClick, controller.referLinks);
                    setEmailClick(emailClickButton, controller.referLinks);

                    View shareLinkClick = getView().findViewById(R.id.shareLinkLogo);
                    setShareClick(shareLinkClick, controller.referLinks);

                    View termsLinkClick = getView().findViewById(R.id.termsLink);
                    setTermsClick(termsLinkClick);

                    // Header text placement depends on the image's measured size, which is known
                    // only after layout, hence the global layout listener.
                    final ImageView headerImage = (ImageView)getView().findViewById(R.id.headerImage);
                    if(headerImage != null){
                        ViewTreeObserver vto = headerImage.getViewTreeObserver();
                        if(vto.isAlive()) {
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {

                                    // The listener is removed first so the adjustment runs once;
                                    // otherwise onGlobalLayout would fire on every later layout
                                    // pass and reapply the margins.
                                    headerImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                    if(getView() != null) {

                                        View headerTextContainer = getView().findViewById(R.id.headerTextContainer);
                                        if (headerTextContainer != null) {
                                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)headerTextContainer.getLayoutParams();
                                            // The right margin is one twentieth of the image
                                            // width, plus 50 pixels for images wider than 1300.
                                            // For example, an image 1080 wide gives 54, and one
                                            // 1400 wide gives 70 + 50 = 120.
                                            int margin = headerImage.getWidth() / 20;

                                            if (headerImage.getWidth() > 1300) {
                                                margin = margin + 50;
                                            }

                                            // The top margin is the image height divided by 5.5
                                            // and truncated, so a 440-pixel-high image gives 80;
                                            // left and bottom margins are zero. The cast assumes
                                            // the container sits in a RelativeLayout.
                                            layoutParams.setMargins(0, (int) (headerImage.getHeight() / 5.5), margin, 0);
                                            headerTextContainer.setLayoutParams(layoutParams);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    // Runs after the listeners are attached, whether or not the text lookups
                    // succeeded.
                    controller.removeMasterProgBar();
                }


                return null;
            }
        });

    }

    /**
     * The share content is built once, when the listener is installed. If CopyLink is missing,
     * getString throws and no listener is attached to this view at all.
     */
    private void setFacebookClick(View fbClick, final JSONObject referLinks){
        if(fbClick != null){
            try {

                final ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(referLinks.getString("CopyLink")))
                        .build();

                fbClick.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent ev) {

                        // Sharing fires only on finger lift. DOWN and MOVE events are consumed
                        // without action because the listener returns true for every event.
                        if (ev.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                ShareDialog shareDialog = new ShareDialog(controller);

                                // The dialog is shown, and the share logged, only when ShareDialog
                                // reports that it can show this content.
                                if (shareDialog.canShow(content)) {
                                    controller.logRefer("refer_facebook");
                                    shareDialog.show(content);
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            // Calling performClick keeps click handling and accessibility events
                            // working, since consuming touch events bypasses the normal click
                            // path.
                            view.performClick();
                        }

                        return true;
                    }
                });
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Unlike the Facebook helper, this one reads the text and link at tap time, so a missing key
     * cancels only that tap's tweet. The logRefer call has already run by then.
     */
    private void setTwitterClick(View twitterClick, final JSONObject referLinks){
        if(twitterClick != null){

            twitterClick.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent ev) {

                    if(ev.getAction() == MotionEvent.ACTION_UP){
                        try {

                            controller.logRefer("refer_twitter");

                            String bonusAmount = referLinks.getString("NewUserSignupBonusMessage");

                            final TweetComposer.Builder builder = new TweetComposer.Builder(controller)
                            .text("I'm getting Cash Back for shopping online at my favorite stores. You can too when you join now - it's Free! Use this link to get a " + bonusAmount + " Bonus -> " + " " + referLinks.getString("CopyLink") + " via @BeFrugal");

                            builder.show();

                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        view.performClick();
                    }

                    return true;
                }
            });

        }

    }

    /**
     * Opens the SMS app through an ACTION_VIEW intent on an "sms:" URI, passing the message in the
     * sms_body extra with no recipient set.
     */
    private void setTextClick(View textClick, final JSONObject referLinks){
        if(textClick != null){

            textClick.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent ev) {

                    if(ev.getAction() == MotionEvent.ACTION_UP){
                        try {

                            controller.logRefer("refer_text");

                            String bonusAmount = referLinks.getString("NewUserSignupBonusMessage");

                            String msg = "I'm getting Cash Back for shopping online at the stores I love! You can too with BeFrugal. Use my link to join for free and get a " + bonusAmount + " Welcome Bonus!" + "  " + referLinks.getString("CopyLink");

                            Intent sendText = new Intent(Intent.ACTION_VIEW);
                            sendText.setData(Uri.parse("sms:"));
                            sendText.putExtra("sms_body", msg);


                            // startActivity throws if no app handles the intent; that is caught
                            // and logged, and performClick still runs.
                            startActivity(sendText);

                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        view.performClick();
                    }

                    return true;
                }
            });

        }

    }

    /**
     * Sends an ACTION_SEND intent through a chooser so the user picks the mail app; the body
     * embeds the friend bonus and CopyLink.
     */
    private void setEmailClick(View emailClick, final JSONObject referLinks){
        if(emailClick != null){

            emailClick.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent ev) {

                    if(ev.getAction() == MotionEvent.ACTION_UP){
                        try {
                            controller.logRefer("refer_email");

                            String bonusAmount = referLinks.getString("NewUserSignupBonusMessage");

                            Intent sendEmail = new Intent(Intent.ACTION_SEND);
                            sendEmail.setType("plain/text");
                            sendEmail.putExtra(Intent.EXTRA_SUBJECT, "Get Cash Back for shopping!");
                            sendEmail.putExtra(Intent.EXTRA_TEXT, "Hi there,\n\nI earn Cash Back every time I shop online. So can you! Join BeFrugal for free to start earning Cash Back. You'll also get a " + bonusAmount + " Welcome Bonus!" + "  " + referLinks.getString("CopyLink") + "\n\nHappy shopping!");


                            startActivity(Intent.createChooser(sendEmail, "Send mail..."));

                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        view.performClick();
                    }

                    return true;
                }
            });

        }

    }

    /**
     * Shares only the bare CopyLink text through the system share sheet, logged as
     * "refer_copy_link".
     */
    private void setShareClick(View shareLinkClick, final JSONObject referLinks){

        if(shareLinkClick != null){

            shareLinkClick.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent ev) {

                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        try {
                            controller.logRefer("refer_copy_link");

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, referLinks.getString("CopyLink"));
                            sendIntent.setType("text/plain");

                            startActivity(Intent.createChooser(sendIntent, "Send To..."));
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        view.performClick();
                    }

                    return true;
                }
            });
        }

    }

    /**
     * Passes the terms URL, built from controller.accountBaseUrl, to controller.initSimpleWeb;
     * unlike the share actions, this one is not logged.
     */
    private void setTermsClick(View termsLinkClick){

        if(termsLinkClick != null){

            termsLinkClick.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent ev) {

                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        try {
                            controller.initSimpleWeb(controller.accountBaseUrl + "/member/refer-a-friend/terms/");
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        view.performClick();
                    }

                    return true;
                }
            });
        }

    }

}
