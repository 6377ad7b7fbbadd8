/*
 * Drives Stopwatch_activity's buttons while the main looper's clock is advanced, and reads the
 * activity's mChronometer directly. The test checks that a stopped chronometer keeps its time and
 * that starting again continues from that time, including across activity recreation. Reset stops
 * it and sets it back to zero.
 */
package com.obvelio.ssports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {

    @Test
    public void startStopResetAndRecreate() {
        ActivityController<Stopwatch_activity> controller = Robolectric.buildActivity(Stopwatch_activity.class).setup();
        Stopwatch_activity activity = controller.get();
        activity.findViewById(R.id.start_button).performClick();
        Host.advance(3000);
        activity.findViewById(R.id.stop_button).performClick();
        long stopped = activity.mChronometer.getTime();
        // The 50 ms tolerance allows for clock steps between the click and the read.
        assertEquals(3000, stopped, 50);
        Host.advance(2000);
        // Two more seconds pass while stopped, and the time must not change.
        assertEquals(stopped, activity.mChronometer.getTime());

        // Started again, it goes on from the time kept, also across recreation.
        activity.findViewById(R.id.start_button).performClick();
        Host.advance(1000);
        // recreate returns a new activity instance, which must keep both the running state and the
        // time.
        activity = controller.recreate().get();
        Host.advance(1000);
        assertTrue(activity.mChronometer.isRunning());
        // One second before and one after the recreation add up to stopped + 2000.
        assertEquals(stopped + 2000, activity.mChronometer.getTime(), 50);

        activity.findViewById(R.id.reset_button).performClick();
        assertFalse(activity.mChronometer.isRunning());
        assertEquals(0, activity.mChronometer.getTime());
    }
}
