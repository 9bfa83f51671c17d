/*
 * Shows storage devices and lets the user walk their folders, listing subfolders and files whose
 * names end in one of the video or music suffixes, then opens a player with the current folder's
 * entries as a playlist. A click on a folder records the scroll state in positionStack
 * (addSelection) and starts a BrowserFileTask, which lists, sorts and filters on a worker thread
 * and fills the adapter in onPostExecute. Back goes through reFreshList: back() reloads the parent
 * with mFromBackKey set, so the finished task pops the saved scroll position, or the list falls
 * back to the device roots. mCurrentDir, pathLevel, isDeviceListShown and the refresh flags are
 * shared by these paths, and a mount receiver rebuilds the device list when storage changes.
 */
package com.zenvarel.combineplayer.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.zenvarel.combineplayer.MediaScanner;
import com.zenvarel.combineplayer.SharedPreferencesUtil;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.MoviePlayer;
import com.zenvarel.videoplayer.MovieUtils;
import com.zenvarel.videoplayer.PlayList;
import com.zenvarel.videoplayer.TimeoutTracker;
import com.google.android.exoplayer2.demo.PlayerActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileBrowserFragment extends ListFragment {

    private static final String TAG = "FileBrowserFragment";
    /**
     * Lowercase suffixes, leading dot included, tested by isMatchExtensions against the lowercased
     * file name; a file matching this table or MUSIC_EXTENSIONS is listed.
     */
    public static final String[] VIDEO_EXTENSIONS =
            new String[] {
                    ".3gp",
                    ".asf",
                    ".avi",
                    ".dat",
                    ".divx",
                    ".f4v",
                    ".flv",
                    ".h264",
                    ".lst",
                    ".m2ts",
                    ".m4v",
                    ".mkv",
                    ".mp2",
                    ".mp4",
                    ".mov",
                    ".mpe",
                    ".mpeg",
                    ".mpg",
                    ".mts",
                    ".rm",
                    ".rmvb",
                    ".ts",
                    ".tp",
                    ".mvc",
                    ".vc1",
                    ".vob",
                    ".wm",
                    ".wmv",
                    ".webm",
                    ".m2v",
                    ".pmp",
                    ".bit",
                    ".h265",
                    ".3g2",
                    ".mlv",
                    ".hm10",
                    ".ogm",
                    ".vp9",
                    ".trp",
                    ".bin",
                    ".ivf",
                    ".iso",
                    ".amv",
                    ".evo",
                    ".3gpp"
            };

    /**
     * Second suffix table checked by BrowserFileTask; ".mp2" and ".rm" are also in
     * VIDEO_EXTENSIONS, which changes nothing because either match adds the file.
     */
    public static final String[] MUSIC_EXTENSIONS =
            new String[] {
                    ".mp3", ".wma", ".m4a", ".aac", ".ape",
                    ".mp2", ".ogg", ".flac", ".alac", ".wav",
                    ".mid", ".xmf", ".mka", ".aiff", ".aifc",
                    ".aif", ".pcm", ".adpcm", ".ac3", ".rm",
                    ".dsf", ".wsd", ".dff",
            };
    /**
     * Keys of the device maps built by getDevices: KEY_NAME holds a display string, KEY_PATH a
     * File, and KEY_TYPE is set only for volumes found by reflection. updateDevice and
     * isDeviceRoot read only KEY_PATH.
     */
    public static final String KEY_NAME = "key_name";
    public static final String KEY_PATH = "key_path";
    public static final String KEY_TYPE = "key_type";
    public static final String TYPE_SDCARD = "type_sdcard";
    public static final String TYPE_UDISK = "type_udisk";
    public static final String TYPE_NAND = "type_nand";

    /**
     * Extra key under which updatePath returns the absolute path of a non-directory to the calling
     * activity.
     */
    public static final String EXTRA_FILE_PATH = "filebrowser";

    /**
     * Scratch values filled by addSelection; fromtop_piexl keeps its previous value when the
     * selected row has no visible child view.
     */
    private int item_position_selected ;
    private int item_position_first ;
    private int fromtop_piexl;
    /**
     * Browsing depth: addSelection raises it on every click, removeSelection and the device-list
     * branch of reFreshList lower it without going below 0, and the mount receiver resets it to 0.
     */
    private int pathLevel = 0;
    /**
     * Set when a file is opened; the next onResume calls reFreshList, which reloads the folder
     * holding that file.
     */
    private boolean needRefresh = false;
    /**
     * Set by reFreshList after back() starts a reload and cleared in onPostExecute; while set,
     * list clicks and further back refreshes are ignored.
     */
    private boolean isBackRefreshRunning = false;
    /**
     * Chooses how a clicked file is opened: true launches from plain file paths, false runs a
     * MediaScanner pass first to get content URIs. The scan timeout sets it back to true.
     */
    private boolean mUserFileUri = true;
    /**
     * Blocks list clicks from scanFile until the scan completes or times out.
     */
    private boolean isDuringScan = false;
    private MediaScanner mMediaScanner = null;
    /**
     * Milliseconds given to mScanTimeoutTracker; after that the scan is stopped and playback
     * starts from file paths.
     */
    private static final long SCAN_TIMEOUT_MS = 6000;

    /**
     * Request code shared by both permission requests in onResume and matched in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0;
    private boolean mPermissionGranted = false;
    /**
     * True while the adapter holds device roots; onBackPressed then returns false so the host
     * activity handles back. BrowserFileTask clears it as soon as it lists a folder.
     */
    private boolean isDeviceListShown = true;
    /**
     * Limits the permission check and first device fill to the first onResume; later resumes only
     * react to needRefresh.
     */
    private boolean isFirstResume = true;
    /**
     * Built by doInBackground and copied into the adapter by onPostExecute; onDestroyView nulls
     * it, which onPostExecute treats as nothing to show.
     */
    private List<File> mFilePaths = null;
    /**
     * Set by back() so the next onPostExecute restores the popped scroll position instead of
     * scrolling to the top.
     */
    private boolean mFromBackKey = false;
    StorageManager mStorageManager;
    /**
     * Scroll positions saved on each click, newest on top; created in onCreate and nulled in
     * onDestroy, and both addSelection and removeSelection do nothing while it is null.
     */
    private Deque<ItemPosition> positionStack;
    List<Map<String, Object>> mDevList;
    private FileListItemAdapter mAdapter;
    private ProgressBar mLoadingProgress;
    private View root = null;
    /**
     * Index of the clicked entry passed to the players; set from the raw adapter position in
     * onListItemClick, and findFileListAndPosition rewrites it to the index among files only.
     */
    private int mPositionInList = 0;
    /**
     * Directory last listed by BrowserFileTask, or the file just clicked; reFreshList walks up
     * from it, so it must be set before any back refresh.
     */
    private File mCurrentDir;
    private TimeoutTracker mScanTimeoutTracker = new TimeoutTracker("ScanTimeoutTracker", false, true);
    private ProgressDialog mScanProgressDialog;
    /**
     * Delays showing the scan dialog; removeCallbacksAndMessages(null) on it cancels that pending
     * show once the scan ends or times out.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        root = inflater.inflate(R.layout.activity_file_browser, container, false);
        root.requestFocus();
        // Must be set before getDevices runs on the next line, because the reflective volume
        // lookup invokes its methods on this manager.
        mStorageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
        mDevList = getDevices();
        // The adapter starts empty; updateDevice fills it from onResume or
        // onRequestPermissionsResult once permission is confirmed.
        mAdapter = new FileListItemAdapter(getContext());
        setListAdapter(mAdapter);

        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Only the first entry of grantResults decides; a denial, or an empty array from an
        // interrupted request, finishes the hosting activity.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i(TAG, "user granted the permission!");
                    mPermissionGranted = true;
                    // Devices are read again because storage could not be listed before the grant,
                    // so the list built in onCreateView may lack entries.
                    mDevList = getDevices();
                    updateDevice(mDevList);
                    isDeviceListShown = true;
                } else {
                    Log.i(TAG, "user denied the permission!");
                    mPermissionGranted = false;
                    getActivity().finish();
                }
                return;
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Both guards drop the click before anything is pushed on positionStack, so an ignored
        // click leaves navigation state untouched.
        if (isBackRefreshRunning) {
            Log.i(TAG, "back refresh running, ignore list item click event");
            return;
        }
        if (isDuringScan) {
            Log.i(TAG, "during scan, do nothing");
            return;
        }
        // The adapter holds File objects for device roots and folder entries alike, so the same
        // click path opens a device root as a folder.
        File file = (File) mAdapter.getItem(position);
        // Pushed for files too: the folder reload triggered later through needRefresh runs with
        // mFromBackKey set and pops this entry to restore the row.
        addSelection();
        if (file.isDirectory()) {
            updatePath(file);
        } else {
            // With mCurrentDir set to the file, reFreshList on the next resume finds a listable
            // parent that is not a device root, so back() reloads the enclosing folder.
            needRefresh = true;
            mCurrentDir = file;
            Log.e(TAG, "@@@-2-onListItemClick:" + ",file.getAbsolutePath():" + file.getAbsolutePath());
            if (mUserFileUri) {
                startActivityForFile(position);
            } else {
                // The scan list takes every adapter entry, folders included, and mPositionInList
                // keeps the raw adapter index matching that list.
                ArrayList<String> fileList = new ArrayList<>();
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    fileList.add(((File) mAdapter.getItem(i)).getAbsolutePath());
                }

                mPositionInList = position;
                scanFile(fileList, position);
                isDuringScan = true;
            }
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Reads the "selected_player" preference: 0 hands the PlayList singleton every adapter path,
     * folders included, with the raw position and opens MoviePlayer; 1 opens PlayerActivity with
     * an intent whose list skips folders. Any other value launches nothing.
     */
    private void startActivityForFile(int position) {

        MovieUtils.LOGI(TAG, "position:" + position);
        List<String> filelist = new ArrayList<>();
        int playerSelection = SharedPreferencesUtil.getSharedPreferenceItemValue(
                                 getActivity(), "demoPreferenceSet", "selected_player");
        if (playerSelection == 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                filelist.add(((File) mAdapter.getItem(i)).getAbsolutePath());
            }
            PlayList.getinstance().setUseUri(false);
            PlayList.getinstance().setlist(filelist, position);

            Intent mpintent = new Intent(getActivity(), MoviePlayer.class);
            mpintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mpintent);
        } else if (playerSelection == 1) {
            Intent intent = getPlayListIntentForExo(mAdapter, position);
            intent.setClass(getActivity(), PlayerActivity.class);
            Log.e(TAG, "@@@-1-onListItemClick:" + intent);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

    }

    /**
     * Builds "uri_N" extras from non-directory entries only, counting N separately from the
     * adapter index. Example: adapter [dirA, dirB, x.mp4, y.mkv] with position 3 gives uri_0=x,
     * uri_1=y and startIndex=1. If position names a folder no startIndex is written.
     */
    private Intent getPlayListIntentForExo(FileListItemAdapter adapter, int position) {
        Intent intent = new Intent("com.google.android.exoplayer.demo.action.VIEW_LIST");
        int index = 0;
        for (int i = 0; i < adapter.getCount(); i++){
            File item = (File) adapter.getItem(i);
            if (item.isDirectory()) {
                continue;
            }
            Uri uri = Uri.fromFile(item);
            intent.putExtra("uri_"+index, uri.toString());
            if (i == position){
                intent.putExtra("startIndex", index);
                Log.i(TAG, "startIndex:"+index);
            }
            index++;
        }
        return intent;
    }

    /**
     * Same numbering over scanned URIs, skipping those whose text contains "/file/" unless it also
     * contains "/null/". Example: [u0, skipped, u2] with position 2 gives uri_0=u0, uri_1=u2,
     * startIndex=1. No explicit class is set on this intent, so it is resolved by its action.
     */
    private Intent getPlayListIntentForExo(ArrayList<Uri> mediaUri, int position) {
        Intent intent = new Intent("com.google.android.exoplayer.demo.action.VIEW_LIST");
        int index = 0;
        for (int i = 0; i < mediaUri.size(); i++){
            Uri uri = mediaUri.get(i);
            if (uri.toString().contains("/file/") && !uri.toString().contains("/null/")) {
                continue;
            }
            intent.putExtra("uri_"+index, uri.toString());
            if (i == position){
                intent.putExtra("startIndex", index);
                Log.i(TAG, "startIndex:"+index);
            }
            index++;
        }
        return intent;
    }

    /**
     * Collects paths of regular files only and moves mPositionInList to the clicked file's index
     * among them. Example: [dir, a.mp3, b.mp3] with position 2 returns [a, b] and sets
     * mPositionInList to 1; a folder position leaves it unchanged.
     */
    private ArrayList<String> findFileListAndPosition(int position) {
        int index = 0;
        ArrayList<String> fileList = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            File file = (File) mAdapter.getItem(i);
            if (!file.isFile()) {
                continue;
            }
            if (i == position) {
                Log.i(TAG, "find the new position is:"+index);
                mPositionInList = index;
            }
            fileList.add(index++, file.getAbsolutePath());

        }

        return fileList;
    }

    @Override
    public void onResume() {
        super.onResume();
        MovieUtils.LOGI(TAG, "onResume");
        // The first resume checks permission: up to SDK_INT 32 READ_EXTERNAL_STORAGE alone, above
        // that both READ_MEDIA_AUDIO and READ_MEDIA_VIDEO must be granted. When a request goes
        // out, the device list is filled later by onRequestPermissionsResult.
        if (isFirstResume) {
            if (Build.VERSION.SDK_INT <= 32) {
                    if (PackageManager.PERMISSION_GRANTED
                                    != ContextCompat.checkSelfPermission(getActivity(),
                                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            Log.d(TAG, "[onCreate]requestPermissions");
                            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    } else {
                            mPermissionGranted = true;
                            updateDevice(mDevList);
                    }
            } else {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                            Log.d(TAG, "has permission,updateDevice");
                            mPermissionGranted = true;
                            updateDevice(mDevList);
                    } else {
                            requestPermissions(new String[] {Manifest.permission.READ_MEDIA_AUDIO,Manifest.permission.READ_MEDIA_VIDEO},
                                                       MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                            Log.d(TAG, "request permission");
                    }

            }
            isFirstResume = false;
        } else {
            // Set when a file was opened; refreshing here reloads the folder the user left for the
            // player.
            if (needRefresh) {
                reFreshList();
                needRefresh = false;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MovieUtils.LOGI(TAG, "onStop");
    }

    @Override
    public void onStart() {
        super.onStart();
        MovieUtils.LOGI(TAG, "onStart");
    }

    /**
     * Called from the scan listener with the scanned URIs: 0 gives PlayList both the path list and
     * the URI list with mPositionInList and opens MoviePlayer, 1 builds the URI playlist intent.
     * Other values launch nothing.
     */
    private void startPlayActivityForUri(ArrayList<Uri> mediaUri, ArrayList<String> fileList) {

        Log.e(TAG, "@@@-1-onListItemClick:");
        int playerSelection = SharedPreferencesUtil.getSharedPreferenceItemValue(
                                 getActivity(), "demoPreferenceSet", "selected_player");
        if (playerSelection == 0) {

            PlayList.getinstance().setUseUri(true);
            PlayList.getinstance().setlist(fileList, mPositionInList);
            PlayList.getinstance().setUriList(mediaUri, mPositionInList);
            Intent mpintent = new Intent(getActivity(), MoviePlayer.class);
            mpintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mpintent);
        }else if (playerSelection == 1) {
            Intent intent = getPlayListIntentForExo(mediaUri, mPositionInList);
            Log.e(TAG, "@@@-1-onListItemClick:" + intent);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            Log.e(TAG, "@@@-2-onListItemClick:" + ",file path:");
        }

    }

    /**
     * Records the selected row, the pixel offset of its view from the list top and the current
     * depth, then pushes them. getChildAt takes an index relative to the first visible row:
     * selected 7 with first visible 5 reads child 2.
     */
    private void addSelection() {
        item_position_selected = getListView().getSelectedItemPosition();
        item_position_first = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(item_position_selected - item_position_first);
        if (v != null) {
            fromtop_piexl = v.getTop();
        }
        int level = pathLevel;

        ItemPosition itemPosition = new ItemPosition(item_position_selected, fromtop_piexl, level);

        if (positionStack != null) {
            positionStack.push(itemPosition);
            MovieUtils.LOGI(TAG, "addSelection--, selected pos:" + item_position_selected
                    + ",piexl pos:" + fromtop_piexl + ",path level:" + level);
            pathLevel++;
        }

    }

    /**
     * Pops the newest saved position and scrolls it back at its old pixel offset; with an empty or
     * null stack nothing moves and pathLevel is unchanged.
     */
    private void removeSelection() {
        if (positionStack != null && positionStack.size() > 0) {
            if (pathLevel > 0) {
                pathLevel--;
            }
            MovieUtils.LOGI(TAG, "stack size before pop:" + positionStack.size());
            ItemPosition itemPosition = positionStack.pop();
            MovieUtils.LOGI(TAG,
                    "removeSelection--,setSelectionFromTop, selected pos:"
                            + itemPosition.selectPosition + ",pixel pos:"
                            + itemPosition.pixFromTop + ",path level:" + itemPosition.pathLevel);
            getListView().setSelectionFromTop(itemPosition.selectPosition, itemPosition.pixFromTop);
        }
    }

    /**
     * Returns true when it consumed back by moving up a level; in the device list it returns false
     * whether or not the activity is attached, letting the host handle back.
     */
    public boolean onBackPressed() {

        if (isDeviceListShown){
            if(getActivity() != null){
                Log.i(TAG, "on back pressed activity to be finish");
                // only when in the device list it can back the super activity
                return false;
            } else {
                Log.e(TAG, "error, on back pressed activity is null");
                return false;
            }
        } else {
            reFreshList();
            return true;
        }
    }

    private void reFreshList() {
        if (isBackRefreshRunning) {
            Log.i(TAG, "back refresh running, ignore this back event");
            return;
        }
        // Relies on mCurrentDir being set, which holds after any folder listing or file click, the
        // only ways to reach this method.
        MovieUtils.LOGI(TAG, "refreshList,currentDir:" + mCurrentDir.getAbsolutePath() + ",current level:" + (pathLevel - 1));
        // Goes up while the parent can be listed. At a device's root, or when the parent cannot be
        // read, it returns to the device list instead.
        if (hasParentFolderList(mCurrentDir) && !isDeviceRoot(mCurrentDir)) {
            MovieUtils.LOGI(TAG, "back");
            back();
            // Set after back() has started the reload; onPostExecute runs later on the main thread
            // and clears it, so the order here is safe.
            isBackRefreshRunning = true;
        } else {
            if (pathLevel > 0) {
                pathLevel--;
            } else {
                Log.i(TAG, "pathlevel not > 0");
            }
            isDeviceListShown = true;
            // Returning to the device list rebuilds it from the current storage state and pops the
            // scroll position saved when the device root was opened.
            mDevList = getDevices();
            updateDevice(mDevList);
            MovieUtils.LOGI(TAG, "the  level:" + pathLevel);
            removeSelection();
            isBackRefreshRunning = false;
        }
    }

    /**
     * File.equals compares abstract paths, so this matches when mCurrentDir is exactly one of the
     * File roots stored under KEY_PATH.
     */
    private boolean isDeviceRoot(File dir) {
        for (Map<String, Object> dev : mDevList) {
            if (dir.equals(dev.get(KEY_PATH))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null parent leaves mFromBackKey false and starts no reload.
     */
    private void back() {
        File file = mCurrentDir.getParentFile();
        if (file != null) {
            mFromBackKey = true;
            updatePath(file);
        }
    }

    /**
     * Directories load asynchronously through BrowserFileTask; anything else is returned as the
     * activity result and the activity finishes.
     */
    private void updatePath(File file) {
        if (file == null) {
            Log.e(TAG, "updatePath file is null");
            mFromBackKey = false;
            return ;
        }

        if (file.isDirectory()) {
            browserFile(file);
        } else {
            // Not a directory: hand the path back to the calling activity.
            Log.d(TAG, "update path--not directory");
            Intent intent = new Intent();
            intent.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * True only when the parent exists and listFiles on it returns an array, which it does not for
     * an unreadable parent or an I/O error.
     */
    public boolean hasParentFolderList(File srcFile) {
        boolean has = false;
        if (srcFile == null) {
            return has;
        }
        File file = srcFile.getParentFile();
        if (srcFile != null
                && file != null
                && file.listFiles() != null) {
            has = true;
        }
        return has;
    }

    /**
     * Replaces the adapter contents with the device root Files in list order, ignoring names; the
     * data list is changed directly, so notifyDataSetChanged is needed to redraw.
     */
    private void updateDevice(List<Map<String, Object>> list) {

        mAdapter.clear();
        for (Map<String, Object> map : list) {
            mAdapter.getData().add((File)map.get(KEY_PATH));
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adds primary external storage only when it lists at least one entry, then asks the
     * platform's hidden volume API through reflection for readable volumes whose type is 0. Any
     * reflection or cast failure is caught and logged, and the list keeps whatever was found
     * before it.
     */
    public List<Map<String, Object>> getDevices() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        File storagePath = new File(Environment.getExternalStorageDirectory().getPath());
        if (storagePath.exists() && storagePath.isDirectory() &&
                storagePath.listFiles() != null && storagePath.listFiles().length > 0) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(KEY_NAME, "Local Disk");
            map.put(KEY_PATH, Environment.getExternalStorageDirectory());
            list.add(map);
        }
        try {
            Class<?> volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
            Method method_getBestVolumeDescription = StorageManager.class.getMethod("getBestVolumeDescription", volumeInfoClass);
            Method method_getVolumes = StorageManager.class.getMethod("getVolumes");

            Method method_isReadable = volumeInfoClass.getMethod("isMountedReadable");
            Method method_getType = volumeInfoClass.getMethod("getType");
            Method method_getPath = volumeInfoClass.getMethod("getPath");

            // Each volume object is queried through the Method handles looked up above; an absent
            // class or method ends the lookup at the catch below.
            List<?> volumes = (List<?>) method_getVolumes.invoke(mStorageManager);
            for (Object obj : volumes) {
                if (obj != null
                    && (Boolean)method_isReadable.invoke(obj)
                    && (Integer)method_getType.invoke(obj) == 0) {
                    File file = (File)method_getPath.invoke(obj);
                    String name = (String)method_getBestVolumeDescription.invoke(mStorageManager, obj);
                    Map<String, Object> maps = new HashMap<String, Object>();
                    maps.put(KEY_NAME, name);
                    maps.put(KEY_PATH, file);
                    maps.put(KEY_TYPE, TYPE_SDCARD);
                    Log.i(TAG, "[getDevices]volume path:" + file);
                    list.add(maps);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "[getDevices]Exception ex:" + ex);
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Case-insensitive suffix test: "Movie.MP4" becomes "movie.mp4" and matches ".mp4". An empty
     * table returns false.
     */
    public static boolean isMatchExtensions(File file, String[] extensions) {
        String filename = file.getName().toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (filename.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MovieUtils.LOGI(TAG, "onDestroy");
        if (positionStack != null) {
            positionStack.clear();
            positionStack = null;
        }
        getActivity().unregisterReceiver(mMountReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The mount receiver is registered here, before the view exists, and stays registered
        // until onDestroy.
        super.onCreate(savedInstanceState);
        MovieUtils.LOGI(TAG, "onCreate");
        registerMountReceiver();
        if (positionStack == null) {
            positionStack = new ArrayDeque<ItemPosition>();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MovieUtils.LOGI(TAG, "onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MovieUtils.LOGI(TAG, "onDestroyView");
        if (mDevList != null) {
            mDevList.clear();
            mDevList = null;
        }
        if (mFilePaths != null) {
            mFilePaths.clear();
            mFilePaths = null;
        }
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter = null;
        }
        if (root != null) {
            root = null;
        }
    }

    /**
     * Saved list state for one level; removeSelection uses selectPosition and pixFromTop, and
     * pathLevel only appears in its log.
     */
    class ItemPosition {
        public int selectPosition = 0;
        public int pixFromTop = 0;
        public int pathLevel = 0;

        public ItemPosition(int pos, int pix, int level) {
            selectPosition = pos;
            pixFromTop = pix;
            pathLevel = level;
        }
    }

    /**
     * Lists one folder: onPreExecute and onPostExecute run on the main thread, doInBackground on a
     * worker thread, which fills mFilePaths and sets mCurrentDir and isDeviceListShown for the
     * main thread to use.
     */
    private final class BrowserFileTask extends AsyncTask<File, Void, Void> {
        @Override
        protected void onPreExecute() {
            // The spinner is added once to the activity's content frame, hidden, and reused by
            // every later task.
            if (mLoadingProgress == null) {
                FrameLayout content = (FrameLayout) getActivity().findViewById(android.R.id.content);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                mLoadingProgress = new ProgressBar(getContext());
                mLoadingProgress.setLayoutParams(params);
                content.addView(mLoadingProgress);
                mLoadingProgress.setVisibility(View.GONE);
            }

            // Shows the spinner only when the listing is still running after one second, so quick
            // folders show no flicker.
            mLoadingProgress.postDelayed(() -> {
                // Ensure if no cancel and no finish, making progress bar visible.
                if (getStatus() != Status.FINISHED
                        && mLoadingProgress.getVisibility() == View.GONE) {
                    mLoadingProgress.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }

        @Override
        protected synchronized Void doInBackground(File... params) {
            mFilePaths = new ArrayList<File>();
            mCurrentDir = params[0];
            // A folder is on screen now, not the device list, so back goes up again.
            isDeviceListShown = false;
            Log.i(TAG, "BrowserFileTask, doInBackground begin,current parent dir:" + params[0].getName());
            // A null result, from an unreadable folder or an I/O error, leaves mFilePaths empty,
            // so the folder shows no entries.
            File[] files = params[0].listFiles();
            if (files != null) {
                Log.i(TAG, "doInBackground-file size:" + files.length);
            } else {
                Log.i(TAG, "doInBackground-file size: 0");
            }

             if (files != null) {
                // Arrays.asList is backed by files, so sorting fileList also reorders files, which
                // the loop below iterates.
                List<File> fileList = Arrays.asList(files);
                try {
                    // Sort folders before files, then by name.
                    Collections.sort(fileList, new Comparator<File>() {
                        @Override
                        public int compare(File object1, File object2) {
                            if ((object1.isDirectory()) && (object2.isFile())) {
                                return -1;
                            }
                            else if ((object1.isFile()) && (object2.isDirectory())) {
                                return 1;
                            }
                            // Names compare with case-sensitive String.compareTo, so "Z.mp4" sorts
                            // before "a.mp4".
                            return object1.getName().compareTo(object2.getName());
                        }
                    });
                } catch (IllegalArgumentException iae) {
                    Log.e(TAG, "updatePath IllegalArgumentException:" + iae);
                }
                // Keeps every folder and only files matching either suffix table. Example:
                // [Movies/, empty/, a.mp4, b.txt] yields Movies, empty, a.mp4.
                for (File file : files) {
                    // Empty folders are listed through this branch.
                    if ((file.isDirectory())
                            && file.list() != null && file.list().length == 0
                            && mFilePaths != null) {
                        mFilePaths.add(file);
                    } else {
                        if (((file.isFile() && (isMatchExtensions(file, VIDEO_EXTENSIONS)
                                                ||isMatchExtensions(file, MUSIC_EXTENSIONS)))
                                || file.isDirectory()) && mFilePaths != null) {
                            mFilePaths.add(file);
                        }
                        // Reached for every entry that is not an empty folder, whether or not it
                        // was added.
                        isDeviceListShown = false;
                    }
                }
                Log.i(TAG, "BrowserFileTask, doInBackground end");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mLoadingProgress.getVisibility() == View.VISIBLE) {
                mLoadingProgress.setVisibility(View.GONE);
            }

            Log.i(TAG, "onpostExecute");
            if(mFilePaths != null) {
                mAdapter.clear();
                mAdapter.getData().addAll(mFilePaths);
                mAdapter.notifyDataSetChanged();
                if (mFromBackKey) {
                    Log.i(TAG, "onPostExecute--from back key");
                    removeSelection();
                    mFromBackKey = false;
                }
                else {
                    getListView().setSelectionFromTop(0, 0);
                }
                isBackRefreshRunning = false;
            } else {
                // mFilePaths is null only after onDestroyView, so nothing is shown and only the
                // back flag is reset.
                Log.e(TAG, "error, mFilePaths is null");
                mFromBackKey = false;
                return;
            }
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "BrowserFileTask, onCancelled");
            if (mLoadingProgress.getVisibility() == View.VISIBLE) {
                mLoadingProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Listens for the platform mount, unmount and eject broadcasts plus three extra actions. The
     * "file" data scheme is needed because these broadcasts carry a file URI, and a filter without
     * a scheme does not match intents that carry data.
     */
    private void registerMountReceiver() {
        IntentFilter mountFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mountFilter.addAction(Intent.ACTION_MEDIA_EJECT);

        mountFilter.addAction("com.droidvold.action.MEDIA_UNMOUNTED");
        mountFilter.addAction("com.droidvold.action.MEDIA_MOUNTED");
        mountFilter.addAction("com.droidvold.action.MEDIA_EJECT");
        mountFilter.addDataScheme("file");
        getActivity().registerReceiver(mMountReceiver, mountFilter);
        MovieUtils.LOGI(TAG, "[registerMountReceiver]mMountReceiver:" + mMountReceiver);
    }

    /**
     * Rebuilds mDevList on every event but redraws the device list only when it is on screen or
     * when mCurrentDir lies outside primary storage by substring test. Example: primary
     * "/storage/emulated/0" and current "/mnt/usb/Movies" redraws and resets pathLevel to 0.
     */
    private BroadcastReceiver mMountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String path = intent.getData().getPath();

            if (action == null || path == null) {
                MovieUtils.LOGI(TAG, "onReceive mount unmount event--action or path is null");
                return;
            }
            MovieUtils.LOGI(TAG, "onReceive action:" + action + ",mCurrentDir:"+ mCurrentDir + ",mpathLevel:" + pathLevel);
            mDevList = getDevices();
            if (isDeviceListShown
                    || (mCurrentDir != null
                        && !mCurrentDir.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath()))) {
                updateDevice(mDevList);
                pathLevel = 0;
            }
        }
    };

    /**
     * A new task per call because an AsyncTask instance runs only once; execute queues tasks on
     * the serial executor, so listings finish in call order.
     */
    private void browserFile(File file) {
        Log.d(TAG, "BrowserFile parent path=" + file.getAbsolutePath());
        BrowserFileTask browserFileTask = new BrowserFileTask();
        browserFileTask.execute(file);
    }

    /**
     * Shows a "please wait" dialog after one second, scans the given paths for content URIs and
     * starts the player when the scan reports back. If 6000 ms pass first, the scan stops and
     * playback falls back to file paths at mPositionInList.
     */
    public void scanFile(ArrayList<String> fileList, int index) {

        Log.d(TAG, "File scan, select position: " + index);

        if (mScanProgressDialog == null) {
            mScanProgressDialog = new ProgressDialog(getActivity());
            mScanProgressDialog.setMessage("please wait");
        }
        // Delayed so a quick scan ends before the dialog appears; both listeners clear this
        // pending show.
        mHandler.postDelayed(() -> mScanProgressDialog.show(), 1000);

        // get uri of file for file list, then start the player
        String[] searchList = new String[fileList.size()];
        fileList.toArray(searchList);
        mMediaScanner = new MediaScanner(getActivity(), new MediaScanner.ScanListener() {
            public void onScanComplete(ArrayList<Uri> mediaList) {
                Log.i(TAG, "onScanComplete");
                mHandler.removeCallbacksAndMessages(null);
                if (mScanProgressDialog != null && mScanProgressDialog.isShowing()) {
                    Log.d(TAG, "scan end, cancel scan ui");
                    mScanProgressDialog.cancel();
                }
                mScanTimeoutTracker.stopTrack();
                // The original path list goes along with the URIs so MoviePlayer gets both lists
                // aligned on mPositionInList.
                startPlayActivityForUri(mediaList, fileList);
                isDuringScan = false;
            }
        });

        mMediaScanner.scanFiles(searchList, null);
        // Timeout and listener are set before startTrack so the tracker fires with the scan's
        // settings.
        mScanTimeoutTracker.setTimeoutValue(SCAN_TIMEOUT_MS);
        mScanTimeoutTracker.setTrackListener(new TimeoutTracker.TimeoutListener() {
            public void onTimeout() {
                Log.d(TAG, "scan onTimeout");
                mHandler.removeCallbacksAndMessages(null);
                if (mScanProgressDialog != null && mScanProgressDialog.isShowing()) {
                    Log.d(TAG, "timeout, cancel scan ui");
                    mScanProgressDialog.cancel();
                }
                Toast.makeText(getContext(), "can't get the content uri!", Toast.LENGTH_SHORT).show();
                mMediaScanner.stopScan();

                mScanTimeoutTracker.stopTrack();

                // From here on clicks open files straight from their paths without scanning.
                mUserFileUri = true;
                startActivityForFile(mPositionInList);
                isDuringScan = false;
            }
        });
        mScanTimeoutTracker.startTrack();
    }
}
