/*
 * Plays real WAV files from a temporary folder through the movie player activity under
 * Robolectric, with Movie.Engine shadowing MediaPlayer on a landscape television screen.
 * Movie.folder fills the folder with a.wav of 3000 ms and b.wav of 2000 ms, as the duration checks
 * show. Movie.open starts the player on one of them, and Host.run advances time so that playback,
 * ends of files and posted work happen. Each test then checks playback state, current file,
 * position or on-screen texts and toasts, and Host.tearDown closes the activities after every
 * test.
 */
package com.zenvarel.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.zenvarel.Host;
import com.zenvarel.combineplayer.MvOption;
import com.zenvarel.combineplayer.MvPlayer;
import com.zenvarel.exoplayer2.demo.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Movie.Engine.class, qualifiers = "w960dp-h540dp-land-television")
public class MoviePlayerTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @After
    public void closeActivities() {
        Host.tearDown();
    }

    @Test
    public void playsFileFromLocalTabToItsEndThenListRepeatGoesOn() throws Exception {
        Movie.folder(storage.getRoot());
        MoviePlayer mp = Movie.open("a.wav");
        MyMediaPlayer player = Movie.player(mp);
        assertEquals(MvPlayer.STATE_PLAYING, player.getPlaybackState());
        assertEquals(3000, player.getDuration());
        assertTrue(Host.texts().contains("00:03"));
        // mMediaInfo keeps the duration in whole seconds, so 3000 ms reads as 3; the file has one
        // audio track with one channel.
        assertEquals(3, mp.mMediaInfo.getDuration());
        assertEquals(1, mp.mMediaInfo.getAudioTotalNum());
        assertEquals(1, mp.mMediaInfo.getChannel(0));

        Movie.tap(R.id.InfoBtn);
        List<String> info = Host.texts();
        assertTrue(info.toString(), info.containsAll(Arrays.asList("Name\t: a.wav", "Format\t: WAV",
                "Size\t: 48.04 kB", "Duration\t: 00:00:03")));
        ShadowDialog.getLatestDialog().dismiss();

        // After 2000 ms a.wav is still current; 1200 ms more passes its 3000 ms end, and the
        // default repeat mode moves on to b.wav, whose 2000 ms duration proves the new file was
        // loaded.
        Host.run(2000);
        assertEquals("a.wav", Movie.current());
        assertTrue(player.getCurrentPosition() >= 2000);
        Host.run(1200);
        assertEquals("b.wav", Movie.current());
        assertEquals(MvPlayer.STATE_PLAYING, player.getPlaybackState());
        assertEquals(2000, player.getDuration());
    }

    @Test
    public void nextAndPreviousPassOverTheFolder() throws Exception {
        Movie.folder(storage.getRoot());
        Movie.open("b.wav");
        // With only two files in the folder, next from b.wav lands on a.wav and previous comes
        // back to b.wav.
        Movie.tap(R.id.exo_next);
        assertEquals("a.wav", Movie.current());
        assertEquals(MvPlayer.STATE_PLAYING, Movie.player(Host.top()).getPlaybackState());
        Movie.tap(R.id.exo_prev);
        assertEquals("b.wav", Movie.current());
        // Leaving b.wav mid-way by next stored its position, so it is offered again.
        assertTrue(Host.texts().contains("Resume playback from where you stopped?"));
    }

    @Test
    public void repeatToggleDecidesWhatHappensAtTheEnd() throws Exception {
        Movie.folder(storage.getRoot());
        MoviePlayer mp = Movie.open("a.wav");
        MyMediaPlayer player = Movie.player(mp);
        // One tap from the default sets REPEATNONE, so at the end of a.wav the player goes idle on
        // the same file and shows the controller.
        Movie.tap(R.id.exo_repeat_toggle);
        assertEquals(MvOption.REPEATNONE, new MvOption(mp).getRepeatMode());
        assertTrue(Host.texts().contains("Repeat off"));
        Host.run(3000);
        assertEquals(MvPlayer.STATE_IDLE, player.getPlaybackState());
        assertEquals("a.wav", Movie.current());
        assertTrue(Movie.controller(mp).isVisible());

        Movie.tap(R.id.exo_repeat_toggle);
        // A second tap sets REPEATONE: after 3200 ms a.wav has ended and started over, so the
        // position is back under 1000 ms.
        assertEquals(MvOption.REPEATONE, new MvOption(mp).getRepeatMode());
        Movie.tap(R.id.exo_play_pause);
        Host.run(3200);
        assertEquals("a.wav", Movie.current());
        assertEquals(MvPlayer.STATE_PLAYING, player.getPlaybackState());
        assertTrue(player.getCurrentPosition() < 1000);
    }

    @Test
    public void resumeDialogCountsDownAndResumesWhenConfirmed() throws Exception {
        Movie.folder(storage.getRoot());
        Movie.open("a.wav");
        Host.run(1000);
        // Back after 1000 ms of play stores a position, so clicking a.wav again raises the resume
        // dialog while the new player waits idle.
        Movie.key(KeyEvent.KEYCODE_BACK);
        Movie.click("a.wav");
        MyMediaPlayer player = Movie.player(Host.top());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String before = dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString();
        // The negative button shows a single-digit countdown, so a plain string comparison orders
        // two labels by their number.
        assertTrue(before, before.matches("Cancel \\( [0-8] \\)"));
        // Bookmark ticks on a java.util.Timer, which counts wall-clock time.
        Thread.sleep(1100);
        Host.run(50);
        String after = dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString();
        assertTrue(before + " " + after, after.compareTo(before) < 0);
        assertEquals(MvPlayer.STATE_IDLE, player.getPlaybackState());
        // Cancel starts from the beginning, 500 ms later the position is under 700; on the second
        // reopen the positive button resumes at the stored place, within 600 ms after 200 ms of
        // play.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(500);
        assertTrue("" + player.getCurrentPosition(), player.getCurrentPosition() < 700);

        Host.run(1000);
        int left = player.getCurrentPosition();
        Movie.key(KeyEvent.KEYCODE_BACK);
        Movie.click("a.wav");
        player = Movie.player(Host.top());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(200);
        assertEquals(MvPlayer.STATE_PLAYING, player.getPlaybackState());
        assertTrue(left + " " + player.getCurrentPosition(), player.getCurrentPosition() >= left
                && player.getCurrentPosition() < left + 600);
    }

    @Test
    public void viewIntentPlaysTheFileWithItsFolderAsPlaylist() throws Exception {
        File dir = Movie.folder(storage.getRoot());
        Uri uri = Uri.fromFile(new File(dir, "b.wav"));
        Host.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/x-wav"));
        assertTrue(Host.top() instanceof MoviePlayer);
        // The playlist is read from PlayList's private mList as a set, because the test does not
        // fix the order of the folder's files.
        List<String> list = Movie.get(PlayList.getinstance(), "mList");
        assertEquals(new HashSet<>(Arrays.asList(dir + "/a.wav", dir + "/b.wav")), new HashSet<>(list));
        assertEquals("b.wav", Movie.current());
        assertEquals(2000, Movie.player(Host.top()).getDuration());
        assertEquals(MvPlayer.STATE_PLAYING, Movie.player(Host.top()).getPlaybackState());
    }

    @Test
    public void fileTheEngineCannotOpenGivesTheErrorToast() throws Exception {
        File dir = Movie.folder(storage.getRoot());
        // bad.mp4 holds plain text, so the engine fails to open it, and the toast must carry the
        // file name, the error text and the code -1010.
        Files.write(new File(dir, "bad.mp4").toPath(), "not a movie".getBytes());
        MoviePlayer mp = Movie.open("bad.mp4");
        assertTrue(Host.texts().toString(), Host.texts().contains(
                "toast: Status Error:bad.mp4: unknown error, unsupported format (-1010)"));
        assertEquals(MvPlayer.STATE_ERROR, Movie.player(mp).getPlaybackState());
    }

    @Test
    public void seekWhilePausedStaysPausedAtTheNewPlace() throws Exception {
        Movie.folder(storage.getRoot());
        MoviePlayer mp = Movie.open("a.wav");
        MyMediaPlayer player = Movie.player(mp);
        Movie.tap(R.id.exo_play_pause);
        assertEquals(MvPlayer.STATE_PAUSED, player.getPlaybackState());
        SeekBar bar = mp.findViewById(R.id.exo_progress);
        // A D-pad step on the progress bar seeks at once.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Host.run(500);
        int at = player.getCurrentPosition();
        // After 500 ms the position must equal the bar's new progress, and it must not move during
        // another 1000 ms while paused.
        assertEquals(bar.getProgress(), at);
        Host.run(1000);
        assertEquals(MvPlayer.STATE_PAUSED, player.getPlaybackState());
        assertEquals(at, player.getCurrentPosition());
    }

    @Test
    public void audioTrackKeyWithoutItsSettingsScreenKeepsPlaying() throws Exception {
        Movie.folder(storage.getRoot());
        MoviePlayer mp = Movie.open("a.wav");
        // checkActivities(true) makes Robolectric throw when an activity is started that nothing
        // resolves, so the key's failed launch must be caught: the player stays on top and keeps
        // playing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Movie.key(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK);
        assertSame(mp, Host.top());
        assertEquals(MvPlayer.STATE_PLAYING, Movie.player(mp).getPlaybackState());
    }

    @Test
    public void ejectIsStillHandledAfterTheScreenWasInTheBackground() throws Exception {
        Movie.folder(storage.getRoot());
        MoviePlayer mp = Movie.open("a.wav");
        // The launcher's screen covers the player (onStop), then closes (onResume).
        Host.launch(null);
        Host.top().finish();
        Host.run(500);
        assertSame(mp, Host.top());
        // The eject broadcast for the storage root must still reach the player after it was
        // stopped and resumed, finish it and leave another screen on top.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(storage.getRoot())));
        Host.run(100);
        assertTrue(mp.isFinishing());
        assertFalse(Host.top() instanceof MoviePlayer);
    }
}
