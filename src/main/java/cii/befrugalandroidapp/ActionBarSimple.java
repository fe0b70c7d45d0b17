/*
 * Sets up a plain action bar: the constructor applies a title and a solid blue background, and
 * showActionBar replaces the bar's content with a centered custom layout showing the given title
 * and a done button that finishes the passed activity.
 */
package cii.befrugalandroidapp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;

//for simple Action Bar
public class ActionBarSimple extends AppCompatActivity implements Serializable{
    public ActionBarSimple(ActionBar actionBar){
        actionBar.setTitle("BeFrugal");
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2196F3")));
    }

    public void showActionBar(ActionBar actionBar, LayoutInflater layoutInflater, String title, final Activity activity)
    {
        // Inflated without a parent; its size comes from the WRAP_CONTENT, centered layout params
        // given to setCustomView.
        View appBarLayout = layoutInflater.inflate(R.layout.menu_custom_simple, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // The done action finishes the activity passed in, not this object.
        this.setDoneOnTouch(appBarLayout.findViewById(R.id.doneButton), activity);
        TextView titleView = (TextView)appBarLayout.findViewById(R.id.titleView);
        titleView.setText(title);
        actionBar.setCustomView(appBarLayout, layoutParams);
    }


    private void setDoneOnTouch(View button, final Activity activity){
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Finishes only on finger lift; returning true for every event consumes the whole
                // gesture, so the button receives its ACTION_UP.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    activity.finish();
                    view.performClick();
                }
                return true;
            }
        });
    }


}
