/*
 * Implements pull-down-to-refresh around a scrollable view supplied by a subclass. The constructor
 * stacks a fixed-height header above the content and hides it with negative top padding. A drag
 * that starts while isReadyForPullStart is true scrolls the whole layout down to reveal the
 * header. onInterceptTouchEvent takes over a downward move past the touch slop, sharing the motion
 * fields and drag flag with onTouchEvent. onTouchEvent then follows the finger at half speed and,
 * on a release past the header height, enters the refreshing state. That state lasts until
 * onRefreshComplete, and during it touches are consumed unless scrolling while refreshing is
 * enabled.
 */
package cn.ixvaren.android.view.pulltorefresh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ixvaren.android.utils.DensityUtil;

/**
 * A vertical layout that wraps a scrollable view (made by createRefreshableView) and refreshes on
 * a pull from the top: pulled down further than the header height and released, it shows the
 * header with its spinning loading drawable and calls onPullDownToRefresh; onRefreshComplete
 * hides the header again. Views declared inside it in a layout go into the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Called when a refresh starts: onPullDownToRefresh for a pull from the top. This widget
     * only refreshes from the top, so onPullUpToRefresh is never called.
     */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Settings of the loading header.
     */
    public interface ILoadingLayout {
        void setLoadingDrawable(Drawable drawable);
    }

    /**
     * Finger travel is divided by this to give the header pull, so 240px of movement scrolls
     * 120px.
     */
    private static final float FRICTION = 2.0f;

    private final T mRefreshableView;
    private final ImageView mHeaderImage;
    /**
     * 60dp in pixels. It is both the hidden top offset and the pull distance needed to trigger a
     * refresh.
     */
    private final int mHeaderHeight;
    /**
     * The minimum downward travel before a move counts as a pull, taken from the platform's view
     * configuration.
     */
    private final int mTouchSlop;
    private OnRefreshListener2<T> mOnRefreshListener;
    private boolean mScrollingWhileRefreshingEnabled;
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private float mInitialMotionY;
    private float mLastMotionY;
    private final Animation mRotateAnimation;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = DensityUtil.dip2px(context, 60);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        mHeaderImage = new ImageView(context);
        mHeaderImage.setImageResource(android.R.drawable.ic_popup_sync);
        int imageSize = DensityUtil.dip2px(context, 30);
        header.addView(mHeaderImage, new LayoutParams(imageSize, imageSize));
        // super.addView bypasses this class's override, which would otherwise put the header
        // inside the refreshable view.
        super.addView(header, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));

        mRefreshableView = createRefreshableView(context, attrs);
        // Zero height with weight 1 gives the refreshable view all the height left after the
        // header.
        super.addView(mRefreshableView, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // the header sits above the visible area until a pull scrolls it in
        setPadding(0, -mHeaderHeight, 0, 0);

        // Two turns every 1200 ms at constant speed, repeating until onRefreshComplete clears it.
        mRotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(1200);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Whether the refreshable view is scrolled to its top, so a pull down can start.
     */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    /**
     * Children added from a layout go into the refreshable view.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Layout inflation adds declared children after the constructor has set mRefreshableView,
        // so they land inside it. If the refreshable view is not a ViewGroup, this throws.
        if (mRefreshableView instanceof ViewGroup) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
        }
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        // Each call returns a new proxy, but every proxy writes to the same header image.
        return new ILoadingLayout() {
            @Override
            public void setLoadingDrawable(Drawable drawable) {
                mHeaderImage.setImageDrawable(drawable);
            }
        };
    }

    /**
     * Whether the content can be scrolled while a refresh is running; when not, touches are
     * swallowed until onRefreshComplete.
     */
    public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
        mScrollingWhileRefreshingEnabled = enabled;
    }

    /**
     * Shows the header as refreshing and calls onPullDownToRefresh, as a pull would.
     */
    public final void setRefreshingFromStart() {
        setRefreshingInternal();
    }

    /**
     * Ends the refresh and hides the header.
     */
    public final void onRefreshComplete() {
        mRefreshing = false;
        mHeaderImage.clearAnimation();
        // With the negative top padding, scroll 0 puts the header back above the visible area.
        scrollTo(0, 0);
    }

    private void setRefreshingInternal() {
        // This guard means repeated releases or setRefreshingFromStart calls start at most one
        // refresh and one listener call.
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        // Scrolling up by the header height reveals exactly the whole header.
        scrollTo(0, -mHeaderHeight);
        mHeaderImage.startAnimation(mRotateAnimation);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onPullDownToRefresh(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, touches never move the layout. Returning true swallows the gesture
        // here, and false leaves it to the content.
        if (mRefreshing) {
            return !mScrollingWhileRefreshingEnabled;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records the start point. Later moves are measured from mInitialMotionY, not from
                // the previous move.
                mInitialMotionY = mLastMotionY = event.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mInitialMotionY;
                // Only a downward move past the slop, with the content at its top, is claimed.
                // Upward moves and scrolled content leave the gesture to the child.
                if (dy > mTouchSlop && isReadyForPullStart()) {
                    mLastMotionY = event.getY();
                    mBeingDragged = true;
                }
                break;
            default:
                // Up, cancel and any other action end a pending drag decision.
                mBeingDragged = false;
                break;
        }
        // Returning true makes the framework send the rest of the gesture to onTouchEvent.
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRefreshing) {
            return !mScrollingWhileRefreshingEnabled;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // When this view receives the down itself because no child consumed it, it claims
                // the gesture only if the content is at its top.
                if (!isReadyForPullStart()) {
                    return false;
                }
                mInitialMotionY = mLastMotionY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                mLastMotionY = event.getY();
                mBeingDragged = true;
                // Upward travel is clamped to zero, so the header never goes above its hidden
                // position. For example, 150px down gives a pull of 75.
                int pull = Math.round(Math.max(0, mLastMotionY - mInitialMotionY) / FRICTION);
                scrollTo(0, -pull);
                // The image turns once per header height pulled: a pull of 90 with a header of 180
                // gives 180 degrees.
                mHeaderImage.setRotation(pull * 360f / mHeaderHeight);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    // getScrollY is negative while pulled. At least a full header height visible
                    // starts the refresh; anything less snaps back.
                    if (-getScrollY() >= mHeaderHeight) {
                        setRefreshingInternal();
                    } else {
                        scrollTo(0, 0);
                    }
                    return true;
                }
                break;
        }
        return false;
    }
}
