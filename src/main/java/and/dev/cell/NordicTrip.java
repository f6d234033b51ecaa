package and.dev.cell;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session for a box with a Nordic chip (name character 14 '5'; '6' and '7' are the
 * HeavyMachineryTrip boxes). It connects to the box over GATT and reads the box's first readable
 * characteristic every Policy.speedAttemptDelay ms; its data goes to
 * handleCharacteristic0Response as hex. The first byte is the same field as name characters 12
 * and 13, so for a plain Nordic box it is passed on as the speed. A disconnect ends the trip.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NordicTrip extends Session {
    static final String ACTION_DISCONNECT_BLE_DEVICE = "and.dev.cell.ACTION_DISCONNECT_BLE_DEVICE";
    private static final String SIG_BASE_UUID = "-0000-1000-8000-00805f9b34fb";

    /**
     * Beacon id (first 12 name characters) to the time of its last failed connection, in ms.
     */
    private static final Map<String, Long> failedConnections = new ConcurrentHashMap<>();

    BroadcastReceiver mBroadcastReceiver = null;
    boolean inMatrixSimulation = Policy.matrixDemo;

    private final boolean heavyMachinery;
    private TriggerInfo mConnectedTriggerInfo;
    private TriggerInfo mTriggerToSwitchTo = null;
    private BluetoothDevice mBluetoothDevice;
    private String mMac;
    private String connectingMac;
    private volatile BluetoothGatt mBluetoothGatt = null;
    private volatile boolean gattConnected = false;
    private BluetoothGattCharacteristic mCharacteristic0 = null;
    private RSSIScanner mRSSIScanner = null;
    private Handler mHandler;
    private volatile long lastUpdatedAccelTime = 0;
    private final List<Integer> rssiReadings = new ArrayList<>();

    NordicTrip(Context context, TriggerInfo info) {
        super(context);
        // CellService sets this flag before it builds a HeavyMachineryTrip, which connects by
        // itself.
        heavyMachinery = CellService.isHeavyMachineryTrip;
        try {
            type = TYPE_NORDIC;
            mMac = info.getName().substring(0, 12);
            setConnectedTriggerInfo(info);
            mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(info.getMac());

            HandlerThread handlerThread = new HandlerThread("nordicTrip");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());

            initLocalReciever(context);

            if (this instanceof RSSIScanner.RSSIScannerListener) {
                mRSSIScanner = new RSSIScanner(context, (RSSIScanner.RSSIScannerListener) this);
                mRSSIScanner.startScanning();
            }

            if (!heavyMachinery) {
                initConnection();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * A public box may be used by any company when Policy.allowPublicDevices is set. Character 18
     * of a Nordic name holds the subtype times two (TriggerInfo.getSubType); its low bit marks a
     * public box.
     */
    static boolean isPublicDevice(String name) {
        try {
            if (name != null && name.length() > 18 && "567".indexOf(name.charAt(14)) != -1) {
                return Base62.toBase10(name.substring(18, 19)) % 2 == 1;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return false;
    }

    void initLocalReciever(Context c) {
        try {
            if (mBroadcastReceiver == null)
                mBroadcastReceiver = new NordicTripBroadcastReceiver();

            LocalBroadcastManager.getInstance(c).registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_DISCONNECT_BLE_DEVICE));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    class NordicTripBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (ACTION_DISCONNECT_BLE_DEVICE.equals(intent.getAction())) {
                    GeneralInfo.log("[nordic] asked to disconnect " + mMac);
                    dispose();
                    broadcastTripEnd(null);
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }

    void initConnection() {
        try {
            if (mBluetoothDevice == null) {
                return;
            }
            connectingMac = mMac;
            GeneralInfo.log("[nordic] connecting to " + mMac);
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                if (Policy.debugConnections >= 2) {
                    GeneralInfo.log("[nordic] connection state " + newState + " status: " + status);
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gattConnected = true;
                    onConnected(gatt);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (!gattConnected && connectingMac != null) {
                        failedConnections.put(connectingMac, System.currentTimeMillis());
                    }
                    gattConnected = false;
                    onDisconnected(gatt);
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            try {
                mCharacteristic0 = null;
                for (BluetoothGattService service : gatt.getServices()) {
                    // Standard Bluetooth services are not the box's own.
                    if (service.getUuid().toString().toLowerCase(Locale.US).endsWith(SIG_BASE_UUID)) {
                        continue;
                    }
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                            mCharacteristic0 = characteristic;
                            break;
                        }
                    }
                    if (mCharacteristic0 != null) {
                        break;
                    }
                }
                if (mCharacteristic0 == null) {
                    GeneralInfo.log("[nordic] no readable characteristic on " + mMac);
                    return;
                }
                readCharacteristic0(0);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                byte[] value = characteristic.getValue();
                if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0) {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : value) {
                        hex.append(String.format(Locale.US, "%02X", b));
                    }
                    handleCharacteristic0Response(hex.toString());
                }
                gatt.readRemoteRssi();
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            readCharacteristic0(Policy.speedAttemptDelay);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (rssiReadings) {
                    rssiReadings.add(rssi);
                }
            }
        }
    };

    private void readCharacteristic0(long delay) {
        try {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        BluetoothGatt gatt = mBluetoothGatt;
                        if (gatt != null && gattConnected && mCharacteristic0 != null) {
                            gatt.readCharacteristic(mCharacteristic0);
                        }
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            }, delay);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void handleCharacteristic0Response(String hexData) {
        try {
            if (Policy.debugConnections >= 4) {
                GeneralInfo.log("[nordic] " + mMac + " data: " + hexData);
            }
            if (!heavyMachinery && hexData.length() >= 2) {
                processNameSpeed("cellconF" + hexData.substring(0, 2) + "0020");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void onConnected(BluetoothGatt gatt) {
        try {
            GeneralInfo.log("[nordic] connected to " + mMac);
            failedConnections.remove(mMac);
            if (!gatt.discoverServices()) {
                GeneralInfo.log("[nordic] discoverServices returned false");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * The box is gone: the trip ends, handing on the trigger to switch to if one is set.
     */
    void onDisconnected(BluetoothGatt gatt) {
        try {
            GeneralInfo.log("[nordic] disconnected from " + mMac);
            TriggerInfo next = getTriggerToSwitchTo();
            dispose();
            broadcastTripEnd(next);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Drops the connection; onDisconnected follows. Without a connection it is called at once.
     */
    void disconnect() {
        try {
            BluetoothGatt gatt = mBluetoothGatt;
            if (gatt != null) {
                gatt.disconnect();
            } else {
                onDisconnected(null);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Closes the connection without any callback.
     */
    void disposeConnection() {
        try {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            BluetoothGatt gatt = mBluetoothGatt;
            mBluetoothGatt = null;
            gattConnected = false;
            mCharacteristic0 = null;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    boolean isBlacklisted(String beaconId) {
        Long failedAt = failedConnections.get(beaconId);
        return failedAt != null && System.currentTimeMillis() - failedAt < Policy.blacklistTimeThresh * 1000;
    }

    void broadcastTripEnd(TriggerInfo newTrigger) {
        try {
            Intent intent = new Intent("and.dev.cell.ACTION_TRIP_END");
            if (newTrigger != null) {
                intent.putExtra("and.dev.cell.EXTRA_TRIGGER_INFO", newTrigger);
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void endTripAndStartNextOne(TriggerInfo next) {
        try {
            GeneralInfo.log("[nordic] ending trip for " + next.getName());
            dispose();
            broadcastTripEnd(next);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Safe to call more than once.
     */
    @Override
    void dispose() {
        try {
            if (mRSSIScanner != null) {
                mRSSIScanner.dispose();
                mRSSIScanner = null;
            }
            disposeConnection();
            if (mHandler != null) {
                mHandler.getLooper().quit();
            }
            if (mBroadcastReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
            }
            super.dispose();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * RSSI of the connected box read over GATT since the last call.
     */
    List<Integer> getAndClearRssiReadings() {
        synchronized (rssiReadings) {
            List<Integer> readings = new ArrayList<>(rssiReadings);
            rssiReadings.clear();
            return readings;
        }
    }

    /**
     * Writes "seconds|state|beacon id|trigger type|subtype|!" to the cache sessions store.
     */
    void updateCacheSessions(HeavyMachineryTrip.BlockingState state, TriggerInfo trigger) {
        try {
            TriggerInfo info = trigger != null ? trigger : mConnectedTriggerInfo;
            ServerCommunication.logDataStore(mContext, "and.dev.cell.DATA_STORE_CACHE_SESSIONS",
                    String.format(Locale.US, "%d|%d|%s|%d|%d|!\n", System.currentTimeMillis() / 1000, state.ordinal(),
                            info.getBeaconID(), info.getTriggerType(), info.getSubType()));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    String getConnectedBeaconID() {
        return mMac;
    }

    Context getContext() {
        return mContext;
    }

    TriggerInfo getTriggerToSwitchTo() {
        return mTriggerToSwitchTo;
    }

    void setTriggerToSwitchTo(TriggerInfo info) {
        mTriggerToSwitchTo = info;
    }

    long getLastUpdatedAccelTime() {
        return lastUpdatedAccelTime;
    }

    void setLastUpdatedAccelTime(long time) {
        lastUpdatedAccelTime = time;
    }

    void setConnectedTriggerInfo(TriggerInfo info) {
        try {
            mConnectedTriggerInfo = info;
            Globals.connectedTriggerInfo = info;
            BlockingScreenService.switchTrigger(mContext, info);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void setBluetoothDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    void setMac(String mac) {
        mMac = mac;
    }
}
