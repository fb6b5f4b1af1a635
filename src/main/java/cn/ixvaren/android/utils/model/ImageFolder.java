/*
 * Folder subtype that also holds the images it contains. The list starts empty rather than null
 * and can be swapped out whole through the setter.
 */
package cn.ixvaren.android.utils.model;

import cn.ixvaren.android.utils.image.select.IImage;

import java.util.ArrayList;
import java.util.List;

public class ImageFolder extends Folder {
    protected String name;
    protected String path;
    private List<IImage> imageList = new ArrayList<IImage>();

    public ImageFolder() {
        super();
    }

    public ImageFolder(String name) {
        super(name);
    }

    public ImageFolder(String name, String path) {
        super(name, path);
    }

    /**
     * Returns the held list itself, so adding to it changes this folder's contents directly.
     */
    public List<IImage> getImageList() {
        return imageList;
    }

    public void setImageList(List<IImage> imageList) {
        this.imageList = imageList;
    }

}
