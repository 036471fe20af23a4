/*
 * Shows the FAQ list fetched from the server. initView reports the screen to Constants.User_view,
 * wires the back button and calls getfaqs. getfaqs loads the list in the background and, on
 * success, builds a Question_Adapter from the reply's response.data array and attaches it to the
 * RecyclerView. The ProgressDialog pd is shown for the request and dismissed on every outcome.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.ui.adapter.Question_Adapter;
import com.valtavo.iprovpn.utils.SessionManager;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class Tunnel_Land_Faq extends AppCompatActivity {
    private ImageView back;
    private TextView txt2;
    private RecyclerView faqQuestions;
    ProgressDialog pd;
    Question_Adapter question_adapter;
    SessionManager sessionManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_land_faq);
        initView();
    }

    private void initView() {
        pd = new ProgressDialog(Tunnel_Land_Faq.this);
        // This id comes from the R class of the com.valtavo.tunnelghost package, not this app's R.
        // That id must exist in the layout inflated above, or back is null and setOnClickListener
        // throws.
        back = findViewById(com.valtavo.tunnelghost.R.id.back);
        txt2 = findViewById(R.id.txt2);
        faqQuestions = findViewById(R.id.faq_questions);
        sessionManager = new SessionManager(Tunnel_Land_Faq.this);
        Constants.User_view(Tunnel_Land_Faq.this, "user_devices", "faqs_screen"
                , sessionManager.get_actor_id(), "faqs_screen", 20, "FAQS Screen Viewed", "", "");

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back image takes the same path as the system back key.
                onBackPressed();
            }
        });

        getfaqs();
    }

    public void getfaqs(){
        pd.setMessage("Please Wait...");
        pd.show();
        // Retrofit calls the callback on the main thread, so the adapter and layout manager can be
        // set there directly.
        Call<ResponseBody> call = Api.getClient().get_faq();
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                try {
                    if (response.isSuccessful()) {
                        String mess = response.message();
                        String json = ((ResponseBody) response.body()).string();
                        try {
                            // pd is dismissed before parsing so it also closes when the JSON turns
                            // out invalid; dismissing it again in the catch has no further effect.
                            pd.dismiss();
                           JSONObject obj = new JSONObject(json);
                            // The adapter gets the whole data array. A missing response or data
                            // key throws JSONException, and the list stays empty.
                            question_adapter = new Question_Adapter(Tunnel_Land_Faq.this,obj.getJSONObject("response").getJSONArray("data"));
                            // A GridLayoutManager with a span count of 1 lays the items out as a
                            // single column.
                            faqQuestions.setLayoutManager(
                                    new GridLayoutManager(
                                            Tunnel_Land_Faq.this,
                                            1
                                    )
                            );
                            faqQuestions.setAdapter(question_adapter);
                        }
                        catch ( JSONException e) {
                            pd.dismiss();
                            e.printStackTrace();
                        }

                    }
                    else {
                       pd.dismiss();
                        String json = response.errorBody().string();
                        // The raw error body text is shown as it is.
                        Toast.makeText(Tunnel_Land_Faq.this, json, Toast.LENGTH_SHORT).show();
                    }

                }catch(IOException e){
                    // A failed body read is only logged; no message is shown to the user.
                    pd.dismiss();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, Throwable t) {
                pd.dismiss();
                Toast.makeText(Tunnel_Land_Faq.this,t.toString(), Toast.LENGTH_SHORT).show();

            }

        });
    }
}
