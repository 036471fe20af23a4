// Stand-in for Play Billing's com.android.billingclient.api.SkuDetailsResponseListener (library not served here).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
