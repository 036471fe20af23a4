/*
 * onResume takes a baseline of the byte counters and the time. The sample runnable then
 * reschedules itself every second on the handler until onPause removes it, and each run turns the
 * change since the previous run into two rate strings.
 */
package com.valtavo.iprovpn.ui.activity;

import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.iprovpn.R;

/**
 * Speed test screen: once a second samples the device's total sent and received bytes
 * (TrafficStats, as TimerBroadcast does) and shows the download and upload rate of that second.
 */
public class Tunnel_Speed_Test extends AppCompatActivity {
    private TextView txt_download, txt_upload;
    private final Handler handler = new Handler();
    /**
     * These hold the last sample's counters and nanoTime. onResume resets them and the runnable
     * moves them forward.
     */
    private long previousRx, previousTx, previousTime;

    private final Runnable sample = new Runnable() {
        @Override
        public void run() {
            long rx = TrafficStats.getTotalRxBytes();
            long tx = TrafficStats.getTotalTxBytes();
            long now = System.nanoTime();
            // Dividing by the measured seconds, not a nominal one, keeps the rate right when the
            // post runs late.
            double seconds = (now - previousTime) / 1000000000.0;
            txt_download.setText(formatRate((rx - previousRx) / seconds));
            txt_upload.setText(formatRate((tx - previousTx) / seconds));
            previousRx = rx;
            previousTx = tx;
            previousTime = now;
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_speed_test);
        txt_download = findViewById(R.id.txt_download_speed);
        txt_upload = findViewById(R.id.txt_upload_speed);
        ImageView back = findViewById(R.id.speed_test_back);
        back.setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting here keeps the bytes moved while paused out of the first sample after
        // returning.
        previousRx = TrafficStats.getTotalRxBytes();
        previousTx = TrafficStats.getTotalTxBytes();
        previousTime = System.nanoTime();
        handler.postDelayed(sample, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(sample);
    }

    /**
     * Same units and thresholds as TimerBroadcast: below 1000 raw, then divided by 1000 or
     * 1000000.
     */
    static String formatRate(double bytesPerSecond) {
        // For example, 2500 gives 2.50 Kbs and 1,500,000 gives 1.50 Mbs. String.format uses the
        // default locale, so the decimal mark can be a comma.
        if (bytesPerSecond < 1000) {
            return String.format("%.2f", bytesPerSecond) + " Bps";
        } else if (bytesPerSecond < 1000000) {
            return String.format("%.2f", bytesPerSecond / 1000) + " Kbs";
        } else {
            return String.format("%.2f", bytesPerSecond / 1000000) + " Mbs";
        }
    }
}
