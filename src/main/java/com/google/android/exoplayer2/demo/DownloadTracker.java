package com.google.android.exoplayer2.demo;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.offline.DownloadRequest;

/** Tracks downloaded media. This app has no download feature, so nothing is ever downloaded. */
public class DownloadTracker {

    @Nullable
    public DownloadRequest getDownloadRequest(Uri uri) {
        return null;
    }
}
