/*
 * Forwards network settings calls to a remote service through an IServiceInterface binder proxy,
 * one remote call per method. The calls cover VPN and APN profiles, the Wi-Fi hotspot, tethering
 * start and stop, the SIM slot, and the USB, Bluetooth and Wi-Fi tether states. Each method
 * catches RemoteException, logs it under TAG with its own method name, and returns a default
 * value: an empty string, false or 0.
 */
package com.britetia.spcclib.scout.network;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.britetia.spccservice.aidl.IServiceInterface;

public class SPCCScoutNetworkManager {
	private static final String TAG ="SPCCScoutNetworkManager";
	/**
	 * Every method dereferences this proxy, so it must be non-null; only RemoteException is
	 * caught, not NullPointerException.
	 */
	IServiceInterface mServiceInterface;
	Context mContext;
	
	public SPCCScoutNetworkManager(IServiceInterface SIF,Context c) {
		mServiceInterface = SIF;
		mContext = c;
	}
	
	public String setVpnProfile(String vpnProfile) {
		// If the remote call throws, the empty string is returned, which is the same value an
		// empty reply from the service would give.
		String response = "";
		try {
			response = mServiceInterface.setVpnProfile(vpnProfile);
		} catch(RemoteException e) {
			Log.e(TAG, " : setVpnProfile : "+e.getMessage());
		}
		return response;
	}

	public boolean removeVpnProfile(String vpnName,int vpnType) {
	    boolean result = false;
		try {
		    result = mServiceInterface.removeVpnProfile(vpnName, vpnType);
		} catch(RemoteException e) {
			Log.e(TAG, " : removeVpnProfile : "+e.getMessage());
		}
		return result;
	}

	public int setMobileApnProfile(String name,String apn,String profile) {
		// Zero is returned when the call throws; any other value is the service's own result.
		int response = 0;
		try {
			response = mServiceInterface.setMobileApnProfile(name, apn, profile);
		} catch(RemoteException e) {
			Log.e(TAG, " : setMobileApnProfile : "+e.getMessage());
		}
		return response;
	}

	public boolean configWiFiHotSpot(String Config) {
	    boolean flag = false; 
		try {
			flag=mServiceInterface.configWiFiHotSpot(Config);
		} catch(RemoteException e) {
			Log.e(TAG, " : configWiFiHotSpot : "+e.getMessage());
		}
		return flag;
	}
	
	//Tethering
	public boolean stopTethering(int typeOfTethering) {
		// The tethering type integer is passed to the service unchanged; its range is not checked
		// here.
		boolean result=false;
		try {
			result=mServiceInterface.stopTethering(typeOfTethering);
		} catch(RemoteException e) {
			Log.e(TAG, " : stopTethering : "+e.getMessage());
		}
		return result;
	}
	
	public boolean startTethering(int type) {
		boolean result=false;
		try {
			result=mServiceInterface.startTethering(type);
		} catch(RemoteException e) {
			Log.e(TAG, " : startTethering : "+e.getMessage());
		}
		return result;
	}
	
	/**
	 * Returns false if the remote call throws, and the exception is logged in that case.
	 */
	public boolean switchSIMSlot(int slotId) {
		boolean result = false;
		try {
			result = mServiceInterface.switchSIMSlot(slotId);
		} catch(RemoteException e) {
			Log.e(TAG, " : switchSIMSlot : "+e.getMessage());
			
		}
		return result;
	}
	
	public boolean getUSBTetherState(){
		// The three tether-state getters return false both when that tethering is off and when the
		// remote call fails.
		boolean result = false;
		try {
			result = mServiceInterface.getUSBTetherState();
		} catch (RemoteException e) {
			Log.e(TAG, " : getUSBTetherState : "+e.getMessage());
		}
		return result;
	}
	
	public boolean getBluetoothTetherState(){
		boolean result = false;
		try {
			result = mServiceInterface.getBluetoothTetherState();
		} catch (RemoteException e) {
			Log.e(TAG, " : getBluetoothTetherState : "+e.getMessage());
		}
		return result;
	}
	
	public boolean getWifiTetherState(){
		boolean result = false;
		try {
			result = mServiceInterface.getWifiTetherState();
		} catch (RemoteException e) {
			Log.e(TAG, " : getWifiTetherState : "+e.getMessage());
		}
		return result;
	}
}
