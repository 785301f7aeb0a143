package unnamed;

import android.os.Bundle;

/**
 * Listener for values represented as {@link android.os.Bundle}s.
 */

public interface BundleListener {

    /**
     * subject identifies what the bundle holds.
     */
    void onBundle(int subject, Bundle value);
}
