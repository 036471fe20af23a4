/*
 * Contact form that sends a name, an email and a message through Api.getClient().send_contact. The
 * Send handler checks the fields in a fixed order and stops at the first failure, marking that
 * field with an error and showing a toast. Only when every check passes is contact_send called. On
 * success, the server's "message" appears in a dialog that cannot be cancelled, and its OK button
 * returns to Tunnel_Login_Activity, as the cancel icon also does. HTTP errors and transport
 * failures are shown as toasts.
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
import com.valtavo.iprovpn.R;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Get_in_touch_ extends AppCompatActivity {

    private EditText name,email,txtMsg;
    private Button send;
    ImageView cancel;
    LottieAnimationView animation_view,animate_notifi;
    ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_in_touch);
        initView();
    }

    private void initView() {
        name=findViewById(R.id.name);
        email=findViewById(R.id.email);
        txtMsg=findViewById(R.id.txt_msg);
        send=findViewById(R.id.send_msg);
        cancel=findViewById(R.id.cancel);
        animation_view=findViewById(R.id.animation_view);
        pd=new ProgressDialog(Get_in_touch_.this);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the login screen and finishes this one, so going back does not return to
                // the form.
                Intent intent=new Intent(Get_in_touch_.this,Tunnel_Login_Activity.class);
                startActivity(intent);
                finish();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order: empty name, empty email, empty message, email
                // format, then name length. For example, name "Al", email "x" and message "hi"
                // fail on the email format first, so the short name is only reported once the
                // email is valid.
                if (name.getText().toString().equals("")){
                    name.setError("Enter Full Name");
                    Toast.makeText(Get_in_touch_.this, "Name must not be empty!", Toast.LENGTH_SHORT).show();

                }else if (email.getText().toString().equals("")){
                    email.setError("Enter Email");
                    Toast.makeText(Get_in_touch_.this, "Email must not be empty!", Toast.LENGTH_SHORT).show();

                }
                else if (txtMsg.getText().toString().equals("")){
                    txtMsg.setError("Enter your message");
                    Toast.makeText(Get_in_touch_.this, "Type your feedback or any queries to us!", Toast.LENGTH_SHORT).show();

                } else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()){
                    email.setError("Invalid Email");
                    Toast.makeText(Get_in_touch_.this, "Type a valid email address!", Toast.LENGTH_SHORT).show();


                } else if (name.getText().toString().length() < 5) {
                    name.setError("Enter Full Name");
                    Toast.makeText(Get_in_touch_.this, "Name must have at least 5 characters!", Toast.LENGTH_SHORT).show();

                }

                else {
                    contact_send(name.getText().toString(),email.getText().toString(),txtMsg.getText().toString());
                }

            }
        });
    }
    public void contact_send(String name,String email,String msg){
        // Both callbacks dismiss this dialog first, so a later IOException or JSONException leaves
        // no progress dialog on screen.
        pd.setMessage("Please Wait...");
        pd.show();
        Api.getClient().send_contact(name,email,msg).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                pd.dismiss();
                try {
                    if (response.isSuccessful()){
                        response.message();
                        final String responseData = ((ResponseBody) response.body()).string();
                        JSONObject jsonObject=null;
                        try {
                            jsonObject=new JSONObject(responseData);
                            // The dialog is created empty, and the inflated layout is attached
                            // with setView just before show.
                            AlertDialog dialog = new AlertDialog.Builder(Get_in_touch_.this).create();
                            LayoutInflater inflater = LayoutInflater.from(Get_in_touch_.this);
                            // This reuses the dialog_email_verification layout: its txt_verify
                            // heading is hidden and its body shows the server's message.
                            final View alertView = inflater.inflate(R.layout.dialog_email_verification, null);
                            // A transparent window background means only the inflated layout's own
                            // background is visible.
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            // The dialog cannot be cancelled, so OK, which goes to the login
                            // screen, is the only way out of it.
                            dialog.setCancelable(false);
                            Button btn_ok = alertView.findViewById(R.id.btn_ok);
                            TextView txt_verify = alertView.findViewById(R.id.txt_verify);
                            TextView verify_body = alertView.findViewById(R.id.verify);
                            txt_verify.setVisibility(View.GONE);
                            verify_body.setText(jsonObject.getString("message"));
                            btn_ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Intent intent=new Intent(Get_in_touch_.this,Tunnel_Login_Activity.class);
                                    startActivity(intent);
                                    finish();

                                }
                            });
                            dialog.setView(alertView);
                            dialog.show();


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }else {
                        // On an HTTP error, the raw text of the error body is shown as a toast.
                        String errorString = response.errorBody().string();
                        Toast.makeText(Get_in_touch_.this, errorString, Toast.LENGTH_SHORT).show();
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                pd.dismiss();
                // Transport failures dismiss the progress dialog and show the throwable's string
                // form in a toast.
                Toast.makeText(Get_in_touch_.this, t.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
