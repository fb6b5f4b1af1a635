package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.model.MessageGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton DAO caching each classroom as JSON plus a separate unread counter, all scoped to the
 * current user.
 */
public class ClassroomDao extends BaseSQLiteStorageDao {

	private static ClassroomDao classroomDao = new ClassroomDao();

	private ClassroomDao() {
		super(Struct.TABLE_NAME);
	}

	public static ClassroomDao getInstance() {
		return classroomDao;
	}

	@Override
	protected void fillColumns(List<Column> columns) {
		super.fillColumns(columns);

		//公众区ID
		columns.add(new Column(Struct.SERVING_ID, "INTEGER")); 
		columns.add(new Column(Struct.SERVING_UNREAD_COUNT, "INTEGER"));
		columns.add(new Column(Struct.SERVING_JSON, "TEXT"));
	}

	public synchronized List<BaseModel> getServingList() {
		List<BaseModel> servings = new ArrayList<BaseModel>();

		// Newest serving ids come first. The stored unread_count takes precedence over any count
		// held inside the JSON.
		Cursor cursor = query(Struct.TABLE_NAME, null, genWhere(), buildArgs(), null, null, Struct.SERVING_ID + " DESC", null);
		Gson gson = new GsonBuilder().serializeNulls().create();

		try {
			while (cursor.moveToNext()) {
				Classroom serving = gson.fromJson(cursor.getString(cursor.getColumnIndex(Struct.SERVING_JSON)), Classroom.class);
				serving.setNewMessageCount(cursor.getInt(cursor.getColumnIndex(Struct.SERVING_UNREAD_COUNT)));
				servings.add(serving);
			}
		} finally {
			cursor.close();
		}

		return servings;
	}

	public synchronized List<MessageGroup> getServings() {
		List servings = new ArrayList();

		Cursor cursor = query(Struct.TABLE_NAME, null, genWhere(), buildArgs(), null, null, Struct.SERVING_ID + " DESC", null);
		Gson gson = new GsonBuilder().serializeNulls().create();

		Classroom serving;

		try {
			while (cursor.moveToNext()) {
				serving = gson.fromJson(cursor.getString(cursor.getColumnIndex(Struct.SERVING_JSON)), Classroom.class);
				serving.setNewMessageCount(cursor.getInt(cursor.getColumnIndex(Struct.SERVING_UNREAD_COUNT)));
				servings.add(serving);
			}
		} finally {
			cursor.close();
		}

		// Re-sorted by Classroom's own ordering, so the id order from the query is not what
		// callers get.
		Collections.sort(servings);

		return servings;
	}

	public synchronized Classroom getServingById(int servingId) {
		Cursor cursor = query(Struct.TABLE_NAME, null, genWhere(Struct.SERVING_ID), buildArgs(servingId), null, null, Struct.SERVING_ID + " DESC", null);
		Gson gson = new GsonBuilder().serializeNulls().create();
		Classroom serving = null;

		try {
			if (cursor.moveToFirst()) {
				serving = gson.fromJson(cursor.getString(cursor.getColumnIndex(Struct.SERVING_JSON)), Classroom.class);
				serving.setNewMessageCount(cursor.getInt(cursor.getColumnIndex(Struct.SERVING_UNREAD_COUNT)));
			}

		} finally {
			cursor.close();
		}

		return serving;
	}

	public synchronized void insertOrUpdateServings(List<BaseModel> servings) {
		// The batch runs in one transaction. Each item tries an update first and inserts only when
		// no row for that serving id and user matched.
		beginTransaction();
		for (BaseModel o : servings) {
			Classroom serving = (Classroom) o;
			ContentValues cv = new ContentValues();
			int servingId = serving.getId();

			cv.put(Struct.SERVING_ID, servingId);
			cv.put(Struct.SERVING_UNREAD_COUNT, serving.getNewMessageCount());
			cv.put(Struct.SERVING_JSON, serving.toJsonString());

			// An update count of 0 means no row exists yet; a negative count is treated the same
			// way.
			if (update(cv, genWhere(Struct.SERVING_ID), buildArgs(servingId)) <= 0) {
				insert(cv);
			}
		}

		endTransaction();
	}

	public synchronized void insertOrUpdateServing(Classroom serving) {
		int servingId = serving.getId();
		ContentValues cv = new ContentValues();
		cv.put(Struct.SERVING_ID, servingId);
		cv.put(Struct.SERVING_UNREAD_COUNT, serving.getNewMessageCount());
		cv.put(Struct.SERVING_JSON, serving.toJsonString());

		if (update(cv, genWhere(Struct.SERVING_ID), buildArgs(servingId)) <= 0) {
			insert(cv);
		}
	}

	public synchronized void deleteServing(int servingId) {
		delete(genWhere(Struct.SERVING_ID), buildArgs(servingId));
	}

	public synchronized void clearServings() {
		// Empty keys still get my_id, so only the current user's classrooms are removed.
		delete(genWhere(), buildArgs());
	}

	public void resetUnreadCount(int servingId) {
		ContentValues cv = new ContentValues();
		cv.put(Struct.SERVING_UNREAD_COUNT, 0);
		// Only the counter is changed; the stored JSON keeps whatever count it held before.
		update(Struct.TABLE_NAME, cv, genWhere(Struct.SERVING_ID), buildArgs(servingId));
	}

	public Classroom updateOneServing(ClassroomMessage message,boolean isCountRecord) {

		// Returns null when the serving is not cached, so the calls below need the serving row to
		// exist already.
		Classroom data = getServingById(message.getServingId());
		data.setModifyTime(message.getMakeDate());
		data.setLastMessage(message);
		if (isCountRecord) {
			// The unread counter goes up only for messages the caller wants counted.
			data.setNewMessageCount(data.getNewMessageCount() + 1);
		}
		insertOrUpdateServing(data);
		return data;
	}

	public synchronized int getAllUnreadCount() {
		int userId = App.getCurrentUser().getId();
		// User id is concatenated into the SQL. SUM gives one row, and reading its NULL result as
		// an int gives 0 when the user has no rows.
		String sql = "select sum(" + Struct.SERVING_UNREAD_COUNT + ") as sum " + "from " + Struct.TABLE_NAME + " "
				+ "where my_id=" + userId;

		Cursor cursor = rawQuery(sql, null);
		int sum = 0;
		try {
			while (cursor.moveToNext()) {
				sum = cursor.getInt(0);
			}

		} finally {
			cursor.close();
		}
		return sum;
	}

	private class Struct {
		public static final String TABLE_NAME = "t_classroom";

		public static final String SERVING_ID = "serving_id";
		public static final String SERVING_UNREAD_COUNT = "unread_count";
		public static final String SERVING_JSON = "serving_json";
	}

}
