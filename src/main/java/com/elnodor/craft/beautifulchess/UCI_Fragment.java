package com.elnodor.craft.beautifulchess;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.elnodor.craft.beautifulchess.ChessLogic.GameOutcome;

import java.lang.ref.WeakReference;
import java.util.Locale;

import unnamed.EngineBridge;
import unnamed.MessageListener;

/**
 * Bridges a UCI engine thread and the game fragment: engine output arrives in showMessage, is
 * filtered or reshaped, and reaches the UI only through the handler.
 */
public class UCI_Fragment extends Fragment implements EngineBridge, MessageListener {
    /**
     * Message codes the handler switches on; they only need to differ from each other.
     */
    private static final int UIHANDLE_BEST_MOVE = 97;
    private static final int UIHANDLE_STOCKFISH_DATA = 103;
    private static final String STOCKFISH_DATA = "StockfishData";
    private static final String STOCKFISH_DATA2 = "StockfishData2";

    private StockFishEngineThread engineThread;
    private Handler handler;
    String infoLines;
    private boolean searching;
    private GameOutcome outcome = GameOutcome.PLAY;
    private int targetDepth;
    private boolean analysisMode;
    private ChessGameFragment gameFragment;

    String[] pvLines;
    private int skillLevel;
    private Locale mLocale;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        pvLines = new String[0];
        this.mLocale = getResources().getConfiguration().locale;
        // The handler holds the fragment weakly, so queued messages do not keep a detached
        // fragment alive.
        handler = new EngineHandler(new WeakReference<>(this));
        // The engine thread is created and started on every attach and stopped in onDetach(), so
        // each attach gets a fresh engine.
        engineThread = new StockFishEngineThread(this);
        engineThread.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        gameFragment = (ChessGameFragment) getTargetFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stop the engine before joining, or join would block until the engine exits by itself.
        engineThread.stopEngine();
        waitForThread(engineThread);
        // Drop any queued engine messages after the thread has ended, so none reach the UI after
        // teardown.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Joins even if interrupted, retrying until the thread has really ended; the interrupt is only
     * logged.
     */
    private void waitForThread(Thread thread) {
        boolean retry = true;
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void sendCommand(String message) {
        engineThread.sendCommand(message);
    }

    @Override
    public void showMessage(String stockfishData) {
        if (stockfishData == null) {
            throw new IllegalStateException("Engine output a null string");
        }
        // Outside search state 1 all engine output goes straight to the UI, and so does output that
        // comes before onActivityCreated: a recreated game fragment restarts the engine earlier.
        if (gameFragment == null || gameFragment.getSearchState() != 1) {
            sendToUi(UIHANDLE_STOCKFISH_DATA, stockfishData, null);
        } else if (gameFragment.isAnalysisMode()) {
            // In analysis mode only multi-line output that carries a principal variation is of
            // interest.
            if (!stockfishData.contains(" pv ")) return;
            String[] lines = stockfishData.split("\n");
            String[] newPvLines = new String[lines.length];
            // When the line count changes, pvLines is reset to empty strings, so no line can match
            // a stale display.
            if (pvLines.length != lines.length) {
                pvLines = newPvLines;
                // Initialize pvLines
                for(int i = 0; i < pvLines.length; i++) {
                    pvLines[i] = "";
                }
            }
            String scoresString = "";
            String pvLinesString = "";
            int mateIndex;

            boolean whiteToMove = gameFragment.isWhiteToMove();
            // The engine scores from the side to move; direction flips the sign so scores are
            // shown from White's side.
            int direction = whiteToMove ? 1 : -1;
            // For example, cp 150 with Black to move gives 150 * -0.01 = -1.50.
            float whiteUnits = 0.01f * direction;
            // Iterate the lines
            for(int i = 0; i < lines.length; i++) {
                String line = lines[i];
                String pvLine = line.substring(line.indexOf(" pv ") + 4);
                // See if this line matches the prior display
                // If it does, go back to search
                // If any line only extends what is already shown, the whole update is skipped and
                // pvLines is kept.
                if (pvLines[i].startsWith(pvLine)) return;
                String whiteRelative;
                int cpIndex = line.indexOf(" cp ");
                if(cpIndex != -1) {
                    // Read as a number only when " cp " is present; otherwise a mate score gives
                    // "#n", for example mate 3 becomes "#-3" with Black to move.
                    whiteRelative = String.format(mLocale,"%01.2f",Integer.valueOf(readToken(line, cpIndex + 4)) * whiteUnits);
                }else{
                    mateIndex = line.indexOf("mate");
                    if(mateIndex != -1) {
                        mateIndex += 4;
                        whiteRelative = "#"+(Integer.valueOf(readToken(line, mateIndex)) * direction);
                    }else{
                        // Neither a centipawn score nor a mate score
                        return;
                    }
                }

                // Save the current PV line and display score
                newPvLines[i] = pvLine;
                // Builds two parallel strings joined by ';': the moves of each line, and its score
                // at the same position.
                if(pvLinesString.length() == 0) {
                    pvLinesString = pvLine;
                    scoresString = whiteRelative;
                }else{
                    pvLinesString = pvLinesString + ";" +pvLine;
                    scoresString = scoresString +";"+whiteRelative;
                }
            }
            // Stored only after every line parsed, so an early return leaves the previous display
            // as it was.
            pvLines = newPvLines;
            sendToUi(UIHANDLE_BEST_MOVE,pvLinesString,scoresString);
        } else if (!gameFragment.isPondering()) {
            if (stockfishData.startsWith("info")) {
                /*  We are only interested in info if we are searching  */
                if (searching) {
                    int keywordIndex = stockfishData.indexOf("depth");
                    if (keywordIndex != -1) {
                        // readToken starts right after the word "depth" and reads the number that
                        // follows.
                        int depth = Integer.valueOf(readToken(stockfishData, keywordIndex + 5));
                        // A depth of 0 means the engine found no legal move, so the game is over.
                        if (depth == 0) {
                            /* Engine has discovered that the current state is a checkmate or stalemate */
                            setOutcome(stockfishData.contains("mate") ? GameOutcome.CHECKMATE : GameOutcome.STALEMATE);
                            stopSearch();
                            return;
                        } else if (analysisMode) {
                            /*  We are only interested in the info line that has the depth matching the analysis request.
                             *  PV contained in other info lines is redundant than the preferred line */
                            if (depth == targetDepth) {
                                // Keeps the last output at the requested depth; chooseBestMove
                                // later reads it, so it must be set before bestmove arrives.
                                infoLines = stockfishData;
                            }
                            return;
                        }

                        if (stockfishData.contains("mate")) {
                            /*  If the current game state is a checkmate in n moves,
                             *  stop the search once depth 3 is reached */
                            if (depth >= 3) {
                                // A forced mate is found early, so deeper search adds little; stop
                                // once depth 3 is reached.
                                stopSearch();
                                return;
                            }
                        } else {
                            /*  If there's no checkmate in n moves search should consume the entire node allocation for best results
                             *  22 is the depth threshold at which the search is stopped */
                            if (depth >= 22) {
                                stopSearch();
                                return;
                            }
                        }
                    } else if (analysisMode) {
                        return;
                    }

                    /*  We are now in a position to compare the number of nodes processed with the desired node allocation */
                    keywordIndex = stockfishData.indexOf("nodes");
                    if (keywordIndex != -1) {
                        keywordIndex += 5;
                        long nodes = Long.valueOf(readToken(stockfishData, keywordIndex));
                        // The node limit applies at every depth, so a search can stop before depth
                        // 22.
                        if (nodes > gameFragment.getEngineOptions().numberOfNodes)
                            stopSearch();
                    }
                }
            } else if (stockfishData.startsWith("bestmove")) {
                /* Engine has sent bestmove data */
                if(outcome == GameOutcome.PLAY){
                    if(analysisMode) {
                        // Picks a line from the multi-line output saved in infoLines according to
                        // skillLevel.
                        sendToUi(UIHANDLE_BEST_MOVE,chooseBestMove(), null);
                    }else {
                        // Allow searching again and pass the best move and ponder move on
                        startSearching();
                        String ponderMove = null;
                        int ponderIndex = stockfishData.indexOf("ponder");
                        // Index 9 skips the "bestmove " prefix.
                        String move = readToken(stockfishData, 9);
                        if(ponderIndex>=0) {
                            ponderMove = readToken(stockfishData, ponderIndex + 6);
                        }
                        sendToUi(UIHANDLE_BEST_MOVE, move, ponderMove);
                    }
                }else{
                    startSearching();
                }
            }else {
                // Any other engine output is passed on to the UI
                sendToUi(UIHANDLE_STOCKFISH_DATA, stockfishData, null);
            }
        }
    }

    private void stopSearch() {
        // Cleared first so further info lines from this search are ignored while the engine stops.
        searching = false;
        sendCommand("stop");
    }

    /**
     * Reads a token from a line of engine data
     *
     * @param data  line of engine data
     * @param startIndex index to start
     * @return token read from line
     */
    private synchronized String readToken(String data, int startIndex) {
        // Trims first, so the leading space after a keyword does not yield an empty token.
        String portion = data.substring(startIndex).trim();
        int position = portion.indexOf(' ');
        if (position == -1)
            return portion.trim();
        else
            return portion.substring(0, position).trim();
    }

    /**
     *  Instead of sending a tuple we expect the receiver to be focused on array elements in 2 streams.
     * @param data1 : bestmoves separated by semicolons
     * @param data2 : associated evals separated by semicolons
     */
    private void sendToUi(int message, String data1, String data2) {
        // Message.obtain reuses pooled messages; absent keys are left out so the receiver's
        // getString returns null for them.
        Message toUI = Message.obtain(handler);
        Bundle data = toUI.getData();
        if(data1 != null) {
            data.putString(STOCKFISH_DATA, data1);
        }
        if(data2 != null) {
            data.putString(STOCKFISH_DATA2, data2);
        }
        toUI.what = message;
        toUI.setData(data);
        handler.sendMessage(toUI);
    }

    /**
     * Picks the lowest-ranked consecutive line still within a skill-based margin of the best
     * score; with skillLevel 2 or more, mate handling keeps the top line.
     */
    String chooseBestMove() {
        int selectedRank = 0;
        int centipawn;
        int keywordIndex;
        String[] lines = infoLines.split("\n");
        String line = lines[selectedRank];

        // Look for a decisive advantage
        keywordIndex = line.indexOf("mate");
        if(keywordIndex !=-1) {
            int topLineMate = parseMateValue(line, keywordIndex);
            // A mate value of zero or less means the side to move is being mated, so the top line
            // is kept.
            if (topLineMate <= 0) {
                // No advantage available
            }else{
                // Skip past the other winning mate lines
                while(++selectedRank < lines.length) {
                    line = lines[selectedRank];
                    keywordIndex = line.indexOf("mate");
                    if (keywordIndex !=-1) {
                        int lineMate = parseMateValue(line, keywordIndex);
                        if (lineMate <= 0) {
                            break;
                        }
                    }else{
                        break;
                    }
                }
                if (selectedRank < lines.length) {
                    if (keywordIndex == -1) {
                        int mateMargin;
                        centipawn = parseCentipawns(line);
                        if (centipawn >= 0) {
                            mateMargin = getRankMargin(topLineMate);
                            // A weaker player may take a non-mating line instead of the mate,
                            // unless its score beats the margin for that mate length.
                            if(centipawn > mateMargin) {
                                selectedRank = 0;
                            }
                        } else {
                            if (skillLevel >= 2) {
                                selectedRank = 0;
                            }
                        }
                    } else {
                        if (skillLevel >= 2) {
                            selectedRank = 0;
                        }
                    }
                } else {
                    // Every line is a winning mate, so the fastest, rank 0, is played.
                    selectedRank = 0;
                }
            }
        }else {
            // See if we have a material advantage
            centipawn = parseCentipawns(line);
            // Above 5000 centipawns the top line is kept without weakening.
            if (centipawn > 5000) {
                // An advantage is found
            }else{
                // Compare with the fifth line, or the last one if there are fewer
                int index;
                int max = lines.length-1;
                // With fewer than five lines the last one is used, so index stays within the
                // array.
                index = max < 4 ? max : 4;
                line = lines[index];

                boolean diminishedAllowed;
                if(line.contains("mate")) {
                    diminishedAllowed = false;
                }else{
                    int cp = parseCentipawns(line);
                    if(cp <= 0) {
                        diminishedAllowed = false;
                    }else if((float)(centipawn-cp)/centipawn < 0.0715f) {
                        diminishedAllowed = true;
                    }else{
                        diminishedAllowed = false;
                    }
                }
                if(!diminishedAllowed) {
                    // Accept the lowest ranked consecutive line still within the skill margin of the best score
                    int margin = centipawn - getSkillMargin(centipawn);
                    int rank = selectedRank;
                    // Stops at the first mate line or the first line below the margin, so only a
                    // consecutive run of lines is accepted.
                    while(++rank < lines.length) {
                        line = lines[rank];
                        // We're not interested in interim checks
                        keywordIndex = line.indexOf("mate");
                        if(keywordIndex != -1) {
                            break;
                        }else{
                            if(margin <= parseCentipawns(line)) {
                                selectedRank = rank;
                            }else {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // We only need the first move of the selected line
        line = lines[selectedRank];
        keywordIndex = line.indexOf(" pv ");
        return readToken(line, keywordIndex + 4);
    }

    private int parseMateValue(String line, int mateIndex) {
        // mateIndex points at "mate"; the +4 skips that word to the number.
        return Integer.valueOf(readToken(line, mateIndex + 4));
    }

    private int parseCentipawns(String line) {
        // Assumes the line holds " cp "; without it, indexOf gives -1 and parsing starts at index
        // 3.
        return Integer.valueOf(readToken(line, line.indexOf(" cp ") + 4));
    }

    /**
     * What margin of error will we accept for this evaluation?
     *
     * First sort on skill, secondly by magnitude of cp
     */
    private int getSkillMargin(int cp) {
        // Higher skill levels give a smaller margin; unknown levels return 9999, which accepts
        // almost any line.
        switch(skillLevel) {
            case 4:
                if (cp <= 0) {
                    return 27;
                }else if(cp<100) {
                    return 55;
                }else if(cp<200) {
                    return 100;
                }else if(cp<300) {
                    return 144;
                }else if(cp<400) {
                    return 184;
                }else if(cp<500) {
                    return 210;
                }else if(cp<600) {
                    return 228;
                }else if(cp<700) {
                    return 252;
                }else if(cp<800) {
                    return 272;
                }else if(cp<1500) {
                    return (int)(cp*0.32f);
                }else{
                    return (int)(cp*0.1f);
                }
            case 3:
                if (cp <= 0) {
                    return 33;
                }else if(cp<100) {
                    return 62;
                }else if(cp<200) {
                    return 118;
                }else if(cp<300) {
                    return 168;
                }else if(cp<400) {
                    return 212;
                }else if(cp<500) {
                    return 250;
                }else if(cp<600) {
                    return 246;
                }else if(cp<700) {
                    return 259;
                }else if(cp<800) {
                    return 256;
                }else if(cp<1500) {
                    return (int)(cp*0.30f);
                }else{
                    return (int)(cp*0.15f);
                }
            case 2:
                if (cp <= 0) {
                    return 60;
                }else if(cp<100) {
                    return 90;
                }else if(cp<200) {
                    return 160;
                }else if(cp<300) {
                    return 210;
                }else if(cp<400) {
                    return 240;
                }else if(cp<500) {
                    return 275;
                }else if(cp<600) {
                    return 300;
                }else if(cp<700) {
                    return 329;
                }else if(cp<800) {
                    return 352;
                }else if(cp<900) {
                    return 369;
                }else if(cp<1000) {
                    return 380;
                }else if(cp<1100) {
                    return 385;
                }else if(cp<1500) {
                    return (int)(cp*0.33f);
                }else{
                    return (int)(cp*0.18f);
                }
            case 1:
            case 0:
                if (cp <= 0) {
                    // For cp <= 0 this gives 300 at level 0 and 200 at level 1.
                    return 100*(3-skillLevel);
                }else if(cp<400) {
                    // Up to 400 cp the margin exceeds cp itself, so any line with a score of 0 or
                    // more qualifies.
                    return cp+100*(2-skillLevel);
                }else{
                    return 300;
                }
            default:
                return 9999;
        }
    }

    /**
     * Skill dependent centipawn margin for preferring a non-mating line over a mate
     *
     * @param pathLength number of moves to mate
     */
    private int getRankMargin(int pathLength) {
        // Longer mates get larger margins, so weaker play more often leaves the mate for a good
        // material line.
        switch(skillLevel) {
            case 4:
            case 3:
                switch(pathLength) {
                    case 1:
                        return 100;
                    case 2:
                        return 250;
                    case 3:
                        return 350;
                    case 4:
                        return 450;
                    default:
                        return 480;
                }
            case 2:
                switch(pathLength) {
                    case 1:
                        return 250;
                    case 2:
                        return 350;
                    case 3:
                        return 450;
                    default:
                        return 480;
                }
            case 1:
            case 0:
                switch(pathLength) {
                    case 1:
                        return 350;
                    case 2:
                        return 450;
                    case 3:
                        return 480;
                    default:
                        return 500;
                }
            default:
                return 1000;
        }
    }

    public synchronized void setOutcome(GameOutcome result) {
        this.outcome = result;
        startSearching();
    }

    /**
     * Sets the search mode and re-arms searching in one synchronized step, so a new search starts
     * with consistent settings.
     */
    public synchronized void configure(GameOutcome outcome, boolean analysisMode, int depth, int skillLevel) {
        this.outcome = outcome;
        this.analysisMode = analysisMode;
        this.targetDepth = depth;
        this.skillLevel = skillLevel;
        startSearching();
    }

    private synchronized void startSearching() {
        searching = true;
    }

    static class EngineHandler extends Handler {
        private final WeakReference<UCI_Fragment> fragmentRef;
        EngineHandler(WeakReference<UCI_Fragment> weakFragment) {
            fragmentRef = weakFragment;
        }
        @Override
        public void handleMessage(Message msg) {
            // A ClassCastException is turned into an IllegalStateException that says a UI fragment
            // is needed.
            ChessGameFragment gameFragment;
            try {
                UCI_Fragment uciFragment = fragmentRef.get();
                if (uciFragment == null) { return; }
                gameFragment = (ChessGameFragment) uciFragment.getTargetFragment();
            }catch (ClassCastException e) {
                throw new IllegalStateException(e.toString()
                        + " Need a UI fragment to handle move from Engine");
            }
            // Messages that arrive after the fragment was collected or has no target are dropped.
            if (gameFragment == null) { return; }
            Bundle bundle = msg.getData();
            String stockfishData = bundle.getString(STOCKFISH_DATA);
            // Both message types require the STOCKFISH_DATA key; STOCKFISH_DATA2 may be null.
            if (stockfishData == null) { throw new IllegalStateException("Engine output cannot be null");
            }
            switch (msg.what) {
                case UIHANDLE_BEST_MOVE:
                    gameFragment.handleEngineLine(stockfishData, bundle.getString(STOCKFISH_DATA2));
                    break;
                case UIHANDLE_STOCKFISH_DATA:
                    gameFragment.onReadyOk(stockfishData);
                    break;
            }
        }
    }
}
