/*
 * Gson fills the four fields from their JSON keys, and they are read only through the getters.
 */
package com.valtavo.iprovpn.model;

import com.google.gson.annotations.SerializedName;

/**
 * The device's public address as utilities/ip reports it; error 0 means success.
 */
public class IpInfo {

    /**
     * This field is boxed, so a reply without an error key leaves null rather than 0.
     */
    @SerializedName("error")
    private Integer error;

    @SerializedName("message")
    private String message;

    @SerializedName("ip")
    private String ipAddress;

    @SerializedName("country")
    private String country;

    public Integer getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getCountry() {
        return country;
    }
}
