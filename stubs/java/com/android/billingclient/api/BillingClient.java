// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (library not served here).
// The store is reachable: startConnection answers OK. Product queries are answered, as the store
// does, only for the asked ids that the store holds: its own catalogue (CATALOGUE below, the app's
// subscriptions in product-id order), or the products a test set through setTestProducts, in the
// order it set them. No purchase exists and a purchase flow ends USER_CANCELED, unless a test set
// one through setTestPurchase and the flow is for that purchase's product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    /** The store's own catalogue: product id, subscription period, price. */
    private static final String[][] CATALOGUE = {
            {"com.tunnelghost.submonthly", "P1M", "$9.99"},
            {"com.tunnelghost.subweekly", "P1W", "$2.99"},
            {"com.tunnelghost.subyearly", "P1Y", "$59.99"},
    };

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static Purchase testPurchase;

    static {
        setTestProducts();
    }

    /** Test hook: the store's details for these products; no argument puts the catalogue back. */
    public static synchronized void setTestProducts(SkuDetails... details) {
        products.clear();
        for (SkuDetails d : details) products.put(d.getSku(), d);
        if (details.length > 0) return;
        try {
            for (String[] c : CATALOGUE) {
                products.put(c[0], new SkuDetails(new JSONObject().put("productId", c[0]).put("type", SkuType.SUBS)
                        .put("title", c[0]).put("price", c[2]).put("subscriptionPeriod", c[1]).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: the purchase the store holds and a purchase flow returns; null clears it. */
    public static synchronized void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The library's build throws without a listener or without enablePendingPurchases; this
         * one builds either way.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike the library, which answers SERVICE_DISCONNECTED before setup finishes, queries and
     * flows here answer OK whether or not startConnection ran.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails d : products.values()) {
                if (params.getSkusList().contains(d.getSku())) list.add(d);
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        Purchase p = currentPurchase();
        List<Purchase> list = p == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(p));
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase p = currentPurchase();
        main.post(() -> {
            if (p != null && params.skuDetails != null && p.productId().equals(params.skuDetails.getSku())) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), new ArrayList<>(Collections.singletonList(p)));
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            if (testPurchase != null && testPurchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                testPurchase = testPurchase.acknowledged();
                code = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(code);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    private static synchronized Purchase currentPurchase() {
        return testPurchase;
    }
}
