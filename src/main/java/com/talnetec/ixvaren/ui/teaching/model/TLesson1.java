/*
 * Represents a node in a file tree that Gson reads from JSON, where directories hold nested
 * TLesson1 children and files carry an extension and a download key. getItemType classifies a node
 * as chapter, unit or lesson from isDir and isFirstDir. getLessonTypeIcon picks an icon from the
 * extension and, for spreadsheets, the numeric type. getBrowseMode asks FileUtil how the title
 * plus extension can be opened, and getBrowseUrl turns that mode into a URL built from AppConfig
 * roots and the key. Equality and hashing use the string id only.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import cn.ixvaren.android.utils.FileUtil;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class TLesson1 extends BaseModel {

    public static final int BROWSE_MODE_VIDEO = 1;
    public static final int BROWSE_MODE_WEB = 2;
    public static final int BROWSE_MODE_IMAGE = 3;
    public static final int BROWSE_MODE_UNKNOWN = 4;

    /**
     * Integer item kinds returned by getItemType. These are distinct from the string kinds used by
     * TLesson.
     */
    public static final int ITEM_TYPE_CHAPTER = 0;
    public static final int ITEM_TYPE_UNIT = 1;
    public static final int ITEM_TYPE_LESSON = 2;


    private static final long serialVersionUID = 1L;

    private String id;
    private int type;
    private String title;
    @SerializedName("is_dir")
    private boolean isDir;
    @SerializedName("children")
    private List<TLesson1> childrenList;
    private String key;
    @SerializedName("ext")
    private String extension;
    @SerializedName("study_status")
    private int studyStatus;

    private boolean isFirstDir; //一级目录

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDir() {
        return isDir;
    }

    public void setDir(boolean isDir) {
        this.isDir = isDir;
    }

    public List<TLesson1> getChildrenList() {
        return childrenList;
    }

    public void setChildrenList(List<TLesson1> childrenList) {
        this.childrenList = childrenList;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getStudyStatus() {
        return studyStatus;
    }

    public void setStudyStatus(int studyStatus) {
        this.studyStatus = studyStatus;
    }

    public boolean isFirstDir() {
        return isFirstDir;
    }

    public void setFirstDir(boolean isFirstDir) {
        this.isFirstDir = isFirstDir;
    }

    public int getItemType() {
        if (isDir) { // 目录
            // A directory with isFirstDir true gives chapter (0), and a deeper directory gives
            // unit (1). Any non-directory gives lesson (2), whatever isFirstDir holds.
            return isFirstDir ? ITEM_TYPE_CHAPTER : ITEM_TYPE_UNIT;
        } else { // 附件
            return ITEM_TYPE_LESSON;
        }
    }

    public int getLessonTypeIcon() {
        // Spreadsheets count as test papers only when type is 3. With any other type, "xls" and
        // "xlsx" fall through every branch to the default icon. extension must be non-null, and
        // all matching is case-sensitive.
        if (
                (extension.equals("xls") || extension.equals("xlsx"))
                        &&
                        type == 3
                ) {
            return R.drawable.lesson_icon_test_paper;
        } else if (extension.equals("ppt") || extension.equals("pptx")) {
            return R.drawable.lesson_icon_ppt;
        } else if (extension.equals("txt")) {
            return R.drawable.lesson_icon_text;
        } else if (".avi;.rmvb;.rm;.asf;.divx;.mpg;.mpeg;.mpe;.wmv;.mp4;.mkv;.vob;.m4v;.mov;".contains("." + extension)) {
            return R.drawable.lesson_icon_video;
        } else if (extension.equals("doc") || extension.equals("docx")) {
            return R.drawable.lesson_icon_word;
        } else if (".ogg;.mp3;.amr".contains("." + extension)) {
            return R.drawable.lesson_icon_audio;
        } else {
            return R.drawable.lesson_icon_default;
        }
    }

    public int getBrowseMode() {
        // FileUtil works on file names, so a name is built from title and extension, for example
        // "Week1" plus "pdf" gives "Week1.pdf". The checks run in order, so a name that both opens
        // online and plays gets web mode.
        String fullName = title + "." + extension;

        if (FileUtil.isSupportOpenOnline(fullName)) {
            return BROWSE_MODE_WEB;
        } else if (FileUtil.isSupportPlay(fullName)) {
            return BROWSE_MODE_VIDEO;
        } else if (FileUtil.isSupportImage(fullName)) {
            return BROWSE_MODE_IMAGE;
        } else {
            return BROWSE_MODE_UNKNOWN;
        }
    }

    /**
     * Returns "" when URL encoding throws. For pdf, the proxy and download address, with the key
     * appended, is URL-encoded in UTF-8 so that it travels as a single value appended to the PDF
     * viewer URL. Test papers use the node id instead of the key. Other web files get the download
     * URL appended without encoding. Video, image and unknown modes all return the plain download
     * URL.
     */
    public String getBrowseUrl() {
        String url = "";
        switch (getBrowseMode()) {
            case BROWSE_MODE_WEB:
                if (extension.equals("pdf")) {
                    try {
                        url = AppConfig.OPEN_PDF_ONLINE_URL
                                +
                                URLEncoder.encode(AppConfig.OPEN_PDF_PROXY_SERVER_URL
                                        + AppConfig.CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL
                                        + "?sk="
                                        + key, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        // The failure is only logged, so the method goes on and returns the empty
                        // url.
                        App.Logger.e("ssss", "", e);
                    }
                } else {
                    if (type == 3 && (extension.equals("xls") || extension.equals("xlsx"))) {
                        url = AppConfig.OPEN_TEST_PAPER_ONLINE_URL
                                +
                                "mappingId="
                                +
                                id
                                +
                                "&courseId="
                        ;
                    } else {
                        url = AppConfig.OPEN_FILE_ONLINE_URL
                                +
                                AppConfig.CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL
                                + "?sk=" + key
                        ;
                    }
                }
                break;
            case BROWSE_MODE_VIDEO:
            case BROWSE_MODE_IMAGE:
            case BROWSE_MODE_UNKNOWN:
                url = AppConfig.CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL
                        + "?sk=" + key;
                break;
            default:
                break;
        }
        return url;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null id hashes to 0, which matches equals treating two null ids as equal.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TLesson1 other = (TLesson1) obj;
        // Two nodes with null ids are equal. A null id never equals a non-null one.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }
}
