/*
 * Stand-in for the crash reporter's entry class that MainActivity calls by its obfuscated name
 * ((a.a.a.a.c_2) null).a(context, kit), a static start call (reads as Fabric.with(context, kits)).
 * Crash reporting is a service that is not rebuilt: a(...) only notes the start in the log.
 */
package a.a.a.a;

import android.content.Context;
import android.util.Log;

import com.d.a.a_2;

public class c_2 {
    public static void a(Context context, a_2... kits) {
        Log.d("CrashReporter", "started with " + kits.length + " kit(s); no crash reporting here");
    }
}
