package com.valtavo.iprovpn.model;

import com.google.gson.annotations.SerializedName;

/**
 * The logged-in user as the login response returns it and the session stores it.
 */
public class Userinfo {

    /**
     * There are no accessors, so these fields are reached only through Gson reflection.
     */
    @SerializedName("firstname")
    private String firstname;

    @SerializedName("lastname")
    private String lastname;

    @SerializedName("email")
    private String email;
}
