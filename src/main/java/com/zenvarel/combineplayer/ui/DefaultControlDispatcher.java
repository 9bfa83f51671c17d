/*
 * Turns each control request into a direct MvPlayer call and returns true once the call is made.
 * Only the fixed-increment rewind and fast forward can decline: they return false without touching
 * the player when their increment is not positive, and they clamp the seek target to the media.
 */
package com.zenvarel.combineplayer.ui;

import com.zenvarel.combineplayer.ControlDispatcher;
import com.zenvarel.combineplayer.MvPlayer;

/**
 * Passes every operation straight to the MvPlayer. dispatchFastForward/dispatchRewind seek by a
 * fixed increment (off when it is 0 or less); the Mp variants use the player's trick play levels.
 */
public class DefaultControlDispatcher implements ControlDispatcher {
    private final long fastForwardIncrementMs;
    private final long rewindIncrementMs;

    public DefaultControlDispatcher(long fastForwardIncrementMs, long rewindIncrementMs) {
        this.fastForwardIncrementMs = fastForwardIncrementMs;
        this.rewindIncrementMs = rewindIncrementMs;
    }

    @Override
    public boolean dispatchPrepare(MvPlayer player) {
        player.prepare();
        return true;
    }

    @Override
    public boolean dispatchPlayPause(MvPlayer player) {
        player.playPause();
        return true;
    }

    @Override
    public boolean dispatchSeekTo(MvPlayer player, long positionMs) {
        // MvPlayer.seekTo takes an int, so the millisecond position is narrowed.
        player.seekTo((int) positionMs);
        return true;
    }

    @Override
    public boolean dispatchSetRepeatMode(MvPlayer player, int repeatMode) {
        player.setRepeatMode(repeatMode);
        return true;
    }

    @Override
    public boolean dispatchSetShuffleModeEnabled(MvPlayer player, boolean shuffleModeEnabled) {
        player.setShuffleModeEnabled(shuffleModeEnabled);
        return true;
    }

    @Override
    public boolean dispatchStop(MvPlayer player, boolean reset) {
        player.stop(reset);
        return true;
    }

    @Override
    public boolean isRewindEnabled() {
        return rewindIncrementMs > 0;
    }

    @Override
    public boolean isFastForwardEnabled() {
        return fastForwardIncrementMs > 0;
    }

    @Override
    public boolean dispatchRewind(MvPlayer player) {
        if (!isRewindEnabled()) {
            return false;
        }
        // Clamped at 0: e.g. position 3000 with a 5000 ms increment seeks to 0, not -2000.
        player.seekTo((int) Math.max(player.getCurrentPosition() - rewindIncrementMs, 0));
        return true;
    }

    @Override
    public boolean dispatchFastForward(MvPlayer player) {
        if (!isFastForwardEnabled()) {
            return false;
        }
        // Worked case: position 50000 plus 15000 with duration 60000 seeks to 60000 instead of
        // 65000. A duration of 0 or less is treated as unknown, and the sum is used unclamped.
        long position = player.getCurrentPosition() + fastForwardIncrementMs;
        int duration = player.getDuration();
        player.seekTo((int) (duration > 0 ? Math.min(position, duration) : position));
        return true;
    }

    @Override
    public boolean dispatchMpRewind(MvPlayer player) {
        // Ignores the increments and always returns true, unlike dispatchRewind.
        player.rewind();
        return true;
    }

    @Override
    public boolean dispatchMpFastForward(MvPlayer player) {
        player.fastForward();
        return true;
    }

    @Override
    public boolean dispatchPrevious(MvPlayer player) {
        player.previous();
        return true;
    }

    @Override
    public boolean dispatchNext(MvPlayer player) {
        player.next();
        return true;
    }
}
