/*
 * Runs a low-latency BLE scan and keeps one `TriggerInfo` per allowed beacon, keyed by the first
 * 12 characters of the device name. Scan callbacks feed `update`, which filters devices and
 * creates or refreshes entries. A private `HandlerThread` runs `sendResults` every
 * `Policy.onPremResultsInterval`. Each cycle recomputes moving averages, drops entries whose
 * average is 0, picks the strongest beacon and passes a map sorted by descending average to the
 * listener. Scanning is restarted when it has run longer than `Policy.onPremScanRestartTime`. The
 * `synchronized` methods share the instance lock, so scan callbacks and the handler thread never
 * touch the map at the same time.
 */
package and.dev.cell;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@TargetApi(18)
/**
 * This class is responsible for starting and stopping the BLE scan,
 * processing the rssi responses from a BLE scanner
 * keeping track of the highest rssi and providing updates to listeners.
 */
public class RSSIScanner {
    private BLEScanner mBLEScanner;
    private Context mContext;
    /**
     * Keyed by the first 12 characters of the device name; only `update` adds entries, and
     * `updateListener` removes them.
     */
    private Map<String,TriggerInfo> mTriggerInfos = new HashMap<String,TriggerInfo>();
    /**
     * Starts at 0, so a `sendResults` that runs before `startScanning` sees a huge elapsed time
     * and triggers a restart.
     */
    private long lastStartScan = 0;
    private Handler mHandler;
    private long lastRssiReading;
    private long lastListenerUpdate;

    /**
     * This interface is the general callback for when RSSI readings have been processed.
     */
    public interface RSSIScannerListener
    {
        void onRSSIsUpdated(String highestRssiMac, Map<String,TriggerInfo> infos);
    }

    /**
     * All results processed from the BLE service are routed to this listener.
     */
    RSSIScannerListener listener;

    /**
     * create a new RSSIScanner instance.
     * @param context
     * @param listener
     */
    RSSIScanner(Context context, RSSIScannerListener listener)
    {
        try {
            GeneralInfo.log("create new rssiScanner: " + this);
            this.listener = listener;
            mContext = context;
            mHandler = getHandler();
            // Starts the periodic results cycle even before scanning begins; `startScanning` later
            // replaces this pending post.
            mHandler.postDelayed(new SendResultsRunnable(), Policy.onPremResultsInterval);
        }catch(Exception ex)
        {
            ExceptionTracker.log(ex);
        }
    }

    class SendResultsRunnable implements Runnable{
        @Override
        public void run() {
            sendResults();
        }
    }

    /**
     * Starts the ble scanner.
     */
    public void startScanning()
    {
        try {
            lastStartScan = System.currentTimeMillis();
            getBLEScanner().startScan(false);
            if(mHandler != null){
                // Clearing every pending callback before reposting keeps exactly one
                // `SendResultsRunnable` chain alive, even when the constructor's post or a
                // restart's post is still queued.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new SendResultsRunnable(), Policy.onPremResultsInterval);
            }
        }catch(Exception ex){
            ExceptionTracker.log(ex);
        }
    }

    void sendResults()
    {
        try {
            long sinceLastScan = System.currentTimeMillis() - lastStartScan;
            // Once a scan has run past the restart time, the cycle is continued by
            // `restartScanning` (through `startScanning`) instead of a direct repost, so both
            // never schedule at once.
            if(sinceLastScan > Policy.onPremScanRestartTime)
            {
                restartScanning();
            }else{
                if(mHandler != null){
                    mHandler.postDelayed(new SendResultsRunnable(), Policy.onPremResultsInterval);
                }
            }
            // The listener is updated on every cycle, whether or not a restart was triggered.
            updateListener();
        }catch(Exception ex){
            ExceptionTracker.log(ex);
        }
    }

    /**
     * stops the ble scanner.
     */
    void stopScanning()
    {
        try{
            getBLEScanner().stopScan();
        }catch(Exception ex){

            ExceptionTracker.log(ex);
        }
    }

    public void dispose()
    {
        try {
            GeneralInfo.log("inside rssi scanner dispose " + this);
            // Pending posts are dropped before the looper quits; after `quit`, any later post to
            // this handler does not run.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
            stopScanning();
        }catch(Exception ex)
        {
            ExceptionTracker.log(ex);
        }
    }


    /**
     * Resets this RSSIScanner
     */
    private void reset()
    {
        try {
            mTriggerInfos.clear();
        }catch(Exception ex){
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Called when a RSSI response is found by the ble scanner: this
     * call is passed into the TriggerInfo objects.
     * @param name
     * @param rssi
     * @param address
     */
    public synchronized void update(String name, int rssi, String address)
    {
        if(name == null) {
            return;
        }

        try {
            // Names shorter than 12 characters are rejected because the 12-character prefix is the
            // beacon key.
            if (name.length() > 11) {
                if(!isAllowedDevice(name)){
                    return;
                }

                // Duplicate advertisements from the same beacon fold into one entry through this
                // prefix key.
                TriggerInfo ti = mTriggerInfos.get(name.substring(0, 12));
                if (ti == null) {
                    TriggerInfo new_trigger = new TriggerInfo(rssi, name, address);
                    // A new safe-zone beacon is ignored when `Policy.allowSafeZoneConnections` is
                    // 0; a safe-zone entry that already exists still takes the update branch.
                    if(new_trigger.isSafeZone() && Policy.allowSafeZoneConnections == 0)
                    {
                        return;
                    }
                    mTriggerInfos.put(name.substring(0,12),new_trigger);
                }else {
                    // The map entry is replaced with whatever `update` returns, so the stored
                    // object may be a new instance.
                    TriggerInfo new_trigger = ti.update(rssi, name);
                    mTriggerInfos.put(name.substring(0,12), new_trigger);
                    // Keeps the global connected beacon pointing at the newest object for the same
                    // beacon ID, unless the connected info is a matrix entry.
                    if(!Globals.connectedTriggerInfo.isMatrix &&
                            Globals.connectedTriggerInfo.getBeaconID().equals(name.substring(0,12)))
                    {
                        Globals.connectedTriggerInfo = new_trigger;
                    }

                }

                updatedRssis();

            } else {
                GeneralInfo.log("[rssi] name is not long enough " + name + " ... not adding rssi result");
            }
        }catch(Exception ex)
        {
            ExceptionTracker.log(ex);
        }
    }

    private synchronized void updatedRssis()
    {
        try {
            lastRssiReading = System.currentTimeMillis();
        }catch(Exception ex)
        {
            ExceptionTracker.log(ex);
        }
    }



    private void restartScanning()
    {
        try {
            GeneralInfo.log("[rssi] restarting scanning");
            stopScanning();
            // The 1000 ms gap separates stop and start; `startScanning` then resets
            // `lastStartScan` and reposts the results cycle.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        startScanning();
                    } catch (Exception ex) {
                        ExceptionTracker.log(ex);
                    }
                }
            }, 1000L);
        }catch(Exception ex){
            ExceptionTracker.log(ex);
        }

    }

    /**
     * Returns the 12-character ID of the entry with the highest average; because of the strict
     * `>`, a tie goes to whichever entry the map iterates first. It returns "" for an empty map
     * and null if an exception is caught.
     */
    private synchronized String getHightestRssi(Map<String,TriggerInfo> infos)
    {
        try{
            int rssi = -999;
            String mac = "";

            for(Map.Entry<String, TriggerInfo> entry : infos.entrySet()){
                TriggerInfo ti = entry.getValue();
                int temp = ti.getAvgRssi();
                boolean comparison = temp > rssi;
                if(comparison){
                    rssi = temp;
                    mac = ti.getName().substring(0,12);
                }
            }
            return mac;
        }catch(Exception ex) {
            ExceptionTracker.log(ex);
        }
        return null;
    }

    /**
     * Returns the highest priority first map of the TriggerInfos based on
     * their average rssi.
     * @param trigger_infos
     */
    private LinkedHashMap<String, TriggerInfo> order(Map<String, TriggerInfo> trigger_infos) {
        synchronized (this) {
            // Copies the input so that the selection loop below can remove entries without
            // touching `mTriggerInfos`.
            Map<String, TriggerInfo> infos = new HashMap<String, TriggerInfo>(trigger_infos);
            LinkedHashMap<String, TriggerInfo> ret = new LinkedHashMap<String, TriggerInfo>();

            try {
                // Each pass moves the strongest remaining beacon into `ret`, giving descending
                // average RSSI; for averages -50, -70 and -60 the order is -50, -60, -70.
                while (infos.size() > 0) {
                    String secondWinningMac = getHightestRssi(infos);
                    TriggerInfo best_info = infos.remove(secondWinningMac);
                    ret.put(secondWinningMac, best_info);
                }
            } catch (Exception ex) {
                ExceptionTracker.log(ex);
            }
            return ret;
        }
    }

    /**
     * Called when an rssi response is processed to update
     * the listeners.
     */
    private synchronized void updateListener()
    {

        try {
            // Starting at -999 lets any real average win; with no entries left, `closestMac` stays
            // "".
            int highestRssi = -999;
            String closestMac = "";

            Iterator<Map.Entry<String, TriggerInfo>> itr = mTriggerInfos.entrySet().iterator();
            while(itr.hasNext())
            {
                Map.Entry<String,TriggerInfo> entry = itr.next();
                TriggerInfo ti = entry.getValue();
                // Averages are recomputed here, once per cycle, over a window slightly longer than
                // the cycle interval.
                ti.calculateMovingAvg(getMovingAverageWindow());
                int rssi = ti.getAvgRssi();
                // An average of exactly 0 drops the beacon; `itr.remove` is used so that the
                // removal does not break the ongoing iteration.
                if(rssi == 0)
                {
                    itr.remove();
                }else if(rssi > highestRssi){
                    highestRssi = rssi;
                    closestMac = ti.getName().substring(0,12);
                }

            }
            // The listener gets a new, sorted map, so it does not iterate `mTriggerInfos` itself.
            LinkedHashMap<String,TriggerInfo> ordered = order(mTriggerInfos);

            // Runs on the handler thread while this object's lock is held.
            listener.onRSSIsUpdated(closestMac, ordered);

        }catch(Exception ex){
            ExceptionTracker.log(ex);
        }
    }

    private int getMovingAverageWindow() {
        // Uses the results interval plus 100; with an interval of 1000 the window is 1100.
        return Policy.onPremResultsInterval + 100;
    }

    private boolean isAllowedDevice( String name ){
        try {
            String identifier = name.substring(0, 12);
            // Characters 7 to 11 of the ID are checked against the saved allowed list first;
            // public devices are considered only when `Policy.allowPublicDevices` is above 0.
            if (Policy.savedAllowedInfo.contains(identifier.substring(7,12))) {
                return true;
            }

            if (Policy.allowPublicDevices > 0) {
                boolean isPublicDevice = NordicTrip.isPublicDevice( name );
                if( isPublicDevice ){
                    return true;
                }
            }
        }catch(Exception ex){
            ExceptionTracker.log(ex);
        }
        // Devices matching neither rule are rejected, and so is any name that throws while being
        // checked.
        return false;
    }

    /**
     * Prints the results of the scans to the console.
     * @param infos
     */
    static void printScanResults(Map<String, TriggerInfo> infos )
    {
        StringBuilder build = new StringBuilder();
        build.append("rssi scan results(" + infos.size() + "):\n");
        Iterator<String> itr = infos.keySet().iterator();
        while(itr.hasNext())
        {
            String key = itr.next();
            TriggerInfo info = infos.get(key);
            build.append("\n\t" + info.getName() + "\t" + info.getAvgRssi());
        }
        GeneralInfo.log(build.toString());

    }


    private Handler getHandler()
    {
        try{
            // Results processing runs on this dedicated looper thread, not on the main thread;
            // `dispose` quits it.
            HandlerThread handlerThread = new HandlerThread("rssiHandlerThread");
            handlerThread.start();
            Handler mHandler = new Handler(handlerThread.getLooper());
            return mHandler;
        }catch(Exception ex)
        {
            ExceptionTracker.log(ex);
        }
        return null;
    }

    /**
     * Returns the BLE scanner used by this RSSIScanner.
     * Creates a new BLEScanner if necessary
     */
    private BLEScanner getBLEScanner(){
        try {
            if (mBLEScanner == null) {
                // Created lazily once; every scan result is routed into `update` using the
                // device's advertised name and address.
                mBLEScanner = new BLEScanner(mContext) {
                    @Override
                    void onScan(BluetoothDevice device, int rssi, byte[] scanRecord, byte[] raw) {
                        try {
                            RSSIScanner.this.update(device.getName(), rssi, device.getAddress());
                        } catch (Exception ex) {
                            ExceptionTracker.log(ex);
                        }
                    }
                };
                // Low-latency mode is set on the first creation only.
                mBLEScanner.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            }
        }catch(Exception ex){
            ExceptionTracker.log(ex);
        }
        return mBLEScanner;
    }
}
