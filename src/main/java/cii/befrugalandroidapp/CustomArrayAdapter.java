/*
 * Builds the rows of a dropdown list of strings, choosing a layout for each row from its string's
 * content. Two marker strings become separator rows, "more Stores"/"more Deals" entries become
 * see-more rows, and "See all" entries show the label followed by the stored query. Any other
 * entry becomes an item row whose right-hand text is looked up in the map under that same string.
 * Every call inflates a fresh view and ignores convertView.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomArrayAdapter extends ArrayAdapter<String> {
    int mResource;
    Context mContext;
    ArrayList<String> mList;
    String mQuery;
    /**
     * Keys are the list strings themselves, so duplicate entries share one label.
     */
    HashMap<String, String> map;

    public CustomArrayAdapter(@NonNull Context context, int resource, HashMap<String, String> map, @NonNull ArrayList<String> objects, String query) {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
        mList = objects;
        this.map = map;
        mQuery = query;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View result;

        if (mList.get(position).equalsIgnoreCase("DealsSeparator")) {
            result = LayoutInflater.from(mContext).inflate(R.layout.dropdown_item_deals_separator, parent, false);
        }
        else if (mList.get(position).equalsIgnoreCase("RecommendedSeparator")){
            result = LayoutInflater.from(mContext).inflate(R.layout.dropdown_item_recommended_separator, parent, false);
        }
        else if (mList.get(position).contains("more Stores") || mList.get(position).contains("more Deals")) {
            result = LayoutInflater.from(mContext).inflate(R.layout.dropdown_item_see_more, parent, false);
            TextView tv = (TextView) result.findViewById(R.id.text);
            tv.setText(mList.get(position));
        }
        else if (mList.get(position).contains("See all")) {
            result = LayoutInflater.from(mContext).inflate(R.layout.dropdown_item_link, parent, false);
            TextView beginText = (TextView) result.findViewById(R.id.beginText);
            TextView query = (TextView) result.findViewById(R.id.queryText);
            // The trailing space keeps the label from running into the query text.
            beginText.setText(mList.get(position) + " ");
            query.setText(mQuery);
        }
        else {
            result = LayoutInflater.from(mContext).inflate(R.layout.dropdown_item, parent, false);
            TextView leftText = (TextView) result.findViewById(R.id.leftText);
            String text = mList.get(position);
            // Example: a 40-character name shows its first 35 characters plus "...", 38 characters
            // in all.
            if (text.length() > 35)
                text = text.substring(0,35) + "...";
            leftText.setText(text);
            // A missing entry or the literal text "null" uses INVISIBLE, which keeps the row's
            // spacing unlike GONE.
            TextView cashback = (TextView) result.findViewById(R.id.rightText);
            String content;
            // Check for cashbacks
            if (map.get(mList.get(position)) == null || map.get(mList.get(position)).equals("null"))
                cashback.setVisibility(View.INVISIBLE);
            else {
                content = map.get(mList.get(position));
                // Labels with neither "Cash Back" nor "Up to" turn black, and an "Offer" label
                // then overrides this with gray and the default typeface.
                if (!content.contains("Cash Back") && !content.contains("Up to"))
                    cashback.setTextColor(Color.parseColor("#000000"));
                if (content.contains("Offer")) {
                    cashback.setTypeface(Typeface.DEFAULT);
                    cashback.setTextColor(Color.parseColor("#808080"));
                }
                // Example: "5% Cash Back" is shown as "5% ".
                content = content.replace("Cash Back", "");
                cashback.setText(content);
            }
        }

        return result;
    }
}
