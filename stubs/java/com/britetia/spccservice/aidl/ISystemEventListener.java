package com.britetia.spccservice.aidl;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Stand-in for the britetia SPCC system service's event callback interface (vendor SDK, served by
 * no registry): the service calls it on shutdown, airplane mode and factory reset. Stub is the
 * binder that SystemEventListener subclasses.
 */
public interface ISystemEventListener {
    void onDeviceShutdown() throws RemoteException;
    void onAirplaneModeEnabled() throws RemoteException;
    void onFactoryReset() throws RemoteException;

    abstract class Stub extends Binder implements ISystemEventListener {
    }
}
