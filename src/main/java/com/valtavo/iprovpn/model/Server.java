package com.valtavo.iprovpn.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VPN server as the server-list endpoints return it and as the session stores it with Gson.
 * protocol is "TCP", "UDP" or "IKEV2"; flag is the flag image URL.
 */
public class Server {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("flag")
    private String flag;

    @SerializedName("country")
    private String country;

    @SerializedName("ip")
    private String ip;

    @SerializedName("protocol")
    private String protocol;

    /**
     * A primitive field, so an absent is_favourited reads as false.
     */
    @SerializedName("is_favourited")
    private boolean isFavourited;

    @SerializedName("continent")
    private String continent;

    @SerializedName("dns")
    private String dns;

    @SerializedName("ipsec")
    private String ipsec;

    @SerializedName("iso")
    private String iso;

    @SerializedName("lg")
    private String lg;

    @SerializedName("lt")
    private String lt;

    @SerializedName("port")
    private String port;

    /**
     * An absent is_trial reads as false, which makes the server premium in toServerRow().
     */
    @SerializedName("is_trial")
    private boolean isTrial;

    /** This server as a row of the server list (api/servers), the shape of the stored selection. */
    public JSONObject toServerRow() {
        try {
            // flag_icon keeps only the part after the last '/', so "a/b/de.png" becomes "de.png",
            // and a flag without a slash stays whole. is_premium is the inverse of isTrial. A null
            // value makes put() drop that key.
            return new JSONObject().put("id", id).put("name", name).put("country", country).put("region", continent)
                    .put("dns", dns).put("flag_icon", flag == null ? null : flag.substring(flag.lastIndexOf('/') + 1))
                    .put("ip_address", ip).put("ipsec", ipsec).put("iso_code", iso).put("longitude", lg)
                    .put("latitude", lt).put("port", port).put("is_premium", isTrial ? 0 : 1);
        } catch (JSONException e) {
            // put() throws only for a null name or a non-finite number, and these string and int
            // values give neither, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFlag() {
        return flag;
    }

    public String getCountry() {
        return country;
    }

    public String getIp() {
        return ip;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean getIsFavourited() {
        return isFavourited;
    }

    public void setIsFavourited(boolean isFavourited) {
        this.isFavourited = isFavourited;
    }
}
