package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.path.android.jobqueue.JobStatus;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.model.IMessageGroup;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.OneStepRelationMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for one-step relations in table t_one_step_relation, one shared instance. The relation JSON
 * holds the full OneStepRelation; the unread-count, mtime and is_del columns override the JSON
 * values when a relation is read. A relation removed from the message list is kept with is_del 1
 * and shows again when a new message arrives.
 */
public class OneStepRelationDao extends BaseSQLiteStorageDao {

    private OneStepRelationDao() {
        super(Struct.TABLE_NAME);
    }

    private static OneStepRelationDao oneStepRelationDao = new OneStepRelationDao();

    public static OneStepRelationDao getInstance() {
        return oneStepRelationDao;
    }

    private class Struct {
        public static final String TABLE_NAME = "t_one_step_relation";

        public static final String RELATION_ID = "relation_id";

        public static final String UNREAD_COUNT = "unread_count";

        public static final String MTIME = "mtime";

        public static final String IS_DEL = "is_del";

        public static final String RELATION_JSON = "relation_json";
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();

    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.RELATION_ID, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.UNREAD_COUNT, "INTEGER", 0));
        columns.add(new SQLiteStorageManager.Column(Struct.MTIME, "INTEGER", 0));
        columns.add(new SQLiteStorageManager.Column(Struct.IS_DEL, "INTEGER", 0));
        columns.add(new SQLiteStorageManager.Column(Struct.RELATION_JSON, "TEXT"));
    }

    /**
     * 消息列表中显示的一步关联(未被删除的)
     */
    public synchronized List<OneStepRelation> getDisplayRelations() {
        return readRelations(genWhere(Struct.IS_DEL), buildArgs(0));
    }

    public synchronized List<OneStepRelation> getAllRelations() {
        return readRelations(genWhere(), buildArgs());
    }

    private List<OneStepRelation> readRelations(String where, String[] args) {
        List<OneStepRelation> relations = new ArrayList<>();
        Cursor cursor = query(where, args, Struct.MTIME + " DESC");
        try {
            while (cursor.moveToNext()) {
                OneStepRelation relation = gson.fromJson(
                        cursor.getString(cursor.getColumnIndex(Struct.RELATION_JSON)), OneStepRelation.class);
                relation.setNewMessageCount(cursor.getInt(cursor.getColumnIndex(Struct.UNREAD_COUNT)));
                relation.setModifyTime(cursor.getLong(cursor.getColumnIndex(Struct.MTIME)));
                relation.setDel(cursor.getInt(cursor.getColumnIndex(Struct.IS_DEL)) == 1);
                // A latest message still "sending" whose publish job is gone is shown as failed.
                OneStepRelationMessage latest = relation.getLatestMessage();
                if (latest != null && latest.getSendStatus() == IMessageGroup.SENDING
                        && JobManagerHolder.getInstance().getPublishOneStepRelationMessageJobManager()
                        .getJobStatus(latest.getJobId(), false) == JobStatus.UNKNOWN) {
                    latest.setSendStatus(IMessageGroup.SEND_NG);
                }
                relations.add(relation);
            }
        } finally {
            cursor.close();
        }
        return relations;
    }

    public synchronized void clearOneStepRelation() {
        delete(genWhere(), buildArgs());
    }

    public synchronized void insertOrUpdateRelations(List<OneStepRelation> relations) {
        beginTransaction();
        for (OneStepRelation relation : relations) {
            insertOrUpdate(relation);
        }
        endTransaction();
    }

    public synchronized void insertOrUpdateOneRelatioon(OneStepRelation relation) {
        insertOrUpdate(relation);
    }

    private void insertOrUpdate(OneStepRelation relation) {
        ContentValues values = new ContentValues();
        values.put(Struct.RELATION_ID, relation.getId());
        values.put(Struct.UNREAD_COUNT, relation.getNewMessageCount());
        values.put(Struct.MTIME, relation.getModifyTime());
        values.put(Struct.IS_DEL, relation.isDel() ? 1 : 0);
        values.put(Struct.RELATION_JSON, gson.toJson(relation));
        int rows = update(values, genWhere(Struct.RELATION_ID), buildArgs(relation.getId()));
        if (rows <= 0) {
            insert(values);
        }
    }

    /**
     * A pushed (or sent) message becomes the relation's latest message; the relation shows again
     * in the message list, and with increase its unread count grows by one.
     *
     * @return the updated relation, or null when the relation is not stored
     */
    public synchronized OneStepRelation updateOneRelation(OneStepRelationMessage message, boolean increase) {
        List<OneStepRelation> relations = readRelations(genWhere(Struct.RELATION_ID),
                buildArgs(message.getRelationId()));
        if (relations.isEmpty()) {
            return null;
        }
        OneStepRelation relation = relations.get(0);
        relation.setLatestMessage(message);
        relation.setModifyTime(message.getMtime());
        relation.setDel(false);
        if (increase) {
            relation.setNewMessageCount(relation.getNewMessageCount() + 1);
        }
        insertOrUpdate(relation);
        return relation;
    }

    /**
     * 从消息列表中删除一步关联(保留记录,标记为已删除)
     */
    public synchronized void deleteRelation(String relationId) {
        ContentValues values = new ContentValues();
        values.put(Struct.IS_DEL, 1);
        update(values, genWhere(Struct.RELATION_ID), buildArgs(relationId));
    }

    public synchronized void resetUnreadCount(String relationId) {
        ContentValues values = new ContentValues();
        values.put(Struct.UNREAD_COUNT, 0);
        update(values, genWhere(Struct.RELATION_ID), buildArgs(relationId));
    }
}
