package cii.befrugalandroidapp;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class MyAccountFragmentController extends MainFragment {

    //to use for defaulting datepickers to pre-selected dates
    private long currentSelectedStartDate = -1;
    private long currentSelectedEndDate = -1;

    private ArrayList<TextView> defaultButtons = new ArrayList<>();

    private void initAutofillAddressesPage(String addressType) {
        if (getView() != null) {
            TextView title = (TextView) getView().findViewById(R.id.title);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
            Set<String> savedAddresses = null;

            if (addressType.equalsIgnoreCase("shipping")) {
                savedAddresses = prefs.getStringSet("ShippingAddresses", null);
            } else {
                savedAddresses = prefs.getStringSet("BillingAddresses", null);
            }

            if (savedAddresses == null) {
                //check the old format
                savedAddresses = prefs.getStringSet("AutoFillAddresses", null);

                if (savedAddresses != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putStringSet("ShippingAddresses", savedAddresses);
                    editor.putStringSet("BillingAddresses", savedAddresses);
                    editor.remove("AutoFillAddresses");
                    editor.apply();
                }
            }

            defaultButtons = new ArrayList<>();
            if (addressType.equals("Shipping")) {
                title.setText("Shipping Addresses");

                String defaultShipping = prefs.getString("DefaultShipping", "");

                LinearLayout addressesContainer = (LinearLayout) getView().findViewById(R.id.addressesContainer);
                addressesContainer.removeAllViews();

                //load saved addresses
                if (savedAddresses != null) {
                    ArrayList<JSONObject> addresses = new ArrayList<>();

                    for (String savedAddress : savedAddresses) {
                       try {
                           JSONObject address = new JSONObject(savedAddress);

                           String user = address.has("User") ? address.getString("User") : "";

                           if (!user.equals(prefs.getString("UserEmail", "")) && !user.isEmpty())
                                continue;

                           if (address.has("ID")) {
                               // place the current active address at the top
                               if (address.getString("ID").equalsIgnoreCase(defaultShipping)) {
                                   addresses.add(0, address);
                                   continue;
                               }
                           }

                           addresses.add(address);
                       } catch (Exception ex) {
                           ex.printStackTrace();
                       }
                    }

                    for (int i = 0; i < addresses.size(); i++) {
                        JSONObject address = addresses.get(i);

                        String addressString = getAddressString(address);

                        View addressLayout = createAddressLayout(addressesContainer, addressString, address, addressType);

                        addressesContainer.addView(addressLayout);
                    }
                }
            } else {
                title.setText("Billing Addresses");

                String defaultBilling = prefs.getString("DefaultBilling", "");

                LinearLayout addressesContainer = (LinearLayout) getView().findViewById(R.id.addressesContainer);
                addressesContainer.removeAllViews();

                //load saved addresses
                if (savedAddresses != null) {
                    ArrayList<JSONObject> addresses = new ArrayList<>();

                    for (String savedAddress : savedAddresses) {
                        try {
                            JSONObject address = new JSONObject(savedAddress);

                            String user = address.has("User") ? address.getString("User") : "";

                            if (!user.equals(prefs.getString("UserEmail", "")) && !user.isEmpty())
                                continue;

                            if (address.has("ID")) {
                                // place the current active address at the top
                                if (address.getString("ID").equalsIgnoreCase(defaultBilling)) {
                                    addresses.add(0, address);
                                    continue;
                                }
                            }

                            addresses.add(address);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    for (int i = 0; i < addresses.size(); i++) {
                        JSONObject address = addresses.get(i);

                        String addressString = getAddressString(address);

                        View addressLayout = createAddressLayout(addressesContainer, addressString, address, addressType);

                        addressesContainer.addView(addressLayout);
                    }
                }
            }


            final String finalAddressType = addressType;

            View addAddressView = getView().findViewById(R.id.addAddressView);

            if (addAddressView != null) {
                addAddressView.setOnTouchListener((v,event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        controller.initAddAddress(null, finalAddressType);
                    }

                    return true;
                });
            }

            getView().findViewById(R.id.safeDataLink).setOnTouchListener((v,event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final Dialog dialog = new Dialog(v.getContext());
                    dialog.setContentView(R.layout.safe_data_dialog);
                    dialog.setCancelable(true);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    View cancelButton = dialog.findViewById(R.id.cancelButton);

                    if (cancelButton != null) {
                        cancelButton.setOnTouchListener((cancelView,cancelEvent) -> {
                            if (cancelEvent.getAction() == MotionEvent.ACTION_UP) {
                                dialog.dismiss();
                            }

                            return true;
                        });
                    }
                }

                return true;
            });
        }
    }

    private void startAllTrips() {
        controller.networkController.validateLogin("AllTrips", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (controller != null && !controller.getLoggedIn()) {
                    controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                }

                MainFragment newFragment = new MyAccountFragmentController(controller,"AllTrips");
                controller.openNewFragment(newFragment, "AllTrips", false);
                controller.closeDrawer();

                return null;
            }
        });

    }

    private void initAllTrips() {
        controller.networkController.validateLogin("AllTrips", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (controller != null && !controller.getLoggedIn()) {
                    controller.getSupportFragmentManager().beginTransaction().remove(MyAccountFragmentController.this).commitAllowingStateLoss();
                }
                if (getView() != null) {
                    final Calendar currentCal = Calendar.getInstance();

                    final String endDate = formatDate(currentCal);

                    Calendar startDateCal = Calendar.getInstance();

                    startDateCal.add(Calendar.MONTH, -1);

                    final String startDate = formatDate(startDateCal);

                    currentSelectedStartDate = startDateCal.getTimeInMillis();
                    currentSelectedEndDate = currentCal.getTimeInMillis();

                    final TextView startDateText = (TextView) getView().findViewById(R.id.startDate);

                    if (startDateText != null) {
                        startDateText.setText(startDate);
                    }

                    final TextView endDateText = (TextView) getView().findViewById(R.id.endDate);

                    if (endDateText != null) {
                        endDateText.setText(endDate);
                    }

                    final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);

                    if (pullToRefresh != null) {
                        pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));

                        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                getShoppingTrips((TableLayout) getView().findViewById(R.id.tripsTable),startDateText.getText().toString(),endDateText.getText().toString());

                                pullToRefresh.setRefreshing(false);
                            }
                        });
                    }

                    final View startDateCalView = getView().findViewById(R.id.startDateCalendar);

                    if (startDateCalView != null) {
                        startDateCalView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
                                            //"MM/dd/yyyy"
                                            final String selectedDate = (arg2 + 1) + "/" + arg3 + "/" + arg1;

                                            startDateText.setText(selectedDate);

                                            Calendar cal = Calendar.getInstance();

                                            cal.set(arg1, arg2, arg3);

                                            currentSelectedStartDate = cal.getTimeInMillis();
                                        }
                                    };

                                    DatePickerDialog datePicker;
                                    String startDateString = startDateText.getText().toString();
                                    String[] startDateParts = startDateString.split("/");

                                    try {
                                        datePicker = new DatePickerDialog(
                                                v.getContext(), onDateSet,
                                                Integer.parseInt(startDateParts[2]), Integer.parseInt(startDateParts[0]) - 1,
                                                Integer.parseInt(startDateParts[1]));
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        datePicker = new DatePickerDialog(
                                                v.getContext(), onDateSet, startDateCal.get(Calendar.YEAR), startDateCal.get(Calendar.MONTH), startDateCal.get(Calendar.DAY_OF_MONTH));
                                    }

                                    datePicker.getDatePicker().setMaxDate(new Date().getTime());

                                    datePicker.show();
                                }

                                return true;
                            }
                        });
                    }

                    final View endDateCalView = getView().findViewById(R.id.endDateCalendar);

                    if (endDateCalView != null) {
                        endDateCalView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
                                            final String selectedDate = (arg2 + 1) + "/" + arg3 + "/" + arg1;

                                            endDateText.setText(selectedDate);

                                            Calendar cal = Calendar.getInstance();

                                            cal.set(arg1, arg2, arg3);

                                            currentSelectedEndDate = cal.getTimeInMillis();
                                        }
                                    };

                                    DatePickerDialog datePicker;
                                    String endDateString = endDateText.getText().toString();
                                    String[] endDateParts = endDateString.split("/");

                                    try {
                                        datePicker = new DatePickerDialog(
                                                v.getContext(), onDateSet,
                                                Integer.parseInt(endDateParts[2]), Integer.parseInt(endDateParts[0]) - 1,
                                                Integer.parseInt(endDateParts[1]));
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        datePicker = new DatePickerDialog(
                                                v.getContext(), onDateSet, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
                                    }

                                    if (currentSelectedStartDate != -1) {
                                        datePicker.getDatePicker().setMinDate(currentSelectedStartDate);
                                    }

                                    datePicker.show();
                                }

                                return true;
                            }
                        });
                    }

                    View goButton = getView().findViewById(R.id.goButton);

                    if (goButton != null) {
                        goButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    getShoppingTrips((TableLayout)getView().findViewById(R.id.tripsTable), startDateText.getText().toString(), endDateText.getText().toString());
                                }

                                return true;
                            }
                        });
                    }

                    getShoppingTrips((TableLayout)getView().findViewById(R.id.tripsTable), startDateText.getText().toString(), endDateText.getText().toString());
                }

                return null;
            }
        });
    }

    private void startCashBackHistory() {
        MainFragment newFragment = new MyAccountFragmentController(controller,"CBHistory");
        controller.openNewFragment(newFragment, "CBHistory", false);
        controller.closeDrawer();
    }

    private void initCBHistory() {
        if (getView() != null) {
            Calendar currentCal = Calendar.getInstance();

            final String endDate = formatDate(currentCal);

            Calendar startDateCal = Calendar.getInstance();

            startDateCal.add(Calendar.YEAR, -1);

            final String startDate = formatDate(startDateCal);

            final TextView startDateText = (TextView) getView().findViewById(R.id.startDate);

            if (startDateText != null) {
                startDateText.setText(startDate);
            }

            final TextView endDateText = (TextView) getView().findViewById(R.id.endDate);

            if (endDateText != null) {
                endDateText.setText(endDate);
            }

            final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);

            if (pullToRefresh != null) {
                pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));

                pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getCBActivity((TableLayout) getView().findViewById(R.id.cbHistoryTable), startDateText.getText().toString(), endDateText.getText().toString());

                        pullToRefresh.setRefreshing(false);
                    }
                });
            }

            View startDateCalView = getView().findViewById(R.id.startDateCalendar);

            if (startDateCalView != null) {
                startDateCalView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
                                    //"MM/dd/yyyy"
                                    final String selectedDate = (arg2 + 1) + "/" + arg3 + "/" + arg1;

                                    startDateText.setText(selectedDate);
                                }
                            };

                            DatePickerDialog datePicker;
                            String startDateString = startDateText.getText().toString();
                            String[] startDateParts = startDateString.split("/");

                            try {
                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet,
                                        Integer.parseInt(startDateParts[2]), Integer.parseInt(startDateParts[0]) - 1,
                                        Integer.parseInt(startDateParts[1]));
                            } catch (Exception e) {
                                e.printStackTrace();

                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet, startDateCal.get(Calendar.YEAR), startDateCal.get(Calendar.MONTH), startDateCal.get(Calendar.DAY_OF_MONTH));
                            }

                            datePicker.show();
                        }

                        return true;
                    }
                });
            }

            View endDateCalView = getView().findViewById(R.id.endDateCalendar);

            if (endDateCalView != null) {
                endDateCalView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
                                    final String selectedDate = (arg2 + 1) + "/" + arg3 + "/" + arg1;

                                    endDateText.setText(selectedDate);
                                }
                            };

                            DatePickerDialog datePicker;
                            String endDateString = endDateText.getText().toString();
                            String[] endDateParts = endDateString.split("/");

                            try {
                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet,
                                        Integer.parseInt(endDateParts[2]), Integer.parseInt(endDateParts[0]) - 1,
                                        Integer.parseInt(endDateParts[1]));
                            } catch (Exception e) {
                                e.printStackTrace();

                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
                            }

                            datePicker.show();
                        }

                        return true;
                    }
                });
            }

            View goButton = getView().findViewById(R.id.goButton);

            if (goButton != null) {
                goButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            getCBActivity((TableLayout)getView().findViewById(R.id.cbHistoryTable), startDateText.getText().toString(), endDateText.getText().toString());
                        }

                        return true;
                    }
                });
            }

            getCBActivity((TableLayout)getView().findViewById(R.id.cbHistoryTable), startDateText.getText().toString(), endDateText.getText().toString());
        }
    }

    private void startAllBonusHistory() {
        MainFragment newFragment = new MyAccountFragmentController(controller,"BonusHistory");
        controller.openNewFragment(newFragment, "BonusHistory", false);
        controller.closeDrawer();
    }

    private void initAllBonusHistory() {
        if (getView() != null) {
            Calendar currentCal = Calendar.getInstance();

            final String endDate = formatDate(currentCal);

            Calendar startDateCal = Calendar.getInstance();

            startDateCal.add(Calendar.YEAR, -1);

            final String startDate = formatDate(startDateCal);

            final TextView startDateText = (TextView) getView().findViewById(R.id.startDate);

            if (startDateText != null) {
                startDateText.setText(startDate);
            }

            final TextView endDateText = (TextView) getView().findViewById(R.id.endDate);

            if (endDateText != null) {
                endDateText.setText(endDate);
            }

            final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);

            if (pullToRefresh != null) {
                pullToRefresh.setColorSchemeColors(Color.parseColor("#2196F3"));

                pullToRefresh.setRefreshing(false);

                pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getBonusActivity((TableLayout) getView().findViewById(R.id.cbHistoryTable), startDateText.getText().toString(), endDateText.getText().toString());

                        pullToRefresh.setRefreshing(false);
                    }
                });
            }

            View startDateCalView = getView().findViewById(R.id.startDateCalendar);

            if (startDateCalView != null) {
                startDateCalView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
                                    //"MM/dd/yyyy"
                                    final String selectedDate = (arg2 + 1) + "/" + arg3 + "/" + arg1;

                                    startDateText.setText(selectedDate);
                                }
                            };

                            DatePickerDialog datePicker;
                            String startDateString = startDateText.getText().toString();
                            String[] startDateParts = startDateString.split("/");

                            try {
                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet,
                                        Integer.parseInt(startDateParts[2]), Integer.parseInt(startDateParts[0]) - 1,
                                        Integer.parseInt(startDateParts[1]));
                            } catch (Exception e) {
                                e.printStackTrace();

                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet, startDateCal.get(Calendar.YEAR), startDateCal.get(Calendar.MONTH), startDateCal.get(Calendar.DAY_OF_MONTH));
                            }

                            datePicker.show();
                        }

                        return true;
                    }
                });
            }

            View endDateCalView = getView().findViewById(R.id.endDateCalendar);

            if (endDateCalView != null) {
                endDateCalView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
                                    //"MM/dd/yyyy"
                                    final String selectedDate = (arg2 + 1) + "/" + arg3 + "/" + arg1;

                                    endDateText.setText(selectedDate);
                                }
                            };

                            DatePickerDialog datePicker;
                            String endDateString = endDateText.getText().toString();
                            String[] endDateParts = endDateString.split("/");

                            try {
                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet,
                                        Integer.parseInt(endDateParts[2]), Integer.parseInt(endDateParts[0]) - 1,
                                        Integer.parseInt(endDateParts[1]));
                            } catch (Exception e) {
                                e.printStackTrace();

                                datePicker = new DatePickerDialog(
                                        v.getContext(), onDateSet, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
                            }

                            datePicker.show();
                        }

                        return true;
                    }
                });
            }

            View goButton = getView().findViewById(R.id.goButton);

            if (goButton != null) {
                goButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            getBonusActivity((TableLayout)getView().findViewById(R.id.cbHistoryTable), startDateText.getText().toString(), endDateText.getText().toString());
                        }

                        return true;
                    }
                });
            }

            getBonusActivity((TableLayout)getView().findViewById(R.id.cbHistoryTable), startDateText.getText().toString(), endDateText.getText().toString());
        }
    }
}
