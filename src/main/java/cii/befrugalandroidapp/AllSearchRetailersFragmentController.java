/*
 * Shows store search results handed in as a JSON array, two per table row, reusing the
 * all_featured layout. The constructor saves the query and raw results to shared preferences. init
 * fills the controller's screen metrics if unset, sets the title, builds the grid through showPage
 * and binds swipe-to-refresh to the same method. showPage turns each JSON object into a Retailer
 * on a worker thread, adding the optional message, domain and autofill data, builds a store cell,
 * requests its logo and posts the cell to the UI thread.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllSearchRetailersFragmentController extends MainFragment{

    SwipeRefreshLayout refreshLayout;
    /**
     * Results kept in memory; a refresh redraws these rather than requesting new ones.
     */
    JSONArray retailers;
    String query;

    public AllSearchRetailersFragmentController()
    {

    }

    public AllSearchRetailersFragmentController(FragmentController c, JSONArray retailers, String query)
    {
        // Reuses the all_featured layout, so the swipeRefresh, tableLayout and titleText ids are
        // looked up in it.
        super(R.layout.all_featured, "AllSearchRetailers", c);
        this.controller = c;
        this.query = query;
        this.retailers = retailers;

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).edit();
        prefs.putString("CurrentQuery", this.query);
        // The results go under "CurrentSearchDeals", the same key the deals fragment writes, so
        // whichever constructor ran last holds that value.
        prefs.putString("CurrentSearchDeals", this.retailers.toString());
        prefs.apply();

        this.layoutId = R.layout.all_featured;
        this.tag = "AllSearchRetailers";
    }


    @Override
    public void onResume() {
        super.onResume();
        if(this.controller !=null)
        {
            this.controller.updateBottomMenu();
            this.controller.createMenuDrawer();
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();
        if(this.controller !=null)
        {
            this.controller.prevPage = this.controller.currentPage;
            this.controller.currentPage = this.tag;

            this.init();
        }
    }



    private void init()
    {
        // Zero or less means the width was never set, so it is read from the default display.
        if(controller.screenWidth <= 0)
        {
            WindowManager wm = (WindowManager) controller.getSystemService(Context.WINDOW_SERVICE);

            if(wm != null)
            {
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                controller.screenWidth = metrics.widthPixels;
                controller.screenHeight = metrics.heightPixels;
                controller.screenDensity = metrics.density;
            }
        }


        if(getView() != null)
        {
            TextView title = getView().findViewById(R.id.titleText);
            if(title != null)
            {
                title.setText("Store results for: " + query);
            }

            this.showPage();

            //init and apply user swipe to refresh actions
            refreshLayout = getView().findViewById(R.id.swipeRefresh);
            if (refreshLayout != null)
            {
                refreshLayout.setColorSchemeColors(Color.parseColor("#2196F3"));
                // Refreshing rebuilds from the stored array; no new request is made.
                refreshLayout.setOnRefreshListener(this::showPage);
            }
        }
    }



    public void showPage()
    {
        if(getView() != null)
        {
            TableLayout lView = getView().findViewById(R.id.tableLayout);
            if(lView != null)
            {
                // Posted before the worker starts, so the clear is queued ahead of the new rows.
                controller.runOnUiThread(lView::removeAllViews);

                new Thread(() -> {
                    int index = 0;
                    // A null array skips the loop but still stops the spinner and removes the
                    // progress bar.
                    while(retailers != null && index < retailers.length())
                    {
                        TableRow row = new TableRow(lView.getContext());
                        row.setGravity(Gravity.CENTER);
                        row.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                        controller.runOnUiThread(() -> {
                            lView.addView(row);
                        });

                        // index and i advance together even when an entry fails, leaving a gap; 5
                        // results give rows of 2, 2 and 1.
                        for(int i = 0; i < 2 && index < retailers.length(); i++, index++)
                        {
                            try
                            {
                                JSONObject jsonObject = retailers.getJSONObject(index);
                                // These keys are required; a missing one throws, and the catch
                                // below skips the whole entry.
                                Retailer retailer = new Retailer(jsonObject.getString("RetailerName"));
                                retailer.setRetailerId(jsonObject.getInt("RetailerID"));
                                retailer.setCouponCount(jsonObject.getInt("CouponCount"));
                                retailer.setCashbackRate(jsonObject.getString("CashbackRate"));
                                retailer.setIsRestaurant(jsonObject.getBoolean("IsRestaurant"));
                                // The logo URL is stored exactly as received.
                                retailer.setLogoUrl(jsonObject.getString("ImgUrl"));
                                retailer.setInternalName(jsonObject.getString("InternalName"));
                                // The redirect URL is built from the retailer ID by the network
                                // controller, not read from the JSON.
                                retailer.setRedirectUrl(controller.networkController.getRetailerRedirectURL(retailer.getRetailerId()));

                                if(jsonObject.has("Message"))
                                {
                                    retailer.setMessage(jsonObject.getString("Message"));
                                }

                                // The domain is set only when both BackupDigestRule and its Domain
                                // key exist.
                                if(jsonObject.has("BackupDigestRule"))
                                {
                                    JSONObject digestRule = jsonObject.getJSONObject("BackupDigestRule");
                                    if(digestRule.has("Domain"))
                                    {
                                        retailer.setDomain(digestRule.getString("Domain"));
                                    }
                                }

                                // Autofill data sits under CodeBoxLogic, then "p1:Retailer", then
                                // "p1:AutoComplete"; if any level is missing it stays unset.
                                if(jsonObject.has("CodeBoxLogic"))
                                {
                                    JSONObject codeBoxLogic = jsonObject.getJSONObject("CodeBoxLogic");

                                    if(codeBoxLogic.has("p1:Retailer"))
                                    {
                                        JSONObject codeBox = codeBoxLogic.getJSONObject("p1:Retailer");
                                        if(codeBox.has("p1:AutoComplete"))
                                        {
                                            retailer.setAutoFillData(codeBox.getJSONArray("p1:AutoComplete"));
                                        }
                                    }

                                }

                                // The cell is built and its logo requested on the worker thread,
                                // before the cell is attached.
                                View view = this.controller.inflationController.createSearchStoreLayout(retailer, row);
                                ImageView image = view.findViewById(R.id.storeLogo);
                                controller.inflationController.getImage(retailer.getLogoUrl(), image, retailer.getInternalName());

                                // This post is queued after its row's post, so the cell lands in
                                // the right row.
                                controller.runOnUiThread(() -> {
                                    row.addView(view);
                                });

                            }
                            catch(Exception ex)
                            {
                                // The failure is logged and the loop moves on to the next index.
                                ex.printStackTrace();
                            }
                        }
                    }

                    // remove the loading icon when created view
                    if (refreshLayout != null) {
                        controller.runOnUiThread(() -> refreshLayout.setRefreshing(false));
                    }

                    // Called directly from the worker thread once all posts are queued.
                    this.controller.removeMasterProgBar();
                }).start();
            }
        }
    }

}
