/*
 * Shows the bonus cash back retailers in a fast-scroll list that can be sorted alphabetically or
 * by cash back. getAllBCB fetches the retailers on a worker thread and swaps them into allStores
 * on the UI thread. It then runs a callback that sorts through the controller and hands the result
 * to showBonusCashback, which rebuilds the list. The first load, the sort spinner and the swipe
 * refresh all go through this path. Alphabetical mode mixes marker entries named "# !!!" to "Z
 * !!!" into allStores, and cash-back mode strips them out again.
 */
package cii.befrugalandroidapp;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllBCBFragmentController extends MainFragment
{
    IndexFastScrollRecyclerView recyclerView;
    /**
     * Shared by the loader, the spinner listener and the refresh callbacks. It is refilled with
     * clear and addAll rather than replaced, and a non-empty list makes onStart skip reloading.
     */
    ArrayList<Retailer> allStores = new ArrayList<>();
    SwipeRefreshLayout refreshLayout;
    /**
     * Adapter index of the first fully visible row, saved in onPause and applied once by
     * showBonusCashback before being reset to 0.
     */
    int lastVisiblePosition = 0;
    Spinner sort;
    /**
     * Counts spinner selection callbacks since onStart. The listener ignores the first one, which
     * the spinner fires for its initial selection rather than for a user choice.
     */
    int times = 0;

    /**
     * No-argument constructor for the framework to recreate the fragment; with it controller stays
     * null, so onStart returns before touching the page.
     */
    public AllBCBFragmentController()
    {
    }

    public AllBCBFragmentController(FragmentController controller)
    {
        super(R.layout.all_bcb_layout, "AllBCB", controller);
        this.controller = controller;
        layoutId = R.layout.all_bcb_layout;
        tag = "AllBCB";
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // showBonusCashback only ever installs a LinearLayoutManager, so the cast holds once the
        // list has been shown.
        if (recyclerView != null && recyclerView.getLayoutManager() != null)
            lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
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
        times = 0;

        if (controller == null)
            return;

        // Navigation history lives on the controller: the page that was current becomes prevPage
        // before this tag takes over.
        controller.prevPage = controller.currentPage;
        controller.currentPage = tag;

        // Returning to a page that is already loaded keeps the existing list and skips the network
        // fetch.
        if (allStores != null && allStores.size() != 0)
            return;

        initAllBCB();
    }

    private void initAllBCB()
    {
        ImageView banner = (ImageView) getView().findViewById(R.id.bannerImage);
        if (banner != null)
            banner.setImageResource(R.mipmap.bcb_banner);

        sort = (Spinner) getView().findViewById(R.id.sort);
        // Spinner position 0 means alphabetical and 1 means cash back; every later check compares
        // getSelectedItemPosition against these indexes.
        String array[] = { "Alphabetical", "Cash Back" };
        SortAdapter sortAdapter = new SortAdapter(controller, array, "BCB");

        // Everything that follows, including the refresh handler and the first load, is set up
        // only when the layout has a sort spinner.
        if (sort != null)
        {
            sort.setAdapter(sortAdapter);

            sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    ++times;
                    // Skips the callback fired when the adapter is attached, so the first load is
                    // not sorted and drawn a second time.
                    if (times > 1)
                    {
                        sortAdapter.setSelected(position);
                        if (sort.getSelectedItemPosition() == 1) // Sort by highest cash back
                        {
                            // Removes the "!!!" markers before a cash-back sort. Stepping num back
                            // after each removal re-checks the slot the next entry shifted into:
                            // with markers at 5 and 6, removing 5 moves the old 6 to index 5,
                            // which is tested again.
                            for (int num = 0; num < allStores.size(); ++num)
                            {
                                if (allStores.get(num).getStoreName().contains("!!!"))
                                {
                                    allStores.remove(num);
                                    --num;
                                }
                            }
                            // The index bar is hidden for this order because the rows are not
                            // grouped by letter.
                            showBonusCashback(controller.sortRetailersByCB(allStores), false);
                        }
                        else // Sort alphabetically
                        {
                            // Markers are added only when the first entry is not one. Coming back
                            // from cash-back mode, which removed them all, therefore puts the 27
                            // markers back.
                            if (allStores != null && allStores.size() > 0 && !allStores.get(0).getStoreName().contains("!!!"))
                            {
                                String[] headers =
                                        {
                                                "# !!!",
                                                "A !!!",
                                                "B !!!",
                                                "C !!!",
                                                "D !!!",
                                                "E !!!",
                                                "F !!!",
                                                "G !!!",
                                                "H !!!",
                                                "I !!!",
                                                "J !!!",
                                                "K !!!",
                                                "L !!!",
                                                "M !!!",
                                                "N !!!",
                                                "O !!!",
                                                "P !!!",
                                                "Q !!!",
                                                "R !!!",
                                                "S !!!",
                                                "T !!!",
                                                "U !!!",
                                                "V !!!",
                                                "W !!!",
                                                "X !!!",
                                                "Y !!!",
                                                "Z !!!",
                                        };

                                for (int num = 0; num < headers.length; ++num)
                                {
                                    Retailer retailer = new Retailer();
                                    retailer.setName(headers[num]);

                                    allStores.add(retailer);
                                }
                            }

                            // The alphabetically sorted list is shown with the letter index bar
                            // visible.
                            showBonusCashback(controller.sortRetailersAlphabetical(allStores), true);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Pull to refresh refetches the retailers and then redraws them in whatever order the
            // spinner shows at that moment.
            refreshLayout = getView().findViewById(R.id.swipeRefresh);
            if (refreshLayout != null)
            {
                refreshLayout.setColorSchemeColors(Color.parseColor("#2196F3"));
                refreshLayout.setOnRefreshListener(
                    () ->
                    {
                        getAllBCB(
                            () ->
                            {
                                if (sort.getSelectedItemPosition() == 1)
                                {
                                    showBonusCashback(controller.sortRetailersByCB(allStores), false);
                                    return null;
                                }
                                else
                                {
                                    showBonusCashback(controller.sortRetailersAlphabetical(allStores), true);
                                    return null;
                                }
                            }
                        );
                    }
                );
            }

            // Initial load; the callback redraws in the spinner's current order once allStores has
            // been refilled.
            getAllBCB(
                () ->
                {
                    if (sort.getSelectedItemPosition() == 1)
                    {
                        showBonusCashback(controller.sortRetailersByCB(allStores), false);
                        return null;
                    }
                    else
                    {
                        showBonusCashback(controller.sortRetailersAlphabetical(allStores), true);
                        return null;
                    }
                }
            );
        }
    }

    /**
     * Rebuilds the recycler on the UI thread with a new adapter and layout manager on each call
     * and styles the letter index bar. The bar is shown only for alphabetical order. It returns
     * quietly if the fragment has lost its view by the time the runnable runs.
     */
    private void showBonusCashback(ArrayList<Retailer> stores, boolean alphabetical)
    {
        controller.runOnUiThread(() ->
        {
            if (getView() == null)
                return;

            recyclerView = (IndexFastScrollRecyclerView) getView().findViewById(R.id.fast_scroller_recycler);
            RecyclerViewAdapter adapter = new RecyclerViewAdapter(stores, controller);

            if (recyclerView != null)
            {
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(controller));
                recyclerView.setIndexTextSize(14);
                recyclerView.setIndexBarColor("#FFFFFF");
                recyclerView.setIndexBarCornerRadius(0);
                recyclerView.setIndexBarTransparentValue((float) 0.4);
                recyclerView.setPreviewPadding(0);
                recyclerView.setIndexBarTextColor("#2196F3");
                recyclerView.setPreviewTextSize(60);
                recyclerView.setPreviewColor("#DDDDDD");
                recyclerView.setPreviewTextColor("#2196F3");
                recyclerView.setPreviewTransparentValue((float) 1);
                recyclerView.setIndexBarVisibility(alphabetical);
                recyclerView.setIndexBarStrokeVisibility(false);
                recyclerView.setVisibility(View.VISIBLE);

                // A position saved in onPause is applied once. Clearing it means a later re-sort
                // starts at the top instead of jumping back.
                if (lastVisiblePosition != 0 && recyclerView.getLayoutManager() != null)
                {
                    recyclerView.getLayoutManager().scrollToPosition(lastVisiblePosition);
                    lastVisiblePosition = 0;
                }
            }
        });
    }

    /**
     * Fetches the retailers on a new thread and, on success, refills allStores and runs resetTasks
     * on the UI thread. On failure it stops the refresh spinner, removes the master progress bar
     * and shows the controller's bad connection message. The retry in that message calls getAllBCB
     * again with the same resetTasks.
     */
    private void getAllBCB(Callable<Void> resetTasks)
    {
        // Filled on the worker thread and copied into allStores only inside runOnUiThread, so this
        // class writes allStores only on the UI thread.
        ArrayList<Retailer> stores = new ArrayList<>();

        new Thread(() ->
        {
            try
            {
                String wsURL = controller.wsURLBase + "GetBonusCashBackRetailers";
                HttpsURLConnection conn = controller.networkController.createHttpsUrlConnectionPost(wsURL, null, false);

                // A null connection counts as a failed request: nothing is parsed and the user
                // gets a retry prompt.
                if (conn == null)
                {
                    controller.showBadConnectionMessage(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception
                        {
                            getAllBCB(resetTasks);
                            return null;
                        }
                    });
                }
                else
                {
                    JSONObject retailerJSON;

                    String retailersString = controller.networkController.getResponseString(conn);
                    JSONArray arr = new JSONArray(retailersString);

                    for (int num = 0; num < arr.length(); ++num)
                    {
                        retailerJSON = arr.getJSONObject(num);
                        // Each array element becomes one Retailer through the controller's parser.
                        Retailer retailer = controller.parseRetailer(retailerJSON, controller);
                        stores.add(retailer);
                    }

                    // When the spinner is on alphabetical order, the 27 markers ("#" plus A to Z)
                    // are appended now so the alphabetical redraw in resetTasks includes them.
                    // Cash-back mode gets none.
                    if (sort.getSelectedItemPosition() == 0)
                    {
                        String[] headers =
                            {
                                "# !!!",
                                "A !!!",
                                "B !!!",
                                "C !!!",
                                "D !!!",
                                "E !!!",
                                "F !!!",
                                "G !!!",
                                "H !!!",
                                "I !!!",
                                "J !!!",
                                "K !!!",
                                "L !!!",
                                "M !!!",
                                "N !!!",
                                "O !!!",
                                "P !!!",
                                "Q !!!",
                                "R !!!",
                                "S !!!",
                                "T !!!",
                                "U !!!",
                                "V !!!",
                                "W !!!",
                                "X !!!",
                                "Y !!!",
                                "Z !!!",
                            };

                        for (int num = 0; num < headers.length; ++num)
                        {
                            Retailer retailer = new Retailer();
                            retailer.setName(headers[num]);

                            stores.add(retailer);
                        }
                    }

                    controller.runOnUiThread(() ->
                    {
                        // clear and addAll keep the same list object that the spinner listener and
                        // the callbacks refer to.
                        allStores.clear();
                        allStores.addAll(stores);

                        if (refreshLayout != null)
                            refreshLayout.setRefreshing(false);

                        controller.removeMasterProgBar();
                        try
                        {
                            // resetTasks runs after allStores is refilled, so its sort sees the
                            // new data. Its exceptions are printed and do not reach the outer
                            // handler.
                            if (resetTasks != null)
                                resetTasks.call();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    });
                }
            }
            catch (Exception e)
            {
                // Any failure in connecting, reading or parsing lands here. The refresh indicator
                // is stopped on the UI thread, and the retry reuses the same resetTasks.
                System.err.println("Failed to send user feedback: " + e.getMessage());
                e.printStackTrace();
                controller.runOnUiThread(() ->
                {
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                });
                controller.removeMasterProgBar();
                controller.showBadConnectionMessage(() ->
                {
                    getAllBCB(resetTasks);
                    return null;
                });
            }
        }).start();
    }
}
