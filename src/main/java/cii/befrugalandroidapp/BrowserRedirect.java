/*
 * Opens the URL in the "subAction" extra with an ACTION_VIEW intent, so the system picks an app
 * for it, then finishes at once so that this activity does not stay on the back stack.
 */
package cii.befrugalandroidapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

//Opens the notification's "subAction" URL in the browser
public class BrowserRedirect extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("subAction"))));
        finish();
    }
}
