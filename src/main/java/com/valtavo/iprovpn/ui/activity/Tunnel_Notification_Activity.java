/*
 * Shows the user's notifications as fetched from the server, or an empty state with a refresh
 * button when there are none. onCreate binds the views and logs a screen view, then calls
 * getNotification. getNotification shows a loading animation and sends an asynchronous request
 * carrying the stored tunnel token. The callback either fills the recent-notifications list or
 * reveals the empty state, and reports errors as toasts. The refresh button calls getNotification
 * again, so a full fetch can run many times over the life of the screen.
 */
package com.valtavo.iprovpn.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.Network.ApiClient;
import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.ui.adapter.NotificationAdapter;
import com.valtavo.iprovpn.utils.SessionManager;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Tunnel_Notification_Activity extends AppCompatActivity {

    private ImageView back;
    private RecyclerView recentNotRecycle, olderNotRecycle;
    NotificationAdapter notificationAdapter;
    SessionManager sessionManager;
    LinearLayout no_notification;
    Button btn_refresh;
    LottieAnimationView animation_view, animate_notifi;

    String[] text = {
            "Its time to renew! Your subscription\n" +
                    "has been expired\n",
            "Its time to renew! Your subscription\n" +
                    "has been expired\n",
            "Its time to renew! Your subscription\n" +
                    "has been expired\n"
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_notification);

        // initView must run first, because getNotification reads sessionManager and the views it
        // assigns, and would hit null fields otherwise.
        initView();
        getNotification();
    }

    private void initView() {
        sessionManager = new SessionManager(Tunnel_Notification_Activity.this);
        // The back button id comes from com.valtavo.tunnelghost.R rather than this package's R, so the
        // layout must contain that id.
        back = findViewById(com.valtavo.tunnelghost.R.id.back);
        recentNotRecycle = findViewById(R.id.recent_not_recycle);
        olderNotRecycle = findViewById(R.id.older_not_recycle);

        no_notification = findViewById(R.id.no_notification);
        btn_refresh = findViewById(R.id.btn_refresh);

        animation_view = findViewById(R.id.animation_view);
        animate_notifi = findViewById(R.id.animate_notifi);

        // Logs that the notification screen was viewed, with event number 23 and the actor id from
        // the session; this needs sessionManager, which is created just above.
        Constants.User_view(Tunnel_Notification_Activity.this,"user_devices","notification_screen",sessionManager.get_actor_id(),"notification_screen",23, "Notification Screen Viewed","","");

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Each call restarts the whole fetch; it is also the refresh button's handler, so it must
     * leave the screen ready for a fresh result.
     */
    public void getNotification() {

        animation_view.setVisibility(View.VISIBLE);
        // Hiding the empty state first means a retry from the refresh button shows only the
        // loading animation until the new reply arrives.
        no_notification.setVisibility(View.GONE);
        animation_view.playAnimation();

        ApiClient client = Api.getClient();
        // The token from the session is sent as an Authorization value of the form "Bearer
        // <token>".
        Call<ResponseBody> call = client.getNotification("Bearer " + sessionManager.gettunneltoken());
        // enqueue returns at once; on Android, Retrofit delivers these callbacks on the main
        // thread, which is why they can touch views directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The loading animation is stopped before any branch, so it ends on success, on an
                // HTTP error and on a parse error alike.
                animation_view.setVisibility(View.GONE);
                animation_view.cancelAnimation();

                try {
                    if (response.isSuccessful()) {

                        response.message();
                        // string() reads the whole body; if that read fails, the IOException falls
                        // to the outer catch, which only logs it, so no list and no empty state
                        // appear.
                        String data = response.body().string();
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(data);

                            // A missing or empty "data" array means no notifications: the empty
                            // state.
                            if (jsonObject.getJSONObject("response").optJSONArray("data") == null
                                    || jsonObject.getJSONObject("response").optJSONArray("data").length()==0){
                                no_notification.setVisibility(View.VISIBLE);
                                animate_notifi.playAnimation();
                                // The click listener is set again each time the empty state
                                // appears; pressing it hides the empty state and starts a new
                                // fetch.
                                btn_refresh.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getNotification();
                                    }
                                });

                            }else {
                                // The adapter receives the "data" array itself, so a reply such as
                                // {"response":{"data":[{...},{...}]}} gives two rows; a one-column
                                // grid lays them out as a vertical list.
                                notificationAdapter = new NotificationAdapter(Tunnel_Notification_Activity.this, jsonObject.getJSONObject("response").getJSONArray("data"));
                                recentNotRecycle.setLayoutManager(new GridLayoutManager(Tunnel_Notification_Activity.this, 1));
                                recentNotRecycle.setAdapter(notificationAdapter);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(Tunnel_Notification_Activity.this, e.toString(), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // A non-2xx reply shows the raw error body text to the user.
                        String data = response.errorBody().string();
                        Toast.makeText(Tunnel_Notification_Activity.this, data, Toast.LENGTH_SHORT).show();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Called for network failures or when no reply can be read; the animation is
                // stopped here as well, so it never keeps spinning.
                animation_view.setVisibility(View.GONE);
                animation_view.cancelAnimation();

                Toast.makeText(Tunnel_Notification_Activity.this, t.toString(), Toast.LENGTH_SHORT).show();

            }
        });
    }
}
