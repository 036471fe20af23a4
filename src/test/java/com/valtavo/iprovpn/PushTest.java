/*
 * Drives the app's push handling and its FCM token upload under Robolectric. One test hands a
 * notification message to the messaging service on a separate thread, checks the notification that
 * gets posted, and follows its tap intent to the home screen. The other test plants a token in the
 * Firebase SDK's token store through reflection. It then launches the phone splash and the TV
 * splash in turn and counts the upload records the test backend holds for that token. The planted
 * token stays in the store across tests, so the after-hook removes it.
 */
package com.valtavo.iprovpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valtavo.iprovpn.services.MyFirebaseMessagingService;
import com.valtavo.iprovpn.tv.ui.activity.TvSplashActivity;
import com.valtavo.iprovpn.ui.activity.HomeActivity;
import com.valtavo.iprovpn.ui.activity.SplashActivity;
import com.valtavo.iprovpn.ui.activity.Tunnel_TvHomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and the FCM token upload. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void messagePostsItsNotificationAndItsTapOpensHome() {
        Bundle data = new Bundle();
        // The gcm.n keys are the Firebase notification payload keys, so RemoteMessage reads this
        // bundle as a notification with a title, body and image.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "New servers");
        data.putString("gcm.n.body", "Premium servers are online in Asia.");
        data.putString("gcm.n.image", "https://assets.serverlist.example/storage/uploads/flag/jp.png");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        AppHost host = new AppHost();
        // FCM hands a message to the service on its own worker thread.
        Thread fcm = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        fcm.start();
        // Once the thread has ended, onMessageReceived has returned, so the notification can be
        // looked up.
        host.runUntil(20000, () -> !fcm.isAlive());

        NotificationManager nm = AppHost.app().getSystemService(NotificationManager.class);
        // The service must have created a channel whose id is the package name before posting.
        assertNotNull(nm.getNotificationChannel("com.valtavo.iprovpn"));
        // 0 is the notification id the service posts under.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("New servers", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Because the payload carries an image, the notification uses the big picture template and
        // not just a title and text.
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));

        // The saved intent is what tapping the notification would fire, and starting it in the
        // host plays out that tap.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        host.start(tap).runUntil(10000, () -> host.foreground instanceof HomeActivity);
        assertEquals(HomeActivity.class, host.foreground.getClass());
    }

    @Test
    public void phoneAndTvHomeSendTheFcmTokenToTheBackend() throws Exception {
        // nanoTime makes the token unique to this run, so fcmRecords ignores uploads left by
        // earlier tests.
        String token = "fcm-token-" + System.nanoTime();
        playServicesIssued(token);
        // The phone splash uploads the stored token once, and that record must be tagged android.
        new AppHost().start(SplashActivity.class).runUntil(20000, () -> fcmRecords(token).size() == 1);
        assertEquals(1, fcmRecords(token).size());
        assertEquals("android", fcmRecords(token).get(0).getString("device"));

        // Switching the UI mode to television lets the TV splash route to the TV home.
        shadowOf(AppHost.app().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        AppHost tv = new AppHost().start(TvSplashActivity.class);
        // Uploading the same token again adds a second record, so the backend keeps one record per
        // upload rather than one per token.
        tv.runUntil(20000, () -> fcmRecords(token).size() == 2);
        assertEquals(Tunnel_TvHomeActivity.class, tv.foreground.getClass());
        assertEquals(2, fcmRecords(token).size());
    }

    @After
    public void forgetToken() throws Exception {
        playServicesIssued(null);
    }

    /**
     * Google Play services' part: it issued this install an FCM token earlier, which the Firebase
     * SDK keeps in its token store (there is no Play services here to issue one); null takes it
     * back, as the store outlives the test.
     */
    private static void playServicesIssued(String token) throws Exception {
        // Called only for its side effect: the result is dropped and the static store field is
        // read next.
        FirebaseInstanceId.getInstance();
        Field storeField = FirebaseInstanceId.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(null);
        // Token entries are keyed by the app's sender id, so saving and deleting both use it.
        String sender = FirebaseApp.getInstance().getOptions().getGcmSenderId();
        if (token == null) {
            Method delete = store.getClass().getDeclaredMethod("deleteToken", String.class, String.class, String.class);
            delete.setAccessible(true);
            // The subtype, sender and scope match the saveToken call below, so this removes the
            // entry a test planted.
            delete.invoke(store, "", sender, "*");
            return;
        }
        Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        // The token is saved together with the installed app's versionCode.
        String appVersion = String.valueOf(AppHost.app().getPackageManager().getPackageInfo(AppHost.app().getPackageName(), 0).versionCode);
        save.invoke(store, "", sender, "*", token, appVersion);
    }

    private static List<JSONObject> fcmRecords(String token) {
        try {
            // The test backend lists every stored fcm record, and filtering on the token leaves
            // only this test's uploads.
            JSONArray records = new JSONArray(SplashTest.backend("GET", "__test/records?type=fcm", null));
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                if (token.equals(records.getJSONObject(i).optString("token"))) found.add(records.getJSONObject(i));
            }
            return found;
        } catch (Exception e) {
            // Checked JSON and I/O errors are rethrown unchecked so the method can sit inside
            // runUntil conditions.
            throw new IllegalStateException(e);
        }
    }
}
