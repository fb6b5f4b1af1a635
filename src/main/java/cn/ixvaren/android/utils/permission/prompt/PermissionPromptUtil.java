/*
 * Shows the permission prompt dialog. The single-prompter form wraps its prompter in a one-item
 * list and defers to the list form, which builds, shows and returns the dialog so the caller can
 * keep it and dismiss it later. The callback may be null, because the dialog checks it before each
 * use.
 */
package cn.ixvaren.android.utils.permission.prompt;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.ixvaren.android.utils.permission.prompt.model.BasePermissionPrompter;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限提示对话框工具类
 *
 */

public class PermissionPromptUtil {

    /**
     * 提示单项权限
     *
     * @param act      上下文
     * @param title    对话框标题
     * @param prompter 需要提示的权限及其原因
     */
    public static PermissionPromptDialog prompt(@NonNull Activity act, @NonNull String title, @NonNull BasePermissionPrompter prompter, PermissionPromptDialog.PermissionPromptDialogCallBack callBack) {
        // A new list is built for each call, so the dialog's adapter never shares a list with the
        // caller in this case.
        List<BasePermissionPrompter> prompters = new ArrayList<>();
        prompters.add(prompter);
        return prompt(act, title, prompters, callBack);
    }

    /**
     * 提示多项权限
     *
     * @param act           上下文
     * @param title         对话框标题
     * @param prompter_list 需要提示的权限及其原因
     */
    public static PermissionPromptDialog prompt(@NonNull Activity act, @NonNull String title, @NonNull List<BasePermissionPrompter> prompter_list, PermissionPromptDialog.PermissionPromptDialogCallBack callBack) {
        PermissionPromptDialog dialog = new PermissionPromptDialog(act, title, prompter_list, callBack);
        // The dialog is shown before it is returned, so the caller receives a dialog that is
        // already on screen.
        dialog.show();
        return dialog;
    }

}
