/*
 * Adapts a list of strings for a search field. The constructor copies the given list into two
 * lists, orig and _items, and getCount and getItem read from _items rather than the superclass
 * storage. The filter returns _items whole with its size, whatever the constraint. On publishing,
 * it reports a data change to observers when that size is above zero and invalidates the data when
 * it is zero.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class CustomSearchAdapter extends ArrayAdapter<String> implements Filterable {

    ArrayList<String> _items = new ArrayList<>();
    ArrayList<String> orig = new ArrayList<>();

    public CustomSearchAdapter(@NonNull Context context, int resource, @NonNull ArrayList<String> objects) {
        super(context, resource, objects);
        for (int i = 0; i < objects.size(); i++)
            orig.add(objects.get(i));
        _items.addAll(objects);
    }

    public int getCount() {
        // A null _items yields zero rows instead of throwing.
        return _items != null ? _items.size() : 0;
    }

    public String getItem(int position) {
        return _items.get(position);
    }
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                filterResults.values = _items;
                filterResults.count = _items.size();
                return filterResults;
            }
        };
    }
}
