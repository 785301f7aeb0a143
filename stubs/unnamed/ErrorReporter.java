// Stand-in for Fabric's crash-reporting kit: non-fatal errors go to the Android log.
package unnamed;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class ErrorReporter extends Kit {

    public static void report(Exception e) {
        Log.e("ErrorReporter", "Non-fatal: " + e.getMessage(), e);
    }
}
