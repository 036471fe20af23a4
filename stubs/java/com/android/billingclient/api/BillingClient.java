// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (library not served here).
// The store is reachable: startConnection answers OK. Product queries are answered, as the store
// does, only for the asked ids that the store holds: the products a test set through
// setTestProducts, in the order it set them. No purchase exists and a purchase flow ends
// USER_CANCELED, unless a test set one through setTestPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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

    private static final Map<String, SkuDetails> testProducts = new LinkedHashMap<>();
    private static Purchase testPurchase;

    /** Test hook: the store's details for these products; no argument clears them. */
    public static synchronized void setTestProducts(SkuDetails... details) {
        testProducts.clear();
        for (SkuDetails d : details) testProducts.put(d.getSku(), d);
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

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails d : testProducts.values()) {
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
            if (p != null) {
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
