/*
 * Bottom-anchored keyboard dialog that holds a password as an encrypted string and mirrors it into
 * a PasswordEditText, either as the typed characters or as bullets. Every edit decrypts into a
 * StringBuffer through syncText, applies the change at the field's selection, re-encrypts, and
 * makes the same edit on the field so both lengths stay equal. The three panels are built once and
 * swapped into a FrameLayout. show reshuffles them, hides the system keyboard, picks a panel and
 * shifts the host layout so the field stays visible, and dismiss undoes that shift.
 */
package com.misarel.safekb.keyboard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.misarel.safekb.PasswordEditText;
import com.misarel.safekb.R;
import com.misarel.safekb.log.SafeKBLog;
import com.misarel.safekb.log.SlowCallMonitor;
import com.misarel.safekb.sec.SafeKBCrypter;

/**
 * 安全软键盘窗口，密码内容以加密形式保存，输入框中只同步显示字符或掩码
 */

public class SecureKeyboardDialog extends Dialog {
    protected InputMethodManager inputMethodManager;
    protected PasswordEditText passwordEditText;
    protected ViewAttr config = null;
    public KeySoundPlayer soundPlayer = new KeySoundPlayer();
    // 字母、符号、数字键盘面板
    private FrameLayout panelContainer = null;
    private BaseKeyboardView letterPanel;
    private BaseKeyboardView signPanel;
    private BaseKeyboardView numberPanel;
    /**
     * Starts empty; getPlainText and getEncryptedText return "" for an empty value without
     * decrypting it.
     */
    private String encryptedText = "";

    public SecureKeyboardDialog(Context ctx, PasswordEditText edtTxt, ViewAttr config) {
        super(ctx, R.style.MisarelInputMethod);
        // 获取输入法管理器
        this.inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

        this.config = config;
        this.passwordEditText = edtTxt;

        initViews();

        // 为窗口打开安全选项
        WindowHelper.openSecurity(getWindow());
    }

    @SuppressWarnings("deprecation")
    private void initViews() {
        // Not focusable, so focus stays with the host window that holds the password field.
        super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.getWindow().setWindowAnimations(android.R.style.Animation_InputMethod);
        super.setCanceledOnTouchOutside(true);
        super.setContentView(R.layout.misarel_kb_layout_dialog);

        // Forcing the mode applies the field's input type and re-renders it even when config.echo
        // already holds that value.
        setInputMode(config.echo, true);
        // Each panel constructor runs setupKeys once, and show runs it again before every display.
        letterPanel = new LetterKeyboardView(this, config);
        signPanel = new SignKeyboardView(this, config);
        numberPanel = new NumberKeyboardView(this, config);
        panelContainer = (FrameLayout) findViewById(R.id.misarel_kb_id_dialog_frame);

        findViewById(R.id.misarel_kb_id_dialog_hide).setVisibility(config.showCloseBtn ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.misarel_kb_id_dialog_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = getContext().getResources().getDisplayMetrics().widthPixels;
        // Height is 726/1080 of the screen width; for example, 1080 px wide gives 726 px and 720
        // px gives 484 px.
        params.height = (int) (params.width * 726.0f / 1080.0f);
        getWindow().setAttributes(params);
    }

    @Override
    public void show() {
        // The labels are reshuffled on every show and reach the keys through each panel's
        // onAttachedToWindow.
        letterPanel.setupKeys();
        signPanel.setupKeys();
        numberPanel.setupKeys();

        ((TextView) findViewById(R.id.misarel_kb_id_dialog_title)).setText(passwordEditText.getHint());
        SafeKBLog.info(config.toString());

        // 隐藏系统键盘
        if (this.inputMethodManager != null && this.passwordEditText != null) {
            this.inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // 设定符号/字符输入状态
        if (config.keyboardType == 0) switchPanel(0);
        // 设定符号/字符输入状态
        if (config.keyboardType == 1)
            switchPanel(1);
        else if (config.keyboardType == 2)
            switchPanel(2);
        else if (config.keyboardType == 3)
            switchPanel(3);
        else
            switchPanel(0);

        // With textAutoClean set, the stored password and the field are cleared before the
        // keyboard appears.
        if (config.textAutoClean) setPlainText("");

        super.show();
        SlowCallMonitor.start();

        // Called after super.show so the decor view belongs to a window and can report its screen
        // position.
        adjustWindowPosition();

        SlowCallMonitor.stop();

        // Sound is loaded on each show and released again in dismiss.
        soundPlayer.prepare(getContext().getApplicationContext(), config.volume);
    }

    /**
     * 调整窗口位置
     */
    public void adjustWindowPosition() {

        // Both the keyboard window and the field's root view are needed to compare positions;
        // without either, nothing moves.
        final View decorView = getWindow().getDecorView();
        final View inputRootView = this.passwordEditText == null ? null : this.passwordEditText.getRootView();
        if (decorView == null || inputRootView == null) return;

        // 输入框位置变化
        decorView.post(new Runnable() {
            @Override
            public void run() {
                // 计算父级的位置
                View[] parents = config.findParents(passwordEditText);
                // findParents gives the host container in slot 0 and, when present, a view in slot
                // 1 that selects padding instead of scrolling.
                if (parents[0] == null) return;

                if (parents[1] != null) {
                    // Bottom padding equal to the keyboard height lets the container's content end
                    // above the keyboard.
                    config.offsetPadding(parents[0], 0, 0, 0, decorView.getMeasuredHeight());
                } else {
                    // 输入框原始坐标
                    int[] inputPoint = new int[2];
                    passwordEditText.getLocationOnScreen(inputPoint);
                    // A zero or negative vertical position is treated as not laid out yet, and no
                    // adjustment is made.
                    if (inputPoint.length != 2 || inputPoint[1] <= 0) return;

                    // 键盘窗口坐标
                    int[] dialogPoint = new int[2];
                    decorView.getLocationOnScreen(dialogPoint);
                    if (dialogPoint.length != 2 || dialogPoint[1] <= 0) return;

                    int dialogY = dialogPoint[1];
                    int ly = inputPoint[1] + passwordEditText.getMeasuredHeight();
                    // Overlap between the field's bottom and the keyboard's top. For example, a
                    // field at y=1500 and 100 px tall ends at 1600, and a keyboard at 1400 gives
                    // an offset of 200 to scroll. A field above the keyboard gives a negative
                    // value, which is clamped to 0.
                    int offset = ly - dialogY;
                    offset = offset < 0 ? 0 : offset;

                    SafeKBLog.info("resizeWindow(bindViewY=" + ly + "; dialogY=" + dialogY + "; offset=" + offset + ")");
                    if (offset > 0) config.offsetScroll(parents[0], 0, offset);
                }
            }
        });
    }

    @Override
    public void dismiss() {
        SlowCallMonitor.start();

        // The sound pool is released before closing; show prepares a new one each time.
        soundPlayer.release();

        super.dismiss();

        View[] parents = config.findParents(passwordEditText);
        if (parents[0] == null) return;
        if (parents[1] != null) {
            // Passing zeros undoes the padding or scroll applied in adjustWindowPosition.
            config.offsetPadding(parents[0], 0, 0, 0, 0);
        } else {
            config.offsetScroll(parents[0], 0, 0);
        }

        SlowCallMonitor.stop();
    }

    /**
     * 同步密码输入域的长度和当前的长度
     *
     * @return 同步成功后的文本内容
     */
    protected StringBuffer syncText(boolean forceSync) {
        // Returns the decrypted text as a buffer that callers edit in place before re-encrypting.
        String plainText = SafeKBCrypter.decrypt(encryptedText, config.securityType);
        StringBuffer sb = new StringBuffer(plainText);

        // 避免EditText重新设置字符串
        if (!forceSync && sb.length() == passwordEditText.length()) return sb;

        int selectionStart = passwordEditText.getSelectionStart();
        int selectionEnd = passwordEditText.getSelectionEnd();
        // The field is rebuilt character by character, as real characters for echo 1 or 2 and as
        // bullets otherwise, then the previous selection is restored.
        passwordEditText.getText().clear();
        for (int i = 0; i < sb.length(); i++) {
            String str = sb.charAt(i) + "";
            if (config.echo == 1 || config.echo == 2) {
                passwordEditText.getText().append(str);
            } else {
                passwordEditText.getText().append("\u2022");
            }
        }
        WindowHelper.setSelection(passwordEditText.getText(), selectionStart, selectionEnd);
        passwordEditText.dispatchReDraw("sync");
        return sb;
    }

    /**
     * 关闭按键窗口
     */
    protected void hideKeyboard() {
        dismiss();
    }

    /**
     * 在光标处插入字符，选中的内容会被替换
     *
     * @param text 插入的文本
     */
    protected boolean insertText(String text) {
        SlowCallMonitor.start();

        // 同步文本，预定义缓冲区
        StringBuffer sb = syncText(false);
        // At the limit, insertion is refused; for example, with maxLength 6 and 6 characters
        // stored, the call returns false.
        if (sb.length() >= config.maxLength) return false;

        int selStart = passwordEditText.getSelectionStart();
        int selStop = passwordEditText.getSelectionEnd();

        if (!WindowHelper.isValidSelection(passwordEditText.getText(), selStart, selStop)) return false;

        // 删除选中的字符串
        if (selStart < selStop) {
            // A selection is removed from both the buffer and the field first, so the new text
            // replaces it.
            sb.delete(selStart, selStop);
            encryptedText = SafeKBCrypter.encrypt(sb.toString(), config.securityType);
            passwordEditText.getText().delete(selStart, selStop);
        }

        int insertPos = passwordEditText.getSelectionStart();
        // A cursor outside the field, such as -1, is moved to the end and the text is appended
        // there.
        if (insertPos < 0 || insertPos > passwordEditText.length()) {
            insertPos = passwordEditText.length();
            WindowHelper.setCursor(passwordEditText.getText(), insertPos);
        }

        sb.insert(insertPos, text);
        this.encryptedText = SafeKBCrypter.encrypt(sb.toString(), config.securityType);
        // The field gets the real text or a single bullet depending on echo, keeping its length
        // equal to the buffer's.
        passwordEditText.getText().insert(insertPos, (config.echo == 1 || config.echo == 2) ? text : "\u2022");
        passwordEditText.dispatchTextChanged(sb.length(), config.maxLength);
        passwordEditText.dispatchReDraw("input");

        SlowCallMonitor.stop();
        return true;
    }

    /**
     * 执行密码框的后退操作: 删除选中内容或光标前的一个字符
     */
    protected boolean deleteChar() {
        SlowCallMonitor.start();

        // 同步文本，预定义缓冲区
        StringBuffer sb = syncText(false);
        // An empty password returns false, which also ends the repeat-delete loop.
        if (TextUtils.isEmpty(sb)) return false;

        int selStart = passwordEditText.getSelectionStart();
        int selStop = passwordEditText.getSelectionEnd();

        if (!WindowHelper.isValidSelection(passwordEditText.getText(), selStart, selStop)) return false;

        if (selStart < selStop) {
            sb.delete(selStart, selStop);
            encryptedText = SafeKBCrypter.encrypt(sb.toString(), config.securityType);
            passwordEditText.getText().delete(selStart, selStop);
        } else if (selStart > 0) {
            // With no selection, the character before the caret is removed; for "abcd" with the
            // caret at 2, delete(1,2) drops 'b'. At caret 0 nothing is removed, but the call still
            // returns true.
            sb.delete(selStart - 1, selStop);
            encryptedText = SafeKBCrypter.encrypt(sb.toString(), config.securityType);
            passwordEditText.getText().delete(selStart - 1, selStart);
        }
        passwordEditText.dispatchTextChanged(sb.length(), config.maxLength);
        passwordEditText.dispatchReDraw("del");

        SlowCallMonitor.stop();
        return true;
    }


    /**
     * 获取当前密码框的内容，原文内容
     */
    public String getPlainText() {
        return TextUtils.isEmpty(encryptedText) ? "" : SafeKBCrypter.decrypt(encryptedText, config.securityType);
    }

    /**
     * 获取加密后的密码内容
     */
    public String getEncryptedText() {
        return TextUtils.isEmpty(encryptedText) ? "" : encryptedText;
    }

    /**
     * 动态切换keyboard的Panel, 具体的切换样式在Panel中定义
     *
     * @param mode 0 字母，1 符号，2 数字
     */
    protected void switchPanel(int mode) {
        SlowCallMonitor.start();

        // removeAllViews keeps a single panel in the container, and modes other than 0, 1 and 2
        // leave it unchanged.
        if (mode == 0) {
            panelContainer.removeAllViews();
            panelContainer.addView(letterPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else if (mode == 1) {
            panelContainer.removeAllViews();
            panelContainer.addView(signPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else if (mode == 2) {
            panelContainer.removeAllViews();
            panelContainer.addView(numberPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        SlowCallMonitor.stop();
    }

    /**
     * 设置密码文本，会覆盖原有的密码
     */
    public void setPlainText(CharSequence text) {
        // Replaces the stored password and force-syncs, so the field is rebuilt even when its
        // length is unchanged.
        this.encryptedText = SafeKBCrypter.encrypt(text, config.securityType);
        this.syncText(true);
    }

    public void setInputMode(int inputMode, boolean forceSync) {
        if (!forceSync && config.echo == inputMode) return;

        config.echo = inputMode;
        // Only echo 1 uses a password input type; every other value uses plain text. syncText then
        // decides whether characters or bullets are written.
        if (config.echo == 1) {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        syncText(true);
    }
}
