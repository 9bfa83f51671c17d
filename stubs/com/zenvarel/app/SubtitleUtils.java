// Stand-in for the TV box maker's subtitle helper, which can't be had here: it counts the external
// subtitle files that sit beside a media file and share its base name.
package com.zenvarel.app;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SubtitleUtils {
    private static final String[] EXTENSIONS = {".srt", ".ass", ".ssa", ".smi", ".sub", ".idx", ".txt"};

    private final String mPath;

    public SubtitleUtils(String path) {
        mPath = path;
    }

    public int getExSubTotal() {
        return externalFiles(mPath).size();
    }

    // The subtitle files beside a local media file, sorted by name; empty for a URL, a missing
    // file or null. SubtitleManager orders its external tracks the same way.
    static List<File> externalFiles(String path) {
        List<File> subs = new ArrayList<>();
        if (path == null || path.contains("://")) return subs;
        File media = new File(path).getAbsoluteFile();
        File[] files = media.isFile() ? media.getParentFile().listFiles() : null;
        if (files == null) return subs;
        String base = baseName(media.getName());
        for (File f : files) {
            String ext = f.getName().substring(baseName(f.getName()).length()).toLowerCase(Locale.ROOT);
            if (f.isFile() && baseName(f.getName()).equals(base) && Arrays.asList(EXTENSIONS).contains(ext)) {
                subs.add(f);
            }
        }
        subs.sort(null);
        return subs;
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
