/*
 * Drives the Settings tab's button that opens the media list read from ONLINE_LIST. The button is
 * shown only when the file exists at the moment Settings resumes. Clicking it opens a list of
 * groups followed by their samples, and a chosen sample plays in MoviePlayer. A malformed file
 * instead keeps the home screen on top and shows a toast, and once the file is deleted the button
 * is hidden at the next resume.
 */
package com.zenvarel.combineplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvarel.Host;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MoviePlayer;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class OnlineChooserActivityTest extends TabTest {
    /** Switches away from Settings and back, which resumes it. */
    private static void reopenSettings(MainTabActivity home) {
        // Moving to page 0 and back to page 2 resumes Settings, which is when the button's
        // visibility follows the list file; the run lets that happen.
        home.viewPager.setCurrentItem(0, false);
        home.viewPager.setCurrentItem(2, false);
        Host.run(100);
    }

    /**
     * The parent folder is created first, because TabTest deletes it after each test.
     */
    private static void writeList(String json) throws Exception {
        ONLINE_LIST.getParentFile().mkdirs();
        Files.write(ONLINE_LIST.toPath(), json.getBytes());
    }

    @Test
    public void settingsOpensTheListedEntriesAndPlaysTheChosenOne() throws Exception {
        File a = Host.wav(storage.newFile("a.wav"), 3000);
        File b = Host.wav(storage.newFile("b.wav"), 2000);
        MainTabActivity home = home(2);
        View button = fragment(home).getView().findViewById(R.id.open_online_page);
        assertFalse(button.isShown());
        // The list has one group named Local holding samples A (a 3000 ms file) and B (a 2000 ms
        // file).
        writeList("[{\"name\": \"Local\", \"samples\": [{\"name\": \"A\", \"uri\": \"" + Uri.fromFile(a)
                + "\"}, {\"name\": \"B\", \"uri\": \"" + Uri.fromFile(b) + "\"}]}]");
        reopenSettings(home);
        assertTrue(button.isShown());
        button.performClick();
        Host.run(100);
        ListView list = (ListView) ((ViewGroup) Host.top().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Arrays.asList("Local", "A", "B"), rows(list));
        // Row 0 is the group name, so position 2 is sample B; its 2000 ms of playback shows both
        // 00:01 and 00:02.
        click(list, 2);
        Host.run(900);
        assertTrue(Host.top() instanceof MoviePlayer);
        assertTrue(Host.texts().containsAll(Arrays.asList("00:01", "00:02")));
        // The first BACK leaves the player and the second leaves the chooser, which returns to the
        // same home instance.
        key(Host.top(), KeyEvent.KEYCODE_BACK);
        key(Host.top(), KeyEvent.KEYCODE_BACK);
        assertSame(home, Host.top());

        // The file is rewritten as truncated JSON without resuming Settings, so the button is
        // still shown and the read fails on the click.
        writeList("[{\"name\": ");
        button.performClick();
        Host.run(100);
        assertSame(home, Host.top());
        assertTrue(Host.texts().contains("toast: Cannot read the media list"));
        // After deleting the file, only the next resume hides the button.
        ONLINE_LIST.delete();
        reopenSettings(home);
        assertFalse(button.isShown());
    }
}
