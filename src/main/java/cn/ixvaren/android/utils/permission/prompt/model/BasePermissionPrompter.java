/*
 * Describes one permission request for display: a readable name, the reason for asking, an icon
 * drawable id and the Android permission strings it covers. Subclasses fix the icon and
 * permissions and pass default texts, while callers can replace the texts or change any value
 * through the setters.
 */
package cn.ixvaren.android.utils.permission.prompt.model;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请基本信息提示<br>
 * 例如：文件系统管理权限(名)   读写设备上的照片及文件(申请权限的原因)
 *
 */
public class BasePermissionPrompter {

    private String permissionName;

    private String requestPermissionReason;

    private int permissionIconId;

    /**
     * Permission strings requested together under this prompt. The list constructor stores the
     * caller's list itself, so later changes to that list show up here.
     */
    private List<String> permissionList;

    /**
     * Leaves every field null or zero, so a subclass that uses it must fill the values through the
     * setters.
     */
    protected BasePermissionPrompter() {
    }

    public BasePermissionPrompter(@NonNull String permissionName, @NonNull String requestPermissionReason, int permissionIconId,
                                  @NonNull List<String> permissionList) {
        this.permissionName = permissionName;
        this.requestPermissionReason = requestPermissionReason;
        this.permissionIconId = permissionIconId;
        this.permissionList = permissionList;
    }

    public BasePermissionPrompter(@NonNull String permissionName, @NonNull String requestPermissionReason, int permissionIconId,
                                  @NonNull String permission) {
        this.permissionName = permissionName;
        this.requestPermissionReason = requestPermissionReason;
        this.permissionIconId = permissionIconId;
        // The field is always null at this point in a new object, so a new one-element list is
        // always created.
        if (permissionList == null) {
            permissionList = new ArrayList<>();
        }
        permissionList.add(permission);
    }

    public String getPermissionName() {
        return permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getRequestPermissionReason() {
        return requestPermissionReason;
    }

    public void setRequestPermissionReason(String requestPermissionReason) {
        this.requestPermissionReason = requestPermissionReason;
    }

    public int getPermissionIconId() {
        return permissionIconId;
    }

    public void setPermissionIconId(int permissionIconId) {
        this.permissionIconId = permissionIconId;
    }

    public List<String> getPermissionList() {
        return permissionList;
    }

    public void setPermissionList(List<String> permissionList) {
        this.permissionList = permissionList;
    }
}
