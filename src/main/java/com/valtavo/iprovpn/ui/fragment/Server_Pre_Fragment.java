/*
 * Fetches the server list for the premium tab into a RecyclerView, using the same request and
 * display flow as Server_Free_Fragment but tagging the ServerAdapter "Premium". On creation and on
 * each swipe-to-refresh, it picks the bearer-token request when SessionManager reports a login and
 * the plain request otherwise. A Lottie animation stands in for the list while a call is pending,
 * and every reply or failure brings the list back. Only a successful reply with a parsable
 * response.data array replaces the list's contents, while server error bodies and network failures
 * are reported as toasts.
 */
package com.valtavo.iprovpn.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.Network.AppFlyerEvents;
import com.valtavo.iprovpn.Network.Common;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.ui.adapter.ServerAdapter;
import com.valtavo.iprovpn.utils.SessionManager;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Server_Pre_Fragment extends Fragment {

    ProgressDialog pd;
    private RecyclerView serverRecycle;
    ServerAdapter serverAdapter;
    String val;
    SessionManager sessionManager;
    LottieAnimationView loadingAnimation;
    SwipeRefreshLayout list_refresh;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_servers_tunnel, container, false);

        // Must be set before initView, which consults it immediately to choose the request.
        sessionManager = new SessionManager(getContext());
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Logs the same event name and text as the free server screen, so this event alone does
        // not tell the two tabs apart.
        AppFlyerEvents.server_screen(getActivity(), "af_app_location_screen", "Server Screen Viewed");


        serverRecycle = view.findViewById(R.id.server_recycle);
        loadingAnimation = view.findViewById(R.id.animation_view);
        list_refresh = view.findViewById(R.id.list_refresh);

        pd = new ProgressDialog(getContext());

        // The first load happens here, as part of building the view, so it runs again whenever the
        // view is recreated.
        if (sessionManager.getLoggedin()) {
            getserverswithtoken();
        } else {
            getservers();
        }


        list_refresh.setOnRefreshListener(()->{
            if (sessionManager.getLoggedin()) {
                getserverswithtoken();
                // setRefreshing(false) follows the enqueue immediately, so the swipe spinner
                // disappears while the request is still in flight.
                list_refresh.setRefreshing(false);
            } else {
                getservers();
                list_refresh.setRefreshing(false);
            }
        });

    }

    public void getservers() {
        // No connection means no call and no loading state, only a toast.
        if (Common.isNetworkAvailable(getActivity())) {

            loadingAnimation.setVisibility(View.VISIBLE);

            loadingAnimation.playAnimation();
            serverRecycle.setVisibility(View.GONE);


            // The callback below runs on the main thread once the reply or failure arrives; the
            // fragment may be detached by then, which is why each toast checks getActivity.
            Call<ResponseBody> call = Api.getClient().getservers();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    loadingAnimation.setVisibility(View.GONE);
                    serverRecycle.setVisibility(View.VISIBLE);
                    try {
                        if (response.isSuccessful()) {

                            // Reading the body consumes it and may throw IOException, caught at
                            // the outer level.
                            String responseData = response.body().string();
                            try {

                                JSONObject obj = new JSONObject(responseData);
                                // The array under response.data is handed to ServerAdapter as is;
                                // if the JSON lacks either key, the exception is only printed and
                                // the list keeps its earlier contents.
                                serverAdapter = new ServerAdapter(getContext(), obj.getJSONObject("response").getJSONArray("data"), "Premium");
                                // A single-column grid, set again on each success alongside the
                                // new adapter.
                                serverRecycle.setLayoutManager(new GridLayoutManager(getActivity(), 1));
                                serverRecycle.setAdapter(serverAdapter);
                                serverAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // An unsuccessful status shows the server's error body text verbatim
                            // in a toast.
                            String err = response.errorBody().string();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (IOException e) {
                        // Only reached when reading a body fails; the views were already switched
                        // back above.
                        loadingAnimation.setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The list is shown again (with what it held) as the animation is reset.
                    loadingAnimation.setVisibility(View.GONE);
                    serverRecycle.setVisibility(View.VISIBLE);
                    String err = t.toString();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } else {
            Toast.makeText(getActivity(), "No Internet Connection!", Toast.LENGTH_SHORT).show();
        }
    }

    public void getserverswithtoken() {
        // Same sequence as getservers; only the endpoint and its argument differ, built as "Bearer
        // " plus the stored tunnel token, so token xyz becomes "Bearer xyz".
        if (Common.isNetworkAvailable(getActivity())) {

            loadingAnimation.setVisibility(View.VISIBLE);
            loadingAnimation.playAnimation();
            serverRecycle.setVisibility(View.GONE);

            Call<ResponseBody> call = Api.getClient().getserverswithtoken("Bearer " + sessionManager.gettunneltoken());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    loadingAnimation.setVisibility(View.GONE);
                    serverRecycle.setVisibility(View.VISIBLE);
                    try {
                        if (response.isSuccessful()) {

                            String responseData = response.body().string();
                            try {

                                JSONObject obj = new JSONObject(responseData);

                                // Also tagged "Premium", matching getservers, whether or not the
                                // user is logged in.
                                serverAdapter = new ServerAdapter(getContext(), obj.getJSONObject("response").getJSONArray("data"), "Premium");
                                serverRecycle.setLayoutManager(new GridLayoutManager(getActivity(), 1));
                                serverRecycle.setAdapter(serverAdapter);
                                serverAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            String err = response.errorBody().string();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (IOException e) {
                        loadingAnimation.setVisibility(View.GONE);

                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A network failure ends the loading state the same way and shows the
                    // exception's toString.
                    loadingAnimation.setVisibility(View.GONE);
                    serverRecycle.setVisibility(View.VISIBLE);
                    String err = t.toString();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } else {
            Toast.makeText(getActivity(), "No Internet Connection!", Toast.LENGTH_SHORT).show();
        }
    }
}
