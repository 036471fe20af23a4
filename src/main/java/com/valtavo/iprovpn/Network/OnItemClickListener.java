package com.valtavo.iprovpn.Network;

import android.content.Context;

/**
 * Callback for recycler row taps; gets the position with a context and the session token.
 */
public interface OnItemClickListener {

    void onRecyclerItemClick(int position, Context context, String token);

}
