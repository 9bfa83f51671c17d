/*
 * Static helpers over Android SharedPreferences. Boolean flags live in the fixed file
 * exoPreferenceSet, while int values go to whichever file the caller names, such as
 * demoPreferenceSet. Each call opens the file by name, so this class keeps no state, and each
 * setter commits synchronously before it returns.
 */
package com.zenvarel.combineplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvarel.videoplayer.MovieUtils;

public final class SharedPreferencesUtil {
    private static final String TAG = "SharedPreferencesUtil";
    public final static String DEMO_PREFERENCE_NAME = "demoPreferenceSet";

    /**
     * Key names. A key is read as boolean or int depending on the helper used; reading a stored
     * key with the other type throws ClassCastException.
     */
    public final static String PLAYER_NAME = "selected_player";
    public final static String EXO_EXTENSION_DECODER_NAME = "extension_decoder";
    public final static String EXO_TUNNEL_NAME = "tunneling";
    public final static String EXO_OFFLINE_NAME = "offline";
    public final static String EXO_DOLBY_NAME = "dolby";
    public final static String ONLINE_PAGE_NAME = "online_page";
    public final static String EXO_NONLIST_MODE = "nonlist_mode";
    public final static String EXO_REPEAT_MODE = "repeat_mode";
    public final static String EXO_MEDIA_CLOCK = "media_clock";
    public final static String VOLUME_SHAPE_NAME = "volume_shape";
    public final static String HDMI_LLM_NAME = "hdmi_low_latency_mode";
    public final static String EXO_PREFERNENCE_NAME = "exoPreferenceSet";

    public final static int NON_LIST_MODE_ON = 1;
    public final static int NON_LIST_MODE_OFF = 0;

    public final static int TYPE_MOVIE = 0;
    public final static int TYPE_EXO = 1;

    /**
     * A missing flag reads as false.
     */
    public static boolean getExoSharedPreferenceItemValue(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(EXO_PREFERNENCE_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(name, false);
    }

    public static void setExoSharedPreferenceItemValue(Context context, String name, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(EXO_PREFERNENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * A missing key reads as 0; the four-argument overload below lets the caller choose the
     * default.
     */
    public static int getSharedPreferenceItemValue(Context context, String sharedPreferencesName, String name) {
        SharedPreferences sp = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        return sp.getInt(name, 0);
    }

    public static void setSharedPreferenceItemValue(Context context, String sharedPreferencesName, String name, int value) {
        SharedPreferences sp = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(name, value);
        editor.commit();
        // The log line runs after commit() has written the value.
        MovieUtils.LOGI(TAG, "setSharedPreferenceItemValue, name:" + name + ",value:" + value);
    }

    public static int getSharedPreferenceItemValue(Context context, String sharedPreferencesName, String name, int defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        return sp.getInt(name, defaultValue);
    }
}
