/*
 * Drives the home screen of a VPN client hosted by Tunnel_TvHomeActivity. It fills the server
 * card, side navigation and connect button, then swaps the disconnected, connecting and connected
 * views as the activity reports state through the HomeActivityActionsListener callbacks that init
 * registers. Time-limited trial users pass through Google Mobile Ads interstitials before a
 * connection starts, using three separately held ad objects and trial values read from
 * SessionManager. Integer flags (value_connect, disconnected, adshow) and from_server are shared
 * by init's click handlers, the ad callbacks and the two toggle methods, so one-time connect work
 * and ad display do not repeat. While resumed, a local "BroadcastService" broadcast feeds the
 * timer and traffic texts, and getshuffle fills the server card from the network when no server is
 * saved.
 */
package com.valtavo.iprovpn.ui.fragment.homeFragments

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
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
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
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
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
import com.valtavo.iprovpn.ui.activity.ServerList_Activity
import com.valtavo.iprovpn.ui.activity.Terms_and_Conditions_Activity
import com.valtavo.iprovpn.ui.activity.Tunnel_Land_Faq
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity
import com.valtavo.iprovpn.ui.activity.Tunnel_Need_Help_Inside
import com.valtavo.iprovpn.ui.activity.Tunnel_Notification_Land
import com.valtavo.iprovpn.ui.activity.Tunnel_Settings_Activity
import com.valtavo.iprovpn.ui.activity.Tunnel_Speed_Test
import com.valtavo.iprovpn.ui.activity.Tunnel_TvHomeActivity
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

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject
import org.strongswan.android.ui.VpnProfileControlActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the home activity's action listener, so once init assigns this instance as
 * homeActivityActionsListener, connection changes reach toggleConnectButtonState,
 * toggleConnectRippleState, setIpInViews and setServerDetails. Nearly every view access goes
 * through requireView(), which throws IllegalStateException when the fragment has no view. The
 * callbacks that can arrive late wrap their work in try/catch or check view first.
 */
class TvHomeFragment : Fragment(), Tunnel_TvHomeActivity.HomeActivityActionsListener {
    private val TAG = "ttt HomeFragment"

    public var GameID = "YOUR_UNITY_GAME_ID";
    var ADID = "Rewarded_Android";
    val connected_br = 1;
    var free_server_ads = 1;
    var ads_add_min = 1;
    lateinit var sessionManager: SessionManager
    var value = false;
    private var start: Long = 0
    private var totalSecondsSinceNotificaitonTimeUpdated = 0.0
    private val mStartRX: Long = 0
    private val mStartTX: Long = 0
    private var previousBytesReceivedSinceBoot: Long = 0
    private var previousBytesSentSinceBoot: Long = 0
    private var unitMeasurement: String? = null
    private var converter: UnitConverter? = null
    /**
     * Created on the first loadAllAppsIntoAppDataUsageList call and then reused.
     * getActiveAppWithTrafficApi dereferences it with !!, so it throws NullPointerException if
     * called before the list has been created.
     */
    private var appDataUsageList: MutableList<AppDataUsage>? = null
    private var packageManager: PackageManager? = null
    private var ikevConnectionStatesReceiver: IkevConnectionStatesReceiver? = null
    private var ipInfo: IpInfo = IpInfo()
    var receiver: BroadcastReceiver? = null;
    /**
     * Interstitial preloaded by preloadConnectInterstitial for non-subscribers.
     * toggleConnectButtonState shows it on the first connected state while adshow is 1. Its
     * full-screen callback sets it back to null on dismissal or show failure, because an
     * interstitial object is shown once.
     */
    var minterstitialAd: InterstitialAd? = null;
    /**
     * Ad behind the "Watch Ad" button of the extend-time dialogs built in init and in the connect
     * button handler. It is assigned when the load finishes, and each button press checks it at
     * click time, so a press before the load completes only produces a toast.
     */
    var minterstitialAd2: InterstitialAd? = null
    /**
     * Interstitial for the trial path where gettriallimit() is 2 or less. It is shown after a
     * fixed delay on the server-switch path, or at once by the connect button. Dismissal or show
     * failure sets it to null. An ad that finished loading after the delay expired stays here and
     * can be shown by the next connect tap.
     */
    var minterstitialAdlimitrial: InterstitialAd? = null;
    private val mHandler: Handler = Handler()
    private var h2: Handler = Handler();
    /**
     * Set to System.currentTimeMillis() each time toggleConnectButtonState receives a connected
     * state, including repeats while value_connect is already 2.
     */
    var starttime: Long = 0;
    var vpnTime = "";
    /**
     * One-shot gate for the connected state. At 1, the next toggleConnectButtonState(true) sends
     * connect analytics, starts TimerBroadcast, vibrates and sets it to 2. The disconnect reset in
     * toggleConnectRippleState and the server-switch path set it back to 1.
     */
    var value_connect = 1;
    /**
     * Arms the disconnect reset. While it is 1, the next toggleConnectRippleState(false) that is
     * not from a server switch sets sec, min, hr and value_connect, then stores 2, so later
     * disconnected callbacks skip the reset. Connect paths and the trial-expiry branch store 1
     * again.
     */
    var disconnected = 1;
    /**
     * Permits one display of the preloaded connect interstitial. At 1, toggleConnectButtonState
     * shows minterstitialAd if it has loaded, then stores 2. The ad's own show and dismiss
     * callbacks also store 2. Watching the extend-time ad from the connect dialog stores 1 again.
     */
    var adshow = 1;
    var dis_adshow = 1;


    private var totalSecondsSinceLastPackageRefresh = 0.0
    /**
     * Counters that the disconnect branch of toggleConnectRippleState resets to hr 0, min 0, sec 1
     * whenever it consumes disconnected == 1.
     */
    var hr: Int = 0
    var min: Int = 0
    var sec: Int = 0
    var TestMode = false;
    var ReRouteCounter: Int = 0;
    /**
     * 0 while the connected card is collapsed and 1 while expanded. The details_connected click
     * handlers change it, and toggleConnectButtonState reads it to choose between the
     * connectedback and expanded backgrounds, so a state refresh keeps the user's choice.
     */
    var parent_expand = 0;

    /**
     * Kept in a field, not a local, so toggleConnectRippleState(true) can dismiss the
     * connect-button dialog as soon as connecting starts. The dialog is not cancelable, so without
     * that dismissal it would stay over the connecting view.
     */
    var ConnectalertDialog: AlertDialog? = null

    var AdjsonObject: JSONObject? = null
    var iUnityAdsShowListener: IUnityAdsShowListener? = null
    /**
     * One slider adapter, created in init, shared by every extend-time dialog. Each dialog calls
     * renewItems with the same two images, titles and descriptions before attaching it, which
     * replaces whatever the previous dialog left in it.
     */
    private var adapter: SliderAdapterExample? = null




    /**
     * Receives the timer and traffic updates posted under the "BroadcastService" action. It is
     * registered only between onResume and onPause, which keeps requireView() from running while
     * the fragment has no view.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val time = intent.getStringExtra("time");
            val uploaded = intent.getStringExtra("uploaded");
            val downloaded = intent.getStringExtra("downloaded");
            val speed = intent.getStringExtra("speed");
            // Times and speeds come as preformatted strings in the "BroadcastService" intent.
            requireView().findViewById<TextView>(R.id.timer).text = time;
            requireView().findViewById<TextView>(R.id.first_timer).text = time;
            // Each traffic value is written twice, once to the collapsed card views and once to
            // the "_forth" views of the expanded card, so both cards stay current whichever one
            // parent_expand has made visible.
            requireView().findViewById<TextView>(R.id.down_speed).text = downloaded;
            requireView().findViewById<TextView>(R.id.up_speed).text = uploaded;
            requireView().findViewById<TextView>(R.id.down_speed_forth).text = downloaded;
            requireView().findViewById<TextView>(R.id.up_speed_forth).text = uploaded;
            // The speed extra arrives as a bare number and gets a unit suffix here. If the extra
            // is absent, string concatenation turns the null into the text "null" followed by the
            // suffix.
            requireView().findViewById<TextView>(R.id.speed_conn).text = speed + "Mbs";
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Passing true would attach the view twice.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init runs here and not in onCreateView, because it looks up views with requireView(),
        // which throws until onCreateView has returned a view.
        init()
    }


    override fun onResume() {


        // The receiver is registered on every resume and removed on every pause, so its
        // callback's requireView() runs only while the view is shown.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(
            broadcastReceiver, IntentFilter(
                "BroadcastService"
            )
        )


        super.onResume()
    }

    override fun onPause() {
        // Mirrors the registration in onResume, so at most one registration of broadcastReceiver
        // is active at a time.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiver)
        super.onPause()
    }

    var server: Server? = null;
    var save_received_value: Double = 0.0;
    var save_sent_value: Double = 0.0;
    /**
     * Set to true when a connection is started from a server switch. While it is true,
     * toggleConnectRippleState(false) shows the connecting views instead of the disconnected ones,
     * which covers the teardown of the old tunnel. The first connected state (value_connect == 1)
     * clears it.
     */
    var from_server = false;




    /**
     * Builds the whole screen on each view creation. In order, it creates helpers, registers this
     * fragment with the activity, handles a pending server switch, fills the server card from the
     * saved server or from getshuffle, sets login-dependent navigation, preloads an ad for
     * non-subscribers, wires every click handler, and resets the VPN state when not connected.
     * sessionManager and pd must be assigned before the server-switch block, because that block
     * reads both.
     */
    private fun init() {

        adapter = SliderAdapterExample(context)

        // The version text is a literal. It is not read from the package info, so it changes only
        // when this string is edited.
        requireView().findViewById<TextView>(R.id.version).text =
            "Version : " + "4.0.5"

        dialogBoxes = DialogsBox()
        // Created before the server-switch block, because that block shows this dialog while an
        // interstitial loads. The cast-free activity!! throws if init ever runs while the fragment
        // is detached.
        pd  = ProgressDialog(activity!!);

        requireView().findViewById<ImageView>(R.id.speed_test).setOnClickListener(
            View.OnClickListener {
                startActivity(Intent(activity as Tunnel_TvHomeActivity, Tunnel_Speed_Test::class.java))
            })

        requireView().findViewById<TextView>(R.id.logout).setOnClickListener(View.OnClickListener {
            showExitPopup(activity!!)
        })
        (activity as Tunnel_TvHomeActivity).homeActivityActionsListener = this
        // sessionManager is lateinit. Any member that reads it before this line runs, for example
        // a click handler installed earlier, would throw UninitializedPropertyAccessException.
        sessionManager = SessionManager(context)


        val intent = activity!!.intent;
        // The extra is compared as text. When "server" is absent, getStringExtra returns null and
        // toString() on that null gives "null", which is not equal to "server", so isServerSwitch
        // is false. Only an extra whose value is exactly "server" starts a switch.
        val isServerSwitch = (intent.getStringExtra("server") as String?).toString() == "server"

        if(isServerSwitch){
            // Removing the extra from the activity's intent means a later init in the same
            // activity, such as after the view is recreated, reads it as absent and does not
            // repeat the switch.
            intent.removeExtra("server")
            // The running session timer is stopped before the old tunnel is torn down, and the
            // connected branch of toggleConnectButtonState starts a new TimerBroadcast when the
            // new connection comes up.
            if (TimerBroadcast.isRunning()){
                activity!!.stopService(Intent(activity!!, TimerBroadcast::class.java));
            }
            // The switch logic splits on whether the static strongSwan service reference is set.
            // When it is set, a connected tunnel is disconnected first and the watch-ad and trial
            // paths reconnect afterwards. When it is null, the else branch below runs the same ad
            // gating, but only some of its callbacks reconnect.
            if (VpnProfileControlActivity.mService != null) {
                if ((activity as Tunnel_TvHomeActivity).isVPNConnected()) {
                    VpnProfileControlActivity.mService.disconnect();
                }
                // Only a "time" trial is gated by ads. A trial limit above 2 shows the extend-time
                // dialog, where the user picks an ad or billing. A limit of 2 or less shows a
                // progress dialog and then an interstitial after 5 seconds. Any other trial value
                // reconnects 500 ms later without ads.
                if(sessionManager.getTrial().equals("time")){
                    if(sessionManager.gettriallimit()>2){
                        // The initialization callback is empty, and the ad load below is started
                        // at once without waiting for it.
                        MobileAds.initialize(activity!!) { initializationStatus: InitializationStatus? -> }
                        val request = AdRequest.Builder().build()

                        val builder = AlertDialog.Builder(activity!!)


                        val dialogView = LayoutInflater.from(activity!!)
                            .inflate(R.layout.extend_time_layout, null)
                        // The button label embeds the trial minutes from the session, for example
                        // "Watch Ad-get free VPN (30 mins)" when get_trial_min() returns 30.
                        // Underlining is applied through the text paint, not through a span.
                        dialogView.findViewById<Button>(R.id.watch_ad).setText("Watch Ad-get free VPN (" + sessionManager.get_trial_min() + " mins)")
                        dialogView.findViewById<Button>(R.id.watch_ad).paint.isUnderlineText = true

                        var title = arrayOf<String?>("Tired of \n watching ads?", "Tired of \n watching ads?")
                        var desc = arrayOf<String?>(
                            "Subscribe to enjoy an-ad free experience",
                            "Subscribe to enjoy an-ad free experience"
                        )
                        var images = intArrayOf(R.drawable.watch_ad, R.drawable.sec_watch_ad)
                        // The arrays hold two entries each, and the images, titles and
                        // descriptions are matched by index inside the adapter, so the three
                        // arrays must keep the same length.
                        adapter!!.renewItems(images, title, desc);


                        val sliderView = dialogView.findViewById<SliderView>(R.id.sliderView)
                        // The slider is looked up once into sliderView and then again for each
                        // setting. Every lookup returns the same view in dialogView, so all
                        // settings apply to the adapter attached here.
                        sliderView.setSliderAdapter(adapter!!)
                        dialogView.findViewById<SliderView>(R.id.sliderView)
                            .setIndicatorAnimation(IndicatorAnimationType.WORM)
                        dialogView.findViewById<SliderView>(R.id.sliderView)
                            .setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
                        dialogView.findViewById<SliderView>(R.id.sliderView).autoCycleDirection =
                            SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH
                        dialogView.findViewById<SliderView>(R.id.sliderView)
                            .setIndicatorSelectedColor(Color.WHITE)
                        dialogView.findViewById<SliderView>(R.id.sliderView)
                            .setIndicatorUnselectedColor(Color.GRAY)

                        val alertDialog = builder.create()
                        // Not cancelable, so back and outside taps do nothing. The dialog closes
                        // only through the cancel icon, the update button or the ad's dismissal
                        // callback.
                        alertDialog.setCancelable(false)
                        // The load is asynchronous. minterstitialAd2 stays at its previous value
                        // until onAdLoaded stores the new ad, so the watch_ad button may show an
                        // older ad object or report that nothing has loaded yet.
                        InterstitialAd.load(
                            activity!!,
                            getString(R.string.inter_admob_id),
                            request,
                            object : InterstitialAdLoadCallback() {


                                override fun onAdFailedToLoad(loadAdError: LoadAdError) {

                                    super.onAdFailedToLoad(loadAdError)
                                    // A failed load is reported through Constants.User_view, with
                                    // the LoadAdError text as one argument. No retry is made, so
                                    // the watch_ad button keeps showing its "not load yet" toast
                                    // for this dialog.
                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "error_load_ad",
                                        sessionManager.get_actor_id()!!,
                                        "error_load_ad",
                                        24,
                                        "User Logged in & comes from server screen while connected to another server! ",
                                        loadAdError.toString(),
                                        ""
                                    );


                                }

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    minterstitialAd2 = interstitialAd;

                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "ad_load_success",
                                        sessionManager.get_actor_id()!!,
                                        "ad_load_success",
                                        24,
                                        "Ad Loaded and Viewed Successfully!",
                                        "",
                                        ""
                                    );

                                    // The full-screen callback is attached in onAdLoaded, before
                                    // any show() call can happen, so every dismissal of this ad
                                    // runs the branch logic below.
                                    minterstitialAd2!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                                        override fun onAdDismissedFullScreenContent() {
                                            // Called when full screen content is dismissed.

                                            if (sessionManager.getLoggedin()) {
                                                // The limit is read again when the ad is dismissed,
                                                // not when the dialog was built. A logged-in user
                                                // with a limit of exactly 2 gets a toast and the
                                                // billing screen one second later. Any other limit
                                                // closes the dialog and reconnects. A user who is
                                                // not logged in only has the dialog closed.
                                                if(sessionManager.gettriallimit() == 2){
                                                    Toast.makeText(activity,"Get Free Account!",Toast.LENGTH_LONG).show()
                                                    alertDialog.dismiss();

                                                    // The billing screen opens one second after the
                                                    // toast and dismissal. The Handler is created
                                                    // without a Looper argument, so it posts to the main
                                                    // thread this callback runs on.
                                                    Handler().postDelayed(object  : Runnable{
                                                        override fun run() {
                                                            startActivity(Intent(activity as Tunnel_TvHomeActivity,BillingActivity::class.java));

                                                        }
                                                    },1000);
                                                }else{
                                                    // Dismissing before onConnectClicked puts the dialog
                                                    // away before the activity starts the new connection
                                                    // and its state callbacks begin changing this
                                                    // fragment's views.
                                                    alertDialog.dismiss();

                                                    (activity as Tunnel_TvHomeActivity).onConnectClicked();
                                                }

                                            } else {
                                                alertDialog.dismiss();

                                            }
                                        }

                                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                            // Called when fullscreen content failed to show.
                                            minterstitialAdlimitrial = null

                                        }

                                        override fun onAdShowedFullScreenContent() {

                                        }
                                    })

                                    super.onAdLoaded(interstitialAd)

                                }
                            })


                        dialogView.findViewById<ImageView>(R.id.bank_dialog_cancel)
                            .setOnClickListener(View.OnClickListener {
                                alertDialog.dismiss()
                            })
                        dialogView.findViewById<Button>(R.id.watch_ad).setOnClickListener(
                            View.OnClickListener {


                                // The null check runs at click time, so a user who waits until
                                // onAdLoaded has run gets the ad, and an early press only produces
                                // a toast.
                                if (minterstitialAd2 != null) {


                                    minterstitialAd2!!.show(activity!!)


                                } else {


                                    Toast.makeText(
                                        activity!!,
                                        "Your Reward is not load yet! Click Again",
                                        Toast.LENGTH_SHORT
                                    ).show()


                                }
                            })

                        // Leaves the ad path entirely. The dialog closes and billing opens without
                        // reconnecting.
                        dialogView.findViewById<Button>(R.id.update).setOnClickListener(
                            View.OnClickListener {
                                alertDialog.dismiss()
                                startActivity(Intent(activity as Tunnel_TvHomeActivity, BillingActivity::class.java))
                            })
                        // setView must come before show(). The window attributes are changed
                        // afterwards so the transparent background and full-size width and height
                        // apply to the window that is actually shown.
                        alertDialog.setView(dialogView)
                        alertDialog.show()
                        alertDialog.window!!
                            .setBackgroundDrawableResource(android.R.color.transparent)
                        // FILL_PARENT is the older name of MATCH_PARENT, so the dialog window
                        // spans the whole screen and the inflated layout supplies its own visible
                        // frame.
                        val lp = alertDialog.window!!.attributes
                        lp.width = WindowManager.LayoutParams.FILL_PARENT
                        lp.height = WindowManager.LayoutParams.FILL_PARENT
                        alertDialog.window!!.attributes = lp
                    }else{
                        // The progress dialog covers the fixed 5-second wait below. It is not
                        // cancelable, so the user cannot dismiss it before the delayed runnable
                        // does.
                        pd!!.setMessage("Loading Ad....");
                        pd!!.show();
                        pd!!.setCancelable(false);
                        MobileAds.initialize(activity!!) { initializationStatus: InitializationStatus? -> }
                        val request = AdRequest.Builder().build()



                        // This path stores its ad in minterstitialAdlimitrial, not
                        // minterstitialAd2. That lets the delayed runnable here, and the connect
                        // button's limited-trial branch, find the same ad.
                        InterstitialAd.load(
                            activity!!, getString(R.string.inter_admob_id), request,
                            object : InterstitialAdLoadCallback() {


                                override fun onAdFailedToLoad(loadAdError: LoadAdError) {

                                    super.onAdFailedToLoad(loadAdError)
                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "error_load_ad",
                                        sessionManager.get_actor_id()!!,
                                        "error_load_ad",
                                        24,
                                        "User not Logged in & comes from server screen while connected to another server! ",
                                        loadAdError.toString(),
                                        ""
                                    );
                                }

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    minterstitialAdlimitrial = interstitialAd;
                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "ad_load_success",
                                        sessionManager.get_actor_id()!!,
                                        "ad_load_success",
                                        24,
                                        "Ad Loaded and Viewed Successfully!",
                                        "",
                                        ""
                                    );

                                    minterstitialAdlimitrial!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                                        override fun onAdDismissedFullScreenContent() {
                                            // Called when full screen content is dismissed.

                                            minterstitialAdlimitrial = null



                                            // Unlike the matching callback in the other branch,
                                            // this one does not reconnect. A logged-in user only
                                            // sees the "Insufficient VPN Time" toast after the ad.
                                            if (sessionManager.getLoggedin()) {
                                                Toast.makeText(
                                                    activity,
                                                    "Insufficient VPN Time",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }

                                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                            // Called when fullscreen content failed to show.
                                            minterstitialAdlimitrial = null

                                        }

                                        override fun onAdShowedFullScreenContent() {

                                        }
                                    })
                                    super.onAdLoaded(interstitialAd)

                                }
                            })
                        // The wait is a fixed 5000 ms and is not tied to the load callback. If the
                        // ad arrives within that time it is shown. Otherwise a toast is shown, and
                        // an ad that arrives later stays in minterstitialAdlimitrial for the
                        // connect button to use.
                        Handler().postDelayed(object : Runnable{
                            override fun run() {

                                if(minterstitialAdlimitrial != null) {
                                    pd!!.dismiss();
                                    minterstitialAdlimitrial!!.show(activity!!);
                                }else{
                                    pd!!.dismiss();
                                    Toast.makeText(
                                        activity!!,
                                        "Your Reward is not load yet! Click Again",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }

                            }
                        }, 5000)

                    }
                }else {
                    // When the trial is not "time", no ad is needed. After 500 ms the activity is
                    // asked to connect, the connecting views are shown, value_connect and
                    // disconnected return to 1 for the new session, and from_server is set so
                    // later disconnected callbacks from the old tunnel keep the connecting view.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {

                            (activity as Tunnel_TvHomeActivity?)!!.onConnectClicked();
                            // from_server is still unset during this call. Its nested
                            // toggleConnectRippleState(false) therefore takes the plain
                            // disconnected branch, and only callbacks that arrive after
                            // from_server = true keep the connecting view.
                            toggleConnectButtonState(false);
                            value_connect = 1;
                            disconnected = 1;
                            from_server = true;

                        }
                    }, 500)
                }

            }else{
                // This branch runs when the strongSwan service reference is null, so no tunnel is
                // disconnected. The same trial split applies, but here the watch-ad dismissal only
                // closes the dialog without reconnecting, while the limited-trial ad's dismissal
                // does reconnect a logged-in user.
                if(sessionManager.getTrial().equals("time")){
                    if(sessionManager.gettriallimit()>2){
                        MobileAds.initialize(activity!!) { initializationStatus: InitializationStatus? -> }
                        val request = AdRequest.Builder().build()

                        val builder = AlertDialog.Builder(activity!!)


                        val dialogView = LayoutInflater.from(activity!!)
                            .inflate(R.layout.extend_time_layout, null)
                        dialogView.findViewById<Button>(R.id.watch_ad).setText("Watch Ad-get free VPN (" + sessionManager.get_trial_min() + " mins)")
                        dialogView.findViewById<Button>(R.id.watch_ad).paint.isUnderlineText = true

                        var title = arrayOf<String?>("Tired of \n watching ads?", "Tired of \n watching ads?")
                        var desc = arrayOf<String?>(
                            "Subscribe to enjoy an-ad free experience",
                            "Subscribe to enjoy an-ad free experience"
                        )
                        var images = intArrayOf(R.drawable.watch_ad, R.drawable.sec_watch_ad)
                        adapter!!.renewItems(images, title, desc);


                        val sliderView = dialogView.findViewById<SliderView>(R.id.sliderView)
                        sliderView.setSliderAdapter(adapter!!)
                        dialogView.findViewById<SliderView>(R.id.sliderView)
                            .setIndicatorAnimation(IndicatorAnimationType.WORM)
                        dialogView.findViewById<SliderView>(R.id.sliderView)
                            .setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
                        dialogView.findViewById<SliderView>(R.id.sliderView).autoCycleDirection =
                            SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH
                        dialogView.findViewById<SliderView>(R.id.sliderView)
                            .setIndicatorSelectedColor(Color.WHITE)
                        dialogView.findViewById<SliderView>(R.id.sliderView)
                            .setIndicatorUnselectedColor(Color.GRAY)

                        val alertDialog = builder.create()
                        alertDialog.setCancelable(false)
                        InterstitialAd.load(
                            activity!!,
                            getString(R.string.inter_admob_id),
                            request,
                            object : InterstitialAdLoadCallback() {


                                override fun onAdFailedToLoad(loadAdError: LoadAdError) {

                                    super.onAdFailedToLoad(loadAdError)
                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "error_load_ad",
                                        sessionManager.get_actor_id()!!,
                                        "error_load_ad",
                                        24,
                                        "User not Logged in & comes from server screen while connected to another server! ",
                                        loadAdError.toString(),
                                        ""
                                    );


                                }

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    minterstitialAd2 = interstitialAd;

                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "ad_load_success",
                                        sessionManager.get_actor_id()!!,
                                        "ad_load_success",
                                        24,
                                        "Ad Loaded and Viewed Successfully!",
                                        "",
                                        ""
                                    );

                                    minterstitialAd2!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                                        // Compared with the branch above, the non-billing case
                                        // here only dismisses the dialog. The user has to press
                                        // connect again to start a tunnel.
                                        override fun onAdDismissedFullScreenContent() {
                                            // Called when full screen content is dismissed.

                                            if (sessionManager.getLoggedin()) {
                                                if (sessionManager.gettriallimit() ==2) {

                                                    Toast.makeText(activity,"Get Free Account!",Toast.LENGTH_LONG).show()
                                                    alertDialog.dismiss();

                                                    Handler().postDelayed(object  :Runnable{
                                                        override fun run() {
                                                            startActivity(Intent(activity as Tunnel_TvHomeActivity,BillingActivity::class.java));
                                                        }
                                                    },1000)
                                                }else{
                                                    alertDialog.dismiss();

                                                }

                                            } else {
                                                alertDialog.dismiss();


                                            }
                                        }

                                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                            // Called when fullscreen content failed to show.
                                            minterstitialAdlimitrial = null

                                        }

                                        override fun onAdShowedFullScreenContent() {

                                        }
                                    })

                                    super.onAdLoaded(interstitialAd)

                                }
                            })


                        dialogView.findViewById<ImageView>(R.id.bank_dialog_cancel)
                            .setOnClickListener(View.OnClickListener {
                                alertDialog.dismiss()
                            })
                        dialogView.findViewById<Button>(R.id.watch_ad).setOnClickListener(
                            View.OnClickListener {


                                if (minterstitialAd2 != null) {


                                    minterstitialAd2!!.show(activity!!)


                                } else {


                                    Toast.makeText(
                                        activity!!,
                                        "Your Reward is not load yet! Click Again",
                                        Toast.LENGTH_SHORT
                                    ).show()


                                }
                            })

                        dialogView.findViewById<Button>(R.id.update).setOnClickListener(
                            View.OnClickListener {
                                alertDialog.dismiss()
                                startActivity(Intent(activity as Tunnel_TvHomeActivity, BillingActivity::class.java))
                            })
                        alertDialog.setView(dialogView)
                        alertDialog.show()
                        alertDialog.window!!
                            .setBackgroundDrawableResource(android.R.color.transparent)
                        val lp = alertDialog.window!!.attributes
                        lp.width = WindowManager.LayoutParams.FILL_PARENT
                        lp.height = WindowManager.LayoutParams.FILL_PARENT
                        alertDialog.window!!.attributes = lp
                    }else{
                        pd!!.setMessage("Loading Ad....");
                        pd!!.show();
                        pd!!.setCancelable(false);
                        MobileAds.initialize(activity!!) { initializationStatus: InitializationStatus? -> }
                        val request = AdRequest.Builder().build()



                        InterstitialAd.load(
                            activity!!, getString(R.string.inter_admob_id), request,
                            object : InterstitialAdLoadCallback() {


                                override fun onAdFailedToLoad(loadAdError: LoadAdError) {

                                    super.onAdFailedToLoad(loadAdError)
                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "error_load_ad",
                                        sessionManager.get_actor_id()!!,
                                        "error_load_ad",
                                        24,
                                        "User  Logged in & comes from server screen while connected to another server! ",
                                        loadAdError.toString(),
                                        ""
                                    );


                                }

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    minterstitialAdlimitrial = interstitialAd;

                                    Constants.User_view(
                                        context,
                                        "user_devices",
                                        "ad_load_success",
                                        sessionManager.get_actor_id()!!,
                                        "ad_load_success",
                                        24,
                                        "Ad Loaded and Viewed Successfully!",
                                        "",
                                        ""
                                    );

                                    minterstitialAdlimitrial!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                                        override fun onAdDismissedFullScreenContent() {
                                            // Called when full screen content is dismissed.

                                            minterstitialAdlimitrial = null

                                            // In this limited-trial path, dismissing the ad
                                            // reconnects a logged-in user, unlike the equivalent
                                            // path when the service is bound. A user who is not
                                            // logged in gets nothing further.
                                            if (sessionManager.getLoggedin()) {

                                                (activity as Tunnel_TvHomeActivity?)!!.onConnectClicked();

                                            }
                                        }

                                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                            // Called when fullscreen content failed to show.
                                            minterstitialAdlimitrial = null

                                        }

                                        override fun onAdShowedFullScreenContent() {

                                        }
                                    })
                                    super.onAdLoaded(interstitialAd)

                                }
                            })
                        Handler().postDelayed(object : Runnable{
                            override fun run() {

                                if(minterstitialAdlimitrial != null) {
                                    pd!!.dismiss();
                                    minterstitialAdlimitrial!!.show(activity!!);
                                }else{
                                    pd!!.dismiss();
                                    // The activity null check matters here because the runnable
                                    // fires 5 seconds later, after the user may have left the
                                    // screen. The pd!!.dismiss() just above still runs either way.
                                    if(activity != null){
                                        Toast.makeText(
                                            activity!!,
                                            "Your Reward is not load yet! Click on Connect Button",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }


                                }

                            }
                        }, 5000)

                    }
                }else{
                    // from_server is set before onConnectClicked, so any disconnected callbacks
                    // the activity sends while the new tunnel starts keep the connecting view.
                    // value_connect returns to 1 so the coming connected state performs its
                    // one-time work.
                    from_server = true;
                    (activity as Tunnel_TvHomeActivity?)!!.onConnectClicked();
                    disconnected = 1;
                    value_connect = 1;
                }

            }

        }
        // With no saved server, getshuffle fetches one asynchronously and fills the card when it
        // answers. With a saved server, the card is filled at once from the stored JSON string.
        if (sessionManager.getserverobject() == null) {

            getshuffle();


        } else {
            val selectedserver = sessionManager.getserverobject()
            // The stored string keeps the server fields under a "nameValuePairs" key, and every
            // read below goes through that key. A malformed string, or a missing key, throws
            // JSONException, which init does not catch.
            val jsonObject = JSONObject(selectedserver)
            requireView().findViewById<LinearLayout>(R.id.selectedserver).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.selectedserver).isClickable = true;

            requireView().findViewById<TextView>(R.id.servername).text = jsonObject.getJSONObject("nameValuePairs").getString("name")

            // The flag image address is a fixed prefix plus the flag_icon value with every
            // double-quote character removed. The same address is loaded into four image views so
            // the disconnected, connecting and connected layouts all show the flag.
            Glide.with(context!!).load(
                "https://admin.vpnvendor.example/storage/uploads/flag/" + jsonObject.getJSONObject(
                    "nameValuePairs"
                ).getString("flag_icon").replace("\"", "")

            ).into(requireView().findViewById<ImageView>(R.id.flag));
            requireView().findViewById<TextView>(R.id.servername2).text = jsonObject.getJSONObject("nameValuePairs").getString("name")

            // An is_premium of 0 shows the free badge, and any other integer shows the rank badge.
            // getInt throws when the field is missing or not numeric.
            if (jsonObject.getJSONObject("nameValuePairs").getInt("is_premium") == 0) {
                requireView().findViewById<ImageView>(R.id.rank).setImageDrawable(
                    activity!!.getDrawable(
                        R.drawable.free
                    )
                )
            } else {
                requireView().findViewById<ImageView>(R.id.rank).setImageDrawable(
                    activity!!.getDrawable(
                        R.drawable.rank
                    )
                )
            }

            requireView().findViewById<TextView>(R.id.server_name_connecting).text =jsonObject.getJSONObject("nameValuePairs").getString("name")
            requireView().findViewById<TextView>(R.id.servername_connecting).setText(jsonObject.getJSONObject("nameValuePairs").getString("name"))
            Glide.with(context!!).load(
                "https://admin.vpnvendor.example/storage/uploads/flag/" + jsonObject.getJSONObject(
                    "nameValuePairs"
                ).getString("flag_icon").replace("\"", "")

            ).into(requireView().findViewById<ImageView>(R.id.flag_connecting));
            Glide.with(context!!).load(
                "https://admin.vpnvendor.example/storage/uploads/flag/" + jsonObject.getJSONObject(
                    "nameValuePairs"
                ).getString("flag_icon").replace("\"", "")

            ).into(requireView().findViewById<ImageView>(R.id.flag2));
            Glide.with(context!!).load(
                "https://admin.vpnvendor.example/storage/uploads/flag/" + jsonObject.getJSONObject(
                    "nameValuePairs"
                ).getString("flag_icon").replace("\"", "")

            ).into(requireView().findViewById<CircleImageView>(R.id.server_img_connecting));

            // The server's address goes to both the collapsed (txt_ip) and expanded (txt_ip_forth)
            // cards, matching how the broadcast receiver fills both cards.
            requireView().findViewById<TextView>(R.id.txt_ip).text= jsonObject.getJSONObject("nameValuePairs")
                .getString("ip_address");
            requireView().findViewById<TextView>(R.id.txt_ip_forth).text= jsonObject.getJSONObject("nameValuePairs")
                .getString("ip_address");

        }
        // Logged-in users get the account, notification, privacy and favorites entries, and the
        // login entry is hidden. Signed-out users get the opposite. setting and sub stay visible
        // in both states, while setting_inside shows only when logged in.
        if (sessionManager.getLoggedin()) {

            requireView().findViewById<LinearLayout>(R.id.login_layout).setVisibility(View.GONE)
            requireView().findViewById<LinearLayout>(R.id.person_layout)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.setting).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.setting_inside).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.sub).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.notifications).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.account_details)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.bottom_privacy).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.sidenav_fav_location)
                .setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<LinearLayout>(R.id.login_layout).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.person_layout).setVisibility(View.GONE)
            requireView().findViewById<LinearLayout>(R.id.setting).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.setting_inside).setVisibility(View.GONE)
            requireView().findViewById<LinearLayout>(R.id.sub).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.notifications).setVisibility(View.GONE)
            requireView().findViewById<LinearLayout>(R.id.account_details).setVisibility(View.GONE)
            requireView().findViewById<LinearLayout>(R.id.bottom_privacy).setVisibility(View.GONE)
            requireView().findViewById<LinearLayout>(R.id.sidenav_fav_location)
                .setVisibility(View.GONE)
        }
        // Subscribers get no preloaded interstitial. For everyone else preloadConnectInterstitial()
        // loads one, so it may be ready when the connection comes up.
        if (sessionManager.getSubscription()) {
            requireView().findViewById<TextView>(R.id.title_subscribe).setText("Premium")
            Toast.makeText(activity, "You are using Premium Package", Toast.LENGTH_LONG).show()
            requireView().findViewById<LinearLayout>(R.id.layout_bottom_premium)
                .setVisibility(View.INVISIBLE)

            requireView().findViewById<Button>(R.id.subscribe).setClickable(false)
        } else {
            // Started before any connect tap, so the ad has time to load before
            // toggleConnectButtonState looks for it on the first connected state.
            preloadConnectInterstitial();
            requireView().findViewById<LinearLayout>(R.id.layout_bottom_premium)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.title_subscribe).setText("Trial")
            Toast.makeText(activity,"You are using Trial Version", Toast.LENGTH_LONG).show()

        }

        val intent1 = (activity as Tunnel_TvHomeActivity?)!!.getIntent();
        // vpnTime becomes the string "null" when the vpn_time extra is absent.
        vpnTime = (intent1.getStringExtra("vpn_time") as String?).toString();

        requireView().findViewById<TextView>(R.id.txt_name).setText(sessionManager.gettunnelname())
        requireView().findViewById<TextView>(R.id.txt_email).setText(sessionManager.gettunnelemail())
         // Smart connect is handled entirely by the activity. This fragment only forwards the tap.
         requireView().findViewById<LinearLayout>(R.id.llSmartConnect).setOnClickListener(View.OnClickListener {
             (activity as Tunnel_TvHomeActivity?)!!.makeSmartConnectRequest()
        });

        // Side-nav entries share one pattern: start an activity, then show layout_final and hide
        // sidenav, so the drawer is already closed when the user comes back. Entries that need the
        // network check Common.isNetworkAvailable first and show a toast instead of navigating.
        requireView().findViewById<LinearLayout>(R.id.sidenav_location).setOnClickListener(View.OnClickListener {
            if (Common.isNetworkAvailable(activity)) {
                startActivity(Intent(activity as Tunnel_TvHomeActivity?, ServerList_Activity::class.java))
                requireView().findViewById<RelativeLayout>(R.id.layout_final)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)

            } else {
                Toast.makeText(activity, "No internet Connection!", Toast.LENGTH_LONG).show()
            }


        })
        requireView().findViewById<LinearLayout>(R.id.sidenav_fav_location).setOnClickListener(
            View.OnClickListener {
                if (Common.isNetworkAvailable(activity)) {
                    startActivity(
                        Intent(
                            activity as Tunnel_TvHomeActivity?,
                            Favorite_sidenav_Location::class.java
                        )
                    )
                    requireView().findViewById<RelativeLayout>(R.id.layout_final)
                        .setVisibility(View.VISIBLE)
                    requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)

                } else {
                    Toast.makeText(
                        activity,
                        "No internet Connection!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        // Settings are refused while a tunnel is up and a snackbar is shown instead, presumably so
        // protocol changes are not made under a live connection. The check asks the activity at
        // tap time.
        requireView().findViewById<LinearLayout>(R.id.setting_inside).setOnClickListener(View.OnClickListener {
            if ((activity as Tunnel_TvHomeActivity?)!!.isVPNConnected()) {
                Snacky.builder().setActivity(activity)
                    .setText("First Disconnect Server!").setDuration(Snacky.LENGTH_SHORT)
                    .setBackgroundColor(resources.getColor(R.color.red))
                    .error().show()

            } else {
                startActivity(
                    Intent(
                        activity as Tunnel_TvHomeActivity?,
                        Tunnel_Settings_Activity::class.java
                    )
                )
                requireView().findViewById<RelativeLayout>(R.id.layout_final)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)
            }
        })
        requireView().findViewById<TextView>(R.id.txt_announce).setText(sessionManager.getannouncename())
        // Only a stored status of exactly 1 shows the announcement row. A null status, or any
        // other number such as 0 or 2, hides it.
        val statusannounce = sessionManager.getstatusannounce()
        if (statusannounce == null) {
            requireView().findViewById<LinearLayout>(R.id.annoucement).setVisibility(View.GONE)
        } else if (statusannounce == 1) {
            requireView().findViewById<LinearLayout>(R.id.annoucement).setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<LinearLayout>(R.id.annoucement).setVisibility(View.GONE)
        }
        // The announcement opens whatever address the session holds, through an ACTION_VIEW
        // intent, so the system picks the handling app.
        requireView().findViewById<LinearLayout>(R.id.annoucement).setOnClickListener(View.OnClickListener {
            if (Common.isNetworkAvailable(activity)) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(sessionManager.getannounceurl())
                    )
                )
                requireView().findViewById<RelativeLayout>(R.id.layout_final)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)
            } else {
                Toast.makeText(activity, "No internet Connection!", Toast.LENGTH_LONG).show()
            }
        })
        requireView().findViewById<Button>(R.id.subscribe).setOnClickListener(View.OnClickListener {
            if (Common.isNetworkAvailable(activity)) {
                startActivity(Intent(activity as Tunnel_TvHomeActivity?,BillingActivity::class.java))
            } else {
                Toast.makeText(
                    activity,
                    "No Internet Connection!",
                    Toast.LENGTH_LONG
                ).show()
            }
        })
        // The tap is logged first. Then the store's own URI scheme is tried, and
        // ActivityNotFoundException, which is thrown when no installed app handles that scheme,
        // falls back to the store's web page. Both use the running package name, so a renamed
        // package opens its own listing.
        requireView().findViewById<LinearLayout>(R.id.rate_us).setOnClickListener(View.OnClickListener {
            Constants.User_view(
                context,
                "user_devices",
                "rate_us_screen",
                sessionManager.get_actor_id()!!,
                "rate_us_screen",
                24,
                "Rate Us Screen Clicked",
                "",
                ""
            );
            try {
                val storeIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity!!.packageName))
                startActivity(storeIntent)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + activity!!.packageName)
                    )
                )
            }
        })

        // Terms and privacy open the same activity, and the "terms" extra carries the title text
        // that tells it which document to show ("Terms & Conditions" here, "Privacy Policy" in the
        // privacy handler).
        requireView().findViewById<TextView>(R.id.terms).setOnClickListener(View.OnClickListener {
           val bundle =   Bundle();
           bundle.putString("terms","Terms & Conditions");
           val termsIntent =   Intent(activity as Tunnel_TvHomeActivity?, Terms_and_Conditions_Activity::class.java);
             termsIntent.putExtras(bundle);
             startActivity(termsIntent);

            requireView().findViewById<RelativeLayout>(R.id.layout_final).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)

        })

        requireView().findViewById<LinearLayout>(R.id.faqs).setOnClickListener(View.OnClickListener {
            startActivity(Intent(activity as Tunnel_TvHomeActivity?, Tunnel_Land_Faq::class.java))
            requireView().findViewById<RelativeLayout>(R.id.layout_final).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)
        })

        requireView().findViewById<LinearLayout>(R.id.notifications).setOnClickListener(View.OnClickListener {
            startActivity(Intent(activity as Tunnel_TvHomeActivity?, Tunnel_Notification_Land::class.java))
            requireView().findViewById<RelativeLayout>(R.id.layout_final).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)
        })

        requireView().findViewById<LinearLayout>(R.id.sub).setOnClickListener(View.OnClickListener {
            if (Common.isNetworkAvailable(activity)) {
                (startActivity(Intent(activity as Tunnel_TvHomeActivity?,BillingActivity::class.java)))
                requireView().findViewById<RelativeLayout>(R.id.layout_final)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)
            } else {
                Toast.makeText(
                    activity,
                    "No Internet Connection!",
                    Toast.LENGTH_LONG
                ).show()
            }
        })

        requireView().findViewById<LinearLayout>(R.id.setting).setOnClickListener(View.OnClickListener {
            startActivity(Intent(activity as Tunnel_TvHomeActivity?, Tunnel_Need_Help_Inside::class.java))
            requireView().findViewById<RelativeLayout>(R.id.layout_final).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)
        })
        requireView().findViewById<LinearLayout>(R.id.account_details).setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    activity as Tunnel_TvHomeActivity?,
                    Account_Details_Tunnel::class.java
                )
            )
            requireView().findViewById<RelativeLayout>(R.id.layout_final).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)
        })

        requireView().findViewById<TextView>(R.id.privacy).setOnClickListener(View.OnClickListener {
            val bundle =   Bundle();
            bundle.putString("terms","Privacy Policy");
            val privacyIntent =   Intent(activity as Tunnel_TvHomeActivity?, Terms_and_Conditions_Activity::class.java);
            privacyIntent.putExtras(bundle);
            startActivity(privacyIntent);
            requireView().findViewById<RelativeLayout>(R.id.layout_final).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)
        })
        requireView().findViewById<ImageView>(R.id.home_info).setOnClickListener(View.OnClickListener {
            startActivity(Intent(activity as Tunnel_TvHomeActivity?, Tunnel_Land_Faq::class.java))
        })
        // The tap is logged, then a Firebase Dynamic Links short link is requested for a fixed
        // long link. Sharing happens only inside the completion listener and only on success. A
        // failed request does nothing visible.
        requireView().findViewById<LinearLayout>(R.id.refer_frnd).setOnClickListener(
            View.OnClickListener {
                Constants.User_view(
                    context,
                    "user_devices",
                    "refer_a_friend",
                    sessionManager.get_actor_id()!!,
                    "refer_a_friend",
                    10,
                    "Clicked on Refer A Friend",
                    "",
                    ""
                );
                val dynamicLink: Task<ShortDynamicLink> =
                    FirebaseDynamicLinks.getInstance().createDynamicLink()
                        .setLongLink(Uri.parse("https://links.vpnvendor.example/?link=https://vpnvendor.example/&apn=com.example.vpnapp"))
                        .buildShortDynamicLink()
                // The listener is registered with the activity, so the Tasks API removes it when
                // the activity stops. A link that completes after the user has left is dropped
                // instead of opening a chooser over another screen.
                dynamicLink.addOnCompleteListener(activity!!, OnCompleteListener<ShortDynamicLink> { task ->
                    if (task.isSuccessful) {
                        // Short link created
                        val shortLink: Uri? = task.result!!.shortLink
                        val previewLink: Uri? = task.result!!.previewLink
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        // trimIndent strips the shared leading whitespace, so the shared text is
                        // the short link, an empty line and the store page address, each at the
                        // start of its line.
                        val shareBody = """
                                 $shortLink
                                 
                                 https://play.google.com/store/apps/details?id=com.example.vpnapp
                                 """.trimIndent()
                        intent.putExtra(Intent.EXTRA_TEXT, shareBody)
                        startActivity(Intent.createChooser(intent, "Share Via"))
                    }
                })
            })

        // selectedserver checks the network before opening the server list, while selectedserver2
        // below opens it without a check.
        requireView().findViewById<LinearLayout>(R.id.selectedserver).setOnClickListener(View.OnClickListener {
            if (Common.isNetworkAvailable(activity)) {
                startActivity(Intent(activity as Tunnel_TvHomeActivity?, ServerList_Activity::class.java))

            } else {
                Toast.makeText(
                    activity,
                    "No Internet Connection!",
                    Toast.LENGTH_LONG
                ).show()
            }
        })


        requireView().findViewById<LinearLayout>(R.id.selectedserver2).setOnClickListener(View.OnClickListener {
            startActivity(Intent(activity as Tunnel_TvHomeActivity?, ServerList_Activity::class.java))
        })
        // The menu icon is the inverse of the drawer-closing pattern: it hides layout_final and
        // shows sidenav.
        requireView().findViewById<ImageView>(R.id.nav_menu).setOnClickListener(View.OnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.layout_final).setVisibility(View.GONE)
            requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.VISIBLE)
        })
        requireView().findViewById<LinearLayout>(R.id.internet_speed).setOnClickListener(
            View.OnClickListener {


                startActivity(Intent(activity as Tunnel_TvHomeActivity?, Tunnel_Speed_Test::class.java))

            })
        // Expanding stores parent_expand = 1, swaps the header and detail rows for their "_2" and
        // "_forth" versions, and changes the background. toggleConnectButtonState reads the same
        // flag, so a state refresh keeps the expanded look.
        requireView().findViewById<RelativeLayout>(R.id.details_connected).setOnClickListener(
            View.OnClickListener {
                parent_expand = 1;
                requireView().findViewById<RelativeLayout>(R.id.parent_layout)
                    .setBackgroundResource(R.drawable.expanded)
                requireView().findViewById<RelativeLayout>(R.id.details_connected_forth)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.head_connected_2)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.head_connected)
                    .setVisibility(View.GONE)
                requireView().findViewById<RelativeLayout>(R.id.details_connected)
                    .setVisibility(View.GONE)
            })
        requireView().findViewById<RelativeLayout>(R.id.details_connected_forth).setOnClickListener(
            View.OnClickListener {
                parent_expand = 0;
                requireView().findViewById<RelativeLayout>(R.id.parent_layout)
                    .setBackgroundResource(R.drawable.connectedback)
                requireView().findViewById<RelativeLayout>(R.id.details_connected_forth)
                    .setVisibility(View.GONE)
                requireView().findViewById<LinearLayout>(R.id.head_connected_2).setVisibility(View.GONE)
                requireView().findViewById<LinearLayout>(R.id.head_connected).setVisibility(View.VISIBLE)
                requireView().findViewById<RelativeLayout>(R.id.details_connected).setVisibility(View.VISIBLE)
            })
        // The cross icon and the layout_cross row both close the drawer the same way, so either
        // can dismiss it.
        requireView().findViewById<ImageView>(R.id.cross).setOnClickListener(
            View.OnClickListener {
                requireView().findViewById<RelativeLayout>(R.id.layout_final).setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)
            })
        requireView().findViewById<LinearLayout>(R.id.layout_cross).setOnClickListener(
            View.OnClickListener {
                requireView().findViewById<RelativeLayout>(R.id.layout_final).setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)
            })
        // The connect handler checks the network first. A "time" trial with a limit above 2 needs
        // a selected server and then shows the extend-time dialog. A limit of 2 or less shows a
        // previously loaded interstitial and connects. Any other trial connects directly.
        requireView().findViewById<ImageView>(R.id.ivConnect).setOnClickListener(
            View.OnClickListener {
                if (Common.isNetworkAvailable(activity)) {
                    if(sessionManager.getTrial().equals("time")) {
                        if (sessionManager.gettriallimit() > 2) {
                        // A missing saved server blocks the dialog, because the connected path
                        // later reads the server's name and address from the saved JSON.
                        if(sessionManager.getserverobject() == null){
                            Snacky.builder().setActivity(activity!!)
                                .setText("Select Server").setDuration(Snacky.LENGTH_SHORT)
                                .setBackgroundColor(resources.getColor(R.color.red))
                                .error().show()

                        }else{
                            MobileAds.initialize(activity!!) { initializationStatus: InitializationStatus? -> }
                            val request = AdRequest.Builder().build()

                            val builder = AlertDialog.Builder(
                                activity!!

                            )


                            val dialogView = LayoutInflater.from(activity!!)
                                .inflate(R.layout.extend_time_layout, null)
                            // Created into the field before any listener is attached, so every
                            // callback below, and toggleConnectRippleState, refers to this same
                            // dialog instance.
                            ConnectalertDialog = builder.create()
                            ConnectalertDialog!!.setCancelable(false)
                            dialogView.findViewById<Button>(R.id.watch_ad).setText("Watch Ad-get free VPN (" + sessionManager.get_trial_min() + " mins)")
                            dialogView.findViewById<Button>(R.id.watch_ad).paint.isUnderlineText = true

                            var title = arrayOf<String?>("Tired of \n watching ads?", "Tired of \n watching ads?")
                            var desc = arrayOf<String?>(
                                "Subscribe to enjoy an-ad free experience",
                                "Subscribe to enjoy an-ad free experience"
                            )
                            var images = intArrayOf(R.drawable.watch_ad, R.drawable.sec_watch_ad)
                            // The same three arrays also feed a RecyclerView carousel. The
                            // GridLayoutManager with one span and HORIZONTAL orientation lays the
                            // items out as a single scrolling row.
                            val adAdapter =
                                Ad_adapter(context, desc, title, images)
                            dialogView.findViewById<RecyclerView>(R.id.carouselRecyclerview)
                                .setAdapter(adAdapter)
                            val horizontalLayoutManager =
                                GridLayoutManager(activity!!, 1, RecyclerView.HORIZONTAL, false)
                            val models: MutableList<Any> = ArrayList()


                            // As in the other dialogs, the shared slider adapter is refilled
                            // before being attached, so the slider and the carousel show matching
                            // content.
                            adapter!!.renewItems(images, title, desc)


                            val sliderView = dialogView.findViewById<SliderView>(R.id.sliderView)
                            sliderView.setSliderAdapter(adapter!!)
                            dialogView.findViewById<SliderView>(R.id.sliderView)
                                .setIndicatorAnimation(IndicatorAnimationType.WORM)
                            dialogView.findViewById<SliderView>(R.id.sliderView)
                                .setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
                            dialogView.findViewById<SliderView>(R.id.sliderView).autoCycleDirection =
                                SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH
                            dialogView.findViewById<SliderView>(R.id.sliderView)
                                .setIndicatorSelectedColor(Color.WHITE)
                            dialogView.findViewById<SliderView>(R.id.sliderView)
                                .setIndicatorUnselectedColor(Color.GRAY)
                            dialogView.findViewById<RecyclerView>(R.id.carouselRecyclerview)
                                .setLayoutManager(
                                    horizontalLayoutManager
                                )
                            adAdapter.notifyDataSetChanged()

                            val currentapiVersion = Build.VERSION.SDK_INT
                            InterstitialAd.load(
                                activity!!, getString(R.string.inter_admob_id), request,
                                object : InterstitialAdLoadCallback() {


                                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {

                                        super.onAdFailedToLoad(loadAdError)
                                        Constants.User_view(
                                            context,
                                            "user_devices",
                                            "error_load_ad",
                                            sessionManager.get_actor_id()!!,
                                            "error_load_ad",
                                            24,
                                            "User not Logged in & comes from server screen while connected to another server! ",
                                            loadAdError.toString(),
                                            ""
                                        );


                                    }

                                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                        minterstitialAd2 = interstitialAd;

                                        Constants.User_view(
                                            context,
                                            "user_devices",
                                            "ad_load_success",
                                            sessionManager.get_actor_id()!!,
                                            "ad_load_success",
                                            24,
                                            "Ad Loaded and Viewed Successfully!",
                                            "",
                                            ""
                                        );

                                        minterstitialAd2!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                                            override fun onAdDismissedFullScreenContent() {
                                                // Called when full screen content is dismissed.

                                                minterstitialAdlimitrial = null

                                                // A logged-in user whose limit is exactly 2 at
                                                // dismissal is sent to billing after one second.
                                                // Otherwise the dialog closes and the counters are
                                                // reset.
                                                if (sessionManager.getLoggedin()) {

                                                    if(sessionManager.gettriallimit() ==2){
                                                        Toast.makeText(activity,"Get Free Account!",Toast.LENGTH_LONG).show()
                                                        ConnectalertDialog!!.dismiss();

                                                        Handler().postDelayed(object  :Runnable{
                                                            override fun run() {
                                                                startActivity(Intent(activity as Tunnel_TvHomeActivity,BillingActivity::class.java));
                                                            }
                                                        },1000)
                                                    }else{
                                                        // After the ad, ads_add_min, disconnected and adshow
                                                        // return to 1. adshow at 1 lets the preloaded
                                                        // connect interstitial show again on the next
                                                        // connected state. No connection is started here, so
                                                        // the user presses connect again.
                                                        ConnectalertDialog!!.dismiss();
                                                        ads_add_min = 1;
                                                        disconnected = 1;
                                                        adshow = 1;

                                                    }

                                                } else {
                                                    ConnectalertDialog!!.dismiss();
                                                    ads_add_min = 1;
                                                    disconnected = 1;
                                                    adshow = 1;
                                                }
                                            }

                                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                                // Called when fullscreen content failed to show.
                                                minterstitialAdlimitrial = null

                                            }

                                            override fun onAdShowedFullScreenContent() {

                                            }
                                        })

                                        super.onAdLoaded(interstitialAd)

                                    }
                                })


                            dialogView.findViewById<ImageView>(R.id.bank_dialog_cancel)
                                .setOnClickListener(View.OnClickListener {
                                    ConnectalertDialog!!.dismiss()
                                })
                            // Same click-time check as the other dialogs: the ad shows only if
                            // onAdLoaded has already stored it.
                            dialogView.findViewById<Button>(R.id.watch_ad).setOnClickListener(
                                View.OnClickListener {


                                    if (minterstitialAd2 != null) {


                                        minterstitialAd2!!.show(activity!!)


                                    } else {


                                        Toast.makeText(
                                            activity!!,
                                            "Your Reward is not load yet! Click Again",
                                            Toast.LENGTH_SHORT
                                        ).show()


                                    }
                                })

                            dialogView.findViewById<Button>(R.id.update).setOnClickListener(
                                View.OnClickListener {
                                    ConnectalertDialog!!.dismiss()

                                    // A logged-in user goes straight to billing. Otherwise a
                                    // second, non-cancelable dialog offers login or sign-up, and
                                    // either button finishes the hosting activity after starting
                                    // its target, so back does not return to this screen.
                                    if(sessionManager.getLoggedin()){
                                        startActivity(Intent(activity as Tunnel_TvHomeActivity, BillingActivity::class.java))
                                    }else
                                    {
                                        val builder = AlertDialog.Builder(activity!!)
                                        val alertDialog = builder.create()
                                        val dialogView =
                                            LayoutInflater.from(activity!!)
                                                .inflate(R.layout.dialog_sub, null)
                                        alertDialog.window!!
                                            .setBackgroundDrawableResource(android.R.color.transparent)
                                        alertDialog.setCancelable(false)
                                        val btn_login = dialogView.findViewById<Button>(R.id.btn_login)
                                        val btn_signup = dialogView.findViewById<Button>(R.id.btn_sign)
                                        dialogView.findViewById<ImageView>(R.id.cancel)
                                            .setOnClickListener { alertDialog.dismiss() }
                                        btn_login.setOnClickListener(View.OnClickListener {
                                            startActivity(Intent(activity as Tunnel_TvHomeActivity,Tunnel_Login_Activity::class.java))
                                            activity!!.finish()
                                            alertDialog.dismiss()
                                        })
                                        btn_signup.setOnClickListener(View.OnClickListener {
                                            startActivity(Intent(activity as Tunnel_TvHomeActivity,Tuunel_Signup_Activity::class.java))
                                            activity!!.finish()
                                            alertDialog.dismiss()
                                        })
                                        alertDialog.setView(dialogView)
                                        alertDialog.show()
                                    }
                                })
                            // Same order as the other dialogs: setView before show(), then the
                            // transparent background and full-screen window size once the window
                            // exists.
                            ConnectalertDialog!!.setView(dialogView)
                            ConnectalertDialog!!.show()
                            ConnectalertDialog!!.window!!
                                .setBackgroundDrawableResource(android.R.color.transparent)
                            val lp = ConnectalertDialog!!.window!!.attributes
                            lp.width = WindowManager.LayoutParams.FILL_PARENT
                            lp.height = WindowManager.LayoutParams.FILL_PARENT
                            ConnectalertDialog!!.window!!.attributes = lp
                        }
                    }else{
                            // The limited-trial connect path loads from the inter_admob_id2 unit,
                            // unlike every other load in this class, and keeps the result in
                            // minterstitialAdlimitrial.
                            MobileAds.initialize(activity!!) { initializationStatus: InitializationStatus? -> }
                            val request = AdRequest.Builder().build()


                            InterstitialAd.load(
                                activity!!, getString(R.string.inter_admob_id2), request,
                                object : InterstitialAdLoadCallback() {

                                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {

                                        super.onAdFailedToLoad(loadAdError)
                                        Constants.User_view(
                                            context,
                                            "user_devices",
                                            "error_load_ad",
                                            sessionManager.get_actor_id()!!,
                                            "error_load_ad",
                                            24,
                                            "User not Logged in & comes from server screen while connected to another server! ",
                                            loadAdError.toString(),
                                            ""
                                        );


                                    }
                                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                        minterstitialAdlimitrial = interstitialAd;

                                        Constants.User_view(
                                            context,
                                            "user_devices",
                                            "ad_load_success",
                                            sessionManager.get_actor_id()!!,
                                            "ad_load_success",
                                            24,
                                            "Ad Loaded and Viewed Successfully!",
                                            "",
                                            ""
                                        );

                                        minterstitialAdlimitrial!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                                            override fun onAdDismissedFullScreenContent() {
                                                // Called when full screen content is dismissed.

                                                minterstitialAdlimitrial = null

                                            }

                                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                                // Called when fullscreen content failed to show.
                                                minterstitialAdlimitrial = null

                                            }

                                            override fun onAdShowedFullScreenContent() {

                                            }
                                        })
                                        super.onAdLoaded(interstitialAd)

                                    }
                                })
                            // InterstitialAd.load is asynchronous, so this check runs before the
                            // load just started can finish. Only an ad kept in
                            // minterstitialAdlimitrial from an earlier load can be shown here. Once
                            // an ad is shown, the connect follows.
                            if(minterstitialAdlimitrial != null) {
                                // show() returns at once, so onConnectClicked starts the
                                // connection while the ad is still on screen. disconnected returns
                                // to 1 for the coming session.
                                minterstitialAdlimitrial!!.show(activity!!)
                                (activity as Tunnel_TvHomeActivity?)!!.onConnectClicked();
                                disconnected= 1;
                            }else{


                                Toast.makeText(
                                    activity!!,
                                    "Your Reward is not load yet! Click Again",
                                    Toast.LENGTH_SHORT
                                ).show()

                            }
                    }
                    }else{
                        (activity as Tunnel_TvHomeActivity?)!!.onConnectClicked();
                        disconnected= 1;
                    }
                } else {

                    Toast.makeText(activity, "No Internet Connection!", Toast.LENGTH_LONG)
                        .show()
                }
            })

        // The connected-state button only forwards to the activity. The view changes arrive later
        // through the toggle callbacks.
        requireView().findViewById<ImageView>(R.id.ivConnected_btn).setOnClickListener(
            View.OnClickListener {
                (activity as Tunnel_TvHomeActivity?)!!.onDisConnectClicked()
            })
        // Login is refused while connected. Otherwise the saved server is cleared, so the next
        // home screen fetches one through getshuffle, and the activity finishes after starting the
        // login screen.
        requireView().findViewById<LinearLayout>(R.id.login_layout).setOnClickListener(View.OnClickListener {
            if ((activity as Tunnel_TvHomeActivity?)!!.isVPNConnected()) {
                Snacky.builder().setActivity(activity)
                    .setText("First Disconnect Server!").setDuration(Snacky.LENGTH_SHORT)
                    .setBackgroundColor(resources.getColor(R.color.red))
                    .error().show()
            } else {
                sessionManager.setserverobject(null)
                startActivity(
                    Intent(
                        activity as Tunnel_TvHomeActivity?,
                        Tunnel_Login_Activity::class.java
                    )
                )

                activity!!.finish()
                requireView().findViewById<RelativeLayout>(R.id.layout_final)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.sidenav).setVisibility(View.GONE)
            }
        })
        // At the end of every init, a tunnel that is not connected is put into a known state:
        // App.connection_status is set to 0 and the activity's disconnectVPN runs.
        // onServerListClicked reads the same static status, where 2 blocks the server list.
        if (!(activity as Tunnel_TvHomeActivity?)!!.isVPNConnected()) {
            App.connection_status = 0;
            (activity as Tunnel_TvHomeActivity?)!!.disconnectVPN()
        }
        // The bounce animation starts once per init and is not restarted by the toggle methods.
        val myAnim = AnimationUtils.loadAnimation(activity, R.anim.bounce)
        requireView().findViewById<ImageView>(R.id.robot).startAnimation(myAnim)

    }

    /**
     * Assigned at the start of init. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialogBoxes: DialogsBox
    /**
     * Each fragment replaces whatever is in the container and is added to the back stack under its
     * simple class name, so back pops it. commit() is asynchronous, so the container is made
     * visible before the transaction has actually run.
     */
    private fun setFragment(fragment: Fragment) {
        childFragmentManager.beginTransaction()
            .addToBackStack(fragment.javaClass.simpleName)
            .replace(R.id.container, fragment, fragment.javaClass.simpleName)
            .commit()


        requireView().findViewById<FrameLayout>(R.id.container)
            .setVisibility(View.VISIBLE)
    }
    /**
     * The activity argument shadows the fragment's own activity property, and the cast to
     * Tunnel_TvHomeActivity throws ClassCastException for any other host. Choosing yes logs out
     * only when no tunnel is connected. Otherwise it shows a toast and keeps the session.
     */
    fun showExitPopup(activity: Activity) {
        val builder = android.app.AlertDialog.Builder(activity)
        builder.setTitle(getString(R.string.logout))
        builder.setMessage(getString(R.string.logout_confirmation))
        builder.setPositiveButton(getString(R.string.yes)) { dialog, which ->
            if ((activity as Tunnel_TvHomeActivity).isVPNConnected()) {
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
        builder.setNegativeButton(getString(R.string.no)) { dialog, which ->
            builder.create().dismiss()
        }
        val alert: android.app.AlertDialog = builder.create()
        alert.show()

    }

        /**
         * Clears stored credentials, login and subscription flags, the saved server and the static
         * Constants.jsonObject, in that order. It then logs the event and opens the login screen.
         * get_actor_id() is read after clearUserInfo(), and the !! throws if that call leaves it
         * null. finish() removes this activity from the back stack.
         */
        fun performLogout() {
            sessionManager.setUserEmailLogin(null)
            sessionManager.setUserPasswordLogin(null)
            sessionManager.setLoggedin(false)
            sessionManager.clearUserInfo()
            sessionManager.setserverobject(null)
            sessionManager.setSubscription(false)
            Constants.jsonObject = null;
            Constants.User_view(context,"user_devices","logout_session",sessionManager.get_actor_id()!!,"logout_session",11,"User Logged out","","");
            AppFlyerEvents.logout(activity!!, "af_app_logout", "User Logged out")
            activity!!.startActivity(Intent(activity, Tunnel_Login_Activity::class.java))
            activity!!.finish()
        }


    /**
     * Mirrors setFragment: it removes the child fragment and hides the container. Because commit()
     * is asynchronous, the removal can complete after the container is already hidden.
     */
    fun removeFragment(fragment: Fragment) {
        childFragmentManager.beginTransaction().remove(fragment).commit()


        requireView().findViewById<FrameLayout>(R.id.container).setVisibility(View.GONE)
    }

    /**
     * A connection status of 2 shows a dialog asking to disconnect first. Any other status opens a
     * new ServerFragment in the container through setFragment.
     */
    override fun onServerListClicked() {
        if (App.connection_status == 2) {
            val builder = android.app.AlertDialog.Builder(activity)
            builder.setMessage(getString(R.string.m_disconnect_first))
                .setNegativeButton(getString(R.string.dismiss)) { dialog, which -> dialog.dismiss() }
                .create().show()
        } else {
            setFragment(ServerFragment())
        }
    }

    /**
     * A null server shows "Select Server", and setImageResource(0) clears the flag image. Any
     * exception, such as requireView() throwing because the view is gone, is swallowed, so a late
     * callback becomes a no-op.
     */
    override fun setServerDetails(server: Server?) {

          try {
              if (server != null) {
                  requireView().findViewById<TextView>(R.id.tvServer).setText(server.getName())
                  Picasso.get().load(server.getFlag()).into(requireView().findViewById<ImageView>(R.id.ivCountry))
              } else {
                  requireView().findViewById<TextView>(R.id.tvServer).setText("Select Server")
                  requireView().findViewById<ImageView>(R.id.ivCountry).setImageResource(0)
              }
          } catch (e: Exception) {
          }

    }


    /**
     * Shows the saved server's country only while the activity reports a connection. A missing
     * server object makes the !! throw, and the catch turns that into no change.
     */
    override fun setIpInViews() {
        try {
            if ((activity as Tunnel_TvHomeActivity?)!!.isVPNConnected()) {
                requireView().findViewById<TextView>(R.id.tvLocation).setText(sessionManager.getServerObject()!!.country)

            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * The country is written only when it is non-null, so a null country keeps the previous text.
     * The package text from the session is written regardless. Exceptions are swallowed like the
     * other callbacks.
     */
    override fun setIpInViews(ipInfo: IpInfo) {
        try {
            if (ipInfo.getCountry() != null)
                requireView().findViewById<TextView>(R.id.tvLocation).setText(ipInfo.getCountry())
            val ipAddressLabel =
                ipInfo.getIpAddress()

            requireView().findViewById<TextView>(R.id.tvPackage).setText(sessionManager.GetPackage());
        } catch (e: java.lang.Exception) {
        }
    }



    /**
     * true switches to the connected views and runs the one-time connect work. false shows the
     * disconnected layout with the connecting image. Every exception, including those from reading
     * the saved server, is swallowed, so a failure part way through leaves the views half updated.
     */
    override fun toggleConnectButtonState(isConnected: Boolean) {
        try {
            if (isConnected) {
                // When from_server is still true, this call switches to the connecting views, and
                // the lines below then replace them with the connected layout. It is made twice,
                // and the second call sees the same flags, so it repeats the same result.
                toggleConnectRippleState(false)

                requireView().findViewById<RippleBackground>(R.id.content).stopRippleAnimation();
                requireView().findViewById<TextView>(R.id.txt_proto)
                    .setText(sessionManager.gettunnelprotocol());

                
                MobileAds.initialize(activity!!) { initializationStatus: InitializationStatus? -> }
                requireView().findViewById<ImageView>(R.id.ivConnect).setImageResource(R.drawable.connected)


                toggleConnectRippleState(false)
                requireView().findViewById<TextView>(R.id.sec_txt).text = "You are Connected!";
                requireView().findViewById<TextView>(R.id.sec_dis_txt).text = "Connected";

                requireView().findViewById<LinearLayout>(R.id.third_connect_layout).visibility = View.VISIBLE;
                requireView().findViewById<LinearLayout>(R.id.first_connect_layout).visibility = View.GONE;
                requireView().findViewById<LinearLayout>(R.id.second_connect_layout).visibility = View.GONE;
                requireView().findViewById<ImageView>(R.id.speed_test).visibility = View.GONE;
                // Taken on every connected callback, so repeated true states move the start time
                // forward even when value_connect is already 2.
                starttime = System.currentTimeMillis();
                // The block runs once per connection. It reads the saved server for analytics,
                // starts TimerBroadcast unless it is already running, and then sets value_connect
                // to 2 and clears from_server. If reading the server throws, the catch skips
                // everything after it and value_connect stays 1, so the next connected state tries
                // again.
                if(value_connect == 1){
                    val selectedserver = sessionManager.getserverobject()
                    val jsonObject = JSONObject(selectedserver)
                    AppFlyerEvents.server_connected(
                        activity!!,
                        "af_app_server_connect",
                        "Server_Connected",
                        jsonObject.getJSONObject("nameValuePairs").getString("name"),
                        jsonObject.getJSONObject("nameValuePairs").getString("ip_address")
                    )
                    Constants.User_view(
                        activity!!,
                        "user_devices",
                        "home_screen",
                        sessionManager.get_actor_id()!!,
                        "server_connected",
                        7,
                        jsonObject.getJSONObject("nameValuePairs").getString("name") + " Server Connected ",
                        "",
                        jsonObject.getJSONObject("nameValuePairs").getString("id")
                    );

                    if (!TimerBroadcast.isRunning()) {
                        if (activity != null) {
                            activity!!.startService(
                                Intent(
                                    activity!!,
                                    TimerBroadcast::class.java
                                )
                            );
                        }
                    }


                    value_connect = 2;
                    from_server = false;

                    // Get instance of Vibrator from current Context
                    val vibrator: Vibrator = activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                    // VibrationEffect exists from API 26 (O). Older releases use the deprecated
                    // vibrate(long), and both vibrate for 200 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(
                            VibrationEffect.createOneShot(
                                200,
                                VibrationEffect.DEFAULT_AMPLITUDE
                            )
                        )
                    } else {
                        //deprecated in API 26
                        vibrator.vibrate(200)
                    }

                }

                // For non-subscribers, the preloaded ad is shown once while adshow is 1. If it has
                // not loaded yet, nothing is shown and adshow stays 1, so a later connected
                // callback can still show it once the ad arrives.
                if (!sessionManager.getSubscription() ) {
                    if(adshow == 1){
                        if(minterstitialAd != null ){
                            minterstitialAd!!.show(activity!!);
                            adshow = 2;
                        }

                    }


                }

                // Keeps the background matching the card state, for example parent_expand = 1
                // gives the expanded drawable, not the connectedback default.
                if(parent_expand ==  0){
                    requireView().findViewById<RelativeLayout>(R.id.parent_layout)
                        .setBackgroundResource(R.drawable.connectedback);
                }else {
                    requireView().findViewById<RelativeLayout>(R.id.parent_layout)
                        .setBackgroundResource(R.drawable.expanded);
                }

                setIpInViews()
            } else {

                // This false branch sets the connecting image and dashboard background. The nested
                // toggleConnectRippleState(false) has already chosen between the disconnected and
                // connecting texts according to from_server.
                requireView().findViewById<RippleBackground>(R.id.content).stopRippleAnimation();
                toggleConnectRippleState(false)
                MobileAds.initialize(activity!!) { initializationStatus: InitializationStatus? -> }

                requireView().findViewById<ImageView>(R.id.ivConnect).setImageResource(R.drawable.connecting)

                requireView().findViewById<RelativeLayout>(R.id.parent_layout)
                    .setBackgroundResource(R.drawable.dashboard)
                requireView().findViewById<LinearLayout>(R.id.third_connect_layout).visibility =
                    View.GONE;
                requireView().findViewById<LinearLayout>(R.id.second_connect_layout).visibility =
                    View.GONE;
                requireView().findViewById<LinearLayout>(R.id.first_connect_layout).visibility =
                    View.VISIBLE;
                // setSmartConnectVisibility is implemented with no body in this class, so this
                // call changes nothing.
                setSmartConnectVisibility(View.GONE);

            }
        } catch (e: Exception) {
        }
    }
  private var mRewardedAd:RewardedAd?=null;
    /**
     * true shows the connecting texts and ripple, dismisses the connect dialog and, when the
     * network is gone while the strongSwan service is bound, disconnects it with a toast. false
     * stops the ripple, then either re-enters the connecting state for a server switch or shows
     * the disconnected state and runs the trial and counter bookkeeping.
     */
    override fun toggleConnectRippleState(state: Boolean) {
        try {
            if (state) {
                // A safe call, because the connect dialog exists only after the user has opened it
                // from the connect button.
                ConnectalertDialog?.dismiss()

                MobileAds.initialize(activity!!) { initializationStatus: InitializationStatus? -> }

                requireView().findViewById<TextView>(R.id.txt).text =
                    "Connecting... Please Wait";

                requireView().findViewById<TextView>(R.id.dis_txt).text =
                    "Connecting...";
                requireView().findViewById<RippleBackground>(R.id.content).startRippleAnimation();


                requireView().findViewById<LinearLayout>(R.id.second_connect_layout).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.first_connect_layout).visibility =
                    View.GONE
                requireView().findViewById<RelativeLayout>(R.id.parent_layout)
                    .setBackgroundResource(R.drawable.home)
                requireView().findViewById<ProgressBar>(R.id.connectingProgress).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.speed_test).visibility = View.GONE
                // Connecting without a network while the strongSwan service is bound is stopped at
                // once. Without the service reference, only the connecting views are shown.
                if(!Common.isNetworkAvailable(activity!!) && VpnProfileControlActivity.mService != null){
                    VpnProfileControlActivity.mService.disconnect();
                    Toast.makeText(activity!!," You have no active internet connection ", Toast.LENGTH_SHORT).show();
                }
            } else {
                requireView().findViewById<RippleBackground>(R.id.content).stopRippleAnimation()
                // During a server switch, the old tunnel's disconnected state is turned into the
                // connecting view. The recursion is one level deep, because the true branch never
                // calls back into the false branch.
                if(from_server){
                    toggleConnectRippleState(true);
                }else {


                   MobileAds.initialize(activity!!) { initializationStatus: InitializationStatus? -> }
                    requireView().findViewById<TextView>(R.id.txt).text = "Hi! I am Jimmy"
                    requireView().findViewById<TextView>(R.id.dis_txt).text = "Disconnected";
                    requireView().findViewById<LinearLayout>(R.id.second_connect_layout).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.first_connect_layout).visibility =
                        View.VISIBLE;
                    requireView().findViewById<RelativeLayout>(R.id.parent_layout)
                        .setBackgroundResource(R.drawable.dashboard)
                    requireView().findViewById<LinearLayout>(R.id.third_connect_layout).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.forth_connect_layout).visibility =
                        View.GONE
                    requireView().findViewById<ProgressBar>(R.id.connectingProgress).visibility =
                        View.GONE
                    // A trial value of "1" marks the trial as used up once: it stores "2", arms
                    // the counter reset and shows a toast built from the trial minutes. Later
                    // disconnects see "2" and skip the toast.
                    if (sessionManager.getvaluetrial() == "1") {
                        disconnected = 1;
                        sessionManager.setvaluetrial("2");
                        Toast.makeText(activity!!,"Your "+sessionManager.get_trial_min()+" are over to earn more click on connect button and watch ad!",Toast.LENGTH_SHORT).show();
                    }


                    // Trace: after a session, disconnected is 1, so this sets sec 1, min 0, hr 0,
                    // value_connect 1 and disconnected 2. A second disconnected callback finds 2
                    // and leaves the counters alone until a connect path sets disconnected back to
                    // 1.
                    if (disconnected == 1) {
                        sec = 1;
                        min = 0;
                        hr = 0;
                        value_connect = 1;
                        disconnected = 2;
                    }
                    sessionManager.getSubscription()
                }

            }
        } catch (e: Exception) {
        }

    }

    /**
     * Only the byte counters are displayed, in the collapsed card. The duration and last-packet
     * values are accepted but not written to any view here.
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
     * Substitutes defaults for missing extras: duration "00:00:00", last packet "0", and a single
     * space for each byte count. A missing count therefore blanks its text view instead of showing
     * "null". Exceptions, such as requireView() failing without a view, are printed and ignored.
     */
    inner class IkevConnectionStatesReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            try {
                var duration: String? = intent?.getStringExtra("duration")
                var lastPacketReceive: String? = intent?.getStringExtra("lastPacketReceive")
                var byteIn: String? = intent?.getStringExtra("byteIn")
                var byteOut: String? = intent?.getStringExtra("byteOut")
                if (duration == null) duration = "00:00:00"
                if (lastPacketReceive == null) lastPacketReceive = "0"
                if (byteIn == null) byteIn = " "
                if (byteOut == null) byteOut = " "
                updateConnectionStatus(duration, lastPacketReceive, byteIn, byteOut)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Divides by 1024 repeatedly and returns the largest unit whose value is strictly above 1,
     * with two decimals and no unit suffix. Example: 1,572,864 gives KB 1536, MB 1.5, GB about
     * 0.0015, so the result is "1.50" (megabytes). Exactly 1024 gives KB 1.0, which is not above
     * 1, so the result is "1024.00".
     */
    fun formatFileSize(size: Double): String {

        val KB = size / 1024.0
        val MB = KB / 1024.0
        val GB = MB / 1024.0
        val TB = GB / 1024.0
        val df = DecimalFormat("0.00")
        if (TB > 1) {
            return df.format(TB)
        } else if (GB > 1) {
            return df.format(GB)
        } else if (MB > 1) {
            return df.format(MB)
        } else if (KB > 1) {
            return df.format(KB)
        }

        return df.format(size)
    }

    
    /**
     * All three app-list methods are synchronized on the fragment instance, so a read in
     * getActiveAppWithTrafficApi cannot run while another thread is filling the list.
     * getInstalledApplications(0) asks for no extra metadata flags.
     */
    @Synchronized
    private fun loadAllAppsIntoAppDataUsageList() {
        if (appDataUsageList == null) {
            appDataUsageList = ArrayList()
        }
        val packageList = packageManager!!.getInstalledApplications(0)
        for (info in packageList) {
            addAppToAppDataUsageList(info)
        }
    }

    @Synchronized
    private fun addAppToAppDataUsageList(info: ApplicationInfo) {
        // getApplicationLabel returns a CharSequence. The cast to String throws ClassCastException
        // for a label that is some other CharSequence type.
        val appName = packageManager!!.getApplicationLabel(info) as String
        val uid = info.uid

        val appData = AppDataUsage(appName, uid)
    }

    /**
     * Picks the entry with the highest transfer rate. The comparison is strictly greater and
     * starts at 0, so apps at rate 0 never win, and on a tie the first entry is kept. Example:
     * A=0, B=500, C=500 gives "(B)". No app above 0 gives "(...)".
     */
    @Synchronized
    private fun getActiveAppWithTrafficApi(): String {
        var currentRate: Long = 0
        var activeAppName = ""

        val activeAppList = this.appDataUsageList

        // Loop through all active apps
        for (appDataUsage in activeAppList!!) {
            val transferRate: Long = appDataUsage.getTransferRate()

            // Check if this is a new max
            if (transferRate > currentRate) {
                activeAppName = appDataUsage.getAppName()
                currentRate = transferRate
            }
        }
        if (activeAppName == "") {
            return "(...)"
        }
        activeAppName = "($activeAppName)"
        return activeAppName
    }

    /**
     * Converts bytes per second into the requested unit using decimal steps of 1000 and 8 bits per
     * byte. Example for 125,000 B/s: "Mbps" gives 1.0, "Kbps" gives 1000.0, "KBps" gives 125.0.
     * Any other text, including null, falls back to the Mbps conversion, so it also gives 1.0.
     */
    private fun getUnitConverter(unitMeasurement: String?): UnitConverter {
        if (unitMeasurement == "bps") {
            return UnitConverter { bytesPerSecond: Double -> bytesPerSecond * 8 }
        } else if (unitMeasurement == "Kbps") {
            return UnitConverter { bytesPerSecond: Double -> bytesPerSecond * 8 / 1_000.0 }
        } else if (unitMeasurement == "Mbps") {
            return UnitConverter { bytesPerSecond: Double -> bytesPerSecond * 8 / 1_000_000.0 }
        } else if (unitMeasurement == "Gbps") {
            return UnitConverter { bytesPerSecond: Double -> bytesPerSecond * 8 / 1_000_000_000.0 }
        } else if (unitMeasurement == "Bps") {
            return UnitConverter { bytesPerSecond: Double -> bytesPerSecond }
        } else if (unitMeasurement == "KBps") {
            return UnitConverter { bytesPerSecond: Double -> bytesPerSecond / 1_000.0 }
        } else if (unitMeasurement == "MBps") {
            return UnitConverter { bytesPerSecond: Double -> bytesPerSecond / 1_000_000.0 }
        } else if (unitMeasurement == "GBps") {
            return UnitConverter { bytesPerSecond: Double -> bytesPerSecond / 1_000_000_000.0 }
        } else {
            return UnitConverter { bytesPerSecond: Double -> bytesPerSecond * 8 / 1_000_000.0 }
        }
    }

  /**
   * Loads one interstitial into minterstitialAd for the connect flow. There is no failure
   * override, so a failed load leaves the field null and toggleConnectButtonState shows nothing.
   * Only init calls this, so after the ad has been shown and cleared, another is loaded only when
   * init runs again.
   */
  fun preloadConnectInterstitial(){
      MobileAds.initialize(activity!!) { }
        val request = AdRequest.Builder().build()
        InterstitialAd.load(activity!!, getString(R.string.inter_admob_id), request,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(
                    interstitialAd: InterstitialAd) {
                    minterstitialAd = interstitialAd;

                    // Showing or dismissing the ad sets adshow to 2, which stops
                    // toggleConnectButtonState from trying again. Dismissal and failure to show
                    // both clear the field, because the ad object cannot be shown twice.
                    minterstitialAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            minterstitialAd = null
                            adshow = 2;

                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            // Called when fullscreen content failed to show.
                            minterstitialAd = null
                        }

                        override fun onAdShowedFullScreenContent() {
                            adshow = 2;

                        }
                    })


                    super.onAdLoaded(interstitialAd)
                }
            })

    }
public override fun onDestroy() {
    // The receiver registered in onResume is already removed in onPause; this removal does
    // nothing then.
    LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiver)
    super.onDestroy()
}

    /**
     * Created in init with the hosting activity. It is shown only by the limited-trial
     * server-switch path and is dismissed by that path's delayed runnable.
     */
    var pd: ProgressDialog? = null

    /**
     * Posts a numeric journey value with the session token as a Bearer header. On success the body
     * goes through Gson and is parsed back into a JSONObject that is not kept, so only a
     * JSONException has any effect, and it is printed. Network failures are logged with Log.e.
     */
    fun send_journey(value : Int) {
        Api.getClient().serverLog("Bearer " + sessionManager.gettunneltoken(), value)
            .enqueue(object : Callback<ServerResponse?> {
                override fun onResponse(
                    call: Call<ServerResponse?>,
                    response: Response<ServerResponse?>
                ) {
                    try {
                        val responceObject = response.body()!!
                        val strResponse: String = Gson().toJson(responceObject)

                        JSONObject(strResponse)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {
                    Log.e(tag, "failure: " + t.message)
                }
            })
    }
    /**
     * Asks the API for a server when none is saved. On success it stores the server's address and
     * JSON object in SessionManager and fills the same card views init fills for a saved server.
     * On a JSON error or network failure it leaves selectedserver visible and clickable, so the
     * user can still choose a server manually.
     */
    fun getshuffle() {
        Api.getClient().get_shuffle().enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // The answer is dropped when the view is already gone.
                view ?: return
                // findViewById returns null when the id is not in this layout, and the check
                // avoids a NullPointerException on the visibility write.
                if (requireView().findViewById<LinearLayout>(R.id.selectedserver) != null)
                    requireView().findViewById<LinearLayout>(R.id.selectedserver).visibility =
                        View.VISIBLE
                try {
                    requireView().findViewById<TextView>(R.id.txt_connect_recent).text =
                        "Quick Connect"
                    // The body is read once as a string; OkHttp response bodies can only be
                    // consumed once. An error status has no body and is shown like a failure.
                    val body = response.body()
                    if (body == null) {
                        requireView().findViewById<LinearLayout>(R.id.selectedserver).isClickable = true
                        Toast.makeText(activity!!, "" + response.message(), Toast.LENGTH_SHORT).show()
                        return
                    }
                    val responce = body.string()
                    val jsonObject = JSONObject(responce)
                    requireView().findViewById<CardView>(R.id.img_card).setVisibility(View.VISIBLE)
                    // The address is saved in the session first and then read back for both IP
                    // views, so the session and the views hold the same value.
                    sessionManager.setipaddress(
                        jsonObject.getJSONObject("response")
                            .getJSONObject("data").getString("ip_address")
                    )
                    requireView().findViewById<TextView>(R.id.txt_ip).text=sessionManager.getipaddress();
                    requireView().findViewById<TextView>(R.id.txt_ip_forth).text=sessionManager.getipaddress();


                    Glide.with(activity!!).load(
                        "https://admin.vpnvendor.example/storage/uploads/flag/" + jsonObject.getJSONObject(
                            "response"
                        ).getJSONObject("data").getString("flag_icon").replace("\"", "")

                    ).into(requireView().findViewById<ImageView>(R.id.flag));

                    // getJSONObject never returns null and throws JSONException instead, so the !!
                    // below always passes here. A missing "response" or "data" key goes to the
                    // JSONException catch.
                    val server_object: JSONObject? = jsonObject.getJSONObject("response")
                        .getJSONObject("data")
                    // The object saved here is what init later reads back, through its
                    // "nameValuePairs" key, for the saved-server card, the connect analytics and
                    // the connect button's server check.
                    sessionManager.setserverobject(server_object!!)
                    requireView().findViewById<TextView>(R.id.servername).setText(
                        jsonObject.getJSONObject(
                            "response"
                        ).getJSONObject("data").getString("name")
                    )
                    requireView().findViewById<TextView>(R.id.servername2).setText(
                        jsonObject.getJSONObject(
                            "response"
                        ).getJSONObject("data").getString("name")
                    )
                    if(server_object.getInt("is_premium") == 0){
                        requireView().findViewById<ImageView>(R.id.rank).setImageDrawable(activity!!.getDrawable(R.drawable.free));
                    }else{
                        requireView().findViewById<ImageView>(R.id.rank).setImageDrawable(activity!!.getDrawable(R.drawable.rank));
                    }

                    requireView().findViewById<TextView>(R.id.server_name_connecting).setText(jsonObject.getJSONObject("response").getJSONObject("data").getString("name"))
                    requireView().findViewById<TextView>(R.id.servername_connecting).setText(jsonObject.getJSONObject("response").getJSONObject("data").getString("name"))
                    Glide.with(context!!).load(
                        "https://admin.vpnvendor.example/storage/uploads/flag/" + jsonObject.getJSONObject(
                            "response"
                        ).getJSONObject("data").getString("flag_icon").replace(
                            "\"",
                            ""
                        )
                    ).into(requireView().findViewById<ImageView>(R.id.flag_connecting))
                    Glide.with(context!!).load(
                        "https://admin.vpnvendor.example/storage/uploads/flag/" + jsonObject.getJSONObject(
                            "response"
                        ).getJSONObject("data").getString("flag_icon").replace(
                            "\"",
                            ""
                        )
                    ).into(requireView().findViewById<ImageView>(R.id.flag2))

                    Glide.with(context!!).load(
                        "https://admin.vpnvendor.example/storage/uploads/flag/" + jsonObject.getJSONObject(
                            "response"
                        ).getJSONObject("data").getString("flag_icon").replace(
                            "\"",
                            ""
                        )
                    ).into(requireView().findViewById<CircleImageView>(R.id.server_img_connecting))

                } catch (e: JSONException) {
                    // On malformed JSON, the card is still made visible and clickable, so tapping
                    // it opens the server list instead of leaving a dead card.
                    if (requireView().findViewById<LinearLayout>(R.id.selectedserver) != null) requireView().findViewById<LinearLayout>(
                        R.id.selectedserver
                    ).visibility =
                        View.VISIBLE
                    if (requireView().findViewById<LinearLayout>(R.id.selectedserver) != null) requireView().findViewById<LinearLayout>(
                        R.id.selectedserver
                    ).isClickable =
                        true
                    e.printStackTrace()
                }
            }


            // A late failure after the view is gone is dropped. Otherwise the card is enabled as
            // in the JSON-error case, and the throwable's text is shown in a toast.
            override fun onFailure(
                call: Call<ResponseBody?>,
                t: Throwable
            ) {
                view ?: return
                if (requireView().findViewById<LinearLayout>(R.id.selectedserver) != null) requireView().findViewById<LinearLayout>(
                    R.id.selectedserver
                ).setVisibility(View.VISIBLE)
                if (requireView().findViewById<LinearLayout>(R.id.selectedserver) != null) requireView().findViewById<LinearLayout>(
                    R.id.selectedserver
                ).setClickable(true)
                Toast.makeText(activity!!, "" + t.toString(), Toast.LENGTH_SHORT).show()


            }
        })
    }


    /**
     * A TV gets landscape and anything else gets portrait. activity!! throws if this is called
     * while the fragment is detached.
     */
    fun SetOrientation() {
        if (isTV()) {
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Asks UiModeManager for the current mode type, and only Configuration.UI_MODE_TYPE_TELEVISION
     * counts as TV. Desk, car or watch modes all return false.
     */
    fun isTV(): Boolean {
        val uiModeManager: UiModeManager =
            activity!!.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
    }

    var loadListener: IUnityAdsLoadListener? = null




    /**
     * Implements the listener method with no body, so the visibility passed by
     * toggleConnectButtonState, or by the activity, changes nothing in this fragment.
     */
    override fun setSmartConnectVisibility(visibility: Int) {

    }

}
