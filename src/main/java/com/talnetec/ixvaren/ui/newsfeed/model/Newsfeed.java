/*
 * Gson-mapped article model. Server fields are read through getters, style picks the layout, and
 * headerlineList nests further Newsfeed items for the headline container. equals and hashCode both
 * use only id, so lists and sets treat two instances with the same id as the same item.
 * toJsonString writes only the @Expose fields back to JSON.
 */
package com.talnetec.ixvaren.ui.newsfeed.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.model.BaseModel;

import java.util.List;

/**
 * One newsfeed article of a channel. Style 1 is the headline container (its headlines in
 * headerlineList), 2 a cover, 3 a single thumbnail and 4 several thumbnails.
 */
public class Newsfeed extends BaseModel {
	private static final long serialVersionUID = 1L;

	@Expose
	private long id;
	@Expose
	private String title;
	@Expose
	private String summary;
	@Expose
	private String link;
	@Expose
	private int style;
	@Expose
	private List<String> pics;
	@Expose
	@SerializedName("view_count")
	private int viewCount;
	@Expose
	@SerializedName("comment_count")
	private int commentCount;
	@Expose
	@SerializedName("is_up")
	private int up;
	/**
	 * Filled locally for the style-1 container only.
	 */
	@Expose
	@SerializedName("headlines")
	private List<Newsfeed> headerlineList;

	public Newsfeed() {

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public List<String> getPics() {
		return pics;
	}

	public List<Newsfeed> getHeaderlineList() {
		return headerlineList;
	}

	public void setHeaderlineList(List<Newsfeed> headerlineList) {
		this.headerlineList = headerlineList;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getLink() {
		return link;
	}

	/**
	 * True only for a non-null link with at least one non-whitespace character; a link of just
	 * spaces gives false.
	 */
	public boolean hasLink() {
		return link != null && link.trim().length() > 0;
	}

	/**
	 * Whether the article is pinned to the top of its channel.
	 */
	public boolean IsUp() {
		// Any nonzero is_up value counts as pinned, not only 1.
		return up != 0;
	}

	public int getViewCount() {
		return viewCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	/**
	 * Equality depends only on id, so an updated copy replaces the listed item.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Newsfeed) {
			return ((Newsfeed) o).id == id;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, as Long.hashCode
		// does. This matches equals, which also compares only id; for example, id 1 hashes to 1.
		return (int) (id ^ (id >>> 32));
	}

	public String toJsonString() {
		// Only @Expose fields are written, so a field added without the annotation never reaches
		// the JSON. Names follow @SerializedName; for example, viewCount is written as view_count.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.toJson(this);
	}
}
