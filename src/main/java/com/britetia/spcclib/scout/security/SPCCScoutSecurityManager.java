/*
 * Forwards screen-lock PIN, factory-reset and reboot requests to the remote service through
 * IServiceInterface. Each remote exception is caught and logged under TAG instead of being thrown.
 */
package com.britetia.spcclib.scout.security;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.britetia.spccservice.aidl.IServiceInterface;

public class SPCCScoutSecurityManager {
	private static final String TAG ="SPCCScoutSecurityMgr";
	Context mContext;
	IServiceInterface mServiceInterface;
	public SPCCScoutSecurityManager(IServiceInterface SIF,Context c) {
		mServiceInterface = SIF;
		mContext = c;
	}
	
	//Set ScreenLock
	public boolean setScreenLockPin(String pin) {
		boolean result = false;
		try {
			result = mServiceInterface.setScreenLockPin(pin);
		} catch(RemoteException e) {
			Log.e(TAG, " : configVpnProfile : "+e.getMessage());
		}
		return result;
	}

	/**
	 * doFDR and doReboot return nothing, so a failed remote call shows up only in the log.
	 */
	public void doFDR() {
		try {
			mServiceInterface.doFDR();
		} catch(RemoteException e) {
			Log.e(TAG, " : configVpnProfile : "+e.getMessage());
		}
	}
	
	public void doReboot() {
		try {
			mServiceInterface.doReboot();
		} catch(RemoteException e) {
			Log.e(TAG, " : configVpnProfile : "+e.getMessage());
		}
	}
}
