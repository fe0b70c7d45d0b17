/*
 * Activity opened from a notification that goes straight to the all-deals page. It forces "NoHome"
 * into the bundle before base setup, and reopens the page on each new intent.
 */
package cii.befrugalandroidapp;

import android.content.Intent;
import android.os.Bundle;

public class NotificationWrapperAllDeals extends FragmentController
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if(savedInstanceState == null)
        {
            // Without this bundle a first launch would have nowhere to carry the flag.
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("NoHome", true);

        super.onCreate(savedInstanceState);
        initAllDeals(false, false, true);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        initAllDeals(false, false, true);
    }
}
