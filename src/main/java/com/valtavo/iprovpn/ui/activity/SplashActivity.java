/*
 * Shows the launch screen and decides which screen the app opens next. onCreate prepares the
 * window, wake lock, install-referrer lookup, analytics, sign-in client and logo animation. It
 * also copies the bundled JSON assets into SharedPreferences through getAppDetails and then
 * getFileDetails. Each onResume calls splash_call, which fetches remote settings, stores them in
 * SessionManager and, after a 2000 ms timer delay, routes to one of four places: the maintenance
 * screen, a silent re-login through do_social or dO_logIn, the home screen for a logged-out user,
 * or No_internet_Screen on any failure. The timer and wake lock are shared across these steps and
 * are released in onDestroy.
 */
package com.valtavo.iprovpn.ui.activity;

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
import com.valtavo.iprovpn.Network.AppFlyerEvents;
import com.valtavo.iprovpn.Network.Common;
import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.Network.FirebaseEvents;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.model.serviceResponse.UserResponse;
import com.valtavo.iprovpn.openVpnUtils.Data;
import com.valtavo.iprovpn.openVpnUtils.EncryptData;
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends Activity {
    /**
     * Never assigned in this class, so it keeps Java's default 0 and getFileDetails always reads
     * the first entry of the "free" array.
     */
    int freeServerIndex;
    ImageView logo_img;
    /**
     * Built in onCreate with the default sign-in options plus the email scope, and turned into the
     * client held in gsc.
     */
    GoogleSignInOptions gso;
    GoogleSignInClient gsc;
    public static final String TAG = "SplashActivity";
    /**
     * Used by the splash event in onCreate and by the login event that dO_logIn sends after a
     * successful login.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * One timer serves the whole activity; splash_call schedules the delayed routing task on it,
     * and onDestroy cancels it, which drops a task that is still waiting so it cannot start
     * screens from a finished splash.
     */
    Timer timer;
    ImageView imageView;
    LottieAnimationView animation_view;
    SessionManager sessionManager;
    /**
     * Set when an interstitial finishes loading and set back to null as soon as that ad has been
     * shown.
     */
    InterstitialAd minterstitialAd;


    /**
     * Raw text of the two bundled asset files; getFileDetails parses AppDetails several times,
     * once for each section it reads.
     */
    String AppDetails, FileDetails;
    /**
     * Acquired without a timeout in onCreate, so the device stays awake until onDestroy releases
     * it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Reassigned to three different preference files in turn by getFileDetails, and ends up
     * pointing at "app_values".
     */
    SharedPreferences SharedAppDetails;
    InstallReferrerClient referrerClient;
    /**
     * Stays null until the referrer callback fills it, and User_view sends whatever value it holds
     * at the moment it runs.
     */
    String referrerUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);//layout of splash
        // Lets the splash appear above the lock screen instead of waiting for the user to unlock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A full wake lock keeps the screen on at full brightness while the splash and its network
        // calls run.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "SplashActivity");
        wakeLock.acquire();
        // Created here so that it already exists when the splash_call response, which starts from
        // onResume after onCreate, schedules its task.
        timer = new Timer();


        referrerClient = InstallReferrerClient.newBuilder(this).build();
        // The connection is asynchronous, so onCreate carries on at once and referrerUrl is filled
        // in only later.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only the OK code is handled; any other code, such as an unsupported feature or
                // an unavailable service, leaves referrerUrl null.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();

                            referrerUrl = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });

        animation_view = findViewById(R.id.animation_view);
        // The app-open event goes out before any other setup so it is counted even if a later step
        // fails.
        AppFlyerEvents.splash_event(SplashActivity.this, "af_app_opened", "App_Opened");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        gsc = GoogleSignIn.getClient(this, gso);
        // Sends the device model with the splash event.
        FirebaseEvents.splash_event(mFirebaseAnalytics, Build.MODEL);
        // Ad initialization runs in the background and its result is ignored; the interstitial
        // load in onResume does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        String token = FirebaseInstanceId.getInstance().getToken();
        imageView = findViewById(R.id.imageView2);
        logo_img = findViewById(R.id.logo_img);
        // One Animation object drives both views, so the two images bounce on the same timeline.
        Animation bounce = AnimationUtils.loadAnimation(this, R.anim.bounce);
        imageView.startAnimation(bounce);
        logo_img.startAnimation(bounce);

        sessionManager = new SessionManager(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(SplashActivity.this);
        // The orientation is requested after the layout is set, using the TV check below.
        SetOrientation();


        // Reads the bundled assets on the main thread, so the preferences are written before
        // onResume starts the network request.
        getAppDetails();
        // Starts attribution tracking; success shows a short toast and errors are ignored.
        AppsFlyerLib.getInstance().start(getApplicationContext(), "YOUR_APPSFLYER_DEV_KEY", new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(SplashActivity.this, "Successfull", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int code, @NonNull String message) {

            }
        });


    }


    /**
     * Locks TVs to landscape and all other devices to portrait.
     */
    public void SetOrientation() {
        if (isTV()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }
    }

    /**
     * Decides by the UI mode type the system reports; the routing code later in this class calls
     * StaticMethods.isTV instead of this method.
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

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen starts another settings request and,
        // on success, another 2000 ms routing task.
        splash_call();

        AdRequest adRequest = new AdRequest.Builder().build();

        // The ad unit id comes from string resources, and a fresh ad request is built on each
        // resume.
        InterstitialAd.load(SplashActivity.this, getString(R.string.inter_admob_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        minterstitialAd = interstitialAd;
                        minterstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        if (sessionManager.getEmail() == null && sessionManager.getPasswordLogin() == null) {
                                            Intent intent = new Intent(SplashActivity.this, Tunnel_Login_Activity.class);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.open_next, R.anim.close_main);
                                            // Finishing removes the splash from the back stack, so
                                            // pressing back on the login screen does not return
                                            // here.
                                            finish();
                                        } else {
                                            dO_logIn(sessionManager.getEmail(), sessionManager.getPassword());
                                        }

                                        super.onAdDismissedFullScreenContent();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        super.onAdFailedToShowFullScreenContent(adError);
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        // Called when an impression is recorded for an ad.
                                        super.onAdImpression();
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        super.onAdShowedFullScreenContent();
                                        // An interstitial can be shown only once, so the reference
                                        // is dropped as soon as it has been displayed.
                                        minterstitialAd = null;
                                    }

                                    @Override
                                    public void onAdClicked() {
                                        // Called when a click is recorded for an ad.
                                        super.onAdClicked();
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
        // The held check guards the release, because releasing a lock that is not held throws.
        if (wakeLock.isHeld()) wakeLock.release();
        // Cancelling discards a routing task still waiting on the 2000 ms delay, so it cannot fire
        // after the activity is destroyed.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Posts the email and password with a fixed third argument of 1 and reads a typed
     * UserResponse. An error code of 0 means success: user, token, subscription and server list go
     * into SessionManager before the home screen opens. Any other code shows the server message
     * and then opens the login screen.
     */
    private void networkLogin(String email, String password) {
        // The email is logged only in debug builds.
        if (AppConstant.IS_DEBUG) Log.d("", "email: " + email);
        try {
            Call<UserResponse> call = NetworkUtils.Companion.getAPIService().login(email, password, 1);
            call.enqueue(new Callback<UserResponse>() {
                @Override
                public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                    UserResponse userResponse = response.body();
                    String jsonInString;
                    try {
                        // In debug builds the response is turned into JSON by Gson and printed
                        // with an indent of 4 spaces so nested fields are readable in the log.
                        if (AppConstant.IS_DEBUG) {
                            jsonInString = new Gson().toJson(userResponse);
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(jsonInString);
                                Log.d(TAG, "jsonObject: " + jsonObject.toString(4));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (userResponse.getError() == 0) {
                            sessionManager.setUserObject(userResponse.getUserinfo());
                            sessionManager.setToken(userResponse.getToken());
                            sessionManager.setSubscription(userResponse.getSubscription());
                            sessionManager.setServerList(userResponse.getServerList());
                            // A subscribed user gets the product name as the package label;
                            // otherwise the label becomes "No subscription" and the stored product
                            // is cleared.
                            if (userResponse.getSubscription()) {
                                sessionManager.SetPackage(userResponse.getProduct().getProductName());
                                sessionManager.setProduct(userResponse.getProduct());
                            } else {
                                sessionManager.SetPackage("No subscription");
                                sessionManager.setProduct(null);
                            }

                            // The credentials are saved only after the server accepts them, so a
                            // failed attempt leaves the earlier saved values in place.
                            sessionManager.setUserPasswordLogin(password);
                            sessionManager.setUserEmailLogin(email);

                            // TV devices are sent to the TV home screen and all others to the
                            // phone home screen.
                            if (StaticMethods.isTV(SplashActivity.this)) {
                                Intent intent = new Intent(SplashActivity.this, Tunnel_TvHomeActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                startActivity(intent);
                            }

                        } else {
                            // The server's own message is shown on the content root view before
                            // the login screen replaces the splash.
                            SnackBarUtils.showSnackBar(findViewById(android.R.id.content), userResponse.getMessage(), Snackbar.LENGTH_SHORT);
                            Intent intent = new Intent(SplashActivity.this, Tunnel_Login_Activity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            finish();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void onFailure(Call<UserResponse> call, Throwable t) {
                    // Reached when the request could not be sent or its response could not be
                    // read; the user lands on the login screen with the error text.
                    Log.e(TAG, "failure: " + t.getMessage());
                    Intent intent = new Intent(SplashActivity.this, Tunnel_Login_Activity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.open_next, R.anim.close_main);
                    finish();

                    SnackBarUtils.showSnackBar(findViewById(android.R.id.content),
                            getResources().getString(R.string.error) + t.getMessage(), Snackbar.LENGTH_SHORT);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The reason argument does not affect the result: "No network" is returned when Connectivity
     * reports no connection, and "Error connecting server" is returned otherwise.
     */
    private String getErrorMessage(String reason) {
        String message = "";

        if (!Connectivity.isConnected(SplashActivity.this)) {
            message = "No network";
        } else {
            message = "Error connecting server";
        }

        return message;

    }


    /**
     * Logs in with email and password, sending the FCM token, the platform "android" and the
     * device model along. The raw body is parsed by hand from response.data, reading the token
     * there and the profile fields under data.user. Every outcome other than a parsed success ends
     * on the login screen.
     */
    public void dO_logIn(String email, String pass) {


        String fcm_token = FirebaseInstanceId.getInstance().getToken();
        Call<ResponseBody> call = Api.getClient().do_login(email, pass, fcm_token, "android", Build.MODEL);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {


                try {
                    if (response.isSuccessful()) {
                        String res = response.message();
                        // string() reads the whole body in one go; an I/O error while reading
                        // jumps to the outer IOException handler.
                        String json_string = ((ResponseBody) response.body()).string();
                        try {
                            JSONObject finalJSONObject = new JSONObject(json_string);
                            // An empty value marks the session as a password login, whereas
                            // do_social sets "google".
                            Constants.google = "";
                            sessionManager.settunnelname(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("full_name"));
                            sessionManager.settunneltoken(finalJSONObject.getJSONObject("response").getJSONObject("data").getString("token"));
                            sessionManager.settunnelemail(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("email"));
                            // The same email and password fill both the login pair and the plain
                            // pair, which splash_call checks on the next launch to choose this
                            // path again.
                            sessionManager.setUserPasswordLogin(pass);
                            sessionManager.setUserEmailLogin(email);
                            sessionManager.setUserPassword(pass);
                            sessionManager.setUserEmail(email);
                            sessionManager.setLoggedin(true);
                            // An empty android_version is stored as null, but the current-version
                            // field below always gets the raw string, empty or not. Because this
                            // runs after the 2000 ms delay, it overwrites the version code that
                            // splash_call stored from the settings response.
                            if (finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version").equals("")) {
                                sessionManager.setVersioncode(null);

                            } else {
                                sessionManager.setVersioncode(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version"));
                            }
                            sessionManager.setcurrentversioncode(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version"));

                            // Only the value 1 counts as subscribed; then the trial marker becomes
                            // "" and the active_subscription object is stored. Any other value,
                            // for example 0, sets the trial marker to "time" and clears the stored
                            // subscription.
                            if (finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("is_active_subscription") == 1) {
                                sessionManager.setSubscription(true);
                                sessionManager.setTrial("");
                                sessionManager.setactivesub(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getJSONObject("active_subscription"));

                            } else {
                                sessionManager.setSubscription(false);
                                sessionManager.setTrial("time");
                                sessionManager.setactivesub(null);
                            }
                            // Device registration is queued with the user id before the id is
                            // saved; it runs in the background while this activity goes on to
                            // finish.
                            User_view(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("id"));
                            sessionManager.set_User_id(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("id"));

                            if (StaticMethods.isTV(SplashActivity.this)) {
                                Intent intent = new Intent(SplashActivity.this, Tunnel_TvHomeActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                startActivity(intent);
                            }

                            finish();
                            overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            // The login event carries the email and the device model.
                            FirebaseEvents.login_event(mFirebaseAnalytics, email, Build.MODEL);
                        } catch (JSONException e) {
                            Intent intent = new Intent(SplashActivity.this, Tunnel_Login_Activity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            finish();
                            e.printStackTrace();
                        }

                    } else {
                        // Any non-2xx status sends the user to the login screen and leaves the
                        // saved credentials untouched.
                        String json_string = response.errorBody().string();
                        Intent intent = new Intent(SplashActivity.this, Tunnel_Login_Activity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.open_next, R.anim.close_main);
                        finish();

                    }
                } catch (IOException e) {
                    // Reached when reading the body fails part way through; the user is sent to
                    // the login screen and a no-connection toast is shown.
                    Intent intent = new Intent(SplashActivity.this, Tunnel_Login_Activity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.open_next, R.anim.close_main);
                    finish();
                    Toast.makeText(SplashActivity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // A transport failure goes to the login screen and shows the exception text in a
                // toast.
                Intent intent = new Intent(SplashActivity.this, Tunnel_Login_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                finish();
                Toast.makeText(SplashActivity.this, t.toString(), Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * getJsonAppDetails returns "" when the asset cannot be read, so in practice the empty check
     * decides. An empty result sets the flag false and skips getFileDetails, so none of the three
     * preference files are written on this launch.
     */
    void getAppDetails() {

        AppDetails = getJsonAppDetails();
        if (AppDetails != null && !AppDetails.equals("")) {
            Log.e("AppDetails", AppDetails);
            Data.isAppDetails = true;
            getFileDetails();
        } else {
            Data.isAppDetails = false;
        }


    }

    void getFileDetails() {
        FileDetails = getJsonFileDetails();
        Log.d("ttt  SplashActivity", FileDetails);

        // The flag is set before any parsing, so it is true even when every parse below fails.
        Data.isConnectionDetails = true;


        // Every value starts as the text "NULL", so a missing key leaves "NULL" in the preferences
        // rather than no entry. Each section below has its own try, so a failure in one keeps that
        // section's later defaults while the other sections still run. For example, if "size" is
        // absent, version, title and description are kept and up_size stays "NULL".
        String up_title = "NULL", up_description = "NULL", up_version = "NULL", up_size = "NULL",
                ads = "NULL", id = "NULL", file_id = "NULL", file = "NULL", city = "NULL",
                country = "NULL", image = "NULL", ip = "NULL", active = "NULL", signal = "NULL";
        try {
            JSONObject appDetailsJson = new JSONObject(AppDetails);
            ads = appDetailsJson.getString("ads");

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Only the first entry of the "update" array is read.
            JSONObject update = new JSONObject(AppDetails).getJSONArray("update").getJSONObject(0);
            up_version = update.getString("version");
            up_title = update.getString("title");
            up_description = update.getString("description");
            up_size = update.getString("size");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The free server's "file" value is used in the next block as a position in the
            // ovpn_file array.
            JSONObject freeServer = new JSONObject(AppDetails).getJSONArray("free").getJSONObject(freeServerIndex);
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
            // file_id is treated as an array index, not matched against ids. For example,
            // "file":"3" picks ovpn_file[3], and file_id is then replaced by that entry's own
            // "id". If file_id is still "NULL", Integer.valueOf throws NumberFormatException, so
            // file stays "NULL".
            JSONObject ovpnFile = new JSONObject(FileDetails).getJSONArray("ovpn_file").getJSONObject(Integer.valueOf(file_id));
            file_id = ovpnFile.getString("id");
            file = ovpnFile.getString("file");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the profile text and the two whole JSON documents pass through EncryptData; every
        // other value is stored as plain text.
        EncryptData encryptData = new EncryptData();

        try {
            String versionName;
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // An empty version name is replaced by "0.0.0". A null one would throw inside isEmpty
            // and skip this whole block, because one catch covers all of its writes.
            if (versionName.isEmpty()) {
                versionName = "0.0.0";
            }
            SharedAppDetails = getSharedPreferences("app_details", MODE_PRIVATE);
            SharedPreferences.Editor editor = SharedAppDetails.edit();
            editor.putString("ads", ads);
            editor.putString("up_title", up_title);
            editor.putString("up_description", up_description);
            editor.putString("up_size", up_size);
            editor.putString("up_version", up_version);
            editor.putString("cu_version", versionName);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();

        }
        try {
            SharedAppDetails = getSharedPreferences("connection_data", MODE_PRIVATE);
            SharedPreferences.Editor editor = SharedAppDetails.edit();
            editor.putString("id", id);
            editor.putString("file_id", file_id);
            // If encrypt throws, apply is never reached, so none of the connection_data keys from
            // this call are written.
            editor.putString("file", encryptData.encrypt(file));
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
            SharedAppDetails = getSharedPreferences("app_values", MODE_PRIVATE);
            SharedPreferences.Editor editor = SharedAppDetails.edit();
            // Both raw documents are kept, encrypted, under app_values.
            editor.putString("app_details", encryptData.encrypt(AppDetails));
            editor.putString("file_details",  encryptData.encrypt(FileDetails));
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the view up in this activity's layout, so viewId must belong to the splash layout.
     * INVISIBLE hides the view but keeps its space in the layout before the animation starts.
     */
    public void startAnimation(Context context, int viewId, int animationId, boolean isVisible) {
        View view = findViewById(viewId);
        if (isVisible)//VISIBLE
            view.setVisibility(View.VISIBLE);
        else//Invisible
            view.setVisibility(View.INVISIBLE);

        Animation animation = AnimationUtils.loadAnimation(context, animationId);
        view.startAnimation(animation);
    }

    /**
     * When the asset is missing, is stays null, the InputStreamReader constructor throws and is
     * caught, reader stays null, and readLine throws inside the loop's try, so "" is returned.
     * Every line gets "\n" appended, so the result ends with a newline even if the file does not.
     */
    private String getJsonFileDetails() {

        InputStream is = null;
        try {
            is = getAssets().open("fileDetails/fileDetails.json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(is));
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return sb.toString();
    }

    /**
     * Follows the same steps as getJsonFileDetails for the app-details asset; the "" it returns on
     * any failure is what getAppDetails treats as no details.
     */
    private String getJsonAppDetails() {

        InputStream is = null;
        try {
            is = getAssets().open("appDetails/appDetails.json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(is));
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return sb.toString();
    }


    /**
     * Logs in through the social endpoint with provider "google" and a device string made of
     * manufacturer and model, so manufacturer "M" and model "X" send "M X". It stores the same
     * session fields as dO_logIn, with these differences: a JSON error only logs and no screen
     * change follows, a non-2xx reply shows the server's "message", and a transport failure opens
     * home as a logged-out user.
     */
    public void do_social(String email, String provider_id, String full_name) {
        String fcm_token = FirebaseInstanceId.getInstance().getToken();
        Call<ResponseBody> call = Api.getClient().do_socialLogin(email, "google", provider_id, full_name, fcm_token, "android", Build.MANUFACTURER + " " + Build.MODEL);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {


                try {
                    if (response.isSuccessful()) {
                        String res = response.message();
                        String json_string = ((ResponseBody) response.body()).string();
                        try {
                            JSONObject finalJSONObject = new JSONObject(json_string);
                            // Marks the session as a Google login, unlike the empty value set by
                            // dO_logIn.
                            Constants.google = "google";
                            sessionManager.settunnelname(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("full_name"));
                            sessionManager.settunneltoken(finalJSONObject.getJSONObject("response").getJSONObject("data").getString("token"));
                            sessionManager.settunnelemail(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("email"));
                            // The provider_id returned by the server fills both password slots, so
                            // the null check in splash_call finds saved values on the next launch.
                            sessionManager.setUserPasswordLogin(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("provider_id"));
                            sessionManager.setUserEmailLogin(email);
                            sessionManager.setUserPassword(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("provider_id"));
                            sessionManager.setUserEmail(email);
                            sessionManager.setLoggedin(true);
                            if (finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version").equals("")) {
                                sessionManager.setVersioncode(null);
                            } else {
                                sessionManager.setVersioncode(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version"));
                            }

                            sessionManager.setcurrentversioncode(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version"));


                            if (finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("is_active_subscription") == 1) {
                                sessionManager.setSubscription(true);
                                sessionManager.setTrial("");
                                sessionManager.setactivesub(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getJSONObject("active_subscription"));

                            } else {
                                sessionManager.setSubscription(false);
                                sessionManager.setTrial("time");
                                sessionManager.setactivesub(null);
                            }
                            User_view(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("id"));
                            sessionManager.set_User_id(finalJSONObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("id"));

                            if (StaticMethods.isTV(SplashActivity.this)) {
                                Intent intent = new Intent(SplashActivity.this, Tunnel_TvHomeActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                startActivity(intent);
                            }

                            finish();
                            overridePendingTransition(R.anim.open_next, R.anim.close_main);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // The user is moved to the login screen first, and the toast then tries to
                        // show the "message" field of the error body.
                        String json_string = response.errorBody().string();
                        Intent intent = new Intent(SplashActivity.this, Tunnel_Login_Activity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.open_next, R.anim.close_main);
                        finish();
                        try {
                            JSONObject obj = new JSONObject(json_string);
                            Toast.makeText(SplashActivity.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } catch (IOException e) {
                    // Unlike dO_logIn, a read error here shows a toast only and does not change
                    // screens.
                    Toast.makeText(SplashActivity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Toast.makeText(SplashActivity.this, t.toString(), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.open_next, R.anim.close_main);

                // Clears the login state so the next launch takes the logged-out branch in
                // splash_call.
                sessionManager.setUserEmailLogin(null);
                sessionManager.setUserPasswordLogin(null);
                sessionManager.setLoggedin(false);
                sessionManager.clearUserInfo();
                sessionManager.setserverobject(null);
                sessionManager.setSubscription(false);
                Constants.jsonObject = null;
            }
        });


    }

    /**
     * When no network is available, the request is skipped and No_internet_Screen opens
     * immediately.
     */
    public void splash_call() {
        if (Common.isNetworkAvailable(SplashActivity.this)) {

            Call<ResponseBody> call = Api.getClient().get_full_data();
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // After onDestroy the timer is cancelled and the splash is gone.
                    if (isDestroyed()) return;
                    try {
                        if (response.isSuccessful()) {
                            String res = response.message();
                            String json_string = ((ResponseBody) response.body()).string();
                            try {
                                JSONObject finalJSONObject = new JSONObject(json_string);
                                // The loading animation starts only after the settings response
                                // has parsed.
                                animation_view.setAnimation(R.raw.animation);
                                animation_view.playAnimation();
                                // All settings come from the first element of response.data: the
                                // Android version, the trial length in minutes from
                                // server_usage_minute, and the announcement status, URL and text.
                                sessionManager.setVersioncode(finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("current_version_android"));
                                sessionManager.set_trial_min(finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getInt("server_usage_minute"));
                                sessionManager.setstatusannounce(finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getInt("announcement_status"));
                                sessionManager.setannounceurl(finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("announcement_url"));
                                sessionManager.setannouncename(finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("announcement"));
                                // The Google account is read now, and the delayed task uses this
                                // snapshot.
                                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(SplashActivity.this);
                                // The task runs on the timer's own thread after 2000 ms, so every
                                // screen change inside it is posted back to the main thread.
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The maintenance flag is checked only after the
                                                    // delay; a value of 1 opens the maintenance screen
                                                    // and passes maintenance_message as the "msg" extra.
                                                    if (finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getInt("is_maintenance") == 1) {
                                                        Intent intent = new Intent(SplashActivity.this, Tunnel_Under_Main.class);
                                                        intent.putExtra("msg", finalJSONObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("maintenance_message"));
                                                        startActivity(intent);
                                                        finish();
                                                        overridePendingTransition(R.anim.open_next, R.anim.close_main);
                                                    } else {
                                                        // A logged-in user with saved credentials is logged
                                                        // in again, through do_social when a Google account
                                                        // exists and through dO_logIn otherwise. A user who
                                                        // is not logged in has the session cleared and goes
                                                        // straight to home.
                                                        if (sessionManager.getLoggedin()) {

                                                            // Only when both values are null does the login
                                                            // screen open; if only one is null, the login
                                                            // request is still sent with that null value.
                                                            if (sessionManager.getEmail() == null && sessionManager.getPassword() == null) {
                                                                Intent intent = new Intent(SplashActivity.this, Tunnel_Login_Activity.class);
                                                                startActivity(intent);
                                                                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                                                                finish();
                                                            } else {

                                                                if (googleSignInAccount != null) {
                                                                    // account fields are read by their serialized names
                                                                    String jsonInString = new Gson().toJson(googleSignInAccount);
                                                                    JSONObject jsonObject;
                                                                    try {
                                                                        jsonObject = new JSONObject(jsonInString);
                                                                        // The three values are passed in order as
                                                                        // do_social's email, provider_id and full_name; if
                                                                        // any of them is absent, the JSONException is only
                                                                        // logged and no screen change follows.
                                                                        do_social(jsonObject.getString("zaf"), jsonObject.getString("zak"), jsonObject.getString("zal"));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    dO_logIn(sessionManager.getEmail(), sessionManager.getPassword());
                                                                }
                                                            }
                                                        } else {

                                                            // A logged-out user registers the device with user
                                                            // id 0.
                                                            User_view(0);
                                                            sessionManager.setUserEmailLogin(null);
                                                            sessionManager.setUserPasswordLogin(null);
                                                            sessionManager.setLoggedin(false);
                                                            sessionManager.clearUserInfo();
                                                            Constants.jsonObject = null;
                                                            if (StaticMethods.isTV(SplashActivity.this)) {
                                                                Intent intent = new Intent(SplashActivity.this, Tunnel_TvHomeActivity.class);
                                                                startActivity(intent);
                                                            } else {
                                                                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                                                startActivity(intent);
                                                            }
                                                            finish();
                                                            overridePendingTransition(R.anim.open_next, R.anim.close_main);
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    // Reached when a key read inside the task, such as
                                                    // is_maintenance, is missing; the user goes to
                                                    // No_internet_Screen.
                                                    e.printStackTrace();
                                                    startActivity(new Intent(SplashActivity.this, No_internet_Screen.class));
                                                    finish();
                                                    overridePendingTransition(R.anim.open_next, R.anim.close_main);
                                                }
                                            }
                                        });
                                    }
                                }, 2000);

                            } catch (JSONException e) {
                                // A parse failure before the timer is scheduled means no delayed
                                // task exists, and No_internet_Screen opens at once.
                                e.printStackTrace();
                                startActivity(new Intent(SplashActivity.this, No_internet_Screen.class));
                                finish();
                                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            }

                        } else {
                            // Any non-2xx settings response is treated like a lost connection.
                            String json_string = response.errorBody().string();
                            startActivity(new Intent(SplashActivity.this, No_internet_Screen.class));
                            finish();
                            overridePendingTransition(R.anim.open_next, R.anim.close_main);
                        }
                    } catch (IOException e) {
                        Toast.makeText(SplashActivity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        startActivity(new Intent(SplashActivity.this, No_internet_Screen.class));
                        finish();
                        overridePendingTransition(R.anim.open_next, R.anim.close_main);
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    // A destroyed splash must not start screens, for example when the user left
                    // before the request finished.
                    if (isDestroyed()) return;
                    Toast.makeText(SplashActivity.this, "Failure! Something went wrong", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(SplashActivity.this, No_internet_Screen.class));
                    finish();
                    overridePendingTransition(R.anim.open_next, R.anim.close_main);
                }
            });
        } else {
            startActivity(new Intent(SplashActivity.this, No_internet_Screen.class));
            finish();
            overridePendingTransition(R.anim.open_next, R.anim.close_main);
        }
    }


    /**
     * Registers this device for the given user id with the FCM token, ANDROID_ID, platform,
     * manufacturer plus model and the install referrer, which is null if the referrer has not
     * arrived yet. On success it records a "Splash Screen Viewed" event under the returned record
     * id and saves that id as the actor id.
     */
    public void User_view(int userid) {
        if (Common.isNetworkAvailable(SplashActivity.this)) {
            // On current Android versions, ANDROID_ID differs by signing key and user, so it
            // identifies this app install on this device.
            String android_id = Settings.Secure.getString(SplashActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
            String fcm_token = FirebaseInstanceId.getInstance().getToken();
            Call<ResponseBody> call = Api.getClient().do_create_user(userid, fcm_token, android_id, "android", Build.MANUFACTURER + " " + Build.MODEL,referrerUrl);
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {

                    try {
                        if (response.isSuccessful()) {
                            String res = response.message();
                            String json_string = ((ResponseBody) response.body()).string();
                            try {
                                JSONObject finalJSONObject = new JSONObject(json_string);
                                // The returned record id is used both as the event's id argument
                                // and, on the next line, as the stored actor id.
                                Constants.User_view(SplashActivity.this, "user_devices", "splash_activity", finalJSONObject.getJSONObject("response").getJSONObject("data").getInt("id"), "splash_activity", 1, "Splash Screen Viewed", "", "");
                                sessionManager.set_actor_id(finalJSONObject.getJSONObject("response").getJSONObject("data").getInt("id"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            String json_string = response.errorBody().string();

                        }
                    } catch (IOException e) {
                        // Failing to read the body shows a toast only; the caller has already
                        // moved on to another screen.
                        Toast.makeText(SplashActivity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    Toast.makeText(SplashActivity.this, "Failure! Something went wrong", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // When offline, this method itself opens No_internet_Screen and finishes the splash,
            // even when a login callback called it.
            startActivity(new Intent(SplashActivity.this, No_internet_Screen.class));
            finish();
            overridePendingTransition(R.anim.open_next, R.anim.close_main);
        }
    }
}
