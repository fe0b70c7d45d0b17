/*
 * Shows an address read from a JSON object together with the user's stored email and phone, and
 * lets the user save it, dismiss it or cancel. onViewCreated pulls each address field out of
 * addressInfo, renders a text block with a bold "Email:" label, and wires three buttons. Saving
 * replaces the entry with ID oldID in the shipping or billing address set kept in default shared
 * preferences, and records that ID as the type's default. Closing removes the fragment through the
 * controller's fragment manager and hides the overlay view supplied by the opener.
 */
package cii.befrugalandroidapp;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

// handles tap actions on the fragment and manages its views
public class UpdateAddressPhoneFragmentController extends Fragment {

    /**
     * Source of the fragment manager, keyboard hiding, view lookup and address sorting; it is null
     * when the system recreated the fragment through the empty constructor.
     */
    FragmentController controller;
    /**
     * Address being confirmed; its Type field chooses the shipping or billing set on save.
     */
    JSONObject addressInfo;
    /**
     * ID of the stored entry to replace; the saved entry keeps this same ID.
     */
    String oldID;
    /**
     * Dimming view hidden when the fragment closes; may be null, in which case cancel looks one
     * up.
     */
    View overlay;

    /**
     * Public no-argument constructor the fragment framework needs for recreation; it leaves every
     * field null.
     */
    public UpdateAddressPhoneFragmentController() {
    }

    public UpdateAddressPhoneFragmentController(FragmentController controller, JSONObject addressInfo, String oldID, View overlay) {
        this.controller = controller;
        this.addressInfo = addressInfo;
        this.oldID = oldID;
        this.overlay = overlay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.update_address_phone_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (controller == null) { // restored by the system without what its opener handed it
            getParentFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        // A clickable root consumes taps so they do not fall through to views under the fragment.
        view.setClickable(true);
        controller.hideSoftKeyboard();
        TextView addressView = getView().findViewById(R.id.addressInfo);
        TextView addressTitleView = getView().findViewById(R.id.addressInfoTitle);
        // Without addressInfo the text and save button stay unset, and only not-now and cancel get
        // listeners.
        if (addressInfo != null && addressTitleView != null) {
            try {
                String first = "", last = "", address = "", apartmentNumber = "", zip = "", city = "", state = "", country = "", phone = "";
                // org.json returns the text "null" for JSON nulls, so such values are treated like
                // missing keys and stay empty.
                if (addressInfo.has("FirstName") && !addressInfo.getString("FirstName").equals("null")) {
                    first = addressInfo.getString("FirstName");
                }
                if (addressInfo.has("LastName") && !addressInfo.getString("LastName").equals("null")) {
                    last = addressInfo.getString("LastName");
                }
                if (addressInfo.has("AddressLine1") && !addressInfo.getString("AddressLine1").equals("null")) {
                    address = addressInfo.getString("AddressLine1");
                }
                if (addressInfo.has("AddressLine2") && !addressInfo.getString("AddressLine2").equals("null")) {
                    apartmentNumber = addressInfo.getString("AddressLine2");
                }
                if (addressInfo.has("AddressZipCode") && !addressInfo.getString("AddressZipCode").equals("null")) {
                    zip = addressInfo.getString("AddressZipCode");
                }
                if (addressInfo.has("AddressCity") && !addressInfo.getString("AddressCity").equals("null")) {
                    city = addressInfo.getString("AddressCity");
                }
                if (addressInfo.has("AddressState") && !addressInfo.getString("AddressState").equals("null")) {
                    state = addressInfo.getString("AddressState");
                }
                if (addressInfo.has("Country") && !addressInfo.getString("Country").equals("null")) {
                    country = addressInfo.getString("Country");
                }
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                System.out.println("UPDATED ADDRESS: " + addressInfo);
                if (addressInfo.has("Phone") && !addressInfo.getString("Phone").equals("null")) {
                    phone = addressInfo.getString("Phone");
                }
                String email = sharedPreferences.getString("UserEmail", "");
                // Builds four parts: the name, the street plus its second line, "city, state zip",
                // then a blank line and the email under its label; country and phone are not shown
                // here.
                String infoText = first + " " + last + "\n" +
                        address + " " + apartmentNumber + "\n" +
                        city + ", " + state + " " + zip + "\n\n" +
                        "Email:\n" + email + "\n\n";
                // Collapses any " null " run inside the text to one space.
                infoText = infoText.replace(" null ", " ");
                SpannableStringBuilder boldContent = new SpannableStringBuilder(infoText);
                // indexOf finds the label after the address lines, and adding 6, its length, ends
                // the span just past the colon.
                boldContent.setSpan(new StyleSpan(Typeface.BOLD), infoText.indexOf("Email:"),
                        infoText.indexOf("Email:") + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                addressView.setText(boldContent);

                // The phone field starts out showing the stored phone.
                TextView newNumberView = getView().findViewById(R.id.newNumber);
                newNumberView.setText(phone);

                // These copies exist because the locals were reassigned above, and the anonymous
                // listener can capture only effectively final locals.
                String finalFirst = first;
                String finalLast = last;
                String finalAddress = address;
                String finalApartmentNumber = apartmentNumber;
                String finalCity = city;
                String finalState = state;
                String finalZip = zip;
                String finalCountry = country;
                String finalPhone = phone;
                Fragment fragment = this;
                getView().findViewById(R.id.saveButton).setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Acts on finger lift only; returning true below consumes the whole
                        // gesture, so the up event arrives here.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                // Builds the replacement from the values captured at view creation
                                // and keeps the old ID, so it takes the old entry's place.
                                JSONObject updatedAddress = new JSONObject();
                                updatedAddress.put("FirstName", finalFirst);
                                updatedAddress.put("LastName", finalLast);
                                updatedAddress.put("AddressLine1", finalAddress);
                                updatedAddress.put("AddressLine2", finalApartmentNumber);
                                updatedAddress.put("AddressZipCode", finalZip);
                                updatedAddress.put("AddressCity", finalCity);
                                updatedAddress.put("AddressState", finalState);
                                updatedAddress.put("Country", finalCountry);
                                updatedAddress.put("Phone", finalPhone);
                                updatedAddress.put("ID", oldID);
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                                // Type decides the key: "shipping" in any letter case selects
                                // ShippingAddresses, and every other value selects
                                // BillingAddresses.
                                String addressesKey = addressInfo.getString("Type").equalsIgnoreCase("shipping") ? "ShippingAddresses" : "BillingAddresses";
                                // Copied into a new HashSet because the set returned by
                                // getStringSet must not be modified in place.
                                Set<String> addressesSet = new HashSet<>(sharedPreferences.getStringSet(addressesKey, null));
                                String stringToDelete = "";
                                Iterator<String> iterator = addressesSet.iterator();

                                // Finds the first stored entry whose ID equals oldID; entries that
                                // fail to parse are logged and skipped.
                                while (iterator.hasNext()) {
                                    try {
                                        String addressString = iterator.next();
                                        JSONObject address = new JSONObject(addressString);
                                        if (address.has("ID")) {
                                            if (address.getString("ID").equals(oldID)) {
                                                stringToDelete = addressString;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // If nothing matched, stringToDelete is still empty and the set
                                // keeps all its address entries.
                                addressesSet.remove(stringToDelete);
                                // A default is set only for Type shipping or billing; any other
                                // type is still stored under BillingAddresses, but no default
                                // changes.
                                if (addressInfo.has("Type") && addressInfo.getString("Type").equalsIgnoreCase("shipping")) {
                                    sharedPreferencesEditor.putString("DefaultShipping", updatedAddress.getString("ID"));
                                } else if (addressInfo.has("Type") && addressInfo.getString("Type").equalsIgnoreCase("billing")) {
                                    sharedPreferencesEditor.putString("DefaultBilling", updatedAddress.getString("ID"));
                                }
                                // Adding after the removal leaves exactly one entry with oldID
                                // when a match was found.
                                addressesSet.add(updatedAddress.toString());
                                // Stored in whatever order controller.sortAddresses returns.
                                sharedPreferencesEditor.putStringSet(addressesKey, controller.sortAddresses(addressesSet));
                                sharedPreferencesEditor.apply();
                                // Any exception in the steps above is printed, and the fragment
                                // then stays open.
                                controller.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                                if (overlay != null) {
                                    overlay.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Not now closes without saving and hides the overlay with GONE.
        Fragment fragment = this;
        getView().findViewById(R.id.notNowButton).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    controller.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    if (overlay != null) {
                        overlay.setVisibility(View.GONE);
                    }
                }
                return true;
            }
        });
        // Cancel also closes without saving; when no overlay was passed it tries overlayLogin,
        // then overlay, in the controller, and makes the one found INVISIBLE, which keeps its
        // layout space.
        view.findViewById(R.id.cancelButton).setOnTouchListener((v, motionEvent) -> {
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
            }
            // performClick runs on every event so accessibility services see a click that the
            // touch listener would otherwise consume.
            v.performClick();
            return true;
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
