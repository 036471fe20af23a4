/*
 * Lists the servers the user marked as favourite and lets the user unmark them.
 * getserverswithtoken fetches the full server list with the stored tunnel token and keeps the
 * entries whose is_favourite equals 1. It then shows either an empty state or those entries in
 * Server_Favorite_Adapter, laid out as a one-column grid. The adapter reports taps through
 * onRecyclerItemClick, which calls unpushfav. A successful toggle fetches the list again, so the
 * changed server drops out. onCreate and swipe-to-refresh both run the same fetch, and a Lottie
 * animation is shown while it is in flight.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.Network.Common;
import com.valtavo.iprovpn.Network.OnItemClickListener;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.ui.adapter.Server_Favorite_Adapter;
import com.valtavo.iprovpn.utils.SessionManager;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Favorite_sidenav_Location extends AppCompatActivity implements OnItemClickListener {

    private RecyclerView serverRecycle;
    SessionManager sessionManager;
    Server_Favorite_Adapter serverAdapter;
    LottieAnimationView loadingAnimation;
    LinearLayout empty_linear;
    TextView txt_goto;
    SwipeRefreshLayout list_refresh;
    ProgressDialog pd;
    String val;
    ImageView back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_sidenav_location);
        sessionManager=new SessionManager(this);
        loadingAnimation=findViewById(R.id.animation_view);
        empty_linear=findViewById(R.id.empty_linear);
        serverRecycle=findViewById(R.id.server_recycle);
        txt_goto=findViewById(R.id.txt_goto);
        back=findViewById(com.valtavo.tunnelghost.R.id.back);
        list_refresh=findViewById(R.id.list_refresh);
        // unpushfav creates a fresh dialog on each call, so this first instance is replaced at the
        // first toggle.
        pd=new ProgressDialog(Favorite_sidenav_Location.this);

        getserverswithtoken();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        txt_goto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Favorite_sidenav_Location.this,ServerList_Activity.class);
                startActivity(intent);
                // Finishing here keeps this screen from staying beneath the server list.
                finish();
            }
        });
        // The swipe spinner stops as soon as the request is queued, not when it completes. The
        // Lottie animation covers the wait instead.
        list_refresh.setOnRefreshListener(() -> {
            getserverswithtoken();
            list_refresh.setRefreshing(false);
        });
    }
    public void getserverswithtoken(){
        // The list is hidden before the call. Only the non-empty success path makes it visible
        // again, while every callback path hides the animation.
        loadingAnimation.setVisibility(View.VISIBLE);
        loadingAnimation.playAnimation();
        serverRecycle.setVisibility(View.GONE);
        // On Android, Retrofit delivers enqueue callbacks on the main thread, so the callbacks
        // below touch views directly.
        Api.getClient().getserverswithtoken("Bearer "+sessionManager.gettunneltoken()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                loadingAnimation.setVisibility(View.GONE);
                try {
                    if (response.isSuccessful()){
                        // Reading the body can throw IOException, which the outer catch handles by
                        // only printing it.
                        final String responseData = ((ResponseBody) response.body()).string();
                        JSONObject jsonObject=null;

                        try {
                            jsonObject=new JSONObject(responseData);
                            // The expected shape is {"response": {"data": [{..., "is_favourite":
                            // 1}, ...]}}. A missing key lands in the JSONException catch, and the
                            // screen keeps its previous state apart from the hidden animation and
                            // list.
                            JSONArray data=jsonObject.getJSONObject("response").getJSONArray("data");

                            JSONArray jsonArray = new JSONArray();
                            // For example, entries with is_favourite 1, 0, 1 leave the first and
                            // third entries in jsonArray, in their original order.
                            for (int i = 0; i < data.length(); i++) {
                                if(data.getJSONObject(i).getInt("is_favourite") == 1){ // keep favourites only
                                    jsonArray.put(jsonObject.getJSONObject("response").getJSONArray("data").getJSONObject(i));

                                }
                            }
                            // With no favourites the empty panel replaces the whole refresh
                            // layout, so the swipe gesture is not available in that state.
                            if (jsonArray.length() == 0){
                                empty_linear.setVisibility(View.VISIBLE);
                                list_refresh.setVisibility(View.GONE);

                            } else{

                                empty_linear.setVisibility(View.GONE);
                                list_refresh.setVisibility(View.VISIBLE);
                                serverRecycle.setVisibility(View.VISIBLE);
                                // Each fetch builds a new adapter and layout manager, which
                                // replace the previous ones.
                                serverAdapter=new Server_Favorite_Adapter(Favorite_sidenav_Location.this,
                                        jsonArray,val);
                                serverRecycle.setLayoutManager(new GridLayoutManager(Favorite_sidenav_Location.this, 1));
                                serverRecycle.setAdapter(serverAdapter);
                                serverAdapter.notifyDataSetChanged();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }else {
                        // On an HTTP error, the raw text of the error body is shown as a toast.
                        String errorString = response.errorBody().string();
                        Toast.makeText(Favorite_sidenav_Location.this, errorString, Toast.LENGTH_SHORT).show();
                    }
                }catch (IOException e){
                    loadingAnimation.setVisibility(View.GONE);

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                loadingAnimation.setVisibility(View.GONE);
                // Transport failures show the throwable's string form in a toast.
                Toast.makeText(Favorite_sidenav_Location.this, t.toString(), Toast.LENGTH_SHORT).show();
            }

        });

    }

    @Override
    public void onRecyclerItemClick(int serverId, Context context, String token) {
        unpushfav(serverId,token);
    }

    /**
     * Sends the server id and token to pushFav, which toggles the favourite, then refetches the
     * list on success.
     */
    public void unpushfav(int serverId,String token){
        // Without connectivity, the only effect is a toast; no dialog and no request.
        if (Common.isNetworkAvailable(Favorite_sidenav_Location.this)) {
            pd=new ProgressDialog(Favorite_sidenav_Location.this);
            pd.show();
            pd.setMessage("Please wait");
            // The dialog cannot be cancelled by the user. The success, HTTP-error and onFailure
            // paths each dismiss it.
            pd.setCancelable(false);
            FirebaseInstanceId.getInstance().getToken();
            Api.getClient().pushFav("Bearer "+token,serverId).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {

                    try {
                        if (response.isSuccessful()){
                            // The dialog is dismissed before the body is read, so a later
                            // IOException or JSONException still leaves no dialog on screen.
                            pd.dismiss();
                            final String responseData = ((ResponseBody) response.body()).string();
                            JSONObject jsonObject=null;
                            try {
                                jsonObject=new JSONObject(responseData);
                                // The refetch is queued before the server's "message" is shown, so
                                // the toast appears while the list reloads.
                                getserverswithtoken();
                                Toast.makeText(Favorite_sidenav_Location.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }else {
                            pd.dismiss();
                            response.errorBody().string();

                        }
                    }catch (IOException e){
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    pd.dismiss();
                }
            });
        } else {
            Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
        }
    }
}
