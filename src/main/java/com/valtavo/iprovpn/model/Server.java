package com.valtavo.iprovpn.model;

import com.google.gson.annotations.SerializedName;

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

    @SerializedName("is_favourited")
    private boolean isFavourited;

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
