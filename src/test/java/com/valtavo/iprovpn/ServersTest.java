/*
 * Exercises the server list end to end against the test backend. It covers the All, Free and
 * Premium tabs, and what a pick does for a free server, for a guest and for a logged-in user
 * without a subscription. It also covers adding and removing favourites from the server list
 * screen, the favourites screen and the home tab. Each test starts the app from its splash through
 * home(), sometimes after signedUp() has created an account and written a logged-in session, and
 * then opens the list. Rows are read from laid-out RecyclerView children, and results are checked
 * on screen and through the session or the backend's favourites list. In the assertions, ids 2, 3,
 * 4 and 5 are Frankfurt, Toronto, London and Tokyo.
 */
package com.valtavo.iprovpn;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.model.Server;
import com.valtavo.iprovpn.ui.activity.BillingActivity;
import com.valtavo.iprovpn.ui.activity.Favorite_sidenav_Location;
import com.valtavo.iprovpn.ui.activity.HomeActivity;
import com.valtavo.iprovpn.ui.activity.ServerList_Activity;
import com.valtavo.iprovpn.ui.activity.SplashActivity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity;
import com.valtavo.iprovpn.ui.fragment.base.homeFragments.FavouriteFragment;
import com.valtavo.iprovpn.ui.fragment.base.homeFragments.HomeFragment;
import com.valtavo.iprovpn.ui.fragment.Server_Free_Fragment;
import com.valtavo.iprovpn.ui.fragment.Server_Pre_Fragment;
import com.valtavo.iprovpn.ui.fragment.Servers_Fragement;
import com.valtavo.iprovpn.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the server list (All / Free / Premium), the premium gate and favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a phone screen tall enough to show the whole server list
public class ServersTest {
    /**
     * signedUp uses it for both the account and the session, so the app can log in again with the
     * stored pair.
     */
    static final String PASS = "secret123";
    /**
     * Order matters: the All tab must list these free servers first, then the premium ones, in
     * exactly this order.
     */
    static final List<String> FREE = Arrays.asList("United States - New York", "Germany - Frankfurt", "Canada - Toronto");
    static final List<String> PREMIUM = Arrays.asList("United Kingdom - London", "Japan - Tokyo", "Netherlands - Amsterdam");

    @Test
    public void theThreeTabsShowAllFreeAndPremiumServers() {
        AppHost host = home();
        Activity list = serverList(host);
        List<String> all = new ArrayList<>(FREE);
        all.addAll(PREMIUM);
        // names returns rows top to bottom, so this checks order as well as membership.
        assertEquals(all, names(list));

        list.findViewById(R.id.tab_free).performClick();
        // The click swaps fragments later, so the test waits for the Free fragment and its rows
        // rather than reading the old tab's rows.
        waitForTab(host, list, Server_Free_Fragment.class);
        assertEquals(FREE, names(list));

        list.findViewById(R.id.tab_premium).performClick();
        waitForTab(host, list, Server_Pre_Fragment.class);
        assertEquals(PREMIUM, names(list));
    }

    @Test
    public void aFreePickOpensHomeWithThatServerSelected() throws Exception {
        AppHost host = home();
        Activity list = serverList(host);
        row(list, "Germany - Frankfurt").performClick();
        // The pick closes the list and returns to home, which then fills in its server name.
        host.runUntil(10000, () -> host.foreground instanceof HomeActivity);

        assertTrue(list.isFinishing());
        host.runUntil(5000, () -> text(host.foreground, R.id.servername).equals("Germany - Frankfurt"));
        assertEquals("Germany - Frankfurt", text(host.foreground, R.id.servername));
        // Frankfurt's backend id is 2, read back from the server JSON stored in the session.
        assertEquals(2, storedServerId());
    }

    @Test
    public void aGuestPickingAPremiumServerIsAskedToLogInOrSignUp() throws Exception {
        AppHost host = home();
        Activity list = serverList(host);
        row(list, "Japan - Tokyo").performClick();

        // The premium gate shows a dialog instead of leaving the list.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_login).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Tunnel_Login_Activity.class.getName(),
                shadowOf(list).peekNextStartedActivity().getComponent().getClassName());
        assertFalse(list.isFinishing());
        // Tokyo is id 5, and the gated pick must not store it as the selected server.
        assertTrue(storedServerId() != 5);
    }

    @Test
    public void aLoggedInUserWithoutSubscriptionPickingAPremiumServerGoesToBilling() throws Exception {
        signedUp("servers.gate@mail.example");
        AppHost host = home();
        Activity list = serverList(host);
        row(list, "United Kingdom - London").performClick();
        host.runUntil(10000, () -> host.foreground instanceof BillingActivity);

        assertEquals(BillingActivity.class, host.foreground.getClass());
        assertFalse(list.isFinishing());
        // London is id 4, and the billing detour leaves the selection unchanged.
        assertTrue(storedServerId() != 4);
    }

    @Test
    public void aFavouriteIsAddedWithTheStarAndRemovedFromTheFavouritesScreen() throws Exception {
        signedUp("servers.fav@mail.example");
        AppHost host = home();
        Activity homeScreen = host.foreground;
        Activity list = serverList(host);

        star(host, list, "Canada - Toronto", R.id.un_fav, R.id.fav);
        star(host, list, "Japan - Tokyo", R.id.un_fav, R.id.fav);
        star(host, list, "Japan - Tokyo", R.id.fav, R.id.un_fav);
        // Toronto (id 3) was starred, while Tokyo was starred and then unstarred, so only 3
        // remains.
        assertEquals(Arrays.asList(3), favouriteIds());

        homeScreen.findViewById(R.id.sidenav_fav_location).performClick();
        // Waits for both the screen switch and its single favourite row, since the list fills in
        // after the activity shows.
        host.runUntil(10000, () -> host.foreground instanceof Favorite_sidenav_Location && rows(host.foreground).size() == 1);
        Activity favs = host.foreground;
        assertEquals("Canada - Toronto", ((TextView) rows(favs).get(0).findViewById(R.id.fav_server_name)).getText().toString());

        // Tapping the favourite row removes it; the empty view shows once the list is empty, and
        // the backend must agree.
        rows(favs).get(0).performClick();
        host.runUntil(10000, () -> favs.findViewById(R.id.empty_linear).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, favs.findViewById(R.id.empty_linear).getVisibility());
        assertEquals(new ArrayList<Integer>(), favouriteIds());
    }

    @Test
    public void theHomeTabsServerListStarsAndPicksTheRowsShownAroundASearch() throws Exception {
        signedUp("servers.search@mail.example");
        AppHost host = home();
        HomeActivity homeScreen = (HomeActivity) host.foreground;
        host.run(1500); // the home tab's requests answer first
        ((HomeFragment) homeScreen.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getSimpleName())).onServerListClicked();
        // All six servers show before any search.
        listRows(host, homeScreen, 6);

        ((TextView) homeScreen.findViewById(R.id.etSearch)).setText("Japan");
        listRows(host, homeScreen, 1).getChildAt(0).findViewById(R.id.star).performClick();
        // The favourite request shows a progress dialog, and its closing marks the answer.
        host.runUntil(10000, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList(5), favouriteIds());

        ((TextView) homeScreen.findViewById(R.id.etSearch)).setText("");
        // After the search is cleared, all six rows return and the first row is Toronto.
        View first = listRows(host, homeScreen, 6).getChildAt(0);
        assertEquals("Canada - Toronto", ((TextView) first.findViewById(R.id.vpn_name)).getText().toString());
        // The pick has to resolve against the rows now shown: position 0 must put Toronto in the
        // session, not Tokyo, which held position 0 during the search.
        first.performClick();
        host.run(300);
        assertEquals("Canada - Toronto", new SessionManager(AppHost.app()).getServerObject().getName());
    }

    @Test
    public void anUnfavouriteAnsweredWithAnErrorStatusKeepsTheFavouritesRow() throws Exception {
        signedUp("servers.favtab@mail.example");
        AppHost host = home();
        HomeActivity homeScreen = (HomeActivity) host.foreground;
        host.run(1500);
        FavouriteFragment favs = new FavouriteFragment();
        // commitNow attaches the fragment right away, so its list and adapter exist for the next
        // lines.
        homeScreen.getSupportFragmentManager().beginTransaction().replace(com.valtavo.tunnelghost.R.id.navContainer, favs).commitNow();
        host.runUntil(10000, () -> !ShadowDialog.getLatestDialog().isShowing());
        // A favourite row with id 3 and the favourited flag is added straight to the fragment's
        // list, so the test does not depend on earlier favourites.
        favs.getFavList().add(new Gson().fromJson("{\"id\":3,\"name\":\"Canada - Toronto\",\"protocol\":\"IKEV2\",\"is_favourited\":true}", Server.class));
        favs.getFavListAdapter().notifyDataSetChanged();

        // Makes the test backend answer v1/favourites with status 500 until it is reset.
        SplashTest.backend("POST", "__test/fail", "path=v1/favourites&status=500");
        try {
            listRows(host, homeScreen, 1).getChildAt(0).findViewById(R.id.star).performClick();
            host.runUntil(10000, () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Sent in finally and without a status, so later tests get normal answers even if the
            // click or the wait throws.
            SplashTest.backend("POST", "__test/fail", "path=v1/favourites");
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed unfavourite must close its dialog yet keep the row in the list.
        assertEquals(1, favs.getFavList().size());
    }

    // ------------------------------------------------------------------ helpers

    /** Waits until the screen's rvList shows this many rows. */
    static RecyclerView listRows(AppHost host, Activity a, int count) {
        // The null check covers the moment before the list is inflated, and the count is of
        // laid-out children, not adapter items.
        host.runUntil(10000, () -> a.findViewById(R.id.rvList) != null && ((RecyclerView) a.findViewById(R.id.rvList)).getChildCount() == count);
        RecyclerView rv = a.findViewById(R.id.rvList);
        assertEquals(count, rv.getChildCount());
        return rv;
    }

    /** A user who signed up earlier and stayed logged in, as the login screen leaves the session. */
    static void signedUp(String email) throws Exception {
        // Registers through the app's own API client, and any unsuccessful answer fails the test
        // here.
        assertTrue(Api.getClient().do_signup("Test User", email, PASS).execute().isSuccessful());
        SessionManager s = new SessionManager(AppHost.app());
        s.setUserEmail(email);
        s.setUserPassword(PASS);
        // With these three values set, the splash starts as a logged-in user.
        s.setLoggedin(true);
    }

    /** Starts the app from its launcher and waits for home. */
    static AppHost home() {
        AppHost host = new AppHost().start(SplashActivity.class);
        // Any screen other than HomeActivity after the wait fails the assert below.
        host.runUntil(20000, () -> host.foreground instanceof HomeActivity);
        assertEquals(HomeActivity.class, host.foreground.getClass());
        return host;
    }

    /** Opens the server list from the home side menu and waits for the All tab's rows. */
    static Activity serverList(AppHost host) {
        // The side menu item is waited for, because it may not exist until home's layout is in
        // place.
        host.runUntil(5000, () -> host.foreground.findViewById(R.id.sidenav_location) != null);
        host.foreground.findViewById(R.id.sidenav_location).performClick();
        host.runUntil(10000, () -> host.foreground instanceof ServerList_Activity);
        Activity list = host.foreground;
        // The All tab is Servers_Fragement, and the list is returned only once that tab shows
        // rows.
        waitForTab(host, list, Servers_Fragement.class);
        return list;
    }

    static void waitForTab(AppHost host, Activity list, Class<? extends Fragment> tab) {
        host.runUntil(10000, () -> {
            Fragment f = ((AppCompatActivity) list).getSupportFragmentManager().findFragmentById(R.id.server_list_container);
            // All three checks are needed: the right fragment class, a created view, and at least
            // one shown row.
            return tab.isInstance(f) && f.getView() != null && !rows(f.getView()).isEmpty();
        });
    }

    static List<View> rows(Activity a) {
        // Searches the whole window, so server_recycle is found whichever fragment holds it.
        return rows(a.getWindow().getDecorView());
    }

    /** The shown rows of the list's RecyclerView. */
    static List<View> rows(View root) {
        List<View> out = new ArrayList<>();
        RecyclerView rv = root.findViewById(R.id.server_recycle);
        // A missing or hidden list yields no rows instead of failing.
        if (rv == null || rv.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            // Hidden children and children with zero height are skipped, so only rows on screen
            // count; the h800dp config leaves room for all six.
            if (c.getVisibility() == View.VISIBLE && c.getHeight() > 0) out.add(c);
        }
        return out;
    }

    static List<String> names(Activity list) {
        List<String> out = new ArrayList<>();
        for (View r : rows(list)) out.add(((TextView) r.findViewById(R.id.servername)).getText().toString());
        return out;
    }

    static View row(Activity list, String name) {
        for (View r : rows(list)) {
            if (((TextView) r.findViewById(R.id.servername)).getText().toString().equals(name)) return r;
        }
        // The message lists the names shown, so a missing row is easy to tell apart from an empty
        // list.
        throw new AssertionError(name + " not in " + names(list));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the row's shown star and waits until the other star shows. */
    static void star(AppHost host, Activity list, String server, int shown, int then) {
        View r = row(list, server);
        assertEquals(View.VISIBLE, r.findViewById(shown).getVisibility());
        r.findViewById(shown).performClick();
        // shown and then are the row's two star views; after the request the other star must be
        // visible and this one GONE.
        host.runUntil(10000, () -> r.findViewById(then).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, r.findViewById(then).getVisibility());
        assertEquals(View.GONE, r.findViewById(shown).getVisibility());
    }

    /** The id of the server the session holds as selected, or -1. */
    static int storedServerId() throws Exception {
        String json = new SessionManager(AppHost.app()).getserverobject();
        // The stored JSON nests the server fields under nameValuePairs, and -1 means no server was
        // stored.
        return json == null ? -1 : new JSONObject(json).getJSONObject("nameValuePairs").getInt("id");
    }

    /** The ids of the logged-in user's favourites, as the backend lists them. */
    static List<Integer> favouriteIds() throws Exception {
        // The session's token authorizes the request, so these are the favourites of whichever
        // user is signed in.
        String token = new SessionManager(AppHost.app()).gettunneltoken();
        JSONArray data = new JSONObject(Api.getClient().getserverswithtoken("Bearer " + token).execute().body().string())
                .getJSONObject("response").getJSONArray("data");
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            // A server counts only when is_favourite is 1, and the ids keep the backend's order.
            if (data.getJSONObject(i).getInt("is_favourite") == 1) out.add(data.getJSONObject(i).getInt("id"));
        }
        return out;
    }
}
