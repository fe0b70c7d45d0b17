/*
 * Drives the app end to end under Robolectric: each test signs up a new member through
 * networkController.signupUser, links an account from a Profile switch or on a first social
 * sign-in, then signs out and signs in again with that account. profileOfNewMember, signOutToLogin
 * and signedInAs share the app field, so a test must set app, directly or through
 * profileOfNewMember, before calling the other two. Each check reads the views, the member record
 * from WebService.member, and the AccountInfo, AuthCookies and PreviousLoginMethod preferences.
 * callsSince slices the WebService.calls log from a count taken before an action, so only the
 * requests made after it are seen.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import webservice.WebService;

/** Linking Google, Facebook and Apple on the Profile page, then signing in with them; linking on the first social sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() {
        // the Facebook login is kept by the SDK, which lives as long as the JVM
        AccessToken.setCurrentAccessToken(null);
        AppHost.reset();
    }

    /**
     * Used as both the password and its confirmation at signup, and typed again on the
     * QuickAssociation page to finish the link.
     */
    private static final String PASSWORD = "Linked#2026";
    /**
     * signOutToLogin and signedInAs read this without setting it, so calling them before a test
     * assigns it throws NullPointerException.
     */
    private FragmentController app;

    @Test
    public void googleLinkedOnProfileThenSignsIn() {
        profileOfNewMember("gina@example.com");
        AppHost.tap(app.findViewById(R.id.googleSwitch));
        SignInServices.google(app, "gina.g@gmail.example");
        // The shown account text is trimmed before the compare, so padding in the view doesn't
        // fail the wait.
        assertTrue(AppHost.waitFor(() -> "gina.g@gmail.example".equals(AppHost.texts(app.findViewById(R.id.googleAccount)).trim())));
        // The link must also be stored on the member's record under "google", not only shown on
        // the page.
        assertEquals("gina.g@gmail.example", WebService.member("gina@example.com").get("google").getAsString());

        signOutToLogin();
        // This button is reachable because signOutToLogin tapped additionalOptions; the same
        // Google address must sign in as the email member it was linked to.
        AppHost.tap(app.findViewById(R.id.google_sign_in_button_add));
        SignInServices.google(app, "gina.g@gmail.example");
        signedInAs("gina@example.com", "Google");
    }

    @Test
    public void facebookLinkedOnProfileThenSignsIn() throws Exception {
        profileOfNewMember("fred@example.com");
        AppHost.tap(app.findViewById(R.id.facebookSwitch));
        // the link can't reach the service at first: the bad-connection message tries again
        Dialog dialog;
        try {
            WebService.unreachable = true;
            Thread.sleep(6000); // the connections the app keeps alive lapse
            SignInServices.facebook(app, "fb-fred-2002");
            assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tryAgain) != null));
            dialog = ShadowDialog.getLatestDialog();
        } finally {
            // WebService.unreachable is a static flag, so it is cleared even when an assert fails;
            // otherwise later tests in the same JVM would find the service down.
            WebService.unreachable = false;
        }
        // The retry runs with the service reachable, so this time the Facebook link has to go
        // through.
        AppHost.tap(dialog.findViewById(R.id.tryAgain));
        // the layout already says "Facebook": the link shows once "Connected with Facebook" does
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.connectWithTextFB).isShown()));
        assertEquals("Facebook", AppHost.texts(app.findViewById(R.id.facebookAccount)).trim());
        assertEquals("fb-fred-2002", WebService.member("fred@example.com").get("facebook").getAsString());

        signOutToLogin();
        AppHost.tap(app.findViewById(R.id.fb_login_button_add));
        SignInServices.facebook(app, "fb-fred-2002");
        // PreviousLoginMethod records Facebook as "FB", unlike "Google" and "Apple".
        signedInAs("fred@example.com", "FB");
    }

    @Test
    public void appleLinkedOnProfileThenSignsIn() {
        profileOfNewMember("anna@example.com");
        AppHost.tap(app.findViewById(R.id.appleSwitch));
        SignInServices.apple(app, "anna.a@privaterelay.example");
        assertTrue(AppHost.waitFor(() -> "anna.a@privaterelay.example".equals(AppHost.texts(app.findViewById(R.id.appleAccount)).trim())));
        assertEquals("anna.a@privaterelay.example", WebService.member("anna@example.com").get("apple").getAsString());

        signOutToLogin();
        AppHost.tap(app.findViewById(R.id.apple_sign_in_button_add));
        SignInServices.apple(app, "anna.a@privaterelay.example", true);
        signedInAs("anna@example.com", "Apple");
    }

    @Test
    public void firstGoogleSignInOfAMemberLinksAfterThePassword() {
        AppHost.installedBefore();
        app = AppHost.launch();
        app.networkController.signupUser("quinn@example.com", PASSWORD, PASSWORD, AppHost.prefs(), app, null, null);
        assertTrue(AppHost.waitFor(() -> AppHost.prefs().getString("AccountInfo", "").contains("quinn@example.com")));
        signOutToLogin();
        AppHost.tap(app.findViewById(R.id.google_sign_in_button_add));
        // The Google address equals the existing member's email; the page that follows asks for
        // that member's password before linking.
        SignInServices.google(app, "quinn@example.com");
        assertTrue(AppHost.waitFor(() -> app.getSupportFragmentManager().findFragmentByTag("QuickAssociation") != null));
        View page = app.getSupportFragmentManager().findFragmentByTag("QuickAssociation").getView();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(page).contains("we will link it to your Google account.")));
        // A QuickAssociationKey is stored while the link waits for the password; the last check
        // requires it to be cleared to "" once sign-in completes.
        assertTrue(!AppHost.prefs().getString("QuickAssociationKey", "").isEmpty());
        assertEquals("quinn@example.com", ((EditText) page.findViewById(R.id.emailInput)).getText().toString());

        // Enter, pressed and let go in the password field, logs in once
        AppHost.type(page.findViewById(R.id.passwordInput), "Linked#2025");
        // The typed password is not PASSWORD, so this Enter only has to send one login request;
        // the count starts here so that earlier calls are excluded.
        int before = WebService.calls.size();
        AppHost.enter(page.findViewById(R.id.passwordInput));
        AppHost.settle();
        // Exactly one "Login " call is allowed: two would mean both the key press and its release
        // sent the form.
        assertEquals(1, callsSince(before).stream().filter(c -> c.startsWith("Login ")).count());
        AppHost.type(page.findViewById(R.id.passwordInput), PASSWORD);
        AppHost.tap(page.findViewById(R.id.joinNowButton));
        // The member finished with the password, so the recorded method is "Email" even though
        // Google started the sign-in.
        signedInAs("quinn@example.com", "Email");
        assertEquals("quinn@example.com", WebService.member("quinn@example.com").get("google").getAsString());
        assertEquals("", AppHost.prefs().getString("QuickAssociationKey", ""));
    }

    private void profileOfNewMember(String email) {
        AppHost.installedBefore();
        app = AppHost.launch();
        app.networkController.signupUser(email, PASSWORD, PASSWORD, AppHost.prefs(), app, null, null);
        assertTrue(AppHost.waitFor(() -> AppHost.prefs().getString("AccountInfo", "").contains(email)));
        AppHost.tap(app.findViewById(R.id.account));
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.profileItem) != null));
        // Taking the log size before the tap means only a GetUserAccountStatus request made for
        // this Profile page can satisfy the wait.
        int before = WebService.calls.size();
        AppHost.tap(app.findViewById(R.id.profileItem));
        // the switches listen once the account status is in
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.googleSwitch) != null && callsSince(before).stream().anyMatch(c -> c.startsWith("GetUserAccountStatus"))));
        AppHost.settle();
    }

    private void signOutToLogin() {
        // Logs out through the network controller rather than the UI, then goes from Account to
        // the Login page and opens its extra options, whose social buttons the callers tap next.
        app.networkController.logoutUser();
        assertTrue(AppHost.waitFor(() -> !app.getLoggedIn() && "Home".equals(app.currentPage)));
        AppHost.tap(app.findViewById(R.id.account));
        assertTrue(AppHost.waitFor(() -> "Login".equals(app.currentPage)));
        AppHost.tap(app.findViewById(R.id.additionalOptions));
    }

    /**
     * Sign-in counts as done only when Home shows with the member in AccountInfo, an ASP.NET auth
     * cookie is stored and PreviousLoginMethod names the method.
     */
    private void signedInAs(String email, String method) {
        assertTrue(AppHost.waitFor(() -> "Home".equals(app.currentPage) && AppHost.prefs().getString("AccountInfo", "").contains(email)));
        assertTrue(AppHost.prefs().getString("AuthCookies", "").contains(".aspnet.auth="));
        assertEquals(method, AppHost.prefs().getString("PreviousLoginMethod", ""));
    }

    /**
     * Copies the log first, so the returned sublist is not tied to WebService.calls as that list
     * grows; an n past the current size throws IndexOutOfBoundsException. With five calls logged
     * and n = 3, it returns the fourth and fifth calls.
     */
    private static List<String> callsSince(int n) {
        List<String> all = new ArrayList<>(WebService.calls);
        return all.subList(n, all.size());
    }
}
