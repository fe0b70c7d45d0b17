/*
 * Adapts View.OnTouchListener to the controller's coupon touch handling: each instance holds one
 * coupon's code, views, category, retailer and store name, and forwards every touch together with
 * them.
 */
package cii.befrugalandroidapp;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class GeneralCouponTouchListener implements View.OnTouchListener {

    /**
     * Set once by the constructor; the fields are public and final, so each listener stays bound
     * to one coupon for its whole life.
     */
    public final InflationController controller;
    public final String couponCode;
    public final View couponView;
    public final TextView titleView;
    public final ImageView imageView;
    public final String categoryName;
    public final Retailer retailer;
    public final Coupon coupon;
    public final String storeName;

    public GeneralCouponTouchListener(InflationController controller, String couponCode,
                               View couponView, TextView titleView,
                               ImageView imageView, String categoryName,
                               Retailer retailer, Coupon coupon, String storeName) {
        this.controller = controller;
        this.couponCode = couponCode;
        this.couponView = couponView;
        this.titleView = titleView;
        this.imageView = imageView;
        this.categoryName = categoryName;
        this.retailer = retailer;
        this.coupon = coupon;
        this.storeName = storeName;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Passes the stored coupon data followed by the touched view and event; the controller's
        // boolean is returned to Android as whether the touch was consumed.
        return controller.onGeneralCouponLayoutTouch(
                couponCode, couponView, titleView, imageView, categoryName, retailer, coupon,
                storeName, view, motionEvent
        );
    }

}
