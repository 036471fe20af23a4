package de.blinkt.openvpn.core;

import com.google.firebase.FirebaseApp;

/**
 * The application under Robolectric, which picks it up by its name. A device starts Firebase
 * through the FirebaseInitProvider that the manifest declares; Robolectric starts no providers,
 * so this does the same before the app runs.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
