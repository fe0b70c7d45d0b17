/*
 * Shows a form for one shipping or billing address, checks the input and saves it as a JSON string
 * inside a string set in the default SharedPreferences. In edit mode it fills the form from the
 * JSON it was given and can delete that stored entry by its ID. The country dropdown is built from
 * the device's locale display names. The state dropdown is rebuilt from controller.payableRegions
 * each time a controller.networkController.getPayableRegions callback runs; those requests start
 * at view creation, on edits to the dropdowns and on toggling the APO/FPO/DPO checkbox. Saving and
 * removing both end by calling controller.onBackPressed.
 */
package cii.befrugalandroidapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * One instance edits one address of one kind. The kind is fixed by type at construction, and
 * whether it is a new or existing entry is fixed by addressInfo. The view is wired up in
 * onViewCreated, and the two buttons lead to addPressed or removeAddress.
 */
public class AddAddressFragment extends Fragment
{
    /**
     * Shared host used throughout: it supplies networkController and payableRegions (read inside
     * every region callback), the flags webAutoFillOpen and justSavedAddress, navigation through
     * onBackPressed and ordering through sortAddresses. It stays null when the system builds the
     * fragment through the no-argument constructor.
     */
    FragmentController controller;
    /**
     * True exactly when a non-null addressInfo was passed in. It decides whether the remove button
     * is shown and whether saving reuses the existing ID or creates a new one.
     */
    boolean isEditing;
    /**
     * Compared case-insensitively with "shipping"; any other value, for example "Billing", reads
     * and writes the billing keys instead.
     */
    String type;
    /**
     * JSON of the address being edited. The keys read are FirstName, LastName, AddressLine1,
     * AddressLine2, AddressZipCode, AddressCity, AddressState, Country or AddressCountry, Phone
     * and ID. Its ID is reused on save and is the key removeAddress searches for.
     */
    JSONObject addressInfo;
    /**
     * Country text saved when the APO/FPO/DPO box is checked. It is matched against the full
     * country list when the box is unchecked, then cleared to "".
     */
    private String prevCountry;

    /**
     * Lets the system recreate the fragment. Nothing is set here, so controller stays null, and
     * onViewCreated removes the fragment when it sees that.
     */
    public AddAddressFragment()
    {
        // Necessary
    }

    /**
     * Callers pass null addressInfo to add a new address, or the stored JSON to edit one; type
     * picks the shipping or billing store.
     */
    public AddAddressFragment(FragmentController controller, JSONObject addressInfo, String type)
    {
        this.controller = controller;
        this.addressInfo = addressInfo;
        isEditing = (this.addressInfo != null);
        this.type = type;
    }

    /**
     * Only inflates the layout, without attaching it to the container. All lookups and listeners
     * are set up in onViewCreated, once the view exists.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.add_address, container, false);
    }

    /**
     * Runs in this order: guard against a missing controller, wire the three buttons, build the
     * country list, attach the checkbox listener, request regions for the default country, prefill
     * from addressInfo, then chain keyboard focus. The country field's listeners are attached
     * before the prefill, so prefilled text passes through them.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        if (controller == null) // restored by the system without what its opener handed it
        {
            // Returning right after the removal keeps the rest of this method from running, since
            // it dereferences controller almost everywhere.
            getParentFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        // A clickable root consumes touches on empty areas of the form, so they do not reach views
        // lying under this fragment.
        view.setClickable(true);

        // Set to true here; this class never sets it back, and onStop only calls the superclass.
        controller.webAutoFillOpen = true;

        controller.hideBottomMenu();

        View removeButton = getView().findViewById(R.id.removeButton);
        // A new address has nothing stored to delete, so the remove button is hidden rather than
        // wired.
        if (!isEditing)
        {
            removeButton.setVisibility(View.GONE);
        }
        else
        {
            // Acting only on ACTION_UP runs the removal once, on release. Returning true for every
            // event consumes the whole gesture, so the view's own click handling never runs.
            removeButton.setOnTouchListener((v, event) ->
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    removeAddress(type);
                }

                return true;
            });
        }

        View addAddressButton = getView().findViewById(R.id.addAddressButton);
        // Same touch pattern as the remove button: validation and saving run once, when the finger
        // lifts.
        addAddressButton.setOnTouchListener((v, event) ->
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                addPressed(type);
            }

            return true;
        });

        View cancelButton = getView().findViewById(R.id.cancelButton);
        // Cancel just navigates back; nothing typed into the form is kept.
        cancelButton.setOnTouchListener((v, event) ->
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                controller.onBackPressed();
            }

            return true;
        });

        // An AutoCompleteTextView used as a dropdown; its adapter is swapped while the APO/FPO/DPO
        // box is checked.
        AutoCompleteTextView countrySpinner = (AutoCompleteTextView) getView().findViewById(R.id.country);

        // Builds one entry per distinct country display name. For example, two locales of the same
        // country yield that country's name only once, and language-only locales give an empty
        // display country, which the blank check skips.
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<String>();
        for (Locale locale : locales)
        {
            // The name is in the device's display language, so the exact-text lookups below for
            // "United States" and "Canada" only match when that language produces these names.
            String country = locale.getDisplayCountry();
            if (country.trim().length() > 0 && !countries.contains(country))
            {
                countries.add(country);
            }
        }

        // Sort the country listing in alphabetical order.
        Collections.sort(countries);

        // Remove the USA and Canada for special sorting
        countries.remove("United States");
        // Removing both names before reinserting them keeps each one from appearing twice in the
        // list.
        countries.remove("Canada");

        // Add the US and Canada to the top of the list
        countries.add(0, "Canada");
        // Inserting Canada at 0 and then the United States at 0 yields the order United States,
        // Canada, then the sorted rest.
        countries.add(0, "United States");

        // The countries list stays referenced by the checkbox listener below, which copies it to
        // restore the full list after the box is unchecked.
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(),
            android.R.layout.simple_spinner_item, countries);
        countrySpinner.setAdapter(countryAdapter);
        // Passing false sets the text without filtering, so the dropdown does not pop open. The
        // text watchers are attached on the next call, so this first value does not pass through
        // them.
        countrySpinner.setText("United States", false);
        // This is the country field's first setSpinnerChanged call. Its allowLoop true and count 0
        // are what the field's text watchers keep for good, because later calls only replace the
        // item listener.
        setSpinnerChanged(countrySpinner, countrySpinner.getListSelection(), true, 0);

        CheckBox apoCheckBox = (CheckBox) getView().findViewById(R.id.apo_fpo_dpo_checkbox);
        // Toggling the box switches the form between a post-office address and a normal one.
        // Checking is handled synchronously; unchecking waits on a region request before restoring
        // the lists.
        apoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Exactly one of these two city layouts is visible at a time. addPressed reads the
                // city from the one that matches the box.
                View cityTextLayout = getView().findViewById(R.id.cityTextLayout);
                View citySpinnerLayout = getView().findViewById(R.id.citySpinnerLayout);
                if (isChecked)
                {
                    EditText city = (EditText) getView().findViewById(R.id.city);
                    AutoCompleteTextView citySpinner = (AutoCompleteTextView) getView().findViewById(R.id.citySpinner);
                    citySpinnerLayout.setVisibility(View.VISIBLE);
                    cityTextLayout.setVisibility(View.GONE);

                    // The three post-office choices offered in place of a free-text city. The
                    // prefill code below uses the same three strings to detect a post-office
                    // address.
                    List<String> postList = new ArrayList<>();
                    postList.add("Air/Army Post Office");
                    postList.add("Fleet Post Office");
                    postList.add("Diplomatic Post Office");

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(buttonView.getContext(),
                            android.R.layout.simple_spinner_item, postList);
                    citySpinner.setAdapter(adapter);

                    AutoCompleteTextView countrySpinner = (AutoCompleteTextView) getView().findViewById(R.id.country);
                    // Kept so the uncheck path can locate it in the full list; the country adapter
                    // is replaced just below, but the field's text is left as it was.
                    prevCountry = countrySpinner.getText().toString();

                    List<String> countries = new ArrayList<>();
                    countries.add("United States");
                    adapter = new ArrayAdapter<String>(buttonView.getContext(),
                            android.R.layout.simple_spinner_item, countries);
                    // While checked, the only country offered is the United States.
                    countrySpinner.setAdapter(adapter);

                    AutoCompleteTextView state = (AutoCompleteTextView) getView().findViewById(R.id.state);
                    List<String> apoRegions = new ArrayList<>();
                    apoRegions.add("Armed Forces-America");
                    apoRegions.add("Armed Forces-Europe");
                    apoRegions.add("Armed Forces-Pacific");

                    String[] states = new String[apoRegions.toArray().length];
                    for (int i = 0; i < apoRegions.size(); i++)
                    {
                        states[i] = apoRegions.get(i);
                    }

                    // The state choices become the three Armed Forces regions. When one is chosen,
                    // afterTextChanged in the state watcher shortens it to its AF- form.
                    StateAdapter stateAdapter = new StateAdapter(state.getContext(), states);
                    state.setAdapter(stateAdapter);
                    // Passes allowLoop false, like every direct setSpinnerChanged call that names
                    // the state field.
                    setSpinnerChanged(state, 0, false, 0);
                }
                else
                {
                    // Unchecking shows the free-text city again and fetches regions for the
                    // current country before the lists are rebuilt.
                    try
                    {
                        EditText city = (EditText) getView().findViewById(R.id.city);
                        AutoCompleteTextView citySpinner = (AutoCompleteTextView) getView().findViewById(R.id.citySpinner);
                        citySpinnerLayout.setVisibility(View.GONE);
                        cityTextLayout.setVisibility(View.VISIBLE);

                        AutoCompleteTextView countrySpinner = (AutoCompleteTextView) getView().findViewById(R.id.country);
                        AutoCompleteTextView stateSpinner = (AutoCompleteTextView) getView().findViewById(R.id.state);
                        // A one-element array, so the value, defaulted to "United States" when
                        // blank, can be read from inside the anonymous callback below.
                        String[] selRegion = {countrySpinner.getText().toString()};
                        if (selRegion[0].isEmpty())
                        {
                            selRegion[0] = "United States";
                        }

                        // The callback runs after the request completes and expects
                        // controller.payableRegions to hold the regions for selRegion[0].
                        controller.networkController.getPayableRegions(selRegion[0],
                            controller, true, new Callable<Void>()
                        {
                            @Override
                            public Void call() throws Exception
                            {
                                List<String> regions = new ArrayList<>();

                                String region = "";
                                // For a new address, region stays "", which clears the state text
                                // further down.
                                if (addressInfo != null && addressInfo.has("AddressState"))
                                {
                                    region = addressInfo.getString("AddressState");
                                }

                                System.out.println("REGION HERE: " + region);

                                // Ends up as the index of the last region equal to the stored
                                // state, or stays -1 when none matches.
                                int selState = -1;

                                try
                                {
                                    for (int i = 0; i < controller.payableRegions.length(); i++)
                                    {
                                        regions.add(controller.payableRegions.getString(i));

                                        if (region != null && region.equals(controller.payableRegions.getString(i)))
                                        {
                                            selState = i;
                                        }
                                    }
                                }
                                catch (Exception exception)
                                {
                                    exception.printStackTrace();
                                }

                                String[] states = new String[regions.toArray().length];
                                for (int i = 0; i < regions.size(); i++)
                                {
                                    states[i] = regions.get(i);
                                }

                                StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                stateSpinner.setAdapter(stateAdapter);
                                System.out.println("SET HERE 3");
                                // Restores the stored state text, or clears it for a new address,
                                // without opening the dropdown.
                                stateSpinner.setText(region, false);
                                setSpinnerChanged(stateSpinner,selState, false, 0);

                                List<String> countryList = new ArrayList<>();

                                // Rebuilds the full country list from the captured countries and
                                // finds where the saved prevCountry sits in it.
                                int index = 0;
                                for (int i = 0; i < countries.size(); i++)
                                {
                                    countryList.add(countries.get(i));

                                    if(prevCountry.equals(countries.get(i)))
                                    {
                                        index = i;
                                    }
                                }

                                // index stays 0 both when prevCountry is the first entry (the
                                // United States) and when it is not found; in either case
                                // selRegion[0] is appended to the end of the list.
                                if(index == 0)
                                {
                                    countryList.add(selRegion[0]);
                                }

                                // Cleared so a later check starts from a fresh value.
                                prevCountry = "";

                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(buttonView.getContext(),
                                        android.R.layout.simple_spinner_item, countryList);

                                // Brings back the full country list and shows the chosen country
                                // without filtering.
                                countrySpinner.setAdapter(adapter);
                                countrySpinner.setText(selRegion[0], false);

                                return null;
                            }
                        });
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            }
        });

        // This request uses the country text as it is now, the default set above, because the
        // prefill from addressInfo only happens further down.
        AutoCompleteTextView stateSpinner = (AutoCompleteTextView) getView().findViewById(R.id.state);
        String region = countrySpinner.getText() != null ? countrySpinner.getText().toString() : "";

        controller.networkController.getPayableRegions(region,
                controller, true, new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // The stored state, or "" for a new address, is what the state field will
                        // show once the callback has run.
                        String region = "";
                        if (addressInfo != null && addressInfo.has("AddressState"))
                        {
                            region = addressInfo.getString("AddressState");
                        }

                        int[] selState = new int[1];
                        selState[0] = -1;

                        AutoCompleteTextView stateSpinner = (AutoCompleteTextView) getView().findViewById(R.id.state);
                        // The box is read when the callback runs, not when the request starts, so
                        // a check made in between is honoured.
                        boolean apoChecked = apoCheckBox.isChecked();
                        if (stateSpinner != null)
                        {
                            List<String> regions = new ArrayList<>();

                            // An empty region list leaves the state field with no choices and
                            // never reaches setSpinnerChanged from this callback.
                            if (controller.payableRegions.length() > 0)
                            {
                                // With the box checked, the fetched regions are ignored and the
                                // three Armed Forces regions are offered instead.
                                if (apoChecked)
                                {
                                    regions.add("Armed Forces-America");
                                    regions.add("Armed Forces-Europe");
                                    regions.add("Armed Forces-Pacific");
                                }
                                else
                                {
                                    try
                                    {
                                        for (int i = 0; i < controller.payableRegions.length(); i++)
                                        {
                                            regions.add(controller.payableRegions.getString(i));
                                        }
                                    }
                                    catch (Exception exception)
                                    {
                                        exception.printStackTrace();
                                    }
                                }

                                String[] states = new String[regions.toArray().length];
                                for (int i = 0; i < regions.size(); i++)
                                {
                                    states[i] = regions.get(i);
                                }

                                StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                stateSpinner.setAdapter(stateAdapter);

                                System.out.println("REGION HERE 1: " + region);
                                System.out.println("SET HERE 4");
                                stateSpinner.setText(region, false);
                                // Usually the state field's first setSpinnerChanged call, so its
                                // text watchers are attached here with allowLoop false.
                                setSpinnerChanged(stateSpinner, selState[0], false, 0);
                            }
                            else
                            {
                                // regions is always empty on this branch, so the adapter gets an
                                // empty array.
                                String[] states = new String[regions.toArray().length];
                                for (int i = 0; i < regions.size(); i++)
                                {
                                    states[i] = regions.get(i);
                                }

                                StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                stateSpinner.setAdapter(stateAdapter);
                            }
                        }
                        return null;
                    }
                });

        // References to the plain text fields, shared by the prefill and the focus chain below.
        EditText firstName = (EditText) getView().findViewById(R.id.firstName);
        EditText lastName = (EditText) getView().findViewById(R.id.lastName);
        EditText addressLine1 = (EditText) getView().findViewById(R.id.addressLine1);
        EditText addressLine2 = (EditText) getView().findViewById(R.id.addressLine2);
        EditText zipCode = (EditText) getView().findViewById(R.id.zipCode);
        EditText city = (EditText) getView().findViewById(R.id.city);
        EditText phoneNumber = (EditText) getView().findViewById(R.id.phoneNumber);

        // Only in edit mode: missing keys leave their fields blank, and a JSON error stops the
        // prefill at that key, leaving the fields that follow it unfilled.
        if (addressInfo != null)
        {
            TextView titleView = (TextView) getView().findViewById(R.id.titleView);
            titleView.setText("Edit Address");

            try
            {
                if (addressInfo.has("FirstName"))
                {
                    firstName.setText(addressInfo.getString("FirstName"));
                }

                if (addressInfo.has("LastName"))
                {
                    lastName.setText(addressInfo.getString("LastName"));
                }

                if (addressInfo.has("AddressLine1"))
                {
                    addressLine1.setText(addressInfo.getString("AddressLine1"));
                }

                if (addressInfo.has("AddressLine2"))
                {
                    addressLine2.setText(addressInfo.getString("AddressLine2"));
                }

                if (addressInfo.has("AddressZipCode"))
                {
                    zipCode.setText(addressInfo.getString("AddressZipCode"));
                }

                if (addressInfo.has("AddressCity"))
                {
                    city.setText(addressInfo.getString("AddressCity"));
                }

                if (addressInfo.has("AddressState"))
                {
                    if (countryAdapter.getPosition(addressInfo.getString("AddressState")) > -1)
                    {
                        countrySpinner.setText(addressInfo.getString("Country"), false);
                    }
                }

                // A Country or AddressCountry value only replaces the default when it is an exact
                // entry of the country list (getPosition returns -1 otherwise). Because the
                // country watchers are already attached, a changed country text starts a region
                // request for that country.
                if (addressInfo.has("Country"))
                {
                    if (countryAdapter.getPosition(addressInfo.getString("Country")) > -1)
                    {
                        countrySpinner.setText(addressInfo.getString("Country"), false);
                    }
                }
                else if (addressInfo.has("AddressCountry"))
                {
                    if (countryAdapter.getPosition(addressInfo.getString("AddressCountry")) > -1)
                    {
                        countrySpinner.setText(addressInfo.getString("AddressCountry"), false);
                    }
                }

                if (addressInfo.has("Phone"))
                {
                    phoneNumber.setText(addressInfo.getString("Phone"));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // A city equal to one of the three post-office names marks a post-office address, so
            // the form is switched into that mode.
            String cityInfo = city.getText().toString();
            if (cityInfo.equals("Air/Army Post Office") || cityInfo.equals("Fleet Post Office") || cityInfo.equals("Diplomatic Post Office"))
            {
                View cityTextLayout = getView().findViewById(R.id.cityTextLayout);
                View citySpinnerLayout = getView().findViewById(R.id.citySpinnerLayout);
                AutoCompleteTextView citySpinner = (AutoCompleteTextView) getView().findViewById(R.id.citySpinner);
                citySpinnerLayout.setVisibility(View.VISIBLE);
                cityTextLayout.setVisibility(View.GONE);

                List<String> postList = new ArrayList<>();
                postList.add("Air/Army Post Office");
                postList.add("Fleet Post Office");
                postList.add("Diplomatic Post Office");

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                        android.R.layout.simple_spinner_item, postList);
                citySpinner.setAdapter(adapter);
                citySpinner.setText(cityInfo, false);
                // Checking the box from code also runs its change listener, which sets the
                // post-office adapter again, saves prevCountry and switches the country and state
                // lists to the post-office ones.
                apoCheckBox.setChecked(true);
            }
        }

        // Each call pairs a field with the one after it in the form, from first name to phone,
        // with the state field between zip and city and the country field between city and phone.
        controller.setNextFocus(firstName, lastName);
        controller.setNextFocus(lastName, addressLine1);
        controller.setNextFocus(addressLine1, addressLine2);
        controller.setNextFocus(addressLine2, zipCode);
        controller.setNextFocus(zipCode, stateSpinner);
        controller.setNextFocus(stateSpinner, city);
        controller.setNextFocus(city, countrySpinner);
        controller.setNextFocus(countrySpinner, phoneNumber);
    }

    /**
     * Attaches listeners to a country or state field. It always replaces the item-selected
     * listener, but adds the two text watchers only on the first call for a given view, marked by
     * its tag, so the watchers keep that first call's allowLoop and count. For the country field
     * those are true and 0; for the state field allowLoop is false. The selState argument is
     * accepted but the body never reads it.
     */
    private void setSpinnerChanged(AutoCompleteTextView spinner, int selState, boolean allowLoop, int count)
    {
        // Listeners can be re-attached from network callbacks, so nothing is done when the view is
        // already gone.
        if (getView() != null)
        {
            // Fires when an item of the dropdown list is selected. With count 0, or allowLoop
            // false, it only re-attaches itself with count + 1.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                {
                    try
                    {
                        CheckBox apoCheckBox = getView().findViewById(R.id.apo_fpo_dpo_checkbox);
                        if (allowLoop && count > 0)
                        {
                            // reg is true for the country field and false for the state field, so
                            // only country selections fetch new regions.
                            boolean reg = spinner.getId() != R.id.state;
                            // A non-short-circuit &; both operands are plain booleans, so the
                            // result matches && here.
                            if (!apoCheckBox.isChecked() & reg)
                            {
                                // Requests the regions for the country just selected in the list,
                                // not for the field's current text.
                                controller.networkController.getPayableRegions(adapterView.getAdapter().getItem(position).toString(),
                                    controller, true, new Callable<Void>()
                                {
                                    @Override
                                    public Void call() throws Exception
                                    {
                                        AutoCompleteTextView stateSpinner = (AutoCompleteTextView) getView().findViewById(R.id.state);

                                        List<String> regions = new ArrayList<>();

                                        if (controller.payableRegions.length() > 0)
                                        {
                                            for (int i = 0; i < controller.payableRegions.length(); i++)
                                            {
                                                regions.add(controller.payableRegions.getString(i));
                                            }

                                            int selState = regions.indexOf("Select State/Region");

                                            String[] states = new String[regions.toArray().length];
                                            for (int i = 0; i < regions.size(); i++)
                                            {
                                                states[i] = regions.get(i);
                                            }

                                            StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                            stateSpinner.setAdapter(stateAdapter);

                                            // Attaches the state field's listeners with count + 1.
                                            // After the first call for that view, only the item
                                            // listener changes.
                                            setSpinnerChanged(stateSpinner, selState, false, count + 1);
                                        }
                                        else
                                        {
                                            String[] states = new String[regions.toArray().length];
                                            for (int i = 0; i < regions.size(); i++)
                                            {
                                                states[i] = regions.get(i);
                                            }

                                            StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                            stateSpinner.setAdapter(stateAdapter);
                                        }

                                        return null;
                                    }
                                });
                            }
                            else
                            {
                                setSpinnerChanged(spinner, spinner.getListSelection(), true, count + 1);
                            }
                        }
                        else
                        {
                            // Re-attaching with a higher count means the next selection on this
                            // field takes the branch above when allowLoop is true.
                            setSpinnerChanged(spinner, spinner.getListSelection(), true, count + 1);
                        }
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            });

            // the text watchers are added once: a later call only replaces the item listener above
            if (spinner.getTag() != null)
            {
                return;
            }
            // Any non-null tag marks the view; a fresh view from a recreated layout starts
            // untagged and gets its watchers again.
            spinner.setTag("watched");

            spinner.addTextChangedListener(new TextWatcher()
            {
                // Holds the text from before each change so onTextChanged can ignore calls that
                // leave it equal.
                String before = "";

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                    before = charSequence.toString();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                    // For example, setting "United States" when the field already shows it, or
                    // clearing the field, causes no region request and no focus change.
                    if (charSequence.length() > 0 && !charSequence.toString().equals(before))
                    {
                        CheckBox apoCheckBox = getView().findViewById(R.id.apo_fpo_dpo_checkbox);
                        // For the country field, count is 0 in these watchers, so this branch is
                        // skipped and the request further down runs instead; for the state field,
                        // allowLoop is false.
                        if (allowLoop && count > 0)
                        {
                            boolean reg = spinner.getId() != R.id.state;
                            if (!apoCheckBox.isChecked() & reg)
                            {
                                AutoCompleteTextView countrySpinner = (AutoCompleteTextView) getView().findViewById(R.id.country);

                                controller.networkController.getPayableRegions(countrySpinner.getText().toString(),
                                        controller, false, new Callable<Void>()
                                {
                                    @Override
                                    public Void call() throws Exception
                                    {
                                        AutoCompleteTextView stateSpinner = (AutoCompleteTextView) getView().findViewById(R.id.state);
                                        View stateWrapper = getView().findViewById(R.id.stateWrapper);

                                        List<String> regions = new ArrayList<>();

                                        // A non-empty region list shows the state field; an empty
                                        // one gives it no choices and hides its wrapper.
                                        if (controller.payableRegions.length() > 0)
                                        {
                                            if (stateSpinner.getVisibility() == View.GONE)
                                            {
                                                stateWrapper.setVisibility(View.VISIBLE);
                                                stateSpinner.setVisibility(View.VISIBLE);
                                            }

                                            for (int i = 0; i < controller.payableRegions.length(); i++)
                                            {
                                                regions.add(controller.payableRegions.getString(i));
                                            }

                                            String[] states = new String[regions.toArray().length];
                                            for (int i = 0; i < regions.size(); i++)
                                            {
                                                states[i] = regions.get(i);
                                            }

                                            StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                            stateSpinner.setAdapter(stateAdapter);

                                            // Attaches the state field's listeners with count + 1;
                                            // after the first call for that view this only
                                            // replaces its item listener.
                                            setSpinnerChanged(stateSpinner, 0, false, count + 1);
                                        }
                                        else
                                        {
                                            String[] states = new String[0];

                                            StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                            stateSpinner.setAdapter(stateAdapter);

                                            stateWrapper.setVisibility(View.GONE);
                                        }

                                        return null;
                                    }
                                });
                            }
                            else
                            {
                                // Fetches regions for the country text, whichever field changed,
                                // and resets the state only when the change came from a non-state
                                // field.
                                AutoCompleteTextView countrySpinner = (AutoCompleteTextView) getView().findViewById(R.id.country);

                                if (countrySpinner != null)
                                {
                                    controller.networkController.getPayableRegions(countrySpinner.getText().toString(),
                                            controller, false, new Callable<Void>()
                                    {
                                        @Override
                                        public Void call() throws Exception
                                        {
                                            AutoCompleteTextView stateSpinner = (AutoCompleteTextView) getView().findViewById(R.id.state);

                                            List<String> regions = new ArrayList<>();

                                            // Shows the state wrapper and field whenever the
                                            // country has regions, even if they were hidden
                                            // before.
                                            if (controller.payableRegions.length() > 0)
                                            {
                                                getView().findViewById(R.id.stateWrapper).setVisibility(View.VISIBLE);
                                                stateSpinner.setVisibility(View.VISIBLE);

                                                // A change in the state field only updates
                                                // visibility here; only a country change rebuilds
                                                // the state list.
                                                if (spinner.getId() != R.id.state)
                                                {
                                                    for (int i = 0; i < controller.payableRegions.length(); i++)
                                                    {
                                                        regions.add(controller.payableRegions.getString(i));
                                                    }

                                                    String[] states = new String[regions.toArray().length];
                                                    boolean found = false;
                                                    for (int i = 0; i < regions.size(); i++)
                                                    {
                                                        states[i] = regions.get(i);
                                                        // Looks for the current state text among the new
                                                        // regions. For example, a state name kept from a
                                                        // different country is not found and is cleared
                                                        // below.
                                                        if (states[i].equals(stateSpinner.getText().toString()))
                                                        {
                                                            found = true;
                                                        }
                                                    }

                                                    StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                                    stateSpinner.setAdapter(stateAdapter);

                                                    if (!found)
                                                    {
                                                        System.out.println("SET HERE 1");
                                                        stateSpinner.setText("");
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                String[] states = new String[0];

                                                StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                                stateSpinner.setAdapter(stateAdapter);

                                                getView().findViewById(R.id.stateWrapper).setVisibility(View.GONE);
                                            }

                                            return null;
                                        }
                                    });
                                }

                                // Because the watchers are already attached, this only replaces
                                // the item listener with count + 1.
                                setSpinnerChanged(spinner, spinner.getListSelection(), true, count + 1);
                            }
                        }
                        else
                        {
                            // The path taken on every qualifying change of either field: fetch
                            // regions for the current country, then update the state field through
                            // the callback.
                            AutoCompleteTextView countrySpinner = (AutoCompleteTextView) getView().findViewById(R.id.country);

                            if (countrySpinner != null)
                            {
                                controller.networkController.getPayableRegions(countrySpinner.getText().toString(),
                                        controller, false, new Callable<Void>()
                                {
                                    @Override
                                    public Void call() throws Exception
                                    {
                                        AutoCompleteTextView stateSpinner = (AutoCompleteTextView) getView().findViewById(R.id.state);

                                        List<String> regions = new ArrayList<>();

                                        if (controller.payableRegions.length() > 0)
                                        {
                                            getView().findViewById(R.id.stateWrapper).setVisibility(View.VISIBLE);
                                            stateSpinner.setVisibility(View.VISIBLE);

                                            if (spinner.getId() != R.id.state)
                                            {
                                                for (int i = 0; i < controller.payableRegions.length(); i++)
                                                {
                                                    regions.add(controller.payableRegions.getString(i));
                                                }

                                                String[] states = new String[regions.toArray().length];
                                                boolean found = false;
                                                for (int i = 0; i < regions.size(); i++)
                                                {
                                                    states[i] = regions.get(i);
                                                    if (states[i].equals(stateSpinner.getText().toString()))
                                                    {
                                                        found = true;
                                                    }
                                                }

                                                StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                                stateSpinner.setAdapter(stateAdapter);

                                                if (!found)
                                                {
                                                    System.out.println("SET HERE 1");
                                                    stateSpinner.setText("");
                                                }
                                            }
                                        }
                                        else
                                        {
                                            String[] states = new String[0];

                                            StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                            stateSpinner.setAdapter(stateAdapter);

                                            getView().findViewById(R.id.stateWrapper).setVisibility(View.GONE);
                                        }

                                        return null;
                                    }
                                });
                            }

                            setSpinnerChanged(spinner, spinner.getListSelection(), true, count + 1);
                        }

                        // After a state is picked, the cursor moves to the city; after a country
                        // is picked, it moves to the phone number. These steps run at once,
                        // without waiting for the region request.
                        if (spinner.getId() == R.id.state)
                        {
                            // On an AutoCompleteTextView this is the EditText cursor call, so it
                            // places the cursor at index 0 of the state text; it does not pick a
                            // list item.
                            spinner.setSelection(0);
                            EditText city = (EditText) getView().findViewById(R.id.city);
                            if (city != null)
                            {
                                city.requestFocus();
                                // Appending "" leaves the text as it is; setSelection then puts
                                // the cursor after the last character.
                                city.append("");
                                city.setSelection(city.getText().length());
                            }
                        }
                        else if (spinner.getId() == R.id.country)
                        {
                            EditText phoneNumber = (EditText) getView().findViewById(R.id.phoneNumber);
                            if (phoneNumber != null)
                            {
                                phoneNumber.requestFocus();
                                phoneNumber.append("");
                                phoneNumber.setSelection(phoneNumber.getText().length());
                            }
                        }
                    }
                }

                // Shortens a full Armed Forces name to its AF- form. For example, "Armed
                // Forces-Europe" becomes "AF-Europe". That setText runs the watchers again, but
                // "AF-Europe" matches none of the three names, so it stops after one pass.
                // addPressed maps the short forms back before saving.
                @Override
                public void afterTextChanged(Editable editable)
                {
                    if (spinner.getText().toString().equals("Armed Forces-America"))
                    {
                        spinner.setText("AF-America");
                    }
                    else if (spinner.getText().toString().equals("Armed Forces-Europe"))
                    {
                        spinner.setText("AF-Europe");
                    }
                    else if (spinner.getText().toString().equals("Armed Forces-Pacific"))
                    {
                        spinner.setText("AF-Pacific");
                    }
                }
            });

            // A second watcher with the same branches as the first. Both run on every change of
            // the field, in the order they were added.
            spinner.addTextChangedListener(new TextWatcher()
            {
                String before = "";

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                    before = charSequence.toString();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                    if (charSequence.length() > 0 && !charSequence.toString().equals(before))
                    {
                        CheckBox apoCheckBox = getView().findViewById(R.id.apo_fpo_dpo_checkbox);
                        if (allowLoop && count > 0)
                        {
                            boolean reg = spinner.getId() != R.id.state;
                            if (!apoCheckBox.isChecked() & reg)
                            {
                                AutoCompleteTextView countrySpinner = (AutoCompleteTextView) getView().findViewById(R.id.country);

                                controller.networkController.getPayableRegions(countrySpinner.getText().toString(),
                                        controller, false, new Callable<Void>()
                                {
                                    @Override
                                    public Void call() throws Exception
                                    {
                                        AutoCompleteTextView stateSpinner = (AutoCompleteTextView) getView().findViewById(R.id.state);
                                        View stateWrapper = getView().findViewById(R.id.stateWrapper);

                                        List<String> regions = new ArrayList<>();

                                        if (controller.payableRegions.length() > 0)
                                        {
                                            if (stateSpinner.getVisibility() == View.GONE)
                                            {
                                                stateWrapper.setVisibility(View.VISIBLE);
                                                stateSpinner.setVisibility(View.VISIBLE);
                                            }

                                            for (int i = 0; i < controller.payableRegions.length(); i++)
                                            {
                                                regions.add(controller.payableRegions.getString(i));
                                            }

                                            String[] states = new String[regions.toArray().length];
                                            for (int i = 0; i < regions.size(); i++)
                                            {
                                                states[i] = regions.get(i);
                                            }

                                            StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                            stateSpinner.setAdapter(stateAdapter);

                                            setSpinnerChanged(stateSpinner, 0, false, count + 1);
                                        }
                                        else
                                        {
                                            String[] states = new String[0];

                                            StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                            stateSpinner.setAdapter(stateAdapter);

                                            stateWrapper.setVisibility(View.GONE);
                                        }

                                        return null;
                                    }
                                });
                            }
                            else
                            {
                                AutoCompleteTextView countrySpinner = (AutoCompleteTextView) getView().findViewById(R.id.country);

                                if (countrySpinner != null)
                                {
                                    controller.networkController.getPayableRegions(countrySpinner.getText().toString(),
                                            controller, false, new Callable<Void>()
                                    {
                                        @Override
                                        public Void call() throws Exception
                                        {
                                            AutoCompleteTextView stateSpinner = (AutoCompleteTextView) getView().findViewById(R.id.state);

                                            List<String> regions = new ArrayList<>();

                                            if (controller.payableRegions.length() > 0)
                                            {
                                                getView().findViewById(R.id.stateWrapper).setVisibility(View.VISIBLE);
                                                stateSpinner.setVisibility(View.VISIBLE);

                                                if (spinner.getId() != R.id.state)
                                                {
                                                    for (int i = 0; i < controller.payableRegions.length(); i++)
                                                    {
                                                        regions.add(controller.payableRegions.getString(i));
                                                    }

                                                    String[] states = new String[regions.toArray().length];
                                                    boolean found = false;
                                                    for (int i = 0; i < regions.size(); i++)
                                                    {
                                                        states[i] = regions.get(i);
                                                        if (states[i].equals(stateSpinner.getText().toString()))
                                                        {
                                                            found = true;
                                                        }
                                                    }

                                                    StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                                    stateSpinner.setAdapter(stateAdapter);

                                                    if (!found)
                                                    {
                                                        System.out.println("SET HERE 2");
                                                        stateSpinner.setText("");
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                String[] states = new String[0];

                                                StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                                stateSpinner.setAdapter(stateAdapter);

                                                getView().findViewById(R.id.stateWrapper).setVisibility(View.GONE);
                                            }

                                            return null;
                                        }
                                    });
                                }

                                setSpinnerChanged(spinner, spinner.getListSelection(), true, count + 1);
                            }
                        }
                        else
                        {
                            AutoCompleteTextView countrySpinner = (AutoCompleteTextView) getView().findViewById(R.id.country);

                            if (countrySpinner != null)
                            {
                                controller.networkController.getPayableRegions(countrySpinner.getText().toString(),
                                        controller, false, new Callable<Void>()
                                {
                                    @Override
                                    public Void call() throws Exception
                                    {
                                        AutoCompleteTextView stateSpinner = (AutoCompleteTextView) getView().findViewById(R.id.state);

                                        List<String> regions = new ArrayList<>();

                                        if (controller.payableRegions.length() > 0)
                                        {
                                            getView().findViewById(R.id.stateWrapper).setVisibility(View.VISIBLE);
                                            stateSpinner.setVisibility(View.VISIBLE);

                                            if (spinner.getId() != R.id.state)
                                            {
                                                for (int i = 0; i < controller.payableRegions.length(); i++)
                                                {
                                                    regions.add(controller.payableRegions.getString(i));
                                                }

                                                String[] states = new String[regions.toArray().length];
                                                boolean found = false;
                                                for (int i = 0; i < regions.size(); i++)
                                                {
                                                    states[i] = regions.get(i);
                                                    if (states[i].equals(stateSpinner.getText().toString()))
                                                    {
                                                        found = true;
                                                    }
                                                }

                                                StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                                stateSpinner.setAdapter(stateAdapter);

                                                if (!found)
                                                {
                                                    System.out.println("SET HERE 2");
                                                    stateSpinner.setText("");
                                                }
                                            }
                                        }
                                        else
                                        {
                                            String[] states = new String[0];

                                            StateAdapter stateAdapter = new StateAdapter(stateSpinner.getContext(), states);
                                            stateSpinner.setAdapter(stateAdapter);

                                            getView().findViewById(R.id.stateWrapper).setVisibility(View.GONE);
                                        }

                                        return null;
                                    }
                                });
                            }

                            setSpinnerChanged(spinner, spinner.getListSelection(), true, count + 1);
                        }

                        if (spinner.getId() == R.id.state)
                        {
                            spinner.setSelection(0);
                            EditText city = (EditText) getView().findViewById(R.id.city);
                            if (city != null)
                            {
                                city.requestFocus();
                                city.append("");
                                city.setSelection(city.getText().length());
                            }
                        }
                        else if (spinner.getId() == R.id.country)
                        {
                            EditText phoneNumber = (EditText) getView().findViewById(R.id.phoneNumber);
                            if (phoneNumber != null)
                            {
                                phoneNumber.requestFocus();
                                phoneNumber.append("");
                                phoneNumber.setSelection(phoneNumber.getText().length());
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    if (spinner.getText().toString().equals("Armed Forces-America"))
                    {
                        spinner.setText("AF-America");
                    }
                    else if (spinner.getText().toString().equals("Armed Forces-Europe"))
                    {
                        spinner.setText("AF-Europe");
                    }
                    else if (spinner.getText().toString().equals("Armed Forces-Pacific"))
                    {
                        spinner.setText("AF-Pacific");
                    }
                }
            });
        }
    }

    /**
     * Checks every field, marking all failing boxes at once rather than stopping at the first. If
     * all pass, it writes the address into the shipping or billing set, makes it the default of
     * that kind and navigates back. Nothing is saved while any check fails.
     */
    private void addPressed(String type)
    {
        // Runs only while the view exists, since every value is read from it.
        if (getView() != null)
        {
            EditText firstNameText = (EditText) getView().findViewById(R.id.firstName);
            String first = "";
            boolean error = false;
            if (firstNameText != null)
            {
                first = firstNameText.getText().toString();

                TextInputLayout box = (TextInputLayout) getView().findViewById(R.id.firstNameBox);
                // Names and the first address line must have non-blank text after trimming; line
                // two is optional and is never checked.
                if (first.trim().isEmpty())
                {
                    box.setErrorEnabled(true);
                    box.setError("Required Field");
                    error = true;
                }
                else
                {
                    box.setErrorEnabled(false);
                }
            }

            EditText lastNameText = (EditText) getView().findViewById(R.id.lastName);
            String last = "";
            if (lastNameText != null)
            {
                last = lastNameText.getText().toString();

                TextInputLayout box = (TextInputLayout) getView().findViewById(R.id.lastNameBox);
                if (last.trim().isEmpty())
                {
                    box.setErrorEnabled(true);
                    box.setError("Required Field");
                    error = true;
                }
                else
                {
                    box.setErrorEnabled(false);
                }
            }

            EditText addrLine1Text = (EditText) getView().findViewById(R.id.addressLine1);
            String addr1 = "";
            if (addrLine1Text != null)
            {
                addr1 = addrLine1Text.getText().toString();

                TextInputLayout box = (TextInputLayout) getView().findViewById(R.id.address1Box);
                if (addr1.trim().isEmpty())
                {
                    box.setErrorEnabled(true);
                    box.setError("Required Field");
                    error = true;
                }
                else
                {
                    box.setErrorEnabled(false);
                }
            }

            EditText addrLine2Text = (EditText) getView().findViewById(R.id.addressLine2);
            String addr2 = "";
            if (addrLine2Text != null)
            {
                addr2 = addrLine2Text.getText().toString();
            }

            // The city is read from the post-office dropdown when the box is checked, and from the
            // text field otherwise.
            CheckBox apoCheckBox = getView().findViewById(R.id.apo_fpo_dpo_checkbox);
            // Keeps this initial value only when the checkbox is not found in the view.
            String cityStr = ";";
            if(apoCheckBox != null)
            {
                EditText cityText = (EditText) getView().findViewById(R.id.city);
                cityStr = cityText.getText().toString();
                // The city check uses isEmpty without trimming, so a city of only spaces passes.
                if(!apoCheckBox.isChecked())
                {
                    TextInputLayout box = (TextInputLayout) getView().findViewById(R.id.cityTextLayout);
                    cityStr = cityText.getText().toString();
                    if(!cityStr.isEmpty())
                    {
                        box.setErrorEnabled(false);
                    }
                    else
                    {
                        box.setErrorEnabled(true);
                        box.setError("Required Field");
                        error = true;
                    }
                }
                else
                {
                    // With the box checked, the city is the selected post-office name, for example
                    // "Fleet Post Office".
                    AutoCompleteTextView citySpinner = getView().findViewById(R.id.citySpinner);
                    cityStr = citySpinner.getText().toString();

                    TextInputLayout box = (TextInputLayout) getView().findViewById(R.id.citySpinnerLayout);
                    if(!cityStr.isEmpty())
                    {
                        box.setErrorEnabled(false);
                    }
                    else
                    {
                        box.setErrorEnabled(true);
                        box.setError("Required Field");
                        error = true;
                    }
                }
            }

            EditText zipText = (EditText) getView().findViewById(R.id.zipCode);
            String zip = "";
            if (zipText != null)
            {
                zip = zipText.getText().toString();
            }

            AutoCompleteTextView countrySpinner = (AutoCompleteTextView) getView().findViewById(R.id.country);
            String country = "";
            if (countrySpinner != null)
            {
                country = countrySpinner.getText().toString();
            }

            // A blank zip is reported as required; a non-blank one must also pass validateZip for
            // the chosen country.
            TextInputLayout zipBox = (TextInputLayout) getView().findViewById(R.id.zipCodeBox);
            if (zip.trim().isEmpty())
            {
                zipBox.setErrorEnabled(true);
                zipBox.setError("Required Field");
                error = true;
            }
            else if (validateZip(zip, country))
            {
                zipBox.setErrorEnabled(false);
            }
            else
            {
                zipBox.setErrorEnabled(true);
                zipBox.setError("Invalid Zip Code");
                error = true;
            }

            // A missing state field or null text leaves state as "", which may be accepted when
            // the country has no regions.
            AutoCompleteTextView stateSpinner = (AutoCompleteTextView) getView().findViewById(R.id.state);
            String state = "";
            if (stateSpinner != null && stateSpinner.getText() != null)
            {
                state = stateSpinner.getText().toString();
            }

            // Turns the short AF- form shown in the field back into the full region name before
            // saving. For example, "AF-Pacific" is saved as "Armed Forces-Pacific".
            if (state.equals("AF-America"))
            {
                state = "Armed Forces-America";
            }
            else if (state.equals("AF-Europe"))
            {
                state = "Armed Forces-Europe";
            }
            else if (state.equals("AF-Pacific"))
            {
                state = "Armed Forces-Pacific";
            }

            TextInputLayout countryBox = (TextInputLayout) getView().findViewById(R.id.countryBox);
            if (country.trim().isEmpty())
            {
                countryBox.setErrorEnabled(true);
                countryBox.setError("Required Field");
                error = true;
            }
            else
            {
                countryBox.setErrorEnabled(false);
            }

            EditText phoneText = (EditText) getView().findViewById(R.id.phoneNumber);
            String phone = "";
            if (phoneText != null)
            {
                phone = phoneText.getText().toString();
            }

            TextInputLayout phoneBox = (TextInputLayout) getView().findViewById(R.id.phoneBox);
            if (phone.trim().isEmpty())
            {
                phoneBox.setErrorEnabled(true);
                phoneBox.setError("Required Field");
                error = true;
            }
            else
            {
                phoneBox.setErrorEnabled(false);
            }

            // Placeholder entries count as no choice, so they are saved, or rejected, as blank.
            if (state.equals("Select State/Region"))
            {
                state = "";
            }

            if (country.equals("Select Country"))
            {
                country = "";
            }

            // The state is required only when a country is set and the last fetched region list is
            // non-empty. For example, a blank state with the United States and some regions loaded
            // is an error, while a country with no regions may be saved without one.
            if (state.isEmpty() && !country.isEmpty() && controller.payableRegions != null &&
                controller.payableRegions.length() > 0)
            {
                TextInputLayout stateBox = (TextInputLayout) getView().findViewById(R.id.stateWrapper);
                if (state.trim().isEmpty())
                {
                    stateBox.setErrorEnabled(true);
                    stateBox.setError("Required Field");
                    error = true;
                }
                else
                {
                    stateBox.setErrorEnabled(false);
                }
            }

            // Any failure shows one general message in addition to the per-field errors, and the
            // method ends here without saving.
            if (error)
            {
                TextView errorView = (TextView) getView().findViewById(R.id.errorText);
                if (errorView != null)
                {
                    errorView.setText("Mandatory field(s) blank");
                    errorView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                try
                {
                    // A new object is built, so keys that are not listed here are not carried over
                    // from the old entry.
                    JSONObject addressInfo = new JSONObject();
                    addressInfo.put("FirstName", first);
                    addressInfo.put("LastName", last);
                    addressInfo.put("AddressLine1", addr1);
                    addressInfo.put("AddressLine2", addr2);
                    addressInfo.put("AddressZipCode", zip);
                    addressInfo.put("AddressCity", cityStr);
                    addressInfo.put("AddressState", state);
                    addressInfo.put("Country", country);
                    addressInfo.put("Phone", phone);

                    // Milliseconds since the epoch, stamped on every save.
                    long lastEdited = System.currentTimeMillis();
                    addressInfo.put("LastEdited", lastEdited);
                    SharedPreferences dataPref = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                    // The owner is the stored UserEmail preference, or "" when none is stored.
                    addressInfo.put("User", dataPref.getString("UserEmail", ""));

                    // Editing keeps the old ID so the old entry can be found and replaced. If that
                    // JSON has no ID, getString throws, the catch below runs and nothing is saved.
                    if (isEditing)
                    {
                        addressInfo.put("ID", this.addressInfo.getString("ID"));
                    }
                    else
                    {
                        addressInfo.put("ID", createRandomID());
                    }

                    SharedPreferences.Editor editor = dataPref.edit();
                    // Each kind has its own string set of JSON strings; any type other than
                    // "shipping" uses the billing set.
                    Set<String> addressSet = null;
                    if (type.equalsIgnoreCase("shipping"))
                    {
                        addressSet = dataPref.getStringSet("ShippingAddresses", null);
                    }
                    else
                    {
                        addressSet = dataPref.getStringSet("BillingAddresses", null);
                    }

                    // When the kind's set is absent, a set under the older AutoFillAddresses key
                    // is copied to both new keys and the old key is removed. These edits stay on
                    // this editor and are only written by the apply call below.
                    if (addressSet == null)
                    {
                        addressSet = dataPref.getStringSet("AutoFillAddresses", null);
                        if (addressSet != null)
                        {
                            editor = dataPref.edit();
                            editor.putStringSet("ShippingAddresses", addressSet);
                            editor.putStringSet("BillingAddresses", addressSet);
                            editor.remove("AutoFillAddresses");
                        }
                        else
                        {
                            addressSet = new HashSet<>();
                        }
                    }
                    // The set returned by getStringSet must not be modified in place, so all later
                    // changes go to this copy, and storing a new instance makes the change visible
                    // to SharedPreferences.
                    addressSet = new HashSet<>(addressSet);

                    // Removes the stored entry with the same ID so the edited version replaces it
                    // instead of sitting beside it. A string that fails to parse ends the search,
                    // because the try wraps the whole loop.
                    if (this.isEditing)
                    {
                        try
                        {
                            for (String info : addressSet)
                            {
                                JSONObject addressJSON = new JSONObject(info);
                                if (addressJSON.has("ID") && addressJSON.getString("ID").equals(addressInfo.getString("ID")))
                                {
                                    addressSet.remove(info);
                                    // Stopping right after the removal avoids continuing a
                                    // for-each over a set that has just been changed, which would
                                    // throw ConcurrentModificationException.
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Identical JSON strings collapse in a set, but entries differ by ID and
                    // LastEdited, so each save adds one entry.
                    addressSet.add(addressInfo.toString());

                    Set<String> sortedSet = controller.sortAddresses(addressSet);

                    // The saved address also becomes the default of its kind, stored by ID.
                    if (type.equalsIgnoreCase("shipping"))
                    {
                        editor.putString("DefaultShipping", addressInfo.getString("ID"));
                        editor.putStringSet("ShippingAddresses", sortedSet);
                    }
                    else
                    {
                        editor.putString("DefaultBilling", addressInfo.getString("ID"));
                        editor.putStringSet("BillingAddresses", sortedSet);
                    }

                    // Writes the migration, the default ID and the new set together, in the
                    // background.
                    editor.apply();

                    // Set just before navigating back, which signals the host that this form saved
                    // something.
                    controller.justSavedAddress = true;
                    controller.onBackPressed();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true for any country other than the three checked here, so other zips only need to
     * be non-blank. Every pattern uses matches, so the whole string must fit, and case is ignored.
     */
    private boolean validateZip(String zip, String country)
    {
        boolean isZipValid = true;

        if (country.equals("United States"))
        {
            // Longer than "12345-6789" is rejected before the pattern runs.
            if (zip.length() > 10)
            {
                return false;
            }

            // Five digits, optionally followed by a space or hyphen and four more digits. For
            // example, "12345" and "12345-6789" pass, while "1234" and "123456" fail.
            Pattern p = Pattern.compile("\\d{5}([ \\-]\\d{4})?", Pattern.CASE_INSENSITIVE);
            Matcher matcher = p.matcher(zip);
            isZipValid = matcher.matches();
        }
        else if (country.equals("Canada"))
        {
            // Letter, digit, letter, an optional space, digit, letter, digit, with only the listed
            // letters allowed in each letter position. For example, "K1A 0B1" passes, and so does
            // "k1a0b1" because case is ignored.
            Pattern p = Pattern.compile("[ABCEGHJKLMNPRSTVXY]\\d[ABCEGHJ-NPRSTV-Z][ ]?\\d[ABCEGHJ-NPRSTV-Z]\\d", Pattern.CASE_INSENSITIVE);
            Matcher matcher = p.matcher(zip);
            isZipValid = matcher.matches();
        }
        else if (country.equals("United Kingdom"))
        {
            // Matches the special form "GIR 0AA", or an outward part of one of four shapes, then
            // optional whitespace, a digit and two letters. For example, "SW1A 1AA" matches the
            // last outward shape, and "M1 1AE" matches the first.
            Pattern p = Pattern.compile(
                    "([Gg][Ii][Rr] 0[Aa]{2})|" +
                    "((([A-Za-z][0-9]{1,2})|" +
                    "(([A-Za-z][A-Ha-hJ-Yj-y][0-9]{1,2})|" +
                    "(([A-Za-z][0-9][A-Za-z])|" +
                    "([A-Za-z][A-Ha-hJ-Yj-y][0-9][A-Za-z]?))))" +
                    "\\s?[0-9][A-Za-z]{2})",
                    Pattern.CASE_INSENSITIVE);

            Matcher matcher = p.matcher(zip);
            isZipValid = matcher.matches();
        }

        return isZipValid;
    }

    /**
     * Deletes the stored entry whose ID equals addressInfo's ID from the set of this type and
     * navigates back. The button that calls it is only wired in edit mode, so addressInfo is set
     * here.
     */
    private void removeAddress(String type)
    {
        SharedPreferences dataPref = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        Set<String> addressSet = null;
        if (type.equalsIgnoreCase("shipping"))
        {
            addressSet = dataPref.getStringSet("ShippingAddresses", null);
        }
        else
        {
            addressSet = dataPref.getStringSet("BillingAddresses", null);
        }

        // Same migration as addPressed, but applied at once, since this method writes with
        // separate editors.
        if (addressSet == null)
        {
            addressSet = dataPref.getStringSet("AutoFillAddresses", null);
            if (addressSet != null)
            {
                SharedPreferences.Editor editor = dataPref.edit();
                editor.putStringSet("ShippingAddresses", addressSet);
                editor.putStringSet("BillingAddresses", addressSet);
                editor.remove("AutoFillAddresses");
                editor.apply();
            }
        }

        // An addressInfo without an ID throws here, which skips the deletion and the navigation.
        try
        {
            String originalId = addressInfo.getString("ID");
            if (addressSet != null)
            {
                // Works on a copy, because the set returned by getStringSet must not be changed in
                // place.
                addressSet = new HashSet<>(addressSet);
                for (String info : addressSet)
                {
                    // The try sits inside the loop, so an entry that fails to parse is skipped and
                    // the search continues.
                    try
                    {
                        JSONObject addressJSON = new JSONObject(info);
                        if (addressJSON.has("ID") && addressJSON.getString("ID").equals(originalId))
                        {
                            addressSet.remove(info);
                            // Leaving the loop right after the removal keeps the for-each from
                            // continuing over a changed set.
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Writes the set back under the key of this type even when no entry matched, in
                // which case its contents are unchanged.
                SharedPreferences.Editor editor = dataPref.edit();
                editor.putStringSet(type.equalsIgnoreCase("shipping") ? "ShippingAddresses" : "BillingAddresses", addressSet);
                editor.apply();

                // Navigates back only when a set was found; with no stored set at all, the form
                // stays open.
                controller.onBackPressed();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns eight independent random lowercase letters, for example "qmzkdpae", which gives 26^8
     * = 208,827,064,576 possible IDs. Nothing here compares the result with IDs already stored.
     */
    private String createRandomID()
    {
        Random r = new Random();
        char a[] = new char[8];

        for (int x = 0; x < a.length; x++)
        {
            // nextInt(26) gives 0 to 25, and adding 'a' maps that to 'a' through 'z'.
            a[x] = (char) (r.nextInt(26) + 'a');
        }

        // Appending the eight characters in order gives the same string as building one directly
        // from the array.
        StringBuilder buffer = new StringBuilder();
        buffer.append(a[0]);
        buffer.append(a[1]);
        buffer.append(a[2]);
        buffer.append(a[3]);
        buffer.append(a[4]);
        buffer.append(a[5]);
        buffer.append(a[6]);
        buffer.append(a[7]);

        return new String(buffer);
    }

    /**
     * Only calls the superclass; no listener, flag or pending request is cleared when the fragment
     * stops.
     */
    @Override
    public void onStop()
    {
        super.onStop();
    }
}
