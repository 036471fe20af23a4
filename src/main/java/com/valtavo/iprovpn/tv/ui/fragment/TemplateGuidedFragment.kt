/*
 * Provides a guided step skeleton in which every override calls the superclass. It therefore
 * behaves like a plain GuidedStepSupportFragment, with default guidance, no actions and default
 * click handling, until these methods are given bodies.
 */
package com.valtavo.iprovpn.tv.ui.fragment

import android.os.Bundle

import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

class TemplateGuidedFragment : GuidedStepSupportFragment() {
    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return super.onCreateGuidance(savedInstanceState)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        super.onCreateActions(actions, savedInstanceState)
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        super.onGuidedActionClicked(action)
    }

    override fun onCreateGuidanceStylist(): GuidanceStylist {
        return super.onCreateGuidanceStylist()
    }
}
