/*
 * Opens the all-coupons page straight away. It passes NoHome=true in the bundle given to
 * FragmentController.onCreate, creating the bundle when none was saved, and reopens coupons when a
 * new intent arrives.
 */
package cii.befrugalandroidapp;

import android.content.Intent;
import android.os.Bundle;

public class NotificationWrapperAllCoupons extends FragmentController
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if(savedInstanceState == null)
        {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("NoHome", true);

        super.onCreate(savedInstanceState);
        initAllCoupons(false);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        initAllCoupons(false);
    }
}
