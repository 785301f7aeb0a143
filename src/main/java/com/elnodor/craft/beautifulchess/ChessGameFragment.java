/*
 * Runs one chess game screen: a ChessGameController drives the board, view callbacks are forwarded
 * to the hosting activity, and a UCI engine lives in a retained worker fragment found by the tag
 * "uci_worker_fragment". Preferences are turned into a map of UCI options plus a go command.
 * restartEngine sends stop, the options and "isready", and onReadyOk then uses searchState to
 * decide whether to send a position and a "go". Results pass through applyOutcome, which sets the
 * result text, logs analytics and, in remote play, writes the turn-based match state. The activity
 * must implement PlayerManagerProvider, GameView, CoordinateListener, ValueListener,
 * ToastProvider, MatchHost, AnalyticsProvider and AnalysisHost, because it is cast to each of
 * them.
 */
package com.elnodor.craft.beautifulchess;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnodor.craft.beautifulchess.ChessLogic.GameOutcome;
import com.elnodor.craft.beautifulchess.ChessLogic.Piece;
import com.elnodor.craft.beautifulchess.ChessLogic.Promote;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import unnamed.AnalysisHost;
import unnamed.AnalyticsProvider;
import unnamed.ChessGameController;
import unnamed.CoordinateListener;
import unnamed.EngineBridge;
import unnamed.ErrorReporter;
import unnamed.GameCommands;
import unnamed.GameView;
import unnamed.GameView2;
import unnamed.MatchDescriber;
import unnamed.MatchHost;
import unnamed.PlayerManagerProvider;
import unnamed.RecentKeys;
import unnamed.SkillLevels;
import unnamed.ToastProvider;
import unnamed.ValueListener;

/**
 * Acts as the command target for the game controls (GameCommands, SkillLevels) and as the view
 * sink for the controller (GameView, GameView2). Most view calls are passed straight on to the
 * activity. The instance is retained across activity recreation, so its fields outlive the views
 * that onCreateView rebuilds.
 */
public class ChessGameFragment extends Fragment implements GameCommands, GameView,
        SkillLevels, GameView2 {

    /**
     * Parallel arrays: optionNames[i] gets optionDefaults[i] in initOptions, so both must keep the
     * same length and order. For example, index 2 pairs "Hash" with "16".
     */
    private static final String[] optionNames = new String[]{
            "Contempt", "Threads", "Hash", "Ponder", "MultiPV", "Skill Level", "UCI_Chess960" };
    private static final String[] optionDefaults = new String[]{
            "0",        "1",       "16",  "false",   "1",       "20",          "false" };

    /**
     * goCommand is the tail of each "go" line, set by setSkillLevel or setMultiPv, for example
     * "depth 3" or "depth 0 infinite". clockCommand is the clock part built by updateClockCommand.
     * sendGo joins the two.
     */
    private String goCommand, clockCommand;
    /**
     * Raw turn-based match data. It is taken from match.getData(), replaced by the session after
     * each load or outcome, sent back through takeTurn or finishMatch, and kept in saved state.
     */
    private byte[] gameState;
    private String resultString, resultReason, drawOfferText;
    /**
     * Handshake between requestEngineMove and the state-2 branch of onReadyOk. If the "readyok"
     * arrives while engineReady is false, it only sets pendingReadyAck, and requestEngineMove then
     * performs the resetGame(4) itself.
     */
    private boolean engineReady, pendingReadyAck;
    /**
     * Menu labels loaded from string resources the first time onOverflow runs. isCommandEnabled
     * and getMenuLabel compare items to them with equals, so they must be loaded before the
     * options adapter is used.
     */
    private String takeBackLabel, reviewLabel, toggleEngineLabel, skillLabel;
    private PlayerManagerProvider host;
    /**
     * Rebuilt in onCreateView around the new ChessSet view, so it always wraps the current view
     * hierarchy.
     */
    private ChessGameController board;
    /**
     * Game clock settings in milliseconds. They come from the menu extras or from a match variant
     * through applyPresetTime, are restored from saved state, and are fed to board.onClockUpdate
     * when a game starts.
     */
    private ChessClock.TimeParameters timeParameters = new ChessClock.TimeParameters();
    /**
     * Move the engine is pondering on, or null when it is not pondering. sendPosition appends it
     * to the move list and sendGo then issues "go ponder".
     */
    private String ponderMove;
    /**
     * Set together by setSkillLevel and passed to the engine fragment by updateEngineOutcome on
     * every restart. Below level 5 the search is depth-limited to 2 or 3, and pondering is
     * suppressed in sendPosition.
     */
    private boolean depthLimited = false;
    private int strengthLevel;
    private int searchDepth;
    /**
     * Whether new games start as Chess960. It comes from the "variant" preference on a fresh
     * start, from the chess_variant menu item, or from a match variant through applyPresetTime.
     */
    private boolean prefer960;
    /**
     * Clock tick messages use the turn flags as their what value, so ticks for each side can be
     * cancelled separately. ClockCallback holds the fragment only weakly.
     */
    private Handler handler = new Handler(new ClockCallback(this));
    /**
     * The activity seen as GameView. The view callbacks from the controller are forwarded to it.
     */
    private GameView callbacks;
    /**
     * UCI option name to value. The map is built by initOptions and changed by preferences and
     * skill settings, and every entry is sent by sendOptions on each engine restart.
     */
    private HashMap<String, String> uciOptions;
    private EngineBridge engine;
    /**
     * Used only to pick a colour when the player chooses a random side.
     */
    private Random random = new Random(SystemClock.elapsedRealtime());
    // engine protocol state, advanced by the "readyok" replies in onReadyOk
    private int searchState = 1;
    /**
     * When true, promotion picks a queen at once and skips the dialog.
     */
    private boolean promoteToQueen = false;
    private ChessGameFragment.SkillLevelListener skillLevelListener;
    /**
     * Chosen by the "thinkLonger" preference and handed out by getEngineOptions.
     */
    private EngineOptions engineOptions = EngineOptions.SEARCH_INFINITE_SLOW;

    /**
     * False until the first attachHud call. The second call resumes the clocks.
     */
    private boolean hudAttached = false;

    /**
     * Applies every stored preference through applyPreference. It needs board and uciOptions to
     * exist, so onActivityCreated calls it only after initOptions.
     */
    private void loadPreferences() {

        Map<String, ?> sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(getContext()).getAll();
        if (sharedPreferences == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : sharedPreferences.entrySet()) {
            applyPreference(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Values for "lines", "risk", "strength" and "threads" are read as String, and the rest as
     * Boolean. A value of the other type would throw ClassCastException at the cast.
     */
    private void applyPreference(Object value, String key) {
        switch (key) {
            // The line count is applied only in analysis. Otherwise initAnalysisOptions reads it
            // when analysis starts.
            case "lines":
                if (board.getUiMode() == ChessSet.UIMode.ANALYSIS) {
                    setMultiPv(Integer.valueOf((String) value));
                }
                break;
            case "risk":
                // The risk preference (0..100, as checked by SettingsFragment) is doubled and
                // shifted into -100..100. For example, 75 becomes 150 - 100 = 50 for "Contempt".
                int contempt = Integer.valueOf((String) value) << 1;
                uciOptions.put("Contempt", String.valueOf(contempt - 100));
                break;
            case "cpu":
                // "cpu" set to true turns pondering off, because the value is inverted.
                setPondering(!(Boolean) value);
                break;
            case "memory":
                uciOptions.put("Hash", String.valueOf(getMemoryBudget((Boolean) value)));
                break;
            case "promoteToQueen":
                promoteToQueen = (Boolean) value;
                break;
            case "premove":
                board.setPremovesAllowed((Boolean) value);
                break;
            case "confirmMove":
                board.setMoveConfirmationOn((Boolean) value);
                break;
            case "legalMoves":
                board.setShowLegalMoves((Boolean) value);
                break;
            case "checks":
                board.setShowChecks((Boolean) value);
                break;
            case "rotate":
                board.setAutoRotateOTB((Boolean) value);
                break;
            case "thinkLonger":
                engineOptions = ((Boolean) value) ? EngineOptions.SEARCH_INFINITE_REALLY_SLOW :
                        EngineOptions.SEARCH_INFINITE_SLOW;
                break;
            // The strength is applied only against the computer. initComputerStrength reads the
            // stored preference when such a game starts.
            case "strength":
                int strength = Integer.valueOf((String) value);
                if (board.getUiMode() == ChessSet.UIMode.VS_COMPUTER) {
                    setSkillLevel(strength);
                }
                break;
            case "threads":
                uciOptions.put("Threads", (String) value);
                break;
            // The resource defaults must match enum constant names exactly, or valueOf throws
            // IllegalArgumentException.
            case "reset":
                board.getBoardControl().setBoardType(ChessSet.ChessBoard.TileType.valueOf(
                        getString(R.string.boardSkin_defaultPreference)));
                board.getBoardControl().setPieceStyle(ChessSet.PieceStyle.valueOf(
                        getString(R.string.pieceStyle_defaultPreference)));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps the engine link, options and game state across configuration
        // changes. Only the views are recreated.
        setRetainInstance(true);
        // readAgain is true, so the XML defaults are applied again for any key that has no stored
        // value yet. Existing values are kept.
        PreferenceManager.setDefaultValues(getActivity().getApplicationContext(),
                R.xml.preferences, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        // Each new view gets a new controller and seek-bar listener, both bound to this fragment.
        View layout = inflater.inflate(R.layout.chess_set_layout, container, false);

        ChessSet chessSet = layout.findViewById(R.id.chessSet);
        board = new ChessGameController(chessSet, this);
        skillLevelListener = new SkillLevelListener();
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The options map must exist before loadPreferences writes into it.
        initOptions();
        loadPreferences();

        FragmentManager fragmentManager = getFragmentManager();
        // A retained worker fragment from an earlier instance is reused. A new one is added only
        // when none exists, and it targets this fragment.
        UCI_Fragment engineHost = (UCI_Fragment) fragmentManager.findFragmentByTag("uci_worker_fragment");

        if (engineHost == null) {
            engineHost = new UCI_Fragment();
            engineHost.setTargetFragment(this, 0);
            fragmentManager.beginTransaction().add(engineHost, "uci_worker_fragment").commit();
        }
        engine = engineHost;

        // These casts throw ClassCastException if the activity lacks the interfaces.
        host = (PlayerManagerProvider) getActivity();
        callbacks = (GameView) getActivity();

        // Restores the saved game. Replaying applyOutcome with a finished currentGame sets the
        // result text again but skips scoring, because isGameLive is then false.
        if (savedInstanceState != null) {
            String savedOutcome = savedInstanceState.getString("cgf_game_state");
            if (savedOutcome != null) {
                currentGame = GameOutcome.valueOf(savedOutcome);
            }
            board.restoreState(savedInstanceState);

            prefer960 = savedInstanceState.getBoolean("cgf_PREFER_960");

            p1DrawOffered = savedInstanceState.getBoolean("cgf_p1_draw_offered");
            p2DrawOffered = savedInstanceState.getBoolean("cgf_p2_draw_offered");

            engineOff = savedInstanceState.getBoolean("cgf_prefer_engine_off");

            gameState = savedInstanceState.getByteArray("cgf_gl_game_state");

            applyOutcome(currentGame, false);
            showGameResult();

            ponderMove = savedInstanceState.getString("cgf_ponder_move");

            timeParameters = (ChessClock.TimeParameters) savedInstanceState.
                    getSerializable("cgf_time_parameters");

        } else {
            // A fresh start configures the players for the current mode. Chess960 is preferred
            // when the "variant" preference is 1.
            updatePlayers();
            prefer960 = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).
                    getInt("variant", 0) == 1;
        }
        // Follows the board that was actually loaded, not prefer960.
        uciOptions.put("UCI_Chess960", String.valueOf(board.isChess960()));
        onMoveListChanged(board.getMoveTree().getNotation());

        updateHistoryFragments();

        // Does nothing unless the mode is ANALYSIS or VS_COMPUTER.
        startEngine();
    }

    @Override
    public void onMoveListChanged(String moveList) {
        // Sends the notation with a label id, which is 0 whenever moves exist (see
        // historyLabelId). Then it sends the last move's square, or (-1, 0) when the list is
        // empty.
        CoordinateListener listener = (CoordinateListener) getActivity();
        listener.onNamedValue(moveList, historyLabelId(moveList));

        if (moveList.length() != 0) {
            Point xy = board.getLastMovePoint();
            listener.onCoordinates(xy.x, xy.y);
        } else {
            listener.onCoordinates(-1, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match those read in onActivityCreated.
        board.saveState(outState);

        outState.putBoolean("cgf_PREFER_960", prefer960);

        outState.putBoolean("cgf_p1_draw_offered", p1DrawOffered);
        outState.putBoolean("cgf_p2_draw_offered", p2DrawOffered);

        outState.putBoolean("cgf_prefer_engine_off", engineOff);

        outState.putString("cgf_game_state", currentGame.toString());

        outState.putString("cgf_ponder_move", ponderMove);

        outState.putSerializable("cgf_time_parameters", timeParameters);
        outState.putByteArray("cgf_gl_game_state", gameState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes analysis through state 4, or stays silent in state 3 when the engine was
        // switched off.
        if (board.getUiMode() == ChessSet.UIMode.ANALYSIS) {
            resetGame(engineOff ? 3 : 4);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissPromoteDialog();

        // State 3 makes the coming "readyok" start no search, so analysis stops while paused.
        // resetGame also sets currentGame back to PLAY.
        if (board.getUiMode() == ChessSet.UIMode.ANALYSIS) {
            resetGame(3);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops every pending clock tick scheduled through scheduleClockTick.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sets up strength (against the computer) or line count (analysis), then restarts through
     * state 4, so the "readyok" reply sends the position and a "go".
     */
    void startEngine() {

        if (isEngineMode()) {
            switch (board.getUiMode()) {

                case VS_COMPUTER:
                    initComputerStrength();
                    break;

                case ANALYSIS:
                    initAnalysisOptions();
                    break;

                default:
                    break;
            }
            restartEngine(4);
        }
    }

    void dismissPromoteDialog() {
        // Looks the dialog up by the tag used in onPromotionRequested.
        DialogFragment promotionDialog = (DialogFragment) getFragmentManager().findFragmentByTag("pawnPromote_dialog");

        if (promotionDialog != null) {
            promotionDialog.dismiss();
        }
    }

    @Override
    public void onRemoteMove(String move) {
        // The turn before the move is kept only for the error message.
        boolean lastTurn = board.isPlayer1Turn();

        // A rejected move is fatal during a live game. After the game has ended it only clears
        // engineBusy.
        if (!board.submitMove(move)) {
            if (isGameLive()) {
                String startFen = board.getStartFen();
                String moves = board.getMoveText();
                boolean currentTurn = board.isPlayer1Turn();
                throw new IllegalStateException(
                        "The engine move is not understood by the UI: remote move=" + move +
                        " board state = " + startFen + " " + moves + " was my turn=" + String.valueOf(lastTurn) +
                                " is my turn now=" + String.valueOf(currentTurn));
            }
            board.engineBusy = false;
        }
    }

    /**
     * Handles a finished engine search. Against the computer it plays bestMove and may start
     * pondering on ponderMove. In analysis both arguments are ';'-separated lists that are split
     * and handed to the activity.
     */
    void handleEngineLine(String bestMove, String ponderMove) {
        switch (board.getUiMode()) {

            case VS_COMPUTER:
                // A rejected move is tolerated only when the game is over or a take-back (state 2)
                // made the search result stale. Then the engine is marked idle and pondering is
                // cleared.
                if (!board.submitMove(bestMove)) {
                    if (isGameLive() && searchState != 2) {
                        throw new IllegalStateException(
                                "The engine move is not understood by the UI");
                    }
                    board.engineBusy = false;
                    this.ponderMove = null;
                    return;
                }
                // Resends the position with the ponder move appended when pondering is on.
                // sendPosition keeps ponderMove only at strength 5 or above, and only then is "go
                // ponder" sent.
                sendPosition(null, !ponderEnabled ? null : ponderMove);

                if (this.ponderMove != null) {
                    sendGo();
                }
                break;

            case ANALYSIS:
                // The moves and the scores are parallel lists split on ';'.
                String[] bestMoves = bestMove.split(";");
                String[] scores = ponderMove.split(";");
                ((AnalysisHost) getActivity()).setAnalysisResults(
                        board.formatMoves(bestMoves), scores);
                break;

            default:
                break;
        }
    }

    /**
     * Called for each engine output line. Only lines containing "readyok" act, and what happens
     * depends on the searchState set by the last restartEngine.
     */
    void onReadyOk(String line) {
        if (!line.contains("readyok")) {
            return;
        }
        // State 0 follows a new game, so the clock is started before the first position is sent.
        if (searchState == 0) {
            board.startClock();
        }
        // States 0, 4 and 5 collapse to 1 through normalizeMode before the position is sent, so a
        // second "readyok" does not search again.
        switch (searchState) {
            case 0:
            case 4:
            case 5:
                searchState = normalizeMode(searchState);
                sendPosition(null, ponderMove);

                switch (board.getUiMode()) {
                    case VS_COMPUTER:
                        // Against the computer, "go" is sent only in a live game when it is the
                        // engine's turn (player 2) or a ponder move is set. In analysis it is
                        // always sent.
                        if (isGameLive() && (board.isPlayer2Turn() || ponderMove != null)) {
                            sendGo();
                        }
                        break;

                    case ANALYSIS:
                        sendGo();
                        break;

                    default:
                        break;
                }
                break;

            // Take-back state; see requestEngineMove for the handshake with engineReady and
            // pendingReadyAck.
            case 2:
                if (!engineReady) {
                    pendingReadyAck = true;
                    break;
                }
                resetGame(4);
                break;

            // State 8 follows a stopped ponder search; it returns to state 1 and searches again
            // only if it is the engine's turn.
            case 8:
                searchState = 1;
                if (board.isPlayer2Turn()) {
                    sendPosition(null, null);
                    sendGo();
                }
                break;

            default:
                break;
        }
    }

    int getSearchState() {
        return searchState;
    }

    /**
     * Shows the result dialog unless one is already up or an invitation dialog is showing. Both
     * are checked by fragment tag.
     */
    private void showGameStateDialog(String reason, String result) {

        if (getFragmentManager().findFragmentByTag("gamestate_dialog") != null) {
            return;
        }
        if (getFragmentManager().findFragmentByTag("Invitation_Dialog") != null) {
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        DialogFragment dialog = GameStateDialogFragment.newInstance(reason, result);
        // show commits a transaction, which can throw once state is saved. Any exception is
        // swallowed and the promotion dialog then stays.
        try {
            dialog.show(transaction, "gamestate_dialog");
            dismissPromoteDialog();
        } catch (Exception e) {
            // the dialog is skipped if it cannot be shown now
        }
    }

    /**
     * The promotion dialog holds only a weak reference and promotes the pawn from its onDetach.
     */
    @Override
    public void onPromotionRequested() {
        if (promoteToQueen) {
            board.promotePawn(Promote.QUEEN);
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        PawnPromoteDialogFragment promotionDialog = PawnPromoteDialogFragment.newInstance(
                new WeakReference<>(this));

        promotionDialog.show(transaction, "pawnPromote_dialog");
    }

    @Override
    public void showGameResult() {
        // Results are shown only in the three playing modes. Analysis and an undefined mode return
        // early.
        switch (board.getUiMode()) {
            case VS_COMPUTER:
            case OTB:
            case REMOTE:
                break;

            default:
                return;
        }
        // Player names are passed as null so that only the rating labels are refreshed. A
        // NullPointerException during that refresh is ignored.
        if (!isGameLive()) {
            showGameStateDialog(resultReason, resultString);
            PlayerManager playerManager = host.getPlayerManager();

            try {
                callbacks.showPlayers(null,
                        playerManager.getPlayerRatingLabel(true),
                        null,
                        playerManager.getPlayerRatingLabel(false));
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Turns an outcome into result text and control state. For a finished game it also scores it
     * once, logs analytics and, in remote mode with postEventToOpponent, writes the match state.
     * Draw offers and the PLAY outcome only adjust the offer flags. Analysis only clears the
     * results.
     */
    @Override
    public void applyOutcome(GameOutcome outcome, boolean postEventToOpponent) {
        if (board.getUiMode() == ChessSet.UIMode.ANALYSIS) {
            ((AnalysisHost) getActivity()).clearAnalysis();
            setControlState(3);
            return;
        }
        resultString = "";
        resultReason = "";

        // Results are written from White's side. For example, CHECKMATE with p1Turn true and
        // onWhite true means player 1 is mated, and p1Turn != onWhite is false, so the result is
        // "0-1".
        boolean onWhite = board.isPlayerOnWhite();
        boolean p1Turn = board.isPlayer1Turn();

        PlayerManager manager = host.getPlayerManager();
        String player1 = manager.getPlayer1().getDisplayName();
        String player2 = manager.getPlayer2().getDisplayName();

        switch (outcome) {
            case CHECKMATE:
                resultReason = (p1Turn ? player2 : player1) + " won by checkmate";
                resultString = (p1Turn != onWhite) ? "1-0" : "0-1";
                break;

            case FLAGGED:
                // Checks the material of the side not to move. If it cannot mate, the flag counts
                // as a draw.
                if (board.isInsufficientMaterial(!board.isWhiteToMove())) {
                    resultReason = "Draw by insufficient material";
                    resultString = "1/2-1/2";
                } else {
                    resultReason = (p1Turn ? player2 : player1) + " won on time";
                    resultString = (p1Turn != onWhite) ? "1-0" : "0-1";
                }
                // Refreshes the controls, since flagging has no move that would trigger
                // onGameStateChanged.
                reportOutcome(GameOutcome.FLAGGED);
                break;

            // PLAY follows a normal move and settles pending offers. If the mover had offered, the
            // opponent declined by moving instead, so the offer is cleared and the flag is
            // lowered.
            case PLAY:
                // In remote play, when player 1 has just moved with an offer pending, the offer
                // text is shown.
                if (p1DrawOffered) {
                    if ((board.getUiMode() == ChessSet.UIMode.REMOTE) && !board.isPlayer1Turn()) {
                        ((ToastProvider) getActivity()).showShortToast(drawOfferText);
                    }
                }
                if (board.isPlayer1Turn()) {
                    if (p1DrawOffered) {
                        if (currentGame == GameOutcome.OFFERED_DRAW) {
                            currentGame = GameOutcome.PLAY;
                        }
                        p1DrawOffered = false;

                        ((ToastProvider) getActivity()).showShortToast(player2 + " declined the draw");
                        ((ValueListener) getActivity()).onFlagChanged(false);
                    }
                    break;
                }
                // Player 1 to move with player 2's offer pending: player 1 declined by moving.
                if (p2DrawOffered) {
                    if (currentGame == GameOutcome.OFFERED_DRAW) {
                        currentGame = GameOutcome.PLAY;
                    }
                    p2DrawOffered = false;

                    ((ToastProvider) getActivity()).showShortToast(player1 + " declined the draw");
                    ((ValueListener) getActivity()).onFlagChanged(false);
                }
                break;

            case STALEMATE:
                resultReason = "Draw by Stalemate";
                resultString = "1/2-1/2";
                break;

            case FIFTY_MOVE:
                resultReason = "Draw by 50 move rule";
                resultString = "1/2-1/2";
                break;

            case INSUFFICIENT_MATERIAL:
                resultReason = "Draw by insufficient material";
                resultString = "1/2-1/2";
                break;

            case REPETITION:
                resultReason = "Draw by 3-fold repetition";
                resultString = "1/2-1/2";
                break;

            // Records an offer and returns early, so nothing is scored. currentGame becomes
            // OFFERED_DRAW, which isGameLive still treats as live.
            case OFFERED_DRAW:
                boolean showMessage;
                boolean byPlayer1;

                switch (board.getUiMode()) {
                    case REMOTE:
                        // A local offer in remote play is only flagged here. It is sent with the
                        // next move through the PLAY branch below, which lifts PLAY to
                        // OFFERED_DRAW.
                        if (postEventToOpponent) {
                            p1DrawOffered = true;
                            drawOfferText = player1 + " offered a draw";
                            currentGame = GameOutcome.OFFERED_DRAW;
                            ((ValueListener) getActivity()).onFlagChanged(true);
                            return;
                        }
                        // Loaded from the match: if player 1 already offered, nothing is shown
                        // again. Otherwise the side that just moved is taken as the one who
                        // offered.
                        if (p1DrawOffered) {
                            showMessage = false;

                            byPlayer1 = true;
                        } else if (!board.isPlayer1Turn()) {
                            showMessage = !p1DrawOffered;
                            p1DrawOffered = true;

                            byPlayer1 = true;
                        } else {
                            showMessage = !p2DrawOffered;
                            p2DrawOffered = true;

                            byPlayer1 = false;
                        }
                        break;

                    // Over the board, and against the computer, the side to move is the one
                    // offering.
                    case VS_COMPUTER:
                    case OTB:
                        if (!board.isPlayer1Turn()) {
                            showMessage = !p2DrawOffered;
                            p2DrawOffered = true;

                            byPlayer1 = false;
                        } else {
                            showMessage = !p1DrawOffered;
                            p1DrawOffered = true;

                            byPlayer1 = true;
                        }
                        break;

                    default:
                        showMessage = false;
                        byPlayer1 = false;
                        break;
                }

                ((ValueListener) getActivity()).onFlagChanged(true);

                drawOfferText = (byPlayer1 ? player1 : player2) + " offered a draw";

                if (showMessage) {
                    ((ToastProvider) getActivity()).showShortToast(drawOfferText);
                }

                currentGame = GameOutcome.OFFERED_DRAW;
                return;

            case AGREED_DRAW:
                resultReason = "Draw Agreed";
                resultString = "1/2-1/2";
                break;

            // Against the computer only player 1 can resign, so player 2 wins. With onWhite true
            // the result is "0-1".
            case RESIGN:
                switch (board.getUiMode()) {
                    case VS_COMPUTER:
                        resultReason = player2 + " won by resignation";
                        resultString = !onWhite ? "1-0" : "0-1";
                        break;

                    default:
                        resultReason = (p1Turn ? player2 : player1) + " won by resignation";
                        resultString = (p1Turn != onWhite) ? "1-0" : "0-1";
                        break;
                }
                break;

            // Adjudicated outcomes are ignored here.
            case ADJUCATE_WIN:
                return;

            case ADJUCATE_DRAW:
                return;

            case ADJUCATE_LOSS:
                return;

            default:
                break;
        }

        // Remote outcomes are posted to the match only when they come from a local action
        // (postEventToOpponent).
        if (board.getUiMode() == ChessSet.UIMode.REMOTE) {
            ChessGameController.MultiplayerSession session = board.session;

            // A move made while this side's offer is pending carries the offer to the opponent.
            if ((outcome == GameOutcome.PLAY) && (currentGame == GameOutcome.OFFERED_DRAW)) {
                outcome = GameOutcome.OFFERED_DRAW;
            }
            if (postEventToOpponent) {
                // If writing fails or there is no match id, a toast is shown and control falls to
                // the local check below, which ignores play outcomes.
                if (writeMatchState(outcome) && (session.matchId != null)) {
                    if (!isPlayOutcome(outcome) && isGameLive()) {
                        int outcomeResult = outcome.getResult(board.isPlayer1Turn());
                        // Maps getResult 0 to 2, 2 to 1 and any other value to 0, the same mapping
                        // as score below.
                        int matchOutcome = (outcomeResult == 0) ? 2 : ((outcomeResult == 2) ? 1 : 0);

                        ((MatchHost) getActivity()).finishMatch(session.matchId, gameState,
                                Arrays.asList(
                                        new ParticipantResult(manager.getPlayer1().getParticipantId(),
                                                outcome.getParticipantResult(), ParticipantResult.PLACING_UNINITIALIZED),
                                        new ParticipantResult(manager.getPlayer2().getParticipantId(),
                                                outcome.getOpponentResult(), ParticipantResult.PLACING_UNINITIALIZED)));

                        Bundle params = new Bundle();
                        params.putLong("score", matchOutcome);
                        params.putLong("game_mode", 1);

                        ((AnalyticsProvider) getActivity()).getAnalytics().logEvent("post_score", params);

                        // A finished remote game is closed here and returns before the rating
                        // update that local games get.
                        board.clock.enabled = false;
                        currentGame = outcome;
                        return;
                    }
                    ((MatchHost) getActivity()).takeTurn(session.matchId, gameState, true);
                    return;
                }
                ((ToastProvider) getActivity()).showToast("Error updating state on click", true);
            }
        }
        // The live check comes before currentGame changes, so only the first finished outcome is
        // scored. Later ones only update the text.
        if (!isPlayOutcome(outcome) && isGameLive()) {
            board.clock.enabled = false;
            currentGame = outcome;

            int outcomeResult;

            switch (outcome) {
                case RESIGN:
                    if (board.getUiMode() == ChessSet.UIMode.VS_COMPUTER) {
                        outcomeResult = outcome.getParticipantResult();
                        break;
                    }
                    outcomeResult = outcome.getResult(board.isPlayer1Turn());
                    break;

                default:
                    outcomeResult = outcome.getResult(board.isPlayer1Turn());
                    break;
            }
            // Maps the result code to the score logged and used for rating: 0 gives 2, 2 gives 1,
            // and anything else gives 0.
            int score = 2;

            if (outcomeResult != 0) {
                score = (outcomeResult == 2) ? 1 : 0;
            }

            Bundle params = new Bundle();
            params.putLong("score", score);
            params.putLong("game_mode", board.getUiMode().ordinal());

            ((AnalyticsProvider) getActivity()).getAnalytics().logEvent("post_score", params);
            // Applies the score to the player ratings.
            manager.applyGameResult(score, board.isPlayerOnWhite());
        }
    }

    /**
     * Replaces gameState with the session's state after the outcome. It returns false, leaving
     * gameState unchanged, when there is no state or the session throws, which is reported.
     */
    private boolean writeMatchState(GameOutcome outcome) {
        if (gameState == null) {
            return false;
        }
        try {
            gameState = board.session.buildOutcomeState(gameState, outcome.isMoveRequired(), outcome);
            return true;
        } catch (Exception err) {
            ErrorReporter.report(new Exception(
                    "Android non-fatal error: TurnBasedMultiplayer: "+
                    "Unable to write move to outgoing state"));
        }
        return false;
    }

    @Override
    public boolean isGameLive() {
        // An open draw offer still counts as a live game.
        return (currentGame == GameOutcome.PLAY) || (currentGame == GameOutcome.OFFERED_DRAW);
    }

    /**
     * True for the same two outcomes that isGameLive accepts, but tests the given outcome instead
     * of currentGame.
     */
    boolean isPlayOutcome(GameOutcome outcome) {
        return (outcome == GameOutcome.PLAY) || (outcome == GameOutcome.OFFERED_DRAW);
    }

    private void setGoCommand(String command) {
        goCommand = command;
    }

    private void initOptions() {
        // A new map each call, so earlier option edits are lost until the preferences are applied
        // again.
        uciOptions = new HashMap<>(14, 1.0f);

        for (int i = 0; i < optionNames.length; ++i) {
            uciOptions.put(optionNames[i], optionDefaults[i]);
        }
    }

    /**
     * Returns the engine hash size for the "Hash" option. limit is 16 unless fewer bytes are
     * available.
     */
    Long getMemoryBudget(boolean budgetMode) {

        ActivityManager activityManager = (ActivityManager) getActivity().
                getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // In budget mode the value is availMem / 1,000,000 / 5 / 10 * 6 with integer division,
        // capped at 24 and never below limit. For example, 2,000,000,000 bytes gives 240, capped
        // to 24, while 100,000,000 gives 12, so 16 is returned.
        Long limit = memoryInfo.availMem < 16 ? memoryInfo.availMem : 16L;

        if (budgetMode) {
            Long value = (Long.valueOf(memoryInfo.availMem / 1000000L / 5) / 10L) * 6;

            if (value > 24L) {
                value = 24L;
            }
            if (value <= limit) {
                return limit;
            }
            return value;
        }
        return limit;
    }

    /**
     * Restarts the engine conversation. searchState is set before any command, so the "readyok"
     * that answers the final "isready" is read in the new mode.
     */
    void restartEngine(int mode) {
        updateEngineOutcome();
        // The depth and strength settings reach the engine fragment before the new state applies.
        searchState = mode;

        // "ponderhit" then "stop" ends any search, including a ponder search.
        engine.sendCommand("ponderhit");
        engine.sendCommand("stop");

        // Only state 0 (a new game) clears the engine's game memory.
        if (mode == 0) {
            engine.sendCommand("ucinewgame");
        }
        sendOptions();
        engine.sendCommand("isready");
    }

    /**
     * Sends each option as "setoption name <key> value <value>", for example "setoption name Hash
     * value 16".
     */
    private void sendOptions() {
        for (String key : uciOptions.keySet()) {
            engine.sendCommand("setoption name " + key + " value " + uciOptions.get(key));
        }
    }

    boolean isAnalysisMode() {
        return board.getUiMode() == ChessSet.UIMode.ANALYSIS;
    }

    EngineOptions getEngineOptions() {
        return engineOptions;
    }

    /**
     * Handles menu and dialog commands. The three play items share the colour and time-control
     * parsing, and then each starts its own kind of game.
     */
    void handleMenuItem(int id, Bundle extra) {
        FragmentActivity activity = getActivity();

        switch (id) {
            case R.id.playMatch:
            case R.id.computer:
            case R.id.overTheBoard:

                boolean playAsWhite;
                String colorName;

                // "play as color" 1 is white, 2 is black, and anything else is random. Without
                // extras, White is used and timeParameters stays unchanged.
                if (extra != null) {
                    switch (extra.getInt("play as color", 1)) {
                        case 1:
                            colorName = "white";
                            playAsWhite = true;
                            break;

                        case 2:
                            colorName = "black";
                            playAsWhite = false;
                            break;

                        default:
                            playAsWhite = random.nextBoolean();
                            colorName = "random";
                            break;
                    }
                    timeParameters.copyFrom((ChessClock.TimeParameters)
                            extra.getSerializable("time control"));
                } else {
                    colorName = "undefined";
                    playAsWhite = true;
                }
                ChessClock.TimeParameters parms = timeParameters;
                long gameMode = 0;

                // gameMode is logged to analytics: 1 for a match, 2 against the computer, 3 over
                // the board.
                switch (id) {
                    case R.id.playMatch:
                        // A match is started only when the activity can host one. The preset index
                        // encodes the time control and the variant.
                        if (activity instanceof MatchHost) {
                            MatchHost matchHost = (MatchHost) activity;
                            matchHost.setPlayerColor(playAsWhite ? 1 : 2);
                            setControlState(1);
                            matchHost.startNewMatch(presetTimeIndex());
                        }
                        gameMode = 1;
                        break;

                    case R.id.overTheBoard:

                        clearDrawOffers();
                        board.startOtbGame(null, prefer960, playAsWhite);
                        updateHistoryFragments();
                        board.onClockUpdate(parms.wStart, parms.wInc, parms.bStart, parms.bInc);
                        // The over-the-board clock starts now. Against the computer it starts in
                        // onReadyOk once the engine reports ready after state 0.
                        board.startClock();

                        uciOptions.put("UCI_Chess960", String.valueOf(prefer960));
                        resetGame(0);
                        gameMode = 3;
                        break;

                    case R.id.computer:
                        clearDrawOffers();
                        board.startGame(ChessSet.UIMode.VS_COMPUTER, null, prefer960, playAsWhite);
                        updateHistoryFragments();
                        board.onClockUpdate(parms.wStart, parms.wInc, parms.bStart, parms.bInc);

                        uciOptions.put("UCI_Chess960", String.valueOf(prefer960));
                        resetGame(0);
                        gameMode = 2;
                        break;
                }
                if (activity instanceof AnalyticsProvider) {
                    Bundle params = new Bundle();
                    params.putString("var", colorName);
                    params.putLong("game_mode", gameMode);
                    params.putString("item_category", "choose color");
                    ((AnalyticsProvider) activity).getAnalytics().logEvent("button_click", params);
                }
                break;

            // Item 0 opens the piece style choices and item 1 the board style choices.
            case R.id.appearance:
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                showChoiceDialog(R.array.pieceStyle);
                                break;

                            case 1:
                                showChoiceDialog(R.array.boardStyle);
                                break;

                            default:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(
                        activity,
                        R.style.MyAlertDialogStyle)
                        .setTitle("Appearance")
                        .setItems(R.array.appearance, listener)
                        .show();
                break;

            // Request code 1 is matched in onActivityResult.
            case R.id.preferences:
                Intent settingsActivity = new Intent(activity, SettingsActivity.class);
                startActivityForResult(settingsActivity, 1);
                break;

            case R.id.analyzePosition:
                startAnalysis();
                break;

            // Only records the preference. The next game started uses it.
            case R.id.chess_variant:
                if (extra != null) {
                    prefer960 = extra.getInt("chess variant", 0) == 1;
                }
                break;

            default:
                break;
        }
    }

    /**
     * True only for a live game against the computer or over the board.
     */
    boolean isLocalGameLive() {
        switch (board.getUiMode()) {
            case VS_COMPUTER:
            case OTB:
                return isGameLive();
            default:
                return false;
        }
    }

    /**
     * Starts a fresh analysis board with the clocks zeroed. resetGame(0) sets the line count and
     * restarts the engine through state 0, whose "readyok" starts the clock and the infinite
     * search.
     */
    void startAnalysis() {
        clearDrawOffers();
        board.startAnalysis(null, prefer960);
        updateHistoryFragments();
        board.onClockUpdate(0L, 0L, 0L, 0L);

        uciOptions.put("UCI_Chess960", String.valueOf(prefer960));
        resetGame(0);
    }

    /**
     * Adds a hide or show of the tagged fragment to the transaction passed in, or to a new one,
     * and returns that transaction.
     */
    private FragmentTransaction swapFragment(
            FragmentManager manager, FragmentTransaction transaction, String name, int mode) {
        // Returns null when no fragment has the tag.
        Fragment fragment = manager.findFragmentByTag(name);

        if (fragment == null) {
            return null;
        }
        if (!fragment.isHidden()) {
            // Hides a shown fragment in mode 1, or whenever the layout is single-pane. It shows a
            // hidden one only in mode 0 on dual-pane. Both share one transaction, created lazily
            // and added to the back stack under "baseChessBoard". Null means nothing changed.
            if ((mode == 1) || !((ChessBoardActivity) getActivity()).shouldShowContent()) {
                if (transaction == null) {
                    transaction = manager.beginTransaction();
                    transaction.addToBackStack("baseChessBoard");
                }
                transaction.hide(fragment);
            }
        } else {
            if ((mode == 0) && ((ChessBoardActivity) getActivity()).shouldShowContent()) {
                if (transaction == null) {
                    transaction = manager.beginTransaction();
                    transaction.addToBackStack("baseChessBoard");
                }
                transaction.show(fragment);
            }
        }
        return transaction;
    }

    /**
     * Analysis mode shows the analysis pane and hides the move history except in landscape. Other
     * modes hide the analysis pane and show the history.
     */
    private void updateHistoryFragments() {
        boolean hideAnalysis = false;
        boolean hideMoveHistory;

        switch (board.getUiMode()) {
            case ANALYSIS:
                // In analysis the move history is hidden except in landscape.
                hideMoveHistory = getResources().getConfiguration().orientation
                        != Configuration.ORIENTATION_LANDSCAPE;
                break;

            default:
                hideAnalysis = true;
                hideMoveHistory = false;
                break;
        }

        FragmentManager manager = getFragmentManager();
        // The move-history change is built first, and its transaction is passed on to the analysis
        // change, so both are committed together.
        FragmentTransaction txn = swapFragment(manager,
                swapFragment(manager,
                        null, "MOVES_HISTORY", hideMoveHistory ? 1 : 0),
                "ANALYSIS__", hideAnalysis ? 1 : 0);

        if (txn != null) {
            txn.commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK comes from the settings screen. Only the keys it reports as changed are
        // reapplied, and the engine restarts through state 5 if any changed while a game mode is
        // set.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            String[] prefNames = null;

            if (data != null) {
                prefNames = data.getExtras().getStringArray("pref_names");
            }
            Map<String, ?> sharedPreferences = PreferenceManager.
                    getDefaultSharedPreferences(getContext()).
                    getAll();
            if (sharedPreferences == null) {
                return;
            }
            if (prefNames == null) {
                return;
            }
            // Builds the changed values for analytics with no separators. For example, names
            // ["cpu", "risk"] with true and "50" give "[true50]".
            String list = "[";

            for (String name : prefNames) {
                applyPreference(sharedPreferences.get(name), name);
                Object item = sharedPreferences.get(name);
                list += (item != null) ? item.toString() : "null";
            }
            list += "]";

            Bundle params = new Bundle();
            params.putString("var", Arrays.toString(prefNames) + " $*$ " + list);
            params.putString("item_category", "preferences");

            ((AnalyticsProvider) getActivity()).getAnalytics().logEvent("button_click", params);

            // Any changed key while a mode is set resends all options through state 5.
            if ((prefNames.length != 0) && (board.getUiMode() != ChessSet.UIMode.UNDEFINED)) {
                restartEngine(5);
            }
        }
    }

    /**
     * mode is also the searchState passed to restartEngine in engine modes. 6 and 7 set up a
     * remote match, 2 is a take-back, 0 is a new game, and other values only restart the engine.
     */
    void resetGame(int mode) {
        switch (mode) {
            // Switching to REMOTE first makes isEngineMode false, so the engine is not restarted
            // for these modes.
            case 6:
            case 7:
                ponderMove = null;
                clearDrawOffers();
                PlayerManager playerManager = host.getPlayerManager();

                board.setUiMode(ChessSet.UIMode.REMOTE);
                updatePlayers();
                callbacks.showPlayers(playerManager.getPlayer1().getName(),
                        playerManager.getPlayerRatingLabel(true),
                        playerManager.getPlayer2().getName(),
                        playerManager.getPlayerRatingLabel(false));

                ((ValueListener) getActivity()).onFlagChanged(false);
                break;

            // A take-back only drops the ponder move. The board changes are made by
            // requestEngineMove.
            case 2:
                ponderMove = null;
                break;

            // A new game shows empty captured-piece lists, sets the engine options for the mode
            // and refreshes the players and draw flag.
            case 0:
                ponderMove = null;

                board.showCapturedPieces();

                switch (board.getUiMode()) {
                    case VS_COMPUTER:
                        initComputerStrength();
                        break;

                    case ANALYSIS:
                        initAnalysisOptions();
                        break;

                    default:
                        break;
                }
                PlayerManager manager = this.host.getPlayerManager();
                updatePlayers();
                callbacks.showPlayers(manager.getPlayer1().getName(),
                        manager.getPlayerRatingLabel(true),
                        manager.getPlayer2().getName(),
                        manager.getPlayerRatingLabel(false));
                ((ValueListener) getActivity()).onFlagChanged(false);
                break;

            default:
                break;
        }
        // Every reset revives the game, even after it had finished.
        currentGame = GameOutcome.PLAY;

        if (isEngineMode()) {
            restartEngine(mode);
        }
    }

    /**
     * Clears both pending draw offers. Callers do this before starting or restarting any game.
     */
    void clearDrawOffers() {
        p1DrawOffered = false;
        p2DrawOffered = false;
    }

    /**
     * Each game-state change re-reports the current outcome so the control state is refreshed.
     */
    @Override
    public void onGameStateChanged(boolean isUserMove) {
        checkOutcome();
    }

    void checkOutcome() {
        reportOutcome(currentGame);
    }

    /**
     * Sets the control state index (1 abort, 2 rematch, 3 resign) from the mode and the outcome.
     */
    void reportOutcome(GameOutcome outcome) {
        switch (board.getUiMode()) {
            case VS_COMPUTER:
            case OTB:
                // Local games show resign (3) while in play and rematch (2) once over.
                setControlState(isPlayOutcome(outcome) ? 3 : 2);
                break;

            case ANALYSIS:
                setControlState(3);
                break;

            case REMOTE:
                handleRemoteTurn();
                break;

            default:
                break;
        }
    }

    /**
     * Maps the match to the control state: 2 (rematch) when it is complete and a rematch can be
     * asked for, 3 (resign) when it is over or active with two plies or more, else 1 (abort).
     */
    int controlStateFor(TurnBasedMatch match) {
        // Remote control state for a match. Unknown statuses count as finished.
        int status = match.getStatus();
        boolean rematchable = false;
        boolean finished;
        boolean autoMatching;

        switch (status) {
            case TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING:
                finished = false;
                autoMatching = true;
                break;

            case TurnBasedMatch.MATCH_STATUS_ACTIVE:
                finished = false;
                autoMatching = false;
                break;

            case TurnBasedMatch.MATCH_STATUS_COMPLETE:
                rematchable = match.canRematch();
                finished = true;
                autoMatching = false;
                break;

            default:
                finished = true;
                autoMatching = false;
                break;
        }

        int result = 1;

        // For example, an ACTIVE match with one ply gives 1, while a COMPLETE match that cannot be
        // rematched gives 3.
        if (rematchable) {
            result = 2;
        } else if (finished || (!autoMatching && !board.hasFewerThanTwoPlies())) {
            result = 3;
        }
        return result;
    }

    /**
     * During a live remote game, abort (1) is offered until two plies exist, then resign (3).
     */
    private void handleRemoteTurn() {
        if (!isGameLive()) {
            return;
        }
        setControlState(board.hasFewerThanTwoPlies() ? 1 : 3);
    }

    /**
     * Take-back from the overflow menu. Nothing happens unless a move exists in a live game.
     */
    private void takeBackMove() {
        if (!canTakeBackNow()) {
            return;
        }
        switch (board.getUiMode()) {
            case VS_COMPUTER:
                // On player 2's turn the two-step take-back runs. On player 1's turn only the turn
                // is taken back, through stopPondering.
                if (!board.isPlayer1Turn()) {
                    requestEngineMove();
                    break;
                }
                stopPondering();
                break;

            case OTB:
                requestEngineMove();
                break;

            default:
                break;
        }
    }

    boolean canTakeBack() {
        switch (board.getUiMode()) {
            case VS_COMPUTER:
            case OTB:
                return canTakeBackNow();
            default:
                return false;
        }
    }

    /**
     * Take-back is allowed only in a live game with at least one move played.
     */
    private boolean canTakeBackNow() {
        return !board.hasNoMoves() && isGameLive();
    }

    /**
     * Against the computer, board.takeBack runs twice, once inside the case and once after the
     * switch. Over the board it runs once.
     */
    private void requestEngineMove() {
        switch (board.getUiMode()) {
            case VS_COMPUTER:
                // Both flags are cleared before resetGame(2), so a "readyok" arriving during the
                // take-back is held in pendingReadyAck.
                pendingReadyAck = false;
                engineReady = false;

                resetGame(2);
                board.takeBack();
                // The engine answered during the take-back, so the search restart (state 4) is
                // done here. Otherwise engineReady lets the state-2 branch of onReadyOk do it
                // later.
                if (pendingReadyAck) {

                    resetGame(4);
                    break;
                }
                engineReady = true;
                break;

            case OTB:
                break;

            default:
                return;
        }
        board.takeBack();
    }

    /**
     * Against the computer, takes back the turn, drops the ponder move and restarts through state
     * 4, which searches only if it is then the engine's turn.
     */
    private void stopPondering() {
        switch (board.getUiMode()) {
            case VS_COMPUTER:
                board.takeBackTurn();
                ponderMove = null;

                resetGame(4);
                break;

            default:
                break;

        }
    }

    /**
     * Both undoMove and redoMove are skipped while the fragment is being removed.
     */
    void undoMove() {
        if (!isRemoving()) {
            board.reloadGame();
        }
    }

    void redoMove() {
        if (!isRemoving()) {
            board.onMoveConfirmed();
        }
    }

    /**
     * Called after each move on the board, and synchronized with setPondering and isPondering over
     * ponderMove.
     */
    @Override
    public synchronized void onMovePlayed(String move) {
        switch (board.getUiMode()) {
            case VS_COMPUTER:
                // A hit on the predicted move turns the running ponder search into a real one.
                // equalsIgnoreCase is false when ponderMove is null.
                if ((move != null) && move.equalsIgnoreCase(ponderMove) && (strengthLevel >= 5)) {
                    ponderMove = null;

                    engine.sendCommand("ponderhit");
                } else {
                    // A miss stops the search. The "readyok" in state 8 then resends the position
                    // and searches if it is the engine's turn.
                    searchState = 8;
                    ponderMove = null;

                    engine.sendCommand("ponderhit");
                    engine.sendCommand("stop");

                    engine.sendCommand("isready");
                }
                break;

            // In analysis, each move restarts the infinite search through state 4, unless the
            // engine is turned off (state 3, as in onResume).
            case ANALYSIS:
                ponderMove = null;
                searchState = engineOff ? 3 : 4;

                engine.sendCommand("ponderhit");
                engine.sendCommand("stop");

                engine.sendCommand("isready");
                break;

            default:
                break;
        }
    }

    /**
     * Turning pondering off during a ponder search against the computer stops that search and sets
     * state 8.
     */
    synchronized void setPondering(boolean enable) {
        if (ponderEnabled && !enable) {
            if (isPondering()) {
                switch (board.getUiMode()) {
                    case VS_COMPUTER:
                        searchState = 8;
                        ponderMove = null;

                        engine.sendCommand("ponderhit");
                        engine.sendCommand("stop");
                        break;

                    default:
                        break;
                }
            }
        }
        // Disabling always clears the ponder move, even when no search was running.
        if (!enable) {
            ponderMove = null;
        }
        ponderEnabled = enable;
    }

    /**
     * For example, 180000 ms each with 2000 ms increments gives "wtime 180000 winc 2000 btime
     * 180000 binc 2000".
     */
    @Override
    public void updateClockCommand() {
        ChessClock clock = board.clock;

        clockCommand = "wtime " + clock.whiteTime +
                " winc " + clock.whiteIncrement +
                " btime " + clock.blackTime +
                " binc " + clock.blackIncrement;
    }

    /**
     * Passes the current depth and strength settings to the engine fragment, together with a PLAY
     * outcome.
     */
    void updateEngineOutcome() {
        try {
            UCI_Fragment uciFragment = (UCI_Fragment) engine;
            if (uciFragment != null) {
                uciFragment.configure(GameOutcome.PLAY, depthLimited, searchDepth, strengthLevel);
            }
        } catch (ClassCastException e) {
            throw new IllegalStateException("Cannot reset gameOutcome: uci_fragment not yet set");
        }
    }

    /**
     * Sends "position fen <start> moves <moves>", optionally followed by bestMove and then the
     * ponder move. Below strength 5 the ponder move is dropped, so sendGo never ponders at those
     * levels.
     */
    private void sendPosition(String bestMove, String ponder) {
        String moves = board.getMoveText();
        if (bestMove != null) {
            moves += " " + bestMove;
        }
        if (strengthLevel < 5) {
            ponderMove = null;
        } else {
            ponderMove = ponder;

            if (ponder != null) {
                moves += " " + ponder;
            }
        }
        // For example, a game of "e2e4" at strength 10 pondering on "e7e5" sends "position fen
        // <start> moves e2e4 e7e5".
        engine.sendCommand("position fen " + board.getStartFen() + " moves " + moves);
    }

    /**
     * For example, "go ponder wtime ... binc 2000 depth 0", or "go wtime ... depth 3" when there
     * is no ponder move.
     */
    private void sendGo() {
        engine.sendCommand((ponderMove == null ? "go " : "go ponder ") + clockCommand + " " + goCommand);
    }

    /**
     * Synchronized with onMovePlayed and setPondering, which change ponderMove.
     */
    synchronized boolean isPondering() {
        return ponderMove != null;
    }

    boolean isWhiteToMove() {
        return board.isWhiteToMove();
    }

    /**
     * Only these two modes use the engine, so resetGame and startEngine leave it alone otherwise.
     */
    boolean isEngineMode() {
        switch (board.getUiMode()) {
            case ANALYSIS:
            case VS_COMPUTER:
                return true;

            default:
                return false;
        }
    }

    /**
     * Offers, accepts or claims a draw for the side to move. It returns true when an outcome was
     * applied.
     */
    @Override
    public boolean requestDraw() {
        if (!isGameLive()) {
            return false;
        }
        if (!board.canRequestDraw()) {
            return false;
        }
        boolean acceptsOffer = false;
        GameOutcome outcome;

        // acceptsOffer is true when the opponent's offer is pending, which turns the request into
        // an agreed draw.
        switch (board.getUiMode()) {
            case VS_COMPUTER:
                acceptsOffer = p2DrawOffered;
                break;

            // Remote requests need this side's turn, no pairing in progress and at least two
            // plies. A pending opponent offer is accepted, a repetition is claimed, and otherwise
            // an offer is made.
            case REMOTE:
                if (!board.isPlayer1Turn()) {
                    return false;
                }
                if (!hasNoSyncError()) {
                    return false;
                }
                if (board.hasFewerThanTwoPlies()) {
                    return false;
                }
                if (p2DrawOffered) {
                    outcome = GameOutcome.AGREED_DRAW;
                } else {
                    if (board.isThreefoldRepetition()) {
                        outcome = GameOutcome.REPETITION;
                    } else {
                        if (!board.isPlayer1Turn()) {
                            ((ToastProvider) getActivity()).showToast("Draw requests on your turn only",
                                    false);
                            return false;
                        }
                        ((ToastProvider) getActivity()).showToast("Play move to offer draw", true);
                        outcome = GameOutcome.OFFERED_DRAW;
                    }
                }
                applyOutcome(outcome, true);
                showGameResult();
                return true;

            // Over the board, the side to move accepts the other side's offer.
            case OTB:
                acceptsOffer = board.isPlayer1Turn() ? p2DrawOffered : p1DrawOffered;
                break;

            case UNDEFINED:
                return false;

            case ANALYSIS:
                return false;

            default:
                break;
        }
        // Without an offer to accept, a threefold repetition is claimed directly. Otherwise a new
        // offer is made.
        if (acceptsOffer) {
            outcome = GameOutcome.AGREED_DRAW;
        } else {
            if (!board.isThreefoldRepetition()) {
                outcome = GameOutcome.OFFERED_DRAW;
            } else {
                outcome = GameOutcome.REPETITION;
            }
        }
        applyOutcome(outcome, true);
        showGameResult();
        return true;
    }

    /**
     * Cancels through the activity and always returns false.
     */
    @Override
    public boolean closeMatch() {
        ((MatchHost) getActivity()).cancelMatch();
        return false;
    }

    /**
     * Local modes restart the same game setup and return true. Remote mode asks for a rematch only
     * on a completed match and returns false.
     */
    @Override
    public boolean onRematch() {
        switch (board.getUiMode()) {
            case OTB:
            case VS_COMPUTER:
                clearDrawOffers();
                board.restartGame();
                ChessClock.TimeParameters parms = timeParameters;

                // Over the board the clock starts at once. Against the computer it starts with the
                // "readyok" after state 0.
                switch (board.getUiMode()) {
                    case OTB:
                        board.onClockUpdate(parms.wStart, parms.wInc, parms.bStart, parms.bInc);
                        board.startClock();
                        break;

                    case VS_COMPUTER:
                        board.onClockUpdate(parms.wStart, parms.wInc, parms.bStart, parms.bInc);
                        break;

                    default:
                        break;
                }
                uciOptions.put("UCI_Chess960", String.valueOf(prefer960));
                resetGame(0);
                return true;

            case REMOTE:
                String matchId = board.session.matchId;

                if ((matchId != null)
                        && (board.session.matchStatus.intValue() == TurnBasedMatch.MATCH_STATUS_COMPLETE)) {
                    ((MatchHost) getActivity()).startRematch(matchId);
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Applies a resignation and shows the result. In analysis or an undefined mode it returns true
     * without doing anything.
     */
    @Override
    public boolean onResign() {
        if (!isGameLive()) {
            return false;
        }
        if (!board.canRequestDraw()) {
            return false;
        }
        switch (board.getUiMode()) {
            case ANALYSIS:
            default:
                return true;

            case OTB:
                applyOutcome(GameOutcome.RESIGN, true);
                showGameResult();
                return true;

            case VS_COMPUTER:
                applyOutcome(GameOutcome.RESIGN, true);
                showGameResult();
                return true;

            // A remote resignation needs this side's turn, no pairing in progress and at least two
            // plies.
            case REMOTE:
                if (board.isPlayer1Turn()) {
                    if (hasNoSyncError() && !board.hasFewerThanTwoPlies()) {
                        applyOutcome(GameOutcome.RESIGN, true);
                        showGameResult();
                        return true;
                    }
                }
                return false;
        }
    }

    @Override
    public boolean onFlipBoard() {
        board.getBoardControl().toggleVantagePoint();
        return true;
    }

    /**
     * Steps through the move list only while the engine is idle and a mode is set, then reports
     * the new last-move square.
     */
    @Override
    public boolean onNavigateBack() {
        if (board.engineBusy) {
            return false;
        }
        if (board.getUiMode() == ChessSet.UIMode.UNDEFINED) {
            return false;
        }
        board.stepBack();
        Point xy = board.getLastMovePoint();
        ((CoordinateListener) getActivity()).onCoordinates(xy.x, xy.y);
        return true;
    }

    @Override
    public boolean onNavigateForward() {
        if (board.engineBusy) {
            return false;
        }
        if (board.getUiMode() == ChessSet.UIMode.UNDEFINED) {
            return false;
        }
        board.stepForward();
        Point xy = board.getLastMovePoint();
        ((CoordinateListener) getActivity()).onCoordinates(xy.x, xy.y);
        return true;
    }

    /**
     * Draw offers, ponder and engine flags are kept in saved state by onSaveInstanceState except ponderEnabled,
     * which is reapplied from preferences.
     */
    private boolean p2DrawOffered = false;
    private boolean p1DrawOffered = false;
    private boolean ponderEnabled = false;
    /**
     * PLAY or OFFERED_DRAW mean the game is live. Any other value holds the finished outcome.
     */
    private GameOutcome currentGame = GameOutcome.PLAY;
    /**
     * Analysis engine switch. It selects state 3 (silent) or 4 (search) whenever analysis
     * restarts.
     */
    private boolean engineOff = false;

    /**
     * Shows the overflow menu. Items are chosen by index in R.array.overflow_controls: 0 skill
     * level, 1 review, 2 engine toggle, 3 take-back, 4 share as PGN.
     */
    @Override
    public boolean onOverflow() {
        final Context context = getContext();

        // Loads the labels once. isCommandEnabled and the adapter depend on them.
        if (reviewLabel == null) {
            reviewLabel = getString(R.string.review_game);
            skillLabel = getString(R.string.skill_level);
            toggleEngineLabel = getString(R.string.toggle_engine);
            takeBackLabel = getString(R.string.take_back_move);
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case 0:
                        new AlertDialog.Builder(context,
                                R.style.MyAlertDialogStyle).
                                setTitle("Choose Skill Level").
                                setView(skillLevelListener.createView()).
                                show();
                        break;

                    // Review turns the current game into analysis with zeroed clocks and restarts
                    // the engine in analysis mode.
                    case 1:
                        if (!isCommandEnabled(reviewLabel)) {
                            ((ToastProvider) getActivity()).showToast("Must finish the game before review",
                                    false);
                            break;
                        }
                        clearDrawOffers();
                        currentGame = GameOutcome.PLAY;
                        board.resumeAnalysis();
                        updateHistoryFragments();
                        board.onClockUpdate(0L, 0L, 0L, 0L);
                        ponderMove = null;

                        uciOptions.put("UCI_Chess960", String.valueOf(board.isChess960()));
                        startEngine();
                        break;

                    // Toggles the analysis engine. restartEngine(3) stops it, and restartEngine(4)
                    // resumes the search.
                    case 2:
                        if (isCommandEnabled(toggleEngineLabel)) {
                            engineOff = !engineOff;
                            restartEngine(engineOff ? 3 : 4);
                            ((ToastProvider) getActivity()).showToast(engineOff ?
                                    "Engine Turned OFF" : "Engine Turned ON", false);
                        }
                        break;

                    case 3:
                        takeBackMove();
                        break;

                    case 4:
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/*");
                        intent.putExtra(Intent.EXTRA_TEXT, buildPgn());
                        // The subject is "Game_<epoch seconds>_<app name>.pgn".
                        intent.putExtra(Intent.EXTRA_SUBJECT,
                                "Game_" + (Calendar.getInstance().getTimeInMillis() / 1000L) + "_" +
                                        getString(R.string.app_name_file_format) + ".pgn");
                        ChessGameFragment.this.startActivity(Intent.createChooser(intent, "Share Game as PGN"));
                        break;

                    default:
                        break;
                }
            }
        };
        String menuItems[] = context.getResources().getStringArray(R.array.overflow_controls);
        ArrayAdapter<String> stringArrayAdapter = new OptionsAdapter(
                this, R.layout.my_dialog_item_condensed, Arrays.asList(menuItems));

        new AlertDialog.
                Builder(
                    context,
                    R.style.MyAlertDialogStyle).
                setTitle("More Controls").
                setAdapter(stringArrayAdapter, listener).show();
        return true;
    }

    /**
     * Stores the new strength first, so it is kept even when it is not applied now. It is not
     * applied during a take-back (state 2), in analysis, or in an undefined mode.
     */
    @Override
    public boolean onStrengthChanged(int position) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().
                putString("strength", String.valueOf(position)).apply();

        if (searchState == 2) {
            return false;
        }
        switch (board.getUiMode()) {
            default:
                setSkillLevel(position);
                break;

            case ANALYSIS:
                return false;

            case UNDEFINED:
                return false;
        }
        // State 5 resends the options, and the "readyok" then resumes the search.
        restartEngine(5);
        return true;
    }

    /**
     * Reads the strength from preferences through the seek-bar helper.
     */
    private void initComputerStrength() {
        setSkillLevel(skillLevelListener.currentProgress());
    }

    /**
     * Maps a strength of 0..15 to engine settings: below 5 a fixed shallow depth with "Skill
     * Level" 0, from 5 up a "Skill Level" with "depth 0".
     */
    private void setSkillLevel(int value) {
        strengthLevel = value;
        // Levels 0–1 search to depth 2, and levels 2–4 to depth 3.
        if (value < 5) {
            uciOptions.put("MultiPV", "218");
            uciOptions.put("Skill Level", String.valueOf(0));

            if (value < 2) {
                setGoCommand("depth 2");
                searchDepth = 2;
            } else {
                setGoCommand("depth 3");
                searchDepth = 3;
            }
            depthLimited = true;
        } else {
            uciOptions.put("MultiPV", "1");

            int skill;

            // Levels 5–7 map to skill 1–3, then 8→6, 9→8, 10→11, 11→13, 12→15, 13→17, 14→19, and
            // 15 or more to 20.
            switch (value) {
                case 5: case 6: case 7:
                    skill = value - 4;
                    break;

                case 8:
                    skill = 6;
                    break;
                case 9:
                    skill = 8;
                    break;
                case 10:
                    skill = 11;
                    break;
                case 11:
                    skill = 13;
                    break;
                case 12:
                    skill = 15;
                    break;
                case 13:
                    skill = 17;
                    break;
                case 14:
                    skill = 19;
                    break;

                default:
                    skill = 20;
                    break;
            }
            uciOptions.put("Skill Level", String.valueOf(skill));
            // " infinite" is added only for an untimed game. For example, level 10 with a 5-minute
            // control gives skill 11 and "depth 0".
            setGoCommand("depth 0" +
                    (timeParameters.isZero() ? " infinite" : ""));
            searchDepth = 0;
            depthLimited = false;
        }
    }

    /**
     * Uses the stored line count for analysis.
     */
    private void initAnalysisOptions() {
        setMultiPv(AnalysisFragment.getNumberOfLines(getContext()));
    }

    /**
     * Analysis always runs at full skill with an infinite search. The line count becomes
     * "MultiPV".
     */
    private void setMultiPv(int value) {
        uciOptions.put("MultiPV", String.valueOf(value));
        uciOptions.put("Skill Level", String.valueOf(20));
        setGoCommand("depth 0 infinite");
    }

    @Override
    public void flipPlayerHuds() {
        callbacks.flipPlayerHuds();
    }

    @Override
    public void setPlayer1AtBottom(boolean player1AtBottom) {
        callbacks.setPlayer1AtBottom(player1AtBottom);
    }

    @Override
    public void showClockTime(String time, int turnFlags) {
        callbacks.showClockTime(time, turnFlags);
    }

    /**
     * The message what is the turn flags, which ClockCallback uses to pick the clock to redraw.
     */
    @Override
    public void scheduleClockTick(int delayMs, int turnFlags) {
        handler.sendEmptyMessageDelayed(turnFlags, delayMs);
    }

    /**
     * Removes only the ticks for the given turn flags.
     */
    @Override
    public void cancelClockTick(int turnFlags) {
        handler.removeMessages(turnFlags);
    }

    /**
     * Removes every tick and any other pending message on this handler.
     */
    @Override
    public void cancelClockTicks() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void raiseClock(int turnFlags) {
        callbacks.raiseClock(turnFlags);
    }

    @Override
    public void setClocksVisible(boolean visible) {
        callbacks.setClocksVisible(visible);
    }

    @Override
    public void showCaptured(Deque<Piece> whiteTaken, Deque<Piece> blackTaken, int turnFlags) {
        callbacks.showCaptured(whiteTaken, blackTaken, turnFlags);
    }

    @Override
    public void updateCapturedPiece(Piece piece, boolean captured, int turnFlags) {
        callbacks.updateCapturedPiece(piece, captured, turnFlags);
    }

    @Override
    public void showPlayers(String player1Name, String player1Rating, String player2Name, String player2Rating) {
        callbacks.showPlayers(player1Name, player1Rating, player2Name, player2Rating);
    }

    /**
     * The first HUD attach is only bound. The clocks resume and the captured pieces are shown once
     * a later attach completes the pair.
     */
    synchronized void attachHud(PlayerHudFragment playerHud, boolean isSouth) {
        // Each attach binds the HUD for its side, including the first.
        board.bindPlayerHud(playerHud, isSouth, host.getPlayerManager());

        if (!hudAttached) {
            hudAttached = true;
            return;
        }
        callbacks.setClocksVisible(board.clock.visible);
        board.resumeClocks();
        board.showCapturedPieces();
    }

    /**
     * Index 1 abort, 2 rematch, 3 resign, as documented on controlStateFor.
     */
    private void setControlState(int controlState) {
        ((ValueListener) getActivity()).onIndexChanged(controlState);
    }

    ChessGameController.MultiplayerSession getSyncState() {
        return board.session;
    }

    /**
     * A pairing in progress counts as a sync error, so remote draw and resign requests are
     * refused.
     */
    boolean hasNoSyncError() {
        return !getSyncState().isPairing();
    }

    /**
     * Lets the user pick a promotion piece. The pick is stored on click and applied in onDetach,
     * so any dismissal promotes. Dismissing without a pick passes NONE.
     */
    public static class PawnPromoteDialogFragment extends DialogFragment implements View.OnClickListener {

        private WeakReference<ChessGameFragment> fragmentRef;
        /**
         * Stays NONE unless one of the four piece images is tapped.
         */
        Promote selectedPromote = Promote.NONE;

        public static PawnPromoteDialogFragment newInstance(WeakReference<ChessGameFragment> reference) {
            PawnPromoteDialogFragment dialog = new PawnPromoteDialogFragment();
            dialog.fragmentRef = reference;
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NORMAL, R.style.MyDialogStyle);
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                      ViewGroup container,
                      Bundle savedInstanceState) {
            Dialog dialog = getDialog();
            dialog.setTitle("Choose Promotion Piece");
            View layout = inflater.inflate(R.layout.pawn_promote_dialog_layout, container, false);
            return setupPieces(layout);
        }

        /**
         * Loads the four piece images in the current style and sets this dialog as their click
         * handler. If the host is gone, the panel is returned unfilled.
         */
        private View setupPieces(View promotionPanel) {
            ChessGameFragment fragment = fragmentRef.get();

            if (fragment == null) {
                return promotionPanel;
            }
            Resources resources = promotionPanel.getResources();
            final int imageWidth = resources.getDimensionPixelSize(R.dimen.promote_chessman_width);
            final int imageHeight = resources.getDimensionPixelSize(R.dimen.promote_chessman_height);
            final ChessSet.PieceStyle style = fragment.board.getBoardControl().getPieceStyle();
            DisplayImageOptions options = ChessApplication.createDisplayOptions(ImageScaleType.IN_SAMPLE_POWER_OF_2);

            // The view id decides the piece, and images are loaded through the controller's
            // drawable ids.
            for (int id : new int[]{R.id.Queen, R.id.Bishop, R.id.Knight, R.id.Rook}) {
                ImageView imageView = promotionPanel.findViewById(id);
                Promote promotion;

                switch (imageView.getId()) {
                    case R.id.Queen:
                        promotion = Promote.QUEEN;
                        break;
                    case R.id.Bishop:
                        promotion = Promote.BISHOP;
                        break;
                    case R.id.Knight:
                        promotion = Promote.KNIGHT;
                        break;
                    case R.id.Rook:
                        promotion = Promote.ROOK;
                        break;
                    default:
                        promotion = Promote.NONE;
                        break;
                }

                // Symbol styles get views 25% wider. For example, a width of 80 px becomes 100.
                switch (style) {
                    case SYMBOL:
                    case SYMBOL_LARGE:
                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        layoutParams.width = (int) (imageWidth * 1.25);
                        break;
                    default:
                        break;
                }
                // Relative size of this piece in the current style; see getPromoteScale.
                final float scale = getPromoteScale(style, promotion);
                final RectF bitmapRect = new RectF(0, 0, 0, 0);
                final RectF drawRect = new RectF(bitmapRect);

                ImageLoader.getInstance().loadImage(
                        "drawable://" + fragment.board.getPieceImage(null, promotion, false),
                        new ImageSize(imageWidth, imageHeight),
                        options,
                        new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                                Matrix matrix = new Matrix();
                                bitmapRect.right = bitmap.getWidth();
                                bitmapRect.bottom = bitmap.getHeight();

                                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                                drawRect.right = layoutParams.width;
                                drawRect.bottom = layoutParams.height;
                                // The bitmap is fitted into the view at its bottom-right, then
                                // scaled about the bottom centre so smaller pieces stay on the
                                // baseline.
                                matrix.setRectToRect(bitmapRect, drawRect, Matrix.ScaleToFit.END);
                                matrix.postScale(scale, scale, drawRect.centerX(), drawRect.bottom);

                                switch (style) {
                                    case SYMBOL:
                                    case SYMBOL_LARGE:
                                        // Symbol styles are lifted by 10% of the image height.
                                        matrix.postTranslate(0, imageHeight * -0.1f);
                                        break;
                                    default:
                                        break;
                                }

                                imageView.setImageBitmap(bitmap);
                                imageView.setImageMatrix(matrix);
                            }
                        });

                imageView.setOnClickListener(this);
            }
            return promotionPanel;
        }

        /**
         * Only the four piece views pick a piece and dismiss. Other views are ignored.
         */
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.Queen:
                    selectedPromote = Promote.QUEEN;
                    break;

                case R.id.Rook:
                    selectedPromote = Promote.ROOK;
                    break;

                case R.id.Bishop:
                    selectedPromote = Promote.BISHOP;
                    break;

                case R.id.Knight:
                    selectedPromote = Promote.KNIGHT;
                    break;

                default:
                    return;
            }
            dismiss();
        }

        /**
         * Runs on every detach, so the pawn is promoted even when the dialog was dismissed without
         * a choice.
         */
        @Override
        public void onDetach() {
            super.onDetach();

            ChessGameFragment hostFragment = fragmentRef.get();

            if (hostFragment != null) {
                hostFragment.board.promotePawn(selectedPromote);
            }
        }
    }

    /**
     * Per-style scale factors for the promotion images. The queen and any unlisted piece are 1.0,
     * and the other pieces are drawn smaller, for example a rook at 0.7 in symbol styles and 0.78
     * otherwise.
     */
    static float getPromoteScale(ChessSet.PieceStyle style, Promote piece) {
        switch (style) {
            case SYMBOL:
            case SYMBOL_LARGE:
                switch (piece) {

                    default:
                        return 1.0f;

                    case QUEEN:
                        return 1.0f;

                    case ROOK:
                        return 0.7f;

                    case BISHOP:
                        return 0.78f;

                    case KNIGHT:
                        return 0.75f;
                }

            default:
                switch (piece) {

                    default:
                        return 1.0f;

                    case QUEEN:
                        return 1.0f;

                    case ROOK:
                        return 0.78f;

                    case BISHOP:
                        return 0.94f;

                    case KNIGHT:
                        return 0.83f;
                }
        }
    }

    /**
     * Shows the result reason and score passed in as arguments.
     */
    public static class GameStateDialogFragment extends DialogFragment {

        public static GameStateDialogFragment newInstance(String reason, String result) {
            Bundle params = new Bundle();
            params.putString("message", reason);
            params.putString("gameResult", result);
            GameStateDialogFragment dialog = new GameStateDialogFragment();
            dialog.setArguments(params);
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                      ViewGroup container,
                      Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.game_state_dialog_layout, container, false);
            TextView statusText = layout.findViewById(R.id.myDialogGameStateMainMessage);
            // Without arguments, "Game Over" and "result unknown" are shown.
            String reason = getArguments() != null ? getArguments().getString("message") : "Game Over";
            statusText.setText(reason);
            TextView resultText = layout.findViewById(R.id.myDialogGameStateResult);
            String result = getArguments() != null ? getArguments().getString("gameResult") : "result unknown";
            resultText.setText(result);
            return layout;
        }
    }

    /**
     * Settings screen. It validates "risk" and "lines" and records every changed key, so the game
     * fragment can reapply just those keys.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        SharedPreferences.OnSharedPreferenceChangeListener changeListener;
        /**
         * Changed keys, created with a bound of 20. They are saved under "pref_names", the same
         * key onActivityResult reads.
         */
        RecentKeys<String> changedKeys;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            changeListener = this;

            PreferenceManager.setDefaultValues(getActivity().getApplicationContext(),
                    R.xml.preferences, true);

            changedKeys = new RecentKeys<>(20);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Restores the keys changed before recreation.
            if (savedInstanceState != null) {
                String[] prefNames = savedInstanceState.getStringArray("pref_names");

                if (prefNames != null) {
                    Collections.addAll(changedKeys, prefNames);
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putStringArray("pref_names", getChangedKeys());
        }

        @Override
        public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
            final String key = preference.getKey();

            // Reset asks for confirmation, then clears all preferences, rebuilds the screen from
            // XML and marks every present key plus "reset" as changed.
            if (key.equals("reset")) {
                new AlertDialog.Builder(
                        getActivity())
                        .setTitle("Reset Preferences")
                        .setMessage("Confirm resetting preferences to default")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                preference.getSharedPreferences().edit().clear().apply();
                                setPreferenceScreen(null);
                                addPreferencesFromResource(R.xml.preferences);

                                Map<String, ?> sharedPreferences = preferenceScreen.
                                        getSharedPreferences().getAll();
                                if (sharedPreferences == null) {
                                    return;
                                }
                                changedKeys.addAll(sharedPreferences.keySet());
                                changedKeys.add("reset");
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String prefName) {
            // clear() (reset) reports a null key on Android 11 and later; reset marks its keys itself
            if (prefName == null)
                return;
            // A null or non-numeric value throws NumberFormatException in Integer.valueOf and is
            // treated as invalid.
            switch (prefName) {

                case "risk": {
                    String rawValue = sharedPreferences.getString(prefName, null);
                    try {
                        int riskValue = Integer.valueOf(rawValue);

                        // "risk" must be within 0..100, the range applyPreference maps to
                        // contempt.
                        if ((riskValue >= 0) && (riskValue <= 100))
                            break;
                    } catch (NumberFormatException ignored) {
                    }
                    // invalid or out of range: restore the default value
                    Preference preference = findPreference(prefName);
                    // Both the stored value and the shown text are reset to the resource default.
                    String defaultValue = String.valueOf(getResources().getInteger(R.integer.engine_risk_default_value));
                    preference.getEditor().putString(prefName, defaultValue).apply();
                    ((EditTextPreference) preference).setText(defaultValue);
                    break;
                }

                case "lines": {
                    String rawValue = sharedPreferences.getString(prefName, null);
                    try {
                        int linesValue = Integer.valueOf(rawValue);

                        // "lines" must be at least 1, since it becomes "MultiPV".
                        if (linesValue >= 1) {
                            break;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    // invalid or below one line: restore the default value
                    Preference preference = findPreference(prefName);
                    String defaultValue = String.valueOf(getResources().getInteger(R.integer.engine_number_of_lines_default));
                    preference.getEditor().putString(prefName, defaultValue).apply();
                    ((EditTextPreference) preference).setText(defaultValue);
                    break;
                }

                default:
                    break;
            }

            changedKeys.add(prefName);
        }

        /**
         * The change listener is registered only while the screen is resumed.
         */
        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(changeListener);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
        }

        /**
         * Copies the recorded keys into an array for saving and for the result.
         */
        String[] getChangedKeys() {
            String prefNames[] = new String[changedKeys.size()];
            changedKeys.toArray(prefNames);
            return prefNames;
        }
    }

    /**
     * Builds a radio dialog whose buttons get ids 1..n in label order, matching the cases in
     * createStyleListener and checkedIndexFor.
     */
    private void showChoiceDialog(int options) {
        FragmentActivity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        Dialog dialog = new Dialog(activity, R.style.MyAlertDialogCustomTitleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.radiobutton_dialog);
        RadioGroup group = dialog.findViewById(R.id.myRadioGroup);
        String[] labels = getResources().getStringArray(options);
        // 0 checks no button, since ids start at 1.
        int checkedId = checkedIndexFor(options);
        int buttonId = 1;

        for (String label : labels) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.my_radio_button,
                    group, false);
            button.setText(label);
            button.setId(buttonId);
            if (buttonId == checkedId) {
                button.setChecked(true);
            }
            group.addView(button);
            buttonId++;
        }
        // Arrays other than the board and piece styles get a null listener, so their choices do
        // nothing.
        group.setOnCheckedChangeListener(createStyleListener(dialog, options));
        dialog.show();
    }

    /**
     * Closes the dialog 300 ms after a choice.
     */
    private void dismissDelayed(final Dialog dialog) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 300L);
    }

    /**
     * Maps the current setting to a button id. Unlisted board types and piece styles give 4, the
     * fourth entry. Variant gives 1 or 2, and other arrays give 0.
     */
    private int checkedIndexFor(int options) {
        if (options == R.array.boardStyle) {
            switch (board.getBoardControl().getBoardType()) {
                case WOOD:
                    return 1;
                case MARBLE:
                    return 2;
                case CLASSIC_LIGHT:
                    return 3;
                default:
                    break;
            }
        } else if (options == R.array.pieceStyle) {
            switch (board.getBoardControl().getPieceStyle()) {
                case PLAIN:
                    return 1;
                case TEXTURE:
                    return 2;
                case SYMBOL:
                    return 3;
                default:
                    break;
            }
        } else if (options == R.array.variant) {
            return prefer960 ? 2 : 1;
        } else {
            return 0;
        }
        return 4;
    }

    /**
     * Applies a board or piece style by button id (1..4), logs it and closes the dialog. Returns
     * null for other arrays.
     */
    private RadioGroup.OnCheckedChangeListener createStyleListener(final Dialog dialog, int options) {
        if (options == R.array.boardStyle) {
            return new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case 1:
                            board.getBoardControl().setBoardType(ChessSet.ChessBoard.TileType.WOOD);
                            break;
                        case 2:
                            board.getBoardControl().setBoardType(ChessSet.ChessBoard.TileType.MARBLE);
                            break;
                        case 3:
                            board.getBoardControl().setBoardType(ChessSet.ChessBoard.TileType.CLASSIC_LIGHT);
                            break;
                        case 4:
                            board.getBoardControl().setBoardType(ChessSet.ChessBoard.TileType.CLASSIC_DARK);
                            break;
                        default:
                            return;
                    }
                    Bundle params = new Bundle();
                    params.putString("var", board.getBoardControl().getBoardType().toString());
                    params.putString("item_category", "board type");
                    ((AnalyticsProvider) getActivity()).getAnalytics().logEvent("button_click", params);
                    dismissDelayed(dialog);
                }
            };
        }
        if (options != R.array.pieceStyle) {
            return null;
        }
        return new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case 1:
                        board.getBoardControl().setPieceStyle(ChessSet.PieceStyle.PLAIN);
                        break;
                    case 2:
                        board.getBoardControl().setPieceStyle(ChessSet.PieceStyle.TEXTURE);
                        break;
                    case 3:
                        board.getBoardControl().setPieceStyle(ChessSet.PieceStyle.SYMBOL);
                        break;
                    case 4:
                        board.getBoardControl().setPieceStyle(ChessSet.PieceStyle.SYMBOL_LARGE);
                        break;
                    default:
                        return;
                }
                Bundle params = new Bundle();
                params.putString("var", board.getBoardControl().getPieceStyle().toString());
                params.putString("item_category", "piece type");
                ((AnalyticsProvider) getActivity()).getAnalytics().logEvent("button_click", params);
                dismissDelayed(dialog);
            }
        };
    }

    /**
     * Encodes the white time control and the variant as a match preset: 1–4 standard, 5–8
     * Chess960, and any other control counts as untimed. For example, 300000/5000 in Chess960
     * gives 7.
     */
    private int presetTimeIndex() {
        if (timeParameters.wStart == 0L && timeParameters.wInc == 0L) {
            return prefer960 ? 5 : 1;
        }
        if (timeParameters.wStart == 180000L && timeParameters.wInc == 2000L) {
            return !prefer960 ? 2 : 6;
        }
        if (timeParameters.wStart == 300000L && timeParameters.wInc == 5000L) {
            return !prefer960 ? 3 : 7;
        }
        if (timeParameters.wStart == 900000L && timeParameters.wInc == 10000L) {
            return !prefer960 ? 4 : 8;
        }
        return 1;
    }

    /**
     * Reverses presetTimeIndex. Presets 1–4 are standard and every other value, including 0,
     * selects Chess960. Unlisted presets get zero time.
     */
    private void applyPresetTime(int preset) {
        switch (preset) {
            case 1:
            case 2:
            case 3:
            case 4:
                prefer960 = false;
                break;
            default:
                prefer960 = true;
                break;
        }
        switch (preset) {
            case 2:
            case 6:
                timeParameters.set(180000L, 2000L, 180000L, 2000L);
                break;
            case 3:
            case 7:
                timeParameters.set(300000L, 5000L, 300000L, 5000L);
                break;
            case 4:
            case 8:
                timeParameters.set(900000L, 10000L, 900000L, 10000L);
                break;
            default:
                timeParameters.set(0L, 0L, 0L, 0L);
                break;
        }
    }

    /**
     * Event, Site and Round are "??" (unknown in PGN). SetUp and FEN are always written, so 960
     * and set-up starts replay correctly. TimeControl is in seconds, for example 300000 ms plus
     * 5000 ms gives "300+5".
     */
    private String buildPgn() {
        // Date and time use the locale of the resources.
        Resources resources = getResources();
        Locale locale = resources.getConfiguration().locale;
        Date currentTime = Calendar.getInstance(locale).getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", locale);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", locale);
        PlayerManager playerManager = host.getPlayerManager();

        String separator = "\n";
        String unknown = "??";
        String p1Name = playerManager.getPlayer1().getName();
        String p2Name = playerManager.getPlayer2().getName();

        // Players are placed by colour. Player 1 is White when isPlayerOnWhite is true.
        String whitePlayer = board.isPlayerOnWhite() ? p1Name : p2Name;
        String blackPlayer = board.isPlayerOnWhite() ? p2Name : p1Name;
        boolean finished = !isGameLive();
        // A live game gets "*" and no trailing result after the moves.
        String result = finished ? resultString : "*";

        String resultSubstring = finished ? result : "";

        long timeControl, incrementSec;
        // Only games against the computer or over the board report a time control. Others write
        // "0+0".
        if ((board.getUiMode() != ChessSet.UIMode.VS_COMPUTER)
                && (board.getUiMode() != ChessSet.UIMode.OTB)) {
            timeControl = incrementSec = 0;
        } else {
            timeControl = timeParameters.wStart / 1000;
            incrementSec = timeParameters.wInc / 1000;
        }
        String mode;

        // The Mode tag is "OTB" over the board, "ICS" in remote play, and "NA" otherwise.
        switch (board.getUiMode()) {
            case OTB:
                mode = "OTB";
                break;

            case REMOTE:
                mode = "ICS";
                break;

            default:
                mode = "NA";
                break;
        }
        return "[Event \""+ unknown +"\"]" + separator +
                "[Site \""+ unknown +"\"]" + separator +
                "[Date \""+dateFormat.format(currentTime)+"\"]"  + separator +
                "[Round \""+ unknown +"\"]" + separator +
                "[White \""+whitePlayer+"\"]"  + separator +
                "[Black \""+blackPlayer+"\"]"  + separator +
                "[Result \""+result+"\"]"  + separator +
                "[TimeControl \""+timeControl+"+"+incrementSec+"\"]" + separator +
                "[Time \""+ timeFormat.format(currentTime) + "\"]"    + separator +
                "[Mode \"" + mode + "\"]" + separator +
                "[SetUp \"1\"]" + separator +
                "[FEN \""+board.getStartFen()+"\"]" + separator + separator +
                board.getMoveTree().getNotation() + " " + resultSubstring;
    }

    /**
     * Colours overflow items by isCommandEnabled: disabled items grey, enabled items in the
     * primary colour with their label from getMenuLabel.
     */
    static class OptionsAdapter extends ArrayAdapter<String> {

        private WeakReference<ChessGameFragment> fragmentRef;
        private int disabledColor;
        private int enabledColor;

        OptionsAdapter(ChessGameFragment ref, int layoutId, List<String> labels) {
            super(ref.getContext(), layoutId, labels);

            fragmentRef = new WeakReference<>(ref);
            disabledColor = ref.getResources().getColor(R.color.disabled_menu_item);
            enabledColor = ref.getResources().getColor(R.color.colorPrimary);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = super.getView(position, convertView, parent);

            TextView text = item.findViewById(android.R.id.text1);
            ChessGameFragment hostFragment = fragmentRef.get();

            if (hostFragment != null) {
                // While the fragment is being removed, the item is returned unstyled.
                if (hostFragment.isRemoving()) {
                    return item;
                }
                String labelText = getItem(position);

                if (!hostFragment.isCommandEnabled(labelText)) {
                    text.setTextColor(disabledColor);
                } else {
                    text.setTextColor(enabledColor);
                    text.setText(hostFragment.getMenuLabel(labelText));
                }
            }
            return item;
        }
    }

    /**
     * Label-based enabling. Null labels are disabled, the four known labels follow their game
     * rules, and any other label is enabled. The labels must already be loaded by onOverflow.
     */
    private boolean isCommandEnabled(String label) {
        if (label == null) {
            return false;
        }
        // Review is allowed in analysis, after a local game ends, or in remote play once the game
        // is over or has no match id. While a remote match is live, it is refused for every
        // status.
        if (reviewLabel.equals(label)) {
            switch (board.getUiMode()) {
                default:
                case ANALYSIS:
                    return true;

                case REMOTE:
                    if (!isGameLive()) {
                        return true;
                    }
                    if (board.session.matchId == null) {
                        return true;
                    }
                    switch (board.session.matchStatus) {
                        case TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING:
                        case TurnBasedMatch.MATCH_STATUS_ACTIVE:
                            return false;

                        default:
                            return false;
                    }

                case VS_COMPUTER:
                case OTB:
                    return !isGameLive();
            }
        } else {
            // Skill level applies only against the computer, the engine toggle only in analysis,
            // and take-back follows canTakeBack.
            if (skillLabel.equals(label)) {
                return board.getUiMode() == ChessSet.UIMode.VS_COMPUTER;
            } else if (toggleEngineLabel.equals(label)) {
                return board.getUiMode() == ChessSet.UIMode.ANALYSIS;
            } else if (takeBackLabel.equals(label)) {
                return canTakeBack();
            }
        }
        return true;
    }

    /**
     * The toggle label gets ": OFF" while engineOff is false and ": ON" while it is true.
     */
    private String getMenuLabel(String itemValue) {
        if (toggleEngineLabel.equals(itemValue)) {
            return toggleEngineLabel + (engineOff ? ": ON" : ": OFF");
        }
        return itemValue;
    }

    /**
     * Resends the move list and its label to the given listener, if the board exists yet.
     */
    void refreshHistory(CoordinateListener callback) {
        if (board != null) {
            String moveList = board.getMoveTree().getNotation();
            callback.onNamedValue(moveList, historyLabelId(moveList));
        }
    }

    /**
     * 0 when there are moves. Otherwise a start, active or passive hint chosen by mode and, in
     * other modes, by whose turn it is.
     */
    private int historyLabelId(String moveList) {
        if (moveList.length() != 0) {
            return 0;
        } else {
            switch (board.getUiMode()) {
                case UNDEFINED:
                    return R.string.MoveHistoryStartText;

                case OTB:
                case ANALYSIS:
                    return R.string.MoveHistoryActiveText;

                default:
                    if (board.isPlayer1Turn()) {
                        return R.string.MoveHistoryActiveText;
                    } else {
                        return R.string.MoveHistoryPassiveText;
                    }
            }
        }
    }

    /**
     * YES confirms the pending move through redoMove, and NO reloads through undoMove. The dismiss
     * listener also calls undoMove, and it runs after either button as well as on back or an
     * outside tap.
     */
    @Override
    public void confirmMove() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        undoMove();
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        redoMove();
                        break;

                    default:
                        break;
                }
            }
        };
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                undoMove();
            }
        };
        new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle)
                .setTitle("Confirm Move")
                .setMessage("Proceed with " + board.getPendingMove() + " ?")
                .setPositiveButton("YES", listener)
                .setNegativeButton("NO", listener)
                .setOnDismissListener(dismissListener)
                .show();
    }

    /**
     * Selects a move in the move tree and reports its square to the activity.
     */
    void selectMove(CharSequence move, int index) {
        board.selectMove(move, index);
        Point xy = board.getLastMovePoint();
        ((CoordinateListener) getActivity()).onCoordinates(xy.x, xy.y);
    }

    /**
     * Loads a turn-based match update. With no data a new game is created, a different match id
     * loads a new game, and the same match resyncs. Each path zeroes the clocks and may pass the
     * turn back.
     */
    synchronized void onMatchUpdated(TurnBasedMatch match) {
        gameState = match.getData();
        PlayerManager manager = host.getPlayerManager();
        String matchId = match.getMatchId();
        // The match creator's id is compared with player 1's participant id to decide ownership.
        boolean ownedByPlayer1 = match.getCreatorId().equals(manager.getPlayer1().getParticipantId());
        ChessGameController.MultiplayerSession session = board.session;
        ToastProvider messageHost = (ToastProvider) getActivity();
        MatchHost matchHost = (MatchHost) getActivity();

        // gameState has already been taken from the match when a missing activity returns here.
        if (matchHost == null) {
            return;
        }
        if (gameState == null) {
            try {
                // The match variant selects the time control and Chess960, then resetGame(6)
                // switches to REMOTE before the session creates the game.
                applyPresetTime(match.getVariant());
                resetGame(6);
                gameState = session.createGame(null, prefer960, matchHost.getPlayerColor() == 1,
                        manager, match);
                callbacks.showPlayers(null, manager.getPlayerRatingLabel(true), null, null);
                board.showCapturedPieces();
                board.onClockUpdate(0L, 0L, 0L, 0L);
                matchHost.takeTurn(matchId, gameState, true);
            } catch (Exception e) {
                ErrorReporter.report(new Exception(
                        "Android Non-fatal error: TurnBasedMultiplayer: Unable to create live game: "
                        + e.getMessage()));
                messageHost.showToast("Unable to create live game", true);
            }
        } else if (!session.isSameMatch(matchId)) {
            // A different match id: the board resets with resetGame(7) and the session loads the
            // data as a new game.
            board.onClockUpdate(0L, 0L, 0L, 0L);
            resetGame(7);

            if (!session.loadGame(gameState, false, ownedByPlayer1, manager, match)) {
                messageHost.showToast("Unable to create/load live game", true);
                ErrorReporter.report(new Exception(
                        "Android Non-fatal error: TurnBasedMultiplayer1: " + MatchDescriber.describe(match)));
            } else {
                callbacks.showPlayers(null, manager.getPlayerRatingLabel(true), null,
                        manager.getPlayerRatingLabel(false));
                // The session's state replaces the raw data. A turn is taken only when the session
                // needs one, posted when it is not player 1's turn.
                gameState = session.getState();

                if (session.needsTurn()) {
                    matchHost.takeTurn(matchId, gameState, !board.isPlayer1Turn());
                }
            }
        } else {
            // The same match: the data is loaded as a resync (true) instead of a fresh load.
            board.onClockUpdate(0L, 0L, 0L, 0L);

            if (!session.loadGame(gameState, true, ownedByPlayer1, manager, match)) {
                messageHost.showToast("Unable to sync live game", true);
                ErrorReporter.report(new Exception(
                        "Android Non-fatal error: TurnBasedMultiplayer2: " + MatchDescriber.describe(match)));
            } else {
                callbacks.showPlayers(null, manager.getPlayerRatingLabel(true), null,
                        manager.getPlayerRatingLabel(false));
                gameState = session.getState();

                if (session.needsTurn()) {
                    matchHost.takeTurn(matchId, gameState, !board.isPlayer1Turn());
                }
            }
        }
        updateHistoryFragments();
    }

    /**
     * Sets the player names, and the time control where games are timed, for the current mode.
     * Every mode except REMOTE then stops auto-matching.
     */
    private void updatePlayers() {
        PlayerManager manager = host.getPlayerManager();

        switch (board.getUiMode()) {
            case VS_COMPUTER:
                manager.configureGame(getString(R.string.primary_player_name),
                        getString(R.string.opposite_player_vs), board.getUiMode(), timeParameters, false);
                break;

            case ANALYSIS:
            case UNDEFINED:
                manager.configureGame(getString(R.string.primary_player_name_generic),
                        getString(R.string.opposite_player_generic), board.getUiMode(), null, false);
                break;

            case REMOTE:
                manager.configureGame(getString(R.string.primary_player_name),
                        getString(R.string.opposite_player_remote), board.getUiMode(), timeParameters, true);
                return;

            case OTB:
                manager.configureGame(getString(R.string.primary_player_name),
                        getString(R.string.opposite_player_otb), board.getUiMode(), timeParameters, false);
                break;

            default:
                break;
        }
        ((MatchHost) getActivity()).stopAutoMatch();
    }

    /**
     * Collapses the restart states 0, 4 and 5 to the idle state 1. Other states pass through.
     */
    private int normalizeMode(int mode) {
        switch (mode) {
            case 0:
            case 4:
            case 5:
                return 1;

            default:
                return mode;
        }
    }

    /**
     * Bands match setSkillLevel: 0–1 Novice, 2–4 Beginner, 5–8 Intermediate, 9–11 Advanced, 12–14
     * Expert, and 15 or more Pro.
     */
    @Override
    public String describeLevel(int strengthLevel) {
        if (strengthLevel < 2) {
            return "Novice";
        }
        if (strengthLevel < 5) {
            return "Beginner";
        }
        if (strengthLevel < 9) {
            return "Intermediate";
        }
        if (strengthLevel < 12) {
            return "Advanced";
        }
        if (strengthLevel < 15) {
            return "Expert";
        }
        return "Pro";
    }

    /**
     * The strength range is 0..15, which setSkillLevel and describeLevel both cover.
     */
    @Override
    public int getMinStrength() {
        return 0;
    }

    @Override
    public int getMaxStrength() {
        return 15;
    }

    /**
     * Seek-bar handler for the skill dialog. It shows the level name while dragging and applies
     * the level on release.
     */
    private class SkillLevelListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * The last toast, cancelled before the next one so only the latest level name shows.
         */
        private Toast toast;

        private SkillLevelListener() {
        }

        /**
         * The bar runs 0..max-min, so the top position is 15. describeLevel reports anything
         * above 14 as "Pro" and setSkillLevel gives it skill 20.
         */
        View createView() {
            View content = LayoutInflater.from(getContext()).
                    inflate(R.layout.skill_level, null);
            SeekBar bar = content.findViewById(R.id.skillLevel);
            bar.setProgress(currentProgress());
            bar.setMax(getMaxStrength() -
                    getMinStrength());
            bar.setOnSeekBarChangeListener(this);
            return content;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(seekBar.getContext(), describeLevel(progress), Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Applies the level only when the finger lifts, through onStrengthChanged.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            onStrengthChanged(seekBar.getProgress());
        }

        /**
         * Reads the "strength" string preference, with the resource default. A non-numeric stored
         * value throws NumberFormatException.
         */
        int currentProgress() {
            Context context = getContext();
            return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).
                        getString("strength", String.valueOf(context.getResources().
                                getInteger(R.integer.engine_playing_strength_default_value))));
        }
    }

    /**
     * Drives the clock display one tick at a time. It holds the fragment weakly and does nothing
     * once the fragment is gone.
     */
    static class ClockCallback implements Handler.Callback {
        final WeakReference<ChessGameFragment> fragmentRef;

        ClockCallback(ChessGameFragment hostFragment) {
            fragmentRef = new WeakReference<>(hostFragment);
        }

        @Override
        public boolean handleMessage(Message message) {
            ChessGameFragment fragment = fragmentRef.get();

            if (fragment != null) {
                ChessClock clock = fragment.board.clock;

                // A disabled clock is not redrawn or rescheduled, which ends the tick chain.
                if (clock.enabled) {
                    fragment.callbacks.showClockTime(clock.getFormattedTime(message.what), message.what);

                    // When time runs out the game is flagged, unless the clock has already warned.
                    // No further tick is scheduled.
                    if (clock.outOfTime) {
                        if (!clock.warned) {
                            fragment.applyOutcome(GameOutcome.FLAGGED, false);
                            fragment.showGameResult();
                        }
                    } else {
                        // Each tick schedules the next for the same side after the clock's
                        // interval.
                        fragment.scheduleClockTick(clock.tickInterval, message.what);
                    }
                }
            }
            return true;
        }
    }
}
