/*
 * A ScrollView that never scrolls by itself to bring a focused or requested child rectangle into
 * view, because the computed scroll delta is always zero.
 */
package com.talnetec.ixvaren.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 不会为了让子 view 的区域可见而自动滚动的 ScrollView
 */
public class UnConflitScrollView extends ScrollView {

    public UnConflitScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return 0;
    }

}
