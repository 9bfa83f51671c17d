/*
 * Checks TimeoutTracker's timing on the Robolectric main looper, whose clock moves only through
 * advance. The listener must fire once, on the main thread, after the timeout, even when the
 * tracker was started from another thread. Stopping must cancel a pending call, and starting again
 * must restart the full timeout.
 */
package com.zenvarel.videoplayer;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeoutTrackerTest {
    /**
     * Records the thread of each listener call, so both the number of calls and the calling thread
     * can be checked.
     */
    private final List<Thread> fired = new ArrayList<>();
    private final TimeoutTracker tracker = new TimeoutTracker("test", false, false);

    private void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void firesOnceOnTheMainThreadUnlessStoppedAndCanStartAgain() throws Exception {
        tracker.setTimeoutValue(1000);
        tracker.setTrackListener(() -> {
            fired.add(Thread.currentThread());
            // Stopping inside the listener keeps it from firing again, which the 5000 ms advance
            // below proves.
            tracker.stopTrack();
        });
        Thread starter = new Thread(tracker::startTrack);
        starter.start();
        starter.join();
        advance(999);
        assertEquals(0, fired.size());
        advance(1);
        assertEquals(1, fired.size());
        assertEquals(Looper.getMainLooper().getThread(), fired.get(0));
        advance(5000);
        assertEquals(1, fired.size());

        tracker.startTrack();
        advance(500);
        tracker.stopTrack();
        advance(5000);
        assertEquals(1, fired.size());

        tracker.startTrack();
        advance(600);
        // Starting again at 600 ms resets the deadline, so nothing fires at the old 1000 ms mark
        // and the call comes 1000 ms after the restart.
        tracker.startTrack();
        advance(600);
        assertEquals(1, fired.size());
        advance(400);
        assertEquals(2, fired.size());
        tracker.stopTrack();
    }
}
