/*
 * Lets a grid RecyclerView size itself to its content. It measures a child and adds one child size
 * per span group along the scroll axis. The cross axis gets one child size per span. A dimension
 * the parent gives as EXACTLY replaces the computed value.
 */
package org.norneto.common.circle;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class CustomGridLayoutManager extends GridLayoutManager {
    private int[] childSize = new int[2];

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Measures the recycler's view at position 0 with the given specs and padding, writes its size
     * plus margins into dimension, then recycles the view. It does nothing when the state has no
     * items or position is past the item count. On an exception it prints the stack and leaves
     * dimension holding its previous values.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int heightSpec, int[] dimension, RecyclerView.State state) {
        if(state.getItemCount() != 0 && position < getItemCount()) {
            try {
                View view = recycler.getViewForPosition(0);
                if(view != null) {
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams)view.getLayoutParams();
                    view.measure(ViewGroup.getChildMeasureSpec(widthSpec, this.getPaddingLeft() + this.getPaddingRight(), p.width),
                            ViewGroup.getChildMeasureSpec(heightSpec, this.getPaddingTop() + this.getPaddingBottom(), p.height));
                    dimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                    dimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                    recycler.recycleView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        // With no items the loop does not run, and the result is 0 by 0 unless a spec is EXACTLY.
        int count = this.getItemCount();
        int spanCount = this.getSpanCount();

        for(int i = 0; i < count; ++i) {
            this.measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, 0), View.MeasureSpec.makeMeasureSpec(i, 0), this.childSize, state);
            if(this.getOrientation() == 0) {
                // Adds once per span group: 7 items in 3 spans add at 0, 3 and 6, three widths. The
                // other side holds one item per span.
                width = i % spanCount == 0?width + this.childSize[0]:width;
                if(i == 0) {
                    height = this.childSize[1] * spanCount;
                }
            } else {
                // The vertical case mirrors the horizontal one. Seven items in 3 spans with
                // 100-pixel-tall children add rows at 0, 3 and 6, for a height of 300. The width
                // is the child width times 3.
                height = i % spanCount == 0?height + this.childSize[1]:height;
                if(i == 0) {
                    width = this.childSize[0] * spanCount;
                }
            }
        }

        // EXACTLY replaces the computed size, while AT_MOST and UNSPECIFIED keep the sum even if
        // it exceeds the parent's limit. The fall-through into the empty cases changes nothing.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        this.setMeasuredDimension(width, height);
    }
}
