/*
 * Models a lesson file with its type, name, content, media address and extension. The type string
 * picks both the list icon and the way the file is opened, and equality and hashing use only the
 * id.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.talnetec.ixvaren.R;

public class TFile extends BaseTModel{

	private long id;
	private String type;
	private String filename;
	private Object content; // json格式表示的文件内容，根据类型不同有不同的表示
	private String mediaUri;
	private String ext;
	
	public static final int BROWSE_MODE_VIDEO = 1; // 音频就用视频播放器打开吧
	public static final int BROWSE_MODE_WEB = 2;
	
	public static final String LESSON_TYPE_WORD = "document";
	public static final String LESSON_TYPE_IMAGE = "image";
	public static final String LESSON_TYPE_AUDIO = "audio";
	public static final String LESSON_TYPE_VIDEO = "video";
	public static final String LESSON_TYPE_PPT = "ppt";
	public static final String LESSON_TYPE_TESTPAPER = "testpaper";
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public String getMediaUri() {
		return mediaUri;
	}

	public void setMediaUri(String mediaUri) {
		this.mediaUri = mediaUri;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	// 返回除了"."符号外的后缀名，如"mp4"、"jpg"
	public String getMediaFileSuffixName() {
		// Takes the text after the last dot and lowercases it, so ext "movie.MP4" gives "mp4". A
		// null ext, or one with no dot such as "mp4", gives an empty string.
		if (ext == null) {
			return "";
		} else {
			int i = ext.lastIndexOf(".");
			if (i == -1) {
				return "";
			} else {
				return ext.substring(i + 1).toLowerCase();
			}
		}
	}
	
	/**
	 * Maps each LESSON_TYPE constant to its icon; images get the text icon, and unknown types fall
	 * back to the word icon. type must be non-null, since equals is called on it.
	 */
	public int getLessonTypeIcon() {
		if (type.equals(LESSON_TYPE_PPT)) {
			return R.drawable.lesson_icon_ppt;
		} else if (type.equals(LESSON_TYPE_IMAGE)) {
			return R.drawable.lesson_icon_text;
		} else if (type.equals(LESSON_TYPE_VIDEO)) {
			return R.drawable.lesson_icon_video;
		} else if (type.equals(LESSON_TYPE_WORD)) {
			return R.drawable.lesson_icon_word;
		} else if (type.equals(LESSON_TYPE_TESTPAPER)) {
			return R.drawable.lesson_icon_test_paper;
		} else if (type.equals(LESSON_TYPE_AUDIO)) {
			return R.drawable.lesson_icon_audio;
		} else {
			return R.drawable.lesson_icon_word;
		}
	}
	
	// 确定当前文件的浏览方式
	public int getBrowseMode() {
		// type must be non-null here as well; audio and video both give BROWSE_MODE_VIDEO.
		if (type.equals(LESSON_TYPE_AUDIO)) {
			return BROWSE_MODE_VIDEO;
		} else if (type.equals(LESSON_TYPE_VIDEO)) { // 视频用内置的视频播放器打开
			return BROWSE_MODE_VIDEO;
		} else { // 其他所有文件用系统浏览器打开，包括图片、office文档等
			return BROWSE_MODE_WEB;
		}
	}

    @Override
    public int hashCode() {
        // Hashes only the 64-bit id, folding its high half into the low half with XOR, which
        // matches equals comparing only id. For example, id 5 gives 31 * 1 + 5 = 36.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing with getClass means an instance of a subclass never equals a plain TFile.
        if (getClass() != obj.getClass())
            return false;
        TFile other = (TFile) obj;

        if (id != other.id)
            return false;
        return true;
    }
}
