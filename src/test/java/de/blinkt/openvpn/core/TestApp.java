package de.blinkt.openvpn.core;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.PicassoProvider;

/**
 * The application under Robolectric, which picks it up by its name. A device starts Firebase
 * through the FirebaseInitProvider that the manifest declares; Robolectric starts no providers,
 * so this does the same before the app runs, and likewise for Picasso's PicassoProvider.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        new PicassoProvider().attachInfo(this, null);
        super.onCreate();
    }
}
