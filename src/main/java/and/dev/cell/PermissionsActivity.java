package and.dev.cell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the permissions and special access the app still needs, one button each: a runtime
 * permission is requested, a special access opens its settings page.
 */
public class PermissionsActivity extends CellActivity {
    // One of the request codes after which TruceTelephony re-registers its phone listener.
    static final int REQUEST_CODE = 12535;

    private LinearLayout mList;
    private TextView mStatus;

    static void openPermissionsActivity(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, PermissionsActivity.class));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    // Label of each special access that is still off, with the settings page that turns it on.
    static Map<Integer, Intent> getMissingSpecial(Context context) {
        Map<Integer, Intent> missing = new LinkedHashMap<>();
        Uri packageUri = Uri.parse("package:" + context.getPackageName());

        if (!SpecialPermissions.checkUsageStatisticsPermission(context))
            missing.put(R.string.permissions_usage_statistics, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        if (!SpecialPermissions.checkWriteSettingsPermission(context))
            missing.put(R.string.permissions_write_settings, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri));
        if (!SpecialPermissions.checkPermissionForNotificationPolicyAccess(context))
            missing.put(R.string.permissions_notification_policy, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        if (!SpecialPermissions.checkDrawOverOtherApps(context))
            missing.put(R.string.permissions_draw_over_apps, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri));

        return missing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_permissions);
            mList = findViewById(R.id.permissions_list);
            mStatus = findViewById(R.id.permissions_status);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every return, from a permission dialog or a settings page.
        try {
            mList.removeAllViews();
            PackageManager pm = getPackageManager();
            List<String> missing = Permissions.getMissingPermissions(this);

            for (final String permission : missing) {
                CharSequence label = permission;
                try {
                    label = pm.getPermissionInfo(permission, 0).loadLabel(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    // the permission's name is shown
                }
                addButton(label, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(PermissionsActivity.this, new String[]{permission}, REQUEST_CODE);
                    }
                });
            }

            Map<Integer, Intent> special = getMissingSpecial(this);

            for (final Map.Entry<Integer, Intent> entry : special.entrySet()) {
                addButton(getString(entry.getKey()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSettings(entry.getValue());
                    }
                });
            }

            mStatus.setText(missing.isEmpty() && special.isEmpty() ? R.string.permissions_all_granted : R.string.permissions_needed);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void addButton(CharSequence text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        mList.addView(button);
    }

    private void openSettings(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            for (int i = 0; i < permissions.length; i++) {
                GeneralInfo.log("permission " + permissions[i] + " result " + grantResults[i]);

                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("and.dev.cell.ACTION_PERMISSION_ENABLED")
                            .putExtra("and.dev.cell.EXTRA_PERMISSION_REQUEST_CODE", requestCode));
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    // Denied for good: only the app's settings page can grant it now.
                    openSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
