/*
 * Full-screen playback activity that turns the launching intent's data into a play list, waits for
 * a drawing surface, then hands that surface to a MyMediaPlayer wrapper and drives its controls,
 * track choices, subtitles and video geometry. The lifecycle order matters. onCreate reads system
 * properties and permissions and calls checkUri. onResume creates the player, receivers and views,
 * and initVideoView registers mSHCallback, whose surfaceCreated calls initPlayer and then
 * playFile. onStop tears all of it down and sets mActivityStoped, so the next onResume rebuilds
 * the layout and the play list. Player events reach MvPlayerEventListener and mInfoListener, which
 * refresh MediaInfo, the controller, certification logos and the surface frame rate. All option
 * dialogs share mOptDialog and currentListOptType, and display, 3D, VR, codec and frame-rate
 * choices are applied through SystemControlManager properties, sysfs writes and reflected Surface
 * and DisplayManager methods.
 */
package com.zenvarel.videoplayer;

import static com.zenvarel.videoplayer.MovieUtils.LOGI;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenvarel.app.SubtitleManager;
import com.zenvarel.app.SystemControlManager;
import com.zenvarel.combineplayer.CertificationTipUtils;
import com.zenvarel.combineplayer.MvOption;
import com.zenvarel.combineplayer.MvPlayer;
import com.zenvarel.combineplayer.SharedPreferencesUtil;
import com.zenvarel.combineplayer.SingleChoiceDialogHelper;
import com.zenvarel.combineplayer.SubtitleUtil;
import com.zenvarel.combineplayer.SystemSubtitleUtils;
import com.zenvarel.combineplayer.TTPageUtils;
import com.zenvarel.combineplayer.Utils;
import com.zenvarel.combineplayer.ui.FileBrowserFragment;
import com.zenvarel.combineplayer.ui.MoviePlayerControlView;
import com.zenvarel.combineplayer.ui.MovieTrackSelectionDialog;
import com.zenvarel.exoplayer2.demo.R;
import com.google.android.exoplayer2.demo.UEventObserver;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MoviePlayer extends AppCompatActivity implements MoviePlayerControlView.VisibilityListener, View.OnClickListener,
        SubtitleUtil.OnSubtitleSettingsOkButtonClickListener, DialogInterface.OnDismissListener, DialogInterface.OnClickListener,
        MoviePlayerControlView.TrackSelectedListener {
    private static String TAG = "MoviePlayer";

    /**
     * setSurfaceFrameRate compares the matchType read from getMatchContentFrameRateUserPreference
     * against the UNKNOWN value. The two compatibility values go as the second argument of
     * Surface.setFrameRate: FIXED_SOURCE when a content rate is known, DEFAULT when the requested
     * rate is zero.
     */
    private static final int MATCH_CONTENT_FRAMERATE_UNKNOWN = -1;
    private static final int SURFACE_FRAME_RATE_COMPATIBILITY_DEFAULT = 0;
    private static final int SURFACE_FRAME_RATE_COMPATIBILITY_FIXED_SOURCE = 1;

    /**
     * These are resolved once by reflection in the static block below. Each stays null when the
     * API level is below the marked one or the lookup fails. Callers either test for null first or
     * invoke inside a catch of Exception, so a null method only leads to a logged error.
     */
    private static final Method surfaceSetFrameRateMethod;  // api30
    private static final Method displayGetMatchContentMethod;  // api31
    private static final Method displaySetUserDisplayModeMethod; // api31
    private static final Method displayGetUserDisplayModeMethod; // api31

    static {
        // Surface.setFrameRate(float, int) is looked up only on API 30 and above. Any failure
        // leaves the field null, which later makes the WITHIN_GROUPS branch of setSurfaceFrameRate
        // log and return.
        Method tempMethod;
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                tempMethod = Surface.class.getMethod("setFrameRate", float.class, int.class);
            } catch (NoSuchMethodException e) {
                tempMethod = null;
            }
        } else {
            tempMethod = null;
        }
        surfaceSetFrameRateMethod = tempMethod;

        // The set and get display-mode methods are only looked up after
        // getMatchContentFrameRateUserPreference is found. If that first lookup fails, all three
        // stay null. If a later lookup fails, the methods found before it are kept: a missing
        // getter still leaves the match-content method and the setter in place.
        if (Build.VERSION.SDK_INT >= 31) {
            Method setMethod = null;
            Method getMethod = null;
            try {
                tempMethod = DisplayManager.class.getMethod("getMatchContentFrameRateUserPreference");
                try {
                    setMethod = DisplayManager.class.getMethod("setUserPreferredDisplayMode", Display.Mode.class);
                    getMethod = DisplayManager.class.getMethod("getUserPreferredDisplayMode");
                } catch (NoSuchMethodException e) {
                    // keep the methods found so far
                }
            } catch (NoSuchMethodException e) {
                tempMethod = null;
            }
            displayGetMatchContentMethod = tempMethod;
            displaySetUserDisplayModeMethod = setMethod;
            displayGetUserDisplayModeMethod = getMethod;
        } else {
            displayGetMatchContentMethod = null;
            displaySetUserDisplayModeMethod = null;
            displayGetUserDisplayModeMethod = null;
        }
    }

    /**
     * These are the matchType cases setSurfaceFrameRate acts on. NONE changes nothing,
     * WITHIN_GROUPS asks the surface for a frame rate, and ACROSS_AND_WITHIN_GROUPS switches the
     * whole display mode to one matching the video.
     */
    private static final int SWITCHING_TYPE_NONE = 0;
    private static final int SWITCHING_TYPE_WITHIN_GROUPS = 1;
    private static final int SWITCHING_TYPE_ACROSS_AND_WITHIN_GROUPS = 2;

    /**
     * Last rate passed to the surface, in MediaInfo.getFps units before the division by 100. A
     * repeat request with the same value returns early, and 0 means the default was restored.
     */
    private int mVideoFrameRate = 0;
    /**
     * Display mode the user had before playback, read in onCreate on API 31 and above. Turning the
     * frame rate off restores it, and when no display mode matches the video's own size its
     * resolution is tried instead.
     */
    private Display.Mode mSystemMode;
    private SystemControlManager mSystemControl = null;
    private AudioManager mAudioManager = null;
    private DisplayManager mDisplayManager;
    /**
     * Screen-bright wake lock, acquired by closeScreenOffTimeout in onResume and released by
     * openScreenOffTimeout in onStop, so the screen stays on during playback.
     */
    PowerManager.WakeLock mScreenLock = null;
    private Uri mUri = null;

    private SurfaceHolder mSurfaceHolder = null;

    private MyMediaPlayer mMediaPlayer;
    private MvOption mOption;
    /**
     * Track list from the last onPrepared. audioTrackImpl counts only its audio entries to turn an
     * audio number into the player's track index.
     */
    MediaPlayer.TrackInfo mTrackInfo[];
    /**
     * True while no surface exists. surfaceCreated sets it false; surfaceDestroyed and onDestroy
     * set it true again.
     */
    private boolean surfaceDestroyedFlag = true;
    /**
     * Value of the displast_frame property at onCreate, or -1 when it could not be read. Any
     * non-zero value makes onCreate write 0 for the time of playback and onDestroy write 1 back.
     */
    private int isDisplayLastFram = -1;

    /**
     * Set when permission is granted after onCreate, because no play list existed when the surface
     * came up. onResume then calls playFile once on the existing surface and clears the flag.
     */
    private boolean mNeedDelayStartPlay;
    /**
     * Play list object from PlayList.getinstance(). checkUri replaces its contents, the mount
     * receiver compares its current entry with removed storage, and onDestroy clears it and drops
     * the reference.
     */
    PlayList mPlayList = null;
    MediaInfo mMediaInfo = null;
    Toast toast = null;
    private SurfaceView mSurfaceView;
    private View mSurfaceViewRoot;
    private MoviePlayerControlView controller;
    private TextView debugTextView;
    private ImageButton debugButton;
    private TableLayout moreControl;
    private ImageButton moreButton;
    private ImageButton subtitleSettingButton;
    private SubtitleManager mSubtitleManager = null;
    /**
     * Auto-hide delay used by showController(false). showController(true) passes 0 instead, and
     * the rest of the class reads a timeout of 0 as "shown until hidden".
     */
    private int controllerShowTimeoutMs = 5000;
    private boolean mPermissionGranted = false;
    /**
     * Request code shared by both permission branches in onCreate. Below API 33 it asks for
     * storage read; on API 33 and above it asks for audio and video media read.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0;
    private ImageButton resumeModeBtn = null;
    private ImageButton selectTracksButton;
    private ImageButton displayModeButton = null;
    private ImageButton fileInfoButton = null;
    private ImageButton audioOptionButton = null;
    private ImageButton otherSetBtn = null;
    private ImageButton ttPageBtn = null;
    private ImageButton play3DBtn = null;
    private ImageButton pictureModeBtn = null;
    private ImageButton timeJumpBtn = null;
    private AlertDialog mTimeSettingDiaLog = null;
    private ImageView hdmiPicView1 = null;

    /**
     * One listener serves every single-choice list. currentListOptType must be set before each
     * showListOptDialog call, since ListItemClickListener routes the clicked row by that value
     * alone.
     */
    private ListItemClickListener myListOptItemClickListener = null;
    private int currentListOptType = -1;
    private boolean isShowingTrackSelectionDialog;
    /**
     * The option dialog now open. Every list replaces it, and closeOptionDialog closes whichever
     * one it holds, so a list opened from another list closes its parent first.
     */
    private AlertDialog mOptDialog = null;
    private UEventObserver mObserver = null;
    private CertificationTipUtils mCertificationTipUtils = null;
    private DebugFrameInfoHelper debugFrameInfoHelper = null;
    /**
     * When true, onStop restores the list and position that checkUri backed up with
     * backupCurrentListAndPos, then clears the flag.
     */
    private boolean isNeedRestorePlayList = false;
    private boolean isImgSet = false;
    private boolean mHdmiPlugged;
    /**
     * Set just before launching an external settings activity, so the onPause that follows does
     * not pause playback. onPause consumes it, and a failed launch clears it at once.
     */
    private boolean mStartHdmiCecActivity = false;
    /**
     * Set at the end of onStop. While it is set, surfaceCreated starts nothing. The next onResume
     * re-parses the intent, calls setContentView again, re-wires the views and then clears it.
     */
    private boolean mActivityStoped = false;
    /**
     * Once true, initSubtitleManager returns null and no subtitle manager is created again. It is
     * set by the app_nosubtitle property or when SubtitleManager fails to load its native library
     * or classes.
     */
    private boolean mNoSubtitle = false;
    /**
     * Allows the DV logo to be sent once. onPrepared and the END or IDLE states re-arm it, and the
     * delayed task on STATE_PLAYING clears it after sending.
     */
    private boolean isDVCanShow = false;
    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
        {
            LOGI(TAG, "[displayModeImpl][surfaceChanged]format:" + format + ",w:" + width + ",h:" + height);
            // Relayout happens only while the player reports isPlaying. A size change before
            // playback starts is left to OnVideoSizeChanged, which calls displayModeImpl when the
            // video size is known.
            if (mSurfaceView != null && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                displayModeImpl();
            } else {
                if (!isMusicFile(mPlayList.getcur()) && !isGraphicBlendEnable()
                && mMediaPlayer != null && mMediaPlayer.getPlaybackState() != MvPlayer.STATE_ERROR) {
                    mMediaPlayer.getPlaybackState();
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            LOGI(TAG, "[surfaceCreated]");
            mSurfaceHolder = holder;
            surfaceDestroyedFlag = false;
            // The holder is stored before this early return, but a surface created while the
            // activity is stopped does not start playback. onResume after onStop rebuilds the
            // views and starts again from there.
            if (mActivityStoped) {
                LOGI(TAG, "special status,no need do nothing");
                return;
            }
            // This recreates the subtitle manager that release() dropped in onStop, unless
            // subtitles were disabled.
            if (!mNoSubtitle && mSubtitleManager == null)
                mSubtitleManager = initSubtitleManager(MoviePlayer.this);
            if (isGraphicBlendEnable()) {
                Utils.showChoosePicDialogue(MoviePlayer.this, hdmiPicView1);
            }

            // initPlayer attaches the holder, listeners and subtitle manager to the MediaPlayer,
            // so it has to run before playFile. It relies on onResume having created mMediaPlayer
            // before the surface callback fires.
            initPlayer();
            LOGI(TAG, "[surfaceCreated]mResumePlay:"
            + ",surfaceDestroyedFlag:" + surfaceDestroyedFlag);
            mMediaPlayer.playFile();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            LOGI(TAG, "[surfaceDestroyed]");
            // The frame rate is reset while mSurfaceHolder is still set, because the WITHIN_GROUPS
            // branch of setSurfaceFrameRate needs the holder's surface. The player is then
            // stopped, so the next surfaceCreated starts playback again through playFile.
            setSurfaceFrameRate(false);
            mSurfaceHolder = null;
            mSurfaceView = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.onStop();
                mMediaPlayer.stop();
            }
            surfaceDestroyedFlag = true;
            LOGI(TAG, "[surfaceDestroyed]surfaceDestroyedFlag:" + surfaceDestroyedFlag);
        }
    };

    /**
     * Main-thread handler that runs displayModeImpl for the delayed message from
     * sendUpdateDisplayModeMsg. It also runs the lambdas posted by onResume and the playback
     * listener.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_UPDATE_SYMLINK_DISPLAY_MODE:
                    LOGI(TAG, "[displayModeImpl]handleMessage");
                    displayModeImpl();
                    break;
                default:
                    break;
            }
        }
    };

        /**
         * Order matters here. mSystemControl and the subtitle setting are read before
         * setContentView and initView, since initView reads debug properties through
         * mSystemControl and shows the subtitle manager. checkUri runs right away only when
         * permission is already held; otherwise it waits for onRequestPermissionsResult.
         */
        @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window's minimal post-processing preference exists from API 30 and is taken from the
        // shared preference hdmi_low_latency_mode.
        if (Build.VERSION.SDK_INT >= 30) {
            boolean hdmiLlmParam = SharedPreferencesUtil.getExoSharedPreferenceItemValue(this, "hdmi_low_latency_mode");
            Log.i(TAG, "hdmi llm enable:" + hdmiLlmParam);
            getWindow().setPreferMinimalPostProcessing(hdmiLlmParam);
        }

        mSystemControl = SystemControlManager.getInstance();
         if (mSystemControl != null) {
            // A value of 1 turns off every subtitle path for this activity: initSubtitleManager
            // and the null-checked creation in surfaceCreated and onResume.
            int setNoSubtitle = mSystemControl.getPropertyInt("vendor.media.app_nosubtitle", 0);
            if (setNoSubtitle == 1) {
                mNoSubtitle = true;
            }
            Log.d(TAG,"set no subtile to :"+ mNoSubtitle);
        }

        mSubtitleManager = initSubtitleManager(MoviePlayer.this);
        LOGI(TAG, "[onCreate]");

        setContentView(R.layout.movie_activity);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().setAttributes(lp);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // On API 31 and above this records the user's display mode so setSurfaceFrameRate can
        // restore it later. Any failure, including a null reflected method, is only logged and
        // leaves mSystemMode null.
        try {
            if (Build.VERSION.SDK_INT >= 31)
                mSystemMode = (Display.Mode) displayGetUserDisplayModeMethod.invoke(mDisplayManager);
        } catch (Exception e) {
            Log.e(TAG, "get system mode err");
        }
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // ON_AFTER_RELEASE resets the screen timeout when the lock is released, so the screen does
        // not go off the moment playback stops.
        mScreenLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        if (null != mSystemControl)
            isDisplayLastFram = mSystemControl.getPropertyInt("vendor.media.amnuplayer.displast_frame", -1);
        LOGI(TAG, "[onCreate]isDisplayLastFram = " + isDisplayLastFram);
        // When the property could be read and is not 0, it is forced to 0 while this activity
        // runs. onDestroy applies the same test and writes 1.
        if (isDisplayLastFram != 0) {
            if (null != mSystemControl)
                mSystemControl.setProperty("vendor.media.amnuplayer.displast_frame", "0");
        }
        mOption = new MvOption(this);
        initView();
        myListOptItemClickListener = new ListItemClickListener();
        mCertificationTipUtils = new CertificationTipUtils(getApplicationContext(), (RelativeLayout) findViewById(R.id.CertificationView));
        // The uevent observer exists only when certification logos are not driven by MediaInfo.
        // initPlayer and onStop test the same condition before using mObserver.
        if (!isUseMediaInfoForCertLogo())
            mObserver = mCertificationTipUtils.getUEventObserver();
        mPlayList = PlayList.getinstance();
        // storage permission up to API 32, media permissions above
        if (Build.VERSION.SDK_INT <= 32) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                mPermissionGranted = true;
                checkUri();
            } else {
                LOGI(TAG, "[onCreate]requestPermissions");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        } else {
            // Playback needs both the audio and the video read permission. If either is missing,
            // both are requested in one dialog, whose result comes back with the same request
            // code.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_AUDIO)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_VIDEO)
                    == PackageManager.PERMISSION_GRANTED) {
                mPermissionGranted = true;
                checkUri();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_AUDIO,
                    android.Manifest.permission.READ_MEDIA_VIDEO}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    /**
     * Returns null and latches mNoSubtitle when the native library or a class is missing. Later
     * callers in surfaceCreated and onResume then stop trying to create a manager.
     */
    private SubtitleManager initSubtitleManager(Context context){

        if(mNoSubtitle) {
            return null;
        }

        SubtitleManager manager = null;
        try {
            manager = new SubtitleManager(context);
        } catch (UnsatisfiedLinkError ex) {
            Log.d(TAG, "UnsatisfiedLinkError!");
            mNoSubtitle = true;
            return null;
        } catch(NoClassDefFoundError e) {
            Log.e(TAG, "initSubtitleManager NoClassDefFoundError exception:");
            mNoSubtitle = true;
            return null;
        }
        return manager;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // With a single requested permission, the first and last entries are the same result, so
        // one check covers both API branches.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                // On API 33 and above the second result is the video permission, which playback
                // needs as well.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {

                    Log.i(TAG, "user granted the permission!");
                    mPermissionGranted = true;
                    // let onResume start the playback
                    mNeedDelayStartPlay = true;

                    checkUri();
                } else {
                    Log.i(TAG, "user denied the permission!");
                    mPermissionGranted = false;
                    finish(); // finish the activity to stop playing
                }
                return;
            }
        }
    }

    /**
     * Builds the play list from the intent data and returns 0. It returns -1 when there is no
     * data, or when a file uri is not among the media files of its folder. The current list is
     * backed up before it is replaced.
     */
    private int checkUri() {
        int ret = 0;
        LOGI(TAG, "[checkUri]");
        Intent intent = getIntent();
        mUri = intent.getData();
        LOGI(TAG, "[checkUri]mUri:" + mUri);
        if (intent.getData() != null) {
            // The backup is taken before any early return, so even a -1 result from a file uri
            // leaves a saved list behind, with the list itself unchanged.
            mPlayList.backupCurrentListAndPos();
            int curIdx = -1;
            List<String> list = new ArrayList<String>();
            Cursor cursor;
            LOGI(TAG, "[checkUri]scheme:" + mUri.getScheme());
            // For a file uri, the file's whole folder becomes the list, with the file as the
            // current entry. A file whose extension is not in the video or music lists returns -1
            // and keeps the previous list.
            if ((intent.getData().getScheme() != null) && intent.getData().getScheme().equals("file")) {
                curIdx = getCurDirFile(mUri, list);
                if (curIdx == -1)
                    return -1;
                mPlayList.setlist(list, curIdx);
                mPlayList.rootPath = null;
                PlayList.setUseUri(false);
            } else if ((intent.getData().getScheme() != null) && (intent.getData().getScheme().equals("http")
                    ||intent.getData().getScheme().equals("https")||intent.getData().getScheme().equals("rtsp")
                    ||intent.getData().getScheme().equals("rtp")||intent.getData().getScheme().equals("udp"))) {
                // Network schemes play a single entry: the full uri string rather than a path.
                // rootPath is cleared and uri mode stays off.
                String path;
                list = new ArrayList<String>();
                path = mUri.toString();
                LOGI(TAG, "[checkUri]mUri:" + mUri + ",path:" + path);
                list.add(intent.getData().toString());
                mPlayList.setlist(list, 0);
                PlayList.setUseUri(false);
                mPlayList.rootPath = null;
            } else {
                // Any other scheme, such as content, is queried for a DATA column. Even when a
                // folder list is built from that path, the lines that follow reset its index to 0
                // and switch to uri mode.
                cursor = managedQuery(intent.getData(), null, null, null, null);
                list = new ArrayList<String>();
                if (cursor != null) {
                    cursor.moveToFirst();
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column_index != -1 && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        curIdx = getCurDirFile(Uri.parse(cursor.getString(column_index)), list);
                        if (curIdx != -1) {
                            mPlayList.setlist(list, curIdx);
                            mPlayList.rootPath = null;
                            PlayList.setUseUri(false);
                        }
                    }else {
                        Log.e(TAG, "Cursor empty or failed\n");
                    }
                } else {
                    Log.d("Error", "Error! unsuppored mUri=" + mUri);
                }

                // This runs for every non-file, non-network uri. Whatever list the cursor branch
                // left, whether the folder files or an empty list, gets index 0. Playback then
                // goes through the single-entry uri list that holds the original uri.
                mPlayList.setlist(list, 0);
                LOGI(TAG, "content uri:" + mUri);
                PlayList.setUseUri(true);
                ArrayList<Uri> uriList = new ArrayList<Uri>();
                uriList.add(mUri);
                mPlayList.setUriList(uriList, 0);
            }
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Fills list with the media files in the uri's folder and returns the index of the uri's own
     * path, or -1 if it is not among them. The list is cleared first, so it is empty when nothing
     * matches. The order is that of listFiles, which is not sorted.
     */
    private int getCurDirFile(Uri uri, List<String> list) {
        LOGI(TAG, "[getCurDirFile]uri:" + uri);
        String curPath = null;
        String dirPath = null;
        int cur_num = -1;
        // For /mnt/a/b.mkv, the folder /mnt/a is scanned, every video or music file in it is
        // added, and the result is b.mkv's position in that scan.
        curPath = uri.getPath();
        list.clear();
        if (curPath != null) {
            int pos = curPath.lastIndexOf("/");
            if (pos >= 0) {
                dirPath = curPath.substring(0, pos);
            }
            File file = new File(dirPath);
            if (file.exists() && file.isDirectory()) {
                // listFiles returns null for a folder that cannot be read, which leaves the list
                // empty and the result -1.
                if (file.listFiles() != null && file.listFiles().length > 0) {
                    File[] files = file.listFiles();
                    for (File mfile : files) {
                        String mFileName = mfile.getAbsolutePath();
                        if (FileBrowserFragment.isMatchExtensions(mfile, FileBrowserFragment.VIDEO_EXTENSIONS)
                                || FileBrowserFragment.isMatchExtensions(mfile, FileBrowserFragment.MUSIC_EXTENSIONS)) {
                            list.add(mFileName);
                        }
                    }
                }
            }

            for (int i = 0; i < list.size(); i++) {
                // A path that does not end in a known media extension is never added, so it
                // returns -1 even when the file exists.
                if (list.get(i).equals(curPath))
                    cur_num = i;
            }
        }
        return cur_num;
    }

    /**
     * This rebuilds everything onStop tore down: wake lock, player, receivers and, after a stop,
     * the play list and layout. Playback then starts either from surfaceCreated, once
     * initVideoView has registered the callback, or at once for a start left pending by the
     * permission result.
     */
    @Override
    public void onResume() {
        super.onResume();
        LOGI(TAG, "[onResume]");
        // add for stop music
        closeScreenOffTimeout();
        // Broadcasts a pause command to the music service's command action, so that player stops
        // before this one starts.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        sendBroadcast(intent);

        // After a stop the intent is parsed again. A current path under /storage/ that no longer
        // exists, or a null current entry, shows a dialog and finishes two seconds later. Other
        // paths and uris are not checked here.
        if (mActivityStoped) {
            checkUri();
            String mvPath = mPlayList.getcur();
            Log.d(TAG, "onResume, path:" + mvPath + ",is use uri:" + PlayList.getUseUri());
            File file = null;
            if (mvPath != null)
                file = new File(mvPath);
            if (mvPath == null
                || (mvPath.startsWith("/storage/") && null != file && !file.exists())) {
                LOGI(TAG, "not exist");
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setMessage("file is not exist !");
                builder.create().show();
                mHandler.postDelayed(() -> {
                    finish();
                },  2000);
                return;
            }
        }
        if (!mNoSubtitle && mSubtitleManager == null) {
            LOGI(TAG, "subittleManager is null, create it");
            mSubtitleManager = initSubtitleManager(MoviePlayer.this);
        }
        if (mOption == null)
            mOption = new MvOption(this);
        // The player is created here rather than in onCreate, because onStop releases and drops
        // it. surfaceCreated expects it to exist.
        if (mMediaPlayer == null)
            mMediaPlayer = new MyMediaPlayer(mSubtitleManager, this, mOption);
        // VR is reset to row 1 on every resume, which sets vr_enable to 1 and vr_mode to 0.
        if (null != mOption) {
            mOption.setVRIdx(1);
            VRSetImpl(1);
        }
        // Track, sound and codec options start from 0 on each resume. initMediaInfo later replaces
        // the audio and video indexes with the file's defaults.
        resetVariate();
        registerHdmiReceiver();
        registerMountReceiver();
        registerPowerReceiver();

        // setContentView replaces the views that onStop left, so initView wires the buttons again,
        // and the certification helper must be pointed at the new CertificationView. initView's
        // call to initVideoView also registers the callback on the new SurfaceView.
        if (mActivityStoped) {
            LOGI(TAG, "onreume after onstop, setContentView again");
            setContentView(R.layout.movie_activity);
            initView();
            mCertificationTipUtils.updateCertView((RelativeLayout) findViewById(R.id.CertificationView));
            mActivityStoped = false;
        }
        // onStop sets controller to null, so it is found again here, after any new layout is in
        // place.
        initController();

        // surfaceDestroyed sets mSurfaceView to null; registering the callback again lets the next
        // surfaceCreated start playback. Otherwise only a start left pending by the permission
        // result runs here.
        if (mSurfaceView == null) {
            initVideoView();
        } else if (mNeedDelayStartPlay) {
            if (mMediaPlayer != null) {
                // start play again
                mMediaPlayer.playFile();
                mNeedDelayStartPlay = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LOGI(TAG, "[onPause]");
        // Playback keeps running when the pause comes from a settings activity this class
        // launched. The flag is consumed here either way, so the next ordinary pause stops
        // playback.
        if ((mMediaPlayer != null) && !mStartHdmiCecActivity)
            mMediaPlayer.pause();
        mStartHdmiCecActivity = false;
        if (null != controller && controller.isVisible()) {
            LOGI(TAG, "not show controller");
            controller.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // The receivers are unregistered before release() drops mMediaPlayer, because the HDMI
        // receiver dereferences the player. mActivityStoped is set last, so surfaceCreated and the
        // next onResume both see the stopped state.
        super.onStop();
        LOGI(TAG, "[onStop]");
        openScreenOffTimeout();
        unregisterHdmiReceiver();
        unregisterMountReceiver();
        unregisterPowerReceiver();
        if (null != controller) {
            controller.removeTrackSelectedListener(this);
            controller.removeVisibilityListener(this);
            // The controller is detached from this activity's listeners and dropped;
            // initController finds it again in the next onResume.
            controller.reInit();
            controller = null;
        }

        if (mMediaInfo != null) {
            mMediaInfo.reset();
            mMediaInfo = null;
        }
        release();
        // mObserver is only created when MediaInfo does not drive logos, so the same test guards
        // stopObserving.
        if (!isUseMediaInfoForCertLogo())
            mObserver.stopObserving();
        mCertificationTipUtils.resetParam();
        if (isNeedRestorePlayList) {
            mPlayList.restoreListAndPos();
            isNeedRestorePlayList = false;
        }
        if (moreButton != null) {
            moreButton.setVisibility(View.GONE);
        }
        if (moreControl != null) {
            moreControl.setVisibility(View.GONE);
        }
        mActivityStoped = true;
    }

    /**
     * Writes back the displast_frame property that onCreate changed. It then clears the object
     * returned by PlayList.getinstance() and drops this activity's reference to it.
     */
    public void onDestroy() {
        super.onDestroy();
        LOGI(TAG, "[onDestroy]isDisplayLastFram = " + isDisplayLastFram);
        if (isDisplayLastFram != 0) {
            if (null != mSystemControl)
                mSystemControl.setProperty("vendor.media.amnuplayer.displast_frame",
                        "1");
        }
        surfaceDestroyedFlag = true;
        mSystemControl = null;
        mPlayList.clear();
        mPlayList = null;
        LOGI(TAG, "[onDestroy] surfaceDestroyedFlag:" + surfaceDestroyedFlag);
    }

    /**
     * The player is stopped first unless it is already in STATE_IDLE, then released and dropped; the
     * subtitle manager is released and dropped as well.
     */
    private void release() {
        LOGI(TAG, "[release]mMediaPlayer:" + mMediaPlayer);
        if (mMediaPlayer != null) {
            if (mMediaPlayer.getPlaybackState() != MvPlayer.STATE_IDLE)
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        Log.i(TAG, "subtitle-release");
        // The subtitle manager is released even when no player exists; onResume or surfaceCreated
        // creates a new one.
        SystemSubtitleUtils.subtitleRelease(mSubtitleManager);
        mSubtitleManager = null;
    }

    @Override
    public void onClick(View v)
    {
        // Each button either toggles a view or opens a dialog. List dialogs set currentListOptType
        // before showing, so ListItemClickListener sends the picked row to the matching handler.
        switch(v.getId()) {
            case R.id.BackBtn:
                LOGI(TAG, "back button select, finish activity");
                finish();
                break;

            case R.id.DebugInfoBtn:
                LOGI(TAG, "debug button select");
                // The debug overlay toggles between VISIBLE and GONE, and its helper is created on
                // first use and then reused. debugTextView and this click handler are only set up
                // when a debug property is 1.
                if (debugTextView.getVisibility() == View.VISIBLE) {
                    debugButton.setImageResource(R.drawable.btn_check_off_disable);
                    if (debugFrameInfoHelper != null) {
                        debugFrameInfoHelper.stop();
                    }
                    debugTextView.setVisibility(View.GONE);
                } else if (debugTextView.getVisibility() == View.GONE) {
                    debugButton.setImageResource(R.drawable.btn_check_on_disable);
                    if (debugFrameInfoHelper != null) {
                        debugFrameInfoHelper.start();
                    } else {
                        debugFrameInfoHelper = new DebugFrameInfoHelper(debugTextView, mMediaPlayer.getMediaPlayer());
                        debugFrameInfoHelper.start();
                    }
                    debugTextView.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.DisplayBtn:
                displayModeSelect();
                break;

            case R.id.InfoBtn:
                Utils.showInfoDialog(this, mMediaInfo);
                break;

            case R.id.MoreSetBtn:
                LOGI(TAG, "Other opt select, codec/setting");
                currentListOptType  = SingleChoiceDialogHelper.MORE_SET;
                mOptDialog = SingleChoiceDialogHelper.showListOptDialog(
                        this, R.string.setting_moreset, currentListOptType, 0,
                        myListOptItemClickListener);
                break;

            case R.id.ResumeBtn:
                LOGI(TAG, "resume button");
                currentListOptType  = SingleChoiceDialogHelper.RESUME_MODE;
                // Row 0 means resume on and row 1 off, the same order onResumeListItemSelected
                // uses.
                int checkedItem = mOption.getResumeMode()?0:1;
                mOptDialog = SingleChoiceDialogHelper.showListOptDialog(
                        this, R.string.setting_resume, currentListOptType, checkedItem,
                        myListOptItemClickListener);
                break;
            case R.id.ToTime:
                mTimeSettingDiaLog = Utils.timeSetDialog(this, mMediaInfo, mMediaPlayer);
                break;

            case R.id.audio_option_button:
                LOGI(TAG, "audio option select");
                currentListOptType  = SingleChoiceDialogHelper.AUDIO_OPTION;
                mOptDialog = SingleChoiceDialogHelper.showListOptDialog(
                        this, R.string.setting_audiooption, currentListOptType, 0,
                        myListOptItemClickListener);
                break;

            case R.id.moreBtn:
                // The more button is swapped for the expanded table. Subtitle settings are enabled
                // only when at least one subtitle exists and it is text, and focus moves into the
                // table.
                moreButton.setVisibility(View.GONE);
                TableLayout sub = (TableLayout) findViewById(R.id.more_control);
                sub.setVisibility(View.VISIBLE);
                if (canShowSubtitleSettings()) {
                    SubtitleUtil.getInstance(getApplicationContext()).setSubtitleButtonEnable(sub);
                } else {
                    SubtitleUtil.getInstance(getApplicationContext()).setSubtitleButtonDisable(sub);
                }
                sub.findViewById(R.id.ttPageBtn).requestFocus();
                break;
            case R.id.picModeBtn:
                LOGI(TAG, "picture mode button select");
                // Set before launching so the onPause that follows keeps playing; it is cleared
                // again if the activity cannot be started.
                mStartHdmiCecActivity = true;
                try {
                    Intent intent = new Intent();
                    intent.setComponent(ComponentName.unflattenFromString("com.android.tv.settings/.pqsettings.PictureModeActivity"));
                    intent.putExtra("from_am_player", 1);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "activity not found");
                    mStartHdmiCecActivity = false;
                } catch (SecurityException e) {
                    Log.e(TAG, "security Exception");
                    mStartHdmiCecActivity = false;
                }
                break;

            case R.id.play_3D_btn:
                LOGI(TAG, "play 3d button select");
                currentListOptType  = SingleChoiceDialogHelper.PLAY_3D;
                mOptDialog = SingleChoiceDialogHelper.showListOptDialog(
                        this, R.string.setting_3d_mode, currentListOptType, mOption.get3DMode(),
                        myListOptItemClickListener);
                break;
            case R.id.select_tracks_button:
                // The dialog reports OK through onClick(DialogInterface, int), which applies the
                // audio and subtitle choices stored in mOption and SystemSubtitleUtils.
                MovieTrackSelectionDialog trackSelectionDialog =
                MovieTrackSelectionDialog.createForTrackSelector(mMediaInfo, mSubtitleManager,
                mOption, MoviePlayer.this, this /* onDismissListener */);
                trackSelectionDialog.show(getSupportFragmentManager(), /* tag= */ null);
                break;
            case R.id.subtitle_setting_button:
                LOGI(TAG, "subtitle button click");
                mOptDialog = SubtitleUtil.getInstance(getApplicationContext()).showSubtitleSettingDialog(
                this, this, true);
                break;
            case R.id.ttPageBtn:
                LOGI(TAG, "resume button click");
                TTPageUtils.showTTPageDialog(this, mSubtitleManager);
                break;

            default:
                LOGI(TAG, "not deal view now");
                break;
        }
    }

    /**
     * True only when at least one subtitle track exists and the current subtitle type is text; the
     * more table enables its subtitle buttons on this result.
     */
    private boolean canShowSubtitleSettings() {
        return (SystemSubtitleUtils.getSubtitleTotal(mSubtitleManager) > 0) && SystemSubtitleUtils.isTextTypeSubtitle(mSubtitleManager);
    }

    @Override
    public void OnSubtitleSettingsOkButtonClick() {
        Log.i(TAG, "subtitle setting ok button click or init call");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int pheight = metrics.heightPixels;
        int pwidth  = metrics.widthPixels;
        int sfheight = pheight;
        int sfwidth = pwidth;
        if (mMediaInfo != null) {
            sfheight = mMediaInfo.getVideoHeight();
            sfwidth = mMediaInfo.getVideoWidth();
            // workaround,maybe wrong for different midea
            if ((sfheight > 0) && (sfwidth > 0) && (sfheight < 10000)) {
                int scaledHeight = (sfheight * pwidth) / sfwidth;
                LOGI(TAG, "lqj, set Subtitle setting to subtitleManager,"
                        + "win h:" + sfheight + ",w:" + sfwidth + ",pw:" + pwidth + "after height:" + scaledHeight);
                if (scaledHeight >= pheight) {
                    SystemSubtitleUtils.setSubtitleView(getApplicationContext(), mSubtitleManager, null, pheight, 1);
                } else {
                    int off = (pheight - scaledHeight) / 2;
                    SystemSubtitleUtils.setSubtitleView(getApplicationContext(), mSubtitleManager, null, scaledHeight, off);
                }
            } else {
                LOGI(TAG, "maybe wrong info:win h:" + sfheight + ",w:" + sfwidth);
                SystemSubtitleUtils.setSubtitleView(getApplicationContext(), mSubtitleManager, null, pheight, 0);
            }
        } else {
            LOGI(TAG, "media info is null");
            SystemSubtitleUtils.setSubtitleView(getApplicationContext(), mSubtitleManager, null, pheight, 0);
        }
    }

    /**
     * Wires every button in the current layout to onClick; it runs from onCreate and again after
     * setContentView in onResume. The root touch handler shows or hides the controller on
     * finger-up and relies on initController having set controller.
     */
    private void initView(){
        LOGI(TAG, "initView");
        findViewById(R.id.root).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (!controller.isFullyVisible()) {
                        maybeShowController(true);
                    } else {
                        controller.hide();
                    }
                }
                return true;
            }
        });
        initVideoView();
        SystemSubtitleUtils.subtitleShow(mSubtitleManager);

        subtitleSettingButton = findViewById(R.id.subtitle_setting_button);
        subtitleSettingButton.setOnClickListener(this);
        hdmiPicView1 = (ImageView) findViewById(R.id.HdmiPic1);
        resumeModeBtn = (ImageButton)findViewById(R.id.ResumeBtn);
        resumeModeBtn.setOnClickListener(this);
        selectTracksButton = findViewById(R.id.select_tracks_button);
        selectTracksButton.setOnClickListener(this);

        displayModeButton = (ImageButton)findViewById(R.id.DisplayBtn);
        displayModeButton.setOnClickListener(this);

        fileInfoButton = (ImageButton)findViewById(R.id.InfoBtn);
        fileInfoButton.setOnClickListener(this);

        moreButton = (ImageButton)findViewById(R.id.moreBtn);
        moreButton.setOnClickListener(this);
        moreControl = (TableLayout) findViewById(R.id.more_control);
        // Subtitle buttons in the more table start disabled; the moreBtn click enables them again
        // when text subtitles exist.
        SubtitleUtil.getInstance(getApplicationContext()).setSubtitleButtonDisable(moreControl);

        audioOptionButton = (ImageButton)findViewById(R.id.audio_option_button);
        audioOptionButton.setOnClickListener(this);

        otherSetBtn = (ImageButton)findViewById(R.id.MoreSetBtn);
        otherSetBtn.setOnClickListener(this);
        ttPageBtn = (ImageButton)findViewById(R.id.ttPageBtn);
        ttPageBtn.setOnClickListener(this);

        play3DBtn = (ImageButton)findViewById(R.id.play_3D_btn);
        play3DBtn.setOnClickListener(this);

        ImageButton backBtn = (ImageButton)findViewById(R.id.BackBtn);
        backBtn.setOnClickListener(this);

        debugButton = (ImageButton) findViewById(R.id.DebugInfoBtn);
        TextView debugButtonText = (TextView) findViewById(R.id.DebugInfoBtnText);
        // Either debug property shows the button. vendor.media.info.debug also draws it checked,
        // and on the first STATE_PLAYING the playback listener then starts the overlay by itself.
        int debugShow = mSystemControl.getPropertyInt("vendor.media.info.debug.show", 0);
        int debug = mSystemControl.getPropertyInt("vendor.media.info.debug", 0);
        if (debugShow == 1 || debug == 1) {
            debugButton.setVisibility(View.VISIBLE);
            debugButtonText.setVisibility(View.VISIBLE);
            debugButton.setOnClickListener(this);
            if (debug == 1)
                debugButton.setImageResource(R.drawable.btn_check_on_disable);
            else
                debugButton.setImageResource(R.drawable.btn_check_off_disable);
            debugTextView = (TextView) findViewById(R.id.debug_text_view);
        }

        // for time jump
        String deviceSummary = Utils.getSystemProperty("ro.devicesummary");
        // The jump-to-time button and its label appear only when the ro.devicesummary property
        // contains IPTV.
        if (deviceSummary.contains("IPTV")) {
            timeJumpBtn = (ImageButton)findViewById(R.id.ToTime);
            timeJumpBtn.setVisibility(View.VISIBLE);
            timeJumpBtn.setOnClickListener(this);
            TextView timeJumpBtnText = (TextView)findViewById(R.id.TimeSwitch);
            timeJumpBtnText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The controller is found after each setContentView and registered for visibility and track
     * callbacks. requestFocus lets it take key events first.
     */
    private void initController() {
        controller = (MoviePlayerControlView) findViewById(R.id.controler);
        controller.addVisibilityListener(this);
        controller.setTrackSelectedListener(this);
        controller.requestFocus();
    }

    /**
     * Only registers mSHCallback. Playback starts when the surface exists and surfaceCreated runs,
     * not here.
     */
    private void initVideoView() {
        LOGI(TAG, "[initVideoView]");
        mSurfaceViewRoot = findViewById(R.id.SurfaceViewRoot);
        mSurfaceView = (SurfaceView)mSurfaceViewRoot.findViewById(R.id.SurfaceView);
        if (mSurfaceView != null) {
            mSurfaceView.getHolder().addCallback(mSHCallback);
            mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * Runs on every onPrepared and builds a new MediaInfo from the player's track list. The
     * default indexes are then stored in mOption, clamped to the last track: with 2 audio tracks a
     * reported index of 3 becomes 1, and with 0 tracks the clamp gives -1.
     */
    private void initMediaInfo(MediaPlayer.TrackInfo tl[])
    {
        LOGI(TAG, "[initMediaInfo] mMediaPlayer:" + mMediaPlayer);
        if (mMediaInfo != null) {
            mMediaInfo.reset();
            mMediaInfo = null;
        }
        mMediaInfo = new MediaInfo(mMediaPlayer.getMediaPlayer(), this);
        mMediaInfo.initMediaInfo(mMediaPlayer.getMediaPlayer());
        mMediaInfo.setDefaultData(tl);
        if (mMediaInfo != null) {
            int audio_idx = mMediaInfo.getCurAudioIdx();
            int audio_num = mMediaInfo.getAudioTotalNum();
            int video_idx = mMediaInfo.getCurVideoIdx();
            int video_num = mMediaInfo.getVideoTotalNum();
            int ttx_num   = mMediaInfo.getTsTotalNum();
            audio_idx = (audio_idx < audio_num) ? audio_idx : (audio_num - 1);
            mOption.setAudioTrack(audio_idx);
            mOption.setAudioDtsAsset(0);
            video_idx = (video_idx < video_num)? video_idx:(video_num - 1);
            // The video index is stored only when it is not above the teletext track count;
            // otherwise the 0 from resetVariate stays.
            if (video_idx <= ttx_num) {
                mOption.setVideoTrack(video_idx);
            }
            mOption.setSoundTrack(0);
        }
    }

    /**
     * Greys out and disables the track-select button and its label in the given table, or restores
     * the white label and enables the button.
     */
    public void setTrackButtonEnable(TableLayout tableLayout,boolean isEnable) {
        ImageButton trackSelectButton = tableLayout.findViewById(R.id.select_tracks_button);
        TextView trackSelectText = tableLayout.findViewById(R.id.track_select_text);
        if (!isEnable) {
            trackSelectButton.setEnabled(false);
            trackSelectText.setTextColor(getColor(R.color.gray));
        } else {
            trackSelectButton.setEnabled(true);
            trackSelectText.setTextColor(getColor(R.color.white));
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent kevent) {
        int kcode = kevent.getKeyCode();
        boolean handled = false;

        // key return and down
        if ((kcode == KeyEvent.KEYCODE_MEDIA_STOP) &&
                (kevent.getAction() == KeyEvent.ACTION_DOWN)) {
            LOGI(TAG, "media stop key, exit playback");
            finish();
            return true;
        } else if ((kcode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK) &&
                (kevent.getAction() == KeyEvent.ACTION_DOWN)) {
            Log.d(TAG, "KEYCODE_MEDIA_AUDIO_TRACK ");
            mStartHdmiCecActivity = true;
            try {
                Intent intent = new Intent();
                intent.setComponent(ComponentName.unflattenFromString("com.android.tv.settings/.tvoption.HdmiCecActivity"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "activity not found");
                mStartHdmiCecActivity = false;
            }
            return true;
        } else if ((kcode == KeyEvent.KEYCODE_MENU) &&
                (kevent.getAction() == KeyEvent.ACTION_DOWN)) {
            Log.d(TAG, "KEYCODE_MENU ");
            mStartHdmiCecActivity = true;
            try {
                Intent intent = new Intent();
                // Up to API 30 the menu key opens the picture mode screen of the platform settings
                // package; above that it opens the one in the com.zenvarel.tv.settings package.
                if (Build.VERSION.SDK_INT<=30) {
                  intent.setComponent(ComponentName.unflattenFromString("com.android.tv.settings/.pqsettings.PictureModeActivity"));
                } else {
                  intent.setComponent(ComponentName.unflattenFromString("com.zenvarel.tv.settings/.pqsettings.PictureModeActivity"));
                }
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "activity not found");
                mStartHdmiCecActivity = false;
            } catch (SecurityException e) {
                Log.e(TAG, "security Exception");
                mStartHdmiCecActivity = false;
            }
            return true;
        } else if (TTPageUtils.mSubFlagTtxPage && (kevent.getAction() == KeyEvent.ACTION_DOWN)
                && TTPageUtils.isTeletextNeedKeyCode(kcode)) {
            TTPageUtils.dealTeletextKeyCode(mSubtitleManager, kcode);
            return true;
        }

        if ((controller.getVisibility() == View.GONE) && (kevent.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            return super.dispatchKeyEvent(kevent);
        } else if (canShowControlView(kevent) || super.dispatchKeyEvent(kevent)) {
            handled = true;
        }
        // While the more button or the more table is visible but focus sits elsewhere, focus is
        // pulled back to the controller and the key counts as handled.
        if (!controller.hasFocus() && ((moreButton.getVisibility() == View.VISIBLE && !moreButton.hasFocus()) || (moreControl.getVisibility() == View.VISIBLE && !moreControl.hasFocus()))) {
            controller.requestFocus();
            LOGI(TAG, "controller reqestfocus");
            handled = true;
        }
        return handled;
    }

    /**
     * A D-pad key while the controller is not fully visible shows it and is consumed. A key taken
     * by the controller's media-key handling, or by default dispatch, also shows it and is
     * consumed. A D-pad key while the controller is fully visible shows it again but returns
     * false, so default dispatch can still move focus.
     */
    private boolean canShowControlView(KeyEvent kevent) {
        if (Utils.isDpadKey(kevent.getKeyCode()) && !controller.isFullyVisible()) {
            maybeShowController(true);
            return true;
        } else if ((controller.dispatchMediaKeyEvent(kevent)) || (super.dispatchKeyEvent(kevent))) {
            maybeShowController(true);
            return true;
        } else if (Utils.isDpadKey(kevent.getKeyCode())) {
            maybeShowController(true);
        }
        return false;
    }

    /**
     * Shows the controller when forced, when it is already shown with no timeout, or when the
     * playback state needs it shown for good. The timeout is 0 only in that last case, so a forced
     * show while not at end or fast-back brings back the normal 5 s timeout.
     */
    private void maybeShowController(boolean isForced) {
        if (controller == null) {
            return;
        }
        boolean wasShowingIndefinitely =
                controller.isFullyVisible() && controller.getShowTimeoutMs() <= 0;
        boolean shouldShowIndefinitely = shouldShowControllerIndefinitely();
        if (isForced || wasShowingIndefinitely || shouldShowIndefinitely) {
            showController(shouldShowIndefinitely);
        }
    }

    /**
     * Shown indefinitely in STATE_END, or in STATE_SEEKING while getFBFlag() is set.
     */
    private boolean shouldShowControllerIndefinitely() {
        if (mMediaPlayer == null) {
            return false;
        }
        int playbackState = mMediaPlayer.getPlaybackState();
        return playbackState == MvPlayer.STATE_END
            || (playbackState == MvPlayer.STATE_SEEKING && mMediaPlayer.getFBFlag());
    }

    /**
     * A timeout of 0 keeps the controller visible until hidden; maybeShowController and the
     * playback listener read getShowTimeoutMs() == 0 as that state.
     */
    private void showController(boolean showIndefinitely) {
        controller.setShowTimeoutMs(showIndefinitely ? 0
                : controllerShowTimeoutMs);
        controller.show();
    }

    /**
     * When the property is true, surfaceCreated first shows the dialog for choosing the HDMI
     * picture. Without mSystemControl it is false.
     */
    private boolean isGraphicBlendEnable() {
        boolean enable = false;
        if (mSystemControl != null)
            enable = mSystemControl.getPropertyBoolean("vendor.sys.graphicBlend.enable", false);
        return enable;
    }

    /**
     * Lowercases with Locale.ROOT and tests each MUSIC_EXTENSIONS entry as a suffix, so /a/B.MP3
     * matches when some entry is a suffix of /a/b.mp3. A null path gives false.
     */
    private boolean isMusicFile(String mPlayMovieFile) {
        String url = null;
        boolean isMusic = false;
        if (mPlayMovieFile == null) return isMusic;
        url = mPlayMovieFile.toLowerCase(Locale.ROOT);
        for (String type : FileBrowserFragment.MUSIC_EXTENSIONS) {
            if (url.endsWith(type)) {
                isMusic = true; break;
            }
        }
        return isMusic;
    }

    /**
     * The isHeld checks keep acquire and release paired. A wake lock is reference counted by
     * default, so a second acquire would need a second release.
     */
    protected void closeScreenOffTimeout() {
        if (!mScreenLock.isHeld())
            mScreenLock.acquire();
    }

    protected void openScreenOffTimeout() {
        if (mScreenLock.isHeld())
            mScreenLock.release();
    }

    /**
     * Zeros the shared subtitle ids and the audio, video, sound and codec options. It runs on each
     * resume and again in initPlayer before each play.
     */
    private void resetVariate(){
        SystemSubtitleUtils.setSubtitleCurrentId(0);
        SystemSubtitleUtils.setBacTrackId(0);
        if (mOption != null) {
            mOption.setAudioTrack(0);
            mOption.setVideoTrack(0);
            mOption.setSoundTrack(0);
            mOption.setCodecIdx(0);
        }
    }

    /**
     * Needs both a holder and mMediaPlayer. It binds the subtitle manager, a new
     * MvPlayerEventListener, the info listener and the display to the player's MediaPlayer before
     * playFile, and each call adds another event listener.
     */
    private void initPlayer()
    {
        LOGI(TAG, "[initPlayer]mSurfaceHolder:" + mSurfaceHolder);
        if (mSurfaceHolder == null) {
            return;
        }
        SystemSubtitleUtils.subtitleSetMediaPlayer(mSubtitleManager, mMediaPlayer.getMediaPlayer());
        mMediaPlayer.addListener(new MvPlayerEventListener());
        mMediaPlayer.getMediaPlayer().setOnInfoListener(mInfoListener);

        mMediaPlayer.getMediaPlayer().setDisplay(mSurfaceHolder);
        resetVariate();
        // When logos are not driven by MediaInfo, every audio-format uevent path in
        // CertificationTipUtils is watched for the time of playback.
        if (!isUseMediaInfoForCertLogo() && mObserver != null) {
            for (String path : CertificationTipUtils.PATH_AUDIOFORMAT_UEVENT) {
                mObserver.startObserving(path);
            }
        }
    }

    /**
     * Defaults to true, including when mSystemControl is null. It gates the image-subtitle scaling
     * in displayModeImpl.
     */
    private boolean getImgSubRatioEnable()
    {
        boolean enable = true;
        if (mSystemControl != null)
            enable = mSystemControl.getPropertyBoolean("vendor.sys.imgsubratio.enable", true);
        return enable;
    }

    @Override
    public void onVisibilityChange(int visibility) {
       LOGI(TAG, "onVisibilityChange");
       if (visibility == View.VISIBLE && moreControl.getVisibility() == View.GONE) {
           controller.requestPlayPauseFocus();
       }
       if (visibility == View.VISIBLE && moreControl.getVisibility() == View.GONE) {
           LOGI(TAG, "moreButton visible");
           moreButton.setVisibility(visibility);
       }
       if (visibility == View.GONE) {
           moreControl.setVisibility(View.GONE);
           moreButton.setVisibility(View.GONE);
           LOGI(TAG, "moreButton gone");
       }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            LOGI(TAG, "MovieTrackSelcetDialog  Ok button clicked,i:" + which);
            // to avoid crashed when stoped and track button click again
            if (mMediaPlayer != null && mMediaPlayer.getPlaybackState() == MvPlayer.STATE_IDLE) {
                LOGI(TAG, "MovieTrackSelcetDialog, has stoped,return");
                return;
            }
            audioTrackImpl(mOption.getAudioTrack());

            int subtitle_total = SystemSubtitleUtils.getSubtitleTotal(mSubtitleManager);
            if (subtitle_total > 0) {
                if (SystemSubtitleUtils.getSubtitleCurrentId() == Utils.SETTINGS_SUBTITLE_OFF) {
                    SystemSubtitleUtils.subtitleHide(mSubtitleManager);
                } else {
                    SystemSubtitleUtils.subtitleShow(mSubtitleManager);
                    subtitleSwitchImpl();
                }
            }
         }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LOGI(TAG, "MovieTrackSelcetDialog dismiss");
    }

    /**
     * Turns a video number into the player's track index through MediaInfo. Nothing is selected
     * when there is no video, or when either the number or the mapped index is negative.
     */
    private void videoTrackImpl(int idx)
    {
        if (mMediaPlayer != null && mMediaInfo != null) {
            int total = mMediaInfo.getVideoTotalNum();
            if (total <= 0)
                return;

            if (idx < 0) {
                return;
            }

            LOGI(TAG, "[videoTrackImpl]idx:" + idx);

            int index = mMediaInfo.getVideoIdx(idx);
            LOGI(TAG, "video track index:" + index);
            if (index < 0)
                return;
            LOGI(TAG, "select video track index:" + index);
            mMediaPlayer.getMediaPlayer().selectTrack(index);
        }
    }

    /**
     * With a track list, idx counts only audio entries: for tracks [video, audio, text, audio],
     * idx 1 reaches the second audio at index 3 and selects track 3. Each selection resets the
     * certification state and, when MediaInfo drives logos, sends the logo for the new track.
     * Without a list, the MediaInfo index goes to the player as an "aid:" string under parameter
     * key 2004.
     */
    private void audioTrackImpl(int idx)
    {
        if (mMediaPlayer == null || mMediaInfo == null)
            return;

        LOGI(TAG, "[audioTrackImpl]idx:" + idx);
        int audio_track_num = 0;

        if (mTrackInfo != null) {
            // select the idx-th audio track
            for (int i = 0; i < mTrackInfo.length; i++) {
                if (mTrackInfo[i] == null) continue;
                if (mTrackInfo[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    continue;
                if (audio_track_num++ == idx) {
                    LOGI(TAG, "[audioTrackImpl]selectTrack track num:" + i);
                    mMediaPlayer.getMediaPlayer().selectTrack(i);
                    if (isUseMediaInfoForCertLogo()) {
                        if (mCertificationTipUtils != null) {
                            mCertificationTipUtils.resetParam();
                        }
                        sendCertifacitionMsg();
                    } else if (mCertificationTipUtils != null) {
                        mCertificationTipUtils.resetParam();
                    }
                }
            }
            // Returns even when idx is past the last audio track, in which case no track was
            // selected.
            return;
        }

        // no track info, request the audio track by parameter
        String aid = Integer.toString(mMediaInfo.getAudioIdx(idx));
        StringBuilder general_state = new StringBuilder();
        general_state.append("aid:" + aid);
        LOGI(TAG, "[audioTrackImpl]" + general_state.toString());
        mMediaPlayer.getMediaPlayer().setParameter(2004, general_state.toString());
    }

    /**
     * Applies the subtitle id stored in SystemSubtitleUtils to the manager, then moves to that
     * subtitle's teletext page if it has one.
     */
    private void subtitleSwitchImpl(){
        int idx = SystemSubtitleUtils.getSubtitleCurrentId();
        SystemSubtitleUtils.changeTrackId(mSubtitleManager,idx);
        gotoTeletextSubtitlePage();
    }

    /**
     * Fields 0 and 1 from getTeletextSubtitlePage are the two ttControl arguments. A field 0 of -1
     * means there is no page and nothing is sent; no MediaInfo or subtitles off also send nothing.
     */
    private void gotoTeletextSubtitlePage(){
        int subtitle_index = SystemSubtitleUtils.getSubtitleCurrentId();
        if(subtitle_index == Utils.SETTINGS_SUBTITLE_OFF) {
            return;
        }else {
            LOGI(TAG, "gotoTeletextSubtitlePage");
            if(mMediaInfo != null) {
                int page = mMediaInfo.getTeletextSubtitlePage(subtitle_index,0);
                if(page != -1) {
                    SystemSubtitleUtils.ttControl(mSubtitleManager,
                            mMediaInfo.getTeletextSubtitlePage(subtitle_index,0),
                            mMediaInfo.getTeletextSubtitlePage(subtitle_index,1));
                }else {
                    return;
                }
            }else {
                return;
            }
        }
    }

    @Override
    public void onTextTrackChanged(int selected_id) {

        LOGI(TAG, "onTextTrackChanged in controller ui, selectedId:" + selected_id);

        if (selected_id == Utils.SETTINGS_SUBTITLE_OFF) {
            SystemSubtitleUtils.subtitleHide(mSubtitleManager); //hide subtitle
            SystemSubtitleUtils.setSubtitleCurrentId(Utils.SETTINGS_SUBTITLE_OFF);
        } else {
            SystemSubtitleUtils.setSubtitleCurrentId(selected_id);
            subtitleSwitchImpl();  //switch subtitle
            SystemSubtitleUtils.subtitleShow(mSubtitleManager); // show subtitle
        }
    }

    @Override
    public void onAudioTrackChanged(int selected_id) {
        LOGI(TAG, "onAudioTrackChanged in controller ui");
        mOption.setAudioTrack(selected_id);
        audioTrackImpl(selected_id);
    }

    /**
     * A mode matches on the same physical size with a refresh rate equal to the frame rate or
     * twice it, within 0.01. A 25 fps 1920×1080 video therefore matches a 1920×1080 mode at 25 Hz
     * or at 50 Hz.
     */
    private boolean matches(Display.Mode mode, int width, int height, float refreshRate) {
        return mode.getPhysicalWidth() == width
            && mode.getPhysicalHeight() == height
            && (matchFloat(mode.getRefreshRate(), refreshRate)
            || matchFloat(mode.getRefreshRate(), refreshRate * 2));
    }

    /**
     * Read-only platform property; false turns off all frame-rate and display-mode switching in
     * setSurfaceFrameRate.
     */
    private boolean isSeamlessSupport() {
        return  mSystemControl.getPropertyBoolean("ro.vendor.platform.support.seamless", false);
    }

    /**
     * true asks the display for the content's rate and false restores defaults. The user's
     * match-content preference decides how: a per-surface setFrameRate or a full display-mode
     * change. When the preference cannot be read it stays 0, which is SWITCHING_TYPE_NONE, and
     * nothing changes.
     */
    private void setSurfaceFrameRate(boolean enable) {
        if (!isSeamlessSupport()) {
            Log.e(TAG, "platform not support seamless.");
            return;
        }
        int matchType = 0;
        if (displayGetMatchContentMethod != null) {
            try {
                matchType = (int) displayGetMatchContentMethod.invoke(mDisplayManager);
            }catch (Exception e){
                Log.e(TAG, "displayGetFrameRateUserMethod " + e);
            }
        }
        // Only enabling needs MediaInfo, so surfaceDestroyed can still turn the rate off after
        // onStop has dropped it. getMetaData refreshes the values before getFps is read.
        if (enable) {
            if (mMediaInfo == null) {
                Log.d(TAG, "setSurfaceFrameRate: mediainfo is null");
                return;
            }
            mMediaInfo.getMetaData();
        }
        // The rate is divided by 100 before it reaches the surface or the mode search: a value of
        // 2397 is requested as 23.97.
        int frameRate = enable ? mMediaInfo.getFps() : 0;
        Log.d(TAG,"type="+matchType+", fps="+frameRate+", on="+enable);

        switch(matchType) {
            case MATCH_CONTENT_FRAMERATE_UNKNOWN:
            break;
            case SWITCHING_TYPE_NONE:
            break;
            case SWITCHING_TYPE_WITHIN_GROUPS:
                if (surfaceSetFrameRateMethod == null || mSurfaceHolder == null) {
                    Log.e(TAG, "Surface.setFrameRate method does not exist"
                        + " or surface destroyed)");
                    return;
                }
                // Repeat requests with the same rate return here. onTracksChanged and
                // OnVideoSizeChanged both call with true, often with the same value.
                if (mVideoFrameRate == frameRate) return;
                mVideoFrameRate = frameRate;
                int compatibility;
                // 0 clears the preference with DEFAULT compatibility; any positive rate is marked
                // FIXED_SOURCE.
                compatibility = (frameRate <= 0) ? SURFACE_FRAME_RATE_COMPATIBILITY_DEFAULT :
                SURFACE_FRAME_RATE_COMPATIBILITY_FIXED_SOURCE;
                try {
                    surfaceSetFrameRateMethod.invoke(
                        mSurfaceHolder.getSurface(), (float)frameRate/100, compatibility);
                } catch (Exception e) {
                    Log.e(TAG, "Surface.setFrameRate error:", e);
                }
                break;
            case SWITCHING_TYPE_ACROSS_AND_WITHIN_GROUPS:
                if (displaySetUserDisplayModeMethod == null) {
                    Log.e(TAG, "displaySetUserDisplayModeMethod is null");
                    return;
                }
                if (enable) {
                    // First looks for a mode of the video's own size. A 1280×720 video on a
                    // display without such a mode falls back to modes with mSystemMode's size at
                    // the rate or twice the rate, and the first match in getSupportedModes order
                    // wins.
                    Display.Mode[] modes = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY).getSupportedModes();
                    Display.Mode target = null;
                    for (Display.Mode mode : modes) {
                        if (matches(mode, mMediaInfo.getVideoWidth(), mMediaInfo.getVideoHeight(), (float)frameRate/100)) {
                            target = mode;
                            break;
                        }
                    }
                    if (target == null && mSystemMode != null) {
                        for (Display.Mode mode : modes) {
                            if (matches(mode, mSystemMode.getPhysicalWidth(), mSystemMode.getPhysicalHeight(), (float)frameRate/100)) {
                                target = mode;
                                break;
                            }
                        }
                    }

                    // When no mode matches, the display is left as it is and only the size and
                    // rate are logged.
                    if (target != null) {
                        try {
                            displaySetUserDisplayModeMethod.invoke(mDisplayManager, target);
                        } catch (InvocationTargetException e) {
                            Log.d(TAG, "displaySetUserDisplayModeMothod err:" + e.getTargetException().getMessage());
                        } catch (Exception e) {
                            Log.e(TAG, "displaySetUserDisplayModeMothod: ", e);
                        }
                    } else {
                        Log.d(TAG, "mode not match: "
                            +  mMediaInfo.getVideoWidth() + "x" + mMediaInfo.getVideoHeight() + "-" + frameRate);
                    }
                }else {
                    // Turning off restores mSystemMode as read in onCreate; any failure of the
                    // call is only logged.
                    try {
                        displaySetUserDisplayModeMethod.invoke(mDisplayManager, mSystemMode);
                    } catch (Exception e) {
                        Log.e(TAG, "displaySetUserDisplayModeMothod: " + e);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inclusive tolerance of 0.01 on each side: 50.005 matches 50.0, while 59.94 does not match
     * 60.0.
     */
    private boolean matchFloat(float f1, float f2) {
        return (f1 >= (f2 - 0.01) && f1 <= (f2+0.01));
    }

    /**
     * Clamps the stored audio track into 0 to total − 1 (−1 becomes 0; 5 with 3 tracks becomes 2),
     * asks MediaInfo for the certification type of that track's mime, and sends it unless the
     * answer is -1.
     */
    private void sendCertifacitionMsg() {
        if (null == mOption || null == mMediaInfo || (mMediaInfo.getAudioTotalNum() <= 0))
            return;
        int ret;
        int audio_track = mOption.getAudioTrack();
        audio_track = (audio_track < 0)? 0 : audio_track;
        audio_track = (audio_track < mMediaInfo.getAudioTotalNum()) ? audio_track : (mMediaInfo.getAudioTotalNum() - 1);
        String mime = mMediaInfo.getAudioMime(audio_track);
        ret = mMediaInfo.checkAudioCertification(mime);
        LOGI(TAG, "[sendCertifacitionMsg]ret:" + ret);
        if (ret != -1)
            getAndSendCertMsg(0, ret);
    }

    /**
     * Applies the same clamp as sendCertifacitionMsg; only the mime audio/av3a sends
     * AUDIO_TYPE_VIVID, and other mimes send nothing.
     */
    private void sendCertifacitionMsgViVid() {
        if (null == mOption || null == mMediaInfo || (mMediaInfo.getAudioTotalNum() <= 0))
            return;
        int audio_track = mOption.getAudioTrack();
        audio_track = (audio_track < 0)? 0 : audio_track;
        audio_track = (audio_track < mMediaInfo.getAudioTotalNum()) ? audio_track : (mMediaInfo.getAudioTotalNum() - 1);
        String mime = mMediaInfo.getAudioMime(audio_track);
        if (mime.equals("audio/av3a")) {
            LOGI(TAG, "vivid audio");
            getAndSendCertMsg(0, CertificationTipUtils.AUDIO_TYPE_VIVID);
        }
    }

    /**
     * Sends the DOBLY_VISION flag with no audio type when the video format string contains
     * dolby-vision. The delayed task in the playback listener calls it once per arming of
     * isDVCanShow.
     */
    private void sendDolbyVersionLogoMsg() {
        if (null == mOption || null == mMediaInfo || (mMediaInfo.getVideoTotalNum() <= 0))
            return;
        String mime = mMediaInfo.getVideoFormatByMetrics();
        if (mime != null && mime.contains("dolby-vision")) {
            Log.i(TAG, "dolby vision, show icon");
            getAndSendCertMsg(CertificationTipUtils.DOBLY_VISION, 0);
        }
    }

    /**
     * MSG_SHOW goes to the certification handler one second later, with the audio type in arg1
     * and the Dolby Vision flag in arg2. Nothing is sent when the tip helper is missing.
     */
    private void getAndSendCertMsg(int dolbyVersion, int audio) {
        LOGI(TAG, "getAndSendCertMsg, audioType:" + audio + ",dolbyVersion:" + dolbyVersion);
        Message msg = new Message();
        msg.what = CertificationTipUtils.MSG_SHOW;
        msg.arg2 = dolbyVersion;
        msg.arg1 = audio;
        if (mCertificationTipUtils != null) {
            mCertificationTipUtils.getCertificationHandler().sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * True only when ro.build.product equals one fixed product name. That choice, fixed per
     * device, decides between the uevent observer and the MediaInfo-driven logo calls throughout
     * this class.
     */
    private boolean isUseMediaInfoForCertLogo() {
        boolean result = false;
        if (mSystemControl != null) {
            if (mSystemControl.getProperty("ro.build.product").equals("franklin_hybrid"))
                result = true;
            else result = false;
        } else {
            LOGI(TAG, "isUseMediaInfoForCertLogo, systemControl is null, return false");
        }
        return result;
    }

    /**
     * A toast replaces the dialog when MediaInfo reports no video track. Before MediaInfo exists
     * the dialog still opens, with the stored mode checked.
     */
    private void displayModeSelect() {
        LOGI(TAG, "[displayModeSelect]");
        currentListOptType = SingleChoiceDialogHelper.DISPLAY_MODE;
        if (mMediaInfo != null && mMediaInfo.getVideoTotalNum() <= 0) {
            Utils.showToastAtBottom(getApplicationContext(),
            R.string.file_have_no_video);
            return;
        }
        mOptDialog = SingleChoiceDialogHelper.showListOptDialog(
            this, R.string.setting_displaymode, currentListOptType, mOption.getDisplayMode(),
            myListOptItemClickListener);
    }

    /**
     * Rows 0 to 4 become the display mode numbers displayModeImpl reads: 0 fit keeping aspect, 1
     * stretch to the display, 2 as 4:3, 3 as 16:9, 4 corrected by screen aspect. Any other row
     * leaves the mode as it is but still relays out and closes the list.
     */
    private void onDisplayModeListItemSelected(int pos) {
        switch (pos) {
           case 0:
              mOption.setDisplayMode(0);
              break;
           case 1:
              mOption.setDisplayMode(1);
              break;
           case 2:
              mOption.setDisplayMode(2);
              break;
           case 3:
              mOption.setDisplayMode(3);
              break;
           case 4:
              mOption.setDisplayMode(4);
              break;
        }
        LOGI(TAG, "[displayModeImpl],onDisplayModeListItemSelected");
        displayModeImpl();
        closeOptionDialog();
   }

    /**
     * The row is saved before the null checks, so it is kept even with no player. setSoundTrack
     * receives the row number itself, and spsound only names it for the log: 0 stereo, 1 lmono, 2
     * rmono, 3 lrmix.
     */
    private void onSoundTrackListItemSelected(int pos) {
        closeOptionDialog();
        mOption.setSoundTrack(pos);
        if (mMediaPlayer == null || mMediaInfo == null)
            return;
        LOGI(TAG, "[soundTrackImpl]idx:" + pos);
        String spsound = "stereo";
        switch (pos){
            case 0:
               spsound = "stereo";
               break;
            case 1:
               spsound = "lmono";
               break;
            case 2:
               spsound = "rmono";
               break;
            case 3:
               spsound = "lrmix";
               break;
        }
        LOGI(TAG, "[soundTrackImpl]soundTrackStr:" + spsound);
        boolean ret = mMediaPlayer.getMediaPlayer().setSoundTrack(mMediaPlayer.getMediaPlayer(), pos);
        LOGI(TAG, "[soundTrackImpl]:mMediaPlayer.setSoundTrack" + ret);
    }

    /**
     * Row 0 opens the sound track list. Rows 1 and 2 go to the helper as 0 and 1, together with
     * the dialog now open.
     */
    private void onAudioOptionListItemSelected(int pos) {
        switch (pos) {
           case 0:
              soundTrackOptShow();
              break;
           case 1:
           case 2:
              SingleChoiceDialogHelper.onDtsDrcListItemSelected(this, mOptDialog, pos-1);
           break;
           default:
        }
    }

    /**
     * Closes the audio option list first, since the new sound track list takes its place in
     * mOptDialog, and opens with the stored sound track checked.
     */
    private void soundTrackOptShow() {
        LOGI(TAG, "SOUND TRACK select");
        closeOptionDialog();
        currentListOptType = SingleChoiceDialogHelper.SOUND_TRACK;
        mOptDialog = SingleChoiceDialogHelper.showListOptDialog(
            this, R.string.setting_soundtrack, currentListOptType, mOption.getSoundTrack(),
            myListOptItemClickListener);
    }

    private void dtsDrcOptShow() {
        LOGI(TAG, "dts& drc select");
        closeOptionDialog();
        currentListOptType = SingleChoiceDialogHelper.DTS_DRC;
        mOptDialog = SingleChoiceDialogHelper.showListOptDialog(
            this, R.string.setting_dtsdrc, currentListOptType, 0,
            myListOptItemClickListener);
    }

    private void onResumeListItemSelected(int pos) {
        switch (pos) {
            case 0:
                mOption.setResumeMode(true);
            break;
            case 1:
                mOption.setResumeMode(false);
                break;
            default:
        }
        closeOptionDialog();
    }

    /**
     * The more-settings list leads to a second list: row 0 opens VR, row 1 opens codec, and each
     * of them closes this list first.
     */
    private void onOtherListItemSelected(int pos) {
        switch (pos) {
           case 0:
              VROptShow();
              break;
           case 1:
              codecOptShow();
              break;
           default:
               Log.e(TAG, "error position in other list");
               break;
        }
    }

    /**
     * Only rows 0 and 1 exist, and picking the current one does nothing. A change waits for OK in
     * a confirmation dialog, because codecSetImpl restarts the current file; pos is copied into a
     * final for the listener.
     */
    private void onCodecListItemSelected(int pos) {
        closeOptionDialog();
        final int selectPos = pos;
        final int curPos = mOption.getCodecIdx();
        switch (pos) {
           case 0:
           case 1:
              if (pos != curPos) {
                  androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.TransparentDialog);
                  builder.setTitle(R.string.confirm_codec_set).setMessage(R.string.codec_set_msg)
                  .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int i) {
                          mOption.setCodecIdx(selectPos);
                          codecSetImpl(selectPos);
                      }
                  }).show();
              }
              break;
           default:
              break;
        }
   }

    /**
     * sysfs is written only when the row differs from the stored VR index; the list closes either
     * way.
     */
    private void onVrListItemSelected(int pos) {
        int curPos = mOption.getVRIdx();
        if (pos != curPos) {
            mOption.setVRIdx(pos);
            VRSetImpl(pos);
        }
        closeOptionDialog();
    }

    /**
     * Rows 0 to 3 are stored and then applied. play3DImpl sets the stored mode back to 0 when the
     * system refuses the change.
     */
    private void onPlay3DListItemSelected(int pos){
        closeOptionDialog();
        switch (pos) {
           case 0:
           case 1:
           case 2:
           case 3:
              mOption.set3DMode(pos);
              play3DImpl(pos);
              break;
           default:
              break;
        }
    }

    /**
     * Turns the row into a mode string: 0 3doff, 1 3dlr, 2 3dtb, 3 3dfp. A missing mSystemControl
     * counts as failure (-1), as does -1 from set3DMode; either one resets the option to 0 and
     * shows a toast.
     */
    private void play3DImpl(int idx) {
        int ret;
        LOGI(TAG, "[play3DSelect]idx:" + idx);
        if (mMediaPlayer == null)
            return;
        String v3dmode = "3doff";
        switch (idx){
            case 0:
               v3dmode = "3doff";
               break;
            case 1:
               v3dmode = "3dlr";
               break;
            case 2:
               v3dmode = "3dtb";
               break;
            case 3:
               v3dmode = "3dfp";
               break;
        }

        ret = (mSystemControl != null) ? mSystemControl.set3DMode(v3dmode) : -1;
        LOGI(TAG, "[play3DSelect]ret:" + ret);
        if (-1 == ret) {
          if (mOption != null)
             mOption.set3DMode(0);
          Utils.showToastAtBottom(getApplicationContext(), R.string.not_support_3d);
        }
    }

    /**
     * Turns 3D off only when the stored mode is on, so the HDMI unplug path writes 3doff just
     * once.
     */
    private void close3D() {
        LOGI(TAG, "[close3D]mMediaPlayer:" + mMediaPlayer + ",mOption:" + mOption);
        if(mMediaPlayer == null || mOption == null) {
            return;
        }
        if (mOption.get3DMode() != 0) {
            mOption.set3DMode(0);
            if (mSystemControl != null)
                mSystemControl.set3DMode("3doff");
        }
    }

    /**
     * Closes the more-settings list and opens the codec list with the stored codec index checked.
     */
    private void codecOptShow() {
        closeOptionDialog();
        int curPos = mOption.getCodecIdx();
        LOGI(TAG, "codec opt select");
        currentListOptType = SingleChoiceDialogHelper.CODEC_SET;
        mOptDialog = SingleChoiceDialogHelper.showListOptDialog(
                this, R.string.setting_switch_codec, currentListOptType, curPos,
                myListOptItemClickListener);
    }

    /**
     * Row 0 sets media.amplayer.enable to true and row 1 to false; playCur then plays the current
     * file again. mMediaPlayer must exist when the confirmation is accepted.
     */
    private void codecSetImpl(int pos) {
        switch (pos) {
            case 0:
                if (mSystemControl != null) {
                    mSystemControl.setProperty("media.amplayer.enable", "true");
                }
                break;
            case 1:
                if (mSystemControl != null) {
                    mSystemControl.setProperty("media.amplayer.enable", "false");
                }

                break;
            default:
                break;
        }
        mMediaPlayer.playCur();
    }

    /**
     * Opens the system sound settings. A failed launch clears mStartHdmiCecActivity so the next
     * onPause pauses as usual, and shows a toast.
     */
    private void startSettingActivity() {
        closeOptionDialog();
        try {
            mStartHdmiCecActivity = true;
            Intent intent = new Intent();
            intent.setClassName("com.android.tv.settings", "com.android.tv.settings.SoundActivity");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "activity not found");
            mStartHdmiCecActivity = false;
            showToast("Activity not found");
        } catch (SecurityException e) {
            Log.e(TAG, "security Exception");
            mStartHdmiCecActivity = false;
            showToast("Activity not found");
        }
    }

    private void showToast(String tip) {
        Toast toast = Toast.makeText(this, tip, Toast.LENGTH_LONG);
        // give the toast a solid background on API 33
        if (Build.VERSION.SDK_INT == 33 &&
                toast.getView() != null) {
            toast.getView().setBackgroundColor(getColor(R.color.black_background));
        }
        toast.show();
    }

    /**
     * Player callbacks added in initPlayer. They read the activity's current views, mMediaPlayer
     * and mMediaInfo, so they expect the session set up by onResume.
     */
    private class MvPlayerEventListener implements MvPlayer.EventListener {
        /**
         * New tracks can bring a new content rate, so the rate is asked for again; an unchanged
         * rate returns early in setSurfaceFrameRate.
         */
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.i(TAG, "onTracksChanged");
            setSurfaceFrameRate(true);
        }

        /**
         * Reacts to each state step by step rather than choosing one branch, so one state can
         * trigger several of the blocks below.
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Log.i(TAG, "onPlaybackStateChanged:" + playbackState);
            // With STATE_END and REPEAT_MODE_OFF, the controller stays up with no timeout.
            if ((playbackState == MvPlayer.STATE_END) && (mMediaPlayer.getRepeatMode() == MvPlayer.REPEAT_MODE_OFF)) {
                showController(true);
            }
            // At END or IDLE, the certification logos are cleared, the DV logo is re-armed,
            // teletext goes back to its default page, and a time-jump dialog that is open is
            // closed.
            if ((playbackState == MvPlayer.STATE_END) ||
                (playbackState == MvPlayer.STATE_IDLE)) {
                mCertificationTipUtils.resetParam();
                isDVCanShow = true;
                TTPageUtils.resetDefaultPageNumber();
                if (mTimeSettingDiaLog != null && mTimeSettingDiaLog.isShowing()) {
                    mTimeSettingDiaLog.dismiss();
                }
            }
            // States numbered at or below STATE_IDLE disable the more button; higher states enable
            // it.
            if (playbackState <= MvPlayer.STATE_IDLE) {
                moreButton.setEnabled(false);
            } else {
                moreButton.setEnabled(true);
            }
            // The HDMI picture chosen at surface creation is hidden once playback runs or fails,
            // and only when isImgSet is true.
            if (playbackState == MvPlayer.STATE_ERROR || playbackState == MvPlayer.STATE_PLAYING) {
                if (isImgSet) {
                    if (hdmiPicView1.getVisibility() == View.VISIBLE) {
                        hdmiPicView1.setVisibility(View.GONE);
                        LOGI(TAG, "playback state playing,[displayModeImpl]cancal img set");
                    }
                }
            }
            // On STATE_PLAYING, subtitles are switched again after 500 ms. The Dolby Vision logo is sent
            // at most once until isDVCanShow is re-armed by onPrepared or by STATE_END or STATE_IDLE.
            if ((playbackState == MvPlayer.STATE_PLAYING) && isDVCanShow) {
                mHandler.postDelayed(() -> {
                    subtitleSwitchImpl(); //switch subtitle
                    if (CertificationTipUtils.isNeedShowDVLogo()) {
                        sendDolbyVersionLogoMsg();
                        isDVCanShow = false;
                    }
                }, 500);
            }
            // With vendor.media.info.debug at 1, the debug overlay starts by itself on the first
            // STATE_PLAYING after the helper was dropped or never made.
            if (playbackState == MvPlayer.STATE_PLAYING &&
            debugFrameInfoHelper == null && mSystemControl.getPropertyInt("vendor.media.info.debug", 0) == 1) {
                debugFrameInfoHelper = new DebugFrameInfoHelper(debugTextView, mMediaPlayer.getMediaPlayer());
                debugFrameInfoHelper.start();
                debugTextView.setVisibility(View.VISIBLE);
            }
            // for fast back
            if (playbackState == MvPlayer.STATE_SEEKING
             && mMediaPlayer != null && mMediaPlayer.getFBFlag()) {
                Log.d(TAG, "onPlaybackStateChanged, fast back, show controller always");
                showController(true);
            }
            // The indefinite controller from the fast-back case goes back to the normal timeout
            // once STATE_PLAYING is reached without the fast-back flag.
            if ((playbackState == MvPlayer.STATE_PLAYING) && (mMediaPlayer != null) && !mMediaPlayer.getFBFlag()
            && (controller.getShowTimeoutMs() == 0)) {
                Log.d(TAG, "onPlaybackStateChanged, playing and not fast back, show controller 5s");
                showController(false);
            }
        }

        /**
         * Order matters: track info and MediaInfo come first, then subtitle sizing, which reads
         * the video size from MediaInfo, then the controller gets the player and the info change.
         * With MediaInfo-driven logos the audio logo is sent now; the VIVID check runs in every
         * case.
         */
        @Override
        public void onPrepared(MediaPlayer.TrackInfo tracks[]) {
            Log.i(TAG, "[displayModeImpl]onPrepared" + tracks.toString());
            mTrackInfo = tracks;
            initMediaInfo(tracks);
            OnSubtitleSettingsOkButtonClick();
            controller.setPlayer(mMediaPlayer);
            mMediaPlayer.notifyEventChange(mMediaPlayer.INFO_CHANGE, mMediaInfo);
            if (isUseMediaInfoForCertLogo()) {
                sendCertifacitionMsg();
            }
            sendCertifacitionMsgViVid();
            isDVCanShow = true;
            TTPageUtils.resetDefaultPageNumber();
        }

        /**
         * Relays out for the new size, asks the SurfaceView to measure again once both dimensions
         * are non-zero, and asks for the content frame rate again.
         */
        @Override
        public void OnVideoSizeChanged(MediaPlayer player) {
            LOGI(TAG, "[displayModeImpl][onVideoSizeChanged]");
            if (mMediaPlayer != null) {
                LOGI(TAG, "[displayModeImpl][onVideoSizeChanged] isplaying");
                displayModeImpl();
            }
            if (mMediaPlayer != null && mSurfaceView != null) {
                int videoWidth = mMediaPlayer.getMediaPlayer().getVideoWidth();
                int videoHeight = mMediaPlayer.getMediaPlayer().getVideoHeight();
                if (videoWidth != 0 && videoHeight != 0) {
                    mSurfaceView.requestLayout();
                }
                setSurfaceFrameRate(true);
            }
        }
    }

    /**
     * One listener for all list dialogs; currentListOptType picks the handler. A type without a
     * case here, such as DTS_DRC, is only logged.
     */
    class ListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LOGI(TAG, "list item clicked, current type:" + SingleChoiceDialogHelper.getTypeString(currentListOptType));
            switch (currentListOptType) {
                case SingleChoiceDialogHelper.DISPLAY_MODE:
                onDisplayModeListItemSelected(position);
                break;
                case SingleChoiceDialogHelper.AUDIO_OPTION:
                onAudioOptionListItemSelected(position);
                break;
                case SingleChoiceDialogHelper.SOUND_TRACK:
                onSoundTrackListItemSelected(position);
                break;
                case SingleChoiceDialogHelper.PLAY_3D:
                onPlay3DListItemSelected(position);
                break;
                case SingleChoiceDialogHelper.RESUME_MODE:
                onResumeListItemSelected(position);
                break;
                case SingleChoiceDialogHelper.MORE_SET:
                onOtherListItemSelected(position);
                break;
                case SingleChoiceDialogHelper.CODEC_SET:
                onCodecListItemSelected(position);
                break;
                case SingleChoiceDialogHelper.VR_SET:
                onVrListItemSelected(position);
                break;
                default:
                LOGI(TAG, "err type, not deal:" + currentListOptType);
                break;
            }
        }
    }

    /**
     * Closes the more-settings list and opens the VR list with the stored VR index checked.
     */
    private void VROptShow() {
        closeOptionDialog();
        int curPos = mOption.getVRIdx();
        LOGI(TAG, "VR opt select");
        currentListOptType = SingleChoiceDialogHelper.VR_SET;
        mOptDialog = SingleChoiceDialogHelper.showListOptDialog(
                this, R.string.setting_switch_VR, currentListOptType, curPos,
                myListOptItemClickListener);
    }

    /**
     * Row 0 sets vr_enable to 0. Rows 1 to 4 set vr_enable to 1 and vr_mode to the row minus one,
     * 0 to 3. Other rows write nothing.
     */
    private void VRSetImpl(int pos) {
        if (mSystemControl == null)
            return;
        if(pos == 0) {
            mSystemControl.writeSysFs("/sys/module/ionvideo/parameters/vr_enable", "0");
        } else if(pos == 1) {
            mSystemControl.writeSysFs("/sys/module/ionvideo/parameters/vr_enable", "1");
            mSystemControl.writeSysFs("/sys/module/ionvideo/parameters/vr_mode", "0");
        } else if(pos == 2) {
            mSystemControl.writeSysFs("/sys/module/ionvideo/parameters/vr_enable", "1");
            mSystemControl.writeSysFs("/sys/module/ionvideo/parameters/vr_mode", "1");
        } else if(pos == 3) {
            mSystemControl.writeSysFs("/sys/module/ionvideo/parameters/vr_enable", "1");
            mSystemControl.writeSysFs("/sys/module/ionvideo/parameters/vr_mode", "2");
        } else if(pos == 4) {
            mSystemControl.writeSysFs("/sys/module/ionvideo/parameters/vr_enable", "1");
            mSystemControl.writeSysFs("/sys/module/ionvideo/parameters/vr_mode", "3");
        }
    }

    private void closeOptionDialog() {
        SingleChoiceDialogHelper.closeOptionDialog(mOptDialog);
    }

    /**
     * Code of the delayed relayout message that sendUpdateDisplayModeMsg posts and mHandler
     * handles.
     */
    private static final int MSG_UPDATE_SYMLINK_DISPLAY_MODE = 248;
    /**
     * Computes the SurfaceView root's box from the video size, the chosen display mode and the
     * real screen size. It then centres the box, or on cvbs outputs sizes it against a 720-wide
     * frame. dispWidth and dispHeight start at 0 from the array and so take the screen size.
     */
    private void displayModeImpl()
    {
        // The output mode string is read first because it picks the cvbs branch further down;
        // newlines are removed so the contains tests see the bare mode.
        String modeStr = mSystemControl.readSysFs("/sys/class/display/mode");
        modeStr = modeStr.replaceAll("\n","");

        int[] position = new int[]{0, 0, 0, 0};

        int dispWidth = position[2];
        int dispHeight = position[3];
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;

        if (dispWidth == 0 || dispHeight == 0) {
            dispWidth = screenW;
            dispHeight = screenH;
        }
        LOGI(TAG, "[displayModeImpl]dispWidth:" + dispWidth + ",dispHeight:" + dispHeight);

        if (mMediaInfo != null && mMediaInfo.getVideoTotalNum() <= 0) {
            LOGI(TAG, "[displayModeImpl]videoNum <=0, return");
            return;
        }
        if ((mMediaPlayer != null) && (mSurfaceView != null)) {
            int videoWidth = mMediaPlayer.getMediaPlayer().getVideoWidth();
            int videoHeight = mMediaPlayer.getMediaPlayer().getVideoHeight();
            LOGI(TAG, "[displayModeImpl]videoWidth:" + videoWidth + ",videoHeight:" + videoHeight);

            int width = -1;
            int height = -1;
            boolean skipImgSubRatio = false;

            if (mOption.getDisplayMode() == 0) {
                // Mode 0 fits while keeping the aspect, comparing by cross-multiplying rather than
                // dividing. On 1920×1080, a 1920×800 video has 1920·1080 > 1920·800, so it fills
                // the width with height 1920·800/1920 = 800. A 1440×1080 video is narrower, so its
                // width is 1080·1440/1080 = 1440 at full height.
                if (videoWidth*dispHeight >= dispWidth*videoHeight) {
                    if (videoWidth*dispHeight > dispWidth*videoHeight) {
                        width = dispWidth;
                        height = dispWidth*videoHeight / videoWidth;
                    } else {
                        width = dispWidth;
                        height = dispHeight;
                    }
                } else {
                    width = dispHeight * videoWidth / videoHeight;
                    height = dispHeight;
                }
            } else if (mOption.getDisplayMode() == 1) {
                width = dispWidth;
                height = dispHeight;
            } else if (mOption.getDisplayMode() == 2) {
                // Mode 2 replaces the width by height·4/3 and then fits the same way. A 720×576
                // source is treated as 768×576 and shown at 1440×1080 on a 1920×1080 screen.
                videoWidth = videoHeight * 4 / 3;
                if (videoWidth*dispHeight >= dispWidth*videoHeight) {
                    if (videoWidth*dispHeight > dispWidth*videoHeight) {
                        width = dispWidth;
                        height = dispWidth*videoHeight / videoWidth;
                    } else {
                        width = dispWidth;
                        height = dispHeight;
                    }
                } else {
                    width = dispHeight * videoWidth / videoHeight;
                    height = dispHeight;
                }
            } else if (mOption.getDisplayMode() == 3) {
                // Mode 3 uses height·16/9. A 720×576 source becomes 1024×576 and fills 1920×1080
                // exactly, since 1024·1080 equals 1920·576.
                videoWidth = videoHeight * 16 / 9;
                if (videoWidth*dispHeight >= dispWidth*videoHeight) {
                    if (videoWidth*dispHeight > dispWidth*videoHeight) {
                        width = dispWidth;
                        height = dispWidth*videoHeight / videoWidth;
                    } else {
                        width = dispWidth;
                        height = dispHeight;
                    }
                } else {
                    width = dispHeight * videoWidth / videoHeight;
                    height = dispHeight;
                }
            } else if (mOption.getDisplayMode() == 4) {
                float videoW = mMediaPlayer.getMediaPlayer().getVideoWidth();
                float videoH = mMediaPlayer.getMediaPlayer().getVideoHeight();
                // Mode 4 scales the video width by screen aspect over display aspect before
                // fitting to the screen. With disp equal to screen the factor is 1, so it fits
                // like mode 0 but skips the image-subtitle scaling.
                videoW = videoW * ((float)screenW/screenH/((float)dispWidth/dispHeight));
                if ((videoW * screenH) > (videoH * screenW)) {
                    width = screenW;
                    height = (int)(videoH * screenW / videoW);
                } else {
                    width = (int)(videoW * screenH / videoH);
                    height = screenH;
                }
                skipImgSubRatio = true;

            }

            // Rescales to screen pixels, which changes nothing when disp equals screen. It then
            // sets image-subtitle ratios clamped to 1.25 to 2.0: a 1920×1080 box for a 1280×720
            // video gives 1.5, 3840 over 1280 gives 3.0 and becomes 2.0, and 1920 over 1920 gives
            // 1.0 and becomes 1.25. Modes 2 and 3 feed in their replaced width.
            if (getImgSubRatioEnable() && (dispWidth != 0 && dispHeight != 0 && !skipImgSubRatio)) {
                width = (width * screenW) / dispWidth;
                height = (height * screenH) / dispHeight;

                float ratioW = 1.0f;
                float ratioH = 1.0f;
                if (videoWidth != 0 && videoHeight != 0) {
                    ratioW = width / (float)videoWidth;
                    ratioH = height / (float)videoHeight;
                    if ((ratioW > 2.0f) || (ratioH > 2.0f)) {
                        ratioW = 2.0f;
                        ratioH = 2.0f;
                    } else if ((ratioW < 1.25f) || (ratioH < 1.25f)) {
                        ratioW = 1.25f;
                        ratioH = 1.25f;
                    }
                    if (mSubtitleManager != null)
                        mSubtitleManager.setImgSubRatio(ratioW, ratioH, dispWidth, dispHeight);
                } else {
                    ratioW = 1.0f;
                    ratioH = 1.0f;
                }

                LOGI(TAG, "[displayModeImpl]after change width:" + width + ",height:" + height + ", ratioW:" + ratioW +",ratioH:"+ ratioH
                        + ", maxW:" + dispWidth + ",maxH:" + dispHeight);
            }

            // Only positive sizes are applied. An unknown display mode leaves both at -1, and the
            // layout then keeps its previous size.
            if (width > 0 & height > 0) {
                int posX = 0;
                int posY = 0;
                // On cvbs outputs, posX and posY are read as a size in a frame 720 wide and 480 or
                // 576 high, and rounded up. posX 704 on a 1920-wide screen gives 1920·704/720 =
                // 1877.33, so 1878. Only current paths containing the listed names get non-zero
                // values; others get 0 and stay centred at the fitted size.
                if (modeStr.contains("576cvbs") || modeStr.contains("480cvbs")) {
                    // height of the cvbs frame the axis values refer to
                    int baseHeight = 480;
                    if (modeStr.contains("576cvbs")) {
                        posX = 704;
                        posY = 576;
                        baseHeight = 576;
                        if (mPlayList != null
                                && (mPlayList.getcur().contains("ccitto33_pal"))) {
                            posX = 720;
                            posY = 576;
                        } else if (mPlayList == null
                                || !(mPlayList.getcur().contains("Matrx625"))) {
                            posX = 0;
                            posY = 0;
                        }
                    } else if (modeStr.contains("480cvbs")) {
                        posX = 0;
                        posY = 0;
                        if (mPlayList != null
                                && (mPlayList.getcur().contains("Matrix525"))) {
                            posX = 704;
                            posY = 480;
                        }
                    }

                    // A non-empty axis property overrides both values with its first two
                    // space-separated numbers plus one, so "703 575" gives 704 and 576.
                    String axisValue = mSystemControl.getPropertyString("vendor.videoplayer.surfaceview.axis", "");
                    if (!axisValue.equals("")) {
                        String[] axis = axisValue.split(" ");
                        posX = Integer.parseInt(axis[0]) + 1;
                        posY = Integer.parseInt(axis[1]) + 1;
                    }
                    if (posX != 0 || posY != 0) {
                        width = (screenW * posX) / 720;
                        height = (screenH * posY) / baseHeight;
                        if (screenW * posX % 720 != 0) {
                            width += 1;
                        }
                        if (screenH * posY % baseHeight != 0) {
                            height += 1;
                        }
                    }
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            width, height);
                // The box is centred only when no cvbs size applies; with a cvbs size it keeps
                // RelativeLayout's default top-left placement.
                if (posX == 0 && posY == 0)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);

                mSurfaceViewRoot.setLayoutParams(params);
            }
        }
        // A relayout also hides the HDMI picture once it has been set.
        if (isImgSet) {
            if (hdmiPicView1.getVisibility() == View.VISIBLE) {
                hdmiPicView1.setVisibility(View.GONE);
                LOGI(TAG, "[displayModeImpl]cancal img set");
            }
        }
    }

    /**
     * Releases the player and subtitle manager before finishing. The mount receiver calls it when
     * the storage holding the current file goes away.
     */
    private void browserBack() {
        LOGI(TAG, "[browserBack]backToOtherAPK:");
        release();
        finish();
    }

    /**
     * The relayout runs 500 ms later on mHandler. The HDMI receiver sends it while playing, so the
     * new output's mode can be read.
     */
    private void sendUpdateDisplayModeMsg() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_UPDATE_SYMLINK_DISPLAY_MODE);
            mHandler.sendMessageDelayed(msg, 500);
            LOGI(TAG, "[sendUpdateDisplayModeMsg]sendMessageDelayed MSG_UPDATE_DISPLAY_MODE");
        }
    }

    /**
     * Defaults to true when the property or mSystemControl is missing, and true keeps the HDMI
     * receiver from pausing playback.
     */
    private boolean getPlayIgnoreHdmiEnable() {
        boolean enable = true;
        if (mSystemControl != null) {
            enable = mSystemControl.getPropertyBoolean("ro.vendor.videoignorehdmi.enable", true);
        }
        return enable;
    }

    /**
     * isHdmiPluggedbac holds the plug state from the previous HDMI broadcast, so the receiver
     * reacts to changes rather than repeats; both start false.
     */
    private boolean isHdmiPluggedbac = false;
    private boolean isHdmiPlugged = false;

    /**
     * For a sticky broadcast, registerReceiver returns the last intent, and its state seeds
     * mHdmiPlugged; the receiver also gets that intent right after registering. mHdmiRegistered
     * pairs this with one unregister.
     */
    private void registerHdmiReceiver() {
        final String ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";
            IntentFilter hdmifilter = new IntentFilter(ACTION_HDMI_PLUGGED);
            Intent intent = registerReceiver(mHdmiReceiver, hdmifilter);
            mHdmiRegistered = true;
            if (null != intent) {
                mHdmiPlugged = intent.getBooleanExtra("state", false);
            }
            LOGI(TAG, "[registerHdmiReceiver]mHdmiReceiver:" + mHdmiReceiver);
    }

    /**
     * The file data scheme is needed because media mount intents carry the mount path as a file
     * uri; the receiver compares that path with the current entry.
     */
    private void registerMountReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction("com.droidvold.action.MEDIA_UNMOUNTED");
        filter.addAction("com.droidvold.action.MEDIA_MOUNTED");
        filter.addAction("com.droidvold.action.MEDIA_EJECT");
        filter.addDataScheme("file");
        registerReceiver(mMountReceiver, filter);
        mMountRegistered = true;
        LOGI(TAG, "[registerMountReceiver]mMountReceiver:" + mMountReceiver);
    }

    /**
     * The receiver registered here only logs the power-key action.
     */
    private void registerPowerReceiver() {
        IntentFilter filter = new IntentFilter("com.amlogic.vplayer.powerkey");
        registerReceiver(mPowerReceiver, filter);
        mPowerRegistered = true;
        LOGI(TAG, "[registerPowerReceiver]mPowerReceiver:" + mPowerReceiver);
    }

    private void unregisterHdmiReceiver() {
        LOGI(TAG, "[unregisterHdmiReceiver]mHdmiReceiver:" + mHdmiReceiver);
        // The flag makes a second unregister a no-op; the receiver is kept for the next register.
        if (mHdmiRegistered) {
            unregisterReceiver(mHdmiReceiver);
            mHdmiRegistered = false;
        }
    }

    /**
     * Also clears isEjectOrUnmoutProcessed, so a storage removal after the next resume is handled
     * again.
     */
    private void unregisterMountReceiver() {
        LOGI(TAG, "[unregisterMountReceiver]mMountReceiver:" + mMountReceiver);
        if (mMountRegistered) {
            unregisterReceiver(mMountReceiver);
            isEjectOrUnmoutProcessed = false;
            mMountRegistered = false;
        }
    }

    private void unregisterPowerReceiver() {
        LOGI(TAG, "[unregisterPowerReceiver]mPowerReceiver:" + mPowerReceiver);
        if (mPowerRegistered) {
            unregisterReceiver(mPowerReceiver);
            mPowerRegistered = false;
        }
    }

    /**
     * isEjectOrUnmoutProcessed keeps a second removal broadcast for the same storage from calling
     * browserBack twice; a mount broadcast or unregister clears it. The three registered flags let
     * each register be undone at most once.
     */
    private boolean isEjectOrUnmoutProcessed = false;
    private boolean mHdmiRegistered = false;
    private boolean mMountRegistered = false;
    private boolean mPowerRegistered = false;

    /**
     * Any HDMI broadcast while playing schedules a relayout for the new output.
     */
    private BroadcastReceiver mHdmiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isHdmiPlugged = intent.getBooleanExtra("state", false);
            if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
                sendUpdateDisplayModeMsg();
            }
            // Pauses only on a plugged-to-unplugged change while in STATE_PLAYING, and only when the
            // ignore-hdmi property is false. That property defaults to true, so by default this
            // never pauses.
            if ((isHdmiPluggedbac != isHdmiPlugged) && !isHdmiPlugged
                    && (mMediaPlayer.getPlaybackState() == MvPlayer.STATE_PLAYING) && !(getPlayIgnoreHdmiEnable())) {
                Log.d(TAG, "hdmi, pause");
                mMediaPlayer.pause();
                close3D();
            }
            // Updated last, so the next broadcast is compared against this one.
            isHdmiPluggedbac = isHdmiPlugged;
        }
    };

    /**
     * Acts only when the current entry's path starts with the removed mount path. With
     * /storage/ABCD removed and /storage/ABCD/movie.mp4 playing, playback ends through
     * browserBack; removal of other storage is ignored.
     */
    private BroadcastReceiver mMountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Uri uri = intent.getData();
            String path = uri.getPath();
            LOGI(TAG, "[mMountReceiver] action=" + action + ",uri=" + uri + ",path=" + path);

            if (action == null || path == null) {
                return;
            }

            if (action.equals(Intent.ACTION_MEDIA_EJECT) ||
                action.equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
                action.equals("com.droidvold.action.MEDIA_UNMOUNTED") ||
                action.equals("com.droidvold.action.MEDIA_EJECT")) {

                String path_cur = mPlayList.getcur();

                if ((path_cur != null) && path_cur.startsWith(path))
                {
                    if (!isEjectOrUnmoutProcessed)
                        isEjectOrUnmoutProcessed = true;
                    else
                        return;

                    browserBack();
                }
            }
            else if (action.equals(Intent.ACTION_MEDIA_MOUNTED) ||
                action.equals("com.droidvold.action.MEDIA_MOUNTED")){
                isEjectOrUnmoutProcessed = false;
            }
        }
    };

    private BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals("com.amlogic.vplayer.powerkey")){
                Log.i(TAG, "power key suspend action");
            }
        }
    };

        /**
         * Info events from the MediaPlayer. Events MediaInfo marks for the UI become toasts. Codes
         * 8005, 8006, 8007 and 8010 send the AUDIO_TYPE_DTS, DTS_EXPRESS, DTS_HD_MA and DTS_HP
         * types, but only when MediaInfo drives logos. 8012 sends the DOBLY_VISION flag and 8008
         * shows audio_dec_enable in every case. Returning true reports each event as handled.
         */
        private MediaPlayer.OnInfoListener mInfoListener = (mp, arg1, arg2) -> {
            LOGI(TAG, "[onInfo] mp: "+ mp + ",arg1:" + arg1 + ",arg2:" + arg2);
            if (mp != null) {
                boolean needShow = MediaInfo.needShowOnUI(arg1);
                LOGI(TAG, "[onInfo] needShow: "+ needShow);
                if (needShow) {
                    String infoStr = MediaInfo.getInfo(arg1, getApplicationContext());
                    LOGI(TAG, "[onInfo] infoStr: "+ infoStr);
                    Utils.showToastAtBottom(getApplicationContext(), infoStr);
                }
                if (isUseMediaInfoForCertLogo()) {
                    // only these events code below will show the prefer info
                    if (arg1 == 8005) {
                        getAndSendCertMsg(0, CertificationTipUtils.AUDIO_TYPE_DTS);
                    } else if (arg1 == 8006) {
                        getAndSendCertMsg(0, CertificationTipUtils.AUDIO_TYPE_DTS_EXPRESS);
                    } else if (arg1 == 8007) {
                        getAndSendCertMsg(0, CertificationTipUtils.AUDIO_TYPE_DTS_HD_MA);
                    } else if (arg1 == 8010) {
                        getAndSendCertMsg(0, CertificationTipUtils.AUDIO_TYPE_DTS_HP);
                    }
                }
                if (arg1 == 8008) {
                    Utils.showToastAtBottom(getApplicationContext(), R.string.audio_dec_enable);
                } else if (arg1 == 8012) {
                    Log.i(TAG, "dolby vision event come, show icon");
                    getAndSendCertMsg(CertificationTipUtils.DOBLY_VISION, 0);
                }
            }
            return true;
        };

}
