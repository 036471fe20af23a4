/*
 * After the billing client finishes setup, queries the user's subscription purchases and passes
 * HomeActivity.check_subs either a value read from the first purchase or an empty string when
 * there are none. Nothing is reported if setup or the query fails, and a disconnect is ignored.
 */
package com.valtavo.iprovpn.ui.activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import org.json.JSONArray

class HomeSubscriptionListener internal constructor(
    private val finalBillingClient: BillingClient,
    private val activity: HomeActivity
) :
    BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val params2 = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build()
            // The callback serializes the purchase list with Gson and reads the "zza" key of the
            // first entry. Only index 0 is used even when there are several purchases, and a
            // missing key makes getString throw.
            finalBillingClient.queryPurchasesAsync(params2) { billingResult, list ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (list.size > 0) {
                        val json: String = Gson().toJson(list)
                        val jso = JSONArray(json)
                        val subs_id = jso.getJSONObject(0)
                            .getString("zza")
                        activity.check_subs(subs_id)
                    } else {
                        activity.check_subs("")
                    }
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
    }
}
