package com.valtavo.iprovpn.utils;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackBarUtils {

    /**
     * Shows text in a Snackbar on the given view; duration is a Snackbar length.
     */
    public static void showSnackBar(View view, String text, int duration) {
        // make looks up from view for a parent to show in, so any view on the screen can be
        // passed.
        Snackbar.make(view, text, duration).show();
    }
}
