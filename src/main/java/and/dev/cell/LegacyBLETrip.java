/*
 * Runs one trip session against a single BLE box, keyed by the first twelve characters of a
 * trigger name. A repeating timer task scans for the box, decides whether to open a full GATT
 * connection, and then polls every 100 ms until the exchange ends. Inside a connection, GATT
 * callbacks chain characteristic reads that feed speed, orientation, voltage and mileage strings
 * to mNameSpeedParser, and the mileage read runs the bulk leader election and sends the bulk
 * command. Notifications build frames that ProcessBulkData parses; it either writes the next
 * command or sets lastBulkTime to -2 so the polling loop ends the exchange. The same path carries
 * firmware upload replies once FirmwareUpdater reports an image, and the session ends by
 * broadcasting a trip-end intent.
 */
package and.dev.cell;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the RSSIScanner and FirmwareUpdater listener callbacks, so those helpers can end the
 * trip when another device is stronger and can hand over firmware images; dispose tears down
 * everything the constructor starts.
 */
public class LegacyBLETrip extends Session implements RSSIScanner.RSSIScannerListener,
		FirmwareUpdater.FirmwareUpdateListener {
	/**
	 * The constructor replaces this instance with a fresh one before registering it, and dispose
	 * unregisters whatever instance the field holds, so the field must not be reassigned after
	 * registration.
	 */
	BroadcastReceiver mLocalReceiver = new LocalReceiver();
	private FirmwareUpdater mFirmwareUpdater = null;
	private RSSIScanner mRSSIScanner = null;
	/**
	 * Timer whose single thread runs RunConnectedBLE; each pass schedules the next one itself, so
	 * passes on one timer never overlap. switchToTrigger cancels it and installs a new Timer.
	 */
	private Timer connectionTimer = null;
	/**
	 * Set when a RunConnectedBLE pass starts and cleared in its finally block; switchToTrigger
	 * polls it once a second before it disconnects.
	 */
	private boolean runConnectedBleRunning = false;
	private BluetoothAdapter mBtAdapter;

	/**
	 * Current GATT client; null until the first full GATT pass, and set back to null whenever it
	 * is closed (dispose, disconnectBleDevice, the closeGatt policy, or the end of a pass after
	 * status 133).
	 */
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Last scan result whose name matched deviceMAC; a full GATT pass is skipped while it is null,
	 * and ScanForIphoneCallback reads its address when it is built.
	 */
	private BluetoothDevice savedDevice;

	/**
	 * Filled during service discovery; firmware start messages and upload sections are written to
	 * it, and the read chain reads it after the speed value.
	 */
	private BluetoothGattCharacteristic firmwareCharacteristic;
	private BluetoothGattCharacteristic cypressCharacteristic;

	/**
	 * Counts 100 ms polling iterations since the last notification or mileage read; 10 iterations,
	 * about one second of silence, triggers end-of-transfer handling unless
	 * Policy.fixCorruptBulkData sets another limit.
	 */
	private int bulkTransferLoops = 0;
	/**
	 * Notification text of the frame in progress; ProcessBulkData starts a new buffer after each
	 * frame it finishes.
	 */
	private StringBuffer tempBulkTransfer = new StringBuffer();
	/**
	 * Frames that passed their checksum, kept until the polling loop passes them to
	 * ServerCommunication.logDataStore and starts a new buffer.
	 */
	private StringBuffer heldBulkTransfer = new StringBuffer();

	private Context mContext;

	/**
	 * Wall-clock millis when the leader last began a bulk exchange; elapsed seconds are compared
	 * with Policy.ubiThrottle to decide whether to request another chunk or a retry.
	 */
	private volatile long lastHotTrigger = 0;
	private volatile int driveIDBox = 0;
	/**
	 * Set to 1 in setupDriveID when the advertised name already makes this phone the leader;
	 * ProcessBulkData clears it on entry.
	 */
	private volatile int firstBulkLeader = 0;
	/**
	 * 1 when this phone pulls bulk data. Only the leader writes the bulk command after the mileage
	 * read, and a non-leader disconnects as soon as the read chain finishes.
	 */
	private volatile int iAmBulkLeader = 0;
	/**
	 * Sent in Base62 inside each bulk command; a failed checksum retry raises it by 15, and a
	 * completed full chunk lowers it by 1 while it is above 0.
	 */
	private int bulkthrottle = 0;

	private volatile int hasDriveIDGPS = 0;
	/**
	 * Holds the start time in millis while a transfer runs and is replaced by the elapsed time
	 * when it completes; it only appears in logs.
	 */
	private long speedTest = 0;
	private int speedTestCount = 0;
	private BluetoothGattCharacteristic speedCharacteristic;
	/**
	 * Compared with the leader ID carried in the box name (characters 15-16) and in the mileage
	 * status (characters 3-4); the constructor derives it from the phone number.
	 */
	private volatile String myID = "00";
	/**
	 * Base62 timestamp that the next bulk command asks to start from; after a good checksum
	 * ProcessBulkData moves it to one past the last received record.
	 */
	private volatile String bulkTime = "";
	/**
	 * Besides timestamps it holds sentinels: -1 after a command is written, -3 while a
	 * '#'-terminated frame is parsed, and -2 once the exchange is over. A notification replaces it
	 * with the current time only when it is not -2 or -3.
	 */
	private volatile long lastBulkTime = -1; // Timestamp of last bulk transfer
												// received
	private volatile int fullBulkProcess = 0;

	private BluetoothGattCharacteristic commandCharacteristic;

	/**
	 * Set to 1 when a connection callback reports status 133. After that, connectGatt uses
	 * autoConnect false, and the gatt is closed and dropped at the end of each pass.
	 */
	private volatile int lastPassHit133 = 0;
	/**
	 * 1 while a characteristic write is outstanding. onCharacteristicWrite and onDescriptorWrite
	 * clear it, or a wait timeout clears it forcibly, so writes go out one after another.
	 */
	private volatile int pendingCharWrite = 0;

	/**
	 * 1 during a firmware upload; RunConnectedBLE then allows only one found pass between full
	 * GATT connections.
	 */
	private volatile int corFW = 0;
	/**
	 * 0 normally, 1 during the FW upload and 2 during the CYP upload; it decides how
	 * ProcessBulkData reads each frame, and either bulk command generator resets it to 0.
	 */
	private volatile int inSideFWUpdate = 0;

	/**
	 * Lines from FirmwareUpdater. Element 1 is written as the start message, and from element 2
	 * onward the lines are searched for section start and end markers.
	 */
	volatile private String[] currentFWArray;
	/**
	 * 200 when an image is ready to start and 500 after the box reports completion; a debug frame
	 * starts the upload only while it is exactly 200.
	 */
	private volatile int pendingStartTrip = 0;

	volatile private String[] currentFWArrayCyp;
	private volatile int pendingStartTrip2 = 0;

	/**
	 * Guards startLeScan and stopLeScan so that each is issued once per change of state.
	 */
	private boolean scanningForIphone = false;
	/**
	 * Set by the scan callback; while true, the polling loop neither catches up nor stays
	 * connected. It is cleared when the loop disconnects for lastBulkTime -2.
	 */
	private boolean sawIPhone = false;
	private ThreadPoolExecutor detectIphoneThreadPoolExcecutor = null;

	/**
	 * Compared with each upload request; an identical repeat increments fwRewind, which only
	 * appears in the progress log.
	 */
	private volatile String lastFWrequest = "";
	private int fwRewind = 0;

	/**
	 * Makes the SBAS, low-power, ephemeris and box config writes happen once per session, and only
	 * after gotFirmware has set sbasAllowedVersion.
	 */
	private volatile int firstTripTriggered = 0;
	private volatile int sbasAllowedVersion = 0;

	/**
	 * Connection phase shared by the timer thread and the GATT callbacks: 0 before connecting or
	 * after a plain disconnect, 100 once connected, 400 after a disconnect with status 19, 500
	 * when a connect came too late, -100 after a pass, and -200 after the out-of-sync reset, which
	 * makes the next pass disconnect the old gatt first.
	 */
	private final AtomicInteger passedBLEConnect = new AtomicInteger();
	/**
	 * Incremented every 100 ms by the polling loop, which exits at 200 (about 20 s); a connect
	 * callback arriving at 200 or later is refused. Connects, discovery and restarts reset it, and
	 * bulk completion lowers it to 170.
	 */
	private int keepBLECount = 0;

	/**
	 * Allows one bulk debug command per leader exchange; the mileage read resets it to 0 when it
	 * writes a new bulk command.
	 */
	private volatile int sentBulkDebug = 0;

	/**
	 * Set to 5 when the mileage read ends the read chain. The polling loop waits for it before any
	 * bulk or disconnect handling, and each full GATT pass resets it to 0.
	 */
	private volatile int inBLEConnection = 0;

	/**
	 * Created on the first full GATT pass and reused for every later connectGatt, so the
	 * characteristic references and cached speed held inside it survive reconnects.
	 */
	private volatile BluetoothGattCallback mGattCallback;

	/**
	 * 0 until the polling loop writes to cypressCharacteristic on this connection, 2 if the module
	 * version was still unknown at that point, and 1 once 'state' has been sent; discovery resets
	 * it alongside cypressModule.
	 */
	private volatile int didCypressWrite = 0;
	/**
	 * Becomes true once an election leaves this phone as non-leader; after that, a "00" leader ID
	 * only hands over leadership when the Base62 digit is at least 12.
	 */
	private boolean anotherBulkLeader = false;
	private String deviceMAC = "";
	private volatile int iAmRunningOTA = 0;
	/**
	 * Volatile copy of the current frame, because the upload runnables read it later on the upload
	 * thread.
	 */
	private volatile String myTempString = "";
	/**
	 * -1 until a fwver notification is parsed; a value of 0 or less selects the first kind of
	 * cypress write in the polling loop.
	 */
	private volatile int cypVersionNumber = -1;
	/**
	 * Local broadcast actions the constructor registers the receiver for.
	 */
	final static String ACTION_DISCONNECT_BLE_DEVICE = "and.dev.cell.ACTION_DISCONNECT_BLE_DEVICE";
	final static String ACTION_SAW_BEACON = "and.dev.cell.SAW_BEACON";
	final static String ACTION_ON_LE_SCAN = "and.dev.cell.ACTION_ON_LE_SCAN";

	/**
	 * Counts passes that found the box since the last completed exchange. Starting at 10 makes the
	 * first found pass reach 11, which exceeds the default allowance of 10 and connects at once.
	 */
	private final AtomicInteger fullBLELoops = new AtomicInteger();
	/**
	 * Time of the last logged debug frame; a new debug command needs more than 45000 ms to have
	 * passed since then.
	 */
	private long lastBulkDebugTime = 0;
	/**
	 * While it stays nonzero for more than 2000 ms on a connected gatt, the polling loop writes
	 * the CYP start message again and restarts the wait.
	 */
	private long waitingForFWUpdateMessageSince = 0; // value is the time we
														// were waiting for fw
														// update message. If 0,
														// then we don't care
														// about this variable.
														// We set it back to 0
														// whenever we get a
														// message during the fw
														// process
	private long lastSpeedCharacteristicNotify = 0; // time of last speed
													// characteristic notify
	private int lastBluetoothConnectionState = 0;
	/**
	 * Created on the first scanForIphone(true) and reused for every later start and stop.
	 */
	private ScanForIphoneCallback scanForIphoneCallback = null;
	/**
	 * Set to 1 during discovery. Notifications then filter fwver and state replies out of the bulk
	 * text, and the polling loop writes to cypressCharacteristic and skips the out-of-sync
	 * countdown.
	 */
	private volatile int cypressModule = 0;
	/**
	 * Passes that did not see the box or threw; reset to 0 after a pass that found it, and
	 * compared with failuresRequired to unblock and end the trip.
	 */
	private int failures = 0;
	/**
	 * While 1, each RunConnectedBLE pass schedules the next; dispose sets it to 0.
	 */
	int connected = 0;
	/**
	 * Character 14 of the trigger name; when it is '3', speed is not taken from bulk frames.
	 */
	char driveIdFlag = '\0';

	/**
	 * Only logs the rejection; with the unbounded queue the scan executor uses, a
	 * ThreadPoolExecutor rejects tasks only after shutdown.
	 */
	final static RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandler() {
		@Override
		public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
			try {
				GeneralInfo.log("execution rejected!!");
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
		}
	};

	/**
	 * Posts to the main looper; used to look up the adapter and to resend the CYP start message.
	 */
	private Handler mainUiHandler;
	/** Firmware sections are written here: each chunk waits for the box's write callback. */
	private Handler uploadHandler;

	/**
	 * Sets up handlers, helpers and identities, schedules the first pass, parses the trigger name
	 * and registers the local receiver last. An exception anywhere is logged, leaving the later
	 * steps undone.
	 */
	LegacyBLETrip(Context context, TriggerInfo ti) {
		super(context);
		try {
			type = 1;
			mContext = context;
			mainUiHandler = new Handler(Looper.getMainLooper());
			// Firmware section writes wait on pendingCharWrite, so they run on this dedicated
			// looper instead of the thread that delivers notifications.
			HandlerThread uploadThread = new HandlerThread("firmwareUpload");
			uploadThread.start();
			uploadHandler = new Handler(uploadThread.getLooper());
			// mBtAdapter is assigned asynchronously on the main thread and read later by
			// RunConnectedBLE on the timer thread.
			mainUiHandler.post(new Runnable() {
				@Override
				public void run() {

					mBtAdapter = BluetoothAdapter.getDefaultAdapter();

				}

			});
			fullBLELoops.set(10);
			// The trigger name must have at least 12 characters; those 12, uppercased, are the key
			// matched against scan names and the RSSI map.
			deviceMAC = ti.getName().substring(0, 12).toUpperCase(Locale.US);

			if (Policy.useStartTrip == 1) {
				mFirmwareUpdater = new FirmwareUpdater(context,
						Globals.phoneNumber, deviceMAC, Globals.version, this);
			}

			if (Policy.runRSSIScanner == 1) {
				mRSSIScanner = new RSSIScanner(mContext, this);
			}
			// Sums the character codes of the phone number; "123" gives 49+50+51 = 150, and the
			// Base62 form of that sum becomes myID.
			int tempInt = 0;
			for (int i = 0; i < Globals.phoneNumber.length(); i++) {
				tempInt += (int) Globals.phoneNumber.toCharArray()[i];
			}

			myID = String.format("", Base62.fromBase10(tempInt));

			connectionTimer = new Timer();
			// During a wireless handsfree call with Policy.useSafeHandsFree on, the first pass
			// waits an extra half of safeHandsFreeDelay; with a 2000 ms delay that adds 1000 ms.
			if (Policy.useSafeHandsFree != 0
					&& Globals.isOnWirelessHandsfreeCall()) {
				if (Policy.debugConnections >= 3) {
					GeneralInfo
							.log("Slowed down connection due to handsfree ble");
				}
				connectionTimer.schedule(new RunConnectedBLE(),
						Policy.speedAttemptDelay + (Policy.safeHandsFreeDelay)
								/ 2);
			} else {
				connectionTimer.schedule(new RunConnectedBLE(),
						Policy.speedAttemptDelay);
			}

			// Must run before the GPS check below, because it sets hasDriveIDGPS from the name.
			setupDriveID(ti.getName());

			if (hasDriveIDGPS()) {
				// Keeps a persistent count of GPS boxes seen, increments it and sends the new
				// total to the server.
				int numBluBoxes = Prefs.getInt("numBulkDevices", 0);
				numBluBoxes++;
				Prefs.put("numBulkDevices", numBluBoxes);
				ServerCommunication.setData(mContext, "numbulkdevices",
						numBluBoxes);
			}

			// A DriveID box in passenger mode asks CellService to start DriveID.
			if (isDriveID() && Policy.getPassengerMode() == 1) {
				GeneralInfo.log("Start DriveID 4");
				CellService.start(mContext,
						"and.dev.cell.ACTION_START_DRIVE_ID");
			}

			// The scheduled pass reads connected only at its end, when it decides whether to
			// reschedule, so setting it after scheduling still keeps the loop going.
			connected = 1;

			mLocalReceiver = new LocalReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_DISCONNECT_BLE_DEVICE);
			filter.addAction(ACTION_SAW_BEACON);
			filter.addAction(ACTION_ON_LE_SCAN);
			LocalBroadcastManager.getInstance(mContext).registerReceiver(
					mLocalReceiver, filter);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Stops scanners, unregisters the receiver, stops rescheduling by clearing connected and
	 * cancelling the timer, and closes the gatt. It then runs the superclass dispose and ends the
	 * upload thread with quitSafely, which lets messages already due run first.
	 */
	@Override
	void dispose() {
		try {
			if (mRSSIScanner != null) {
				mRSSIScanner.dispose();
			}
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
					mLocalReceiver);
			connected = 0;
			if (connectionTimer != null) {
				connectionTimer.cancel();
			}
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
			if (mBLEScanner != null) {
				mBLEScanner.dispose();
			}
			super.dispose();
			uploadHandler.getLooper().quitSafely();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Setting 0 keeps a running pass from scheduling another one.
	 */
	public void setConnected(int connected) {
		this.connected = connected;
	}

	private class LocalReceiver extends BroadcastReceiver {

		/**
		 * ACTION_DISCONNECT_BLE_DEVICE ends the trip through disconnectBleDevice;
		 * ACTION_SAW_BEACON sets sawBeacon, which lets RunConnectedBLE scan again when the box
		 * itself was not seen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action == null)
					return;
				switch (action) {
				case ACTION_DISCONNECT_BLE_DEVICE:
					disconnectBleDevice();
					break;
				case ACTION_SAW_BEACON:
					sawBeacon = true;
					break;
				default:
					break;
				}
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
		}

	}

	BLEScanner mBLEScanner;

	private boolean sawBeacon = false;
	/**
	 * Session start in epoch seconds; bulk GPS records older than this are not sent to tracking.
	 */
	private long tripStartTimeTracking = System.currentTimeMillis() / 1000;

	/**
	 * Builds the scanner once in low-latency mode. Each result's name comes from the scan record's
	 * local name when a record exists, otherwise from the device, and goes to onLeScan; it returns
	 * null if construction threw.
	 */
	private BLEScanner getBLEScanner() {
		try {
			if (mBLEScanner == null) {
				mBLEScanner = new BLEScanner(mContext) {
					@Override
					void onScan(BluetoothDevice device, int rssi,
							byte[] scanRecord, byte[] scanRecord2) {
						String name;
						if (scanRecord != null) {
							name = Utils.getLocalNameFromScanRecord(scanRecord);
						} else {
							name = device.getName();
						}
						LegacyBLETrip.this.onLeScan(name, device, rssi);
					}
				};
				mBLEScanner
						.setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY);
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return mBLEScanner;
	}

	/**
	 * Sends the UNBLOCK action to CellService; RunConnectedBLE calls it once failures exceed
	 * failuresRequired.
	 */
	private void stopBlocking() {
		try {
			CellService.start(mContext, "and.dev.cell.UNBLOCK");
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Formats the request from Policy.bulkCommand, bulkTime, the Base62 throttle,
	 * Policy.bulkSeconds and myID, and turns padding spaces into '0'. It then appends the Base62
	 * form of the summed character codes ("AB" sums to 65+66 = 131). It also clears
	 * inSideFWUpdate, so sending a bulk request ends firmware mode.
	 */
	private String generateBulkCommand() {
		inSideFWUpdate = 0;
		StringBuffer bulkCommand = new StringBuffer();
		String tempBulkThrottle = String.format("",
				Base62.fromBase10(bulkthrottle)).replace(" ", "0");
		bulkCommand.append(String.format("", Policy.bulkCommand, bulkTime,
				tempBulkThrottle, Policy.bulkSeconds, myID).replace(" ", "0"));

		int tempInt = 0;
		for (int i = 0; i < bulkCommand.length(); i++) {
			tempInt += (int) bulkCommand.toString().toCharArray()[i];
		}
		String sumString = String.format("", Base62.fromBase10(tempInt))
				.replace(" ", "0");
		String bulkCommand2 = String.format("", bulkCommand.toString(),
				sumString);

		if (Policy.debugData >= 2) {
			GeneralInfo.log("bulk command: " + bulkCommand2);
		}
		return bulkCommand2;
	}

	/**
	 * Built and checksummed the same way as generateBulkCommand, with a different leading field
	 * and a throttle that is not zero-padded; it also clears inSideFWUpdate.
	 */
	private String generateBulkDebugCommand() {
		inSideFWUpdate = 0;
		StringBuffer bulkCommand = new StringBuffer();
		String tempBulkThrottle = String.format("",
				Base62.fromBase10(bulkthrottle));
		bulkCommand.append(String.format("", "", bulkTime,
				tempBulkThrottle, Policy.bulkSeconds, myID).replace(" ", "0"));
		int tempInt = 0;
		for (int i = 0; i < bulkCommand.length(); i++) {
			tempInt += (int) bulkCommand.toString().toCharArray()[i];
		}
		String sumString = String.format("", Base62.fromBase10(tempInt))
				.replace(" ", "0");
		String bulkCommand2 = String.format("", bulkCommand.toString(),
				sumString);
		if (Policy.debugData >= 2) {
			GeneralInfo.log("bulkdebugcommand: " + bulkCommand2);
		}
		return bulkCommand2;
	}

	/**
	 * Parses the frame in tempBulkTransfer when a '#' arrives or the polling loop sees a second of
	 * silence. During an upload every frame is read as an upload reply. Otherwise character 1
	 * decides: 'd' is a debug frame, and anything else is checked against its trailing checksum.
	 * The result either writes another command, leaving keepGoing false, or sets lastBulkTime to
	 * -2 so the polling loop ends the exchange.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void ProcessBulkData() {
		try {
			GeneralInfo.log("Processing Bulk Data");
			firstBulkLeader = 0;
			// Copied to a volatile field because the upload runnables read this frame later on
			// another thread.
			myTempString = tempBulkTransfer.toString();
			char[] myCharArray = myTempString.toCharArray();
			int type = 0;
			char[] temp3 = new char[7];
			char[] temp4 = new char[4];
			int length = myTempString.length();

			char[] temp2 = new char[2];
			if (length > 3) {
				if (myCharArray[1] == '1') {
					// Speed comes from the frame only when no speed notification arrived in the
					// last 10 s and the name flag is not '3'. The Base62 digit is multiplied by 3
					// (a digit worth 2 gives 6) and reduced to moving, above 1, or stopped.
					if (System.currentTimeMillis() - lastSpeedCharacteristicNotify > 10000 && driveIdFlag != '3') {
						temp2[0] = myCharArray[2];
						int bulkSpeed = 3 * Base62.toBase10("" + temp2[0]);
						if (Policy.debugProcessName >= 2) {
							GeneralInfo.log("speed from bulk data: " + bulkSpeed);
						}
						if (bulkSpeed > 1) {
							processNameSpeed("cellconF2020");
						} else {
							processNameSpeed("cellconF0000");
						}

					}
					type = 1;
				}
				if (myCharArray[1] == 'd') {
					type = 13;
				}

			}

			String tempString2 = "";

			long tempLong1 = 0; // timestamp of the current GPS record
			double tempDouble1 = 0; // speed
			double tempDouble2 = 0; // heading
			double tempDouble3 = 0; // accuracy
			double tempDouble4 = 0; // latitude
			double tempDouble5 = 0; // longitude
			double lastTrackTime = 0; // timestamp of the last record added to
										// the track details
			long checksum = 0;
			long receivedChecksum = 0;
			long nextBulkTime = 0;
			int charCount = 0;
			int temp3Index = 0;

			int index = 0;
			while (index < length) {

				charCount++;

				// The checksum covers every character except the last four; positions length-4 to
				// length-2 hold the three received checksum characters.
				if (index < length - 4) {
					checksum += (long) myCharArray[index];
				}

				// GPS records and the trailer are only parsed for type 1 data
				if (type == 1 && length >= 82) {

					// Records are 79 characters long, starting at offset 3 (indexes 3, 82, 161,
					// ...), and one is parsed only if more text follows it. Each has a 6-char
					// timestamp, latitude at +60 and longitude at +66 (6 chars each), speed at +72
					// divided by 10, heading at +74 divided by 100, and accuracy at +77 divided by
					// 10.
					if (Policy.getTrackingUpdateSeconds() != 0
							&& index + 79 < length
							&& (index - 3) % 79 == 0) {
						tempLong1 = Base62.toBase10(String.copyValueOf(
								myCharArray, index, 6));

						long tempLong2 = Base62.toBase10Long(String.copyValueOf(
								myCharArray, index + 60, 6));
						long tempLong3 = Base62.toBase10Long(String.copyValueOf(
								myCharArray, index + 66, 6));

						tempDouble1 = Base62.toBase10(String.copyValueOf(
								myCharArray, index + 72, 2)) / 10F;
						tempDouble2 = Base62.toBase10(String.copyValueOf(
								myCharArray, index + 74, 3)) / 100F;
						tempDouble3 = Base62.toBase10(String.copyValueOf(
								myCharArray, index + 77, 2)) / 10F;

						// Values above the offset encode negatives: a latitude field of 900123456
						// becomes -123456, then -0.0123456 after the division by 10^7; longitude
						// uses 1800000000 the same way.
						if (tempLong2 > 900000000L) {
							tempLong2 = (tempLong2 - 900000000L) * (-1);
						}

						if (tempLong3 > 1800000000L) {
							tempLong3 = (tempLong3 - 1800000000L) * (-1);
						}
						tempDouble4 = (double) tempLong2 / 10000000;
						tempDouble5 = (double) tempLong3 / 10000000;

						// A record is tracked only if it belongs to this trip, comes at least
						// Policy.realtime_Flag1 seconds after the previously tracked record and is
						// below the fixed upper timestamp bound. Speed is scaled by the
						// kilometre-to-mile factor.
						if (tempLong1 >= tripStartTimeTracking) {
							if (tempLong1 - lastTrackTime >= Policy.realtime_Flag1) {
								if (tempLong1 < 2030314016L) {
									updateGPSTrackingWithBulkData();
									tempString2 = String.format(
											Locale.ENGLISH,
											"",
											tempString2, tempLong1,
											tempDouble4, tempDouble5,
											0.621371 * tempDouble1,
											tempDouble2, tempDouble3);

									lastTrackTime = tempLong1;
								}
							}
						}

					}

					// Collects the six characters at length-83 through length-78, the timestamp of
					// the last 79-char record before the 4-char trailer; in an 86-character
					// one-record frame these are indexes 3 to 8.
					if (index >= length - 77 - 6 && index <= length - 78) {
						temp3[temp3Index] = myCharArray[index];
						temp3Index++;
					}

					// At length-77 the six characters are complete. nextBulkTime is one past that
					// record's time, so the next request starts after it.
					if (index == length - 77) {
						temp3[6] = 0;
						lastBulkDataTime = Base62.toBase10("" + temp3[0] + temp3[1]
								+ temp3[2] + temp3[3] + temp3[4] + temp3[5]);

						nextBulkTime = lastBulkDataTime + 1;

					}

					if (index == length - 4) {
						temp4[0] = myCharArray[index];
					}

					if (index == length - 3) {
						temp4[1] = myCharArray[index];
					}

					if (index == length - 2) {
						temp4[2] = myCharArray[index];
						temp4[3] = 0;
						receivedChecksum = Base62.toBase10("" + temp4[0] + temp4[1]
								+ temp4[2]);
					}

				}// type ==1

				index++;
			}

			boolean keepGoing = true;

			// Reply during the FW upload. 'FWDPfailed' rewrites the start message (array element
			// 1), and 'FWDPcomplete' ends the upload; otherwise, while iAmRunningOTA is 0, the
			// reply is posted to the upload thread as a section request.
			if (inSideFWUpdate == 1) {

				if (Policy.debugData >= 0) {
					GeneralInfo.log("FW Message Received Location 1: "
							+ myTempString);
				}
				if (myTempString.contains("FWDPfailed")) {
					if (Policy.debugData >= 0) {
						GeneralInfo.log("Failed rerequest fwd");
					}
					writeCharacteristic(firmwareCharacteristic,
							currentFWArray[1], mBluetoothGatt, 1000);
				}

				if (myTempString.contains("FWDPcomplete")) {
					if (Policy.debugData >= 0) {
						GeneralInfo.log("Firmware upload is complete");
					}
					// 500 marks the image as done, so the 200 check on debug frames will not start
					// it again.
					pendingStartTrip = 500;
					inSideFWUpdate = 0;
					corFW = 0;
				} else if (myTempString.contains("") && iAmRunningOTA == 0) {
					iAmRunningOTA = 1;
					try {
						// The upload thread takes characters 7-9 of the reply as a section id and
						// writes every line from the one containing "start"+id through the one
						// containing "end"+id, beginning the search at element 2. For id "0A3" it
						// writes from the "start0A3" line to the "end0A3" line, each write waiting
						// up to 1000 ms for the previous one.
						uploadHandler
								.post(new Runnable() {
									@Override
									public void run() {
										try {
											if (lastFWrequest
													.equals(myTempString)) {
												fwRewind++;
											}

											lastFWrequest = myTempString;
											lastBulkTime = System
													.currentTimeMillis() / 1000;

											String lookFor = "start";

											lookFor += myTempString
													.toCharArray()[7];
											lookFor += myTempString
													.toCharArray()[8];
											lookFor += myTempString
													.toCharArray()[9];

											int startLook = 2;
											String lookFor2 = "end";
											lookFor2 += myTempString
													.toCharArray()[7];
											lookFor2 += myTempString
													.toCharArray()[8];
											lookFor2 += myTempString
													.toCharArray()[9];
											boolean okWrite = false;

											for (int q = startLook; q < currentFWArray.length; q++) {

												String tempFWString1 = currentFWArray[q];

												if (tempFWString1
														.contains(lookFor)) {
													okWrite = true;
												}

												if (okWrite) {
													writeCharacteristic(
															firmwareCharacteristic,
															currentFWArray[q],
															mBluetoothGatt,
															1000);
												}

												if (tempFWString1
														.contains(lookFor2)) {
													okWrite = false;
													double doublePerc = (double) q
															/ (double) currentFWArray.length
															* 100;
													if (Policy.debugData >= 0) {
														GeneralInfo
																.log("****Upload Percentange: "
																		+ doublePerc
																		+ ""
																		+ fwRewind);
													}
													break;
												}

											}

										} catch (Exception ez1) {
											ExceptionTracker
													.log(ez1);
										}
									}
								});
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}

					iAmRunningOTA = 0;
				}

				// The exchange counts as finished only once Policy.ubiThrottle seconds have passed
				// since lastHotTrigger, and never while the updater reports priority 99 for this
				// image, which keeps lastBulkTime off -2.
				keepGoing = (System.currentTimeMillis() - lastHotTrigger) / 1000 >= Policy.ubiThrottle;
				if (mFirmwareUpdater != null
						&& mFirmwareUpdater.getPriority(FirmwareUpdater.FirmwareType.FW) == 99) {
					keepGoing = false;
				}

			} else if (inSideFWUpdate == 2) {

				if (Policy.debugData >= 0) {
					GeneralInfo.log("FW Message Received Location 1: "
							+ myTempString);
				}

				// Any reply during the CYP upload stops the resend timer; it is re-armed after the
				// next section is written.
				waitingForFWUpdateMessageSince = 0;

				if (myTempString.contains("BTDPfailed")) {

					if (Policy.debugData >= 0) {
						GeneralInfo.log("Failed rerequest fwd");
					}
					writeCharacteristic(firmwareCharacteristic,
							currentFWArrayCyp[1], mBluetoothGatt, 1000);
				}

				if (myTempString.contains("BTDPcomplete")) {

					if (Policy.debugData >= 0) {
						GeneralInfo.log("Firmware upload is complete");
					}

					// 500 keeps the CYP start check, which requires 200, from starting the same
					// image again.
					pendingStartTrip2 = 500;

					inSideFWUpdate = 0;
					corFW = 0;
				} else if (myTempString.contains("") && iAmRunningOTA == 0) {
					iAmRunningOTA = 1;
					try {
						uploadHandler
								.post(new Runnable() {

									@Override
									public void run() {

										try {
											if (lastFWrequest
													.equals(myTempString)) {
												fwRewind++;
											}

											lastFWrequest = myTempString;
											lastBulkTime = System
													.currentTimeMillis() / 1000;

											String lookFor = "start";

											lookFor += myTempString
													.toCharArray()[7];
											lookFor += myTempString
													.toCharArray()[8];
											lookFor += myTempString
													.toCharArray()[9];

											int startLook = 2;
											String lookFor2 = "end";
											lookFor2 += myTempString
													.toCharArray()[7];
											lookFor2 += myTempString
													.toCharArray()[8];
											lookFor2 += myTempString
													.toCharArray()[9];
											boolean okWrite = false;

											for (int q = startLook; q < currentFWArrayCyp.length; q++) {

												String tempFWString10 = currentFWArrayCyp[q];

												if (tempFWString10
														.contains(lookFor)) {
													okWrite = true;
												}

												if (okWrite) {
													writeCharacteristic(
															firmwareCharacteristic,
															currentFWArrayCyp[q],
															mBluetoothGatt,
															1000);
												}

												if (tempFWString10
														.contains(lookFor2)) {
													double doublePerc = (double) q
															/ (double) currentFWArrayCyp.length
															* 100;
													if (Policy.debugData >= 0) {
														GeneralInfo
																.log("****Upload Percentange: "
																		+ doublePerc
																		+ ""
																		+ fwRewind);
													}
													okWrite = false;
													// Arms the resend timer only on a live connection:
													// if no reply arrives within 2000 ms, the polling
													// loop writes the start message again.
													if (lastBluetoothConnectionState == BluetoothProfile.STATE_CONNECTED) {
														waitingForFWUpdateMessageSince = System
																.currentTimeMillis();
													} else {
														waitingForFWUpdateMessageSince = 0;
													}
													break;

												}

											}

										} catch (Exception ea1) {
											ExceptionTracker
													.log(ea1);
										}

									}
								});

					} catch (Exception e) {
						ExceptionTracker.log(e);
					}

					iAmRunningOTA = 0;
				}

				keepGoing = (System.currentTimeMillis() - lastHotTrigger) / 1000 >= Policy.ubiThrottle;
				if (mFirmwareUpdater != null
						&& mFirmwareUpdater.getPriority(FirmwareUpdater.FirmwareType.CYP) == 99) {
					keepGoing = false;
				}

			} else if (type == 13) {
				// Debug frames are logged when bulk debug is on, and they are also the only place
				// an upload starts.
				if (Policy.getBulkDebug >= 1 && Policy.debugData >= 0) {
					GeneralInfo.log("Bulk Debug Mac: " + deviceMAC
							+ "\n" + myTempString);
					lastBulkDebugTime = System.currentTimeMillis();
				}
				// The FW upload starts with the policy switch on, an image ready (pendingStartTrip
				// 200), no upload running and the updater confirming; the start message is array
				// element 1, and keepGoing stays false so the connection is held.
				if (Policy.useFWUpdate == 1 && pendingStartTrip == 200
						&& inSideFWUpdate == 0 && mFirmwareUpdater != null
						&& mFirmwareUpdater
								.isUpdateAvailable(FirmwareUpdater.FirmwareType.FW)) {
					lastBulkTime = System.currentTimeMillis() / 1000;
					if (Policy.debugData >= 0) {
						GeneralInfo
								.log("Everything matches lets start a FW update process");
					}
					inSideFWUpdate = 1;
					corFW = 1;
					keepGoing = false;
					if (Policy.debugData >= 0) {
						GeneralInfo.log("Wrote start message");
					}
					writeCharacteristic(firmwareCharacteristic,
							currentFWArray[1], mBluetoothGatt, 1000);
				}

				// Writing CYPRESS Chip Here

				if (Policy.useFWUpdate == 1 && pendingStartTrip2 == 200
						&& inSideFWUpdate == 0
						&& mFirmwareUpdater != null
						&& mFirmwareUpdater
								.isUpdateAvailable(FirmwareUpdater.FirmwareType.CYP)) {
					lastBulkTime = System.currentTimeMillis() / 1000;
					if (Policy.debugData >= 0) {
						GeneralInfo
								.log("Everything matches lets start a BT update process");
					}
					// This check runs after the FW one and also requires inSideFWUpdate 0, so a FW
					// upload that just started takes precedence over the CYP image.
					inSideFWUpdate = 2;
					corFW = 1;
					keepGoing = false;
					if (Policy.debugData >= 0) {
						GeneralInfo.log("Wrote start message");
					}
					writeCharacteristic(firmwareCharacteristic,
							currentFWArrayCyp[1], mBluetoothGatt, 1000);
				}

			} else {

				// A received checksum of 0 counts as bad even when the sums match.
				if (checksum == receivedChecksum && receivedChecksum != 0) {
					if (Policy.getTrackingUpdateSeconds() != 0) {

						updateTracking(tempLong1, tempDouble4,
								tempDouble5, tempDouble2,
								tempDouble3, tempDouble1 * 0.621374,
								tempString2);
					}

					// Only verified frames are kept for upload to the server.
					heldBulkTransfer.append(tempBulkTransfer
							.toString());
					bulkTime = String.format("",
							Base62.fromBase10((int) nextBulkTime)).replace(
							" ", "0");
					speedTestCount += charCount;
					// More than 790 characters counts as a full chunk. Within Policy.ubiThrottle
					// seconds of lastHotTrigger, and unless a handsfree call blocks it, the next
					// chunk is requested with the advanced bulkTime; otherwise the transfer is
					// complete.
					if (charCount > 790) {
						if (((System.currentTimeMillis() - lastHotTrigger) / 1000) < Policy.ubiThrottle
								&& firstBulkLeader == 0
								&& (Policy.noBulkHandsfree == 0 || !Globals
										.isOnWirelessHandsfreeCall())) {
							lastBulkTime = -1;
							String bulkCommand = generateBulkCommand();
							writeCharacteristic(commandCharacteristic,
									bulkCommand, mBluetoothGatt, 1000);
							keepGoing = false;

						} else {

							fullBulkProcess = 0;

							speedTest = System.currentTimeMillis()
									- speedTest;
							if (bulkthrottle > 0) {
								bulkthrottle -= 1;
							}
							if (Policy.debugData >= 0) {
								GeneralInfo
										.log(String
												.format(Locale.US,
														"Bulk Completez TO %d %d %d",
														speedTest,
														speedTestCount,
														bulkthrottle));
							}
							TripReport.setHadBulkTransfer(1);
							// At most one debug request per exchange, and only 45 s after the last
							// debug frame; a handsfree call blocks it when Policy.noBulkHandsfree
							// is 1.
							if (firstBulkLeader != 1
									&& sentBulkDebug == 0
									&& Policy.getBulkDebug >= 1
									&& System.currentTimeMillis()
											- lastBulkDebugTime > 45000
									&& (Policy.noBulkHandsfree != 1 || !Globals
											.isOnWirelessHandsfreeCall())) {
								sentBulkDebug = 1;
								lastBulkTime = -1;
								String bulkCommand = generateBulkDebugCommand();

								writeCharacteristic(
										commandCharacteristic,
										bulkCommand, mBluetoothGatt,
										1000);
								keepGoing = false;
							}
						}
					} else {
						// A short chunk means the box has nothing more, so the transfer is
						// complete without another request.
						fullBulkProcess = 1;
						speedTest = System.currentTimeMillis()
								- speedTest;
						if (Policy.debugData >= 0) {
							GeneralInfo
									.log(String.format(Locale.US,
											"Bulk Complete %d %d %d",
											speedTest, speedTestCount,
											bulkthrottle));
						}

						TripReport.setHadBulkTransfer(1);
						if (firstBulkLeader != 1
								&& sentBulkDebug == 0
								&& Policy.getBulkDebug >= 1
								&& System.currentTimeMillis()
										- lastBulkDebugTime > 45000
								&& (Policy.noBulkHandsfree != 1 || !Globals
										.isOnWirelessHandsfreeCall())) {
							sentBulkDebug = 1;
							lastBulkTime = -1;
							String bulkCommand = generateBulkDebugCommand();

							writeCharacteristic(commandCharacteristic,
									bulkCommand, mBluetoothGatt, 1000);
							// Lowering keepBLECount to 170 leaves 30 polling iterations, about 3
							// s, for the debug reply before the loop stops at 200.
							if (keepBLECount > 170) {
								if (Policy.debugData >= 1) {
									GeneralInfo
											.log("letting bulk data finish");
								}
								keepBLECount = 170;
							}
							keepGoing = false;

						}
					}

				} else {

					// Checksum failed or missing; elapSeconds decides below whether the chunk is
					// requested again.
					long elapSeconds = (System.currentTimeMillis() - lastHotTrigger) / 1000;
					if (myTempString.contains("")
							|| myTempString.length() == 7) {

						fullBulkProcess = 1;
						speedTest = System.currentTimeMillis()
								- speedTest;
						if (Policy.debugData >= 0) {
							GeneralInfo.log(String.format(Locale.US,
									"Bulk Complete Empty %d %d %d",
									speedTest, speedTestCount,
									bulkthrottle));
						}

						TripReport.setHadBulkTransfer(1);
						if (firstBulkLeader != 1
								&& sentBulkDebug == 0
								&& Policy.getBulkDebug >= 1
								&& System.currentTimeMillis()
										- lastBulkDebugTime > 45000
								&& (Policy.noBulkHandsfree != 1 || !Globals
										.isOnWirelessHandsfreeCall())) {
							sentBulkDebug = 1;
							lastBulkTime = -1;
							String bulkCommand = generateBulkDebugCommand();
							writeCharacteristic(commandCharacteristic,
									bulkCommand, mBluetoothGatt, 1000);
							if (keepBLECount > 170) {
								if (Policy.debugData >= 1) {
									GeneralInfo
											.log("letting bulk data finish");
								}
								keepBLECount = 170;
							}
							keepGoing = false;

						}

						// empty transfer: never retry
						elapSeconds = 500000;
					}

					if (Policy.debugData >= 1) {
						GeneralInfo.log("Bulk info: " + elapSeconds
								+ " " + checksum + " " + receivedChecksum);
					}
					// The failed chunk is requested again with the same bulkTime and a throttle 15
					// higher (0 becomes 15), as long as the exchange is still within
					// Policy.ubiThrottle seconds.
					if (elapSeconds < Policy.ubiThrottle
							&& firstBulkLeader == 0
							&& (Policy.noBulkHandsfree == 0 || !Globals
									.isOnWirelessHandsfreeCall())) {
						lastBulkTime = -1;
						bulkthrottle += 15;

						if (Policy.debugData >= 0) {
							GeneralInfo.log("Failed Bulk "
									+ bulkthrottle + " myTempString: "
									+ myTempString);
						}
						lastBulkTime = -1;
						String bulkCommand = generateBulkCommand();
						writeCharacteristic(commandCharacteristic,
								bulkCommand, mBluetoothGatt, 1000);
						keepGoing = false;
					} else {

						fullBulkProcess = 0;
						speedTest = System.currentTimeMillis()
								- speedTest;
						if (Policy.debugData >= 0) {
							GeneralInfo
									.log(String
											.format(Locale.US,
													"Bulk Completey TO %d %d %d",
													speedTest,
													speedTestCount,
													bulkthrottle));
						}

						TripReport.setHadBulkTransfer(1);
						if (firstBulkLeader != 1
								&& sentBulkDebug == 0
								&& Policy.getBulkDebug >= 1
								&& System.currentTimeMillis()
										- lastBulkDebugTime > 45000
								&& (Policy.noBulkHandsfree != 1 || !Globals
										.isOnWirelessHandsfreeCall())) {
							sentBulkDebug = 1;
							lastBulkTime = -1;
							String bulkCommand = generateBulkDebugCommand();

							writeCharacteristic(commandCharacteristic,
									bulkCommand, mBluetoothGatt, 1000);
							if (keepBLECount > 170) {
								if (Policy.debugData >= 1) {
									GeneralInfo
											.log("letting bulk data finish");
								}
								keepBLECount = 170;
							}
							keepGoing = false;
						}
					}
				}

			}

			// -2 tells the polling loop the exchange is over; when a command was just written,
			// lastBulkTime stays at -1 until the next notification.
			if (keepGoing || firstBulkLeader == 1) {
				lastBulkTime = -2;

			}
			firstBulkLeader = 0;
			// The frame buffer is replaced only when parsing completes without an exception.
			tempBulkTransfer = new StringBuffer();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}

	}

	/**
	 * Asks TrackingService to update GPS tracking for each bulk record accepted into the track
	 * details.
	 */
	private void updateGPSTrackingWithBulkData() {
		try {
			TrackingService.start(mContext,
					"and.dev.cell.ACTION_UPDATE_GPS_TRACKING_WITH_BULKDATA");
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Sends the last record of a verified frame and the accumulated track details to
	 * TrackingService; the caller passes speed already scaled by 0.621374.
	 */
	private void updateTracking(long timestamp, double latitude,
			double longitude, double heading, double accuracy, double speed,
			String tracks) {
		try {
			Intent intent = new Intent(mContext, TrackingService.class)
					.setAction("and.dev.cell.ACTION_UPDATE_ACTIVE_TRACK");

			intent.putExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_TIMESTAMP",
					timestamp);
			intent.putExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_LAT", latitude);
			intent.putExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_LON", longitude);
			intent.putExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_HEADING",
					heading);
			intent.putExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_ACCURACY",
					accuracy);
			intent.putExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_SPEED", speed);
			intent.putExtra("and.dev.cell.EXTRA_ACTIVE_TRACK_DETAILS", tracks);
			mContext.startService(intent);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Builds the callback used for every connectGatt of this session. Its fields hold the
	 * characteristics found during discovery, so each read in onCharacteristicRead can start the
	 * next one.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private BluetoothGattCallback getBluetoothGattCallback() {
		return new BluetoothGattCallback() {

			BluetoothGattCharacteristic orientationCharacteristic;
			private BluetoothGattCharacteristic cellcon4Characteristic;
			private BluetoothGattCharacteristic voltageCharacteristic;
			private BluetoothGattCharacteristic cellconbCharacteristic;
			private BluetoothGattCharacteristic cellconsCharacteristic;

			// Last 4-character speed value; it is put into every cellcon string built from reads.
			String characterticSpeed = "0000";

			// Records the new state for the polling loop. A connect is accepted or refused by
			// timing, and a disconnect stops the scans, optionally closes the gatt and sets the
			// phase the next connect reads.
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status,
					int newState) {
				try {
					lastBluetoothConnectionState = newState;
					switch (newState) {
					case BluetoothProfile.STATE_CONNECTED:
						if (Policy.debugConnections >= 1) {
							GeneralInfo.log("Connected BLE... status: "
									+ status + " "
									+ Utils.gattErrorToString(status));
						}

						if (Policy.debugSpeech > 0) {
							CellTTS.speak(mContext, "connected");
						}

						// A 133 status on connect latches lastPassHit133, so later passes connect
						// directly and close the gatt at the end.
						if (status == 133) {
							lastPassHit133 = 1;
						}

						// A connect counts only while a gatt object exists and the polling loop
						// has not reached its 200-iteration limit; a late connect sets 500 and is
						// disconnected.
						if (mBluetoothGatt != null && keepBLECount < 200) {
							// 400 means the last disconnect had status 19; keepBLECount then keeps
							// counting instead of being reset.
							if (passedBLEConnect.get() == 400) {
								if (Policy.debugConnections >= 2) {
									GeneralInfo
											.log("reconnected after disconnect by peer "
													+ keepBLECount
													+ " Status: "
													+ status);
								}
							} else {
								if (Policy.debugConnections >= 1) {
									GeneralInfo
											.log("Timing was good: "
													+ keepBLECount
													+ " Status: "
													+ status
													+ " "
													+ passedBLEConnect.get());
								}
								keepBLECount = 0;
							}

							passedBLEConnect.set(100);
							if (!gatt.discoverServices()) {
								GeneralInfo
										.log("gatt.discoverServices returns false");
							}

						} else {
							passedBLEConnect.set(500);
							if (Policy.debugConnections >= 1) {
								GeneralInfo.log("We had a problem with timing: "
										+ keepBLECount);
							}

							gatt.disconnect();

						}

						break;
					case BluetoothProfile.STATE_DISCONNECTED:
						if (Policy.debugConnections >= 1) {
							GeneralInfo.log("Disconnected BLE... status: "
									+ status + " "
									+ Utils.gattErrorToString(status));
						}

						if (Policy.debugSpeech > 0) {
							CellTTS.speak(mContext, "disconnected");
						}
						if (Policy.detectIphone) {
							scanForIphone(false);
						} else {
							if (Policy.runRSSIScanner == 1
									&& mRSSIScanner != null) {
								mRSSIScanner.stopScanning();
							}
						}
						// On disconnect, status 133 latches lastPassHit133 only when
						// Policy.do133FixOnDisconnect is set.
						if (status == 133 && Policy.do133FixOnDisconnect) {
							lastPassHit133 = 1;
						}
						if (Policy.closeGatt) {
							gatt.close();
							mBluetoothGatt = null;
						}

						waitingForFWUpdateMessageSince = 0;

						// Status 19 sets 400 so the next connect is logged as a reconnect and
						// keeps keepBLECount; any other status sets 0, which makes the
						// stay-connected branch leave the loop.
						if (status == 19) {
							passedBLEConnect.set(400);

						} else {
							passedBLEConnect.set(0);
						}

						break;

					}
				} catch (Exception e) {
					ExceptionTracker.log(e);
				}
			}

			// Marks the connection established if the connect callback did not, which covers a
			// services result that follows a refused or missed connect. For each characteristic it
			// may enable notifications, start the read chain or flag cypressModule, depending on
			// UUID, and it then stores the characteristic through getBTLEData.
			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {

				if (passedBLEConnect.get() != 100) {
					if (Policy.debugConnections >= 1) {
						GeneralInfo.log("Timing was good special: "
								+ keepBLECount + " " + passedBLEConnect.get());
					}
					passedBLEConnect.set(100);
					keepBLECount = 0;

				}

				try {
					if (Policy.debugConnections >= 2) {
						GeneralInfo.log("services discovered: " + status);
					}

					for (BluetoothGattService gattService : gatt
							.getServices()) {
						String tempCharacteristic = gattService.getUuid()
								.toString();
						if (Policy.debugConnections >= 10) {
							GeneralInfo.log("Found Service... UUID = "
									+ tempCharacteristic);
						}

						for (BluetoothGattCharacteristic tempCharacteristicObj :

						gattService.getCharacteristics()) {

							tempCharacteristic = tempCharacteristicObj
									.getUuid().toString();
							if (Policy.debugConnections >= 11) {
								GeneralInfo
										.log("Gatt Characteristic: "
												+ tempCharacteristic);
							}

							// Bulk notifications are enabled only when Policy.useBulkTransfer is
							// 1.
							if (Policy.useBulkTransfer == 1) {

								if (tempCharacteristic
										.equalsIgnoreCase(""))

								{
									if (!gatt
											.setCharacteristicNotification(
													tempCharacteristicObj,
													true)) {
										if (Policy.debugConnections >= 2) {
											GeneralInfo
													.log("setCharacteristicNotification failed");
										}
									}
								}
							}

							if (tempCharacteristic

							.equalsIgnoreCase(""))

							{

								// This read starts the chain that onCharacteristicRead continues;
								// notifications for it are skipped when
								// Policy.dontReadSpeedCharacteristic is set.
								if (!gatt
										.readCharacteristic(tempCharacteristicObj)) {
									if (Policy.debugConnections >= 2) {
										GeneralInfo
												.log("readCharacteristic failed");
									}
								}
								if (!Policy.dontReadSpeedCharacteristic) {
									if (!gatt
											.setCharacteristicNotification(
													tempCharacteristicObj,
													true)) {
										if (Policy.debugConnections >= 2) {
											GeneralInfo
													.log("setCharacteristicNotification failed");
										}
									}

								}

							}

							if (tempCharacteristic
									.equalsIgnoreCase("")) {
								// Marks a box with the cypress module and clears didCypressWrite
								// so the polling loop writes to it again on this connection.
								cypressModule = 1;
								didCypressWrite = 0;

							}

							if (tempCharacteristic
									.equalsIgnoreCase("")) {

								if (!gatt
										.setCharacteristicNotification(
												tempCharacteristicObj,
												true)) {
									if (Policy.debugConnections >= 2) {
										GeneralInfo
												.log("setCharacteristicNotification failed");
									}

								}

							}

							// Runs for every characteristic, so getBTLEData sees all of them.
							getBTLEData(tempCharacteristicObj);

						}
					}
				} catch (Exception e) {
					ExceptionTracker.log(e);
				}
			}

			// Speed notifications become a cellconF string only when the value changes. Every
			// other notification is bulk text appended to tempBulkTransfer, and text containing
			// '#' closes the frame and runs ProcessBulkData on this callback thread.
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				try {

					if (characteristic == speedCharacteristic) {
						if (Policy.dontReadSpeedCharacteristic) {
							return;
						}
						if (Policy.debugData >= 8) {
							GeneralInfo.log("characteristic changed: "
									+ new String(characteristic.getValue()));
						}

						lastSpeedCharacteristicNotify = System
								.currentTimeMillis();

						String tempSpeed = new String(characteristic.getValue());
						if (!tempSpeed.equals(characterticSpeed)) {
							characterticSpeed = tempSpeed;
							String tempSpeed2 = "cellconF" + tempSpeed + "20";

							if (Policy.debugProcessName >= 2) {
								GeneralInfo
										.log("speed characteristic changed, calling processnamespeed:"
												+ tempSpeed2);
							}
							processNameSpeed(tempSpeed2);
						}

						return;
					}

					if (Policy.useBulkTransfer == 1) {
						// Keeps the -2 and -3 markers, so a late notification cannot reopen a
						// finished exchange or disturb one being parsed.
						if (lastBulkTime != -3 && lastBulkTime != -2) {
							lastBulkTime = System.currentTimeMillis() / 1000;
						}

						// Any notification restarts the silence count the polling loop uses.
						bulkTransferLoops = 0;

						final byte[] b = characteristic.getValue();

						String tempString = new String(b);
						if (Policy.debugData >= 7) {
							GeneralInfo.log("characteristic changed: "
									+ tempString);
						}

						if (cypressModule == 1) {

							// A 9-character "fwver" reply carries four hex digits, so "fwver0105"
							// gives 0x0105 = 261; the '#' check keeps a bulk frame end from being
							// read as a version.
							if (tempString.startsWith("fwver") && tempString.length() == 9 && tempString.charAt(8) != '#') {
								GeneralInfo.log("Responded with BT FW Version: " + tempString);
								cypVersionNumber = Integer.parseInt(tempString.substring(5, 9), 16);

								if (mFirmwareUpdater != null) {
									mFirmwareUpdater.setCurrentFirmwareVersion(cypVersionNumber, FirmwareUpdater.FirmwareType.CYP);
								}

							} else if (tempString.equals("cellcontrol")) {
								// State replies are only logged and are not added to the bulk
								// text.
								GeneralInfo
										.log("IN Cellcontrol State");

							} else if (tempString.equals("connectable")) {
								GeneralInfo
										.log("IN Connectable State");

							} else if (tempString.equals("directed")) {
								GeneralInfo
										.log("IN Directed State");

							} else {
								tempBulkTransfer.append(tempString);
							}

						} else {
							tempBulkTransfer.append(tempString);
						}

						// '#' closes a frame; -3 keeps later notifications from overwriting
						// lastBulkTime while it is parsed.
						if (tempString.contains("#")) {
							lastBulkTime = -3;
							ProcessBulkData();
						}

					}// notify
				} catch (Exception e) {
					ExceptionTracker.log(e);
				}
			}

			// Releases the write lock for descriptor writes as well.
			@Override
			public void onDescriptorWrite(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {
				super.onDescriptorWrite(gatt, descriptor, status);
				GeneralInfo.log("successfully wrote descriptor:" + descriptor
						+ " " + status);
				pendingCharWrite = 0;
			}

			// Clears pendingCharWrite whatever the status; a failed status writes the same
			// characteristic again without marking a write as pending.
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					gatt.writeCharacteristic(characteristic);
				}

				pendingCharWrite = 0;

				if (Policy.debugConnections >= 2 || Policy.debugData >= 1) {
					GeneralInfo.log("characteristic written: " + status + " "
							+ characteristic.getUuid().toString());
				}
			}

			// Each branch reads the next characteristic before handling its own value, so reads
			// run one at a time in a fixed chain that ends at the mileage read, which sets
			// inBLEConnection to 5. Values become cellcon strings carrying the cached speed for
			// processNameSpeed.
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {

				try {

					byte[] byteArray = characteristic.getValue();
					String tempString = "";

					if (byteArray != null) {
						tempString = new String(characteristic.getValue());
					} else {
						GeneralInfo.log("characteristic was null: "
								+ characteristic.getUuid());
					}

					// Cuts the value at its first NUL character; "AB\0\0" becomes "AB".
					int q = tempString.indexOf(0);
					if (q != -1) {
						tempString = tempString.substring(0, q);
					}

					String characteristicUuid = characteristic.getUuid()
							.toString();

					if (Policy.debugConnections >= 4) {
						try {
							GeneralInfo.log("characteristic read: "
									+ characteristicUuid + " " + tempString);
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}
					}

					if (characteristicUuid

					.equalsIgnoreCase(""))

					{
						// The speed value needs at least four characters; a shorter non-empty
						// value throws and the outer catch logs it.
						gatt.readCharacteristic(firmwareCharacteristic);
						// Speed
						if (tempString.length() > 0) {
							characterticSpeed = "" + tempString.toCharArray()[0]
									+ tempString.toCharArray()[1]
									+ tempString.toCharArray()[2]
									+ tempString.toCharArray()[3];
						}
					}

					if (characteristicUuid.equalsIgnoreCase("")) {
						gatt.readCharacteristic(orientationCharacteristic);

						// Characters 7-9 are three Base62 axis digits, each mapped as (value - 31)
						// * 1057: a digit worth 31 gives 0 and one worth 33 gives 2114. "000"
						// means no reading and keeps the previous values.
						if (Policy.warnOrientation >= 1 && driveIDBox == 1) {

							String test2 = tempString.substring(7, 10);

							if (!test2.equals("000")) {
								lastDidOrientX = (Base62.toBase10(tempString
										.substring(7, 8)) - 31) * 1057;
								lastDidOrientY = (Base62.toBase10(tempString
										.substring(8, 9)) - 31) * 1057;
								lastDidOrientZ = (Base62.toBase10(tempString
										.substring(9, 10)) - 31) * 1057;

								if (Policy.debugOrientation >= 5) {
									GeneralInfo
											.log("DID orientation: "
													+ lastDidOrientX
													+ " "
													+ lastDidOrientY
													+ " "
													+ lastDidOrientZ);
								}
							}

						}
						String tempString4 = "cellcon3" + characterticSpeed
								+ tempString + " 3";
						// Orientation strings are not parsed during a firmware upload.
						if (tempString.length() > 0 && inSideFWUpdate == 0) {
							processNameSpeed(tempString4);
						}
					}

					if (characteristicUuid.equalsIgnoreCase("")) {
						gatt.readCharacteristic(cellcon4Characteristic);
						String tempString5 = "cellcon4" + characterticSpeed + tempString + " 4";
						if (tempString.length() > 0) {
							processNameSpeed(tempString5);
						}
					}

					if (characteristicUuid.equalsIgnoreCase("")) {
						gatt.readCharacteristic(voltageCharacteristic);
						String tempString2 = "cellconD" + characterticSpeed + tempString
								+ "";
						// With low-voltage warnings on a DriveID box, characters 0-4 are the hex
						// firmware version, passed to gotFirmware, and characters 10-11 are the
						// Base62 voltage that disconnectBleDevice checks.
						if (Policy.warnLowVoltage && driveIDBox == 1) {

							try {
								if (!gotFirmwareVersion) {
									String fwString = tempString.substring(0, 5);
									gotFirmware(fwString);
								}
								String voltageString = tempString.substring(10,
										12);
								voltage = Base62.toBase10(voltageString);
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}

						}

						if (tempString.length() > 0) {
							processNameSpeed(tempString2);
						}
					}
					if (characteristicUuid.equalsIgnoreCase("")) {
						gatt.readCharacteristic(cellconbCharacteristic);
						String tempString2 = "cellconb" + characterticSpeed
								+ tempString + "";
						if (tempString.length() > 0) {
							processNameSpeed(tempString2);
						}
					}

					if (characteristicUuid.equalsIgnoreCase("")) {
						gatt.readCharacteristic(cellconsCharacteristic);
						String tempString2 = "cellcons" + characterticSpeed
								+ tempString + "";
						if (tempString.length() > 0) {
							processNameSpeed(tempString2);
						}
					}


					if (characteristicUuid.equalsIgnoreCase("")) {

						if (Policy.debugConnections >= 1) {
							if (tempString.length() == 0) {
								GeneralInfo.log("Mileage is null");
							} else {
								GeneralInfo
										.log("I am processing Mileage: "
												+ tempString);
							}
						}
						try {
							// The value reads miles|status|...; "1234.5|2xyAB9" gives miles from
							// fixMileage("1234.5") = 1234.05 and status "2xyAB9".
							int q2 = tempString.indexOf("|", 0);

							if (q2 == -1) {
								q2 = tempString.length();
							}

							double finalMiles = (Double.parseDouble(fixMileage(tempString
									.substring(0, q2))));
							// Searching from q2 finds the same '|' again, so q3 is the character
							// after it. With no '|' at all, q2 is the length, the search returns
							// -1 and q3 becomes 0, which selects the plain-mileage branch.
							int q3 = tempString.indexOf("|", q2);
							q3 += 1;
							int q4 = tempString.indexOf("|", q3);

							if (q3 != 0) {

								if (q4 == -1) {
									q4 = tempString.length();
								}

								String mileageStatus = (tempString.substring(q3, q4));
								if (mileageStatus.length() > 1) {

									// Status '1' or '2' means usable mileage. '2' also marks a GPS
									// box and reruns the leader election on status characters 3-5,
									// so the status then needs at least six characters.
									if (mileageStatus.toCharArray()[0] == '1'
											|| mileageStatus.toCharArray()[0] == '2') {
										setSkipMiles(0);

										// The first reading becomes initialMiles, so
										// getOffsetMiles reports the distance since that reading.
										if (initialMiles == -1) {
											initialMiles = finalMiles;
											lastMiles = finalMiles;
										} else {
											lastMiles = finalMiles;
										}

										if (mileageStatus.toCharArray()[0] == '2') {
											hasDriveIDGPS = 1;
											if (Policy.useBulkTransfer == 1) {

												char[] MyIDChars = myID
														.toCharArray();

												// Same election rules as setBulkLeader, applied to
												// the leader ID and Base62 digit the box reports in
												// its mileage status.
												if (iAmBulkLeader == 0) {

													if (mileageStatus
															.toCharArray()[3] == MyIDChars[0]
															&& mileageStatus
																	.toCharArray()[4] == MyIDChars[1]) {
														iAmBulkLeader = 1;
													} else {

														if (mileageStatus
																.toCharArray()[3] == '0'
																&& mileageStatus
																		.toCharArray()[4] == '0') {
															if (!anotherBulkLeader
																	|| Base62
																			.toBase10(""+ mileageStatus.toCharArray()[5]) >= 12) {
																iAmBulkLeader = 1;

															}
														} else {
															if (Base62
																	.toBase10(""+ mileageStatus.toCharArray()[5]) >= 30) {
																iAmBulkLeader = 1;
															}
														}
													}

													if (iAmBulkLeader == 1) {
														GeneralInfo
																.log("became bulk leader");
													} else {
														anotherBulkLeader = true;
													}

												} else {

													if (mileageStatus.toCharArray()[3] == MyIDChars[0]
															&& mileageStatus.toCharArray()[4] == MyIDChars[1]) {
														iAmBulkLeader = 1;
													} else {
														if (mileageStatus
																.toCharArray()[3] == '0'
																&& mileageStatus
																		.toCharArray()[4] == '0') {
															iAmBulkLeader = 1;
														} else {

															if (Base62
																	.toBase10(""+mileageStatus.toCharArray()[5]) >= 30) {
																iAmBulkLeader = 1;
															} else {
																iAmBulkLeader = 0;
																if (Policy.debugConnections >= 1) {
																	GeneralInfo
																			.log("Lost Bulk Leader");
																}
															}
														}
													}

												}

											}

										}

									} else {
										// A status that is too short or not '1'/'2' makes
										// getOffsetMiles return 0.
										setSkipMiles(1);
									}
								} else {
									setSkipMiles(1);
								}

							} else {
								setSkipMiles(0);
								// Zero mileage

								if (initialMiles == -1) {
									initialMiles = finalMiles;
									lastMiles = finalMiles;
								} else {
									lastMiles = finalMiles;
								}

							}

						} catch (NumberFormatException e) {
							GeneralInfo.log("number format excpetion");
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}

						// Every mileage read restarts the exchange. The leader stamps
						// lastHotTrigger, resets the speed counters and writes a bulk command
						// through the gatt passed in; a non-leader marks the exchange finished
						// with -2.
						if (Policy.useBulkTransfer == 1) {

							bulkTransferLoops = 0;

							if (iAmBulkLeader == 1
									&& (Policy.noBulkHandsfree == 0 || !Globals
											.isOnWirelessHandsfreeCall())) {
								try {
									lastBulkTime = -1;
									sentBulkDebug = 0;
									lastHotTrigger = System
											.currentTimeMillis();

									String bulkCommand = generateBulkCommand();
									speedTest = System.currentTimeMillis();
									speedTestCount = 0;
									writeCharacteristic(commandCharacteristic,
											bulkCommand, gatt, 1000);

								} catch (Exception e) {
									ExceptionTracker.log(e);
								}

							} else {
								lastBulkTime = -2;
							}

						}

						// 5 tells the polling loop the read chain is done.
						inBLEConnection = 5;

					}

				} catch (Exception e) {
					if (Policy.debugConnections >= 1) {
						GeneralInfo
								.log("Exception Reading Characteristic");
					}

					ExceptionTracker.log(e);
				}
			}

			// Keeps references to the characteristics found during discovery, matched by UUID; the
			// read chain and the write paths use these fields, which stay null if the box lacks a
			// characteristic.
			void getBTLEData(
					final BluetoothGattCharacteristic tempCharacteristicObj) {

				try {
					String tempCharacteristic = tempCharacteristicObj.getUuid()
							.toString();

					if (tempCharacteristic.equalsIgnoreCase("")) {
						speedCharacteristic = tempCharacteristicObj;

					}

					if (tempCharacteristic

					.equalsIgnoreCase(""))

					{
						firmwareCharacteristic = tempCharacteristicObj;
					}

					if (tempCharacteristic
							.equalsIgnoreCase("")) {
						orientationCharacteristic = tempCharacteristicObj;
					}

					if (tempCharacteristic
							.equalsIgnoreCase("")) {
						cellcon4Characteristic = tempCharacteristicObj;
					}

					if (tempCharacteristic
							.equalsIgnoreCase("")) {
						voltageCharacteristic = tempCharacteristicObj;
					}
					if (tempCharacteristic
							.equalsIgnoreCase("")) {
						cellconbCharacteristic = tempCharacteristicObj;
					}
					if (tempCharacteristic
							.equalsIgnoreCase("")) {
						cellconsCharacteristic = tempCharacteristicObj;
					}

					if (tempCharacteristic

					.equalsIgnoreCase(""))

					{
						commandCharacteristic = tempCharacteristicObj; // write command
					}

					if (tempCharacteristic
							.equalsIgnoreCase("")) {
						cypressCharacteristic = tempCharacteristicObj;

					}
				} catch (Exception e) {
					ExceptionTracker.log(e);
				}
			}

		};
	}

	/**
	 * Forwards each speed or state string to mNameSpeedParser and logs any failure instead of
	 * throwing it.
	 */
	@Override
	void processNameSpeed(String message) {
		try {
			mNameSpeedParser.parse(message);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	private String fwVersionString = "";
	private boolean gotFirmwareVersion = false;
	private int lastDidOrientX = 0;
	private int lastDidOrientY = 0;
	private int lastDidOrientZ = 0;

	private int voltage = -1;

	/**
	 * Parses the version as hex ("02020" is 0x2020 = 8224) and reports it to the updater. SBAS is
	 * allowed from 8207, and Policy.ephemerissupportedVersion is set from 8214; below 8207 both
	 * are off.
	 */
	private void gotFirmware(String tempString3) {
		try {
			fwVersionString = tempString3;
			int tempInt = Integer.parseInt(fwVersionString, 16);

			GeneralInfo.log("DID Version: " + fwVersionString + ""
					+ tempInt);

			if (mFirmwareUpdater != null) {
				mFirmwareUpdater.setCurrentFirmwareVersion(tempInt, FirmwareUpdater.FirmwareType.FW);
			}
			if (tempInt >= 8207) {

				if (sbasAllowedVersion != 1) {
					GeneralInfo.log("SBAS Supported version");
				}
				sbasAllowedVersion = 1;

				if (tempInt >= 8214) {
					if (Policy.ephemerissupportedVersion != 1) {
						GeneralInfo.log("Ephermiris supported version");
						Policy.ephemerissupportedVersion = 1;
					}
				} else {
					Policy.ephemerissupportedVersion = 0;
				}
			} else {

				if (sbasAllowedVersion != 0) {
					GeneralInfo.log("SBAS Not Supported");
				}

				sbasAllowedVersion = 0;
				Policy.ephemerissupportedVersion = 0;
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Waits in 5 ms steps while pendingCharWrite is 1, then after maxWait ms clears it and writes
	 * anyway; with maxWait 1000, a stuck write delays the next by about one second. It then marks
	 * a write pending and calls setValue and writeCharacteristic. It blocks the calling thread,
	 * whether that is a GATT callback, the upload thread or the timer thread.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void writeCharacteristic(BluetoothGattCharacteristic characteristic,
			String tempString, BluetoothGatt gatt, long maxWait) {
		try {
			boolean tempStatus;
			boolean tempStatus2;

			long localLong = System.currentTimeMillis();

			if (pendingCharWrite == 1) {
				while (pendingCharWrite == 1) {
					try {
						Thread.sleep(5);
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
					long oldLong = System.currentTimeMillis();
					long longDiff = oldLong - localLong;
					if (longDiff > maxWait) {
						pendingCharWrite = 0;
						GeneralInfo.log("Took shortcut exit...");
					}
				}
			}

			pendingCharWrite = 1;

			tempStatus = characteristic.setValue(tempString);
			tempStatus2 = gatt.writeCharacteristic(characteristic);
			if (!tempStatus || !tempStatus2) {
				GeneralInfo.log("set characteristic: " + tempStatus
						+ " wrote characteristic: " + tempStatus2);
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Ignored while a trigger switch is pending. If our box is in the map but another device is
	 * the closest and present, trip end is broadcast carrying that device's TriggerInfo.
	 */
	@Override
	public void onRSSIsUpdated(String closestMac, Map<String, TriggerInfo> triggerInfo) {
		try {
			if (Globals.macToSwitchTo != null) {
				return;
			}
			if (Policy.debugConnections >= 5) {
				GeneralInfo
						.log("[rssi] closest device: " + closestMac + " our device: "+deviceMAC);
			}

			TriggerInfo myDevice = triggerInfo.get(deviceMAC);

			if (myDevice != null) {
				if (deviceMAC.equals(closestMac)) {
					if (Policy.debugConnections >= 5) {
						GeneralInfo.log("[rssi] our device is still strongest");
					}
				} else {
					GeneralInfo.log("our device:" + deviceMAC
							+ " another device is stronger: " + closestMac);

					TriggerInfo newTrigger = triggerInfo.get(closestMac);
					if(newTrigger!=null){
						broadcastTripEnd(newTrigger);
						return;
					}
				}
			}
			if(myDevice==null){
				GeneralInfo
				.log("[rssi] did not get rssi data for connected trigger");
			}

		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Stores the image lines and sets the 200 ready marker; the upload itself starts on the next
	 * debug frame in ProcessBulkData.
	 */
	@Override
	public void onFirmwareUpdateAvailable(FirmwareUpdater.FirmwareType type) {
		try{
		if (mFirmwareUpdater != null) {
			if (type == FirmwareUpdater.FirmwareType.FW) {
				currentFWArray = mFirmwareUpdater.getFirmwareArray();
				pendingStartTrip = 200;
			} else {
				currentFWArrayCyp = mFirmwareUpdater.getBluetoothFirmwareArray();
				pendingStartTrip2 = 200;
			}
		}
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Cancels the pending pass and installs a new timer, waits in 1 s steps until a running pass
	 * finishes, then ends the trip through disconnectBleDevice.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	void switchToTrigger() {
		try {
			connectionTimer.cancel();
			connectionTimer = new Timer();
			while (runConnectedBleRunning) {
				Thread.sleep(1000);
			}
			disconnectBleDevice();

		} catch (Exception ez2) {
			try {
				ExceptionTracker.log(ez2);
			} catch (Exception e2) {
				ExceptionTracker.log(e2);
			}
		}
	}

	/**
	 * Uses the adapter's startLeScan and stopLeScan with one callback; a failed start leaves
	 * scanningForIphone false, so a later call tries again.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void scanForIphone(boolean doScan) {
		try {
			if (doScan) {
				if (!scanningForIphone) {

					if (scanForIphoneCallback == null) {
						scanForIphoneCallback = new ScanForIphoneCallback();
					}

					GeneralInfo.log("start scanning for iphone");
					boolean tempStatus = mBtAdapter.startLeScan(
							scanForIphoneCallback);
					if (!tempStatus) {
						GeneralInfo
								.log("could not start scan to search for iphones");
					} else {
						scanningForIphone = true;
					}
				}
			} else {
				if (scanningForIphone) {
					mBtAdapter.stopLeScan(scanForIphoneCallback);
					scanningForIphone = false;
					GeneralInfo.log("stop scanning for iphone");
				}
			}

		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Matches raw advertisement bytes against a fixed list of patterns, one of which embeds the
	 * saved box's address, so savedDevice must be set before this callback is created.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private class ScanForIphoneCallback implements BluetoothAdapter.LeScanCallback {

		final List<byte[]> bytesToLookFor = new ArrayList<byte[]>();

		ScanForIphoneCallback() {
			try {

				bytesToLookFor.add(new byte[] {});

				bytesToLookFor.add(new byte[] {});

				bytesToLookFor.add(new byte[] {});

				bytesToLookFor.add(new byte[] {});

				// Turns the address into bytes by pairing hex digits: "AA:BB:CC:DD:EE:FF" becomes
				// the six bytes 0xAA to 0xFF.
				String byteString = (savedDevice.getAddress().replaceAll(":",
						""));
				int len = byteString.length();
				byte[] data = new byte[len / 2];
				for (int i = 0; i < len; i += 2) {
					data[i / 2] = (byte) ((Character.digit(byteString.charAt(i),
							16) << 4) + Character.digit(
							byteString.charAt(i + 1), 16));
				}

				// This pattern places the six address bytes last to first.
				bytesToLookFor
						.add(new byte[] { 0x02, 0x01, 0x1A, 0x11, 0x07,
								data[5], data[4], data[3], data[2], data[1],
								data[0], 0x43, (byte) 0x89, (byte) 0xC2, 0x4C,
								0x71, 0x0A, 0x2E, 0x0A, (byte) 0xF0,
								(byte) 0x93 });

			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
		}

		/**
		 * Hands each result to a one-thread executor with an unbounded queue, so the checks run in
		 * arrival order away from the scan callback.
		 */
		@Override
		public void onLeScan(final BluetoothDevice devicebt, final int rssi,
				final byte[] scanRecord) {
			try {

				if (detectIphoneThreadPoolExcecutor == null) {
					detectIphoneThreadPoolExcecutor = new ThreadPoolExecutor(1,
							1, 20000, TimeUnit.MICROSECONDS,
							new LinkedBlockingQueue<Runnable>(),
							rejectedExecutionHandler);

				}
				detectIphoneThreadPoolExcecutor.execute(new Runnable() {

					@Override
					public void run() {
						try {
							String theDeviceMac = (devicebt.getAddress())
									.replaceAll(":", "");

							// Addresses compared without colons skip the session's own box.
							if (theDeviceMac.equals(deviceMAC)) {
								return;
							}

							// Only results stronger than Policy.detectIphoneRssiThreshold are
							// compared with the patterns.
							if (rssi > Policy.detectIphoneRssiThreshold) {
								if (Policy.debugConnections >= 8) {
									GeneralInfo
											.log("scanning for iPhone: "
													+ devicebt.getAddress()
													+ " "
													+ devicebt.getName()
													+ " "
													+ rssi
													+ " "
													+ Utils.bytesToString(scanRecord));
								}
								if (isThisAnIphone(scanRecord)) {
									GeneralInfo.log("we saw an iphone: "
											+ Utils.bytesToString(scanRecord));
									sawIPhone = true;
								}
							}
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}

					}
				});
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}

		}

		/**
		 * Returns true as soon as Utils.compareBytes reports a match against any pattern; an
		 * exception returns false.
		 */
		boolean isThisAnIphone(byte[] tempArray) {
			try {

				for (byte[] tempByte : bytesToLookFor) {
					if (Utils.compareBytes(tempArray, tempByte)) {
						return true;
					}
				}
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
			return false;
		}
	}

	/**
	 * Character 14 of the trigger name is the flag. Any flag other than '0' marks a DriveID box,
	 * and '2' also marks GPS and runs the election from the name. A name shorter than 15
	 * characters throws here and is logged, leaving the box unmarked.
	 */
	private void setupDriveID(String tempString) {
		try {
			driveIdFlag = tempString.charAt(14);

			boolean isDriveID = true;
			// with a '0' flag only names carrying "0000" count as DriveID boxes
			if (driveIdFlag == '0') {
				isDriveID = false;
				if (tempString.startsWith("")
						|| tempString.startsWith("")) {
					String macNumbers = tempString.substring(13, 17);
					if (macNumbers.equals("0000")) {
						isDriveID = true;
					}
				}
			}

			if (isDriveID) {

				GeneralInfo.log("DriveID Box");
				driveIDBox = 1;

				if (tempString.charAt(14) == '2') {
					GeneralInfo.log("Has DriveID GPS");
					hasDriveIDGPS = 1;

					if (Policy.useBulkTransfer == 1) {

						setBulkLeader(tempString);

						if (iAmBulkLeader == 1) {
							firstBulkLeader = 1;
							GeneralInfo.log("Become Bulk Leader");
						}
					}

				}

				// bulkTime starts at "000000", or with Policy.bulkNewest at the current epoch
				// second in Base62, so the first request skips records older than now.
				if (Policy.bulkNewest == 0) {
					bulkTime = "000000";
				} else {
					bulkTime = (String.format("",
							Base62.fromBase10((int) (new Date().getTime() / 1000))));

					GeneralInfo.log("Perform Bulk Newest"
							+ Policy.bulkNewest + " Time: " + bulkTime);
				}

			}

		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Reads the leader ID at characters 15-16 and a Base62 digit at 17. When not leader, it takes
	 * over for our ID, for "00" when no other leader was seen or the digit is at least 12, or
	 * otherwise at 30 or more. When already leader, it keeps the role for our ID, "00" or a digit
	 * of 30 or more. With ID "00" and a digit worth 5, the first call wins.
	 */
	private void setBulkLeader(String tempString) {
		try {
			String hasOtherID = tempString.substring(15, 17);

			if (iAmBulkLeader == 0) {

				if (hasOtherID.equals(myID)) {
					iAmBulkLeader = 1;
				} else {
					if (hasOtherID.equals("00")) {
						if (!anotherBulkLeader
								|| Base62.toBase10(String.valueOf(tempString
										.charAt(17))) >= 12) {
							iAmBulkLeader = 1;

						}
					} else {
						if (Base62.toBase10(String.valueOf(tempString
								.charAt(17))) >= 30) {
							iAmBulkLeader = 1;
						}
					}
				}

				if (iAmBulkLeader == 1) {
					GeneralInfo.log("became bulk leader");
				} else {
					// A lost first attempt is remembered, which tightens the "00" rule to a digit
					// of 12 or more.
					anotherBulkLeader = true;
				}

			} else {

				if (hasOtherID.equals(myID)) {
					iAmBulkLeader = 1;
				} else {
					if (hasOtherID.equals("00")) {
						iAmBulkLeader = 1;
					} else {

						if (Base62.toBase10(String.valueOf(tempString
								.charAt(17))) >= 30) {
							iAmBulkLeader = 1;
						} else {
							iAmBulkLeader = 0;
							GeneralInfo.log("Lost Bulk Leader");
						}
					}
				}

			}

		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Runs at trip end. It skips versions starting with 'a', waits for the parser's new-connection
	 * delay and ignores all-zero readings. It warns only when an enabled axis check fails and
	 * lastMiles - initialMiles reaches Policy.lastMilesOrientation; with no mileage read that is 0
	 * - (-1) = 1.
	 */
	private void checkOrientation() {
		try {
			if (fwVersionString.length() > 0
					&& fwVersionString.toLowerCase(Locale.US).charAt(0) != 'a'
					&& mNameSpeedParser != null) {
				if (mNameSpeedParser.newconnectionDelayPassed == 1) {

					if (lastDidOrientX == 0 && lastDidOrientY == 0
							&& lastDidOrientZ == 0) {
						GeneralInfo.log("[Orientation] all zeroes");
						return;
					}

					// Fails when X is outside its vertical band, when Y is in its flat band while
					// Z is outside its flat band, or when Z exceeds its limit; each axis counts
					// only with its policy switch on.
					boolean obviouslyWrong = (((lastDidOrientX > Policy.orientationXVerticalHigh
							|| lastDidOrientX < Policy.orientationXVerticalLow)
							&& Policy.doOrientationXCheck == 1)
							|| ((lastDidOrientY < Policy.orientationYFlatHigh && lastDidOrientY > Policy.orientationYFlatLow)
									&& (lastDidOrientZ > Policy.orientationZFlatHigh || lastDidOrientZ < Policy.orientationZFlatLow)
									&& Policy.doOrientationYCheck == 1)
							|| (lastDidOrientZ > Policy.orientationZIncorrect && Policy.doOrientationZCheck == 1));
					if (obviouslyWrong) {
						double milesAway = (lastMiles - initialMiles);

						if (milesAway >= Policy.lastMilesOrientation) {

							GeneralInfo
									.log("[ERROR] Hardware orientation wrong( x:"
											+ lastDidOrientX
											+ ""
											+ lastDidOrientY
											+ ""
											+ lastDidOrientZ + ")... warning user");
							new CellNotification(mContext).showURL(Policy.orientationNotificationTitle,
									Policy.orientationNotificationBody, Policy.orientationURLLink,
									7967968);

							TouchPoints.log(mContext, "0," + 	lastDidOrientX	+ "," 	+ lastDidOrientY
									+ "," 	+ lastDidOrientZ + "," + deviceMAC);

						} else {
							GeneralInfo.log("[Orientation] Skipping check due to mileage "
									+ milesAway + "" +  lastDidOrientX+"" +  lastDidOrientY+"" +  lastDidOrientZ );
						}
					} else {
						GeneralInfo.log("[Orientation] " +  lastDidOrientX+"," +  lastDidOrientY+"," +  lastDidOrientZ);
					}
				}
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Ends the connection and the trip. It drops the RSSI scanner and disconnects and closes the
	 * gatt, then raises the voltage and orientation warnings and broadcasts trip end with no
	 * replacement trigger.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	void disconnectBleDevice() {
		try {

			if (mRSSIScanner != null) {
				mRSSIScanner.dispose();
				mRSSIScanner = null;
			}

			if (mBluetoothGatt != null) {
				try {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
				} catch (Exception e) {
					ExceptionTracker.log(e);
				}

				mBluetoothGatt = null;
			}

			// Warns only for a positive voltage below Policy.minDriveIDVoltage on a box whose
			// version does not start with 'a'; voltage stays -1 when it was never read.
			if (Policy.warnLowVoltage && fwVersionString != null
					&& fwVersionString.length() > 0
					&& fwVersionString.toLowerCase(Locale.US).charAt(0) != 'a'
					&& voltage > 0 && voltage < Policy.minDriveIDVoltage) {
				GeneralInfo.log("voltage is low... warning user");
				new CellNotification(mContext).showURL(Policy.voltageNotificationTitle, Policy.voltageNotificationBody, Policy.voltageURLLink,
						392380);

				TouchPoints.log(mContext, "1," + voltage + "," + deviceMAC);
			}

			if (Policy.warnOrientation > 0) {
				checkOrientation();
			}

			// lastBulkDataTime is in seconds
			Date lastBulkDate = new Date(lastBulkDataTime * 1000L);
			GeneralInfo.log("last bulk data time: " + lastBulkDate);

			broadcastTripEnd(null);

		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Asks TrackingService to check the active track at the start of each pass and before catch-up
	 * or stay-connected handling.
	 */
	private void checkActiveTracking() {
		try {
			TrackingService.start(mContext,
					"and.dev.cell.ACTION_CHECK_ACTIVE_TRACK");
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * -1 until the first mileage reading; getOffsetMiles falls back to the superclass calculation
	 * while it is -1.
	 */
	private volatile double initialMiles = -1;
	private volatile double lastMiles = 0;
	volatile int skipMiles = 0;
	/**
	 * Epoch seconds of the last record in the latest data frame; while it is 0 the catch-up check
	 * treats the phone as not behind.
	 */
	private long lastBulkDataTime = 0;
	/**
	 * Reset to 0 before each scan; onLeScan sets it on the first match, which ends the scan wait
	 * and makes later matches in the same pass skip the name parsing.
	 */
	private int foundBLEDevice = 0;

	/**
	 * Keeps the parser's copy and this session's copy of the flag the same.
	 */
	private void setSkipMiles(int skip) {
		try {
			mNameSpeedParser.skipMiles = skip;
			this.skipMiles = skip;
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Returns lastMiles - initialMiles, e.g. 1012.25 - 1000.5 = 11.75. It uses the superclass
	 * calculation when there is no reading or the difference is 0, and returns 0 while skipMiles
	 * is set.
	 */
	@Override
	double getOffsetMiles() {
		try {
			if (initialMiles == -1) {
				return calculateOffsetMiles() ;
			}

			if (skipMiles == 1) {
				GeneralInfo.log("skipMiles");
				return 0;
			} else {
				double tempDouble = lastMiles - initialMiles;

				if (tempDouble == 0) {
					return calculateOffsetMiles() ;
				}

				return tempDouble;
			}

		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return 0;
	}

	/**
	 * A result matches when the uppercased first 12 name characters equal deviceMAC; names of 12
	 * characters or fewer compare the colon-free address instead. A nameless device never matches,
	 * even when its address does.
	 */
	void onLeScan(String name, BluetoothDevice device, int rssi) {
		try {
			if (mRSSIScanner != null && name != null) {
				mRSSIScanner.update(name, rssi, device.getAddress());
			}

			String advertisingMacAddress = device.getAddress()
					.replaceAll(":", "").toUpperCase();

			String matchName;
			if (name != null && name.length() > 12) {
				matchName = name.toUpperCase(Locale.US).substring(0, 12);
			} else {
				matchName = advertisingMacAddress;
			}

			if (matchName.equals(deviceMAC) && name != null && name.length() > 0) {

				this.savedDevice = device;

				// Only the first match per pass runs the election (names over 16 characters) and
				// seeds speed from name characters 12-13; "4A" gives "cellconF4A0020".
				if (foundBLEDevice == 0) {
					foundBLEDevice = 1;
					mNameSpeedParser.foundBLEDevice = 1;
					if (Policy.useBulkTransfer == 1) {
						if (name.length() > 16) {
							setBulkLeader(name);
						}
					}
					if (name.length() > 13) {
						String finalSpeedString = "cellconF"
								+ name.charAt(12) + name.charAt(13) + "0020";
						processNameSpeed(finalSpeedString);
					}

				}

			}

		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * One connection pass on the timer thread: scan for the box, update the failure counts,
	 * optionally run a full GATT exchange, then reschedule while connected is 1 and no trigger
	 * switch is pending.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private class RunConnectedBLE extends TimerTask {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override
		public void run() {

			try {
				if (Globals.macToSwitchTo == null) {

					runConnectedBleRunning = true;

					checkActiveTracking();

					CellService.start(mContext,
							"and.dev.cell.ACTION_LAST_BT_CONNECTED");

					try {
						if (mBtAdapter.isEnabled()) {
							if (Policy.debugConnections >= 1) {
								GeneralInfo
										.log("Already Connected Start Scanning");
							}

							// -200 was left by the out-of-sync reset; the old gatt is disconnected
							// before scanning again.
							if (mBluetoothGatt != null
									&& passedBLEConnect.get() == -200) {
								try {
									GeneralInfo
											.log("Attempting to end GATT special");
									mBluetoothGatt.disconnect();
								} catch (Exception e) {
									ExceptionTracker.log(e);
								}

							}

							foundBLEDevice = 0;

							// Up to three scans. A new scan runs only when a beacon was seen
							// without the box and either the SDK is below 21 or
							// Policy.useBtBeaconFix is set; otherwise the first scan ends the
							// loop.
							for (int qdz = 0; qdz < 3; qdz++) {
								sawBeacon = false;
								getBLEScanner().startScan(true);
								keepBLECount = 0;
								int totalWait = 0;
								if (Policy.useLatestBluetoothApi
										&& Build.VERSION.SDK_INT >= 21) {

									// On SDK 21 or later with the newer API, each scan waits at
									// least 16000 ms, or Policy.maxScanLength if that is longer,
									// polling every 100 ms.
									int maxWait = 16000;
									if (Policy.maxScanLength > maxWait) {
										maxWait = Policy.maxScanLength;
									}

									while (foundBLEDevice == 0
											&& totalWait < maxWait) {
										Thread.sleep(100);
										totalWait += 100;

									}
								} else {

									while (foundBLEDevice == 0
											&& totalWait < Policy.maxScanLength) {
										Thread.sleep(100);
										totalWait += 100;

									}

								}

								if (foundBLEDevice == 1) {
									GeneralInfo.log("found \"connected\" device after "
											+ totalWait + " milliseconds");
								}

								Thread.sleep(500);

								getBLEScanner().stopScan();
								if (sawBeacon
										&& foundBLEDevice != 1
										&& (Build.VERSION.SDK_INT < 21 || Policy.useBtBeaconFix)) {

									if(qdz<2){
										GeneralInfo.log("did not see device but did see beacon... start searching again immediately");
										Thread.sleep(500);
									}

								} else {

									break;
								}
							}

							Thread.sleep(100);
							if (foundBLEDevice == 0) {
								failures++;

								if (Policy.debugBlocking >= 0) {
									GeneralInfo
											.log("Did not see connected device");
								}
							} else {

								// During a handsfree call with Policy.dontConnectGattHandsfree,
								// the count drops to 0, so this pass does not connect unless
								// Policy.alwaysDoGatt is set.
								if (Policy.dontConnectGattHandsfree && Globals.isOnWirelessHandsfreeCall()) {
									if (Policy.debugConnections >= 2) {
										GeneralInfo.log("don't connect gatt while on handsfree call");
									}
									fullBLELoops.set(0);
								} else {

									fullBLELoops.incrementAndGet();
								}

								// With fullBLELoops at 5 and a leader whose transfer did not
								// finish (fullBulkProcess 0), 5 > 4 forces a full GATT. The
								// allowance is 10 by default and 7 for a leader. It is 1 for the
								// listed MAC prefixes, a pending zero-speed bulk or a firmware
								// upload.
								int numberFullAllowed = 10;

								if (iAmBulkLeader == 1 && fullBulkProcess == 0) {
									numberFullAllowed = 4;
								} else if (iAmBulkLeader == 1) {
									numberFullAllowed = 7;
								}

								if (deviceMAC.startsWith("0017")
										|| deviceMAC.startsWith("0018")) {

									numberFullAllowed = 1;
								}

								if (mNameSpeedParser != null
										&& mNameSpeedParser.zeroSpeedPendingBulk == 1) {
									if (Policy.debugConnections >= 4) {
										GeneralInfo
												.log("Faster bulk data trigger");
									}
									mNameSpeedParser.zeroSpeedPendingBulk = 2;
									numberFullAllowed = 1;
								}

								if (corFW == 1) {
									numberFullAllowed = 1;
								}

								// When name character 18 is '1' or '2' and the count exceeds the
								// allowance, it is reset to 0, so this pass connects only with
								// Policy.alwaysDoGatt.
								if (savedDevice != null) {
									String tempString = savedDevice.getName();

									if (tempString != null
											&& tempString.length() > 18) {
										if (tempString.toCharArray()[18] == '1'
												|| tempString.toCharArray()[18] == '2') {
											if (fullBLELoops.get() > numberFullAllowed) {
												if (Policy.debugConnections >= 4) {
													GeneralInfo
															.log("Resetting full gatt");
												}
												fullBLELoops.set(0);
											}
										}
									}

								}

								if ((fullBLELoops.get() > numberFullAllowed || Policy.alwaysDoGatt)
										&& !Policy.neverDoGatt) {
									if (Policy.debugConnections >= 1) {
										GeneralInfo.log(new Date()
												+ " Doing a full gatt... reason is: "
												+ fullBLELoops.get());
									}
									// Clears the phase so the callbacks can mark this connection.
									passedBLEConnect.set(0);

									if (savedDevice != null) {
										if (mGattCallback == null) {
											mGattCallback = getBluetoothGattCallback();
										}
										inBLEConnection = 0;

										// With Policy.closeGatt, every pass opens a new client;
										// otherwise an existing client reconnects.
										if (Policy.closeGatt && mBluetoothGatt != null) {
											mBluetoothGatt.close();
											mBluetoothGatt = null;
										}

										if (mBluetoothGatt == null) {

											if (Policy.debugConnections >= 1) {
												GeneralInfo
														.log("Running Connect Gatt");
											}

											if (lastPassHit133 != 0 && Policy.debugConnections >= 1) {
												GeneralInfo.log("Last 133: "
														+ lastPassHit133);
											}

											// After a 133 status, or with
											// Policy.useDirectConnection, the connect is direct
											// instead of auto.
											boolean autoConnect = true;
											if (lastPassHit133 == 1 || Policy.useDirectConnection) {
												autoConnect = false;
											}

											// Above SDK 23 the LE transport is requested
											// explicitly.
											if (Build.VERSION.SDK_INT > 23) {
												mBluetoothGatt = savedDevice
														.connectGatt(
																CellService.service,
																autoConnect,
																mGattCallback,
																BluetoothDevice.TRANSPORT_LE);
											} else {
												mBluetoothGatt = savedDevice
														.connectGatt(
																CellService.service,
																autoConnect,
																mGattCallback);
											}

										} else {
											if (Policy.debugConnections >= 1) {
												GeneralInfo
														.log("Quick gatt reconnect running");
											}

											if (!mBluetoothGatt.connect()) {
												GeneralInfo
														.log("mBluetoothGatt.connect() returns false");
											}
										}

										keepBLECount = 0;
										boolean keepGoing = false;

										// bulkTransferLoops
										while (!keepGoing) {
											if (Policy.useBulkTransfer == 1) {
												if (inBLEConnection == 5) {
													fullBLELoops.set(0);
													bulkTransferLoops++;
													if (Policy.debugConnections >= 9) {
														GeneralInfo
																.log("Looping Bulk Transfer: "
																		+ bulkTransferLoops);
													}


													// First cypress write on this connection. Without a
													// known version it writes the initial value and
													// marks 2, moving to 'state' once a fwver reply
													// gives a positive version; with a version it writes
													// 'state' at once.
													if(cypressModule == 1){
														if (didCypressWrite == 0) {
														if (cypVersionNumber <= 0) {
															writeCharacteristic(cypressCharacteristic,
																	"",
																	mBluetoothGatt, 2000);
															didCypressWrite = 2;
														} else {
															writeCharacteristic(cypressCharacteristic,
																	"state",
																	mBluetoothGatt, 2000);
															didCypressWrite = 1;
														}

													} else {
														if (didCypressWrite == 2
																&& cypVersionNumber > 0) {
															writeCharacteristic(
																	cypressCharacteristic,
																	"state",
																	mBluetoothGatt,
																	2000);
															didCypressWrite = 1;
														}

													}

													}

													// Config writes go out once per session, after the
													// firmware version allowed SBAS. Policy strings of
													// three characters or fewer are skipped, and the
													// ephemeris and box config writes also need
													// ephemeris support.
													if (firstTripTriggered == 0
															&& sbasAllowedVersion == 1) {

														firstTripTriggered = 1;

														if (Policy.sbasSetting.length() > 3) {
															GeneralInfo
																	.log("Sent SBAS Setting");
															writeCharacteristic(
																	commandCharacteristic,
																	Policy.sbasSetting,
																	mBluetoothGatt,
																	2000);
														}

														if (Policy.lowPowerLowerBound
																.length() > 3) {
															GeneralInfo
																	.log("Sent Lower Bound Setting: "
																			+ pendingCharWrite);
															writeCharacteristic(
																	commandCharacteristic,
																	Policy.lowPowerLowerBound,
																	mBluetoothGatt,
																	2000);
														}

														if (Policy.lowPowerUpperBound
																.length() > 3) {
															GeneralInfo
																	.log("Sent Upper Bound Setting: "
																			+ pendingCharWrite);
															writeCharacteristic(
																	commandCharacteristic,
																	Policy.lowPowerUpperBound,
																	mBluetoothGatt,
																	2000);
														}

														if (Policy.ephemerissupportedVersion == 1) {

															if (Policy.ephemeris
																	.length() > 3) {
																GeneralInfo
																		.log("Sent ephemeris Setting: "
																				+ pendingCharWrite);
																writeCharacteristic(
																		commandCharacteristic,
																		Policy.ephemeris,
																		mBluetoothGatt,
																		2000);
															}

															if (Policy.boxConfig1
																	.length() > 3) {
																GeneralInfo
																		.log("boxConfig1");
																writeCharacteristic(
																		commandCharacteristic,
																		Policy.boxConfig1,
																		mBluetoothGatt,
																		2000);
															}

															if (Policy.boxConfig2
																	.length() > 3) {
																GeneralInfo
																		.log("boxConfig2");
																writeCharacteristic(
																		commandCharacteristic,
																		Policy.boxConfig2,
																		mBluetoothGatt,
																		2000);
															}

															if (Policy.boxConfig3
																	.length() > 3) {
																GeneralInfo
																		.log("boxConfig3");
																writeCharacteristic(
																		commandCharacteristic,
																		Policy.boxConfig3,
																		mBluetoothGatt,
																		2000);
															}
														}

														// Waits up to 3000 ms for the last config write
														// before the loop continues.
														long tempTime = System
																.currentTimeMillis();
														if (pendingCharWrite == 1) {
															GeneralInfo
																	.log("Waiting for pending char write to complete");
															while (pendingCharWrite == 1) {
																try {
																	Thread.sleep(5);
																} catch (Exception e) {
																	ExceptionTracker
																			.log(e);
																}
																long newTime = System
																		.currentTimeMillis();
																long diff = newTime
																		- tempTime;
																if (diff > 3000) {

																	pendingCharWrite = 0;
																	GeneralInfo
																			.log("Took shortuct exit 23");

																}

															}

															GeneralInfo
																	.log("Pending char write is complete");
														}

													}

													// A non-leader has nothing to pull, so it
													// disconnects right after the read chain.
													if (iAmBulkLeader == 0) {

														if (mBluetoothGatt != null) {
															try {
																mBluetoothGatt
																		.disconnect();
															} catch (Exception e) {
																ExceptionTracker
																		.log(e);
															}
														}

														lastBulkTime = -2;

														keepGoing = true;
													}

													// With Policy.fixCorruptBulkData above 50, every 50
													// silent iterations (about 5 s) below that limit
													// write 'state' to cypressCharacteristic and restart
													// the count.
													if (Policy.fixCorruptBulkData > 0
															&& bulkTransferLoops > 0
															&& bulkTransferLoops % 50 == 0
															&& bulkTransferLoops < Policy.fixCorruptBulkData) {
														writeCharacteristic(
																cypressCharacteristic,
																"state",
																mBluetoothGatt,
																1000);
														bulkTransferLoops = 0;

													}

													// Silence reached the limit. A partial frame is
													// parsed unless it is empty, the exchange already
													// ended, or a CYP image is waiting
													// (pendingStartTrip2 200).
													if ((Policy.fixCorruptBulkData == 0 && bulkTransferLoops == 10)
															|| (Policy.fixCorruptBulkData > 0 && bulkTransferLoops == Policy.fixCorruptBulkData)) {

														if (lastBulkTime != -2
																&& !tempBulkTransfer
																		.toString()
																		.equals("")
																&& pendingStartTrip2 != 200) {
															ProcessBulkData();
														}

														// The exchange is over; depending on policy the loop
														// catches up, stays connected, or disconnects.
														if (lastBulkTime == -2) {

															if (sawIPhone) {
																GeneralInfo
																		.log("saw an iphone here");
															}

															if (Policy.catchUpBulkData
																	&& !sawIPhone) {

																long behindTime = 0;

																// Behind time is now minus the last record's time;
																// at 1045 s against 1000 s it is 45, above 30, so
																// the loop catches up.
																if (lastBulkDataTime != 0) {
																	behindTime = (((System
																			.currentTimeMillis() / 1000) - lastBulkDataTime));
																}
																if (behindTime > 30) {

																	if (Policy.detectIphone) {
																		scanForIphone(true);
																	} else {
																		if (Policy.runRSSIScanner == 1
																				&& mRSSIScanner != null) {
																			mRSSIScanner
																					.startScanning();
																		}
																	}

																	checkActiveTracking();
																	if (mBluetoothGatt != null) {
																		if (Policy.debugConnections >= 1) {
																			GeneralInfo
																					.log("behind on bulk data by "
																							+ (((System
																									.currentTimeMillis() / 1000) - lastBulkDataTime))
																							+ " seconds");
																		}
																		// Dump data
																		if (heldBulkTransfer
																				.length() > 0) {

																			// Held frames go to the server before the next
																			// round.
																			ServerCommunication
																					.logDataStore(
																							mContext,
																							"and.dev.cell.DATA_STORE_BULK_DATA",
																							heldBulkTransfer
																									.toString());

																		}
																		heldBulkTransfer = new StringBuffer();

																		// New discovery reruns the read chain, which ends at
																		// the mileage read and writes a new bulk command.
																		if (mBluetoothGatt
																				.discoverServices()) {
																			keepBLECount = 0;
																		}

																	} else {
																		keepGoing = true;
																	}
																} else {
																	// With Policy.stayConnected, the loop leaves if the
																	// box disconnected (phase 0); otherwise it uploads
																	// held data, waits 5 s and writes 'state' directly.
																	if (Policy.stayConnected
																			&& !sawIPhone) {
																		if (passedBLEConnect
																				.get() == 0) {
																			if (Policy.debugConnections >= 1) {
																				GeneralInfo
																						.log("not connected so exiting loop");
																			}
																			keepGoing = true;
																		} else {

																			keepBLECount = 0;

																			if (Policy.debugConnections >= 1) {
																				GeneralInfo
																						.log("wait five seconds");
																			}

																			checkActiveTracking();

																			// Dump data
																			if (heldBulkTransfer
																					.length() > 0) {

																				ServerCommunication
																						.logDataStore(
																								mContext,
																								"and.dev.cell.DATA_STORE_BULK_DATA",
																								heldBulkTransfer
																										.toString());

																			}
																			heldBulkTransfer = new StringBuffer();

																			Thread.sleep(5000);

																			// Written directly instead of through
																			// writeCharacteristic, after marking the write
																			// pending itself.
																			pendingCharWrite = 1;

																			boolean tempStatus = cypressCharacteristic
																					.setValue("state");
																			boolean tempStatus2 = mBluetoothGatt
																					.writeCharacteristic(cypressCharacteristic);

																			if (!tempStatus
																					|| !tempStatus2) {
																				GeneralInfo
																						.log("set characteristic: "
																								+ tempStatus
																								+ " wrote characteristic: "
																								+ tempStatus2);
																			}

																			bulkTransferLoops = 0;

																		}

																	} else {

																		keepGoing = true;

																	}
																}

															} else {

																// Without catch-up, or after the scan flagged a
																// device, the exchange ends with a disconnect and
																// the flag is cleared.
																if (mBluetoothGatt != null) {
																	try {
																		GeneralInfo
																				.log("Disconnect BLE due to neg 2");
																		sawIPhone = false;
																		mBluetoothGatt
																				.disconnect();
																	} catch (Exception e) {
																		ExceptionTracker
																				.log(e);
																	}
																}

																keepGoing = true;

															}

														}

													}

												}

											} else {
												// Without bulk transfer, the connection only serves
												// the read chain and ends once it completes.
												if (inBLEConnection == 5) {
													fullBLELoops.set(0);

													if (mBluetoothGatt != null) {
														try {
															mBluetoothGatt
																	.disconnect();
														} catch (Exception e) {
															ExceptionTracker
																	.log(e);
														}

													}

													keepGoing = true;
												}
											}

											// About 20 s since the last reset; the pass gives up
											// on this connection.
											if (keepBLECount >= 200) {
												if (Policy.debugConnections >= 1) {
													GeneralInfo
															.log("Keep BLE 150 hit: "
																	+ passedBLEConnect
																			.get());
													if (Policy.speak) {
														CellTTS.speak(mContext,
																"");
													}

												}
												keepGoing = true;
											}

											// A phase between 1 and 10 counts down once per
											// iteration on boxes without the cypress module;
											// reaching 0 sets -200 and exits.
											if (passedBLEConnect.get() <= 10
													&& passedBLEConnect.get() > 0
													&& cypressModule == 0) {
												if (passedBLEConnect
														.decrementAndGet() == 0) {
													// Reset due to bad timing

													passedBLEConnect.set(-200);

													if (Policy.debugConnections >= 1) {
														GeneralInfo
																.log("Destroying gatt due to out of sync");
													}
													keepGoing = true;
												}
											}

											// The CYP start message is resent every 2000 ms while
											// the upload waits for a reply on a live connection.
											if (waitingForFWUpdateMessageSince != 0
													&& mBluetoothGatt != null
													&& lastBluetoothConnectionState == BluetoothProfile.STATE_CONNECTED) {

												long timeDiff = System
														.currentTimeMillis()
														- waitingForFWUpdateMessageSince;
												if (timeDiff > 2000) {
													GeneralInfo
															.log("writing start message again");
													waitingForFWUpdateMessageSince = System
															.currentTimeMillis();
													mainUiHandler
															.post(new Runnable() {
																@Override
																public void run() {
																	try {
																		pendingCharWrite = 1;
																		boolean tempStatus = firmwareCharacteristic
																				.setValue(currentFWArrayCyp[1]);
																		boolean tempStatus2 = mBluetoothGatt
																				.writeCharacteristic(firmwareCharacteristic);
																		if (!tempStatus
																				|| !tempStatus2) {
																			GeneralInfo
																					.log("could not write start message: tempSTatus: "
																							+ tempStatus
																							+ " tempStatus2: "
																							+ tempStatus2);

																		}
																	} catch (Exception e) {
																		ExceptionTracker
																				.log(e);
																	}

																}

															});
												}
											}

											keepBLECount++;
											Thread.sleep(100);

										}

										// Held frames are always uploaded when the loop ends.
										if (heldBulkTransfer.length() > 0) {

											ServerCommunication.logDataStore(
													mContext,
													"and.dev.cell.DATA_STORE_BULK_DATA",
													heldBulkTransfer.toString());

										}
										heldBulkTransfer = new StringBuffer();

										// -100 marks the finished pass; -200 is kept so the next
										// pass disconnects first.
										if (passedBLEConnect.get() != -200) {
											passedBLEConnect.set(-100);
										}

										if (Policy.debugConnections >= 5) {
											GeneralInfo.log("Ending Gatt service");
										}
										if (mBluetoothGatt != null) {
											try {
												// Phase 0 means the box already disconnected, so no
												// disconnect is sent.
												if (passedBLEConnect.get() != 0) {
													mBluetoothGatt.disconnect();
												}
											} catch (Exception e) {
												ExceptionTracker.log(e);
											}

											try {
												// The client is closed and dropped only after a 133
												// status; otherwise it is kept for a quick
												// reconnect.
												if (lastPassHit133 == 1) {
													mBluetoothGatt.close();
												}
											} catch (Exception e) {
												ExceptionTracker.log(e);
											}
											if (lastPassHit133 == 1) {
												mBluetoothGatt = null;
											}
										}

									}

								}

								// A pass that found the box clears the failure count, even when it
								// did not connect.
								failures = 0;

							}

							// Non-leader GPS boxes tolerate one more miss. With 1 required and the
							// newer API, the second miss unblocks and the third ends the trip;
							// without it, the fifth ends the trip.
							int failuresRequired = 1;

							if (hasDriveIDGPS == 1 && iAmBulkLeader == 0) {
								failuresRequired = 2;
							}

							if (failures > failuresRequired) {
								if (Policy.debugBlocking >= 1) {
									GeneralInfo
											.log("failures > failuresRequired.. calling dostopblockwindow() failures: "
													+ failures);
								}

								stopBlocking();

							}

							if (failures > failuresRequired + 3
									|| (Policy.useLatestBluetoothApi && failures > failuresRequired + 1)) {
								disconnectBleDevice();
							}

						} else {
							// A disabled adapter is switched on, and this pass does nothing else.
							BluetoothUtils.enableBluetooth(mBtAdapter,
									getClass().getSimpleName());
						}

					} catch (Exception e) {
						// An exception inside the pass counts as a failure; more than 3 end the
						// trip.
						ExceptionTracker.log(e);
						failures++;

						if (failures > 3) {

							disconnectBleDevice();
						}
					}

					// Rescheduling uses the same delays as the constructor.
					if (connected == 1 && Globals.macToSwitchTo == null) {
						if (Policy.useSafeHandsFree != 0
								&& Globals.isOnWirelessHandsfreeCall()) {
							if (Policy.debugConnections >= 3) {
								GeneralInfo
										.log("Slowed down connection due to handsfree use ble mode");
							}
							connectionTimer.schedule(new RunConnectedBLE(),
									Policy.speedAttemptDelay
											+ (Policy.safeHandsFreeDelay)
											/ 2);
						} else {
							connectionTimer.schedule(new RunConnectedBLE(),
									Policy.speedAttemptDelay);
						}
					}

				} else {
					GeneralInfo
							.log("exiting runconnectedble because switching triggers");
				}
			} catch (Exception e) {
				ExceptionTracker.log(e);
				failures++;

				if (failures > 3) {
					disconnectBleDevice();
				}
			} finally {
				// Cleared even on exceptions, so switchToTrigger cannot wait forever on a thrown
				// pass.
				runConnectedBleRunning = false;
			}
		}
	}// end runconnectedble

	boolean hasDriveIDGPS() {
		if (hasDriveIDGPS == 1) {
			return true;
		}
		return false;
	}

	boolean isDriveID() {
		if (driveIDBox == 1) {
			return true;
		}
		return false;

	}

	/**
	 * Sends ACTION_TRIP_END through LocalBroadcastManager; a non-null trigger is attached as
	 * EXTRA_TRIGGER_INFO, and null just ends the trip.
	 */
	private void broadcastTripEnd(TriggerInfo newTrigger) {
		try {
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
			Intent intent = new Intent("and.dev.cell.ACTION_TRIP_END");
			if(newTrigger!=null){
				intent.putExtra("and.dev.cell.EXTRA_TRIGGER_INFO",newTrigger);
			}
			localBroadcastManager.sendBroadcast(intent);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Pads a one-digit fraction with a leading zero: "1234.5" becomes "1234.05", while "1234" and
	 * "1234.50" are returned unchanged.
	 */
	private String fixMileage(String mileage){
		try {
			String[] parts = mileage.split("\\.");
			if(parts.length>1&&parts[1].length()==1){
				parts[1] = "0"+parts[1];
				mileage = parts[0]+"."+parts[1];
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return mileage;
	}
}
