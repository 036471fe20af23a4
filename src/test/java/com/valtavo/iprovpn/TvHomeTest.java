package com.valtavo.iprovpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.ListRow;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.Network.TimerBroadcast;
import com.valtavo.iprovpn.model.Server;
import com.valtavo.iprovpn.tv.ui.activity.TvHomeActivity;
import com.valtavo.iprovpn.tv.ui.fragment.MainFragment;
import com.valtavo.iprovpn.ui.activity.BillingActivity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity;
import com.valtavo.iprovpn.ui.activity.Tunnel_TvHomeActivity;
import com.valtavo.iprovpn.utils.SessionManager;

import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.ui.VpnProfileControlActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TV homes: Tunnel_TvHomeActivity with TvHomeFragment, and the leanback TvHomeActivity with MainFragment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television")
public class TvHomeTest {
    private static final String PASS = "secret123";
    private AppHost host;

    @After
    public void reset() {
        for (Activity a : host == null ? new ArrayList<Activity>() : host.started) {
            if (a instanceof Tunnel_TvHomeActivity) {
                ((Tunnel_TvHomeActivity) a).getThread().interrupt();
                VpnStatus.removeStateListener((Tunnel_TvHomeActivity) a);
                VpnStatus.removeByteCountListener((Tunnel_TvHomeActivity) a);
            }
        }
        for (android.app.Service s : host == null ? new ArrayList<android.app.Service>() : host.services) if (s instanceof TimerBroadcast) s.onDestroy();
        VpnProfileControlActivity.mService = null;
        OpenVPNService.abortConnectionVPN = false;
        App.connection_status = 0;
        App.isStart = false;
        BillingClient.setTestPurchase(null);
    }

    @Test
    public void leanbackRowsShowWhenTheServerListFailsAndTheNextProtocolLoads() throws Exception {
        SplashTest.backend("POST", "__test/fail", "path=v1/servers/ikev2&status=500");
        TvHomeActivity tv;
        try {
            host = new AppHost().start(TvHomeActivity.class);
            tv = (TvHomeActivity) host.foreground;
            host.runUntil(10000, () -> find(tv.getWindow().getDecorView(), "Select Protocol") != null);
        } finally {
            SplashTest.backend("POST", "__test/fail", "path=v1/servers/ikev2");
        }
        assertNotNull(find(tv.getWindow().getDecorView(), "My Profile"));
        click(tv, "Select Protocol");
        host.runUntil(5000, () -> find(tv.getWindow().getDecorView(), "TCP") != null);
        click(tv, "TCP");
        click(tv, "Back");
        MainFragment rows = (MainFragment) tv.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        host.runUntil(15000, () -> ((ListRow) rows.getAdapter().get(1)).getAdapter().size() > 0);
        assertEquals("TCP", firstServer(tv).getProtocol());
    }

    @Test
    public void leanbackHomeLeftWithinASecondLoadsNothing() {
        org.robolectric.android.controller.ActivityController<TvHomeActivity> tv =
                org.robolectric.Robolectric.buildActivity(TvHomeActivity.class).setup();
        MainFragment rows = (MainFragment) tv.get().getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        tv.pause().stop().destroy();
        // The delayed load (one second after opening) finds the fragment gone and does nothing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(rows.getAdapter());
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void leanbackLogoutAnsweredWithAnErrorStatusKeepsTheUserSignedIn() throws Exception {
        loggedIn("tv.keeper@mail.example");
        TvHomeActivity tv = startLeanback();
        click(tv, "My Profile");
        host.runUntil(5000, () -> find(tv.getWindow().getDecorView(), "Logout") != null);
        click(tv, "Logout");
        SplashTest.backend("POST", "__test/fail", "path=v1/logout&status=500");
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.run(3000);
        } finally {
            SplashTest.backend("POST", "__test/fail", "path=v1/logout");
        }
        assertEquals(TvHomeActivity.class, host.foreground.getClass());
        assertTrue(new SessionManager(tv).getLoggedin());
    }

    // ---------------------------------------------------------------- Tunnel_TvHomeActivity

    @Test
    public void tunnelTvHomeConnectsAGuestAfterTheAdAndDisconnects() throws Exception {
        host = new AppHost().start(Tunnel_TvHomeActivity.class);
        Tunnel_TvHomeActivity home = (Tunnel_TvHomeActivity) host.foreground;
        SessionManager session = new SessionManager(home);
        host.runUntil(20000, () -> session.getserverobject() != null && home.getGuestAccounts().length() > 0);
        View screen = home.getSupportFragmentManager().findFragmentByTag("TvHomeFragment").requireView();

        // A trial user passes the ad gate: the first press starts loading the ad, the second shows it.
        screen.findViewById(R.id.ivConnect).performClick();
        assertEquals("Your Reward is not load yet! Click Again", ShadowToast.getTextOfLatestToast());
        host.run(300);
        screen.findViewById(R.id.ivConnect).performClick();
        host.runVpnUntil(15000, () -> App.connection_status == 2 && shown(screen, R.id.third_connect_layout));
        assertTrue(shown(screen, R.id.third_connect_layout));
        assertEquals("You are Connected!", text(screen, R.id.sec_txt));
        assertEquals(VpnStateService.State.CONNECTED, VpnProfileControlActivity.mService.getState());
        // The server shown is the one the engine was given.
        assertEquals(text(screen, R.id.servername), new JSONObject(startProfile().getStringExtra("server")).getString("name"));

        screen.findViewById(R.id.ivConnected_btn).performClick();
        host.runVpnUntil(15000, () -> App.connection_status == 0 && shown(screen, R.id.first_connect_layout));
        assertTrue(shown(screen, R.id.first_connect_layout));
        assertEquals("Disconnected", text(screen, R.id.dis_txt));
        assertEquals(VpnStateService.State.DISABLED, VpnProfileControlActivity.mService.getState());
    }

    @Test
    public void aPurchaseOnATvOpensTheTvHome() throws Exception {
        shadowOf(AppHost.app().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        loggedIn("tv.buyer@mail.example");
        BillingClient.setTestPurchase(new Purchase(new JSONObject().put("orderId", "GPA.3301-5511-7021-55555")
                .put("packageName", "com.valtavo.iprovpn").put("productId", "com.tunnelghost.submonthly")
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token-tv-paid").put("acknowledged", false).toString(), "sig"));
        host = new AppHost().start(Tunnel_TvHomeActivity.class);
        Activity home = host.foreground;
        host.run(500);
        home.findViewById(R.id.subscribe).performClick();
        host.runUntil(15000, () -> host.foreground instanceof BillingActivity && packages(host.foreground).getChildCount() == 3);
        Activity billing = host.foreground;
        packages(billing).getChildAt(1).performClick();
        billing.findViewById(R.id.purchase_btn).performClick();

        host.runUntil(15000, () -> host.foreground instanceof Tunnel_TvHomeActivity && host.foreground != home);
        assertEquals(Tunnel_TvHomeActivity.class, host.foreground.getClass());
        assertNotSame(home, host.foreground);
        assertTrue(billing.isFinishing());
        assertTrue(new SessionManager(AppHost.app()).getSubscription());
    }

    // ---------------------------------------------------------------- leanback TvHomeActivity

    @Test
    public void leanbackServerCardConnectsThatServerAndConnectDisconnects() throws Exception {
        TvHomeActivity tv = startLeanback();
        click(tv, "Germany - Frankfurt");
        host.runVpnUntil(30000, () -> App.connection_status == 2
                && VpnProfileControlActivity.mService.getState() == VpnStateService.State.CONNECTED);
        assertEquals(VpnStateService.State.CONNECTED, VpnProfileControlActivity.mService.getState());
        Intent start = startProfile();
        assertEquals("Germany - Frankfurt", new JSONObject(start.getStringExtra("server")).getString("name"));
        assertEquals("2", start.getStringExtra("org.strongswan.android.VPN_PROFILE_ID"));
        assertEquals("Germany - Frankfurt", new SessionManager(tv).getServerObject().getName());

        // Connect again while connected disconnects.
        host.foreground = tv;
        clickView(connectCard(tv.getWindow().getDecorView()));
        host.runVpnUntil(30000, () -> App.connection_status == 0
                && VpnProfileControlActivity.mService.getState() == VpnStateService.State.DISABLED);
        assertEquals(0, App.connection_status);
        assertEquals(VpnStateService.State.DISABLED, VpnProfileControlActivity.mService.getState());
    }

    @Test
    public void leanbackProtocolStepSwitchesToTcpAndTheServersRowFollows() {
        TvHomeActivity tv = startLeanback();
        click(tv, "Select Protocol");
        host.runUntil(5000, () -> find(tv.getWindow().getDecorView(), "TCP") != null);
        click(tv, "TCP");
        click(tv, "Back");
        // The rows reset: the servers row is fetched again for the new protocol.
        host.runUntil(15000, () -> "TCP".equals(firstServer(tv).getProtocol()));
        assertEquals(View.GONE, tv.findViewById(R.id.container).getVisibility());
        assertEquals("TCP", new SessionManager(tv).getSelectedProtocol());
        assertEquals("TCP", firstServer(tv).getProtocol());
    }

    @Test
    public void leanbackProfileStepShowsTheUserAndLogsOut() throws Exception {
        String email = "tv.viewer@mail.example";
        loggedIn(email);
        TvHomeActivity tv = startLeanback();
        click(tv, "My Profile");
        host.runUntil(5000, () -> find(tv.getWindow().getDecorView(), email) != null);
        assertNotNull(find(tv.getWindow().getDecorView(), "Tv Viewer"));

        click(tv, "Logout");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(10000, () -> host.foreground instanceof Tunnel_Login_Activity);
        assertEquals(Tunnel_Login_Activity.class, host.foreground.getClass());
        SessionManager session = new SessionManager(tv);
        assertFalse(session.getLoggedin());
        assertNull(session.gettunneltoken());
    }

    @Test
    public void tunnelTvHomeOutlivesErrorStatusesFromGuestsAndShuffle() throws Exception {
        SplashTest.backend("POST", "__test/fail", "path=api/auth/guestUser&status=500");
        try {
            host = new AppHost().start(Tunnel_TvHomeActivity.class);
            Tunnel_TvHomeActivity home = (Tunnel_TvHomeActivity) host.foreground;
            host.runUntil(20000, () -> new SessionManager(home).getserverobject() != null
                    && ShadowToast.showedToast("Failure ! No internet Connection!"));
            assertTrue(ShadowToast.showedToast("Failure ! No internet Connection!"));

            // With no guest accounts in, a guest's IKEv2 connect uses the built-in guest.
            home.onConnectClicked();
            host.run(1000);
            assertEquals("guest.user@mail.example", startProfile().getStringExtra("username"));

            SplashTest.backend("POST", "__test/fail", "path=api/servers/shuffle&status=500");
            com.valtavo.iprovpn.ui.fragment.homeFragments.TvHomeFragment fragment = (com.valtavo.iprovpn.ui.fragment.homeFragments.TvHomeFragment) home.getSupportFragmentManager().findFragmentByTag("TvHomeFragment");
            fragment.getshuffle();
            host.runUntil(10000, () -> ShadowToast.showedToast("Internal Server Error"));
            assertTrue(ShadowToast.showedToast("Internal Server Error"));
            assertTrue(shown(fragment.requireView(), R.id.selectedserver));
        } finally {
            SplashTest.backend("POST", "__test/fail", "path=api/auth/guestUser");
            SplashTest.backend("POST", "__test/fail", "path=api/servers/shuffle");
        }
    }

    @Test
    public void tunnelTvHomeDropsAShuffleAnswerThatArrivesAfterLeavingHome() {
        host = new AppHost().start(Tunnel_TvHomeActivity.class);
        Tunnel_TvHomeActivity home = (Tunnel_TvHomeActivity) host.foreground;
        host.runUntil(20000, () -> new SessionManager(home).getserverobject() != null && home.getGuestAccounts().length() > 0);
        com.valtavo.iprovpn.ui.fragment.homeFragments.TvHomeFragment fragment = (com.valtavo.iprovpn.ui.fragment.homeFragments.TvHomeFragment) home.getSupportFragmentManager().findFragmentByTag("TvHomeFragment");
        fragment.getshuffle();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.bottomMenu)).setSelectedItemId(R.id.ivProfile);
        host.run(3000);
        assertNull(fragment.getView());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("ProfileFragment"));
    }

    @Test
    public void tunnelTvHomeStatusThreadEndsOnDestroy() throws Exception {
        host = new AppHost();
        org.robolectric.android.controller.ActivityController<Tunnel_TvHomeActivity> c =
                org.robolectric.Robolectric.buildActivity(Tunnel_TvHomeActivity.class).setup();
        Tunnel_TvHomeActivity home = c.get();
        host.started.add(home);
        host.run(1000);
        c.stop().destroy();
        home.getThread().join(2000);
        assertFalse(home.getThread().isAlive());
    }

    // ---------------------------------------------------------------- helpers

    /** A user who signed up and logged in: the session as the splash's login stores it. */
    private static void loggedIn(String email) throws Exception {
        assertTrue(Api.getClient().do_signup("Tv Viewer", email, PASS).execute().isSuccessful());
        JSONObject data = new JSONObject(Api.getClient().do_login(email, PASS, "tv-device", "android", "TV")
                .execute().body().string()).getJSONObject("response").getJSONObject("data");
        SessionManager s = new SessionManager(AppHost.app());
        s.settunnelname(data.getJSONObject("user").getString("full_name"));
        s.settunnelemail(email);
        s.settunneltoken(data.getString("token"));
        s.setUserEmail(email);
        s.setUserPassword(PASS);
        s.setLoggedin(true);
    }

    private static RecyclerView packages(Activity billing) {
        return billing.findViewById(R.id.carouselRecyclerview);
    }

    private TvHomeActivity startLeanback() {
        host = new AppHost().start(TvHomeActivity.class);
        TvHomeActivity tv = (TvHomeActivity) host.foreground;
        host.runUntil(20000, () -> find(tv.getWindow().getDecorView(), "Germany - Frankfurt") != null);
        return tv;
    }

    private static Server firstServer(TvHomeActivity tv) {
        MainFragment rows = (MainFragment) tv.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        return (Server) ((ListRow) rows.getAdapter().get(1)).getAdapter().get(0);
    }

    /** The Connect card: the presenter hides its title and shows only the state icon. */
    private static View connectCard(View v) {
        if (v.getId() == R.id.ivConnect && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = connectCard(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    private Intent startProfile() {
        List<Activity> engines = new ArrayList<>();
        for (Activity a : host.started) {
            if (a instanceof VpnProfileControlActivity
                    && VpnProfileControlActivity.START_PROFILE.equals(a.getIntent().getAction())) engines.add(a);
        }
        assertFalse("strongSwan was asked to start a profile", engines.isEmpty());
        return engines.get(engines.size() - 1).getIntent();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** Clicks the clickable view that holds the text (a leanback card or guided action). */
    private void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        clickView(v);
    }

    private void clickView(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        host.run(300);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
