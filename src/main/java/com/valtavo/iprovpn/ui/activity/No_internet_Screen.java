package com.valtavo.iprovpn.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.iprovpn.Network.Common;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.tv.ui.activity.TvSplashActivity;
import com.valtavo.iprovpn.utils.StaticMethods;

/**
 * Shown when the splash or login screen finds no network; Retry goes back to the splash screen
 * (the TV one on a TV) once a network is available.
 */
public class No_internet_Screen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet_screen);
        Button btn_retry = findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(v -> {
            // The network is checked again on each tap, and the screen stays until one is found.
            if (Common.isNetworkAvailable(No_internet_Screen.this)) {
                // TV devices get the TV splash, and others get the phone splash.
                Class<?> splash = StaticMethods.isTV(No_internet_Screen.this) ? TvSplashActivity.class : SplashActivity.class;
                startActivity(new Intent(No_internet_Screen.this, splash));
                // Finishing means back from the splash does not return to this screen.
                finish();
            } else {
                Toast.makeText(No_internet_Screen.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
