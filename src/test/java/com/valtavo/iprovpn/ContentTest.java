/*
 * Exercises the app's content screens under Robolectric: notifications, FAQs, terms and privacy
 * pages, the web page screen, the home side menu, the announcement banner and logout. Most tests
 * register a fresh account over HTTP, sign in through the real login screen, then drive views by
 * clicking them and letting the main looper run. AppHost records started activities and the one in
 * front. Backend state is changed through the __test endpoints before the screen that loads it is
 * opened, and changed settings are put back in a finally block. Every host from the sign-in
 * helpers is kept so its HomeActivity instances can be detached after each test.
 */
package com.valtavo.iprovpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.iprovpn.ui.activity.Account_Details_Tunnel;
import com.valtavo.iprovpn.ui.activity.Favorite_sidenav_Location;
import com.valtavo.iprovpn.ui.activity.HomeActivity;
import com.valtavo.iprovpn.ui.activity.SplashActivity;
import com.valtavo.iprovpn.ui.activity.Terms_and_Conditions_Activity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Faqs_Activty;
import com.valtavo.iprovpn.ui.activity.Tunnel_Land_Faq;
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Need_Help_Inside;
import com.valtavo.iprovpn.ui.activity.Tunnel_Notification_Activity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Notification_Land;
import com.valtavo.iprovpn.ui.activity.Tunnel_Settings_Activity;
import com.valtavo.iprovpn.ui.activity.WebViwActivity;
import com.valtavo.iprovpn.utils.SessionManager;

import de.blinkt.openvpn.core.VpnStatus;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Content jobs: notifications, FAQ, terms and privacy, web pages, home side menu. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * Base URL that post appends its path to, so paths are given without a leading slash and this
     * must end with '/'.
     */
    private static final String API = "https://admin.vpn-backend.example/";
    /**
     * One client shared by every test; post closes each Response so its connection is released.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Hosts created by guestHome and signedInHome, kept so stopHomes can reach every HomeActivity
     * they started; JUnit builds a new instance per test, so the list starts empty each time.
     */
    private final List<AppHost> hosts = new ArrayList<>();

    /**
     * Runs after each test: every started HomeActivity has its thread interrupted and is removed
     * as a state and byte count listener. VpnStatus is reached through static methods, so without
     * this its registrations outlive the test's activities.
     */
    @After
    public void stopHomes() {
        for (AppHost h : hosts) {
            for (Activity a : h.started) {
                if (a instanceof HomeActivity) {
                    ((HomeActivity) a).getThread().interrupt();
                    VpnStatus.removeStateListener((HomeActivity) a);
                    VpnStatus.removeByteCountListener((HomeActivity) a);
                }
            }
        }
    }

    @Test
    public void sideMenuNotificationsListTheUsersNotifications() throws Exception {
        AppHost host = signedInHome(register());
        click(host.foreground.findViewById(R.id.nav_menu));
        click(host.foreground.findViewById(R.id.notifications));
        // Waits for both the screen switch and the first notification's text, since the list fills
        // in after the activity has started.
        host.runUntil(5000, () -> host.foreground instanceof Tunnel_Notification_Activity
                && AppHost.texts(host.foreground).contains("Welcome to the VPN."));
        assertTrue(AppHost.texts(host.foreground).contains("New premium servers are now online"));
        // With notifications listed, the empty view stays hidden.
        assertEquals(View.GONE, host.foreground.findViewById(R.id.no_notification).getVisibility());
    }

    @Test
    public void withNoNotificationsTheEmptyViewShowsAndItsRefreshLoadsNewOnes() throws Exception {
        String e = register();
        AppHost host = signedInHome(e);
        // none=1 on __test/notifications empties this account's list before the screen opens, so
        // its first load shows the empty view.
        post("__test/notifications", "email", e, "none", "1");
        // Opened directly through the host rather than through the side menu.
        host.start(Tunnel_Notification_Land.class);
        // Captured once so the wait lambdas keep checking this screen even if another activity
        // comes to the front.
        Activity screen = host.foreground;
        host.runUntil(5000, () -> screen.findViewById(R.id.no_notification).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_notification).getVisibility());

        // Switching back to none=0 before the refresh means the list can only have come from the
        // refresh, not from the first load.
        post("__test/notifications", "email", e, "none", "0");
        click(screen.findViewById(R.id.btn_refresh));
        host.runUntil(5000, () -> AppHost.texts(screen).contains("Welcome to the VPN."));
        assertTrue(AppHost.texts(screen).contains("Welcome to the VPN."));
        assertEquals(View.GONE, screen.findViewById(R.id.no_notification).getVisibility());
    }

    @Test
    public void withNoDataFieldBothNotificationScreensShowTheEmptyViewAndItsRefreshWorks() throws Exception {
        String e = register();
        AppHost host = signedInHome(e);
        // Runs the same empty-then-refresh check on both notification screens in turn.
        for (Class<? extends Activity> c : Arrays.asList(Tunnel_Notification_Activity.class, Tunnel_Notification_Land.class)) {
            // none=2, which the test's name ties to an answer with no data field; it is set again
            // at the top of each pass because the previous pass ended with none=0.
            post("__test/notifications", "email", e, "none", "2");
            host.start(c);
            Activity screen = host.foreground;
            host.runUntil(5000, () -> screen.findViewById(R.id.no_notification).getVisibility() == View.VISIBLE);
            // The screen's class name is the assert message, so a failure names which of the two
            // screens broke.
            assertEquals(c.getSimpleName(), View.VISIBLE, screen.findViewById(R.id.no_notification).getVisibility());

            post("__test/notifications", "email", e, "none", "0");
            click(screen.findViewById(R.id.btn_refresh));
            host.runUntil(5000, () -> AppHost.texts(screen).contains("Welcome to the VPN."));
            assertTrue(c.getSimpleName(), AppHost.texts(screen).contains("Welcome to the VPN."));
        }
    }

    @Test
    public void faqsListTheQuestionsAndTappingOneOpensItsAnswerOnly() throws Exception {
        AppHost host = signedInHome(register());
        click(host.foreground.findViewById(R.id.nav_menu));
        click(host.foreground.findViewById(R.id.faqs));
        // rows is 0 until an adapter is set, so the wait needs the FAQ screen in front and all
        // three questions laid out.
        host.runUntil(5000, () -> host.foreground instanceof Tunnel_Faqs_Activty && rows(host.foreground, R.id.faq_questions) == 3);
        RecyclerView list = host.foreground.findViewById(R.id.faq_questions);
        assertEquals("What is a VPN?", text(row(list, 0), R.id.question));
        // Answers start collapsed.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.layout_answer).getVisibility());

        // Tapping a question opens its answer.
        click(row(list, 0).findViewById(R.id.layout_question));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.layout_answer).getVisibility());
        assertTrue(text(row(list, 0), R.id.answers).startsWith("A VPN sends your traffic"));
        // Opening the second question closes the first, so at most one answer is open at a time.
        click(row(list, 1).findViewById(R.id.layout_question));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.layout_answer).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.layout_answer).getVisibility());

        // The second FAQ screen is only checked for the same three questions.
        host.start(Tunnel_Land_Faq.class);
        host.runUntil(5000, () -> rows(host.foreground, R.id.faq_questions) == 3);
        assertEquals(3, rows(host.foreground, R.id.faq_questions));
    }

    @Test
    public void termsAndPrivacyShowTheirPagesAndAgreeGoesHome() throws Exception {
        AppHost host = signedInHome(register());
        // The home activity is kept because the side menu lives on it; the later menu clicks go to
        // it even while a page screen is in front.
        Activity home = host.foreground;
        click(home.findViewById(R.id.nav_menu));
        click(home.findViewById(R.id.privacy));
        // The page body arrives after the screen opens, so the wait also needs non-empty text.
        host.runUntil(5000, () -> host.foreground instanceof Terms_and_Conditions_Activity
                && text(host.foreground, R.id.terms_text).length() > 0);
        // txt2 holds the page title; Privacy Policy is the same string the side menu test finds in
        // the "terms" extra.
        assertEquals("Privacy Policy", text(host.foreground, R.id.txt2));
        assertTrue(text(host.foreground, R.id.terms_text).contains("We keep no logs of your browsing."));

        click(home.findViewById(R.id.nav_menu));
        click(home.findViewById(R.id.terms));
        // The privacy page is also a Terms_and_Conditions_Activity, so the title prefix is what
        // tells the newly opened terms page apart from it.
        host.runUntil(5000, () -> host.foreground instanceof Terms_and_Conditions_Activity
                && text(host.foreground, R.id.txt2).startsWith("Terms") && text(host.foreground, R.id.terms_text).length() > 0);
        Activity terms = host.foreground;
        assertTrue(text(terms, R.id.terms_text).contains("Use the service lawfully."));
        // Agree finishes the terms screen, and home comes back to the front.
        click(terms.findViewById(R.id.agree));
        assertTrue(terms.isFinishing());
        host.runUntil(3000, () -> host.foreground instanceof HomeActivity);
        assertTrue(host.foreground instanceof HomeActivity);
    }

    @Test
    public void webPageOpensTheGivenUrlUnderItsTitle() {
        // Opened straight from an intent without signing in, so no host joins hosts and stopHomes
        // has nothing to detach.
        Intent i = new Intent(AppHost.app(), WebViwActivity.class);
        i.putExtra(WebViwActivity.PARAM_WEB_VIEW_URL, "https://vpnapp.example/about?device=ios");
        i.putExtra("title", "About");
        AppHost host = new AppHost().start(i);
        // Robolectric's WebView shadow records the URL handed to loadUrl, so the check needs no
        // network.
        assertEquals("https://vpnapp.example/about?device=ios",
                shadowOf((android.webkit.WebView) host.foreground.findViewById(R.id.webViewsignup)).getLastLoadedUrl());
        // The title view id is taken from the com.valtavo.tunnelghost R class, where the layout's
        // tvTitle is declared.
        assertEquals("About", text(host.foreground, com.valtavo.tunnelghost.R.id.tvTitle));
    }

    @Test
    public void sideMenuOpensEachScreenAndSharesReferralAndRatesInTheStore() throws Exception {
        AppHost host = signedInHome(register());
        Activity home = host.foreground;
        // The menu is opened once; each nextStarted call clicks an item and takes the next
        // recorded intent, so each assertion sees the intent from its own click.
        click(home.findViewById(R.id.nav_menu));
        assertEquals(Tunnel_Need_Help_Inside.class.getName(), nextStarted(home, R.id.setting));
        assertEquals(Account_Details_Tunnel.class.getName(), nextStarted(home, R.id.account_details));
        assertEquals(Favorite_sidenav_Location.class.getName(), nextStarted(home, R.id.sidenav_fav_location));
        assertEquals(Tunnel_Settings_Activity.class.getName(), nextStarted(home, R.id.setting_inside));
        assertEquals(Tunnel_Notification_Activity.class.getName(), nextStarted(home, R.id.notifications));
        assertEquals(Tunnel_Faqs_Activty.class.getName(), nextStarted(home, R.id.faqs));
        // Terms and privacy open the same activity, so they are told apart by their "terms" extra
        // rather than by class.
        assertEquals("Terms & Conditions", nextStartedIntent(home, R.id.terms).getStringExtra("terms"));
        assertEquals("Privacy Policy", nextStartedIntent(home, R.id.privacy).getStringExtra("terms"));

        Intent rate = nextStartedIntent(home, R.id.rate_us);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), rate.getDataString());

        // The referral text is wrapped in a chooser, so it is read from the chooser's
        // EXTRA_INTENT: a link on links.vpnapp.example followed by the store URL.
        click(home.findViewById(R.id.refer_frnd));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("https://links.vpnapp.example/"));
        assertTrue(shared, shared.endsWith("https://play.google.com/store/apps/details?id=com.example.vpnapp"));
    }

    @Test
    public void announcementShowsOnlyWhenTheSettingsTurnItOnAndOpensItsLink() throws Exception {
        AppHost host = guestHome();
        // With the default settings the announcement is hidden.
        assertEquals(View.GONE, host.foreground.findViewById(R.id.annoucement).getVisibility());
        // Turns the announcement on with a link and text; a second guest home is then opened so
        // its start reads the new settings.
        post("__test/settings", "announcement_status", "1", "announcement_url", "https://vpnapp.example/offer", "announcement", "Summer offer");
        try {
            AppHost again = guestHome();
            Activity home = again.foreground;
            assertEquals(View.VISIBLE, home.findViewById(R.id.annoucement).getVisibility());
            assertTrue(AppHost.texts(home).contains("Summer offer"));
            Intent open = nextStartedIntent(home, R.id.annoucement);
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("https://vpnapp.example/offer", open.getDataString());
        } finally {
            // Restores the default settings even when an assertion fails, so later tests see the
            // announcement off.
            post("__test/settings", "announcement_status", "0", "announcement_url", "", "announcement", "Announcement");
        }
    }

    @Test
    public void sideMenuLogoutAsksThenClearsTheSessionAndOpensLogin() throws Exception {
        AppHost host = signedInHome(register());
        Activity home = host.foreground;
        click(home.findViewById(R.id.nav_menu));
        click(home.findViewById(R.id.logout));
        // The confirmation is an AlertDialog, read through ShadowDialog's latest dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button leaves the user logged in.
        click(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(new SessionManager(AppHost.app()).getLoggedin());

        // Clicked again without reopening the menu; performClick only needs the click listener,
        // not a visible menu.
        click(home.findViewById(R.id.logout));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming opens login and finishes home; the login flag, token and stored server are
        // all cleared.
        host.runUntil(5000, () -> host.foreground instanceof Tunnel_Login_Activity);
        assertTrue(home.isFinishing());
        SessionManager s = new SessionManager(AppHost.app());
        assertFalse(s.getLoggedin());
        assertNull(s.gettunneltoken());
        assertNull(s.getserverobject());
    }

    // ------------------------------------------------------------------ helpers

    private AppHost guestHome() {
        // The host is added to hosts before the wait, so stopHomes still reaches it when the wait
        // or the class check fails.
        AppHost host = new AppHost().start(SplashActivity.class);
        hosts.add(host);
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        // Compares the exact class, so only a HomeActivity itself passes.
        assertEquals(HomeActivity.class, host.foreground.getClass());
        return host;
    }

    private AppHost signedInHome(String email) {
        // Signs in with the password register used, after recording the host for stopHomes.
        AppHost host = new AppHost().start(Tunnel_Login_Activity.class);
        hosts.add(host);
        Activity login = host.foreground;
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.pass)).setText("secret123");
        click(login.findViewById(R.id.signin));
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        assertEquals(HomeActivity.class, host.foreground.getClass());
        return host;
    }

    private static int rows(Activity a, int id) {
        RecyclerView list = a.findViewById(id);
        // getChildCount counts only laid-out rows, so this can be below the adapter's item count
        // when not all rows are laid out.
        return list.getAdapter() == null ? 0 : list.getChildCount();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no laid-out row, so this
        // throws NullPointerException there.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Intent nextStartedIntent(Activity a, int id) {
        click(a.findViewById(id));
        // Robolectric returns and removes the oldest intent not yet taken, or null when the click
        // started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String nextStarted(Activity a, int id) {
        // Only works for explicit intents; an intent with no component, such as the ACTION_VIEW of
        // rate us, throws NullPointerException here.
        return nextStartedIntent(a, id).getComponent().getClassName();
    }

    private static void click(View v) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // the test right here.
        assertTrue(v.performClick());
        // Runs every task now due on the main looper, so what the click posted, such as starting
        // an activity or showing a dialog, has happened before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String register() throws Exception {
        // System.nanoTime makes each address new, so register never collides with an earlier
        // account.
        String e = "content" + System.nanoTime() + "@mail.com";
        assertEquals(200, post("api/auth/register", "full_name", "Content User", "email", e, "password", "secret123"));
        return e;
    }

    private static int post(String path, String... kv) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // kv holds name, value pairs: post("__test/notifications", "email", e, "none", "1") adds
        // email=e and none=1. An odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        // Blocks the test thread; try-with-resources closes the response, and only its status code
        // is returned.
        try (Response res = HTTP.newCall(new Request.Builder().url(API + path).post(form.build()).build()).execute()) {
            return res.code();
        }
    }
}
