/*
 * Counts down a VPN connection attempt for HomeActivity, ticking about once a second for up to 32
 * seconds. Each tick lowers the shared App.CountDown and advances the activity's progressInt by
 * one grid dimension.
 */
package com.valtavo.iprovpn.ui.activity

import android.content.Context
import android.content.SharedPreferences
import android.os.CountDownTimer
import com.valtavo.iprovpn.R
import de.blinkt.openvpn.core.App

class HomeConnectTimer(private val homeActivity: HomeActivity) :
    CountDownTimer(32000, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        App.CountDown = App.CountDown - 1
        homeActivity.progressInt =
            homeActivity.progressInt + homeActivity.getResources()
                .getDimension(R.dimen.lo_10dpGrid).toInt()
        // When the status is 2, the activity's ConnectionTimer is cancelled (it must be non-null
        // here) and the remaining count is saved as a string under connection_time in
        // settings_data. The check below still runs on the same tick.
        if (App.connection_status == 2) {
            homeActivity.ConnectionTimer!!.cancel()
            val prefs: SharedPreferences = homeActivity.getSharedPreferences(
                "settings_data",
                Context.MODE_PRIVATE
            )
            val editor: SharedPreferences.Editor = prefs.edit()
            editor.putString("connection_time", App.CountDown.toString())
            editor.apply()
        }
        // Once the count falls to 1 or below, the VPN is stopped and the activity is told the
        // server did not respond. Any exception there is only printed, and isStart is cleared
        // either way.
        if (App.CountDown <= 1) {
            homeActivity.ConnectionTimer!!.cancel()
            try {
                homeActivity.stop_vpn()
                App.ShowDailyUsage = true
                homeActivity.onServerNotResponding()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            App.isStart = false
        }
    }

    override fun onFinish() {
    }
}
