/*
 * Checks the Settings tab's player choice and its option switches. The chosen player is stored as
 * selected_player, and it decides which option group is shown and how many tabs the home screen
 * has. Each switch click writes true under the KEYS entry paired with it. MoviePlayer and
 * PlayerActivity, launched afterwards, act on the stored options, and a new Settings page shows
 * every switch checked again.
 */
package com.zenvarel.combineplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.demo.PlayerActivity;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.material.tabs.TabLayout;
import com.zenvarel.Host;
import com.zenvarel.combineplayer.SharedPreferencesUtil;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MoviePlayer;

import org.junit.Test;

import java.io.File;

public class SettingsFragmentTest extends TabTest {
    /**
     * IDS and KEYS are paired by index: clicking IDS[i] must set KEYS[i], and the loop below
     * depends on that order.
     */
    private static final int[] IDS = {R.id.offload_option, R.id.tunnel_option, R.id.dolby_option,
            R.id.extension_decoder, R.id.media_clock, R.id.volumeshape_check, R.id.hdmi_llm_check};
    private static final String[] KEYS = {"offline", "tunneling", "dolby", "extension_decoder", "media_clock",
            "volume_shape", "hdmi_low_latency_mode"};

    private static boolean checked(View page, int id) {
        // The cast means id must name a CompoundButton.
        return ((CompoundButton) page.findViewById(id)).isChecked();
    }

    @Test
    public void storesEachChoiceAndThePlayersReadThem() throws Exception {
        File a = Host.wav(storage.newFile("a.wav"), 3000);
        MainTabActivity home = home(2);
        View page = fragment(home).getView();
        TabLayout tabs = home.findViewById(R.id.tabs);
        // By default the movie player is chosen, its volume-shape group is shown and the exo
        // option group is hidden.
        assertTrue(checked(page, R.id.movie_player));
        assertTrue(page.findViewById(R.id.volume_shape).isShown());
        assertFalse(page.findViewById(R.id.exo_option).isShown());
        page.findViewById(R.id.exo_player).performClick();
        Host.run(100);
        // Choosing the exo player stores 1, shows its option group, hides the volume-shape group
        // and brings the tab count to four.
        assertEquals(1, SharedPreferencesUtil.getSharedPreferenceItemValue(app, "demoPreferenceSet", "selected_player"));
        assertEquals(4, tabs.getTabCount());
        assertTrue(page.findViewById(R.id.exo_option).isShown());
        assertFalse(page.findViewById(R.id.volume_shape).isShown());
        for (int i = 0; i < IDS.length; i++) {
            // The last two switches, volume shaping and HDMI low latency, are clicked with the
            // movie player chosen again, and that choice brings the tab count back to three.
            if (i == 5) {
                page.findViewById(R.id.movie_player).performClick();
                Host.run(100);
                assertEquals(3, tabs.getTabCount());
            }
            // Each key reads false before its click and true after it; the key is the assertion
            // message, so a failure names the option.
            assertFalse(SharedPreferencesUtil.getExoSharedPreferenceItemValue(app, KEYS[i]));
            page.findViewById(IDS[i]).performClick();
            assertTrue(KEYS[i], SharedPreferencesUtil.getExoSharedPreferenceItemValue(app, KEYS[i]));
        }

        // MoviePlayer: low latency asked of the window; volume shaping fades out before a pause.
        Activity movie = Host.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(a), "audio/wav"));
        // The VIEW intent reaches MoviePlayer because selected_player was set back to the movie
        // player in the loop.
        assertTrue(movie instanceof MoviePlayer);
        // preferMinimalPostProcessing on the window is how the HDMI low-latency option shows up.
        assertTrue(movie.getWindow().getAttributes().preferMinimalPostProcessing);
        key(movie, KeyEvent.KEYCODE_MEDIA_PAUSE);
        // With volume shaping on, the control still reads Pause right after the key and turns to
        // Play only once the fade has run, within 500 ms.
        assertTrue(Host.texts().contains("Pause"));
        Host.run(500);
        assertTrue(Host.texts().contains("Play"));
        movie.finish();

        // PlayerActivity: low latency, tunneling, and the test picture menu for Dolby.
        Activity exo = Host.launch(new Intent("com.google.android.exoplayer.demo.action.VIEW", Uri.fromFile(a),
                app, PlayerActivity.class));
        ExoPlayer player = (ExoPlayer) ((StyledPlayerView) exo.findViewById(R.id.player_view)).getPlayer();
        // Tunneling set in the track selector's parameters shows that PlayerActivity read the
        // stored option.
        assertTrue(((DefaultTrackSelector) player.getTrackSelector()).getParameters().tunnelingEnabled);
        assertTrue(exo.getWindow().getAttributes().preferMinimalPostProcessing);
        assertTrue(Host.texts().contains("Choose a test picture"));

        // A new home opened on Settings reads the stored values back, so every switch in IDS is
        // checked.
        page = fragment(home(2)).getView();
        for (int id : IDS) {
            assertTrue(checked(page, id));
        }
    }
}
