/*
 * Lets the list take the full height of all its rows instead of scrolling, and places its empty
 * view in the same parent.
 */
package cn.ixvaren.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class UnScrollableListView extends ListView {

    public UnScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A huge AT_MOST height makes the list measure every row at once.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    /**
     * The list's parent must already be a ViewGroup, as getParent() is cast and the empty view is
     * added there before being registered.
     */
    @Override
    public void setEmptyView(View emptyView) {
        ((ViewGroup) getParent()).addView(emptyView);
        super.setEmptyView(emptyView);
    }
}
