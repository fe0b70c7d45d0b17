// Stand-in for the MySnack snackbar library (lucifer.org.snackbartest), which no registry serves.
// Only the members the app calls: SnackBuilder's setters and build(), which shows a Material Snackbar.
package lucifer.org.snackbartest;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import com.google.android.material.snackbar.Snackbar;

public class MySnack {

    public static class SnackBuilder {
        private final Activity activity;
        private String text = "";
        private String textColor = "#FFFFFF";
        private String bgColor = "#323232";
        private String actionBtnColor = "#FFFFFF";
        private float textSize = 14;
        private int durationInSeconds = 2;

        public SnackBuilder(Activity activity) {
            this.activity = activity;
        }

        public SnackBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public SnackBuilder setTextColor(String color) {
            this.textColor = color;
            return this;
        }

        public SnackBuilder setTextSize(float size) {
            this.textSize = size;
            return this;
        }

        public SnackBuilder setBgColor(String color) {
            this.bgColor = color;
            return this;
        }

        public SnackBuilder setDurationInSeconds(int seconds) {
            this.durationInSeconds = seconds;
            return this;
        }

        public SnackBuilder setActionBtnColor(String color) {
            this.actionBtnColor = color;
            return this;
        }

        public MySnack build() {
            SpannableString message = new SpannableString(text);
            message.setSpan(new AbsoluteSizeSpan((int) textSize, true), 0, message.length(), 0);
            Snackbar.make(activity.findViewById(android.R.id.content), message, durationInSeconds * 1000)
                    .setTextColor(Color.parseColor(textColor))
                    .setBackgroundTint(Color.parseColor(bgColor))
                    .setActionTextColor(Color.parseColor(actionBtnColor))
                    .show();
            return new MySnack();
        }
    }
}
