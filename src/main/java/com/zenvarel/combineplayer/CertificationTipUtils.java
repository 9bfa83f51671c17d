/*
 * Shows and hides audio-format and DV logos over playback, driven by kernel uevents. The observer
 * from getUEventObserver() matches each event's DEVPATH, parses AUDIO_FORMAT and posts MSG_SHOW
 * one second later. All view changes therefore happen on showCertificationHandler's thread. The
 * handler maps the format to an image in certView and queues a timed close. hasShowIcon and
 * formatTypeShow suppress repeats of the same logo, and resetParam() clears that state.
 */
package com.zenvarel.combineplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvarel.exoplayer2.demo.R;
import com.google.android.exoplayer2.demo.UEventObserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import static com.zenvarel.videoplayer.MovieUtils.LOGI;

public class CertificationTipUtils {
    private static final String TAG = "CertificationTipUtils";

    /**
     * Replaced by updateCertView(). Handler messages use whichever view is current when they are
     * handled, not when they were posted.
     */
    private RelativeLayout certView = null;
    private Context mContext = null;
    /**
     * Compared with a MSG_SHOW arg2 to choose the DV path; any other arg2 shows an audio logo.
     */
    public static final int DOBLY_VISION = 1;

    public static final int AUDIO_TYPE_DTS_EXPRESS = 1;
    public static final int AUDIO_TYPE_AC3 = 2;
    public static final int AUDIO_TYPE_DTS = 3;
    public static final int AUDIO_TYPE_EAC3 = 4;
    public static final int AUDIO_TYPE_DTS_HD = 5;
    public static final int AUDIO_TYPE_MULTI_PCM = 6;
    public static final int AUDIO_TYPE_TRUE_HD = 7;
    public static final int AUDIO_TYPE_DTS_HD_MA = 8;
    public static final int AUDIO_TYPE_PCM_HIGH_SR = 9;
    public static final int AUDIO_TYPE_AC4 = 10;
    public static final int AUDIO_TYPE_MAT = 11;
    public static final int AUDIO_TYPE_DDP_ATMOS = 12;
    public static final int AUDIO_TYPE_TRUE_HD_ATMOS = 13;
    public static final int AUDIO_TYPE_MAT_ATMOS = 14;
    public static final int AUDIO_TYPE_AC4_ATMOS = 15;
    public static final int AUDIO_TYPE_DTS_HP = 16;
    /**
     * Codes 17 to 20 reveal a text view instead of an image. Every code at or above this one stays
     * on screen 4000 ms instead of 2000.
     */
    public static final int AUDIO_TYPE_DDP_PROMPT_ON = 17;
    public static final int AUDIO_TYPE_THD_PROMPT_ON = 18;
    public static final int AUDIO_TYPE_MAT_PROMPT_ON = 19;
    public static final int AUDIO_TYPE_AC4_PROMPT_ON = 20;

    /**
     * This code is also at or above AUDIO_TYPE_DDP_PROMPT_ON, so its logo stays 4000 ms.
     */
    public static final int AUDIO_TYPE_VIVID = 50;

    /**
     * Lets the toast for AUDIO_TYPE_DTS_HP appear once until resetParam().
     */
    private boolean isShowAudioToast = true;
    private boolean hasShowIcon = false;
    /**
     * Type of the logo last shown; -1 matches no valid code.
     */
    private int formatTypeShow = -1;

    public static final int MSG_CLOSE = 1;
    public static final int MSG_SHOW = 2;
    public static final int MSG_RESET = 3;
    public static final int MSG_CLOSE_DV = 5;

    /**
     * Matched by exact string equality with DEVPATH, so a deeper path under these entries does not
     * match.
     */
    public static final String[] PATH_AUDIOFORMAT_UEVENT = {
            "/devices/platform/auge_sound",
            "/devices/platform/auge_sound/sound/card0/controlC0",
            "/devices/platform/aml_snd_tv", };

    public CertificationTipUtils(Context context, RelativeLayout view) {
        mContext = context;
        certView = view;
    }

    public void updateCertView(RelativeLayout view) {
        certView = view;
    }

    private boolean isUeventMatchAudioPath (String path) {
        if (path == null)
            return false;

        for (String matchPath : PATH_AUDIOFORMAT_UEVENT) {
            if (path.equals(matchPath))
                return true;
        }

        return false;
    }

    private final UEventObserver mObserver =  new UEventObserver() {
        @Override
        public void onUEvent(UEventObserver.UEvent event) {
            Log.d(TAG, "UEVENT: " + event.toString());
            String uevent_devpath = event.get("DEVPATH");
            Log.d(TAG, "DEVPATH: " + uevent_devpath);
            // Events whose DEVPATH is not in the list are ignored.
            if (isUeventMatchAudioPath(event.get("DEVPATH", null))) {
                Log.d(TAG, "audio format string event");
                int audioFormat;
                String format_str = event.get("AUDIO_FORMAT", null);
                if (format_str == null) {
                    Log.e(TAG, "Error! got audio uevent from kernel, but no AUDIO_FORMAT value set!");
                } else {
                    Log.d(TAG, "AUDIO_FORMAT = " + format_str);
                    // Takes the text after the first '=', or the whole string when there is none.
                    // For example, "AUDIO_FORMAT=12" and "12" both give 12, because indexOf
                    // returns -1 and -1 + 1 is 0. Non-numeric text makes parseInt throw
                    // NumberFormatException, which is not caught here.
                    audioFormat = Integer.parseInt(format_str.substring(format_str.indexOf("=") + 1));
                    Log.d(TAG, "audioFormat = " + audioFormat);

                    if (audioFormat <= 0) {
                        Log.d(TAG, "ignoring incorrect audio event");
                        return;
                    }

                    Message msg = new Message();
                    msg.what = MSG_SHOW;
                    msg.arg1 = audioFormat;
                    // An arg2 of 2 is not DOBLY_VISION, so the handler takes the audio path.
                    msg.arg2 = 2;
                    showCertificationHandler.sendMessageDelayed(msg, 1000);
                }
            }
        }
    };

    /**
     * Nothing in this class starts the observer; whoever receives it decides when it runs.
     */
    public UEventObserver getUEventObserver() {
        return mObserver;
    }

    private Handler showCertificationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW:
                    // Within this class only the observer posts MSG_SHOW, always with arg2 2. The
                    // DV branch is therefore reached only by a message sent through
                    // getCertificationHandler().
                    showCertification(certView, msg.arg2 == DOBLY_VISION, msg.arg1);
                    if (msg.arg2 == DOBLY_VISION)
                        showCertificationHandler.sendEmptyMessageDelayed(MSG_CLOSE_DV, 3500);
                    else {
                        int delay = 2000;
                        // Example: type 12 closes after 2000 ms, while types 17 to 20 and 50 close
                        // after 4000 ms. Earlier close messages are not removed, so each show
                        // queues its own close.
                        if (msg.arg1 >= AUDIO_TYPE_DDP_PROMPT_ON)
                            delay = 4000;
                        showCertificationHandler.sendEmptyMessageDelayed(MSG_CLOSE, delay);
                    }
                    break;
                case MSG_RESET:
                    resetParam();
                    break;
                case MSG_CLOSE:
                    closeCertification(certView);
                    break;
                case MSG_CLOSE_DV:
                    closeCertificationDV(certView);
                    break;
                default:
                    Log.d(TAG, "No mHandler case available for message");
                    break;
            }
        }
    };


    public Handler getCertificationHandler() {
        return showCertificationHandler;
    }

    /**
     * Dropping every pending message also cancels queued shows and closes, so the logos shown are
     * closed here and the next audio event starts from a clean state.
     */
    public void resetParam() {
        LOGI(TAG, "resetParam");
        isShowAudioToast = true;
        hasShowIcon = false;
        formatTypeShow = -1;
        showCertificationHandler.removeCallbacksAndMessages(null);
        closeCertification(certView);
        closeCertificationDV(certView);
    }

    /**
     * If any of the three child views is missing, nothing changes.
     */
    private void showCertification(RelativeLayout certView, boolean isDolbyVision, int audioType) {
        Log.d(TAG, "showCertification audioType:" + audioType + ",is dolby vision:" + isDolbyVision);
        int imageId = -1;
        if (certView == null) {
            Log.e(TAG, "certifiacation view is null, err");
            return;
        }
        ImageView dv_cerImg = (ImageView) certView.findViewById(R.id.CertificationDV);
        ImageView audio_cerImg = (ImageView) certView.findViewById(R.id.CertificationAudio);
        TextView doblyatomstext = (TextView) certView.findViewById(R.id.doblyatomstext);
        if (dv_cerImg == null || audio_cerImg == null || doblyatomstext == null) {
            Log.e(TAG, "Error! certView not initialzed!");
            return;
        }

        // The DV image skips both the repeat check and the audio mapping. It stays until
        // MSG_CLOSE_DV or resetParam().
        if (isDolbyVision) {
            dv_cerImg.setImageResource(R.drawable.cert_amdolby_vision_w);
            dv_cerImg.setVisibility(View.VISIBLE);
            return;
        }

        switch (audioType) {
            case AUDIO_TYPE_DTS_EXPRESS:
                imageId = R.drawable.cert_dts_express;
                break;
            case AUDIO_TYPE_AC3:
            case AUDIO_TYPE_EAC3:
            case AUDIO_TYPE_MAT:
            case AUDIO_TYPE_AC4:
            case AUDIO_TYPE_TRUE_HD:
                imageId = R.drawable.cert_dolby_audio_w;
                break;
            case AUDIO_TYPE_AC4_ATMOS:
            case AUDIO_TYPE_MAT_ATMOS:
            case AUDIO_TYPE_TRUE_HD_ATMOS:
            case AUDIO_TYPE_DDP_ATMOS:
                imageId = R.drawable.cert_dolby_atmos_w;
                break;
            case AUDIO_TYPE_DTS:
                imageId = R.drawable.cert_dts;
                break;
            case AUDIO_TYPE_DTS_HD:
            case AUDIO_TYPE_DTS_HD_MA:
                imageId = R.drawable.cert_dts_hd;
                break;
            case AUDIO_TYPE_DTS_HP:
                // The first event of this type after a reset shows the toast and returns, leaving
                // the audio image as it was. Later events fall through with imageId -1 and hide
                // the audio image.
                if (isShowAudioToast) {
                    Utils.showToastAtBottom(mContext,R.string.error_unsupported_audio_stream_enable_dts_headphone);
                    isShowAudioToast = false;
                    return;
                }
                break;
            case AUDIO_TYPE_DDP_PROMPT_ON:
            case AUDIO_TYPE_THD_PROMPT_ON:
            case AUDIO_TYPE_MAT_PROMPT_ON:
            case AUDIO_TYPE_AC4_PROMPT_ON:
                // These codes only reveal the text view; the audio image and the repeat state are
                // left as they were.
                doblyatomstext.setVisibility(View.VISIBLE);
                return;
            case AUDIO_TYPE_VIVID:
                imageId = R.drawable.vivid;
                break;
            case AUDIO_TYPE_PCM_HIGH_SR:
            case AUDIO_TYPE_MULTI_PCM:
            default:break;
        }

        // imageId stays -1 for the PCM codes, unknown codes and repeated AUDIO_TYPE_DTS_HP events.
        // Hiding the image here does not clear formatTypeShow.
        if (imageId <= 0) {
            LOGI(TAG, "res id <= 0, set audio logo not show");
            audio_cerImg.setVisibility(View.GONE);
        } else {
            // Example: showing type 2 sets formatTypeShow to 2. Another 2 is skipped even after
            // MSG_CLOSE has hidden the image. A 4 then shows and replaces it, after which a 2
            // shows again.
            if (getHasShowIcon(audioType)) {
                Log.d(TAG, "has show icon, ignore this");
                return;
            }
            audio_cerImg.setImageResource(imageId);
            audio_cerImg.setVisibility(View.VISIBLE);
            setHasShowIcon(true, audioType);
        }
    }

    /**
     * Both fields are accessed under the instance lock, so the pair is read and written together.
     */
    private synchronized void setHasShowIcon(boolean value, int audioType) {
        Log.d(TAG, "set has show icon:" + value + ",format type:" + audioType);
        hasShowIcon = value;
        formatTypeShow = audioType;
    }

    private synchronized boolean getHasShowIcon(int audioType) {
        boolean hasShow = false;
        if (audioType == formatTypeShow)
            hasShow = hasShowIcon;
        return hasShow;
    }

    private void closeCertification(RelativeLayout certView) {
        Log.d(TAG, "closecertification");
        if (certView == null) {
            Log.e(TAG, "certifiacation view is null, err");
            return;
        }
        ImageView audio_cerImg = (ImageView) certView.findViewById(R.id.CertificationAudio);
        TextView doblyatomstext = (TextView) certView.findViewById(R.id.doblyatomstext);
        // Hides the audio image and the text view only when both are found; the DV image has its
        // own close.
        if (audio_cerImg != null && doblyatomstext != null) {
            audio_cerImg.setVisibility(View.GONE);
            doblyatomstext.setVisibility(View.GONE);
        }
    }

    private void closeCertificationDV(RelativeLayout certView) {
        Log.d(TAG, "closeCertificationDV");
        if (certView == null) {
            Log.e(TAG, "certification view is null, err");
            return;
        }

        ImageView dv_cerImg = (ImageView) certView.findViewById(R.id.CertificationDV);
        if (dv_cerImg != null) {
            dv_cerImg.setVisibility(View.GONE);
        }
    }

    /**
     * Reflection reaches android.os.SystemProperties, which is not in the public SDK. Returns true
     * only when both properties read true, and the non-short-circuit & still reads the second
     * property when the first is false. Any reflection failure returns false.
     */
    public static boolean isNeedShowDVLogo () {
        boolean isTvUiMode = false;
        boolean isSupportDolbyVision = false;

        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method getBoolean = SystemProperties.getMethod("getBoolean", String.class, boolean.class);
            isTvUiMode = (boolean)getBoolean.invoke(SystemProperties, "ro.vendor.platform.has.tvuimode", false);
            Log.i(TAG, "ro.vendor.platform.has.tvuimode:" + isTvUiMode);
            isSupportDolbyVision = (boolean)getBoolean.invoke(SystemProperties, "vendor.system.support.dolbyvision", false) & isTvUiMode;
            Log.i(TAG, "and vendor.system.support.dolbyvision:" + isSupportDolbyVision);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "SystemProperties class not found:" + e.toString());
            return false;
        }

        return isSupportDolbyVision;
    }
}
