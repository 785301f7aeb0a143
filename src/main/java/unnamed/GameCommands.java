package unnamed;

/**
 * The game actions behind the control buttons. Each method returns whether the action was taken.
 */
public interface GameCommands {

    boolean requestDraw();

    boolean closeMatch();

    boolean onRematch();

    boolean onResign();

    boolean onFlipBoard();

    boolean onNavigateBack();

    boolean onNavigateForward();

    /**
     * Serves the overflow button, which opens a list of further actions.
     */
    boolean onOverflow();
}
