/*
 * Stores drafts of posts in a local SQLite table, each row keyed by draft id and holding the draft
 * as Gson JSON, its modification time, and, when present, the forwarded post's JSON. Writes try an
 * update by id and fall back to an insert. Reads return all drafts newest first, rebuilding each
 * draft with Gson and then attaching the forwarded post parsed from its own column. One shared
 * instance, with every method synchronized.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;
import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.gson.parser.IImageDeserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.model.WeiboDraft;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboDraftDao extends BaseSQLiteStorageDao {

    private WeiboDraftDao() {
        super(Struct.TABLE_NAME);
    }

    private static WeiboDraftDao weiboDraftDao = new WeiboDraftDao();

    public static WeiboDraftDao getInstance() {
        return weiboDraftDao;
    }

    /**
     * 数据库字段
     */
    public class Struct {

        public static final String TABLE_NAME = "t_wb_draft";

        // 动物圈草稿ID
        public static final String WB_DRAFT_ID = "id";

        // 动物圈草稿修改时间
        public static final String WB_DRAFT_MTIME = "mtime";

        // 动物圈草稿JSON字符串
        public static final String WB_DRAFT_JSON = "json";

        // 已经转发的动物圈的JSON字符串
        public static final String WB_DRAFT_WB = "weibo";

    }

    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.WB_DRAFT_JSON, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.WB_DRAFT_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.WB_DRAFT_MTIME, "INTEGER"));
        // The forwarded-post column is declared with extra options, and it stays NULL for drafts
        // saved without a forwarded post.
        columns.add(new SQLiteStorageManager.Column(Struct.WB_DRAFT_WB, "TEXT", false, false, null));
    }

    /**
     * 更新一条草稿数据
     */
    public synchronized void insertOrUpdateOneDraft(WeiboDraft draft) {

        ContentValues values = new ContentValues();
        values.put(Struct.WB_DRAFT_ID, draft.getId());
        values.put(Struct.WB_DRAFT_MTIME, draft.getMtime());
        values.put(Struct.WB_DRAFT_JSON, draft.toJson());
        // 保存草稿时转发的weibo
        if (draft.getWeibo() != null) {
            // The forwarded post is kept outside the draft JSON and is rebuilt separately in
            // queryDraftList.
            values.put(Struct.WB_DRAFT_WB, draft.getWeibo().toJsonString());
        }

        // 0表示未成功更新，插入
        if (update(values, genWhere(Struct.WB_DRAFT_ID),
                buildArgs(draft.getId())) <= 0) {
            // Reached when no row has this draft id; the same values are then inserted as a new
            // row.
            insert(values);
        }
    }

    /**
     * 删除草稿
     */
    public synchronized void deleteOnDraft(long id) {
        delete(genWhere(Struct.WB_DRAFT_ID), buildArgs(id));
    }

    /**
     * 获得草稿数量
     */
    public synchronized int getDraftCount() {
        Cursor cursor = query(genWhere(), buildArgs(),
                Struct.WB_DRAFT_MTIME + " DESC");
        try {
            // The count covers every row; the sort order has no effect on it.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * 清空草稿
     */
    public synchronized void clear() {
        delete(genWhere(), buildArgs());
    }

    /**
     * 获取数据库中所有动物圈草稿
     */
    public synchronized List<WeiboDraft> queryDraftList() {

        List<WeiboDraft> draftList = new ArrayList<WeiboDraft>();
        Cursor cursor = query(genWhere(), buildArgs(),
                Struct.WB_DRAFT_MTIME + " DESC");
        // The adapter lets Gson rebuild fields typed as the IImage interface, which Gson cannot
        // create on its own.
        Gson gson = new GsonBuilder().registerTypeAdapter(IImage.class, new IImageDeserializer()).create();
        WeiboDraft draft;
        try {
            while (cursor.moveToNext()) {
                draft = gson.fromJson(cursor.getString(cursor.getColumnIndex(Struct.WB_DRAFT_JSON)), WeiboDraft.class);

                //因为转发的微博可能为NULL，所以先判断，不为NULL时再反序列化
                String jsonStr = cursor.getString(cursor.getColumnIndex(Struct.WB_DRAFT_WB));
                // A NULL column means the draft was saved without a forwarded post, and the draft
                // then keeps whatever weibo the Gson JSON gave it.
                if (jsonStr != null) {
                    Weibo weibo = new Weibo(new JSONObject(jsonStr));
                    draft.setWeibo(weibo);
                }
                // A JSONException on any row ends the whole loop, so the returned list holds only
                // the drafts read before that row.
                draftList.add(draft);
            }
        } catch (JSONException e) {

        } finally {
            cursor.close();
        }
        return draftList;
    }
}
