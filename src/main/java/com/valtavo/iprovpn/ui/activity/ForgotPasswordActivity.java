/*
 * Password-reset screen: the user enters an email and taps Reset. The field is then validated,
 * connectivity is checked, and the email is sent through NetworkUtils' API service. onCreate calls
 * initViews, SetOrientation and setOnclickListener in that order, then creates the Validations and
 * DialogsBox helpers that the click path uses. In the reply, an error code of 0 shows a reset
 * popup and a snackbar; any other code shows only the snackbar. The four fragment hooks that
 * BaseActivity requires have empty bodies.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.model.serviceResponse.BasicResponse;
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils;
import com.valtavo.iprovpn.utils.AppConstant;
import com.valtavo.iprovpn.utils.Connectivity;
import com.valtavo.iprovpn.utils.DialogsBox;
import com.valtavo.iprovpn.utils.SnackBarUtils;
import com.valtavo.iprovpn.utils.Validations;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {
    EditText tvEmail;
    Button tvReset;
    ImageView ivBack;
    Validations validations;
    boolean emailValid =false;
    /**
     * Used by the reset popup from the callback; it is set in onCreate after the views are ready.
     */
    Activity mContext;
    /**
     * Taken from the runtime class, so the log tag is this class's simple name, or a subclass's
     * name if one exists.
     */
    private final String TAG = getClass().getSimpleName();
    DialogsBox dialogBoxes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_passwords);
        initViews();
        SetOrientation();
        // Must follow initViews, because it attaches listeners to the views bound there.
        setOnclickListener();
        validations=new Validations();
        dialogBoxes=new DialogsBox();
        mContext=this;
    }

    public void SetOrientation(){
        if (isTV()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    public boolean isTV(){
        // Logs which branch was taken and then returns the matching result.
        if(((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION){
            Log.d(TAG, "Running on a TV Device");
            return true;
        } else {
            Log.d(TAG, "Running on a non-TV Device");
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons and dispatches on the view id: back finishes the
        // screen, and reset runs the checks.
        int id = v.getId();
        if (id == com.valtavo.tunnelghost.R.id.ivBack) {
            finish();
        } else if (id == R.id.tvReset) {
            validations();
        }
    }
    private void validations() {
        // The "Email" label is passed along with the field. Only a true result goes on to the
        // connectivity check; a false result ends the tap here.
        emailValid =validations.isValidText(tvEmail,"Email");
        if(emailValid){
            if(Connectivity.isConnected(this)) {
                networkResetPassword(tvEmail.getText().toString());
            }else {
                Toast.makeText(this,"No Network!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void addFragment(String key, Fragment fragment) {

    }

    @Override
    protected void replaceFragment(String key, Fragment fragment) {

    }

    @Override
    protected void replaceFragmentNoHistory(Fragment fragment) {

    }

    @Override
    protected void addFragmentNoHistory(Fragment fragment) {

    }
    @Override
    protected void setOnclickListener() {
        ivBack.setOnClickListener(this);
        tvReset.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        tvEmail=findViewById(R.id.etEmail);
        // Each requestFocus call moves focus, so after this method the back icon holds it,
        // provided it can take focus.
        tvEmail.requestFocus();
        tvReset=findViewById(R.id.tvReset);
        tvReset.requestFocus();
        ivBack=findViewById(com.valtavo.tunnelghost.R.id.ivBack);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.requestFocus();
        // Shows the hover drawable while the back icon has focus and restores the normal drawable
        // when focus leaves.
        ivBack.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ivBack.setImageDrawable(hasFocus ? getResources().getDrawable(R.drawable.ic_back_btn_hover):getResources().getDrawable(R.drawable.ic_back_btn));
            }
        });
    }

    private void networkResetPassword(String email) {
        // The progress dialog is shown before the call, and each callback path hides it.
        dialogBoxes.showProgress(this,"",R.string.loading);
        // The email is logged only when AppConstant.IS_DEBUG is set.
        if(AppConstant.IS_DEBUG){
            Log.d(TAG, "email: " + email);
        }
        try {
            NetworkUtils.Companion.getAPIService().resetPassword(email).enqueue(new Callback<BasicResponse>()  {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                     // The body is null when the response is not successful: that is shown as a
                     // failure.
                     BasicResponse basicResponse = response.body();
                    if (basicResponse == null) {
                        SnackBarUtils.showSnackBar(findViewById(android.R.id.content),getResources().getString(R.string.error)+response.message(),Snackbar.LENGTH_LONG);
                        dialogBoxes.hideProgress();
                        return;
                    }
                    try {
                        // Hiding the progress first means a JSONException from the debug logging
                        // below cannot leave it on screen.
                        dialogBoxes.hideProgress();
                        if (AppConstant.IS_DEBUG) {
                            // The parsed body is turned back into JSON with Gson so it can be
                            // logged with an indent of 4 spaces.
                            String json = new Gson().toJson(basicResponse);
                            JSONObject jsonObject = new JSONObject(json);
                            Log.d(TAG, "jsonObject: " + jsonObject.toString(4));
                        }
                        // An error of 0 shows the "Reset Password" popup and also a snackbar with
                        // the same message. Any other value shows only the server's message in a
                        // snackbar.
                        if(basicResponse.getError()==0){
                            DialogsBox.showResetPasswordPopup(mContext,"Reset Password",basicResponse.getMessage());
                            SnackBarUtils.showSnackBar(findViewById(android.R.id.content),basicResponse.getMessage(),Snackbar.LENGTH_LONG);
                        }else{
                            SnackBarUtils.showSnackBar(findViewById(android.R.id.content),basicResponse.getMessage(),Snackbar.LENGTH_LONG);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    Log.e(TAG, "failure: " + t.getMessage());
                    // The message is the R.string.error text followed directly by the throwable's
                    // message.
                    SnackBarUtils.showSnackBar(findViewById(android.R.id.content),getResources().getString(R.string.error)+t.getMessage(),Snackbar.LENGTH_LONG);
                    dialogBoxes.hideProgress();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
