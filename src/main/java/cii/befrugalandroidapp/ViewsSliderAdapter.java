/*
 * Pages a fixed array of layout resources in a RecyclerView, one static page per entry.
 */
package cii.befrugalandroidapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class ViewsSliderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private int layouts[];
    Activity activity;

    public ViewsSliderAdapter(int[] layouts, Activity activity) {
        this.layouts = layouts;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(activity).inflate(viewType, parent, false);
        return new SliderViewHolder(view);
    }

    /**
     * Pages hold no per-position data, so binding has nothing to do.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    /**
     * The layout resource ID itself is the view type, so onCreateViewHolder inflates viewType
     * directly and pages sharing a layout share recycled holders.
     */
    @Override
    public int getItemViewType(int position) {
        return layouts[position];
    }

    @Override
    public int getItemCount() {
        return layouts.length;
    }

    public class SliderViewHolder extends RecyclerView.ViewHolder {
        public View content;
        public SliderViewHolder(final View itemView) {
            super(itemView);
            // content is null when the page layout has no view with that ID.
            content = itemView.findViewById(R.id.content);

        }
    }
}
