/*
 * Keeps a local SQLite cache of feed posts (Weibo) grouped by organisation id, through one shared
 * instance. Each row stores the counters and flags as separate integer columns next to the post's
 * full JSON. When rows are read back, the JSON rebuilds the post and the column values then
 * replace the matching fields, so the columns are what count after an update. Writers either
 * replace one organisation's cache wholesale (delete, then batch insert) or change single rows
 * keyed by weibo id. Every public method is synchronized on the same instance, so calls run one at
 * a time.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Weibo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动物圈本地的缓存数据库
 */
public class WeiboDao extends BaseSQLiteStorageDao {

    /**
     * Private so that only the static instance below exists; the table name from Struct is handed
     * to the base DAO.
     */
    private WeiboDao() {
        super(Struct.TABLE_NAME);
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static WeiboDao weiboDao = new WeiboDao();

    public static WeiboDao getInstance() {
        return weiboDao;
    }

    /**
     * 数据库字段
     */
    public class Struct {

        public static final String TABLE_NAME = "t_home_weibo";

        // 动物圈ID
        public static final String WEIBO_ID = "weibo_id";

        // 动物圈作者ID
        public static final String USER_ID = "uid";

        // 企业号ID
        public static final String ORG_ID = "org_id";

        // 动物圈评论数
        public static final String COMMENT_COUNT = "comment_count";

        // 动物圈转发数
        public static final String TRANSPOND_COUNT = "transpond_count";

        // 动物圈点赞数
        public static final String LIKE_COUNT = "like_count";

        // 是否已经赞过
        public static final String HAS_LIKE = "has_like";

        // 是否置顶
        public static final String IS_CARD = "is_card";

        // 是否已读
        public static final String IS_CARD_READ = "is_read";

        // 动物圈其他信息，json字符串
        public static final String WEIBO_JSON = "weibo_json";

    }

    /**
     * Base columns are added first, then this table's own; all flags are stored as INTEGER 0/1 and
     * the remaining post data as one TEXT JSON column.
     */
    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.WEIBO_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.USER_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.ORG_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.COMMENT_COUNT,
                "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.TRANSPOND_COUNT,
                "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.LIKE_COUNT,
                "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.HAS_LIKE, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.IS_CARD, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.IS_CARD_READ,
                "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.WEIBO_JSON, "TEXT"));
    }






    /**
     * 查询数据库中最大动物圈ID
     */
    public synchronized int getMaxWeiboID(int orgid) {

        int maxID = 0;
        Cursor cursor = null;

        try {
            // Runs SELECT max(weibo_id) limited to one org; SQLite returns a single row whose
            // value is NULL when no row matches, and getInt then reads it as 0.
            cursor = query(new String[]{"max" + "(" + Struct.WEIBO_ID + ")"}, genWhere(Struct.ORG_ID), buildArgs(orgid), null);

            // With no row, or no matching posts, maxID stays 0, so a caller gets 0 for an empty
            // cache of that org.
            if (cursor != null && cursor.moveToNext()) {
                maxID = cursor.getInt(0);
                cursor.close();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return maxID;
    }

    /**
     * 更新动物圈缓存，先删后插入
     */
    public synchronized void updateWeiboCache(List<BaseModel> weiboList) {
        // The delete clears only the current user's default org, while the inserted rows take
        // their org from each post's company id, so the replacement is complete only when the list
        // belongs to that same org.
        deleteWeibo();

        addWeibo(weiboList);

    }

    /**
     * 批量插入动物圈
     */
    private synchronized void addWeibo(List<BaseModel> weiboList) {
        // The whole batch goes inside one base-class transaction, which is closed after the loop.
        beginTransaction();

        ContentValues values;
        Weibo weibo;
        for (BaseModel baseModel : weiboList) {
            // Each element must really be a Weibo; any other BaseModel throws ClassCastException
            // in the middle of the batch.
            weibo = (Weibo) baseModel;
            values = new ContentValues();
            values.put(Struct.WEIBO_ID, weibo.getWeiboId());
            values.put(Struct.ORG_ID, weibo.getCompanyId());
            values.put(Struct.COMMENT_COUNT, weibo.getComment());
            values.put(Struct.TRANSPOND_COUNT, weibo.getTranspondCount());
            values.put(Struct.LIKE_COUNT, weibo.getLikes());
            // Booleans are stored as 1 or 0; constructWeiboList treats only the value 1 as true.
            values.put(Struct.HAS_LIKE, weibo.hasLike() ? 1 : 0);
            values.put(Struct.IS_CARD, weibo.isTop() ? 1 : 0);
            values.put(Struct.IS_CARD_READ, weibo.isRead() ? 1 : 0);
            values.put(Struct.WEIBO_JSON, weibo.toJsonString());
            insert(values);
        }

        endTransaction();
    }

    /**
     * 插入单条动物圈
     */
    public synchronized void addOneWeibo(Weibo weibo) {
        // Inserts without looking for an existing row; insertOrUpdateOneWeibo is the variant that
        // tries an update by weibo id first.
        ContentValues values = new ContentValues();
        values.put(Struct.WEIBO_ID, weibo.getWeiboId());
        values.put(Struct.ORG_ID, weibo.getCompanyId());
        values.put(Struct.COMMENT_COUNT, weibo.getComment());
        values.put(Struct.TRANSPOND_COUNT, weibo.getTranspondCount());
        values.put(Struct.LIKE_COUNT, weibo.getLikes());
        values.put(Struct.HAS_LIKE, weibo.hasLike() ? 1 : 0);
        values.put(Struct.IS_CARD, weibo.isTop() ? 1 : 0);
        values.put(Struct.IS_CARD_READ, weibo.isRead() ? 1 : 0);
        values.put(Struct.WEIBO_JSON, weibo.toJsonString());
        insert(values);
    }

    /**
     * 当前登录用户的默认机构的动物圈
     */
    public synchronized List<BaseModel> getWeiBoList() {

        // The org comes from the logged-in user, so App.getCurrentUser() must be non-null when
        // this runs.
        int orgId = App.getCurrentUser().getDefaultOrgId();
        List<BaseModel> weiboList = new ArrayList<>();
        Cursor cursor;

        // 首先查询出未读的置顶动物圈
        cursor = query(genWhere(Struct.ORG_ID, Struct.IS_CARD, Struct.IS_CARD_READ), buildArgs(orgId, 1, 0), Struct.WEIBO_ID + " DESC", String.valueOf(DEFAUT_COUNT));
        try {

            // The first query has already taken pinned (is_card=1) and unread (is_read=0) posts of
            // the org, newest id first, limited to DEFAUT_COUNT.
            weiboList.addAll(constructWeiboList(cursor));

            // 不足20条时用已读的动物圈补齐
            int leftCount = DEFAUT_COUNT - weiboList.size();

            // 补齐
            if (weiboList.size() < DEFAUT_COUNT) {
                // The first cursor is closed before the variable is reassigned, so the finally
                // block closes only the second one.
                cursor.close();
                // The fill query takes read posts (is_read=1) of the same org, newest first; if 3
                // unread pinned posts were found, it asks for DEFAUT_COUNT minus 3 more rows, so
                // the list never exceeds DEFAUT_COUNT.
                cursor = query(genWhere(Struct.ORG_ID, Struct.IS_CARD_READ), buildArgs(orgId, 1), Struct.WEIBO_ID + " DESC", String.valueOf(leftCount));
                weiboList.addAll(constructWeiboList(cursor));
            }
        } finally {
            cursor.close();
        }
        return weiboList;

    }

    /**
     * Turns each cursor row into a Weibo; the caller owns the cursor and closes it.
     */
    private synchronized List<BaseModel> constructWeiboList(Cursor cursor) {

        List<BaseModel> weiboList = new ArrayList<>();

        String weiboJson;
        Weibo weibo;
        while (cursor.moveToNext()) {
            try {
                weiboJson = cursor.getString(cursor.getColumnIndex(Struct.WEIBO_JSON));
                // The post is rebuilt from its stored JSON, and the lines below then overwrite
                // counts and flags with the column values, which updateOneWeibo can change without
                // touching the JSON.
                weibo = new Weibo(new JSONObject(weiboJson));
                weibo.setComment(cursor.getInt(cursor.getColumnIndex(Struct.COMMENT_COUNT)));
                weibo.setTranspondCount(cursor.getInt(cursor.getColumnIndex(Struct.TRANSPOND_COUNT)));
                weibo.setLikes(cursor.getInt(cursor.getColumnIndex(Struct.LIKE_COUNT)));
                weibo.setTop(cursor.getInt(cursor.getColumnIndex(Struct.IS_CARD)) == 1);
                weibo.setRead(cursor.getInt(cursor.getColumnIndex(Struct.IS_CARD_READ)) == 1);
                weibo.setHasLike(cursor.getInt(cursor.getColumnIndex(Struct.HAS_LIKE)) == 1);
                // A row whose JSON fails to parse throws JSONException before this add and is
                // skipped silently, so the result can be shorter than the cursor.
                weiboList.add(weibo);
            } catch (JSONException e) {
            }
        }
        return weiboList;
    }

    /**
     * 删除当前机构的缓存的动物圈
     */
    public synchronized void deleteWeibo() {
        // Only rows of the current user's default org are removed; other orgs' cached posts stay.
        int orgId = App.getCurrentUser().getDefaultOrgId();
        delete(genWhere(Struct.ORG_ID), buildArgs(orgId));
    }

    /**
     * 清空动物圈缓存数据库
     */
    public synchronized void clearWeibo() {
        // An empty where with no arguments removes every row, whatever the org.
        delete(genWhere(), buildArgs());
    }

    /**
     * 删除单条动物圈
     */
    public synchronized boolean deleteOneWeibo(int weiboId) {

        // Removes every row with this weibo id in any org; the value returned below is false
        // whatever the delete did.
        delete(genWhere(Struct.WEIBO_ID), buildArgs(weiboId));

        return false;
    }

    /**
     * 更新单条动物圈详情
     */
    public synchronized void updateOneWeibo(Weibo weibo) {

        // WEIBO_JSON and WEIBO_ID are not written here, so the stored JSON keeps its old values
        // and the columns carry the new counts and flags.
        ContentValues values = new ContentValues();
        values.put(Struct.COMMENT_COUNT, weibo.getComment());
        values.put(Struct.TRANSPOND_COUNT, weibo.getTranspondCount());
        values.put(Struct.ORG_ID, weibo.getCompanyId());
        values.put(Struct.LIKE_COUNT, weibo.getLikes());
        values.put(Struct.HAS_LIKE, weibo.hasLike() ? 1 : 0);
        values.put(Struct.IS_CARD, weibo.isTop() ? 1 : 0);
        values.put(Struct.IS_CARD_READ, weibo.isRead() ? 1 : 0);
        update(values, genWhere(Struct.WEIBO_ID), buildArgs(weibo.getWeiboId()));

    }

    /**
    * 插入或更新单条动物圈
    */
    public synchronized void insertOrUpdateOneWeibo(Weibo weibo) {

        // 更新weibo
        ContentValues values = new ContentValues();

        values.put(Struct.WEIBO_ID, weibo.getWeiboId());
        values.put(Struct.ORG_ID, weibo.getCompanyId());
        values.put(Struct.COMMENT_COUNT, weibo.getComment());
        values.put(Struct.TRANSPOND_COUNT, weibo.getTranspondCount());
        values.put(Struct.LIKE_COUNT, weibo.getLikes());
        values.put(Struct.HAS_LIKE, weibo.hasLike() ? 1 : 0);
        values.put(Struct.IS_CARD, weibo.isTop() ? 1 : 0);
        values.put(Struct.IS_CARD_READ, weibo.isRead() ? 1 : 0);
        values.put(Struct.WEIBO_JSON, weibo.toJsonString());

        // The update touches every row with this weibo id; if it changed none, the same values,
        // including the JSON, are inserted as a new row.
        long updateCount = update(values, genWhere(Struct.WEIBO_ID), buildArgs(weibo.getWeiboId()));

        // 如果未更新到动物圈，则进行insert
        if (updateCount <= 0) {
            insert(values);
        }
    }

    /**
     * 将单条动物圈转移到另一个机构
     */
    public synchronized void transferWeibo(int weiboId, int orgId) {

        // Only the org column changes, so the post moves to the new org's cache, and deleteWeibo
        // or getWeiBoList for the old org no longer see it.
        ContentValues values = new ContentValues();
        values.put(Struct.ORG_ID, orgId);
        update(values, genWhere(Struct.WEIBO_ID), buildArgs(weiboId));

    }


}
