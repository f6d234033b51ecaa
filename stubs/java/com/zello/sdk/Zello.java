package com.zello.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Stand-in for the Zello SDK's entry point (com.zello.sdk, served by no registry), with the members
 * the app's ZelloSdk calls.
 *
 * configure(package, context) attaches to the Zello app of that package. The app reports its state
 * with the broadcast "<package>.sdk.STATE" (extras: "status", a Status name; "messageOut",
 * "active" or "connecting", absent when no message goes out); each report updates the state kept
 * here and raises onAppStateChanged and onMessageStateChanged on the subscribed Events. setStatus
 * and endMessage change that state and are passed on to the app as the broadcast
 * "<package>.sdk.COMMAND" (extras "status" or "endMessage").
 */
public class Zello {
    private static final Zello instance = new Zello();

    private Context context;
    private String packageName;
    private Events events;
    private Status status;
    private String messageOut;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (Zello.this) {
                String reported = intent.getStringExtra("status");
                for (Status known : Status.values())
                    if (known.name().equals(reported))
                        status = known;
                messageOut = intent.getStringExtra("messageOut");
            }
            Events subscriber = events;
            if (subscriber != null) {
                subscriber.onAppStateChanged();
                subscriber.onMessageStateChanged();
            }
        }
    };

    public static Zello getInstance() {
        return instance;
    }

    public synchronized void configure(String packageName, Context context) {
        unconfigure();
        this.packageName = packageName;
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(packageName + ".sdk.STATE");
        if (Build.VERSION.SDK_INT >= 33)
            this.context.registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED);
        else
            this.context.registerReceiver(stateReceiver, filter);
    }

    public synchronized void unconfigure() {
        if (context != null)
            context.unregisterReceiver(stateReceiver);
        context = null;
        events = null;
        status = null;
        messageOut = null;
    }

    public void subscribeToEvents(Events events) {
        this.events = events;
    }

    public synchronized void getMessageOut(MessageOut out) {
        out.active = "active".equals(messageOut);
        out.connecting = "connecting".equals(messageOut);
    }

    public synchronized void endMessage() {
        messageOut = null;
        sendCommand(new Intent().putExtra("endMessage", true));
    }

    public synchronized void getAppState(AppState state) {
        state.status = status;
    }

    public synchronized void setStatus(Status status) {
        this.status = status;
        sendCommand(new Intent().putExtra("status", status.name()));
    }

    private void sendCommand(Intent command) {
        if (context == null)
            return;
        command.setAction(packageName + ".sdk.COMMAND");
        command.setPackage(packageName);
        context.sendBroadcast(command);
    }
}
