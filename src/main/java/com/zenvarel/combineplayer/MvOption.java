/*
 * Stores per-player options in the private SharedPreferences file "optionSp": resume, repeat,
 * track indices, DTS settings, display mode, codec and VR index. Each getter reloads its value
 * from the file with its own default and caches it in a field; the cached field is returned as is
 * only while sp is null. Each setter commits synchronously. The handle is static, so all instances
 * share the one set by the latest constructor. Repeat mode can be forced off by a system property,
 * and 3D mode is kept only in memory.
 */
package com.zenvarel.combineplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvarel.app.SystemControlManager;

public class MvOption {
    private static String TAG = "Option";
    /**
     * Repeat mode values stored under RepeatMode; getRepeatMode returns REPEATLIST when nothing is
     * stored.
     */
    public final static int REPEATNONE = 0;
    public final static int REPEATONE = 1;
    public final static int REPEATLIST = 2;
    public final static int REPEATHLS = 3;

    /**
     * Display mode values; getDisplayMode returns 0, DISP_MODE_NORMAL, when nothing is stored.
     */
    public final static int DISP_MODE_NORMAL = 0;
    public final static int DISP_MODE_FULLSTRETCH = 1;
    public final static int DISP_MODE_RATIO4_3 = 2;
    public final static int DISP_MODE_RATIO16_9 = 3;
    public final static int DISP_MODE_ORIGINAL = 4;
    /**
     * These initial values are returned only while sp is null; after that the stored value or the
     * getter's default replaces them, e.g. audiotrack starts at -1 but getAudioTrack gives 0 for
     * an empty file.
     */
    private boolean resume = false;
    private int repeat = REPEATNONE;
    private int audiotrack = -1;
    private int soundtrack = -1;
    private int videotrack = -1;
    private int dtsdrc = -1;
    private int audiOffset = -1;
    private int audiodtsasset = -1;
    private int audiodtsapresent = -1;
    private int display = DISP_MODE_NORMAL;
    private int codec = 0;
    private int vr = 0;
    private int _3dmode = 0;
    /**
     * Key names inside optionSp; renaming one leaves values saved under the old key unread.
     */
    private String RESUME_MODE = "ResumeMode";
    private String REPEAT_MODE = "RepeatMode";
    private String AUDIO_TRACK = "AudioTrack";
    private String SOUND_TRACK = "SoundTrack";
    private String VIDEO_TRACK = "VideoTrack";
    private String DTS_DRC = "DtsDrc";
    private String AUDIO_DTS_APRESENT = "AudioDtsApresent";
    private String AUDIO_DTS_ASSET = "AudioDtsAsset";
    private String DISPLAY_MODE = "DisplayMode";
    private String CODEC = "Codec";
    private String VR = "VR";
    /**
     * Static, so each new MvOption reassigns it for every instance.
     */
    private static SharedPreferences sp = null;
    private Context mContext;
    public MvOption(Context context) {
        mContext = context;
        sp = mContext.getSharedPreferences("optionSp", Context.MODE_PRIVATE);
    }
    public boolean getResumeMode() {
        if (sp != null) {
            // Resume defaults to true when it was never set.
            resume = sp.getBoolean(RESUME_MODE, true);
        }
        return resume;
    }

    public int getRepeatMode() {
        SystemControlManager mSystemControlManager = SystemControlManager.getInstance();
        // When vendor.repeatmode.off is 1, the stored mode is not read and REPEATNONE is returned,
        // so the repeat field keeps its previous value.
        int repeatOff = mSystemControlManager.getPropertyInt("vendor.repeatmode.off",0);
        if (repeatOff == 1) {
            return REPEATNONE;
        }
        if (sp != null) {
            repeat = sp.getInt(REPEAT_MODE, REPEATLIST);
        }
        return repeat;
    }

    public int getAudioTrack() {
        if (sp != null) {
            audiotrack = sp.getInt(AUDIO_TRACK, 0);
        }
        return audiotrack;
    }

    public int getSoundTrack() {
        if (sp != null) {
            soundtrack = sp.getInt(SOUND_TRACK, 0);
        }
        return soundtrack;
    }

    public int getVideoTrack() {
        if (sp != null) {
            videotrack = sp.getInt(VIDEO_TRACK, 0);
        }
        return videotrack;
    }

    public int getDtsdrcTrack() {
        if (sp != null) {
            dtsdrc = sp.getInt(DTS_DRC, 0);
        }
        return dtsdrc;
    }

    public int getAudioDtsApresent() {
        if (sp != null) {
            audiodtsapresent = sp.getInt(AUDIO_DTS_APRESENT, 0);
        }
        return audiodtsapresent;
    }
    public int getAudioDtsAsset() {
        if (sp != null) {
            audiodtsasset = sp.getInt(AUDIO_DTS_ASSET, 0);
        }
        return audiodtsasset;
    }

    public int getDisplayMode() {
        if (sp != null) {
            display = sp.getInt(DISPLAY_MODE, 0);
        }
        return display;
    }

    /**
     * Not persisted; each instance starts at 0 and keeps whatever set3DMode last gave it.
     */
    public int get3DMode() {
        return _3dmode;
    }

    public void set3DMode(int mode) {
        _3dmode = mode;
    }

    public int getCodecIdx() {
        if (sp != null) {
            codec = sp.getInt(CODEC, 0);
        }
        return codec;
    }

    public int getVRIdx() {
        if (sp != null) {
            vr = sp.getInt(VR, 0);
        }
        return vr;
    }


    public void setResumeMode(boolean resume) {
        if (sp != null) {
            // commit() writes synchronously on the calling thread; the cached field only changes
            // on the next getter call.
            sp.edit().putBoolean(RESUME_MODE, resume).commit();
        }
    }

    public void setRepeatMode(int mode) {
        if (sp != null) {
            sp.edit().putInt(REPEAT_MODE, mode).commit();
        }
    }

    public void setAudioTrack(int track) {
        if (sp != null) {
            sp.edit().putInt(AUDIO_TRACK, track).commit();
        }
    }

    public void setSoundTrack(int track) {
        if (sp != null) {
            sp.edit().putInt(SOUND_TRACK, track).commit();
        }
    }

    public void setVideoTrack(int track) {
        if (sp != null) {
            sp.edit().putInt(VIDEO_TRACK, track).commit();
        }
    }

    public void setDtsdrcTrack(int track) {
        if (sp != null) {
            sp.edit().putInt(DTS_DRC, track).commit();
        }
    }

    public void setAudioDtsApresent(int track) {
        if (sp != null) {
            sp.edit().putInt(AUDIO_DTS_APRESENT, track).commit();
        }
    }

    public void setAudioDtsAsset(int track) {
        if (sp != null) {
            sp.edit().putInt(AUDIO_DTS_ASSET, track).commit();
        }
    }

    public void setDisplayMode(int mode) {
        if (sp != null) {
            sp.edit().putInt(DISPLAY_MODE, mode).commit();
        }
    }

    public void setCodecIdx(int codecIdx) {
        if (sp != null) {
            sp.edit().putInt(CODEC, codecIdx).commit();
        }
    }

    public void setVRIdx(int vrIdx) {
        if (sp != null) {
            sp.edit().putInt(VR, vrIdx).commit();
        }
    }
}
