/*
 * Caches headline items in t_home_news, one row per item holding its id and its full JSON.
 * addHeadlineList writes a list in one transaction, getHeadlineList parses each stored JSON back
 * into a Headline with Gson, and clear removes every row under the base filter. addHeadlineList
 * deletes nothing first, so replacing the cache means calling clear before it.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixvaren.android.data.SQLiteStorageManager.Column;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Headline;

import java.util.ArrayList;
import java.util.List;

public class HeadlineDao extends BaseSQLiteStorageDao {

	private static HeadlineDao headlineDao = new HeadlineDao();

	private HeadlineDao() {
		super(Struct.TABLE_NAME);
	}

	public static HeadlineDao getInstance() {
		return headlineDao;
	}

	@Override
	protected void fillColumns(List<Column> columnList) {
		super.fillColumns(columnList);

		columnList.add(new Column(Struct.HOME_NEWS_ID, "INTEGER"));
		columnList.add(new Column(Struct.HOME_NEWS_JSON, "TEXT"));
	}

	public synchronized List<Headline> getHeadlineList() {
		List<Headline> headlineList = new ArrayList<Headline>();

		Cursor cursor = query(genWhere(), buildArgs(), null);
		try {
			// One Gson instance is built per call and reused for every row.
			Gson gson = new GsonBuilder().create();
			while (cursor.moveToNext()) {
				// Each Headline is rebuilt entirely from the JSON column; the news_id column is
				// not read back here.
				headlineList.add(gson.fromJson(cursor.getString(cursor.getColumnIndex(Struct.HOME_NEWS_JSON)), Headline.class));
			}
		}
		finally {
			cursor.close();
		}

		return headlineList;
	}

	public synchronized void addHeadlineList(List<Headline> headlineList) {
		beginTransaction();

		for (BaseModel baseModel : headlineList) {
			// The list is typed as List<Headline>, so this cast back from the BaseModel loop
			// variable always holds.
			Headline headline = (Headline)baseModel;
			ContentValues values = new ContentValues();
			values.put(Struct.HOME_NEWS_ID, headline.getId());
			// Stores the whole object as JSON so it can be restored with Gson without a column for
			// each field.
			values.put(Struct.HOME_NEWS_JSON, headline.toJsonString());
			insert(values);
		}

		endTransaction();
	}

	public synchronized void clear() {
		// Empties every headline row under the base filter.
		delete(genWhere(), buildArgs());
	}

	private class Struct {

		public static final String TABLE_NAME = "t_home_news";

		public static final String HOME_NEWS_ID = "news_id";

		public static final String HOME_NEWS_JSON = "home_news_json";
	}

}
