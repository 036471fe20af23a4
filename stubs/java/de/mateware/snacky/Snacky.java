// Stand-in for de.mateware.snacky.Snacky (library not served here): builds material's Snackbar on
// the activity's content view with the text, duration and background colour given.
package de.mateware.snacky;

import android.app.Activity;
import android.graphics.Color;

import com.google.android.material.snackbar.Snackbar;

public class Snacky {
    public static final int LENGTH_SHORT = Snackbar.LENGTH_SHORT;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Activity activity;
        private CharSequence text = "";
        private int duration = LENGTH_SHORT;
        private Integer backgroundColor;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        /** Snacky's error style: its red unless a background colour was set. */
        public Snackbar error() {
            Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, duration);
            snackbar.getView().setBackgroundColor(backgroundColor != null ? backgroundColor : Color.parseColor("#D50000"));
            return snackbar;
        }
    }
}
