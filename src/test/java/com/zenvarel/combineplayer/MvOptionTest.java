/*
 * Checks the vendor.repeatmode.off property: at 1, running past the end of a.wav leaves the
 * playlist on that file with the engine back at IDLE; at 0, the playlist moves on to the next
 * file, b.wav.
 */
package com.zenvarel.combineplayer;

import static org.junit.Assert.assertEquals;

import com.zenvarel.Host;
import com.zenvarel.videoplayer.MenuTestBase;
import com.zenvarel.videoplayer.PlayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

public class MvOptionTest extends MenuTestBase {
    @Test
    public void repeatModeOffPropertyStopsAtTheEndOfTheFile() throws Exception {
        Host.wav(new File(storage.getRoot(), "Movies/b.wav"), 5000);
        system.setProperty("vendor.repeatmode.off", "1");
        File a = open("a.wav");
        // Six seconds of clock time run past the end of the file.
        Host.run(6000);
        assertEquals(a.getPath(), PlayList.getinstance().getcur());
        assertEquals(ShadowMediaPlayer.State.IDLE, engine.getState());

        system.setProperty("vendor.repeatmode.off", "0");
        open("a.wav");
        Host.run(6000);
        assertEquals(new File(storage.getRoot(), "Movies/b.wav").getPath(), PlayList.getinstance().getcur());
    }
}
