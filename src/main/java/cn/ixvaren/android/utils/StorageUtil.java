/*
 * Finds the app's cache directories and creates them on demand. Every lookup reads the directory
 * names from the StorageConfiguration held by Config and chooses the root location anew. Config
 * must therefore hold a context and a configuration before any call. A directory can also move
 * from external to internal storage if the storage state changes between calls.
 */
package cn.ixvaren.android.utils;

import android.content.Context;
import android.os.Environment;

import cn.ixvaren.config.Config;
import cn.ixvaren.config.storage.StorageConfiguration;

import java.io.File;

/**
 * The app's cache directories, named by the StorageConfiguration given to Config: a root
 * directory with pics, medium, voices, documents and .hidden below it. Every directory returned
 * exists.
 */
public class StorageUtil {

    public enum StorageType {
        /** on the shared external storage */
        External,
        /** in the app's private files directory */
        Internal
    }

    /**
     * The root on external storage when it is mounted, else in the app's private files.
     */
    public static File getAppRootCacheDir() {
        // Only the fully mounted state counts, so read-only or removed external storage sends
        // callers to the private files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return getAppRootCacheDir(StorageType.External);
        }
        return getAppRootCacheDir(StorageType.Internal);
    }

    public static File getAppRootCacheDir(StorageType type) {
        Context context = Config.getInstance().getContext();
        // A null root name puts the subdirectories straight into external storage or the files
        // directory.
        String rootName = getConfiguration().getRootDirName();
        File parent = type == StorageType.External ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        return mkdirs(rootName == null ? parent : new File(parent, rootName));
    }

    public static File getChildDirOfAppRootCache(String childName) {
        return mkdirs(new File(getAppRootCacheDir(), childName));
    }

    private static File getPicCacheDir() {
        return getChildDirOfAppRootCache(getConfiguration().getPicDirName());
    }

    public static File getChildDirOfPicCache(String childName) {
        // Nested one level deeper: for the child "crop" the path is the root, then the picture
        // directory name, then crop, and each level is created.
        return mkdirs(new File(getPicCacheDir(), childName));
    }

    public static File getHiddenCacheDir() {
        return getChildDirOfAppRootCache(getConfiguration().getHiddenDirName());
    }

    public static File getChildDirOfHiddenCache(String childName) {
        return mkdirs(new File(getHiddenCacheDir(), childName));
    }

    public static File getMediaCacheDir() {
        return getChildDirOfAppRootCache(getConfiguration().getMediaDirName());
    }

    public static File getVoiceCacheDir() {
        return getChildDirOfAppRootCache(getConfiguration().getVoiceDirName());
    }

    public static File getDocumentCacheDir() {
        return getChildDirOfAppRootCache(getConfiguration().getDocumentDirName());
    }

    private static StorageConfiguration getConfiguration() {
        return Config.getInstance().getStorageConfiguration();
    }

    /**
     * Creates a missing directory together with all its parents; an existing one is returned
     * untouched.
     */
    private static File mkdirs(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
