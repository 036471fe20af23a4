package com.valtavo.iprovpn.model.subscription;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of api/subscription/cancel. Callers turn it back into JSON and read
 * response.data.is_active_subscription, so response is kept whole.
 */
public class CheckSubscriptionModel {

    /**
     * The whole tree is kept, and it is null when the reply has no response field.
     */
    @SerializedName("response")
    private JsonObject response;
}
