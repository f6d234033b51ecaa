/*
 * Runs classic Bluetooth discovery on the default adapter and hands the results to subclasses. The
 * constructor at once registers an inner BroadcastReceiver for device-found and discovery-finished
 * broadcasts. Because of that, onFound and onDiscoveryFinished fire for any discovery on the
 * device, not only ones started by startScan. startScan and stopScan start and cancel discovery,
 * and they count refusals through ServerCommunication. dispose unregisters the receiver, and
 * nothing registers it again afterwards.
 */
package and.dev.cell;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Runs a classic Bluetooth discovery scan and reports found devices
 * and the end of discovery to subclasses.
 */
abstract class ClassicBluetoothScanner
{
    /**
     * Used for both registering and unregistering, so the same context must stay usable until
     * dispose.
     */
    private Context mContext;
    private BluetoothReceiver bluetoothReceiver;

    /**
     * Constructor
     */
    ClassicBluetoothScanner(Context context) {
        // The context is stored before registering because register() reads mContext.
        mContext = context;
        getBluetoothReceiver().register();
    }

    /**
     * Public scanning interface, with startScan() and stopScan() calls
     */
    void startScan() {
        try {
            // startDiscovery returns false when discovery can't start; such cases are only counted
            // under startDiscCount and not retried.
            boolean started = BluetoothAdapter.getDefaultAdapter().startDiscovery();
            if (!started) {
                ServerCommunication.incrementStat(mContext, "startDiscCount");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
   }

    /**
     * Creates the receiver on first use so the constructor and any later calls share one instance.
     */
    private BluetoothReceiver getBluetoothReceiver() {
        try {
            if (bluetoothReceiver == null) {
                bluetoothReceiver = new BluetoothReceiver();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return bluetoothReceiver;
    }

    void stopScan() {
        try {
            // A false result from cancelDiscovery is counted under cancelDiscoveryCount.
            boolean cancelled = BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            if (!cancelled) {
                ServerCommunication.incrementStat(mContext, "cancelDiscoveryCount");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void dispose() {
        try {
            // Android throws if the receiver isn't registered, which the catch absorbs; the
            // receiver's registered flag stays true.
            mContext.unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

     /**
      * Listener interface
     */
    abstract void onFound(BluetoothDevice device);
    /**
     * Both callbacks come from the receiver's onReceive, which runs on the main thread for a
     * receiver registered this way.
     */
    abstract void onDiscoveryFinished();

    /**
     * Private class to listen for classic Bluetooth scans
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        /**
         * Keeps register() from adding the same receiver twice.
         */
        boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case BluetoothDevice.ACTION_FOUND:
                            // Discovery has found a device. Get the BluetoothDevice object and its info from the Intent.
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // getParcelableExtra returns null when the extra is absent, and the
                            // device is passed on unchecked.
                            ClassicBluetoothScanner.this.onFound(device);
                            break;
                        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                            ClassicBluetoothScanner.this.onDiscoveryFinished();
                            break;
                    }
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        // ************ Private BT Receiver helpers ****************************************************************

        void register() {
            try {
                if (!registered) {
                    mContext.registerReceiver(this, getIntentFilter());
                    registered = true;
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        /**
         * Only these two actions are delivered, so onReceive never sees other broadcasts.
         */
        private IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            try {
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            return filter;
        }
    }
}
