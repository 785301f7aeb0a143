/*
 * Tracks two game participants and their rating statistics for each time control category, and
 * updates ratings and win/loss/draw tallies after rated games. On construction, the first
 * participant's stats come from a Player serialized in the app's files folder, or from a fresh
 * 1200-rated record written there. Each participant is a LayeredPlayer whose cached inner Player
 * can override name, stats and rating text depending on the UI mode. This lets an opponent's stats
 * received through readStats, or a snapshot made by writeStats, stand in for the participant's
 * own. configureGame sets the mode, names and time control, and that time control then selects the
 * stats set every rating call uses.
 */
package com.elnodor.craft.beautifulchess;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Manage player objects. The player manager is responsible for managing the
 * player-related data, particularly the UI mode and time control of the
 * players. In order to generalize this data manipulation, the player manager
 * creates 2 temporary "player" objects, and abstracts them with player1 and
 * player2.
 */
public class PlayerManager {

    /**
     * Expected score of the higher-rated player. expectedScore picks the first entry whose
     * threshold the squared rating gap falls below; a gap past the last threshold gives 1.
     */
    private static final float[] expectedScores = { 0.5f, 0.52f, 0.56f, 0.59f,
            0.61f, 0.63f, 0.76f, 0.85f, 0.92f, 0.96f, .98f };
    // squared rating differences, one per entry of expectedScores
    private static final int[] eloDiffThresholds = { 22 * 22, 43 * 43, 65 * 65,
            80 * 80, 100 * 100, 200 * 200, 300 * 300, 400 * 400, 500 * 500,
            600 * 600, 735 * 735 };

    /**
     * Layered player reports the cached name when the UI mode is REMOTE, or
     * when it is the local player outside of the analysis mode.
     */
    public static class LayeredPlayer extends Player {

        /**
         * True for player1, so the cached name applies in OTB as well as REMOTE mode.
         */
        private final boolean mIsLocalPlayer;
        /**
         * Holds the name and stats that override the player's own. The name is used whenever it is
         * non-null in the modes getName allows; the stats are used only in REMOTE mode once
         * isCached_stats is set.
         */
        private final Player cachedPlayer;
        private String participantId;
        private String playerId;
        private ChessSet.UIMode mUiMode = ChessSet.UIMode.UNDEFINED;
        /**
         * Set by cacheStats, and by readStats for an opponent that sends no stats. Cleared by
         * resetCache, and by writeStats before it reads the own stats.
         */
        private boolean isCached_stats = false;

        LayeredPlayer(Context context, boolean isLocal) {
            super(context);
            cachedPlayer = new Player(context);
            mIsLocalPlayer = isLocal;
            resetCache();
        }

        public String getParticipantId() {
            return participantId;
        }

        void setParticipantId(String id) {
            participantId = id;
        }

        public String getPlayerId() {
            return playerId;
        }

        void setPlayerId(String id) {
            playerId = id;
        }

        Player getCachedPlayer() {
            return cachedPlayer;
        }

        void setUiMode(ChessSet.UIMode uimode) {
            mUiMode = uimode;
        }

        void setStatsCached(boolean cached) {
            isCached_stats = cached;
        }

        /**
         * Clears everything the cache overrides, so getName, getStats and getRatingText fall back
         * to the player's own values; the UI mode is kept.
         */
        void resetCache() {
            cachedPlayer.setName(null);
            isCached_stats = false;
            setParticipantId(null);
            setPlayerId(null);
        }

        boolean hasCachedName() {
            return cachedPlayer.getName() != null;
        }

        @Override
        public String getName() {
            // ANALYSIS and UNDEFINED always show the own name. REMOTE uses a non-null cached name
            // for both players, but OTB only for the local one, so in OTB player2 keeps its own
            // name even when a cached one exists.
            switch (mUiMode) {
            case ANALYSIS:
            case UNDEFINED:
                return super.getName();
            case REMOTE:
            case OTB:
                break;
            }
            if (mIsLocalPlayer || (mUiMode == ChessSet.UIMode.REMOTE)) {
                final String name = cachedPlayer.getName();
                if (name != null)
                    return name;
            }
            return super.getName();
        }

        @Override
        String getDisplayName() {
            // Same mode rules as getName, but the fallback goes through Player.getDisplayName, so
            // only the own name gets the pronoun substitution.
            switch (mUiMode) {
            case ANALYSIS:
            case UNDEFINED:
                return super.getDisplayName();
            case REMOTE:
            case OTB:
                break;
            }
            if (mIsLocalPlayer || (mUiMode == ChessSet.UIMode.REMOTE)) {
                String name = cachedPlayer.getName();
                if (name != null)
                    return name;
            }
            return super.getDisplayName();
        }

        @Override
        PlayerStats getStats(TimeControlType type) {

            if (mUiMode == null)
                mUiMode = ChessSet.UIMode.UNDEFINED;
            // Only REMOTE with cached stats returns the cached copy. Because getElo, getMaxElo,
            // updateElo, getTotalGames and getResultVector all call getStats, in that case rating
            // updates and result counts also land on the cached copy instead of the own stats.
            switch (mUiMode) {
            case ANALYSIS:
            case OTB:
                break;
            case REMOTE:
                if (isCached_stats)
                    return cachedPlayer.getStats(type);
                break;
            case UNDEFINED:
            default:
                break;
            }
            return super.getStats(type);
        }

        @Override
        String getRatingText(TimeControlType type) {
            if (mUiMode == null)
                mUiMode = ChessSet.UIMode.UNDEFINED;
            // Outside REMOTE the rating is hidden as an empty string; in REMOTE without cached
            // stats the own rating text is shown.
            switch (mUiMode) {
            case REMOTE:
                if (isCached_stats)
                    return cachedPlayer.getRatingText(type);
                break;
            case ANALYSIS:
            case OTB:
            case UNDEFINED:
            default:
                return "";
            }
            return super.getRatingText(type);
        }

        @Override
        Bundle toBundle(TimeControlType type) {
            // Only the cached player's slice for the given time control is saved; the player's own
            // stats are not put in the bundle.
            final Bundle bundle = super.toBundle(type);
            bundle.putString("participantId", participantId);
            bundle.putString("playerId", playerId);
            bundle.putString("cachedName", cachedPlayer.getName());
            bundle.putString("uiMode", mUiMode.toString());
            bundle.putString("timeControlType", type.toString());
            bundle.putSerializable("elo_slice", cachedPlayer.getStats(type));
            bundle.putBoolean("isCached_stats", isCached_stats);
            return bundle;
        }

        @Override
        void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);// the name is handled by the base class
            participantId = bundle.getString("participantId");
            playerId = bundle.getString("playerId");
            cachedPlayer.setName(bundle.getString("cachedName"));
            // The mode string must be a UIMode name, as toBundle writes it.
            mUiMode = ChessSet.UIMode.valueOf(bundle.getString("uiMode"));
            try {

                // If the time control name is unknown or the stored object is not a PlayerStats,
                // the stats and the cache flag keep their previous values. The flag is read after
                // cacheStats because cacheStats always sets it to true, which would otherwise mark
                // stats as cached even when they were saved as not cached.
                cacheStats(TimeControlType.valueOf(bundle.getString("timeControlType")), (PlayerStats)bundle.getSerializable("elo_slice"));
                isCached_stats = bundle.getBoolean("isCached_stats");
            } catch (IllegalArgumentException | ClassCastException ex) {
            }
        }

        /**
         * Stores the given object itself, not a copy, as the cached slice for one time control,
         * and turns on the REMOTE stats override.
         */
        void cacheStats(TimeControlType type, PlayerStats stats) {
            cachedPlayer.setStats(type, stats);
            isCached_stats = true;
        }
    };

    /**
     * A name plus one PlayerStats per time control. Only the five stats fields are serialized;
     * context, name and lastEloChange are transient. A deserialized Player therefore has a null
     * context, cannot use getDisplayName, and serves here only as a source for copyStats.
     */
    public static class Player implements Serializable {

        private static final long serialVersionUID = 1L;
        private transient Context context;
        transient int lastEloChange = 0;
        private transient String name;

        private PlayerStats playerStats_bullet;
        private PlayerStats playerStats_blitz;
        private PlayerStats playerStats_rapid;

        private PlayerStats playerStats_standard;
        private PlayerStats playerStats_unlimited;

        /**
         * A rating of -1 marks every time control as unrated, which hasRating and getRatingText
         * test for.
         */
        Player(Context context) {
            this.context = context;
            name = this.context
                    .getString(R.string.primary_player_name_hidden);
            playerStats_bullet = new PlayerStats(-1);
            playerStats_blitz = new PlayerStats(-1);
            playerStats_rapid = new PlayerStats(-1);
            playerStats_standard = new PlayerStats(-1);
            playerStats_unlimited = new PlayerStats(-1);
        }

        Player(Context context, String name, int rating) {
            this.context = context;
            this.name = name;
            playerStats_bullet = new PlayerStats(rating);
            playerStats_blitz = new PlayerStats(rating);
            playerStats_rapid = new PlayerStats(rating);
            playerStats_standard = new PlayerStats(rating);
            playerStats_unlimited = new PlayerStats(rating);
        }

        /**
         * Default serialization only: transient fields come back as null or zero after reading.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
            in.defaultReadObject();
        }

        Bundle toBundle(TimeControlType type) {
            final Bundle bundle = new Bundle();
            bundle.putString("name", this.getName());
            return bundle;
        }

        void fromBundle(Bundle bundle) {
            name = bundle.getString("name", "Anonymous");
        }

        public String getName() {
            return name;
        }

        /**
         * Swaps the pronoun form of the primary player's name for its subject form, comparing
         * without case; other names pass through unchanged.
         */
        String getDisplayName() {
            String name = this.name;
            if (context.getString(R.string.primary_player_name_pronoun)
                    .equalsIgnoreCase(name))
                name = context
                        .getString(R.string.primary_player_name_subject);
            return name;
        }

        int getElo(TimeControlType type) {
            return getStats(type).getElo();
        }

        int getMaxElo(TimeControlType type) {
            return getStats(type).getMaxElo();
        }

        String getRatingText(TimeControlType type) {
            PlayerStats stats = getStats(type);
            int rating = stats.getElo();
            // A negative rating shows as (NR). A player with at least 20 non-abandoned games shows
            // as (1500), and one with fewer shows as (1500?).
            return "(" + (rating < 0 ? "NR" : stats.getGamesPlayed() >= 20 ? rating : (rating + "?")) + ")";
        }

        ResultVector getResultVector(boolean asWhitePlayer, TimeControlType type) {
            ResultVector_WB rv = getStats(type).getAggregateResults();
            // Returns the live vector, so recordResult's increments change the stored counts
            // directly.
            return asWhitePlayer ? rv.resultsAsWhite : rv.resultsAsBlack;
        }

        void setName(String name) {
            this.name = name;
        }

        void updateElo(int delta, TimeControlType type) {
            // lastEloChange records the requested delta, even though adjustElo may floor the
            // rating at 0.
            lastEloChange = getStats(type).adjustElo(delta);
        }

        int getTotalGames(TimeControlType type) {
            return getStats(type).getTotalResults();
        }

        PlayerStats getStats(TimeControlType type) {
            switch (type) {
            case UNLIMITED:
                return playerStats_unlimited;
            case STANDARD:
                return playerStats_standard;
            case RAPID:
                return playerStats_rapid;
            case BLITZ:
                return playerStats_blitz;
            case BULLET:
                return playerStats_bullet;
            default:
                return null;
            }
        }

        void setStats(TimeControlType type, PlayerStats stats) {
            switch (type) {
            case UNLIMITED:
                playerStats_unlimited = stats;
                break;
            case STANDARD:
                playerStats_standard = stats;
                break;
            case RAPID:
                playerStats_rapid = stats;
                break;
            case BLITZ:
                playerStats_blitz = stats;
                break;
            case BULLET:
                playerStats_bullet = stats;
                break;
            default:
                break;
            }
        }

        /**
         * Copies references, so this player and the source share the same PlayerStats objects
         * afterwards, and a change through either is seen by both.
         */
        void copyStats(Player player) {
            playerStats_unlimited = player.playerStats_unlimited;
            playerStats_standard = player.playerStats_standard;
            playerStats_rapid = player.playerStats_rapid;
            playerStats_blitz = player.playerStats_blitz;
            playerStats_bullet = player.playerStats_bullet;
        }
    };

    /**
     * Results split by colour, so a player's record as White and as Black are counted separately.
     */
    static class ResultVector_WB implements Serializable {
        private static final long serialVersionUID = 1L;
        ResultVector resultsAsWhite;
        ResultVector resultsAsBlack;

        ResultVector_WB() {
            resultsAsWhite = new ResultVector();
            resultsAsBlack = new ResultVector();
        }

        ResultVector_WB(ResultVector_WB from) {
            resultsAsWhite = new ResultVector(from.resultsAsWhite);
            resultsAsBlack = new ResultVector(from.resultsAsBlack);
        }

        int getTotalResults() {
            return resultsAsWhite.getTotal() + resultsAsBlack.getTotal();
        }
    };

    static class ResultVector implements Serializable {
        private static final long serialVersionUID = 1L;
        int wins;
        int losses;
        int draws;

        ResultVector() {
            wins = 0;
            losses = 0;
            draws = 0;
        }

        ResultVector(ResultVector from) {
            wins = from.wins;
            losses = from.losses;
            draws = from.draws;
        }

        int getTotal() {
            return wins + losses + draws;
        }
    };

    /**
     * Rating state for one time control: current and peak rating, count of abandoned games, and
     * the colour-split results.
     */
    static class PlayerStats implements Serializable {

        private static final long serialVersionUID = 1L;
        private int elo;
        private int maxElo;
        private int totalNumberOfGamesAbandoned;
        private ResultVector_WB aggregateResults;

        PlayerStats(int rating) {
            elo = rating;
            maxElo = elo;
            totalNumberOfGamesAbandoned = 0;
            aggregateResults = new ResultVector_WB();
        }

        /**
         * Copy constructor used for snapshots. The results are copied deeply, so the snapshot's
         * counts stay fixed when the source changes.
         */
        PlayerStats(PlayerStats other) {
            elo = other.elo;
            maxElo = other.maxElo;
            totalNumberOfGamesAbandoned = other.totalNumberOfGamesAbandoned;
            aggregateResults = new ResultVector_WB(other.aggregateResults);
        }

        void setElo(int elo) {
            this.elo = elo;
        }

        int getElo() {
            return this.elo;
        }

        int getMaxElo() {
            return maxElo;
        }

        int getTotalResults() {
            return aggregateResults.getTotalResults();
        }

        /**
         * Abandoned games count in the totals but not here; getRatingText uses this count for the
         * provisional mark.
         */
        int getGamesPlayed() {
            return aggregateResults.getTotalResults()
                    - totalNumberOfGamesAbandoned;
        }

        ResultVector_WB getAggregateResults() {
            return aggregateResults;
        }

        /**
         * Example: elo 10 with delta -25 ends at 0, not -15, and maxElo only ever rises. The
         * returned value is the requested delta, not the applied one.
         */
        int adjustElo(int delta) {
            elo += delta;
            if (elo < 0)
                elo = 0;
            if (maxElo < elo)
                maxElo = elo;
            return delta;
        }
    }

    /**
     * player1 is the local player whose stats come from the stored file; player2 is the other
     * side.
     */
    private final transient LayeredPlayer player1;
    private final transient LayeredPlayer player2;
    /**
     * An unrated game skips both the rating and the result updates in applyGameResult.
     */
    private transient boolean ratedGame = true;

    /**
     * Selects which of the five stats slices every rating call uses; configureGame sets it from
     * the clock settings.
     */
    private transient TimeControlType timeControlType = TimeControlType.STANDARD;

    private Context context;

    PlayerManager(Context context) {

        this.context = context;
        player1 = new LayeredPlayer(context, true);
        player2 = new LayeredPlayer(context, false);

        // Only the loaded stats are taken; the stored Player's name is transient and not used.
        player1.copyStats(loadOrCreatePlayer());
    }

    /**
     * Reads the Player serialized in Test.dat under the app files folder. A file that exists but
     * cannot be read gives a new 1200-rated player without rewriting the file. A missing file is
     * created and a new 1200-rated player is written to it. The result stays null when the folder
     * cannot be listed, when createNewFile reports the file already exists, or when creating it
     * throws.
     */
    private Player loadOrCreatePlayer() {
        File folder = context.getFilesDir();
        Player newPlayer = null;
        File file;
        File[] files;
        files = folder.listFiles();
        if (files == null) {
            // Either dir does not exist or is not a directory
        } else {
            file = new File(folder, "Test.dat");
            if (file.exists()) {
                FileInputStream fin = null;
                ObjectInputStream ois = null;
                try {
                    fin = new FileInputStream(file);
                    ois = new ObjectInputStream(fin);
                    newPlayer = (Player) ois.readObject();
                } catch (ClassNotFoundException | ClassCastException
                        | IOException e) {
                    // an unreadable file, as an earlier failed write leaves it, gives the default player
                    newPlayer = new Player(context, null, 1200);
                } finally {
                    // Closing the object stream also closes the file stream beneath it, so the
                    // file stream is closed directly only when the object stream was never built.
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (IOException e) {
                        }
                    } else if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                // create a new player with the default rating and store it

                try {
                    if (file.createNewFile()) {
                        FileOutputStream fout = null;
                        ObjectOutputStream oos = null;
                        try {
                            // the new player is returned even if it could not be written
                            newPlayer = new Player(context, null, 1200);
                            fout = new FileOutputStream(file);
                            oos = new ObjectOutputStream(fout);
                            oos.writeObject(newPlayer);
                            oos.flush();
                        } catch (IOException e) {
                        } finally {
                            if (oos != null) {
                                try {
                                    oos.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                } catch (IOException ex) {
                    newPlayer = null;
                }
            }
        }
        return newPlayer;
    }

    /**
     * Result codes: 0 means p2 won, 1 a draw and 2 p1 won; any other value records nothing.
     * isP1White picks p1's colour vector, and p2 always gets the other colour. Example: result 2
     * with isP1White false adds a win to p1's Black record and a loss to p2's White record.
     */
    private void recordResult(Player p1, Player p2, int result,
            boolean isP1White) {
        switch (result) {
        case 0:
        case 2:
            if (result == 2) {
                p1.getResultVector(isP1White, timeControlType).wins++;
                p2.getResultVector(!isP1White, timeControlType).losses++;
            } else {
                p2.getResultVector(!isP1White, timeControlType).wins++;
                p1.getResultVector(isP1White, timeControlType).losses++;
            }
            break;
        case 1:
            p1.getResultVector(isP1White, timeControlType).draws++;
            p2.getResultVector(!isP1White, timeControlType).draws++;
            break;
        }
    }

    private void updateRatings(Player p1, Player p2, int result) {
        float R1;
        // The initial 0.5 matters only for a draw; the win cases overwrite it.
        float R2 = 0.5f;
        switch (result) {
        case 0: // p2 wins
            R1 = 0f;
            R2 = 1f;
            break;
        case 1: // draw
            R1 = 0.5f;
            break;
        case 2: // p1 wins
            R1 = 1f;
            R2 = 0f;
            break;
        default: // invalid value
            return;
        }

        // E1 is the expected score of the higher-rated side, so a lower or equally rated p1 is
        // measured against 1 - E1. Example: p1 1500, p2 1450, draw: the gap of 50 gives E1 0.56,
        // so R1 = 0.5 - 0.56 = -0.06 and R2 = 0.5 - 0.44 = 0.06. With K 40 these round to -2 and
        // +2.
        float E1 = expectedScore(p1, p2);

        if (p1.getElo(timeControlType) > p2.getElo(timeControlType)) {
            R1 -= E1;
            R2 -= (1 - E1);
        } else {
            R1 -= (1 - E1);
            R2 -= E1;
        }

        // The flag passed to kFactor is whether the player scored above expectation, not whether
        // they won. Each change is capped to plus or minus 200 before it is applied.
        p1.updateElo(clampDelta(Math.round(R1 * kFactor(p1, R1 > 0))), timeControlType);
        p2.updateElo(clampDelta(Math.round(R2 * kFactor(p2, R2 > 0))), timeControlType);
    }

    private int clampDelta(int delta) {
        if (delta < -200)
            delta = -200;
        else if (delta > 200)
            delta = 200;
        return delta;
    }

    /**
     * Counts all recorded games, abandoned ones included. Example: with 2 games, a gain uses 400
     * but a loss of points uses 160; 10 games give 80. From 30 games on, K is 40 unless the peak
     * rating has reached 2400, then 20.
     */
    private int kFactor(Player p, boolean isWin) {
        int totalGames = p.getTotalGames(timeControlType);
        if (totalGames < 4 && isWin)
            return 400;
        if (totalGames < 9)
            return 160;
        if (totalGames < 30)
            return 80;
        if (p.getMaxElo(timeControlType) < 2400)
            return 40;
        return 20;
    }

    /**
     * The gap is squared, so its sign is lost and the result is always the higher side's
     * expectation. Example: a gap of 50 gives 2500, which is not below 484 or 1849 but is below
     * 4225, so 0.56; a gap of 735 or more gives 1.
     */
    private float expectedScore(Player p1, Player p2) {
        int d = p1.getElo(timeControlType) - p2.getElo(timeControlType);
        int d2 = d * d;
        for (int n = 0; n < eloDiffThresholds.length; ++n)
            if (d2 < eloDiffThresholds[n])
                return expectedScores[n];
        return 1f;
    }

    public LayeredPlayer getPlayer1() {
        return player1;
    }

    public LayeredPlayer getPlayer2() {
        return player2;
    }

    boolean isRatedGame() {
        return ratedGame;
    }

    private boolean hasRating(boolean forPlayer1) {
        // -1 is the unrated marker set by Player(Context). Through the LayeredPlayer getStats
        // override, a REMOTE player with cached stats is judged by the cached rating.
        return forPlayer1 ? player1.getElo(timeControlType) != -1 : player2.getElo(timeControlType) != -1;
    }

    void saveState(Bundle savedInstanceState) {
        savedInstanceState.putBundle("pm_p1", this.player1.toBundle(timeControlType));
        savedInstanceState.putBundle("pm_p2", this.player2.toBundle(timeControlType));
        // The time control is stored only when set, and restoreState keeps its current value when
        // the key is missing.
        if (timeControlType != null)
            savedInstanceState.putString("PlayerManager_TimeControl",
                timeControlType.toString());
        savedInstanceState.putBoolean("PlayerManager_IsRatedGame", ratedGame);
    }

    void restoreState(Bundle savedInstanceState) {
        this.player1.fromBundle(savedInstanceState.getBundle("pm_p1"));
        this.player2.fromBundle(savedInstanceState.getBundle("pm_p2"));
        String timeControlTypeStr = savedInstanceState.getString("PlayerManager_TimeControl");
        if (timeControlTypeStr != null)
            timeControlType = TimeControlType.valueOf(timeControlTypeStr);
        // A missing key reads as false, which makes the game unrated.
        ratedGame = savedInstanceState.getBoolean("PlayerManager_IsRatedGame");
    }

    /**
     * Ratings change only when both players are rated, but results are recorded for every rated
     * game. Ratings are updated before the result is counted, so kFactor sees the game counts from
     * before this game. Returns whether player1 has a rating.
     */
    boolean applyGameResult(int endState, boolean p1IsWhite) {
        if (!isRatedGame())
            return false;

        boolean p1HasRating = hasRating(true);
        boolean p2HasRating = hasRating(false);
        if (p1HasRating && p2HasRating) {
            updateRatings(this.player1, this.player2, endState);
        }
        recordResult(player1, player2, endState, p1IsWhite);
        return p1HasRating;
    }

    void configureGame(String name0, String name1, ChessSet.UIMode uiMode,
                              ChessClock.TimeParameters timeParameters, boolean ratedGame) {

        // A null name keeps the player's current name; both players get the same UI mode.
        this.player1.setUiMode(uiMode);
        if (name0 != null)
            this.player1.setName(name0);
        this.player2.setUiMode(uiMode);
        if (name1 != null)
            this.player2.setName(name1);
        timeControlType = timeControlFor(timeParameters);
        this.ratedGame = ratedGame;
    }

    private TimeControlType timeControlFor(ChessClock.TimeParameters timeParameters) {
        // A null clock, or one whose total comes to zero, means unlimited. Example: a start of
        // 300000 with increment 3000 on the longer side gives 300000 + 120000 = 420000, which is
        // below 480000, so BLITZ.
        if (null == timeParameters) {
            return TimeControlType.UNLIMITED;
        }

        // the longer side's time for 40 moves decides the category
        long calculatedControlStartClock = Math.max(
            timeParameters.wStart + 40L * timeParameters.wInc,
            timeParameters.bStart + 40L * timeParameters.bInc);
        if (calculatedControlStartClock == 0) {
            return TimeControlType.UNLIMITED;
        }

        if (calculatedControlStartClock < 180000) {
            return TimeControlType.BULLET;
        }

        if (calculatedControlStartClock < 480000) {
            return TimeControlType.BLITZ;
        }

        if (calculatedControlStartClock < 1200000) {
            return TimeControlType.RAPID;
        }
        return TimeControlType.STANDARD;
    }

    String getPlayerRatingLabel(boolean forPlayer1) {
        return forPlayer1 ? player1.getRatingText(timeControlType) : player2.getRatingText(timeControlType);
    }

    public String formatRating(Player player) {
        return player.getRatingText(this.timeControlType);
    }
    /**
     * Writes a flag and, if it is set, the length and bytes of the serialized stats for the
     * current time control; readStats reads the same layout.
     */
    public void writeStats(DataOutputStream out, boolean includeStats) throws Exception {
        out.writeBoolean(includeStats);
        if (includeStats) {
            ByteArrayOutputStream byteStream =
                new ByteArrayOutputStream(1024);
            ObjectOutputStream objectStream =
                new ObjectOutputStream(byteStream);

            // read the local stats, then cache a copy of them
            player1.setStatsCached(false);
            // Clearing the flag first makes getStats return the own stats rather than an earlier
            // cached copy. Afterwards, REMOTE reads and rating updates for player1 go to the copy.
            PlayerStats ps = player1.getStats(timeControlType);
            player1.cacheStats(timeControlType, new PlayerStats(ps));

            // The own stats object is written, so the peer receives the values the copy holds at
            // this moment.
            objectStream.writeObject(ps);

            objectStream.flush();
            objectStream.close();
            byteStream.close();
            // toByteArray still works after close, which has no effect on a byte array stream.
            byte[] bytes = byteStream.toByteArray();
            out.writeInt(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
    }

    /**
     * Only PlayerStats and the two result vector classes may be resolved; any other class in the
     * stream stops reading with InvalidClassException.
     */
    private static ObjectInputStream statsInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals(PlayerStats.class.getName())
                    && !name.equals(ResultVector_WB.class.getName())
                    && !name.equals(ResultVector.class.getName())) {
                    throw new InvalidClassException(name, "unexpected class in player stats");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * The stats bytes are always consumed, and are discarded when storeStats is false. Stored
     * stats become the chosen player's cached slice for the current time control. Returns whether
     * the stream carried stats.
     */
    public boolean readStats(DataInputStream in, boolean storeStats, boolean forPlayer1)
        throws IOException, ClassNotFoundException {
        if (in.readBoolean()) {
            int size = in.readInt();
            if (size < 0) {
                throw new IOException(
                    "player stats: invalid size");
            }
            byte[] bytes = new byte[size];
            // If a single read call returns fewer bytes than the stated length, reading ends with
            // an exception.
            if (in.read(bytes, 0, size) != size) {
                throw new IOException(
                    "player stats: insufficient bytes");
            }

            if (storeStats) {
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = null;
                try {
                    ois = statsInputStream(bis);
                    (forPlayer1 ? player1 : player2)
                        .cacheStats(timeControlType, (PlayerStats) ois.readObject());
                } finally {
                    if (ois != null)
                        ois.close();
                    else
                        bis.close();
                }
            }
            return true;
        } else if (!forPlayer1) {
            // With no stats from the opponent, player2's cached rating becomes -1. In REMOTE mode
            // hasRating(false) is then false, so applyGameResult leaves both ratings unchanged.
            player2.getCachedPlayer().getStats(timeControlType).setElo(-1);
            player2.setStatsCached(true); // force "NR" as the rating text
        }
        return false;
    }
}
