/*
 * Checks ChessClock's time arithmetic with Robolectric's system clock moved by hand. It covers the
 * increment added when a clock stops, the tenths display for low time, a save and restore round
 * trip, the running out of time and the hours format.
 */
package com.elnodor.craft.beautifulchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChessClockTest {

    @Test
    public void timeControlWithIncrement() {
        ChessClock clock = new ChessClock();
        assertFalse(clock.enabled);
        // The clock becomes enabled once nonzero times are set: 60 s plus 2 s per move for side 1,
        // 30 s with no increment for side 0.
        clock.setTimeControls(60000, 2000, 30000, 0);
        assertTrue(clock.enabled);
        clock.start(1);
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        assertEquals("00:55", clock.getFormattedTime(1));
        clock.stop(1, true);
        // 60 s minus 5 s is 55 s. Stopping with true adds the 2 s increment, which gives 57 s.
        assertEquals("00:57", clock.getDisplayTime(1));
        clock.start(0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(24500));
        clock.stop(0, true);
        // 30 s minus 24.5 s leaves 5.5 s, and at that point the display switches to seconds with
        // tenths, updated every 100 ms.
        assertEquals("5.5", clock.getDisplayTime(0));
        assertEquals(100, clock.tickInterval);

        ChessClock restored = new ChessClock();
        restored.restoreState(clock.saveState());
        assertEquals("00:57", restored.getDisplayTime(1));
        restored.start(0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(6000));
        assertFalse(restored.outOfTime);
        // 5.5 s minus 6 s runs out. outOfTime only turns true once the time is read, and then the
        // display stays at 0.0.
        assertEquals("0.0", restored.getFormattedTime(0));
        assertTrue(restored.outOfTime);

        clock.setTimeControls(5400000, 0, 5400000, 0);
        // 5400000 ms is 90 minutes, shown with hours as 01:30:00.
        assertEquals("01:30:00", clock.getDisplayTime(0));
    }
}
