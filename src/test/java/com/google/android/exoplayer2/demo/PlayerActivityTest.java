/*
 * Drives the player app through Host, as a user would, and checks what reaches the player and its
 * settings. setUp builds a fresh storage holding a Music folder with three 1 s silent WAVs a, b
 * and c, a sub folder and a text file, then launches the launcher activity. A lifecycle proxy
 * attaches a listener to each newly started PlayerActivity's player and records its item changes
 * and its end in events. The helpers walk the Local list to open a file, show and press player
 * controls, go back, and step playback. Each test then opens a file and asserts on the player, the
 * saved preferences or the views.
 */
package com.google.android.exoplayer2.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;
import com.zenvarel.Host;
import com.zenvarel.app.SystemControlManager;
import com.zenvarel.combineplayer.SharedPreferencesUtil;
import com.zenvarel.combineplayer.SubtitleUtil;
import com.zenvarel.exoplayer2.demo.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Each test gets its own empty folder as device storage, so files and listings never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the opened player did: " _N" per media item transition, " end" at STATE_ENDED. */
    private final StringBuilder events = new StringBuilder();
    private File music;

    @Before
    public void setUp() throws Exception {
        // The sub folder and x.txt sit beside the WAVs so that the tests show only the three audio
        // files end up in a playlist.
        music = new File(storage.getRoot(), "Music");
        new File(music, "sub").mkdirs();
        for (String name : new String[] {"a", "b", "c"}) {
            // Each WAV holds 1000 ms of silence, so a three-item playlist ends well inside play's
            // 30 s of device time.
            Host.wav(new File(music, name + ".wav"), 1000);
        }
        new File(music, "x.txt").createNewFile();
        // Host.setUp clears the activity stack and grants the read and media permissions before
        // the next line takes one back.
        Host.setUp(storage.getRoot());
        // From API 33 an app targeting 33 is never granted this one; the media permissions cover reads.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Every AsyncTask body runs at once on the thread that executes it, so its result is in
        // place when the current Host.run step returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Stored before the launch at the end of setUp, so the app reads this value from its first
        // start.
        SharedPreferencesUtil.setSharedPreferenceItemValue(app, "demoPreferenceSet", "selected_player", 1);
        // Listens to each new player before its first step (the clock stands still until then).
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> {
                    // Only a started PlayerActivity that already has a player is hooked; every
                    // other callback, and every other activity, falls through to return null.
                    if (method.getName().equals("onActivityPostStarted") && args[0] instanceof PlayerActivity
                            && ((PlayerActivity) args[0]).player != null) {
                        // Each new player starts with an empty record, so the assertions see only
                        // what the most recently opened player did.
                        events.setLength(0);
                        ((PlayerActivity) args[0]).player.addListener(new Player.Listener() {
                            @Override
                            public void onMediaItemTransition(MediaItem item, int reason) {
                                // Each change appends a space and the item's id, so moving to the
                                // third item adds " _2".
                                events.append(' ').append(item.mediaId);
                            }

                            @Override
                            public void onPlaybackStateChanged(int state) {
                                // STATE_ENDED adds " end"; any other state appends an empty string
                                // and leaves the record as it was.
                                events.append(state == Player.STATE_ENDED ? " end" : "");
                            }
                        });
                    }
                    // Every ActivityLifecycleCallbacks method returns void, so null is a valid
                    // result for any call.
                    return null;
                }));
        // A null intent starts the launcher activity, which then shows the tabs and the Local list
        // that the helpers use.
        Host.launch(null);
    }

    /**
     * Index 1 holds the URL field and index 2 the offload and tunneling options, as the tests use
     * them. The 100 ms run lets the new page lay out.
     */
    private static void tab(int index) {
        ((TabLayout) Host.top().findViewById(R.id.tabs)).getTabAt(index).select();
        Host.run(100);
    }

    /** Clicks the Local tab's row named {@code name}; false if it isn't listed. */
    private static boolean row(String name) {
        // The rows of the list are File objects, so rows are matched by file name, not by the text
        // shown.
        ListView list = Host.top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                // The 100 ms run lets Host.step push any activity the click started, so Host.top()
                // is that activity afterwards.
                Host.run(100);
                return true;
            }
        }
        return false;
    }

    private PlayerActivity open(String file) {
        // When the file is not in the current listing, the walk starts from the storage folder's
        // own row, then Music, then the file. The results of these calls are not checked, and the
        // cast below fails if no PlayerActivity came up.
        if (!row(file)) {
            row(storage.getRoot().getName());
            row("Music");
            row(file);
        }
        return (PlayerActivity) Host.top();
    }

    /** Clicks a button the user sees, after a key press that brings up hidden player controls. */
    private static void click(int id) {
        View view = Host.top().findViewById(id);
        // isShown is false while the player hides its controls; a DPAD_UP key press brings them
        // back, and one step lets them appear.
        if (!view.isShown()) {
            Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
            Host.run(0);
        }
        // Failing here beats clicking a hidden or disabled view, whose performClick would still
        // run its listener.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        Host.run(0);
    }

    private static void back() {
        Host.top().onBackPressed();
        // The 100 ms run lets Host.step pop the finishing activity and resume the one beneath it.
        Host.run(100);
    }

    /** An EBML element: its id, an 8-byte size and the parts (Strings or bytes). */
    private static byte[] el(int id, Object... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object part : parts) {
            body.write(part instanceof String ? ((String) part).getBytes() : (byte[]) part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the id's non-zero high bytes are written: 0x1A45DFA3 takes four bytes, 0x4282 takes
        // two and 0xAE takes one.
        for (int shift = 24; shift >= 0; shift -= 8) {
            if (id >>> shift != 0) {
                out.write(id >>> shift);
            }
        }
        // The size is an 8-byte EBML number: a 0x01 marker byte, then seven big-endian bytes.
        // el(0x4282, "matroska") gives 42 82, then 01 00 00 00 00 00 00 08, then the 8 text bytes,
        // 18 bytes in all.
        out.write(1);
        for (int shift = 48; shift >= 0; shift -= 8) {
            out.write((int) ((long) body.size() >>> shift));
        }
        body.writeTo(out);
        return out.toByteArray();
    }

    /** Runs the device and the player's playback thread in 10 ms steps until {@code done}. */
    private static void play(PlayerActivity activity, BooleanSupplier done) {
        // At most 3000 steps of 10 ms, 30 s of device time. Each step advances the main clock and
        // then drains the playback thread's looper, which the main looper does not run.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            shadowOf(activity.player.getPlaybackLooper()).idle();
        }
        // This runs whatever is due on the main looper without moving the clock, so listener calls
        // from the last step are delivered.
        ShadowLooper.idleMainLooper();
    }

    private static String ids(Player player) {
        StringBuilder out = new StringBuilder();
        // The ids take the same " _N" form as events, so the two can be compared in the same way.
        for (int i = 0; i < player.getMediaItemCount(); i++) {
            out.append(' ').append(player.getMediaItemAt(i).mediaId);
        }
        return out.toString();
    }

    /** Picks entry {@code index} of the picture dialog. */
    private static void pickPicture(int index) {
        // This reads ShadowDialog's latest dialog, so it picks from whichever list dialog is
        // newest when it is called.
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, index, index);
        Host.run(0);
    }

    private static int repeatMode() {
        // Compared against Player.REPEAT_MODE_* constants, so the stored value is the player's own
        // repeat mode.
        return SharedPreferencesUtil.getSharedPreferenceItemValue(RuntimeEnvironment.getApplication(),
                "exoPreferenceSet", "repeat_mode");
    }

    @Test
    public void playsTheClickedFileWithItsFolderAndGoesOnPerTheRepeatMode() {
        PlayerActivity activity = open("b.wav");
        Player player = activity.player;
        // Opening b still loads the whole folder, sorted a, b, c; sub and x.txt are left out.
        assertEquals(" _0 _1 _2", ids(player));
        for (int i = 0; i < 3; i++) {
            assertEquals(new File(music, "abc".charAt(i) + ".wav").getPath(),
                    player.getMediaItemAt(i).playbackProperties.uri.getPath());
        }
        play(activity, () -> events.toString().contains("end"));
        // The record has no entry for b itself, only the move to c and the end: with repeat off,
        // play goes on to the last item and stops there.
        assertEquals(" _2 end", events.toString());

        // Each press of the toggle moves the saved mode on: off to one here, one to all below.
        click(com.google.android.exoplayer2.ui.R.id.exo_repeat_toggle);
        assertEquals(Player.REPEAT_MODE_ONE, repeatMode());
        back();
        activity = open("a.wav");
        play(activity, () -> events.length() >= 6);
        // With repeat one the first two recorded entries are both a, so a starts again instead of
        // moving on to b.
        assertEquals(" _0 _0", events.substring(0, 6));

        click(com.google.android.exoplayer2.ui.R.id.exo_repeat_toggle);
        assertEquals(Player.REPEAT_MODE_ALL, repeatMode());
        back();
        activity = open("c.wav");
        play(activity, () -> events.length() >= 6);
        // With repeat all, play wraps from c back to a and then goes on to b.
        assertEquals(" _0 _1", events.substring(0, 6));
    }

    @Test
    public void comesBackFromTheBackgroundToTheSameItemAndPicture() throws Exception {
        // Saved before the player opens, so this run starts with "dolby" already set to true.
        SharedPreferencesUtil.setExoSharedPreferenceItemValue(app, "dolby", true);
        PlayerActivity activity = open("b.wav");
        pickPicture(1);
        play(activity, () -> events.toString().contains("end"));
        activity = (PlayerActivity) Host.background(() -> { });
        // After the end the player stays on c, and coming back from the background must not reset
        // it to b, the file that was opened.
        assertEquals("_2", activity.player.getCurrentMediaItem().mediaId);
        pickPicture(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.HdmiPic1).getVisibility());
    }

    @Test
    public void nonListModeRebuildsThePlaylistAroundTheCurrentItem() {
        SharedPreferencesUtil.setSharedPreferenceItemValue(app, "exoPreferenceSet", "nonlist_mode", 1);
        Player player = open("b.wav").player;
        // In non-list mode with repeat off, the player holds only the opened item.
        assertEquals(" _1", ids(player));
        click(com.google.android.exoplayer2.ui.R.id.exo_repeat_toggle);
        assertEquals(" _1", ids(player));
        click(com.google.android.exoplayer2.ui.R.id.exo_repeat_toggle);
        // Repeat all rebuilds the full list around the current item and keeps it current, at index
        // 1.
        assertEquals(" _0 _1 _2", ids(player));
        assertEquals(1, player.getCurrentWindowIndex());
        click(com.google.android.exoplayer2.ui.R.id.exo_repeat_toggle);
        // Back at repeat off, the list shrinks to the current item again.
        assertEquals(" _1", ids(player));
        assertEquals(Player.REPEAT_MODE_OFF, repeatMode());

        // Started with repeat one, the player holds the whole list, and repeat all keeps it as is.
        click(com.google.android.exoplayer2.ui.R.id.exo_repeat_toggle);
        back();
        player = open("b.wav").player;
        assertEquals(" _0 _1 _2", ids(player));
        click(com.google.android.exoplayer2.ui.R.id.exo_repeat_toggle);
        assertEquals(" _0 _1 _2", ids(player));
    }

    @Test
    public void opensAnOnlineUrlWithViewAndRefusesOtherActions() throws Exception {
        HttpServer server = Host.serve(new File(music, "a.wav"));
        try {
            // Host.serve listens on a free port, which is read back here to build the URL.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
            tab(1);
            ((EditText) Host.top().findViewById(R.id.et_url)).setText(url);
            click(R.id.btn_play);
            PlayerActivity activity = (PlayerActivity) Host.top();
            assertEquals("com.google.android.exoplayer.demo.action.VIEW", activity.getIntent().getAction());
            assertEquals(url, activity.player.getCurrentMediaItem().playbackProperties.uri.toString());
            // A single-item playlist records no item changes, only its end.
            play(activity, () -> events.toString().contains("end"));
            assertEquals(" end", events.toString());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running into the
            // next test.
            server.stop(0);
        }

        // An explicit component with an unknown action; the activity shows a toast and finishes,
        // and Host.step pops it before launch returns.
        Host.launch(new Intent("other.ACTION", null, app, PlayerActivity.class));
        assertFalse(Host.top().getIntent().getAction().equals("other.ACTION"));
        assertTrue(Host.texts().contains("toast: Unexpected intent action: other.ACTION"));
    }

    @Test
    public void offloadAndTunnelingOptionsReachTheRenderersAndTheTrackSelector() throws Exception {
        // mRenders and enableOffload are private, so reflection reads the factory the activity
        // built and its offload flag.
        Field renders = PlayerActivity.class.getDeclaredField("mRenders");
        Field offload = DefaultRenderersFactory.class.getDeclaredField("enableOffload");
        renders.setAccessible(true);
        offload.setAccessible(true);
        PlayerActivity activity = open("a.wav");
        assertFalse(offload.getBoolean(renders.get(activity)));
        assertFalse(((DefaultTrackSelector) activity.player.getTrackSelector()).getParameters().tunnelingEnabled);
        back();

        tab(2);
        // Each click toggles an option on the options tab; tab(0) returns to the Local list so
        // that open can find the file.
        click(R.id.offload_option);
        click(R.id.tunnel_option);
        tab(0);
        activity = open("a.wav");
        assertTrue(offload.getBoolean(renders.get(activity)));
        assertTrue(((DefaultTrackSelector) activity.player.getTrackSelector()).getParameters().tunnelingEnabled);
        back();

        // A2DP on turns audio offload off.
        ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        // The A2DP flag is set on the AudioManager before the player is built, and offload is
        // checked on the new factory.
        activity = open("a.wav");
        assertFalse(offload.getBoolean(renders.get(activity)));
        assertTrue(((DefaultTrackSelector) activity.player.getTrackSelector()).getParameters().tunnelingEnabled);

        // Tunneling switched off while the player is in the background.
        activity = (PlayerActivity) Host.background(() -> SharedPreferencesUtil.setExoSharedPreferenceItemValue(app, "tunneling", false));
        // The preference changes while the activity is stopped, and the track selector must pick
        // it up once the activity is restarted and resumed.
        assertFalse(((DefaultTrackSelector) activity.player.getTrackSelector()).getParameters().tunnelingEnabled);
    }

    @Test
    public void trackSelectionDialogChoiceReachesTheTrackSelector() {
        PlayerActivity activity = open("a.wav");
        play(activity, () -> events.toString().contains("end"));
        click(R.id.moreBtn);
        click(R.id.select_tracks_button);
        // The dialog is expected to be the only fragment, so it is taken from index 0.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(dialog instanceof TrackSelectionDialog && dialog.getDialog().isShowing());
        List<CheckedTextView> rows = new ArrayList<>();
        collect(dialog.getDialog().getWindow().getDecorView(), rows);
        // The last checked row in view order is clicked, and OK then applies the choice.
        rows.get(rows.size() - 1).performClick();
        dialog.getDialog().findViewById(R.id.track_selection_dialog_ok_button).performClick();
        Host.run(0);
        DefaultTrackSelector selector = (DefaultTrackSelector) activity.player.getTrackSelector();
        int audio = 0;
        // Renderer indexes are not fixed, so the audio one is found by scanning the renderer
        // types.
        while (selector.getCurrentMappedTrackInfo().getRendererType(audio) != C.TRACK_TYPE_AUDIO) {
            audio++;
        }
        assertTrue(selector.getParameters().hasSelectionOverride(audio,
                selector.getCurrentMappedTrackInfo().getTrackGroups(audio)));
        // OK must also dismiss the dialog and remove the fragment.
        assertFalse(dialog.isAdded());
    }

    private static void collect(View view, List<CheckedTextView> out) {
        // The search does not descend into a CheckedTextView. Rows are added depth-first in layout
        // order, so the last one added is the lowest in the tree walk.
        if (view instanceof CheckedTextView) {
            out.add((CheckedTextView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void subtitleStyleAudioOptionAndDebugText() throws Exception {
        // A 6 s Matroska file with one SubRip cue.
        try (FileOutputStream out = new FileOutputStream(new File(music, "s.mkv"))) {
            out.write(el(0x1A45DFA3, el(0x4282, "matroska")));
            // Info gives a Duration of 6000, in milliseconds at the default timecode scale. Tracks
            // holds track 1 of type 0x11, a subtitle track with codec S_TEXT/UTF8.
            out.write(el(0x18538067, el(0x1549A966, el(0x4489, ByteBuffer.allocate(8).putDouble(6000).array())),
                    el(0x1654AE6B, el(0xAE, el(0xD7, new byte[] {1}), el(0x83, new byte[] {0x11}),
                            el(0x86, "S_TEXT/UTF8"))),
                    el(0x1F43B675, el(0xE7, new byte[] {0}), el(0xA0, el(0xA1, new byte[] {(byte) 0x81, 0, 0, 0}, "Hi"),
                            el(0x9B, new byte[] {0x07, (byte) 0xD0})))));
        }
        PlayerActivity activity = open("s.mkv");
        play(activity, () -> events.toString().contains("end"));
        click(R.id.moreBtn);
        click(R.id.subtitle_setting_button);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Two clicks on the color arrow reach yellow, and one on the vertical-position arrow sets
        // the margin checked below.
        dialog.findViewById(R.id.color_r).performClick();
        dialog.findViewById(R.id.color_r).performClick();
        dialog.findViewById(R.id.position_v_r).performClick();
        dialog.findViewById(R.id.button_ok).performClick();
        SubtitleView subtitles = activity.playerView.getSubtitleView();
        Field style = SubtitleView.class.getDeclaredField("style");
        style.setAccessible(true);
        assertEquals(Color.YELLOW, ((com.google.android.exoplayer2.ui.CaptionStyleCompat) style.get(subtitles))
                .foregroundColor);
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Integer division in this order: for a 480 px high display, 480*3 is 1440, /5 is 288, /15
        // is 19.
        assertEquals(height * 3 / 5 / 15,
                ((android.widget.FrameLayout.LayoutParams) subtitles.getLayoutParams()).bottomMargin);

        click(R.id.audio_option_button);
        assertTrue(Host.texts().contains("DTS DRC"));
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.ListView);
        options.performItemClick(null, 0, 0);
        Host.run(0);
        SeekBar offset = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar);
        offset.setProgress(25);
        // Progress 25 must store 50000 in the delay property, read back through the same
        // SystemControlManager instance.
        assertEquals("50000", SystemControlManager.getInstance()
                .getProperty("persist.vendor.sys.media.amnuplayer.audio.delayus"));
        offset.setProgress(20);

        TextView debug = activity.findViewById(R.id.debug_text_view);
        click(R.id.DebugInfoBtn);
        assertEquals(View.VISIBLE, debug.getVisibility());
        // While shown, the debug view holds the player's state text, which includes playWhenReady.
        assertTrue(debug.getText().toString().contains("playWhenReady"));
        click(R.id.DebugInfoBtn);
        assertEquals(View.GONE, debug.getVisibility());

        // The saved style applies from the start of the next playback.
        back();
        // A second open of s.mkv must start with the saved yellow style, without opening the
        // dialog again.
        assertEquals(Color.YELLOW, ((com.google.android.exoplayer2.ui.CaptionStyleCompat) style.get(
                open("s.mkv").playerView.getSubtitleView())).foregroundColor);
        // The saved subtitle settings are cleared at the end, so a later test does not start from
        // this style.
        SubtitleUtil.getInstance(app).subtitlePreference.edit().clear().commit();
    }
}
