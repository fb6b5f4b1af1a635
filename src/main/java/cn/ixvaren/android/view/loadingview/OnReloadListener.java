/*
 * Callback the overlay invokes on click when reloading is allowed.
 */
package cn.ixvaren.android.view.loadingview;

public interface OnReloadListener {
    void onReload();
}
