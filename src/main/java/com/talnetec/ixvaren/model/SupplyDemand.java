/*
 * Represents one supply or demand posting parsed from JSON, with its kind and category held as
 * enums, plus creator details, publish time and comment count. Two postings are equal when their
 * ids match, getSummary exposes the content text, and getLogoUrl turns a stored relative path into
 * a full URL on the upload server.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;

public class SupplyDemand extends AppBaseModel {

	private static final long serialVersionUID = 1L;

	// 物品图片的url
	@SerializedName("orglogo")
	private String mLogoUrl;

	@SerializedName("id")
	private int mId;

	@SerializedName("title")
	private String mTitle;

	@SerializedName("content")
	private String mContent;

	// 用户发布的类型
	@SerializedName("type")
	private SupplyDemandType mType;

	// 供需分类
	@SerializedName("category")
	private SupplyDemandCategory mCategory;

	@SerializedName("comment")
	private int mCommentCount;

	@SerializedName("ctime")
	private long mPublishTime;

	@SerializedName("creator")
	private int mCreator;

	@SerializedName("creator_name")
	private String mCreatorName;

	@SerializedName("creator_face")
	private String mCreatorFace;

	public int getCommentCount() {
		return mCommentCount;
	}

	public void setCommentCount(int commentCount) {
		this.mCommentCount = commentCount;
	}

	public int getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getLogoUrl() {
		// A value that StringUtil.isUrl accepts is returned as is. Anything else is treated as a
		// path and prefixed, so "a/b.png" becomes SERVER_STORAGE_UPLOAD_URL + "a/b.png".
		if (StringUtil.isUrl(mLogoUrl)) {
			return mLogoUrl;
		} else {
			return AppConfig.SERVER_STORAGE_UPLOAD_URL + mLogoUrl;
		}
	}

	public void setLogoUrl(String logoUrl) {
		this.mLogoUrl = logoUrl;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getCreator() {
		return mCreator;
	}

	public void setCreator(int creator) {
		this.mCreator = creator;
	}

	public SupplyDemandType getType() {
		return mType;
	}

	public void setType(SupplyDemandType type) {
		this.mType = type;
	}

	public SupplyDemandCategory getCategory() {
		return mCategory;
	}

	public void setCategory(SupplyDemandCategory category) {
		this.mCategory = category;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	public long getPublishTime() {
		return mPublishTime;
	}

	public void setPublishTime(long publishTime) {
		// Stores the result of processTimeToPhpTime, not the raw argument.
		this.mPublishTime = DatetimeUtil.processTimeToPhpTime(publishTime);
	}

	public String getCreatorName() {
		return mCreatorName;
	}

	public void setCreatorName(String creatorName) {
		this.mCreatorName = creatorName;
	}

	public String getCreatorFace() {
		return mCreatorFace;
	}

	public void setCreatorFace(String creatorFace) {
		this.mCreatorFace = creatorFace;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SupplyDemand) {
			// Only mId is compared, so two postings with different content but equal ids count as
			// equal.
			return ((SupplyDemand) o).mId == this.mId;
		}

		return false;
	}

	@Override
	public String getSummary() {
		return mContent;
	}

	/**
	 * Gson's built-in enum handling reads and writes constant names such as SUPPLY, not mVal; the
	 * number can only be reached through getVal.
	 */
	public enum SupplyDemandType {

		SUPPLY(1), DEMAND(2);

		private int mVal;

		SupplyDemandType(int val) {
			mVal = val;
		}

		public int getVal() {
			return mVal;
		}
	}

	public enum SupplyDemandCategory {
		
		DEFAULT(0), PRODUCT(1), SERVICE(2), OTHER(3), BOOK(4), CLOTHES(5), DIGITAL(6);

		private int mVal;

		SupplyDemandCategory(int val) {
			mVal = val;
		}

		public int getVal() {
			return mVal;
		}

		/**
		 * Reverse of getVal for 1 to 6. Zero and every other value, negative or too large, map to
		 * DEFAULT, so 9 gives DEFAULT.
		 */
		public static SupplyDemandCategory getTypeByVal(int val) {
			switch (val) {
			case 1:
				return PRODUCT;
			case 2:
				return SERVICE;
			case 3:
				return OTHER;
			case 4:
				return BOOK;
			case 5:
				return CLOTHES;
			case 6:
				return DIGITAL;
			default:
				return DEFAULT;
			}
		}
	}
}
