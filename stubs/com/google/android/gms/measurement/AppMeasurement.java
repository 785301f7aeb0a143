// Stand-in for Play services' AppMeasurement: the process's measurement instance; Firebase Analytics logs events.
package com.google.android.gms.measurement;

import android.content.Context;

public class AppMeasurement {

    private static AppMeasurement instance;

    private AppMeasurement() {
    }

    public static synchronized AppMeasurement getInstance(Context context) {
        if (instance == null) {
            instance = new AppMeasurement();
        }
        return instance;
    }
}
