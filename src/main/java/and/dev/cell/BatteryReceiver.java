/*
 * Tracks battery broadcasts. It stores the latest level in Globals.currentBattery and logs when
 * charging starts or stops.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

class BatteryReceiver extends BroadcastReceiver {
  private boolean mBatteryCharging = false;
  
  @Override
  public void onReceive(Context ctxt, Intent intent) {
    try {
      // The level is -1 when the intent has no level extra.
      final int nowBattery = intent.getIntExtra("level",-1);
      if (Globals.currentBattery != nowBattery && Policy.debugBlock == 1)
        GeneralInfo.log("---Battery level: " + nowBattery);
      Globals.currentBattery = nowBattery;

      final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      // Only BATTERY_STATUS_CHARGING counts as charging; a full or discharging battery counts as
      // not charging.
      boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
      // Logs only on a change. The field starts false, so a first broadcast while not charging
      // logs nothing.
      if (isCharging != mBatteryCharging){
        mBatteryCharging = isCharging;
        if (mBatteryCharging){
          GeneralInfo.log("begin charging... battery level: " + nowBattery);
        } else {
          GeneralInfo.log("stop charging.... battery level: " + nowBattery);
        }
      }
    } catch (Exception e) {
      ExceptionTracker.log(e);
    }
  }
}
