// Stand-in for Firebase's internal analytics listener type, held in AnalyticsConnectorImpl's map.
package com.google.firebase.analytics.connector.internal;

public class zza {
}
