/*
 * Drives the sliders of the audio options menu through MenuTestBase. Row 1 edits the audio delay
 * and row 2 the DTS DRC scale, and each is checked both when read from its property and when
 * written back.
 */
package com.zenvarel.combineplayer;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.SeekBar;

import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MenuTestBase;

import org.junit.Test;

public class DtsDrcUtilsTest extends MenuTestBase {
    private Dialog slider(int row) {
        click(R.id.audio_option_button);
        pick(row);
        return dialog();
    }

    private static String at(Dialog dialog) {
        return ((SeekBar) dialog.findViewById(R.id.seekbar)).getProgress() + text(dialog, R.id.tip);
    }

    @Test
    public void slidersMapTheirPropertiesBothWays() throws Exception {
        open("a.wav");
        // Each pair is a property value and the expected progress followed by the tip: progress 0
        // stands for -200 ms and 40 for 200 ms, so -195000 µs still shows progress 0, while
        // 300000, beyond that range, and the unparsable abc leave the slider at 20.
        String[][] offsets = {{"-195000", "0 -195ms"}, {"-200000", "0 -200ms"}, {"200000", "40 200ms"},
                {"300000", "20 300ms"}, {"abc", "20 0ms"}};
        for (String[] offset : offsets) {
            system.setProperty("persist.vendor.sys.media.amnuplayer.audio.delayus", offset[0]);
            assertEquals(offset[0], offset[1], at(slider(1)));
        }
        Dialog offset = slider(1);
        ((SeekBar) offset.findViewById(R.id.seekbar)).setProgress(0);
        assertEquals("-200000", system.getProperty("vendor.media.amnuplayer.audio.delayus"));
        ((SeekBar) offset.findViewById(R.id.seekbar)).setProgress(40);
        assertEquals("200000", system.getProperty("persist.vendor.sys.media.amnuplayer.audio.delayus"));

        system.setProperty("persist.vendor.sys.dtsdrcscale", "100");
        Dialog drc = slider(2);
        assertEquals("100 100 / 100 ", at(drc));
        ((SeekBar) drc.findViewById(R.id.seekbar)).setProgress(99);
        // Progress 99 reaches the dts_dec_control node as 0x63, its value in hex.
        assertEquals("0x63", new String(java.nio.file.Files.readAllBytes(
                new java.io.File(sysfs, "sys/class/audiodsp/dts_dec_control").toPath())));
    }
}
