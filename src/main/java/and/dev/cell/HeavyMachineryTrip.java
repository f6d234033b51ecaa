package and.dev.cell;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class HeavyMachineryTrip extends NordicTrip implements RSSIScanner.RSSIScannerListener
{
    private int skipMachineryCounter = 0;
    private boolean switching = false;

    private int accelTime = 0;

    enum BlockingState { BLOCKING, NOT_BLOCKING, NEED_TO_UPDATE }
    char triggerType = ' ';
    private RSSIResultsView resultsView = null;
    private TripEndWatcher mTripEndWatcher = null;
    private BlockingState mBlockingState = BlockingState.NEED_TO_UPDATE;

    public HeavyMachineryTrip(Context c, TriggerInfo info)
    {
        super(c, info);

        try
        {
            if(Policy.debugRSSI >= 9 && CellService.service != null)
                resultsView = new RSSIResultsView(c);

            mTripEndWatcher = new TripEndWatcher();

            info.calculateMovingAvg(100000);

            //log
            updateCacheSessions(BlockingState.NEED_TO_UPDATE, info);

            //onPremConnectionLess
            if((Policy.connectionlessOnPrem && info.isOnPremise())
            || (Policy.onPremConnectionLimit != 0 && info.getBeaconConnections() >= Policy.onPremConnectionLimit))
            {
                //do not connect
            }
            else
            {
                initConnection();
            }
        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    @Override
    void initLocalReciever(Context c)
    {
        try
        {
            if (mBroadcastReceiver == null)
                mBroadcastReceiver = new NordicTripBroadcastReceiver();

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("and.dev.cell.ACTION_ADMIN_MODE");
            LocalBroadcastManager.getInstance(c).registerReceiver(mBroadcastReceiver, intentFilter);
        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    @Override
    void handleCharacteristic0Response(String data)
    {
        try
        {
            super.handleCharacteristic0Response(data);

            int curAccelTime = Integer.parseInt(data.substring(0, 2), 16);

            if(curAccelTime != accelTime)
            {
                accelTime = curAccelTime;
                setLastUpdatedAccelTime(System.currentTimeMillis());

                if(Policy.debugConnections >= 4)
                    GeneralInfo.log("accelTime: " + accelTime);
            }
        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    @Override
    void onConnected(BluetoothGatt gatt)
    {
        super.onConnected(gatt);
        switching = false;
    }

    @Override
    void onDisconnected(BluetoothGatt gatt)
    {
        try
        {
            GeneralInfo.log("switching: " + switching + "triggerToSwitchTo: " + (getTriggerToSwitchTo() == null ? "null" : getTriggerToSwitchTo().getName()));

            if (!switching)
            {
                super.onDisconnected(gatt);
            }
            else
            {
                TriggerInfo info = getTriggerToSwitchTo();

                if(info != null)
                {
                    switch (info.getTriggerType())
                    {
                        case 6:
                        case 7:
                        {
                            disposeConnection();

                            //onPremConnectionLess
                            if(!isBlacklisted(info.getName().substring(0, 12)) && (!(info.isOnPremise() && Policy.connectionlessOnPrem)
                                    && (Policy.onPremConnectionLimit == 0 || info.getBeaconConnections() < Policy.onPremConnectionLimit)) )
                                initConnection();

                            break;
                        }
                        default:
                        {
                            dispose();
                            broadcastTripEnd(info);
                        }
                    }
                    setTriggerToSwitchTo(null);
                }
            }
            GeneralInfo.log("[machinery] onDisconnected");
        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    void dispose()
    {
        GeneralInfo.log("[machinery] dispose");
        super.dispose();

        synchronized(this)
        {
            if(resultsView != null)
            {
                resultsView.dispose();
                resultsView = null;
            }
        }

        if(mTripEndWatcher != null)
        {
            mTripEndWatcher.finish();
        }
    }

    //Handling RSSI
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public synchronized void onRSSIsUpdated(String closestDeviceName, Map<String, TriggerInfo> cellDeviceMap)
    {
        try
        {
            getAndClearRssiReadings();

            //for the trip end watcher
            if(cellDeviceMap.size() > 0)
            {
                if(mTripEndWatcher != null)
                    mTripEndWatcher.sawBeacon();
            }

            String connectedDeviceName = getConnectedBeaconID();

            if (Policy.debugRSSI > 0)
                RSSIScanner.printScanResults(cellDeviceMap);

            updateCacheSessionDetails(cellDeviceMap);

            GeneralInfo.log("[rssi][machinery] closest device: " + closestDeviceName + " our device: " + connectedDeviceName);

            TriggerInfo connectedDevice = cellDeviceMap.get(connectedDeviceName);

            if (connectedDevice != null || skipMachineryCounter > Policy.skipMachineryCounterThreshold)
            {
                skipMachineryCounter = 0;

                if (connectedDeviceName != null && connectedDeviceName.equals(closestDeviceName))
                {
                    //handle blocking/unblocking based on RSSI
                    processRSSIblocking(connectedDevice);

                    //update results View
                    if (resultsView != null)
                        resultsView.update(connectedDevice.getName().substring(0,12), new LinkedHashMap<>(cellDeviceMap));
                }
                else
                {
                    TriggerInfo closestDevice = cellDeviceMap.get(closestDeviceName);

                    if (closestDevice != null)
                    {
                        GeneralInfo.log("[rssi] another device is stronger");

                        if (connectedDevice == null || closestDevice.getAvgRssi() - connectedDevice.getAvgRssi() > Policy.rssiSwapThreshold)
                        {
                            if (closestDevice.isHeavyMachinery())
                            {
                                switchToTrigger(closestDevice);

                                processRSSIblocking(closestDevice);

                                //update results View
                                if (resultsView != null)
                                    resultsView.update(closestDevice.getName().substring(0,12), new LinkedHashMap<>(cellDeviceMap));

                                return;
                            }
                            else
                            {
                                //other devices end the trip
                                endTripAndStartNextOne(closestDevice);
                            }
                        }
                        else
                        {
                            //handle blocking/unblocking based on RSSI
                            processRSSIblocking(connectedDevice);

                            //update results View
                            if (resultsView != null)
                                resultsView.update(connectedDevice.getName().substring(0, 12), new LinkedHashMap<>(cellDeviceMap));
                        }
                    }
                }
            }

            //we didn't get rssi data for our current connection: shutdown blocking
            if (connectedDevice == null)
            {
                if (++skipMachineryCounter >= Policy.skipMachineryCounterThreshold)
                {
                    GeneralInfo.log("leaving blocking... skipMachineryCounter: " + skipMachineryCounter + "/" + Policy.skipMachineryCounterThreshold);
                    block(false, null);
                }

                if (resultsView != null)
                    resultsView.update("DID NOT SEE", new LinkedHashMap<>(cellDeviceMap));

                GeneralInfo.log("[rssi] did not get rssi data for connected trigger");
            }
        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    private void updateCacheSessionDetails(Map<String, TriggerInfo> cellDeviceMap)
    {
        try
        {
            if (CellService.service != null)
            {
                Iterator<Map.Entry<String, TriggerInfo>> it = cellDeviceMap.entrySet().iterator();
                int i = 0;
                long time = System.currentTimeMillis() / 1000;
                StringBuilder dataString = new StringBuilder();

                //log top 3 rssi devices
                while (i < 3 && it.hasNext())
                {
                    Map.Entry<String, TriggerInfo> pair = it.next();

                    TriggerInfo info = pair.getValue();
                    String mac = pair.getKey();

                    dataString.append(String.format(Locale.US, "%d|4|%s|%3.0f|%d|%d|%d|%d|!\n",
                            time, mac, (float) info.getAvgRssi(), info.getTriggerType(), info.getSubType(), info.getBeaconConnections(), info.getMachineryMoveTime()));

                    i++;
                }
                //store data
                ServerCommunication.logDataStore(getContext(), "and.dev.cell.DATA_STORE_CACHE_SESSIONS_DETAILS", dataString.toString());
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    //handle blocking/unblocking based on RSSI
    private void processRSSIblocking(TriggerInfo trigger)
    {
        try
        {
            if(trigger.getTriggerType() == 6 && Policy.heavyMachineryAccelTimeThresh > 0)
            {
                //if the machinery is still and the last update to the still value was less than 15 seconds ago
                if(System.currentTimeMillis() - getLastUpdatedAccelTime() < 15000 && accelTime > Policy.heavyMachineryAccelTimeThresh)
                {
                    if (Globals.inManagedState)
                        GeneralInfo.log("[machinery] leaving blocking because machinery sitting still for " + (accelTime * 3) + " seconds");

                    //send unblocking
                    block(false, trigger);
                    return;
                }
            }
            else if(trigger.isSafeZone())
            {
                if (Globals.inManagedState && !inMatrixSimulation && !Globals.inDemoMode)
                    GeneralInfo.log("[machinery] leaving blocking because safe zone beacon");

                //send unblocking
                if(!inMatrixSimulation && !Globals.inDemoMode)
                    block(false, trigger);

                return;
            }

            //if the trigger has a custom threshold then use that
            int threshold = Policy.machineryThreshold;

            int moveTime = trigger.getRssiRadius();

            if(moveTime != 0)
            {
                //feet can be converted into rssi, in this case a loose conversion of 10 feet to rssi value -45
                threshold = -35 - moveTime;
            }

            int rssiAvg = trigger.getAvgRssi();

            if (rssiAvg >= threshold && rssiAvg != 0)
            {
                if(!Globals.inManagedState)
                    GeneralInfo.log("[rssi] blocking on rssi threshold " + rssiAvg + " / " + threshold);

                block(true, trigger);
            }
            else
            {
                if(Globals.inManagedState)
                    GeneralInfo.log("[rssi] stop blocking on rssi threshold " + rssiAvg + " / " + threshold);

                block(false, trigger);
            }
        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    void block(boolean blocking, TriggerInfo trigger)
    {
        try
        {
            if (blocking)
            {
                if (mBlockingState != BlockingState.BLOCKING)
                {
                    mBlockingState = BlockingState.BLOCKING;
                    updateCacheSessions(mBlockingState, trigger);
                }
            }
            else
            {
                if (mBlockingState != BlockingState.NOT_BLOCKING)
                {
                    mBlockingState = BlockingState.NOT_BLOCKING;
                    updateCacheSessions(mBlockingState, trigger);
                }
            }

            String intent_action = blocking ? "and.dev.cell.BLOCK" : "and.dev.cell.UNBLOCK";

            Intent i = new Intent(getContext(), CellService.class);
            i.setAction(intent_action);

            CellService.start(getContext(), i);
        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }
    //end Handling RSSI

    //switch to connected trigger
    private void switchToTrigger(TriggerInfo device)
    {
        try
        {
            GeneralInfo.log("[machinery] switch to trigger " + device.getName());
            //now, connect to new device
            switching = true;

            accelTime = 0;
            setLastUpdatedAccelTime(0);

            setTriggerToSwitchTo(device);

            setConnectedTriggerInfo(device);
            //update blocking status
            mBlockingState = BlockingState.NEED_TO_UPDATE;
            updateCacheSessions(mBlockingState, device);

            BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getMac());
            setBluetoothDevice(bluetoothDevice);
            setMac(device.getName().substring(0,12));

            disconnect();
        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    public static String addColonsToMac(String mac)
    {
        StringBuilder result = new StringBuilder();

        try
        {
            //aa:bb:cc:dd:ee:ff
            result.append(mac.substring(0,2));
            result.append(":");
            result.append(mac.substring(2, 4));
            result.append(":");
            result.append(mac.substring(4, 6));
            result.append(":");
            result.append(mac.substring(6, 8));
            result.append(":");
            result.append(mac.substring(8, 10));
            result.append(":");
            result.append(mac.substring(10, 12));

        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
        return result.toString();
    }


    class TripEndWatcher
    {
        private static final int TRIP_END_TIMEOUT = 60 * 1000;

        Handler tripEndHandler;

        public TripEndWatcher()
        {
            try
            {
                HandlerThread ht = new HandlerThread("tripEndWatcher");
                ht.start();
                tripEndHandler = new Handler(ht.getLooper());
                setDelay();
            }
            catch (Exception e)
            {
                ExceptionTracker.log(e);
            }
        }

        synchronized void sawBeacon()
        {
            try
            {
                tripEndHandler.removeCallbacksAndMessages(null);
                setDelay();
            }
            catch (Exception e)
            {
                ExceptionTracker.log(e);
            }
        }

        synchronized void setDelay()
        {
            try
            {
                tripEndHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            GeneralInfo.log("Have not seen an rssi device for " + TRIP_END_TIMEOUT + " ms ... ending trip");

                            dispose();
                            broadcastTripEnd(null);
                        }
                        catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                }, TRIP_END_TIMEOUT);
            }
            catch (Exception e)
            {
                ExceptionTracker.log(e);
            }
        }

        public void finish()
        {
            try
            {
                tripEndHandler.getLooper().quit();
            }
            catch (Exception e)
            {
                ExceptionTracker.log(e);
            }
        }
    }
}
