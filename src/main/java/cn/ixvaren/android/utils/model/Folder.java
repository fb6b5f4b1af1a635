/*
 * A plain holder of a folder's name and path; only the name has a getter, and the no-argument
 * constructor leaves both null.
 */
package cn.ixvaren.android.utils.model;

/**
 * A named folder, optionally with its path.
 */
public class Folder {
    private String name;
    private String path;

    public Folder() {
    }

    public Folder(String name) {
        this.name = name;
    }

    public Folder(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }
}
