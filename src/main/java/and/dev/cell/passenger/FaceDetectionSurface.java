package and.dev.cell.passenger;

import and.dev.cell.ExceptionTracker;
import and.dev.cell.GeneralInfo;
import and.dev.cell.PassengerScreenBase;
import and.dev.cell.R;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

/**
 * SurfaceView that uses a FaceDetector to check if there is a user. It also creates the cameraSource behind the scenes
 * and starts tensorflow on the passenger screen when it finds a face
 */
public class FaceDetectionSurface extends SurfaceView implements SurfaceHolder.Callback {
    private GraphicOverlay mGraphicOverlay;
    TextView mTextView;
    private CameraSource mCameraSource;
    private static final int RC_HANDLE_GMS = 9001;
    private Context mContext;
    private boolean mSurfaceAvailable;
    private boolean mStartRequested;
    private FaceDetectionSurface mThis;
    PassengerScreenBase mPassengerScreen;
    Handler mainLooper = null;
    /**
     * Help Mode is triggered after a timeout and then acts as if a face had been found, so that processing continues
     * without a detected face
     */
    public boolean triggeredHelpMode = false;
    static int resets = 0;

    // only used in help mode
    Handler helpModeHandler = null;
    boolean foundFace = false;
    private final Object mFoundFaceLock = new Object();
    boolean stopping = false;


    /**
     * Builds the surface and its handlers but opens no camera. The camera source is built later,
     * in surfaceChanged.
     */
    public FaceDetectionSurface(Context context, GraphicOverlay gv, TextView textView, PassengerScreenBase passengerScreen) {
        super(context);
        mContext = context;
        mPassengerScreen = passengerScreen;
        mThis = this;
        mStartRequested = false;
        mSurfaceAvailable = false;

        mGraphicOverlay = gv;
        getHolder().addCallback(this);
        // Handler bound to the main looper, so runOnUiThread posts there from whatever thread
        // calls it.
        mainLooper = new Handler(context.getMainLooper());
        // helpModeHandler is created inside a runnable posted to the main looper, so it stays null
        // until that runnable has run on the main thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                helpModeHandler = new Handler();
            }
        });

        mTextView = textView;

        // allow other camera behind
        this.setZOrderMediaOverlay(true);
    }

    /**
     * A null source stops the current one without releasing it and requests no start. A non-null
     * source replaces mCameraSource and starts once the surface is available.
     */
    public void start(CameraSource cameraSource) {
        try {
            if (cameraSource == null) {
                stop();
            }

            mCameraSource = cameraSource;

            if (mCameraSource != null) {
                mStartRequested = true;
                startIfReady();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Safely calls cameraSource.stop()
     */
    public synchronized void stop() {
        try {
            GeneralInfo.log("mCameraSource: " + mCameraSource);
            if (mCameraSource != null) {
                mCameraSource.stop();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Safely calls cameraSource.release()
     */
    public synchronized void release() {
        try {
            if (mCameraSource != null) {
                GeneralInfo.log("releasing camera source");
                mCameraSource.release();
                mCameraSource = null;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void startHelpMode() {
        try {
            // After 3 * 1000 ms the flag is set and foundFace runs as if a face had been seen.
            // From then on every startIfReady goes straight to foundFace.
            helpModeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    triggeredHelpMode = true;
                    foundFace();
                }
            }, 3 * 1000);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private synchronized void startIfReady() {
        try {
            if (triggeredHelpMode) {
                foundFace();
                return;
            }

            // A start needs both a request from start() and a surface from surfaceChanged.
            // Whichever comes last triggers it, and onLayout keeps retrying until both hold.
            if (mStartRequested && mSurfaceAvailable) {
                GeneralInfo.log("starting face detection...");
                // Reset on every start so the next face calls foundFace again, and an earlier
                // stopAndReleaseCameraSource no longer blocks startTensorFlow.
                foundFace = false;
                stopping = false;
                try {
                    mCameraSource.start(getHolder());
                } catch (Exception ex) {
                    GeneralInfo.log("camera is busy: " + ex);
                    mPassengerScreen.showCameraBusyDialog();
                    mCameraSource.release();
                    mCameraSource = null;
                    mStartRequested = false;
                    return;
                }

                if (mGraphicOverlay != null) {
                    // The overlay gets the short side as width in portrait. For a 640x480 preview,
                    // portrait passes (480, 640) and landscape passes (640, 480).
                    Size size = mCameraSource.getPreviewSize();
                    int min = Math.min(size.getWidth(), size.getHeight());
                    int max = Math.max(size.getWidth(), size.getHeight());
                    if (isPortraitMode()) {
                        mGraphicOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
                    } else {
                        GeneralInfo.log("not in portrait mode...");
                        mGraphicOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
                    }
                    mGraphicOverlay.clear();
                }
                // Cleared only after a successful start, so later onLayout passes do not start the
                // camera again.
                mStartRequested = false;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surface) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surface) {
        GeneralInfo.log("inside surfaceDestoryed... releasing and nulling out face detector");
        // Clearing this ends the IsOperationalThread loop on its next pass.
        mSurfaceAvailable = false;
        mThis.stop();
        mThis.release();
        // The detector is released after the camera source built on it has been stopped and
        // released.
        if (mDetector != null) {
            mDetector.release();
        }
        mDetector = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Set before createCameraSource, because the IsOperationalThread it may start only loops
        // while mSurfaceAvailable is true.
        mSurfaceAvailable = true;
        try {
            GeneralInfo.log("inside surfaceChanged");
            mThis.stop();
            mThis.release();
            if (mDetector != null) {
                mDetector.release();
            }
            // Each surface change builds a new detector and camera source, then starts them. The
            // last startIfReady is a no-op once the start has cleared mStartRequested.
            createCameraSource();
            startCameraSource();
            startIfReady();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            startIfReady();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private FaceDetector mDetector = null;

    /**
     * Returns if the device is currently in portrait mode, which is what is expected to track faces
     */
    private boolean isPortraitMode() {
        try {
            int orientation = mContext.getResources().getConfiguration().orientation;

            // Orientations other than landscape and portrait, and any exception, fall through to
            // false.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return false;
            }
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                return true;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }


        GeneralInfo.log("isPortraitMode returning false by default");
        return false;
    }

    /**
     * Sets foundFace to true, then stops the camera and starts tensorflow inside of a thread so that it is done in parallel
     */
    public void foundFace() {
        try {
            // Trackers call this on every update. The flag makes it act once per detection cycle,
            // and only startIfReady resets it.
            boolean first;
            synchronized (mFoundFaceLock) {
                first = !foundFace;
                foundFace = true;
            }
            if (first) {
                GeneralInfo.log("found face");
                // Shutdown runs on a new thread, so the tracker callback or handler that called
                // this returns without waiting for the camera to stop.
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            mThis.stop();
                            mThis.release();

                            // Set by stopAndReleaseCameraSource when the source is being shut
                            // down. In that case TensorFlow is not started.
                            if (!mThis.stopping) {
                                GeneralInfo.log("calling start tensor flow");
                                mPassengerScreen.startTensorFlow();
                            }
                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    }
                };
                thread.start();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Posts runnable to the main thread.
     *
     * @param runnable the code to run on the main thread
     */
    private void runOnUiThread(Runnable runnable) {
        try {
            mainLooper.post(runnable);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Updates the text associated with the dependecywait
     * @param text the text to show on the dependencywait
     */
    private void updateText(final String text) {
        try {
            if (mTextView != null) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        mTextView.setText(text);
                    }
                });
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Used in a separate thread to determine if the FaceDetector has proper dependecies
     * Within a loop (that waits 1000ms) the method checks whether the detector is operational
     * and shows a waiting text; after more than 10 tries the passenger detection is reset
     */
    class IsOperationalThread extends Thread {

        @Override
        public void run() {
            try {
                // Only one waiter runs at a time. checkIsOperational also reads this flag before
                // starting another.
                if (!isOperationalThreadRunning) {
                    isOperationalThreadRunning = true;
                    int count = 0;
                    // The loop also ends when the surface goes away or help mode has been
                    // triggered.
                    while (mSurfaceAvailable && !triggeredHelpMode) {
                        // Polls once per second. Since the reset fires when count reaches 11, it
                        // comes after about 11 seconds of a non-operational detector.
                        Thread.sleep(1000);
                        // surfaceDestroyed or a reset can null the detector while this thread
                        // sleeps.
                        if (mDetector == null) {
                            break;
                        }

                        if (mDetector.isOperational()) {
                            updateText("");
                            break;
                        } else {
                            count++;

                            StringBuilder wait = new StringBuilder(getContext().getResources().getString(R.string.face_detection_face));
                            // The dots cycle with count: 1 -> ".", 2 -> "..", 3 -> "...", 4 -> "",
                            // 5 -> ".".
                            for (int i = 0; i < count % 4; i++) {
                                wait.append(".");
                            }

                            updateText(wait.toString());

                            GeneralInfo.log(wait.toString());


                            if (count > 10) {
                                updateText("");
                                GeneralInfo.log("resetting passenger detection because we have been waiting for 10 seconds for dependencies to load");
                                resets++;
                                // Cleared before resetPassengerDetection so that a new waiter can
                                // start from it.
                                isOperationalThreadRunning = false;
                                mThis.stop();
                                mThis.release();
                                mDetector.release();
                                mDetector = null;
                                mPassengerScreen.resetPassengerDetection();
                                break;
                            }
                        }


                    }
                    isOperationalThreadRunning = false;
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }

    // keep track of if the thread to update text is running
    boolean isOperationalThreadRunning = false;

    /**
     * Creates the trackers used to detect when a face has been found within the detections
     */
    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {

        @Override
        public Tracker<Face> create(Face face) {
            // Each tracked face gets its own tracker and FaceGraphic, all drawing on the shared
            // overlay.
            return new GraphicFaceTracker(mGraphicOverlay);
        }
    }

    public class GraphicFaceTracker extends Tracker<Face> {
        private GraphicOverlay mOverlay;
        public FaceGraphic mFaceGraphic;

        GraphicFaceTracker(GraphicOverlay overlay) {
            mOverlay = overlay;
            mFaceGraphic = new FaceGraphic(overlay);
        }

        /**
         * Called when a new face is detected; the face only counts if the device is vertical
         *
         * @param faceId the id of the detected face
         * @param item the detected face
         */
        @Override
        public void onNewItem(int faceId, Face item) {
            try {
                // once we find a face, make sure it is vertical
                if (PassengerScreenBase.vertical) {
                    GeneralInfo.log("FOUND FACE!!!");
                    mFaceGraphic.setId(faceId);
                    foundFace();
                } else {
                    GeneralInfo.log("not using face because not vertical");
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        /**
         * Called multiple times as the face moves; draws the face while the device is vertical
         *
         * @param detectionResults the current detections
         * @param face the updated face
         */
        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
            try {
                // Faces count only while the device is vertical. A device held flat never ends
                // detection unless help mode triggers.
                if (PassengerScreenBase.vertical) {
                    mOverlay.add(mFaceGraphic);
                    mFaceGraphic.updateFace(face);
                    foundFace();
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        /**
         * Called whenever the face is missing from the current detections
         *
         * @param detectionResults the current detections
         */
        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
            try {
                // Hides this face's graphic while it is missing. onUpdate adds it back when the
                // face reappears.
                mOverlay.remove(mFaceGraphic);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        /**
         * Called when the face is no longer tracked
         */
        @Override
        public void onDone() {
        }
    }

    /**
     * Creates the cameraSource for the FaceDetectionSurface
     *
     * @return always true
     */
    public boolean createCameraSource() {
        try {
            //Open the front facing Camera
            GeneralInfo.log("creating camera source in faceDetectionSurface.... resets: " + resets);
            Context context = mContext;
            mDetector = new FaceDetector.Builder(context)
                    .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                    .build();

            // The MultiProcessor hands each detected face to a tracker from
            // GraphicFaceTrackerFactory.
            Detector.Processor<Face> localmDetector = new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory()).build();

            mDetector.setProcessor(localmDetector);

            // handles if the FaceDetector is not operational (According to docs, this occurs when there are no dependencies)
            // this loops while the object is not operational
            checkIsOperational();

            // These are requested values. startIfReady reads the actual preview size from
            // getPreviewSize.
            mCameraSource = new CameraSource.Builder(mContext, mDetector)
                    .setRequestedPreviewSize(640, 480)
                    .setFacing(1)
                    .setRequestedFps(1.0f)
                    .build();

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return true;
    }

    /**
     * Starts up the thread that waits for the FaceDetector to become operational, if needed
     */
    private void checkIsOperational() {
        try {
            // The waiting thread starts only if the detector is not operational right now and no
            // waiter is already running.
            if (mDetector != null && !mDetector.isOperational()) {
                if (!isOperationalThreadRunning) {
                    new IsOperationalThread().start();
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Safely stops and releases the cameraSource in FaceDetectionSurface
     */
    public synchronized void stopAndReleaseCameraSource() {
        try {
            if (mCameraSource != null) {
                GeneralInfo.log("stopping and releasing camera source in faceDetectionSurface");
                // Set first, so a foundFace thread already in flight skips startTensorFlow.
                stopping = true;
                mCameraSource.stop();
                mCameraSource.release();
                mCameraSource = null;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Starts up face detection with mCameraSource
     */

    public void startCameraSource() {
        try {
            // check that the device has play services available.
            int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                    mContext);
            // A missing or outdated Play Services result is only logged, and startup continues
            // anyway.
            if (code != ConnectionResult.SUCCESS) {
                GeneralInfo.log("we may need to update google play services... error code: " + code);
            }


            if (mCameraSource != null) {
                try {
                    start(mCameraSource);
                } catch (Exception e) {
                    GeneralInfo.log("Unable to start camera source " + e);
                    ExceptionTracker.log(e);
                    mCameraSource.release();
                    mCameraSource = null;
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
