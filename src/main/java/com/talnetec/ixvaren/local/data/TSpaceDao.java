/*
 * Keeps a local table of TSpace1 entries. Each entry is stored as its own JSON string plus an id
 * column and an added flag written as 1 or 0. The flag has its own column so the added and
 * not-added lists can be filtered in the query, and readers copy it back onto the objects. Writes
 * update by id and insert when no row changed, singly or batched in a transaction. Deletes work
 * per id, per flag or over the whole table. The one instance is built at class load, and every
 * data method is synchronized on it.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.ui.teaching.model.TSpace1;

import java.util.ArrayList;
import java.util.List;

public class TSpaceDao extends BaseSQLiteStorageDao{

	private static TSpaceDao tSpaceDao;

	static {
		tSpaceDao = new TSpaceDao();
	}

	private TSpaceDao() {
		super(Struct.TABLE_NAME);
	}

	/**
	 * 返回应用内的单例的TSpaceDao实例。
	 */
	public static TSpaceDao getInstance() {
		return tSpaceDao;
	}

	@Override
	protected void fillColumns(List<SQLiteStorageManager.Column> builder) {
		super.fillColumns(builder);
		builder.add(new SQLiteStorageManager.Column(Struct.TSPACE_ID, "TEXT"));
		builder.add(new SQLiteStorageManager.Column(
				Struct.TSPACE_ADDED_STATE, "INTEGER"));
		builder.add(new SQLiteStorageManager.Column(Struct.TSPACE_JSON, "TEXT"));
	}

	/**
	 * 返回所有的 tspace。
	 */
	public synchronized List<TSpace1> getAllTSpace() {
		List<TSpace1> tSpaces = new ArrayList<TSpace1>();

		String where = genWhere();
		String[] args = buildArgs();
		Cursor cursor = null;
		cursor = query(where, args, null);

		Gson gson = new GsonBuilder().create();
		try {
			while (cursor.moveToNext()) {
				String json = cursor.getString(cursor
						.getColumnIndex(Struct.TSPACE_JSON));

				TSpace1 tSpace = gson.fromJson(json, TSpace1.class);
				int addedState = cursor.getInt(cursor
						.getColumnIndex(Struct.TSPACE_ADDED_STATE));
				// Only a stored 1 counts as added; a 0 leaves hasAdded false.
				tSpace.setHasAdded(addedState == 1);

				tSpaces.add(tSpace);
			}
		} finally {
			cursor.close();
		}

		return tSpaces;
	}

	/**
	 * 返回已添加的 tspace列表。
	 */
	public synchronized List<TSpace1> getAddedTspaces() {
		List<TSpace1> tSpaces = new ArrayList<TSpace1>();

		String where = genWhere(Struct.TSPACE_ADDED_STATE);
		// The flag is compared against "1", matching the 1 that the write methods store for added
		// spaces.
		String[] args = buildArgs("1");
		Cursor cursor = null;
		cursor = query(where, args, null);

		Gson gson = new GsonBuilder().create();
		try {
			while (cursor.moveToNext()) {
				String json = cursor.getString(cursor
						.getColumnIndex(Struct.TSPACE_JSON));

				TSpace1 tSpace = gson.fromJson(json, TSpace1.class);
				// Every row here already passed the flag filter, so hasAdded is set to true
				// without reading the column.
				tSpace.setHasAdded(true);

				tSpaces.add(tSpace);
			}
		} finally {
			cursor.close();
		}

		return tSpaces;

	}

	/**
	 * 返回未添加的 tspace列表。
	 */
	public synchronized List<TSpace1> getUnAddedTspaces() {
		List<TSpace1> tSpaces = new ArrayList<TSpace1>();

		String where = genWhere(Struct.TSPACE_ADDED_STATE);
		String[] args = buildArgs("0");
		Cursor cursor = null;
		cursor = query(where, args, null);

		Gson gson = new GsonBuilder().create();
		try {
			while (cursor.moveToNext()) {
				String json = cursor.getString(cursor
						.getColumnIndex(Struct.TSPACE_JSON));

				// Unlike the other two readers, hasAdded is not set here, so it keeps whatever the
				// JSON produced.
				TSpace1 tSpace = gson.fromJson(json, TSpace1.class);
				tSpaces.add(tSpace);
			}
		} finally {
			cursor.close();
		}

		return tSpaces;
	}

	public synchronized void insertOrUpdatetspaces(List<TSpace1> tSpaces) {
		beginTransaction();
		for (TSpace1 tSpace : tSpaces) {
			ContentValues values = new ContentValues();
			values.put(Struct.TSPACE_ID, tSpace.getId());
			// hasAdded is reduced to 1 or 0, the two values the filtered readers and
			// clearAllAddedtspaces ask for.
			values.put(Struct.TSPACE_ADDED_STATE, tSpace.hasAdded() ? 1 : 0);
			values.put(Struct.TSPACE_JSON, tSpace.toJsonString());

			int id = update(values, genWhere(Struct.TSPACE_ID),
					buildArgs(tSpace.getId()));
			// No row was updated for this id, so the values are inserted as a new row.
			if (id <= 0) {
				insert(values);
			}
		}
		endTransaction();
	}

	public synchronized void insertOrUpdateOneTspace(TSpace1 tSpace) {
		ContentValues values = new ContentValues();
		values.put(Struct.TSPACE_ID, tSpace.getId());
		values.put(Struct.TSPACE_ADDED_STATE, tSpace.hasAdded() ? 1 : 0);
		values.put(Struct.TSPACE_JSON, tSpace.toJsonString());

		int id = update(values, genWhere(Struct.TSPACE_ID),
				buildArgs(tSpace.getId()));
		if (id <= 0) {
			insert(values);
		}
	}

    public synchronized void deleteTspaces(List<TSpace1> tSpaces) {
        // All deletions by id run inside one transaction, begun before the loop and ended after
        // it.
        beginTransaction();
        for (TSpace1 tSpace : tSpaces) {
            delete(genWhere(Struct.TSPACE_ID), buildArgs(tSpace.getId()));
        }
        endTransaction();
    }

	public synchronized void deleteOneTspace(TSpace1 tSpace) {
			delete(genWhere(Struct.TSPACE_ID), buildArgs(tSpace.getId()));

	}

	public synchronized long getTspaceCount() {
		// Counts rows whose my_id equals the current user's id; COUNT(*) always returns one row,
		// so no matches gives 0.
		String sql = "SELECT COUNT(*) FROM " + tableName +" where "+"my_id="+App.getCurrentUser().getId();
		Cursor cursor = rawQuery(sql, null);

		try {
			if(cursor.moveToFirst()) {
				// The count is read as an int and widened to the long return type.
				return cursor.getInt(0);
			} else {
				return 0;
			}
		} finally {
			cursor.close();
		}
	}

	public synchronized void clear() {
		delete(genWhere(), buildArgs());
	}

	/**
	 * 清除所有已添加的tspace
	 */
	public synchronized void clearAllAddedtspaces() {
		// Removes only rows stored with flag 1; rows stored with 0 stay.
		delete(genWhere(Struct.TSPACE_ADDED_STATE), buildArgs("1"));
	}

	
	private class Struct {
		public static final String TABLE_NAME = "t_tspace";
		public static final String TSPACE_ID = "tspace_id";
		public static final String TSPACE_ADDED_STATE = "tspace_added_state";
		public static final String TSPACE_JSON = "tspace_json";
	}

}
