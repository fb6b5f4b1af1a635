/*
 * Models a user profile that Gson fills from server JSON through the SerializedName keys, and that
 * can also be built from an id, a name and an avatar, from a code and a password, or from another
 * User. The JSON constructor parses with Gson and calls setDefaultOrganization to pick the default
 * organization from org_list. It then copies values through the getters, so the new object holds
 * the getters' adjusted values rather than the raw ones. mDefaultOrg is shared state, set either
 * by setDefaultOrganization or lazily by getDefaultOrganization, and getFace rewrites jid in
 * place. User type numbers drive the student, teacher and identity-parameter checks.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.model.MemberItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseModel  {

	private static final long serialVersionUID = 1L;
	
	@SerializedName("is_follow")
	protected String mIsFollowed;
	@SerializedName("is_black")
	private int isInBlacklist;
	/**
	 * Gson accepts either "id" or "uid" on input and writes "id" on output.
	 */
	@SerializedName(alternate = "uid", value = "id")
	private int mId;
	/**
	 * Likewise accepts "username" or "uname" and writes "username".
	 */
	@SerializedName(alternate = "uname", value = "username")
	private String mUserName;
	@SerializedName("sex")
	private int mSex;
	@SerializedName("city")
	protected String mCity;
	@SerializedName("truename")
	private String mTrueName;
	@SerializedName("face")
	private String mFace;
	@SerializedName("location")
	protected String mLocation;
	@SerializedName("follower")
	private int mFollowerCount;
	@SerializedName("following")
	private int mFollowingCount;
	@SerializedName("mood")
	protected String mMood;
	@SerializedName("py")
	private String mPinYin;
	@SerializedName("birthday")
	protected String mBirthday;
	@SerializedName("colab")
	protected int mColabCount;
	@SerializedName("fav")
	protected int mFavCount;
	@SerializedName("is_init")
	private int mInited;
	@SerializedName("miniNum")
	protected int mWeiboCount;
	@SerializedName("is_active")
	private int mIsAcitve;
	@SerializedName("province")
	protected String mProvince;
	@SerializedName("mobile")
	private String mPhoneNumber;
	@SerializedName("password")
	private String mPassword;
	@SerializedName("default_org")
	private int mDefaultOrgId;
	@SerializedName("org_list")
	private List<Organization> mOrganizations;
	/**
	 * Only a value of exactly 1 counts as admin in isAdmin, and setAdmin writes back only 1 or 0,
	 * so copying a User through setAdmin turns any other level into 0.
	 */
	@SerializedName("admin_level")
	private int level;
	@SerializedName("is_nospeak")
	private int mForbidden;
	/**
	 * Has no SerializedName, so Gson maps it by its field name; it is normally filled from
	 * mOrganizations by setDefaultOrganization or getDefaultOrganization.
	 */
	private Organization mDefaultOrg;
	@SerializedName("email")
	private String mEmail;
	@SerializedName("type")
	private String mIdentity;
	@SerializedName("user_type")
	private int mUserType;
	@SerializedName("college")
	private String mCollege;
	@SerializedName("major")
	private String mSpecialty;
	@SerializedName("grade")
	private String mGrade;
	@SerializedName("class")
	private String mClazz;
	@SerializedName("enter_time")
	private String mEnrollmentTime;

	@SerializedName("service_count")
	private int servingCount;
	@SerializedName("course_count")
	private int classroomCount;
	@SerializedName("group_count")
	private int groupCount;
	@SerializedName("course_space_count")
	private int weeCourseCount;

	@SerializedName("wallet_password")
	private String gesturePwd;
	private String payPwd;

	@SerializedName("code")
	private String mCode;

	@SerializedName("jid")
	private String jid;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Only the JSON constructor copies this; the copy constructor leaves it null.
	 */
	@SerializedName("access_token")
	private String token;

	@SerializedName("zdybh")
	private String instructorCode;

	@SerializedName("zdy")
	private String instructorName;

	@SerializedName("bzrbh")
	private String headTeacherCode;

	@SerializedName("bzr")
	private String headTeacherName;

	/**
	 * Set from the password only by the (code, pwd) constructor or by setMd5Pwd; setPassword does
	 * not refresh it.
	 */
	private String mMd5Pwd;

	public String getMd5Pwd() {
		return mMd5Pwd;
	}

	public void setMd5Pwd(String mMd5Pwd) {
		this.mMd5Pwd = mMd5Pwd;
	}

	public User(int id) {
		super();
		this.mId = id;
	}

	public int getUserType() {
		return mUserType;
	}

	public void setUserType(int mUserType) {
		this.mUserType = mUserType;
	}

	public boolean hasMoreSearchCategory() {
		return isStudent() || isTeacher();
	}

	public User() {
		super();
	}

	/**
	 * Copies through the getters, so mFace receives the resolved URL from getFace, a null mood
	 * becomes "", a "0" province becomes "", and identity is trimmed. The organization list is
	 * shared by reference, and getDefaultOrganization may set the source's mDefaultOrg as a side
	 * effect. Token, jid, follow state, blacklist flag and MD5 hash are not copied.
	 */
	public User(User user) {
		this.mId = user.getId();
		this.mUserName = user.getUserName();
		this.mCity = user.getCity();
		this.mDefaultOrgId = user.getDefaultOrgId();
		this.mEmail = user.getEmail();
		this.mFace = user.getFace();
		this.mFollowerCount = user.getFollowerCount();
		this.mFollowingCount = user.getFollowingCount();
		this.mInited = user.getInited();
		this.mIsAcitve = user.getIsAcitve();
		this.setAdmin(user.isAdmin());
		this.mLocation = user.getLocation();
		this.mOrganizations = user.getOrganizations();
		this.mPhoneNumber = user.getPhoneNumber();
		this.mPassword = user.getPassword();
		this.mPinYin = user.getPinYin();
		this.mWeiboCount = user.getWeiboCount();
		this.mProvince = user.getProvince();
		this.mSex = user.getSex();
		this.mTrueName = user.getTrueName();			
		this.mMood = user.getMood();
		this.mBirthday = user.getBirthday();
		this.mColabCount = user.getColabCount();
		this.mFavCount = user.getFavCount();
		this.mCode = user.getCode();
		this.mForbidden = user.getForbidden();
		this.mDefaultOrg = user.getDefaultOrganization();
		this.mIdentity = user.getIdentity();
		this.mUserType = user.getUserType();
		this.mCollege = user.getCollege();
		this.mSpecialty = user.getSpecialty();
		this.mGrade = user.getGrade();
		this.mClazz = user.getClazz();
		this.mEnrollmentTime = user.getEnrollmentTime();
		this.servingCount = user.getServingCount();
		this.classroomCount = user.getClassroomCount();
		this.groupCount = user.getGroupCount();
		this.weeCourseCount = user.getWeeCourseCount();
		this.gesturePwd = user.getGesturePwd();
		this.payPwd = user.getPayPwd();
		this.origin = user.getOrigin();
        this.instructorCode = user.getInstructorCode();
        this.instructorName = user.getInstructorName();
        this.headTeacherCode = user.getHeadTeacherCode();
        this.headTeacherName = user.getHeadTeacherName();
	}

	/**
	 * 仅包含用户id、用户名和头像的user对象 
	 * 
	 */
	public User(int uid, String uname, String face) {
		super();
		this.mId = uid;
		this.mUserName = uname;
		this.mFace = face;
	}

	public User(String code, String pwd) {
		super();
		this.mCode = code;
		this.mPassword = pwd;
		this.mMd5Pwd = StringUtil.toMD5String(pwd);
	}
	
	
	/**
	 * 从JSON解析
	 * 
	 * @param json
	 */
	public User(JSONObject json, boolean isNew) throws JSONException {
		// With isNew, Gson parses a temporary User, resolves its default organization, then copies
		// the fields in, including token and jid. setDefaultOrganization throws
		// NullPointerException when default_org is nonzero and org_list is absent.
		if (isNew) {
			User user = new GsonBuilder().serializeNulls().create().fromJson(json.toString(), User.class);
			// Must run before the copying below, because it may replace mDefaultOrgId with the
			// official id and sets mDefaultOrg, which the later copy of the default organization
			// reads.
			user.setDefaultOrganization();
			this.mId = user.getId();
			this.mUserName = user.getUserName();
			this.mCity = user.getCity();
			this.mDefaultOrgId = user.getDefaultOrgId();
			this.mEmail = user.getEmail();
			// getFace runs before jid is copied. When the face is null and a jid is present, the
			// temporary user's jid is already cut at its first "@", and that shortened jid is what
			// gets copied; mFace itself receives the full resolved URL.
			this.mFace = user.getFace();
			this.mFollowerCount = user.getFollowerCount();
			this.mFollowingCount = user.getFollowingCount();
			this.mInited = user.getInited();
			this.mIsAcitve = user.getIsAcitve();
			this.setAdmin(user.isAdmin());
			this.mLocation = user.getLocation();
			this.mOrganizations = user.getOrganizations();
			this.mPhoneNumber = user.getPhoneNumber();
			this.mPassword = user.getPassword();
			this.mPinYin = user.getPinYin();
			this.mWeiboCount = user.getWeiboCount();
			this.mProvince = user.getProvince();
			this.mSex = user.getSex();
			this.mTrueName = user.getTrueName();
			this.mMood = user.getMood();
			this.mBirthday = user.getBirthday();
			this.mFavCount = user.getFavCount();
			this.mColabCount = user.getColabCount();
			this.mIdentity = user.getIdentity();
			this.mUserType = user.getUserType();
			this.mForbidden = user.getForbidden();
			this.mCollege = user.getCollege();
			this.mSpecialty = user.getSpecialty();
			this.mGrade = user.getGrade();
			this.mClazz = user.getClazz();
			this.mEnrollmentTime = user.getEnrollmentTime();
			this.servingCount = user.getServingCount();
			this.classroomCount = user.getClassroomCount();
			this.groupCount = user.getGroupCount();
			this.weeCourseCount = user.getWeeCourseCount();
			this.token = user.getToken();
			// jid has no getter, so the field is read directly.
			this.jid = user.jid;
			this.mCode = user.getCode();
			this.mDefaultOrg = user.getDefaultOrganization();
			this.gesturePwd = user.getGesturePwd();
			this.payPwd = user.getPayPwd();
			this.origin = user.getOrigin();
	        this.instructorCode = user.getInstructorCode();
	        this.instructorName = user.getInstructorName();
	        this.headTeacherCode = user.getHeadTeacherCode();
	        this.headTeacherName = user.getHeadTeacherName();
		} else {
			// The short form reads only id, username and face, and throws JSONException if any of
			// them is absent; every other field keeps its default.
			this.mId = json.getInt("id");
			this.mUserName = json.getString("username");
			this.mFace = json.getString("face");
		}
	}

	protected String origin;

	/**
	 * getFace returns a bundled drawable for this id instead of a network avatar.
	 */
	public static final int MY_COMPUTER_UID = -10000;

	/**
	 * Users match by equal id or by equal non-null code, so two users left at the default id 0 are
	 * equal. A MemberItem matches when it is not a category and its employee has this id.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o instanceof User) {
			User u = (User) o;
			if (u.mId == mId) {
				return true;
			}

			if (u.mCode != null && u.mCode.equals(mCode)) {
				return true;
			}
		} else if (o instanceof MemberItem) {
			MemberItem mi = (MemberItem) o;
			if (mi.isCategory()) {
				return false;
			}
			if (mi.getEmployee().getId() == mId) {
				return true;
			}
		}

		return false;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getSex() {
		return mSex;
	}

	public void setSex(int sex) {
		this.mSex = sex;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String t) {
		this.origin = t;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public boolean isAdmin() {
		return level == 1;
	}

	public void setAdmin(boolean admin) {
		this.level = admin ? 1 : 0;
	}

	public int getFollowingCount() {
		return mFollowingCount;
	}

	public void setFollowingCount(int followingCount) {
		this.mFollowingCount = followingCount;
	}

	public int getFollowerCount() {
		return mFollowerCount;
	}

	public int getWeiboCount() {
		return mWeiboCount;
	}

	public void setWeiboCount(int weiboCount) {
		this.mWeiboCount = weiboCount;
	}

	public void setFollowerCount(int followerCount) {
		this.mFollowerCount = followerCount;
	}

	public int getIsAcitve() {
		return mIsAcitve;
	}

	public void setIsAcitve(int isAcitve) {
		this.mIsAcitve = isAcitve;
	}

	/**
	 * Resolution order: the special id gives the drawable. A face that StringUtil.isUrl accepts is
	 * returned as is, and any other face gets SERVER_STORAGE_UPLOAD_URL prepended, so "a/b.png"
	 * becomes SERVER_STORAGE_UPLOAD_URL + "a/b.png". With no face but a jid, the result is
	 * ORIGINAL_FACE_URL + jid + ".jpg". With neither, null is returned.
	 */
	public String getFace() {
		if (mId == MY_COMPUTER_UID) {
			return LoadImageUtil.PREFIX_DRAWABLE + R.drawable.computer_icon3;
		}

		if (mFace != null) {
			// 判断是否是网络图片
			if (StringUtil.isUrl(mFace)) {
				return mFace;
			} else {
				return AppConfig.SERVER_STORAGE_UPLOAD_URL + mFace;
			}
		} else {
			if (jid == null) {
				return mFace;
			} else {
				// Cuts jid at its first "@" and stores the result back in the field, so the next
				// call and anything reading jid later see only the part before it.
				int index = jid.indexOf("@");
				if (index >= 0) {
					jid = jid.substring(0, index);
				}

				return AppConfig.ORIGINAL_FACE_URL + jid + ".jpg";
			}
		}
	}

	public void setFace(String face) {
		this.mFace = face;
	}

	public String getMood() {
		// A null mood is reported as "".
		return mMood == null ? "" : mMood;
	}

	public void setMood(String mood) {
		this.mMood = mood;
	}

	public String getProvince() {
		// A province of "0" is reported as ""; null is returned as null.
		return "0".equals(mProvince) ? "" : mProvince;
	}

	public void setProvince(String province) {
		this.mProvince = province;
	}

	public String getCity() {
		return "0".equals(mProvince) ? "" : mCity;
	}

	public void setCity(String city) {
		this.mCity = city;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public void setBirthday(String birthday) {
		this.mBirthday = birthday;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String location) {
		this.mLocation = location;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public int getDefaultOrgId() {
		return mDefaultOrgId;
	}

	public void setDefaultOrgId(int defaultOrgId) {
		this.mDefaultOrgId = defaultOrgId;
	}

	public void setOrganizations(List<Organization> organizations) {
		this.mOrganizations = organizations;
	}

	public List<Organization> getOrganizations() {
		return mOrganizations;
	}

	public String getTrueName() {
		return mTrueName;
	}

	public void setTrueName(String trueName) {
		this.mTrueName = trueName;
	}

	public String getPinYin() {
		return mPinYin;
	}

	public void setPinYin(String pinYin) {
		this.mPinYin = pinYin;
	}

	public int getInited() {
		return mInited;
	}

	public void setInited(int inited) {
		this.mInited = inited;
	}

	public int getFavCount() {
		return mFavCount;
	}

	public void setFavCount(int favCount) {
		this.mFavCount = favCount;
	}

	public int getColabCount() {
		return mColabCount;
	}

	public void setColabCount(int colabCount) {
		this.mColabCount = colabCount;
	}

	public int getForbidden() {
		return mForbidden;
	}

	public void setForbidden(int forbidden) {
		this.mForbidden = forbidden;
	}

	/**
	 * Types 2, 3, 4 and 7 count as student.
	 */
	public boolean isStudent() {
		return mUserType == 2 || mUserType == 3 || mUserType == 4 || mUserType == 7;
	}

	public boolean isTeacher() {
		// Types 1 and 8 count as teacher.
		return mUserType == 1 || mUserType == 8;
	}

	public boolean isOther() {
		// Any other value, including the default 0, counts as other.
		return !isStudent() && !isTeacher();
	}

	public String getUserIdentityParam() {
		// Types 5 and 6 are identified by their numeric id as a string, so id 42 gives "42"; every
		// other type uses the code, which may be null.
		if (mUserType == 5 || mUserType == 6) {
			return "" + mId;
		} else {
			return mCode;
		}
	}

	/**
	 * 获得关注状态
	 * 
	 * @return
	 */
	public String getIsFollowed() {
		return mIsFollowed;
	}

	public void setIsFollowed(String isFollowed) {
		this.mIsFollowed = isFollowed;
	}

	public static final String EACH_FOLLOWED = "eachfollow";
	public static final String FOLLOWED = "havefollow";
	public static final String UNFOLLOWED = "unfollow";

	public String toJsonString() {
		// serializeNulls writes null fields as JSON null. Fields without SerializedName, such as
		// payPwd, origin and mMd5Pwd, are written under their Java field names.
		return new GsonBuilder().serializeNulls().create().toJson(this);
	}

	/**
	 * Resolves mDefaultOrg from mOrganizations. With default_org 0 it only switches the id to
	 * AppConfig.OFFICIAL_ORG_ID and leaves mDefaultOrg for getDefaultOrganization to find.
	 * Example: default_org 5 with org ids 3 and the official id finds no 5, so the id becomes the
	 * official one and mDefaultOrg becomes that organization. If the official one is absent too,
	 * mDefaultOrg stays null.
	 */
	public void setDefaultOrganization() {
		if (mDefaultOrgId == 0) {// 没有默认学校id时, 使用官方组织id
			mDefaultOrgId = AppConfig.OFFICIAL_ORG_ID;
		} else {
			for (Organization org : mOrganizations) {
				if (org.getId() == mDefaultOrgId) {// 按照服务器给出的默认的学校id来指定相应的学校为默认学校 
					mDefaultOrg = org;
					break;
				}
			}
			
			if (mDefaultOrg == null) {// 如果找不到默认的学校id,那么就选择官方组织为默认学校
				mDefaultOrgId = AppConfig.OFFICIAL_ORG_ID;
				for (Organization org : mOrganizations) {
					if (org.getId() == AppConfig.OFFICIAL_ORG_ID) {
						mDefaultOrg = org;
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns null whenever mOrganizations is null, even if mDefaultOrg was set. Otherwise a null
	 * mDefaultOrg is filled with the official organization and cached; the loop has no break, so
	 * if several entries carry the official id the last one wins.
	 */
	public Organization getDefaultOrganization() {
		if (mOrganizations == null) {
			return null;
		} else {
			if (mDefaultOrg == null) {
				for (Organization org : mOrganizations) {
					if (org.getId() == AppConfig.OFFICIAL_ORG_ID) {
						mDefaultOrg = org;
					}
				}
			}

			return mDefaultOrg;
		}
	}

	/**
	 * Returns the field without the lazy lookup, so it can be null where getDefaultOrganization
	 * would find the official organization.
	 */
	public Organization getDefaultOrg() {
		return mDefaultOrg;
	}

	public void setDefaultOrg(Organization defaultOrg) {
		this.mDefaultOrg = defaultOrg;
	}

	public String getIdentity() {
		// Trims surrounding whitespace; null stays null.
		return mIdentity != null ? mIdentity.trim() : mIdentity;
	}

	public void setIdentity(String identity) {
		this.mIdentity = identity;
	}

	public String getCollege() {
		return mCollege;
	}

	public void setCollege(String college) {
		this.mCollege = college;
	}

	public String getSpecialty() {
		return mSpecialty;
	}

	public void setSpecialty(String specialty) {
		this.mSpecialty = specialty;
	}

	public String getGrade() {
		return mGrade;
	}

	public void setGrade(String grade) {
		this.mGrade = grade;
	}

	public String getClazz() {
		return mClazz;
	}

	public void setClazz(String clazz) {
		this.mClazz = clazz;
	}

	public String getEnrollmentTime() {
		return mEnrollmentTime;
	}

	public int getServingCount() {
		return servingCount;
	}

	public void setServingCount(int servingCount) {
		this.servingCount = servingCount;
	}

	public int getClassroomCount() {
		return classroomCount;
	}

	public void setClassroomCount(int classroomCount) {
		this.classroomCount = classroomCount;
	}

	public int getGroupCount() {
		return groupCount;
	}

	public void setGroupCount(int groupCount) {
		this.groupCount = groupCount;
	}

	public int getWeeCourseCount() {
		return weeCourseCount;
	}

	public void setWeeCourseCount(int weeCourseCount) {
		this.weeCourseCount = weeCourseCount;
	}

	public void setEnrollmentTime(String enrollmentTime) {
		this.mEnrollmentTime = enrollmentTime;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		this.mCode = code;
	}

	public String getPayPwd() {
		return payPwd;
	}

	public void setPayPwd(String payPwd) {
		this.payPwd = payPwd;
	}

	public String getGesturePwd() {
		return gesturePwd;
	}

	public void setGesturePwd(String gesturePwd) {
		this.gesturePwd = gesturePwd;
	}

	public String getInstructorCode() {
		return instructorCode;
	}

	public void setInstructorCode(String instructorCode) {
		this.instructorCode = instructorCode;
	}

	public String getInstructorName() {
		return instructorName;
	}

	public void setInstructorName(String instructorName) {
		this.instructorName = instructorName;
	}

	public String getHeadTeacherCode() {
		return headTeacherCode;
	}

	public void setHeadTeacherCode(String headTeacherCode) {
		this.headTeacherCode = headTeacherCode;
	}

	public String getHeadTeacherName() {
		return headTeacherName;
	}

	public void setHeadTeacherName(String headTeacherName) {
		this.headTeacherName = headTeacherName;
	}

	public boolean isInBlacklist() {
		// Only the value 1 reads as blacklisted; setInBlacklist writes 1 or 0.
		return isInBlacklist == 1;
	}

	public void setInBlacklist(boolean blacklist) {
		isInBlacklist = blacklist ? 1 : 0;
	}
}
