/*
 * Turns the Bluetooth adapter off and then on again. resetBluetooth registers a one-shot receiver
 * for adapter state changes and then disables the adapter. When that receiver sees STATE_OFF, it
 * unregisters itself and posts a delayed enable. The static btResetReceiver field is the state
 * these steps share with unregisterBTReceiver.
 */
package and.dev.cell;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public class BluetoothResetter {
    /**
     * Receiver from the latest reset; null when none is registered or after it has been
     * unregistered.
     */
    private static BroadcastReceiver btResetReceiver = null;

    @SuppressLint("MissingPermission")
    static void resetBluetooth(final Context context){
        try{
            GeneralInfo.log("resetting bluetooth...");
            // Drops any receiver left by an earlier reset so that only one listens, which keeps
            // two resets from each posting their own enable.
            unregisterBTReceiver(context);
            btResetReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context c, Intent i) {
                    try{
                        // A missing extra reads as ERROR. Any state other than STATE_OFF, such as
                        // TURNING_OFF, is ignored, and the receiver stays registered for the next
                        // broadcast.
                        int state = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        if(state==BluetoothAdapter.STATE_OFF){
                            GeneralInfo.log("bluetooth adapter state is OFF");
                            // Unregistering here makes the receiver act on only the first
                            // STATE_OFF it sees.
                            unregisterBTReceiver(c);

                            // turn the adapter back on after a short delay
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    try{
                                        GeneralInfo.log("re enabling bluetooth");
                                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                                        btAdapter.enable();
                                    }catch(Exception e){
                                        ExceptionTracker.log(e);
                                    }
                                }
                            }, 2000);
                            return;
                        }
                    }catch(Exception ex){
                        ExceptionTracker.log(ex);
                    }
                }
            };
            // Registered before disable() so the STATE_OFF broadcast cannot arrive before anything
            // is listening for it.
            context.registerReceiver(btResetReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            btAdapter.disable();
        }catch(Exception e){
            ExceptionTracker.log(e);
        }
    }

    static void unregisterBTReceiver(Context context) {
        try{
            if(btResetReceiver != null) {
                context.unregisterReceiver(btResetReceiver);
                btResetReceiver = null;
            }
        }catch (IllegalArgumentException e){
            GeneralInfo.log("receiver not registered: " + btResetReceiver);
        }catch (Exception e){
            ExceptionTracker.log(e);
        }
    }
}
