package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Activity behind the blocking screen. Started with ACTION_SHOW_BLOCKINGSCREEN_VIEW (ACTIVITY mode)
 * it binds BlockingScreenService and hosts the service's BlockingScreenView. Started without an
 * action (the other modes) it shows no view of its own. Either way it reports resume and pause to
 * the service, finishes when the service closes it, and follows the passenger screen's
 * orientation requests.
 */
public abstract class BlockingScreenActivityBase extends CellActivity {

    static final String ACTION_SHOW_BLOCKINGSCREEN_VIEW = "and.dev.cell.ACTION_SHOW_BLOCKINGSCREEN_VIEW";

    BlockingScreenService mService;
    private boolean mBound = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "and.dev.cell.CLOSE_BLOCKINGSCREEN_ACTIVITY":
                        finish();
                        break;
                    // The passenger screen needs portrait for its camera preview while it is shown.
                    case "and.dev.cell.ACTION_LOCK_ORIENTATION_PORTRAIT":
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case "and.dev.cell.ACTION_UNLOCK_ORIENTATION":
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        break;
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                mService = ((BlockingScreenService.BlockingScreenBinder) binder).getService();
                // getView inflates a new view for this activity's context, which the panels use to
                // tell that they sit in an activity rather than in an overlay window.
                BlockingScreenView view = mService.getView(BlockingScreenActivityBase.this);
                view.setBlocking(getIntent().getBooleanExtra(BlockingScreenService.EXTRA_BLOCKING, true));
                setContentView(view);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The manifest's showWhenLocked is read from O_MR1 on; older versions need the flag to
            // show the blocking screen over the lock screen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }

            IntentFilter filter = new IntentFilter("and.dev.cell.CLOSE_BLOCKINGSCREEN_ACTIVITY");
            filter.addAction("and.dev.cell.ACTION_LOCK_ORIENTATION_PORTRAIT");
            filter.addAction("and.dev.cell.ACTION_UNLOCK_ORIENTATION");
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

            if (ACTION_SHOW_BLOCKINGSCREEN_VIEW.equals(getIntent().getAction())) {
                mBound = bindService(new Intent(this, BlockingScreenService.class), mConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BlockingScreenService.start(this, BlockingScreenService.ACTION_ACTIVITY_RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BlockingScreenService.start(this, BlockingScreenService.ACTION_ACTIVITY_PAUSED);
    }

    @Override
    protected void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            if (mBound) {
                unbindService(mConnection);
                mBound = false;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        super.onDestroy();
    }
}
