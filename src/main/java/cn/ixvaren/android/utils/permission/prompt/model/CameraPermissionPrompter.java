/*
 * Prompt for the camera permission alone, shown with the camera icon. The no-argument form
 * supplies default texts, and the other constructor takes the caller's texts.
 */
package cn.ixvaren.android.utils.permission.prompt.model;

import android.Manifest;
import android.support.annotation.NonNull;

import cn.ixvaren.R;

/**
 * 相机(摄像头)权限提示对象
 */
public class CameraPermissionPrompter extends BasePermissionPrompter {

    public CameraPermissionPrompter() {
        this("相机", "拍摄照片和录制视频");
    }

    public CameraPermissionPrompter(@NonNull String permissionName, @NonNull String requestPermissionReason) {
        super(permissionName, requestPermissionReason, R.drawable.permission_icon_camera, Manifest.permission.CAMERA);
    }
}
