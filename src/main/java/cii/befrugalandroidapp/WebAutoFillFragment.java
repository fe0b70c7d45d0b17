/*
 * Shows an autofill prompt over a web page, picks one saved shipping or billing address from the
 * default shared preferences, and lets the user inject it, skip, cancel or pick another.
 * onViewCreated loads the address into addressInfo, fills in the card and wires the buttons.
 * update repeats the load and redraw for the same fragment. The autofill button passes data and
 * addressInfo to the web controller, so whatever address was last loaded is the one injected. The
 * lifecycle hooks hide the overlay and clear the controller's open flag that onViewCreated set.
 */
package cii.befrugalandroidapp;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * A dismissable sheet whose collaborators are all supplied by the opener through the second
 * constructor rather than through arguments.
 */
public class WebAutoFillFragment extends Fragment {

    /**
     * Host used for analytics, preferences-adjacent account data, fragment removal, view lookups
     * and the address chooser; null only when the system re-created the fragment through the empty
     * constructor.
     */
    FragmentController controller;
    /**
     * Request payload; its "p1:Type" value selects shipping keys when it equals "shipping" and
     * billing keys for any other value.
     */
    JSONObject data;
    /**
     * Address currently shown and later injected; null when no saved address could be loaded or
     * update found none.
     */
    JSONObject addressInfo;
    /**
     * Dimming view behind the sheet; may be null, in which case cancel looks one up by id.
     */
    View overlay;
    WebView webView;
    WebViewFragmentController webController;

    /**
     * Used when the system re-creates the fragment; every field stays null, which onViewCreated
     * detects and answers by removing the fragment.
     */
    public WebAutoFillFragment() {

    }

    /**
     * Collaborators are kept only in fields, so they do not survive re-creation; addressInfo is
     * not passed in but read from preferences.
     */
    @SuppressLint("ValidFragment")
    public WebAutoFillFragment(FragmentController controller, View overlay, WebView webView, JSONObject data, WebViewFragmentController webController) {
        this.controller = controller;
        this.overlay = overlay;
        this.webView = webView;
        this.data = data;
        this.webController = webController;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_auto_fill_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (controller == null) { // restored by the system without what its opener handed it
            getParentFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        // Lets the root view consume taps on its empty area so they are handled by the sheet
        // instead of passing through to views beneath.
        view.setClickable(true);
        controller.webAutoFillOpen = true;
        // Analytics failures, such as a missing retailer, are caught so they cannot stop the sheet
        // from being set up.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("AutofillRetailer", controller.webRetailer.getStoreName());
            controller.firebaseAnalytics.logEvent("Autofill_Open", bundle);
            controller.networkController.logAutofillPop(controller.webRetailer.getRetailerId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        // Kept as the fallback if data has no "p1:Type"; in that case the whole load is skipped
        // and addressInfo stays null.
        String type = "shipping";
        try {
            type = data.getString("p1:Type");
            Set<String> addresses;
            String defaultAddress;
            if (type.equals("shipping")) {
                defaultAddress = preferences.getString("DefaultShipping", "");
                addresses = preferences.getStringSet("ShippingAddresses", null);
            } else {
                defaultAddress = preferences.getString("DefaultBilling", "");
                addresses = preferences.getStringSet("BillingAddresses", null);
            }
            // Migrates the older single "AutoFillAddresses" set by copying it into both the
            // shipping and billing keys and deleting it, so later reads find the new keys.
            if (addresses == null) {
                addresses = preferences.getStringSet("AutoFillAddresses", null);
                //move to new set and remove old set
                if (addresses != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putStringSet("ShippingAddresses", addresses);
                    editor.putStringSet("BillingAddresses", addresses);
                    editor.remove("AutoFillAddresses");
                    editor.apply();
                }
            }
            // Chooses the address: the entry at iteration position zero is the fallback, and an
            // entry whose ID equals the stored default wins and stops the loop. Example: entries A
            // (ID 7) then B (ID 9) with default 9 give B; with default 3 they give A. The counter
            // advances even when an entry fails to parse, so if the first entry is malformed no
            // fallback is taken.
            if (addresses != null) {
                int counter = 0;
                Iterator<String> iterator = addresses.iterator();
                while (iterator.hasNext()) {
                    try {
                        String current = iterator.next();
                        JSONObject address = new JSONObject(current);
                        if (counter == 0) {
                            addressInfo = address;
                        }
                        String id = address.getString("ID");
                        if (id.equals(defaultAddress)) {
                            addressInfo = address;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    counter++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Acts only on ACTION_UP; it removes the sheet, logs the quit, clears the host's
        // autoFillOpen flag and hides the overlay, trying two overlay ids when none was supplied.
        // Every event is passed to performClick and consumed.
        view.findViewById(R.id.cancelButton).setOnTouchListener((v, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                controller.getSupportFragmentManager().beginTransaction().remove(this).commit();
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("AutofillRetailer", controller.webRetailer.getStoreName());
                    controller.firebaseAnalytics.logEvent("Autofill_Quit", bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                controller.autoFillOpen = false;
                if (overlay == null) {
                    overlay = controller.findViewById(R.id.overlayLogin);
                }
                if (overlay == null) {
                    overlay = controller.findViewById(R.id.overlay);
                }
                if (overlay != null)
                    overlay.setVisibility(View.INVISIBLE);
            }
            v.performClick();
            return true;
        });
        // Final copies for the anonymous listeners; addressType holds the type read from data or
        // the shipping fallback.
        final Fragment fragment = this;
        final String addressType = type;
        // Confirms autofill on ACTION_UP: injection runs before the sheet is removed, and
        // addressInfo may be null if nothing was loaded.
        getView().findViewById(R.id.autofillButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("AutofillRetailer", controller.webRetailer.getStoreName());
                        controller.firebaseAnalytics.logEvent("Autofill_Used", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    webController.injectForAutofill(webView, data, addressInfo);
                    controller.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    if (overlay != null) {
                        overlay.setVisibility(View.GONE);
                    }
                }
                return true;
            }
        });
        // Dismisses without injecting, logging an analytics event first and then hiding the
        // overlay when one exists.
        getView().findViewById(R.id.notNowButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("Retailer", controller.webRetailer.getStoreName());
                        controller.firebaseAnalytics.logEvent("Autofill_Used", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    controller.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    if (overlay != null) {
                        overlay.setVisibility(View.GONE);
                    }
                }
                return true;
            }
        });
        TextView textView = getView().findViewById(R.id.addressInfo);
        TextView titleTextView = getView().findViewById(R.id.addressInfoTitle);
        // The card is filled only when an address was loaded; otherwise the layout's default text
        // stays.
        if (addressInfo != null && titleTextView != null && data != null) {
            try {
                // "shipping" and "billing" get capitalised titles; any other type is used as
                // written, so "gift" becomes "gift Address:".
                String title = data.getString("p1:Type");
                String t = data.getString("p1:Type") + " Address:";
                if (title.equals("shipping")) {
                    t = "Shipping Address:";
                } else if (title.equals("billing")) {
                    t = "Billing Address:";
                }
                titleTextView.setText(t);
                // Each field becomes empty when the key is absent or its value reads as the
                // literal text null.
                String firstName = addressInfo.has("FirstName") ? (!addressInfo.getString("FirstName").equals("null") ? addressInfo.getString("FirstName") : "") : "";
                String lastName = addressInfo.has("LastName") ? (!addressInfo.getString("LastName").equals("null") ? addressInfo.getString("LastName") : "") : "";
                String address1 = addressInfo.has("AddressLine1") ? (!addressInfo.getString("AddressLine1").equals("null") ? addressInfo.getString("AddressLine1") : "") : "";
                String address2 = addressInfo.has("AddressLine2") ? (!addressInfo.getString("AddressLine2").equals("null") ? addressInfo.getString("AddressLine2") : "") : "";
                String zip = addressInfo.has("AddressZipCode") ? (!addressInfo.getString("AddressZipCode").equals("null") ? addressInfo.getString("AddressZipCode") : "") : "";
                String city = addressInfo.has("AddressCity") ? (!addressInfo.getString("AddressCity").equals("null") ? addressInfo.getString("AddressCity") : "") : "";
                String state = addressInfo.has("AddressState") ? (!addressInfo.getString("AddressState").equals("null") ? addressInfo.getString("AddressState") : "") : "";
                String country = "";
                if (addressInfo.has("Country")) {
                    if (!addressInfo.getString("Country").equals("null")) {
                        country = addressInfo.getString("Country");
                    }
                }
                // Phone falls back in order: the address's Phone, the stored MobileNumber
                // preference, the host's account MobileNumber, then the host's address Phone. Each
                // later step runs only while the value is still empty or the text null.
                String phone = addressInfo.has("Phone") ? (!addressInfo.getString("Phone").equals("null") ? addressInfo.getString("Phone") : "") : "";
                if (phone.isEmpty() || phone.equals("null")) {
                    phone = preferences.getString("MobileNumber", "");
                }
                if ((phone.isEmpty() || phone.equals("null")) && controller.accountInfo != null) {
                    if (controller.accountInfo.has("MobileNumber")) {
                        phone = controller.accountInfo.getString("MobileNumber");
                    }
                }
                if ((phone.isEmpty() || phone.equals("null")) && controller.addressInfo != null) {
                    if (controller.addressInfo.has("Phone")) {
                        phone = controller.addressInfo.getString("Phone");
                    }
                }
                String email = preferences.getString("UserEmail", "");
                String text = firstName + " " + lastName + "\n" +
                        address1 + " " + address2 + "\n" +
                        city;
                if (!state.isEmpty()) {
                    text += ", " + state;
                }
                text += " " + zip + "\n";
                if (!phone.isEmpty() && !phone.equals("null")) {
                    text += "Phone number: " + phone;
                }
                // Collapses any null word that sits between two spaces to a single space.
                text = text.replace(" null ", " ");
                textView.setText(text);
                TextView emailTextView = getView().findViewById(R.id.emailInfo);
                String emailText = "Email:\n" + email;
                // Bolds only the six-character "Email:" label at the start; the email itself is
                // empty when no UserEmail preference is stored.
                SpannableStringBuilder ssbuilder = new SpannableStringBuilder(emailText);
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                ssbuilder.setSpan(boldSpan, emailText.indexOf("Email:"), emailText.indexOf("Email:") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                emailTextView.setText(ssbuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Tapping the card opens the host's address chooser for the same type this sheet was
        // opened with.
        getView().findViewById(R.id.addressContainer).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    controller.initAddressChooser(addressType);
                }
                return true;
            }
        });
        controller.hideSoftKeyboard();
    }

    /**
     * Reloads the chosen address with the same selection as onViewCreated and redraws the card.
     * Unlike onViewCreated, it sets addressInfo to null when no addresses are stored, so a
     * following autofill tap sends null. If data lacks "p1:Type", the exception is caught and the
     * previous addressInfo is kept.
     */
    public void update() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        try {
            Set<String> addresses;
            String defaultAddress;
            if (data.getString("p1:Type").equals("shipping")) {
                defaultAddress = preferences.getString("DefaultShipping", "");
                addresses = preferences.getStringSet("ShippingAddresses", null);
            } else {
                defaultAddress = preferences.getString("DefaultBilling", "");
                addresses = preferences.getStringSet("BillingAddresses", null);
            }
            if (addresses == null) {
                addresses = preferences.getStringSet("AutoFillAddresses", null);
                //move to new set and remove old set
                if (addresses != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putStringSet("ShippingAddresses", addresses);
                    editor.putStringSet("BillingAddresses", addresses);
                    editor.remove("AutoFillAddresses");
                    editor.apply();
                }
            }
            // An empty stored set is treated like a missing one and clears the selection.
            if (addresses != null && addresses.size() > 0) {
                int counter = 0;
                Iterator<String> iterator = addresses.iterator();
                while (iterator.hasNext()) {
                    try {
                        String current = iterator.next();
                        JSONObject address = new JSONObject(current);
                        if (counter == 0) {
                            addressInfo = address;
                        }
                        if (address.getString("ID").equals(defaultAddress)) {
                            addressInfo = address;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    counter++;
                }
            } else {
                addressInfo = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView textView = getView().findViewById(R.id.addressInfo);
        TextView titleTextView = getView().findViewById(R.id.addressInfoTitle);
        if (addressInfo != null && titleTextView != null && data != null) {
            try {
                String title = data.getString("p1:Type");
                String t = data.getString("p1:Type") + " Address:";
                if (title.equals("shipping")) {
                    t = "Shipping Address:";
                } else if (title.equals("billing")) {
                    t = "Billing Address:";
                }
                titleTextView.setText(t);
                String firstName = addressInfo.has("FirstName") ? (!addressInfo.getString("FirstName").equals("null") ? addressInfo.getString("FirstName") : "") : "";
                String lastName = addressInfo.has("LastName") ? (!addressInfo.getString("LastName").equals("null") ? addressInfo.getString("LastName") : "") : "";
                String address1 = addressInfo.has("AddressLine1") ? (!addressInfo.getString("AddressLine1").equals("null") ? addressInfo.getString("AddressLine1") : "") : "";
                String address2 = addressInfo.has("AddressLine2") ? (!addressInfo.getString("AddressLine2").equals("null") ? addressInfo.getString("AddressLine2") : "") : "";
                String zip = addressInfo.has("AddressZipCode") ? (!addressInfo.getString("AddressZipCode").equals("null") ? addressInfo.getString("AddressZipCode") : "") : "";
                String city = addressInfo.has("AddressCity") ? (!addressInfo.getString("AddressCity").equals("null") ? addressInfo.getString("AddressCity") : "") : "";
                String state = addressInfo.has("AddressState") ? (!addressInfo.getString("AddressState").equals("null") ? addressInfo.getString("AddressState") : "") : "";
                String country = "";
                // Country is also read from "AddressCountry", ignoring case when testing for the
                // text null, when "Country" is absent.
                if (addressInfo.has("Country")) {
                    if (!addressInfo.getString("Country").equals("null")) {
                        country = addressInfo.getString("Country");
                    }
                } else if (addressInfo.has("AddressCountry")) {
                    if (!addressInfo.getString("AddressCountry").equalsIgnoreCase("null")) {
                        country = addressInfo.getString("AddressCountry");
                    }
                }
                String phone = addressInfo.has("Phone") ? (!addressInfo.getString("Phone").equals("null") ? addressInfo.getString("Phone") : "") : "";
                if (phone.isEmpty() || phone.equals("null")) {
                    phone = preferences.getString("MobileNumber", "");
                }
                if ((phone.isEmpty() || phone.equals("null")) && controller.accountInfo != null) {
                    if (controller.accountInfo.has("MobileNumber")) {
                        phone = controller.accountInfo.getString("MobileNumber");
                    }
                }
                if ((phone.isEmpty() || phone.equals("null")) && controller.addressInfo != null) {
                    if (controller.addressInfo.has("Phone")) {
                        phone = controller.addressInfo.getString("Phone");
                    }
                }
                String email = preferences.getString("UserEmail", "");
                // This layout always writes ", " after the city, even when the state is empty,
                // e.g. "Austin,  78701".
                String text = firstName + " " + lastName + "\n" +
                        address1 + " " + address2 + "\n" +
                        city + ", " + state + " " + zip + "\n";
                if (!phone.isEmpty() && !phone.equals("null")) {
                    text += "Phone number: " + phone;
                }
                text = text.replace(" null ", " ");
                textView.setText(text);
                TextView emailTextView = getView().findViewById(R.id.emailInfo);
                String emailText = "Email:\n" + email;
                SpannableStringBuilder ssbuilder = new SpannableStringBuilder(emailText);
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                ssbuilder.setSpan(boldSpan, emailText.indexOf("Email:"), emailText.indexOf("Email:") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                emailTextView.setText(ssbuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Only the address text is cleared; the title and email lines keep what was shown
            // before.
            textView.setText("");
        }
        controller.hideSoftKeyboard();
    }

    /**
     * Hides the overlay whenever the fragment stops, including when the app goes to the
     * background, not only when a button closes the sheet.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * The null check covers a fragment re-created without its host, which onViewCreated removes
     * before the flag was ever set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (controller != null)
            controller.webAutoFillOpen = false;
    }
}
