/*
 * Runs the first step of setting or changing the wallet gesture password. The activity listens to
 * a LockPatternView: a pattern of fewer than four cells is marked wrong, the prompt turns red and
 * shakes, and the handler clears the view 700 ms later. A longer pattern is serialized into the
 * arguments of a LockSetupStep2Fragment added over the container for the next step. The "action"
 * extra picks the header title and the cancel prompt, backToStep1 removes the fragment, and
 * leaving by back or the header button asks for confirmation before finishing.
 */
package com.talnetec.ixvaren.ui.my.wallet;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.my.wallet.event.InitGesturePasswordEvent;
import com.talnetec.ixvaren.widget.LockPatternView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@SuppressLint("HandlerLeak")
public class LockSetupActivity extends BaseHeaderActivity implements LockPatternView.OnPatternListener {

    private static final int FRAGMENT_CONTAINER_ID = R.id.fl_container;
    /**
     * The only message the handler acts on.
     */
    private final int WHAT_CLEAR_PATTERN = 1;
    /**
     * ACTION_SET is also the default when the intent lacks the "action" extra; any other value
     * takes the modify title and prompt.
     */
    public static final int ACTION_SET = 11;
    public static final int ACTION_MODIFY = 12;
    private ArrayList<LockPatternView.Cell> choosePattern;
    private Animation shakXAnim;
    private int action;
    private LockSetupStep2Fragment step2Fragment;
    private int nextAction;
    private LockPatternView lockPatternView;
    private TextView tvPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_setup);

        action = getIntent().getIntExtra("action", ACTION_SET);
        nextAction = getIntent().getIntExtra("next_action", 1);
        setHeaderCenterTextRes(action == ACTION_SET ? R.string.set_gesture_pwd : R.string.modify_gesture_pwd);

        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);

        tvPrompt = (TextView) findViewById(R.id.tv_prompt);
        // Loaded once and replayed for every too-short attempt.
        shakXAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x1);

        // 初始化数据
        choosePattern = null;
        lockPatternView.clearPattern();
        lockPatternView.enableInput();
    }

    /**
     * Created during construction on the main thread, so clearPattern runs on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CLEAR_PATTERN:
                    lockPatternView.clearPattern();
                    break;
            }
        }

    };

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // For example, a three-cell pattern stays on screen in the wrong state for 700 ms, then
        // WHAT_CLEAR_PATTERN clears it; the red prompt text stays.
        if (pattern.size() < 4) {
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            tvPrompt.setText(R.string.gesture_too_sort);
            tvPrompt.setTextColor(getResources().getColor(R.color.gesture_lock_red_color));
            tvPrompt.startAnimation(shakXAnim);
            handler.sendEmptyMessageDelayed(WHAT_CLEAR_PATTERN, 700);
        } else {
            // choosePattern is reset to null right after step two starts, so this branch runs for
            // every valid pattern and the pattern reaches step two only through the fragment
            // arguments.
            if (choosePattern == null) {
                // 正在选择第一次
                choosePattern = new ArrayList<LockPatternView.Cell>(pattern);
                toStep2();
                lockPatternView.clearPattern();

                choosePattern = null;
                return;
            }
        }
    }

    /**
     * 跳转至第二步
     */
    private void toStep2() {
        step2Fragment = new LockSetupStep2Fragment();

        Bundle b = new Bundle();
        // The fragment receives the pattern only as this string under the
        // "lock_setup_choosed_pattern" key.
        b.putString("lock_setup_choosed_pattern", LockPatternView.patternToString(choosePattern));
        step2Fragment.setArguments(b);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.right_to_left_1, R.anim.left_to_right_1,
                R.anim.right_to_left_1, R.anim.left_to_right_1);
        // Added rather than replaced, so the pattern view stays underneath and removing the
        // fragment in backToStep1 shows it again.
        ft.add(FRAGMENT_CONTAINER_ID, step2Fragment);
        ft.commit();
    }

    /**
     * 回到第一步
     */
    public void backToStep1() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.right_to_left_1, R.anim.left_to_right_1,
                R.anim.right_to_left_1, R.anim.left_to_right_1);
        // Removes the fragment most recently created by toStep2.
        ft.remove(step2Fragment);
        ft.commit();
    }

    @Override
    protected void onClickHeaderLeft() {
        // The event is posted before the confirmation prompt is shown, whatever the user then
        // answers.
        EventBus.getDefault().post(new InitGesturePasswordEvent(false));
        back();
    }

    @Override
    public void onBackPressed() {
        // System back shows only the prompt and posts no event; the activity finishes only when
        // the user confirms.
        back();
    }

    private void back() {
        int promptMsgResId;
        if (action == ACTION_SET) {
            promptMsgResId = R.string.confirm_cancel_set_gesture_pwd;
        } else {
            promptMsgResId = R.string.confirm_cancel_modify_gesture_pwd;
        }

        new PromptOkCancel(this) {

            @Override
            protected void onOk() {
                finish();
            }

        }.show(R.string.prompt, promptMsgResId);
    }

}
