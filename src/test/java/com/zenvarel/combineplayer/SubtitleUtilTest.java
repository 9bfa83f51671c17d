/*
 * Steps through the subtitle settings dialog for a video with clip.srt beside it. The test checks
 * how font size, colour and vertical position wrap at their ends, that Cancel discards the
 * changes, and that OK hands them to the player's subtitle manager and keeps them for the next
 * opening.
 */
package com.zenvarel.combineplayer;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MenuTestBase;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class SubtitleUtilTest extends MenuTestBase {
    private Dialog settings;

    /**
     * Taps the button the given number of times, then returns the text now shown in the given
     * view.
     */
    private String step(int button, int times, int shown) {
        for (int i = 0; i < times; i++) {
            tap(settings, button);
        }
        return text(settings, shown);
    }

    @Test
    public void settingsStepAroundAndReachTheSubtitleEngineOnOk() throws Exception {
        new File(storage.getRoot(), "Movies").mkdirs();
        new File(storage.getRoot(), "Movies/clip.srt").createNewFile();
        open("clip.mkv", video(480, 480));
        click(R.id.subtitle_setting_button);
        settings = dialog();
        assertEquals(View.GONE, settings.findViewById(R.id.sub_bg_color).getVisibility());
        // Font size starts at 20 and moves in steps of 2: five steps right reach 30, one more
        // wraps to 12, and one step left wraps back to 30.
        assertEquals("30", step(R.id.font_r, 5, R.id.sub_font111));
        assertEquals("12", step(R.id.font_r, 1, R.id.sub_font111));
        assertEquals("30", step(R.id.font_l, 1, R.id.sub_font111));
        assertEquals("White", text(settings, R.id.sub_color111));
        assertEquals("Transparent", step(R.id.color_l, 1, R.id.sub_color111));
        assertEquals("White", step(R.id.color_r, 1, R.id.sub_color111));
        assertEquals("Yellow", step(R.id.color_r, 2, R.id.sub_color111));
        // Position starts at 0 and wraps both ways between 0 and 15.
        assertEquals("15", step(R.id.position_v_l, 1, R.id.sub_position_v111));
        assertEquals("0", step(R.id.position_v_r, 1, R.id.sub_position_v111));
        step(R.id.position_v_r, 2, R.id.sub_position_v111);
        tap(settings, R.id.button_canncel);

        click(R.id.subtitle_setting_button);
        settings = dialog();
        assertEquals(Arrays.asList("20", "White", "0"), Arrays.asList(text(settings, R.id.sub_font111),
                text(settings, R.id.sub_color111), text(settings, R.id.sub_position_v111)));
        // Four steps left from 20 give 12.
        step(R.id.font_l, 4, R.id.sub_font111);
        step(R.id.color_r, 2, R.id.sub_color111);
        step(R.id.position_v_r, 2, R.id.sub_position_v111);
        tap(settings, R.id.button_ok);
        // a 480x480 picture fills 320x320 of the 320x470 screen, 75 px above its bottom
        Object subtitles = get(player, "mSubtitleManager");
        // Position 2 is 2/20 of the 320 px picture height, 32 px, plus the 75 px offset of the
        // picture, giving 107.
        assertEquals(Arrays.asList(12, Color.YELLOW, 320 * 2 / 20 + 75), Arrays.asList(get(subtitles, "mTextSize"),
                get(subtitles, "mTextColor"), get(subtitles, "mPosHeight")));
        click(R.id.subtitle_setting_button);
        assertEquals(Arrays.asList("12", "Yellow", "2"), Arrays.asList(text(dialog(), R.id.sub_font111),
                text(dialog(), R.id.sub_color111), text(dialog(), R.id.sub_position_v111)));
    }
}
