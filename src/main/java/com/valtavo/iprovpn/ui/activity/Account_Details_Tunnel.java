/*
 * Shows the signed-in user's account details (email, name, subscription status, package and date
 * range), all read from SessionManager when the screen is created. onCreate inflates the layout,
 * and initView then does all the setup once: it locks the orientation, binds the views, logs a
 * screen view through Constants.User_view, shows or hides the password section, fills the fields
 * and wires three click handlers. The stored subscription is a JSON string whose fields sit under
 * nested "nameValuePairs" objects. Change-password opens Tunnel_Change_Password and closes this
 * screen, while Upgrade opens BillingActivity and leaves this screen on the back stack.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Account_Details_Tunnel extends AppCompatActivity{
    private TextView txtEmail,txtUsername,status_subs,txt_package,txt_date,head_pass;
    SessionManager sessionManager;
    private ImageView back;
    LinearLayout change_pass,linear_pass,upgrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details_tunnel);
        initView();
    }

    private void initView() {
        // Orientation is requested before any view work. TV devices get landscape and all others
        // get portrait.
        SetOrientation();
        sessionManager=new SessionManager(this);
        back=findViewById(com.valtavo.tunnelghost.R.id.back);
        txtUsername=findViewById(R.id.txt_username);
        txtEmail=findViewById(com.valtavo.tunnelghost.R.id.txt_email);
        status_subs=findViewById(R.id.status_subs);
        txt_package=findViewById(R.id.txt_package);

        change_pass=findViewById(R.id.change_pass);
        txt_date=findViewById(R.id.txt_date);
        head_pass=findViewById(R.id.head_pass);

        upgrade=findViewById(R.id.upgrade);
        linear_pass=findViewById(R.id.linear_pass);
        Constants.User_view(Account_Details_Tunnel.this,
                "user_devices",
                "account_detail_screen",
                sessionManager.get_actor_id(),
                "account_detail_screen",
                12,
                "Account Detail Screen Viewed",
                "",
                "");

        // Only when Constants.google holds exactly "google" are both the password row and its
        // heading hidden. Any other value shows them.
        if (Constants.google.equals("google")){
            linear_pass.setVisibility(View.GONE);
            head_pass.setVisibility(View.GONE);
        }else{
            linear_pass.setVisibility(View.VISIBLE);
            head_pass.setVisibility(View.VISIBLE);
        }
        txtEmail.setText(sessionManager.gettunnelemail());
        txtUsername.setText(sessionManager.gettunnelname());
        // A null stored subscription is shown as a trial, with "----" in place of the date range.
        if (sessionManager.getactivesub() == null) {
            status_subs.setText("Trial");
            txt_package.setText("Trial");
            txt_date.setText("----");
        } else {
            try {
                // The expected shape is {"nameValuePairs": {"ends_at", "purchase_date", "package":
                // {"nameValuePairs": {"duration_type"}}}}. A missing key throws JSONException,
                // which is only printed, so fields not yet set keep their layout text.
                JSONObject subscription = new JSONObject(sessionManager.getactivesub());
                String endsAt = subscription.getJSONObject("nameValuePairs").getString("ends_at");
                String purchaseDate=  subscription.getJSONObject("nameValuePairs").getString("purchase_date");

                // Only the text before the first space of each value is kept. For example,
                // purchase_date "X 10:00" and ends_at "Y 12:00" display as "X - Y".
                String[] splitstr = endsAt.split(" ");
                String[] startstr = purchaseDate.split(" ");
                txt_date.setText(startstr[0]+" - "+splitstr[0]);
                status_subs.setText(subscription.getJSONObject("nameValuePairs").getJSONObject("package").getJSONObject("nameValuePairs").getString("duration_type"));
                txt_package.setText("Premium");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        change_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Account_Details_Tunnel.this,Tunnel_Change_Password.class);
                intent.putExtra("value","enter");
                startActivity(intent);
                // Finishing removes this screen from the back stack, so going back from the
                // password screen does not return here.
                finish();
            }
        });
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Account_Details_Tunnel.this,BillingActivity.class);
                startActivity(intent);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back icon behaves the same as the system back action.
                onBackPressed();
            }
        });
    }
    // method to handle orientation
    public void SetOrientation(){
        if (isTV()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns true only when UiModeManager reports the television mode type.
     */
    public boolean isTV(){
        return ((UiModeManager)getSystemService(UI_MODE_SERVICE)).getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
