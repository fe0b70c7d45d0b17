/*
 * Lists the category names held in controller.categories, each with an icon, in a ListView whose
 * rows open that category. LoadCategoryImagesTask splits the names and looks up the icons in the
 * background, then stores them with setCategoryGroups. It then calls showCategoriesPage on the UI
 * thread, which binds a CategoryAdapter. The first load from onStart and each pull to refresh
 * start a new task, and a scroll listener remembers the first visible row so the next bind can
 * return to it.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class AllCategoriesFragmentController extends MainFragment
{
    /**
     * Null until the first task finishes; CategoryAdapter shows no rows while it is null.
     */
    private ArrayList<CategoryGroup> groups = null;
    private SwipeRefreshLayout refreshLayout;
    ListView content;
    /**
     * First visible row, updated on every scroll change and applied once after the next bind.
     */
    int lastVisiblePosition = 0;

    /**
     * No-argument constructor for framework recreation; controller stays null with it, so onStart
     * does nothing.
     */
    public AllCategoriesFragmentController()
    {
    }

    public AllCategoriesFragmentController(FragmentController controller)
    {
        super(R.layout.all_categories, "AllCategories", controller);
        this.controller = controller;
        layoutId = R.layout.all_categories;
        tag = "AllCategories";
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (controller != null)
        {
            controller.updateBottomMenu();
            controller.createMenuDrawer();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (controller == null)
            return;

        controller.prevPage = controller.currentPage;
        controller.currentPage = tag;

        this.content = (ListView) getView().findViewById(R.id.allCategoriesList);
        if (content != null && content.getViewTreeObserver() != null)
        {
            // Each scroll change copies the list's first visible row index into
            // lastVisiblePosition.
            content.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
            {
                @Override
                public void onScrollChanged()
                {
                    if (content != null)
                        lastVisiblePosition = content.getFirstVisiblePosition();
                }
            });
        }

        // The category list is rebuilt every time the page starts; there is no check for groups
        // that are already loaded.
        initPage();
    }

    private void initPage()
    {
        if (getView() == null)
            return;

        refreshLayout = getView().findViewById(R.id.swipeRefresh);
        if (refreshLayout != null)
        {
            refreshLayout.setColorSchemeColors(Color.parseColor("#2196F3"));
            // A pull to refresh reruns the same task, which rebuilds the list from
            // controller.categories.
            refreshLayout.setOnRefreshListener(
                () -> {
                    new LoadCategoryImagesTask().execute(
                        controller.wsURLBase + "GetAllCategories",
                        controller.networkController.getBFUser(),
                        controller.appVersion);
                });
        }

        TextView title = (TextView) getView().findViewById(R.id.generalViewTitle);

        if (title != null)
            title.setText(R.string.categories_AllCategories);

        new LoadCategoryImagesTask().execute(
             controller.wsURLBase + "GetAllCategories",
             controller.networkController.getBFUser(),
             controller.appVersion);
    }

    private void setCategoryGroups(ArrayList<CategoryGroup> groups)
    {
        this.groups = groups;
    }

    /**
     * Binds the groups to the list, restores the saved row once and clears both loading
     * indicators. Any exception is printed rather than thrown, so a failed bind does not reach the
     * task.
     */
    private void showCategoriesPage()
    {
        try
        {
            if (getView() == null)
                return;

            this.content = (ListView) getView().findViewById(R.id.allCategoriesList);

            CategoryAdapter adapter = new CategoryAdapter(groups);
            if (content != null)
            {
                content.setAdapter(adapter);
                content.setFastScrollAlwaysVisible(false);

                content.setOnItemClickListener(
                    (parent, view, position, id) -> {
                        TextView nameView = (TextView) view.findViewById(R.id.linkName);
                        if (nameView != null)
                        {
                            String categoryName = nameView.getText().toString().replace("·", "-");
                            controller.initIndividualCategory(categoryName, true);
                        }
                    });

                // Restores the row once; resetting it to 0 keeps later binds at the top until the
                // user scrolls again.
                if (content != null && lastVisiblePosition != 0)
                {
                    content.setSelection(lastVisiblePosition);
                    lastVisiblePosition = 0;
                }
            }

            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
            controller.removeMasterProgBar();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    class LoadCategoryImagesTask extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args)
        {
            // Category names are stored as one string separated by "%", so "A%B-C" yields two
            // groups, "A" and "B-C".
            String[] catGroups = controller.categories.split("%");
            ArrayList<CategoryGroup> categoryGroups = new ArrayList<CategoryGroup>();

            for (int num = 0; num < catGroups.length; ++num)
            {
                CategoryGroup group = new CategoryGroup();
                group.categoryName = catGroups[num];
                group.categoryImageId = controller.inflationController.getCategoryImageId(group.categoryName);
                categoryGroups.add(group);
            }

            // Stored on the fragment so showCategoriesPage, run from onPostExecute on the UI
            // thread, can read it.
            setCategoryGroups(categoryGroups);

            return null;
        }

        @Override
        protected void onPostExecute(String res)
        {
            super.onPostExecute(res);
            showCategoriesPage();
        }

        /**
         * Joins the pairs as URL-encoded key=value items separated by "&", with no leading "&".
         * For example, pairs (q, "a b") and (n, "1") give "q=a+b&n=1".
         */
        private String createQuery(List<AbstractMap.SimpleEntry<String, String>> params)
        {
            StringBuilder builder = new StringBuilder();
            boolean first = true;

            for (AbstractMap.SimpleEntry<String, String> param : params)
            {
                if (first)
                    first = false;
                else
                    builder.append("&");
                try
                {
                    builder.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8.name()));
                    builder.append("=");
                    builder.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8.name()));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return builder.toString();
        }
    }

    class CategoryAdapter extends BaseAdapter
    {
        private ArrayList<CategoryGroup> items;
        private LayoutInflater mInflater;

        CategoryAdapter(ArrayList<CategoryGroup> items)
        {
            this.items = items;
            mInflater = (LayoutInflater) controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            if (items == null)
                return 0;

            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses the recycled row view when one is given and fills in its name and icon; hyphens
         * in names are shown as middle dots.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            if (view == null)
                view = mInflater.inflate(R.layout.link_layout_category, parent, false);

            CategoryGroup group = items.get(position);
            if (group != null)
            {
                TextView linkName = (TextView) view.findViewById(R.id.linkName);
                if (linkName != null)
                    linkName.setText(group.categoryName.replace("-" , "·"));

                ImageView categoryImage = (ImageView) view.findViewById(R.id.categoryImage);
                if (categoryImage != null)
                    categoryImage.setImageResource(group.categoryImageId);
            }

            return view;
        }
    }

    /**
     * One list row: the category name and the drawable resource id of its icon.
     */
    static class CategoryGroup
    {
        String categoryName;
        int categoryImageId;
    }
}
