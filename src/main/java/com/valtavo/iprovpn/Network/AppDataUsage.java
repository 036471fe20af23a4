package com.valtavo.iprovpn.Network;

import android.net.TrafficStats;
import android.os.SystemClock;

/**
 * One installed app and its traffic: getTransferRate() gives the bytes per second that app's uid
 * moved (received plus sent) since the previous call, or since this object was made.
 */
public class AppDataUsage {

    private final String appName;
    private final int uid;
    private long lastBytes;
    private long lastTime;

    public AppDataUsage(String appName, int uid) {
        this.appName = appName;
        this.uid = uid;
        // The baseline is taken here, so the first getTransferRate() covers the time since this
        // object was made.
        this.lastBytes = totalBytes();
        this.lastTime = SystemClock.elapsedRealtime();
    }

    public String getAppName() {
        return appName;
    }

    public long getTransferRate() {
        long bytes = totalBytes();
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastTime;
        // Milliseconds become seconds: 500000 bytes over 2000 ms gives 250000 bytes per second.
        // With no time elapsed the rate is 0 rather than a division by zero.
        long rate = elapsed > 0 ? (bytes - lastBytes) * 1000 / elapsed : 0;
        lastBytes = bytes;
        lastTime = now;
        return rate;
    }

    private long totalBytes() {
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        // TrafficStats returns UNSUPPORTED (-1) when it has no count for the uid, and clamping to
        // 0 keeps that out of the total.
        return Math.max(rx, 0) + Math.max(tx, 0);
    }
}
