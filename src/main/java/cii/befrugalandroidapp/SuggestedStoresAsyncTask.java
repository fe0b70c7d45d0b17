/*
 * Fetches the user's favorite and recommended retailers from the web service in the background. It
 * turns each JSON entry into a Store carrying a filled-in Retailer, then lays the first ten out as
 * tiles, two per table row, in the given view group. doInBackground fills results, which
 * onPostExecute reads afterwards. A null response or a failure before parsing leaves results
 * empty, which produces a single placeholder tile. The view group is held weakly, so nothing is
 * drawn if it has been cleared by then.
 */
package cii.befrugalandroidapp;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class SuggestedStoresAsyncTask extends BaseAsyncTask{
    private WeakReference<ViewGroup> parent;
    /**
     * Favorites are appended before recommendations, so favorites fill the first tiles when the
     * list is cut to ten.
     */
    private ArrayList<Store> results = new ArrayList<Store>();
    private FragmentController controller;

    SuggestedStoresAsyncTask(SharedPreferences prefs, String appVersion, FragmentController controller, ViewGroup parent) {
        super(prefs, appVersion);
        this.controller = controller;
        this.parent = new WeakReference<ViewGroup>(parent);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The endpoint is built from controller.wsURLBase, and the body is a template with
            // {USERTOKEN} and {TOOLBARVERSION} markers that is handed to the base class.
            HttpsURLConnection con = super.createUrlConnectionPost(controller.wsURLBase + "GetFavoriteRetailers",
                    "UserToken={USERTOKEN}&toolbarversion={TOOLBARVERSION}");

            String response = super.getResponseString(con); //get response string

            // A null response returns before parsing, with results still empty.
            if(response == null){
                return null;
            }

            JSONObject json = new JSONObject(response);
            // Both arrays are required: if either key is missing, getJSONArray throws, the outer
            // catch logs it, and no store is added.
            JSONArray favorites = json.getJSONArray("Favorites");
            JSONArray suggestions = json.getJSONArray("RecommendedFavorites");

            for (int i = 0; i < favorites.length(); i++) {
                // Each entry has its own try, so a bad entry is logged and skipped while the rest
                // still load.
                try {
                    Store newStore = new Store(controller); //create a new store object

                    // Entries that are JSON null or the text "null" are skipped before
                    // getJSONObject, which would otherwise throw on them.
                    if(favorites.get(i) == null || favorites.getString(i) == null || favorites.getString(i).equals("null")) continue;
                    JSONObject storeJson = favorites.getJSONObject(i);
                    newStore.offersCount = storeJson.getInt("CouponCount");
                    newStore.cashbackRate = storeJson.getString("CashbackRate");
                    // "Up to 5% Cash Back" becomes "up to 5% ", with the phrase removed, the first
                    // word lower-cased and the trailing space kept; rates without "Up to" stay as
                    // sent.
                    if (newStore.cashbackRate.contains("Up to")) {
                        newStore.cashbackRate = newStore.cashbackRate.replace("Cash Back", "").replace("Up to", "up to");
                    }
                    // The "https:" prefix turns a scheme-relative "//..." address into an absolute
                    // one; the Retailer's logo URL below keeps the raw value.
                    newStore.bitmapUrl = "https:" + storeJson.getString("ImgUrl");

                    //create Retailer object
                    int retailerID = storeJson.getInt("RetailerID");
                    Retailer currentRetailer = new Retailer(storeJson.getString("RetailerName"));
                    currentRetailer.setInternalName(storeJson.getString("InternalName"));
                    currentRetailer.setRetailerId(storeJson.getInt("RetailerID"));
                    currentRetailer.setCouponCount(storeJson.getInt("CouponCount"));
                    currentRetailer.setCashbackRate(newStore.cashbackRate);
                    currentRetailer.setIsRestaurant(storeJson.getBoolean("IsRestaurant"));
                    currentRetailer.setLogoUrl(storeJson.getString("ImgUrl"));
                    // The redirect address comes from the network controller, keyed by the same
                    // RetailerID read above.
                    currentRetailer.setRedirectUrl(controller.networkController.
                            getRetailerRedirectURL(retailerID));
                    // Message is optional and is left unset when absent.
                    if(storeJson.has("Message")){
                        currentRetailer.setMessage(storeJson.getString("Message"));
                    }

                    // Autofill data is set only when CodeBoxLogic, p1:Retailer and p1:AutoComplete
                    // are all present; the keys are matched literally, including the "p1:" prefix.
                    if (storeJson.has("CodeBoxLogic")) {
                        JSONObject cbLogicObj = storeJson.getJSONObject("CodeBoxLogic");
                        if (cbLogicObj.has("p1:Retailer")) {
                            JSONObject retailerObj = cbLogicObj.getJSONObject("p1:Retailer");
                            if (retailerObj.has("p1:AutoComplete")) {
                                currentRetailer.setAutoFillData(retailerObj.getJSONArray("p1:AutoComplete"));
                            }
                        }
                    }

                    newStore.retailerInfo = currentRetailer;
                    this.results.add(newStore);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Recommended entries go through the same steps as favorites and land after them in
            // results.
            for (int i = 0; i < suggestions.length(); i++) {
                try {
                    Store newStore = new Store(controller); //create a new store object

                    if(suggestions.get(i) == null || suggestions.getString(i) == null || suggestions.getString(i).equals("null")) continue;
                    JSONObject storeJson = suggestions.getJSONObject(i);
                    newStore.offersCount = storeJson.getInt("CouponCount");
                    newStore.cashbackRate = storeJson.getString("CashbackRate");
                    if (newStore.cashbackRate.contains("Up to")) {
                        newStore.cashbackRate = newStore.cashbackRate.replace("Cash Back", "").replace("Up to", "up to");
                    }
                    newStore.bitmapUrl = "https:" + storeJson.getString("ImgUrl");

                    //create Retailer object
                    int retailerID = storeJson.getInt("RetailerID");
                    Retailer currentRetailer = new Retailer(storeJson.getString("RetailerName"));
                    currentRetailer.setInternalName(storeJson.getString("InternalName"));
                    currentRetailer.setRetailerId(storeJson.getInt("RetailerID"));
                    currentRetailer.setCouponCount(storeJson.getInt("CouponCount"));
                    currentRetailer.setCashbackRate(newStore.cashbackRate);
                    currentRetailer.setIsRestaurant(storeJson.getBoolean("IsRestaurant"));
                    currentRetailer.setLogoUrl(storeJson.getString("ImgUrl"));
                    currentRetailer.setRedirectUrl(controller.networkController.
                            getRetailerRedirectURL(retailerID));
                    if(storeJson.has("Message")){
                        currentRetailer.setMessage(storeJson.getString("Message"));
                    }

                    if (storeJson.has("CodeBoxLogic")) {
                        JSONObject cbLogicObj = storeJson.getJSONObject("CodeBoxLogic");
                        if (cbLogicObj.has("p1:Retailer")) {
                            JSONObject retailerObj = cbLogicObj.getJSONObject("p1:Retailer");
                            if (retailerObj.has("p1:AutoComplete")) {
                                currentRetailer.setAutoFillData(retailerObj.getJSONArray("p1:AutoComplete"));
                            }
                        }
                    }

                    newStore.retailerInfo = currentRetailer;
                    this.results.add(newStore);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            // The connection is closed after both arrays have been walked.
            if (con != null) { con.disconnect(); }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs after doInBackground and builds the tiles from results; it assumes the controller
     * supplies the inflater and serves as the context for new rows.
     */
    protected void onPostExecute(Void params) {
        LayoutInflater layoutInflater = controller.getLayoutInflater();
        int storesLength = this.results.size();
        // At most ten tiles are shown: 14 stores give 10 tiles in five rows.
        if(storesLength > 10) storesLength = 10;

        ViewGroup vg = this.parent.get();
        // A cleared reference stops here with the layout left unchanged.
        if (vg == null) return;

        // One params object is shared by every row built below.
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        rowParams.gravity = Gravity.CENTER_HORIZONTAL; rowParams.leftMargin = 0; rowParams.topMargin = 0;
        rowParams.rightMargin = 0; rowParams.bottomMargin = 0;

        TableRow tr = new TableRow(this.controller);
        tr.setPadding(0, 0, 0, 0);
        tr.setBackgroundColor(Color.parseColor("#F4F4F4"));
        tr.setLayoutParams(rowParams);

        // Clearing first means a repeated run replaces the earlier tiles instead of adding to
        // them.
        vg.removeAllViews(); //empty the layout view

        for (int i = 0; i < storesLength; i++) {
            Store curStore = this.results.get(i);
            boolean plural = curStore.offersCount > 1;

            View v=layoutInflater.inflate(R.layout.search_view_tile, tr,false);
            CardView cv = (CardView) v.findViewById(R.id.searchTile);
            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)cv.getLayoutParams();
            cv.setLayoutParams(lparams);

            ImageView storeImgLogo =(ImageView)v. findViewById(R.id.searchTile_storeImgLogo);
            TextView storeCashbackRate = (TextView)v. findViewById(R.id.searchTile_storeCashbackRate);
            TextView storeCouponCount = (TextView)v. findViewById(R.id.searchTile_storeCouponCount);

            // Each tile starts its own loader for its logo view and address.
            new LoadImagesAsyncTask(storeImgLogo, curStore.bitmapUrl).execute();

            // A rate that is the text "null" hides the cash-back label; any other value, empty
            // included, is shown.
            if (!curStore.cashbackRate.equals("null")) {
                storeCashbackRate.setText(curStore.cashbackRate);
            } else {
                storeCashbackRate.setVisibility(View.GONE);
            }

            if (curStore.offersCount > 0) {
                // The count reads "1 Offer" for one and "N Offers" above one; zero shows a single
                // space instead.
                storeCouponCount.setText("" + curStore.offersCount + (plural ? " Offers" : " Offer"));
            } else {
                storeCouponCount.setText(" ");
            }

            // The store itself handles touches on its tile.
            v.setOnTouchListener(curStore);
            tr.addView(v);
            // After each odd index the row holding two tiles is attached and a new one started: 5
            // stores give rows [0,1] and [2,3], and tile 4 waits in the row added after the loop.
            if (i % 2 == 1) {
                vg.addView(tr);
                tr = new TableRow(this.controller);
                tr.setPadding(0, 0, 0, 0);
                tr.setBackgroundColor(Color.parseColor("#F4F4F4"));
                tr.setLayoutParams(rowParams);
            }
        }

        //placeholder tile when there are no stores
        if (storesLength == 0) {
            // With no stores, the one row gets a tile inflated without any data set on it.
            View v=layoutInflater.inflate(R.layout.search_view_tile, tr,false);
            tr.addView(v);
        }
        // Attaches the last row, which holds a leftover odd tile or the placeholder.
        vg.addView(tr);
    }
}
