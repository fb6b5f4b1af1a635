/*
 * Decides whether the current user may delete an item: true when they created the parent topic,
 * created the item itself, or are an administrator.
 */
package com.talnetec.ixvaren.ui.teaching.util;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.User;

public class PermissionDetector {
    /**
     * 检测登录用户是否拥有删除的权限
     *
     * @param creatorId     主题创建人id
     * @param itemCreatorId 评论创建人id
     */
    public static boolean detectDeletePermission(int creatorId, int itemCreatorId) {
        User user = App.getCurrentUser();

        // 主题创建人、管理员、评论创建人才拥有此权限
        return creatorId == user.getId() || user.isAdmin() || user.getId() == itemCreatorId;
    }
}
