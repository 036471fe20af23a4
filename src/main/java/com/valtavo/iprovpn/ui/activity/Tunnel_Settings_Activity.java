/*
 * Settings hub that shows the stored tunnel protocol name and opens the screens for split
 * tunnelling (app selection), the kill switch, the speed test and protocol selection. A
 * screen-view event is logged with the session's actor id when the views are set up. The
 * orientation lock is applied after initView, landscape on TV and portrait elsewhere.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

public class Tunnel_Settings_Activity extends AppCompatActivity {
    private LinearLayout split_tunnel,protocol;
    private TextView alwayOn;
    private LinearLayout kill_switch;
    private LinearLayout speedTest;
    private TextView clearPref;
    private TextView theme,txt_pro_name;
    private ImageView back;
    SessionManager sessionManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_settings);
        initView();
        // The orientation is requested only after the views and listeners are in place.
        SetOrientation();
    }
    private void initView() {
        sessionManager = new SessionManager(Tunnel_Settings_Activity.this);
        // This view id comes from the com.valtavo.tunnelghost R class, not this package's R, so the
        // layout must contain an id declared there.
        back = findViewById(com.valtavo.tunnelghost.R.id.back);
        split_tunnel = findViewById(R.id.split_tunnel);
        protocol = findViewById(R.id.protocol);
        txt_pro_name = findViewById(R.id.txt_pro_name);
        kill_switch = findViewById(R.id.kill_switch);
        // Like back, this id comes from the com.valtavo.tunnelghost R class, so the layout must
        // declare it there.
        speedTest = findViewById(com.valtavo.tunnelghost.R.id.speed_test);

        Constants.User_view(Tunnel_Settings_Activity.this, "user_devices", "setting_screen", sessionManager.get_actor_id(), "setting_screen", 16, "Setting Screen Viewed", "", "");

        // Shows whatever protocol name the session last stored. The label is set once here and is
        // not refreshed while this screen stays open.
        txt_pro_name.setText(sessionManager.gettunnelprotocol());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back icon behaves like the system back action.
                onBackPressed();
            }
        });

        speedTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Speed test, split tunnel and kill switch keep this screen on the back stack, so
                // returning from them lands here.
                startActivity(new Intent(Tunnel_Settings_Activity.this, Tunnel_Speed_Test.class));
            }
        });
        split_tunnel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Tunnel_Settings_Activity.this, SelectApplicationsActivity.class));
            }
        });

        kill_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Tunnel_Settings_Activity.this, Kill_Switch_Activity.class));
            }
        });

        protocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Tunnel_Settings_Activity.this, Tunnel_Protocols_Activity.class));
                // Unlike the other rows, opening protocols finishes this screen, so backing out of
                // the protocol screen does not return here.
                finish();
                // Called right after startActivity so the custom enter and exit animations replace
                // the default transition.
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
            }
        });
    }

    /**
     * Locks the screen to landscape on TV devices and to portrait elsewhere.
     */
    public void SetOrientation() {
        if (isTV()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * True only for the television UI mode type; every other mode gets portrait in SetOrientation.
     */
    public boolean isTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return false;
    }
}
