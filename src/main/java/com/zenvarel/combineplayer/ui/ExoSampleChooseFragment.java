/*
 * Builds a ListView backed by a SampleList parsed from the bundled sample asset, and a tap starts
 * PlayerActivity with a VIEW intent whose data is the chosen sample's URI. If opening or parsing
 * the asset throws, a toast is shown and the empty list is still returned.
 */
package com.zenvarel.combineplayer.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.demo.PlayerActivity;
import com.zenvarel.exoplayer2.demo.R;

/**
 * The ExoPlayer samples tab: lists the grouped samples shipped in assets/media.exolist.json and
 * plays the chosen one in PlayerActivity.
 */
public class ExoSampleChooseFragment extends Fragment {
    private static final String TAG = "ExoSampleChooseFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        try {
            SampleList samples = new SampleList(getContext(), getContext().getAssets().open("media.exolist.json"));
            listView.setAdapter(samples);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // A VIEW action carries the URI as intent data, which is where IntentUtil reads it
                // for any action other than VIEW_LIST.
                Intent intent = new Intent("com.google.android.exoplayer.demo.action.VIEW",
                        Uri.parse(samples.getUri(position)), getActivity(), PlayerActivity.class);
                // CLEAR_TOP removes the activities above an existing PlayerActivity instead of
                // stacking a second one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            });
        } catch (Exception e) {
            Log.w(TAG, "cannot read samples", e);
            Toast.makeText(getContext(), R.string.online_list_unreadable, Toast.LENGTH_LONG).show();
        }
        return listView;
    }
}
