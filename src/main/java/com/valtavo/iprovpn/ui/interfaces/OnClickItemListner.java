/*
 * Callback for a clicked list item, given the view and its adapter position.
 */
package com.valtavo.iprovpn.ui.interfaces;

import android.view.View;

public interface OnClickItemListner
{
    void onItemClickListner(View v, int position);
}
