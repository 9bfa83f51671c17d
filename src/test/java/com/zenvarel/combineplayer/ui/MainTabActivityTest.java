package com.zenvarel.combineplayer.ui;

import static org.junit.Assert.assertEquals;

import com.google.android.material.tabs.TabLayout;
import com.zenvarel.Host;
import com.zenvarel.combineplayer.SharedPreferencesUtil;
import com.zenvarel.exoplayer2.demo.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void showsThreeTabsAndAFourthWhileExoPlayerIsSelected() {
        Host.setUp(storage.getRoot());
        TabLayout tabs = Host.launch(null).findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Local", tabs.getTabAt(0).getText().toString());
        assertEquals("Online", tabs.getTabAt(1).getText().toString());
        assertEquals("Settings", tabs.getTabAt(2).getText().toString());

        SharedPreferencesUtil.setSharedPreferenceItemValue(RuntimeEnvironment.getApplication(),
                "demoPreferenceSet", "selected_player", 1);
        tabs = Host.launch(null).findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
    }
}
