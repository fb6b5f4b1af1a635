/*
 * Digit panel that registers four groups of keys, orders the ten digits through CharShuffler with
 * config.random, and applies them when attached. Each digit key shows rich text built by
 * RichTextBuilder, with the digit and, for 2 to 9, a half-size letter line beneath it. Popups are
 * turned off for this panel.
 */
package com.misarel.safekb.keyboard;

import android.view.View;
import android.view.ViewGroup;

import com.misarel.safekb.R;
import com.misarel.safekb.style.RichTextBuilder;

/**
 * 数字键盘，数字键 2-9 下方附带字母提示
 */
public class NumberKeyboardView extends BaseKeyboardView {

    public NumberKeyboardView(SecureKeyboardDialog dialog, ViewAttr config) {
        super(dialog, config, R.layout.misarel_kb_layout_num);

        ViewGroup group = null;
        group = (ViewGroup) findViewById(R.id.misarel_kb_id_group_1);
        for (int i = 0; i < group.getChildCount(); i++) super.setupKey(group.getChildAt(i));

        group = (ViewGroup) findViewById(R.id.misarel_kb_id_group_2);
        for (int i = 0; i < group.getChildCount(); i++) super.setupKey(group.getChildAt(i));

        group = (ViewGroup) findViewById(R.id.misarel_kb_id_group_3);
        for (int i = 0; i < group.getChildCount(); i++) super.setupKey(group.getChildAt(i));

        group = (ViewGroup) findViewById(R.id.misarel_kb_id_group_4);
        for (int i = 0; i < group.getChildCount(); i++) super.setupKey(group.getChildAt(i));

        // 纯数字键盘不显示切换字母按键
        findViewById(R.id.misarel_kb_id_key_switch_kb_letter).setVisibility(config.keyboardType == 2 ? View.INVISIBLE : View.VISIBLE);
        // When keyboardType is 2, background resource 0 removes the delete key's background;
        // otherwise it gets the skin drawable.
        findViewById(R.id.misarel_kb_id_key_delete).setBackgroundResource(config.keyboardType == 2 ? 0 : R.drawable.misarel_kb_draw_key_skin0_bg1);
    }

    /**
     * No initializer here, so the value set by setupKeys inside the superclass constructor
     * survives.
     */
    private String digitLabels;

    @Override
    public void setupKeys() {
        // There are ten digits and no space, so any input keys past the tenth are hidden by
        // updateKeyLabels.
        digitLabels = CharShuffler.shuffle("1234567890", config.random);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Labels are applied on each attach, so a reshuffle done by setupKeys appears the next
        // time the panel is added to the window.
        super.updateKeyLabels(digitLabels.toCharArray());
    }

    @Override
    protected boolean shouldShowPopup(View view) { // 禁用键盘弹窗
        return false;
    }

    @Override
    protected CharSequence labelFor(Character character) {
        // A null character falls back to the base label; such keys are invisible anyway.
        if (character == null) return super.labelFor(character);

        RichTextBuilder builder = new RichTextBuilder();
        builder.append(character.charValue());

        if (character == '1') // nothing
        {

        } else if (character == '2') {
            // For example, '7' renders as 7 with PQRS at half size on the next line. The inserted
            // text still comes from the content description, which is just the digit.
            builder.append("\n").appendText("ABC", 0.5f);
        } else if (character == '3') {
            builder.append("\n").appendText("DEF", 0.5f);
        } else if (character == '4') {
            builder.append("\n").appendText("GHI", 0.5f);
        } else if (character == '5') {
            builder.append("\n").appendText("JKL", 0.5f);
        } else if (character == '6') {
            builder.append("\n").appendText("MNO", 0.5f);
        } else if (character == '7') {
            builder.append("\n").appendText("PQRS", 0.5f);
        } else if (character == '8') {
            builder.append("\n").appendText("TUV", 0.5f);
        } else if (character == '9') {
            builder.append("\n").appendText("WXYZ", 0.5f);
        } else if (character == '0') {
            // nothing
        }

        return builder;
    }
}
