/*
 * Shows a guided step with a Yes/No radio pair for the auto-connect preference and a Back action.
 * Both choice rows share one check set, so leanback keeps only one of them checked. Their starting
 * state comes from SessionManager.getAutoConnect(), and each click writes the choice straight
 * back. Back removes the fragment and hides its container.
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
import com.valtavo.iprovpn.utils.SessionManager

class SelectAutoConnectFragment : GuidedStepSupportFragment() {
    val TAG = "ttt " + SelectAutoConnectFragment::class.java.simpleName
    var YES = 0L
        private set
    val NO = 1L
    val BACK = 3L
    lateinit var sessionManager: SessionManager
    lateinit var ctx: Context
    /**
     * Shared by the Yes and No rows so they act as a radio group. It must differ from leanback's 0
     * (no check set) and -1 (checkbox).
     */
    private val OPTION_CHECK_SET_ID = 10

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ctx = context
        sessionManager = SessionManager(ctx)
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(getString(R.string.auto_connect),null,null,activity?.getDrawable(R.drawable.ic_tv_history_w))
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        addCheckedAction(actions,YES,0, context!!,getString(R.string.yes), null, sessionManager.getAutoConnect())
        // No starts as the inverse of the stored flag, so exactly one of the two rows begins
        // checked.
        addCheckedAction(actions,NO,0, context!!,getString(R.string.no), null, !sessionManager.getAutoConnect())
        addAction(actions, BACK,"Back",null)
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        when (action?.id) {
            YES -> {
                // The choice is saved as soon as it is clicked, and the step stays open until Back
                // is pressed.
                sessionManager.setAutoConnect(true)
            }
            NO -> {
                sessionManager.setAutoConnect(false)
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
        // Sets the starting check state. After that, leanback moves the check within the set when
        // a row is clicked.
        action.isChecked = checked
        actions.add(action)
    }
}
