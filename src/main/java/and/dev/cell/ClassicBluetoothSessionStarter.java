/*
 * Runs one classic Bluetooth discovery pass, waits for it to end, then parses the recorded devices
 * and asks the service to start a classic trip for a device whose name matches the known patterns
 * and whose last five address characters appear in the allowed list. The scanner's callbacks share
 * fields with the polling loop: onFound appends records to foundDevices and may set
 * initialSearchFound, and onDiscoveryFinished clears stillSearching. Counters track passes with no
 * new finds and possible HCI need. Passes that repeatedly hit the loop limit power-cycle the
 * adapter. Without a connection, the pass ends by releasing the wake lock and clearing
 * runningDeviceSearch.
 */
package and.dev.cell;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

/**
 * 
 * @description
 * <p>
 * ClassicBluetoothSessionStarter starts a classic bluetooth trip session
 * </p>
 * 
 */
class ClassicBluetoothSessionStarter extends SessionStarter {

	/**
	 * Constructor
	 * 
	 * @param context Context 
	 */
	ClassicBluetoothSessionStarter(Context context) {
		super(context);
	}
	
	@Override
	void doDeviceSearch() {
		try {
			// With the adapter off, no scan runs; the else branch only asks for Bluetooth to be
			// enabled.
			if (BluetoothAdapter.getDefaultAdapter().isEnabled() == true) {
				if (Policy.debugConnections >= 2) {
					GeneralInfo.log("Start Device Scan (Run)....");
				}
				ServerCommunication.incrementStat(mContext, "fullScanCount");
				ServerCommunication.incrementStat(mContext, "scanCount");
				// onFound increments totalFound on every callback, so comparing against this
				// snapshot after the loop tells whether this pass saw anything new.
				int totalFoundBefore = totalFound;
				try {
					if (BluetoothAdapter.getDefaultAdapter().isDiscovering() == true) {
						ServerCommunication.incrementStat(mContext, "wasDiscoveringCount");
						if (Policy.debugConnections >= 2) {
							GeneralInfo.log("Still discovering...");
						}

						getClassicBluetoothScanner().stopScan();
					}

					// Cleared before starting so that only records from this scan are parsed
					// below, and devices are recorded again after an earlier trip's box.
					foundDevices = "";
					connectedAddress = "";
					getClassicBluetoothScanner().startScan();
					// Set after startScan; onDiscoveryFinished sets it back to 0, which is one of
					// the ways the polling loop below ends.
					stillSearching = 1;
					initialSearchFound = 0;

					// Each iteration sleeps 3 s while nothing allowed has been seen, so scanCount
					// roughly counts 3-second intervals of discovery.
					int scanCount = 0;

					while (stillSearching == 1) {
						scanCount++;
						try {
							// From the second iteration on, an allowed device reported by onFound
							// ends the wait at once, stopping discovery if it is still running.
							if (scanCount > 1) {
								if (initialSearchFound == 1) {
									if (BluetoothAdapter.getDefaultAdapter().isDiscovering() == true) {
										ServerCommunication.incrementStat(mContext, "loopCountGT1Count");
										getClassicBluetoothScanner().stopScan();
									}
									stillSearching = 0;
								}
							}
							// After three iterations, any recorded device ends the wait. With
							// nothing recorded, waiting goes on until iteration 31, which also
							// counts one runloopIssue.
							if (scanCount > 3) {
								if (foundDevices.equals("") == false) {
									if (BluetoothAdapter.getDefaultAdapter().isDiscovering() == true) {
										ServerCommunication.incrementStat(mContext, "loopCountGT3Count");
										getClassicBluetoothScanner().stopScan();
									}
									stillSearching = 0;
								} else if (scanCount > 30) {
									if (BluetoothAdapter.getDefaultAdapter().isDiscovering() == true) {
										ServerCommunication.incrementStat(mContext, "loopCountGT4Count");
										getClassicBluetoothScanner().stopScan();
									}
									runloopIssue.incrementAndGet();
									stillSearching = 0;
								}
							}
							if (initialSearchFound == 0) {
								Thread.sleep(3000);
							}
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}
					}

					// Counts as empty when no callback arrived during this pass, or none has
					// arrived since the object was created.
					if (totalFoundBefore == totalFound || totalFound == 0) {
						if (Policy.debugConnections >= 2) {
							GeneralInfo.log("Did not find any");
						}
						scansNoFoundCount++;
						scansWithNoFound++;

						// Capped at 20000 so repeated empty passes cannot overflow the stored
						// value.
						if (scansWithNoFound > 20000) {
							scansWithNoFound = 20000;
						}
					} else {
						if (Policy.debugConnections >= 2) {
							GeneralInfo.log("Set total found 0");
						}
						scansNoFoundCount = 0;
						scansWithNoFound = 0;
					}

					ServerCommunication.setData(mContext, "scansWithNoFound", scansWithNoFound);
					// With HCI off, a pass that ended within three iterations with nothing
					// recorded adds one to mightHCICount. With HCI on, the count resets once it is
					// above 5; any other outcome resets it.
					if (Policy.useHCI == 1 && scanCount <= 3 && foundDevices.equals("") && mightHCICount > 5) {
						mightHCICount = 0;
					} else if (Policy.useHCI == 0 && scanCount <= 3 && foundDevices.equals("")) {
						ServerCommunication.incrementStat(mContext, "loopCountMightHCI");
						GeneralInfo.log("Might need HCI " + mightHCICount);
						mightHCICount++;
					} else {
						mightHCICount = 0;
					}

					ServerCommunication.setData(mContext, "mightHCICount", mightHCICount);

					// A pass that hits the limit ends with scanCount 31, so runloopIssue survives
					// only those. It reaches 2 after two limit-hitting passes in a row.
					if (scanCount < 30) {
						if (Policy.debugConnections >= 2) {
							GeneralInfo.log("Not greater than 30");
						}
						runloopIssue.set(0);
					}
				} catch (Exception e) {
					ExceptionTracker.log(e);
				}

				// Wraps back to 0 once above 5, while scansWithNoFound keeps counting up to its
				// cap.
				if (scansNoFoundCount > 5) {
					scansNoFoundCount = 0;
				}

				if (Policy.debugConnections >= 2) {
					GeneralInfo.log("Stage 2" + runloopIssue);
				}
				try {
					// Power-cycles the adapter after two or more consecutive passes ended by the
					// 30-iteration limit, unless policy disables this.
					if (runloopIssue.get() > 1 && Policy.disableMasterKillSwitch == 0) {
						try {
							ServerCommunication.incrementStat(mContext, "loopCountMightHCI");

							// Disable and re-enable bluetooth if we are stuck in a loop..
							GeneralInfo.log("RunDeviceSearch Master Kill Switch");
							if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
								BluetoothAdapter.getDefaultAdapter().disable();
								boolean checkIsOn = true;
								int stillOnCount = 0;
								// Polls the state once a second and gives up after 61 checks, so a
								// stuck adapter delays this pass by about a minute rather than
								// forever.
								while (checkIsOn == true) {
									if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
										GeneralInfo.log("BT state off");
										checkIsOn = false;
									} else {
										Thread.sleep(1000);
									}
									stillOnCount++;
									if (stillOnCount > 60) {
										GeneralInfo.log("Had to stop turning it off");
										checkIsOn = false;
									}
								}

								if (Policy.debugConnections >= 2) {
									GeneralInfo.log("Kill Switch Step 2");
								}
								BluetoothAdapter.getDefaultAdapter().enable();

								checkIsOn = true;
								stillOnCount = 0;
								// Same bounded wait as above, this time for the adapter to report
								// STATE_ON after enable.
								while (checkIsOn == true) {
									if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
										GeneralInfo.log("BT state on");
										checkIsOn = false;
									} else {
										Thread.sleep(1000);
									}
									stillOnCount++;
									if (stillOnCount > 60) {
										GeneralInfo.log("Had to stop turing it on");
										checkIsOn = false;
									}
								}
							}
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}
					} else {
						if (runloopIssue.get() > 1 && Policy.disableMasterKillSwitch == 1) {
							GeneralInfo.log("Skipped master kill due to disable");
						}
					}
				} catch (Exception e) {
					ExceptionTracker.log(e);
				}

				// Records have the form address|!$name|!$majorClass|!$ and are joined by Z#Z. An
				// empty foundDevices yields one empty element, which has no marker and is skipped.
				String[] devices = foundDevices.split("Z#Z");
				int max = devices.length;
				for (int i = 0; i < max; i++) {
					try {
						String getDevice = devices[i];

						if (Policy.debugConnections >= 2) {
							GeneralInfo.log("Got Device: " + getDevice);
						}

						if (getDevice.equals("2|3")) {
							BluetoothAdapter.getDefaultAdapter().disable();
						}

						// Example: "AA:BB:CC:DD:EE:FF|!$cellcontrol1|!$1024|!$" gives MACAdd
						// "AA:BB:CC:DD:EE:FF", setName "cellcontrol1" and deviceClass "1024". A
						// null name was written as the text "null".
						int findFirst = getDevice.indexOf("|!$");
						if (findFirst != -1) {
							String MACAdd = getDevice.substring(0, findFirst);
							int setBegin = findFirst + 3;
							int setEndOfName = getDevice.indexOf("|!$", setBegin);
							String setName = getDevice.substring(setBegin, setEndOfName);
							int setDeviceClass = setEndOfName + 3;
							int setEndOfDeviceClass = getDevice.indexOf("|!$", setDeviceClass);
							String deviceClass = getDevice.substring(setDeviceClass, setEndOfDeviceClass);

							if (Policy.debugConnections >= 2) {
								GeneralInfo.log(new Date() + "Device Search: " + MACAdd + " Name: " + setName + " D class: " + deviceClass);
							}
							
							// Once connected is 1, records are still logged but none can start
							// another trip.
							if (connected == 0) {
								if ((setName.contains("celcon") || setName.contains("cellcon") || setName.toLowerCase().contains("asteroid") || setName.toLowerCase().startsWith("cce") || setName.toLowerCase().startsWith("ccf") || setName.toLowerCase().startsWith("00043") || setName.toLowerCase().startsWith("cellcontrol"))) {
									String MACCompare = MACAdd.replaceAll(":", "");

									char[] b = MACCompare.toCharArray();
									int s = MACCompare.length();

									if (s > 6) {
										// Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"
										// (length 12), so guess is characters 7 to 11, "DEEFF",
										// which is looked up as a substring of savedAllowedInfo.
										String guess = "" + b[s - 5] + b[s - 4] + b[s - 3] + b[s - 2] + b[s - 1];
										int foundName = Policy.savedAllowedInfo.indexOf(guess);

										// The value "-1" in savedAllowedInfo allows every matching
										// name regardless of its address.
										if (Policy.savedAllowedInfo.equals("-1")) {
											foundName = 1;
										}

										if (foundName != -1) {
											// When an LE beacon is already seen, the classic one
											// is dropped: break leaves the record loop, and the
											// wake-lock step below still runs.
											if (foundBLEDevice == 1) {
												GeneralInfo.log("seeing classic beacon " + MACCompare + " at the same time as ble beacon");
												runningDeviceSearch = false;
												break;
											}
											if (Policy.debugConnections >= 2) {
												GeneralInfo.log("Passed... Allowed to connect");
											}
											// Setting connectedAddress also makes onFound stop
											// recording further devices until the next pass clears
											// it.
											connectedAddress = MACAdd;
											String address = MACAdd.replaceAll(":", "");
											ServerCommunication.start(mContext, "and.dev.cell.ACTION_RESET_MOVING");
											Globals.deviceMAC = "" + address;
											startClassicBluetoothTrip(new TriggerInfo(0, setName, MACAdd));
										} else {
											ServerCommunication.sawIncorrectBeacon(mContext, MACAdd, setName);
											if (Policy.debugConnections >= 8) {
												GeneralInfo.log("Failed Allowed Connect");
											}
										}

										if (Policy.debugConnections >= 8) {
											GeneralInfo.log("Device Using is: " + MACAdd + " Ending String: " + guess + " Allowed: " + Policy.savedAllowedInfo + " FOUND: " + foundName);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
				}

				if (connected == 1) {
					CellService.start(mContext, "and.dev.cell.ACTION_CHECK_OVERRIDE");
				}
			} else {
				BluetoothUtils.enableBluetooth(BluetoothAdapter.getDefaultAdapter(), getClass().getSimpleName());
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}

		try {
			// The wake lock is kept while a connection exists and released only when this pass
			// leaves connected at 0.
			if (connected == 0) {
				try {
					if (hasWakeLock == true) {
						hasWakeLock = false;
						wl.release();
					}
				} catch (Exception e) {
					ExceptionTracker.log(e);
				}
			}
			runningDeviceSearch = false;					
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * @description
	 * <p>
	 * Starts classic bluetooth trip
	 * </p>
	 * 
	 * @param triggerInfo TriggerInfo
	 */
	private void startClassicBluetoothTrip(TriggerInfo triggerInfo) {
		try {
			// The TriggerInfo carries the matched name and colon-separated address to the service
			// through the intent extra.
			Intent startTrip = new Intent(mContext, CellService.class);
			startTrip.setAction("and.dev.cell.ACTION_START_CLASSIC_BLUETOOTH_TRIP");
			startTrip.putExtra("and.dev.cell.EXTRA_TRIGGER_INFO", triggerInfo);
			CellService.start(mContext, startTrip);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	@Override
	void stopScan() {
		try {
			getClassicBluetoothScanner().stopScan();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	private ClassicBluetoothScanner mClassicBluetoothScanner;

	/**
	 * Creates the scanner once and reuses it across passes; its callbacks write the fields that
	 * doDeviceSearch polls and parses.
	 */
	private ClassicBluetoothScanner getClassicBluetoothScanner() {
		try {
			if (mClassicBluetoothScanner == null) {
				mClassicBluetoothScanner = new ClassicBluetoothScanner(mContext) {

					@Override
					void onFound(BluetoothDevice device) {
						try {
							// Counted before the null check, so a null device still makes the pass
							// count as having found something.
							totalFound++;
							ServerCommunication.incrementStat(mContext, "Total Found");

							if (device == null) {
								return;
							}
							

							GeneralInfo.log("found device: " + device.getAddress() + " " + device.getName());

							// Only logs when the device already chosen in this pass is reported
							// again.
							if (connectedAddress.equals("") == false) {
								if (device.getAddress().equals(connectedAddress)) {
									if (Policy.debugConnections >= 2) {
										GeneralInfo.log("Found the device stage 1");
									}
								}
							}

							// Once a device address is set, no further devices are recorded in this search.
							if (connectedAddress.equals("")) {

								// Read before Utils.updateName below, so the name matching here
								// uses the value the device reported first.
								String name = device.getName();
								String MACAdd = device.getAddress();

								// Devices of ours that are not classic-only are handed to the LE handling
								if (Utils.isCellcontrolDevice(MACAdd.replace(":", "")) && device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
									new OnLeScanThread(device, 0, null);
									return;
								}

								if (Policy.debugConnections >= 2) {
									GeneralInfo.log("Inside of found with: " + name + " Addres: " + MACAdd + " Type: " + device.getType());
								}
								// Devices with no name or with these address prefixes get
								// Utils.updateName; only these are checked for an early match.
								if ((device.getName() == null || device.getAddress().startsWith("64:6") || device.getAddress().startsWith("00:8") || device.getAddress().startsWith("00:04"))) {
									Utils.updateName(device);

									if (name != null) {

										if (name.contains("celcon") || name.contains("cellcon") || name.toLowerCase().contains("asteroid")
												|| name.toLowerCase().startsWith("cce")
												|| name.toLowerCase().startsWith("ccf")
												|| name.toLowerCase().startsWith("00043")
												|| name.toLowerCase().startsWith("cellcontrol")) {

											String MACCompare = device.getAddress().replaceAll(":", "");

											char[] b = MACCompare.toCharArray();
											int s = MACCompare.length();

											if (s > 6) {
												String guess = "" + b[s - 5] + b[s - 4] + b[s - 3] + b[s - 2] + b[s - 1];
												int foundName = Policy.savedAllowedInfo.indexOf(guess);

												if (Policy.savedAllowedInfo.equals("-1")) {
													foundName = 1;
												}

												if (foundName != -1) {
													// Only signals the polling loop to stop waiting; the
													// trip itself is started later from the parsed
													// foundDevices.
													initialSearchFound = 1;
												}
											}
										}
									} else {
										GeneralInfo.log("name is null in BTReceiver.onReceive");
									}
								}

								// Every device not handed to LE handling is recorded, whatever its
								// name, and matching is done later when the records are parsed.
								foundDevices = foundDevices + device.getAddress() + "|!$" + device.getName() + "|!$"
										+ device.getBluetoothClass().getMajorDeviceClass() + "|!$Z#Z";
							}
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}
						
					}

					@Override
					void onDiscoveryFinished() {
						try {
							if (Policy.debugConnections >= 2) {
								GeneralInfo.log("Finished Search...");
							}
							// Ends the polling loop in doDeviceSearch on its next check.
							stillSearching = 0;
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}	
					}

				};
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		
		return mClassicBluetoothScanner;
	}
	
	/**
	 * Written by scanner callbacks and read by the polling loop. 1 means discovery is still
	 * expected to report.
	 */
	private volatile int stillSearching = 0;
	/**
	 * Accumulated Z#Z-separated device records for the current pass; reset before each scan.
	 */
	private String foundDevices = "";
	/**
	 * Set to 1 by onFound when an allowed device is seen, and reset to 0 before each scan.
	 */
	private volatile int initialSearchFound = 0;
	private int totalFound = 0;
	private int scansNoFoundCount = 0;
	private int mightHCICount = 0;
	private int scansWithNoFound = 0;
	/**
	 * The colon-separated address chosen in the current pass, or empty while none is chosen.
	 */
	private volatile String connectedAddress = "";
}
