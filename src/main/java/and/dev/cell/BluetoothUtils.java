/*
 * Turns on a Bluetooth adapter that is off, then waits until it reports STATE_ON, blocking the
 * calling thread while it waits.
 */
package and.dev.cell;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

class BluetoothUtils {
    static boolean enableBluetooth(BluetoothAdapter adapter, String logPrefix ) {
        try {
            GeneralInfo.log(logPrefix + " Reenable bluetooth");
            if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
                GeneralInfo.log(logPrefix + " Trying again" );
                adapter.enable();
                // i runs from 0 to 60, so the state is checked up to 61 times about a second apart
                // before giving up.
                int i = 0;
                try {
                    do {
                        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                            GeneralInfo.log(logPrefix + "BT state on");
                            return true;
                        }
                        if(Policy.automateHuaweiBluetooth && Build.MANUFACTURER.toLowerCase().equals("huawei"))
                            Automation.start(CellApplication.getContext(), null, 29);
                        Thread.sleep(1000);
                    } while (++i <= 60);

                    GeneralInfo.log(logPrefix + "Had to kill the renenable: " + adapter.getState());


                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        // Also reached when the adapter was not OFF at the start, so an adapter that is already ON
        // gives false, as do timeouts and exceptions.
        return false;
    }
}
