/*
 * Lists subscription packages by joining the server's package list with Google Play's product
 * details. The steps run as a chain of asynchronous calls: getPackages fetches the server list and
 * collects each package_id. setupBillingClient then connects a BillingClient. Once the connection
 * is ready, onLoadProductsClicked queries Play for those ids as subscriptions, and initProductList
 * shows the returned details in a vertical list. Each step starts only from the previous step's
 * success callback.
 */
package com.valtavo.iprovpn.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.Network.ApiClient;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.model.TunnelBillingResponse;
import com.valtavo.iprovpn.ui.adapter.Tunnel_Pacakge_Adapter;
import com.valtavo.iprovpn.utils.DialogsBox;
import com.valtavo.iprovpn.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Tunnel_Packages_Activity extends AppCompatActivity implements Tunnel_Pacakge_Adapter.OnPackageItemClickListener {


    private ImageView back;
    private RecyclerView rvList;
    Tunnel_Pacakge_Adapter packagesAdapter;
    SessionManager sessionManager;
    DialogsBox dialogsBox;

    /**
     * Created in setupBillingClient and read by onLoadProductsClicked, so querying must wait until
     * setup has built it.
     */
    BillingClient billingClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_packages);
        initView();
    }

    private void initView() {
        back = findViewById(com.valtavo.tunnelghost.R.id.back);
        sessionManager = new SessionManager(Tunnel_Packages_Activity.this);
        dialogsBox = new DialogsBox();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rvList = findViewById(com.valtavo.tunnelghost.R.id.rvList);

        getPackages();
    }


    public void getPackages() {
        ApiClient client = Api.getClient();
        Call<TunnelBillingResponse> call = client.getPackages();
        call.enqueue(new Callback<TunnelBillingResponse>() {
            @Override
            public void onResponse(Call<TunnelBillingResponse> call, Response<TunnelBillingResponse> response) {
                // body() is null for a non-2xx reply; Gson then produces the text "null", and new
                // JSONObject throws a JSONException, which is caught below and stops the chain.
                TunnelBillingResponse billingResponse = response.body();

                // The typed model is turned back into JSON so that the server's "response" and
                // "data" entries can be read by name with org.json.
                Gson gson = new Gson();
                String strResponse = gson.toJson(billingResponse);
                JSONArray jsonArray = new JSONArray();
                try {
                    JSONObject json = new JSONObject(strResponse);
                    json.getJSONObject("response");
                    jsonArray = json.getJSONObject("response").
                            getJSONArray("data");
                    ArrayList<String> packageIds = new ArrayList<String>();
                    // For data [{"package_id":"a"},{"package_id":"b"}], packageIds becomes
                    // ["a","b"]; an entry without package_id throws, and the whole list is
                    // dropped.
                    for (int i = 0; i < jsonArray.length(); i++){
                        packageIds.add(jsonArray.getJSONObject(i).getString("package_id"));
                    }
                    // Billing starts only once the ids are known, because the Play query needs
                    // them.
                    setupBillingClient(packageIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<TunnelBillingResponse> call, Throwable t) {
            }
        });
    }

    public void setupBillingClient(ArrayList<String> packageIds) {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            }

        };

        // The Play Billing library requires enablePendingPurchases before build().
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();


        // Connecting is asynchronous; details are queried only from the setup callback.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any result other than OK stops here, and the list stays empty.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready; load the package details.
                    onLoadProductsClicked(packageIds);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * The field is set only in initProductList; the callback parameter of the same name below
     * shadows it.
     */
    List<SkuDetails> skuDetailsList;
    public void onLoadProductsClicked(ArrayList<String> packageIds) {
        // If the client is not ready, the call does nothing and no query is made.
        if (billingClient.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(packageIds)
                    .setType(BillingClient.SkuType.SUBS)
                    .build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> skuDetailsList) {

                    // A non-OK result or a null list leaves the screen unchanged.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        initProductList(skuDetailsList);
                    }
                }
            });
        }

    }
    public void initProductList(List<SkuDetails> skuDetails) {
        // The field keeps the latest result.
        skuDetailsList = skuDetails;
        // An empty result leaves the RecyclerView without an adapter, so nothing is drawn.
        if (skuDetailsList.size() > 0) {
            packagesAdapter = new Tunnel_Pacakge_Adapter(this, skuDetailsList);
            rvList.setLayoutManager(new LinearLayoutManager(this));
            rvList.setAdapter(packagesAdapter);
        }
    }

    @Override
    public void onPackageItemClick(int skuId) {
    }
}
