/*
 * Loads a table of areas from the bundled area.sql asset into SQLite and reads it back as a
 * parent/child hierarchy keyed by the pid column. initArea is handed an open database, reads the
 * asset text whole and executes it. getProvinces and getCities then query the rows whose pid
 * matches a given parent id. One instance is created when the class loads and is shared through
 * getInstance.
 */
package com.talnetec.ixvaren.local.data;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.Area;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AreaDao extends BaseSQLiteStorageDao {

	/**
	 * Created eagerly when the class initialises, so the base constructor runs then and needs
	 * App's context to be available already.
	 */
	private static AreaDao areaDao = new AreaDao();

	private AreaDao() {
		super(Struct.TABLE_NAME);
	}

	public static AreaDao getInstance() {
		return areaDao;
	}

	@Override
	protected void fillColumns(List<Column> columns) {
		super.fillColumns(columns);
		columns.add(new Column(Struct.AREA_ID, "INTEGER"));
		columns.add(new Column(Struct.AREA_PARENT_ID, "INTEGER"));
		columns.add(new Column(Struct.AREA_NAME, "TEXT"));
	}

	public void initArea(SQLiteDatabase db) {
		long s = System.currentTimeMillis();
		try {
			// If reading the asset throws an IOException, the SQL step is skipped and the method
			// returns normally.
			String sql = readAreaSql("area.sql");
			insertAreaTable(db, sql);
		} catch (IOException e) {
		}
		long e = System.currentTimeMillis();
	}

	/**
	 * 从assets目录中读取sql文件
	 * 
	 * @throws java.io.IOException
	 */
	private String readAreaSql(String path) throws IOException {
		// Copies the stream in 4096-byte chunks until read returns 0 or -1, then decodes the bytes
		// with the platform default charset; the finally block closes the asset stream on both
		// paths.
		InputStream is = App.getAppContext().getAssets().open(path, AssetManager.ACCESS_UNKNOWN);

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len = 0;
			byte[] buf = new byte[4096];
			while ((len = is.read(buf)) > 0) {
				baos.write(buf, 0, len);
			}
			return new String(baos.toByteArray());
		} finally {
			is.close();
		}
	}

	private void insertAreaTable(SQLiteDatabase db, String sql) {
		db.execSQL(sql);
	}

	public List<Area> getProvinces() {
		// Top-level areas are the rows stored with pid 0.
		return getCities(0);
	}

	public synchronized List<Area> getCities(int parentId) {
		List<Area> cities = new ArrayList<Area>();

		// Area rows are shared data from the asset, so only pid is matched.
		String where = Struct.AREA_PARENT_ID + " = ?";
		String[] args = new String[] { String.valueOf(parentId) };
		Cursor cursor = query(where, args, null);

		try {
			// Each matching row becomes one Area; an unknown parent id yields an empty list, and
			// the cursor is closed even if mapping throws.
			while (cursor.moveToNext()) {
				Area a = new Area();
				a.setId(cursor.getInt(cursor.getColumnIndex(Struct.AREA_ID)));
				a.setParentId(cursor.getInt(cursor.getColumnIndex(Struct.AREA_PARENT_ID)));
				a.setName(cursor.getString(cursor.getColumnIndex(Struct.AREA_NAME)));
				cities.add(a);
			}
		} finally {
			cursor.close();
		}

		return cities;
	}

	private class Struct {
		public static final String TABLE_NAME = "area";

		public static final String AREA_ID = "id";
		public static final String AREA_PARENT_ID = "pid";
		public static final String AREA_NAME = "name";
	}

}
