// Stand-in for Play Billing's com.android.billingclient.api.Purchase (library not served here).
// Keeps the library's own field names, since the app reads a Purchase through Gson:
// zza = the purchase JSON as the store sent it, zzb = its signature, zzc = that JSON parsed
// (Gson writes it as {"nameValuePairs":{...}}).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String zza;
    private final String zzb;
    private final JSONObject zzc;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        zza = jsonPurchaseInfo;
        zzb = signature;
        zzc = new JSONObject(jsonPurchaseInfo);
    }

    public int getPurchaseState() {
        return zzc.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return zzc.optString("token", zzc.optString("purchaseToken"));
    }

    public boolean isAcknowledged() {
        return zzc.optBoolean("acknowledged", true);
    }

    String productId() {
        return zzc.optString("productId");
    }

    /** The same purchase as the store reports it once acknowledged. */
    Purchase acknowledged() {
        try {
            return new Purchase(new JSONObject(zza).put("acknowledged", true).toString(), zzb);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
