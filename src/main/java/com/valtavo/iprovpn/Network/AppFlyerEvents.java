/*
 * Wraps AppsFlyer event logging. Each method packs its arguments into a fresh HashMap and sends it
 * with the given event name through the AppsFlyerLib singleton. The first value argument is stored
 * as both key and value, so the caller's label string becomes the parameter name, while the
 * remaining values go under fixed key names.
 */
package com.valtavo.iprovpn.Network;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppFlyerEvents {

    public static void splash_event(Context context,String af_event, String Splash_Screen_visit) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // Key equals value: passing "home" sends {"home": "home"}, and a null argument becomes the
        // map's single null key.
        eventValue.put(Splash_Screen_visit,Splash_Screen_visit);
        AppsFlyerLib.getInstance().logEvent(context, af_event, eventValue);
    }

    public static void sub_activity_open(Context context,String af_event, String sub_activity) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(sub_activity,sub_activity);
        AppsFlyerLib.getInstance().logEvent(context, af_event, eventValue);
    }

    /**
     * The price goes as a string, not a number. Because the first key comes from the caller, a
     * product id equal to a fixed key such as "af_price" is overwritten by the later put.
     */
    public static void sub_purchased(Context context,String af_event, String sub_product_id,String af_price,String af_order_id,String af_customer_user_id,String Package_id) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(sub_product_id,sub_product_id);
        eventValue.put("af_price",af_price);
        eventValue.put("af_order_id",af_order_id);
        eventValue.put("af_customer_user_id",af_customer_user_id);
        eventValue.put("Package_id",Package_id);
        AppsFlyerLib.getInstance().logEvent(context, af_event, eventValue);
    }

    /**
     * The chosen country string is both key and value, while server name and IP address use fixed
     * keys.
     */
    public static void server_connected(Context context,String af_event, String Country_selected,String Server_Name,String Ip_Address) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(Country_selected,Country_selected);
        eventValue.put("Server_Name",Server_Name);
        eventValue.put("Ip_Address",Ip_Address);
        AppsFlyerLib.getInstance().logEvent(context, af_event, eventValue);
    }

    public static void sign_up(Context context,String af_event, String signup,String User_Email,String User_Name,String Via) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(signup,signup);
        eventValue.put("User_Email",User_Email);
        eventValue.put("User_Name",User_Name);
        eventValue.put("Via",Via);
        AppsFlyerLib.getInstance().logEvent(context, af_event, eventValue);
    }


    public static void logout(Context context,String af_event, String logout) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(logout,logout);
        AppsFlyerLib.getInstance().logEvent(context, af_event, eventValue);
    }


    /**
     * Same one-entry shape as logout and splash_event; only the event name and label differ.
     */
    public static void refer_frnd(Context context,String af_event, String Refer) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(Refer,Refer);
        AppsFlyerLib.getInstance().logEvent(context, af_event, eventValue);
    }

    public static void server_screen(Context context,String af_event, String server_screen) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(server_screen,server_screen);
        AppsFlyerLib.getInstance().logEvent(context, af_event, eventValue);
    }

    /**
     * Protocol_name starts with a capital P here; keys are case-sensitive, so readers of the event
     * must use that exact spelling.
     */
    public static void protocol_screen(Context context,String af_event, String protocol_screen,String protocol_name) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(protocol_screen,protocol_screen);
        eventValue.put("Protocol_name",protocol_name);
        AppsFlyerLib.getInstance().logEvent(context, af_event, eventValue);
    }

}
