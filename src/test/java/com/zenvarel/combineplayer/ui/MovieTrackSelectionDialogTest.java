/*
 * Checks two paths through the track selection dialog. Choosing None on its text tab and pressing
 * OK leaves the dialog reporting text as disabled but audio as enabled. Recreating the player
 * while the dialog is open leaves no fragment behind, yet the button still opens a working dialog
 * afterwards.
 */
package com.zenvarel.combineplayer.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.zenvarel.Host;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MenuTestBase;
import com.zenvarel.videoplayer.MoviePlayer;

import org.junit.Test;

import java.io.File;

public class MovieTrackSelectionDialogTest extends MenuTestBase {
    @Test
    public void noneOnTheTextTabIsReportedForTextAfterOk() throws Exception {
        // An .srt beside the clip gives it a subtitle source, so the text tab at index 2 has rows
        // to choose from besides None.
        new File(storage.getRoot(), "Movies").mkdirs();
        new File(storage.getRoot(), "Movies/clip.srt").createNewFile();
        open("clip.mkv", video(480, 480), audio("audio/mp4a-latm", 2, "en"));
        click(R.id.select_tracks_button);
        // The instance is kept before OK because getIsDisabled is asked of it after the dialog has
        // closed.
        MovieTrackSelectionDialog dialog = (MovieTrackSelectionDialog) player.getSupportFragmentManager().getFragments().get(0);
        tabs(2);
        tracks("None");
        tap(dialog(), R.id.track_selection_dialog_ok_button);
        assertTrue(dialog.getIsDisabled(C.TRACK_TYPE_TEXT));
        assertFalse(dialog.getIsDisabled(C.TRACK_TYPE_AUDIO));
    }

    @Test
    public void aRecreatedPlayerClosesTheTrackDialogItCannotRebuild() throws Exception {
        open("clip.mkv", video(480, 480), audio("audio/mp4a-latm", 2, "en"));
        click(R.id.select_tracks_button);
        // recreate() rebuilds the activity, so Host.top() is a new MoviePlayer and the field is
        // refreshed before it is used again.
        player.recreate();
        Host.run(500);
        player = (MoviePlayer) Host.top();
        // The restored activity holds no fragments, so no track dialog comes back without the data
        // it was built from.
        assertTrue(player.getSupportFragmentManager().getFragments().isEmpty());
        click(R.id.select_tracks_button);
        tap(dialog(), R.id.track_selection_dialog_cancel_button);
        // getLatestDialog still returns the closed dialog, which is how Cancel is shown to have
        // dismissed it.
        assertFalse(dialog().isShowing());
    }
}
