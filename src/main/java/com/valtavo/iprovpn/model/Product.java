package com.valtavo.iprovpn.model;

import com.google.gson.annotations.SerializedName;

/**
 * The subscribed plan; multilogins is how many logins it allows at once.
 */
public class Product {

    @SerializedName("product_name")
    private String productName;

    /**
     * It is held as a string, as the reply sends it, so any count must be parsed from it.
     */
    @SerializedName("multilogins")
    private String multilogins;

    public String getProductName() {
        return productName;
    }

    public String getMultilogins() {
        return multilogins;
    }
}
