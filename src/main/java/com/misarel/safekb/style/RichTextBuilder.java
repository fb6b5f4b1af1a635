/*
 * Builds key labels as spannable text. The append overrides return RichTextBuilder so that chained
 * calls keep this type. appendText scales only the text it adds.
 */
package com.misarel.safekb.style;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

/**
 * 按键文字构建器：可追加按比例缩放的文字
 */
public class RichTextBuilder extends SpannableStringBuilder {

    @Override
    public RichTextBuilder append(char text) {
        super.append(text);
        return this;
    }

    @Override
    public RichTextBuilder append(CharSequence text) {
        super.append(text);
        return this;
    }

    /**
     * Appends text drawn at relativeSize times the view's text size.
     */
    public RichTextBuilder appendText(String text, float relativeSize) {
        // The start is taken before appending, so the span covers only the new text; after "A",
        // appendText("bc", 0.5f) spans 1 to 3.
        int start = length();
        super.append(text);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text appended later.
        setSpan(new RelativeSizeSpan(relativeSize), start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }
}
