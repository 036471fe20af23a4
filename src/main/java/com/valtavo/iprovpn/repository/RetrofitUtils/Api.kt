/*
 * Declares the Retrofit endpoints the app calls: account signup, login, logout and password reset,
 * FCM token and order submission, server lists, favourites, connection reporting and IP lookup.
 * Relative paths resolve against the Retrofit base URL, while @Url parameters and the absolute
 * notifications URL replace it. Each method returns an unexecuted Call that the caller must
 * enqueue or execute.
 */
package com.valtavo.iprovpn.repository.RetrofitUtils

import com.valtavo.iprovpn.model.IpInfo
import com.valtavo.iprovpn.model.serviceResponse.BasicResponse
import com.valtavo.iprovpn.model.serviceResponse.BillingResponse
import com.valtavo.iprovpn.model.serviceResponse.ServerResponse
import com.valtavo.iprovpn.model.serviceResponse.SmartServerResponse
import com.valtavo.iprovpn.model.serviceResponse.UserResponse

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface Api {

    /**
     * Form-encoded POST. Kotlin fills in the newservers default of 1 at the call site, and passing
     * null makes Retrofit drop the field.
     */
    @FormUrlEncoded
    @Headers("X-PLATFORM: android")
    @POST("signup")
    fun signup(@Field("name") name: String,
               @Field("email") email: String,
               @Field("newservers") newservers: Int? = 1
    ): Call<BasicResponse>

    @FormUrlEncoded
    @Headers("X-PLATFORM: android")
    @POST("authenticate")
    fun login(@Field("email") email: String,
              @Field("password") password: String,
              @Field("newservers") newservers: Int? = 1
    ): Call<UserResponse>



    @FormUrlEncoded
    @Headers("X-PLATFORM: android")
    @POST("fcm")
    fun saveFCMToken(@Field("token") token: String,
                     @Field("device") device: String
    ): Call<BasicResponse>

    @FormUrlEncoded
    @POST("create-order")
    fun createOrder(@Header("X-PLATFORM") android: String,
                    @Header("Authorization") token: String,
                    @Field("billingcycle") billingcycle: String,
                    @Field("transaction_id") transaction_id: String,
                    @Field("receipt_data") receipt_data: JSONObject
    ): Call<BillingResponse>

    @FormUrlEncoded
    @Headers("X-PLATFORM: android")
    @POST
    fun registerConnection(@Url url: String,
                           @Field("device") device: String,
                           @Field("os") os: String,
                           @Field("buildno") buildno: String,
                           @Field("originalip") originalip: String,
                           @Field("type") type: String,
                           @Field("message") message: String,
                           @Field("appversion") appversion: String,
                           @Field("serverip") serverip: String,
                           @Field("protocol") protocol: String
    ): Call<BasicResponse>

    @FormUrlEncoded
    @Headers("X-PLATFORM: android")
    @POST("reset-password")
    fun resetPassword(@Field("email") email: String
    ): Call<BasicResponse>


    /**
     * The absolute URL overrides the base URL, and the raw ResponseBody leaves parsing to the
     * caller.
     */
    @GET("https://api2.sample-provider.example/v1/notifications")
    fun getNotifications(
        @Header("X-PLATFORM") platform: String,
        @Header("Authorization") token: String

    ): Call<ResponseBody>



    /**
     * The caller supplies the whole URL; newservers goes as a query parameter, and null omits it.
     */
    @GET
    fun getSmartServer(@Url url: String,
                       @Query("newservers") newservers: Int? = 1
    ): Call<SmartServerResponse>


    /**
     * Returns the raw body without conversion.
     */
    @GET("getCommonServices")
    fun testApi(): Call<ResponseBody>

    @GET("utilities/ip")
    @Headers("X-PLATFORM: android")
    fun getIp(): Call<IpInfo>

    @GET("servers/tcp")
    fun getTcpServerListByProtocols(@Header("X-PLATFORM") platform: String,
                         @Header("Authorization") token: String
    ): Call<ServerResponse>

    /**
     * As with getSmartServer, the caller supplies the whole URL, and the token goes in the
     * Authorization header.
     */
    @GET
    fun getServerList(@Url url: String,
                      @Header("X-PLATFORM") platform: String,
                      @Header("Authorization") token: String,
                      @Query("newservers") newservers: Int? = 1
    ): Call<ServerResponse>


    /**
     * The trailing slash is kept in the path, so this resolves to a different URL than the
     * favourites POST below.
     */
    @GET("favourites/")
    fun getFavouriteServerList(@Header("X-PLATFORM") platform: String,
                          @Header("Authorization") token: String,
                        @Query("newservers") newservers: Int? = 1
    ): Call<ServerResponse>

    /**
     * One call serves both actions: the request carries only the server id, with no flag saying
     * whether to add or remove it.
     */
    @FormUrlEncoded
    @POST("favourites")
    fun setFavUnfav(@Header("X-PLATFORM") platform: String,
                    @Header("Authorization") token: String,
                    @Field("server_id") serverId: String
    ): Call<BasicResponse>

    /**
     * POST with no body; only the headers identify the session.
     */
    @POST("logout")
    fun logout(@Header("X-PLATFORM") platform: String,
               @Header("Authorization") token: String
    ): Call<BasicResponse>



}
