/*
 * Creates the views for a per-character text effect: a centred horizontal LinearLayout and,
 * separately, one TextView per character. The setters only store style settings, which are applied
 * when generateCharacterViewList runs, so they must be set before the list is generated. Adding
 * the TextViews to the container is left to the caller.
 */
package cn.ixvaren.android.view.anim.character.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the views of a CharacterAnimationView: a horizontal row holding one TextView per
 * character, styled with the size, colour, font and padding set here.
 */
public class ViewHelper {

    private final Context context;
    private int textSize;
    /**
     * Applied unconditionally. If it is never set, the characters get colour int 0, which is fully
     * transparent.
     */
    private int textColor;
    private Typeface typeface;
    private int paddingTop;
    private int paddingBottom;

    public ViewHelper(Context context) {
        this.context = context;
    }

    public LinearLayout generateContainerLayout() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // Centres the character row inside the container when the container is larger than its
        // content.
        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    /**
     * One TextView for each character of the text; none for null.
     */
    public List<TextView> generateCharacterViewList(String text) {
        List<TextView> views = new ArrayList<>();
        if (text == null) {
            return views;
        }
        // One view per UTF-16 char, so a character stored as a surrogate pair yields two views. An
        // empty string gives an empty list.
        for (int i = 0; i < text.length(); i++) {
            TextView tv = new TextView(context);
            tv.setText(String.valueOf(text.charAt(i)));
            tv.setGravity(Gravity.CENTER);
            if (textSize > 0) {
                // Uses pixel units because the setter takes pixels; plain setTextSize would read
                // the value as sp.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            tv.setTextColor(textColor);
            if (typeface != null) {
                tv.setTypeface(typeface);
            }
            // Sets vertical padding only, so the characters sit side by side with no horizontal
            // gap added here.
            tv.setPadding(0, paddingTop, 0, paddingBottom);
            views.add(tv);
        }
        return views;
    }

    /**
     * @param textSize in pixels
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * A font file under assets; the default font is kept when it cannot be loaded.
     */
    public void setTextFontPath(String textFontPath) {
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), textFontPath);
        } catch (RuntimeException e) {
            typeface = null;
        }
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }
}
