/*
 * Builds the label for one track in the track-selection list from the media info. Video tracks are
 * named by a shortened codec. Audio tracks are named by language, channel layout and codec, joined
 * with a localized separator, and any other type by its index. An empty result becomes the
 * localized unknown-track string, and the resources given to the constructor supply every
 * localized piece.
 */
package com.zenvarel.combineplayer.ui;

import android.content.res.Resources;
import android.text.TextUtils;

import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MediaInfo;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;

public class MovieTrackNameProvider {
    private final static String TAG = "MovieTrackNameProvider";

    private final Resources resources;

    public MovieTrackNameProvider(Resources resources) {
        this.resources = Assertions.checkNotNull(resources);
    }

    public String getTrackName(int type, MediaInfo mediaInfo, int index) {
        String trackName;
        if (type == C.TRACK_TYPE_VIDEO) {
            String codec =  mediaInfo.getVideoFormatByMetrics();
            if (codec == null) {
                codec = mediaInfo.getVideoFormat(mediaInfo.getCurVideoIdx());
            } else {
                // Keeps the part after the first slash, then maps a few known names to short
                // forms. For example "video/mp4v-es" becomes "mpeg4", while "video/avc" matches
                // nothing and stays "avc".
                codec = codec.split("/")[1];
                if (codec.contains("vp9")) {
                    codec = "vp9";
                } else if (codec.contains("vp8")) {
                    codec = "vp8";
                } else if (codec.contains("vp6")) {
                    codec = "vp6";
                } else if (codec.contains("x-motion-jpeg")) {
                    codec = "mjpeg";
                } else if (codec.contains("mp4v-es")) {
                    codec = "mpeg4";
                }
            }
            trackName = codec;
        } else if (type == C.TRACK_TYPE_AUDIO) {
            String codec = mediaInfo.getAudioCodecStrByMetrics
                    (mediaInfo.getAudioMime(index), mediaInfo.getVideoFormatByMetrics());
            // Text after the first dot wins; otherwise an "audio/" prefix is dropped; otherwise
            // the string is kept whole. For example "audio/mp4a-latm" has no dot and becomes
            // "mp4a-latm", while "audio/vnd.dts" becomes "dts".
            int pos = codec.indexOf(".");
            if (pos < 0) {
                pos = codec.indexOf("audio/");
                if (pos >= 0) {
                    pos += 6;
                } else {
                    pos = 0;
                }
                codec = codec.substring(pos);
            } else {
                codec = codec.substring(pos + 1);
            }
            // The language and channel parts fall back to "unknown" instead of an empty string, so
            // missing metadata still shows in the label.
            trackName = joinWithSeparator(buildLanguageString(mediaInfo.getAudioLanguage(index)),
                    buildAudioChannelString(mediaInfo, index), codec);
        } else {
            // Types other than video and audio, such as text, are labeled only by their index.
            trackName = "" + index;
        }
        return trackName.length() == 0 ? resources.getString(R.string.exo_track_unknown) : trackName;
    }

    private String buildResolutionString(MediaInfo mediaInfo) {
        int width = mediaInfo.getVideoWidth();
        int height = mediaInfo.getVideoHeight();
        return width == Format.NO_VALUE || height == Format.NO_VALUE ? ""
                : resources.getString(R.string.exo_track_resolution, width, height);
    }

    private String buildBitrateString(MediaInfo mediaInfo) {
        int bitrate = mediaInfo.getBitrate();
        // Divides by one million for display, so 2500000 is shown as 2.5.
        return bitrate == Format.NO_VALUE ? ""
                : resources.getString(R.string.exo_track_bitrate, bitrate / 1000000f);
    }

    private String buildAudioChannelString(MediaInfo mediaInfo, int index) {
        int channelCount = mediaInfo.getChannel(index);
        // Negative counts, including the no-value marker, read as "unknown". Six and seven
        // channels both count as 5.1, eight as 7.1, and any other count above two gets the generic
        // surround label.
        if (channelCount == Format.NO_VALUE || channelCount < 0) {
            return "unknown";
        }
        switch (channelCount) {
            case 0:
                return "0";
            case 1:
                return resources.getString(R.string.exo_track_mono);
            case 2:
                return resources.getString(R.string.exo_track_stereo);
            case 6:
            case 7:
                return resources.getString(R.string.exo_track_surround_5_point_1);
            case 8:
                return resources.getString(R.string.exo_track_surround_7_point_1);
            default:
                return resources.getString(R.string.exo_track_surround);
        }
    }

    private String buildLanguageString(String language) {
        // An empty tag or "und", the code for an undetermined language, yields "unknown".
        if (TextUtils.isEmpty(language) || "und".equals(language)) {
            return "unknown";
        } else {
            // From API 21 the string is parsed as a language tag, so a form like "en-US" resolves
            // to language plus region. Older releases treat the whole string as a bare language
            // code. The name comes out in the default locale.
            Locale languageLocale = Util.SDK_INT >= 21 ? Locale.forLanguageTag(language)
                    : new Locale(language);
            return languageLocale.getDisplayName();
        }
    }

    private String joinWithSeparator(String... items) {
        String itemList = "";
        for (String item : items) {
            // Empty items are skipped. The first non-empty item starts the list, and each later
            // one is appended through the localized list format string.
            if (item.length() > 0) {
                itemList = TextUtils.isEmpty(itemList) ? item
                        : resources.getString(R.string.exo_item_list, itemList, item);
            }
        }
        return itemList;
    }

}
