/*
 * Stores newsfeed channels in SQLite, one row per channel holding its JSON, its id and a 0/1 added
 * flag. Writers upsert by channel_id, and readers rebuild channels from the JSON. Two of the three
 * list readers take the added flag from the column instead of the JSON. One eagerly created
 * instance is shared through getInstance, and every public method is synchronized on it.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.ui.newsfeed.model.NewsfeedChannel;

import java.util.ArrayList;
import java.util.List;

public class NewsfeedChannelDao extends BaseSQLiteStorageDao {


    private static NewsfeedChannelDao newsfeedChannelDao = new NewsfeedChannelDao();

    private NewsfeedChannelDao() {
        super(Struct.TABLE_NAME);
    }

    public static NewsfeedChannelDao getInstance() {
        return newsfeedChannelDao;
    }

    /**
     * Column names shared by fillColumns, the queries and the writers.
     */
    private class Struct {
        public final static String TABLE_NAME = "t_newsfeed_channel";
        public final static String CHANNEL_ID = "channel_id";
        public final static String ADDED_STATE = "added_state";
        public final static String CHANNEL_JSON = "channel_json";
    }

    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.CHANNEL_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.ADDED_STATE, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.CHANNEL_JSON, "TEXT"));
    }


    public synchronized List<NewsfeedChannel> getAllChannel() {
        List<NewsfeedChannel> newsfeedChannels = new ArrayList<>();
        // No sort order is given, so channels come back in whatever order SQLite returns the rows.
        Cursor cursor = query(genWhere(), buildArgs(), null);
        Gson gson = new GsonBuilder().create();
        try {
            while (cursor.moveToNext()) {
                NewsfeedChannel channel = gson.fromJson(cursor.getString
                        (cursor.getColumnIndex(Struct.CHANNEL_JSON)), NewsfeedChannel.class);
                // Any stored value other than 1, including 0, gives hasAdded false.
                channel.setHasAdded(cursor.getInt
                        (cursor.getColumnIndex(Struct.ADDED_STATE)) == 1);
                newsfeedChannels.add(channel);
            }
        } finally {
            cursor.close();
        }
        return newsfeedChannels;
    }

    public synchronized List<NewsfeedChannel> getAddedChannels() {
        List<NewsfeedChannel> newsfeedChannels = new ArrayList<>();
        Cursor cursor = query(genWhere(Struct.ADDED_STATE), buildArgs("1"), null);
        Gson gson = new GsonBuilder().create();
        try {
            while (cursor.moveToNext()) {
                NewsfeedChannel channel = gson.fromJson(cursor.getString
                        (cursor.getColumnIndex(Struct.CHANNEL_JSON)), NewsfeedChannel.class);
                // Every row here has added_state 1, so the flag is set directly.
                channel.setHasAdded(true);
                newsfeedChannels.add(channel);
            }
        } finally {
            cursor.close();
        }
        return newsfeedChannels;
    }

    public synchronized List<NewsfeedChannel> getUnAddedChannels() {
        List<NewsfeedChannel> newsfeedChannels = new ArrayList<>();
        // The added flag is left as it was deserialized from the JSON; it is not forced to false.
        Cursor cursor = query(genWhere(Struct.ADDED_STATE), buildArgs("0"), null);
        Gson gson = new GsonBuilder().create();
        try {
            while (cursor.moveToNext()) {
                NewsfeedChannel channel = gson.fromJson(cursor.getString
                        (cursor.getColumnIndex(Struct.CHANNEL_JSON)), NewsfeedChannel.class);
                newsfeedChannels.add(channel);
            }
        } finally {
            cursor.close();
        }
        return newsfeedChannels;
    }


    public synchronized void  insertOrUpdateChannels(List<NewsfeedChannel> channels) {
        beginTransaction();
        for (NewsfeedChannel channel : channels) {

            ContentValues cv = new ContentValues();
            cv.put(Struct.CHANNEL_ID, channel.getId());
            // The boolean is stored as 1 or 0, the same values the readers and
            // clearAllAddedChannels filter on.
            cv.put(Struct.ADDED_STATE, channel.hasAdded() ? 1 : 0);
            cv.put(Struct.CHANNEL_JSON, channel.toJsonString());

            // Matches on channel_id; an update count of 0 means the channel is new and it is
            // inserted, so saving the same channel twice leaves one row.
            int count = update(cv, genWhere(Struct.CHANNEL_ID), buildArgs(channel.getId()));
            if (count <= 0) {
                insert(cv);
            }
        }
        // Every channel in the list is written inside this one transaction.
        endTransaction();
    }

    /**
     * Same upsert as insertOrUpdateChannels for one channel, without a transaction.
     */
    public synchronized void insertOrUpdateOneChannel(NewsfeedChannel channel) {

        ContentValues cv = new ContentValues();
        cv.put(Struct.CHANNEL_ID, channel.getId());
        cv.put(Struct.ADDED_STATE, channel.hasAdded() ? 1 : 0);
        cv.put(Struct.CHANNEL_JSON, channel.toJsonString());

        int count = update(cv, genWhere(Struct.CHANNEL_ID), buildArgs(channel.getId()));
        if (count <= 0) {
            insert(cv);
        }
    }

    /**
     * Deletes each channel by id inside one transaction; ids with no row simply delete nothing.
     */
    public synchronized void deleteChannels(List<NewsfeedChannel> channels) {
        beginTransaction();
        for (NewsfeedChannel channel : channels) {
            delete(genWhere(Struct.CHANNEL_ID), buildArgs(channel.getId()));
        }
        endTransaction();
    }


    public synchronized void deleteOneChannel(NewsfeedChannel channel) {
        delete(genWhere(Struct.CHANNEL_ID), buildArgs(channel.getId()));
    }


    public synchronized long getChannelCount() {
        int my_id = App.getCurrentUser().getId();
        // Counts rows by my_id alone, with the id concatenated into the SQL rather than built by
        // genWhere.
        Cursor cursor = rawQuery("SELECT COUNT(*) FROM " + tableName + " where " + "my_id" + "=" + my_id, null);
        try {
            // COUNT(*) yields one row even when nothing matches, so a user with no channels gets 0
            // from that row.
            if (cursor.moveToFirst())
                return cursor.getInt(0);
            else
                return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes every row matched by genWhere(), whether added or not.
     */
    public synchronized void clear() {
        delete(genWhere(), buildArgs());
    }


    /**
     * Deletes the whole rows whose added_state is 1 rather than resetting the flag; un-added
     * channels remain.
     */
    public synchronized void clearAllAddedChannels() {
        delete(genWhere(Struct.ADDED_STATE), buildArgs("1"));
    }


}
