/*
 * Shows one retailer category as a fragment with a banner, title, subcategory spinner, sort
 * spinner and alphabet-indexed retailer list. onStart launches LoadSubcategoryAsyncTask when no
 * retailers are held; its onPostExecute fills both spinners and wires their selection listeners.
 * Each selection starts a LoadRetailersAsyncTask for the chosen subcategory or, on the last
 * spinner row, the whole category. That task reads retailers from a SharedPreferences cache under
 * two hours old or from the GetCategoryRetailers web service, sorts them alphabetically with
 * per-letter marker entries or by cash back, and hands them to showStores. onPause saves the
 * scroll position that showStores restores.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndividualCategoryFragmentController extends MainFragment {

    /**
     * Guards the three loading flags below; each write takes the lock on its own, so setting two
     * flags is not one atomic step.
     */
    final Object synchronizedLock = new Object();

    /**
     * Each flag is cleared in its task's onPreExecute and set in its onPostExecute; the
     * subcategory and banner flags are set only once the sort spinner is found, while
     * isRetailersListLoaded is set before the view is checked.
     */
    boolean isRetailersListLoaded = false;
    boolean isSubcategoriesLoaded = false;
    boolean isBannerLoaded = false;

    /**
     * Passed with the category to the subcategory task in onStart; the spinner preselects the
     * entry equal to it, or the last (whole-category) entry when none matches.
     */
    String subCategory = "";

    /**
     * Last list produced by a retailer load or handed to showStores; onStart starts a new load
     * only when this is null or empty, so a fragment that comes back still holding retailers keeps
     * them.
     */
    private ArrayList<Retailer> currentRetailers = new ArrayList<>();
    /**
     * Adapter position saved in onPause and scrolled back to by showStores; 0 means there is
     * nothing to restore.
     */
    int lastVisiblePosition = 0;

    /**
     * Result of the GetSubCategories call: the spinner entries, plus the category name used for
     * the title, the drop-down label and the whole-category load; categoryName stays null only
     * when no connection could be made.
     */
    class SubCategoriesData {
        ArrayList<String> subCategories = new ArrayList<>();
        String categoryName;
    }

    /**
     * Runs an asynchronous task which loads the subcategories of the category referred by the
     * "category" string. After loading the subcategories, the method loads all the retailers of the
     * same category and orders them alphabetically and displays it on screen
     */
    class LoadSubcategoryAsyncTask extends AsyncTask<String, Void, Void> {

        private String name="", sub = "";
        /**
         * Looked up from the fragment view when the task is constructed, so the task must be
         * created while getView() is non-null; the weak reference lets the ImageView be collected
         * if the view is torn down first.
         */
        private WeakReference<ImageView> bannerView =
                new WeakReference<>((ImageView) getView().findViewById(R.id.categoryBanner));
        private SubCategoriesData data = null;

        private SharedPreferences prefs;
        private boolean showSub;

        LoadSubcategoryAsyncTask(SharedPreferences prefs, boolean showSub) {
            super();
            this.prefs = prefs;
            this.showSub = showSub;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            synchronized (synchronizedLock) { isSubcategoriesLoaded = false; }
            synchronized (synchronizedLock) { isBannerLoaded = false; }
        }

        @Override
        protected Void doInBackground(String... param) {

            // param[0] is the category; the optional param[1] is the subcategory to preselect and
            // defaults to empty.
            name = param[0];
            sub = (param.length > 1 ? param[1] : "");

            // The appended entry always ends the list and stands for the whole category: it reads
            // Subcategory while no spinner row has been recorded (currentPos is -1) and All
            // afterwards.
            data = getSubCategories(name);
            if (currentPos == -1)
                data.subCategories.add("Subcategory");
            else
                data.subCategories.add("All");
            return null;
        }

        private SubCategoriesData getSubCategories(String category) {
            SubCategoriesData temp = new SubCategoriesData();
            try {
                final String serviceName = "GetSubCategories";
                // The POST body is &category= followed by the URL-encoded name; for example Food &
                // Restaurants is sent as Food+%26+Restaurants.
                String urlString = controller.wsURLBase + serviceName;
                String dataString =
                        "&category=" + URLEncoder.encode(category, StandardCharsets.UTF_8.name());

                HttpsURLConnection urlConnection =
                        controller.networkController.createHttpsUrlConnectionPost(urlString, dataString, false);
                // With no connection the user gets a bad-connection message whose callback retries
                // by starting a fresh task with the same category and subcategory; this run still
                // returns an empty list with a null categoryName.
                if (urlConnection == null) {

                    controller.showBadConnectionMessage(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            new LoadSubcategoryAsyncTask(prefs, showSub).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, name, sub);
                            return null;
                        }
                    });
                } else if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    String response = controller.networkController.getResponseString(urlConnection);
                    JSONObject jObj = new JSONObject(response);

                    temp.categoryName = jObj.getString("CategoryName");
                    JSONArray jArr = jObj.getJSONArray("SubCategories");

                    for (int i = 0; i < jArr.length(); i++) {
                        temp.subCategories.add(jArr.getString(i));
                    }
                } else {
                    // Any other status code yields no subcategories and falls back to the
                    // requested category name.
                    temp.categoryName = category;
                }
            } catch (Exception e) {
                e.printStackTrace();
                temp.categoryName = category;
            }

            return temp;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (getView() == null) {
                return;
            }

            final SubcategoryAdapter adapter = new SubcategoryAdapter(controller, data);
            final Spinner dropdownList = (Spinner) getView().findViewById(R.id.subcategories);
            final Spinner sort = (Spinner) getView().findViewById(R.id.sort);

            // Banner, flags, title and all spinner wiring depend on the sort spinner being in the
            // layout; without it the method does nothing more.
            if (sort != null) {

                ImageView banner = bannerView.get();

                if (banner != null) {
                    banner.setImageResource(getCategoryImage(name));
                }

                synchronized (synchronizedLock) { isSubcategoriesLoaded = true; }
                synchronized (synchronizedLock) { isBannerLoaded = true; }

                TextView tv = (TextView) getView().findViewById(R.id.generalViewTitle);
                // Reads the same SubCategoriesData back through the adapter; this local shadows
                // the task field but refers to the same object.
                SubCategoriesData data = adapter.getSubCategoriesData();

                if (data.categoryName != null) {
                    // Dashes in the category name are shown as middle dots, e.g. Home-Garden is
                    // shown as Home·Garden.
                    String text = data.categoryName.replace("-", "·");

                    if (tv != null) {
                        tv.setText(text);
                    }
                    View gradientView = getView().findViewById(R.id.gradientView);
                    if (gradientView != null) {
                        gradientView.setVisibility(View.VISIBLE);
                    }
                }

                // Position 0 sorts alphabetically and position 1 by cash back; the listeners pass
                // sortAlph as position != 1, and showStores shows the index bar only for position
                // 0.
                String[] sortValues = { "Alphabetical", "Cash Back" };

                SortAdapter sortAdapter = new SortAdapter(controller, sortValues, "Category");
                sort.setAdapter(sortAdapter);

                sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        sortAdapter.setSelected(position);

                        // Reloads retailers in the new order for the current scope: the selected
                        // subcategory, or the whole category when the subcategory spinner is
                        // absent or sits on its last entry.
                        int sz = adapter.getCount();
                        LoadRetailersAsyncTask task;

                        if (dropdownList != null) {
                            if (dropdownList.getSelectedItemPosition() != sz - 1) {
                                String currSub = (String) dropdownList.getItemAtPosition(
                                        dropdownList.getSelectedItemPosition());
                                task = new LoadRetailersAsyncTask(prefs, sort.getSelectedItemPosition() != 1,
                                        currSub);

                            } else
                                task = new LoadRetailersAsyncTask(prefs, sort.getSelectedItemPosition() != 1,
                                        data.categoryName);
                        } else {
                            task = new LoadRetailersAsyncTask(prefs, sort.getSelectedItemPosition() != 1,
                                    data.categoryName);
                        }

                        task.execute();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
                if (dropdownList != null) {

                    dropdownList.setAdapter(adapter);

                    /*
                        Give click event handler to the spinner
                     */

                    dropdownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String currSub = "";
                            int sz = adapter.getCount();

                            LoadRetailersAsyncTask task;

                            // Nothing is loaded unless the selected row view and its text view
                            // exist; the text read here is written back after the load is started.
                            if (view != null) {
                                TextView tv = (TextView) view.findViewById(R.id.text);
                                if (tv != null) {
                                    String aux = tv.getText().toString();
                                    // Every row but the last loads that subcategory's retailers;
                                    // the last row loads the whole category by its name.
                                    if (position != sz - 1) {
                                        currSub = (String) parent.getItemAtPosition(position);
                                        task = new LoadRetailersAsyncTask(prefs, sort.getSelectedItemPosition() != 1,
                                                currSub);
                                    } else {

                                        // After the first pass, choosing the last row from another
                                        // position replaces its label with All, e.g. turning the
                                        // initial Subcategory placeholder into All, and rebuilds
                                        // the adapter so the spinner shows the new text; once
                                        // currentPos equals that row the rebuild is skipped.
                                        if (!firstPass) {
                                            if (currentPos != position) {
                                                data.subCategories.remove(position);
                                                data.subCategories.add("All");

                                                SubcategoryAdapter newAdapter = new SubcategoryAdapter(controller, data);
                                                dropdownList.setAdapter(newAdapter);
                                                dropdownList.setSelection(position);

                                            }
                                        }

                                        // From here on the relabelling above may run, and the
                                        // forced selection at the end of onPostExecute no longer
                                        // applies until onStart sets firstPass again.
                                        firstPass = false;

                                        currSub = data.categoryName;
                                        task = new LoadRetailersAsyncTask(prefs, sort.getSelectedItemPosition() != 1,
                                                currSub);
                                    }

                                    // Remembered so later subcategory loads on this fragment pick
                                    // the All label and reselect this row.
                                    currentPos = position;
                                    task.execute();
                                    tv.setText(aux);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) { }
                    });

                    dropdownList.invalidate();

                    /*
                        Select the requested subcategory if present, otherwise the last entry
                     */
                    int requestedPos = data.subCategories.size() - 1;
                    // requestedPos starts at the last (whole-category) entry and ends at the last
                    // entry equal to sub; e.g. with [Shoes, Bags, All] and sub Bags it becomes 1,
                    // and with no match it stays 2.
                    for (int i = 0; i < data.subCategories.size(); i++) {
                        if (data.subCategories.get(i).equals(sub))
                            requestedPos = i;
                    }

                    // A selection is forced only on a first pass: the requested subcategory when
                    // no row was recorded before, otherwise the row stored in currentPos.
                    if (firstPass && IndividualCategoryFragmentController.this.currentPos == -1) {
                        dropdownList.setSelection(requestedPos);
                    } else if (firstPass && IndividualCategoryFragmentController.this.currentPos != -1) {
                        dropdownList.setSelection(IndividualCategoryFragmentController.this.currentPos);
                    }

                    controller.removeMasterProgBar();
                }

            }
        }

        /**
         * Maps a category name to a mipmap resource id: strips spaces, apostrophes, ampersands,
         * commas, dashes and middle dots, lower-cases, moves apparel to the front for the men's
         * and women's apparel names and appends _ind; e.g. Food & Restaurants looks up
         * foodrestaurants_ind and Women's Apparel looks up apparelwomens_ind.
         */
        private int getCategoryImage(String catName) {
            String newCatName = catName.replace(" ", "")
                    .replace("'", "")
                    .replace("&", "")
                    .replace(",", "")
                    .replace("-", "")
                    .replace("·", "")
                    .toLowerCase();

            // The women's replacement must come first: mensapparel is a substring of
            // womensapparel, so the reverse order would produce woapparelmens.
            newCatName = newCatName.replace("womensapparel", "apparelwomens");
            newCatName = newCatName.replace("mensapparel", "apparelmens");

            return controller.getResources().getIdentifier(newCatName + "_ind",
                    "mipmap", controller.getPackageName());
        }
    }

    /**
     * Loads the retailers of one category or subcategory, sorts them and shows them; sortAlph true
     * means alphabetical order with index markers, false means cash-back order.
     */
    class LoadRetailersAsyncTask extends BaseAsyncTask {

        private ArrayList<Retailer> retailers;
        /**
         * Like the banner reference, read from the fragment view at construction, so the task must
         * be created while that view exists.
         */
        private WeakReference<ProgressBar> progressBar =
                new WeakReference<>((ProgressBar) getView().findViewById(R.id.progressBar));

        private SharedPreferences prefs;
        private boolean sortAlph;
        private String currentCategory;

        LoadRetailersAsyncTask(SharedPreferences prefs, boolean sortAlph, String category) {
            super(prefs, controller.appVersion);
            this.prefs = prefs;
            this.sortAlph = sortAlph;
            this.currentCategory = category;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            synchronized (synchronizedLock) { isRetailersListLoaded = false; }

            ProgressBar pb = progressBar.get();
            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... param) {

            // A cached list under 120 minutes old skips the network entirely.
            retailers = this.getCachedCategory(currentCategory, this.prefs);

            // On a cache miss the list is fetched and is written to the cache only on Android 9
            // (API 28) and later and only when non-empty, so an empty fetch is requested again
            // next time.
            if (retailers == null) {
                /*
                    Retrieve the retailers of the subcategory
                 */
                retailers = getSubCategoryRetailers(currentCategory);

                /*
                    Cache the retailers retrieved
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !retailers.isEmpty())
                    this.cacheCategory(currentCategory, retailers, this.prefs);
            }

            // The cash-back order drops every entry whose store name contains !!!, the marker used
            // by the alphabetical branch; stepping i back after each removal keeps the following
            // entry from being skipped.
            if (!this.sortAlph) {
                for (int i = 0; i < retailers.size(); ++i) {
                    if (retailers.get(i).getStoreName().contains("!!!")) {
                        retailers.remove(i);
                        --i;
                    }
                }
                retailers = controller.sortRetailersByCB(retailers);
            } else {

                // One marker Retailer per index letter, # then A to Z (27 in all), each named with
                // a trailing !!!, is added before the whole list is sorted alphabetically.
                String[] alphabet = new String[] {
                        "# !!!", "A !!!", "B !!!", "C !!!", "D !!!", "E !!!", "F !!!", "G !!!", "H !!!",
                        "I !!!", "J !!!", "K !!!", "L !!!", "M !!!", "N !!!", "O !!!", "P !!!", "Q !!!",
                        "R !!!", "S !!!", "T !!!", "U !!!", "V !!!", "W !!!", "X !!!", "Y !!!", "Z !!!"
                };

                for (int i = 0; i < alphabet.length; ++i) {
                    Retailer r = new Retailer();
                    r.setName(alphabet[i]);
                    retailers.add(r);
                }

                retailers = controller.sortRetailersAlphabetical(retailers);
            }

            /*
                Keep the sorted list as the current one
             */
            currentRetailers = retailers;

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            // The progress bar is hidden and the loaded flag set even when the fragment view is
            // gone; only showing the list needs the view.
            ProgressBar pb = progressBar.get();
            if (pb != null) {
                pb.setVisibility(View.GONE);
            }
            synchronized (synchronizedLock) { isRetailersListLoaded = true; }

            if (getView() == null) {
                return;
            }

            // The index bar is shown only while the sort spinner is on Alphabetical (position 0).
            Spinner s = (Spinner) getView().findViewById(R.id.sort);
            if (s != null)
                showStores(retailers, s.getSelectedItemPosition() == 0);
        }

        /**
         * Stores the list as Gson JSON under the category name and the save time, formatted with
         * controller.dateFormat, under the category name plus CacheTime; apply() writes
         * asynchronously, and a null list writes nothing.
         */
        private void cacheCategory(String category, ArrayList<Retailer> data, SharedPreferences prefs) {

            SharedPreferences.Editor editor = prefs.edit();
            Gson gson = new Gson();

            if (data != null) {
                try {
                    String json = gson.toJson(data);
                    editor.putString(category, json);

                    Calendar now = Calendar.getInstance();
                    String currDate = controller.dateFormat.format(now.getTime());


                    editor.putString(category + "CacheTime", currDate);
                    editor.apply();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns the cached list only when its CacheTime entry parses, is under 120 minutes old
         * and the JSON entry is non-empty; a missing, stale or unreadable entry gives null, which
         * makes the caller fetch.
         */
        private ArrayList<Retailer> getCachedCategory(String category, SharedPreferences prefs) {
            String timeString = prefs.getString(category + "CacheTime",  "");

            if (!timeString.isEmpty()) {
                try {
                    Calendar cacheTime = Calendar.getInstance();
                    cacheTime.setTime(controller.dateFormat.parse(timeString));

                    Calendar now = Calendar.getInstance();

                    long dateDiff = now.getTimeInMillis() - cacheTime.getTimeInMillis();
                    // toMinutes truncates: 7,199,999 ms counts as 119 minutes and is still fresh,
                    // while exactly 7,200,000 ms is 120 and stale.
                    long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(dateDiff);

                    if (diffInMinutes < 120) {
                        Gson gson = new Gson();
                        String json = prefs.getString(category, "");
                        if (json.isEmpty()) {
                            return null;
                        } else {
                            // The TypeToken keeps the generic element type so Gson builds Retailer
                            // objects rather than maps.
                            Type retailerType = new TypeToken<List<Retailer>>(){}.getType();
                            return gson.fromJson(json, retailerType);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Fetches and parses the GetCategoryRetailers response, a JSON array of retailer objects;
         * a failure is logged and whatever was parsed before it is returned, so the result is
         * never null but may be empty.
         */
        private ArrayList<Retailer> getSubCategoryRetailers(String cName) {

            ArrayList<Retailer> temp = new ArrayList<>();

            try {
                /*
                    Form the request string
                 */
                final String serviceName = "GetCategoryRetailers";
                String urlString = controller.wsURLBase + serviceName;
                String dataString = "&category=" + URLEncoder.encode(cName, StandardCharsets.UTF_8.name());

                /*
                    Open the connection and read the response
                 */
                HttpsURLConnection urlConnection =
                        controller.networkController.createHttpsUrlConnectionPost(urlString, dataString, false);
                String response = controller.networkController.getResponseString(urlConnection);

                /*
                    Parse the result
                 */
                JSONArray jArr = new JSONArray(response);
                int jArrSize = jArr.length();

                for (int i = 0; i < jArrSize; i++) {
                    JSONObject jObj = jArr.getJSONObject(i);

                    Retailer r = controller.parseRetailer(jObj, controller);
                    // Entries the parser returns as null and the retailer with id 2334 are left
                    // out.
                    if (r != null && r.getRetailerId() != 2334) {
                        temp.add(r);
                    }
                }
            } catch (Exception e) {
                System.err.println("Failed to get category retailers: " + e.getMessage());
                e.printStackTrace();
            }
            return temp;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row so showStores can scroll back to it after the list is
        // rebuilt.
        if (recyclerView != null && recyclerView.getLayoutManager() != null)
            lastVisiblePosition =
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the controller's bottom menu and drawer each time the fragment resumes.
        if (controller != null) {
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (controller != null) {
            // Moves the controller's current page into prevPage and marks this fragment's tag as
            // current.
            controller.prevPage = controller.currentPage;
            controller.currentPage = tag;


            // Subcategories and retailers load only when no list is held; firstPass is reset so
            // the initial spinner selection logic runs again.
            if (currentRetailers == null || currentRetailers.size() == 0) {
                firstPass = true;

                Context context = FacebookSdk.getApplicationContext();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

                // The serial executor runs subcategory tasks one after another, including the
                // retry task started from the bad-connection callback.
                new LoadSubcategoryAsyncTask(settings, true).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, category,
                        subCategory);
            }
        }
    }

    /**
     * Spinner adapter over data.subCategories: the closed spinner shows the entry in bold using
     * spinner_subcategory_item, while the open list uses the default drop-down row in black on
     * white.
     */
    class SubcategoryAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

        private WeakReference<Context> context;
        private LayoutInflater inflater;

        /**
         * The adapter is built over this object's list, and getCount reads its size each time, so
         * the entries the selection listener removes and adds are what this adapter reports.
         */
        private SubCategoriesData data;

        SubcategoryAdapter(Context context, SubCategoriesData data) {
            super(context, R.layout.spinner_dropdown_item, data.subCategories);
            this.context = new WeakReference<>(context);
            this.inflater = LayoutInflater.from(context);
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return handleView(position, convertView, parent, false);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return handleView(position, convertView, parent, true);
        }

        @Override
        public int getCount() {
            return data.subCategories.size();
        }

        SubCategoriesData getSubCategoriesData() {
            return data;
        }

        private View handleView(int position, View cv, ViewGroup parent, boolean isDropDown) {
            if (isDropDown) {
                TextView tv = (TextView) super.getDropDownView(position, cv, parent);
                tv.setTextColor(Color.BLACK);
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                tv.setBackgroundColor(Color.parseColor("#FFFFFF"));

                // Only in the drop-down is the last row relabelled, with
                // R.string.vararg_subcategoryFilter formatted with the category name; the closed
                // spinner still shows the stored All or Subcategory text.
                if (position == data.subCategories.size() - 1) {
                    Context context = this.context.get();
                    String catName = data.categoryName;
                    tv.setText(context.getString(R.string.vararg_subcategoryFilter, catName));
                }

                return tv;
            } else {

                // Reuses a recycled row when one is given; otherwise a fresh row is inflated
                // without a parent.
                if (cv == null) {
                    cv = inflater.inflate(R.layout.spinner_subcategory_item, null, false);
                }

                TextView tv = (TextView) cv.findViewById(R.id.text);

                tv.setText(getItem(position));
                tv.setTypeface(null, Typeface.BOLD);

                return cv;
            }
        }
    }

    private IndexFastScrollRecyclerView recyclerView;

    /**
     * Displays the list of stores alphabetically
     * @param retailers ArrayList representing all the stores
     * @param displayIndexBar whether to display the sort-by-alphabets Index bar or not. Should display only if all the stores are displayed sorted alphabetically
     */
    public void showStores(final ArrayList<Retailer> retailers, final boolean displayIndexBar) {

        // Posts the work to the UI thread, so callers on any thread may use it; the list becomes
        // current even when the fragment view is gone.
        controller.runOnUiThread(() -> {

            currentRetailers = retailers;

            if (getView() != null) {
                recyclerView = (IndexFastScrollRecyclerView) getView().findViewById(R.id.fast_scroller_recycler);
                RecyclerViewAdapter adapter = new RecyclerViewAdapter(retailers, controller);

                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(controller));

                    // Pixel height divided by density gives height in dp; e.g. 1920 / 3.0 = 640 >
                    // 600 picks size 14, while 1184 / 2.0 = 592 picks 11.
                    if (controller.screenHeight / controller.screenDensity > 600) {
                        recyclerView.setIndexTextSize(14);
                    } else {
                        recyclerView.setIndexTextSize(11);
                    }

                    recyclerView.setIndexBarColor("#FFFFFF");
                    recyclerView.setIndexBarCornerRadius(0);
                    recyclerView.setIndexBarTransparentValue((float) 0.4);
                    recyclerView.setPreviewPadding(0);
                    recyclerView.setIndexBarTextColor("#2196F3");
                    recyclerView.setPreviewTextSize(60);
                    recyclerView.setPreviewColor("#DDDDDD");
                    recyclerView.setPreviewTextColor("#2196F3");
                    recyclerView.setPreviewTransparentValue((float) 1);


                    recyclerView.setIndexBarVisibility(displayIndexBar);
                    recyclerView.setIndexBarStrokeVisibility(false);
                    recyclerView.setVisibility(View.VISIBLE);

                    // After 200 ms, scrolls once to the position saved in onPause, then clears it
                    // so later rebuilds start at the top.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lastVisiblePosition != 0) {
                                if (recyclerView.getLayoutManager() != null) {
                                    recyclerView.getLayoutManager().scrollToPosition(lastVisiblePosition);
                                    lastVisiblePosition = 0;
                                }
                            }
                        }
                    }, 200);

                }
            }

            // masterProgBar is hidden whether or not the list could be shown.
            controller.masterProgBar.setVisibility(View.GONE);
        });
    }

    /**
     * True until the first last-row selection after a load; it gates the forced initial spinner
     * selection and the relabelling of the last row.
     */
    public boolean firstPass = true;

    public IndividualCategoryFragmentController() {
        super();
    }

    /**
     * Index of the last subcategory row acted on; -1 means none yet, which selects the Subcategory
     * label and the requested-subcategory selection.
     */
    private int currentPos = -1;

    String category;
    /**
     * Saves the category under CurrentCategory in the default SharedPreferences and, for Food &
     * Restaurants only, sets the controller's baseTag to Restaurants.
     */
    public IndividualCategoryFragmentController(FragmentController controller, String category) {
        super(R.layout.individual_category, "IndividualCategory", controller);

        this.controller = controller;
        this.category = category;

        layoutId = R.layout.individual_category;
        tag = "IndividualCategory";

        final Context context = FacebookSdk.getApplicationContext();
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("CurrentCategory", this.category);
        editor.apply();

        if (category.equals("Food & Restaurants")) {
            this.controller.baseTag = "Restaurants";
        }
    }
}
