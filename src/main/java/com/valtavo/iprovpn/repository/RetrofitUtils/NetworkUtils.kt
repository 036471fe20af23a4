package com.valtavo.iprovpn.repository.RetrofitUtils

import com.valtavo.iprovpn.utils.AppConstant
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the one Retrofit client for the Api interface, built on AppConstant.BASE_URL the way
 * Network.Api builds its own (Gson converter, basic request logging).
 */
class NetworkUtils {

    companion object {
        /**
         * The service is built on first use and then reused for every later call.
         */
        private var apiService: Api? = null

        fun getAPIService(): Api {
            if (apiService == null) {
                val httpLoggingInterceptor = HttpLoggingInterceptor()
                // BASIC logs the request line and the response code and size, not headers or
                // bodies.
                httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
                val client = OkHttpClient.Builder()
                    .addInterceptor(httpLoggingInterceptor)
                    .build()
                apiService = Retrofit.Builder()
                    .baseUrl(AppConstant.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(Api::class.java)
            }
            // This is non-null here, because it was assigned above whenever it was null.
            return apiService!!
        }
    }
}
