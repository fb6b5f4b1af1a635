/*
 * Builds a rounded loading indicator: a spinning ring on top, an optional single-line message
 * below it, and a rounded-rectangle background. The constructor converts fixed dp sizes to pixels
 * before init() creates the child views, so the ring size and corner radius are ready when they
 * are used. The colour setters return this so calls can be chained, and setStyle applies a matched
 * set of them. show() starts the ring's animation and decides whether the message line appears,
 * and hide() collapses the view and stops the animation.
 */
package cn.ixvaren.centerplatform.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.centerplatform.utils.OPDensityUtil;
import cn.ixvaren.centerplatform.utils.OPStringUtil;
import cn.ixvaren.centerplatform.view.anim.loading.LVCircularRing;

public class ProgressHud extends LinearLayout {

    public enum Style {
        DARK,
        LIGHT
    }

    protected LVCircularRing lvcr;
    protected TextView tvLoadingMessage;

    protected Context context;
    protected GradientDrawable backgroundDrawable;
    protected String defaultLoadingText;

    /**
     * These pixel values come from 10 dp and 32 dp. They are computed once in the constructor, and
     * init() reads them, so they must be set before init() runs.
     */
    private int backgroundRadius;
    private int loadIconSize;

    /**
     * These are ARGB colours. Each style uses one of them as the background and the other for the
     * ring's view colour and the text, so the text always contrasts with its background.
     */
    private static final int DEFAULT_DARK_COLOR = 0xff333333;
    private static final int DEFAULT_LIGHT_COLOR = 0xffffffff;

    private static final int DEFAULT_BAR_COLOR = 0xff0a75f9;

    public ProgressHud(Context context) {
        this(context, null);
    }

    /**
     * Both constructors end here. init() is called last because it depends on loadIconSize and
     * backgroundRadius already being converted.
     */
    public ProgressHud(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = OPDensityUtil.dip2px(context, 14);
        this.setPadding(padding, padding, padding, padding);

        backgroundRadius = OPDensityUtil.dip2px(context, 10);
        loadIconSize = OPDensityUtil.dip2px(context, 32);
        init();
    }

    /**
     * The ring is added first and the message second, so the vertical layout puts the text below
     * the ring with an 8 dp gap. The drawable is kept in a field so setBgColor can recolour it
     * later without replacing the background.
     */
    protected void init() {
        this.lvcr = new LVCircularRing(context);
        LayoutParams loadarcLP = new LayoutParams(loadIconSize, loadIconSize);
        this.addView(lvcr, loadarcLP);

        tvLoadingMessage = new TextView(context);
        // TextView treats a plain size number as scaled pixels. A long message stays on one line
        // and is cut with an ellipsis at its end.
        tvLoadingMessage.setTextSize(15);
        tvLoadingMessage.setSingleLine(true);
        tvLoadingMessage.setEllipsize(TextUtils.TruncateAt.END);
        tvLoadingMessage.setGravity(Gravity.CENTER);
        LayoutParams tvMessageLP = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        tvMessageLP.setMargins(0, OPDensityUtil.dip2px(context, 8), 0, 0);
        this.addView(tvLoadingMessage, tvMessageLP);

        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setCornerRadius(backgroundRadius);
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        this.setBackground(backgroundDrawable);

        setStyle(Style.DARK);
    }

    /**
     * For example, LIGHT gives a white background, a ring with a dark grey view colour and a blue
     * bar, and dark grey text. DARK swaps the grey and white.
     */
    public ProgressHud setStyle(Style style) {
        switch (style) {
            case LIGHT:
                setBgColor(DEFAULT_LIGHT_COLOR).setProgressBarColor(DEFAULT_DARK_COLOR, DEFAULT_BAR_COLOR).setLoadingTextColor(DEFAULT_DARK_COLOR);
                break;
            case DARK:
                setBgColor(DEFAULT_DARK_COLOR).setProgressBarColor(DEFAULT_LIGHT_COLOR, DEFAULT_BAR_COLOR).setLoadingTextColor(DEFAULT_LIGHT_COLOR);
                break;
            default:
                break;
        }
        return this;
    }

    public ProgressHud setProgressBarColor(int viewColor, int barColor) {
        lvcr.setViewColor(viewColor);
        lvcr.setBarColor(barColor);
        return this;
    }

    public ProgressHud setLoadingTextColor(int textColor) {
        tvLoadingMessage.setTextColor(textColor);
        return this;
    }

    public ProgressHud setBgColor(int color) {
        backgroundDrawable.setColor(color);
        return this;
    }

    /**
     * The text is only stored here. It is applied on the next show(), not immediately.
     */
    public ProgressHud setDefaultLoadingText(String text) {
        this.defaultLoadingText = text;
        return this;
    }


    public void show() {
        setVisibility(VISIBLE);
        lvcr.startAnim();
        // A null or empty message sets the text line to GONE, so the ring sits alone and no space
        // is reserved for text.
        if (OPStringUtil.isEmpty(defaultLoadingText)) {
            tvLoadingMessage.setVisibility(GONE);
        } else {
            tvLoadingMessage.setVisibility(VISIBLE);
            tvLoadingMessage.setText(defaultLoadingText);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hud takes no layout space while hidden.
     */
    public void hide() {
        setVisibility(GONE);
        lvcr.stopAnim();
    }

}
