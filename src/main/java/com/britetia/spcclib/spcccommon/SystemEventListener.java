/*
 * Receives service events on a binder stub and replays them as empty hook methods that subclasses
 * override. The stub only posts a coded message, and the Handler calls the matching hook.
 * Handler() uses the creating thread's Looper, so the hooks run on the thread that built this
 * object.
 */
package com.britetia.spcclib.spcccommon;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.britetia.spccservice.aidl.ISystemEventListener;

public class SystemEventListener {

	ISystemEventListener callBack = new ISystemEventListener.Stub() {
		@Override
		public void onDeviceShutdown() throws RemoteException {
			// mHandler is read when an event arrives, not when the stub is created, so the field
			// order does not matter.
			Message.obtain(mHandler,2,0,0,null).sendToTarget();
		}
		
		@Override
		public void onAirplaneModeEnabled() throws RemoteException {
			Message.obtain(mHandler,1,0,0,null).sendToTarget();
		}
		
		@Override
		public void onFactoryReset() throws RemoteException {
			Message.obtain(mHandler,4,0,0,null).sendToTarget();
		}
	};
	
	public void onAirplaneModeEnabled() {
	}

	public void onDeviceShutdown() {
	}

	public void onFactoryReset() {
	}
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 1 means airplane mode, 2 means shutdown and 4 means factory reset; any other
			// code is ignored.
			switch(msg.what) {
			case 1:
				onAirplaneModeEnabled();
				break;
			case 2:
				onDeviceShutdown();
				break;
			case 4:
				onFactoryReset();
				break;
			}
		}
	};
}
