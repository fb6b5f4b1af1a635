package com.talnetec.ixvaren.ui.main.util;

import android.content.Context;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.main.model.MainTabItemTag;

import java.util.Arrays;
import java.util.List;

/**
 * Answers whether a main tab is configured, by comparing its localized name against the names
 * listed in R.array.main_tab_array.
 */
public class MainTabUtil {

    private static List<String> tabNameList;

    public static boolean isContainsThisTab(final Context context, final MainTabItemTag mainTabItemTag) {
        // The names are read once and kept for the process lifetime, so later calls with a
        // different Context reuse the first list.
        if (tabNameList == null)
            tabNameList = Arrays.asList(context.getResources()
                    .getStringArray(R.array.main_tab_array));
        return tabNameList.contains(context.getString(mainTabItemTag.getItemNameRes()));
    }

}
