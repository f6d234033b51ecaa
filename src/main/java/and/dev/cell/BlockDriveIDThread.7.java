/*
 * Decides whether the phone's user is the driver or a passenger, and switches blocking on or off
 * to match. An inner recorder thread fills two large sample buffers from the microphone, one after
 * the other. It waits while a phone call or opt-in prompt is pending, and an active lock can pin
 * the result until the recheck interval passes. PerformDriveID sets `truedriver` from the signal
 * flags and timestamps. `doAudioPassenger` applies timeouts and then sends UNBLOCK or BLOCK
 * intents to CellService through `override`/`removeOverride`. A START_MOVING broadcast starts a
 * MovingThread that repeats this every 500 ms while `Globals.moving` holds, and any nonzero
 * `exitDriveID` ends every loop.
 */
package and.dev.cell;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.content.PermissionChecker;
import java.util.Date;

class BlockDriveIDThread extends Thread {

	/**
	 * At 44.1 kHz mono 16-bit PCM, one second of audio is 44100 shorts in the sample arrays.
	 */
	int sampleRate = 44100;
	int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	int hasAudioChannel1 = 0;
	int hasAudioChannel2 = 0;
	/**
	 * Samples asked for per `read` call; `rawAudioBuffer2` and `rawAudioBuffer3` are sized to it.
	 */
	private int audioBufferLength = 2048;
	/**
	 * Used as the internal buffer size of every AudioRecord this class creates.
	 */
	int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioEncoding);
	volatile AudioRecord audioRecord = null;
	private volatile boolean threadShouldRun = true;
	/**
	 * Set from outside the thread; any nonzero value stops the recording loops and the moving
	 * loop.
	 */
	volatile int exitDriveID = 0;
	/**
	 * Total samples collected per channel; each recording loop runs until `insertCount` reaches
	 * this.
	 */
	int maxLength = audioPlayLength * 2 + audioOffLength;

	volatile long lastDriverTime = 0;
	volatile long lastPassTime = 0;
	volatile boolean acquired = false;
	volatile long hasDataTime = 0;
	volatile int driverTime = 0;
	volatile int passengerTime = 0;
	volatile boolean mainDriverMode = false;

	CellService service;
	static volatile boolean hasHadData = false;
	/**
	 * Static, so every instance reads and writes one shared driver/passenger result.
	 */
	static volatile boolean truedriver = false;
	static volatile int pendingOptionalDriveID = 1;

	int did_recheckCounter = 0;
	double did_recheckSum = 0;
	int did_recentCounter = 0;
	double did_recentSum = 0;
	int did_activeRecheck = 0;
	/**
	 * 1 pins the driver status, -1 pins passenger, 0 means no lock; `did_activeLockTime` is in
	 * seconds, to match `currentTimeMillis()/1000`.
	 */
	int did_activeLock = 0;
	double did_activeLockTime = 0;

	/**
	 * Millisecond timestamp compared against 15000 ms windows in PerformDriveID and
	 * `doAudioPassenger`.
	 */
	static volatile long lastConnTime = 0;

	private short[] rawAudioBuffer2 = new short[audioBufferLength];
	private short[] rawLargeAudioBuffer2 = new short[maxLength];
	private short[] rawAudioBuffer3 = new short[audioBufferLength];
	private short[] rawLargeAudioBuffer3 = new short[maxLength];

	/**
	 * True only while this class has sent UNBLOCK, so `removeOverride` undoes only its own
	 * override.
	 */
	boolean override = false;

	/**
	 * Guards against starting two MovingThreads at once.
	 */
	volatile boolean runningMovingThread = false;


	private class DriveIDRecordThread extends Thread {

		public DriveIDRecordThread() { }

		@Override
		public void run() {

			int permChk = PermissionChecker.checkSelfPermission(service, Manifest.permission.RECORD_AUDIO);
			if (permChk != PackageManager.PERMISSION_GRANTED) {
				GeneralInfo.log("user has denied our permission to record audio");
			}
			GeneralInfo.log("check record audio permission: "+permChk);

			while (threadShouldRun && exitDriveID == 0) {

				// Active lock function used to lock the driver/passenger status
				if (did_activeLock != 0) {
					if (did_activeLock == 1) {
						truedriver = true;
					} else if (did_activeLock == -1) {
						truedriver = false;
					}
				}

				// Rechecking logic
				if (did_activeLock != 0) {

					GeneralInfo.log("Going into active lock loop");

					// Stays 1 until the recheck interval has passed, holding the thread in the
					// lock loop.
					int loopy = 1;
					while (loopy == 1 && exitDriveID == 0) {

						try {

							if (did_activeLock == 1) {
								truedriver = true;
							} else if (did_activeLock == -1) {
								truedriver = false;
							}

							if (Policy.driveIDRecheck > 0) {
								// Example: with `driveIDRecheck` 60 and a lock set at 1000 s, the
								// loop exits once the clock reaches 1060 s.
								if ((((System.currentTimeMillis() / 1000) - did_activeLockTime) >= Policy.driveIDRecheck)) {

									GeneralInfo.log("Starting audio lock recheck");

									did_recentCounter = 0;
									did_recentSum = 0;
									did_recheckSum = 0;
									did_recheckCounter = 0;

									// Moves the lock into `did_activeRecheck`, so PerformDriveID
									// keeps forcing the same status while the counters restart
									// from zero.
									did_activeRecheck = did_activeLock;
									did_activeLock = 0;
									loopy = 0;
								}
							}

							// Skips the sleep once a recheck starts, so recording begins at once.
							if (loopy == 1) {
								try {
									Thread.sleep(1000);
								} catch (Exception e) {
									ExceptionTracker.log(e);
								}
							}

						} catch (Exception e) {
							ExceptionTracker.log(e);
						}
						GeneralInfo.log("Exit active lock loop");
					}
				}

				// Perform the main function
				try {

					// Channel #1
					if (hasAudioChannel1 == 0) {

						// Wait if a phone call is in progress
						while (Globals.onPhoneCall && exitDriveID == 0) {
							try {
								ServerCommunication.incrementStat(service, "Audio Skips");
								Thread.sleep(1000);
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
						}

						// Wait if there's an opt in prompt
						while (Policy.getPassengerModeOptIn()==1 && pendingOptionalDriveID==1 && exitDriveID==0) {
							try {
								truedriver=true;
								Thread.sleep(1000);
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
						}

						if (exitDriveID == 0) {

							// Create a new instance of the audio recorder
							audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
									channelConfiguration, audioEncoding, bufferSize);

							// Start audio recording
							audioRecord.startRecording();

							// Read audio samples
							int insertCount = 0;
							int readCount = 0;

							// Example: each read returns up to 2048 samples, so the last chunk can
							// pass `maxLength`; the `i < maxLength` check drops the excess, while
							// `insertCount` still grows and ends the loop.
							do {
								readCount = audioRecord.read(rawAudioBuffer2, 0, audioBufferLength);

								// A negative count is an error code, and 0 with a stopped recorder
								// means the mic was lost. The recorder is rebuilt after 1 s, and
								// nothing is copied on that pass.
								if ((readCount < 0) || ((readCount == 0) && (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED))) {
									// Sleep for one second and try to salvage the situation
									try {
										audioRecord.stop();
										audioRecord.release();
									} catch (Exception e) {
										ExceptionTracker.log(e);
									}
									Thread.sleep(1000);
									audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
											channelConfiguration, audioEncoding, bufferSize);
									audioRecord.startRecording();
								}

								if (readCount >= 0) {
									for (int i = insertCount, counter = 0; i < insertCount + readCount; i++, counter++) {
										if (i < maxLength) {
											rawLargeAudioBuffer2[i] = rawAudioBuffer2[counter];
										}
									}
									insertCount += readCount;
								}

							} while (insertCount < maxLength && exitDriveID == 0);

							// The mic is released before channel 2 opens its own recorder.
							try {
								audioRecord.stop();
								audioRecord.release();
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
							// Set even when `exitDriveID` cut the loop short.
							hasAudioChannel1 = 1;
						}
					}

					// Channel #2
					if (hasAudioChannel2 == 0) {

						// Wait if a phone call is in progress
						while (Globals.onPhoneCall && exitDriveID == 0) {
							try {
								ServerCommunication.incrementStat(service, "Audio Skips");
								Thread.sleep(1000);
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
						}

						if (exitDriveID == 0) {

							audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
									channelConfiguration, audioEncoding, bufferSize);
							audioRecord.startRecording();

							int insertCount = 0;
							int readCount = 0;
							do {
								readCount = audioRecord.read(rawAudioBuffer3, 0, audioBufferLength);

								if ((readCount < 0) || ((readCount == 0) && (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED))) {

									// Sleep for one second and try to salvage the situation
									try {
										audioRecord.stop();
										audioRecord.release();
									} catch (Exception e) {
										ExceptionTracker.log(e);
									}
									Thread.sleep(1000);
									audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
											channelConfiguration, audioEncoding, bufferSize);
									audioRecord.startRecording();

								}

								if (readCount >= 0) {
									for (int i = insertCount, counter = 0; i < insertCount + readCount; i++, counter++) {
										if (i < maxLength) {
											rawLargeAudioBuffer3[i] = rawAudioBuffer3[counter];
										}
									}

									insertCount += readCount;
								}
							} while (insertCount < maxLength && exitDriveID==0);

							try {
								audioRecord.stop();
								audioRecord.release();
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
							hasAudioChannel2 = 1;
						}
					}

				} catch (Exception e) {
					ExceptionTracker.log(e);
					try {
						if (audioRecord != null) audioRecord.release();
					} catch (Exception e2) {
						ExceptionTracker.log(e2);
					}
				}

			} // while live

		} // thread
	} //thread class


	/**
	 * With data and not in main-driver mode, the result is passenger unless already acquired with
	 * a recent driver time. A passenger result also refreshes `lastPassTime`.
	 */
	private void PerformDriveID() {

		boolean priorDriver = truedriver;
		long now = new Date().getTime();

		if (Policy.debugDriveID >= 7) GeneralInfo.log("True driver is: " + truedriver + " Last Driver Time: " + lastDriverTime + " Now: " + now);

		if (hasHadData && !mainDriverMode) {
			if (!acquired) {
				truedriver = false;
				if (Policy.debugDriveID >= 7) GeneralInfo.log("True driver changed 1: " + truedriver);
			} else if (lastDriverTime != 0) {
				// Example: a delay of 90 gives passenger once the last driver time is more than
				// 60000 ms old.
				if (now - lastDriverTime > (Policy.getPassengerModeDelay() - 30) * 1000) {
					truedriver = false;
					if (Policy.debugDriveID >= 7) GeneralInfo.log("True driver changed 2: " + truedriver + " DriveIDSeconds: " + Policy.getPassengerModeDelay());
				} else if (lastPassTime != 0 && Policy.driveIDPassSecs != 0 && now - lastPassTime < Policy.driveIDPassSecs) {
					truedriver = false;
					if (Policy.debugDriveID >= 7) GeneralInfo.log("True driver changed 3: " + truedriver);
				}
			} else {
				truedriver = false;
				if (Policy.debugDriveID >= 7) GeneralInfo.log("True driver changed 4: " + truedriver);
			}
			acquired = true;
			if (!truedriver) {
				lastPassTime = now;
			}
		} else if (hasHadData && mainDriverMode) {
			lastDriverTime = now;
			acquired = true;
			truedriver = true;
			if (Policy.debugDriveID >= 7) GeneralInfo.log("Driver (hasHadData==true&&mainDriverMode==true)");
		} else if (!hasHadData && now - lastConnTime > 15000 && !acquired && !truedriver) {
			long sinceConn = now - lastConnTime;
			if (Policy.debugDriveID >= 7) GeneralInfo.log("Set to True Driver due to no signal l1 " + sinceConn);
			if (!((Policy.defaultPassengerZone == 1) && (now - lastConnTime < 15000))) {
				truedriver = true;
			}
		}

		if (Policy.debugDriveID >= 7) GeneralInfo.log("Perform DriverID function: " + hasHadData + " " + mainDriverMode + " " + acquired + " True Driver: " + truedriver);

		// An active recheck forces the driver/passenger status
		if (did_activeRecheck != 0) {
			if (did_activeRecheck == 1) {
				truedriver = true;
			} else if (did_activeRecheck == -1) {
				truedriver = false;
			}
		}

		if (truedriver != priorDriver) {
			if (truedriver) {
				GeneralInfo.log("Became driver " + driverTime + " Passenger Time: " + passengerTime);
			} else {
				GeneralInfo.log("Became Passenger " + driverTime + " Passenger Time: " + passengerTime);
			}
		}
	}

	/**
	 * Called every 500 ms by MovingThread. `driverTime` and `passengerTime` count these ticks, not
	 * seconds.
	 */
	void doAudioPassenger() {

		long now = System.currentTimeMillis();

		// If we haven't got a signal for a while, we're the main driver
		if (hasHadData == false && lastConnTime != 0 && now - lastConnTime > 15000 && !acquired && !truedriver) {
			truedriver = true;
			if (Policy.debugDriveID >= 7) GeneralInfo.log("Driver (no signal)");
		}

		// If we haven't had a chance to analyse the audio in time, we're the main driver
		if (now - hasDataTime > (Policy.driveIDRecheck > 0 ? 15000 + (Policy.driveIDRecheck * 1000) : 15000) && !Globals.onPhoneCall && !truedriver
				&& !((Policy.defaultPassengerZone==1) && ((System.currentTimeMillis() - lastConnTime) < 15000))) {
			if(Policy.debugDriveID>=7) GeneralInfo.log("Became driver due to lack of audio");
			truedriver = true;
		}

		// Determine what we need to do
		if (acquired) {
			if (truedriver) {
				driverTime++;
				TripReport.incrementTotDriverTime(1);
				removeOverride();
			} else {
				TripReport.incrementTotPassengerTime(1);
				passengerTime++;
				override();
			}
		} else {
			if (acquired || truedriver) {
				removeOverride();
			} else {
				override();
			}
		}
	}

	/**
	 * Clears `Policy.allowBlocking` and asks CellService to unblock.
	 */
	private void override() {
		try {
			GeneralInfo.log("overriding from BlockDriveIDThread");
			override = true;
			Policy.allowBlocking = 0;
			CellService.start(service.getApplicationContext(),
					new Intent(service.getApplicationContext(), CellService.class).setAction("and.dev.cell.UNBLOCK"));
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	private void removeOverride() {
		try {
			if (override) {
				override = false;
				// When `Globals.overrode` is set, `allowBlocking` stays 0. BLOCK is sent only
				// while moving.
				if (!Globals.overrode) {
					Policy.allowBlocking = 1;
					GeneralInfo.log("removing override from BlockDriveIDThread");
					if (Globals.moving) {
						CellService.start(service.getApplicationContext(),
								new Intent(service.getApplicationContext(), CellService.class).setAction("and.dev.cell.BLOCK"));
					}
				}
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	public void displayToLine(int line, String message) {
	}

	private class MovingThread extends Thread {
		@Override
		public void run() {

			// The check-and-set runs under the outer instance's lock, so two broadcasts arriving
			// together start only one loop.
			synchronized (BlockDriveIDThread.this) {
				if (runningMovingThread) return;
				runningMovingThread = true;
			}

			try {
				while (Globals.moving && exitDriveID==0) {
					boolean priorDriver = truedriver;
					doAudioPassenger();
					if (truedriver!=priorDriver) {
						if (truedriver == true) {
							GeneralInfo.log("Became driver due to timeout ");
							GeneralInfo.log("driverTime: " + driverTime + " Passenger Time: " + passengerTime);
						}
					}
					if (Globals.moving && exitDriveID==0) Thread.sleep(500);
				}
				// Once movement stops, blocking is handed back if this class had overridden it.
				removeOverride();
			} catch (Exception e) { ExceptionTracker.log(e); }

			// Reached even after an exception, because the catch above swallows it, so a later
			// START_MOVING can start a new thread.
			runningMovingThread = false;
		}
	}

	class MovingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (!intent.getAction().equals("and.dev.cell.START_MOVING")) return;
				// Early unsynchronized exit; MovingThread's own synchronized check is the real
				// guard.
				if (runningMovingThread) return;
				new MovingThread().start();
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
		}
	}

}
