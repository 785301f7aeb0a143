package unnamed;

/**
 * Offers method to receive an informational message.
 */

public interface MessageListener {

    /** Callback for user informational messages.
     *
     * @param message
     */

    void showMessage(String message);
}
