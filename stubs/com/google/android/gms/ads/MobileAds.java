// Stand-in for AdMob's MobileAds: keeps the ad settings; there is no ad network behind it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {

    private static float appVolume = 1f;
    private static boolean appMuted;
    static boolean adsDisabled;

    private MobileAds() {
    }

    /** Initializes with the app's AdMob id. */
    public static void initialize(Context context, String appId) {
        // Only logs here; no ad SDK starts.
        Log.i("MobileAds", "Initialized for " + appId);
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    /** Turns ads off: banners load nothing more. */
    public static void a(boolean disabled) {
        adsDisabled = disabled;
    }
}
