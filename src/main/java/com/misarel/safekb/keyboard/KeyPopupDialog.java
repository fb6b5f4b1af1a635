/*
 * Magnified key preview shown in its own unfocusable panel window just above a pressed key.
 * showFor takes the key's content description as text and sizes the window from the key's width.
 * It positions the window from the key's visible rectangle, counted from the bottom-left of the
 * window, and picks a left, right or centered background by how near the key is to the edges. The
 * computed size is kept between calls, so presses on keys of the same width skip the size math.
 */
package com.misarel.safekb.keyboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.misarel.safekb.R;

public class KeyPopupDialog extends Dialog {
    private DisplayMetrics displayMetrics;
    private TextView label;
    private int lastKeyWidth = 0;
    private int popupWidth = 0, popupHeight = 0;
    private Rect anchorRect = new Rect();

    public KeyPopupDialog(Context context) {
        super(context, android.R.style.Theme_Panel);
        super.setCancelable(true);
        super.setCanceledOnTouchOutside(true);

        this.displayMetrics = context.getResources().getDisplayMetrics();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        super.getWindow().setAttributes(lp);
        // 无法聚焦窗口
        super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        this.label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        super.setContentView(label);
    }

    public void showFor(View view) {
        // A repeated press on the key already shown is ignored; the label's tag records that key.
        if (label.getTag() == view && super.isShowing()) return;

        CharSequence keyLabel = view.getContentDescription();
        // A null, blank or whitespace-only description shows nothing.
        if (keyLabel == null || keyLabel.toString().trim().equals("")) return;

        view.getGlobalVisibleRect(this.anchorRect);
        // An already visible popup is closed before its text and layout are changed for the new
        // key.
        if (super.isShowing()) super.dismiss();

        this.label.setText(keyLabel);

        // 文字显示在按键上方
        this.label.setPadding(0, 0, 0, view.getHeight());

        // 按键宽度变化时重新计算弹窗尺寸
        if (this.lastKeyWidth != view.getWidth()) {
            this.lastKeyWidth = view.getWidth();
            // With a key 87 px wide the popup becomes 167 px wide and 167*306/174 = 293 px tall
            // after truncation.
            this.popupWidth = (int) (lastKeyWidth * 167 / 87.0f);
            this.popupHeight = (int) (popupWidth * 306 / 174.0f);
        }

        WindowManager.LayoutParams lp = super.getWindow().getAttributes();
        // With bottom gravity, y counts up from the root's bottom edge, so the popup's bottom
        // lines up with the key's bottom. The key-height bottom padding then lifts the text above
        // the key.
        lp.y = view.getRootView().getHeight() - this.anchorRect.bottom;
        lp.width = popupWidth;
        lp.height = popupHeight;

        // A key closer than a quarter popup width to the left edge (41 px for a 167 px popup) gets
        // a left-aligned popup nudged 2 dp outward. The right edge is mirrored, and any other key
        // gets a popup centered on it.
        if (this.anchorRect.left < this.popupWidth / 4) {
            lp.x = this.anchorRect.left;
            lp.x -= (int) (2 * this.displayMetrics.density);
            this.label.setBackgroundResource(R.drawable.misarel_kb_img_bg_pop_left);
        } else if (view.getRootView().getWidth() - this.anchorRect.right < this.popupWidth / 4) {
            lp.x = this.anchorRect.right - lp.width;
            lp.x += (int) (2 * this.displayMetrics.density);
            this.label.setBackgroundResource(R.drawable.misarel_kb_img_bg_pop_right);
        } else {
            lp.x = this.anchorRect.centerX() - lp.width / 2;
            this.label.setBackgroundResource(R.drawable.misarel_kb_img_bg_pop_center);
        }

        super.getWindow().setAttributes(lp);
        super.show();
        // The tag is set after showing so the early return in the next call can recognize this
        // key.
        this.label.setTag(view);
    }

}
