/*
 * Stores chat group member lists in t_group_member, one row per member tagged with its group_id,
 * through the one instance from getInstance. updateGroupUserCache rebuilds one group's rows from a
 * User list. getGroupMemberList reads those rows back as Employee objects, and
 * clearGroupUserCacheByGroupId drops one group. Each of these adds a group_id condition to the
 * base filter, so rows of other groups are left untouched.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager.Column;

import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.User;

import java.util.ArrayList;
import java.util.List;

public class GroupUserDao extends BaseSQLiteStorageDao {

	private static GroupUserDao groupUserDao = new GroupUserDao();

	private GroupUserDao() {
		super(Struct.TABLE_NAME);
	}

	public static GroupUserDao getInstance() {
		return groupUserDao;
	}

	@Override
	protected void fillColumns(List<Column> columnList) {
		// The base columns come first, then the member fields and the group_id column that every
		// query and delete here filters on.
		super.fillColumns(columnList);
		columnList.add(new Column(Struct.USER_ID, "INTEGER"));
		columnList.add(new Column(Struct.USER_NAME, "TEXT", false, true, null));
		columnList.add(new Column(Struct.USER_NAME_PY, "TEXT"));
		columnList.add(new Column(Struct.FACE, "TEXT"));
		columnList.add(new Column(Struct.EMAIL, "TEXT"));
		columnList.add(new Column(Struct.MOBILE, "TEXT"));
		columnList.add(new Column(Struct.SEX, "TEXT"));
		columnList.add(new Column(Struct.GROUP_ID, "INTEGER"));
	}

	public synchronized List<Employee> getGroupMemberList(int groupId) {
		List<Employee> memberList = new ArrayList<>();

		// Selects one group's rows by adding a group_id condition to the base filter. The null
		// order leaves row order to SQLite.
		Cursor cursor = this.query(genWhere(Struct.GROUP_ID), buildArgs(groupId), null);
		try {
			while (cursor.moveToNext()) {
				Employee employee = new Employee();
				employee.setId(cursor.getInt(cursor.getColumnIndex(Struct.USER_ID)));
				employee.setName(cursor.getString(cursor.getColumnIndex(Struct.USER_NAME)));
				employee.setFace(cursor.getString(cursor.getColumnIndex(Struct.FACE)));
				employee.setUnamePy(cursor.getString(cursor.getColumnIndex(Struct.USER_NAME_PY)));
				employee.setMobile(cursor.getString(cursor.getColumnIndex(Struct.MOBILE)));
				employee.setEmail(cursor.getString(cursor.getColumnIndex(Struct.EMAIL)));
				employee.setSex(cursor.getInt(cursor.getColumnIndex(Struct.SEX)));
				memberList.add(employee);
			}
		}
		finally {
			// Closing in finally frees the cursor even if reading a row throws.
			cursor.close();
		}

		return memberList;
	}

	public synchronized void updateGroupUserCache(List<User> groupUserList, int groupId) {
		// Only this group's rows are cleared, outside the transaction, so cached members of other
		// groups survive the rebuild.
		clearGroupUserCacheByGroupId(groupId);

		// The inserts share one transaction so the group's rows are written as a batch.
		beginTransaction();

		for (User groupUser : groupUserList) {
			ContentValues values = new ContentValues();
			values.put(Struct.USER_ID, groupUser.getId());
			values.put(Struct.USER_NAME, groupUser.getUserName());
			values.put(Struct.EMAIL, groupUser.getEmail());
			values.put(Struct.MOBILE, groupUser.getPhoneNumber());
			values.put(Struct.FACE, groupUser.getFace());
			values.put(Struct.USER_NAME_PY, groupUser.getPinYin());
			values.put(Struct.SEX, groupUser.getSex());
			// Every row is tagged with the groupId parameter rather than a value from the User, so
			// all members land under the group being refreshed.
			values.put(Struct.GROUP_ID, groupId);
			insert(values);
		}

		endTransaction();
	}

	public synchronized void clearGroupUserCacheByGroupId(int groupId) {
		// Removes all cached members of one group, including any duplicates, under the base
		// filter.
		delete(genWhere(Struct.GROUP_ID), buildArgs(groupId));
	}

	/**
	 * Table and column names used by every query and write in this class.
	 */
	private class Struct {

		public static final String TABLE_NAME = "t_group_member";

		public static final String USER_ID = "uid";

		public static final String USER_NAME = "user_name";

		public static final String FACE = "face";

		public static final String USER_NAME_PY = "user_name_py";

		public static final String EMAIL = "email";

		public static final String MOBILE = "mobile";

		public static final String SEX = "sex";

		public static final String GROUP_ID = "group_id";
	}

}
