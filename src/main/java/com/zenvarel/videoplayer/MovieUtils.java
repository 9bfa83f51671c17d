/*
 * Writes info-level log lines only while the DEBUG flag is true.
 */
package com.zenvarel.videoplayer;

import android.util.Log;

public class MovieUtils {
    private static boolean DEBUG = true;
    public static void LOGI(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }
}
