/*
 * Caches newsfeed items per channel in SQLite; each row holds an item's JSON, keyed by newsfeed_id
 * and tagged with the channel it was saved under. insertOrUpdateNewsfeeds writes a batch for one
 * channel, getAllNewsfeeds reads that channel's items back, and deleteNewsfeeds drops them. A
 * single shared instance serves all three, and each is synchronized on it.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.newsfeed.model.Newsfeed;

import java.util.ArrayList;
import java.util.List;

public class NewsfeedDao extends BaseSQLiteStorageDao {


    private static NewsfeedDao newsfeedDao = new NewsfeedDao();

    private NewsfeedDao() {
        super(Struct.TABLE_NAME);
    }

    public static NewsfeedDao getInstance() {
        return newsfeedDao;
    }

    private class Struct {
        public final static String TABLE_NAME = "t_newsfeed";
        public final static String CHANNEL_ID = "channel_id";
        public final static String NEWSFEED_ID = "newsfeed_id";
        public final static String NEWSFEED_JSON = "newsfeed_json";
    }

    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.CHANNEL_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.NEWSFEED_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.NEWSFEED_JSON, "TEXT"));


    }


    public synchronized List<BaseModel> getAllNewsfeeds(int channelId) {
        List<BaseModel> newsfeeds = new ArrayList<>();
        // No order is requested, so items come back in SQLite's row order.
        Cursor cursor = query(genWhere(Struct.CHANNEL_ID), buildArgs(channelId), null);
        Gson gson = new GsonBuilder().create();
        try {
            while (cursor.moveToNext()) {
                // Each row is parsed as a Newsfeed even though the list is typed as BaseModel.
                newsfeeds.add(gson.fromJson
                        (cursor.getString(cursor.getColumnIndex(Struct.NEWSFEED_JSON)),
                                Newsfeed.class));
            }
        } finally {
            cursor.close();
        }
        return newsfeeds;
    }

    public synchronized void insertOrUpdateNewsfeeds(int channelId, List<BaseModel> newsfeeds) {

        beginTransaction();
        for (BaseModel m : newsfeeds) {
            // Every element must be a Newsfeed; any other BaseModel makes this cast throw
            // ClassCastException.
            Newsfeed newsfeed = (Newsfeed) m;
            ContentValues cv = new ContentValues();
            cv.put(Struct.CHANNEL_ID, channelId);
            cv.put(Struct.NEWSFEED_JSON, newsfeed.toJsonString());
            cv.put(Struct.NEWSFEED_ID, newsfeed.getId());

            // The match is on newsfeed_id alone, so an item already stored under another channel
            // is updated in place and takes channelId: item 7 saved for channel 1 and then for
            // channel 2 is afterwards returned only for channel 2.
            int count = update(cv, genWhere(Struct.NEWSFEED_ID), buildArgs(newsfeed.getId()));
            if (count <= 0) {
                insert(cv);
            }
        }
        endTransaction();
    }

    /**
     * Removes every item tagged with this channel id.
     */
    public synchronized void deleteNewsfeeds(int channelId) {
        delete(genWhere(Struct.CHANNEL_ID), buildArgs(channelId));
    }
}
