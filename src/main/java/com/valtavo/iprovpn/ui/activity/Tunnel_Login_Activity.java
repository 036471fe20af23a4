/*
 * Runs a sign-in screen that checks an email and password, shows an interstitial ad before logging
 * in, and also offers Google sign-in and a guest entry. onCreate preloads an ad, starts the
 * install referrer lookup and wires the views in initView. A sign-in tap stores the credentials in
 * fields that the ad callbacks later hand to dO_logIn. dO_logIn and do_social post to the backend,
 * copy the returned user, token, subscription and version data into SessionManager, call User_view
 * to register the device with the referrer string, and open the TV or phone home screen. Both
 * requests share the progress dialog pd.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.Network.AppFlyerEvents;
import com.valtavo.iprovpn.Network.Common;
import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.Network.FirebaseEvents;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;
import com.valtavo.iprovpn.utils.StaticMethods;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Tunnel_Login_Activity extends AppCompatActivity {

    private ImageView logo, icon;
    private TextView trial_home, signin, forget_pass, signup;
    private EditText email, pass;
    private LinearLayout welcome, help;
    private ScrollView scroll;
    /**
     * One dialog is shared by dO_logIn and do_social; it is created at the end of onCreate, before
     * any click can reach those methods.
     */
    ProgressDialog pd;

    AdView adView;
    SessionManager sessionManager;

    Button google_sign;
    GoogleSignInClient gsc;
    GoogleSignInOptions gso;

    /**
     * Set on a sign-in tap just before an ad is shown, so the ad callbacks, which run later and
     * take no arguments, can still pass the typed credentials to dO_logIn.
     */
    String st_email, st_pass;

    private FirebaseAnalytics mFirebaseAnalytics;
    BillingClient billingClient;
    /**
     * Starts false, and the eye-icon handler flips it on each tap to choose which icon and
     * transformation to apply next.
     */
    boolean isPasswordVisible;

    /**
     * Holds a loaded interstitial, or null when none has loaded or the last one has already been
     * shown; the sign-in handler branches on this null check.
     */
    InterstitialAd minterstitialAd;
    InstallReferrerClient referrerClient;
    /**
     * Filled asynchronously by the install referrer callback and read by User_view; it stays null
     * if the connection does not answer OK or has not answered yet.
     */
    String referrerUrl;
    Boolean TestMode = false;

    /**
     * Sets up the screen in a fixed order: layout, orientation, analytics, a Google client that
     * also asks for the email, banner and interstitial ads, the referrer connection, then views
     * and session. The listeners wired in initView read sessionManager and pd only when clicked,
     * and both are assigned before onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_login);
        SetOrientation();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Tunnel_Login_Activity.this);

        // DEFAULT_SIGN_IN plus requestEmail puts the account email into the result that
        // onActivityResult reads later.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        gsc = GoogleSignIn.getClient(this, gso);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The same adRequest is reused below for the interstitial preload.
        mAdView.loadAd(adRequest);

        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    // Only the OK code is handled; for any other setup code referrerUrl keeps its
                    // null value.
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            // Stored so the device registration in User_view can send it along
                            // with the user id.
                            referrerUrl = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });

        MobileAds.initialize(Tunnel_Login_Activity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // Preloads an interstitial so the first sign-in tap can show it at once; if loading fails,
        // the field stays null and the click handler loads a new ad instead.
        InterstitialAd.load(Tunnel_Login_Activity.this, getString(R.string.inter_admob_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        minterstitialAd = interstitialAd;
                        minterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                // Called when a click is recorded for an ad.
                                super.onAdClicked();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                dO_logIn(st_email, st_pass);
                                super.onAdDismissedFullScreenContent();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                dO_logIn(st_email, st_pass);
                                super.onAdFailedToShowFullScreenContent(adError);
                            }

                            @Override
                            public void onAdImpression() {
                                // Called when an impression is recorded for an ad.
                                super.onAdImpression();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                super.onAdShowedFullScreenContent();
                                // Cleared as soon as the ad appears, so the next sign-in tap takes
                                // the load-and-show branch instead of showing this used ad again.
                                minterstitialAd = null;
                            }
                        });
                        super.onAdLoaded(interstitialAd);
                    }
                });
        initView();
        sessionManager = new SessionManager(Tunnel_Login_Activity.this);
        // Sets this flag again each time the screen is created.
        sessionManager.setIkev2Selected(true);

        // Records a login-screen view with whatever actor id the session currently holds.
        Constants.User_view(Tunnel_Login_Activity.this, "user_devices", "login_screen", sessionManager.get_actor_id(), "login_screen", 2, "Login Screen Viewed", "", "");
        pd = new ProgressDialog(this);
    }
    /**
     * TV devices are locked to landscape and all others to portrait; this is called right after
     * setContentView.
     */
    public void SetOrientation(){
        if (isTV()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    /**
     * Returns true only when the UI mode type is television, as reported by the system
     * UiModeManager.
     */
    public boolean isTV(){
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        else return false;
    }

    /**
     * Looks up the views and attaches every click and touch handler; forget_pass is looked up
     * later, just before its listener is set.
     */
    private void initView() {

        logo = findViewById(R.id.logo);
        icon = findViewById(R.id.icon);
        trial_home = findViewById(R.id.trial_home);
        welcome = findViewById(R.id.welcome);
        scroll = findViewById(R.id.scroll);
        email = findViewById(R.id.email);
        pass = findViewById(R.id.pass);
        signin = findViewById(R.id.signin);
        signup = findViewById(R.id.signup);
        help = findViewById(R.id.help);
        google_sign = findViewById(R.id.google_sign);

        // Guest entry: clears the stored login email and password, the logged-in flag, the user
        // info and the shared JSON object, so the home screen starts with no account. It then
        // opens the TV or phone home screen and finishes this activity.
        trial_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sessionManager.setUserEmailLogin(null);
                sessionManager.setUserPasswordLogin(null);
                sessionManager.setLoggedin(false);
                sessionManager.clearUserInfo();
                Constants.jsonObject = null;
                if (StaticMethods.isTV(Tunnel_Login_Activity.this))
                    startActivity(new Intent(Tunnel_Login_Activity.this, Tunnel_TvHomeActivity.class));
                else startActivity(new Intent(Tunnel_Login_Activity.this, HomeActivity.class));
                finish();
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
            }
        });

        google_sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = gsc.getSignInIntent();
                // Request code 1000 is the value onActivityResult checks to recognise the Google
                // sign-in result.
                startActivityForResult(signInIntent, 1000);
            }
        });

      // Acts as a show/hide toggle when the right-hand eye icon is tapped, and leaves every other
      // touch to the normal field handling.
      pass.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
              // Index 2 is the right slot in the left, top, right, bottom array that
              // getCompoundDrawables returns.
              final int DRAWABLE_RIGHT = 2;

              if (event.getAction() == MotionEvent.ACTION_UP) {
                  // A tap counts as on the icon when its x is within one drawable width of the
                  // field's right edge; for example, with getRight 1000 and an icon 64 wide, any
                  // release at x of 936 or more toggles visibility.
                  if (event.getRawX() >= (pass.getRight() - pass.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                      //clicked on Eye Icon
                      int cursorPosition = pass.getSelectionEnd();//Save the cursor position

                      if (isPasswordVisible) {
                          pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_hide, 0);
                          pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                          isPasswordVisible = false;
                      } else {
                          pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_show, 0);
                          pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                          isPasswordVisible = true;
                      }
                      pass.setSelection(cursorPosition);//Restore the cursor position
                      // Consuming the release keeps the field from treating the icon tap as an
                      // ordinary tap in the text.
                      return true;
                  }
              }
              // Returning false leaves other touches, including taps elsewhere in the field, to
              // normal EditText handling.
              return false;
          }
      });

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Tunnel_Login_Activity.this, Get_in_touch_.class));
                // Finishes after opening the contact screen, so Back does not return to this login
                // screen.
                finish();
            }
        });

        signup.getPaint().setUnderlineText(true);
        forget_pass = findViewById(R.id.forget_pass);
        forget_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike help, this does not finish, so Back from the reset screen returns here.
                startActivity(new Intent(Tunnel_Login_Activity.this, Tunnel_Forget_Password.class));
            }
        });

        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNetworkAvailable(Tunnel_Login_Activity.this)) {
                    if (email.getText().toString().equals("")) {
                        email.setError("Enter Email");
                        Toast.makeText(Tunnel_Login_Activity.this, "Enter Email Address", Toast.LENGTH_SHORT).show();
                    } else if (pass.getText().toString().equals("")) {
                        Toast.makeText(Tunnel_Login_Activity.this, "Enter Password", Toast.LENGTH_SHORT).show();

                    } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
                        email.setError("Invalid Email");
                        Toast.makeText(Tunnel_Login_Activity.this, "Type a valid email address!", Toast.LENGTH_SHORT).show();
                    } else {
                        // A preloaded ad is shown, and its dismiss or show-failure callback
                        // performs the login.
                        if (minterstitialAd != null) {
                            // The credentials must be stored before show is called, because the ad
                            // callbacks read these fields.
                            st_email = email.getText().toString();
                            st_pass = pass.getText().toString();
                            minterstitialAd.show(Tunnel_Login_Activity.this);
                        } else {
                            st_email = email.getText().toString();
                            st_pass = pass.getText().toString();
                            MobileAds.initialize(Tunnel_Login_Activity.this, new OnInitializationCompleteListener() {
                                @Override
                                public void onInitializationComplete(InitializationStatus initializationStatus) {

                                }
                            });
                            AdRequest adRequest;
                            adRequest = new AdRequest.Builder().build();
                            // With no ad ready, a fresh one is loaded and shown straight away; if
                            // the load fails, login runs at once, so the user is not blocked by a
                            // missing ad.
                            InterstitialAd.load(Tunnel_Login_Activity.this, getString(R.string.inter_admob_id), adRequest,
                                    new InterstitialAdLoadCallback() {
                                        @Override
                                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                                            dO_logIn(st_email, st_pass);
                                            super.onAdFailedToLoad(loadAdError);
                                        }

                                        @Override
                                        public void onAdLoaded(InterstitialAd interstitialAd) {
                                            minterstitialAd = interstitialAd;
                                            minterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                                @Override
                                                public void onAdClicked() {
                                                    // Called when a click is recorded for an ad.
                                                    super.onAdClicked();
                                                }

                                                @Override
                                                public void onAdDismissedFullScreenContent() {
                                                    // Only this load-and-show path logs the login-button
                                                    // event, and it does so after the ad closes.
                                                    Constants.User_view(Tunnel_Login_Activity.this, "user_devices", "Login Screen", sessionManager.get_actor_id(), "Login Screen", 2, "Login Button Clicked", "", "");
                                                    dO_logIn(st_email, st_pass);
                                                    // Called when ad is dismissed.
                                                    super.onAdDismissedFullScreenContent();
                                                }

                                                @Override
                                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                    // Called when ad fails to show.
                                                    dO_logIn(st_email, st_pass);
                                                    super.onAdFailedToShowFullScreenContent(adError);
                                                }

                                                @Override
                                                public void onAdImpression() {
                                                    // Called when an impression is recorded for an ad.
                                                    super.onAdImpression();
                                                }

                                                @Override
                                                public void onAdShowedFullScreenContent() {
                                                    // Called when ad is shown.
                                                    super.onAdShowedFullScreenContent();
                                                    // Cleared once shown, so a later tap loads a new ad
                                                    // rather than reusing this one.
                                                    minterstitialAd = null;
                                                }
                                            });
                                            // The ad is shown as soon as it loads, because the
                                            // user is already waiting on the sign-in tap.
                                            minterstitialAd.show(Tunnel_Login_Activity.this);
                                            super.onAdLoaded(interstitialAd);
                                        }
                                    });
                        }
                    }
                } else {
                    Toast.makeText(Tunnel_Login_Activity.this, "Please connect to internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Opens sign-up on top of this screen without finishing it.
                Intent signup = new Intent(Tunnel_Login_Activity.this, Tuunel_Signup_Activity.class);
                startActivity(signup);
            }
        });
    }


    /**
     * Handles only request code 1000 from the Google sign-in intent. The account details are read
     * from the last signed-in account, serialised to JSON with Gson.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {

            // getResult on this task throws ApiException when sign-in did not succeed; that case
            // shows the "You did not login!" toast.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            // Gson writes the account's fields under their serialised names; the keys zaf, zak and
            // zal read below come from this JSON.
            String accountJson = gson.toJson(lastSignedInAccount);

            //creating json object from gson string
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(accountJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            String oAuth = null, email = null;
            if (lastSignedInAccount != null) {
                oAuth = lastSignedInAccount.getIdToken();
                email = lastSignedInAccount.getEmail();
            }

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // The zaf, zak and zal values go positionally to do_social as email, provider_id
                // and full_name; zaf and zal also go to the sign-up tracking event, with "Google"
                // as the method.
                AppFlyerEvents.sign_up(this, "af_app_signup", "Sign_Up", jsonObject.getString("zaf"), jsonObject.getString("zal"), "Google");
                do_social(jsonObject.getString("zaf"), jsonObject.getString("zak"), jsonObject.getString("zal"));

            } catch (ApiException e) {
                Toast.makeText(this, "You did not login!", Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                // A missing key shows the exception text as a toast and stops the social login.
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

    }



    /**
     * Posts the email, password, Firebase token, platform "android" and a "MANUFACTURER MODEL"
     * device string. On success it fills SessionManager from response.data.user and
     * response.data.token, registers the device, and opens the home screen. On failure it shows
     * the server's message.
     */
    public void dO_logIn(String email, String pass) {
        pd.setMessage("Please Wait...");
        pd.show();

        // The Firebase instance token is sent as the device's unique id for this login.
        String uniquee_id = FirebaseInstanceId.getInstance().getToken();
        Call<ResponseBody> call = Api.getClient().do_login(
                email,
                pass,
                uniquee_id,
                "android",
                Build.MANUFACTURER+" "+Build.MODEL
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        String message = response.message();
                        String response_set = response.body().string();

                        pd.dismiss();

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response_set);
                            // An empty string marks this session as a password login; do_social
                            // sets "google" instead.
                            Constants.google = "";
                            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("email"), Tunnel_Login_Activity.this);
                            // An empty android_version is stored as null in the version code, but
                            // setcurrentversioncode below always gets the raw string, empty or
                            // not.
                            if (jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version").equals(""))
                                sessionManager.setVersioncode(null);
                            else
                                sessionManager.setVersioncode(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version"));
                            sessionManager.setcurrentversioncode(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version"));
                            // Only the value 1 counts as subscribed. Then the trial marker is
                            // cleared and the active_subscription object is stored. Any other
                            // value stores trial "time" and no active subscription.
                            if (jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("is_active_subscription") == 1) {
                                sessionManager.setSubscription(true);
                                sessionManager.setTrial("");
                                sessionManager.setactivesub(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getJSONObject("active_subscription"));
                            } else {
                                sessionManager.setSubscription(false);
                                sessionManager.setTrial("time");
                                sessionManager.setactivesub(null);
                            }
                            // User_view sends its request asynchronously, so the actor id it saves
                            // arrives only after this callback ends; the "User Logged in" event
                            // below uses the actor id stored earlier.
                            User_view(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("id"));
                            sessionManager.settunnelname(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("full_name"));
                            sessionManager.settunneltoken(jsonObject.getJSONObject("response").getJSONObject("data").getString("token"));
                            sessionManager.settunnelemail(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("email"));
                            pd.dismiss();

                            // Both the login and the plain email and password keys get the same
                            // typed values; they are the method parameters, not the parsed
                            // response.
                            sessionManager.setUserPasswordLogin(pass);
                            sessionManager.setUserEmailLogin(email);
                            sessionManager.setUserPassword(pass);
                            sessionManager.setUserEmail(email);
                            sessionManager.setLoggedin(true);
                            FirebaseEvents.login_event(
                                    mFirebaseAnalytics,
                                    email,
                                    android.os.Build.MODEL
                            );

                            Constants.User_view(Tunnel_Login_Activity.this, "user_devices", "login_screen", sessionManager.get_actor_id(), "login_screen", 2, "User Logged in", "", "");

                            // The home screen is chosen by TV detection, and finish removes this
                            // login screen from the back stack.
                            if (StaticMethods.isTV(Tunnel_Login_Activity.this)) {
                                startActivity(new Intent(Tunnel_Login_Activity.this, Tunnel_TvHomeActivity.class));
                                finish();
                                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            } else {
                                startActivity(new Intent(Tunnel_Login_Activity.this, HomeActivity.class));
                                finish();
                                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            }
                            // Shows the top-level message from the response after the screen
                            // switch has been requested.
                            Toast.makeText(Tunnel_Login_Activity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            pd.dismiss();
                            e.printStackTrace();
                        }
                    } else {
                        pd.dismiss();
                        String errorstr = response.errorBody().string();

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(errorstr);
                            // Only status codes 401 and 400 in the error body get user feedback;
                            // any other code just closes the progress dialog.
                            if (jsonObject.getInt("statusCode") == 401) {

                                AlertDialog alertDialog = new AlertDialog.Builder(Tunnel_Login_Activity.this).create();
                                LayoutInflater inflater = LayoutInflater.from(Tunnel_Login_Activity.this);
                                View view = inflater.inflate(R.layout.dialog_email_verification, null);

                                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                // Not cancelable, so the dialog closes only through its OK button.
                                alertDialog.setCancelable(false);
                                final Button btn_ok = view.findViewById(R.id.btn_ok);
                                final TextView txt_verify = view.findViewById(R.id.txt_verify);


                                txt_verify.setText(jsonObject.getString("message"));

                                btn_ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.setView(view);
                                alertDialog.show();
                            } else if (jsonObject.getInt("statusCode") == 400) {
                                // Shows the first message under errors.email when that key exists;
                                // otherwise it shows the first message under errors.password.
                                if (jsonObject.getJSONObject("errors").has("email"))
                                    Toast.makeText(Tunnel_Login_Activity.this, jsonObject.getJSONObject("errors").getJSONArray("email").get(0).toString(), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(Tunnel_Login_Activity.this, jsonObject.getJSONObject("errors").getJSONArray("password").get(0).toString(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    // An IOException while reading the body, on either branch, is reported as a
                    // lost connection.
                    pd.dismiss();
                    Toast.makeText(Tunnel_Login_Activity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                // Transport failures show the throwable's text directly.
                Toast.makeText(Tunnel_Login_Activity.this, t.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registers or logs in a Google account through do_socialLogin with provider "google", the
     * token and the device string. On success it fills the session much as dO_logIn does, but
     * stores the provider_id from the response as the password. No success toast is shown.
     */
    public void do_social(String email,String provider_id, String full_name) {
        pd.setMessage("Please Wait...");
        pd.show();
        String uniquee_id = FirebaseInstanceId.getInstance().getToken();

        Call<ResponseBody> call = Api.getClient().do_socialLogin(
                email,
                "google",
                provider_id,
                full_name,
                uniquee_id,
                "android",
                Build.MANUFACTURER+" "+Build.MODEL
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        String message = response.message();
                        String response_set = response.body().string();


                        pd.dismiss();

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response_set);
                            // Marks the session as a Google login, in contrast to the empty string
                            // set by dO_logIn.
                            Constants.google = "google";
                            sessionManager.settunnelname(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("full_name"));
                            sessionManager.settunneltoken(jsonObject.getJSONObject("response").getJSONObject("data").getString("token"));
                            sessionManager.settunnelemail(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("email"));
                            pd.dismiss();
                            // The server's provider_id takes the place of a password in both the
                            // login and the plain password keys.
                            sessionManager.setUserPasswordLogin(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("provider_id"));
                            sessionManager.setUserEmailLogin(email);
                            sessionManager.setUserPassword(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("provider_id"));
                            sessionManager.setUserEmail(email);
                            sessionManager.setLoggedin(true);
                            if (jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("is_active_subscription") == 1) {
                                sessionManager.setSubscription(true);
                                sessionManager.setTrial("");
                                sessionManager.setactivesub(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getJSONObject("active_subscription"));
                            } else {
                                sessionManager.setSubscription(false);
                                sessionManager.setTrial("time");
                                sessionManager.setactivesub(null);
                            }
                            // As in dO_logIn, an empty android_version becomes a null version
                            // code, while setcurrentversioncode gets the raw value.
                            if (jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version").equals("")) {
                                sessionManager.setVersioncode(null);
                            } else {
                                sessionManager.setVersioncode(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version"));
                            }
                            // Asynchronous device registration; its actor id is saved later, so
                            // the event logged just below uses the id stored earlier.
                            User_view(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getInt("id"));
                            sessionManager.setcurrentversioncode(jsonObject.getJSONObject("response").getJSONObject("data").getJSONObject("user").getString("android_version"));
                            Constants.User_view(Tunnel_Login_Activity.this, "user_devices", "login_screen", sessionManager.get_actor_id(), "login_screen", 2, "User Logged in from google", "", "");

                            if (StaticMethods.isTV(Tunnel_Login_Activity.this)) {
                                startActivity(new Intent(Tunnel_Login_Activity.this, Tunnel_TvHomeActivity.class));
                                finish();
                                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            } else {
                                startActivity(new Intent(Tunnel_Login_Activity.this, HomeActivity.class));
                                finish();
                                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                            }

                        } catch (JSONException e) {
                            pd.dismiss();
                            e.printStackTrace();
                        }
                    } else {
                        pd.dismiss();
                        String errorstr = response.errorBody().string();

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(errorstr);

                            // The raw error body is shown only if it parses as JSON; a non-JSON
                            // body shows no toast, because the parse throws first.
                            Toast.makeText(Tunnel_Login_Activity.this, errorstr, Toast.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    pd.dismiss();
                    Toast.makeText(Tunnel_Login_Activity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                // Unlike dO_logIn, transport failures here show a fixed message instead of the
                // exception text.
                Toast.makeText(Tunnel_Login_Activity.this, "You do not have a stable internet connection!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a billing client with pending purchases enabled and stores it in the field. It
     * connects, and once setup reports OK it queries subscription purchases asynchronously.
     */
    void checkSubscription() {
        // The local alias points to the same client as the field and is what the query lambda
        // uses.
        BillingClient finalBillingClient = billingClient = BillingClient.newBuilder(Tunnel_Login_Activity.this).enablePendingPurchases().setListener((billingResult1, list) -> {

        }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                    finalBillingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult1, list) -> {
                        if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (list.size() > 0) {
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Registers this device for the given user id, sending the Firebase token, ANDROID_ID,
     * platform, device string and the install referrer, which may be null. The response's data.id
     * is then saved as the actor id. Without a network it opens the offline screen and finishes
     * this activity instead.
     */
    public void User_view(int userId) {
        if (Common.isNetworkAvailable(Tunnel_Login_Activity.this)) {
            final String android_id;

            android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String uniquee_id = FirebaseInstanceId.getInstance().getToken();
            Call<ResponseBody> call = Api.getClient().do_create_user(
                    userId,
                    uniquee_id,
                    android_id,
                    "android",
                    Build.MANUFACTURER+" "+Build.MODEL,
                    referrerUrl
            );
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response.isSuccessful()) {
                            String message = response.message();
                            String response_set = response.body().string();
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response_set);
                                // The returned id is logged with the splash-screen view event and
                                // then saved as the actor id used by later events.
                                Constants.User_view(Tunnel_Login_Activity.this, "user_devices", "splash_activity", jsonObject.getJSONObject("response").getJSONObject("data").getInt("id"), "splash_activity", 1, "Splash Screen Viewed", "", "");

                                sessionManager.set_actor_id(jsonObject.getJSONObject("response").getJSONObject("data").getInt("id"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            String error = response.errorBody().string();
                        }
                    } catch (IOException e) {
                        Toast.makeText(Tunnel_Login_Activity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(Tunnel_Login_Activity.this, "Failure! Something went wrong", Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            // Leaves the login flow entirely when offline; because this is called from the login
            // callbacks, it can send the user to the offline screen even after a successful login.
            startActivity(new Intent(Tunnel_Login_Activity.this, No_internet_Screen.class));
            finish();
            overridePendingTransition(R.anim.open_next, R.anim.close_main);
        }
    }
}
