/*
 * Covers the ways into the app from outside: push messages handled by
 * NotificationMessagingService, and web links. Each message is built by message as a RemoteMessage
 * from a bundle. Its notification's content intent is read through Robolectric shadows and, in the
 * screen test, launched as a fresh activity. shown gathers what a screen shows as one string: its
 * texts, the page loaded in its web view, and the data of the next activity it started.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import webservice.WebService;

/** The ways in from outside the app: push notifications (Firebase Cloud Messaging hosts the service) and app links. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * priority goes in "actionPriority" and subAction in "subAction"; a null clickAction or
     * subAction is stored as null.
     */
    private static RemoteMessage message(String priority, String clickAction, String subAction) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "BeFrugal");
        bundle.putString("gcm.n.click_action", clickAction);
        bundle.putString("actionPriority", priority);
        bundle.putString("subAction", subAction);
        return new RemoteMessage(bundle);
    }

    @Test
    public void newTokenIsSubscribedAndOnlyHighPriorityIsShown() {
        NotificationMessagingService service = Robolectric.setupService(NotificationMessagingService.class);
        service.onNewToken("fcm-token-j44");
        assertEquals("fcm-token-j44", PreferenceManager.getDefaultSharedPreferences(context).getString("NotificationToken", ""));
        // The double space is the empty account slot, with no one signed in.
        assertTrue(AppHost.waitFor(() -> WebService.calls.contains("SubscribePushNotifications  {registrationToken=fcm-token-j44}")));

        service.onMessageReceived(message("Low", "befrugal.ALLDEALS", null));
        // Low priority messages post no notification.
        assertEquals(0, shadowOf(notifications).size());

        // a notification without a click action opens the app
        service.onMessageReceived(message("High", null, null));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(FragmentController.class.getName(), clicked().getComponent().getClassName());
        // a second one for the same screen, before the first is tapped, opens its own page
        service.onMessageReceived(message("High", "befrugal.RETAILER", "305"));
        service.onMessageReceived(message("High", "befrugal.RETAILER", "301"));
        // Notification 0 now carries the later message's sub-action, 301, not the first one's.
        assertEquals("301", clicked().getStringExtra("subAction"));
    }

    /**
     * Reads the intent saved in the pending intent of notification 0.
     */
    private Intent clicked() {
        return shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
    }

    @Test
    public void eachNotificationOpensItsScreen() throws Exception {
        AppHost.installedBefore();
        FragmentController app = AppHost.launch();
        // The notifications below need a signed-in member; the sign-in goes straight through the
        // network controller.
        assertEquals("Success", app.networkController.loginUser("bob@example.com", "Hunter22", app.prefs, null, null, false, null, null, null));
        NotificationMessagingService service = Robolectric.setupService(NotificationMessagingService.class);
        // click action, sub-action, what the screen then shows (texts, the page in the store browser, or the page handed to a browser)
        String[][] cases = {
            {"befrugal.RECEIVEDCASHBACK", null, "Paws & Claws"},
            {"befrugal.MYACCOUNT", null, "bob@example.com"},
            {"befrugal.ALLDEALS", null, "55\" 4K Smart TV"},
            {"befrugal.BONUSCASHBACK", null, "was 12%"},
            {"befrugal.ALLTOPCOUPONS", null, "25% off Mother's Day bouquets"},
            {"befrugal.WEB", "https://www.shop.example/spring-sale/", "https://www.shop.example/spring-sale/"},
            {"befrugal.SIMPLEWEB", "https://www.shop.example/help/", "https://www.shop.example/help/?etoken=bf-bob-93d0aa"},
            {"befrugal.RETAILER", "305", "Paws & Claws"},
            {"befrugal.WEBEXTERNAL", "https://www.shop.example/blog/", "https://www.shop.example/blog/"},
        };
        for (String[] c : cases) {
            // Clears activities started by earlier cases, so the one started by this case is the
            // one read.
            while (shadowOf(app).getNextStartedActivity() != null) {}
            service.onMessageReceived(message("High", c[0], c[1]));
            Intent click = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
            // Builds the screen the notification targets from its own intent, so each case runs a
            // new activity of that class.
            Activity screen = Robolectric.buildActivity(Class.forName(click.getComponent().getClassName()).asSubclass(Activity.class), click).setup().get();
            // The wait's result is ignored; the assertion after it repeats the check and names the
            // click action and what was shown if it fails.
            AppHost.waitFor(() -> shown(screen).contains(c[2]));
            assertTrue(c[0] + " shows " + shown(screen), shown(screen).contains(c[2]));
        }
    }

    @Test
    public void appLinkOpensTheStoreBrowser() {
        AppHost.installedBefore();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/stores/paws-and-claws/")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route a browsable link for this host to FragmentController.
        assertEquals(FragmentController.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityController<FragmentController> running = Robolectric.buildActivity(FragmentController.class, link).setup();
        assertTrue(AppHost.waitFor(() -> shown(running.get()).contains("https://www.shop.example/stores/paws-and-claws/")));
        assertEquals("Web", running.get().currentPage);

        // A new link delivered to the running activity reopens the store browser with the new
        // page.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/spring-sale/")));
        assertTrue(AppHost.waitFor(() -> shown(running.get()).contains("https://www.shop.example/spring-sale/")));
        assertEquals("Web", running.get().currentPage);
    }

    /** The texts on the screen, the page its store browser loaded, and the page it handed to a browser. */
    private String shown(Activity screen) {
        StringBuilder out = new StringBuilder(AppHost.texts(screen.getWindow().getDecorView()));
        WebView web = screen.findViewById(R.id.webView);
        // The loaded URL is added only while the web view is on screen.
        if (web != null && web.isShown()) {
            out.append(shadowOf(web).getLastLoadedUrl()).append('\n');
        }
        // peek leaves the intent in the queue, unlike get.
        Intent browser = shadowOf(screen).peekNextStartedActivity();
        if (browser != null) {
            out.append(browser.getDataString());
        }
        return out.toString();
    }
}
