/*
 * Drives the teletext page dialog. The arrows wrap between 100 and 899, OK accepts only numbers in
 * that range and passes them to the subtitle manager as a magazine and a page, and Home jumps to
 * page 100.
 */
package com.zenvarel.combineplayer;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MenuTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class TTPageUtilsTest extends MenuTestBase {
    private Dialog page;

    private String step(int button) {
        tap(page, button);
        return text(page, R.id.tt_page_no);
    }

    @Test
    public void pageNumbersWrapAndStayInRange() throws Exception {
        open("news.ts", video(480, 480));
        click(R.id.ttPageBtn);
        page = dialog();
        // The page starts at 888, so one step back gives 887.
        assertEquals("887", step(R.id.tt_last_page));
        ((EditText) page.findViewById(R.id.tt_page_no)).setText("899");
        tap(page, R.id.tt_button_ok);
        // Next from 899 wraps to 100, and back from 100 wraps to 899.
        assertEquals("100", step(R.id.tt_next_page));
        assertEquals("899", step(R.id.tt_last_page));
        Object subtitles = get(player, "mSubtitleManager");
        ((EditText) page.findViewById(R.id.tt_page_no)).setText("888");
        tap(page, R.id.tt_button_ok);
        // Page 888 reaches the manager as magazine 0 and page 0x88; page 100 further down gives
        // magazine 1 and page 0x00.
        assertEquals(Arrays.asList(0, 0x88), Arrays.asList(get(subtitles, "mTtMagazine"), get(subtitles, "mTtPage")));

        for (String wrong : new String[] {"950", "99", "abc"}) {
            ShadowToast.reset();
            ((EditText) page.findViewById(R.id.tt_page_no)).setText(wrong);
            // Each refused number is replaced by 888 in the field and leaves the stored page as it
            // was.
            assertEquals("888", step(R.id.tt_button_ok));
            assertEquals("Page number must be 100 to 899", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0x88, get(subtitles, "mTtPage"));
        assertEquals("100", step(R.id.go_home));
        assertEquals(Arrays.asList(1, 0x00), Arrays.asList(get(subtitles, "mTtMagazine"), get(subtitles, "mTtPage")));
        assertEquals("101", step(R.id.tt_next_page));
        tap(page, R.id.tt_button_canncel);
        click(R.id.ttPageBtn);
        // Reopening after Cancel still shows 101, so the stepped page is not rolled back.
        assertEquals("101", text(dialog(), R.id.tt_page_no));
    }
}
