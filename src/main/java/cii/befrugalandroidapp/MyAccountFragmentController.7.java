package cii.befrugalandroidapp;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

public class MyAccountFragmentController extends MainFragment {

    private JSONArray payableCountries;

    private String prevCountry;



    private void startAddressPage() {
        controller.networkController.validateLogin("Address", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (controller != null) {
                    if (!controller.getLoggedIn()) {
                        controller.getSupportFragmentManager().beginTransaction()
                                .remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                    }
                }
                MyAccountFragmentController controller = new MyAccountFragmentController(MyAccountFragmentController.this.controller, "Address");
                MyAccountFragmentController.this.controller.openNewFragment(controller, "Address", false);
                MyAccountFragmentController.this.controller.closeDrawer();
                return null;
            }
        });
    }

    public void initAddressPage(){
        controller.networkController.validateLogin("Address", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (controller != null) {
                    if (!controller.getLoggedIn()) {
                        controller.getSupportFragmentManager().beginTransaction()
                                .remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                    }
                }
                controller.networkController.getAddressInfo("Address", new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if(controller.addressInfo == null){
                            return null;
                        }
                        if (MyAccountFragmentController.this.getView() != null) {
                            try {
                                controller.runOnUiThread(() -> {
                                    if(getActivity() != null){
                                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                });
                                getPayableCountries(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        if (controller.addressInfo != null) {
                                            EditText firstName = getView().findViewById(R.id.firstName);
                                            if (controller.addressInfo.has("FirstName")) {
                                                String firstNameString = controller.addressInfo.getString("FirstName");
                                                if (firstNameString != null) {
                                                    if (!firstNameString.equals("null")) {
                                                        firstName.setText(firstNameString);
                                                    }
                                                }
                                                setChangedListener(firstName, firstNameString);
                                            }
                                            EditText lastName = getView().findViewById(R.id.lastName);
                                            if (controller.addressInfo.has("LastName")) {
                                                String lastNameString = controller.addressInfo.getString("LastName");
                                                if (lastNameString != null) {
                                                    if (!lastNameString.equals("null")) {
                                                        lastName.setText(lastNameString);
                                                    }
                                                }
                                                setChangedListener(lastName, lastNameString);
                                            }
                                            EditText addressLine1 = getView().findViewById(R.id.addressLine1);
                                            if (controller.addressInfo.has("AddressLine1")) {
                                                String addressLine1String = controller.addressInfo.getString("AddressLine1");
                                                if (addressLine1String != null) {
                                                    if (!addressLine1String.equals("null")) {
                                                        addressLine1.setText(addressLine1String);
                                                    }
                                                }
                                                setChangedListener(addressLine1, addressLine1String);
                                            }
                                            EditText addressLine2 = getView().findViewById(R.id.addressLine2);
                                            if (controller.addressInfo.has("AddressLine2")) {
                                                String addressLine2String = controller.addressInfo.getString("AddressLine2");
                                                if (addressLine2String != null) {
                                                    if (!addressLine2String.equals("null")) {
                                                        addressLine2.setText(addressLine2String);
                                                    }
                                                }
                                                setChangedListener(addressLine2, addressLine2String);
                                            }
                                            EditText zipCode = getView().findViewById(R.id.zipCode);
                                            if (controller.addressInfo.has("AddressZipCode")) {
                                                String zipCodeString = controller.addressInfo.getString("AddressZipCode");
                                                if (zipCodeString != null) {
                                                    if (!zipCodeString.equals("null")) {
                                                        zipCode.setText(zipCodeString);
                                                    }
                                                }
                                                setChangedListener(zipCode, zipCodeString);
                                            }
                                            EditText phoneNumber = getView().findViewById(R.id.phoneNumber);
                                            if (controller.addressInfo.has("PhoneNumber")) {
                                                String phoneNumberString = controller.addressInfo.getString("PhoneNumber");
                                                if (phoneNumberString != null) {
                                                    if (!phoneNumberString.equals("null")) {
                                                        phoneNumber.setText(phoneNumberString);
                                                    }
                                                }
                                                setChangedListener(phoneNumber, phoneNumberString);
                                            }
                                            String address_country_spinner_value = "";
                                            if (controller.addressInfo.has("AddressCountry")) {
                                                address_country_spinner_value = controller.addressInfo.getString("AddressCountry");
                                            }

                                            AutoCompleteTextView country = getView().findViewById(R.id.country);
                                            List<String> countryList = new ArrayList<String>();
                                            int[] address_country_position = {-1};
                                            for (int i = 0; i < payableCountries.length(); i++) {
                                                countryList.add(payableCountries.getString(i));
                                                String curCountry = address_country_spinner_value;
                                                if(curCountry != null){
                                                    if(curCountry.equals(payableCountries.getString(i))){
                                                        address_country_position[0] = i;
                                                    }
                                                }
                                            }
                                            if(address_country_position[0] == -1){
                                                for (int i = 0; i < countryList.size(); i++) {
                                                    if (countryList.get(i).equals("United States")) {
                                                        address_country_position[0] = i;
                                                    }
                                                }
                                                address_country_spinner_value = "United States";
                                            }
                                            ArrayAdapter<String> address_countryAdapter = new ArrayAdapter<>(controller, R.layout.state_spinner_item, countryList);
                                            if (country != null) {
                                                country.setAdapter(address_countryAdapter);
                                                country.setText(address_country_spinner_value, false);
                                                setSpinnerChanged(country, address_country_position[0], true, 0);
                                            }
                                            EditText city = getView().findViewById(R.id.city);
                                            AutoCompleteTextView state = getView().findViewById(R.id.state);
                                            CheckBox apoFpoDpo = getView().findViewById(R.id.apo_fpo_dpo_checkbox);
                                            boolean AReditable = false;
                                            if (controller.addressInfo.has("AddressCity") && apoFpoDpo != null) {
                                                String address_city_edittext_value = controller.addressInfo.getString("AddressCity");
                                                AutoCompleteTextView citySpinner = getView().findViewById(R.id.citySpinner);
                                                View citySpinnerLayout = getView().findViewById(R.id.citySpinnerLayout); //spinnerLayout on screen
                                                if(address_city_edittext_value.equals("Air/Army Post Office") || address_city_edittext_value.equals("Fleet Post Office") || address_city_edittext_value.equals("Diplomatic Post Office")){
                                                    View cityTextLayout = getView().findViewById(R.id.cityTextLayout);
                                                    apoFpoDpo.setChecked(true);
                                                    citySpinnerLayout.setVisibility(View.VISIBLE);
                                                    cityTextLayout.setVisibility(View.GONE);

                                                    List<String> list = new ArrayList<String>();
                                                    list.add("Air/Army Post Office");
                                                    list.add("Fleet Post Office");
                                                    list.add("Diplomatic Post Office");
                                                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(controller, R.layout.state_spinner_item, list);
                                                    citySpinner.setAdapter(dataAdapter);
                                                    citySpinner.setText(address_city_edittext_value, false);

                                                    List<String> stateList = new ArrayList<String>();
                                                    stateList.add("Armed Forces-America");
                                                    stateList.add("Armed Forces-Europe");
                                                    stateList.add("Armed Forces-Pacific");
                                                    dataAdapter = new ArrayAdapter<String>(controller, R.layout.state_spinner_item, stateList);
                                                    state.setAdapter(dataAdapter);
                                                    state.setDropDownVerticalOffset(10);

                                                    List<String> usList = new ArrayList<String>();
                                                    usList.add("United States");

                                                    dataAdapter = new ArrayAdapter<String>(controller, R.layout.state_spinner_item, usList);
                                                    country.setAdapter(dataAdapter);
                                                    AReditable = true;
                                                }
                                                else {
                                                    if (!address_city_edittext_value.equals("null")) {
                                                        if (!address_city_edittext_value.isEmpty()){
                                                            AReditable = false;
                                                            View cityTextLayout = getView().findViewById(R.id.cityTextLayout);
                                                            cityTextLayout.setVisibility(View.VISIBLE);
                                                            citySpinnerLayout.setVisibility(View.GONE);
                                                            city.setText(address_city_edittext_value);
                                                        }
                                                    }
                                                }

                                                setChangedListener(city, address_city_edittext_value);
                                                setChangedListener(citySpinner, address_city_edittext_value);
                                            }
                                            if(!address_country_spinner_value.equals("Select Country")){
                                                boolean finalAReditable = AReditable;
                                                int[] finalAddress_country_position = address_country_position;
                                                controller.networkController.getPayableRegions(address_country_spinner_value, controller, false, new Callable<Void>() {
                                                    @Override
                                                    public Void call() throws Exception {
                                                        String address_state_spinner_value = "";
                                                        if (controller.addressInfo.has("AddressState")) {
                                                            address_state_spinner_value = controller.addressInfo.getString("AddressState");
                                                        }
                                                        if (state != null) {
                                                            List<String> stateList = new ArrayList<>();
                                                            if (controller.payableRegions.length() <= 0) {
                                                                getView().findViewById(R.id.stateWrapper).setVisibility(View.GONE);
                                                                return null;
                                                            } else {
                                                                if (finalAReditable) {
                                                                    stateList.add("Armed Forces-America");
                                                                    stateList.add("Armed Forces-Europe");
                                                                    stateList.add("Armed Forces-Pacific");
                                                                }
                                                                else {
                                                                    // Adding the states to collection comes through as JSONArray, needed to convert to String[] for StateAdapter
                                                                    try {
                                                                        for (int i = 0; i < controller.payableRegions.length(); i++) {
                                                                            stateList.add(controller.payableRegions.getString(i));
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }

                                                            String[] newArr = new String[stateList.toArray().length];
                                                            for (int i = 0; i < stateList.size(); i++) {
                                                                newArr[i] = stateList.get(i);
                                                            }
                                                            StateAdapter stateAdapter;
                                                            stateAdapter = new StateAdapter(state.getContext(), newArr);
                                                            state.setAdapter(stateAdapter);

                                                            if (finalAddress_country_position[0] != -1) {
                                                                if (!address_state_spinner_value.equals("null")) {
                                                                    state.setText(address_state_spinner_value, false);
                                                                }
                                                            }
                                                            if (newArr.length == 0) {
                                                                getView().findViewById(R.id.stateWrapper).setVisibility(View.GONE);
                                                            }
                                                            setSpinnerChanged(state, finalAddress_country_position[0], false, 0);
                                                        }
                                                        return null;
                                                    }
                                                });
                                            }
                                            //Have to add listener after all things have been initialized otherwise will have some changes
                                            //when initializing information.
                                            if(apoFpoDpo != null){
                                                apoFpoDpo.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                                        View cityTextLayout = getView().findViewById(R.id.cityTextLayout);
                                                        View citySpinnerLayout = getView().findViewById(R.id.citySpinnerLayout); //spinnerLayout on screen
                                                        TextView UpdateButton = getView().findViewById(R.id.updateAddressButton);
                                                        UpdateButton.setVisibility(View.GONE);
                                                        if (getView() != null) {
                                                            TextView addressUpdated = getView().findViewById(R.id.addressUpdated);
                                                            addressUpdated.setVisibility(View.GONE);
                                                        }
                                                        if (b) {
                                                            EditText city = getView().findViewById(R.id.city);
                                                            AutoCompleteTextView citySpinner = getView().findViewById(R.id.citySpinner);
                                                            citySpinnerLayout.setVisibility(View.VISIBLE);
                                                            cityTextLayout.setVisibility(View.GONE);
                                                            List<String> list = new ArrayList<String>();
                                                            list.add("Air/Army Post Office");
                                                            list.add("Fleet Post Office");
                                                            list.add("Diplomatic Post Office");
                                                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(compoundButton.getContext(), R.layout.state_spinner_item, list);
                                                            citySpinner.setAdapter(dataAdapter);

                                                            AutoCompleteTextView country = getView().findViewById(R.id.country);
                                                            prevCountry = country.getText().toString();
                                                            List<String> usList = new ArrayList<String>();
                                                            usList.add("United States");

                                                            dataAdapter = new ArrayAdapter<String>(compoundButton.getContext(), R.layout.state_spinner_item, usList);
                                                            country.setAdapter(dataAdapter);


                                                            AutoCompleteTextView state = getView().findViewById(R.id.state);
                                                            List<String> stateList = new ArrayList<String>();
                                                            stateList.add("Armed Forces-America");
                                                            stateList.add("Armed Forces-Europe");
                                                            stateList.add("Armed Forces-Pacific");

                                                            dataAdapter = new ArrayAdapter<String>(compoundButton.getContext(), R.layout.state_spinner_item, stateList);
                                                            state.setAdapter(dataAdapter);
                                                            state.setDropDownVerticalOffset(10);

                                                            state.setText("", null);
                                                            setSpinnerChanged(state, 0, false, 0);
                                                        }
                                                        else{
                                                            try {
                                                                EditText city = getView().findViewById(R.id.city);
                                                                AutoCompleteTextView citySpinner = getView().findViewById(R.id.citySpinner);
                                                                citySpinnerLayout.setVisibility(View.GONE);
                                                                cityTextLayout.setVisibility(View.VISIBLE);
                                                                AutoCompleteTextView country = getView().findViewById(R.id.country);
                                                                AutoCompleteTextView state = getView().findViewById(R.id.state);
                                                                String[] countryText = {country.getText().toString()};
                                                                controller.networkController.getPayableRegions(countryText[0], controller, false, new Callable<Void>() {
                                                                    @Override
                                                                    public Void call() throws Exception {
                                                                        // Adding the states to collection comes through as JSONArray, needed to convert to String[] for StateAdapter
                                                                        List<String> states = new ArrayList<String>();
                                                                        for (int i = 0; i < controller.payableRegions.length(); i++) {
                                                                            states.add(controller.payableRegions.getString(i));
                                                                        }

                                                                        String[] newArr = new String[states.toArray().length];
                                                                        for (int i = 0; i < states.size(); i++) {
                                                                            newArr[i] = states.get(i);
                                                                        }
                                                                        StateAdapter stateAdapter;
                                                                        stateAdapter = new StateAdapter(state.getContext(), newArr);
                                                                        state.setAdapter(stateAdapter);
                                                                        state.setText("");
                                                                        if (newArr.length == 0) {
                                                                            getView().findViewById(R.id.stateWrapper).setVisibility(View.GONE);
                                                                        }
                                                                        setSpinnerChanged(state, 0, false, 0);
                                                                        List<String> countries = new ArrayList<String>();
                                                                        for (int i = 0; i < payableCountries.length(); i++) {
                                                                            countries.add(payableCountries.getString(i));
                                                                            if (prevCountry != null) {
                                                                                if (prevCountry.equals(payableCountries.getString(i))) {

                                                                                }
                                                                            }
                                                                        }
                                                                        prevCountry = "";
                                                                        ArrayAdapter<String> address_countryAdapter = new ArrayAdapter<String>(compoundButton.getContext(), R.layout.state_spinner_item, countries);
                                                                        country.setAdapter(address_countryAdapter);
                                                                        country.setText(countryText[0], false);
                                                                        return null;
                                                                    }
                                                                });
                                                            }
                                                            catch(Exception e){
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                            controller.setNextFocus(firstName, lastName);
                                            controller.setNextFocus(lastName, addressLine1);
                                            controller.setNextFocus(addressLine1, addressLine2);
                                            controller.setNextFocus(addressLine2, zipCode);
                                            controller.setNextFocus(zipCode, state);
                                            controller.setNextFocus(state, city);
                                            controller.setNextFocus(city, country);
                                            controller.setNextFocus(country, phoneNumber);
                                        }
                                        TextView updateButton = getView().findViewById(R.id.updateAddressButton);
                                        if (updateButton != null) {
                                            updateButton.setOnTouchListener((v, event) -> {
                                                if(event.getAction() == MotionEvent.ACTION_UP) {
                                                    updatePressed();
                                                    v.performClick();
                                                }
                                                return true;
                                            });
                                        }
                                        return null;
                                    }
                                });
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                });
                return null;
            }
        });
    }

}
