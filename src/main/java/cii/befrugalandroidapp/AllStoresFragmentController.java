/*
 * Shows every store in an alphabet-indexed fast-scroll list, with a horizontal strip of category
 * chips above it and a spinner that switches between alphabetical and cash-back order. On start,
 * when nothing is displayed yet, initStoresPage loads category names on a worker thread. It gets
 * the full retailer list through getAllRetailers, which uses a copy cached in SharedPreferences
 * for up to 180 minutes and otherwise downloads it in getAllStores. Tapping a chip loads that
 * category's retailers on a worker thread, and tapping the selected chip goes back to the full
 * list. The retailer lists, the sort flag and the saved scroll position are fields shared by these
 * paths, and view changes are posted through controller.runOnUiThread.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllStoresFragmentController extends MainFragment{
    LayoutInflater inflater;
    /**
     * Looked up again in every showStores call; it stays null until the first list is shown, hence
     * the null checks elsewhere.
     */
    private IndexFastScrollRecyclerView recyclerView;
    /**
     * Filled on a worker thread in initStoresPage and read again whenever the chip strip is
     * rebuilt after a tap.
     */
    private ArrayList<String> categories = new ArrayList<>();
    /**
     * An empty string means no category is selected.
     */
    private String selectedCategory = "";
    /**
     * True while cash-back order is active; it decides whether letter markers are added and
     * whether the index bar is shown.
     */
    private boolean currentSortCB = false;
    /**
     * The list last handed to showStores; the spinner listener edits it in place, and an empty
     * list makes onStart reload the page.
     */
    private ArrayList<Retailer> currentRetailers = new ArrayList<>();
    /**
     * The full store list, replaced by getAllRetailers and getAllStores; showStores can make
     * currentRetailers point to this same object.
     */
    private ArrayList<Retailer> retailers = new ArrayList<>();
    /**
     * Set in onPause and used once by showStores to restore the scroll position; zero means there
     * is nothing to restore.
     */
    int lastVisiblePosition = 0;


    /**
     * Used when the framework recreates the fragment; controller and inflater stay unset then,
     * which is why onStart and onResume check controller for null.
     */
    public AllStoresFragmentController(){

    }
    /**
     * Layout and tag go to the superclass and are also stored here; setAsBaseTag makes this page
     * the controller's base page.
     */
    public AllStoresFragmentController(FragmentController controller, boolean setAsBaseTag){
        super(R.layout.store_list_view, "AllStores", controller);
        this.controller = controller;
        inflater = (LayoutInflater) controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = R.layout.store_list_view;
        this.tag = "AllStores";
        if(setAsBaseTag){
            controller.baseTag = tag;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(recyclerView != null){
            if(recyclerView.getLayoutManager() != null){
                // The cast holds because showStores always installs a LinearLayoutManager.
                lastVisiblePosition =((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
        }

    }
    public void onResume(){
        super.onResume();
        if(controller != null){
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }

    }
    public void onStart(){
        super.onStart();
        if(controller != null){
            // Page navigation is recorded before the reload check, so it happens on every start,
            // not only the first.
            controller.prevPage = controller.currentPage;
            controller.currentPage = tag;
            // A list still held from an earlier start is reused instead of being loaded again.
            if(currentRetailers == null || currentRetailers.size() == 0){
                initStoresPage();
            }

        }
    }
    /**
     * Fills the chip strip and the store list, and wires the sort spinner only once the retailers
     * are available.
     */
    private void initStoresPage() {
        LinearLayout categoryLayout = controller.findViewById(R.id.categoriesPicker);
        // Category names come from the network, so they are fetched off the UI thread; the clear
        // is posted before any chip is added, and posted tasks run in order, so new chips are not
        // wiped.
        new Thread(()->{
            categories = controller.networkController.getAllCategories();
            controller.runOnUiThread(() -> { if (categoryLayout != null) categoryLayout.removeAllViews(); });
            for(int i=0; i<categories.size(); i++){
                addCategoryItem(categoryLayout, categories.get(i));
            }
        }).start();
        // Needs the fragment's view, which exists by the time onStart runs.
        final Spinner sort = (Spinner) getView().findViewById(R.id.sort);
        if(recyclerView != null){
            recyclerView.setIndexBarVisibility(false);
        }
        // The callback runs on the calling thread when the cache is used and on getAllStores'
        // worker thread otherwise, so all view work inside it is posted to the UI thread.
        getAllRetailers(currentSortCB, ()->{
            controller.runOnUiThread(() -> {
                String[] sorts = {"Alphabetical", "Cash Back"};
                SortAdapter adapter = new SortAdapter(controller, sorts, "Stores");
                if(sort != null){
                    sort.setAdapter(adapter);
                    sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                       @Override
                                                       public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                                           adapter.setSelected(position);
                                                           // Position 1 is "Cash Back": letter markers are
                                                           // stripped first so they are not ranked among real
                                                           // stores, and the index bar is hidden because the
                                                           // order is no longer by letter.
                                                           if(sort.getSelectedItemPosition() == 1){
                                                               for(int i=0; i<currentRetailers.size(); i++){
                                                                   if(currentRetailers.get(i).getStoreName().contains("!!!")){
                                                                       currentRetailers.remove(i);
                                                                       // Stepping back re-checks the slot the next element
                                                                       // slid into; without it, two adjacent markers would
                                                                       // leave one behind.
                                                                       i--;
                                                                   }
                                                               }
                                                               showStores(controller.sortRetailersByCB(currentRetailers), false);
                                                               currentSortCB = true;
                                                               if(recyclerView != null){
                                                                   recyclerView.setIndexBarVisibility(false);
                                                               }
                                                           } else {
                                                               // Markers already in the list are removed before 27
                                                               // fresh ones are added, so switching back and forth
                                                               // never piles up duplicates.
                                                               for(int i=0; i<currentRetailers.size(); i++){
                                                                   if(currentRetailers.get(i).getStoreName().contains("!!!")){
                                                                       currentRetailers.remove(i);
                                                                       i--;
                                                                   }
                                                               }
                                                               // One marker retailer per letter plus "#", each
                                                               // named with "!!!" so the removal loops can find
                                                               // them.
                                                               String[] alphabetNames = {
                                                                       "A !!!", "B !!!", "C !!!", "D !!!", "E !!!", "F !!!",
                                                                       "G !!!", "H !!!", "I !!!", "J !!!", "K !!!", "L !!!",
                                                                       "M !!!", "N !!!", "O !!!", "P !!!", "Q !!!", "R !!!",
                                                                       "S !!!", "T !!!", "U !!!", "V !!!", "W !!!", "X !!!",
                                                                       "Y !!!", "Z !!!", "# !!!"};
                                                               // 27 equals the length of alphabetNames.
                                                               for(int i=0; i<27; i++){
                                                                   Retailer ret = new Retailer();
                                                                   ret.setName(alphabetNames[i]);
                                                                   currentRetailers.add(ret);
                                                               }
                                                               showStores(controller.sortRetailersAlphabetical(currentRetailers), true);
                                                               currentSortCB = false;
                                                               if(recyclerView != null){
                                                                   recyclerView.setIndexBarVisibility(true);
                                                               }
                                                           }
                                                       }

                                                       @Override
                                                       public void onNothingSelected(AdapterView<?> adapterView) {

                                                       }
                                                   });
                    // Starts the spinner on Alphabetical.
                    sort.setSelection(0);
                }
                // showStores makes currentRetailers refer to this same list, so later spinner
                // edits change retailers too.
                showStores(retailers, true);
            });
            return null;
        });

    }

    /**
     * Inflation may run on the worker thread from initStoresPage; only attaching the chip and its
     * listener is posted to the UI thread.
     */
    private void addCategoryItem(LinearLayout categoryLayout, String category){
        TextView categoryView = (TextView) inflater.inflate(R.layout.category_item, categoryLayout, false);
        categoryView.setText(category);
        controller.runOnUiThread(()-> {
            if(categoryLayout != null){
                categoryLayout.addView(categoryView);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) categoryView.getLayoutParams();
                // Margins are raw pixels, not scaled by density.
                layoutParams.leftMargin = 10;
                layoutParams.rightMargin = 10;
                categoryView.setLayoutParams(layoutParams);
                categoryView.setOnTouchListener((view, event) -> {
                    // On lift, the strip is rebuilt in the original category order with the tapped
                    // name drawn as selected, then that category's stores load on a new thread.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        selectedCategory = categoryView.getText().toString();
                        categoryLayout.removeAllViews();
                        for (int i = 0; i < categories.size(); i++) {
                            if (!categories.get(i).equals(selectedCategory)) {
                                addCategoryItem(categoryLayout, categories.get(i));
                            } else {
                                addSelectedCategoryItem(categoryLayout, categories.get(i));
                            }
                        }

                        new Thread(() -> {
                            showCategoryRetailers(categoryView.getText().toString());
                        }).start();
                    }
                    // Runs for every touch event, not only ACTION_UP, and returning true consumes
                    // the whole gesture.
                    view.performClick();
                    return true;
                });
            }
        });
    }

    /**
     * Runs on a worker thread. The local list shadows the field, so the full list in retailers
     * stays intact for when the selection is cleared. The current sort mode decides between
     * stripping markers and sorting by cash back, or adding 27 letter markers and sorting
     * alphabetically.
     */
    private ArrayList<Retailer> showCategoryRetailers(String category){
        ArrayList<Retailer> retailers = controller.networkController.getSubCategoryRetailers(category);

        if(currentSortCB){
            for(int i=0; i<retailers.size(); i++){
                if(retailers.get(i).getStoreName().contains("!!!")){
                    retailers.remove(i);
                    i--;
                }
            }
            retailers = controller.sortRetailersByCB(retailers);
        } else {
            String[] alphabetNames = {
                    "A !!!", "B !!!", "C !!!", "D !!!", "E !!!", "F !!!",
                    "G !!!", "H !!!", "I !!!", "J !!!", "K !!!", "L !!!",
                    "M !!!", "N !!!", "O !!!", "P !!!", "Q !!!", "R !!!",
                    "S !!!", "T !!!", "U !!!", "V !!!", "W !!!", "X !!!",
                    "Y !!!", "Z !!!", "# !!!"};
            for(int i=0; i<27; i++){
                Retailer ret = new Retailer();
                ret.setName(alphabetNames[i]);
                retailers.add(ret);
            }
            retailers = controller.sortRetailersAlphabetical(retailers);
        }

        // A lambda may only capture an effectively final variable, and retailers is reassigned
        // above.
        ArrayList<Retailer> retailerList = retailers;
        controller.runOnUiThread(()->{
            showStores(retailerList, !currentSortCB);
            //Dismiss loading circle
            controller.removeMasterProgBar();
        });

        return retailers;
    }
    /**
     * Builds the chip in selected style; once laid out, the strip scrolls to centre it. Tapping it
     * clears the selection, rebuilds plain chips and shows the full list again.
     */
    private void addSelectedCategoryItem(LinearLayout categoryLayout, String category){
        TextView categoryView = (TextView) inflater.inflate(R.layout.category_item, categoryLayout, false);
        categoryView.setBackground(controller.getDrawable(R.drawable.category_item_background_selected));
        categoryView.setText(category);
        categoryView.setTextColor(Color.WHITE);
        controller.runOnUiThread(()->{
            categoryLayout.addView(categoryView);
            categoryView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the centring runs only after the first layout, when
                    // getLeft and getWidth hold real values.
                    categoryView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    HorizontalScrollView scrollView = controller.findViewById(R.id.categoriesScroll);
                    scrollViewToCenter(scrollView, categoryView);
                }
            });
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) categoryView.getLayoutParams();
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            categoryView.setLayoutParams(layoutParams);
            categoryView.setOnTouchListener((view, event) -> {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    selectedCategory = "";
                    categoryLayout.removeAllViews();
                    for(int i=0; i<categories.size(); i++){
                        addCategoryItem(categoryLayout, categories.get(i));
                    }

                    // Re-sorts the full list in the current mode; the list comes from the cache
                    // when that is under 180 minutes old.
                    getAllRetailers(currentSortCB, () -> {
                        controller.runOnUiThread(() ->{
                            showStores(retailers, !currentSortCB);
                        });
                        return null;
                    });

                }
                // Returns true without calling performClick, unlike the unselected chip.
                return true;
            });
        });
    }
    private void scrollViewToCenter(HorizontalScrollView scrollView, View viewToScrollTo){
        // Treats the strip as spanning the screen width, which is measured and stored in the
        // controller the first time it is needed.
        if(controller.screenWidth <= 0){
            WindowManager window = (WindowManager) controller.getSystemService(Context.WINDOW_SERVICE);
            if(window != null){
                Display display = window.getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                controller.screenWidth = displayMetrics.widthPixels;
                controller.screenHeight = displayMetrics.heightPixels;
                controller.screenDensity = displayMetrics.density;
            }
        }

        // Example: screen 1080 px, chip left 900 px and width 200 px gives 900 - 540 + 100 = 460,
        // putting the chip's centre at 1000 = 460 + 540, the middle of the screen; smoothScrollTo
        // keeps negative or too-large targets within the scroll range.
        int newLeft = (viewToScrollTo.getLeft() - (controller.screenWidth / 2)) + (viewToScrollTo.getWidth() / 2);
        scrollView.smoothScrollTo(newLeft, 0);
    }
    /**
     * Writes only on API 28 and above; on older versions no time is stored, so getCachedStores
     * returns null and every load goes to the network. The JSON and the time string are kept under
     * the two keys getCachedStores reads back, and apply writes them asynchronously.
     */
    private void cacheStores(ArrayList<Retailer> currentRetailers) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
            SharedPreferences.Editor editor = sp.edit();
            String storesJson = new Gson().toJson(currentRetailers);
            String dateStr = controller.dateFormat.format(Calendar.getInstance().getTime());
            editor.putString("AllStores", storesJson);
            editor.putString("AllStoresCacheTime", dateStr);
            editor.apply();
        }
    }

    /**
     * Returns null when no time is stored, when the cache is 180 minutes old or more, when the
     * JSON is missing, or when parsing fails. Example: a cache written 179 minutes ago is reused;
     * at 180 minutes it is fetched again.
     */
    private ArrayList<Retailer> getCachedStores() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
        String cacheDateStr = sp.getString("AllStoresCacheTime", "");
        if(cacheDateStr.isEmpty()){
            return null;
        } else {
            Calendar cacheDate = Calendar.getInstance();
            try {
                cacheDate.setTime(controller.dateFormat.parse(cacheDateStr));
                long diff = Calendar.getInstance().getTimeInMillis() - cacheDate.getTimeInMillis();
                long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                if(diffMinutes < 180){
                    Gson deserializer = new Gson();
                    String serializedRetailers = sp.getString("AllStores", "");
                    if(serializedRetailers.isEmpty()){
                        return null;
                    } else {
                        Type retailerArrayType = new TypeToken<List<Retailer>>() {}.getType();
                        List<Retailer> cachedRetailerList = deserializer.fromJson(serializedRetailers, retailerArrayType);
                        // Gson builds an ArrayList for a List target, so the cast holds.
                        return (ArrayList<Retailer>) cachedRetailerList;
                    }
                } else {
                    return null;
                }
            } catch (Exception ex){
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * The currentSortCB parameter hides the field of that name. On a cache hit the list is sorted
     * and the callback runs on this thread before returning; otherwise getAllStores fills
     * retailers on a worker thread, and sorting and the callback run there.
     */
    public void getAllRetailers(boolean currentSortCB, Callable<Void> callable){
        try {
                retailers = getCachedStores();
                if(retailers == null){
                    getAllStores(()->{
                        if(!currentSortCB){
                            retailers = controller.sortRetailersAlphabetical(retailers);
                        } else {
                            retailers = controller.sortRetailersByCB(retailers);
                        }
                        callable.call();
                        return null;
                    });
                } else {
                    if(!currentSortCB){
                        retailers = controller.sortRetailersAlphabetical(retailers);
                    } else {
                        retailers = controller.sortRetailersByCB(retailers);
                    }
                    callable.call();
                }


        } catch (Exception e) {
            // Catches only the cache path; an exception from the callback on the network path
            // lands in getAllStores' catch and brings up its retry prompt.
            e.printStackTrace();
        }


    }
    /**
     * Downloads on a new thread. A null connection or any exception, such as a missing JSON key,
     * shows the bad-connection message, whose retry calls this method again with the same
     * callback.
     */
    private void getAllStores(Callable<Void> callback) {
        new Thread(()->{
            try {
                String url = controller.cdnUrl + "GetAllStores";
                String requestUrl = url + "?isShopper=" + controller.isShopper;
                HttpsURLConnection con = controller.networkController.createHttpsUrlConnectionSimple(requestUrl);
                if(con == null) {
                    controller.showBadConnectionMessage(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            getAllStores(callback);
                            return null;
                        }
                    });
                } else {
                    String response = controller.networkController.getResponseString(con);
                    JSONArray storesArray = new JSONArray(response);
                    // The field is replaced before parsing, so each successful download yields a
                    // new list.
                    retailers = new ArrayList<>();
                    for(int i=0; i<storesArray.length(); i++) {
                        JSONObject jStore = storesArray.getJSONObject(i);
                        // Entries whose RetailerID equals the controller's configured ID are left
                        // out.
                        if(jStore.getInt("RetailerID") != controller.amazonId) {
                            Retailer ret = new Retailer(jStore.getString("RetailerName"));
                            ret.setRetailerId(jStore.getInt("RetailerID"));
                            ret.setCouponCount(jStore.getInt("CouponCount"));
                            String cashbackRate = jStore.getString("CashbackRate");
                            // Example: "Up to 5% Cash Back" becomes "up to 5% " with its trailing
                            // space kept; rates without "Up to" are stored unchanged.
                            if(cashbackRate.contains("Up to")){
                                cashbackRate = cashbackRate.replace("Cash Back", "");
                                cashbackRate = cashbackRate.replace("Up to", "up to");
                            }
                            ret.setCashbackRate(cashbackRate);
                            ret.setLogoUrl(jStore.getString("ImgUrl"));
                            ret.setRedirectUrl(controller.networkController.getRetailerRedirectURL(ret.getRetailerId()));
                            ret.setInternalName(jStore.getString("InternalName"));
                            retailers.add(ret);
                        }
                    }
                    // Cached before the callback, so a load within the next 180 minutes can skip
                    // the network.
                    cacheStores(retailers);
                    callback.call();
                }
            } catch (Exception ex){
                System.err.println("Failed to get featured stores: "+ ex.getMessage());
                ex.printStackTrace();
                controller.showBadConnectionMessage(() -> {
                    getAllStores(callback);
                    return null;
                });
            }
        }).start();
    }

    /**
     * Runs on the UI thread. Each call builds a new adapter and layout manager, which resets the
     * scroll, so the position saved in onPause is restored afterwards; the progress bar is hidden
     * even when the recycler view is missing.
     */
    private void showStores(ArrayList<Retailer> retailers, boolean showIndexBars) {
        controller.runOnUiThread(()-> {
            // Stores the reference, not a copy.
            currentRetailers = retailers;
            recyclerView = (IndexFastScrollRecyclerView) controller.findViewById(R.id.fast_scroller_recycler);
            RecyclerViewAdapter adapter = new RecyclerViewAdapter(retailers, controller);
            if(recyclerView != null) {
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(controller));
                recyclerView.setIndexTextSize(14); // index text size
                recyclerView.setIndexBarColor("#FFFFFF"); // index background color
                recyclerView.setIndexBarCornerRadius(0); // index corner radius
                recyclerView.setIndexBarTransparentValue((float) 0.4); // index transparency
                recyclerView.setIndexbarMargin(0); // index margin
                recyclerView.setIndexbarWidth(40); // index width
                recyclerView.setPreviewPadding(0); // preview padding
                recyclerView.setIndexBarTextColor("#2196F3"); // index text color
                recyclerView.setPreviewTextSize(60); // preview text size
                recyclerView.setPreviewColor("#DDDDDD"); // preview background color
                recyclerView.setPreviewTextColor("#2196F3"); // preview text color
                recyclerView.setPreviewTransparentValue(1f); // preview transparency

                //For Index Bar Setting below
                recyclerView.setIndexBarVisibility(showIndexBars); // hide or show index
                recyclerView.setIndexBarStrokeVisibility(false); // set index stroke visibility
                recyclerView.setVisibility(View.VISIBLE);
                // The Handler binds to the UI thread's looper because this runs inside
                // runOnUiThread; the 200 ms delay gives the new adapter time to lay out.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(lastVisiblePosition != 0 && recyclerView.getLayoutManager() != null){
                            // Scrolls five items past the saved one when that many exist: saved 20
                            // of 100 items goes to 25, while saved 98 of 100 stays at 98.
                            if(lastVisiblePosition + 5 < adapter.getItemCount()){
                                recyclerView.getLayoutManager().scrollToPosition(lastVisiblePosition + 5);
                            } else {
                                recyclerView.getLayoutManager().scrollToPosition(lastVisiblePosition);
                            }
                            // Cleared so later calls do not scroll again.
                            lastVisiblePosition = 0;
                        }
                    }
                }, 200);

            }
            controller.masterProgBar.setVisibility(View.GONE);
        });
    }
}
