/*
 * Lets a signed-in user change their password: three masked fields each get a tap-to-reveal eye
 * icon, and the submit button checks the input on the device before do_reset sends it. do_reset
 * shows a progress dialog and posts the current, new and confirm values with the bearer token from
 * SessionManager; the Retrofit callback closes the dialog on every path it takes. A successful
 * JSON reply opens Account_Details_Tunnel and finishes this screen, while an error reply shows the
 * server's message. Constants.User_view is called with screen identifiers once when the screen is
 * built and again after a successful change.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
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

public class Tunnel_Change_Password extends AppCompatActivity {
    private LinearLayout welcome, passwordLayout;
    private ImageView icon;
    private EditText pass,prev_pass, cnfrmPass;
    private Button signin;
    SessionManager sessionManager;
    ProgressDialog pd;
    private TextView cancelBack;
    /**
     * Reveal state for each field: isPasswordVisible for pass, isPasswordVisible2 for cnfrmPass,
     * isPasswordVisible3 for prev_pass. Each starts false, so the first icon tap on a field
     * switches it to plain text.
     */
    boolean isPasswordVisible,isPasswordVisible2, isPasswordVisible3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_change_password);
        initView();
    }

    /**
     * Views are looked up before the listeners below use them, and sessionManager is created
     * before get_actor_id is read for the screen-view call.
     */
    private void initView() {
        sessionManager = new SessionManager(this);
        pd = new ProgressDialog(this);
        icon = findViewById(R.id.icon);
        welcome = findViewById(R.id.welcome);
        passwordLayout = findViewById(R.id.password_layout);
        pass = findViewById(R.id.pass);
        prev_pass = findViewById(R.id.prev_pass);
        cnfrmPass = findViewById(R.id.cnfrm_pass);
        signin = findViewById(R.id.signin);
        cancelBack = findViewById(R.id.cancel_back);


        // Screen-view call with the actor id from the session and the numeric code 13; the success
        // path reuses 13 with a different label.
        Constants.User_view(Tunnel_Change_Password.this,"user_devices",
                "change_password_screen",sessionManager.get_actor_id(),
                "change_password_screen", 13,
                "Change Password Screen Viewed",
                "","");

        // A release whose screen X reaches into the right-hand compound drawable counts as a tap
        // on the eye icon. For example, with getRight at 600 and a 48-pixel icon, any X of 552 or
        // more toggles. Index 2 of getCompoundDrawables is the right drawable.
        prev_pass.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= (prev_pass.getRight() - prev_pass.getCompoundDrawables()[2].getBounds().width())) {
                    // The cursor position is saved first because swapping the transformation
                    // method redraws the text; setSelection below puts the caret back where it
                    // was.
                    int selection = prev_pass.getSelectionEnd();
                    if (isPasswordVisible3) {
                        prev_pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_hide, 0);
                        prev_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        isPasswordVisible3 = false;
                    } else {
                        prev_pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_show, 0);
                        prev_pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        isPasswordVisible3 = true;
                    }
                    prev_pass.setSelection(selection);
                    // Returning true consumes the release so the field does not also handle it as
                    // an ordinary tap. Touches elsewhere fall through with false.
                    return true;
                }
            }
            return false;
        });

        // Same toggle as prev_pass, driven by isPasswordVisible.
        pass.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= (pass.getRight() - pass.getCompoundDrawables()[2].getBounds().width())) {
                    int selection = pass.getSelectionEnd();
                    if (isPasswordVisible) {
                        pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_hide, 0);
                        pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        isPasswordVisible = false;
                    } else {
                        pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_show, 0);
                        pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        isPasswordVisible = true;
                    }
                    pass.setSelection(selection);
                    return true;
                }
            }
            return false;
        });

        // Same toggle, driven by isPasswordVisible2.
        cnfrmPass.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= (cnfrmPass.getRight() - cnfrmPass.getCompoundDrawables()[2].getBounds().width())) {
                    int selection = cnfrmPass.getSelectionEnd();
                    if (isPasswordVisible2) {
                        cnfrmPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_hide, 0);
                        cnfrmPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        isPasswordVisible2 = false;
                    } else {
                        cnfrmPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_show, 0);
                        cnfrmPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        isPasswordVisible2 = true;
                    }
                    cnfrmPass.setSelection(selection);
                    return true;
                }
            }
            return false;
        });


        cancelBack.setOnClickListener(view -> onBackPressed());

        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and only the first failure is reported: empty current, empty
                // new, empty confirm, mismatch, then length. For example, new and confirm both
                // "abc123" pass the match check but fail at length 6, which is below 8.
                if (prev_pass.getText().toString().equals(""))
                {
                    Toast.makeText(Tunnel_Change_Password.this, "Enter Current Password", Toast.LENGTH_SHORT).show();
                }
                else if (pass.getText().toString().equals(""))
                    {
                      Toast.makeText(Tunnel_Change_Password.this, "Enter Password", Toast.LENGTH_SHORT).show();
                    }
                else if (cnfrmPass.getText().toString().equals(""))
                {
                    Toast.makeText(Tunnel_Change_Password.this, "Enter Confirm Password", Toast.LENGTH_SHORT).show();
                }
                else if (!cnfrmPass.getText().toString().equals(pass.getText().toString())) {
                    Toast.makeText(Tunnel_Change_Password.this, "Password doesn't match", Toast.LENGTH_SHORT).show();
                }
                else if (pass.getText().toString().length() < 8)
                {
                    pass.setError("Password must contain 8 digits");
                    Toast.makeText(Tunnel_Change_Password.this, "Password must contain 8 digits!", Toast.LENGTH_SHORT).show();
                }
                else {
                    // All three strings go to the server untrimmed, so leading or trailing spaces
                    // are part of the password.
                    do_reset(prev_pass.getText().toString(),pass.getText().toString(),cnfrmPass.getText().toString());
                }

            }
        });
    }

    /**
     * Returns as soon as the request is enqueued. Retrofit on Android delivers the callback on the
     * main thread, so Toasts and startActivity can be called directly from it.
     */
    public void do_reset(String prevpass,String newpass,String confirmpass) {
        pd.setMessage("Please Wait...");
        pd.show();
        Api.getClient().do_change_pass("Bearer "+ sessionManager.gettunneltoken(), prevpass,newpass,confirmpass).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        response.message();
                        // string() reads the whole body and can throw IOException, which is caught
                        // below.
                        String res = ((ResponseBody) response.body()).string();

                        pd.dismiss();
                        try {
                            // A body that is not a JSON object goes to the catch, which closes the
                            // dialog and leaves the user on this screen with no message.
                            JSONObject jsonObject = new JSONObject(res);
                            Constants.User_view(Tunnel_Change_Password.this, "user_devices",
                                    "Change Password Screen",
                                    sessionManager.get_actor_id(),
                                    "Change Password Screen", 13, "User Password Changed", "", "");

                            pd.dismiss();
                            // finish() removes this screen, so Back from the account details does
                            // not return to the filled-in form.
                            startActivity(new Intent(Tunnel_Change_Password.this, Account_Details_Tunnel.class));
                            finish();
                        } catch (JSONException j) {
                            pd.dismiss();
                            j.printStackTrace();
                        }
                    } else {
                        pd.dismiss();
                        // Non-2xx replies are expected to carry a JSON object with a "message"
                        // string. If that key is missing or the body is not JSON, only a stack
                        // trace is printed.
                        String res = response.errorBody().string();
                        try {
                            JSONObject j = new JSONObject(res);
                            Toast.makeText(Tunnel_Change_Password.this, j.getString("message"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    pd.dismiss();
                    // Any IOException while reading either body is reported to the user as lost
                    // connectivity.
                    Toast.makeText(Tunnel_Change_Password.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Transport failures such as no connection or a timeout show the throwable's text
                // as it is.
                pd.dismiss();
                Toast.makeText(Tunnel_Change_Password.this, t.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
