package com.google.firebase.analytics.connector;

import android.content.Context;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.connector.internal.zza;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Lazily created singleton {@link AnalyticsConnector} backed by {@link AppMeasurement}. */
public class AnalyticsConnectorImpl implements AnalyticsConnector {
  private static volatile AnalyticsConnector c;
  private final AppMeasurement b;

  @VisibleForTesting final Map<String, zza> a;

  private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
    Preconditions.checkNotNull(appMeasurement);
    this.b = appMeasurement;
    // Concurrent map, since it is read and written outside any lock.
    this.a = new ConcurrentHashMap<>();
  }

  @KeepForSdk
  public static AnalyticsConnector a(Context context) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(context.getApplicationContext());
    // Double-checked locking: the volatile field lets the unlocked read skip the lock once set,
    // and the second check stops two racing threads from each creating one.
    if (c == null) {
      synchronized (AnalyticsConnector.class) {
        if (c == null) {
          // Only the first call's context builds the instance; later calls return it whatever
          // context they pass.
          c = new AnalyticsConnectorImpl(AppMeasurement.getInstance(context));
        }
      }
    }
    return c;
  }
}
