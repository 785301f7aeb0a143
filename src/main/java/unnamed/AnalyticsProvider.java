package unnamed;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Gives access to the {@link FirebaseAnalytics} service.
 */

public interface AnalyticsProvider {
    /**
     * Returns the analytics instance.
     */
    FirebaseAnalytics getAnalytics();
}
