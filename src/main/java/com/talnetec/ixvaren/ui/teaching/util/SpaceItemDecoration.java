/*
 * RecyclerView item decoration that adds a fixed left gap, in pixels, between neighbouring items.
 */
package com.talnetec.ixvaren.ui.teaching.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts a fixed gap between the items of a horizontal list: every item but the first gets the gap
 * on its left.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the left edge is set. With space 16, items 1, 2 and on sit 16 px right of the item
        // before them, and item 0 stays flush. A view with no adapter position (-1) also gets the
        // gap.
        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.left = space;
        }
    }
}
