/*
 * Base for MoviePlayer menu tests. The app plays a real WAV file through MediaPlayer, while the
 * Engine shadow reports whatever MediaFormat tracks the test hands to open and records audio
 * selection. Each test starts from an empty track list, a fresh temporary storage root and a sysfs
 * root property inside it. It ends by tearing down the host, clearing that property and emptying
 * SystemControlManager's property map. The helpers open the more panel, tap buttons in dialogs and
 * read option rows, tab titles and the visible track rows, marking the selected or checked ones
 * with "*".
 */
package com.zenvarel.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenvarel.Host;
import com.zenvarel.app.SystemControlManager;
import com.zenvarel.combineplayer.SubtitleUtil;
import com.zenvarel.exoplayer2.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** MoviePlayer opened on a file by a VIEW intent, with the steps a user takes through its menus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuTestBase.Engine.class)
public abstract class MenuTestBase {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * Its mProperties map is cleared after every test, so values set during one test do not carry
     * into the next.
     */
    protected final SystemControlManager system = SystemControlManager.getInstance();
    /**
     * A folder under the temporary storage whose path setUpHost puts into the zenvarel.sysfs.root
     * system property.
     */
    protected File sysfs;
    protected MoviePlayer player;
    /**
     * Static and overwritten by the create listener for each new MediaPlayer, so after open it is
     * the shadow of the player that activity made; tests cast it to Engine.
     */
    protected static ShadowMediaPlayer engine;

    /** The host's engine: a WAV file plays with the tracks the test gives (none by default). */
    @Implements(MediaPlayer.class)
    public static class Engine extends ShadowMediaPlayer {
        /**
         * Static, so it is shared by every engine; setUpHost clears it, open appends to it, and
         * list order gives the track indexes the app sees.
         */
        static final List<MediaFormat> tracks = new ArrayList<>();
        /**
         * The last audio index passed to selectTrack, or -1 until one is passed.
         */
        public int audio = -1;

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() throws ReflectiveOperationException {
            // TrackInfo has no public constructor, so its (type, format) one is reached by
            // reflection.
            Constructor<MediaPlayer.TrackInfo> c =
                    MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
            c.setAccessible(true);
            MediaPlayer.TrackInfo[] out = new MediaPlayer.TrackInfo[tracks.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = c.newInstance(type(i), tracks.get(i));
            }
            return out;
        }

        private static int type(int track) {
            // Only video and audio are told apart: any MIME not starting with "video" counts as
            // audio, including audio/raw and the bare "audio".
            return tracks.get(track).getString(MediaFormat.KEY_MIME).startsWith("video")
                    ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
        }

        @Implementation
        protected void selectTrack(int track) {
            // Selecting a video index leaves the recorded audio index as it was.
            audio = type(track) == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? track : audio;
        }

        /** The audio track selected last, else the first track of the type. */
        @Implementation
        protected int getSelectedTrack(int type) {
            if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO && audio >= 0) {
                return audio;
            }
            // Without a recorded audio index, or for any other type, the lowest index of that type
            // is returned, and -1 when there is none, as for timed text here.
            for (int i = 0; i < tracks.size(); i++) {
                if (type(i) == type) {
                    return i;
                }
            }
            return -1;
        }

        @Implementation
        protected int getVideoWidth() {
            return size(MediaFormat.KEY_WIDTH);
        }

        @Implementation
        protected int getVideoHeight() {
            return size(MediaFormat.KEY_HEIGHT);
        }

        @Implementation
        protected PersistableBundle getMetrics() {
            PersistableBundle metrics = new PersistableBundle();
            // Only the first track with a width reports its MIME as the video MIME metric; with no
            // video track the bundle stays empty.
            tracks.stream().filter(f -> f.containsKey(MediaFormat.KEY_WIDTH)).findFirst().ifPresent(f -> metrics
                    .putString(MediaPlayer.MetricsConstants.MIME_TYPE_VIDEO, f.getString(MediaFormat.KEY_MIME)));
            return metrics;
        }

        private static int size(String key) {
            // The first track that has the key gives the size, and 0 when none does, as with
            // audio-only tracks.
            return tracks.stream().filter(f -> f.containsKey(key)).mapToInt(f -> f.getInteger(key)).findFirst().orElse(0);
        }
    }

    @Before
    public void setUpHost() throws ReflectiveOperationException {
        // Clears SubtitleUtil's static instance so the next player does not reuse one left by an
        // earlier test.
        field(SubtitleUtil.class, "sSubtitleUtilInstance").set(null, null);
        Host.setUp(storage.getRoot());
        sysfs = new File(storage.getRoot(), "sysfs");
        // Set before any player launches, so code that reads this property finds the temporary
        // folder.
        System.setProperty("zenvarel.sysfs.root", sysfs.getPath());
        Engine.tracks.clear();
        // Registered before open, so every MediaPlayer created afterwards stores its shadow in
        // engine.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> engine = shadow);
    }

    @After
    public void tearDownHost() throws ReflectiveOperationException {
        try {
            Host.tearDown();
        } finally {
            // Placed in finally so the property and the map are cleared even when Host.tearDown
            // throws.
            System.clearProperty("zenvarel.sysfs.root");
            ((Map<?, ?>) get(system, "mProperties")).clear();
        }
    }

    private static Field field(Class<?> c, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only in the given class, so a field declared in a superclass is
        // not found.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A private field, e.g. what the app handed to a stand-in. */
    protected static Object get(Object o, String name) throws ReflectiveOperationException {
        // Looks up the field in the object's runtime class only.
        return field(o.getClass(), name).get(o);
    }

    protected static MediaFormat video(int width, int height) {
        return MediaFormat.createVideoFormat("video/avc", width, height);
    }

    protected static MediaFormat audio(String mime, int channels, String language) {
        // The 48000 Hz rate is fixed; only the MIME type, channel count and language vary between
        // tracks.
        MediaFormat f = MediaFormat.createAudioFormat(mime, 48000, channels);
        f.setString(MediaFormat.KEY_LANGUAGE, language);
        return f;
    }

    /** Opens MoviePlayer on a new 5 s file in Movies/, as a file manager's VIEW intent does. */
    protected File open(String name, MediaFormat... tracks) throws IOException {
        // Tracks are added before the launch so they are already there when the new player asks
        // the engine; a second open in one test appends to the first list.
        Engine.tracks.addAll(Arrays.asList(tracks));
        // The file is always a 5000 ms WAV in Movies/; only the MIME type on the intent depends on
        // the name, audio/wav for .wav and video/x-matroska for anything else.
        File file = Host.wav(new File(storage.getRoot(), "Movies/" + name), 5000);
        Host.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                name.endsWith(".wav") ? "audio/wav" : "video/x-matroska"));
        player = (MoviePlayer) Host.top();
        return file;
    }

    /** Opens the more panel and clicks one of its buttons, which must be shown and enabled. */
    protected void click(int id) {
        // The panel is opened first because checkedPerformClick fails on a view that is hidden or
        // disabled.
        player.findViewById(R.id.moreBtn).performClick();
        shadowOf((View) player.findViewById(id)).checkedPerformClick();
        Host.run(100);
    }

    protected static void tap(Dialog dialog, int id) {
        shadowOf((View) dialog.findViewById(id)).checkedPerformClick();
        Host.run(100);
    }

    protected static Dialog dialog() {
        // The last dialog shown, returned even after it has closed.
        return ShadowDialog.getLatestDialog();
    }

    /** The rows of the open option list; the row marked as selected starts with "*". */
    protected static List<String> rows() {
        ListView list = dialog().findViewById(R.id.ListView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            // Each adapter item is a map, and the row counts as selected when item_sel holds the
            // item_img_sel drawable.
            out.add((row.get("item_sel").equals(R.drawable.item_img_sel) ? "*" : "") + row.get("item_name"));
        }
        return out;
    }

    protected static void pick(int row) {
        // Clicks through the list's shadow, so the row does not have to be laid out on screen.
        shadowOf((ListView) dialog().findViewById(R.id.ListView)).performItemClick(row);
        Host.run(100);
    }

    protected boolean enabled(int id) {
        player.findViewById(R.id.moreBtn).performClick();
        // The panel is opened so the button is read in the state it has when shown.
        return player.findViewById(id).isEnabled();
    }

    /** The tab titles of the open track selection dialog, after showing tab {@code show}. */
    protected static List<String> tabs(int show) {
        ((ViewPager) dialog().findViewById(R.id.track_selection_dialog_view_pager)).setCurrentItem(show, false);
        // Running the looper lets the pager lay out the chosen tab before titles and rows are
        // read.
        Host.run(100);
        TabLayout tabs = dialog().findViewById(R.id.track_selection_dialog_tab_layout);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.add(tabs.getTabAt(i).getText().toString());
        }
        return out;
    }

    /** The track rows on the shown tab, after clicking the row {@code click} (if not null); "*" marks the checked row. */
    protected static List<String> tracks(String click) {
        List<CheckedTextView> rows = new ArrayList<>();
        // Only views actually visible are collected, so rows on the pager's other tabs, though
        // attached, are skipped.
        shown(dialog().getWindow().getDecorView(), rows);
        // A null click or an unmatched label clicks nothing, so tracks(null) only reads; rows are
        // read after the click, so the mark reflects it.
        rows.stream().filter(row -> row.getText().toString().equals(click)).forEach(row -> shadowOf(row).checkedPerformClick());
        List<String> out = new ArrayList<>();
        rows.forEach(row -> out.add((row.isChecked() ? "*" : "") + row.getText()));
        return out;
    }

    private static void shown(View view, List<CheckedTextView> out) {
        // getGlobalVisibleRect is false for a view clipped out entirely, which leaves out
        // off-screen pages, and a CheckedTextView is not searched further.
        if (view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(new Rect())) {
            if (view instanceof CheckedTextView) {
                out.add((CheckedTextView) view);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    shown(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
    }

    protected static String text(Dialog root, int id) {
        // The cast means id must name a TextView inside the dialog.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
