/*
 * Runs a two-sided chess clock in milliseconds of SystemClock.elapsedRealtime. whiteTime or
 * blackTime holds the remaining time as of startedAt, so the live remaining time is the stored
 * time minus the time elapsed since startedAt. start and resume set startedAt, while stop and
 * pause fold the elapsed time into the stored value. Odd turns address white and even turns
 * address black throughout. tickInterval tells the caller how often to refresh and drops to 100 ms
 * once the side to move has under ten seconds.
 */
package com.elnodor.craft.beautifulchess;

import android.os.Bundle;
import android.os.SystemClock;

import java.io.Serializable;

public class ChessClock {

    /**
     * Suggested refresh period in ms: 1000 normally, 100 under ten seconds.
     */
    public int tickInterval;

    public boolean enabled;
    public boolean visible;
    public boolean outOfTime;
    public boolean warned;

    /**
     * Remaining times, configured start times and per-move increments, all in milliseconds.
     */
    long whiteTime, blackTime,
            whiteStartTime, blackStartTime,
            whiteIncrement, blackIncrement;

    /**
     * elapsedRealtime at which the current side's clock last started or resumed.
     */
    private long startedAt;

    private boolean started;

    public ChessClock() {
        setTimeControls(0, 0, 0, 0);
    }

    public Bundle saveState() {
        Bundle bundle = new Bundle();

        bundle.putBoolean("on", enabled);
        bundle.putBoolean("show", visible);
        bundle.putBoolean("started", started);

        // Saves the time elapsed since startedAt rather than the raw timestamp, because
        // elapsedRealtime counts from boot; restoreState subtracts the offset from the current
        // clock to rebuild startedAt. Times are kept only while the clock is visible.
        if (visible) {
            bundle.putLongArray("time",
                    new long[]{
                            SystemClock.elapsedRealtime() - startedAt,
                            whiteStartTime, whiteTime, whiteIncrement,
                            blackStartTime, blackTime, blackIncrement});
        }
        return bundle;
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        enabled = savedInstanceState.getBoolean("on");
        visible = savedInstanceState.getBoolean("show");
        started = savedInstanceState.getBoolean("started");
        if (visible) {
            long[] array = savedInstanceState.getLongArray("time");
            // A visible clock with no saved times is hidden rather than left with stale values.
            if (array == null) {
                visible = false;
                return;
            }
            startedAt = SystemClock.elapsedRealtime() - array[0];
            whiteStartTime = array[1];
            whiteTime = array[2];
            whiteIncrement = array[3];
            blackStartTime = array[4];
            blackTime = array[5];
            blackIncrement = array[6];
        }
    }

    public void setTimeControls(long whiteStart, long whiteIncrement,
                                long blackStart, long blackIncrement) {
        this.whiteStartTime = whiteStart;
        this.whiteTime = whiteStart;
        this.whiteIncrement = whiteIncrement;
        this.blackStartTime = blackStart;
        this.blackTime = blackStart;
        this.blackIncrement = blackIncrement;
        tickInterval = 1000;
        warned = false;
        outOfTime = false;

        // Enabled only when each side has a positive start, or a zero start with a positive
        // increment: (0, 2000, 60000, 0) enables the clock, while a zero start with zero increment
        // on either side, or any negative start, disables it.
        boolean enable = (whiteStart > 0
                || (whiteStart == 0 && whiteIncrement > 0)) && (blackStart > 0
                || (blackStart == 0 && blackIncrement > 0));

        visible = enable;
        enabled = enable;
        started = false;
    }

    public void start(int turn) {
        startedAt = SystemClock.elapsedRealtime();
        started = true;
        // Sets the refresh rate for the side now moving without changing any stored time.
        tickInterval = (((turn & 1) > 0) ? whiteTime < 10000 : blackTime < 10000) ? 100 : 1000;
    }

    /**
     * Adds the increment to the stored time only; startedAt is left alone.
     */
    public void addIncrement(int turn) {
        if ((turn & 1) > 0) {
            whiteTime += whiteIncrement;
        } else {
            blackTime += blackIncrement;
        }
    }

    public void resume(int turn) {
        startedAt = SystemClock.elapsedRealtime();
        tickInterval = (((turn & 1) > 0) ? whiteTime < 10000 : blackTime < 10000) ? 100 : 1000;
    }

    /**
     * Charges the moving side for the time since startedAt, adds its increment when asked and
     * floors the result at zero: 30000 left, 12000 elapsed and a 2000 increment gives 20000.
     */
    public void stop(int turn, boolean addIncrement) {
        if ((turn & 1) > 0) {
            whiteTime += (addIncrement ? whiteIncrement : 0)
                    + startedAt - SystemClock.elapsedRealtime();

            if (whiteTime < 0) {
                whiteTime = 0;
            }
            tickInterval = whiteTime < 10000 ? 100 : 1000;

        } else {
            blackTime += (addIncrement ? blackIncrement : 0)
                    + startedAt - SystemClock.elapsedRealtime();

            if (blackTime < 0) {
                blackTime = 0;
            }
            tickInterval = blackTime < 10000 ? 100 : 1000;
        }
    }

    /**
     * Time format:
     *      If hours > 0 then hh:mm:ss.
     *      Else if less than 11 seconds remain then s.d
     *      Else mm:ss
     *
     * Shortens the tick interval if the clock goes below ten seconds
     * and marks the clock as out of time once it has run out
     *
     * @param turn Determines whose clock is being updated (odd=white, even=black)
     * @return formatted time for display in the clock view
     */
    String getFormattedTime(int turn) {
        // Computes the live remaining time without storing it; a negative value shows as zero and
        // sets outOfTime, which only setTimeControls clears.
        long duration;

        if ((turn & 1) > 0) {
            duration = whiteTime + startedAt - SystemClock.elapsedRealtime();
            if (duration < 0) {
                duration = 0;
                outOfTime = true;
            } else if (duration < 10000) {
                tickInterval = 100;
            }
        } else {
            duration = blackTime + startedAt - SystemClock.elapsedRealtime();
            if (duration < 0) {
                duration = 0;
                outOfTime = true;
            } else if (duration < 10000) {
                tickInterval = 100;
            }
        }

        return formatTime((int) duration);
    }

    /**
     * Live remaining time, which can be negative; unlike getFormattedTime it neither clamps the
     * value nor sets flags.
     */
    public long getRemainingTime(int turn) {
        return ((turn & 1) > 0 ? whiteTime : blackTime) + startedAt - SystemClock.elapsedRealtime();
    }

    /**
     * Works like stop without the increment, and leaves tickInterval and the started flag
     * unchanged.
     */
    public void pause(int turn) {
        if ((turn & 1) > 0) {
            whiteTime += startedAt - SystemClock.elapsedRealtime();
            if (whiteTime < 0) {
                whiteTime = 0;
            }
        } else {
            blackTime += startedAt - SystemClock.elapsedRealtime();
            if (blackTime < 0) {
                blackTime = 0;
            }
        }
    }

    /**
     * Time format:
     *      If hours > 0 then hh:mm:ss.
     *      Else if less than 11 seconds remain then s.d
     *      Else mm:ss
     *
     * @param turn Determines whose clock is shown (odd=white, even=black)
     * @return formatted time for display in the clock view
     */
    public String getDisplayTime(int turn) {
        // Shows the stored time with no elapsed time deducted, so it suits a paused or
        // not-yet-started clock.
        long duration = (turn & 1) > 0 ? whiteTime : blackTime;
        return formatTime((int) duration);
    }

    /**
     * Splits milliseconds into fields by truncation: 75430 gives 754 deciseconds, so 4 tenths and
     * 75 s, which is 1 min 15 s, shown as "01:15"; 9870 gives "9.8". Hours wrap at 24, so 90000000
     * ms (25 h) shows as "01:00:00".
     */
    private String formatTime(int duration) {
        int deciseconds, totalDeciseconds, seconds, minutes, hours;

        totalDeciseconds = duration / 100;
        deciseconds = totalDeciseconds % 10;

        seconds = totalDeciseconds / 10;
        minutes = seconds / 60;

        seconds = seconds % 60;

        hours = (minutes / 60) % 24;
        minutes = minutes % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else if (seconds <= 10 && minutes <= 0) {
            return String.format("%d.%d", seconds, deciseconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Serializable holder of each side's start time and increment, defaulting to 60000 and 1000;
     * toString writes them as white start, white increment, black start, black increment.
     */
    public static class TimeParameters implements Serializable {

        long wStart = 60000, bStart = 60000,
                wInc = 1000, bInc = 1000;

        public void set(long wStart, long wInc, long bStart, long bInc) {
            this.wStart = wStart;
            this.wInc = wInc;
            this.bStart = bStart;
            this.bInc = bInc;
        }

        void copyFrom(TimeParameters other) {
            // A null source leaves the current values unchanged.
            if (other == null)
                return;

            set(other.wStart, other.wInc, other.bStart, other.bInc);
        }

        boolean isZero() {
            return (wStart == 0 && wInc == 0) && (bStart == 0 && bInc == 0);
        }

        @Override
        public String toString() {
            return String.format("%d %d %d %d",
                    wStart, wInc,
                    bStart, bInc);
        }

    }
}
