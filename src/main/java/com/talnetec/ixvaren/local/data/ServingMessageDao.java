/*
 * Stores serving messages, one row per message, with its serving id, server id, cache id, JSON and
 * make time. Reads page backwards in time for the current user and return the messages oldest
 * first. They also correct messages left in SENDING when the publish job manager reports their job
 * as UNKNOWN. Writes find a row by cache id when the cache id is negative and by server id
 * otherwise, and insert when nothing matched, so a message stored under a negative cache id keeps
 * being found by it.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.path.android.jobqueue.JobStatus;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.model.IMessageGroup;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.model.TypeData;
import com.talnetec.ixvaren.model.gson.TypeDataDeserializer;

import java.util.ArrayList;
import java.util.List;

public class ServingMessageDao extends BaseSQLiteStorageDao {

    private static ServingMessageDao servingMessageDao = new ServingMessageDao();

    public static ServingMessageDao getInstance() {
        return servingMessageDao;
    }

    /**
     * Shared by all reads; the TypeDataDeserializer is registered so that TypeData values inside
     * the ServingMessage JSON are built by it.
     */
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(TypeData.class, new TypeDataDeserializer()).create();

    private ServingMessageDao() {
        super(Struct.TABLE_NAME);
    }

    private class Struct {
        public static final String TABLE_NAME = "t_serving_message";

        public static final String SM_ID = "sm_id";

        public static final String SM_CACHE_ID = "sm_cache_id";

        public static final String SERVING_ID = "serving_id";

        public static final String SM_JSON = "sm_json";

        public static final String MTIME = "mtime";
    }

    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.SERVING_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.SM_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.SM_CACHE_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.SM_JSON, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.MTIME, "INTEGER"));
    }

    /**
     * Pass -1 for the newest page. Any other value, negative or not, adds mtime < beforeTimeStamp;
     * for example, 1000 keeps rows with mtime 999 and below.
     */
    public synchronized List<ServingMessage> getServingMessageList(int servingId, long beforeTimeStamp) {
        final int myid = App.getCurrentUser().getId();
        List<ServingMessage> mList = new ArrayList<ServingMessage>();
        String where = "";
        if (beforeTimeStamp == -1) {
            where = "my_id" + "=" + myid + " and " + Struct.SERVING_ID + "=" + servingId;
        } else {
            where = "my_id" + "=" + myid + " and " + Struct.SERVING_ID + "=" + servingId
                    + " and " + Struct.MTIME + "<" + beforeTimeStamp;
        }
        String limit = "" + DEFAUT_COUNT;
        // sm_id breaks ties between messages with equal mtime.
        String orderBy = Struct.MTIME + " DESC, " + Struct.SM_ID + " DESC";
        // The where clause is literal SQL built from the current user's id and the arguments, so
        // no where arguments are passed, and at most DEFAUT_COUNT rows come back.
        Cursor cursor = query(where, null, orderBy, limit);
        ServingMessage message = null;
        try {
            while (cursor.moveToNext()) {
                message = gson.fromJson(cursor.getString(cursor
                                .getColumnIndex(Struct.SM_JSON)),
                        ServingMessage.class);
                // a message still "sending" with no live job is marked as failed
                if (message.getSendStatus() == IMessageGroup.SENDING
                        && JobManagerHolder.getInstance().getPublishServingMessageJobManager()
                        .getJobStatus(message.getJobId(), false) == JobStatus.UNKNOWN) {
                    message.setSendStatus(IMessageGroup.SEND_NG);
                }
                // The servingId passed in replaces whatever serving id the JSON held.
                message.setServingId(servingId);
                // Rows arrive newest first and each is put at index 0, so the list ends oldest
                // first: mtimes 30, 20, 10 give [10, 20, 30].
                mList.add(0, message);
            }
        } finally {
            cursor.close();
        }
        return mList;
    }

    /**
     * Returns null when the serving has no stored message. Otherwise it returns the row with the
     * largest mtime, corrected and tagged with the serving id like the list reader.
     */
    public synchronized ServingMessage getLastServingMessage(int servingId) {

        String where = genWhere(Struct.SERVING_ID);
        String[] whereArgs = buildArgs(servingId);
        String orderBy = Struct.MTIME + " DESC";
        ServingMessage message = null;
        Cursor cursor = query(where, whereArgs, orderBy, "" + 1);

        try {
            if (!cursor.moveToFirst()) {
                // The finally block still closes the cursor on this early return.
                return null;
            }
            message = gson.fromJson(cursor.getString(cursor
                            .getColumnIndex(Struct.SM_JSON)),
                    ServingMessage.class);
            if (message.getSendStatus() == IMessageGroup.SENDING
                    && JobManagerHolder.getInstance().getPublishServingMessageJobManager()
                    .getJobStatus(message.getJobId(), false) == JobStatus.UNKNOWN) {
                message.setSendStatus(IMessageGroup.SEND_NG);
            }
            message.setServingId(servingId);
        } finally {
            cursor.close();
        }
        return message;
    }

    /**
     * Runs the same per-message upsert as insertOrUpdateServingMessage between beginTransaction
     * and endTransaction, and stores every message under the given servingId.
     */
    public synchronized void insertOrUpdateServingMessages(
            List<ServingMessage> messages, int servingId) {
        beginTransaction();
        for (ServingMessage sm : messages) {
            ContentValues values = new ContentValues();
            int smid = sm.getId();
            int smCacheId = sm.getCacheId();
            values.put(Struct.SM_ID, smid);
            values.put(Struct.SM_CACHE_ID, smCacheId);
            values.put(Struct.SERVING_ID, servingId);
            values.put(Struct.SM_JSON, sm.toJsonString());
            values.put(Struct.MTIME, sm.getMakeDate());
            long count;
            // A negative cache id makes the cache-id column the key; for example, -3 updates the
            // row with sm_cache_id -3. A cache id of zero or more uses sm_id instead.
            if (smCacheId < 0) {
                count = update(values, genWhere(Struct.SM_CACHE_ID),
                        buildArgs(smCacheId));
            } else {
                count = update(values, genWhere(Struct.SM_ID),
                        buildArgs(smid));
            }
            // Nothing matched, so the message is new and gets its own row.
            if (count <= 0) {
                insert(values);
            }
        }
        endTransaction();
    }

    public synchronized void insertOrUpdateServingMessage(
            ServingMessage message, int servingId) {
        ContentValues values = new ContentValues();
        int smid = message.getId();
        int smCacheId = message.getCacheId();
        values.put(Struct.SM_ID, smid);
        values.put(Struct.SM_CACHE_ID, smCacheId);
        values.put(Struct.SERVING_ID, servingId);
        values.put(Struct.SM_JSON, message.toJsonString());
        values.put(Struct.MTIME, message.getMakeDate());
        long count;
        if (smCacheId < 0) {
            count = update(values, genWhere(Struct.SM_CACHE_ID),
                    buildArgs(smCacheId));
        } else {
            count = update(values, genWhere(Struct.SM_ID),
                    buildArgs(smid));
        }
        if (count <= 0) {
            insert(values);
        }

    }

    /**
     * Both deletes return the int that delete gives back for rows matching the key.
     */
    public synchronized int deleteServingMessages(int servingId) {
        return delete(genWhere(Struct.SERVING_ID), buildArgs(servingId));
    }

    public synchronized int deleteMessageById(int messageId) {
        return delete(genWhere(Struct.SM_ID), buildArgs(messageId));
    }

    /**
     * Filters only on the base where clause, so every row it matches is removed.
     */
    public synchronized void clearServingMessages() {
        delete(genWhere(), buildArgs());
    }

}
