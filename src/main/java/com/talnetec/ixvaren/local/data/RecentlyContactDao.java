/*
 * Keeps a table of recently contacted users, each row holding a user id, the user serialized as
 * JSON, and the time the row was last written. insertOrUpdate refreshes a user's row, or adds one,
 * and stamps it with the current time. getContactList reads the rows newest first, so the most
 * recently touched users come out on top. The single instance and the synchronized methods make
 * the readers and writers share one lock.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentlyContactDao extends BaseSQLiteStorageDao {

	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static RecentlyContactDao recentlyContactDao = new RecentlyContactDao();

	public static RecentlyContactDao getInstance() {
		return recentlyContactDao;
	}

	private RecentlyContactDao() {
		super(Struct.TABLE_NAME);
	}

	private class Struct {
		public static final String TABLE_NAME = "t_recent_contact";
		public static final String USER_ID = "uid";
		public static final String USER_JSON = "user_json";
		public static final String RC_MTIME = "rc_mtime";
	}

	@Override
	protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
		super.fillColumns(columns);
		columns.add(new SQLiteStorageManager.Column(Struct.USER_ID, "INTEGER"));
		columns.add(new SQLiteStorageManager.Column(Struct.USER_JSON, "TEXT"));
		columns.add(new SQLiteStorageManager.Column(Struct.RC_MTIME, "INTEGER"));
	}

	public synchronized List<User> getContactList() {
		List<User> contactList = new ArrayList<User>();
		// The limit string "0,20" means offset 0 and count 20, so at most the 20 most recently
		// written contacts are returned.
		Cursor cursor = query(genWhere(),buildArgs(),Struct.RC_MTIME + " DESC",
				0 /*limitStart*/ + "," + 20/*limitCount*/);
		try {
			while (cursor.moveToNext()) {
				try {
					cursor.getString(cursor.getColumnIndex(Struct.USER_JSON));
					JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndex(Struct.USER_JSON)));
					// Rows whose JSON cannot be parsed are dropped silently by the catch below, so
					// the list can be shorter than the number of rows read.
					User user = new User(json, true);
					// skip the system account (id -10000) and users without a name
					if (user.getId() != User.MY_COMPUTER_UID && !StringUtil.isEmpty(user.getUserName())) contactList.add(user);
				} catch (JSONException e) {
				}
			}
		} finally {
			cursor.close();
		}
		return contactList;
	}

	public synchronized void insertOrUpdate(User aparticipatingUser) {
		if(aparticipatingUser == null){
			return;
		}
		if(aparticipatingUser.getId() == User.MY_COMPUTER_UID){
			return;
		}
		// Users lacking a name or a face are never stored, in line with the name filter that
		// getContactList applies when reading.
		if(StringUtil.isEmpty(aparticipatingUser.getUserName()) ||
				StringUtil.isEmpty(aparticipatingUser.getFace())){
			return;
		}
		ContentValues values = new ContentValues();
		values.put(Struct.USER_ID, aparticipatingUser.getId());
		values.put(Struct.USER_JSON, aparticipatingUser.toJsonString());
		values.put(Struct.RC_MTIME, System.currentTimeMillis());
		// The update is keyed on uid, and only when it changes no row (count 0) are the same
		// values inserted, so repeated calls for one user rewrite a single row.
		long count = update(values, genWhere(Struct.USER_ID), buildArgs(aparticipatingUser.getId()));
		if (count <= 0)
			insert(values);
	}

	public synchronized void delete(User aparticipatingUser) {
		delete(genWhere(Struct.USER_ID), buildArgs(aparticipatingUser.getId()));
	}
}
