/*
 * Runs the chess board screen. It builds or restores the game, control, analysis, move-history and
 * two player HUD fragments, and wires them to the Google Play Games turn-based multiplayer client.
 * The game fragment calls back into the activity to draw clocks, captured pieces, names and
 * analysis lines. It also calls the match methods, which reach the multiplayer client and retry
 * network errors up to three times. The flags autoMatching, awaitingMatchUpdate and clickedCancel
 * are shared by the match requests, the invitation dialog and the turn update callback, and they
 * decide whether an arriving match is shown, cancelled or ignored. The match callbacks are
 * registered only after sign-in has fetched the local player, and they are removed again in onStop
 * and on sign-out.
 */
package com.elnodor.craft.beautifulchess;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.constraint.Guideline;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnodor.craft.beautifulchess.ChessLogic.Piece;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.TurnBasedMultiplayerClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchUpdateCallback;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Deque;
import java.util.List;

import unnamed.AnalyticsProvider;
import unnamed.CoordinateListener;
import unnamed.ChessGameController;
import unnamed.ErrorReporter;
import unnamed.AnalysisHost;
import unnamed.GameControlCallbacks;
import unnamed.GameView;
import unnamed.MatchHost;
import unnamed.PlayerManagerProvider;
import unnamed.SkillLevelCallback;
import unnamed.ValueListener;

/**
 * The activity implements the game fragment's view and host interfaces, so each interface call is
 * either drawn on a HUD, forwarded to a child fragment, or turned into a multiplayer client
 * request. The signed-in base class supplies multiplayerClient, analytics, showToast and the
 * sign-in hooks overridden at the end of the class.
 */
public class ChessBoardActivity extends SignedInActivity implements AnalyticsProvider, GameControlCallbacks, ValueListener,
        CoordinateListener, PlayerManagerProvider, GameView, SkillLevelCallback, AnalysisHost, MatchHost {
    static {
        // The native library is loaded once, when the class is initialised and before any instance
        // exists. If the library is missing, class initialisation fails with UnsatisfiedLinkError,
        // so the activity cannot start at all.
        System.loadLibrary("stockfish");
    }
    /**
     * This flag is true while an opponent is being searched for. startAutoMatch sets it, and
     * stopAutoMatch and resetMatchFlags clear it. It is saved in the instance state, so that
     * onAccountSignedIn can restart the search after the activity is recreated.
     */
    private boolean autoMatching = false;
    /**
     * This flag is true while a create, rematch or accept request is pending. cancelMatch does not
     * cancel by stored id while it is true (unless auto-matching), because the completion handler
     * of that request checks clickedCancel and cancels the new match itself.
     */
    private boolean awaitingMatchUpdate = false;
    /**
     * This flag is set by cancelMatch and read when a pending request or an auto-match update
     * arrives. When it is true, the match that just arrived is cancelled rather than shown.
     * cancelMatchById clears it after completion, and each new request clears it before it is
     * sent.
     */
    private boolean clickedCancel = false;

    /**
     * Both callback objects are created in onCreateContent. They are registered after the local
     * player is fetched, and removed in onStop and signOutGames. The same instances must be used
     * for registering and removing.
     */
    private TurnBasedMatchUpdateCallback turnUpdateCallback;
    private InvitationCallback inviteCallback;
    private ChessGameFragment gameFragment;
    private MoveHistoryFragment moveHistoryFragment;
    private GameControlFragment gameControlFragment;
    private AnalysisFragment analysisFragment;

    /**
     * Each HUD shows one player. Which of the two shows player 1 depends on player1AtBottom, so
     * every HUD update below first maps the player or side to top or bottom.
     */
    private PlayerHudFragment playerTopHud;
    private PlayerHudFragment playerBottomHud;

    /**
     * This starts true, so on a fresh start player 1's HUD is the bottom one. setPlayer1AtBottom
     * changes it and swaps the HUD views to match.
     */
    private boolean player1AtBottom = true;
    /**
     * The value is 1 or 2 when set from verifyMatchData, and 0 (the int default) until then.
     * startNewMatch passes it as the auto-match criteria.
     */
    private int playerColor;

    /**
     * The local player is fetched in onAccountSignedIn and cleared on sign-out. assignOpponent
     * reads its player id, and resumeMatch returns early while it is null.
     */
    private Player localPlayer;
    private InvitationsClient invitationsClient;
    private PlayerManager playerManager;
    private AdView adView;
    private ProgressBar progressBar;
    /**
     * This holds the last "seeking opponent" toast, so that stopAutoMatch and hideSearchingMessage
     * can cancel it before it times out.
     */
    private Toast toast;

    /**
     * The constructor only chooses the drawer layout for the base class's layoutResId field; all
     * view and fragment work happens in the lifecycle methods.
     */
    public ChessBoardActivity() {
        super();
        layoutResId = R.layout.drawer_activity_chess_board;
    }

    /**
     * The method returns true when player 1 has no player id yet, and otherwise returns the
     * session's judgement on whether data is the state for that player's side. Every caller maps
     * true to colour 2 and false to colour 1. For example, a null player id gives true, and so
     * colour 2.
     */
    private boolean verifyMatchData(byte[] data, ChessGameController.MultiplayerSession syncState) {
        String playerId = playerManager.getPlayer1().getPlayerId();
        return playerId == null || syncState.isStateForSide(data, playerId);
    }

    /**
     * onCreate reads playerManager, which onCreateContent creates. The ad layout is set before the
     * fragments are attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureAdLayout();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragments. They are only
        // looked up here, by container id or by tag; creating them again would add a second copy
        // of each.
        if (savedInstanceState != null) {
            playerManager.restoreState(savedInstanceState);
            // The intent's requests were handled before the state was saved; after the process is
            // killed the system hands them back, and onStart would start a new game over this one.
            getIntent().replaceExtras((Bundle) null);

            gameFragment = (ChessGameFragment) fragmentManager.findFragmentById(R.id.chessGameFragmentHolder);
            gameControlFragment = (GameControlFragment)fragmentManager.findFragmentById(R.id.gameControlFragmentHolder);
            analysisFragment = (AnalysisFragment)fragmentManager.findFragmentByTag("ANALYSIS__");
            playerTopHud = (PlayerHudFragment)fragmentManager.findFragmentById(R.id.playerTop);
            playerBottomHud = (PlayerHudFragment)fragmentManager.findFragmentById(R.id.playerBottom);
            moveHistoryFragment = (MoveHistoryFragment) fragmentManager.findFragmentByTag("MOVES_HISTORY");
        } else {
            // On a fresh start every fragment is new, and the HUDs take their initial side from
            // player1AtBottom. With the default true, the top HUD gets false and the bottom HUD
            // gets true.
            gameFragment = new ChessGameFragment();
            gameControlFragment = new GameControlFragment();
            analysisFragment = new AnalysisFragment();
            moveHistoryFragment = new MoveHistoryFragment();

            playerTopHud = PlayerHudFragment.newInstance(!player1AtBottom);
            playerBottomHud = PlayerHudFragment.newInstance(player1AtBottom);

            // The HUDs, the move history and the game controls get the game fragment as their
            // target, so they can reach it through getTargetFragment without going through the
            // activity.
            playerTopHud.setTargetFragment(gameFragment, 0);
            playerBottomHud.setTargetFragment(gameFragment, 0);
            moveHistoryFragment.setTargetFragment(gameFragment, 0);
            gameControlFragment.setTargetFragment(gameFragment, 0);



            // All fragments are added in one transaction under the back stack entry
            // "baseChessBoard", so popping that entry removes them together. Analysis and move
            // history share contentFragmentHolder and both start hidden, which lets either be
            // shown later without being added again.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction
                    .addToBackStack("baseChessBoard")
                    .add(R.id.chessGameFragmentHolder, gameFragment)
                    .add(R.id.gameControlFragmentHolder, gameControlFragment)
                    .add(R.id.contentFragmentHolder, analysisFragment, "ANALYSIS__").hide(analysisFragment)
                    .add(R.id.contentFragmentHolder, moveHistoryFragment, "MOVES_HISTORY").hide(moveHistoryFragment)
                    .add(R.id.playerTop, playerTopHud)
                    .add(R.id.playerBottom, playerBottomHud)
                    .commit();
        }
    }

    /**
     * Only the auto-matching and cancel flags and the player manager state are saved.
     * onCreateContent reads the two flags back under the same keys, and onCreate restores the
     * player manager.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("mainActivity_is_automatching", autoMatching);
        savedInstanceState.putBoolean("mainActivity_clicked_cancel", clickedCancel);

        playerManager.saveState(savedInstanceState);

    }

    /**
     * For each of three menu ids, the method looks for an intent extra keyed by the id's full
     * resource name. For example, a bundle stored under the overTheBoard resource name leads to
     * onMenuResult(R.id.overTheBoard, options). The extra is then set to null so a later onStart
     * does not start the same game again, and the loop stops, so at most one request is handled
     * per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        int menuItemIds[] = new int[] {
                R.id.overTheBoard,
                R.id.computer,
                R.id.analyzePosition};
        for (int menuItemId: menuItemIds) {
            Bundle options = getIntent().getBundleExtra(getResources().getResourceName(menuItemId));
            if (options != null) {
                onMenuResult(menuItemId, options);
                getIntent().putExtra(getResources().getResourceName(menuItemId), (Bundle) null);
                break;
            }
        }
    }

    /**
     * Both clients may still be null when sign-in has not completed, hence the checks. onSignedOut
     * nulls invitationsClient, so after sign-out only the turn callback unregistration is
     * attempted here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (multiplayerClient != null) {
            multiplayerClient.unregisterTurnBasedMatchUpdateCallback(turnUpdateCallback);
        }
        if (invitationsClient != null) {
            invitationsClient.unregisterInvitationCallback(inviteCallback);
        }
    }

    /**
     * The showAds flag from the app state decides both the banner's visibility and the board's
     * guideline positions. Each guideline percent comes from a string resource parsed with
     * Float.valueOf, so a resource that is not a number would throw NumberFormatException. Some
     * layouts have no guidelines, which is why each lookup is null-checked.
     */
    private void configureAdLayout() {
        boolean adsEnabled = getAppState().showAds;
        adView = findViewById(R.id.adBanner);
        assert(adView != null);

        adView.setVisibility(adsEnabled? View.VISIBLE: View.GONE);
        if (adsEnabled) {
            Guideline boardTopGuideline = findViewById(R.id.chessBoardTopGuideline);
            if (boardTopGuideline != null) {
                boardTopGuideline.setGuidelinePercent(Float.valueOf(getString(R.string.contentPortraitTopPercent_Ads)));
            }
            Guideline boardBottomGuideline = findViewById(R.id.chessBoardBottomGuideline);
            if (boardBottomGuideline != null) {
                boardBottomGuideline.setGuidelinePercent(Float.valueOf(getString(R.string.contentPortraitBottomPercent_Ads)));
            }

            // The ad is requested 300 ms later, and only if the banner is still visible then. A
            // disableAds call within that delay hides the banner, and so stops the load.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ChessBoardActivity.this.adView.getVisibility() == View.VISIBLE) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        ChessBoardActivity.this.adView.loadAd(adRequest);
                    }
                }
            }, 300);

        } else {
            Guideline boardTopGuideline = findViewById(R.id.chessBoardTopGuideline);
            if (boardTopGuideline != null) {
                boardTopGuideline.setGuidelinePercent(Float.valueOf(getString(R.string.contentPortraitTopPercent)));
            }
            Guideline boardBottomGuideline = findViewById(R.id.chessBoardBottomGuideline);
            if (boardBottomGuideline != null) {
                boardBottomGuideline.setGuidelinePercent(Float.valueOf(getString(R.string.contentPortraitBottomPercent)));
            }
        }
    }

    @Override
    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    /**
     * Each game control method follows the same pattern: it logs a button_click event whose var is
     * the button's resource entry name and whose category is "game control", then forwards the
     * request to the game fragment. It returns false when the game fragment is not set, so the
     * control can treat the press as not handled.
     */
    @Override
    public boolean offerDraw() {
        Bundle bundle = new Bundle();
        bundle.putString("var", getResources().getResourceEntryName(R.id.myDrawButton));
        bundle.putString("item_category", "game control");
        analytics.logEvent("button_click", bundle);
        return gameFragment != null && gameFragment.requestDraw();
    }

    @Override
    public boolean abortGame() {
        Bundle bundle = new Bundle();
        bundle.putString("var", getResources().getResourceEntryName(R.id.myAbortButton));
        bundle.putString("item_category", "game control");
        analytics.logEvent("button_click", bundle);
        return gameFragment != null && gameFragment.closeMatch();
    }

    @Override
    public boolean requestRematch() {
        Bundle bundle = new Bundle();
        bundle.putString("var", getResources().getResourceEntryName(R.id.myRematchButton));
        bundle.putString("item_category", "game control");
        analytics.logEvent("button_click", bundle);
        return gameFragment != null && gameFragment.onRematch();
    }

    @Override
    public boolean resign() {
        Bundle bundle = new Bundle();
        bundle.putString("var", getResources().getResourceEntryName(R.id.myResignButton));
        bundle.putString("item_category", "game control");
        analytics.logEvent("button_click", bundle);
        return gameFragment != null && gameFragment.onResign();
    }

    @Override
    public boolean flipBoard() {
        Bundle bundle = new Bundle();
        bundle.putString("var", getResources().getResourceEntryName(R.id.myFlipBoardButton));
        bundle.putString("item_category", "game control");
        analytics.logEvent("button_click", bundle);
        return gameFragment != null && gameFragment.onFlipBoard();
    }

    @Override
    public boolean navigateBackward() {
        Bundle bundle = new Bundle();
        bundle.putString("var", getResources().getResourceEntryName(R.id.myBackwardNavigationButton));
        bundle.putString("item_category", "game control");
        analytics.logEvent("button_click", bundle);
        return gameFragment != null && gameFragment.onNavigateBack();
    }

    @Override
    public boolean navigateForward() {
        Bundle bundle = new Bundle();
        bundle.putString("var", getResources().getResourceEntryName(R.id.myForwardNavigationButton));
        bundle.putString("item_category", "game control");
        analytics.logEvent("button_click", bundle);
        return gameFragment != null && gameFragment.onNavigateForward();
    }

    @Override
    public boolean showControlOverflow() {
        Bundle bundle = new Bundle();
        bundle.putString("var", getResources().getResourceEntryName(R.id.myControlOverflowButton));
        bundle.putString("item_category", "game control");
        analytics.logEvent("button_click", bundle);
        return gameFragment != null && gameFragment.onOverflow();
    }

    /**
     * A NullPointerException is swallowed, so a state change that arrives while
     * gameControlFragment is not set (or while its views are not ready) is dropped rather than
     * crashing.
     */
    @Override
    public void onIndexChanged(int controlState) {
        try {
            gameControlFragment.onIndexChanged(controlState);
        } catch (NullPointerException ignored) { }
    }

    @Override
    public void onFlagChanged(boolean drawOffered) {
        try {
            gameControlFragment.onFlagChanged(drawOffered);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * The skill level methods forward to the game fragment without the null check used by the
     * control buttons, so they rely on onCreate having set gameFragment.
     */
    @Override
    public boolean onSkillLevelChanged(int level) {
        return gameFragment.onStrengthChanged(level);
    }

    @Override
    public int getMaxSkillLevel() {
        return gameFragment.getMaxStrength();
    }

    @Override
    public int getMinSkillLevel() {
        return gameFragment.getMinStrength();
    }

    @Override
    public String describeSkillLevel(int level) {
        // The logged label includes the level, so levels of one name can still be told apart.
        String label = gameFragment.describeLevel(level);
        Bundle bundle = new Bundle();
        bundle.putString("var", label + " " + level);
        bundle.putString("item_category", "game control");
        analytics.logEvent("button_click", bundle);
        return label;
    }

    /**
     * The views are swapped only when the value actually changes, so repeated calls with the same
     * value do not swap the HUDs back and forth.
     */
    @Override
    public void setPlayer1AtBottom(boolean player1AtBottom) {
        if (this.player1AtBottom != player1AtBottom) {
            this.player1AtBottom = player1AtBottom;
            playerTopHud.swapViews(playerBottomHud);
        }
    }

    /**
     * This toggles the side and goes through setPlayer1AtBottom, so the HUD views are always
     * swapped together with the flag.
     */
    @Override
    public void flipPlayerHuds() {setPlayer1AtBottom(!player1AtBottom); }

    @Override
    public void showClockTime(String time, int turnFlags) {
        // Bit 0x10 of turnFlags picks a side. When that bit's state equals player1AtBottom, the
        // time goes to the bottom HUD; otherwise it goes to the top. For example, with
        // player1AtBottom true and turnFlags 0x11, the bottom HUD gets the text.
        if (((turnFlags & 0x10) > 0) == player1AtBottom) {
            playerBottomHud.setTimeLeftText(time);
        } else {
            playerTopHud.setTimeLeftText(time);
        }
    }

    /**
     * Tick scheduling requests from the game are accepted but do nothing in this activity; the
     * clock text changes only through showClockTime. cancelClockTick and cancelClockTicks are
     * empty in the same way.
     */
    @Override
    public void scheduleClockTick(int delayMs, int turnFlags) {
    }

    /**
     * Elevation exists only from API 21 onwards; below that the method does nothing. Both clocks
     * are reset to 0 first, so at most the chosen clock stays raised afterwards.
     */
    @Override
    public void raiseClock(int turnFlags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            playerTopHud.timeLeftView.setElevation(0);
            playerBottomHud.timeLeftView.setElevation(0);
            // This uses the same bit-0x10 test as showClockTime. The HUD that gets the time text is
            // the one raised; the other is lowered.
            boolean raiseBottomClock = ((turnFlags & 0x10) > 0) == player1AtBottom;
            playerBottomHud.setTimeLeftElevation(raiseBottomClock);
            playerTopHud.setTimeLeftElevation(!raiseBottomClock);
        }
    }

    @Override
    public void setClocksVisible(boolean visible) {
        playerTopHud.setTimeLeftVisible(visible);
        playerBottomHud.setTimeLeftVisible(visible);
    }

    @Override
    public void showCaptured(Deque<Piece> whiteCaptured, Deque<Piece> blackCaptured, int turnFlags) {
        // A HUD row here depends on two bits, 0x10 and 1, not on 0x10 alone. When both bits match
        // (0x00 or 0x11), player1OnWhite is true. When they differ (0x01 or 0x10), it is false.
        // Only then is the result compared with player1AtBottom.
        boolean player1OnWhite = ((turnFlags & 0x10) > 0) == ((turnFlags & 1) > 0);
        // For example, with turnFlags 0x10 and player1AtBottom true, player1OnWhite is false. That
        // differs from player1AtBottom, so the top HUD gets the black captures and the bottom HUD
        // gets the white captures.
        if (player1OnWhite == player1AtBottom) {
            playerBottomHud.updateCapturedPieces(blackCaptured);
            playerTopHud.updateCapturedPieces(whiteCaptured);
        } else {
            playerTopHud.updateCapturedPieces(blackCaptured);
            playerBottomHud.updateCapturedPieces(whiteCaptured);
        }
    }

    /**
     * Unlike showCaptured, this tests only bit 0x10. For example, with turnFlags 0x00 and
     * player1AtBottom false, both sides of the comparison are false, so the bottom HUD gets the
     * piece.
     */
    @Override
    public void updateCapturedPiece(Piece piece, boolean captured, int turnFlags) {
        if (((turnFlags & 0x10) > 0) == player1AtBottom) {
            playerBottomHud.updateCapturedPiece(piece, captured);
        } else {
            playerTopHud.updateCapturedPiece(piece, captured);
        }
    }

    @Override
    public void showPlayers(String player1Name, String player1Rating, String player2Name, String player2Rating) {
        PlayerHudFragment player1Hud;
        PlayerHudFragment player2Hud;
        // Player 1's HUD is at the bottom while player1AtBottom. Null arguments leave that field
        // unchanged.
        if (player1AtBottom) {
            player1Hud = playerBottomHud;
            player2Hud = playerTopHud;
        } else {
            player1Hud = playerTopHud;
            player2Hud = playerBottomHud;
        }

        if (player1Name != null) {
            player1Hud.playerName.setText(player1Name);
        }
        if (player1Rating != null) {
            player1Hud.eloView.setText(player1Rating);
        }

        if (player2Name != null) {
            player2Hud.playerName.setText(player2Name);
        }
        if (player2Rating != null) {
            player2Hud.eloView.setText(player2Rating);
        }

    }

    /**
     * The analysis fragment always exists after onCreate, either created there or found by the tag
     * "ANALYSIS__", even while it is hidden; so lines can be set before it is shown.
     */
    @Override
    public void setAnalysisResults(String[] analysisPV, String[] analysisValues) {
        analysisFragment.setLines(analysisPV, analysisValues);
    }

    @Override
    public void clearAnalysis() {
        analysisFragment.clearLines();
    }

    @Override
    public void cancelClockTick(int turnFlags) {
    }

    /**
     * Move list text and highlight coordinates go straight to the move history fragment, which was
     * likewise created or found in onCreate.
     */
    @Override
    public void onNamedValue(String moveList, int labelResId) {
        moveHistoryFragment.onNamedValue(moveList, labelResId);
    }

    @Override
    public void onCoordinates(int start, int end) {
        moveHistoryFragment.onCoordinates(start, end);
    }

    @Override
    public void cancelClockTicks() {
    }

    /**
     * The next participant is player 2 for a turn passed to the opponent and player 1 otherwise. A
     * null participant id passes the turn with no opponent named yet, and success then starts the
     * auto-match search.
     */
    private void takeTurnWithRetry(final String matchId, final byte[] turnData, final boolean toOpponent, final int retryCount) {
        // The next participant id is read again on every attempt, so a retry uses the current
        // player data. On failure, an out-of-date match gets a toast and an analytics event but no
        // retry. An ApiException with NETWORK_ERROR retries while retryCount is above 0, and is
        // logged only once the retries are used up. Any other ApiException only shows its message.
        // Any other exception is ignored. With retryCount 3, the turn is sent at most four times.
        String tmpParticipantId;
        if (toOpponent) {
            tmpParticipantId = playerManager.getPlayer2().getParticipantId();
        } else {
            tmpParticipantId = playerManager.getPlayer1().getParticipantId();
        }
        final String nextParticipantId = tmpParticipantId;
        multiplayerClient
                .takeTurn(matchId, turnData, nextParticipantId)
                .addOnSuccessListener(this, new OnSuccessListener<TurnBasedMatch>() {
                    @Override
                    public void onSuccess(TurnBasedMatch turnBasedMatch) {
                        if (nextParticipantId == null) {
                            startAutoMatch();
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof TurnBasedMultiplayerClient.MatchOutOfDateApiException) {
                            showToast("Match has expired", true);
                            Bundle bundle = new Bundle();
                            bundle.putString("var", String.format("Take turn: %s", e.getMessage()));
                            analytics.logEvent("TBM_client_error", bundle);
                        } else if (e instanceof ApiException) {
                            showToast(e.getMessage(), true);
                            if (((ApiException) e).getStatusCode() == CommonStatusCodes.NETWORK_ERROR) {
                                if (retryCount > 0) {
                                    takeTurnWithRetry(matchId, turnData, toOpponent, retryCount - 1);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("var", String.format("Take turn: %s", e.getMessage()));
                                    analytics.logEvent("TBM_client_error", bundle);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Three retries means at most four takeTurn calls for one move, all with the same data and
     * direction.
     */
    @Override
    public void takeTurn(String matchId, byte[] turnData, boolean toOpponent) {
        takeTurnWithRetry(matchId, turnData, toOpponent, 3);
    }

    /**
     * The failure handling mirrors takeTurnWithRetry, with one difference in logging: here a
     * non-network ApiException is logged, and a network error is retried while retryCount is above
     * 0 without logging when the retries run out. With 3 retries, finishMatch is called at most
     * four times.
     */
    private void finishMatchWithRetry(final String matchId, final byte[] matchData, final List<ParticipantResult> resultList, final int retryCount) {
        multiplayerClient.finishMatch(matchId, matchData, resultList)
                .addOnSuccessListener(this, new OnSuccessListener<TurnBasedMatch>() {
                    @Override
                    public void onSuccess(TurnBasedMatch turnBasedMatch) {
                        // The match state is updated only when the returned match can be rematched:
                        // the control fragment then shows state 2 (rematch) and the sync state
                        // records the match as complete.
                        if (turnBasedMatch.canRematch()) {
                            gameControlFragment.onIndexChanged(2);
                            gameFragment.getSyncState().setMatchStatus(TurnBasedMatch.MATCH_STATUS_COMPLETE);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof TurnBasedMultiplayerClient.MatchOutOfDateApiException) {
                            showToast("Match has expired", true);
                            Bundle bundle = new Bundle();
                            bundle.putString("var", String.format("finish match: %s", e.getMessage()));
                            analytics.logEvent("TBM_client_error", bundle);
                        } else if (e instanceof ApiException) {
                            showToast(e.getMessage(), true);
                            if (((ApiException) e).getStatusCode() == CommonStatusCodes.NETWORK_ERROR) {
                                if (retryCount > 0) {
                                    finishMatchWithRetry(matchId, matchData, resultList, retryCount - 1);
                                }
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("var", String.format("finish match: %s", e.getMessage()));
                                analytics.logEvent("TBM_client_error", bundle);
                            }
                        }
                    }
                });
    }

    @Override
    public void finishMatch(String matchId, byte[] matchData, List<ParticipantResult> resultList) {
        finishMatchWithRetry(matchId, matchData, resultList, 3);
    }

    /**
     * The colour is stored here rather than in the game fragment, because startNewMatch reads it
     * for the auto-match criteria.
     */
    @Override
    public void setPlayerColor(int playerColor) {
        this.playerColor = playerColor;
    }

    @Override
    public int getPlayerColor() {
        return playerColor;
    }

    /**
     * clickedCancel is set before anything else, so a request that completes later cancels its own
     * match. The stored match id is cancelled now only while auto-matching, or when no request is
     * pending and the game fragment reports no sync error. While a request is pending, its
     * completion handler does the cancelling instead. Without a client, only the progress and
     * toast are hidden, and the flag stays set.
     */
    @Override
    public void cancelMatch() {
        clickedCancel = true;
        hideSearchingMessage();

        if (multiplayerClient == null) {
            return;
        }
        if (autoMatching ||
                (!awaitingMatchUpdate &&
                        gameFragment.hasNoSyncError())) {
            cancelMatchById(gameFragment.getSyncState().matchId);
        }
    }

    /**
     * task.getResult() throws when the cancel failed, which sends control to the catch block. Only
     * on success are the flags reset and the session marked cancelled. clickedCancel is cleared in
     * both cases, so one press cancels at most one match.
     */
    private void cancelMatchById(final String matchId) {
        multiplayerClient
                .cancelMatch(matchId)
                .addOnCompleteListener(this, new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        try {
                            task.getResult();
                            hideSearchingMessage();
                            resetMatchFlags();
                            showToast("Match canceled", false);
                            gameFragment.getSyncState().setMatchStatus(TurnBasedMatch.MATCH_STATUS_CANCELED);
                        } catch (Exception e) {
                            Bundle bundle = new Bundle();
                            bundle.putString("var", String.format("Cancel match: %s", e.getMessage()));
                            analytics.logEvent("TBM_client_error", bundle);
                            showToast(e.getMessage(), true);
                        }

                        clickedCancel = false;
                    }
                });
    }

    /**
     * The control fragment is moved to state 1 and the pending flag is set before the request goes
     * out, so cancelMatch during the request defers to the completion handler. On failure the
     * progress bar and the pending flag are reset here. On success they stay set until an update
     * arrives, for example when the turn update callback calls resetMatchFlags.
     */
    @Override
    public void startRematch(String matchId) {
        if (multiplayerClient != null) {
            showProgress(R.color.progress_bar_default);
            gameControlFragment.onIndexChanged(1);
            awaitingMatchUpdate = true;
            clickedCancel = false;

            multiplayerClient.rematch(matchId)
                    .addOnCompleteListener(this, new OnCompleteListener<TurnBasedMatch>() {
                @Override
                public void onComplete(Task<TurnBasedMatch> task) {
                    try {
                        TurnBasedMatch turnBasedMatch = task.getResult();
                        // The user may have cancelled while the rematch request was in flight. In
                        // that case the match that just arrived is cancelled instead of shown.
                        if (clickedCancel) {
                            cancelMatchById(turnBasedMatch.getMatchId());
                        } else {
                            ChessGameController.MultiplayerSession syncState = gameFragment.getSyncState();
                            // The stored match id is cleared before onMatchUpdated. The fragment
                            // then takes its id from the new match rather than a stale one.
                            syncState.setMatchId(null);
                            // A colour of 2 (black) means the loaded data matched the local side,
                            // and 1 (white) means it did not. startNewMatch later passes this
                            // value into the auto-match criteria.
                            setPlayerColor(verifyMatchData(turnBasedMatch.getPreviousMatchData(),
                                    syncState) ? 2 : 1);
                            gameFragment.onMatchUpdated(turnBasedMatch);
                        }
                    } catch (Exception e) {
                        showToast(e.getMessage(), false);
                        showProgress(0);
                        awaitingMatchUpdate = false;
                    }
                }
            });
        }
    }

    /**
     * The pending flag is set and any earlier cancel is forgotten before the match is created. If
     * the user cancels during creation, the completion handler cancels the new match by its id,
     * because no id is stored yet for cancelMatch to use.
     */
    @Override
    public void startNewMatch(int variant) {
        awaitingMatchUpdate = true;
        clickedCancel = false;

        // Auto-match for exactly one opponent (minimum 1, maximum 1). The criteria come from the
        // player's colour, so that opposite colours are paired, and the variant is set on the
        // match.
        TurnBasedMatchConfig autoMatchConfig =
                TurnBasedMatchConfig
                        .builder()
                        .setAutoMatchCriteria(
                                TurnBasedMatchConfig.createAutoMatchCriteria(
                                        1,
                                        1,
                                        getPlayerColor()))
                        .setVariant(variant)
                        .build();
        showProgress(R.color.progress_bar_default);

        multiplayerClient.createMatch(autoMatchConfig)
            .addOnCompleteListener(new OnCompleteListener<TurnBasedMatch>() {
                @Override
                public void onComplete(Task<TurnBasedMatch> task) {
                    try {
                        TurnBasedMatch turnBasedMatch = task.getResult();
                        if (clickedCancel) {
                            cancelMatchById(turnBasedMatch.getMatchId());
                        } else {
                            // The opponent is resolved before the fragment sees the match, so the
                            // HUD already shows player 2's name when the game starts.
                            resolveOpponent(turnBasedMatch);
                            gameFragment.onMatchUpdated(turnBasedMatch);
                        }
                    } catch (Exception e) {
                        showToast(e.getMessage(), false);
                    }
                    // The progress bar and the pending flag are reset on both success and failure.
                    showProgress(0);
                    awaitingMatchUpdate = false;
                }
            });

    }

    /**
     * The method resets player 2's participant id, then sets player 1's player and participant ids
     * from localPlayer, so it needs localPlayer to be set. It then picks the first participant id
     * that is not player 1's. For example, with participants [p_1, p_2] and the local player as
     * p_2, player 2 becomes p_1. It returns false when no other participant exists yet, as in a
     * match still waiting for an auto-matched opponent.
     */
    private boolean assignOpponent(TurnBasedMatch turnBasedMatch) {
        playerManager.getPlayer2().setParticipantId(null);
        String playerId = localPlayer.getPlayerId();
        playerManager.getPlayer1().setPlayerId(playerId);
        String participantId = turnBasedMatch.getParticipantId(playerId);
        playerManager.getPlayer1().setParticipantId(participantId);

        for (String pId : turnBasedMatch.getParticipantIds()) {
            if (!participantId.equals(pId)) {
                playerManager.getPlayer2().setParticipantId(pId);
                return true;
            }
        }
        return false;
    }

    /**
     * The method is synchronized on the activity, so two match updates cannot fill player 2 at the
     * same time. Player 2's cache is reset first; if no opponent is found, player 2 is left with
     * no cached name and no participant id, and the method returns false.
     */
    private synchronized boolean resolveOpponent(TurnBasedMatch turnBasedMatch) {
        PlayerManager.LayeredPlayer player2 = playerManager.getPlayer2();
        player2.resetCache();

        if (assignOpponent(turnBasedMatch)) {
            String participantId = player2.getParticipantId();
            Participant participant2 = turnBasedMatch.getParticipant(participantId);
            player2.getCachedPlayer().setName(participant2.getDisplayName());
            // Only player 2's name is passed. Null arguments leave the other HUD fields as they
            // are.
            showPlayers(null,null, player2.getName(), null);
            return true;
        }
        return false;
    }

    /**
     * A resId of 0 hides the bar. Any other value is a colour state list resource, which tints the
     * bar on API 21 and later (read through Context.getColorStateList on API 23 and later). A
     * NullPointerException, such as one from a missing progress bar, is swallowed.
     */
    private void showProgress(int resId) {
        try {
            if (resId == 0) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ColorStateList colorStateList;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        colorStateList = getColorStateList(resId);
                    } else {
                        //noinspection deprecation
                        colorStateList = getResources().getColorStateList(resId);
                    }
                    progressBar.setIndeterminateTintList(colorStateList);
                }
                progressBar.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * The search state is entered when a turn is passed with no next participant, when a selected
     * match is still auto-matching, and after sign-in when a saved auto-matching flag was
     * restored. The toast is kept so that it can be cancelled later.
     */
    private void startAutoMatch() {
        showProgress(R.color.progress_bar_automatch);
        toast = showToast(getString(R.string.seekingOpponent), true);
        autoMatching = true;
    }

    /**
     * Unlike hideSearchingMessage, this also clears autoMatching.
     */
    @Override
    public void stopAutoMatch() {
        showProgress(0);
        autoMatching = false;
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * This only hides the progress bar and the toast. It leaves the flags as they are, so callers
     * that end the search also call resetMatchFlags.
     */
    private void hideSearchingMessage() {
        showProgress(0);
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * clickedCancel is left unchanged here; only cancelMatchById and the start of a new request
     * clear it.
     */
    void resetMatchFlags() {
        awaitingMatchUpdate = false;
        autoMatching = false;
    }

    /**
     * Only turn-based invitations open the dialog; other types and removal notices are ignored.
     */
    class InviteCallback extends InvitationCallback {
        private InviteCallback() {
        }

        @Override
        public void onInvitationRemoved(String invitationId) {

        }

        @Override
        public void onInvitationReceived(Invitation invitation) {
            if (invitation.getInvitationType() == Invitation.INVITATION_TYPE_TURN_BASED) {
                showInvitation(invitation);
            }
        }
    }

    /**
     * At most one invitation dialog is shown, found by its tag. An invitation that arrives while
     * one is open is dropped, not queued.
     */
    private void showInvitation(Invitation invitation) {
        if (getSupportFragmentManager().findFragmentByTag("Invitation_Dialog") != null) {
            // an invitation dialog is already showing
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        DialogFragment fragment = MyInvitationDialogFragment.newInstance(invitation);
        fragment.show(fragmentTransaction, "Invitation_Dialog");
    }

    /**
     * The invitation is passed through the fragment arguments, so the fragment manager keeps it
     * when it recreates the dialog.
     */
    public static class MyInvitationDialogFragment extends DialogFragment implements View.OnClickListener {
        public static MyInvitationDialogFragment newInstance(Invitation invitation) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("invite", invitation);
            MyInvitationDialogFragment invitationDialogFragment = new MyInvitationDialogFragment();
            invitationDialogFragment.setArguments(bundle);
            return invitationDialogFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No frame, and with it no title, over the Holo dialog theme.
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog);
        }

        /**
         * Without an invitation, the dialog shows the unknown-inviter string and the avatar view
         * is not loaded. With one, ImageManager fills the avatar from the inviter's icon URI, and
         * no_avatar is its default image. The bundled DejaVu Sans font is read from assets each
         * time the view is created.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final Context context = getContext();

            View view = inflater.inflate(R.layout.invitation_dialog_layout, container, false);

            String playerName = context.getString(R.string.rematch_unknown_inviter);
            String promptString = context.getString(R.string.rematch_prompt);
            Invitation invitation = getArguments().getParcelable("invite");
            if (invitation != null) {
                Participant inviter = invitation.getInviter();
                playerName = inviter.getDisplayName();
                ImageManager imageManager = ImageManager.create(context);
                imageManager.loadImage(
                        view.findViewById(R.id.myAvatar),
                        inviter.getIconImageUri(),
                        R.drawable.no_avatar);
            }

            Typeface deja_vu_sans = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans.ttf");

            TextView textView = view.findViewById(R.id.myDisplayName);
            textView.setTypeface(deja_vu_sans, Typeface.BOLD);
            textView.setText(playerName);

            textView = view.findViewById(R.id.myInvitationPrompt);
            textView.setTypeface(deja_vu_sans, Typeface.BOLD);
            textView.setText(promptString);

            // The listener is set on each of the three buttons and their typeface is set
            // afterwards. onClick tells the buttons apart by view id.
            View btn = view.findViewById(R.id.inv_yes);
            btn.setOnClickListener(this);
            btn = view.findViewById(R.id.inv_no);
            btn.setOnClickListener(this);
            btn = view.findViewById(R.id.inv_maybe);
            btn.setOnClickListener(this);
            btn = view.findViewById(R.id.inv_yes);
            ((Button) btn).setTypeface(deja_vu_sans);
            btn = view.findViewById(R.id.inv_no);
            ((Button) btn).setTypeface(deja_vu_sans);
            btn = view.findViewById(R.id.inv_maybe);
            ((Button) btn).setTypeface(deja_vu_sans);

            return view;
        }

        /**
         * The hosting activity is cast to ChessBoardActivity, so the dialog can only be hosted
         * there. Accepting sets the same pending flags as startRematch. Declining sends the
         * decline without watching its result. "Maybe" does nothing. The dialog is dismissed after
         * any button, even when the invitation or the client is missing.
         */
        @Override
        public void onClick(View view) {
            final ChessBoardActivity activity = (ChessBoardActivity) getActivity();
            Invitation invitation = getArguments().getParcelable("invite");
            TurnBasedMultiplayerClient mMultiplayerClient = activity.multiplayerClient;

            if (invitation != null && mMultiplayerClient != null) {
                switch (view.getId()) {
                    case R.id.inv_yes:
                        // Accept the invitation
                        activity.showProgress(R.color.progress_bar_automatch);
                        activity.awaitingMatchUpdate = true;
                        activity.clickedCancel = false;
                        activity.gameControlFragment.onIndexChanged(1);

                        mMultiplayerClient
                                .acceptInvitation(invitation.getInvitationId())
                                .addOnCompleteListener(activity, new OnCompleteListener<TurnBasedMatch>() {
                                    @Override
                                    public void onComplete(Task<TurnBasedMatch> task) {
                                        try {
                                            TurnBasedMatch turnBasedMatch = task.getResult();
                                            if (activity.clickedCancel) {
                                                activity.cancelMatchById(turnBasedMatch.getMatchId());
                                            } else {
                                                ChessGameController.MultiplayerSession syncState = activity.gameFragment.getSyncState();
                                                // The opponent is resolved and the id cleared before
                                                // onMatchUpdated, in the same order as in startRematch
                                                // and resumeMatch.
                                                activity.resolveOpponent(turnBasedMatch);
                                                syncState.setMatchId(null);
                                                activity.gameFragment.onMatchUpdated(turnBasedMatch);
                                            }
                                        } catch (Exception e) {
                                            activity.showToast(e.getMessage(), false);
                                        }
                                        // As in startNewMatch, the progress bar and the pending
                                        // flag are reset whether the accept succeeded or failed.
                                        activity.showProgress(0);
                                        activity.awaitingMatchUpdate = false;
                                    }
                                });
                        break;
                    case R.id.inv_no:
                        mMultiplayerClient.declineInvitation(invitation.getInvitationId());

                        break;
                    case R.id.inv_maybe:
                        break;
                }
            }
            dismiss();
        }

    }

    /**
     * Updates are handled only for the match whose id the game session stores. Match-removed
     * notices load the match once more, to tell the user who ended it.
     */
    class TurnUpdateCallback extends TurnBasedMatchUpdateCallback {
        private TurnUpdateCallback() {
        }

        /**
         * The removed match is loaded to build the cancellation message. The outcome is logged
         * either way: the confirmation text on success, or the exception message when the load or
         * getResult() fails.
         */
        @Override
        public void onTurnBasedMatchRemoved(String matchId) {
            multiplayerClient
                    .loadMatch(matchId)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<TurnBasedMatch>>() {
                        @Override
                        public void onComplete(Task<AnnotatedData<TurnBasedMatch>> task) {
                            try {
                                showCancellationMessage(task.getResult().get());
                                Bundle bundle = new Bundle();
                                bundle.putString("var", "Match canceled affirmed");
                                analytics.logEvent("TBM_client_outcome", bundle);
                            } catch (Exception e) {
                                Bundle bundle = new Bundle();
                                bundle.putString("var", e.getMessage());
                                analytics.logEvent("TBM_client_outcome", bundle);
                            }
                        }
                    });
        }

        /**
         * A participant who declined is named first, and the loop stops at the first one.
         * Otherwise, when an opponent can be assigned, player 2 is named as the one who cancelled;
         * note that assignOpponent rewrites both players' ids as it does this. A null match, or
         * one with no other participant, gets the generic message.
         */
        private void showCancellationMessage(TurnBasedMatch match) {
            if (match != null) {
                for (String pId: match.getParticipantIds()) {
                    if (match.getParticipantStatus(pId) == Participant.STATUS_DECLINED) {
                        showToast(match.getParticipant(pId).getDisplayName() + " declined the match", false);
                        return;
                    }
                }
                if (assignOpponent(match)) {
                    showToast(playerManager.getPlayer2().getName() + " canceled the match", false);
                    return;
                }
            }
            showToast("Match canceled", false);
        }

        /**
         * Updates for any other match id are ignored. The opponent is resolved the first time a
         * name is missing. If the user cancelled during auto-matching, the match is cancelled as
         * soon as the opponent is known, because only then does an auto-matched match reach this
         * callback with this id.
         */
        @Override
        public void onTurnBasedMatchReceived(TurnBasedMatch turnBasedMatch) {
            if (!turnBasedMatch.getMatchId().equals(gameFragment.getSyncState().matchId)) {
                return;
            }

            if (!playerManager.getPlayer2().hasCachedName()) {
                if (resolveOpponent(turnBasedMatch)) {
                    if (autoMatching && clickedCancel) {
                        hideSearchingMessage();
                        cancelMatchById(turnBasedMatch.getMatchId());
                        resetMatchFlags();
                    }
                }
            }

            // Statuses other than cancelled, complete and active end here, so, for example, an
            // auto-matching update changes nothing beyond the opponent lookup above.
            switch (turnBasedMatch.getStatus()) {
                default:
                    return;
                case TurnBasedMatch.MATCH_STATUS_CANCELED:
                    hideSearchingMessage();
                    resetMatchFlags();
                    Bundle bundle = new Bundle();
                    bundle.putString("var", "Match canceled affirmed");
                    analytics.logEvent("TBM_client_outcome", bundle);
                    gameFragment.getSyncState().setMatchStatus(TurnBasedMatch.MATCH_STATUS_CANCELED);
                    showCancellationMessage(turnBasedMatch);
                    return;
                // A completed match takes the same path as an active one, but only while the
                // game is still live. Otherwise the update is dropped.
                case TurnBasedMatch.MATCH_STATUS_COMPLETE:
                    if (!gameFragment.isGameLive()) {
                        return;
                    }
                    // Intentional fallthrough
                case TurnBasedMatch.MATCH_STATUS_ACTIVE:
                    // On the local player's turn, any search or pending state is cleared and the
                    // match goes to the game fragment. On the opponent's turn, the match is not
                    // forwarded. The session is only marked as actively paired, and only when the
                    // activity was searching, waiting or pairing and the session confirms the
                    // match state. Other turn statuses do nothing.
                    switch (turnBasedMatch.getTurnStatus()) {
                        case TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN:
                            if (autoMatching || awaitingMatchUpdate) {
                                hideSearchingMessage();
                                resetMatchFlags();
                            }
                            gameFragment.onMatchUpdated(turnBasedMatch);
                            break;
                        case TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN:
                            ChessGameController.MultiplayerSession syncState = gameFragment.getSyncState();
                            if ((autoMatching || awaitingMatchUpdate || syncState.isPairing()) &&
                                    syncState.isStateForMatch(turnBasedMatch, playerManager)) {
                                hideSearchingMessage();
                                resetMatchFlags();
                                syncState.setPairing(TurnBasedMatch.MATCH_STATUS_ACTIVE, true);
                            }
                            break;
                    }
            }
        }
    }

    /**
     * The answer comes from a boolean resource, so it can differ by configuration through resource
     * qualifiers.
     */
    boolean shouldShowContent() {
        return getResources().getBoolean(R.bool.shouldShowContentFragments);
    }

    /**
     * Study mode logs game_mode 4. If a local game is live, it asks for confirmation first. The
     * dialog has only a positive button, so dismissing it keeps the current game. Appearance goes
     * straight to the game fragment, and every other item goes to the base class.
     */
    @Override
    boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.analyzePosition:
                Bundle bundle = new Bundle();
                bundle.putLong("game_mode", 4L);
                analytics.logEvent("button_click", bundle);
                // If a local game is live, its progress would be lost, so the user confirms
                // before study mode ends it.
                if (gameFragment.isLocalGameLive()) {
                    final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                onMenuResult(R.id.analyzePosition, null);
                            }
                        }
                    };
                    new AlertDialog.Builder(this, R.style.MyAlertDialogCustomTitleStyle)
                            .setTitle(R.string.end_current_game_for_study_mode_title).setMessage(R.string.end_current_game_message).setPositiveButton(android.R.string.yes,
                            onClickListener).show();
                } else {
                    onMenuResult(R.id.analyzePosition, null);
                }
                return true;
            case R.id.appearance:
                onMenuResult(R.id.appearance, null);
                return true;
            default:
                return super.handleMenuItem(item);
        }
    }

    /**
     * Every menu result, whether from onStart, the sign-in completion or the menu, ends in the
     * game fragment with its option bundle, which may be null.
     */
    @Override
    void onMenuResult(int menuId, Bundle inputData) {
        gameFragment.handleMenuItem(menuId, inputData);
    }

    /**
     * The completion listener at the end runs whether fetching the player succeeded or failed. It
     * handles at most one request from the intent, in this order: a match from the activation hint
     * goes to resumeMatch; then a match from the inbox goes to onMatchSelected; then playMatch
     * options go to onMenuResult; otherwise a restored autoMatching flag restarts the search. Each
     * extra it handles is cleared, so a later sign-in does not repeat it.
     */
    @Override
    void onAccountSignedIn(GoogleSignInAccount account) {
        invitationsClient = Games.getInvitationsClient(this, account);
        Games.getPlayersClient(this, account)
                .getCurrentPlayer()
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Exception nonFatalError = new Exception("Android Non-fatal error: "
                                + "TurnBasedMultiplayer: Could not fetch local player: "
                                + e.getMessage());
                        ErrorReporter.report(nonFatalError);
                    }
                })
                .continueWithTask(new Continuation<Player, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Player> task) throws Exception {
                        // getResult() throws if the fetch failed. In that case the continuation fails
                        // and callback registration is skipped.
                        localPlayer = task.getResult();
                        // Player 1's cached name is set before showPlayers is called, so
                        // player1.getName() returns the signed-in display name; the other HUD
                        // fields are left unchanged.
                        PlayerManager.LayeredPlayer player1 = playerManager.getPlayer1();
                        player1.getCachedPlayer().setName(localPlayer.getDisplayName());
                        showPlayers(player1.getName(), null, null, null);
                        multiplayerClient.registerTurnBasedMatchUpdateCallback(turnUpdateCallback)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Exception nonFatalError = new Exception("Android Non-fatal error: "
                                            + "TurnBasedMultiplayer: Unable to register turn update callback: "
                                            + e.getMessage());
                                    ErrorReporter.report(nonFatalError);
                                }
                            });

                        invitationsClient
                                .registerInvitationCallback(inviteCallback)
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Exception nonFatalError = new Exception("Android Non-fatal error: "
                                                + "TurnBasedMultiplayer: Unable to register invite callback: "
                                                + e.getMessage());
                                        ErrorReporter.report(nonFatalError);
                                    }
                                });
                        return null;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Intent intent = getIntent();
                        Bundle extras = intent.getBundleExtra(getString(R.string.extra_load_match_from_activation_hint));
                        if (extras != null) {
                            TurnBasedMatch turnBasedMatch = extras.getParcelable("turn_based_match");
                            if (turnBasedMatch != null) {
                                resumeMatch(turnBasedMatch);
                                intent.putExtra(getString(R.string.extra_load_match_from_activation_hint), (Bundle) null);
                                return;
                            }
                        }
                        TurnBasedMatch turnBasedMatch;
                        turnBasedMatch = intent.getParcelableExtra(getString(R.string.extra_load_match_from_inbox));
                        if (turnBasedMatch != null) {
                            onMatchSelected(turnBasedMatch);
                            intent.putExtra(getString(R.string.extra_load_match_from_inbox), (Parcelable) null);
                        } else {
                            Bundle options = intent.getBundleExtra(getResources().getResourceName(R.id.playMatch));
                            if (options != null) {
                                onMenuResult(R.id.playMatch, options);
                                intent.putExtra(getResources().getResourceName(R.id.playMatch), (Bundle) null);
                            } else if (autoMatching) {
                                startAutoMatch();
                            }
                        }
                    }
                });
    }

    /**
     * resolveOpponent reads localPlayer, so the method does nothing until the player is fetched.
     * As elsewhere, the opponent is resolved and the stored id cleared before the fragment gets
     * the match. The rematch branch leaves the progress bar and the pending flag set on success,
     * and resets them only on failure.
     */
    private void resumeMatch(TurnBasedMatch turnBasedMatch) {
        if (localPlayer == null) {
            return;
        }
        resolveOpponent(turnBasedMatch);
        gameFragment.getSyncState().setMatchId(null);
        gameFragment.onMatchUpdated(turnBasedMatch);

        // The match is finished and its turn status is complete, so a rematch is requested; the
        // player's colour for it is set from the finished match's data.
        if (turnBasedMatch.canRematch() &&
                turnBasedMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE) {

            showProgress(R.color.progress_bar_default);
            awaitingMatchUpdate = true;

            multiplayerClient
                    .rematch(turnBasedMatch.getMatchId())
                    .addOnCompleteListener(this, new OnCompleteListener<TurnBasedMatch>() {
                        @Override
                        public void onComplete(Task<TurnBasedMatch> task) {
                            if (task.isSuccessful()) {
                                TurnBasedMatch turnBasedMatch = task.getResult();

                                ChessGameController.MultiplayerSession syncState = gameFragment.getSyncState();
                                syncState.setMatchId(null);
                                setPlayerColor(verifyMatchData(turnBasedMatch.getPreviousMatchData(),
                                        syncState) ? 2 : 1);
                                gameFragment.onMatchUpdated(turnBasedMatch);
                            } else {
                                showToast(task.getException().getMessage(), false);
                                showProgress(0);
                                awaitingMatchUpdate = false;
                            }
                        }
                    });

        } else if (turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_CANCELED) {
            showToast("Match canceled", false);
        }
    }

    /**
     * After the fragment gets the match, the control fragment's state is derived from the match by
     * controlStateFor. For example, a first match (match number 1) keeps the current colour,
     * because the previous match data is read only for rematches. A match still auto-matching
     * restarts the search, and any other status clears the search state.
     */
    @Override
    void onMatchSelected(TurnBasedMatch turnBasedMatch) {
        Bundle bundle = new Bundle();
        bundle.putString("var", "turnbased match selected");
        bundle.putString("item_category", "resume game");
        analytics.logEvent("button_click", bundle);
        ChessGameController.MultiplayerSession syncState = gameFragment.getSyncState();
        resolveOpponent(turnBasedMatch);
        syncState.setMatchId(null);
        // The player's colour is taken from the previous match's data only for a rematch (match
        // number above 1), and only when that data exists.
        if (turnBasedMatch.getMatchNumber() > 1) {
            byte[] data = turnBasedMatch.getPreviousMatchData();
            if (data != null) {
                setPlayerColor(verifyMatchData(data, syncState) ? 2 : 1);
            }
        }
        gameFragment.onMatchUpdated(turnBasedMatch);
        onIndexChanged(gameFragment.controlStateFor(turnBasedMatch));

        if (turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING) {
            startAutoMatch();
        } else {
            hideSearchingMessage();
            resetMatchFlags();
        }
    }

    /**
     * The invitation callback is removed in the continuation, which runs whether or not the turn
     * callback was removed. The returned task completes only after both steps.
     */
    @Override
    Task<Void> signOutGames() {
        return multiplayerClient
                .unregisterTurnBasedMatchUpdateCallback(turnUpdateCallback)
                .continueWithTask(new Continuation<Boolean, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Boolean> task) throws Exception {
                        invitationsClient.unregisterInvitationCallback(inviteCallback);
                        return null;
                    }
                });
    }

    /**
     * Both the local player and the invitations client are cleared. After this, resumeMatch
     * returns early and onStop skips removing the invitation callback, until the next sign-in sets
     * them again.
     */
    @Override
    void onSignedOut() {
        super.onSignedOut();
        hideSearchingMessage();
        resetMatchFlags();
        localPlayer = null;
        invitationsClient = null;
    }

    /**
     * Objects that the lifecycle and sign-in methods share are built here: the player manager, the
     * two callback instances and the progress bar. The auto-matching and cancel flags are restored
     * from the keys written in onSaveInstanceState.
     */
    @Override
    void onCreateContent(Bundle savedInstanceState) {
        playerManager = new PlayerManager(this);

        turnUpdateCallback = new TurnUpdateCallback();
        inviteCallback = new InviteCallback();

        progressBar = findViewById(R.id.myProgressBar);
        assert progressBar != null;

        if (savedInstanceState != null) {
            autoMatching = savedInstanceState.getBoolean("mainActivity_is_automatching");
            clickedCancel = savedInstanceState.getBoolean("mainActivity_clicked_cancel");
        }

    }

    /**
     * The board is reset to the no-ad guideline percents, the same as the no-ads branch of
     * configureAdLayout. Hiding the banner also stops the delayed ad load if it has not run yet,
     * because that load first checks that the banner is visible.
     */
    @Override
    void disableAds() {
        super.disableAds();
        adView.setVisibility(View.GONE);
        Guideline boardTopGuideline = findViewById(R.id.chessBoardTopGuideline);
        if (boardTopGuideline != null) {
            boardTopGuideline.setGuidelinePercent(Float.valueOf(getString(R.string.contentPortraitTopPercent)));
        }
        Guideline boardBottomGuideline = findViewById(R.id.chessBoardBottomGuideline);
        if (boardBottomGuideline != null) {
            boardBottomGuideline.setGuidelinePercent(Float.valueOf(getString(R.string.contentPortraitBottomPercent)));
        }
    }
}
