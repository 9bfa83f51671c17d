// Stand-in for the TV box maker's extended MediaPlayer, which can't be had here: a direct subclass of
// android.media.MediaPlayer that records the vendor calls and hands on to MediaPlayer what it can do.
package com.zenvarel.app;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaPlayerExt extends MediaPlayer {
    private final Map<Integer, String> mParameters = new ConcurrentHashMap<>();
    private int mTrickSpeed; // > 0 forward, < 0 backward, 0 normal
    private PlaybackParams mNormalParams; // the parameters before trick play
    private boolean mUseLocalExtractor;
    private int mSoundTrack;

    // Plays faster through the playback speed where the engine takes it; 0 returns to normal.
    public void fastForward(int speed) {
        mTrickSpeed = speed;
        if (speed <= 0) {
            normalSpeed();
            return;
        }
        try {
            PlaybackParams params = getPlaybackParams();
            if (mNormalParams == null) mNormalParams = params;
            setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (RuntimeException e) {
            // The engine refuses the speed or the state: the request stays recorded only.
        }
    }

    // MediaPlayer cannot play backwards: the request is recorded and playback goes on at normal
    // speed, which the caller's position check takes as the end of the rewind.
    public void fastBackward(int speed) {
        mTrickSpeed = -speed;
        normalSpeed();
    }

    private void normalSpeed() {
        if (mNormalParams == null) return;
        try {
            setPlaybackParams(mNormalParams);
        } catch (RuntimeException e) {
            // Nothing to restore in this state.
        }
        mNormalParams = null;
    }

    public void setUseLocalExtractor(MediaPlayerExt mp) {
        mp.mUseLocalExtractor = true;
    }

    // 0 stereo, 1 left mono, 2 right mono, 3 left-right mix; the mono modes silence the other side.
    public boolean setSoundTrack(MediaPlayerExt mp, int mode) {
        if (mode < 0 || mode > 3) return false;
        try {
            mp.setVolume(mode == 2 ? 0f : 1f, mode == 1 ? 0f : 1f);
        } catch (RuntimeException e) {
            return false;
        }
        mp.mSoundTrack = mode;
        return true;
    }

    // Key 2004 ("aid:<n>") selects an audio stream by id, which only the vendor engine knows.
    public boolean setParameter(int key, String value) {
        mParameters.put(key, value);
        return true;
    }
}
