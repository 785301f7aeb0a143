package unnamed;

import android.os.Bundle;

/**
 * Listener for values represented as {@link android.os.Bundle}s.
 */

public interface BundleListener {

    /**
     * menuItemId is the menu item that the choice belongs to.
     */
    void onBundle(int menuItemId, Bundle extras);
}
