/*
 * Each tab tap goes through showTab. It recolours the three tabs and replaces whatever fragment is
 * in the container with a newly made one, so tapping the current tab again reloads it.
 */
package com.valtavo.iprovpn.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.ui.fragment.Server_Free_Fragment;
import com.valtavo.iprovpn.ui.fragment.Server_Pre_Fragment;
import com.valtavo.iprovpn.ui.fragment.Servers_Fragement;

/**
 * Server list screen: the All, Free and Premium tabs each show their server fragment in the
 * container; All is shown first.
 */
public class ServerList_Activity extends AppCompatActivity {
    /**
     * These are kept as fields so showTab can recolour all three on every switch.
     */
    private TextView tab_all, tab_free, tab_premium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        ImageView back = findViewById(R.id.server_list_back);
        tab_all = findViewById(R.id.tab_all);
        tab_free = findViewById(R.id.tab_free);
        tab_premium = findViewById(R.id.tab_premium);

        back.setOnClickListener(v -> onBackPressed());
        tab_all.setOnClickListener(v -> showTab(tab_all, new Servers_Fragement()));
        tab_free.setOnClickListener(v -> showTab(tab_free, new Server_Free_Fragment()));
        tab_premium.setOnClickListener(v -> showTab(tab_premium, new Server_Pre_Fragment()));
        // This runs only on a first start. After recreation the fragment manager restores the
        // fragment that was shown, and adding All here would replace it.
        if (savedInstanceState == null) {
            showTab(tab_all, new Servers_Fragement());
        }
    }

    private void showTab(TextView tab, Fragment fragment) {
        // The chosen tab is told apart by its colour.
        for (TextView t : new TextView[]{tab_all, tab_free, tab_premium}) {
            t.setTextColor(t == tab ? Color.WHITE : Color.DKGRAY);
            // The chosen tab gets white text on blue, and the other two get dark grey text on a
            // transparent background.
            t.setBackgroundColor(t == tab ? Color.rgb(0x1E, 0x88, 0xE5) : Color.TRANSPARENT);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.server_list_container, fragment).commit();
    }
}
