/*
 * Symbol panel that registers four groups of keys and labels its input keys with a symbol string.
 * The string is ordered by CharShuffler.shuffle with config.random, and the labels are applied
 * each time the panel is attached.
 */
package com.misarel.safekb.keyboard;

import android.view.View;
import android.view.ViewGroup;

import com.misarel.safekb.R;

/**
 * 符号键盘
 */
public class SignKeyboardView extends BaseKeyboardView {

    public SignKeyboardView(SecureKeyboardDialog dialog, ViewAttr config) {
        super(dialog, config, R.layout.misarel_kb_layout_sign);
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
     * No initializer, so the value set by setupKeys during the superclass constructor survives.
     */
    private String symbolLabels;

    @Override
    public void setupKeys() {
        // The set has no space, so no key shows the space label; input keys beyond the string's
        // length are hidden.
        symbolLabels = CharShuffler.shuffle("!@#$%^&*()'\"=_:;?~|\u2022+-\\/[]{},.<>\u20ac\u00a3\u00a5", config.random);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        super.updateKeyLabels(symbolLabels.toCharArray());
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.misarel_kb_id_key_switch_shift) {
            // The shift key reapplies the same stored string, so the symbols are not reshuffled
            // until setupKeys runs again.
            super.updateKeyLabels(symbolLabels.toCharArray());
        }
    }
}
