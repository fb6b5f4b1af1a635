/*
 * Builds a header bar with left, center and right slots, each filled either by a lazily created
 * default TextView or by a view the caller supplies. The default side views are added to the
 * layout on first use and pass taps to an optional callback. Setting one kind of view on a side
 * hides the other kind. After each change to a default side, the center view's left and right
 * margins are reset, on the view's message queue, to the width of the wider visible side, so the
 * title stays centered between them.
 */
package cn.ixvaren.centerplatform.web.header;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.centerplatform.R;

public class OPHeaderView extends RelativeLayout {

    /**
     * Optional listener for taps on the default left and right views; while it is null, taps do
     * nothing. Custom views get no listener from this class.
     */
    protected OPHeaderViewClickCallBack opHeaderViewClickCallBack;
    protected Context context;

    protected TextView defaultHeaderLeft;
    protected TextView defaultHeaderRight;
    protected TextView defaultHeaderCenter;

    protected View customHeaderLeft;
    protected View customHeaderRight;
    protected View customHeaderCenter;

    /**
     * The center view whose margins updateHeaderCenterLp adjusts. It is set by
     * getDefaultHeaderCenter or setCustomHeaderCenter, and while it is null no margin update runs.
     */
    protected View currentHeaderCenter;


    /**
     * One params object per slot. A custom view on a side reuses the same object as that side's
     * default view, so both anchor to the same parent edge at full height.
     */
    protected RelativeLayout.LayoutParams rlpDefaultHeaderLeft;
    protected RelativeLayout.LayoutParams rlpDefaultHeaderRight;
    protected RelativeLayout.LayoutParams rlpDefaultHeaderCenter;

    protected int defaultHeaderHeight;
    protected int defaultHeaderLeftAndHeaderRightPadding;
    protected int defaultHeaderCenterHorizontalPadding;
    /**
     * Read only when a default TextView is created, so changing it later does not recolor views
     * already built.
     */
    protected int defaultHeaderTextColorRes = R.color.op_header_text_color;


    public OPHeaderView(Context context) {
        this(context, null);
    }

    public OPHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    protected void init() {

        setBackgroundColor(ContextCompat.getColor(context, R.color.op_footer_bg_color));

        defaultHeaderHeight = context.getResources().getDimensionPixelSize(R.dimen.op_header_height);
        defaultHeaderLeftAndHeaderRightPadding = context.getResources().getDimensionPixelSize(R.dimen.op_big_margin);
        defaultHeaderCenterHorizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.op_header_center_horizontal_padding);

        rlpDefaultHeaderLeft = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlpDefaultHeaderLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        rlpDefaultHeaderRight = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlpDefaultHeaderRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        rlpDefaultHeaderCenter = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlpDefaultHeaderCenter.addRule(RelativeLayout.CENTER_IN_PARENT);


    }

    /**
     * Creates the right TextView on the first call and adds it to the layout once. Every call
     * marks it visible, so any caller that fetches it shows the default again even after it was
     * hidden. Padding sits only on the right, away from the edge, and the text stays on one line
     * with an ellipsis at the end.
     */
    protected TextView getDefaultHeaderRight() {
        if (null == defaultHeaderRight) {

            defaultHeaderRight = new TextView(context);
            defaultHeaderRight.setId(R.id.op_default_header_right);
            defaultHeaderRight.setGravity(Gravity.CENTER);
            defaultHeaderRight.setTextColor(ContextCompat.getColor(context, defaultHeaderTextColorRes));
            defaultHeaderRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.op_header_text_size));
            defaultHeaderRight.setPadding(0, 0, defaultHeaderLeftAndHeaderRightPadding, 0);
            defaultHeaderRight.setSingleLine(true);
            defaultHeaderRight.setEllipsize(TextUtils.TruncateAt.END);

            addView(defaultHeaderRight, rlpDefaultHeaderRight);

            defaultHeaderRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != opHeaderViewClickCallBack) {
                        opHeaderViewClickCallBack.onClickDefaultOPHeaderRight();
                    }
                }
            });
        }

        defaultHeaderRight.setVisibility(VISIBLE);

        return defaultHeaderRight;
    }

    /**
     * Same lazy pattern as the right slot, mirrored: padding on the left, and taps go to the left
     * callback.
     */
    protected TextView getDefaultHeaderLeft() {
        if (null == defaultHeaderLeft) {

            defaultHeaderLeft = new TextView(context);
            defaultHeaderLeft.setId(R.id.op_default_header_left);
            defaultHeaderLeft.setGravity(Gravity.CENTER);
            defaultHeaderLeft.setTextColor(ContextCompat.getColor(context, defaultHeaderTextColorRes));
            defaultHeaderLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.op_header_text_size));
            defaultHeaderLeft.setPadding(defaultHeaderLeftAndHeaderRightPadding, 0, 0, 0);
            defaultHeaderLeft.setSingleLine(true);
            defaultHeaderLeft.setEllipsize(TextUtils.TruncateAt.END);

            addView(defaultHeaderLeft, rlpDefaultHeaderLeft);


            defaultHeaderLeft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != opHeaderViewClickCallBack) {
                        opHeaderViewClickCallBack.onClickDefaultOPHeaderLeft();
                    }
                }
            });
        }

        defaultHeaderLeft.setVisibility(VISIBLE);

        return defaultHeaderLeft;
    }

    /**
     * Creates the title view on first use, with no click listener. It becomes the current center,
     * so later side changes size its margins.
     */
    protected TextView getDefaultHeaderCenter() {
        if (null == defaultHeaderCenter) {

            defaultHeaderCenter = new TextView(context);
            defaultHeaderCenter.setGravity(Gravity.CENTER);
            defaultHeaderCenter.setTextColor(ContextCompat.getColor(context, defaultHeaderTextColorRes));
            defaultHeaderCenter.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.op_header_text_size));
            defaultHeaderCenter.setPadding(defaultHeaderCenterHorizontalPadding, 0, defaultHeaderCenterHorizontalPadding, 0);
            defaultHeaderCenter.setSingleLine(true);
            defaultHeaderCenter.setEllipsize(TextUtils.TruncateAt.END);

            addView(defaultHeaderCenter, rlpDefaultHeaderCenter);
        }

        defaultHeaderCenter.setVisibility(VISIBLE);

        currentHeaderCenter = defaultHeaderCenter;

        return defaultHeaderCenter;
    }

    public void setDefaultHeaderLeftTextRes(int textRes) {
        setDefaultHeaderLeftTextString(context.getString(textRes));
    }

    public void setDefaultHeaderLeftTextString(String text) {
        setDefaultHeaderLeft(text, 0);
    }

    public void setDefaultHeaderLeftImageRes(int imageRes) {
        setDefaultHeaderLeft(null, imageRes);
    }

    /**
     * Hides any custom left view, then shows the default one. Null or empty text becomes an empty
     * string. An imageRes of 0 means no icon and clears any earlier one, because the drawable slot
     * is always rewritten. For example, setDefaultHeaderLeftImageRes(r) gives empty text with the
     * icon at the start.
     */
    protected void setDefaultHeaderLeft(String text, int imageRes) {

        if (null != this.customHeaderLeft) {
            this.customHeaderLeft.setVisibility(GONE);
        }


        getDefaultHeaderLeft().setText(TextUtils.isEmpty(text) ? "" : text);

        Drawable drawable = null;
        if (0 != imageRes) {
            drawable = context.getResources().getDrawable(imageRes);
            // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
            // drawable's minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        getDefaultHeaderLeft().setCompoundDrawables(drawable, null, null, null);

        // The left width may have changed, so the center margins are recomputed.
        updateHeaderCenterLp();
    }

    public void setDefaultHeaderRightTextRes(int textRes) {
        setDefaultHeaderRightTextString(context.getString(textRes));
    }

    public void setDefaultHeaderRightTextString(String text) {
        setDefaultHeaderRight(text, 0);
    }

    public void setDefaultHeaderRightImageRes(int imageRes) {
        setDefaultHeaderRight(null, imageRes);
    }

    /**
     * Mirror of setDefaultHeaderLeft, with the icon placed at the end of the text.
     */
    protected void setDefaultHeaderRight(String text, int imageRes) {
        if (null != this.customHeaderRight) {
            this.customHeaderRight.setVisibility(GONE);
        }

        getDefaultHeaderRight().setText(TextUtils.isEmpty(text) ? "" : text);

        Drawable drawable = null;
        if (0 != imageRes) {
            drawable = context.getResources().getDrawable(imageRes);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }

        getDefaultHeaderRight().setCompoundDrawables(null, null, drawable, null);

        updateHeaderCenterLp();
    }

    public void setDefaultHeaderCenterTextRes(int textRes) {
        setDefaultHeaderCenterTextString(context.getString(textRes));
    }

    public void setDefaultHeaderCenterTextString(String text) {
        // Does not recompute the center margins; they change only when a default side is updated.
        getDefaultHeaderCenter().setText(text);
    }


    /**
     * Hides the default view and adds the given one with the left params. A null view fails at
     * setVisibility. Each call adds its view, so addView throws for a view that already has a
     * parent. An earlier custom view stays in the layout; only the field points to the new one.
     */
    public void setCustomHeaderLeft(View customHeaderLeft) {
        this.customHeaderLeft = customHeaderLeft;

        if (null != this.defaultHeaderLeft) {
            this.defaultHeaderLeft.setVisibility(GONE);
        }

        this.customHeaderLeft.setVisibility(VISIBLE);

        addView(this.customHeaderLeft, rlpDefaultHeaderLeft);
    }

    public void setCustomHeaderRight(View customHeaderRight) {
        this.customHeaderRight = customHeaderRight;

        if (null != this.defaultHeaderRight) {
            this.defaultHeaderRight.setVisibility(GONE);
        }

        this.customHeaderRight.setVisibility(VISIBLE);

        addView(this.customHeaderRight, rlpDefaultHeaderRight);
    }

    /**
     * Unlike the side setters, this does not add the view. The caller places it in this layout,
     * and it needs RelativeLayout params because updateHeaderCenterLp casts to that type.
     */
    public void setCustomHeaderCenter(View customHeaderCenter) {
        this.customHeaderCenter = customHeaderCenter;

        if (null != this.defaultHeaderCenter) {
            this.defaultHeaderCenter.setVisibility(GONE);
        }

        this.customHeaderCenter.setVisibility(VISIBLE);

        currentHeaderCenter = customHeaderCenter;
    }

    /**
     * The work is posted so it runs after the pending layout pass, when the side widths reflect
     * their new content. Read right away, the widths could still hold old or zero values.
     */
    public void updateHeaderCenterLp() {
        if (null == this.currentHeaderCenter) return;

        post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) currentHeaderCenter.getLayoutParams();
                int centerMargin = measureHeaderCenterMargin();
                // Equal margins on both sides keep the center in the middle of the bar.
                rlp.setMargins(centerMargin, 0, centerMargin, 0);
                currentHeaderCenter.setLayoutParams(rlp);
            }
        });
    }

    // Visible custom views win over the defaults on each side; the wider side sets the symmetric margin.
    protected int measureHeaderCenterMargin() {
        int margin = 0;

        if (null != defaultHeaderLeft && defaultHeaderLeft.getVisibility() == VISIBLE) {
            margin = defaultHeaderLeft.getWidth();
        }

        if (null != customHeaderLeft && customHeaderLeft.getVisibility() == VISIBLE) {
            margin = customHeaderLeft.getWidth();
        }

        int rightMargin = 0;

        if (null != defaultHeaderRight && defaultHeaderRight.getVisibility() == VISIBLE) {
            rightMargin = defaultHeaderRight.getWidth();
        }

        if (null != customHeaderRight && customHeaderRight.getVisibility() == VISIBLE) {
            rightMargin = customHeaderRight.getWidth();
        }

        // Example: a visible left of 120 px and a visible right of 80 px give 120 on each side. A
        // GONE or absent side counts as 0, so with no visible sides the center gets no margin.
        return Math.max(margin, rightMargin);
    }

    public void setOpHeaderViewClickCallBack(OPHeaderViewClickCallBack opHeaderViewClickCallBack) {
        this.opHeaderViewClickCallBack = opHeaderViewClickCallBack;
    }

    /**
     * Only the default side views call these; the center view and custom views never do.
     */
    public interface OPHeaderViewClickCallBack {
        void onClickDefaultOPHeaderLeft();

        void onClickDefaultOPHeaderRight();
    }
}
