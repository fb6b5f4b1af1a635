/*
 * Shows the message list as one row per conversation group (personal letters, servings,
 * classrooms, meetings, one-step relations, folding wrappers and the notice center) and handles
 * taps on each row by its runtime type. getCount and getVisibleGroup share one rule: a folding
 * wrapper with no inner groups is hidden, so list positions map only onto the non-empty entries of
 * baseModelList. A tap clears the unread count and opens the matching screen. A long tap asks for
 * confirmation, deletes the group through its DAOs, removes it from baseModelList and refreshes
 * the list. Changes that affect unread totals post one shared event so the main message tab can
 * redraw.
 */
package com.talnetec.ixvaren.ui.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.local.data.ClassroomDao;
import com.talnetec.ixvaren.local.data.ClassroomMessageDao;
import com.talnetec.ixvaren.local.data.MeetingDao;
import com.talnetec.ixvaren.local.data.MeetingMessageDao;
import com.talnetec.ixvaren.local.data.OneStepRelationDao;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.local.data.ServingMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.FoldingMessageWrapper;
import com.talnetec.ixvaren.model.IMessageGroup;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.model.NoticeCenter;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.MainActivity;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;
import com.talnetec.ixvaren.ui.main.UpdateOneMainTabViewEvent;
import com.talnetec.ixvaren.ui.main.model.MainTabItemTag;
import com.talnetec.ixvaren.ui.message.classroom.ClassroomMessageActivity1;
import com.talnetec.ixvaren.ui.message.classroom.ClassroomMessageGroupActivity;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateClassroomAndClassroomMessageEvent;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateMeetingAndMeetingMessageEvent;
import com.talnetec.ixvaren.ui.message.meeting.MeetingMessageActivity1;
import com.talnetec.ixvaren.ui.message.meeting.MeetingMessageGroupActivity;
import com.talnetec.ixvaren.ui.message.notice_center.NoticeCenterMessageListActivity;
import com.talnetec.ixvaren.ui.message.osr.OneStepRelationMessageListActivity;
import com.talnetec.ixvaren.ui.message.pl.PersonalLetterListActivity;
import com.talnetec.ixvaren.ui.message.serving.ServingMessageActivity1;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Every element of baseModelList must be a MessageGroup. getCount, getVisibleGroup and the click
 * handlers cast without checking, so any other BaseModel throws ClassCastException.
 */
public class MessageGroupAdapter extends ZYAdapter {
    /**
     * Starts from the full list size and subtracts one for each folding wrapper whose inner list
     * is empty. For example, [letter, empty wrapper, meeting] gives 3 - 1 = 2 rows.
     * getVisibleGroup applies the same emptiness test, so the two must change together or the row
     * count and the row lookup will disagree.
     */
    @Override
    public int getCount() {
        // 如果折叠的消息组里的消息为空，那么在UI上就不显示
        int count = baseModelList.size();
        for (BaseModel bm : baseModelList) {
            MessageGroup mg = (MessageGroup) bm;
            if (mg instanceof FoldingMessageWrapper) {
                // getMessageGroupList must not return null here, because size() is called on it
                // directly; only an empty list hides the wrapper.
                if (((FoldingMessageWrapper) mg).getMessageGroupList().size() == 0) {
                    count--;
                }
            }
        }
        return count;
    }

    /**
     * Maps a visible row position to its entry. It walks baseModelList, skips empty folding
     * wrappers and counts position down on each visible entry. For [A, empty wrapper, B] and
     * position 1: A takes position to 0, the wrapper is skipped, and B matches. Returns null when
     * position is at or past the visible count.
     */
    private MessageGroup getVisibleGroup(int position) {
        for (BaseModel bm : baseModelList) {
            MessageGroup mg = (MessageGroup) bm;
            if (mg instanceof FoldingMessageWrapper
                    && ((FoldingMessageWrapper) mg).getMessageGroupList().size() == 0) {
                continue;
            }
            // The post-decrement compares the old value, so the entry returned is the one reached
            // after exactly position visible entries.
            if (position-- == 0) {
                return mg;
            }
        }
        return null;
    }

    /**
     * Both constructors pass straight to ZYAdapter, which supplies the baseModelList and context
     * fields used throughout this class.
     */
    public MessageGroupAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    /**
     * getSimpleLoadingView, which the delete tasks use, is also inherited from ZYAdapter.
     */
    public MessageGroupAdapter(List<BaseModel> baseModelList, BaseFragment fragment) {
        super(baseModelList, fragment);
    }

    /**
     * 生成一个ViewHolder，用于内部组件的重用<br/>
     * <strong>每一个内部组件显示的值，都必须在getView方法里赋值</strong><br/>
     * <strong>在这里只负责从View中初始化内部组件</strong>
     */
    private class ViewHolder {
        LinearLayout llAvatarContainer;
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvContent;
        TextView tvNewMsgCount;
        ImageView ivLatestMsgStatus;
        ImageView ivNotifyOff;
        TextView tvTime;

        /**
         * Looks up each child once and stores the holder on the row under the
         * R.string.convertview_viewholder_tag key. That key differs from the one getView uses for
         * the row's group, so the two tags never overwrite each other.
         */
        public ViewHolder(View convertView) {
            llAvatarContainer = (LinearLayout) convertView.findViewById(R.id.ll_avatar_container);
            ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            tvNewMsgCount = (TextView) convertView.findViewById(R.id.tv_new_msg_count);
            ivLatestMsgStatus = (ImageView) convertView.findViewById(R.id.iv_latest_msg_status);
            ivNotifyOff = (ImageView) convertView.findViewById(R.id.iv_notify_off);
            convertView.setTag(R.string.convertview_viewholder_tag, this);
        }
    }

    /**
     * Reuses the holder of a recycled convertView and then rebinds every field, because a recycled
     * row still shows the previous group's icons, badge and status.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_message_group, null);
            vh = new ViewHolder(convertView);
        } else {
            vh = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }

        // 第一项使用单独的背景
        if (position == 0) {
            convertView.setBackgroundResource(R.drawable.message_group_list_first_item_bg_selector);
        } else {
            convertView.setBackgroundResource(R.drawable.common_item_selector);
        }

        // Positions skip empty folding wrappers, so the entry here is the matching visible group
        // in the backing list.
        MessageGroup mg = getVisibleGroup(position);
        // Resets to the single-icon layout first, since a recycled row may still show the
        // multi-avatar grid.
        vh.llAvatarContainer.setVisibility(View.GONE);
        vh.ivIcon.setVisibility(View.VISIBLE);
        if (mg instanceof PLMessage) {
            PLMessage plm = (PLMessage) mg;
            // Only multi-type letters with at least two members get the grid; a multi-type letter
            // with one member keeps the single icon.
            if (plm.getType() == PLMessage.MESSAGE_TYPE_MULTIPLE && plm.getMemberList().size() > 1) {
                vh.llAvatarContainer.setVisibility(View.VISIBLE);
                vh.ivIcon.setVisibility(View.GONE);
                setAvatar(vh.llAvatarContainer, plm.getMemberList());
            }
        }
        // Loaded for every row, with the default avatar passed for both drawable arguments. When
        // the grid replaced the icon, this ImageView is GONE.
        LoadImageUtil.loadImage(context, mg.getGroupIcon(), R.drawable.default_avatar,
                R.drawable.default_avatar, vh.ivIcon);

        vh.tvTitle.setText(mg.getGroupTitle());
        vh.tvContent.setText(mg.getLatestMessageContent());
        // The notify-off icon appears only when notifications are closed for this group.
        vh.ivNotifyOff.setVisibility(mg.notificationIsOpened() ? View.GONE : View.VISIBLE);
        vh.tvNewMsgCount.setVisibility(mg.getNewMessageCount() > 0 ? View.VISIBLE : View.GONE);
        vh.tvNewMsgCount.setText(mg.getNewMsgCountString());
        // The badge carries its group in the plain tag, which onNewMsgCountClick reads back with
        // getTag().
        vh.tvNewMsgCount.setTag(mg);
        vh.tvNewMsgCount.setOnClickListener(onNewMsgCountClick);

        vh.tvTime.setText(DatetimeUtil.convertDateTime(mg.getModifyTime(), true));

        int msgSendStatus = mg.getLatestMessageSendStatus();
        // The status icon is hidden only for SEND_OK. SEND_NG and SENDING each set their own
        // drawable below.
        vh.ivLatestMsgStatus.setVisibility(msgSendStatus == IMessageGroup.SEND_OK ? View.GONE : View.VISIBLE);
        switch (msgSendStatus) {
            case IMessageGroup.SEND_NG:
                vh.ivLatestMsgStatus.setImageResource(R.drawable.pl_send_ng);
                break;
            case IMessageGroup.SENDING:
                vh.ivLatestMsgStatus.setImageResource(R.drawable.pl_sending);
                break;
        }

        // Stores the row's group under the click-listener key, so onClick and onLongClick read the
        // group currently bound to this recycled view rather than a captured position.
        convertView.setTag(R.string.convertview_clicklistener_tag, mg);
        convertView.setOnClickListener(onClick);
        convertView.setOnLongClickListener(onLongClick);
        return convertView;
    }

    /**
     * A long press offers deletion for every group type except folding wrappers and the notice
     * center. For those two it returns false, so the press is not consumed and no dialog opens.
     */
    private View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final MessageGroup mg = (MessageGroup) view.getTag(R.string.convertview_clicklistener_tag);
            if (mg instanceof FoldingMessageWrapper || mg instanceof NoticeCenter) {
                return false;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Whichever item of the delete_pl_msgs array is tapped, a second OK/Cancel prompt
            // appears before anything is deleted.
            builder.setItems(R.array.delete_pl_msgs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    new PromptOkCancel(context) {
                        @Override
                        protected void onOk() {
                            // Dispatches on the runtime type. A confirmed group that matches none
                            // of these branches is left untouched.
                            if (mg instanceof PLMessage) {
                                MessageGroupAdapter.this.deletePlMsgGroup((PLMessage) mg);
                            } else if (mg instanceof Serving) {
                                MessageGroupAdapter.this.deleteServing((Serving) mg);
                            } else if (mg instanceof Classroom) {
                                MessageGroupAdapter.this.deleteClassroom((Classroom) mg);
                            } else if (mg instanceof Meeting) {
                                MessageGroupAdapter.this.deleteMeeting((Meeting) mg);
                            } else if (mg instanceof OneStepRelation) {
                                MessageGroupAdapter.this.deleteOneStepRelation((OneStepRelation) mg);
                            }
                        }
                    }.show(R.string.prompt, R.string.confirm_delete_this_weibo);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            // Returning true consumes the long press, so Android does not also deliver a normal
            // click to the row.
            return true;
        }
    };

    /**
     * Each tap first clears the group's in-memory unread count, then opens the detail screen for
     * its type. The group itself is passed as an Intent extra under a key specific to that type.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MessageGroup mg = (MessageGroup) view.getTag(R.string.convertview_clicklistener_tag);
            // 重置新消息数量
            mg.resetNewMessageCount();

            if (mg instanceof PLMessage) {
                Intent intent = new Intent(context, PersonalLetterListActivity.class);
                intent.putExtra("pl_group", mg);
                context.startActivity(intent);
            } else if (mg instanceof Serving) {
                Intent intent = new Intent(context, ServingMessageActivity1.class);
                intent.putExtra("serving", mg);
                context.startActivity(intent);
            } else if (mg instanceof Classroom) {
                // Classroom and meeting taps post an insert-or-update event with a null message
                // before starting the activity, so subscribers receive the group with its count
                // already reset.
                EventBus.getDefault().post(new InsertOrUpdateClassroomAndClassroomMessageEvent((Classroom) mg, null));
                Intent intent = new Intent(context, ClassroomMessageActivity1.class);
                intent.putExtra("classroom", mg);
                context.startActivity(intent);
            } else if (mg instanceof Meeting) {
                EventBus.getDefault().post(new InsertOrUpdateMeetingAndMeetingMessageEvent((Meeting) mg, null));
                Intent intent = new Intent(context, MeetingMessageActivity1.class);
                intent.putExtra("meeting", mg);
                context.startActivity(intent);
            } else if (mg instanceof OneStepRelation) {
                Intent intent = new Intent(context, OneStepRelationMessageListActivity.class);
                intent.putExtra("one_step_relation", mg);
                context.startActivity(intent);
            } else if (mg instanceof FoldingMessageWrapper) {
                int category = ((FoldingMessageWrapper) mg).getCategory();
                switch (category) {
                    case FoldingMessageWrapper.CATEGORY_FMW_MEETING:
                        context.startActivity(new Intent(context, MeetingMessageGroupActivity.class));
                        break;

                    case FoldingMessageWrapper.CATEGORY_FMW_CLASSROOM:
                        context.startActivity(new Intent(context, ClassroomMessageGroupActivity.class));
                        break;
                }

                notifyDataSetChanged();
                return;
            } else if (mg instanceof NoticeCenter) {
                // The notice center also clears its stored new-message cache, not just the
                // in-memory count.
                mg.resetNewMessageCache();
                context.startActivity(new Intent(context, NoticeCenterMessageListActivity.class));
            }

            // Runs for every branch except the folding wrapper, including a group that matched no
            // branch.
            notifyDataSetChanged();
            notifyMainActivityUpdateMessageTabView();
        }
    };

    /**
     * Deletes the group's letters before the group row, both keyed by the same group id. The
     * loading view is shown in onPreExecute and hidden in onPostExecute whether or not the
     * deletion succeeded.
     */
    private void deletePlMsgGroup(final PLMessage plm) {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                getSimpleLoadingView().show();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                int gid = plm.getGroupId();
                PLMsgDao.getInstance().deletePersonalLetters(gid);
                PLMsgGroupDao.getInstance().deletePlGroup(gid);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                // The list changes only after both DAO calls succeed, so a failure leaves the row
                // in place. List.remove(Object) matches the entry with equals.
                baseModelList.remove(plm);
                notifyDataSetChanged();
                // Posts the tab event only when the adapter's context is MainActivity; on other
                // screens the list refresh alone is done.
                if (context instanceof MainActivity) {
                    notifyMainActivityUpdateMessageTabView();
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                getSimpleLoadingView().hide();
            }
        }.execute();
    }

    /**
     * Same flow as deletePlMsgGroup, keyed by the serving id: the serving's messages first, then
     * the serving.
     */
    private void deleteServing(final Serving serving) {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                getSimpleLoadingView().show();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                int id = serving.getId();
                ServingMessageDao.getInstance().deleteServingMessages(id);
                ServingDao.getInstance().deleteServing(id);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                // Removes the serving only after the DAO calls succeed, then refreshes the list.
                baseModelList.remove(serving);
                notifyDataSetChanged();
                if (context instanceof MainActivity) {
                    notifyMainActivityUpdateMessageTabView();
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                getSimpleLoadingView().hide();
            }
        }.execute();
    }

    /**
     * Same flow for a classroom, using the ClassroomMessageDao and ClassroomDao methods as they
     * are named, keyed by the classroom id.
     */
    private void deleteClassroom(final Classroom classroom) {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                getSimpleLoadingView().show();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                int id = classroom.getId();
                ClassroomMessageDao.getInstance().deleteServingMessages(id);
                ClassroomDao.getInstance().deleteServing(id);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                baseModelList.remove(classroom);
                notifyDataSetChanged();
                // After the local removal, reposts the classroom with ExtraAction.DELETE_CLASSROOM
                // set on the event, so other subscribers can drop it as well.
                EventBus.getDefault().post(new InsertOrUpdateClassroomAndClassroomMessageEvent(classroom, null)
                        .setExtraAction(ExtraAction.DELETE_CLASSROOM));

                if (context instanceof MainActivity) {
                    notifyMainActivityUpdateMessageTabView();
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                getSimpleLoadingView().hide();
            }
        }.execute();
    }

    /**
     * Same flow for a meeting, with MeetingMessageDao cleared before MeetingDao, keyed by the
     * meeting id.
     */
    private void deleteMeeting(final Meeting meeting) {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                getSimpleLoadingView().show();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                int id = meeting.getId();
                MeetingMessageDao.getInstance().deleteServingMessages(id);
                MeetingDao.getInstance().deleteServing(id);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                baseModelList.remove(meeting);
                notifyDataSetChanged();
                // The meeting counterpart of the classroom event, marked with
                // ExtraAction.DELETE_MEETING.
                EventBus.getDefault().post(new InsertOrUpdateMeetingAndMeetingMessageEvent(meeting, null)
                        .setExtraAction(ExtraAction.DELETE_MEETING));

                if (context instanceof MainActivity) {
                    notifyMainActivityUpdateMessageTabView();
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                getSimpleLoadingView().hide();
            }
        }.execute();
    }

    /**
     * Same loading-view and removal flow, but the only DAO call deletes the relation by its String
     * id.
     */
    private void deleteOneStepRelation(final OneStepRelation plm) {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                getSimpleLoadingView().show();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                String gid = plm.getId();
                OneStepRelationDao.getInstance().deleteRelation(gid);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                // Removes the relation from the list only after the DAO call succeeds.
                baseModelList.remove(plm);
                notifyDataSetChanged();
                if (context instanceof MainActivity) {
                    notifyMainActivityUpdateMessageTabView();
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                getSimpleLoadingView().hide();
            }
        }.execute();
    }

    /**
     * Tapping the unread badge clears the count without opening the group. Outside MainActivity
     * the handler returns at once and does nothing.
     */
    private View.OnClickListener onNewMsgCountClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 只在MainActivity中重置新消息计数
            if (!(context instanceof MainActivity)) {
                return;
            }

            final MessageGroup bm = (MessageGroup) view.getTag();
            new EasyLocalTask<Void, Void>() {
                // 更新界面
                @Override
                protected void onPreExecute() {
                    // The count and the list are updated in onPreExecute, so the badge and the tab
                    // clear at once; the stored cache reset runs in doInBackground.
                    super.onPreExecute();
                    bm.resetNewMessageCount();
                    notifyDataSetChanged();

                    if (context instanceof MainActivity) {
                        notifyMainActivityUpdateMessageTabView();
                    }
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    bm.resetNewMessageCache();
                    return null;
                }
            }.execute();
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////  组成聊天的头像  //////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    private int[] avatarIds = {
            R.id.avatar_1,
            R.id.avatar_2,
            R.id.avatar_3,
            R.id.avatar_4,
            R.id.avatar_5,
            R.id.avatar_6,
            R.id.avatar_7,
            R.id.avatar_8,
            R.id.avatar_9
    };

    /**
     * Picks the grid layout by member count: 2 to 8 use the layout of that size, and the default
     * case draws nine. For example, 12 members fall to the default and show the first nine faces.
     * getView calls this only with more than one member. avatarIds maps slot i to
     * R.id.avatar_{i+1} in every layout.
     */
    private void setAvatar(LinearLayout llAvatarContainer, List<User> memberList) {
        // Cleared first because the container belongs to a recycled row, and a new grid would
        // otherwise stack on the old one.
        llAvatarContainer.removeAllViews();
        View cell = null;

        switch (memberList.size()) {
            case 2:
                cell = genAvatar2(llAvatarContainer, memberList);
                break;

            case 3:
                cell = genAvatar3(llAvatarContainer, memberList);
                break;

            case 4:
                cell = genAvatar4(llAvatarContainer, memberList);
                break;

            case 5:
                cell = genAvatar5(llAvatarContainer, memberList);
                break;

            case 6:
                cell = genAvatar6(llAvatarContainer, memberList);
                break;

            case 7:
                cell = genAvatar7(llAvatarContainer, memberList);
                break;

            case 8:
                cell = genAvatar8(llAvatarContainer, memberList);
                break;

            default:
                cell = genAvatar9(llAvatarContainer, memberList);
                break;
        }

        // The inflated grid fills the whole container in both directions.
        llAvatarContainer.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the two-slot layout and loads the first two members' faces into avatar_1 and
     * avatar_2, with the default avatar for both fallback drawables. memberList must hold at least
     * two users.
     */
    private View genAvatar2(LinearLayout llAvatarContainer, List<User> memberList) {
        View cell = View.inflate(context, R.layout.msg_group_avatar_2, null);
        for (int i = 0; i < 2; i++) {
            ImageView ivAvatar = (ImageView) cell.findViewById(avatarIds[i]);
            LoadImageUtil.loadImage(context, memberList.get(i).getFace(), R.drawable.default_avatar,
                    R.drawable.default_avatar, ivAvatar);
        }

        return cell;
    }

    /**
     * Three-slot variant; loads members 0 to 2 into avatar_1 to avatar_3.
     */
    private View genAvatar3(LinearLayout llAvatarContainer, List<User> memberList) {
        View cell = View.inflate(context, R.layout.msg_group_avatar_3, null);
        for (int i = 0; i < 3; i++) {
            ImageView ivAvatar = (ImageView) cell.findViewById(avatarIds[i]);
            LoadImageUtil.loadImage(context, memberList.get(i).getFace(), R.drawable.default_avatar,
                    R.drawable.default_avatar, ivAvatar);
        }

        return cell;
    }

    /**
     * Four-slot variant; loads members 0 to 3.
     */
    private View genAvatar4(LinearLayout llAvatarContainer, List<User> memberList) {
        View cell = View.inflate(context, R.layout.msg_group_avatar_4, null);
        for (int i = 0; i < 4; i++) {
            ImageView ivAvatar = (ImageView) cell.findViewById(avatarIds[i]);
            LoadImageUtil.loadImage(context, memberList.get(i).getFace(), R.drawable.default_avatar,
                    R.drawable.default_avatar, ivAvatar);
        }

        return cell;
    }

    /**
     * Five-slot variant; loads members 0 to 4.
     */
    private View genAvatar5(LinearLayout llAvatarContainer, List<User> memberList) {
        View cell = View.inflate(context, R.layout.msg_group_avatar_5, null);
        for (int i = 0; i < 5; i++) {
            ImageView ivAvatar = (ImageView) cell.findViewById(avatarIds[i]);
            LoadImageUtil.loadImage(context, memberList.get(i).getFace(), R.drawable.default_avatar,
                    R.drawable.default_avatar, ivAvatar);
        }

        return cell;
    }

    /**
     * Six-slot variant; loads members 0 to 5.
     */
    private View genAvatar6(LinearLayout llAvatarContainer, List<User> memberList) {
        View cell = View.inflate(context, R.layout.msg_group_avatar_6, null);
        for (int i = 0; i < 6; i++) {
            ImageView ivAvatar = (ImageView) cell.findViewById(avatarIds[i]);
            LoadImageUtil.loadImage(context, memberList.get(i).getFace(), R.drawable.default_avatar,
                    R.drawable.default_avatar, ivAvatar);
        }

        return cell;
    }

    /**
     * Seven-slot variant; loads members 0 to 6.
     */
    private View genAvatar7(LinearLayout llAvatarContainer, List<User> memberList) {
        View cell = View.inflate(context, R.layout.msg_group_avatar_7, null);
        for (int i = 0; i < 7; i++) {
            ImageView ivAvatar = (ImageView) cell.findViewById(avatarIds[i]);
            LoadImageUtil.loadImage(context, memberList.get(i).getFace(), R.drawable.default_avatar,
                    R.drawable.default_avatar, ivAvatar);
        }

        return cell;
    }

    /**
     * Eight-slot variant; loads members 0 to 7.
     */
    private View genAvatar8(LinearLayout llAvatarContainer, List<User> memberList) {
        View cell = View.inflate(context, R.layout.msg_group_avatar_8, null);
        for (int i = 0; i < 8; i++) {
            ImageView ivAvatar = (ImageView) cell.findViewById(avatarIds[i]);
            LoadImageUtil.loadImage(context, memberList.get(i).getFace(), R.drawable.default_avatar,
                    R.drawable.default_avatar, ivAvatar);
        }

        return cell;
    }

    /**
     * Reached from setAvatar's default case. Given getView's more-than-one guard, memberList then
     * holds at least nine users, and members past the ninth are not drawn.
     */
    private View genAvatar9(LinearLayout llAvatarContainer, List<User> memberList) {
        View cell = View.inflate(context, R.layout.msg_group_avatar_9, null);
        for (int i = 0; i < 9; i++) {
            ImageView ivAvatar = (ImageView) cell.findViewById(avatarIds[i]);
            LoadImageUtil.loadImage(context, memberList.get(i).getFace(), R.drawable.default_avatar,
                    R.drawable.default_avatar, ivAvatar);
        }

        return cell;
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////  主界面消息标签的显示  ////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    private UpdateOneMainTabViewEvent updateMainTabEvent
            = new UpdateOneMainTabViewEvent(MainTabItemTag.MESSAGE);

    /**
     * 通知主界面更新消息标签
     */
    private void notifyMainActivityUpdateMessageTabView() {
        // One event instance tagged MainTabItemTag.MESSAGE is created per adapter and posted again
        // on every call, so subscribers receive the same object each time.
        EventBus.getDefault().post(updateMainTabEvent);
    }
}
