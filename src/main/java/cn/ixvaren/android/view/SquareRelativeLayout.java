/*
 * Makes a RelativeLayout whose height is forced to equal its measured width, whatever height its
 * parent allows.
 */
package cn.ixvaren.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 正方形自定义布局类
 */
public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //MeasureSpec 测量规范
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        //getMeasuredWidth()  方法的返回值是当前view在当前父容器中，指定的 view宽的大小
        //makeMeasureSpec() 用宽度和模式生成测量规范，宽高都使用该规范
        int childWidthSize = getMeasuredWidth();
        // The width taken from the parent's spec becomes an EXACTLY spec for both dimensions, so
        // the incoming height is ignored. For example, a width of exactly 300 px with a height of
        // at most 800 px measures the children in 300 by 300. With an UNSPECIFIED width,
        // getDefaultSize returns the 0 passed in, which gives a 0 by 0 square.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        heightMeasureSpec = widthMeasureSpec;

        //MeasureSpec.EXACTLY 是精确尺寸,
        //当我们将控件的layout_width或layout_height指定为具体数值时（如"50dp"）,
        //或者为FILL_PARENT时，都是控件大小已经确定的情况，都是精确尺寸

        //MeasureSpec.AT_MOST 是最大尺寸,
        // 当控件的layout_width或layout_height指定为WRAP_CONTENT时,
        // 控件大小一般随着控件的子空间或内容进行变化，
        // 此时控件尺寸只要不超过父控件允许的最大尺寸即可
        //MeasureSpec.UNSPECIFIED 是未指定尺寸，这种情况不多，
        //一般都是父控件是AdapterView，通过measure方法传入的模式

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
