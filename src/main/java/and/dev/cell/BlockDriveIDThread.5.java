/*
 * Estimates, for each marked signal in a processed audio stream, the sample index where its
 * envelope begins, and records five such estimates per signal into driver or passenger arrays
 * chosen by the signal's direction. ProcessFinalGold resets all per-run state, calls
 * RapidProcessFinalGold, then walks every sample index below numArray. For each signal it probes
 * earlier raw audio for the end of the previous envelope, derives amplitude thresholds from a 400
 * sample window 4000 to 3600 samples before the signal, blanks quiet stretches in rProcess1Data
 * and sma, and scans for the earliest dense window at several thresholds and widths. ProcessTier2
 * runs between the high and middle passes, and rProcess2Data is copied back into rProcess1Data
 * before the middle and low passes.
 */
package and.dev.cell;
import java.util.Locale;

class BlockDriveIDThread extends Thread{

	/**
	 * Number of raw samples copied into audioBuffer for each envelope probe; also how far back
	 * from the probe position the copy starts.
	 */
	private int audioBufferLength = 2048;
	/**
	 * The hadSaved flags are set to zero at the start of every ProcessFinalGold run.
	 */
	private int hadSavedSigsDriver = 0;
	private int hadSavedSigsDriver2 = 0;
	private int hadSavedConsolidatedPassenger = 0;
	private int hadSavedConsolidatedDriver = 0;
	private int hadSavedSigsPassenger = 0;
	private int hadSavedSigsPassenger2 = 0;
	
	/**
	 * Passed as the second argument of RapidProcessFinalGold.
	 */
	int arrayLength = maxLength - audioBufferLength;
	/**
	 * Upper bound of the per-sample scan; envelope probes also stop at numArray - 1.
	 */
	int numArray = 0;

	/**
	 * A positive entry marks a signal at that sample index; entries below 5000 are cleared instead
	 * of processed.
	 */
	double[] signals = null;
	/**
	 * Per-sample direction: 1 selects driver frequencies and arrays, -1 passenger ones; other
	 * values still run the blanking passes but store nothing.
	 */
	double[] signalDirection = null;
	/**
	 * Zeroed together with rProcess1Data in every blanking step.
	 */
	double[] sma = null;
	
	int passCount = 0;
	int driverCount = 0;
	double[] passengerArray = new double[50];
	double[] driverArray = new double[50];
	/**
	 * Per slot, Safe holds the hiThreshold 30 sample start, Safe2 the midThreshold 30 sample one,
	 * Safe3 midThreshold 15, Safe4 loThreshold 30 and Safe5 loThreshold 10. The slot index is
	 * passCount or driverCount, so 50 signals per direction fit.
	 */
	double[] passengerArraySafe = new double[50];
	double[] driverArraySafe = new double[50];
	double[] passengerArraySafe2 = new double[50];
	double[] driverArraySafe2 = new double[50];
	double[] passengerArraySafe3 = new double[50];
	double[] driverArraySafe3 = new double[50];
	double[] passengerArraySafe4 = new double[50];
	double[] driverArraySafe4 = new double[50];
	double[] passengerArraySafe5 = new double[50];
	double[] driverArraySafe5 = new double[50];
	

	/**
	 * Sample counts and sums of rProcess1Data over the 400 sample threshold window, added once per
	 * signal in its direction.
	 */
	int dCount = 0;
	int pCount = 0;
	double driverArea = 0;
	double passArea = 0;

	/**
	 * Receives audioBufferLength raw samples ending just before each probe position, right before
	 * the frequency values are read.
	 */
	private double[] audioBuffer;
	private short[] rawLargeAudioBuffer;
	/**
	 * Working copy that the blanking passes zero and the window scans read; refreshed from
	 * rProcess2Data before the middle and low passes.
	 */
	double[] rProcess1Data;
	double[] rProcess2Data;
	double[] rProcess3Data;
	/**
	 * Only the first five entries of each are cleared and they are not allocated here, so each
	 * must already exist with at least five entries.
	 */
	private int[] savedSigsDriverCount;
	private int[] savedSigsDriverCount2;
	private int[] savedSigsPassengerCount;
	private int[] savedSigsPassengerCount2;
	
	
	/**
	 * The savedSigs count arrays are written before the try block, so a missing one ends the call
	 * with an exception; later failures are logged instead.
	 */
	public double[] ProcessFinalGold(int l, int n, int incr){
		double[] retVal = new double[3];
		hadSavedSigsDriver = 0;
		hadSavedSigsPassenger = 0;
		hadSavedSigsDriver2 = 0;
		hadSavedSigsPassenger2 = 0;
		hadSavedConsolidatedDriver = 0;
		hadSavedConsolidatedPassenger = 0;
		// Only driverArray is checked, but all twelve result arrays are recreated together.
		if(driverArray == null){
			driverArray = new double[50];
			driverArraySafe = new double[50];
			passengerArray = new double[50];
			passengerArraySafe = new double[50];
			driverArraySafe2 = new double[50];
			passengerArraySafe2 = new double[50];
			driverArraySafe3 = new double[50];
			passengerArraySafe3 = new double[50];
			driverArraySafe4 = new double[50];
			passengerArraySafe4 = new double[50];
			driverArraySafe5 = new double[50];
			passengerArraySafe5 = new double[50];
		}
		
		for(int i =0;i<50;i++){
			if(i < 5){
				savedSigsDriverCount[i]=0;
				savedSigsPassengerCount[i]=0;
				savedSigsDriverCount2[i]=0;
				savedSigsPassengerCount2[i]=0;
			}
			driverArray[i] = 0;
			driverArraySafe[i] = 0;
			driverArraySafe2[i] = 0;
			driverArraySafe3[i] = 0;
			driverArraySafe4[i] = 0;
			driverArraySafe5[i] = 0;
			passengerArray[i] = 0;
			passengerArraySafe[i] = 0;
			passengerArraySafe2[i] = 0;
			passengerArraySafe3[i] = 0;
			passengerArraySafe4[i] = 0;
			passengerArraySafe5[i] = 0;
		}
		driverCount = 0;
		passCount = 0;
		driverArea = 0;
		passArea = 0;
		dCount =0;
		pCount = 0;
        int x = 0;
        int envelope_end = 0;
        double max_peak = 0.0;
		
		try{
			
			// An exception here, or anywhere outside the per-signal handler, is logged and skips
			// the remaining signals.
			RapidProcessFinalGold(100, arrayLength,0,1);
			for(int i =0; i<numArray;i++){
				// Per-signal guard: a failure such as a 51st signal in one direction overrunning
				// its slot arrays is logged and the scan moves to the next index.
				try{
					if (signals[i]> 0){
						// Needs i above 7000 because the search starts 4500 samples back, at x = i
						// - 4500. It steps by 50 toward i, which gives up to 90 probes. max_peak
						// and envelope_end are reset for each signal searched.
						if(i > 7000){ // look for the end of the envelope before this signal
		                    max_peak = 0.0;
		                    envelope_end = 0;
		                    x = i - 4500;
		                    boolean found = false;
		                    double sig;
		                    double previous_sig = -1;
		                    // Example: for i = 10000, x = 5500 and probes run at 5500, 5550, ...,
		                    // 9950; the first 60, below 8500, only measure max_peak.
		                    for (int j = x; j < i +0; j+=50) {
		                        if (j >= numArray - 1 || found) break;
		                        if (j < 0) j = 0;

		                        try {
			                        // interpret prior audio
			                        int searchRegionEnd = j - audioBufferLength;
			                        // Copies samples j - 2048 to j - 1 into audioBuffer[0] to
			                        // audioBuffer[2047]; the copy stops early near numArray - 1.
			                        for (int k = j - audioBufferLength; k < audioBufferLength + searchRegionEnd && k < numArray - 1; k++)
			                            audioBuffer[k - searchRegionEnd] = rawLargeAudioBuffer[k];

			                        // Sum of three frequency values, each scaled by 100 and
			                        // rounded up, from the frequency set matching the signal's
			                        // direction.
			                        sig = 0;
			                        for (int g = 0; g < 3; g++) {
			                            sig += signalDirection[i] == 1 ? Math.ceil(getFrequencyValue(Policy.driverFrequencies[g]) * 100) : 0;
			                            sig += signalDirection[i] == -1 ? Math.ceil(getFrequencyValue(Policy.passengerFrequencies[g]) * 100) : 0;
			                        }

			                        // previous_sig is set from the first probe only, so every
			                        // delta below is measured against that first probe, not the
			                        // neighbouring one.
			                        if (previous_sig == -1)
			                            previous_sig = sig;

			                        if (j < x + 3000) // figure for max delta
			                        {
			                            double sampleDelta = sig - previous_sig;

			                            if (Math.abs(sampleDelta) > max_peak)
			                                max_peak = Math.abs(sampleDelta);
			                        } else // starts once we know the max delta
			                        {
			                            double sampleDelta = sig - previous_sig;
			                            // A rise of more than 50 above the largest delta seen in
			                            // the first 3000 samples ends the search; until then
			                            // envelope_end trails the probe by 25. Example: max_peak
			                            // 20 and a first probe of 300, so a probe reading 371
			                            // stops it.
			                            if (sampleDelta > max_peak + 50) {
			                                found = true;
			                            } else {
			                                envelope_end = j - 25;
			                            }
			                        }
		                        } catch (Exception searchError) {
		                            ExceptionTracker.log(searchError);
		                        }
		                    }
						}
						
						// Dropping signals before 5000 keeps every window below at a non-negative
						// index. For 5000 <= i <= 7000 the search above is skipped and
						// envelope_end keeps the previous signal's value.
						if(signals[i]>0 && i < 5000){
							signals[i] = 0;
						}
						
						if(signals[i]> 0){
							// finds amplitude thresholds from the audio 4000..3600 samples before the signal; fills dCount, driverArea, pCount, passArea
							int foundThreshold = 0;
							double loThreshold = 0;
							double midThreshold = 0;
							double hiThreshold = 0;
							// Raises k in steps of 0.00125, below 0.25, until no window sample has
							// magnitude between k and 1. Each threshold takes k whenever the
							// fraction is under its cutoff, so it ends as the last such k, or 0 if
							// none; when the loop stops on an empty count all three equal that k,
							// e.g. 0.005 if nothing exceeds 0.005.
							for(double k =0.00125;k<0.25 && foundThreshold ==0; k+= 0.00125){
								double count = 0;
								double inSigCount = 0;
								for(int h = i - 4000; h < i - 3600; h++){
									if(h < 0){
										h = 0;
									}
									if(Math.abs(rProcess1Data[h]) > k && Math.abs(rProcess1Data[h]) < 1){
										inSigCount ++;
									}
									count++;
									// accumulate total on first run
									if(k == 0.00125){
										if(signalDirection[i] == 1){
											dCount++;
											driverArea += rProcess1Data[h];
										}
										if(signalDirection[i] == -1){
											pCount++;
											passArea += rProcess1Data[h];
										}
									}
				
								}
								double percentSig = 0;
								if(count > 0){
									percentSig = inSigCount/count;
								}
								// if out of sig, stop
								if(inSigCount == 0 || count == 0){
									foundThreshold =1;
								}
								if(percentSig < 0.05 || inSigCount == 0){
									loThreshold = k;
								}
								if(percentSig < 0.1 || inSigCount == 0){
									midThreshold = k;
								}
								if(percentSig < 0.2 || inSigCount == 0){
									hiThreshold = k;
								}
							}
							boolean three = false;
							boolean four = false;
							boolean cutLow = false;
							int quietCount = 0;
							// Walks backwards from the signal over at most 3999 samples; reading f
							// - 1 stays in range because f > 0.
							for(int f = i; f > (i - 4000) && f > 0; f--){
								if(f < 0){
									f = 0;
								}
								// polarity of the previous sample (result not used)
								if(rProcess1Data[f] > 0){
									int prevSign = rProcess1Data[f-1] < 0 ? -1 : rProcess1Data[f-1] == 0 ? 0 : 1;
								}
								if(rProcess1Data[f] > 0){
									int prevSign = rProcess1Data[f-1] > 0 ? 1 : rProcess1Data[f-1] == 0 ? 0 : -1;
								}
								if(rProcess1Data[f] < 0){
									int prevSign = rProcess1Data[f-1] < 0 ? -1 : rProcess1Data[f-1] == 0 ? 0 : 1;
								}
				
								// noise filtering
								if(Math.abs(rProcess1Data[f])< hiThreshold){
									quietCount = quietCount + 1;
								} else{
									quietCount = 0;
								}
								// after more than 70 consecutive quiet samples, blank them and everything further back
								if(three == false && quietCount > 70){
									// Example: 71 quiet samples ending at f clear f to f + 69,
									// then the branch below clears every earlier f in the range.
									for(int e=f; e<f+70; e++){
										rProcess1Data[e] = 0.0;
										sma[e] = 0;
									}
									three = true;
								}
								if(three == true){
									rProcess1Data[f] = 0.0;
									sma[f] = 0;
				
								}
							}
				
							// clear everything from the end of the previous envelope back
							for(int f = envelope_end; f > (i - 4000) && f > 0; f--){
								if(f < 0){
									f = 0;
								}
								rProcess1Data[f] = 0;
								rProcess2Data[f] = 0;
								rProcess3Data[f] = 0;
								sma[f] = 0;
							}
							// earliest start of a 30 sample window that is mostly above hiThreshold
							int mem = 0;
							int mem4 = 0;
							int mem5 = 0;
							// Scanning downward and overwriting mem leaves the lowest qualifying
							// start; a window needs 22 of 30 samples above hiThreshold, since
							// 21/30 is exactly 0.70 and fails. mem stays 0 if none qualifies, and
							// windows read up to i + 29.
							for(int f = i; f > (i - 4000) && f > 0; f--){
								if(f < 0){
									f = 0;
								}
								mem5 = 0;
								mem4 = 0;
								for(int h = f; h < f + 30; h++){
									if(Math.abs(rProcess1Data[h]) > hiThreshold){
										mem5++;
									}
									mem4++;
								}
								if((double)mem5/mem4 > .70){
									mem = f;
								}
							}
							// ProcessTier2 receives the signal index and the hiThreshold start;
							// rProcess2Data is then copied over the range so the middle pass
							// starts from it.
							ProcessTier2(i, mem);
							for(int f = i; f > (i - 4000) && f > 0; f--){
								rProcess1Data[f] = rProcess2Data[f];
							}
							quietCount = 0;
							for(int f = i; f > i - 4000 && f > 0; f--){
								if(f < 0){
									f = 0;
								}
								// polarity of the previous sample (result not used)
								if(rProcess2Data[f] > 0){
									int prevSign = rProcess2Data[f-1] < 0 ? -1 : rProcess2Data[f-1] == 0 ? 0 : 1;
								}
								if(rProcess2Data[f] > 0){
									int prevSign = rProcess2Data[f-1] > 0 ? 1 : rProcess2Data[f-1] == 0 ? 0 : -1;
								}
								if(rProcess2Data[f] < 0){
									int prevSign = rProcess2Data[f-1] < 0 ? -1 : rProcess2Data[f-1] == 0 ? 0 : 1;
								}
				
								// noise filtering
								if(Math.abs(rProcess2Data[f])< midThreshold){
									quietCount = quietCount + 1;
								} else{
									quietCount = 0;
								}
								// after more than 70 consecutive quiet samples, blank them and everything further back
								if(four == false && quietCount > 70){
									for(int e=f; e<f+70; e++){
										rProcess1Data[e] = 0.0;
										sma[e] = 0;
									}
									four = true;
								}
								if(four == true){
									rProcess1Data[f] = 0.0;
									sma[f] = 0;
								}
							}
				
							// earliest start of a 30 sample window that is mostly above midThreshold
							int mem3s = 0;
							int count = 0;
							int fCount = 0;
						
							for(int f = i; f > i - 4000 && f > 0; f--){
								if(f < 0){
									f = 0;
								}
								count=0;
								fCount=0;
								for(int h = f; h < f + 30; h++){
				
									if(Math.abs(rProcess1Data[h]) > midThreshold){
										count++;
									}
									fCount++;
								}
								// Same 22 of 30 rule as mem, at midThreshold.
								if(count > 0 && fCount > 0 && (double)count/fCount >.70){
									mem3s = f;
								}
							}
							// earliest start of a 15 sample window that is mostly above midThreshold
							count =0;
							fCount = 0;
							int bottomRTemp2 = 0;
							int bottomRTemp = 0;
							int bottomR = 0;
							for(int f = i; f > i - 4000 && f > 0; f--){
								if(f < 0){
									f = 0;
								}
								count=0;
								fCount=0;
								for(int h = f; h < f + 15; h++){
					
									if(Math.abs(rProcess1Data[h]) > midThreshold){
										count++;
									}
									fCount++;
								}
								// A 15 sample window needs 11 of 15, since 10/15 is about 0.67.
								if(count > 0 && fCount > 0 && (double)count/fCount >0.70){
									bottomRTemp = f;
								}
							}
							// Restores rProcess1Data from rProcess2Data, undoing the midThreshold
							// blanking before the low pass.
							for(int f = i; f > i - 4000 && f > 0; f--){
								rProcess1Data[f] = rProcess2Data[f];
							}
							quietCount = 0;
							for(int f = i; f > i - 4000 && f > 0; f--){
								if(f < 0){
									f = 0;
								}
								// polarity of the previous sample (result not used)
								if(rProcess2Data[f] > 0){
									int prevSign = rProcess2Data[f-1] < 0 ? -1 : rProcess2Data[f-1] == 0 ? 0 : 1;
								}
								if(rProcess2Data[f] > 0){
									int prevSign = rProcess2Data[f-1] > 0 ? 1 : rProcess2Data[f-1] == 0 ? 0 : -1;
								}
								if(rProcess2Data[f] < 0){
									int prevSign = rProcess2Data[f-1] < 0 ? -1 : rProcess2Data[f-1] == 0 ? 0 : 1;
								}
				
								// noise filtering
								if(Math.abs(rProcess2Data[f])< loThreshold){
									quietCount = quietCount + 1;
								} else{
									quietCount = 0;
								}
								// after more than 70 consecutive quiet samples, blank them and everything further back
								if(cutLow == false && quietCount > 70){
									for(int e=f; e<f+70; e++){
										rProcess1Data[e] = 0.0;
										sma[e] = 0;
									}
									cutLow = true;
								}
								if(cutLow == true){
									rProcess1Data[f] = 0.0;
									sma[f] = 0;
								}
							}
			
							// earliest start of a 30 sample window that is mostly above loThreshold
							for(int f = i; f > i - 4000 && f > 0; f--){
								if(f < 0){
									f = 0;
								}
								count=0;
								fCount=0;
								for(int h = f; h < f + 30; h++){
					
									if(Math.abs(rProcess1Data[h]) > loThreshold){
										count++;
									}
									fCount++;
								}
								// Same 22 of 30 rule at loThreshold; the last qualifying f, the
								// lowest, becomes bottomRTemp2.
								if(fCount > 0 && (double)count/fCount >0.70){
									// compare each sample with the first one of the window (result not used)
									for(int h = f; h < f + 30; h++){
										int relativeToStart = rProcess1Data[h] > rProcess1Data[f] ? 1 : rProcess1Data[h] == rProcess1Data[f] ? 0 : -1;
									}
									bottomRTemp2 = f;
								}
							}
			
							// earliest start of a 10 sample window that is mostly above loThreshold
							for(int f = i; f > i - 4000 && f > 0; f--){
								if(f < 0){
									f = 0;
								}
								count=0;
								fCount=0;
								int bottomRCount = 0;
								int bottomRtotal = 0;
								for(int h = f; h < f + 10; h++){
					
									if(Math.abs(rProcess1Data[h]) > loThreshold){
										bottomRCount++;
									}
									bottomRtotal++;
								}
								// A 10 sample window needs 8 of 10, since 7/10 equals 0.70 and
								// fails.
								if(bottomRtotal > 0 && ((double)bottomRCount/bottomRtotal) > .70){
									bottomR = f;
								}
							}
			
							// Direction picks which slot arrays receive the five starts; only that
							// direction's counter advances.
							if(signalDirection[i] == -1){ // passenger
								passengerArraySafe[passCount] = mem;
								passengerArraySafe2[passCount] = mem3s;
								passengerArraySafe3[passCount] = bottomRTemp;
								passengerArraySafe4[passCount] = bottomRTemp2;
								passengerArraySafe5[passCount] = bottomR;
								passCount++;
								try{
									// Logs only at debug level 4 or above; a logging failure is
									// recorded without losing the stored values.
									if(Policy.debugDriveID >= 4){
										GeneralInfo.log(String.format(Locale.US,"Passenger Sig: %d S2: %d S3: %d S4: %d S5: %d",
												mem, mem3s, bottomRTemp, bottomRTemp2, bottomR));
									}
								}catch(Exception logError){
									ExceptionTracker.log(logError);
								}
							}
				
							if(signalDirection[i] == 1){ // driver
				
								driverArraySafe[driverCount] = mem;
								driverArraySafe2[driverCount] = mem3s;
								driverArraySafe3[driverCount] = bottomRTemp;
								driverArraySafe4[driverCount] = bottomRTemp2;
								driverArraySafe5[driverCount] = bottomR;
								driverCount++;
								try{
									if(Policy.debugDriveID >= 4){
										GeneralInfo.log(String.format(Locale.US,"Driver Sig: %d S2: %d S3: %d S4: %d S5: %d",
												mem, mem3s, bottomRTemp, bottomRTemp2, bottomR));
									}
								}catch(Exception logError){
									ExceptionTracker.log(logError);
								}
							}
			
			
						}
					}
				}catch(Exception amue){
					// don't stop write loop
					ExceptionTracker.log(amue);
				}
		
			}
		}catch(Exception en){
			ExceptionTracker.log(en);
		}
		return retVal;
	}

}
