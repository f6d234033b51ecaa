/*
 * Connects BLEScanner to the session logic of SessionStarter. getBLEScanner builds one scanner
 * whose onScan sorts hits into beacons, which carry manufacturer data, and plain devices, which go
 * to OnLeScanThread. doDeviceSearch blocks its calling thread with sleeps through up to three scan
 * attempts while not connected. It reads foundBLEDevice and sawBeacon, which scan hits may change
 * while it sleeps. setConnected stops a continuous scan once a session becomes connected.
 */
package and.dev.cell;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

public class BLESessionStarter extends SessionStarter
{
  public BLESessionStarter(Context context) {
    super(context);    
  }
  
  BLEScanner getBLEScanner(){
    try {
      if (mBLEScanner == null){
        mBLEScanner = new BLEScanner(mContext){

          @Override
          void onScan(BluetoothDevice device, int rssi, byte[] scanRecord, byte[] manufacturerData)
          {
            try {
              if (manufacturerData != null){
                // Example: address "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", and substring(7,12)
                // below takes "DEEFF", the last five hex digits. This needs a 12-character
                // address.
                final String macFromScanInfo = device.getAddress().replace(":", "");
                //we saw a beacon
                GeneralInfo.log("saw beacon: " + macFromScanInfo + " "  + Utils.bytesToString(manufacturerData));
                
                // A value of 0 means no session yet, so the beacon is matched against the saved
                // allowed list.
                if (connected == 0){
                  //we are pre-session, maybe start searching harder                   
                  final String newMAC = macFromScanInfo.substring(7,12); 
                  if (Policy.savedAllowedInfo.contains(newMAC)){
                    //we saw a part of the MAC address we wanted.   search harder
                    if (scanDuration < 21000){
                      GeneralInfo.log("extending search scan by 10 seconds");
                      deviceSearchScan(10000, false);
                    }          
                  } else {
                    //unknown beacon, report it and move on
                    ServerCommunication.sawIncorrectBeacon(BLESessionStarter.this.mContext, macFromScanInfo, null);
                  }
                } else {
                  //we are connected, note that our beacon was seen
                  if (Globals.deviceMAC.contains(macFromScanInfo.substring(7,12))){
                    // Only a beacon whose last five digits appear in Globals.deviceMAC sets the
                    // flag; other beacons change nothing.
                    sawBeacon = true;
                  }//else ignore beacon
                }
              } else {
                //no manufacturer data, hand the device to a scan thread (classic discovery hits have no record)
                BLESessionStarter.this.new OnLeScanThread(device, rssi, scanRecord == null ? null : scanRecord.clone());
              }
            } catch (Exception e) {
              ExceptionTracker.log(e);
            }
          }
          
        };
      }
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
    return mBLEScanner;
  }
  BLEScanner mBLEScanner;
  /**
   * Reset at the start of each search attempt and set only by onScan.
   */
  private boolean sawBeacon = false;
  
  @Override
  void stopScan()
  {
    try {
      getBLEScanner().stopScan();
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }    
  }
  
  @Override
  void setConnected(int connected)
  {
    try {
      // When a connection is made during continuous scanning, the scanner is stopped before the
      // base class records the new state.
      if (connected == 1 && Policy.scanContinuously){
        getBLEScanner().stopScan();
      }
      super.setConnected(connected);
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
  }

  @Override
  void doDeviceSearch()
  {
    try {
      if (Policy.debugConnections >= 9)
        GeneralInfo.log("at top of doDeviceSearchBLE()");    
      
      final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
      if(ba.isEnabled()){
        //now scan
        if (connected == 0){
          foundBLEDevice = 0;
          ServerCommunication.incrementStat(mContext, "fullScanCount");
          ServerCommunication.incrementStat(mContext, "scanCount");
          
          foundBLEDevice = 0;
          // At most three attempts, each a stop/start cycle when scanning is continuous or a timed
          // scan when it is not.
          for (int scanAttempts = 0; scanAttempts < 3; scanAttempts++){
            sawBeacon = false;
            if (Policy.scanContinuously){
              // The scanner is stopped and paused for one second before restarting, so each
              // attempt starts a fresh scan.
              getBLEScanner().stopScan();

              if (Policy.debugConnections >= 2)
                GeneralInfo.log("stop scanning for 1 second");
              Thread.sleep(1000);
            }

            // deviceSearch is false here, so the API 21 path always includes the beacon filter.
            getBLEScanner().startScan(false);
            if (Policy.debugConnections >= 2)
              GeneralInfo.log("start scanning...");
            if (!Policy.scanContinuously){            
              //do scan for scanDuration milliseconds, unless we find the device
              int counter = 0;
              // Polls every 100 ms until a device is found or the time is used up. Example: with
              // scanDuration 5000, this runs at most 50 sleeps, about five seconds.
              while (foundBLEDevice == 0 && counter < scanDuration){
                Thread.sleep(100);
                counter += 100;
              }
              getBLEScanner().stopScan();
              
              if (Policy.debugConnections >= 2)
                GeneralInfo.log("Done Scanning...");
            }
            // Stops after an attempt that saw no beacon or found the device. On API 21 and up
            // without useBtBeaconFix it also stops after the first attempt.
            if (!sawBeacon || foundBLEDevice == 1 || (Build.VERSION.SDK_INT >= 21 && !Policy.useBtBeaconFix)) break; //break if no beacon or found device
            else {
              // The 500 ms pause is skipped after the third attempt, which ends the loop anyway.
              if (scanAttempts < 2){
                //scan again since we didn't find the device but did see a beacon
                GeneralInfo.log("saw beacon but did not find device.. scan again");
                Thread.sleep(500);
              }
            }
          }
        } else {
          GeneralInfo.log("Skipped a BLE because connected");
        }
      } else {
        //bluetooth is off, enable it
        BluetoothUtils.enableBluetooth(ba, this.getClass().getSimpleName());
      }
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
    
    // The wake lock is released only when still unconnected, even after an exception above.
    if (connected == 0){
      try {
        if (hasWakeLock){
          hasWakeLock = false;
          wl.release();
        }
      } catch (Exception e) {
        ExceptionTracker.log(e);
      }
      
    }      
    
    // Cleared on every exit, including after a caught exception.
    runningDeviceSearch = false;
  }
  
}
