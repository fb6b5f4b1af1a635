/*
 * Prompt for writing contacts, with one permission, shown with the same contacts icon as the
 * read-contacts prompt and using default or caller texts.
 */
package cn.ixvaren.android.utils.permission.prompt.model;

import android.Manifest;
import android.support.annotation.NonNull;

import cn.ixvaren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 写接触人诉求提示对象
 */
public class WriteContactsPerimissionPrompter extends BasePermissionPrompter {

    public WriteContactsPerimissionPrompter() {
        this("修改联系人", "修改/删除联系人");
    }

    public WriteContactsPerimissionPrompter(@NonNull String permissionName, @NonNull String requestPermissionReason) {
        super(permissionName, requestPermissionReason, R.drawable.permission_icon_contacts, genPermissionList());
    }

    /**
     * A fresh list on each call keeps every instance's permission list separate and mutable.
     */
    private static List<String> genPermissionList() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.WRITE_CONTACTS);
        return permissionList;
    }
}
