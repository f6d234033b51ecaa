/*
 * Follows a connected classic Bluetooth device by running discovery scans over and over and
 * feeding the device's advertised name into the inherited name parser. The constructor registers a
 * receiver for found-device and discovery-finished broadcasts and schedules the first
 * RunConnectedClassic task. Each task runs one scan and waits in a half-second loop that the
 * receiver ends through the volatile stillSearching flag. It then parses the name and schedules
 * the next task on the same timer. The receiver and the tasks share savedDevice, foundUnique and
 * stillSearching. Repeated unusable names first ask for unblocking and then broadcast a trip end,
 * which stops rescheduling; dispose unregisters the receiver and cancels the timer.
 */
package and.dev.cell;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

// Repeatedly runs classic Bluetooth discovery to follow the connected device's advertised name
public class ClassicBluetoothTrip extends Session {
	private Context mContext = null;
	private Timer connectionTimer = null;
	private BluetoothDevice savedDevice = null;
	private String connectedAddress;
	/**
	 * 1 when the Bluetooth settings screen was on top as the current run began, else 0; it
	 * lengthens both the scan limit and the delay before the next run.
	 */
	private volatile int showingSettingsWindow = 0;
	/**
	 * Counts names too short to rebuild; it only appears in the disconnect log and is never reset
	 * here.
	 */
	private int misses = 0;
	/**
	 * Set to 1 by the receiver when the scan finds the connected address, and cleared before each
	 * new scan.
	 */
	private volatile int foundUnique = 0;

	private BroadcastReceiver mReceiver = null;
    /**
     * Reset to 0 only by a recognized name pattern; above 1 it asks for unblocking, and above 4 it
     * ends the trip.
     */
    private int failures = 0;
    /**
     * 1 while a scan is being awaited; cleared by the receiver on discovery finished, or by the
     * loop itself at its hard limit.
     */
    private volatile int stillSearching = 0;

    /*****************************************************************************************************************************************************************************
     *
     *
     *                      Session Management
     *
     *
     *****************************************************************************************************************************************************************************/

	ClassicBluetoothTrip(Context context, String initialName, String connectedAddress) {
        super(context);
        try {
		// Seeds the parser with the name known at connection time, before any scan runs.
		mNameSpeedParser.parse(initialName);
		type = 0;
		mContext = context;
		connectionTimer = new Timer();

		this.connectedAddress = connectedAddress;
            // During a wireless hands-free call the first scan is pushed back by the extra safe
            // delay; each run makes the same choice when it reschedules.
            if ((Policy.useSafeHandsFree != 0) && Globals.isOnWirelessHandsfreeCall()) {
                if(Policy.debugConnections >= 2) GeneralInfo.log("Slowed Down scan due to handfree call location 1");
                connectionTimer.schedule(new RunConnectedClassic(), Policy.speedAttemptDelay + Policy.safeHandsFreeDelay);
            }
            else {
                connectionTimer.schedule(new RunConnectedClassic(), Policy.speedAttemptDelay);
            }
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if(action != null) {
                        switch (action) {
                            case BluetoothDevice.ACTION_FOUND:
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (device == null) return;
                            // With an empty connectedAddress nothing can match, so foundUnique
                            // stays 0 and savedDevice stays null for the whole scan.
                            if (!ClassicBluetoothTrip.this.connectedAddress.equals("")) {
                                if (device.getAddress().equals(ClassicBluetoothTrip.this.connectedAddress)) {
                                    // Keeping the device lets the task read its name once the scan
                                    // is over.
                                    ClassicBluetoothTrip.this.savedDevice = device;
                                    ClassicBluetoothTrip.this.foundUnique = 1;
                                }
                            }
                            break;

                            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                                // This ends the polling loop in RunConnectedClassic, whether
                                // discovery finished on its own or was cancelled there. A finished
                                // event that arrives while a newer discovery runs is ignored.
                                if (!BluetoothAdapter.getDefaultAdapter().isDiscovering())
                                    stillSearching = 0;
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // The receiver stays registered until dispose unregisters it.
            context.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
	}

    /*****************************************************************************************************************************************************************************
     *
     *
     *                         Session End
     *
     *
     *****************************************************************************************************************************************************************************/

	public void dispose() {
        try {
            // Unregistering stops the receiver from writing the shared fields, and cancelling the
            // timer drops the pending run, so no further scans are scheduled.
            if (mReceiver != null) mContext.unregisterReceiver(mReceiver);
            if (connectionTimer != null) connectionTimer.cancel();
            super.dispose();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
	}

    /*********************************************************************************************************************************************************************************
     *
     *
     *                        We are looping to determine if bluetooth is still alive
     *
     *
     *********************************************************************************************************************************************************************************/

    @SuppressLint("NewApi")
    private int checkSettingsWindow() {
        // Returns 1 when the top activity of the most recent task, lowercased, names the Bluetooth
        // settings screen; an empty task list throws inside the try and yields 0.
        try {
            final ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningTasks(1).get(0).topActivity.toString().toLowerCase().contains("com.android.settings.bluetooth.bluetoothsettings")) {
                return 1;
            }
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return 0;
    }

	/**
	 * One scan cycle: it starts a scan, waits for it to end, checks the name, then schedules a
	 * fresh instance of itself unless the trip ended.
	 */
	private class RunConnectedClassic extends TimerTask {
		public void run() {
            try {
                // Stays empty when Bluetooth is off or the scan throws; an empty name matches no
                // pattern and is too short to rebuild, so it counts as a failure.
                String currentName = "";
                TrackingService.start(mContext, "and.dev.cell.ACTION_CHECK_ACTIVE_TRACK");
                CellService.start(mContext, "and.dev.cell.ACTION_LAST_BT_CONNECTED");
                try {
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        try {
                            // The settings window check is skipped in the managed state
                            if (!Globals.inManagedState)
                                showingSettingsWindow = checkSettingsWindow();
                            else showingSettingsWindow = 0;

                            // A scan that is still running is cancelled first so this run starts
                            // its own; the stats record that case and any failed cancel.
                            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                                ServerCommunication.incrementStat(mContext, "wasDiscoveringCount");
                                if (!BluetoothAdapter.getDefaultAdapter().cancelDiscovery()) {
                                    ServerCommunication.incrementStat (mContext, "cancelDiscoveryCount");
                                }
                            }

                            // The previous run's device is handed to Utils.updateName before the
                            // shared state is cleared.
                            if (savedDevice != null) Utils.updateName(savedDevice);
                            ServerCommunication.incrementStat(mContext, "scanCount");
                            // Cleared before starting so that a match left over from the last scan
                            // cannot trigger an early cancel.
                            foundUnique = 0;
                            savedDevice = null;
                            BluetoothAdapter.getDefaultAdapter().startDiscovery();
                            // Set after startDiscovery; a finished event for the scan cancelled
                            // above is ignored by the receiver once the new scan reports
                            // discovering.
                            stillSearching = 1;

                            int counter = 0;
                            long start = new Date().getTime();

                            while (stillSearching == 1) {
                                counter++;  // Limit the count in case discovery never finishes
                                try {
                                    // Each pass sleeps 500 ms, so the hard limit is about maxdelay
                                    // half-seconds, plus 15 passes (7.5 s) when the settings
                                    // screen is showing; for example a maxdelay of 24 gives about
                                    // 12 s, or 19.5 s.
                                    if (counter > (Policy.maxdelay + ((showingSettingsWindow == 1 && !Globals.inManagedState) ? 15 : 0))) {
                                        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                                            ServerCommunication.incrementStat(mContext, "countExceedMaxDelay");
                                            if (!BluetoothAdapter.getDefaultAdapter().cancelDiscovery()) {
                                                ServerCommunication.incrementStat(mContext, "cancelDiscoveryCount");
                                            }
                                        }
                                        CellService.start(mContext, "and.dev.cell.ACTION_RUN_LOOP_ISSUE");
                                        // Ends the loop directly rather than waiting for the
                                        // finished broadcast.
                                        stillSearching = 0;
                                    } else if (BluetoothAdapter.getDefaultAdapter().isDiscovering() && (showingSettingsWindow == 0) && (foundUnique == 1) && counter > Policy.mindelay) {
                                        // Once the parser has seen identical names, it cancels
                                        // only when the new name differs from the last recorded
                                        // one; otherwise the scan runs until it finishes or hits
                                        // the limit.
                                        if ((mNameSpeedParser != null) && (mNameSpeedParser.identicalCount > 0)) {
                                            if (savedDevice != null) currentName = savedDevice.getName();
                                            if (currentName == null) currentName = "";
                                            if (!currentName.equals(mNameSpeedParser.lastRecordedName)) {
                                                ServerCommunication.incrementStat(mContext, "countCancelSettings");
                                                if (!BluetoothAdapter.getDefaultAdapter().cancelDiscovery()) {
                                                    ServerCommunication.incrementStat(mContext, "cancelDiscoveryCount");
                                                }
                                            }
                                        }
                                        else {
                                            ServerCommunication.incrementStat(mContext, "countCancelSettings");
                                            if (!BluetoothAdapter.getDefaultAdapter().cancelDiscovery()) {
                                                ServerCommunication.incrementStat(mContext, "cancelDiscoveryCount");
                                            }
                                        }
                                    }
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    ExceptionTracker.log(e);
                                }
                            }
                            // The scan time is appended in milliseconds with a trailing comma; for
                            // example a 4200 ms scan appends "4200,".
                            if (Policy.useCSV == 1) {
                                long end = new Date().getTime();
                                long delta = end - start;

                                if (delta > 0)
                                    ServerCommunication.appendStat(mContext, "CSV", String.valueOf(delta) + ",");
                            }

                            if (savedDevice != null)
                                currentName = savedDevice.getName();
                            // A null name becomes empty so that the comparisons below cannot
                            // throw.
                            if (currentName == null) currentName = "";
                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    } else {
                        // With Bluetooth off no scan runs and currentName stays empty, so this run
                        // counts a failure.
                        BluetoothUtils.enableBluetooth(BluetoothAdapter.getDefaultAdapter(), getClass().getSimpleName());
                    }

                    // This exact name is swapped for a fixed replacement that contains "celcon"
                    // and so matches the recognized patterns below.
                    if (currentName.equals("FC6100")) {
                        currentName = "celcon5FFcc5TEJU4GNX";
                    }
                    // The names "1" and "2" count as failures, and "2" also re-enables Bluetooth.
                    if (currentName.equals("1")) {
                        failures++;
                    } else if (currentName.equals("2")) {
                        failures++;
                        BluetoothUtils.enableBluetooth(BluetoothAdapter.getDefaultAdapter(), getClass().getSimpleName() + " Failure Name 2");
                    } else if (currentName.contains("celcon") || currentName.contains("cellcon") || currentName.toLowerCase().contains("asteroid") || currentName.toLowerCase().startsWith("cce") || currentName.toLowerCase().startsWith("ccf") || currentName.toLowerCase().startsWith("00043") || currentName.toLowerCase().startsWith("cellcontrol")) {
                        failures = 0;
                        mNameSpeedParser.parse(currentName);
                    } else {
                        // Longer unrecognized names are rebuilt from the characters at indexes 12
                        // and 13; for example "ABCDEFGHIJKLMN" becomes "cellcon4MN0020". This path
                        // neither counts a failure nor resets the count.
                        if (currentName.length() > 13) {
                            currentName = "cellcon4" + currentName.substring(12, 14) + "0020";
                            if (Policy.debugProcessName >= 2)
                                GeneralInfo.log("I set the name as: " + currentName);
                            mNameSpeedParser.parse(currentName);
                        } else {
                            if (Policy.debugProcessName >= 2)
                                GeneralInfo.log("Failure with name: " + currentName);
                            failures++;
                            misses++;
                        }
                    }
                    // From the second failure since the last recognized name, every run asks the
                    // cell service to unblock.
                    if (failures > 1) {
                        if (Policy.debugConnections >= 2 && Globals.inManagedState)
                            GeneralInfo.log("stop blocking due to failures");
                        CellService.start(mContext, "and.dev.cell.UNBLOCK");
                    }

                    // At five failures the trip-end broadcast goes out, and the return skips
                    // rescheduling, so the chain of runs stops; the timer itself lives until
                    // dispose.
                    if (failures > 4) {
                        GeneralInfo.log("Disconnected due to failures: " + currentName + " Device: " + connectedAddress + " Misses: " + misses + " Failures: " + failures + " Battery: " + Globals.currentBattery);
                        if (mNameSpeedParser != null) GeneralInfo.log("newConnectionDelayCounter " + mNameSpeedParser.newconnectionDelayCounter + "/" + Policy.getTripDelayLevel() * 1000);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("and.dev.cell.ACTION_TRIP_END"));

                        return;
                    }
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
                try {
                    // When the settings screen was showing, the next run waits 8 extra seconds.
                    if ((showingSettingsWindow == 1) && !Globals.inManagedState) {
                        connectionTimer.schedule(new RunConnectedClassic(), Policy.speedAttemptDelay + 8000);
                    } else {
                        if (Policy.debugConnections >= 9)
                            GeneralInfo.log("scheduling a new runConnected");
                        if ((Policy.useSafeHandsFree != 0) && Globals.isOnWirelessHandsfreeCall())
                            connectionTimer.schedule(new RunConnectedClassic(), Policy.speedAttemptDelay + Policy.safeHandsFreeDelay);
                        else
                            connectionTimer.schedule(new RunConnectedClassic(), Policy.speedAttemptDelay);
                    }
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
		}
	}
}
