package com.valtavo.iprovpn.Network;

import com.valtavo.iprovpn.model.ServerResponse.ServerResponse;
import com.valtavo.iprovpn.model.TunnelBillingResponse;
import com.valtavo.iprovpn.model.subscription.CheckSubscriptionModel;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Paths are relative with no leading slash, so they resolve under the base URL of whichever
 * Retrofit built the interface.
 */
public interface ApiClient {

    @GET("api/servers")
    Call<ResponseBody> getservers();

    @GET("api/getPackage")
    Call<TunnelBillingResponse> getPackages();

    /**
     * Authorization values are passed through exactly as given; any scheme prefix must already be
     * in the string.
     */
    @GET("api/servers/getServerWithToken")
    Call<ResponseBody> getserverswithtoken(@Header("Authorization") String authorization);

    @GET("api/servers/shuffle")
    Call<ResponseBody> get_shuffle();

    /**
     * FormUrlEncoded requires at least one Field; server_id is a primitive int, so it is always
     * sent.
     */
    @FormUrlEncoded
    @POST("api/user/serverLogStore")
    Call<ServerResponse> serverLog(@Header("Authorization") String authorization,
                                  @Field("server_id") int server_id);


    /**
     * Null boxed or String fields are left out of the form body rather than sent empty.
     */
    @FormUrlEncoded
    @POST("api/log/createUserDevice")
    Call<ResponseBody> do_create_user(
            @Field("user_id") Integer user_id,
            @Field("fcm_token") String fcm_token,
            @Field("device_id") String device_id,
            @Field("device_type") String device_type,
            @Field("device_model") String device_model,
            @Field("ref_url") String ref_url
    );

    @FormUrlEncoded
    @POST("api/log/create")
    Call<ResponseBody> do_log_create(
            @Field("actor_type") String actor_type,
            @Field("screen") String screen,
            @Field("actor_id") Integer actor_id,
            @Field("action_type") String action_type,
            @Field("action_id") Integer action_id,
            @Field("note") String note,
            @Field("error_log") String error_log,
            @Field("server_id") String server_id
    );

    @GET("api/user/info")
    Call<ResponseBody> getUserinfo(
            @Header("Authorization") String authorization
    );


    @FormUrlEncoded
    @POST("api/auth/register")
    Call<ResponseBody> do_signup
            (@Field("full_name") String full_name,
             @Field("email") String email,
             @Field("password") String password);

    /**
     * No body and no annotation, so the POST goes out with an empty body.
     */
    @POST("api/auth/guestUser")
    Call<ResponseBody> gusetUser();

    @FormUrlEncoded
    @POST("api/auth/login")
    Call<ResponseBody> do_login(
            @Field("email") String email,
            @Field("password") String password,
            @Field("device_id") String device_id,
            @Field("device_type") String device_type,
            @Field("device_model") String device_model
    );

    @FormUrlEncoded
    @POST("api/auth/sendCode")
    Call<ResponseBody> do_send_code(
            @Field("email") String email
    );

    @FormUrlEncoded
    @POST("api/auth/checkCode")
    Call<ResponseBody> do_verify_code(
            @Field("code") String code
    );

    @FormUrlEncoded
    @POST("api/auth/socialLogin")
    Call<ResponseBody> do_socialLogin(
            @Field("email") String email,
            @Field("provider") String provider,
            @Field("provider_id") String provider_id,
            @Field("full_name") String full_name,
            @Field("device_id") String device_id,
            @Field("device_type") String device_type,
            @Field("device_model") String device_model
    );

    @FormUrlEncoded
    @POST("api/auth/resetPassword")
    Call<ResponseBody> do_reset_pass(
            @Field("email") String email,
            @Field("code") String code,
            @Field("password") String password,
            @Field("confirm_password") String confirm_password
    );

    @FormUrlEncoded
    @POST("api/user/change-password")
    Call<ResponseBody> do_change_pass(
            @Header("Authorization") String authorization,
            @Field("current_password") String current_password,
            @Field("password") String password,
            @Field("confirm_password") String confirm_password
    );

    /**
     * transaction_data is sent as the JSONObject's toString text inside the form field.
     */
    @FormUrlEncoded
    @POST("api/subscription/store")
    Call<ResponseBody> do_store_receipt(
            @Header("Authorization") String authorization,
            @Field("package_id") String package_id,
            @Field("transaction_id") String transaction_id,
            @Field("device_type") String device_type,
            @Field("transaction_data") JSONObject transaction_data
    );

    /**
     * check_subs and check_subs2 hit the same endpoint, one with transaction_data and one without.
     */
    @FormUrlEncoded
    @POST("api/subscription/cancel")
    Call<CheckSubscriptionModel> check_subs(
            @Header("Authorization") String authorization,
            @Field("transaction_data") String transaction_data
    );

    /**
     * Not form-encoded, as it has no Field parameters (Retrofit rejects a form-encoded method
     * without one); the POST goes with an empty body.
     */
    @POST("api/subscription/cancel")
    Call<CheckSubscriptionModel> check_subs2(
            @Header("Authorization") String authorization
    );

    @FormUrlEncoded
    @POST("api/favorite/store")
    Call<ResponseBody> pushFav(
            @Header("Authorization") String authorization,
            @Field("server_id") Integer server_id
    );

    @GET("api/site/getPage")
    Call<ResponseBody> do_terms(
    );

    @GET("api/site/getFaq")
    Call<ResponseBody> get_faq(
    );

    @GET("api/site/getSetting")
    Call<ResponseBody> get_full_data(
    );

    @GET("api/user/getNotification")
    Call<ResponseBody> getNotification(
            @Header("Authorization") String authorization
    );


    @FormUrlEncoded
    @POST("api/site/storeContact")
    Call<ResponseBody> send_contact(
            @Field("full_name") String full_name,
            @Field("email") String email,
            @Field("message") String message
    );
}
