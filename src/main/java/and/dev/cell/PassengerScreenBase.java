/*
 * Runs the passenger-detection screen that is layered over the blocking screen. The constructor
 * picks the first step from stored preferences: the subclass's instructions, a one-time diagnostic
 * prompt, or detection itself. Detection starts a gravity sensor and a face-detection camera view.
 * startTensorFlow later replaces that with a classified camera preview and a rotation sensor, and
 * updateDebug turns the reported confidences into a progress bar. Most dialogs are built on the
 * calling thread but created and shown through a main-looper handler. They share the single
 * alertDialog field and several boolean flags that keep a warning from appearing twice. Attaching
 * the view locks orientation to portrait; detaching it dismisses the stored dialog, stops every
 * sensor and camera, and unlocks orientation.
 */
package and.dev.cell;

import and.dev.cell.passenger.FaceDetectionSurface;
import and.dev.cell.passenger.GraphicOverlay;
import and.dev.cell.passenger.GravitySensor;
import and.dev.cell.passenger.ModelDownloader;
import and.dev.cell.passenger.RotationSensor;
import and.dev.cell.passenger.TensorSurface;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses provide only the instructions step; every other step of the flow is implemented here.
 */
public abstract class PassengerScreenBase extends RelativeLayout
{
    /**
     * Holds the dialog stored most recently; each display method overwrites it, and detaching the
     * view dismisses only the dialog it references at that moment.
     */
    AlertDialog alertDialog;
    /**
     * Set before the help thread starts and cleared only by the help dialog's dismiss listener, so
     * a second help press is ignored while one is pending or shown.
     */
    boolean passengerModeHelpDialogShowing = false;
    /**
     * Created in startFaceDetection and kept afterwards; it is null until then, which is why every
     * reset and cleanup path checks it first.
     */
    private FaceDetectionSurface mFaceDetectionSurface;
    /**
     * Non-null after the first successful startTensorFlow, after which later calls restart this
     * surface instead of opening the camera again.
     */
    TensorSurface mTensorSurface = null;
    /**
     * Replaced on each startTensorFlow call unless help mode has been triggered; stopped by
     * cleanup, reset and the help-mode continuation.
     */
    RotationSensor mRotationSensor = null;
    /**
     * Created when detection starts and recreated on every reset; it receives this screen, so it
     * can report back through public methods such as setVertical.
     */
    GravitySensor mGravitySensor = null;
    /**
     * Guards against stacking camera-busy warnings; only the dialog's cancel listener clears it.
     */
    boolean showingCameraBusyDialog = false;
    /**
     * Time of the last click that passed the 200 ms debounce; ignored clicks do not update it.
     */
    private long mLastClickTime = 0;
    /**
     * Set by setVertical just before the warning is requested and cleared when that dialog is
     * dismissed.
     */
    boolean showingNotVerticalDialog = false;
    /**
     * Static, so it is shared by every instance; only setVertical(false) clears it and cleanup
     * sets it back to true, so the warning fires once per change from vertical to not vertical.
     */
    public static boolean vertical = true;

    /**
     * The owning blocking service, used to remove all floating views on cancel, on agreement and
     * around the model download.
     */
    BlockingScreenViewBase mBlockingScreenService;
    Context mContext;
    /**
     * Bound to the main looper; the private runOnUiThread posts here, so dialogs built on worker
     * threads are still created and shown on the main thread.
     */
    Handler mHandler;
    LinearLayout ll;
    RelativeLayout newPassengerModeLayout;
    Button passengerHelpButton;
    Button passengerCancelButton;

    /**
     * Any exception during construction is logged and swallowed, which can leave the screen partly
     * built with some fields still null.
     */
    PassengerScreenBase(Context context, BlockingScreenViewBase baseBlockingScreenService)
    {
        super(context);

        try {
            mBlockingScreenService = baseBlockingScreenService;

            ll = new LinearLayout(context);
            // Making the root clickable and focusable lets it consume touches so they do not fall
            // through to views beneath the overlay.
            this.setBackgroundResource(R.drawable.boot_background);
            this.setClickable(true);
            this.setFocusable(true);
            this.setFocusableInTouchMode(false);

            // The linear layout fills this view and becomes the parent of the inflated passenger
            // layout; all later view lookups go through it.
            addView(ll, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            mContext = context;
            mHandler = new Handler(Looper.getMainLooper());

            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the XML root's layout parameters are dropped and
            // addView applies default ones.
            RelativeLayout passengerModeRl = (RelativeLayout) layoutInflater
                    .inflate(R.layout.blocking_screen_passenger, null);
            ll.addView(passengerModeRl);

            // These lookups only succeed after the inflated layout has been added, which is why
            // they follow the addView call.
            newPassengerModeLayout = ll.findViewById(R.id.newPassengerModeLayout);
            passengerHelpButton = ll.findViewById(R.id.passengerHelpButton);
            passengerCancelButton = ll.findViewById(R.id.passengerCancelButton);

            passengerHelpButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onButtonClick(view);
                }
            });
            passengerCancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onButtonClick(view);
                }
            });

            // show the instructions first, then the diagnostic prompt if the user was never asked
            if (Prefs.getBoolean("passengerDetectionInstructions", "showInstructions", true))
            {
                // Called from this constructor, before subclass field initializers have run, so
                // the subclass method must not rely on its own initialized fields.
                displayStartPassengerDetectionMessage();
            }
            else
            {
                // Stored values are 0 when never asked, 1 for yes and -1 for no; any nonzero value
                // skips the prompt and starts detection directly.
                int diagnosticMode = Prefs.getInt("diagnosticMode", "diagnosticMode", 0);
                if (diagnosticMode == 0) //haven't asked user for permission
                    displayDiagnosticPrompt();
                else
                    startNewPassengerDetection();
            }

            // Orientation is tied to the window attachment rather than to construction, so the
            // lock lasts exactly as long as the view is on screen.
            addOnAttachStateChangeListener(new OnAttachStateChangeListener()
            {
                @Override
                public void onViewAttachedToWindow(View v)
                {
                    try
                    {
                        lockOrientation();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v)
                {
                    try
                    {
                        // Dismissed before cleanup so no dialog outlives the detached screen; only
                        // the dialog last stored in the field is reached.
                        if (alertDialog != null)
                            alertDialog.dismiss();

                        // Releases the face camera source and stops the sensors and tensor
                        // surface, so the camera is free once the screen leaves the window.
                        cleanUpPassengerDetection();
                        unlockOrientation();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    abstract void displayStartPassengerDetectionMessage();

    /**
     * Both buttons route here; the method is synchronized, so the debounce check and the timestamp
     * update cannot interleave between threads.
     */
    synchronized void onButtonClick(View view)
    {
        try
        {
            // Example: an accepted click at 1000 ms and another at 1150 ms gives 150 < 200, so the
            // second is dropped; a third at 1250 ms gives 250 against the kept 1000 and is
            // accepted.
            long currentClickTime = System.currentTimeMillis();
            long elapsedTime = currentClickTime - mLastClickTime;

            // preventing double, using threshold of 200 ms
            if (elapsedTime < 200)
            {
                return;
            }
            mLastClickTime = currentClickTime;

            // The cast holds because only the two buttons register this handler.
            Button button = (Button) view;
            GeneralInfo.log("user pressed " + button.getText() + " button");

            switch (view.getId())
            {
                case R.id.passengerCancelButton:
                    // Delegates teardown to the blocking service; any cleanup of this screen then
                    // comes from the detach listener.
                    mBlockingScreenService.removeAllFloatingViews();
                    break;
                case R.id.passengerHelpButton:
                    // The flag is set here, before the thread starts, so a quick second press
                    // finds it already true.
                    if (!passengerModeHelpDialogShowing)
                    {
                        passengerModeHelpDialogShowing = true;
                        // The help flow first runs cleanup, which stops the camera and sensors,
                        // off the main thread; its dialog is still created on the main thread
                        // through the handler.
                        new Thread()
                        {
                            public void run()
                            {
                                displayPassengerModeHelp();
                            }
                        }.start();
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Applies the passenger choice by updating shared global and policy state and marking the
     * device unmanaged; failures are logged and the remaining assignments are skipped.
     */
    private void becomePassenger()
    {
        try
        {
            Globals.overrode = true;
            BlockDriveIDThread.truedriver = false;
            Policy.allowBlocking = 0;
            ManagedDeviceService.setUnmanaged(getContext(), true);
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Can be called from any thread, because every view change is posted to the main thread of the
     * running service; nothing happens while that service reference is null.
     */
    public void updateDebug(final float driverConf, final float passConf, final float backConf, final Bitmap bitmap)
    {
        try
        {
            GeneralInfo.log("updating debug: " + driverConf + " " + passConf + " " + backConf);
            // The numeric debug read-out and the image are refreshed only when simulation is
            // allowed; the progress bar below is updated either way.
            if (Policy.allowSimulation && CellService.service != null)
            {
                //update debug views on already existing activity
                final float passengerConf = passConf;
                CellService.service.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Looked up from the linear layout each time, so these views are found
                            // only once the debug view has been added to the preview frame.
                            TextView tv = ll.findViewById(R.id.textViewDriver);
                            tv.setText(String.format(Locale.US, "%.2f", driverConf));

                            tv = ll.findViewById(R.id.textViewPass);
                            tv.setText(String.format(Locale.US, "%.2f", passengerConf));

                            tv = ll.findViewById(R.id.textViewBack);
                            tv.setText(String.format(Locale.US, "%.2f", backConf));

                            ImageView imageView = ll.findViewById(R.id.image_debug);
                            imageView.setImageBitmap(bitmap);
                        }
                        catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            }

            // The bar follows the larger of the passenger and back confidences; example: pass 0.42
            // and back 0.67 give 0.67, which sets progress 67.
            final float progress = passConf > backConf ? passConf : backConf;
            if (CellService.service != null)
            {
                CellService.service.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            ProgressBar progressBar = ll.findViewById(R.id.passengerProgressBar);
                            if (progressBar != null)
                            {
                                // The cast truncates rather than rounds, so 0.679 becomes 67;
                                // confidences in 0 to 1 map onto a 0 to 100 bar.
                                progressBar.setProgress((int) (progress * 100));
                            }
                        }
                        catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Returns detection to the face-detection stage after a help dialog closes: clears progress,
     * stops the rotation and tensor parts, rebuilds the face camera source and starts a fresh
     * gravity sensor.
     */
    public void resetPassengerDetection()
    {
        try
        {
            GeneralInfo.log("resetting passenger detection!!");
            // Touches views directly, so callers run it on the main thread; its callers here are
            // dialog listeners.
            ProgressBar progressBar = ll.findViewById(R.id.passengerProgressBar);
            if (progressBar != null)
                progressBar.setProgress(0);
            if (mRotationSensor != null)
                mRotationSensor.stop();
            if (mGravitySensor != null)
                mGravitySensor.stop();
            if (mTensorSurface != null)
                mTensorSurface.stop();
            if (mFaceDetectionSurface != null)
            {
                // The source has to be created again before it starts, because cleanup stopped and
                // released the previous one.
                mFaceDetectionSurface.createCameraSource();
                mFaceDetectionSurface.startCameraSource();
            }
            if (mGravitySensor != null)
                mGravitySensor.stop();
            // Always creates a new gravity sensor, even when none existed before the reset.
            mGravitySensor = new GravitySensor(mContext, this);
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Synchronized on the same object as setVertical, which calls it while holding that lock; Java
     * locks are reentrant, so the nested call does not block.
     */
    public synchronized void showNotVerticalDialog()
    {
        try
        {
            GeneralInfo.log("phone not vertical... showing warning");
            // KITKAT_WATCH is API 20, so the dialog branch runs on API 21 and later; older
            // versions get a toast instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
            {
                CustomAlertDialog builder = new CustomAlertDialog(mContext);

                builder.setTitle(R.string.blocking_screen_passenger_vertical_title);
                builder.setMessage(R.string.blocking_screen_passenger_vertical_message);
                builder.setPositiveButton(R.string.acc_activity_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        try
                        {
                            dialogInterface.cancel();

                        }
                        catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                });

                // Clearing the flag on dismiss allows the warning to appear again on the next
                // change to not vertical.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        try
                        {
                            showingNotVerticalDialog = false;
                        }
                        catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                });

                // Only creation and display are posted; the builder and its listeners are prepared
                // on the calling thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            alertDialog = setAlertDialogWindow(builder.create());
                            alertDialog.show();
                        }
                        catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            }
            else
            {
                // The long toast is centered so it stays visible on the portrait-locked screen.
                Toast toast = Toast.makeText(mContext, R.string.blocking_screen_passenger_vertical_message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Always posts, even when already on the main thread, so the runnable runs later rather than
     * inline.
     */
    private void runOnUiThread(Runnable r)
    {
        try
        {
            mHandler.post(r);

        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * The OK button cancels the dialog, which fires the cancel listener that clears the guard
     * flag.
     */
    public void showCameraBusyDialog()
    {
        try
        {
            if (!showingCameraBusyDialog)
            {
                showingCameraBusyDialog = true;
                GeneralInfo.log("camera busy... showing warning");
                int style = Build.VERSION.SDK_INT;

                CustomAlertDialog builder = new CustomAlertDialog(mContext);
                
                    builder.setTitle(R.string.blocking_screen_passenger_camera_busy_title);
                    builder.setMessage(R.string.blocking_screen_passenger_camera_busy_message);
                    builder.setPositiveButton(R.string.acc_activity_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            try
                            {
                                dialogInterface.cancel();

                            }
                            catch (Exception e)
                            {
                                ExceptionTracker.log(e);
                            }
                        }
                    });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        try
                        {
                            // Only a cancel resets the guard; the OK path goes through cancel, so
                            // it counts.
                            showingCameraBusyDialog = false;

                            int style = Build.VERSION.SDK_INT;
                        }
                        catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                });

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Runs after the builder has been fully configured on the calling
                            // thread.
                            alertDialog = setAlertDialogWindow(builder.create());
                            alertDialog.show();
                            GeneralInfo.log("just showed alertDialog");
                        }
                        catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Tracks changes of state only; example: calls with false, false, true show the warning on the
     * first call, do nothing on the second, and silently set vertical back on the third.
     */
    public synchronized void setVertical(boolean vert)
    {
        try
        {
            if (!vert)
            {
                if(vertical)
                {
                    vertical = false;
                    // Also requires that no warning is already showing, since dismissal and the
                    // static value reset independently.
                    if(!showingNotVerticalDialog)
                    {
                        showingNotVerticalDialog = true;
                        GeneralInfo.log("not vertical");
                        showNotVerticalDialog();
                    }
                }
            }
            else if (!vertical)
            {
                vertical = true;
                GeneralInfo.log("vertical");
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Check if this device has a camera
     */
    private boolean checkCameraHardware(Context context)
    {
        try
        {
            // Returns false when the check throws as well as when no camera feature exists; the
            // result is used only for logging.
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            {
                // this device has a camera
                return true;
            }
            else
            {
                // no camera on this device
                return false;
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
        return false;
    }

    /**
     * Either builds the classified camera preview on the first call or restarts the existing
     * surface, then replaces the rotation sensor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public synchronized void startTensorFlow()
    {
        // Holds the camera while this method owns it; it is cleared once ownership passes to the
        // posted runnable, so the catch block releases only a camera opened before that hand-off.
        Camera openedCamera = null;
        try
        {
            GeneralInfo.log("starting tensor flow");
            if (mTensorSurface == null)
            {
                GeneralInfo.log("camera available: " + checkCameraHardware(mContext));

                // Without the native image conversion no frame can be classified, so the screen
                // says so instead of opening the camera.
                if (!TensorSurface.nativeLibraryLoaded)
                {
                    // Shows the error on the main thread and returns before any camera is opened
                    // or sensor is changed.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showErrorDialog(mContext.getString(R.string.passenger_detection_unavailable));
                        }
                    });
                    return;
                }

                // The preview frame must already be laid out, since its width and height drive the
                // size calculation below.
                final FrameLayout frameLayout = ll.findViewById(R.id.preview2);

                // The legacy Camera.open() opens the first back-facing camera.
                final Camera camera = Camera.open();
                openedCamera = camera;
                Camera.Size smallest = null;
                // Starts far above any real aspect ratio, so the first size that passes the filter
                // is always taken.
                float ratio = 999;
                Camera.Parameters parameters = camera.getParameters();
                // Get all supported preview sizes for the camera.
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                // Find the preview size with the lowest aspect ratio whose sides are both larger than 299
                for (Camera.Size size : sizes)
                {
                    float tempRatio = (float) size.width / (float) size.height;
                    GeneralInfo.log(size.height + " x " + size.width + " " + tempRatio);
                    if (tempRatio < ratio && size.width > 299 && size.height > 299)
                    {
                        smallest = size;
                        ratio = tempRatio;
                    }
                }

                // Camera sizes are landscape, so after the 90 degree rotation the height runs
                // across the screen width and the width runs down the screen.
                int h = smallest.height;
                int w = smallest.width;

                int displayWidth = frameLayout.getWidth();
                // Example: a 1080 px wide frame and h 480 give a scale of 2.25, so w 640 becomes a
                // scaled height of 1440.
                float scaleRatio = (float) displayWidth / h;
                int scaledHeight = (int) (w * scaleRatio);
                GeneralInfo.log("ratio: " + ratio + " h: " + h + " w: " + w);

                // Set the camera preview size
                parameters.setPreviewSize(w, h);
                camera.setParameters(parameters);

                int displayHeight = frameLayout.getHeight();
                int finalSCaledHeight = scaledHeight;

                // Caps the preview at the frame's current height; example: a 1200 px frame turns
                // 1440 into 1200.
                if (displayHeight < finalSCaledHeight)
                    finalSCaledHeight = displayHeight;
                final int finalScaledHeight = finalSCaledHeight;
                final int finalOrigHeight = h;

                GeneralInfo.log("finalSCaledHeight: " + finalSCaledHeight);

                // Rotates the preview to match the portrait orientation that is locked while the
                // screen is attached.
                camera.setDisplayOrientation(90);

                // The surface view is created and added on the main thread; it receives the camera
                // and this screen.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mTensorSurface = new TensorSurface(mContext, camera, PassengerScreenBase.this);
                        if (finalScaledHeight != -1)
                        {
                            GeneralInfo.log("setting height of frameLayout to " + finalScaledHeight + " original height: " + finalOrigHeight);
                            // Resizes the frame so the rotated preview keeps its aspect ratio
                            // within the available height.
                            ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
                            layoutParams.height = finalScaledHeight;
                            frameLayout.setLayoutParams(layoutParams);
                        }
                        frameLayout.addView(mTensorSurface);
                        // The debug overlay is added only under simulation, matching the condition
                        // in updateDebug.
                        if (Policy.allowSimulation)
                            frameLayout.addView(getTensorDebugView());
                    }
                });
                // From here the posted runnable owns the camera, so a later exception must not
                // release it.
                openedCamera = null;
            }
            else
            {
                // Reuses the surface and camera from the first call; cleanup stops the surface
                // without discarding it.
                mTensorSurface.start();
            }

            // The previous rotation sensor is stopped before the field is replaced, so two sensors
            // never report at once.
            if (mRotationSensor != null)
                mRotationSensor.stop();
            // While help mode is triggered, no new rotation sensor is started.
            if (!TensorSurface.mTriggeredHelpMode)
                mRotationSensor = new RotationSensor(mContext, this);
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
            // Frees the camera only when the failure happened before the hand-off, so another
            // opener can still get it.
            if (openedCamera != null)
                openedCamera.release();
        }
    }

    /**
     * Returns null when the inflater is missing or inflation throws; the caller adds the result
     * directly.
     */
    View getTensorDebugView()
    {
        View view = null;
        try
        {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null)
            {
                view = layoutInflater.inflate(R.layout.tensor_debug_view, null, false);
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
        return view;
    }

    /**
     * Builds the face-detection stage: the camera surface and text go into the preview frame and
     * the drawing overlay into its own frame, with the views added on the main thread.
     */
    synchronized void startFaceDetection()
    {
        try
        {
            GeneralInfo.log("starting face detection");
            GraphicOverlay graphicOverlay = new GraphicOverlay(mContext);
            final FrameLayout cameraSource = ll.findViewById(R.id.preview);
            final FrameLayout frameLayout = ll.findViewById(R.id.preview_overlay);
            final RelativeLayout textLayout;
            TextView text;
            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null)
            {
                // Inflated with this view as parent only to get suitable layout parameters;
                // attachToRoot is false, so it is added later to the preview frame.
                textLayout = (RelativeLayout) layoutInflater.inflate(R.layout.face_detection_text_layout, this, false);
                text = textLayout.findViewById(R.id.faceDetectionText);
                // The surface gets the overlay and the text view to show its results, plus this
                // screen to report back through.
                mFaceDetectionSurface = new FaceDetectionSurface(mContext, graphicOverlay, text, this);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {

                            // Added before the text layout so the text is drawn on top of the
                            // camera surface.
                            cameraSource.addView(mFaceDetectionSurface);
                            frameLayout.addView(graphicOverlay);
                            cameraSource.addView(textLayout);
                        }
                        catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Stops detection first so the camera and sensors are idle while the user decides; unlike most
     * dialogs here, this one is created and shown on the calling thread.
     */
    public void promptForPassengerAgreement(final int triggeredImage)
    {
        try
        {

            cleanUpPassengerDetection();

            GeneralInfo.log("trying to show passenger agreement");
            CustomAlertDialog builder = new CustomAlertDialog(mContext);
            builder.setTitle(R.string.blocking_screen_passenger_enable);
            builder.setMessage(R.string.blocking_screen_passenger_message);
            builder.setPositiveButton(R.string.blocking_screen_agree, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    try
                    {
                        GeneralInfo.log("user clicked i agree");
                        // Records the image the caller passed in; starting detection again resets
                        // the override to -1.
                        TripReport.setTriggeredImageOverride(triggeredImage);
                        mBlockingScreenService.removeAllFloatingViews();
                        becomePassenger();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });
            // Cancelling does nothing, so detection stays stopped after the user backs out.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });
            alertDialog = setAlertDialogWindow(builder.create());
            alertDialog.show();
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Both answers are stored and then cancel the dialog, and the cancel listener starts
     * detection, so answering or backing out both continue to detection.
     */
    void displayDiagnosticPrompt()
    {
        try
        {
            GeneralInfo.log("displaying diagnostic prompt");
            CustomAlertDialog builder = new CustomAlertDialog(mContext);
            builder.setTitle(R.string.blocking_screen_improve);
            builder.setMessage(R.string.blocking_screen_diagnost_mess);
            builder.setPositiveButton(R.string.blocking_screen_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    try
                    {
                        // Storing 1 or -1 makes the stored value nonzero, so the constructor skips
                        // this prompt next time.
                        Prefs.put("diagnosticMode", "diagnosticMode", Integer.valueOf(1));
                        // Cancels through the shared field, so this relies on no other dialog
                        // having been stored since this one was shown.
                        alertDialog.cancel();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.acc_activity_no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    try
                    {
                        Prefs.put("diagnosticMode", "diagnosticMode", Integer.valueOf(-1));
                        alertDialog.cancel();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    try
                    {
                        // Runs for the yes, the no and a back-button cancel alike.
                        startNewPassengerDetection();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        alertDialog = setAlertDialogWindow(builder.create());
                        alertDialog.show();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Prepares a dialog window before show: content-sized, given the layer type from Utils when
     * the context is not a blocking-screen activity, and made touch-modal by clearing
     * FLAG_NOT_TOUCH_MODAL. It returns the same dialog even if setup throws.
     */
    AlertDialog setAlertDialogWindow(AlertDialog dialog)
    {
        try
        {
            Window window = dialog.getWindow();
            if (window != null)
            {
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                if (!(mContext instanceof BlockingScreenActivityBase))
                    window.setType(Utils.getInputLayer());
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
        return dialog;
    }

    /**
     * Asks before fetching the image model; OK starts the download of the latest model from policy
     * and closes the overlay, while cancelling only closes the overlay.
     */
    void displayModelDownloadMessage()
    {
        try
        {
            CustomAlertDialog builder = new CustomAlertDialog(mContext);
            builder.setTitle(R.string.blocking_screen_image_model);
            builder.setMessage(R.string.blocking_screen_image_model_mess);
            builder.setPositiveButton(R.string.acc_activity_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    try
                    {
                        new ModelDownloader(mContext, Policy.modelLatest);
                        mBlockingScreenService.removeAllFloatingViews();

                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);

                    }
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    try
                    {
                        mBlockingScreenService.removeAllFloatingViews();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Repeats the window setup inline instead of calling setAlertDialogWindow,
                        // and shows the dialog only when a window exists.
                        alertDialog = builder.create();
                        Window window = alertDialog.getWindow();
                        if (window != null)
                        {
                            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            if (!(mContext instanceof BlockingScreenActivityBase))
                                alertDialog.getWindow().setType(Utils.getInputLayer());
                            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                            alertDialog.show();

                        }
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Runs on the worker thread started by the help button; it stops detection, builds the help
     * dialog there and posts its creation to the main thread.
     */
    void displayPassengerModeHelp()
    {
        try
        {

            // The camera is released before the dialog appears, and resetPassengerDetection
            // rebuilds it when the dialog closes.
            cleanUpPassengerDetection();
            if (Build.VERSION.SDK_INT < 21)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                    }
                });
            }

            CustomAlertDialog builder = new CustomAlertDialog(mContext);


            builder.setTitle(R.string.blocking_screen_passenger_mode_help_title);
            builder.setMessage(R.string.blocking_screen_passenger_mode_help_title_message);
            builder.setPositiveButton(R.string.acc_activity_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    try
                    {

                        dialogInterface.cancel();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);

                    }

                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    try
                    {

                        resetPassengerDetection();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });

            // Builder.setOnDismissListener exists only from API 17, so the flag reset and
            // detection reset are registered only above API 16.
            if (Build.VERSION.SDK_INT > 16)
            {

                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        try
                        {
                            // Clearing the flag here is what lets the help button open a later
                            // help dialog.
                            passengerModeHelpDialogShowing = false;
                            resetPassengerDetection();
                        }
                        catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            }

            // The not-working button appears only when the policy value is exactly 1.
            if (Policy.modelPromptHelp == 1)
            {
                builder.setNegativeButton(R.string.blocking_screen_help_negative, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        try
                        {

                            displayNotWorkingDialog();
                        }
                        catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            }

            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                }
            });

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Created on the main thread; shown only when the dialog has a window.
                    alertDialog = builder.create();

                    Window window = alertDialog.getWindow();
                    if (window != null)
                    {
                        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        if (!(mContext instanceof BlockingScreenActivityBase))
                            alertDialog.getWindow().setType(Utils.getInputLayer());
                        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        alertDialog.show();
                    }
                }
            });
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Offered from the help dialog; it stops detection again and leads either to the hold-steady
     * step or to a plain cancel.
     */
    void displayNotWorkingDialog()
    {
        try
        {
            GeneralInfo.log("user pressed not working");

            cleanUpPassengerDetection();

            CustomAlertDialog builder = new CustomAlertDialog(mContext);


            builder.setTitle(R.string.blocking_screen_display_title);
            builder.setMessage(R.string.blocking_screen_passenger_continue);
            builder.setPositiveButton(R.string.blocking_screen_help_continue, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    try
                    {
                        // Runs on the main thread as a click listener, which is why
                        // displayNotWorkingContinue creates and shows its dialog directly.
                        displayNotWorkingContinue();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });

            builder.setNegativeButton(R.string.boot_activity_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    try
                    {

                        dialogInterface.cancel();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);

                    }

                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    try
                    {

                        // A cancel here only logs; detection stays stopped.
                        GeneralInfo.log("dialog cancelled!");
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {

                    alertDialog = builder.create();
                    Window window = alertDialog.getWindow();
                    if (window != null)
                    {
                        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        if (!(mContext instanceof BlockingScreenActivityBase))
                            alertDialog.getWindow().setType(Utils.getInputLayer());
                        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        alertDialog.show();
                        GeneralInfo.log("showing new dialog!!");
                    }
                }
            });
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * The model file is looked up in the app's private files directory; without it the download
     * prompt runs and no sensor or camera is started.
     */
    void startNewPassengerDetection()
    {
        try
        {
            String filepath = mContext.getFilesDir() + File.separator + "model3.pb";
            File model = new File(filepath);

            if (!model.exists())
            {
                GeneralInfo.log("model file does not exist yet...");
                displayModelDownloadMessage();
            }
            else
            {
                // Clears any image override left by an earlier agreement before a new detection
                // run.
                TripReport.setTriggeredImageOverride(-1);
                // The detection layout becomes visible only once the model is known to be present.
                newPassengerModeLayout.setVisibility(VISIBLE);
                mGravitySensor = new GravitySensor(mContext, this);
                // The gravity sensor starts before the face camera, so orientation reports can
                // arrive as soon as the preview runs.
                startFaceDetection();
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Switches to help mode on OK: marks it in TensorSurface, which startTensorFlow checks before
     * starting a rotation sensor, stops both sensors and restarts the face camera in help mode.
     */
    void displayNotWorkingContinue()
    {
        try
        {

            CustomAlertDialog builder = new CustomAlertDialog(mContext);
            builder.setTitle(R.string.blocking_screen_hold_steady);
            builder.setMessage(R.string.blocking_screen_display_not_working_continue);

            builder.setPositiveButton(R.string.acc_activity_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    try
                    {
                        TensorSurface.triggeredHelpMode();
                        if (mRotationSensor != null)
                            mRotationSensor.stop();
                        if (mGravitySensor != null)
                            mGravitySensor.stop();
                        if (mFaceDetectionSurface != null)
                        {
                            // Help mode is set before the camera source starts, so the restarted
                            // source runs in that mode from its first frame.
                            mFaceDetectionSurface.startHelpMode();
                            mFaceDetectionSurface.startCameraSource();
                        }
                        dialogInterface.cancel();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });

            // Created and shown on the calling thread; its caller is a dialog click listener on
            // the main thread.
            alertDialog = builder.create();
            Window window = alertDialog.getWindow();
            if (window != null)
            {
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                if (!(mContext instanceof BlockingScreenActivityBase))
                    alertDialog.getWindow().setType(Utils.getInputLayer());
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                alertDialog.show();
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Stops every active part and releases the face camera source but keeps the objects, so later
     * calls can restart them; it also sets vertical back to true so the next not-vertical report
     * warns again.
     */
    synchronized void cleanUpPassengerDetection()
    {
        try
        {

            if (mRotationSensor != null)
                mRotationSensor.stop();
            if (mGravitySensor != null)
                mGravitySensor.stop();
            if (mFaceDetectionSurface != null)
                mFaceDetectionSurface.stopAndReleaseCameraSource();
            if (mTensorSurface != null)
                mTensorSurface.stop();
            vertical = true;

        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }

    }

    void lockOrientation()
    {
        try
        {
            GeneralInfo.log("locking orientation to portrait");
            // Sent through LocalBroadcastManager, so only receivers in this process that are
            // registered for this action can handle it.
            Intent intent = new Intent("and.dev.cell.ACTION_LOCK_ORIENTATION_PORTRAIT");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    void unlockOrientation()
    {
        try
        {
            GeneralInfo.log("unlocking orientation");
            // Pairs with the lock broadcast; it is sent from the detach listener.
            Intent intent = new Intent("and.dev.cell.ACTION_UNLOCK_ORIENTATION");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Shows an error message to the user.
     * @param message message to show to user
     */
    public void showErrorDialog(String message)
    {
        try
        {

            // Has no title, only the given message; OK cancels it. It is created on the calling
            // thread, so startTensorFlow posts its call to the main thread.
            CustomAlertDialog builder = new CustomAlertDialog(mContext);
            builder.setMessage(message);

            builder.setPositiveButton(R.string.acc_activity_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    try
                    {
                        dialogInterface.cancel();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });

            alertDialog = builder.create();
            Window window = alertDialog.getWindow();
            if (window != null)
            {
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                if (!(mContext instanceof BlockingScreenActivityBase))
                    alertDialog.getWindow().setType(Utils.getInputLayer());
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                // Shown only when the dialog has a window, after the same window setup the other
                // dialogs use.
                alertDialog.show();
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }
}
