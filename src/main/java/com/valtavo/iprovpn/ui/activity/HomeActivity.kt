/*
 * Hosts the home, profile and settings screens behind a bottom navigation bar, and drives two VPN
 * paths. The OpenVPN path parses a bundled .ovpn asset into a profile and launches it. The IKEv2
 * path hands a JSON server description and credentials to the strongSwan control activity.
 * Connection state is kept in the shared App.connection_status value (set to 0 on stop, 1 while
 * connecting, 2 once connected), written by the OpenVPN state callback, the local broadcast
 * receiver and the start and stop methods, and read every 500 ms by a polling thread that updates
 * the connect button through HomeActivityActionsListener. Connect and disconnect events are
 * reported to a backend; a report that fails is kept in the session and re-sent from init, while a
 * "server not responding" event first tries the same server under another protocol, then another
 * server in the same country.
 */
package com.valtavo.iprovpn.ui.activity

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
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
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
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
import java.text.SimpleDateFormat
import java.util.ArrayList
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

/**
 * Receives OpenVPN state and byte-count callbacks only between onResume, which registers it with
 * VpnStatus, and onStop, which removes it; WSCallerVersionListener supplies the update-check
 * callback.
 */
class HomeActivity : AppCompatActivity(), VpnStatus.ByteCountListener, VpnStatus.StateListener,
    WSCallerVersionListener {

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * the connectivity check it runs is executed on the UI thread.
     */
    private var connectivityCheckHandler: Handler = Handler()

    /**
     * Created in init during onCreate, before onResume, onDestroy and onActivityResult forward
     * their lifecycle calls to it.
     */
    private lateinit var inAppUpdate: InAppUpdate
    /**
     * Assigned only in checkSubscription; as a lateinit property, any read before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Built in init; the selected server, protocol, credentials, subscription flags and the
     * pending failed report are all read from and written to it.
     */
    lateinit var sessionManager: SessionManager
    var File = "NULL"
    var fadeIn1000: Animation? = null
    private var fadeOut1000: Animation? = null
    var firebaseAnalytics: FirebaseAnalytics? = null

    val TAG = "ttt " + this.javaClass.simpleName
    /**
     * Set by the first back press and cleared by a delayed reset 2000 ms later; a second press
     * while it is set leaves the app.
     */
    var doubleBackToExitPressedOnce = false
    lateinit var dialogBoxes: DialogsBox

    /**
     * Every display change made by this activity goes through this listener, and each call is
     * skipped while it is null.
     */
    var homeActivityActionsListener: HomeActivityActionsListener? = null
    /**
     * Told about a disconnect from stop_vpn and from the IKEv2 disconnected broadcast.
     */
    var settingsActionListener: SettingsActionListener? = null

    /**
     * Set after the IKEv2 start intent is sent and cleared when the button is switched to
     * connected or when an IKEv2 stop is sent; onDisConnectClicked treats it as a reason to stop.
     */
    var isConnecting: Boolean = false
    var myArray: List<Int> = ArrayList()
    /**
     * Created in onConnectClicked right after start_vpn succeeds, and cancelled by disconnectVPN
     * or by the abort branch of the polling thread.
     */
    var ConnectionTimer: CountDownTimer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    var EnableConnectButton = false
    var bufferedReader: BufferedReader? = null
    /**
     * A new instance is registered in each onResume; onPause unregisters whichever instance this
     * field holds at that time.
     */
    private var ikevConnectionStatesReceiver: IkevConnectionStatesReceiver? = null
    /**
     * Built once in initDisconnectDialog; besides being shown to the user, its positive button is
     * clicked from code to stop OpenVPN before switching servers.
     */
    private var disconnectDialog: AlertDialog? = null
    var progressInt = 0
    /**
     * The server last read from the session or returned by smart connect; its ip goes into every
     * register-event report.
     */
    var server: Server? = null
    /**
     * Non-null only while the bind made in onResume or initDisconnectDialog is connected; stop_vpn
     * skips the remote stop when it is null.
     */
    var mService: IOpenVPNServiceInternal? = null
    var vpnProfile: VpnProfile? = null
    var profileManager: ProfileManager? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Replaced and shuffled by getguestuser; startIkev2VPN takes guest credentials from its first
     * entry.
     */
    var guestAccounts: JSONArray = JSONArray()


    /**
     * Set in onResume; until then the polling thread makes no button updates and the OpenVPN
     * connect path does nothing.
     */
    var hasFile = false
    /**
     * Holds the result of the last successful IP lookup; its address is what connect reports
     * carry.
     */
    private var ipInfo: IpInfo = IpInfo()
    /**
     * Polling thread started at the end of onCreate and interrupted in onDestroy.
     */
    var thread: Thread? = null
    /**
     * Formatted once in onCreate and used as the prefix of the per-day connection counter key in
     * start_vpn, so it stays the same for the life of the activity.
     */
    var TODAY: String? = null


    var configParser: ConfigParser? = null
    var inputStream: InputStream? = null
    //For server not responding
    private var protocolAttemptLimit = 1
    /**
     * Both limits go back to 1 on every manual connect or disconnect, so each fallback step in
     * onServerNotResponding can run at most once per user attempt.
     */
    private var countryAttemptLimit = 1

    /**
     * Removing both listeners here pairs with adding them in onResume, so VpnStatus does not call
     * into an activity that is no longer visible.
     */
    override fun onStop() {
        VpnStatus.removeStateListener(this)
        VpnStatus.removeByteCountListener(this)
        super.onStop()
    }

    /**
     * Schedules the offline warning, refreshes subscription state and guest accounts, re-registers
     * VPN listeners, binds the OpenVPN service and registers the IKEv2 state receiver.
     */
    override fun onResume() {
        super.onResume()
        // periodically warn when there is no internet connection
        val connectivityCheck: Runnable = object : Runnable {
            override fun run() {
                if (!Common.isNetworkAvailable(this@HomeActivity)) {
                    Toast.makeText(this@HomeActivity, "No internet connection!", Toast.LENGTH_SHORT).show()
                }

                connectivityCheckHandler.postDelayed(this, 500000)
            }
        }
        connectivityCheckHandler.postDelayed(connectivityCheck, 50000)

        inAppUpdate.onResume()
        // Only a logged-in session has its subscription state refreshed from the server.
        if (sessionManager.getLoggedin()!!) {
            checkuserinfo()
        }
        // Guest accounts are fetched on each resume whatever the login state, so an IKEv2 connect
        // made as a guest has credentials ready.
        getguestuser()
        // Enables the polling thread's button updates and the OpenVPN connect path from the first
        // resume onward.
        hasFile = true


        try {
            VpnStatus.addStateListener(this)
            VpnStatus.addByteCountListener(this)
            val intent = Intent(this, OpenVPNService::class.java)
            intent.action = "de.blinkt.openvpn.START_SERVICE"
            // BIND_AUTO_CREATE creates the service if it is not running; mConnection then stores
            // the binder in mService.
            bindService(intent, mConnection, BIND_AUTO_CREATE)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {


            ikevConnectionStatesReceiver = IkevConnectionStatesReceiver()

            // The filter holds exactly the four action strings handled by
            // IkevConnectionStatesReceiver; a sender must use these same strings, including the
            // differently prefixed not-responding one.
            val filter = IntentFilter()

            filter.addAction("com.valtavo.iprovpn.ACTION_VPN_CONNECTED")
            filter.addAction("com.valtavo.iprovpn.ACTION_VPN_DISCONNECTED")
            filter.addAction("com.valtavo.iprovpn.ACTION_VPN_CONNECTING")
            filter.addAction("com.valtavo.fastestvpnservice.ACTION_VPN_SERVER_NOT_RESPONDING")

            // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
            // reach the receiver.
            LocalBroadcastManager.getInstance(baseContext)
                .registerReceiver(ikevConnectionStatesReceiver!!, filter)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Undoes the bind and the receiver registration made in onResume.
     */
    override fun onPause() {
        super.onPause()
        this.unbindService(mConnection)
        try {
            LocalBroadcastManager.getInstance(baseContext)
                .unregisterReceiver(ikevConnectionStatesReceiver!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Back press order: close an open child screen in the home tab, then one in the profile tab,
     * and only then apply the double-press exit.
     */
    override fun onBackPressed() {
        val homeFragment =
            supportFragmentManager.findFragmentByTag(HomeFragment::class.java.simpleName) as HomeFragment?
        val profileFragment =
            supportFragmentManager.findFragmentByTag(ProfileFragment::class.java.simpleName) as ProfileFragment?

        if (homeFragment != null
            && homeFragment.isVisible
            && (homeFragment.childFragmentManager.backStackEntryCount > 0)
        ) {
            // Pops the child screen and hides the container frame that held it, so the tab's own
            // content is visible again.
            homeFragment.childFragmentManager.popBackStack()
            homeFragment.requireView().findViewById<FrameLayout>(R.id.container)
                .visibility = View.GONE
            return
        }

        if (profileFragment != null
            && profileFragment.isVisible
            && (profileFragment.childFragmentManager.backStackEntryCount > 0)
        ) {
            profileFragment.childFragmentManager.popBackStack()
            profileFragment.requireView().findViewById<FrameLayout>(R.id.container)
                .visibility = View.GONE
            return
        }

        // A second press within the 2000 ms window sends the task to the background before the
        // default back handling runs.
        if (doubleBackToExitPressedOnce) {
            moveTaskToBack(true)
            super.onBackPressed()
            return
        }

        // Arms the exit window and shows a hint. For example, presses at 0 ms and 1500 ms leave
        // the app, while presses at 0 ms and 2500 ms only show the hint again.
        this.doubleBackToExitPressedOnce = true
        StaticMethods.showToast(
            this,
            getString(R.string.m_back_press)
        )

        Handler().postDelayed({
            doubleBackToExitPressedOnce = false
        }, 2000)
    }


    /**
     * Sets the layout, runs init (session, navigation, IP lookup, disconnect dialog), logs the
     * home screen event, computes today's counter key, loads the fade animations and starts the
     * polling thread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_home0)
        init()

        //Firebase_Analytics init
        firebaseAnalytics = FirebaseAnalytics.getInstance(
            this@HomeActivity)
        // The same analytics instance, used by the polling thread to log caught exceptions.
        mFirebaseAnalytics = firebaseAnalytics



        // A session without an email is logged with the label "Not Login" rather than an address.
        if (sessionManager.getEmail()==null) {
            FirebaseEvents.home_screen(firebaseAnalytics,"Not Login")
        }
        else {
            FirebaseEvents.home_screen(firebaseAnalytics,sessionManager.getEmail())
        }

        val calendar: Calendar = Calendar.getInstance()
        val currentDate = calendar.time
        // Uses the device's default locale for the month abbreviation, so the counter key text
        // depends on that locale.
        val sdf: SimpleDateFormat = SimpleDateFormat("dd-MMM-yyyy")
        TODAY = sdf.format(currentDate)


         fadeIn1000 = AnimationUtils.loadAnimation(this@HomeActivity, R.anim.fade_in_1000)
         fadeOut1000 = AnimationUtils.loadAnimation(this@HomeActivity, R.anim.fade_out_1000)

        // Wakes every 500 ms and does all its work inside runOnUiThread, so App flags and views
        // are only touched on the UI thread.
        thread = object : Thread() {

            override fun run() {
                try {
                    // An interrupt from onDestroy during sleep throws InterruptedException, which
                    // is caught outside the loop and ends the thread.
                    while (!thread!!.isInterrupted) {
                        sleep(500)
                        runOnUiThread {

                            // The abort request is cleared before it is handled, so each request
                            // is acted on once. If not connected, App.CountDown is set to 1; if
                            // connected, the VPN is stopped and the timer cancelled.
                            if (App.abortConnection) {
                                App.abortConnection = false
                                if (App.connection_status != 2) {
                                    App.CountDown = 1
                                }
                                if (App.connection_status == 2) {
                                    try {
                                        stop_vpn()
                                        try {
                                            // ConnectionTimer may still be null; the resulting
                                            // exception is only logged to analytics under the
                                            // tagged exception text.
                                            ConnectionTimer!!.cancel()
                                        } catch (e: Exception) {
                                            val params = Bundle()
                                            params.putString("device_id", App.device_id)
                                            params.putString("exception", "MA7$e")
                                            mFirebaseAnalytics!!.logEvent("app_param_error", params)
                                        }
                                        App.ShowDailyUsage = true
                                    } catch (e: Exception) {
                                        val params = Bundle()
                                        params.putString("device_id", App.device_id)
                                        params.putString("exception", "MA8$e")
                                        mFirebaseAnalytics!!.logEvent("app_param_error", params)
                                    }
                                    App.isStart = false
                                }
                            }

                            if (hasFile) {

                                // Because this runs every 500 ms, the listener receives the same
                                // state repeatedly: 0 resets the button and ripple and stops
                                // TimerBroadcast if running, 1 turns the ripple on, and 2 or 3
                                // show connected and clear isConnecting.
                                when (App.connection_status) {
                                    0 -> {
                                        toggleConnectionButtonState(false)
                                        if (homeActivityActionsListener != null)
                                            homeActivityActionsListener!!.toggleConnectRippleState(false)
                                        if (TimerBroadcast.isRunning()) {
                                            stopService(
                                                Intent(
                                                    this@HomeActivity,
                                                    TimerBroadcast::class.java
                                                )
                                            )
                                        }
                                    }
                                    1 -> if (homeActivityActionsListener != null)
                                        homeActivityActionsListener!!.toggleConnectRippleState(true)
                                    2 -> {
                                        toggleConnectionButtonState(true)
                                    }
                                    3 -> toggleConnectionButtonState(true)
                                }
                            }
                        }
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }

        if (thread != null)
            thread!!.start()
    }


    /**
     * True only when an active network exists and reports itself connected; unlike isVPNConnected
     * it does not look at transports.
     */
    private fun hasInternetConnection(): Boolean {

        // check if network exist
        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo

        // if network exists continue with another check
        return activeNetwork != null && activeNetwork.isConnected
    }


    /**
     * Counts the attempt, marks the status as connecting, builds an OpenVPN profile from the
     * bundled config plus split tunnel and blocked app rules, stores it under the device model
     * name and launches LaunchVPN. Any failure resets the status and is rethrown so
     * onConnectClicked does not arm the timer.
     */
    private fun start_vpn() {

        // Counters are raised before the connect is tried, so failed attempts count too; for
        // example, a third attempt of the day moves the day counter from 2 to 3 and a total of 41
        // to 42.
        val pref = getSharedPreferences("daily_usage", MODE_PRIVATE)
        var todayConnections = pref.getLong(TODAY + "_connections", 0L)
        var totalConnections = pref.getLong("total_connections", 0L)
        val editor = pref.edit()
        todayConnections += 1
        totalConnections += 1
        editor.putLong(TODAY + "_connections", todayConnections)
        editor.putLong("total_connections", totalConnections)
        editor.apply()
        // Set before parsing starts, so the polling thread turns the ripple on while the profile
        // is being built.
        App.connection_status = 1
        try {
            inputStream = null
            bufferedReader = null
            // If the asset cannot be opened the getter returns null, and building the
            // InputStreamReader from a null stream throws, which lands in the catch at the end.
            inputStream = jsonFileDetails
            assert(inputStream != null)
            bufferedReader = BufferedReader(InputStreamReader(inputStream))
            configParser = ConfigParser(baseContext)
            // ConfigParser reads the .ovpn text and convertProfile turns it into the VpnProfile
            // that is adjusted below.
            configParser!!.parseConfig(bufferedReader)
            vpnProfile = configParser!!.convertProfile()

            //split tunneling code
            val sharedPreferences: SharedPreferences =
                getSharedPreferences("iProVPNPrefs", Context.MODE_PRIVATE)
            val isEnabled = sharedPreferences.getBoolean("isSplitTunnelEnabled", false)
            if (isEnabled) {
                // The TypeToken carries the full generic type, so Gson can decode the stored JSON
                // array into a SortedSet of package names.
                val type = object : TypeToken<SortedSet<String?>?>() {}.type
                val selectedApps: SortedSet<String>? =
                    Gson().fromJson(
                        sharedPreferences.getString("selectedApps", "apps not found"),
                        type
                    )
                if (selectedApps != null && selectedApps.size > 0) {
                    Log.d(
                        TAG,
                        "selectedApps: " + sharedPreferences.getString(
                            "selectedApps",
                            "apps not found"
                        )
                    )
                    for (packageName in selectedApps) {
                        try {
                            // Each package the user selected goes into the profile's app list,
                            // which the flag set below makes an allow-list.
                            vpnProfile?.mAllowedAppsVpn?.add(packageName)
                            // get packages
                            Log.e("packages", packageName)
                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            // With split tunneling on, mAllowedAppsVpn is an allow-list, so only the listed
            // packages are routed through the tunnel. Otherwise it lists the packages kept out.
            vpnProfile?.mAllowedAppsVpnAreDisallowed  = !isEnabled

            //blocking apps
            val ery = EncryptData()
            val getdetails_pre =
                getSharedPreferences("app_values", MODE_PRIVATE)
            val details = getdetails_pre.getString("app_details", "NA")
            // app_details is stored encrypted. After decryption it must be JSON with a "blocked"
            // array of objects holding an "app" key. Each of those packages is kept out of the
            // tunnel: dropped from the allow-list, or added to the list of packages kept out.
            val decrypt = ery.decrypt(details)
            val jsonObject = JSONObject(decrypt)
            val jsonArray = jsonObject.getJSONArray("blocked")
            for (x in 0 until jsonArray.length()) {
                val jsonObject1 = jsonArray.getJSONObject(x)
                // Example: with split tunneling on, selected apps {a, b} and blocked {b}, the
                // allow-list ends as {a}; with it off, b is added to the excluded list.
                if (isEnabled) vpnProfile?.mAllowedAppsVpn?.remove(jsonObject1.getString("app")) else vpnProfile?.mAllowedAppsVpn?.add(jsonObject1.getString("app"))
                Log.e("packages", jsonObject1.getString("app"))
            }


            // The device model name is the key used to reload the profile just below and to find
            // and remove it in stop_vpn, so both places must use the same name.
            vpnProfile?.mName = Build.MODEL

            //Open VPN User Name/ Password
            vpnProfile?.mUsername = sessionManager.getEmail()
            vpnProfile?.mPassword = sessionManager.getPassword()

            profileManager = ProfileManager.getInstance(this)
            // The profile is added and saved, then read back by name, so the UUID handed to
            // LaunchVPN belongs to the stored profile.
            if (profileManager != null) profileManager!!.addProfile(vpnProfile)


            if (profileManager != null) profileManager!!.saveProfileList(this)
            if (profileManager != null) profileManager!!.saveProfile(this, vpnProfile)
            vpnProfile = if (profileManager == null) null else profileManager!!.getProfileByName(Build.MODEL)
            val launchIntent = Intent(applicationContext, LaunchVPN::class.java)
            // When no profile was found, the Kotlin toString of null puts the text "null" in the
            // extra.
            launchIntent.putExtra(
                "de.blinkt.openvpn.shortcutProfileUUID",
                (if (vpnProfile == null) null else vpnProfile!!.uuid).toString()
            )
            launchIntent.action = Intent.ACTION_MAIN



            startActivity(launchIntent)




            // Cleared here and set to true by onConnectClicked only after the timer has started,
            // so a failure in between leaves isStart false.
            App.isStart = false
        } catch (e: Exception) {
            e.printStackTrace()
            // Nothing was started: the status goes back and the caller arms no timer.
            App.connection_status = 0
            throw e
        }
    }

    /**
     * Turns the bound service's binder into the AIDL interface that stop_vpn calls; the reference
     * is dropped when the service disconnects.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mService = null
        }
    }

    /**
     * Sets the status to 0 first so the polling thread shows idle, flags the OpenVPN service to
     * abort, tells the settings listener and marks the connected profile as disconnected. The
     * remote stop and removal of the device-model profile happen only while the service is bound.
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
                vpnProfile = if (profileManager == null) null else profileManager!!.getProfileByName(Build.MODEL)
                if (profileManager != null)
                    profileManager!!.removeProfile(this, vpnProfile)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Interrupting the polling thread ends its loop; the update helper gets its own shutdown call.
     */
    override fun onDestroy() {
        super.onDestroy()
        inAppUpdate.onDestroy()
        thread?.interrupt()


    }

    /**
     * Only the "CONNECTED" state is acted on: the connection is marked started with status 2 and a
     * type 1 event is reported with the address from the last IP lookup.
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
            makeRegisterConnectionRequest(ipInfo.getIpAddress() ?: "", 1)
        }
    }

    /**
     * Byte counts are received but nothing is shown for them.
     */
    override fun updateByteCount(`in`: Long, out: Long, diffIn: Long, diffOut: Long) {
        runOnUiThread {
        }
    }

    @JvmOverloads
    fun onConnectClicked(manual: Boolean = true){

        if (manual) resetConnectAttemptLimit()
        server = sessionManager.getServerObject()
        // IKEv2 needs only a connection check before starting; OpenVPN also needs the connection
        // not to be started yet, hasFile and a stored server.
        if (sessionManager.isIkev2Selected()) {
            if (hasInternetConnection()) {
                startIkev2VPN()
            } else {
                Toast.makeText(this@HomeActivity, "No internet connection!", Toast.LENGTH_SHORT).show()
            }

        } else {

            val runnable = Runnable {
                // When a connection is already started, a tap opens the disconnect dialog instead
                // of connecting again.
                if (!App.isStart) {
                    if (hasFile && sessionManager.getserverobject() != null) {
                        if (hasInternetConnection()) {
                            try {
                                start_vpn()
                                // App.CountDown is set to 10 before HomeConnectTimer is created
                                // and started; if start_vpn throws, none of this runs.
                                App.CountDown = 10
                                try {
                                    ConnectionTimer = HomeConnectTimer(this)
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
                } else {
                    if (disconnectDialog != null) {
                        disconnectDialog!!.show()
                    }
                }
            }
            // The runnable is run directly on the calling thread, not posted.
            runnable.run()

        }
    }

    /**
     * Resets the fallback limits so a later connect starts with fresh attempts.
     */
    fun onDisConnectClicked(){
        resetConnectAttemptLimit()
        // The system VPN transport is checked as well as the local flag, so a tunnel already up
        // from an earlier session can still be stopped. OpenVPN is stopped as the dialog does.
        if (isVPNConnected() || isConnecting) {

            if (sessionManager.isIkev2Selected()) stopIkev2VPN() else disconnectVPN()

        }
    }


    /**
     * Stops OpenVPN, cancels the connect timer, clears the stored connection time once it reaches
     * 20, and schedules an IP lookup that reports the disconnect; isStart is cleared whatever
     * happens.
     */
    fun disconnectVPN(){

        try {
            stop_vpn()
            try {
                ConnectionTimer!!.cancel()
            } catch (e: Exception) {
            }
            Handler().postDelayed({
            }, 500)
            val settings: SharedPreferences =
                    getSharedPreferences("settings_data", MODE_PRIVATE)
            // The stored value is text: "35" becomes 35, which is at least 20, so it is reset to
            // "0", while "12" is kept. Text that is not a number throws, skipping the rest of the
            // try block.
            val connectionTime = settings.getString("connection_time", "0")!!.toLong()
            if (connectionTime >= 20) {
                val editor = settings.edit()
                editor.putString("connection_time", "0")
                editor.apply()

            }
            // The lookup runs 2000 ms after the stop and passes true, so its success path reports
            // a type 2 event with the address it finds.
            Handler().postDelayed({ getIp(true) }, 2000)
            App.ShowDailyUsage = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Placed outside the try, so the connection is marked not started even if a stop step
        // threw.
        App.isStart = false
    }


    /**
     * Builds the helpers and session, fetches and uploads the push token, starts the update check,
     * resends any pending report, wires the bottom navigation, selects the home tab and builds the
     * disconnect dialog.
     */
    private fun init() {
        inAppUpdate = InAppUpdate(this)
        dialogBoxes = DialogsBox()
        sessionManager = SessionManager(this@HomeActivity)
        val id = sessionManager.get_actor_id()


        Constants.User_view(this, "user_devices", "home_screen", id.toInt(), "home_screen", 7, "Home Screen Viewed", "", "")

        server = sessionManager.getServerObject()
        homeActivityActionsListener?.setServerDetails(server)

        // The token is fetched asynchronously; an unsuccessful task is ignored and a successful
        // one is sent to the backend.
        FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task: Task<String?> ->
                    if (!task.isSuccessful) {
                        return@addOnCompleteListener
                    }

                    // Get new FCM registration token
                    Log.e(TAG, "fcm token received")
                    val token = task.result
                    sendFCMtoServer(token!!)
                }
        checkForUpdates()
        // Resends a connection report that failed earlier; see uploadPendingLogsRequest.
        uploadPendingLogsRequest()

        findViewById<BottomNavigationView>(R.id.bottomMenu).setOnNavigationItemSelectedListener { item ->

            if (item.itemId == R.id.ivSettings && App.connection_status == 2) {
                AlertDialog.Builder(this)
                        .setMessage(getString(R.string.m_disconnect_first))
                        .setNegativeButton(getString(R.string.dismiss)) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()
                return@setOnNavigationItemSelectedListener false
            }

            when (item.itemId) {
                R.id.ivHome -> {
                    setNavFragment(HomeFragment())
                    // Choosing the home tab also refreshes the shown IP address.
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

        // Setting the selected item fires the listener above, which attaches HomeFragment and runs
        // a lookup, so together with the next call two IP lookups start.
        findViewById<BottomNavigationView>(R.id.bottomMenu).selectedItemId = R.id.ivHome

        getIp()
        initDisconnectDialog()
    }

    /**
     * Replaces the nav container's content with the fragment tagged by its class simple name,
     * which is the tag onBackPressed looks for; the container is hidden and then shown again.
     */
    fun setNavFragment(fragment: Fragment){

        findViewById<LinearLayout>(R.id.navContainer).visibility = View.GONE
        supportFragmentManager.beginTransaction().replace(com.valtavo.tunnelghost.R.id.navContainer,fragment,fragment::class.java.simpleName).commit()
        openContainerWithAnimation(false)
    }

    /**
     * Either value of show leaves the container visible.
     */
    private fun openContainerWithAnimation(show: Boolean) {
        if (show) {
            findViewById<LinearLayout>(R.id.navContainer).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.navContainer).visibility = View.VISIBLE
        }
    }

    /**
     * After a protocol change, replaces the stored server with the first one in the list that has
     * the same name and the selected protocol, or clears it if none can be found.
     */
    fun resetProtocolDependentThings() {
        if (sessionManager.getServerObject() == null) {
            homeActivityActionsListener?.setServerDetails(null)

            return
        }

        try {
            val sameConfigServers = sessionManager.getServerList()
                    ?.filter { server ->
                        server.name==sessionManager.getServerObject().name && server.protocol==sessionManager.getSelectedProtocol()
                    }
            // An empty match list makes get(0) throw, and the catch clears the server as in the
            // null case; for example, switching "X" from UDP to TCP with no TCP entry for "X"
            // leaves no server selected.
            val nextServer = sameConfigServers?.get(0)

            if (nextServer == null) {
                sessionManager.setServerObject(null)
                homeActivityActionsListener?.setServerDetails(null)

                return
            }

            sessionManager.setServerObject(nextServer)
        } catch (e: Exception) {
            e.printStackTrace()
            sessionManager.setServerObject(null)
            homeActivityActionsListener?.setServerDetails(null)
        }
    }

    /**
     * Also binds the OpenVPN service so mService is available before the first resume; the
     * dialog's positive button runs disconnectVPN.
     */
    private fun initDisconnectDialog() {
        val intent = Intent(this, OpenVPNService::class.java)
        intent.action = "de.blinkt.openvpn.START_SERVICE"
        bindService(intent, mConnection, BIND_AUTO_CREATE)

        val builder = AlertDialog.Builder(this)

        builder.setTitle(R.string.disconnect_dialog_title)
        builder.setMessage(R.string.cancel_connection_query)

        builder.setNegativeButton(android.R.string.no) { dialog, _ ->
            dialog?.dismiss()
        }
        builder.setPositiveButton(R.string.disconnect) { dialog, which ->
            disconnectVPN()
        }
        disconnectDialog = builder.create()
    }

    /**
     * Clears isConnecting only when showing connected, then passes the state to the listener.
     */
    private fun toggleConnectionButtonState(isConnected: Boolean) {
        if (isConnected) {
            isConnecting = false
        }
        homeActivityActionsListener?.toggleConnectButtonState(isConnected)
    }

    /**
     * Checks every network for the VPN transport, so a tunnel set up by any app counts as
     * connected.
     */
    fun isVPNConnected(): Boolean {
        var isVPNConnected = false

        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val networks = cm.allNetworks
            for (network in networks) {
                val networkCapabilities = cm.getNetworkCapabilities(network)
                // A network with no capabilities makes the non-null assertion throw; the catch
                // then ends the scan and whatever was found so far is returned.
                if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)!!) {
                    isVPNConnected = true
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isVPNConnected
    }

    private fun checkForUpdates() {
        val appUpdater = AppUpdater(this)
        appUpdater.start()
    }

    /**
     * A single pending report is stored as JSON with ipAddress and type; it is cleared right after
     * the resend is queued, and makeRegisterConnectionRequest stores it again if the resend fails.
     */
    private fun uploadPendingLogsRequest() {
        if (sessionManager.getFailedRequest() != null) {
            try {
                val jsonObject = JSONObject(sessionManager.getFailedRequest())
                makeRegisterConnectionRequest(
                        jsonObject.getString("ipAddress"),
                        jsonObject.getInt("type")
                )
                sessionManager.setFailedRequest(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows a progress dialog and asks the backend for a suggested server for the selected
     * protocol; for example, protocol "TCP" gives a path ending in /tcp/smart. On success the
     * server is stored and shown, a manual connect starts and the smart connect control is hidden.
     */
    fun makeSmartConnectRequest() {
        dialogBoxes.showProgress(this, "", R.string.loading)
        val url =
                "https://api.vpn-service.example/v1/servers/"+sessionManager.getSelectedProtocol().lowercase(Locale.getDefault())+"/smart"
        NetworkUtils.getAPIService()?.getSmartServer(url)?.enqueue(object : Callback<SmartServerResponse?> {
            override fun onResponse(
                    call: Call<SmartServerResponse?>, response: Response<SmartServerResponse?>
            ) {
                val body = response.body()
                if (AppConstant.IS_DEBUG) {
                    val jsonStr = Gson().toJson(body)
                    try {
                        val jsonObject = JSONObject(jsonStr)
                        Log.d(TAG, "jsonObject: " + jsonObject.toString(4))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // An error field of 0 marks success; any other value or a missing body only hides
                // the progress dialog.
                if (body?.error != null && body.error == 0) {
                    dialogBoxes.hideProgress()
                    server = body.servers
                    sessionManager.setServerObject(server)
                    homeActivityActionsListener?.setServerDetails(server)
                    onConnectClicked();
                    homeActivityActionsListener?.setSmartConnectVisibility(View.GONE)
                } else {
                    try {
                        dialogBoxes.hideProgress()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<SmartServerResponse?>, t: Throwable) {
                Log.e(TAG, "failure: " + t.message)
                dialogBoxes.hideProgress()
            }
        })
    }

    /**
     * Does nothing when the API service is unavailable. A body with error 0 replaces ipInfo and
     * updates the views, and with isDisconnectedJustNow it also reports a type 2 event; a failed
     * call only refreshes the views with the no-argument overload.
     */
    fun getIp(isDisconnectedJustNow: Boolean = false) {
        val ipCall = NetworkUtils.getAPIService()?.getIp()
        if (ipCall != null) {
            ipCall.enqueue(object : Callback<IpInfo?> {
                override fun onResponse(call: Call<IpInfo?>, response: Response<IpInfo?>) {
                    val body = response.body()
                    if (AppConstant.IS_DEBUG) {
                        val jsonStr = Gson().toJson(body)
                        try {
                            val jsonObject = JSONObject(jsonStr)
                            Log.d(TAG, "jsonObject: " + jsonObject.toString(4))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    if (body != null && body.error == 0) {
                        ipInfo = body
                        homeActivityActionsListener?.setIpInViews(ipInfo)
                        homeActivityActionsListener?.setIpInViews()
                        if (isDisconnectedJustNow) {
                            makeRegisterConnectionRequest(ipInfo.getIpAddress(), 2)
                        }
                    }
                }

                override fun onFailure(call: Call<IpInfo?>, t: Throwable) {
                    Log.e(TAG, "failure: " + t.message)
                    homeActivityActionsListener?.setIpInViews()
                }
            })
        }
    }

    /**
     * Reports a connection event: type 1 on connect and 2 on disconnect in this activity, and type
     * 0 also carries the connection-failed text. Being offline, an error reply or a failed call
     * stores the event for a later resend.
     */
    private fun makeRegisterConnectionRequest(ipAddress: String?, type: Int) {
        if (!hasInternetConnection()) {
            saveFailedRequest(ipAddress ?: "", type)
            return
        }
        val api = NetworkUtils.getAPIService()
        api!!.registerConnection(
                "https://api.vpn-service.example/v1//register-event",
                "android",
                Build.VERSION.SDK_INT.toString(),
                "",
                ipAddress ?: "",
                type.toString(),
                if (type == 0) getString(R.string.connection_failed) else "",
                "4.0.5",
                server?.ip.toString(),
                sessionManager.getSelectedProtocol()
        )
                .enqueue(object : Callback<BasicResponse?> {
                    override fun onResponse(
                            call: Call<BasicResponse?>,
                            response: Response<BasicResponse?>
                    ) {
                        Log.e(TAG, "connection registered success")
                        if (response.isSuccessful) {
                            try {
                                // The body's toString output is parsed as JSON; if that parse
                                // throws, the exception is only logged and nothing is stored for a
                                // resend.
                                val responseStr = response.body().toString()
                                Log.d(TAG, "response: $responseStr")
                                val jsonObject = JSONObject(responseStr)
                                if (jsonObject.getInt("error") == 0) {
                                } else {
                                    saveFailedRequest(ipAddress ?: "", type)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            saveFailedRequest(ipAddress ?: "", type)
                        }
                    }

                    override fun onFailure(call: Call<BasicResponse?>, t: Throwable) {
                        Log.e(TAG, "failure: " + t.message)
                        saveFailedRequest(ipAddress ?: "", type)
                    }
                })
    }

    /**
     * Only one pending report is kept, so a later failure replaces an earlier one, for example
     * type 1 being replaced by type 2.
     */
    private fun saveFailedRequest(ipAddress: String, type: Int) {
        val jsonObject = JSONObject()
        jsonObject.put("ipAddress", ipAddress)
        jsonObject.put("type", type)
        sessionManager.setFailedRequest(jsonObject.toString())
    }

    /**
     * Compares the protocol ignoring case, so "tcp" or "TCP" opens tcp.ovpn and any other value,
     * such as "UDP" or "IKEV2", opens udp.ovpn; null is returned if the asset cannot be opened.
     */
    private val jsonFileDetails: InputStream?
        get() {
            return try {
                if(sessionManager.getSelectedProtocol().equals("TCP",true))
                assets.open("fileDetails/tcp.ovpn")
                else
                assets.open("fileDetails/udp.ovpn")
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

    /**
     * The dialog cannot be cancelled by tapping outside; only its dismiss button closes it.
     */
    private fun showNoInternetDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.state_nonetwork)
                .setMessage(R.string.m_no_internet)
                .setCancelable(false)
                .setNeutralButton(R.string.dismiss) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
    }

    /**
     * Switches to the first listed server with the same country and protocol but a different name;
     * if none matches, nothing happens.
     */
    private fun connectToAlternativeServer() {
        try {
            if (server != null && sessionManager.getServerList() != null) {
                val serverList = sessionManager.getServerList()
                var alternativeServer: Server
                for (candidate in serverList) {
                    if (server!!.country == candidate.country
                            && server!!.name != candidate.name
                            && server!!.protocol == candidate.protocol
                    ) {
                        alternativeServer = candidate
                        // On the OpenVPN path with a connection started, this first call only
                        // shows the disconnect dialog, clicking its positive button runs
                        // disconnectVPN, which clears isStart, and the second onConnectClicked
                        // then connects to the new server.
                        onConnectClicked(false)
                        disconnectDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                        disconnectDialog?.dismiss()
                        sessionManager.setServerObject(alternativeServer)
                        homeActivityActionsListener?.setServerDetails(alternativeServer)
                        onConnectClicked(false)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Without a stored server, a short error snackbar asks the user to pick one. Otherwise the
     * stored server is turned into the JSON the strongSwan control activity reads, credentials are
     * added and the activity is started with the start-profile action.
     */
    private fun startIkev2VPN() {

        val intent = Intent(this, VpnProfileControlActivity::class.java)

        homeActivityActionsListener?.toggleConnectRippleState(true)
        if (sessionManager.getserverobject() == null) {
            Snacky.builder()
                .setActivity(this@HomeActivity)
                .setText("Select Server")
                .setDuration(Snacky.LENGTH_SHORT)

                .setBackgroundColor(resources.getColor(R.color.red))
                .error()
                .show()
        } else
        {
            // The stored server JSON keeps its fields under nameValuePairs, so every value below
            // is read from that inner object.
            var storedServer = JSONObject(sessionManager.getserverobject())

            var ikev2Server=JSONObject()
            // A missing key throws JSONException at that field; the catch only logs it, so a
            // partly filled object is still sent.
            try {
                ikev2Server.put("active", true)
                ikev2Server.put("continent", storedServer.getJSONObject("nameValuePairs").getString("region"))
                ikev2Server.put("country", storedServer.getJSONObject("nameValuePairs").getString("country"))
                ikev2Server.put("dns", storedServer.getJSONObject("nameValuePairs").getString("dns"))
                ikev2Server.put("flag","https://vpn-assets.example/admin/public/storage/uploads/flag/"+storedServer.getJSONObject("nameValuePairs").getString("flag_icon"))
                ikev2Server.put("id", storedServer.getJSONObject("nameValuePairs").getString("id"))
                ikev2Server.put("ip", storedServer.getJSONObject("nameValuePairs").getString("ip_address"))
                ikev2Server.put("ipsec", storedServer.getJSONObject("nameValuePairs").getString("ipsec"))
                ikev2Server.put("is_favourited", false)
                ikev2Server.put("is_trial", false)
                ikev2Server.put("iso", storedServer.getJSONObject("nameValuePairs").getString("iso_code"))
                ikev2Server.put("lg", storedServer.getJSONObject("nameValuePairs").getString("longitude"))
                ikev2Server.put("lt", storedServer.getJSONObject("nameValuePairs").getString("latitude"))
                ikev2Server.put("name", storedServer.getJSONObject("nameValuePairs").getString("name"))
                ikev2Server.put("port", storedServer.getJSONObject("nameValuePairs").getString("port"))
                // The protocol written here comes from gettunnelprotocol, not from the selected
                // protocol used elsewhere.
                ikev2Server.put("protocol", sessionManager.gettunnelprotocol())
                ikev2Server.put("remote_id", storedServer.getJSONObject("nameValuePairs").getString("dns"))

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Marked as connecting before the strongSwan activity starts; later states arrive as
            // local broadcasts handled by IkevConnectionStatesReceiver.
            App.connection_status=1



            intent.action = "org.strongswan.android.action.START_PROFILE"
            intent.putExtra("org.strongswan.android.VPN_PROFILE_ID", server?.id)
            intent.putExtra(
                "server",
                ikev2Server.toString()
            )
            // A null login flag counts as not logged in, because only true selects the account's
            // own email and password.
            if (sessionManager.getLoggedin() == true) {
                intent.putExtra("username", sessionManager.getEmaiLogin())
                intent.putExtra("password", sessionManager.getPassword())
            } else {
                // Guest credentials come from the first entry of the shuffled array, so each
                // connect uses whichever guest account the last shuffle put at index 0. If the
                // guestAccounts is still empty, both values are null.
                var username = guestAccounts.optJSONObject(0)?.getString("email")
                var password = guestAccounts.optJSONObject(0)?.getString("guest_password")
                // Falls back to fixed guest credentials only when the first guest entry gives
                // neither an email nor a password.
                if (username == null && password == null) {
                    intent.putExtra("username", "guest@mail.example")
                    intent.putExtra("password", "GUEST_PASSWORD")
                } else {
                    intent.putExtra("username", username)
                    intent.putExtra("password", password)
                }

            }
            startActivity(intent)
            // Set after the start intent is sent, so onDisConnectClicked can stop an IKEv2
            // connection that is still being set up.
            isConnecting = true
            var user_id = sessionManager.get_actor_id()
            Constants.User_view(
                this,"user_devices","home_screen", user_id!!.toInt(),"server_connecting", 7,
                (storedServer.getJSONObject("nameValuePairs").getString("name") + " Clicked on Connect Button"),"",storedServer.getJSONObject("nameValuePairs").getString("id")
            )

            // As with the screen event, a session without an email is logged with the label "Not
            // Login".
            if (sessionManager.getEmail()==null) {
                FirebaseEvents.server_connect(firebaseAnalytics,storedServer.getJSONObject("nameValuePairs").getString("id") ,"Not Login",storedServer.getJSONObject("nameValuePairs").getString("name"))
            }
            else {
                FirebaseEvents.server_connect(firebaseAnalytics,storedServer.getJSONObject("nameValuePairs").getString("id") ,sessionManager.getEmail(),storedServer.getJSONObject("nameValuePairs").getString("name"))
            }

        }
    }

    /**
     * Sends the push token to the backend; the reply is only converted to JSON in debug builds and
     * a failed call is only logged.
     */
    private fun sendFCMtoServer(token: String) {
        try {
            val call =
                    NetworkUtils.getAPIService().saveFCMToken(token, "android")
            call!!.enqueue(object : Callback<BasicResponse?> {
                override fun onResponse(
                        call: Call<BasicResponse?>,
                        response: Response<BasicResponse?>
                ) {
                    val body = response.body()
                    try {
                        if (AppConstant.IS_DEBUG) {
                            val jsonStr = Gson().toJson(body)
                            try {
                                val jsonObject = JSONObject(jsonStr)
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
     * Sends the disconnect action to the strongSwan control activity and clears isConnecting at
     * once; the status changes only when the disconnected broadcast arrives.
     */
    fun stopIkev2VPN() {

        val intent = Intent(this, VpnProfileControlActivity::class.java )
        intent.action = "org.strongswan.android.action.DISCONNECT"
        startActivity(intent)
        isConnecting = false
    }

    /**
     * Same as stopIkev2VPN but with the force-disconnect action string.
     */
    fun forcestopVPN(){

        val intent = Intent(this, VpnProfileControlActivity::class.java )
        intent.action = "org.strongswan.android.action.VPNFORCEDISONNECT"
        startActivity(intent)
        isConnecting = false
    }


    /**
     * First fallback: the same server name under another protocol, one of UDP, TCP or IKEV2 other
     * than the selected one. Second: another server in the same country. After both, a toast. For
     * example, UDP on "X" moves to the first listed TCP or IKEV2 entry for "X".
     */
    fun onServerNotResponding() {
        try {
            val sameConfigServers =
                ArrayList<Server>(sessionManager.getServerList()).filter { server ->
                    (server.protocol == "UDP" || server.protocol == "TCP" || server.protocol == "IKEV2") && server.protocol != sessionManager.getSelectedProtocol() && server.name == sessionManager.getServerObject().name
                }
            // With no other-protocol entry for this server, indexing the empty list throws and the
            // catch shows the toast, so the country fallback is not reached in that case.
            val nextServer = sameConfigServers[0]
            if (protocolAttemptLimit > 0 && nextServer != null) {
                protocolAttemptLimit -= 1
                // OpenVPN is stopped through the disconnect dialog as in
                // connectToAlternativeServer, IKEv2 through its stop intent; then the new server
                // and its protocol are stored before reconnecting.
                if (sessionManager.getSelectedProtocol() == "TCP" || sessionManager.getSelectedProtocol() == "UDP") {
                    onConnectClicked(false)
                    disconnectDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                    disconnectDialog?.dismiss()
                } else {
                    stopIkev2VPN()
                }
                homeActivityActionsListener?.setServerDetails(nextServer)
                sessionManager.setServerObject(nextServer)
                sessionManager.setSelectedProtocol(nextServer.protocol)
                onConnectClicked(false)
            } else if (countryAttemptLimit > 0) {
                countryAttemptLimit -= 1
                connectToAlternativeServer()
            } else{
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

    /**
     * One attempt of each fallback kind per manual connect or disconnect.
     */
    private fun resetConnectAttemptLimit() {
        protocolAttemptLimit = 1
        countryAttemptLimit = 1
    }


    /**
     * Checks a purchase transaction with the backend using the session's bearer token.
     * is_active_subscription equal to 1 marks the session subscribed with an empty trial value;
     * anything else marks it unsubscribed with trial "time".
     */
    fun  check_subs(transaction_id:String){
        com.valtavo.iprovpn.Network.Api.getClient()
                .check_subs("Bearer "+sessionManager.gettunneltoken(), transaction_id)
                .enqueue(object : Callback<CheckSubscriptionModel>{
                    override fun onResponse(
                            call: Call<CheckSubscriptionModel>,
                            response: Response<CheckSubscriptionModel>
                    )
                    {
                        try {
                            // The typed response is serialized back to JSON with Gson so the
                            // nested response.data fields can be read by name.
                            var obj: JSONObject = JSONObject(Gson().toJson(response.body()!!))
                            var m = obj.getJSONObject("response").getJSONObject("data").getInt("is_active_subscription")
                            if (m==1){
                                sessionManager.setSubscription(true)
                                sessionManager.setTrial("")

                            }
                            else{
                                sessionManager.setSubscription(false)
                                sessionManager.setTrial("time")

                            }

                        }
                        catch (e:JSONException){
                            e.printStackTrace()

                        }
                    }

                    override fun onFailure(call: Call<CheckSubscriptionModel>, t: Throwable) {
                        Toast.makeText(this@HomeActivity,t.toString(),Toast.LENGTH_SHORT).show()
                    }

                })
    }
    /**
     * Each call builds a new BillingClient with an empty purchase listener and hands the work
     * after setup to HomeSubscriptionListener.
     */
    fun checkSubscription() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { billingResult: BillingResult?, list: List<Purchase?>? -> }
            .build()
        val billingClientStateListener = HomeSubscriptionListener(billingClient, this)
        billingClient.startConnection(billingClientStateListener)
    }

     /**
      * Reads the user's subscription state with the bearer token and stores the flag, the trial
      * value and the active_subscription object, or null for it when not subscribed. A missing
      * body is handled as a failure, which shows the error as a toast.
      */
     fun checkuserinfo(){
        var userinfo:ApiClient = com.valtavo.iprovpn.Network.Api.getClient()
         if (Common.isNetworkAvailable(this@HomeActivity)) {
        userinfo.getUserinfo("Bearer "+sessionManager.gettunneltoken())
            .enqueue(object: Callback<ResponseBody>{
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    try {

                        val body = response.body()
                        if (body == null) { onFailure(call, HttpException(response)); return }
                        var obj : JSONObject = JSONObject(body.string())
                        if(obj.getJSONObject("response").getJSONObject("data").getInt("is_active_subscription")==1){
                            sessionManager.setSubscription(true)
                            sessionManager.setTrial("")
                            sessionManager.setactivesub(obj.getJSONObject("response").getJSONObject("data").getJSONObject("active_subscription"))
                        }
                        else{
                            sessionManager.setSubscription(false)
                            sessionManager.setTrial("time")
                            sessionManager.setactivesub(null)
                        }
                    }
                    catch (e:JSONException){
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Toast.makeText(this@HomeActivity,t.toString(),Toast.LENGTH_SHORT).show()
                }

            })
         } else {
             Toast.makeText(this@HomeActivity, "No internet Connection!", Toast.LENGTH_SHORT).show()
         }
    }
     /**
      * Loads the guest account list from the backend and shuffles it in place, so startIkev2VPN
      * picks a random guest at index 0.
      */
     fun getguestuser(){
        var apiClient:ApiClient = com.valtavo.iprovpn.Network.Api.getClient()
         if (Common.isNetworkAvailable(this@HomeActivity)) {
        apiClient.gusetUser()
            .enqueue(object: Callback<ResponseBody>{
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    try {
                        var random:Random = Random()

                        val body = response.body()
                        if (body == null) { onFailure(call, HttpException(response)); return }
                        var obj : JSONObject = JSONObject(body.string())
                        guestAccounts = obj.getJSONObject("response").getJSONArray("data")
                        // Fisher-Yates shuffle: for three entries, i = 2 swaps with index 0, 1 or
                        // 2, then i = 1 with 0 or 1, and i = 0 swaps with itself, so every order
                        // is equally likely.
                        for (i in guestAccounts.length()-1 downTo 0) {

                            // Pick a random index from 0 to i
                            val j: Int = random.nextInt(i + 1)
                            val swapped: Any = guestAccounts.get(j)
                            // JSONArray.put with an index replaces the value there, so these two
                            // puts swap positions i and j.
                            guestAccounts.put(j,guestAccounts.get(i))
                            guestAccounts.put(i,swapped)
                        }
                    }
                    catch (e:JSONException){
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Toast.makeText(this@HomeActivity,"Failure ! No internet Connection!",Toast.LENGTH_SHORT).show()
                }
            })
         }else{
             Toast.makeText(this@HomeActivity,"No internet Connection!",Toast.LENGTH_SHORT).show()
         }
    }
    /**
     * Only a positive update check result is shown, as a short toast.
     */
    override fun onGetResponse(isUpdateAvailable: Boolean) {
        if (isUpdateAvailable){
            Toast.makeText(this,"Update Available",Toast.LENGTH_SHORT).show()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the result on so the update helper can handle the result of its own update flow.
        inAppUpdate.onActivityResult(requestCode,resultCode,data)
    }


    /**
     * True when the UI mode manager reports the television mode type.
     */
    fun isTV(): Boolean {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        return if (uiModeManager.getCurrentModeType()
            == Configuration.UI_MODE_TYPE_TELEVISION
        ) {
            true
        } else false
    }


    /**
     * Locks the screen to landscape on a TV and to portrait on every other device.
     */
    fun SetOrientation() {

        if (isTV()) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    /**
     * The connected profile's UUID is received but not used.
     */
    override fun setConnectedVPN(uuid: String) {

    }




    /**
     * Maps the IKEv2 path's local broadcasts onto App.connection_status. Connected reports a type
     * 1 event; disconnected looks up the new IP, reports a type 2 event and tells the settings
     * listener; not responding starts the fallback chain.
     */
    inner class IkevConnectionStatesReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            if (intent != null && intent.action != null) {
                val action = intent.action
                Log.d(TAG, "ikev state: "+action)
                if (action != null) {
                    when (action) {
                        "com.valtavo.iprovpn.ACTION_VPN_CONNECTED" -> {
                            App.connection_status = 2
                            makeRegisterConnectionRequest(ipInfo.getIpAddress() ?: "", 1)
                        }
                        "com.valtavo.iprovpn.ACTION_VPN_CONNECTING" -> {
                        App.connection_status = 1
                    }
                        "com.valtavo.iprovpn.ACTION_VPN_DISCONNECTED" -> {
                            App.connection_status = 0
                            getIp(true)
                            settingsActionListener?.onVPNDisconnected()
                        }
                        "com.valtavo.fastestvpnservice.ACTION_VPN_SERVER_NOT_RESPONDING" -> {
                            Log.d(TAG, "ikev not responding")
                            onServerNotResponding()
                        }
                    }
                }
            }
        }
    }



    /**
     * The activity pushes all display changes through this interface; the setIpInViews overload
     * with data is called on a successful lookup, and the one without it after both success and
     * failure.
     */
    interface HomeActivityActionsListener {
        fun setServerDetails(server: Server?)
        fun setSmartConnectVisibility(visibility: Int)
        fun toggleConnectButtonState(isConnected: Boolean)
        fun setIpInViews(ipInfo: IpInfo)
        fun setIpInViews()
        fun onServerListClicked()
        fun toggleConnectRippleState(state: Boolean)
    }

    /**
     * Called from stop_vpn and from the IKEv2 disconnected broadcast.
     */
    interface SettingsActionListener {
        fun onVPNDisconnected()
    }
}
