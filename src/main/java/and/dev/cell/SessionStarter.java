/*
 * Decides when to look for a nearby Bluetooth LE device and runs that search on a background
 * thread, leaving the scan itself to subclasses through doDeviceSearch and stopScan. Each call to
 * deviceSearch weighs screen, accelerometer, significant-motion and policy signals, then calls
 * deviceSearchScan, which starts a RunDeviceSearch thread guarded by the runningDeviceSearch flag.
 * That thread holds connectionLock while it takes the wake lock, applies the policy exits, starts
 * the location and activity-recognition helpers and then scans. Each scan result becomes an
 * OnLeScanThread queued on one shared single-thread executor, which filters the device and sends
 * CellService a start-trip intent under the same lock.
 */
package and.dev.cell;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SessionStarter {

	Context mContext;
	/**
	 * Counts deviceSearch calls that had no recent accelerometer data; every sixth such call
	 * forces a search.
	 */
	private int runSearchCounter = 0;
    /**
     * Each pending count forces one search on a later deviceSearch call and is used up even if the
     * search is then vetoed.
     */
    int forceReScanCount = 0;
    /**
     * Set when a search thread is started and cleared only by that thread's early exits; on the
     * path into doDeviceSearch it stays true, so deviceSearch will not start another search until
     * it is cleared.
     */
    volatile boolean runningDeviceSearch = false;
	private static final boolean useNoApi = false;
	private static ThreadPoolExecutor mBLEScanThreadPoolExecutor;

	/**
	 * Used as 0 for not connected and 1 for connected; searches and scan-result handling only
	 * proceed while it is 0.
	 */
	int connected = 0;

    private ActivityRecognitionClient recogApiClient = null;
    private PendingIntent getActivityUpdatePendingIntent = null;
	PassiveLocationListener mPassiveLocationListener = null;
	private ActivityRecognitionReceiver activityRecognitionReceiver;
	AccelerometerListener mAccelerometerListener;
	private SignificantMotionListener mSignificantMotionListener;

    /**
     * Static, so every instance shares one wake lock and one held flag, and each new instance
     * replaces the lock that all of them use.
     */
    protected static volatile boolean hasWakeLock = false;
    protected static volatile PowerManager.WakeLock wl = null;
    final AtomicInteger runloopIssue = new AtomicInteger(0);
    final Object connectionLock = new Object();
    /**
     * Set to 1 when an allowed device is seen in a scan result; nothing here sets it back.
     */
    volatile int foundBLEDevice = 0;

	/**
	 * Errors are logged, not thrown, so an instance can exist without a wake lock if the power
	 * service is missing.
	 */
	public SessionStarter(Context mainContext) {
		try	{
			mContext = mainContext;
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mContext.getPackageName() + ":My Tag");
				wl.setReferenceCounted(false);
			}
		}
		catch (Exception e)	{
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Length of the current search; a new search sets it from its request and an overlapping
	 * request adds to it.
	 */
	protected int scanDuration = 2500;

	/**
	 * Sets up the motion sensors that fit the policy, then decides whether a search is due and
	 * starts one; both stages swallow and log exceptions.
	 */
	public void deviceSearch() {
		try	{
			if (Policy.useSignificantMotion && Policy.newTriggerMode != 3) {
				if (mSignificantMotionListener == null) {
					this.mSignificantMotionListener = SignificantMotionListener.getListener(mContext);
					if (mSignificantMotionListener != null)
						mSignificantMotionListener.start();
				}
			}
			else {
				if (mSignificantMotionListener != null) {
					mSignificantMotionListener.stop();
					mSignificantMotionListener = null;
				}
			}
		
			// The accelerometer is only a fallback trigger, used when nothing else drives
			// searching; mode 3 relies on activity recognition instead.
			if ((connected == 0) && (Policy.newTriggerMode != 3) && !(Policy.scanContinuously) && !Policy.useNearby && (mSignificantMotionListener == null)) {
				if (mAccelerometerListener == null)
					mAccelerometerListener = new AccelerometerListener(mContext);
			
				mAccelerometerListener.start();
			}
			
			try	{
				// Nothing is decided while a search is running or a device is connected, so the
				// counters below only move when a search could start.
				if (!runningDeviceSearch && (connected == 0))	{
						boolean runSearch = false;
						
						if (Globals.isScreenOn) {
							ServerCommunication.incrementStat(mContext, "scansDuetoScreen");
							runSearch = true;
						}
						else if (mAccelerometerListener != null && (mAccelerometerListener.getAccelState() < 3)) {
							ServerCommunication.incrementStat(mContext, "fullAccelTrigger2");
							runSearch = true;
						}
						
						if (forceReScanCount > 0) {
							forceReScanCount--;
							runSearch = true;
						}
						
						// Fallback timer: with no fresh accelerometer data, calls 1 to 5 only
						// raise the counter to 5, and call 6 raises it to 6, which is above 5, so
						// it resets to 0 and forces a search.
						if ((Policy.newTriggerMode == 1) || mAccelerometerListener == null || !mAccelerometerListener.recentAccelUpdate()) {
							++runSearchCounter;
							if (runSearchCounter > 5) {
								runSearchCounter = 0;
								runSearch = true;
							}
						}
						
						// This veto comes after the screen, accelerometer, rescan and counter
						// triggers and overrides them all; with no significant motion for over
						// 120000 ms it also stops a continuous scan.
						if (Policy.newTriggerMode == 1 && Policy.dontSearchWhenNoSignificantMotion && mSignificantMotionListener != null && (mSignificantMotionListener.getMillisecondsSinceTrigger() > 2L * 60L * 1000L)) {
							if (Policy.scanContinuously)
								GeneralInfo.log("stop scanning because have not had significant motion event");
							else
								GeneralInfo.log("not doing device search because no significant motion");
							runSearch = false;
							if (Policy.scanContinuously)
								stopScan();
					
						}

						// Checked last so this policy overrides even the significant-motion veto.
						if (Policy.alwaysDoSearch)
							runSearch = true;
						
						if (runSearch) {
							deviceSearchScan(Policy.maxScanLength, true);
						}
				}
			}
			catch (Exception e) {
				ExceptionTracker.log(e);				
			}
		}
		catch (Exception e)	{
			ExceptionTracker.log(e);
		}
	}

	void setConnected(int i) {
		GeneralInfo.log("inside session starter setting connected to " + i);
		connected = i;
	}
	
	/**
	 * Clears the flag before releasing, so a second call, or a release already done by the search
	 * thread, does nothing.
	 */
	public void releaseWakeLock() {
		try {
			if (hasWakeLock) {
				hasWakeLock = false;
				wl.release();
			}
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

    /**
     * Either hands location tracking to CellService's continuous GPS polling, tearing down
     * activity recognition first, or creates the recognition client once; while a client exists,
     * further calls in that mode do nothing.
     */
    private void initActivityRecognition() {
        try {
            if (Policy.pollGPSContinuously) {
                if (recogApiClient != null)
                    stopListeningForGpsTrip();
                
                CellService.start(mContext, "and.dev.cell.ACTION_POLL_GPS_CONTINUOUSLY");
            }
            else if (recogApiClient == null) {
                GeneralInfo.log("about to try to create google api interface with detectionIntervalMillis: " + 10000);
                recogApiClient = ActivityRecognition.getClient(mContext);
                // Updates are requested every 10000 ms and delivered as a broadcast through the
                // shared pending intent; the success and failure listeners only log the outcome.
                Task<Void> task = recogApiClient.requestActivityUpdates(10000, getActivityUpdatePendingIntent());
                task.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void voidstuff) {
                        GeneralInfo.log("activity updates are enabled");
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        GeneralInfo.log("activity updates are disabled");
                    }
                });

                // The old receiver is unregistered first so only one receiver is registered at a
                // time.
                if (activityRecognitionReceiver != null)
                    activityRecognitionReceiver.unregister(mContext);
                activityRecognitionReceiver = new ActivityRecognitionReceiver(mContext);
            }
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * recogApiClient is cleared at once, before the removal task finishes; the pending intent is
     * cancelled and cleared only when removal succeeds, so a later call to
     * getActivityUpdatePendingIntent builds a fresh one.
     */
    private void stopListeningForGpsTrip() {
		try {
            GeneralInfo.log("disconnecting api client");
            recogApiClient.removeActivityUpdates(getActivityUpdatePendingIntent)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            getActivityUpdatePendingIntent.cancel();
                            getActivityUpdatePendingIntent = null;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ExceptionTracker.log(e);
                        }
                    });
            recogApiClient = null;
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	void dispose() {
		try {
			if (activityRecognitionReceiver != null)
				activityRecognitionReceiver.unregister(mContext);

			if (mAccelerometerListener != null)
				mAccelerometerListener.stop();

			if (mSignificantMotionListener != null)
				mSignificantMotionListener.stop();

			if (mPassiveLocationListener != null)
				mPassiveLocationListener.stop();
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

    /**
     * Builds the broadcast pending intent lazily and reuses it; the intent names this package so
     * only this app receives the action, and the method returns null if creation threw.
     */
    private PendingIntent getActivityUpdatePendingIntent() {
		try {
			if (getActivityUpdatePendingIntent == null)	{
				Intent intent = new Intent().setAction("and.dev.cell.GET_ACTIVITIES").setPackage(mContext.getPackageName());
				getActivityUpdatePendingIntent =
                        PendingIntent.getBroadcast(mContext, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
            }
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}

		return getActivityUpdatePendingIntent;
	}

	private void startPassiveLocationListener() {
		try {
			if (mPassiveLocationListener == null) {
				mPassiveLocationListener = new PassiveLocationListener(mContext);
			}
			
			mPassiveLocationListener.start();
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Starts a new search thread unless one is running and forceNew is false, in which case the
	 * running search is lengthened; for example a 2500 ms search extended by a 3000 ms request
	 * becomes 5500 ms.
	 */
	public void deviceSearchScan(int scanLength, boolean forceNew) {
		try {
			if (connected == 0) {
				// extend a running search instead of starting another one
				if (runningDeviceSearch && !forceNew) {
					scanDuration += scanLength;
				}
				else {
					runningDeviceSearch = true;
					new RunDeviceSearch(scanLength).start();
				}
			}
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	abstract void doDeviceSearch();
	abstract void stopScan();
	
	/**
	 * One thread per search; it sets scanDuration on the calling thread when constructed, before
	 * it is started.
	 */
	private class RunDeviceSearch extends Thread {

		RunDeviceSearch(int scand) {
			try {
				if (Policy.newTriggerMode == -1)
					return;
				
				scanDuration = scand;
			}
			catch (Exception e) {
				ExceptionTracker.log(e);
			}
		}
		
		@SuppressLint("WakelockTimeout")
		@Override
		public void run() {
			// Holding connectionLock through doDeviceSearch makes scan results wait until this run
			// method returns before they can start a trip.
			synchronized (connectionLock) {
				try{
					GeneralInfo.log("at top of rundevicesearch " + SessionStarter.this + " connected: " + connected);

					// These exits happen before the wake lock is taken, so they only reset the
					// running flag.
					if (connected == 1) {						
						GeneralInfo.log("returning from device search because we are connected");
						runningDeviceSearch = false;
						return;
					}
					else if (Policy.newTriggerMode == -1) {
						GeneralInfo.log("skipping device search because we don't have a policy yet");
						runningDeviceSearch = false;
						return;
					}
					
					try {
                        // The wake lock is not reference-counted: the search thread and the service
                        // can both release it after one acquire without an under-locked error.
                        if (!Policy.scanContinuously && !hasWakeLock) {
                            hasWakeLock = true;
                            wl.acquire();
                        }
					}
					catch (Exception e) {
						ExceptionTracker.log(e);
					}

					if (Policy.debugConnections >= 9)
						GeneralInfo.log("at top of RunDeviceSearch.run()");

					// Cleared so a device address from an earlier search does not match results
					// from this one.
					Globals.deviceMAC = "";

					if (Globals.blockingOnSimulation == false)
						ManagedDeviceService.setUnmanaged(mContext, false);

					TrackingService.start(mContext, "and.dev.cell.ACTION_CLEAR_TEMP_DETAILS");

					// A result of 2 ends the search: activity recognition is stopped and the wake
					// lock released before returning.
					if (Policy.checkActiveCal(true) == 2)	{
						if (recogApiClient != null)
							stopListeningForGpsTrip();

						releaseWakeLock();
						runningDeviceSearch = false;
						return;
					}

					CellService.start(mContext, "and.dev.cell.ACTION_CHECK_PERMISSIONS");

					startPassiveLocationListener();

					// Mode 3 tracks trips through activity recognition only, so no Bluetooth scan
					// runs and the wake lock taken above is released.
					if (Policy.newTriggerMode == 3) {
						initActivityRecognition();
						try {
							if (hasWakeLock) {
								hasWakeLock = false;
								wl.release();
							}
						}
						catch (Exception e) {
							ExceptionTracker.log(e);
						}
						
						runningDeviceSearch = false;
						return;
					}

					if (Policy.deviceSearchInVehicle)
						initActivityRecognition();
				}
				catch (Exception e) {
					ExceptionTracker.log(e);
				}

				// Also runs after an exception in the steps above, since the catch falls through;
				// on this path the wake lock stays held until releaseWakeLock is called.
				doDeviceSearch();
			}
		}
	}

	/**
	 * The trigger travels to CellService as an intent extra, so TriggerInfo has to be a type an
	 * Intent can carry.
	 */
	private void startBLETrip(TriggerInfo trigger) {
		try {
			Intent intent = new Intent(mContext, CellService.class);
			intent.setAction("and.dev.cell.ACTION_START_BLE_TRIP");
			intent.putExtra("and.dev.cell.EXTRA_TRIGGER_INFO", trigger);
			CellService.start(mContext, intent);
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

    /**
     * Handles one scan result; constructing it queues it, so callers never call run themselves.
     */
    @TargetApi(18)
    class OnLeScanThread implements Runnable {
        BluetoothDevice devicebt;
        int rssi = 0;
        byte[] scanRecord;

        OnLeScanThread(BluetoothDevice dev, int signal, byte[] sr)
        {
            try {
                devicebt = dev;
                rssi = signal;
                scanRecord = sr;

                // The executor is created once and shared by all instances; with one thread and an
                // unbounded queue, results are handled one at a time in the order they arrived.
                if (mBLEScanThreadPoolExecutor == null)
                    mBLEScanThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 20000, TimeUnit.MICROSECONDS, new LinkedBlockingQueue<Runnable>(), Globals.rejectedExecutionHandler);

                mBLEScanThreadPoolExecutor.execute(this);
            }
            catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        private boolean isRssiTooLow(int machine_rssi) {
            try {
                if (machine_rssi < Policy.rssiOverrideThreshold) {
                    if (machine_rssi != 127) {
                        if (Policy.allowRSSIOverride == 1) {
                            if (Policy.debugConnections >= 1)
                                GeneralInfo.log("RSSI below threshold " + machine_rssi + " / " + Policy.rssiOverrideThreshold);
                        }
                    }
                }
            }
            catch (Exception e) {
                ExceptionTracker.log(e);
            }

            return false;
        }

        @Override
        public void run() {
            try {
                ServerCommunication.incrementStat(mContext, "Total Found");

                // While a switch to a chosen device is pending, all results are dropped.
                if (Globals.macToSwitchTo != null) {
                    GeneralInfo.log("ignoring scan results because switching to mac " + Globals.macToSwitchTo);
                    return;
                }

                // Normalizes the address to 12 uppercase hex digits, for example AA:BB:CC:DD:EE:FF
                // becomes AABBCCDDEEFF.
                String tempAddress = devicebt.getAddress().replaceAll(":", "");
                tempAddress = tempAddress.toUpperCase();

                String deviceName = null;
                if (scanRecord != null) {
                    deviceName = Utils.getLocalNameFromScanRecord(scanRecord);
                }
                else {
                    deviceName = devicebt.getName();
                }

                // Unnamed results are matched by address characters 7 to 11, for example DEEFF
                // from AABBCCDDEEFF, against the connected device's address or the allowed list; a
                // matching beacon is reported to CellService and local receivers and ends
                // handling.
                if ((deviceName == null) && (((connected == 1) && tempAddress.contains(Globals.deviceMAC.substring(7, 12)))
                        || ((connected == 0) && (Policy.savedAllowedInfo.contains(tempAddress.substring(7, 12)))))) {
                    if (Utils.isThisBeacon(scanRecord)) {
                        GeneralInfo.log("found our beacon");
                        CellService.start(mContext, "and.dev.cell.SAW_BEACON");
                        Intent intent = new Intent("and.dev.cell.SAW_BEACON");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        return;
                    }
                }

                if (Policy.debugConnections >= 7)
                    GeneralInfo.log("name: " + deviceName + " mac: " + tempAddress);

                // A name longer than 12 characters supplies the identifier instead: its first 12
                // characters, uppercased, replace the address.
                if (deviceName != null && (deviceName.length() > 12)) {
                    tempAddress = deviceName.toUpperCase(Locale.US).substring(0,12);
                }

                if ((connected == 0) && Utils.isCellcontrolDevice(tempAddress)) {
                    if ((deviceName != null) && (deviceName.length() > 13)) {
                        if (tempAddress.length() <= 11) {
                            return;
                        }

                        // Allowed when the identifier's characters 7 to 11 appear in the allowed
                        // list; the value -1 allows every device.
                        boolean allowed = (Policy.savedAllowedInfo.indexOf(tempAddress.substring(7,12)) != -1);
                        if (Policy.savedAllowedInfo.equals("-1") ) {
                            allowed = true;
                        }

                        // Devices not in the list can still pass as public devices when the policy
                        // permits them.
                        if (!allowed && (Policy.allowPublicDevices > 0)) {
                            allowed = NordicTrip.isPublicDevice(deviceName);
                        }

                        if (allowed) {
                            if (isRssiTooLow(rssi)) {
                                if (Policy.dontUseRssiOverrideForFB && Utils.isFB(deviceName))
                                    ;
                                else
                                    allowed = false;
                            }
                        }

                        if (allowed) {
                            foundBLEDevice = 1;
                        }
                        else {
                            if (Utils.isCellcontrolDevice(tempAddress)) {
                                ServerCommunication.sawIncorrectBeacon(mContext, tempAddress, deviceName);
                            }
                            return;
                        }

                        // Taken under connectionLock so the device address and trip start cannot
                        // interleave with a running search thread, which clears that address at
                        // its start.
                        synchronized (connectionLock) {
                            Globals.deviceMAC = tempAddress;
                            TriggerInfo trigger = new TriggerInfo(rssi, deviceName, devicebt.getAddress());
                            startBLETrip(trigger);
                        }
                    }
                    else {
                        if (Policy.debugConnections >= 1) {
                            GeneralInfo.log("bad device name " + deviceName + " tempAddress:" + tempAddress);
                        }
                    }
                }
            }
            catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }
}
