/*
 * Runs the settings screen of the home area. It inflates the layout and wires each row in `init`,
 * which reads and writes protocol choices and login details through `SessionManager`. Logout runs
 * through a confirmation dialog. If the host `HomeActivity` reports a connected VPN, the fragment
 * asks it to disconnect and registers itself as its `SettingsActionListener`. The real logout then
 * runs in `onVPNDisconnected`. Otherwise `performLogout` runs at once, clearing stored credentials
 * and calling the logout API, and only a zero error code clears the session and opens the login
 * screen.
 */
package com.valtavo.iprovpn.ui.fragment.base.homeFragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.model.serviceResponse.BasicResponse
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils
import com.valtavo.iprovpn.ui.activity.BillingActivity
import com.valtavo.iprovpn.ui.activity.HomeActivity
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity
import com.valtavo.iprovpn.ui.activity.SelectApplicationsActivity
import com.valtavo.iprovpn.ui.activity.WebViwActivity
import com.valtavo.iprovpn.ui.custom.SettingsView
import com.valtavo.iprovpn.utils.AppConstant
import com.valtavo.iprovpn.utils.Connectivity
import com.valtavo.iprovpn.utils.DialogsBox
import com.valtavo.iprovpn.utils.SessionManager
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as the protocol radio group's listener and as the callback `HomeActivity` uses to report
 * that a requested disconnect has finished.
 */
class SettingsFragment : Fragment(), RadioGroup.OnCheckedChangeListener, HomeActivity.SettingsActionListener {

    /**
     * Both `lateinit` fields are assigned only in `init`, so any method that uses them must not
     * run before `onViewCreated`.
     */
    lateinit var sessionManager: SessionManager
    lateinit var dialogBoxes: DialogsBox
    private val logtag: String = "SettingsFragment"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * `init` needs the inflated view, because every lookup in it goes through `requireView`, so it
     * cannot run from `onCreateView`.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }


    private fun init() {
        dialogBoxes = DialogsBox()
        sessionManager = SessionManager(context)
        val currentPackage: String = sessionManager.GetPackage()
        // The match ignores case, so a stored package such as "Yearly" or "ONE YEAR" hides the
        // upgrade row; any other package keeps it visible.
        if (currentPackage.contains("Year", true)) {
            requireView().findViewById<SettingsView>(R.id.svUpgrade).visibility = View.GONE
        }
        // The flags are checked in order: TCP wins if set, then UDP, and IKEv2 is the fallback
        // when neither is set.
        if (sessionManager.isTcpSelected)
            requireView().findViewById<RadioGroup>(R.id.idProtocolGroup).check(R.id.radioBtnTCP)
        else if (sessionManager.isUdpSelected)
            requireView().findViewById<RadioGroup>(R.id.idProtocolGroup).check(R.id.radioBtnUDP)
        else
            requireView().findViewById<RadioGroup>(R.id.idProtocolGroup).check(R.id.radioBtnIKEV)
        // The listener is attached only after the stored protocol is checked, so restoring the
        // saved choice does not call `onCheckedChanged` and reset the host's protocol state.
        requireView().findViewById<RadioGroup>(R.id.idProtocolGroup).setOnCheckedChangeListener(this)
        // If formatting the version or reading the email throws, the version label is hidden and
        // the email label keeps whatever text the layout gave it.
        try {
            requireView().findViewById<TextView>(R.id.tvVersion).text =
                String.format(getString(R.string.version), "4.0.5")
            requireView().findViewById<TextView>(R.id.tvEmail).text =
                sessionManager.gettunnelemail()
        } catch (e: Exception) {
            requireView().findViewById<TextView>(R.id.tvVersion).visibility = View.GONE
            e.printStackTrace()
        }
        // The kill-switch row opens the system VPN settings only on Android 8.0 (API 26) and
        // later, and only when IKEv2 is not the selected protocol; every other case shows a toast
        // instead.
        requireView().findViewById<SettingsView>(R.id.svKillSwitch).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (sessionManager.isIkev2Selected()) {
                    Toast.makeText(
                        context!!,
                        getString(R.string.m_kill_switch_ikev_not_supported),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
                gotoVPNSettings()
            } else {
                Toast.makeText(
                    context!!,
                    getString(R.string.m_kill_switch_not_supported),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        requireView().findViewById<SettingsView>(R.id.svSplitTunnel).setOnClickListener {
            startActivity(Intent(activity, SelectApplicationsActivity::class.java))
        }
        requireView().findViewById<SettingsView>(R.id.svUpgrade).setOnClickListener {
            startActivity(Intent(activity, BillingActivity::class.java))
        }
        requireView().findViewById<SettingsView>(R.id.svShare).setOnClickListener {
            share()
        }
        requireView().findViewById<SettingsView>(R.id.svTerms).setOnClickListener {
            openWebActivity(
                "https://vpnapp.example/terms-of-service?device=ios",
                getString(R.string.terms)
            )
        }
        requireView().findViewById<SettingsView>(R.id.svPolicy).setOnClickListener {
            openWebActivity(
                "https://vpnapp.example/privacy-policy?device=ios",
                getString(R.string.policy)
            )
        }
        requireView().findViewById<TextView>(R.id.tvAbout).setOnClickListener {
            openWebActivity(
                "https://vpnapp.example/about?device=ios",
                getString(R.string.about)
            )
        }
        requireView().findViewById<TextView>(R.id.tvVersion).setOnClickListener {
            openWebActivity(
                "https://vpnapp.example/about?device=ios",
                getString(R.string.about)
            )
        }
        // Both the logout label and the email label open the same logout confirmation.
        requireView().findViewById<TextView>(R.id.tvLogout).setOnClickListener {
            showExitPopup(activity!!)
        }
        requireView().findViewById<TextView>(R.id.tvEmail).setOnClickListener {
            showExitPopup(activity!!)
        }
    }


    /**
     * A protocol change is saved in the session first, and then HomeActivity is told to reset its
     * protocol-dependent state (only under HomeActivity; Tunnel_TvHomeActivity hosts it too).
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.radioBtnTCP -> sessionManager.setTcpSelected(true)
            R.id.radioBtnUDP -> sessionManager.setUdpSelected(true)
            R.id.radioBtnIKEV -> sessionManager.setIkev2Selected(true)
        }
        (activity as? HomeActivity)?.resetProtocolDependentThings()
    }


    /*share*/
    private fun share() {
        // The share sheet carries plain text with a fixed subject and body, wrapped in a chooser
        // so the user picks the target app.
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Example VPN")
        shareIntent.putExtra(Intent.EXTRA_TEXT, "www.vpnapp.example")
        startActivity(Intent.createChooser(shareIntent, "Share Via"))
    }




    /**
     * Builds the logout confirmation on the given activity. Nothing is cleared until the positive
     * button is pressed.
     */
    fun showExitPopup(activity: Activity) {
        val builder = AlertDialog.Builder(
            activity
        )
        builder.setTitle(getString(R.string.logout))
        builder.setMessage(getString(R.string.logout_confirmation))
        builder.setPositiveButton(
            getString(R.string.yes)
        ) { dialog, which ->
            val homeActivity: HomeActivity? = activity as? HomeActivity
            // When the host is not a `HomeActivity`, or no VPN is connected, logout proceeds at
            // once. Otherwise a disconnect is requested, and this fragment becomes the listener
            // that finishes the logout later.
            if (homeActivity != null && homeActivity.isVPNConnected()) {
                homeActivity.onDisConnectClicked()
                homeActivity.settingsActionListener = this
            } else {
                performLogout()
            }
        }
        builder.setNegativeButton(
            getString(R.string.no)
        ) { dialog, which ->
            val alertDialog: AlertDialog = builder.create()
            alertDialog.dismiss()
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * The saved login email and password are cleared before the network check. Offline, the user
     * sees only a toast: the credentials are already gone, but the logged-in flag and the token
     * remain.
     */
    private fun performLogout() {
        sessionManager.setUserEmailLogin(null)
        sessionManager.setUserPasswordLogin(null)
        if (Connectivity.isConnected(activity)) {
            // The stored token is sent with a "Bearer " prefix. The concatenation always yields a
            // non-null string, so the `!!` in `networkLogout` cannot fail from this caller.
            networkLogout("Bearer " + sessionManager.token)
        } else {
            Toast.makeText(activity, "No Network!", Toast.LENGTH_LONG).show()
        }
    }


    /**
     * `FLAG_ACTIVITY_NEW_TASK` opens the system settings screen in its own task. If no activity
     * can handle the action, the exception is printed and the tap does nothing.
     */
    private fun gotoVPNSettings() {
        try {
            val intent = Intent(Settings.ACTION_VPN_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Opens the in-app web screen with the page and its title as extras, then overrides the
     * transition. The override must follow `startActivity` to apply to that launch.
     */
    private fun openWebActivity(url: String, title: String) {
        val intent = Intent(
            activity,
            WebViwActivity::class.java
        )
        intent.putExtra("", url)
        intent.putExtra("title", title)
        startActivity(intent)
        activity!!.overridePendingTransition(
            R.anim.open_next,
            R.anim.close_main
        )
    }

    /**
     * This is reached only through the listener registered in showExitPopup. It finishes the
     * logout that was postponed while the VPN was connected, and unregisters first so that later
     * disconnects do not log out again. Any exception from performLogout is caught and printed here.
     */
    override fun onVPNDisconnected() {
        (activity as? HomeActivity)?.settingsActionListener = null
        try {
            performLogout()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The progress dialog is shown before the request is queued, and both callbacks close it. The
     * call itself runs asynchronously through Retrofit's `enqueue`.
     */
    private fun networkLogout(token: String?) {
        dialogBoxes.showProgress(
            activity,
            "",
            R.string.loading
        )
        try {
            NetworkUtils.getAPIService().logout("android", token!!)
                .enqueue(object : Callback<BasicResponse?> {
                    override fun onResponse(
                        call: Call<BasicResponse?>,
                        response: Response<BasicResponse?>
                    ) {
                        val basicResponse: BasicResponse? = response.body()
                        // In debug builds the body is serialized with Gson and re-parsed into a
                        // `JSONObject`, only so it can be logged with an indent of four spaces. A
                        // parse failure is printed and does not affect the logout outcome.
                        if (AppConstant.IS_DEBUG) {
                            val json = Gson().toJson(
                                basicResponse
                            )
                            try {
                                val jsonObject = JSONObject(json)
                                val jsonIndente = jsonObject.toString(4)
                                Log.d(logtag, "jsonObject: $jsonIndente")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        // Only an error code of exactly 0 counts as a successful logout. On any
                        // other code or a null body (an HTTP error status), the session is kept
                        // and the user stays on this screen with just the progress dialog closed.
                        if (basicResponse != null && basicResponse.error != null && basicResponse.error == 0) {
                            // On success, user info is cleared and the logged-in flag is set false
                            // before the login screen starts. The launch is skipped if the
                            // fragment has already detached from its activity.
                            sessionManager.clearUserInfo() // clear loggedin user details
                            sessionManager.setLoggedin(false)
                            if (activity != null) {
                                activity!!.startActivity(
                                    Intent(
                                        activity,
                                        Tunnel_Login_Activity::class.java
                                    )
                                )
                            }
                            dialogBoxes.hideProgress()
                        } else {
                            dialogBoxes.hideProgress()

                        }
                    }

                    // On a transport failure, such as no connection or a timeout, only the message
                    // is logged and the progress dialog is closed. The session stays logged in.
                    override fun onFailure(call: Call<BasicResponse?>, t: Throwable) {
                        Log.e(logtag, "failure: " + t.message)
                        dialogBoxes.hideProgress()
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
