/*
 * Runs a background loop that takes each filled audio buffer, scores it as a driver or passenger
 * sample, and turns the scores into lock decisions and on-screen statistics. The run loop waits on
 * the hasAudioChannel1 and hasAudioChannel2 flags, copies the flagged buffer, filters it, and asks
 * GetTimeDiff for up to five signed scores whose mix depends on Policy.driverIDAlg. Each sign is a
 * vote: per-measure tallies feed displayToLine, summed votes feed the did_ lock windows, and a
 * ring of summed signs in historyF1 drives driverActive, acquiredSignal and PerformDriveID.
 * Stopping is requested through threadShouldRun or exitDriveID.
 */
package and.dev.cell;

import android.media.AudioFormat;
import android.media.AudioRecord;
import java.util.Date;
import java.util.Locale;

/**
 * Counters live as long as the object; run resets the td, alg1 and did_ counters on each start but
 * leaves the negativeCount tallies and the history ring as they are.
 */
class BlockDriveIDThread extends Thread {

	/**
	 * Positive (driver) and negative (passenger) results per score slot, counted after the
	 * per-algorithm overrides; a zero score adds to neither.
	 */
	private int td1Driver = 0;
	private int td1Pass = 0;
	private int td2Driver = 0;
	private int td2Pass = 0;
	private int td3Driver = 0;
	private int td3Pass = 0;
	private int td4Driver = 0;
	private int td4Pass = 0;
	private int td5Driver = 0;
	private int td5Pass = 0;
	/**
	 * Counted from the raw sum of all five scores, only while Policy.debugDriveID is 4 or more,
	 * and logged next to audiodbavg.
	 */
	private int alg1Driver = 0;
	private int alg1Pass = 0;

	/**
	 * Set true on any pass whose five signs are not all zero; static, so every instance shares it.
	 */
	static volatile boolean hasHadData;
	/**
	 * While Policy.getPassengerModeOptIn() returns 1 and this stays 1, the wait loop polls every
	 * 500 ms instead of 50 ms.
	 */
	static volatile int pendingOptionalDriveID = 1;

	int sampleRate = 44100;
	int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;

	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Ready flags: 1 means rawLargeAudioBuffer2 (channel 1) or rawLargeAudioBuffer3 (channel 2)
	 * holds a buffer to process; the loop sets the consumed one back to 0 at the end of the pass.
	 */
	int hasAudioChannel1 = 0;
	int hasAudioChannel2 = 0;

	/**
	 * The copy loops read and write maxLength samples, so each of these arrays must hold at least
	 * that many.
	 */
	private short rawLargeAudioBuffer[];
	private short rawLargeAudioBuffer2[];
	private short rawLargeAudioBuffer3[];
	
	/**
	 * Ring of per-pass summed signs, each from -5 to 5, indexed by historyIndex modulo
	 * Policy.historyLength, so it must hold at least that many entries.
	 */
	private double historyF1[];

	int bufferSize = 0;

	/**
	 * Mean absolute sample value of the last copied buffer, computed with long division so the
	 * fraction is dropped, e.g. a total of 1,000,999 over 1,000 samples stores 1000.0.
	 */
	static double audiodbavg;

	int historyIndex = 0;

	/**
	 * Becomes true when historyIndex first wraps to 0, meaning every slot has been written at
	 * least once.
	 */
	private volatile boolean historyFull = false;
	private volatile boolean threadShouldRun = true;

	volatile boolean driverActive = true;
	volatile int exitDriveID = 0; // 0 = free running, 1 = want to end
	/**
	 * Previous agreed answer and the length of the current run of identical answers.
	 */
	volatile boolean lastAnswer = true;
	volatile int nAnswersInARow = 0;
	volatile boolean acquiredSignal = false;
	/**
	 * Samples copied per pass: two play lengths plus one off length.
	 */
	int maxLength = audioPlayLength*2+audioOffLength;
	volatile boolean acquired = false;
	/**
	 * Wall-clock milliseconds of the latest pass that produced any vote.
	 */
	volatile long hasDataTime = 0;
	volatile int driverTime = 0;
	volatile int passengerTime = 0;
	private double consolidatedData2[];
	
	/**
	 * negativeCountN counts positive results and negative2CountN negative results for one display
	 * measure; run never resets them.
	 */
	int negativeCount=0;
	int negativeCount2=0;
	int negativeCount3=0;
	int negativeCount4=0;
	int negativeCount5=0;
	int negativeCount6=0;
	int negativeCount7=0;
	int negativeCount8=0;
	int negativeCount9=0;
	int negativeCount10=0;
	int negativeCount11=0;
	int negativeCount12=0;
	
	int negative2Count=0;
	int negative2Count2=0;
	int negative2Count3=0;
	int negative2Count4=0;
	int negative2Count5=0;
	int negative2Count6=0;
	int negative2Count7=0;
	int negative2Count8=0;
	int negative2Count9=0;
	int negative2Count10=0;
	int negative2Count11=0;
	int negative2Count12=0;
		
	/**
	 * Fifty-entry sample arrays handed to GetTimeDiff as driver and passenger pairs; algorithms 1
	 * to 3 use only the first pair.
	 */
	double passengerArraySafe[] = new double[50];
	double driverArraySafe[] = new double[50];
	double passengerArraySafe2[] = new double[50];
	double driverArraySafe2[] = new double[50];
	double passengerArraySafe3[] = new double[50];
	double driverArraySafe3[] = new double[50];
	double passengerArraySafe4[] = new double[50];
	double driverArraySafe4[] = new double[50];
	double passengerArraySafe5[] = new double[50];
	double driverArraySafe5[] = new double[50];
	/**
	 * Each pass replaces driverArea with driverArea / dCount and passArea with passArea / pCount;
	 * a zero count yields NaN or infinity.
	 */
	int dCount = 0;
	int pCount = 0;
	double driverArea = 0;
	double passArea = 0;

	/**
	 * Snapshots of driverActive and acquiredSignal, published at the end of every pass that gets
	 * that far without an exception.
	 */
	volatile boolean mainDriverMode = false;
	volatile boolean mainDriverAcquired = false;
	
	/**
	 * Each non-zero pass vote adds 1 to a counter and +1 or -1 to its sum, so sum / counter is an
	 * average between -1 and 1.
	 */
	int did_recheckCounter = 0;
	double did_recheckSum = 0;

	int did_totalCounter = 0;
	double did_totalSum  = 0;

	
	int did_recentCounter = 0;
	double did_recentSum  = 0;

	int did_activeRecheck = 0; //-1 = passenger, 0 don't check, 1 = driver
	int did_activeLock = 0; // 0 = nothing, -1 = passenger, 1 = driver
	/**
	 * Filled from the millisecond clock with long division, so it holds whole seconds.
	 */
	double did_activeLockTime = 0; // time of last lock, in seconds

	/**
	 * Passed as the first argument of displayToLine, one per statistics string.
	 */
	int text1 = 0;
	int text2 = 0;
	int text3 = 0;
	int text4 = 0;
	int text5 = 0;
	int text6 = 0;
	int text7 = 0;
	int text8 = 0;
	int text9 = 0;

	/**
	 * Resets per-run counters, starts a DriveIDRecordThread, then handles one buffer per pass
	 * until threadShouldRun is false or exitDriveID is non-zero. An exception inside a pass is
	 * logged and the next pass begins; one escaping the loop control ends the thread.
	 */
	@Override
	public void run() {
		try {


			bufferSize = AudioRecord.getMinBufferSize(sampleRate,
					channelConfiguration, audioEncoding);

			// Set initial state
			lastAnswer = true;
			nAnswersInARow = 0;

			// Launch audio recording thread
			new DriveIDRecordThread().start();

			// The windows start empty, so until a vote arrives their averages are 0/0, NaN, and
			// every threshold test fails.
			did_recheckCounter = 0;
			did_recheckSum = 0;
			did_totalCounter = 0;
			did_totalSum = 0;
			did_activeRecheck = 0;
			did_activeLock = 0;
			did_activeLockTime = 0;



			did_recentCounter = 0;
			did_recentSum = 0;
			did_activeRecheck = 0;
			did_activeLock = 0;
			did_activeLockTime = 0;
			
			// Reset some stats stuff
			td1Driver = 0;
			td1Pass = 0;
			td2Driver= 0;
			td2Pass= 0;
			td3Driver= 0;
			td3Pass= 0;
			td4Driver= 0;
			td4Pass= 0;
			td5Driver= 0;
			td5Pass= 0;
			alg1Driver=0;
			alg1Pass = 0;


			// We need these variables declared up here to
			// be sure they are reset every time thread is started.
			int myCount = 0;
			// myCount counts every processed pass, NonSilentCount only passes with a non-zero
			// sign; both appear on the first display line.
			int NonSilentCount = 0;
			// Sign of the first acquired answer
			int firstAnswer = 0;

			// Sum and count of per-pass processing times in ms, giving the running average in
			// currentAvgWorkTime.
			long timeTotal = 0;
			long timeCount = 0;

			
			// Run until the thread is told to stop
			while (threadShouldRun) {

				// Any non-zero exitDriveID stops the loop here, while the wait loop below returns
				// only on exactly 1.
				if(exitDriveID != 0) {
					// Break out of the loop
					break;
				}
				
				
				// Records which buffer this pass consumed (1 or 2, 0 for none) so only its flag is
				// cleared afterwards, even if processing throws.
				int acquisition = 0;

				// Errors in one pass are logged and the next pass is started
				try {
					// Wait for data to be ready in buffer to process
					while (hasAudioChannel1 == 0 &&
							hasAudioChannel2 == 0) {

						if(Globals.onPhoneCall) {
							// Slow down while on a phone call
							sleep(500);
						} else if (Policy.getPassengerModeOptIn() == 1 &&
								pendingOptionalDriveID == 1) {
							// Process audio data at a slower rate while we are waiting
							// for the optional drive ID scan
							sleep(500);
						} else { 

							// By turning this number up, we can optimize CPU usage
							// and take less processing of audio data from the buffer
							sleep(50);
						}

						if(exitDriveID == 1) {
							// Exit as soon as possible
							return;
						}
					}

					// A long accumulator keeps the sum of absolute samples, each up to 32768, from
					// overflowing on long buffers.
					long runningTotal2 = 0;
					int sumCount12 = 0;
					
					 // Process data in buffer nearest current time
					if (hasAudioChannel1 == 1) {
						// Channel 1 wins when both flags are set; channel 2 waits for a later
						// pass.
						acquisition = 1;
						for (int i = 0; i < maxLength; i++) {
							rawLargeAudioBuffer[i] = rawLargeAudioBuffer2[i];
							runningTotal2 += Math.abs(rawLargeAudioBuffer[i]);
							sumCount12++;
						}
			    	} else if (hasAudioChannel2 == 1) {
						acquisition = 2;
						for (int i = 0; i < maxLength; i++) {
							rawLargeAudioBuffer[i] = rawLargeAudioBuffer3[i];
							runningTotal2 += Math.abs(rawLargeAudioBuffer[i]);
							sumCount12++;
						}		    		
			    	} else {
						acquisition = 0;
					}

					// Calculate avg of events in buffer to check for no events
					audiodbavg = runningTotal2 / sumCount12;
					
					// Start a timer to log thread running time
					long time1 = System.currentTimeMillis();
					
					ourHighPassEfficient(rawLargeAudioBuffer);
					ProcessFinalGold(10800,11600,8);


					
					// Check for similarity of playback time
					double data1[] = new double[3];
					double dataF1[] = new double[3];
					double dataOF1[] = new double[3];
					double dataOSF1[] = new double[3];
					double data2[] = new double[3];

					
					
					double areaAverage1=0.0;
					double areaAverage2=0.0;
					
					// Positive scores count as driver votes and negative as passenger votes
					// everywhere below; slots the chosen algorithm does not compute stay 0.0 and
					// cast no vote.
					double timeDiff1 = 0.0;
					double timeDiff2 = 0.0;
					double timeDiff3 = 0.0;
					double timeDiff4 = 0.0;
					double timeDiff5 = 0.0;

					int fixCount = 0;
					
					
					
					// Algorithm 0 scores the five array pairs independently, passing 1 as the
					// third argument only for the first pair.
					if (Policy.driverIDAlg == 0) {
						timeDiff1 = GetTimeDiff(driverArraySafe, passengerArraySafe,1,1000,1000,Policy.globalCenterBias);
						timeDiff2 = GetTimeDiff(driverArraySafe2, passengerArraySafe2,0,1000,1000,Policy.globalCenterBias);
						timeDiff3 = GetTimeDiff(driverArraySafe3, passengerArraySafe3,0,1000,1000,Policy.globalCenterBias);
						timeDiff4 = GetTimeDiff(driverArraySafe4, passengerArraySafe4,0,1000,1000,Policy.globalCenterBias);
						timeDiff5 = GetTimeDiff(driverArraySafe5, passengerArraySafe5,0,1000,1000,Policy.globalCenterBias);
					} else {
						// Scores are taken before and after ProcessTier3 and ProcessTier31 on the
						// same pair, so the call order fixes which score lands in which slot.
						if(Policy.driverIDAlg == 1) {
							timeDiff2 = GetTimeDiff(driverArraySafe, passengerArraySafe,1,1000,1000,Policy.globalCenterBias);
							ProcessTier3(consolidatedData2,0.9,750);
							timeDiff1 = GetTimeDiff(driverArraySafe, passengerArraySafe,1,1000,1000,Policy.globalCenterBias);
							ProcessTier31();
							timeDiff3 = GetTimeDiff(driverArraySafe, passengerArraySafe,1,1000,1000,Policy.globalCenterBias);
						} else if (Policy.driverIDAlg == 2) {
							timeDiff2 = GetTimeDiff(driverArraySafe, passengerArraySafe,1,1000,1000,Policy.globalCenterBias);
							ProcessTier3(consolidatedData2,0.9,750);
							timeDiff1 = GetTimeDiff(driverArraySafe, passengerArraySafe,1,1000,1000,Policy.globalCenterBias);
						} else if (Policy.driverIDAlg == 3) {
							ProcessTier3(consolidatedData2,0.9,750);
							timeDiff1 = GetTimeDiff(driverArraySafe, passengerArraySafe,1,1000,1000,Policy.globalCenterBias);
							ProcessTier31();
							timeDiff2 = GetTimeDiff(driverArraySafe, passengerArraySafe,1,1000,1000,Policy.globalCenterBias);
						}
					}
					
					
					areaAverage1 = driverArea / dCount;
					driverArea = areaAverage1;
					areaAverage2 = passArea / pCount;
					passArea = areaAverage2;
					
					
					// A NaN score is zeroed so it neither votes nor turns the sums below into NaN.
					if(timeDiff1 != timeDiff1 || Double.isNaN(timeDiff1)) {
						timeDiff1 = 0.0;
					}
					if(timeDiff2 != timeDiff2 || Double.isNaN(timeDiff2)) {
						timeDiff2 = 0.0;
					}
					if(timeDiff3 != timeDiff3 || Double.isNaN(timeDiff3)) {
						timeDiff3 = 0.0;
					}
					if(timeDiff4 != timeDiff4 || Double.isNaN(timeDiff4)) {
						timeDiff4 = 0.0;
					}
					if(timeDiff5 != timeDiff5 || Double.isNaN(timeDiff5)) {
						timeDiff5 = 0.0;
					}
					// Uses the raw five-score sum before the overrides below, e.g. 0.4 and -0.1
					// sum to 0.3 and add one alg1Driver.
					if(Policy.debugDriveID >= 4) {
						double savedSum = timeDiff1+timeDiff2+timeDiff3+timeDiff4+timeDiff5;
						if(savedSum > 0.0) {
							alg1Driver++;
						}
						if(savedSum < 0.0) {
							alg1Pass++;
						}
						try {
							String info = String.format(Locale.US, "Saved Times: %f S2: %f S3: %f S4: %f S5: %f",timeDiff1, timeDiff2, timeDiff3, timeDiff4, timeDiff5);
							GeneralInfo.log(info);
							info = String.format(Locale.US, "Audio DB Avg %f Driver Sample: %d Pass Sample: %d", audiodbavg,alg1Driver,alg1Pass);
							GeneralInfo.log(info);
						} catch (Exception e){
							ExceptionTracker.log(e);
						}
					}					
		
					
					// Signs come from the raw scores, so the display tallies see values before the
					// agreement overrides.
					if(timeDiff1 > 0.0) {
						data1[0] = 1.0;
					} else if (timeDiff1 < 0.0) {
						data1[0] = -1.0;
					}
					
					if(Math.abs(timeDiff1) == 0.0) {
						fixCount++;
					}

					if(timeDiff2 > 0.0) {
						dataF1[0] = 1.0;
					} else if (timeDiff2 < 0.0) {
						dataF1[0] = -1.0;
					}
					
					if(Math.abs(timeDiff2) == 0.0) {
						fixCount++;
					}


					if(timeDiff3 > 0.0) {
						dataOF1[0] = 1.0;
					} else if (timeDiff3 < 0.0) {
						dataOF1[0] = -1.0;
					}
					
					if(Math.abs(timeDiff3) == 0.0) {
						fixCount++;
					}


					if(timeDiff4 > 0.0) {
						dataOSF1[0] = 1.0;
					} else if (timeDiff4 < 0.0) {
						dataOSF1[0] = -1.0;
					}
					
					if(Math.abs(timeDiff4) == 0.0) {
						fixCount++;
					}

					if(timeDiff5 > 0.0) {
						data2[0] = 1.0;
					} else if (timeDiff5 < 0.0) {
						data2[0] = -1.0;
					}
					
					if(Math.abs(timeDiff5) == 0.0) {
						fixCount++;
					}

					
					// Slot 4 copies slot 1 only when slots 1 and 2 are exactly equal, slot 5 only
					// when slots 1, 2 and 3 all match; e.g. 0.5, 0.5, 0.2 give slot 4 = 0.5, slot
					// 5 = 0 and a sum of 1.7.
					if(Policy.driverIDAlg == 1) {
						timeDiff4 = 0.0;
						timeDiff5 = 0.0;
						if(timeDiff1 == timeDiff2 &&
							timeDiff3 == timeDiff1) {
							timeDiff5 = timeDiff1;
						}
						if(timeDiff1 == timeDiff2) {
							timeDiff4 = timeDiff1;
						}
					} else if (Policy.driverIDAlg == 2) {
						// Slot 3 gets a bonus copy of slot 1 only on exact equality with slot 2;
						// e.g. 0.5 and -0.2 leave slot 3 at 0 and sum to 0.3.
						timeDiff3 = 0.0;
						timeDiff4 = 0.0;
						timeDiff5 = 0.0;
						if(timeDiff1 == timeDiff2) {
							timeDiff3 = timeDiff1;
						}
					} else if (Policy.driverIDAlg == 3) {
						timeDiff3 = 0.0;
						timeDiff4 = 0.0;
						timeDiff5 = 0.0;
						if(timeDiff1 == timeDiff2) {
							timeDiff3 = timeDiff1;
						}
					}

					if(timeDiff1 > 0.0) {
						td1Driver++;
					}
					if(timeDiff1 < 0.0) {
						td1Pass++;
					}
					if(timeDiff2 > 0.0) {
						td2Driver++;
					}
					if(timeDiff2 < 0.0) {
						td2Pass++;
					}
					if(timeDiff3 > 0.0) {
						td3Driver++;
					}
					if(timeDiff3 < 0.0) {
						td3Pass++;
					}
					if(timeDiff4 > 0.0) {
						td4Driver++;
					}
					if(timeDiff4 < 0.0) {
						td4Pass++;
					}
					if(timeDiff5 > 0.0) {
						td5Driver++;
					}
					if(timeDiff5 < 0.0) {
						td5Pass++;
					}

					// Only the sign of the total counts; a total of exactly 0 adds nothing, not
					// even to the counters.
					double ll = timeDiff1+timeDiff2+timeDiff3+timeDiff4+timeDiff5;
					if (ll>0.0){
						did_recheckCounter++;
						did_recheckSum+=1;
						did_totalCounter++;
						did_totalSum+=1;
						did_recentCounter++;
						did_recentSum+=1;
					} else if (ll<0.0){
						did_recheckCounter++;
						did_recheckSum+=-1;
						did_totalCounter++;
						did_totalSum+=-1;
						did_recentCounter++;
						did_recentSum+=-1;
					}
					
					// Example: 17 driver and 3 passenger votes give (17 - 3) / 20 = 0.7.
					double did_recheckAvg = did_recheckSum/did_recheckCounter;
					double did_totalAvg = did_totalSum/did_totalCounter;
					double did_recentAvg = did_recentSum/did_recentCounter;
					// Recent avg
					if(did_activeRecheck == 0) {
							// A lock is considered only when Policy.driveIDBatterySave is positive
							// and more votes than that have arrived, e.g. limit 15, 20 votes
							// averaging 0.7 lock driver. A lock is taken only while did_activeLock
							// is 0, so the first lock stands until run restarts.
							if(Policy.driveIDBatterySave > 0) {
								if(did_recentCounter > Policy.driveIDBatterySave) {
									if(did_recentAvg > 0.65) {
										if(did_activeLock == 0) {
											String info = String.format(Locale.US,"Locked Driver: %f %d %f %d",did_recentAvg,did_recentCounter,did_totalAvg,did_totalCounter);
											GeneralInfo.log(info);	

											did_activeLock = 1;
											did_activeLockTime = System.currentTimeMillis() / 1000;
										}
									} else if (did_recentAvg < -0.65) {
										if(did_activeLock == 0) {
											String info = String.format(Locale.US,"Locked Passenger: %f %d %f %d",did_recentAvg,did_recentCounter,did_totalAvg,did_totalCounter);
											GeneralInfo.log(info);	

											did_activeLock = -1;
											did_activeLockTime = System.currentTimeMillis() / 1000;
										}
									}
									
								}
							}
					} else if (did_activeRecheck == 1) {
						// Locks on strong early agreement (more than 10 votes, above 0.8) or
						// weaker longer agreement (more than 30, above 0.3); e.g. 10 driver votes
						// and 1 passenger give 9/11 ≈ 0.82. If a lock already exists these
						// branches change nothing. After more than 50 votes below 0.3 the recheck
						// ends.
						if(did_recheckCounter > 10 && did_recheckAvg > 0.8) {
							if(did_activeLock == 0) {
								String info = String.format(Locale.US,"Locked Driver (Recheck): %f %d %f %d",did_recheckAvg,did_recheckCounter,did_totalAvg,did_totalCounter);
								GeneralInfo.log(info);	

								did_activeLock = 1;
								did_activeLockTime = System.currentTimeMillis() / 1000;
								did_activeRecheck = 0;
							}
						} else if (did_recheckCounter > 30 && did_recheckAvg > 0.3) {
							if(did_activeLock == 0) {
								String info = String.format(Locale.US,"Locked Driver (Recheck): %f %d %f %d",did_recheckAvg,did_recheckCounter,did_totalAvg,did_totalCounter);
								GeneralInfo.log(info);	

								did_activeLock = 1;
								did_activeLockTime = System.currentTimeMillis() / 1000;
								did_activeRecheck = 0;
							}
						} else if (did_recheckCounter > 50 && did_recheckAvg < 0.3) {
							did_activeRecheck = 0;
							String info = String.format(Locale.US,"Failed did recheck");
							GeneralInfo.log(info);	
						}
					} else if (did_activeRecheck == -1) {
						// Mirrors the driver recheck with the thresholds negated.
						if(did_recheckCounter > 10 && did_recheckAvg < -0.8) {
							if(did_activeLock == 0) {
								String info = String.format(Locale.US,"Locked Passenger (Recheck): %f %d %f %d",did_recheckAvg,did_recheckCounter,did_totalAvg,did_totalCounter);
								GeneralInfo.log(info);

								did_activeLock = -1;
								did_activeLockTime = System.currentTimeMillis() / 1000;
								did_activeRecheck = 0;
							}
						} else if (did_recheckCounter > 30 && did_recheckAvg < -0.3) {
							if(did_activeLock == 0) {
								String info = String.format(Locale.US,"Locked Passenger (Recheck): %f %d %f %d",did_recheckAvg,did_recheckCounter,did_totalAvg,did_totalCounter);
								GeneralInfo.log(info);

								did_activeLock = -1;
								did_activeLockTime = System.currentTimeMillis() / 1000;
								did_activeRecheck = 0;
							}
						} else if (did_recheckCounter > 50 && did_recheckAvg > -0.3) {
							did_activeRecheck = 0;
							String info = String.format(Locale.US,"Failed did recheck");
							GeneralInfo.log(info);	
						}
					}
					
					
					if(Policy.debugDriveID >= 3) {
						String info = String.format(Locale.US, "Time Diff: %f %f %f %f %f Count: %d %d True: %d %d, Acquired: %b areaAverage: %f averageTimeDifference %f Last Audio: %d",timeDiff1, timeDiff2, timeDiff3, timeDiff4, timeDiff5, TripReport.getTotDriverTime(),TripReport.getTotPassengerTime(),0,0,acquired,0.0f,0.0f,0);
						GeneralInfo.log(info);
					}

					// Each measure's sign feeds its own counter pair, e.g. data1[0] = -1 adds only
					// to negative2Count.
					if(data1[0] > 0.0) {
						negativeCount++;
					}
					if(data1[0] < 0.0) {
						negative2Count++;
					}
					if(data1[1] > 0.0) {
						negativeCount2++;
					}
					if(data1[1] < 0.0) {
						negative2Count2++;
					}
		
					if(dataF1[0] > 0.0) {
						negativeCount3++;
					}
					if(dataF1[0] < 0.0) {
						negative2Count3++;
					}
					if(dataF1[1] > 0.0) {
						negativeCount4++;
					}
					if(dataF1[1] < 0.0) {
						negative2Count4++;
					}

					if(dataOF1[0] > 0.0) {
						negativeCount5++;
					}
					if(dataOF1[0] < 0.0) {
						negative2Count5++;
					}
					if(dataOF1[1] > 0.0) {
						negativeCount6++;
					}
					if(dataOF1[1] < 0.0) {
						negative2Count6++;
					}
					
					if(dataOSF1[0] > 0.0) {
						negativeCount7++;
					}
					if(dataOSF1[0] < 0.0) {
						negative2Count7++;
					}

					if(data2[0] > 0.0) {
						negativeCount9++;
					}
					if(data2[0] < 0.0) {
						negative2Count9++;
					}


					if (data1[1] + dataF1[1] + dataOF1[1]  > 0.0) {
						negativeCount8++;
					}
					if (data1[1] + dataF1[1] + dataOF1[1]  < 0.0) {
						negative2Count8++;
					}
					// One side scores only when its average exceeds six times the other: 7.0
					// against 1.0 adds to negativeCount2, while 5.0 against 1.0 adds to neither.
					if (driverArea>(passArea*6)) {
						negativeCount2++;
					} else if (passArea >(driverArea*6)) {
						negative2Count2++;
					}
					
					
					// Collect some performance stats
						long time2End = System.currentTimeMillis();
						
						// Elapsed ms for filtering, scoring and tallying in this pass; the average
						// uses long division.
						long timeDiffEnd = time2End-time1;

						//Collect work time stats
						timeTotal+=timeDiffEnd;
						timeCount++;
						long currentAvgWorkTime = timeTotal/timeCount;

						// Share of positive results, rounded up: 3 positive and 1 negative give
						// ceil(75.0) = 75. With no results both counts are 0, and 0 / 0.0 yields
						// NaN, shown as text.
						double percentNegative = Math.ceil((negativeCount / (double)(negativeCount + negative2Count))*100);
						double percentNegative3 = Math.ceil((negativeCount3 / (double)(negativeCount3 + negative2Count3))*100);
						double percentNegative5 = Math.ceil((negativeCount5 / (double)(negativeCount5 + negative2Count5))*100);
						double percentNegative7 = Math.ceil((negativeCount7 / (double)(negativeCount7 + negative2Count7))*100);
						
						double percentNegative2 = Math.ceil((negativeCount2 / (double)(negativeCount2 + negative2Count2))*100);

						double percentNegative4 = Math.ceil((negativeCount4 / (double)(negativeCount4 + negative2Count4))*100);
						
						double percentNegative6 = Math.ceil((negativeCount6 / (double)(negativeCount6 + negative2Count6))*100);
						
						double percentNegative8 = Math.ceil((negativeCount8 / (double)(negativeCount8 + negative2Count8))*100);

						double percentNegative9 = Math.ceil((negativeCount9 / (double)(negativeCount9 + negative2Count9))*100);
						double percentNegative10 = Math.ceil((negativeCount10 / (double)(negativeCount10 + negative2Count10))*100);
						double percentNegative11 = Math.ceil((negativeCount11 / (double)(negativeCount11 + negative2Count11))*100);
						double percentNegative12 = Math.ceil((negativeCount12 / (double)(negativeCount12 + negative2Count12))*100);

						// Local copies shadow the fields of the same name for the displayToLine
						// calls.
						int text1 = this.text1;
						displayToLine(text1,"Time:  "+(data1[0]+dataF1[0]+dataOF1[0]+dataOSF1[0]+data2[0])/5.0+" Area: "+(data1[1]+dataF1[1]+dataOF1[1])/3.0 + " \r\nFixed: "+0+" MyCount: "+NonSilentCount+" "+myCount+"\r\nRetry: "+0);

						int text2 = this.text2;
						displayToLine(text2,"Count: "+negativeCount+" Negative: "+negative2Count+" Per: "+percentNegative);

						int text3 = this.text3;
						displayToLine(text3,"Count: "+negativeCount3+" Negative: "+negative2Count3+" Per: "+percentNegative3);

						int text4 = this.text4;
						displayToLine(text4,"Count: "+negativeCount5+" Negative: "+negative2Count5+" Per: "+percentNegative5);

						int text5 = this.text5;
						displayToLine(text5,"Count: "+negativeCount7+" Negative: "+negative2Count7+" Per: "+percentNegative7+"\r\nCount: "+negativeCount9+" "+negative2Count9+" "+percentNegative9+"\r\nSpecial: "+negativeCount10+" "+negative2Count10+" "+percentNegative10+"\r\nSpecial: "+negativeCount11+" "+negative2Count11+" "+percentNegative11+"\r\nUnknown: "+negativeCount12+" "+negative2Count12+" "+percentNegative12);

						int text6 = this.text6;
						displayToLine(text6,"Area: "+negativeCount2+" Negative: "+negative2Count2+" Per: "+percentNegative2);

						int text7 = this.text7;
						displayToLine(text7,"Area: "+driverArea+" Negative: "+passArea+" Per: "+percentNegative4);

						int text8 = this.text8;
						displayToLine(text8,"Area: "+negativeCount6+" Negative: "+negative2Count6+" Per: "+percentNegative6);
						int text9 = this.text9;
						displayToLine(text9,"Area: "+negativeCount8+" Negative: "+negative2Count8+" Per: "+percentNegative8);

						// Silent passes leave the ring alone; otherwise the summed sign is stored
						// and the index wraps, e.g. with Policy.historyLength 10 index 9 moves to
						// 0 and historyFull becomes true.
						if (data1[0] != 0 || dataF1[0] != 0 || dataOF1[0] != 0 || dataOSF1[0] != 0 || data2[0] != 0) {
							// One of the 5 arrays has real data, so process
							NonSilentCount++;

							historyF1[historyIndex] = data1[0]+dataF1[0]+dataOF1[0]+dataOSF1[0]+data2[0];
							historyIndex = (historyIndex + 1) % Policy.historyLength;
							if (historyIndex == 0 && !historyFull) {
								historyFull = true;
							}

						}

						myCount++;

						double historyMovingAverageLowPassData = 0.0;
						double historyMovingAverageOffsetLowPass = 0.0;
						double historyMovingAverageOffsetSquaredLowPass = 0.0;

						// Averages always divide by Policy.historyLength, so slots not yet written
						// still weigh in before the ring fills.
						for (int i = 0; i < Policy.historyLength; ++i) {
							historyMovingAverageLowPassData += historyF1[i];
							historyMovingAverageOffsetLowPass += historyF1[i];
							historyMovingAverageOffsetSquaredLowPass += historyF1[i];
						}
						historyMovingAverageLowPassData /= Policy.historyLength;
						historyMovingAverageOffsetLowPass /= Policy.historyLength;
						historyMovingAverageOffsetSquaredLowPass /= Policy.historyLength;

						if (Policy.debugDriveID >= 3) {
							try {
								String info = String.format(Locale.US,"Time Diff: %f %f %f %f %f Count: %d %d True: %d %d, Acquired: %b areaAverage: %f averageTimeDifference %f",timeDiff1, timeDiff2, timeDiff3, timeDiff4, timeDiff5, TripReport.getTotDriverTime(),TripReport.getTotPassengerTime(),driverTime,passengerTime,acquired,historyMovingAverageLowPassData,historyMovingAverageOffsetSquaredLowPass);
								GeneralInfo.log(info);
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
						}

						try {
							if (data1[0] != 0 || dataF1[0] != 0 || dataOF1[0] != 0 || dataOSF1[0] != 0 || data2[0] != 0) {
								// One of the 5 arrays has real data, so process
								
								hasHadData = true;
								hasDataTime = new Date().getTime();

								boolean points1ArePositive, points1 = false;
								if (historyMovingAverageOffsetSquaredLowPass > 0.0) {
									points1ArePositive = true;
								} else {
									points1ArePositive = false;
								}
								boolean points2ArePositive, points2 = false;
								if (historyMovingAverageOffsetLowPass > 0.0) {
									points2ArePositive = true;
								} else {
									points2ArePositive = false;
								}
								boolean points3ArePositive, points3 = false;
								if (historyMovingAverageLowPassData > 0.0) {
									points3ArePositive = true;
								} else {
									points3ArePositive = false;
								}

								// An answer forms only when all three averages are on the same
								// side of zero, and is true when all are positive. Starting from
								// lastAnswer true and a count of 0, answers true, true, false give
								// counts 1, 2, 1.
								if ((points1ArePositive == points2ArePositive) &&
										(points1ArePositive == points3ArePositive)) {
									points1 = points1ArePositive;
									points2 = points1ArePositive;
									points3 = points1ArePositive;
									if((points1 == true && points2 == true && points3 == true) == lastAnswer) {
										nAnswersInARow++;
									} else {
										nAnswersInARow = 1;
									}
									lastAnswer = (points1 == true && points2 == true && points3 == true);
									// If we have available data, then acquired
									if (nAnswersInARow > 0) {
										
										// The count is at least 1 after the update above, so the
										// first agreed answer fixes firstAnswer and sets
										// acquiredSignal.
										if (firstAnswer == 0) {
											if (lastAnswer) {
												firstAnswer = 1;
											} else {
												firstAnswer = -1;
											}
										}
										acquiredSignal = true;
									}

									// driverActive follows the latest answer as soon as it
									// differs, without waiting for a longer run.
									if (nAnswersInARow > 0 && driverActive != lastAnswer) {
										driverActive = lastAnswer;
									}
								}
								// Runs on every pass with a vote, after driverActive has been
								// updated.
								PerformDriveID();
							}
							// Published on silent passes too, so readers keep seeing the last
							// known state.
							mainDriverMode = driverActive;
							mainDriverAcquired = acquiredSignal;
						} catch (Exception innerE) {
							ExceptionTracker.log(innerE);
						}
				} catch (Exception e) {
					ExceptionTracker.log(e);
				}


				// The consumed flag is cleared whether or not the pass threw, so the wait loop
				// blocks again until it is set.
				if (acquisition == 1) {
					hasAudioChannel1 = 0;
				}
				if (acquisition == 2) {
					hasAudioChannel2 = 0;
				}
				} // end while
		} catch (Exception e1) {
			// An exception reaching here ends run, and with it the thread.
			ExceptionTracker.log(e1);
		}
	}


}
