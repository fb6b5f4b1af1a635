/*
 * Caches an organisation's employee directory per company for the current user in t_employee.
 * updateContactsCache replaces a company's cached rows with the employees found among the given
 * org-structure nodes, skipping department nodes. getEmployeeList maps a company's cached rows
 * back to Employee objects. All filters go through genWhere and buildArgs, so each read and delete
 * here is limited to rows of the signed-in user.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.OrgStructNode;

import java.util.ArrayList;
import java.util.List;

public class ContactDao extends BaseSQLiteStorageDao {

	private static ContactDao contactDao = new ContactDao();

	private ContactDao() {
		super(Struct.TABLE_NAME);
	}

	public static ContactDao getInstance() {
		return contactDao;
	}

	@Override
	protected void fillColumns(List<Column> columns) {
		super.fillColumns(columns);
		columns.add(new Column(Struct.USER_ID, "INTEGER"));
		columns.add(new Column(Struct.USER_CODE, "TEXT"));
		columns.add(new Column(Struct.USER_NAME, "TEXT"));
		columns.add(new Column(Struct.EMAIL, "TEXT"));
		columns.add(new Column(Struct.MOBILE, "TEXT"));
		columns.add(new Column(Struct.SEX, "INTEGER"));
		columns.add(new Column(Struct.FACE, "TEXT"));
		columns.add(new Column(Struct.USER_NAME_PY, "TEXT"));
		columns.add(new Column(Struct.DEPT_NAME, "TEXT"));
		columns.add(new Column(Struct.DEPT_ID, "INTEGER"));
		columns.add(new Column(Struct.ORG_ID, "INTEGER"));
	}

	public synchronized List<Employee> getEmployeeList(int userId, int orgID) {
		List<Employee> users = new ArrayList<Employee>();

		// Matches org_id = orgID and my_id = current user; returns an empty list when nothing is
		// cached for that company.
		String where = genWhere(Struct.ORG_ID);
		String[] args = buildArgs(orgID);
		Cursor cursor = query(where, args, null);

		try {
			while (cursor.moveToNext()) {
				Employee emp = new Employee();
				emp.setId(cursor.getInt(cursor.getColumnIndex(Struct.USER_ID)));
				emp.setCode(cursor.getString(cursor.getColumnIndex(Struct.USER_CODE)));
				emp.setName(cursor.getString(cursor.getColumnIndex(Struct.USER_NAME)));
				emp.setDeptId(cursor.getInt(cursor.getColumnIndex(Struct.DEPT_ID)));
				emp.setDeptName(cursor.getString(cursor.getColumnIndex(Struct.DEPT_NAME)));
				emp.setFace(cursor.getString(cursor.getColumnIndex(Struct.FACE)));
				emp.setUnamePy(cursor.getString(cursor.getColumnIndex(Struct.USER_NAME_PY)));
				emp.setCompanyId(cursor.getInt(cursor.getColumnIndex(Struct.ORG_ID)));
				emp.setMobile(cursor.getString(cursor.getColumnIndex(Struct.MOBILE)));
				emp.setEmail(cursor.getString(cursor.getColumnIndex(Struct.EMAIL)));
				emp.setSex(cursor.getInt(cursor.getColumnIndex(Struct.SEX)));
				users.add(emp);
			}
		} finally {
			cursor.close();
		}

		return users;
	}

	public synchronized void updateContactsCache(List<OrgStructNode> users, int userId, int companyID) {

		// Runs before the transaction, so the company's old rows are gone before the loop inserts
		// the fresh set, and a repeat refresh does not stack duplicates.
		deleteContactsByUidAndCompanyId(userId, companyID);

		beginTransaction();


		for (OrgStructNode node : users) {
			// Department nodes are skipped; only employee nodes are written.
			if (node.isDepartment()) {
				continue;
			}

			ContentValues cv = new ContentValues();
			Employee user = node.getEmployee();
			cv.put(Struct.USER_ID, user.getId());
			cv.put(Struct.USER_CODE, user.getCode());
			cv.put(Struct.USER_NAME, user.getName());
			cv.put(Struct.DEPT_ID, user.getDeptId());
			cv.put(Struct.DEPT_NAME, user.getDeptName());
			cv.put(Struct.EMAIL, user.getEmail());
			cv.put(Struct.MOBILE, user.getMobile());
			cv.put(Struct.FACE, user.getUserface());
			cv.put(Struct.USER_NAME_PY, user.getUnamePy());
			cv.put(Struct.SEX, user.getSex());
			// org_id comes from the companyID argument, not from the employee, so every row is
			// grouped under the company being refreshed.
			cv.put(Struct.ORG_ID, companyID);
			// The base insert also stamps my_id with the current user id.
			insert(cv);
		}
		endTransaction();
	}

	public synchronized void deleteOneEmp(int employeeId, int companyId) {
		// Keys and arguments line up in order: org_id = companyId, uid = employeeId, then my_id =
		// current user.
		delete(genWhere(Struct.ORG_ID, Struct.USER_ID), buildArgs(companyId, employeeId));
	}

	public synchronized void deleteContactsByUidAndCompanyId(int uid, int companyId) {
		// Removes every cached employee of the company for the current user, matching on org_id
		// and my_id.
		delete(genWhere(Struct.ORG_ID), buildArgs(companyId));
	}

	private class Struct {
		public static final String TABLE_NAME = "t_employee";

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
