/*
 * Prompt that covers external storage read and write together under one name and the file-system
 * icon. The no-argument form supplies default texts.
 */
package cn.ixvaren.android.utils.permission.prompt.model;

import android.Manifest;
import android.support.annotation.NonNull;

import cn.ixvaren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件系统管理权限提示对象
 */
public class FileSystemPermissionPrompter extends BasePermissionPrompter {

    public FileSystemPermissionPrompter() {
        this("手机存储", "读写设备上的照片及文件");
    }

    public FileSystemPermissionPrompter(@NonNull String permissionName, @NonNull String requestPermissionReason) {
        super(permissionName, requestPermissionReason, R.drawable.permission_icon_file_system, genPermissionList());
    }

    /**
     * Builds a new list on each call, with read before write, so every instance owns its own
     * mutable list.
     */
    private static List<String> genPermissionList() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionList;
    }
}
