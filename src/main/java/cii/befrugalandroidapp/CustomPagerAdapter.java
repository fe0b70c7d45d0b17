/*
 * Supplies three onboarding pages to a ViewPager, one per layout resource in the layouts array.
 * The pager asks getCount for the page total and instantiateItem to inflate and attach a page.
 * isViewFromObject matches pages by identity because the inflated root view is also the key
 * object, and destroyItem detaches that same view again.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class CustomPagerAdapter extends PagerAdapter {
    private Context mContext;
    private int[] layouts = {R.layout.onboarding_stores, R.layout.onboarding_coupons, R.layout.onboarding_deals};

    public CustomPagerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflating with attachToRoot false and then calling addView makes the returned object the
        // page's own root, which isViewFromObject compares against; position must be 0, 1 or 2.
        ViewGroup layout = (ViewGroup) inflater.inflate(layouts[position], parent, false);
        parent.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(layouts[position]);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
