/*
 * Provides a full-screen dimmed overlay that reports a meeting sign-in result. showSuccess or
 * showFailure picks one of two icons, sets the content colour and result text, shows the overlay
 * and, on Honeycomb and later, pops the icon in with a scale animation. Tapping the action text
 * hides the overlay and then either tells the listener which result was shown or, with no
 * listener, finishes the host Activity. The overlay starts out GONE.
 */
package cn.ixvaren.android.view.zx;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.R;

/**
 * Covers the animator APIs, whose every use is guarded by an SDK_INT check for Honeycomb.
 */
@SuppressLint("NewApi")
public class SignResultPromptView extends LinearLayout {

    private static final int FAILURE_BG_COLOR = 0xFF62B0D9;

    private static final int SUCCESS_BG_COLOR = 0xFFE54A4F;

    /**
     * Assigned in the constructor, so a host can find an instance through findViewById with this
     * constant.
     */
    public static final int ID = R.id.meeting_sign_result_prompt_view_id;

    private Context context;

    private View content;

    private ImageView ivSuccess, ivFailure;

    private TextView tvPromptInfo, tvResult, tvAction;

    private OnMeetingSignListener onMeetingSignListener;

    public void setOnMeetingSignListener(OnMeetingSignListener onMeetingSignListener) {
        this.onMeetingSignListener = onMeetingSignListener;
    }

    /**
     * Built once and shared by every icon animation; they stay null below Honeycomb, where they
     * are never used.
     */
    private PropertyValuesHolder scaleX, scaleY;

    public interface OnMeetingSignListener {

        void onSignSuccess();

        void onSignFailure(String message);

    }

    public SignResultPromptView(Context context) {
        this(context, null);
    }

    public SignResultPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        setGravity(Gravity.CENTER);
        setBackgroundColor(0x44000000);
        setId(ID);

        init();

        setVisibility(View.GONE);
    }

    private void init() {
        // Inflated without a parent; match-parent layout params are supplied when it is added.
        content = View.inflate(context, R.layout.sign_result_prompt_view_content, null);

        ivSuccess = (ImageView) content.findViewById(R.id.iv_sign_result_success);
        ivFailure = (ImageView) content.findViewById(R.id.iv_sign_result_failure);
        tvPromptInfo = (TextView) content.findViewById(R.id.tv_prompt_info);
        tvResult = (TextView) content.findViewById(R.id.tv_result);
        tvAction = (TextView) content.findViewById(R.id.tv_action);
        tvAction.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
                if (onMeetingSignListener != null) {
                    // The result is inferred from which icon is visible, and the two show methods
                    // always keep exactly one of them visible.
                    if (ivSuccess.getVisibility() == View.VISIBLE) {
                        onMeetingSignListener.onSignSuccess();
                    } else {
                        // Passes back the text currently displayed, which is empty after the
                        // no-argument showFailure.
                        onMeetingSignListener.onSignFailure(tvResult.getText().toString());
                    }
                } else {
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(content, params);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            initAnim();
        }
    }

    private void initAnim() {
        // The scale runs from 40% up to a 120% overshoot and settles at 100%, over the 700 ms set
        // in playIconAnim.
        scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.4f, 1.2f, 1.0f);
        scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.4f, 1.2f, 1.0f);
    }

    private void playIconAnim(View target) {
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(target, scaleX, scaleY);
        oa.setDuration(700);
        oa.start();
    }

    public void showSuccess() {
        setVisibility(View.VISIBLE);
        content.setBackgroundColor(SUCCESS_BG_COLOR);
        ivSuccess.setVisibility(View.VISIBLE);
        ivFailure.setVisibility(View.GONE);
        // The extra prompt line is hidden in both outcomes.
        tvPromptInfo.setVisibility(View.GONE);
        tvResult.setText(R.string.meeting_sign_success);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            playIconAnim(ivSuccess);
        }
    }

    public void showFailure(String message) {
        setVisibility(View.VISIBLE);
        content.setBackgroundColor(FAILURE_BG_COLOR);
        ivSuccess.setVisibility(View.GONE);
        ivFailure.setVisibility(View.VISIBLE);
        // A null message leaves the result line blank.
        tvResult.setText(message);
        tvPromptInfo.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            playIconAnim(ivFailure);
        }
    }

    /**
     * Failure with no message text, only the failure icon and colour.
     */
    public void showFailure() {
        showFailure(null);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

}
