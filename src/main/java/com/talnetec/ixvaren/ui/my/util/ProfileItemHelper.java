/*
 * Builds the grouped rows of the "me" page and keeps the new-message badges of its message rows in
 * step with polled counts. The constructor fills itemList once, choosing groups from the current
 * main tabs, a wallet config flag, boolean resources and cloud disk permission. fillItemsView then
 * inflates every row into a LinearLayout, and while doing so remembers the badge view of each of
 * the four message rows. updateNewMsgPromptView reads the latest counts from PollHelper, toggles
 * those badges and posts an event so the main "me" tab refreshes; badges change only after
 * fillItemsView has run. Row clicks go back to the ProfileItem stored in each view's tag.
 */
package com.talnetec.ixvaren.ui.my.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.NewMessageCount;
import com.talnetec.ixvaren.ui.main.UpdateOneMainTabViewEvent;
import com.talnetec.ixvaren.ui.main.model.MainTabItemTag;
import com.talnetec.ixvaren.ui.main.util.MainTabUtil;
import com.talnetec.ixvaren.ui.my.model.ProfileItem;
import com.talnetec.ixvaren.util.CloudDiskUtil;
import com.talnetec.ixvaren.util.poll.PollHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 用于生成首页“我”中具体item的视图对象。
 */
public class ProfileItemHelper {

    /**
     * 各个item的集合，含有多个分组，每个分组中有多个item
     */
    private List<List<ProfileItem>> itemList;

    /**
     * 上下文
     */
    private Context context;

    /**
     * item的点击监听器
     */
    private View.OnClickListener onProfileItemClickLis = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            // genItemView sets every row's tag to its ProfileItem, which is what makes this cast
            // hold.
            ProfileItem profileItem = (ProfileItem) v.getTag();
            profileItem.onClickItem(context);
        }

    };
    /**
     * These stay null until fillItemsView inflates the matching row, and the null checks in
     * updateNewMsgPromptView depend on that.
     */
    private ImageView ivComment;
    private ImageView ivAtMe;
    private ImageView ivLike;
    private ImageView ivNotification;

    /**
     * A single event instance tagged for the PROFILE tab is reused for every post.
     */
    private UpdateOneMainTabViewEvent updateMainTabEvent = new UpdateOneMainTabViewEvent(MainTabItemTag.PROFILE);


    /**
     * The item list is built immediately, so tab state, config and resource flags are read once,
     * at construction.
     */
    public ProfileItemHelper(Context context) {
        this.context = context;
        initItemList();
    }

    /**
     * 生成各个item视图，并填充到itemLayout中
     */
    public void fillItemsView(LinearLayout itemLayout) {
        LinearLayout.LayoutParams paramsNormal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramsFirst = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the first row of each group gets this top margin, which is what visually separates
        // one group from the next.
        paramsFirst.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.lable_margin_in_my_fragment), 0, 0);
        for (List<ProfileItem> list : itemList) {
            for (int i = 0; i < list.size(); i++) {
                View view = genItemView(list.get(i));
                // The last row of each group gets the selector background; in a one-row group,
                // such as drafts, the single row is both first and last, so it gets both the
                // margin and the background.
                if (i == list.size() - 1) {
                    view.setBackgroundResource(R.drawable.common_item_selector);
                }
                if (i == 0) {
                    itemLayout.addView(view, paramsFirst);
                } else {
                    itemLayout.addView(view, paramsNormal);
                }
            }
        }
        // Badges are refreshed right after the rows exist, so they show the current counts from
        // the start.
        updateNewMsgPromptView();
    }

    /**
     * 生成item视图
     *
     * @param item 条目项
     */
    private View genItemView(ProfileItem item) {
        // Inflated without a parent; the caller supplies the layout params when it adds the view.
        View v = View.inflate(context, R.layout.item_profile, null);
        ImageView imageView = (ImageView) v.findViewById(R.id.iv_item_icon);
        TextView textView = (TextView) v.findViewById(R.id.tv_item_name);
        ImageView ivNewMsgPrompt = (ImageView) v.findViewById(R.id.iv_item_new_msg_prompt);
        imageView.setImageResource(item.getIconRes());
        textView.setText(item.getNameRes());
        // The badge views are picked by the name resource. The notification item is created with
        // R.string.notification, which is the case used for its badge.
        switch (item.getNameRes()) {
            case R.string.notification:
                ivNotification = ivNewMsgPrompt;
                break;
            case R.string.comment:
                ivComment = ivNewMsgPrompt;
                break;
            case R.string.at_me:
                ivAtMe = ivNewMsgPrompt;
                break;
            case R.string.like:
                ivLike = ivNewMsgPrompt;
                break;
        }


        // The tag and the shared listener together route each click to this item's onClickItem.
        v.setTag(item);
        v.setOnClickListener(onProfileItemClickLis);
        return v;
    }


    /**
     * When nothing has been polled yet it returns early, leaving badges as they are and posting no
     * event.
     */
    public void updateNewMsgPromptView() {
        NewMessageCount count = PollHelper.getInstance().getNewMessageCount();
        if (count == null) {
            return;
        }

        int notificationCount = count.getCountByType(NewMessageCount.CountType.NOTIFICATION);

        if (ivNotification != null) {
            // The selected state marks the badge; it turns on for a count above zero and off
            // otherwise.
            ivNotification.setSelected(notificationCount > 0);
        }

        int commentCount = count.getCountByType(NewMessageCount.CountType.COMMENT);
        if (ivComment != null) {
            ivComment.setSelected(commentCount > 0);
        }

        int atMeCount = count.getCountByType(NewMessageCount.CountType.ATME);
        if (ivAtMe != null) {
            ivAtMe.setSelected(atMeCount > 0);
        }

        int likeCount = count.getCountByType(NewMessageCount.CountType.LIKE);
        if (ivLike != null) {
            ivLike.setSelected(likeCount > 0);
        }

        // 同时更新主界面“我”标签页的tag
        EventBus.getDefault().post(updateMainTabEvent);
    }

    /**
     * Sums the same four counts that drive the badges, for example 2 comments and 1 like give 3;
     * it returns 0 when no counts have been polled.
     */
    public int getNewMessageCount() {
        NewMessageCount count = PollHelper.getInstance().getNewMessageCount();
        if (count == null) {
            return 0;
        }
        int num = 0;
        num += count.getCountByType(NewMessageCount.CountType.NOTIFICATION);
        num += count.getCountByType(NewMessageCount.CountType.COMMENT);
        num += count.getCountByType(NewMessageCount.CountType.ATME);
        num += count.getCountByType(NewMessageCount.CountType.LIKE);
        return num;
    }

    /**
     * 初始化各个items集合
     */
    private void initItemList() {
        // Groups are rendered in the order they are added here.
        itemList = new ArrayList<>();

        // 第一组items
        List<ProfileItem> list1 = new ArrayList<>();
        list1.add(new ProfileItem(R.string.personal_profile, R.drawable.icon_personal_profile,
                R.integer.profile_item_tag_personal_profile));
        itemList.add(list1);
        // The contact row appears here only when the main tab bar has no CONTACT tab.
        if (!MainTabUtil.isContainsThisTab(context, MainTabItemTag.CONTACT)) {
            List<ProfileItem> contactList = new ArrayList<>();
            contactList.add(new ProfileItem(R.string.item_contact, R.drawable.item_contact,
                    R.integer.profile_item_tag_contact));
            itemList.add(contactList);
        }

        if (AppConfig.IS_SUPPORT_WALLET) {
            List<ProfileItem> walletContact = new ArrayList<>();
            walletContact.add(new ProfileItem(R.string.wallet, R.drawable.icon_user_info_wallet,
                    R.integer.profile_item_tag_wallet));
            itemList.add(walletContact);
        }

        // 第二组items
        List<ProfileItem> list2 = new ArrayList<>();
        list2.add(new ProfileItem(R.string.at_me, R.drawable.icon_user_info_atme,
                R.integer.profile_item_tag_atme));
        list2.add(new ProfileItem(R.string.comment, R.drawable.icon_user_info_comment,
                R.integer.profile_item_tag_comment));
        list2.add(new ProfileItem(R.string.like, R.drawable.icon_user_info_like,
                R.integer.profile_item_tag_like));
        list2.add(new ProfileItem(R.string.notification, R.drawable.icon_user_info_notification,
                R.integer.profile_item_tag_notification));
        itemList.add(list2);

        // 第三组items
        List<ProfileItem> list3 = new ArrayList<>();
        // The third group is built from three boolean resources and added only when at least one
        // of them is true.
        if (context.getResources().getBoolean(R.bool.need_show_service_in_profile)) {
            list3.add(new ProfileItem(R.string.my_service, R.drawable.icon_user_info_serving,
                    R.integer.profile_item_tag_serving));
        }
        if (context.getResources().getBoolean(R.bool.need_show_classroom_in_profile)) {
            list3.add(new ProfileItem(R.string.my_classroom, R.drawable.icon_user_info_classroom,
                    R.integer.profile_item_tag_classroom));
        }
        if (context.getResources().getBoolean(R.bool.need_show_group_in_profile)) {
            list3.add(new ProfileItem(R.string.my_group, R.drawable.icon_user_info_group,
                    R.integer.profile_item_tag_group));
        }
        if (list3.size() > 0) {
            itemList.add(list3);
        }

        // The cloud disk group depends on a permission check made once, when the list is built.
        if (CloudDiskUtil.checkCloudDiskPermision()) {
            List<ProfileItem> cloudDiskList = new ArrayList<>();
            cloudDiskList.add(new ProfileItem(R.string.cloud_disk, R.drawable.icon_user_info_cloud_disk,
                    R.integer.profile_item_tab_cloud_disk));
            itemList.add(cloudDiskList);
        }

        // 第四组items
        List<ProfileItem> draftlist = new ArrayList<>();
        // Drafts always form the final group.
        draftlist.add(new ProfileItem(R.string.drafts, R.drawable.icon_user_info_draft,
                R.integer.profile_item_tag_draft));
        itemList.add(draftlist);
    }

}
