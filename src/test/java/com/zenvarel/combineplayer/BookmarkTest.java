/*
 * Tests Bookmark's per-file resume positions, kept in ten filenameN slots of the "bookmarkSp"
 * preferences, and its resume dialog with a counting-down cancel button. Each test builds its own
 * activity and Bookmark from the field initialisers.
 */
package com.zenvarel.combineplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
    private final Activity activity = Robolectric.setupActivity(AppCompatActivity.class);
    private final Bookmark bookmark = new Bookmark(activity);
    private final SharedPreferences sp = activity.getSharedPreferences("bookmarkSp", 0);

    @Test
    public void slotsAreReusedAndTheOldestGoesWhenAllTenAreTaken() {
        assertEquals(0, bookmark.get("/m/0.wav"));
        for (int i = 0; i < 10; i++) {
            bookmark.set("/m/" + i + ".wav", 1000 + i);
        }
        // Setting a path that is already stored updates it in its own slot: filename3 keeps
        // /m/3.wav and filename9 keeps the tenth path.
        bookmark.set("/m/3.wav", 5);
        assertEquals(5, bookmark.get("/m/3.wav"));
        assertEquals("/m/3.wav", sp.getString("filename3", ""));
        assertEquals("/m/9.wav", sp.getString("filename9", ""));

        // With all ten slots taken, a new path drops slot 0 and shifts the rest down one, so
        // /m/1.wav moves to filename0, the new path lands in filename9 and /m/0.wav reads back as
        // 0.
        bookmark.set("/m/new.wav", 7);
        assertEquals(0, bookmark.get("/m/0.wav"));
        assertEquals(1001, bookmark.get("/m/1.wav"));
        assertEquals("/m/1.wav", sp.getString("filename0", ""));
        assertEquals("/m/new.wav", sp.getString("filename9", ""));
        assertEquals(7, bookmark.get("/m/new.wav"));
    }

    @Test
    public void resumeDialogOnlyForAStoredPositionAndStoppingUnderItForgetsIt() {
        assertFalse(bookmark.showConfirmDialog("/m/a.wav", activity, null));
        assertNull(bookmark.getConfirmDialog());

        bookmark.set("/m/a.wav", 1500);
        assertTrue(bookmark.showConfirmDialog("/m/a.wav", activity, null));
        // The negative button declines the resume, which leaves the pending position at 0 but
        // keeps the stored 1500 for later.
        bookmark.getConfirmDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, bookmark.getBmPos());
        assertEquals(1500, bookmark.get("/m/a.wav"));

        assertTrue(bookmark.showConfirmDialog("/m/a.wav", activity, null));
        // Stopping while the dialog is still up closes it and clears the bookmark instead of
        // storing 2500; the next stop, with no dialog up, stores the position.
        bookmark.storeBookmarkWhenStop("/m/a.wav", 2500);
        assertFalse(bookmark.getConfirmDialog().isShowing());
        assertEquals(0, bookmark.get("/m/a.wav"));
        bookmark.storeBookmarkWhenStop("/m/a.wav", 2500);
        assertEquals(2500, bookmark.get("/m/a.wav"));
    }

    @Test
    public void aResumeDialogAfterOneLeftByBackCountsDownFromTheStart() throws Exception {
        bookmark.set("/m/a.wav", 1500);
        assertTrue(bookmark.showConfirmDialog("/m/a.wav", activity, null));
        // Polls at most 50 times, 100 ms apart, until the label leaves its starting count of 8,
        // idling the main looper each time so posted updates run.
        for (int i = 0; i < 50 && cancelLabel().endsWith("( 8 )"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Cancel ( 7 )", cancelLabel());
        // Cancelling as Back does ends this dialog, and the next one must restart its count at 8
        // rather than continue from 7.
        bookmark.getConfirmDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(bookmark.showConfirmDialog("/m/a.wav", activity, null));
        assertEquals("Cancel ( 8 )", cancelLabel());
        bookmark.getConfirmDialog().dismiss();
    }

    private String cancelLabel() {
        return bookmark.getConfirmDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString();
    }
}
