/*
 * Maps an ad image URL to a cache file named by the URL's MD5 hash in the app cache's AD
 * directory. It also decides whether the saved ad should be shown: its config must parse, its
 * image must already be cached, and its id must be absent from the locally stored exclusion list.
 */
package com.talnetec.ixvaren.util;

import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.gson.GsonParseException;
import cn.ixvaren.android.utils.gson.GsonParseUtil;
import cn.ixvaren.java.utils.MD5Util;

import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.ADConfig;

import java.io.File;

public class ADUtil {
    public static String getADImageLocalNameByUrl(String url) {
        // The same URL always yields the same name, so a download and a later lookup agree on the
        // file without storing any mapping.
        return MD5Util.MD5(url) + ".zy";
    }

    public static File getADImageCacheDir() {
        return StorageUtil.getChildDirOfAppRootCache("AD");
    }

    public static File getADImageLocalFileByUrl(String url) {
        return new File(getADImageCacheDir(), getADImageLocalNameByUrl(url));
    }

    public static String getADImageLocalPathByUrl(String url) {
        File adImage = getADImageLocalFileByUrl(url);
        return adImage.getAbsolutePath();
    }

    public static boolean adImageHasCached(String url) {
        File file = new File(getADImageLocalPathByUrl(url));
        return file.exists() && file.isFile();
    }

    public static boolean checkNeedShowAD() {
        try {
            ADConfig saved = GsonParseUtil.parse(AppLocalCache.getADConfig(), ADConfig.class);

            if (saved != null && adImageHasCached(saved.getImgUrl())) {
                String filterIds = AppLocalCache.getNoInterestingADList();

                // Each id is matched with a trailing comma appended, e.g. id 7 is searched for as
                // "7,".
                return !filterIds.contains(saved.getId() + ",");
            }
        } catch (GsonParseException e) {
        }
        // A parse failure, a missing config or an uncached image all end here with false.
        return false;
    }
}
