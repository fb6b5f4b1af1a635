/*
 * Newsfeed channel model that can be dragged in a flow layout, with a custom sort order. Gson
 * reads it from the server, where the "show" key maps to display. toJsonString writes back only
 * the fields marked @Expose. Because of that, display and the local hasAdded flag are left out of
 * that output. Equality depends only on id, and locked channels sort first and cannot be dragged.
 */
package com.talnetec.ixvaren.ui.newsfeed.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.heaven7.android.dragflowlayout.IDraggable;
import com.talnetec.ixvaren.model.BaseModel;

public class NewsfeedChannel extends BaseModel implements IDraggable  {
	private static final long serialVersionUID = 1L;
	
	@Expose
	private int id;
	@Expose
	private String title;
	@Expose
	private String category;
	@Expose
	private int locked;
	@SerializedName("show")
	private int display;
	@Expose
	private int sort;
	
	/**
	 * Local flag only: it has no annotation, so toJsonString never writes it.
	 */
	private boolean hasAdded;
	
	public NewsfeedChannel() {
		
	}
	
	public NewsfeedChannel(int id, String title, String category, int locked, int display, int sort) {
		this.id = id;
		this.title = title;
		this.category = category;
		this.locked = locked;
		this.display = display;
		this.sort = sort;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public boolean isLocked() {
		// Any positive value counts as locked; zero or a negative value counts as unlocked.
		return locked > 0;
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked ? 1 : 0;
	}
	
	public boolean hasAdded() {
		return hasAdded;
	}
	
	public void setHasAdded(boolean hasAdded) {
		this.hasAdded = hasAdded;
	}
	
	public boolean needDisplayOnFirstGet() {
		// Any nonzero value, negative included, means the channel is shown.
		return display != 0;
	}
	
	public void setNeedDisplayOnFirstGeet(boolean need) {
		this.display = need ? 1 : 0;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
	
	@Override
	public boolean equals(Object o) {
		// Only id is compared, so two channels with different titles or sort values but the same
		// id are equal.
		if (o == null) {
			return false;
		} else if (o instanceof NewsfeedChannel) {
			NewsfeedChannel other = (NewsfeedChannel)o;
			return other.id == id;
		} else {
			return false;
		}
	}

	@Override
	protected int getCompareVal(BaseModel another) {
		// Locked channels come before unlocked ones, and locked channels are ordered by ascending
		// sort. For example, sort 2 against sort 5 gives -3. Two unlocked channels, or a
		// non-channel model, compare as 0.
		if (another instanceof NewsfeedChannel) {
			NewsfeedChannel other = (NewsfeedChannel)another;
			if (this.isLocked() && !other.isLocked()) {
				return -1;
			} else if (!this.isLocked() && other.isLocked()) {
				return 1;
			} else if (this.isLocked() && other.isLocked()) {
				return this.sort - other.sort;
			} else {
				return 0;
			}
		}
		else {
			return 0;
		}
	}

	public String toJsonString() {
		// The expose-only filter is what leaves display and hasAdded out of this JSON.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.toJson(this);
	}

	@Override
	public boolean isDraggable() {
		// Locked channels are pinned and cannot be dragged, so they stay at the front where
		// getCompareVal places them.
		return !isLocked();
	}
}
