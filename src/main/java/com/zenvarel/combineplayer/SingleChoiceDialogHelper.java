/*
 * Builds and shows single-choice option lists for the player's settings menus. showListOptDialog
 * inflates a titled list dialog and fills its ListView through getListOptAdapter, which turns one
 * of the ten option codes into rows from getMorebarListData. Each row is a map holding a display
 * string under "item_name" and a selection drawable under "item_sel". For lists that show a
 * current choice, the row at selectedValue gets the selected drawable and the other rows the
 * unselected one. Row clicks go to the caller's listener, and closeOptionDialog or
 * onDtsDrcListItemSelected dismiss the returned dialog.
 */
package com.zenvarel.combineplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MovieUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleChoiceDialogHelper {
    private static String TAG = "MoviePlay_SingleChoiceDialogHelper";

    /**
     * Option codes passed as itemOption or option. Values 0 to 9 also index the name array in
     * getTypeString, so that array must stay in this order.
     */
    public static final int RESUME_MODE = 0, REPEAT_MODE = 1, AUDIO_OPTION = 2, SOUND_TRACK = 3,
            DISPLAY_MODE = 4, MORE_SET = 5, CODEC_SET = 6, VR_SET = 7, DTS_DRC = 8, PLAY_3D = 9;

    /**
     * Row labels for the PLAY_3D list, in display order. A selectedValue for that list indexes
     * these rows, so valid values are 0 to 3.
     */
    private static int[] string_3d_id = new int[] {
        R.string.setting_3d_diable,
        R.string.setting_3d_lr,
        R.string.setting_3d_bt,
        R.string.setting_3d_fp,
    };

    /**
     * Binds each row map to R.layout.list_row: "item_name" goes to Text01 and "item_sel" to
     * item_sel. Row order here is the position later reported to the click listener.
     */
    public static SimpleAdapter getListOptAdapter(Context context, int option, int selectedValue) {
        return new SimpleAdapter(context,
                getMorebarListData(context, option, selectedValue), R.layout.list_row,
                new String[] { "item_img", "item_name", "item_sel" }, new int[] { R.id.item_img, R.id.Text01, R.id.item_sel });
    }

    /**
     * Dismisses the list dialog first (a null dialog is allowed) and then passes option unchanged
     * to DtsDrcUtils.audioOptionItemSelectDialog, so the follow-up step starts after the list is
     * gone.
     */
    public static void onDtsDrcListItemSelected(Context context, AlertDialog dialog, int option) {
        MovieUtils.LOGI(TAG, "dts& drc item select");
        closeOptionDialog(dialog);
        DtsDrcUtils.audioOptionItemSelectDialog(context, option);
    }

    /**
     * The dialog is shown before the ListView gets its adapter and listener. The ListView belongs
     * to the view handed to setView, so filling it after show still fills the visible list. The
     * shown dialog is returned so the caller can dismiss it later, for example from its own click
     * listener through closeOptionDialog.
     */
    public static AlertDialog showListOptDialog(Context context, int titleId, int itemOption, int selectedValue, AdapterView.OnItemClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TransparentDialog);
        View scrollViewData = LayoutInflater.from(context).inflate(R.layout.list_option, null, false);
        builder.setView(scrollViewData);
        TextView more_title = (TextView) scrollViewData.findViewById(R.id.more_title);
        more_title.setText(titleId);
        AlertDialog mSelectOptionDialog = builder.show();

        ListView optionList = (ListView) scrollViewData.findViewById(R.id.ListView);
        SimpleAdapter adapter = SingleChoiceDialogHelper.getListOptAdapter(context, itemOption, selectedValue);
        optionList.setAdapter(adapter);
        optionList.setOnItemClickListener(listener);
        // Pressed and focused rows are highlighted with the platform holo blue dark color.
        optionList.setSelector(android.R.color.holo_blue_dark);
        return mSelectOptionDialog;
    }

    /**
     * Null-tolerant, so callers can pass a dialog reference that was never created.
     */
    public static void closeOptionDialog(AlertDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Returns a readable name for an option code. Type must be 0 to 9; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getTypeString(int type) {
        return (new String[] { "RESUME_MODE", "REPEAT_MODE", "AUDIO_OPTION", "SOUND_TRACK", "DISPLAY_MODE", " MORE_SET",
                "CODEC_SET", "VR_SET", "DTS DRC", "3D mode" })[type];
    }

    /**
     * Builds a new list on every call. RESUME_MODE, REPEAT_MODE, SOUND_TRACK, CODEC_SET,
     * DISPLAY_MODE, VR_SET and PLAY_3D mark the row at selectedOption, so selectedOption must be
     * below that list's row count or item.get throws IndexOutOfBoundsException. AUDIO_OPTION,
     * MORE_SET and DTS_DRC ignore selectedOption and leave every row unselected. An option code
     * outside these cases yields an empty list.
     */
    private static List<? extends Map<String, ?>> getMorebarListData(Context context, int option, int selectedOption) {
        List<Map<String, Object>> item = new ArrayList<Map<String, Object>>();
        // The two drawable ids are boxed once and shared by every row map. Switching a row's
        // "item_sel" value is the only way a selection is shown.
        Integer ItemOptSel = R.drawable.item_img_sel;
        Integer ItemOptUnSel = R.drawable.item_img_unsel;

        switch (option) {
        case RESUME_MODE:
            Map<String, Object> map1 = new HashMap<String, Object>();
            map1.put("item_name", context.getResources().getString(R.string.str_on));
            map1.put("item_sel", ItemOptUnSel);
            item.add(map1);
            Map<String, Object> map2 = new HashMap<String, Object>();
            map2.put("item_name", context.getResources().getString(R.string.str_off));
            map2.put("item_sel", ItemOptUnSel);
            item.add(map2);
            // For RESUME_MODE, selectedOption 0 marks the on row and 1 marks the off row.
            item.get(selectedOption).put("item_sel", ItemOptSel);
            break;
        case REPEAT_MODE:
            Map<String, Object> map3 = new HashMap<String, Object>();
            map3.put("item_name", context.getResources().getString(R.string.setting_playmode_repeatall));
            map3.put("item_sel", ItemOptUnSel);
            item.add(map3);
            Map<String, Object> map4 = new HashMap<String, Object>();
            map4.put("item_name", context.getResources().getString(R.string.setting_playmode_repeatone));
            map4.put("item_sel", ItemOptUnSel);
            item.add(map4);
            Map<String, Object> map5 = new HashMap<String, Object>();
            map5.put("item_name", context.getResources().getString(R.string.setting_playmode_repeatnone));
            map5.put("item_sel", ItemOptUnSel);
            item.add(map5);
            Map<String, Object> map6 = new HashMap<String, Object>();
            map6.put("item_name",
                    context.getResources().getString(R.string.setting_playmode_repeathls));
            map6.put("item_sel", ItemOptUnSel);
            item.add(map6);
            // Example: selectedOption 2 switches the third row (repeat none) to item_img_sel, and
            // the other three rows keep item_img_unsel.
            item.get(selectedOption).put("item_sel", ItemOptSel);
            break;
        // A menu of three further settings. No row is marked, since each entry leads elsewhere
        // rather than holding a value.
        case AUDIO_OPTION:
            Map<String, Object> map27 = new HashMap<String, Object>();
            map27.put("item_name", context.getResources().getString(R.string.setting_soundtrack));
            map27.put("item_sel", ItemOptUnSel);
            item.add(map27);
            Map<String, Object> map28 = new HashMap<String, Object>();
            map28.put("item_name", context.getResources().getString(R.string.setting_audio_offset));
            map28.put("item_sel", ItemOptUnSel);
            item.add(map28);
            Map<String, Object> map29 = new HashMap<String, Object>();
            map29.put("item_name", context.getResources().getString(R.string.setting_dtsdrc));
            map29.put("item_sel", ItemOptUnSel);
            item.add(map29);
            break;
        case SOUND_TRACK:
            Map<String, Object> map7 = new HashMap<String, Object>();
            map7.put("item_name",
                    context.getResources().getString(R.string.setting_soundtrack_stereo));
            map7.put("item_sel", ItemOptUnSel);
            item.add(map7);
            Map<String, Object> map8 = new HashMap<String, Object>();
            map8.put("item_name", context.getResources().getString(R.string.setting_soundtrack_lmono));
            map8.put("item_sel", ItemOptUnSel);
            item.add(map8);
            Map<String, Object> map9 = new HashMap<String, Object>();
            map9.put("item_name", context.getResources().getString(R.string.setting_soundtrack_rmono));
            map9.put("item_sel", ItemOptUnSel);
            item.add(map9);
            Map<String, Object> map10 = new HashMap<String, Object>();
            map10.put("item_name", context.getResources().getString(R.string.setting_soundtrack_lrmix));
            map10.put("item_sel", ItemOptUnSel);
            item.add(map10);
            item.get(selectedOption).put("item_sel", ItemOptSel);
            break;
        // Two entries, VR first and codec second, so a click position of 0 means VR and 1 means
        // codec.
        case MORE_SET:
            Map<String, Object> map11 = new HashMap<String, Object>();
            map11.put("item_name", context.getResources().getString(R.string.setting_switch_VR));
            map11.put("item_sel", ItemOptUnSel);
            item.add(map11);
            Map<String, Object> mapCodec = new HashMap<String, Object>();
            mapCodec.put("item_name", context.getResources().getString(R.string.setting_switch_codec));
            mapCodec.put("item_sel", ItemOptUnSel);
            item.add(mapCodec);
            break;
        case CODEC_SET:
            Map<String, Object> map12 = new HashMap<String, Object>();
            map12.put("item_name",
                    context.getResources().getString(R.string.setting_codec_amlogicplayer));
            map12.put("item_sel", ItemOptUnSel);
            item.add(map12);
            Map<String, Object> map13 = new HashMap<String, Object>();
            map13.put("item_name", context.getResources().getString(R.string.setting_codec_omx));
            map13.put("item_sel", ItemOptUnSel);
            item.add(map13);
            // CODEC_SET accepts only 0 or 1.
            item.get(selectedOption).put("item_sel", ItemOptSel);
            break;
        case DISPLAY_MODE:
            Map<String, Object> map14 = new HashMap<String, Object>();
            map14.put("item_name", context.getResources().getString(R.string.setting_displaymode_normal));
            map14.put("item_sel", ItemOptUnSel);
            item.add(map14);
            Map<String, Object> map15 = new HashMap<String, Object>();
            map15.put("item_name", context.getString(R.string.setting_displaymode_fullscreen));
            map15.put("item_sel", ItemOptUnSel);
            item.add(map15);
            Map<String, Object> map16 = new HashMap<String, Object>();
            // The two aspect-ratio labels are literal strings, not resources, so they appear the
            // same in every locale.
            map16.put("item_name", "4:3");
            map16.put("item_sel", ItemOptUnSel);
            item.add(map16);
            Map<String, Object> map17 = new HashMap<String, Object>();
            map17.put("item_name", "16:9");
            map17.put("item_sel", ItemOptUnSel);
            item.add(map17);
            Map<String, Object> map18 = new HashMap<String, Object>();
            map18.put("item_name", context.getString(R.string.setting_displaymode_original));
            map18.put("item_sel", ItemOptUnSel);
            item.add(map18);
            // DISPLAY_MODE has five rows, so selectedOption must be 0 to 4. For example, 3 marks
            // the 16:9 row.
            item.get(selectedOption).put("item_sel", ItemOptSel);
            break;
        case VR_SET:
            Map<String, Object> map19 = new HashMap<String, Object>();
            map19.put("item_name", context.getResources().getString(R.string.setting_VR_full));
            map19.put("item_sel", ItemOptUnSel);
            item.add(map19);
            Map<String, Object> map20 = new HashMap<String, Object>();
            map20.put("item_name", context.getResources().getString(R.string.setting_VR_middle));
            map20.put("item_sel", ItemOptUnSel);
            item.add(map20);
            Map<String, Object> map21 = new HashMap<String, Object>();
            map21.put("item_name", context.getResources().getString(R.string.setting_VR_left));
            map21.put("item_sel", ItemOptUnSel);
            item.add(map21);
            Map<String, Object> map22 = new HashMap<String, Object>();
            map22.put("item_name", context.getResources().getString(R.string.setting_VR_right));
            map22.put("item_sel", ItemOptUnSel);
            item.add(map22);
            Map<String, Object> map23 = new HashMap<String, Object>();
            map23.put("item_name", context.getResources().getString(R.string.setting_VR_montage));
            map23.put("item_sel", ItemOptUnSel);
            item.add(map23);
            // VR_SET has five rows, so selectedOption must be 0 to 4.
            item.get(selectedOption).put("item_sel", ItemOptSel);
            break;
        // Same two entries as the last two rows of AUDIO_OPTION, but the positions start at 0
        // here, so a click position means something different in each list.
        case DTS_DRC:
            Map<String, Object> map24 = new HashMap<String, Object>();
            map24.put("item_name", context.getResources().getString(R.string.setting_audio_offset));
            map24.put("item_sel", ItemOptUnSel);
            item.add(map24);
            Map<String, Object> map25 = new HashMap<String, Object>();
            map25.put("item_name", context.getResources().getString(R.string.setting_dtsdrc));
            map25.put("item_sel", ItemOptUnSel);
            item.add(map25);
            break;
        case PLAY_3D:
            // Rows come from string_3d_id in array order, so adding an id there adds a row and
            // widens the valid range of selectedOption.
            for (int i = 0; i < string_3d_id.length; i++) {
                Map<String, Object> map26 = new HashMap<String, Object>();
                map26.put("item_name", context.getResources().getString(string_3d_id[i]));
                map26.put("item_sel", ItemOptUnSel);
                item.add(map26);
            }
            item.get(selectedOption).put("item_sel", ItemOptSel);
            break;
        }
        return item;
    }
}
