/*
 * Works out whether the phone is with the driver or a passenger. It records 64100-sample blocks of
 * microphone audio and looks for tones at the driver and passenger frequencies set in Policy.
 * DriveIDRecordThread fills one of two capture buffers and raises that channel's flag. run()
 * copies the ready buffer, high-pass filters it, finds tone onsets with RapidProcessFinalGold and
 * ProcessFinalGold, and may refine them with ProcessTier2, ProcessTier3 and ProcessTier31.
 * GetTimeDiff turns the spacing of those onsets into votes, which feed a history average, lock
 * counters and PerformDriveID, and PerformDriveID sets the static truedriver flag. A local
 * broadcast starts MovingThread, which calls doAudioPassenger to count time and to switch blocking
 * through CellService.
 */
package and.dev.cell;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.Locale;

/**
 * Four threads share this object. run() analyses captures, DriveIDRecordThread records them,
 * MovingReceiver starts MovingThread, and MovingThread updates the verdict while moving. They
 * coordinate only through fields of this object, mostly the volatile flags below. The only lock is
 * the start check in MovingThread.
 */
class BlockDriveIDThread extends Thread {

    /**
     * Capture format is 44100 samples per second, mono, 16-bit PCM. sampleRate is also Fs in
     * goertzel_mag and in highPassEfficient, so changing it moves every frequency bin and filter
     * coefficient.
     */
    int sampleRate = 44100;
    int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * These flags hand buffers from the recording thread to run(). The recorder sets a flag to 1
     * once its buffer holds maxLength samples. run() sets it back to 0 after analysing that
     * buffer, and only then may the recorder refill it.
     */
    volatile int hasAudioChannel1 = 0;
    volatile int hasAudioChannel2 = 0;

    /**
     * This is the length of each microphone read and of the Goertzel window. At 44100 Hz a
     * 2048-sample window lasts about 46 ms, and its frequency bins are 44100 / 2048, about 21.5
     * Hz, apart.
     */
    private int audioBufferLength = 2048;
    private int audioPlayLength = 2300;


    private int audioOffLength = 59500;

    /**
     * Each pair counts passes where timeDiff1 to timeDiff5 came out positive (Driver) or negative
     * (Pass). run() resets them at start and ExitDriveID logs them.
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
     * These count passes whose summed time differences were positive or negative. They are updated
     * only when Policy.debugDriveID is at least 4.
     */
    private int alg1Driver = 0;
    private int alg1Pass = 0;

    /**
     * These count how many driver signals ProcessTier2 has seen in the current pass. They index
     * the 5-row saved arrays, whose writes are guarded by checks against 5. ProcessFinalGold
     * resets them at the start of each pass.
     */
    private int hadSavedSigsDriver = 0;
    private int hadSavedSigsDriver2 = 0;

    /**
     * These count the steepest-onset positions stored in consolidatedSigsDriver and
     * consolidatedSigsPassenger during this pass. ProcessTier3 needs at least 2 on a side before
     * it refines that side.
     */
    private int hadSavedConsolidatedPassenger = 0;
    private int hadSavedConsolidatedDriver = 0;

    private int hadSavedSigsPassenger = 0;
    private int hadSavedSigsPassenger2 = 0;

    /**
     * This is the minimum AudioRecord buffer size for the capture format. run() sets it before
     * starting the recording thread, which passes it to every AudioRecord it creates.
     */
    int bufferSize = 0;

    int printLog = 0;

    volatile AudioRecord audioRecord = null;

    int historyIndex = 0;

    /**
     * Becomes true the first time historyIndex wraps back to 0.
     */
    private volatile boolean historyFull = false;
    private volatile boolean threadShouldRun = true;
    /**
     * Holds the verdict from the history average in run(), true meaning driver. It starts true,
     * and isDriver returns it.
     */
    volatile boolean driverActive = true;
    /**
     * Stays 0 while active. ExitDriveID sets it to 1, which ends the run() loop, both recording
     * loops, the lock loop and MovingThread.
     */
    volatile int exitDriveID = 0;
    /**
     * lastAnswer is the most recent history verdict (true is driver). nAnswersInARow counts how
     * many passes in a row gave that same verdict.
     */
    volatile boolean lastAnswer = true;
    volatile int nAnswersInARow = 0;
    /**
     * Becomes true once run() has produced a history verdict from a non-silent pass; hasSignal
     * returns it.
     */
    volatile boolean acquiredSignal = false;

    /**
     * With the values above, maxLength is 2300*2 + 59500 = 64100 samples, about 1.45 s at 44100
     * Hz. arrayLength is 64100 - 2048 = 62052. That is the recordCount passed to
     * RapidProcessFinalGold and the length of sma.
     */
    int maxLength = audioPlayLength * 2 + audioOffLength;
    int arrayLength = maxLength - audioBufferLength;
    /**
     * Holds the number of samples RapidProcessFinalGold copied in the current pass. Nearly every
     * later loop is bounded by it, so that method must run first in each pass.
     */
    int numArray = 0;

    /**
     * audioBuffer is the 2048-sample window that getFrequencyValue analyses. rawLargeAudioBuffer
     * is the filtered working copy of the capture. The ...2 and ...3 arrays are the read chunks
     * and full capture buffers owned by channels 1 and 2.
     */
    private double[] audioBuffer;
    private short[] rawLargeAudioBuffer;
    private short[] rawAudioBuffer2;
    private short[] rawLargeAudioBuffer2;

    private short[] rawAudioBuffer3;
    private short[] rawLargeAudioBuffer3;
    /**
     * Ring of per-pass vote sums, each between -5 and 5. It has 50 slots and run() indexes it
     * modulo Policy.historyLength, so that length must not exceed 50.
     */
    private double[] historyF1;

    /**
     * While this is 1 and Policy.getPassengerModeOptIn() is 1, the recorder waits, holding
     * truedriver true, and run() polls every 500 ms.
     */
    static volatile int pendingOptionalDriveID = 1;

    /**
     * Wall-clock milliseconds of the last driver and passenger decisions made in PerformDriveID; 0
     * means no decision yet.
     */
    volatile long lastDriverTime = 0;
    volatile long lastPassTime = 0;

    /**
     * rProcess1Data and rProcess2Data start as raw copies of the capture and are later rescaled.
     * rProcess3Data holds a short peak envelope. rProcessSavedData keeps the rescaled copy for
     * ProcessTier2, because ProcessFinalGold zeroes ranges of the other three.
     */
    double[] rProcess1Data;
    double[] rProcess2Data;
    double[] rProcess3Data;
    double[] rProcessSavedData;

    /**
     * PerformDriveID sets this once it has handled data. doAudioPassenger counts driver and
     * passenger time only after that.
     */
    volatile boolean acquired = false;

    /**
     * Time of the last pass that produced a non-zero vote. doAudioPassenger defaults to driver
     * when this gets too old.
     */
    volatile long hasDataTime = 0;

    /**
     * This is the final driver verdict. PerformDriveID, doAudioPassenger and the recording
     * thread's lock handling all write it. Being static, it is shared by every instance, and the
     * constructor resets it.
     */
    static volatile boolean truedriver = false;

    /**
     * Set when an instance is constructed. The 15-second no-signal timeouts in PerformDriveID and
     * doAudioPassenger measure from it.
     */
    static volatile long lastConnTime = 0;

    static volatile boolean hasHadData = false;

    /**
     * Mean absolute sample value of the last capture, computed with integer division.
     */
    static double audiodbavg;

    /**
     * doAudioPassenger adds one unit per call, to driverTime or passengerTime. ExitDriveID logs
     * and clears both.
     */
    volatile int driverTime = 0;
    volatile int passengerTime = 0;



    /**
     * Running peak Goertzel magnitudes. Slots 0 to 2 are the driver frequencies and 3 to 5 the
     * passenger frequencies, in Policy order. ExitDriveID logs and clears them.
     */
    double[] maxAmplitude = new double[6];

    /**
     * Listens for ACTION_START_MOVING on the local broadcast manager and starts a MovingThread
     * when none is running.
     */
    class MovingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The runningMovingThread test here is only a quick check. MovingThread repeats it
                // under a lock, so duplicate starts exit at once.
                if (intent.getAction().equals(ACTION_START_MOVING)) {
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

    /**
     * The same string is used for the constructor's IntentFilter and for the check in
     * MovingReceiver, so senders must broadcast exactly this action.
     */
    static final String ACTION_START_MOVING = "and.dev.cell.START_MOVING";
    MovingReceiver mMovingReceiver = new MovingReceiver();

    /**
     * Per-sample marks sized numArray+5. signals holds 1 at a marked index, and signalDirection
     * holds +1 for driver or -1 for passenger there. RapidProcessFinalGold and GetTimeDiff each
     * clear and rewrite them.
     */
    double[] signals = null;
    double[] signalDirection = null;
    /**
     * Number of completed bursts from the last GetRapidSignalsFinalGold call; it is only logged.
     */
    volatile int savedNumberSignals = 0;

    /**
     * The owning service. It supplies the Context for broadcast registration, the permission
     * check, stats and the CellService intents.
     */
    CellService service;

    /**
     * Standard-deviation envelope of the capture. It is allocated with arrayLength entries,
     * normalised, and zeroed in places by ProcessFinalGold.
     */
    double[] sma = null;

    /**
     * Tallies of positive votes per measure; the negative2Count fields below hold the negative
     * ones. They only feed the status text passed to displayToLine.
     */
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

    /**
     * Scratch arrays for the filters. Each is allocated at the length of its first input and then
     * reused.
     */
    double[] hpresult = null;
    double[] resultd = null;

    /**
     * processGold3Count counts the windows confirmed in the latest RapidProcessFinalGold call.
     * rpLoops counts calls to that method.
     */
    int processGold3Count = 0;
    int rpLoops = 0;

    /**
     * Number of valid entries in passengerArraySafe* and driverArraySafe*. GetTimeDiff uses these
     * as lengths, and ProcessTier3 and ProcessTier31 reset them when they replace the entries.
     */
    int passCount = 0;
    int driverCount = 0;

    /**
     * Work arrays of 64500 entries for ProcessTier2: absolute samples, weighted onset ratio, drop
     * measure and plain ratio. RapidProcessFinalGold zeroes the first numArray entries of each
     * pass.
     */
    private double[] consolidatedData;
    private double[] consolidatedData2;
    private double[] consolidatedData3;
    private double[] consolidatedData4;

    /**
     * Up to 5 rows of turning-point positions, 1000 per row. Each row comes from one driver
     * signal, and the counts array holds each row's length.
     */
    private double[][] savedSigsDriver;
    private int[] savedSigsDriverCount;

    private double[][] savedSigsDriver2;
    private int[] savedSigsDriverCount2;

    /**
     * One steepest-onset position per signal, at most 5 per side.
     */
    private double[] consolidatedSigsPassenger;
    private double[] consolidatedSigsDriver;

    private double[][] savedSigsPassenger;
    private int[] savedSigsPassengerCount;

    private double[][] savedSigsPassenger2;
    private int[] savedSigsPassengerCount2;

    /**
     * Fifty-slot arrays. The five Safe arrays per side hold five onset estimates for each mark, at
     * the same index.
     */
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

    /**
     * Number of samples summed into driverArea and passArea.
     */
    int dCount = 0;
    int pCount = 0;

    /**
     * Signed sums of rProcess1Data near each mark, built in ProcessFinalGold. run() replaces them
     * with per-sample averages.
     */
    double driverArea = 0;
    double passArea = 0;

    /**
     * mainDriverMode copies driverActive after each pass. PerformDriveID reads it to choose its
     * branch.
     */
    volatile boolean mainDriverMode = false;
    volatile boolean mainDriverAcquired = false;

    /**
     * Vote tallies used while an expired lock is being rechecked.
     */
    int did_recheckCounter = 0;
    double did_recheckSum = 0.0;

    /**
     * did_activeLock is 1 for a driver lock, -1 for a passenger lock and 0 for none.
     * did_activeRecheck carries a lock's sign while it is being verified. did_activeLockTime is
     * the lock time in seconds.
     */
    int did_activeRecheck = 0;
    int did_activeLock = 0;
    double did_activeLockTime = 0.0;

    /**
     * Vote tallies for the whole trip (total) and since the last recheck started (recent). Each
     * vote adds +1 or -1.
     */
    int did_totalCounter = 0;
    double did_totalSum = 0.0;

    int did_recentCounter = 0;
    double did_recentSum = 0.0;

    /**
     * Line ids passed to displayToLine.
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
    int text10 = 0;

    /**
     * True while this class has asked CellService to unblock. removeOverride acts only when it is
     * set.
     */
    boolean override = false;

    /**
     * True while a MovingThread is looping; set and checked under the outer object's lock in
     * MovingThread.
     */
    volatile boolean runningMovingThread = false;

    /**
     * Allocates all per-capture arrays once so each pass reuses them, resets the static verdict
     * state and registers MovingReceiver. An exception is logged and leaves the object partly set
     * up.
     */
    public BlockDriveIDThread(CellService cellService) {

        try {
            service = cellService;
            driverTime = 0;
            passengerTime = 0;

            audioBuffer = new double[audioBufferLength];
            // Each capture-sized array holds maxLength, 64100, samples.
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

            // These arrays have 64500 entries. ProcessTier2, ProcessTier3 and ProcessTier31 bound
            // their indexes by 64500 or 64450 and by explicit offsets from them.
            consolidatedData = new double[64500];
            consolidatedData2 = new double[64500];
            consolidatedData3 = new double[64500];
            consolidatedData4 = new double[64500];

            // Five rows of 1000 positions each; ProcessTier2 writes only rows 0 to 4.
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

            // These are static, so constructing a new instance clears the verdict state shared
            // with any earlier instance.
            hasHadData = false;
            truedriver = false;

            lastDriverTime = 0;
            lastPassTime = 0;

            // Starts the no-signal clocks used by PerformDriveID and doAudioPassenger.
            lastConnTime = new Date().getTime();

            acquired = false;

            hasDataTime = new Date().getTime();

            GeneralInfo.log("Starting Audio " + "Passenger Frequencies: " + Policy.passengerFrequencies[0] + " " + Policy.passengerFrequencies[1] + " " + Policy.passengerFrequencies[2] + " Driver: " + Policy.driverFrequencies[0] + " " + Policy.driverFrequencies[1] + " " + Policy.driverFrequencies[2]);

            // Registered here and unregistered in ExitDriveID. Without that call the receiver
            // would stay registered after the trip.
            LocalBroadcastManager.getInstance(service.getApplicationContext()).registerReceiver(mMovingReceiver, new IntentFilter(ACTION_START_MOVING));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Returns the history-based verdict from run(), not the final truedriver flag set by
     * PerformDriveID.
     */
    public boolean isDriver() {
        return driverActive;
    }

    /**
     * True once run() has produced a verdict from a non-silent pass.
     */
    public boolean hasSignal() {
        return acquiredSignal;
    }

    /**
     * Ends analysis for a trip. It logs the time counts, amplitude peaks and vote statistics,
     * clears some of them, sets exitDriveID so every loop in this class winds down, and
     * unregisters the receiver. If the first block throws, it returns before exitDriveID is set.
     */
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
            return;
        }
        // With no votes counted, these are 0/0, which is NaN, and the log line prints NaN.
        double final_did_total = did_totalSum / (double) did_totalCounter;
        double final_did_recent = did_recentSum / (double) did_recentCounter;

        try {
            GeneralInfo.log(String.format(Locale.US, "td1Driver: %d td1Pass: %d", td1Driver, td1Pass));
            GeneralInfo.log(String.format(Locale.US, "td2Driver: %d td2Pass: %d", td2Driver, td2Pass));
            GeneralInfo.log(String.format(Locale.US, "td3Driver: %d td3Pass: %d", td3Driver, td3Pass));
            GeneralInfo.log(String.format(Locale.US, "td4Driver: %d td4Pass: %d", td4Driver, td4Pass));
            GeneralInfo.log(String.format(Locale.US, "td5Driver: %d td5Pass: %d", td5Driver, td5Pass));

            GeneralInfo.log(String.format(Locale.US, "Trip Recent: %f total: %f Count: %d %d", final_did_recent, final_did_total, did_recentCounter, did_totalCounter));
            // Setting this stops run(), the recording thread, its lock loop and MovingThread at
            // their next checks.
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

        // Dividing by N/2 makes the result read as the amplitude of a tone centred on the bin: a
        // tone of amplitude A gives a magnitude near A rather than near A*N/2.
        double scalingFactor = N / 2.0;

        int k;
        double omega;

        // Rounds to the nearest bin. For example, with N 2048 and Fs 44100, freq 19000 gives
        // 19000*2048/44100 = 882.36, plus 0.5 is 882.86, so k is 882. The bin centre is then
        // 882*44100/2048, about 18992 Hz.
        k = (int) (0.5 + (((double) freq * N) / Fs));
        omega = k * (2 * Math.PI) / N;
        sine = Math.sin(omega);
        cosine = Math.cos(omega);
        coeff = 2 * cosine;

        // Runs the recurrence over exactly N samples, so sample must hold at least N values or
        // indexing throws.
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

        // As a side effect each call records the peak magnitude for each configured frequency in
        // maxAmplitude. The six tests are independent, so a frequency listed more than once
        // updates every matching slot.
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

    /**
     * Always analyses audioBuffer, so callers must copy the window they want into audioBuffer
     * first.
     */
    public double getFrequencyValue(int freq) {
        return goertzel_mag(audioBufferLength, freq, sampleRate, audioBuffer);
    }

    /**
     * Mean of the Len values before index, from data[index-Len] to data[index-1]; index must be at
     * least Len. For example, index 10 with Len 4 averages data[6..9].
     */
    public double SMA(double[] data, int index, int Len) {
        double sum = 0;
        for (int i = index - Len; i < index; i++) {
            sum += data[i];
        }
        return sum / (double) Len;
    }

    /**
     * Population standard deviation of the Len values before index. When index-Len is negative,
     * the first step resets i to 0, so the window shrinks to data[0..index-1] but both sums are
     * still divided by Len. For example, index 70 with Len 60 uses data[10..69].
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
     * Scales data[0] to data[numArray-2] by 1/MAX in place. A MAX of 0 does not throw with
     * doubles; it turns each entry into infinity or NaN.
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
     * Largest absolute value from startPt up to numArray-jump-1. Called with 1200 and 1200 over
     * 62052 samples, it scans indexes 1200 to 60851 and skips both edges. It returns 0 for an
     * empty range.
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
     * Finds bursts in a normalised envelope: an upward crossing of threshold starts a burst and a
     * fall below it ends one. signals gets a 1 at each accepted start and each accepted end. The
     * return value counts completed bursts.
     */
    public int GetRapidSignalsFinalGold(double[] data, double threshold) {
        try {
            // Allocated on first use with numArray+5 entries and reused afterwards, so numArray
            // must not grow past that first size later.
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
            // Scanning starts at 100, so a rise in the first 100 samples cannot open a burst.
            for (int i = 100; i < numArray; i++) {
                try {
                    // A start needs an upward crossing and more than 4000 samples since lastCoast,
                    // the last start or end, which keeps starts apart. A burst that is still open
                    // at a new start has its start mark erased.
                    if (data[i - 1] < threshold && data[i] > threshold && i - lastCoast > 4000) {
                        if (signal == true) {
                            signal = false;
                            signals[lastCoast] = 0;
                        }
                        int countIn = 0;
                        // A start counts only if more than 80 of the next 200 samples are above
                        // threshold, so a lone spike is ignored. Starts at or before index 4000
                        // move lastCoast but are not marked.
                        for (int in = i; in < numArray && in < i + 200; in++) { // same direction
                            if (data[in] > threshold) {
                                countIn++;
                            }
                        }
                        if (countIn > 80) { // same direction
                            if (i > 4000) {
                                lastCoast = i;
                                signals[i] = 1;
                                signal = true;
                            } else {
                                lastCoast = i;
                            }
                        }
                    }
                    // While a burst is open, each sample below threshold tests for an end: fewer
                    // than 20 of the next 200 samples may be above. A burst shorter than 1600
                    // samples is dropped as noise. For example, a start at 10000 and a quiet fall
                    // at 10900 span 900 samples, so the start is erased and lastCoast is reset so
                    // a new start can follow at once.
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
        // Stored for the debug log in RapidProcessFinalGold.
        savedNumberSignals = numSignals;
        return numSignals;
    }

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
            for (int x = precision + 1; x < numArray - 1; x++) {
                // With precision 60, sma[61] is the spread of data[1..60], so each entry describes
                // the 60 samples before it and trails the audio by up to 60 samples.
                sma[x] = STD(data, x, precision);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Second-order IIR high-pass in the usual biquad form, applied in place. hpresult is sized by
     * the first input, so later inputs must be no longer. The first two outputs copy the inputs
     * because the recurrence needs two earlier values.
     */
    public void highPassEfficient(double in[], double freq, double Q) {
        if (hpresult == null)
            hpresult = new double[in.length];
        // omega is the cutoff in radians per sample: freq 17000 at 44100 Hz gives about 2.42. A Q
        // of 0.70711, which is 1/sqrt(2), gives the flat Butterworth shape.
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
        hpresult[0] = in[0];
        hpresult[1] = in[1];
        for (int x = 2; x < in.length; x++) {
            hpresult[x] = (in[x] * b0 / a0) + (in[x - 1] * b1 / a0)
                    + (in[x - 2] * b2 / a0) - (hpresult[x - 1] * a1 / a0)
                    - (hpresult[x - 2] * a2 / a0);
        }
        // The filtered values overwrite the input, which is why ourHighPassEfficient can call this
        // repeatedly on one array.
        for (int x = 0; x < in.length; x++)
            in[x] = hpresult[x];
    }

    /**
     * Removes content below roughly 17 kHz from a short buffer in place. It converts the samples
     * to doubles in resultd, filters, and converts back.
     */
    public void ourHighPassEfficient(short[] audioBuffer) {
        if (resultd == null)
            resultd = new double[audioBuffer.length];
        // we convert from audio data to double data. Note same in and out
        // array.
        for (int x = 0; x < audioBuffer.length; x++)
            resultd[x] = (double) audioBuffer[x];
        // Eight passes of the same second-order filter steepen the roll-off below the cutoff.
        for (int x = 0; x < 8; x++)
            this.highPassEfficient(resultd, 17000, 0.70711d);
        // The cast to short truncates toward zero. A filtered value outside the short range wraps
        // around rather than clipping.
        for (int x = 0; x < audioBuffer.length; x++)
            audioBuffer[x] = (short) resultd[x];
    }

    /**
     * Main detection pass over rawLargeAudioBuffer. It copies the samples, builds a 60-sample STD
     * envelope in sma, finds bursts, and uses Goertzel scores to pick the strongest window, which
     * it marks with a direction. From that point it steps 11343 samples down and then up,
     * confirming one mark near each step. Results stay in signals, signalDirection, sma and the
     * rescaled rProcess arrays; sma is also returned.
     */
    double[] RapidProcessFinalGold(int skipCount, int recordCount,
            int precision, int sampleSize) {
        processGold3Count = 0;
        rpLoops++;
        int i, j, k;
        // numArray is rebuilt here and read by every later step. With sampleSize 1 and recordCount
        // 62052, it ends at 62052.
        numArray = 0;
        // This zeroes rawLargeAudioBuffer itself, so the later Goertzel windows read zeros in the
        // first 10 samples too.
        for (int x = 0; x < 10; x++)
            rawLargeAudioBuffer[x] = 0;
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
        // rProcess3Data[i] is the largest absolute value among up to 8 earlier samples, divided by
        // how many were read. Near the start the clamp shortens the window: for i 3 it reads
        // indexes 0 to 2 and divides by 3, and at i 0 it reads index 0 once.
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
        // Builds the envelope, scales it, then searches for bursts. The scale ignores 1200 samples
        // at each end, so edge values cannot set it. If fewer than 3 bursts appear at 0.35, the
        // search retries at 0.25 and then 0.15, and each call rewrites signals.
        ProcessSTDEfficient(60, rProcess1Data);
        double xdmv = GetMaxSingleBypass(sma, 1200, 1200);
        ProcessNormalizeEfficient(xdmv, sma);
        int tlr = GetRapidSignalsFinalGold(sma, 0.35);
        if (tlr < 3) {
            tlr = GetRapidSignalsFinalGold(sma, 0.25);
            if (tlr < 3) {
                tlr = GetRapidSignalsFinalGold(sma, 0.15);
            }
        }
        if (Policy.debugDriveID >= 4)
            GeneralInfo.log("Saved Number signals: " + savedNumberSignals);
        double tmax = 0;
        int iTmax = 0;

        // Find the window with the strongest driver or passenger frequencies
        // around each signal.
        for (j = 0; j < numArray; j++) {
            double testDMV = sma[j];
            // Each burst mark, start or end, is probed with 2048-sample windows from 2000 before
            // to 2000 after it in steps of 100, up to 40 windows. Each window sums
            // ceil(magnitude*100) over the three driver frequencies and, separately, the three
            // passenger frequencies. iTmax lands 500 samples into the best window overall.
            if (signals[j] > 0) {
                for (int x = j - 2000; x < this.numArray - 500
                        && x < j + 2000; x = x + 100) {
                    // The clamp to 0 makes probes near the start reuse window 0. The copy stops at
                    // numArray-1, so near the end part of audioBuffer keeps the previous window's
                    // samples.
                    if (x < 0)
                        x = 0;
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
                        sumDRV += Math.ceil(value * 100D);
                        sumPAS += Math.ceil(getFrequencyValue(Policy.passengerFrequencies[y]) * 100D);
                    }
                    // Driver and passenger sums compete for one tmax, so iTmax ends at the highest
                    // single sum of either kind. Ties keep the earlier window because the test is
                    // strict.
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
            double iTmaxSTD = sma[iTmax];
            int x;
            double maxSTD = 0, maxRaw = 0, max3 = 0;
            // Takes the maxima of sma, rProcess2Data and rProcess3Data within 4500 samples of
            // iTmax. Only positive raw values can raise maxRaw.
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

            // All burst marks are cleared here. From now on signals holds only the windows this
            // method confirms.
            for (k = 0; k < this.numArray + 5; k++) {
                signals[k] = 0;
                signalDirection[k] = 0;
            }
            double invMSTD = (double) 1 / maxSTD;
            // A flat envelope (maxSTD 0) skips marking and rescaling, and the walks below start
            // from the unconfirmed iTmax.
            if (maxSTD != 0) {
                double invMRAW = (double) 1 / maxRaw;
                double invM3 = (double) 1 / max3;
                x = iTmax - 500;

                if (x < 0)
                    x = 0;
                for (int z = x; z < this.audioBufferLength + x
                        && z < this.numArray - 1; z++) {
                    audioBuffer[z - x] = this.rawLargeAudioBuffer[z];
                }

                // The verdict uses the largest single-frequency score per side, not the sum. For
                // example, driver scores 30, 70, 20 against passenger 60, 40, 10 compare 70 with
                // 60, giving direction 1; the mark is made because 70 exceeds 50. A tie gives -1.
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
                int dir = (max_sum_driver > maxPassenger) ? 1 : -1;
                if (max_sum_driver > 50 || maxPassenger > 50) {
                    processGold3Count++;
                    signals[iTmax] = 1;
                    signalDirection[iTmax] = dir;
                }
                // Divides each array by its own maximum within iTmax±4500, so positive values near
                // this mark reach at most 1.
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
            // Walks toward the start of the capture. Each step searches around iTmax-11343, where
            // iTmax is the window found by the previous step. For example, a first mark at 40000
            // leads to a search near 28657, then near the next result minus 11343. If no window
            // scores above 0, iTmax stays 0 and the next centre is negative, which ends the walk.
            // loop caps it at 100 steps.
            int loop = 0; // failsafe
            for (i = iTmax - 11343; i > 0 && loop < 100; i = iTmax - 11343) {
                loop++;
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
                    // Repeats the local rescale and verdict for each step. j keeps the start of
                    // the rescale range, iTmax-4500.
                    int x;
                    double maxSTD = 0, maxRaw = 0, max3 = 0, t3 = 0;
                    int iMaxSTD = 0;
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
            if (loop > 50)
                GeneralInfo.log("Loop failure High number " + loop);
        }
        // Work up the buffer from the strongest window
        {
            // Mirrors the downward walk, stepping to iTmax+11343 while the centre stays below
            // numArray-1, with the same 100-step cap.
            int loop = 0; // failsafe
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
        // rProcess1Data and rProcessSavedData receive the rescaled rProcess2Data. ProcessFinalGold
        // later zeroes ranges of rProcess1Data and rProcess2Data, but rProcessSavedData stays
        // intact for ProcessTier2.
        for (k = 0; k < recordCount; k += sampleSize) {
            rProcess1Data[k] = rProcess2Data[k];
            rProcessSavedData[k] = rProcess2Data[k];
        }

        return sma;
    }

    /**
     * Builds detail measures for the mark at index it, using the 1200 samples before it plus 450
     * more on each side. It files turning points and the steepest-onset position under the mark's
     * side, chosen by signalDirection[it], so it must be a marked index. ProcessTier3 and
     * ProcessTier31 read those stores later in the same pass.
     */
    void ProcessTier2(int it, int l) {

        // Runs only when Policy.driverIDAlg is 1 to 9. With 0 or any other value nothing is
        // stored, and the later tiers have no input.
        if (Policy.driverIDAlg == 1
                || Policy.driverIDAlg == 2
                || Policy.driverIDAlg == 3
                || Policy.driverIDAlg == 4
                || Policy.driverIDAlg == 5
                || Policy.driverIDAlg == 6
                || Policy.driverIDAlg == 7
                || Policy.driverIDAlg == 8
                || Policy.driverIDAlg == 9) {



            double[] peaksPos = new double[1000];
            int q = 0;

            double maxHigh = 0;
            double maxHighVal = 0;
            int counter = 0;
            // consolidatedData gets absolute saved samples over it-1650 to it+449, and maxHighVal
            // is their maximum. maxHigh is the maximum of the 450th to 649th in-range samples,
            // which is it-1201 to it-1002 when the window starts inside the array.
            for (int u = it - 1200 - 450; u < it + 450; u++) {

                if (u < 64500 && u >= 0) {

                    consolidatedData[u] = Math.abs(rProcessSavedData[u]);

                    if (consolidatedData[u] > maxHighVal) {
                        maxHighVal = consolidatedData[u];
                    }

                    counter++;
                    if (counter >= 450 && counter < 650) {
                        if (consolidatedData[u] > maxHigh) {
                            maxHigh = consolidatedData[u];
                        }
                    }
                }
            }


            int clearZeros = 0;
            int lastPeak = 0;
            // Walks back from it to it-1200 looking for dips: points where values rise over the
            // two samples on each side. Each dip is stored in peaksPos in descending index order.
            // Storing stops after the first dip with nothing above maxHigh in the 50 samples
            // behind it and nothing above 0.5 in the 200 behind it. That quiet dip is itself still
            // stored.
            for (int u = it; u >= it - 1200; u--) {

                if (u < 64450 && u >= 0) {

                    if (consolidatedData[u] <= consolidatedData[u + 1] && consolidatedData[u + 1] < consolidatedData[u + 2]
                            && consolidatedData[u] <= consolidatedData[u - 1] && consolidatedData[u - 1] <= consolidatedData[u - 2]) {
                        boolean isSig = false;
                        for (int x = u; x >= u - 50; x--) {

                            if (x < 64450 && x >= 0) {

                                if (consolidatedData[x] > maxHigh * 1.0) {
                                    isSig = true;
                                }
                            }



                        }
                        if (isSig == true && clearZeros != -1) {
                            double dis = Math.abs(u - lastPeak);
                            peaksPos[q] = u;
                            q++;
                            lastPeak = u;
                        } else {
                            if (clearZeros != -1) {
                                double dis = Math.abs(u - lastPeak);
                                peaksPos[q] = u;
                                lastPeak = u;
                                q++;
                            }
                            for (int x = u; x >= u - 200; x--) {

                                if (x < 64450 && x >= 0) {

                                    if (consolidatedData[x] > 0.5) {
                                        isSig = true;
                                    }
                                }
                            }
                            if (isSig == false) {

                                clearZeros = -1;
                            }
                        }
                    }
                }
            }



            double maxstd = 0;

            double maxRatio = 0;

            // For each x in the 1200 samples before it, compares the absolute sum of the 450
            // samples from x onward with the 450 before x. consolidatedData4 is the plain ratio;
            // consolidatedData2 multiplies it by the square root of the later sum, favouring loud
            // onsets. For example, earlier 100 and later 400 give 4 and 400*20/100 = 80. A zero
            // sum on either side gives 0.
            for (int x = it - 1200; x < it; x++) {

                if (x < 64450 && x >= 0) {

                    double secondtermstd = 0;
                    double maxDifStd = 0;
                    for (int y = x; y < x + 450; y++) {

                        if (y < 64450 && y >= 0) {

                            secondtermstd += Math.abs(consolidatedData[y]);

                            if (Math.abs(consolidatedData[y] - consolidatedData[y - 1]) > maxDifStd) {
                                maxDifStd = Math.abs(consolidatedData[y] - consolidatedData[y - 1]);
                            }
                        }
                    }
                    double firsttermstd = 0;
                    double maxDifStd2 = 0;
                    for (int y = x - 450; y < x; y++) {

                        if (y < 64450 && y >= 0) {

                            firsttermstd += Math.abs(consolidatedData[y]);

                            if (Math.abs(consolidatedData[y] - consolidatedData[y - 1]) > maxDifStd2) {
                                maxDifStd2 = Math.abs(consolidatedData[y] - consolidatedData[y - 1]);
                            }
                        }
                    }
                    if (firsttermstd != 0 && secondtermstd != 0) {
                        consolidatedData2[x] = secondtermstd * Math.sqrt(secondtermstd) / firsttermstd;
                        consolidatedData4[x] = secondtermstd / firsttermstd;

                    } else {
                        consolidatedData2[x] = 0;
                        consolidatedData4[x] = 0;
                    }


                    if (consolidatedData2[x] > maxstd) {
                        maxstd = consolidatedData2[x];
                    }


                    if (consolidatedData4[x] > maxRatio) {
                        maxRatio = consolidatedData4[x];
                    }


                }

            }

            // A driver mark fills the next row of savedSigsDriver and records its length. The row
            // counter keeps rising past 5, but only rows 0 to 4 are written. The ...2 counts are
            // set to 0 for each row.
            if (signalDirection[it] == 1) {


                for (int t = 0; t < q; t++) {
                    if (t < 1000 && hadSavedSigsDriver < 5) {
                        savedSigsDriver[hadSavedSigsDriver][t] = peaksPos[t];
                    }
                }
                if (hadSavedSigsDriver < 5) {
                    savedSigsDriverCount[hadSavedSigsDriver] = q;
                }


                hadSavedSigsDriver++;

                if (hadSavedSigsDriver2 < 5) {
                    savedSigsDriverCount2[hadSavedSigsDriver2] = 0;
                }
                hadSavedSigsDriver2++;
            }
            if (signalDirection[it] == -1) {

                for (int t = 0; t < q; t++) {
                    if (t < 1000 && hadSavedSigsPassenger < 5) {
                        savedSigsPassenger[hadSavedSigsPassenger][t] = peaksPos[t];
                    }
                }
                if (hadSavedSigsPassenger2 < 5) {
                    savedSigsPassengerCount[hadSavedSigsPassenger] = q;
                }

                hadSavedSigsPassenger++;

                if (hadSavedSigsPassenger2 < 5) {
                    savedSigsPassengerCount2[hadSavedSigsPassenger2] = 0;
                }
                hadSavedSigsPassenger2++;
            }



            // Scales the three measures by their window maxima so each peaks at 1. maxdgPos
            // records where the weighted ratio consolidatedData2 is largest.
            double maxdg = 0;
            double maxdgPos = 0;


            for (int u = it - 1200 - 450; u < it + 450; u++) {

                if (u < 64450 && u >= 0) {

                    consolidatedData[u] = consolidatedData[u] / maxHighVal;
                    consolidatedData2[u] = consolidatedData2[u] / maxstd;

                    consolidatedData4[u] = consolidatedData4[u] / maxRatio;



                    if (consolidatedData2[u] > maxdg) {
                        maxdg = consolidatedData2[u];
                        maxdgPos = u;
                    }


                }

            }

            // consolidatedData3[x] is the highest consolidatedData2 value in the 12 samples up to
            // x minus the lowest in the 8 after x, so it is large where the ratio drops sharply.
            // For example, 0.9 followed by 0.2 gives 0.7. The result is then scaled by its window
            // maximum.
            double maxDif = 0;

            for (int x = it - 1200 - 450; x < it - 10; x++) {

                if (x < 64450 && x >= 0) {

                    double localMaxDif = 0;
                    for (int y = x - 11; y <= x; y++) {
                        if (y < 64450 && y >= 0) {

                            if (consolidatedData2[y] > localMaxDif) {
                                localMaxDif = consolidatedData2[y];
                            }
                        }
                    }

                    double localMinDif = 999999;
                    for (int m = x + 1; m < x + 9; m++) {
                        if (m < 64450 && m >= 0) {

                            if (consolidatedData2[m] < localMinDif) {
                                localMinDif = consolidatedData2[m];
                            }
                        }
                    }

                    consolidatedData3[x] = localMaxDif - localMinDif;


                    if (consolidatedData3[x] > maxDif) {
                        maxDif = consolidatedData3[x];
                    }
                }

            }

            for (int l2 = it - 1200 - 450; l2 < it + 450; l2++) {
                if (l2 < 64450 && l2 >= 0) {

                    consolidatedData3[l2] = consolidatedData3[l2] / maxDif;

                }

            }

            //end normalize

            if (signalDirection[it] == 1) {
                // Each side stores the steepest-onset position of this mark. ProcessTier3 centres
                // its searches on the first two entries.
                consolidatedSigsDriver[hadSavedConsolidatedDriver] = maxdgPos;
                hadSavedConsolidatedDriver++;
            }
            if (signalDirection[it] == -1) {
                consolidatedSigsPassenger[hadSavedConsolidatedPassenger] = maxdgPos;
                hadSavedConsolidatedPassenger++;
            }


        }//if passed alg choice
    }

    /**
     * Refines positions by testing indexes spaced 22686 samples apart in data2. Around the side's
     * first onset it finds the h where data2 at h and h+22686, plus h+45372 with three or more
     * onsets, average highest. A result at or above threshold replaces that side's positions with
     * 2 or 3 entries. Otherwise it retries with pairs, then around the second onset. If none
     * passes, the count becomes 0; with fewer than two onsets the side is left as it was.
     */
    void ProcessTier3(double[] data2, double threshold, int d3pos) {
        double maxDet = 0;

        int maxDetPos = 0;

        //driver
        if (hadSavedConsolidatedDriver >= 2) {
            // h below 41744 keeps h+22686 at or below 64429, and h below 19058 keeps h+45372 at or
            // below 64429, both inside the 64500-entry arrays. For example, with d3pos 750 and a
            // first onset at 10000, h runs from 9250 to 10749.
            for (int h = (int) consolidatedSigsDriver[0] - d3pos; h < (int) consolidatedSigsDriver[0] + d3pos; h++) {
                if (h < 41744 && h >= 0) {
                    if (h < 64450 && h >= 0) {

                        // With three or more onsets, the triple average is used only where it fits
                        // (h below 19058); past that the same search uses the pair average.
                        if (hadSavedConsolidatedDriver >= 3 && h < 19058) {

                            double currDetL = (data2[h] + data2[h + 22686] + data2[h + 22686 * 2])
                                    / 3;

                            if (currDetL > maxDet) {
                                maxDet = currDetL;
                                maxDetPos = h;
                            }
                        } else {

                            double currDetL = data2[h] + data2[h + 22686];

                            if (currDetL / 2 > maxDet) {
                                maxDet = currDetL / 2;
                                maxDetPos = h;
                            }

                        }
                    }
                }
            }

            // For example, data2 values 0.95, 0.9 and 0.88 at a triple average 0.91. That passes
            // 0.9, so h, h+22686 and h+45372 are written and driverCount becomes 3.
            if (maxDet >= threshold) {
                driverCount = 0;

                driverArraySafe[driverCount] = maxDetPos;
                driverCount++;
                driverArraySafe[driverCount] = maxDetPos + 22686;
                driverCount++;
                if (hadSavedConsolidatedDriver >= 3) {
                    driverArraySafe[driverCount] = maxDetPos + 22686 * 2;
                    driverCount++;
                }

            } else {
                // maxDet is not reset before this retry, so the pair search moves maxDetPos only
                // when it beats the best value found above.
                driverCount = 0;
                for (int h = (int) consolidatedSigsDriver[0] - d3pos; h < (int) consolidatedSigsDriver[0] + d3pos; h++) {
                    if (h < 41744 && h >= 0) {
                        if (h < 64450 && h >= 0) {


                            double currDetL = data2[h] + data2[h + 22686];


                            if (currDetL / 2 > maxDet) {
                                maxDet = currDetL / 2;
                                maxDetPos = h;
                            }

                        }
                    }
                }

                if (maxDet >= threshold) {
                    driverCount = 0;

                    driverArraySafe[driverCount] = maxDetPos;
                    driverCount++;
                    driverArraySafe[driverCount] = maxDetPos + 22686;
                    driverCount++;

                } else {

                    // The last attempt centres the pair search on the second onset. The third
                    // position is added only when hadSavedSigsDriver, the turning-point row count,
                    // is 3 or more.
                    if (hadSavedConsolidatedDriver >= 3) {

                        for (int h = (int) consolidatedSigsDriver[1] - d3pos; h < (int) consolidatedSigsDriver[1] + d3pos; h++) {
                            if (h < 41744 && h >= 0) {
                                if (h < 64450 && h >= 0) {
                                    double currDetL = data2[h] + data2[h + 22686];


                                    if (currDetL / 2 > maxDet) {
                                        maxDet = currDetL / 2;
                                        maxDetPos = h;
                                    }

                                }
                            }
                        }

                        if (maxDet >= threshold) {
                            driverCount = 0;

                            driverArraySafe[driverCount] = maxDetPos;
                            driverCount++;
                            driverArraySafe[driverCount] = maxDetPos + 22686;
                            driverCount++;
                            if (hadSavedSigsDriver >= 3) {
                                driverArraySafe[driverCount] = maxDetPos + 22686 * 2;
                                driverCount++;
                            }


                        }

                    }
                }

            }
        }

        ///////end driver

        //passengers

        maxDet = 0;

        // The passenger steps repeat the driver ones with consolidatedSigsPassenger and
        // passengerArraySafe, starting from a fresh maxDet. Here the last attempt writes only two
        // positions.
        maxDetPos = 0;

        if (hadSavedConsolidatedPassenger >= 2) {
            for (int h = (int) consolidatedSigsPassenger[0] - d3pos; h < (int) consolidatedSigsPassenger[0] + d3pos; h++) {
                if (h < 41744 && h >= 0) {
                    if (h < 64450 && h >= 0) {

                        if (hadSavedConsolidatedPassenger >= 3 && h < 19058) {

                            double currDetL = (data2[h] + data2[h + 22686] + data2[h + 22686 * 2])
                                    / 3;

                            if (currDetL > maxDet) {
                                maxDet = currDetL;
                                maxDetPos = h;
                            }
                        } else {

                            double currDetL = data2[h] + data2[h + 22686];

                            if (currDetL / 2 > maxDet) {
                                maxDet = currDetL / 2;
                                maxDetPos = h;
                            }

                        }
                    }
                }
            }

            if (maxDet >= threshold) {
                passCount = 0;

                passengerArraySafe[passCount] = maxDetPos;
                passCount++;
                passengerArraySafe[passCount] = maxDetPos + 22686;
                passCount++;

                if (hadSavedConsolidatedPassenger >= 3) {
                    passengerArraySafe[passCount] = maxDetPos + 22686 * 2;
                    passCount++;
                }

            } else {
                passCount = 0;
                for (int h = (int) consolidatedSigsPassenger[0] - d3pos; h < (int) consolidatedSigsPassenger[0] + d3pos; h++) {
                    if (h < 41744 && h >= 0) {
                        if (h < 64450 && h >= 0) {


                            double currDetL = data2[h] + data2[h + 22686];


                            if (currDetL / 2 > maxDet) {
                                maxDet = currDetL / 2;
                                maxDetPos = h;
                            }

                        }
                    }
                }

                if (maxDet >= threshold) {
                    passCount = 0;

                    passengerArraySafe[passCount] = maxDetPos;
                    passCount++;
                    passengerArraySafe[passCount] = maxDetPos + 22686;
                    passCount++;

                } else {

                    if (hadSavedConsolidatedPassenger >= 3) {
                        for (int h = (int) consolidatedSigsPassenger[1] - d3pos; h < (int) consolidatedSigsPassenger[1] + d3pos; h++) {
                            if (h < 41744 && h >= 0) {
                                if (h < 64450 && h >= 0) {
                                    double currDetL = data2[h] + data2[h + 22686];


                                    if (currDetL / 2 > maxDet) {
                                        maxDet = currDetL / 2;
                                        maxDetPos = h;
                                    }

                                }
                            }
                        }

                        if (maxDet >= threshold) {
                            passCount = 0;

                            passengerArraySafe[passCount] = maxDetPos;
                            passCount++;
                            passengerArraySafe[passCount] = maxDetPos + 22686;
                            passCount++;


                        }

                    }
                }

            }

            //end passengers
        }

    }

// Matches saved signals of neighbouring bands that lie 22681 to 22691 samples apart
// and keeps the first match found for driver and passenger.
void ProcessTier31 ()
{
	// look for matching signals in driver 
	
	boolean driverAlreadyHasMatch = false;
	// Templimit limits how many turning points per row are tried. Loops start at the last stored
	// index and stop once 999 have been tried or index 1 is passed, so index 0 is never used. Rows
	// were filled in descending position order, so the last index is the earliest point in time.
	int Templimit = 1000;
	
    // With exactly two driver rows, a match is any pair, one from each row, whose positions differ
    // by 22681 to 22691. For example, 12000 and 34684 differ by 22684 and match. Only the first
    // match found replaces driverArraySafe, with 2 entries.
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
    	// With three or more rows, a chain is needed: row 0 to row 1 and row 1 to row 2 must each
    	// differ by 22681 to 22691. The signs are not compared, so the chain may run either way in
    	// time. The triple loop can try up to 999 cubed combinations.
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
	
	// Without a match, driverCount is reset, dropping any earlier driver positions; with fewer
	// than three rows none remain. With three or more rows it falls back to pairs from rows 0 and
	// 1, then rows 1 and 2.
	if (!driverAlreadyHasMatch)
	{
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
    // Passenger matching repeats the driver rules on savedSigsPassenger and passengerArraySafe.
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
		// One value above 0.7 in any of these windows sets the count to 0, which discards every
		// matched driver position and also ends this loop.
		for (int x=0; x<driverCount; x++)
		{
			for (int y=(int)(driverArraySafe[x]); y>=0; y--)
			{
				if (y < driverArraySafe[x] - 150)
				{
					break;
				}
				
				if (y < 64450 && y>=0 && (double)(this.consolidatedData[y]) > .7)
				{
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
	
		// Clearing first removes the marks left by RapidProcessFinalGold, so signals afterwards
		// holds only the positions passed in. Each GetTimeDiff call in run() replaces them again.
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
		
		// Walks the marks in index order. Each mark measures the gap from the previous mark of
		// either side, and that gap counts for the mark's own side only if it lies strictly
		// between 10000 and 12500. For example, driver 5000, passenger 16343 and driver 27686 give
		// a passenger gap and a driver gap of 11343 each, so diff is 0.
		for (int j=0; j<numArray; j++)
		{
			{
				try
				{
					if (signals[j]==1 && signalDirection[j]==1) 					// ***Start of Driver Signal****
					{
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
					ExceptionTracker.log(e);
				}
			}
		}

		// A positive diff means passenger gaps are longer on average. If one side has no accepted
		// gap, its average is 0/0, so diff is NaN, which run() later treats as 0.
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
		
		// Recomputes the same averages in order to take population standard deviations of each
		// side's gaps; with no gaps these are NaN too.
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


		   // With isBetweenSets 1 (Policy.globalCenterBias), small negative results become
		   // positive. A diff between -6 and 0 becomes 1. A negative diff smaller in size than
		   // min(sdDriver+sdPassenger, 20)+5 becomes 2. For example, spreads 3 and 4 give 7, so
		   // -10 becomes 2 while -15 stays. A NaN spread makes the test false.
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

	/**
	 * Runs one detection pass. It clears the per-pass counters and arrays and calls
	 * RapidProcessFinalGold. For each confirmed mark it estimates where the tone envelope begins
	 * in five ways and appends them to the five Safe arrays of the mark's side. It also calls
	 * ProcessTier2 per mark and collects the raw area sums. Results are left in fields.
	 */
	public double[] ProcessFinalGold(int l, int n, int incr){
		double[] retVal = new double[3];
		hadSavedSigsDriver = 0;
		hadSavedSigsPassenger = 0;
		hadSavedSigsDriver2 = 0;
		hadSavedSigsPassenger2 = 0;
		hadSavedConsolidatedDriver = 0;
		hadSavedConsolidatedPassenger = 0;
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
		
		// Clears all 50 slots and the first 5 row counts. Each mark takes one slot, so a pass
		// holds up to 50 marks per side.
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
			
			RapidProcessFinalGold(100, arrayLength,0,1);
			// signals now holds only confirmed windows. Marks are processed in index order, and
			// exceptions are logged per mark so the rest still run.
			for(int i =0; i<numArray;i++){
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
		                    // The first probe's score is the baseline. During the first 3000
		                    // samples, max_peak tracks the largest change from it. After that, a
		                    // rise of more than max_peak+50 above the baseline stops the search;
		                    // otherwise envelope_end moves to 25 before the probe. For example, a
		                    // mark at 20000 calibrates on probes 15500 to 18450, and a jump at
		                    // 19000 leaves envelope_end at 18925.
		                    for (int j = x; j < i +0; j+=50) {
		                        if (j >= numArray - 1 || found) break;
		                        if (j < 0) j = 0;

		                        try {
			                        // interpret prior audio
			                        int searchRegionEnd = j - audioBufferLength;
			                        // The window is the 2048 samples just before j,
			                        // rawLargeAudioBuffer[j-2048] to [j-1], which needs j of at
			                        // least 2048.
			                        for (int k = j - audioBufferLength; k < audioBufferLength + searchRegionEnd && k < numArray - 1; k++)
			                            audioBuffer[k - searchRegionEnd] = rawLargeAudioBuffer[k];

			                        sig = 0;
			                        for (int g = 0; g < 3; g++) {
			                            // Only the marked side's three frequencies are scored, as
			                            // a sum of ceil(magnitude*100).
			                            sig += signalDirection[i] == 1 ? Math.ceil(getFrequencyValue(Policy.driverFrequencies[g]) * 100) : 0;
			                            sig += signalDirection[i] == -1 ? Math.ceil(getFrequencyValue(Policy.passengerFrequencies[g]) * 100) : 0;
			                        }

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
						
						// Marks before 5000 are dropped. Marks from 5000 to 7000 skip the envelope
						// search and keep envelope_end 0, so the clearing loop below does nothing
						// for them.
						if(signals[i]>0 && i < 5000){
							signals[i] = 0;
						}
						
						if(signals[i]> 0){
							// finds amplitude thresholds from the audio 4000..3600 samples before the signal; fills dCount, driverArea, pCount, passArea
							int foundThreshold = 0;
							double loThreshold = 0;
							double midThreshold = 0;
							double hiThreshold = 0;
							// k rises in steps of 0.00125 toward 0.25. At each step it counts how
							// many of the 400 samples lie strictly between k and 1. lo, mid and hi
							// take each k at which fewer than 5%, 10% and 20% of samples exceed
							// it, so the last such k is kept. The first k that leaves no sample
							// stops the loop and sets all three to that k.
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
										// Areas are summed only on the first step, where k still
										// equals its exact starting value, so each mark adds 400
										// signed samples to one side.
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
							// Each flag lets only the first long quiet run in its pass trigger
							// blanking.
							boolean three = false;
							boolean four = false;
							boolean cutLow = false;
							int quietCount = 0;
							// Counts runs quieter than hiThreshold walking back from i. Once a run
							// exceeds 70 samples, the 70 just passed and every sample further back
							// within 4000 are zeroed in rProcess1Data and sma.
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
								// This also clears rProcess2Data and rProcess3Data, so later steps
								// and later marks see zeros there. With envelope_end 0, or at or
								// below i-4000, nothing is cleared.
								rProcess1Data[f] = 0;
								rProcess2Data[f] = 0;
								rProcess3Data[f] = 0;
								sma[f] = 0;
							}
							// earliest start of a 30 sample window that is mostly above hiThreshold
							int mem = 0;
							int mem4 = 0;
							int mem5 = 0;
							// As f falls, each qualifying window overwrites mem, so mem ends at
							// the lowest start; it stays 0 if none qualifies. Windows read up to
							// f+29, which can be past i.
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
							// ProcessTier2 reads rProcessSavedData, so the blanking above does not
							// reach it. Afterwards rProcess1Data is restored from rProcess2Data,
							// so the next threshold pass starts from unblanked data apart from the
							// envelope clearing.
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
								if(count > 0 && fCount > 0 && (double)count/fCount >0.70){
									bottomRTemp = f;
								}
							}
							// Restores rProcess1Data again before the loThreshold pass.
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
								if(bottomRtotal > 0 && ((double)bottomRCount/bottomRtotal) > .70){
									bottomR = f;
								}
							}
			
							// The five estimates go to the same index in five arrays, keeping them
							// aligned, so each GetTimeDiff call in run() can compare one kind of
							// estimate.
							if(signalDirection[i] == -1){ // passenger
								passengerArraySafe[passCount] = mem;
								passengerArraySafe2[passCount] = mem3s;
								passengerArraySafe3[passCount] = bottomRTemp;
								passengerArraySafe4[passCount] = bottomRTemp2;
								passengerArraySafe5[passCount] = bottomR;
								passCount++;
								try{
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

	/**
	 * Analysis loop. It starts the recording thread, resets the trip statistics, and then for each
	 * filled capture analyses it and updates the verdict, until threadShouldRun is false or
	 * exitDriveID is set.
	 */
	@Override
	public void run() {
		try {


			// Set before the recording thread starts, because that thread passes bufferSize to
			// each AudioRecord.
			bufferSize = AudioRecord.getMinBufferSize(sampleRate,
					channelConfiguration, audioEncoding);

			// Set initial state
			lastAnswer = true;
			nAnswersInARow = 0;

			// Launch audio recording thread
			new DriveIDRecordThread().start();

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
			// NonSilentCount counts passes with at least one non-zero vote, and myCount counts
			// every pass that reaches the display step. Both appear only in status text.
			int NonSilentCount = 0;
			// Sign of the first acquired answer
			int firstAnswer = 0;

			long timeTotal = 0;
			long timeCount = 0;

			
			// Run until the thread is told to stop
			while (threadShouldRun) {

				// Checked once per pass, so an exit request takes effect after the current
				// analysis finishes.
				if(exitDriveID != 0) {
					// Break out of the loop
					break;
				}
				
				
				int acquisition = 0;

				// Errors in one pass are logged and the next pass is started
				try {
					// Wait for data to be ready in buffer to process
					while (hasAudioChannel1 == 0 &&
							hasAudioChannel2 == 0) {

						// Polls the flags, sleeping 500 ms during a phone call or while an
						// optional drive ID prompt is pending, and 50 ms otherwise. exitDriveID 1
						// returns from run() directly.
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

					// These hold the sum of absolute samples and their count. The average is
					// computed with integer division, so 3205050 over 64100 samples gives 50
					// rather than 50.0008.
					long runningTotal2 = 0;
					int sumCount12 = 0;
					
					 // Process data in buffer nearest current time
					if (hasAudioChannel1 == 1) {
						// Channel 1 is used when both are ready. The recorder refills a channel
						// only while its flag is 0, and the flag is cleared at the end of this
						// pass, so that buffer is not refilled during analysis.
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
					
					// Filters the working copy in place; everything after this sees only content
					// above roughly 17 kHz.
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
					
					double timeDiff1 = 0.0;
					double timeDiff2 = 0.0;
					double timeDiff3 = 0.0;
					double timeDiff4 = 0.0;
					double timeDiff5 = 0.0;

					int fixCount = 0;
					
					
					
					// driverIDAlg 0 compares the five onset estimates, one per GetTimeDiff call.
					// Values 1 to 3 compare the first estimate before and after ProcessTier3 and
					// ProcessTier31, which overwrite the Safe arrays between calls. The call order
					// therefore decides which result lands in which timeDiff. Any other value
					// leaves all five at 0.
					if (Policy.driverIDAlg == 0) {
						timeDiff1 = GetTimeDiff(driverArraySafe, passengerArraySafe,1,1000,1000,Policy.globalCenterBias);
						timeDiff2 = GetTimeDiff(driverArraySafe2, passengerArraySafe2,0,1000,1000,Policy.globalCenterBias);
						timeDiff3 = GetTimeDiff(driverArraySafe3, passengerArraySafe3,0,1000,1000,Policy.globalCenterBias);
						timeDiff4 = GetTimeDiff(driverArraySafe4, passengerArraySafe4,0,1000,1000,Policy.globalCenterBias);
						timeDiff5 = GetTimeDiff(driverArraySafe5, passengerArraySafe5,0,1000,1000,Policy.globalCenterBias);
					} else {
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
					
					
					// Replaces the signed sums with per-sample averages; a side with no marks
					// gives 0/0, NaN.
					areaAverage1 = driverArea / dCount;
					driverArea = areaAverage1;
					areaAverage2 = passArea / pCount;
					passArea = areaAverage2;
					
					
					// x != x holds only for NaN, so both tests catch the same case. A NaN result,
					// such as a side with no gaps, counts as no vote.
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
		
					
					// Each timeDiff becomes a sign in index 0 of its array; fixCount counts exact
					// zeros.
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

					
					// Algorithm 1 weights agreement. timeDiff4 copies timeDiff1 when timeDiff2
					// matches it, and timeDiff5 copies it when timeDiff3 also matches. For
					// example, 2, 2, 2 sum to 10, while 5, -3, 5 sum to 7. Algorithms 2 and 3 copy
					// timeDiff1 into timeDiff3 only when the first two agree.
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

					// One vote per pass: the sign of the sum adds +1 or -1 to the recheck, total
					// and recent tallies, and a sum of exactly 0 adds nothing. The sign arrays
					// were filled before the weighting above, so weighting changes this vote but
					// not the history entries.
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
					
					// Before the first vote these averages are 0/0, NaN, and every comparison with
					// them below is false.
					double did_recheckAvg = did_recheckSum/did_recheckCounter;
					double did_totalAvg = did_totalSum/did_totalCounter;
					double did_recentAvg = did_recentSum/did_recentCounter;
					// Recent avg
					if(did_activeRecheck == 0) {
							// Normal mode locks only when Policy.driveIDBatterySave is positive
							// and more recent votes than that have arrived. For example, with 10,
							// eleven votes with ten at +1 average 9/11, about 0.82. That exceeds
							// 0.65, so did_activeLock becomes 1 and the recording thread stops
							// capturing.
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
						// In recheck mode a driver lock is confirmed with more than 10 votes
						// averaging above 0.8, or more than 30 averaging above 0.3. More than 50
						// votes averaging below 0.3 ends the recheck without a lock. The passenger
						// rules mirror these with the signs reversed.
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

					// These tallies only feed the status text. negativeCount2 and negative2Count2
					// also take the area comparison below.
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
					// One side's average area must exceed six times the other's. For example,
					// driverArea 0.3 against passArea 0.04 is above 0.24, which gives a driver
					// tally.
					if (driverArea>(passArea*6)) {
						negativeCount2++;
					} else if (passArea >(driverArea*6)) {
						negative2Count2++;
					}
					
					
					// Collect some performance stats
						long time2End = System.currentTimeMillis();
						
						long timeDiffEnd = time2End-time1;

						//Collect work time stats
						timeTotal+=timeDiffEnd;
						timeCount++;
						long currentAvgWorkTime = timeTotal/timeCount;

						// Percentage of positive tallies, rounded up. For example, 30 positive and
						// 10 negative give ceil(75.0) = 75. With no tallies the ratio is 0/0 and
						// prints as NaN.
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

						int text1 = this.text1;
						// Each call passes one status line and its line id to displayToLine.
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

						// Only passes with at least one non-zero sign enter the history ring;
						// silent passes leave it unchanged. Each entry is the sum of five signs,
						// from -5 to 5.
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

						// The three averages add the same values and divide by the same length, so
						// they are equal. The sign test below therefore comes down to whether the
						// average is above 0. Slots not yet written hold 0 and pull the average
						// toward 0.
						double historyMovingAverageLowPassData = 0.0;
						double historyMovingAverageOffsetLowPass = 0.0;
						double historyMovingAverageOffsetSquaredLowPass = 0.0;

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

								if ((points1ArePositive == points2ArePositive) &&
										(points1ArePositive == points3ArePositive)) {
									points1 = points1ArePositive;
									points2 = points1ArePositive;
									points3 = points1ArePositive;
									// True means driver; an average of exactly 0 counts as
									// passenger because the test is strictly above 0.
									// nAnswersInARow is at least 1 after this, so acquiredSignal
									// and driverActive follow the latest verdict from the first
									// non-silent pass on.
									if((points1 == true && points2 == true && points3 == true) == lastAnswer) {
										nAnswersInARow++;
									} else {
										nAnswersInARow = 1;
									}
									lastAnswer = (points1 == true && points2 == true && points3 == true);
									// If we have available data, then acquired
									if (nAnswersInARow > 0) {
										
										if (firstAnswer == 0) {
											if (lastAnswer) {
												firstAnswer = 1;
											} else {
												firstAnswer = -1;
											}
										}
										acquiredSignal = true;
									}

									if (nAnswersInARow > 0 && driverActive != lastAnswer) {
										driverActive = lastAnswer;
									}
								}
								// PerformDriveID reads mainDriverMode, which is refreshed only
								// after it returns, so each call sees the previous pass's verdict.
								PerformDriveID();
							}
							mainDriverMode = driverActive;
							mainDriverAcquired = acquiredSignal;
						} catch (Exception innerE) {
							ExceptionTracker.log(innerE);
						}
				} catch (Exception e) {
					ExceptionTracker.log(e);
				}


				// Clearing the flag hands that buffer back to the recording thread for its next
				// capture.
				if (acquisition == 1) {
					hasAudioChannel1 = 0;
				}
				if (acquisition == 2) {
					hasAudioChannel2 = 0;
				}
				} // end while
		} catch (Exception e1) {
			ExceptionTracker.log(e1);
		}
	}

	/**
	 * Fills rawLargeAudioBuffer2 (channel 1) and rawLargeAudioBuffer3 (channel 2) with maxLength
	 * microphone samples each, but only while run() has that channel's flag cleared, then sets the
	 * flag. It pauses during phone calls, pending opt-in prompts and active locks.
	 */
	private class DriveIDRecordThread extends Thread {

		public DriveIDRecordThread() { }

		@Override
		public void run() {

			// A denied permission is only logged; the loop still goes on to create recorders.
			int permChk = PermissionChecker.checkSelfPermission(service, Manifest.permission.RECORD_AUDIO);
			if (permChk != PackageManager.PERMISSION_GRANTED) {
				GeneralInfo.log("user has denied our permission to record audio");
			}
			GeneralInfo.log("check record audio permission: "+permChk);

			// Each turn handles any lock first, then tries to fill channel 1 and then channel 2.
			while (threadShouldRun && exitDriveID == 0) {

				// Active lock function used to lock the driver/passenger status
				if (did_activeLock != 0) {
					// A lock forces truedriver: 1 makes it true and -1 makes it false.
					if (did_activeLock == 1) {
						truedriver = true;
					} else if (did_activeLock == -1) {
						truedriver = false;
					}
				}

				// Rechecking logic
				if (did_activeLock != 0) {

					GeneralInfo.log("Going into active lock loop");

					// No audio is captured while locked, and truedriver is re-asserted each
					// second. Once Policy.driveIDRecheck seconds have passed since the lock, it
					// clears the recent and recheck tallies, passes the lock's sign to
					// did_activeRecheck and unlocks, so run() starts verifying. For example,
					// driveIDRecheck 300 with a lock at 1000 s leaves at 1300 s. With 0 or less it
					// waits until exitDriveID is set.
					int loopy = 1;
					while (loopy == 1 && exitDriveID == 0) {

						try {

							if (did_activeLock == 1) {
								truedriver = true;
							} else if (did_activeLock == -1) {
								truedriver = false;
							}

							if (Policy.driveIDRecheck > 0) {
								if ((((System.currentTimeMillis() / 1000) - did_activeLockTime) >= Policy.driveIDRecheck)) {

									GeneralInfo.log("Starting audio lock recheck");

									did_recentCounter = 0;
									did_recentSum = 0;
									did_recheckSum = 0;
									did_recheckCounter = 0;

									did_activeRecheck = did_activeLock;
									did_activeLock = 0;
									loopy = 0;
								}
							}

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
								// While the opt-in prompt is pending, truedriver is held true
								// every second.
								truedriver=true;
								Thread.sleep(1000);
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
						}

						// Each capture uses a fresh AudioRecord that is released afterwards, so
						// the microphone is held only while reading.
						if (exitDriveID == 0) {

							// Create a new instance of the audio recorder
							audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
									channelConfiguration, audioEncoding, bufferSize);

							// Start audio recording
							audioRecord.startRecording();

							// Read audio samples
							int insertCount = 0;
							int readCount = 0;

							// Reads up to 2048 samples at a time and appends them at insertCount.
							// With full reads, 31 reads fill 63488 samples, and the 32nd copies
							// only 612 of its 2048 into the 64100-sample buffer; the rest are
							// dropped.
							do {
								readCount = audioRecord.read(rawAudioBuffer2, 0, audioBufferLength);

								// A negative read, or a zero read on a stopped recorder, replaces
								// the recorder after a 1 s pause. Samples already appended are
								// kept, so one capture can span the gap.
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

							try {
								audioRecord.stop();
								audioRecord.release();
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
							// Set only after the buffer is complete and the recorder is released,
							// so run() gets a full capture. If exitDriveID stops the loop early,
							// the flag is still set.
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

						// Channel 2 follows channel 1's steps but does not wait for a pending
						// opt-in prompt.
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
					// Any failure in either capture releases the current recorder before the next
					// turn.
					ExceptionTracker.log(e);
					try {
						if (audioRecord != null) {
							audioRecord.release();
						}
					} catch (Exception releaseError) {
						ExceptionTracker.log(releaseError);
					}
				}

			} // while live

		} // thread
	} //thread class


	/**
	 * Maps the analysis state to truedriver. With data and a passenger verdict it sets passenger,
	 * unless a driver verdict came recently enough, in which case truedriver is unchanged. With
	 * data and a driver verdict it sets driver. With no data for over 15 s since construction it
	 * defaults to driver. An active recheck overrides all of these.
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
				// For example, getPassengerModeDelay 60 allows (60-30)*1000 = 30000 ms after the
				// last driver verdict before switching to passenger. Policy.driveIDPassSecs is
				// compared directly with the millisecond difference.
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
			// lastPassTime is refreshed whenever this branch leaves a passenger verdict.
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
	 * MovingThread calls this about every 500 ms. It applies two timeouts that default to driver,
	 * then counts one unit of driver or passenger time and asks CellService to keep or lift
	 * blocking.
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
			// The audio timeout fires when hasDataTime is older than 15000 ms, or 15000 +
			// driveIDRecheck*1000 ms when rechecks are on; for example, 300 gives 315000 ms. It is
			// skipped during calls and, with defaultPassengerZone 1, within 15 s of lastConnTime.
			if(Policy.debugDriveID>=7) GeneralInfo.log("Became driver due to lack of audio");
			truedriver = true;
		}

		// Determine what we need to do
		if (acquired) {
			// Time is counted only after PerformDriveID has set acquired. A passenger verdict
			// lifts blocking through override(), and a driver verdict restores it through
			// removeOverride(). Before acquisition, blocking is lifted unless truedriver is
			// already set.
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
	 * Marks that this class lifted blocking, sets Policy.allowBlocking to 0 and sends the UNBLOCK
	 * action to CellService. It runs on every passenger call, not only when the verdict changes.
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

	/**
	 * Acts only if override() ran. It clears the flag either way, restores Policy.allowBlocking
	 * only when Globals.overrode is false, and sends BLOCK only while moving.
	 */
	private void removeOverride() {
		try {
			if (override) {
				override = false;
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

	/**
	 * The body is empty; run() calls it with a line id and status text.
	 */
	public void displayToLine(int line, String message) {
	}

	/**
	 * Loops while Globals.moving is true and exitDriveID is 0, calling doAudioPassenger every 500
	 * ms. When the loop ends it calls removeOverride.
	 */
	private class MovingThread extends Thread {
		@Override
		public void run() {

			// Checking and setting the flag under the outer object's lock means only one
			// MovingThread loops at a time. The flag is cleared after the loop, including after a
			// caught exception.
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
				removeOverride();
			} catch (Exception e) { ExceptionTracker.log(e); }

			runningMovingThread = false;
		}
	}
}
