/*
 * Pull-to-refresh with a ScrollView as its content. The base class handles the gestures and the
 * header, and this subclass supplies the view and reports when it is at its top.
 */
package cn.ixvaren.android.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Pull-to-refresh around a ScrollView.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches short content to the full height of the ScrollView.
        scrollView.setFillViewport(true);
        return scrollView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        // A scroll offset of 0 means the content is at its top, the only position from which a
        // pull down begins.
        return getRefreshableView().getScrollY() == 0;
    }
}
