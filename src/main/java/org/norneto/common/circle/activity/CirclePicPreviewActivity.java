/*
 * Shows a list of pictures in a swipeable full-screen pager. onCreate reads the start position,
 * the URL list and a local flag from the intent, and showPosition builds the adapter and moves to
 * the start page. A page listener keeps currentPosition in step with the visible page, and the
 * back key closes the screen.
 */
package org.norneto.common.circle.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import java.util.List;

import org.norneto.common.R;
import org.norneto.common.circle.PreviewPagerAdapter;

/**
 * 图片预览<br/>
 */
public class CirclePicPreviewActivity extends AppCompatActivity {
    private int currentPosition;

    private List<String> urls;

    private ViewPager pager;
    private PreviewPagerAdapter adapter;

    private boolean pageEnabled = true;

    private boolean local = false;


    private void showPosition(int position) {
        // 设置左右可以缓存的页面
        if (urls.size() > 2) {
            pager.setOffscreenPageLimit(2);
        }
        adapter = new PreviewPagerAdapter(urls, this, null, local);
        pager.setAdapter(adapter);
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                currentPosition = i;
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
        // Called directly because setCurrentItem with position 0 doesn't change the page and so
        // doesn't report it; for any other position the listener updates currentPosition again.
        pageChangeListener.onPageSelected(0);
        pager.setCurrentItem(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_circle_preview);
        pager = (ViewPager) findViewById(org.chengpu.album.R.id.view_pager);
        Intent intent = getIntent();
        // Starts at page 0 when the intent has no position.
        int position = intent.getIntExtra("position", 0);
        local = intent.getBooleanExtra("local", false);
        urls = intent.getStringArrayListExtra("urls");
        showPosition(position);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and reports the key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
