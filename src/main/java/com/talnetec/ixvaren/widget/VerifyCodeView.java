/*
 * Draws a random verification code as an image and lets callers check typed input against it. The
 * constructor reads the XML attributes and generates the first code; onMeasure sizes the view
 * around that text unless the size is exact. The first onDraw stores the view size in the static
 * mWidth and mHeight fields, then builds the bitmap once: a light rounded background, black
 * characters in even slots, then noise points and lines. The bitmap is reused on later draws until
 * refresh() makes a new code and bitmap, which needs a draw to have run first so the size fields
 * are set.
 */
package com.talnetec.ixvaren.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.ixvaren.android.utils.DensityUtil;

import com.talnetec.ixvaren.R;

import java.util.Random;

public class VerifyCodeView extends View {

    private Paint mPaint;

    /**
     * Static, so they hold the size of whichever instance last ran onDraw; createBitmapValidate,
     * drawPoint and drawLine read them.
     */
    private static int mWidth;
    private static int mHeight;

    private int mCodeBackground;
    private int mCodeLength;
    private int mCodeTextSize;

    private String mCodeText;
    private Rect mBound;
    private boolean isContainChar;

    private static Random mRandom = new Random();
    // 设置干扰点数和干扰线数
    private int mPointNum, mLineNum;

    /**
     * Cached code image; onDraw builds it only when null, and refresh rebuilds it.
     */
    private Bitmap bitmap;

    /**
     * This constructor uses the default attribute values.
     */
    public VerifyCodeView(Context context) {
        this(context, null);
    }

    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 获取自定义属性值
        initAttrValues(context, attrs);

        initData();
    }

    /**
     * 初始化属性值
     *
     * @param attrs
     */
    private void initAttrValues(Context context, AttributeSet attrs) {
        // Missing attributes fall back to 10sp text, a white background, 4 characters, letters
        // allowed, 0 points and 4 lines.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VerifyCode);
        if (ta != null) {
            // 属性按 R.styleable.VerifyCode 中的下标读取
            mCodeTextSize = ta.getDimensionPixelSize(R.styleable.VerifyCode_codeTextSize,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                            10, getResources().getDisplayMetrics())
            );
            mCodeBackground = ta.getColor(R.styleable.VerifyCode_codeBackground, Color.WHITE);
            mCodeLength = ta.getInteger(R.styleable.VerifyCode_codeLength, 4);
            isContainChar = ta.getBoolean(R.styleable.VerifyCode_isContainChar, true);
            mPointNum = ta.getInteger(R.styleable.VerifyCode_pointNum, 0);
            mLineNum = ta.getInteger(R.styleable.VerifyCode_lineNum, 4);
        }
        ta.recycle();
    }

    private void initData() {
        mCodeText = getValidationCode(mCodeLength, isContainChar);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mBound = new Rect();
        // Measured with the paint's default size; onMeasure sets mCodeTextSize before measuring
        // again.
        mPaint.getTextBounds(mCodeText, 0, mCodeText.length(), mBound);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthResult = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int heightResult = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        // For AT_MOST or UNSPECIFIED the spec size is ignored and the view wraps its text. For
        // example, 60px text bounds with 8px left and right padding gives a width of 76.
        if ((widthMode != MeasureSpec.EXACTLY)) {
            mPaint.setTextSize(mCodeTextSize);
            mPaint.getTextBounds(mCodeText, 0, mCodeText.length(), mBound);
            float textWidth = mBound.width();
            int desired = (int) (getPaddingLeft() + textWidth + getPaddingRight());
            widthResult = desired;
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            mPaint.setTextSize(mCodeTextSize);
            mPaint.getTextBounds(mCodeText, 0, mCodeText.length(), mBound);
            float textHeight = mBound.height();
            int desired = (int) (getPaddingTop() + textHeight + getPaddingBottom());
            heightResult = desired;
        }

        setMeasuredDimension(widthResult, heightResult);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mWidth = getWidth();
        mHeight = getHeight();
        // Built here rather than in the constructor because getWidth() and getHeight() are only
        // known after layout.
        if (bitmap == null) {
            bitmap = createBitmapValidate();
        }

        canvas.drawBitmap(bitmap, 0, 0, mPaint);
    }

    private Bitmap createBitmapValidate() {
        // Frees the pixels of the previous image before replacing it, as refresh calls this on an
        // existing bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 填充背景
        mPaint.setColor(getLightRandomColor());
        RectF rect = new RectF(0, 0, mWidth, mHeight);
        canvas.drawRoundRect(rect, DensityUtil.dip2px(getContext(), 4), DensityUtil.dip2px(
                getContext(), 4), mPaint);

        // 绘制验证码
        mPaint.setStrokeWidth(1.5f);
        mPaint.setTextSize(mCodeTextSize);
        float textWidth = mPaint.measureText(mCodeText);
        int len = mCodeText.length();
        Random random = new Random();
        // Each character gets a slot of mWidth / mCodeLength + 1 pixels plus a random 0–19 pixel
        // shift, with the baseline at four fifths of the height. For example, width 120 and length
        // 4 give 31px slots, so the second character starts between x = 31 and 50, and a height of
        // 50 puts the baseline at 40.
        for (int i = 1; i <= len; i++) {
            int angle = mRandom.nextInt(15);

            float offsetY = mRandom.nextInt(2);

            canvas.save();
            mPaint.setColor(Color.BLACK);

            canvas.drawText(String.valueOf(mCodeText.charAt(i - 1)),
                    random.nextInt(20) + (i - 1) * (mWidth / mCodeLength + 1),
                    (float) (mHeight * 4 / 5.0), mPaint);

            canvas.restore();
        }

        // 绘制干扰
        mPaint.setARGB(255, mRandom.nextInt(200) + 20, mRandom.nextInt(200) + 20,
                mRandom.nextInt(200) + 20);

        mPaint.setStrokeWidth(1);
        for (int i = 0; i < mPointNum; i++)
            drawPoint(canvas, mPaint);
        for (int i = 0; i < mLineNum; i++) {
            mPaint.setColor(getDarkRandomColor());
            drawLine(canvas, mPaint);
        }

        return bitmap;
    }

    /**
     * 画干扰点
     *
     * @param canvas
     * @param paint
     */
    private void drawPoint(Canvas canvas, Paint paint) {
        // The random offset is 10 to the view size plus 9 on each axis.
        int x = mRandom.nextInt(mWidth) + 10;
        int y = mRandom.nextInt(mHeight) + 10;
        PointF pointF = new PointF(x, y);
        canvas.drawPoint(pointF.x, pointF.y, paint);
    }

    /**
     * 画干扰线
     *
     * @param canvas
     * @param paint
     */
    private void drawLine(Canvas canvas, Paint paint) {
        paint.setStrokeWidth(DensityUtil.dip2px(getContext(), 1));
        int x1 = mRandom.nextInt(mWidth);
        int y1 = mRandom.nextInt(mHeight);
        int x2 = mRandom.nextInt(mWidth);
        int y2 = mRandom.nextInt(mHeight);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Each character is either a letter or a digit with equal odds when containChar is true, and a
     * digit otherwise; a letter is uppercase or lowercase with equal odds. A length of 0 gives an
     * empty string.
     */
    public String getValidationCode(int len, boolean containChar) {
        String result = "";
        Random ra = new Random();
        for (int i = 0; i < len; i++) {
            if (containChar) {
                String rsType = ra.nextInt(2) % 2 == 0 ? "char" : "num";
                if ("char".equalsIgnoreCase(rsType)) // 字符串
                {
                    // 大小写区分
                    int choice = ra.nextInt(2) % 2 == 0 ? 65 : 97;
                    // a到z的ASCII是97到122
                    // A到Z的ASCII是65到90
                    result += (char) (choice + ra.nextInt(26));
                } else if ("num".equalsIgnoreCase(rsType)) // 数字
                {
                    result += String.valueOf(ra.nextInt(10));
                }
            } else
                result += String.valueOf(ra.nextInt(10));
        }
        return result;
    }

    /**
     * 检查验证码是否正确
     *
     * @return
     */
    public Boolean isEqualsIgnoreCase(String txt) {
        return mCodeText.equalsIgnoreCase(txt);
    }

    /**
     * Case-sensitive check against the current code.
     */
    public Boolean isEquals(String txt) {
        return mCodeText.equals(txt);
    }

    /**
     * Relies on mWidth and mHeight from an earlier onDraw; the new bitmap is stored and then shown
     * by invalidate().
     */
    public void refresh() {
        mCodeText = getValidationCode(mCodeLength, isContainChar);
        bitmap = createBitmapValidate();
        invalidate();
    }

    private int getRandomColor() {
        Random random = new Random();
        int R;
        int G;
        int B;
        R = 0;
        G = 0;
        B = 0;
        // Each channel is built from two random hex digits, giving 0–255; digits 3 then 10 give 3
        // × 16 + 10 = 58.
        for (int i = 0; i < 2; i++) {
            R = R * 16 + random.nextInt(16);
            G = G * 16 + random.nextInt(16);
            B = B * 16 + random.nextInt(16);
        }
        return Color.rgb(R, G, B);
    }

    /**
     * 生成随机颜色
     *
     * @return
     */
    private int getDarkRandomColor() {
        Random random = new Random();
        // Each channel is 0–127, which keeps lines dark against the light background.
        return Color.rgb(random.nextInt(128), random.nextInt(128), random.nextInt(128));
    }

    /**
     * 生成高亮度的随机颜色
     *
     * @return
     */
    private int getLightRandomColor() {
        Random random = new Random();
        // Each channel is 127–253, so the background stays light behind the black text.
        return Color.rgb(random.nextInt(127) + 127, random.nextInt(127) + 127,
                random.nextInt(127) + 127);
    }

}
