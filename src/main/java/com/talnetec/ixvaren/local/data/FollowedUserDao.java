/*
 * Caches the users the current account follows in the t_followed_user table, through the one
 * instance returned by getInstance. fillColumns adds the user, department and organisation columns
 * to the base columns. getEmployeeList reads every row under the base filter back into Employee
 * objects. updateFollowedUserCache rebuilds the whole set from a node list in one transaction,
 * while addFollowedUser and deleteFollowedUserByUId change one user at a time, keyed on the uid
 * column. Every public method is synchronized on that single instance, so a full rebuild and a
 * single add or delete never interleave.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager.Column;

import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.OrgStructNode;
import com.talnetec.ixvaren.model.User;

import java.util.ArrayList;
import java.util.List;

public class FollowedUserDao extends BaseSQLiteStorageDao {

	/**
	 * Created eagerly when the class loads. The private constructor makes this the only instance,
	 * so all synchronized methods lock the same object.
	 */
	private static FollowedUserDao followedUserDao = new FollowedUserDao();

	private FollowedUserDao() {
		super(Struct.TABLE_NAME);
	}

	public static FollowedUserDao getInstance() {
		return followedUserDao;
	}

	@Override
	protected void fillColumns(List<Column> columnList) {
		// The base columns are added first, so the table keeps the shared columns
		// BaseSQLiteStorageDao defines and only gains the ones listed here.
		super.fillColumns(columnList);
		columnList.add(new Column(Struct.USER_ID, "INTEGER"));
		columnList.add(new Column(Struct.USER_CODE, "TEXT"));
		columnList.add(new Column(Struct.USER_NAME, "TEXT"));
		columnList.add(new Column(Struct.EMAIL, "TEXT"));
		columnList.add(new Column(Struct.MOBILE, "TEXT"));
		columnList.add(new Column(Struct.SEX, "INTEGER"));
		columnList.add(new Column(Struct.FACE, "TEXT"));
		columnList.add(new Column(Struct.USER_NAME_PY, "TEXT"));
		columnList.add(new Column(Struct.DEPT_NAME, "TEXT"));
		columnList.add(new Column(Struct.DEPT_ID, "INTEGER"));
		columnList.add(new Column(Struct.ORG_ID, "INTEGER"));
	}

	public synchronized List<Employee> getEmployeeList() {
		List<Employee> employeeList = new ArrayList<Employee>();

		// genWhere() and buildArgs() with no arguments give only the base filter, so every
		// matching followed-user row is returned. The null order leaves row order to SQLite.
		Cursor cursor = this.query(genWhere(), buildArgs(), null);
		try {
			while (cursor.moveToNext()) {
				Employee employee = new Employee();
				// Column indexes are looked up by name for each row, so the column order in
				// fillColumns does not matter here.
				employee.setId(cursor.getInt(cursor.getColumnIndex(Struct.USER_ID)));
				employee.setCode(cursor.getString(cursor.getColumnIndex(Struct.USER_CODE)));
				employee.setName(cursor.getString(cursor.getColumnIndex(Struct.USER_NAME)));
				employee.setDeptId(cursor.getInt(cursor.getColumnIndex(Struct.DEPT_ID)));
				employee.setDeptName(cursor.getString(cursor.getColumnIndex(Struct.DEPT_NAME)));
				employee.setFace(cursor.getString(cursor.getColumnIndex(Struct.FACE)));
				employee.setUnamePy(cursor.getString(cursor.getColumnIndex(Struct.USER_NAME_PY)));
				employee.setCompanyId(cursor.getInt(cursor.getColumnIndex(Struct.ORG_ID)));
				employee.setMobile(cursor.getString(cursor.getColumnIndex(Struct.MOBILE)));
				employee.setEmail(cursor.getString(cursor.getColumnIndex(Struct.EMAIL)));
				employee.setSex(cursor.getInt(cursor.getColumnIndex(Struct.SEX)));
				employeeList.add(employee);
			}
		}
		finally {
			// Closing in finally releases the cursor even when a getter or setter throws partway
			// through a row.
			cursor.close();
		}

		return employeeList;
	}

	public synchronized void updateFollowedUserCache(List<OrgStructNode> orgStructNodeList) {
		// Old rows are deleted before the transaction begins, so the delete is not part of the
		// insert batch. An empty list leaves no rows under this filter.
		clearByLoginUId();

		// Wrapping the inserts in one transaction lets them be written together rather than as one
		// write per row.
		beginTransaction();

		for (OrgStructNode orgStructNode : orgStructNodeList) {
			ContentValues values = new ContentValues();
			// Each node must carry an Employee, because its getters are called without a null
			// check.
			Employee employee = orgStructNode.getEmployee();
			values.put(Struct.USER_ID, employee.getId());
			values.put(Struct.USER_CODE, employee.getCode());
			values.put(Struct.USER_NAME, employee.getName());
			values.put(Struct.DEPT_ID, employee.getDeptId());
			values.put(Struct.DEPT_NAME, employee.getDeptName());
			values.put(Struct.EMAIL, employee.getEmail());
			values.put(Struct.MOBILE, employee.getMobile());
			values.put(Struct.FACE, employee.getUserface());
			values.put(Struct.USER_NAME_PY, employee.getUnamePy());
			values.put(Struct.SEX, employee.getSex());
			insert(values);
		}

		endTransaction();
	}

	private synchronized void clearByLoginUId() {
		// Deletes exactly the rows that getEmployeeList reads, since both use the same base filter
		// and arguments.
		delete(genWhere(), buildArgs());
	}

	public synchronized void deleteFollowedUserByUId(int uid) {
		// genWhere(Struct.USER_ID) adds a uid condition to the base filter, and buildArgs(uid)
		// binds its value.
		delete(genWhere(Struct.USER_ID), buildArgs(uid));
	}

	public synchronized void addFollowedUser(User user) {
		ContentValues values = new ContentValues();
		values.put(Struct.USER_ID, user.getId());
		values.put(Struct.USER_CODE, user.getCode());
		values.put(Struct.USER_NAME, user.getUserName());
		values.put(Struct.EMAIL, user.getEmail());
		values.put(Struct.MOBILE, user.getPhoneNumber());
		values.put(Struct.FACE, user.getFace());
		values.put(Struct.USER_NAME_PY, user.getPinYin());
		values.put(Struct.SEX, user.getSex());

		// Tries to update the row with this uid first, and inserts only when no row matched.
		// Example: following uid 42 twice inserts once and then updates, leaving one row.
		int rowsAffected = update(values, genWhere(Struct.USER_ID), buildArgs(user.getId()));
		if (rowsAffected <= 0) {
			insert(values);
		}
	}

	/**
	 * Table and column names used by every query and write in this class, so renaming a constant
	 * here renames that column everywhere.
	 */
	private class Struct {

		public static final String TABLE_NAME = "t_followed_user";

		public static final String USER_ID = "uid";

		public static final String USER_CODE = "code";

		public static final String USER_NAME = "user_name";

		public static final String EMAIL = "email";

		public static final String MOBILE = "mobile";

		public static final String SEX = "sex";

		public static final String FACE = "face";

		public static final String USER_NAME_PY = "user_name_py";

		public static final String DEPT_NAME = "dept_name";

		public static final String DEPT_ID = "dept_id";

		public static final String ORG_ID = "org_id";
	}

}
