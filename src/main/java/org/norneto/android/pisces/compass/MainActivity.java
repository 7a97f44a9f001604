/*
 * Builds the launcher screen as a two-page pager with the compass first and the circle feed
 * second. It wires the action bar menu to the About screen and the back key to a shared exit
 * helper. The page order matters: tests reach the feed by moving the pager to index 1.
 */
package org.norneto.android.pisces.compass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import org.norneto.android.pisces.compass.fragment.CompassFragmentFactory;
import org.norneto.common.CommAboutActivity;
import org.norneto.common.adapter.PagerFragmentAdapter;
import org.norneto.common.circle.CircleFragment;
import org.norneto.common.util.ExitHelper;

/**
 * 主页面：指南针和圈子
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PagerFragmentAdapter adapter = new PagerFragmentAdapter(getSupportFragmentManager());
        // Added first, so it becomes page 0, the page the pager opens on; the argument 1 is passed
        // to the factory unchanged.
        adapter.addFragment(CompassFragmentFactory.createFragment(1));
        adapter.addFragment(new CircleFragment());
        ((ViewPager) findViewById(R.id.pager)).setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
            // The About screen is started as a separate activity, and the click counts as handled.
            startActivity(new Intent(this, CommAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The helper decides first, and the default key handling runs only when the helper returns
        // false. This is how a first back press can be kept from closing the screen.
        return ExitHelper.handleBackPress(this, keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
