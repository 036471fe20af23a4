package com.valtavo.iprovpn.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Each broadcast starts a new Handler loop that re-posts itself every 1.5 seconds and never stops;
 * the runnable does no other work.
 */
public class AlarmBroadcastService extends BroadcastReceiver {

    Handler handler = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        handler = new Handler();

        // Re-posts itself every 1.5 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, 1500);
            }
        }, 1500);
    }
}
