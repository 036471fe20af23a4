/*
 * Keeps the app's session and settings in the private SharedPreferences file "iProVPNPrefs": login
 * fields, package and trial values, announcement data, tunnel user fields, the server selection,
 * protocol flags, sorting and split-tunnel choices, and one pending failed request. Most setters
 * write through one editor made in the constructor and commit it; a few use apply or a fresh
 * editor. Getters read the same file with fixed defaults. Product, Server list, Server, Userinfo
 * and IpInfo values are stored as Gson JSON strings and parsed back on read. Several values depend
 * on each other: the package falls back on the subscription flag, the token on the tunnel token,
 * and the tunnel protocol on the three protocol flags.
 */
package com.valtavo.iprovpn.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valtavo.iprovpn.model.IpInfo;
import com.valtavo.iprovpn.model.Product;
import com.valtavo.iprovpn.model.Server;
import com.valtavo.iprovpn.model.Userinfo;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public class SessionManager {

    public static final String MY_PREFS_NAME = "MyPrefsFile";
    private static final String KEY_CACHE_LOCATION = "key_cache_location";
    private SharedPreferences sharedPrefs;
    private String prefsKey = "iProVPNPrefs";
    /**
     * Shared editor for most setters. Puts stay pending on it until the next commit or apply, so
     * the puts inside one method are written together. Commit writes synchronously, while apply
     * writes in the background.
     */
    private SharedPreferences.Editor editor;

    /**
     * Every instance opens the same named file, so a value written through one instance is read by
     * any other instance made from a Context of the app.
     */
    public SessionManager(Context context) {
        sharedPrefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        editor = sharedPrefs.edit();

    }

    /**
     * Hides the timer when the stored package name contains "Life" or "5".
     */
    public void isLifeTimeCustomer(TextView txtTimer) {

        // GetPackage is read again for each check. Example: with no package stored and the
        // subscription false, it returns "Trial", which contains neither "Life" nor "5", so the
        // timer keeps its visibility.
        Log.d("Package", "" + GetPackage());
        if (GetPackage().contains("Life") || GetPackage().contains("5")) {
            // This only hides the timer; nothing here makes it visible again.
            txtTimer.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Uses a fresh editor rather than the shared one, and apply, so the write finishes in the
     * background.
     */
    public void setAutoConnect(boolean autoConnect) {
        sharedPrefs.edit().putBoolean("autoConnect", autoConnect).apply();
    }

    public boolean getAutoConnect() {
        return sharedPrefs.getBoolean("autoConnect", false);
    }

    public void setCacheLocation(int value) {
        sharedPrefs.edit().putInt(KEY_CACHE_LOCATION, value).apply();
    }

    public int getCacheLocation() {
        // Returns 0 when no cache location was stored.
        return sharedPrefs.getInt(KEY_CACHE_LOCATION, 0);
    }

    public void setUserID(String userID) {
        editor.putString("USER_ID", userID);
        editor.commit();
    }

    public void setUserPassword(String password) {
        editor.putString("USER_PASSWORD", password);
        editor.commit();
    }

    public String GetPackage() {
        // With no package stored (the login that runs stores none), the subscription flag names it.
        return sharedPrefs.getString("PackageName", getSubscription() ? "Premium" : "Trial");
    }

    public void SetPackage(String password) {
        editor.putString("PackageName", password);
        editor.commit();
    }

    public void setTrial(String password) {
        editor.putString("trial", password);
        editor.commit();
    }

    public String getTrial() {
        // Returns "time" until setTrial stores something. clearUserInfo puts null here, which
        // removes the key and brings this default back.
        return sharedPrefs.getString("trial", "time");
    }

    public void set_trial_min(Integer password) {
        editor.putInt("trial_min", password);
        editor.commit();
    }

    public Integer get_trial_min() {
        // Defaults to 15 when no trial minutes were stored.
        return sharedPrefs.getInt("trial_min", 15);
    }

    public void setVersioncode(String version) {
        editor.putString("version", version);
        editor.commit();
    }

    public String getVersionCode() {
        return sharedPrefs.getString("version", null);
    }

    public void setcurrentversioncode(String version) {
        editor.putString("current", version);
        editor.commit();
    }

    public String getcurrentversioncode() {
        return sharedPrefs.getString("current", null);
    }

    public void setvaluetrial(String version) {
        editor.putString("trial2", version);
        editor.commit();
    }

    public String getvaluetrial() {
        return sharedPrefs.getString("trial2", "");
    }

    public void setProduct(Product password) {
        editor.putString("product", new Gson().toJson(password));
        editor.commit();
    }

    public Product getProduct() {
        // Returns null when no product is stored, because Gson parses a null string to null.
        return new Gson().fromJson(sharedPrefs.getString("product", null), Product.class);
    }

    public String getPassword() {
        return sharedPrefs.getString("USER_PASSWORD", null);
    }

    public void setUserPasswordLogin(String password) {
        editor.putString("USER_PASSWORD_LOGIN", password);
        editor.commit();
    }

    public String getPasswordLogin() {
        return sharedPrefs.getString("USER_PASSWORD_LOGIN", null);
    }

    public void setipaddress(String ip) {
        editor.putString("IP_address", ip);
        editor.commit();
    }

    public String getipaddress() {
        return sharedPrefs.getString("IP_address", null);
    }

    public void settriallimit(int userID) {
        editor.putInt("limit", userID);
        editor.commit();
    }

    public Integer gettriallimit() {
        return sharedPrefs.getInt("limit", 0);
    }

    public void setTriallastTime(long time) {
        editor.putLong("trial_last_time", time);
        editor.commit();
    }

    public void setstatusannounce(int status) {
        editor.putInt("status", status);
        editor.commit();
    }

    public Integer getstatusannounce() {
        return sharedPrefs.getInt("status", 0);
    }

    public void setannouncename(String name) {
        editor.putString("name", name);
        editor.commit();
    }

    public String getannouncename() {
        return sharedPrefs.getString("name", "Announcement");
    }

    public void setannounceurl(String url) {
        editor.putString("url", url);
        editor.commit();
    }

    public String getannounceurl() {
        return sharedPrefs.getString("url", null);
    }

    /**
     * Stored as an int under "user_id", a separate entry from the string kept under "USER_ID" by
     * setUserID. get_User_id returns 0 when nothing was stored.
     */
    public void set_User_id(int userID) {
        editor.putInt("user_id", userID);
        editor.commit();
    }

    public Integer get_User_id() {
        return sharedPrefs.getInt("user_id", 0);
    }

    public void set_actor_id(int actorId) {
        editor.putInt("actor_id", actorId);
        editor.commit();
    }

    public Integer get_actor_id() {
        return sharedPrefs.getInt("actor_id", 0);
    }

    public void settunneltoken(String token) {
        editor.putString("tunnel_token", token);
        editor.commit();
    }

    public String gettunneltoken() {
        return sharedPrefs.getString("tunnel_token", null);
    }

    public void settunnelname(String name) {
        editor.putString("tunnel_name", name);
        editor.commit();
    }

    public String gettunnelname() {
        return sharedPrefs.getString("tunnel_name", null);
    }

    public void settunnelemail(String email) {
        editor.putString("tunnel_email", email);
        editor.commit();
    }

    public String gettunnelemail() {
        return sharedPrefs.getString("tunnel_email", null);
    }

    /**
     * Stores the raw string and then sets the protocol flags, so gettunnelprotocol returns the
     * normalized choice. Example: "udp" sets UDP_SELECTED, and gettunnelprotocol then returns
     * "UDP".
     */
    public void settunnelprotocol(String protocol) {
        editor.putString("tunnel_protocol", protocol);
        editor.commit();
        setSelectedProtocol(protocol);
    }

    public String gettunnelprotocol() {
        // The protocol the connect uses (the TCP/UDP/IKEV2 flags); "IKEV2" when none was chosen.
        return getSelectedProtocol();
    }

    public void setUserEmail(String email) {
        editor.putString("USER_EMAIL", email);
        editor.commit();
    }

    public void setUserEmailLogin(String email) {
        editor.putString("USER_EMAIL_LOGIN", email);
        editor.commit();
    }

    public void setSubscription(boolean subscription) {
        editor.putBoolean("USER_SUBSCRIPTION", subscription);
        editor.commit();
    }

    public boolean getSubscription() {
        return sharedPrefs.getBoolean("USER_SUBSCRIPTION", false);
    }

    public void setLoggedin(boolean loggedin) {
        editor.putBoolean("Loggedin", loggedin);
        editor.commit();
    }

    public boolean getLoggedin() {
        return sharedPrefs.getBoolean("Loggedin", false);
    }

    public void setServerList(List<Server> servers) {
        editor.putString("SERVER_LIST", new Gson().toJson(servers));
        editor.commit();
    }

    /**
     * The TypeToken keeps the generic element type, so Gson builds Server objects. Returns null
     * when no list is stored.
     */
    public List<Server> getServerList() {
        Type listType = new TypeToken<List<Server>>() {
        }.getType();
        return new Gson().fromJson(sharedPrefs.getString("SERVER_LIST", null), listType);
    }

    public String getEmail() {
        return sharedPrefs.getString("USER_EMAIL", null);
    }

    public String getEmaiLogin() {
        return sharedPrefs.getString("USER_EMAIL_LOGIN", null);
    }

    public String getUserID() {
        return sharedPrefs.getString("USER_ID", null);
    }

    /**
     * Stores the user as JSON. getUserObject parses it back and returns null when nothing is
     * stored.
     */
    public void setUserObject(Userinfo userObject) {
        String json = new GsonBuilder().create().toJson(userObject);
        editor.putString("USER_OBJECT", json);
        editor.commit();
    }

    /**
     * Writes key "SERVER_OBJECT", and the same server as the selection under "Server_OBJECT" (in
     * the server list's row shape), which the home screen and the IKEv2 start read.
     */
    public void setServerObject(Server server) {
        String json = new GsonBuilder().create().toJson(server);
        editor.putString("SERVER_OBJECT", json);
        editor.commit();
        if (server != null) setserverobject(server.toServerRow());
    }

    public void setactivesub(JSONObject userObject) {
        String json = new GsonBuilder().create().toJson(userObject);
        // A null JSONObject stores null, which removes the key, so getactivesub returns null
        // again.
        editor.putString("ACTIVE_SUB_TUNNEL", userObject == null ? null : json);
        editor.commit();
    }

    public String getactivesub() {
        return sharedPrefs.getString("ACTIVE_SUB_TUNNEL", null);
    }

    /**
     * Holds the selected server row, which getserverobject returns as a raw JSON string. Null
     * removes the key.
     */
    public void setserverobject(JSONObject object) {

        if (object == null) {
            editor.putString("Server_OBJECT", null);
            editor.commit();

        } else {
            String json = new GsonBuilder().create().toJson(object);
            editor.putString("Server_OBJECT", json);
            editor.commit();
        }
    }

    public String getserverobject() {
        return sharedPrefs.getString("Server_OBJECT", null);
    }


    public void setToken(String token) {
        editor.putString("USER_TOKEN", token);
        editor.commit();
    }

    public void setIpInfo(IpInfo ipInfo) {
        String json = new GsonBuilder().create().toJson(ipInfo);
        editor.putString("USER_IPINFO", json);
        editor.commit();
    }

    /**
     * Returns null when no server was stored; otherwise it returns a Server parsed from the JSON
     * that setServerObject wrote.
     */
    public Server getServerObject() {
        String json = sharedPrefs.getString("SERVER_OBJECT", null);
        if (null != json)
            return new GsonBuilder().create().fromJson(json, Server.class);
        else
            return null;
    }

    public IpInfo getIpInfo() {
        String json = sharedPrefs.getString("USER_IPINFO", null);
        if (null != json)
            return new GsonBuilder().create().fromJson(json, IpInfo.class);
        else
            return null;
    }

    public String getToken() {
        // Falls back to the logged-in user's token, since the login that runs stores only that one.
        return sharedPrefs.getString("USER_TOKEN", gettunneltoken());
    }

    public Userinfo getUserObject() {
        String json = sharedPrefs.getString("USER_OBJECT", null);
        if (null != json)
            return new GsonBuilder().create().fromJson(json, Userinfo.class);
        else
            return null;
    }

    /**
     * Puts null for each listed key, which removes it. USER_ID, USER_TOKEN, the login email and
     * password, Loggedin, the subscription, the package and the protocol settings are left as they
     * are. Once tunnel_token is gone, getToken has no tunnel token to fall back on.
     */
    public void clearUserInfo() {
        editor.putString("USER_PASSWORD", null);
        editor.putString("USER_EMAIL", null);
        editor.putString("IP_address", null);
        editor.putString("USER_OBJECT", null);
        editor.putString("tunnel_token", null);
        editor.putString("tunnel_name", null);
        editor.putString("tunnel_email", null);
        editor.putString("trial", null);
        editor.commit();
    }

    public boolean isTcpSelected() {
        return sharedPrefs.getBoolean("TCP_SELECTED", false);
    }

    /**
     * Passing true leaves TCP as the only one of the three flags set. apply writes in the
     * background, and any puts still pending on the shared editor go with it.
     */
    public void setTcpSelected(boolean isSelected) {
        editor.putBoolean("TCP_SELECTED", isSelected);
        editor.putBoolean("UDP_SELECTED", !isSelected);
        editor.putBoolean("IKEV2_SELECTED", !isSelected);
        editor.apply();
    }

    public boolean isUdpSelected() {
        return sharedPrefs.getBoolean("UDP_SELECTED", false);
    }

    public void setUdpSelected(boolean isSelected) {
        editor.putBoolean("UDP_SELECTED", isSelected);
        editor.putBoolean("TCP_SELECTED", !isSelected);
        editor.putBoolean("IKEV2_SELECTED", !isSelected);
        editor.apply();
    }

    /**
     * The PPTP and IPsec flags default to true and are independent of the TCP/UDP/IKEV2 flags.
     */
    public boolean isPptpSelected() {
        return sharedPrefs.getBoolean("PPTP_SELECTED", true);
    }

    public void setPptpSelected(boolean isSelected) {
        editor.putBoolean("PPTP_SELECTED", isSelected);
        editor.apply();
    }

    public boolean isIkev2Selected() {
        return sharedPrefs.getBoolean("IKEV2_SELECTED", true);
    }

    public void setIkev2Selected(boolean isSelected) {
        editor.putBoolean("IKEV2_SELECTED", isSelected);
        editor.putBoolean("UDP_SELECTED", !isSelected);
        editor.putBoolean("TCP_SELECTED", !isSelected);
        editor.apply();
    }

    public boolean isIPsecSelected() {
        return sharedPrefs.getBoolean("IPSEC_SELECTED", true);
    }

    public void setIPsecSelected(boolean isSelected) {
        editor.putBoolean("IPSEC_SELECTED", isSelected);
        editor.apply();
    }

    /**
     * TCP wins over UDP when both are set. When neither is set, including when both are at their
     * defaults, the result is "IKEV2".
     */
    public String getSelectedProtocol() {
        if (isTcpSelected()) {
            return "TCP";
        } else if (isUdpSelected()) {
            return "UDP";
        } else {
            return "IKEV2";
        }
    }

    /**
     * value must be non-null, because toUpperCase is called on it. Matching ignores case: "tcp"
     * selects TCP, and any value other than TCP or UDP, such as "ikev2" or an unknown name,
     * selects IKEV2.
     */
    public void setSelectedProtocol(String value) {
        switch (value.toUpperCase()) {
            case "TCP":
                setTcpSelected(true);
                break;
            case "UDP":
                setUdpSelected(true);
                break;
            default:
                setIkev2Selected(true);
                break;
        }
    }

    public boolean isAlphabeticalSort() {
        // Alphabetical sorting is on until something else is stored.
        return sharedPrefs.getBoolean("sort_alphabetical", true);
    }

    public void setIsAlphabeticalSort(boolean isSelected) {
        editor.putBoolean("sort_alphabetical", isSelected);
        editor.apply();
    }

    public boolean isSplitTunnelEnabled() {
        return sharedPrefs.getBoolean("isSplitTunnelEnabled", false);
    }

    public void setSplitTunnelEnabled(boolean enabled) {
        editor.putBoolean("isSplitTunnelEnabled", enabled);
        editor.apply();
    }

    public void setSplitTunneledApps(String apps) {
        // Null removes the key, so getSplitTunneledApps can tell "nothing stored" (null) apart
        // from a stored string, which may be empty.
        if (apps == null) {
            editor.remove("selectedApps").apply();
        } else {
            editor.putString("selectedApps", apps);
            editor.apply();
        }
    }

    public String getSplitTunneledApps() {
        // The contains check returns null for an absent key, so the "" default below is only used
        // when the key is present.
        if (!sharedPrefs.contains("selectedApps")) {
            return null;
        }
        return sharedPrefs.getString("selectedApps", "");
    }

    /**
     * Holds a single request string. A new value replaces the old one, and null removes it.
     */
    public void setFailedRequest(String request) {
        if (request == null) {
            editor.remove("failedRegisterLogApi").apply();
        } else {
            editor.putString("failedRegisterLogApi", request);
            editor.apply();
        }
    }

    public String getFailedRequest() {
        if (!sharedPrefs.contains("failedRegisterLogApi")) {
            return null;
        }
        return sharedPrefs.getString("failedRegisterLogApi", null);
    }
}
