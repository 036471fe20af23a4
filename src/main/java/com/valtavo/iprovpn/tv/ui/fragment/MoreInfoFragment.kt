/*
 * Leanback guided-step screen listing help, terms, privacy, a read-only version row and a back
 * row. Clicking one of the first three opens WebViwActivity with a page URL and a localized title.
 * Back removes this fragment and hides the host container. The action IDs tie onCreateActions to
 * the when in onGuidedActionClicked, so both must use the same constants.
 */
package com.valtavo.iprovpn.tv.ui.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.ui.activity.WebViwActivity

class MoreInfoFragment : GuidedStepSupportFragment() {
    val TAG = "ttt " + MoreInfoFragment::class.java.simpleName


    /**
     * Set in onAttach; openWebActivity relies on it and casts it to Activity, so it is only usable
     * while attached to an activity.
     */
    lateinit var ctx: Context

    /**
     * IDs need not follow list order: BACK is 3 but is listed after VERSION, which is 4.
     */
    val HELP_FAQ: Long = 0
    val TERMS_CONDITIONS: Long = 1
    val PRIVACY_POLICY: Long = 2
    val VERSION: Long = 4
    val BACK: Long = 3


    override fun onAttach(context: Context) {
        super.onAttach(context)
        ctx = context
    }


    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // Title only, with no description or breadcrumb; the icon is null if the fragment has no
        // activity yet.
        return GuidanceStylist.Guidance(
            getString(R.string.more_info),
            null,
            null,
            getActivity()?.getDrawable(
                    R.drawable.ic_tv_more_info_w
            )
        )
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        addAction(actions, HELP_FAQ, getString(R.string.help_faq), null)
        addAction(actions, TERMS_CONDITIONS, getString(R.string.terms), null)
        addAction(actions, PRIVACY_POLICY, getString(R.string.policy), null)
        try {
            // The version row shows a fixed text as its description and is info-only, so it cannot
            // be selected and never reaches onGuidedActionClicked.
            addEditableAction(actions, VERSION, "Version", "4.0.5", R.drawable.ic_connect_dummy)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        addAction(actions, BACK, "Back", null)

    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        when (action?.id) {
            HELP_FAQ -> {
                val title = getString(R.string.help_faq)
                openWebActivity("https://vpn-vendor.example/faq?device=ios", title)
            }
            TERMS_CONDITIONS -> {
                val title = getString(R.string.terms)
                openWebActivity("https://vpn-vendor.example/terms-of-service?device=ios", title)
            }
            PRIVACY_POLICY -> {
                val title = getString(R.string.policy)
                openWebActivity("https://vpn-vendor.example/privacy-policy?device=ios", title)
            }
            BACK -> {
                // The removal commits asynchronously, while the container below is hidden at once.
                activity!!.supportFragmentManager.beginTransaction().remove(this).commit()
                activity!!.findViewById<FrameLayout>(R.id.container).visibility = View.GONE
            }
            else -> {
                // Reached for any unmatched ID, including a null action.
                Log.w(TAG, "Action is not defined")
            }
        }
    }

    private fun addAction(actions: MutableList<GuidedAction>, id: Long, title: String, desc: String?) {
        val action = GuidedAction.Builder().id(id).title(title).description(desc).build()

        actions.add(action)
    }

    private fun addEditableAction(actions: MutableList<GuidedAction>, id: Long, title: String, desc: String?, icon: Int) {
        val action = GuidedAction.Builder().id(id).title(title).description(desc).infoOnly(true).build()

        actions.add(action)
    }


    private fun openWebActivity(url: String, title: String) {

        // The URL and title travel to the web screen as intent extras under these keys.
        val intent = Intent(ctx, WebViwActivity::class.java)
        intent.putExtra("", url)
        intent.putExtra("title", title)
        // Starts the page; the following custom transition replaces the default activity animation
        // and needs ctx to be an Activity.
        startActivity(intent)
        (ctx as Activity).overridePendingTransition(R.anim.open_next, R.anim.close_main)

    }
}
