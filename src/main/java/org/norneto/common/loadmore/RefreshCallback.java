/*
 * Single callback a component calls to request a refresh.
 */
package org.norneto.common.loadmore;

public interface RefreshCallback {
    void onRefresh();
}
