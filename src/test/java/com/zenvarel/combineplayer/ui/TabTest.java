package com.zenvarel.combineplayer.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zenvarel.Host;
import com.zenvarel.combineplayer.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The home screen from the launcher, a tab at a time, as a D-pad user drives it. */
@RunWith(RobolectricTestRunner.class)
public abstract class TabTest {
    static final File ONLINE_LIST = new File(SettingsFragment.RES_PATH);
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void host() {
        Host.setUp(storage.getRoot());
        // The listing task's background thread, run in step with the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void removeOnlineList() {
        ONLINE_LIST.delete();
        ONLINE_LIST.getParentFile().delete();
    }

    void player(int player) {
        SharedPreferencesUtil.setSharedPreferenceItemValue(app, "demoPreferenceSet", "selected_player", player);
    }

    /** Starts the app and opens tab {@code tab}. */
    MainTabActivity home(int tab) {
        MainTabActivity home = (MainTabActivity) Host.launch(null);
        home.viewPager.setCurrentItem(tab, false);
        Host.run(100);
        return home;
    }

    /** The fragment of the current page. */
    static Fragment fragment(MainTabActivity home) {
        return (Fragment) home.getPageAdapter().instantiateItem(home.viewPager, home.viewPager.getCurrentItem());
    }

    /** A D-pad key, which takes the window out of touch mode as on the device. */
    static void key(Activity activity, int code) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.run(100);
    }

    /** Row labels of a list, all rows. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            out.add(item instanceof File ? ((File) item).getName() : String.valueOf(item));
        }
        return out;
    }

    static void click(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        Host.run(100);
    }
}
