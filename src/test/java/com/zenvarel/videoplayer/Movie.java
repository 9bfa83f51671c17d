package com.zenvarel.videoplayer;

import android.app.Activity;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvarel.Host;
import com.zenvarel.combineplayer.TTPageUtils;
import com.zenvarel.combineplayer.ui.MoviePlayerControlView;
import com.zenvarel.exoplayer2.demo.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/** MoviePlayer's tests' shared steps: a folder of WAV files opened from the Local tab. */
public final class Movie {
    private Movie() {
    }

    /**
     * The engine reports {@code audioTracks} PCM audio tracks for a file, the one at {@code timedText}
     * being a timed-text track instead, and records selectTrack.
     */
    @Implements(MediaPlayer.class)
    public static class Engine extends ShadowMediaPlayer {
        public static int audioTracks = 1;
        public static int timedText = -1;
        public static int selected = -1;

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() throws ReflectiveOperationException {
            Constructor<MediaPlayer.TrackInfo> c =
                    MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
            c.setAccessible(true);
            MediaPlayer.TrackInfo[] out = new MediaPlayer.TrackInfo[audioTracks];
            for (int i = 0; i < out.length; i++) {
                out[i] = c.newInstance(i == timedText ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                        : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO,
                        MediaFormat.createAudioFormat("audio/raw", 8000, 1));
            }
            return out;
        }

        @Implementation
        protected void selectTrack(int index) {
            selected = index;
        }
    }

    /** storage/movies holds sub/, a.wav (3 s), b.wav (2 s) and notes.txt. */
    public static File folder(File storage) throws IOException {
        File dir = new File(storage, "movies");
        Host.wav(new File(dir, "a.wav"), 3000);
        Host.wav(new File(dir, "b.wav"), 2000);
        new File(dir, "notes.txt").createNewFile();
        new File(dir, "sub").mkdirs();
        Host.setUp(storage);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Engine.audioTracks = 1;
        Engine.timedText = -1;
        TTPageUtils.mSubFlagTtxPage = false; // as in a new process
        return dir;
    }

    /** Clicks the row of the top activity's list showing {@code name} (Local Disk: the storage row). */
    public static void click(String name) {
        ListView list = find(Host.top().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name) || name.equals("Local Disk")) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                Host.run(500);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Starts the app from the launcher and opens Local Disk, movies and then {@code name}. */
    public static MoviePlayer open(String name) {
        Host.launch(null);
        click("Local Disk");
        click("movies");
        click(name);
        return (MoviePlayer) Host.top();
    }

    public static MyMediaPlayer player(Activity a) {
        return get(a, "mMediaPlayer");
    }

    public static MoviePlayerControlView controller(Activity a) {
        return a.findViewById(R.id.controler);
    }

    /** Clicks the view {@code id} of the top activity and runs 100 ms. */
    public static void tap(int id) {
        Host.top().findViewById(id).performClick();
        Host.run(100);
    }

    /** Presses and releases a key on the top activity and runs 100 ms. */
    public static void key(int code) {
        Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.run(100);
    }

    public static String current() {
        String cur = PlayList.getinstance().getcur();
        return cur.substring(cur.lastIndexOf('/') + 1);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) {
            return (T) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
