/*
 * Keeps notice center messages in SQLite: each row stores a message's full JSON plus its id and
 * several text columns copied from it. Readers rebuild messages from the JSON alone through
 * buildNoticeCenterMessage, returning null or skipping the row when the JSON fails to parse.
 * Writers upsert by ncm_id. Ordering and paging use ncm_id, as there is no time column. The copied
 * card title and content columns are what search matches against.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.NoticeCenterMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeCenterMessageDao extends BaseSQLiteStorageDao {

    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way in.
     */
    private static NoticeCenterMessageDao instance = new NoticeCenterMessageDao();

    /**
     * The msg_* and card_* columns repeat fields of the message next to its JSON; only the card
     * columns are read back, and only by search.
     */
    private class Struct {
        public final static String TABLE_NAME = "t_ncm";
        public final static String NCM_ID = "ncm_id";
        public final static String NCM_JSON = "ncm_json";
        public final static String MSG_TITLE = "msg_title";
        public final static String MSG_CONTENT = "msg_content";
        public final static String MSG_FROM = "msg_from";
        public final static String CARD_TITLE = "card_title";
        public final static String CARD_CONTENT = "card_content";
    }

    public static NoticeCenterMessageDao getInstance() {
        return instance;
    }

    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.NCM_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.NCM_JSON, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.MSG_TITLE, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.MSG_CONTENT, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.MSG_FROM, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.CARD_TITLE, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.CARD_CONTENT, "TEXT"));
    }


    private NoticeCenterMessageDao() {
        super(Struct.TABLE_NAME);
    }

    public synchronized NoticeCenterMessage getLatestNoticeCenterMessage() {
        String where = genWhere();
        // Highest ncm_id first with a limit of 1, so the newest message is judged by id.
        Cursor cursor = query(tableName, null, where, buildArgs(),
                null, null, Struct.NCM_ID + " DESC", "1");
        try {
            if (cursor.moveToNext()) {
                try {
                    return buildNoticeCenterMessage(cursor);
                } catch (JSONException e) {
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }


    /**
     * @param anchor 若大于0，则只获取ncm_id小于anchor的消息
     */
    public synchronized List<BaseModel> getNoticeCenterMessageList(long anchor) {
        List<BaseModel> muList = new ArrayList<>();

        int my_id = App.getCurrentUser().getId();
        // With anchor 0 or below there is no id filter; with anchor 500 only ids below 500 are
        // read, so passing the smallest id already loaded gives the next older page.
        String where = "my_id" + "=" + my_id + (anchor > 0 ? (" and " + Struct.NCM_ID + "<" + anchor)
                : "");

        // Newest first, capped at DEFAUT_COUNT rows.
        Cursor cursor = query(tableName, null, where, null,
                null, null, Struct.NCM_ID + " DESC", String.valueOf(DEFAUT_COUNT));
        try {
            while (cursor.moveToNext()) {
                try {
                    // Inserting at index 0 reverses the descending cursor, so ids 9, 8, 7 come
                    // back as [7, 8, 9].
                    muList.add(0, buildNoticeCenterMessage(cursor));
                } catch (JSONException e) {
                    // Skipped rows make a page shorter than DEFAUT_COUNT, so a short page does not
                    // by itself mean no older messages remain.
                    continue;
                }
            }
        } finally {
            cursor.close();
        }
        return muList;
    }


    /**
     * Only the ncm_json column is used; a stored value that is not a JSON object makes the
     * JSONObject constructor throw JSONException, which each caller catches.
     */
    private synchronized NoticeCenterMessage buildNoticeCenterMessage(Cursor cursor) throws JSONException {
        return new NoticeCenterMessage
                (new JSONObject
                        (cursor.getString
                                (cursor.getColumnIndex(Struct.NCM_JSON)))
                );
    }

    public synchronized void insertOrUpdateNoticeCenterMessage(NoticeCenterMessage message) {
        ContentValues values = new ContentValues();
        values.put(Struct.NCM_ID, message.getId());
        values.put(Struct.NCM_JSON, message.getJsonString());
        values.put(Struct.MSG_TITLE, message.getTitle());
        values.put(Struct.MSG_CONTENT, message.getMessage());
        values.put(Struct.MSG_FROM, message.getFrom());
        // getLeftCard() is dereferenced, so it must return a non-null card for every saved
        // message.
        values.put(Struct.CARD_TITLE, message.getLeftCard().getTitle());
        values.put(Struct.CARD_CONTENT, message.getLeftCard().getMessage());

        // Updates the row with this ncm_id and inserts only when none matched, so saving a message
        // twice keeps one row.
        int updateCount = update(values, genWhere(Struct.NCM_ID), buildArgs(message.getId()));
        if (updateCount <= 0) {
            insert(values);
        }
    }

    public synchronized void insertOrUpdateNoticeCenterMessages(List<BaseModel> messageList) {
        beginTransaction();
        for (BaseModel bm : messageList) {
            // Every element must be a NoticeCenterMessage, or this cast throws ClassCastException.
            NoticeCenterMessage message = (NoticeCenterMessage) bm;
            ContentValues values = new ContentValues();
            values.put(Struct.NCM_ID, message.getId());
            values.put(Struct.NCM_JSON, message.getJsonString());
            values.put(Struct.MSG_TITLE, message.getTitle());
            values.put(Struct.MSG_CONTENT, message.getMessage());
            values.put(Struct.MSG_FROM, message.getFrom());
            values.put(Struct.CARD_TITLE, message.getLeftCard().getTitle());
            values.put(Struct.CARD_CONTENT, message.getLeftCard().getMessage());
            int updateCount = update(values, genWhere(Struct.NCM_ID), buildArgs(message.getId()));
            if (updateCount <= 0) {
                insert(values);
            }
        }
        endTransaction();
    }

    public List<BaseModel> search(String keyword) {
        List<BaseModel> baseModels = new ArrayList<>();

        int my_id = App.getCurrentUser().getId();
        // The keyword is passed twice as a bound argument, once per LIKE; any % or _ inside it
        // still acts as a LIKE wildcard.
        String likeArg = "%" + keyword + "%";
        String where = "my_id" + "=" + my_id + " and (" + Struct.CARD_TITLE + " like ?"
                + " or " + Struct.CARD_CONTENT + " like ?)";

        // A null limit means every matching message is returned, not just one page.
        Cursor cursor = query(tableName, null, where, new String[]{likeArg, likeArg},
                null, null, Struct.NCM_ID + " DESC", null);
        try {
            while (cursor.moveToNext()) {
                try {
                    // Inserting at index 0 turns the descending cursor into ascending ncm_id
                    // order, and rows that fail to parse are left out.
                    baseModels.add(0, buildNoticeCenterMessage(cursor));
                } catch (JSONException e) {
                    continue;
                }
            }
        } finally {
            cursor.close();
        }
        return baseModels;
    }

}
