package com.valtavo.iprovpn.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Kill switch entry of the settings screen: opens the system VPN settings (where "Always-on VPN"
 * and "Block connections without VPN" live), as SettingsFragment does, and closes itself.
 */
public class Kill_Switch_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Some devices have no activity for this action. startActivity then throws, and the screen
        // just closes.
        try {
            Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The activity finishes either way, so back returns to the settings screen and not here.
        finish();
    }
}
