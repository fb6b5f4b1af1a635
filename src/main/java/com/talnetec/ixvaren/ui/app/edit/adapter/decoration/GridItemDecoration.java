/*
 * Draws a drawable as dividers between RecyclerView children. getItemOffsets reserves room above
 * each child (vertical) or left of it (horizontal), skipping the first. onDrawOver paints two
 * strips for every visible child, whatever the orientation: one left of the child and one above it
 * reaching the parent's right edge.
 */
package com.talnetec.ixvaren.ui.app.edit.adapter.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable dividerDrawable;
    /**
     * Vertical unless the orientation constructor is used; the Drawable-only constructor keeps
     * this default.
     */
    private int orientation = LinearLayoutManager.VERTICAL;

    public GridItemDecoration(Context context, @DrawableRes int drawableRes) {
        dividerDrawable = context.getResources().getDrawable(drawableRes);
    }

    public GridItemDecoration(Context context, @DrawableRes int drawableRes,
                              int orientation) {
        dividerDrawable = context.getResources().getDrawable(drawableRes);
        this.orientation = orientation;
    }

    public GridItemDecoration(Drawable dividerDrawable) {
        this.dividerDrawable = dividerDrawable;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (dividerDrawable == null) return;
        // Position 0 gets no gap, and so does a view with no layout position (−1).
        if (parent.getChildLayoutPosition(view) < 1) return;

        if (orientation == LinearLayoutManager.VERTICAL) {
            // The gap equals the drawable's intrinsic height, the same height the horizontal strip
            // is drawn with.
            outRect.top = dividerDrawable.getIntrinsicHeight();
        } else if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.left = dividerDrawable.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (dividerDrawable == null) return;

        final int childCount = parent.getChildCount();
        final int width = parent.getWidth();
        for (int i = 0; i < childCount; i++) {
            View childView = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) childView.getLayoutParams();

            final int leftHorizontal = parent.getPaddingLeft() + childView.getPaddingLeft();
            // The strip sits just above the child's top margin. Example: top 100, margin 0,
            // intrinsic height 2 gives a strip from 98 to 100.
            final int bottomHorizontal = childView.getTop() - params.topMargin;
            final int topHorizontal = bottomHorizontal - dividerDrawable.getIntrinsicHeight();
            final int topVertical = childView.getTop() + params.topMargin;
            final int bottomVertical = childView.getBottom() + params.bottomMargin;
            // The vertical strip ends at the child's left edge minus its margin and is the
            // drawable's intrinsic width wide.
            final int rightVertical = childView.getLeft() - params.leftMargin;
            final int leftVertical = rightVertical - dividerDrawable.getIntrinsicWidth();

            dividerDrawable.setBounds(leftVertical, topVertical, rightVertical, bottomVertical);
            dividerDrawable.draw(c);
            // Starts at the parent's left padding plus the child's left padding and runs to the
            // parent's full width, so right padding is not subtracted.
            dividerDrawable.setBounds(leftHorizontal, topHorizontal, width, bottomHorizontal);
            dividerDrawable.draw(c);
        }
    }
}
