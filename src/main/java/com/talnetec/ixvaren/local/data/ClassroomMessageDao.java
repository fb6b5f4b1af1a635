/*
 * Caches classroom messages per serving for the current user, storing each message as JSON
 * alongside its server id, local cache id and make time. Reads decode the JSON with Gson. For
 * messages still marked as sending, reads ask the publish job manager whether the job is known and
 * report SEND_NG in the returned object when it is not. Writes update by cache id or server id and
 * fall back to an insert. Public methods are synchronized on the single shared instance.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.JobStatus;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.model.IMessageGroup;
import com.talnetec.ixvaren.model.TypeData;
import com.talnetec.ixvaren.model.gson.TypeDataDeserializer;

import java.util.ArrayList;
import java.util.List;

public class ClassroomMessageDao extends BaseSQLiteStorageDao {

	private static ClassroomMessageDao classroomMessageDao = new ClassroomMessageDao();

	/**
	 * Decodes the stored sm_json text; TypeData values inside it go through TypeDataDeserializer.
	 */
	private Gson gson = new GsonBuilder().registerTypeAdapter(TypeData.class, new TypeDataDeserializer()).create();

	private ClassroomMessageDao() {
		super(Struct.TABLE_NAME);
	}

	public static ClassroomMessageDao getInstance() {
		return classroomMessageDao;
	}

	@Override
	protected void fillColumns(List<Column> columns) {
		super.fillColumns(columns);
		columns.add(new Column(Struct.SERVING_ID, "INTEGER"));
		columns.add(new Column(Struct.SM_ID, "INTEGER"));
		columns.add(new Column(Struct.SM_CACHE_ID, "INTEGER"));
		columns.add(new Column(Struct.SM_JSON, "TEXT"));
		columns.add(new Column(Struct.MTIME, "INTEGER"));
	}

	public synchronized List<ClassroomMessage> getServingMessageList(int servingId, long beforeTime) {

		int userId = App.getCurrentUser().getId();
		List<ClassroomMessage> seviceMessageList = new ArrayList<ClassroomMessage>();

		// The clause is built by concatenation with my_id written directly instead of through
		// genWhere; a beforeTime of -1 means no time bound, otherwise only rows strictly older
		// than beforeTime are read, which loads earlier pages.
		String where = "my_id=" + userId + " and " + Struct.SERVING_ID + "=" + servingId;
		if (beforeTime != -1)
			where += " and " + Struct.MTIME + "<" + beforeTime;

		// Newest first, at most DEFAUT_COUNT (20) rows.
		Cursor cursor = query(Struct.TABLE_NAME, null, where, null, null, null, Struct.MTIME + " DESC", String.valueOf(DEFAUT_COUNT));

		try {

			JobManager jobManager = JobManagerHolder.getInstance().getPublishClassroomMessageJobManager();

			while (cursor.moveToNext()) {
				ClassroomMessage message = gson.fromJson(cursor.getString(cursor.getColumnIndex(Struct.SM_JSON)), ClassroomMessage.class);
				message.setServingId(servingId);

				// 获取任务状态，关于任务状态请看JobStatus的注释
				// 如果数据库中的消息的状态是“非待发送状态”，而且发送任务在队列中不存在了，就说明任务有错误，需要重置这个任务
				if (message.getSendStatus() == IMessageGroup.SENDING) {
					// The downgraded status lives only on the returned object; the stored row
					// keeps its sending status.
					JobStatus status = jobManager.getJobStatus(message.getJobId(), false);
					if (status == JobStatus.UNKNOWN) {
						message.setSendStatus(IMessageGroup.SEND_NG);
					}
				}

				// Inserting at index 0 reverses the descending cursor, so rows with mtime 30, 20,
				// 10 end up as [10, 20, 30], oldest first.
				seviceMessageList.add(0, message);
			}
		} finally {
			cursor.close();
		}
		return seviceMessageList;
	}

	public synchronized ClassroomMessage getLastServingMessage(int servingId) {
		// genWhere and buildArgs give serving_id = servingId and my_id = current user; limit 1
		// with descending mtime picks the newest row.
		Cursor cursor = query(Struct.TABLE_NAME, null, genWhere(Struct.SERVING_ID), buildArgs(servingId), null, null, Struct.MTIME + " DESC", String.valueOf(1));

		ClassroomMessage message;
		try {

			// The body returns on its first pass, so this acts as an if; an empty cursor falls
			// through to return null.
			while (cursor.moveToFirst()) {
				message = gson.fromJson(cursor.getString(cursor.getColumnIndex(Struct.SM_JSON)), ClassroomMessage.class);
				message.setServingId(servingId);
				// 获取任务状态，关于任务状态请看JobStatus的注释
				// 如果数据库中的消息的状态是“非待发送状态”，而且发送任务在队列中不存在了，就说明任务有错误，需要重置这个任务
				if (message.getSendStatus() == IMessageGroup.SENDING) {
					JobManager jobManager = JobManagerHolder.getInstance().getPublishClassroomMessageJobManager();
					JobStatus status = jobManager.getJobStatus(message.getJobId(), false);
					if (status == JobStatus.UNKNOWN) {
						message.setSendStatus(IMessageGroup.SEND_NG);
					}
				}
				return message;
			}
		} finally {
			cursor.close();
		}

		return null;
	}

	public synchronized void insertOrUpdateServingMessages(List<ClassroomMessage> messages, int servingId) {
		// The whole batch runs between the base manager's beginTransaction and endTransaction
		// calls.
		beginTransaction();
		for (ClassroomMessage message : messages) {
			ContentValues cv = new ContentValues();
			int smId = message.getId();
			int smCacheId = message.getCacheId();

			cv.put(Struct.SM_ID, smId);
			cv.put(Struct.SM_CACHE_ID, smCacheId);
			cv.put(Struct.SERVING_ID, servingId);
			cv.put(Struct.SM_JSON, message.toJsonString());
			cv.put(Struct.MTIME, message.getMakeDate());

			int updateResult = 0;

			// 负的缓存ID表示本地尚未发送成功的消息
			if (smCacheId < 0) {
				updateResult = update(cv, genWhere(Struct.SM_CACHE_ID), buildArgs(smCacheId));
			} else {
				updateResult = update(cv, genWhere(Struct.SM_ID), buildArgs(smId));
			}

			// An update that matches no row leads to an insert, which also stamps my_id; e.g. a
			// message with cache id -3 first updates this user's rows where sm_cache_id = -3, and
			// a new row is added only if none match.
			if (updateResult <= 0) {
				insert(cv);
			}
		}
		endTransaction();

	}

	/**
	 * Same update-or-insert as the batch method, for one message and without the transaction
	 * calls.
	 */
	public synchronized void insertOrUpdateServingMessage(ClassroomMessage message, int servingId) {
		ContentValues cv = new ContentValues();
		int smId = message.getId();
		int smCacheId = message.getCacheId();

		cv.put(Struct.SM_ID, smId);
		cv.put(Struct.SM_CACHE_ID, smCacheId);
		cv.put(Struct.SERVING_ID, servingId);
		cv.put(Struct.SM_JSON, message.toJsonString());
		cv.put(Struct.MTIME, message.getMakeDate());

		int updateResult = 0;

		if (smCacheId < 0) {
			updateResult = update(cv, genWhere(Struct.SM_CACHE_ID), buildArgs(smCacheId));
		} else {
			updateResult = update(cv, genWhere(Struct.SM_ID), buildArgs(smId));
		}

		if (updateResult <= 0) {
			insert(cv);
		}

	}

	public synchronized void deleteServingMessages(int servingId) {
		// Deletes only this user's rows for the serving and logs the deleted count under tag
		// DELETE.
		int count = delete(Struct.TABLE_NAME, genWhere(Struct.SERVING_ID), buildArgs(servingId));
		Log.e("DELETE", count + "");
	}

	public synchronized void clearServingMessages() {
		// With no keys the clause is just my_id, so every classroom message of the current user is
		// removed.
		delete(genWhere(), buildArgs());
	}

	public synchronized ClassroomMessage getLatestMessage() {
		// Newest message of the current user across all servings; unlike the other readers it
		// neither sets a serving id nor checks job status.
		Cursor cursor = query(Struct.TABLE_NAME, null, genWhere(), buildArgs(), null, null, Struct.MTIME + " DESC", String.valueOf(1));
		try {
			if (cursor.moveToNext()) {
				return gson.fromJson(cursor.getString(cursor.getColumnIndex(Struct.SM_JSON)), ClassroomMessage.class);
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	private class Struct {
		public static final String TABLE_NAME = "t_classroom_message";

		public static final String SERVING_ID = "serving_id";
		public static final String MTIME = "mtime";
		public static final String SM_ID = "sm_id";
		public static final String SM_CACHE_ID = "sm_cache_id";
		public static final String SM_JSON = "sm_json";
	}
}
