/*
 * Holds one path that serves both as the real path and, with a prefix, as the display path, and
 * identifies the image by that path.
 */
package cn.ixvaren.android.utils.image.select.impl;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.IImage;

/**
 * An image file on this device. It shows from its file:// address (callers strip
 * LoadImageUtil.PREFIX_FILE to get the path back), and two LocalImages are equal when their paths are.
 */
public class LocalImage implements IImage {

    private static final long serialVersionUID = 1L;

    /**
     * Can be changed through setRealPath, which also changes equals and hashCode, so an image
     * should not get a new path while it sits in a hash-based collection.
     */
    private String realPath;

    public LocalImage(String realPath) {
        this.realPath = realPath;
    }

    @Override
    public String getDisplayPath() {
        return LoadImageUtil.PREFIX_FILE + realPath;
    }

    @Override
    public String getRealPath() {
        return realPath;
    }

    @Override
    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalImage)) {
            return false;
        }
        String other = ((LocalImage) o).realPath;
        // Handles null: two images with null paths are equal, which matches the 0 hash below.
        return realPath == null ? other == null : realPath.equals(other);
    }

    @Override
    public int hashCode() {
        return realPath == null ? 0 : realPath.hashCode();
    }
}
