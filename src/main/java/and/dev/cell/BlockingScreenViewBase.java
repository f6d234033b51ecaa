/*
 * Base FrameLayout for the blocking screen. It holds the blocking flag and zone name, declares
 * three hooks (empty here) that subclasses fill in, and manages full-size floating views inside
 * R.id.floating_layout together with a stack that mirrors them. Changes to the blocking state or
 * the zone go through refreshBlockingScreenView, which calls updateMenu, setupButtons and setLogos
 * in that order. It also opens the call log or the in-call screen, loads and scales a custom logo
 * from the app's files directory, and posts work to the main looper through a lazily created
 * Handler. Most methods catch and log exceptions through ExceptionTracker rather than throwing.
 */
package and.dev.cell;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Stack;

public abstract class BlockingScreenViewBase extends FrameLayout
{

    /**
     * Stays null until runOnUiThread first needs it.
     */
    Handler uiHandler;
    /**
     * Tracks the views added through addFloatingView: push on add, removal on removeFloatingView,
     * and a full clear whenever the floating layout is emptied.
     */
    Stack<View> floatingWindows = new Stack<>();
    /**
     * Starts true, so setBlocking(true) on a fresh view changes nothing; only a real change
     * triggers a refresh.
     */
    boolean blocking=true;

    /**
     * Null means no zone title; the subclass then keeps the text from its layout.
     */
    String mZoneName = null;

    /**
     * Empty defaults, so a subclass that overrides none of these hooks still inflates and
     * refreshes without effect.
     */
    void setupButtons() { }
    void updateMenu(boolean blocking) { }
    void setLogos() { }

    Context mContext;

    public BlockingScreenViewBase(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        try {
            mContext = context;
            GeneralInfo.log("inside contstructor for BlockingScreenView");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void updateZone(String zoneName) {
        try {
            GeneralInfo.log("setting zone title: " + zoneName);
            mZoneName = zoneName;
            // The main screen is rebuilt first, then the whitelist picker is told to refresh.
            refreshBlockingScreenView();
            getWhitelistPicker().refreshWhiteListPicker();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        try {
            // Only landscape and portrait rebuild the logo area; any other orientation value skips
            // it. super is still called in every case.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setLogos();
            }
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onFinishInflate() {
        // super runs first, and by this point the children from XML exist, so findViewById in
        // setupButtons and setLogos can find them. Buttons are wired before the logos are set.
        super.onFinishInflate();
        try {
            GeneralInfo.log("inside onfinishinflate");
            setupButtons();
            setLogos();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Synchronized, so concurrent callers cannot both see the old flag and both refresh. Calls
     * that pass the current value do nothing.
     */
    public synchronized void setBlocking(boolean blocking){
        try {
            if (blocking && !this.blocking) {
                this.blocking = true;
                refreshBlockingScreenView();
            } else if (!blocking && this.blocking) {
                GeneralInfo.log("showing not blocking mode");
                this.blocking = false;
                refreshBlockingScreenView();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void refreshBlockingScreenView(){
        // updateMenu re-inflates the menu buttons, so setupButtons must run after it; listeners
        // set earlier would sit on discarded views.
        updateMenu(blocking);
        setupButtons();
        setLogos();
    }

    public void showSupportView() {
        try {
            GeneralInfo.log("User pressed contact support button");
            addFloatingView(new ContactSupportView(getContext(), this), true);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void showCompanyWhitelist(final int id) {
        try {
            addFloatingView(new ExtendedCompanyWhitelistView(getContext(), id, this), true);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * With removeExisting true, the layout and the stack are emptied first, so the new view is the
     * only floating window; with false it is stacked on top. Each view fills the floating layout.
     * Unlike removeAllFloatingViews, this runs directly on the calling thread.
     */
    public synchronized void addFloatingView(final View view, boolean removeExisting){
        try {
                RelativeLayout floatingLayout = findViewById(R.id.floating_layout);
                if (removeExisting) {
                    floatingLayout.removeAllViews();
                    floatingWindows.removeAllElements();
                }
                RelativeLayout.LayoutParams WClayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                floatingLayout.addView(view, WClayoutParams);
                floatingWindows.push(view);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Removes one view from both the layout and the stack, leaving any others in place.
     */
    public synchronized void removeFloatingView(View view){
        try {
            RelativeLayout floatingLayout = findViewById(R.id.floating_layout);
            floatingLayout.removeView(view);
            floatingWindows.remove(view);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public synchronized void removeAllFloatingViews(){
        try {
            // The clearing is posted to the main looper, so it happens after this synchronized
            // method has returned and released its lock.
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  try {
                                      RelativeLayout floatingLayout = findViewById(R.id.floating_layout);
                                      floatingLayout.removeAllViews();
                                      floatingWindows.removeAllElements();
                                  } catch (Exception e) {
                                      ExceptionTracker.log(e);
                                  }
                              }
                          }
            );
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }


    public void onClickOutsideFloatingWindow(View view) {
        try {
            removeAllFloatingViews();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void launchDialer() {
        try {
            // The service is started with this action before the dialer activity opens.
            BlockingScreenService.start(getContext(), "and.dev.cell.ACTION_DONT_FOREGROUND");
            Intent i;
            // When CellService reports an idle call state, a view intent with the call-log content
            // type is built. During a call, ACTION_CALL_BUTTON is used instead to reach the call
            // screen.
            if (CellService.callState==TelephonyManager.CALL_STATE_IDLE) {
                i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setType(CallLog.Calls.CONTENT_TYPE);
            } else {
                i = new Intent(Intent.ACTION_CALL_BUTTON);
            }

            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
            // replaces any existing task of the target.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // On a locked device the dialer intent is not started directly; it is passed as an
            // extra to LockScreenLauncher.
            if (Utils.isLocked(getContext())) {
                getContext().startActivity(new Intent(getContext(), LockScreenLauncher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("and.dev.cell.EXTRA_WHITELIST_APP", i));
            } else {
                getContext().startActivity(i);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void runOnUiThread(Runnable runnable) {
        try {
            // The Handler is built on the context's main looper. post always queues, so the
            // runnable runs later even when the caller is already on the main thread.
            if (uiHandler==null) uiHandler = new Handler(mContext.getMainLooper());
            uiHandler.post(runnable);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void useCustomLogo(View logos) {
        try {
            if (logos != null) {
                ImageView logo = logos.findViewById(R.id.blocking_screen_logo);
                if (logo != null) {
                    GeneralInfo.log("logo found " + Policy.logoImageName);
                    if (Policy.logoImageName != null) {
                        GeneralInfo.log("logo name not null");
                        // For a name "logo.png", the path becomes the files directory, then
                        // images, then logo.png.
                        String logoPath = getLogoPath(Policy.logoImageName);
                        // createFromPath gives null when the file is missing or cannot be decoded;
                        // the layout's own image is then kept and the path is logged.
                        Drawable logoDrawable = Drawable.createFromPath(logoPath);
                        if (logoDrawable != null) {
                            logo.setImageDrawable(scaleLogo(logoDrawable, logo));
                        } else {
                            GeneralInfo.log("logo drawable not found at path " + logoPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    // Scales the custom logo to the width of the original logo, keeping its aspect ratio
    private Drawable scaleLogo(Drawable customLogo, ImageView original) {
        // Example: an original 200 px wide and a custom 400x100 logo give a factor of 200/400 =
        // 0.5 and a height of 50, so the bitmap becomes 200x50. With an original width of 0 or a
        // non-positive result, the custom drawable is returned unscaled. A non-bitmap drawable
        // fails the cast, and the unscaled drawable is returned.
        Drawable toBeReturned = customLogo;
        try {
            int originalWidth = original.getDrawable().getIntrinsicWidth();
            float customLogoAspectRatio = (float)originalWidth / (float)customLogo.getIntrinsicWidth();
            float customLogoHeight = customLogo.getIntrinsicHeight() * customLogoAspectRatio;
            if (originalWidth > 0 && customLogoHeight > 0) {
                Bitmap bitmap = (((BitmapDrawable) customLogo).getBitmap());
                bitmap = Bitmap.createScaledBitmap(bitmap, originalWidth, (int) customLogoHeight, true);
                toBeReturned = new BitmapDrawable(getContext().getResources(), bitmap);
                GeneralInfo.log("logo image scaled");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return toBeReturned;
    }

    private String getLogoPath(String fileName) {
        try {
           // Custom logos are read from an images folder under the app's internal files directory.
           return getContext().getFilesDir().getPath() + File.separator + "images" + File.separator + fileName;
        } catch (Exception e) {
            ExceptionTracker.log(e);
            return null;
        }
    }

    /**
     * With a non-empty name, the file is loaded and scaled to the width of the bundled white logo;
     * otherwise the bundled logo itself is used. If the file cannot be decoded, the scaling
     * throws, the exception is caught, and null is returned.
     */
    private Drawable getLogoDrawable() {
        Drawable logo = null;
        try {
            if (Policy.logoImageName != null && !Policy.logoImageName.isEmpty()) {
                logo = Drawable.createFromPath(getLogoPath(Policy.logoImageName));
                logo = scaleLogo(logo, ContextCompat.getDrawable(mContext, R.drawable.cellcontrol_logo_white));
            } else {
                logo = ContextCompat.getDrawable(mContext, R.drawable.cellcontrol_logo_white);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return logo;
    }

    /**
     * Same scaling as the ImageView overload, but the target width comes from a drawable.
     */
    private Drawable scaleLogo(Drawable customLogo, Drawable original) {
        Drawable toBeReturned = customLogo;
        try {
            int originalWidth = original.getIntrinsicWidth();
            float customLogoAspectRatio = (float)originalWidth / (float)customLogo.getIntrinsicWidth();
            float customLogoHeight = customLogo.getIntrinsicHeight() * customLogoAspectRatio;
            if (originalWidth > 0 && customLogoHeight > 0) {
                Bitmap bitmap = (((BitmapDrawable) customLogo).getBitmap());
                bitmap = Bitmap.createScaledBitmap(bitmap, originalWidth, (int) customLogoHeight, true);
                toBeReturned = new BitmapDrawable(getResources(), bitmap);
                GeneralInfo.log("logo image scaled");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return toBeReturned;
    }

    ImageView getLogo() {
        ImageView imageView = null;
        try {
            imageView = new ImageView(mContext);
            imageView.setImageDrawable(getLogoDrawable());
            // CENTER does not resize the drawable, so the logo shows at the size getLogoDrawable
            // produced.
            imageView.setScaleType(ImageView.ScaleType.CENTER);

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return imageView;
    }

    private void launchEmergencyDialer() {
        try {
            // The action is given as a raw string, and the activity is started in a new task from
            // mContext.
            Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Returns whatever view has the bottom id, cast to WhitelistPicker. It is null when there is
     * no such view, and a view of another type throws on the cast.
     */
    @Nullable
    WhitelistPicker getWhitelistPicker() {
        return (WhitelistPicker) findViewById(R.id.blocking_screen_bottom);
    }


    public void accessibilityEnabled() {
        try {
            // The picker is moved to Ready only when it is present.
            if (getWhitelistPicker() != null) {
                getWhitelistPicker().setCurrentState(WhitelistPicker.State.Ready);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
