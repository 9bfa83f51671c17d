package com.zenvarel.videoplayer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Calls its listener once on the main thread, the set time after startTrack, unless stopTrack
 * runs first. It can be started again; stopTrack is safe at any time and from any thread.
 */
public class TimeoutTracker {
    private static final String TAG = "TimeoutTracker";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mName;
    private final boolean mRepeat;
    private final boolean mDebug;
    private long mTimeoutMs;
    private TimeoutListener mListener;
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            TimeoutListener listener;
            synchronized (TimeoutTracker.this) {
                listener = mListener;
                if (mRepeat) {
                    mHandler.postDelayed(this, mTimeoutMs);
                }
            }
            if (mDebug) {
                Log.d(TAG, mName + " timeout");
            }
            if (listener != null) {
                listener.onTimeout();
            }
        }
    };

    public interface TimeoutListener {
        void onTimeout();
    }

    /**
     * repeat fires again every period until stopTrack; debug logs each start, stop and timeout.
     */
    public TimeoutTracker(String name, boolean repeat, boolean debug) {
        mName = name;
        mRepeat = repeat;
        mDebug = debug;
    }

    public synchronized void setTimeoutValue(long ms) {
        mTimeoutMs = ms;
    }

    public synchronized void setTrackListener(TimeoutListener listener) {
        mListener = listener;
    }

    public synchronized void startTrack() {
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, mTimeoutMs);
        if (mDebug) {
            Log.d(TAG, mName + " start, " + mTimeoutMs + " ms");
        }
    }

    public synchronized void stopTrack() {
        mHandler.removeCallbacks(mTimeout);
        if (mDebug) {
            Log.d(TAG, mName + " stop");
        }
    }
}
