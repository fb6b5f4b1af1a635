/*
 * Caches meeting service sessions in t_meeting, one row per serving_id holding the session JSON
 * and a separate unread count. The readers parse the JSON with Gson and then apply the count from
 * its own column, so resetUnreadCount can change the count without rewriting the JSON. Writes are
 * upserts: update by serving_id, then insert if nothing matched. updateOneServing chains
 * getServingById and insertOrUpdateServing to apply one incoming message. All public methods
 * synchronize on the single instance, so these reentrant calls run under one lock.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager.Column;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MeetingMessage;
import com.talnetec.ixvaren.model.MessageGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeetingDao extends BaseSQLiteStorageDao {

	private static MeetingDao meetingDao = new MeetingDao();

	private MeetingDao() {
		super(Struct.TABLE_NAME);
	}

	public static MeetingDao getInstance() {
		return meetingDao;
	}

	@Override
	protected void fillColumns(List<Column> columnList) {
		super.fillColumns(columnList);
		columnList.add(new Column(Struct.SERVING_ID, "INTEGER"));
		columnList.add(new Column(Struct.SERVING_UNREAD_COUNT, "INTEGER"));
		columnList.add(new Column(Struct.SERVING_JSON, "TEXT"));
	}

	public synchronized List<BaseModel> getServingList() {
		List<BaseModel> servingList = new ArrayList<BaseModel>();

		// Sorted by serving_id descending, so higher ids come first.
		Cursor cursor = query(null, genWhere(), buildArgs(), null, null, Struct.SERVING_ID + " DESC", null);
		try {
			Gson gson = new GsonBuilder().serializeNulls().create();
			while (cursor.moveToNext()) {
				Meeting meeting = gson.fromJson(cursor.getString(cursor.getColumnIndex(Struct.SERVING_JSON)), Meeting.class);
				// The unread count column overrides whatever count the stored JSON held.
				meeting.setNewMessageCount(cursor.getInt(cursor.getColumnIndex(Struct.SERVING_UNREAD_COUNT)));
				servingList.add(meeting);
			}
		}
		finally {
			cursor.close();
		}

		return servingList;
	}

	/**
	 * 获取全部服务会话记录, 排序后返回
	 */
	public synchronized List<MessageGroup> getServings() {
		List<MessageGroup> servingList = new ArrayList<>();

		Cursor cursor = query(null, genWhere(), buildArgs(), null, null, Struct.SERVING_ID + " DESC", null);
		try {
			Gson gson = new GsonBuilder().serializeNulls().create();
			while (cursor.moveToNext()) {
				Meeting meeting = gson.fromJson(cursor.getString(cursor.getColumnIndex(Struct.SERVING_JSON)), Meeting.class);
				meeting.setNewMessageCount(cursor.getInt(cursor.getColumnIndex(Struct.SERVING_UNREAD_COUNT)));
				servingList.add(meeting);
			}
		}
		finally {
			cursor.close();
		}

		// Re-sorts by the natural ordering of MessageGroup, replacing the serving_id order the
		// query returned.
		Collections.sort(servingList);

		return servingList;
	}


	public synchronized Meeting getServingById(int servingId) {
		Meeting serving = null;

		// Only the first matching row is used. With no row for the id, the method returns null.
		Cursor cursor = query(tableName, null, genWhere(Struct.SERVING_ID), buildArgs(servingId), null, null, Struct.SERVING_ID + " DESC", null);
		try {
			Gson gson = new GsonBuilder().serializeNulls().create();
			if (cursor.moveToFirst()) {
				serving = gson.fromJson(cursor.getString(cursor.getColumnIndex(Struct.SERVING_JSON)), Meeting.class);
				serving.setNewMessageCount(cursor.getInt(cursor.getColumnIndex(Struct.SERVING_UNREAD_COUNT)));
			}
		}
		finally {
			cursor.close();
		}

		return serving;
	}

	public synchronized void insertOrUpdateServings(List<BaseModel> servingList) {
		// The whole batch of upserts runs in one transaction.
		beginTransaction();

		for (BaseModel baseModel : servingList) {
			Meeting serving = (Meeting)baseModel;

			ContentValues values = new ContentValues();

			int sessionId = serving.getId();

			values.put(Struct.SERVING_ID, sessionId);
			values.put(Struct.SERVING_UNREAD_COUNT, serving.getNewMessageCount());
			values.put(Struct.SERVING_JSON, serving.toJsonString());

			// Updates the row for this id first, and inserts only when no row matched, so each
			// serving_id keeps a single row.
			int rowsAffected = update(values, genWhere(Struct.SERVING_ID), buildArgs(sessionId));
			if (rowsAffected <= 0) {
				insert(values);
			}
		}

		endTransaction();
	}

	public synchronized void insertOrUpdateServing(Meeting serving) {
		int sessionId = serving.getId();

		ContentValues values = new ContentValues();
		values.put(Struct.SERVING_ID, sessionId);
		values.put(Struct.SERVING_UNREAD_COUNT, serving.getNewMessageCount());
		values.put(Struct.SERVING_JSON, serving.toJsonString());

		int rowsAffected = update(values, genWhere(Struct.SERVING_ID), buildArgs(sessionId));
		if (rowsAffected <= 0) {
			insert(values);
		}
	}

	public synchronized void deleteServing(int servingId) {
		delete(genWhere(Struct.SERVING_ID), buildArgs(servingId));
	}

	public synchronized void clearServings() {
		delete(genWhere(), buildArgs());
	}
	
	public synchronized void resetUnreadCount(int servingId) {
		ContentValues values = new ContentValues();
		values.put(Struct.SERVING_UNREAD_COUNT, 0);
		// Only the count column changes. The JSON keeps its old count, but the readers ignore it
		// in favour of this column.
		update(values, genWhere(Struct.SERVING_ID), buildArgs(servingId));
	}

	public synchronized int getAllUnreadCount() {
		int count = 0;

		// Sums unread_count over rows whose my_id equals the current user's id, which requires
		// App.getCurrentUser() to return a user. The aggregate yields one row, so the loop reads
		// it once.
		Cursor cursor = rawQuery("select sum(" + Struct.SERVING_UNREAD_COUNT + ") as sum from " + Struct.TABLE_NAME + " where my_id=" + App.getCurrentUser().getId(), null);
		try {
			while (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		}
		finally {
			cursor.close();
		}

		return count;
	}

	/**
	 * 根据给定的消息，更新相应的用于显示的服务消息session
	 */
	public synchronized Meeting updateOneServing(MeetingMessage chatMessage, boolean increaseUnreadCount) {
		// Requires a stored serving for the message's serving id, because the result is used right
		// away without a null check.
		Meeting meeting = getServingById(chatMessage.getServingId());

		meeting.setModifyTime(chatMessage.getMakeDate());
		meeting.setLastMessage(chatMessage);

		if (increaseUnreadCount) {
			// Example: a stored count of 3 becomes 4 when increaseUnreadCount is true, and stays 3
			// otherwise.
			meeting.setNewMessageCount(meeting.getNewMessageCount() + 1);
		}

		// The existing row is updated, so the new modify time, last message and count are written
		// together.
		insertOrUpdateServing(meeting);
		return meeting;
	}


	/**
	 * Table and column names used by every query and write in this class, and by the raw sum
	 * query.
	 */
	private class Struct {

		public static final String TABLE_NAME = "t_meeting";

		public static final String SERVING_ID = "serving_id";

		public static final String SERVING_UNREAD_COUNT = "unread_count";

		public static final String SERVING_JSON = "serving_json";
	}

}
