package com.melsavio.nes.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A gap of the given height below each row; the last row gets one only when includeLast is set.
 */
public class SimpleDividerDecoration extends RecyclerView.ItemDecoration {
    private int dividerHeight;
    private boolean includeLast;

    public SimpleDividerDecoration(int dividerHeight, boolean includeLast) {
        this.dividerHeight = dividerHeight;
        this.includeLast = includeLast;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (includeLast || parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.bottom = dividerHeight;
        }
    }
}
