package com.android.internal.telephony;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * Compile-only stand-in for Android's hidden ITelephony binder interface, as it was before API 28
 * (android-all 15 has the interface but no longer endCall()). Only javac sees this file: the build
 * puts its class ahead of android-all on the compile class path and leaves it out of the runtime
 * classes, so at run time the device's own ITelephony answers. TruceTelephony calls endCall() only
 * below API 28. The bodies are never run.
 */
public interface ITelephony {
    /** Hangs up the current call; false when there was none to end. */
    boolean endCall() throws RemoteException;

    abstract class Stub {
        public static ITelephony asInterface(IBinder binder) {
            throw new RuntimeException("Stub!");
        }
    }
}
