/*
 * Static helpers for a video player screen: dialogs that pick a test picture, show details of the
 * current file and seek to a typed time, plus toast shortcuts, a reflective system-property read
 * and a D-pad key test. The info and time dialogs follow the same order: inflate a layout into a
 * builder with the TransparentDialog style, fill its views, show it, then attach button listeners
 * that dismiss the returned dialog. Both dialogs format second counts through secToTime. The
 * message codes and delays are only declared here; no method in this class reads them.
 */
package com.zenvarel.combineplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MediaInfo;
import com.zenvarel.videoplayer.MyMediaPlayer;
import com.zenvarel.videoplayer.PlayList;
import com.google.android.exoplayer2.util.Log;

import java.lang.reflect.Method;

public class Utils {
    private final static String TAG = "Utils";
    public final static long MSG_SEND_DELAY = 0;
    public final static int SETTINGS_SUBTITLE_OFF = 100;
    public final static long MSG_SEND_DELAY_500MS = 500;

    /**
     * The message codes run from 0x00F1 to 0x00F9 with no repeats, so a switch over them stays
     * unambiguous; a new code should keep them distinct.
     */
    public final static int MSG_UPDATE_PROGRESS = 0x00F1;
    public final static int MSG_PLAY = 0x00F2;
    public final static int MSG_STOP = 0x00F3;
    public final static int MSG_RETRY_PLAY = 0x00F4;
    public final static int MSG_RETRY_END = 0x00F5;
    public final static int MSG_SUB_OPTION_UPDATE = 0x00F6;
    public final static int MSG_SEEK_BY_BAR = 0x00F7;
    public final static String DISPLAY_MODE_SYSFS = "/sys/class/display/mode";
    public final static int MATRIX525_WIDTH = 704;
    public final static int MATRIX525_HEIGHT = 480;
    public final static int MATRX625_WIDTH = 704;
    public final static int MATRX625_HEIGHT = 576;
    public final static int CCITTO33_WIDTH = 720;
    public final static int CCITTO33_HEIGHT = 576;
    public final static int MSG_UPDATE_DISPLAY_MODE = 0x00F8;
    public final static int MSG_SHOW_CERTIFICATION = 0x00F9;
    public final static int MSG_CONTINUE_SWITCH_DELAY = 250;

    /**
     * Labels for the picture dialog, in list order; label i is paired with resId[i] in the click
     * handler, so both arrays must keep the same order and length.
     */
    private static String[] mPicStrs = new String[]{"01_colorChecker_FHD_Rec709_Gamma2.2", "02_colorSquare_FHD_Rec709_Gamma2.2", "03_colorSquare_UHD_Rec709_Gamma2.2", "04_colorSquare_transparent"};
    private static boolean isShowSubtitle = true;

    /**
     * Shows a single-choice list with the first label preselected. Picking an entry closes the
     * dialog and puts the matching drawable into hdmiPicView, making it visible. Cancelling leaves
     * the view unchanged.
     */
    public static void showChoosePicDialogue(Context context, final ImageView hdmiPicView) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.alertdialog_title)
                .setSingleChoiceItems(mPicStrs, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "[showChooseDev]-onClick-");
                        dialog.dismiss();
                        // Indexed directly by the chosen position. A fifth label in mPicStrs would
                        // also need a drawable here and a case below, or the default branch would
                        // silently ignore it.
                        int resId[] = {R.drawable.hdmi_tx01, R.drawable.hdmi_tx02, R.drawable.hdmi_tx03, R.drawable.hdmi_tx04};
                        switch (which) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                hdmiPicView.setImageResource(resId[which]);
                                hdmiPicView.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                }).show();
    }

    /**
     * Fills five rows: name, type and size come from info for the PlayList's current entry, while
     * resolution and duration are read from info without an entry. Duration is taken as seconds
     * and formatted as HH:MM:SS. Returns the dialog already showing.
     */
    public static AlertDialog showInfoDialog(Context context, MediaInfo info) {
        final AlertDialog infodialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TransparentDialog);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.file_info, null, false);
        builder.setView(view);
        PlayList playList = PlayList.getinstance();
        ((TextView) view.findViewById(R.id.filename)).setText(context.getResources().getString(R.string.str_file_name) + "\t: " + info.getFileName(playList.getcur()));
        ((TextView) view.findViewById(R.id.filetype)).setText(context.getResources().getString(R.string.str_file_format) + "\t: " + info.getFileType(playList.getcur()));
        ((TextView) view.findViewById(R.id.filesize)).setText(context.getResources().getString(R.string.str_file_size) + "\t: " + info.getFileSize(playList.getcur()));
        ((TextView) view.findViewById(R.id.resolution)).setText(context.getResources().getString(R.string.str_file_resolution) + "\t: " + info.getResolution());
        ((TextView) view.findViewById(R.id.duration)).setText(context.getResources().getString(R.string.str_file_duration) + "\t: " + secToTime(info.getDuration()));
        // The dialog must be assigned before the anonymous OK listener below captures it, since
        // Java only lets a blank final local be captured once it is definitely assigned.
        infodialog = builder.show();
        Button ok = (Button) view.findViewById(R.id.info_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infodialog != null) {
                    infodialog.dismiss();
                }

            }
        });
        return infodialog;
    }

    /**
     * The header shows the total duration. On OK the three fields are read, with blank fields
     * counted as zero, clamped, and turned into a seek target in seconds. The result is compared
     * with the total: a target before the end seeks, one past the end shows a toast, and one
     * exactly at the end does neither. Every path that reaches the end of the OK handler closes
     * the dialog.
     */
    public static AlertDialog timeSetDialog(Context context, MediaInfo info, MyMediaPlayer mediaPlayer) {
        final AlertDialog timedialog;
        final int totaltime = info.getDuration();
        String setting_time_total = context.getText(R.string.setting_time_total) + " " + secToTime(totaltime);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TransparentDialog);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.time_set, null, false);
        builder.setView(view);
        ((TextView) view.findViewById(R.id.duration)).setText(setting_time_total);
        Button ok = (Button) view.findViewById(R.id.ok);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        // Shown before the listeners are set so that timedialog is assigned when the listeners
        // capture it.
        timedialog = builder.show();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are looked up at click time, so the values used are whatever is typed
                // when OK is pressed.
                EditText mhour = (EditText) view.findViewById(R.id.hourinput);
                EditText mminute = (EditText) view.findViewById(R.id.minuteinput);
                EditText msecond = (EditText) view.findViewById(R.id.secondinput);
                String s_mhour, s_mminute, s_msecond;
                int i_mhour, i_mminute, i_msecond;
                s_mhour = mhour.getText().toString();
                s_mminute = mminute.getText().toString();
                s_msecond = msecond.getText().toString();
                android.util.Log.d(TAG, "hour:" + s_mhour + " minute:" + s_mminute + " second:" + s_msecond);
                if (!s_mhour.equals("")) {
                    i_mhour = Integer.parseInt(s_mhour);

                } else {
                    i_mhour = 0;
                }

                if (!s_mminute.equals("")) {
                    i_mminute = Integer.parseInt(s_mminute);
                } else {
                    i_mminute = 0;
                }

                if (!s_msecond.equals("")) {
                    i_msecond = Integer.parseInt(s_msecond);
                } else {
                    i_msecond = 0;
                }

                // Hours are capped at 24, and minutes and seconds at 60 rather than 59. For
                // example, 1 h 75 min 10 s becomes 1, 60, 10.
                if (i_mhour > 24) {
                    i_mhour = 24;
                }
                if (i_mminute > 60) {
                    i_mminute = 60;
                }
                if (i_msecond > 60) {
                    i_msecond = 60;
                }

                android.util.Log.d(TAG, "hour:" + i_mhour + " minute:" + i_mminute + " second:" + i_msecond);
                android.util.Log.d(TAG, "total time is:" + totaltime);
                // Continuing the example above, 1*3600 + 60*60 + 10 = 7210 seconds.
                int skiptime = i_mhour * 60 * 60 + i_mminute * 60 + i_msecond;
                android.util.Log.d(TAG, "skip time is:" + skiptime);
                // Both values are in whole seconds, so the comparison happens before the
                // conversion to milliseconds below.
                if (skiptime < totaltime) {
                    try {
                        // Converts seconds to milliseconds for the player, so 7210 s becomes
                        // 7210000. Any exception is only logged, and the dialog still closes.
                        mediaPlayer.seekTo(skiptime * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        android.util.Log.d(TAG, "exception");
                    }
                    android.util.Log.d(TAG, "OK-");
                } else if (skiptime > totaltime) {
                    // Shown near the top of the screen, 20 pixels down, so it does not hide the
                    // playback controls area at the bottom.
                    Toast toast = Toast.makeText(context, R.string.setting_time_toast, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 20);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                }
                if (timedialog != null) {
                    timedialog.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timedialog != null) {
                    timedialog.dismiss();
                }

            }
        });
        return timedialog;
    }

    /**
     * Formats a second count as HH:MM:SS. Zero or negative values give "00:00:00", values under an
     * hour get a "00" hour field, and 100 hours or more (360000 s and up) are capped to
     * "99:59:59". For example, 3725 gives minute 62, then hour 1 and minute 2, with second 5,
     * producing "01:02:05".
     */
    private static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;

        if (time <= 0) {
            return "00:00:00";
        } else {
            minute = time / 60;
            if (minute < 60) {
                second = time % 60;
                timeStr = "00:" + unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;
                if (hour > 99) {
                    return "99:59:59";
                }
                minute = minute % 60;
                second = time % 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }

    /**
     * Pads 0 to 9 with a leading zero. Other values, including negatives and numbers of three
     * digits, are printed as they are.
     */
    private static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    /**
     * Uses the application context, so the toast does not hold on to an activity. It is created
     * with LENGTH_SHORT, but setDuration then makes it long.
     */
    public static void showToastAtBottom(Context context, int resId) {
        Toast toast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Same as the resource version above, but takes text that is already resolved.
     */
    public static void showToastAtBottom(Context context, String message) {
        Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Resolves the string first and keeps the default toast position.
     */
    public static void showToast(Context context, int msg) {
        Toast.makeText(context.getApplicationContext(),
                context.getString(msg), Toast.LENGTH_LONG).show();
    }

    /**
     * Like showToastAtBottom, but centred and shifted by the given pixel offsets.
     */
    public static void showToastAtCenter(Context context, int resId, int xOffset, int yOffset) {
        Toast toast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, xOffset, yOffset);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }


    /**
     * Calls android.os.SystemProperties.get(String) through reflection. Because that method is
     * static, the object passed to invoke is ignored. Any failure, such as a missing class or
     * method or a denied call, is logged, and the method returns null.
     */
    public static String getSystemProperty(String key) {
        String value = null;
        try {
            Class<?> klass = Class.forName("android.os.SystemProperties");
            Method getMethod = klass.getMethod("get", String.class);
            value = (String) getMethod.invoke(klass, key);
        } catch (Exception ce) {
            Log.e(TAG, "Failed to read system property " + key, ce);
        }
        return value;
    }

    /**
     * Returns true for the four directions, the four diagonals and the centre key, and false for
     * every other key code.
     */
    public static boolean isDpadKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            default:
                break;
        }
        return false;
    }

}
