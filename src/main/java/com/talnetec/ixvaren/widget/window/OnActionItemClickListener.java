/*
 * Receives the tapped item's index in the window's item list.
 */
package com.talnetec.ixvaren.widget.window;

/**
 * 更多操作Window或菜单Window中Item点击后的回调接口
 */
public interface OnActionItemClickListener {
    void onActionItemClick(int position);
}
