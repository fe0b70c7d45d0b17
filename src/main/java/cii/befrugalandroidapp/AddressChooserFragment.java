/*
 * Shows the shipping or billing addresses stored as JSON strings in default shared preferences,
 * and lets the user pick one, edit it, add a new one, or make one the default for its type.
 * onViewCreated reads the set for the type, drops entries owned by another user, puts the stored
 * default first and builds one row per address through getAddressString and
 * createSingleAddressLayout, which also records each row in addressViews. Selection is purely
 * visual: one row at a time shows a checked radio image and a visible use-address panel.
 * Navigation and address editing are handed to the FragmentController, and the action bar hidden
 * on creation is shown again in onDestroy.
 */
package cii.befrugalandroidapp;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

public class AddressChooserFragment extends Fragment {

    /**
     * Set only through the two-argument constructor; the no-argument one leaves it null, yet the
     * touch handlers call it.
     */
    FragmentController controller;
    /**
     * Rows in creation order; the first one is the default address when one matched, which the end
     * of onViewCreated relies on.
     */
    ArrayList<View> addressViews = new ArrayList<>();
    /**
     * Compared case-insensitively when reading: shipping selects the Shipping keys, and any other
     * value selects the Billing keys.
     */
    String addressType = "Shipping";


    public AddressChooserFragment()
    {
    }

    public AddressChooserFragment(FragmentController controller, String addressType)
    {
        this.controller = controller;
        this.addressType = addressType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.address_chooser_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        view.setClickable(true);
        ((AppCompatActivity)this.getActivity()).getSupportActionBar().hide();
        // Reset so that rows from an earlier view creation are not mixed with the new ones.
        this.addressViews = new ArrayList<>();
        SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        String defaultID = "";
        Set<String> addressSet = null;

        if (this.addressType.equalsIgnoreCase("shipping"))
        {
            defaultID = userDetails.getString("DefaultShipping", "");
            addressSet = userDetails.getStringSet("ShippingAddresses", null);
        }
        else
        {
            defaultID = userDetails.getString("DefaultBilling", "");
            addressSet = userDetails.getStringSet("BillingAddresses", null);
        }

        // When the type has no set yet, addresses under the older AutoFillAddresses key are copied
        // into both the shipping and billing sets and the old key is removed; the copied set is
        // also used for this view.
        if (addressSet == null)
        {
            addressSet = userDetails.getStringSet("AutoFillAddresses", null);
            if (addressSet != null)
            {
                SharedPreferences.Editor editor = userDetails.edit();
                editor.putStringSet("ShippingAddresses", addressSet);
                editor.putStringSet("BillingAddresses", addressSet);
                editor.remove("AutoFillAddresses");
                editor.apply();
            }
        }

        LinearLayout addressesContainer = getView().findViewById(R.id.addressesContainer);
        addressesContainer.removeAllViews();
        if (addressSet != null && addressesContainer != null)
        {
            ArrayList<JSONObject> addresses = new ArrayList<>();
            for (String address : addressSet)
            {
                try
                {
                    JSONObject addressJSON = new JSONObject(address);
                    String user = addressJSON.has("User") ? addressJSON.getString("User") : "";
                    // Entries tagged with a different user's email are skipped; entries with no
                    // User field are shown to everyone.
                    if (!user.equals(userDetails.getString("UserEmail", "")) && !user.isEmpty()) continue;
                    // The default goes to the front, so IDs read in the order A, B, C with default
                    // B become B, A, C; an entry that fails to parse is logged and skipped.
                    if (addressJSON.has("ID") && addressJSON.getString("ID").equalsIgnoreCase(defaultID))
                    {
                        addresses.add(0, addressJSON);
                    }
                    else
                    {
                        addresses.add(addressJSON);
                    }
                }
                catch (Exception error)
                {
                    error.printStackTrace();
                }
            }

            for (int i = 0; i < addresses.size(); i++)
            {
                JSONObject addressJSON = addresses.get(i);
                String cardDetails = this.getAddressString(addressJSON);
                View addressLayout = this.createSingleAddressLayout(addressesContainer, cardDetails, addressJSON);

                addressesContainer.addView(addressLayout);
                ImageView radioButton = addressLayout.findViewById(R.id.radioButton);
                // Index 0 starts checked with its use-address panel shown, whether or not it is
                // the stored default.
                if (i == 0)
                {
                    radioButton.setBackgroundResource(R.drawable.radio_checked);
                    addressLayout.findViewById(R.id.useAddressContainer).setVisibility(View.VISIBLE);
                }
                else
                {
                    radioButton.setBackgroundResource(R.drawable.radio_unchecked);
                }
            }
        }


        //Setting listeners
        getView().findViewById(R.id.addAddressView).setOnTouchListener((v, motionEvent) ->
        {
            // Passing null asks the controller for a new address of this fragment's type rather
            // than one built from an existing row.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                controller.initAddAddress(null, AddressChooserFragment.this.addressType);
            }
            return true;
        });


        //cancel button takes user to previous fragment
        getView().findViewById(R.id.cancelButton).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                controller.onBackPressed();
            }
            return true;
        });

        getView().findViewById(R.id.safeDataLink).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // Being cancelable, the dialog can also be closed with the back key as well as its
                // own cancel button.
                final Dialog dialog = new Dialog(v.getContext());
                dialog.setContentView(R.layout.safe_data_dialog);
                dialog.setCancelable(true);
                dialog.show();

                View dialogCancelButton = dialog.findViewById(R.id.cancelButton);
                // The cancel button is looked up in the dialog's layout and wired only if it is
                // present.
                if(dialogCancelButton != null)
                {
                    dialogCancelButton.setOnTouchListener((view1, motionEvent) -> {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            dialog.dismiss();
                        }
                        return true;
                    });
                }
            }
            return true;
        });

        // Reasserts the first built row as the selection: it is moved to the top of the container,
        // and all rows are unchecked with their panels hidden before it alone is checked again.
        if (addressViews.size() > 0)
        {
            View defaultAddressView = addressViews.get(0);
            addressesContainer.removeView(defaultAddressView);
            addressesContainer.addView(defaultAddressView, 0);

            for (int i = 0; i < addressViews.size(); i++)
            {
                ((ImageView)addressViews.get(i).findViewById(R.id.radioButton)).setBackgroundResource(R.drawable.radio_unchecked);
                addressViews.get(i).findViewById(R.id.useAddressContainer).setVisibility(View.GONE);
            }

            ((ImageView)defaultAddressView.findViewById(R.id.radioButton)).setBackgroundResource(R.drawable.radio_checked);
            defaultAddressView.findViewById(R.id.useAddressContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each field falls back to empty when it is absent or holds the text "null"; if reading throws
     * midway, the fields read so far are kept.
     */
    private String getAddressString(JSONObject addressJSON)
    {
        String firstName = "";
        String lastName = "";
        String addressLine1 = "";
        String addressLine2 = "";
        String city = "";
        String state = "";
        String zipcode = "";
        String country = "";
        String phoneNumber = "";

        try
        {
            firstName = addressJSON.has("FirstName") && !addressJSON.getString("FirstName").equals("null") ? addressJSON.getString("FirstName") : "";
            lastName = addressJSON.has("LastName") && !addressJSON.getString("LastName").equals("null") ? addressJSON.getString("LastName") : "";
            addressLine1 = addressJSON.has("AddressLine1") && !addressJSON.getString("AddressLine1").equals("null") ? addressJSON.getString("AddressLine1") : "";
            addressLine2 = addressJSON.has("AddressLine2") && !addressJSON.getString("AddressLine2").equals("null") ? addressJSON.getString("AddressLine2") : "";
            zipcode = addressJSON.has("AddressZipCode") && !addressJSON.getString("AddressZipCode").equals("null") ? addressJSON.getString("AddressZipCode") : "";
            city = addressJSON.has("AddressCity") && !addressJSON.getString("AddressCity").equals("null") ? addressJSON.getString("AddressCity") : "";
            state = addressJSON.has("AddressState") && !addressJSON.getString("AddressState").equals("null") ? addressJSON.getString("AddressState") : "";
            // Country is read from Country first, then from AddressCountry.
            country = addressJSON.has("Country") && !addressJSON.getString("Country").equals("null") ? addressJSON.getString("Country") : (addressJSON.has("AddressCountry") && !addressJSON.getString("AddressCountry").equals("null")) ? addressJSON.getString("AddressCountry") : "";
            phoneNumber = addressJSON.has("Phone") && !addressJSON.getString("Phone").equals("null") ? addressJSON.getString("Phone") : "";
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }

        // With Jo, Ng, 1 Main St, no second line, city Springfield, state IL, zip 62701 and no
        // country or phone, the result is "Jo Ng\n1 Main St \nSpringfield, IL 62701"; the state
        // comma, country line and phone line appear only when those parts are non-empty.
        String cardDetails = firstName + " " + lastName + "\n" + addressLine1 + " " + addressLine2 + "\n" + city;
        cardDetails = state.isEmpty() ? cardDetails : cardDetails + ", " + state;
        cardDetails = cardDetails + " " + zipcode;
        cardDetails = country.isEmpty() ? cardDetails : cardDetails + "\n" + country;
        cardDetails = phoneNumber.isEmpty() ? cardDetails : cardDetails + "\nPhone number: " + phoneNumber;
        return cardDetails;
    }

    /**
     * Builds one row for an address and registers it in addressViews; its three handlers select
     * the row, pass it to the controller's add-address flow, or save it as the default and go
     * back.
     */
    private View createSingleAddressLayout(ViewGroup container, String cardDetails, JSONObject addressJSON)
    {
        // Inflates with the application context from the Facebook SDK rather than this fragment's
        // activity.
        LayoutInflater inflater = (LayoutInflater) FacebookSdk.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View addressLayout = inflater.inflate(R.layout.single_address_layout, container, false);

        TextView addressInfo = addressLayout.findViewById(R.id.addressInfo);
        addressInfo.setText(cardDetails);
        addressViews.add(addressLayout);

        addressLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    LinearLayout addressesContainer = getView().findViewById(R.id.addressesContainer);
                    // Tapping a row unchecks every row and then checks the tapped one, so exactly
                    // one use-address panel is visible.
                    for (int i = 0; i < addressViews.size(); i++)
                    {
                        ((ImageView)addressViews.get(i).findViewById(R.id.radioButton)).setBackgroundResource(R.drawable.radio_unchecked);
                        addressViews.get(i).findViewById(R.id.useAddressContainer).setVisibility(View.GONE);
                    }

                    ((ImageView)v.findViewById(R.id.radioButton)).setBackgroundResource(R.drawable.radio_checked);
                    v.findViewById(R.id.useAddressContainer).setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        addressLayout.findViewById(R.id.editAddressButton).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    try
                    {
                        // Hands over this row's stored JSON instead of the null used by the
                        // add-address view, along with the current address type.
                        controller.initAddAddress(addressJSON, AddressChooserFragment.this.addressType);
                    }
                    catch (Exception error)
                    {
                        error.printStackTrace();
                    }
                }
                return true;
            }
        });

        addressLayout.findViewById(R.id.useAddressButton).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    try
                    {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).edit();
                        // Only Shipping and Billing store a default; any other type saves nothing
                        // but still goes back. A missing ID throws before apply, so nothing is
                        // saved and no navigation happens.
                        if (AddressChooserFragment.this.addressType.equalsIgnoreCase("Shipping"))
                        {
                            editor.putString("DefaultShipping", addressJSON.getString("ID"));
                        }
                        else if (AddressChooserFragment.this.addressType.equalsIgnoreCase("Billing"))
                        {
                            editor.putString("DefaultBilling", addressJSON.getString("ID"));
                        }
                        editor.apply();

                        // Goes back 300 ms after the tap, posted through a Handler and then run on
                        // the controller's UI thread.
                        new Handler().postDelayed(() ->
                        {
                            AddressChooserFragment.this.controller.runOnUiThread(() -> {
                                AddressChooserFragment.this.controller.onBackPressed();
                            });
                        }, 300);
                    }
                    catch (Exception error)
                    {
                        error.printStackTrace();
                    }
                }
                return true;
            }
        });

        return addressLayout;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Shows the action bar that onViewCreated hid again, as long as the fragment is still
        // attached to an activity that has one.
        if (this.getActivity() != null && ((AppCompatActivity)this.getActivity()).getSupportActionBar() != null)
        {
            ((AppCompatActivity)this.getActivity()).getSupportActionBar().show();
        }
    }

}
