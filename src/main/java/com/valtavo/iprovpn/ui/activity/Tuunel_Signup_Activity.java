/*
 * Collects sign-up details, checks them on the device, and posts the first name, email and
 * password to the server through Api.getClient().do_signup. onCreate fixes the screen orientation,
 * creates the shared ProgressDialog and wires every listener in initView. The sign-up button runs
 * a chain of checks and calls dO_signUp only when all of them pass. dO_signUp shows the progress
 * dialog, sends the call asynchronously and dismisses the dialog on every outcome. A successful
 * reply logs analytics events and opens a non-cancelable dialog whose OK button moves on to
 * Tunnel_Login_Activity.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.Network.AppFlyerEvents;
import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.Network.FirebaseEvents;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Tuunel_Signup_Activity extends AppCompatActivity {
    private EditText firstname, lastname, email, pass, cnfrm_pass;
    private ImageView logo,icon;
    private ScrollView scroll;
    ProgressDialog pd;
    ImageView back;
    TextView sign_up,already;
    private FirebaseAnalytics mFirebaseAnalytics;
    SessionManager sessionManager;
    /**
     * True while pass shows plain text; only the eye-icon touch handler flips it, and it starts
     * false, so the first tap switches the field to plain text.
     */
    boolean isPasswordVisible;
    /**
     * Same flag for cnfrm_pass, kept separate so each field toggles on its own.
     */
    boolean isPasswordVisible2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuunel_signup);
        // Runs after setContentView and locks the screen to landscape on a TV and to portrait
        // elsewhere.
        SetOrientation();
        // Created here, before any click can reach dO_signUp, which shows and dismisses this
        // single dialog.
        pd = new ProgressDialog(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        initView();
    }

    private void initView() {
        // Must be created before the User_view call below, which reads the actor id from it.
        sessionManager = new SessionManager(this);
        icon = findViewById(R.id.icon);
        scroll = findViewById(R.id.scroll);
        firstname = findViewById(R.id.firstname);
        lastname = findViewById(R.id.lastname);
        email = findViewById(R.id.email);
        pass = findViewById(R.id.pass);
        cnfrm_pass = findViewById(R.id.cnfrm_pass);
        back = findViewById(com.valtavo.tunnelghost.R.id.back);
        sign_up = findViewById(R.id.sign_up);
        already = findViewById(R.id.already);
        already.getPaint().setUnderlineText(true);
        // Logs a registration-screen view each time the activity is created, tagged with the
        // stored actor id.
        Constants.User_view(Tuunel_Signup_Activity.this, "user_devices",
                "registration_screen", sessionManager.get_actor_id(), "registration_screen", 3, "Registration Screen Viewed", "", "");

        pass.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, since the array
                // order is left, top, right, bottom.
                final int DRAWABLE_RIGHT = 2;
                // Only the finger-up event counts, so one tap toggles once instead of once per
                // touch event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts as hitting the eye icon when it lands within the icon's width
                    // of the field's right edge; for example, with a right edge at 1000 and a
                    // 60-wide icon, any x of 940 or more toggles.
                    if (event.getRawX() >= (pass.getRight() - pass.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // The caret position is saved before the transformation method is swapped
                        // and restored afterwards, so it stays where the user left it.
                        int selection = pass.getSelectionEnd();
                        if (isPasswordVisible) {
                            // set drawable image here
                            pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_hide, 0);
                            // hide Password
                            pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            isPasswordVisible = false;
                        } else {
                            // set drawable image here
                            pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_show, 0);
                            // show Password
                            pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            isPasswordVisible = true;
                        }
                        pass.setSelection(selection);
                        // Consuming the event stops the EditText from also moving the cursor or
                        // opening the keyboard for an icon tap.
                        return true;
                    }
                }
                // Touches outside the icon fall through to the EditText's normal handling.
                return false;
            }
        });
        // Same eye-icon toggle for the confirm field, driven by isPasswordVisible2.
        cnfrm_pass.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (cnfrm_pass.getRight() - cnfrm_pass.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        int selection = cnfrm_pass.getSelectionEnd();
                        if (isPasswordVisible2) {
                            // set drawable image here
                            cnfrm_pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_hide, 0);
                            // hide Password
                            cnfrm_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            isPasswordVisible2 = false;
                        } else {
                            // set drawable image here
                            cnfrm_pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_pass_show, 0);
                            // show Password
                            cnfrm_pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            isPasswordVisible2 = true;
                        }

                        cnfrm_pass.setSelection(selection);
                        return true;
                    }
                }
                return false;
            }
        });

        already.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Intent intent= new Intent(Tuunel_Signup_Activity.this, Tunnel_Login_Activity.class);
              startActivity(intent);
              // Finishing removes the sign-up screen from the back stack, so Back from login does
              // not return here.
              finish();
            }
        });


        back.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                onBackPressed();
            }
        });
        sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order and only the first failure is reported; for example,
                // an empty email together with a short password shows only the email message.
                if (firstname.getText().toString().equals("")) {
                        firstname.setError("Enter Full Name");
                    Toast.makeText(Tuunel_Signup_Activity.this, "Enter Username", Toast.LENGTH_SHORT).show();
                } else if (email.getText().toString().equals("")) {
                    email.setError("Enter Email Address");
                    Toast.makeText(Tuunel_Signup_Activity.this, "Enter Email Address", Toast.LENGTH_SHORT).show();
                } else if (pass.getText().toString().equals("")) {
                    pass.setError("Enter Password");
                    Toast.makeText(Tuunel_Signup_Activity.this, "Enter Password", Toast.LENGTH_SHORT).show();
                } else if (cnfrm_pass.getText().toString().equals("")) {
                    cnfrm_pass.setError("Enter Confirm Password");
                    Toast.makeText(Tuunel_Signup_Activity.this, "Enter Confirm Password", Toast.LENGTH_SHORT).show();
                } else if (!pass.getText().toString().equals(cnfrm_pass.getText().toString())) {
                    cnfrm_pass.setError("Password doesn't match");
                    Toast.makeText(Tuunel_Signup_Activity.this, "Password doesn't match", Toast.LENGTH_SHORT).show();
                } else if (!(pass.getText().toString().length()>=8)){
                    pass.setError("Password must contain 8 digits");
                    Toast.makeText(Tuunel_Signup_Activity.this, "Password must contain 8 digits!", Toast.LENGTH_SHORT).show();
                } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
                    email.setError("Invalid Email");
                    Toast.makeText(Tuunel_Signup_Activity.this, "Type a valid email address!", Toast.LENGTH_SHORT).show();
                } else if (!(firstname.getText().toString().length()>=5)) {
                    firstname.setError("Enter Full Name");
                    Toast.makeText(Tuunel_Signup_Activity.this, "Name must have at least 5 characters!", Toast.LENGTH_SHORT).show();
                } else {
                    // Only the first name, email and password are passed on to the request.
                    dO_signUp(firstname.getText().toString(), email.getText().toString(),
                            pass.getText().toString());
                }
            }
        });

    }







    public void dO_signUp(final String first_name, final String email, final String password) {
        // The dialog is shown before the request is queued, and every branch of both callbacks
        // dismisses it.
        pd.setMessage("Please Wait");
        pd.show();

        Call<ResponseBody> call = Api.getClient().do_signup(first_name, email, password);
        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callbacks back on the main thread, so they can touch views and show toasts directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        response.message();
                        // The body stream can be read only once, so it is kept as a string for
                        // JSON parsing.
                        String body = response.body().string();
                        try {
                            pd.dismiss();
                            JSONObject jsonObject = new JSONObject(body);
                            // The analytics events fire before the "message" field is read; if
                            // that field is missing, getString throws, the inner catch runs, and
                            // no dialog appears, although the events have already been logged.
                            AppFlyerEvents.sign_up(Tuunel_Signup_Activity.this, "af_app_signup", "Sign_Up", email, first_name, "local_signup");
                            Constants.User_view(Tuunel_Signup_Activity.this, "user_devices",
                                    "Registration Screen", sessionManager.get_actor_id(),
                                    "Registration Screen", 3, email + " Signed up for a new account", "", "");
                            FirebaseEvents.signup_event( mFirebaseAnalytics,  email, first_name);



                            AlertDialog.Builder builder = new AlertDialog.Builder(Tuunel_Signup_Activity.this);
                            LayoutInflater inflater = LayoutInflater.from(Tuunel_Signup_Activity.this);


                            // inflate your custom layout
                            View dialogView = inflater.inflate(R.layout.dialog_email_verification, null);



                            // create the AlertDialog


                            final AlertDialog alertDialog = builder.create();
                            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            // With cancel disabled, Back and outside taps do nothing, so the OK
                            // button is the only way out of the dialog.
                            alertDialog.setCancelable(false);



                            Button btn_ok = dialogView.findViewById(R.id.btn_ok);
                            TextView txt_verify = dialogView.findViewById(R.id.txt_verify);
                            // The dialog text is the server's "message" field as returned, not a
                            // fixed string.
                            txt_verify.setText(jsonObject.getString("message"));

                            btn_ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    Intent intent = new Intent(Tuunel_Signup_Activity.this, Tunnel_Login_Activity.class);
                                    startActivity(intent);
                                    // Both the dialog and this activity are closed, so the user
                                    // lands on the login screen with no sign-up screen behind it.
                                    finish();

                                }
                            });

                            // Set the custom layout as the view of the AlertDialog
                            alertDialog.setView(dialogView);

                            // Show the AlertDialog
                            alertDialog.show();
                        } catch (JSONException e) {
                            pd.dismiss();
                            e.printStackTrace();
                        }
                    } else {
                        // Error bodies are expected as JSON. Field errors under "errors.email"
                        // take priority over "errors.password", and only one is shown. Without an
                        // "errors" object, the "message" is shown.
                        pd.dismiss();
                        // If the error body is not valid JSON, the JSONException goes to the outer
                        // catch, which shows the exception text as a toast.
                        String error_response = response.errorBody().string();
                        JSONObject jObjError = new JSONObject(error_response);

                        if (jObjError.has("errors") && jObjError.getJSONObject("errors").has("email")) {
                            // The field errors arrive as a JSON array and are flattened for
                            // display; for example, ["The email has already been taken."] becomes
                            // The email has already been taken., and ["a","b"] becomes a,b.
                            String error = jObjError.getJSONObject("errors").getJSONArray("email").toString();
                            error = error.replace("\"", "");
                            error = error.replace("[", "");
                            error = error.replace("]", "");
                            Toast.makeText(Tuunel_Signup_Activity.this, error, Toast.LENGTH_SHORT).show();
                        } else if (jObjError.has("errors") && jObjError.getJSONObject("errors").has("password")) {
                            String error = jObjError.getJSONObject("errors").getJSONArray("password").toString();
                            error = error.replace("\"", "");
                            error = error.replace("[", "");
                            error = error.replace("]", "");
                            Toast.makeText(Tuunel_Signup_Activity.this, error, Toast.LENGTH_SHORT).show();

                        } else {
                            // If neither field error exists and "message" is also missing,
                            // getString throws and the outer catch shows the exception text.
                            Toast.makeText(Tuunel_Signup_Activity.this, jObjError.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (IOException | JSONException e) {
                    // Covers an unreadable body on either branch and bad JSON on the error branch;
                    // success-branch JSON errors are handled by the inner catch.
                    pd.dismiss();
                    Toast.makeText(Tuunel_Signup_Activity.this, e.toString(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Called when no HTTP response arrived at all, for example on a network error; the
                // throwable's text is shown as given.
                pd.dismiss();
                Toast.makeText(Tuunel_Signup_Activity.this, t.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }















    public  void SetOrientation(){
        if(isTV()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    /**
     * Checks the UI mode type reported by the system, so it is true only when the device is
     * running in television mode.
     */
    public boolean isTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
