/*
 * Scans a batch of file paths with MediaScannerConnection and hands the resulting Uris to a
 * ScanListener once a result has come back for each path. scanFiles stores the paths and connects,
 * and onMediaScannerConnected then queues one scanFile per path. onScanCompleted counts the
 * results. When the count reaches the number of paths, it disconnects, clears the batch fields,
 * resets the counter and calls the listener.
 */
package com.zenvarel.combineplayer;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mMediaScannerConnection = null;
    private String TAG = "FileBrowser_MediaScanner";
    private ScanListener mListener = null;
    private String[] filePaths;
    private String[] mimeTypes;
    private int scanTimes = 0;
    private ArrayList<Uri> uriList = new ArrayList<Uri>();
    private Context mContext = null;

    public MediaScanner(Context context, ScanListener listener) {
        mMediaScannerConnection = new MediaScannerConnection(context, this);
        mListener = listener;
    }

    public MediaScannerConnection scanFiles(String[] paths, String[] mimeTypes) {
        filePaths = paths;
        this.mimeTypes = mimeTypes;
        mMediaScannerConnection.connect();
        return mMediaScannerConnection;
    }

    public void stopScan() {
        if (mMediaScannerConnection != null)
            mMediaScannerConnection.disconnect();
    }

    @Override
    public void onMediaScannerConnected() {
        // Runs after connect() from scanFiles, so filePaths is set by now; each path is queued
        // with a null MIME type.
        for (int i = 0; i < filePaths.length; i++) {
            mMediaScannerConnection.scanFile(filePaths[i], null);
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // A null Uri becomes a placeholder, so each callback still adds one entry and the count
        // can reach filePaths.length.
        Uri file_uri = (uri == null) ? Uri.parse("/null/") : uri;
        // Entries are stored in the order the callbacks arrive, indexed by the running count.
        uriList.add(scanTimes++, file_uri);
        if (scanTimes == filePaths.length) {
            mMediaScannerConnection.disconnect();
            // Resetting the counter lets the next batch start its count from zero.
            scanTimes = 0;
            Log.i(TAG, "scan end-------");
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(filePaths));
            filePaths = null;
            mimeTypes = null;
            mMediaScannerConnection.disconnect();
            mMediaScannerConnection = null;
            if (mListener != null) {
                mListener.onScanComplete(uriList);
            }
        }
    }

    public interface ScanListener {
        void onScanComplete(ArrayList<Uri> uriList);
    }
}
