/*
 * Header that rotates an image through its matrix while being pulled and spins it continuously
 * during refresh. genContentView builds the image and a repeating rotate animation, and onPull
 * derives a rotation angle from the pull value. onStateRefreshing starts the spin, and
 * onStateNormal stops it and resets the matrix to identity. onStateReady does nothing.
 */
package cn.ixvaren.android.view.listview.pulltorefresh.headerview.impl;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.ixvaren.R;
import cn.ixvaren.android.view.listview.pulltorefresh.headerview.AbsHeaderView;

public class RollingAnimationHeaderView extends AbsHeaderView {

    /**
     * These fields are assigned in genContentView, which runs from the superclass constructor, so
     * they must carry no initializers, or those would overwrite them afterwards.
     */
    private ImageView mHeaderImage;
    private Matrix mHeaderImageMatrix;

    private Animation mRotateAnimation;
    private float mRotationPivotX, mRotationPivotY;
    private Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
    static final int ROTATION_ANIMATION_DURATION = 1200;

    public RollingAnimationHeaderView(Context context) {
        super(context);
    }

    public RollingAnimationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View genContentView() {
        mHeaderImage = new ImageView(context);
        mHeaderImage.setImageResource(getRollingAnimationImageRes());
        mHeaderImage.setScaleType(ImageView.ScaleType.MATRIX);
        mHeaderImageMatrix = new Matrix();
        mHeaderImage.setImageMatrix(mHeaderImageMatrix);
        // Two full turns around the image centre per 1200 ms cycle, restarting endlessly.
        mRotateAnimation = new RotateAnimation(0f, 720f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
        mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);

        return mHeaderImage;
    }

    @Override
    protected void onStateNormal() { // 初始状态
        mHeaderImage.clearAnimation();
        if (null != mHeaderImageMatrix) {
            mHeaderImageMatrix.reset();
            mHeaderImage.setImageMatrix(mHeaderImageMatrix);
        }
    }

    @Override
    protected void onStateReady() {

    }

    @Override
    protected void onStateRefreshing() { // 刷新状态
        mHeaderImage.startAnimation(mRotateAnimation);
    }

    @Override
    public void onPull(float fraction) { // 头部操作被拉扯时的处理
        // The pivot is taken lazily at the first pull after layout; while the width is still zero
        // it is recomputed on the next call.
        if (mRotationPivotX == 0) {
            // 初始化旋转中心
            mRotationPivotX = mHeaderImage.getWidth() / 2f;
            mRotationPivotY = mHeaderImage.getHeight() / 2f;
        }

        // Maps the absolute fraction to an angle clamped to 0..180: 100 or less gives 0, 150 gives
        // 90, and 200 or more gives 180.
        float fristFraction = Math.abs(fraction / 200.0f) * 360.0f - 180.0f;
        float angle = Math.max(0f, Math.min(180f, fristFraction));
        mHeaderImageMatrix.setRotate(angle, mRotationPivotX, mRotationPivotY);
        mHeaderImage.setImageMatrix(mHeaderImageMatrix);
    }

    /**
     * 获取滚动动画的Image资源.
     * <p/>
     * 方便子类可以定制自己的Drawable.在其他Animation效果中使用该Drawable。
     *
     * @return
     */
    protected int getRollingAnimationImageRes() {
        return R.drawable.ptrl_rolling_image;
    }
}
