/*
 * Shows a chooser card listing the accounts handed in from AccountManager and, when one is tapped,
 * fills the email and password fields, hides the overlay and logs in through the controller's
 * network controller. Every view and service it touches comes in through the eight-argument
 * constructor. onViewCreated removes accounts of type "com.google" or with an empty "Pass" value,
 * and inflates one row per remaining account. A failed login deletes that account, so it is not
 * offered again. The close control and each row remove the fragment through the controller's
 * support fragment manager.
 */
package cii.befrugalandroidapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AutoFillFragment extends Fragment {
    /**
     * Nothing here is written to a Bundle, so an instance the system recreates starts with every
     * field null.
     */
    Account [] accounts;
    AccountManager accountManager;
    FragmentController controller;
    EditText emailInput, passwordInput;
    View passContainer;
    TextView errorText;
    View overlay;


    /**
     * Leaves all fields null; onViewCreated detects this through the controller check and removes
     * the fragment.
     */
    public AutoFillFragment(){
    }

    public AutoFillFragment (Account[] accounts, AccountManager accountManager, FragmentController controller, EditText emailInput, EditText passwordInput, View passContainer, TextView errorText, View overlay){
        this.accounts = accounts;
        this.accountManager = accountManager;
        this.controller = controller;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.passContainer = passContainer;
        this.errorText = errorText;
        this.overlay = overlay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState){
        return inflater.inflate(R.layout.auto_fill_chooser, parent, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (controller == null) { // restored by the system without what its opener handed it
            getParentFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        // A clickable root consumes touches, so taps on the card do not reach views behind the
        // fragment.
        view.setClickable(true);
        //We're setting the touch listener in the container. We don't want it to do anything but close if user taps outside of card
        view.findViewById(R.id.closeButtom).setOnTouchListener((v, motionEvent) -> {

            // Acts only on ACTION_UP; the listener still returns true for ACTION_DOWN, which is
            // what makes the later ACTION_UP arrive here.
            if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                controller.getSupportFragmentManager().beginTransaction().remove(this).commit();
                controller.autoFillOpen = false;
                // Uses the overlay passed in if there is one, otherwise looks up overlayLogin and
                // then overlay on the controller; whichever it finds is cached in the field for
                // later taps.
                if(overlay == null) {
                    overlay = controller.findViewById(R.id.overlayLogin);
                }
                if(overlay == null){
                    overlay = controller.findViewById(R.id.overlay);
                }
                if(overlay != null) {
                    overlay.setVisibility(View.INVISIBLE);
                }

            }
            v.performClick();
            return true;
        });

        LinearLayout accountsContainer = view.findViewById(R.id.accountContent);

        if(accounts != null) {

            // An account is dropped from AccountManager, and gets no row, if it is a "com.google"
            // account or its stored "Pass" value is empty.
            for (Account a : accounts) {
                //First if is in case we have and old account saved. All old accounts
                //were saved with default email and no password
                if (a.type.equals("com.google") || accountManager.getUserData(a, "Pass").isEmpty()) {
                    accountManager.removeAccount(a, null, null);
                    continue;
                }
                // Each row is inflated with the controller as its Context and is added to
                // accountContent only if that container exists in the layout.
                View accountLayout = View.inflate(controller, R.layout.account_autofill_layout, null);
                TextView textView = (TextView) accountLayout.findViewById(R.id.accountName);
                View touchWrapper = accountLayout.findViewById(R.id.textWrapper);
                if (textView != null) {
                    textView.setText(a.name);
                    touchWrapper.setOnTouchListener((v, motionEvent) -> {

                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            controller.getSupportFragmentManager().beginTransaction().remove(this).commit();
                            if (overlay == null) {
                                overlay = controller.findViewById(R.id.overlayLogin);
                            }
                            if (overlay == null) {
                                overlay = controller.findViewById(R.id.overlay);
                            }
                            if (overlay != null) {
                                overlay.setVisibility(View.INVISIBLE);
                            }
                            // The row's label and the login both use the account name as the
                            // email, and the password is read again from AccountManager at tap
                            // time.
                            String email = a.name;
                            String pass = accountManager.getUserData(a, "Pass");
                            emailInput.setText(email);
                            passwordInput.setText(pass);
                            passContainer.setVisibility(View.VISIBLE);
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller);
                            // The final lambda updates the controller's menu, drawer and password
                            // flag; the returned string is checked right after the call.
                            String result = controller.networkController.loginUser(email, pass, prefs, null, null, false, null, errorText, () -> {
                                controller.toggleMenuLogin(false);
                                controller.createMenuDrawer();
                                controller.accountNeedsPassword = false;
                                controller.initParsePrevious();

                                return null;
                            });
                            // Any result other than "Success" or "TwoFactor" removes the account
                            // from AccountManager.
                            if (!result.equals("Success") && !result.equals("TwoFactor")) {
                                accountManager.removeAccount(a, null, null);
                            }
                        }
                        v.performClick();
                        return true;
                    });

                }
                if (accountsContainer != null) {
                    accountsContainer.addView(accountLayout);
                }
            }
        }
    }

}
