/*
 * Minimal loading overlay with a 30 dp indeterminate progress spinner and no error view, so
 * showForError only swaps the background colour and hides the spinner. It gives itself a fixed
 * resource id and its own loading background colour.
 */
package cn.ixvaren.android.view.loadingview.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.ixvaren.R;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.view.loadingview.AbsLoadingView;

public class SimpleLoadingView extends AbsLoadingView {

    /**
     * Every instance receives this same id in its constructor.
     */
    public static final int ID = R.id.zylib_simple_loading_view_id;

    public SimpleLoadingView(Context context) {
        this(context, null);
    }

    public SimpleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setId(ID);
        // Replaces the base white after super returns; init does not read it.
        defaultLoadingBgColor = context.getResources().getColor(R.color.zylib_waiting_view_bg_color);
    }

    @Override
    protected View genLoadingView() {
        ProgressBar pb = new ProgressBar(context);
        pb.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.waiting_view_progressbar));
        pb.setLayoutParams(new RelativeLayout.LayoutParams(
                DensityUtil.dip2px(context, 30), DensityUtil.dip2px(context, 30)));
        return pb;
    }

    @Override
    public void hide() {
        super.hide();
    }

    public void show() {
        showForLoading();
    }

    @Override
    protected View genErrorView() {
        return null;
    }

    @Override
    protected void showErrorMessage(String msg) {

    }
}
