/*
 * Base for conversations in the message list. It holds the modify time and unread count, orders
 * groups by getModifyTime, and leaves the cache reset to each subclass.
 */
package com.talnetec.ixvaren.model;

/**
 * 消息列表中的一个会话(私信组、订阅号、会议、课堂、一步关联、通知中心...)的父类,
 * 按修改时间倒序排列。
 */
public abstract class MessageGroup extends BaseModel implements IMessageGroup {

	private static final long serialVersionUID = 1L;

	/**
	 * 会话草稿的分类,作为草稿缓存key的前缀
	 */
	public enum MessageGroupDraftCategory {
		/**
		 * The ints are fixed cache-key prefixes. Renumbering one would stop drafts saved under the
		 * old number from being found.
		 */
		PL_GROUP(1), SERVING(2), METTING(3), CLASSROOM(4), ONE_STEP_RELATION(5);

		private final int value;

		MessageGroupDraftCategory(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	protected long modifyTime; // 修改时间,用于排序
	protected int unreadCount; // 未读消息数

	/**
	 * Newer sorts first: with mine at 200 and target at 100 it returns -1. It calls getModifyTime
	 * rather than reading the field, so overrides such as NoticeCenter's count. Any object that is
	 * not a MessageGroup compares as equal.
	 */
	@Override
	protected int getCompareVal(BaseModel targetModel) {
		if (targetModel instanceof MessageGroup) {
			final long mine = getModifyTime();
			final long target = ((MessageGroup) targetModel).getModifyTime();
			if (mine > target) {
				return -1;
			} else if (mine < target) {
				return 1;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	@Override
	public long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}

	@Override
	public int getNewMessageCount() {
		return unreadCount;
	}

	public void setNewMessageCount(int count) {
		this.unreadCount = count;
	}

	@Override
	public void resetNewMessageCount() {
		this.unreadCount = 0;
	}

	/**
	 * 未读数的角标文字,超过99显示"99+"
	 */
	public String getNewMsgCountString() {
		// A count of 99 gives "99"; a count of 100 gives "99+".
		int count = getNewMessageCount();
		return count > 99 ? "99+" : String.valueOf(count);
	}

	@Override
	public abstract void resetNewMessageCache();
}
