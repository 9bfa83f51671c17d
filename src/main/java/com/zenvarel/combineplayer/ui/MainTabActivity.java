/*
 * Hosts the tabbed main screen: a view pager fed by a page adapter and mirrored by a tab strip.
 * The page-change callback records which page is showing, and that position decides where input
 * goes. Back presses on page 0 go first to the file browser fragment, and key presses on page 1 go
 * first to the online fragment. The activity's default handling runs only when the fragment
 * declines. The on-screen back button routes into the same back handling, and the adapter is
 * refreshed on each start and released on destroy.
 */
package com.zenvarel.combineplayer.ui;

import static com.zenvarel.videoplayer.MovieUtils.LOGI;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenvarel.exoplayer2.demo.R;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

public class MainTabActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private final static String TAG = "MainTabActivity";
    ViewPager viewPager = null;
    private MyPagerAdapter sectionsPagerAdapter = null;
    private int currentSelectedPos = 0;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGI(TAG, "onCreate");
        setContentView(R.layout.activity_main_combine);
        backButton = findViewById(R.id.back_button);
        // The on-screen back button appears only on devices reporting a touchscreen; otherwise it
        // is removed from the layout.
        backButton.setVisibility(this.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TOUCHSCREEN) ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(this);
        // The adapter gets only a weak reference to this activity, so the adapter alone does not
        // keep the activity alive.
        sectionsPagerAdapter = new MyPagerAdapter(new WeakReference<AppCompatActivity>(this),
                getSupportFragmentManager());

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
        // Keeps up to four pages on each side of the current one alive, so switching tabs does not
        // tear down their fragments.
        viewPager.setOffscreenPageLimit(4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOGI(TAG, "onDestroy");
        if (sectionsPagerAdapter != null) {
            sectionsPagerAdapter.destroy();
            sectionsPagerAdapter = null;
        }
        viewPager.removeOnPageChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LOGI(TAG, "onStart");
        if (sectionsPagerAdapter != null) {
            sectionsPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        if (currentSelectedPos == 0) {
            // Fetches the fragment at page 0 from the adapter and casts it, which assumes that
            // page is the file browser. A false result means the fragment had nothing of its own
            // to go back to, so the activity handles the press.
            FileBrowserFragment fragment = (FileBrowserFragment) sectionsPagerAdapter
                    .instantiateItem(viewPager, currentSelectedPos);
            if (!fragment.onBackPressed()) {
                LOGI(TAG, "fragment not deal");
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (currentSelectedPos == 1) {
            OnlineFragment fragment = (OnlineFragment) sectionsPagerAdapter
                    .instantiateItem(viewPager, currentSelectedPos);
            // A true result means the online fragment consumed the key, so the activity's own
            // handling is skipped.
            if (!fragment.onKeyDown(keyCode, event)) {
                return super.onKeyDown(keyCode, event);
            } else {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentSelectedPos = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public MyPagerAdapter getPageAdapter() {
        return sectionsPagerAdapter;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_button) {
            LOGI(TAG, "back button click");
            onBackPressed();
        }
    }
}
