/*
 * Lets a linear RecyclerView size itself to its content. Each item adds one measured child size
 * along the scroll axis, and the first item sets the cross-axis size. A dimension the parent gives
 * as EXACTLY replaces the computed value.
 */
package org.norneto.common.circle;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.norneto.common.util.Logger;

public class CustomLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = CustomLinearLayoutManager.class.getSimpleName();
    private int[] childSize = new int[2];

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Measures the recycler's view at position 0 with padding, stores its size plus margins in
     * dimension and recycles the view. Unlike the grid version there is no position check; only an
     * empty state is skipped. Exceptions go to Logger.info and leave dimension unchanged.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int heightSpec, int[] dimension, RecyclerView.State state) {
        try {
            if(state.getItemCount() != 0) {
                View view = recycler.getViewForPosition(0);
                if(view != null) {
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams)view.getLayoutParams();
                    view.measure(ViewGroup.getChildMeasureSpec(widthSpec, this.getPaddingLeft() + this.getPaddingRight(), p.width),
                            ViewGroup.getChildMeasureSpec(heightSpec, this.getPaddingTop() + this.getPaddingBottom(), p.height));
                    dimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                    dimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                    recycler.recycleView(view);
                }
            }
        } catch (Exception e) {
           Logger.info(TAG, "", e);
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
        // getItemCount is read on each pass. Example: vertical, with 5 items measuring 80 pixels
        // tall and 300 wide, gives height 400 and width 300.
        for(int i = 0; i < this.getItemCount(); ++i) {
            this.measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, 0),
                    View.MeasureSpec.makeMeasureSpec(i, 0), this.childSize, state);
            // Orientation 0 is horizontal: widths add up and the first item's height is kept.
            if(this.getOrientation() == 0) {
                width += this.childSize[0];
                if(i == 0)
                    height = this.childSize[1];

            } else {
                height += this.childSize[1];
                if(i == 0)
                    width = this.childSize[0];

            }
        }

        // EXACTLY takes the parent's size, while AT_MOST and UNSPECIFIED keep the sum, which may
        // exceed an AT_MOST limit. An empty list measures 0 by 0 unless a spec is EXACTLY.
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
