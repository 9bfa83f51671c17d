/*
 * Each text change refilters the CandidateListView and shows or hides one PopupWindow anchored
 * under the field; the popup is created on first use and then reused. The field keeps the keys,
 * and onKeyDown passes D-pad keys to the list only while the popup is showing.
 * setCandidateListView must be called first; until then nothing is offered. The popup closes on a
 * choice, loss of focus, detach, back, empty text or no matches.
 */
package com.zenvarel.videoplayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

/**
 * A URL field that offers the matching remembered URLs in a drop-down below it. The field keeps
 * focus; D-pad up/down move through the list and center/enter puts the selected URL in the field.
 */
public class ExtEditText extends EditText {
    private CandidateListView mList;
    private PopupWindow mPopup;

    public ExtEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCandidateListView(CandidateListView list) {
        mList = list;
        // A touch on a row chooses it, like center/enter.
        mList.setOnItemClickListener((parent, view, position, id) ->
                choose((String) parent.getItemAtPosition(position)));
    }

    private void choose(String url) {
        // setText runs onTextChanged and refilters. The chosen URL matches itself, so the dismiss
        // that follows is what closes the popup.
        setText(url);
        setSelection(url.length());
        dismiss();
    }

    private void dismiss() {
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

    private void updateCandidates() {
        if (mList == null) {
            return;
        }
        // A popup cannot be shown without a window token. filter also resets the D-pad choice, so
        // each keystroke clears it.
        if (getWindowToken() == null || length() == 0 || mList.filter(getText().toString()) == 0) {
            dismiss();
            return;
        }
        if (mPopup == null) {
            // The field's own (activity) context and window; the list has only the application context.
            mPopup = new PopupWindow(getContext());
            mPopup.setContentView(mList);
            mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // The popup is left non-focusable, so key events keep reaching this field's onKeyDown.
            mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        }
        if (!mPopup.isShowing()) {
            // The width is taken from the field each time the popup opens.
            mPopup.setWidth(getWidth());
            mPopup.showAsDropDown(this);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateCandidates();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            dismiss();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The popup is dismissed before the field leaves its window, since that window is the
        // popup's anchor.
        dismiss();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mPopup != null && mPopup.isShowing()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    // moveSelection clamps the index, so from no selection both down and up land
                    // on row 0.
                    mList.moveSelection(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    String url = mList.getSelectedUrl();
                    if (url != null) {
                        choose(url);
                        return true;
                    }
                    // With no row chosen, center/enter fall through to the field's default
                    // handling.
                    break;
                case KeyEvent.KEYCODE_BACK:
                    dismiss();
                    // Back is consumed only while the popup shows, so a second press reaches the
                    // default handling.
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
