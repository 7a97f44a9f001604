/*
 * Callback for clicking an error display, kept apart from retry.
 */
package org.norneto.common.loadmore;

/**
 * 错误点击回调类 注意：不同于异常出错点击的回调
 *
 */
public interface ErrorClickCallback {
    void onErrorClick();
}
