// Stand-in for the TV box maker's subtitle and teletext engine, which can't be had here: it renders
// nothing and keeps the state its callers drive. Track ids run over the internal tracks first, then
// the external files beside the source.
package com.zenvarel.app;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SubtitleManager {
    private static final int TYPE_NONE = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_BITMAP = 2;
    private static final List<String> TEXT_EXTENSIONS = Arrays.asList("srt", "ass", "ssa", "smi", "txt");

    private MediaPlayerExt mMediaPlayer;
    private String mSource;
    private final List<Integer> mInternal = new ArrayList<>();
    private List<File> mExternal = new ArrayList<>();
    private int mCurrent = -1;
    private int mDisplayType = TYPE_NONE;
    private boolean mDisplayEnabled;
    private boolean mVisible;
    private int mGravity;
    private int mTextColor;
    private int mTextSize;
    private int mTextStyle;
    private int mPosHeight;
    private float mImgRatioW = 1f;
    private float mImgRatioH = 1f;
    private int mImgMaxW;
    private int mImgMaxH;
    // Teletext page as magazine (0 stands for 8) and BCD page; no decoder, so bookkeeping only.
    private int mTtMagazine = 1;
    private int mTtPage = 0x00;

    public SubtitleManager(Context context) {
    }

    public void setMediaPlayer(MediaPlayerExt mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    public void setSource(String path) {
        mSource = path;
        mExternal = SubtitleUtils.externalFiles(path);
        mCurrent = -1;
        mDisplayType = TYPE_NONE;
    }

    public void resetTrackIdx() {
        mInternal.clear();
    }

    public void storeTrackIdx(int trackIdx) {
        mInternal.add(trackIdx);
    }

    public int total() {
        return mInternal.size() + mExternal.size();
    }

    // Sources are opened by setSource and storeTrackIdx already.
    public void start() {
    }

    // Opens the id the app assumes: the first external file if there is one, otherwise id 0.
    public void startSubtitle() {
        openIdx(mExternal.isEmpty() ? 0 : mInternal.size());
    }

    // 100 (subtitles off) and any other out-of-range id select no track.
    public void openIdx(int idx) {
        mCurrent = idx >= 0 && idx < total() ? idx : -1;
        mDisplayType = TYPE_NONE;
        if (mCurrent < 0) return;
        if (mCurrent >= mInternal.size()) {
            String name = mExternal.get(mCurrent - mInternal.size()).getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            mDisplayType = TEXT_EXTENSIONS.contains(ext) ? TYPE_TEXT : TYPE_BITMAP;
            return;
        }
        int trackIdx = mInternal.get(mCurrent);
        mDisplayType = TYPE_BITMAP;
        try {
            if (mMediaPlayer.getTrackInfo()[trackIdx].getTrackType()
                    == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                mDisplayType = TYPE_TEXT;
            }
            mMediaPlayer.selectTrack(trackIdx);
        } catch (RuntimeException e) {
            // No player, a player in the wrong state, or a track it no longer has.
        }
    }

    public int getDisplayType() {
        return mDisplayType;
    }

    public void stopSubtitle() {
        mVisible = false;
    }

    public void close() {
        mSource = null;
        mInternal.clear();
        mExternal = new ArrayList<>();
        mCurrent = -1;
        mDisplayType = TYPE_NONE;
        mVisible = false;
    }

    public void destroy() {
        close();
        mMediaPlayer = null;
    }

    public void destory() {
        destroy();
    }

    public void release() {
        destroy();
    }

    // No cue is held, so there is nothing to drop.
    public void resetForSeek() {
    }

    public void hide() {
        mVisible = false;
    }

    public void disableDisplay() {
        mDisplayEnabled = false;
        mVisible = false;
    }

    public void enableDisplay() {
        mDisplayEnabled = true;
    }

    public void display() {
        mVisible = mDisplayEnabled;
    }

    // cmd 31 goes to a page; cmds 0..3 (the colour keys) follow page links that only a decoder knows.
    public void ttControl(int cmd, int magazine, int page) {
        if (cmd == 31) ttGotoPage(magazine, page);
    }

    public void ttGotoPage(int magazine, int pageBcd) {
        mTtMagazine = magazine;
        mTtPage = pageBcd;
    }

    // Steps through pages 100..899 and wraps around.
    public void ttNextPage(int dir) {
        int number = (mTtMagazine == 0 ? 8 : mTtMagazine) * 100 + (mTtPage >> 4) * 10 + (mTtPage & 0xf);
        number = Math.floorMod(number - 100 + dir, 800) + 100;
        int rest = number % 100;
        ttGotoPage(number / 100 % 8, (rest / 10) << 4 | rest % 10);
    }

    public void ttGoHome() {
        ttGotoPage(1, 0x00);
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setTextSize(int size) {
        mTextSize = size;
    }

    public void setTextStyle(int style) {
        mTextStyle = style;
    }

    public void setPosHeight(int height) {
        mPosHeight = height;
    }

    public void setImgSubRatio(float ratioW, float ratioH, int maxW, int maxH) {
        mImgRatioW = ratioW;
        mImgRatioH = ratioH;
        mImgMaxW = maxW;
        mImgMaxH = maxH;
    }
}
