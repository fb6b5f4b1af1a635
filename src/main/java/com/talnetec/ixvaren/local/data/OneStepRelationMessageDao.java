package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.path.android.jobqueue.JobStatus;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.IMessageGroup;
import com.talnetec.ixvaren.model.OneStepRelationMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for one-step relation messages in table t_osr_message, one shared instance. The message
 * JSON holds the full OneStepRelationMessage. A message not yet confirmed by the server has a
 * negative cache id and is matched by it; otherwise by its message id.
 */
public class OneStepRelationMessageDao extends BaseSQLiteStorageDao {

    private OneStepRelationMessageDao() {
        super(Struct.TABLE_NAME);
    }

    private static OneStepRelationMessageDao oneStepRelationMessageDao = new OneStepRelationMessageDao();

    public static OneStepRelationMessageDao getInstance() {
        return oneStepRelationMessageDao;
    }

    private class Struct {
        public static final String TABLE_NAME = "t_osr_message";

        public static final String RELATION_ID = "relation_id";

        public static final String MSG_ID = "msg_id";

        public static final String CACHE_ID = "cache_id";

        public static final String MSG_JSON = "msg_json";

        public static final String MTIME = "mtime";
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();

    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.RELATION_ID, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.MSG_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.CACHE_ID, "INTEGER", 0));
        columns.add(new SQLiteStorageManager.Column(Struct.MSG_JSON, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.MTIME, "INTEGER"));
    }

    /**
     * Up to count messages of a relation older than beforeMtime (0 = the newest ones), oldest
     * first.
     */
    public synchronized List<BaseModel> getOneStepRelationMessages(String relationId, long beforeMtime, int count) {
        List<BaseModel> messages = new ArrayList<>();
        String where;
        String[] args;
        if (beforeMtime > 0) {
            where = genWhere(Struct.RELATION_ID) + " and " + Struct.MTIME + "<?";
            String[] scoped = buildArgs(relationId);
            args = new String[]{scoped[0], scoped[1], String.valueOf(beforeMtime)};
        } else {
            where = genWhere(Struct.RELATION_ID);
            args = buildArgs(relationId);
        }
        Cursor cursor = query(where, args, Struct.MTIME + " DESC, " + Struct.MSG_ID + " DESC",
                String.valueOf(count));
        try {
            while (cursor.moveToNext()) {
                // Rows arrive newest first; inserting at index 0 returns them oldest first.
                messages.add(0, readMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    public synchronized OneStepRelationMessage getLatestOneStepRelationMessageByGroupId(String relationId) {
        Cursor cursor = query(genWhere(Struct.RELATION_ID), buildArgs(relationId),
                Struct.MTIME + " DESC", "1");
        try {
            if (cursor.moveToFirst()) {
                return readMessage(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    private OneStepRelationMessage readMessage(Cursor cursor) {
        OneStepRelationMessage message = gson.fromJson(
                cursor.getString(cursor.getColumnIndex(Struct.MSG_JSON)), OneStepRelationMessage.class);
        // A message still "sending" whose publish job is gone is shown as failed.
        if (message.getSendStatus() == IMessageGroup.SENDING
                && JobManagerHolder.getInstance().getPublishOneStepRelationMessageJobManager()
                .getJobStatus(message.getJobId(), false) == JobStatus.UNKNOWN) {
            message.setSendStatus(IMessageGroup.SEND_NG);
        }
        return message;
    }

    public synchronized void insertOrUpdateOneStepRelationMessages(List<BaseModel> messages) {
        beginTransaction();
        for (BaseModel model : messages) {
            insertOrUpdate((OneStepRelationMessage) model);
        }
        endTransaction();
    }

    public synchronized void insertOrUpdateOneStepRelationMessage(OneStepRelationMessage message) {
        insertOrUpdate(message);
    }

    private void insertOrUpdate(OneStepRelationMessage message) {
        ContentValues values = new ContentValues();
        values.put(Struct.RELATION_ID, message.getRelationId());
        values.put(Struct.MSG_ID, message.getMessageId());
        values.put(Struct.CACHE_ID, message.getCacheMessageId());
        values.put(Struct.MSG_JSON, gson.toJson(message));
        values.put(Struct.MTIME, message.getMtime());
        int rows;
        if (message.getCacheMessageId() < 0) {
            rows = update(values, genWhere(Struct.CACHE_ID), buildArgs(message.getCacheMessageId()));
        } else {
            rows = update(values, genWhere(Struct.MSG_ID), buildArgs(message.getMessageId()));
        }
        if (rows <= 0) {
            insert(values);
        }
    }

    public synchronized void deleteOneOneStepRelationMessage(long messageId) {
        delete(genWhere(Struct.MSG_ID), buildArgs(messageId));
    }

    public synchronized void clearOneStepRelationMessages(String relationId) {
        delete(genWhere(Struct.RELATION_ID), buildArgs(relationId));
    }
}
