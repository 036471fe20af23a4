/*
 * Loads the FAQ list from the server and shows it in a RecyclerView through Question_Adapter.
 * initView binds the views, calls Constants.User_view with the FAQ screen identifiers, wires the
 * back button and starts getfaqs straight away. getfaqs keeps a progress dialog up until the
 * Retrofit callback arrives. SetOrientation and isTV choose landscape on television devices and
 * portrait elsewhere.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Tunnel_Faqs_Activty extends AppCompatActivity {

    ProgressDialog pd;
    private ImageView back;
    private TextView txt2;
    Question_Adapter question_adapter;
    private RecyclerView faqQuestions;
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_faqs_activty);
        initView();
    }

    private void initView() {
        pd = new ProgressDialog(this);
        back = findViewById(com.valtavo.tunnelghost.R.id.back);
        txt2 = findViewById(R.id.txt2);
        faqQuestions = findViewById(R.id.faq_questions);
        sessionManager = new SessionManager(this);
        // Screen-view call tagged with the numeric code 20 and the actor id from the session.
        Constants.User_view(Tunnel_Faqs_Activty.this, "user_devices",
                "faqs_screen", sessionManager.get_actor_id(),
                "faqs_screen", 20,
                "FAQS Screen Viewed", "", "");

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The fetch starts on every onCreate, so a configuration change that recreates the
        // activity requests the list again.
        getfaqs();
    }


    public void getfaqs() {
        pd.setMessage("Please Wait...");
        pd.show();
        // The request carries no arguments and no bearer token.
        Api.getClient().get_faq().enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        response.message();
                        String res = ((ResponseBody) response.body()).string();

                        try {
                            pd.dismiss();
                            JSONObject jsonObject = new JSONObject(res);
                            // The list is expected under response.data. If either key is missing,
                            // the JSON exception leaves the list empty and shows the error.
                            JSONArray jsonArray = jsonObject.getJSONObject("response").getJSONArray("data");
                                // The adapter receives the raw JSONArray, and how each element is
                                // shown is left to Question_Adapter.
                                question_adapter = new Question_Adapter(Tunnel_Faqs_Activty.this, jsonArray);
                                // A grid with a span count of 1 lays the items out as a single
                                // vertical column.
                                faqQuestions.setLayoutManager(new GridLayoutManager(Tunnel_Faqs_Activty.this, 1));
                                faqQuestions.setAdapter(question_adapter);

                            }

                        catch (JSONException j) {
                            pd.dismiss();
                            j.printStackTrace();
                            // The exception text itself is shown, so a missing "data" key appears
                            // as the JSON error message.
                            Toast.makeText(Tunnel_Faqs_Activty.this, j.toString(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        pd.dismiss();
                        String res = response.errorBody().string();
                        // The raw error body, JSON or not, is shown as the toast text.
                        Toast.makeText(Tunnel_Faqs_Activty.this, res, Toast.LENGTH_SHORT).show();
                    }
                } catch (
                        IOException e) {
                    // Read failures close the dialog and are only logged, so the list stays empty
                    // with no message.
                    pd.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                pd.dismiss();
                Toast.makeText(Tunnel_Faqs_Activty.this, t.toString(), Toast.LENGTH_SHORT).show();

            }
        });
    }


    /**
     * Landscape is requested only when isTV reports a television UI mode; all other devices are
     * held in portrait.
     */
    public void SetOrientation() {
        if (isTV()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public boolean isTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Only the mode type is compared, so a device in car or desk mode returns false and gets
        // portrait.
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }
}
