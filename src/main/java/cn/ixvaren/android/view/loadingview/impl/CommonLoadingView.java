/*
 * Spinner overlay from SimpleLoadingView plus a text error view. Reload on click is enabled by
 * default, and showErrorMessage writes the message, null included, straight into the text.
 */
package cn.ixvaren.android.view.loadingview.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;

public class CommonLoadingView extends SimpleLoadingView {

    /**
     * Assigned during the superclass constructor, so it has no initializer.
     */
    private TextView tvError;

    public CommonLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reloadEnable = true;
    }

    @Override
    protected View genErrorView() {
        tvError = new TextView(context);
        int padding = DensityUtil.dip2px(context, 40);
        tvError.setPadding(padding, 0, padding, 0);
        tvError.setTextColor(0xFF000000);
        tvError.setTextSize(20);
        tvError.setGravity(Gravity.CENTER);
        return tvError;
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
    }

    @Override
    public void showForError(int msgId) {
        showForError(context.getString(msgId));
    }

    @Override
    protected void showErrorMessage(String msg) {
        tvError.setText(msg);
    }

}
