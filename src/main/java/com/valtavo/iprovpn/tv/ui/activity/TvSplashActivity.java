/*
 * Launch screen that reads two bundled JSON assets into preference files and asks the server for
 * app settings. About two seconds after a good reply it opens the maintenance, login or home
 * screen, logging in again in the background when credentials or a Google account are saved.
 * onCreate also starts the install referrer, analytics, ads and attribution SDKs, and onResume
 * loads an interstitial whose dismissal starts the same password login. The SessionManager
 * instance is the shared store: splash_call reads the logged-in flag and saved credentials from
 * it, while dO_logIn, do_social and User_view write the server's answers back into it. The
 * referrer URL captured by onCreate's asynchronous callback is read only later by User_view.
 */
package com.valtavo.iprovpn.tv.ui.activity;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.airbnb.lottie.LottieAnimationView;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.Network.ApiClient;
import com.valtavo.iprovpn.Network.AppFlyerEvents;
import com.valtavo.iprovpn.Network.Common;
import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.Network.FirebaseEvents;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.model.serviceResponse.UserResponse;
import com.valtavo.iprovpn.openVpnUtils.Data;
import com.valtavo.iprovpn.openVpnUtils.EncryptData;
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils;
import com.valtavo.iprovpn.ui.activity.HomeActivity;
import com.valtavo.iprovpn.ui.activity.No_internet_Screen;
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity;
import com.valtavo.iprovpn.ui.activity.Tunnel_TvHomeActivity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Under_Main;
import com.valtavo.iprovpn.utils.AppConstant;
import com.valtavo.iprovpn.utils.Connectivity;
import com.valtavo.iprovpn.utils.SessionManager;
import com.valtavo.iprovpn.utils.SnackBarUtils;
import com.valtavo.iprovpn.utils.StaticMethods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One activity serves both TV and phone launches; the device type, from isTV or
 * StaticMethods.isTV, decides the orientation and which home screen is opened.
 */
public class TvSplashActivity extends Activity {

    public static final String TAG = "TvSplashActivity";
    /**
     * Install referrer string set by the referrer callback in onCreate and sent to the server by
     * User_view; it stays null if the referrer service is unsupported, unavailable or has not
     * answered yet.
     */
    String referrerUrl;
    /**
     * Timer whose single task, scheduled by splash_call, waits 2000 ms before routing; that task
     * runs on the timer's own thread, hence the hop back to the UI thread inside it.
     */
    Timer timer;
    LottieAnimationView animation_view;
    SessionManager sessionManager;
    ImageView imageView,logo_img;
    /**
     * Interstitial loaded in onResume; it is cleared once its content shows, so the same ad object
     * is not shown a second time.
     */
    InterstitialAd minterstitialAd;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Sign-in options asking for the email on top of the default profile; built in onCreate.
     */
    GoogleSignInOptions gso;
    GoogleSignInClient gsc;
    InstallReferrerClient referrerClient;
    /**
     * Reassigned by getFileDetails to three preference files in turn (app_details,
     * connection_data, app_values), so after that method it points at app_values.
     */
    SharedPreferences SharedAppDetails;

    /**
     * Index into the "free" array of the app details asset; as an int field it starts at 0, so the
     * first free server is read unless it is changed before getFileDetails runs.
     */
    int freeServerIndex;

    /**
     * Raw text of the two bundled assets, each line followed by a newline; empty when an asset
     * cannot be read.
     */
    String AppDetails, FileDetails;
    /**
     * Wake lock taken in onCreate and given back in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Lets this window show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard backlight at full brightness; acquire()
        // with no timeout holds it until onDestroy releases it.
        this.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
        wakeLock.acquire();


        // Created before any network call, because splash_call's response handler schedules the
        // routing task on it.
        timer = new Timer();
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        // The connection is asynchronous: the listener runs later, so referrerUrl is still unset
        // while the rest of onCreate goes on.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only the OK case reads the referrer; the other codes store nothing and
                // referrerUrl stays null.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            // getInstallReferrer calls into the Play Store service and can throw
                            // RemoteException, caught below, which also leaves referrerUrl null.
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            referrerUrl = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();


                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        //Connection couldn't be established.
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });

        animation_view = findViewById(R.id.animation_view);
        // Attribution event recorded on every splash launch.
        AppFlyerEvents.splash_event(this,"af_app_opened","App_Opened");
        // Kept in a field because dO_logIn later logs its login event through it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        gsc = GoogleSignIn.getClient(this, gso);
        // Splash analytics event tagged with the device model.
        FirebaseEvents.splash_event(mFirebaseAnalytics,Build.MODEL);
        // Starts the Mobile Ads SDK; the ad load in onResume does not wait for this listener to
        // fire.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        FirebaseInstanceId.getInstance().getToken();
        imageView = findViewById(R.id.imageView2);
        logo_img = findViewById(R.id.logo_img);
        // One loaded animation object drives both the image and the logo, so the two move in step.
        final Animation bounce = AnimationUtils.loadAnimation(TvSplashActivity.this, R.anim.bounce);
        imageView.startAnimation(bounce);
        logo_img.startAnimation(bounce);
        // Must exist before splash_call and before onResume's ad callback, since both read the
        // saved login state through it.
        sessionManager = new SessionManager(this);
        FirebaseAnalytics.getInstance(this);
        // Set before routing starts so the splash is laid out in the orientation the device type
        // calls for.
        SetOrientation();
        // Reads the assets synchronously on the main thread and fills the preference files before
        // the settings request is sent.
        getAppDetails();
        // Once per splash: a pause and resume must not fetch and route a second time.
        splash_call();



        // Starts attribution; a toast appears only on success and errors are ignored.
        AppsFlyerLib.getInstance().start(getApplicationContext(), "YOUR_APPSFLYER_DEV_KEY", new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(TvSplashActivity.this, "Successfull", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onError(int code, @NonNull String message) {
            }
        });


    }

    /**
     * Landscape when the UI mode is television, portrait on any other device.
     */
    public void SetOrientation() {
        if (isTV()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Decided by the current UI mode type, not by screen size; the outcome is also logged.
     */
    public boolean isTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            Log.d(TAG, "Running on a TV Device");
            return true;
        } else {
            Log.d(TAG, "Running on a non-TV Device");
            return false;
        }
    }
    /**
     * Requests a fresh interstitial on every resume, so returning to the splash replaces any ad
     * loaded before.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.inter_admob_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The callbacks are attached right after loading, before the ad can be shown, so
                // its dismissal is always caught.
                minterstitialAd = interstitialAd;
                minterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Treated as logged out only when both the email and the login password
                        // are null; with either one saved it tries dO_logIn with the saved email
                        // and password.
                        if (sessionManager.getEmail() == null && sessionManager.getPasswordLogin() == null) {
                            startActivity(new Intent(TvSplashActivity.this, Tunnel_Login_Activity.class));
                            overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            finish();
                        } else {
                            dO_logIn(sessionManager.getEmail(), sessionManager.getPassword());
                        }

                        super.onAdDismissedFullScreenContent();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);

                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();

                        // Dropped as soon as it is on screen, because an interstitial object can
                        // be shown only once.
                        minterstitialAd = null;
                    }
                });

                super.onAdLoaded(interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        });

        super.onStart();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released only while held, because release() on a reference-counted lock that is not held
        // throws a RuntimeException.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Logs in through the Retrofit service, passing 1 as the third argument; when the body's error
     * code is 0 it stores the user, token, subscription flag and server list and then opens the TV
     * or phone home screen, and any other code shows the server's message and opens the login
     * screen.
     */
    private void networkLogin(final String email, final String password) {
        if (AppConstant.IS_DEBUG)
            Log.d("", "email: " + email);
        try {

            // Built through NetworkUtils' service, whereas dO_logIn and do_social go through
            // Api.getClient.
            Call<UserResponse> callLogin = NetworkUtils.Companion.getAPIService().login(email, password, 1);

            callLogin.enqueue(new Callback<UserResponse>() {
                @Override
                public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                    UserResponse userResponse = response.body();

                    try {
                        if(AppConstant.IS_DEBUG) {
                            Gson gson = new Gson();
                            String jsonString = gson.toJson(userResponse);
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(jsonString);
                                // Pretty-prints the whole parsed body with an indent of 4, only in
                                // debug builds.
                                Log.d(TAG,"jsonObject: " + jsonObject.toString(4));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Error code 0 means success; any other value takes the else branch.
                        if (userResponse.getError() == 0) {
                            sessionManager.setUserObject(userResponse.getUserinfo());
                            sessionManager.setToken(userResponse.getToken());
                            sessionManager.setSubscription(userResponse.getSubscription());
                            sessionManager.setServerList(userResponse.getServerList());
                            // With a subscription the product and its name are stored; without one
                            // the package label becomes "No subscription" and the product is
                            // cleared.
                            if (userResponse.getSubscription()) {
                                sessionManager.SetPackage(userResponse.getProduct().getProductName());
                                sessionManager.setProduct(userResponse.getProduct());
                            } else {
                                sessionManager.SetPackage("No subscription");
                                sessionManager.setProduct(null);
                            }

                            // Credentials are saved only after the server has accepted them, so a
                            // later splash can log in with them again.
                            sessionManager.setUserPasswordLogin(password);
                            sessionManager.setUserEmailLogin(email);

                            // StaticMethods.isTV picks the TV home screen, otherwise the phone
                            // home screen.
                            if(StaticMethods.isTV(TvSplashActivity.this)){
                                startActivity(new Intent(TvSplashActivity.this, Tunnel_TvHomeActivity.class));

                            }else {
                                startActivity(new Intent(TvSplashActivity.this, HomeActivity.class));

                            }
                        } else {
                            SnackBarUtils.showSnackBar(findViewById(android.R.id.content), userResponse.getMessage(), Snackbar.LENGTH_SHORT);
                         startActivity(new Intent(TvSplashActivity.this, Tunnel_Login_Activity.class));
                            overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            finish();
                        }
                    } catch (Exception ex) { ex.printStackTrace(); }
                }

                @Override
                public void onFailure(Call<UserResponse> call, Throwable t) {
                    // Network or conversion failure: back to the login screen, with the error text
                    // shown in a snackbar.
                    Log.e(TAG, "failure: " + t.getMessage());
                    startActivity(new Intent(TvSplashActivity.this, Tunnel_Login_Activity.class));
                    overridePendingTransition(R.anim.open_next, R.anim.close_main);
                    finish();

                    SnackBarUtils.showSnackBar(findViewById(android.R.id.content), getResources().getString(R.string.error) + t.getMessage(), Snackbar.LENGTH_SHORT);
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The text depends only on Connectivity.isConnected at call time: a server timeout while
     * online gives "Error connecting server", the same call offline gives "No network".
     */
    private String getErrorMessage(String error) {
        String errMsg = "";
        if (Connectivity.isConnected(this))
            errMsg = "Error connecting server";
        else
            errMsg = "No network";
        return errMsg;
    }

    /**
     * Password login through the ApiClient, sending the push token, the platform name and the
     * device model; a well-formed reply is copied into SessionManager, the device is registered
     * with User_view and the home screen opens, while a failed call, a non-2xx reply or a
     * malformed body opens the login screen instead.
     */
    public void dO_logIn(String email, String password) {
        // Push token read synchronously; it can be null before a token has been generated.
        String firebase_id = FirebaseInstanceId.getInstance().getToken();
        ApiClient api = Api.getClient();
        // Raw Callback, so the body arrives as an untyped ResponseBody and is parsed by hand with
        // org.json.
        api.do_login(email, password, firebase_id, "android", Build.MODEL).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final Throwable e) {
                startActivity(new Intent(TvSplashActivity.this, Tunnel_Login_Activity.class));
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                finish();
                Toast.makeText(TvSplashActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    if (response.isSuccessful()) {
                        String message = response.message();
                        // string() on the body can throw IOException, which the outer catch
                        // handles.
                        String jsonData = ((ResponseBody) response.body()).string();
                        JSONObject Jobject;
                        try {
                            Jobject = new JSONObject(jsonData);
                            // Empty marks a password login; do_social sets "google" instead.
                            Constants.google = "";
                            // Every field comes from response.data.user except the token at
                            // response.data.token; a missing key throws JSONException and sends
                            // the user to the login screen.
                            sessionManager.settunnelname(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("full_name"));
                            sessionManager.settunneltoken(Jobject.getJSONObject("response").getJSONObject("data").getString("token"));
                            sessionManager.settunnelemail(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("email"));

                            // The same email and password go into both the login slots and the
                            // plain credential slots.
                            sessionManager.setUserPasswordLogin(password);
                            sessionManager.setUserEmailLogin(email);
                            sessionManager.setUserPassword(password);
                            sessionManager.setUserEmail(email);
                            sessionManager.setLoggedin(true);
                            // An empty android_version is stored as null for the version code,
                            // while the next step passes the raw string, empty or not, to the
                            // current version code.
                            if (Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version").equals("")) {
                                sessionManager.setVersioncode(null);
                            } else {
                                sessionManager.setVersioncode(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version"));
                            }
                            sessionManager.setcurrentversioncode(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version"));
                            // is_active_subscription of 1 stores the active_subscription object
                            // and an empty trial marker; any other value stores the trial marker
                            // "time" and no active subscription.
                            if (Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("is_active_subscription") == 1) {
                                sessionManager.setSubscription(true);
                                sessionManager.setTrial("");
                                sessionManager.setactivesub(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getJSONObject("active_subscription"));

                            } else {
                                sessionManager.setSubscription(false);
                                sessionManager.setTrial("time");
                                sessionManager.setactivesub(null);
                            }
                            // Registers this device against the user id before the id itself is
                            // saved.
                            User_view(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("id"));
                            sessionManager.set_User_id(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("id"));


                            if (StaticMethods.isTV(TvSplashActivity.this)   ) {
                                startActivity(new Intent(TvSplashActivity.this, Tunnel_TvHomeActivity.class));

                            } else {
                                startActivity(new Intent(TvSplashActivity.this, HomeActivity.class));


                            }
                            // finish() follows the start directly and the transition override
                            // comes after it, so the home screen slides in as the splash closes.
                            finish();
                            overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            // Login analytics event with the email and device model, sent only on
                            // this success path.
                            FirebaseEvents.login_event(mFirebaseAnalytics,email,Build.MODEL);
                        } catch (JSONException e) {

                            startActivity(new Intent(TvSplashActivity.this, Tunnel_Login_Activity.class));
                            overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            finish();

                            e.printStackTrace();
                        }
                    } else {
                        // Non-2xx reply: the error body is read and the user is sent to log in by
                        // hand.
                        String errorBody = response.errorBody().string();
                        startActivity(new Intent(TvSplashActivity.this, Tunnel_Login_Activity.class));
                        overridePendingTransition(R.anim.open_next, R.anim.close_main);
                        finish();
                    }

                } catch (IOException e) {
                    startActivity(new Intent(TvSplashActivity.this, Tunnel_Login_Activity.class));
                    overridePendingTransition(R.anim.open_next, R.anim.close_main);
                    finish();
                    Toast.makeText(TvSplashActivity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
        });

    }


    /**
     * Loads the app details asset; an empty result marks the details as missing in Data and skips
     * the file details, otherwise it marks them present and goes on to getFileDetails.
     */
    void getAppDetails() {

        AppDetails = getJsonAppDetails();

        // getJsonAppDetails returns an empty string when the asset cannot be read, so that case
        // takes this return.
        if (AppDetails == null || AppDetails.equals("")) {

            Data.isAppDetails = false;
            return;
        }

        Log.e("AppDetails", AppDetails);

        Data.isAppDetails = true;
        getFileDetails();
    }

    /**
     * Pulls the ads value, the first update entry, one free server and its matching .ovpn file out
     * of the two assets and writes them to three preference files, encrypting the .ovpn text and
     * both raw assets.
     */
    void getFileDetails() {

        FileDetails = getJsonFileDetails();
        Log.d("ttt  TvSplashActivity", FileDetails);

        // Set without checking the file text; an unreadable file asset only makes the parsing
        // below fail.
        Data.isConnectionDetails = true;


        // "NULL" is what gets stored for any field whose block below fails, since every block
        // catches its own exception and the later blocks still run.
        String up_version = "NULL", up_title = "NULL", up_description = "NULL",
                up_size = "NULL", ads = "NULL",
                id = "NULL", file_id = "NULL", file = "NULL",
                city = "NULL", country = "NULL", image = "NULL", ip = "NULL",
                active = "NULL", signal = "NULL";

        try {
            JSONObject appDetailsJson = new JSONObject(AppDetails);
            ads = appDetailsJson.getString("ads");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            JSONObject appDetailsJson = new JSONObject(AppDetails);
            // Only the first element of "update" is read.
            JSONArray updates = appDetailsJson.getJSONArray("update");
            JSONObject update = updates.getJSONObject(0);

            up_version = update.getString("version");
            up_title = update.getString("title");
            up_description = update.getString("description");
            up_size = update.getString("size");

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            JSONObject appDetailsJson = new JSONObject(AppDetails);
            JSONArray freeServers = appDetailsJson.getJSONArray("free");
            // A missing "free" key or an index past the array end leaves all eight server fields
            // at "NULL".
            JSONObject freeServer = freeServers.getJSONObject(freeServerIndex);

            id = freeServer.getString("id");
            file_id = freeServer.getString("file");
            city = freeServer.getString("city");
            country = freeServer.getString("country");
            image = freeServer.getString("image");
            ip = freeServer.getString("ip");
            active = freeServer.getString("active");
            signal = freeServer.getString("signal");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONObject fileDetailsJson = new JSONObject(FileDetails);
            JSONArray ovpnFiles = fileDetailsJson.getJSONArray("ovpn_file");
            // The free server's "file" value is an index into ovpn_file, then replaced by that
            // entry's own id: free[0].file = "2" reads ovpn_file[2]; if file_id is still "NULL",
            // Integer.valueOf throws NumberFormatException and file stays "NULL".
            JSONObject ovpnFile = ovpnFiles.getJSONObject(Integer.valueOf(file_id));

            file_id = ovpnFile.getString("id");
            file = ovpnFile.getString("file");

        } catch (Exception e) {
            e.printStackTrace();
        }


        EncryptData data = new EncryptData();

        try {
            // An empty version name becomes "0.0.0"; any exception here skips the whole
            // app_details write, as all its puts share this try.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (versionName.isEmpty())
                versionName = "0.0.0";
            // Update details and the running version are stored side by side under app_details.
            SharedAppDetails = getSharedPreferences("app_details", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = SharedAppDetails.edit();
            editor.putString("ads", ads);
            editor.putString("up_title", up_title);
            editor.putString("up_description", up_description);
            editor.putString("up_size", up_size);
            editor.putString("up_version", up_version);
            editor.putString("cu_version", versionName);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The chosen server, with its .ovpn text encrypted, goes to connection_data; if
            // encrypt throws, nothing in this block is saved.
            SharedAppDetails = getSharedPreferences("connection_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = SharedAppDetails.edit();
            editor.putString("id", id);
            editor.putString("file_id", file_id);
            editor.putString("file", data.encrypt(file));
            editor.putString("city", city);
            editor.putString("country", country);
            editor.putString("image", image);
            editor.putString("ip", ip);
            editor.putString("active", active);
            editor.putString("signal", signal);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            SharedAppDetails = getSharedPreferences("app_values", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = SharedAppDetails.edit();
            // Both asset texts are kept encrypted in app_values.
            editor.putString("app_details", data.encrypt(AppDetails));
            editor.putString("file_details", data.encrypt(FileDetails));
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sets visibility first and then plays the animation, so an invisible view still animates
     * unseen; viewId must exist in the current layout, since the view is used without a null
     * check.
     */
    public void startAnimation(Context context, int viewId, int animationId, boolean isVisible) {
        View view = findViewById(viewId);
        if (isVisible)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.INVISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(context, animationId));
    }

    /**
     * Reads fileDetails/fileDetails.json from the assets; if opening fails, the null stream makes
     * both wrapper constructors throw, each caught on its own, and the method returns an empty
     * string.
     */
    private String getJsonFileDetails() {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            is = getAssets().open("fileDetails/fileDetails.json");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            isr = new InputStreamReader(is);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators, so each line gets '\n' again: "a\r\nb" comes back
            // as "a\nb\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same reading as getJsonFileDetails, for appDetails/appDetails.json; an empty result means
     * the asset could not be read.
     */
    private String getJsonAppDetails() {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            is = getAssets().open("appDetails/appDetails.json");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            isr = new InputStreamReader(is);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Google social login sending email, provider id, display name, push token, platform and
     * manufacturer plus model; success copies the user into SessionManager the way dO_logIn does
     * and opens the home screen.
     */
    public void do_social(String email, String provider_id, String full_name) {
        String firebase_id = FirebaseInstanceId.getInstance().getToken();
        ApiClient api = Api.getClient();
        // Raw Callback again, so the body is parsed by hand below.
        api.do_socialLogin(email, "google", provider_id, full_name, firebase_id, "android", Build.MANUFACTURER+" "+Build.MODEL).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final Throwable e) {
                Toast.makeText(TvSplashActivity.this, e.toString(), Toast.LENGTH_SHORT).show();

                if (StaticMethods.isTV(TvSplashActivity.this)  ) {
                    startActivity(new Intent(TvSplashActivity.this, Tunnel_TvHomeActivity.class));

                } else {
                    startActivity(new Intent(TvSplashActivity.this, HomeActivity.class));


                }
                finish();
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                sessionManager.setUserEmailLogin(null);
                sessionManager.setUserPasswordLogin(null);
                sessionManager.setLoggedin(false);
                sessionManager.clearUserInfo();
                sessionManager.setserverobject(null);
                sessionManager.setSubscription(false);
                Constants.jsonObject = null;

            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    if (response.isSuccessful()) {
                        String message = response.message();
                        String jsonData = ((ResponseBody) response.body()).string();

                        JSONObject Jobject;
                        try {
                            Jobject = new JSONObject(jsonData);
                            // Marks a Google login; dO_logIn sets it back to empty.
                            Constants.google = "google";
                            sessionManager.settunnelname(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("full_name"));
                            sessionManager.settunneltoken(Jobject.getJSONObject("response").getJSONObject("data").getString("token"));
                            sessionManager.settunnelemail(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("email"));
                            // The provider id from the reply is stored in both password slots.
                            sessionManager.setUserPasswordLogin(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("provider_id"));
                            sessionManager.setUserEmailLogin(email);
                            sessionManager.setUserPassword(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("provider_id"));
                            sessionManager.setUserEmail(email);
                            sessionManager.setLoggedin(true);
                            if (Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version").equals("")) {
                                sessionManager.setVersioncode(null);
                            } else {
                                sessionManager.setVersioncode(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version"));

                            }
                            sessionManager.setcurrentversioncode(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version"));
                            if (Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("is_active_subscription") == 1) {
                                sessionManager.setSubscription(true);
                                sessionManager.setTrial("");
                                sessionManager.setactivesub(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getJSONObject("active_subscription"));
                            } else {
                                sessionManager.setSubscription(false);
                                sessionManager.setTrial("time");
                                sessionManager.setactivesub(null);
                            }

                            // Registers the device before saving the user id, as dO_logIn does.
                            User_view(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("id"));

                            sessionManager.set_User_id(Jobject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("id"));

                            if (StaticMethods.isTV(TvSplashActivity.this)  ) {
                                startActivity(new Intent(TvSplashActivity.this, Tunnel_TvHomeActivity.class));

                            } else {
                                startActivity(new Intent(TvSplashActivity.this, HomeActivity.class));


                            }
                            finish();
                            overridePendingTransition(R.anim.open_next, R.anim.close_main);
                        } catch (JSONException e) {

                            // A malformed reply is only logged; no screen is started here.
                            e.printStackTrace();

                        }
                    } else {
                        // Error reply: the toast appears only if the error body parses as JSON,
                        // and no screen is started.
                        String errorBody = response.errorBody().string();
                        try {
                            JSONObject jObject = new JSONObject(errorBody);
                            Toast.makeText(TvSplashActivity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }

                    }

                } catch (IOException e) {
                    Toast.makeText(TvSplashActivity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
        });

    }


    /**
     * Fetches app-wide settings and, 2000 ms after a good reply, routes the user; without a
     * network, on a failed call or on a non-2xx reply it opens the no-internet screen and finishes
     * instead.
     */
    public void splash_call() {
        if(Common.isNetworkAvailable(this)) {
            ApiClient api = Api.getClient();
            // Untyped callback; the body is read as a string and parsed by hand.
            api.get_full_data().enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable e) {

                    Toast.makeText(TvSplashActivity.this, "Failure! Something went wrong", Toast.LENGTH_SHORT).show();
                    // As with no network: the no-internet screen, whose Retry opens the splash again.
                    startActivity(new Intent(TvSplashActivity.this, No_internet_Screen.class));
                    finish();
                }

                @Override
                public void onResponse(Call call, Response response) {

                    try {
                        if (response.isSuccessful()) {
                            String message = response.message();
                            String jsonData = ((ResponseBody) response.body()).string();

                            JSONObject finalJSONObject;
                            try {
                                finalJSONObject = new JSONObject(jsonData);
                                // The Lottie animation starts only once the reply has parsed.
                                animation_view.setAnimation(R.raw.animation);
                                animation_view.playAnimation();
                                // Settings come from the first element of response.data: the
                                // current Android version, trial minutes, and announcement status,
                                // URL and text.
                                sessionManager.setVersioncode(finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("current_version_android"));
                                sessionManager.set_trial_min(finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getInt("server_usage_minute"));
                                sessionManager.setstatusannounce(finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getInt("announcement_status"));
                                sessionManager.setannounceurl(finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("announcement_url"));
                                sessionManager.setannouncename(finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("announcement"));


                                // Read now, before the delay, so the routing decision uses the
                                // account known when the reply came in.
                                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(TvSplashActivity.this);
                                // A TimerTask runs on the timer thread, so routing is posted to
                                // the UI thread before it starts activities.
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        TvSplashActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // A maintenance flag of 1 wins over any login state
                                                    // and passes maintenance_message to the next screen
                                                    // as "msg".
                                                    if (finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getInt("is_maintenance") == 1) {
                                                        Intent intent = new Intent(TvSplashActivity.this, Tunnel_Under_Main.class);
                                                        intent.putExtra("msg", finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("maintenance_message"));
                                                        startActivity(intent);
                                                        finish();
                                                        overridePendingTransition(R.anim.open_next, R.anim.close_main);
                                                    } else {
                                                        // Logged in: with neither email nor password saved
                                                        // it opens manual login; with a last Google account
                                                        // it uses do_social; otherwise dO_logIn with the
                                                        // saved pair.
                                                        if (sessionManager.getLoggedin()) {
                                                            if (sessionManager.getEmail() == null && sessionManager.getPassword() == null) {
                                                                startActivity(new Intent(TvSplashActivity.this, Tunnel_Login_Activity.class));
                                                                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                                                                finish();
                                                            } else if (account != null) {

                                                                // Account fields are read from the Gson-serialized form by their internal names
                                                                Gson gson = new Gson();
                                                                String jsonString = gson.toJson(account);
                                                                JSONObject jsonObject;
                                                                try {
                                                                    jsonObject = new JSONObject(jsonString);
                                                                    // If any of the three keys is absent, the exception
                                                                    // is only logged and no screen is started.
                                                                    do_social(jsonObject.getString("zaf"), jsonObject.getString("zak"), jsonObject.getString("zal"));
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }

                                                            } else {
                                                                dO_logIn(sessionManager.getEmail(), sessionManager.getPassword());
                                                            }
                                                        } else {
                                                            // Not logged in: the device is registered under user
                                                            // id 0, the saved session is wiped and the home
                                                            // screen opens without a login.
                                                            User_view(0);
                                                            sessionManager.setUserEmailLogin(null);
                                                            sessionManager.setUserPasswordLogin(null);
                                                            sessionManager.setLoggedin(false);
                                                            sessionManager.clearUserInfo();
                                                            Constants.jsonObject = null;


                                                            if(StaticMethods.isTV(TvSplashActivity.this)){
                                                                startActivity(new Intent(TvSplashActivity.this, Tunnel_TvHomeActivity.class));

                                                            }else {
                                                                startActivity(new Intent(TvSplashActivity.this, HomeActivity.class));

                                                            }

                                                            finish();
                                                            overridePendingTransition(R.anim.open_next, R.anim.close_main);
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }, 2000);


                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        } else {

                            // A non-2xx settings reply leads to the no-internet screen, the same
                            // as a failed call.
                            String errorBody = response.errorBody().string();
                            startActivity(new Intent(TvSplashActivity.this, No_internet_Screen.class));
                            finish();
                        }

                    } catch (IOException e) {
                        // Reading the body failed; the user gets a toast and the no-internet
                        // screen.
                        Toast.makeText(TvSplashActivity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        startActivity(new Intent(TvSplashActivity.this, No_internet_Screen.class));
                        finish();
                    }

                }
            });
        }else {
            // No network before any request: straight to the no-internet screen with the slide
            // transition.
            Intent intent = new Intent(TvSplashActivity.this, No_internet_Screen.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.open_next, R.anim.close_main);
        }
    }



    /**
     * Registers the device with the server under user_id (0 from splash_call's not-logged-in
     * path), sending ANDROID_ID, push token, platform, manufacturer plus model and the install
     * referrer; the returned data.id is logged as a splash view event and saved as the actor id.
     */
    public void User_view(int user_id){
        if(Common.isNetworkAvailable(this)) {
            // ANDROID_ID is the per-device id read from secure settings.
            String android_id = Settings.Secure.getString(TvSplashActivity.this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String firebase_id = FirebaseInstanceId.getInstance().getToken();
            ApiClient api = Api.getClient();
            // referrerUrl is sent as it stands at this moment, null if the referrer callback has
            // not yet set it.
            api.do_create_user(user_id, firebase_id, android_id, "android", Build.MANUFACTURER+" "+Build.MODEL,referrerUrl).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable e) {

                    Toast.makeText(TvSplashActivity.this, "Failure! Something went wrong", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(Call call, Response response) {

                    try {
                        if (response.isSuccessful()) {

                            String message = response.message();

                            String jsonData = ((ResponseBody) response.body()).string();

                            JSONObject Jobject;
                            try {
                                Jobject = new JSONObject(jsonData);
                                // Records a "Splash Screen Viewed" event keyed by the id the
                                // server just returned.
                                Constants.User_view(TvSplashActivity.this,"user_devices","splash_activity", Jobject.getJSONObject("response").getJSONObject("data").getInt("id"), "splash_activity",1,"Splash Screen Viewed","","");

                                // The server's device record id becomes the actor id in
                                // SessionManager.
                                sessionManager.set_actor_id(Jobject.getJSONObject("response").getJSONObject("data").getInt("id"));

                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        } else {
                            // The error body is read and dropped; nothing else changes.
                            String errorBody = response.errorBody().string();


                        }

                    } catch (IOException e) {
                        Toast.makeText(TvSplashActivity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                }
            });
        }else {
            // Without a network it opens the no-internet screen and finishes this activity.
            Intent intent = new Intent(TvSplashActivity.this, No_internet_Screen.class);
            startActivity(intent);
            finish();

            overridePendingTransition(R.anim.open_next, R.anim.close_main);
        }

    }

}
