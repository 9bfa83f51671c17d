package com.zenvarel.combineplayer;

/**
 * Dispatches control operations to a {@link MvPlayer}.
 */
public interface ControlDispatcher {

    /**
     * Dispatches a prepare operation.
     *
     * @param player The player to which the operation should be dispatched.
     * @return True if the operation was dispatched. False if suppressed.
     */
    boolean dispatchPrepare(MvPlayer player);

    /**
     * Dispatches a play/pause operation.
     *
     * @param player The player to which the operation should be dispatched.
     * @return True if the operation was dispatched. False if suppressed.
     */
    boolean dispatchPlayPause(MvPlayer player);

    /**
     * Dispatches a seek operation.
     *
     * @param player The player to which the operation should be dispatched.
     * @param positionMs The seek position.
     * @return True if the operation was dispatched. False if suppressed.
     */
    boolean dispatchSeekTo(MvPlayer player, long positionMs);

    /**
     * Dispatches a repeat mode change.
     *
     * @param player The player to which the operation should be dispatched.
     * @param repeatMode The repeat mode.
     * @return True if the operation was dispatched. False if suppressed.
     */
    boolean dispatchSetRepeatMode(MvPlayer player, int repeatMode);

    /**
     * Dispatches a shuffle mode change.
     *
     * @param player The player to which the operation should be dispatched.
     * @param shuffleModeEnabled Whether shuffling mode should be enabled.
     * @return True if the operation was dispatched. False if suppressed.
     */
    boolean dispatchSetShuffleModeEnabled(MvPlayer player, boolean shuffleModeEnabled);

    /**
     * Dispatches a stop operation.
     *
     * @param player The player to which the operation should be dispatched.
     * @param reset Whether the player reset.
     * @return True if the operation was dispatched. False if suppressed.
     */
    boolean dispatchStop(MvPlayer player, boolean reset);

    /**
     * Returns whether {@link #dispatchRewind(MvPlayer)} will actually perform a rewind.
     *
     * @return Whether {@link #dispatchRewind(MvPlayer)} will perform a rewind if called.
     */
    boolean isRewindEnabled();


    /**
     * Returns whether {@link #dispatchFastForward(MvPlayer)} will actually perform a fast forward.
     *
     * @return Whether {@link #dispatchFastForward(MvPlayer)} will perform a fast forward if called.
     */
    boolean isFastForwardEnabled();

    /**
     * Dispatches a rewind operation.
     *
     * @param player The player to which the operation should be dispatched.
     * @return True if the operation was dispatched. False if suppressed.
     */
    boolean dispatchRewind(MvPlayer player);

    /**
     * Dispatches a fast forward operation.
     *
     * @param player The player to which the operation should be dispatched.
     * @return True if the operation was dispatched. False if suppressed.
     */
    boolean dispatchFastForward(MvPlayer player);

    /**
     * Dispatches a rewind operation through the media player.
     *
     * @param player The player to which the operation should be dispatched.
     * @return True if the operation was dispatched. False if suppressed.
     */
    boolean dispatchMpRewind(MvPlayer player);

    /**
     * Dispatches a fast forward operation through the media player.
     *
     * @param player The player to which the operation should be dispatched.
     * @return True if the operation was dispatched. False if suppressed.
     */
    boolean dispatchMpFastForward(MvPlayer player);

    /**
     * Dispatches a skip to the previous item.
     *
     * @param player The player to which the operation should be dispatched.
     * @return True if the operation was dispatched. False if suppressed.
     */
    boolean dispatchPrevious(MvPlayer player);

    /**
     * Dispatches a skip to the next item.
     *
     * @param player The player to which the operation should be dispatched.
     * @return True if the operation was dispatched. False if suppressed.
     */
    boolean dispatchNext(MvPlayer player);
}
