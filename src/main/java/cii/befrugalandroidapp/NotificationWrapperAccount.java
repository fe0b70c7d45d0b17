/*
 * Activity opened from a notification that goes straight to the account page. It forces the
 * "NoHome" flag into the bundle before base setup, and reopens the page when a new notification
 * intent arrives.
 */
package cii.befrugalandroidapp;

import android.content.Intent;
import android.os.Bundle;

public class NotificationWrapperAccount extends FragmentController
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if(savedInstanceState == null)
        {
            // A fresh bundle ensures the flag is set even on a first launch.
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("NoHome", true);

        super.onCreate(savedInstanceState);
        initMyAccount(false, false);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        initMyAccount(false, false);
    }
}
