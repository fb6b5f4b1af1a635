/*
 * Shows the members and settings of one private-letter conversation, taken from the intent extras
 * "pl_group" and "organization". From here the user can toggle notifications, rename the chat,
 * clear its history, leave it, and add or kick members. onCreate decides which rows are visible
 * from the sign of the group id and the conversation type, and it computes allowKickMember. The
 * grid adapter and the item click listener share one position layout: members first, then an add
 * slot, a remove slot and padding cells. Server and database work runs in BizDataAsyncTask
 * subclasses whose success handlers post EventBus events, and the subscriber at the end refreshes
 * the title and member list when the same conversation changes elsewhere.
 */
package com.talnetec.ixvaren.ui.message.pl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.SwitchButton;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetterStruct;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.ClearPlMsgEvent;
import com.talnetec.ixvaren.ui.message.event.CloseAboutPersonalLetterActivityEvent;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdatePlMsgGroupAndPlMsgEvent;
import com.talnetec.ixvaren.ui.message.event.OnTurnOnOrTurnOffOneMessageGroupNotificationToggleEvent;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 私信群聊/单聊成员列表
 */
public class PlMessageMembersActivity extends BaseHeaderActivity {

    /**
     * 当前的私信会话
     */
    private PLMessage plGroup;

    /**
     * 会话成员列表
     */
    private ArrayList<User> members;

    /**
     * 是否允许踢人
     */
    private boolean allowKickMember = false;

    /**
     * 当前的聊天所属的机构
     */
    private Organization organization;

    /**
     * 聊天窗的成员列表
     */
    private GridView gvMembers;

    /**
     * Reads the members list, isDeleteMode and allowKickMember directly, so any change to those
     * must be followed by notifyDataSetChanged.
     */
    private MsgMemberAdapter adapter;

    /**
     * 是否处于删除模式
     */
    private boolean isDeleteMode;

    /**
     * 群聊成员数目
     */
    private TextView tvGroupMemberNumber;

    private PLMsgDao plMsgDao = PLMsgDao.getInstance();


    private PLMsgGroupDao plMsgGroupDao = PLMsgGroupDao.getInstance();

    /**
     * Holds the most recent kick task; a new one replaces it on each kick.
     */
    BizDataAsyncTask<PersonalLetterStruct> kickTask = null;


    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pl_msg_members);
        setHeaderCenterTextRes(R.string.chatroom_info);

        Intent intent = getIntent();
        // plGroup is dereferenced right below, so starting this activity without a "pl_group"
        // extra fails with a NullPointerException.
        organization = (Organization) intent
                .getSerializableExtra("organization");
        plGroup = (PLMessage) intent
                .getSerializableExtra("pl_group");

        LinearLayout llOperation = (LinearLayout) findViewById(R.id.ll_operation);
        LinearLayout llChatroomName = (LinearLayout) findViewById(R.id.ll_chatroom_name);
        SwitchButton switchNewPlNotice = (SwitchButton) findViewById(R.id.switch_new_pl_notice);
        // The switch reflects a per-group flag in AppLocalCache keyed by groupId; each toggle
        // saves the flag and posts an event so other screens can refresh their notification state.
        switchNewPlNotice.setChecked(
                AppLocalCache.getPlMessageIfNotify(plGroup.getGroupId()));
        switchNewPlNotice.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppLocalCache.savePlMessageIfNotify(plGroup.getGroupId(), isChecked);
                        EventBus.getDefault().post(new OnTurnOnOrTurnOffOneMessageGroupNotificationToggleEvent());
                    }
                });


        Button btnDelAndExit = (Button) findViewById(R.id.btn_del_and_exit);

        // Only group chats get click listeners for renaming and leaving; a dual chat hides the
        // name row, the exit button and its divider, and a self conversation hides the whole
        // operation block. Clearing the log stays available in every case.
        if (plGroup.getGroupId() < 0) {
            //是那种self-->self的消息
            llOperation.setVisibility(View.GONE);
        } else if (plGroup.getType() == PLMessage.MESSAGE_TYPE_DUAL) {
            //是私信
            llChatroomName.setVisibility(View.GONE);
            btnDelAndExit.setVisibility(View.GONE);
            findViewById(R.id.v_divider_2).setVisibility(View.GONE);
        } else {
            //群聊，可以修改名称和退出
            llChatroomName.setOnClickListener(this);
            btnDelAndExit.setOnClickListener(this);
        }
        findViewById(R.id.tv_clean_chat_log).setOnClickListener(this);


        tvTitle = (TextView) findViewById(R.id.tv_chatroom_name);
        gvMembers = (GridView) findViewById(R.id.gv_members);

        String title = plGroup.getTitle();
        // Both a null title and the literal text "null" fall back to the unnaming placeholder.
        if (title != null && !title.equals("null")) {
            tvTitle.setText(title);
        } else {
            tvTitle.setText(R.string.unnaming);
        }

        // Kicking is allowed only when the group id is non-negative, the current user created the
        // conversation and the type is not DUAL.
        if (plGroup.getGroupId() < 0) {
            allowKickMember = false;
        } else {

            if (plGroup.getCreatorUid() == App.getCurrentUser().getId()) {
                //允许踢出成员
                if (plGroup.getType() != PLMessage.MESSAGE_TYPE_DUAL)
                    allowKickMember = true;
                else
                    allowKickMember = false;
            } else {
                allowKickMember = false;
            }
        }

        // The kick task removes from this list and the event subscriber clears and refills it in
        // place, so the adapter keeps reading the same reference.
        members = plGroup.getMemberList();

        adapter = new MsgMemberAdapter();
        gvMembers.setAdapter(adapter);

        gvMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions follow getCount: with 3 members, 0 to 2 are members, 3 is the add
                // slot, 4 is the remove slot and anything higher is padding.
                int memberSize = members.size();

                // Outside delete mode the add slot opens CreateMessageActivity in
                // CHOOSE_MEMBERS_FOR_ADD mode; in delete mode the same tap only leaves delete
                // mode.
                if (position == memberSize) {
                    if (!isDeleteMode) {
                        //点击添加群聊成员
                        Intent i = new Intent(PlMessageMembersActivity.this, CreateMessageActivity.class);
                        i.putExtra("organization", organization);
                        i.putExtra("pl_group", plGroup);
                        i.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_ADD);
                        startActivity(i);
                    } else {
                        isDeleteMode = false;
                        adapter.notifyDataSetChanged();
                    }
                } else if (position == ++memberSize) {
                    //点击删除群聊成员
                    Intent i = new Intent(PlMessageMembersActivity.this, PersonalLetterDeleteMembersActivity.class);
                    i.putExtra("pl_group", plGroup);
                    startActivity(i);
                } else if (position > memberSize) {
                    if (isDeleteMode) {
                        isDeleteMode = false;
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (isDeleteMode) {
                        kickMember(members.get(position));
                    } else {
                        CommonOperation.showUserInfo(members.get(position).getId(),
                                PlMessageMembersActivity.this);
                    }
                }
            }
        });

        // 群聊人员数目
        tvGroupMemberNumber = (TextView) findViewById(R.id.tv_group_member_number);
        // The same count text is rewritten by the event subscriber when members change.
        tvGroupMemberNumber.setText(getString(R.string.chatroom_all_member_number, members.size()));

        // INVISIBLE rather than GONE keeps the grid's space in the layout for end-to-end chats.
        if (plGroup.getType() == PLMessage.MESSAGE_TYPE_END_TO_END) {
            gvMembers.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The rename and exit listeners are only registered for group chats, so those two cases
        // are reached only there.
        switch (v.getId()) {
            case R.id.tv_clean_chat_log:
                clearPls();
                break;
            case R.id.btn_del_and_exit:
                exit();
                break;
            case R.id.ll_chatroom_name:
                modifyTitle();
                break;
            default:
                break;
        }
    }

    /**
     * 把成员从群聊踢出
     *
     * @param user
     */
    private void kickMember(final User user) {
        // Kicking yourself shows the can_not_kick_yourself message and sends no request.
        if (user.getId() == App.getCurrentUser().getId()) {
            App.Logger.t(this, R.string.can_not_kick_yourself);
            return;
        }

        kickTask = new BizDataAsyncTask<PersonalLetterStruct>(getSimpleLoadingView()) {

            @Override
            protected PersonalLetterStruct doExecute() throws ZYException, BizFailure {
                // The server returns the updated conversation and a notice letter. plGroup is
                // replaced by the returned conversation, and the letter becomes its last message;
                // both are then stored locally.
                PersonalLetterStruct struct = PersonalLetterBiz.kickMemberForPush(plGroup.getGroupId(), user.getId());
                plGroup = struct.getPLMessage();

                // Removal relies on User equality through indexOf; if no match is found (-1), the
                // list is left unchanged.
                int index = members.indexOf(user);
                if (index != -1)
                    members.remove(index);

                plGroup.setLastMessage(struct.getPersonalLetter());
                plMsgDao.insertOrUpdatePersonlLetter(struct.getPersonalLetter());
                plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plGroup);

                return struct;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                super.onPostExecute(isSuccess);
            }

            @Override
            protected void onExecuteSucceeded(PersonalLetterStruct welcomePlStruct) {
                // The grid is refreshed because members was already modified in doExecute. The
                // posted event carries no extra action, so if this activity receives it, the
                // subscriber updates only plGroup and the title, not the member list.
                adapter.notifyDataSetChanged();
                // 激活缓存数据更新事件
                EventBus.getDefault().post(
                        new InsertOrUpdatePlMsgGroupAndPlMsgEvent(welcomePlStruct.getPLMessage(), welcomePlStruct.getPersonalLetter()));
            }
        };

        kickTask.execute();
    }


    private void modifyTitle() {
        Intent i = new Intent(this, PlMessageTitleModifyActivity.class);
        i.putExtra("pl_group", plGroup);
        startActivity(i);
    }

    /**
     * Holds the most recent clear-history task.
     */
    BizDataAsyncTask<Void> clearTask;

    /**
     * Asks for confirmation first; only onOk starts the clearing.
     */
    private void clearPls() {
        new PromptOkCancel(this) {
            @Override
            protected void onOk() {
                doClearPls();
            }
        }.show(R.string.prompt, R.string.confirm_clear_pls_in_plgroup);
    }

    private void doClearPls() {
        clearTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // Clearing is purely local, with no server call. It deletes the stored letters,
                // resets the unread count to 0, blanks the last message text and stamps modifyTime
                // in seconds (1700000000123 ms becomes 1700000000) before saving the group.
                plMsgDao.deletePersonalLetters(plGroup.getGroupId());
                plGroup.setNewMessageCount(0);
                plGroup.getLastMessage().setContent("");
                plGroup.setModifyTime(System.currentTimeMillis() / 1000);
                plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plGroup);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                // Other screens receive the cleared conversation through ClearPlMsgEvent.
                EventBus.getDefault().post(new ClearPlMsgEvent(plGroup));
            }
        };

        clearTask.execute();
    }


    /**
     * Holds the most recent exit task.
     */
    BizDataAsyncTask<Void> exitTask;

    private void exit() {
        new PromptOkCancel(this) {
            @Override
            protected void onOk() {
                doExit();
            }
        }.show(R.string.prompt, R.string.confirm_exit_plgroup);
    }

    /**
     * The server exit runs first; if it throws, the local letters and group are not deleted, and
     * the activity stays open.
     */
    private void doExit() {
        exitTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                int groupId = plGroup.getGroupId();
                PersonalLetterBiz.exitPLGroupForPush(groupId);
                plMsgDao.deletePersonalLetters(groupId);
                plMsgGroupDao.deletePlGroup(groupId);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                // The EXIT_PL_GROUP action tells subscribers to drop this conversation; this
                // screen then finishes because the group no longer exists locally.
                EventBus.getDefault().post(
                        new InsertOrUpdatePlMsgGroupAndPlMsgEvent(plGroup).setExtraAction(ExtraAction.EXIT_PL_GROUP));
                PlMessageMembersActivity.this.finish();
            }
        };

        exitTask.execute();
    }


    /**
     * Builds each grid cell in code and decides, from its position relative to members.size(),
     * whether the cell is a member, the add slot, the remove slot or padding.
     */
    private class MsgMemberAdapter extends BaseAdapter {

        /**
         * The cell width is the screen width minus 64dp, divided by 4. For example, a 1080px
         * screen at density 3 gives (1080 - 192) / 4 = 222px.
         */
        private int imageWidth = (App.getScreenWidth()
                - DensityUtil.dip2px(PlMessageMembersActivity.this, 64)) / 4;

        @Override
        public int getCount() {
            // The count is members + 1 (add slot), or members + 2 when kicking is allowed. A DUAL
            // chat loses one slot when multi-person conversations can't be created, so 2 members
            // in such a chat give 2 + 1 - 1 = 2 cells, members only.
            int count = members.size();
            if (allowKickMember) {
                count += 2;
            } else {
                count++;
            }

            if (plGroup.getType() == PLMessage.MESSAGE_TYPE_DUAL &&
                    !CommonOperation.canCreateMultimpleConversation()) {
                --count;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Valid only for member positions; the add and remove slots lie past the end of the
            // list, and ArrayList.get would throw for them.
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MsgMemberViewHolder holder;
            // The inflated layout's root is cast to LinearLayout, and a square imageWidth
            // container with 7dp margins is inserted at index 0. That container holds the avatar
            // with the delete badge on top. The holder is kept in the tag for recycled views.
            if (convertView == null) {
                holder = new MsgMemberViewHolder();
                convertView = View.inflate(PlMessageMembersActivity.this,
                        R.layout.item_msg_member_window, null);

                RelativeLayout rlImgContainer = new RelativeLayout(
                        PlMessageMembersActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        imageWidth, imageWidth);
                int margin = DensityUtil.dip2px(PlMessageMembersActivity.this, 7);
                lp.setMargins(margin, margin, margin, margin);
                rlImgContainer.setLayoutParams(lp);

                holder.ivAvatar = new ImageView(PlMessageMembersActivity.this);
                holder.ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.ivAvatar.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                rlImgContainer.addView(holder.ivAvatar);

                holder.ivDel = new ImageView(PlMessageMembersActivity.this);
                holder.ivDel.setImageResource(R.drawable.delete_pic_click);

                rlImgContainer.addView(holder.ivDel);

                ((LinearLayout) convertView).addView(rlImgContainer, 0);

                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);

                convertView.setTag(holder);
            } else {
                holder = (MsgMemberViewHolder) convertView.getTag();
            }

            // The badge is set first because recycled views keep the previous state; the slot
            // branches below hide it again for non-member cells.
            if (isDeleteMode) {
                holder.ivDel.setVisibility(View.VISIBLE);
            } else {
                holder.ivDel.setVisibility(View.GONE);
            }

            int memberSize = members.size();
            // In delete mode the add slot shows join_room_btn; otherwise it shows avatar_add_btn.
            // Both are loaded through LoadImageUtil by prefixing the drawable id with
            // PREFIX_DRAWABLE.
            if (position == memberSize) {
                holder.tvName.setText("");
                holder.ivDel.setVisibility(View.GONE);
                if (isDeleteMode) {
                    LoadImageUtil.loadImage(
                            PlMessageMembersActivity.this,
                            LoadImageUtil.PREFIX_DRAWABLE
                                    + R.drawable.join_room_btn,
                            R.drawable.default_avatar,
                            R.drawable.default_avatar,
                            holder.ivAvatar);
                } else {
                    LoadImageUtil.loadImage(
                            PlMessageMembersActivity.this,
                            LoadImageUtil.PREFIX_DRAWABLE
                                    + R.drawable.avatar_add_btn,
                            R.drawable.default_avatar,
                            R.drawable.default_avatar,
                            holder.ivAvatar);
                }
            } else if (position == ++memberSize) {
                // 删除成员选择项
                holder.tvName.setText("");
                holder.ivDel.setVisibility(View.GONE);
                if (isDeleteMode) {
                    holder.ivAvatar.setImageResource(R.drawable.transparent_image);
                } else if (allowKickMember) {
                    LoadImageUtil.loadImage(
                            PlMessageMembersActivity.this,
                            LoadImageUtil.PREFIX_DRAWABLE
                                    + R.drawable.avatar_remove_btn,
                            R.drawable.default_avatar,
                            R.drawable.default_avatar,
                            holder.ivAvatar);
                } else {
                    LoadImageUtil.loadImage(
                            PlMessageMembersActivity.this,
                            LoadImageUtil.PREFIX_DRAWABLE
                                    + R.drawable.join_room_btn,
                            R.drawable.default_avatar,
                            R.drawable.default_avatar,
                            holder.ivAvatar);
                }
            } else if (position > memberSize) {
                // 透明space，用于显示以整齐排列
                holder.tvName.setText("");
                holder.ivDel.setVisibility(View.GONE);
                holder.ivAvatar.setImageResource(R.drawable.transparent_image);
            } else {
                // A member cell loads the user's face with default_avatar passed for both fallback
                // images, and shows the user name.
                User user = members.get(position);
                LoadImageUtil.loadImage(PlMessageMembersActivity.this, user.getFace(),
                        R.drawable.default_avatar, R.drawable.default_avatar,
                        holder.ivAvatar);
                holder.tvName.setText(user.getUserName());
            }

            return convertView;
        }

        /**
         * item view的holder
         *
         */
        private class MsgMemberViewHolder {
            ImageView ivAvatar;
            TextView tvName;
            ImageView ivDel;
        }
    }


    /**
     * Lets other screens close this one by posting CloseAboutPersonalLetterActivityEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseAboutPersonalLetterActivityEvent(CloseAboutPersonalLetterActivityEvent event) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdatePlMsgGroupAndPlMsgEvent(InsertOrUpdatePlMsgGroupAndPlMsgEvent event) {
        // Ignores events with no conversation or for a conversation that doesn't equal the current
        // one; otherwise it adopts the event's copy and shows its title.
        PLMessage _plGroup = event.getPlMessage();
        if (_plGroup == null)
            return;

        if (!this.plGroup.equals(_plGroup)) return;

        this.plGroup = _plGroup;
        this.tvTitle.setText(plGroup.getTitle());

        // Only a PL_GROUP_CHANGE_MEMBER action reloads members. The list is cleared and refilled
        // in place so the adapter sees the change, and the count text is updated to match.
        if (event.getExtraAction() != null && event.getExtraAction() == ExtraAction.PL_GROUP_CHANGE_MEMBER) {
            this.members.clear();
            this.members.addAll(plGroup.getMemberList());
            this.adapter.notifyDataSetChanged();
            this.tvGroupMemberNumber.setText(getString(R.string.chatroom_all_member_number, members.size()));
        }
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }
}
