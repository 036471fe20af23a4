package com.valtavo.iprovpn.model.ServerResponse;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of api/user/serverLogStore; callers only turn it back into JSON, so response is kept
 * whole.
 */
public class ServerResponse {

    /**
     * This is the whole Gson tree, and it is null when the reply has no response field.
     */
    @SerializedName("response")
    private JsonObject response;
}
