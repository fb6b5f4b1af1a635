/*
 * Describes one entry of the profile menu: a name string resource, an icon resource, a tag, and a
 * clickable flag that starts as true. onClickItem compares the tag with integer resource ids to
 * choose which activity to start from the given context, and a tag that matches no case does
 * nothing. The wallet entry also checks the gesture lock state in AppLocalCache to decide between
 * the unlock screen and the wallet.
 */
package com.talnetec.ixvaren.ui.my.model;

import android.content.Context;
import android.content.Intent;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.MyCloudFileActivity;
import com.talnetec.ixvaren.ui.home.app.group.GroupListActivity;
import com.talnetec.ixvaren.ui.message.classroom.ClassroomListActivity;
import com.talnetec.ixvaren.ui.message.serving.ServingListActivity;
import com.talnetec.ixvaren.ui.my.ContactActivity;
import com.talnetec.ixvaren.ui.my.MyDetailInfoActivity;
import com.talnetec.ixvaren.ui.my.WeiboDraftActivity;
import com.talnetec.ixvaren.ui.my.notification.AtMeActivity;
import com.talnetec.ixvaren.ui.my.notification.CommentActivity;
import com.talnetec.ixvaren.ui.my.notification.LikeActivity;
import com.talnetec.ixvaren.ui.my.notification.NotificationActivity;
import com.talnetec.ixvaren.ui.my.wallet.UnlockActivity;
import com.talnetec.ixvaren.ui.my.wallet.WalletActivity;

public class ProfileItem {
	private int nameRes;
	private int iconRes;
	/**
	 * Holds an R.integer resource id, not the value that resource resolves to, because onClickItem
	 * switches on the ids themselves.
	 */
	private int tag;
	private boolean clickable;

	public ProfileItem(int nameRes, int iconRes, int tag) {
		this.nameRes = nameRes;
		this.iconRes = iconRes;
		this.tag = tag;
		this.clickable = true;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getNameRes() {
		return nameRes;
	}

	public void setNameRes(int nameRes) {
		this.nameRes = nameRes;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public void onClickItem(Context context) {

		// The case labels are generated resource ids, so the tag must be given as, for example,
		// R.integer.profile_item_tag_draft.
		switch (tag) {
		// 名片
		case R.integer.profile_item_tag_personal_profile:
			context.startActivity(new Intent(context,
					MyDetailInfoActivity.class));
			break;

		// 我的云盘
		case R.integer.profile_item_tab_cloud_disk:
			context.startActivity(new Intent(context,
					MyCloudFileActivity.class));
			break;

		// 通讯录
		case R.integer.profile_item_tag_contact:
			context.startActivity(new Intent(context, ContactActivity.class));
			break;

		// 草稿箱
		case R.integer.profile_item_tag_draft:
			context.startActivity(new Intent(context, WeiboDraftActivity.class));
			break;

		// 我的钱包
		case R.integer.profile_item_tag_wallet:
			Intent intent;
			// With gesture input off, the wallet opens directly. With it on, the unlock screen
			// opens when no start time is recorded (0) or when more than 5*60*1000 = 300000 ms
			// have passed. For example, a start of 1000000 and a current time of 1250000 give
			// 250000, which opens the wallet, while 1400000 gives 400000, which opens
			// UnlockActivity.
			if (!AppLocalCache.isGestureInput())
				intent = new Intent(context, WalletActivity.class);
			else {
				long gestureStartTime = AppLocalCache.getGesturePasswordTimeOut();
				long currentTime = System.currentTimeMillis();
				if ((gestureStartTime == 0)
						|| (currentTime - gestureStartTime) > 5 * 60 * 1000)
					intent = new Intent(context, UnlockActivity.class);
				else
					intent = new Intent(context, WalletActivity.class);
			}
			context.startActivity(intent);
			break;

		// 班组
		case R.integer.profile_item_tag_group: {
			Intent groupIntent = new Intent(context, GroupListActivity.class);
			// The group, classroom and serving lists each receive "key_boolean" set to false. The
			// braces keep each intent variable local to its case.
			groupIntent.putExtra("key_boolean",
					false);
			context.startActivity(groupIntent);
		}
			break;

		// 课堂
		case R.integer.profile_item_tag_classroom: {
			Intent classIntent = new Intent(context,
					ClassroomListActivity.class);
			classIntent.putExtra("key_boolean",
					false);
			context.startActivity(classIntent);
		}
			break;

		// 招聘悬赏
		case R.integer.profile_item_tag_serving: {
			Intent servingIntent = new Intent(context,
					ServingListActivity.class);
			servingIntent.putExtra("key_boolean",
					false);
			context.startActivity(servingIntent);
		}
			break;

		// 通知消息
		case R.integer.profile_item_tag_notification:
			context.startActivity(new Intent(context,
					NotificationActivity.class));
			break;

		// 提到我的
		case R.integer.profile_item_tag_atme:
			context.startActivity(new Intent(context, AtMeActivity.class));
			break;

		// 别人评论我的
		case R.integer.profile_item_tag_comment:
			context.startActivity(new Intent(context, CommentActivity.class));
			break;

		// 别人赞我的
		case R.integer.profile_item_tag_like:
			context.startActivity(new Intent(context, LikeActivity.class));
			break;
		}
	}
}
