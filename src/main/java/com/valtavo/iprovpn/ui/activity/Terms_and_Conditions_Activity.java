/*
 * Shows either the Terms & Conditions text or the Privacy Policy text, chosen by the "terms"
 * string extra of the launching intent. initView binds the views, sets the title and button
 * labels, records a screen-view event through Constants.User_view, wires the buttons, and then
 * calls getTerms. getTerms fetches the raw response body, parses it as JSON, picks one entry of
 * response.data by index and renders its description as HTML. The progress dialog is dismissed in
 * every branch the callbacks handle.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

public class Terms_and_Conditions_Activity extends AppCompatActivity {


    private ImageView back;
    private ImageView robot;
    private TextView txt2;
    String terms;
    Button agree;
    private TextView termsText;
    ProgressDialog pd;
    SessionManager sessionManager;
    /**
     * Starts as an empty object in initView and is replaced by the parsed server response in
     * getTerms.
     */
    JSONObject jsonObject = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        initView();
    }

    private void initView() {

        pd=new ProgressDialog(this);
        back=findViewById(com.valtavo.tunnelghost.R.id.back);
        robot=findViewById(com.valtavo.tunnelghost.R.id.robot);
        txt2=findViewById(R.id.txt2);
        agree=findViewById(R.id.agree);
        termsText=findViewById(R.id.terms_text);
        sessionManager = new SessionManager(this);
        jsonObject = new JSONObject();
        Bundle bundle=getIntent().getExtras();
        // The launching intent must carry a "terms" extra; without one, getExtras or getString
        // returns null and the equals call below throws.
        terms=bundle.getString("terms");
        // Only the exact string "Terms & Conditions" selects the terms view; any other value shows
        // the Privacy Policy, and getTerms repeats this same test.
        if (terms.equals("Terms & Conditions")){
            txt2.setText("Terms & Conditions");
            agree.setText("Agree on Terms & Conditions");
            // Logs a screen-view event for this screen, passing the actor id from SessionManager
            // together with the terms screen's own identifiers.
            Constants.User_view(Terms_and_Conditions_Activity.this,"user_devices","term_and_condition_screen", sessionManager.get_actor_id(),"term_and_condition_screen",23,"Term And Condition Screen Viewed","","");

        }
        else {
            txt2.setText("Privacy Policy");
            agree.setText("Agree on Privacy Policy");
            Constants.User_view(Terms_and_Conditions_Activity.this,"user_devices","privacy_policy_screen", sessionManager.get_actor_id(),"privacy_policy_screen",22,"Privacy Policy Screen Viewed","","");

        }
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Agreeing opens HomeActivity and finishes this screen, so Back from Home does not
                // return here.
                startActivity(new Intent(Terms_and_Conditions_Activity.this,HomeActivity.class));
                finish();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });

        getTerms();


    }



    /**
     * Shows the progress dialog and then enqueues the terms request through a raw Callback, so the
     * body must be cast to ResponseBody.
     */
    public void getTerms() {
        pd.setMessage("Please Wait...");
        pd.show();

        Api.getClient().do_terms().enqueue(new Callback() {


            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                try {
                    if (response.isSuccessful()) {
                        response.message();

                        // string() reads the entire body at once and can throw IOException, which
                        // the outer catch handles by dismissing the dialog.
                        String responseData = ((ResponseBody) response.body()).string();
                        try {
                            pd.dismiss();
                            jsonObject = new JSONObject(responseData);
                            // Terms text comes from response.data[1] and the privacy text from
                            // data[0]; a missing key or index throws JSONException, and termsText
                            // stays empty.
                            if (terms.equals("Terms & Conditions")){
                                // From API 24 the two-argument fromHtml is used with
                                // FROM_HTML_MODE_LEGACY; older versions use the one-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    termsText.setText(Html.fromHtml(jsonObject.getJSONObject("response").getJSONArray("data").getJSONObject(1).getString("description"), Html.FROM_HTML_MODE_LEGACY));
                                } else {
                                    termsText.setText(Html.fromHtml(jsonObject.getJSONObject("response").getJSONArray("data").getJSONObject(1).getString("description")));

                                }
                            }
                            else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                    termsText.setText(Html.fromHtml(jsonObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("description"), Html.FROM_HTML_MODE_LEGACY));
                                } else {
                                    termsText.setText(Html.fromHtml(jsonObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("description")));

                                }
                            }

                        } catch (JSONException e) {
                            pd.dismiss();
                            e.printStackTrace();

                        }

                    } else {

                        pd.dismiss();

                        // For a non-2xx response, the raw error body text is shown to the user in
                        // a toast.
                        String results = response.errorBody().string();


                        Toast.makeText(Terms_and_Conditions_Activity.this, results, Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    pd.dismiss();
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Runs when no response arrived; the exception's toString is shown in a toast.
                pd.dismiss();


                Toast.makeText(Terms_and_Conditions_Activity.this, t.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
