/*
 * Callbacks for a paged load: start, page change, finish, failure, end.
 */
package org.norneto.common.loadmore;

public interface LoadMoreCallbacks {
    void onLoadStart();

    void onPageChanged(int page ,boolean updateMode, boolean isLoadMore);

    void onLoadFinish();

    void onLoadFailed();

    void onLoadEnd();
}
