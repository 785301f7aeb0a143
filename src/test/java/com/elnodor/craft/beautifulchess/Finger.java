package com.elnodor.craft.beautifulchess;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Touches the board (or another view) as a finger does; the caller idles the main looper. */
final class Finger {
    /**
     * Time of the last ACTION_DOWN. Every event of the gesture carries it as its down time.
     */
    private long down;

    /** The centre of a square in the ChessSet's coordinates, as the board is turned now. */
    static float[] center(ChessSet set, String square) {
        int file = square.charAt(0) - 'a', rank = square.charAt(1) - '1';
        boolean white = set.isWhiteVantagePoint();
        float size = set.getWidth() / 8f;
        // With white at the bottom, rank 1 is the lowest row; black's view flips both axes. For
        // example, e2 on an 800 px board gives x 450 and y 650.
        return new float[]{((white ? file : 7 - file) + 0.5f) * size, ((white ? 7 - rank : rank) + 0.5f) * size};
    }

    void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            down = now;
        MotionEvent event = MotionEvent.obtain(down, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool and must not be used after this.
        event.recycle();
    }

    void tap(ChessSet set, String square) {
        float[] xy = center(set, square);
        touch(set, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        touch(set, MotionEvent.ACTION_UP, xy[0], xy[1]);
    }

    /** Drags a piece; the finger is held below the piece by the lift that ChessSet adds. */
    void drag(ChessSet set, String from, String to) {
        float[] a = center(set, from), b = center(set, to);
        // The lift is 0.09375 of the width, that is ¾ of a square: 75 px on an 800 px board.
        float lift = set.getWidth() * 0.09375f;
        touch(set, MotionEvent.ACTION_DOWN, a[0], a[1]);
        touch(set, MotionEvent.ACTION_MOVE, b[0], b[1] + lift * 0.29f);
        // Releasing below the target by the full lift puts the raised piece on the target square.
        touch(set, MotionEvent.ACTION_UP, b[0], b[1] + lift);
    }
}
