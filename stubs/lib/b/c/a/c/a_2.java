// Stand-in for a crash-report SDK (its init call, under the name the app's code uses): no service
// is called; it only keeps the values it is given.
package b.c.a.c;

import android.content.Context;

public class a_2 {
    static Context context;
    static String appId;
    static boolean debug;

    public static void a(Context context, String appId, boolean debug) {
        a_2.context = context;
        a_2.appId = appId;
        a_2.debug = debug;
    }
}
