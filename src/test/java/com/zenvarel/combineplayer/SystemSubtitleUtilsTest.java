/*
 * Checks that the subtitle menus follow the timed-text properties, and that a subtitle view takes
 * its text colour from the stored subtitle setting.
 */
package com.zenvarel.combineplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvarel.app.SubtitleManager;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MenuTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class SystemSubtitleUtilsTest extends MenuTestBase {
    @Test
    public void withoutTheSubtitleEngineTheSubtitleMenusStayOut() throws Exception {
        new File(storage.getRoot(), "Movies").mkdirs();
        new File(storage.getRoot(), "Movies/a.srt").createNewFile();
        new File(storage.getRoot(), "Movies/b.srt").createNewFile();
        system.setProperty("vendor.sys.timedtext.disable", "false");
        open("a.mkv", video(480, 480));
        // With vendor.sys.timedtext.disable at false, the subtitle settings button stays disabled.
        assertFalse(enabled(R.id.subtitle_setting_button));

        system.setProperty("vendor.sys.timedtext.disable", "true");
        system.setProperty("vendor.media.app_nosubtitle", "1");
        // With timed text disabled and app_nosubtitle set, the settings button stays disabled, the
        // track dialog offers a Video tab and nothing else, and page 123 is accepted in the
        // teletext dialog without a toast.
        open("b.mkv", video(480, 480));
        assertFalse(enabled(R.id.subtitle_setting_button));
        click(R.id.select_tracks_button);
        assertEquals(Arrays.asList("Video"), tabs(0));
        tap(dialog(), R.id.track_selection_dialog_cancel_button);
        click(R.id.ttPageBtn);
        ((EditText) dialog().findViewById(R.id.tt_page_no)).setText("123");
        tap(dialog(), R.id.tt_button_ok);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timedTextOnAViewTakesTheChosenColour() {
        Context app = RuntimeEnvironment.getApplication();
        // The set is read from the shared SubtitleUtil instance, changed and written back, so
        // setSubtitleView sees colour index 2, which comes out as Color.YELLOW.
        SubtitleUtil.SubtitleSet set = SubtitleUtil.getInstance(app).getCurrentSubtitleSet();
        set.color = 2;
        SubtitleUtil.getInstance(app).restoreSubtitleSetting(set);
        system.setProperty("vendor.sys.timedtext.disable", "false");
        TextView view = new TextView(app);
        SystemSubtitleUtils.setSubtitleView(app, new SubtitleManager(app), view, 1080, 0);
        assertEquals(Color.YELLOW, view.getCurrentTextColor());
    }
}
