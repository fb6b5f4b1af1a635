/*
 * Overlay that covers its area with either a centred loading view or a centred error view, and
 * stays GONE until a show method runs. Subclasses supply both views through genLoadingView and
 * genErrorView, called once from the constructor, and render messages through showErrorMessage;
 * either view may be null and is then skipped. showForLoading and showForError switch which child
 * is visible and set the background colour and the isLoading flag, while hide makes the whole
 * overlay GONE. A click on the overlay triggers OnReloadListener only when not loading and
 * reloading is enabled.
 */
package cn.ixvaren.android.view.loadingview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class AbsLoadingView extends RelativeLayout {

    protected OnReloadListener onReloadListener;
    protected View loadingView, errorView;
    /**
     * True between showForLoading and the next showForError or hide; while it is true, clicks are
     * ignored.
     */
    protected boolean isLoading;
    protected Context context;
    protected boolean reloadEnable;
    protected int defaultLoadingBgColor, defaultErrorBgColor;

    /**
     * Registered on the overlay itself in the constructor; a reload needs all three conditions:
     * not loading, reloadEnable true, and a listener set.
     */
    protected OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isLoading)
                return;
            if (!reloadEnable || onReloadListener == null)
                return;
            onReloadListener.onReload();
        }
    };

    public AbsLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnClickListener(clickListener);
        setVisibility(View.GONE);

        // Both colours default to white; subclass constructors may overwrite them after this
        // constructor returns.
        defaultLoadingBgColor = Color.WHITE;
        defaultErrorBgColor = Color.WHITE;

        init();
    }

    public AbsLoadingView(Context context) {
        this(context, null);
    }

    protected void init() {
        loadingView = genLoadingView(); // loading 状态的view

        if (loadingView != null) {
            // Existing params are cast, so a generated view must not carry params of another
            // layout type; views without params get wrap-content.
            LayoutParams lp = (LayoutParams) loadingView.getLayoutParams();

            if (lp == null) {
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
            }

            lp.addRule(CENTER_IN_PARENT); // 居中样式
            addView(loadingView, lp);
        }

        errorView = genErrorView(); // 加载错误时候的状态

        if (errorView != null) { // 加载错误时候的页面
            LayoutParams lp = (LayoutParams) errorView.getLayoutParams();

            if (lp == null)
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            lp.addRule(CENTER_IN_PARENT);
            addView(errorView, lp);
        }

    }

    public void showForLoading() {
        // The cast selects the String overload; the base loading path does not use msg.
        showForLoading((String) null);
    }

    public void showForLoading(int msgId) {
        showForLoading(context.getString(msgId));
    }

    public void showForLoading(String msg) {
        isLoading = true;
        setVisibility(View.VISIBLE);
        setBackgroundColor(defaultLoadingBgColor);

        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        if (errorView != null)
            errorView.setVisibility(View.INVISIBLE);
    }


    public void showForError() {
        showForError((String) null);
    }

    public void showForError(int msgId) {
        showForError(context.getString(msgId));
    }

    public void showForError(String msg) { // 展示的是加载错误的样式
        // Hides the loading view with INVISIBLE rather than GONE, then passes msg, which may be
        // null, to the subclass.
        setVisibility(View.VISIBLE);
        setBackgroundColor(defaultErrorBgColor);
        isLoading = false;

        if (loadingView != null)
            loadingView.setVisibility(View.INVISIBLE);

        if (errorView != null)
            errorView.setVisibility(View.VISIBLE);

        showErrorMessage(msg);
    }


    public void hide() {
        isLoading = false;
        setVisibility(View.GONE);
    }

    public void setOnReloadListener(OnReloadListener onReloadListener) {
        this.onReloadListener = onReloadListener;
    }

    public void setReloadEnable(boolean reloadEnable) {
        this.reloadEnable = reloadEnable;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * loading 界面
     *
     * @return
     */
    protected abstract View genLoadingView();

    /**
     * 加载错误 界面
     *
     * @return
     */
    protected abstract View genErrorView();

    /**
     * 展示错误的信息
     *
     * @param msg
     */
    protected abstract void showErrorMessage(String msg);

    public AbsLoadingView setDefaultLoadingBgColor(int defaultLoadingBgColor) {
        this.defaultLoadingBgColor = defaultLoadingBgColor;
        return this;
    }

    public AbsLoadingView setDefaultErrorBgColor(int defaultErrorBgColor) {
        this.defaultErrorBgColor = defaultErrorBgColor;
        return this;
    }
}
