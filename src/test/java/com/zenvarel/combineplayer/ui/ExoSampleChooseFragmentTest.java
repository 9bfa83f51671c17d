/*
 * With ExoPlayer chosen, the fourth tab lists the bundled samples under MP4 and WebM headers.
 * Clicking a sample starts PlayerActivity with the VIEW action and the sample's address.
 */
package com.zenvarel.combineplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.exoplayer2.demo.PlayerActivity;
import com.google.android.material.tabs.TabLayout;
import com.zenvarel.exoplayer2.demo.R;

import org.junit.Test;

import java.util.Arrays;

public class ExoSampleChooseFragmentTest extends TabTest {
    @Test
    public void listsTheShippedSamplesAndOpensTheChosenOne() {
        player(1);
        MainTabActivity home = home(3);
        assertEquals("Online Samples", ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).getText().toString());
        ListView list = (ListView) fragment(home).getView();
        // Each header row is followed by its two samples, so row 5 is the WebM "Test clip 300".
        assertEquals(Arrays.asList("MP4", "Sintel trailer", "Test clip 300", "WebM", "Sintel trailer", "Test clip 300"),
                rows(list));
        shadowOf(list).performItemClick(5);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.google.android.exoplayer.demo.action.VIEW", intent.getAction());
        assertEquals("https://media.w3.org/2010/05/video/movie_300.webm", intent.getDataString());
    }
}
