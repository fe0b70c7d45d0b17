/*
 * Fills a state spinner from a fixed array of names and draws both spinner faces through one
 * helper. The closed spinner inflates its own item layout and reuses a recycled view when given
 * one. Rows of the open list come from the base adapter's row layout and are recoloured black.
 * Both take their text from the array by position.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class StateAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

    private LayoutInflater inflater;
    private String[] states;


    /**
     * The same array goes to the base adapter and is kept here, so getCount and handleView read
     * the same entries.
     */
    StateAdapter(Context context, String[] states) {
        super(context, R.layout.state_dropdown_item, states);
        this.states = states;
        inflater = LayoutInflater.from(context);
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
        return states.length;
    }

    public void setSelected(String sort) {
    }

    /**
     * The flag picks the source view: true for rows of the opened list, false for the spinner's
     * closed face.
     */
    private View handleView(int position, View convertView, ViewGroup parent, boolean isDropDownView) {
        TextView textView;

        if (isDropDownView) {
            textView = (TextView) super.getDropDownView(position, convertView, parent);
            textView.setTextColor(Color.BLACK);
            System.out.println("SORT HERE?");
            textView.setText(states[position]);
            return textView;

        } else {
            textView = (TextView) ((convertView == null) ? inflater.inflate(R.layout.state_spinner_item,
                    parent, false) : convertView);
        }

        textView.setText(states[position]);
        return textView;
    }
}
