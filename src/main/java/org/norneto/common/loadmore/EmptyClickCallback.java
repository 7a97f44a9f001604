/*
 * Callback run when a user clicks an area that shows no data.
 */
package org.norneto.common.loadmore;

/**
 * 空白数据区域点击回调接口
 *
 */
public interface EmptyClickCallback {
    void onEmptyClick();
}
