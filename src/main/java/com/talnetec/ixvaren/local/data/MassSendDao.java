/*
 * Stores mass-send history entries in t_mass_send_history. Each entry is kept as its own JSON plus
 * separate id, creation time and type-data JSON columns. addHistory inserts one entry,
 * deleteOnHistory removes entries by id, and getHistoryList rebuilds them oldest first. On read,
 * the type data is restored from its own column before setupTypeData is called.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager.Column;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.MassSendHistory;

import java.util.ArrayList;
import java.util.List;

public class MassSendDao extends BaseSQLiteStorageDao {

	private static MassSendDao massSendDao = new MassSendDao();

	private MassSendDao() {
		super(Struct.TABLE_NAME);
	}

	public static MassSendDao getInstance() {
		return massSendDao;
	}

	@Override
	protected void fillColumns(List<Column> columnList) {
		super.fillColumns(columnList);
		columnList.add(new Column(Struct.MASS_SEND_HISTORY_JSON, "TEXT"));
		columnList.add(new Column(Struct.CTIME, "INTEGER"));
		columnList.add(new Column(Struct.MASS_SEND_HISTORY_ID, "INTEGER"));
		columnList.add(new Column(Struct.TYPE_DATA_JSON, "TEXT"));
	}

	public synchronized void addHistory(MassSendHistory history) {
		ContentValues values = new ContentValues();
		values.put(Struct.MASS_SEND_HISTORY_JSON, history.toJson());
		values.put(Struct.MASS_SEND_HISTORY_ID, history.getId());
		values.put(Struct.TYPE_DATA_JSON, history.getTypeDataJson());
		values.put(Struct.CTIME, history.getCtime());
		// Plain insert with no existence check, so adding the same history twice stores two rows
		// with one id.
		insert(values);
	}

	public synchronized void deleteOnHistory(MassSendHistory history) {
		// Removes every row with this history's id under the base filter, so duplicate rows go
		// together.
		delete(genWhere(Struct.MASS_SEND_HISTORY_ID), buildArgs(history.getId()));
	}

	public synchronized List<BaseModel> getHistoryList() {
		List<BaseModel> list = new ArrayList<>();

		// Sorted by ctime ascending, so the oldest entry comes first.
		Cursor cursor = query(genWhere(), buildArgs(), Struct.CTIME + " ASC");
		try {
			Gson gson = new GsonBuilder().create();
			while (cursor.moveToNext()) {
				MassSendHistory history = gson.fromJson(cursor.getString(cursor.getColumnIndex(Struct.MASS_SEND_HISTORY_JSON)),
						MassSendHistory.class);
				// The type data JSON comes from its own column and is put on the parsed object
				// before setupTypeData runs.
				history.setTypeDataJson(cursor.getString(cursor.getColumnIndex(Struct.TYPE_DATA_JSON)));
				history.setupTypeData();
				list.add(history);
			}
		} finally {
			cursor.close();
		}

		return list;
	}

	private class Struct {

		public static final String TABLE_NAME = "t_mass_send_history";

		public static final String CTIME = "ctime";

		public static final String MASS_SEND_HISTORY_ID = "mass_send_id";

		public static final String MASS_SEND_HISTORY_JSON = "mass_send_json";

		public static final String TYPE_DATA_JSON = "type_data_json";
	}

}
