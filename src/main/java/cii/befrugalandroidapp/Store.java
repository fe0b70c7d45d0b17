/*
 * Touch handler for a store tile in search results: when the finger lifts, it closes search and
 * opens the page of retailerInfo, which must be set before. Because it returns true, every touch
 * event goes to this handler.
 */
package cii.befrugalandroidapp;

import android.view.MotionEvent;
import android.view.View;

//A store tile of the search pane: touching it opens the store's page
class Store implements View.OnTouchListener {
    private final FragmentController controller;
    int offersCount;
    String cashbackRate;
    String bitmapUrl;
    Retailer retailerInfo;

    Store(FragmentController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            controller.closeSearch();
            controller.initRetailer(retailerInfo, true);
            v.performClick();
        }
        return true;
    }
}
