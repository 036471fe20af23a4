// Stand-in for ics-openvpn's AIDL interface de.blinkt.openvpn.core.IOpenVPNServiceInternal (the
// engine is not built here): only stopVPN, which the app calls on the bound OpenVPNService. The
// service lives in the app's own process, so Stub.asInterface hands back the local binder.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal extends IInterface {

    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IOpenVPNServiceInternal";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNServiceInternal asInterface(IBinder obj) {
            if (obj == null) return null;
            // Remote binders give null here; AIDL stubs wrap them in a proxy.
            return (IOpenVPNServiceInternal) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
