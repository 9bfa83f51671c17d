package com.zenvarel.videoplayer;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide play list: paths (and, in uri mode, Uris at the same indices) with a current
 * index. Browsers fill it before starting the player, which then walks it.
 */
public class PlayList {
    private static final PlayList sInstance = new PlayList();
    private static boolean sUseUri = false;
    public String rootPath;
    private List<String> mList = new ArrayList<>();
    private List<Uri> mUriList = new ArrayList<>();
    private int mIndex = -1;
    private List<String> mListBac;
    private List<Uri> mUriListBac;
    private int mIndexBac = -1;
    private boolean mUseUriBac = false;

    private PlayList() {
    }

    public static PlayList getinstance() {
        return sInstance;
    }

    public static synchronized void setUseUri(boolean useUri) {
        sUseUri = useUri;
    }

    public static synchronized boolean getUseUri() {
        return sUseUri;
    }

    /**
     * Copies the paths and empties the Uri list; the uri flag is left as it is.
     */
    public synchronized void setlist(List<String> list, int index) {
        mList = new ArrayList<>(list);
        mUriList = new ArrayList<>();
        mIndex = index;
    }

    public synchronized void setUriList(List<Uri> list, int index) {
        mUriList = new ArrayList<>(list);
        mIndex = index;
    }

    /**
     * Null when the list is empty or the index is outside it.
     */
    public synchronized String getcur() {
        return mIndex >= 0 && mIndex < mList.size() ? mList.get(mIndex) : null;
    }

    /**
     * Null when the index is outside the Uri list.
     */
    public synchronized Uri getCurrentUri() {
        return mIndex >= 0 && mIndex < mUriList.size() ? mUriList.get(mIndex) : null;
    }

    public synchronized int getindex() {
        return mList.isEmpty() ? -1 : mIndex;
    }

    /**
     * Both moves wrap around; only an empty list gives null.
     */
    public synchronized String movenext() {
        return move(1);
    }

    public synchronized String moveprev() {
        return move(-1);
    }

    private String move(int step) {
        int size = mList.size();
        if (size == 0) {
            return null;
        }
        mIndex = ((mIndex + step) % size + size) % size;
        return mList.get(mIndex);
    }

    public synchronized void backupCurrentListAndPos() {
        mListBac = new ArrayList<>(mList);
        mUriListBac = new ArrayList<>(mUriList);
        mIndexBac = mIndex;
        mUseUriBac = getUseUri();
    }

    public synchronized void restoreListAndPos() {
        if (mListBac == null) {
            return;
        }
        mList = mListBac;
        mUriList = mUriListBac;
        mIndex = mIndexBac;
        setUseUri(mUseUriBac);
        mListBac = null;
        mUriListBac = null;
    }

    public synchronized void clear() {
        mList = new ArrayList<>();
        mUriList = new ArrayList<>();
        mIndex = -1;
        rootPath = null;
    }
}
