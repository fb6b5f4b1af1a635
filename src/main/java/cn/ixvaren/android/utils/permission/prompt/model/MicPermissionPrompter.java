/*
 * Prompt for the audio recording permission alone, shown with the microphone icon. The no-argument
 * form supplies default texts, and the other constructor takes the caller's texts.
 */
package cn.ixvaren.android.utils.permission.prompt.model;

import android.Manifest;
import android.support.annotation.NonNull;

import cn.ixvaren.R;

/**
 * 声音采集(麦克风)权限提示对象
 */
public class MicPermissionPrompter extends BasePermissionPrompter {

    public MicPermissionPrompter() {
        this("录音", "进行通话或本地录音");
    }

    public MicPermissionPrompter(@NonNull String permissionName, @NonNull String requestPermissionReason) {
        super(permissionName, requestPermissionReason, R.drawable.permission_icon_mike, Manifest.permission.RECORD_AUDIO);
    }
}
