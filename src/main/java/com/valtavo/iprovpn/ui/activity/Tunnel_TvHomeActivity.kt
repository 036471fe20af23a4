/*
 * Starts and stops VPN tunnels from a home screen through two engines: OpenVPN, by building a
 * profile from a bundled config and launching it, and IKEv2, by handing a converted server
 * description and credentials to strongSwan's control activity. Connection state lives in the
 * shared App fields. Engine callbacks, a local broadcast receiver and UI actions write
 * App.connection_status, and a background thread polls it every 500 ms to update the buttons
 * through homeActivityActionsListener. init must run in onCreate before anything reads
 * sessionManager; onResume binds the OpenVPN service and registers listeners, and onPause and
 * onStop undo that. Connect and disconnect events are reported to a backend with the current IP,
 * and a failed report is stored and replayed when the activity is next created.
 */
package com.valtavo.iprovpn.ui.activity

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.github.javiersantos.appupdater.AppUpdater
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavo.iprovpn.Network.Api
import com.valtavo.iprovpn.Network.ApiClient
import com.valtavo.iprovpn.Network.Common
import com.valtavo.iprovpn.Network.Constants
import com.valtavo.iprovpn.Network.FirebaseEvents
import com.valtavo.iprovpn.Network.InAppUpdate
import com.valtavo.iprovpn.Network.TimerBroadcast
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.model.IpInfo
import com.valtavo.iprovpn.model.Server
import com.valtavo.iprovpn.model.serviceResponse.BasicResponse
import com.valtavo.iprovpn.model.serviceResponse.SmartServerResponse
import com.valtavo.iprovpn.model.subscription.CheckSubscriptionModel
import com.valtavo.iprovpn.openVpnUtils.EncryptData
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils
import com.valtavo.iprovpn.ui.fragment.base.homeFragments.HomeFragment
import com.valtavo.iprovpn.ui.fragment.base.homeFragments.ProfileFragment
import com.valtavo.iprovpn.ui.fragment.base.homeFragments.SettingsFragment
import com.valtavo.iprovpn.ui.fragment.homeFragments.TvHomeFragment
import com.valtavo.iprovpn.utils.AppConstant
import com.valtavo.iprovpn.utils.DialogsBox
import com.valtavo.iprovpn.utils.SessionManager
import com.valtavo.iprovpn.utils.StaticMethods
import com.valtavo.iprovpn.utils.WSCallerVersionListener

import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.App
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import de.mateware.snacky.Snacky

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.SortedSet

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.strongswan.android.ui.VpnProfileControlActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class Tunnel_TvHomeActivity : AppCompatActivity(),
    VpnStatus.ByteCountListener,
    VpnStatus.StateListener, WSCallerVersionListener {
    /**
     * True for 2000 ms after a first back press on the root screen; a second press within that
     * window sends the task to the back.
     */
    var doubleBackToExitPressedOnce = false
    /**
     * Polling thread started in onCreate and interrupted in onDestroy; its own run loop reads this
     * field to check for interruption, so the field is assigned before the thread starts.
     */
    var thread: Thread? = null
    var progressInt = 0
    lateinit var dialogBoxes: DialogsBox
    /**
     * Set when an IKEv2 start is handed to strongSwan, and cleared by either IKEv2 stop call or
     * when the polling loop sees a connected state; onDisConnectClicked uses it to stop a tunnel
     * that is still coming up.
     */
    var isConnecting: Boolean = false
    var settingsActionListener: SettingsActionListener? = null
    var homeActivityActionsListener: HomeActivityActionsListener? = null
    var EnableConnectButton = false
    /**
     * Built with the looper of the thread that constructs the activity, so the connectivity
     * runnable posted in onResume runs on the main thread and can show a Toast.
     */
    private val connectivityCheckHandler = Handler()
    /**
     * Gates the polling loop's UI updates and the OpenVPN start in onConnectClicked; it stays
     * false until the first onResume.
     */
    var hasFile = false
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    var server: Server? = null
    var fadeIn1000: Animation? = null
    private var fadeOut1000: Animation? = null
    private var disconnectDialog: AlertDialog? = null
    /**
     * Countdown created for each OpenVPN connect; it is cancelled on disconnect and when the
     * polling loop handles an abort, where a null timer throws and the exception is caught.
     */
    var ConnectionTimer: CountDownTimer? = null
    /**
     * Day string in dd-MMM-yyyy form, computed once in onCreate; start_vpn builds its per-day
     * counter key from it, so an activity left open past midnight keeps counting under the earlier
     * day.
     */
    var TODAY: String? = null
    lateinit var sessionManager: SessionManager
    var firebaseAnalytics: FirebaseAnalytics? = null
    var inputStream: InputStream? = null
    var configParser: ConfigParser? = null
    var vpnProfile: VpnProfile? = null
    var profileManager: ProfileManager? = null
    private lateinit var inAppUpdate: InAppUpdate
    private var wakeLock: PowerManager.WakeLock? = null
    var File = "NULL"
    val TAG = "ttt " + javaClass.simpleName
    var myArray: MutableList<Int> = ArrayList()

    /**
     * Detaches from VpnStatus so state and byte-count callbacks stop reaching a hidden activity;
     * onResume attaches them again.
     */
    override fun onStop() {
        VpnStatus.removeStateListener(this)
        VpnStatus.removeByteCountListener(this)
        super.onStop()

    }
    override fun onResume() {
        super.onResume()
        // Recurring connectivity check: the first run comes 50 s after resume, then it reposts
        // itself every 500 s and shows a Toast whenever no network is available.
        val connectivityCheck = object : Runnable {
            override fun run() {
                if (!Common.isNetworkAvailable(this@Tunnel_TvHomeActivity)) {
                    Toast.makeText(this@Tunnel_TvHomeActivity, "No internet connection!", Toast.LENGTH_SHORT).show()
                }

                connectivityCheckHandler.postDelayed(this, 500000)

            }
        }
        connectivityCheckHandler.postDelayed(connectivityCheck, 50000)
        // Forwards the resume to the in-app update helper created in init.
        inAppUpdate.onResume();

        // Only a logged-in user's subscription state is refreshed here, while the guest account
        // list is fetched on every resume, whatever the login state.
        if (sessionManager.getLoggedin()) {
            checkuserinfo()
        }
        getguestuser()
        hasFile = true

        // Registers for OpenVPN state so updateState can catch CONNECTED, and binds OpenVPNService
        // so mService can be set for stop_vpn; any failure here is only logged.
        try {
            VpnStatus.addStateListener(this)
            VpnStatus.addByteCountListener(this)
            val intent = Intent(this, OpenVPNService::class.java)
            intent.action = "de.blinkt.openvpn.START_SERVICE"
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // A new receiver instance is made on each resume; onPause unregisters that same
            // instance through this field.
            ikevConnectionStatesReceiver = IkevConnectionStatesReceiver()
            val filter = IntentFilter()
            filter.addAction("com.valtavo.iprovpn.ACTION_VPN_CONNECTED")
            filter.addAction("com.valtavo.iprovpn.ACTION_VPN_DISCONNECTED")
            filter.addAction("com.valtavo.iprovpn.ACTION_VPN_CONNECTING")
            filter.addAction("com.valtavo.fastestvpnservice.ACTION_VPN_SERVER_NOT_RESPONDING")
            // The receiver listens on the local broadcast bus only. Three actions share the
            // com.valtavo.iprovpn prefix and one uses a different prefix; each string must match the
            // one the sender uses exactly, or that state change is never seen.
            LocalBroadcastManager.getInstance(baseContext).registerReceiver(ikevConnectionStatesReceiver!!, filter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The leanback TvHomeActivity hands its connect or disconnect here (extra "connect" or
        // "disconnect"); it runs in getguestuser once the guest accounts are in.
    }

    override fun onPause() {
        super.onPause()
        // Releases the OpenVPNService binding taken in onResume, then drops the IKEv2 state
        // receiver; a failure to unregister is only logged.
        unbindService(mConnection)
        try {
            LocalBroadcastManager.getInstance(baseContext)
                .unregisterReceiver(ikevConnectionStatesReceiver!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Back first closes a screen opened inside the home or profile tab, by popping that fragment's
     * child back stack and hiding its container; only on the root screen does the double-press
     * exit apply. Both fragments are found by the simple class name tags that setNavFragment
     * assigns.
     */
    override fun onBackPressed() {
        val homeFragment = supportFragmentManager.findFragmentByTag(
            TvHomeFragment::class.java.simpleName
        ) as TvHomeFragment?
        val profileFragment = supportFragmentManager.findFragmentByTag(
            ProfileFragment::class.java.simpleName
        ) as ProfileFragment?

        // Check if TvHomeFragment is visible and has back stack entry
        if (homeFragment != null && homeFragment.isVisible && homeFragment.childFragmentManager.backStackEntryCount > 0) {
            homeFragment.childFragmentManager.popBackStack()
            homeFragment.view!!.findViewById<FrameLayout>(R.id.container).visibility = View.GONE
        }
        // Check if ProfileFragment is visible and has back stack entry
        else if (profileFragment != null && profileFragment.isVisible && profileFragment.childFragmentManager.backStackEntryCount > 0) {
            profileFragment.childFragmentManager.popBackStack()
            profileFragment.view!!.findViewById<FrameLayout>(R.id.container).visibility = View.GONE
        }
        // Handle exit prompt logic
        else {
            if (doubleBackToExitPressedOnce) {
                // moveTaskToBack leaves the process and any tunnel running, and the super call
                // that follows lets the default back handling finish this activity.
                moveTaskToBack(true)
                super.onBackPressed()
                return
            }
            this.doubleBackToExitPressedOnce = true
            StaticMethods.showToast(this, getString(R.string.m_back_press))
            // Clears the flag after 2000 ms, so two presses 1.5 s apart exit, while presses 3 s
            // apart only show the toast again.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home0)

        // init creates sessionManager, the dialog helper and the in-app updater; the analytics
        // lines below read sessionManager, so init has to come first.
        init()

        /**********************FIREBASE ANALYTICS****************************/
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        mFirebaseAnalytics = firebaseAnalytics
        // The home-screen analytics event carries the stored email, or a fixed marker when no
        // email is stored.
        if (sessionManager.getEmail() == null) {
            FirebaseEvents.home_screen(firebaseAnalytics, "Not Login")
        } else {
            FirebaseEvents.home_screen(firebaseAnalytics, sessionManager.getEmail())
        }
        val df = SimpleDateFormat("dd-MMM-yyyy")
        val today = Calendar.getInstance().time
        TODAY = df.format(today)

        fadeIn1000 = AnimationUtils.loadAnimation(this, R.anim.fade_in_1000)
        fadeOut1000 = AnimationUtils.loadAnimation(this, R.anim.fade_out_1000)

        // Polls the connection state and keeps the UI in sync with it
        thread = object : Thread() {
            override fun run() {
                try {
                    // Checks the interrupt flag on each pass; an interrupt during sleep throws
                    // InterruptedException instead, which ends the loop through the outer catch.
                    // Each pass posts its work to the UI thread, so the App fields are read and
                    // the views are touched there.
                    while (!thread!!.isInterrupted) {
                        sleep(500)
                        runOnUiThread {
                            // The abort request is cleared first, so it is handled once. Below
                            // status 2, CountDown is cut to 1. At status 2 the tunnel is stopped,
                            // the timer is cancelled, daily usage is marked for display and
                            // App.isStart is cleared, in that case only.
                            if (App.abortConnection) {
                                App.abortConnection = false
                                if (App.connection_status != 2) {
                                    App.CountDown = 1L
                                }
                                if (App.connection_status == 2) {
                                    try {


                                        stop_vpn()
                                        try {
                                            ConnectionTimer!!.cancel()
                                        } catch (e: Exception) {
                                            // Failures here are logged as app_param_error events
                                            // that carry the device id and the exception text
                                            // behind a prefix naming the catch site.
                                            val bundle = Bundle()
                                            bundle.putString("device_id", App.device_id)
                                            bundle.putString("exception", "MA7$e")


                                            mFirebaseAnalytics!!.logEvent("app_param_error", bundle)
                                        }
                                        App.ShowDailyUsage = true
                                    } catch (e: Exception) {
                                        val bundle = Bundle()
                                        bundle.putString("device_id", App.device_id)
                                        bundle.putString("exception", "MA8$e")


                                        mFirebaseAnalytics!!.logEvent("app_param_error", bundle)
                                    }
                                    App.isStart = false

                                }
                            }
                            // Maps the shared status to the buttons: 0 turns both the connect
                            // button and the ripple off and stops TimerBroadcast if it runs, 1
                            // turns the ripple on, and 2 and 3 mark the button connected, which
                            // also clears isConnecting.
                            if (hasFile) {
                                if (App.connection_status == 0) {
                                    toggleConnectionButtonState(false)
                                    homeActivityActionsListener?.toggleConnectRippleState(false)
                                    if (TimerBroadcast.isRunning()) {
                                        stopService(Intent(this@Tunnel_TvHomeActivity, TimerBroadcast::class.java))
                                    }
                                } else if (App.connection_status == 1) {
                                    homeActivityActionsListener?.toggleConnectRippleState(true)

                                } else if (App.connection_status == 2) {

                                    toggleConnectionButtonState(true)
                                } else if (App.connection_status == 3) {

                                    toggleConnectionButtonState(true)
                                }
                            }
                        }

                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
        (thread as Thread).start()

    }

    /**
     * Reports whether the active network is connected, through the older NetworkInfo API; with no
     * active network it returns false. The OpenVPN start, the IKEv2 start and event reporting all
     * check it first.
     */
    private fun hasInternetConnection(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        if (activeNetwork != null) {
            return activeNetwork.isConnected
        }
        return false
    }

    /**
     * Counts the attempt, then builds an OpenVPN profile from the bundled config for the selected
     * protocol and launches it through LaunchVPN. Status 1 is set before any parsing, so a later
     * failure in this method is only logged and leaves that status in place for the polling loop.
     */
    private fun start_vpn() {
        val pref = getSharedPreferences("daily_usage", Context.MODE_PRIVATE)
        // Two counters are kept in the daily_usage file, one keyed by the day string plus
        // _connections and one running total. With 3 today and 40 in all, this call stores 4 and
        // 41.
        val todayConnections = pref.getLong(TODAY + "_connections", 0)
        val totalConnections = pref.getLong("total_connections", 0)
        val editor = pref.edit()
        editor.putLong(TODAY + "_connections", todayConnections + 1)
        editor.putLong("total_connections", totalConnections + 1)
        editor.apply()
        App.connection_status = 1
        try {
            inputStream = null
            bufferedReader = null
            inputStream = getJsonFileDetails()
            assert(inputStream != null)
            bufferedReader = BufferedReader(InputStreamReader(inputStream))
            configParser = ConfigParser(baseContext)
            // ConfigParser reads the .ovpn text and convertProfile turns it into a VpnProfile; a
            // parse error falls through to the outer catch and nothing is launched.
            configParser!!.parseConfig(bufferedReader as Reader)
            vpnProfile = configParser!!.convertProfile()
            val prefs = getSharedPreferences("iProVPNPrefs", Context.MODE_PRIVATE)
            val isEnabled = prefs.getBoolean("isSplitTunnelEnabled", false)
            // For split tunnelling, selectedApps holds a Gson-encoded set of package names, and
            // each name is added to the profile's app list; a null or empty set adds nothing.
            if (isEnabled) {
                val type = object : TypeToken<SortedSet<String?>?>() {}.type
                val selectedAppsSet: SortedSet<String>? = Gson().fromJson(
                    prefs.getString("selectedApps", "apps not found"),
                    type
                )
                if (selectedAppsSet != null) {
                    if (selectedAppsSet.size > 0) {
                        Log.d(TAG, "selectedApps: " + prefs.getString("selectedApps", "apps not found"))
                        for (packageName in selectedAppsSet) {
                            try {
                                vpnProfile?.mAllowedAppsVpn?.add(packageName)
                                Log.e("packages", packageName)
                            } catch (e: PackageManager.NameNotFoundException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
            // With this false, the profile's app list names the apps routed through the tunnel
            // rather than those kept out of it. Every entry, from split tunnelling and from the
            // blocked array below, goes into that one list.
            vpnProfile?.mAllowedAppsVpnAreDisallowed = false

            val app_details = getSharedPreferences("app_values", MODE_PRIVATE)
            val encadp = EncryptData()
            // app_details holds an encrypted JSON document. After EncryptData decrypts it, each
            // object in its blocked array adds its app field to the list. Text that is not JSON
            // throws here and the launch is skipped.
            val data_decryptedadp =
                encadp.decrypt(app_details.getString("app_details", "NA"))
            val jObjectadp = JSONObject(data_decryptedadp)
            val mJaadp = jObjectadp.getJSONArray("blocked")

            for (ik in 0 until mJaadp.length()) {
                val content = mJaadp.getJSONObject(ik)
                vpnProfile?.mAllowedAppsVpn?.add(content.getString("app"))
                Log.e("packages", content.getString("app"))
            }

            // The profile is named after the device model and carries the stored email and
            // password as its credentials.
            vpnProfile?.mName = Build.MODEL
            vpnProfile?.mUsername = sessionManager.getEmail()
            vpnProfile?.mPassword = sessionManager.getPassword()
            // Adds and saves the profile, then reads it back by the same model name to get the
            // saved instance's UUID. LaunchVPN receives only that UUID, and stop_vpn later removes
            // the profile by the same name.
            profileManager = ProfileManager.getInstance(this)
            profileManager?.addProfile(vpnProfile)
            profileManager?.saveProfileList(this)
            profileManager?.saveProfile(this, vpnProfile)
            vpnProfile = profileManager?.getProfileByName(Build.MODEL)
            val launchIntent = Intent(applicationContext, LaunchVPN::class.java)
            launchIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vpnProfile?.getUUID().toString())
            launchIntent.setAction(Intent.ACTION_MAIN)
            startActivity(launchIntent)


            // Cleared here, but onConnectClicked sets App.isStart to true again right after
            // start_vpn returns.
            App.isStart = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Marks the shared state disconnected, raises OpenVPNService's abort flag, tells the settings
     * listener and marks the connected profile disconnected. Only while mService holds a binding
     * does it also ask the service to stop and remove the model-named profile.
     */
    fun stop_vpn() {
        App.connection_status = 0
        OpenVPNService.abortConnectionVPN = true
        settingsActionListener?.onVPNDisconnected()
        ProfileManager.setConntectedVpnProfileDisconnected(this)
        if (mService != null) {
            try {
                mService!!.stopVPN(false)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

            try {
                profileManager = ProfileManager.getInstance(this)
                vpnProfile = profileManager?.getProfileByName(Build.MODEL)
                profileManager?.removeProfile(this, vpnProfile)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Proxy to the OpenVPN service, set when a bind from onResume or initDisconnectDialog
     * completes and cleared if the service drops; stop_vpn needs it to stop the tunnel itself.
     */
    var mService: IOpenVPNServiceInternal? = null
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mService = null
        }
    }

    /**
     * Reader over the bundled config of the latest start_vpn call, replaced on each call.
     */
    var bufferedReader: BufferedReader? = null


    /**
     * Interrupts the polling thread so it stops posting UI work once the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        inAppUpdate.onDestroy()
        thread?.interrupt()
    }


    /**
     * OpenVPN state callback in which only CONNECTED is acted on. ipInfo still holds the address
     * from the latest successful getIp, and that address is reported as event type 1.
     */
    override fun updateState(
        state: String,
        logmessage: String,
        localizedResId: Int,
        level: ConnectionStatus
    ) {
        if (state == "CONNECTED") {
            App.isStart = true

            App.connection_status = 2
            val ipAddress = ipInfo.getIpAddress()
            makeRegisterConnectionRequest(ipAddress ?: "", 1)
        }
    }

    override fun updateByteCount(ins: Long, outs: Long, diffIns: Long, diffOuts: Long) {
        runOnUiThread {}
    }

    /**
     * Entry point for user and automatic connects. Both attempt limits are reset first, so each
     * fallback in onServerNotResponding counts from 1 again after this call. IKEv2 goes straight
     * to strongSwan when a network is up; otherwise the OpenVPN path runs synchronously inside a
     * Runnable.
     */
    fun onConnectClicked() {
        resetConnectAttemptLimit()

        server = sessionManager.getServerObject()


        if (sessionManager.isIkev2Selected())   // if selected server is of type IKEV2
        {
            if (hasInternetConnection()) {
                startIkev2VPN()
            } else {
                Toast.makeText(this, "No internet connection!", Toast.LENGTH_SHORT).show()
            }
        } else {
            Runnable {

                // When no connection is marked started and hasFile is set, a stored server and a
                // network are required; the profile is then launched, the countdown starts from 10
                // and App.isStart is set. When a connection is already started, the click shows
                // the disconnect confirmation instead.
                if (!App.isStart) {
                    if (hasFile) {
                        val serverObject = sessionManager.getserverobject()
                        if (serverObject != null) {
                            val isConnectedToInternet = hasInternetConnection()
                            if (isConnectedToInternet) {
                                try {
                                    start_vpn()

                                    App.CountDown = 10L

                                    try {
                                        ConnectionTimer = TunnelConnectTimer(this)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                    ConnectionTimer!!.start()
                                    App.isStart = true

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    }
                } else {
                    disconnectDialog?.show()
                }

            }.run()
        }
    }

    fun onDisConnectClicked() {
        resetConnectAttemptLimit()
        // Stops the tunnel whenever any VPN transport is up or an IKEv2 attempt is in progress:
        // IKEv2 through strongSwan, OpenVPN as the dialog does.
        if (isVPNConnected() || isConnecting) {
            if (sessionManager.isIkev2Selected()) stopIkev2VPN() else disconnectVPN()
        }
    }

    /**
     * OpenVPN disconnect, used by the dialog's positive button and by onDisConnectClicked. It
     * stops the tunnel, cancels the countdown and trims the stored connection time, and 2 s later
     * it fetches the IP again so the disconnect is reported with the new address. App.isStart is
     * cleared even if a step throws.
     */
    fun disconnectVPN() {
        try {
            stop_vpn()
            try {
                ConnectionTimer!!.cancel()
            } catch (t: Exception) {
            }

            Handler().postDelayed({
            }, 500)

            val pref = getSharedPreferences("settings_data", Context.MODE_PRIVATE)
            // connection_time is stored as a string and reset to 0 once it reaches 20, so a stored
            // 25 becomes 0 while 12 stays. A value that is not a whole number throws and skips the
            // rest of the try block, the IP refetch included.
            val connectionTime = pref.getString("connection_time", "0")!!.toLong()


            if (connectionTime >= 20) {
                val editor = pref.edit()
                editor.putString("connection_time", "0")
                editor.apply()

            }
            // The 2000 ms delay lets the network drop the tunnel before the lookup, and
            // getIp(true) then registers a type 2 event.
            Handler().postDelayed({ getIp(true) }, 2000)
            App.ShowDailyUsage = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        App.isStart = false

    }

    /**
     * Result of the latest successful IP lookup; only a successful getIp replaces it, and
     * connection events read their address from it.
     */
    private var ipInfo = IpInfo()
    private fun init() {
        inAppUpdate = InAppUpdate(this)
        dialogBoxes = DialogsBox()
        sessionManager = SessionManager(this)


        // Logs a home-screen view with the stored actor id; that id string must parse as an Int,
        // or toInt throws during onCreate.
        val value = sessionManager.get_actor_id()
        Constants.User_view(
            this,
            "user_devices",
            "home_screen",
            value.toInt(),
            "home_screen",
            7,
            "Home Screen Viewed",
            "",
            ""
        )



        server = sessionManager.getServerObject()
        // Runs before any fragment is attached, so only a listener already set by this point
        // receives the stored server.
        homeActivityActionsListener?.setServerDetails(server)
        // Fetches the FCM registration token asynchronously and sends it to the backend; a failed
        // task is dropped with no retry.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            // Get new FCM registration token
            val token = task.result
            Log.e(TAG, "fcm token received")
            sendFCMtoServer(token)
        }

        checkForUpdates()
        // Replays a connection event whose report failed earlier.
        uploadPendingLogsRequest()
        // The settings tab is refused while status is 2: a dialog asks the user to disconnect
        // first, and returning false keeps the current tab selected. Every other selection swaps
        // in a new fragment, and the home tab also starts an IP lookup.
        findViewById<BottomNavigationView>(R.id.bottomMenu).setOnNavigationItemSelectedListener { item ->
            if (item.itemId == R.id.ivSettings) {
                if (App.connection_status == 2) {
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.m_disconnect_first))
                        .setNegativeButton(getString(R.string.dismiss)) { dialog, _ ->
                            dialog.dismiss()
                        }.create().show()
                    return@setOnNavigationItemSelectedListener false
                }
            }
            when (item.itemId) {

                R.id.ivHome -> {
                    setNavFragment(TvHomeFragment())
                    getIp()
                }

                R.id.ivProfile -> {
                    setNavFragment(ProfileFragment())
                }

                R.id.ivSettings -> {
                    setNavFragment(SettingsFragment())
                }
            }
            true
        }
        // Selecting home here runs the listener above, which attaches TvHomeFragment and starts an
        // IP lookup; the next line starts a second lookup.
        findViewById<BottomNavigationView>(R.id.bottomMenu).selectedItemId = R.id.ivHome
        getIp()

        // Binds OpenVPNService again and builds the disconnect dialog that onConnectClicked and
        // the fallback code rely on.
        initDisconnectDialog()

    }

    /**
     * Replaces the navContainer content with the given fragment and commits asynchronously. The
     * fragment is tagged with its simple class name, so onBackPressed can find it. The container
     * is hidden before the swap and shown again by openContainerWithAnimation.
     */
    fun setNavFragment(fragment: Fragment) {
        findViewById<LinearLayout>(R.id.navContainer).visibility = View.GONE
        supportFragmentManager.beginTransaction()
            .replace(com.valtavo.tunnelghost.R.id.navContainer, fragment, fragment.javaClass.simpleName)
            .commit()
        openContainerWithAnimation(false)
    }

    private fun openContainerWithAnimation(show: Boolean) {
        findViewById<LinearLayout>(R.id.navContainer).visibility = View.VISIBLE
    }

    /**
     * Swaps the stored server for the entry with the same name on the currently selected protocol;
     * for example, server X stored for UDP becomes X's TCP entry after a switch to TCP. With no
     * match, indexing the empty list throws, so the catch clears the stored server and tells the
     * listener there is none.
     */
    fun resetProtocolDependentThings() {
        if (sessionManager.getServerObject() == null) {
            homeActivityActionsListener?.setServerDetails(null)
            return
        }
        try {
            val list = sessionManager.getServerList().filter {
                it.name == sessionManager.getServerObject().name &&
                        it.protocol == sessionManager.getSelectedProtocol()
            }
            val anotherServerObject = list[0]
            if (anotherServerObject == null) {
                sessionManager.setServerObject(null)
                homeActivityActionsListener?.setServerDetails(null)
            } else {
                sessionManager.setServerObject(anotherServerObject)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            sessionManager.setServerObject(null)
            homeActivityActionsListener?.setServerDetails(null)
        }
    }

    /**
     * The positive button runs disconnectVPN and the negative one only dismisses. The fallback
     * code clicks the positive button itself, and AlertDialog creates its buttons only once the
     * dialog has been shown.
     */
    private fun initDisconnectDialog() {
        val intent = Intent(this, OpenVPNService::class.java)
        intent.action = "de.blinkt.openvpn.START_SERVICE"
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.disconnect_dialog_title)
        builder.setMessage(R.string.cancel_connection_query)
        builder.setNegativeButton(
            android.R.string.no
        ) { dialog, _ -> dialog?.dismiss() }
        builder.setPositiveButton(R.string.disconnect) { _, _ -> disconnectVPN() }
        disconnectDialog = builder.create()
    }

    /**
     * Forwards the state to the listener; a connected state also ends any IKEv2 connecting phase.
     */
    private fun toggleConnectionButtonState(isConnected: Boolean) {

        if (isConnected) {
            isConnecting = false
        }
        homeActivityActionsListener?.toggleConnectButtonState(isConnected)
    }

    /**
     * True when any network the system knows carries the VPN transport, which also covers a tunnel
     * set up by another app. An exception ends the scan early, and the value found so far is
     * returned.
     */
    fun isVPNConnected(): Boolean {
        var isConnected = false
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val networks = cm.allNetworks

            for (network in networks) {
                val capabilities = cm.getNetworkCapabilities(network)!!
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    isConnected = true
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isConnected
    }

    /**
     * Starts the AppUpdater library check with its default settings.
     */
    private fun checkForUpdates() {
        AppUpdater(this)
            .start()
    }

    /**
     * Only one failed event is kept, because saveFailedRequest overwrites the slot. The stored
     * JSON supplies the address and type for a new registration, and the slot is cleared once the
     * call is made; a failure callback in that call stores it again.
     */
    private fun uploadPendingLogsRequest() {
        if (sessionManager.getFailedRequest() == null)
            return
        try {
            val jsonObject = JSONObject(sessionManager.getFailedRequest())
            makeRegisterConnectionRequest(jsonObject.getString("ipAddress"), jsonObject.getInt("type"))
            sessionManager.setFailedRequest(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks the backend for a recommended server on the selected protocol, lowercased in the path,
     * so TCP becomes tcp. On success the server is stored, shown and connected to, and the smart
     * connect control is hidden; any other outcome only closes the progress dialog, and a failed
     * call also logs the error.
     */
    fun makeSmartConnectRequest() {
        dialogBoxes.showProgress(this, "", R.string.loading)
        val url =
                "https://api.backend.example/v1/servers/" + sessionManager.getSelectedProtocol()
                .lowercase(Locale.getDefault()) + "/smart"

        NetworkUtils.getAPIService().getSmartServer(url)
                .enqueue(object : Callback<SmartServerResponse?> {

                    override fun onFailure(call: Call<SmartServerResponse?>, t: Throwable) {
                        Log.e(TAG, "failure: " + t.message)
                        dialogBoxes.hideProgress()
                    }

                    override fun onResponse(
                            call: Call<SmartServerResponse?>,
                            response: Response<SmartServerResponse?>
                    ) {
                        val basicResponse: SmartServerResponse? = response.body()
                        if (AppConstant.IS_DEBUG) {
                            val jsonString: String = Gson().toJson(basicResponse)
                            try {
                                val jsonObject = JSONObject(jsonString)
                                Log.d(TAG, "jsonObject: " + jsonObject.toString(4))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        // An error value of 0 means success, and the server is used to connect.
                        val isSuccess = basicResponse?.error != null && basicResponse.error == 0
                        if (isSuccess) {
                            dialogBoxes.hideProgress()
                            server = basicResponse!!.servers
                            sessionManager.setServerObject(server)
                            homeActivityActionsListener?.setServerDetails(server)
                            onConnectClicked()
                            homeActivityActionsListener?.setSmartConnectVisibility(View.GONE)
                        } else {
                            try {
                                dialogBoxes.hideProgress()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
    }

    /**
     * Fetches the current IP information from the backend. A failed call still invokes the
     * no-argument setIpInViews. A response with error 0 replaces ipInfo, updates both setIpInViews
     * overloads and, when called after a disconnect, registers a type 2 event with the new
     * address.
     */
    fun getIp(isDisconnectedJustNow: Boolean = false) {
        val call = NetworkUtils.getAPIService().getIp()
        call?.enqueue(object : Callback<IpInfo?> {
            override fun onFailure(call: Call<IpInfo?>, t: Throwable) {
                Log.e(TAG, "failure: " + t.message)
                homeActivityActionsListener?.setIpInViews()
            }

            override fun onResponse(
                    call: Call<IpInfo?>,
                    response: Response<IpInfo?>
            ) {
                val myResponse = response.body()
                if (AppConstant.IS_DEBUG) {
                    val jsonString: String = Gson().toJson(myResponse)
                    try {
                        val jsonObject = JSONObject(jsonString)
                        Log.d(TAG, "jsonObject: " + jsonObject.toString(4))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                val isSuccess = myResponse != null && myResponse.getError() != null && myResponse.getError() == 0
                if (isSuccess) {
                    ipInfo = myResponse!!
                    homeActivityActionsListener?.setIpInViews(ipInfo)
                    homeActivityActionsListener?.setIpInViews()
                    if (isDisconnectedJustNow)
                        makeRegisterConnectionRequest(ipInfo.getIpAddress(), 2)
                }
            }
        })
    }

    /**
     * Reports a connection event to the backend: type 1 when a tunnel comes up, type 2 after a
     * disconnect, and a connection-failed message is attached for type 0. The call also carries
     * the platform, SDK level, a fixed app version string, the server IP and the protocol. Being
     * offline, a failed call, a non-2xx status or a non-zero error field each store the event for
     * replay.
     */
    private fun makeRegisterConnectionRequest(
            ipAddress: String?,
            type: Int,
    ) {
        if (!hasInternetConnection()) {
            saveFailedRequest(ipAddress ?: "", type)
            return
        }
        NetworkUtils.getAPIService().registerConnection(
                "https://api.backend.example/v1//register-event",
                "android",
                Build.VERSION.SDK_INT.toString(),
                "",
                ipAddress ?: "",
                type.toString(),
                if (type == 0) getString(R.string.connection_failed) else "",
                "4.0.5",
                server?.ip.toString(),
                sessionManager.getSelectedProtocol()
        ).enqueue(object : Callback<BasicResponse?> {

            override fun onFailure(call: Call<BasicResponse?>, t: Throwable) {
                Log.e(TAG, "failure: " + t.message)
                saveFailedRequest(ipAddress ?: "", type)
            }

            override fun onResponse(
                    call: Call<BasicResponse?>,
                    response: Response<BasicResponse?>
            ) {
                Log.e(TAG, "connection registered success")
                if (response.isSuccessful) {
                    try {
                        // Parses the body's string form as JSON to read error; if that form is not
                        // JSON, the exception is only logged and the event is not stored.
                        val myResponse = response.body().toString()
                        Log.d(TAG, "response: $myResponse")
                        val jsonObject = JSONObject(myResponse)
                        if (jsonObject.getInt("error") != 0) {
                            saveFailedRequest(ipAddress ?: "", type)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    saveFailedRequest(ipAddress ?: "", type)
                }

            }
        })
    }

    /**
     * Stores the event as a small JSON object such as {"ipAddress": "...", "type": 2}, the form
     * uploadPendingLogsRequest reads back.
     */
    private fun saveFailedRequest(ipAddress: String, type: Int) {
        val jsonObject = JSONObject()
        jsonObject.put("ipAddress", ipAddress)
        jsonObject.put("type", type)
        sessionManager.setFailedRequest(jsonObject.toString())
    }

    /**
     * Opens the bundled tcp config when the selected protocol is TCP in any letter case; every
     * other value, UDP included, gets the udp config. Returns null if the asset cannot be opened.
     */
    private fun getJsonFileDetails(): InputStream? {
        return try {
            if (sessionManager.getSelectedProtocol().equals("TCP", true))
                assets.open("fileDetails/" + "tcp.ovpn")
            else
                assets.open("fileDetails/" + "udp.ovpn")
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Modal notice that back and outside touches cannot cancel; only its single dismiss button
     * closes it.
     */
    private fun showNoInternetDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.state_nonetwork)
        builder.setMessage(R.string.m_no_internet)
        builder.setCancelable(false)
        builder.setNeutralButton(R.string.dismiss) { dialog, _ ->
            dialog.dismiss()
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Picks the first server in list order with the same country and protocol but a different
     * name. When a connection is marked started, the first onConnectClicked shows the disconnect
     * dialog, and its positive button is then clicked to run disconnectVPN; after the switch, the
     * second call connects. With no candidate, nothing happens.
     */
    private fun connectToAlternativeServer() {
        try {
            if (server == null || sessionManager.getServerList() == null)
                return
            val serverList = sessionManager.getServerList()
            for (candidate in serverList) {
                if (server!!.country != candidate.country) continue
                if (server!!.name == candidate.name) continue
                if (server!!.protocol != candidate.protocol) continue
                onConnectClicked()
                disconnectDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
                disconnectDialog?.dismiss()
                sessionManager.setServerObject(candidate)
                homeActivityActionsListener?.setServerDetails(candidate)
                onConnectClicked()
                return
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the server description that strongSwan's control activity takes from the stored
     * server JSON, whose fields sit under nameValuePairs, then starts that activity with the
     * START_PROFILE action and credentials. Without a stored server, only an error snackbar is
     * shown, after the ripple has already been turned on.
     */
    private fun startIkev2VPN() {
        val intent = Intent(this, VpnProfileControlActivity::class.java)
        homeActivityActionsListener?.toggleConnectRippleState(true)
        if (sessionManager.getserverobject() == null) {
            Snacky.builder().setActivity(this).setText("Select Server")
                    .setDuration(Snacky.LENGTH_SHORT)
                    .setBackgroundColor(resources.getColor(R.color.red))
                    .error().show()
        } else {
            val storedServer = JSONObject(sessionManager.getserverobject())
            // Convert the selected server into the ikev2 json format
            val ikev2Server = JSONObject()
            // Renames fields: region becomes continent, ip_address becomes ip, iso_code iso,
            // longitude lg and latitude lt, and dns fills both dns and remote_id; flag is a fixed
            // base path plus flag_icon. A missing field stops the filling at that point, and the
            // partly filled object is still sent.
            try {
                ikev2Server.put("active", true)
                ikev2Server.put("continent", storedServer.getJSONObject("nameValuePairs").getString("region"))
                ikev2Server.put("country", storedServer.getJSONObject("nameValuePairs").getString("country"))
                ikev2Server.put("dns", (storedServer.getJSONObject("nameValuePairs").getString("dns")))
                ikev2Server.put(
                        "flag",
                        "https://cdn.backend.example/admin/public/storage/uploads/flag/" + storedServer.getJSONObject("nameValuePairs").getString("flag_icon")
                )
                ikev2Server.put("id", storedServer.getJSONObject("nameValuePairs").getString("id"))
                ikev2Server.put("ip", storedServer.getJSONObject("nameValuePairs").getString("ip_address"))
                ikev2Server.put("ipsec", storedServer.getJSONObject("nameValuePairs").getString("ipsec"))
                ikev2Server.put("is_favourited", false)
                ikev2Server.put("is_trial", false)
                ikev2Server.put("iso", storedServer.getJSONObject("nameValuePairs").getString("iso_code"))
                ikev2Server.put("lg", (storedServer.getJSONObject("nameValuePairs").getString("longitude")))
                ikev2Server.put("lt", (storedServer.getJSONObject("nameValuePairs").getString("latitude")))
                ikev2Server.put("name", storedServer.getJSONObject("nameValuePairs").getString("name"))
                ikev2Server.put("port", storedServer.getJSONObject("nameValuePairs").getString("port"))
                ikev2Server.put("protocol", sessionManager.gettunnelprotocol())
                ikev2Server.put("remote_id", (storedServer.getJSONObject("nameValuePairs").getString("dns")))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Status 1 is set before the activity starts; the IKEv2 receiver later moves it to 2
            // or 0.
            App.connection_status = 1
            intent.setAction("org.strongswan.android.action.START_PROFILE")
            intent.putExtra("org.strongswan.android.VPN_PROFILE_ID", server?.id)
            intent.putExtra("server", ikev2Server.toString())
            // Logged-in users connect with the login email and the stored password.
            if (sessionManager.getLoggedin() == true) {
                intent.putExtra("username", sessionManager.getEmaiLogin())
                intent.putExtra("password", sessionManager.getPassword())
            } else {
                // Always reads the first guest entry, so the shuffle in getguestuser is what
                // spreads guests across accounts. If the guest request has not finished or failed,
                // guestAccounts is still empty, both values are null and the built-in guest is used.
                val email = guestAccounts.optJSONObject(0)?.getString("email")
                val password = guestAccounts.optJSONObject(0)?.getString("guest_password")


                if (email == null && password == null) {
                    intent.putExtra("username", "guest.user@mail.example")
                    intent.putExtra("password", "GUEST_PASSWORD")
                } else {
                    intent.putExtra("username", email)
                    intent.putExtra("password", password)
                }

            }

            startActivity(intent)
            isConnecting = true
            // Records the connect attempt with the server name and id, then logs a server_connect
            // analytics event with the email or a not-logged-in marker.
            val value = sessionManager.get_actor_id()
            Constants.User_view(
                    this,
                    "user_devices",
                    "home_screen",
                    value.toInt(),
                    "server_connecting",
                    7,
                    storedServer.getJSONObject("nameValuePairs").getString("name") + " Clicked on Connect Button",
                    "",
                    storedServer.getJSONObject("nameValuePairs").getString("id")
            )

            /***********************FIREBASE ANALYTICS*************************************/
            if (sessionManager.getEmail() == null) {
                FirebaseEvents.server_connect(
                        firebaseAnalytics,
                        storedServer.getJSONObject("nameValuePairs").getString("id"),
                        "Not Login",
                        storedServer.getJSONObject("nameValuePairs").getString("name")
                )
            } else {
                FirebaseEvents.server_connect(
                        firebaseAnalytics,
                        storedServer.getJSONObject("nameValuePairs").getString("id"),
                        sessionManager.getEmail(),
                        storedServer.getJSONObject("nameValuePairs").getString("name")
                )
            }

        }
    }

    /**
     * Registers the FCM token with the backend for the android platform. A null token makes the !!
     * throw, which the outer catch logs; the response is only re-encoded when AppConstant.IS_DEBUG
     * is set.
     */
    private fun sendFCMtoServer(token: String?) {
        try {
            val call: Call<BasicResponse> =
                    NetworkUtils.getAPIService().saveFCMToken(token!!, "android")
            call.enqueue(object : Callback<BasicResponse?> {
                override fun onResponse(
                        call: Call<BasicResponse?>,
                        response: Response<BasicResponse?>
                ) {
                    val basicResponse: BasicResponse? = response.body()
                    try {
                        if (AppConstant.IS_DEBUG) {
                            val jsonString: String = Gson().toJson(basicResponse)
                            try {
                                JSONObject(jsonString)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<BasicResponse?>, t: Throwable) {
                    Log.e(TAG, "failure: " + t.message)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks strongSwan's control activity to disconnect and ends the connecting phase at once,
     * without waiting for the receiver's broadcast.
     */
    fun stopIkev2VPN() {
        val intent = Intent(this, VpnProfileControlActivity::class.java)
        intent.action = "org.strongswan.android.action.DISCONNECT"
        startActivity(intent)
        isConnecting = false
    }

    /**
     * Same as stopIkev2VPN, but with the force-disconnect action.
     */
    fun forcestopVPN() {
        val intent = Intent(this, VpnProfileControlActivity::class.java)
        intent.action = "org.strongswan.android.action.VPNFORCEDISONNECT"
        startActivity(intent)
        isConnecting = false
    }

    /**
     * Each fallback kind in onServerNotResponding runs only while its limit is above 0, and it
     * decrements the limit first; onConnectClicked, onDisConnectClicked and
     * resetConnectAttemptLimit set both back to 1.
     */
    private var protocolAttemptLimit = 1
    private var countryAttemptLimit = 1
    // Retries the same server on another protocol first, then another server in the same country
    fun onServerNotResponding() {
        try {
            // Looks for the same server name on another supported protocol. With none, the
            // country fallback below runs.
            val list = sessionManager.getServerList().filter {
                (it.protocol == "UDP" || it.protocol == "TCP" || it.protocol == "IKEV2") &&
                        it.protocol != sessionManager.getSelectedProtocol() &&
                        it.name == sessionManager.getServerObject().name
            }
            // The first match in list order wins: with UDP selected and server X listed under TCP
            // and then IKEV2, X on TCP is chosen.
            val anotherServerObject = list.firstOrNull()

            if (protocolAttemptLimit > 0 && anotherServerObject != null) {
                --protocolAttemptLimit;
                // OpenVPN is torn down through the disconnect dialog: onConnectClicked shows it
                // for a started connection, and its positive button runs disconnectVPN. IKEv2 is
                // stopped through strongSwan. The server and protocol are then switched, and a new
                // connect starts.
                if (sessionManager.getSelectedProtocol() == "TCP" || sessionManager.getSelectedProtocol() == "UDP") {
                    onConnectClicked()
                    disconnectDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
                    disconnectDialog?.dismiss()
                } else {
                    stopIkev2VPN()
                }
                homeActivityActionsListener?.setServerDetails(anotherServerObject)
                sessionManager.setServerObject(anotherServerObject)
                sessionManager.setSelectedProtocol(anotherServerObject.protocol)
                onConnectClicked()
            } else {
                // When no other protocol qualifies or that limit is used up, the same-country
                // fallback runs if its limit allows; otherwise the server-not-responding toast is
                // shown.
                if (countryAttemptLimit > 0) {
                    --countryAttemptLimit
                    connectToAlternativeServer()
                    return
                }
                StaticMethods.showToast(
                        baseContext,
                        getString(R.string.server_not_responding)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            StaticMethods.showToast(
                    baseContext,
                    getString(R.string.server_not_responding)
            )
        }
    }

    private fun resetConnectAttemptLimit() {
        protocolAttemptLimit = 1
        countryAttemptLimit = 1
    }

    private var ikevConnectionStatesReceiver: IkevConnectionStatesReceiver? = null

    /**
     * Maps the IKEv2 local broadcasts onto the shared status. Connected sets 2 and registers a
     * type 1 event with the last known IP. Disconnected sets 0, fetches the IP again to register a
     * type 2 event and tells the settings listener. Connecting sets 1, and server-not-responding
     * starts the fallback. A null intent or action and any other action are ignored.
     */
    inner class IkevConnectionStatesReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action == null) return
            val action = intent.action
            Log.d(TAG, "ikev state: " + action)
            when (action) {
                "com.valtavo.iprovpn.ACTION_VPN_CONNECTED" -> {

                    App.connection_status = 2
                    val ipAddress = ipInfo.getIpAddress()
                    makeRegisterConnectionRequest(ipAddress ?: "", 1)

                }
                "com.valtavo.iprovpn.ACTION_VPN_DISCONNECTED" -> {
                    App.connection_status = 0
                    getIp(true)
                    settingsActionListener?.onVPNDisconnected()
                }
                "com.valtavo.iprovpn.ACTION_VPN_CONNECTING" -> {

                    App.connection_status = 1
                }
                "com.valtavo.fastestvpnservice.ACTION_VPN_SERVER_NOT_RESPONDING" -> {
                    Log.d(TAG, "ikev not responding")
                    onServerNotResponding()
                }
            }
        }
    }

    /**
     * Callback to the settings screen when a tunnel goes down, through stop_vpn or the IKEv2
     * disconnect broadcast.
     */
    interface SettingsActionListener {
        fun onVPNDisconnected()
    }

    /**
     * Screen callbacks the activity calls through a nullable field; while no listener is set, each
     * call is skipped.
     */
    interface HomeActivityActionsListener {
        fun setServerDetails(server: Server?)
        fun setIpInViews(ipInfo: IpInfo)
        fun setIpInViews()
        fun setSmartConnectVisibility(visibility: Int)
        fun toggleConnectRippleState(state: Boolean)
        fun toggleConnectButtonState(isConnected: Boolean)
        fun onServerListClicked()
    }

    // function to check Subscription
    private lateinit var billingClient: BillingClient
    /**
     * Creates a new BillingClient on every call, with an empty purchases listener, and starts its
     * connection with a TunnelSubscriptionListener as the state listener.
     */
    fun checkSubscription() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener { billingResult: BillingResult?, list: List<Purchase?>? -> }
                .build()
        billingClient.startConnection(
                TunnelSubscriptionListener(billingClient, this)
        )
    }
    // function to check active subscription
    fun check_subs(transactionId: String) {
        // Checks a transaction with the backend, sending the stored token as a bearer. The body is
        // re-encoded with Gson and read at response.data.is_active_subscription: 1 sets the
        // subscription and clears the trial marker, and any other value clears the subscription
        // and sets the trial marker to time. Only JSON errors are caught, and a failed call shows
        // its error text in a toast.
        val purchaseidcall = Api.getClient().check_subs("Bearer " + sessionManager.gettunneltoken(), transactionId)
        purchaseidcall.enqueue(object : Callback<CheckSubscriptionModel?> {
            override fun onResponse(call: Call<CheckSubscriptionModel?>, response: Response<CheckSubscriptionModel?>) {

                try {
                    val response = response.body()!!
                    val jsonString: String = Gson().toJson(response)
                    val jobj=  JSONObject(jsonString).getJSONObject("response").getJSONObject("data")

                    if (jobj.getInt("is_active_subscription")==1){

                        sessionManager.setSubscription(true)
                        sessionManager.setTrial("")



                    }else{
                        sessionManager.setSubscription(false)
                        sessionManager.setTrial("time")

                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            override fun onFailure(call: Call<CheckSubscriptionModel?>, t: Throwable) {
                Toast.makeText(this@Tunnel_TvHomeActivity, t.toString(), Toast.LENGTH_SHORT).show()
            }
        })

    }

    // function to check user by api
    fun checkuserinfo(){
        // Refreshes the user's subscription from the user-info endpoint by the same rule as
        // check_subs, and also stores the active_subscription object or null. A missing body goes
        // to onFailure as an HttpException, so it shows the same toast; offline, only a toast is
        // shown.
        val api: ApiClient = Api.getClient()
        if (Common.isNetworkAvailable(this)) {
            val userinfo = api.getUserinfo("Bearer " + sessionManager.gettunneltoken())
            userinfo.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    try {
                        val body = response.body()
                        if (body == null) { onFailure(call, HttpException(response)); return }
                        val responseData = body.string()
                        val obj = JSONObject(responseData)
                        if (obj.getJSONObject("response").getJSONObject("data").getInt("is_active_subscription")==1){
                            sessionManager.setSubscription(true)
                            sessionManager.setTrial("")
                            sessionManager.setactivesub(obj.getJSONObject("response").getJSONObject("data").getJSONObject("active_subscription"))
                        }else{
                            sessionManager.setSubscription(false)
                            sessionManager.setTrial("time")
                            sessionManager.setactivesub(null)

                        }



                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    Toast.makeText(this@Tunnel_TvHomeActivity, t.toString(), Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            Toast.makeText(this, "No internet Connection!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Guest IKEv2 accounts from the latest successful fetch, in shuffled order; the array is empty
     * until a fetch succeeds.
     */
    var guestAccounts = JSONArray()
    /**
     * Fetches the guest accounts from response.data, shuffles them and then acts on a pending
     * connect or disconnect extra. A null body or a failed call shows a toast and leaves
     * guestAccounts as it was.
     */
    fun getguestuser(){
        val api: ApiClient = Api.getClient()
        if (Common.isNetworkAvailable(this)) {
            val guestuser = api.gusetUser()
            guestuser.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    try {
                        val body = response.body()
                        if (body == null) {
                            Toast.makeText(this@Tunnel_TvHomeActivity, "Failure ! No internet Connection!", Toast.LENGTH_SHORT).show()
                            return
                        }
                        val responseData = body.string()
                        val obj = JSONObject(responseData)
                        guestAccounts = obj.getJSONObject("response").getJSONArray("data")
                        // Shuffle the guest accounts
                        val random = Random()
                        // Fisher-Yates shuffle from the last index down: each position i swaps
                        // with a random j from 0 to i. With three accounts, i=2 picks j in 0..2,
                        // i=1 picks j in 0..1, and i=0 always swaps with itself.
                        var i=guestAccounts.length() - 1
                        while (i >= 0) {
                            val j: Int = random.nextInt(i + 1)
                            // Simple swap
                            val swapped: Any = guestAccounts.get(j)
                            guestAccounts.put(j, guestAccounts.get(i))
                            guestAccounts.put(i, swapped)
                            i--
                        }
                        // A guest's IKEv2 connect reads the accounts, and by now the engine is bound.
                        if (intent.getBooleanExtra("connect", false)) { intent.removeExtra("connect"); onConnectClicked() }
                        // Each extra is removed once acted on, so a later resume, which runs this
                        // callback again, does not repeat the connect or disconnect.
                        if (intent.getBooleanExtra("disconnect", false)) { intent.removeExtra("disconnect"); onDisConnectClicked() }


                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    Toast.makeText(this@Tunnel_TvHomeActivity, "Failure ! No internet Connection!", Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            Toast.makeText(this, "No internet Connection!", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Version-check callback from WSCallerVersionListener; only an available update is announced.
     */
    override fun onGetResponse(isUpdateAvailable: Boolean) {
        if (isUpdateAvailable){
            Toast.makeText(this, "Update Available", Toast.LENGTH_SHORT).show()
        }
    }

    override fun setConnectedVPN(uuid: String) {

    }

    /**
     * Forwards activity results so the in-app update flow handled by InAppUpdate can see its
     * outcome.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        inAppUpdate.onActivityResult(requestCode, resultCode, data)
    }
    // Check device is tv or mobile for horizontal or portrait orientation
    fun SetOrientation() {
        // Set the screen orientation based on the device type
        if (isTV()) {
            // Landscape in television UI mode, portrait on every other device.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
    /**
     * True only when the UiModeManager reports the television mode type.
     */
    fun isTV(): Boolean {
        // TV devices report the television UI mode
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
