/*
 * Decides whether the logged-in user may use the cloud disk: no user, the cloud disk resource flag
 * being off, or a student while the student flag is off each give false.
 */
package com.talnetec.ixvaren.util;

import android.content.Context;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.User;

public class CloudDiskUtil {

    /**
     * 检查当前登录用户的云盘权限
     * @return
     */
    public static boolean checkCloudDiskPermision() {
        User currentUser = App.getCurrentUser();

        if (currentUser == null) {
            return false;
        }

        Context appContext = App.getAppContext();

        // The student check is reached only when the global flag is on.
        if (!appContext.getResources().getBoolean(R.bool.is_support_cloud_disk)) {
            // 不支持云盘功能
            return false;
        } else if (!appContext.getResources().getBoolean(R.bool.is_support_cloud_disk_to_student) && currentUser.isStudent()) {
            // 当前登录的是学生，并且云盘不支持对学生开放
            return false;
        }

        return true;
    }

}
