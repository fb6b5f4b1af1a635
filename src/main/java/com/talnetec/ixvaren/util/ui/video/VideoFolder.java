/*
 * Holds a named group of VideoInFolder entries, starting with an empty list; two folders count as
 * equal when their names match, whatever videos they hold.
 */
package com.talnetec.ixvaren.util.ui.video;

import java.util.ArrayList;
import java.util.List;

public class VideoFolder {
	private List<VideoInFolder> videoList;
	private String folderName;

	public VideoFolder(String folderName) {
		videoList = new ArrayList<VideoInFolder>();
		this.folderName = folderName;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public List<VideoInFolder> getVideoList() {
		return videoList;
	}

	/**
	 * Swaps in the given list reference itself, and getVideoList likewise hands out the live list
	 * rather than a copy.
	 */
	public void setVideoList(List<VideoInFolder> videoList) {
		this.videoList = videoList;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof VideoFolder) {
			if(( (VideoFolder)o ).folderName.equals(this.folderName))
				return true;
			return false;
		} else {
			return false;
		}
	}
}
