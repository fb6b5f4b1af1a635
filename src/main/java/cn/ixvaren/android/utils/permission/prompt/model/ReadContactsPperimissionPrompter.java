/*
 * Prompt for reading contacts, with a single permission and the contacts icon, using default or
 * caller-supplied texts.
 */
package cn.ixvaren.android.utils.permission.prompt.model;

import android.Manifest;
import android.support.annotation.NonNull;

import cn.ixvaren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 读接触人诉求提示对象
 */
public class ReadContactsPperimissionPrompter extends BasePermissionPrompter {

    public ReadContactsPperimissionPrompter() {
        this("读取联系人", "读取联系人信息");
    }

    public ReadContactsPperimissionPrompter(@NonNull String permissionName, @NonNull String requestPermissionReason) {
        super(permissionName, requestPermissionReason, R.drawable.permission_icon_contacts, genPermissionList());
    }

    /**
     * Wraps the single permission in a new mutable list for each instance, so a caller can add to
     * it without touching other prompts.
     */
    private static List<String> genPermissionList() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_CONTACTS);
        return permissionList;
    }
}
