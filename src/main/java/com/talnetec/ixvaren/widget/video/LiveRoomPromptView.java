/*
 * Full-screen overlay for a live room that shows one of three centered states: an indeterminate
 * spinner, a begin-live button, or a message with an optional retry button. Each public showForX
 * call makes the overlay visible and picks a background, opaque black or a translucent dark tint
 * while buffering. It then hands off to a private setForXState that toggles the children's
 * visibility. Button taps go to a single registered callback, which may be absent. hide() only
 * collapses the whole view and leaves child visibility as the last state set it.
 */
package com.talnetec.ixvaren.widget.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;

import com.talnetec.ixvaren.R;

/**
 * 直播间提示视图，用于当直播好、视频错误、视频正在缓冲等的时候发出提示
 */
public class LiveRoomPromptView extends RelativeLayout {
    /**
     * Kept to build child views and to resolve string resources in the int overloads of
     * showForError and showForErrorWithRetry.
     */
    private Context context;
    private ProgressBar pb;
    private TextView tvBegin;
    private LinearLayout llPromptControllerContainer;
    private TextView tvPromptInfo;
    private TextView tvRetry;

    private LiveRoomPromptViewCallBack callBack;

    public LiveRoomPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Opaque from construction until a show call picks another background.
        setBackgroundColor(Color.BLACK);

        init();
    }

    private void init() {
        // One params object with CENTER_IN_PARENT is shared by the spinner and tvBegin, so both
        // sit at the same centered spot; each state shows at most one of them.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // 进度条
        pb = new ProgressBar(context);
        pb.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.live_room_prompt_view_progressbar));
        // Starts GONE; only the loading and buffering states reveal the spinner.
        pb.setVisibility(GONE);
        addView(pb, lp);

        // 整个提示信息布局容器
        llPromptControllerContainer = new LinearLayout(context);
        llPromptControllerContainer.setOrientation(LinearLayout.VERTICAL);
        llPromptControllerContainer.setGravity(Gravity.CENTER);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.common_margin);
        llPromptControllerContainer.setPadding(margin, margin, margin, margin);
        // The message container fills the overlay; vertical orientation plus CENTER gravity stacks
        // the message above the retry row in the middle.
        addView(llPromptControllerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 提示消息
        tvPromptInfo = new TextView(context);
        tvPromptInfo.setGravity(Gravity.CENTER);
        tvPromptInfo.setTextColor(Color.WHITE);
        tvPromptInfo.setTextSize(16);
        llPromptControllerContainer.addView(tvPromptInfo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // 重试容器
        LinearLayout llReTry = new LinearLayout(context);
        llReTry.setGravity(Gravity.CENTER);
        llReTry.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // This margin separates the retry row from the message text above it.
        retryLp.setMargins(margin, margin, margin, margin);
        llPromptControllerContainer.addView(llReTry, retryLp);

        // 10dp and 30dp in pixels for the current density, used for both buttons' side padding,
        // the retry button's right margin and the retry button's height.
        int textPadding = DensityUtil.dip2px(context, 10);
        int btnHeight = DensityUtil.dip2px(context, 30);

        // 重试按钮
        tvRetry = new TextView(context);
        tvRetry.setGravity(Gravity.CENTER);
        tvRetry.setTextColor(Color.WHITE);
        tvRetry.setTextSize(16);
        tvRetry.setText(R.string.retry);
        tvRetry.setBackgroundResource(R.drawable.live_prompt_btn_bg);
        tvRetry.setPadding(textPadding, 0, textPadding, 0);
        // Retry has a fixed 30dp height; its width wraps the text plus 10dp padding on each side.
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, btnHeight);
        tvLp.setMargins(0, 0, textPadding, 0);
        llReTry.addView(tvRetry, tvLp);
        tvRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setCallBack, or after setting a null callback, do nothing.
                if (callBack != null) {
                    callBack.onClickRetry();
                }
            }
        });

        // 开始直播按钮
        tvBegin = new TextView(context);
        tvBegin.setGravity(Gravity.CENTER);
        tvBegin.setTextColor(Color.WHITE);
        tvBegin.setTextSize(16);
        tvBegin.setText(R.string.begin_live);
        tvBegin.setBackgroundResource(R.drawable.live_prompt_btn_bg);
        tvBegin.setPadding(textPadding, 0, textPadding, 0);
        // tvBegin is a direct child of the overlay, not of the message container, so it stays
        // centered while the container is hidden.
        addView(tvBegin, lp);
        tvBegin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.onClickBegin();
                }
            }
        });
    }

    /**
     * 加载中状态
     */
    private void setForLoadingState() {
        pb.setVisibility(VISIBLE);
        tvBegin.setVisibility(GONE);
        llPromptControllerContainer.setVisibility(GONE);
    }

    /**
     * 缓冲中状态
     */
    private void setForBufferingState() {
        // Same child visibility as loading; buffering differs only in the translucent background
        // chosen by showForBuffering.
        pb.setVisibility(VISIBLE);
        tvBegin.setVisibility(GONE);
        llPromptControllerContainer.setVisibility(GONE);
    }

    /**
     * 开始直播状态
     */
    private void setForBeginState() {
        pb.setVisibility(GONE);
        tvBegin.setVisibility(VISIBLE);
        llPromptControllerContainer.setVisibility(GONE);
    }

    /**
     * 失败状态
     *
     * @param info      提示信息
     * @param canRetry  是否允许重试
     */
    private void setForErrorState(String info, boolean canRetry) {
        pb.setVisibility(GONE);
        tvBegin.setVisibility(GONE);
        llPromptControllerContainer.setVisibility(VISIBLE);
        // canRetry false hides just the retry button; the message text still shows.
        if (canRetry) {
            tvRetry.setVisibility(VISIBLE);
        } else {
            tvRetry.setVisibility(GONE);
        }
        tvPromptInfo.setText(info);
    }

    /**
     * 展现加载中的状态
     */
    public void showForLoading() {
        setVisibility(VISIBLE);
        // Background is reset to black on each show because showForBuffering may have left the
        // translucent tint.
        setBackgroundColor(Color.BLACK);
        setForLoadingState();
    }


    /**
     * 展现缓冲中的状态
     */
    public void showForBuffering() {
        setVisibility(VISIBLE);
        // 0x33000000 is black at alpha 0x33, about 20% opacity, so the video behind stays visible
        // while the spinner runs.
        setBackgroundColor(0x33000000);
        setForBufferingState();
    }

    /**
     * 展现开始直播的状态
     */
    public void showForBegin() {
        setVisibility(VISIBLE);
        setBackgroundColor(Color.BLACK);
        setForBeginState();
    }

    /**
     * 展现错误状态（不允许重试）
     *
     * @param errMsg
     */
    public void showForError(String errMsg) {
        setVisibility(VISIBLE);
        setBackgroundColor(Color.BLACK);
        setForErrorState(errMsg, false);
    }

    public void showForError(int errMsgResId) {
        // Resolves the resource id through the stored context, then shows the error state without
        // retry.
        showForError(context.getString(errMsgResId));
    }


    /**
     * 展现错误状态（允许重试）
     *
     * @param errMsg
     */
    public void showForErrorWithRetry(String errMsg) {
        setVisibility(VISIBLE);
        setBackgroundColor(Color.BLACK);
        setForErrorState(errMsg, true);
    }

    public void showForErrorWithRetry(int errMsgResId) {
        showForErrorWithRetry(context.getString(errMsgResId));
    }

    public void hide() {
        // Only this view goes GONE; the next show call restores visibility and applies a full
        // state again.
        setVisibility(GONE);
    }

    public void setCallBack(LiveRoomPromptViewCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Replaces the default begin_live label; no state method resets it, so it persists across
     * state changes.
     */
    public void setBeginBtnText(int resId) {
        tvBegin.setText(resId);
    }


    /**
     * 回调接口
     */
    public interface LiveRoomPromptViewCallBack {
        /**
         * Raised by the retry button's click listener; onClickBegin below is raised by tvBegin.
         */
        void onClickRetry();

        void onClickBegin();

        void onClickBack();
    }
}
