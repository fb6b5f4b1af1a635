/*
 * Prompt for device location, shown with the address icon. It always covers fine and coarse
 * location and can also cover background location.
 */
package cn.ixvaren.android.utils.permission.prompt.model;

import android.Manifest;
import android.support.annotation.NonNull;

import cn.ixvaren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位权限提示对象
 */
public class LocationPermissionPrompter extends BasePermissionPrompter {

    public LocationPermissionPrompter(boolean includeBackground) {
        this(includeBackground, "定位", "通过网络或卫星对您的设备定位");
    }

    public LocationPermissionPrompter(boolean includeBackground, @NonNull String permissionName, @NonNull String requestPermissionReason) {
        super(permissionName, requestPermissionReason, R.drawable.permission_icon_address, genPermissionList(includeBackground));
    }

    /**
     * Returns two entries, or three when includeBackground is true. Background location is named
     * by its literal permission string, not a Manifest constant. Each call builds a fresh list.
     */
    private static List<String> genPermissionList(boolean includeBackground) {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (includeBackground) {
            permissionList.add("android.permission.ACCESS_BACKGROUND_LOCATION");
        }
        return permissionList;
    }
}
