/*
 * Shows a guided step with TCP, UDP and IKEV2 as a radio group, plus Back. onAttach records the
 * protocol in effect as oldSelectedProtocol. Each click saves the pick in SessionManager and
 * stores its title in newSelectedProtocol. When the view is destroyed, a pick that differs from
 * the original makes the host reset its fragment, which requires the host to be TvHomeActivity.
 */
package com.valtavo.iprovpn.tv.ui.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.tv.ui.activity.TvHomeActivity
import com.valtavo.iprovpn.utils.SessionManager

class SelectProtocolFragment : GuidedStepSupportFragment() {
    val TAG = "ttt " + SelectProtocolFragment::class.java.simpleName
    var TCP = 0L
        private set
    val UDP = 1L
    val IKEV2 = 2L
    val BACK = 3L
    lateinit var sessionManager: SessionManager
    lateinit var ctx: Context
    private val OPTION_CHECK_SET_ID = 10
    /**
     * Holds "TCP", "UDP" or "IKEV2", matching the row titles. newSelectedProtocol stays "" until a
     * protocol row is clicked.
     */
    var oldSelectedProtocol = ""
    var newSelectedProtocol =""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ctx = context
        sessionManager = SessionManager(ctx)
        // TCP takes precedence over UDP, and IKEV2 is the fallback. If neither the TCP nor the UDP
        // flag is set, the result is "IKEV2" whatever the IKEV2 flag holds.
        oldSelectedProtocol = if (sessionManager.isTcpSelected()) {
            "TCP"
        } else {
            if (sessionManager.isUdpSelected()) {
                "UDP"
            }else "IKEV2"
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Reload the home screen only when a different protocol was picked
        if(newSelectedProtocol != "" && oldSelectedProtocol != newSelectedProtocol) (activity as TvHomeActivity).resetFragment()
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(getString(R.string.select_protocol),null,null,activity?.getDrawable(R.drawable.ic_tv_select_protocol_w))
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // All three rows share one check set, and their starting checks mirror the session flags.
        addCheckedAction(actions,TCP,0, context!!,"TCP", null, sessionManager.isTcpSelected())
        addCheckedAction(actions,UDP,0, context!!,"UDP", null, sessionManager.isUdpSelected())
        addCheckedAction(actions,IKEV2,0, context!!,"IKEV2", null, sessionManager.isIkev2Selected())
        addAction(actions, BACK,"Back",null)
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        when (action?.id) {
            TCP -> {
                sessionManager.setTcpSelected(true)
                // The title is stored, for example "TCP", so it can be compared directly with
                // oldSelectedProtocol.
                newSelectedProtocol =action.title.toString()
            }
            UDP -> {
                sessionManager.setUdpSelected(true)
                newSelectedProtocol =action.title.toString()
            }
            IKEV2 -> {
                sessionManager.setIkev2Selected(true)
                newSelectedProtocol =action.title.toString()
            }
            BACK -> {
                activity!!.supportFragmentManager.beginTransaction().remove(this).commit()
                activity!!.findViewById<FrameLayout>(R.id.container).visibility = View.GONE
            }
            else -> {
                Log.w(TAG, "Action is not defined")
            }
        }
    }

    private fun addAction(actions: MutableList<GuidedAction>, id: Long, title: String, desc: String?) {
        val action = GuidedAction.Builder()
            .id(id)
            .title(title)
            .description(desc)
            .build()
        actions.add(action)
    }

    private fun addCheckedAction(actions: MutableList<GuidedAction>, id: Long, iconResId: Int, context: Context, title: String, desc: String?, checked: Boolean) {
        val action = GuidedAction.Builder()
            .id(id)
            .title(title)
            .description(desc)
            .checkSetId(OPTION_CHECK_SET_ID)
            .build()
        action.isChecked = checked
        actions.add(action)
    }
}
