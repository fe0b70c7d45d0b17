/*
 * Shows a prompt offering to keep an address captured by the web autofill flow, and stores it in
 * the default shared preferences when the user taps save. The opener passes the
 * FragmentController, the address JSON and an optional overlay view through the three-argument
 * constructor. onViewCreated renders the address, then wires the save, not-now and cancel touch
 * handlers; each of them removes this fragment and hides the overlay. Saved entries are JSON
 * strings kept in a string set chosen by the address "Type", next to a default-address key that
 * points at the new entry's ID.
 */
package cii.befrugalandroidapp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class SaveAddressFragmentController extends Fragment {
    /**
     * Host controller used for the keyboard, the fragment manager, ID creation and sorting; it is
     * null when the system rebuilds the fragment through the no-argument constructor.
     */
    FragmentController controller;
    /**
     * Address handed over by the opener. The keys read are FirstName, LastName, AddressLine1,
     * AddressLine2, AddressZipCode, AddressCity, AddressState, Country, Phone and Type. When it is
     * null, no address is shown and the save button gets no listener.
     */
    JSONObject addressInfo;
    /**
     * Dimming view behind the prompt, hidden when the prompt closes; the cancel handler looks it
     * up by ID if it was not supplied.
     */
    View overlay;

    /**
     * The framework recreates fragments from saved state through this constructor; such an
     * instance has no controller or address and is removed in onViewCreated.
     */
    public SaveAddressFragmentController(){
    }

    public SaveAddressFragmentController(FragmentController c, JSONObject addressInfo, View overlay){
        this.controller = c;
        this.addressInfo = addressInfo;
        this.overlay = overlay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.save_address_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        if (controller == null) { // restored by the system without what its opener handed it
            getParentFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        v.setClickable(true);
        // Marks on the controller that the autofill prompt is showing.
        controller.webAutoFillOpen = true;
        final SaveAddressFragmentController fragment = this;
        controller.hideSoftKeyboard();
        final TextView addressTV = (TextView)getView().findViewById(R.id.addressInfo);
        final TextView titleTV = (TextView)getView().findViewById(R.id.infoTitle);
        if(addressInfo!=null){
            try{
                // The clickable span below covers characters 47 to 57, which is exactly "Learn
                // more": the question before it, with its trailing space, is 47 characters long,
                // and the whole string is 57.
                final SpannableString ss = new SpannableString("Save your info for faster check out next time? Learn more");
                // The link is only set on API 24 and newer; on older devices the title keeps the
                // text from the layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ss.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            System.out.println("CLICKED");
                            // Opens an explanatory dialog; lifting a finger on its cancel button
                            // dismisses it.
                            Dialog safeData = new Dialog(textView.getContext());
                            safeData.setContentView(R.layout.safe_data_dialog);
                            safeData.setCancelable(true);
                            safeData.show();
                            View cancelButton = safeData.findViewById(R.id.cancelButton);
                            if (cancelButton != null) {
                                cancelButton.setOnTouchListener((View view, MotionEvent event) -> {
                                    if(event.getAction()== MotionEvent.ACTION_UP) {
                                        safeData.dismiss();
                                    }
                                    return true;
                                });
                            }
                        }
                    }, 47, 57, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    titleTV.setText(ss);
                    titleTV.setMovementMethod(LinkMovementMethod.getInstance());
                }
                System.out.println(addressInfo);
                // Each field stays empty unless its key exists and its value is not the literal
                // text "null", so a null that arrives as a string reaches neither the display nor
                // the saved entry.
                String firstName="", lastName="", addressLine1="", addressLine2="", addressZip="", addressCity="", addressState="", country="";
                if(addressInfo.has("FirstName") && !addressInfo.getString("FirstName").equals("null"))
                    firstName = addressInfo.getString("FirstName");
                if(addressInfo.has("LastName") && !addressInfo.getString("LastName").equals("null"))
                    lastName = addressInfo.getString("LastName");
                if(addressInfo.has("AddressLine1") && !addressInfo.getString("AddressLine1").equals("null"))
                    addressLine1 = addressInfo.getString("AddressLine1");
                if(addressInfo.has("AddressLine2") && !addressInfo.getString("AddressLine2").equals("null"))
                    addressLine2 = addressInfo.getString("AddressLine2");
                if(addressInfo.has("AddressZipCode") && !addressInfo.getString("AddressZipCode").equals("null"))
                    addressZip = addressInfo.getString("AddressZipCode");
                if(addressInfo.has("AddressCity") && !addressInfo.getString("AddressCity").equals("null"))
                    addressCity = addressInfo.getString("AddressCity");
                if(addressInfo.has("AddressState") && !addressInfo.getString("AddressState").equals("null"))
                    addressState = addressInfo.getString("AddressState");
                if(addressInfo.has("Country") && !addressInfo.getString("Country").equals("null"))
                    country = addressInfo.getString("Country");
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                String phone="";
                // Phone is kept whenever it is present and non-empty; its check against the
                // literal "null" happens only when the display text is built below.
                if(addressInfo.has("Phone") && !addressInfo.getString("Phone").isEmpty()){
                    phone = addressInfo.getString("Phone");
                }
                String email = sharedPrefs.getString("UserEmail", "");
                // Display text is three lines, each ending in a newline: name, the two street
                // lines, then "City, State Zip", e.g. "First Last\nLine1 \nCity, ST 12345\n" when
                // AddressLine2 is empty.
                String addressRecommended = firstName +
                        " " +
                        lastName +
                        "\n" +
                        addressLine1 +
                        " " +
                        addressLine2 +
                        "\n" +
                        addressCity +
                        ", " +
                        addressState +
                        " " +
                        addressZip +
                        "\n";
                if(!phone.isEmpty() && !phone.equals("null")){
                    addressRecommended = addressRecommended + "Phone number: " + phone;
                }
                // Collapses any " null " run left between words of the built text into a single
                // space.
                addressRecommended = addressRecommended.replace(" null ", " ");
                SpannableStringBuilder ssb = new SpannableStringBuilder(addressRecommended);
                // "Phone number:" is 13 characters long, so the bold span runs from its index to
                // that index plus 13 and covers only the label, leaving the number plain.
                if(addressRecommended.contains("Phone number:")){
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), addressRecommended.indexOf("Phone number:"), addressRecommended.indexOf("Phone number:")+13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                addressTV.setText(ssb);
                // Final copies so that the touch listener below can capture the parsed values.
                final String first = firstName;
                final String last = lastName;
                final String addressLine1Value = addressLine1;
                final String addressLine2Value = addressLine2;
                final String addressZipValue = addressZip;
                final String addressCityValue = addressCity;
                final String addressStateValue = addressState;
                final String addressCountry = country;
                final String addressPhone = phone;
                View saveAddress = getView().findViewById(R.id.saveButton);
                @SuppressLint("ClickableViewAccessibility") View.OnTouchListener saveButtonListener = new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Saves only on finger lift; returning true consumes every event, so the
                        // button receives the whole gesture.
                        if(event.getAction()== MotionEvent.ACTION_UP){
                            try{
                                JSONObject shippingAddress = new JSONObject();
                                shippingAddress.put("FirstName", first);
                                shippingAddress.put("LastName", last);
                                shippingAddress.put("AddressLine1", addressLine1Value);
                                shippingAddress.put("AddressLine2", addressLine2Value);
                                shippingAddress.put("AddressZipCode", addressZipValue);
                                shippingAddress.put("AddressCity", addressCityValue);
                                shippingAddress.put("AddressState", addressStateValue);
                                shippingAddress.put("Country", addressCountry);
                                shippingAddress.put("Phone", addressPhone);
                                // LastEdited holds the save time in milliseconds; the ID joins the
                                // results of two controller.createRandomSuffix calls.
                                shippingAddress.put("LastEdited", System.currentTimeMillis());
                                String id = controller.createRandomSuffix() + controller.createRandomSuffix();
                                shippingAddress.put("ID", id);
                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                                Set<String> addressSet;
                                SharedPreferences.Editor cEditor = sharedPrefs.edit();
                                // getString throws when "Type" is missing, which lands in the
                                // catch below, so nothing is written and the prompt stays open.
                                // Any Type other than "shipping" (compared case-insensitively) is
                                // handled as billing.
                                String type = addressInfo.getString("Type");
                                if(type!=null && type.equalsIgnoreCase("shipping")) {
                                    cEditor.putString("DefaultShipping", shippingAddress.getString("ID"));
                                    addressSet = sharedPrefs.getStringSet("ShippingAddresses", null);
                                }else{
                                    cEditor.putString("DefaultBilling", shippingAddress.getString("ID"));
                                    addressSet = sharedPrefs.getStringSet("BillingAddresses", null);
                                }
                                // When the target set has never been written, entries stored under
                                // the older "AutoFillAddresses" key are put into both the shipping
                                // and billing sets and that key is removed, using a fresh editor.
                                if(addressSet==null){
                                    //Check for previous version
                                    addressSet = sharedPrefs.getStringSet("AutoFillAddresses", null);
                                    if(addressSet!=null){
                                        cEditor = sharedPrefs.edit();
                                        cEditor.putStringSet("ShippingAddresses", addressSet);
                                        cEditor.putStringSet("BillingAddresses", addressSet);
                                        cEditor.remove("AutoFillAddresses");
                                    }
                                }
                                // The set returned by getStringSet must not be modified in place,
                                // so a copy is made; a missing set starts out empty.
                                addressSet = addressSet == null ? new HashSet<>() : new HashSet<>(addressSet);

                                String shippingAddressString = shippingAddress.toString();
                                // Each entry is a whole JSON string with a fresh ID and timestamp,
                                // so saving the same address twice stores two entries.
                                addressSet.add(shippingAddressString);
                                addressSet = controller.sortAddresses(addressSet);
                                if(type.equalsIgnoreCase("shipping")) {
                                    cEditor.putStringSet("ShippingAddresses", addressSet);
                                }else{
                                    cEditor.putStringSet("BillingAddresses", addressSet);
                                }
                                // apply writes asynchronously; the controller's justSavedAddress
                                // flag is set right after.
                                cEditor.apply();
                                controller.justSavedAddress = true;
                                controller.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                                if(overlay != null){
                                    overlay.setVisibility(View.GONE);
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                };
                saveAddress.setOnTouchListener(saveButtonListener);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Not now closes the prompt without saving and hides the overlay with GONE, as the save
        // path does.
        final SaveAddressFragmentController fragController = this;
        View notNowButton = getView().findViewById(R.id.notNowButton);
        notNowButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_UP){
                    controller.getSupportFragmentManager().beginTransaction().remove(fragController).commit();
                    if(overlay != null){
                        overlay.setVisibility(View.GONE);
                    }
                }
                return true;
            }
        });
        View cancel = v.findViewById(R.id.cancelButton);
        // Cancel also closes without saving. When no overlay was supplied it tries overlayLogin
        // and then overlay on the controller, and hides the one it finds with INVISIBLE rather
        // than GONE.
        cancel.setOnTouchListener((View view, MotionEvent event) -> {
            if(event.getAction()== MotionEvent.ACTION_UP){
                controller.getSupportFragmentManager().beginTransaction().remove(this).commit();
                if(overlay == null){
                    overlay = controller.findViewById(R.id.overlayLogin);
                }
                if(overlay == null){
                    overlay = controller.findViewById(R.id.overlay);
                }
                if(overlay != null){
                    overlay.setVisibility(View.INVISIBLE);
                }
            }
            // Calling performClick keeps click reporting for accessibility services even though
            // the touch listener handles the event.
            view.performClick();
            return true;
        });
    }

    @Override
    public void onStop(){
        super.onStop();
    }

}
