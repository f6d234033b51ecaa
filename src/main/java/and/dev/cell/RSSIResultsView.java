/*
 * Shows a floating black overlay that lists nearby beacons in two aligned columns: a short beacon
 * label with its zone name on the left, and its averaged RSSI with a swap value on the right. The
 * closest beacon's row is drawn in red. The constructor attaches the view as an overlay window,
 * and later `update` calls rebuild the rows on the main thread. A local broadcast for the
 * managed-state action makes the view detach and re-attach itself. `dispose` removes the window
 * and unregisters that receiver.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class RSSIResultsView extends LinearLayout {
    /**
     * Holds one label row per shown beacon, and `col2` holds the matching RSSI row; the two
     * columns line up only because `update` adds to both in the same order and skips the same
     * entries.
     */
    LinearLayout col1;
    LinearLayout col2;
    WindowManager wm;
    Context context;
    Handler mainHandler;
    /**
     * Cached by `getBroadcastReceiver` so that `dispose` unregisters the same instance the
     * constructor registered.
     */
    BroadcastReceiver mBroadcastReceiver;
    String lastClosest = "";

    public RSSIResultsView(Context context) {
        super(context);
        try {
            this.context = context;
            wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            setOrientation(LinearLayout.HORIZONTAL);
            setBackgroundColor(Color.BLACK);

            final RSSIResultsView resultsView = this;

            col1 = new LinearLayout(context);
            col1.setOrientation(LinearLayout.VERTICAL);

            col2 = new LinearLayout(context);
            col2.setOrientation(LinearLayout.VERTICAL);

            // Attaching the overlay and adding both columns is posted to the main looper, so it
            // runs after the constructor returns; later `update` posts go through the same handler
            // and are queued behind it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show(resultsView);
                    addView(col1, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    addView(col2, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            });

            GeneralInfo.log("done constructing RSSIResultsView");

            // Registration happens once per instance; the matching unregistration is in `dispose`.
            LocalBroadcastManager.getInstance(context).registerReceiver(getBroadcastReceiver(),
                    new IntentFilter("and.dev.cell.ACTION_ENTER_MANAGED_STATE"));
        }catch(Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    public void runOnUiThread(Runnable r)
    {
        try {
            // The handler is created lazily on first use; the constructor's own post creates it,
            // which the broadcast receiver depends on because it calls `mainHandler.postDelayed`
            // directly.
            if (mainHandler == null) {
                mainHandler = new Handler(context.getMainLooper());
            }
            mainHandler.post(r);
        }catch(Exception ex)
        {
            ExceptionTracker.log(ex);
        }
    }

    final private void show(final LinearLayout layout) {
        try {
            // Below API 22 the view is added through `WindowManager` as a system overlay; from 22
            // up it is handed to `CellAccessibilityService` as an accessibility overlay. Both are
            // not focusable and translucent.
            if (Build.VERSION.SDK_INT < 22) {
                wm.addView(layout, new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT));
            } else {
                CellAccessibilityService.addView(layout, new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT));
            }
        }catch(Exception ex)
        {
            ExceptionTracker.log(ex);
        }
    }


    public void update(final String closestMac, final Map<String, TriggerInfo> infos)
    {
        try {
            GeneralInfo.log("inside RSSIResultsView.update... closestMac: " + closestMac);
            // Sorting happens on the calling thread, over a copy of the map, before the UI work is
            // posted.
            final LinkedHashMap<String, TriggerInfo> triggerInfos = order(infos);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both columns are cleared first, so each call replaces all rows rather
                        // than appending to them.
                        col1.removeAllViews();
                        col2.removeAllViews();
                        // Used as the reference for every swap value; when `closestMac` has no
                        // entry in `infos`, this throws, the catch below logs it, and both columns
                        // stay empty.
                        int closestRssi = infos.get(closestMac).getAvgRssi();

                        for (String key : triggerInfos.keySet()) {
                            TriggerInfo triggerInfo = triggerInfos.get(key);
                            int rssi = triggerInfo.getAvgRssi();
                            // Beacons averaging -99 or lower get no row in either column.
                            if(rssi > -99) {
                                // The first 12 characters of the name are the beacon ID; the
                                // scanner uses the same prefix as its map key and as the closest
                                // MAC.
                                String beaconID = triggerInfo.getName().substring(0,12);
                                int size = triggerInfo.rssiReadings.size();

                                TextView stringView = new TextView(context);
                                TextView rssiView = new TextView(context);


                                if (beaconID.equals(closestMac)) {
                                    stringView.setTextColor(Color.RED);
                                    rssiView.setTextColor(Color.RED);
                                } else {
                                    stringView.setTextColor(Color.WHITE);
                                    rssiView.setTextColor(Color.WHITE);
                                }

                                String zonename = triggerInfo.isSafeZone() ? "SAFE ZONE" : Policy.getZoneName(triggerInfo);
                                // The label shows characters 7 to 11 of the name followed by "SAFE
                                // ZONE" or the zone name from `Policy`.
                                stringView.setText(triggerInfo.getName().substring(7, 12) + " " + zonename);
                                rssiView.setPadding(15,0,0,0);

                                // The swap value tells how far a non-closest beacon is from
                                // overtaking the closest one; the closest row always shows 0. For
                                // example, with rssi -70, closestRssi -60 and a threshold of 5:
                                // -70 - (-60) - 5 = -15.
                                int rssiSwapValue = 0;
                                if (!triggerInfo.getName().substring(0,12).equals(closestMac)) {
                                    rssiSwapValue = rssi - closestRssi - Policy.rssiSwapThreshold;
                                }
                                rssiView.setText(rssi + " "+ rssiSwapValue);
                                col1.addView(stringView);
                                col2.addView(rssiView);
                            }
                        }
                    } catch (Exception ex) {
                        ExceptionTracker.log(ex);
                    }
                }
            });
        }catch(Exception ex)
        {
            ExceptionTracker.log(ex);
        }
    }

    public void dispose()
    {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Removal is posted like the other view operations, so it runs after any
                        // updates already queued.
                        wm.removeView(RSSIResultsView.this);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
            // Unregistering uses the cached receiver, so a later managed-state broadcast no longer
            // re-attaches the view.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
        }catch(Exception ex)
        {
            ExceptionTracker.log(ex);
        }
    }


    /**
     * Whenever we enter the managed state, this view is removed
     * and shown again shortly after.
     */
    BroadcastReceiver getBroadcastReceiver()
    {
        try{
            if(mBroadcastReceiver == null)
            {
                mBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            // The 200 ms delay gives the managed-state change time to take effect
                            // before the overlay is removed and added again.
                            mainHandler.postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        GeneralInfo.log("entering managed state.... redrawing ");
                                        // The view is removed before `show` so that it is not
                                        // added a second time while still attached.
                                        wm.removeView(RSSIResultsView.this);
                                        show(RSSIResultsView.this);
                                    }catch(Exception ex)
                                    {
                                        ExceptionTracker.log(ex);
                                    }
                                }
                            }, 200);

                        }catch(Exception ex)
                        {
                            ExceptionTracker.log(ex);
                        }

                    }
                };
            }
        }catch(Exception ex)
        {
            ExceptionTracker.log(ex);
        }
        return mBroadcastReceiver;
    }



    private LinkedHashMap<String, TriggerInfo> order(Map<String, TriggerInfo> trigger_infos) {
        synchronized (this) {
            // Works on a copy so that removing entries does not change the caller's map.
            Map<String, TriggerInfo> infos = new HashMap<>(trigger_infos);
            LinkedHashMap<String, TriggerInfo> ret = new LinkedHashMap<String, TriggerInfo>();

            try {
                // Selection sort: each pass removes the lexicographically smallest beacon ID and
                // appends it, so the returned map is ordered by ID ascending (for example "AA…"
                // before "BB…"). This relies on the keys equalling the first 12 characters of each
                // name.
                while (infos.size() > 0) {
                    String secondWinningMac = getFirstMac(infos);
                    TriggerInfo best_info = infos.remove(secondWinningMac);
                    ret.put(secondWinningMac, best_info);
                }
            } catch (Exception ex) {
                ExceptionTracker.log(ex);
            }
            return ret;
        }
    }

    private synchronized String getFirstMac(Map<String, TriggerInfo> infos)
    {
        try{
            String firstMac = null;
            for(Map.Entry<String, TriggerInfo> entry: infos.entrySet()){
                TriggerInfo ti = entry.getValue();
                // Keeps the smallest 12-character prefix seen so far; the first entry always sets
                // it because `firstMac` starts as null.
                if(firstMac == null || ti.getName().substring(0,12).compareTo(firstMac) < 0)
                {
                    firstMac = ti.getName().substring(0,12);
                }
            }
            return firstMac;
        }catch(Exception ex) {
            ExceptionTracker.log(ex);
        }
        return null;
    }

}
