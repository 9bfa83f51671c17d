/*
 * The home screen shows Local, Online and Settings tabs. After player(1) selects ExoPlayer, a
 * newly launched home screen has a fourth tab.
 */
package com.zenvarel.combineplayer.ui;

import static org.junit.Assert.assertEquals;

import com.google.android.material.tabs.TabLayout;
import com.zenvarel.Host;
import com.zenvarel.exoplayer2.demo.R;

import org.junit.Test;

public class MainTabActivityTest extends TabTest {
    @Test
    public void showsThreeTabsAndAFourthWhileExoPlayerIsSelected() {
        TabLayout tabs = Host.launch(null).findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Local", tabs.getTabAt(0).getText().toString());
        assertEquals("Online", tabs.getTabAt(1).getText().toString());
        assertEquals("Settings", tabs.getTabAt(2).getText().toString());

        player(1);
        tabs = Host.launch(null).findViewById(R.id.tabs);
        // The fourth tab is the Online Samples list checked in ExoSampleChooseFragmentTest.
        assertEquals(4, tabs.getTabCount());
    }
}
