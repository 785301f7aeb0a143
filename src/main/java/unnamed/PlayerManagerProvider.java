package unnamed;

import com.elnodor.craft.beautifulchess.PlayerManager;

/**
 * Gives access to a {@link PlayerManager}.
 */

public interface PlayerManagerProvider {
    /**
     * Returns the player manager.
     */
    PlayerManager getPlayerManager();
}
