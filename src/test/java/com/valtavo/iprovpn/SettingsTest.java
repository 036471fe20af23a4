/*
 * Covers the settings hub, its child screens, and home's Profile and Settings tabs. Real
 * activities run under Robolectric against the test backend and the VPN engines. Each test sets
 * the host field through guestHome, signedInHome or a direct start, and stopApp stops it
 * afterwards; resetEngines first clears engine state and OpenVPN profiles left by earlier
 * connects. Navigation is checked mostly by clicking a view and reading the next started intent.
 * Connect tests run the engines until a connection is reached and then inspect the profile or
 * service the engine used. Accounts are registered straight against the backend with OkHttp, each
 * with a fresh email, and logged in through the login screen with the shared password.
 */
package com.valtavo.iprovpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valtavo.iprovpn.ui.activity.BillingActivity;
import com.valtavo.iprovpn.ui.activity.HomeActivity;
import com.valtavo.iprovpn.ui.activity.Kill_Switch_Activity;
import com.valtavo.iprovpn.ui.activity.SelectApplicationsActivity;
import com.valtavo.iprovpn.ui.activity.SplashActivity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Change_Password;
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Protocols_Activity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Settings_Activity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Speed_Test;
import com.valtavo.iprovpn.ui.activity.Tunnel_TvHomeActivity;
import com.valtavo.iprovpn.ui.activity.WebViwActivity;
import com.valtavo.iprovpn.utils.SessionManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.ui.VpnProfileControlActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings jobs: settings hub, protocol, speed test, split tunnel, kill switch, Profile and Settings tabs, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A single client is reused by register and get.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * Set by each test so the after-hook can stop the running app; it stays null if a test fails
     * before starting one.
     */
    private AppHost host;

    @Before
    public void resetEngines() {
        AppHost.resetEngines();
        // Profiles that earlier tests' connects left in the engine's list (one per connect).
        ProfileManager pm = ProfileManager.getInstance(AppHost.app());
        // getProfileByName returns one match at a time, so the loop looks again after each removal
        // until no profile named after the device model remains.
        for (VpnProfile p; (p = pm.getProfileByName(Build.MODEL)) != null; ) pm.removeProfile(AppHost.app(), p);
    }

    @After
    public void stopApp() {
        // The speed test sets the traffic counters, which are static shadow state, so they are put
        // back here.
        ShadowTrafficStats.restoreDefaults();
        if (host != null) host.stop();
    }

    @Test
    public void homeMenuOpensSettingsWhoseRowsOpenSpeedTestSplitTunnelKillSwitchAndProtocols() {
        HomeActivity home = guestHome();
        // The menu opens the drawer that holds the settings row.
        click(home.findViewById(R.id.nav_menu));
        click(home.findViewById(R.id.setting_inside));
        host.runUntil(5000, () -> host.foreground instanceof Tunnel_Settings_Activity);
        Activity settings = host.foreground;
        // Each nextStarted taps a row and consumes its intent, so the four checks see four
        // separate starts.
        assertEquals(Tunnel_Speed_Test.class.getName(), nextStarted(settings, R.id.speed_test));
        assertEquals(SelectApplicationsActivity.class.getName(), nextStarted(settings, R.id.split_tunnel));
        assertEquals(Kill_Switch_Activity.class.getName(), nextStarted(settings, R.id.kill_switch));
        assertEquals(Tunnel_Protocols_Activity.class.getName(), nextStarted(settings, R.id.protocol));
        // Settings finishes itself once a row has opened another screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsAreRefusedWhileTheVpnIsUp() {
        HomeActivity home = guestHome();
        // Reports a VPN network as up, which makes settings refuse to open.
        AppHost.vpnNetwork(true);
        click(home.findViewById(R.id.setting_inside));
        host.run(300);
        // The tap leaves home in front and adds the refusal message to home's texts.
        assertSame(home, host.foreground);
        assertTrue(AppHost.texts(home).contains("First Disconnect Server!"));
    }

    @Test
    public void protocolChosenOnTheProtocolsScreenIsTheOneTheNextConnectUses() {
        HomeActivity home = guestHome();
        click(home.findViewById(R.id.setting_inside));
        host.runUntil(3000, () -> host.foreground instanceof Tunnel_Settings_Activity);
        click(host.foreground.findViewById(R.id.protocol));
        host.runUntil(3000, () -> host.foreground instanceof Tunnel_Protocols_Activity);
        // Picking the UDP row and leaving the screen stores UDP as the protocol.
        click(host.foreground.findViewById(R.id.udp_linear));
        click(host.foreground.findViewById(R.id.back));
        host.runUntil(3000, () -> host.foreground instanceof Tunnel_Settings_Activity);
        assertEquals("UDP", text(host.foreground, R.id.txt_pro_name));
        // Closes settings and puts home back as the foreground by hand.
        back(R.id.back, home);

        home.onConnectClicked();
        // The connect goes through the OpenVPN engine and must reach LEVEL_CONNECTED.
        host.runVpnUntil(8000, () -> VpnStatus.getLastLevel() == ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(ProfileManager.getLastConnectedVpn().mUseUdp);
        // No strongSwan service was bound, so the IKEv2 engine was not used.
        assertNull(VpnProfileControlActivity.mService);
        // Home's protocol label updates after the connect, so the test waits for it as well.
        host.runVpnUntil(3000, () -> "UDP".equals(text(home, R.id.txt_proto)));
        assertEquals("UDP", text(home, R.id.txt_proto));
    }

    @Test
    public void protocolChosenInTheSettingsTabIsTheOneTheSettingsScreenShows() {
        HomeActivity home = guestHome();
        openTab(R.id.ivSettings);
        // IKEv2 is the choice the tab shows by default.
        assertTrue(((RadioButton) home.findViewById(R.id.radioBtnIKEV)).isChecked());
        check(home.findViewById(R.id.radioBtnTCP));
        // The radio button writes to the session straight away, with no save step.
        assertFalse(new SessionManager(AppHost.app()).isIkev2Selected());
        host.start(Tunnel_Settings_Activity.class);
        // Both screens read the choice from the session when they start, so they agree with the
        // tab.
        assertEquals("TCP", text(host.foreground, R.id.txt_pro_name));
        host.start(Tunnel_Protocols_Activity.class);
        assertTrue(((RadioButton) host.foreground.findViewById(R.id.tcp)).isChecked());
        assertFalse(((RadioButton) host.foreground.findViewById(R.id.ikev)).isChecked());
    }

    @Test
    public void speedTestShowsTheRatesMeasuredEachSecond() {
        host = new AppHost().start(Tunnel_Speed_Test.class);
        // The total counters jump once, by 3,000,000 bytes received and 200,000 bytes sent.
        ShadowTrafficStats.setTotalRxBytes(3_000_000);
        ShadowTrafficStats.setTotalTxBytes(200_000);
        host.runUntil(3000, () -> text(host.foreground, R.id.txt_download_speed).endsWith(" Mbs"));
        assertTrue(text(host.foreground, R.id.txt_download_speed).endsWith(" Mbs"));
        // The larger received jump shows with the Mbs unit and the smaller sent jump with Kbs.
        assertTrue(text(host.foreground, R.id.txt_upload_speed).endsWith(" Kbs"));
        host.run(1200);
        // A second later the counters have not moved, so the rate drops to 0.00 Bps.
        assertEquals("0.00 Bps", text(host.foreground, R.id.txt_download_speed));
    }

    @Test
    public void appsChosenForSplitTunnelAreTheOnesTheOpenVpnProfileRoutes() {
        // Two packages are installed through the shadow package manager, and the split tunnel list
        // shows them by label.
        installApp("com.example.browser", "Browser");
        installApp("com.example.mail", "Mail");
        HomeActivity home = guestHome();
        click(home.findViewById(R.id.setting_inside));
        host.runUntil(3000, () -> host.foreground instanceof Tunnel_Settings_Activity);
        click(host.foreground.findViewById(R.id.split_tunnel));
        host.runUntil(3000, () -> host.foreground instanceof SelectApplicationsActivity);
        ListView list = host.foreground.findViewById(R.id.app_list);
        // Each click toggles a row: Mail ends checked, while Browser is checked and then
        // unchecked.
        clickRow(list, "Mail");
        clickRow(list, "Browser");
        clickRow(list, "Browser");
        // Returns to the screen started just before the app list, which is settings.
        back(R.id.select_apps_back, host.started.get(host.started.size() - 2));
        back(R.id.back, home);

        // TCP selects the OpenVPN path, whose profile carries the allowed-apps list.
        new SessionManager(AppHost.app()).setTcpSelected(true);
        home.onConnectClicked();
        host.runVpnUntil(8000, () -> VpnStatus.getLastLevel() == ConnectionStatus.LEVEL_CONNECTED);
        VpnProfile profile = ProfileManager.getLastConnectedVpn();
        assertTrue(profile.mAllowedAppsVpn.contains("com.example.mail"));
        assertFalse(profile.mAllowedAppsVpn.contains("com.example.browser"));
        // The list is an allow list, so only Mail goes through the tunnel.
        assertFalse(profile.mAllowedAppsVpnAreDisallowed);

        // A freshly opened app list shows the saved choice, so the choice outlives the screen.
        host.start(SelectApplicationsActivity.class);
        ListView again = host.foreground.findViewById(R.id.app_list);
        assertTrue(again.isItemChecked(row(again, "Mail")));
        assertFalse(again.isItemChecked(row(again, "Browser")));
    }

    @Test
    public void killSwitchOpensTheSystemVpnSettings() {
        host = new AppHost().start(Tunnel_Settings_Activity.class);
        click(host.foreground.findViewById(R.id.kill_switch));
        host.runUntil(3000, () -> {
            // peek leaves the intent in the queue, so getNextStartedActivity below can still read
            // it.
            Intent i = shadowOf(AppHost.app()).peekNextStartedActivity();
            return i != null && Settings.ACTION_VPN_SETTINGS.equals(i.getAction());
        });
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(AppHost.app()).getNextStartedActivity().getAction());
        assertTrue(host.foreground instanceof Kill_Switch_Activity);
        // Kill_Switch_Activity opens the system VPN settings and then closes itself.
        assertTrue(host.foreground.isFinishing());
    }

    @Test
    public void profileTabShowsTheUserAndOpensUpgradeAndChangePassword() throws Exception {
        String e = register("Profile User");
        HomeActivity home = signedInHome(e);
        openTab(R.id.ivProfile);
        assertEquals("Profile User", ((EditText) home.findViewById(R.id.tvName)).getText().toString());
        assertEquals(e, ((EditText) home.findViewById(R.id.tvEmail)).getText().toString());
        // A newly registered account shows the Trial package.
        assertEquals("Trial", text(home, R.id.tvPackage));
        assertEquals(BillingActivity.class.getName(), nextStarted(home, R.id.bUpgrade));
        assertEquals(Tunnel_Change_Password.class.getName(), nextStarted(home, R.id.llChangePassword));
    }

    @Test
    public void settingsTabRowsOpenKillSwitchSplitTunnelUpgradeShareAndWebPages() throws Exception {
        String e = register("Settings User");
        HomeActivity home = signedInHome(e);
        openTab(R.id.ivSettings);
        assertEquals(e, text(home, R.id.tvEmail));

        click(home.findViewById(R.id.svKillSwitch));
        // While IKEv2 is selected, the kill switch row only shows this toast.
        assertEquals(home.getString(R.string.m_kill_switch_ikev_not_supported), ShadowToast.getTextOfLatestToast());
        check(home.findViewById(R.id.radioBtnTCP));
        click(home.findViewById(R.id.svKillSwitch));
        // Once TCP is checked, the same row opens the system VPN settings.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        assertEquals(SelectApplicationsActivity.class.getName(), nextStarted(home, R.id.svSplitTunnel));
        assertEquals(BillingActivity.class.getName(), nextStarted(home, R.id.svUpgrade));
        click(home.findViewById(R.id.svShare));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps the send intent, whose text is the app's site address.
        assertEquals("www.vpnapp.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        click(home.findViewById(R.id.svPolicy));
        host.runUntil(3000, () -> host.foreground instanceof WebViwActivity);
        Activity web = host.foreground;
        // The policy row opens the web screen on the site's privacy policy page.
        assertEquals("https://vpnapp.example/privacy-policy?device=ios",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webViewsignup)).getLastLoadedUrl());
        assertEquals(home.getString(R.string.policy), text(web, com.valtavo.tunnelghost.R.id.tvTitle));
    }

    @Test
    public void settingsLogoutRevokesTheUsersTokenThroughTheApiAndLandsOnLogin() throws Exception {
        String e = register("Logout User");
        signedInHome(e);
        String token = new SessionManager(AppHost.app()).gettunneltoken();
        // The token works before logout.
        assertEquals(200, get("api/user/info", token));
        openTab(R.id.ivSettings);
        click(host.foreground.findViewById(R.id.tvLogout));
        // The positive button of the confirm dialog performs the logout.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        host.runUntil(10000, () -> host.foreground instanceof Tunnel_Login_Activity);

        assertEquals(Tunnel_Login_Activity.class, host.foreground.getClass());
        SessionManager s = new SessionManager(AppHost.app());
        assertFalse(s.getLoggedin());
        assertNull(s.gettunneltoken());
        // The same token is refused afterwards, so logout revoked it on the backend and did not
        // just clear the session.
        assertEquals(401, get("api/user/info", token));
    }

    @Test
    public void aLogoutAnsweredWithAnErrorStatusKeepsTheUserSignedInOnSettings() throws Exception {
        HomeActivity home = signedInHome(register("Failed Logout User"));
        openTab(R.id.ivSettings);
        // Makes v1/logout answer 500, and the finally block below removes the failure.
        SplashTest.backend("POST", "__test/fail", "path=v1/logout&status=500");
        try {
            click(home.findViewById(R.id.tvLogout));
            click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            host.runUntil(10000, () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            SplashTest.backend("POST", "__test/fail", "path=v1/logout");
        }

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertSame(home, host.foreground);
        // The error leaves the session logged in and home in front.
        assertTrue(new SessionManager(AppHost.app()).getLoggedin());
    }

    @Test
    public void logoutWhileConnectedDisconnectsFirstAndLogsOutOnceTheTunnelIsDown() throws Exception {
        String e = register("Connected User");
        HomeActivity home = signedInHome(e);
        openTab(R.id.ivSettings);
        // The default IKEv2 selection connects through the strongSwan service.
        home.onConnectClicked();
        host.runVpnUntil(5000, () -> VpnProfileControlActivity.mService != null
                && VpnProfileControlActivity.mService.getState() == VpnStateService.State.CONNECTED);
        assertTrue(home.isVPNConnected());

        click(home.findViewById(R.id.tvLogout));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // runVpnUntil lets the engine disconnect before the login screen appears.
        host.runVpnUntil(10000, () -> host.foreground instanceof Tunnel_Login_Activity);

        // The tunnel ends DISABLED once logout has completed.
        assertEquals(VpnStateService.State.DISABLED, VpnProfileControlActivity.mService.getState());
        assertEquals(Tunnel_Login_Activity.class, host.foreground.getClass());
        assertFalse(new SessionManager(AppHost.app()).getLoggedin());
        // Home's settings listener is cleared once logout is done.
        assertNull(home.getSettingsActionListener());
    }

    @Test
    public void settingsTabUnderTheTvHomeChangesProtocolAndLogsOut() throws Exception {
        signedInHome(register("Tv User"));
        // The TV home starts on the same host, logged in by the line above.
        host.start(Tunnel_TvHomeActivity.class);
        Activity tv = host.foreground;
        openTab(R.id.ivSettings);
        check(tv.findViewById(R.id.radioBtnUDP));
        // The TV settings tab stores the protocol in the session as the text UDP.
        assertEquals("UDP", new SessionManager(AppHost.app()).getSelectedProtocol());
        click(tv.findViewById(R.id.tvLogout));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        host.runUntil(10000, () -> host.foreground instanceof Tunnel_Login_Activity);
        assertEquals(Tunnel_Login_Activity.class, host.foreground.getClass());
        assertFalse(new SessionManager(AppHost.app()).getLoggedin());
    }

    // ------------------------------------------------------------------ helpers

    private HomeActivity guestHome() {
        host = new AppHost().start(SplashActivity.class);
        // The splash sends a guest straight to home.
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        assertEquals(HomeActivity.class, host.foreground.getClass());
        return (HomeActivity) host.foreground;
    }

    private HomeActivity signedInHome(String email) {
        host = new AppHost().start(Tunnel_Login_Activity.class);
        Activity login = host.foreground;
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.pass)).setText("secret123");
        click(login.findViewById(R.id.signin));
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        assertEquals(HomeActivity.class, host.foreground.getClass());
        return (HomeActivity) host.foreground;
    }

    /** The screen's back button closes it; the system shows the screen below again. */
    private void back(int button, Activity below) {
        click(host.foreground.findViewById(button));
        // The button finishes the screen, and setting foreground by hand makes later lookups use
        // the screen below.
        assertTrue(host.foreground.isFinishing());
        host.foreground = below;
    }

    private void openTab(int item) {
        host.run(1500); // the home tab's requests answer before the user moves on
        click(host.foreground.findViewById(R.id.bottomMenu).findViewById(item));
        // The short run lets the chosen tab's views appear before the test reads them.
        host.run(200);
    }

    private static void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the app a label without needing any resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(AppHost.app().getPackageManager()).installPackage(info);
    }

    private static int row(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared to the label with equals, so the adapter's items must be the
            // label strings.
            if (label.equals(list.getAdapter().getItem(i))) return i;
        }
        throw new AssertionError("no row " + label);
    }

    private static void clickRow(ListView list, String label) {
        int i = row(list, label);
        // performItemClick returns true only when an item click listener handled the click.
        assertTrue(list.performItemClick(null, i, list.getAdapter().getItemId(i)));
    }

    private static String nextStarted(Activity a, int id) {
        click(a.findViewById(id));
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static void click(View v) {
        // Fails when the view has no click listener; idling the main looper then runs what the
        // click posted.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void check(RadioButton b) {
        // performClick is used rather than setChecked, so the button's listener runs as it would
        // for a user tap.
        b.performClick();
        assertTrue(b.isChecked());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String register(String name) throws Exception {
        // nanoTime keeps each email new, so register never runs into an existing account.
        String e = "settings" + System.nanoTime() + "@mail.com";
        FormBody form = new FormBody.Builder().add("full_name", name).add("email", e).add("password", "secret123").build();
        try (Response res = HTTP.newCall(new Request.Builder().url("https://admin.vpn-backend.example/api/auth/register").post(form).build()).execute()) {
            // try-with-resources closes the response after the status check.
            assertEquals(200, res.code());
        }
        return e;
    }

    private static int get(String path, String token) throws Exception {
        Request r = new Request.Builder().url("https://admin.vpn-backend.example/" + path).header("Authorization", "Bearer " + token).build();
        try (Response res = HTTP.newCall(r).execute()) {
            // Only the status code is returned; 200 and 401 tell a live token from a revoked one.
            return res.code();
        }
    }
}
