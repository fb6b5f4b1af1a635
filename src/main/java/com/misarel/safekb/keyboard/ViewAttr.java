/*
 * Holds the settings of one password field and its keyboard, and adjusts the field's surrounding
 * layout while the keyboard is shown. readAttributes fills in maxLength and keyboardType from the
 * layout's XML attributes and leaves the other public fields at their defaults. findParents picks
 * the view to move when the keyboard covers the field. offsetPadding and offsetScroll then shift
 * that view. offsetPadding remembers each view's untouched padding, so repeated offsets never pile
 * up.
 */
package com.misarel.safekb.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.misarel.safekb.sec.SafeKBCrypter;

import java.util.WeakHashMap;

/**
 * 密码输入框与键盘的配置，以及键盘弹出时对输入框所在布局的调整
 */
public class ViewAttr {
    /** 回显模式: 0/1 掩码显示（1 为密码输入类型），2 明文显示 */
    public int echo = 0;
    /** 初始键盘: 0 字母，1 符号，2 纯数字 */
    public int keyboardType = 0;
    /**
     * Integer.MAX_VALUE means no limit until readAttributes finds android:maxLength.
     */
    public int maxLength = Integer.MAX_VALUE;
    /** 按键字符是否随机排列 */
    public boolean random = false;
    /**
     * Cipher type that SafeKBCrypter uses for this field's buffer.
     */
    public SafeKBCrypter.SecType securityType = SafeKBCrypter.SecType.AES;
    public boolean showCloseBtn = true;
    /** 每次弹出键盘时清空已输入内容 */
    public boolean textAutoClean = false;
    /** 按下字母和符号键时弹出放大的字符 */
    public boolean popWindow = true;
    /** 按键音量，0 为静音 */
    public float volume = 0.5f;

    // padding of each view before offsetPadding changed it
    private final WeakHashMap<View, int[]> basePaddings = new WeakHashMap<View, int[]>();

    /**
     * Reads the field's android:maxLength, and android:inputType, where a number class opens the
     * number-only panel.
     */
    public void readAttributes(Context context, AttributeSet attrs) {
        // Without XML attributes the current field values stay as they are.
        if (attrs == null) return;
        // obtainStyledAttributes needs the ids in ascending order
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLength, android.R.attr.inputType});
        try {
            // The current value is the default, so a missing attribute leaves maxLength unchanged.
            maxLength = a.getInt(0, maxLength);
            int inputType = a.getInt(1, InputType.TYPE_NULL);
            // Only the class bits are compared, so TYPE_CLASS_NUMBER combined with any number
            // variation or flag still selects the number panel.
            if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) keyboardType = 2;
        } finally {
            // The TypedArray is recycled in finally, so it is released even if a read throws.
            a.recycle();
        }
    }

    /**
     * Keys play the keyboard's own sound, so the system click sound is switched off.
     */
    public void applyStyle(View key) {
        key.setSoundEffectsEnabled(false);
    }

    /**
     * Returns the view to move when the keyboard covers the field: [0] is the nearest scrolling
     * ancestor, or the content root when there is none; [1] is the scrolling ancestor or null.
     * Both are null while the field is not attached to a parent.
     */
    public View[] findParents(View view) {
        View[] parents = new View[2];
        if (view == null) return parents;
        View top = null;
        ViewParent parent = view.getParent();
        // Walks upward until the parent is no longer a View, which is the window root, or until
        // the content root has been visited.
        while (parent instanceof View) {
            View current = (View) parent;
            // The null check keeps the first match, so the nearest scrolling ancestor wins over
            // outer ones.
            if (parents[1] == null && (current instanceof ScrollView || current instanceof AbsListView
                    || current instanceof android.support.v4.view.ScrollingView)) {
                parents[1] = current;
            }
            top = current;
            if (current.getId() == android.R.id.content) break;
            parent = current.getParent();
        }
        // For example, a field in a LinearLayout inside a ScrollView gets the ScrollView in both
        // slots; with no scroller, [0] is the content view and [1] stays null.
        parents[0] = parents[1] != null ? parents[1] : top;
        return parents;
    }

    /**
     * Sets the padding to the view's original padding plus the offsets; all zero restores it.
     */
    public void offsetPadding(View view, int left, int top, int right, int bottom) {
        int[] base = basePaddings.get(view);
        if (base == null) {
            // The padding is captured only on the first offset, so later offsets are measured from
            // the original padding.
            base = new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
            basePaddings.put(view, base);
        }
        // With an original bottom of 10, an offset of 300 gives 310 and a following offset of 200
        // gives 210, not 510.
        view.setPadding(base[0] + left, base[1] + top, base[2] + right, base[3] + bottom);
        // Once the padding is back to the original, the entry is dropped, so the next offset
        // re-reads whatever padding the view has then.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) basePaddings.remove(view);
    }

    /**
     * Scrolls to an absolute position rather than by a delta, so calling it with 0, 0 returns the
     * view to its origin.
     */
    public void offsetScroll(View view, int x, int y) {
        view.scrollTo(x, y);
    }

    @Override
    public String toString() {
        return "ViewAttr[echo=" + echo + ", keyboardType=" + keyboardType + ", maxLength=" + maxLength
                + ", random=" + random + ", securityType=" + securityType + ", showCloseBtn=" + showCloseBtn
                + ", textAutoClean=" + textAutoClean + ", popWindow=" + popWindow + ", volume=" + volume + "]";
    }
}
