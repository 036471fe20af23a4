/*
 * Turns incoming Firebase Cloud Messaging pushes into a system notification that opens
 * HomeActivity, and hands each newly issued registration token to AppsFlyer for uninstall
 * tracking. onMessageReceived reads the title, body and optional image of the notification
 * payload. When an image is given, it downloads it through Glide. It then makes sure the
 * notification channel exists on Android O and later and posts the result. sendFCMtoServer
 * separately posts a token to the app's own API through an asynchronous Retrofit call.
 */
package com.valtavo.iprovpn.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.appsflyer.AppsFlyerLib
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.model.serviceResponse.BasicResponse
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils
import com.valtavo.iprovpn.ui.activity.HomeActivity
import com.valtavo.iprovpn.utils.AppConstant
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Message received from PUSH NOTIFICATION that is transmitted
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val tag = javaClass.simpleName


    /**
     * onMessageReceived
     *
     * Message received from PUSH NOTIFICATION that is transmitted
     * @param remoteMessage
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(tag, "onMessageReceived")

        // Any exception, including a failed image download, is caught below and only printed, so
        // that message then produces no notification at all.
        try {
            // Check if message contains a notification payload
            if (remoteMessage.notification != null) {
                // Only messages carrying a notification payload are shown; data-only messages fall
                // through with nothing posted.
                Log.d(tag, "onMessageReceived note")
                val notification = remoteMessage.notification
                val from = remoteMessage.from
                Log.d(tag, "title: ${notification!!.title}")
                Log.d(tag, "note: ${notification.body}")
                Log.d(tag, "action: ${notification.clickAction}")

                val title = notification.title
                val body = notification.body
                val icon = notification.imageUrl
                // Intent to start the main Activity
                val notifyIntent = Intent(this, HomeActivity::class.java)
                // Request code 0 with an equal intent each time means every notification reuses
                // one PendingIntent; FLAG_IMMUTABLE is required when targeting Android 12 and
                // later.
                val notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE)
                // Create a notification builder
                val builder = NotificationCompat.Builder(this, AppConstant.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.tunnel_icon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(notifyPendingIntent)
                // Get an instance of the Notification manager
                val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (icon != null) {
                    val futureTarget = Glide.with(this)
                        .asBitmap()
                        .load(icon)
                        .submit()
                    // get() blocks until the bitmap is loaded; FirebaseMessagingService delivers
                    // messages on a background thread, so the UI is not stalled.
                    val iconFromUrl = futureTarget.get()
                    builder.setLargeIcon(iconFromUrl)
                    // BigPictureStyle shows the image when expanded; bigLargeIcon(null) drops the
                    // large icon in that view so the picture is not shown twice, while the
                    // collapsed view keeps it.
                    builder.setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(iconFromUrl)
                            .bigLargeIcon(null)
                    )
                        .setLargeIcon(iconFromUrl)
                    // Releases the Glide request once the bitmap has been handed to the builder.
                    Glide.with(this).clear(futureTarget)
                }

                // Build the notification and issues it with notification manager.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mNotificationManager.createNotificationChannel(NotificationChannel(AppConstant.NOTIFICATION_CHANNEL_ID, "New Channel", NotificationManager.IMPORTANCE_HIGH))
                // Fixed ID 0 means each new push replaces the previous notification rather than
                // stacking beside it.
                mNotificationManager.notify(0, builder.build())

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * onNewToken
     *
     * Called when a new registration token is issued.
     *
     * @param token  The token used for sending messages to this application instance.
     */
    override fun onNewToken(token: String) {
        // Firebase calls this on first start and whenever the token rotates; AppsFlyer uses the
        // token to detect uninstalls.
        Log.d(tag, "new token: $token")

        // Save FCM on AppsFlyer Server
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
    }

    /**
     * sendFCMtoServer
     *
     * send token to external subscribing server, or store.
     * @param token
     */
    private fun sendFCMtoServer(token: String) {
        try {
            // Builds the request from the token and a fixed platform value; enqueue runs it off
            // the calling thread and reports to the callback.
            val serviceRequest = NetworkUtils.getAPIService().saveFCMToken(token, "android")
            serviceRequest.enqueue(object : Callback<BasicResponse> {
                override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                    // body() is null for non-2xx responses; the debug branch then serialises it as
                    // the text null, which JSONObject rejects, and that exception is caught and
                    // printed.
                    val res = response.body()
                    try {

                        // Only debug builds round-trip the response through Gson and JSONObject;
                        // release builds do nothing with a successful response.
                        if (AppConstant.IS_DEBUG) {
                            val output: String = Gson().toJson(res)
                            try {
                                val jsonObject = JSONObject(output)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                    // Network errors and response conversion failures land here and are only
                    // logged.
                    Log.e(tag, "failure: ${t.message}")
                }
            })
        } catch (e: Exception) {
            // Catches errors thrown while building or enqueuing the request, not those raised
            // inside the callbacks.
            e.printStackTrace()
        }
    }


}
