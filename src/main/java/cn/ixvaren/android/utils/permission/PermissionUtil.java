/*
 * Answers whether runtime permissions are granted by flattening the permission names of one
 * prompter, or of a list of prompters, into an array and passing it to
 * EasyPermissions.hasPermissions. A separate check tries to open camera 0 to learn whether the
 * camera can actually be used.
 */
package cn.ixvaren.android.utils.permission;

import android.content.Context;
import android.hardware.Camera;

import cn.ixvaren.android.utils.permission.prompt.model.BasePermissionPrompter;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 权限Util
 *
 */
public class PermissionUtil {

    /**
     * 检查某些系统权限是不是均已授予
     *
     * @param perms 要检查的权限数组
     * @return true已授予所有权限 false有权限未被授予
     */
    public static boolean checkPermissions(Context context, String... perms) {
        // The result is true only when every name in perms is granted.
        return EasyPermissions.hasPermissions(context, perms);
    }

    /**
     * 检查某些系统权限是不是均已授予
     *
     * @param context   上下文
     * @param prompters 提示对象-用于构造权限检查列表
     * @return true已授予所有权限 false有权限未被授予
     */
    public static boolean checkPermissions(Context context, BasePermissionPrompter prompters) {
        List<String> permissions = prompters.getPermissionList();
        // The list is copied into an array to fit the varargs form above.
        String[] perms = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            perms[i] = permissions.get(i);
        }
        return checkPermissions(context, perms);
    }

    /**
     * 检查某些系统权限是不是均已授予
     *
     * @param context   上下文
     * @param prompters 提示对象集合-用于构造权限检查列表
     * @return true已授予所有权限 false有权限未被授予
     */
    public static boolean checkPermissions(Context context, List<BasePermissionPrompter> prompters) {

        List<String> permissions = new ArrayList<>();
        for (int i = 0; i < prompters.size(); i++) {
            BasePermissionPrompter prompter = prompters.get(i);
            // Names from all prompters are concatenated in order; a name shared by two prompters
            // appears twice and is simply checked twice.
            permissions.addAll(prompter.getPermissionList());
        }

        String[] perms = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            perms[i] = permissions.get(i);
        }

        return checkPermissions(context, perms);
    }


    /**
     * Return whether the camera can be available.
     *
     * @return {@code true}: yes<br>{@code false}: no
     */
    public static boolean checkCameraPermission() {
        Camera camera = null;
        boolean canOpen = false;
        try {
            // Actually opening camera 0 is the test; any exception thrown here, for example when
            // access is refused or the camera is in use, yields false.
            camera = Camera.open(0);
            if (camera != null) {
                camera.setDisplayOrientation(90);
                canOpen = true;
            }
        } catch (Exception e) {
            canOpen = false;
        }
        // The camera is released only after a successful open, so the device is freed for other
        // users once the check is done.
        if (canOpen) {
            camera.release();
        }
        return canOpen;
    }
}
