/*
 * Drives HomeActivity through VPN sessions under Robolectric: IKEv2 through strongSwan's
 * VpnProfileControlActivity, TCP through OpenVPN's LaunchVPN, smart connect, a server picked in
 * the list, an unresponsive server, trial cutoff and the TimerBroadcast service.
 * AppHost.resetEngines runs before each test, and most tests open the app from SplashActivity
 * through startHome. For trial users they then pass the two-tap ad gate in connectThroughAdGate.
 * Backend behaviour is set per test through __test endpoints, failing paths and usage minutes. The
 * after hook stops the host and sets the usage minutes back to 15. The host, home and session
 * fields are filled by startHome or by the test and read by the helpers.
 */
package com.valtavo.iprovpn;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.valtavo.iprovpn.Network.TimerBroadcast;
import com.valtavo.iprovpn.model.Server;
import com.valtavo.iprovpn.openVpnUtils.EncryptData;
import com.valtavo.iprovpn.ui.activity.HomeActivity;
import com.valtavo.iprovpn.ui.activity.SplashActivity;
import com.valtavo.iprovpn.ui.fragment.base.homeFragments.HomeFragment;
import com.valtavo.iprovpn.utils.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.ui.VpnProfileControlActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home (issue 9): connect and disconnect over IKEv2 and TCP, smart connect, trial cutoff. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Base URL that http appends paths to, so it ends with '/'.
     */
    private static final String BACKEND = "https://admin.vpn-backend.example/";
    /**
     * Null until a test creates a host, which stopApp checks for.
     */
    private AppHost host;
    private HomeActivity home;
    private SessionManager session;

    @Before
    public void resetEngines() {
        AppHost.resetEngines();
    }

    @After
    public void stopApp() throws Exception {
        // host is null only when the test failed before creating one.
        if (host != null) host.stop();
        // The trial tests lower the backend's usage minutes to 1; this puts them back to 15 after
        // every test, whatever the outcome.
        http("POST", "__test/settings", null, "server_usage_minute", "15");
    }

    @Test
    public void errorAnswersAreShownAndAGuestWithoutTheGuestListConnectsWithTheBuiltInAccount() throws Exception {
        // Makes the guest sign-up and shuffled server list paths answer 500 while the app starts,
        // so Home opens with no guest accounts.
        http("POST", "__test/fail", null, "path", "api/auth/guestUser,api/servers/shuffle", "status", "500");
        try {
            host = new AppHost().bindStartedEngine().start(SplashActivity.class);
            host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
            home = (HomeActivity) host.foreground;
            session = new SessionManager(home);
            // Waits for both error toasts the failed calls produce.
            host.runVpnUntil(4000, () -> ShadowToast.showedToast("Failure ! No internet Connection!")
                    && ShadowToast.showedToast("retrofit2.HttpException: HTTP 500 Internal Server Error"));
        } finally {
            // The same paths without a status clear the failures; being in finally, this runs even
            // when the start or the wait throws.
            http("POST", "__test/fail", null, "path", "api/auth/guestUser,api/servers/shuffle");
        }
        assertTrue(ShadowToast.showedToast("Failure ! No internet Connection!"));
        assertTrue(ShadowToast.showedToast("retrofit2.HttpException: HTTP 500 Internal Server Error"));
        // After the failures, the server picker still accepts taps.
        assertTrue(home.findViewById(R.id.selectedserver).isClickable());
        assertEquals(0, home.getGuestAccounts().length());

        // Gives the session a server to connect to, the first entry of the backend's api/servers
        // list.
        session.setserverobject(new JSONObject(http("GET", "api/servers", null)).getJSONObject("response").getJSONArray("data").getJSONObject(0));
        connectThroughAdGate();
        // With no guest accounts loaded, the START_PROFILE intent still carries a fixed guest
        // username.
        assertEquals("guest@mail.example", strongSwanIntent(VpnProfileControlActivity.START_PROFILE).getStringExtra("username"));
    }

    @Test
    public void signedInHomeShowsAnErrorAnswerForTheAccount() throws Exception {
        String email = "info" + System.nanoTime() + "@mail.example";
        // A fresh account is registered and saved as signed in, so the launcher signs in with it
        // and then loads its info.
        http("POST", "api/auth/register", null, "full_name", "Info User", "email", email, "password", "secret1");
        SessionManager saved = new SessionManager(AppHost.app());
        saved.setLoggedin(true);
        saved.setUserEmail(email);
        saved.setUserPassword("secret1");
        // Only api/user/info fails, so the 500 toast comes from the account info call.
        http("POST", "__test/fail", null, "path", "api/user/info", "status", "500");
        try {
            startHome();
            host.runVpnUntil(3000, () -> ShadowToast.showedToast("retrofit2.HttpException: HTTP 500 Internal Server Error"));
        } finally {
            http("POST", "__test/fail", null, "path", "api/user/info");
        }
        assertTrue(ShadowToast.showedToast("retrofit2.HttpException: HTTP 500 Internal Server Error"));
    }

    @Test
    public void blockedAppsStayOutOfTheTunnelAndAFailedSetupLeavesConnectFree() throws Exception {
        startHome();
        // The TCP choice sends the connect through OpenVPN, whose profile carries the app filter.
        session.setTcpSelected(true);
        home.getSharedPreferences("app_values", 0).edit()
                .putString("app_details", new EncryptData().encrypt("{\"blocked\":[{\"app\":\"com.example.bank\"}]}")).commit();
        connectThroughAdGate();
        VpnProfile vp = ProfileManager.getLastConnectedVpn();
        // The one blocked package becomes the profile's allowed-apps set, with the flag turning it
        // into a disallowed list, so that app bypasses the tunnel.
        assertTrue(vp.mAllowedAppsVpnAreDisallowed);
        assertEquals(Collections.singleton("com.example.bank"), vp.mAllowedAppsVpn);

        // Disconnects and waits for the first layout before the second attempt.
        home.findViewById(R.id.ivConnected_btn).performClick();
        host.runVpnUntil(5000, () -> shown(R.id.first_connect_layout));
        // Without the app details the profile cannot be set up: nothing starts and connect stays free.
        home.getSharedPreferences("app_values", 0).edit().remove("app_details").commit();
        home.findViewById(R.id.ivConnect).performClick();
        // The never-true condition just lets the app run for the given time, so a late start would
        // still show up.
        host.runVpnUntil(3000, () -> false);
        assertFalse(App.isStart);
        // Still one LaunchVPN, from the first connect: the failed setup started none.
        assertEquals(1, host.started.stream().filter(a -> a instanceof LaunchVPN).count());
        assertTrue(shown(R.id.first_connect_layout));
    }

    @Test
    public void anUnresponsiveServerIsTriedOnceOnAnotherProtocolAndThenGivenUp() throws Exception {
        startHome();
        // One IKEv2 and one TCP server, each the first entry of its backend list, parsed with Gson
        // into Server.
        Server ikev2 = new Gson().fromJson(new JSONObject(http("GET", "v1/servers/ikev2", null)).getJSONArray("servers").getJSONObject(0).toString(), Server.class);
        Server tcp = new Gson().fromJson(new JSONObject(http("GET", "v1/servers/tcp", null)).getJSONArray("servers").getJSONObject(0).toString(), Server.class);
        // The list holds both, with the IKEv2 server as the current one.
        session.setServerList(Arrays.asList(ikev2, tcp));
        session.setServerObject(ikev2);
        // Three not-responding broadcasts, each followed by two seconds of running: the protocol
        // is switched once, then the app gives up with the toast instead of retrying.
        for (int i = 0; i < 3; i++) {
            LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.valtavo.fastestvpnservice.ACTION_VPN_SERVER_NOT_RESPONDING"));
            host.runVpnUntil(2000, () -> false);
        }
        assertEquals(home.getString(R.string.server_not_responding), ShadowToast.getTextOfLatestToast());
        // One LaunchVPN, the single retry on TCP; the later broadcasts started no more.
        assertEquals(1, host.started.stream().filter(a -> a instanceof LaunchVPN).count());
    }

    @Test
    public void statusThreadEndsWhenHomeIsDestroyed() throws Exception {
        host = new AppHost();
        // Built directly with Robolectric rather than through AppHost; setup runs the activity
        // through create, start, resume and visible.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        // The status thread must end when the activity is destroyed; join waits at most 3 seconds
        // before checking it is dead.
        Thread poller = c.get().getThread();
        c.pause().stop().destroy();
        poller.join(3000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void guestConnectsAndDisconnectsOverIkev2() throws Exception {
        startHome();
        // The header's server name, read before connecting, to compare with what is handed to
        // strongSwan.
        String header = text(R.id.servername);
        connectThroughAdGate();

        Intent start = strongSwanIntent(VpnProfileControlActivity.START_PROFILE);
        // The START_PROFILE intent's server extra is JSON whose name matches the header.
        assertEquals(header, new JSONObject(start.getStringExtra("server")).getString("name"));
        assertEquals("IKEV2", text(R.id.txt_proto));
        assertEquals(header, text(R.id.servername_connecting));
        assertTrue(AppHost.texts(home).contains("Localhost"));
        // Waits for the timer to read between 3 and 9 seconds and for the speed text to end in
        // 's', as a per-second unit does.
        host.runVpnUntil(5000, () -> text(R.id.timer).matches("00:00:0[3-9]") && text(R.id.down_speed).endsWith("s"));
        assertTrue(text(R.id.timer), text(R.id.timer).matches("00:00:0[3-9]"));
        assertTrue(text(R.id.up_speed).endsWith("s"));

        // Disconnect: strongSwan's service goes DISABLED, the first layout returns and the timer
        // service stops.
        home.findViewById(R.id.ivConnected_btn).performClick();
        host.runVpnUntil(5000, () -> shown(R.id.first_connect_layout) && !TimerBroadcast.isRunning());
        assertEquals(VpnStateService.State.DISABLED, VpnProfileControlActivity.mService.getState());
        assertEquals("Disconnected", text(R.id.dis_txt));
        assertFalse(shown(R.id.third_connect_layout));
        assertFalse(TimerBroadcast.isRunning());
    }

    @Test
    public void tcpConnectsThroughOpenVpnAndTheConnectedButtonStopsIt() throws Exception {
        startHome();
        // The TCP choice makes the connect go through LaunchVPN, so strongSwan's service is never
        // created and stays null.
        session.setTcpSelected(true);
        connectThroughAdGate();

        assertTrue(host.started.stream().anyMatch(a -> a instanceof LaunchVPN));
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.getLastLevel());
        // TCP means the OpenVPN profile does not use UDP.
        assertFalse(ProfileManager.getLastConnectedVpn().mUseUdp);
        assertNull(VpnProfileControlActivity.mService);
        assertEquals("TCP", text(R.id.txt_proto));

        home.findViewById(R.id.ivConnected_btn).performClick();
        host.runVpnUntil(5000, () -> shown(R.id.first_connect_layout));
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());
        assertEquals("Disconnected", text(R.id.dis_txt));
    }

    @Test
    public void smartConnectConnectsTheServerTheBackendRecommends() throws Exception {
        // The header shows the list's second server, as after a pick in the server list.
        JSONObject listed = new JSONObject(http("GET", "api/servers", null)).getJSONObject("response").getJSONArray("data").getJSONObject(1);
        new SessionManager(AppHost.app()).setserverobject(listed);
        // The smart server must differ from the header server, or the test could not tell which
        // one smart connect used.
        JSONObject smart = new JSONObject(http("GET", "v1/servers/ikev2/smart", null)).getJSONObject("servers");
        assertNotEquals(listed.getString("name"), smart.getString("name"));
        startHome();
        assertEquals(listed.getString("name"), text(R.id.servername));

        // Smart connect ignores the header server and connects the backend's smart pick, shown in
        // tvServer.
        home.findViewById(R.id.llSmartConnect).performClick();
        host.runVpnUntil(8000, () -> shown(R.id.third_connect_layout));
        assertTrue(shown(R.id.third_connect_layout));
        Intent start = strongSwanIntent(VpnProfileControlActivity.START_PROFILE);
        JSONObject profile = new JSONObject(start.getStringExtra("server"));
        assertEquals(smart.getString("name"), profile.getString("name"));
        assertEquals(smart.getString("ip"), profile.getString("ip"));
        // The profile id extra carries the smart server's id.
        assertEquals(smart.getString("id"), start.getStringExtra(VpnProfileControlActivity.EXTRA_VPN_PROFILE_ID));
        assertEquals(smart.getString("name"), text(R.id.tvServer));
    }

    @Test
    public void serverPickedInTheListIsConnectedAfterTheAdAndOnlyOnce() throws Exception {
        // As the server list does on a pick: the row is stored and Home opens with the "server" extra.
        JSONObject picked = new JSONObject(http("GET", "api/servers", null)).getJSONObject("response").getJSONArray("data").getJSONObject(2);
        new SessionManager(AppHost.app()).setserverobject(picked);
        // The "server" extra makes Home connect the stored pick on opening, after the ad.
        host = new AppHost().bindStartedEngine().start(new Intent(AppHost.app(), HomeActivity.class).putExtra("server", "server"));
        home = (HomeActivity) host.foreground;
        host.runVpnUntil(12000, () -> shown(R.id.third_connect_layout));
        assertTrue(shown(R.id.third_connect_layout));
        assertEquals(picked.getString("name"), new JSONObject(strongSwanIntent(VpnProfileControlActivity.START_PROFILE).getStringExtra("server")).getString("name"));

        // Back on the Home tab the pick is not switched to (and reconnected) again.
        HomeFragment first = (HomeFragment) home.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        // Going to the profile tab and back replaces HomeFragment; the wait is for a new, resumed
        // instance.
        home.findViewById(R.id.ivProfile).performClick();
        home.findViewById(R.id.ivHome).performClick();
        host.runVpnUntil(3000, () -> {
            HomeFragment now = (HomeFragment) home.getSupportFragmentManager().findFragmentByTag("HomeFragment");
            return now != null && now != first && now.isResumed();
        });
        // Still connected with the timer running, and only one VpnProfileControlActivity started:
        // the pick was not connected again.
        assertEquals(VpnStateService.State.CONNECTED, VpnProfileControlActivity.mService.getState());
        assertTrue(TimerBroadcast.isRunning());
        assertEquals(1, host.started.stream().filter(a -> a instanceof VpnProfileControlActivity).count());
    }

    @Test
    public void trialIsCutOffWhenItsMinutesAreOver() throws Exception {
        // A one-minute trial.
        http("POST", "__test/settings", null, "server_usage_minute", "1");
        startHome();
        connectThroughAdGate();
        assertTrue(TimerBroadcast.isRunning());

        // 55 seconds in, the session is still connected.
        advance(55);
        assertEquals(VpnStateService.State.CONNECTED, VpnProfileControlActivity.mService.getState());
        // 7 more seconds make 62, past the 60 of one minute, so the trial cut runs.
        advance(7);
        host.runVpnUntil(5000, () -> shown(R.id.first_connect_layout));

        assertEquals(VpnStateService.State.DISABLED, VpnProfileControlActivity.mService.getState());
        assertFalse(TimerBroadcast.isRunning());
        // The notification title is built from the minute count: 1 gives "Your 1mins are over!".
        assertEquals("Your 1mins are over!", cutoffNotification());
        assertEquals("Your 1 are over to earn more click on connect button and watch ad!", ShadowToast.getTextOfLatestToast());
        // The session's trial is marked "time" once the minutes are used up.
        assertEquals("time", session.getTrial());
    }

    @Test
    public void subscriberConnectsAtOnceAndIsNotCutOff() throws Exception {
        String email = "sub" + System.nanoTime() + "@mail.example";
        http("POST", "api/auth/register", null, "full_name", "Sub Scriber", "email", email, "password", "secret1");
        // Logs in over HTTP only for the bearer token the subscription call needs.
        String token = new JSONObject(http("POST", "api/auth/login", null, "email", email, "password", "secret1"))
                .getJSONObject("response").getJSONObject("data").getString("token");
        // A new transaction id per run, so the stored subscription is never a duplicate.
        http("POST", "api/subscription/store", token, "package_id", "com.tunnelghost.submonthly",
                "transaction_id", "GPA.home-" + System.nanoTime(), "device_type", "android", "transaction_data", "{}");
        // A one-minute limit, so the 70 seconds below would cut off a user who was not subscribed.
        http("POST", "__test/settings", null, "server_usage_minute", "1");
        // Signed in earlier on this device: the launcher signs in again with the stored account.
        SessionManager saved = new SessionManager(AppHost.app());
        saved.setLoggedin(true);
        saved.setUserEmail(email);
        saved.setUserPassword("secret1");
        startHome();
        assertTrue(session.getSubscription());

        // One tap connects: a subscriber skips the ad gate.
        home.findViewById(R.id.ivConnect).performClick();
        host.runVpnUntil(8000, () -> shown(R.id.third_connect_layout));
        assertTrue(shown(R.id.third_connect_layout));
        String toast = ShadowToast.getTextOfLatestToast();
        // Passes when no toast was shown or the last one does not mention the reward ad.
        assertFalse(toast, toast != null && toast.contains("Reward"));

        // 70 seconds is past the one-minute limit, yet the session stays connected with the timer
        // at 00:01 and no cutoff notification.
        advance(70);
        host.run(1000);
        assertEquals(VpnStateService.State.CONNECTED, VpnProfileControlActivity.mService.getState());
        assertTrue(shown(R.id.third_connect_layout));
        assertTrue(text(R.id.timer), text(R.id.timer).startsWith("00:01:"));
        assertNull(cutoffNotification());
    }

    // ---------------------------------------------------------------- helpers

    /** The launcher opens Home (a guest, or the saved account); waits for the header server and guest accounts. */
    private void startHome() {
        // Starts from SplashActivity, which opens Home for a guest or the saved account.
        host = new AppHost().bindStartedEngine().start(SplashActivity.class);
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        home = (HomeActivity) host.foreground;
        session = new SessionManager(home);
        // Home is ready once a server is stored, at least one guest account is loaded and the
        // header shows a name.
        host.runVpnUntil(8000, () -> session.getserverobject() != null && home.getGuestAccounts().length() > 0
                && text(R.id.servername).length() > 0);
        assertTrue(shown(R.id.first_connect_layout));
    }

    /** A trial user's Connect: the first tap loads the ad, the next one shows it and connects. */
    private void connectThroughAdGate() {
        // Taken before the taps; its interstitial getter turns non-null once the ad has loaded.
        HomeFragment fragment = (HomeFragment) home.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        home.findViewById(R.id.ivConnect).performClick();
        // The first tap only starts loading the ad: neither connecting nor connected layout may
        // show.
        assertEquals("Your Reward is not load yet! Click Again", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(R.id.second_connect_layout) || shown(R.id.third_connect_layout));
        host.runVpnUntil(3000, () -> fragment.getMinterstitialAdlimitrial() != null);
        // The second tap shows the ad and connects; the wait needs both the connected layout and
        // the running timer.
        home.findViewById(R.id.ivConnect).performClick();
        host.runVpnUntil(8000, () -> shown(R.id.third_connect_layout) && TimerBroadcast.isRunning());
        assertTrue(shown(R.id.third_connect_layout));
        assertEquals("Connected", text(R.id.sec_dis_txt));
    }

    /** Runs device time forward, a second at a time, so that each second's frame and timer tick run. */
    private static void advance(int seconds) {
        // advance(55) makes 55 separate one-second steps, so each second's tasks run at their own
        // time instead of together at the end.
        for (int i = 0; i < seconds; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent strongSwanIntent(String action) {
        for (Activity a : host.started) {
            // Returns the intent of the first started VpnProfileControlActivity with that action;
            // otherwise the AssertionError below names the action.
            if (a instanceof VpnProfileControlActivity && action.equals(a.getIntent().getAction())) return a.getIntent();
        }
        throw new AssertionError("strongSwan was not asked to " + action);
    }

    private String cutoffNotification() {
        NotificationManager nm = AppHost.app().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            // The first posted notification whose title contains "mins are over", or null when
            // there is none.
            if (title != null && title.toString().contains("mins are over")) return title.toString();
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A call to the backend stand-in made by the test itself; form fields as name, value pairs. */
    private static String http(String method, String path, String token, String... form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + path).openConnection();
        c.setRequestMethod(method);
        // The bearer token is sent only when one is given.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                if (body.length() > 0) body.append('&');
                // Values are URL-encoded and names are not: the pair "email", "a b" gives
                // email=a+b.
                body.append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Answers of 400 and above come from the error stream, so their body can go into the
        // failure message.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Copies the body until read returns -1 at the end of the stream.
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        // Fails with the path and body for any answer of 400 or more.
        assertTrue(path + ": " + buf, c.getResponseCode() < 400);
        return buf.toString("UTF-8");
    }

    @Test
    public void timerServiceStartedAgainRunsOneTickLoopAndReleasesItsWakeLock() {
        List<String> times = new ArrayList<>();
        String[] up = new String[1];
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String t = intent.getStringExtra("time");
                // Records each time only when it differs from the last one recorded, so repeated
                // broadcasts of the same second count once.
                if (t != null && (times.isEmpty() || !t.equals(times.get(times.size() - 1)))) times.add(t);
                up[0] = intent.getStringExtra("uploaded");
            }
        }, new IntentFilter(TimerBroadcast.TAG));
        try {
            // Sent bytes start at 1000 before the first start, which uses start id 1.
            ShadowTrafficStats.setTotalTxBytes(1000);
            ServiceController<TimerBroadcast> first = Robolectric.buildService(TimerBroadcast.class).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
            // A second startCommand on the same service releases the wake lock the first one took,
            // so a restart leaves one tick loop and one lock.
            first.startCommand(0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(firstLock.isHeld());
            // 500 bytes are sent in one second and none in the next: the speed shown is the last second's.
            ShadowTrafficStats.setTotalTxBytes(1500);
            // The first second sees 500 bytes sent, so the upload speed is not zero.
            advance(1);
            assertNotEquals("0.00 Bps", up[0]);
            // No bytes in the next second give "0.00 Bps": only the last second counts, not an
            // average.
            advance(1);
            assertEquals("0.00 Bps", up[0]);
            advance(1);
            assertEquals("00:00:05", times.get(times.size() - 1));

            PowerManager.WakeLock secondLock = ShadowPowerManager.getLatestWakeLock();
            // Destroying the service releases its latest wake lock.
            first.destroy();
            assertFalse(secondLock.isHeld());
            times.clear();
            // A new service after destroy counts from 1: 00:00:01 at start, then 00:00:02 and
            // 00:00:03 for the two advanced seconds.
            ServiceController<TimerBroadcast> again = Robolectric.buildService(TimerBroadcast.class).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            advance(2);
            assertEquals(List.of("00:00:01", "00:00:02", "00:00:03"), times);
            again.destroy();
            // No wake lock is left held after the second service is destroyed.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            // Restores the faked byte counts, so they do not reach later tests.
            ShadowTrafficStats.restoreDefaults();
        }
    }
}
