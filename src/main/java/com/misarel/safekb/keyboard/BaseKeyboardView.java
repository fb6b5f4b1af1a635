/*
 * Abstract keyboard panel that inflates a layout, sorts its key views by tag into control keys and
 * input keys, and routes their touches and clicks to the owning SecureKeyboardDialog. Subclasses
 * build label sequences in setupKeys, which the constructor calls once dialog and config are set.
 * They push those labels to the input keys through updateKeyLabels, where the i-th registered
 * input key takes the i-th character. A press plays the key sound and may show a magnified
 * KeyPopupDialog, which is hidden shortly after release. Clicks insert the key's content
 * description, switch panels or delete, and a long press on delete repeats deletion.
 */
package com.misarel.safekb.keyboard;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.misarel.safekb.R;
import com.misarel.safekb.log.SlowCallMonitor;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseKeyboardView extends FrameLayout implements android.view.View.OnClickListener, android.view.View.OnLongClickListener, View.OnTouchListener {
    private List<View> controlKeys = new ArrayList<View>();
    /**
     * Registration order of input keys decides which label each key receives in updateKeyLabels.
     */
    private List<View> inputKeys = new ArrayList<View>();
    protected SecureKeyboardDialog dialog;
    protected ViewAttr config;

    public BaseKeyboardView(SecureKeyboardDialog dialog, ViewAttr config, int layoutId) {
        super(dialog.getContext());
        LayoutInflater.from(getContext()).inflate(layoutId, this);

        // dialog and config are assigned before setupKeys because subclass implementations read
        // config.random there.
        this.dialog = dialog;
        this.config = config;

        this.controlKeys.clear();
        this.inputKeys.clear();
        this.setupKeys();
    }

    /**
     * 生成各按键显示的字符序列
     */
    public abstract void setupKeys();

    /**
     * 设置按键响应事件
     *
     * @param view
     */
    protected void setupKey(View view) {
        config.applyStyle(view);
        if ("control".equals(view.getTag())) {
            view.setOnTouchListener(this);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            // Removing before adding keeps each view in the list once; a re-registered view moves
            // to the end, which changes the label it gets.
            controlKeys.remove(view);
            controlKeys.add(view);
        } else if ("input".equals(view.getTag())) {
            view.setOnTouchListener(this);
            view.setOnClickListener(this);
            inputKeys.remove(view);
            inputKeys.add(view);
        } else {
            // Keys tagged neither control nor input get no listeners and are disabled.
            view.setEnabled(false);
        }
    }

    /**
     * 更新按键的显示和内容
     *
     * @param keyLabels
     */
    protected void updateKeyLabels(char keyLabels[]) {
        for (int i = 0; i < inputKeys.size(); i++) {
            View view = inputKeys.get(i);
            // Keys beyond the label array get null, so they turn invisible with an empty
            // description, and isInputKey then rejects them. For example, 28 input keys with 27
            // labels leave the last key hidden.
            Character character = i < keyLabels.length ? keyLabels[i] : null;
            view.setVisibility(character == null ? View.INVISIBLE : View.VISIBLE);
            // The description holds the raw character, and onClick inserts that, so the space key
            // inserts ' ' while showing the label from labelFor.
            view.setContentDescription(character == null ? "" : character + "");

            if (view instanceof TextView) {
                CharSequence text = this.labelFor(character);
                ((TextView) view).setText(text);
            }
        }
    }

    /**
     * 构建按键显示的字符
     *
     * @param character
     * @return
     */
    protected CharSequence labelFor(Character character) {
        // A space shows as 空格. Null maps there too, but such keys are already invisible.
        return character == null || character == ' ' ? "空格" : (character + "");
    }

    public boolean isInputKey(View view) {
        boolean valid = this.inputKeys.contains(view);
        // A key counts as input only if it is registered and currently has a non-empty
        // description.
        return valid && !TextUtils.isEmpty(view.getContentDescription());
    }

    protected boolean shouldShowPopup(View view) {
        return config.popWindow && this.isInputKey(view);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dialog.soundPlayer.playKeySound();
                this.showPopup(view);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any pending hide is dropped first, so only one dismissal is queued, 80 ms after
                // the finger lifts.
                hideHandler.removeMessages(0);
                hideHandler.sendEmptyMessageDelayed(0, 80);
                break;

            default:
                break;
        }
        // Returning false leaves the event to the view, so click and long-click handling still
        // run.
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.misarel_kb_id_key_delete) {
            dialog.deleteChar();
        } else if (view.getId() == R.id.misarel_kb_id_key_switch_kb_letter) {
            dialog.switchPanel(0);
        } else if (view.getId() == R.id.misarel_kb_id_key_switch_kb_sign) {
            dialog.switchPanel(1);
        } else if (view.getId() == R.id.misarel_kb_id_key_switch_kb_num) {
            dialog.switchPanel(2);
        } else {
            if (this.isInputKey(view)) {
                dialog.insertText(view.getContentDescription() + "");
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.misarel_kb_id_key_delete) {
            this.startRepeatDelete(view);
            // Consuming the long press stops the release from also firing onClick, so deletion
            // comes from the repeat loop alone.
            return true;
        }
        return false;
    }

    private void startRepeatDelete(final View view) {
        view.post(new Runnable() {
            public void run() {
                // The runnable reposts itself every 100 ms. It stops once the key is no longer
                // pressed or deleteChar returns false because the text is empty.
                if (!view.isPressed()) return;
                boolean deleted = dialog.deleteChar();
                if (deleted) view.postDelayed(this, 100);
            }
        });
    }

    private KeyPopupDialog popup = null;

    private void showPopup(View view) {
        SlowCallMonitor.start();

        if (!this.shouldShowPopup(view)) return;
        // The popup is created on first use and reused for later presses.
        if (this.popup == null) {
            this.popup = new KeyPopupDialog(this.getContext());
        }
        popup.showFor(view);

        SlowCallMonitor.stop();
    }

    /**
     * The handler uses message 0 only as a signal to dismiss the popup.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        // An AT_MOST height is turned into EXACTLY, so the panel fills the height offered instead
        // of wrapping its keys.
        if (hmode == MeasureSpec.AT_MOST) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
