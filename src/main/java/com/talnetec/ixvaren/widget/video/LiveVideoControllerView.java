/*
 * Transparent horizontal control bar. A camera-switch button and a danmaku toggle sit on the left,
 * and an expand/collapse toggle is pushed to the right edge by a weighted spacer. Each button
 * flips its own selected state, reports to the optional callback, then hides the whole bar, so
 * callers must call show() again to bring it back. The toggles carry their on/off meaning in that
 * selected state, which setWillExpand and setWillShowDanmaku can also set directly. Whether the
 * camera and danmaku buttons appear is decided on each show() from a flag set beforehand.
 */
package com.talnetec.ixvaren.widget.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnetec.ixvaren.R;

/**
 * 视频加载好了之后的视频控制器
 */
public class LiveVideoControllerView extends LinearLayout {
    private Context context;
    private ImageView ivExpandOrCollapse;
    private ImageView ivReverseCamera;
    private ImageView ivDanmakuShowOrHide;
    private LiveVideoControllerCallback callback;
    /**
     * Read only in show(); false by default, so the camera and danmaku buttons stay hidden unless
     * this is set to true before show().
     */
    private boolean needControlCameraAndDanmaku;

    public LiveVideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);

        int margin = context.getResources().getDimensionPixelSize(R.dimen.double_common_margin);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The shared params give every button a left margin of double_common_margin and no other
        // margins.
        lp.setMargins(margin, 0, 0, 0);

        ivReverseCamera = new ImageView(context);
        ivReverseCamera.setImageResource(R.drawable.live_record_video_reverse_camera_selector);
        addView(ivReverseCamera, lp);
        ivReverseCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state flips on each tap even though this callback takes no
                // argument.
                ivReverseCamera.setSelected(!ivReverseCamera.isSelected());
                if (callback != null) {
                    callback.onClickReverseCameraController();
                }
                hide();
            }
        });

        ivDanmakuShowOrHide = new ImageView(context);
        ivDanmakuShowOrHide.setImageResource(R.drawable.danmaku_selector);
        addView(ivDanmakuShowOrHide, lp);
        ivDanmakuShowOrHide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ivDanmakuShowOrHide.setSelected(!ivDanmakuShowOrHide.isSelected());
                if (callback != null) {
                    // Passes the state after the flip, e.g. a toggle that was unselected reports
                    // true.
                    callback.onClickDanmakuController(ivDanmakuShowOrHide.isSelected());
                }
                hide();
            }
        });


        View space = new View(context);
        // Zero width with weight 1 makes this spacer take all free width, pushing
        // ivExpandOrCollapse to the far right.
        LayoutParams spaceLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        spaceLp.weight = 1;
        addView(space, spaceLp);

        ivExpandOrCollapse = new ImageView(context);
        ivExpandOrCollapse.setImageResource(R.drawable.collapse_and_expand_selector);
        addView(ivExpandOrCollapse, lp);
        ivExpandOrCollapse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ivExpandOrCollapse.setSelected(!ivExpandOrCollapse.isSelected());
                if (callback != null) {
                    callback.onClickExpandOrCollapseController(ivExpandOrCollapse.isSelected());
                }
                hide();
            }
        });
    }

    /**
     * 设置是否将要展现。当直播全屏或合屏后，这个值应该发生变化
     *
     * @param willExpand
     */
    public void setWillExpand(boolean willExpand) {
        // Sets the state without calling the callback, so it can sync the button after the screen
        // mode changes elsewhere.
        ivExpandOrCollapse.setSelected(willExpand);
    }

    public void setWillShowDanmaku(boolean willShowDanmaku) {
        ivDanmakuShowOrHide.setSelected(willShowDanmaku);
    }

    public void setCallback(LiveVideoControllerCallback callback) {
        this.callback = callback;
    }

    /**
     * 设置是否需要显示控制前后摄像头和弹幕的按钮
     *
     * @param needControlCameraAndDanmaku 是否需要
     */
    public void setNeedControlCameraAndDanmaku(boolean needControlCameraAndDanmaku) {
        this.needControlCameraAndDanmaku = needControlCameraAndDanmaku;
    }

    public void show() {
        setVisibility(VISIBLE);
        if (needControlCameraAndDanmaku) {
            ivReverseCamera.setVisibility(VISIBLE);
            ivDanmakuShowOrHide.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps their space in the row while they neither draw nor
            // receive taps.
            ivReverseCamera.setVisibility(INVISIBLE);
            ivDanmakuShowOrHide.setVisibility(INVISIBLE);
        }
    }

    public void hide() {
        // Also called at the end of every button tap.
        setVisibility(GONE);
    }

    public interface LiveVideoControllerCallback {
        void onClickExpandOrCollapseController(boolean willExpand);

        void onClickReverseCameraController();

        void onClickDanmakuController(boolean willShowDanmaku);
    }
}
