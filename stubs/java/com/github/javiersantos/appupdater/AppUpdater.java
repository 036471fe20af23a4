// Stand-in for com.github.javiersantos.appupdater.AppUpdater (library not served here): the update
// check finds nothing to report, so nothing is shown.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.util.Log;

public class AppUpdater {
    public AppUpdater(Context context) {
    }

    public void start() {
        Log.i("AppUpdater", "update check: no update to report");
    }
}
