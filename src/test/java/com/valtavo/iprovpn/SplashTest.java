/*
 * Drives the phone and TV splash screens under Robolectric against the test backend, and checks
 * which screen each launch ends on. Each case first sets up a condition: a forced failure of the
 * settings request, maintenance on, a registered user with saved credentials, no active network,
 * TV UI mode or a saved Google account. Then route starts the splash and runs the looper until the
 * expected activity is in front or 15000 ms pass. Rules posted to the backend's __test paths hold
 * for every later request, so each case that sets one clears or restores it in a finally block.
 * Otherwise later cases would inherit the failure or the maintenance mode.
 */
package com.valtavo.iprovpn;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;

import com.valtavo.iprovpn.tv.ui.activity.TvSplashActivity;
import com.valtavo.iprovpn.ui.activity.HomeActivity;
import com.valtavo.iprovpn.ui.activity.No_internet_Screen;
import com.valtavo.iprovpn.ui.activity.SplashActivity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity;
import com.valtavo.iprovpn.ui.activity.Tunnel_TvHomeActivity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Under_Main;
import com.valtavo.iprovpn.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screens: settings fetched and stored, then the route two seconds later. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void tvSplashWhoseSettingsFailOffersRetryAndReleasesItsWakeLock() throws IOException {
        // Makes the settings request answer 500 until the finally block posts the same path with
        // no status, which clears the rule.
        backend("POST", "__test/fail", "path=api/site/getSetting&status=500");
        try {
            org.robolectric.android.controller.ActivityController<TvSplashActivity> splash =
                    org.robolectric.Robolectric.buildActivity(TvSplashActivity.class).setup();
            // Taken right after setup, so the most recent wake lock is the one created during this
            // launch.
            android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
            // The host is attached to the already built activity instead of starting its own, so
            // runUntil follows whatever the splash opens next.
            AppHost host = new AppHost();
            host.foreground = splash.get();
            host.runUntil(15000, () -> host.foreground instanceof No_internet_Screen);
            assertEquals(No_internet_Screen.class, host.foreground.getClass());
            // The splash finishes itself once it has handed over to the no-internet screen.
            assertTrue(splash.get().isFinishing());
            // The lock is only expected to be free after the full pause, stop and destroy
            // sequence, so the release is checked at the end of the activity's life.
            splash.pause().stop().destroy();
            assertFalse(lock.isHeld());
        } finally {
            backend("POST", "__test/fail", "path=api/site/getSetting");
        }
    }

    @Test
    public void guestOpensHomeWithSettingsAndAssetsStored() {
        route(SplashActivity.class, HomeActivity.class);
        SessionManager session = new SessionManager(AppHost.app());
        assertEquals("4.0.5", session.getVersionCode());
        assertEquals("Announcement", session.getannouncename());
        assertFalse(session.getLoggedin());
        assertTrue(AppHost.app().getSharedPreferences("app_values", 0).contains("app_details"));
    }

    @Test
    public void maintenanceOpensMaintenanceScreenWithTheMessage() throws Exception {
        // Saves the current maintenance message from the settings response so the finally block
        // can put it back unchanged.
        String message = new JSONObject(backend("POST", "__test/settings", "")).getString("maintenance_message");
        backend("POST", "__test/settings", "is_maintenance=1&maintenance_message=" + enc("Back at noon"));
        try {
            Activity shown = route(SplashActivity.class, Tunnel_Under_Main.class);
            assertTrue(AppHost.texts(shown).contains("Back at noon"));
        } finally {
            // Turns maintenance off and restores the saved message; left on, every later launch
            // would end on the maintenance screen.
            backend("POST", "__test/settings", "is_maintenance=0&maintenance_message=" + enc(message));
        }
    }

    @Test
    public void savedLoginOpensHomeWithTheUsersToken() throws IOException {
        // signUp builds a new address from System.nanoTime on each call, so a repeated run never
        // collides with a user already registered.
        String email = signUp("Ann Lee", "secret12");
        SessionManager session = savedLogin(email, "secret12");
        route(SplashActivity.class, HomeActivity.class);
        // savedLogin stores no token, so a non-empty token shows that the splash logged in with
        // the saved e-mail and password.
        assertTrue(session.gettunneltoken() != null && !session.gettunneltoken().isEmpty());
        assertEquals("Ann Lee", session.gettunnelname());
        assertTrue(session.getLoggedin());
    }

    @Test
    public void savedLoginThatFailsOrIsMissingOpensLogin() throws IOException {
        String email = signUp("Bo Ray", "secret12");
        // The user exists, but the saved password is wrong, so the server login fails.
        savedLogin(email, "wrong-pass");
        route(SplashActivity.class, Tunnel_Login_Activity.class);

        // Both values null: no saved credentials even though the logged-in flag is true; the
        // splash must still fall back to login and leave the token unset.
        SessionManager session = savedLogin(null, null);
        route(SplashActivity.class, Tunnel_Login_Activity.class);
        assertEquals(null, session.gettunneltoken());
    }

    @Test
    public void noNetworkOpensNoInternetScreen() {
        // Robolectric's ConnectivityManager shadow reports no connection when the active network
        // info is null.
        shadowOf(AppHost.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        route(SplashActivity.class, No_internet_Screen.class);
    }

    @Test
    public void tvSplashOnATvOpensTvHome() {
        // TvSplashActivity is checked on a TV mode device, which is the case where it goes to TV
        // home.
        shadowOf(AppHost.app().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        route(TvSplashActivity.class, Tunnel_TvHomeActivity.class);
    }

    @Test
    public void tvSplashOnATvLogsInASavedUserToTvHome() throws IOException {
        shadowOf(AppHost.app().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        String email = signUp("Cy Tan", "secret12");
        SessionManager session = savedLogin(email, "secret12");
        route(TvSplashActivity.class, Tunnel_TvHomeActivity.class);
        assertEquals("Cy Tan", session.gettunnelname());
    }

    @Test
    public void splashReleasesItsWakeLockWhenItEnds() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Reads the activity's private wakeLock field by reflection; it must be held while the
        // splash is still running.
        PowerManager.WakeLock lock = ReflectionHelpers.getField(splash.get(), "wakeLock");
        assertTrue(lock.isHeld());
        AppHost host = new AppHost();
        host.foreground = splash.get();
        // The splash leaves only after this guest launch has reached home, so the wait covers the
        // whole launch.
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void settingsThatFailOpenTheNoInternetScreen() throws IOException {
        try {
            // Status 500 covers a server error response.
            backend("POST", "__test/fail", "path=api/site/getSetting&status=500");
            route(SplashActivity.class, No_internet_Screen.class);
            // A second rule for the same path replaces the first with status 0, another failure
            // the splash must also route to the no-internet screen.
            backend("POST", "__test/fail", "path=api/site/getSetting&status=0");
            route(SplashActivity.class, No_internet_Screen.class);
        } finally {
            backend("POST", "__test/fail", "path=api/site/getSetting");
        }
    }

    @Test
    public void savedGoogleLoginThatTheServerRejectsOpensLogin() throws Exception {
        // nanoTime keeps the address unique, so the server has no earlier link for it.
        String email = "gail" + System.nanoTime() + "@gmail.com";
        // Links the address on the server to provider id first, while the saved login below offers
        // other, which does not match; the server's rejection is what the toast reports.
        backend("POST", "api/auth/socialLogin", "email=" + enc(email) + "&provider=google&provider_id=first");
        // The expiry is an hour ahead in seconds (now / 1000 + 3600), so the account is not
        // already expired when the splash reads it.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject()
                .put("id", "1088").put("email", email).put("displayName", "Gail Gray").put("givenName", "Gail")
                .put("familyName", "Gray").put("obfuscatedIdentifier", "other")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new JSONArray().put("email")).toString());
        zbn.zbc(AppHost.app()).zbe(new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build(), account);
        try {
            savedLogin(email, "other");
            route(SplashActivity.class, Tunnel_Login_Activity.class);
            assertEquals("This Google account does not match the one linked to " + email + ".", ShadowToast.getTextOfLatestToast());
        } finally {
            // Called in finally so it runs even when an assertion above fails.
            zbn.zbc(AppHost.app()).zbd();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Activity route(Class<? extends Activity> splash, Class<? extends Activity> to) {
        // Each call makes a new host, so the second launch in one test starts from a fresh splash.
        AppHost host = new AppHost().start(splash);
        host.runUntil(15000, () -> to.isInstance(host.foreground));
        // Exact class equality, not isInstance: after a timeout this reports which screen was
        // really shown, and a subclass of the target would also fail.
        assertEquals(to, host.foreground.getClass());
        return host.foreground;
    }

    /** What the login screen leaves behind after a login with e-mail and password. */
    private static SessionManager savedLogin(String email, String password) {
        SessionManager session = new SessionManager(AppHost.app());
        session.setUserEmail(email);
        session.setUserPassword(password);
        session.setUserEmailLogin(email);
        session.setUserPasswordLogin(password);
        session.setLoggedin(true);
        return session;
    }

    private static String signUp(String name, String password) throws IOException {
        String email = "splash" + System.nanoTime() + "@mail.example";
        backend("POST", "api/auth/register", "full_name=" + enc(name) + "&email=" + enc(email)
                + "&password=" + enc(password) + "&confirm_password=" + enc(password));
        return email;
    }

    /**
     * Sends one request to the test backend and returns the body as UTF-8 text; a null form sends
     * no body. Most callers ignore the result; the maintenance case parses it as JSON.
     */
    static String backend(String method, String path, String form) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://admin.vpn-backend.example/" + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For codes of 400 and above, HttpsURLConnection's getInputStream throws, so the body is
        // read from the error stream instead.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String enc(String s) {
        // Form encoding in UTF-8, e.g. "Back at noon" becomes Back+at+noon.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
