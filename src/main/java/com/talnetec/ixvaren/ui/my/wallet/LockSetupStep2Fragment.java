/*
 * Second step of gesture-lock setup: it checks the pattern drawn here against the pattern string
 * passed in from step 1 and, if they match, saves it. A pattern under four cells is marked wrong
 * and cleared after one second, and the user stays on this step. A mismatch is marked wrong, and
 * after 700 ms the handler clears it and asks LockSetupActivity to go back to step 1. A match is
 * encoded with Des3Util and sent to WalletBiz on a background task, then written into the cached
 * user before an InitGesturePasswordEvent is posted and the activity finishes.
 */
package com.talnetec.ixvaren.ui.my.wallet;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WalletBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.fragment.BaseFilterFragment;
import com.talnetec.ixvaren.ui.my.wallet.event.InitGesturePasswordEvent;
import com.talnetec.ixvaren.util.Des3Util;
import com.talnetec.ixvaren.widget.LockPatternView;
import com.talnetec.ixvaren.widget.LockPatternView.Cell;
import com.talnetec.ixvaren.widget.LockPatternView.DisplayMode;
import com.talnetec.ixvaren.widget.LockPatternView.OnPatternListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

@SuppressLint("HandlerLeak")
public class LockSetupStep2Fragment extends BaseFilterFragment implements OnPatternListener {

    private LockPatternView lockPatternView;
    private String choosePatternStr;

    private TextView tvPrompt;
    private Animation shakXAnim;
    /**
     * Message codes for the handler below; both are sent delayed so the red error state stays
     * visible for a moment before the pattern is cleared.
     */
    private final int WHAT_CLEAR_PATTERN = 1;
    private final int WHAT_CLOSE = 2;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so the
     * delayed clears run on the UI thread where the view may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CLEAR_PATTERN:
                    lockPatternView.clearPattern();
                    break;

                case WHAT_CLOSE:
                    lockPatternView.clearPattern();
                    ((LockSetupActivity) getActivity()).backToStep1();
                    break;
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pattern string chosen in step 1; it must be present, because onPatternDetected calls
        // equals on it.
        choosePatternStr = getArguments().getString(
                "lock_setup_choosed_pattern");
        init();
    }

    private void init() {

        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);

        tvPrompt = (TextView) findViewById(R.id.tv_prompt);


        shakXAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.shake_x1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPatternStart() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPatternCleared() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPatternCellAdded(List<Cell> pattern) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPatternDetected(List<Cell> concurrentChoose) {
        // Minimum of four cells: for example, a 3-cell pattern shows the too-short prompt and is
        // cleared after 1000 ms without leaving this step.
        if (concurrentChoose.size() < 4) {
            lockPatternView.setDisplayMode(DisplayMode.Wrong);
            tvPrompt.setText(R.string.gesture_too_sort);
            tvPrompt.setTextColor(getResources().getColor(R.color.gesture_lock_red_color));
            tvPrompt.startAnimation(shakXAnim);

            handler.sendEmptyMessageDelayed(WHAT_CLEAR_PATTERN, 1 * 1000);
            return;
        }
        // Compares string forms, so the cells must match in the same order as in step 1.
        if (choosePatternStr.equals(LockPatternView.patternToString(concurrentChoose))) {
            commitGesturePwd();
            return;
        } else {
            tvPrompt.setText(R.string.pwd_different_please_input_again);
            tvPrompt.setTextColor(getResources().getColor(R.color.gesture_lock_red_color));
            tvPrompt.startAnimation(shakXAnim);
            lockPatternView.setDisplayMode(DisplayMode.Wrong);
            // The 700 ms delay lets the shake animation play before the pattern is cleared and
            // step 1 is shown again.
            handler.sendEmptyMessageDelayed(WHAT_CLOSE, 700);
        }

    }

    private void commitGesturePwd() {
        new BizDataAsyncTask<String>(((BaseActivity) getActivity())
                .getSimpleLoadingView()) {

            @Override
            protected String doExecute() throws ZYException, BizFailure {
                // Runs off the UI thread; the user's currently stored gesture password is sent as
                // the first argument along with the newly encoded one.
                String encode = Des3Util.encode(choosePatternStr);
                WalletBiz.setGesturePwd(App.getCurrentUser().getGesturePwd(), encode);
                return encode;
            }

            @Override
            protected void onExecuteSucceeded(String encode) {
                // The cached user is updated only after the server call succeeds, so a failed call
                // leaves the old gesture password in place locally.
                User user = App.getCurrentUser();
                user.setGesturePwd(encode);
                App.updateCacheUser(user);

                EventBus.getDefault().post(new InitGesturePasswordEvent(true));
                getActivity().finish();
            }
        }.execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getContentViewID() {
        return R.layout.fragment_lock_setup_step_2;
    }

}
