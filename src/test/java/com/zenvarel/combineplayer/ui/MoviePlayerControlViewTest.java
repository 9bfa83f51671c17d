/*
 * Tests MoviePlayer's on-screen controller, with the player engine shadowed by Movie.Engine, on a
 * landscape television configuration. open() plays c.mp4 afresh before each test and
 * closeActivities() closes the activities after it. The tests cover the auto-hide timeout, play,
 * pause and seek, the remote trick-play and next keys, and the audio and subtitle track dialogs.
 */
package com.zenvarel.combineplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.zenvarel.Host;
import com.zenvarel.combineplayer.MvOption;
import com.zenvarel.combineplayer.MvPlayer;
import com.zenvarel.combineplayer.SystemSubtitleUtils;
import com.zenvarel.combineplayer.Utils;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.Movie;
import com.zenvarel.videoplayer.MoviePlayer;
import com.zenvarel.videoplayer.MyMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** MoviePlayer's controller on c.mp4 (a 60 s WAV file with the subtitle file c.srt beside it). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Movie.Engine.class, qualifiers = "w960dp-h540dp-land-television")
public class MoviePlayerControlViewTest {
    /**
     * Fresh storage for each test; open() puts its files in the folder that Movie.folder derives
     * from it.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    MoviePlayer mp;
    MyMediaPlayer player;
    MoviePlayerControlView controller;

    @After
    public void closeActivities() {
        Host.tearDown();
    }

    @Before
    public void open() throws Exception {
        File dir = Movie.folder(storage.getRoot());
        Host.wav(new File(dir, "c.mp4"), 60000);
        new File(dir, "c.srt").createNewFile();
        // Two audio tracks give the audio dialog the "Audio 2" row that
        // trackChoicesReachMoviePlayer picks.
        Movie.Engine.audioTracks = 2;
        mp = Movie.open("c.mp4");
        player = Movie.player(mp);
        controller = Movie.controller(mp);
    }

    @Test
    public void showsOnKeyOrTouchAndHidesAfterItsTimeout() {
        // The position and duration labels start at 00:00 and 01:00 for the 60 s file.
        assertTrue(Host.texts().containsAll(Arrays.asList("00:00", "01:00")));
        Host.run(5000);
        assertFalse(controller.isVisible());
        long now = SystemClock.uptimeMillis();
        // A touch-up anywhere on the root view brings the controller back, and the position now
        // reads 00:05 after the 5 s that hid it.
        mp.findViewById(R.id.root).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 9, 9, 0));
        assertTrue(controller.isVisible());
        assertTrue(Host.texts().containsAll(Arrays.asList("00:05", "01:00")));
        Host.run(5000);
        assertFalse(controller.isVisible());
        // A DPAD_CENTER key also shows it.
        Movie.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(controller.isVisible());
    }

    @Test
    public void playPauseAndSeekBarDriveThePlayer() {
        Movie.tap(R.id.exo_play_pause);
        assertEquals(MvPlayer.STATE_PAUSED, player.getPlaybackState());
        int paused = player.getCurrentPosition();
        // A second of clock time must not move a paused position.
        Host.run(1000);
        assertEquals(paused, player.getCurrentPosition());
        Movie.tap(R.id.exo_play_pause);
        assertEquals(MvPlayer.STATE_PLAYING, player.getPlaybackState());

        SeekBar bar = mp.findViewById(R.id.exo_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Progress is in milliseconds: 30000 lands at 30 s, and after 1.1 s of playing the label
        // reads 00:31.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(30000);
        drag.onStopTrackingTouch(bar);
        Host.run(1100);
        assertEquals(MvPlayer.STATE_PLAYING, player.getPlaybackState());
        assertTrue("" + player.getCurrentPosition(), player.getCurrentPosition() >= 30000
                && player.getCurrentPosition() < 32000);
        assertTrue(Host.texts().contains("00:31"));
    }

    @Test
    public void remoteKeysStepTrickPlayAndChangeTheFile() {
        Movie.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Each fast-forward press doubles the speed shown in the toast; at x4 the player is in the
        // seeking state until PLAY resumes normal play.
        assertEquals("FF x2", ShadowToast.getTextOfLatestToast());
        Movie.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals("FF x4", ShadowToast.getTextOfLatestToast());
        assertEquals(MvPlayer.STATE_SEEKING, player.getPlaybackState());
        Movie.key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(MvPlayer.STATE_PLAYING, player.getPlaybackState());

        Movie.key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("FB x2", ShadowToast.getTextOfLatestToast());
        Movie.key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("FB x4", ShadowToast.getTextOfLatestToast());
        assertEquals(0, controller.getShowTimeoutMs());

        Movie.key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("a.wav", Movie.current());
    }

    @Test
    public void trackChoicesReachMoviePlayer() {
        Movie.tap(R.id.exo_audio_track);
        choose("Audio 2");
        // "Audio 2" is zero-based track 1, both in MvOption and in the engine's selection.
        assertEquals(1, new MvOption(mp).getAudioTrack());
        assertEquals(1, Movie.Engine.selected);

        Movie.tap(R.id.exo_subtitle);
        choose("Off");
        // "Off" maps to SETTINGS_SUBTITLE_OFF, and "Subtitle 1" maps to id 0.
        assertEquals(Utils.SETTINGS_SUBTITLE_OFF, SystemSubtitleUtils.getSubtitleCurrentId());
        Movie.tap(R.id.exo_subtitle);
        choose("Subtitle 1");
        assertEquals(0, SystemSubtitleUtils.getSubtitleCurrentId());
    }

    /**
     * Clicks the row of the latest dialog whose item equals the label, then runs 100 ms so the
     * choice takes effect. If no row matches, it fails with an error naming the label.
     */
    private static void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (item.equals(dialog.getListView().getItemAtPosition(i))) {
                dialog.getListView().performItemClick(null, i, i);
                Host.run(100);
                return;
            }
        }
        throw new AssertionError(item);
    }
}
