/*
 * Applies subtitle settings and lifecycle calls to a SubtitleManager through static helpers, most
 * of which return early or do nothing when the manager is null. It keeps process-wide static state
 * for the chosen subtitle id, the track last opened and an enabled flag. The
 * "vendor.sys.timedtext.disable" system property is read on each call to decide whether the
 * manager or the TextView path handles text. A typical sequence is set media player, set source,
 * start, then show or hide; stop or release resets the stored ids to 0. Display settings come from
 * SubtitleUtil's current subtitle set and go either to the manager or to a TextView.
 */
package com.zenvarel.combineplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zenvarel.app.MediaPlayerExt;
import com.zenvarel.app.SubtitleManager;
import com.zenvarel.app.SystemControlManager;
import com.zenvarel.videoplayer.MovieUtils;

public class SystemSubtitleUtils {

    private static String TAG = "SystemSubtitleUtils";

    /**
     * Id chosen in settings; setSubtitleCurrentId keeps isSubtitleEnabled in step with it.
     */
    private static int mSubTitleId = 0;
    /**
     * Track index last opened through changeTrackId, used to skip reopening the same track; it is
     * 0 after stop or release.
     */
    private static int mbacTrackId = 0;
    private static boolean isShowImgSubtitle = false;
    private static boolean isSubtitleEnabled = true;

    /**
     * Yields 0 when the manager is null, the same value a manager with no subtitles would report.
     */
    public static int getSubtitleTotal(SubtitleManager mSubtitleManger) {
        int retval = 0;

        if (mSubtitleManger != null) {
            retval = mSubtitleManger.total();
            MovieUtils.LOGI(TAG, "total:" + retval);
        } else {
            MovieUtils.LOGI(TAG, "mSubtitleManger is null");
        }

        return retval;
    }
    public static int getSubtitleCurrentId() {
        return mSubTitleId;
    }

    public static void setSubtitleCurrentId(int id) {
        mSubTitleId = id;
        // The comparison with the off constant is the only input to the flag here;
        // setSubtitleEnableState can later change the flag without touching the id.
        if (mSubTitleId == Utils.SETTINGS_SUBTITLE_OFF) { //disable
            isSubtitleEnabled = false;
        } else {
            isSubtitleEnabled = true;
        }
    }

    public static void setBacTrackId(int id) {
        mbacTrackId = id;
    }

    public static void changeTrackId(SubtitleManager mSubtitleManger, int newTrackId) {
        Log.i(TAG, "changeTrackId:" + newTrackId + ",bac track id:" + mbacTrackId);
        // Requesting the stored track again is a no-op, so repeated selections do not reopen it.
        if (mbacTrackId == newTrackId) {
            MovieUtils.LOGI(TAG, "same with the current track id, do nothing");
            return ;
        }
        // The manager opens tracks only when the property reports timed text as disabled;
        // otherwise nothing changes and only an error is logged.
        if (isTimedTextDisable()) {
            if (mSubtitleManger != null) {
                mSubtitleManger.openIdx(newTrackId);
                // The id is recorded only after a non-null manager opened it, so a call with a
                // null manager keeps the old id and a later call tries again.
                mbacTrackId = newTrackId;
            }
        } else {
            Log.e(TAG, "change text track id, should use  MediaPlayer's api, not subtitleManager, please check");
        }
    }

    public static void setSubtitleEnableState(boolean enabled) {
        Log.i(TAG, "set subtitle enable state:" + enabled);
        isSubtitleEnabled = enabled;
    }

    public static boolean getSubtitleEnableState() {
        return isSubtitleEnabled;
    }
    public static boolean isTextTypeSubtitle(SubtitleManager mSubtitleManger) {
        if (isTimedTextDisable() && mSubtitleManger != null && mSubtitleManger.getDisplayType() == 1) //text
            return true;
        else
            return false;
    }

    /**
     * The property defaults to true when unset, so the SubtitleManager path is taken by default.
     */
    public static boolean isTimedTextDisable() {
        return SystemControlManager.getInstance().getPropertyBoolean("vendor.sys.timedtext.disable", true);
    }

    public boolean getImgSubtitleRatioEnable() {
        return SystemControlManager.getInstance().getPropertyBoolean("vendor.sys.imgsubratio.enable", true);
    }
    public static void subtitleSetMediaPlayer(SubtitleManager mSubtitleManger, MediaPlayerExt mediaPlayerExt) {
        if (mSubtitleManger == null) return;
        mSubtitleManger.setMediaPlayer(mediaPlayerExt);
    }

    public static void subtitleStart(SubtitleManager mSubtitleManger) {
        if (mSubtitleManger == null) return;
        // A value of exactly 1 skips start() while startSubtitle() still runs; any other value,
        // including the default 0, calls both in that order.
        int forIptv =  SystemControlManager.getInstance().getPropertyInt("vendor.media.ammediaplayer.enable", 0);
        MovieUtils.LOGI(TAG, "is uni media for iptv:" + forIptv);
        if (forIptv != 1) mSubtitleManger.start();
        mSubtitleManger.startSubtitle();
    }

    public static void subtitleStop(SubtitleManager mSubtitleManger) {
        if (mSubtitleManger == null) return;
        mSubtitleManger.stopSubtitle();
        mSubtitleManger.close();
        // Resetting to 0 also recomputes isSubtitleEnabled by comparing 0 with the off constant.
        setSubtitleCurrentId(0);
        setBacTrackId(0);
    }

    public static void subtitleRelease(SubtitleManager mSubtitleManger) {
        if (mSubtitleManger == null) return;
        try {
            mSubtitleManger.destroy();
        } catch (NoSuchMethodError e) { // some SubtitleManager versions only have destory()
            Log.i(TAG, "may not find function, try another, e:" + e.toString());
            mSubtitleManger.destory();
        }
        // release() runs after whichever destroy variant succeeded.
        mSubtitleManger.release();
        setSubtitleCurrentId(0);
        setBacTrackId(0);
    }

    public static void subtitleSetSource(SubtitleManager mSubtitleManger, String filePath) {
        if (mSubtitleManger == null) return;
        mSubtitleManger.setSource(filePath);
    }

    public static void subtitleResetTrackIdx(SubtitleManager mSubtitleManger) {
        if (mSubtitleManger == null) return;
        mSubtitleManger.resetTrackIdx();
    }

    public static void subtitleStoreTrackIdx(SubtitleManager mSubtitleManger, int savedTrackIdx) {
        if (mSubtitleManger == null) return;
        mSubtitleManger.storeTrackIdx(savedTrackIdx);
    }

    public static void subtitleResetForSeek(SubtitleManager mSubtitleManger) {
        if (mSubtitleManger == null) return;
        mSubtitleManger.resetForSeek();
    }

    /**
     * Unlike subtitleHide2, this also disables display, so subtitleShow or subtitleEnableDisplay
     * is needed before text appears again.
     */
    public static void subtitleHide(SubtitleManager mSubtitleManger) {
        if (mSubtitleManger != null) {
            mSubtitleManger.disableDisplay();
            mSubtitleManger.hide();
        }
    }

    public static void subtitleHide2(SubtitleManager mSubtitleManger) {
        if (mSubtitleManger != null) {
            mSubtitleManger.hide();
        }
    }

    public static void subtitleDisableDisplay(SubtitleManager mSubtitleManger) {
        if (mSubtitleManger != null) {
            mSubtitleManger.disableDisplay();
        }
    }

    public static void subtitleEnableDisplay(SubtitleManager mSubtitleManger) {
        if (mSubtitleManger != null) {
            mSubtitleManger.enableDisplay();
        }
    }

    /**
     * Enables display before drawing, which undoes the disable done by subtitleHide.
     */
    public static void subtitleShow(SubtitleManager mSubtitleManger) {
        if (mSubtitleManger != null) {
            mSubtitleManger.enableDisplay();
            mSubtitleManger.display();
        }
    }

    public static void ttControl(SubtitleManager mSubtitleManger, int magazine, int page) {
        if (mSubtitleManger == null) return;

        MovieUtils.LOGI(TAG, "ttControl,magazine:" + magazine + ",page:" + page);
        // Magazine must be 0 to 7 and page 0 to 0x99, the largest two-digit BCD value;
        // out-of-range values are logged and dropped.
        if (magazine >= 0 && magazine < 8 && page >= 0 && page <= 0x99)
            mSubtitleManger.ttControl(31, magazine, page);
        else
            MovieUtils.LOGI(TAG, "error, magazine or page not in range, do nothing");
    }

    public static void setSubtitleView(Context context, SubtitleManager mSubtitleManger, TextView textSubtitle, int viewHeight, int subMarginBottom) {
        MovieUtils.LOGI(TAG, "[setSubtitleView]");
        if (mSubtitleManger == null) return ;
        SubtitleUtil mSubtitleUtil = SubtitleUtil.getInstance(context);
        SubtitleUtil.SubtitleSet subtitleSet = mSubtitleUtil.getCurrentSubtitleSet();
        // With timed text disabled, or with no TextView to style, settings go to the manager;
        // otherwise only the TextView is styled and the manager is left as it was.
        if (isTimedTextDisable() || textSubtitle == null) {
            if (mSubtitleManger != null) {
                MovieUtils.LOGI(TAG, "set Subtitle setting to subtitleManager, win h:" + viewHeight + ",margin y:" + subMarginBottom);
                mSubtitleManger.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                mSubtitleManger.setTextColor(mSubtitleUtil.getColorValue(subtitleSet.color));
                mSubtitleManger.setTextSize(subtitleSet.font);
                mSubtitleManger.setTextStyle(Typeface.BOLD);
                // Clamping keeps the added margin at least 1 even when a zero or negative margin
                // is passed.
                if (subMarginBottom <= 0)
                    subMarginBottom = 1;
                // positionV counts twentieths of the window height, e.g. height 1080, positionV 2
                // and margin 0 clamped to 1 give 1080*2/20+1 = 109.
                int textSubtitleY = viewHeight * subtitleSet.positionV / 20 + subMarginBottom;
                mSubtitleManger.setPosHeight(textSubtitleY);
                MovieUtils.LOGI(TAG, "text subtitle y position:" + textSubtitleY);
            }
        } else {
            subtitleSetTextView(textSubtitle, subtitleSet, viewHeight);
        }
    }

    private static void subtitleSetTextView(TextView subtitleView, SubtitleUtil.SubtitleSet subtitleSet, int viewHeight) {
        // Styling is skipped while an image subtitle is flagged as shown or the view is not
        // visible, so such a view keeps its old style until a later call.
        if (!isShowImgSubtitle && subtitleView != null && subtitleView.getVisibility() == View.VISIBLE) {
            subtitleView.setTextSize(subtitleSet.font);
            subtitleView.setTextColor(SubtitleUtil.getInstance(subtitleView.getContext()).getColorValue(subtitleSet.color));
            subtitleView.setTypeface(null, Typeface.BOLD);
            // Only the bottom padding changes: positionV fifteenths of three fifths of the height,
            // e.g. 1080 and 2 give 1080*3/5 = 648, then 2*648/15 = 86 after integer division.
            subtitleView.setPadding(subtitleView.getPaddingLeft(), subtitleView.getPaddingTop(),
                subtitleView.getPaddingRight(), subtitleSet.positionV * (viewHeight * 3 / 5) / 15);
        }
    }

}
