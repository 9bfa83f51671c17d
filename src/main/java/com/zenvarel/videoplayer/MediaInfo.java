package com.zenvarel.videoplayer;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.text.format.Formatter;
import android.util.Log;

import com.zenvarel.combineplayer.CertificationTipUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the platform reports about the prepared file: its tracks, video size, frame rate and
 * duration. Track indices below count tracks of one type ("UI index"); anything the platform
 * does not report reads as -1, null or "".
 */
public class MediaInfo {
    private static final String TAG = "MediaInfo";
    private static final int TYPE_VIDEO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
    private static final int TYPE_AUDIO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
    private Context mContext;
    private MediaPlayer mPlayer;
    private MediaPlayer.TrackInfo[] mTracks = new MediaPlayer.TrackInfo[0];
    private MediaFormat[] mFormats = new MediaFormat[0];
    // Player track indices of the video, audio and teletext tracks.
    private final List<Integer> mVideo = new ArrayList<>();
    private final List<Integer> mAudio = new ArrayList<>();
    private final List<Integer> mTs = new ArrayList<>();
    private int mSelVideo = -1;
    private int mSelAudio = -1;
    private int mWidth = -1;
    private int mHeight = -1;
    private int mDurationSec = -1;
    private String mVideoMime;

    public MediaInfo(MediaPlayer mp, Context context) {
        mPlayer = mp;
        mContext = context;
    }

    /**
     * Reads the video size, the duration, the selected tracks and the player metrics.
     */
    public void initMediaInfo(MediaPlayer mp) {
        mPlayer = mp;
        try {
            mWidth = mp.getVideoWidth() > 0 ? mp.getVideoWidth() : -1;
            mHeight = mp.getVideoHeight() > 0 ? mp.getVideoHeight() : -1;
            int ms = mp.getDuration();
            mDurationSec = ms < 0 ? -1 : ms / 1000;
            mSelVideo = mp.getSelectedTrack(TYPE_VIDEO);
            mSelAudio = mp.getSelectedTrack(TYPE_AUDIO);
            PersistableBundle metrics = Build.VERSION.SDK_INT >= 26 ? mp.getMetrics() : null;
            mVideoMime = metrics == null ? null
                    : metrics.getString(MediaPlayer.MetricsConstants.MIME_TYPE_VIDEO);
        } catch (RuntimeException e) {
            Log.w(TAG, "initMediaInfo: " + e);
        }
    }

    /**
     * Sorts the tracks by type. Subtitle tracks with a teletext mime count as TS tracks.
     */
    public void setDefaultData(MediaPlayer.TrackInfo[] tracks) {
        mTracks = tracks == null ? new MediaPlayer.TrackInfo[0] : tracks;
        mFormats = new MediaFormat[mTracks.length];
        mVideo.clear();
        mAudio.clear();
        mTs.clear();
        for (int i = 0; i < mTracks.length; i++) {
            if (mTracks[i] == null)
                continue;
            mFormats[i] = formatOf(mTracks[i]);
            int type = mTracks[i].getTrackType();
            if (type == TYPE_VIDEO) {
                mVideo.add(i);
            } else if (type == TYPE_AUDIO) {
                mAudio.add(i);
            } else if ((type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
                    || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                    && mime(i).toLowerCase(Locale.ROOT).contains("teletext")) {
                mTs.add(i);
            }
        }
        if (mWidth < 0 || mHeight < 0) {
            mWidth = (int) num(videoFormat(), MediaFormat.KEY_WIDTH);
            mHeight = (int) num(videoFormat(), MediaFormat.KEY_HEIGHT);
        }
    }

    /**
     * Reads everything again from the player, e.g. once the frame rate is known.
     */
    public void getMetaData() {
        if (mPlayer == null)
            return;
        initMediaInfo(mPlayer);
        try {
            setDefaultData(mPlayer.getTrackInfo());
        } catch (RuntimeException e) {
            Log.w(TAG, "getMetaData: " + e);
        }
    }

    public void reset() {
        mPlayer = null;
        setDefaultData(null);
        mSelVideo = mSelAudio = mWidth = mHeight = mDurationSec = -1;
        mVideoMime = null;
    }

    public int getVideoTotalNum() {
        return mVideo.size();
    }

    public int getAudioTotalNum() {
        return mAudio.size();
    }

    public int getTsTotalNum() {
        return mTs.size();
    }

    public int getCurVideoIdx() {
        return mVideo.indexOf(mSelVideo);
    }

    public int getCurAudioIdx() {
        return mAudio.indexOf(mSelAudio);
    }

    /**
     * UI index to player track index; -1 when there is no such track.
     */
    public int getVideoIdx(int uiIdx) {
        return uiIdx >= 0 && uiIdx < mVideo.size() ? mVideo.get(uiIdx) : -1;
    }

    public int getAudioIdx(int uiIdx) {
        return uiIdx >= 0 && uiIdx < mAudio.size() ? mAudio.get(uiIdx) : -1;
    }

    public int getVideoWidth() {
        return mWidth;
    }

    public int getVideoHeight() {
        return mHeight;
    }

    public String getResolution() {
        return mWidth > 0 && mHeight > 0 ? mWidth + "x" + mHeight : "";
    }

    /**
     * In seconds.
     */
    public int getDuration() {
        return mDurationSec;
    }

    /**
     * Frames per second x100 (2397 for 23.97), or -1 when not reported.
     */
    public int getFps() {
        float fps = num(videoFormat(), MediaFormat.KEY_FRAME_RATE);
        return fps < 0 ? -1 : Math.round(fps * 100);
    }

    public int getBitrate() {
        return (int) num(videoFormat(), MediaFormat.KEY_BIT_RATE);
    }

    /**
     * The playing video's mime from the player metrics, e.g. "video/avc", or null.
     */
    public String getVideoFormatByMetrics() {
        return mVideoMime;
    }

    public String getVideoFormat(int videoIdx) {
        return mime(getVideoIdx(videoIdx));
    }

    public String getAudioMime(int audioIdx) {
        return mime(getAudioIdx(audioIdx));
    }

    public String getAudioCodecStrByMetrics(String audioMime, String videoMime) {
        return audioMime != null ? audioMime : "";
    }

    public String getAudioLanguage(int audioIdx) {
        int i = getAudioIdx(audioIdx);
        return i < 0 ? null : mTracks[i].getLanguage();
    }

    public int getChannel(int audioIdx) {
        int i = getAudioIdx(audioIdx);
        return i < 0 ? -1 : (int) num(mFormats[i], MediaFormat.KEY_CHANNEL_COUNT);
    }

    /**
     * which 0 gives the magazine, 1 the page. The platform reports no teletext page numbers, so
     * this is always -1 (no page to go to).
     */
    public int getTeletextSubtitlePage(int subId, int which) {
        return -1;
    }

    /**
     * The certification logo type for an audio mime, or -1 for none. Audio Vivid (audio/av3a)
     * is left to MoviePlayer, which sends its logo on its own.
     */
    public int checkAudioCertification(String mime) {
        if (mime == null)
            return -1;
        switch (mime) {
            case "audio/ac3":
                return CertificationTipUtils.AUDIO_TYPE_AC3;
            case "audio/eac3":
                return CertificationTipUtils.AUDIO_TYPE_EAC3;
            case "audio/eac3-joc":
                return CertificationTipUtils.AUDIO_TYPE_DDP_ATMOS;
            case "audio/ac4":
                return CertificationTipUtils.AUDIO_TYPE_AC4;
            case "audio/true-hd":
            case "audio/vnd.dolby.mlp":
                return CertificationTipUtils.AUDIO_TYPE_TRUE_HD;
            case "audio/vnd.dolby.mat":
                return CertificationTipUtils.AUDIO_TYPE_MAT;
            case "audio/vnd.dts":
                return CertificationTipUtils.AUDIO_TYPE_DTS;
            case "audio/vnd.dts.hd":
                return CertificationTipUtils.AUDIO_TYPE_DTS_HD;
            case "audio/vnd.dts.hd;profile=lbr":
                return CertificationTipUtils.AUDIO_TYPE_DTS_EXPRESS;
            default:
                return -1;
        }
    }

    /**
     * The stream-format notices among the vendor info codes get a toast. 8008 has its own toast
     * and 8012 shows the Dolby Vision logo in MoviePlayer.
     */
    public static boolean needShowOnUI(int what) {
        return getInfo(what, null) != null;
    }

    public static String getInfo(int what, Context context) {
        switch (what) {
            case 8005:
                return "DTS audio";
            case 8006:
                return "DTS Express audio";
            case 8007:
                return "DTS-HD Master Audio";
            case 8010:
                return "DTS Headphone:X audio";
            default:
                return null;
        }
    }

    public String getFileName(String path) {
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The file extension, e.g. "MP4", or the track mime when the name has none.
     */
    public String getFileType(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        if (dot >= 0)
            return name.substring(dot + 1).toUpperCase(Locale.ROOT);
        return mVideo.isEmpty() ? getAudioMime(0) : getVideoFormat(0);
    }

    /**
     * Human readable, e.g. "1.23 MB"; "" for anything that is not a local file.
     */
    public String getFileSize(String path) {
        File file = path == null ? null : new File(path);
        return file != null && file.isFile() ? Formatter.formatFileSize(mContext, file.length()) : "";
    }

    private String mime(int track) {
        MediaFormat f = track < 0 ? null : mFormats[track];
        String mime = f == null ? null : f.getString(MediaFormat.KEY_MIME);
        return mime == null ? "" : mime;
    }

    private MediaFormat videoFormat() {
        int i = getVideoIdx(Math.max(getCurVideoIdx(), 0));
        return i < 0 ? null : mFormats[i];
    }

    private static float num(MediaFormat f, String key) {
        if (f == null || !f.containsKey(key))
            return -1;
        try {
            return f.getInteger(key);
        } catch (ClassCastException e) {
            return f.getFloat(key);
        }
    }

    /**
     * TrackInfo.getFormat() returns null for audio and video tracks, so the format is read from
     * its field; where that is not allowed the parcel still gives the mime.
     */
    private static MediaFormat formatOf(MediaPlayer.TrackInfo track) {
        try {
            Field field = MediaPlayer.TrackInfo.class.getDeclaredField("mFormat");
            field.setAccessible(true);
            return (MediaFormat) field.get(track);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Parcel parcel = Parcel.obtain();
            track.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            parcel.readInt();
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, parcel.readString());
            parcel.recycle();
            return format;
        }
    }
}
