/*
 * Shows a looping, auto-advancing image banner: a full-size ViewPager with an optional indicator
 * bar over it that holds a title, a row of points, or both, as chosen by styled XML attributes.
 * setup() must be called with an adapter before anything pages. It builds one point per real
 * image, installs the page listener, jumps to the first real page and starts a Handler that moves
 * one page per period. The pager holds two padding pages, and when a scroll settles on one, the
 * listener jumps without animation to the matching real page, so swiping and auto play both wrap
 * around. Touches and window attach/detach pause and resume auto play.
 */
package cn.ixvaren.android.view.banner;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.R;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.view.banner.adapter.BaseFlyBannerAdaper;

public class FlyBanner extends RelativeLayout {

    // 指示器的位置
    private static final int INDICATOR_POSITION_TOP = 0; // 顶部
    /**
     * These position values, like the style and point-position values below, are compared with
     * integers read from the FlyBanner styled attributes.
     */
    private static final int INDICATOR_POSITION_BOTTOM = 1; // 底部

    // 指示器的样式
    private static final int INDICATOR_STYLE_BOTH = 0; // 文字+圆点指示器，位置由 indicatorPointPosition 决定
    private static final int INDICATOR_STYLE_ONLY_TITLE = 1; // 只有文字
    private static final int INDICATOR_STYLE_ONLY_POINT = 2; // 只有圆点

    // 点点的指示器的位置
    private static final int INDICATOR_POINT_POSITION_LEFT = 0; // 左
    private static final int INDICATOR_POINT_POSITION_CENTER = 1; // 中
    private static final int INDICATOR_POINT_POSITION_RIGHT = 2; // 右

    private static final int DEFAULT_INDICATOR_TETLE_TEXT_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_INDICATOR_TITLE_MAX_LINE = 1;

    /**
     * Code of the single repeating auto-play message; stopAutoPlay removes pending messages by
     * this code.
     */
    private static final int WHAT_AUTO_PLAY = 1000;

    private ViewPager viewPager;

    private BaseFlyBannerAdaper adapter;
    /**
     * True when the adapter reports exactly one page; it hides the indicator and turns off auto
     * play and the touch handling in dispatchTouchEvent.
     */
    private boolean isOneImg = false;

    /**
     * Indicator bar padding in pixels, converted from 5dp horizontally and 3dp vertically in init.
     */
    private int leftAndRight;
    private int topAndBottom;

    private LinearLayout llIndicator; // 指示器
    private TextView tvTitle; // 标题
    private LinearLayout llIndicatorPoint; // 指示圆点

    private int pointImageResId;

    private boolean autoPlayAble = true;
    /**
     * Guards against posting a second message chain, which would make pages advance twice per
     * period.
     */
    private boolean isAutoPlaying = false;
    /**
     * Delay in milliseconds between auto-play steps.
     */
    private int autoPalyTime = 3000;

    /**
     * Pager item index shared by the auto-play handler, which increments it, and onPageSelected,
     * which overwrites it with the item actually selected.
     */
    private int currentPositon;

    /**
     * Created without a Looper, so it runs on the thread that builds the view. Each message moves
     * one page forward with animation and posts the next, so the loop continues until the queued
     * message is removed.
     */
    private Handler mAutoPlayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // With 3 images, from item 3 (last real page) this moves to item 4, the copy of the
            // first image; the scroll listener then jumps to item 1 once the scroll is idle.
            currentPositon++;
            viewPager.setCurrentItem(currentPositon);
            mAutoPlayHandler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, autoPalyTime);
        }
    };

    /**
     * Receives real image positions (0 to real count minus 1), not pager items.
     */
    private OnPageSelectedListener mOnPageSelectedListener;

    public FlyBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public FlyBanner(Context context) {
        this(context, null);
    }

    public FlyBanner(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    /**
     * Reads the styled attributes once and builds children in order: the pager first, then the
     * indicator, so the indicator is drawn over the pager. The TypedArray is recycled only after
     * both builders have read from it.
     */
    private void init(Context context, AttributeSet attrs) {
        // 关闭过度滚动
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        leftAndRight = DensityUtil.dip2px(context, 5);
        topAndBottom = DensityUtil.dip2px(context, 3);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FlyBanner);

        // Drawable used for every point; switchToPoint toggles each point's enabled state to mark
        // the current image.
        pointImageResId = ta.getResourceId(R.styleable.FlyBanner_indicatorPointImageRes, R.drawable.zylib_flybanner_point_default_image_selector);

        initViewPager(context, ta);
        // With needIndicator false, llIndicator, tvTitle and llIndicatorPoint stay null and
        // switchToPoint returns at once.
        if (ta.getBoolean(R.styleable.FlyBanner_needIndicator, true)) {
            initIndicator(context, ta);
        }

        ta.recycle();
    }

    private void initViewPager(Context context, TypedArray ta) {
        viewPager = new ViewPager(context);
        addView(viewPager, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Fills the bar from indicatorStyle and indicatorPointPosition, defaulting to a title plus
     * points on the right, then places it at the top or bottom (default bottom). An unknown style
     * leaves the bar empty but still adds it.
     */
    private void initIndicator(Context context, TypedArray ta) {
        llIndicator = new LinearLayout(context);
        llIndicator.setOrientation(LinearLayout.HORIZONTAL);
        llIndicator.setGravity(Gravity.CENTER_VERTICAL);
        int drawableRes = ta.getResourceId(R.styleable.FlyBanner_indicatorBackgroundDrawableRes, 0);
        if (drawableRes != 0) {
            llIndicator.setBackgroundResource(drawableRes);
        } else {
            // Translucent grey default when no background drawable is given.
            llIndicator.setBackgroundColor(0x66666666);
        }
        llIndicator.setPadding(leftAndRight, topAndBottom, leftAndRight, topAndBottom);

        int style = ta.getInteger(R.styleable.FlyBanner_indicatorStyle, INDICATOR_STYLE_BOTH);
        int pointPosition = ta.getInteger(R.styleable.FlyBanner_indicatorPointPosition, INDICATOR_POINT_POSITION_RIGHT);

        // params0 gives the title zero width and weight 1 so it takes whatever width the points
        // leave; params1 sizes the points to their content.
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params0.weight = 1;
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        switch (style) {
            case INDICATOR_STYLE_BOTH : {
                llIndicatorPoint = genIndicatorPointContainer(context, ta);
                tvTitle = genIndicatorTitle(context, ta);
                switch (pointPosition) {
                    case INDICATOR_POINT_POSITION_LEFT: {
                        // Padding on the side facing the points keeps the title text off them.
                        tvTitle.setPadding(leftAndRight, 0, 0, 0);
                        llIndicator.addView(llIndicatorPoint, params1);
                        llIndicator.addView(tvTitle, params0);
                        break;
                    }
                    // Only the points are added here; the title is created and still gets text in
                    // switchToPoint but is not placed in the bar.
                    case INDICATOR_POINT_POSITION_CENTER: {
                        llIndicator.setGravity(Gravity.CENTER);
                        llIndicator.addView(llIndicatorPoint, params1);
                        break;
                    }
                    case INDICATOR_POINT_POSITION_RIGHT: {
                        tvTitle.setPadding(0, 0, leftAndRight, 0);
                        llIndicator.addView(tvTitle, params0);
                        llIndicator.addView(llIndicatorPoint, params1);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case INDICATOR_STYLE_ONLY_TITLE:{
                tvTitle = genIndicatorTitle(context, ta);
                llIndicator.addView(tvTitle, params0);
                break;
            }
            // Without a title, the bar's gravity alone aligns the points.
            case INDICATOR_STYLE_ONLY_POINT: {
                llIndicatorPoint = genIndicatorPointContainer(context, ta);
                switch (pointPosition) {
                    case INDICATOR_POINT_POSITION_LEFT: {
                        llIndicator.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        break;
                    }
                    case INDICATOR_POINT_POSITION_CENTER: {
                        llIndicator.setGravity(Gravity.CENTER);
                        break;
                    }
                    case INDICATOR_POINT_POSITION_RIGHT: {
                        llIndicator.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        break;
                    }
                    default:
                        break;
                }
                llIndicator.addView(llIndicatorPoint, params1);
                break;
            }
            default:
                break;
        }

        int position = ta.getInteger(R.styleable.FlyBanner_indicatorPosition, INDICATOR_POSITION_BOTTOM);
        LayoutParams lpIndicaotr = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // An unknown position adds no rule, so the bar sits at the RelativeLayout's default
        // top-left spot.
        switch (position) {
            case INDICATOR_POSITION_TOP: {
                lpIndicaotr.addRule(ALIGN_PARENT_TOP);
                break;
            }
            case INDICATOR_POSITION_BOTTOM: {
                lpIndicaotr.addRule(ALIGN_PARENT_BOTTOM);
                break;
            }
            default:
                break;
        }
        // A margin of 0 is treated as unset and leaves the layout params untouched.
        int bottomMargin = ta.getDimensionPixelSize(R.styleable.FlyBanner_indicatorMarginBottom, 0);
        if (bottomMargin != 0) {
            lpIndicaotr.setMargins(0,0,0,bottomMargin);
        }

        addView(llIndicator, lpIndicaotr);
    }

    /**
     * The title is one line by default, ends in an ellipsis when cut, and is white unless the
     * attribute gives another colour.
     */
    private TextView genIndicatorTitle(Context context, TypedArray ta) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(ta.getColor(R.styleable.FlyBanner_indicatorTitleTextColor, DEFAULT_INDICATOR_TETLE_TEXT_COLOR));
        textView.setMaxLines(ta.getInteger(R.styleable.FlyBanner_indicatorTitleTextMaxLine, DEFAULT_INDICATOR_TITLE_MAX_LINE));
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * Points are added later by setupPoints, once the real image count is known.
     */
    private LinearLayout genIndicatorPointContainer(Context context, TypedArray ta) {
        LinearLayout pointContainer = new LinearLayout(context);
        pointContainer.setOrientation(LinearLayout.HORIZONTAL);
        pointContainer.setGravity(Gravity.CENTER_VERTICAL);
        return pointContainer;
    }

    /**
     * A one-image adapter gets no visible indicator, no points and no auto play.
     */
    public void setup(BaseFlyBannerAdaper adapter) {
        this.adapter = adapter;
        isOneImg = adapter.getCount() == 1;

        if (llIndicator != null) {
            llIndicator.setVisibility(isOneImg ? GONE : VISIBLE);
        }

        if (!isOneImg) {
            // 点点
            setupPoints();
        }

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(mOnPageChangeListener);

        viewPager.setCurrentItem(1, false); // 无动画定位到第一张真实页面

        if (!isOneImg) {
            startAutoPlay();
        }
    }

    /**
     * Rebuilds one point per real image. The margins are raw pixels, not dp, and all points share
     * one params object.
     */
    private void setupPoints(){
        if (llIndicatorPoint != null) {
            llIndicatorPoint.removeAllViews(); // 先清空
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(5, 10, 5, 10);
            for (int i = 0, count = adapter.getRealCount(); i < count; i++) {
                ImageView point = new ImageView(getContext());
                point.setLayoutParams(lp);
                point.setImageResource(pointImageResId);
                llIndicatorPoint.addView(point);
            }
        }
        // Marks the first real image; this runs even when there is no point row, so the title is
        // still set.
        switchToPoint(0);
    }

    /**
     * Leaves realPosition as the only enabled point and shows that image's title. realPosition
     * must lie within 0 to real count minus 1.
     */
    private void switchToPoint(int realPosition) {
        if (llIndicator == null) return;
        if (llIndicatorPoint != null) {
            for (int i = 0; i < llIndicatorPoint.getChildCount(); i++) {
                llIndicatorPoint.getChildAt(i).setEnabled(false);
            }
            llIndicatorPoint.getChildAt(realPosition).setEnabled(true);
        }

        if (tvTitle != null) {
            tvTitle.setText(adapter.getItemTitle(realPosition));
        }
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Reducing modulo the padded count keeps currentPositon within the pager's items. With
            // 3 images (count 5), item 4 gives real position 0 and item 0 gives real position 2.
            currentPositon = position % adapter.getCount();
            position = adapter.toRealPosition(currentPositon);
            switchToPoint(position);

            if (mOnPageSelectedListener != null) {
                mOnPageSelectedListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // State 0 is SCROLL_STATE_IDLE, so the jump waits until the scroll into a padding page
            // has finished. With 3 images, count is 3: item 0 jumps to item 3 and item 4 jumps to
            // item 1. Each padding page shows the same picture as its target, so the jump cannot
            // be seen.
            if (state == 0) {
                int currentItem = viewPager.getCurrentItem();
                int count = viewPager.getAdapter().getCount() - 2;
                if (currentItem == 0) {
                    viewPager.setCurrentItem(count, false);
                } else if (currentItem == count + 1) {
                    viewPager.setCurrentItem(1, false);
                }
            }
        }
    };

    /**
     * Pauses auto play while a finger is down and resumes it on lift, cancel or outside touch. The
     * event is always passed to super, so the pager still receives swipes.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (autoPlayAble && !isOneImg) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    startAutoPlay();
                    break;
                case MotionEvent.ACTION_DOWN:
                    stopAutoPlay();
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Repeated calls post only one message chain because of the isAutoPlaying flag.
     */
    public void startAutoPlay() {
        if (autoPlayAble && !isAutoPlaying) {
            isAutoPlaying = true;
            mAutoPlayHandler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, autoPalyTime);
        }
    }

    /**
     * Removing the queued message ends the chain, because each step posts the next one from
     * handleMessage.
     */
    public void stopAutoPlay() {
        if (autoPlayAble && isAutoPlaying) {
            isAutoPlaying = false;
            mAutoPlayHandler.removeMessages(WHAT_AUTO_PLAY);
        }
    }

    /**
     * Resumes only after setup has supplied an adapter with more than one page.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (adapter != null && !isOneImg) {
            startAutoPlay();
        }
    }

    /**
     * Stops the chain before detaching so the handler stops changing pages while the view is off
     * screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopAutoPlay();
        super.onDetachedFromWindow();
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        mOnPageSelectedListener = onPageSelectedListener;
    }

    public interface OnPageSelectedListener{
        void onPageSelected(int position);
    }

}
