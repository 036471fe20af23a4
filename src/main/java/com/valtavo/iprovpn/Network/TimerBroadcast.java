/*
 * Runs a once-per-second loop while the VPN session is active. Each pass advances a
 * minutes-and-seconds counter, ends trial sessions once their minute limit is reached, and turns
 * changes in the device-wide TrafficStats byte counters into upload and download rates.
 * onStartCommand resets the byte baselines, takes a wake lock and posts the ticker on the handler.
 * The ticker reposts itself until the static isRunning flag is cleared by onDestroy, the trial
 * limit or a lost network. Every value reaches listeners as extras on one shared local broadcast
 * intent whose action is TAG.
 */
package com.valtavo.iprovpn.Network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.valtavo.iprovpn.utils.SessionManager;
import com.valtavo.iprovpn.utils.StaticMethods;

import org.strongswan.android.ui.VpnProfileControlActivity;

public class TimerBroadcast extends Service {
    public static final String TAG = "BroadcastService";
    /**
     * Static, so isRunning() reports the state to other classes without a service instance;
     * clearing it stops the ticker at its next pass.
     */
    private static boolean isRunning = false;
    InterstitialAd minterstitialAd;
    String CHANNEL_ID = "11111";
    Intent broadcastIntent;
    SessionManager sessionManager;
    int hr;
    /**
     * Elapsed minutes and seconds shown by the timer; only the trial branch resets them to zero,
     * so they keep their values across start commands of the same instance.
     */
    int min;
    int sec;
    /**
     * Created on the thread that builds the service, so ticker passes run there one after another
     * and never overlap.
     */
    Handler handler = new Handler();
    /**
     * Holds the nanoTime of the previous pass, so each pass measures its real interval rather than
     * assuming one second.
     */
    private long start = 0;
    private double totalSecondsSinceLastPackageRefresh = 0;
    private double totalSecondsSinceNotificaitonTimeUpdated = 0;
    private double save_sent_value = 0.0;
    private double save_received_value = 0.0;
    private PowerManager.WakeLock wl;
    private String unitMeasurement;
    private UnitConverter converter;
    /**
     * TrafficStats totals from the previous pass; their difference to the current totals is the
     * traffic of one interval.
     */
    private long previousBytesSentSinceBoot;
    private long previousBytesReceivedSinceBoot;
    double total;
    double receive_total;

    Runnable ticker = new Runnable() {

        public void run() {
            // Once isRunning is false the pass does nothing and does not repost, which ends the
            // loop.
            if (isRunning) {
                // Without a network the VPN is disconnected and isRunning is cleared; this pass
                // still finishes and posts once more, and the next pass stops.
                if (!Common.isNetworkAvailable(TimerBroadcast.this)) {
                    if (VpnProfileControlActivity.mService != null) {

                        VpnProfileControlActivity.mService.disconnect();
                        isRunning = false;
                        Toast.makeText(TimerBroadcast.this, "VPN Disconnected \nYou have no active internet connection!", Toast.LENGTH_SHORT).show();
                        stopService(new Intent(TimerBroadcast.this, TimerBroadcast.class));


                    }
                }
                if (sessionManager.getSubscription()) {
                    // The seconds counter rolls from 59 to 0; hours stay fixed at "00".
                    if (sec == 59) {
                        sec = 0;
                        min++;

                        if (String.valueOf(min).length() == 1) {
                            // After a rollover sec is always 0, so ":0" + sec yields ":00", e.g.
                            // min 3 gives "00:03:00".
                            fn_update("00:0" + min + ":0" + sec);
                        } else {
                            fn_update("00:" + min + ":0" + sec);
                        }

                    } else {
                        sec++;
                        // Formatting example: min 3 and sec 7 give "00:03:07"; a two-digit minute
                        // such as 12 gives "00:12:07".
                        if (String.valueOf(sec).length() == 1) {

                            if (String.valueOf(min).length() == 2) {
                                fn_update("00:" + min + ":0" + sec);
                            } else {
                                fn_update("00:0" + min + ":0" + sec);
                            }

                        } else {
                            if (String.valueOf(min).length() == 2) {
                                fn_update("00:" + min + ":" + sec);
                            } else {
                                fn_update("00:0" + min + ":" + sec);
                            }

                        }
                    }
                } else {
                    // Trial users are disconnected once the trial minutes are used up
                    if (min == sessionManager.get_trial_min()) {

                        // The limit is checked before the counter advances, so with a 5-minute
                        // trial the pass that shows 00:05:00 is followed by the pass that
                        // disconnects.
                        StaticMethods.showPushNotificationDisconnect2(TimerBroadcast.this, "Your " + sessionManager.get_trial_min() + "mins are over!", "Disconnected");
                        if (VpnProfileControlActivity.mService != null) {

                            VpnProfileControlActivity.mService.disconnect();
                            // Marks the trial as spent in the session store before the service is
                            // stopped.
                            sessionManager.setTrial("time");
                            sessionManager.setvaluetrial("1");
                        }
                        stopService(new Intent(TimerBroadcast.this, TimerBroadcast.class));
                        isRunning = false;
                        sec = 0;
                        min = 0;

                    } else if (sec == 59) {
                        sec = 0;
                        min++;

                        if (String.valueOf(min).length() == 1) {
                            fn_update("00:0" + min + ":0" + sec);
                        } else {
                            fn_update("00:" + min + ":0" + sec);
                        }

                    } else {
                        sec++;
                        if (String.valueOf(sec).length() == 1) {

                            if (String.valueOf(min).length() == 2) {
                                fn_update("00:" + min + ":0" + sec);
                            } else {
                                fn_update("00:0" + min + ":0" + sec);
                            }

                        } else {
                            if (String.valueOf(min).length() == 2) {
                                fn_update("00:" + min + ":" + sec);
                            } else {
                                fn_update("00:0" + min + ":" + sec);
                            }

                        }
                    }
                }


                // Real time since the previous pass, in seconds; e.g. 1,002,000,000 ns gives 1.002
                // s.
                long end = System.nanoTime() - start;
                double totalSeconds = end / 1000000000.0;

                // Counters are device-wide since boot, so the rates include all traffic on the
                // device, not only the tunnel.
                long currentBytesSent = TrafficStats.getTotalTxBytes();
                long currentBytesReceived = TrafficStats.getTotalRxBytes();

                // Reset right after reading, so the next interval starts from this point.
                start = System.nanoTime();
                totalSecondsSinceLastPackageRefresh += totalSeconds;
                totalSecondsSinceNotificaitonTimeUpdated += totalSeconds;

                // The previous counters are read at each start command, so the first delta covers
                // only the bytes since then.
                long sentBytesSinceLastCall = currentBytesSent - previousBytesSentSinceBoot;
                long receivedBytesSinceLastCall = currentBytesReceived - previousBytesReceivedSinceBoot;

                // Each tick shows the rate of its own interval; e.g. 500 B/s then 700 B/s shows 700.
                total = sentBytesSinceLastCall / totalSeconds;
                receive_total = receivedBytesSinceLastCall / totalSeconds;

                // total is in bytes per second; e.g. 2500 B/s falls in the middle band and is sent
                // as "2.50 Kbs", and 1,500,000 B/s is sent as "1.50 Mbs".
                if (total < 1000) {
                    unitMeasurement = "bps";
                    save_sent_value = total;

                    send_up_speed(String.format("%.2f", save_sent_value) + " Bps");

                } else if (total >= 1000 && total < 1000000) {
                    save_sent_value = (total / 1000);
                    unitMeasurement = "Kbps";
                    send_up_speed(String.format("%.2f", save_sent_value) + " Kbs");
                } else {
                    save_sent_value = (total / 1000000);
                    unitMeasurement = "Mbps";
                    send_up_speed(String.format("%.2f", save_sent_value) + " Mbs");
                }

                // The download rate uses the same bands and formatting as the upload rate.
                if (receive_total < 1000) {
                    unitMeasurement = "bps";
                    save_received_value = receive_total;
                    send_down_speed(String.format("%.2f", save_received_value) + " Bps");

                } else if (receive_total >= 1000 && receive_total < 1000000) {
                    save_received_value = (receive_total / 1000);
                    unitMeasurement = "Kbps";
                    send_down_speed(String.format("%.2f", save_received_value) + " Kbs");
                } else {
                    save_received_value = (receive_total / 1000000);
                    unitMeasurement = "Mbps";
                    send_down_speed(String.format("%.2f", save_received_value) + " Mbs");
                }
                ConnectivityManager cm = (ConnectivityManager) getSystemService
                        (Context.CONNECTIVITY_SERVICE);
                NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                double upstreamMbps = 0;
                // With no active network or no capabilities, the reported value stays 0.
                if (nc != null) {
                    // getLinkUpstreamBandwidthKbps returns an int, so this divides in integers:
                    // 2500 kbps gives 2.0.
                    upstreamMbps = nc.getLinkUpstreamBandwidthKbps() / 1000;
                }
                update_speed_test(String.valueOf(upstreamMbps));

                // Saved last, so the next pass measures only the bytes counted after this one.
                previousBytesSentSinceBoot = currentBytesSent;
                previousBytesReceivedSinceBoot = currentBytesReceived;

                // Reposts itself one second later; the actual gap can differ, which is why the
                // rates divide by the measured time.
                handler.postDelayed(this, 1000);
            }
        }

    };

    /**
     * Maps a unit label to a converter from bytes per second. Labels with a lowercase b multiply
     * by 8 for bits, labels with an uppercase B keep bytes, and each step K, M, G divides by
     * another 1000. Any other label converts to megabits, e.g. 250,000 B/s gives 2.0.
     */
    private UnitConverter getUnitConverter(String unitMeasurement) {

        if (unitMeasurement.equals("bps")) {
            return new UnitConverter() {
                @Override
                public double convert(double xbps) {
                    return xbps * 8;
                }
            };
        } else if (unitMeasurement.equals("Kbps")) {
            return new UnitConverter() {
                @Override
                public double convert(double xbps) {
                    return xbps * 8 / 1000;
                }
            };
        } else if (unitMeasurement.equals("Mbps")) {
            return new UnitConverter() {
                @Override
                public double convert(double xbps) {
                    return xbps * 8 / 1000000;
                }
            };
        } else if (unitMeasurement.equals("Gbps")) {
            return new UnitConverter() {
                @Override
                public double convert(double xbps) {
                    return xbps * 8 / 1000000000;
                }
            };
        } else if (unitMeasurement.equals("Bps")) {
            return new UnitConverter() {
                @Override
                public double convert(double xbps) {
                    return xbps;
                }
            };
        } else if (unitMeasurement.equals("KBps")) {
            return new UnitConverter() {
                @Override
                public double convert(double xbps) {
                    return xbps / 1000;
                }
            };
        } else if (unitMeasurement.equals("MBps")) {
            return new UnitConverter() {
                @Override
                public double convert(double xbps) {
                    return xbps / 1000000;
                }
            };
        } else if (unitMeasurement.equals("GBps")) {
            return new UnitConverter() {
                @Override
                public double convert(double xbps) {
                    return xbps / 1000000000;
                }
            };
        } else {
            return new UnitConverter() {
                @Override
                public double convert(double xbps) {
                    return xbps * 8 / 1000000;
                }
            };
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the ticker is posted, because the ticker checks it on its first pass.
        isRunning = true;
        sessionManager = new SessionManager(TimerBroadcast.this);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is acquired on every start command; the one of an earlier start is
        // released first, and the last one in onDestroy.
        if (wl != null && wl.isHeld()) wl.release();
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "BroadcastService");
        wl.acquire();
        broadcastIntent = new Intent(TAG);
        // Baselines for the first rate measurement of this start.
        previousBytesSentSinceBoot = TrafficStats.getTotalTxBytes();
        previousBytesReceivedSinceBoot = TrafficStats.getTotalRxBytes();
        // Each start command posts the runnable again; a pending pass is removed first, so
        // repeated starts still run one loop.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 0);

        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and restarts the loop.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients receive data only through the local broadcasts.
        return null;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    public void onDestroy() {

        isRunning = false;
        // Ends this instance's loop, so a later start cannot find it still pending.
        handler.removeCallbacks(ticker);
        if (wl != null && wl.isHeld()) wl.release();
        super.onDestroy();
    }

    /**
     * All sends reuse the one broadcastIntent, so each broadcast also carries every extra set by
     * earlier sends.
     */
    private void fn_update(String time) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getBaseContext());

        // Overwrites the previous "time" extra in the shared intent.
        broadcastIntent.putExtra("time", time);
        broadcaster.sendBroadcast(broadcastIntent);

    }

    /**
     * Sets three extras at once and broadcasts them together with the extras left in the shared
     * intent by earlier sends.
     */
    private void speed_update(String down, String up, String connection) {

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getBaseContext());

        broadcastIntent.putExtra("down", down);
        broadcastIntent.putExtra("up", up);
        broadcastIntent.putExtra("connection", connection);
        broadcaster.sendBroadcast(broadcastIntent);


    }

    private void send_up_speed(String up) {

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getBaseContext());
        // Upload rate text such as "2.50 Kbs", built by the ticker.
        broadcastIntent.putExtra("uploaded", up);
        broadcaster.sendBroadcast(broadcastIntent);


    }

    private void send_down_speed(String down) {

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getBaseContext());
        // Download rate text, in the same format as the upload rate.
        broadcastIntent.putExtra("downloaded", down);
        broadcaster.sendBroadcast(broadcastIntent);

    }

    private void update_speed_test(String speed) {

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getBaseContext());
        // Upstream link bandwidth estimate in Mbps as a decimal string, e.g. "2.0".
        broadcastIntent.putExtra("speed", speed);
        broadcaster.sendBroadcast(broadcastIntent);

    }


}
