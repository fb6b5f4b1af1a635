/*
 * Names the two header animation styles, rotating and rising-and-falling.
 */
package cn.ixvaren.android.view.listview.pulltorefresh.headerview.enums;

public enum HeaderStyle {

    /**
     * 旋转动画
     */
    ROLLING_ANIM,


    /**
     * 升降动画
     */
    CHARACTER_ANIM

}
