/*
 * Tests two dialogs: the picture choice list that appears when graphic blending is on, and the
 * go-to-time dialog, which seeks within the file's duration and refuses a later time with a toast.
 */
package com.zenvarel.combineplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.zenvarel.Host;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MenuTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

public class UtilsTest extends MenuTestBase {
    /**
     * Opens the go-to-time dialog, fills in hour, minute and second, and presses OK. It returns
     * the dialog so that callers can check whether it closed.
     */
    private Dialog jump(String hour, String minute, String second) {
        click(R.id.ToTime);
        Dialog time = dialog();
        ((EditText) time.findViewById(R.id.hourinput)).setText(hour);
        ((EditText) time.findViewById(R.id.minuteinput)).setText(minute);
        ((EditText) time.findViewById(R.id.secondinput)).setText(second);
        tap(time, R.id.ok);
        return time;
    }

    @Test
    public void eachPictureChoiceShowsItsOwnPicture() throws Exception {
        system.setProperty("vendor.sys.graphicBlend.enable", "true");
        open("a.mkv", video(480, 480));
        // Choosing the first row must show the hdmi_tx01 drawable in HdmiPic1 once 100 ms have
        // run.
        shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(0);
        Host.run(100);
        ImageView picture = player.findViewById(R.id.HdmiPic1);
        assertEquals(R.drawable.hdmi_tx01, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void timeDialogSeeksInsideTheFileAndRefusesBeyondIt() throws Exception {
        ShadowSystemProperties.override("ro.devicesummary", "IPTV box");
        open("a.wav");
        click(R.id.ToTime);
        assertEquals("Total time: 00:00:05", text(dialog(), R.id.duration));
        tap(dialog(), R.id.cancel);

        // Empty hour and minute count as zero, so this seeks to 3 s and closes the dialog; the
        // position check allows a 500 ms window because playback keeps running.
        assertFalse(jump("", "", "3").isShowing());
        assertTrue(engine.getCurrentPositionRaw() >= 3000 && engine.getCurrentPositionRaw() < 3500);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Exactly 5 s, the full duration, is still accepted.
        jump("", "", "5");
        assertNull(ShadowToast.getTextOfLatestToast());
        for (String[] beyond : new String[][] {{"", "", "6"}, {"", "1", ""}}) {
            ShadowToast.reset();
            Host.run(0);
            // The position is taken just before the refused jump, so a gap under 500 ms means no
            // seek happened for either 6 s or 1 min.
            int position = engine.getCurrentPositionRaw();
            jump(beyond[0], beyond[1], beyond[2]);
            assertEquals("Time is beyond the end of the video", ShadowToast.getTextOfLatestToast());
            assertTrue(engine.getCurrentPositionRaw() - position < 500);
        }
    }
}
