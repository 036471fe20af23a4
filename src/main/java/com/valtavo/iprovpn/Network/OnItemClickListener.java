package com.valtavo.iprovpn.Network;

import android.content.Context;

/**
 * Callback for recycler row taps; gets the position with a context and a string whose meaning
 * depends on the caller.
 */
public interface OnItemClickListener {

    void onRecyclerItemClick(int position, Context context, String s);

}
