package and.dev.cell;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's notifications: the foreground notification of CellService and the alerts (blocked
 * calls, warnings with a link, uninstall request, missing permissions).
 */
public class CellNotification {
    static final String CHANNEL_SERVICE = "and.dev.cell.CHANNEL_SERVICE_";
    static final String CHANNEL_ALERTS = "and.dev.cell.CHANNEL_ALERTS";
    static final int FOREGROUND_ID = 4012;
    static final int BLOCKED_CALLS_ID = 4013;
    static final int PACKAGE_UNINSTALL_ID = 4014;

    /**
     * Importance of the foreground notification (Policy.notificationPriority). A channel's
     * importance cannot be changed once created, so the service channel's id carries it.
     */
    private static int importance = NotificationManager.IMPORTANCE_DEFAULT;

    // Incoming calls blocked since the last showBlockedCalls.
    private static final AtomicInteger blockedCalls = new AtomicInteger();

    private final Context mContext;

    CellNotification(Context context) {
        mContext = context;
    }

    static void createNotificationChannels(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return;

            NotificationManager nm = context.getSystemService(NotificationManager.class);
            NotificationChannel service = new NotificationChannel(CHANNEL_SERVICE + importance,
                    context.getString(R.string.cell_notification_channel_service), importance);
            service.setSound(null, null);
            nm.createNotificationChannel(service);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ALERTS,
                    context.getString(R.string.cell_notification_channel_alerts), NotificationManager.IMPORTANCE_HIGH));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static void blockedCall() {
        GeneralInfo.log("blocked calls: " + blockedCalls.incrementAndGet());
    }

    // Puts CellService in the foreground, whether this was made with the service or another context.
    void startForegroundNotification() {
        try {
            Service service = mContext instanceof CellService ? (Service) mContext : CellService.service;

            if (service != null) {
                createNotificationChannels(mContext);
                NotificationCompat.Builder b = builder(CHANNEL_SERVICE + importance)
                        .setContentTitle(mContext.getString(R.string.app_name))
                        .setContentText(mContext.getString(R.string.cell_notification_running))
                        .setOngoing(true)
                        // Only used below O, where importance - 3 maps IMPORTANCE_* onto PRIORITY_*.
                        .setPriority(importance - NotificationManager.IMPORTANCE_DEFAULT)
                        .setContentIntent(pendingIntent(new Intent(mContext, MainActivity.class), FOREGROUND_ID));
                service.startForeground(FOREGROUND_ID, b.build());
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void setImportance(int newImportance) {
        try {
            if (newImportance == importance)
                return;

            int old = importance;
            importance = newImportance;
            GeneralInfo.log("notification importance " + old + " -> " + newImportance);

            // Moves the foreground notification to the new channel before the old one is deleted.
            startForegroundNotification();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mContext.getSystemService(NotificationManager.class).deleteNotificationChannel(CHANNEL_SERVICE + old);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void showURL(String title, String body, String url, int id) {
        notify(title, body, url == null || url.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url)), id);
    }

    // After a drive: how many incoming calls were blocked; a tap opens the call log.
    void showBlockedCalls() {
        int count = blockedCalls.getAndSet(0);

        if (count > 0)
            notify(mContext.getString(R.string.app_name),
                    mContext.getString(R.string.cell_notification_blocked_calls, count),
                    new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI), BLOCKED_CALLS_ID);
    }

    // Another edition of the app (found by Utils) is installed; a tap asks to uninstall it.
    void showPackageUninstall() {
        notify(mContext.getString(R.string.app_name),
                mContext.getString(R.string.cell_notification_uninstall),
                new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.trucesoftware.truce")), PACKAGE_UNINSTALL_ID);
    }

    void notify(String title, String body, Intent intent, int id) {
        try {
            NotificationCompat.Builder b = builder(CHANNEL_ALERTS)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true);

            if (intent != null)
                b.setContentIntent(pendingIntent(intent, id));

            NotificationManagerCompat.from(mContext).notify(id, b.build());
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private NotificationCompat.Builder builder(String channel) {
        int icon = mContext.getApplicationInfo().icon;
        return new NotificationCompat.Builder(mContext, channel)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info);
    }

    private PendingIntent pendingIntent(Intent intent, int id) {
        return PendingIntent.getActivity(mContext, id, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
