/*
 * Styles the action bar of the error screens: the constructor sets the "BeFrugal" title and a blue
 * background, and showActionBar turns off the home, up and custom views so that only the title
 * shows.
 */
package cii.befrugalandroidapp;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;

import androidx.appcompat.app.ActionBar;

//for the Action Bar of the bad connection and crash screens
public class ActionBarCrash {
    public ActionBarCrash(ActionBar actionBar){
        actionBar.setTitle("BeFrugal");
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2196F3")));
    }

    public void showActionBar(ActionBar actionBar, LayoutInflater layoutInflater)
    {
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
    }
}
