/*
 * Shows a screen of featured bonus-cashback retailers. onStart wires up scroll tracking, two
 * see-all controls and pull-to-refresh, and getFeaturedBCB fetches the list and a banner URL on a
 * background thread. Parsed results go to showBonusBCB on the UI thread, which clears the table
 * and uses a worker thread to post rows of two store tiles. It then restores the remembered scroll
 * offset and stops the refresh spinner. Page tags, screen metrics and the network and inflation
 * helpers live on the shared FragmentController.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeaturedBCBFragmentController extends MainFragment {

    ScrollView scrollView;
    /**
     * Vertical scroll offset recorded by the scroll listener; showBonusBCB scrolls back to it once
     * after rebuilding and resets it to 0, so 0 means there is nothing to restore.
     */
    int lastVisiblePosition = 0;
    SwipeRefreshLayout refreshLayout;
    /**
     * Holds the last parsed list and also tells onStart whether setup has already happened.
     */
    JSONArray retailers;

    /**
     * Sets no controller itself; while controller stays null, onStart returns early and onResume
     * skips its menu updates.
     */
    public FeaturedBCBFragmentController() {}

    /**
     * When isChangePage is true, this page's tag also becomes the controller's base tag;
     * circlePulse and donePulseAnim are set on the shared controller either way.
     */
    public FeaturedBCBFragmentController(FragmentController controller, boolean isChangePage) {
        super(R.layout.featured_bcb, "FeaturedBCB", controller);
        this.controller = controller;
        layoutId = R.layout.featured_bcb;
        tag = "FeaturedBCB";
        if (isChangePage)
            this.controller.baseTag = tag;
        this.controller.circlePulse = false;
        this.controller.donePulseAnim = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            // The bottom menu and drawer are rebuilt on every resume, not only on first start.
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        if (getView() == null || controller == null)
            return;

        // Remember the previous page
        if(retailers == null) {
            // retailers stays null until a fetch parses, so a restart before that repeats this
            // whole block, adding another scroll listener and starting another fetch.
            controller.prevPage = controller.currentPage;
            controller.currentPage = tag;

            scrollView = (ScrollView) getView().findViewById(R.id.contentView);
            if (scrollView != null) {
                if (scrollView.getViewTreeObserver() != null) {
                    scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            if (scrollView != null)
                                lastVisiblePosition = scrollView.getScrollY();
                        }
                    });
                }
            }

            View seeAllBCB = getView().findViewById(R.id.seeAll);
            if (seeAllBCB != null) {
                // Acting only on ACTION_UP and returning true consumes the whole gesture, so
                // initAllBCB(true) runs once per tap; performClick reports the tap as a click as
                // well.
                seeAllBCB.setOnTouchListener((v, e) -> {
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        controller.initAllBCB(true);
                        v.performClick();
                    }
                    return true;
                });
            }

            View seeAllButton = getView().findViewById(R.id.seeAllButton);
            if (seeAllButton != null) {
                seeAllButton.setOnTouchListener((v, e) -> {
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        controller.initAllBCB(true);
                        v.performClick();
                    }
                    return true;
                });
            }

            // The first fetch starts before the refresh listener is attached; later pulls call
            // getFeaturedBCB again.
            getFeaturedBCB();

            refreshLayout = getView().findViewById(R.id.swipeRefresh);
            if (refreshLayout != null) {
                refreshLayout.setColorSchemeColors(Color.parseColor("#2196F3"));
                refreshLayout.setOnRefreshListener(this::getFeaturedBCB);
            }
        }
    }

    /**
     * Posts to wsURLBase plus GetFeaturedBonusCashBackInfo off the UI thread, then reads
     * BonusCashbackRetailers and BannerUrl from the JSON reply. A null connection shows the
     * controller's bad-connection message, with a retry that calls this method again.
     */
    private void getFeaturedBCB() {
        Thread thread = new Thread(() -> {
            try {
                String url = controller.wsURLBase + "GetFeaturedBonusCashBackInfo";
                HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, null, false);
                if (connection == null) {
                    controller.showBadConnectionMessage(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            getFeaturedBCB();
                            return null;
                        }
                    });
                }
                else {
                    String resultString = controller.networkController.getResponseString(connection);
                    try {
                        JSONObject results = new JSONObject(resultString);
                        // retailers is assigned before the banner is handled, so a banner failure
                        // below still leaves the new list for the catch branch.
                        retailers = results.getJSONArray("BonusCashbackRetailers");
                        String bannerUrl = results.getString("BannerUrl");
                        if (!bannerUrl.isEmpty() && !bannerUrl.contains("http"))
                            bannerUrl = "https://" + bannerUrl;
                        System.out.println("Banner: " + bannerUrl);
                        if (!TextUtils.isEmpty(bannerUrl)) {
                            // The banner is downloaded and decoded here on the worker thread, and
                            // its URL is saved under FeaturedBCBBannerURL with apply before any UI
                            // work.
                            InputStream bannerStream = (InputStream) new URL(bannerUrl).getContent();
                            Drawable banner = Drawable.createFromStream(bannerStream, "bannerImg");
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                            SharedPreferences.Editor prefEditor = prefs.edit();
                            prefEditor.putString("FeaturedBCBBannerURL", bannerUrl);
                            prefEditor.apply();

                            // View lookups and showBonusBCB must run on the UI thread; getView is
                            // checked again because the fragment may have lost its view during the
                            // download.
                            controller.runOnUiThread(() -> {
                                if (getView() != null) {

                                    ImageView bannerView = getView().findViewById(R.id.bannerView);
                                    if (bannerView != null)
                                        bannerView.setImageDrawable(banner);

                                    showBonusBCB(retailers);
                                }
                            });

                        }
                        else
                            controller.runOnUiThread(() -> showBonusBCB(retailers));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // A parse or banner failure still renders the latest retailers value,
                        // which may come from an earlier fetch, or an empty array if there is
                        // none; this also hides the loader and stops refreshing.
                        controller.runOnUiThread(() -> showBonusBCB(retailers == null ? new JSONArray() : retailers));
                    }
                }
            }
            catch (Exception e) {
                // Exceptions from building the connection or reading the response are only
                // printed, so the loader stays visible and refreshing is not stopped.
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Runs on the UI thread. It hides the loader and clears the table, then builds tiles from a
     * worker thread that posts each view change through runOnUiThread, so those changes apply in
     * the order they were queued.
     */
    private void showBonusBCB(JSONArray array) {
        if (getView() == null)
            return;

        View progressLoader = getView().findViewById(R.id.progress_loader);
        if (progressLoader != null)
            progressLoader.setVisibility(View.GONE);

        final TableLayout table = (TableLayout) getView().findViewById(R.id.tableLayout);
        if (table == null)
            return;

        table.removeAllViews();
        Thread thread = new Thread(() -> {
            // Screen metrics are read once and cached on the controller; the tile sizes below
            // depend on screenWidth.
            if (controller.screenWidth <= 0) {
                WindowManager windowManager = (WindowManager) controller.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    Display display = windowManager.getDefaultDisplay();
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    display.getMetrics(displaymetrics);
                    controller.screenWidth = displaymetrics.widthPixels;
                    controller.screenHeight = displaymetrics.heightPixels;
                    controller.screenDensity = displaymetrics.density;
                }
            }
            // Clears the table again on the UI thread, queued ahead of the rows posted next.
            controller.runOnUiThread(table::removeAllViews);
            int storesPerRow = 2;
            // Each pass builds one row. The inner loop advances i once per store placed, and the
            // subtraction after it undoes that, so the header's step lands on the next row's first
            // store. With 3 retailers, row one gets indexes 0 and 1 and row two gets index 2
            // alone.
            for (int i = 0; i < array.length(); i += storesPerRow) {
                TableRow row = new TableRow(table.getContext());
                row.setGravity(Gravity.CENTER);
                row.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                // The lambdas need effectively final copies of the loop variables, hence count,
                // index and finalJ.
                int count = i;
                controller.runOnUiThread(() -> {
                    table.addView(row);
                    TableLayout.LayoutParams params = (TableLayout.LayoutParams) row.getLayoutParams();
                    if (count > 0)
                        row.setLayoutParams(params);
                });

                for (int j = 0; j < storesPerRow; j++) {
                    if (i < array.length())
                    {
                        try {
                            final int index = i;
                            final int finalJ = j;
                            controller.runOnUiThread(() -> {

                                try {
                                    JSONObject retailer = array.getJSONObject(index);
                                    View layout = controller.inflationController.createFeaturedBCBStoreLayout(retailer, row);
                                    // Each tile is half the screen width minus 50 pixels wide and
                                    // minus 60 high; with screenWidth 1080 that is 490 by 480.
                                    layout.getLayoutParams().width = (controller.screenWidth / 2) - 50;
                                    layout.getLayoutParams().height = (controller.screenWidth / 2) - 60;
                                    row.addView(layout);

                                    // This holds only when the last store opens a row, that is
                                    // when the count is odd; with 3 stores, index 2 at j 0 gets
                                    // the copy.
                                    if (finalJ == 0 && index == array.length() - 1) {
                                        // Pad a lone last store with an invisible copy so it keeps its width
                                        View dup = controller.inflationController.createFeaturedBCBStoreLayout(array.getJSONObject(index), row);
                                        dup.setVisibility(View.INVISIBLE);
                                        row.addView(dup);
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        i++;
                    }
                }
                i-=storesPerRow;
            }
            // Queued after all row tasks, so the saved offset is applied once the tiles are added
            // and is then cleared; the refresh spinner stops last.
            controller.runOnUiThread(() -> {
                if (scrollView != null) {
                    if (lastVisiblePosition != 0) {
                        scrollView.scrollTo(0, lastVisiblePosition);
                        lastVisiblePosition = 0;
                    }
                }

                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
            });

            // Called from the worker thread itself, not through runOnUiThread, after every row
            // task has been queued.
            controller.removeMasterProgBar();
        });
        thread.start();
    }
}
