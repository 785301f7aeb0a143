/*
 * Hosts the game control bar. onCreateView inflates it, gives every button the bundled DejaVu font
 * with this fragment as click listener, and keeps the draw, abort, rematch and resign buttons for
 * later updates. Clicks go to the hosting activity as GameControlCallbacks, and the results of
 * resign or draw can trigger the target fragment's outcome check. A control state index decides
 * which of abort, rematch or resign is visible, a flag tints the draw button, and both are saved
 * and restored across recreation.
 */
package com.elnodor.craft.beautifulchess;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import unnamed.GameControlCallbacks;
import unnamed.ValueListener;

public class GameControlFragment extends Fragment
        implements View.OnClickListener , ValueListener {

    private Button resignButton;
    private Button abortButton;
    private Button rematchButton;
    private Button drawButton;

    /**
     * Mirrors the draw-button tint so it can be saved; set only through onFlagChanged.
     */
    private boolean drawHighlights;

    /**
     * 1 is abort, 2 is rematch and 3 is resign; any other value hides all three. The initial 3
     * makes resign show by default.
     */
    private int gameControlState = 3;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.game_control_layout, container, false);

        Context activityContext = inflater.getContext();
        Typeface fontRegular = Typeface.createFromAsset(activityContext.getAssets(), "fonts/DejaVuSans.ttf");

        styleButton(v.findViewById(R.id.myFlipBoardButton), fontRegular);
        styleButton(v.findViewById(R.id.myBackwardNavigationButton), fontRegular);
        styleButton(v.findViewById(R.id.myForwardNavigationButton), fontRegular);
        styleButton(v.findViewById(R.id.myControlOverflowButton), fontRegular);

        drawButton = styleButton(v.findViewById(R.id.myDrawButton), fontRegular);
        abortButton = styleButton(v.findViewById(R.id.myAbortButton), fontRegular);
        rematchButton = styleButton(v.findViewById(R.id.myRematchButton), fontRegular);
        resignButton = styleButton(v.findViewById(R.id.myResignButton), fontRegular);

        // Restored values are applied here because the buttons they touch exist only after
        // inflation; onIndexChanged runs even without saved state so the default is applied.
        if (savedInstanceState != null) {
            gameControlState = savedInstanceState.getInt("gcf_gameControlState");
            onFlagChanged(savedInstanceState.getBoolean("gcf_draw highlights", false));
        }
        onIndexChanged(gameControlState);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("gcf_gameControlState", gameControlState);
        outState.putBoolean("gcf_draw highlights", drawHighlights);
    }

    /**
     * Returns the same button so styling and field assignment happen in one expression.
     */
    private Button styleButton(Button button, Typeface fontRegular) {
        button.setTypeface(fontRegular);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View buttonView) {

        // Only resign and draw report whether the game should be checked; navigation and the other
        // actions always set false.
        boolean checkGame;

        // Each cast assumes the host activity implements GameControlCallbacks; view ids not listed
        // return before any target check.
        switch (buttonView.getId()) {
            case R.id.myForwardNavigationButton:
                ((GameControlCallbacks) getActivity()).navigateForward();
                checkGame = false;
                break;
            case R.id.myBackwardNavigationButton:
                ((GameControlCallbacks) getActivity()).navigateBackward();
                checkGame = false;
                break;
            case R.id.myResignButton:
                checkGame = ((GameControlCallbacks) getActivity()).resign();
                break;
            case R.id.myDrawButton:
                checkGame = ((GameControlCallbacks) getActivity()).offerDraw();
                break;
            case R.id.myRematchButton:
                ((GameControlCallbacks) getActivity()).requestRematch();
                checkGame = false;
                break;
            case R.id.myAbortButton:
                ((GameControlCallbacks) getActivity()).abortGame();
                checkGame = false;
                break;
            case R.id.myFlipBoardButton:
                ((GameControlCallbacks) getActivity()).flipBoard();
                checkGame = false;
                break;
            case R.id.myControlOverflowButton:
                ((GameControlCallbacks) getActivity()).showControlOverflow();
                checkGame = false;
                break;
            default:
                return;
        }

        // Only a ChessGameFragment target is checked. A target of another type throws
        // ClassCastException, which is ignored, and a null target is skipped.
        try {
            ChessGameFragment chessFragment = (ChessGameFragment) getTargetFragment();
            if (checkGame && chessFragment != null) {
                chessFragment.checkOutcome();
            }
        } catch (ClassCastException ignore) { }
    }

    @Override
    public void onIndexChanged(int controlState) {
        gameControlState = controlState;
        switch (controlState) {
            case 1: // abort
                abortButton.setVisibility(View.VISIBLE);
                rematchButton.setVisibility(View.GONE);
                resignButton.setVisibility(View.GONE);
                break;

            case 2: // rematch
                abortButton.setVisibility(View.GONE);
                rematchButton.setVisibility(View.VISIBLE);
                resignButton.setVisibility(View.GONE);
                break;

            case 3: // resign
                abortButton.setVisibility(View.GONE);
                rematchButton.setVisibility(View.GONE);
                resignButton.setVisibility(View.VISIBLE);
                break;

            // Any other state hides all three buttons; the draw button is never hidden here.
            default:
                abortButton.setVisibility(View.GONE);
                rematchButton.setVisibility(View.GONE);
                resignButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onFlagChanged(boolean flag) {
        this.drawHighlights = flag;
        drawButton.setBackgroundColor(flag ?
                getResources().getColor(R.color.faded_accent_color) :
                Color.TRANSPARENT);
    }
}
