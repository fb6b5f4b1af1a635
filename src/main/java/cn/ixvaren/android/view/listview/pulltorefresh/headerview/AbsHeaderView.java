/*
 * Builds a pull-to-refresh header whose visible height is set from outside through
 * setVisiableHeight, starting at zero. An outer container of adjustable height holds a
 * bottom-aligned inner container of fixed height, and the inner container holds the subclass's
 * content view from genContentView. setState forwards each real state change to one of three
 * subclass hooks, and onPull lets subclasses react to the pull amount. init runs inside the
 * constructor, so subclass overrides called from it run before the subclass's own constructor body
 * and field initializers.
 */
package cn.ixvaren.android.view.listview.pulltorefresh.headerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import cn.ixvaren.R;
import cn.ixvaren.android.view.listview.pulltorefresh.enums.State;

public abstract class AbsHeaderView extends LinearLayout {
    protected LinearLayout llContiner;
    protected LinearLayout llAnimationContainer;

    protected Context context;
    /**
     * Starts at NORMAL, so an initial setState(NORMAL) calls no hook.
     */
    private State mState = State.NORMAL;

    public AbsHeaderView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public AbsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    protected void init() {
        llContiner = new LinearLayout(context);
        llContiner.setGravity(Gravity.BOTTOM);
        // Zero height keeps the header collapsed until setVisiableHeight is called.
        addView(llContiner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

        llAnimationContainer = new LinearLayout(context);
        // Fixed at the suspend height; the parent's bottom gravity pins it to the bottom edge, so
        // a growing header reveals it from the bottom up.
        llContiner.addView(llAnimationContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getHeaderViewSuspendHeight()));
        llAnimationContainer.setGravity(Gravity.CENTER);

        /**
         * 初始化各种view
         */
        llAnimationContainer.addView(genContentView());
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        // Repeated states are dropped; the hook runs before mState is updated, so getState inside
        // a hook still returns the previous state.
        if (state == mState)
            return;

        switch (state) {
            case NORMAL:
                onStateNormal();//回到初始状态
                break;
            case READY:
                onStateReady();
                break;

            case REFRESHING:
                onStateRefreshing();
                break;
        }

        mState = state;
    }

    /**
     * state = 普通 时候做的事情
     */
    protected abstract void onStateNormal();

    /**
     * state = ready 时候做的事情
     */
    protected abstract void onStateReady();

    /**
     * state = refreshing 时候做的事情
     */
    protected abstract void onStateRefreshing();

    /**
     * 生成 头部显示的核心view
     *
     * @return
     */
    protected abstract View genContentView();

    /**
     * 设置头部view的高度
     *
     * @param height
     */
    public void setVisiableHeight(int height) {
        // Negative heights clamp to zero, so for example -30 simply collapses the header.
        if (height < 0)
            height = 0;

        LinearLayout.LayoutParams lp = (LayoutParams) llContiner.getLayoutParams();
        lp.height = height;
        llContiner.setLayoutParams(lp);
    }

    /**
     * 获取头部View的高度
     *
     * @return
     */
    public int getVisiableHeight() {
        // Returns the laid-out height, which lags a setVisiableHeight call until the next layout
        // pass.
        return llContiner.getHeight();
    }

    /**
     * 刷新状态的切换
     * 回弹的距离
     *
     * @return
     */
    public int getHeaderViewSuspendHeight() {
        return context.getResources().getDimensionPixelSize(R.dimen.ptrl_header_default_suspend_height);
    }

    /**
     * 滚动过程中发生的操作
     *
     * @param fraction 百分比
     */
    public abstract void onPull(float fraction);
}
