/*
 * Runs the home screen of a VPN client. It shows the chosen server, connection progress, a live
 * timer and traffic figures, and a side menu of account and help screens, and it puts interstitial
 * ads in front of connects while the session's trial mode is "time". init() wires every view; when
 * the host activity carries the "server" extra, it tears down the running tunnel and reconnects,
 * sometimes after an ad. Because the fragment registers as the activity's
 * homeActivityActionsListener, toggleConnectRippleState and toggleConnectButtonState are where the
 * three connect layouts get swapped. Those two methods use the shared fields value_connect,
 * disconnected, adshow and from_server to run one-time work per connection. Server details come
 * from the JSON saved in SessionManager or from getshuffle(), which saves what it fetches there,
 * and timer and traffic text arrive through a local broadcast registered in onResume and removed
 * in onDestroy.
 */
package com.valtavo.iprovpn.ui.fragment.base.homeFragments

import android.app.Activity
import android.app.ProgressDialog
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.icu.text.DecimalFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.Gson
import com.skyfishjy.library.RippleBackground
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView
import com.squareup.picasso.Picasso
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.valtavo.iprovpn.Network.Api
import com.valtavo.iprovpn.Network.AppDataUsage
import com.valtavo.iprovpn.Network.AppFlyerEvents
import com.valtavo.iprovpn.Network.Common
import com.valtavo.iprovpn.Network.Constants
import com.valtavo.iprovpn.Network.TimerBroadcast
import com.valtavo.iprovpn.Network.UnitConverter
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.model.IpInfo
import com.valtavo.iprovpn.model.Server
import com.valtavo.iprovpn.model.ServerResponse.ServerResponse
import com.valtavo.iprovpn.ui.activity.Account_Details_Tunnel
import com.valtavo.iprovpn.ui.activity.BillingActivity
import com.valtavo.iprovpn.ui.activity.Favorite_sidenav_Location
import com.valtavo.iprovpn.ui.activity.HomeActivity
import com.valtavo.iprovpn.ui.activity.ServerList_Activity
import com.valtavo.iprovpn.ui.activity.Terms_and_Conditions_Activity
import com.valtavo.iprovpn.ui.activity.Tunnel_Faqs_Activty
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity
import com.valtavo.iprovpn.ui.activity.Tunnel_Need_Help_Inside
import com.valtavo.iprovpn.ui.activity.Tunnel_Notification_Activity
import com.valtavo.iprovpn.ui.activity.Tunnel_Settings_Activity
import com.valtavo.iprovpn.ui.activity.Tunnel_Speed_Test
import com.valtavo.iprovpn.ui.activity.Tuunel_Signup_Activity
import com.valtavo.iprovpn.ui.adapter.Ad_adapter
import com.valtavo.iprovpn.ui.adapter.SliderAdapterExample
import com.valtavo.iprovpn.ui.fragment.base.ServerListFragment.ServerFragment
import com.valtavo.iprovpn.utils.DialogsBox
import com.valtavo.iprovpn.utils.SessionManager

import de.blinkt.openvpn.core.App
import de.hdodenhof.circleimageview.CircleImageView
import de.mateware.snacky.Snacky

import java.util.ArrayList

import kotlinx.android.synthetic.main.extend_time_layout.view.*
import kotlinx.android.synthetic.main.fragment_home.*

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject
import org.strongswan.android.ui.VpnProfileControlActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * One instance holds all connection bookkeeping in plain fields. A newly created fragment starts
 * again with value_connect, disconnected and adshow at 1 and from_server false, whatever state the
 * tunnel is actually in at that moment.
 */
class HomeFragment : Fragment(), HomeActivity.HomeActivityActionsListener {
    private val TAG: String = "ttt HomeFragment"
    /**
     * Set to the current time each time the connected layout is applied in
     * toggleConnectButtonState(true), including repeated connected callbacks for the same
     * connection, since that assignment sits outside the value_connect check.
     */
    var starttime: Long = 0
    private var start: Long = 0
    private var packageManager: PackageManager? = null
    private var previousBytesSentSinceBoot: Long = 0
    private var previousBytesReceivedSinceBoot: Long = 0
    private var totalSecondsSinceLastPackageRefresh = 0.0
    private var totalSecondsSinceNotificaitonTimeUpdated = 0.0
    private var unitMeasurement: String? = null
    private var converter: UnitConverter? = null
    var TestMode = false
    var ReRouteCounter = 0
    lateinit var dialogBoxes: DialogsBox
    /**
     * Holds the ad-offer dialog built by the connect button so that the ad's dismissal callback,
     * its cancel and update buttons, and toggleConnectRippleState(true) can all close the same
     * dialog. It stays null until the first such dialog is built, and the null-safe call in
     * toggleConnectRippleState tolerates that.
     */
    var ConnectalertDialog: AlertDialog? = null

    /**
     * Created once in init() and reused by both automatic ad paths, which show it as a
     * non-cancelable "Loading Ad...." screen; the 5000 ms check, a shown ad or a failed show
     * dismisses it.
     */
    var pd: ProgressDialog? = null
    var server: Server? = null

    private var mRewardedAd: RewardedAd? = null
    /**
     * Filled asynchronously by preloadConnectInterstitial() and shown at most once per fragment by
     * toggleConnectButtonState(true), and only for users without a subscription; it stays null if
     * the load fails or has not finished.
     */
    var minterstitialAd: InterstitialAd? = null
    /**
     * Ad behind the watch link of every extend-time dialog. Each dialog build starts a new load
     * that overwrites this field when it lands, so a tap before that shows whatever ad an earlier
     * dialog left here, or toasts when there is none.
     */
    var minterstitialAd2: InterstitialAd? = null
    /**
     * Ad for the trial path where the stored limit is 2 or less. The reconnect branches in init()
     * and the connect button both load into this one field and later test it, so an ad loaded by
     * one path can be shown by the other.
     */
    var minterstitialAdlimitrial: InterstitialAd? = null

    var iUnityAdsShowListener: IUnityAdsShowListener? = null
    var loadListener: IUnityAdsLoadListener? = null
    var ADID = "Rewarded_Android"
    private var ipInfo: IpInfo = IpInfo()
    var GameID = "YOUR_UNITY_GAME_ID"
    private val mHandler: Handler = Handler()
    private var h2: Handler = Handler()
    private var mStartRX: Long = 0
    private var mStartTX: Long = 0
    private var appDataUsageList: List<AppDataUsage>? = null
    var ads_add_min = 1
    var AdjsonObject: JSONObject? = null

    /**
     * Timer parts in hours, minutes and seconds; the idle branch of toggleConnectRippleState
     * resets them to 0, 0 and 1 whenever disconnected is 1 at that point.
     */
    var min = 0
    var sec = 0
    var hr = 0
    var vpnTime: String = ""
    /**
     * 1 means the next connected state is a fresh connection, so toggleConnectButtonState(true)
     * sends the connect analytics, starts TimerBroadcast and vibrates, then sets this to 2 so
     * later connected callbacks skip that work. The connect paths and the idle reset set it back
     * to 1.
     */
    var value_connect = 1
    /**
     * 1 arms the one-time reset of the timer parts and value_connect in the idle branch of
     * toggleConnectRippleState, which then sets it to 2; connect paths and the trial-over check
     * set it to 1 again.
     */
    var disconnected = 1
    var adshow = 1
    var dis_adshow = 1
    /**
     * 0 or 1, flipped by the two detail toggles; toggleConnectButtonState(true) reads it to keep
     * the expanded or collapsed background when the connected layout is reapplied.
     */
    var parent_expand = 0
    /**
     * When true, a request for the idle look through toggleConnectRippleState(false) runs the
     * connecting branch instead. The reconnect paths set it before or after the state change, and
     * the first connected callback of a fresh connection clears it.
     */
    var from_server = false
    var free_server_ads = 1
    lateinit var sessionManager: SessionManager
    var save_received_value = 0.0
    var save_sent_value = 0.0
    var value = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * init() runs here and not in onCreateView because the synthetic view properties it uses
     * resolve through the fragment's view, which exists only after onCreateView has returned it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    var receiver: BroadcastReceiver? = null
    private var ikevConnectionStatesReceiver: IkevConnectionStatesReceiver? = null
    val connected_br = 1

    /**
     * Registers broadcastReceiver for the "BroadcastService" action on every resume. The only
     * unregister call is in onDestroy, so the receiver keeps updating views while the fragment is
     * paused or stopped.
     */
    override fun onResume() {

        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(broadcastReceiver, IntentFilter("BroadcastService"))

        super.onResume()
    }

    /**
     * Slider adapter built once in init(). Every extend-time dialog refills it through renewItems
     * and attaches it to its own slider, so all those dialogs share this single adapter instance.
     */
    private var adapter: SliderAdapterExample? = null

    /**
     * Runs once per created view, in this order: the reconnect request from the activity intent,
     * the stored or fetched server, visibility that depends on login and subscription, every click
     * listener, and finally a disconnect call when HomeActivity reports no VPN. A host that is not
     * HomeActivity makes the first cast throw.
     */
    private fun init() {

        adapter = SliderAdapterExample(context)

        version.text = "Version :\u00204.0.5"
        dialogBoxes = DialogsBox()
        pd = ProgressDialog(requireActivity())

        speed_test.setOnClickListener {

            val intent = Intent(activity as HomeActivity, Tunnel_Speed_Test::class.java)
            startActivity(intent)
        }
        logout.setOnClickListener {
            showExitPopup(requireActivity())
        }
        (activity as HomeActivity).homeActivityActionsListener = this
        sessionManager = SessionManager(context)

        // getStringExtra returns null when the extra is absent, and toString() turns that into
        // "null", so only an extra equal to "server" enters this branch. Removing the extra stops
        // a later init() on the same intent from repeating the reconnect.
        if ((requireActivity().intent.getStringExtra("server") as String?).toString() == "server") {
            requireActivity().intent.removeExtra("server")

            // The timer service is stopped before the tunnel is torn down, so the
            // TimerBroadcast.isRunning() check in toggleConnectButtonState(true) finds it stopped
            // and starts it again on the next fresh connection.
            if (TimerBroadcast.isRunning()) {
                requireActivity().stopService(Intent(requireActivity(), TimerBroadcast::class.java))
            }
            // mService is a static on VpnProfileControlActivity. The disconnect and the
            // ad-or-reconnect choices below need it non-null; when it is null the outer else
            // branch applies the same trial rules with different outcomes on dismissal.
            if (VpnProfileControlActivity.mService != null) {
                if ((activity as HomeActivity).isVPNConnected()) {
                    VpnProfileControlActivity.mService.disconnect()
                }

                // The Kotlin String?.equals extension returns false on a null trial value, so null
                // or any string other than "time" takes the plain reconnect after 500 ms further
                // down, with no ad.
                if (sessionManager.getTrial().equals("time")) {

                    // The stored limit is parsed as Int. Above 2, for example 3, shows the
                    // extend-time dialog and waits for the user; 2 or less loads an ad and shows
                    // it automatically after 5000 ms. A null limit throws at !! and a non-numeric
                    // one throws NumberFormatException.
                    if (sessionManager.gettriallimit()!!.toInt() > 2) {

                        MobileAds.initialize(requireActivity()) {}
                        val request = AdRequest.Builder().build()

                        // The dialog layout is inflated without a parent and attached with setView
                        // further down; its slider is pointed at the shared adapter before the
                        // dialog is shown.
                        val builder = AlertDialog.Builder(requireActivity())
                        val dialogView =
                            LayoutInflater.from(requireActivity())
                                .inflate(R.layout.extend_time_layout, null)

                        dialogView.watch_ad.text =
                            "Watch Ad-get free VPN (" + sessionManager.get_trial_min() + " mins)"
                        dialogView.watch_ad.apply {
                            paint.isUnderlineText = true
                        }

                        // renewItems takes images, titles and descriptions in that order. All
                        // three arrays hold two entries, so each drawable pairs with the title and
                        // description at the same index.
                        val allSampleSlider = arrayOf("Tired of \n watching ads?", "Tired of \n watching ads?")
                        val allSampleSliderDes = arrayOf("Subscribe to enjoy an-ad free experience", "Subscribe to enjoy an-ad free experience")
                        adapter!!.renewItems(intArrayOf(R.drawable.watch_ad, R.drawable.sec_watch_ad), allSampleSlider, allSampleSliderDes)
                        dialogView.sliderView.setSliderAdapter(adapter!!)

                        dialogView.sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM) //set indicator animation by using SliderLayout.IndicatorAnimations. :WORM or THIN_WORM or COLOR or DROP or FILL or NONE or SCALE or SCALE_DOWN or SLIDE and SWAP!!
                        dialogView.sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)

                        dialogView.sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH)

                        dialogView.sliderView.setIndicatorSelectedColor(Color.WHITE)

                        dialogView.sliderView.setIndicatorUnselectedColor(Color.GRAY)

                        // Not cancelable, so back presses and outside taps do nothing; only the
                        // cancel button, the update button or a watched ad closes it.
                        val alertDialog: AlertDialog = builder.create()
                        alertDialog.apply {
                            setCancelable(false)
                        }


                        // The load starts while the dialog is still being built. Until onAdLoaded
                        // runs, minterstitialAd2 keeps its earlier value, which may be null or an
                        // ad left by a previous dialog.
                        InterstitialAd.load(
                            requireActivity(),
                            getString(R.string.inter_admob_id),
                            request,
                            object : InterstitialAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    super.onAdFailedToLoad(adError)
                                    // A failed load is only passed to Constants.User_view with the
                                    // error text. The dialog stays open, and the watch link then
                                    // toasts unless an earlier ad is still stored in the field.
                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "error_load_ad",
                                        sessionManager.get_actor_id()!!.toInt(),
                                        "error_load_ad",
                                        24,
                                        "User Logged in & comes from server screen while connected to another server! ",
                                        adError.toString(),
                                        ""
                                    )
                                }

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    minterstitialAd2 = interstitialAd

                                    minterstitialAd2!!.setFullScreenContentCallback(object :
                                        FullScreenContentCallback() {
                                        override fun onAdClicked() {
                                            // Called when a click is recorded for an ad.
                                        }

                                        // Watching the ad through stamps the current time as the
                                        // trial's last time, sets the trial value to "1" and
                                        // closes the dialog. Because from_server is set before
                                        // toggleConnectButtonState(false), that call's inner
                                        // toggleConnectRippleState(false) runs the connecting
                                        // branch instead of the idle reset.
                                        override fun onAdDismissedFullScreenContent() {
                                            // Called when ad is dismissed.
                                            sessionManager.setTriallastTime(System.currentTimeMillis())
                                            sessionManager.setvaluetrial("1")
                                            alertDialog.dismiss()
                                            disconnected = 1
                                            value_connect = 1
                                            from_server = true
                                            (activity as HomeActivity).onConnectClicked()
                                            toggleConnectButtonState(false)
                                        }

                                        // A failed show is only reported. The dialog stays open
                                        // and no reconnect is started, so the user can tap the
                                        // link again or cancel.
                                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                            Constants.User_view(
                                                context,
                                                "user_devices",
                                                "error_load_ad",
                                                sessionManager.get_actor_id()!!.toInt(),
                                                "error_load_ad",
                                                24,
                                                "User Logged in & comes from server screen while connected to another server! ",
                                                adError.toString(),
                                                ""
                                            )
                                            // Called when ad fails to show.

                                        }

                                        override fun onAdImpression() {
                                            // Called when an impression is recorded for an ad.
                                        }

                                        override fun onAdShowedFullScreenContent() {
                                            // Called when ad is shown.

                                        }
                                    })
                                    super.onAdLoaded(interstitialAd)
                                }
                            })


                        // Cancel only closes the dialog. The tunnel was already torn down above,
                        // so the user is left disconnected until they connect manually.
                        dialogView.bank_dialog_cancel.setOnClickListener {
                            alertDialog.dismiss()
                        }
                        // Shows the stored ad if there is one; the reconnect happens later in
                        // onAdDismissedFullScreenContent, not in this click handler.
                        dialogView.watch_ad.setOnClickListener {
                            if (minterstitialAd2 != null) {
                                minterstitialAd2!!.show(requireActivity())

                                Constants.User_view(
                                    context,
                                    "user_devices",
                                    "ad_load_success",
                                    sessionManager.get_actor_id()!!.toInt(),
                                    "ad_load_success",
                                    24,
                                    "Ad Loaded and Viewed Successfully!",
                                    "",
                                    ""
                                )

                            } else {
                                Toast.makeText(
                                    requireActivity(),
                                    "Your Reward is not load yet! Click Again",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }



                        // Leaves the dialog for the billing screen without reconnecting.
                        dialogView.update.setOnClickListener {

                           alertDialog.dismiss()
                           startActivity(
                               Intent(
                                   activity as HomeActivity,
                                   BillingActivity::class.java
                               )
                           )

                        }
                        // The view is attached before show(). The window size is set after show()
                        // so that the dialog's default sizing does not replace it, and
                        // MATCH_PARENT in both directions with a transparent background makes the
                        // layout fill the screen.
                        alertDialog.setView(dialogView)

                        alertDialog.show()
                        alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                        val layoutParams =
                            alertDialog.window!!.attributes
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT //Controlling width
                        layoutParams.height =
                            ViewGroup.LayoutParams.MATCH_PARENT //Controlling height
                        alertDialog.window!!.attributes = layoutParams
                    } else {
                        // Blocks the screen with a non-cancelable progress dialog for the fixed
                        // 5000 ms wait scheduled below.
                        pd!!.setMessage("Loading Ad....")
                        pd!!.show()
                        pd!!.setCancelable(false)
                        MobileAds.initialize(requireActivity()) {}

                        val request = AdRequest.Builder().build()

                        InterstitialAd.load(
                            requireActivity(), getString(R.string.inter_admob_id), request,
                            object : InterstitialAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    super.onAdFailedToLoad(adError)
                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "error_load_ad",
                                        sessionManager.get_actor_id()!!.toInt(),
                                        "error_load_ad",
                                        24,
                                        "User not Logged in & comes from server screen while connected to another server! ",
                                        adError.toString(),
                                        ""
                                    )
                                }

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    minterstitialAdlimitrial = interstitialAd

                                    minterstitialAdlimitrial!!.setFullScreenContentCallback(object :
                                        FullScreenContentCallback() {
                                        override fun onAdClicked() {
                                            // Called when a click is recorded for an ad.
                                        }

                                        // After the automatically shown ad closes, the tunnel is
                                        // started; unlike the dialog path, this path changes
                                        // neither the counters nor from_server.
                                        override fun onAdDismissedFullScreenContent() {
                                            // Called when ad is dismissed.
                                            (activity as HomeActivity).onConnectClicked()
                                        }

                                        // A failed show hides the progress dialog and reports the
                                        // error; no reconnect follows from this path.
                                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                            pd?.dismiss()

                                            Constants.User_view(
                                                context,
                                                "user_devices",
                                                "error_load_ad",
                                                sessionManager.get_actor_id()!!.toInt(),
                                                "error_load_ad",
                                                24,
                                                "User not Logged in & comes from server screen while connected to another server! ",
                                                adError.toString(),
                                                ""
                                            )
                                            // Called when ad fails to show.

                                        }

                                        override fun onAdImpression() {
                                            // Called when an impression is recorded for an ad.
                                        }

                                        // The progress dialog closes as soon as the ad is on
                                        // screen, which can come before the 5000 ms check that
                                        // also dismisses it.
                                        override fun onAdShowedFullScreenContent() {
                                            // Called when ad is shown.
                                            pd?.dismiss()


                                        }
                                    })

                                    super.onAdLoaded(interstitialAd)

                                }
                            })

                        // Checks only once, after 5000 ms. A load that finishes at 3 s is shown at
                        // 5 s; one still running at 5 s gives a toast instead, and when it lands
                        // later nothing here shows it, so it waits in the field for the connect
                        // button.
                        val handler = Handler()
                        handler.postDelayed({
                            if (minterstitialAdlimitrial != null) {
                                pd!!.dismiss()
                                minterstitialAdlimitrial!!.show(requireActivity())

                                Constants.User_view(
                                    context,
                                    "user_devices",
                                    "ad_load_success",
                                    sessionManager.get_actor_id()!!.toInt(),
                                    "ad_load_success",
                                    24,
                                    "Ad Loaded and Viewed Successfully!",
                                    "",
                                    ""
                                )

                            } else {
                                pd!!.dismiss()
                                Toast.makeText(
                                    requireActivity(),
                                    "Your Reward is not load yet! Click Again",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }, 5000)
                    }
                } else {

                    // Posts the reconnect 500 ms later. The flags are assigned after
                    // toggleConnectButtonState(false), so that call sees their earlier values, and
                    // from_server only affects later idle requests.
                    val handler = Handler()
                    handler.postDelayed({
                        (activity as HomeActivity).onConnectClicked()
                        toggleConnectButtonState(false)
                        disconnected = 1
                        value_connect = 1
                        from_server = true
                    }, 500)

                }

            } else {
                // Same trial rules as the branch above, for the case where mService is null and no
                // tunnel was torn down here.
                if (sessionManager.getTrial().equals("time")) {
                    if (sessionManager.gettriallimit()!!.toInt() > 2) {

                        MobileAds.initialize(requireActivity()) {}
                        val request = AdRequest.Builder().build()

                        val builder = AlertDialog.Builder(requireActivity())
                        val dialogView =
                            LayoutInflater.from(requireActivity())
                                .inflate(R.layout.extend_time_layout, null)

                        dialogView.watch_ad.text =
                            "Watch Ad-get free VPN (" + sessionManager.get_trial_min() + " mins)"
                        dialogView.watch_ad.apply {
                            paint.isUnderlineText = true
                        }

                        val allSampleSlider = arrayOf("Tired of \n watching ads?", "Tired of \n watching ads?")
                        val allSampleSliderDes =
                            arrayOf("Subscribe to enjoy an-ad free experience", "Subscribe to enjoy an-ad free experience")
                        adapter!!.renewItems(
                            intArrayOf(R.drawable.watch_ad, R.drawable.sec_watch_ad),
                            allSampleSlider,
                            allSampleSliderDes
                        )
                        dialogView.sliderView.setSliderAdapter(adapter!!)

                        dialogView.sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM) //set indicator animation by using SliderLayout.IndicatorAnimations. :WORM or THIN_WORM or COLOR or DROP or FILL or NONE or SCALE or SCALE_DOWN or SLIDE and SWAP!!
                        dialogView.sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)

                        dialogView.sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH)

                        dialogView.sliderView.setIndicatorSelectedColor(Color.WHITE)

                        dialogView.sliderView.setIndicatorUnselectedColor(Color.GRAY)

                        val alertDialog: AlertDialog = builder.create()
                        alertDialog.apply {
                            setCancelable(false)
                        }


                        InterstitialAd.load(
                            requireActivity(),
                            getString(R.string.inter_admob_id),
                            request,
                            object : InterstitialAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    super.onAdFailedToLoad(adError)
                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "error_load_ad",
                                        sessionManager.get_actor_id()!!.toInt(),
                                        "error_load_ad",
                                        24,
                                        "User not Logged in & comes from server screen while connected to another server! ",
                                        adError.toString(),
                                        ""
                                    )
                                }

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    minterstitialAd2 = interstitialAd

                                    minterstitialAd2!!.setFullScreenContentCallback(object :
                                        FullScreenContentCallback() {
                                        override fun onAdClicked() {
                                            // Called when a click is recorded for an ad.
                                        }

                                        // Stamps the trial and sets its value to "1". A user who
                                        // is not logged in is sent to the login screen with the
                                        // stored server cleared and the activity finished; a
                                        // logged-in user gets no connect from this callback.
                                        override fun onAdDismissedFullScreenContent() {
                                            // Called when ad is dismissed.
                                            sessionManager.setTriallastTime(System.currentTimeMillis())
                                            sessionManager.setvaluetrial("1")

                                            alertDialog.dismiss()
                                            if (!sessionManager.getLoggedin()) {
                                                sessionManager.setLoggedin(false)
                                                sessionManager.setserverobject(null)
                                                startActivity(
                                                    Intent(
                                                        activity as HomeActivity,
                                                        Tunnel_Login_Activity::class.java
                                                    )
                                                )

                                                requireActivity().finish()
                                            }
                                        }

                                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                            Constants.User_view(
                                                context,
                                                "user_devices",
                                                "error_load_ad",
                                                sessionManager.get_actor_id()!!.toInt(),
                                                "error_load_ad",
                                                24,
                                                "User not Logged in & comes from server screen while connected to another server! ",
                                                adError.toString(),
                                                ""
                                            )
                                            // Called when ad fails to show.

                                        }

                                        override fun onAdImpression() {
                                            // Called when an impression is recorded for an ad.
                                        }

                                        override fun onAdShowedFullScreenContent() {
                                            // Called when ad is shown.

                                        }
                                    })
                                    super.onAdLoaded(interstitialAd)
                                }
                            })


                        dialogView.bank_dialog_cancel.setOnClickListener {
                            alertDialog.dismiss()
                        }
                        dialogView.watch_ad.setOnClickListener {
                            if (minterstitialAd2 != null) {
                                minterstitialAd2!!.show(requireActivity())

                                Constants.User_view(
                                    context,
                                    "user_devices",
                                    "ad_load_success",
                                    sessionManager.get_actor_id()!!.toInt(),
                                    "ad_load_success",
                                    24,
                                    "Ad Loaded and Viewed Successfully!",
                                    "",
                                    ""
                                )

                            } else {
                                Toast.makeText(
                                    requireActivity(),
                                    "Your Reward is not load yet! Click Again",
                                    Toast.LENGTH_SHORT
                                ).show()


                            }
                        }



                        dialogView.update.setOnClickListener {

                           alertDialog.dismiss()
                           startActivity(
                               Intent(
                                   activity as HomeActivity,
                                   BillingActivity::class.java
                               )
                           )


                        }
                        alertDialog.setView(dialogView)

                        alertDialog.show()
                        alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                        val layoutParams =
                            alertDialog.window!!.attributes
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT //Controlling width
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT //Controlling height
                        alertDialog.window!!.attributes = layoutParams
                    } else {
                        pd!!.setMessage("Loading Ad....")
                        pd!!.show()
                        pd!!.setCancelable(false)
                        MobileAds.initialize(requireActivity()) {}

                        val request = AdRequest.Builder().build()

                        InterstitialAd.load(
                            requireActivity(), getString(R.string.inter_admob_id), request,
                            object : InterstitialAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    super.onAdFailedToLoad(adError)
                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "error_load_ad",
                                        sessionManager.get_actor_id()!!.toInt(),
                                        "error_load_ad",
                                        24,
                                        "User  Logged in & comes from server screen while connected to another server! ",
                                        adError.toString(),
                                        ""
                                    )
                                }

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    minterstitialAdlimitrial = interstitialAd

                                    minterstitialAdlimitrial!!.setFullScreenContentCallback(object :
                                        FullScreenContentCallback() {
                                        override fun onAdClicked() {
                                            // Called when a click is recorded for an ad.
                                        }

                                        // Unlike the dialog ad in this branch, this automatically
                                        // shown ad starts a connect when it is dismissed.
                                        override fun onAdDismissedFullScreenContent() {
                                            // Called when ad is dismissed.
                                            (activity as HomeActivity).onConnectClicked()
                                        }

                                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                            pd?.dismiss()

                                            Constants.User_view(
                                                context,
                                                "user_devices",
                                                "error_load_ad",
                                                sessionManager.get_actor_id()!!.toInt(),
                                                "error_load_ad",
                                                24,
                                                "User  Logged in & comes from server screen while connected to another server! ",
                                                adError.toString(),
                                                ""
                                            )
                                            // Called when ad fails to show.

                                        }

                                        override fun onAdImpression() {
                                            // Called when an impression is recorded for an ad.
                                        }

                                        override fun onAdShowedFullScreenContent() {
                                            // Called when ad is shown.
                                            pd?.dismiss()


                                        }
                                    })

                                    super.onAdLoaded(interstitialAd)

                                }
                            })

                        // Same single 5000 ms check as the mService branch: a late load is not
                        // shown here, and the toast then points the user to the connect button.
                        val handler = Handler()
                        handler.postDelayed({
                            if (minterstitialAdlimitrial != null) {
                                pd!!.dismiss()
                                minterstitialAdlimitrial!!.show(requireActivity())

                                Constants.User_view(
                                    context,
                                    "user_devices",
                                    "ad_load_success",
                                    sessionManager.get_actor_id()!!.toInt(),
                                    "ad_load_success",
                                    24,
                                    "Ad Loaded and Viewed Successfully!",
                                    "",
                                    ""
                                )


                            } else {
                                pd!!.dismiss()
                                // activity is checked because this runs 5000 ms after scheduling,
                                // when the fragment may be detached and requireActivity() would
                                // throw.
                                if (activity != null) {
                                    Toast.makeText(
                                        requireActivity(),
                                        "Your Reward is not load yet! Click on Connect Button",
                                        Toast.LENGTH_SHORT
                                    ).show()

                                }
                            }
                        }, 5000)

                    }
                } else {
                    // Without trial mode the connect is immediate. from_server is set first, so
                    // the state callbacks that follow keep the connecting branch for idle
                    // requests.
                    from_server = true
                    (activity as HomeActivity).onConnectClicked()
                    disconnected = 1
                    value_connect = 1
                }
            }
        }

        // With no stored server, getshuffle() fetches one and saves it. Otherwise the saved JSON
        // fills the same views right away without a network call.
        if (sessionManager.getserverobject() == null) {

            getshuffle()


        } else {

            /*If server connected last time*/

            var jsonObject = JSONObject(sessionManager.getserverobject())
            selectedserver.visibility = View.VISIBLE
            selectedserver.isClickable = true
            // The stored string wraps the server fields in a nameValuePairs object, and name,
            // flag_icon, is_premium and ip_address are read from it. An absent key throws
            // JSONException out of init().
            servername.text = (jsonObject.getJSONObject("nameValuePairs").getString("name"))
            // flag_icon has its double-quote characters removed before it is appended to the fixed
            // flag image path. The same image is loaded into flag, flag_connecting, flag2 and
            // server_img_connecting.
            Glide.with(requireContext())
                .load("https://admin.vpnapp.example/storage/uploads/flag/" + jsonObject.getJSONObject("nameValuePairs").getString("flag_icon").replace("\"", ""))
                .into(flag)
//            SECOND-CONNECTING
            servername2.text = (jsonObject.getJSONObject("nameValuePairs").getString("name"))


            // is_premium 0 shows the free badge; any other number shows the rank badge.
            if (jsonObject.getJSONObject("nameValuePairs").getInt("is_premium") == 0)
                rank.setImageDrawable(activity!!.getDrawable(R.drawable.free))
            else
                rank.setImageDrawable(activity!!.getDrawable(R.drawable.rank))

//            THIRD-CONNECTED
            server_name_connecting.text = (jsonObject.getJSONObject("nameValuePairs").getString("name"))
            servername_connecting.text = (jsonObject.getJSONObject("nameValuePairs").getString("name"))

            Glide.with(requireContext())
                .load("https://admin.vpnapp.example/storage/uploads/flag/" + jsonObject.getJSONObject("nameValuePairs").getString("flag_icon").replace("\"", ""))
                .into(flag_connecting)
            Glide.with(requireContext())
                .load("https://admin.vpnapp.example/storage/uploads/flag/" + jsonObject.getJSONObject("nameValuePairs").getString("flag_icon").replace("\"", ""))
                .into(flag2)
            Glide.with(requireContext())
                .load("https://admin.vpnapp.example/storage/uploads/flag/" + jsonObject.getJSONObject("nameValuePairs").getString("flag_icon").replace("\"", ""))
                .into(server_img_connecting)

            // The server's address fills both the collapsed and the expanded detail rows.
            txt_ip.text = (jsonObject.getJSONObject("nameValuePairs").getString("ip_address"))
            txt_ip_forth.text = (jsonObject.getJSONObject("nameValuePairs").getString("ip_address"))

        }


        // Logged-out users keep the settings and subscribe entries, but account details,
        // notifications, favourites, the privacy link and the inner settings entry are hidden.
        if (sessionManager.getLoggedin() == true) {
            login_layout.visibility = View.GONE
            person_layout.visibility = View.VISIBLE
            setting.visibility = View.VISIBLE
            setting_inside.visibility = View.VISIBLE
            sub.visibility = View.VISIBLE
            notifications.visibility = View.VISIBLE
            account_details.visibility = View.VISIBLE
            bottom_privacy.visibility = View.VISIBLE
            sidenav_fav_location.visibility = View.VISIBLE
        } else {
            login_layout.visibility = View.VISIBLE
            person_layout.visibility = View.GONE
            setting.visibility = View.VISIBLE
            setting_inside.visibility = View.GONE
            sub.visibility = View.VISIBLE
            notifications.visibility = View.GONE
            account_details.visibility = View.GONE
            bottom_privacy.visibility = View.GONE
            sidenav_fav_location.visibility = View.GONE

        }
        // Subscribers see "Premium" and lose the bottom banner. Only non-subscribers preload the
        // interstitial that the first connected state of this fragment shows.
        if (sessionManager.getSubscription() == true) {
            title_subscribe.setText("Premium")
            Toast.makeText(activity, "You are using Premium Package", Toast.LENGTH_LONG).show()
            layout_bottom_premium.visibility = View.INVISIBLE
            subscribe.isClickable = false


        } else {

            preloadConnectInterstitial()

            layout_bottom_premium.visibility = View.VISIBLE
            title_subscribe.setText("Trial")
            Toast.makeText(activity, "You are using Trial Version", Toast.LENGTH_LONG).show()


        }




        // Becomes the string "null" when the activity intent carries no "vpn_time" extra, because
        // toString() is applied to a null String?.
        vpnTime = ((activity as HomeActivity).intent.getStringExtra("vpn_time") as String?).toString()

        // Name and email shown in the side menu come straight from the session.
        txt_name.text = sessionManager.gettunnelname()
        txt_email.text = sessionManager.gettunnelemail()


        // Smart connect is left entirely to HomeActivity.makeSmartConnectRequest().
        llSmartConnect.setOnClickListener {
            (activity as HomeActivity).makeSmartConnectRequest()
        }
        // Menu entries that open another screen also close the side menu by showing layout_final
        // again. Without a network, only a toast appears and the menu stays open.
        sidenav_location.setOnClickListener {
            if (Common.isNetworkAvailable(requireContext())) {
                val mainIntent = Intent(activity as HomeActivity, ServerList_Activity::class.java)
                startActivity(mainIntent)
                layout_final.visibility = View.VISIBLE
                sidenav.visibility = View.GONE
            } else {
                Toast.makeText(activity, "No internet Connection!", Toast.LENGTH_LONG).show()
            }
        }

        sidenav_fav_location.setOnClickListener {
            if (Common.isNetworkAvailable(requireContext())) {
                val mainIntent =
                    Intent(activity as HomeActivity, Favorite_sidenav_Location::class.java)
                startActivity(mainIntent)
                layout_final.visibility = View.VISIBLE
                sidenav.visibility = View.GONE
            } else {
                Toast.makeText(activity, "No internet Connection!", Toast.LENGTH_LONG).show()
            }
        }

        // Settings are refused with a red snackbar while HomeActivity reports a connected VPN;
        // otherwise the settings screen opens and the menu closes.
        setting_inside.setOnClickListener {
            if ((activity as HomeActivity).isVPNConnected()) {

                Snacky.builder()
                    .setActivity(activity)
                    .setText("First Disconnect Server!")
                    .setDuration(Snacky.LENGTH_SHORT)
                    .setBackgroundColor(resources.getColor(R.color.red))
                    .error()
                    .show()

            } else {
                val mainIntent =
                    Intent(activity as HomeActivity, Tunnel_Settings_Activity::class.java)
                startActivity(mainIntent)
                layout_final.visibility = View.VISIBLE
                sidenav.visibility = View.GONE
            }
        }
        txt_announce.text = sessionManager.getannouncename()

        // The announcement row is shown only when the stored status is exactly 1; any other value
        // hides it.
        if (sessionManager.getstatusannounce() == 1) {
            annoucement.visibility = View.VISIBLE
        } else {
            annoucement.visibility = View.GONE
        }


        // Opens the stored announcement address with a generic VIEW intent, which needs network
        // access and an installed handler for that address.
        annoucement.setOnClickListener {
            if (Common.isNetworkAvailable(requireContext())) {

                startActivity(Intent("android.intent.action.VIEW", Uri.parse(sessionManager.getannounceurl())))
                layout_final.visibility = View.VISIBLE
                sidenav.visibility = View.GONE
            } else {
                Toast.makeText(activity, "No internet Connection!", Toast.LENGTH_LONG).show()
            }
        }

        // Goes to billing only with a network; the side menu is not touched here.
        subscribe.setOnClickListener {
            if (Common.isNetworkAvailable(requireContext())) {

                startActivity(Intent(activity as HomeActivity, BillingActivity::class.java))


            } else {
                Toast.makeText(activity, "No Internet Connection!", Toast.LENGTH_LONG).show()
            }

        }
        // Tries the store app's market scheme first and falls back to the web store page when no
        // installed activity handles that scheme.
        rate_us.setOnClickListener {
            Constants.User_view(
                context,
                "user_devices",
                "rate_us_screen",
                sessionManager.get_actor_id()!!.toInt(),
                "rate_us_screen",
                24,
                "Rate Us Screen Clicked",
                "",
                ""
            )


            try {
                val uri = Uri.parse("market://details?id=" + requireActivity().packageName)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (anfe: ActivityNotFoundException) {
                val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + requireActivity().packageName)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        // Terms and privacy open the same activity and differ only in the "terms" extra, "Terms &
        // Conditions" or "Privacy Policy".
        terms.setOnClickListener {
            var bundle: Bundle = Bundle()
            bundle.putString("terms", "Terms & Conditions")

            val mainIntent =
                Intent(activity as HomeActivity, Terms_and_Conditions_Activity::class.java)
            mainIntent.putExtras(bundle)
            startActivity(mainIntent)
            layout_final.visibility = View.VISIBLE
            sidenav.visibility = View.GONE
        }
        faqs.setOnClickListener {

            val mainIntent = Intent(activity as HomeActivity, Tunnel_Faqs_Activty::class.java)
            startActivity(mainIntent)
            layout_final.visibility = View.VISIBLE
            sidenav.visibility = View.GONE

        }

        notifications.setOnClickListener {
            val mainIntent =
                Intent(activity as HomeActivity, Tunnel_Notification_Activity::class.java)
            startActivity(mainIntent)
            layout_final.visibility = View.VISIBLE
            sidenav.visibility = View.GONE
        }

        sub.setOnClickListener {
            if (Common.isNetworkAvailable(requireContext())) {
                val mainIntent = Intent(activity as HomeActivity, BillingActivity::class.java)
                startActivity(mainIntent)
                layout_final.visibility = View.VISIBLE
                sidenav.visibility = View.GONE
            } else {
                Toast.makeText(activity, "No Internet Connection!", Toast.LENGTH_LONG).show()
            }
        }

        setting.setOnClickListener {
            val mainIntent = Intent(activity as HomeActivity, Tunnel_Need_Help_Inside::class.java)
            startActivity(mainIntent)
            layout_final.visibility = View.VISIBLE
            sidenav.visibility = View.GONE

        }
        account_details.setOnClickListener {
            val mainIntent = Intent(activity as HomeActivity, Account_Details_Tunnel::class.java)
            startActivity(mainIntent)
            layout_final.visibility = View.VISIBLE
            sidenav.visibility = View.GONE
        }

        privacy.setOnClickListener {
            var bundle: Bundle = Bundle()
            bundle.putString("terms", "Privacy Policy")

            val mainIntent =
                Intent(activity as HomeActivity, Terms_and_Conditions_Activity::class.java)
            mainIntent.putExtras(bundle)
            startActivity(mainIntent)
            layout_final.visibility = View.VISIBLE
            sidenav.visibility = View.GONE
        }

        home_info.setOnClickListener {
            val mainIntent = Intent(activity as HomeActivity, Tunnel_Faqs_Activty::class.java)
            startActivity(mainIntent)
        }


        // Reports the click with code 10, then builds a short link from the fixed long link and
        // shares it.
        refer_frnd.setOnClickListener {

            Constants.User_view(
                context,
                "user_devices",
                "refer_a_friend",
                sessionManager.get_actor_id()!!.toInt(),
                "refer_a_friend",
                10,
                "Clicked on Refer A Friend",
                "",
                ""
            )

            val refer_and_earn_LINK = "https://links.vpnapp.example/"
            // The short link is built asynchronously. Only a successful task opens the share
            // sheet; a failed task shows nothing.
            FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLongLink(
                    Uri.parse("$refer_and_earn_LINK?link=https://vpnapp.example/&apn=com.example.vpnapp")
                )
                .buildShortDynamicLink()
                .addOnCompleteListener(requireActivity()) { task ->
                    if (task.isSuccessful) {
                        // Short link created
                        val shortLink: Uri? = task.result.getShortLink()


                        task.result.getPreviewLink()


                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"

                        // trimIndent removes the shared leading spaces, so the shared text is the
                        // short link, a blank line and the store page address.
                        intent.putExtra(
                            Intent.EXTRA_TEXT,
                            """
     $shortLink
     
     https://play.google.com/store/apps/details?id=com.example.vpnapp
     """.trimIndent()
                        )
                        startActivity(Intent.createChooser(intent, "Share Via"))
                    }
                }
        }


        // Opens the server list when a network is available; it does not close the side menu.
        selectedserver.setOnClickListener {

            if (Common.isNetworkAvailable(requireContext())) {
                startActivity(Intent(activity as HomeActivity, ServerList_Activity::class.java))
            } else {
                Toast.makeText(activity, "No Internet Connection!", Toast.LENGTH_LONG).show()
            }

        }

        // Copies the stored server's name and id into the Constants fields before opening the
        // list. With no stored server, JSONObject(null) throws.
        selectedserver2.setOnClickListener {

            val storedServer = JSONObject(sessionManager.getserverobject())


            Constants.stat_server_name = storedServer.getJSONObject("nameValuePairs").getString("name")
            Constants.stat_server_id = storedServer.getJSONObject("nameValuePairs").getString("id")

            startActivity(Intent(activity as HomeActivity, ServerList_Activity::class.java))
        }

        // The side menu and layout_final swap visibility; the menu entries and both cross buttons
        // swap them back.
        nav_menu.setOnClickListener {
            layout_final.visibility = View.GONE
            sidenav.visibility = View.VISIBLE

        }
        internet_speed.setOnClickListener {
            val mainIntent = Intent(activity as HomeActivity, Tunnel_Speed_Test::class.java)
            startActivity(mainIntent)
        }

        // Expanding shows the second header and the detail panel and stores 1 so
        // toggleConnectButtonState keeps the expanded background.
        details_connected.setOnClickListener {
            parent_expand = 1

            parent_layout.setBackgroundResource(R.drawable.expanded)
            details_connected_forth.visibility = View.VISIBLE
            head_connected_2.visibility = View.VISIBLE
            head_connected.visibility = View.GONE
            details_connected.visibility = View.GONE

        }

        // Collapsing reverses the expand and stores 0.
        details_connected_forth.setOnClickListener {
            parent_expand = 0

            parent_layout.setBackgroundResource(R.drawable.connectedback)
            details_connected_forth.visibility = View.GONE
            head_connected_2.visibility = View.GONE
            head_connected.visibility = View.VISIBLE
            details_connected.visibility = View.VISIBLE

        }

        // Both cross controls only close the side menu.
        cross.setOnClickListener {
            layout_final.visibility = View.VISIBLE
            sidenav.visibility = View.GONE

        }

        layout_cross.setOnClickListener {
            layout_final.visibility = View.VISIBLE
            sidenav.visibility = View.GONE

        }


        // Without a network only a toast appears. Outside trial mode the button connects at once;
        // in trial mode the stored limit chooses the extend-time dialog (above 2) or an immediate
        // show of an earlier loaded ad (2 or less).
        ivConnect.setOnClickListener {
            if (Common.isNetworkAvailable(requireContext())) {
                if (sessionManager.getTrial().equals("time")) {
                    if (sessionManager.gettriallimit()!!.toInt() > 2) {
                        // The dialog path requires a stored server. Without one, a red snackbar
                        // asks for a selection and no ad is loaded.
                        if (sessionManager.getserverobject() == null) {

                            Snacky.builder()
                                .setActivity(activity!!)
                                .setText("Select Server")
                                .setDuration(Snacky.LENGTH_SHORT)
                                .setBackgroundColor(resources.getColor(R.color.red))
                                .error()
                                .show()
                        } else {


                            MobileAds.initialize(requireActivity()) {}
                            val request = AdRequest.Builder().build()

                            val builder = AlertDialog.Builder(activity!!)
                            val dialogView =
                                LayoutInflater.from(requireActivity())
                                    .inflate(R.layout.extend_time_layout, null)
                            // Kept in a field rather than a local so that the dismissal callback
                            // and toggleConnectRippleState(true) can close this same dialog.
                            ConnectalertDialog = builder.create()
                            ConnectalertDialog!!.setCancelable(false)

                            dialogView.watch_ad.text =
                                "Watch Ad-get free VPN (" + sessionManager.get_trial_min() + " mins)"
                            dialogView.watch_ad.apply {
                                paint.isUnderlineText = true
                            }

                            val allSampleSlider = arrayOf("Tired of \n watching ads?", "Tired of \n watching ads?")
                            val allSampleSliderDes =
                                arrayOf("Subscribe to enjoy an-ad free experience", "Subscribe to enjoy an-ad free experience")
                            // The same two images, titles and descriptions feed both the
                            // RecyclerView carousel through Ad_adapter and the slider through the
                            // shared adapter; Ad_adapter takes descriptions before titles.
                            val images = intArrayOf(R.drawable.watch_ad, R.drawable.sec_watch_ad)
                            val adAdapter = Ad_adapter(
                                context,
                                allSampleSliderDes,
                                allSampleSlider,
                                images
                            )
                            dialogView.carouselRecyclerview.adapter =
                                adAdapter

                            // A grid with one span and horizontal orientation, so the carousel
                            // scrolls sideways as a single row.
                            val horizontalLayoutManager = GridLayoutManager(
                                activity!!,
                               1,
                                RecyclerView.HORIZONTAL,
                                false
                            )


                            adapter!!.renewItems(
                                images,
                                allSampleSlider,
                                allSampleSliderDes
                            )
                            dialogView.sliderView.setSliderAdapter(adapter!!)


                            dialogView.sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM) //set indicator animation by using SliderLayout.IndicatorAnimations. :WORM or THIN_WORM or COLOR or DROP or FILL or NONE or SCALE or SCALE_DOWN or SLIDE and SWAP!!
                            dialogView.sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)

                            dialogView.sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH)

                            dialogView.sliderView.setIndicatorSelectedColor(Color.WHITE)

                            dialogView.sliderView.setIndicatorUnselectedColor(Color.GRAY)

                            // The layout manager is attached after the adapter and before
                            // notifyDataSetChanged, so the carousel lays out both cards once the
                            // dialog is shown.
                            dialogView.carouselRecyclerview.setLayoutManager(horizontalLayoutManager)

                            adAdapter.notifyDataSetChanged()

                            InterstitialAd.load(
                                requireActivity(),
                                getString(R.string.inter_admob_id),
                                request,
                                object : InterstitialAdLoadCallback() {
                                    override fun onAdFailedToLoad(adError: LoadAdError) {
                                        super.onAdFailedToLoad(adError)
                                        Constants.User_view(
                                            context,
                                            "user_devices",
                                            "error_load_ad",
                                            sessionManager.get_actor_id()!!.toInt(),
                                            "error_load_ad",
                                            24,
                                            "User not Logged in & comes from server screen while connected to another server! ",
                                            adError.toString(),
                                            ""
                                        )
                                    }

                                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                        minterstitialAd2 = interstitialAd

                                        minterstitialAd2!!.setFullScreenContentCallback(object :
                                            FullScreenContentCallback() {
                                            override fun onAdClicked() {
                                                // Called when a click is recorded for an ad.
                                            }

                                            // Dismissing the ad stamps the trial start and sets
                                            // the trial value to "1". It then connects, with
                                            // from_server false so a later disconnect shows the
                                            // idle screen.
                                            override fun onAdDismissedFullScreenContent() {
                                                // Called when ad is dismissed.
                                                sessionManager.setTriallastTime(System.currentTimeMillis())
                                                sessionManager.setvaluetrial("1")

                                                ConnectalertDialog!!.dismiss()

                                                toggleConnectRippleState(true)
                                                disconnected = 1
                                                value_connect = 1
                                                from_server = false
                                                (activity as HomeActivity).onConnectClicked()
                                            }

                                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                                Constants.User_view(
                                                    context,
                                                    "user_devices",
                                                    "error_load_ad",
                                                    sessionManager.get_actor_id()!!.toInt(),
                                                    "error_load_ad",
                                                    24,
                                                    "User not Logged in & comes from server screen while connected to another server! ",
                                                    adError.toString(),
                                                    ""
                                                )
                                                // Called when ad fails to show.

                                            }

                                            override fun onAdImpression() {
                                                // Called when an impression is recorded for an ad.
                                            }

                                            override fun onAdShowedFullScreenContent() {
                                                // Called when ad is shown.

                                            }
                                        })
                                        super.onAdLoaded(interstitialAd)
                                    }
                                })

                            // Cancel only closes the dialog; nothing connects.
                            dialogView.bank_dialog_cancel.setOnClickListener {
                                ConnectalertDialog!!.dismiss()
                            }
                            // Shows the stored ad; the connect waits for
                            // onAdDismissedFullScreenContent, which also closes this dialog.
                            dialogView.watch_ad.setOnClickListener {
                                if (minterstitialAd2 != null) {
                                    minterstitialAd2!!.show(requireActivity())

                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "ad_load_success",
                                        sessionManager.get_actor_id()!!.toInt(),
                                        "ad_load_success",
                                        24,
                                        "Ad Loaded and Viewed Successfully!",
                                        "",
                                        ""
                                    )

                                } else {
                                    Toast.makeText(
                                        requireActivity(),
                                        "Your Reward is not load yet! Click Again",
                                        Toast.LENGTH_SHORT
                                    ).show()


                                }
                            }

                            // A logged-in user goes to billing. Others get a choice of login or
                            // sign-up, and either choice starts its screen and finishes the host
                            // activity.
                            dialogView.update.setOnClickListener {
                                ConnectalertDialog!!.dismiss()
                                if (sessionManager.getLoggedin()) {
                                    startActivity(Intent(activity as HomeActivity, BillingActivity::class.java))
                                } else {
                                    val alertDialog = AlertDialog.Builder(requireActivity()).create()

                                    // This dialog cannot be cancelled by back or outside taps;
                                    // only its cancel icon or one of the two buttons closes it.
                                    val v = LayoutInflater.from(activity).inflate(R.layout.dialog_sub, null)
                                    alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                                    alertDialog.setCancelable(false)
                                    val btn_login = v.findViewById<Button>(R.id.btn_login)
                                    val btn_sign = v.findViewById<Button>(R.id.btn_sign)
                                    val cancel = v.findViewById<ImageView>(R.id.cancel)
                                    cancel.setOnClickListener { alertDialog.dismiss() }
                                    btn_login.setOnClickListener {
                                        startActivity(Intent(activity as HomeActivity, Tunnel_Login_Activity::class.java))
                                        activity!!.finish()
                                        alertDialog.dismiss()
                                    }
                                    btn_sign.setOnClickListener {
                                        startActivity(Intent(activity as HomeActivity, Tuunel_Signup_Activity::class.java))
                                        activity!!.finish()
                                        alertDialog.dismiss()
                                    }

                                    alertDialog.setView(v)
                                    alertDialog.show()

                                }

                            }
                            // Same full-screen sizing as the other extend-time dialogs: the view
                            // is set before show() and the window attributes after it.
                            ConnectalertDialog!!.setView(dialogView)
                            ConnectalertDialog!!.show()
                            ConnectalertDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                            val layoutParams =
                                ConnectalertDialog!!.window!!.attributes
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT //Controlling width
                            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT //Controlling height
                            ConnectalertDialog!!.window!!.attributes = layoutParams
                        }
                    } else {
                        // This is the only load that uses the inter_admob_id2 unit; every other
                        // load in the fragment uses inter_admob_id.
                        MobileAds.initialize(requireActivity()) {}
                        val request = AdRequest.Builder().build()
                        InterstitialAd.load(
                            requireActivity(),
                            getString(R.string.inter_admob_id2),
                            request,
                            object : InterstitialAdLoadCallback() {

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    minterstitialAdlimitrial = interstitialAd

                                }

                                // A failed load clears the field, so the next tap toasts instead
                                // of showing an older ad.
                                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                    // Handle the error
                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "error_load_ad",
                                        sessionManager.get_actor_id()!!.toInt(),
                                        "error_load_ad",
                                        24,
                                        "User  Logged in & comes from server screen while connected to another server! ",
                                        loadAdError.toString(),
                                        ""
                                    )

                                    minterstitialAdlimitrial = null
                                }
                            })

                        // InterstitialAd.load above completes asynchronously and the ad only lands
                        // in minterstitialAdlimitrial inside onAdLoaded. This check therefore sees
                        // an ad stored by an earlier tap, not by the load just started. On the
                        // first tap it is null and the toast tells the user to click again. Once
                        // an ad is shown, the connect follows.
                        if (minterstitialAdlimitrial != null) {
                            minterstitialAdlimitrial!!.show(requireActivity())


                            Constants.User_view(
                                context,
                                "user_devices",
                                "ad_load_success",
                                sessionManager.get_actor_id()!!.toInt(),
                                "ad_load_success",
                                24,
                                "Ad Loaded and Viewed Successfully!",
                                "",
                                ""
                            )
                            (activity as HomeActivity).onConnectClicked()
                            disconnected = 1
                        } else {
                            Toast.makeText(
                                requireActivity(),
                                "Your Reward is not load yet! Click Again",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    (activity as HomeActivity).onConnectClicked()
                    disconnected = 1
                }
            } else {
                Toast.makeText(activity, "No Internet Connection!", Toast.LENGTH_LONG).show()
            }
        }

        // Disconnecting is left entirely to HomeActivity.
        ivConnected_btn.setOnClickListener {


            (activity as HomeActivity).onDisConnectClicked()


        }

        // Login is refused while the VPN is up. Otherwise the stored server is cleared, the login
        // screen starts and the host activity finishes.
        login_layout.setOnClickListener {

            if ((activity as HomeActivity).isVPNConnected()) {
                Snacky.builder()
                    .setActivity(activity)
                    .setText("First Disconnect Server!")
                    .setDuration(Snacky.LENGTH_SHORT)
                    .setBackgroundColor(resources.getColor(R.color.red))
                    .error()
                    .show()
            } else {

                sessionManager.setserverobject(null)
                startActivity(Intent(activity as HomeActivity, Tunnel_Login_Activity::class.java))

                requireActivity().finish()
                layout_final.visibility = View.VISIBLE
                sidenav.visibility = View.GONE
            }
        }




        // On each init, when HomeActivity reports no VPN, App.connection_status is set to 0 and
        // disconnectVPN() is called.
        if (!(activity as HomeActivity).isVPNConnected()) {
            App.connection_status = 0
            (activity as HomeActivity).disconnectVPN()

        }
        // The bounce animation on the robot image starts once per init.
        var animation: Animation = AnimationUtils.loadAnimation(activity, R.anim.bounce)

        robot.startAnimation(animation)

    }

    /**
     * Replaces the contents of the container view inside this fragment and puts the step on the
     * child back stack under the class's simple name. The container is made visible here;
     * removeFragment hides it again.
     */
    private fun setFragment(fragment: Fragment) {

        childFragmentManager
            .beginTransaction()

            .addToBackStack(fragment.javaClass.simpleName)
            .replace(R.id.container, fragment, fragment.javaClass.simpleName)
            .commit()


        container.visibility = View.VISIBLE
    }

    /**
     * Uses the framework AlertDialog rather than the AppCompat one used elsewhere. Confirming logs
     * out only when no VPN is up; otherwise a toast asks the user to disconnect first.
     */
    fun showExitPopup(activity: Activity) {
        val builder = android.app.AlertDialog.Builder(activity)
        builder.setTitle(getString(R.string.logout))
        builder.setMessage(getString(R.string.logout_confirmation))
        builder.setPositiveButton(
            getString(R.string.yes)
        ) { dialog, id ->

            if ((activity as HomeActivity).isVPNConnected()) {

                Toast.makeText(
                    activity,
                    "First Disconnect Server!",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                performLogout()
            }
            builder.create().dismiss()
        }
        builder.setNegativeButton(
            getString(R.string.no)
        ) { dialog, id -> builder.create().dismiss() }
        builder.create().show()
    }


    /**
     * Clears stored credentials, login state, user info, the stored server and the subscription
     * flag, then reports the logout through both event helpers before leaving for the login
     * screen.
     */
    fun performLogout() {

        sessionManager.setUserEmailLogin(null)

        sessionManager.setUserPasswordLogin(null)


        sessionManager.setLoggedin(false)
        sessionManager.clearUserInfo()
        sessionManager.setserverobject(null)

        sessionManager.setSubscription(false)
        // Constants.jsonObject is cleared along with the session, so no other screen reads the
        // previous user's copy.
        Constants.jsonObject = null
        Constants.User_view(
            context,
            "user_devices",
            "logout_session",
            sessionManager.get_actor_id()!!.toInt(),
            "logout_session",
            11,
            "User Logged out",
            "",
            ""
        )

        AppFlyerEvents.logout(
            requireActivity(),
            "af_app_logout",
            "User Logged out"
        )

        // The activity is finished right after starting login, so back navigation does not return
        // to this screen.
        requireActivity().startActivity(Intent(activity, Tunnel_Login_Activity::class.java))

        requireActivity().finish()

    }

    /**
     * Removes the fragment without a back-stack entry and hides the container.
     */
    fun removeFragment(fragment: Fragment) {
        childFragmentManager
            .beginTransaction()

            .remove(fragment)
            .commit()


        container.visibility = View.GONE
    }

    /**
     * When App.connection_status is 2, a dialog with the m_disconnect_first text appears and the
     * server list is not opened.
     */
    override fun onServerListClicked() {

        if (App.connection_status == 2) {
            android.app.AlertDialog.Builder(activity)
                .setMessage(getString(R.string.m_disconnect_first))
                .setNegativeButton(getString(R.string.dismiss)) { dialog, which -> dialog.dismiss() }
                .create().show()
            return
        }

        setFragment(ServerFragment())
    }

    /**
     * A null server resets the label to "Select Server" and clears the flag with resource 0. Any
     * exception, such as views not yet present, is dropped.
     */
    override fun setServerDetails(server: Server?) {

        try {
            if (server != null) {

                tvServer.text = (server.name)
                Picasso.get().load(server.flag).into(ivCountry)
            } else {
                tvServer.text = ("Select Server")
                ivCountry.setImageResource(0)
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Only a non-null country replaces tvLocation. The package label always comes from the
     * session, and exceptions are dropped.
     */
    override fun setIpInViews(ipInfo: IpInfo) {
        try {
            if ((ipInfo.getCountry()) != null) {
                tvLocation.text = (ipInfo.getCountry())
            }
            ipInfo.getIpAddress()
            tvPackage.text = sessionManager.GetPackage()

        } catch (e: Exception) {
        }

    }

    /**
     * Has no body, so the call at the end of toggleConnectButtonState(false) changes nothing.
     */
    override fun setSmartConnectVisibility(visibility: Int) {
    }

    /**
     * While connected, the location shows the stored server's country. A null stored server throws
     * at !!, which the catch drops, leaving the text unchanged.
     */
    override fun setIpInViews() {
        try {

            if ((activity as HomeActivity).isVPNConnected()) {
                tvLocation.text = (sessionManager.getServerObject()!!.country)
            }


        } catch (e: Exception) {
        }
    }

    /**
     * Every view lookup here uses requireView(), which throws once the view is gone. The
     * surrounding catch drops that and any other exception, so a late state callback leaves the
     * screen untouched.
     */
    override fun toggleConnectButtonState(isConnected: Boolean) {
        try {

            if (isConnected) {

                // toggleConnectRippleState(false) runs first: its idle branch, or its connecting
                // branch when from_server is set, including the trial and timer checks. The
                // visibility lines below then override the layouts it chose, so the connected
                // layout wins.
                toggleConnectRippleState(false)

                requireView().findViewById<RippleBackground>(R.id.content).stopRippleAnimation()
                requireView().findViewById<TextView>(R.id.txt_proto).text = (sessionManager.gettunnelprotocol())
                MobileAds.initialize(requireActivity()) {}
//                Image Setter of Changing Connect Button Display Connected Button
                requireView().findViewById<ImageView>(R.id.ivConnect).setImageResource(R.drawable.connected)
//                Image Setter of Changing Connect Button Display Layouts Setter
                toggleConnectRippleState(false)
                requireView().findViewById<TextView>(R.id.sec_txt).text = "You are Connected!"
                requireView().findViewById<TextView>(R.id.sec_dis_txt).text = "Connected"
                // The connected layout replaces both the idle and connecting layouts, and the
                // speed-test icon is hidden while connected.
                requireView().findViewById<LinearLayout>(R.id.third_connect_layout).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.first_connect_layout).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.second_connect_layout).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.speed_test).visibility =
                    View.GONE


                starttime = System.currentTimeMillis()

                // The work in this block runs once per fresh connection. Example: value_connect 1
                // leads to analytics, the timer start and vibration, then 2; a repeated connected
                // callback skips all of it.
                if (value_connect == 1) {

                    var jsonObject = JSONObject(sessionManager.getserverobject())


                    AppFlyerEvents.server_connected(
                        requireActivity(),
                        "af_app_server_connect",
                        "Server_Connected",
                        jsonObject.getJSONObject("nameValuePairs").getString("name"),
                        jsonObject.getJSONObject("nameValuePairs").getString("ip_address")
                    )

                    Constants.User_view(
                        requireActivity(),
                        "user_devices",
                        "home_screen",
                        sessionManager.get_actor_id()!!.toInt(),
                        "server_connected",
                        7,
                        jsonObject.getJSONObject("nameValuePairs").getString("name") + " Server Connected ",
                        "",
                        jsonObject.getJSONObject("nameValuePairs").getString("id")
                    )

                    // The timer service is started only when it is not already running and the
                    // fragment still has an activity.
                    if (!TimerBroadcast.isRunning()) {
                        if (activity != null) {
                            requireActivity().startService(
                                Intent(
                                    requireActivity(),
                                    TimerBroadcast::class.java
                                )
                            )
                        }
                    }
                    // The flags are updated before the vibration so that a throw from the vibrator
                    // lookup, caught below, cannot repeat the analytics.
                    value_connect = 2

                    from_server = false
                    // A 200 ms vibration; API 26 and later use VibrationEffect, earlier versions
                    // use the deprecated duration call.
                    val vibrator = (activity!!.getSystemService(Context.VIBRATOR_SERVICE)) as Vibrator?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator!!.vibrate(
                            VibrationEffect.createOneShot(
                                200,
                                VibrationEffect.DEFAULT_AMPLITUDE
                            )
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator!!.vibrate(200)
                    }
                }
                // Free users see the interstitial from preloadConnectInterstitial() once per
                // fragment instance. adshow goes from 1 to 2 after the first show, and nothing
                // shown here sets it back.
                if (!sessionManager.getSubscription()) {
                    if (adshow == 1 && minterstitialAd != null) {
                        minterstitialAd!!.show(requireActivity())

                        Constants.User_view(
                            context,
                            "user_devices",
                            "ad_load_success",
                            sessionManager.get_actor_id()!!.toInt(),
                            "ad_load_success",
                            24,
                            "Ad Loaded and Viewed Successfully!",
                            "",
                            ""
                        )
                        adshow = 2

                    }
                }

                // Restores the background that matches the last expand toggle.
                if (parent_expand == 0) {
                    parent_layout.setBackgroundResource(R.drawable.connectedback)
                } else {
                    parent_layout.setBackgroundResource(R.drawable.expanded)
                }

                // Refreshes the location text now that the VPN reports connected.
                setIpInViews()
            } else {
                // The not-connected state resets the connect image and shows the first layout. Its
                // inner toggleConnectRippleState(false) may first show the connecting layout when
                // from_server is set, but the visibility lines here then replace it.
                requireView().findViewById<RippleBackground>(R.id.content).stopRippleAnimation()
                toggleConnectRippleState(false)
                MobileAds.initialize(requireActivity()) {}
                requireView().findViewById<ImageView>(R.id.ivConnect)
                    .setImageResource(R.drawable.connecting)
                parent_layout.setBackgroundResource(R.drawable.dashboard)
                requireView().findViewById<LinearLayout>(R.id.third_connect_layout).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.second_connect_layout).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.first_connect_layout).visibility =
                    View.VISIBLE
                setSmartConnectVisibility(View.GONE)

            }
        } catch (e: Exception) {
        }
    }

    /**
     * true shows the connecting look; false shows the idle look unless from_server is set.
     * Exceptions are dropped like in toggleConnectButtonState.
     */
    override fun toggleConnectRippleState(state: Boolean) {

        try {

            if (state) {
                // Connecting closes any open ad-offer dialog from the connect button.
                ConnectalertDialog?.dismiss()
                MobileAds.initialize(requireActivity()) {}
                requireView().findViewById<TextView>(R.id.txt).text = "Connecting... Please Wait"
                requireView().findViewById<TextView>(R.id.dis_txt).text = "Connecting..."
                requireView().findViewById<RippleBackground>(R.id.content).startRippleAnimation()
                requireView().findViewById<LinearLayout>(R.id.second_connect_layout).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.first_connect_layout).visibility =
                    View.GONE

                requireView().findViewById<RelativeLayout>(R.id.parent_layout)
                    .setBackgroundResource(R.drawable.home)

                requireView().findViewById<ProgressBar>(R.id.connectingProgress).visibility =
                    View.GONE

                requireView().findViewById<ImageView>(R.id.speed_test).visibility = View.GONE
                // When connecting starts without a network and mService exists, the tunnel is
                // dropped at once with a toast.
                if (!Common.isNetworkAvailable(requireContext())) {
                    if (VpnProfileControlActivity.mService != null) {
                        VpnProfileControlActivity.mService.disconnect()
                        Toast.makeText(
                            requireActivity(),
                            " You have no active internet connection ",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            } else {
                // The ripple stops before the branch, so it also stops when from_server turns this
                // request into the connecting branch, which starts it again.
                requireView().findViewById<RippleBackground>(R.id.content).stopRippleAnimation()
                // The recursive call passes true and never reaches this branch again, so the
                // recursion stops after one level.
                if (from_server) {
                    toggleConnectRippleState(true)
                } else {
                    MobileAds.initialize(requireActivity()) {}
                    requireView().findViewById<TextView>(R.id.txt).text = "Hi! I am Jimmy"
                    requireView().findViewById<TextView>(R.id.dis_txt).text = "Disconnected"
                    requireView().findViewById<LinearLayout>(R.id.second_connect_layout).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.first_connect_layout).visibility =
                        View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.parent_layout)
                        .setBackgroundResource(R.drawable.dashboard)

                    requireView().findViewById<LinearLayout>(R.id.third_connect_layout).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.forth_connect_layout).visibility =
                        View.GONE
                    requireView().findViewById<ProgressBar>(R.id.connectingProgress).visibility =
                        View.GONE


                    // A trial value of "1" from a watched ad becomes "2" here, once, with a toast
                    // that the trial minutes are used up; it also sets disconnected to 1 so the
                    // reset below runs.
                    if(sessionManager.getvaluetrial().equals("1")){

                        disconnected = 1

                        sessionManager.setvaluetrial("2")


                        Toast.makeText(
                            requireActivity(),
                            "Your ${sessionManager.get_trial_min()} are over to earn more click on connect button and watch ad!",
                            Toast.LENGTH_SHORT
                        ).show()

                    }
                    // Runs once per disconnect. The timer parts restart at 0 h 0 min 1 s,
                    // value_connect goes back to 1 for the next fresh connection, and disconnected
                    // becomes 2 so further idle requests skip this.
                    if (disconnected == 1) {

                        sec = 1
                        min = 0
                        hr = 0


                        value_connect = 1
                        disconnected = 2

                    }
                    sessionManager.getSubscription()


                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Only byteIn and byteOut reach views; duration and lastPacketReceive are accepted but not
     * displayed.
     */
    fun updateConnectionStatus(
        duration: String,
        lastPacketReceive: String,
        byteIn: String,
        byteOut: String
    ) {
        requireView().findViewById<TextView>(R.id.down_speed).text = byteIn
        requireView().findViewById<TextView>(R.id.up_speed).text = byteOut
    }



    /**
     * Fills both timer labels and both pairs of traffic labels from the extras sent with the
     * "BroadcastService" action; requireView() throws if this arrives after the view is gone.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {


            val time = intent.getStringExtra("time")
            val downloaded = intent.getStringExtra("downloaded")
            val uploaded = intent.getStringExtra("uploaded")
            val speed = intent.getStringExtra("speed")



            requireView().findViewById<TextView>(R.id.timer).text =
                time

            requireView().findViewById<TextView>(R.id.first_timer).text =
                time

            requireView().findViewById<TextView>(R.id.down_speed).text = downloaded
            requireView().findViewById<TextView>(R.id.up_speed).text = uploaded
            requireView().findViewById<TextView>(R.id.down_speed_forth).text = downloaded
            requireView().findViewById<TextView>(R.id.up_speed_forth).text = uploaded

            // The speed text gets "Mbs" appended without a space, so "12.5" is shown as "12.5Mbs".
            requireView().findViewById<TextView>(R.id.speed_conn).text = "$speed" + "Mbs"



        }
    }

    /**
     * Divides by 1024 for each step and formats the largest unit above 1 with two decimals,
     * without a unit label. Example: 1536.0 gives kb 1.5 and mb below 1, so the result is "1.50".
     */
    fun formatFileSize(size: Double): String { // Size in bytes
        var bytes = size
        val kb = bytes / 1024f
        val mb = kb / 1024f
        val gb = mb / 1024f
        val tb = gb / 1024f
        val format = DecimalFormat("0.00")
        // Checks run from the largest unit down, so 3221225472.0 reaches gb 3.0 and returns
        // "3.00"; 512.0 stays below 1 KB and returns "512.00".
        return if (tb > 1) {
            format.format(tb)
        } else if (gb > 1) {
            format.format(gb)
        } else if (mb > 1) {
            format.format(mb)
        } else if (kb > 1) {
            format.format(kb)
        } else {
            format.format(bytes)
        }
    }



    /**
     * packageManager!! throws while the field is null. The list is created only on first use, and
     * the method is synchronized with the other list methods on this fragment instance.
     */
    @Synchronized
    private fun loadAllAppsIntoAppDataUsageList() {
        if (appDataUsageList == null) {
            appDataUsageList = ArrayList()
        }
        val infos =
            packageManager!!.getInstalledApplications(0)
        for (info in infos) {
            addAppToAppDataUsageList(info)
        }
    }

    /**
     * getApplicationLabel returns a CharSequence; the cast throws ClassCastException when the
     * label is not a plain String.
     */
    @Synchronized
    private fun addAppToAppDataUsageList(app: ApplicationInfo) {
        val appName = packageManager!!.getApplicationLabel(app) as String
        val uid = app.uid
        AppDataUsage(appName, uid)
    }


    /**
     * Returns the app with the highest transfer rate, in parentheses. An empty list, or all rates
     * at 0 or below, yields "(...)". Ties keep the first app found.
     */
    @Synchronized
    private fun getActiveAppWithTrafficApi(): String {
        // appDataUsageList!! throws while the list is null, which holds until
        // loadAllAppsIntoAppDataUsageList has run.
        var currentRate = 0L
        var mostActiveAppName = ""
        var mostActiveApp: String
        for (app in appDataUsageList!!) {
            val transferRate = app.transferRate
            if (transferRate > currentRate) {
                currentRate = transferRate
                mostActiveAppName = app.appName
            }
        }
        mostActiveApp = mostActiveAppName
        if (mostActiveAppName == "") {
            mostActiveApp = "(...)"
        } else {
            mostActiveApp = "($mostActiveAppName)"
        }
        return mostActiveApp
    }

    private fun getUnitConverter(unitMeasurement: String): UnitConverter {
        var converter : UnitConverter

        // Units with lowercase "b" are bits, so the byte rate is multiplied by 8 and divided by a
        // decimal power; uppercase "B" keeps bytes. Example: 125000 bytes per second gives 1.0
        // under "Mbps" and 0.125 under "MBps".
        if (unitMeasurement == "bps") {
            converter = UnitConverter { rateInBytesPerSecond -> rateInBytesPerSecond * 8.0 }
        } else if (unitMeasurement == "Kbps") {
            converter = UnitConverter { rateInBytesPerSecond -> (rateInBytesPerSecond * 8.0) / 1000.0 }
        } else if (unitMeasurement == "Mbps") {
            converter = UnitConverter { rateInBytesPerSecond -> (rateInBytesPerSecond * 8.0) / 1000000.0 }
        } else if (unitMeasurement == "Gbps") {
            converter =
                UnitConverter { rateInBytesPerSecond -> (rateInBytesPerSecond * 8.0) / 1000000000.0 }
        } else if (unitMeasurement == "Bps") {
            converter = UnitConverter { rateInBytesPerSecond -> rateInBytesPerSecond }
        } else if (unitMeasurement == "KBps") {
            converter = UnitConverter { rateInBytesPerSecond -> rateInBytesPerSecond / 1000.0 }
        } else if (unitMeasurement == "MBps") {
            converter = UnitConverter { rateInBytesPerSecond -> rateInBytesPerSecond / 1000000.0 }
        } else if (unitMeasurement == "GBps") {
            converter =
                UnitConverter { rateInBytesPerSecond -> rateInBytesPerSecond / 1000000000.0 }
        } else {
            // Unknown units fall back to Mbps
            converter = UnitConverter { rateInBytesPerSecond -> (rateInBytesPerSecond * 8.0) / 1000000.0 }
        }

        return converter

    }

    /**
     * Called from init() for non-subscribers. It stores the loaded ad in minterstitialAd for the
     * one-time show in toggleConnectButtonState(true); a failed load leaves the field unchanged.
     */
    fun preloadConnectInterstitial() {
        MobileAds.initialize(requireActivity()) {}
        val request = AdRequest.Builder().build()
        InterstitialAd.load(requireActivity(), getString(R.string.inter_admob_id), request,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    minterstitialAd = interstitialAd

                    minterstitialAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdClicked() {
                            // Called when a click is recorded for an ad.
                        }

                        override fun onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            // Called when ad fails to show.

                        }

                        override fun onAdImpression() {
                            // Called when an impression is recorded for an ad.
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Called when ad is shown.

                        }
                    })
                    super.onAdLoaded(interstitialAd)
                }
            })
    }

    /**
     * Removes the receiver registered on each onResume; requireActivity() throws if the fragment
     * has already lost its activity.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)

        super.onDestroy()

    }


        /**
         * Sends the session token as a bearer header together with the server id; the response is
         * converted to JSON and not kept.
         */
        fun send_journey(server_id: Int) {

        Api.getClient().serverLog("Bearer ${sessionManager.gettunneltoken()}",server_id).enqueue(object :
            Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                try {
                    val body = response.body()
                    // A null body is routed to onFailure with an HttpException built from the
                    // response, so HTTP errors end in the same log call.
                    if (body == null) { onFailure(call, HttpException(response)); return }
                    JSONObject(Gson().toJson(body))

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                Log.e(tag, "failure: " + t.message)
            }
        })

    }


    /**
     * Fetches a server when none is stored, fills every server view from response.data, and saves
     * that object as the stored server.
     */
    fun getshuffle() {

        Api.getClient().get_shuffle().enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The answer may come after the user has left the Home tab.
                view ?: return
                try {
                    // The server row is shown before parsing, so it stays visible even when
                    // parsing later fails.
                    if (requireView().findViewById<LinearLayout>(R.id.selectedserver) != null) {
                        requireView().findViewById<LinearLayout>(R.id.selectedserver).visibility = View.VISIBLE

                    }
                    requireView().findViewById<TextView>(R.id.txt_connect_recent).text = "Quick Connect"



                    val body = response.body()
                    // A null body, for example on an HTTP error status, goes to onFailure, which
                    // makes the row clickable and toasts the error.
                    if (body == null) { onFailure(call, HttpException(response)); return }
                    // body.string() consumes the response stream, so the body can be read only
                    // once.
                    var jsonObject = JSONObject(body.string())

                    requireView().findViewById<CardView>(R.id.img_card).visibility = View.VISIBLE


                    // The fetched address is saved in the session first and then read back into
                    // both address labels.
                    sessionManager.setipaddress(jsonObject.getJSONObject("response").getJSONObject("data").getString("ip_address"))
                    requireView().findViewById<TextView>(R.id.txt_ip).text = sessionManager.getipaddress()
                    requireView().findViewById<TextView>(R.id.txt_ip_forth).text = sessionManager.getipaddress()

                    Glide.with(requireActivity())
                        .load("https://admin.vpnapp.example/storage/uploads/flag/" + jsonObject.getJSONObject("response").getJSONObject("data").getString("flag_icon").replace("\"", ""))
                        .into(requireView().findViewById<ImageView>(R.id.flag))


                    // Saving the data object makes later init() runs take the stored-server branch
                    // and skip this fetch.
                    sessionManager.setserverobject(jsonObject.getJSONObject("response").getJSONObject("data"))


                    requireView().findViewById<TextView>(R.id.servername).text = (jsonObject.getJSONObject("response").getJSONObject("data").getString("name"))
                    requireView().findViewById<TextView>(R.id.servername2).text =
                        (jsonObject.getJSONObject("response").getJSONObject("data").getString("name"))

                    // is_premium 0 shows the free badge; any other number shows the rank badge, as
                    // for the stored server.
                    if(jsonObject.getJSONObject("response").getJSONObject("data").getInt("is_premium") == 0)
                    requireView().findViewById<ImageView>(R.id.rank).setImageDrawable(activity!!.getDrawable(R.drawable.free))
                        else
                    requireView().findViewById<ImageView>(R.id.rank).setImageDrawable(activity!!.getDrawable(R.drawable.rank))


                    requireView().findViewById<TextView>(R.id.server_name_connecting).text =
                        (jsonObject.getJSONObject("response").getJSONObject("data").getString("name"))
                    requireView().findViewById<TextView>(R.id.servername_connecting).text =
                        (jsonObject.getJSONObject("response").getJSONObject("data").getString("name"))

                    Glide.with(requireContext())
                        .load("https://admin.vpnapp.example/storage/uploads/flag/" + jsonObject.getJSONObject("response").getJSONObject("data").getString("flag_icon").replace("\"", ""))
                        .into(requireView().findViewById<ImageView>(R.id.flag_connecting))
                    Glide.with(requireContext())
                        .load("https://admin.vpnapp.example/storage/uploads/flag/" + jsonObject.getJSONObject("response").getJSONObject("data").getString("flag_icon").replace("\"", ""))
                        .into(requireView().findViewById<ImageView>(R.id.flag2))
                    Glide.with(requireContext())
                        .load("https://admin.vpnapp.example/storage/uploads/flag/" + jsonObject.getJSONObject("response").getJSONObject("data").getString("flag_icon").replace("\"", ""))
                        .into(requireView().findViewById<CircleImageView>(R.id.server_img_connecting))




                } catch (e: JSONException) {
                    // On malformed JSON the row is made visible and clickable so the user can
                    // still pick a server by hand; views set before the throw keep their new
                    // values.
                    if (requireView().findViewById<LinearLayout>(R.id.selectedserver) != null) {
                        requireView().findViewById<LinearLayout>(R.id.selectedserver).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.selectedserver).isClickable = true
                    }

                    e.printStackTrace()
                }
            }

            // Checks the view first because the failure may arrive after the user has left the
            // Home tab; the toast shows the throwable's text.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                view ?: return
                if (requireView().findViewById<LinearLayout>(R.id.selectedserver) != null) {
                    requireView().findViewById<LinearLayout>(R.id.selectedserver).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.selectedserver).isClickable = true
                }

                Toast.makeText(activity!!, t.toString(), Toast.LENGTH_SHORT).show()
            }
        })

    }

    /**
     * Reads the four status extras with fixed defaults, "00:00:00", "0" and a single space for
     * each byte count, and passes them on to updateConnectionStatus.
     */
    inner class IkevConnectionStatesReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                // intent is nullable here, so each extra falls back to its default through the
                // safe call and the elvis operator.
                var duration = intent?.getStringExtra("duration") ?: "00:00:00"
                var lastPacketReceive = intent?.getStringExtra("lastPacketReceive") ?: "0"
                var byteIn = intent?.getStringExtra("byteIn") ?: " "
                var byteOut = intent?.getStringExtra("byteOut") ?: " "

                updateConnectionStatus(
                    duration = duration,
                    lastPacketReceive = lastPacketReceive,
                    byteIn = byteIn,
                    byteOut = byteOut
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * TV devices get landscape, everything else portrait, based on isTV().
     */
    fun SetOrientation() {
        if (isTV()) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Compares the current UI mode type from UiModeManager with UI_MODE_TYPE_TELEVISION.
     */
    fun isTV(): Boolean {
        val uiModeManager = requireActivity().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
    }


}
