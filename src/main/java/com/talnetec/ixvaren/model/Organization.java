/*
 * Models an organization that Gson reads from server JSON keys into m-prefixed fields, plus
 * local-only fields such as an icon resource id and a selection flag. Identity is the numeric id
 * alone: equals and hashCode both use it, so two instances with the same id match in sets and maps
 * whatever their other fields hold. The logo path is stored as received and made absolute when
 * read, by prefixing the upload URL unless it is already a URL. The constants name join states and
 * the group type code that isWeeCourse checks.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;

import java.util.List;

/**
 * 支队（组织部门）。
 * 
 */
public class Organization extends BaseModel {

	/**
	 * The group type code that isWeeCourse compares against.
	 */
	public static final String GROUP_TYPE_WEE_COURSE="2";
	public static final int USER_AND_ORG_STATE_UNJOINED = 0;
	public static final int USER_AND_ORG_STATE_JOINED = 1;
	public static final int USER_AND_ORG_STATE_APPROVING = 2;
	
	@Expose
	@SerializedName("id")
	private int mId;

	@SerializedName("short_name")
	private String mShortName;

	@SerializedName("logo")
	private String mLogUrl;

	@SerializedName("headership")
	private String mHeadership;

	@SerializedName("spokesman_level")
	private int mSpokesmanLevel;

	@SerializedName("is_attestation")
	private int mIsAttestation;
	
	@Expose
	@SerializedName("name")
	private String mName;

	@SerializedName("fax")
	private String mFax;

	@SerializedName("remark")
	private String mRemark;

	@SerializedName("email")
	private String mEmail;

	@SerializedName("qq")
	private String mQQ;

	@SerializedName("website")
	private String mWebsite;

	@SerializedName("location")
	private String mLocation;

	@SerializedName("type")
	private String mType;

	@SerializedName("contact_tel")
	private String mContactTel;

	@SerializedName("owner")
	private int mCreatorId;

	@SerializedName("creator")
	private String mCreatorName;
	@SerializedName("is_auto")
	private int mCreateByUser;
	
	@SerializedName("state")
	private int mState;
	@SerializedName("member_count")
	private int memberCount;

	/**
	 * A local icon resource id, set by the three-argument constructor or setIconID.
	 */
	private int mIconID;

	//管理员id
	@SerializedName("admin")
	private List<Integer> adminIdList;

	//是否被选中的标记，默认未选中
	private boolean isSelected;

	//群组类型
	@SerializedName("company_type")
	private String groupType;

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public int getIsAttestation() {
		return mIsAttestation;
	}

	public Organization() {
	}

	/**
	 * Both short constructors fill mShortName, not mName, so getName returns null for these
	 * instances.
	 */
	public Organization(int id, String name) {
		this.mId = id;
		this.mShortName = name;
	}
	public Organization(int id,int logo, String name) {
		this.mId = id;
		this.mShortName = name;
		this.mIconID = logo;
	}
	public int getIconID() {
		return mIconID;
	}

	public void setIconID(int mIconID) {
		this.mIconID = mIconID;
	}

	public String getRemark() {
		return mRemark;
	}

	public void setRemark(String remark) {
		this.mRemark = remark;
	}

	public void setIsAttestation(int isAttestation) {
		this.mIsAttestation = isAttestation;
	}

	public String getHeadership() {
		return mHeadership;
	}

	public void setHeadership(String headership) {
		this.mHeadership = headership;
	}

	public int getSpokesmanLevel() {
		return mSpokesmanLevel;
	}

	public void setSpokesmanLevel(int spokesmanLevel) {
		this.mSpokesmanLevel = spokesmanLevel;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getCreateByUser() {
		return mCreateByUser;
	}

	public void setCreateByUser(int createByUser) {
		this.mCreateByUser = createByUser;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getShortName() {
		return mShortName;
	}

	public void setShortName(String shortName) {
		this.mShortName = shortName;
	}

	// 获取绝对路径
	public String getLogUrl() {
		// A relative path such as "a/b.png" becomes SERVER_STORAGE_UPLOAD_URL followed by
		// "a/b.png"; a full URL is returned unchanged.
		if (StringUtil.isUrl(mLogUrl))
			return mLogUrl;
		else
			return AppConfig.SERVER_STORAGE_UPLOAD_URL + mLogUrl;
	}
	// 获取相对路径
	public String getLogoRelativeUrl() {
		// Returns the stored value as received, without the upload prefix.
		return mLogUrl;
	}
	public void setLogUrl(String logoUrl) {
		this.mLogUrl = logoUrl;
	}

	public String getFax() {
		return mFax;
	}

	public void setFax(String fax) {
		this.mFax = fax;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getQQ() {
		return mQQ;
	}

	public void setQQ(String qq) {
		this.mQQ = qq;
	}

	public String getWebsite() {
		return mWebsite;
	}

	public void setWebsite(String website) {
		this.mWebsite = website;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String location) {
		this.mLocation = location;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getContactTel() {
		return mContactTel;
	}

	public void setContactTel(String contactTel) {
		this.mContactTel = contactTel;
	}

	public int getCreatorId() {
		return mCreatorId;
	}

	public void setCreatorId(int creatorId) {
		this.mCreatorId = creatorId;
	}

	public String getCreatorName() {
		return mCreatorName;
	}

	public void setCreatorName(String creatorName) {
		this.mCreatorName = creatorName;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		this.mState = state;
	}


	public List<Integer> getAdminIdList() {
		return adminIdList;
	}

	public void setAdminIdList(List<Integer> adminIdList) {
		this.adminIdList = adminIdList;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so a null argument returns false; no other field is
		// compared.
		if (o instanceof Organization && ((Organization) o).getId() == this.mId) {
			return true;
		}
		return false;

	}

	@Override
	public int hashCode() {
		// Returns the id itself, which keeps hashCode consistent with equals.
		return mId;
	}

	public boolean isWeeCourse() {
		// An empty or missing group type means false; otherwise only the exact code "2" counts.
		if (!StringUtil.isEmpty(groupType)) {
			return groupType.equals(GROUP_TYPE_WEE_COURSE);
		}
		return false;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}
}
