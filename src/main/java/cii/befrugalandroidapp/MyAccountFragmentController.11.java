package cii.befrugalandroidapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MyAccountFragmentController extends MainFragment {
    private ArrayList<TextView> defaultButtons = new ArrayList<>();

    private String updateAddress(final String firstName, final String lastName, final String addressLine1,
                                 final String addressLine2, final String city, final String state, final String zipCode,
                                 final String country, final String phoneNumber)
    {
        String errorMessage = "";
        if(getView() != null) {
            String[] result = new String[1];
            final TextView errorText = (TextView) getView().findViewById(R.id.errorText);
            errorText.setVisibility(View.GONE);
            //Do zip code validation
            if (country.equals("United States")) {
                Pattern p = Pattern.compile("^\\d{5}(?:[-\\s]\\d{4})?$");
                Matcher m = p.matcher(zipCode);
                if (!m.matches()) {
                    errorText.setText("Zip code invalid");
                    errorText.setVisibility(View.VISIBLE);
                    errorMessage = "Zip code invalid";
                    resetUpdateButton();
                    return errorMessage;
                }
            } else if (country.equals("Canada")) {
                Pattern p = Pattern.compile("^([ABCEGHJKLMNPRSTVXY]\\d[ABCEGHJKLMNPRSTVWXYZ])\\ {0,1}(\\d[ABCEGHJKLMNPRSTVWXYZ]\\d)$");
                Matcher m = p.matcher(zipCode.toUpperCase());
                if (!m.matches()) {
                    errorText.setText("Zip code invalid");
                    errorText.setVisibility(View.VISIBLE);
                    errorMessage = "Zip code invalid";
                    resetUpdateButton();
                    return errorMessage;
                }
            }

            Thread thread = new Thread(new Runnable() {
                //Escapes a value for use as XML element text
                private String escape(String value) {
                    return TextUtils.htmlEncode(String.valueOf(value));
                }

                @Override
                public void run() {
                    try {
                        String cookies = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext()).getString("AuthCookies", "Missing");
                        String userToken = "";
                        String[] multipleCookies = cookies.split(";");
                        for (String multCookies : multipleCookies) {
                            if (multCookies.contains("bfuser")) {
                                String[] cook = multCookies.split("=");
                                if (cook.length > 1)
                                    userToken = cook[1];
                            }
                        }

                        String content = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                                "  <soap:Body>\n" +
                                "    <SetAddressInfo xmlns=\"http://tempuri.org/\">\n" +
                                "      " +
                                "<userToken>" + userToken + "</userToken>\n" +
                                "      <toolbarversion>" + controller.appVersion + "</toolbarversion>\n" +
                                "      <address>" +
                                "        <FirstName>" + escape(firstName) + "</FirstName>\n" +
                                "        <LastName>" + escape(lastName) + "</LastName>\n" +
                                "        <AddressLine1>" + escape(addressLine1) + "</AddressLine1>\n" +
                                "        <AddressLine2>" + escape(addressLine2) + "</AddressLine2>\n" +
                                "        <AddressCity>" + escape(city) + "</AddressCity>\n" +
                                "        <AddressState>" + escape(state) + "</AddressState>\n" +
                                "        <AddressZipCode>" + escape(zipCode) + "</AddressZipCode>\n" +
                                "        <AddressCountry>" + escape(country) + "</AddressCountry>\n" +
                                "        <PhoneNumber>" + escape(phoneNumber) + "</PhoneNumber>\n" +
                                "      </address>" +
                                "    </SetAddressInfo>\n" +
                                "  </soap:Body>\n" +
                                "</soap:Envelope>";
                        URL url = new URL(controller.wsURL);
                        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestProperty("accept-encoding", "gzip");
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                        conn.setRequestProperty("SOAPAction", "http://tempuri.org/SetAddressInfo");
                        if (cookies == null || cookies.equals("Missing"))
                            conn.setRequestProperty("Cookie", "bfuser=" + userToken);
                        else
                            conn.setRequestProperty("Cookie", cookies);

                        OutputStream out = conn.getOutputStream();
                        out.write(content.getBytes());
                        out.flush();
                        out.close();

                        String response = controller.networkController.getResponseStringDecompress(conn);
                        boolean errors = false;
                        boolean success = true;

                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();

                        String text = "";
                        String name;
                        int event = xpp.getEventType();
                        xpp.setInput(new StringReader(response));
                        while (event != XmlPullParser.END_DOCUMENT) {
                            if (event == XmlPullParser.START_TAG) {
                                name = xpp.getName();
                                text = name;
                            } else if (event == XmlPullParser.END_TAG) {
                                text = "";
                            } else if (event == XmlPullParser.TEXT) {
                                if (text.equals("SetAddressInfoResponse")) {
                                    success = xpp.getText().isEmpty() || xpp.getText() == null || xpp.getText().equals("null");
                                    errors = true;
                                    break;
                                }
                            }
                            event = xpp.next();
                        }

                        if (!errors)
                            success = true;
                        controller.networkController.getAddressInfo("", null);
                        final boolean finalSuccess = success;

                        controller.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalSuccess && getView().findViewById(R.id.firstName) != null) {
                                    ((EditText) getView().findViewById(R.id.firstName)).clearFocus();
                                    ((EditText) getView().findViewById(R.id.lastName)).clearFocus();
                                    ((EditText) getView().findViewById(R.id.addressLine1)).clearFocus();
                                    ((EditText) getView().findViewById(R.id.addressLine2)).clearFocus();
                                    ((EditText) getView().findViewById(R.id.city)).clearFocus();
                                    ((EditText) getView().findViewById(R.id.zipCode)).clearFocus();
                                    ((AutoCompleteTextView) getView().findViewById(R.id.state)).clearFocus();
                                    ((AutoCompleteTextView) getView().findViewById(R.id.country)).clearFocus();
                                    ((EditText) getView().findViewById(R.id.phoneNumber)).clearFocus();

                                    final TextView addressUpdated = (TextView) getView().findViewById(R.id.addressUpdated);
                                    addressUpdated.setVisibility(View.VISIBLE);
                                    TextView updateAddressButton = (TextView) getView().findViewById(R.id.updateAddressButton);
                                    updateAddressButton.setVisibility(View.GONE);
                                    Handler handle = new Handler();
                                    handle.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            addressUpdated.setVisibility(View.GONE);
                                        }
                                    }, 4000);

                                    //Check if user e-mail updated, too
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
                                    controller.networkController.checkEmailChanged(prefs);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putFloat("AccountBalance", -1.f); //Set the account balance redownload
                                    edit.putLong("LastBalanceRetrieval", -1l); //Set the account balance redownload
                                    edit.apply();
                                } else {
                                    if (getView().findViewById(R.id.firstName) != null) {
                                        TextView errorText = (TextView) getView().findViewById(R.id.errorText);
                                        errorText.setVisibility(View.VISIBLE);
                                        resetUpdateButton();
                                    }
                                }
                            }
                        });

                        conn.disconnect();
                    } catch (Exception e) {
                        System.err.println("Failure setting address");
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            return result[0];
        }
        return errorMessage;
    }

    private void resetUpdateButton()
    {
        TextView updateAddressButton = (TextView) getView().findViewById(R.id.updateAddressButton);
        updateAddressButton.setBackgroundResource(R.drawable.request_payment_button);
        updateAddressButton.setTextColor(Color.parseColor("#FFFFFF"));
        updateAddressButton.setText("Save Changes");
        updateAddressButton.setVisibility(View.VISIBLE);
    }

    public void showSaveChangesDialog()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked, save and go back if the save went through
                        controller.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(updatePressed())
                                    controller.onBackPressed();
                                dialog.dismiss();
                            }
                        });

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked, go back without saving
                        controller.saveDenied = true;
                        controller.onBackPressed();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(controller);
        builder.setMessage("You have unsaved changes. Do you want to save?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    private void parseLastUpdated(String lastUpdated)
    {
        try{
            TextView lastUpdatedText = (TextView) getView().findViewById(R.id.lastUpdatedText);
            if(lastUpdatedText != null) {
                Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH).parse(lastUpdated);
                String timeStr;

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                timeStr = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + " "
                        + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.YEAR);

                lastUpdatedText.setText(timeStr);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private String getAddressString(JSONObject address)
    {
        String addressText;
        String firstName = "", lastName = "",
                AddressLine1 = "", AddressLine2 = "", phone = "",
                AddressZipCode = "", city = "", state = "", Country = "";
        try{
            if(address.has("FirstName") && !address.getString("FirstName").equals("null"))
                firstName = address.getString("FirstName");
            if(address.has("LastName") && !address.getString("LastName").equals("null"))
                lastName = address.getString("LastName");
            if(address.has("AddressLine1") && !address.getString("AddressLine1").equals("null"))
                AddressLine1 = address.getString("AddressLine1");
            if(address.has("AddressLine2") && !address.getString("AddressLine2").equals("null"))
                AddressLine2 = address.getString("AddressLine2");
            if(address.has("AddressZipCode") && !address.getString("AddressZipCode").equals("null"))
                AddressZipCode = address.getString("AddressZipCode");
            if(address.has("AddressCity") && !address.getString("AddressCity").equals("null"))
                city = address.getString("AddressCity");
            if(address.has("AddressState") && !address.getString("AddressState").equals("null"))
                state = address.getString("AddressState");
            if(address.has("Country") && !address.getString("Country").equals("null"))
                Country = address.getString("Country");
            else if(address.has("AddressCountry") && !address.getString("AddressCountry").equals("null"))
                Country = address.getString("AddressCountry");

            //Attempt to get phone number from address just in case
            if(address.has("Phone") && !address.getString("Phone").equals("null"))
                phone = address.getString("Phone");
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        addressText = firstName + " " + lastName + "\n" + AddressLine1 + " " + AddressLine2 + "\n" + city;
        if(!state.isEmpty())
            addressText += ", " + state;
        addressText += " " + AddressZipCode;
        if(!Country.isEmpty())
            addressText += "\n" + Country;
        if(!phone.isEmpty())
            addressText += "\nPhone number: " + phone;
        return addressText;
    }

    //Builds the view for one saved address, with its default, edit and remove buttons
    private View createAddressLayout(ViewGroup viewGroup, String addressText, final JSONObject address,
                                     final String which)
    {
        LayoutInflater inflater = (LayoutInflater) FacebookSdk.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.address_layout_my_account, viewGroup, false);
        ((TextView) view.findViewById(R.id.addressInfo)).setText(addressText);

        //Check if default
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        String defaultAddress = "";
        if(which.equals("Shipping"))
            defaultAddress = prefs.getString("DefaultShipping", "");
        else if(which.equals("Billing"))
            defaultAddress = prefs.getString("DefaultBilling", "");
        final TextView defaultButton = (TextView) view.findViewById(R.id.defaultButton);
        defaultButtons.add(defaultButton);
        defaultButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    try{
                        String ID = address.getString("ID");
                        SharedPreferences.Editor edit = prefs.edit();
                        if(which.equals("Shipping"))
                            edit.putString("DefaultShipping", ID);
                        else if(which.equals("Billing"))
                            edit.putString("DefaultBilling", ID);
                        edit.apply();
                        resetDefaults();
                        defaultButton.setText("Default");
                        defaultButton.setBackgroundResource(R.drawable.solid_border_dark_blue);
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                return true;
            }
        });
        try{
            if(address.has("ID") && address.getString("ID").equalsIgnoreCase(defaultAddress))
            {
                defaultButton.setText("Default");
                defaultButton.setBackgroundResource(R.drawable.solid_border_dark_blue);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }


        view.findViewById(R.id.editButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) //On release
                {
                    try{
                        controller.initAddAddress(address, which);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        view.findViewById(R.id.removeButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) //On release
                {
                    try{
                        removeAddress(address.getString("ID"), false, which);
                        ((ViewGroup) view.getParent()).removeView(view);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        return view;
    }

    private void resetDefaults()
    {
        for(int i = 0; i < defaultButtons.size(); i++)
        {
            defaultButtons.get(i).setText("Set Default");
            defaultButtons.get(i).setBackgroundResource(R.drawable.white_full_rounded_background);
        }
    }

    private void removeAddress(String ID, boolean returnAfter, String which)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        Set<String> all = null;
        if(which.equalsIgnoreCase("shipping"))
            all = prefs.getStringSet("ShippingAddresses", null);
        else
            all = prefs.getStringSet("BillingAddresses", null);

        //If the new array is null, check for backward compatibility
        if(all == null)
        {
            all = prefs.getStringSet("AutoFillAddresses", null); //Make backward compatible
            if(all != null) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putStringSet("ShippingAddresses", all);
                edit.putStringSet("BillingAddresses", all);
                edit.remove("AutoFillAddresses");
                edit.apply();
            }
        }

        if(all != null)
        {
            try{
                //Work on a copy so the change is detected and saved
                all = new HashSet<>(all);
                for(String add : all)
                {
                    try{
                        JSONObject address = new JSONObject(add);
                        if(address.has("ID") && address.getString("ID").equals(ID))
                        {
                            all.remove(add); //Remove address
                            break;
                        }
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                SharedPreferences.Editor edit = prefs.edit();
                if(which.equalsIgnoreCase("shipping"))
                    edit.putStringSet("ShippingAddresses", all);
                else
                    edit.putStringSet("BillingAddresses", all);
                edit.apply();

                if(returnAfter)
                    controller.onBackPressed();
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
