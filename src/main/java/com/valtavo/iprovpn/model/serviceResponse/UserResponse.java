/*
 * Gson maps each key named in @SerializedName onto its field, with the list under the servers key
 * landing in serverList; the fields are read back only through getters.
 */
package com.valtavo.iprovpn.model.serviceResponse;

import com.google.gson.annotations.SerializedName;
import com.valtavo.iprovpn.model.Product;
import com.valtavo.iprovpn.model.Server;
import com.valtavo.iprovpn.model.Userinfo;

import java.util.List;

/**
 * Reply of authenticate: error 0 means logged in, with the user, token, subscription state, the
 * servers and the subscribed product.
 */
public class UserResponse {

    /**
     * This is a primitive int, unlike the boxed error in the other replies, so a reply without
     * this key reads as 0, the success value.
     */
    @SerializedName("error")
    private int error;

    @SerializedName("message")
    private String message;

    @SerializedName("userinfo")
    private Userinfo userinfo;

    @SerializedName("token")
    private String token;

    /**
     * A reply without this key leaves false.
     */
    @SerializedName("subscription")
    private boolean subscription;

    @SerializedName("servers")
    private List<Server> serverList;

    @SerializedName("product")
    private Product product;

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public Userinfo getUserinfo() {
        return userinfo;
    }

    public String getToken() {
        return token;
    }

    public boolean getSubscription() {
        return subscription;
    }

    public List<Server> getServerList() {
        return serverList;
    }

    public Product getProduct() {
        return product;
    }
}
