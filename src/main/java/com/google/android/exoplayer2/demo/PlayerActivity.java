/*
 * Runs a full-screen media player screen: it turns the launching intent into media items, builds a
 * player with renderer, track-selection and tunneling choices read from shared preferences, and
 * ties it to the player view and its extra control buttons. The player is created in onStart or
 * onResume and released in onStop or onPause, depending on API level. Before each release, the
 * track-selector parameters, current item index, position and play-when-ready are copied into
 * fields, which the next initializePlayer and onSaveInstanceState read back. A nested listener
 * handles end of playback, errors, track changes and repeat-mode switches, which in non-list mode
 * add or remove playlist items around the current one. It also drives certification tips and the
 * subtitle style.
 */
package com.google.android.exoplayer2.demo;

import static com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvarel.combineplayer.CertificationTipUtils;
import com.zenvarel.combineplayer.SharedPreferencesUtil;
import com.zenvarel.combineplayer.SingleChoiceDialogHelper;
import com.zenvarel.combineplayer.SubtitleUtil;
import com.zenvarel.combineplayer.Utils;
import com.zenvarel.exoplayer2.demo.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.DebugTextViewHelper;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** An activity that plays media using {@link SimpleExoPlayer}. */
public class PlayerActivity extends  AppCompatActivity
    implements View.OnClickListener, StyledPlayerControlView.VisibilityListener, SubtitleUtil.OnSubtitleSettingsOkButtonClickListener  {
  // Saved instance state keys.
  public static final String KEY_PATH = "key_path";
  private static final String TAG = "PlayerActivity";
  private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
  private static final String KEY_WINDOW = "window";
  private static final String KEY_POSITION = "position";
  private static final String KEY_AUTO_PLAY = "auto_play";
  /**
   * Repeat constants use 0, 1 and 2, the same values as ExoPlayer's Player.REPEAT_MODE_OFF,
   * REPEAT_MODE_ONE and REPEAT_MODE_ALL, so repeatMode can be passed straight to
   * player.setRepeatMode.
   */
  private static final int REPEAT_OFF = 0;
  private static final int REPEAT_ONE = 1;
  private static final int REPEAT_ALL = 2;
  private static final int setting_audio_offset = 0;
  private static final int setting_dtsdrc = 1;
  private static final String video_extensions =  ".3gp,.asf,.avi,.dat,.divx,.f4v,.flv,.h264,.lst,.m2ts,.m4v,.mkv,.mp2,.mp4,.mov,.mpe,.mpeg,.mpg,.mts,.rm,.rmvb,.ts,.tp,.mvc,.vc1,.vob,.wm,.wmv,.webm,.m2v,.pmp,.bit,.h265,.3g2,.mlv,.hm10,.ogm,.vp9,.trp,.bin,.ivf";
  private boolean debugSystem = true;
  protected RelativeLayout debugRootView;
  protected StyledPlayerView playerView;
  protected TextView debugTextView;
  /**
   * Loaded from the "repeat_mode" preference in initializePlayer and updated in
   * onRepeatModeChanged, which also writes it back to that preference.
   */
  private int repeatMode = REPEAT_OFF;
  private int[] playMessage = {R.string.one_play, R.string.repeat_play, R.string.loop_play};
  private DefaultTrackSelector trackSelector;
  private DebugTextViewHelper debugViewHelper;
  /**
   * Set when the track dialog opens and cleared by its dismiss listener, so repeated clicks while
   * it is showing don't stack a second dialog.
   */
  private boolean isShowingTrackSelectionDialog;
  private File playLocalVideoFile;
  /**
   * Compared by reference in onTracksChanged, so the unsupported-track toasts show once per new
   * track group array; reset to null with each new player.
   */
  private TrackGroupArray lastSeenTrackGroupArray;
  /**
   * Resume state: filled by updateStartPosition from the live player, by clearStartPosition with
   * defaults, or from the saved Bundle, and read by initializePlayer.
   */
  private boolean startAutoPlay;
  private int startWindow;
  private long startPosition;
  private boolean bUseStandaloneClock;
  // For ad playback only.
  private AdsLoader adsLoader;
  private Uri loadedAdTagUri;
  private DataSource.Factory dataSourceFactory;
  /**
   * A single cookie manager for the process, accepting cookies only from the original server;
   * onCreate installs it as the default handler if a different one is set.
   */
  private static final CookieManager DEFAULT_COOKIE_MANAGER;
  static {
    DEFAULT_COOKIE_MANAGER = new CookieManager();
    DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }
  /**
   * Survives player rebuilds: captured from the track selector at release and handed to the next
   * DefaultTrackSelector.
   */
  private DefaultTrackSelector.Parameters trackSelectorParameters;
  protected SimpleExoPlayer player;
  private ArrayList<Object> list_video;
  private int audioOptionMode = 0;
  private int[] audioOptionModeMessage = {R.string.setting_audio_offset, R.string.setting_dtsdrc};
  private ImageButton AudioOptionButton;
  private ImageButton selectTracksButton;
  private ImageButton subtitleSettingButton;
  private ImageButton debugButton;
  private TableLayout moreControl;
  private ImageView HdmiPic1 = null;
  private Map<String, Object> devices;
  Toast toast = null;
  private MediaSource[] mediaSources;
  private ConcatenatingMediaSource concatenatedSource;
  /**
   * The full list built from the intent; the player may hold only part of it in non-list mode, so
   * indexes into this list and the player's own indexes can differ.
   */
  private List<MediaItem> mediaItems;
  private boolean tunneling;
  private SharedPreferences tunnelingModePreference;
  private SharedPreferences offloadPreference;
  private boolean offload;
  private int mPlaybackState = Player.STATE_IDLE;
  private AlertDialog audioItemDialog = null;
  private DefaultRenderersFactory mRenders;
  private SubtitleUtil.SubtitleSet subtitleSet = null;
  private SubtitleUtil subtitleUtil = null;
  private AlertDialog mSubtitleDialog = null;
  /**
   * Turned on once any text subtitle track is seen; onVisibilityChange then enables the subtitle
   * button in the extra controls each time they show.
   */
  private boolean isShowSubtitleView = false;
  /**
   * Tells ListItemClickListener which option list the open single-choice dialog belongs to.
   */
  private int currentListOptType = -1;
  /**
   * Created only when onCreate has no saved state, like mCertificationTipUtils; when both are
   * null, the observe, stop and reset calls elsewhere are skipped.
   */
  private UEventObserver mObserver = null;
  private CertificationTipUtils mCertificationTipUtils = null;
  /**
   * Set in onStop and cleared by the next initializePlayer that builds a player, which re-reads
   * the tunneling preference before that.
   */
  private boolean mActivityStoped = false;
  private int defaultListMode = 0;//0:list mode, 1:non-list mode
  private AlertDialog mOptDialog = null;
  private ImageButton moreButton;

  // Activity lifecycle
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Minimal post-processing on the window is only requested from API 30; the value comes from
      // the "hdmi_low_latency_mode" preference.
      if (Build.VERSION.SDK_INT >= 30) {
          boolean llm_enable = SharedPreferencesUtil.getExoSharedPreferenceItemValue(this,"hdmi_low_latency_mode");
          Log.i(TAG, "hdmi llm enable:" + llm_enable);
          getWindow().setPreferMinimalPostProcessing(llm_enable);
      }

      setContentView(R.layout.player_activity);
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      // Immersive mode with a hidden navigation bar, applied through the window's layout
      // parameters.
      int visibility = View.SYSTEM_UI_FLAG_IMMERSIVE
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      lp.systemUiVisibility = visibility | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      getWindow().setAttributes(lp);
      dataSourceFactory = DemoUtil.getDataSourceFactory(/* context= */ this);
      // Reference check, so the shared cookie manager is installed once and later calls leave it
      // in place.
      if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
          CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
      }

      tunnelingModePreference = getSharedPreferences("tunnelingMenuItem", MODE_PRIVATE);
      playerView = findViewById(R.id.player_view);
      // Both helpers look up views by id, so they must run after setContentView.
      initDisableButton();
      initButtonView();
      mPlaybackState = Player.STATE_IDLE;
      playerView.setControllerVisibilityListener(this);
      playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
      playerView.setShowSubtitleButton(false);//hide the subtitle button by default
      playerView.setShowShuffleButton(false);//hide the shuffle button
      playerView.requestFocus();
      Log.d(TAG, "onCreate");
      // When recreated, the saved track parameters and resume position are used as they are;
      // tunneling is read from preferences only on a fresh start or after onStop.
      if (savedInstanceState != null) {
          trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS);
          startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
          startWindow = savedInstanceState.getInt(KEY_WINDOW);
          startPosition = savedInstanceState.getLong(KEY_POSITION);
      } else {
          // Fresh start: parameters come from the tunneling preference, and the resume position
          // goes back to defaults so initializePlayer uses the intent's start index.
          DefaultTrackSelector.ParametersBuilder builder = new DefaultTrackSelector.ParametersBuilder(/* context= */ this);
          tunneling = SharedPreferencesUtil.getExoSharedPreferenceItemValue(this,"tunneling");
          Log.d(TAG, "set tunneling later status:" + tunneling);
          // Tunneling is only available from API 21.
          if ((Util.SDK_INT >= 21) && tunneling) {
              Log.d(TAG, "set tunnelingAudioSessionId ");
              builder.setTunnelingEnabled(true);
          }
          trackSelectorParameters = builder.build();
          clearStartPosition();
          // The tip helper draws into the CertificationView layout, and its observer is started
          // and stopped through the lifecycle methods below.
          mCertificationTipUtils = new CertificationTipUtils(
                  getApplicationContext(), (RelativeLayout)findViewById(R.id.CertificationView));
          mObserver = mCertificationTipUtils.getUEventObserver();
      }
  }
    /**
     * Greys out and disables the info, more-settings, teletext, display, resume and 3D buttons,
     * and keeps a reference to the HDMI picture view.
     */
    private void initDisableButton(){
        ImageButton InfoBtn = (ImageButton)findViewById(R.id.InfoBtn);
        InfoBtn.setEnabled(false);
        TextView InfoText = (TextView)findViewById(R.id.InfoBtnText);
        InfoText.setTextColor(getColor(R.color.gray));
        ImageButton MoreSetBtn = (ImageButton)findViewById(R.id.MoreSetBtn);
        MoreSetBtn.setEnabled(false);
        TextView MoreText = (TextView)findViewById(R.id.MoreSetBtnText);
        MoreText.setTextColor(getColor(R.color.gray));
        ImageButton ttPageBtn = (ImageButton)findViewById(R.id.ttPageBtn);
        ttPageBtn.setEnabled(false);
        TextView ttPageText = (TextView)findViewById(R.id.ttPageBtnText);
        ttPageText.setTextColor(getColor(R.color.gray));
        ImageButton Screen169Btn = (ImageButton)findViewById(R.id.DisplayBtn);
        Screen169Btn.setEnabled(false);
        TextView Screen169BtnText = (TextView)findViewById(R.id.DisplayBtnText);
        Screen169BtnText.setTextColor(getColor(R.color.gray));
        ImageButton ResumeBtn = (ImageButton)findViewById(R.id.ResumeBtn);
        ResumeBtn.setEnabled(false);
        TextView ResumeBtnText = (TextView)findViewById(R.id.ResumeBtnText);
        ResumeBtnText.setTextColor(getColor(R.color.gray));
        ImageButton play_3D_Btn = (ImageButton)findViewById(R.id.play_3D_btn);
        play_3D_Btn.setEnabled(false);
        TextView play_3D_Text = (TextView)findViewById(R.id.play3dText);
        play_3D_Text.setTextColor(getColor(R.color.gray));
        HdmiPic1 = (ImageView)findViewById(R.id.HdmiPic1);
    }

    /**
     * Finds the control buttons and registers this activity as their click listener; the subtitle
     * style is applied here, and the subtitle button in the extra controls starts disabled.
     */
    private void initButtonView(){
        debugTextView = findViewById(R.id.debug_text_view);
        selectTracksButton = findViewById(R.id.select_tracks_button);
        selectTracksButton.setOnClickListener(this);
        subtitleSettingButton = findViewById(R.id.subtitle_setting_button);
        subtitleSettingButton.setOnClickListener(this);
        setSubtitleStyle();
        moreButton = findViewById(R.id.moreBtn);
        moreButton.setOnClickListener(this);
        moreControl = findViewById(R.id.more_control);
        SubtitleUtil.getInstance(getApplicationContext()).setSubtitleButtonDisable(moreControl);
        AudioOptionButton = findViewById(R.id.audio_option_button);
        AudioOptionButton.setOnClickListener(this);
        ImageButton BackBtn = (ImageButton)findViewById(R.id.BackBtn);
        BackBtn.setOnClickListener(this);
        ImageButton DebugBtn = (ImageButton)findViewById(R.id.DebugInfoBtn);
        DebugBtn.setOnClickListener(this);
        debugButton = findViewById(R.id.DebugInfoBtn);
    }

  /**
   * A new intent replaces the current playback: the player and ads loader are released and the
   * resume position cleared before the intent is stored, so the next initializePlayer reads the
   * new one from the start.
   */
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    releasePlayer();
    releaseAdsLoader();
    clearStartPosition();
    setIntent(intent);
  }

  /**
   * Above API 23 the player lives from onStart to onStop, so it stays up while the activity is
   * visible but not in front; onStop also nulls HdmiPic1, so it is looked up again here.
   */
  @Override
  public void onStart() {
    super.onStart();
    HdmiPic1 = (ImageView)findViewById(R.id.HdmiPic1);
    if (Util.SDK_INT > 23) {
      initializePlayer();
      if (playerView != null) {
        playerView.onResume();
      }
    }
  }

  /**
   * Up to API 23 the player is built here; above it, a player still null after onStart (for
   * example while waiting for a permission) is retried. When a player already exists, only the
   * audio-format uevent observers are restarted, since onPause stops them.
   */
  @Override
  public void onResume() {
    super.onResume();
    if ((Util.SDK_INT <= 23 || player == null)) {
      initializePlayer();
      if (playerView != null) {
        playerView.onResume();
      }
    } else if (mObserver != null) {
      for (String ueventPath : CertificationTipUtils.PATH_AUDIOFORMAT_UEVENT) {
        mObserver.startObserving(ueventPath);
      }
    }
  }

  /**
   * Mirrors onResume: up to API 23 the player is released here; the uevent observer stops on every
   * pause.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (Util.SDK_INT <= 23) {
      if (playerView != null) {
        playerView.onPause();
      }
      releasePlayer();
    }
    if (mObserver != null) {
        mObserver.stopObserving();
    }
  }

  /**
   * Mirrors onStart: above API 23 the player is released here, which saves its state first through
   * releasePlayer.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (Util.SDK_INT > 23) {
      if (playerView != null) {
        playerView.onPause();
      }
      releasePlayer();
    }
    if(HdmiPic1 != null) {
        // The reference is cleared once the activity is stopped and found again in onStart.
        // mActivityStoped makes the next initializePlayer read tunneling again.
        HdmiPic1.setVisibility(View.GONE);
        HdmiPic1 = null;
    }
    mActivityStoped = true;
  }

  /**
   * The ads loader outlives player rebuilds and is released only here or when a new intent arrives
   * or the items have no ads.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    releaseAdsLoader();
    if (mObserver != null) {
        mObserver.stopObserving();
    }
    Log.d(TAG,"ondestroy");
  }

  /**
   * Called after the storage permission request made in createMediaItems.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (grantResults.length == 0) {
      // Empty results are triggered if a permission is requested while another request was already
      // pending and can be safely ignored in this case.
      return;
    }
    // Granted: building the player again reads the intent afresh; denied: a toast is shown and the
    // activity finishes.
    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      initializePlayer();
    } else {
      showToast(R.string.storage_permission_denied);
      finish();
    }
  }

  /**
   * The live player's state is copied into the fields first, otherwise the saved values would be
   * the ones from the last release.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    updateTrackSelectorParameters();
    updateStartPosition();
    outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters);
    outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
    outState.putInt(KEY_WINDOW, startWindow);
    outState.putLong(KEY_POSITION, startPosition);
  }

  // Activity input
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Media-stop and menu key-down events are handled here before the player view sees them;
    // everything else goes to the view first, then to the default dispatch.
    int keyCode = event.getKeyCode();
    if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && event.getAction() == KeyEvent.ACTION_DOWN) {
        Log.i(TAG, "media stop key, exit playback");
        finish();
        return true;
    }
    // Menu opens a picture-mode settings activity, with a different package up to API 30 and after
    // it. The key is consumed even when the launch fails with a missing activity or a security
    // error.
    if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
        Log.d(TAG, "KEYCODE_MENU ");
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT <= 30) {
                intent.setComponent(ComponentName.unflattenFromString("com.android.tv.settings/.pqsettings.PictureModeActivity"));
            } else {
                intent.setComponent(ComponentName.unflattenFromString("com.zenvarel.tv.settings/.pqsettings.PictureModeActivity"));
            }
            intent.putExtra("from_am_player", 1);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "activity not found");
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, "security Exception");
        }
        return true;
    }
    // See whether the player view wants to handle media or DPAD keys events.
    return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
  }

  // OnClickListener methods

    @Override
    public void onClick(View view) {
      // The track dialog only opens when no dialog is already up and the track selector has
      // something to show.
      if (view == selectTracksButton
              && !isShowingTrackSelectionDialog
              && TrackSelectionDialog.willHaveContent(trackSelector)) {
          isShowingTrackSelectionDialog = true;
          TrackSelectionDialog trackSelectionDialog = TrackSelectionDialog.createForTrackSelector(
                  trackSelector, new DialogInterface.OnDismissListener() {
                      @Override
                      public void onDismiss(DialogInterface dialogInterface) {
                          isShowingTrackSelectionDialog = false;
                      }
                  });
          trackSelectionDialog.show(getSupportFragmentManager(), /* tag= */ null);
      } else if (view == subtitleSettingButton) {
          // Passing this activity as the listener makes OnSubtitleSettingsOkButtonClick reapply
          // the style after the user confirms.
          subtitleUtil = SubtitleUtil.getInstance(getApplicationContext());
          subtitleUtil.showSubtitleSettingDialog(this, this);
      } else if (view.getId() == R.id.moreBtn) {
          // The more button hides itself while the extra control table shows, and focus moves to
          // the audio option so the remote can navigate it at once.
          moreButton.setVisibility(View.GONE);
          TableLayout controlMedia_ = (TableLayout) findViewById(R.id.more_control);
          controlMedia_.setVisibility(View.VISIBLE);
          View audioOptionView = controlMedia_.findViewById(R.id.audio_option_button);
          audioOptionView.requestFocus();
      } else if (view == AudioOptionButton) {
          // Records the list type before the dialog opens, because ListItemClickListener
          // dispatches on it.
          currentListOptType = SingleChoiceDialogHelper.DTS_DRC;
          mOptDialog = SingleChoiceDialogHelper.showListOptDialog(
                  this, R.string.setting_dtsdrc, SingleChoiceDialogHelper.DTS_DRC, 0,
                  new ListItemClickListener());
      } else if (view.getId() == R.id.picModeBtn) {
          // Opens the same picture-mode activity as the menu key, with the same failure handling.
          Log.i(TAG, "picture mode button select");
          try {
            Intent intent = new Intent();
            intent.setComponent(ComponentName.unflattenFromString("com.android.tv.settings/.pqsettings.PictureModeActivity"));
            intent.putExtra("from_am_player", 1);
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            Log.e(TAG, "activity not found");
          } catch (java.lang.SecurityException e) {
            Log.e(TAG, "security Exception");
          }
      } else if (view.getId() == R.id.BackBtn) {
          finish();
      } else if (view.getId() == R.id.DebugInfoBtn) {
          Log.i(TAG, "debug button select");
            // Toggles the debug overlay: hiding stops the helper, and showing starts it, creating
            // one for the current player when none exists yet.
            if (debugTextView.getVisibility() == View.VISIBLE) {
                debugButton.setImageResource(R.drawable.btn_check_off_disable);
                if (debugViewHelper != null) {
                    debugViewHelper.stop();
                }
                debugTextView.setVisibility(View.GONE);
            } else if (debugTextView.getVisibility() == View.GONE) {
                debugButton.setImageResource(R.drawable.btn_check_on_disable);
                if (debugViewHelper != null) {
                    debugViewHelper.start();
                } else {
                    debugViewHelper = new DebugTextViewHelper(player, debugTextView);
                    debugViewHelper.start();
                }
                debugTextView.setVisibility(View.VISIBLE);
            }
      }
    }
    /**
     * Called by the subtitle settings dialog when OK is pressed, so new settings show without
     * restarting playback.
     */
    @Override
    public void OnSubtitleSettingsOkButtonClick() {
        setSubtitleStyle();
    }
    /**
     * Reads the stored subtitle settings and applies them to the player view's subtitle view:
     * fixed pixel text size, foreground and background colour, no embedded styles, and a bottom
     * margin from the vertical position setting.
     */
    private void setSubtitleStyle() {
        if (playerView != null) {
            subtitleUtil = SubtitleUtil.getInstance(getApplicationContext());
            subtitleSet = subtitleUtil.getCurrentSubtitleSet();
            SubtitleView subtitle = playerView.getSubtitleView();
            subtitle.setApplyEmbeddedStyles(false);
            // Embedded styles are turned off so the user's size and colours replace those in the
            // stream.
            subtitle.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSet.font);
            CaptionStyleCompat captionStyle = new CaptionStyleCompat(
                    subtitleUtil.getColorValue(subtitleSet.color),
                    subtitleUtil.getColorValue(subtitleSet.bgColor),
                    Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_NONE,
                    Color.WHITE,
                    null
            );
            subtitle.setStyle(captionStyle);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int h = dm.heightPixels;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) subtitle.getLayoutParams();
            //bottom is 3/5 height
            int bottomMargin = (h * 3 / 5) * subtitleSet.positionV / 15;
            lp.bottomMargin = bottomMargin;
            subtitle.setLayoutParams(lp);
        } else {
            Log.d(TAG, "playerView is null, can't set subtitle style");
        }
    }

    /**
     * Because && binds before ||, a type counts as text when it contains "application/" but not
     * "dvbsubs", or contains "text/"; so "application/x-subrip" and "text/vtt" are text, while
     * "application/dvbsubs" is not.
     */
    private boolean isTextSubtitle(String mimeType) {
      return mimeType.contains("application/") && !mimeType.contains("dvbsubs") ||
              mimeType.contains("text/");
    }
    // StyledPlayerControlView.VisibilityListener implementation
    @Override
  public void onVisibilityChange(int visibility) {

      // When the controller appears, the more button shows only if the extra control table is
      // closed; when the controller hides, both go away.
      if (visibility == View.VISIBLE) {
          if (moreControl.getVisibility() == View.GONE) {
              moreButton.setVisibility(visibility);
          }
      }

      if (visibility == View.VISIBLE) {
          if (isShowSubtitleView)
              SubtitleUtil.getInstance(getApplicationContext()).setSubtitleButtonEnable(moreControl);
      }

      if (visibility == View.GONE) {
          moreControl.setVisibility(View.GONE);
          moreButton.setVisibility(View.GONE);
      }
  }
    // Internal methods
    private boolean isA2dpOn() {
        // Used by initializePlayer to keep audio offload off while Bluetooth A2DP output is
        // active.
        return ((AudioManager)getSystemService(AUDIO_SERVICE)).isBluetoothA2dpOn();
    }


  /**
   * Builds the player only when none exists, then always sets its items and start position and
   * prepares it. Returns false when the intent gave no items, which happens for bad actions,
   * blocked cleartext, unsupported DRM or a pending permission.
   */
  protected boolean initializePlayer() {
    if (player == null) {
      Intent intent = getIntent();
      mediaItems = createMediaItems(intent);
      // An empty list may mean a permission request is pending; onRequestPermissionsResult calls
      // this method again.
      if (mediaItems.isEmpty()) {
        return false;
      }
      // The tunneling preference is read again after onStop, so a change made while stopped
      // applies to the new player. Parameters are rebuilt when tunneling is on; otherwise tunneling
      // is turned off in the previous parameters.
      if (mActivityStoped) {
        Log.d(TAG, "after onstop");
        tunneling = SharedPreferencesUtil.getExoSharedPreferenceItemValue(this,"tunneling");
        Log.d(TAG, "set tunneling later status:" + tunneling);
        if ((Util.SDK_INT >= 21) && tunneling ) {
          Log.d(TAG, "set tunnelingAudioSessionId ");
          DefaultTrackSelector.ParametersBuilder builder = new DefaultTrackSelector.ParametersBuilder(/* context= */ this);
          builder.setTunnelingEnabled(true);
          trackSelectorParameters = builder.build();
        } else {
          // With tunneling off, the earlier parameters are kept and only tunneling is cleared, so
          // other track choices carry over.
          trackSelectorParameters = trackSelectorParameters.buildUpon().setTunnelingEnabled(false).build();
        }
        mActivityStoped = false;
      }
      // The intent extra wins; the "extension_decoder" preference is only its default.
      boolean preferExtensionDecoders = intent.getBooleanExtra("prefer_extension_decoders", SharedPreferencesUtil.getExoSharedPreferenceItemValue(this,"extension_decoder"));
      RenderersFactory renderersFactory = DemoUtil.buildRenderersFactory(/* context= */ this, preferExtensionDecoders);
      mRenders = (DefaultRenderersFactory) renderersFactory;
      //set offload
      offload  = SharedPreferencesUtil.getExoSharedPreferenceItemValue(this,"offline");
      Log.d(TAG, "set offload later status:" + offload);
      // Offload comes from the "offline" preference; the A2DP check below can then force it off.
      mRenders.setEnableAudioOffload(offload);

      //set bluetooth a2dp on
      if (isA2dpOn()) {
        Log.d(TAG, "blueA2dp is on,  offload and passthrough may be set to false");
        mRenders.setEnableAudioOffload(false);
      } else {
        mRenders.setEnableAudioOffload(offload);
      }


      // TS extraction allows non-IDR keyframes; the ads loader is built lazily through
      // getAdsLoader, and ad views go into the player view.
      DefaultMediaSourceFactory mediaSourceFactory =  new DefaultMediaSourceFactory(dataSourceFactory, new DefaultExtractorsFactory().setTsExtractorFlags(FLAG_ALLOW_NON_IDR_KEYFRAMES))
              .setAdsLoaderProvider(this::getAdsLoader)
              .setAdViewProvider(playerView);
      trackSelector = new DefaultTrackSelector(/* context= */ this);
      trackSelector.setParameters(trackSelectorParameters);
      // Cleared so the first onTracksChanged of this player counts as new tracks and runs the
      // support check.
      lastSeenTrackGroupArray = null;
      player =
              new SimpleExoPlayer.Builder(/* context= */ this, renderersFactory)
                      .setMediaSourceFactory(mediaSourceFactory)
                      .setTrackSelector(trackSelector)
                      .build();
      player.addListener(new PlayerEventListener());
      player.addAnalyticsListener(new EventLogger(trackSelector));
      player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true);
      // startAutoPlay is true after clearStartPosition, or whatever the previous player had when
      // it was released.
      player.setPlayWhenReady(startAutoPlay);
      bUseStandaloneClock = SharedPreferencesUtil.getExoSharedPreferenceItemValue(this,"media_clock");
      // The served ExoPlayer (2.14.2) has no standalone-clock switch, so media_clock is only read.
      playerView.setPlayer(player);
      // If the debug overlay was left visible, a new helper is attached to this player, since
      // releasePlayer drops the old one.
      if (debugTextView.getVisibility() == View.VISIBLE) {
        debugViewHelper = new DebugTextViewHelper(player, debugTextView);
        debugViewHelper.start();
      }
      // The "dolby" preference decides whether the picture-choice dialog opens over the HDMI
      // picture view.
      boolean isShow = SharedPreferencesUtil.getExoSharedPreferenceItemValue(this,"dolby");
      Log.d(TAG, "set picture menu later status:" + isShow);
      if (isShow) {
          Utils.showChoosePicDialogue(this,HdmiPic1);
      }

      // Read from preferences on every build so the repeat mode persists across players and
      // launches.
      repeatMode = SharedPreferencesUtil.getSharedPreferenceItemValue(this,"exoPreferenceSet","repeat_mode",REPEAT_OFF);
    }
    // This part runs on every call, also when the player already existed, so it resets the
    // player's items and position.
    boolean haveStartPosition = false;
    // The intent's "startIndex" (default 0) is taken only when no window was saved at release or
    // in saved state. Only an explicit C.INDEX_UNSET skips the seek.
    if (startWindow == C.INDEX_UNSET) {
        startWindow = getIntent().getIntExtra("startIndex",0);
    }
    if (startWindow != C.INDEX_UNSET) {
        haveStartPosition = true;
    }
    // In non-list mode with repeat off, the player gets only the single item at startWindow, from
    // startPosition, so startWindow must be a valid index into mediaItems.
    if(SharedPreferencesUtil.getSharedPreferenceItemValue(this,"exoPreferenceSet","nonlist_mode", defaultListMode) == 1 && repeatMode == REPEAT_OFF) {
        // startPosition may be C.TIME_UNSET, which makes the player start the item at its default
        // position.
        player.setMediaItem(mediaItems.get(startWindow), startPosition);
    } else {
        // In list mode, or with repeat on, the player holds every item and startWindow indexes
        // into the player as it does into mediaItems.
        player.setMediaItems(mediaItems);
        if (haveStartPosition) {
            Log.i(TAG, "startWindow:" + startWindow);
            player.seekTo(startWindow, startPosition);
        }
    }
    // Items and position must be set before prepare so loading starts at the chosen place.
    player.prepare();
    updateButtonVisibility();
    // The player's own repeat mode is set from the field, and changes made in the UI come back
    // through onRepeatModeChanged.
    player.setRepeatMode(repeatMode);
    // Observers start only when the tip helper exists, which is only after a fresh onCreate.
    if (mObserver != null) {
        for (String ueventPath : CertificationTipUtils.PATH_AUDIOFORMAT_UEVENT) {
            mObserver.startObserving(ueventPath);
        }
    }
    return true;
  }

  /**
   * Accepts only the VIEW and VIEW_LIST demo actions; any other finishes the activity with a
   * toast. Each item is then checked in order for cleartext policy, storage permission and DRM
   * support, and the first failure returns an empty list.
   */
  private List<MediaItem> createMediaItems(Intent intent) {
    String action = intent.getAction();
    boolean actionIsListView = "com.google.android.exoplayer.demo.action.VIEW_LIST".equals(action);
    if (!actionIsListView && !"com.google.android.exoplayer.demo.action.VIEW".equals(action)) {
      showToast(getString(R.string.unexpected_intent_action, action));
      finish();
      return Collections.emptyList();
    }

    // Items come from the intent, and any with a known download are rewritten to point at the
    // download.
    List<MediaItem> mediaItems =
            createMediaItems(intent, /* downloadTracker= */ DemoUtil.getDownloadTracker(/* context= */ this));
    boolean hasAds = false;
    for (int i = 0; i < mediaItems.size(); i++) {
      MediaItem mediaItem = mediaItems.get(i);

      if (!Util.checkCleartextTrafficPermitted(mediaItem)) {
        showToast(R.string.error_cleartext_not_permitted);
        finish();
        // Return empty to stop the player initialization.
        return Collections.emptyList();
      }
      // This path returns empty without finishing, because onRequestPermissionsResult calls
      // initializePlayer again once the permission is granted. From API 33 that permission is never
      // granted; the media permissions the Local tab asks for cover the reads.
      if (Util.SDK_INT < 33 && Util.maybeRequestReadExternalStoragePermission(/* activity= */ this, mediaItem)) {
        // The player will be reinitialized if the permission is granted.
        return Collections.emptyList();
      }

      // An item without playback properties fails this assertion, so every intent item must carry
      // a URI.
      MediaItem.DrmConfiguration drmConfiguration = Assertions.checkNotNull(mediaItem.playbackProperties).drmConfiguration;
      if (drmConfiguration != null) {
        if (Util.SDK_INT < 18) {
          showToast(R.string.error_drm_unsupported_before_api_18);
          finish();
          // Return empty to stop the player initialization.
          return Collections.emptyList();
        } else if (!FrameworkMediaDrm.isCryptoSchemeSupported(drmConfiguration.uuid)) {
          showToast(R.string.error_drm_unsupported_scheme);
          finish();
          // Return empty to stop the player initialization.
          return Collections.emptyList();
        }
      }
      // hasAds ends true when any item has an ads configuration.
      hasAds |= mediaItem.playbackProperties.adsConfiguration != null;
    }

    // With no ad items, a loader kept from an earlier intent is released and its overlay views
    // removed.
    if (!hasAds) {
      releaseAdsLoader();
    }
    return mediaItems;
  }

  /**
   * Called by the media source factory for an item with ads. Ads are refused for playlists of more
   * than one item, and a loader is reused only while the ad tag URI stays the same.
   */
  private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
    Uri adTagUri = adsConfiguration.adTagUri;
    if (mediaItems.size() > 1) {
      showToast(R.string.unsupported_ads_in_playlist);
      releaseAdsLoader();
      return null;
    }

    // A new ad tag URI releases the old loader, so the check below builds a fresh one for it.
    if (!adTagUri.equals(loadedAdTagUri)) {
      releaseAdsLoader();
      loadedAdTagUri = adTagUri;
    }
    if (adsLoader == null) {
      adsLoader = new ImaAdsLoader.Builder(/* context= */ this).build();
    }
    // Attached to the current player each time, because releasePlayer detaches it but keeps the
    // loader.
    adsLoader.setPlayer(player);
    return adsLoader;
  }

  /**
   * The state fields are filled before release, so resuming or saving instance state later sees
   * where playback was.
   */
  protected void releasePlayer() {
    if (player != null) {
      updateTrackSelectorParameters();
      updateStartPosition();
      if (debugViewHelper != null) {
        debugViewHelper.stop();
        debugViewHelper = null;
      }
      player.release();
      player = null;
      mediaSources = null;
      mediaItems = Collections.emptyList();
      trackSelector = null;
    }
    // The ads loader is only detached, not released, so a rebuilt player can use it again.
    if (adsLoader != null) {
      adsLoader.setPlayer(null);
    }
  }

  private void releaseAdsLoader() {
    if (adsLoader != null) {
      adsLoader.release();
      adsLoader = null;
      loadedAdTagUri = null;
      // Clears any ad UI the loader added to the player view's overlay.
      playerView.getOverlayFrameLayout().removeAllViews();
    }
  }

  /**
   * Does nothing without a track selector, so the last captured parameters stay in place.
   */
  private void updateTrackSelectorParameters() {
    if (trackSelector != null) {
      trackSelectorParameters = trackSelector.getParameters();
    }
  }

  private void updateStartPosition() {
    if (player != null) {
      startAutoPlay = player.getPlayWhenReady();
      // The index in mediaItems: in non-list mode the player may hold the current item alone.
      startWindow = mediaItems.indexOf(player.getCurrentMediaItem());
      // Negative content positions are clamped to 0.
      startPosition = Math.max(0, player.getContentPosition());
    }
  }

  /**
   * Defaults for a fresh start: autoplay on, no window (so initializePlayer falls back to the
   * intent's "startIndex") and no position (the player's default).
   */
  protected void clearStartPosition() {
    startAutoPlay = true;
    startWindow = C.INDEX_UNSET;
    startPosition = C.TIME_UNSET;
  }

  // User controls
  private void updateButtonVisibility() {
    // The track button is usable only with a live player whose selector has tracks to show; this
    // is rechecked on each state or track change.
    selectTracksButton.setEnabled(
        player != null && TrackSelectionDialog.willHaveContent(trackSelector));
  }

  // Misc
  private void showControls() {
    // Only hides the more button; the player view's controller is left as it is.
    moreButton.setVisibility(View.GONE);
  }

  private void showToast(int messageId) {
    showToast(getString(messageId));
  }

  /**
   * Long toast; on API 33 only, a toast that still has a view gets a black background.
   */
  private void showToast(String message) {
    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    if (Util.SDK_INT == 33 && toast.getView() != null) {
      toast.getView().setBackgroundColor(getColor(R.color.black_background));
    }
    toast.show();
  }

  /**
   * Only source errors are checked; the cause chain is walked from the source exception until a
   * BehindLiveWindowException is found or the chain ends.
   */
  private static boolean isBehindLiveWindow(ExoPlaybackException e) {
    if (e.type != ExoPlaybackException.TYPE_SOURCE) {
      return false;
    }
    Throwable cause = e.getSourceException();
    while (cause != null) {
      if (cause instanceof BehindLiveWindowException) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  /**
   * Posts a show request to the tip helper's handler, with arg2 of 1 for Dolby and 2 otherwise.
   */
  private void sendShowCertificationMsg(boolean isDobly, int audioType) {
      Message message = new Message();
      message.what = CertificationTipUtils.MSG_SHOW;
      message.arg2 = isDobly ? 1 : 2;
      message.arg1 = audioType;
      // audioType is carried in arg1. The message itself is always posted 2000 ms later.
      mCertificationTipUtils.getCertificationHandler().sendMessageDelayed(message, 2000);
  }

  /**
   * Builds one MediaItem per intent item, replacing id, URI, cache key, MIME type, stream keys and
   * DRM key set with those of a stored download when the download tracker has one for that URI,
   * and keeping the item's own DRM request headers.
   */
  private static List<MediaItem> createMediaItems(Intent intent, DownloadTracker downloadTracker) {
    List<MediaItem> mediaItems = new ArrayList<>();
    for (MediaItem item : IntentUtil.createMediaItemsFromIntent(intent)) {
      @Nullable
      DownloadRequest downloadRequest =
              downloadTracker.getDownloadRequest(Assertions.checkNotNull(item.playbackProperties).uri);
      if (downloadRequest != null) {
        MediaItem.Builder builder = item.buildUpon();
        builder
                .setMediaId(downloadRequest.id)
                .setUri(downloadRequest.uri)
                .setCustomCacheKey(downloadRequest.customCacheKey)
                .setMimeType(downloadRequest.mimeType)
                .setStreamKeys(downloadRequest.streamKeys)
                .setDrmKeySetId(downloadRequest.keySetId)
                .setDrmLicenseRequestHeaders(getDrmRequestHeaders(item));
        mediaItems.add(builder.build());
      } else {
        mediaItems.add(item);
      }
    }
    return mediaItems;
  }

  /**
   * Returns null when the item has no DRM configuration.
   */
  private static @Nullable Map<String, String> getDrmRequestHeaders(MediaItem item) {
    MediaItem.DrmConfiguration drmConfiguration = item.playbackProperties.drmConfiguration;
    return drmConfiguration != null ? drmConfiguration.requestHeaders : null;
  }


  /**
   * Turns playback errors into the text the player view shows; only renderer errors caused by
   * decoder initialization get specific messages, and all others show the generic one.
   */
  private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {

    @Override
    public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
      String errorString = getString(R.string.error_generic);
      if (e.type == ExoPlaybackException.TYPE_RENDERER) {
        Exception cause = e.getRendererException();
        if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
          // Special case for decoder initialization failures.
          MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
          // A null codecInfo means no decoder was chosen: the message says decoders could not be
          // queried, no secure decoder exists, or no decoder exists for the MIME type. Otherwise
          // the named decoder failed to start.
          if (decoderInitializationException.codecInfo == null) {
            if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
              errorString = getString(R.string.error_querying_decoders);
            } else if (decoderInitializationException.secureDecoderRequired) {
              errorString =
                  getString(
                      R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
            } else {
              errorString =
                  getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
            }
          } else {
            errorString =
                getString(
                    R.string.error_instantiating_decoder,
                    decoderInitializationException.codecInfo.name);
          }
        }
      }
      // The first value of the pair is always 0.
      return Pair.create(0, errorString);
    }
  }

  /**
   * Reacts to player events: repeat handling at the end of playback, recovery from falling behind
   * a live window, track checks and tips, and playlist changes in non-list mode.
   */
  private class PlayerEventListener implements Player.EventListener {

    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
      mPlaybackState = playbackState;
      if (playbackState == Player.STATE_ENDED) {
          // REPEAT_ALL moves to the next item, REPEAT_ONE restarts the current item at 0, and
          // REPEAT_OFF hides the more button.
          switch (repeatMode) {
              case REPEAT_ALL: {
                  Log.d(TAG,"ExoPlayerImplInternal,repeate all, play next");
                  player.next();
                  break;
              }
              case REPEAT_ONE: {
                  Log.d(TAG,"ExoPlayerImplInternal,repeate one, play again");
                  player.seekTo(player.getCurrentWindowIndex(),0);
                  break;
              }
              case REPEAT_OFF: {
                  showControls();
                  break;
              }
          }
          // reset the certification tip state
          if (mCertificationTipUtils != null) {
              mCertificationTipUtils.resetParam();
          }
      }
      // Playback state changes can change whether tracks exist, so the track button is updated.
      updateButtonVisibility();
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
      // Falling behind a live window restarts from the live default position by clearing the start
      // fields and calling initializePlayer, which reuses the existing player; other errors only
      // refresh the controls.
      if (isBehindLiveWindow(e)) {
        clearStartPosition();
        initializePlayer();
      } else {
        updateButtonVisibility();
        showControls();
      }
    }

    @Override
    @SuppressWarnings("ReferenceEquality")
    public void onTracksChanged(
        TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
      updateButtonVisibility();
      if (mCertificationTipUtils != null) {
        mCertificationTipUtils.resetParam();
      }
      // Every format in every group is scanned: text subtitles turn on the subtitle button flag,
      // and Dolby Vision video asks for the logo tip when the helper says it is needed.
      for (int i = 0; i < trackGroups.length; i++) {
        TrackGroup group = trackGroups.get(i);
        for (int j = 0; j < group.length; j++) {
          final Format format = group.getFormat(j);
          Log.d(TAG, "onTracksChanged:" + format.containerMimeType + ",medic:" + format.sampleMimeType);

          if (PlayerActivity.this.isTextSubtitle(format.sampleMimeType)) {
            Log.d(TAG, "contain subtitle:text type, show subtitle setting Button");
            isShowSubtitleView = true;
          } else if (format.sampleMimeType.equals("video/dolby-vision")) {
              if (CertificationTipUtils.isNeedShowDVLogo()) {
                  Log.i(TAG, "show dobly version logo");
                  sendShowCertificationMsg(true, 0);
              }
          }
        }
      }
      // Reference comparison: the support check and toasts run once per new track group array, not
      // on every track selection change.
      if (trackGroups != lastSeenTrackGroupArray) {
        MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
          if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
              == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
            showToast(R.string.error_unsupported_video);
          }
          if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
              == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
            showToast(R.string.error_unsupported_audio);
          }
        }
        lastSeenTrackGroupArray = trackGroups;
      }
    }

      /**
       * The new mode is stored in preferences before anything else, so it applies on the next
       * launch even when nothing else changes.
       */
      @Override
      public void onRepeatModeChanged(int newRepeatMode) {
          Log.i(TAG,"onRepeatModeChanged:" + newRepeatMode);
          SharedPreferencesUtil.setSharedPreferenceItemValue(getApplicationContext(),"exoPreferenceSet","repeat_mode",newRepeatMode);
          if (repeatMode == newRepeatMode)
              Log.i(TAG, "same, do nothing");
          else {
              repeatMode = newRepeatMode;
              // Playlist edits happen only in non-list mode; in list mode the player already holds
              // every item.
              if(SharedPreferencesUtil.getSharedPreferenceItemValue(getApplicationContext(),"exoPreferenceSet","nonlist_mode", defaultListMode) == 0) {
                  Log.i(TAG, "non list mode is off, do nothing");
                  return;
              }
              // REPEAT_ONE has no case, so the player keeps whatever items it holds.
              switch (repeatMode) {
                  case REPEAT_OFF: {
                      //remove all items except the current one
                      int pos = getCurrentPos();
                      // Example: five items, current pos 2. Removing indexes 0 and 1 first makes
                      // the current item index 0, so the second call removes from index 1 to the
                      // end, leaving only the current item.
                      if (pos > 0)
                          player.removeMediaItems(0,pos);
                      if (pos < mediaItems.size() - 1)
                          player.removeMediaItems(1,player.getMediaItemCount());
                      break;
                  }
                  case REPEAT_ALL: {
                      // Started with repeat one, the player already holds the whole list.
                      if (player.getMediaItemCount() == mediaItems.size())
                          break;
                      // Rebuilds the full list around the current item: items before pos are
                      // inserted at their own indexes in turn, then later items are appended. With
                      // pos 2 of 5, items 0 and 1 go in front and items 3 and 4 after.
                      int pos = getCurrentPos();
                      for (int i = 0; i < pos; i++)
                          player.addMediaItem(i, mediaItems.get(i));
                      for (int i = pos + 1; i < mediaItems.size(); i++)
                          player.addMediaItem(mediaItems.get(i));
                      break;
                  }
              }
          }
      }

      /**
       * Finds the current item's index in mediaItems from its media id: an id starting with an
       * underscore has its remainder parsed as the index, so "_3" gives 3; any other id gives 0.
       */
      int getCurrentPos() {
          String currentMediaId = player.getCurrentMediaItem().mediaId;
          Log.d(TAG,"current media id:" + currentMediaId);
          if (currentMediaId.startsWith("_")) {
              int result = Integer.parseInt(currentMediaId.substring(1,currentMediaId.length()));
              Log.d(TAG,"current pos:" + result);
              return result;
          }
          return 0;
      }

    /**
     * Every item change clears the certification tip state, so the tip for the new item can show
     * afresh.
     */
    @Override
    public void onMediaItemTransition(MediaItem item, int transitionReason) {
        Log.i(TAG,"onMediaItemTransition,reason:" + transitionReason);
        if (mCertificationTipUtils != null) {
            mCertificationTipUtils.resetParam();
        }
    }

      @Override
      public void onPositionDiscontinuity(int reason) {
          // Only automatic moves to the next period are handled, and only while a player exists.
          if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && player != null) {
              Log.i(TAG,"onPositionDiscontinuity,reason period transition, current period index:" + player.getCurrentPeriodIndex());
              if (mCertificationTipUtils != null) {
                  mCertificationTipUtils.resetParam();
              }
              long position = player.getCurrentPosition();
              // For items longer than 1500 ms, the player seeks within the current window: a
              // position under 200 ms goes to 0, and any other position is sought to again where
              // it stands, so 150 ms goes to 0 and 800 ms to 800 ms.
              if (player.getDuration() > 1500) {
                  Log.i(TAG, "current position:" + position);
                  if (position < 200) {
                      player.seekTo(player.getCurrentWindowIndex(), 0);
                  } else
                      player.seekTo(player.getCurrentWindowIndex(), position);
              } else {
                  Log.i(TAG, "duration is <= 1.5S, not do seek to");
              }
          }
      }

  }

    /**
     * Routes a click in the single-choice option dialog by the type recorded in
     * currentListOptType; only the DTS DRC list is handled, together with the open dialog and the
     * chosen row.
     */
    class ListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.i(TAG,"list item clicked, current type:" + SingleChoiceDialogHelper.getTypeString(currentListOptType));
            if (currentListOptType == SingleChoiceDialogHelper.DTS_DRC) {
                SingleChoiceDialogHelper.onDtsDrcListItemSelected(
                        PlayerActivity.this, mOptDialog, position);
            }
        }
    }
}
