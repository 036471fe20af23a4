/*
 * Callback that receives whether a version check found an update available.
 */
package com.valtavo.iprovpn.utils;

public interface WSCallerVersionListener {
    void onGetResponse(boolean isUpdateAvailable);
}
