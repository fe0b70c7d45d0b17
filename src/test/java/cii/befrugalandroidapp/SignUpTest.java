/*
 * Covers joining and passwords. The Sign in item leads to Signup, and an existing email is sent to
 * Login. A new email is checked once on Enter and joined only after the passwords match. The
 * forgot link opens a web page, and a member without a password is offered the create-password
 * email. createPassword finds that offer among the shown dialogs and is polled by waitFor.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebService;

/** Joining, and passwords: forgotten, or never made. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    @Test
    public void joinSendsAMemberToLoginAndCreatesANewOne() {
        AppHost.installedBefore();
        FragmentController app = AppHost.launch();
        SignInTest.drawer(app);
        SignInTest.drawerItem(app, "Sign in");
        assertTrue(AppHost.waitFor(() -> "Signup".equals(app.currentPage) && app.findViewById(R.id.joinNowButton) != null));
        AppHost.type(app.findViewById(R.id.emailInput), "alice@example.com");
        // Alice already exists, so Join sends her to Login with her email filled in and the
        // account-exists message.
        AppHost.tap(app.findViewById(R.id.joinNowButton));
        assertTrue(AppHost.waitFor(() -> "Login".equals(app.currentPage)));
        assertEquals("alice@example.com", ((EditText) app.findViewById(R.id.emailInputLogin)).getText().toString());
        assertEquals(app.getString(R.string.login_account_exists), ((TextView) app.findViewById(R.id.emailInvalidTextLogin)).getText().toString());

        AppHost.tap(app.findViewById(R.id.joinLinkLogin));
        assertTrue(AppHost.waitFor(() -> "Signup".equals(app.currentPage)));
        AppHost.settle();
        AppHost.type(app.findViewById(R.id.emailInput), "nina@example.com");
        // Counting from here isolates the calls Enter makes: its key down and up must ask
        // GetUserAccountStatus once.
        int before = WebService.calls.size();
        AppHost.enter(app.findViewById(R.id.emailInput)); // Enter, pressed and let go, asks once
        assertTrue(AppHost.waitFor(() -> app.findViewById(R.id.passwordContainer).isShown()));
        AppHost.settle();
        assertEquals(1, AppHost.callsSince(before).stream().filter(c -> c.startsWith("GetUserAccountStatus")).count());
        AppHost.type(app.findViewById(R.id.passwordInput), "Nina#2026");
        // The confirmation swaps the last two digits, so Join is refused in the app: the error is
        // set at once, with no waitFor, and no member is created.
        AppHost.type(app.findViewById(R.id.confirmPasswordInput), "Nina#2062");
        AppHost.tap(app.findViewById(R.id.joinNowButton));
        TextView error = app.findViewById(R.id.emailInvalidText);
        assertEquals(app.getString(R.string.login_password_noMatch), error.getText().toString());
        assertTrue(error.isShown() && WebService.member("nina@example.com") == null);

        AppHost.type(app.findViewById(R.id.confirmPasswordInput), "Nina#2026");
        AppHost.tap(app.findViewById(R.id.joinNowButton));
        assertTrue(AppHost.waitFor(() -> "Home".equals(app.currentPage) && AppHost.prefs().getString("AccountInfo", "").contains("nina@example.com")));
        assertTrue(AppHost.prefs().getString("AuthCookies", "").contains(".aspnet.auth="));
        // The service stores the password as typed.
        assertEquals("Nina#2026", WebService.member("nina@example.com").get("password").getAsString());
    }

    @Test
    public void forgotPasswordOpensTheWebPage() {
        FragmentController app = AppHost.openLogin();
        AppHost.tap(app.findViewById(R.id.forgotPasswordLogin));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The forgot link opens the site's page in a view intent, marked with the app as its
        // source.
        assertEquals("https://www.shop.example/member/forgot-password?sourceapp=BeFrugalAndroid", page.getDataString());
    }

    @Test
    public void memberWithoutPasswordIsSentTheCreatePasswordEmail() {
        FragmentController app = AppHost.openLogin();
        AppHost.type(app.findViewById(R.id.emailInputLogin), "dave@example.com");
        AppHost.tap(app.findViewById(R.id.loginButtonLogin));
        // Dave signs in with his email alone.
        assertTrue(AppHost.waitFor(() -> "Home".equals(app.currentPage) && app.getLoggedIn()));

        AppHost.tap(app.findViewById(R.id.account));
        // Opening the account page brings up the offer to create a password.
        assertTrue(AppHost.waitFor(() -> createPassword() != null));
        Dialog ask = createPassword();
        AppHost.tap(ask.findViewById(R.id.createPassButton));
        // The dialog closes on the tap, before the service call is seen.
        assertTrue(!ask.isShowing());
        assertTrue(AppHost.waitFor(() -> WebService.calls.contains("SendCreatePasswordEmail dave@example.com {}")));
    }

    private static Dialog createPassword() {
        // Returns the first shown dialog that is still showing and holds the create button, or
        // null, so waitFor can poll it.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.createPassButton) != null).findFirst().orElse(null);
    }
}
