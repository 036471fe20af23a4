/*
 * Collects a support message from name, email and message fields, checks them locally and posts
 * them with contact_send. A successful reply is shown in a non-cancelable dialog whose OK button
 * opens HomeActivity and finishes this screen. Error replies and connection failures show a toast.
 * The FAQ image opens the FAQ screen, and both cancel controls go back.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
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

public class Tunnel_Need_Help_Inside extends AppCompatActivity {
    private EditText name,email,txtMsg;
    ImageView faq,cancel;
    private Button send;
    TextView back_cancel;
    SessionManager sessionManager;
    ProgressDialog pd;
   LottieAnimationView animation_view,animate_notifi;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_need_help_inside);
        initView();
    }

    private void initView() {
        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        txtMsg = findViewById(R.id.txt_msg);
        faq = findViewById(R.id.faq);
        send = findViewById(R.id.send_msg);
        cancel = findViewById(R.id.cancel);
        back_cancel = findViewById(R.id.back_cancel);
        animation_view = findViewById(R.id.animation_view);
        pd = new ProgressDialog(Tunnel_Need_Help_Inside.this);
        sessionManager = new SessionManager(Tunnel_Need_Help_Inside.this);
        Constants.User_view(Tunnel_Need_Help_Inside.this, "user_devices", "need_help_screen"
                , sessionManager.get_actor_id(), "need_help_screen", 25, "Need Help Screen Viewed", "", "");

        // The FAQ screen opens on top of this one, which stays on the back stack.
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Tunnel_Need_Help_Inside.this,Tunnel_Faqs_Activty.class));

            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        back_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order and stop at the first failure: empty name, empty
                // email, empty message, email pattern, then name length. For example, "Ann" with
                // all other fields valid passes the empty check but fails the minimum, since 3 <
                // 5. Values are not trimmed, so spaces count toward the five characters.
                if (name.getText().toString().equals("")) {
                    name.setError("Enter Full Name");
                    Toast.makeText(Tunnel_Need_Help_Inside.this, "Name must not be empty!", Toast.LENGTH_SHORT).show();

                }
                else if (email.getText().toString().equals("")) {
                    email.setError("Enter Email");
                    Toast.makeText(Tunnel_Need_Help_Inside.this, "Email must not be empty!", Toast.LENGTH_SHORT).show();
                }
                else if (txtMsg.getText().toString().equals("")) {
                    txtMsg.setError("Enter your message");
                    Toast.makeText(Tunnel_Need_Help_Inside.this, "Type your feedback or any queries to us!", Toast.LENGTH_SHORT).show();
                }

                else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
                    email.setError("Invalid Email");
                    Toast.makeText(Tunnel_Need_Help_Inside.this, "Type a valid email address!", Toast.LENGTH_SHORT).show();
                }else if (name.getText().toString().length() < 5) {
                    name.setError("Enter Full Name");
                    Toast.makeText(Tunnel_Need_Help_Inside.this, "Name must have at least 5 characters!", Toast.LENGTH_SHORT).show();
                }
                else{
                    contact_send(name.getText().toString(),email.getText().toString(),txtMsg.getText().toString());
                }
            }
        });


    }

    /**
     * Posts the three values in the background. Retrofit returns to the main thread, so the dialog
     * and toasts are built directly in the callbacks.
     */
    public void contact_send(String name,String email,String msg){
        pd.setMessage("Please Wait...");
        pd.show();
        Call<ResponseBody> call = Api.getClient().send_contact(name,email,msg);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                // Dismissing pd first covers every response branch, including the ones that only
                // log.
                pd.dismiss();
                try {
                    if (response.isSuccessful()) {
                        String mess = response.message();
                        String json = ((ResponseBody) response.body()).string();
                        try {
                            // The reply must be JSON with a message string. Otherwise the
                            // exception is only logged, and neither a dialog nor a toast appears.
                            JSONObject object = new JSONObject(json);

                            // The dialog is built with create() so the inflated layout can be
                            // attached with setView before show. Its window background is made
                            // transparent so that only the layout's own background shows.
                            final AlertDialog alertDialog = new AlertDialog.Builder(Tunnel_Need_Help_Inside.this).create();
                            LayoutInflater inflater = LayoutInflater.from(Tunnel_Need_Help_Inside.this);
                            View dialogLayout = inflater.inflate(R.layout.dialog_email_verification, null);
                           alertDialog.getWindow()
                                    .setBackgroundDrawableResource(android.R.color.transparent);
                            // Not cancelable, so back presses and outside touches do not close it;
                            // the OK button is the only way out.
                            alertDialog.setCancelable(false);
                            Button btnOk = dialogLayout.findViewById(R.id.btn_ok);
                            TextView txtVerify = dialogLayout.findViewById(R.id.txt_verify);
                           // The layout's title line is hidden, and its body text is replaced with
                           // the server's message.
                           txtVerify.setVisibility(View.GONE);
                            TextView verifyBody = dialogLayout.findViewById(R.id.verify);
                            verifyBody.setText(object.getString("message"));

                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    startActivity(new Intent(Tunnel_Need_Help_Inside.this,HomeActivity.class));
                                    finish();
                                }
                            });
                            alertDialog.setView(dialogLayout);
                            alertDialog.show();
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    else {
                        // The raw error body is shown in the toast as it is.
                        String json = response.errorBody().string();
                        Toast.makeText(Tunnel_Need_Help_Inside.this, json, Toast.LENGTH_SHORT).show();
                    }

                }catch(IOException e){
                    // A failed body read is only logged; pd was already dismissed at the top of
                    // onResponse.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, Throwable t) {
                pd.dismiss();
                // Every transport failure is reported with the same fixed text, whatever the
                // throwable was.
                Toast.makeText(Tunnel_Need_Help_Inside.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();

            }

        });
    }
}
