/*
 * Wraps an Android media player extension behind the MvPlayer interface, keeping its own playback
 * state and sending every change to registered listeners. Playback starts in playFile, which goes
 * through the bookmark dialog or setVideoPath to setVideoURI; that sets the data source, starts a
 * prepare timeout and calls prepareAsync. The prepared callback stops the timeout, reads pause and
 * seek capabilities, picks subtitle tracks, then seeks to the bookmark or plays. A seek stores the
 * state to return to in mStateBac, and the seek-complete callback restores it. Fast forward and
 * rewind share the seeking state, save and restore the stream volume, and are ended by stopFWFB.
 * With the volume_shape preference set, pause and seek are delayed by a volume fade.
 */
package com.zenvarel.videoplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaTimestamp;
import android.media.PlaybackParams;
import android.media.VolumeShaper;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zenvarel.app.MediaPlayerExt;
import com.zenvarel.app.SubtitleManager;
import com.zenvarel.app.SubtitleUtils;
import com.zenvarel.app.SystemControlManager;
import com.zenvarel.combineplayer.Bookmark;
import com.zenvarel.combineplayer.MvOption;
import com.zenvarel.combineplayer.MvPlayer;
import com.zenvarel.combineplayer.SharedPreferencesUtil;
import com.zenvarel.combineplayer.SystemSubtitleUtils;
import com.zenvarel.combineplayer.ui.FileBrowserFragment;
import com.zenvarel.exoplayer2.demo.R;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one MediaPlayerExt for its whole life. The constructor installs every engine callback, and
 * release frees the engine and drops the listener list, subtitle manager and option.
 */
public class MyMediaPlayer implements MvPlayer {
    private String TAG = "MyMediaPlayer_MoviePlayer";
    /**
     * Indexed by FF_LEVEL from 1 to 5, giving the rates 2, 4, 8, 16 and 32 passed to fastForward.
     * Index 0 is the value that FFimpl treats as a return to normal playback.
     */
    private static int[] FF_SPEED = {0, 2, 4, 8, 16, 32};
    /**
     * Indexed by FB_LEVEL and passed to fastBackward. The rewind toast shows the value plus one,
     * so level 1 sends 1 and displays "FB x2", and level 5 sends 31 and displays "FB x32".
     */
    private static int[] FB_SPEED = {0, 1, 3, 7, 15, 31};
    private static int[] FF_STEP = {0, 1, 2, 4, 8, 16};
    private static int[] FB_STEP = {0, 1, 2, 4, 8, 16};
    /**
     * Highest trick-play level. One more press past it wraps the level back to 1, not 0, so trick
     * play keeps running.
     */
    private static int FF_MAX = 5;
    private static int FB_MAX = 5;
    private Toast ff_fb = null;
    /**
     * mSeekState is set to SEEK_START when a seek is issued, and set back to SEEK_END on seek
     * completion and on release.
     */
    private static final int SEEK_START = 0;
    private static final int SEEK_END = 1;
    /**
     * True while the engine runs fast forward or rewind. stopFWFB clears both flags and their
     * levels.
     */
    private boolean FF_FLAG = false;
    private boolean FB_FLAG = false;
    private int FF_LEVEL = 0;
    private int FB_LEVEL = 0;
    private boolean mRetrying = false;
    private static int mRetryTimesMax = 5;
    private static int mRetryTimes = 5;
    private static int mRetryStep = 1000;
    private Timer retryTimer = new Timer();
    private int mSubIndex = 0;
    /**
     * mState is the value reported to listeners. mStateBac is the state a pending seek returns to,
     * and idle means none is pending. onPrepared also reads it and skips auto-play when it holds
     * paused.
     */
    private int mState = STATE_IDLE;
    private int mStateBac = STATE_IDLE;
    private int mSeekState = SEEK_END;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean mShuffleModeEnabled = false;
    private boolean mPlayWhenReady = false;
    private Handler mHandler = null;
    private boolean mAudioFocused = false;
    MediaPlayer.TrackInfo[] mTrackInfo;
    private String mPath;
    private Uri mUri = null;
    private Map<String, String> mHeaders;
    private boolean mCanPause;
    private boolean mCanSeek;
    private boolean mCanSeekBack;
    private boolean mCanSeekForward;
    /**
     * Time in milliseconds allowed between prepareAsync and the prepared callback before the
     * player reports an error.
     */
    public static final long PREPARED_TIMEOUT_MS = 10000;
    /**
     * Started in setVideoURI and stopped by the prepared callback, by stop and by its own timeout
     * handler.
     */
    private TimeoutTracker mPreparedTimeoutTracker = new TimeoutTracker("PreparedTimeoutTracker", false, true);
    private final int DTS_NOR = 0;
    private final int DTS_EXPRESS = 1;
    private final int DTS_HD_MASTER_AUDIO = 2;

    private int mDtsType = DTS_NOR;
    /**
     * Rebuilt on each reported error so that its text describes the current path.
     */
    ErrorInfo mErrorInfo = null;
    private long mErrorTime = 0;
    private long mErrorTimeBac = 0;

    /**
     * Event codes understood by notifyEventChange. Each code maps to one listener callback.
     */
    private final int PLAYBACK_STATE_CHANGE = 100;
    private final int PLAYBACK_PARAMS_CHANGE = 101;
    private final int IS_PLAYING_CHANGE = 102;
    private final int REPEAT_MODE_CHANGE = 103;
    private final int PREPARED_CHANGE = 104;
    private final int PLAY_POSITION_CHANGE = 105;
    public final int INFO_CHANGE = 106;

    /**
     * Number of timed-text tracks in the current file and the track index of the first one. An
     * offset of -1 means the file has none.
     */
    private int mSubNum = 0;
    private int mSubOffset = -1;
    private CopyOnWriteArrayList<MvPlayer.EventListener> mEventListenerList = null;
    private Bookmark mBookmark = null;
    private MvOption mOption = null;
    private boolean isOnstop = false;
    private VolumeShaper mVolumeShaper = null;
    private VolumeShaper.Configuration mConfig = null;
    private VolumeShaper.Operation mOperation = null;
    private PlaybackParams mPlaybackParameters;
    /**
     * Target of a seek that is waiting for its volume fade. getCurrentPosition reports it until
     * the seek runs. A target of 0 is the same as none, so such a seek reports the engine position
     * instead.
     */
    private int mKeepSeekPosition = 0;
    /**
     * Last duration read from the engine. getDuration returns it while seeking or in error, when
     * the engine value is not read.
     */
    private int mPrevDuration = 0;
    private boolean mStartSubtitle = false;
    private Toast toast = null;
    /**
     * Stream volume saved when trick play muted the music stream. -1 means nothing is saved and
     * the volume is untouched.
     */
    private int volumeBeforeFF = -1;
    /**
     * Position seen on the previous getCurrentPosition call, and the number of forward jumps seen
     * during rewind. Both are used to detect that rewind has stopped in the engine.
     */
    private int lastPosition = 0;
    private int largeCnt = 0;
    /**
     * Registered when play first requests audio focus. It only logs focus changes and never pauses
     * or ducks.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange, focusChange: " + focusChange);
        }
    };
    private Context mContext;
    PlayList mPlayList;
    private MediaPlayerExt mMediaPlayer;
    private SubtitleManager mSubtitleManager;
    /**
     * Forwards each video size change to every listener, passing the engine instead of the width
     * and height.
     */
    MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener =
            new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    if (mEventListenerList != null) {
                        for (MvPlayer.EventListener listener : mEventListenerList) {
                            listener.OnVideoSizeChanged(mp);
                        }
                    }
                }
            };

    /**
     * Runs once per file when prepareAsync finishes. The steps run in order: capabilities first,
     * because the bookmark resume below depends on mCanSeek, and subtitle tracks before playback
     * starts.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            MovieUtils.LOGI(TAG, "[mPreparedListener]onPrepared mp:" + mp);
            mPreparedTimeoutTracker.stopTrack();
            setPlaybackState(STATE_PREPARED);
            MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();

            if (mEventListenerList != null) {
                MovieUtils.LOGI(TAG, "eventlistener notify");
                for (MvPlayer.EventListener listener : mEventListenerList) {
                    listener.onPrepared(trackInfo);
                }
            }

            // Reads the hidden android.media.Metadata API by reflection. A capability counts as
            // available when its key is absent or its value is true. For example, if the pause key
            // is missing, pause_unknown is true and mCanPause becomes true.
            try {
                Class<?> clazz = Class.forName("android.media.Metadata");
                Method getMetadata = Class.forName("android.media.MediaPlayer").getMethod("getMetadata", Boolean.TYPE, Boolean.TYPE);
                Method has = clazz.getMethod("has", Integer.TYPE);
                Method getBoolean = clazz.getMethod("getBoolean", Integer.TYPE);
                Object meta = getMetadata.invoke(mp, false, false);
                // Without metadata or track info, pause and seeking in both directions are all
                // assumed to be possible.
                if (meta != null && trackInfo != null) {
                    Field PAUSE_AVAILABLE = clazz.getDeclaredField("PAUSE_AVAILABLE");
                    PAUSE_AVAILABLE.setAccessible(true);
                    int pause_id = (Integer) PAUSE_AVAILABLE.get(meta);
                    boolean pause_unknown = !((Boolean) has.invoke(meta, pause_id)).booleanValue();
                    boolean pause_value = (Boolean) getBoolean.invoke(meta, pause_id);
                    mCanPause = pause_unknown || pause_value;

                    Field SEEK_BACKWARD_AVAILABLE = clazz.getDeclaredField("SEEK_BACKWARD_AVAILABLE");
                    SEEK_BACKWARD_AVAILABLE.setAccessible(true);
                    int seek_back_id = (Integer) SEEK_BACKWARD_AVAILABLE.get(meta);
                    boolean seek_back_unknown = !((Boolean) has.invoke(meta, seek_back_id)).booleanValue();
                    boolean seek_back_value = (Boolean) getBoolean.invoke(meta, seek_back_id);
                    mCanSeekBack = seek_back_unknown || seek_back_value;

                    Field SEEK_FORWARD_AVAILABLE = clazz.getDeclaredField("SEEK_FORWARD_AVAILABLE");
                    SEEK_FORWARD_AVAILABLE.setAccessible(true);
                    int seek_forward_id = (Integer) SEEK_FORWARD_AVAILABLE.get(meta);
                    boolean seek_forward_unknown = !((Boolean) has.invoke(meta, seek_forward_id)).booleanValue();
                    boolean seek_forward_value = (Boolean) getBoolean.invoke(meta, seek_forward_id);
                    mCanSeekForward = seek_forward_unknown || seek_forward_value;

                    // Seeking, including bookmark resume, needs both directions. A file that can
                    // only seek forward gets mCanSeek false.
                    mCanSeek = mCanSeekBack && mCanSeekForward;
                    MovieUtils.LOGI(TAG, "[mPreparedListener]mCanSeek:" + mCanSeek);
                } else {
                    mCanPause = mCanSeek = mCanSeekBack = mCanSeekForward = true;
                }

                // Recycles the Parcel behind the metadata object once the values have been read.
                Field mParcel = clazz.getDeclaredField("mParcel");
                mParcel.setAccessible(true);
                Parcel parcel = (Parcel) mParcel.get(meta);
                parcel.recycle();
            } catch (Exception e) {
                MovieUtils.LOGI(TAG, "onprepare excepption");
                e.printStackTrace();
            }

            mTrackInfo = mp.getTrackInfo();
            // Hands the external subtitle manager the index of every subtitle and timed-text
            // track. It is reset first so that the previous file's indices are dropped.
            if (mTrackInfo != null) {
                SystemSubtitleUtils.subtitleResetTrackIdx(mSubtitleManager);
                for (int i = 0; i < mTrackInfo.length; i++) {
                    if (mTrackInfo[i] != null) {
                        int trackType = mTrackInfo[i].getTrackType();
                        if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
                                || trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                            SystemSubtitleUtils.subtitleStoreTrackIdx(mSubtitleManager, i);
                        }
                    }
                }
            }
            // When the engine renders timed text itself, the first timed-text track is selected.
            // For tracks [video, audio, timedtext, timedtext] this counts mSubNum 2, sets
            // mSubOffset 2 and calls selectTrack(2).
            if (!SystemSubtitleUtils.isTimedTextDisable()) {
                // The count and offset are this file's, not the previous file's.
                mSubNum = 0;
                mSubOffset = -1;
                if (mTrackInfo != null) {
                    MovieUtils.LOGI(TAG, "[mPreparedListener]mTrackInfo.length:" + mTrackInfo.length);
                    for (int i = 0; i < mTrackInfo.length; i++) {
                        if (mTrackInfo[i] != null) {
                            int trackType = mTrackInfo[i].getTrackType();
                            MovieUtils.LOGI(TAG, "[mPreparedListener]trackInfo[" + i + "].trackType:" + trackType);
                            if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                mSubNum++;
                                if (mSubOffset == -1) {
                                    mSubOffset = i;
                                }
                            }
                        }
                    }
                }
                MovieUtils.LOGI(TAG, "[mPreparedListener]mSubOffset:" + mSubOffset);
                if (mSubOffset >= 0) {
                    mMediaPlayer.selectTrack(mSubOffset);
                }
            }

            // Resumes at the bookmark only if resume mode is on, the file is seekable and the
            // position is positive. seekTo from the prepared state sets mStateBac to playing, so
            // seek completion then starts playback.
            int position = mBookmark.getBmPos();
            if (mOption.getResumeMode() && mCanSeek && position > 0) {
                seekTo(position);
            } else if (mStateBac != STATE_PAUSED) {
                play();
            }
        }
    };

    /**
     * Marks the end, resets the bookmark to 0 so that a replay starts at the beginning, and resets
     * the subtitle index before acting on the repeat mode.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            MovieUtils.LOGI(TAG, "[onCompletion] mOption.getRepeatMode():");
            setPlaybackState(STATE_END);
            mBookmark.set(mPlayList.getcur(), 0);
            mSubIndex = 0;
            // Off stops the engine, one replays the current file through playCur, and playlist
            // moves on to the next playable entry. Any other value is only logged.
            switch (getRepeatMode()) {
                case REPEAT_MODE_OFF:
                    stopFWFB();
                    stop();
                    break;

                case REPEAT_MODE_ONE:
                    playCur();
                    break;

                case REPEAT_MODE_PLAYLIST:
                    repeatNext();
                    break;

                default:
                    MovieUtils.LOGI(TAG, "[onCompletion] Wrong mOption.getRepeatMode():");
            }
        }
    };
    /**
     * Completes both the seeks from seekTo and the seek done for bookmark resume, and brings the
     * player back to the state saved in mStateBac.
     */
    private MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {

            MovieUtils.LOGI(TAG, "[onSeekComplete] progressBarSeekFlag:" + ",mStateBac:" + mStateBac);
            // When the engine does not render timed text, the external subtitle renderer is reset
            // so that it follows the new position.
            if (SystemSubtitleUtils.isTimedTextDisable()) {
                SystemSubtitleUtils.subtitleResetForSeek(mSubtitleManager);
            }
            // Ends any trick play first. stopFWFB goes through FFimpl(0), which sets the state to
            // playing when trick play was active.
            stopFWFB();
            if (mStateBac == MovieStatus.STATE_PLAYING) {
                play();
            } else if (mStateBac == MovieStatus.STATE_PAUSED) {
                // The engine stays paused through a seek; only the state is set back.
                setPlaybackState(STATE_PAUSED);
            } else if (mStateBac != STATE_SEEKING) {
                mStateBac = MovieStatus.STATE_ERROR;
                MovieUtils.LOGI(TAG, "[onSeekComplete]mStateBac = STATE_ERROR.");
            }
            // Idle here means no seek is pending. next, previous and onPrepared all read
            // mStateBac.
            mStateBac = MovieStatus.STATE_IDLE;
            mSeekState = SEEK_END;
        }
    };
    private final int ERROR_AUDIO_SINK = -19;
    /**
     * Handles every engine error. An unknown error with implementation code 0 is ignored without a
     * state change. setVideoURI relies on this: it sets the error state itself and then calls this
     * with exactly those codes, so no toast is shown for its failures.
     */
    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
            Log.e(TAG, "Error: " + framework_err + "," + impl_err);

            if (framework_err == MediaPlayer.MEDIA_ERROR_UNKNOWN && impl_err == 0) {
                return true;
            }
            // The same timestamp goes into both fields. The error state is set between the two
            // writes.
            mErrorTime = System.currentTimeMillis();
            setPlaybackState(STATE_ERROR);
            mErrorTimeBac = mErrorTime;
            mErrorInfo = new ErrorInfo();
            String info = mErrorInfo.getErrorInfo(mContext.getApplicationContext(), framework_err, impl_err, mPlayList.getcur());
            Toast toast = Toast.makeText(mContext.getApplicationContext(), "Status Error:" + info, Toast.LENGTH_SHORT);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
            // Returning true tells MediaPlayer that the error was handled, so the completion
            // listener is not called afterwards.
            return true;
        }
    };

    /**
     * Follows speed changes made by the engine. When the media clock rate differs from the stored
     * speed, the stored parameters are replaced, applied and announced. Nothing happens until
     * setPlaybackParameters has stored parameters once.
     */
    private MediaPlayer.OnMediaTimeDiscontinuityListener mDiscontinuityListener = new MediaPlayer.OnMediaTimeDiscontinuityListener() {
        @Override
        public void onMediaTimeDiscontinuity(MediaPlayer mp, MediaTimestamp timestamp) {
            float newSpeed = timestamp.getMediaClockRate();
            MovieUtils.LOGI(TAG, "onMediaTimeDiscontinuity, speed:" + newSpeed);
            if ((mPlaybackParameters != null) &&
                    (newSpeed != mPlaybackParameters.getSpeed())) {
                MovieUtils.LOGI(TAG, "speed is change, update ui");
                PlaybackParams params = new PlaybackParams().setSpeed(newSpeed);
                mPlaybackParameters = params;
                mMediaPlayer.setPlaybackParams(params);
                notifyEventChange(PLAYBACK_PARAMS_CHANGE, params);
            }
        }
    };

    public MediaPlayerExt getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Installs every engine callback on mMediaPlayer. The discontinuity listener is installed only
     * when the vendor.media.ammediaplayer.enable property reads 1, and the default of 0 covers an
     * unset property.
     */
    public void setListen() {
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
        if (SystemControlManager.getInstance().getPropertyInt("vendor.media.ammediaplayer.enable", 0) == 1) {
            mMediaPlayer.setOnMediaTimeDiscontinuityListener(mDiscontinuityListener);
        }
    }

    /**
     * The Handler is bound to the Looper of the constructing thread, so delayed pauses, seeks and
     * timeout posts run on that thread. The listener list is created before any event can be sent.
     */
    public MyMediaPlayer(SubtitleManager subtitleManager, Context context, MvOption option) {
        MovieUtils.LOGI(TAG, "MyMediaPlayer construct");
        mPlayList = PlayList.getinstance();
        mSubtitleManager = subtitleManager;
        mContext = context;
        mMediaPlayer = new MediaPlayerExt();
        mEventListenerList = new CopyOnWriteArrayList<>();
        setListen();
        mBookmark = new Bookmark(context);
        mOption = option;
        mHandler = new Handler();
    }

    /**
     * Synchronous prepare. An IOException is only logged and the state is left unchanged.
     */
    @Override
    public void prepare() {
        try {
            mMediaPlayer.prepare();
        } catch (IOException e) {
            MovieUtils.LOGI(TAG, "prepare err");
            e.printStackTrace();
        }
    }

    /**
     * Idle always reports 0, and a pending faded seek reports its target. In the first 2000 ms any
     * trick play is stopped. During rewind, two forward jumps of more than 400 ms end it. The
     * jumps do not have to be in a row, because only stopFWFB clears largeCnt.
     */
    @Override
    public int getCurrentPosition() {
        if (mState == STATE_IDLE) {
            return 0;
        }
        if (mKeepSeekPosition != 0) {
            MovieUtils.LOGI(TAG, "getCurrentPosition,keepseekposition:" + mKeepSeekPosition);
            return mKeepSeekPosition;
        }
        int curpos = mMediaPlayer.getCurrentPosition();
        if (curpos <= 2000) {
            stopFWFB();
        }
        // Example: lastPosition 10000 and curpos 10500 give largeCnt 1. A later read of 11000
        // gives 2 and ends rewind.
        if (FB_FLAG && (curpos - lastPosition) > 400) {
            largeCnt++;
            if (largeCnt >= 2) {
                Log.d(TAG, "maybe not in fb, do some to play");
                stopFWFB();
                largeCnt = 0;
            }
        }
        lastPosition = curpos;
        return curpos;
    }

    /**
     * The check against STATE_PREPARED is numeric, so it depends on the preparing and idle
     * constants being lower than prepared.
     */
    @Override
    public int getDuration() {
        if (mState == STATE_SEEKING || mState == STATE_ERROR) {
            MovieUtils.LOGI(TAG, "getDuration when seeking or error, return restore value,"
                    + " state:" + mState);
            return mPrevDuration;
        } else if (mState < STATE_PREPARED) {
            MovieUtils.LOGI(TAG, "getDuration when <prepared,return, state:" + mState);
            return 0;
        } else {
            mPrevDuration = mMediaPlayer.getDuration();
            return mPrevDuration;
        }
    }

    /**
     * Null listeners are ignored, and adding the same listener twice makes it receive each event
     * twice.
     */
    @Override
    public void addListener(MvPlayer.EventListener listener) {
        if (listener != null) {
            mEventListenerList.add(listener);
        }
    }

    /**
     * Does nothing once release has nulled the list.
     */
    @Override
    public void removeListener(MvPlayer.EventListener listener) {
        if (mEventListenerList != null) {
            if (mEventListenerList.contains(listener)) {
                mEventListenerList.remove(listener);
            }
        }
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    /**
     * Does nothing when the state does not change. Otherwise it sends a state event, and for
     * playing, paused or end also a playing flag, which is true only for playing.
     */
    public void setPlaybackState(int state) {
        if (state != mState) {
            mState = state;
            notifyEventChange(PLAYBACK_STATE_CHANGE, null);
            if (mState == STATE_PLAYING || mState == STATE_PAUSED || mState == STATE_END) {
                notifyEventChange(IS_PLAYING_CHANGE, mState == STATE_PLAYING);
            }
        }
    }

    /**
     * Same test as hasNext: any valid playlist index counts as having a neighbour.
     */
    @Override
    public boolean hasPrevious() {
        MovieUtils.LOGI(TAG, "hasPrevious:" + (mPlayList.getindex() >= 0));
        return mPlayList.getindex() >= 0;
    }

    /**
     * The option's mode wins while an option is present. setRepeatMode stores into the field and,
     * through the REPEAT_MODE_CHANGE event, also into the option.
     */
    @Override
    public int getRepeatMode() {
        if (mOption != null) {
            return mOption.getRepeatMode();
        } else {
            return repeatMode;
        }
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        notifyEventChange(REPEAT_MODE_CHANGE, repeatMode);
        MovieUtils.LOGI(TAG, "setRepeatMode:" + repeatMode);
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        mShuffleModeEnabled = shuffleModeEnabled;
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return mShuffleModeEnabled;
    }

    /**
     * Idle starts the current playlist entry, playing pauses, paused and end resume, and seeking
     * ends trick play before resuming. Preparing and error are ignored.
     */
    @Override
    public void playPause() {
        MovieUtils.LOGI(TAG, "[playPause]mState:" + mState);
        switch (mState) {
            case STATE_IDLE:
                playFile();
                break;

            case STATE_PLAYING:
                pause();
                break;

            case STATE_PAUSED:
                play();
                break;
            case STATE_END:
                play();
                break;
            case STATE_SEEKING:
                stopFWFB();
                play();
                break;
            default:
                MovieUtils.LOGI(TAG, "ignore");
                break;
        }
    }

    /**
     * Refused before the prepared state and while seeking, and fast forward and rewind also count
     * as seeking. With volume_shape set, a fade is started and the seek runs after the fade's
     * duration. For example, from playing the fade-out lasts 500 ms, so the seek happens 500 ms
     * later.
     */
    @Override
    public void seekTo(int msec) {
        MovieUtils.LOGI(TAG, "[seekTo]msec:" + msec + ",mState:" + mState);
        if (mState < STATE_PREPARED || mState == STATE_SEEKING) {
            MovieUtils.LOGI(TAG, "now in not suitable state, can't surrport seek op");
            return;
        }
        if (SharedPreferencesUtil.getExoSharedPreferenceItemValue(mContext, "volume_shape")) {
            CreateApplyVolumeShaper();
            if (mConfig != null) {
                long deley = mConfig.getDuration();
                MovieUtils.LOGI(TAG, "[seekTo]  sleep mDuration:" + deley);
                mKeepSeekPosition = msec;
                mHandler.postDelayed(() -> {
                    MovieUtils.LOGI(TAG, "[seekTo]  sleep done");
                    // The state is read again when the delayed task runs, because it may have
                    // changed during the fade.
                    int preSeekState = mState;
                    mSeekState = SEEK_START;
                    setPlaybackState(STATE_SEEKING);
                    if (preSeekState == STATE_PLAYING || preSeekState == STATE_PAUSED) {
                        mStateBac = preSeekState;
                    } else if (mState == STATE_SEEKING) {
                        mStateBac = MovieStatus.STATE_PLAYING;
                    } else {
                        mStateBac = MovieStatus.STATE_ERROR;
                        MovieUtils.LOGI(TAG, "[seekTo]state error for seek, state:" + mState);
                        return;
                    }
                    stopFWFB();
                    SystemSubtitleUtils.subtitleHide2(mSubtitleManager);
                    mMediaPlayer.seekTo(msec, MediaPlayer.SEEK_CLOSEST);
                    mKeepSeekPosition = 0;
                }, deley);
            }
        } else {
            MovieUtils.LOGI(TAG, "[seekTo]:" + msec);
            int preSeekState = mState;
            mSeekState = SEEK_START;
            setPlaybackState(STATE_SEEKING);
            // A seek from playing or paused returns to that state. From any other state, such as
            // prepared, it resumes into playing unless a listener changed the state during the
            // notification.
            if (preSeekState == STATE_PLAYING || preSeekState == STATE_PAUSED) {
                mStateBac = preSeekState;
            } else if (mState == STATE_SEEKING) {
                mStateBac = MovieStatus.STATE_PLAYING;
            } else {
                mStateBac = MovieStatus.STATE_ERROR;
                MovieUtils.LOGI(TAG, "[seekTo]state error for seek, state:" + mState);
                return;
            }
            stopFWFB();
            SystemSubtitleUtils.subtitleHide2(mSubtitleManager);
            mMediaPlayer.seekTo(msec, MediaPlayer.SEEK_CLOSEST);
        }

    }

    /**
     * Clears seek position, trick play, saved volume, fades and pending Handler work before the
     * early return for idle, so that these reset even when the engine is idle.
     */
    @Override
    public void stop() {
        mStartSubtitle = false;
        MovieUtils.LOGI(TAG, "[stop]mMediaPlayer:" + ",mState:" + mState);
        mKeepSeekPosition = 0;
        lastPosition = 0;
        resetbeforeVolume();
        stopFWFB();
        if (SharedPreferencesUtil.getExoSharedPreferenceItemValue(mContext, "volume_shape") && mVolumeShaper != null) {
            MovieUtils.LOGI(TAG, "[stop]mVolumeShaper:" + mVolumeShaper);
            mVolumeShaper.close();
        }
        // This drops pending delayed pauses, seeks, the delayed finish posted by playFile and the
        // prepare timeout, so none of them fire after a stop.
        mHandler.removeCallbacksAndMessages(null);
        mPreparedTimeoutTracker.stopTrack();
        if (mState == STATE_IDLE) {
            return;
        }
        close3D();
        // Stop followed by reset puts the engine back to its idle state, ready for the next
        // setDataSource.
        mMediaPlayer.stop();
        mMediaPlayer.reset();
        SystemSubtitleUtils.subtitleStop(mSubtitleManager);
        MovieUtils.LOGI(TAG, "subtitleStop,close end");
        setPlaybackState(STATE_IDLE);
    }

    /**
     * The flag is ignored and a full stop always runs.
     */
    @Override
    public void stop(boolean reset) {
        stop();
    }

    /**
     * Only a playing engine is paused. With volume_shape set, the pause waits for the fade-out.
     * The delayed task checks the state again because playback may have been stopped or changed
     * during the fade.
     */
    @Override
    public void pause() {
        MovieUtils.LOGI(TAG, "[pause]mMediaPlayer:");
        if (mMediaPlayer != null && mState == MovieStatus.STATE_PLAYING) {
            if (SharedPreferencesUtil.getExoSharedPreferenceItemValue(mContext, "volume_shape")) {
                CreateApplyVolumeShaper();
                if (mConfig != null) {
                    long deley = mConfig.getDuration();
                    MovieUtils.LOGI(TAG, "[pause]  sleep mDuration:" + deley);
                    mHandler.postDelayed(() -> {
                        MovieUtils.LOGI(TAG, "[pause]  sleep done");
                        SystemSubtitleUtils.subtitleDisableDisplay(mSubtitleManager);
                        if (mMediaPlayer == null || mState != MovieStatus.STATE_PLAYING) {
                            return;
                        }
                        MovieUtils.LOGI(TAG, "[pause]  do pause");
                        mMediaPlayer.pause();
                        setPlaybackState(STATE_PAUSED);
                    }, deley);
                }
            } else {
                SystemSubtitleUtils.subtitleDisableDisplay(mSubtitleManager);
                if (mMediaPlayer == null || mState != MovieStatus.STATE_PLAYING) {
                    return;
                }
                MovieUtils.LOGI(TAG, "[pause]  do pause");
                mMediaPlayer.pause();
                setPlaybackState(STATE_PAUSED);
            }
        }
    }

    /**
     * Turns 3D output off through the system control manager and records mode 0 in the option, but
     * only when the option holds a nonzero 3D mode.
     */
    private void close3D() {
        MovieUtils.LOGI(TAG, "[close3D]mMediaPlayer:" + mMediaPlayer
                + ",mOption:" + mOption);
        if (mMediaPlayer == null) {
            return;
        }
        if (mOption != null) {
            if (mOption.get3DMode() != 0) {
                mOption.set3DMode(0);
                SystemControlManager.getInstance().set3DMode("3doff");
            }
        }
    }

    /**
     * Sends one event to every listener. After release the list is null and every event is
     * dropped. Events that need a parameter skip all listeners when it is null, and a repeat-mode
     * change also writes the mode into the option.
     */
    public void notifyEventChange(int type, Object para) {
        if (mEventListenerList == null) {
            MovieUtils.LOGI(TAG, "event listen is null, return");
            return;
        }

        switch (type) {
            case PLAYBACK_STATE_CHANGE:
                if (mEventListenerList != null) {
                    for (MvPlayer.EventListener listener : mEventListenerList) {
                        listener.onPlaybackStateChanged(mState);
                    }
                }
                break;
            case PLAYBACK_PARAMS_CHANGE:
                for (MvPlayer.EventListener listener : mEventListenerList) {
                    if (para != null) {
                        listener.onPlaybackParametersChanged((PlaybackParams) para);
                    }
                }
                break;
            case IS_PLAYING_CHANGE:
                for (MvPlayer.EventListener listener : mEventListenerList) {
                    if (para != null) {
                        listener.onIsPlayingChanged((boolean) para);
                    }
                }
                break;
            case REPEAT_MODE_CHANGE:
                if (mOption != null && para != null) {
                    mOption.setRepeatMode((int) para);
                }
                for (MvPlayer.EventListener listener : mEventListenerList) {
                    if (para != null) {
                        listener.onRepeatModeChanged((int) para);
                    }
                }
                break;
            case PLAY_POSITION_CHANGE:
                for (MvPlayer.EventListener listener : mEventListenerList) {
                    MovieUtils.LOGI(TAG, "notify play position change");
                    listener.onPlayPositionChanged();
                }
                break;
            case INFO_CHANGE:
                for (MvPlayer.EventListener listener : mEventListenerList) {
                    if (para != null) {
                        MovieUtils.LOGI(TAG, "onInfochanged--lister");
                        listener.onInfoChanged((MediaInfo) para, mSubtitleManager, mOption);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the current position as the bookmark. It also sets isOnstop, which nothing in this
     * class clears, so a later dismissal of the bookmark dialog no longer starts playback.
     */
    public void onStop() {
        MovieUtils.LOGI(TAG, "onStop");
        if (mBookmark != null) {
            MovieUtils.LOGI(TAG, "onStop,set bookmark when stop");
            isOnstop = true;
            mBookmark.storeBookmarkWhenStop(mPlayList.getcur(), getCurrentPosition());
        } else {
            MovieUtils.LOGI(TAG, "onStop, bookmark null");
        }
    }

    /**
     * Requests audio focus once, until release gives it up. The fade shaper is created after start
     * but before the state changes to playing, so createConfiguration still sees the old state and
     * picks a fade-in.
     */
    @Override
    public void play() {
        MovieUtils.LOGI(TAG, "[start]mMediaPlayer:");
        if(!mAudioFocused) {
            mAudioFocused = true;
            MovieUtils.LOGI(TAG, "start, requestAudioFocus");
            AudioManager mAM = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            mAM.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        mMediaPlayer.start();
        if (SharedPreferencesUtil.getExoSharedPreferenceItemValue(mContext, "volume_shape")) {
            CreateApplyVolumeShaper();
        }
        if (SystemSubtitleUtils.getSubtitleEnableState()) {
            SystemSubtitleUtils.subtitleEnableDisplay(mSubtitleManager);
        }
        // The subtitle engine is started once per file, and stop clears mStartSubtitle. When the
        // file has both external and internal subtitles, the first id is moved past the internal
        // ones. For example, 5 in total and 2 external gives id 3.
        if (SystemSubtitleUtils.getSubtitleEnableState() && !mStartSubtitle) {
            SystemSubtitleUtils.subtitleStart(mSubtitleManager);
            SubtitleUtils mSubtitleUtils = new SubtitleUtils(mPlayList.getcur());
            int extsubcnt = mSubtitleUtils.getExSubTotal();
            int allsub = SystemSubtitleUtils.getSubtitleTotal(mSubtitleManager);
            if (extsubcnt > 0 && allsub > extsubcnt) {
                MovieUtils.LOGI(TAG, "has ext and internal subtitle, change init id to:" + (allsub - extsubcnt));
                SystemSubtitleUtils.setSubtitleCurrentId(allsub - extsubcnt);
                SystemSubtitleUtils.setBacTrackId(allsub - extsubcnt);
            }
            mStartSubtitle = true;
        }
        setPlaybackState(STATE_PLAYING);
        notifyEventChange(PLAY_POSITION_CHANGE, null);
    }

    /**
     * States in which the engine may not be queried return false. All others ask the engine.
     */
    @Override
    public boolean isPlaying() {
        if (mState == STATE_ERROR || mState == STATE_IDLE
                || mState == STATE_PREPARING) {
            return false;
        } else {
            return mMediaPlayer.isPlaying();
        }
    }

    /**
     * Resets and frees the engine, cancels the retry timer and gives up audio focus. Because the
     * listener list is nulled, the idle state set here is sent to listeners only if it differs
     * from the current state, and no later event reaches anyone.
     */
    @Override
    public void release() {
        MovieUtils.LOGI(TAG, "[release]mMediaPlayer:");
        mMediaPlayer.reset();
        mMediaPlayer.release();
        retryTimer.cancel();
        setPlaybackState(STATE_IDLE);
        mSeekState = SEEK_END;
        if(mAudioFocused) {
            Log.d(TAG, "release, abandonAudioFocus");
            AudioManager mAM = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            mAM.abandonAudioFocus(mAudioFocusListener);
            mAudioFocused = false;
        }
        // clear info
        mEventListenerList = null;
        mSubtitleManager = null;
        mOption = null;
    }

    /**
     * When the engine rejects the parameters, the stored parameters stay as they were and a toast
     * reports the unsupported speed.
     */
    @Override
    public void setPlaybackParameters(PlaybackParams params) {
        // Parameters the player accepts are stored and announced. The stored parameters are
        // applied again before the next prepare when the speed is not 1.0.
        try {
            mMediaPlayer.setPlaybackParams(params);
            mPlaybackParameters = params;
            notifyEventChange(PLAYBACK_PARAMS_CHANGE, params);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "IllegalArgumentException");
            ex.printStackTrace();
            Toast.makeText(mContext.getApplicationContext(), "unsupported speed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the engine's current parameters, not the stored copy.
     */
    @Override
    public PlaybackParams getPlaybackParameters() {
        return mMediaPlayer.getPlaybackParams();
    }

    /**
     * Ignored while the bookmark confirm dialog is showing or while a file is preparing. The
     * current position is saved as the bookmark first, so that returning to this file can resume
     * there. Local paths are skipped back until one has a video or music extension.
     */
    @Override
    public void previous() {
        MovieUtils.LOGI(TAG, "[playPrev]mState:" + mState);
        if(mBookmark != null) {
            AlertDialog dialog = mBookmark.getConfirmDialog();
            if(dialog != null && dialog.isShowing()) {
                MovieUtils.LOGI(TAG, "Bookmark confirm dialog is show, ignor play prev event");
                return;
            }
        }
        mBookmark.set(mPlayList.getcur(), getCurrentPosition());
        if (mState == STATE_PREPARING) {
            MovieUtils.LOGI(TAG, "[playPrev]mState=STATE_PREPARING, error status"
                    + " do nothing only waitting");
            return;
        }
        close3D();
        stopFWFB();
        stop();
        mStateBac = MovieStatus.STATE_IDLE;
        mPath = mPlayList.moveprev();
        if (mPath == null) {
            MovieUtils.LOGI(TAG, "move prev the path is null");
            return;
        }
        if (isNetUrl(mPath)) {
            MovieUtils.LOGI(TAG, "is url addr, not check is video or audio");
        } else {
            while (!isMatch(mPath, FileBrowserFragment.VIDEO_EXTENSIONS)
                    && !isMatch(mPath, FileBrowserFragment.MUSIC_EXTENSIONS)) {
                MovieUtils.LOGI(TAG, "[end the previous],not audio or video,see prev");
                mPath = mPlayList.moveprev();
            }
        }
        playFile(mPath);
    }

    /**
     * Matches the scheme text anywhere in the path, not only at its start.
     */
    private boolean isNetUrl(String spath) {
        if (spath == null) {
            return false;
        }
        return spath.contains("http://") || spath.contains("https://") || spath.contains("rtp://")
                || spath.contains("udp://") || spath.contains("rtsp://");
    }

    @Override
    public boolean hasNext() {
        return mPlayList.getindex() >= 0;
    }

    /**
     * Works like previous, but stops only a player that is not idle. Local entries without a video
     * or music extension are skipped forward.
     */
    @Override
    public void next() {
        MovieUtils.LOGI(TAG, "[playNext]mState:" + mState);
        if(mBookmark != null) {
            AlertDialog dialog = mBookmark.getConfirmDialog();
            if(dialog != null && dialog.isShowing()) {
                MovieUtils.LOGI(TAG, "Bookmark confirm dialog is show, ignor play next event");
                return;
            }
        }
        mBookmark.set(mPlayList.getcur(), getCurrentPosition());
        if (mState == STATE_PREPARING) {
            MovieUtils.LOGI(TAG, "[playNext]mState=STATE_PREPARING, error status"
                    + " do nothing only waitting");
            return;
        }
        if (mState != STATE_IDLE) {
            close3D();
            stopFWFB();
            stop();
        }
        mStateBac = MovieStatus.STATE_IDLE;
        mPath = mPlayList.movenext();
        if (mPath == null) {
            MovieUtils.LOGI(TAG, "move next the path is null");
            return;
        }
        if (isNetUrl(mPath)) {
            MovieUtils.LOGI(TAG, "is url addr, not check is video or audio");
        } else {
            while (!isMatch(mPath, FileBrowserFragment.VIDEO_EXTENSIONS)
                    && !isMatch(mPath, FileBrowserFragment.MUSIC_EXTENSIONS)) {
                MovieUtils.LOGI(TAG, "[end the next],not audio or video, see next");
                mPath = mPlayList.movenext();
            }
        }
        playFile(mPath);
    }

    /**
     * From paused, playback resumes first. Outside seeking, the stream is muted and level 1 starts
     * at rate 2. Each further press raises the level: 2, 4, 8, 16, 32, then back to 2. A press
     * during rewind switches to forward at level 1.
     */
    @Override
    public void fastForward() {
        MovieUtils.LOGI(TAG, "[fastForward]mState:" + mState + ",FF_FLAG:"
                + FF_FLAG + ",FF_LEVEL:" + FF_LEVEL + ",FB_FLAG:"
                + FB_FLAG + ",FB_LEVEL:" + FB_LEVEL);
        if (mState < STATE_PREPARED || mState == STATE_END) {
            return;
        }
        if (mState == STATE_PAUSED) {
            playPause();
        }
        if (mState == STATE_SEEKING) {
            if (FF_FLAG) {
                if (FF_LEVEL < FF_MAX) {
                    FF_LEVEL++;
                } else {
                    FF_LEVEL = 1;
                }
                FFimpl(FF_SPEED[FF_LEVEL]);
                if (FF_LEVEL == 0) {
                    FF_FLAG = false;
                    resetbeforeVolume();
                    play();
                } else {
                    if (toast != null) {
                        Log.d(TAG, "Toast cancel");
                        toast.cancel();
                    }
                    String text = "FF x" + Integer.toString(FF_SPEED[FF_LEVEL]);
                    Log.d(TAG, "Toast start" + FF_SPEED[FF_LEVEL]);
                    toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
            // The switch from rewind is checked after the level step, so a switch made on this
            // press is not also stepped up on the same press.
            if (FB_FLAG) {
                FB_FLAG = false;
                FF_FLAG = true;
                FB_LEVEL = 0;
                FF_LEVEL = 1;
                FFimpl(FF_SPEED[FF_LEVEL]);
                toast = Toast.makeText(mContext, new String("FF x" + Integer.toString(FF_SPEED[FF_LEVEL])),
                        Toast.LENGTH_SHORT);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            saveCurrentVolumeAndMute();
            FFimpl(FF_SPEED[1]);
            FF_FLAG = true;
            FF_LEVEL = 1;
            toast = Toast.makeText(mContext, new String("FF x" + FF_SPEED[FF_LEVEL]), Toast.LENGTH_SHORT);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public boolean getFBFlag() {
        return FB_FLAG;
    }

    /**
     * Mirrors fastForward with the FB tables. The toast adds one to the sent value, so the first
     * press sends 1 and shows "FB x2". A press during fast forward switches to rewind at level 1.
     */
    @Override
    public void rewind() {
        if (mState < STATE_PREPARED || mState == STATE_END) {
            return;
        }
        if (mState == STATE_PAUSED) {
            playPause();
        }
        if (mState == STATE_SEEKING) {
            if (FB_FLAG) {
                if (FB_LEVEL < FB_MAX) {
                    FB_LEVEL++;
                } else {
                    FB_LEVEL = 1;
                }
                FBimpl(FB_SPEED[FB_LEVEL]);
                if (FB_LEVEL == 0) {
                    FB_FLAG = false;
                    resetbeforeVolume();
                    play();
                } else {
                    if (toast != null) {
                        Log.d(TAG, "Toast cancel");
                        toast.cancel();
                    }
                    toast = Toast.makeText(mContext, new String("FB x" + Integer.toString(FB_SPEED[FB_LEVEL] + 1)), Toast.LENGTH_SHORT);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
            // Checked after the level step, so a switch from fast forward starts at level 1 and is
            // not stepped to 2 on the same press.
            if (FF_FLAG) {
                FB_FLAG = true;
                FF_FLAG = false;
                FB_LEVEL = 1;
                FF_LEVEL = 0;
                FBimpl(FB_SPEED[FB_LEVEL]);
                toast = Toast.makeText(mContext, new String("FB x" + Integer.toString(FB_SPEED[FB_LEVEL] + 1)), Toast.LENGTH_SHORT);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            saveCurrentVolumeAndMute();
            FB_FLAG = true;
            FBimpl(FB_SPEED[1]);
            FB_LEVEL = 1;
            toast = Toast.makeText(mContext, new String("FB x" + Integer.toString(FB_SPEED[FB_LEVEL] + 1)), Toast.LENGTH_SHORT);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Saves the volume only once. Later presses during trick play would otherwise save the muted
     * value 0 and restore silence.
     */
    private void saveCurrentVolumeAndMute() {
        if (volumeBeforeFF == -1) {
            AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            volumeBeforeFF = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            MovieUtils.LOGI(TAG, "volume current value:" + volumeBeforeFF);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {
            MovieUtils.LOGI(TAG, "volume already has value:" + volumeBeforeFF);
        }
    }

    /**
     * Restores the saved music volume and marks that nothing is saved, so a second call does
     * nothing.
     */
    private void resetbeforeVolume() {
        if (volumeBeforeFF != -1) {
            AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeFF, 0);
            MovieUtils.LOGI(TAG, "volume current value:" + volumeBeforeFF);
            volumeBeforeFF = -1;
        }
    }

    /**
     * Playlist repeat after completion. It matches next, except that the finished file's bookmark
     * is set to 0 so it is not resumed later.
     */
    private void repeatNext() {
        MovieUtils.LOGI(TAG, "[repeatNext]mState:" + mState);
        if(mBookmark != null) {
            AlertDialog dialog = mBookmark.getConfirmDialog();
            if(dialog != null && dialog.isShowing()) {
                MovieUtils.LOGI(TAG, "Bookmark confirm dialog is show, ignor play next event");
                return;
            }
        }
        mBookmark.set(mPlayList.getcur(), 0);
        if (mState == STATE_PREPARING) {
            MovieUtils.LOGI(TAG, "[repeatNext]mState=STATE_PREPARING, error status"
                    + " do nothing only waitting");
            return;
        }
        if (mState != STATE_IDLE) {
            close3D();
            stopFWFB();
            stop();
        }
        mStateBac = MovieStatus.STATE_IDLE;
        mPath = mPlayList.movenext();
        if (mPath == null) {
            MovieUtils.LOGI(TAG, "move next the path is null");
            return;
        }
        if (isNetUrl(mPath)) {
            MovieUtils.LOGI(TAG, "is url addr, not check is video or audio");
        } else {
            while (!isMatch(mPath, FileBrowserFragment.VIDEO_EXTENSIONS)
                    && !isMatch(mPath, FileBrowserFragment.MUSIC_EXTENSIONS)) {
                MovieUtils.LOGI(TAG, "[end the next],not audio or video, see next");
                mPath = mPlayList.movenext();
            }
        }
        playFile(mPath);
    }

    /**
     * Compares the lower-cased path against each suffix, so only lower-case extensions in the
     * array can match. A null path or array gives false.
     */
    private boolean isMatch(String path, String[] extensions) {
        if (path == null || extensions == null) {
            MovieUtils.LOGI(TAG, "path or extensions is null,return false");
            return false;
        }
        MovieUtils.LOGI(TAG, "path:" + path);
        String lowerPath = path.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (lowerPath.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the engine to normal rate through FFimpl(0) when either fast forward or rewind is
     * active, then restores the volume and clears the rewind jump counter.
     */
    private void stopFWFB() {
        if (FF_FLAG) {
            FF_FLAG = false;
            FF_LEVEL = 0;
            FFimpl(0);
        }
        if (FB_FLAG) {
            FB_FLAG = false;
            FB_LEVEL = 0;
            FFimpl(0);
        }
        resetbeforeVolume();
        largeCnt = 0;
    }

    /**
     * A positive rate puts the state into seeking and 0 puts it into playing. Negative values
     * leave the state alone but are still passed on. At end of stream nothing reaches the engine.
     */
    private void FFimpl(int para) {
        MovieUtils.LOGI(TAG, "[FFimpl]para:" + para);
        if (mState == STATE_END) {
            return;
        }
        if (para > 0) {
            setPlaybackState(STATE_SEEKING);
        } else if (para == 0) {
            setPlaybackState(STATE_PLAYING);
        }
        mMediaPlayer.fastForward(para);
    }

    /**
     * Also sets mStateBac to playing, so that a seek completion during rewind resumes playback.
     */
    private void FBimpl(int para) {
        Log.d(TAG, "[FBimpl]para:" + para);
        if (para > 0) {
            setPlaybackState(STATE_SEEKING);
            mStateBac = MovieStatus.STATE_PLAYING;
        } else if (para == 0) {
            setPlaybackState(STATE_PLAYING);
        }
        mMediaPlayer.fastBackward(para);
    }

    /**
     * Plays the playlist's current entry.
     */
    public void playFile() {
        playFile(mPlayList.getcur());
    }

    /**
     * Without an option, for example after release, the player goes to the error state. A missing
     * file under /storage/ shows a toast and finishes the activity 3 seconds later. That requires
     * mContext to be a MoviePlayer, and stop cancels the finish.
     */
    private void playFile(String path) {
        if(mOption == null) {
            MovieUtils.LOGI(TAG, "playFile err, mOption null or path null, return");
            setPlaybackState(STATE_ERROR);
            return;
        }
        MovieUtils.LOGI(TAG, "path:" + path);
        if (path != null) {
            File file = new File(path);
            if (path.startsWith("/storage/") && !file.exists()) {
                MovieUtils.LOGI(TAG, "file not exist, exit ui");
                Toast toast = Toast.makeText(mContext, "file not exist!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                mHandler.postDelayed(() -> {
                    ((MoviePlayer)mContext).finish();
                }, 3000);
                return;
            }
        }
        MovieUtils.LOGI(TAG, "[playFile]resume mode:" + mOption.getResumeMode()
                + ",path:" + path);
        // Resume mode goes through the bookmark dialog, which may delay playback until the user
        // answers.
        if (path != null && mOption.getResumeMode()) {
            bookmarkPlay(path);
        } else {
            setVideoPath(path);
        }
    }

    /**
     * Restarts the current file from the beginning, with its bookmark cleared.
     */
    public void playCur() {
        MovieUtils.LOGI(TAG, "[playCur]");
        stopFWFB();
        stop();
        mStateBac = MovieStatus.STATE_IDLE;
        mBookmark.set(mPlayList.getcur(), 0);
        playFile();
    }

    /**
     * When the dialog is shown, playback is left to BookmarkConfirmDismissListener. Otherwise it
     * starts at once.
     */
    private void bookmarkPlay(String path) {
        if(mBookmark == null) {
            Log.e(TAG, "error,bookmark is null");
            return;
        }
        boolean showConfirmDialog = mBookmark.showConfirmDialog(path, mContext, new BookmarkConfirmDismissListener());
        if(!showConfirmDialog) {
            Log.i(TAG, "no need to show confirm dialog");
            setVideoPath(path);
        } else {
            Log.i(TAG, "wait the confirm dialog show");
        }
    }

    /**
     * Starts the playlist's current entry when the bookmark dialog closes, unless onStop has run.
     */
    private class BookmarkConfirmDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if(!isOnstop) {
                MovieUtils.LOGI(TAG, "confirm dialog onDismiss");
                setVideoPath(mPlayList.getcur());
            }
        }
    }

    /**
     * In URI mode, the playlist's current URI is used and the path serves only for subtitles and
     * the music check.
     */
    private void setVideoPath(String path) {
        MovieUtils.LOGI(TAG, "[setVideoPath,path:]" + path);
        if (PlayList.getUseUri()) {
            mUri = mPlayList.getCurrentUri();
        } else {
            mUri = null;
        }
        setVideoURI(mUri, null, path);
    }

    /**
     * Order matters: the data source must be set before preparing. The timeout is armed just
     * before prepareAsync, and any stored non-default speed is applied before preparing as well.
     */
    private void setVideoURI(Uri uri, Map<String, String> headers, String fpath) {
        MovieUtils.LOGI(TAG, "[setVideoURI]uri:" + uri + ",headers:"
                + headers + ",mState:" + mState);
        mHeaders = headers;
        try {
            if (PlayList.getUseUri() && uri != null) {
                MovieUtils.LOGI(TAG, "use uri, content uri is not null");
                mMediaPlayer.setDataSource(mContext, uri);
            } else {
                MovieUtils.LOGI(TAG, "use file");
                mMediaPlayer.setDataSource(fpath);
            }
            setPlaybackState(MovieStatus.STATE_PREPARING);
            // Video files hand their path to the subtitle manager. Music files, and a null path,
            // turn subtitles off.
            if (fpath != null && !isMusicFile(fpath)) {
                mMediaPlayer.setUseLocalExtractor(mMediaPlayer);
                SystemSubtitleUtils.subtitleSetSource(mSubtitleManager, fpath);
            } else {
                mMediaPlayer.setUseLocalExtractor(mMediaPlayer);
                SystemSubtitleUtils.setSubtitleEnableState(false);
            }

            mPreparedTimeoutTracker.setTimeoutValue(PREPARED_TIMEOUT_MS);
            // The error state is posted to the Handler and not set directly, so the state change
            // runs on the Handler's thread.
            mPreparedTimeoutTracker.setTrackListener(new TimeoutTracker.TimeoutListener() {
                @Override
                public void onTimeout() {
                    Log.d(TAG, "onTimeout");
                    mHandler.post(() -> {
                        setPlaybackState(STATE_ERROR);
                    });
                    Toast.makeText(mContext, R.string.video_palying_timeout,
                            Toast.LENGTH_SHORT).show();
                    mPreparedTimeoutTracker.stopTrack();
                }
            });
            mPreparedTimeoutTracker.startTrack();

            if (mPlaybackParameters != null && mPlaybackParameters.getSpeed() != 1.0f) {
                MovieUtils.LOGI(TAG, "set speed parmas,speed:" + mPlaybackParameters.getSpeed());
                mMediaPlayer.setPlaybackParams(mPlaybackParameters);
            }
            mMediaPlayer.prepareAsync();
        } catch (IOException ex) {
            MovieUtils.LOGI(TAG, "ioexception,uri:" + mUri + ",ex:" + ex);
            setPlaybackState(STATE_ERROR);
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            MovieUtils.LOGI(TAG, "IllegalArgumentException,uri: " + mUri + ",ex:" + ex);
            setPlaybackState(STATE_ERROR);
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (RuntimeException ex) {
            MovieUtils.LOGI(TAG, "runtimeException,uri: " + mUri + ",ex:" + ex);
            setPlaybackState(STATE_ERROR);
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The path must not be null. setVideoURI checks this before calling.
     */
    private boolean isMusicFile(String path) {
        String lowerPath = path.toLowerCase(Locale.ROOT);
        for (String extension : FileBrowserFragment.MUSIC_EXTENSIONS) {
            if (lowerPath.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the path as java.io.File normalizes it, for example with a trailing separator
     * removed.
     */
    private String changeForIsoFile(String fpath) {
        File file = new File(fpath);
        fpath = file.getPath();
        MovieUtils.LOGI(TAG, "[changeForIsoFile]fpath: " + fpath);
        return fpath;
    }

    /**
     * Going toward playing from idle, seeking, prepared or paused uses a 500 ms linear fade-in
     * from 0 to 1. From playing it uses a 500 ms fade-out from 1 to 0. Any other state uses a 300
     * ms fade-in.
     */
    private void createConfiguration() {
        MovieUtils.LOGI(TAG, "[createConfiguration] mState:" + mState);
        if (mState == STATE_IDLE || mState == STATE_SEEKING || mState == STATE_PREPARED
                ||mState == STATE_PAUSED) {
            mConfig = new VolumeShaper.Configuration.Builder()
                    .setDuration(500)
                    .setCurve(new float[] {0.f, 1.f}, new float[] {0.f, 1.f})
                    .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                    .build();
            MovieUtils.LOGI(TAG, "[createConfiguration] mState pause/stop/prepare --> playing, fade in");
        } else if (mState == STATE_PLAYING) {
            mConfig = new VolumeShaper.Configuration.Builder()
                    .setDuration(500)
                    .setCurve(new float[] {0.f, 1.f}, new float[] {1.f, 0.f})
                    .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                    .build();
            MovieUtils.LOGI(TAG, "[createConfiguration] mState playing --> pause/stop, fade out");
        } else {
            mConfig = new VolumeShaper.Configuration.Builder()
                    .setDuration(300)
                    .setCurve(new float[] {0.f, 1.f}, new float[] {0.f, 1.f})
                    .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                    .build();
        }
        MovieUtils.LOGI(TAG, "[createConfiguration] config:" + mConfig);
    }

    /**
     * Closes the previous shaper before building a new one for the current state, and applies it
     * at once. The callers' delays use the duration of the configuration built here.
     */
    private void CreateApplyVolumeShaper() {
        if (mVolumeShaper != null) {
            MovieUtils.LOGI(TAG, "[CreateApplyVolumeShaper] close mVolumeShaper:" + mVolumeShaper);
            mVolumeShaper.close();
        }
        createConfiguration();
        if (mMediaPlayer != null && mConfig != null) {
            mVolumeShaper =
                    mMediaPlayer.createVolumeShaper(mConfig);
            MovieUtils.LOGI(TAG, "[CreateApplyVolumeShaper] mVolumeShaper:" + mVolumeShaper);
            mVolumeShaper.apply(VolumeShaper.Operation.PLAY);
        }
    }

    /**
     * Buffering is not tracked, so 0 is always returned.
     */
    @Override
    public long getBufferedPosition() {
        return 0;
    }

    /**
     * Tracks are not exposed in this form, so the three track getters return null.
     */
    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        return null;
    }

    @Override
    public TrackSelectionArray getCurrentTrackSelections() {
        return null;
    }

    @Override
    public TrackSelector getTrackSelector() {
        return null;
    }
}
