/*
 * Activity opened from a notification that goes straight to the featured BCB page. It forces
 * "NoHome" into the bundle before base setup, and reopens the page on each new intent.
 */
package cii.befrugalandroidapp;

import android.content.Intent;
import android.os.Bundle;

public class NotificationWrapperBCB extends FragmentController
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if(savedInstanceState == null)
        {
            // A first launch has no bundle, so one is created to carry the flag.
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("NoHome", true);

        super.onCreate(savedInstanceState);
        initFeaturedBCB(false, false, true);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        initFeaturedBCB(false, false, true);
    }
}
