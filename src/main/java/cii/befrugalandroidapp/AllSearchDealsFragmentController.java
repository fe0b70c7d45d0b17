/*
 * Shows deal search results handed in as a JSON array, two per table row, under a title naming the
 * query. The constructor saves the query and results to shared preferences. init fills the
 * controller's screen metrics if they are unset, because cell widths depend on screenWidth, then
 * sets the title, builds the grid and binds swipe-to-refresh to rebuild from the same array.
 * showDealsPage posts a clear of the table, then a worker thread builds rows and posts each row
 * and cell, ending with the spinner stop and progress bar removal.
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;

import org.json.JSONArray;

public class AllSearchDealsFragmentController extends MainFragment {

    SwipeRefreshLayout refreshLayout;
    /**
     * Results kept in memory; a refresh redraws these rather than requesting new ones.
     */
    JSONArray deals;
    String query;

    public AllSearchDealsFragmentController()
    {

    }

    public AllSearchDealsFragmentController(FragmentController c, JSONArray deals, String query)
    {
        super(R.layout.all_search_deals, "AllSearchDeals", c);
        this.controller = c;
        this.query = query;
        this.deals = deals;

        // The query and results are saved under "CurrentQuery" and "CurrentSearchDeals".
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).edit();
        prefs.putString("CurrentQuery", query);
        prefs.putString("CurrentSearchDeals", this.deals.toString());
        prefs.apply();

        this.layoutId = R.layout.all_search_deals;
        this.tag = "AllSearchDeals";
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
    public void onStart() {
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

        // Zero or less means the width was never set; with width 0 the cell width below would come
        // out as -40.
        if(controller.screenWidth <= 0)
        {
            WindowManager wm = (WindowManager) controller.getSystemService(Context.WINDOW_SERVICE);

            // Without a window manager the metrics stay as they were.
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
                title.setText("Deal results for: " + query);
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
        if(getView() != null)
        {
            TableLayout lView = getView().findViewById(R.id.tableLayout);
            if(lView != null)
            {
                // Posted before the worker starts, so the clear is queued ahead of the new rows.
                controller.runOnUiThread(() -> {
                    lView.removeAllViews();
                });

                new Thread(() -> {
                    int index = 0;
                    while(index < deals.length())
                    {
                        TableRow row = new TableRow(lView.getContext());
                        row.setGravity(Gravity.CENTER);
                        row.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                        controller.runOnUiThread(() -> {
                            lView.addView(row);
                        });

                        // Both counters advance together even when a cell fails, so a bad entry
                        // leaves a gap; 3 deals give rows of 2 and 1.
                        for(int i = 0; i < 2 && index < deals.length(); i++, index++)
                        {
                            try
                            {
                                // Cell views are created on the worker thread and attached only
                                // inside the UI post.
                                View view = controller.inflationController.createTopDealLayout(deals.getJSONObject(index));

                                controller.runOnUiThread(() -> {
                                    row.addView(view);
                                    // The params are read after row.addView, so they are the row's
                                    // TableRow params.
                                    TableRow.LayoutParams params = (TableRow.LayoutParams) view.getLayoutParams();
                                    params.leftMargin = 10;
                                    params.rightMargin = 10;
                                    params.topMargin = 15;
                                    params.bottomMargin = 15;
                                    // Cell width is half the screen minus 40: with screenWidth
                                    // 1080 that is 500, plus 10 px each side makes 520 per cell
                                    // and 1040 per row.
                                    params.width = controller.screenWidth / 2 - 40;
                                    view.setLayoutParams(params);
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

                    this.controller.removeMasterProgBar();
                }).start();
            }
        }
    }
}
