/*
 * Runs a camera preview through an image classifier to decide when to put a passenger agreement
 * prompt on screen. The constructor checks for the model file, starts an inference thread and
 * reads class ids from a meta file. surfaceChanged starts the preview with a frame callback that
 * converts each frame to ARGB in native code, draws it into a 299 by 299 crop and posts
 * classification to that thread. Inference keeps per-category counts of consecutive frames above a
 * threshold, then runs postInferenceCallback, which stops the camera and prompts the passenger
 * screen once a count reaches its required value or help mode was triggered. The computing flag
 * keeps one frame in flight, and frames arriving meanwhile are dropped.
 */
package and.dev.cell.passenger;

import and.dev.cell.ExceptionTracker;
import and.dev.cell.GeneralInfo;
import and.dev.cell.Globals;
import and.dev.cell.OverrideScreen;
import and.dev.cell.PassengerScreenBase;
import and.dev.cell.Policy;
import and.dev.cell.ServerCommunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class TensorSurface extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Passed to the classifier together with the model file as its label list.
     */
    private static final String LABEL_FILE =
            "file:///android_asset/labels.txt";

    /**
     * Side length of the square crop fed to the classifier; also sizes croppedBitmap and the
     * target of frameToCropTransform.
     */
    public static final int INPUT_SIZE = 299;
    private static final int IMAGE_MEAN = 128;
    private static final float IMAGE_STD = 128.0f;
    /**
     * Input and output node names handed to TensorFlowImageClassifier.create, together with the
     * mean and std above.
     */
    private static final String INPUT_NAME = "Mul";
    private static final String OUTPUT_NAME = "final_result";

    protected static final boolean SAVE_PREVIEW_BITMAP = false;
    private static final float TEXT_SIZE_DIP = 10;
    private static final boolean MAINTAIN_ASPECT = true;

    private Integer sensorOrientation;
    private Classifier classifier;
    /**
     * Maps the full preview frame into the INPUT_SIZE square; rebuilt in onPreviewSizeChosen
     * whenever the frame buffers are re-created, with cropToFrameTransform as its inverse.
     */
    private Matrix frameToCropTransform;
    private Matrix cropToFrameTransform;
    /**
     * Replaced for every accepted frame so it captures that frame's byte array; the inference
     * thread runs it after classifying.
     */
    protected Runnable postInferenceCallback;
    /**
     * Set in the frame callback and cleared by the inference runnable (or on a conversion
     * failure); while set, new preview frames return at once without being processed.
     */
    protected boolean computing = false;
    /**
     * Stays empty if the constructor fails before it is set; otherwise it points at model3.pb in
     * the app files directory.
     */
    private String modelPath = "";

    /**
     * rgbFrameBitmap holds the whole converted frame and croppedBitmap the square the classifier
     * reads; both are reused for every frame.
     */
    protected Bitmap rgbFrameBitmap = null;
    protected Bitmap croppedBitmap = null;
    /**
     * Allocated on the first frame, and again after a conversion failure sets it back to null,
     * which also re-runs onPreviewSizeChosen.
     */
    private int[] rgbBytes = null;
    protected int previewWidth = 0;
    protected int previewHeight = 0;

    private SurfaceHolder mHolder;
    Context context = null;
    private Camera mCamera;
    /**
     * Six class ids read from the meta file. Slots the file doesn't fill stay -1, so they match
     * no category.
     */
    private int[] passengerIndex = {-1, -1, -1, -1, -1, -1};
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Field 1 of the meta file; it stays 0 when the file is missing or unparseable.
     */
    int myModelVersion = 0;
    /**
     * Each counter holds how many consecutive classified frames had that category above
     * Policy.signalThresholdPassenger; one frame at or below the threshold resets it to 0.
     */
    volatile int hadImagesDriver = 0;
    volatile int hadImagesSteering = 0;
    volatile int hadPassengerBackLeft = 0;
    volatile int hadPassengerBackRight = 0;
    volatile int hadPassengerPub = 0;
    volatile int hadPassengerBus = 0;

    //high
    volatile int hadImagesDriver2 = 0;
    /**
     * Same counting as the set above, against Policy.signalThresholdPassengerHigh, and compared
     * with requiredPassengerSettingCountHigh.
     */
    volatile int hadImagesSteering2 = 0;
    volatile int hadPassengerBackLeft2 = 0;
    volatile int hadPassengerBackRight2 = 0;
    volatile int hadPassengerPub2 = 0;
    volatile int hadPassengerBus2 = 0;

    /**
     * Built once in surfaceChanged and reused by start() when the camera is reopened.
     */
    Camera.PreviewCallback mPreviewCallback = null;
    /**
     * Static, so one call to triggeredHelpMode affects every instance; cleared after the help
     * upload and prompt.
     */
    public static boolean mTriggeredHelpMode = false;
    /**
     * Driver confidence of the latest classified frame, 0 if no result matched slot 0; used in the
     * upload file name.
     */
    float mPercentDriver = 0F;
    PassengerScreenBase mPassengerScreen;
    /**
     * Parameters read at construction and reapplied in start() to the newly opened camera.
     */
    Camera.Parameters mCamParams;

    /**
     * Work stops early if the model file is absent, so no surface callback is registered and the
     * preview never starts here; every other failure is logged and swallowed.
     */
    public TensorSurface(Context context, Camera camera, PassengerScreenBase passengerScreen){
        super(context);

        try {

            this.context = context;
            mCamera = camera;
            mPassengerScreen = passengerScreen;
            mCamParams = mCamera.getParameters();

            modelPath = context.getFilesDir() + java.io.File.separator + "model3.pb";
            Boolean modelExists = (new File(modelPath)).exists();
            // Returning here leaves mHolder and handler null; runInBackground checks handler for
            // this case.
            if (!modelExists) {
                GeneralInfo.log("model file does not exist yet...");
                return;
            }

            //  attach the surfaceCallback interface
            mHolder = getHolder();
            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // deprecated setting

            // A single looper thread, so classifications run one at a time in posting order.
            handlerThread = new HandlerThread("inference");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());


            //  meta file: model version, then the class indices of the passenger categories
            String meta = readModelMetaFile();
            // Fields are separated by '|'. Field 0 is ignored, field 1 is the model version, and
            // fields 2..7 fill passengerIndex in order; extra fields are ignored. E.g.
            // "a|3|10|11|12|13|14|15" gives version 3 and indices 10..15. An empty or unreadable
            // file leaves one element, so split[1] throws and the catch below leaves version 0 and
            // all indices -1.
            String[] split = meta.split("\\|");
            myModelVersion = Integer.parseInt(split[1]);

            for (int i = 2; i < split.length; i++) {
                int v = i-2;
                if (v >= passengerIndex.length){
                    break;
                }
                passengerIndex[v] = Integer.parseInt(split[i]);
            }
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Releases the camera as soon as the surface goes away so no frame arrives without a display.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        GeneralInfo.log("inside TensorSurface.surfaceDestroyed()");
        releaseCamera();
    }

    /**
     * Stops any running preview, attaches the holder, builds the frame callback on the first call
     * only, then restarts the preview with that callback.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
            }
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(mHolder);
            }

            if (mPreviewCallback == null) {
                mPreviewCallback = new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(final byte[] bytes, final Camera camera) {
                        // The camera delivers frames faster than inference; while one is in flight
                        // the rest are dropped, not queued.
                        if (computing) {
                            return;
                        }
                        computing = true;

                        try {
                            // Runs on the first frame and after any failure that reset rgbBytes,
                            // so the classifier and bitmaps follow the current preview size.
                            if (rgbBytes == null) {
                                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                                // The swap is undone by onPreviewSizeChosen: for a 640 x 480
                                // preview this sets width 480 and height 640, then the call with
                                // (640, 480) sets previewWidth 640 and previewHeight 480, matching
                                // the camera's buffer layout.
                                previewHeight = previewSize.width;
                                previewWidth = previewSize.height;
                                GeneralInfo.log("inside tensorsurface: " + previewWidth + " x " + previewHeight);
                                rgbBytes = new int[previewWidth * previewHeight];
                                onPreviewSizeChosen(previewHeight, previewWidth, 90);
                            }

                            // Decodes the YUV 4:2:0 semi-planar frame into one ARGB int per pixel,
                            // previewWidth by previewHeight.
                            convertYUV420SPToARGB8888(bytes, rgbBytes, previewWidth, previewHeight, false);
                        } catch (final Exception e) {
                            // Resetting rgbBytes forces a full re-initialisation on the next
                            // frame, and clearing computing lets that frame in.
                            ExceptionTracker.log(e);
                            rgbBytes = null;
                            computing = false;
                            return;
                        }

                        // After inference, this checks the steering and four passenger counters
                        // against Policy.requiredPassengerSettingCount and the second set against
                        // the High count; driver counters do not take part. Any one reaching its
                        // count takes the passenger path; otherwise a pending help request is
                        // served.
                        postInferenceCallback =  new Runnable() {
                            @Override
                            public void run() {
                                // stop() may have released the camera between this frame and the
                                // end of its inference.
                                if (mCamera == null){
                                    return;
                                }

                                mCamera.addCallbackBuffer(bytes);

                                //  Check for too much steering wheel signal or passenger signal
                                boolean passengerSignals = (
                                    hadImagesSteering >= Policy.requiredPassengerSettingCount ||
                                    hadPassengerBackLeft >= Policy.requiredPassengerSettingCount ||
                                    hadPassengerBackRight >= Policy.requiredPassengerSettingCount ||
                                    hadPassengerPub >= Policy.requiredPassengerSettingCount ||
                                    hadPassengerBus >= Policy.requiredPassengerSettingCount ||
                                    hadImagesSteering2 >= Policy.requiredPassengerSettingCountHigh ||
                                    hadPassengerBackLeft2 >= Policy.requiredPassengerSettingCountHigh ||
                                    hadPassengerBackRight2 >= Policy.requiredPassengerSettingCountHigh ||
                                    hadPassengerPub2 >= Policy.requiredPassengerSettingCountHigh ||
                                    hadPassengerBus2 >= Policy.requiredPassengerSettingCountHigh
                                );

                                //  passed check so show prompt agreement dialog
                                if (passengerSignals){

                                    GeneralInfo.log("passed passenger check");

                                    // Releasing the camera first means no new frames start; any
                                    // callback already queued returns at the null check above.
                                    stop();

                                    SharedPreferences prefs = context.getSharedPreferences("diagnosticMode",
                                            Context.MODE_PRIVATE);
                                    // With diagnostic mode at 1, the inference step has just
                                    // written tensor.jpg, so this uploads the frame that tripped
                                    // the check.
                                    int dm = prefs.getInt("diagnosticMode", 0);
                                    if (dm == 1){
                                        sendBitmap("routine");
                                    }

                                    // The prompt appears only when OverrideScreen allows an
                                    // override; otherwise the user gets the moving requirement
                                    // message.
                                    boolean canBePassenger = OverrideScreen.canDoPassengerOverride();
                                    if (canBePassenger){
                                        mPassengerScreen.promptForPassengerAgreement(1);
                                    }
                                    else{
                                        mPassengerScreen.showErrorDialog("You must be moving to use passenger mode");
                                    }
                                }
                                else if (mTriggeredHelpMode){
                                    // Uploads tensor.jpg, which the inference step writes whenever
                                    // the help flag is set, under a folder named by the phone
                                    // number.
                                    sendBitmap("help/" + Globals.phoneNumber);
                                    stop();

                                    mPassengerScreen.promptForPassengerAgreement(2);

                                    // Cleared last so one trigger leads to a single upload and
                                    // prompt.
                                    mTriggeredHelpMode = false;
                                }
                            }
                        };

                        // Drawing happens on the camera callback thread; only classification moves
                        // to the inference thread.
                        processImageRGBbytes(rgbBytes);
                    }
                };
            }

            if (mCamera != null) {
                // The callback is set before startPreview so the first frame is already delivered
                // to it.
                mCamera.setPreviewCallback(mPreviewCallback);
                mCamera.startPreview();
            }
        } catch (Exception e){
            GeneralInfo.log("Error starting camera preview: " + e.getMessage());
            ExceptionTracker.log(e);
        }
    }

    /**
     * Called with the frame's width and height and a base rotation of 90; it creates a new
     * classifier, both bitmaps and both matrices each time.
     */
    public void onPreviewSizeChosen(final int width, final int height, final int rotation) {
        classifier =
                TensorFlowImageClassifier.create(
                        context.getAssets(),
                        modelPath,
                        LABEL_FILE,
                        INPUT_SIZE,
                        IMAGE_MEAN,
                        IMAGE_STD,
                        INPUT_NAME,
                        OUTPUT_NAME);

        previewWidth = width;
        previewHeight = height;

        // getRotation() returns a Surface.ROTATION_* constant (0 to 3), not degrees, so it is
        // scaled by 90; with ROTATION_0 this stays at the 90 passed in.
        sensorOrientation = rotation + 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        // The full-frame bitmap matches the converted buffer; the crop is always INPUT_SIZE
        // square.
        rgbFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        croppedBitmap = Bitmap.createBitmap(INPUT_SIZE, INPUT_SIZE, Bitmap.Config.ARGB_8888);
        // For a 640 x 480 frame at 90 degrees the matrix rotates about the centre, scales by
        // 299/480 (about 0.623) and recentres at 149.5; the rotated frame spans y from about -49.8
        // to 348.8, and the final shift of about -49.8 puts its bottom edge at 299.
        frameToCropTransform =
                getTransformationMatrix(
                        previewWidth, previewHeight,
                        INPUT_SIZE, INPUT_SIZE,
                        sensorOrientation, MAINTAIN_ASPECT);

        //  inverse mapping from the crop back to the frame
        cropToFrameTransform = new Matrix();
        // Filled by invert; it is left unchanged if the matrix cannot be inverted.
        frameToCropTransform.invert(cropToFrameTransform);
    }

    /**
     * Implemented in the library loaded by the static block below; calling it without that library
     * throws UnsatisfiedLinkError.
     */
    public native void convertYUV420SPToARGB8888(byte[] input, int[] output, int width, int height, boolean halfSize);

    /**
     * False when the native library is missing; the passenger screen then says so instead of
     * starting the camera.
     */
    public static boolean nativeLibraryLoaded = false;

    static {
        // Loads the native code behind convertYUV420SPToARGB8888 once, when the class is first
        // loaded. A missing library is recorded instead of failing class initialisation.
        try {
            System.loadLibrary("tensorflow_demo");
            nativeLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            GeneralInfo.log("native library tensorflow_demo not found: " + e);
        }
    }

    /**
     * Returns the whole text of modelmeta.txt from the files directory, or an empty string if it
     * cannot be opened; the lock on this shares the monitor with the synchronized camera methods.
     */
    public String readModelMetaFile(){
        String s = "";
        synchronized (this) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(context.getFilesDir() + File.separator + "modelmeta.txt");
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                int ch;
                char[] inputBuffer= new char[256];
                // Reads in 256-character chunks and appends each, so files of any length are read
                // whole.
                while ((ch = bufferedReader.read(inputBuffer))!=-1) {
                    s += new String(inputBuffer, 0, ch);
                }
                inputStream.close();
            }
            catch (Exception e) {
                ExceptionTracker.log(e);
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            }
        }
        return s;
    }

    /**
     * Posts to the inference thread's looper; with no handler (model file missing) the runnable is
     * dropped.
     */
    protected synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * Copies the converted pixels into the frame bitmap, then draws them through
     * frameToCropTransform into the square crop that is classified on the inference thread.
     */
    protected void processImageRGBbytes(int[] rgbBytes ) {
        rgbFrameBitmap.setPixels(rgbBytes, 0, previewWidth, 0, 0, previewWidth, previewHeight);
        final Canvas canvas = new Canvas(croppedBitmap);
        canvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);

        // classify on the inference thread
        runInBackground(new Runnable() {
            @Override
            public void run() {
                SystemClock.uptimeMillis();
                // The classifier reads croppedBitmap directly; it is not redrawn meanwhile because
                // computing blocks new frames until this runnable clears it.
                final List<Classifier.Recognition> results = classifier.recognizeImage(croppedBitmap);
                if (results.size() == 0){
                    GeneralInfo.log(10000L, "no results");
                }
                else {
                    String resultString = "";
                    float driverPercent = 0, steeringPercent = 0, backRightPercent = 0, backLeftPercent = 0, pubPercent = 0, busPercent = 0;
                    // Reset before the loop so a frame with no driver match reports 0 rather than
                    // the previous frame's value.
                    mPercentDriver = 0;

                    for (final Classifier.Recognition result : results) {
                        resultString += "id: " + result.getId() + " conf: " + result.getConfidence() + ",";
                        // Result ids are compared as integers with the six slots read from the
                        // meta file.
                        int categoryID = Integer.parseInt(result.getId());
                        float confidence = result.getConfidence();

                        // Slots map to driver, steering, back right, back left, pub and bus in
                        // that order; a category missing from the results keeps confidence 0,
                        // which resets its counter below.
                        if (passengerIndex[0] == categoryID) {
                            mPercentDriver = confidence;
                            driverPercent = confidence;
                        }
                        if (passengerIndex[1] == categoryID) {
                            steeringPercent = confidence;
                        }
                        if (passengerIndex[2] == categoryID) {
                            backRightPercent = confidence;
                        }
                        if (passengerIndex[3] == categoryID) {
                            backLeftPercent = confidence;
                        }
                        if (passengerIndex[4] == categoryID) {
                            pubPercent = confidence;
                        }
                        if (passengerIndex[5] == categoryID) {
                            busPercent = confidence;
                        }
                    }

                    // The back-right confidence is what the screen receives as its passenger
                    // value.
                    updateDebug(driverPercent, steeringPercent, backRightPercent, croppedBitmap);

                    GeneralInfo.log("results: " + resultString);

                    // Counts consecutive hits: with a threshold of 0.5, confidences 0.6, 0.7, 0.4
                    // give 1, 2, then 0.
                    if (steeringPercent > Policy.signalThresholdPassenger) {
                        hadImagesSteering++;
                    } else {
                        hadImagesSteering = 0;
                    }
                    if (driverPercent > Policy.signalThresholdPassenger) {
                        hadImagesDriver++;
                    } else {
                        hadImagesDriver = 0;
                    }
                    if (backLeftPercent > Policy.signalThresholdPassenger) {
                        hadPassengerBackLeft++;
                    } else {
                        hadPassengerBackLeft = 0;
                    }
                    if (backRightPercent > Policy.signalThresholdPassenger) {
                        hadPassengerBackRight++;
                    } else {
                        hadPassengerBackRight = 0;
                    }
                    if (pubPercent > Policy.signalThresholdPassenger) {
                        hadPassengerPub++;
                    } else {
                        hadPassengerPub = 0;
                    }
                    if (busPercent > Policy.signalThresholdPassenger) {
                        hadPassengerBus++;
                    } else {
                        hadPassengerBus = 0;
                    }

                    //high
                    if (steeringPercent > Policy.signalThresholdPassengerHigh) {
                        // Second set with its own threshold, so the two sets can trigger at
                        // different confidence and run-length pairs.
                        hadImagesSteering2++;
                    } else {
                        hadImagesSteering2 = 0;
                    }
                    if (driverPercent > Policy.signalThresholdPassengerHigh) {
                        hadImagesDriver2++;
                    } else {
                        hadImagesDriver2 = 0;
                    }
                    if (backLeftPercent > Policy.signalThresholdPassengerHigh) {
                        hadPassengerBackLeft2++;
                    } else {
                        hadPassengerBackLeft2 = 0;
                    }
                    if (backRightPercent > Policy.signalThresholdPassengerHigh) {
                        hadPassengerBackRight2++;
                    } else {
                        hadPassengerBackRight2 = 0;
                    }
                    if (pubPercent > Policy.signalThresholdPassengerHigh) {
                        hadPassengerPub2++;
                    } else {
                        hadPassengerPub2 = 0;
                    }
                    if (busPercent > Policy.signalThresholdPassengerHigh) {
                        hadPassengerBus2++;
                    } else {
                        hadPassengerBus2 = 0;
                    }

                    // The file is written on this thread before postInferenceCallback runs, so the
                    // upload in that callback reads this frame.
                    if (mTriggeredHelpMode) {
                        saveBitmap(croppedBitmap, "tensor.jpg");//  /data/user/0/and.dev.cell/files/
                    } else {
                        SharedPreferences prefs = context.getSharedPreferences("diagnosticMode",
                                Context.MODE_PRIVATE);
                        int dm = prefs.getInt("diagnosticMode", 0);
                        if (dm == 1) {
                            saveBitmap(croppedBitmap, "tensor.jpg");//  /data/user/0/and.dev.cell/files/
                        }
                    }
                }

                //  unlock so the next preview frame gets processed
                computing = false;

                // Runs on this inference thread, after computing has been cleared.
                if (postInferenceCallback != null) {
                    postInferenceCallback.run();
                }
            }
        });
    }

    /**
     * Rotates about the source centre when a rotation is given, scales so the (possibly
     * transposed) source width fills dstWidth, recentres on the destination, then shifts
     * vertically by half of (srcWidth - srcHeight) times the scale. Width and height are never
     * scaled separately.
     */
    public static Matrix getTransformationMatrix(final int srcWidth, final int srcHeight, final int dstWidth, final int dstHeight, final int applyRotation, final boolean maintainAspectRatio) {
        final Matrix matrix = new Matrix();
        if (applyRotation != 0) {
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(applyRotation);
        }

        // Account for the already applied rotation, if any, and then determine how
        // much scaling is needed.
        final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;

        // At 90 or 270 degrees the rotated frame's width is the source height, so that becomes the
        // width to scale.
        final int inWidth = transpose ? srcHeight : srcWidth;

        // Apply scaling, based on the width only.

        float iw = inWidth;
        float dw = dstWidth;
        float scale = dw/iw;
        if (maintainAspectRatio) {
            matrix.postScale(scale, scale);
        } else {
            matrix.postScale(scale, scale);
        }

        if (applyRotation != 0) {
            // Without a rotation there is no recentring step, and only the final vertical shift
            // moves the image.
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }

        //  shift by half the scaled difference between source width and height
        float yOff = -((float)(srcWidth - srcHeight) * scale);

        // For a 640 x 480 source into 299: scale 0.623 gives yOff of about -99.7, so a shift of
        // about -49.8.
        matrix.postTranslate(0, yOff / 2.0f);

        return matrix;
    }

    /**
     * Uploads tensor.jpg to S3 through TransferUtility under diagnostic/<folder>/<unix
     * seconds>_<mPercentDriver>.jpg, for example diagnostic/routine/<seconds>_0.85.jpg. The
     * transfer runs asynchronously, with its outcome only logged.
     */
    public void sendBitmap(String folder){
        try {
            GeneralInfo.log("about to send bitmap");

            // The S3 client, with Amazon Cognito credentials
            AmazonS3Client s3Client = ServerCommunication.s3(context, "us-east-1:00000000-0000-0000-0000-000000000000"); // Identity pool ID
            TransferUtility transferUtility = TransferUtility.builder().s3Client(s3Client).context(context).build();

            long timestamp = System.currentTimeMillis()/1000L;
            String fileName = "diagnostic/" + folder + "/" +  timestamp + "_" + mPercentDriver + ".jpg";

            // Always the file saveBitmap writes, so the caller must have saved the frame first.
            File file = new File(context.getFilesDir(), "tensor.jpg");
            ObjectMetadata myObjectMetadata = new ObjectMetadata();
            myObjectMetadata.setContentType("image/jpg");

            TransferObserver uploadObserver =
                    transferUtility.upload(
                            "example-model",
                            fileName,
                            file, myObjectMetadata);

            // Attach a listener to the observer to get state update and progress notifications
            uploadObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    GeneralInfo.log("file upload state changed: " + state);
                }

                @Override
                public void onProgressChanged(int id, long current, long total) {
                    // Percent as an int: 512 of 2048 gives 25. With total 0 the float division
                    // gives NaN or infinity, which the cast turns into 0 or Integer.MAX_VALUE.
                    int done = (int) (((float) current / total) * 100.0F);
                    GeneralInfo.log("file upload progress changed: " + done);
                }

                @Override
                public void onError(int id, Exception ex) {
                    GeneralInfo.log("file upload error: " + ex);
                }
            });
        }
        catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    /**
     * Writes on the calling thread, so the file is whole before an upload reads it and the
     * bitmap is not redrawn meanwhile: any existing file is deleted first, then the bitmap is
     * written as JPEG at quality 70.
     */
    public void saveBitmap(final Bitmap bmp, final String filename) {
        try {
            String filepath = context.getFilesDir().getPath();
            File file = new File(filepath, filename);
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Only releases the camera; the inference thread and classifier stay alive so start() can
     * resume.
     */
    public synchronized void stop() {
        try {
            GeneralInfo.log("TensorSurface.stop()");
            releaseCamera();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Reopens the default camera with the saved parameters, portrait orientation and the callback
     * built in surfaceChanged, then restarts the preview on the same holder.
     */
    public synchronized void start() {
        try {
            GeneralInfo.log("TensorSurface.start()");
            mCamera = Camera.open();
            mCamera.setParameters(mCamParams);
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Preview and callback are stopped before release so no frame is delivered to a released
     * camera; nulling mCamera is what pending callbacks and surfaceChanged check.
     */
    public synchronized void releaseCamera() {
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();        // release the camera for other applications
                mCamera = null;
            }
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    /**
     * Errors from the screen are logged so they do not stop the inference runnable before it
     * clears computing.
     */
    public void updateDebug(float percentDriver, float percentSteering, float percentPassenger, Bitmap bitmap){
        try {
            mPassengerScreen.updateDebug(percentDriver, percentSteering, percentPassenger, bitmap);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Only sets the static flag; the next classified frame saves its crop and its callback uploads
     * it and prompts with mode 2.
     */
    public static void triggeredHelpMode(){
        try {
            mTriggeredHelpMode = true;
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }
}
