/*
 * Builds the settings screen. A radio pair chooses the player, stored as 0 for the movie player
 * and 1 for Exo under "demoPreferenceSet"/"selected_player". Several check boxes each save one
 * boolean through the Exo preference helpers. When the player choice changes, the fragment tells a
 * FragmentChangeListener, falling back to the host MainTabActivity's page adapter. It also shows
 * the movie-only or Exo-only options, and shows the online-resource entry only while a file exists
 * at RES_PATH, checking again on each resume.
 */
package com.zenvarel.combineplayer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.zenvarel.combineplayer.SharedPreferencesUtil;
import com.zenvarel.combineplayer.Utils;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MovieUtils;

import java.io.File;

public class SettingsFragment extends Fragment {
    private String TAG = "SettingsFragment";
    private FragmentChangeListener mFragmentChangeListener = null;

    private int mPrevPlayer = -1;
    /**
     * This path is relative as written, so File resolves it against the process's working
     * directory and not against any storage root.
     */
    static final String RES_PATH = "sdcard/online.list.json";
    private RelativeLayout mOnlineResLayout = null;

    public interface FragmentChangeListener {
        public void onFragmentChange(int selectItem);
    }

    public void setListener(FragmentChangeListener listener) {
        mFragmentChangeListener = listener;
    }

    /**
     * If no listener has been set, or onDestroy has cleared it, this gets the host activity's page
     * adapter instead. That cast needs the host to be a MainTabActivity.
     */
    private void notifyFragmentChange(int position) {
        MovieUtils.LOGI(TAG, "enter notifychange");
        if (mFragmentChangeListener != null) {
            MovieUtils.LOGI(TAG, "mlister not null notify");
            mFragmentChangeListener.onFragmentChange(position);
        } else {
            MovieUtils.LOGI(TAG, "mlister is null, get again");
            mFragmentChangeListener = ((MainTabActivity)getActivity()).getPageAdapter();
            if (mFragmentChangeListener != null) {
                mFragmentChangeListener.onFragmentChange(position);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MovieUtils.LOGI(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // The player stored before any radio is checked is recorded first, so the listener can
        // tell a real change from the startup check below.
        mPrevPlayer= SharedPreferencesUtil.getSharedPreferenceItemValue(getContext(), "demoPreferenceSet", "selected_player");
        RadioGroup radioGroup = view.findViewById(R.id.select_player);
        // On a device whose "ro.devicesummary" property contains "IPTV", the group and both
        // buttons are disabled, so the user cannot change the player choice.
        if (Utils.getSystemProperty("ro.devicesummary").contains("IPTV")) {
            MovieUtils.LOGI(TAG, "is iptv device, only select media player");
            radioGroup.setEnabled(false);
            RadioButton exoplayerButton = view.findViewById(R.id.exo_player);
            exoplayerButton.setEnabled(false);
            RadioButton movieplayerButton = view.findViewById(R.id.movie_player);
            movieplayerButton.setEnabled(false);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // A checked id other than movie_player, including any id not listed, maps to 1.
                int player = 0;

                if (id == R.id.movie_player)
                    player = 0;
                else
                    player = 1;
                SharedPreferencesUtil.setSharedPreferenceItemValue(getActivity(), "demoPreferenceSet", "selected_player", player);
                // Only a real change notifies the listener, with position equal to the player
                // value. Clicking the same choice again just saves and refreshes visibility.
                if (mPrevPlayer != player) {
                    MovieUtils.LOGI(TAG, "notify fragment change");
                    notifyFragmentChange(player);
                }
                mPrevPlayer = player;
                LinearLayout exoLayout = (LinearLayout) view.findViewById(R.id.exo_option);
                LinearLayout volumeLayout = (LinearLayout) view.findViewById(R.id.volume_shape);
                // Movie player shows only the volume-shape row, and Exo shows only the Exo options
                // row, so exactly one of the two is visible.
                if (player == 0) {
                    MovieUtils.LOGI(TAG, "movie type");
                    exoLayout.setVisibility(View.GONE);
                    volumeLayout.setVisibility(View.VISIBLE);
                } else {
                    exoLayout.setVisibility(View.VISIBLE);
                    volumeLayout.setVisibility(View.GONE);
                }
            }
        });
        // The listener is installed before this check, so when checking changes the group's state,
        // the listener runs and sets the layouts' visibility. Because mPrevPlayer already equals
        // the stored value when it is 0 or 1, this startup run does not notify. Any stored value
        // other than 0 checks Exo.
        if (SharedPreferencesUtil.getSharedPreferenceItemValue(getActivity(), "demoPreferenceSet", "selected_player") == 0) {
            RadioButton radioButton = view.findViewById(R.id.movie_player);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = view.findViewById(R.id.exo_player);
            radioButton.setChecked(true);
        }
        initExoOption(view);
        initVolumeEffectOption(view);
        initOnlinePageOption(view);
        initHdmiLlmOption(view);
    }

    private void initExoOption(View view) {
        // optionIds and optionKey are parallel arrays paired by index, for example tunnel_option
        // with "tunneling", so their order and length must stay in step.
        int[] optionIds = new int[] {
                R.id.offload_option, R.id.tunnel_option, R.id.dolby_option, R.id.extension_decoder,R.id.media_clock};
        String[] optionKey = new String[] {
                "offline", "tunneling", "dolby", "extension_decoder", "media_clock"};

        for (int i = 0; i < optionIds.length; i++) {
            CheckBox checkBox = view.findViewById(optionIds[i]);
            boolean value = SharedPreferencesUtil.getExoSharedPreferenceItemValue(getActivity(), optionKey[i]);
            checkBox.setChecked(value);
            // Each listener keeps its own copy of the loop index, so it writes the key that
            // belongs to its own check box.
            final int currentIndex = i;
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new checked state is saved on each click.
                    SharedPreferencesUtil.setExoSharedPreferenceItemValue(getActivity(), optionKey[currentIndex], ((CheckBox)view).isChecked());
                }
            });
        }
    }

    private void initVolumeEffectOption(View view) {
        CheckBox checkBox = view.findViewById(R.id.volumeshape_check);
        boolean value = SharedPreferencesUtil.getExoSharedPreferenceItemValue(getActivity(), "volume_shape");
        checkBox.setChecked(value);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferencesUtil.setExoSharedPreferenceItemValue(getActivity(), "volume_shape", ((CheckBox)view).isChecked());
            }
        });
    }

    private void checkOnlineResShow() {
        // Before initOnlinePageOption runs, the layout field is null and the check does nothing,
        // so onResume relies on the view having been built.
        if (null == mOnlineResLayout) {
            MovieUtils.LOGI(TAG, "mOnlineResLayout is null");
            return;
        }
        File f = new File(RES_PATH);
        // A directory at RES_PATH does not count, and only a regular file shows the entry.
        if (f.exists() && f.isFile()) {
            mOnlineResLayout.setVisibility(View.VISIBLE);
        } else {
            mOnlineResLayout.setVisibility(View.GONE);
        }
    }

    private void initOnlinePageOption(View view) {
        mOnlineResLayout = view.findViewById(R.id.online_res);
        checkOnlineResShow();

        Button button = (Button)view.findViewById(R.id.open_online_page);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), OnlineChooserActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initHdmiLlmOption(View view) {
        CheckBox checkBox = view.findViewById(R.id.hdmi_llm_check);
        boolean value = SharedPreferencesUtil.getExoSharedPreferenceItemValue(getActivity(), "hdmi_low_latency_mode");
        checkBox.setChecked(value);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferencesUtil.setExoSharedPreferenceItemValue(getActivity(),
                        "hdmi_low_latency_mode", ((CheckBox)view).isChecked());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MovieUtils.LOGI(TAG, "onDestroy");
        // Dropping the listener here means a later notifyFragmentChange gets it again from the
        // activity.
        if (mFragmentChangeListener != null) {
            mFragmentChangeListener = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MovieUtils.LOGI(TAG, "onResume");

        // Checking again on resume lets the entry appear or disappear if the file was added or
        // removed while another screen was in front.
        checkOnlineResShow();
    }

    @Override
    public void onStart() {
        super.onStart();
        MovieUtils.LOGI(TAG, "onStart");
    }
}
