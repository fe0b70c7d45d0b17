/*
 * Crash screen: it reports the exception passed in the launching intent to Firebase Crashlytics,
 * shows the crash layout under the shared action bar header, and opens FragmentController when the
 * refresh button is released.
 */
package cii.befrugalandroidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashDiverter extends AppCompatActivity {
    protected ActionBarCrash aBar;
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = this.getIntent().getExtras();
        // With no extras at all, this new empty Exception is recorded instead; otherwise the extra
        // under the key "Exception" is used.
        Exception exception = new Exception();
        if(extras != null) {
            exception = (Exception) extras.getSerializable("Exception");
        }
        crashlytics.recordException(exception);
        if(getSupportActionBar() != null) {
            aBar = new ActionBarCrash(getSupportActionBar());
            aBar.showActionBar(getSupportActionBar(), getLayoutInflater());
        }
        setContentView(R.layout.crash_screen);
        // Kept as the Intent context because this inside the listener refers to the anonymous
        // listener.
        Activity act = this;
        findViewById(R.id.refreshButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // This screen is not finished here, so it stays on the back stack below
                    // FragmentController.
                    Intent intent = new Intent(act, FragmentController.class);
                    CrashDiverter.this.startActivity(intent);
                    v.performClick();
                }
                return true;
            }
        });

    }


}
