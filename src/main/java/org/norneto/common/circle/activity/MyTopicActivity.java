/*
 * Shows the user's own circle posts in a pull-to-refresh list with load more, reusing the circle
 * list layout and adapter. It acts as the CircleHost for CircleListAdapter, giving it the context,
 * the activity and a fixed name and id. The refresh and load-more gestures of SwipeToLoadLayout
 * are passed to the adapter together with the layout. The options menu offers a profile item that
 * opens ProfileEditActivity.
 */
package org.norneto.common.circle.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import org.norneto.common.R;
import org.norneto.common.circle.CircleHost;
import org.norneto.common.circle.CircleListAdapter;
import org.norneto.common.loadmore.RefreshCallback;
import org.norneto.common.loadmore.RetryCallback;
import org.norneto.common.loadmore.SwipeToLoadLayout;

public class MyTopicActivity extends AppCompatActivity implements CircleHost {

    private SwipeToLoadLayout swipeToLoadLayout;
    private RecyclerView recyclerView;
    private CircleListAdapter adapter;

    FloatingActionButton fab;

    /**
     * Starts the screen for a result with request code 104; nothing in this class sets a result.
     */
    public static void launch(Fragment fragment) {
        Intent editIntent = new Intent(fragment.getContext(), MyTopicActivity.class);
        fragment.startActivityForResult(editIntent, 104);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onBack() {

    }

    @Override
    public String getCircleName() {
        // Name and id return the same fixed string, which the adapter receives through this host.
        return "my_circle_list";
    }

    @Override
    public String getCircleId() {
        return "my_circle_list";
    }

    @Override
    public Activity getActivity2() {
        // Returns this activity itself, as getContext does.
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_a_circle);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        swipeToLoadLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoad);
        // The adapter gets the layout and this host before the listeners are set, since both
        // listeners call it.
        adapter = new CircleListAdapter(swipeToLoadLayout, this);
        // Load more is set through a RetryCallback, so a load-more gesture and a retry both call
        // adapter.onLoadMore with the same layout.
        swipeToLoadLayout.setOnLoadMoreListener(new RetryCallback() {
            @Override
            public void onRetry() {
                adapter.onLoadMore(swipeToLoadLayout);
            }
        });
        swipeToLoadLayout.setOnRefreshListener(new RefreshCallback() {
            @Override
            public void onRefresh() {
                adapter.onRefresh(swipeToLoadLayout);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The shared layout has a floating button that this screen hides, so it is never shown
        // here.
        fab.setVisibility(View.GONE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_user_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
            return true;
        } else if (i == R.id.action_my_profile) {
            // Opens the profile editor, then goes on to return the result of the base class.
            ProfileEditActivity.start(this);
        }
        return super.onOptionsItemSelected(item);
    }
}
