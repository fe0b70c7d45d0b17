/*
 * Shows the top online coupons as rows of a TableLayout. AllCouponsTask calls getAllCoupons on its
 * background thread to fetch and parse the coupons. It then passes them to showDealsPage, which
 * builds each row off the UI thread and posts the table changes to it. onStart reloads every time,
 * and a pull to refresh starts another task.
 */
package cii.befrugalandroidapp;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllCouponsFragmentController extends MainFragment
{
    TableLayout table;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Vertical scroll offset of the table in pixels, saved in onPause and restored once after the
     * rows are re-added.
     */
    int lastVisiblePosition = 0;

    public AllCouponsFragmentController()
    {
    }

    public AllCouponsFragmentController(FragmentController controller)
    {
        super(R.layout.all_coupons, "AllCoupons", controller);
        this.controller = controller;
        layoutId = R.layout.all_coupons;
        tag = "AllCoupons";
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (table != null)
            lastVisiblePosition = table.getScrollY();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (controller != null)
        {
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (controller == null)
            return;

        controller.prevPage = controller.currentPage;
        controller.currentPage = tag;

        init();
    }

    private void init()
    {
        if (getView() == null)
            return;

        TextView title = (TextView) getView().findViewById(R.id.titleText);
        if (title != null)
            title.setText(R.string.allTopCoupons);

        new AllCouponsTask().execute();

        refreshLayout = getView().findViewById(R.id.swipeRefresh);
        if (refreshLayout != null)
        {
            refreshLayout.setColorSchemeColors(Color.parseColor("#2196F3"));
            refreshLayout.setOnRefreshListener(
                    () -> {
                        new AllCouponsTask().execute();
                    }
            );
        }
    }

    /**
     * Runs on a new thread and posts each table change to the UI thread. Posts from a worker run
     * in order, so the table is cleared before rows are added and the scroll restore runs after
     * the last add.
     */
    public void showDealsPage(ArrayList<JSONObject> deals)
    {
        new Thread(() ->
        {
            if (getView() == null)
                return;

            table = (TableLayout) getView().findViewById(R.id.tableLayout);

            if (table != null)
            {
                controller.runOnUiThread(table::removeAllViews);

                for (int num = 0; num < deals.size(); ++num)
                {
                    if (table == null)
                        break;

                    try
                    {
                        // Entries with this InternalName are left out of the table.
                        if (deals.get(num).getString("InternalName").equals("amazon"))
                            continue;

                        // The row view is built on the worker thread; only adding it to the table
                        // happens on the UI thread.
                        View view = controller.inflationController.createTopCouponLayout(deals.get(num));
                        // The loop index is copied into an effectively final variable so the
                        // posted lambda can use it.
                        int finalNum = num;
                        controller.runOnUiThread(() ->
                        {
                            table.addView(view);

                            TableLayout.LayoutParams lp = (TableLayout.LayoutParams) view.getLayoutParams();
                            // Every row except the one at index 0 gets a 20 pixel top margin to
                            // space the rows apart; all rows get 10 pixels on each side.
                            if (finalNum > 0)
                                lp.topMargin = 20;
                            lp.leftMargin = 10;
                            lp.rightMargin = 10;
                            view.setLayoutParams(lp);
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                if (lastVisiblePosition != 0 && table != null)
                {
                    controller.runOnUiThread(() -> {
                        table.scrollTo(0, lastVisiblePosition);
                        lastVisiblePosition = 0;
                    });
                }
            }

            if (refreshLayout != null)
                controller.runOnUiThread(() -> refreshLayout.setRefreshing(false));
            controller.removeMasterProgBar();
        }).start();
    }

    /**
     * Fetches the coupons synchronously, so it must run off the UI thread, and it never returns
     * null. A missing connection shows a retry prompt that starts a new task and returns an empty
     * list. A parse error keeps the coupons read before it.
     */
    public ArrayList<JSONObject> getAllCoupons()
    {
        ArrayList<JSONObject> coupons = new ArrayList<>();

        try
        {
            String wsURL = controller.wsURLBase + "GetTopOffers";
            HttpsURLConnection conn = controller.networkController.createHttpsUrlConnectionPost(wsURL,
                "&count=&offerType=OnlineCoupons", false);

            if (conn == null)
            {
                controller.showBadConnectionMessage(new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        new AllCouponsTask().execute();
                        return null;
                    }
                });
            }
            else
            {
                String couponsJSONString = controller.networkController.getResponseString(conn);

                JSONObject couponJSON;
                JSONArray couponsJSONArray;
                try
                {
                    couponJSON = new JSONObject(couponsJSONString);
                    // The response is an object whose "TopOnlineCoupons" array holds the coupons.
                    couponsJSONArray = couponJSON.getJSONArray("TopOnlineCoupons");

                    for (int num = 0; num < couponsJSONArray.length(); ++num)
                        coupons.add(couponsJSONArray.getJSONObject(num));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            System.err.println("Failed to get top coupons: " + e.getMessage());
            e.printStackTrace();
        }

        return coupons;
    }

    /**
     * getAllCoupons runs in doInBackground, and onPostExecute on the UI thread hands the result to
     * showDealsPage.
     */
    class AllCouponsTask extends AsyncTask<String, String, String>
    {
        private ArrayList<JSONObject> deals;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args)
        {
            deals = getAllCoupons();

            return null;
        }

        @Override
        protected void onPostExecute(String res)
        {
            super.onPostExecute(res);

            showDealsPage(deals);
        }
    }
}
