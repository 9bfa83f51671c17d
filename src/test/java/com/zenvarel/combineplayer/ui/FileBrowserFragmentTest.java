/*
 * Tests the local file browser tab, its exit when media permissions are denied, and MediaScanner's
 * completion callback. Remote keys move into folders and Back climbs out one level at a time until
 * it leaves the app. A clicked file becomes a PlayList for MoviePlayer, or a list intent for
 * ExoPlayer's PlayerActivity.
 */
package com.zenvarel.combineplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.android.exoplayer2.demo.PlayerActivity;
import com.zenvarel.Host;
import com.zenvarel.combineplayer.MediaScanner;
import com.zenvarel.videoplayer.MoviePlayer;
import com.zenvarel.videoplayer.PlayList;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileBrowserFragmentTest extends TabTest {
    /**
     * The browser rows sit in the android.R.id.list view inside the fragment's view.
     */
    private ListView list(MainTabActivity home) {
        return fragment(home).getView().findViewById(android.R.id.list);
    }

    @Test
    public void browsesFoldersAndBacksOutToTheDeviceListAndTheLauncher() throws Exception {
        File root = storage.getRoot();
        // Twenty-five folders are more than fit on screen, so moving down to d20 has to scroll the
        // list.
        for (int i = 0; i < 25; i++) {
            new File(root, String.format("movies/d%02d", i)).mkdirs();
        }
        Host.wav(new File(root, "movies/d20/x.wav"), 100);
        Host.wav(new File(root, "movies/c.wav"), 100);
        Host.wav(new File(root, "a.wav"), 100);
        // Only B.MKV and Song.Mp3 among these may be listed, so extensions match regardless of
        // case, and a media extension must end the name: "clip.mp4.txt" and a bare "wav" stay out.
        for (String name : new String[] {"B.MKV", "Song.Mp3", "notes.txt", "clip.mp4.txt", "wav"}) {
            new File(root, name).createNewFile();
        }
        new File(root, "empty").mkdirs();
        MainTabActivity home = home(0);
        ListView list = list(home);
        assertEquals(Arrays.asList(root.getName()), rows(list));
        list.requestFocus();
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        // Folders first, then the media files by name; other files are left out.
        assertEquals(Arrays.asList("empty", "movies", "B.MKV", "Song.Mp3", "a.wav"), rows(list));
        // After entering, the selection sits on "empty", so one step down reaches "movies".
        key(home, KeyEvent.KEYCODE_DPAD_DOWN);
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        // Twenty-five folders plus c.wav.
        assertEquals(26, rows(list).size());
        // Twenty steps from row 0 reach d20 at row 20.
        for (int i = 0; i < 20; i++) {
            key(home, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        int top = list.getFirstVisiblePosition();
        assertTrue(top > 0);
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("x.wav"), rows(list));

        key(home, KeyEvent.KEYCODE_BACK);
        // Back restores both the selected row and the scroll position of the folder it returns to.
        assertEquals("d20", rows(list).get(list.getSelectedItemPosition()));
        assertEquals(top, list.getFirstVisiblePosition());
        key(home, KeyEvent.KEYCODE_BACK);
        assertEquals("movies", rows(list).get(list.getSelectedItemPosition()));
        key(home, KeyEvent.KEYCODE_BACK);
        // Above the storage root the list shows the root's name again, and one more Back finishes
        // the activity.
        assertEquals(Arrays.asList(root.getName()), rows(list));
        assertFalse(home.isFinishing());
        key(home, KeyEvent.KEYCODE_BACK);
        assertTrue(home.isFinishing());
    }

    @Test
    public void aDeniedPermissionClosesTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        MainTabActivity home = home(0);
        assertTrue(rows(list(home)).isEmpty());
        // One denied result is passed for the two permissions, and that is enough to finish the
        // activity.
        fragment(home).onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(home.isFinishing());
    }

    @Test
    public void aScanThatHasCompletedCanStillBeStopped() {
        List<Uri> scanned = new ArrayList<>();
        MediaScanner scanner = new MediaScanner(app, scanned::addAll);
        scanner.scanFiles(new String[] {"/m/a.wav"}, null);
        // A completion with a null Uri reaches the callback as Uri "/null/", and stopScan
        // afterwards must still return normally.
        scanner.onScanCompleted("/m/a.wav", null);
        assertEquals(Arrays.asList(Uri.parse("/null/")), scanned);
        scanner.stopScan();
    }

    @Test
    public void theClickedFolderIsThePlaylistAtTheClickedFile() throws Exception {
        File root = storage.getRoot();
        new File(root, "sub").mkdirs();
        File a = Host.wav(new File(root, "a.wav"), 100);
        File b = Host.wav(new File(root, "b.wav"), 100);
        File c = Host.wav(new File(root, "c.wav"), 100);
        ListView list = list(home(0));
        // Opens the root, whose rows are sub, a.wav, b.wav and c.wav, so row 2 is b.wav.
        click(list, 0);
        // MoviePlayer: PlayList holds the whole listing (the folder too) and wraps both ways.
        shadowOf(list).performItemClick(2);
        assertEquals(MoviePlayer.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        PlayList playList = PlayList.getinstance();
        assertEquals(b.getPath(), playList.getcur());
        assertNull(playList.getCurrentUri());
        assertEquals(c.getPath(), playList.movenext());
        // After c.wav the playlist wraps to its first entry, the sub folder, and moving back
        // returns to c.wav.
        assertEquals(new File(root, "sub").getPath(), playList.movenext());
        assertEquals(c.getPath(), playList.moveprev());
        playList.clear();
        assertNull(playList.movenext());
        assertNull(playList.moveprev());

        // ExoPlayer: the files only, from the first, starting at the clicked one.
        player(1);
        // Row 3 is c.wav; the intent carries a, b and c only, so c is index 2 and there is no
        // uri_3.
        shadowOf(list).performItemClick(3);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.exoplayer.demo.action.VIEW_LIST", intent.getAction());
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(a).toString(), intent.getStringExtra("uri_0"));
        assertEquals(Uri.fromFile(c).toString(), intent.getStringExtra("uri_2"));
        assertFalse(intent.hasExtra("uri_3"));
        assertEquals(2, intent.getIntExtra("startIndex", -1));
    }
}
