/*
 * Runs the app the way a device would, with Host acting as the system. It makes start.folder the
 * storage, then launches either the launcher activity or a VIEW intent for start.open. After
 * start.seconds of device time it prints the top activity's class and every text a user sees, and
 * saves a PNG of the window.
 */
package com.zenvarel;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start under Robolectric, its host here (not a test): README's start command runs it.
 * -Dstart.folder=DIR (the device's storage), -Dstart.open=FILE_OR_URL (sent as a file manager's
 * VIEW intent), -Dstart.seconds=N, -Dstart.shot=PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("start.folder", ".")).getAbsoluteFile();
        Host.setUp(folder);
        String open = System.getProperty("start.open", "");
        Intent intent = null;
        if (!open.isEmpty()) {
            // A relative start.open is resolved against the storage folder, but this file is used
            // only when open has no "://".
            File file = new File(open).isAbsolute() ? new File(open) : new File(folder, open);
            Uri uri = open.contains("://") ? Uri.parse(open) : Uri.fromFile(file);
            String type = java.net.URLConnection.guessContentTypeFromName(uri.getPath());
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type == null ? "video/*" : type);
        }
        Host.launch(intent);
        // The default 5 becomes 5000 ms, which Host.run advances in 50 ms slices.
        Host.run(Long.parseLong(System.getProperty("start.seconds", "5")) * 1000);
        System.out.println("== on screen: " + Host.top().getClass().getName());
        for (String text : Host.texts()) {
            System.out.println(text);
        }
        File shot = new File(System.getProperty("start.shot", "target/screenshot.png")).getAbsoluteFile();
        Host.screenshot(shot);
        System.out.println("== screenshot: " + shot);
    }
}
