/*
 * Fetches the featured retailer list from a web service, saves the raw JSON in shared preferences
 * and lays the retailers out two per table row. onStart records page navigation on the controller
 * and calls init, which starts an AllFeaturedTask and sets swipe-to-refresh to start another. The
 * task's background step calls getAllFeatured, which runs the HTTPS request on its own thread and
 * waits for it to finish. onPostExecute hands the parsed list to showFeaturedPage. That method
 * builds rows on a worker thread, posts every view change to the UI thread, then stops the refresh
 * spinner and removes the master progress bar.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclass of MainFragment to load the All Featured stores page.
 */

public class AllFeaturedFragmentController extends MainFragment {

    /**
     * Assigned in init only when the view has a swipeRefresh child; showFeaturedPage checks for
     * null before stopping its spinner.
     */
    SwipeRefreshLayout refreshLayout;

    /**
     * Leaves controller null, so onStart and onResume do none of their work.
     */
    public AllFeaturedFragmentController()
    {

    }

    public AllFeaturedFragmentController(FragmentController c)
    {
        super(R.layout.all_featured, "AllFeatured", c);
        this.controller = c;
        this.layoutId = R.layout.all_featured;
        this.tag = "AllFeatured";
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // With no controller, the bottom menu and drawer are left as they are.
        if(this.controller !=null) {
            this.controller.updateBottomMenu();
            this.controller.createMenuDrawer();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        if(this.controller !=null)
        {
            // The current page is copied into prevPage before this tag overwrites it; reversing
            // the two lines would lose the previous page.
            this.controller.prevPage = this.controller.currentPage;
            this.controller.currentPage = this.tag;
            // Runs on every onStart, so coming back to this fragment fetches the list again.
            init();
        }
    }



    private void init()
    {
        //get the featured stores
        new AllFeaturedTask().execute();

        //init and apply user swipe to refresh actions
        if (getView() != null) {
            // The first fetch is already started above even when the view is missing; only the
            // refresh wiring depends on it.
            refreshLayout = getView().findViewById(R.id.swipeRefresh);
            if (refreshLayout != null) {
                refreshLayout.setColorSchemeColors(Color.parseColor("#2196F3"));
                // A new task is made for each pull because an AsyncTask instance can be executed
                // only once.
                refreshLayout.setOnRefreshListener(() -> {
                    new AllFeaturedTask().execute();
                });
            }
        }
    }




    // clears the table, then builds the rows on a background thread
    public void showFeaturedPage(ArrayList<Retailer> allRetailers)
    {
        // Called from onPostExecute; with no view, no rows are built and nothing is cleared.
        if(getView() != null)
        {
            TableLayout lView = getView().findViewById(R.id.tableLayout);
            if(lView != null)
            {
                // remove old views
                controller.runOnUiThread(lView::removeAllViews);

                //loop, inflate and add all the featured retailers
                new Thread(() -> {
                    // Shared by the outer and inner loops; it advances only when a retailer is
                    // actually placed.
                    int index = 0;
                    // A null list from a failed fetch skips the loop but still falls through to
                    // stop the spinner and remove the progress bar.
                    while (allRetailers != null && index < allRetailers.size()) {

                        // Rows are made on the worker thread but attached through runOnUiThread;
                        // the posts run in order, so each row is in the table before its cells are
                        // added.
                        TableRow row = new TableRow(lView.getContext());
                        row.setGravity(Gravity.CENTER);
                        row.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

                        controller.runOnUiThread(() -> {
                            lView.addView(row);
                        });

                        //add the two featured to each row
                        for (int i = 0; i < 2; i++) {
                            // Handles odd counts: with 5 retailers the third row gets one cell and
                            // the second pass of the for loop does nothing.
                            if (index < allRetailers.size())
                            {
                                Retailer featured = allRetailers.get(index);
                                View rowView = createFeaturedStoreLayout(featured, row);

                                // Cell width is half the screen minus 50 px, height 85% of that;
                                // with screenWidth 1080 the width is 490 and the height
                                // Math.round(416.5) = 417.
                                rowView.getLayoutParams().width = controller.screenWidth / 2 - 50;
                                rowView.getLayoutParams().height = (int) Math.round((controller.screenWidth / 2 - 50) * 0.85);



                                ImageView image = rowView.findViewById(R.id.storeLogo);

                                // Image loading is handed to the inflation controller with the
                                // logo URL and the retailer's internal name.
                                controller.inflationController.getImage(featured.getLogoUrl(), image, featured.getInternalName());

                                controller.runOnUiThread(() -> {
                                    row.addView(rowView);
                                });

                                index++;
                            }
                        }
                    }

                    // Queued after all row and cell posts, so the spinner stops only after they
                    // run.
                    if (refreshLayout != null) {
                        controller.runOnUiThread(() -> refreshLayout.setRefreshing(false));
                    }

                    this.controller.removeMasterProgBar();
                }).start();
            }
        }
    }


    /**
     * create a featured store layout from the given featured object
     */
    private View createFeaturedStoreLayout(Retailer featured,TableRow row)
    {
        // The inflater comes from the controller's system service.
        LayoutInflater inflater = (LayoutInflater) this.controller.getSystemService(FragmentController.LAYOUT_INFLATER_SERVICE);

        // Inflating against the row with attachToRoot false gives the view TableRow layout params
        // without adding it, which is why getLayoutParams() is non-null when the caller resizes
        // it.
        View featuredLayout = inflater.inflate(R.layout.featured_store_all, row, false);

        TextView cashbackDeal = featuredLayout.findViewById(R.id.cashbackDeal);

        if (cashbackDeal != null) {

            // A blank or whitespace-only rate removes the label from its parent, which is cast to
            // LinearLayout.
            if(!TextUtils.isEmpty(featured.getCashbackRate().trim()))
            {
                String cashback = featured.getCashbackRate();

                // Example: "Up to 5% Cash Back" becomes "Up to 5% " and then "up to 5% ", keeping
                // the trailing space.
                if(cashback.contains("Up to"))
                {
                    String cashbackHighlight;

                    cashbackHighlight = cashback.replace("Cash Back","");
                    cashbackHighlight = cashbackHighlight.replace("Up to", "up to");

                    cashbackDeal.setText(cashbackHighlight);
                }
                else
                {
                    cashbackDeal.setText(cashback);
                }

            }
            else
            {
                ((LinearLayout) cashbackDeal.getParent()).removeView(cashbackDeal);
            }
        }

        // redirect to store page OnClick
        featuredLayout.setOnTouchListener((v, event) -> {
            // Only ACTION_UP opens the store page; performClick is called so click handling and
            // accessibility still see a click.
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                controller.initRetailer(featured, true);
                v.performClick();
            }
            // Returning true for every action consumes the gesture, which is what lets the
            // listener receive the later ACTION_UP.
            return true;
        });

        return featuredLayout;
    }
    

    /**
     * get all the featured stores
     */
    public ArrayList<Retailer> getAllFeatured()
    {

        // A list is used as a holder so the lambda can hand its result back; staying empty means
        // no result.
        final ArrayList<ArrayList<Retailer>> retailers = new ArrayList<>();


        // The request runs on a separate thread that is joined at once, so the calling AsyncTask
        // thread blocks until it finishes.
        Thread featured = new Thread(() -> {
            try {
                String url = controller.wsURLBase + "GetFeaturedRetailers";

                // A null connection shows the bad-connection message with a retry that starts a
                // new AllFeaturedTask, and this call returns null.
                HttpsURLConnection urlConnection = controller.networkController.createHttpsUrlConnectionPost(url, null, false);

                if (urlConnection == null) {
                    controller.showBadConnectionMessage(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            new AllFeaturedTask().execute();
                            return null;
                        }
                    });
                } else {
                    String response = this.controller.networkController.getResponseString(urlConnection);

                    // The response must be a JSON array; a parse error is caught below and leaves
                    // the holder empty.
                    JSONArray jsonArray = new JSONArray(response);

                    // save response to local storage
                    Context context = controller.getApplicationContext();
                    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    // The raw array is stored under "FeaturedRetailers" before it is parsed.
                    prefs.putString("FeaturedRetailers", jsonArray.toString());
                    prefs.apply();

                    // parse response
                    retailers.add(getRetailersFromArray(jsonArray));
                }
            } catch (Exception ex) {
                System.err.println("Failed to get featured stores: " + ex.getMessage());
                ex.printStackTrace();
            }
        });
        featured.start();
        try {
            // An interrupted join is logged and the method returns whatever the holder has.
            featured.join();
        } catch (Exception ex) {
            System.err.println("Error getting featured stores: " + ex.getMessage());
        }


        // Null is returned whenever the request failed or threw before adding a list.
        if (retailers.size() > 0)
        {
            return retailers.get(0);
        }
        else
        {
            return null;
        }
    }



    /**
     * convert a json array into a array list of featured objects
     */
    public ArrayList<Retailer> getRetailersFromArray(JSONArray data)
    {
        // If any element throws, the loop stops and the retailers parsed before it are still
        // returned.
        ArrayList<Retailer> retailers = new ArrayList<>();
        try
        {
            for(int i = 0; i < data.length(); i++)
            {
                JSONObject jsonObject = data.getJSONObject(i);
                Retailer retailer = new Retailer(jsonObject.getString("RetailerName"));
                retailer.setRetailerId(jsonObject.getInt("RetailerID"));
                retailer.setCouponCount(jsonObject.getInt("CouponCount"));
                retailer.setCashbackRate(jsonObject.getString("CashbackRate"));
                // Every "Medium" in the image URL is replaced with "Large" before it is stored.
                retailer.setLogoUrl(jsonObject.getString("ImgUrl").replace("Medium", "Large"));
                retailer.setIsRestaurant(jsonObject.getBoolean("IsRestaurant"));
                // The redirect URL is built from the retailer ID by the network controller, not
                // read from the JSON.
                retailer.setRedirectUrl(controller.networkController.getRetailerRedirectURL(retailer.getRetailerId()));
                retailer.setInternalName(jsonObject.getString("InternalName"));

                // Message is optional; the other keys are required and getString or getInt throws
                // when one is missing.
                if(jsonObject.has("Message"))
                {
                    retailer.setMessage(jsonObject.getString("Message"));
                }

                retailers.add(retailer);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return retailers;
    }


    /**
     * Async task class to fetch the featured stores
     */
    class AllFeaturedTask extends AsyncTask<String, String, String> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
         */
        private ArrayList<Retailer> featured;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Blocks this background thread while getAllFeatured's own thread does the request.
            featured = getAllFeatured();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread and passes null when the fetch failed.
            showFeaturedPage(featured);
        }
    }



}
