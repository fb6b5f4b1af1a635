/*
 * Persists the logged-in user in a local table. addUser writes one row with chosen profile fields
 * in columns plus the full user JSON. updateUser rewrites those fields on the row carrying the
 * user's id, and clearUser empties the table. getLoginedUser rebuilds the user from the first
 * row's JSON, then applies the org id and password kept in their own columns. The single instance
 * is created at class load, and every data method is synchronized on it.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.talnetec.ixvaren.model.User;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User信息仓库
 **/
public class UserDao extends BaseSQLiteStorageDao {
	private static UserDao userDao;
	static {
		userDao = new UserDao();
	}

	private UserDao() {
		super(Struct.TABLE_NAME);
	}

	/**
	 * 返回该类的单例
	 */
	public static UserDao getInstance() {
		return userDao;
	}

	@Override
	protected void fillColumns(List<SQLiteStorageManager.Column> builder) {
		super.fillColumns(builder);
		builder.add(new SQLiteStorageManager.Column(Struct.USER_ID, "INTEGER"));
		builder.add(new SQLiteStorageManager.Column(Struct.USER_NAME, "TEXT", false, false, null));
		builder.add(new SQLiteStorageManager.Column(Struct.PASSWORD, "TEXT"));
		builder.add(new SQLiteStorageManager.Column(Struct.PROVINCE, "INTEGER"));
		builder.add(new SQLiteStorageManager.Column(Struct.CITY, "INTEGER"));
		builder.add(new SQLiteStorageManager.Column(Struct.LOCATION, "TEXT"));
		builder.add(new SQLiteStorageManager.Column(Struct.FACE, "TEXT"));
		builder.add(new SQLiteStorageManager.Column(Struct.MOBILE, "TEXT"));
		builder.add(new SQLiteStorageManager.Column(Struct.SEX, "TEXT"));
		builder.add(new SQLiteStorageManager.Column(Struct.FANS_COUNT, "INTEGER"));
		builder.add(new SQLiteStorageManager.Column(Struct.FOLLOWED_COUNT, "INTEGER"));
		builder.add(new SQLiteStorageManager.Column(Struct.BIRTHDAY, "INTEGER"));
		builder.add(new SQLiteStorageManager.Column(Struct.SIGNATURE, "TEXT"));
		builder.add(new SQLiteStorageManager.Column(Struct.ORG_ID, "INTEGER"));
		builder.add(new SQLiteStorageManager.Column(Struct.USER_JSON, "TEXT"));
	}


	/**
	 * Inserts without checking for an existing row, so a second add leaves two rows and
	 * getLoginedUser uses whichever the query returns first; clearing before adding keeps a single
	 * row.
	 */
	public synchronized void addUser(User user) {
		ContentValues values = new ContentValues();
		values.put(Struct.USER_ID, user.getId());
		values.put(Struct.USER_NAME, user.getUserName());
		values.put(Struct.ORG_ID, user.getDefaultOrgId());
		values.put(Struct.PROVINCE, user.getProvince());
		values.put(Struct.PASSWORD, user.getPassword());
		values.put(Struct.CITY, user.getCity());
		values.put(Struct.LOCATION, user.getLocation());
		values.put(Struct.FACE, user.getFace());
		values.put(Struct.SEX, user.getSex());
		values.put(Struct.MOBILE, user.getPhoneNumber());
		values.put(Struct.FANS_COUNT, user.getFollowerCount());
		values.put(Struct.FOLLOWED_COUNT, user.getFollowingCount());
		values.put(Struct.BIRTHDAY, user.getBirthday());
		values.put(Struct.SIGNATURE, user.getMood());
		values.put(Struct.USER_JSON, user.toJsonString());
		insert(values);
	}

	public synchronized User getLoginedUser() {
		// No condition or order is given, so all rows are queried and only the first is used.
		Cursor cursor = query(null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(cursor.getString(cursor
								.getColumnIndex(Struct.USER_JSON)));
						// 数据库读取的User需要知道自己当前登录的组织机构
						User user = new User(jsonObject, true);

						// The org id and password come from their columns, not the JSON, and are
						// both set before setDefaultOrganization runs.
						user.setDefaultOrgId(cursor.getInt(cursor
								.getColumnIndex(Struct.ORG_ID)));

                        String pwd = cursor.getString(cursor.getColumnIndex(Struct.PASSWORD));
                        user.setPassword(pwd);
						user.setDefaultOrganization();

						return user;
					} catch (JSONException e) {
						// JSON that fails to parse gives null, the same as an empty table; the
						// outer finally still closes the cursor.
						return null;
					}
				}
			} finally {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * The id, province and mobile columns are not touched here, while the JSON column is rewritten
	 * in full from the current user object.
	 */
	public synchronized void updateUser(User user) {
		ContentValues values = new ContentValues();
		values.put(Struct.USER_NAME, user.getUserName());
		values.put(Struct.ORG_ID, user.getDefaultOrgId());
		values.put(Struct.CITY, user.getCity());
		values.put(Struct.LOCATION, user.getLocation());
		values.put(Struct.FACE, user.getFace());

        String pwd = user.getPassword();
        values.put(Struct.PASSWORD, pwd);
		values.put(Struct.SEX, user.getSex());
		values.put(Struct.FANS_COUNT, user.getFollowerCount());
		values.put(Struct.FOLLOWED_COUNT, user.getFollowingCount());
		values.put(Struct.BIRTHDAY, user.getBirthday());
		values.put(Struct.SIGNATURE, user.getMood());
		values.put(Struct.USER_JSON, user.toJsonString());

		// The row is chosen by uid equal to the user's id, placed straight into the condition; if
		// no row has that id, nothing changes.
		update(values, Struct.USER_ID+ "= "+user.getId(), null);
	}

	public synchronized void clearUser() {
		delete(null, null);
	}

	private class Struct {
		public static final String TABLE_NAME = "t_user";
		public static final String USER_ID = "uid";
		public static final String USER_NAME = "user_name";
		public static final String PASSWORD = "password";
		public static final String PROVINCE = "province";
		public static final String CITY = "city";
		public static final String LOCATION = "location";
		public static final String FACE = "face";
		public static final String MOBILE = "mobile";
		public static final String SEX = "sex";
		public static final String FANS_COUNT = "followers_count";
		public static final String FOLLOWED_COUNT = "followed_count";
		public static final String BIRTHDAY = "birthday";
		public static final String SIGNATURE = "signature";
		public static final String ORG_ID = "org_id";
		public static final String USER_JSON = "user_json";
	}

}
