package com.zenvarel.videoplayer;

import com.zenvarel.combineplayer.MvPlayer;

/**
 * The states MyMediaPlayer names through MovieStatus; they are MvPlayer's values.
 */
public interface MovieStatus {
    int STATE_IDLE = MvPlayer.STATE_IDLE;
    int STATE_PREPARING = MvPlayer.STATE_PREPARING;
    int STATE_PLAYING = MvPlayer.STATE_PLAYING;
    int STATE_PAUSED = MvPlayer.STATE_PAUSED;
    int STATE_ERROR = MvPlayer.STATE_ERROR;
}
