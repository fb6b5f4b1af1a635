/*
 * Shows a block of text with a switch label that toggles between a limit of maxLines lines and
 * unlimited lines. The constructor builds both TextViews and applies content and switch styling
 * from XML attributes. Toggling is driven by layout: onLayout acts once per reset of flag. It
 * hides the switch when the text fits within maxLines, or otherwise posts LayoutRunnable, which
 * flips mode and applies the new line limit and label. A click on the switch and setText both
 * clear flag and request layout, so the next layout pass takes the next step.
 */
package cn.ixvaren.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.R;

public class CollapsableTextView extends LinearLayout implements View.OnClickListener {

    /**
     * default max lines.
     * 5行
     */
    public static final int  DEFAULT_MAX_LINES   = 5;

    /**
     * 提示text正在展示，可以被收缩
     */
    public static final int  MODE_COLLAPSED      = 0;

    /**
     * 提示text已经被收缩，可以被展开。
     */
    public static final int  MODE_UNCOLLAPSED    = 1;

    private LayoutRunnable   runnalble           = new LayoutRunnable();

    private TextView         tvContent;

    private TextView         tvOperation;

    private String           collapsedText;

    private String           uncollapsedText;

    private int              maxLines            = DEFAULT_MAX_LINES;

    /**
     * Holds the action the next LayoutRunnable run will take: MODE_COLLAPSED means it will limit
     * the text, and MODE_UNCOLLAPSED means it will lift the limit.
     */
    private int              mode                = MODE_COLLAPSED;

    private int              defaultMode;

    /**
     * True once onLayout has handled the current text or click. Without it, the layout caused by
     * LayoutRunnable's own changes would post the runnable again and the text would keep toggling.
     */
    private boolean          flag                = false;


    public CollapsableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tvContent = new TextView(context);
        addView(tvContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        tvOperation = new TextView(context);
        tvOperation.setGravity(Gravity.CENTER);
        tvOperation.setPadding(10, 5, 10, 5);
        addView(tvOperation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        tvOperation.setOnClickListener(this);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CollapsabeTextView);

        // 内容文本
        if (array.hasValue(R.styleable.CollapsabeTextView_content_text)) {
            CharSequence text = array.getText(R.styleable.CollapsabeTextView_content_text);
            tvContent.setText(text);
        }

        // 内容文本大小
        if (array.hasValue(R.styleable.CollapsabeTextView_content_text_size)) {
            float sizeTextSize = array.getDimension(R.styleable.CollapsabeTextView_content_text_size, 17);
            // getDimension gives pixels while setTextSize(float) takes sp, so dividing by
            // scaledDensity converts back; 34 px at a scaledDensity of 2 gives 17 sp.
            tvContent.setTextSize(sizeTextSize / getResources().getDisplayMetrics().scaledDensity);
        }

        // 内容间距
        if (array.hasValue(R.styleable.CollapsabeTextView_content_line_spacing_extra)) {
            float spacingExtra = array.getDimension(R.styleable.CollapsabeTextView_content_line_spacing_extra, 3f);
            // The extra spacing in pixels is added to each line, with the multiplier left at 1.
            tvContent.setLineSpacing(spacingExtra, 1f);
        }

        // 内容字体颜色
        int color = array.getColor(R.styleable.CollapsabeTextView_content_text_color, Color.WHITE);
        // The content colour falls back to white when the attribute is absent.
        tvContent.setTextColor(color);

        // 默认展示行数
        if (array.hasValue(R.styleable.CollapsabeTextView_maxLines)) {
            maxLines = array.getInteger(R.styleable.CollapsabeTextView_maxLines, DEFAULT_MAX_LINES);
        }

        // 折叠状态文字
        if (array.hasValue(R.styleable.CollapsabeTextView_collapsed_switch_text)) {
            collapsedText = (String) array.getText(R.styleable.CollapsabeTextView_collapsed_switch_text);
        } else {
            new IllegalArgumentException("You must specify collapse_switch_text attribute");
        }

        // 展开状态文字
        if (array.hasValue(R.styleable.CollapsabeTextView_uncollapsed_switch_text)) {
            uncollapsedText = (String) array.getText(R.styleable.CollapsabeTextView_uncollapsed_switch_text);
        } else {
            new IllegalArgumentException("You must specify uncollapsed_switch_text attribute");
        }

        // 展开/折叠文字按钮颜色
        if (array.hasValue(R.styleable.CollapsabeTextView_switch_text_color)) {
            tvOperation.setTextColor(array.getColorStateList(R.styleable.CollapsabeTextView_switch_text_color));
        }

        // 展开/折叠文字按钮大小
        if (array.hasValue(R.styleable.CollapsabeTextView_switch_text_size)) {
            float imageSize = array.getDimension(R.styleable.CollapsabeTextView_switch_text_size, 17);
            tvOperation.setTextSize(imageSize / getResources().getDisplayMetrics().scaledDensity);
        }

        // 默认状态：折叠、展开
        defaultMode = array.getInt(R.styleable.CollapsabeTextView_default_mode, MODE_COLLAPSED);
        // The starting mode is kept in defaultMode so that setText can restore it.
        mode = defaultMode;
        array.recycle();
    }

    @Override
    public void onClick(View v) {
        // Clearing flag lets the next onLayout post LayoutRunnable again, which flips mode.
        flag = false;
        requestLayout();
    }

    /**
     * set the text of TextView and restore the default mode.
     */
    public void setText(String text) {
        tvContent.setText(text);
        flag = false;
        // A new text starts over in the default mode, so an earlier expand or collapse does not
        // carry over.
        mode = defaultMode;
        requestLayout();
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!flag) {
            flag = true;
            // Decides only whether the switch is needed: with maxLines 5, a four-line text hides
            // the switch and an eight-line text shows it.
            if (tvContent.getLineCount() <= maxLines) {
                tvOperation.setVisibility(View.GONE);
                tvContent.setMaxLines(maxLines);
            } else {
                tvOperation.setVisibility(View.VISIBLE);
                // Posted rather than run here, so the line limit and label change after this
                // layout pass instead of during it.
                post(runnalble);
            }
        }

    }


    class LayoutRunnable implements Runnable {

        @Override
        public void run() {
            // Traced with the default MODE_COLLAPSED and an eight-line text, the first run limits
            // the text to maxLines and shows collapsedText. After a click, the second run lifts
            // the limit and shows uncollapsedText.
            if (mode == MODE_COLLAPSED) {
                mode = MODE_UNCOLLAPSED;
                tvContent.setMaxLines(maxLines);
                tvOperation.setText(collapsedText);
            } else {
                mode = MODE_COLLAPSED;
                tvContent.setMaxLines(Integer.MAX_VALUE);
                tvOperation.setText(uncollapsedText);
            }
        }

    }

}
