/*
 * Stores teaching course messages per course, each row holding the message JSON, server id, cache
 * id, audio-read flag and timestamp. getCourseMessageList pages backwards in time for the current
 * user and rebuilds each message with a type-data deserializer. It restores the audio flag from
 * its column, fixes a stale send status and returns the page oldest first.
 * insertOrUpdateOneCourseMessage upserts one message, keyed by cache id or server id.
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
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;
import com.talnetec.ixvaren.ui.teaching.model.gson.TCourseMessageTypeDataDeserializer;
import com.talnetec.ixvaren.ui.teaching.model.typedata.TCourseMessageTypeData;

import java.util.ArrayList;
import java.util.List;

public class TCourseMessageDao extends BaseSQLiteStorageDao {

    private static TCourseMessageDao tCourseMessageDao = new TCourseMessageDao();

    public static TCourseMessageDao getInstance() {
        return tCourseMessageDao;
    }

    private TCourseMessageDao() {
        super(Struct.TABLE_NAME);
    }

    private class Struct {
        public static final String TABLE_NAME = "t_teaching_course_message";
        public static final String TCM_ID = "teaching_course_message_id";
        public static final String TCM_COURSE_ID = "teaching_course_message_course_id";
        public static final String TCM_JSON = "teaching_course_message_json";
        public static final String TCM_AUDIO_READED = "teaching_course_message_audio_readed";
        public static final String TCM_CACHE_ID = "teaching_course_message_send_status";
        public static final String TCM_TIMESTAMP = "teaching_course_message_timestamp";
    }

    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.TCM_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.TCM_COURSE_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.TCM_JSON, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.TCM_AUDIO_READED, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.TCM_CACHE_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.TCM_TIMESTAMP, "INTEGER"));
    }

    /**
     * A negative beforeTimeStamp returns the newest page. Zero or more adds timestamp <
     * beforeTimeStamp; for example, 5000 keeps 4999 and below.
     */
    public synchronized List<TCourseMessage> getCourseMessageList(long courseId, long beforeTimeStamp) {

        List<TCourseMessage> tCourseMessageList = new ArrayList<>();
        final int myId = App.getCurrentUser().getId();
        String where = "my_id" + "=" + myId + " and " + Struct.TCM_COURSE_ID + "=" + courseId;
        if (beforeTimeStamp >= 0) {
            where += (" and " + Struct.TCM_TIMESTAMP + "<" + beforeTimeStamp);
        }
        String orderBy = Struct.TCM_TIMESTAMP + " DESC";
        // The where text already embeds my_id and courseId as literals, so the where arguments are
        // null, and the limit is DEFAUT_COUNT rows.
        Cursor cursor = query(tableName, null, where, null, null, null, orderBy,
                String.valueOf(DEFAUT_COUNT));
        // Built on each call with TCourseMessageTypeDataDeserializer registered, so
        // TCourseMessageTypeData values inside the JSON are decoded by it.
        Gson g = new GsonBuilder()
                .registerTypeAdapter(
                        TCourseMessageTypeData.class,
                        new TCourseMessageTypeDataDeserializer()).create();
        JobManager jobManager = JobManagerHolder.getInstance()
                .getPublishTCourseMessageJobManager();
        TCourseMessage message;
        try {
            while (cursor.moveToNext()) {
                message = g.fromJson(cursor.getString(cursor.getColumnIndex(Struct.TCM_JSON)), TCourseMessage.class);
                // The audio-read flag comes from its own column and replaces the value in the
                // JSON.
                message.setAudioReaded(cursor.getInt(cursor.getColumnIndex(Struct.TCM_AUDIO_READED)));
                // a message still "sending" with no live job is marked as failed
                if (message.getSendStatus() == 1
                        && jobManager.getJobStatus(message.getJobId(), false) == JobStatus.UNKNOWN) {
                    message.setSendStatus(2);
                }
                // processTypeData runs on each message after the status fix and before the message
                // is added.
                message.processTypeData();
                // Rows arrive newest first and are added at index 0, so the returned list is
                // oldest first.
                tCourseMessageList.add(0, message);
            }
        } finally {
            cursor.close();
        }
        return tCourseMessageList;

    }

    public synchronized void insertOrUpdateOneCourseMessage(
            TCourseMessage message) {
        final int myId = App.getCurrentUser().getId();
        // A plain Gson serializes the message; the custom deserializer is registered only in the
        // reading method.
        Gson g = new GsonBuilder().create();
        // The key includes my_id, so a message is matched only among the current user's rows.
        String where = Struct.TCM_ID + "=" + message.getMessageId() + " and my_id" + "=" + myId;
        // cached (not yet sent) messages are matched by their cache id
        if (message.getCacheId() < 0) {
            where = Struct.TCM_CACHE_ID + "=" + message.getCacheId() + " and my_id" + "=" + myId;
        }
        ContentValues values = new ContentValues();
        values.put(Struct.TCM_ID, message.getMessageId());
        values.put(Struct.TCM_COURSE_ID, message.getCourseId());
        values.put(Struct.TCM_JSON, g.toJson(message));
        values.put(Struct.TCM_AUDIO_READED, message.getAudioReaded());
        values.put(Struct.TCM_CACHE_ID, message.getCacheId());
        values.put(Struct.TCM_TIMESTAMP, message.getTimestamp());
        // The where text is literal SQL, so no arguments are passed; when no row matches (count
        // 0), the values are inserted as a new row.
        long count = update(values, where, null);
        if (count <= 0) {
            insert(values);
        }
    }

    /**
     * Removes every message of the course that the base where clause matches, whatever its send
     * state.
     */
    public synchronized void clearMessageByCourseId(long courseId) {
        delete(genWhere(Struct.TCM_COURSE_ID), buildArgs(courseId));
    }

}
