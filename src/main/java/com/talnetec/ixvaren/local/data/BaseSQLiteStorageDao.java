/*
 * Base DAO that binds every table to one shared SQLite helper, named and versioned from app
 * resources, and scopes rows to the signed-in user. Subclasses inherit a my_id column from
 * fillColumns. The insert overrides stamp my_id with the current user's id. genWhere and buildArgs
 * append it as the last key and the last argument, so a clause and its arguments built with the
 * two together carry the user filter.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.content.Context;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.util.Arrays;
import java.util.List;

public class BaseSQLiteStorageDao extends SQLiteStorageManager {

	public static final int DEFAUT_COUNT = 20;

	public static final String LOGIN_ID = "my_id";

	/**
	 * Read from resources when the class initialises, so App's context must exist before any DAO
	 * class is first touched.
	 */
	private static final String DB_NAME = App.getAppContext().getResources().getString(R.string.db_name);
	private static final int DB_VERSION = App.getAppContext().getResources().getInteger(R.integer.db_version);

	public BaseSQLiteStorageDao(String tableName, Context ctx) {
		super(tableName, SQLiteStorageOpenHelper.getInstance(ctx, DB_NAME, null, DB_VERSION));
	}

	public BaseSQLiteStorageDao(String tableName) {
		this(tableName, App.getAppContext());
	}

	@Override
	protected void fillColumns(List<Column> columns) {
		super.fillColumns(columns);
		columns.add(new Column(LOGIN_ID, "INTEGER"));
	}

	@Override
	protected long insert(ContentValues val) {
		val.put(LOGIN_ID, App.getCurrentUser().getId());
		return super.insert(val);
	}

	@Override
	protected long insert(String tableName, ContentValues val) {
		val.put(LOGIN_ID, App.getCurrentUser().getId());
		return super.insert(tableName, val);
	}

	@Override
	protected String genWhere(String... keys) {
		// Example: genWhere("org_id") passes {"org_id","my_id"} to super, and buildArgs(5) passes
		// {5, currentUserId}, which keeps each key aligned with its value.
		String[] columns = Arrays.copyOf(keys, keys.length + 1);
		columns[columns.length - 1] = LOGIN_ID;

		return super.genWhere(columns);
	}

	@Override
	protected String[] buildArgs(Object... args) {
		Object[] values = Arrays.copyOf(args, args.length + 1);
		values[values.length - 1] = App.getCurrentUser().getId();

		return super.buildArgs(values);
	}
}
