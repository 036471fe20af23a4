/*
 * Runs the subscription screen: it loads the package catalogue from the app server, asks Google
 * Play Billing for the matching subscription SKUs, lists them, and starts a purchase for the
 * chosen one. Control moves through a fixed chain of asynchronous callbacks: getPackages, then
 * setupBillingClient, onLoadProductsClicked and initProductList, and after a purchase
 * onPurchasesUpdated, parseDataAndMakeApiCall and purchased_package, which stores the receipt on
 * the server and updates SessionManager. The server's package array, the SKU list and the adapter
 * rows are matched by position, so a tapped row's index goes straight into skuDetailsList.
 * billingClient is assigned only once the package response arrives, so purchase and acknowledge
 * calls depend on that step having run.
 */
package com.valtavo.iprovpn.ui.activity

import android.app.ProgressDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.valtavo.iprovpn.Network.Api
import com.valtavo.iprovpn.Network.AppFlyerEvents
import com.valtavo.iprovpn.Network.Constants
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.model.TunnelBillingResponse
import com.valtavo.iprovpn.model.serviceResponse.BillingResponse
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils
import com.valtavo.iprovpn.ui.adapter.PackagesAdapter
import com.valtavo.iprovpn.utils.AppConstant
import com.valtavo.iprovpn.utils.DialogsBox
import com.valtavo.iprovpn.utils.SessionManager
import com.valtavo.iprovpn.utils.SnackBarUtils
import java.util.Collections
import java.util.Timer
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BillingActivity : AppCompatActivity(), PurchasesUpdatedListener,
    PackagesAdapter.OnPackageItemClickListener {
    /**
     * Created in onCreate on the main thread; initProductList posts the delayed list setup through
     * it, so that runnable runs where views may be touched.
     */
    var handler: Handler? = null

    private val tag = "ttt" + javaClass.simpleName
    private var packagesAdapter: PackagesAdapter? = null
    private lateinit var sessionManager: SessionManager
    /**
     * Assigned only in setupBillingClient, after the package request answers; onPackageItemClick
     * and acknowledgePurchases read it, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    private var packageList: ArrayList<Package>? = null
    /**
     * SKU details used by the purchase button; after the swap in initProductList its order is the
     * adapter's row order, so a row position indexes it directly.
     */
    private var skuDetailsList: List<SkuDetails>? = null
    /**
     * Holds the same query result, set just before initProductList is called.
     */
    private var skuDetailsList2: List<SkuDetails>? = null
    var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Sale prices of the entries at indices 1, 2 and 3 of the server data, filled in getPackages
     * and passed to PackagesAdapter; they stay empty until that response arrives.
     */
    var week_amount: String = ""
    var month_amount: String = ""
    var year_amount: String = ""
    var minterstitialAd: InterstitialAd? = null
    lateinit var dialogBoxes: DialogsBox
    var timer: Timer? = null
    /**
     * Shown in init and dismissed only inside the delayed runnable of initProductList, so it stays
     * up until the product list is displayed.
     */
    var pd: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_billing)

        handler = Handler()

        // Must run first: it creates sessionManager, dialogBoxes and pd, which the later network
        // and billing callbacks use.
        init()

        // Starts the loading chain; the billing client is created only when this request answers.
        getPackages()
    }


    private fun init() {
        packageList = ArrayList<Package>()
        dialogBoxes = DialogsBox()
        sessionManager = SessionManager(baseContext)

        // Shown at once and dismissed in initProductList once the products are on screen.
        pd = ProgressDialog(this)
        pd!!.setMessage("Please Wait...")
        pd!!.show()


        findViewById<ImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }


        var id = sessionManager.get_actor_id()

        // Reports that the subscription screen was viewed, tagged with the current actor id; the
        // arguments are passed positionally as Constants.User_view takes them.
        Constants.User_view(
            this,
            "user_devices",
            "subscription_screen",
            id,
            "subscription_screen",
            9,
            "Subscription Screen Viewed",
            "",
            ""
        )

        // Locks the orientation to landscape on a television and portrait elsewhere.
        SetOrientation()
    }

    private fun initActionbar() {
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = getString(R.string.upgrade)
    }

    /**
     * Builds the client with this activity as its listener, so every purchase result arrives at
     * onPurchasesUpdated, and enables pending purchases. Product loading starts only when the
     * connection reports OK; any other code, or a later disconnect, is only logged with no retry,
     * and the progress dialog stays up.
     */
    private fun setupBillingClient(arrayList: ArrayList<String>, jsonArray: JSONArray) {
        Log.d(tag, "setupBillingClient")
        val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        }
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(tag, "onBillingSetupFinished")
                    Log.d(tag, "BILLING | startConnection | RESULT OK")

                    onLoadProductsClicked(arrayList, jsonArray)
                } else {
                    Log.d(
                        tag,
                        "BILLING | startConnection | RESULT: " + billingResult.responseCode
                    )
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(tag, "BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }
        })
    }

    /**
     * Queries SUBS-type SKU details for the ids collected from the server. If the client is not
     * ready nothing is queried. An OK result with a non-null list continues to initProductList
     * together with the server package array; an error code or a null list ends here after
     * logging.
     */
    fun onLoadProductsClicked(arrayList: ArrayList<String>, jsonArray: JSONArray) {
        Log.d(tag, "onLoadProductsClicked")
        if (billingClient.isReady) {
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(arrayList)
                .setType(BillingClient.SkuType.SUBS)
                .build()

            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                // Process the result.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(
                        tag,
                        "querySkuDetailsAsync, responseCode: " + billingResult.responseCode
                    )
                    if (skuDetailsList != null) {
                        skuDetailsList2 = skuDetailsList
                        initProductList(skuDetailsList, jsonArray)
                    }
                } else {
                    Log.d(
                        tag,
                        "Can't querySkuDetailsAsync, responseCode: " + billingResult.responseCode
                    )
                }
            }
        } else {
            Log.d(tag, "Billing Client not ready")
        }
    }

    /**
     * Shows the products after an 1800 ms delay on handler, and does nothing for an empty list.
     * The runnable dismisses the progress dialog, logs the subscription-opened event, reorders the
     * SKUs and trims the server array before handing both to PackagesAdapter, so adapter rows, SKU
     * entries and JSON entries line up by position.
     */
    private fun initProductList(skuDetailsList: List<SkuDetails>, jsonArray: JSONArray) {
        Log.d(tag, "initProductList")
        Log.d(tag, "sku list len: " + skuDetailsList.size)
        this.skuDetailsList = skuDetailsList

        var count: Int? = skuDetailsList?.size
        if (count!! > 0) {
            val r = Runnable {
                pd!!.dismiss()
                AppFlyerEvents.sub_activity_open(this, "af_app_subscription_opened", "Subscription Activity Opened")
                // Exchanges entries 0 and 1 in place; this needs a mutable list with at least two
                // SKUs, since Collections.swap throws IndexOutOfBoundsException otherwise.
                Collections.swap(skuDetailsList, 0, 1)
                // Drops the first server entry: four entries [a, b, c, d] leave [b, c, d], the
                // same indices 1 to 3 that getPackages read the week, month and year prices from.
                jsonArray.remove(0)
                packagesAdapter =
                    skuDetailsList?.let { PackagesAdapter(baseContext, it, this, week_amount, month_amount, year_amount, jsonArray) }
                val carouselRecyclerview = findViewById<RecyclerView>(R.id.carouselRecyclerview)
                carouselRecyclerview.layoutManager = GridLayoutManager(this, 1)
                carouselRecyclerview.adapter = packagesAdapter
                packagesAdapter!!.notifyDataSetChanged()
                // Row taps come back to this activity through onPackageItemClick.
                packagesAdapter!!.setOnPackageItemClickListener(this)
            }
            handler!!.postDelayed(r, 1800)
        }
    }

    /**
     * Called by the billing client for each purchase flow result. A non-empty purchase list is
     * sent to the server through parseDataAndMakeApiCall, and acknowledgement then starts without
     * waiting for that request and whatever the response code; acknowledgePurchases itself skips
     * null or empty lists.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        Log.d(tag, "onPurchasesUpdated: " + billingResult.responseCode)

        Log.d(tag, "purchase count: " + (purchases?.size ?: 0))
        if(purchases!=null){
            if(purchases.isNotEmpty()){
                parseDataAndMakeApiCall(purchases)
            }
        }

        acknowledgePurchases(purchases)
    }

    /**
     * Looks only at the first purchase, and only when it is PURCHASED and not yet acknowledged;
     * pending or already acknowledged purchases are left alone. The outcome of the acknowledge
     * call is only logged.
     */
    private fun acknowledgePurchases(purchases: List<Purchase>?) {

        val purchase = purchases?.firstOrNull()
        if (purchase != null && !purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)

            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { billingResult ->

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(
                        tag,
                        "AcknowledgePurchases success, responseCode: " + billingResult.responseCode
                    )

                } else {
                    Log.d(
                        tag,
                        "Can't allowMultiplePurchases, responseCode: " + billingResult.responseCode
                    )
                }
            }
        }

    }

    /**
     * Fills the bottom panel for the tapped package and binds the purchase button to its position.
     * The duration is title-cased, so "weekly" becomes "W" + "eekly" = "Weekly", and a sale_price
     * of 4.99 gives the button text "$ 4.99 For Weekly". Weekly packages get the
     * introductory-payment text; every other duration says the first payment is today.
     */
    override fun onPackageItemClick(position: Int, jsonObject: JSONObject) {
        // Needs a non-empty duration_type, because substring(0, 1) throws on an empty string.
        val sub_type = jsonObject.getString("duration_type").substring(0,1).toUpperCase() + jsonObject.getString("duration_type").substring(1).toLowerCase()
        findViewById<Button>(R.id.purchase_btn).text = "$ "+String.format("%.2f", jsonObject.getDouble("sale_price"))+" For "+sub_type
        findViewById<LinearLayout>(R.id.bottom_details).visibility = View.VISIBLE
        if(jsonObject.getString("duration_type") == "weekly"){
            findViewById<TextView>(R.id.pkg_details).text = "The first payment is 1$ for 3 days. Subscription auto-renew "+sub_type+" until canceled."
        } else{
            findViewById<TextView>(R.id.pkg_details).text = "The first payment is today. Subscription auto-renew "+sub_type+" until canceled."
        }

        // The listener is replaced on every tap, so the button always buys the most recently
        // selected position.
        findViewById<Button>(R.id.purchase_btn).setOnClickListener {

            // Only a logged-in user without a stored subscription reaches the billing flow; a
            // logged-in subscriber gets a toast and a guest gets the login or sign-up dialog.
            if (sessionManager.getLoggedin()) {
                if (sessionManager.getSubscription()) {
                    Toast.makeText(this, "You have already purchased a premium package!", Toast.LENGTH_SHORT).show()
                } else {
                    if (skuDetailsList != null) {
                        if (skuDetailsList!!.isNotEmpty()) {
                            val billingFlowParams =
                                BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList?.get(position)!!)
                                    .build()
                            // The result arrives asynchronously in onPurchasesUpdated.
                            billingClient.launchBillingFlow(this, billingFlowParams)
                        }
                    }

                }
            }
            else{
                // Not cancelable, so it closes only through the cancel icon or by leaving for
                // login or sign-up.
                var dialog = AlertDialog.Builder(this).create()
                var dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sub, null)
                dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setCancelable(false)

                val login_btn = dialogView.findViewById<Button>(R.id.btn_login)
                val sign_up_btn = dialogView.findViewById<Button>(R.id.btn_sign)
                val cancel_btn = dialogView.findViewById<ImageView>(R.id.cancel)

                cancel_btn.setOnClickListener {
                    dialog.dismiss()
                }

                login_btn.setOnClickListener {
                    // This screen finishes before login opens, so it is not left on the back
                    // stack.
                    startActivity(Intent(this, Tunnel_Login_Activity::class.java))
                    this.finish()
                    dialog.dismiss()
                }

                sign_up_btn.setOnClickListener {
                    startActivity(Intent(this, Tuunel_Signup_Activity::class.java))
                    this.finish()
                    dialog.dismiss()
                }
                dialog.setView(dialogView)
                dialog.show()
            }



        }
    }


    /**
     * Reads orderId, productId, packageName and purchaseToken from the first purchase only, then
     * passes productId, orderId and the whole field object to purchased_package. If any field is
     * missing the exception is printed and no receipt reaches the server.
     */
    private fun parseDataAndMakeApiCall(purchases: List<Purchase>) {

        try {
            // Purchase fields are read from the Gson form of the billing library's internal object
            val jsonResponse = Gson().toJson(purchases)
            val array = JSONArray(jsonResponse)

            val obj = array.getJSONObject(0)
            val billingCycle = obj.getJSONObject("zzc")
            val nameValuePairs = billingCycle.getJSONObject("nameValuePairs")
            val transactionId = nameValuePairs.getString("orderId")
            val productId = nameValuePairs.getString("productId")
            val packageName = nameValuePairs.getString("packageName")
            val purchaseToken = nameValuePairs.getString("purchaseToken")

            // Keeps the text after the last dot: "a.b.subweekly" gives "subweekly"; with no dot,
            // lastIndexOf returns -1, so the start index is 0 and the whole id is kept.
            val productType = productId.substring(productId.lastIndexOf('.') + 1)
            val returnJson = JSONObject()
            returnJson.put("productId", productId)
            returnJson.put("packageName", packageName)
            returnJson.put("purchaseToken", purchaseToken)

            // The server's answer decides whether the subscription is stored as active.
            purchased_package(productId, transactionId, nameValuePairs)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun clearHistory() {
    }

    /**
     * Sends the order to the API service only when AppConstant.IS_DEBUG is true. An error value of
     * 0 counts as success: the subscription, product and product name are stored in SessionManager
     * and the screen closes. Any other value shows the server message, and an exception while
     * reading the body, such as a null body, shows "Server error".
     */
    private fun createOrder(billingCycle: String, transactionId: String, receiptData: JSONObject) {
        dialogBoxes.showProgress(this, "", R.string.loading)

        if (AppConstant.IS_DEBUG) {
            try {
                val authorization = "Bearer" + sessionManager.getToken()

                val call = NetworkUtils.getAPIService().createOrder(
                    "android",
                    authorization,
                    billingCycle,
                    transactionId,
                    receiptData
                )

                call.enqueue(object : Callback<BillingResponse> {
                    override fun onResponse(call: Call<BillingResponse>, response: Response<BillingResponse>) {
                        dialogBoxes.hideProgress()

                        try {
                            val responseModel = response.body()!!

                            if (AppConstant.IS_DEBUG) {
                                val responseString = Gson().toJson(responseModel)
                                try {
                                    val jsonResponse = JSONObject(responseString)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            }


                            val error = responseModel.error
                            if (error != null && error == 0) {
                                sessionManager.setSubscription(responseModel.subscription)
                                sessionManager.setProduct(responseModel.product)
                                sessionManager.SetPackage(responseModel.product.productName)
                                finish()
                            } else {
                                SnackBarUtils.showSnackBar(findViewById(android.R.id.content), responseModel.message, Snackbar.LENGTH_SHORT)
                            }



                        } catch (e: Exception) {
                            e.printStackTrace()
                            SnackBarUtils.showSnackBar(findViewById(android.R.id.content), "Server error", Snackbar.LENGTH_SHORT)
                        }

                    }

                    override fun onFailure(call: Call<BillingResponse>, t: Throwable) {
                        Log.e(tag, "failure: " + t.message)
                        SnackBarUtils.showSnackBar(
                            findViewById(android.R.id.content),
                            resources
                                .getString(R.string.error),
                            Snackbar.LENGTH_SHORT
                        )
                        dialogBoxes.hideProgress()
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }


    /**
     * Loads the package catalogue. The body is re-serialized with Gson and read as JSON under
     * response.data; indices 1, 2 and 3 give the week, month and year prices, so the array needs
     * at least four entries, or getJSONObject throws. Every package_id goes into simpleList in
     * server order, and that list plus the full data array start the billing client. A network
     * failure is ignored, which leaves the progress dialog showing.
     */
    fun getPackages() {
        val CAll_packages = Api.getClient().packages

        CAll_packages.enqueue(object : Callback<TunnelBillingResponse> {
            override fun onFailure(call: Call<TunnelBillingResponse>, t: Throwable) {

            }

            override fun onResponse(
                call: Call<TunnelBillingResponse>,
                response: retrofit2.Response<TunnelBillingResponse>
            ) {

                val responseModel = response.body()!!
                val responseString = Gson().toJson(responseModel)
                val jsonResponse = JSONObject(responseString)
                val ja_data = jsonResponse.getJSONObject("response").getJSONArray("data")
                week_amount = ja_data.getJSONObject(1).getString("sale_price")
                month_amount = ja_data.getJSONObject(2).getString("sale_price")
                year_amount = ja_data.getJSONObject(3).getString("sale_price")
                val sku_list = JSONArray()
                val simpleList = ArrayList<String>()
                val sku_list2 = JSONArray()
                for (i in 0 until ja_data.length()) {
                    val obj = JSONObject()
                    sku_list.put(ja_data.getJSONObject(i).getString("package_id"))
                    if(ja_data.getJSONObject(i).getString("package_id") != "com.tunnelghost.testing")
                    obj.put("selling", ja_data.getJSONObject(i).getInt("best_selling"))
                    sku_list2.put(obj)
                    simpleList.add(ja_data.getJSONObject(i).getString("package_id"))
                }


                // Billing setup waits for this response because the SKU query needs these ids.
                setupBillingClient(simpleList, ja_data)



            }

        })
    }

    /**
     * Stores the receipt on the server with the tunnel token as Bearer auth. Success needs both an
     * HTTP success and statusCode 200 in the body: the purchase event is logged with the returned
     * amount, the subscription is set true, the trial cleared, and the user goes to the home
     * screen for the device type. Any other answer sets the subscription false and the trial to
     * "time" and shows the server message, plus its errors for HTTP failures. JSON errors are
     * caught and only hide the progress.
     */
    fun purchased_package(package_id: String, transactionId: String, jsonObject: JSONObject) {
        val call = Api.getClient()
        dialogBoxes.showProgress(this, "", R.string.loading)
        call.do_store_receipt("Bearer "+sessionManager.gettunneltoken(), package_id, transactionId, "android", jsonObject)
            .enqueue(object : Callback<ResponseBody> {

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    dialogBoxes.hideProgress()

                    try {
                        if (response.isSuccessful) {

                            val jsonResponse =
                                JSONObject(response.body()!!.string())

                            if (jsonResponse.getInt("statusCode") == 200) {
                                var amount = jsonResponse.getJSONObject("response").getJSONObject("data").getString("amount")
                                AppFlyerEvents.sub_purchased(this@BillingActivity, "af_app_subscription", "Subscription Purchased", amount, transactionId, sessionManager.gettunnelemail(), package_id)
                                sessionManager.setSubscription(true)
                                sessionManager.setTrial("")
                                Toast.makeText(
                                    this@BillingActivity,
                                    jsonResponse.getString("message"), Toast.LENGTH_SHORT
                                ).show()
                                val i = Intent(this@BillingActivity, if (isTV()) Tunnel_TvHomeActivity::class.java else HomeActivity::class.java)
                                startActivity(i)
                                this@BillingActivity.finish()
                            } else {
                                sessionManager.setSubscription(false)
                                sessionManager.setTrial("time")
                                SnackBarUtils.showSnackBar(
                                    findViewById(android.R.id.content),
                                    jsonResponse.getString("message"),
                                    Snackbar.LENGTH_SHORT
                                )
                            }
                        } else {
                            sessionManager.setSubscription(false)
                            sessionManager.setTrial("time")
                            val jsonResponse =
                                JSONObject(response.errorBody()!!.string())

                            SnackBarUtils.showSnackBar(
                                findViewById(android.R.id.content),
                                jsonResponse.getString("message")+" "+jsonResponse.getString("errors"),
                                Snackbar.LENGTH_SHORT
                            )
                        }

                    } catch (e: JSONException) {
                        dialogBoxes.hideProgress()
                        e.printStackTrace()
                    }

                }

                // A network failure leaves the stored subscription and trial values unchanged,
                // unlike a server rejection.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e(tag, "failure: " + t.message)
                    SnackBarUtils.showSnackBar(
                        findViewById(android.R.id.content),
                        resources
                            .getString(R.string.error),
                        Snackbar.LENGTH_SHORT
                    )
                    dialogBoxes.hideProgress()
                }
            })

    }

    /**
     * Initializes Mobile Ads and loads an interstitial with the id from R.string.inter_admob_id. A
     * loaded ad is kept in minterstitialAd with an empty full-screen callback; a failed load
     * leaves minterstitialAd as it was.
     */
    fun loadInterstitialAd(){

        MobileAds.initialize(this) {}
        val adRequest = AdRequest.Builder().build()


        InterstitialAd.load(
            this,
            this.getString(R.string.inter_admob_id),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    minterstitialAd = interstitialAd
                    minterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {}
                    super.onAdLoaded(interstitialAd)
                }
            })
    }

    fun SetOrientation() {
        if (isTV())
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * True only when the system UI mode type is television; SetOrientation and the post-purchase
     * navigation both depend on it.
     */
    fun isTV(): Boolean {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager

        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }



    companion object {

        private val skuList = listOf(
            "com.tunnelghost.subweekly",
            "com.tunnelghost.submonthly",
            "com.tunnelghost.subyearly"
        )
    }
}
