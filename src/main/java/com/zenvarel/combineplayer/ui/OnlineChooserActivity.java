/*
 * Reads a JSON sample file from the settings path into a SampleList, shows it as a bare ListView,
 * and opens a tapped row's URI in one of two players. The stored "selected_player" preference
 * picks the player. A read or parse failure shows a toast and closes the activity before any view
 * is set. Header rows are disabled by SampleList.isEnabled, so taps reach play only for rows that
 * carry a URI.
 */
package com.zenvarel.combineplayer.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.demo.PlayerActivity;
import com.zenvarel.combineplayer.SharedPreferencesUtil;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MoviePlayer;
import com.zenvarel.videoplayer.PlayList;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the entries of SettingsFragment.RES_PATH (same format as the shipped samples) and plays the
 * chosen one in the selected player, as OnlineFragment plays a URL.
 */
public class OnlineChooserActivity extends AppCompatActivity {
    private static final String TAG = "OnlineChooserActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SampleList entries;
        try {
            // SampleList reads and closes the stream. A missing file and malformed JSON both land
            // in the catch below.
            entries = new SampleList(this, new FileInputStream(SettingsFragment.RES_PATH));
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + SettingsFragment.RES_PATH, e);
            Toast.makeText(this, R.string.online_list_unreadable, Toast.LENGTH_LONG).show();
            // Returning right after finish keeps the code below from running with entries unset.
            finish();
            return;
        }
        ListView listView = new ListView(this);
        listView.setAdapter(entries);
        listView.setOnItemClickListener((parent, view, position, id) -> play(entries.getUri(position)));
        setContentView(listView);
    }

    private void play(String url) {
        Intent intent = new Intent();
        int selectedPlayer = SharedPreferencesUtil.getSharedPreferenceItemValue(this,
                "demoPreferenceSet", "selected_player");
        // A value of 1 opens the ExoPlayer demo PlayerActivity with the URL as intent data. Any
        // other value goes to MoviePlayer.
        if (selectedPlayer == 1) {
            intent.setClass(this, PlayerActivity.class);
            intent.setAction("com.google.android.exoplayer.demo.action.VIEW");
            intent.setData(Uri.parse(url));
        } else {
            // MoviePlayer takes the URL from the playlist, as from OnlineFragment.
            List<String> list = new ArrayList<>();
            list.add(url);
            // setlist keeps the uri flag as it is, so it is cleared here to make MoviePlayer read
            // the path list. Index 0 makes the single URL the current entry.
            PlayList.setUseUri(false);
            PlayList.getinstance().setlist(list, 0);
            intent.setClass(this, MoviePlayer.class);
        }
        // If the player is already in the task, the activities above it are cleared and that
        // instance is reused.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
