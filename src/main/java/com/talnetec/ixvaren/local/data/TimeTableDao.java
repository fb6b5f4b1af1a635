/*
 * Stores timetable courses for a given year and term. Each row holds one course's weekday, lesson
 * range and type in columns, and the whole Course as JSON. saveCourseList writes a batch inside a
 * transaction, and getCourseList reads back every row for a year and term, rebuilding each Course
 * from the JSON alone. Saving never replaces earlier rows, so the two clear methods are how old
 * entries go away. One instance is built when the class loads, and every data method is
 * synchronized on it.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.ui.home.app.timetable.model.Course;

import java.util.ArrayList;
import java.util.List;

public class TimeTableDao extends BaseSQLiteStorageDao {
    
    private static TimeTableDao timeTableDao;
    static {
    	timeTableDao = new TimeTableDao();
    }
    
    private TimeTableDao() {
    	super(Struct.TABLE_NAME);
    }
    
    
    /**
     * 返回应用内的单例的TimeTableDao实例。
     */
    public static TimeTableDao getInstance() {
        return timeTableDao;
    }
    
    
    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> builder) {
    	super.fillColumns(builder);
    	
        builder.add(new SQLiteStorageManager.Column(Struct.COURSE_ID, "INTEGER"));
        builder.add(new SQLiteStorageManager.Column(Struct.YEAR, "TEXT"));
        builder.add(new SQLiteStorageManager.Column(Struct.TERM, "TEXT"));
        builder.add(new SQLiteStorageManager.Column(Struct.WEEKDAY, "INTEGER"));
        builder.add(new SQLiteStorageManager.Column(Struct.START_LESSON, "INTEGER"));
        builder.add(new SQLiteStorageManager.Column(Struct.END_LESSON, "INTEGER"));
        builder.add(new SQLiteStorageManager.Column(Struct.COURSE_TYPE, "INTEGER"));
        builder.add(new SQLiteStorageManager.Column(Struct.COURSE_JSON, "TEXT"));
    }
    
        public synchronized List<Course> getCourseList(String year, String term) {
            // Rows are chosen by matching both year and term; only the JSON column is read back,
            // and the weekday, lesson and type columns are not used here.
            Cursor cursor = query(tableName, null, genWhere(Struct.YEAR, Struct.TERM), buildArgs(year, term), null, null, null, null);

            List<Course> courseList = new ArrayList<Course>();
            Gson gson= new GsonBuilder().serializeNulls().create();
            try {
                while (cursor.moveToNext()) {
                    String json = cursor.getString(cursor.getColumnIndex(Struct.COURSE_JSON));
                    Course course = gson.fromJson(json, Course.class);
                    courseList.add(course);
                }
            } finally {
                cursor.close();
            }
            
            return courseList;
            
        }

        public synchronized void saveCourseList(List<Course> courseList, String year, String term) {
            // A null or empty list returns before any transaction is begun, so nothing is opened
            // or written.
            if(courseList == null || courseList.size() == 0) {
                return;
            }

            // Only Course fields marked with Gson's @Expose go into the stored JSON; fields
            // without it come back with default values when getCourseList parses the row.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            beginTransaction();

            for(Course course : courseList) {
                ContentValues values = new ContentValues();
                values.put(Struct.COURSE_ID, course.getId());
                // Year and term come from the arguments, not from the course, so every course in
                // one call is filed under the same pair.
                values.put(Struct.YEAR, year);
                values.put(Struct.TERM, term);
                values.put(Struct.WEEKDAY, course.getWeekday());
                values.put(Struct.START_LESSON, course.getStartLesson());
                values.put(Struct.END_LESSON, course.getEndLesson());
                values.put(Struct.COURSE_TYPE, course.getType());
                values.put(Struct.COURSE_JSON, gson.toJson(course));
                // No lookup by course id comes first, so rows already stored for this year and
                // term are not replaced here.
                insert(values);
            }

            endTransaction();

        }

        // 删除类型不为 9 的课程
        public synchronized void clearCourseWithoutTypeOther() {
            // The "!" appended to the type column makes the condition ask for a type different
            // from Course.TYPE_OTHER, so courses of that type stay in the table.
            delete(genWhere(Struct.COURSE_TYPE+"!"), buildArgs(Course.TYPE_OTHER));
        }

        public synchronized void clear() {
            delete(genWhere(), buildArgs());
        }

        public class Struct {
            public static final String TABLE_NAME = "t_timetable_course";
            public static final String COURSE_ID = "course_id";
            public static final String YEAR = "year";
            public static final String TERM = "term";
            public static final String WEEKDAY = "weekday";
            public static final String START_LESSON = "start_lesson";
            public static final String END_LESSON = "end_lesson";
            public static final String COURSE_TYPE = "type";
            public static final String COURSE_JSON = "course_json";
        }
    
}
