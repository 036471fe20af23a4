/*
 * Lets the user choose the tunnel protocol from IKEV2, TCP and UDP, and stores the choice in the
 * session. Each option's row layout handles the click. The handler checks its own radio button,
 * unchecks the other two, saves the protocol string, reports an analytics event and shows a toast.
 * On open, the saved string decides which button starts out checked.
 */
package com.valtavo.iprovpn.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.iprovpn.Network.AppFlyerEvents;
import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

public class Tunnel_Protocols_Activity extends AppCompatActivity {

    private ImageView back;
    private RadioButton ikev, tcp, udp;
    private TextView txtIkev, txtTcp, txtUdp;
    private LinearLayout ikev2Linear, tcpLinear, udpLinear;
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_protocols);
        initView();
    }

    private void initView() {
        back = findViewById(com.valtavo.tunnelghost.R.id.back);
        ikev = findViewById(R.id.ikev);
        tcp = findViewById(R.id.tcp);
        udp = findViewById(R.id.udp);
        txtIkev = findViewById(R.id.txt_ikev);
        txtTcp = findViewById(R.id.txt_tcp);
        txtUdp = findViewById(R.id.txt_udp);
        ikev2Linear = findViewById(R.id.ikev2_linear);
        tcpLinear = findViewById(R.id.tcp_linear);
        udpLinear = findViewById(R.id.udp_linear);
        sessionManager = new SessionManager(Tunnel_Protocols_Activity.this);
        // Logs a view of the protocol selection screen, with event number 17, for the current
        // actor id.
        Constants.User_view(Tunnel_Protocols_Activity.this,"user_devices","Protocol Selection Screen" ,sessionManager.get_actor_id(),"Protocol Selection Screen", 17, "Protocol Selection Screen Viewed","","");
              // The saved value must match "IKEV2", "UDP" or "TCP" exactly; any other value, such
              // as "udp", leaves the buttons as the layout defines them.
              if (sessionManager.gettunnelprotocol().equals("IKEV2")) {
            tcp.setChecked(false);
            udp.setChecked(false);
            ikev.setChecked(true);
        } else if (sessionManager.gettunnelprotocol().equals("UDP")) {
            tcp.setChecked(false);
            udp.setChecked(true);
            ikev.setChecked(false);
        }else if (sessionManager.gettunnelprotocol().equals("TCP")) {
            tcp.setChecked(true);
            udp.setChecked(false);
            ikev.setChecked(false);
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts the settings screen and finishes this one, with a custom transition,
                // instead of popping the back stack.
                startActivity(new Intent(Tunnel_Protocols_Activity.this, Tunnel_Settings_Activity.class));
                finish();
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
            }
        });

        ikev2Linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three buttons are set by hand, so exactly one stays checked after each
                // click.
                tcp.setChecked(false);
                udp.setChecked(false);
                ikev.setChecked(true);
                // These strings match the ones tested on open, so the screen reopens with the same
                // choice.
                sessionManager.settunnelprotocol("IKEV2");
                // Sends the af_app_protocol_selection event with the chosen protocol as its value.
                AppFlyerEvents.protocol_screen(Tunnel_Protocols_Activity.this,"af_app_protocol_selection","Protocol Selected","IKEV2");
                Toast.makeText(Tunnel_Protocols_Activity.this, "You have selected Protocol IKEV2", Toast.LENGTH_SHORT).show();
            }
        });

        tcpLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for TCP: check it, clear the others, then save and report.
                tcp.setChecked(true);
                udp.setChecked(false);
                ikev.setChecked(false);
                sessionManager.settunnelprotocol("TCP");
                AppFlyerEvents.protocol_screen(Tunnel_Protocols_Activity.this,"af_app_protocol_selection","Protocol Selected","TCP");
                Toast.makeText(Tunnel_Protocols_Activity.this, "You have selected Protocol TCP", Toast.LENGTH_SHORT).show();
            }
        });

        udpLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for UDP; the stored value "UDP" is what the opening check compares
                // against.
                tcp.setChecked(false);
                udp.setChecked(true);
                ikev.setChecked(false);
                sessionManager.settunnelprotocol("UDP");
                AppFlyerEvents.protocol_screen(Tunnel_Protocols_Activity.this,"af_app_protocol_selection","Protocol Selected","UDP");
                Toast.makeText(Tunnel_Protocols_Activity.this, "You have selected Protocol UDP", Toast.LENGTH_SHORT).show();
            }
        });

    }
}
