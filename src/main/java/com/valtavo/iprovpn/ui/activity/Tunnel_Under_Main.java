package com.valtavo.iprovpn.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.iprovpn.R;

/**
 * Maintenance screen opened by the splash screens; shows the server's maintenance message passed
 * in the "msg" extra.
 */
public class Tunnel_Under_Main extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_under_main);
        TextView txt_msg = findViewById(R.id.txt_maintenance_msg);
        // Without a msg extra this is null, and the text view shows nothing.
        txt_msg.setText(getIntent().getStringExtra("msg"));
    }
}
