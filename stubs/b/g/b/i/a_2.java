// Stand-in for the permission library's request source under its obfuscated name, written from
// its callers: it holds the Activity that asks.
package b.g.b.i;

import android.app.Activity;

public class a_2 {

    public Activity a;

    public a_2(Activity activity) {
        a = activity;
    }
}
