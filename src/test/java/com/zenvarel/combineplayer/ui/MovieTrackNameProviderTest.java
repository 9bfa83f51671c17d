/*
 * Opens a clip whose engine reports one video track and five audio tracks, then checks that the
 * track selection dialog labels each audio row by language, channel layout and the part of the
 * MIME type after the slash, marks the checked row with "*", and that choosing a row selects that
 * track in the engine and keeps it marked when reopened.
 */
package com.zenvarel.combineplayer.ui;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MenuTestBase;

import org.junit.Test;

import java.util.Arrays;

public class MovieTrackNameProviderTest extends MenuTestBase {
    @Test
    public void tracksAreLabelledByCodecLanguageAndChannels() throws Exception {
        // Track indexes follow argument order, with video at 0, so the French DTS track is index
        // 3; both "und" and an empty language come out as unknown, and a MIME with no slash keeps
        // its whole string.
        open("clip.mp4", MediaFormat.createVideoFormat("video/mp4v-es", 480, 480), audio("audio/mp4a-latm", 2, "en"),
                audio("audio/ac3", 6, "und"), audio("audio/vnd.dts", 8, "fr"), audio("audio/raw", 1, ""),
                audio("audio", 3, "de"));
        click(R.id.select_tracks_button);
        assertEquals(Arrays.asList("Video", "Audio"), tabs(0));
        assertEquals(Arrays.asList("*mpeg4"), tracks(null));
        tabs(1);
        assertEquals(Arrays.asList("*English, Stereo, mp4a-latm", "unknown, 5.1 surround sound, ac3",
                "French, 7.1 surround sound, dts", "unknown, Mono, raw", "German, Surround sound, audio"), tracks(null));
        tracks("French, 7.1 surround sound, dts");
        tap(dialog(), R.id.track_selection_dialog_ok_button);
        // selectTrack records only audio indexes, and this counts every track, so 3 means the
        // French track and not the third audio row.
        assertEquals(3, ((Engine) engine).audio);
        click(R.id.select_tracks_button);
        tabs(1);
        // Reopening reads getSelectedTrack, which now returns the recorded index, so the mark
        // moves to the third audio row, index 2.
        assertEquals("*French, 7.1 surround sound, dts", tracks(null).get(2));
    }
}
