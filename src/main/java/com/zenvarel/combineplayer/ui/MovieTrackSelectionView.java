/*
 * Builds a vertical single-choice list for picking one track of one type. The constructor builds a
 * "none" row and a divider once, and init rebuilds a divider plus a checked row for each track.
 * init stores the selection, track type and count, and updateViews recreates the rows and then
 * calls updateViewStates, which sets check marks and focus. Every row click goes through
 * ComponentListener to onClick, which updates isDisabled or selectedTrackIndex, redraws the check
 * marks and then reports the new state to the listener. setTrackNameProvider has to be called
 * before init, since row text is only set while the rows are built.
 */
package com.zenvarel.combineplayer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.zenvarel.combineplayer.Utils;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MediaInfo;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Assertions;

public class MovieTrackSelectionView extends LinearLayout {
    /** A listener for changes to the selected tracks. */
    public interface TrackSelectionListener {
        /**
         * Called when the selected tracks changed.
         *
         * @param isDisabled Whether the renderer is disabled.
         * @param trackIndex The index of the selected track,
         */
        void onTrackSelectionChanged(boolean isDisabled, int trackIndex);
    }
    /**
     * Theme drawable for the selectableItemBackground attribute, resolved once in the constructor;
     * it is 0 if the theme lacks that attribute.
     */
    private final int selectableItemBackgroundResourceId;
    private final LayoutInflater inflater;
    private final CheckedTextView disableView;
    /**
     * Shared by the "none" row and every track row; each click is routed to the outer onClick.
     */
    private final ComponentListener componentListener;

    private boolean isDisabled;
    /**
     * Index into trackViews, set by init or by a track click; a value outside 0..trackLength-1
     * leaves no track row checked.
     */
    private int selectedTrackIndex;
    private int trackType;
    private int trackLength;
    private MediaInfo mediaInfo;
    private MovieTrackNameProvider trackNameProvider = null;
    private TrackSelectionListener listener;
    private CheckedTextView[] trackViews;
    private String TAG = "MovieTrackSelectionView";
    public MovieTrackSelectionView(Context context) {
        this(context, null);
    }

    public MovieTrackSelectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MovieTrackSelectionView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(LinearLayout.VERTICAL);
        // Row check states are not saved or restored with the parent hierarchy; they come only
        // from init.
        setSaveFromParentEnabled(false);
        TypedArray attributeArray =
                context
                        .getTheme()
                        .obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
        selectableItemBackgroundResourceId = attributeArray.getResourceId(0, 0);
        attributeArray.recycle();
        inflater = LayoutInflater.from(context);
        componentListener = new ComponentListener();

        disableView = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice,
                this, false);
        disableView.setBackgroundResource(selectableItemBackgroundResourceId);
        disableView.setText(R.string.exo_track_selection_none);
        // Kept disabled until updateViews runs, so the "none" row cannot be clicked and reach
        // updateViewStates while trackViews is still null.
        disableView.setEnabled(false);
        disableView.setFocusable(true);
        disableView.setOnClickListener(componentListener);
        disableView.setVisibility(View.GONE);
        addView(disableView);
        // The "none" row and this divider are children 0 and 1, which updateViews keeps when it
        // clears the old rows.
        addView(inflater.inflate(R.layout.exo_list_divider, this, false));
    }
    /** Sets whether the disable option is displayed. */
    public void setShowDisableOption(boolean showDisableOption) {
        disableView.setVisibility(showDisableOption ? View.VISIBLE : View.GONE);
    }

    /** Sets the provider of the names shown for each track. */
    public void setTrackNameProvider(MovieTrackNameProvider trackNameProvider) {
        this.trackNameProvider = Assertions.checkNotNull(trackNameProvider);
    }

    /**
     * Initialize the view to select tracks of the given type.
     *
     * @param selectedTrackIndex The index of the currently selected track.
     * @param listener A listener for changes to the selections made, or {@code null}.
     */
    public void init(boolean isDisabled, int selectedTrackIndex,
                     int trackType, int trackLength,
                     MediaInfo mediaInfo,
                     TrackSelectionListener listener) {
        this.selectedTrackIndex = selectedTrackIndex;
        this.isDisabled = isDisabled;
        this.listener = listener;
        this.trackType = trackType;
        this.mediaInfo = mediaInfo;
        this.trackLength = trackLength;
        Log.i(TAG, "init,isdisabled:" + isDisabled);
        // Rebuilds every track row, so calling init again with a different trackLength replaces
        // the old rows.
        updateViews();
    }
    public boolean getIsDisabled() {
        return isDisabled;
    }

    // Private methods.

    private void updateViews() {
        // Remove previous per-track views.
        for(int i = getChildCount() - 1; i >= 2; i--) {
            removeViewAt(i);
        }

        disableView.setEnabled(true);
        trackViews = new CheckedTextView[trackLength];
        for (int i = 0; i < trackLength; i++) {
            // Add a divider before every track.
            addView(inflater.inflate(R.layout.exo_list_divider, this, false));
            CheckedTextView trackView =
                    (CheckedTextView) inflater.inflate(
                            android.R.layout.simple_list_item_single_choice, this, false);
            trackView.setBackgroundResource(selectableItemBackgroundResourceId);
            if (trackNameProvider != null)
                trackView.setText(trackNameProvider.getTrackName(trackType, mediaInfo, i));
            else
                Log.i(TAG, "trackNameProvider is null");
            // The boxed index is read back in onTrackViewClicked to become selectedTrackIndex.
            trackView.setTag(i);
            trackView.setFocusable(true);
            trackView.setOnClickListener(componentListener);
            trackViews[i] = trackView;
            addView(trackView);
        }
        updateViewStates();
    }

    private void updateViewStates() {

        disableView.setChecked(isDisabled);
        if (isDisabled) {
            disableView.requestFocus();
        }

        // Runs after the "none" row's focus request, so a selected track takes the focus even when
        // isDisabled is true. For example, isDisabled true with index 1 checks both "none" and row
        // 1 and leaves focus on row 1.
        for (int i = 0; i < trackViews.length; i++) {
            boolean isTrackSelected = i == selectedTrackIndex;
            trackViews[i].setChecked(isTrackSelected);
            if (isTrackSelected) {
                trackViews[i].requestFocus();
            }
        }
    }

    private class ComponentListener implements View.OnClickListener {
        // OnClickListener methods.

        @Override
        public void onClick(View view) {
            MovieTrackSelectionView.this.onClick(view);
        }
    }

    private void onClick(View view) {

        if (view == disableView) {
            onDisableViewClicked();
        } else {
            onTrackViewClicked(view);
        }

        // The state is changed first and then redrawn, so the listener receives the values that
        // are already shown.
        updateViewStates();
        if (listener != null) {
            listener.onTrackSelectionChanged(
                    getIsDisabled(), selectedTrackIndex);
        }
    }

    private void onDisableViewClicked() {
        // For other track types isDisabled still becomes true, but selectedTrackIndex keeps its old
        // value, so that track stays checked beside "none".
        isDisabled = true;
        // Only text tracks (type 3) have a "none" item.
        if (trackType == C.TRACK_TYPE_TEXT) {
            selectedTrackIndex = Utils.SETTINGS_SUBTITLE_OFF;
        } else {
            Log.e(TAG, "error, not text, has no none item");
        }
    }

    private void onTrackViewClicked(View view) {
        isDisabled = false;
        selectedTrackIndex = (int)view.getTag();

    }
}
