/*
 * Shows a two-tab grid of deals, ranked hot deals and newest deals, with a category filter,
 * pull-to-refresh and a "load more" footer. It fetches both lists from the GetAllDeals endpoint.
 * On start, init builds the sort and category spinners and then either shows holiday deals passed
 * into the constructor or runs AllDealsTask. That task joins two fetch threads in getAllDeals and
 * then calls showDealsPage to attach adapters. Choosing a category or refreshing goes through
 * getDealsFiltered, which replaces the lists and adapters. The footer calls loadMoreItems, which
 * grows the shown list for whichever tab showingHot selects.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each tab keeps two lists over the same fetched deals: allHot and allJustAdded hold every deal
 * from the last response, and hotDeals and justAddedDeals hold the prefix that is shown. The
 * adapters, the item decorations and getItemCount all read these shared fields.
 */
public class AllDealsFragmentController extends MainFragment
{
    /**
     * These fields are looked up again from the view in several methods, so they can point at the
     * recyclers of the current view even when set elsewhere.
     */
    RecyclerView hotRecycler;
    RecyclerView justAddedRecycler;

    /**
     * Shown prefixes of allHot and allJustAdded, capped at currentMaxHot and currentMaxJustAdded.
     * The adapters built in showDealsPage hold these same list objects, so loadMoreItems can
     * append in place and notify.
     */
    ArrayList<JSONObject> hotDeals;
    ArrayList<JSONObject> justAddedDeals;
    /**
     * When this list is non-empty it replaces the network fetch, both on first load and on
     * refresh.
     */
    ArrayList<JSONObject> holidayDeals;

    /**
     * Full parsed responses; loadMoreItems copies the next items from here into the shown lists.
     */
    ArrayList<JSONObject> allHot;
    ArrayList<JSONObject> allJustAdded;

    private SwipeRefreshLayout refreshLayout;
    RecyclerViewAdapter hotAdapter;
    RecyclerViewAdapter justAddedAdapter;
    /**
     * How many items each tab may show. It starts at 50 and grows by 50 per footer click.
     * getDealsFiltered does not reset it, so after two clicks on a tab a new filter shows up to
     * 150 items there.
     */
    int currentMaxJustAdded = 50;
    int currentMaxHot = 50;
    /**
     * Top-level categories from the network controller, with each subcategory appended under its
     * plain name by initDealsPage, so getDealsFiltered can map any spinner label to an id.
     */
    ArrayList<CategoryHolder> categoryMap;

    /**
     * Scroll state saved in onPause and restored by showDealsPage. A tab value of 0 means the
     * just-added list was visible and 1 means the hot list.
     */
    int lastVisiblePosition = 0;
    int lastVisibleTab = 0;
    /**
     * View type the adapter returns for the row after the last deal. The span lookups in
     * showDealsPage compare against it to stretch the footer across both grid columns.
     */
    int FOOTER = 11;

    /**
     * Set by the sort spinner. loadMoreItems and every adapter's getItemCount read it to decide
     * which tab's lists to use.
     */
    boolean showingHot = true;
    /**
     * Last label picked in the category spinner, kept with its "_sub" suffix. The refresh listener
     * passes it back to getDealsFiltered.
     */
    String curCategory = "";
    /**
     * Lets the first category selection callback skip showing the progress bar; init has already
     * shown it for the initial load.
     */
    boolean firstLoad = true;

    /**
     * Holds the most recently started loader, whether started by init or by a retry after a failed
     * connection.
     */
    private AllDealsTask task;

    /**
     * Left empty, so controller stays unset and onStart skips init for an instance built this way.
     */
    public AllDealsFragmentController()
    {
    }

    /**
     * Copies the holiday JSONArray into a list. setWelcomePageTag makes this page the controller's
     * base tag.
     */
    public AllDealsFragmentController(FragmentController controller, JSONArray holidayDeals, boolean setWelcomePageTag)
    {
        super(R.layout.all_deals, "AllDeals", controller);
        this.controller = controller;

        // If an element is not a JSON object, getJSONObject throws and copying stops, but earlier
        // items stay. For an array of three whose second element is a string, holidayDeals keeps
        // one deal.
        try
        {
            if (holidayDeals != null)
            {
                this.holidayDeals = new ArrayList<>();
                for (int i = 0; i < holidayDeals.length(); i++)
                {
                    this.holidayDeals.add(holidayDeals.getJSONObject(i));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        this.layoutId = R.layout.all_deals;
        this.tag = "AllDeals";

        if (setWelcomePageTag)
        {
            this.controller.baseTag = "AllDeals";
        }
    }

    /**
     * Records which tab is visible and its first fully visible item, so showDealsPage can scroll
     * back to it. The cast works because GridLayoutManager extends LinearLayoutManager.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // The recyclers are found again here because the fields may not have been set yet if the
        // deals never finished loading.
        if (getView() != null)
        {
            justAddedRecycler = (RecyclerView) getView().findViewById(R.id.justAddedRecyclerView);
            hotRecycler = (RecyclerView) getView().findViewById(R.id.hotRecyclerView);
        }

        if (justAddedRecycler != null && hotRecycler != null)
        {
            // The just-added list is checked first. Any other case, including both lists hidden,
            // is recorded as the hot tab.
            if (justAddedRecycler.getVisibility() == View.VISIBLE && justAddedRecycler.getLayoutManager() != null)
            {
                lastVisiblePosition = ((LinearLayoutManager) justAddedRecycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                lastVisibleTab = 0;
            }
            else if (hotRecycler.getLayoutManager() != null)
            {
                lastVisiblePosition = ((LinearLayoutManager) hotRecycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                lastVisibleTab = 1;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Rebuilds the shared bottom menu and drawer each time this page comes back to the front.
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

        if (controller != null)
        {
            // The old current page has to be copied into prevPage before currentPage is
            // overwritten, or the previous page is lost.
            controller.prevPage = controller.currentPage;
            controller.currentPage = tag;

            init();
        }
    }

    /**
     * Loads data only when allHot is empty. Returning to a fragment that still holds deals keeps
     * its lists and adapters. A fetch that produced no hot deals leaves allHot empty, so the next
     * start tries again.
     */
    private void init()
    {
        if (allHot == null || allHot.size() == 0)
        {
            if (controller.masterProgBar != null)
            {
                controller.masterProgBar.setVisibility(View.VISIBLE);
            }

            initDealsPage();

            // Holiday mode shows the supplied list at once. Otherwise AllDealsTask fetches both
            // lists off the UI thread and then calls showDealsPage.
            if (holidayDeals != null && holidayDeals.size() != 0)
            {
                showDealsPageHoliday(holidayDeals);
            }
            else
            {
                task = new AllDealsTask();
                task.execute();
            }

            if (getView() != null)
            {
                refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);

                if (refreshLayout != null)
                {
                    refreshLayout.setColorSchemeColors(Color.parseColor("#2196F3"));
                    // A pull re-runs the same source as the first load. In normal mode it
                    // re-fetches with the current category, so the active filter stays in effect.
                    refreshLayout.setOnRefreshListener(() ->
                    {
                        if (holidayDeals != null && holidayDeals.size() != 0)
                        {
                            showDealsPageHoliday(holidayDeals);
                        }
                        else
                        {
                            getDealsFiltered(curCategory);
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets up the sort spinner, loads the categories on a worker thread, and stores screen size
     * and density on the controller for GridSpacingItemDecoration. Nothing here runs unless the
     * sort spinner exists in the view.
     */
    private void initDealsPage()
    {
        if (getView() != null)
        {
            Spinner sort = (Spinner) getView().findViewById(R.id.sort);
            // Position 0 is the hot tab and position 1 the just-added tab, matching the branches
            // in onItemSelected below.
            String[] allSorting = new String[]{"Hot Deals", "Just Added"};
            SortAdapterDeals adapter = new SortAdapterDeals(controller.getApplicationContext(), allSorting, "Deals");

            if (sort != null)
            {
                sort.setAdapter(adapter);
                sort.setSelection(0);

                sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        adapter.setSelected(position);

                        // The two recyclers share one slot in the layout. Selecting a tab shows
                        // one, hides the other and records the choice in showingHot for paging and
                        // footer counts.
                        if (position == 0)
                        {
                            showingHot = true;
                            justAddedRecycler = (RecyclerView) getView().findViewById(R.id.justAddedRecyclerView);
                            justAddedRecycler.setVisibility(View.GONE);
                            hotRecycler = (RecyclerView) getView().findViewById(R.id.hotRecyclerView);
                            hotRecycler.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            showingHot = false;
                            justAddedRecycler = (RecyclerView) getView().findViewById(R.id.justAddedRecyclerView);

                            if (justAddedRecycler != null)
                            {
                                justAddedRecycler.setVisibility(View.VISIBLE);
                            }

                            hotRecycler = (RecyclerView) getView().findViewById(R.id.hotRecyclerView);

                            if (hotRecycler != null)
                            {
                                hotRecycler.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });

                // The category map is fetched on a worker thread, and the spinner is then filled
                // inside runOnUiThread, because views may only be changed on the UI thread.
                new Thread(() ->
                {
                    categoryMap = controller.networkController.getCategoryMap();

                    if (getView() != null)
                    {
                        Spinner categories = (Spinner) getView().findViewById(R.id.categoriesSpinner);

                        if (categories != null)
                        {
                            // Flattens the tree: each top category is followed by its
                            // subcategories, tagged "_sub" so CategoryAdapter can style and strip
                            // them. For a top category Home with a subcategory Kitchen, the list
                            // gains Home and Kitchen_sub, and categoryMap also gains a plain
                            // Kitchen entry carrying Kitchen's id.
                            ArrayList<CategoryHolder> allCategories = new ArrayList<>();

                            // The size is read once because the loop appends subcategory entries
                            // to categoryMap. Reading it live would also walk those appended
                            // entries as if they were top-level categories.
                            int size = categoryMap.size();
                            for (int i = 0; i < size; i++)
                            {
                                allCategories.add(categoryMap.get(i));
                                System.out.println("Main: " + categoryMap.get(i).categoryName);
                                JSONArray subs = categoryMap.get(i).subCategories;

                                for (int j = 0; j < subs.length(); j++)
                                {
                                    // A subcategory missing its name or id throws here and is
                                    // skipped; the rest still load.
                                    try
                                    {
                                        JSONObject sub = subs.getJSONObject(j);
                                        System.out.println("Sub: " + sub.getString("CategoryName"));
                                        allCategories.add(new CategoryHolder(sub.getString("CategoryName") + "_sub", sub.getInt("CategoryId"), new JSONArray()));
                                        categoryMap.add(new CategoryHolder(sub.getString("CategoryName"), sub.getInt("CategoryId"), new JSONArray()));
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // One slot more than the categories, so "All" can be placed last.
                            String[] categoryNames = new String[allCategories.size() + 1];
                            for (int i = 0; i < allCategories.size(); i++)
                            {
                                categoryNames[i] = allCategories.get(i).categoryName;
                            }

                            categoryNames[categoryNames.length - 1] = "All";

                            controller.runOnUiThread(() ->
                            {
                                CategoryAdapter categoryAdapter = new CategoryAdapter(getContext(), categoryNames, categoryMap);

                                categories.setAdapter(categoryAdapter);

                                // Selects "All" as the starting filter. The spinner's first
                                // selection callback then calls getDealsFiltered with it. Unless a
                                // category shares that name, no category id is sent.
                                categories.setSelection(categoryAdapter.getCount() - 1);

                                categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                                {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                                    {
                                        // The raw label, which still carries "_sub" for
                                        // subcategories; getDealsFiltered strips it.
                                        String category = categoryAdapter.getItem(position);
                                        curCategory = category;

                                        if (!firstLoad)
                                        {
                                            controller.masterProgBar.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            firstLoad = false;
                                        }

                                        getDealsFiltered(category);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent)
                                    {
                                    }
                                });
                            });
                        }
                    }
                }).start();

                // These metrics are set only once the sort spinner exists; item widths are later
                // computed from screenWidth.
                WindowManager wm = (WindowManager) controller.getSystemService(Context.WINDOW_SERVICE);

                if (wm != null)
                {
                    Display display = wm.getDefaultDisplay();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getMetrics(displayMetrics);
                    controller.screenWidth = displayMetrics.widthPixels;
                    controller.screenHeight = displayMetrics.heightPixels;
                    controller.screenDensity = displayMetrics.density;
                }
            }
        }
    }

    /**
     * Waits for the controller's saved deals and offers request to finish, then on the UI thread
     * attaches a two-column grid adapter to each recycler. It restores the saved scroll position,
     * shows the tab and category controls, and ends the refresh and progress indicators. The
     * callback returns null only to satisfy the Callable type.
     */
    public void showDealsPage()
    {
        controller.networkController.getSavedDealsAndOffers(() ->
        {
            controller.runOnUiThread(() ->
            {
                if (getView() != null)
                {
                    hotRecycler = getView().findViewById(R.id.hotRecyclerView);
                    justAddedRecycler = getView().findViewById(R.id.justAddedRecyclerView);

                    if (hotRecycler != null)
                    {
                        // The adapter keeps a reference to hotDeals itself, so items that
                        // loadMoreItems appends appear after notifyDataSetChanged.
                        hotAdapter = new RecyclerViewAdapter(hotDeals, controller);
                        hotRecycler.setAdapter(hotAdapter);
                        // The decoration is handed the adapter's own list so its size check can
                        // tell deal rows from the footer.
                        hotRecycler.addItemDecoration(new GridSpacingItemDecoration(hotAdapter.deals));

                        GridLayoutManager layoutManager = new GridLayoutManager(controller, 2);
                        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
                        {
                            @Override
                            public int getSpanSize(int position)
                            {
                                // Deal rows take one of the two columns and the footer takes both,
                                // so "load more" sits on its own line under the grid.
                                int type = hotAdapter.getItemViewType(position);

                                if (type == FOOTER)
                                {
                                    System.out.println("SPAN SIZE FOOTER");
                                    return 2;
                                }
                                else
                                {
                                    return 1;
                                }
                            }
                        });

                        hotRecycler.setLayoutManager(layoutManager);

                        // A saved position of 0 needs no scroll. Otherwise the hot list is
                        // scrolled and made the visible tab if it was the one showing when the
                        // page paused.
                        if (lastVisibleTab == 1 && lastVisiblePosition != 0)
                        {
                            if (hotRecycler.getLayoutManager() != null)
                            {
                                hotRecycler.getLayoutManager().scrollToPosition(lastVisiblePosition);
                                hotRecycler.setVisibility(View.VISIBLE);
                                justAddedRecycler.setVisibility(View.GONE);
                            }
                        }
                    }

                    if (justAddedRecycler != null)
                    {
                        justAddedAdapter = new RecyclerViewAdapter(justAddedDeals, controller);
                        justAddedRecycler.setAdapter(justAddedAdapter);
                        justAddedRecycler.addItemDecoration(new GridSpacingItemDecoration(justAddedAdapter.deals));

                        GridLayoutManager layoutManager = new GridLayoutManager(controller, 2);
                        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
                        {
                            @Override
                            public int getSpanSize(int position)
                            {
                                int type = justAddedAdapter.getItemViewType(position);

                                if (type == FOOTER)
                                {
                                    System.out.println("SPAN SIZE FOOTER");
                                    return 2;
                                }
                                else
                                {
                                    return 1;
                                }
                            }
                        });

                        justAddedRecycler.setLayoutManager(layoutManager);

                        // Same restore for the just-added tab, which onPause records as tab 0.
                        if (lastVisibleTab == 0 && lastVisiblePosition != 0)
                        {
                            if (hotRecycler.getLayoutManager() != null)
                            {
                                justAddedRecycler.getLayoutManager().scrollToPosition(lastVisiblePosition);
                                hotRecycler.setVisibility(View.GONE);
                                justAddedRecycler.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // The tab and category controls become visible only after data is attached;
                    // holiday mode hides the tabs.
                    if (getView() != null)
                    {
                        View tabContainer = getView().findViewById(R.id.tabContainer);

                        if (tabContainer != null)
                        {
                            tabContainer.setVisibility(View.VISIBLE);
                        }

                        View categoriesSpinner = getView().findViewById(R.id.categoriesSpinner);

                        if (categoriesSpinner != null)
                        {
                            categoriesSpinner.setVisibility(View.VISIBLE);
                        }
                    }

                    if (refreshLayout != null)
                    {
                        refreshLayout.setRefreshing(false);
                    }

                    // Clears the progress bar that init or a category change showed.
                    controller.removeMasterProgBar();
                }
            });

            return null;
        });
    }

    /**
     * Shows the supplied deals in the hot recycler, hides the tab switcher and keeps the category
     * spinner visible. Both hotDeals and allHot point to the same list, so while the hot tab is
     * selected the sizes match and getItemCount adds no footer: with 30 deals the count is 30.
     */
    public void showDealsPageHoliday(ArrayList<JSONObject> deals)
    {
        if (getView() != null)
        {
            View tabContainer = getView().findViewById(R.id.tabContainer);

            if (tabContainer != null)
            {
                tabContainer.setVisibility(View.GONE);
            }

            View categoriesSpinner = getView().findViewById(R.id.categoriesSpinner);

            if (categoriesSpinner != null)
            {
                categoriesSpinner.setVisibility(View.VISIBLE);
            }

            controller.networkController.getSavedDealsAndOffers(() ->
            {
                RecyclerView hotRecycler = getView().findViewById(R.id.hotRecyclerView);

                if (hotRecycler != null)
                {
                    // No span lookup or decoration is set in this mode, so every row, including
                    // any footer, fills one column.
                    hotDeals = allHot = deals;
                    hotRecycler.setLayoutManager(new GridLayoutManager(controller, 2));
                    hotRecycler.setAdapter(new RecyclerViewAdapter(deals, controller));
                }

                if (refreshLayout != null)
                {
                    refreshLayout.setRefreshing(false);
                }

                controller.removeMasterProgBar();
                return null;
            });
        }
    }

    // Get top deals from network call
    public ArrayList<JSONObject> getAllDeals()
    {
        // Each call starts with fresh lists. Two threads then fill them in parallel: sortBy=1
        // feeds the just-added lists and sortBy=0 feeds the hot lists. The joins below block the
        // caller until both finish, so this must run off the UI thread, as AllDealsTask does.
        justAddedDeals = new ArrayList<>();
        hotDeals = new ArrayList<>();

        allJustAdded = new ArrayList<>();
        allHot = new ArrayList<>();

        Thread justAdded = new Thread(() ->
        {
            try
            {
                String requestUrl = controller.cdnUrl + "GetAllDeals";
                String params = "?max=&sortBy=1&isShopper=" + controller.isShopper + "&toolbarversion=" + controller.appVersion;
                HttpsURLConnection httpConnection = controller.networkController.createHttpsUrlConnectionSimple(requestUrl + params);

                // With no connection, the user is offered a retry that starts a new AllDealsTask.
                // This thread then stops with the just-added lists empty.
                if (httpConnection == null)
                {
                    controller.showBadConnectionMessage(new Callable<Void>()
                    {
                        @Override
                        public Void call() throws Exception
                        {
                            task = new AllDealsTask();
                            task.execute();
                            return null;
                        }
                    });

                    return;
                }

                String response = controller.networkController.getResponseString(httpConnection);
                JSONArray dealArray;

                try
                {
                    dealArray = new JSONArray(response);

                    // Every deal goes into the full list; only the first currentMaxJustAdded also
                    // go into the shown list. With 120 deals and a cap of 50, allJustAdded holds
                    // 120 and justAddedDeals holds 50.
                    for (int i = 0; i < dealArray.length(); i++)
                    {
                        JSONObject dealObj = dealArray.getJSONObject(i);
                        allJustAdded.add(dealObj);

                        // A response that is not a JSON array, or an element that is not an
                        // object, ends parsing silently, keeping whatever was added before it.
                        if (justAddedDeals.size() < currentMaxJustAdded)
                        {
                            justAddedDeals.add(dealObj);
                        }
                    }
                }
                catch (JSONException e)
                {
                }
            }
            catch (Exception e)
            {
                System.err.println("Failed to get deals: " + e.getMessage());
                e.printStackTrace();
            }
        });

        controller.threads.add(justAdded);
        justAdded.start();

        Thread hot = new Thread(() ->
        {
            try
            {
                String requestUrl = controller.cdnUrl + "GetAllDeals";
                String params = "?max=&sortBy=0&isShopper=" + controller.isShopper + "&toolbarversion=" + controller.appVersion;
                HttpsURLConnection httpConnection = controller.networkController.createHttpsUrlConnectionSimple(requestUrl + params);
                String response = controller.networkController.getResponseString(httpConnection);
                JSONArray dealArray;

                try
                {
                    dealArray = new JSONArray(response);

                    for (int i = 0; i < dealArray.length(); i++)
                    {
                        JSONObject dealObj = dealArray.getJSONObject(i);
                        allHot.add(dealObj);

                        if (hotDeals.size() < currentMaxHot)
                        {
                            hotDeals.add(dealObj);
                        }
                    }
                }
                catch (JSONException e)
                {
                }
            }
            catch (Exception e)
            {
                System.err.println("Failed to get deals: " + e.getMessage());
                e.printStackTrace();
            }
        });

        controller.threads.add(hot);
        hot.start();

        // Both threads must finish before the caller sees the lists, so the join order does not
        // matter. An interrupt while waiting is only logged.
        try
        {
            hot.join();
            justAdded.join();
        }
        catch (Exception e)
        {
            System.err.println("Error getting deals: " + e.getMessage());
        }

        // The return value is the just-added list; showDealsPage reads the fields directly
        // instead.
        return justAddedDeals;
    }

    /**
     * Re-fetches both tabs for a category on a worker thread, one request after the other, and
     * then swaps in new adapters on the UI thread. The shown caps are kept.
     */
    public void getDealsFiltered(String category)
    {
        new Thread(() ->
        {
            try
            {
                // The id stays -1 when no category matches, for example for "All" or before
                // categoryMap loads. A non-positive id sends no CategoryId, so the full list is
                // fetched.
                int id = -1;

                if (categoryMap != null)
                {
                    for (int i = 0; i < categoryMap.size(); i++)
                    {
                        // The "_sub" tag is stripped before comparing, so "Kitchen_sub" matches
                        // the plain Kitchen entry that initDealsPage appended. The first match in
                        // list order wins.
                        if (categoryMap.get(i).categoryName.equals(category.replace("_sub", "")))
                        {
                            id = categoryMap.get(i).categoryId;
                            break;
                        }
                    }
                }

                String requestUrl = controller.cdnUrl + "GetAllDeals";
                String params = "?max=&sortBy=1&isShopper=" + controller.isShopper + "&toolbarversion=" + controller.appVersion;

                if (id > 0)
                {
                    params += "&CategoryId=" + id;
                }

                HttpsURLConnection httpConnection = controller.networkController.createHttpsUrlConnectionSimple(requestUrl + params);
                System.out.println(requestUrl + params);

                // The retry re-runs this method with the same category. Returning here skips the
                // closing progress-bar removal, which the retry path takes over.
                if (httpConnection == null)
                {
                    controller.showBadConnectionMessage(new Callable<Void>()
                    {
                        @Override
                        public Void call() throws Exception
                        {
                            getDealsFiltered(category);
                            return null;
                        }
                    });

                    return;
                }

                String response = controller.networkController.getResponseString(httpConnection);
                JSONArray dealArray;

                // The old lists are replaced only after the response parses as a JSON array. A
                // body that is not an array leaves the previous just-added deals in place.
                try
                {
                    dealArray = new JSONArray(response);
                    justAddedDeals = new ArrayList<>();
                    allJustAdded = new ArrayList<>();

                    for (int i = 0; i < dealArray.length(); i++)
                    {
                        JSONObject dealObj = dealArray.getJSONObject(i);
                        allJustAdded.add(dealObj);

                        if (justAddedDeals.size() < currentMaxJustAdded)
                        {
                            justAddedDeals.add(dealObj);
                        }
                    }
                }
                catch (JSONException e)
                {
                }

                // Same request with sortBy=0 for the hot tab. It uses the same rule: lists are
                // replaced only after a successful parse.
                String requestUrl2 = controller.cdnUrl + "GetAllDeals";
                String params2 = "?max=&sortBy=0&isShopper=" + controller.isShopper + "&toolbarversion=" + controller.appVersion;

                if (id > 0)
                {
                    params2 += "&CategoryId=" + id;
                }

                HttpsURLConnection httpConnection2 = controller.networkController.createHttpsUrlConnectionSimple(requestUrl2 + params2);
                String response2 = controller.networkController.getResponseString(httpConnection2);

                JSONArray dealArray2;

                try
                {
                    dealArray2 = new JSONArray(response2);
                    hotDeals = new ArrayList<>();
                    allHot = new ArrayList<>();

                    for (int i = 0; i < dealArray2.length(); i++)
                    {
                        JSONObject dealObj = dealArray2.getJSONObject(i);
                        allHot.add(dealObj);

                        if (hotDeals.size() < currentMaxHot)
                        {
                            hotDeals.add(dealObj);
                        }
                    }
                }
                catch (JSONException e)
                {
                }

                // New adapters are built instead of notifying the old ones, because the fields now
                // refer to new list objects the old adapters do not hold.
                controller.runOnUiThread(() ->
                {
                    hotAdapter = new RecyclerViewAdapter(hotDeals, controller);
                    hotRecycler.setAdapter(hotAdapter);

                    justAddedAdapter = new RecyclerViewAdapter(justAddedDeals, controller);
                    justAddedRecycler.setAdapter(justAddedAdapter);

                    if (refreshLayout != null)
                    {
                        refreshLayout.setRefreshing(false);
                    }

                    controller.removeMasterProgBar();
                });
            }
            catch (Exception e)
            {
                System.err.println("Failed to get deals: " + e.getMessage());
                e.printStackTrace();
            }

            // Reached when the fetch completes or throws partway, so the progress bar is cleared
            // even after an error.
            controller.removeMasterProgBar();
        }).start();
    }

    /**
     * Moves up to 50 more deals from the full list into the shown list of the tab that showingHot
     * selects, then redraws. With allHot at 120 and currentMaxHot at 50, the first click adds
     * items 50 to 99 and sets the cap to 100. The second adds 100 to 119 and sets it to 150. Now
     * both lists hold 120, so getItemCount drops the footer.
     */
    public void loadMoreItems()
    {
        if (showingHot)
        {
            // The loop stops at the first index past the end of the full list, so fewer than 50
            // may be added.
            for (int i = currentMaxHot; i < currentMaxHot + 50; i++)
            {
                if (i < allHot.size())
                {
                    hotDeals.add(allHot.get(i));
                }
                else
                {
                    break;
                }
            }

            // The cap grows by a full 50 even when fewer items were added.
            currentMaxHot += 50;
            // Each call adds another decoration over the same shown list. Because getItemOffsets
            // only rewrites layout params, the extra decorations set the same margins and widths
            // again.
            hotRecycler.addItemDecoration(new GridSpacingItemDecoration(hotDeals));
            hotAdapter.notifyDataSetChanged();
        }
        else
        {
            for (int i = currentMaxJustAdded; i < currentMaxJustAdded + 50; i++)
            {
                if (i < allJustAdded.size())
                {
                    justAddedDeals.add(allJustAdded.get(i));
                }
                else
                {
                    break;
                }
            }

            currentMaxJustAdded += 50;
            justAddedRecycler.addItemDecoration(new GridSpacingItemDecoration(justAddedDeals));
            justAddedAdapter.notifyDataSetChanged();
        }
    }

    // Inner class AsyncTask to load deals
    class AllDealsTask extends AsyncTask<String, String, String>
    {
        /**
         * Receives the just-added list from getAllDeals; onPostExecute does not read it.
         */
        private ArrayList<JSONObject> deals;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Runs on a background thread, so the joins in getAllDeals do not block the UI.
         */
        @Override
        protected String doInBackground(String... args)
        {
            deals = getAllDeals();
            return null;
        }

        /**
         * Runs on the UI thread after both fetches have finished, so showDealsPage sees filled
         * lists.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            showDealsPage();
        }
    }

    /**
     * Category spinner adapter. The closed spinner shows a bold label with the "_sub" tag removed
     * and three long names shortened. Dropdown rows tint subcategories with a separate background
     * colour.
     */
    class CategoryAdapter extends ArrayAdapter<String> implements SpinnerAdapter
    {
        private LayoutInflater inflater;
        private WeakReference<Context> context;
        private String[] allCategories;
        private ArrayList<CategoryHolder> categoryMap;

        CategoryAdapter(Context context, String[] allCategories, ArrayList<CategoryHolder> categoryMap)
        {
            // The labels array is also passed to ArrayAdapter, so getItem returns the raw labels,
            // tags included.
            super(context, R.layout.spinner_dropdown_item, allCategories);

            inflater = LayoutInflater.from(context);
            this.context = new WeakReference<>(context);
            this.allCategories = allCategories;
            this.categoryMap = categoryMap;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return handleView(position, convertView, parent, false);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return handleView(position, convertView, parent, true);
        }

        /**
         * The count is the full labels array, including the trailing "All".
         */
        @Override
        public int getCount()
        {
            return allCategories.length;
        }

        private View handleView(int position, View convertView, ViewGroup parent, boolean isDropDown)
        {
            if (isDropDown)
            {
                // The base class inflates or reuses the dropdown row and binds the raw label. The
                // text is then set again without the tag.
                TextView dropDownItem = (TextView) super.getDropDownView(position, convertView, parent);
                String text = allCategories[position];

                // Both branches set a background because dropdown rows are reused. A reused
                // subcategory row would otherwise keep its tint on a top-level entry.
                if (text.contains("_sub"))
                {
                    text = text.replace("_sub", "");
                    dropDownItem.setBackgroundColor(Color.parseColor("#E9F3FC"));
                }
                else
                {
                    dropDownItem.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                dropDownItem.setText(text);
                return dropDownItem;
            }
            else
            {
                // The closed-spinner row is inflated once and reused from convertView afterwards.
                View view = convertView;

                if (view == null)
                {
                    view = inflater.inflate(R.layout.spinner_alldeals_item, null, false);
                }

                String text = allCategories[position];

                if (text.contains("_sub"))
                {
                    text = text.replace("_sub", "");
                }

                TextView textView = view.findViewById(R.id.text);
                textView.setText(text);
                textView.setTypeface(null, Typeface.BOLD);

                // These checks compare the already stripped text, so a subcategory with one of
                // these names is shortened as well.
                if (textView.getText().toString().equals("Computers & Electronics"))
                {
                    textView.setText("Computers & Elec...");
                }

                if (textView.getText().toString().equals("Clothing & Accessories"))
                {
                    textView.setText("Clothing & Acces...");
                }

                if (textView.getText().toString().equals("Luggage & Handbags"))
                {
                    textView.setText("Luggage & Hand...");
                }

                return view;
            }
        }
    }

    /**
     * Grid adapter for one tab's shown deals. Each deal row is bound with its text, price and
     * image, plus a star and tap handler that are wired on a worker thread. A footer row at the
     * end calls loadMoreItems.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>
    {
        private ArrayList<JSONObject> deals;
        private FragmentController controller;

        public RecyclerViewAdapter(ArrayList<JSONObject> deals, FragmentController controller)
        {
            this.deals = deals;
            this.controller = controller;
        }

        /**
         * A null list gives no rows. An empty list gives one row, which getItemViewType reports as
         * the footer because position 0 equals size 0. Otherwise one footer row is added when the
         * selected tab still has hidden deals: on the hot tab with 50 of 120 shown, the count is
         * 51.
         */
        @Override
        public int getItemCount()
        {
            if (deals == null)
            {
                return 0;
            }
            else if (deals.size() == 0)
            {
                return 1;
            }
            else
            {
                // This checks the lists of whichever tab showingHot selects, not this adapter's
                // own list, so both adapters follow the currently selected tab.
                if ((showingHot && hotDeals.size() < allHot.size()) || (!showingHot && justAddedDeals.size() < allJustAdded.size()))
                {
                    return deals.size() + 1;
                }
                else
                {
                    return deals.size();
                }
            }
        }

        /**
         * Only the position just past the last deal is the footer; every other position is an
         * ordinary deal row.
         */
        @Override
        public int getItemViewType(int position)
        {
            if (position == deals.size())
            {
                System.out.println("FOOTER RETURNED");
                return FOOTER;
            }
            else
            {
                return 0;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The footer uses its own small layout, and its holder wires the load-more click in
            // its constructor.
            if (viewType == FOOTER)
            {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.load_more_text, parent, false);

                return new FooterViewHolder(v);
            }

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.top_deal_layout, parent, false);

            return new ViewHolder(v);
        }

        // Replaces the contents of a view
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position)
        {
            // Footer rows carry no data; their click handler was attached when the holder was
            // created.
            if (holder instanceof FooterViewHolder)
            {
                // Do nothing
            }
            else
            {
                try
                {
                    // CreatedDateUTC, TodayOnly, OfferName and RetailerName are read with
                    // getString or getBoolean, which throw when the key is missing. That skips the
                    // rest of the binding for the row, including its tap handler.
                    final JSONObject deal = deals.get(position);
                    String timeCreated = deal.getString("CreatedDateUTC");
                    boolean todayOnly = deal.getBoolean("TodayOnly");
                    System.out.println(todayOnly);

                    // A today-only deal shows its badge instead of the age text; other deals show
                    // the time since creation.
                    if (!todayOnly)
                    {
                        controller.inflationController.setTimeText(holder.timeSinceCreatedText, timeCreated, controller.dateFormat);
                        holder.timeSinceCreatedText.setVisibility(View.VISIBLE);
                        holder.todayOnlyText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (holder.timeSinceCreatedText != null)
                        {
                            holder.timeSinceCreatedText.setVisibility(View.GONE);
                        }

                        System.out.println("SET VISIBLE");

                        if (holder.todayOnlyText != null)
                        {
                            holder.todayOnlyText.setVisibility(View.VISIBLE);
                        }
                    }

                    if (holder.dealImage != null)
                    {
                        // The stored image URL is treated as scheme-relative, so "https:" is
                        // prefixed before loading.
                        String imageUrl = "https:" + deal.getString("ImageUrl");
                        controller.inflationController.getImageURL(imageUrl, holder.dealImage);
                    }

                    String linkName = deal.getString("OfferName");

                    if (linkName != null && holder.linkText != null)
                    {
                        holder.linkText.setText(linkName);
                    }

                    String storeNameStr = deal.getString("RetailerName");

                    if (storeNameStr != null && holder.storeName != null)
                    {
                        holder.storeName.setText(storeNameStr);
                    }

                    if (deal.has("OfferPrice") && holder.dealPrice != null)
                    {
                        String price = deal.getString("OfferPrice");

                        // Prices at or above one dollar are rounded to whole dollars: "$12.49"
                        // shows as "$12" and "$12.50" as "$13". "$0.99" is left as is. Text that
                        // does not parse once "$" is removed, such as "$1,299.00" with its comma,
                        // throws NumberFormatException and is shown unchanged.
                        if (price.contains("$"))
                        {
                            try
                            {
                                float v = Float.valueOf(price.replace("$", ""));

                                if (v >= 1.0)
                                {
                                    price = "$" + Math.round(v);
                                }
                            }
                            catch (NumberFormatException e)
                            {
                                // Do nothing
                            }
                        }

                        holder.dealPrice.setText(price);
                    }

                    // getString turns a JSON null into the text "null", so that text is excluded
                    // as well as a missing key. The original price is drawn with a strike-through.
                    if (deal.has("OfferOriginalPrice") && !deal.getString("OfferOriginalPrice").equals("null") && holder.originalPrice != null)
                    {
                        holder.originalPrice.setVisibility(View.VISIBLE);
                        holder.originalPrice.setText(deal.getString("OfferOriginalPrice"));
                        holder.originalPrice.setPaintFlags(holder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    // Retailer details and the tap handler are set up on a separate thread for
                    // each bind. RedirectUrl and RetailerID are read first; if either is missing,
                    // the exception skips the star and the tap handler.
                    Thread container = new Thread(() ->
                    {
                        try
                        {
                            deal.getString("RedirectUrl");
                            int retailerID = deal.getInt("RetailerID");

                            // Uses retailer details embedded in the deal when present. Otherwise
                            // it looks the retailer up by id below.
                            if (deal.has("RetailerInfo") && holder.starView != null)
                            {
                                Retailer retailer = controller.parseRetailer(deal.getJSONObject("RetailerInfo"), controller);
                                Offer offer = controller.parseOffer(deal, retailer);

                                controller.inflationController.setSavedOfferImage(offer, holder.starView, null, null, null, null);

                                // When the TwoFactorEnabled preference is set, the star is hidden
                                // again after setSavedOfferImage has set it. The change is posted
                                // to the UI thread.
                                if (PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).getBoolean("TwoFactorEnabled", false))
                                {
                                    controller.runOnUiThread(() ->
                                    {
                                        holder.starView.setVisibility(View.GONE);
                                    });
                                }

                                // Opens the deal on finger lift, reading the id from "OfferID" or,
                                // failing that, "OfferId".
                                holder.dealContent.setOnTouchListener((view, motionEvent) ->
                                {
                                    switch (motionEvent.getAction())
                                    {
                                        case MotionEvent.ACTION_UP:
                                        {
                                            try
                                            {
                                                if (deal.has("OfferID"))
                                                {
                                                    controller.initDeal(deal.getString("OfferID"));
                                                }
                                                else
                                                {
                                                    controller.initDeal(deal.getString("OfferId"));
                                                }

                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }

                                            // performClick is called so a view whose touch events
                                            // are all consumed still reports a click to
                                            // accessibility services.
                                            view.performClick();
                                            break;
                                        }
                                    }

                                    // Returning true consumes every touch event on the row, not
                                    // only the lift.
                                    return true;
                                });
                            }
                            else if (holder.starView != null)
                            {
                                // Without embedded info the retailer is fetched by id. The
                                // callback reads the result from the controller's shared
                                // univRetailerReturn field and then repeats the star and tap setup
                                // above.
                                controller.getRetailer(retailerID, () ->
                                {
                                    Retailer retailer = controller.univRetailerReturn;
                                    Offer offer = controller.parseOffer(deal, retailer);

                                    controller.inflationController.setSavedOfferImage(offer, holder.starView, null, null, null, null);

                                    if (PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).getBoolean("TwoFactorEnabled", false))
                                    {
                                        controller.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                holder.starView.setVisibility(View.GONE);
                                            }
                                        });
                                    }

                                    holder.dealContent.setOnTouchListener((view, motionEvent) ->
                                    {
                                        switch (motionEvent.getAction())
                                        {
                                            case MotionEvent.ACTION_UP:
                                            {
                                                try
                                                {
                                                    if (deal.has("OfferID"))
                                                    {
                                                        controller.initDeal(deal.getString("OfferID"));
                                                    }
                                                    else
                                                    {
                                                        controller.initDeal(deal.getString("OfferId"));
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }

                                                view.performClick();
                                                break;
                                            }
                                        }

                                        return true;
                                    });

                                    return null;
                                });
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    });

                    container.start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Footer row holder. It subclasses ViewHolder so the adapter can return it as its holder
         * type. Clicking it pages the selected tab through loadMoreItems.
         */
        public class FooterViewHolder extends ViewHolder
        {
            public FooterViewHolder(View view)
            {
                super(view);

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        loadMoreItems();
                    }
                });
            }
        }

        // Holds the views of a single deal item
        class ViewHolder extends RecyclerView.ViewHolder
        {
            // Basic deal fields
            TextView timeSinceCreatedText;
            View todayOnlyText;
            ImageView dealImage;
            TextView linkText;
            TextView storeName;
            TextView dealPrice;
            TextView originalPrice;

            ImageView starView;
            View dealContent;

            /**
             * Each lookup can come back null when the inflated layout lacks that id, which is why
             * the binding code checks the fields before use.
             */
            ViewHolder(View view)
            {
                super(view);

                timeSinceCreatedText = view.findViewById(R.id.timeSinceCreatedText);
                todayOnlyText = view.findViewById(R.id.todayOnly);
                dealImage = view.findViewById(R.id.dealImage);
                linkText = view.findViewById(R.id.linkText);
                storeName = view.findViewById(R.id.storeName);
                dealPrice = view.findViewById(R.id.dealPrice);
                originalPrice = view.findViewById(R.id.originalPrice);
                starView = view.findViewById(R.id.dealStar);
                dealContent = view.findViewById(R.id.dealContent);
            }
        }
    }

    /**
     * Spaces grid items by writing margins and a width into each child's layout params, rather
     * than by filling outRect. Deal rows get half the screen width minus 40 pixels. With
     * screenWidth 1080 each is 500 pixels wide, or 520 with its 10-pixel side margins, so two fit
     * in 1040.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration
    {
        /**
         * Usually the same list object the adapter shows, so its size follows items appended by
         * loadMoreItems.
         */
        ArrayList<JSONObject> list;

        public GridSpacingItemDecoration(ArrayList<JSONObject> list)
        {
            this.list = list;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();

            params.leftMargin = 10;
            params.rightMargin = 10;
            params.topMargin = 15;
            params.bottomMargin = 15;

            // Positions below the list size are deal rows; the footer at position list.size()
            // keeps the width from its own layout so it can span both columns.
            if (parent.getChildAdapterPosition(view) < list.size())
            {
                params.width = (controller.screenWidth / 2) - 40;
            }

            // The edited params are set back on the view so the new margins and width take effect
            // on the next layout pass.
            view.setLayoutParams(params);
        }
    }
}
