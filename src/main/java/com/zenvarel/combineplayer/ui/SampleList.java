package com.zenvarel.combineplayer.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Named groups of named URIs, read from a JSON array of
 * {"name": "...", "samples": [{"name": "...", "uri": "..."}]}, listed with a header row per group.
 * Used by ExoSampleChooseFragment (shipped asset) and OnlineChooserActivity (online.list.json).
 */
public class SampleList extends BaseAdapter {
    /** {name, uri}; a group header has a null uri. */
    private final List<String[]> mRows = new ArrayList<>();
    private final LayoutInflater mInflater;

    /** Reads and closes in. */
    SampleList(Context context, InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        mInflater = LayoutInflater.from(context);
        JSONArray groups = new JSONArray(out.toString("UTF-8"));
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            mRows.add(new String[] {group.getString("name"), null});
            JSONArray samples = group.getJSONArray("samples");
            for (int j = 0; j < samples.length(); j++) {
                JSONObject sample = samples.getJSONObject(j);
                mRows.add(new String[] {sample.getString("name"), sample.getString("uri")});
            }
        }
    }

    /** The sample's URI, or null for a group header. */
    String getUri(int position) {
        return mRows.get(position)[1];
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position)[0];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getUri(position) != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(mRows.get(position)[0]);
        // Group headers are bold.
        view.setTypeface(null, getUri(position) == null ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}
