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
    private String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    private HashMap<Integer, Integer> mapOfSections = new HashMap<>();

    private ArrayList<Retailer> retailers;
    private FragmentController controller;
    private ArrayList<Integer> mSectionPositions;

    public RecyclerViewAdapter(ArrayList<Retailer> r, FragmentController c) {
        this.retailers = r;
        this.controller = c;
    }

    @Override
    public int getItemCount() {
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

        try {
            final Retailer single = retailers.get(position);

            if (single != null) {

                // Store names containing "!!!" are alphabetical separator rows
                if (single.getStoreName().contains("!!!")) {
                    viewHolder.background.setVisibility(View.GONE);
                    viewHolder.separatorView.setVisibility(View.VISIBLE);
                    viewHolder.letter.setText(single.getStoreName().replace("!!!", ""));
                    viewHolder.itemView.setOnClickListener(null);
                } else {
                    viewHolder.background.setVisibility(View.VISIBLE);
                    viewHolder.separatorView.setVisibility(View.GONE);
                    viewHolder.linkName.setText(single.getStoreName());

                    String fourtyoff = "";
                    String couponString = "1 Offer";

                    TextView couponsText = viewHolder.couponsText;
                    TextView cashbackText = viewHolder.cashbackText;
                    TextView dotChar = viewHolder.dotChar;
                    couponsText.setVisibility(View.GONE);
                    cashbackText.setVisibility(View.GONE);
                    dotChar.setVisibility(View.GONE);
                    if (!single.getInternalName().equals("amazon")) {
                        int count = single.getCouponCount();
                        boolean hasCoupons = count > 1;
                        fourtyoff = single.getCashbackRate().trim();

                        if (fourtyoff.contains("Up to")) {
                            fourtyoff = fourtyoff.replace("Cash Back", "");
                            fourtyoff = fourtyoff.replace("Up to", "up to");
                        }

                        if (fourtyoff.isEmpty() && count > 0) {
                            couponString = count + ((hasCoupons) ? " Offers" : " Offer");
                            couponsText.setVisibility(View.VISIBLE);
                            cashbackText.setVisibility(View.GONE);
                            dotChar.setVisibility(View.GONE);
                        } else if (!fourtyoff.isEmpty() && count == 0) {
                            cashbackText.setVisibility(View.VISIBLE);
                            couponsText.setVisibility(View.GONE);
                            dotChar.setVisibility(View.GONE);
                        } else if (!fourtyoff.isEmpty() && count > 0) {
                            couponString = count + ((hasCoupons) ? " Offers" : " Offer");
                            cashbackText.setVisibility(View.VISIBLE);
                            couponsText.setVisibility(View.VISIBLE);
                            dotChar.setVisibility(View.VISIBLE);
                        } else {
                            fourtyoff = "";
                        }

                        couponsText.setText((couponString));
                        cashbackText.setText((fourtyoff));
                    }

                    ImageView imageView = viewHolder.linkImage;
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    WindowManager windowManager = controller.getWindowManager();

                    if (windowManager != null) {
                        Display display = windowManager.getDefaultDisplay();
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        display.getMetrics(displayMetrics);
                        float desiredWidth = displayMetrics.widthPixels / 3.0f;
                        params.width = (int) desiredWidth;
                        imageView.setLayoutParams(params);

                        try {
                            Glide.with(controller).load(single.getLogoUrl()).into(imageView);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            controller.initRetailer(single, true);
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

        return allSections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mapOfSections.containsKey(sectionIndex) ? mSectionPositions.get(mapOfSections.get(sectionIndex)) : 0;
    }

    @Override
    public int getSectionForPosition(int sectionIndex) {
        return 0;
    }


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
