/*
 * Drives the rate prompt, its feedback form and the update prompts on a Robolectric runtime.
 * AppHost.start runs before each test and AppHost.reset after it, so no dialog, preference or
 * recorded call carries over. Prompts are read through ShadowDialog.getLatestDialog, which returns
 * whichever dialog opened last. Store links come from the application's queue of started
 * activities, and web calls from the strings in WebService.calls.
 */
package cii.befrugalandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebService;

/** J40 the ask-to-rate dialog and feedback, J41 the update prompts. */
@RunWith(RobolectricTestRunner.class)
public class AppPromptsTest {
    @Before public void setUp() { AppHost.start(); }
    @After public void tearDown() { AppHost.reset(); }

    /** A member who has come back to the app eleven times. */
    static Dialog askedToRate() {
        FragmentController app = AppHost.signIn("bob@example.com", "Hunter22");
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Each pause is followed by a resume, so every cycle leaves the activity resumed when the
        // dialog is looked for.
        for (int i = 0; i < 11; i++) {
            host.callActivityOnPause(app);
            host.callActivityOnResume(app);
        }
        // Settling first lets the prompt from the last resume appear before the latest dialog is
        // read.
        AppHost.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.rateUsButton).isShown());
        return dialog;
    }

    @Test
    public void rateOpensTheStorePage() {
        Dialog dialog = askedToRate();
        AppHost.tap(dialog.findViewById(R.id.rateUsButton));
        AppHost.tap(dialog.findViewById(R.id.sureButton));
        assertEquals("market://details?id=cii.befrugalandroidapp", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void reportAProblemSendsTheFeedback() {
        Dialog ask = askedToRate();
        // This tap opens a second dialog, so the form is read from the latest dialog and not from
        // the rate prompt.
        AppHost.tap(ask.findViewById(R.id.reportText));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("bob@example.com", ((TextView) dialog.findViewById(R.id.emailInput)).getText().toString());
        AppHost.type(dialog.findViewById(R.id.messageInput), "The deals page is slow");
        AppHost.tap(dialog.findViewById(R.id.sendButton));
        // The recorded call must match in full: call name, account, then the sent fields in
        // braces.
        assertTrue(AppHost.waitFor(() -> WebService.calls.contains("SendFeedback bob@example.com {email=bob@example.com, message=The deals page is slow}")));
        assertTrue(dialog.findViewById(R.id.doneButton).isShown());
    }

    /**
     * Sets the installed version name, marks the app as installed before, and launches. It returns
     * the showing dialog only when that dialog has a join-now button, and null otherwise, which
     * the tests read as no update prompt.
     */
    static Dialog updatePrompt(String installedVersion) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("cii.befrugalandroidapp").versionName = installedVersion;
        AppHost.installedBefore();
        // The test calls this helper three times. Counting the update checks made so far means the
        // wait below passes only on a check made by this launch.
        int asked = (int) WebService.calls.stream().filter(c -> c.startsWith("GetRequiresUpdate")).count();
        AppHost.launch();
        assertTrue(AppHost.waitFor(() -> WebService.calls.stream().filter(c -> c.startsWith("GetRequiresUpdate")).count() > asked));
        AppHost.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.joinNowButton) != null ? dialog : null;
    }

    @Test
    public void updatePrompts() {
        // With 3.9.0 installed the prompt is the required kind, with no cancel control shown.
        Dialog required = updatePrompt("3.9.0");
        assertEquals("Update is required", ((TextView) required.findViewById(R.id.topText)).getText().toString());
        assertFalse(required.findViewById(R.id.cancelDialog).isShown());
        AppHost.tap(required.findViewById(R.id.joinNowButton));
        assertEquals("market://details?id=cii.befrugalandroidapp", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // With 4.2.0 installed it is the recommended kind, which can be dismissed.
        Dialog recommended = updatePrompt("4.2.0");
        assertEquals("A new version is available", ((TextView) recommended.findViewById(R.id.topText)).getText().toString());
        AppHost.tap(recommended.findViewById(R.id.cancelDialog));
        assertFalse(recommended.isShowing());
        // Once cancelled, the recommended prompt is not shown on the next launch, so the helper
        // returns null.
        assertNull(updatePrompt("4.2.0"));
    }
}
