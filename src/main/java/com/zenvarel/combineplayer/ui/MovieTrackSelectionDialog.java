/*
 * Shows a dialog with one tab per kind of selectable track and writes the user's choices back when
 * confirmed. createForTrackSelector fills tabFragments and tabTrackTypes in the fixed order video,
 * audio, text, skipping kinds that have no tracks. Both collections are indexed by tab position,
 * and the pager adapter reads them. Each tab fragment keeps a pending selection that its list view
 * updates through onTrackSelectionChanged. Only OK pushes those selections to the option object or
 * the subtitle helper and then calls the click listener, and the dismiss listener runs on
 * dismissal.
 */
package com.zenvarel.combineplayer.ui;

import static com.zenvarel.videoplayer.MovieUtils.LOGI;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvarel.app.SubtitleManager;
import com.zenvarel.combineplayer.MvOption;
import com.zenvarel.combineplayer.SystemSubtitleUtils;
import com.zenvarel.combineplayer.Utils;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MediaInfo;
import com.zenvarel.videoplayer.MovieUtils;
import com.google.android.exoplayer2.C;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public final class MovieTrackSelectionDialog extends DialogFragment {
    private String TAG = "MovieTrackSelectionDialog";
    private int titleId;
    private DialogInterface.OnClickListener onClickListener;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Tab fragments keyed by tab position from 0 with no gaps, so valueAt and get address the same
     * tab for the same index.
     */
    private final SparseArray<TrackSelectionViewFragment> tabFragments;
    /**
     * Track type for each tab position, parallel to tabFragments; indexOf on it maps a type back
     * to its tab.
     */
    private final ArrayList<Integer> tabTrackTypes;

    /**
     * The public no-argument constructor lets the framework re-create the fragment, which then
     * closes (onCreate); instances are meant to come from createForTrackSelector.
     */
    public MovieTrackSelectionDialog() {
        tabFragments = new SparseArray<>();
        tabTrackTypes = new ArrayList<>();
    }

    public static MovieTrackSelectionDialog createForTrackSelector(MediaInfo mediaInfo, SubtitleManager manager,
                                                                   MvOption option,
                                                                   DialogInterface.OnClickListener onClickListener, DialogInterface.OnDismissListener onDismissListener) {
        MovieTrackSelectionDialog dialog = new MovieTrackSelectionDialog();
        dialog.init(R.string.track_selection_title, mediaInfo, manager, option, onClickListener, onDismissListener);
        return dialog;
    }

    private void init(int titleId, MediaInfo mediaInfo, SubtitleManager manager,
                      MvOption option,
                      DialogInterface.OnClickListener onClickListener,
                      DialogInterface.OnDismissListener onDismissListener) {
        this.titleId = titleId;
        this.onClickListener = onClickListener;
        this.onDismissListener = onDismissListener;

        if (mediaInfo == null) {
            Log.e(TAG, "mediainfo is null, no tracks to show");
            return;
        }
        // Positions follow insertion order. For example, a file with audio and subtitles but no
        // video gets audio at 0 and text at 1.
        int tabCount = 0;
        // A video tab is created when either total is positive, but its list length counts only
        // video tracks (see the fragment's init).
        if (mediaInfo.getTsTotalNum() > 0 || mediaInfo.getVideoTotalNum() > 0) {
            MovieUtils.LOGI(TAG, "has video tracks");
            TrackSelectionViewFragment fragment = new TrackSelectionViewFragment();
            fragment.init(mediaInfo, null, option, C.TRACK_TYPE_VIDEO);
            tabFragments.put(tabCount++, fragment);
            tabTrackTypes.add(C.TRACK_TYPE_VIDEO);
        }
        if (mediaInfo.getAudioTotalNum() > 0) {
            MovieUtils.LOGI(TAG, "has audio tracks");
            TrackSelectionViewFragment fragment = new TrackSelectionViewFragment();
            fragment.init(mediaInfo, null, option, C.TRACK_TYPE_AUDIO);
            tabFragments.put(tabCount++, fragment);
            tabTrackTypes.add(C.TRACK_TYPE_AUDIO);
        }
        if (SystemSubtitleUtils.getSubtitleTotal(manager) > 0) {
            TrackSelectionViewFragment fragment = new TrackSelectionViewFragment();
            fragment.init(null, manager, option, C.TRACK_TYPE_TEXT);
            // Text is the last tab added, so the counter is not advanced.
            tabFragments.put(tabCount, fragment);
            tabTrackTypes.add(C.TRACK_TYPE_TEXT);
        }
    }

    public boolean getIsDisabled(int type) {
        // When the type has no tab, indexOf gives -1, the sparse array returns null and the result
        // is false.
        TrackSelectionViewFragment fragment = tabFragments.get(tabTrackTypes.indexOf(type));
        return fragment != null && fragment.isDisabled;
    }

    private void saveUseSelect() {
        // Walks keys 0 to size-1, relying on the contiguous keys set in init.
        for (int i = 0; i < tabFragments.size(); i++) {
            tabFragments.get(i).saveSelectValue();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Re-created by the framework through the no-argument constructor, it has neither tracks
        // nor listeners, so it closes unshown and its old tabs are not restored.
        boolean recreated = onClickListener == null;
        super.onCreate(recreated ? null : savedInstanceState);
        if (recreated) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.TransparentDialog);
        dialog.setTitle(titleId);
        LOGI(TAG, "onCreateDialog");
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Runs after OK as well as cancel, so the listener alone cannot tell them apart; on OK,
        // onClickListener has already been called.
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
        viewPager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // With a single tab the strip is hidden and that page shows alone.
        tabLayout.setVisibility(tabFragments.size() > 1 ? View.VISIBLE : View.GONE);

        LOGI(TAG, "tabfragment size:" + tabFragments.size());
        // Cancel only dismisses, so no tab's pending selection is saved.
        cancelButton.setOnClickListener(v-> dismiss());
        okButton.setOnClickListener(v-> {
            // Store each tab's selection, then notify the listener.
            saveUseSelect();
            onClickListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            dismiss();
        });
        return rootView;
    }

    private static String getTrackTypeString(Resources resources, int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                return resources.getString(R.string.exo_track_selection_title_audio);
            case C.TRACK_TYPE_VIDEO:
                return resources.getString(R.string.exo_track_selection_title_video);
            case C.TRACK_TYPE_TEXT:
                return resources.getString(R.string.exo_track_selection_title_text);
            default:
                // Any type other than audio, video or text has no title and throws.
                throw new IllegalArgumentException();
        }
    }

    private final class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fragmentManager) {
            // Only the visible tab fragment is moved to the resumed state; the other tabs stay
            // started.
            super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragments.valueAt(position);
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTrackTypeString(getResources(), tabTrackTypes.get(position));
        }

    }

    /**
     * One tab's list. init gives it the track count and the starting selection, onCreateView
     * builds a MovieTrackSelectionView, the view's callback keeps the user's pick in selectPos,
     * and saveSelectValue writes it out only when called.
     */
    public static final class TrackSelectionViewFragment extends Fragment
            implements MovieTrackSelectionView.TrackSelectionListener {
        LayoutInflater mInflater;
        private String TAG = "MovieTrackSelectionDialog_TrackSelectionViewFragment";
        private ListView mListView = null;
        private MvOption mOption;
        private ArrayList<String> tracks = new ArrayList<>();
        private int selectPos = 0;
        private int mType;
        /**
         * Stays -1 until init sets it, and remains -1 for a text tab whose subtitle manager is
         * null.
         */
        private int trackLength = -1;
        private MediaInfo mediaInfo = null;
        /**
         * Set only for a text tab whose subtitles are off; the dialog's getIsDisabled reads it.
         */
        boolean isDisabled;

        public void saveSelectValue() {
            LOGI(TAG, "saveSelectValue");
            LOGI(TAG, "current pos:" + selectPos);
            // Audio and video choices go into the option object, while the subtitle choice goes to
            // the subtitle helper's current id, where an off choice is the off sentinel.
            switch (mType) {
                case C.TRACK_TYPE_AUDIO:
                    mOption.setAudioTrack(selectPos);
                    break;
                case C.TRACK_TYPE_VIDEO:
                    mOption.setVideoTrack(selectPos);
                    break;
                case C.TRACK_TYPE_TEXT:
                    SystemSubtitleUtils.setSubtitleCurrentId(selectPos);
                    break;
                default:
                    break;

            }
        }

        public void init(MediaInfo info, SubtitleManager manager, MvOption option, int type) {
            Log.i(TAG, "fragment init");
            mOption = option;
            mediaInfo = info;
            switch (type) {
                case C.TRACK_TYPE_AUDIO:
                    mType = C.TRACK_TYPE_AUDIO;
                    trackLength = mediaInfo.getAudioTotalNum();
                    // Starts from the audio track the option currently holds.
                    selectPos = mOption.getAudioTrack();
                    break;

                case C.TRACK_TYPE_TEXT:
                    mType = C.TRACK_TYPE_TEXT;
                    if (manager == null) {
                        LOGI(TAG, "subtitle manager is null, no text track");
                        return;
                    }
                    trackLength = manager.total();

                    // Starts from the subtitle id currently set, which can be the off sentinel.
                    selectPos = SystemSubtitleUtils.getSubtitleCurrentId();
                    LOGI(TAG, "selectpos:text:" + selectPos);
                    break;
                case C.TRACK_TYPE_VIDEO:
                    mType = C.TRACK_TYPE_VIDEO ;
                    // The video list has one entry when any video track exists, and it starts with
                    // that first entry selected.
                    trackLength = mediaInfo.getVideoTotalNum() > 0 ? 1 : 0;
                    selectPos = 0;
                    break;

                default:
                    break;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            LOGI(TAG, "oncreateview fragment");
            mInflater = inflater;
            final View rootView = mInflater.inflate(R.layout.movie_track_selection_dialog, container,
                    false);
            MovieTrackSelectionView selection = rootView.findViewById(R.id.movie_track_selection_view);
            // Only text tabs offer a disable row; a stored off sentinel makes the view start with
            // that row chosen.
            if (mType == C.TRACK_TYPE_TEXT) {
                selection.setShowDisableOption(true);
                if (selectPos == Utils.SETTINGS_SUBTITLE_OFF) {
                    isDisabled = true;
                    MovieUtils.LOGI(TAG,"text select none");
                }
            } else {
                selection.setShowDisableOption(false);
            }
            selection.setTrackNameProvider(new MovieTrackNameProvider(getResources()));
            // Passing this fragment as the listener lets taps in the view update selectPos.
            selection.init(isDisabled, selectPos, mType, trackLength, mediaInfo, this);
            return rootView;
        }

        @Override
        public void onTrackSelectionChanged(boolean isDisabled, int trackIndex) {
            // A disable choice counts only on a text tab, where it stores the off sentinel.
            // Otherwise the given index is stored, so a pick of 2 is later saved as track 2.
            this.isDisabled = isDisabled && mType == C.TRACK_TYPE_TEXT;
            if (this.isDisabled) {
                selectPos = Utils.SETTINGS_SUBTITLE_OFF;
                LOGI(TAG, "onTrackSelectionChanged,selectpos none");
            } else {
                selectPos = trackIndex;
            }
        }

    }
}
