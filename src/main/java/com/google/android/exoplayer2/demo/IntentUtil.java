package com.google.android.exoplayer2.demo;

import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;

import java.util.ArrayList;
import java.util.List;

/** Builds the playlist from the intents that start PlayerActivity. */
public final class IntentUtil {

    private IntentUtil() {}

    /**
     * VIEW_LIST carries the URIs as extras uri_0..uri_n, any other action the data URI. Each item
     * gets the media id "_N", N being its index in the list.
     */
    public static List<MediaItem> createMediaItemsFromIntent(Intent intent) {
        List<MediaItem> mediaItems = new ArrayList<>();
        if ("com.google.android.exoplayer.demo.action.VIEW_LIST".equals(intent.getAction())) {
            for (int i = 0; intent.hasExtra("uri_" + i); i++) {
                mediaItems.add(createMediaItem(Uri.parse(intent.getStringExtra("uri_" + i)), i));
            }
        } else {
            mediaItems.add(createMediaItem(intent.getData(), 0));
        }
        return mediaItems;
    }

    private static MediaItem createMediaItem(Uri uri, int index) {
        return new MediaItem.Builder().setUri(uri).setMediaId("_" + index).build();
    }
}
