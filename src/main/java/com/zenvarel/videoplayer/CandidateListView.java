package com.zenvarel.videoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The remembered URLs (key_candidates_urls) that match the typed text. ExtEditText shows it and
 * moves its selection with the D-pad.
 */
public class CandidateListView extends ListView {
    private SharedPreferences mPreference;
    private final ArrayAdapter<String> mAdapter;
    /** Row chosen with the D-pad, marked as checked; -1 until the user moves into the list. */
    private int mIndex = -1;

    public CandidateListView(Context context) {
        super(context);
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_activated_1);
        setAdapter(mAdapter);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setFocusable(true);
    }

    public void setPreference(SharedPreferences preference) {
        mPreference = preference;
    }

    /** Re-reads the store (URLs saved since setup count) and keeps those containing text. */
    int filter(String text) {
        List<String> matches = new ArrayList<>();
        Set<String> urls = mPreference == null ? null : mPreference.getStringSet("key_candidates_urls", null);
        if (urls != null) {
            String key = text.toLowerCase(Locale.ROOT);
            for (String url : urls) {
                if (url.toLowerCase(Locale.ROOT).contains(key)) {
                    matches.add(url);
                }
            }
        }
        Collections.sort(matches);
        mIndex = -1;
        clearChoices();
        mAdapter.clear();
        mAdapter.addAll(matches);
        return matches.size();
    }

    void moveSelection(int delta) {
        mIndex = Math.max(0, Math.min(getCount() - 1, mIndex + delta));
        setItemChecked(mIndex, true);
        setSelection(mIndex);
    }

    String getSelectedUrl() {
        return mIndex >= 0 && mIndex < getCount() ? mAdapter.getItem(mIndex) : null;
    }
}
