package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.Locale;

/**
 * Holds the audio buffers, Goertzel measurement and threshold-crossing detection used to tell
 * driver from passenger, using the frequencies in Policy.
 */
class BlockDriveIDThread extends Thread {

    int sampleRate = 44100;
    int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    int hasAudioChannel1 = 0;
    int hasAudioChannel2 = 0;

    private int audioBufferLength = 2048;
    private int audioPlayLength = 2300;


    private int audioOffLength = 59500;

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

    private int alg1Driver = 0;
    private int alg1Pass = 0;

    private int hadSavedSigsDriver = 0;
    private int hadSavedSigsDriver2 = 0;

    private int hadSavedConsolidatedPassenger = 0;
    private int hadSavedConsolidatedDriver = 0;

    private int hadSavedSigsPassenger = 0;
    private int hadSavedSigsPassenger2 = 0;

    int bufferSize = 0;

    int printLog = 0;

    volatile AudioRecord audioRecord = null;

    int historyIndex = 0;

    private volatile boolean historyFull = false;
    private volatile boolean threadShouldRun = true;
    volatile boolean driverActive = true;
    volatile int exitDriveID = 0;
    volatile boolean lastAnswer = true;
    volatile int nAnswersInARow = 0;
    volatile boolean acquiredSignal = false;

    /**
     * 2300 * 2 + 59500 = 64100 samples; arrayLength = 64100 - 2048 = 62052.
     */
    int maxLength = audioPlayLength * 2 + audioOffLength;
    int arrayLength = maxLength - audioBufferLength;
    int numArray = 0;

    private double[] audioBuffer;
    private short[] rawLargeAudioBuffer;
    private short[] rawAudioBuffer2;
    private short[] rawLargeAudioBuffer2;

    private short[] rawAudioBuffer3;
    private short[] rawLargeAudioBuffer3;
    private double[] historyF1;

    static volatile int pendingOptionalDriveID = 1;

    volatile long lastDriverTime = 0;
    volatile long lastPassTime = 0;

    double[] rProcess1Data;
    double[] rProcess2Data;
    double[] rProcess3Data;
    double[] rProcessSavedData;

    volatile boolean acquired = false;

    volatile long hasDataTime = 0;

    static volatile boolean truedriver = false;

    static volatile long lastConnTime = 0;

    static volatile boolean hasHadData = false;

    static double audiodbavg;

    volatile int driverTime = 0;
    volatile int passengerTime = 0;



    /**
     * Slots 0-2 hold the peaks for Policy.driverFrequencies[0..2] and slots 3-5 those for
     * Policy.passengerFrequencies[0..2]. ExitDriveID logs them and resets them to 0.
     */
    double[] maxAmplitude = new double[6];

    class MovingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action throws here, and the exception is caught and logged.
                if (intent.getAction().equals(ACTION_START_MOVING)) {
                    // A MovingThread is started only while runningMovingThread is false.
                    if (!runningMovingThread) {
                        Thread thread = new MovingThread();
                        thread.start();
                    }
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }

    static final String ACTION_START_MOVING = "and.dev.cell.START_MOVING";
    MovingReceiver mMovingReceiver = new MovingReceiver();

    double[] signals = null;
    double[] signalDirection = null;
    volatile int savedNumberSignals = 0;

    CellService service;

    double[] sma = null;

    int negativeCount = 0;
    int negativeCount2 = 0;
    int negativeCount3 = 0;
    int negativeCount4 = 0;
    int negativeCount5 = 0;
    int negativeCount6 = 0;
    int negativeCount7 = 0;
    int negativeCount8 = 0;
    int negativeCount9 = 0;
    int negativeCount10 = 0;
    int negativeCount11 = 0;
    int negativeCount12 = 0;

    int negative2Count = 0;
    int negative2Count2 = 0;
    int negative2Count3 = 0;
    int negative2Count4 = 0;
    int negative2Count5 = 0;
    int negative2Count6 = 0;
    int negative2Count7 = 0;
    int negative2Count8 = 0;
    int negative2Count9 = 0;
    int negative2Count10 = 0;
    int negative2Count11 = 0;
    int negative2Count12 = 0;

    double[] hpresult = null;
    double[] resultd = null;

    int processGold3Count = 0;
    int rpLoops = 0;

    int passCount = 0;
    int driverCount = 0;

    private double[] consolidatedData;
    private double[] consolidatedData2;
    private double[] consolidatedData3;
    private double[] consolidatedData4;

    private double[][] savedSigsDriver;
    private int[] savedSigsDriverCount;

    private double[][] savedSigsDriver2;
    private int[] savedSigsDriverCount2;

    private double[] consolidatedSigsPassenger;
    private double[] consolidatedSigsDriver;

    private double[][] savedSigsPassenger;
    private int[] savedSigsPassengerCount;

    private double[][] savedSigsPassenger2;
    private int[] savedSigsPassengerCount2;

    double[] passengerArray = new double[50];
    double[] driverArray = new double[50];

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

    int dCount = 0;
    int pCount = 0;

    double driverArea = 0;
    double passArea = 0;

    volatile boolean mainDriverMode = false;
    volatile boolean mainDriverAcquired = false;

    int did_recheckCounter = 0;
    double did_recheckSum = 0.0;

    int did_activeRecheck = 0;
    int did_activeLock = 0;
    double did_activeLockTime = 0.0;

    int did_totalCounter = 0;
    double did_totalSum = 0.0;

    int did_recentCounter = 0;
    double did_recentSum = 0.0;

    int text1 = 0;
    int text2 = 0;
    int text3 = 0;
    int text4 = 0;
    int text5 = 0;
    int text6 = 0;
    int text7 = 0;
    int text8 = 0;
    int text9 = 0;
    int text10 = 0;

    boolean override = false;

    boolean runningMovingThread = false;

    public BlockDriveIDThread(CellService cellService) {

        try {
            service = cellService;
            driverTime = 0;
            passengerTime = 0;

            audioBuffer = new double[audioBufferLength];
            rawLargeAudioBuffer = new short[audioPlayLength * 2 + audioOffLength];
            rawAudioBuffer2 = new short[audioBufferLength];
            rawLargeAudioBuffer2 = new short[audioPlayLength * 2 + audioOffLength];
            rawAudioBuffer3 = new short[audioBufferLength];
            rawLargeAudioBuffer3 = new short[audioPlayLength * 2 + audioOffLength];
            historyF1 = new double[50];
            rProcess1Data = new double[audioPlayLength * 2 + audioOffLength];
            rProcess2Data = new double[audioPlayLength * 2 + audioOffLength];
            rProcess3Data = new double[audioPlayLength * 2 + audioOffLength];
            rProcessSavedData = new double[audioPlayLength * 2 + audioOffLength];


            sma = new double[arrayLength];

            consolidatedData = new double[64500];
            consolidatedData2 = new double[64500];
            consolidatedData3 = new double[64500];
            consolidatedData4 = new double[64500];

            savedSigsDriver = new double[5][1000];
            savedSigsDriverCount = new int[5];

            savedSigsDriver2 = new double[5][1000];
            savedSigsDriverCount2 = new int[5];

            consolidatedSigsPassenger = new double[5];
            consolidatedSigsDriver = new double[5];

            savedSigsPassenger = new double[5][1000];
            savedSigsPassengerCount = new int[5];

            savedSigsPassenger2 = new double[5][1000];
            savedSigsPassengerCount2 = new int[5];

            mainDriverMode = false;
            mainDriverAcquired = false;

            // These statics are shared by every instance, so constructing a new thread resets them
            // for all readers.
            hasHadData = false;
            truedriver = false;

            lastDriverTime = 0;
            lastPassTime = 0;

            // lastConnTime and hasDataTime start as wall-clock milliseconds at construction.
            lastConnTime = new Date().getTime();

            acquired = false;

            hasDataTime = new Date().getTime();

            GeneralInfo.log("Starting Audio " + "Passenger Frequencies: " + Policy.passengerFrequencies[0] + " " + Policy.passengerFrequencies[1] + " " + Policy.passengerFrequencies[2] + " Driver: " + Policy.driverFrequencies[0] + " " + Policy.driverFrequencies[1] + " " + Policy.driverFrequencies[2]);

            // Registered for the lifetime of this instance; ExitDriveID is where it is
            // unregistered.
            LocalBroadcastManager.getInstance(service.getApplicationContext()).registerReceiver(mMovingReceiver, new IntentFilter(ACTION_START_MOVING));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public boolean isDriver() {
        return driverActive;
    }

    public boolean hasSignal() {
        return acquiredSignal;
    }

    public void ExitDriveID()
    {
        try {
            GeneralInfo.log("Trip End DriveID: " + driverTime + " Passenger: " + passengerTime + " Amplitude: " + maxAmplitude[0] + " " + maxAmplitude[1] + " " + maxAmplitude[2] + " " + maxAmplitude[3] + " " + maxAmplitude[4] + " " + maxAmplitude[5]);
            maxAmplitude[0] = 0;
            maxAmplitude[1] = 0;
            maxAmplitude[2] = 0;
            maxAmplitude[3] = 0;
            maxAmplitude[4] = 0;
            maxAmplitude[5] = 0;
            driverTime = 0;
            passengerTime = 0;
        } catch (Exception e) {
            ExceptionTracker.log(e);
            // If logging or reset fails, the statistics are skipped, exitDriveID stays 0 and the
            // receiver stays registered.
            return;
        }
        // Double division: a zero counter gives NaN or Infinity instead of throwing.
        double final_did_total = did_totalSum / (double) did_totalCounter;
        double final_did_recent = did_recentSum / (double) did_recentCounter;

        try {
            GeneralInfo.log(String.format(Locale.US, "td1Driver: %d td1Pass: %d", td1Driver, td1Pass));
            GeneralInfo.log(String.format(Locale.US, "td2Driver: %d td2Pass: %d", td2Driver, td2Pass));
            GeneralInfo.log(String.format(Locale.US, "td3Driver: %d td3Pass: %d", td3Driver, td3Pass));
            GeneralInfo.log(String.format(Locale.US, "td4Driver: %d td4Pass: %d", td4Driver, td4Pass));
            GeneralInfo.log(String.format(Locale.US, "td5Driver: %d td5Pass: %d", td5Driver, td5Pass));

            GeneralInfo.log(String.format(Locale.US, "Trip Recent: %f total: %f Count: %d %d", final_did_recent, final_did_total, did_recentCounter, did_totalCounter));
            // Set before unregistering, so a failed unregister still leaves the exit flag raised.
            exitDriveID = 1;
            LocalBroadcastManager.getInstance(service.getApplicationContext()).unregisterReceiver(mMovingReceiver);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }


    //--------------------------------------------------- PROCESSING METHODS


    /**
     * Implementation of the Goertzel algorithm, useful for calculating individual
     * terms of a discrete Fourier transform.
     *
     * <p>
     * <code> k = (int) (0.5 + ((N * freq) / Fs) <br>
     *       w = (2 * PI / N) * k <br>
     *       cosine = cos(w) <br>
     *       sine = sin(w) <br>
     *       coeff = 2 * cosine <br></code>
     * </p>
     *
     * <p>
     * <code> Q0 = coeff * Q1 - Q2 + sample <br>
     *       Q2 = Q1 <br>
     *       Q1 = Q0 <br></code>
     * </p>
     *
     * <p>
     * <code> real = (Q1 - Q2 * cosine) <br>
     *       imag = (Q2 * sine) <br></code>
     * </p>
     *
     * <p>
     * <code> magnitude_2 = real*real + image*image <br>
     *       magnitude = sqrt(magnitude_2) </code>
     * </p>
     *
     * @param N      The number of samples.
     * @param freq   The frequency.
     * @param Fs     The sample rate.
     * @param sample The array of audio data. Must be at least N in length.
     * @return The magnitude for the requested frequency.
     */

    public double goertzel_mag(int N, int freq, int Fs, double[] sample) {
        double coeff;
        double Q1 = 0;
        double Q2 = 0;
        double sine;
        double cosine;
        double sampleCurrent;

        double magnitude;
        double real;
        double imag;
        double magnitude_2;
        double q0;

        // Dividing by N / 2 makes a pure sine of amplitude A, centred on bin k, come out with a
        // magnitude of about A.
        double scalingFactor = N / 2.0;

        int k;
        double omega;

        // Rounds to the nearest DFT bin. Example: N = 2048, Fs = 44100, freq = 1000 gives 1000 *
        // 2048 / 44100 = 46.44, so k = 46. Bins are 44100 / 2048 ≈ 21.5 Hz apart.
        k = (int) (0.5 + (((double) freq * N) / Fs));
        omega = k * (2 * Math.PI) / N;
        sine = Math.sin(omega);
        cosine = Math.cos(omega);
        coeff = 2 * cosine;

        for (int i = 0; i < N; i++) {
            sampleCurrent = sample[i];
            q0 = coeff * Q1 - Q2 + sampleCurrent;
            Q2 = Q1;
            Q1 = q0;
        }
        real = (Q1 - Q2 * cosine) / scalingFactor;
        imag = (Q2 * sine) / scalingFactor;

        magnitude_2 = real * real + imag * imag;
        magnitude = Math.sqrt(magnitude_2);

        // Side effect: keeps the peak magnitude seen for each configured frequency in
        // maxAmplitude. If a driver and a passenger frequency are equal, both slots are updated.
        if (freq == Policy.driverFrequencies[0]) {
            if (magnitude > maxAmplitude[0]) {
                maxAmplitude[0] = magnitude;
            }
        }
        if (freq == Policy.driverFrequencies[1]) {
            if (magnitude > maxAmplitude[1]) {
                maxAmplitude[1] = magnitude;
            }
        }
        if (freq == Policy.driverFrequencies[2]) {
            if (magnitude > maxAmplitude[2]) {
                maxAmplitude[2] = magnitude;
            }
        }
        if (freq == Policy.passengerFrequencies[0]) {
            if (magnitude > maxAmplitude[3]) {
                maxAmplitude[3] = magnitude;
            }
        }
        if (freq == Policy.passengerFrequencies[1]) {
            if (magnitude > maxAmplitude[4]) {
                maxAmplitude[4] = magnitude;
            }
        }
        if (freq == Policy.passengerFrequencies[2]) {
            if (magnitude > maxAmplitude[5]) {
                maxAmplitude[5] = magnitude;
            }
        }


        return magnitude;
    }

    public double getFrequencyValue(int freq) {
        // Uses only the first audioBufferLength (2048) samples of audioBuffer at sampleRate.
        return goertzel_mag(audioBufferLength, freq, sampleRate, audioBuffer);
    }

    /**
     * Mean of data[index - Len .. index - 1]. Requires index >= Len, or the array index goes out
     * of range; Len = 0 yields NaN.
     */
    public double SMA(double[] data, int index, int Len) {
        double sum = 0;
        for (int i = index - Len; i < index; i++) {
            sum += data[i];
        }
        return sum / (double) Len;
    }

    /**
     * Population standard deviation over the window that ends just before index, dividing by Len.
     * A negative start is clamped to 0, so the sum then covers data[0..index) but is still divided
     * by Len.
     */
    public double STD(double[] data, int index, int Len) {
        double sum = 0;
        int start = index - Len;
        for (int i = start; i < index; i++) {
            if (i < 0) {
                i = 0;
            }
            sum += data[i];
        }
        double mean = sum / (double) Len;
        double median = 0;
        sum = 0;
        for (int i = start; i < index; i++) {
            if (i < 0) {
                i = 0;
            }
            median = data[i] - mean;
            sum += (median * median);
        }
        sum /= (double) Len;
        return Math.sqrt(sum);
    }

    /**
     * Divides only the first numArray - 1 entries, leaving the last one unchanged. MAX = 0 gives
     * Infinity or NaN, not an exception.
     */
    public void ProcessNormalizeEfficient(double MAX, double[] data) {
        try {
            for (int i = 0; i < numArray - 1; i++) {
                data[i] = data[i] / MAX;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Largest absolute value in data[startPt .. numArray - jump); returns 0 when that range is
     * empty.
     */
    public double GetMaxSingleBypass(double[] data, int startPt, int jump) {
        double max = 0;
        try {
            for (int i = startPt; i < numArray - jump; i++) {
                if (Math.abs(data[i]) > max) {
                    max = Math.abs(data[i]);
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return max;
    }

    /**
     * Marks onsets and ends of threshold crossings in signals and returns how many signals were
     * completed. The signals and signalDirection arrays are sized from numArray on the first call
     * and reused afterwards.
     */
    public int GetRapidSignalsFinalGold(double[] data, double threshold) {
        try {
            if (signals == null) {
                signals = new double[numArray + 5];
            }
            if (signalDirection == null) {
                signalDirection = new double[numArray + 5];
            }
            for (int i = 0; i < numArray + 5; i++) {
                signals[i] = 0;
                signalDirection[i] = 0;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        int numSignals = 0;
        int lastCoast = 0;
        boolean signal = false;
        try {
            // Starting at 100 keeps data[i - 1] in range and skips the first 100 samples.
            for (int i = 100; i < numArray; i++) {
                try {
                    // Onset test: a rising crossing of threshold, at least 4000 samples after the
                    // last onset. That onset may have been accepted, or only recorded because it
                    // fell within the first 4000 samples.
                    if (data[i - 1] < threshold && data[i] > threshold && i - lastCoast > 4000) {
                        // A new onset while the previous signal is still open discards the earlier
                        // onset mark, so an unclosed signal is never counted.
                        if (signal == true) {
                            signal = false;
                            signals[lastCoast] = 0;
                        }
                        int countIn = 0;
                        // Confirms the onset: more than 80 of the next 200 samples must be above
                        // threshold. Near the end of data, fewer than 200 are checked.
                        for (int in = i; in < numArray && in < i + 200; in++) { // same direction
                            if (data[in] > threshold) {
                                countIn++;
                            }
                        }
                        if (countIn > 80) { // same direction
                            // Onsets at i <= 4000 are never marked or counted, but they still move
                            // lastCoast, so they block new onsets for another 4000 samples.
                            if (i > 4000) {
                                lastCoast = i;
                                signals[i] = 1;
                                signal = true;
                            } else {
                                lastCoast = i;
                            }
                        }
                    }
                    // Closing test: once a signal is open, it ends at the first sample below
                    // threshold whose next 200 samples hold fewer than 20 above threshold. If it
                    // ends under 1600 samples after its onset, it counts as noise, its onset mark
                    // is cleared, and lastCoast returns to 0 so the 4000-sample gap stops
                    // blocking. Otherwise it is counted and its end is marked at i.
                    if (data[i] < threshold) {
                        if (signal == true) {
                            int countInAfterSameDiff = 0;
                            for (int in = i; in < numArray && in < i + 200; in++) {
                                if (data[in] > threshold) {
                                    countInAfterSameDiff++;
                                }
                            }
                            if (countInAfterSameDiff < 20) {
                                if (i - lastCoast < 1600) {
                                    // Noise Removed
                                    signals[lastCoast] = 0;
                                    // Now allow signals right away
                                    lastCoast = 0;
                                } else {
                                    numSignals++;
                                    signals[i] = 1;
                                }
                                signal = false;

                            }
                        }
                    }

                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        // Published through a volatile field so other threads can read the latest count.
        savedNumberSignals = numSignals;
        return numSignals;
    }
}
