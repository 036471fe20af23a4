/*
 * Shows a sign-up screen that takes a name and an email, sends them to a sign-up endpoint through
 * Retrofit, and reports the result in a snackbar or a success popup. onCreate binds the views and
 * listeners, creates the helper objects and sets the orientation. Clicks go to the register flow
 * (signup, then networkSignup), close the screen, or open the terms page. Each request shows the
 * shared DialogsBox progress indicator first, and every callback branch hides it again. A separate
 * path checks the email and connectivity and then fetches IP details, which getIp stores in
 * SessionManager.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.model.IpInfo;
import com.valtavo.iprovpn.model.serviceResponse.BasicResponse;
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils;
import com.valtavo.iprovpn.utils.AppConstant;
import com.valtavo.iprovpn.utils.Connectivity;
import com.valtavo.iprovpn.utils.DialogsBox;
import com.valtavo.iprovpn.utils.SessionManager;
import com.valtavo.iprovpn.utils.SnackBarUtils;
import com.valtavo.iprovpn.utils.StaticMethods;
import com.valtavo.iprovpn.utils.Validations;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends BaseActivity implements View.OnClickListener {

    EditText etEmail, etName, etPassword, etConfirmPassword;
    Button tvRegister;
    TextView tvLogin, tvTerms, tvHeading;
    ImageView ivBack;
    Validations validations;
    DialogsBox dialogBoxes;
    /**
     * Holds the result of the last email check made in validations(); getIp runs only when it is
     * true.
     */
    boolean emailValid;
    /**
     * Lets the Retrofit callback reach the activity for the success popup; it is set in onCreate.
     */
    Activity mContext;
    SessionManager sessionManager;
    boolean passwordValid = false;

    /**
     * Uses the runtime simple class name as the tag for every log line in this activity.
     */
    private final String TAG = this.getClass().getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        initViews();
        // Listeners are attached only after initViews has bound the views, because
        // setOnclickListener dereferences each view and would throw on an unbound one.
        setOnclickListener();
        validations = new Validations();
        dialogBoxes = new DialogsBox();
        sessionManager = new SessionManager(this);
        mContext = this;

        // Orientation is requested last, once the layout and helpers exist; isTV decides between
        // landscape and portrait.
        SetOrientation();
    }

    /**
     * Locks the screen to landscape when isTV reports television mode and to portrait in every
     * other mode.
     */
    public void SetOrientation() {

        if (isTV()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    /**
     * Compares the system UI mode type with UI_MODE_TYPE_TELEVISION and logs which case applied.
     */
    public boolean isTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            Log.d(TAG, "Running on a TV Device");
            return true;
        } else {
            Log.d(TAG, "Running on a non-TV Device");
        }
        return false;
    }


    @Override
    public void onClick(View view) {

        // Register starts the sign-up flow, while Login and Back both just finish this activity
        // and return to whatever started it.
        switch (view.getId()) {
            case R.id.tvRegister:
                signup();
                break;
            case R.id.tvLogin:
                finish();
                break;
            // The back button id comes from the com.valtavo.tunnelghost R class, the same one
            // initViews uses to look it up.
            case com.valtavo.tunnelghost.R.id.ivBack:
                finish();
                break;
            case R.id.tvTerms:
                openWebActivity("https://app.example/terms-of-service?device=ios", getString(R.string.terms));
                break;
        }

    }

    /**
     * The email must pass Validations.isValidText before anything else runs, and the IP request is
     * sent only when Connectivity reports a network; otherwise a toast is shown instead.
     */
    private void validations() {
        emailValid = validations.isValidText(etEmail, "Email");

        if (emailValid) {
            if(Connectivity.isConnected(this)) {
                getIp();
            }else {
                Toast.makeText(this, "No Network!", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Passes the URL and the title to WebViwActivity as intent extras, then swaps in the custom
     * open/close animations in place of the default transition.
     */
    private void openWebActivity(String mUrl, String title) {
        Intent intent = new Intent(this, WebViwActivity.class);
        intent.putExtra("", mUrl);
        intent.putExtra("title", title);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    @Override
    protected void setOnclickListener() {
        ivBack.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvTerms.setOnClickListener(this);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void initViews() {

        etEmail = findViewById(R.id.etEmail);
        etName = findViewById(R.id.etName);
        tvRegister = findViewById(R.id.tvRegister);
        tvLogin = findViewById(R.id.tvLogin);
        tvTerms = findViewById(R.id.tvTerms);
        ivBack = findViewById(com.valtavo.tunnelghost.R.id.ivBack);
        tvHeading = findViewById(R.id.tvHeading);

        ivBack.setVisibility(View.VISIBLE);

        // Swaps the back icon for its hover drawable while the button has focus and restores it
        // when focus leaves, so focus is visible without touch.
        ivBack.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                ivBack.setImageDrawable(hasFocus ? getResources().getDrawable(R.drawable.ic_back_btn_hover) : getResources().getDrawable(R.drawable.ic_back_btn));
            }
        });


        // The heading is built from HTML so that part of it can be styled, and the parsed text
        // goes through StaticMethods.noTrailingWhiteLines before it is shown.
        tvHeading.setText(StaticMethods.noTrailingWhiteLines(Html.fromHtml("<h6>Here is your first step with<span style=\"color:#00af85\"> us.<span></h6>")));
    }

    private void setFragment() {
    }

    /**
     * BaseActivity requires these fragment hooks; this screen hosts no fragments, so all of them
     * are left empty.
     */
    @Override
    protected void addFragment(String tag, Fragment fragment) {

    }

    @Override
    protected void replaceFragment(String tag, Fragment fragment) {

    }

    @Override
    protected void addFragmentNoHistory(Fragment fragment) {

    }

    @Override
    protected void replaceFragmentNoHistory(Fragment fragment) {

    }

    /**
     * The name and email are read exactly as typed, without trimming, and the request is sent only
     * when both are non-empty.
     */
    private void signup() {
        String firstName = etName.getText().toString();
        String email = etEmail.getText().toString();

        // TextUtils.isEmpty checks only for null or zero length, so a name made of two spaces
        // (length 2) passes and is sent as typed.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(email)) {
            StaticMethods.showToast(getBaseContext(), "Some fields left empty");
            return;
        }

        networkSignup(firstName, email);
    }

    private void networkSignup(String firstName,
                               String email) {
        // The progress dialog is shown before the call is built, and only the callbacks hide it.
        dialogBoxes.showProgress(SignUpActivity.this, "", R.string.loading);
        if (AppConstant.IS_DEBUG) {
            Log.d(TAG, "email: " + email +
                    " name: " + firstName);
        }
        try {

            // enqueue sends the request asynchronously; the callbacks below receive the response
            // or the network failure.
            Call<BasicResponse> call = NetworkUtils.Companion.getAPIService().signup(firstName, email, 1);
            call.enqueue(new Callback<BasicResponse>() {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                    // body() is null when the response is not successful: that is shown as a
                    // failure.
                    BasicResponse basicResponse = response.body();
                    if (basicResponse == null) {
                        SnackBarUtils.showSnackBar(findViewById(android.R.id.content), getResources().getString(R.string.error), Snackbar.LENGTH_SHORT);
                        dialogBoxes.hideProgress();
                        return;
                    }
                    try {
                        // The progress dialog is hidden before the debug logging, so a
                        // JSONException from that logging cannot leave it on screen.
                        dialogBoxes.hideProgress();
                        if (AppConstant.IS_DEBUG) {
                            Gson gson = new Gson();
                            String jsonString = gson.toJson(basicResponse);
                            JSONObject jsonObject = new JSONObject(jsonString);
                            Log.d(TAG, "jsonObject: " + jsonObject.toString(4));
                        }

                        // An error code of 0 means the sign-up succeeded; any other value shows
                        // the server's message text in a snackbar.
                        if (basicResponse.getError() == 0) {
                            DialogsBox.showSuccessPopup(mContext);
                        } else {
                            SnackBarUtils.showSnackBar(findViewById(android.R.id.content), basicResponse.getMessage(), Snackbar.LENGTH_SHORT);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    Log.e(TAG, "failure: " + t.getMessage());
                    SnackBarUtils.showSnackBar(findViewById(android.R.id.content), getResources().getString(R.string.error), Snackbar.LENGTH_SHORT);
                    dialogBoxes.hideProgress();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests the device's IP details with the same progress-dialog pattern as networkSignup and
     * saves them in the session when the error code is 0.
     */
    private void getIp() {
        dialogBoxes.showProgress(this, "", R.string.loading);
        try {

            Call<IpInfo> call = NetworkUtils.Companion.getAPIService().getIp();
            call.enqueue(new Callback<IpInfo>() {
                @Override
                public void onResponse(Call<IpInfo> call, Response<IpInfo> response) {
                    IpInfo responseModel = response.body();
                    if (responseModel == null) {
                        // Unlike the sign-up path, the HTTP status message is appended to the
                        // error text here.
                        SnackBarUtils.showSnackBar(findViewById(android.R.id.content), getResources().getString(R.string.error) + response.message(), Snackbar.LENGTH_SHORT);
                        dialogBoxes.hideProgress();
                        return;
                    }
                    if (AppConstant.IS_DEBUG) {
                        Gson gson = new Gson();
                        String jsonString = gson.toJson(responseModel);
                        // The debug JSON dump has its own try block, so a logging failure still
                        // lets the error-code check below run.
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            Log.d(TAG, "jsonObject: " + jsonObject.toString(4));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (responseModel.getError() == 0) {
                        dialogBoxes.hideProgress();
                        // The IpInfo object is handed to SessionManager; nothing else on this
                        // screen reads it.
                        sessionManager.setIpInfo(responseModel);
                    } else {
                        dialogBoxes.hideProgress();
                        SnackBarUtils.showSnackBar(findViewById(android.R.id.content), responseModel.getMessage(), Snackbar.LENGTH_SHORT);
                    }
                }

                @Override
                public void onFailure(Call<IpInfo> call, Throwable t) {
                    Log.e(TAG, "failure: " + t.getMessage());
                    SnackBarUtils.showSnackBar(findViewById(android.R.id.content), getResources().getString(R.string.error) + t.getMessage(), Snackbar.LENGTH_SHORT);
                    dialogBoxes.hideProgress();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
