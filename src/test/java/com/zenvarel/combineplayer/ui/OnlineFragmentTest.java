/*
 * Exercises the Online tab's URL field and play button against a local HTTP server that serves a 2
 * s WAV. A malformed string raises an "Invalid Url" alert and stores nothing. A valid URL plays in
 * MoviePlayer and is saved in the pref_candidate_list preferences, which then offer it in a
 * drop-down under the field that the D-pad can pick from. With selected_player set to 1, the same
 * button instead starts PlayerActivity with the demo VIEW action and the URL as data.
 */
package com.zenvarel.combineplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.google.android.exoplayer2.demo.PlayerActivity;
import com.sun.net.httpserver.HttpServer;
import com.zenvarel.Host;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.ExtEditText;
import com.zenvarel.videoplayer.MoviePlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

public class OnlineFragmentTest extends TabTest {
    /** The rows of the drop-down under the field, or null while none shows. */
    private static List<String> dropDown() {
        // The drop-down is a popup in its own window, outside the activity's view tree, so it is
        // found among all attached window roots by the class name of the popup decor.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getClass().getName().endsWith("PopupDecorView")) {
                View list = ((ViewGroup) window).getChildAt(0);
                // The list is either the decor's first child or that child's own first child, so
                // both layouts are handled.
                return rows((ListView) (list instanceof ListView ? list : ((ViewGroup) list).getChildAt(0)));
            }
        }
        // null, unlike an empty list, means no popup window is attached at all.
        return null;
    }

    @Test
    public void refusesAnInvalidUrlAndPlaysRemembersAndOffersAValidOne() throws Exception {
        HttpServer server = Host.serve(Host.wav(storage.newFile("a.wav"), 2000));
        try {
            // The server binds a port at runtime, so the URL is built from its actual address.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
            SharedPreferences remembered = app.getSharedPreferences("pref_candidate_list", Context.MODE_PRIVATE);
            MainTabActivity home = home(1);
            View page = fragment(home).getView();
            ExtEditText field = page.findViewById(R.id.et_url);
            field.setText("abc");
            page.findViewById(R.id.btn_play).performClick();
            Host.run(100);
            assertTrue(Host.texts().contains("Invalid Url"));
            assertSame(home, Host.top());
            // A refused URL adds nothing, so the preference file is still empty.
            assertTrue(remembered.getAll().isEmpty());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.run(100);
            // The positive button dismisses the alert, so its text is gone.
            assertFalse(Host.texts().contains("Invalid Url"));

            field.setText(url);
            page.findViewById(R.id.btn_play).performClick();
            Host.run(1000);
            assertTrue(Host.top() instanceof MoviePlayer);
            assertTrue(Host.texts().containsAll(Arrays.asList("00:01", "00:02")));
            // After one successful play the saved set holds exactly that URL, once.
            assertEquals(Arrays.asList(url), Arrays.asList(remembered.getStringSet("key_candidates_urls", null).toArray()));
            key(Host.top(), KeyEvent.KEYCODE_BACK);
            assertSame(home, Host.top());

            // Typing offers it under the field; the D-pad picks it.
            field.requestFocus();
            // An empty field shows no popup, while the prefix "http" matches the saved URL.
            field.setText("");
            assertNull(dropDown());
            field.setText("http");
            assertEquals(Arrays.asList(url), dropDown());
            // DPAD_DOWN moves into the first suggestion and DPAD_CENTER picks it, which copies the
            // URL into the field and closes the popup.
            key(home, KeyEvent.KEYCODE_DPAD_DOWN);
            key(home, KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(url, field.getText().toString());
            assertNull(dropDown());

            // With player 1 selected, the intent is read from the shadow application's record of
            // started activities rather than by waiting for the launch.
            player(1);
            page.findViewById(R.id.btn_play).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("com.google.android.exoplayer.demo.action.VIEW", intent.getAction());
            assertEquals(url, intent.getDataString());
        } finally {
            // Stopping with a delay of 0 closes the server at once and runs even when an assertion
            // has failed.
            server.stop(0);
        }
    }
}
