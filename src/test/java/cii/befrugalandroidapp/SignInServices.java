package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;

/** The host's part of Google, Facebook and Apple: what each hands back to the app that asked it to sign a user in. */
final class SignInServices {
    private SignInServices() {}

    /** Google's sign-in result for the account with this email, to the request the app started (9001). */
    static void google(FragmentController app, String email) {
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        // The app must have started Google sign-in with request code 9001.
        assertEquals(9001, asked.requestCode);
        // Long.MAX_VALUE / 1000 seconds is the latest expiry that still fits in a long when
        // counted in milliseconds.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-" + email, idToken(email), email, null, null, null, null, Long.MAX_VALUE / 1000, "g-" + email, new HashSet<>());
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        AppHost.settle();
    }

    /** Facebook's login result with this access token, to the login the app started. */
    static void facebook(FragmentController app, String token) {
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        String appId = FacebookSdk.getApplicationId();
        // The request and token use the SDK's own application id, so the result matches the app's
        // configured id.
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK, Collections.singleton("email"), DefaultAudience.FRIENDS, "rerequest", appId, "auth-1");
        AccessToken access = new AccessToken(token, appId, "fb-user", Collections.singleton("email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Intent answer = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, access));
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        AppHost.settle();
    }

    /** Apple's page signs the user in: AppleLoginActivity gets the redirect with code and id_token, then finishes. */
    static void apple(FragmentController app, String email) {
        apple(app, email, false);
    }

    /** The same; when turned, Android re-creates AppleLoginActivity while Apple's page is open, as after a rotation. */
    static void apple(FragmentController app, String email, boolean turned) {
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        ActivityController<AppleLoginActivity> page = Robolectric.buildActivity(AppleLoginActivity.class, asked.intent).setup();
        // AppleLoginActivity opens Apple's authorize page in the browser; its state parameter has
        // to come back in the redirect.
        Uri authorize = shadowOf(page.get()).getNextStartedActivity().getData();
        assertEquals("appleid.apple.com", authorize.getHost());
        if (turned) {
            // Re-creating before the redirect checks that the state from the first instance is
            // still accepted.
            page.recreate();
        }
        // code, id_token and state come after #, in the fragment, not in the query.
        page.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rewards-portal.example/Login/AppleID/#code=c-" + email.hashCode()
                + "&id_token=" + idToken(email) + "&state=" + authorize.getQueryParameter("state"))));
        assertTrue(page.get().isFinishing());
        // The activity result carries no data, so the sign-in has to come through the redirect
        // handled above.
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        AppHost.settle();
    }

    /** An identity token naming the email (its signature is not checked here). */
    static String idToken(String email) {
        // Each part is URL-safe base64 without padding, as in a JSON Web Token.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The header names alg none and the signature is the literal sig; sub comes from the
        // email's hash code.
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":\"" + email.hashCode() + "\",\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".sig";
    }
}
