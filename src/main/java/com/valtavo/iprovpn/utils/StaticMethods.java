/*
 * Static helpers shared by screens: dp-to-pixel conversion, optional alphabetical sorting of
 * Server lists, TV detection, a logout confirmation dialog, lookup of the device's local IPv4
 * address, trimming of trailing newlines, and three ways to post a notification. The logout dialog
 * uses SessionManager to clear the saved login email and password, and it hands the actual logout
 * to the caller's listener only when Connectivity reports a connection. The notification helpers
 * differ in channel and id: the disconnect variants create their channel on API 26 and later and
 * reuse fixed ids 100 and 101, while showPushNotification posts under a random id.
 */
package com.valtavo.iprovpn.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.model.Server;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import kotlin.random.Random;

public class StaticMethods {

    /**
     * Converts dp to pixels. Example: 10 dp at density 2.75 gives 27.5, truncated to 27.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Sorts the given list in place by Server name with String.compareTo, which is case-sensitive,
     * so "Zurich" comes before "amsterdam". With the flag false, the list keeps its order.
     */
    public static void sortList(List<Server> servers, boolean isAlphabeticalSort) {
        if (isAlphabeticalSort)
            Collections.sort(servers, new Comparator<Server>() {
                @Override
                public int compare(Server p1, Server p2) {
                    return p1.getName().compareTo(p2.getName());
                }
            });
    }

    public static boolean isTV(Activity activity) {
        UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        // Returns false when the UI mode service is unavailable, and true only in television mode.
        return null != uiModeManager && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * listener runs only after the user confirms and the device is connected. It receives the
     * clicked Yes view.
     */
    public static void logout(Activity activity, View.OnClickListener listener) {
        SessionManager sessionManager = new SessionManager(activity);

        final Dialog logoutDialog = new Dialog(activity);
        logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        logoutDialog.setContentView(R.layout.dialogs_exit);
        logoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        logoutDialog.setCancelable(true);

        logoutDialog.show();

        TextView tvYes = logoutDialog.findViewById(R.id.tvYes);
        TextView tvNo = logoutDialog.findViewById(R.id.tvNo);

        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
                // The saved login email and password are cleared before the network check, so they
                // are gone even when the logout cannot go on offline.
                sessionManager.setUserEmailLogin(null);
                sessionManager.setUserPasswordLogin(null);
                boolean connected = Connectivity.isConnected(activity);

                if (connected) {

                    listener.onClick(v);
                } else {
                    // Offline, the dialog still closes, but only a toast is shown.
                    Toast.makeText(activity, "No Network!", Toast.LENGTH_LONG).show();
                }

            }
        });

        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
            }
        });
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
                NetworkInterface intf = niEnum.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Strips trailing '\n' characters one at a time. Example: "ok\n\n" becomes "ok". text must
     * contain a character that is not part of the trailing newlines, because charAt reads the last
     * index on every pass.
     */
    public static CharSequence noTrailingWhiteLines(CharSequence text) {
        while (text.charAt(text.length() - 1) == '\n') {
            text = text.subSequence(0, text.length() - 1);
        }
        return text;
    }

    public static void showPushNotification(Context context, String title, String text) {
        // Uses channel id "com.valtavo.iprovpn" without creating it here; on API 26+ it shows only
        // once that channel exists, for example after showPushNotificationDisconnect().
        Notification notification = new NotificationCompat.Builder(context, AppConstant.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.tunnel_icon).build();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A random id makes each call add a new notification instead of replacing an earlier one.
        mNotificationManager.notify(Random.Default.nextInt(), notification);


    }


    /**
     * Works like showPushNotificationDisconnect, but uses channel "com.valtavo.iprovpn2" and id
     * 101, so the two kinds never replace each other.
     */
    public static void showPushNotificationDisconnect2(Context context, String title, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.valtavo.iprovpn2";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.tunnel_icon)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            notification = builder.build();


            // The channel is created before notify, because on API 26 and later a notification is
            // shown only on an existing channel.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "New Channel2", NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            // Channels do not exist below API 26, so the builder sets none.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.tunnel_icon)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            notification = builder.build();


        }

        // With the fixed id 101, a later call replaces the notification still shown from an
        // earlier one.
        notificationManager.notify(101, notification);
    }

    public static void showPushNotificationDisconnect(Context context, String title, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.valtavo.iprovpn";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.tunnel_icon)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            notification = builder.build();


            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "New Channel", NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.tunnel_icon)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            notification = builder.build();


        }

        // With the fixed id 100, repeated calls update one notification. setAutoCancel removes it
        // when the user taps it.
        notificationManager.notify(100, notification);
    }

}
