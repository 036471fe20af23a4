/*
 * Exercises the billing screen opened from home in four cases: the backend's packages are listed,
 * a guest is asked to log in, a purchase with no store result stores nothing, and a matching store
 * purchase is recorded and unlocks a premium server. The store's answer comes from a test purchase
 * set on BillingClient, which the @After method clears, so no case sees a purchase from an earlier
 * one. Helpers from ServersTest supply the home screen, a signed-up user, the server list and its
 * rows. billing, packages and buy drive the billing UI, and userInfo and storePurchases read the
 * outcome back from the server and the store.
 */
package com.valtavo.iprovpn;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.ui.activity.Account_Details_Tunnel;
import com.valtavo.iprovpn.ui.activity.BillingActivity;
import com.valtavo.iprovpn.ui.activity.HomeActivity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity;
import com.valtavo.iprovpn.utils.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.valtavo.iprovpn.ServersTest.home;
import static com.valtavo.iprovpn.ServersTest.row;
import static com.valtavo.iprovpn.ServersTest.serverList;
import static com.valtavo.iprovpn.ServersTest.signedUp;
import static com.valtavo.iprovpn.ServersTest.storedServerId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: packages, purchase, receipt and the subscription state that follows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a phone screen tall enough to show the whole server list
public class SubscriptionTest {

    @After
    public void clearStore() {
        // Runs after every test, passed or failed.
        BillingClient.setTestPurchase(null);
    }

    @Test
    public void theBillingScreenShowsTheBackendsPackages() {
        AppHost host = home();
        Activity billing = billing(host);
        String texts = AppHost.texts(billing);
        // The screen's texts are the assertion message, so a failure shows what was actually on
        // screen.
        assertTrue(texts, texts.contains("Weekly Package") && texts.contains("$2.99"));
        assertTrue(texts, texts.contains("Monthly Package") && texts.contains("$9.99"));
        assertTrue(texts, texts.contains("Yearly Package") && texts.contains("$59.99"));
        // Only three packages are expected, so a daily package must not be listed.
        assertFalse(texts, texts.contains("Daily"));
    }

    @Test
    public void aGuestBuyingIsAskedToLogInOrSignUp() {
        AppHost host = home();
        Activity billing = billing(host);
        buy(billing, 1);

        // The guest prompt is a dialog, not a new activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_login).performClick();
        assertEquals(Tunnel_Login_Activity.class.getName(),
                shadowOf(billing).peekNextStartedActivity().getComponent().getClassName());
        // Choosing login both starts the login screen and closes billing.
        assertTrue(billing.isFinishing());
    }

    @Test
    public void anUnpaidPurchaseStoresNothing() throws Exception {
        signedUp("subs.unpaid@mail.example");
        AppHost host = home();
        Activity billing = billing(host);
        buy(billing, 1);
        // Two seconds of looper time give any purchase result the chance to arrive before the
        // checks.
        host.run(2000);

        assertEquals(billing, host.foreground);
        assertFalse(billing.isFinishing());
        // The button still shows row 1's offer, the monthly package at $9.99, so the screen was
        // left as it was.
        assertEquals("$ 9.99 For Monthly", ((TextView) billing.findViewById(R.id.purchase_btn)).getText().toString());
        assertFalse(new SessionManager(AppHost.app()).getSubscription());
        // Checked on the server as well as in the local session.
        assertEquals(0, userInfo().getInt("is_active_subscription"));
    }

    @Test
    public void aPurchaseIsStoredAcknowledgedAndUnlocksPremiumServers() throws Exception {
        signedUp("subs.paid@mail.example");
        // A purchased, unacknowledged monthly subscription; its productId matches only the monthly
        // row, not the weekly one.
        BillingClient.setTestPurchase(new Purchase(new JSONObject().put("orderId", "GPA.3301-5511-7021-44219")
                .put("packageName", "com.valtavo.iprovpn").put("productId", "com.tunnelghost.submonthly")
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token-subs-paid").put("autoRenewing", true).put("acknowledged", false).toString(), "sig"));
        AppHost host = home();
        Activity billing = billing(host);
        buy(billing, 0); // the weekly package: the store's purchase is for another product
        // No subscription is stored after the weekly attempt, because the store's purchase is for
        // a different product.
        host.run(2000);
        assertEquals(billing, host.foreground);
        assertFalse(new SessionManager(AppHost.app()).getSubscription());
        buy(billing, 1);
        host.runUntil(10000, () -> host.foreground instanceof HomeActivity);

        assertTrue(billing.isFinishing());
        assertTrue(new SessionManager(AppHost.app()).getSubscription());
        JSONObject info = userInfo();
        assertEquals(1, info.getInt("is_active_subscription"));
        assertEquals("com.tunnelghost.submonthly", info.getJSONObject("active_subscription").getString("package_id"));
        assertEquals("GPA.3301-5511-7021-44219", info.getJSONObject("active_subscription").getString("transaction_id"));
        // The purchase was set up unacknowledged, so this shows the app acknowledged it with the
        // store.
        assertTrue(storePurchases().get(0).isAcknowledged());

        Activity list = serverList(host);
        // After the purchase, tapping this premium row goes straight back to home with the server
        // stored.
        row(list, "Japan - Tokyo").performClick();
        host.runUntil(10000, () -> host.foreground instanceof HomeActivity);
        assertEquals(HomeActivity.class, host.foreground.getClass());
        assertEquals(5, storedServerId());

        // Waits until the active subscription has reached the session, since the account screen's
        // texts are checked next.
        host.runUntil(5000, () -> new SessionManager(AppHost.app()).getactivesub() != null);
        host.foreground.findViewById(R.id.account_details).performClick();
        host.runUntil(10000, () -> host.foreground instanceof Account_Details_Tunnel);
        String account = AppHost.texts(host.foreground);
        assertTrue(account, account.contains("Premium") && account.contains("monthly"));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the billing screen from the home side menu and waits for its package rows. */
    static Activity billing(AppHost host) {
        // The subscribe view is absent until the home layout has it, so the click waits for it.
        host.runUntil(5000, () -> host.foreground.findViewById(R.id.subscribe) != null);
        host.foreground.findViewById(R.id.subscribe).performClick();
        // Waits for the activity and for exactly three rows, since the packages arrive after the
        // screen opens.
        host.runUntil(10000, () -> host.foreground instanceof BillingActivity && packages(host.foreground).size() == 3);
        assertEquals(3, packages(host.foreground).size());
        return host.foreground;
    }

    static List<View> packages(Activity billing) {
        List<View> out = new ArrayList<>();
        RecyclerView rv = billing.findViewById(R.id.carouselRecyclerview);
        // Counts only the rows currently laid out; a missing RecyclerView gives an empty list.
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    /** Picks the package in row i and taps the purchase button. */
    static void buy(Activity billing, int i) {
        packages(billing).get(i).performClick();
        // Picking a row shows the bottom details panel, which holds the purchase button.
        assertEquals(View.VISIBLE, billing.findViewById(R.id.bottom_details).getVisibility());
        billing.findViewById(R.id.purchase_btn).performClick();
    }

    static JSONObject userInfo() throws Exception {
        String token = new SessionManager(AppHost.app()).gettunneltoken();
        // Uses the session's token and returns the data object nested under response.
        return new JSONObject(Api.getClient().getUserinfo("Bearer " + token).execute().body().string())
                .getJSONObject("response").getJSONObject("data");
    }

    /** What the store holds now, as the app's own query would read it. */
    static List<Purchase> storePurchases() {
        List<Purchase> out = new ArrayList<>();
        // The listener is empty because only the query's callback is used.
        BillingClient.newBuilder(AppHost.app()).setListener((r, p) -> { }).build()
                .queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                        (r, list) -> out.addAll(list));
        // The query answers asynchronously; idling the main looper lets its callback fill the list
        // before it is returned.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return out;
    }
}
