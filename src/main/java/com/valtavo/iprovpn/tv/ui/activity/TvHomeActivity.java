package com.valtavo.iprovpn.tv.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.ui.activity.Tunnel_TvHomeActivity;

import de.blinkt.openvpn.core.App;

/**
 * Leanback TV home: hosts MainFragment (Home, Servers and Settings rows) and shows the guided
 * steps (profile, more info, protocol, auto connect) in the container above it. Connecting is
 * handed to Tunnel_TvHomeActivity, which runs the engine path for the stored server.
 */
public class TvHomeActivity extends FragmentActivity {

    /**
     * Told when the connection state is seen to change and when the protocol was changed.
     */
    public interface ActionsCallback {
        void onConnected();

        void onDisconnected();

        void onProtocolChanged();
    }

    /**
     * Only one callback is kept, and a later setActionsCallback replaces the earlier one.
     */
    private ActionsCallback actionsCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_home);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the connect screen the rows are redrawn for the current state.
        if (actionsCallback != null) {
            // Exactly one of the two callbacks runs, chosen by the status at resume time.
            if (isVPNConnected()) actionsCallback.onConnected();
            else actionsCallback.onDisconnected();
        }
    }

    public void setActionsCallback(ActionsCallback actionsCallback) {
        this.actionsCallback = actionsCallback;
    }

    /**
     * Connects the stored server, or disconnects when connected, on Tunnel_TvHomeActivity, which
     * reads the "connect" or "disconnect" extra.
     */
    public void onConnectClicked() {
        Intent intent = new Intent(this, Tunnel_TvHomeActivity.class);
        // Exactly one of the two extras is set, chosen by the status at the moment of the click.
        intent.putExtra(isVPNConnected() ? "disconnect" : "connect", true);
        startActivity(intent);
    }

    public boolean isVPNConnected() {
        // Status values as Tunnel_TvHomeActivity uses them: 2 and 3 are connected.
        return App.connection_status == 2 || App.connection_status == 3;
    }

    /**
     * This wraps isVPNConnected() for callers that expect a Boolean.
     */
    public Boolean isConnected() {
        return isVPNConnected();
    }

    /**
     * Shows a guided step in the container; the steps remove themselves and hide the container.
     */
    public void setFragment(Fragment fragment, boolean show) {
        // With show false the container is hidden, but the fragment is still put in it.
        findViewById(R.id.container).setVisibility(show ? View.VISIBLE : View.GONE);
        // replace removes any step already in the container, so at most one step is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Called by SelectProtocolFragment after another protocol was chosen: the rows are rebuilt.
     */
    public void resetFragment() {
        // Only the container is hidden here, and the step fragment stays attached.
        findViewById(R.id.container).setVisibility(View.GONE);
        if (actionsCallback != null) actionsCallback.onProtocolChanged();
    }

    @Override
    public void onBackPressed() {
        Fragment step = getSupportFragmentManager().findFragmentById(R.id.container);
        // Back closes a visible step first, and it leaves the activity only when no step is
        // showing.
        if (step != null && findViewById(R.id.container).getVisibility() == View.VISIBLE) {
            getSupportFragmentManager().beginTransaction().remove(step).commit();
            findViewById(R.id.container).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
