/*
 * Callback that starts a retry after a failure is shown.
 */
package org.norneto.common.loadmore;

/**
 * 异常给点重试回调接口
 *
 */
public interface RetryCallback {
    void onRetry();
}
