/*
 * Takes a stream URL typed into an edit field, checks its scheme prefix and starts playback in
 * whichever player the "selected_player" preference names, showing a reusable "Invalid Url" dialog
 * when the check fails. onCreateView must run first: it opens the "pref_candidate_list"
 * preferences and then builds the views, and the candidate list reads that same store. Accepted
 * URLs are added to a string set in that store, so later typing can offer them again. The hint
 * text follows the chosen player each time the fragment resumes.
 */
package com.zenvarel.combineplayer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvarel.combineplayer.SharedPreferencesUtil;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.CandidateListView;
import com.zenvarel.videoplayer.ExtEditText;
import com.zenvarel.videoplayer.MoviePlayer;
import com.zenvarel.videoplayer.PlayList;
import com.google.android.exoplayer2.demo.PlayerActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OnlineFragment extends Fragment implements View.OnClickListener {

    private static String TAG = "OnlineFragment";

    private SharedPreferences mPreference;
    private boolean DEBUG = true;

    private TextView warningTextView = null;
    private Handler mHandler = null;
    private Dialog mAlertDialog = null;
    private ExtEditText urlEditText;
    private Button playBtn;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGI(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.activity_online, container, false);
        initSharedPreference();
        initView(rootView);
        mHandler = new Handler();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGI(TAG, "onCreate");
    }

    @Override
    public void onResume() {
        super.onResume();
        LOGI(TAG, "onresume");
        // A stored value of 0 picks the movie-player hint and any other value picks the Exo hint.
        int player = com.zenvarel.combineplayer.SharedPreferencesUtil.getSharedPreferenceItemValue(getActivity(),
                "demoPreferenceSet", "selected_player");
        warningTextView.setText(player == 0 ? R.string.onlinetip : R.string.onlinetip_exo);
    }

    private void initSharedPreference() {
        // This must be assigned before initView runs, because the candidate list is handed this
        // same preference object.
        mPreference = getActivity().getSharedPreferences("pref_candidate_list", Context.MODE_PRIVATE);
    }

    private void LOGI(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }

    private void initView(View parent) {
        urlEditText = parent.findViewById(R.id.et_url);
        playBtn = parent.findViewById(R.id.btn_play);
        playBtn.setOnClickListener(this);
        // The candidate list uses the application context rather than the activity and reads its
        // entries from the preferences opened above.
        CandidateListView candidateListView = new CandidateListView(getActivity().getApplicationContext());
        candidateListView.setPreference(mPreference);
        urlEditText.setCandidateListView(candidateListView);
        warningTextView = parent.findViewById(R.id.text_warning);
    }

    /**
     * Returns true only when one of DPAD center, up or down moved focus onto the URL field, so the
     * caller can treat that key as handled. The null check covers calls made after onDestroyView
     * has released the views.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (DEBUG) {
            Log.d(TAG, String.format("keyCode=%d, event=%s", keyCode, event.toString()));
        }
        if (urlEditText != null
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
            if (!urlEditText.hasFocus()) {
                urlEditText.requestFocus();
                return true;
            }
        }
        return false;
    }

    private boolean isValidUrl(String url) {
        return url != null && (url.startsWith("http:") || url.startsWith("udp:") || url.startsWith("rtsp:")
               || url.startsWith("rtp:") || url.startsWith("vstb:") || url.startsWith("vwch:hls+")
                || url.startsWith("wcas:") || url.startsWith("https:"));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_play) {
            String url = urlEditText.getText().toString();
            if (!isValidUrl(url)) {
                if (mHandler != null) {
                    // The dialog is shown from a posted task, and onStop and onDestroy clear this
                    // handler's queue, so a task still waiting then is dropped.
                    mHandler.post(() -> {
                        LOGI(TAG, "show tip dialog");
                        // Clears anything else still queued on this handler, so several quick
                        // invalid clicks do not stack up further dialog tasks.
                        mHandler.removeCallbacksAndMessages(null);
                        // The dialog is built once and kept in the field, and later invalid clicks
                        // show that same instance again.
                        if (mAlertDialog == null) {
                            LOGI(TAG, "create dialog");
                            mAlertDialog = new AlertDialog.Builder(getContext())
                                    .setMessage("Invalid Url")
                                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .create();
                        }
                        mAlertDialog.show();
                    });
                }
                return;
            }
            saveUrl(url);
            List<String> list = new ArrayList<>();
            list.add(url);
            // The play list holds just this one URL, starting at index 0, before either player is
            // launched.
            PlayList.getinstance().setlist(list, 0);
            Intent intent = new Intent();
            int selected_player = com.zenvarel.combineplayer.SharedPreferencesUtil.getSharedPreferenceItemValue(getActivity(),
                    "demoPreferenceSet", "selected_player");
            // 1 opens the Exo demo activity, which gets the URL as intent data and a view action.
            // 0 opens MoviePlayer, which gets no URL on the intent and uses the play list set
            // above.
            if (selected_player == 1) {
                intent.setClass(getActivity(), PlayerActivity.class);
                intent.setAction("com.google.android.exoplayer.demo.action.VIEW");
                intent.setData(Uri.parse(url));
            } else if (selected_player == 0) {
                intent.setClass(getActivity(),MoviePlayer.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Adds the URL to the stored candidate set. An absent key gives null, which starts a new empty
     * set. A URL that is already stored returns early and nothing is written.
     */
    private void saveUrl(String url) {
        Set<String> candidates = mPreference.getStringSet("key_candidates_urls", null);
        if (candidates == null) {
            candidates = new HashSet<>();
        }
        if (candidates.contains(url)) {
            return;
        }
        candidates.add(url);
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putStringSet("key_candidates_urls", null).apply();
        // The set that is stored is a new HashSet copy of the candidates, not the set object that
        // getStringSet returned.
        edit.putStringSet("key_candidates_urls", new HashSet<>(candidates)).apply();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        LOGI(TAG, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LOGI(TAG, "onDestroyView");
        // The views are released here while the fragment itself may live on, which is why
        // onKeyDown checks urlEditText for null.
        playBtn = null;
        urlEditText = null;
        warningTextView = null;
    }
}
