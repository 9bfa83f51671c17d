/*
 * Acts as the device for code under Robolectric. It keeps a stack of activity controllers that
 * mirrors the activities the app starts and finishes, and fires surface callbacks as a window
 * system would. It also answers MediaPlayer from WAV headers and collects the texts a user would
 * see. setUp must run before launch. run then advances the main looper in 50 ms slices, and each
 * slice's step starts new activities, pops finishing ones, resumes the one beneath and creates
 * surfaces for the top window. stop sits between these: it pauses, tears down surfaces, then
 * stops, so surfaceDestroyed falls between pause and stop.
 */
package com.zenvarel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The host's part, as a device and its window system would play it under Robolectric: the storage,
 * the permissions a user grants, the media engine's view of a file, SurfaceHolder callbacks, and an
 * activity stack that follows the activities the app starts and finishes.
 */
public final class Host {
    /**
     * Bottom first, with the top activity last; each controller stays here until Host destroys it.
     */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Holders whose surfaceCreated has fired and whose surfaceDestroyed has not. Matching is by
     * identity, so each holder is created and destroyed once per cycle.
     */
    private static final Set<SurfaceHolder> created = Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    private Host() {
    }

    /** Makes {@code storage} the device's storage, grants the media permissions, plays WAV files. */
    public static void setUp(File storage) {
        // Static state survives between tests, so a stale controller from an earlier test would
        // otherwise be taken as top.
        stack.clear();
        created.clear();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        // From here on, every MediaPlayer data source is looked up through mediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
    }

    /**
     * Closes the activities still open, top first, as the system does when the task goes away. A
     * test that leaves one open leaves its timers running (a resume countdown ticks on a
     * java.util.Timer) and they would drive it, and its MediaPlayer, during the next test.
     */
    public static void tearDown() {
        if (!stack.isEmpty()) {
            // Only the top needs stopping: each activity beneath was stopped when start put
            // another above it.
            stop(stack.get(stack.size() - 1));
        }
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).destroy();
        }
        created.clear();
    }

    /** The engine's view of a data source: a WAV file plays for its real length, another fails. */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            // The source string is private to DataSource, so reflection reads it.
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String path = (String) f.get(source);
            InputStream in = path.contains("://") && !path.startsWith("file://")
                    ? new URL(path).openStream()
                    : new java.io.FileInputStream(path.replaceFirst("^file://", ""));
            int ms;
            try {
                ms = wavDurationMs(in);
            } catch (IOException e) {
                // A truncated header, or a file with no data chunk, ends in an IOException such as
                // EOFException and counts as not a WAV.
                ms = -1;
            }
            if (ms < 0) {
                // Opened but not playable: the engine reports an unsupported format once it starts.
                ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
                broken.scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN,
                        android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
                return broken;
            }
            return new ShadowMediaPlayer.MediaInfo(ms, 0);
        } catch (Exception e) {
            // A missing file, an unreachable URL or an unreadable field returns null to the
            // provider.
            return null;
        }
    }

    /** The duration a RIFF/WAVE header gives, or -1. */
    public static int wavDurationMs(InputStream stream) throws IOException {
        try (DataInputStream in = new DataInputStream(stream)) {
            byte[] id = new byte[4];
            in.readFully(id);
            // The RIFF size is skipped; the length comes only from the fmt and data chunks.
            in.readInt();
            byte[] wave = new byte[4];
            in.readFully(wave);
            if (!"RIFF".equals(new String(id)) || !"WAVE".equals(new String(wave))) {
                return -1;
            }
            long byteRate = 0;
            while (true) {
                in.readFully(id);
                // WAV sizes are little-endian while DataInputStream reads big-endian, so the bytes
                // are reversed and masked to an unsigned value.
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id);
                if (chunk.equals("fmt ")) {
                    // This skips the format, channel and sample-rate fields, 8 bytes, then reads
                    // the byte rate. The 12 bytes used so far are taken off the chunk size.
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    in.skipBytes((int) size - 12);
                } else if (chunk.equals("data")) {
                    // For a 1000 ms file from wav(), the data chunk is 16000 bytes at 16000
                    // bytes/s, and 16000*1000/16000 gives 1000. A data chunk that comes before fmt
                    // leaves the byte rate 0 and gives -1.
                    return byteRate == 0 ? -1 : (int) (size * 1000 / byteRate);
                } else {
                    in.skipBytes((int) size);
                }
            }
        }
    }

    /** Writes a silent 8 kHz mono 16-bit WAV file of the given length. */
    public static File wav(File file, int ms) throws IOException {
        // Two bytes per sample at 8000 Hz, so 1000 ms takes 16000 bytes. ms must stay below 134218
        // for 16000*ms to fit in an int.
        int data = 8000 * 2 * ms / 1000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte PCM header: RIFF size 36 plus data, a 16-byte fmt chunk, format 1,
        // one channel, 8000 Hz, 16000 bytes/s, block align 2, 16 bits. ByteBuffer.allocate fills
        // the rest with zeros, which is silence.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(data);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** Serves {@code file} at every path of a server on 127.0.0.1, as a local media server would. */
    public static com.sun.net.httpserver.HttpServer serve(File file) throws IOException {
        byte[] body = java.nio.file.Files.readAllBytes(file.toPath());
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets the whole file with status 200 and its exact length, whatever the
            // path or any Range header.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Starts the launcher activity, or the activity that {@code intent} resolves to. */
    public static Activity launch(Intent intent) {
        if (intent == null) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        start(intent);
        // The 500 ms run lets the new activity settle and start any activity it launches in turn.
        run(500);
        return top();
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Sends the top activity to the background, runs {@code whileStopped}, and brings it back. */
    public static Activity background(Runnable whileStopped) {
        ActivityController<? extends Activity> top = stop(stack.get(stack.size() - 1));
        whileStopped.run();
        // The same controller is restarted and resumed, so the returned activity is the same
        // instance that was stopped, and run(0) fires its surfaces again.
        top.restart().resume().topActivityResumed(true);
        run(0);
        return top();
    }

    /** Runs the main looper for {@code ms} of device time, as the host would. */
    public static void run(long ms) {
        // Time moves in 50 ms slices, rounded up: run(0) is one step, run(100) two slices and
        // three steps, run(120) 150 ms.
        for (long t = 0; t < ms; t += 50) {
            step();
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        step();
    }

    private static void step() {
        Intent next;
        // Intents the app started since the last step are turned into activities first, so a
        // finish made in the same step is seen against the new stack.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(next);
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            // A finishing activity is stopped and then destroyed, and the one revealed beneath it
            // is restarted and resumed in turn.
            stop(stack.remove(stack.size() - 1)).destroy();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
            }
        }
        if (!stack.isEmpty()) {
            // Only the top window gets surfaces, as only it is on screen.
            fireSurfaces(top().getWindow().getDecorView());
        }
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            // An intent that no activity resolves is dropped without an error.
            if (info == null) {
                return;
            }
            name = info.activityInfo.name;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // Removes activities from the top down while any instance of the class remains,
                // the matching one included. Starting Player on the stack Main, Player, Other
                // leaves only Main, and a new Player goes on top of it.
                for (int i = stack.size() - 1; i >= 0 && stack.stream().anyMatch(c -> c.get().getClass() == cls); i--) {
                    stop(stack.remove(i)).destroy();
                }
            }
            if (!stack.isEmpty()) {
                stop(stack.get(stack.size() - 1));
            }
            // setup takes the new activity through create, start and resume to visible.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pauses and stops an activity; its surfaces go in between, as the window system's do. */
    private static ActivityController<? extends Activity> stop(ActivityController<? extends Activity> c) {
        c.pause();
        destroySurfaces(c.get().getWindow().getDecorView());
        return c.stop();
    }

    private static void destroySurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            if (created.remove(holder)) {
                // The callbacks are copied before they are called, since a callback may remove
                // itself from the holder while this runs.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceDestroyed(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                destroySurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void fireSurfaces(View view) {
        // A detached SurfaceView is skipped here and picked up by a later step once it is
        // attached.
        if (view instanceof SurfaceView && view.isAttachedToWindow()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            if (created.add(holder)) {
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    // A view not yet laid out measures 0, so the size passed is at least 1×1.
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, Math.max(view.getWidth(), 1),
                            Math.max(view.getHeight(), 1));
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                fireSurfaces(group.getChildAt(i));
            }
        }
    }

    /** The texts a user sees: the top activity's, the open dialog's, and every toast shown. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing, and only the most recent one is read.
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (toast.getView() != null) {
                List<String> texts = new ArrayList<>();
                // Toast views are not attached to a window, so their texts are read without the
                // on-screen check.
                collect(toast.getView(), texts, false);
                out.add("toast: " + String.join(" ", texts));
            }
        }
        // A toast shown as plain text has no view here, and its text comes from ShadowToast
        // instead.
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        collect(view, out, true);
    }

    private static void collect(View view, List<String> out, boolean onScreen) {
        // An invisible view hides its whole subtree. In on-screen mode, so does a view with no
        // visible area.
        if (view.getVisibility() != View.VISIBLE
                || onScreen && !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        // A TextView with text, which includes buttons and edit fields, is added whole. Empty ones
        // add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out, onScreen);
            }
        }
    }

    /** Draws the top activity's window into a PNG (needs GraphicsMode NATIVE). */
    public static void screenshot(File png) throws IOException {
        View root = top().getWindow().getDecorView();
        // A window not yet laid out is drawn into a 1×1 bitmap rather than a zero-sized one.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The PNG's folder is not created here, so it must already exist.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
