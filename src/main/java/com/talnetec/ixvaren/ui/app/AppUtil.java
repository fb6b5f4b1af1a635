/*
 * Groups apps into a map from category to the apps in it. An app with a non-empty category list is
 * added once under each listed category, so the same instance can sit in several lists; otherwise
 * it goes under its single category.
 */
package com.talnetec.ixvaren.ui.app;

import com.talnetec.ixvaren.model.ZyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppUtil {

    public static HashMap<ZyApp.AppCategory, List<ZyApp>> groupingZyApps(List<ZyApp> zyApps) {
        // The result is never null; null or empty input gives an empty map.
        HashMap<ZyApp.AppCategory, List<ZyApp>> map = new HashMap<>();
        if (zyApps == null || zyApps.size() == 0)
            return map;

        for (ZyApp app : zyApps) {
            if (app.getCategoryList() != null && app.getCategoryList().size() > 0) {
                for (ZyApp.AppCategory ac : app.getCategoryList()) {
                    dispatchAppAndAppCategory(map, app, ac);
                }
            } else {
                // If getCategory returns null, HashMap stores these apps under a null key.
                dispatchAppAndAppCategory(map, app, app.getCategory());
            }
        }

        return map;
    }

    private static void dispatchAppAndAppCategory(HashMap<ZyApp.AppCategory, List<ZyApp>> map, ZyApp app, ZyApp.AppCategory appCategory) {
        // A new list is made on the first app of a category, and later apps are appended, so input
        // order is kept within each category.
        if (map.containsKey(appCategory)) {
            // 加入到已存在的类别中
            map.get(appCategory).add(app);
        } else {
            // 创建新的类别
            List<ZyApp> appList = new ArrayList<>();
            appList.add(app);
            map.put(appCategory, appList);
        }
    }

}
