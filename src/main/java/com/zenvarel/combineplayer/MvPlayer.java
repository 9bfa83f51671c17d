/*
 * Declares what a player implementation offers: playback commands, position and duration queries,
 * track and playback-parameter access, repeat and shuffle control, and listener registration.
 * State and repeat values are plain ints, and several names share one value, so code that compares
 * states cannot treat every name as distinct. Implementations report changes through
 * EventListener.
 */
package com.zenvarel.combineplayer;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import androidx.annotation.IntDef;

import com.zenvarel.app.SubtitleManager;
import com.zenvarel.videoplayer.MediaInfo;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.lang.annotation.Documented;

public interface MvPlayer {
    /**
     * Shared values: STATE_BUFFERING and STATE_PREPARING are both 2, STATE_READY and
     * STATE_PREPARED are both 3, and STATE_ENDED and STATE_PLAY_COMPLETED are both 6. A switch
     * therefore cannot use both names of one pair as case labels.
     */
    int STATE_STOP = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_PREPARED = 3;
    int STATE_PLAYING = 4;
    int STATE_PAUSED = 5;
    int STATE_ENDED = 6;
    int STATE_SEARCHING = 7;

    int STATE_PLAY_COMPLETED = 6;
    int STATE_PREPARING = 2;
    int STATE_ERROR = -1;
    // MyMediaPlayer's names for the same states.
    int STATE_IDLE = STATE_STOP;
    int STATE_END = STATE_ENDED;
    int STATE_SEEKING = STATE_SEARCHING;

    void stop();
    void stop(boolean reset);
    void release();
    void play();
    void pause();
    void playPause();
    void seekTo(int position);
    void rewind();
    void fastForward();
    void previous();
    void next();
    void prepare();
    boolean hasNext();
    boolean hasPrevious();
    boolean isPlaying();
    long getBufferedPosition();
    int getCurrentPosition();
    int getDuration();

    void addListener(EventListener listener);
    void removeListener(EventListener listener);

    void setShuffleModeEnabled(boolean shuffleModeEnabled);
    boolean getShuffleModeEnabled();
    TrackGroupArray getCurrentTrackGroups();

    TrackSelectionArray getCurrentTrackSelections();

    TrackSelector getTrackSelector();

    void setPlaybackParameters(PlaybackParams params);

    PlaybackParams getPlaybackParameters();

    int getPlaybackState();

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;
    /**
     * Same value as REPEAT_MODE_ALL, so either name can be passed to setRepeatMode.
     */
    int REPEAT_MODE_PLAYLIST = REPEAT_MODE_ALL;

    void setRepeatMode(@RepeatMode int repeatMode);

    int getRepeatMode();

    /**
     * Every callback has an empty default body, so a listener overrides only the events it uses.
     */
    interface EventListener {
        default void onTracksChanged(
                TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void OnVideoSizeChanged(MediaPlayer mp) {
        }

        default void onPrepared(MediaPlayer.TrackInfo[] tracks) {
        }

        default void onInfoChanged(MediaInfo info, SubtitleManager subtitleManager, MvOption option) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        default void onPlaybackStateChanged(@State int state) {
        }

        default void onPlaybackParametersChanged(PlaybackParams params) {
        }

        default void onRepeatModeChanged(@RepeatMode int repeatMode) {
        }
        default void onPlayPositionChanged() {
        }
    }

    /**
     * IntDef checks come from lint only; nothing limits the int at run time.
     */
    @IntDef({REPEAT_MODE_OFF, REPEAT_MODE_ONE, REPEAT_MODE_ALL})
    @interface RepeatMode {
    }

    @Documented
    @IntDef({
        STATE_STOP,
        STATE_BUFFERING,
        STATE_READY,
        STATE_PREPARED,
        STATE_PLAYING,
        STATE_PAUSED,
        STATE_ENDED,
    })
    @interface State {
    }
}
