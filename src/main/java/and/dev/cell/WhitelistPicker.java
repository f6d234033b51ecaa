/*
 * Shows a grid of launchable shortcuts on the blocking screen and starts whichever one the user
 * taps. The constructor inflates and sizes the views, then builds the shortcut list on a
 * background thread in a fixed order: a ticket entry, launcher activities matched against the
 * policy whitelist, company shortcuts, then a voice assist fallback. The list is kept in
 * whitelistApps and handed to the adapter, so a tapped grid position indexes the same list.
 * setCurrentState switches between a spinner and either the grid or a usage permission prompt,
 * with visibility and adapter changes posted to the main thread through handler.
 */
package and.dev.cell;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class WhitelistPicker extends FrameLayout {
    private ProgressBar progressBar;
    private GridView gridView;
    private State currentState;
    private TextView textView;
    /**
     * Main looper handler that runOnUiThread posts to; it is null until init runs, so nothing may
     * be posted before that.
     */
    Handler handler;
    /**
     * Density is read once; field initializers run after the FrameLayout constructor, so resources
     * are already available here.
     */
    private float localDensity = getResources().getDisplayMetrics().density;

    /**
     * Base cell size set in init, 150 on tablets and 100 otherwise; pxToDp scales it, and icons
     * use 60 percent of it.
     */
    private int SELECTOR_SIZE;
    /**
     * Null until the first background build finishes; the click listener reads positions from it,
     * which match the adapter built from the same list.
     */
    ArrayList<Selector> whitelistApps = null;

    public WhitelistPicker(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        try {
            GeneralInfo.log("new WhitelistPicker created");
            // init must run first: getWhitelistApps reads SELECTOR_SIZE, and the refresh posts
            // into gridView through handler.
            init();
            refreshWhiteListPicker();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void refreshWhiteListPicker() {
        // Querying the package manager and rendering icons happen off the main thread; only
        // setAdapter is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    whitelistApps = getWhitelistApps();
                    final WhitelistAppAdapter myAdapter = new WhitelistAppAdapter(getContext(), whitelistApps);

                    if (whitelistApps != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridView.setAdapter(myAdapter);
                            }
                        });
                    }
                    // Called from the worker thread; setCurrentState only starts showView, which
                    // posts the visibility changes to the main thread.
                    setCurrentState(State.Ready);
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        }).start();
    }

    /**
     * Multiplies by density and rounds up, e.g. 100 at density 2.0 gives 200, and 60 at density
     * 1.5 gives 90.
     */
    private int pxToDp(int px) {
        return (int) Math.ceil(px * localDensity);
    }

    private boolean shouldShowWhitelistApps() {
        boolean ret = false;
        try {
            // API 21 and later need the usage statistics permission before the grid is shown;
            // older versions always show it. An exception leaves the result false, so the prompt
            // text is shown.
            if (Build.VERSION.SDK_INT > 20) {
                if (SpecialPermissions.checkUsageStatisticsPermission(getContext())) {
                    ret = true;
                }
            } else ret = true;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return ret;
    }

    private void init() {
        try {
            inflate(getContext(), R.layout.whitelist_picker_layout, this);
            handler = new Handler(Looper.getMainLooper());
            progressBar = findViewById(R.id.whitelist_picker_progressbar);
            gridView = findViewById(R.id.whitelist_picker_grid_view);
            textView = findViewById(R.id.whitelist_picker_text_view);
            // Only the spinner is visible until the background refresh reports Ready.
            setCurrentState(State.Initializing);
            if (getResources().getBoolean(R.bool.isTablet)) SELECTOR_SIZE = 150;
            else SELECTOR_SIZE = 100;
            ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
            // The spinner is square at the scaled cell size, e.g. 100 at density 2.0 becomes 200
            // by 200.
            layoutParams.height = pxToDp(SELECTOR_SIZE);
            layoutParams.width = pxToDp(SELECTOR_SIZE);
            textView.setTextSize(22);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setText(R.string.blocking_screen_usage_enable);
            progressBar.setLayoutParams(layoutParams);
            gridView.setColumnWidth(pxToDp(SELECTOR_SIZE));
            // -1 is GridView.AUTO_FIT: as many columns of the set width as fit, stretched to fill
            // the row.
            gridView.setNumColumns(-1);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setGravity(Gravity.FILL);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Launching runs off the main thread; the delayed reset below brings back the
                    // grid five seconds later whatever the launch did, undoing the spinner that
                    // WhitelistAppSelector shows.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                whitelistApps.get(position).launchIntent();
                            } catch (Exception e) {
                                ExceptionTracker.log(e);
                            }
                            // View.postDelayed runs the reset on the main thread after 5000 ms.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setCurrentState(State.Ready);
                                }
                            }, 5000);
                        }
                    }).start();
                }
            });
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void runOnUiThread(Runnable r) {
        handler.post(r);
    }

    /**
     * Builds a fresh list on each call and returns whatever was added before any exception, so a
     * failure part way yields a shorter list rather than null.
     */
    public ArrayList<Selector> getWhitelistApps() {
        ArrayList<Selector> ret = new ArrayList<>();
        try {
            //adds option for CCTicket
            if (!Policy.dontShowCCTicket) {
                Intent intent = new Intent(getContext(), BlockingScreenService.class);
                intent.setAction("and.dev.cell.ACTION_SHOW_CC_TICKET");
                // Icons are drawn at 60 percent of the cell in integer math, e.g. 100 * 6 / 10 =
                // 60, then scaled by density.
                ret.add(new ServiceIntentSelector(resize(getResources().getDrawable(R.drawable.icn_ccticket), pxToDp(SELECTOR_SIZE * 6 / 10)), getResources().getString(R.string.blocking_screen_cc_ticket), intent));
            }
            //generates whitelist apps
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = getContext().getPackageManager();
            // Every activity that appears in a launcher, in package manager order.
            List<ResolveInfo> avails = pm.queryIntentActivities(i, 0);
            boolean voiceSearchAdded = false;
            for (ResolveInfo info : avails) {
                for (int j = 0; j < Policy.getWhiteListedApps().size(); j++) {
                    // Matches against ResolveInfo.toString, which includes the package and
                    // activity names; whitelist patterns shorter than two characters are ignored.
                    if (!((Policy.CellconApp) Policy.getWhiteListedApps().get(j)).nameContains.equals("") && ((Policy.CellconApp) Policy.getWhiteListedApps().get(j)).nameContains.length() > 1 && info.toString().contains(((Policy.CellconApp) Policy.getWhiteListedApps().get(j)).nameContains)) {
                        // The app's own activities and the search app's activities are excluded
                        // from the plain match; break stops a launcher activity from being added
                        // twice when several patterns match it.
                        if (!info.toString().contains("and.dev.cell") && !info.toString().contains("com.google.android.googlequicksearchbox")) {
                            ret.add(new WhitelistAppSelector(info));
                            break;
                        }
                        // Of the search app, only its voice search activity is admitted, and
                        // recording it stops the generic voice assist entry below from duplicating
                        // it.
                        if (info.toString().contains("com.google.android.googlequicksearchbox/.VoiceSearchActivity")) {
                            ret.add(new WhitelistAppSelector(info));
                            voiceSearchAdded = true;
                            break;
                        }
                    }
                }
            }
            //adds company whitelist
            if (Policy.whitelistShortcuts != null) {
                for (int j = 0; j < Policy.whitelistShortcuts.size(); j++) {
                    WhitelistShortcut whitelistShortcut = Policy.whitelistShortcuts.get(j);
                    Intent intent = new Intent(getContext(), BlockingScreenService.class);
                    intent.setAction("and.dev.cell.ACTION_SHOW_COMPANY_WHITELIST");
                    // The index j lets the service find the same entry in
                    // Policy.whitelistShortcuts, so both must keep the same order.
                    intent.putExtra("and.dev.cell.EXTRA_COMPANY_WHITELIST_INDEX", j);
                    ret.add(new ServiceIntentSelector(resize(whitelistShortcut.getDrawable(getContext()), pxToDp(SELECTOR_SIZE * 6 / 10)), whitelistShortcut.name, intent));
                }
            }
            //adds voice search if not blocked out
            if (!Policy.getBlockVoiceAssistant() && !voiceSearchAdded) {
                // Fallback voice entry using the generic voice assist action, added when voice is
                // allowed and the search app's voice activity was not matched.
                Intent intent = new Intent(Intent.ACTION_VOICE_ASSIST);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ret.add(new WhitelistAppSelector(resize(getResources().getDrawable(R.drawable.mic), pxToDp(SELECTOR_SIZE * 6 / 10)), "Voice Search", intent));
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return ret;
    }

    public void setCurrentState(State state) {
        GeneralInfo.log("setting current state to " + state.name());
        // Initializing shows the spinner; Ready shows the grid when permitted, otherwise the text
        // asking to enable usage access.
        switch (state) {
            case Initializing:
                showView(progressBar);
                break;
            case Ready:
                if (shouldShowWhitelistApps()) showView(gridView);
                else showView(textView);
                break;
        }
        // Assigned after showView returns, although the visibility change it starts may land later
        // on the main thread.
        currentState = state;
    }

    private void showView(final View v) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Expects the inflated layout's first child to be a FrameLayout holding the
                // spinner, grid and text.
                FrameLayout outerFrameLayout = (FrameLayout) getChildAt(0);
                for (int i = 0; i < outerFrameLayout.getChildCount(); i++) {
                    final View view = outerFrameLayout.getChildAt(i);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Views are matched by exact class, so only one child of each
                                // class should sit in that frame; subclasses do not match.
                                if (view.getClass() == v.getClass()) view.setVisibility(View.VISIBLE);
                                else view.setVisibility(View.GONE);
                            } catch (Exception e) {
                                ExceptionTracker.log(e);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    enum State {
        Initializing,
        Ready
    }

    /**
     * Base tile holding an icon and label; launchIntent does nothing here and is overridden by
     * both subclasses.
     */
    public class Selector {
        Drawable mDrawable;
        CharSequence mLabel;

        public void launchIntent() {

        }
    }

    public class WhitelistAppSelector extends Selector {
        Intent mIntent;

        /**
         * Any failure leaves the remaining fields null and is only logged.
         */
        WhitelistAppSelector(ResolveInfo resolveInfo) {
            try {
                mDrawable = getDrawableFromResolveInfo(resolveInfo);
                mLabel = getLabelFromResolveInfo(resolveInfo);
                mIntent = getIntentFromResolveInfo(resolveInfo);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        WhitelistAppSelector(Drawable drawable, CharSequence label, Intent intent) {
            mDrawable = drawable;
            mLabel = label;
            mIntent = intent;
        }

        @Override
        public void launchIntent() {
            try {
                GeneralInfo.log("user selected whitelist app: " + mIntent);
                // BlockingScreenService is started with this action before the launch, and the
                // spinner shows until the click handler's delayed reset.
                BlockingScreenService.start(getContext(), "and.dev.cell.ACTION_DONT_FOREGROUND");
                setCurrentState(State.Initializing);
                // On a locked device the target intent travels as an extra to LockScreenLauncher
                // instead of being started directly.
                if (Utils.isLocked(getContext())) {
                    Intent lsIntent = new Intent(getContext(), LockScreenLauncher.class);
                    lsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("and.dev.cell.EXTRA_WHITELIST_APP", mIntent);
                    getContext().startActivity(lsIntent);
                } else {
                    getContext().startActivity(mIntent);
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        private Intent getIntentFromResolveInfo(ResolveInfo resolveInfo) {
            Intent whitelistAppIntent = null;
            try {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                whitelistAppIntent = new Intent(Intent.ACTION_MAIN);
                whitelistAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Explicit component with launcher category and flags: NEW_TASK opens it in its
                // own task, and RESET_TASK_IF_NEEDED brings an existing task forward in its launch
                // state.
                whitelistAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                whitelistAppIntent.setComponent(name);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            return whitelistAppIntent;
        }

        private CharSequence getLabelFromResolveInfo(ResolveInfo addAppResolveInfo) {
            return addAppResolveInfo.loadLabel(getContext().getPackageManager());
        }

        private Drawable getDrawableFromResolveInfo(ResolveInfo addAppResolveInfo) {
            return resize(addAppResolveInfo.loadIcon(getContext().getPackageManager()), pxToDp(SELECTOR_SIZE * 6 / 10));
        }

    }

    public class ServiceIntentSelector extends Selector {
        Intent mIntent;

        ServiceIntentSelector(Drawable drawable, CharSequence label, Intent intent) {
            mDrawable = drawable;
            mLabel = label;
            mIntent = intent;
        }

        @Override
        public void launchIntent() {
            try {
                GeneralInfo.log("user selected intent: " + mIntent);
                // Hands the action intent to BlockingScreenService, which serves the ticket and
                // company shortcut entries.
                getContext().startService(mIntent);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB bitmap, then scales it to size by
     * size when needed, e.g. a 192 by 192 icon becomes 120 by 120 for size 120; non-square icons
     * are stretched square. A drawable without intrinsic size reports -1, createBitmap throws, and
     * the original is returned unchanged.
     */
    Drawable resize(Drawable image, int size) {
        try {
            Bitmap d = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(d);
            image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            image.draw(canvas);
            Bitmap bitmapOrig = d;
            if (bitmapOrig.getHeight() != size || bitmapOrig.getWidth() != size) {
                Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmapOrig, size, size, true);
                return new BitmapDrawable(getContext().getResources(), bitmapResized);
            } else {
                // Already the right size, so the original drawable is kept instead of the bitmap
                // copy.
                return image;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return image;
    }
}
