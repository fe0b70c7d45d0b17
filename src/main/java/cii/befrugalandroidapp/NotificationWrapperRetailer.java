/*
 * Activity opened from a retailer notification. It forces "NoHome" into the bundle, reads the
 * retailer id from the intent extras, looks that retailer up, then opens its page. A new intent
 * repeats this with the new extras.
 */
package cii.befrugalandroidapp;

import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.Callable;

public class NotificationWrapperRetailer extends FragmentController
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

    /**
     * With null extras nothing is opened.
     */
    private void parseNotification(Bundle extras)
    {
        // The subAction value to a retailer action is the retailerId and not the Id of a web notification like everything else
        if(extras != null)
        {
            // subAction is parsed as an integer retailer id. Once getRetailer calls back, the
            // controller's univRetailerReturn field is passed to initRetailer.
            this.getRetailer(Integer.valueOf(extras.getString("subAction")), new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    initRetailer(univRetailerReturn, false);
                    return null;
                }
            });
        }
    }
}
