/*
 * Builds the Retrofit objects for the VPN backend and hands out the ApiClient proxy used for every
 * endpoint call. One static field caches a Retrofit. getRetrofitInstance fills it lazily.
 * getInstance returns it when set, and otherwise builds an uncached one with the RxJava adapter
 * and a logging OkHttp client.
 */
package com.valtavo.iprovpn.Network;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Api {


    public static final String API_URL = "https://admin.vpn-backend.example/";
    public static final String BASE_URL = "https://admin.vpn-backend.example";
    private static final String VERSION = "";
    private static Retrofit instance;

    public static Retrofit getRetrofitInstance() {
        if (instance == null) {
            instance = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return instance;
    }

    /**
     * With nothing cached, each call builds a new Retrofit and OkHttp client. A cached instance is
     * returned as is, without the adapter or interceptor added here.
     */
    private static Retrofit getInstance() {
        return instance == null ? new Retrofit.Builder()
                .baseUrl(Api.API_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(Api.getLoggingClient().build())
                .build() : Api.instance;
    }

    private static OkHttpClient.Builder getLoggingClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Only request lines and status codes; bodies and headers carry passwords and tokens
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // Lets OkHttp retry quietly after connection failures, such as a stale pooled connection.
        client.retryOnConnectionFailure(true);
        client.addInterceptor(httpLoggingInterceptor);
        return client;
    }

    public static ApiClient getClient() {
        return Api.getInstance().create(ApiClient.class);
    }
}
