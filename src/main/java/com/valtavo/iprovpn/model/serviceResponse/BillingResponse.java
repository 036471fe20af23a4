package com.valtavo.iprovpn.model.serviceResponse;

import com.google.gson.annotations.SerializedName;
import com.valtavo.iprovpn.model.Product;

/**
 * Reply of create-order: error 0 means the order was taken; subscription and product are the
 * user's new state.
 */
public class BillingResponse {

    /**
     * This is boxed, so it is null when the reply omits error. Check for null before comparing it
     * with 0.
     */
    @SerializedName("error")
    private Integer error;

    @SerializedName("message")
    private String message;

    /**
     * A primitive field, so an absent subscription reads as false.
     */
    @SerializedName("subscription")
    private boolean subscription;

    /**
     * This is null when the reply has no product object.
     */
    @SerializedName("product")
    private Product product;

    public Integer getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public boolean getSubscription() {
        return subscription;
    }

    public Product getProduct() {
        return product;
    }
}
