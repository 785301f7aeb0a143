package unnamed;

/**
 * Passes UCI command lines to the chess engine.
 */
public interface EngineBridge {

    /**
     * command is one UCI line, passed to the engine as given.
     */
    void sendCommand(String command);
}
