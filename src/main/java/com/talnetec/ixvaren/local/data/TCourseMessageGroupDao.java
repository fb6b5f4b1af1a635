/*
 * Caches teaching-course message groups in a local SQLite table, one row per TCourse. Each row
 * holds the course as Gson JSON, with its id, modification time and unread count also in their own
 * columns. Writes update the row with the course id and insert a new row when none was changed.
 * Reads rebuild TCourse objects from the JSON, then overwrite their unread count and mtime with
 * the column values. One instance is built when the class loads, and every data method is
 * synchronized on it, so calls from different threads take turns.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;

import java.util.ArrayList;
import java.util.List;

public class TCourseMessageGroupDao extends BaseSQLiteStorageDao {

    private static TCourseMessageGroupDao tCourseMessageGroupDao;
    static {
        tCourseMessageGroupDao = new TCourseMessageGroupDao();
    }

    private TCourseMessageGroupDao() {
        super(Struct.TABLE_NAME);
    }

    /**
     * 返回应用内的单例的 TCourseMessageGroupDao 实例。
     */
    public static TCourseMessageGroupDao getInstance() {
        return tCourseMessageGroupDao;
    }

    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> builder) {
        super.fillColumns(builder);
        // The three scalar columns let the table be filtered by id, sorted by mtime and summed by
        // unread count without parsing JSON; the last column holds the whole serialized TCourse.
        builder.add(new SQLiteStorageManager.Column(Struct.TCMG_ID, "INTEGER"));
        builder.add(new SQLiteStorageManager.Column(Struct.TCMG_MTIME, "INTEGER"));
        builder.add(new SQLiteStorageManager.Column(Struct.TCMG_UNREAD_COUNT, "INTEGER"));
        builder.add(new SQLiteStorageManager.Column(Struct.TCMG_JSON, "TEXT"));
    }


    public synchronized int getAllUnreadMsgCount() {
        // Sums the unread column over rows whose my_id equals the current user's id; an aggregate
        // query returns one row even when nothing matches, so the total is read from the first
        // row.
        String sql = "select sum(" + Struct.TCMG_UNREAD_COUNT + ") from " + tableName + " where " +"my_id="+App.getCurrentUser().getId();
        Cursor cursor = rawQuery(sql, null);
        try {
            if(cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * 返回会话列表，按修改时间倒序
     */
    public synchronized List<TCourse> getJoinedCourseList() {
        String where = genWhere();
        String[] args = buildArgs();

        // Newest first: a course with mtime 200 is listed before one with mtime 150.
        String orderBy = Struct.TCMG_MTIME + " DESC";
        Cursor cursor = query(where, args, orderBy);
        Gson gson = new GsonBuilder().create();
        List<TCourse> courses = new ArrayList<TCourse>();
        try {
            while (cursor.moveToNext()) {
                String json = cursor.getString(cursor.getColumnIndex(Struct.TCMG_JSON));
                TCourse tCourse = gson.fromJson(json, TCourse.class);
                // The column values replace what the JSON held, so callers see the unread count
                // and mtime from their own columns, for example 3 unread even if the JSON said 0.
                tCourse.setUnReadMessageCount(cursor.getInt(cursor.getColumnIndex(Struct.TCMG_UNREAD_COUNT)));
                tCourse.setMtime(cursor.getLong(cursor.getColumnIndex(Struct.TCMG_MTIME)));
                courses.add(tCourse);
            }
        } finally {
            cursor.close();
        }

        return courses;
    }

    /**
     * 根据课程id查询
     */
    public synchronized TCourse getCourseByCourseId(long courseId) {
        // Only the first matching row is read; when no row has this id the method returns null.
        String where = genWhere(Struct.TCMG_ID);
        String[] args = buildArgs(courseId);

        Cursor cursor = query(where, args, null);
        Gson gson = new GsonBuilder().create();
        TCourse courseGroup = null;
        try {
            if (cursor.moveToFirst()) {
                String json = cursor.getString(cursor.getColumnIndex(Struct.TCMG_JSON));
                courseGroup = gson.fromJson(json, TCourse.class);
                courseGroup.setUnReadMessageCount(cursor.getInt(cursor.getColumnIndex(Struct.TCMG_UNREAD_COUNT)));
                courseGroup.setMtime(cursor.getLong(cursor.getColumnIndex(Struct.TCMG_MTIME)));
            }
        } finally {
            cursor.close();
        }
        cursor.moveToFirst();
        return courseGroup;
    }


    public synchronized void insertOrUpdateCourses(List<TCourse> courses) {
        Gson gson = new GsonBuilder().create();
        beginTransaction();
        // Every course in the list is written inside one transaction, begun before the loop and
        // ended after it.
        for(TCourse course : courses) {
            ContentValues values = new ContentValues();
            values.put(Struct.TCMG_ID, course.getId());
            values.put(Struct.TCMG_MTIME, course.getMtime());
            values.put(Struct.TCMG_UNREAD_COUNT, course.getUnReadMessageCount());
            String json = gson.toJson(course);
            values.put(Struct.TCMG_JSON, json);
            String where = genWhere(Struct.TCMG_ID);
            String[] args = buildArgs(course.getId());
            long id = update(values, where, args);
            // A count of 0 means no row had this id, so the values go in as a new row; when a row
            // exists the insert is skipped, which keeps one row per id as long as all writes pass
            // through here.
            if(id <= 0) {
                insert(values);
            }
        }
        endTransaction();
    }

    /**
     * The same update-then-insert as the list version, for one course and without a transaction.
     */
    public synchronized void insertOrUpdateOneCourse(TCourse course) {
        Gson gson = new GsonBuilder().create();
        ContentValues values = new ContentValues();
        values.put(Struct.TCMG_ID, course.getId());
        values.put(Struct.TCMG_MTIME, course.getMtime());
        values.put(Struct.TCMG_UNREAD_COUNT, course.getUnReadMessageCount());
        String json = gson.toJson(course);
        values.put(Struct.TCMG_JSON, json);
        String where = genWhere(Struct.TCMG_ID);
        String[] args = buildArgs(course.getId());
        long id = update(values, where, args);
        if(id <= 0) {
            insert(values);
        }
    }


    public synchronized void deleteOneCourse(long id) {
        String where = genWhere(Struct.TCMG_ID);
        String[] args = buildArgs(id);
        delete(where, args);
    }

    public synchronized void clear() {
        String where = genWhere();
        String[] args = buildArgs();
        delete(where, args);
    }

    private class Struct {
        public static final String TABLE_NAME = "t_teaching_course_message_group";
        public static final String TCMG_ID = "teaching_course_message_group_id";
        public static final String TCMG_MTIME = "teaching_course_message_group_mtime";
        public static final String TCMG_UNREAD_COUNT = "teaching_course_message_group_unread_count";
        public static final String TCMG_JSON = "teaching_course_message_group_json";
    }

}
