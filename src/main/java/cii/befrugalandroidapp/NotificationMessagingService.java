/*
 * Turns Firebase Cloud Messaging events into app behaviour. Messages whose data marks them high
 * priority become a system notification, and tapping it opens an activity chosen from the
 * notification's click action. When the device token changes, the new token is saved in default
 * shared preferences and posted to the web service on a background thread. sendNotification builds
 * the notification and asks createNotificationIntent for the target. registerNotificationToken
 * sends its request through createHttpsUrlConnectionPost, which reads the same preferences for
 * auth cookies, and then drains the reply with getResponseString.
 */
package cii.befrugalandroidapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class NotificationMessagingService extends FirebaseMessagingService
{
    // Receives the message after it arrives.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // The priority comes from the data payload, not the notification payload; the match below
        // is case-sensitive, so "high" or a missing key drops the message without any
        // notification.
        String actionPriority = remoteMessage.getData().get("actionPriority");

        // Only high priority messages are shown as notifications
        if (actionPriority != null && actionPriority.equals("High"))
        {
            sendNotification(remoteMessage);
        }
    }

    // Receives a new token after it is generated
    @Override
    public void onNewToken(String token)
    {
        // Save device token to preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The "Missing" default makes the very first token differ from the stored value, so it is
        // saved and registered; receiving the already stored token again skips both steps.
        String tempToken = prefs.getString("NotificationToken", "Missing");
        if(tempToken != null && !tempToken.equals(token))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("NotificationToken", token);
            editor.apply();

            // Runs after apply() has queued the save, so the token stays stored even when the
            // network registration later fails.
            registerNotificationToken(token);
        }
    }

    private void sendNotification(RemoteMessage remoteMessage)
    {
        RemoteMessage.Notification notify = remoteMessage.getNotification();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id must equal the "default" id given to the builder below, or Android
            // 8.0 and later will not post the notification; creating an already existing channel
            // is allowed, so this runs on every message.
            String channelId = "default";
            NotificationChannel channel = new NotificationChannel(channelId, "YOUR_CHANNEL_NAME", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("YOUR_NOTIFICATION_CHANNEL_DESCRIPTION");
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "default")
                .setSmallIcon(R.mipmap.icon_notification)
                .setColor(ContextCompat.getColor(this, R.color.notification_color))
                .setSound(soundUri)
                .setAutoCancel(true);

        // Title and body come only from the notification payload; a data-only message yields a
        // notification without text.
        if(notify != null)
        {
            notificationBuilder.setContentTitle(notify.getTitle())
                    .setContentText(notify.getBody());
        }

        Intent intent = createNotificationIntent(remoteMessage);
        if(intent != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
            // PendingIntent whose extras are replaced by the latest message, and FLAG_ONE_SHOT
            // lets it fire once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);

            // The fixed id 0 makes each new notification replace the one currently shown instead
            // of stacking beside it.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }

    private Intent createNotificationIntent(RemoteMessage remoteMessage)
    {
        Intent intent = new Intent(this, FragmentController.class);

        // Defaults to the home action, which no case below matches, so a message without a click
        // action opens FragmentController through the default branch.
        String clickAction = "befrugal.HOME";
        if(remoteMessage.getNotification() != null && remoteMessage.getNotification().getClickAction() != null)
        {
            clickAction = remoteMessage.getNotification().getClickAction();
        }

        if(clickAction != null)
        {
            // Each known click action maps to one activity; any unknown value falls back to
            // FragmentController.
            switch (clickAction)
            {
                case "befrugal.RECEIVEDCASHBACK":
                    intent = new Intent(this, NotificationWrapperReceivedCashback.class);
                    break;

                case "befrugal.MYACCOUNT":
                    intent = new Intent(this, NotificationWrapperAccount.class);
                    break;

                case "befrugal.ALLDEALS":
                    intent = new Intent(this, NotificationWrapperAllDeals.class);
                    break;

                case "befrugal.BONUSCASHBACK":
                    intent = new Intent(this, NotificationWrapperBCB.class);
                    break;

                case "befrugal.ALLTOPCOUPONS":
                    intent = new Intent(this, NotificationWrapperAllCoupons.class);
                    break;

                case "befrugal.WEB":
                    intent = new Intent(this, NotificationWrapperWeb.class);
                    break;

                case "befrugal.SIMPLEWEB":
                    intent = new Intent(this, NotificationWrapperSimpleWeb.class);
                    break;

                case "befrugal.RETAILER":
                    intent = new Intent(this, NotificationWrapperRetailer.class);
                    break;

                case "befrugal.WEBEXTERNAL":
                    intent = new Intent(this, BrowserRedirect.class);
                    break;

                default:
                    intent = new Intent(this, FragmentController.class);
                    break;
            }

            // subAction is read from the data payload and passed on as an extra;
            // NotificationWrapperSimpleWeb, for example, hands it to initSimpleWeb.
            String subAction = remoteMessage.getData().get("subAction");
            if(subAction != null)
            {
                intent.putExtra("subAction", subAction);
            }

            return intent;
        }

        return null;
    }

    private void registerNotificationToken(final String token)
    {
        // The request runs on its own thread and this method returns at once; any exception thrown
        // inside run, including one from the response read, is caught and printed.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                try
                {
                    String route = "SubscribePushNotifications";
                    // The leading "&" is needed because createHttpsUrlConnectionPost appends these
                    // params directly after its own UserToken and toolbarversion fields.
                    String post = "&registrationToken=" + token;

                    String url = "https://api.shop.example/wssimple.asmx/" + route;
                    HttpsURLConnection conn = createHttpsUrlConnectionPost(url, post);
                    // The reply text is discarded, but reading it completes the exchange, and an
                    // HTTP error status makes getInputStream throw into the catch below.
                    getResponseString(conn);
                    conn.disconnect();
                }
                catch (Exception e)
                {
                    System.err.println("Failed to register token: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    private String getResponseString(HttpsURLConnection conn) throws IOException
    {
        InputStream bin = new BufferedInputStream(conn.getInputStream());

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte data[] = new byte[1024];
        int count;
        // Each read takes at most 1024 bytes, and the loop stops when read returns -1 at end of
        // stream; a 2500-byte reply could arrive as 1024, 1024 and 452.
        while ((count = bin.read(data, 0, data.length)) != -1) {
            out.write(data, 0, count);
        }

        final byte[] response = out.toByteArray();
        // Decodes with the platform default charset.
        String answer = new String(response);
        bin.close();

        return answer;
    }

    private HttpsURLConnection createHttpsUrlConnectionPost(String url, String postParams) throws IOException, PackageManager.NameNotFoundException
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String cookies = prefs.getString("AuthCookies", "Missing");
        // Each ';'-separated cookie containing "bfuser" supplies the text between its first and
        // second '='. For "a=1; bfuser=abc" the parts are "a=1" and " bfuser=abc", giving "abc". A
        // later match overwrites an earlier one, and a part without '=' leaves the token
        // unchanged.
        String[] cookieSplit = cookies.split(";");
        String userToken = "";

        for(int i = 0; i < cookieSplit.length; ++i)
        {
            String part = cookieSplit[i];
            if(part.contains("bfuser"))
            {
                String[] accPart = part.split("=");
                if(accPart.length > 1)
                {
                    userToken = accPart[1];
                }
            }
        }

        // Without stored cookies the token comes from tempUserToken instead, or is empty if that
        // is absent too.
        if(cookies.equals("Missing"))
        {
            userToken = prefs.getString("tempUserToken", "");
        }

        // A versionName of "3.1" gives "android-phone-3.1".
        String version = "android-phone-" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        String post = "UserToken=" + URLEncoder.encode(userToken, StandardCharsets.UTF_8.toString());
        post += "&toolbarversion=" + version;

        if(url.contains("ReferralLinks"))
        {
            post += "&referralToken=&addonType=";
        }

        if(postParams != null)
        {
            post += postParams;
        }

        java.net.URL realUrl = new java.net.URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) realUrl.openConnection();
        conn.setSSLSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault());

        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        // Check that cookie exists
        if(!cookies.equals("Missing"))
        {
            // The stored cookie string is sent unchanged; without it, a cookie is built from the
            // fallback token, so the server gets the user token in both the body and the Cookie
            // header.
            conn.setRequestProperty("Cookie", cookies);
        }
        else
        {
          conn.setRequestProperty("Cookie", "bfuser=" + userToken);
        }

        OutputStream os = conn.getOutputStream();
        DataOutputStream wr = new DataOutputStream( os );
        // writeBytes keeps only the low byte of each char, so the body goes out as single-byte
        // text; close() ends the body before the caller reads the response.
        wr.writeBytes(post);
        wr.flush();
        wr.close();

        return  conn;
    }
}
