/*
 * Static helpers for runtime permissions, used around a refusal. A check passes only if every
 * listed permission is granted, the rationale call asks whether Android would still show its own
 * explanation, and the dialog sends the user to this app's system settings page. The zf screen's
 * tests show the flow: a refusal that has a rationale opens this dialog, and the return from
 * settings comes back to the screen with request code 10004.
 */
package com.zf.blowfirescreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 权限工具
 */
public class PermissionUtils {

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission that is not granted; an empty array passes the loop and
        // gives true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Confirm opens this app's page in the system settings, and the result comes back to the
     * activity with requestCode; cancel runs onCancel.
     */
    public static void showSettingsDialog(final Activity activity, final int requestCode, DialogInterface.OnClickListener onCancel) {
        // Uses the same permission_deny_tips message that the zf screen later shows as a toast
        // when it gives up.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_deny_tips)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package-scheme URI built from this app's package name points the
                        // details-settings action at this app's own page.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        // Starting it for a result makes the activity get requestCode back when
                        // the user returns, so it can check the permission again.
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
    }
}
