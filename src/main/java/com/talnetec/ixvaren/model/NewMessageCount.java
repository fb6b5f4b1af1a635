/*
 * Unread counters that Gson parses from a poll response and that are then kept current in memory.
 * getCountByType folds the raw counters into four display categories. Between polls, the zeroing
 * update* methods, the bounded reduce* methods and the increase* methods each change a single
 * counter locally. Per-organisation weibo counts live in a list of OrgWeiboCount entries, searched
 * by orgId.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 新消息统计(UserApi/countNew,轮询得到):通知、评论、@我、赞、各组织的新微博数及通知中心信息。
 * update*方法表示对应的消息已被查看,将其数量清零。
 */
public class NewMessageCount extends BaseModel {

	private static final long serialVersionUID = 1L;

	/**
	 * 个人中心按类别显示的新消息
	 */
	public enum CountType {
		NOTIFICATION, COMMENT, ATME, LIKE
	}

	/**
	 * 某组织的新微博数;orgId与本地最大微博id用于请求
	 */
	public static class OrgWeiboCount extends BaseModel {

		private static final long serialVersionUID = 1L;

		@Expose
		@SerializedName("org_id")
		private int orgId;
		@Expose
		@SerializedName("max_weibo_id")
		private int maxWeiboId;
		@SerializedName("count")
		private int count;

		/**
		 * Built locally from an orgId and the highest weibo id held. count starts at 0 and is
		 * filled only by parsing.
		 */
		public OrgWeiboCount(int orgId, int maxWeiboId) {
			this.orgId = orgId;
			this.maxWeiboId = maxWeiboId;
		}
	}

	@SerializedName("common_group_msg_count")
	private int commonGroupMsgCount;
	@SerializedName("follow_msg_count")
	private int followMsgCount;
	@SerializedName("app_message_count")
	private int appMessageCount;
	@SerializedName("group_apply_msg_count")
	private int groupApplyMsgCount;
	@SerializedName("group_invite_msg_count")
	private int groupInviteMsgCount;
	@SerializedName("freshman_count")
	private int freshmanCount;
	@SerializedName("weibo_comment_count")
	private int weiboCommentCount;
	@SerializedName("app_comment_count")
	private int appCommentCount;
	@SerializedName("atme_count")
	private int atMeCount;
	@SerializedName("like_count")
	private int likeCount;
	@SerializedName("all_weibo_count")
	private int allWeiboCount;
	@SerializedName("org_weibo_count")
	private List<OrgWeiboCount> orgWeiboCountList = new ArrayList<OrgWeiboCount>();
	@SerializedName("last_weibo_avatar")
	private String lastWeiboAvatar;
	@SerializedName("notice_center_title")
	private String noticeCenterTitle;
	@SerializedName("notice_center_logo")
	private String noticeCenterLogo;

	public int getCountByType(CountType type) {
		switch (type) {
		case NOTIFICATION:
			// Six counters feed this category. For example, 2 group, 0 follow, 1 app, 0 apply, 0
			// invite and 3 freshman messages give 6.
			return commonGroupMsgCount + followMsgCount + appMessageCount + groupApplyMsgCount
					+ groupInviteMsgCount + freshmanCount;
		case COMMENT:
			return weiboCommentCount + appCommentCount;
		case ATME:
			return atMeCount;
		case LIKE:
			return likeCount;
		// Unreachable for the four current constants. A new constant added without a case here
		// counts as 0.
		default:
			return 0;
		}
	}

	public int getAllWeiboCount() {
		return allWeiboCount;
	}

	public int getWeiboCountByOrgId(int orgId) {
		// The list is null when the response carries an explicit null for it. In that case, as
		// when no entry matches, the count is 0.
		if (orgWeiboCountList != null) {
			for (OrgWeiboCount owc : orgWeiboCountList) {
				// Returns the first matching entry, so a duplicated orgId reports only its first
				// count.
				if (owc.orgId == orgId)
					return owc.count;
			}
		}
		return 0;
	}

	public void updateWeiboCountByOrgId(int orgId) {
		if (orgWeiboCountList != null) {
			// Unlike the lookup above, this loop does not stop at a match, so every entry with
			// this orgId is zeroed. allWeiboCount is left unchanged.
			for (OrgWeiboCount owc : orgWeiboCountList) {
				if (owc.orgId == orgId)
					owc.count = 0;
			}
		}
	}

	public String getLastWeiboAvatar() {
		return lastWeiboAvatar;
	}

	public String getNoticeCenterTitle() {
		return noticeCenterTitle;
	}

	public String getNoticeCenterLogo() {
		return noticeCenterLogo;
	}

	public void updateCommonGroupMsgCount() {
		commonGroupMsgCount = 0;
	}

	public void updateFollowMsgCount() {
		followMsgCount = 0;
	}

	public void updateAppMessageCount() {
		appMessageCount = 0;
	}

	public void updateLikeCount() {
		likeCount = 0;
	}

	public void updateWeiboCommentCount() {
		weiboCommentCount = 0;
	}

	public void updateAppCommentCount() {
		appCommentCount = 0;
	}

	public void increaseFreshmanCount() {
		freshmanCount++;
	}

	/**
	 * Floors at 0, so extra calls cannot make the count negative. The increase methods have no
	 * upper bound.
	 */
	public void reduceFreshmanCount() {
		if (freshmanCount > 0)
			freshmanCount--;
	}

	public void increaseGroupApplyMsgCount() {
		groupApplyMsgCount++;
	}

	public void reduceGroupApplyMsgCount() {
		if (groupApplyMsgCount > 0)
			groupApplyMsgCount--;
	}

	/**
	 * There is no matching increase method, so within this object this counter can only fall.
	 */
	public void reduceGroupInviteMsgCount() {
		if (groupInviteMsgCount > 0)
			groupInviteMsgCount--;
	}
}
