// Stand-in for Firebase's analytics connector type, which AnalyticsConnectorImpl implements.
package com.google.firebase.analytics.connector;

public interface AnalyticsConnector {
}
