/*
 * Supplies rows for a list of files, each row showing a type icon and the file's name. Callers
 * fill or empty the backing list through getData and clear, and the list view then calls getCount
 * and getView for each position. getView recycles row views through a holder stored in the view's
 * tag. It picks one of three bitmaps that the constructor decodes once and every row shares.
 */
package com.zenvarel.combineplayer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvarel.exoplayer2.demo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListItemAdapter extends BaseAdapter {

    /**
     * Live backing list; getData hands out this same object, so edits made by a caller change what
     * the adapter shows.
     */
    private List<File> mFilePaths ;
    class ViewHolder {
        public ImageView mIconView;
        public TextView mFileNameView;

    }
    private Bitmap iconFolder;
    private Bitmap iconAudio;
    private Bitmap iconVideo ;
    @Override
    public View getView(int position, View convertview, ViewGroup container) {
        ViewHolder holder;
        View view;
        // A fresh row is inflated and its two child views cached in its tag, so a recycled row
        // skips the findViewById lookups.
        if (convertview == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(container.getContext()).inflate(R.layout.file_item, container, false);
            holder.mIconView = view.findViewById(R.id.image_type);
            holder.mFileNameView = view.findViewById(R.id.filename);
            view.setTag(holder);
        } else {
            view = convertview;
            holder = (ViewHolder) view.getTag();
        }
        File file = mFilePaths.get(position);
        // Directories get the folder icon and regular files matching the video extension list get
        // the video icon. Anything else, including entries that are neither, falls back to the
        // audio icon.
        if (file.isDirectory()) {
            holder.mIconView.setImageBitmap(iconFolder);
        } else if (file.isFile() && (FileBrowserFragment.isMatchExtensions(file, FileBrowserFragment.VIDEO_EXTENSIONS))) {
            holder.mIconView.setImageBitmap(iconVideo);
        } else {
            holder.mIconView.setImageBitmap(iconAudio);
        }
        holder.mFileNameView.setText(file.getName());
        return view;
    }

    public FileListItemAdapter(Context context) {
        mFilePaths = new ArrayList<>();
        iconFolder = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.item_type_dir);
        iconAudio = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.item_type_music);
        iconVideo = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.item_type_video);
    }
    public void clear() {
        if (mFilePaths != null) {
            mFilePaths.clear();
        }
    }
    public List<File> getData() {
        return mFilePaths;
    }

    @Override
    public int getCount() {
        return mFilePaths != null ? mFilePaths.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mFilePaths == null ? null : mFilePaths.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so an id follows a file only while the list order stays
        // unchanged.
        return position;
    }
}
