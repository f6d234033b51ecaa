/*
 * Runs Bluetooth scans for a subclass that receives every hit through onScan. startScan and
 * stopScan choose a path from Policy.useLatestBluetoothApi and the API level. The paths are the
 * legacy BluetoothAdapter LE scan with one cached LeCallback, a BluetoothLeScanner scan with
 * filters and settings through one cached ScanCallback, or, on API 28 and up with the screen off,
 * a classic discovery through ClassicBluetoothScanner. The scanner, the callbacks and the
 * doingPieBatterySaverScan flag live in fields, so a later stop call reaches the same objects that
 * the start call registered. Most exceptions are caught and logged through ExceptionTracker rather
 * than thrown to the caller.
 */
package and.dev.cell;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

abstract class BLEScanner
{
  private final Context mContext;
  BLEScanner(Context context){
    mContext = context;  
  }
  
  /**
   * Only the SCAN_FAILED_ALREADY_STARTED recovery asks for this handler, so its thread is started
   * only after that failure has happened once.
   */
  private Handler handler = null;
  /**
   * The first successful call starts a HandlerThread and stores its handler; later calls reuse it.
   * If setup throws, the stored handler is returned, which is null before the first success.
   */
  private Handler getHandler(){
    try {
      //callbacks are handled on a separate thread
      if (handler == null){
        final HandlerThread ht = new HandlerThread("ht"+this);
        ht.start();
        handler = new Handler(ht.getLooper());
      }
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
    return handler;
  }
  
  
  /**
   * Cached legacy callback. stopLeScan only stops a scan when it is given the instance that was
   * passed to startLeScan, so this is created once and reused.
   */
  private volatile BluetoothAdapter.LeScanCallback mLeScanCallback;  
  private BluetoothLeScanner bleScanner = null;
  /**
   * Created once for the same reason as mLeScanCallback: BluetoothLeScanner.stopScan matches scans
   * by callback instance.
   */
  private ScanCallback scanCallback = null;
  
  private ClassicBluetoothScanner classicBluetoothScanner;
  
  /**
   * On the API 21 path, manufacturerData is the block for company id 76 and may be null. The
   * legacy path always passes null. The classic path passes rssi 0 with a null record and null
   * data.
   */
  abstract void onScan(BluetoothDevice device, int rssi, byte[] scanRecord, byte[] manufacturerData);
  
  @TargetApi(18)
  class LeCallback implements BluetoothAdapter.LeScanCallback
  {      
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {  
      try {
        // Hits from the legacy API never carry parsed manufacturer data, so the subclass sees them
        // as non-beacon devices.
        BLEScanner.this.onScan(device, rssi, scanRecord.clone(), null);// clone scanRecord here as a precautionary measure
      } catch (Exception e) {
        ExceptionTracker.log(e);
      }
    }
  }
  
  /**
   * These values go unchanged into ScanSettings.Builder.setScanMode, so any mode set here must be
   * one of that API's scan-mode constants.
   */
  static final int SCAN_MODE_LOW_POWER = 0; 
  static final int SCAN_MODE_LOW_LATENCY = 2; 
  
  /**
   * Settings are rebuilt on every start, so a new mode takes effect at the next startScan.
   */
  private int scanMode = SCAN_MODE_LOW_POWER;
  
  void setScanMode(int mode){
    scanMode = mode;
  }
  
  /**
   * Set when a classic discovery starts and cleared when ClassicBluetoothScanner reports it
   * finished; stopScan reads it to end that discovery too.
   */
  private boolean doingPieBatterySaverScan = false;
  
  public void dispose(){
    try {
      if (classicBluetoothScanner != null){
        classicBluetoothScanner.dispose();
      }
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
  }
  
  /**
   * Start and stop share this object's monitor, so one never runs in the middle of the other.
   * deviceSearch only changes the filters on the API 21 path.
   */
  synchronized void startScan(boolean deviceSearch)
  {
    try {
      if (Policy.useLatestBluetoothApi){
        startBleScan(deviceSearch);
      } else {
        final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // The legacy path ignores deviceSearch and scans with no filters.
        ba.startLeScan(getKitKatCallBack());
      }
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }   
  }
  
  synchronized void stopScan(){
    try {            
      // A running classic discovery is stopped first, whichever LE path is then stopped.
      if (doingPieBatterySaverScan){
        getClassicBluetoothScanner().stopScan();
      }
      
      if (Policy.useLatestBluetoothApi){
        stopBleScan();
      } else {
        final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        ba.stopLeScan(getKitKatCallBack());
      }
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }       
  }
  
  private void startBleScan(boolean deviceSearch){
    if (Build.VERSION.SDK_INT >= 21){
      startBleScanLollipop(deviceSearch);
    } else {
      startBleScanKitKat();
    }    
  }
  
  @TargetApi(21)
  private ScanSettings getScanSettings(){
    ScanSettings ss = null;
    try {
      // API 23 and up get extra match options. API 21 and 22 get only the report delay and mode.
      // Below 21, or if building throws, this returns null.
      if (Build.VERSION.SDK_INT >= 23){
        ss = getScanSettingsM();
      } else if (Build.VERSION.SDK_INT >= 21){
        ss = getScanSettingsLollipop();
      }
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
    return ss;
  }
  
  @TargetApi(21)
  private ScanSettings getScanSettingsLollipop()
  {
    try {
      // A report delay of 0 delivers each result to onScanResult at once instead of batching it.
      ScanSettings.Builder ssb = new ScanSettings.Builder()
          .setReportDelay(0);
      ssb.setScanMode(scanMode);

      return ssb.build();
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
    return null;
  }
  
  @TargetApi(23)
  private ScanSettings getScanSettingsM()
  {
    try {
      // Aggressive matching, with a callback for every matching advertisement and a match count of
      // 3.
      ScanSettings.Builder ssb = new ScanSettings.Builder()
        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        .setNumOfMatches(3);
      ssb.setScanMode(scanMode);

      return ssb.build();
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
    return null;
  }
  
  @TargetApi(21)
  private void startBleScanLollipop(boolean deviceSearch)
  {
    try {
      // A classic discovery replaces the LE scan for this call and returns before any LE scan
      // starts.
      if (shouldDoClassicScan()){
        getClassicBluetoothScanner().startScan();
        doingPieBatterySaverScan = true;
        GeneralInfo.log("calling startDiscovery since in power save mode and screen off");
        return;
      } else if (classicBluetoothScanner != null){
        // Any leftover classic scanner is disposed, so the next classic scan builds a fresh one.
        classicBluetoothScanner.dispose();
        classicBluetoothScanner = null;
      }
      
      if (bleScanner == null){
        bleScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
      }
      if (scanCallback == null){
        scanCallback = getScanCallbackLollipop();
      }

      final ScanSettings ss = getScanSettings();
      
      // Android reports a result that matches any one filter in the list. The first filter matches
      // a fixed service UUID.
      final List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
      scanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000180F-0000-1000-8000-00805F9B34FB")).build());
      
      //add filter to look for our beacons
      if (!deviceSearch || Policy.useBtBeaconFix){
        scanFilters.add(new ScanFilter.Builder().setManufacturerData(76, Utils.getManufacturerData(), Utils.getManufacturerDataMask()).build());
      }
      
      bleScanner.startScan(scanFilters, ss, scanCallback);
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
  }
  
  private ClassicBluetoothScanner getClassicBluetoothScanner(){
    try {
      if (classicBluetoothScanner == null){
        // Found devices are forwarded with rssi 0 and no record. The end of discovery clears the
        // flag, so a later stopScan skips the classic stop.
        classicBluetoothScanner = new ClassicBluetoothScanner(mContext){

          @Override
          void onFound(BluetoothDevice device)
          {
            BLEScanner.this.onScan(device, 0, null, null);
          }            

          @Override
          void onDiscoveryFinished()
          {
            doingPieBatterySaverScan = false;
          }           
        };
      }
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
    return classicBluetoothScanner;
  }
  
  //classic scan when the screen is off, or when the screen is off in power save mode (not on Samsung)
  private boolean shouldDoClassicScan(){

    try {
      // Example: on API 28 with the screen off and scanClassicWhileScreenOff set, this returns
      // true on any maker. With that policy off, a Samsung returns false, while another maker
      // returns true only when doPieBatterySaverScanFix is set and power save is on. Any exception
      // gives false.
      if(Build.VERSION.SDK_INT < 28)
        return false;
      PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
      if (powerManager == null) return false;
      if (Policy.scanClassicWhileScreenOff && !powerManager.isInteractive())
        return true;
      
      if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
        return false;
      else if (Policy.doPieBatterySaverScanFix && !powerManager.isInteractive() && powerManager.isPowerSaveMode()){
        Utils.printLocationPowerSaveMode(powerManager);
        return true;
      }
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
      
    return false;
  }
  
  @TargetApi(19)
  private void startBleScanKitKat()
  {
  
    boolean result = BluetoothAdapter.getDefaultAdapter().startLeScan(getKitKatCallBack());
    // A false result is only logged; no retry is made.
    if(result == false) GeneralInfo.log("startLeScan returned false");    
  }
  
  private void stopBleScan(){
    if (Build.VERSION.SDK_INT >= 21){
      stopBleScanLollipop();
    } else {
      stopBleScanKitKat();
    }
  }
  
  @TargetApi(19)
  private void stopBleScanKitKat()
  {
    try {
      BluetoothAdapter.getDefaultAdapter().stopLeScan(getKitKatCallBack());
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
  }  
  
  @TargetApi(21)
  private void stopBleScanLollipop(){
    try {
      // Classic discovery is also cancelled directly on the adapter.
      if (doingPieBatterySaverScan)
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

      // A null callback means no LE scan has been started through this path, so there is nothing
      // to stop.
      if (scanCallback == null)
        return;

      bleScanner.stopScan(scanCallback);
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
  }
  
  @TargetApi(21)
  private ScanCallback getScanCallbackLollipop()
  {
    return new ScanCallback(){

      @Override
      public void onBatchScanResults(List<ScanResult> results)
      {
        GeneralInfo.log(" onBatchScanResults");        
      }

      @Override
      public void onScanFailed(int errorCode) {
        try {
          switch(errorCode){
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
              // Logged only when scanning is not continuous or debug level is 2 or more.
              if (!Policy.scanContinuously || Policy.debugConnections >= 2){
                GeneralInfo.log("SCAN_FAILED_ALREADY_STARTED");
              }

              // Recovery stops the scan for this callback, then after 1000 ms, on the handler
              // thread, restarts it with the same callback. The restart uses the overload with no
              // filters and default settings.
              if (Policy.fixScanFailedAlreadyStarted)
              {
                GeneralInfo.log("starting fix for SCAN_FAILED_ALREADY_STARTED");
                bleScanner.stopScan(this);
                getHandler().postDelayed(
                    new Runnable(){

                      @Override
                      public void run()
                      {
                        try {
                          GeneralInfo.log("start scanning again after fix for SCAN_FAILED_ALREADY_STARTED");
                          bleScanner.startScan(scanCallback);
                        } catch (Exception e) {
                          ExceptionTracker.log(e);
                        }
                      }},
                    1000);
              }
              break;
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
              GeneralInfo.log("SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
              // Bluetooth is reset only when the policy allows it; otherwise the failure is only
              // logged.
              if (Policy.fixScanFailedWithBTReset)
                BluetoothResetter.resetBluetooth(mContext);
              break;
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
              GeneralInfo.log("SCAN_FAILED_FEATURE_UNSUPPORTED");
              break;
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
              GeneralInfo.log("SCAN_FAILED_INTERNAL_ERROR");
              break;
            default:
              GeneralInfo.log("SCAN FAILED... ERROR CODE: " + errorCode);
              break;
          }
        } catch (Exception e) {
          ExceptionTracker.log(e);
        }
      }

      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        try {
          if (Policy.debugConnections >= 5)
            GeneralInfo.log(" onScanResult: " + result); 
          if (Policy.debugConnections >= 5){
            ScanRecord sr = result.getScanRecord();
            if (sr != null)
              GeneralInfo.log("scan record name: " + sr.getDeviceName() + " device name: " + result.getDevice().getName());
          }
          
          BluetoothDevice bluetoothDevice = result.getDevice();
          int rssi = result.getRssi();
          ScanRecord scanRecord = result.getScanRecord();
          // Results with no scan record are dropped.
          if (scanRecord == null) return;
          // When the record holds no company 76 data, the data is null and onScan treats the hit
          // like a legacy one.
          onScan(bluetoothDevice, rssi, scanRecord.getBytes(), scanRecord.getManufacturerSpecificData(76));   
        } catch (Exception e) {
          ExceptionTracker.log(e);
        }
      }

    };
  }

  
  private BluetoothAdapter.LeScanCallback getKitKatCallBack(){
    try {
      // The volatile field with a null check creates one shared callback, so start and stop pass
      // the same object.
      if (mLeScanCallback == null)
        mLeScanCallback = new LeCallback();
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
    return mLeScanCallback;
  }
}
