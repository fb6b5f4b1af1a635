/*
 * Holds one video's id, path, length, display name, an optional thumbnail path and a selection
 * flag, and can be written with Java serialization. Equality rests on the path alone, and equals
 * and hashCode agree. So a HashSet or List.contains finds an entry by its path, whatever its other
 * fields or its selected state.
 */
package com.talnetec.ixvaren.util.ui.video;

import java.io.Serializable;

/**
 * One local video (from the media store or just recorded); two entries are the same video when
 * their paths are equal.
 */
public class VideoInFolder implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String path;
	/** Length in ms. */
	private long duration;
	private String name;
	private String thumbImagePath;
	private boolean isSelected;

	public VideoInFolder(int id, String path, long duration, String name) {
		this.id = id;
		this.path = path;
		this.duration = duration;
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public void setThumbImagePath(String thumbImagePath) {
		this.thumbImagePath = thumbImagePath;
	}

	/**
	 * The saved thumbnail when there is one, otherwise the video file itself (the image loader
	 * takes a frame from it).
	 */
	public String getThumbImagePathForDisplay() {
		return thumbImagePath != null ? thumbImagePath : path;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof VideoInFolder)) {
			return false;
		}
		String otherPath = ((VideoInFolder) o).path;
		// Two entries that both have a null path are equal, and hashCode gives both of them 0 to
		// match.
		return path == null ? otherPath == null : path.equals(otherPath);
	}

	@Override
	public int hashCode() {
		return path == null ? 0 : path.hashCode();
	}
}
