package and.dev.cell;

import android.content.Context;

/**
 * SessionStarter for trigger modes without a trip source of their own (unknown mode -1 and any
 * mode other than 0, 1 and 3): it never searches for a device.
 */
class NonSessionStarter extends SessionStarter {

    public NonSessionStarter(Context mContext) {
        super(mContext);
    }

    @Override
    void doDeviceSearch() {
        // no trigger to search for in this mode: the search ends at once.
        releaseWakeLock();
        runningDeviceSearch = false;
    }

    @Override
    void stopScan() {
        // no scan is ever started.
    }
}
