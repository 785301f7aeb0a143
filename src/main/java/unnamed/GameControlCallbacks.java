package unnamed;

/**
 * Receives the clicks of the game control buttons. Each method returns whether the action was
 * taken.
 */
public interface GameControlCallbacks {

    boolean offerDraw();

    boolean abortGame();

    boolean requestRematch();

    /**
     * Opens the list of further actions behind the overflow button.
     */
    boolean showControlOverflow();

    boolean resign();

    boolean flipBoard();

    boolean navigateBackward();

    boolean navigateForward();
}
