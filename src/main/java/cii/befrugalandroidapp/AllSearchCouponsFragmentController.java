/*
 * Shows coupon search results handed in as a JSON array, under a title naming the query. The
 * constructor saves the query and results to shared preferences. onStart records page navigation
 * and calls init, which sets the title, builds the list and binds swipe-to-refresh to rebuild it
 * from the same array. showDealsPage works on a worker thread, leaves out offers whose retailer ID
 * equals controller.amazonId, and posts each view with its margins to the UI thread.
 */
package cii.befrugalandroidapp;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;

import org.json.JSONArray;

public class AllSearchCouponsFragmentController extends MainFragment {

    SwipeRefreshLayout refreshLayout;
    /**
     * Results kept in memory; a refresh redraws these rather than requesting new ones.
     */
    JSONArray deals;
    String query;

    public AllSearchCouponsFragmentController()
    {

    }

    public AllSearchCouponsFragmentController(FragmentController c, JSONArray deals, String query)
    {
        super(R.layout.all_coupons, "AllSearchCoupons", c);
        this.controller = c;
        this.query = query;
        this.deals = deals;

        // The query and results are saved under "CurrentQuery" and "CurrentSearchCoupons".
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).edit();
        prefs.putString("CurrentQuery", this.query);
        prefs.putString("CurrentSearchCoupons", deals.toString());
        prefs.apply();

        this.layoutId = R.layout.all_coupons;
        this.tag = "AllSearchCoupons";
    }


    @Override
    public void onResume()
    {
        super.onResume();
        if(this.controller !=null)
        {
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();
        if(this.controller != null)
        {
            this.controller.prevPage = this.controller.currentPage;
            this.controller.currentPage = this.tag;
            this.init();
        }
    }


    private void init()
    {
        if(getView() != null)
        {
            TextView title = getView().findViewById(R.id.titleText);
            if(title != null)
            {
                title.setText("Offer results for: " + query);
            }

            showDealsPage();

            //init and apply user swipe to refresh actions
            refreshLayout = getView().findViewById(R.id.swipeRefresh);
            if (refreshLayout != null)
            {
                refreshLayout.setColorSchemeColors(Color.parseColor("#2196F3"));
                // Refreshing rebuilds from the stored array; no new request is made.
                refreshLayout.setOnRefreshListener(this::showDealsPage);
            }
        }
    }



    public void showDealsPage()
    {
        // build the page on a background thread, view changes are posted to the ui thread
        new Thread(() -> {
            // getView is read on the worker thread; when it is null, nothing runs, including the
            // spinner stop.
            if(getView() != null)
            {
                TableLayout lView = getView().findViewById(R.id.tableLayout);
                if(lView != null)
                {

                    controller.runOnUiThread(lView::removeAllViews);

                    for(int i = 0; i < deals.length(); i++)
                    {
                        try
                        {
                            // Each result keeps its offer under "RetailerOffer", which supplies
                            // the retailer ID.
                            int retId = deals.getJSONObject(i).getJSONObject("RetailerOffer").getInt("RetailerID");
                            // Offers from the retailer matching controller.amazonId are not shown.
                            if (retId != controller.amazonId)
                            {
                                View view = controller.inflationController.createTopCouponLayout(deals.getJSONObject(i).getJSONObject("RetailerOffer"));

                                // The params are read after addView in the same post, so the view
                                // is already in the TableLayout when they are cast and given 30 px
                                // margins.
                                controller.runOnUiThread(() -> {
                                    lView.addView(view);
                                    TableLayout.LayoutParams params = (TableLayout.LayoutParams) view.getLayoutParams();
                                    params.leftMargin = 30;
                                    params.rightMargin = 30;
                                    params.topMargin = 30;
                                    view.setLayoutParams(params);
                                });
                            }
                        }
                        catch(Exception ex)
                        {
                            // A bad entry is logged and skipped; the rest still render.
                            ex.printStackTrace();
                        }
                    }
                }

                // remove the loading icon when created view
                if (refreshLayout != null) {
                    controller.runOnUiThread(() -> refreshLayout.setRefreshing(false));
                }

                this.controller.removeMasterProgBar();
            }
        }).start();
    }

}
