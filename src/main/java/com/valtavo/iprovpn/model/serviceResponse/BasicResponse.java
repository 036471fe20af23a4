package com.valtavo.iprovpn.model.serviceResponse;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Plain reply: error 0 means success, message says what happened. toString() gives the JSON,
 * which callers parse again.
 */
public class BasicResponse {

    /**
     * This is boxed, so it is null when the field is absent.
     */
    @SerializedName("error")
    private Integer error;

    @SerializedName("message")
    private String message;

    public Integer getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // A new Gson is made on each call, and by Gson's default null fields are left out of the
        // JSON.
        return new Gson().toJson(this);
    }
}
