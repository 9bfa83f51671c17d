/*
 * Shows a dialog that lets the user pick tracks for each video, audio or text renderer and applies
 * the picks to a DefaultTrackSelector. createForTrackSelector snapshots the selector's current
 * mapped track info and parameters into one child fragment per shown renderer, and the ViewPager
 * adapter pages through those fragments. Each fragment records edits as TrackSelectionView reports
 * them, and only OK copies them into the selector, so Cancel leaves the parameters untouched.
 * willHaveContent is the check to make first, because createForTrackSelector requires mapped track
 * info to exist.
 */
package com.google.android.exoplayer2.demo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvarel.exoplayer2.demo.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.material.tabs.TabLayout;

import java.util.Collections;
import java.util.List;

/**
 * Dialog with one tab per renderer that has video, audio or text tracks. tabFragments is keyed by
 * renderer index; OK writes every tab's choice into the track selector's parameters.
 */
public final class TrackSelectionDialog extends DialogFragment {
    /**
     * SparseArray keeps its keys sorted, so pager position i is the i-th shown renderer; e.g. tabs
     * for renderers 0 and 2 sit at positions 0 and 1.
     */
    private final SparseArray<TrackSelectionViewFragment> tabFragments = new SparseArray<>();
    private DefaultTrackSelector trackSelector;
    private DialogInterface.OnDismissListener onDismissListener;

    /** Instances are meant to come from createForTrackSelector. */
    public TrackSelectionDialog() {}

    /**
     * False while no track info is mapped yet, which is exactly when createForTrackSelector would
     * fail its null check.
     */
    public static boolean willHaveContent(DefaultTrackSelector trackSelector) {
        MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (showTabForRenderer(mappedTrackInfo, i)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static TrackSelectionDialog createForTrackSelector(DefaultTrackSelector trackSelector,
            DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.trackSelector = trackSelector;
        dialog.onDismissListener = onDismissListener;
        // Throws when tracks are not mapped yet; a true result from willHaveContent rules this
        // out.
        MappedTrackInfo mappedTrackInfo = Assertions.checkNotNull(trackSelector.getCurrentMappedTrackInfo());
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (showTabForRenderer(mappedTrackInfo, i)) {
                TrackSelectionViewFragment fragment = new TrackSelectionViewFragment();
                // Each tab starts from the selector's current state: whether the renderer is
                // disabled, and any override already set for its current track groups.
                fragment.init(mappedTrackInfo, i, parameters.getRendererDisabled(i),
                        parameters.getSelectionOverride(i, mappedTrackInfo.getTrackGroups(i)));
                dialog.tabFragments.put(i, fragment);
            }
        }
        return dialog;
    }

    /**
     * Example: a video renderer with zero track groups gets no tab, and so does a renderer of any
     * other type, even with groups.
     */
    private static boolean showTabForRenderer(MappedTrackInfo mappedTrackInfo, int rendererIndex) {
        int trackType = mappedTrackInfo.getRendererType(rendererIndex);
        return mappedTrackInfo.getTrackGroups(rendererIndex).length > 0
                && (trackType == C.TRACK_TYPE_VIDEO || trackType == C.TRACK_TYPE_AUDIO
                        || trackType == C.TRACK_TYPE_TEXT);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.TransparentDialog);
        dialog.setTitle(R.string.track_selection_title);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Runs after the fragment's own dismiss handling, for every way the dialog closes,
        // including OK and Cancel.
        onDismissListener.onDismiss(dialogInterface);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.track_selection_dialog, container, false);
        TabLayout tabLayout = rootView.findViewById(R.id.track_selection_dialog_tab_layout);
        ViewPager viewPager = rootView.findViewById(R.id.track_selection_dialog_view_pager);
        Button cancelButton = rootView.findViewById(R.id.track_selection_dialog_cancel_button);
        Button okButton = rootView.findViewById(R.id.track_selection_dialog_ok_button);
        // The child fragment manager makes the tab fragments belong to this dialog rather than to
        // the activity.
        viewPager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // A single tab needs no tab strip, so it is hidden.
        tabLayout.setVisibility(tabFragments.size() > 1 ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(v -> dismiss());
        okButton.setOnClickListener(v -> {
            // Builds on the current parameters, so settings for renderers without a tab are kept.
            DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
            for (int i = 0; i < tabFragments.size(); i++) {
                int rendererIndex = tabFragments.keyAt(i);
                TrackSelectionViewFragment fragment = tabFragments.valueAt(i);
                // Old overrides are cleared first, so an empty list returns the renderer to
                // default selection instead of leaving a stale override.
                builder.clearSelectionOverrides(rendererIndex)
                        .setRendererDisabled(rendererIndex, fragment.isDisabled);
                // Only the first override in the list is applied to the renderer.
                if (!fragment.overrides.isEmpty()) {
                    builder.setSelectionOverride(rendererIndex,
                            fragment.mappedTrackInfo.getTrackGroups(rendererIndex),
                            fragment.overrides.get(0));
                }
            }
            // Committed once, after every tab has been written, so the selector receives a single
            // parameter change.
            trackSelector.setParameters(builder);
            dismiss();
        });
        return rootView;
    }

    private final class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fragmentManager) {
            // Only the visible tab is resumed; the other tabs stay at most started.
            super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions index SparseArray slots, not renderer indices.
            return tabFragments.valueAt(position);
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int trackType = tabFragments.valueAt(position).trackType;
            // Any type other than video or audio gets the text title, and text is the only other
            // type that showTabForRenderer admits.
            return getString(trackType == C.TRACK_TYPE_VIDEO ? R.string.exo_track_selection_title_video
                    : trackType == C.TRACK_TYPE_AUDIO ? R.string.exo_track_selection_title_audio
                    : R.string.exo_track_selection_title_text);
        }
    }

    /** Holds one renderer's choice until OK is pressed. "None" is offered on the text tab only. */
    public static final class TrackSelectionViewFragment extends Fragment
            implements TrackSelectionView.TrackSelectionListener {
        private MappedTrackInfo mappedTrackInfo;
        private int rendererIndex;
        private int trackType;
        /**
         * Package-private so the dialog's OK handler can read the latest choice directly.
         */
        boolean isDisabled;
        List<SelectionOverride> overrides;

        void init(MappedTrackInfo mappedTrackInfo, int rendererIndex, boolean isDisabled,
                  @Nullable SelectionOverride override) {
            this.mappedTrackInfo = mappedTrackInfo;
            this.rendererIndex = rendererIndex;
            this.trackType = mappedTrackInfo.getRendererType(rendererIndex);
            this.isDisabled = isDisabled;
            // Zero or one element; onTrackSelectionChanged replaces the whole list rather than
            // editing it.
            overrides = override == null ? Collections.emptyList() : Collections.singletonList(override);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            TrackSelectionView selection = new TrackSelectionView(inflater.getContext());
            selection.setShowDisableOption(trackType == C.TRACK_TYPE_TEXT);
            // Passes the stored state back in, so a view rebuilt after paging away shows the
            // choice made before.
            selection.init(mappedTrackInfo, rendererIndex, isDisabled, overrides, null, this);
            ScrollView rootView = new ScrollView(inflater.getContext());
            rootView.addView(selection);
            return rootView;
        }

        @Override
        public void onTrackSelectionChanged(boolean isDisabled, List<SelectionOverride> overrides) {
            // Only stored here; nothing reaches the selector until OK is pressed.
            this.isDisabled = isDisabled;
            this.overrides = overrides;
        }
    }
}
