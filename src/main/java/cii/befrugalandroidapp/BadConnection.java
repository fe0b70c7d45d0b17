/*
 * Screen for a failed connection: it shows the bad-connection layout under the shared action bar
 * header, closes itself when the refresh button is released, and records in default preferences
 * when the user leaves it with back.
 */
package cii.befrugalandroidapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class BadConnection extends AppCompatActivity {

    /**
     * Stays null when the activity has no support action bar.
     */
    protected ActionBarCrash aBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       //The action bar may be missing
        if(getSupportActionBar() != null) {
            aBar = new ActionBarCrash(getSupportActionBar());
            aBar.showActionBar(getSupportActionBar(), getLayoutInflater());
        }
        setContentView(R.layout.bad_connection_screen);
        findViewById(R.id.refreshButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release finishes the screen, returning to the activity beneath it;
                // returning true consumes every touch event, so performClick is called by hand to
                // keep click and accessibility handling.
                if(event.getAction() == MotionEvent.ACTION_UP){

                    finish();
                    v.performClick();
                }
                return true;
            }
        });
    }

    //Remember that the user left this screen with the back button
    @Override
    public void onBackPressed() {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("BadConnectionShown", true);
        editor.apply();
        super.onBackPressed();
    }
}
