/*
 * A SessionStarter whose device search and scan stop do nothing, so sessions start without any
 * device scanning.
 */
package and.dev.cell;

import android.content.Context;

class AppOnlySessionStarter extends SessionStarter {

    public AppOnlySessionStarter(Context mContext) {
        super(mContext);
    }

    @Override
    void doDeviceSearch() {
        // do nothing. 
    }

    @Override
    void stopScan() {
        // do nothing.
    }

}
