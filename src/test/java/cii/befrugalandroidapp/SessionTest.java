/*
 * Drives the app under Robolectric through three session cases: a dropped session sends an account
 * page through the login and password dialogs, a two-factor sign-in stays pending until the
 * emailed link is followed, and log out from My account clears the session. Each test begins with
 * AppHost.start() and ends with AppHost.reset(). Results are checked through the shared WebService
 * records (sessions, calls) and the app's preferences.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import webservice.WebService;

/** A signed-in member's session: the login dialog of account pages, two-factor sign-in, log out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void expiredSessionAsksForThePasswordBeforeAnAccountPage() {
        FragmentController app = AppHost.signIn("bob@example.com", "Hunter22");
        // the device no longer keeps the account, and the service has dropped the session
        AccountManager.get(app).removeAccountExplicitly(new Account("bob@example.com", "befrugal.com"));
        // The removal runs while holding the WebService class lock; removeIf drops every session
        // whose value is Bob's email, however many there are.
        synchronized (WebService.class) {
            WebService.sessions.values().removeIf("bob@example.com"::equals);
        }
        AppHost.tap(app.findViewById(R.id.account));
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.profileItem) != null));
        AppHost.tap(app.findViewById(R.id.profileItem));
        assertTrue(AppHost.waitFor(() -> app.loginDialog != null && app.loginDialog.isShowing()));
        AppHost.tap(app.loginDialog.findViewById(R.id.joinNowButton));

        // The password dialog is the newest one shown after Join Now in the login dialog, so
        // getLatestDialog picks it rather than the login dialog.
        Dialog password = ShadowDialog.getLatestDialog();
        assertEquals("bob@example.com", ((TextView) password.findViewById(R.id.emailText)).getText().toString());
        // Enter pressed and let go in the password field sends the login once
        AppHost.type(password.findViewById(R.id.passwordInput), "Hunter2");
        // Counting from this size isolates the calls Enter makes: a key down and a key up must
        // yield exactly one "Login " call, not two.
        int before = WebService.calls.size();
        AppHost.enter(password.findViewById(R.id.passwordInput));
        AppHost.settle();
        assertEquals(1, AppHost.callsSince(before).stream().filter(c -> c.startsWith("Login ")).count());
        AppHost.type(password.findViewById(R.id.passwordInput), "Hunter22");
        AppHost.tap(password.findViewById(R.id.joinNowButton));
        assertTrue(AppHost.waitFor(() -> !password.isShowing() && app.findViewById(R.id.profileItem) != null));
        // containsValue proves the service holds a new session for Bob, replacing the one removed
        // above.
        assertTrue(WebService.sessions.containsValue("bob@example.com"));
        AppHost.tap(app.findViewById(R.id.profileItem));
        // The Google switch sits on the profile page, so its appearance shows the page opened
        // without another login prompt.
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.googleSwitch) != null));
    }

    @Test
    public void twoFactorSignInWaitsForTheApprovalFromTheEmail() throws Exception {
        FragmentController app = AppHost.openLogin();
        AppHost.type(app.findViewById(R.id.emailInputLogin), "carol@example.com");
        AppHost.tap(app.findViewById(R.id.loginButtonLogin));
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.passwordContainerLogin).isShown()));
        AppHost.type(app.findViewById(R.id.passwordInputLogin), "Carol#2024");
        AppHost.tap(app.findViewById(R.id.loginButtonLogin));
        assertTrue(AppHost.waitFor(() -> app.loginDialog != null && app.loginDialog.isShowing()));
        // Before approval the dialog asks for the email confirmation, TwoFactorEnabled is set, and
        // no ".aspnet.auth" cookie is stored yet.
        assertTrue(AppHost.texts(app.loginDialog.getWindow().getDecorView()).contains("Check your email to confirm this sign in."));
        assertTrue(AppHost.prefs().getBoolean("TwoFactorEnabled", false));
        assertTrue(!AppHost.prefs().getString("AuthCookies", "").contains(".aspnet.auth"));

        // the member follows the link of the email
        HttpsURLConnection link = (HttpsURLConnection) new URL("https://www.shop.example/approve-login?email=carol@example.com").openConnection();
        // A 200 from the approval URL means the service accepted it; the app must then finish the
        // pending sign-in without any tap.
        assertEquals(200, link.getResponseCode());
        // After approval the dialog closes on Home, the two-factor flag is cleared and the auth
        // cookie is stored; AccountInfo naming Carol may arrive later, so it is polled too.
        assertTrue(AppHost.waitFor(() -> !app.loginDialog.isShowing() && "Home".equals(app.currentPage)));
        assertTrue(!AppHost.prefs().getBoolean("TwoFactorEnabled", true));
        assertTrue(AppHost.prefs().getString("AuthCookies", "").contains(".aspnet.auth"));
        assertTrue(AppHost.waitFor(() -> AppHost.prefs().getString("AccountInfo", "").contains("carol@example.com")));
    }

    @Test
    public void logoutFromMyAccountClearsTheSession() {
        FragmentController app = AppHost.signIn("alice@example.com", "Password1!");
        assertTrue(app.getLoggedIn());
        AppHost.tap(app.findViewById(R.id.account));
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.logoutItem) != null));
        AppHost.tap(app.findViewById(R.id.logoutItem));
        // Logout must both clear the logged-in state and return to Home; waitFor polls because
        // both follow the service call.
        assertTrue(AppHost.waitFor(() -> !app.getLoggedIn() && "Home".equals(app.currentPage)));
        assertTrue(AppHost.prefs().getString("UserEmail", "").isEmpty());
        String drawer = SignInTest.drawer(app);
        // Signed out, the drawer begins with "Sign in" then HOME and no longer shows Alice's
        // email.
        assertTrue(drawer.startsWith("Sign in\nHOME\n") && !drawer.contains("alice"));
    }
}
