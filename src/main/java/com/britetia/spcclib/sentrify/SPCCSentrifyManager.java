package com.britetia.spcclib.sentrify;

import android.os.RemoteException;
import android.util.Log;

import com.britetia.spccservice.aidl.IServiceInterface;

public class SPCCSentrifyManager {
	private static final String TAG = "SPCCSentrify";
	private IServiceInterface mServiceInterface;
	public SPCCSentrifyManager(IServiceInterface serviceInterface) {
		mServiceInterface = serviceInterface;
	}
	
	/**
	 * Bit values that getAppPrivileges combines with OR; for example, 1 | 4 = 5 means no-uninstall
	 * plus restart-on-crash.
	 */
	public static final int NO_UNINSTALL_FEATURE = 1;
	public static final int DO_NOT_KILL_FEATURE = 2;
	public static final int RESTART_ON_CRASH_FEATURE = 4; 
	
	/**
	 * A RemoteException is printed and swallowed, so the caller gets no sign that the setting was
	 * not applied.
	 */
	public void enableService(boolean enable) {
		Log.d(TAG, "spcclib enableService = "+enable);
		try {
			mServiceInterface.enableSentrifyService(enable);
		} catch(RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * false means either not enabled or the service could not be reached.
	 */
	public boolean isEnabled() {
		try {
			return mServiceInterface.isSentrifyEnabled();
		} catch(RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Grants the given privileges to a package.
	 * @param packageName
	 * @param noUninstall
	 * @param disableKill
	 * @param restartOnSystemCrash
	 */
	public void enable(String packageName,boolean noUninstall,boolean disableKill,boolean restartOnSystemCrash) {
		try {
			Log.d(TAG, "spcclib enable: "+packageName+" "+noUninstall+" "+disableKill+" "+restartOnSystemCrash);
			mServiceInterface.enableSentrifyPrivileges(packageName, noUninstall, disableKill, restartOnSystemCrash);
		} catch(RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void disable(String packageName) {
		try {
			Log.d(TAG,"spcclib disable sentrify previlages "+packageName);
			mServiceInterface.disableSentrifyPrivileges(packageName);
		} catch(RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param packageName
	 * @return true if priveleged app. false if privileges not set.
	 */
	public boolean isPrivilegedApplication(String packageName) {
		// false is also returned when the remote call fails, not only when no privileges are set.
		try {
			return mServiceInterface.isPrivilegedApplication(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 
	 * @param packageName Package Name
	 * @return Bitflag of privileges(See the constants NO_UNINSTALL_FEATURE, DO_NOT_KILL_FEATURE, RESTART_ON_CRASH_FEATURE ).
	 */
	public int getAppPrivileges(String packageName) {
		// 0 means no privilege bits are set, and it is also the result when the remote call fails.
		try {
			return mServiceInterface.getAppPrivileges(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Set the app install lock
	 * @param enable true to enable or Disable
	 */
	public boolean setAppInstallLock(boolean enable) {
		// All lock getters and setters return false on a RemoteException, so a false getter result
		// does not prove that the lock is off.
		try {
			return mServiceInterface.setAppInstallLock(enable);
		}catch(RemoteException e) {
			return false;
		}
	}
	
	public boolean getAppInstallLock() {
		try {
			return mServiceInterface.getAppInstallLock();
		}catch(RemoteException e) {
			return false;
		}
	}
	
	/**
	 * Set the app uninstall lock
	 * @param enable true to enable or Disable
	 */
	public boolean setAppUninstallLock(boolean enable) {
		try {
			return mServiceInterface.setAppUninstallLock(enable);
		}catch(RemoteException e) {
			return false;
		}
	}
	
	public boolean getAppUninstallLock() {
		try {
			return mServiceInterface.getAppUninstallLock();
		}catch(RemoteException e) {
			return false;
		}
	}
	
	/**
	 * Enables or disables a package
	 * @param pkg packagename of the application
	 * @param enable true to enable or Disable
	 */
	public boolean setApplicationEnabled(String pkg,boolean enable) {
		// false covers both a refusal by the service and a failed remote call.
		try {
			return mServiceInterface.setApplicationEnabled(pkg,enable);
		}catch(RemoteException e) {
			return false;
		}
	}
}
