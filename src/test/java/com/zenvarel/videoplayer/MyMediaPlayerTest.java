/*
 * Checks MyMediaPlayer's trick play and its per-file track and speed handling against the shadowed
 * MediaPlayer, opening WAV files from a temporary folder through the Movie and Host helpers. The
 * second test swaps in a stricter engine shadow and drives the static counters on Movie.Engine.
 */
package com.zenvarel.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import com.zenvarel.Host;
import com.zenvarel.app.SystemControlManager;
import com.zenvarel.combineplayer.MvPlayer;
import com.zenvarel.exoplayer2.demo.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyMediaPlayerTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @After
    public void closeActivities() {
        Host.tearDown();
    }

    @Test
    public void trickPlayStepsWrapSwitchDirectionAndEnd() throws Exception {
        // long.wav lasts 60000 ms, long enough that trick play does not reach the end of the file
        // during the test.
        Host.wav(new File(Movie.folder(storage.getRoot()), "long.wav"), 60000);
        MyMediaPlayer player = Movie.player(Movie.open("long.wav"));
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            player.fastForward();
            shown.append(ShadowToast.getTextOfLatestToast()).append(' ');
        }
        player.rewind();
        shown.append(ShadowToast.getTextOfLatestToast()).append(' ');
        player.rewind();
        shown.append(ShadowToast.getTextOfLatestToast()).append(' ');
        player.fastForward();
        shown.append(ShadowToast.getTextOfLatestToast());
        // Forward steps double from x2 to x32 and the sixth wraps to x2; a rewind during fast
        // forward starts backward at x2 and doubles, and switching back to forward restarts at x2.
        assertEquals("FF x2 FF x4 FF x8 FF x16 FF x32 FF x2 FB x2 FB x4 FF x2", shown.toString());
        player.playPause();
        assertEquals(MvPlayer.STATE_PLAYING, player.getPlaybackState());

        // From pause, trick play resumes playback first.
        player.pause();
        player.fastForward();
        // From pause, fast forward is expected to put the player in STATE_SEEKING and show FF x2.
        assertEquals(MvPlayer.STATE_SEEKING, player.getPlaybackState());
        assertEquals("FF x2", ShadowToast.getTextOfLatestToast());
        player.playPause();

        // The engine keeps playing forward: two polls later the rewind gives way to play.
        Host.run(2500);
        player.rewind();
        // MediaPlayerExt.fastBackward only records the request and plays on at normal speed, which
        // is why the rewind flag is expected to clear within 2500 ms.
        assertTrue(player.getFBFlag());
        Host.run(2500);
        assertFalse(player.getFBFlag());
        assertEquals(MvPlayer.STATE_PLAYING, player.getPlaybackState());
    }

    /** An engine that takes speeds up to x4 and refuses faster ones. */
    @Implements(MediaPlayer.class)
    public static class UpToX4 extends Movie.Engine {
        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            // Refusing speeds above 4 lets the test show that a rejected x8 request ends in the
            // "unsupported speed" toast instead of an exception.
            if (params.getSpeed() > 4) {
                throw new IllegalArgumentException("speed " + params.getSpeed());
            }
        }
    }

    @Test
    @Config(shadows = UpToX4.class)
    public void nextFileGetsItsOwnTextTrackAndNoRefusedSpeed() throws Exception {
        Movie.folder(storage.getRoot());
        // Timed text is switched on for this test only and switched back in the finally block, so
        // a failing assertion does not leave it on.
        SystemControlManager.getInstance().setProperty("vendor.sys.timedtext.disable", "false");
        try {
            // Movie.Engine counts are static: a.wav reports 2 audio and 1 text track and expects
            // selection 1; the counts change before next, so b.wav reports 3 and 2 and must get 2,
            // not the choice kept from a.wav.
            Movie.Engine.audioTracks = 2;
            Movie.Engine.timedText = 1;
            MyMediaPlayer player = Movie.player(Movie.open("a.wav"));
            assertEquals(1, Movie.Engine.selected);
            player.setPlaybackParameters(new PlaybackParams().setSpeed(8f));
            assertEquals("unsupported speed", ShadowToast.getTextOfLatestToast());

            Movie.Engine.audioTracks = 3;
            Movie.Engine.timedText = 2;
            Movie.tap(R.id.exo_next);
            assertEquals("b.wav", Movie.current());
            assertEquals(MvPlayer.STATE_PLAYING, player.getPlaybackState());
            assertEquals(2, Movie.Engine.selected);
        } finally {
            SystemControlManager.getInstance().setProperty("vendor.sys.timedtext.disable", "true");
        }
    }
}
