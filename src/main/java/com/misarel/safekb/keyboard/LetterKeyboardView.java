/*
 * Letter panel that registers the keys of four layout groups and keeps an uppercase and a
 * lowercase label string. Each string is ordered by CharShuffler.shuffle with config.random and
 * ends in a space. The shift key toggles between the two strings, and every attach to the window
 * resets the panel to lowercase.
 */
package com.misarel.safekb.keyboard;

import android.view.View;
import android.view.ViewGroup;

import com.misarel.safekb.R;

public class LetterKeyboardView extends BaseKeyboardView {

    public LetterKeyboardView(SecureKeyboardDialog dialog, ViewAttr config) {
        super(dialog, config, R.layout.misarel_kb_layout_letter);

        ViewGroup group = null;
        group = (ViewGroup) findViewById(R.id.misarel_kb_id_group_1);
        for (int i = 0; i < group.getChildCount(); i++) super.setupKey(group.getChildAt(i));

        group = (ViewGroup) findViewById(R.id.misarel_kb_id_group_2);
        for (int i = 0; i < group.getChildCount(); i++) super.setupKey(group.getChildAt(i));

        group = (ViewGroup) findViewById(R.id.misarel_kb_id_group_3);
        for (int i = 0; i < group.getChildCount(); i++) super.setupKey(group.getChildAt(i));

        group = (ViewGroup) findViewById(R.id.misarel_kb_id_group_4);
        for (int i = 0; i < group.getChildCount(); i++) super.setupKey(group.getChildAt(i));
    }

    /**
     * These fields have no initializers, so the values that setupKeys stores during the superclass
     * constructor are not overwritten afterwards.
     */
    private String upperKeyLabels;
    private String lowerKeyLabels;

    @Override
    public void setupKeys() {
        // 26 letters plus a space give 27 labels, so the 27th registered input key becomes the
        // space key.
        upperKeyLabels = CharShuffler.shuffle("QWERTYUIOPASDFGHJKLZXCVBNM", config.random) + " ";
        lowerKeyLabels = CharShuffler.shuffle("qwertyuiopasdfghjklzxcvbnm", config.random) + " ";
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.setShiftState(true);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.misarel_kb_id_key_switch_shift) {
            this.setShiftState(false);
        }
    }

    private void setShiftState(boolean def) {
        View shiftKey = findViewById(R.id.misarel_kb_id_key_switch_shift);
        // def=true forces the key unselected, which means lowercase; otherwise the selection
        // flips. A selected key means uppercase.
        shiftKey.setSelected(def ? false : !shiftKey.isSelected());
        super.updateKeyLabels(shiftKey.isSelected() ? (upperKeyLabels.toCharArray().clone()) : (lowerKeyLabels.toCharArray()));
    }
}
