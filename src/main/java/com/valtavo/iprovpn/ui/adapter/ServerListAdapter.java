package com.valtavo.iprovpn.ui.adapter;

import com.valtavo.iprovpn.model.Server;

import java.util.List;

/**
 * Server rows (name, flag, favourite star) for ServerFragment: the same rows and click callbacks
 * as FavListAdapter, under the names ServerFragment uses.
 */
public class ServerListAdapter extends FavListAdapter {

    public ServerListAdapter(List<Server> serverList) {
        super(serverList);
    }

    public void setOnClickListner(OnClickListener onClickListener) {
        // This forwards to FavListAdapter's setter, so rows call the same listener.
        setOnClickListener(onClickListener);
    }

    /**
     * This adds nothing, so any ServerListAdapter.OnClickListener is also a
     * FavListAdapter.OnClickListener.
     */
    public interface OnClickListener extends FavListAdapter.OnClickListener {
    }
}
