/*
 * Caches meeting messages per serving in SQLite, one row per message holding its full JSON in
 * sm_json plus the sm_id, sm_cache_id, serving_id and mtime columns used for matching and
 * ordering. Writers look for an existing row by cache id or by server id and insert only when no
 * row was updated. Readers parse the JSON back with the shared Gson, and most of them then correct
 * the stored send status against the publish job queue. One instance is exposed through
 * getInstance, and every public method is synchronized on it, so calls from different threads run
 * one at a time.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.JobStatus;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.model.IMessageGroup;
import com.talnetec.ixvaren.model.MeetingMessage;
import com.talnetec.ixvaren.model.TypeData;
import com.talnetec.ixvaren.model.gson.TypeDataDeserializer;

import java.util.ArrayList;
import java.util.List;

public class MeetingMessageDao extends BaseSQLiteStorageDao {


    /**
     * Created eagerly when the class loads; the private constructor hands the table name to the
     * base DAO.
     */
    private static MeetingMessageDao meetingMessageDao = new MeetingMessageDao();

    private MeetingMessageDao() {
        super(Struct.TABLE_NAME);
    }

    public static MeetingMessageDao getInstance() {
        return meetingMessageDao;
    }

    /**
     * Needs the TypeData adapter so message payloads deserialize; every reader in this class uses
     * it.
     */
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(TypeData.class, new TypeDataDeserializer())
            .create();


    /**
     * Column names for the table; each must match a column added in fillColumns.
     */
    private class Struct {
        public final static String TABLE_NAME = "t_meeting_message";
        public final static String SM_ID = "sm_id";
        public final static String SM_CACHE_ID = "sm_cache_id";
        public final static String SM_JSON = "sm_json";
        public final static String SERVING_ID = "serving_id";
        public final static String MTIME = "mtime";

    }

    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        // The base class adds its own columns first; the queries here also filter on my_id, which
        // this method does not declare.
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.SERVING_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.SM_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.SM_CACHE_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.SM_JSON, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.MTIME, "INTEGER"));
    }

    /**
     * 获取消息列表
     *
     * @param servingId
     * @param mtimeBound 不为-1时只取mtime小于它的消息
     */
    public synchronized List<MeetingMessage> getServingMessageList(int servingId, long mtimeBound) {
        int my_id = App.getCurrentUser().getId();
        List<MeetingMessage> servingMessageList = new ArrayList<>();
        // Both values are ints concatenated straight into the clause, so this query passes no
        // selection arguments.
        String where = "my_id" + "=" + my_id + " and " +
                Struct.SERVING_ID + "=" + servingId;

        // Passing the mtime of the oldest message already shown loads the next older page; -1
        // loads the newest page.
        if (mtimeBound != -1) {
            where += " and " + Struct.MTIME + "<" + mtimeBound;
        }
        // Newest first and capped at DEFAUT_COUNT rows, so each page holds the most recent
        // messages below the bound.
        Cursor cursor = query(tableName, null, where, null, null, null, Struct.MTIME + " DESC", String.valueOf(DEFAUT_COUNT));
        try {

            // Looked up once and reused for every row in the loop.
            JobManager publishJobManager = JobManagerHolder.getInstance().getPublishMettingMessageJobManager();
            while (cursor.moveToNext()) {
                MeetingMessage message = gson.fromJson(cursor.getString
                        (cursor.getColumnIndex(Struct.SM_JSON)), MeetingMessage.class);
                // The serving id comes from the argument, not from the stored JSON.
                message.setServingId(servingId);

                //发送中但任务已不存在的消息视为发送失败
                if (message.getSendStatus() == IMessageGroup.SENDING &&
                        publishJobManager.getJobStatus(message.getJobId(), false) == JobStatus.UNKNOWN) {
                    message.setSendStatus(IMessageGroup.SEND_NG);
                }
                // Inserting at index 0 reverses the descending cursor, so the list runs oldest to
                // newest: rows with mtime 30, 20, 10 come back as [10, 20, 30].
                servingMessageList.add(0, message);
            }
        } finally {
            // Closed in finally so the cursor is released even when parsing a row throws.
            cursor.close();
        }
        return servingMessageList;
    }


    /**
     * 获取当前用户最新的消息
     */
    public synchronized MeetingMessage getLatestMessage() {
        // No serving filter here, so the single row returned is the newest across every serving
        // that genWhere's condition matches.
        String where = genWhere();
        Cursor cursor = query(tableName, null, where, buildArgs(), null, null, Struct.MTIME + " DESC", String.valueOf(1));
        try {
            if (cursor.moveToNext()) {

                // Unlike getServingMessageList, no serving id is set on this result.
                MeetingMessage message = gson.fromJson(cursor.getString
                        (cursor.getColumnIndex(Struct.SM_JSON)), MeetingMessage.class);

                //发送中但任务已不存在的消息视为发送失败
                if (message.getSendStatus() == IMessageGroup.SENDING &&
                        JobManagerHolder.getInstance().getPublishMettingMessageJobManager().getJobStatus(message.getJobId(), false) == JobStatus.UNKNOWN) {
                    message.setSendStatus(IMessageGroup.SEND_NG);
                }

                return message;
            } else
                return null;
        } finally {
            cursor.close();
        }
    }


    /**
     * 获取指定serving_id的最新消息
     *
     * @param servingId
     */
    public synchronized MeetingMessage getLatestMessage(int servingId) {
        // Returns the parsed JSON as stored, with no send-status check and no setServingId call;
        // getLastServingMessage runs the same query and adds both.
        Cursor cursor = query(genWhere(Struct.SERVING_ID), buildArgs(servingId), Struct.MTIME + " DESC", String.valueOf(1));
        try {
            if (cursor.moveToNext()) {
                return gson.fromJson(cursor.getString
                        (cursor.getColumnIndex(Struct.SM_JSON)), MeetingMessage.class);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }


    /**
     * Upserts every message between beginTransaction and endTransaction so the list is written as
     * one batch; an empty list just opens and closes the transaction.
     */
    public synchronized void insertOrUpdateServingMessages(List<MeetingMessage> messageList, int servingId) {
        beginTransaction();
        for (MeetingMessage message : messageList) {
            ContentValues cv = new ContentValues();
            int smId = message.getId();
            int cacheId = message.getCacheId();
            cv.put(Struct.SM_ID, smId);
            cv.put(Struct.SM_CACHE_ID, cacheId);
            cv.put(Struct.SERVING_ID, servingId);
            cv.put(Struct.SM_JSON, message.toJsonString());
            // The make date becomes mtime, the value getServingMessageList sorts and pages on.
            cv.put(Struct.MTIME, message.getMakeDate());

            int updateCount;
            // A negative cache id selects matching on sm_cache_id, otherwise on sm_id: cacheId -5
            // updates rows with sm_cache_id -5, while cacheId 0 with id 42 updates rows with sm_id
            // 42.
            if (cacheId < 0) {
                updateCount = update(cv, genWhere(Struct.SM_CACHE_ID), buildArgs(cacheId));
            } else {
                updateCount = update(cv, genWhere(Struct.SM_ID), buildArgs(smId));
            }
            // Only when no row matched is a new row inserted, so writing the same message twice
            // leaves one row.
            if (updateCount <= 0) {
                insert(cv);
            }
        }
        endTransaction();
    }

    /**
     * Same upsert rule as insertOrUpdateServingMessages for a single message, run without a
     * transaction.
     */
    public synchronized void insertOrUpdateServingMessage(MeetingMessage message, int servingId) {
        ContentValues cv = new ContentValues();
        int smId = message.getId();
        int cacheId = message.getCacheId();
        cv.put(Struct.SM_ID, smId);
        cv.put(Struct.SM_CACHE_ID, cacheId);
        cv.put(Struct.SERVING_ID, servingId);
        cv.put(Struct.SM_JSON, message.toJsonString());
        cv.put(Struct.MTIME, message.getMakeDate());

        int updateCount;
        if (cacheId < 0) {
            updateCount = update(cv, genWhere(Struct.SM_CACHE_ID), buildArgs(cacheId));
        } else {
            updateCount = update(cv, genWhere(Struct.SM_ID), buildArgs(smId));
        }
        if (updateCount <= 0) {
            insert(cv);
        }
    }


    /**
     * 获取最新的消息
     *
     * @param servingId 指定查询某个serving_id的消息
     */
    public synchronized MeetingMessage getLastServingMessage(int servingId) {
        Cursor cursor = query(genWhere(Struct.SERVING_ID), buildArgs(servingId), Struct.MTIME + " DESC", String.valueOf(1));
        try {
            if (cursor.moveToFirst()) {
                MeetingMessage message = gson.fromJson(cursor.getString
                        (cursor.getColumnIndex(Struct.SM_JSON)), MeetingMessage.class);

                if (message.getSendStatus() == IMessageGroup.SEND_NG &&
                        JobManagerHolder.getInstance().getPublishServingMessageJobManager()
                                .getJobStatus(message.getJobId(), false) == JobStatus.UNKNOWN) {
                    message.setSendStatus(IMessageGroup.SEND_NG);
                }
                // The serving id comes from the argument, as in getServingMessageList.
                message.setServingId(servingId);
                return message;
            } else
                return null;
        } finally {
            cursor.close();
        }
    }


    /**
     * Removes every row of this serving that also matches genWhere's condition.
     */
    public synchronized void deleteServingMessages(int servingId) {
        delete(genWhere(Struct.SERVING_ID), buildArgs(servingId));
    }

    /**
     * No serving filter, so this removes every row matched by genWhere().
     */
    public synchronized void clearServingMessages() {
        delete(genWhere(), buildArgs());
    }
}
