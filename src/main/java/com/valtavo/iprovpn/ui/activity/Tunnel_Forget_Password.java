/*
 * Runs the password-recovery steps: email entry, code check, then hand-off to the reset screen. A
 * valid email goes to do_send_code. When it succeeds, the email panel is swapped for the code
 * panel, the server token is stored in token_code and a 30-second resend countdown starts. The PIN
 * button calls do_verify_code, and when that succeeds the token and the typed email go as extras
 * to Tunnel_Reset_Activity. Each request shows the shared ProgressDialog pd, and each of its
 * callback paths dismisses it, so initView must have run before any request.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

import java.io.IOException;

import me.philio.pinentry.PinEntryView;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class Tunnel_Forget_Password extends AppCompatActivity {

    private Button signin;
    private EditText email_edit,pass,cnfrmPass;
    private LinearLayout layoutEmail,welcome,secureLayout,passwordLayout;
    ProgressDialog pd;
    SessionManager sessionManager;
    private ImageView icon;
    private LinearLayout bannerContainer;
    private LinearLayout verified;
    private PinEntryView pinEntry;
    private TextView cancel,txt_code,resend_code;
    private Button btnVerify;
    private ScrollView scroll;
    private TextView verifying_text,cancelBack;
    CountDownTimer countDownTimer;
    /**
     * Holds response.data.token from the send-code reply. It stays null until a send succeeds, and
     * it is forwarded unchanged to the reset screen once the code is verified.
     */
    String token_code;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_forget_password);
        initView();
    }

    private void initView() {
        // Orientation is requested before any view is looked up: landscape on a TV, portrait
        // elsewhere.
        SetOrientation();
        sessionManager = new SessionManager(Tunnel_Forget_Password.this);
        pd = new ProgressDialog(Tunnel_Forget_Password.this);
        icon = findViewById(R.id.icon);
        welcome = findViewById(R.id.welcome);
        scroll = findViewById(R.id.scroll);
        email_edit = findViewById(R.id.email);
        signin = findViewById(R.id.signin);

        bannerContainer = findViewById(R.id.banner_container);


        verified = findViewById(R.id.verified);
        pinEntry = findViewById(R.id.pin_entry);

        passwordLayout = findViewById(R.id.password_layout);
        pass = findViewById(R.id.pass);
        verifying_text = findViewById(R.id.verifying_text);
        resend_code = findViewById(R.id.resend_code);
        txt_code = findViewById(R.id.txt_code);
        cnfrmPass = findViewById(R.id.cnfrm_pass);
        // Passes the actor id from SessionManager and fixed labels for this screen to
        // Constants.User_view, so sessionManager has to be built before this call.
        Constants.User_view(Tunnel_Forget_Password.this,"user_devices","forgot_password_screen",sessionManager.get_actor_id(),"forgot_password_screen",4,
                "Forgot Password Screen Viewed","","");

        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only acts while the button reads "Next"; with any other label it does
                // nothing. An empty field gets "Enter Email" and never reaches the
                // Patterns.EMAIL_ADDRESS check.
                if(signin.getText().toString().equals("Next")) {
                    if (email_edit.getText().toString().equals("")) {
                        email_edit.setError("Enter Email");
                        Toast.makeText(Tunnel_Forget_Password.this, "Enter Email", Toast.LENGTH_SHORT).show();
                    } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email_edit.getText().toString()).matches()) {
                        email_edit.setError("Invalid Email");
                        Toast.makeText(Tunnel_Forget_Password.this, "Type a valid email address!", Toast.LENGTH_SHORT).show();
                    } else {
                        String e = email_edit.getText().toString();
                        do_send_code(e);
                    }

                }



            }
        });

        // Resending reuses the typed email. If the field is empty, the code panel is hidden and
        // the email panel shown again so the user can fill it in.
        resend_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (email_edit.getText().toString().equals("")) {
                    secureLayout.setVisibility(View.GONE);
                    layoutEmail.setVisibility(View.VISIBLE);
                    Toast.makeText(Tunnel_Forget_Password.this, "Enter Email", Toast.LENGTH_SHORT).show();
                } else {
                    String e = email_edit.getText().toString();
                    do_send_code(e);
                }

            }
        });

        // These lookups come after the listeners above that use these fields. That works because
        // the listeners read the fields only when clicked, which is after initView has finished.
        layoutEmail = findViewById(R.id.layout_email);
        cancelBack = findViewById(R.id.cancel_back);
        secureLayout = findViewById(R.id.secure_layout);
        btnVerify = findViewById(R.id.btn_verify);
        cancel = findViewById(R.id.cancel);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Codes shorter than four characters are rejected locally without any request;
                // anything of four or more characters is sent as typed.
                if (pinEntry.getText().toString().length() < 4) {
                    Toast.makeText(Tunnel_Forget_Password.this, "Enter 4 Digits Pin", Toast.LENGTH_SHORT).show();

                } else {
                    String code = pinEntry.getText().toString();
                    do_verify_code(code);

                }
            }
        });
        // Cancel only switches back to the email panel; the running countdown and the stored
        // token_code are left as they are.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                secureLayout.setVisibility(View.GONE);
                layoutEmail.setVisibility(View.VISIBLE);
            }
        });

        // Going back starts the login screen and finishes this one, so it is not left on the back
        // stack.
        cancelBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Tunnel_Forget_Password.this,Tunnel_Login_Activity.class));
                finish();

            }


        });

    }

    /**
     * Sends the email to the send-code endpoint asynchronously. Retrofit delivers the callbacks on
     * the main thread, so they update views directly.
     */
    public void do_send_code(String email){
        pd.setMessage("Please Wait...");
        pd.show();
        Call<ResponseBody> call = Api.getClient().do_send_code(email);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                try {
                    if (response.isSuccessful()) {
                        String mess = response.message();
                        // The body can be read only once. If string() throws IOException, control
                        // goes to the outer catch, which shows the "No Internet Connection!"
                        // toast.
                        String json = ((ResponseBody) response.body()).string();
                        pd.dismiss();
                        try {
                            JSONObject jobj = new JSONObject(json);

                            pd.dismiss();
                            secureLayout.setVisibility(View.VISIBLE);
                            layoutEmail.setVisibility(View.GONE);
                            verifying_text.setText("Verification code has been sent to your \nregister email " + email);
                            // The panels are switched before the token is read. So a reply without
                            // response.data.token still shows the code panel, but it leaves
                            // token_code at its earlier value and jumps to the catch without
                            // starting a timer.
                            token_code = jobj.getJSONObject("response").getJSONObject("data").getString("token");
                            if (countDownTimer != null) countDownTimer.cancel();
                            // The timer runs 30,000 ms in 1,000 ms ticks. time is the whole number
                            // of seconds left, so 29,400 ms shows as 29.
                            countDownTimer = new CountDownTimer(30 * 1000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                    long time = millisUntilFinished / 1000;
                                    txt_code.setText("Code can be resend after 00:" + "" + time);
                                    // Resend clicks are blocked on every tick and allowed again
                                    // only in onFinish.
                                    resend_code.setClickable(false);
                                }

                                public void onFinish() {

                                    txt_code.setText("Code can be resend after 00:29");
                                    resend_code.setClickable(true);
                                }
                            };
                            // A new timer is made on every successful send; the one before it was
                            // cancelled above, so only one writes to the label.
                            countDownTimer.start();
                            Constants.User_view(Tunnel_Forget_Password.this,"user_devices","otp_screen",sessionManager.get_actor_id(),"otp_screen",4,
                                    "OTP Screen Viewed","","");
                        }
                    catch(JSONException e){
                            pd.dismiss();
                            e.printStackTrace();
                        }

                    }
                   else{
                       pd.dismiss();
                       // The error body is read and parsed as JSON. If it is not JSON, or has
                       // neither errors.email nor message, the JSONException goes to the outer
                       // catch, which only logs it; pd has already been dismissed by then.
                       String json = response.errorBody().string();
                       JSONObject jobj = new JSONObject(json);
                       // The error text is taken from errors.email[0], else from the "message".
                       JSONObject errors = jobj.optJSONObject("errors");
                       Toast.makeText(Tunnel_Forget_Password.this, errors != null && errors.has("email") ? errors.getJSONArray("email").getString(0) : jobj.getString("message"), Toast.LENGTH_SHORT).show();
                }

                }catch(IOException e){
                    pd.dismiss();
                    Toast.makeText(Tunnel_Forget_Password.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Transport failures such as a missing connection or a timeout come here and show
                // the throwable's text.
                pd.dismiss();
                Toast.makeText(Tunnel_Forget_Password.this, t.toString(), Toast.LENGTH_SHORT).show();

            }

        });
    }

    /**
     * Sends only the entered code. The email and token_code are attached later, when the reset
     * screen is opened.
     */
    public void do_verify_code(String code){
        pd.setMessage("Please Wait...");
        pd.show();
        Call<ResponseBody> call = Api.getClient().do_verify_code(code);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                try {
                    if (response.isSuccessful()) {
                        String mess = response.message();
                        String json = ((ResponseBody) response.body()).string();
                        pd.dismiss();
                        try {
                            // The reply must be valid JSON to move on, though none of its fields
                            // is read. A non-JSON reply only logs and stays on this screen.
                            JSONObject jobj = new JSONObject(json);

                            pd.dismiss();

                            // token_code comes from the last successful send, but the email is
                            // read from the field at this moment, so editing the field after
                            // sending changes what is passed on.
                            Intent i = new Intent(Tunnel_Forget_Password.this,Tunnel_Reset_Activity.class);
                            i.putExtra("token", token_code);
                            i.putExtra("email", email_edit.getText().toString());
                            startActivity(i);
                            finish();

                        }
                        catch(JSONException e){
                            pd.dismiss();
                            e.printStackTrace();
                        }

                    }
                    else{
                        // Any non-2xx reply is reported as a wrong code, whatever its body says;
                        // the error body is read but not used.
                        pd.dismiss();
                        String json = response.errorBody().string();
                        Toast.makeText(Tunnel_Forget_Password.this, "Code is incorrect! Please enter a valid code.", Toast.LENGTH_SHORT).show();
                    }

                }catch(IOException e){
                    pd.dismiss();
                    Toast.makeText(Tunnel_Forget_Password.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, Throwable t) {
                pd.dismiss();
                Toast.makeText(Tunnel_Forget_Password.this, t.toString(), Toast.LENGTH_SHORT).show();

            }

        });
    }

    /**
     * Posts the token, the email and both passwords to the reset endpoint. A 2xx reply opens the
     * login screen, finishes this one and toasts the reply's message. Any other status shows a
     * fixed wrong-credentials text.
     */
    public void do_reset(String token,String email,String password,String confirm){
        pd.setMessage("Please Wait...");
        pd.show();
        Call<ResponseBody> call = Api.getClient().do_reset_pass(token,email,password,confirm);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                try {
                    if (response.isSuccessful()) {
                        String mess = response.message();
                        String json = ((ResponseBody) response.body()).string();
                        pd.dismiss();
                        try {
                            JSONObject jobj = new JSONObject(json);
                            pd.dismiss();
                            startActivity(new Intent(Tunnel_Forget_Password.this,Tunnel_Login_Activity.class));
                            finish();
                            Toast.makeText(Tunnel_Forget_Password.this, jobj.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                        catch(JSONException e){
                            pd.dismiss();
                            e.printStackTrace();
                        }

                    }
                    else{
                        pd.dismiss();
                        String json = response.errorBody().string();
                        Toast.makeText(Tunnel_Forget_Password.this, "You have entered wrong credentials!", Toast.LENGTH_SHORT).show();
                    }

                }catch(IOException e){
                    pd.dismiss();
                    Toast.makeText(Tunnel_Forget_Password.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, Throwable t) {
                pd.dismiss();
                Toast.makeText(Tunnel_Forget_Password.this, t.toString(), Toast.LENGTH_SHORT).show();

            }

        });
    }


    @Override
    protected void onDestroy() {
        // Stops the countdown so that its ticks do not keep writing to the views of a destroyed
        // activity.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    public void SetOrientation() {
        if (isTV()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public boolean isTV() {
        // Compares the UiModeManager's current mode type with the television mode type.
        return ((UiModeManager) getSystemService(Context.UI_MODE_SERVICE))
                .getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

}
