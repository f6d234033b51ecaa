/*
 * Finds saved driver and passenger signal positions in neighbouring bands that lie 22681 to 22691
 * apart, then measures the timing of the chosen positions. ProcessTier31 reads the per-band arrays
 * and counts. It writes the chosen positions into driverArraySafe and passengerArraySafe, with
 * driverCount and passCount as their lengths. It zeroes a count when consolidatedData exceeds 0.7
 * within 150 samples below a checked position. GetTimeDiff uses the same two counts as the lengths
 * of the arrays passed to it. It marks those positions in signals and signalDirection, measures
 * the gaps between consecutive marks, and returns the average passenger gap minus the average
 * driver gap. The band arrays, counts, consolidatedData and signals must be populated before
 * either method runs.
 */
package and.dev.cell;

class BlockDriveIDThread extends Thread
{
	/**
	 * Number of saved driver bands. ProcessTier31 pairs bands 0 and 1 when it is 2, tries triples
	 * and then pairs when it is 3 or more, and finds nothing for 0 or 1.
	 */
	private int hadSavedSigsDriver = 0;
	private int hadSavedSigsPassenger = 0;
	/**
	 * Number of positions GetTimeDiff clears and scans. signals and signalDirection need at least
	 * numArray + 5 elements because the clearing loop runs that far.
	 */
	int numArray = 0;
	double[] signals= null;
	double[] signalDirection= null;
	/**
	 * ProcessTier31 leaves these at 0, 2 or 3, and GetTimeDiff reads them as the array lengths.
	 */
	int passCount = 0; // array counter
	int driverCount =0; // array counter
	/**
	 * Hold the latest chosen match; only the first 2 or 3 slots are written here.
	 */
	double[] passengerArraySafe = new double[50];
	double[] driverArraySafe = new double[50];

	private double[] consolidatedData;
	/**
	 * Indexed [band][i]. The matching count array gives how many values each band holds.
	 */
	private double[][] savedSigsDriver;
	private int[] savedSigsDriverCount;
	private double[][] savedSigsPassenger;
	private int[] savedSigsPassengerCount;

	
// Matches saved signals of neighbouring bands that lie 22681 to 22691 samples apart
// and keeps the first match found for driver and passenger.
void ProcessTier31 ()
{
	// look for matching signals in driver 
	
	boolean driverAlreadyHasMatch = false;
	// Limits each band scan to its newest 999 entries, and the continue checks also skip any index
	// of 1000 or more. With a count of 1200 only indexes 999 down to 201 are compared; with a
	// count of 50, indexes 49 down to 1. Index 0 is never compared because the loops stop at index
	// > 0.
	int Templimit = 1000;
	
    if (hadSavedSigsDriver == 2)
    {
    	for (int i=savedSigsDriverCount[0]-1; i>0; i--)
    	{
    		if ( i <= savedSigsDriverCount[0] - Templimit) 
    			{
    			break;
    			}

    		for (int j=savedSigsDriverCount[1]-1; j>0; j--)
	    		{
    			if (j <= savedSigsDriverCount[1] - Templimit) 
    				{
    				break;
    				}
    		
	    		if (i >= Templimit || j >= Templimit) continue;
	    		if (i < 0 || j < 0) continue;
	    		
	        	double dist = Math.abs(savedSigsDriver[0][i] - savedSigsDriver[1][j] );

	        	// The first pair found, scanning from the highest indexes down, is kept; later
	        	// pairs are ignored, but the loops still run to the end. Example: 30000 in band 0
	        	// and 7315 in band 1 differ by 22685 and match.
	        	if ( dist >= 22681 && dist <=22691)
	        	{
	        		if (driverAlreadyHasMatch == false)
	        		{     		
	        			driverAlreadyHasMatch = true;
		        		driverCount = 0;
		        		driverArraySafe[driverCount++] = savedSigsDriver[0][i];
		        		driverArraySafe[driverCount++] = savedSigsDriver[1][j];
	        		}
	        	}
    		}
    	}
    }

    else if (hadSavedSigsDriver >= 3)
    {
    	for (int i=savedSigsDriverCount[0]-1; i>0; i--)
    	{
    		if ( i <= savedSigsDriverCount[0] - Templimit) 
    		{
    			break;
    		}

    		for (int j=savedSigsDriverCount[1]-1; j>0; j--)
    		{
    			if ( j <= savedSigsDriverCount[1] - Templimit) 
    			{
    				break;
    			}

    			for (int k=savedSigsDriverCount[2]-1; k>0; k--)
    			{
    				if (k <= savedSigsDriverCount[2] - Templimit) break;

    				if (i >= Templimit || j >= Templimit || k >= Templimit) continue;
    				if (i < 0 || j < 0 || k < 0) continue;

    				double dist = savedSigsDriver[0][i] - savedSigsDriver[1][j] ;
    				double dist2 = savedSigsDriver[1][j] - savedSigsDriver[2][k]  ;

    				// A triple needs both neighbouring gaps in the window; the gap between bands 0
    				// and 2 is not checked.
    				if (Math.abs(dist) >= 22681 && Math.abs(dist) <= 22691 
    						&& Math.abs(dist2) >= 22681 && Math.abs(dist2) <= 22691 )
    				{
    					if (driverAlreadyHasMatch == false)
    					{     		
    						driverAlreadyHasMatch = true;
    						driverCount = 0;
    						driverArraySafe[driverCount++] = savedSigsDriver[0][i];
    						driverArraySafe[driverCount++] = savedSigsDriver[1][j];
    						driverArraySafe[driverCount++] = savedSigsDriver[2][k];
    					}
    				}  
    			}  
    		} 
    	}
    }
	
	if (!driverAlreadyHasMatch)
	{
		// Clearing the count here means a run with no match, including one with fewer than two
		// bands, leaves driverCount at 0 rather than at a value from an earlier call.
		driverCount = 0; // reset array counter
    	if (hadSavedSigsDriver >= 3)
        {
        	// check other band too
        	for (int i=savedSigsDriverCount[0]-1; i>0; i--)
        	{
        		if ( i <= savedSigsDriverCount[0] - Templimit) break;

        		for (int j=savedSigsDriverCount[1]-1; j>0; j--)
        		{
        			if (j <= savedSigsDriverCount[1] - Templimit) break;
        			if (i >= Templimit || j >= Templimit) continue;
            		if (i < 0 || j < 0) continue;
            		
        			double dist = Math.abs(savedSigsDriver[0][i] - savedSigsDriver[1][j] );

    	        	if ( dist >= 22681 && dist <=22691)
    	        	{
    	        		if (driverAlreadyHasMatch == false)
    	        		{     		
    	        			driverAlreadyHasMatch = true;
    		        		driverCount = 0;
    		        		driverArraySafe[driverCount++] = savedSigsDriver[0][i];
    		        		driverArraySafe[driverCount++] = savedSigsDriver[1][j];
    	        		}
    	        	}
        		}
        	}
        	
        	// here try using second and third bands of signals
 
        	if (driverAlreadyHasMatch == false)
        	{   
        	// Only tried when bands 0 and 1 gave no pair, so a band 0-1 pair is preferred over a
        	// band 1-2 pair.
        	for (int i=savedSigsDriverCount[1]-1; i>0; i--)
        	{
        		if ( i <= savedSigsDriverCount[1] - Templimit) break;

        		for (int j=savedSigsDriverCount[2]-1; j>0; j--)
        		{
        			if (j <= savedSigsDriverCount[2] - Templimit) break;
        			if (i >= Templimit || j >= Templimit) continue;
            		if (i < 0 || j < 0) continue;
	        	
        			double dist = savedSigsDriver[1][i] - savedSigsDriver[2][j];

    	        	if ( Math.abs(dist) >= 22681 && Math.abs(dist) <=22691 )
    	        	{
    	        		if (driverAlreadyHasMatch == false)
    	        		{     		
    	        			driverAlreadyHasMatch  = true;
    		        		driverCount = 0;
    		        		driverArraySafe[driverCount++] = savedSigsDriver[1][i];
    		        		driverArraySafe[driverCount++] = savedSigsDriver[2][j];
    	        		}
    	        	}
    			}  
    		} // for i  
        	} 
        } 
	} 

	// passenger signal stuff
	boolean passAlreadyHasMatch = false;
    // Passenger matching repeats the driver steps with the passenger bands, counts and fields.
    if (hadSavedSigsPassenger == 2)
    {
    	for (int i=savedSigsPassengerCount[0]-1; i>0; i--)
    	{
    		if (i <= savedSigsPassengerCount[0] - Templimit) break;
    		for (int j=savedSigsPassengerCount[1]-1; j>0; j--)
	    	{
    			if (j <= savedSigsPassengerCount[1] - Templimit) break;
    			
    			if (i >= Templimit || j >= Templimit) continue;
        		if (i < 0 || j < 0) continue;
	    		
	        	double dist = Math.abs(savedSigsPassenger[0][i] - savedSigsPassenger[1][j] );

	        	if ( dist >= 22681 && dist <=22691)
	        	{
	        		if (passAlreadyHasMatch==false)
	        		{     		
	        			passAlreadyHasMatch = true;
		        		passCount = 0;
		        		passengerArraySafe[passCount++] = savedSigsPassenger[0][i];
		        		passengerArraySafe[passCount++] = savedSigsPassenger[1][j];
	        		}
	        	}
	    	}  
	    } 
    }
    
    else if (hadSavedSigsPassenger >= 3)
    {
    	for (int i=savedSigsPassengerCount[0]-1; i>0; i--)
    	{
    		if ( i <= savedSigsPassengerCount[0] - Templimit) break;
	    	for (int j=savedSigsPassengerCount[1]-1; j>0; j--)
	    	{
	    		if ( j <= savedSigsPassengerCount[1] - Templimit) break;
		    	for (int k=savedSigsPassengerCount[2]-1; k>0; k--)
		    	{
		    		if ( k <= savedSigsPassengerCount[2] - Templimit) break;

		    		if (i >= Templimit || j >= Templimit || k >= Templimit) continue;
		    		if (i < 0 || j < 0 || k < 0) continue;
		    		
		    		double dist = (savedSigsPassenger[0][i]) - savedSigsPassenger[1][j] ;
		    		double dist2 = (savedSigsPassenger[1][j]) - savedSigsPassenger[2][k]  ;

		    		if (Math.abs(dist) >= 22681 && Math.abs(dist) <= 22691 
		    		 && Math.abs(dist2) >= 22681 && Math.abs(dist2) <= 22691 )
		    		{
		    			if (passAlreadyHasMatch ==false)
		    			{     		
		    				passAlreadyHasMatch = true;
			        		passCount = 0;
			        		passengerArraySafe[passCount++] = savedSigsPassenger[0][i];
			        		passengerArraySafe[passCount++] = savedSigsPassenger[1][j];
			        		passengerArraySafe[passCount++] = savedSigsPassenger[2][k];
		    			}
		    		}
		    	}  
	    	}  
    	} 
    }
	
	if (!passAlreadyHasMatch)
	{
		passCount = 0; // reset array counter
    	if (hadSavedSigsPassenger >= 3)
        {
        	// check other band too
        	for (int i=savedSigsPassengerCount[0]-1; i>0; i--)
        	{
        		if (i <= savedSigsPassengerCount[0] - Templimit) break;
        		
		    	for (int j=savedSigsPassengerCount[1]-1; j>0; j--)
		    	{
		    		if (j <= savedSigsPassengerCount[1] - Templimit) break;

	        		if (i >= Templimit || j >= Templimit) continue;
	        		if (i < 0 || j < 0) continue;

	        		double dist = Math.abs(savedSigsPassenger[0][i ] - savedSigsPassenger[1][j ] );

		        	if ( dist >= 22681 && dist <=22691)
		        	{
		        		if (passAlreadyHasMatch==false)
		        		{     		
		        			passAlreadyHasMatch = true;
			        		passCount = 0;
			        		passengerArraySafe[passCount++] = savedSigsPassenger[0][i];
			        		passengerArraySafe[passCount++] = savedSigsPassenger[1][j];
		        		}
		        	}
		    	}
        	}
        	
	        	if (passAlreadyHasMatch == false)
	        	{
	        	for (int i=savedSigsPassengerCount[1]-1; i>0; i--)
	        	{
	        		if (i <= savedSigsPassengerCount[1] - Templimit) break;
	        		
		        	for (int j=savedSigsPassengerCount[2]-1; j>0; j--)
		        	{
		        		if (j <= savedSigsPassengerCount[2] - Templimit) break;
		        			if (j >= Templimit || i >= Templimit) continue;
		            		if (j < 0 || i < 0) continue;
		        		
		        			double dist = savedSigsPassenger[1][i] - savedSigsPassenger[2][j];

		        			if ( Math .abs(dist) >= 22681 && Math .abs(dist) <=22691 )
		        			{
		        				if (passAlreadyHasMatch==false)
		        				{     		
		        					passAlreadyHasMatch  = true;
		        					passCount = 0;
		        					passengerArraySafe[passCount++] = savedSigsPassenger[1][i];
		        					passengerArraySafe[passCount++] = savedSigsPassenger[2][j];
		        				}
		        			}
		        	}  
	        	} 
	        	}
		} 
    } 

	// drop the driver match if strong data lies up to 150 samples before a matched signal
	{
		for (int x=0; x<driverCount; x++)
		{
			for (int y=(int)(driverArraySafe[x]); y>=0; y--)
			{
				// Checks the 151 positions from the signal down to 150 below it, stopping at 0,
				// and reads no position at 64450 or above. A signal at 5000 checks
				// consolidatedData[4850] to [5000].
				if (y < driverArraySafe[x] - 150)
				{
					break;
				}
				
				if (y < 64450 && y>=0 && (double)(this.consolidatedData[y]) > .7)
				{
					// Setting the count to 0 discards the whole match and also ends the outer
					// loop, so the remaining matched signals are not checked.
					driverCount = 0;
				}
			}
		}
	}
	
	// same check for the passenger match
	{
		for (int x=0; x<passCount; x++)
		{
			for (int y=(int)(passengerArraySafe[x]); y>=0; y--)
			{
				if (y < passengerArraySafe[x] - 150)
				{
					break;
				}
				
				if (y < 64450 && y>=0 && (double)(consolidatedData[y]) > .7)
				{
					passCount = 0;
				}
			}
		}
	}
    
}

// Marks the matched signals and returns the difference between the average passenger
// and driver signal spacing.
public double GetTimeDiff(double[] driver, double[] passenger, int alldata, int locationIdx, int beaconIdx, int isBetweenSets) 
	{
	
		// Clears marks left by an earlier call before the new ones are written.
		for (int i=0; i<numArray + 5; i++) {signals[i] = 0; signalDirection[i] = 0;}
		
		// Uses the passCount and driverCount fields as lengths, not the length of the arrays
		// passed in. Positions beyond the end of signals are skipped.
		for (int i=0; i<passCount; i++)
		{
			if (passenger [i] < signals.length)
			{
				signals[(int)(passenger [i])] = 1;
				signalDirection[(int)(passenger [i])] = -1;
			}
		}
		// Driver marks are written after passenger marks, so a position present in both ends up as
		// a driver signal.
		for (int i=0; i<driverCount; i++)
		{
			if (driver[i] < signals.length)
			{
				signals[(int)(driver[i])] = 1;
				signalDirection[(int)(driver[i])] = 1;
			}
		}
	
		double[] driverVals = new double[50];
		double[] passengerVals = new double[50];
		double sumDriver = 0;
		double sumPassenger = 0;
		double totalDriver = 0;
		double totalPassenger = 0;
		double avgPassenger = 0;
		double avgDriver = 0;
		int pass = 0;
		int driv = 0;
		int lastCapture = 0;
		int lastCaptureDriver = 0;
		int lastCapturePassenger = 0;
		
		// numArray, not signals.length, bounds the scan, so marks at numArray or beyond are set
		// but never counted.
		for (int j=0; j<numArray; j++)
		{
			{
				try
				{
					// Each gap is measured from the previous mark of either kind and credited to
					// the kind of the current mark; only gaps strictly between 10000 and 12500
					// count. Example: driver at 1000, passenger at 12350 and driver at 23700 give
					// one passenger gap and one driver gap of 11350 each.
					if (signals[j]==1 && signalDirection[j]==1) 					// ***Start of Driver Signal****
					{
						// A lastCapture of 0 means nothing has been marked yet, so a mark at
						// position 0 never starts a gap.
						if (lastCapture!=0)
						{
							double diff = j - lastCapture;
							if (diff > 10000 && diff < 12500) 
							{
								sumDriver = sumDriver + diff;
								totalDriver = totalDriver + 1;
								driverVals[driv] = diff;
								driv++;
							}
						}
						lastCapture = (int)(j);
						lastCaptureDriver = (int)(j);
					}
				
					if (signals[j]==1 && signalDirection[j] ==-1) 
					{								
						if (lastCapture!=0)
						{
							double diff = j - lastCapture;
							if (diff > 10000 && diff < 12500) 
							{
								sumPassenger = sumPassenger + diff;
					        	totalPassenger = totalPassenger + 1;
					        	passengerVals[pass] = diff;
					        	pass++;
							}
						}

						lastCapture = (int)(j);
						lastCapturePassenger = (int)(j);	
					}
				}
				catch (Exception e)
				{
					// An exception at one position is logged and the scan continues with the next
					// position.
					ExceptionTracker.log(e);
				}
			}
		}

		// If a side has no qualifying gaps, the 0/0 division gives NaN, and diff is then NaN as
		// well.
		avgPassenger = sumPassenger/totalPassenger;	// Average Passenger Spread
		avgDriver = sumDriver/totalDriver;			// Average Driver Spread
		double diff = avgPassenger - avgDriver;		// Difference between average passenger and driver spread
		
		double sdDriver = 0;
		double sdPassenger = 0;
		
		sumDriver = 0;
		for (int i=0; i<driv; i++)
		{	// check if driver sync just happened
			sumDriver = sumDriver + driverVals[i];
			double absDiff = Math.abs((double)driverVals[i]-(double)11343);
	
			if (absDiff < 10) 	{}
		}
		
		// Recomputes the same driver average from the stored gaps, then takes the population
		// standard deviation, dividing by the count rather than count - 1.
		avgDriver = (sumDriver/(double)driv);
		
        for (int i=0; i<driv; i++)
        {
        	sdDriver = sdDriver + (driverVals[i] - avgDriver) * (driverVals[i] - avgDriver);
        }
        
		sdDriver = Math.sqrt( sdDriver / driv );
		
		sumPassenger = 0;
		for (int i=0; i<pass; i++)
		{	// check if passenger sync just happened
			sumPassenger = sumPassenger + passengerVals[i];
			double absDiff = Math.abs((double)passengerVals[i]-(double)11343);
			
			if (absDiff < 10) 	{}
		}
		
		avgPassenger = (sumPassenger/(double)pass);
		
        for (int i=0; i<pass; i++)
        {
        	sdPassenger = sdPassenger + (passengerVals[i] - avgPassenger) * (passengerVals[i] - avgPassenger);
        }
		
		sdPassenger = Math.sqrt( sdPassenger / pass );


		   // Replaces small negative differences with positive codes. A diff between -6 and 0
		   // becomes 1, and a negative diff smaller in size than the combined deviation (capped at
		   // 20) plus 5 becomes 2. Example: deviations summing to 3 and a diff of -7 give 7 < 8,
		   // so 2 is returned, while -30 is returned unchanged. NaN fails every comparison and
		   // passes through.
		   if (isBetweenSets == 1)
		   {
		    	if (diff > -6 && diff < 0) diff = 1;
		    	
		    	double temp = sdDriver+sdPassenger;				
		    	if (temp > 20) temp = 20;
		    	if (diff < 0 && Math.abs(diff) < temp+5) 
		    	{
		    	    diff = 2;
		    	}
		   	}

		
		return (diff); 
	}

}
