/*
 * Hands out one process-wide AnalyticsConnector, built on first request around the AppMeasurement
 * for the given context and shared afterwards.
 */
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
  /**
   * Volatile so threads reading it outside the lock see a fully constructed instance.
   */
  private static volatile AnalyticsConnector instance;
  private final AppMeasurement appMeasurement;

  /**
   * Concurrent map, so listener entries can be added and removed from several threads without
   * external locking.
   */
  @VisibleForTesting final Map<String, zza> listeners;

  private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
    Preconditions.checkNotNull(appMeasurement);
    this.appMeasurement = appMeasurement;
    this.listeners = new ConcurrentHashMap<>();
  }

  @KeepForSdk
  public static AnalyticsConnector getInstance(Context context) {
    Preconditions.checkNotNull(context);
    // Only checked here; the original context, not its application context, is what gets passed
    // on.
    Preconditions.checkNotNull(context.getApplicationContext());
    if (instance == null) {
      synchronized (AnalyticsConnector.class) {
        // Rechecked under the lock so two threads that both saw null create just one instance.
        if (instance == null) {
          instance = new AnalyticsConnectorImpl(AppMeasurement.getInstance(context));
        }
      }
    }
    return instance;
  }
}
