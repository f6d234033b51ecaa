/*
 * Finds the points in a block of recorded audio where driver or passenger tone energy peaks, and
 * marks each one with a direction. RapidProcessFinalGold drives the work. It copies raw short
 * samples into working arrays, fills sma with a sliding STD through ProcessSTDEfficient and
 * normalizes it. It then picks candidate signals at falling thresholds and scores windows by
 * copying raw samples into audioBuffer before each getFrequencyValue query. From the best window
 * it steps down and then up the buffer in strides of 11343 entries, resetting and re-marking
 * signals and signalDirection and rescaling sma, rProcess2Data and rProcess3Data in ±4500-entry
 * windows. The high-pass methods are a separate in-place filter path that shares only its cached
 * hpresult array.
 */
package and.dev.cell;

class BlockDriveIDThread extends Thread {

    /**
     * sma is allocated once with arrayLength entries. Entries up to precision are zeroed, and
     * computation stops before numArray-1, so the result depends on numArray set by the caller.
     * Exceptions are logged and swallowed, which can leave sma partly filled.
     */
    public void ProcessSTDEfficient(int precision, double data[]) {
        if (sma == null)
            sma = new double[arrayLength];
        try {
            for (int x = 0; x <= precision; x++) {
                sma[x] = 0.0;
            }
            // Each index from precision+1 onward gets STD(data, x, precision); for precision 60,
            // as RapidProcessFinalGold passes, the first computed entry is sma[61].
            for (int x = precision + 1; x < numArray - 1; x++) {
                sma[x] = STD(data, x, precision);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Used only by highPassEfficient to turn the cutoff frequency in Hz into a per-sample angle.
     */
    int sampleRate = 44100;

    /**
     * Second-order recursive high-pass in direct form I, with every coefficient divided by a0 at
     * each step. The input must hold at least two samples, and hpresult is sized from the first
     * call's input length.
     */
    public void highPassEfficient(double in[], double freq, double Q) {
        if (hpresult == null)
            hpresult = new double[in.length];
        // With freq 17000 and Q 0.70711: omega ≈ 2.422 rad, cs ≈ -0.752, sn ≈ 0.659, alpha ≈
        // 0.466, so b0 = b2 ≈ 0.124 and b1 ≈ -0.248.
        double omega = 2 * Math.PI * freq / sampleRate;
        double sn = Math.sin(omega);
        double cs = Math.cos(omega);
        double alpha = sn / (2 * Q);
        double b0 = (1 + cs) / 2;
        double b1 = -(1 + cs);
        double b2 = (1 + cs) / 2;
        double a0 = 1 + alpha;
        double a1 = -2 * cs;
        double a2 = 1 - alpha;
        // The recursion needs two earlier outputs, so the first two samples pass through
        // unfiltered.
        hpresult[0] = in[0];
        hpresult[1] = in[1];
        for (int x = 2; x < in.length; x++) {
            hpresult[x] = (in[x] * b0 / a0) + (in[x - 1] * b1 / a0)
                    + (in[x - 2] * b2 / a0) - (hpresult[x - 1] * a1 / a0)
                    - (hpresult[x - 2] * a2 / a0);
        }
        // Copying back makes the filter work in place, which is what lets ourHighPassEfficient
        // pass resultd and read the result from the same array.
        for (int x = 0; x < in.length; x++)
            in[x] = hpresult[x];
    }

    double[] resultd = null;

    public void ourHighPassEfficient(short[] audioBuffer) {
        if (resultd == null)
            resultd = new double[audioBuffer.length];
        // we convert from audio data to double data. Note same in and out
        // array.
        for (int x = 0; x < audioBuffer.length; x++)
            resultd[x] = (double) audioBuffer[x];
        // Eight passes of the same section with Q ≈ 1/√2 (a Butterworth section) give a much
        // steeper roll-off below 17 kHz than one pass.
        for (int x = 0; x < 8; x++)
            this.highPassEfficient(resultd, 17000, 0.70711d);
        // Java narrows double to short by first going to int (truncating toward zero, saturating)
        // and then keeping the low 16 bits, so filtered values outside the short range wrap.
        for (int x = 0; x < audioBuffer.length; x++)
            audioBuffer[x] = (short) resultd[x];
    }

    /**
     * Returns the sma field itself, not a copy, so callers share it with later runs. The shared
     * arrays must already be allocated large enough for recordCount/sampleSize entries, plus
     * numArray+5 for signals and signalDirection.
     */
    double[] RapidProcessFinalGold(int skipCount, int recordCount,
            int precision, int sampleSize) {
        processGold3Count = 0;
        rpLoops++;
        int i, j, k;
        numArray = 0;
        // The first ten raw samples are forced to zero before being copied, so they always read as
        // zero below.
        for (int x = 0; x < 10; x++)
            rawLargeAudioBuffer[x] = 0;
        // j counts down-sampled entries. For recordCount 10 and sampleSize 3, i takes 0, 3, 6 and
        // 9, so four entries are written and numArray ends at 4.
        for (i = 0, j = 0; i < recordCount; i += sampleSize, j++) {
            int thisTempVal = rawLargeAudioBuffer[i];

            consolidatedData[j] = 0;
            consolidatedData2[j] = 0;
            consolidatedData3[j] = 0;
            consolidatedData4[j] = 0;
            rProcess1Data[j] = rawLargeAudioBuffer[i];
            rProcess2Data[j] = rawLargeAudioBuffer[i];
            rProcess3Data[j] = 0.0;
            numArray++;
        }
        double maxCoding;
        int currCount;
        // rProcess3Data[i] is the largest absolute value among the up to 8 entries before i,
        // divided by how many were read. At i=0 the clamp makes exactly one read (of index 0), so
        // currCount is never zero; at i=3 it reads indices 0 to 2.
        for (i = 0; i < recordCount; i += sampleSize) {
            currCount = 0;
            maxCoding = 0;
            for (int x = i - 8; x < i; x++) {
                if (x < 0)
                    x = 0;
                double dx = Math.abs(rProcess2Data[x]);
                if (dx > maxCoding)
                    maxCoding = dx;
                currCount++;
            }
            rProcess3Data[i] = (double) (maxCoding / (double) currCount);
        }
        ProcessSTDEfficient(60, rProcess1Data);
        // The maximum from GetMaxSingleBypass is handed to ProcessNormalizeEfficient to scale sma
        // before thresholding.
        double xdmv = GetMaxSingleBypass(sma, 1200, 1200);
        ProcessNormalizeEfficient(xdmv, sma);
        // Thresholds 0.35, 0.25 and 0.15 are tried in turn, stopping as soon as at least 3 signals
        // are found.
        int tlr = GetRapidSignalsFinalGold(sma, 0.35);
        if (tlr < 3) {
            tlr = GetRapidSignalsFinalGold(sma, 0.25);
            if (tlr < 3) {
                tlr = GetRapidSignalsFinalGold(sma, 0.15);
            }
        }
        if (Policy.debugDriveID >= 4)
            GeneralInfo.log("Saved Number signals: " + savedNumberSignals);
        // tmax holds the best window score and iTmax its position (window start + 500) across
        // every candidate signal.
        double tmax = 0;
        int iTmax = 0;

        // Find the window with the strongest driver or passenger frequencies
        // around each signal.
        for (j = 0; j < numArray; j++) {
            double testDMV = sma[j];
            if (signals[j] > 0) {
                // Window starts go from j-2000 to below j+2000 in steps of 100 and stay below
                // numArray-500. For a signal at j=5000 they are 3000, 3100, …, 6900.
                for (int x = j - 2000; x < this.numArray - 500
                        && x < j + 2000; x = x + 100) {
                    if (x < 0)
                        x = 0;
                    // Each window copies up to audioBufferLength (2048) raw samples, cut short
                    // near the end of the data.
                    for (int z = x; z < this.audioBufferLength + x
                            && z < this.numArray - 1; z++) {
                        audioBuffer[z - x] = this.rawLargeAudioBuffer[z];
                    }

                    double sumDRV = 0, sumPAS = 0;
                    // just the normal sums
                    for (int y = 0; y < 3; y++) {

                        int p;
                        p = Policy.driverFrequencies[y];
                        double value = this.getFrequencyValue(p);
                        // Scores are whole percentages: a value of 0.423 adds 43, so each side's
                        // sum covers its three configured frequencies.
                        sumDRV += Math.ceil(value * 100D);
                        sumPAS += Math.ceil(getFrequencyValue(Policy.passengerFrequencies[y]) * 100D);
                    }
                    // Strict comparisons keep the earlier window on ties, and the passenger sum
                    // must beat the already-updated tmax.
                    if (sumDRV > tmax) {
                        tmax = sumDRV;
                        iTmax = x + 500;
                    }
                    if (sumPAS > tmax) {
                        tmax = sumPAS;
                        iTmax = x + 500;
                    }
                }
            }
        }
        // Normalize around the strongest window and mark its direction.
        {
            // Maximums over ±4500 entries around iTmax become the scale factors for normalizing
            // that region.
            double iTmaxSTD = sma[iTmax];
            int x;
            double maxSTD = 0, maxRaw = 0, max3 = 0;
            for (x = iTmax - 4500; x < this.numArray && x < iTmax + 4500; x++) {
                if (x < 0)
                    x = 0;
                double tSTD = sma[x];
                if (tSTD > maxSTD)
                    maxSTD = tSTD;
                double tRaw = rProcess2Data[x];
                if (tRaw > maxRaw)
                    maxRaw = tRaw;
                double t3 = rProcess3Data[x];
                if (t3 > max3)
                    max3 = t3;
            }

            // Every candidate mark from GetRapidSignalsFinalGold is cleared here, so only marks
            // set by the walks below remain.
            for (k = 0; k < this.numArray + 5; k++) {
                signals[k] = 0;
                signalDirection[k] = 0;
            }
            double invMSTD = (double) 1 / maxSTD;
            if (maxSTD != 0) {
                double invMRAW = (double) 1 / maxRaw;
                double invM3 = (double) 1 / max3;
                // Subtracting 500 undoes the offset stored in iTmax, so audioBuffer is reloaded
                // with the winning window unless the start was clamped at 0.
                x = iTmax - 500;

                if (x < 0)
                    x = 0;
                for (int z = x; z < this.audioBufferLength + x
                        && z < this.numArray - 1; z++) {
                    audioBuffer[z - x] = this.rawLargeAudioBuffer[z];
                }

                // This scoring takes the single strongest frequency per side instead of the sum. A
                // score above 50 means a value above 0.5.
                double max_sum_driver = 0, maxPassenger = 0;
                for (int y = 0; y < 3; y++) {
                    int p = Policy.driverFrequencies[y];
                    double value = this.getFrequencyValue(p);
                    double s = Math.ceil(value * 100D);
                    if (s > max_sum_driver)
                        max_sum_driver = s;
                    value = this.getFrequencyValue(Policy.passengerFrequencies[y]);
                    s = Math.ceil(value * 100D);
                    if (s > maxPassenger)
                        maxPassenger = s;
                }
                // 1 marks driver and -1 passenger; a tie goes to passenger.
                int dir = (max_sum_driver > maxPassenger) ? 1 : -1;
                if (max_sum_driver > 50 || maxPassenger > 50) {
                    processGold3Count++;
                    signals[iTmax] = 1;
                    signalDirection[iTmax] = dir;
                }
                // Scaling by the inverse maximum makes the largest value in the region 1.0; a
                // maxSTD of 4 gives a factor of 0.25.
                x = iTmax - 4500;
                for (; x < iTmax + 4500 && x < this.numArray - 1; x++) {
                    if (x < 0)
                        x = 0;
                    sma[x] = sma[x] * invMSTD;
                    rProcess2Data[x] = rProcess2Data[x] * invMRAW;
                    rProcess3Data[x] = rProcess3Data[x] * invM3;
                }
            }
        }

        // Work down the buffer from the strongest window
        {
            int loop = 0; // failsafe
            // The next search centre is always 11343 entries below the last chosen iTmax. For
            // iTmax 30000, i is 18657 and windows start from 16657.
            for (i = iTmax - 11343; i > 0 && loop < 100; i = iTmax - 11343) {
                loop++;
                // If no window scores above zero, iTmax stays 0, the next i is -11343 and the walk
                // ends.
                tmax = 0;
                iTmax = 0;
                if (i < 0)
                    i = 0;
                for (int x = i - 2000; x < this.numArray - 500 && x < i + 2000; x = x + 100) {
                    if (x < 0)
                        x = 0;
                    for (int z = x; z < this.audioBufferLength + x
                            && z < this.numArray - 1; z++) {
                        audioBuffer[z - x] = this.rawLargeAudioBuffer[z];
                    }

                    double sumDRV = 0, sumPAS = 0;
                    // just the normal sums
                    for (int y = 0; y < 3; y++) {
                        int p = Policy.driverFrequencies[y];
                        double value = this.getFrequencyValue(p);
                        double s = Math.ceil(value * 100D);
                        sumDRV += s;
                        value = this.getFrequencyValue(Policy.passengerFrequencies[y]);
                        s = Math.ceil(value * 100D);
                        sumPAS += s;
                    }
                    if (sumDRV > tmax) {
                        tmax = sumDRV;
                        iTmax = x + 500;
                    }
                    if (sumPAS > tmax) {
                        tmax = sumPAS;
                        iTmax = x + 500;
                    }

                }
                // Normalize around the strongest window and mark its
                // direction.
                {
                    int x;
                    double maxSTD = 0, maxRaw = 0, max3 = 0, t3 = 0;
                    int iMaxSTD = 0;
                    // j keeps the unclamped region start for the rescale loop that runs after the
                    // try.
                    j = iTmax - 4500;
                    for (x = iTmax - 4500; x < this.numArray
                            && x < iTmax + 4500; x++) {
                        if (x < 0)
                            x = 0;
                        double tSTD = sma[x];
                        if (tSTD > maxSTD) {
                            maxSTD = tSTD;
                            iMaxSTD = x;
                        }
                        double tRaw = rProcess2Data[x];
                        if (tRaw > maxRaw) {
                            maxRaw = tRaw;
                        }
                        t3 = rProcess3Data[x];
                        if (t3 > max3) {
                            max3 = t3;
                        }
                    }

                    double invMSTD = (double) 1 / maxSTD;
                    double invMRAW = (double) 1 / maxRaw;
                    double invM3 = (double) 1 / max3;
                    int x2 = iTmax - 500;

                    if (x2 < 0)
                        x2 = 0;
                    // If copying or scoring throws, the next step starts from the strongest STD
                    // index in the region, and this region is not rescaled.
                    try {
                        for (int z = x2; z < this.audioBufferLength + x2
                                && z < this.numArray - 1; z++) {
                            audioBuffer[z - x2] = this.rawLargeAudioBuffer[z];
                        }

                        double max_sum_driver = 0, maxPassenger = 0;
                        for (int y = 0; y < 3; y++) {

                            int p;
                            p = Policy.driverFrequencies[y];
                            double value = this.getFrequencyValue(p);
                            double s = Math.ceil(value * 100D);
                            if (s > max_sum_driver)
                                max_sum_driver = s;
                            value = this
                                    .getFrequencyValue(Policy.passengerFrequencies[y]);
                            s = Math.ceil(value * 100D);
                            if (s > maxPassenger)
                                maxPassenger = s;
                        }
                        int dir = (max_sum_driver > maxPassenger) ? 1 : -1;
                        if (max_sum_driver > 50 || maxPassenger > 50) {
                            processGold3Count++;
                            signals[iTmax] = 1;
                            signalDirection[iTmax] = dir;
                        }
                    } catch (Exception e) {
                        // continue from the strongest STD point instead
                        iTmax = iMaxSTD;
                        ExceptionTracker.log(e);
                        continue;
                    }
                    try {
                        for (x = j; x < iTmax + 4500
                                && x < this.numArray - 1; x++) {
                            if (x < 0)
                                x = 0;
                            sma[x] = sma[x]
                                    * invMSTD;
                            rProcess2Data[x] = rProcess2Data[x] * invMRAW;
                            rProcess3Data[x] = rProcess3Data[x] * invM3;
                        }
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            }
            // The counter is capped at 100; more than 50 steps is logged.
            if (loop > 50)
                GeneralInfo.log("Loop failure High number " + loop);
        }
        // Work up the buffer from the strongest window
        {
            int loop = 0; // failsafe
            // Mirrors the downward walk, stepping 11343 entries above each chosen iTmax while
            // staying below numArray-1, with the same 100-step cap.
            for (i = iTmax + 11343; i < this.numArray - 1
                    && loop < 100; i = iTmax + 11343) {
                loop++;
                tmax = 0;
                iTmax = 0;

                for (int x = i - 2000; x < this.numArray - 500 && x < i + 2000; x = x + 100) {
                    if (x < 0)
                        x = 0;

                    for (int z = x; z < this.audioBufferLength + x
                            && z < this.numArray - 1; z++) {
                        audioBuffer[z - x] = this.rawLargeAudioBuffer[z];
                    }

                    double sumDRV = 0, sumPAS = 0;
                    // just the normal sums
                    for (int y = 0; y < 3; y++) {
                        int p = Policy.driverFrequencies[y];
                        double value = this.getFrequencyValue(p);
                        double s = Math.ceil(value * 100D);
                        sumDRV += s;
                        value = this.getFrequencyValue(Policy.passengerFrequencies[y]);
                        s = Math.ceil(value * 100D);
                        sumPAS += s;
                    }
                    if (sumDRV > tmax) {
                        tmax = sumDRV;
                        iTmax = x + 500;
                    }
                    if (sumPAS > tmax) {
                        tmax = sumPAS;
                        iTmax = x + 500;
                    }

                }
                // Normalize around the strongest window and mark its
                // direction.
                {
                    int x;
                    double maxSTD = 0, maxRaw = 0, max3 = 0, t3 = 0;
                    int iMaxSTD = 0;
                    // j is the lower edge of the region rescaled after the scan.
                    j = iTmax - 4500;
                    // This scan runs downward from iTmax+4500 and pulls an index at or above numArray
                    // back to numArray-1. It stops before index 0.
                    for (x = iTmax + 4500; x > iTmax - 4500 && x > 0; x--) {
                        if (x >= this.numArray)
                            x = this.numArray - 1;
                        double tSTD = sma[x];
                        if (tSTD > maxSTD) {
                            maxSTD = tSTD;
                            iMaxSTD = x;
                        }
                        double tRaw = rProcess2Data[x];
                        if (tRaw > maxRaw) {
                            maxRaw = tRaw;
                        }
                        t3 = rProcess3Data[x];
                        if (t3 > max3) {
                            max3 = t3;
                        }
                    }

                    double invMSTD = (double) 1 / maxSTD;
                    double invMRAW = (double) 1 / maxRaw;
                    double invM3 = (double) 1 / max3;
                    int x2 = iTmax - 500;

                    if (x2 < 0)
                        x2 = 0;
                    // On failure the walk resumes from the strongest STD index found in the
                    // downward scan above, skipping the rescale.
                    try {
                        for (int z = x2; z < this.audioBufferLength + x2
                                && z < this.numArray - 1; z++) {
                            audioBuffer[z - x2] = this.rawLargeAudioBuffer[z];
                        }

                        double max_sum_driver = 0, maxPassenger = 0;
                        for (int y = 0; y < 3; y++) {
                            int p;
                            p = Policy.driverFrequencies[y];
                            double value = this.getFrequencyValue(p);
                            double s = Math.ceil(value * 100D);
                            if (s > max_sum_driver)
                                max_sum_driver = s;
                            value = this
                                    .getFrequencyValue(Policy.passengerFrequencies[y]);
                            s = Math.ceil(value * 100D);
                            if (s > maxPassenger)
                                maxPassenger = s;
                        }
                        int dir = (max_sum_driver > maxPassenger) ? 1 : -1;
                        if (max_sum_driver > 50 || maxPassenger > 50) {
                            processGold3Count++;
                            signals[iTmax] = 1;
                            signalDirection[iTmax] = dir;
                        }
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                        // continue from the strongest STD point instead
                        iTmax = iMaxSTD;
                        continue;
                    }
                    try {
                        // The rescale runs upward from j, clamped to 0, and stops at numArray-1 or
                        // iTmax+4500.
                        for (x = j; x < iTmax + 4500
                                && x < this.numArray - 1; x++) {
                            if (x < 0)
                                x = 0;
                            sma[x] = sma[x]
                                    * invMSTD;
                            rProcess2Data[x] = rProcess2Data[x] * invMRAW;
                            rProcess3Data[x] = rProcess3Data[x] * invM3;
                        }
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            }
            if (loop > 50)
                GeneralInfo.log("Loop failure High number " + loop);

        }
        // The normalized rProcess2Data values are copied at every sampleSize-th index into
        // rProcess1Data and rProcessSavedData.
        for (k = 0; k < recordCount; k += sampleSize) {
            rProcess1Data[k] = rProcess2Data[k];
            rProcessSavedData[k] = rProcess2Data[k];
        }

        return sma;
    }

    /**
     * Cached output for highPassEfficient, allocated on first use.
     */
    double[] hpresult = null;

    /**
     * Scratch window of raw samples, refilled before each group of getFrequencyValue calls.
     */
    private double[] audioBuffer;

    /**
     * Window length used both for copying into audioBuffer and for sizing arrayLength.
     */
    private int audioBufferLength = 2048;

    /**
     * sma is allocated with this many entries on first use.
     */
    int arrayLength = maxLength - audioBufferLength;

    private short[] rawLargeAudioBuffer;
    double[] rProcess1Data, rProcess2Data, rProcess3Data, rProcessSavedData;

    private double[] consolidatedData, consolidatedData2, consolidatedData3,
            consolidatedData4;

    /**
     * Count of down-sampled entries from the last RapidProcessFinalGold run; it bounds nearly
     * every loop over the shared arrays.
     */
    int numArray = 0;

    /**
     * A nonzero entry marks a signal position; signalDirection holds 1 for driver or -1 for
     * passenger at the same index.
     */
    double[] signals = null;
    double[] signalDirection = null;
    /**
     * Only read for debug logging in this code.
     */
    volatile int savedNumberSignals = 0;

    double[] sma = null;

    /**
     * Number of positions marked in the current run; reset at the start of each
     * RapidProcessFinalGold call.
     */
    int processGold3Count = 0;
    /**
     * Counts RapidProcessFinalGold calls and is never reset here.
     */
    int rpLoops = 0;
}
