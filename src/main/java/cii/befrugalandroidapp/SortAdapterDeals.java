/*
 * Supplies the spinner views for a fixed array of sort labels. The collapsed spinner shows "Sort
 * by " plus the selected label in bold blue. The open dropdown lists every label in black on
 * white, and puts a check mark on the row whose index equals curSelected. getView and
 * getDropDownView both delegate to handleView, which branches on its isDropDown flag. The owner
 * must call setSelected to move the check mark, since nothing here updates curSelected on
 * selection.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class SortAdapterDeals extends ArrayAdapter<String> implements SpinnerAdapter {


    /**
     * Index of the dropdown row that gets the check mark; it starts at 0, so the first label is
     * checked until setSelected is called.
     */
    private int curSelected = 0;
    private String[] sortArray;
    private LayoutInflater inflater;
    private String from = "";

    SortAdapterDeals(Context ctx, String[] sortArray, String from) {
        super(ctx, R.layout.sort_spinner_item, sortArray);

        this.sortArray = sortArray;
        inflater = LayoutInflater.from(ctx);
        this.from = from;
    }

    public void setSelected(int sel) {
        curSelected = sel;
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {

        TextView textView = (TextView) handleView(pos,cnvtView,prnt,false);

        return textView;
    }

    @Override
    public int getCount() {
        return sortArray.length;
    }

    @Override
    public View getDropDownView(int pos, View cnvtView, ViewGroup prnt) {

        TextView textView = (TextView) handleView(pos, cnvtView, prnt, true);

        return textView;
    }

    private View handleView(int pos, View cnvtView, ViewGroup prnt, boolean isDropDown)
    {
        // Dropdown rows come from the superclass, which builds them from
        // R.layout.sort_spinner_item, and are then restyled on every call.
        if(isDropDown) {
            TextView textView = null;
            textView = (TextView) super.getDropDownView(pos, cnvtView, prnt);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.START);
            textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            // The checked row gets 10 left padding and the others 56, so the "✓ " prefix sits in
            // the space the other rows leave as indent.
            if(pos == curSelected) {
                textView.setText("✓ " + sortArray[pos]);
                textView.setPadding(10, 20, 10, 20);
            } else {
                textView.setText(sortArray[pos]);
                textView.setPadding(56, 20, 10, 20);
            }
            return textView;
        } else {
            TextView view = null;

            // A recycled view is reused as is; otherwise sort_spinner_main is inflated without
            // attaching, because the spinner adds the returned view itself.
            if (cnvtView == null) {
                view = (TextView) inflater.inflate(R.layout.sort_spinner_main, prnt, false);
            } else {
                view = (TextView) cnvtView;
            }

            view.setText("Sort by " + sortArray[pos]);
            view.setTextColor(Color.parseColor("#2196F3"));
            view.setTypeface(null, Typeface.BOLD);

            return view;
        }
    }

}
