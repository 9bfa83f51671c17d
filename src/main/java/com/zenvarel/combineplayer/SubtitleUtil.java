/*
 * Keeps the subtitle style (background color, text color, font size and vertical position) in one
 * process-wide instance backed by the "subtitleSet" SharedPreferences file. getCurrentSubtitleSet
 * reloads the four stored ints into a single shared SubtitleSet on every call.
 * showSubtitleSettingDialog lets the user step each value with left and right buttons, editing
 * that same object in place. OK writes the object back through restoreSubtitleSetting and then
 * notifies the caller's listener, while Cancel only closes the dialog. The color fields are
 * indices into a six-entry list, which getColorValue turns into Color ints; two further methods
 * enable or gray out the subtitle button in a control panel.
 */
package com.zenvarel.combineplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvarel.exoplayer2.demo.R;
import com.google.android.exoplayer2.util.Log;

public class SubtitleUtil {
    private String TAG = "SubtitleUtil";
    /**
     * Name of the preferences file. The four names below are the int keys stored in it.
     */
    private String subtitlePreferName = "subtitleSet";
    private String bgColorName = "bgColorValue";
    private String colorName = "colorValue";
    private String fontName = "fontValue";
    private String positionName = "positionValue";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SubtitleUtil sSubtitleUtilInstance = null;
    private Context mContext = null;
    /**
     * The one SubtitleSet handed to every caller. It is created once and then refilled from
     * preferences.
     */
    private SubtitleUtil.SubtitleSet currentSubtitleSet = null;
    /**
     * Index order 0 to 5 must match the label order of colorArray in the dialog, so an index shows
     * the name of the color it renders.
     */
    private final int[] colorArrayInt = { Color.WHITE, Color.BLACK, Color.YELLOW, Color.BLUE,
            Color.GREEN, Color.TRANSPARENT };

    /**
     * Reassigned on each initSubtitleSet and restoreSubtitleSetting call, so it always refers to
     * the "subtitleSet" file.
     */
    public SharedPreferences subtitlePreference;

    private SubtitleUtil(Context context) {
        mContext = context;
        initSubtitleSet();
    }

    /**
     * Only the first call's context is kept. Later calls return the existing instance and ignore
     * their argument.
     */
    public static SubtitleUtil getInstance(Context context) {
        if (sSubtitleUtilInstance == null) {
            sSubtitleUtilInstance = new SubtitleUtil(context);
        }
        return sSubtitleUtilInstance;
    }

    /**
     * Reuses the existing object, so references returned earlier see the reloaded values, and any
     * unsaved edits on that object are overwritten.
     */
    private void initSubtitleSet() {
        if (currentSubtitleSet == null) {
            currentSubtitleSet = new SubtitleUtil.SubtitleSet();
        }
        subtitlePreference = mContext.getSharedPreferences(subtitlePreferName, Activity.MODE_PRIVATE);
        currentSubtitleSet.bgColor = subtitlePreference.getInt(bgColorName, 1);  //default value black
        currentSubtitleSet.color = subtitlePreference.getInt(colorName, 0);      //default value white
        currentSubtitleSet.font = subtitlePreference.getInt(fontName, 20);       //default value 20
        // Position defaults to step 0, the low end of the 0 to 15 range the dialog cycles through.
        currentSubtitleSet.positionV = subtitlePreference.getInt(positionName, 0);
    }

    /**
     * Copies the values into the shared object, then persists all four keys with commit(), which
     * writes synchronously before returning. When the dialog's OK button passes the shared object
     * itself, the copy changes nothing and only the write matters.
     */
    public void restoreSubtitleSetting(SubtitleUtil.SubtitleSet subtitleSet) {
        setCurrentSubtitleSetValue(subtitleSet);
        subtitlePreference = mContext.getSharedPreferences(subtitlePreferName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = subtitlePreference.edit();
        editor.putInt(bgColorName, subtitleSet.bgColor);
        editor.putInt(colorName, subtitleSet.color);
        editor.putInt(fontName, subtitleSet.font);
        editor.putInt(positionName, subtitleSet.positionV);
        editor.commit();
    }

    private void setCurrentSubtitleSetValue(SubtitleUtil.SubtitleSet subtitleSet) {
        currentSubtitleSet.color = subtitleSet.color;
        currentSubtitleSet.bgColor = subtitleSet.bgColor;
        currentSubtitleSet.font = subtitleSet.font;
        currentSubtitleSet.positionV = subtitleSet.positionV;
    }

    /**
     * Index 0 maps to Color.WHITE and 5 to Color.TRANSPARENT. Any other index is logged and
     * returns 0, which is the same int as Color.TRANSPARENT.
     */
    public int getColorValue(int index) {
        int value = 0;
        if (index >=0 && index <= 5) {
            value = colorArrayInt[index];
        } else {
            Log.d(TAG, "index err, not in limit, return default value 0");
        }
        return value;
    }

    /**
     * Looks up the button and its label inside the given layout. Enabling pairs with a white
     * label; the disable method below mirrors this with gray.
     */
    public void setSubtitleButtonEnable(TableLayout mControlPanelLayout) {
        ImageButton subtitleButton = (ImageButton) mControlPanelLayout.findViewById(R.id.subtitle_setting_button);
        subtitleButton.setEnabled(true);
        TextView subtitleTextView = (TextView) mControlPanelLayout.findViewById(R.id.subtitle_text);
        subtitleTextView.setTextColor(mContext.getColor(R.color.white));
    }

    public void setSubtitleButtonDisable(TableLayout mControlPanelLayout) {
        ImageButton subtitleButton = (ImageButton) mControlPanelLayout.findViewById(R.id.subtitle_setting_button);
        subtitleButton.setEnabled(false);
        TextView subtitleTextView = (TextView) mControlPanelLayout.findViewById(R.id.subtitle_text);
        subtitleTextView.setTextColor(mContext.getColor(R.color.gray));
    }

    /**
     * An inner class, so each instance needs an enclosing SubtitleUtil. bgColor and color are
     * indices 0 to 5 into the color lists, font is a size stepped between 12 and 30, and positionV
     * is a step from 0 to 15.
     */
    public class SubtitleSet {
        public int bgColor;
        public int color;
        public int font;
        public int positionV;
    }

    /**
     * Reloads from preferences on every call. Edits left on the object by a cancelled dialog are
     * discarded here, and every caller gets the same object.
     */
    public SubtitleUtil.SubtitleSet getCurrentSubtitleSet() {
        initSubtitleSet();
        return currentSubtitleSet;
    }

    public AlertDialog showSubtitleSettingDialog(Context context, OnSubtitleSettingsOkButtonClickListener okButtonClickListener) {
        return showSubtitleSettingDialog(context, okButtonClickListener, false);
    }
    /**
     * The dialog is created first, all listeners are attached, and it is shown only at the end.
     */
    public AlertDialog showSubtitleSettingDialog(Context context, OnSubtitleSettingsOkButtonClickListener okButtonClickListener, boolean isHiddenBgColor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TransparentDialog);
        View scrollViewData = LayoutInflater.from(context).inflate(R.layout.subtitle_setting_dialog, null, false);
        builder.setView(scrollViewData);
        AlertDialog mSubtitleDialog = builder.create();
        Button buttonOk = (Button) scrollViewData.findViewById(R.id.button_ok);
        Button buttonCancel = (Button) scrollViewData.findViewById(R.id.button_canncel);
        ImageButton bgColorLeftImgBtn = (ImageButton) scrollViewData.findViewById(R.id.bgcolor_l);
        ImageButton bgColorRightImgBtn = (ImageButton) scrollViewData.findViewById(R.id.bgcolor_r);
        ImageButton fontLeftImgBtn = (ImageButton) scrollViewData.findViewById(R.id.font_l);
        ImageButton fontRightImgBtn = (ImageButton) scrollViewData.findViewById(R.id.font_r);
        ImageButton colorLeftImgBtn = (ImageButton) scrollViewData.findViewById(R.id.color_l);
        ImageButton colorRightImgBtn = (ImageButton) scrollViewData.findViewById(R.id.color_r);
        ImageButton positionVLeftImgBtn = (ImageButton) scrollViewData.findViewById(R.id.position_v_l);
        ImageButton positionVRightImgBtn = (ImageButton) scrollViewData.findViewById(R.id.position_v_r);
        TextView subtitleFontTextView = (TextView) scrollViewData.findViewById(R.id.sub_font111);
        TextView subtitleColorTextView = (TextView) scrollViewData.findViewById(R.id.sub_color111);
        TextView subtitleBgColorTextView = (TextView) scrollViewData.findViewById(R.id.sub_bgcolor_show);
        TextView subtitlePositionVTextView = (TextView) scrollViewData.findViewById(R.id.sub_position_v111);
        LinearLayout bgColorLayout = (LinearLayout) scrollViewData.findViewById(R.id.sub_bg_color);
        // Hiding the row only removes its controls. OK still saves bgColor with its loaded value.
        if (isHiddenBgColor) {
            bgColorLayout.setVisibility(View.GONE);
        }
        // The dialog edits this shared object directly. Cancel leaves those edits in memory until
        // the next getCurrentSubtitleSet call reloads the stored values.
        final SubtitleUtil.SubtitleSet subtitleSet = getCurrentSubtitleSet();

        final String[] colorArray = new String[] {
                context.getResources().getString(R.string.color_white),
                context.getResources().getString(R.string.color_black),
                context.getResources().getString(R.string.color_yellow),
                context.getResources().getString(R.string.color_blue),
                context.getResources().getString(R.string.color_green),
                context.getResources().getString(R.string.color_transact)
        };
        subtitleFontTextView.setText(String.valueOf(subtitleSet.font));
        // A stored index outside 0 to 5 would throw ArrayIndexOutOfBoundsException here when the
        // dialog opens.
        subtitleBgColorTextView.setText(colorArray[subtitleSet.bgColor]);
        subtitleColorTextView.setText(colorArray[subtitleSet.color]);
        subtitlePositionVTextView.setText(String.valueOf(subtitleSet.positionV));

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving happens before the listener runs, so a listener that calls
                // getCurrentSubtitleSet, which reloads from preferences, sees the new values.
                restoreSubtitleSetting(subtitleSet);
                okButtonClickListener.OnSubtitleSettingsOkButtonClick();
                if (mSubtitleDialog != null) {
                    mSubtitleDialog.dismiss();
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSubtitleDialog != null) {
                    mSubtitleDialog.dismiss();
                }
            }
        });

        fontLeftImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Font steps by 2 between 12 and 30 and wraps around: 20 becomes 18, and 12
                // becomes 30.
                if (subtitleSet.font > 12) {
                    subtitleSet.font = subtitleSet.font - 2;
                } else {
                    subtitleSet.font = 30;
                }
                subtitleFontTextView.setText(String.valueOf(subtitleSet.font));
            }
        });

        fontRightImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping up wraps the other way: 28 becomes 30, then 30 becomes 12.
                if (subtitleSet.font < 30) {
                    subtitleSet.font = subtitleSet.font + 2;
                } else {
                    subtitleSet.font = 12;
                }
                subtitleFontTextView.setText(String.valueOf(subtitleSet.font));
            }
        });

        bgColorLeftImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Background index wraps within 0 to 5: 0 becomes 5, and 3 becomes 2.
                if (subtitleSet.bgColor <= 0) {
                    subtitleSet.bgColor = 5;
                } else {
                    subtitleSet.bgColor = subtitleSet.bgColor - 1;
                }
                subtitleBgColorTextView.setText(colorArray[subtitleSet.bgColor]);
            }
        });

        bgColorRightImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going right, 5 wraps to 0, keeping the index valid for colorArray.
                if (subtitleSet.bgColor >= 5) {
                    subtitleSet.bgColor = 0;
                } else {
                    subtitleSet.bgColor = subtitleSet.bgColor + 1;
                }
                subtitleBgColorTextView.setText(colorArray[subtitleSet.bgColor]);
            }
        });

        colorLeftImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text color uses the same 0 to 5 wrap as the background, so both share one label
                // list.
                if (subtitleSet.color <= 0) {
                    subtitleSet.color = 5;
                } else {
                    subtitleSet.color = subtitleSet.color - 1;
                }
                subtitleColorTextView.setText(colorArray[subtitleSet.color]);
            }
        });

        colorRightImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subtitleSet.color >= 5) {
                    subtitleSet.color = 0;
                } else {
                    subtitleSet.color = subtitleSet.color + 1;
                }
                subtitleColorTextView.setText(colorArray[subtitleSet.color]);
            }
        });

        positionVLeftImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vertical position wraps within 0 to 15: 0 becomes 15, and 7 becomes 6.
                if (subtitleSet.positionV <= 0) {
                    subtitleSet.positionV = 15;
                } else {
                    subtitleSet.positionV = subtitleSet.positionV - 1;
                }
                subtitlePositionVTextView.setText(String.valueOf(subtitleSet.positionV));
            }
        });

        positionVRightImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going up, 15 wraps to 0.
                if (subtitleSet.positionV >= 15) {
                    subtitleSet.positionV = 0;
                } else {
                    subtitleSet.positionV = subtitleSet.positionV + 1;
                }
                subtitlePositionVTextView.setText(String.valueOf(subtitleSet.positionV));
            }
        });

        mSubtitleDialog.show();
        return mSubtitleDialog;
    }

    /**
     * Called after OK has saved the settings and before the dialog is dismissed.
     */
    public interface OnSubtitleSettingsOkButtonClickListener {
        void OnSubtitleSettingsOkButtonClick();
    }
}
