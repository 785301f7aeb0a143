package unnamed;

import android.widget.Toast;

/**
 * Shows short messages to the user as toasts.
 */

public interface ToastProvider {

    /**
     * Shows the message, for the long duration if longDuration is set, and returns the toast.
     */
    Toast showToast(CharSequence message, boolean longDuration);

    /**
     * Shows the message for the short duration.
     */
    void showShortToast(CharSequence message);
}
