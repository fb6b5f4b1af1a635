/*
 * Holds one cloud-disk entry read by Gson, with is_dir mapped through SerializedName. The url and
 * download key can be set after parsing. Equality and hashing use only the numeric id, so a
 * renamed node still equals its old copy.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk.model;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.model.TypeData;

/**
 * A file or folder of the cloud disk; two nodes are the same node when their ids are.
 */
public class CloudNode extends TypeData {
	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	/** creation time, epoch seconds */
	private long ctime;
	/** bytes */
	private long size;
	@SerializedName("is_dir")
	private boolean isDir;
	private String url;
	private String downloadkey;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getCtime() {
		return ctime;
	}

	public long getSize() {
		return size;
	}

	public boolean isDir() {
		return isDir;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDownloadkey() {
		return downloadkey;
	}

	public void setDownloadkey(String downloadkey) {
		this.downloadkey = downloadkey;
	}

	@Override
	public boolean equals(Object o) {
		// Name, size and url are ignored when comparing.
		return o instanceof CloudNode && ((CloudNode) o).id == id;
	}

	@Override
	public int hashCode() {
		// Folds the upper 32 bits of the id into the lower ones, the same value Long.hashCode
		// gives.
		return (int) (id ^ (id >>> 32));
	}
}
