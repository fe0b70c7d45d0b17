/*
 * Activity opened from a web notification. It forces "NoHome" into the bundle, then opens a web
 * view for the notification's subAction value, on first launch and on every new intent.
 */
package cii.befrugalandroidapp;

import android.content.Intent;
import android.os.Bundle;

public class NotificationWrapperWeb extends FragmentController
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

        parseNotification(getIntent().getExtras());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        parseNotification(intent.getExtras());
    }

    private void parseNotification(Bundle extras)
    {
        // The subAction extra is the web view target, and every other argument is null or false.
        initWebView(extras.getString("subAction"), null, false, false, null, null);
    }
}
