/*
 * Loads the server list from the API into a RecyclerView when the view is created and again on
 * each swipe-to-refresh. If SessionManager reports a login, the request carrying the stored tunnel
 * token is used; otherwise the plain request is used, and both share the same callback flow. While
 * a request runs, a Lottie animation replaces the list, and any reply brings the list back. A
 * successful reply builds a new ServerAdapter, tagged "Free", over the JSON array at
 * response.data, and server or network errors appear as toasts.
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

public class Server_Free_Fragment extends Fragment {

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
        // Created before initView because initView reads the login state from it right away.
        sessionManager = new SessionManager(getContext());
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Records the screen view with the analytics helper each time this view is built.
        AppFlyerEvents.server_screen(getActivity(), "af_app_location_screen", "Server Screen Viewed");

        serverRecycle = view.findViewById(R.id.server_recycle);
        loadingAnimation = view.findViewById(R.id.animation_view);
        list_refresh = view.findViewById(R.id.list_refresh);
        pd = new ProgressDialog(getContext());

        // The login state is checked again inside the refresh listener, so logging in or out while
        // the screen is open changes which request a refresh sends.
        if (sessionManager.getLoggedin()) {
            getserverswithtoken();
        } else {
            getservers();
        }

        list_refresh.setOnRefreshListener(()->{
            if (sessionManager.getLoggedin()) {
                getserverswithtoken();
                // The swipe spinner is stopped right after the request is queued, not when it
                // completes; the Lottie animation is what shows the load in progress.
                list_refresh.setRefreshing(false);
            } else {
                getservers();
                list_refresh.setRefreshing(false);
            }
        });

    }

//Free servers
    public void getservers() {
        // Without a connection, no request is made and the current list stays as it is; only a
        // toast appears.
        if (Common.isNetworkAvailable(getActivity())) {

            loadingAnimation.setVisibility(View.VISIBLE);

            loadingAnimation.playAnimation();
            serverRecycle.setVisibility(View.GONE);

            // enqueue runs the call in the background, and Retrofit on Android delivers the
            // callback on the main thread, which is why views are touched inside it.
            Call<ResponseBody> call = Api.getClient().getservers();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    loadingAnimation.setVisibility(View.GONE);
                    serverRecycle.setVisibility(View.VISIBLE);
                    try {
                        if (response.isSuccessful()) {
                            // string() reads the whole body into memory and can throw IOException,
                            // which the outer catch handles.
                            String responseData = response.body().string();


                            try {

                                JSONObject obj = new JSONObject(responseData);
                                // Expects a body shaped like {"response": {"data": [...]}}. A
                                // missing key or wrong type throws JSONException, which is only
                                // printed, so the list stays visible with its previous adapter or
                                // empty. Each success replaces both the adapter and the layout
                                // manager.
                                serverAdapter = new ServerAdapter(getContext(), obj.getJSONObject("response").getJSONArray("data"), "Free");
                                serverRecycle.setLayoutManager(new GridLayoutManager(getActivity(), 1));
                                serverRecycle.setAdapter(serverAdapter);
                                serverAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // For an unsuccessful status, the raw error body text is shown as is;
                            // the getActivity check skips the toast once the fragment is detached.
                            String err = response.errorBody().string();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (IOException e) {
                        // Reached if reading either body fails; by then the animation is already
                        // hidden and the list already visible.
                        loadingAnimation.setVisibility(View.GONE);

                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The list is made visible again here, so after a network failure it shows
                    // what it held before.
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

    /**
     * Same flow as getservers, but it calls the token endpoint with "Bearer " followed by the
     * stored tunnel token; for example, token abc123 gives "Bearer abc123".
     */
    public void getserverswithtoken() {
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
                                // The result is tagged "Free" as in getservers; a JSONException
                                // again leaves the previous list in place.
                                serverAdapter = new ServerAdapter(getContext(), obj.getJSONObject("response").getJSONArray("data"), "Free");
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
                    // On a network failure, the exception's toString is what the toast shows.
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
