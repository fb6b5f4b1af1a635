/*
 * Opens the app's SQLite database through one shared helper and defines its schema. onCreate runs
 * each DAO's create statement on the new database and then hands the same database to
 * AreaDao.initArea. onUpgrade acts on one known version change and leaves every other change
 * alone.
 */
package com.talnetec.ixvaren.local.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteStorageOpenHelper extends SQLiteOpenHelper {

	/**
	 * Holds the one helper and stays null until getInstance first runs.
	 */
	public static SQLiteStorageOpenHelper openHelper = null;

	private SQLiteStorageOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Only the first call's context, name, factory and version take effect; later calls return the
	 * same helper and ignore their arguments.
	 */
	public static synchronized SQLiteStorageOpenHelper getInstance(Context context, String name,
	                                                               SQLiteDatabase.CursorFactory factory, int version) {
		if (openHelper == null)
			openHelper = new SQLiteStorageOpenHelper(context, name, factory, version);
		return openHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement runs on the db passed in by SQLiteOpenHelper, which calls onCreate
		// inside a transaction.
		db.execSQL(AreaDao.getInstance().genCreateSql());
		db.execSQL(UserDao.getInstance().genCreateSql());
		db.execSQL(ClassroomMessageDao.getInstance().genCreateSql());
		db.execSQL(ClassroomDao.getInstance().genCreateSql());
		db.execSQL(ContactDao.getInstance().genCreateSql());
		db.execSQL(FollowedUserDao.getInstance().genCreateSql());
		db.execSQL(HeadlineDao.getInstance().genCreateSql());
		db.execSQL(MassSendDao.getInstance().genCreateSql());
		db.execSQL(MeetingDao.getInstance().genCreateSql());
		db.execSQL(MeetingMessageDao.getInstance().genCreateSql());
		db.execSQL(NewsfeedChannelDao.getInstance().genCreateSql());
		db.execSQL(PLMsgGroupDao.getInstance().genCreateSql());
		db.execSQL(PLMsgDao.getInstance().genCreateSql());
		db.execSQL(RecentlyContactDao.getInstance().genCreateSql());
		db.execSQL(ServingDao.getInstance().genCreateSql());
		db.execSQL(ServingMessageDao.getInstance().genCreateSql());
		db.execSQL(WeiboDraftDao.getInstance().genCreateSql());
		db.execSQL(WeiboDao.getInstance().genCreateSql());
		db.execSQL(ZyAppDao.getInstance().genCreateSql());
		db.execSQL(TCourseMessageGroupDao.getInstance().genCreateSql());
		db.execSQL(TCourseMessageDao.getInstance().genCreateSql());
		db.execSQL(TSpaceDao.getInstance().genCreateSql());
		db.execSQL(TimeTableDao.getInstance().genCreateSql());
		db.execSQL(OneStepRelationDao.getInstance().genCreateSql());
		db.execSQL(OneStepRelationMessageDao.getInstance().genCreateSql());
		db.execSQL(NewsfeedDao.getInstance().genCreateSql());
		db.execSQL(NoticeCenterMessageDao.getInstance().genCreateSql());
		// Called after all the create statements, with the same db, so the area table already
		// exists when it runs.
		AreaDao.getInstance().initArea(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int oldVer, int newVer) {
		// Only an upgrade to version 2 does anything. For example, going from 1 to 2 drops and
		// recreates NoticeCenterMessageDao's table and loses its rows, while going from 2 to 3
		// leaves every table untouched.
		if(2 == newVer && newVer != oldVer){
			paramSQLiteDatabase.execSQL(NoticeCenterMessageDao.getInstance().genDropSql());
			paramSQLiteDatabase.execSQL(NoticeCenterMessageDao.getInstance().genCreateSql());
		}
	}

}
