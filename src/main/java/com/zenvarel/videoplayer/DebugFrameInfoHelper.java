/*
 * Shows a media player's frame-drop statistics in a TextView and refreshes them once a second
 * while started. start runs the first update, and each update writes the text and re-posts this
 * Runnable on the TextView until stop removes the pending callback. Each query builds a request
 * Parcel, calls the player superclass's invoke method by reflection, and reads the reply into a
 * DropFrameInfo.
 */
package com.zenvarel.videoplayer;

import android.os.Parcel;
import android.util.Log;
import android.widget.TextView;

import com.zenvarel.app.MediaPlayerExt;

import java.lang.reflect.Method;

public class DebugFrameInfoHelper implements Runnable {
    private final String TAG = "DebugFrameInfo";
    private final MediaPlayerExt mMediaPlayer;
    private final TextView textView;
    /**
     * Guards start and stop so that repeated calls neither post duplicate callbacks nor remove
     * them twice.
     */
    private boolean started;
    /**
     * Holds one reply, with fields filled in the same order they are read from the reply Parcel.
     */
    public class DropFrameInfo {
        int interfaceVersion;
        int code;
        int totalFrame;
        int totalDropped;
        int playerDropped;
        int vppDropped;

        @Override
        public String toString() {
            return "DropFrameInfo{" +
                    "interfaceVersion=" + interfaceVersion +
                    ", code=" + code +
                    ", totalFrame=" + totalFrame +
                    ", totalDropped=" + totalDropped +
                    ", playerDropped=" + playerDropped +
                    ", vppDropped=" + vppDropped +
                    '}';
        }
    }

    public DebugFrameInfoHelper(TextView textview, MediaPlayerExt player) {
        textView = textview;
        mMediaPlayer = player;
    }

    /**
     * Starts periodic updates of the {@link TextView}. Must be called from the application's main
     * thread.
     */
    public final void start() {
         if (started) {
            return;
        }
        started = true;
        updateAndPost();
    }

    /** Stops periodic updates of the {@link TextView}. */
    public final void stop() {
        if (!started) {
            return;
        }
        started = false;
        textView.removeCallbacks(this);
    }

    protected final void updateAndPost() {
        if (textView == null) {
            Log.e(TAG,"textView is null, return");
            return;
        }
        textView.setText(getDebugString());
        // Removing first leaves at most one pending callback, so a direct call while started does
        // not double the refresh rate.
        textView.removeCallbacks(this);
        textView.postDelayed(this, REFRESH_INTERVAL_MS);
    }

    @Override
    public void run() {
        updateAndPost();
    }

    protected String getDebugString() {
        // get frame drop info here
        DropFrameInfo frameInfo = getDropFrameInfo(mMediaPlayer);
        if (frameInfo != null) {
            return frameInfo.toString();
        } else{
            Log.i(TAG,"Frame info is null");
        }
        // An empty string clears the view when the query fails.
        return "";
    }

    public DropFrameInfo getDropFrameInfo(MediaPlayerExt mediaPlayerExt) {
        Parcel req = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        DropFrameInfo frameInfo = new DropFrameInfo();
        try {
            req.writeInterfaceToken(IMEDIA_PLAYER);
            req.writeInt(INVOKE_GET_DROP_FRAME_INFO);
            req.writeInt(0);
            // Looks up invoke on the direct superclass of the runtime class, so a deeper subclass
            // may not declare it there, which throws and lands in the catch.
            Method m = mediaPlayerExt.getClass().getSuperclass().getDeclaredMethod("invoke", Parcel.class, Parcel.class);
            m.invoke(mediaPlayerExt, req, reply);
            frameInfo.interfaceVersion = reply.readInt();
            frameInfo.code = reply.readInt();
            // Only code 1 counts as success; any other value stops before the counters are read
            // and yields null.
            if (frameInfo.code != 1) {
                Log.e(TAG,"there is error, end parse");
                return null;
            }
            frameInfo.totalFrame = reply.readInt();
            frameInfo.totalDropped = reply.readInt();
            frameInfo.playerDropped = reply.readInt();
            frameInfo.vppDropped = reply.readInt();
            Log.i(TAG,frameInfo.toString());

        } catch (Exception e) {
            Log.e(TAG,"exception during read parcel");
            e.printStackTrace();
            return null;
        } finally {
            req.recycle();
            reply.recycle();
        }
        return frameInfo;
    }
    private static final int REFRESH_INTERVAL_MS = 1000;
    private static final String IMEDIA_PLAYER = "android.media.IMediaPlayer";
    private static final int INVOKE_GET_DROP_FRAME_INFO = 8001;
}
