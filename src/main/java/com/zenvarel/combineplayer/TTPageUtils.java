/*
 * Shows a teletext page-entry dialog and maps remote-control keys to teletext actions on a
 * SubtitleManager. One static page number, starting at 888, is shared by every dialog and key
 * handler and persists between dialogs until resetDefaultPageNumber runs. The dialog keeps pages
 * in 100 to 899; dealGoPage splits a page into a magazine digit and a BCD page byte, enables
 * display, calls ttGotoPage and raises mSubFlagTtxPage. The BACK key hides subtitles and clears
 * that flag, while channel and colour keys go through playerNotifyTeletextEvent.
 */
package com.zenvarel.combineplayer;

import static com.zenvarel.combineplayer.SystemSubtitleUtils.subtitleEnableDisplay;
import static com.zenvarel.combineplayer.SystemSubtitleUtils.subtitleHide;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.zenvarel.app.SubtitleManager;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MovieUtils;

public class TTPageUtils {
    private static String TAG = "TTPageHelper";

    private static int DEFAULT_TELETEXT_PAGE_NO = 888;

    /**
     * Shared by all dialogs, so a new dialog opens on the last page used rather than 888 unless
     * reset.
     */
    private static int pageNumber = DEFAULT_TELETEXT_PAGE_NO;

    public static boolean mSubFlagTtxPage = false; //flag if teletext page is shown

    /**
     * Listeners are wired before show(), and the returned dialog is already visible; it closes
     * through the caller or the cancel button.
     */
    public static AlertDialog showTTPageDialog(Context context, SubtitleManager mSubtitleManager) {
        AlertDialog dialog = null;
        View view = null;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.TransparentDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.ttpage_dialog, null, false);
        dialogBuilder.setView(view);
        dialog = dialogBuilder.create();

        ttPage_control(dialog, view, context, mSubtitleManager);
        EditText edit = view.findViewById(R.id.tt_page_no);
        dialog.show();

        return dialog;
    }

    /**
     * Sub-page arrows and the sub-page field are disabled and greyed for every dialog, since
     * ttPage_control calls this before wiring its listeners.
     */
    private static void disableTTPageOptions(View view) {
        ImageButton lastSubPage = view.findViewById(R.id.tt_last_sub_page);
        ImageButton nextSubPage = view.findViewById(R.id.tt_next_sub_page);
        EditText subPageNo = view.findViewById(R.id.tt_sub_page_no);

        lastSubPage.setEnabled(false);
        nextSubPage.setEnabled(false);
        subPageNo.setEnabled(false);
        lastSubPage.setImageResource(R.drawable.fondsetup_larrow_disable);
        nextSubPage.setImageResource(R.drawable.fondsetup_rarrow_disable);
        subPageNo.setTextColor(Color.LTGRAY);
    }

    private static void ttPage_control(AlertDialog dialog, View view, Context context, SubtitleManager mSubtitleManager) {
        MovieUtils.LOGI(TAG, "[ttPage_control]");
        Button goPage = view.findViewById(R.id.tt_button_ok);
        Button dismiss = view.findViewById(R.id.tt_button_canncel);
        Button goHome = view.findViewById(R.id.go_home);
        ImageButton lastPage = view.findViewById(R.id.tt_last_page);
        ImageButton nextPage = view.findViewById(R.id.tt_next_page);
        EditText edit = view.findViewById(R.id.tt_page_no);
        // The field starts from the shared page number, so it reflects navigation from an earlier
        // dialog.
        edit.setText("" + pageNumber);
        disableTTPageOptions(view);

        goPage.requestFocus();

        goPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    pageNumber = Integer.parseInt(edit.getText().toString());
                } catch (NumberFormatException e) {
                    // -1 lies outside 100 to 899, so empty or non-numeric input takes the same
                    // error path as an out-of-range number.
                    pageNumber = -1;
                }
                MovieUtils.LOGI(TAG, "[ttPage_control]pageNumber:" + pageNumber);

                if (pageNumber > 899 || pageNumber < 100) { // valid page number is (100 ~899)
                    Utils.showToastAtCenter(context, R.string.page_number_err, 0, 100);
                    // On error the page and the field both return to 888 and the manager is not
                    // called.
                    pageNumber = DEFAULT_TELETEXT_PAGE_NO;
                    edit.setText("" + pageNumber);
                } else {
                    dealGoPage(mSubtitleManager, pageNumber);
                    // The success toast appears only with a manager, matching dealGoPage, which
                    // does nothing when the manager is null.
                    if (mSubtitleManager != null) {
                        Utils.showToastAtCenter(context, R.string.page_set_succuess, 0, 100);
                    }
                }
            }
        });
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        goHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field and page become 100 whether or not a manager exists; the manager is
                // sent ttGoHome directly instead of going through ttGotoPage.
                edit.setText("100");
                if (mSubtitleManager != null) {
                    subtitleEnableDisplay(mSubtitleManager);
                    mSubtitleManager.ttGoHome();
                    mSubFlagTtxPage = true;
                }
                edit.setText("100");
                pageNumber = 100;
            }
        });
        lastPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping down wraps: at 100 or below the page becomes 899, e.g. 100 gives 899
                // and 101 gives 100.
                if (pageNumber <= 100 ) {
                    edit.setText("899");
                    pageNumber = 899;
                    dealGoPage(mSubtitleManager, pageNumber);
                } else if (pageNumber > 899 ) {
                    edit.setText("899");
                    pageNumber = 899;
                    dealGoPage(mSubtitleManager, pageNumber);
                } else {
                    pageNumber --;
                    edit.setText("" + pageNumber);
                    dealGoPage(mSubtitleManager, pageNumber);
                }

            }
        });
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MovieUtils.LOGI(TAG, "nextPage pageNo:" + pageNumber);
                // Stepping up wraps the other way: at 899 or above the page becomes 100, below 100
                // it is raised to 100, otherwise e.g. 123 gives 124.
                if (pageNumber >= 899 ) {
                    edit.setText("100");
                    pageNumber = 100;
                    dealGoPage(mSubtitleManager, pageNumber);
                } else if (pageNumber < 100 ) {
                    edit.setText("100");
                    pageNumber = 100;
                    dealGoPage(mSubtitleManager, pageNumber);
                } else {
                    pageNumber ++;
                    edit.setText("" + pageNumber);
                    dealGoPage(mSubtitleManager, pageNumber);
                }

            }
        });
    }

    private static void dealGoPage(SubtitleManager mSubtitleManager, int pageNumber) {
        if (mSubtitleManager != null) {
            subtitleEnableDisplay(mSubtitleManager);
            mSubtitleManager.ttGotoPage(getMagazine(pageNumber), getSubPageNum(pageNumber));
            // Raised only when a manager exists, so the BACK handling in dealTeletextKeyCode sees
            // that a page was shown.
            mSubFlagTtxPage = true;
        }
    }
    /**
     * The hundreds digit is the magazine with 8 mapped to 0, e.g. 888 gives 0 and 123 gives 1, so
     * pages 100 to 899 yield magazines 0 to 7.
     */
    private static int getMagazine(int pageNumber) {
        int tempMaga = pageNumber /100;
        if (tempMaga == 8) tempMaga = 0;
        return tempMaga;
    }
    // page digits are passed as BCD, e.g. 88 -> 0x88
    private static int getSubPageNum(int pageNumber) {
        // Keeps the last two decimal digits and packs each into a hex nibble, e.g. 123 gives 23,
        // then 2*16+3 = 35, which is 0x23.
        int tempPage = pageNumber %100;
        return tempPage/10*16 +tempPage%10;
    }

    public static void playerNotifyTeletextEvent(SubtitleManager mSubtitleManager, int event) {
        MovieUtils.LOGI(TAG, "playerNotifyTeletextEvent:" + event);
        if (mSubtitleManager == null) {
            MovieUtils.LOGI(TAG, "subtitlemanager is null, return");
            return;
        }
        // Events 0 to 3 pass straight through as the first ttControl argument with zero magazine
        // and page; 15 and 16 step one page forward or back; any other event is ignored.
        switch(event) {
            case 0: // quick navigate 1..4
            case 1:
            case 2:
            case 3:
                mSubtitleManager.ttControl(event, 0, 0);
                break;
            case 15: // next page
                mSubtitleManager.ttNextPage(1);
                break;
            case 16: // previous page
                mSubtitleManager.ttNextPage(-1);
                break;
            default:
                break;
        }
    }

    public static void dealTeletextKeyCode(SubtitleManager mSubtitleManager, int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.d(TAG, "dealTeletextKeyCode close teletext,mSubFlagTtxPage:" + mSubFlagTtxPage);
                // subtitleHide disables display and hides while tolerating a null manager; the
                // flag ends up false whether or not it was set.
                subtitleHide(mSubtitleManager);
                if (mSubFlagTtxPage)
                    mSubFlagTtxPage = false;
                break;

            case KeyEvent.KEYCODE_CHANNEL_UP:
                Log.d(TAG, "dealTeletextKeyCode next_page");
                // Channel and colour keys route through playerNotifyTeletextEvent, which logs and
                // returns when the manager is null.
                playerNotifyTeletextEvent(mSubtitleManager, 15);
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                Log.d(TAG, "dealTeletextKeyCode previous_page");
                playerNotifyTeletextEvent(mSubtitleManager, 16);
                break;
            case KeyEvent.KEYCODE_PROG_RED:
                Log.d(TAG, "dealTeletextKeyCode quick_navigate_1");
                playerNotifyTeletextEvent(mSubtitleManager, 0);
                break;
            case KeyEvent.KEYCODE_PROG_GREEN:
                Log.d(TAG, "dealTeletextKeyCode quick_navigate_2");
                playerNotifyTeletextEvent(mSubtitleManager, 1);
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                Log.d(TAG, "dealTeletextKeyCode quick_navigate_3");
                playerNotifyTeletextEvent(mSubtitleManager, 2);
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                Log.d(TAG, "dealTeletextKeyCode quick_navigate_4");
                playerNotifyTeletextEvent(mSubtitleManager, 3);
                break;

            default:
                break;

        }
    }
    /**
     * Restores 888 so the next dialog opens on the default page.
     */
    public static void resetDefaultPageNumber() {
        pageNumber = DEFAULT_TELETEXT_PAGE_NO;
    }
    /**
     * Covers exactly the seven keys that dealTeletextKeyCode acts on and returns false for every
     * other key.
     */
    public static boolean isTeletextNeedKeyCode(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_PROG_RED
            || keyCode == KeyEvent.KEYCODE_PROG_GREEN || keyCode == KeyEvent.KEYCODE_PROG_YELLOW
            || keyCode == KeyEvent.KEYCODE_PROG_BLUE || keyCode == KeyEvent.KEYCODE_CHANNEL_UP||
            keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            return true;
        }
        return false;
    }
}
