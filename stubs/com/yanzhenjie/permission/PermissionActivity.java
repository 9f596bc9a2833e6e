// Stand-in for the permission library's activity, written from its callers: it asks Android for
// the permissions in "KEY_INPUT_PERMISSIONS" and hands the answer back to the request in b.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

public class PermissionActivity extends Activity {

    /** The request waiting for the answer; set by the caller before it starts this activity. */
    public static b.g.b.a_2 b;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra("KEY_INPUT_PERMISSIONS"), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        b.g.b.a_2 request = b;
        b = null;
        if (request != null) {
            boolean granted = true;
            for (String permission : getIntent().getStringArrayExtra("KEY_INPUT_PERMISSIONS")) {
                granted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                request.b();
            } else {
                request.c.run();
            }
        }
        finish();
    }
}
