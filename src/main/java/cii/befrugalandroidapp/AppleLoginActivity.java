/*
 * Signs the user in through Apple's authorize page in a Custom Tab and captures the result.
 * onCreate opens the page with a random state and nonce; a redirect delivered to onNewIntent is
 * accepted only if its fragment carries the same state, and that fragment is then saved in
 * SharedPreferences as "AppleLoginResult". onResume finishes the activity on its second resume
 * after launch, which covers the user coming back without an accepted redirect.
 */
package cii.befrugalandroidapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.UUID;

public class AppleLoginActivity extends AppCompatActivity {
    private FragmentController controller;
    String AUTHURL = "https://appleid.apple.com/auth/authorize";
    String CLIENT_ID = "YOUR_APPLE_SERVICE_ID";
    String REDIRECT_URI = Uri.encode("https://www.rewards-portal.example/Login/AppleID/");
    String SCOPE = "";
    boolean launched = false;
    boolean finishNext = false;
    private String state;

    public AppleLoginActivity(){

    }
    public AppleLoginActivity(FragmentController controller){
        this.controller = controller;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Returning here keeps the original state and avoids opening a second tab.
        if (savedInstanceState != null) {
            // recreated while the sign-in tab is open: its redirect carries the first state
            state = savedInstanceState.getString("state");
            launched = savedInstanceState.getBoolean("launched");
            finishNext = savedInstanceState.getBoolean("finishNext");
            return;
        }
        state = UUID.randomUUID().toString();
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        // An int taken from the first four of 20 random bytes; it can be negative and is sent in
        // decimal.
        int nonce = ByteBuffer.wrap(bytes).getInt();

        // With response_mode=fragment, the code and id_token come back after '#' in the redirect
        // URL.
        String url = AUTHURL + "?response_type=code%20id_token&v=1.1.6&response_mode=fragment"
                +"&client_id=" + CLIENT_ID + "&scope=" + SCOPE + "&state=" + state + "&redirect_uri=" + REDIRECT_URI
                + "&nonce=" + nonce;
        System.out.println(url);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabColorSchemeParams.Builder params = new CustomTabColorSchemeParams.Builder();
        params.setToolbarColor(Color.parseColor("#2196F3"));
        builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, params.build());
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
        launched = true;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("state", state);
        outState.putBoolean("launched", launched);
        outState.putBoolean("finishNext", finishNext);
    }
    @Override
    protected void onNewIntent(Intent data){
        super.onNewIntent(data);
        System.out.println("Here?");
        if(data.getData() != null){
            String urlData = data.getData().toString();
            if(urlData.contains("https://www.rewards-portal.example/Login/AppleID/")){
                try {
                    // A URL without '#' makes splitUrl[1] throw, which is caught, leaving the
                    // activity open.
                    String[] splitUrl = urlData.split("#");
                    // Prefixing "?" lets Uri parse the fragment as a query: "state=abc&code=xyz"
                    // yields "abc". On a mismatch nothing is saved, and the following onResume
                    // finishes the activity.
                    if(splitUrl[1] != null && state != null
                            && state.equals(Uri.parse("?" + splitUrl[1]).getQueryParameter("state"))){
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        sp.edit().putString("AppleLoginResult", splitUrl[1]).apply();
                        finish();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }


            } else {
                finish();
            }
        } else {
            finish();
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("ON RESUME");
        // After onCreate, launched is true, so the first resume only sets finishNext; the next
        // resume, such as after the tab is closed, finishes.
        if(finishNext){
            System.out.println("FINISH HERE");
            finish();
        }
        if(launched && !finishNext){
            finishNext = true;
        }
    }
}
