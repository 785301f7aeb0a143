// Stand-in for Play Games' turn-based match config: the variant and the auto-match criteria of a new match.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

public class TurnBasedMatchConfig {

    public static final String MIN_PLAYERS = "min_automatch_players";
    public static final String MAX_PLAYERS = "max_automatch_players";
    public static final String EXCLUSIVE_BIT_MASK = "exclusive_bit_mask";

    private final Bundle autoMatchCriteria;
    private final int variant;

    private TurnBasedMatchConfig(Bundle autoMatchCriteria, int variant) {
        this.autoMatchCriteria = autoMatchCriteria;
        this.variant = variant;
    }

    public Bundle getAutoMatchCriteria() {
        return autoMatchCriteria;
    }

    public int getVariant() {
        return variant;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Auto-match criteria: between min and max auto-matched opponents; two players are matched
     * only when their exclusive bit masks share no bit.
     */
    public static Bundle createAutoMatchCriteria(int minPlayers, int maxPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt(MIN_PLAYERS, minPlayers);
        criteria.putInt(MAX_PLAYERS, maxPlayers);
        criteria.putLong(EXCLUSIVE_BIT_MASK, exclusiveBitMask);
        return criteria;
    }

    public static final class Builder {

        private Bundle autoMatchCriteria;
        private int variant = -1;

        private Builder() {
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            this.autoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public Builder setVariant(int variant) {
            this.variant = variant;
            return this;
        }

        public TurnBasedMatchConfig build() {
            return new TurnBasedMatchConfig(autoMatchCriteria, variant);
        }
    }
}
