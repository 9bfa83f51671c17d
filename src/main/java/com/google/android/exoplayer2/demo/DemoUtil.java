/*
 * Lazily builds process-wide singletons for the data source factory and the download tracker, and
 * builds a fresh renderers factory on every call. Both getters are synchronized on the class, so
 * concurrent first calls still share one instance, and only the application context is passed into
 * what they build.
 */
package com.google.android.exoplayer2.demo;

import android.content.Context;

import com.zenvarel.exoplayer2.demo.BuildConfig;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

/** Process-wide factories shared by the player screens. */
public final class DemoUtil {
    /**
     * Created on the first getDataSourceFactory call and reused after that; read and written only
     * under the class lock.
     */
    private static DataSource.Factory dataSourceFactory;
    private static DownloadTracker downloadTracker;

    private DemoUtil() {}

    /** Local (file, content, asset) and http(s) sources; one instance per process. */
    public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
        if (dataSourceFactory == null) {
            dataSourceFactory = new DefaultDataSourceFactory(
                    context.getApplicationContext(), new DefaultHttpDataSource.Factory());
        }
        return dataSourceFactory;
    }

    /** Extension renderers are used only by flavors built with decoder extensions. */
    public static DefaultRenderersFactory buildRenderersFactory(
            Context context, boolean preferExtensionDecoders) {
        // Worked cases: a build without decoder extensions gets OFF whatever the flag says; with
        // extensions, true gives PREFER and false gives ON.
        int extensionRendererMode = !BuildConfig.USE_DECODER_EXTENSIONS
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
                : preferExtensionDecoders
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
        return new DefaultRenderersFactory(context.getApplicationContext())
                .setExtensionRendererMode(extensionRendererMode);
    }

    /**
     * Same lazy pattern as the data source factory; the context argument plays no part in building
     * the tracker.
     */
    public static synchronized DownloadTracker getDownloadTracker(Context context) {
        if (downloadTracker == null) {
            downloadTracker = new DownloadTracker();
        }
        return downloadTracker;
    }
}
