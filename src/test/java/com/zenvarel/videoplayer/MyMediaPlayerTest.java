package com.zenvarel.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvarel.Host;
import com.zenvarel.combineplayer.MvPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyMediaPlayerTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void trickPlayStepsWrapSwitchDirectionAndEnd() throws Exception {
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
        assertEquals("FF x2 FF x4 FF x8 FF x16 FF x32 FF x2 FB x2 FB x4 FF x2", shown.toString());
        player.playPause();
        assertEquals(MvPlayer.STATE_PLAYING, player.getPlaybackState());

        // From pause, trick play resumes playback first.
        player.pause();
        player.fastForward();
        assertEquals(MvPlayer.STATE_SEEKING, player.getPlaybackState());
        assertEquals("FF x2", ShadowToast.getTextOfLatestToast());
        player.playPause();

        // The engine keeps playing forward: two polls later the rewind gives way to play.
        Host.run(2500);
        player.rewind();
        assertTrue(player.getFBFlag());
        Host.run(2500);
        assertFalse(player.getFBFlag());
        assertEquals(MvPlayer.STATE_PLAYING, player.getPlaybackState());
    }
}
