/*
 * Drives an on-screen control bar for an MvPlayer: buttons, the seek bar and media keys become
 * ControlDispatcher calls, while a ComponentListener registered on the player feeds state changes
 * back into labels and enablement. A main-thread Handler runs two timers, the auto-hide after
 * showTimeoutMs and a once-per-second progress poll that runs only while the player is prepared.
 * Track data (MediaInfo, SubtitleManager, MvOption) arrives only through onInfoChanged and feeds
 * the audio and subtitle picker dialogs. setPlayer attaches a player; reInit detaches it and drops
 * every callback, dialog and cached value so the view can be reused.
 */
package com.zenvarel.combineplayer.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvarel.app.SubtitleManager;
import com.zenvarel.combineplayer.ControlDispatcher;
import com.zenvarel.combineplayer.MvOption;
import com.zenvarel.combineplayer.MvPlayer;
import com.zenvarel.combineplayer.SystemSubtitleUtils;
import com.zenvarel.combineplayer.Utils;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MediaInfo;
import com.google.android.exoplayer2.util.Util;

import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * On-screen and remote-key control of an MvPlayer. Every action goes through a ControlDispatcher.
 * Hiding leaves the view GONE; a show timeout of 0 or less keeps it up.
 */
public class MoviePlayerControlView extends FrameLayout {

    /**
     * Told only of real changes between VISIBLE and GONE; calling show or hide while already in
     * that state does not notify.
     */
    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    /**
     * Receives the choice made in the track dialog; the view does not switch tracks itself.
     */
    public interface TrackSelectedListener {
        /** Index among the audio tracks. */
        void onAudioTrackChanged(int id);

        /** Subtitle id, or Utils.SETTINGS_SUBTITLE_OFF (100) for no subtitles. */
        void onTextTrackChanged(int id);
    }

    /**
     * Milliseconds the bar stays up after the last show or click.
     */
    public static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;
    /** Above 400 ms, so MyMediaPlayer can tell a rewind has turned into normal play. */
    private static final int PROGRESS_PERIOD_MS = 1000;

    /**
     * Copy-on-write, so a listener may remove itself while it is being notified.
     */
    private final CopyOnWriteArrayList<VisibilityListener> visibilityListeners =
            new CopyOnWriteArrayList<>();
    private final ComponentListener componentListener = new ComponentListener();
    private final ControlDispatcher controlDispatcher = new DefaultControlDispatcher(15000, 5000);
    /**
     * Main-looper handler: both timers post here, so their callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updateProgressAction = this::updateProgress;
    private final Runnable hideAction = this::hide;
    /**
     * Shared scratch buffer for Util.getStringForTime, reused by every time format call, all of
     * which run on the main thread.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private final Button playPauseButton;
    private final Button repeatButton;
    private final Button audioButton;
    private final Button subtitleButton;
    /**
     * The clickable controls that updateAll enables and disables together.
     */
    private final View[] playerButtons;
    private final SeekBar seekBar;
    private final TextView positionView;
    private final TextView durationView;

    private TrackSelectedListener trackSelectedListener;
    private MvPlayer player;
    private MediaInfo mediaInfo;
    private SubtitleManager subtitleManager;
    private MvOption option;
    private AlertDialog trackDialog;
    private int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;
    /**
     * True while the user drags the seek bar; progress polling stops moving the thumb and
     * auto-hide is suspended.
     */
    private boolean scrubbing;

    public MoviePlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.movie_player_control_view, this);
        playPauseButton = findViewById(R.id.exo_play_pause);
        repeatButton = findViewById(R.id.exo_repeat_toggle);
        audioButton = findViewById(R.id.exo_audio_track);
        subtitleButton = findViewById(R.id.exo_subtitle);
        positionView = findViewById(R.id.exo_position);
        durationView = findViewById(R.id.exo_duration);
        seekBar = findViewById(R.id.exo_progress);
        seekBar.setOnSeekBarChangeListener(componentListener);
        playerButtons = new View[] {playPauseButton, findViewById(R.id.exo_prev),
                findViewById(R.id.exo_next), findViewById(R.id.exo_rew), findViewById(R.id.exo_ffwd),
                repeatButton, audioButton, subtitleButton};
        for (View button : playerButtons) {
            button.setOnClickListener(componentListener);
        }
        // No player is set yet, so this leaves every control disabled.
        updateAll();
    }

    public void addVisibilityListener(VisibilityListener listener) {
        // A duplicate add is ignored, so each listener hears each change once.
        visibilityListeners.addIfAbsent(listener);
    }

    public void removeVisibilityListener(VisibilityListener listener) {
        visibilityListeners.remove(listener);
    }

    public void setTrackSelectedListener(TrackSelectedListener listener) {
        trackSelectedListener = listener;
    }

    public void removeTrackSelectedListener(TrackSelectedListener listener) {
        // Clears only when the caller passes the listener currently set, so a stale caller cannot
        // drop a newer one.
        if (trackSelectedListener == listener) {
            trackSelectedListener = null;
        }
    }

    /** Registers on a new player only; the player it already has is left as it is. */
    public void setPlayer(MvPlayer newPlayer) {
        if (newPlayer == player) {
            return;
        }
        // Unhooks from the old player first so its events stop reaching this view.
        if (player != null) {
            player.removeListener(componentListener);
        }
        player = newPlayer;
        if (newPlayer != null) {
            newPlayer.addListener(componentListener);
        }
        updateAll();
        // Starts polling; updateProgress stops at once if the new player is not prepared, and
        // onPlaybackStateChanged restarts it on PREPARED.
        restartProgress();
    }

    /** Forgets the player, its listener, the track data and every pending callback. */
    public void reInit() {
        // A null token removes every pending post, both the hide timer and the progress poll.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.removeListener(componentListener);
        }
        player = null;
        mediaInfo = null;
        subtitleManager = null;
        option = null;
        if (trackDialog != null) {
            trackDialog.dismiss();
            trackDialog = null;
        }
        scrubbing = false;
        updateAll();
    }

    public void show() {
        // Listeners and updateAll run only on a real change; the hide timer is rearmed either way.
        if (!isVisible()) {
            setVisibility(VISIBLE);
            for (VisibilityListener listener : visibilityListeners) {
                listener.onVisibilityChange(VISIBLE);
            }
            updateAll();
        }
        hideAfterTimeout();
    }

    public void hide() {
        // Drops the pending auto-hide whether or not the view is currently visible.
        handler.removeCallbacks(hideAction);
        if (isVisible()) {
            setVisibility(GONE);
            for (VisibilityListener listener : visibilityListeners) {
                listener.onVisibilityChange(GONE);
            }
        }
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /** There is no show animation, so visible is fully visible. */
    public boolean isFullyVisible() {
        return isVisible();
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
        // A new timeout takes effect at once: the pending hide is re-posted with the new value, or
        // not at all when it is 0 or less.
        if (isVisible()) {
            hideAfterTimeout();
        }
    }

    public void requestPlayPauseFocus() {
        playPauseButton.requestFocus();
    }

    /**
     * Handles media keys only (D-pad keys return false for focus navigation). The fast-forward and
     * rewind keys step the player's trick play levels.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (player == null || !isHandledMediaKey(keyCode)) {
            return false;
        }
        // Key-up and auto-repeat events are consumed without action, so holding a key fires its
        // action once.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
            return true;
        }
        // Read before dispatch so PLAY and PAUSE act only when they would change the state; e.g.
        // PLAY while already playing does nothing.
        boolean playing = player.getPlaybackState() == MvPlayer.STATE_PLAYING;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                controlDispatcher.dispatchMpFastForward(player);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                controlDispatcher.dispatchMpRewind(player);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                controlDispatcher.dispatchNext(player);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                controlDispatcher.dispatchPrevious(player);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!playing) {
                    controlDispatcher.dispatchPlayPause(player);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (playing) {
                    controlDispatcher.dispatchPlayPause(player);
                }
                break;
            // Only KEYCODE_MEDIA_PLAY_PAUSE reaches here, because isHandledMediaKey let through no
            // other unlisted key.
            default:
                controlDispatcher.dispatchPlayPause(player);
                break;
        }
        return true;
    }

    private static boolean isHandledMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view made visible before it was attached gets its hide timer started once it reaches a
        // window.
        if (isVisible()) {
            hideAfterTimeout();
        }
    }

    private void hideAfterTimeout() {
        handler.removeCallbacks(hideAction);
        // No timer while scrubbing or with a timeout of 0 or less; onStopTrackingTouch rearms it
        // after a drag.
        if (showTimeoutMs > 0 && !scrubbing) {
            handler.postDelayed(hideAction, showTimeoutMs);
        }
    }

    private void updateAll() {
        for (View button : playerButtons) {
            button.setEnabled(player != null);
        }
        seekBar.setEnabled(player != null);
        // Without a player the label shows play, and the repeat label is computed from
        // REPEAT_MODE_OFF.
        updatePlayPause(player != null && player.getPlaybackState() == MvPlayer.STATE_PLAYING);
        updateRepeat(player != null ? player.getRepeatMode() : MvPlayer.REPEAT_MODE_OFF);
        // Set after the loop, so these two buttons stay disabled when there is a player but no
        // tracks; both counts are 0 without a player.
        audioButton.setEnabled(getAudioCount() > 0);
        subtitleButton.setEnabled(getSubtitleCount() > 0);
    }

    private void updatePlayPause(boolean playing) {
        playPauseButton.setText(playing ? R.string.mpc_pause : R.string.mpc_play);
    }

    private void updateRepeat(int repeatMode) {
        // Any mode other than REPEATONE and REPEATNONE is labelled as repeat-all.
        repeatButton.setText(repeatMode == MvOption.REPEATONE ? R.string.mpc_repeat_one
                : repeatMode == MvOption.REPEATNONE ? R.string.mpc_repeat_off : R.string.mpc_repeat_all);
    }

    private int getAudioCount() {
        return player != null && mediaInfo != null ? mediaInfo.getAudioTotalNum() : 0;
    }

    private int getSubtitleCount() {
        // Counted from the SubtitleManager delivered by the last onInfoChanged.
        return player != null ? SystemSubtitleUtils.getSubtitleTotal(subtitleManager) : 0;
    }

    private void restartProgress() {
        // Removing first keeps a single poll chain; without it, two chains would each update once
        // per period.
        handler.removeCallbacks(updateProgressAction);
        if (player != null) {
            handler.post(updateProgressAction);
        }
    }

    /** Polls only while prepared: states below 3 (idle, preparing, error) stop the poll. */
    private void updateProgress() {
        handler.removeCallbacks(updateProgressAction);
        // Returning here does not repost, so polling resumes only through restartProgress, e.g.
        // from onPlaybackStateChanged on PREPARED or from onPlayPositionChanged.
        if (player == null || player.getPlaybackState() < MvPlayer.STATE_PREPARED) {
            return;
        }
        // A negative duration is shown, and used as the bar maximum, as 0.
        int duration = Math.max(player.getDuration(), 0);
        int position = player.getCurrentPosition();
        durationView.setText(Util.getStringForTime(formatBuilder, formatter, duration));
        // During a drag the thumb and position text follow the finger, not the player.
        if (!scrubbing) {
            seekBar.setMax(duration);
            seekBar.setProgress(position);
            positionView.setText(Util.getStringForTime(formatBuilder, formatter, position));
        }
        handler.postDelayed(updateProgressAction, PROGRESS_PERIOD_MS);
    }

    /** Audio items are the audio tracks; subtitle items are "off" followed by the subtitle ids. */
    private void showTrackDialog(boolean audio) {
        int count = audio ? getAudioCount() : getSubtitleCount();
        // Subtitle items shift by one for the leading off entry; e.g. two subtitles give the items
        // off, 1, 2.
        int offset = audio ? 0 : 1;
        String[] items = new String[count + offset];
        if (!audio) {
            items[0] = getResources().getString(R.string.mpc_subtitle_off);
        }
        for (int i = 0; i < count; i++) {
            items[i + offset] = getResources().getString(
                    audio ? R.string.mpc_audio_n : R.string.mpc_subtitle_n, i + 1);
        }
        int subtitleId = SystemSubtitleUtils.getSubtitleCurrentId();
        // Maps the current state to an item: the subtitle off id selects item 0 and subtitle id 1
        // selects item 2, while audio uses the option's track index as is, or 0 when no option is
        // known.
        int checked = audio ? (option != null ? option.getAudioTrack() : 0)
                : (subtitleId == Utils.SETTINGS_SUBTITLE_OFF ? 0 : subtitleId + 1);
        trackDialog = new AlertDialog.Builder(getContext())
                .setTitle(audio ? R.string.mpc_audio : R.string.mpc_subtitle)
                .setSingleChoiceItems(items, checked < items.length ? checked : -1, (dialog, which) -> {
                    dialog.dismiss();
                    // A pick closes the dialog, so the reference is dropped and reInit will not
                    // dismiss it again.
                    trackDialog = null;
                    if (trackSelectedListener == null) {
                        return;
                    }
                    if (audio) {
                        trackSelectedListener.onAudioTrackChanged(which);
                    } else {
                        // Reverses the shift: item 0 is reported as SETTINGS_SUBTITLE_OFF and item
                        // 2 as subtitle id 1.
                        trackSelectedListener.onTextTrackChanged(which == 0 ? Utils.SETTINGS_SUBTITLE_OFF : which - 1);
                    }
                })
                .show();
    }

    private final class ComponentListener implements MvPlayer.EventListener, View.OnClickListener,
            SeekBar.OnSeekBarChangeListener {

        @Override
        public void onInfoChanged(MediaInfo info, SubtitleManager manager, MvOption mvOption) {
            // Cached for the track dialogs and for the counts that enable the audio and subtitle
            // buttons.
            mediaInfo = info;
            subtitleManager = manager;
            option = mvOption;
            updateAll();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            updatePlayPause(state == MvPlayer.STATE_PLAYING);
            // Polling starts on PREPARED, because updateProgress stops itself in the states before
            // it.
            if (state == MvPlayer.STATE_PREPARED) {
                restartProgress();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updatePlayPause(isPlaying);
        }

        /** Only shows the mode: calling setRepeatMode here would recurse. */
        @Override
        public void onRepeatModeChanged(int repeatMode) {
            updateRepeat(repeatMode);
        }

        @Override
        public void onPlayPositionChanged() {
            restartProgress();
        }

        @Override
        public void onClick(View view) {
            if (player == null) {
                return;
            }
            int id = view.getId();
            if (id == R.id.exo_play_pause) {
                controlDispatcher.dispatchPlayPause(player);
            } else if (id == R.id.exo_prev) {
                controlDispatcher.dispatchPrevious(player);
            } else if (id == R.id.exo_next) {
                controlDispatcher.dispatchNext(player);
            } else if (id == R.id.exo_rew) {
                controlDispatcher.dispatchMpRewind(player);
            } else if (id == R.id.exo_ffwd) {
                controlDispatcher.dispatchMpFastForward(player);
            } else if (id == R.id.exo_repeat_toggle) {
                int mode = player.getRepeatMode();
                // Steps the mode up by one, and wraps to REPEATNONE from REPEATLIST or any value
                // above it.
                controlDispatcher.dispatchSetRepeatMode(player,
                        mode >= MvOption.REPEATLIST ? MvOption.REPEATNONE : mode + 1);
            } else if (id == R.id.exo_audio_track) {
                showTrackDialog(true);
            } else if (id == R.id.exo_subtitle) {
                showTrackDialog(false);
            }
            // Any click while the bar is shown restarts the auto-hide countdown.
            if (isVisible()) {
                hideAfterTimeout();
            }
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Updates made by updateProgress arrive with fromUser false and are ignored, so
            // polling never triggers a seek.
            if (!fromUser) {
                return;
            }
            positionView.setText(Util.getStringForTime(formatBuilder, formatter, progress));
            // A D-pad step changes the bar without a touch drag: seek at once.
            if (!scrubbing && player != null) {
                controlDispatcher.dispatchSeekTo(player, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            scrubbing = true;
            // Hiding is suspended for the drag, and hideAfterTimeout also refuses to rearm while
            // scrubbing is set.
            handler.removeCallbacks(hideAction);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Cleared before hideAfterTimeout, which would not rearm while scrubbing is still
            // true.
            scrubbing = false;
            if (player != null) {
                // A touch drag seeks only once, on release, to where the thumb ended.
                controlDispatcher.dispatchSeekTo(player, bar.getProgress());
            }
            if (isVisible()) {
                hideAfterTimeout();
            }
        }
    }
}
