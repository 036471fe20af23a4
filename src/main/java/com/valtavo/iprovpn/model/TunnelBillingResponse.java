package com.valtavo.iprovpn.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of api/getPackage. Callers turn it back into JSON and read response.data[] (package_id,
 * sale_price, regular_price, best_selling, duration_type, description, package_data{...}) by key,
 * so response is kept whole.
 */
public class TunnelBillingResponse {

    /**
     * The keys inside the tree are not checked here, so a missing one shows up only where callers
     * read it.
     */
    @SerializedName("response")
    private JsonObject response;
}
