/*
 * Lets the user set a new password, using a token and email that arrive as intent extras. Both
 * password fields get an end icon that switches between masked and plain text. The sign-in button
 * checks the two fields in order and, if they pass, calls do_reset. do_reset posts the reset to
 * the API and, on a parsed reply, opens Tunnel_Login_Activity and closes this screen. Screen views
 * and the server's reply message are logged through Constants.User_view with the session's actor
 * id.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.Network.ApiClient;
import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Tunnel_Reset_Activity extends AppCompatActivity {

    private ImageView icon;
    private LinearLayout welcome;
    private LinearLayout passwordLayout;
    private EditText prev_pass, pass, cnfrmPass;
    private TextView cancelBack;
    private Button signin;
    /**
     * Both flags start false, so the first icon tap on a field shows its text. isPasswordVisible
     * belongs to pass and isPasswordVisible2 to cnfrmPass, so the two fields toggle on their own.
     */
    boolean isPasswordVisible, isPasswordVisible2;
    /**
     * One dialog for the whole screen. do_reset shows it, and each callback path dismisses it.
     */
    ProgressDialog pd;
    SessionManager sessionManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_reset);
        initView();
    }
    /**
     * The session manager is created before the User_view call, because that call reads the actor
     * id from it.
     */
    private void initView() {
        SetOrientation();
        sessionManager = new SessionManager(Tunnel_Reset_Activity.this);
        pd = new ProgressDialog(Tunnel_Reset_Activity.this);
        icon = findViewById(R.id.icon);
        welcome = findViewById(R.id.welcome);
        passwordLayout = findViewById(R.id.password_layout);
        pass = findViewById(R.id.pass);
        prev_pass = findViewById(R.id.prev_pass);
        cnfrmPass = findViewById(R.id.cnfrm_pass);
        signin = findViewById(R.id.signin);
        cancelBack = findViewById(R.id.cancel_back);

        // Token and email are read once here. The click listener captures them and hands them to
        // do_reset unchanged.
        Bundle extras = getIntent().getExtras();
        String token = extras.getString("token");
        String email = extras.getString("email");

        Constants.User_view(Tunnel_Reset_Activity.this, "user_devices", "new_password_screen", sessionManager.get_actor_id(), "new_password_screen", 6, "New Password Screen Viewed", "", "");

        pass.setOnTouchListener(new View.OnTouchListener() {
            // Index 2 of getCompoundDrawables is the end drawable. A lift counts as an icon tap
            // when its raw X is at least the field's right edge minus the icon width. For example,
            // with right edge 1000 and icon width 60, taps at x 940 or more toggle.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // React only when the finger is lifted
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Check if the touch event is on the drawableEnd (visibility toggle icon)
                    if (event.getRawX() >= (pass.getRight() - pass.getCompoundDrawables()[2].getBounds().width())) {
                        // Get the current cursor position
                        int cursorPosition = pass.getSelectionEnd();

                        // Toggle password visibility
                        if (isPasswordVisible) {
                            // Hide password
                            pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_hide, 0);
                            pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            isPasswordVisible = false;
                        } else {
                            // Show password
                            pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_show, 0);
                            pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            isPasswordVisible = true;
                        }
                       // Changing the transformation method can move the cursor, so the position
                       // saved before the toggle is put back here.
                       pass.setSelection(cursorPosition);
                        // Returning true consumes the icon tap, so the EditText does not also act
                        // on it.
                        return true;
                    }
                }
                // Other touches return false, so the field still handles focus and cursor
                // placement itself.
                return false;
            }
        });


        // Same toggle as the first field, but it reads and flips isPasswordVisible2, so each field
        // keeps its own state.
        cnfrmPass.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // React only when the finger is lifted
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Check if the touch event is on the drawableEnd (visibility toggle icon)
                    if (event.getRawX() >= (cnfrmPass.getRight() - cnfrmPass.getCompoundDrawables()[2].getBounds().width())) {
                        // Get the current cursor position
                        int cursorPosition = cnfrmPass.getSelectionEnd();

                        // Toggle password visibility
                        if (isPasswordVisible2) {
                            // Hide password
                            cnfrmPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_hide, 0);
                            cnfrmPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            isPasswordVisible2 = false;
                        } else {
                            // Show password
                            cnfrmPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_show, 0);
                            cnfrmPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            isPasswordVisible2 = true;
                        }
                        cnfrmPass.setSelection(cursorPosition);
                        return true;
                    }
                }
                return false;
            }
        });


        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in this order and stop at the first failure, which shows one
                // toast: empty password, empty confirm, mismatch, then length. For example, "abc"
                // in both fields passes the match check but fails the 8-character minimum.
                if(pass.getText().toString().equals("")){
                    Toast.makeText(Tunnel_Reset_Activity.this, "Enter Password", Toast.LENGTH_SHORT).show();
                }else if(cnfrmPass.getText().toString().equals("")){
                    Toast.makeText(Tunnel_Reset_Activity.this, "Enter Confirm Password", Toast.LENGTH_SHORT).show();
                }else if(!cnfrmPass.getText().toString().equals(pass.getText().toString())){
                    Toast.makeText(Tunnel_Reset_Activity.this, "Password doesn't match", Toast.LENGTH_SHORT).show();
                }else if(pass.getText().toString().length() < 8){
                    Toast.makeText(Tunnel_Reset_Activity.this, "Password must be at least 8 characters long", Toast.LENGTH_SHORT).show();
                }else{
                    do_reset(email, token, pass.getText().toString(), cnfrmPass.getText().toString());
                }
            }
        });

    }

    /**
     * The call is queued asynchronously while the progress dialog is up; Retrofit on Android
     * delivers the callbacks on the main thread. The caller has already checked that pass and
     * cnfrm_pass are equal.
     */
    public void do_reset(String email, String token, String pass, String cnfrm_pass){
        pd.setMessage("Please Wait...");
        pd.show();
        ApiClient apiClient = Api.getClient();
        Call<ResponseBody> call = apiClient.do_reset_pass(email, token, pass, cnfrm_pass);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        String message = response.message();
                        // string() can throw IOException. That is caught below and reported as "No
                        // Internet Connection!".
                        String str = ((ResponseBody) response.body()).string();
                        pd.dismiss();
                        try {
                            JSONObject object = new JSONObject(str);
                            pd.dismiss();
                            // Navigation comes before reading "message". If the key is missing,
                            // getString throws JSONException after the login screen has already
                            // been started and this one finished, so no toast appears.
                            startActivity(new Intent(Tunnel_Reset_Activity.this, Tunnel_Login_Activity.class));
                            finish();
                            Toast.makeText(Tunnel_Reset_Activity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                            // Logs the server's message as the event text, under a screen label
                            // written differently from the one used in initView.
                            Constants.User_view(Tunnel_Reset_Activity.this, "user_devices", "New Password Screen", sessionManager.get_actor_id(), "New Password Screen", 6, object.getString("message"), "", "");
                        } catch (JSONException e) {
                            pd.dismiss();
                            e.printStackTrace();
                        }

                    } else {
                        // For a non-success HTTP status, the error body is read, but the user sees
                        // only a generic toast.
                        pd.dismiss();
                        String resp = response.errorBody().string();
                        Toast.makeText(Tunnel_Reset_Activity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    pd.dismiss();
                    Toast.makeText(Tunnel_Reset_Activity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Runs when the request could not complete at the transport level, as opposed to
                // an error status.
                pd.dismiss();
                Toast.makeText(Tunnel_Reset_Activity.this, "You don't have a stable internet connection!", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Locks the screen to landscape on TV devices and to portrait elsewhere.
     */
    public void SetOrientation() {
        if (isTV()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Reports true only when the UI mode type is television. SetOrientation relies on this to pick
     * landscape.
     */
    public boolean isTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return false;
    }
}
