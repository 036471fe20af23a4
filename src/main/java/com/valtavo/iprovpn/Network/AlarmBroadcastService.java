package com.valtavo.iprovpn.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * The first broadcast starts a Handler loop that re-posts itself every 1.5 seconds and never stops;
 * later broadcasts find it running and start no other. The runnable does no other work.
 */
public class AlarmBroadcastService extends BroadcastReceiver {

    static Handler handler = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (handler != null) return;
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
