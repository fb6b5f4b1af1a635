/*
 * Stores servings in a table keyed by serving id, with each serving's JSON and its unread count
 * kept in a separate column. Readers rebuild each Serving from the JSON and overwrite its count
 * from the column. They also mark a last message still in SENDING as SEND_NG when the publish job
 * manager reports its job as UNKNOWN. Writers upsert by serving id, and updateOneServing chains a
 * read and a write to attach a new message. Keeping the count in its own column lets
 * resetUnreadCount clear it without rewriting the JSON.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.JobStatus;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.IMessageGroup;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMessage;

import java.util.ArrayList;
import java.util.List;

public class ServingDao extends BaseSQLiteStorageDao {
    /**
     * Eager singleton; the private constructor keeps it the only instance.
     */
    private static ServingDao servingDao = new ServingDao();

    public static ServingDao getInstance() {
        return servingDao;
    }

    private ServingDao() {
        super(Struct.TABLE_NAME);
    }

    /**
     * SERVING_ID is the key that every lookup, upsert and delete below filters on.
     */
    public class Struct {
        public static final String TABLE_NAME = "t_serving";

        public static final String SERVING_ID = "serving_id";

        public static final String SERVING_UNREAD_COUNT = "unread_count";
        public static final String SERVING_JSON = "serving_json";

    }

    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.SERVING_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.SERVING_UNREAD_COUNT, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.SERVING_JSON, "TEXT"));
    }

    /**
     * Returns the stored servings with the highest serving id first; an empty table gives an empty
     * list.
     */
    public synchronized List<BaseModel> getServingList() {
        List<BaseModel> servingList = new ArrayList<BaseModel>();
        Cursor cursor = query(tableName, null, genWhere(), buildArgs(),
                null, null, Struct.SERVING_ID + " DESC", null);
        Gson g = new GsonBuilder().serializeNulls().create();
        Serving serving = null;
        // Fetched once before the loop and reused for every row's job lookup.
        JobManager jobManager = JobManagerHolder.getInstance().getPublishServingMessageJobManager();
        ServingMessage lastMessage = null;
        try {
            while (cursor.moveToNext()) {
                serving = g
                        .fromJson(
                                cursor.getString(cursor.getColumnIndex(Struct.SERVING_JSON)),
                                Serving.class);
                // The column value replaces any count held in the JSON, and this is why
                // resetUnreadCount works by changing only the column.
                serving.setNewMessageCount(
                        cursor.getInt(cursor.getColumnIndex(Struct.SERVING_UNREAD_COUNT))
                );
                servingList.add(serving);
                lastMessage = serving.getLastMessage();
                // a message still "sending" with no live job is marked as failed
                if (lastMessage != null
                        && lastMessage.getSendStatus() == IMessageGroup.SENDING
                        && jobManager.getJobStatus(lastMessage.getJobId(), false) == JobStatus.UNKNOWN) {
                    lastMessage.setSendStatus(IMessageGroup.SEND_NG);
                }
            }
        } finally {
            cursor.close();
        }

        return servingList;
    }

    /**
     * Same rows, order and status correction as getServingList, but returned as a
     * List<MessageGroup>.
     */
    public synchronized List<MessageGroup> getServings() {
        List<MessageGroup> servingList = new ArrayList<>();
        Cursor cursor = query(tableName, null, genWhere(), buildArgs(),
                null, null, Struct.SERVING_ID + " DESC", null);
        Gson g = new GsonBuilder().serializeNulls().create();
        Serving serving = null;
        JobManager jobManager = JobManagerHolder.getInstance().getPublishServingMessageJobManager();
        ServingMessage lastMessage = null;
        try {
            while (cursor.moveToNext()) {
                serving = g
                        .fromJson(
                                cursor.getString(cursor.getColumnIndex(Struct.SERVING_JSON)),
                                Serving.class);
                serving.setNewMessageCount(
                        cursor.getInt(cursor.getColumnIndex(Struct.SERVING_UNREAD_COUNT))
                );
                servingList.add(serving);
                lastMessage = serving.getLastMessage();
                if (lastMessage != null
                        && lastMessage.getSendStatus() == IMessageGroup.SENDING
                        && jobManager.getJobStatus(lastMessage.getJobId(), false) == JobStatus.UNKNOWN) {
                    lastMessage.setSendStatus(IMessageGroup.SEND_NG);
                }
            }
        } finally {
            cursor.close();
        }
        return servingList;
    }

    /**
     * Returns null when no row has this id. Otherwise it uses the first matching row and applies
     * the same count override and status correction as the list readers.
     */
    public Serving getServingById(int servingId) {
        Cursor cursor = query(tableName, null, genWhere(Struct.SERVING_ID),
                buildArgs(servingId), null, null, Struct.SERVING_ID + " DESC", null);
        Gson g = new GsonBuilder().serializeNulls().create();
        Serving serving = null;
        try {
            if (cursor.moveToFirst()) {
                serving = g
                        .fromJson(
                                cursor.getString(cursor.getColumnIndex(Struct.SERVING_JSON)),
                                Serving.class);
                serving.setNewMessageCount(
                        cursor.getInt(cursor.getColumnIndex(Struct.SERVING_UNREAD_COUNT))
                );
                JobManager jobManager = JobManagerHolder.getInstance().getPublishServingMessageJobManager();
                ServingMessage lastMessage = serving.getLastMessage();
                if (lastMessage != null
                        && lastMessage.getSendStatus() == IMessageGroup.SENDING
                        && jobManager.getJobStatus(lastMessage.getJobId(), false) == JobStatus.UNKNOWN) {
                    lastMessage.setSendStatus(IMessageGroup.SEND_NG);
                }
            }
        } finally {
            cursor.close();
        }
        return serving;
    }

    public synchronized void insertOrUpdateServings(List<BaseModel> servings) {
        // Every upsert in the loop runs between beginTransaction and endTransaction. Each element
        // is cast to Serving, so a list holding any other BaseModel throws ClassCastException.
        beginTransaction();
        for (BaseModel model : servings) {
            ContentValues values = new ContentValues();
            Serving serving = (Serving) model;
            int servingId = serving.getId();
            values.put(Struct.SERVING_ID, servingId);
            values.put(Struct.SERVING_UNREAD_COUNT, serving.getNewMessageCount());
            values.put(Struct.SERVING_JSON, serving.toJsonString());
            // The update is keyed on serving_id, and a new row is inserted only when no row
            // changed (count 0).
            long count = update(values, genWhere(Struct.SERVING_ID), buildArgs(servingId));
            if (count <= 0)
                insert(values);
        }
        endTransaction();
    }

    /**
     * Single-serving form of the same upsert; the JSON and the count column are written with the
     * same count.
     */
    public synchronized void insertOrUpdateServing(Serving serving) {
        int servingId = serving.getId();
        ContentValues values = new ContentValues();
        values.put(Struct.SERVING_ID, servingId);
        values.put(Struct.SERVING_UNREAD_COUNT, serving.getNewMessageCount());
        values.put(Struct.SERVING_JSON, serving.toJsonString());
        long count = update(values, genWhere(Struct.SERVING_ID), buildArgs(servingId));
        if (count <= 0)
            insert(values);
    }

    public synchronized void deleteServing(int servingId) {
        delete(genWhere(Struct.SERVING_ID), buildArgs(servingId));
    }

    /**
     * Deletes with the base where clause and no extra column, so every row that clause matches is
     * removed.
     */
    public synchronized void clearServings() {
        delete(genWhere(), buildArgs());

    }

    /**
     * Only the count column changes; the stored JSON keeps its old count, which the readers then
     * overwrite with 0.
     */
    public synchronized void resetUnreadCount(int servingId) {
        ContentValues values = new ContentValues();
        values.put(Struct.SERVING_UNREAD_COUNT, 0);
        update(values, genWhere(Struct.SERVING_ID), buildArgs(servingId));
    }

    /**
     * Requires a stored serving for the message's serving id. It sets the serving's modify time to
     * the message's make date and its last message to this message. When isAddNewCount is true it
     * adds one to the unread count (for example, 3 becomes 4). It then writes the serving back
     * through insertOrUpdateServing and returns it.
     */
    public Serving updateOneServing(ServingMessage message, boolean isAddNewCount) {
        Serving serving = getServingById(message.getServingId());
        serving.setModifyTime(message.getMakeDate());
        serving.setLastMessage(message);
        if (isAddNewCount)
            serving.setNewMessageCount(serving.getNewMessageCount() + 1);
        insertOrUpdateServing(serving);
        return serving;
    }

}
