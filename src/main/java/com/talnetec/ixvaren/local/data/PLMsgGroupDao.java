package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.JobStatus;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.IMessageGroup;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.util.gson.config.GsonExclusion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DAO for chat-group rows in table t_pl_group, one shared instance. The group JSON holds the full
 * PLMessage; the unread-count and mtime columns override the JSON values when a group is read.
 */
public class PLMsgGroupDao extends BaseSQLiteStorageDao {

    private PLMsgGroupDao() {
        super(Struct.TABLE_NAME);
    }

    private static PLMsgGroupDao plMsgGroupDao = new PLMsgGroupDao();

    public static PLMsgGroupDao getInstance() {
        return plMsgGroupDao;
    }

    private class Struct {
        public static final String TABLE_NAME = "t_pl_group";

        public static final String PL_GROUP_ID = "pl_group_id";

        public static final String PL_GROUP_CACHE_ID = "pl_group_cache_id";

        public static final String PL_GROUP_TYPE = "pl_group_type";

        public static final String PL_GROUP_MEMBERS = "pl_group_members";

        public static final String ORG_ID = "org_id";

        public static final String MTIME = "mtime";

        public static final String PL_UNREAD_COUNT = "pl_unread_count";

        public static final String PL_GROUP_JSON = "pl_group_json";
    }


    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.PL_GROUP_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_GROUP_CACHE_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_GROUP_TYPE, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_GROUP_MEMBERS, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.ORG_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.MTIME, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_UNREAD_COUNT, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_GROUP_JSON, "TEXT"));
    }

    /**
     * 获取聊天组列表
     */
    public synchronized List<MessageGroup> getPlMsgGroups() {

        // When end-to-end is enabled, the local type-3 group is created before listing, so it
        // appears in the result.
        if (AppConfig.IS_SUPPORT_END_TO_END) {
            presetEndToEndPlMsgGroup();
        }

        List<MessageGroup> messageGroups = new ArrayList<>();
        Cursor cursor = query(genWhere(), buildArgs(), "mtime DESC");
        Gson gson = new GsonBuilder()
                .setExclusionStrategies(GsonExclusion.instance)
                .serializeNulls()
                .create();
        try {
            JobManager jobManager = JobManagerHolder.getInstance().getPublishPersonalLetterJobManager();
            while (cursor.moveToNext()) {
                String json = cursor.getString(cursor.getColumnIndex(Struct.PL_GROUP_JSON));
                PLMessage plMessage = gson.fromJson(json, PLMessage.class);
                plMessage.setNewMessageCount(cursor.getInt(cursor.getColumnIndex(Struct.PL_UNREAD_COUNT)));
                plMessage.setModifyTime(cursor.getLong(cursor.getColumnIndex(Struct.MTIME)));

                // 未开启端对端加密时跳过该类会话
                if (!(plMessage.getType() == PLMessage.MESSAGE_TYPE_END_TO_END && !AppConfig.IS_SUPPORT_END_TO_END)) {
                    messageGroups.add(plMessage);
                    // 检测最新消息发送状态
                    PersonalLetter lastPersonalLetter = plMessage.getLastMessage();
                    // A last message still in status 2 whose publish job is gone is shown as
                    // failed (1). Only the returned object changes, not the stored JSON.
                    if (lastPersonalLetter != null && lastPersonalLetter.getSendStatus() == IMessageGroup.SENDING) {
                        JobStatus jobStatus = jobManager.getJobStatus(lastPersonalLetter.getJobId(), false);
                        if (jobStatus == JobStatus.UNKNOWN) {// 任务不在队列中就是失败的
                            lastPersonalLetter.setSendStatus(IMessageGroup.SEND_NG);
                        }
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return messageGroups;
    }

    public synchronized void presetEndToEndPlMsgGroup() {
        // A cache flag plus an existing type-3 row both guard against creating a second preset
        // group. The early return below leaves the flag unset.
        if (AppLocalCache.isHasPresetedEndToEndPlMessage()) return;
        int currentUserId = App.getCurrentUser().getId();

        Cursor preSetCursor = query(genWhere(Struct.PL_GROUP_TYPE), buildArgs(PLMessage.MESSAGE_TYPE_END_TO_END), null);
        boolean preset = preSetCursor.moveToFirst();
        preSetCursor.close();
        if (preset) return;
        // The id is negative, and the same value serves as both group id and cache id, so later
        // upserts match this row by cache id.
        int callGroupId = cn.ixvaren.java.utils.StringUtil.genMinusUniqueId();
        com.talnetec.ixvaren.model.PLMessage message =
                new com.talnetec.ixvaren.model.PLMessage(callGroupId);
        message.setGroupCacheId(callGroupId);
        ArrayList<com.talnetec.ixvaren.model.User> users = new ArrayList<>();
        users.add(new com.talnetec.ixvaren.model.User(com.talnetec.ixvaren.model.User.MY_COMPUTER_UID, "我的电脑", ""));
        message.setMemberList(users);
        message.setOrgId(com.talnetec.ixvaren.AppConfig.OFFICIAL_ORG_ID);
        message.setType(PLMessage.MESSAGE_TYPE_END_TO_END);
        message.setMemberIds(currentUserId + "");
        // mtime is stored in seconds here, not milliseconds.
        message.setModifyTime(System.currentTimeMillis() / 1000L);

        ContentValues callPlValues = new ContentValues();
        callPlValues.put(Struct.PL_GROUP_ID, message.getGroupId());
        callPlValues.put(Struct.PL_GROUP_CACHE_ID, message.getGroupCacheId());
        callPlValues.put(Struct.MTIME, message.getModifyTime());
        callPlValues.put(Struct.ORG_ID, message.getOrgId());
        callPlValues.put(Struct.PL_GROUP_MEMBERS, message.getMemberIds());
        callPlValues.put(Struct.PL_GROUP_TYPE, message.getType());
        callPlValues.put(Struct.PL_GROUP_JSON, message.toJsonString());
        callPlValues.put(Struct.PL_UNREAD_COUNT, message.getNewMessageCount());
        insert(callPlValues);


        AppLocalCache.setHasPresetedEndToEndPlMessage(true);
    }

    /**
     * 获取两人的聊天组
     */
    public synchronized PLMessage getDualPlByMembers(String members) {
        PLMessage plMessage = null;
        int currentUserId = App.getCurrentUser().getId();
        // Finds a one-to-one group (type 1) or the type-3 group by its exact member-id string. If
        // several rows match, the newest is taken.
        String where = "my_id=" + currentUserId + " and (" + Struct.PL_GROUP_TYPE + "=1 or " +
                Struct.PL_GROUP_TYPE + "=3) and " +
                Struct.PL_GROUP_MEMBERS + "=?";
        Cursor cursor = query(Struct.TABLE_NAME, null, where, new String[]{String.valueOf(members)}, null, null,
                "mtime DESC", null);
        if (cursor.moveToFirst()) {
            try {
                JobManager jobManager = JobManagerHolder.getInstance().getPublishPersonalLetterJobManager();
                plMessage = new PLMessage(new JSONObject(cursor.getString(cursor.getColumnIndex(Struct.PL_GROUP_JSON))));
                plMessage.setNewMessageCount(cursor.getInt(cursor.getColumnIndex(Struct.PL_UNREAD_COUNT)));
                plMessage.setModifyTime(cursor.getLong(cursor.getColumnIndex(Struct.MTIME)));
                PersonalLetter lastPersonalLetter = plMessage.getLastMessage();
                if (lastPersonalLetter != null && lastPersonalLetter.getSendStatus() == IMessageGroup.SENDING) {
                    JobStatus jobStatus = jobManager.getJobStatus(lastPersonalLetter.getJobId(), false);
                    if (jobStatus == JobStatus.UNKNOWN) {// 任务不在队列中就是失败的
                        lastPersonalLetter.setSendStatus(IMessageGroup.SEND_NG);
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        cursor.close();
        return plMessage;
    }

    /**
     * 新增或更新多条聊天组
     *
     * @param messageGroups
     */
    public synchronized void insertOrUpdatePlGroups(List<BaseModel> messageGroups) {
        beginTransaction();
        for (BaseModel baseModel : messageGroups) {
            PLMessage plMessage = (PLMessage) baseModel;

            ContentValues values = new ContentValues();
            int plGroupId = plMessage.getGroupId();
            int plGroupCacheId = plMessage.getGroupCacheId();
            values.put(Struct.PL_GROUP_ID, plGroupId);
            values.put(Struct.PL_GROUP_CACHE_ID, plGroupCacheId);
            values.put(Struct.MTIME, plMessage.getModifyTime());
            values.put(Struct.ORG_ID, plMessage.getOrgId());
            values.put(Struct.PL_GROUP_MEMBERS, plMessage.getMemberIds());
            values.put(Struct.PL_GROUP_TYPE, plMessage.getType());
            values.put(Struct.PL_GROUP_JSON, plMessage.toJsonString());
            values.put(Struct.PL_UNREAD_COUNT, plMessage.getNewMessageCount());
            int rows;
            // Same upsert rule as messages: a negative cache id means a local group, matched by
            // cache id; otherwise the row is matched by the server group id.
            if (plGroupCacheId < 0) {
                rows = update(values, genWhere(Struct.PL_GROUP_CACHE_ID),
                        buildArgs(plGroupCacheId));
            } else {
                rows = update(values, genWhere(Struct.PL_GROUP_ID),
                        buildArgs(plGroupId));
            }
            if (rows <= 0) {
                insert(values);
            }
        }
        endTransaction();
    }

    /**
     * 新增或更新一条MessageGroup
     *
     * @param plMessage
     */
    public synchronized void insertOrUpdateOnePlMsgGroup(PLMessage plMessage) {

        int plGroupId = plMessage.getGroupId();
        int plGroupCacheId = plMessage.getGroupCacheId();
        int type = plMessage.getType();

        //如果有本地对话，则替换
        if (type == PLMessage.MESSAGE_TYPE_DUAL || type == PLMessage.MESSAGE_TYPE_END_TO_END) {
            if (plGroupCacheId >= 0) {
                // 若是两人聊天，根据members进行唯一性检测
                PLMessage existMessage = getDualPlByMembers(plMessage.getMemberIds());
                if (existMessage != null) {
                    int existGroupId = existMessage.getGroupId();
                    if (existGroupId < 0) {
                        // 把本地组下发送失败的消息转移到新的pl_group_id
                        PLMsgDao.getInstance().updatePlGroupIdOfFailedPersonalLetters(existGroupId, plGroupId);
                    }
                }
            }

        }
        ContentValues values = new ContentValues();
        values.put(Struct.PL_GROUP_ID, plGroupId);
        values.put(Struct.PL_GROUP_CACHE_ID, plGroupCacheId);
        values.put(Struct.MTIME, plMessage.getModifyTime());
        values.put(Struct.ORG_ID, plMessage.getOrgId());
        values.put(Struct.PL_GROUP_MEMBERS, plMessage.getMemberIds());
        values.put(Struct.PL_GROUP_TYPE, plMessage.getType());
        values.put(Struct.PL_UNREAD_COUNT, plMessage.getNewMessageCount());

        values.put(Struct.PL_GROUP_JSON, plMessage.toJsonString());

        String where;
        String[] whereArgs = null;

        // Two-person groups are matched by member string, so the local placeholder row is
        // overwritten in place rather than duplicated.
        if (type == PLMessage.MESSAGE_TYPE_DUAL || type == PLMessage.MESSAGE_TYPE_END_TO_END) {
            //两人通信的对话，如果替换掉占位符了，那么固定id为从服务端拉下来的id，
            //如果没有正占位符存在，plGroupId有可能是负的占位符，也可能是已经替换好的id
            where = Struct.PL_GROUP_MEMBERS + "=?";
            whereArgs = new String[]{String.valueOf(plMessage.getMemberIds())};
        } else if (plGroupCacheId < 0) {
            where = Struct.PL_GROUP_CACHE_ID + "=" + plGroupCacheId;
        } else {
            where = Struct.PL_GROUP_ID + "=" + plGroupId;
        }
        where += " and my_id=" + App.getCurrentUser().getId();

        int rows = update(values, where, whereArgs);
        if (rows <= 0) {
            insert(values);
        }
    }


    /**
     * 根据id删除一个MessageGroup
     *
     * @param plGroupId
     */
    public synchronized void deletePlGroup(int plGroupId) {
        delete(genWhere(Struct.PL_GROUP_ID), buildArgs(plGroupId));
    }


    /**
     * 清空本地数据库聊天组记录
     */
    public synchronized void clearPlMsgGroup() {
        delete(genWhere(), buildArgs());
    }

    /**
     * 判断id是否已经存在
     *
     * @param id
     * @return true 表示存在 false 表示不存在
     */
    public synchronized boolean isExisted(int id) {
        Cursor cursor = query(genWhere(Struct.PL_GROUP_ID), buildArgs(id), null);
        try {
            int count = cursor.getCount();
            if (count > 0) {
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }


    /**
     * 根据id查找聊天组 不存在则返回null
     *
     * @param id
     */
    public PLMessage getPlMsgByGroupId(int id) {
        // Reads the newest matching row only. Returns null when no row exists; the method is not
        // synchronized, unlike its neighbours.
        PLMessage plMessage = null;
        String where = genWhere(Struct.PL_GROUP_ID);
        String order = Struct.MTIME + " DESC";
        Cursor cursor = query(where, buildArgs(id), order);
        Gson gson = new GsonBuilder()
                .setExclusionStrategies(GsonExclusion.instance)
                .serializeNulls()
                .create();
        try {
            if (cursor.moveToFirst()) {
                JobManager jobManager = JobManagerHolder.getInstance().getPublishPersonalLetterJobManager();
                String json = cursor.getString(cursor.getColumnIndex(Struct.PL_GROUP_JSON));
                plMessage = gson.fromJson(json, PLMessage.class);
                plMessage.setNewMessageCount(cursor.getInt(cursor.getColumnIndex(Struct.PL_UNREAD_COUNT)));
                plMessage.setModifyTime(cursor.getLong(cursor.getColumnIndex(Struct.MTIME)));
                PersonalLetter lastPersonalLetter = plMessage.getLastMessage();
                if (lastPersonalLetter != null && lastPersonalLetter.getSendStatus() == IMessageGroup.SENDING) {
                    JobStatus jobStatus = jobManager.getJobStatus(lastPersonalLetter.getJobId(), false);
                    if (jobStatus == JobStatus.UNKNOWN) {// 任务不在队列中就是失败的
                        lastPersonalLetter.setSendStatus(IMessageGroup.SEND_NG);
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return plMessage;
    }


    /**
     * 获取未读消息条数
     *
     * @param plGroupId
     */
    public synchronized int getUnreadCount(int plGroupId) {
        String where = genWhere(Struct.PL_GROUP_ID);
        Cursor cursor = query(where, buildArgs(plGroupId), null);
        // Returns -1 when the group has no row, which tells a missing group apart from one with 0
        // unread.
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(Struct.PL_UNREAD_COUNT));
            }
        } finally {
            cursor.close();
        }
        return -1;
    }


    /**
     * 重置未读消息条数
     *
     * @param plGroupId
     */
    public synchronized void resetUnreadCount(int plGroupId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Struct.PL_UNREAD_COUNT, 0);

        update(contentValues, genWhere(Struct.PL_GROUP_ID)
                , buildArgs(plGroupId));

    }

    /**
     * 更新一个Group
     * increase 若要增大未读消息数
     */
    public synchronized PLMessage updateOnePlMsgGroup(PersonalLetter personalLetter, boolean increase) {
        PLMessage plMessage = getPlMsgByGroupId(personalLetter.getListId());
        if (plMessage != null) {
            plMessage.setModifyTime(personalLetter.getMtime());
            plMessage.setLastMessage(personalLetter);
            // 增加未读数
            if (increase) {
                plMessage.setNewMessageCount(plMessage.getNewMessageCount() + 1);
            }
            // The group row's mtime becomes the message's mtime, which changes its place in the
            // mtime DESC list.
            insertOrUpdateOnePlMsgGroup(plMessage);
        }

        return plMessage;
    }
}
