/*
 * Remembers playback positions for up to ten files in a private SharedPreferences store and offers
 * to resume from them. Entries live in numbered slots, keys filenameN and filetimeN for N from 0
 * to 9, filled from slot 0 upward. showConfirmDialog() looks up the saved position and, if it is
 * positive, shows a resume prompt. The prompt's cancel label counts down once a second through
 * ResumeCountdown() and handler. The user's choice ends up in bmPos, and storeBookmarkWhenStop()
 * writes the position back.
 */
package com.zenvarel.combineplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.zenvarel.exoplayer2.demo.R;

import java.util.Timer;
import java.util.TimerTask;

import static com.zenvarel.videoplayer.MovieUtils.LOGI;

public class Bookmark {
    private static final int BOOKMARK_NUM_MAX = 10;
    private static final int MSG_COUNT_DOWN = 225;

    private Context mContext = null;
    private SharedPreferences sp = null;
    private String TAG = "Bookmark";

    private AlertDialog confirm_dialog = null;
    private int bmPos = 0;
    /**
     * Seconds the cancel label counts down from. With 8, the last label tick shows "( 0 )" at
     * about 8 s, and the next tick dismisses the prompt at about 9 s.
     */
    private int resumeSecondMax = 8;
    private int resumeSecond = resumeSecondMax;
    private boolean exitAbort = false;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs Bookmark. That thread must have a Looper and should be the one owning the dialog,
     * because each tick touches the dialog's views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COUNT_DOWN: {
                    if (confirm_dialog == null) {
                        LOGI(TAG, "confirm dialog is null");
                        break;
                    }
                    // A tick that finds the dialog hidden does nothing and schedules no further
                    // tick, which ends the countdown.
                    if (confirm_dialog.isShowing()) {
                        if (resumeSecond > 0) {
                            resumeSecond--;
                            String cancel = mContext.getResources().getString(R.string.str_cancel);
                            confirm_dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(cancel + " ( " + resumeSecond + " )");

                            ResumeCountdown();
                        } else {
                            // A timeout counts as declining: bmPos is cleared before dismiss, so a
                            // dismiss listener reads 0.
                            bmPos = 0;
                            confirm_dialog.dismiss();
                            LOGI(TAG, "dismiss resume dialog");
                            resumeSecond = resumeSecondMax;
                        }
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };
    private Timer resumeTimer = null;

    public Bookmark(Context context) {
        mContext = context;
        sp = context.getSharedPreferences("bookmarkSp", Context.MODE_PRIVATE);
    }

    private String getSpStr(String key) {
        if (sp != null) {
            return sp.getString(key, "");
        }

        return null;
    }

    private int getSpInt(String key) {
        if (sp != null) {
            return sp.getInt(key, 0);
        }

        return -1;
    }

    private void putSpStr(String key, String value) {
        if (sp != null) {
            sp.edit().putString(key, value).commit();
        }
    }

    private void putSpInt(String key, int value) {
        if (sp != null) {
            sp.edit().putInt(key, value).commit();
        }
    }

    /**
     * Returns the position from the first slot whose name matches, or 0 when no slot matches.
     */
    public int get(String filename) {
        for (int i = 0; i < BOOKMARK_NUM_MAX; i++) {
            if (filename.equals(getSpStr("filename" + i))) {
                return getSpInt("filetime" + i);
            }
        }

        return 0;
    }

    public int set(String filename, int bookmark) {
        LOGI(TAG, "set bookmark,filename:" + filename + ",position:" + bookmark);
        int i = 0;
        // Stops at the first empty slot or at the slot already holding this file. Slots are never
        // emptied here, so an empty slot marks the end of the used range. Updating a file keeps
        // its slot, so "oldest" below means first stored.
        for (i = 0; i < BOOKMARK_NUM_MAX; i++) {
            String sp_ret = getSpStr("filename" + i);
            if (sp_ret == null || sp_ret.length() == 0) {
                break;
            }

            if (sp_ret.equals(filename)) {
                break;
            }
        }

        if (i < BOOKMARK_NUM_MAX) {
            putSpStr("filename" + i, filename);
            putSpInt("filetime" + i, bookmark);
        } else {
            // No free slot: drop the oldest entry and append the new one at the end
            for (i = 0; i < (BOOKMARK_NUM_MAX - 1); i++) {
                putSpStr("filename" + i, getSpStr("filename" + (i + 1)));
                putSpInt("filetime" + i, getSpInt("filetime" + (i + 1)));
            }

            putSpStr("filename" + (BOOKMARK_NUM_MAX - 1), filename);
            putSpInt("filetime" + (BOOKMARK_NUM_MAX - 1), bookmark);
        }

        return 0;
    }

    public int getBmPos() {
        return bmPos;
    }

    /**
     * If the prompt is still open, no choice was made, so it is closed and 0 is saved. That makes
     * the next showConfirmDialog() for this path return false.
     */
    public void storeBookmarkWhenStop(String path, int mCur) {
        LOGI(TAG, "storeBookmarkWhenStop");
        if (confirm_dialog != null && confirm_dialog.isShowing()) {
            bmPos = 0;
            confirm_dialog.dismiss();
            resumeSecond = resumeSecondMax;
            set(path, 0);
        } else {
            set(path, mCur);
        }
    }

    public AlertDialog getConfirmDialog() {
        return confirm_dialog;
    }

    /**
     * Returns true only when a prompt was shown, that is when the stored position is above 0.
     * bmPos starts at 0, so a false result, a cancel or a timeout all leave playback at the start.
     */
    public boolean showConfirmDialog(String path, Context context,
                                     DialogInterface.OnDismissListener dismissListener) {
        bmPos = 0;
        final int pos = get(path);
        // A prompt still open from an earlier call is closed and its timer stopped before a new
        // prompt replaces it.
        if (confirm_dialog != null && confirm_dialog.isShowing()) {
            LOGI(TAG, "resume confirm dialog is showing, dismiss it");
            confirm_dialog.dismiss();
            confirm_dialog = null;
            if (resumeTimer != null)
                resumeTimer.cancel();
        }
        if (pos > 0) {
            LOGI(TAG, "create resume dialog");
            resumeSecond = resumeSecondMax;
            confirm_dialog = new AlertDialog.Builder(context).setTitle(R.string.setting_resume)
                    .setMessage(R.string.str_resume_play)
                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button's click listener runs before the dialog dismisses, so the
                            // dismiss listener passed in already sees the chosen position.
                            bmPos = pos;
                            resumeSecond = resumeSecondMax;
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.str_cancel)
                            + " ( " + resumeSecond + " )", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bmPos = 0;
                            resumeSecond = resumeSecondMax;
                        }
                    }).show();
            confirm_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            confirm_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
            confirm_dialog.setOnDismissListener(dismissListener);

            ResumeCountdown();
            return true;
        }
        return false;
    }

    /**
     * Schedules a single tick 1000 ms ahead on a new Timer. The handler does the UI work on its
     * own thread. The earlier Timer and any tick still queued are cancelled first, so only one
     * countdown runs and resumeTimer references the only live Timer.
     */
    protected void ResumeCountdown() {
        if (resumeTimer != null)
            resumeTimer.cancel();
        handler.removeMessages(MSG_COUNT_DOWN);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = MSG_COUNT_DOWN;
                handler.sendMessage(msg);
            }
        };
        resumeTimer = new Timer();
        resumeTimer.schedule(task, 1000);
    }
}
