/*
 * Caches a list of apps in a local SQLite table, each row holding the app id, a 0/1 added-to-home
 * flag and the app's JSON. Reads turn each row's JSON back into a ZyApp with Gson and set the home
 * flag from the query or column. Writes update by app id and insert when nothing matched; batch
 * writes and deletes go inside a base-class transaction. The alias helpers at the end build on
 * getAllApps and keep only apps of type TYPE_NATIVE.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.ZyApp;

import java.util.ArrayList;
import java.util.List;

public class ZyAppDao extends BaseSQLiteStorageDao {

	/**
	 * Private so that only the static instance exists; the table name is handed to the base DAO.
	 */
	private ZyAppDao() { super(Struct.TABLE_NAME); }

	private static ZyAppDao zyAppDao = new ZyAppDao();

	public static ZyAppDao getInstance() { return zyAppDao; }

	public class Struct {

		public static final String TABLE_NAME = "t_app";

		// APPID
		public static final String APP_ID = "app_id";

		// 是否添加到首页
		public static final String APP_ADDED_TO_HOME = "added_status";

		// 更新时间
		public static final String MTIME = "mtime";

		// App对应json字符串
		public static final String APP_JSON = "app_json";

	}

	@Override
	protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
		super.fillColumns(columns);
		// The app id is stored as TEXT, so lookups match it as a string.
		columns.add(new SQLiteStorageManager.Column(Struct.APP_ID, "TEXT"));
		columns.add(new SQLiteStorageManager.Column(Struct.APP_JSON, "TEXT"));
		columns.add(new SQLiteStorageManager.Column(Struct.APP_ADDED_TO_HOME, "INTEGER"));
		columns.add(new SQLiteStorageManager.Column(Struct.MTIME, "INTEGER"));
	}

	/**
	 * 获得所有的ZyApp
	 */
	public synchronized List<ZyApp> getAllApps() {

		List<ZyApp> result = new ArrayList<ZyApp>();
		Cursor cursor = query(genWhere(), buildArgs(), null);
		Gson gson = new GsonBuilder()
		.create();
		try {

			while (cursor.moveToNext()) {

				ZyApp app = gson.fromJson(
						cursor.getString(cursor.getColumnIndex(Struct.APP_JSON)), ZyApp.class);
				// The flag in the JSON is replaced by the column, and only the value 1 counts as
				// added.
				app.setAddedToHome(cursor.getInt(cursor
						.getColumnIndex(Struct.APP_ADDED_TO_HOME)) == 1);
				result.add(app);

			}

		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * 获得添加到首页的ZyApp
	 */
	public synchronized List<ZyApp> getAddedApps() {

		List<ZyApp> result = new ArrayList<ZyApp>();
		Cursor cursor = query(genWhere(Struct.APP_ADDED_TO_HOME), buildArgs(1),
				null);
		Gson gson = new GsonBuilder().create();
		try {

			while (cursor.moveToNext()) {

				ZyApp app = gson.fromJson(
						cursor.getString(cursor.getColumnIndex(Struct.APP_JSON)),
						ZyApp.class);

				// Every row here matched added_status=1, so both flags are set to true without
				// reading the column.
				app.setAddedToHome(true);
				app.setSelected(true);
				result.add(app);

			}

		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * 获得所有没有添加到首页的ZyApp
	 */
	public synchronized List<ZyApp> getUnAddedApps() {

		List<ZyApp> result = new ArrayList<ZyApp>();
		Cursor cursor = query(genWhere(Struct.APP_ADDED_TO_HOME), buildArgs(0),
				null);
		Gson gson = new GsonBuilder().create();
		try {

			while (cursor.moveToNext()) {

				ZyApp app = gson.fromJson(
						cursor.getString(cursor
								.getColumnIndex(Struct.APP_JSON)), ZyApp.class);

				// The home flag is left as the JSON gave it; the column for these rows is 0.
				result.add(app);

			}

		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * 插入或更新一组ZyApp的Apps
	 */
	public synchronized void insertOrUpdateApps(List<ZyApp> apps) {
		// Each app is written with update-then-insert inside one transaction, so duplicates in the
		// list update the same row again.
		beginTransaction();

		for (ZyApp app : apps) {
			ContentValues values = new ContentValues();
			values.put(Struct.APP_ID, app.getId());
			values.put(Struct.APP_ADDED_TO_HOME, app.isAddedToHome() ? 1 : 0);
			values.put(Struct.APP_JSON, app.toJsonString());

			// mtime is not written here, so it keeps its old value on update and is left unset on
			// insert.
			if (update(values, genWhere(Struct.APP_ID), buildArgs(app.getId())) <= 0) {
				insert(values);
			}

		}
		endTransaction();
	}

	/**
	 * 插入或更新一个App
	 */
	public synchronized void insertOrUpdateOneApp(ZyApp app) {
		ContentValues values = new ContentValues();
		values.put(Struct.APP_ID, app.getId());
		values.put(Struct.APP_ADDED_TO_HOME, app.isAddedToHome() ? 1 : 0);
		values.put(Struct.APP_JSON, app.toJsonString());

		if (update(values, genWhere(Struct.APP_ID), buildArgs(app.getId())) <= 0) {
			insert(values);
		}
	}

	/**
	 * 删除一组App
	 */
	public synchronized void deleteApps(List<ZyApp> apps) {
		beginTransaction();
		for (ZyApp zyApp : apps) {
			// Each delete removes every row with that app id; ids with no row change nothing.
			delete(genWhere(Struct.APP_ID), buildArgs(zyApp.getId()));
		}
		endTransaction();
	}

	/**
	 * 删除一个App
	 */
	public synchronized void deleteOneApp(ZyApp app) {
		delete(genWhere(Struct.APP_ID), buildArgs(app.getId()));

	}

	public synchronized long getAppCount() {
		long result = 0;
		int myId = App.getCurrentUser().getId();
		// The count is limited to rows whose my_id equals the current user's id, which is joined
		// straight into the SQL text, unlike the bound arguments the other queries use.
		String sql = "SELECT COUNT(*) FROM " + tableName+" where my_id="+myId;
		Cursor cursor = rawQuery(sql, null);
		try {
			// An empty table still yields one row with 0, so result is 0 rather than unchanged.
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}

		} finally {
			cursor.close();
		}

		return result;
	}

	public synchronized void clear() {
        delete(genWhere(), buildArgs());
	}

	/**
	 * 从给定别名中筛选出已存在的本地应用(type为1)的别名
	 */
	public synchronized List<String> getMyItem(List<String> appAliases) {
		List<String> result = new ArrayList<String>();
		List<ZyApp> apps = getAllApps();
		// A single probe app of type TYPE_NATIVE is reused, with only its alias changing on each
		// pass.
		ZyApp app = new ZyApp();
		app.setType(ZyApp.TYPE_NATIVE);
		for (String aliase : appAliases) {
			app.setAppAlias(aliase);
			// contains compares the probe against each cached app with ZyApp.equals, so what
			// counts as a match depends on that method.
			if (apps.contains(app))
				result.add(aliase);
		}
		return result;
	}

	/**
	 * 获取本地应用(type为1)的别名列表
	 */
	public synchronized List<String> getNativeAppAliasList() {
		List<String> nativeAppAlias = new ArrayList<String>();
		List<ZyApp> apps = getAllApps();
		for (ZyApp app : apps) {
			// Only apps of type TYPE_NATIVE are kept, in the order getAllApps returned them.
			if (app.getType() == ZyApp.TYPE_NATIVE)
				nativeAppAlias.add(app.getAppAlias());
		}
		return nativeAppAlias;
	}
}
