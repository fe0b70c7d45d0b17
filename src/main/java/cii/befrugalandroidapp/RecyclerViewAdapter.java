/*
 * Binds a list of retailers to cards showing a logo, name, cashback text and offer count, with
 * rows whose name contains "!!!" drawn as letter separators. It also implements SectionIndexer so
 * a fast-scroll index can jump to the first retailer under each letter. getSections fills
 * mSectionPositions and mapOfSections, and getPositionForSection reads them, so getSections must
 * run first.
 */
package cii.befrugalandroidapp;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> implements SectionIndexer {
    /**
     * There are 27 index labels, A to Z then '#'; a label's position in this string is the section
     * index used by getPositionForSection.
     */
    private String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    /**
     * Maps a label index in mSections to an index in the sections list that getSections discovers;
     * each getSections call adds or overwrites entries.
     */
    private HashMap<Integer, Integer> mapOfSections = new HashMap<>();

    private ArrayList<Retailer> retailers;
    private FragmentController controller;
    /**
     * For each discovered section, in discovery order, the list position of the first retailer in
     * that section.
     */
    private ArrayList<Integer> mSectionPositions;

    public RecyclerViewAdapter(ArrayList<Retailer> r, FragmentController c) {
        this.retailers = r;
        this.controller = c;
    }

    @Override
    public int getItemCount() {
        // A null retailer list is shown as an empty list.
        return retailers == null ? 0 : retailers.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View theCardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.link_layout_logo_text_below, null, false);
        return new ViewHolder(theCardView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        // Any exception while binding is printed, and the row keeps whatever it showed before.
        try {
            final Retailer retailer = retailers.get(position);

            if (retailer != null) {

                // Store names containing "!!!" are alphabetical separator rows
                if (retailer.getStoreName().contains("!!!")) {
                    // Separator rows hide the card, show only the letter with "!!!" stripped, and
                    // drop any click listener left from a recycled retailer row.
                    viewHolder.background.setVisibility(View.GONE);
                    viewHolder.separatorView.setVisibility(View.VISIBLE);
                    viewHolder.letter.setText(retailer.getStoreName().replace("!!!", ""));
                    viewHolder.itemView.setOnClickListener(null);
                } else {
                    viewHolder.background.setVisibility(View.VISIBLE);
                    viewHolder.separatorView.setVisibility(View.GONE);
                    viewHolder.linkName.setText(retailer.getStoreName());

                    String cashbackRate = "";
                    String couponString = "1 Offer";

                    TextView couponsText = viewHolder.couponsText;
                    TextView cashbackText = viewHolder.cashbackText;
                    TextView dotChar = viewHolder.dotChar;
                    // Holders are recycled, so all three texts are hidden first; the amazon case
                    // then leaves them hidden.
                    couponsText.setVisibility(View.GONE);
                    cashbackText.setVisibility(View.GONE);
                    dotChar.setVisibility(View.GONE);
                    if (!retailer.getInternalName().equals("amazon")) {
                        int count = retailer.getCouponCount();
                        boolean isPlural = count > 1;
                        cashbackRate = retailer.getCashbackRate().trim();

                        // For example, "Up to 5% Cash Back" becomes "up to 5% ", with a trailing
                        // space left by the removal.
                        if (cashbackRate.contains("Up to")) {
                            cashbackRate = cashbackRate.replace("Cash Back", "");
                            cashbackRate = cashbackRate.replace("Up to", "up to");
                        }

                        // Four cases are handled. Offers only shows, for example, "3 Offers", or
                        // "1 Offer" when the count is 1. Cashback only shows the rate. Both
                        // together show the rate, the dot and the count. With neither, every text
                        // stays hidden and the rate is cleared.
                        if (cashbackRate.isEmpty() && count > 0) {
                            couponString = count + ((isPlural) ? " Offers" : " Offer");
                            couponsText.setVisibility(View.VISIBLE);
                            cashbackText.setVisibility(View.GONE);
                            dotChar.setVisibility(View.GONE);
                        } else if (!cashbackRate.isEmpty() && count == 0) {
                            cashbackText.setVisibility(View.VISIBLE);
                            couponsText.setVisibility(View.GONE);
                            dotChar.setVisibility(View.GONE);
                        } else if (!cashbackRate.isEmpty() && count > 0) {
                            couponString = count + ((isPlural) ? " Offers" : " Offer");
                            cashbackText.setVisibility(View.VISIBLE);
                            couponsText.setVisibility(View.VISIBLE);
                            dotChar.setVisibility(View.VISIBLE);
                        } else {
                            cashbackRate = "";
                        }

                        couponsText.setText(couponString);
                        cashbackText.setText(cashbackRate);
                    }

                    ImageView imageView = viewHolder.linkImage;
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    WindowManager windowManager = controller.getWindowManager();

                    // Without a window manager, both the logo resize and the image load are
                    // skipped.
                    if (windowManager != null) {
                        Display display = windowManager.getDefaultDisplay();
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        display.getMetrics(displayMetrics);
                        // The logo width is a third of the screen width; on a 1080-pixel-wide
                        // display params.width becomes 360.
                        float desiredWidth = displayMetrics.widthPixels / 3.0f;
                        params.width = (int) desiredWidth;
                        imageView.setLayoutParams(params);

                        try {
                            Glide.with(controller).load(retailer.getLogoUrl()).into(imageView);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap opens the retailer's page through initRetailer with the flag
                            // set to true.
                            controller.initRetailer(retailer, true);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public Object[] getSections() {
        // Scans the retailers in order, using each store name's lowercased first character and
        // folding non-letters into "#". The first index seen for each section is recorded. Each of
        // the 27 labels is then matched case-insensitively to a discovered section. For example,
        // with names "alpha", "bravo" and "9x", the sections found are a (position 0), b (position
        // 1) and # (position 2), and mapOfSections becomes 0→0, 1→1 and 26→2.
        List<String> sections = new ArrayList<>(27);
        ArrayList<String> allSections = new ArrayList<>();
        mSectionPositions = new ArrayList<>();
        for (int i = 0, size = retailers.size(); i < size; i++) {
            if (retailers.get(i) != null) {
                String section = String.valueOf(retailers.get(i).getStoreName().charAt(0)).toLowerCase();
                if (!Character.isAlphabetic(section.codePointAt(0))) {
                    section = "#";
                }

                if (!sections.contains(section)) {
                    sections.add(section);
                    mSectionPositions.add(i);
                }
            }
        }

        for (int i = 0; i < mSections.length(); i++) {
            allSections.add(String.valueOf(mSections.charAt(i)));
        }

        for (int i = 0; i < allSections.size(); i++) {
            for (int j = 0; j < sections.size(); j++) {
                if (sections.get(j).equalsIgnoreCase(allSections.get(i))) {
                    mapOfSections.put(i, j);
                }
            }
        }

        // All 27 labels are returned even if some letters have no retailers.
        return allSections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // A label with no retailers maps to position 0. Continuing the example above, section 26
        // maps to discovered index 2, which gives list position 2.
        return mapOfSections.containsKey(sectionIndex) ? mSectionPositions.get(mapOfSections.get(sectionIndex)) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Reports section 0 for every position.
        return 0;
    }


    /**
     * Looks up each card's views once when it is inflated, so binding does not repeat the
     * findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView linkName;
        ImageView linkImage;

        TextView couponsText;

        TextView dotChar;

        TextView cashbackText;

        LinearLayout background;
        LinearLayout separatorView;

        TextView letter;

        ViewHolder(View theView) {
            super(theView);

            linkName = theView.findViewById(R.id.linkName);
            linkImage = theView.findViewById(R.id.linkImage);
            couponsText = theView.findViewById(R.id.couponsText);
            dotChar = theView.findViewById(R.id.dotChar);
            cashbackText = theView.findViewById(R.id.cashbackText);
            background = theView.findViewById(R.id.background);
            separatorView = theView.findViewById(R.id.letterSeparator);
            letter = theView.findViewById(R.id.letterName);
        }
    }
}
