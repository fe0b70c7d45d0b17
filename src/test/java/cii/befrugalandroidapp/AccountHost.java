package cii.befrugalandroidapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** A signed-in member's visit to My Account: the sign-in, the page shown, taps that open pages, dates picked. */
final class AccountHost {
    final FragmentController app;

    /** Signs in as a member does (AppHost.signIn); a member without a password with Apple's answer. */
    AccountHost(String email, String password) {
        if (password == null) {
            AppHost.installedBefore();
            app = AppHost.launch();
            app.networkController.handleAppleCallbackParams("code=c1&state=s1&id_token=" + email);
            assertTrue(AppHost.waitFor(() -> AppHost.prefs().getString("AccountInfo", "").contains(email)));
        } else {
            app = AppHost.signIn(email, password);
        }
    }

    /** Opens My Account from the bottom menu. */
    AccountHost openAccount() {
        AppHost.tap(app.findViewById(R.id.account));
        assertTrue(AppHost.waitFor(() -> text(R.id.userEmail).length() > 0));
        return this;
    }

    View page() {
        return app.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
    }

    String text(int id) {
        View page = page();
        TextView view = page == null ? null : page.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** Taps an item of the current page and waits until the page shows the text in the given view. */
    void open(int item, int shows, String text) {
        AppHost.tap(page().findViewById(item));
        assertTrue(text, AppHost.waitFor(() -> text(shows).equals(text)));
    }

    /** Picks a date, days from today, in the date picker the given calendar icon opens. */
    static String pick(View calendarIcon, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        AppHost.tap(calendarIcon);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH) + "/" + day.get(Calendar.YEAR);
    }
}
