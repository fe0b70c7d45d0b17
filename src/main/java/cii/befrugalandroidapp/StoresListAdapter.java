/*
 * Lists retailers as rows, each with a logo, a name, and offer and cash-back text, and supplies a
 * fast-scroll index over them. The constructor records, for each leading character of a store
 * name, the position of the first retailer starting with it, and groups digits under "#". It then
 * sorts those keys into the section array, which getPositionForSection and getSectionForPosition
 * read together with the map. Tapping a row hands its retailer to the controller.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Adapter for displaying retailers or allowing users to select which retailer they are searching from
 */

public class StoresListAdapter extends BaseAdapter implements SectionIndexer{
    /**
     * Holds the list exactly as passed in; getCount, getItem and getView index straight into it.
     */
    private ArrayList<Retailer> items;
    /**
     * Maps a section key to the position of the first retailer whose name starts with it; the
     * section array is sorted from its keys separately.
     */
    private HashMap<String, Integer> mapIndex;
    private FragmentController controller;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Sorted keys of mapIndex, so a section number here is the index the fast-scroll callbacks
     * pass in.
     */
    private String[] sections;

    public StoresListAdapter(Context context, ArrayList<Retailer> storesList, FragmentController controller){
        this.items = storesList;
        this.mContext = context;
        this.mInflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.controller = controller;

        //create sections for index
        this.mapIndex = new LinkedHashMap<String, Integer>();
        // A null list gives no sections instead of failing here, and names that are empty are
        // skipped.
        for(int x = 0; storesList != null && x < storesList.size(); x++){
            String storeName = storesList.get(x).getStoreName();
            if (!TextUtils.isEmpty(storeName) && storeName.length() > 0){
                String firstCharacter = storeName.substring(0, 1); //first letter of store name
                firstCharacter = firstCharacter.toUpperCase();

                //names starting with a digit go into the "#" section
                try {
                    // The parse of one character succeeds only for a digit, so a name starting
                    // with '3' files under "#" while any other first character becomes its own
                    // upper-cased section.
                    Integer.parseInt(firstCharacter);
                    // Only the first position per key is stored; with "Alpha" at 0 and "Able" at
                    // 1, A maps to 0.
                    if (mapIndex.get("#") == null) {
                        mapIndex.put("#", x);
                    }
                } catch (final NumberFormatException e) {
                    if (mapIndex.get(firstCharacter) == null) {
                        mapIndex.put(firstCharacter, x);
                    }
                }
            }
        }
        Set<String> sectionLetters = mapIndex.keySet();
        ArrayList< String > sectionList = new ArrayList<String>( sectionLetters );
        // In string order "#" sorts ahead of the upper-case letters because its character code is
        // lower.
        Collections.sort( sectionList );
        sections = new String[sectionList.size()];
        sectionList.toArray( sections);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, and convertView is not read.
        View layoutView =  mInflater.inflate(R.layout.link_layout_logo_text_below, parent, false);

        final Retailer retailer = items.get(position);

        if (retailer != null) {
            TextView myTV = (TextView) layoutView.findViewById(R.id.linkName);

            myTV.setText(retailer.getStoreName());

            TextView couponsCountTV; //display number of offers
            TextView cashbackRateTV; //display cashback rate

            //sort logic for number of coupons and cashback rates
            String coupCount = "1 Offer";
            String cashbackRate = "";
            couponsCountTV = (TextView)layoutView.findViewById(R.id.couponsText);
            cashbackRateTV = (TextView)layoutView.findViewById(R.id.cashbackText);

            //need this separator isn't shown for Amazon's retailer object
            TextView dot = (TextView) layoutView.findViewById(R.id.dotChar);

            //currently does not show coupons, cashback separator for Amazon's retailer object
            if (!retailer.getInternalName().equals("amazon")) {
                int coupCountInt = retailer.getCouponCount();
                // Trimming makes a rate of only spaces count as unavailable below.
                cashbackRate = retailer.getCashbackRate().trim();
                // Plural only above one, so a count of 1 reads "1 Offer".
                boolean isPlural = coupCountInt > 1;
                boolean cashbackNotAvail = cashbackRate.isEmpty();
                // With 3 coupons and no rate the text is "3 Offers" and the rate and separator are
                // hidden; with a rate and 0 coupons the count and separator are hidden; with both,
                // all three show.
                if(cashbackNotAvail && coupCountInt > 0) { //number of coupons + only coupons
                    coupCount = coupCountInt + (!isPlural ? " Offer" : " Offers");
                    cashbackRate = ""; //get rid of cashback TV
                    cashbackRateTV.setVisibility(View.GONE);
                    dot.setVisibility(View.GONE);
                } else if(!cashbackNotAvail && coupCountInt == 0){ // cashback rate + no coupons
                    couponsCountTV.setVisibility(View.GONE);
                    dot.setVisibility(View.GONE);
                } else if(!cashbackNotAvail && coupCountInt > 0){// cashback rate + number of coupons, separator
                    coupCount = coupCountInt + (!isPlural ? " Offer" : " Offers");
                } else { // no cashback rate + no coupons
                    cashbackRate = "";
                }
                // Texts are set even on views hidden above, since hiding only changes visibility.
                couponsCountTV.setText(coupCount);
                cashbackRateTV.setText(cashbackRate);
            }

            ImageView imageView = (ImageView)layoutView. findViewById(R.id.linkImage);

            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)imageView.getLayoutParams();


            WindowManager wm = (WindowManager)layoutView.getContext().getSystemService(Context.WINDOW_SERVICE);
            // Without a window manager the logo keeps its layout width and no image is loaded.
            if (wm!= null) {
                Display display = wm.getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                // One third of the screen width, cut to an int: a 1080-pixel-wide screen gives
                // 360.
                Float screenThird = (float) (displayMetrics.widthPixels / 3.0);
                lparams.width = screenThird.intValue();
                imageView.setLayoutParams(lparams);
                //load image
                Glide.with(mContext).load(retailer.getLogoUrl()).into(imageView);
            }

            // The listener captures this row's retailer, so each row opens its own retailer
            // through the controller.
            layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.initRetailer(retailer, true);
                }
            });
        }
        return layoutView;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // sectionIndex must lie within the sections array; an index past it throws here.
        String letter = sections[sectionIndex];
        int position = mapIndex.containsKey(letter)?mapIndex.get(letter):0;

        // Any negative stored position is replaced by 0.
        return position > -1 ?position:0;
    }

    @Override
    public int getSectionForPosition(int position) {
        int curNum = 0;
        int sectionIndex = 0;

        // Walks the sections in sorted order until it passes a start position beyond the given
        // one; this assumes start positions rise with section order, as when the list is sorted by
        // name.
        while(curNum <= position && sectionIndex < sections.length){
            curNum = mapIndex.get(sections[sectionIndex]);
            sectionIndex++;
        }

        // With starts A→0, B→5, C→9 and position 6, the loop reads 0, 5, then 9 and stops at index
        // 3, so 9 > 6 returns 1 (B); position 10 ends the loop at the array's end with 9 ≤ 10 and
        // returns 2 (C).
        return curNum > position ? sectionIndex - 2 : sectionIndex - 1;
    }
}
