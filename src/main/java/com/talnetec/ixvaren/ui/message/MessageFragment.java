package com.talnetec.ixvaren.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.RoundImageView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.BaseBiz;
import com.talnetec.ixvaren.api.biz.OneStepRelationBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.im.manager.IMRelatedActivityStatusManager;
import com.talnetec.ixvaren.jobs.event.UpdateNewMessageCountEvent;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.ClassroomDao;
import com.talnetec.ixvaren.local.data.MeetingDao;
import com.talnetec.ixvaren.local.data.NoticeCenterMessageDao;
import com.talnetec.ixvaren.local.data.OneStepRelationDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.FoldingMessageWrapper;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.model.NewMessageCount;
import com.talnetec.ixvaren.model.NoticeCenter;
import com.talnetec.ixvaren.model.NoticeCenterMessage;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.ui.home.HomeActivity;
import com.talnetec.ixvaren.ui.main.BaseMainTabFragment;
import com.talnetec.ixvaren.ui.main.UpdateOneMainTabViewEvent;
import com.talnetec.ixvaren.ui.main.model.MainTabItemTag;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateClassroomAndClassroomMessageEvent;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateMeetingAndMeetingMessageEvent;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateNoticeCenterMessageEvent;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateOneStepRelationAndMessageEvent;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdatePlMsgGroupAndPlMsgEvent;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateServingAndServingMessageEvent;
import com.talnetec.ixvaren.ui.message.event.OnCachedMessageDraftEvent;
import com.talnetec.ixvaren.ui.message.event.OnTurnOnOrTurnOffOneMessageGroupNotificationToggleEvent;
import com.talnetec.ixvaren.ui.message.search.SearchActivity;
import com.talnetec.ixvaren.util.ShowQuickActionWindowUtil;
import com.talnetec.ixvaren.util.poll.PollHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 消息页面, 用于显示Message列表
 */
public class MessageFragment extends BaseMainTabFragment implements View.OnClickListener {

    private ListView lv;
    private ImageView ivPromptNewWeibo;
    private RoundImageView ivLastWeiboAvatar;


    private View communityHeaderView;			//小易社区的头部
    private List<BaseModel> allBaseMessageList;
    private MessageGroupAdapter adapter;
    private int firstIndex;
    private FoldingMessageWrapper fmwMeeting;
    private FoldingMessageWrapper fmwClassroom;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findViewById(R.id.ll_header_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainAct, SearchActivity.class);
                mainAct.startActivity(intent);
            }
        });

        findViewById(R.id.tv_sign_or_ctr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowQuickActionWindowUtil.showQuickActionWindowGridStyle(mainAct, v);
            }
        });

        lv = (ListView) findViewById(R.id.lv_msg_group);
        ivLastWeiboAvatar = (RoundImageView) findViewById(R.id.iv_last_weibo_creator_avatar);
        ivPromptNewWeibo = (ImageView) findViewById(R.id.iv_prompt_new_weibo);
        ivPromptNewWeibo.setVisibility(View.GONE);


        //小易社区
        communityHeaderView = new View(mainAct);
        communityHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the shared app id and cached user to the official org before opening
                // the community home. Both are static state seen by every later BaseBiz call.
                BaseBiz.CURRENT_APP_ID = "YOUR_APP_ID";
                App.updateCacheUser(AppConfig.OFFICIAL_ORG_ID);
                Intent intent = new Intent(mainAct, HomeActivity.class);
                MessageFragment.this.startActivity(intent);
            }
        });
        AbsListView.LayoutParams communityHeaderLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                mainAct.getResources().getDimensionPixelSize(R.dimen.message_fragment_xysq_header_height));
        communityHeaderView.setLayoutParams(communityHeaderLayoutParams);
        // Header views must be added before setAdapter on older ListView versions, so this stays
        // ahead of the adapter setup.
        lv.addHeaderView(communityHeaderView);

        allBaseMessageList = new ArrayList<>();
        // The list is empty here, so firstIndex is always 0 and new groups are inserted at the top
        // until the next sort reorders them.
        firstIndex = allBaseMessageList.size();
        adapter = new MessageGroupAdapter(allBaseMessageList, MessageFragment.this);
        lv.setAdapter(adapter);

        updateRegularmessagelist();
        loadCache();
    }

    public void updateRegularmessagelist() {
    }

    /**
     * 加载本地消息集合
     */
    private void loadCache() {

            // Reads every locally stored message group off the main thread. The result is appended
            // to the list only in onPostExecute, on the UI thread.
            new EasyLocalTask<Void, List<MessageGroup>>() {

                @Override
                protected List<MessageGroup> doInBackground(Void... param) {

                    PLMsgGroupDao plMsgGroupDao = PLMsgGroupDao.getInstance();
                    ServingDao servingDao = ServingDao.getInstance();

                    //便签
                    List<MessageGroup> messageGroupList = plMsgGroupDao.getPlMsgGroups();

                    //关注的服务
                    messageGroupList.addAll(servingDao.getServings());

                    //公告中心
                    if (getAct().getResources().getBoolean(R.bool.is_support_notice_center)) {
                        NoticeCenter noticeCenter = NoticeCenter.getInstance();
                        NoticeCenterMessage latestNoticeCenterMessage = NoticeCenterMessageDao.getInstance()
                                .getLatestNoticeCenterMessage();
                        noticeCenter.setLatestMessage(latestNoticeCenterMessage);
                        messageGroupList.add(noticeCenter);
                    }

                    //一步联络
                    if (getResources().getBoolean(R.bool.is_support_one_step_relation)) {
                        OneStepRelationDao oneStepRelationDao = OneStepRelationDao.getInstance();
                        List<OneStepRelation> oneStepRelationList = oneStepRelationDao.getDisplayRelations();
                        messageGroupList.addAll(oneStepRelationList);
                    }

                    //会议
                    // fmwMeeting and fmwClassroom are assigned on the background thread. The
                    // meeting and classroom event handlers skip an event that arrives before this
                    // task has assigned them; the meeting or classroom is read here from storage.
                    fmwMeeting =
                            new FoldingMessageWrapper(FoldingMessageWrapper.CATEGORY_FMW_MEETING,
                                    MeetingDao.getInstance()
                                            .getServings());
                    messageGroupList.add(fmwMeeting);
                    //课堂
                    fmwClassroom =
                            new FoldingMessageWrapper(FoldingMessageWrapper.CATEGORY_FMW_CLASSROOM,
                                    ClassroomDao.getInstance()
                                            .getServings());
                    messageGroupList.add(fmwClassroom);

                    // Groups rely on their own compareTo for display order. Meeting and classroom
                    // wrappers are sorted together with ordinary groups.
                    Collections.sort(messageGroupList);
                    return messageGroupList;
                }

                @Override
                protected void onPostExecute(List<MessageGroup> result) {
                    super.onPostExecute(result);
                    allBaseMessageList.addAll(result);
                    adapter.notifyDataSetChanged();
                    notifyMainActivityUpdateMessageTabView();

                    if (getResources().getBoolean(R.bool.is_support_one_step_relation)) {
                        // The server refresh of relations runs only after the cached list is on
                        // screen, so it can diff against what is already displayed.
                        updateOnrStepRelations();
                    }
                }
            }.execute();
    }

    /**
     * 更新一步联络
     */
    private void updateOnrStepRelations() {
        new BizDataAsyncTask<List<OneStepRelation>>(true) {

            // Filled on the background thread in doExecute and read in onExecuteSucceeded. It
            // holds relations that are stored locally but no longer returned by the server.
            private List<OneStepRelation> needDelFromInternalStorageOneStepRelationList = new ArrayList<>();

            @Override
            protected List<OneStepRelation> doExecute() throws ZYException, BizFailure {
                List<OneStepRelation> newRelationList = OneStepRelationBiz.getRelationList();

                OneStepRelationDao oneStepRelationDao = OneStepRelationDao.getInstance();
                List<OneStepRelation> oldRelationList = oneStepRelationDao.getAllRelations();
                // Matching uses OneStepRelation.equals through indexOf. A kept relation copies its
                // local extra parameters onto the fresh server object before the fresh object
                // replaces the stored one.
                if (oldRelationList.size() > 0) {
                    for (OneStepRelation oldRelation : oldRelationList) {
                        int newRelationIndex = newRelationList.indexOf(oldRelation);
                        if (newRelationIndex == -1) {
                            needDelFromInternalStorageOneStepRelationList.add(oldRelation);
                        } else {
                            OneStepRelation newRelation = newRelationList.get(newRelationIndex);
                            newRelation.updateExtraParam(oldRelation);
                        }
                    }
                }

                // Clearing all rows before inserting leaves storage holding exactly the server
                // list. Relations missing from the server are dropped here as well.
                oneStepRelationDao.clearOneStepRelation();
                oneStepRelationDao.insertOrUpdateRelations(newRelationList);

                return newRelationList;
            }

            @Override
            protected void onExecuteSucceeded(List<OneStepRelation> newRelationList) {
                if (needDelFromInternalStorageOneStepRelationList.size() > 0) {
                    for (OneStepRelation o : needDelFromInternalStorageOneStepRelationList) {
                        allBaseMessageList.remove(o);
                    }
                    adapter.notifyDataSetChanged();
                }

                if (newRelationList == null || newRelationList.size() == 0) {
                    return;
                }

                // Existing entries are replaced in place by the fresh objects and new ones are
                // appended, then one sort restores the order.
                for (OneStepRelation r : newRelationList) {
                    int index = allBaseMessageList.indexOf(r);
                    if (index == -1) {
                        allBaseMessageList.add(r);
                    } else {
                        allBaseMessageList.set(index, r);
                    }
                }

                Collections.sort(allBaseMessageList);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    protected int getContentViewID() {
        return R.layout.fragment_message;
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void autoRefresh() {

    }

    @Override
    public int getNewMessageCount() {
        int result = 0;

        for (BaseModel baseModel : allBaseMessageList) {
            // Every element is cast to MessageGroup, so anything added to allBaseMessageList must
            // be a MessageGroup or this throws ClassCastException.
            result += ((MessageGroup) baseModel).getNewMessageCount();
        }

        return result;
    }

    private void updateUI() {
        NewMessageCount newMessageCount = PollHelper.getInstance().getNewMessageCount();
        // Nothing has been polled yet, so the views keep their current state.
        if (newMessageCount == null) {
            return;
        }

        //社区首页, logo和高亮圆点
        if (StringUtil.isEmpty(newMessageCount.getLastWeiboAvatar())) {
            ivLastWeiboAvatar.setVisibility(View.GONE);
        } else {
            ivLastWeiboAvatar.setVisibility(View.VISIBLE);
            LoadImageUtil.loadImage(MessageFragment.this, newMessageCount.getLastWeiboAvatar(),
                    R.drawable.default_avatar,
                    R.drawable.default_avatar,
                    ivLastWeiboAvatar);
        }

        if (newMessageCount.getWeiboCountByOrgId(AppConfig.OFFICIAL_ORG_ID) > 0) {
            ivPromptNewWeibo.setVisibility(View.VISIBLE);
        } else {
            ivPromptNewWeibo.setVisibility(View.GONE);
        }

        //公告中心
        NoticeCenter noticeCenter = NoticeCenter.getInstance();
        boolean needNotify = false;
        // The title and logo are saved and the list redrawn only when one of them differs from the
        // polled values. This avoids a cache write on every poll.
        if (!noticeCenter.getGroupTitle().equals(newMessageCount.getNoticeCenterTitle())) {
            noticeCenter.setTitle(newMessageCount.getNoticeCenterTitle());
            needNotify = true;
        }
        if (!noticeCenter.getGroupIcon().equals(newMessageCount.getNoticeCenterLogo())) {
            noticeCenter.setLogo(newMessageCount.getNoticeCenterLogo());
            needNotify = true;
        }
        if (needNotify) {
            AppLocalCache.saveNoticeCenterInfo(noticeCenter.getInfoString());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    //清除红色提示数字
    public void clearNewMessage() {

        // Counts in memory are reset first so the badges clear at once. The stored counts are
        // reset afterwards off the main thread.
        for (BaseModel baseModel : allBaseMessageList) {
            MessageGroup messageGroup = (MessageGroup) baseModel;
            messageGroup.resetNewMessageCount();
        }

        adapter.notifyDataSetChanged();

        // The background loop iterates a copy taken here, since the UI thread may add, remove or
        // sort allBaseMessageList while it runs.
        final List<BaseModel> baseMessageList = new ArrayList<>(allBaseMessageList);
        new EasyLocalTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                for (BaseModel baseModel : baseMessageList) {
                    ((MessageGroup) baseModel).resetNewMessageCache();
                }
                return null;
            }
        }.execute();

    }

    //如果用户在消息栏目中点击开启或关闭某个消息组的提醒功能
    //我们应该根据最新的配置信息对于该组进行刷新
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnOnOrTurnOffOneMessageGroupNotificationToggleEvent(
            OnTurnOnOrTurnOffOneMessageGroupNotificationToggleEvent event) {
        adapter.notifyDataSetChanged();
    }

    //如果用户在消息栏目中点开某个消息组, 并存在消息草稿
    //那么用户原来应有的草稿信息, 应该在最近消息中进行更新
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCachedMessageDraftEvent(OnCachedMessageDraftEvent event) {
        adapter.notifyDataSetChanged();
    }

    //注册一个事件, 当服务器上的便签状态更新时
    //应该更新或插入一条便签消息组和对应的最近消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void insertOrUpdatePlMsgGroupAndPlMsgEvent(InsertOrUpdatePlMsgGroupAndPlMsgEvent event) {
        // Events arriving after logout are ignored.
        if (App.getCurrentUser() == null) {
            return;
        }

        PLMessage plMessage = event.getPlMessage();
        if (plMessage == null) {
            return;
        }

        if (event.getExtraAction() != null &&
                event.getExtraAction() == ExtraAction.EXIT_PL_GROUP) {
            // remove(Object) leaves the list as it is when the group is not listed.
            allBaseMessageList.remove(plMessage);
            adapter.notifyDataSetChanged();
            return;
        }

        int i = allBaseMessageList.indexOf(plMessage);
        if (i == -1) {
            // A new group goes to the top without sorting. An existing group is replaced and the
            // list re-sorted, since its latest message may have changed its position.
            allBaseMessageList.add(firstIndex, plMessage);
        } else {
            allBaseMessageList.set(i, plMessage);
            Collections.sort(allBaseMessageList);
        }

        adapter.notifyDataSetChanged();
        notifyMainActivityUpdateMessageTabView();
    }

    //注册一个事件, 当服务器上的一步联络状态更新时
    //应该更新或插入一条一步联络消息组和对应的最近消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void InsertOrUpdateOneStepRelationAndMessageEvent(
            InsertOrUpdateOneStepRelationAndMessageEvent event) {
        if (App.getCurrentUser() == null) {
            return;
        }

        OneStepRelation oneStepRelation = event.getRelation();
        if (oneStepRelation == null) {
            return;
        }

        int i = allBaseMessageList.indexOf(oneStepRelation);
        if (i == -1) {
            allBaseMessageList.add(firstIndex, oneStepRelation);
        } else {
            allBaseMessageList.set(i, oneStepRelation);
            Collections.sort(allBaseMessageList);
        }

        adapter.notifyDataSetChanged();
        notifyMainActivityUpdateMessageTabView();
    }

    //注册一个事件, 当服务器上的订阅服务状态更新时
    //应该更新或插入一个服务组和对应的最近消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateServingAndSevingMessageEvent(
            InsertOrUpdateServingAndServingMessageEvent event) {
        if (App.getCurrentUser() == null) {
            return;
        }

        Serving serving = event.getServing();
        if (serving == null) {
            return;
        }

        // An unsubscribed serving is removed whether or not it was listed. remove(Object) is a
        // no-op when the serving is absent.
        if (!serving.isSubscribed()) {
            allBaseMessageList.remove(serving);
        } else {
            int i = allBaseMessageList.indexOf(serving);

            if (i == -1) {
                //如果一个Serving的参数发生过变化, 那么它本应该已经存在了
                //而不是处在需要新加入的状态中
                //如果此种情况出现, 直接返回
                if (event.isServingParamsHasChanged()) {
                    return;
                }
                allBaseMessageList.add(firstIndex, serving);
            } else {
                allBaseMessageList.set(i, serving);
                Collections.sort(allBaseMessageList);
            }
        }

        adapter.notifyDataSetChanged();
        notifyMainActivityUpdateMessageTabView();
    }

    //注册一个事件, 当服务器上的会议服务状态更新时
    //应该更新或插入一个服务组和对应的最近消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateMeetingAndMeetingMessageEvent(
            InsertOrUpdateMeetingAndMeetingMessageEvent event) {
        if (App.getCurrentUser() == null) {
            return;
        }

        final Meeting meeting = event.getMeeting();
        if (meeting == null || fmwMeeting == null) {
            return;
        }

        // Meetings live inside the folding wrapper rather than the top-level list. The wrapper is
        // re-sorted internally, then the outer list is re-sorted because the wrapper's position
        // may depend on its contents.
        List<MessageGroup> messageGroupList = fmwMeeting.getMessageGroupList();

        if (event.getExtraAction() != null &&
                event.getExtraAction() == ExtraAction.DELETE_MEETING) {
            messageGroupList.remove(meeting);
        } else {
            int i = messageGroupList.indexOf(meeting);
            if (i == -1) {
                // firstIndex is 0, so an unknown meeting is inserted at the head of the wrapper's
                // list.
                messageGroupList.add(firstIndex, meeting);
            } else {
                messageGroupList.set(i, meeting);
                Collections.sort(messageGroupList);
            }
        }

        Collections.sort(allBaseMessageList);

        adapter.notifyDataSetChanged();
        notifyMainActivityUpdateMessageTabView();
    }

    //注册一个事件, 当服务器上的课堂服务状态更新时
    //应该更新或插入一个服务组和对应的最近消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateClassroomAndClassroomMessageEvent(
            InsertOrUpdateClassroomAndClassroomMessageEvent event) {
        if (App.getCurrentUser() == null) {
            return;
        }

        final Classroom classroom = event.getClassroom();
        if (classroom == null || fmwClassroom == null) {
            return;
        }

        List<MessageGroup> messageGroupList = fmwClassroom.getMessageGroupList();

        if (event.getExtraAction() != null &&
                event.getExtraAction() == ExtraAction.DELETE_CLASSROOM) {
            messageGroupList.remove(classroom);
        } else {
            // An unsubscribed classroom is dropped from the wrapper just like an explicit delete.
            if (!classroom.isSubscribed()) {
                messageGroupList.remove(classroom);
            } else {
                final int i = messageGroupList.indexOf(classroom);

                if (i == -1) {
                    //如果一个Classroom的参数发生过变化, 那么它本应该已经存在了
                    //而不是处在需要新加入的状态中
                    //如果此种情况出现, 直接返回
                    if (event.isClassroomParamsHasChanged()) {
                        return;
                    }
                    messageGroupList.add(firstIndex, classroom);
                } else {
                    messageGroupList.set(i, classroom);
                    Collections.sort(messageGroupList);
                }
            }
        }

        Collections.sort(allBaseMessageList);

        adapter.notifyDataSetChanged();
        notifyMainActivityUpdateMessageTabView();
    }

    //注册一个事件, 当公告中心消息更新时
    //更新公告中心的最近消息和新消息数
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void InsertOrUpdateNoticeCenterMessageEvent(InsertOrUpdateNoticeCenterMessageEvent event) {
        if (!getResources().getBoolean(R.bool.is_support_notice_center)) {
            return;
        }

        final NoticeCenterMessage ncm = event.getNcm();
        NoticeCenter noticeCenter = NoticeCenter.getInstance();
        noticeCenter.setLatestMessage(ncm);

        // The unread count grows only while the notice center screen is not open. While it is open
        // the user is already seeing the message.
        if (!IMRelatedActivityStatusManager.getInstance().getNoticeCenterStatus().isOpen()) {
            noticeCenter.setNewMessageCount(noticeCenter.getNewMessageCount() + 1);
        }

        // The notice center singleton is updated in place, so only re-sorting and redrawing are
        // needed. No list insert is done here.
        Collections.sort(allBaseMessageList);

        adapter.notifyDataSetChanged();
        notifyMainActivityUpdateMessageTabView();
    }

    //Poll得到新消息数后刷新界面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateNewMessageCountEvent(UpdateNewMessageCountEvent event) {
        updateUI();
    }

    private void notifyMainActivityUpdateMessageTabView() {
        // Lets the main activity recompute the badge on the message tab from getNewMessageCount.
        EventBus.getDefault().post(new UpdateOneMainTabViewEvent(MainTabItemTag.MESSAGE));
    }

    @Override
    public void onClick(View v) {
    }


}
