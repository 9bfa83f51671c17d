/*
 * Builds the toast text in three steps: a phrase for the what code, a phrase for the extra code,
 * then the extra number in brackets when it is not 0. The file name goes in front when a path is
 * given.
 */
package com.zenvarel.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Turns a MediaPlayer error pair into text for the error toast, e.g. "a.mp4: unknown error,
 * unsupported format (-1010)".
 */
public class ErrorInfo {
    public String getErrorInfo(Context context, int what, int extra, String path) {
        String text;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                text = "media server died";
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                text = "not valid for progressive playback";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                text = "unknown error";
                break;
            default:
                // An unlisted what code is shown raw, e.g. 700 gives "error 700".
                text = "error " + what;
                break;
        }
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                text += ", file or network I/O error";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                text += ", malformed stream";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                text += ", unsupported format";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                text += ", operation timed out";
                break;
            default:
                break;
        }
        // An extra of 0 adds nothing. An unlisted non-zero extra adds only its number, e.g. what
        // UNKNOWN with extra -5 gives "unknown error (-5)".
        if (extra != 0) {
            text += " (" + extra + ")";
        }
        // Only the part after the last '/' is kept, so "/sdcard/a.mp4" gives "a.mp4: ...". A path
        // without '/' is kept whole, because lastIndexOf returns -1.
        return path == null ? text : path.substring(path.lastIndexOf('/') + 1) + ": " + text;
    }
}
