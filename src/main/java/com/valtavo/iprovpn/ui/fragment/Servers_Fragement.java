/*
 * Loads the server list from the backend and shows it in a RecyclerView, with a Lottie animation
 * shown while the request runs. On view creation and on each swipe-to-refresh, SessionManager's
 * login flag picks the request: getserverswithtoken sends a bearer token, getservers sends none.
 * Both requests then follow the same path: hide the list and show the animation, enqueue an async
 * Retrofit call, and on a response put the JSON array at response.data into a new ServerAdapter.
 * Error bodies and failures are shown as toasts. sessionManager must exist before initView runs,
 * because initView and the refresh listener both read it.
 */
package com.valtavo.iprovpn.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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

public class Servers_Fragement extends Fragment {
    private RecyclerView serverRecycle;
    ServerAdapter serverAdapter;
    ProgressDialog pd;
    SessionManager sessionManager;
    LottieAnimationView loadingAnimation;
    String val;
    SwipeRefreshLayout list_refresh;

    public Servers_Fragement() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_servers_tunnel, container, false);
        // Created before initView, because initView reads getLoggedin() straight away to pick the
        // first request.
        sessionManager=new SessionManager(getContext());
        initView(view);

        return view;
    }

    private void initView(View view) {
        // Logs the screen-view analytics event before any data loads.
        AppFlyerEvents.server_screen(getActivity(),"af_app_location_screen","Server Screen Viewed");
        serverRecycle = view.findViewById(R.id.server_recycle);
        loadingAnimation = view.findViewById(R.id.animation_view);
        list_refresh = view.findViewById(R.id.list_refresh);
        pd = new ProgressDialog(getContext());
        if (sessionManager.getLoggedin()) {
            getserverswithtoken();
        }
        else
            getservers();
        // The login flag is read again on every pull, so a login or logout between refreshes
        // switches the request. setRefreshing(false) runs right after the call is enqueued, which
        // clears the swipe spinner at once; the Lottie animation then shows the load progress.
        list_refresh.setOnRefreshListener(() -> {
            if (sessionManager.getLoggedin()) {
                getserverswithtoken();
                list_refresh.setRefreshing(false);
            }
            else {
                getservers();
                list_refresh.setRefreshing(false);
            }
        });


    }
    public void  getservers()
    {
        // Without a network, only a toast is shown, and the list and animation keep their current
        // state.
        if (Common.isNetworkAvailable(getActivity())){
            loadingAnimation.setVisibility(View.VISIBLE);
            loadingAnimation.playAnimation();
            // The list stays hidden until onResponse makes it visible again.
            serverRecycle.setVisibility(View.GONE);
            // The Callback is raw, so the body is cast to ResponseBody below. Retrofit on Android
            // delivers these callbacks on the main thread, so the views can be touched directly.
            Api.getClient().getservers().enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // The views are switched back before the status is checked, so an error
                    // response still shows the list, holding any earlier adapter.
                    loadingAnimation.setVisibility(View.GONE);
                    serverRecycle.setVisibility(View.VISIBLE);
                    try {
                        if (response.isSuccessful()) {
                            // string() reads the whole body and can throw IOException, which the
                            // outer catch handles.
                            String result = ((ResponseBody) response.body()).string();
                            try {
                                JSONObject object = new JSONObject(result);
                                // Expects a body shaped like {"response":{"data":[...]}}. A
                                // missing key throws JSONException, which is only logged, so the
                                // list keeps its previous adapter.
                                serverAdapter = new ServerAdapter(getContext(), object.getJSONObject("response").getJSONArray("data"), "All");
                                // A span count of 1 lays the items out in one column. A new layout
                                // manager and adapter are set on every load.
                                serverRecycle.setLayoutManager(new GridLayoutManager(getActivity(), 1));
                                serverRecycle.setAdapter(serverAdapter);
                                serverAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The raw error body text becomes the toast. The getActivity() check
                            // skips the toast when the fragment is no longer attached.
                            String errorBody = response.errorBody().string();
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), errorBody, Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException exception) {
                        loadingAnimation.setVisibility(View.GONE);
                        exception.printStackTrace();

                    }
                }

                // Handles network or conversion failures, showing the throwable's text. The list
                // stays hidden here.
                @Override
                public void onFailure(Call call, Throwable t) {
                    loadingAnimation.setVisibility(View.GONE);
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), t.toString(), Toast.LENGTH_SHORT).show();

                }
            });
        }else{
            Toast.makeText(getActivity(), "No Internet Connection!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same flow as getservers, but sends an Authorization value built from the stored
     * token. For a token "abc", the value is "Bearer abc".
     */
    public void getserverswithtoken() {
        if (Common.isNetworkAvailable(getActivity())){
            loadingAnimation.setVisibility(View.VISIBLE);
            loadingAnimation.playAnimation();
            serverRecycle.setVisibility(View.GONE);

            Api.getClient().getserverswithtoken("Bearer " + sessionManager.gettunneltoken()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    loadingAnimation.setVisibility(View.GONE);
                    serverRecycle.setVisibility(View.VISIBLE);
                    try {
                        if (response.isSuccessful()) {
                            String result = ((ResponseBody) response.body()).string();
                            try {
                                JSONObject object = new JSONObject(result);
                                serverAdapter = new ServerAdapter(getContext(), object.getJSONObject("response").getJSONArray("data"), "All");
                                serverRecycle.setLayoutManager(new GridLayoutManager(getActivity(), 1));
                                serverRecycle.setAdapter(serverAdapter);
                                serverAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            String errorBody = response.errorBody().string();
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), errorBody, Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException exception) {
                        loadingAnimation.setVisibility(View.GONE);
                        exception.printStackTrace();

                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    loadingAnimation.setVisibility(View.GONE);
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), t.toString(), Toast.LENGTH_SHORT).show();

                }
            });
        }else{
            Toast.makeText(getActivity(), "No Internet Connection!", Toast.LENGTH_SHORT).show();
        }


    }
}
