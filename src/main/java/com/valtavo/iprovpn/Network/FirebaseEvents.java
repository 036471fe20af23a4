/*
 * Sends Firebase Analytics events under fixed names, each built from a fresh Bundle of string
 * parameters supplied by the caller. The event names and bundle keys are literals, so reports
 * depend on these exact spellings.
 */
package com.valtavo.iprovpn.Network;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEvents {


    /**
     * Only the device string is attached, and a null value is stored in the Bundle as null.
     */
    public static void splash_event(FirebaseAnalytics firebaseAnalytics, String device) {
        Bundle bundle = new Bundle();
        bundle.putString("device", device);
        firebaseAnalytics.logEvent("Splash_Screen_Viewed", bundle);
    }

    public static void login_event(FirebaseAnalytics firebaseAnalytics, String user_email, String device) {
        Bundle bundle = new Bundle();
        bundle.putString("user_email", user_email);
        bundle.putString("device", device);
        firebaseAnalytics.logEvent("Login_User", bundle);
    }

    public static void signup_event(FirebaseAnalytics firebaseAnalytics, String user_email, String user_name) {
        Bundle bundle = new Bundle();
        bundle.putString("user_email", user_email);
        bundle.putString("user_name", user_name);
        firebaseAnalytics.logEvent("Signup_User", bundle);
    }



    /**
     * Only the email is sent here, with no device key.
     */
    public static void home_screen(FirebaseAnalytics firebaseAnalytics,String user_email) {

        Bundle bundle = new Bundle();
        bundle.putString("user_email", user_email);
        firebaseAnalytics.logEvent("HomeScreen_Viewed",bundle);

    }


    /**
     * The Subscription_status argument is stored under the lowercase key subscription_status,
     * matching the other keys.
     */
    public static void select_server(FirebaseAnalytics firebaseAnalytics,String server_id,String user_email,String server_name,String Subscription_status) {
        Bundle bundle = new Bundle();
        bundle.putString("server_id", server_id);
        bundle.putString("user_email",user_email);
        bundle.putString("server_name",server_name);
        bundle.putString("subscription_status",Subscription_status);
        firebaseAnalytics.logEvent("Server_Selected", bundle);

    }

    /**
     * Carries the same server and user keys as select_server but no subscription status, under the
     * event name Connect_Button_Clicked.
     */
    public static void server_connect(FirebaseAnalytics firebaseAnalytics,String server_id,String user_email,String server_name) {

        Bundle bundle = new Bundle();
        bundle.putString("server_id", server_id);
        bundle.putString("user_email",user_email);
        bundle.putString("server_name",server_name);
        firebaseAnalytics.logEvent("Connect_Button_Clicked",bundle);
    }

}
