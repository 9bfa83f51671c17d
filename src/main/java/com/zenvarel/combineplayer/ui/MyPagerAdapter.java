/*
 * Supplies the fragments and titles for a tabbed pager. Positions 0 to 2 are the file browser,
 * online and settings pages. Position 3, an ExoPlayer sample chooser, exists only when the
 * "selected_player" preference equals 1. The settings fragment gets this adapter as its listener,
 * so onFragmentChange calls notifyDataSetChanged and the pager reads getCount again.
 */
package com.zenvarel.combineplayer.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvarel.combineplayer.SharedPreferencesUtil;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MovieUtils;

import java.lang.ref.WeakReference;

public class MyPagerAdapter extends FragmentStatePagerAdapter implements SettingsFragment.FragmentChangeListener {
    private final static int FILEBROWSER_FRAGMENT = 0;
    private final static int ONLINE_FRAGMENT = 1;
    private final static int SETTING_FRAGMENT  = 2;
    private final static int EXO_EXAMPLE_FRAGMENT  = 3;
    private static final int[] TAB_TITLES = new int[]{
            R.string.tab_loacla, R.string.online, R.string.setting, R.string.exo_online_res};
    private String TAG = "MyPagerAdapter";
    private Context mContext = null;
    public MyPagerAdapter(WeakReference context, FragmentManager mgr) {
        // Only the visible fragment is moved to the resumed state. The context is taken out of the
        // weak reference once and then held directly; if the reference is already cleared,
        // mContext stays null and getCount returns 0.
        super(mgr, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = (Context) context.get();
    }

    @Override
    public Fragment getItem(int position) {
        MovieUtils.LOGI(TAG, "getItem position:" + position);
        switch (position) {
            case FILEBROWSER_FRAGMENT:
                return new FileBrowserFragment();
            case ONLINE_FRAGMENT:
                return new OnlineFragment();
            case SETTING_FRAGMENT:
                SettingsFragment s = new SettingsFragment();
                s.setListener(this);
                return s;
            case EXO_EXAMPLE_FRAGMENT:
                return new ExoSampleChooseFragment();
                default:
                    MovieUtils.LOGI(TAG, "error position");
                    break;
        }
        // Positions outside 0 to 3 give null.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Valid only for positions 0 to 3, the length of TAB_TITLES.
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        if (mContext == null) {
            MovieUtils.LOGI(TAG, "context is null");
            return 0;
        }
        // The extra tab is only shown when player 1 (ExoPlayer) is selected.
        if (SharedPreferencesUtil.getSharedPreferenceItemValue(mContext, "demoPreferenceSet",
                "selected_player") ==
                1) {
            return 4;
        } else
            return 3;
    }

    public void destroy() {
        MovieUtils.LOGI(TAG, "destroy");
    }

    @Override
    public void onFragmentChange(int fragmentType) {
        MovieUtils.LOGI(TAG, "onFragmentChange: isEXO:" + (fragmentType == 1));
        // Both branches call notifyDataSetChanged. The new tab count comes from the preference
        // read in getCount, so fragmentType only changes the log line.
        if (fragmentType == 1) {
            MovieUtils.LOGI(TAG, "add fragment");
            notifyDataSetChanged();
        } else {
            MovieUtils.LOGI(TAG, "delete fragment");
            notifyDataSetChanged();
        }
    }

}
