/*
 * Bridges drawer open, close and drag-state events to the search state kept in an
 * ActionBarController, so an open search view is closed whenever the drawer moves. The controller
 * and the FragmentController activity are held through weak references and read back on each
 * callback. The searchOpen and openSearchBar flags live on the controller and are reset here once
 * acted on. The open and close callbacks end by invalidating the options menu, and state changes
 * end by resyncing the toggle icon.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.ref.WeakReference;

class ActionBarControllerDrawerToggle extends ActionBarDrawerToggle
{
    private WeakReference<ActionBarController> actionBarControllerRef;
    WeakReference<FragmentController> fragmentControllerRef;

    ActionBarControllerDrawerToggle(ActionBarController actionBarController, FragmentController activity)
    {
        // The drawer layout is looked up in the activity's own view tree, so the activity's
        // content view must already be set before this toggle is built.
        super(activity, (DrawerLayout)activity.findViewById(R.id.drawerLayout), R.string.drawer_open, R.string.drawer_close);
        this.actionBarControllerRef = new WeakReference<>(actionBarController);
        this.fragmentControllerRef = new WeakReference<>(activity);
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        super.onDrawerOpened(drawerView);
        ActionBarController actionBarController = this.actionBarControllerRef.get();
        FragmentController fragmentController = this.fragmentControllerRef.get();
        // Opening the drawer hides the search view with the bottom_down animation; here searchOpen
        // is cleared only when the view exists, unlike onDrawerClosed, which clears it either way.
        if (actionBarController.searchOpen && fragmentController.searchView != null)
        {
            Animation bottomDown = AnimationUtils.loadAnimation(fragmentController, R.anim.bottom_down);
            fragmentController.searchView.startAnimation(bottomDown);
            fragmentController.searchView.setVisibility(View.GONE);
            actionBarController.searchOpen = false;
        }
        fragmentController.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View view)
    {
        ActionBarController actionBarController = this.actionBarControllerRef.get();
        FragmentController fragmentController = this.fragmentControllerRef.get();
        // openSearchBar is a pending request: search is opened only after the drawer finishes
        // closing, and then the request is consumed.
        if (actionBarController.openSearchBar)
        {
            actionBarController.searchPressed(actionBarController.actionBar);
            actionBarController.openSearchBar = false;
        }

        if (actionBarController.searchOpen) {
            if (fragmentController.searchView != null) {
                Animation bottomDown = AnimationUtils.loadAnimation(fragmentController, R.anim.bottom_down);
                fragmentController.searchView.startAnimation(bottomDown);
                fragmentController.searchView.setVisibility(View.GONE);
            }
            actionBarController.searchOpen = false;
        }
        fragmentController.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
        ActionBarController actionBarController = this.actionBarControllerRef.get();
        FragmentController fragmentController = this.fragmentControllerRef.get();
        // Any non-idle state counts, whether dragging or settling, so touching the drawer while
        // search is open swaps in the menu_custom layout, rewires its search button, closes search
        // and the drawer, and hides the soft keyboard.
        if(actionBarController.searchOpen && newState!=DrawerLayout.STATE_IDLE){
            actionBarController.setSearchTouchListener(actionBarController.setNewLayout(actionBarController.actionBar, fragmentController, R.layout.menu_custom).findViewById(R.id.search), actionBarController.actionBar);
            if (fragmentController.searchView != null) {
                actionBarController.closeSearch();
                fragmentController.closeDrawer();//close drawer
                InputMethodManager inputMethodManager = (InputMethodManager) fragmentController.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (fragmentController.getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(fragmentController.getCurrentFocus().getWindowToken(), 0);
                }
            }
            actionBarController.searchOpen = false;
        }
        // Runs on every state change so the toggle icon follows the drawer.
        fragmentController.drawerToggle.syncState();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
    }
}
