/*
 * Holds app-wide mutable state in public static fields and sends user-activity log entries to the
 * backend. User_view checks connectivity, then posts a log record through ApiClient.do_log_create
 * asynchronously, or shows a toast when offline.
 */
package com.valtavo.iprovpn.Network;

import android.content.Context;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Constants {


    /**
     * These static fields start as empty strings, false, zero or null, and they live for the whole
     * process, shared by every caller.
     */
    public static String vpn_time = "";

    public static Boolean isConnecting = false;


    public static JSONObject jsonObject;
    public static String google = "";

    public static String stat_server_name = "";
    public static String stat_server_id = "";
    public static int b_sec;
    public static int b_min;
    public static int b_hrs;


    public static void User_view(final Context context,String actor_type,String screen,int actorId,String action_type,int action_id,String note,String error_log,String server_id) {
        if (Common.isNetworkAvailable(context)) {


            FirebaseInstanceId.getInstance().getToken();
            // The call is enqueued, so User_view returns at once. The callback runs later on
            // Retrofit's callback executor, which on Android is the main thread.
            Api.getClient().do_log_create(actor_type,screen,actorId,action_type,action_id,note,error_log,server_id).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {

                    try {
                        if (response.isSuccessful()) {

                            response.message();
                            // string() reads the whole body and closes it. Malformed JSON only
                            // prints a stack trace.
                            String res = ((ResponseBody) response.body()).string();
                            try {
                                new JSONObject(res);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            response.errorBody().string();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Call call, Throwable t) {}
            });
        } else {
            Toast.makeText(context, "No Internet Connection!", Toast.LENGTH_SHORT).show();
        }
    }
}
