package com.britetia.spcclib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.britetia.spcclib.protect.SPCCTelephony;

/**
 * Stand-in for the britetia SPCC library's entry point (the vendor SDK and its system service are
 * served by no registry), with only the members the app calls. The service it stands in for lives
 * in this process, so the connection always succeeds; as with a real bind, the result arrives later
 * on the main looper, after get() has returned. Service id 5 is the telephony service.
 */
public class SPCCServiceProvider {
    public static final int SERVICE_TELEPHONY = 5;

    private Context context;

    private SPCCServiceProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SPCCServiceProvider get(Context context, final ISPCCServiceConnectionListener listener) {
        SPCCServiceProvider provider = new SPCCServiceProvider(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onServiceConnectionResult(true);
            }
        });
        return provider;
    }

    /** The service with the given id, or null for an unknown id or after close(). */
    public Object getSpccService(int id) {
        if (context == null || id != SERVICE_TELEPHONY)
            return null;
        return new SPCCTelephony(context);
    }

    public void close() {
        context = null;
    }
}
