/*
 * Adds a load-more trigger to the refresh layout. A scroll listener on the child list calls the
 * load-more callback when the list is scrolled down at its bottom, then sets loadingMore so the
 * callback is not called again until the owner calls setLoadingMore(false).
 * setLoadMoreEnabled(false) stops all further triggers, and a refresh in progress also blocks
 * them.
 */
package org.norneto.common.loadmore;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import org.norneto.common.R;

/**
 * Pull to refresh around the list swipe_target, and load more when the list is scrolled to its end.
 */
public class SwipeToLoadLayout extends SwipeRefreshLayout {
    private RetryCallback loadMoreCallback;
    private boolean loadingMore = false;
    private boolean loadMoreEnabled = true;

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wraps the given callback in the library's listener type, so callers can pass a
     * RefreshCallback.
     */
    public void setOnRefreshListener(final RefreshCallback callback) {
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                callback.onRefresh();
            }
        });
    }

    public void setOnLoadMoreListener(RetryCallback callback) {
        loadMoreCallback = callback;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((RecyclerView) findViewById(R.id.swipe_target)).addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires only on a downward scroll (dy > 0) that can go no further down, with
                // load-more on, no load in progress, no refresh running and a callback set.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && loadMoreEnabled && !loadingMore
                        && !isRefreshing() && loadMoreCallback != null) {
                    // Set before the callback so that scroll events arriving during the load
                    // cannot start a second one; only setLoadingMore(false) re-arms the trigger.
                    loadingMore = true;
                    loadMoreCallback.onRetry();
                }
            }
        });
    }
}
