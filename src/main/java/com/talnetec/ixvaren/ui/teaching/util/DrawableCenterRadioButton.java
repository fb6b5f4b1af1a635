/*
 * Centres a radio button's left compound drawable and its text as one block. Before normal
 * drawing, it adds the text width, the drawable's intrinsic width and the drawable padding, then
 * shifts the canvas right by half the space left over. A button without a left drawable draws as
 * usual.
 */
package com.talnetec.ixvaren.ui.teaching.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class DrawableCenterRadioButton extends RadioButton {

    public DrawableCenterRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //only draw center
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawableLeft = drawables[0];
            if (drawableLeft != null) {
                float textWidth = getPaint().measureText(getText()
                        .toString());
                int drawablePadding = getCompoundDrawablePadding();
                int drawableWidth = 0;
                drawableWidth = drawableLeft.getIntrinsicWidth();
                float bodyWidth = textWidth + drawableWidth + drawablePadding;
                // Example: text of 60px, a 24px drawable and 8px padding give a 92px body, so in a
                // 200px view the canvas moves (200 - 92) / 2 = 54px right.
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }
}
