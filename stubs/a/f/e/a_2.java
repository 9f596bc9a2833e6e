// Stand-in for the support library's permission check under its obfuscated name, written from its
// caller; it hands on to the real ContextCompat.
package a.f.e;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class a_2 {

    /**
     * Returns 0 (PackageManager.PERMISSION_GRANTED) when the permission is granted.
     */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
