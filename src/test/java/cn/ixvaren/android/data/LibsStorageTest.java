/*
 * Exercises SQLiteStorageManager the way app DAOs subclass it, plus the cache directories
 * StorageUtil derives from the configuration. setUp resets Config, builds one SQLiteOpenHelper and
 * registers the note and tag DAOs on it. On first open, the helper turns each registered DAO's
 * columns into a CREATE TABLE statement and adds a delete trigger linking t_tag.note_id to
 * t_note.id. The DAOs wrap insert, query, update, delete and raw SQL in small methods, and each
 * test reads its results back through those same DAOs.
 */
package cn.ixvaren.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import cn.ixvaren.android.LibsTestSupport;
import cn.ixvaren.android.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * SQLiteStorageManager as the app's DAOs use it (columns from fillColumns, genCreateSql in the
 * open helper, genWhere/buildArgs, transactions, the delete trigger), and the cache directories
 * StorageUtil derives from the StorageConfiguration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsStorageTest {

    private Helper helper;
    private NoteDao notes;
    private TagDao tags;

    @Before
    public void setUp() {
        LibsTestSupport.initConfig();
        helper = new Helper(RuntimeEnvironment.getApplication());
        notes = new NoteDao(helper);
        tags = new TagDao(helper);
        // Managers must be registered before any DAO touches the database. SQLiteOpenHelper runs
        // onCreate only on first open, and an empty list at that moment would leave both tables
        // uncreated.
        helper.managers.add(notes);
        helper.managers.add(tags);
    }

    @Test
    public void createSqlHasColumnsDefaultsAndPrimaryKey() {
        // The expected text pins the generator's format: the key column gets "not null", a string
        // default is quoted ('untitled'), a numeric default is not (0), and the key list comes
        // last.
        assertEquals("CREATE TABLE IF NOT EXISTS t_note(id INTEGER not null, title TEXT DEFAULT 'untitled', "
                + "stars INTEGER DEFAULT 0, PRIMARY KEY(id))", notes.genCreateSql());
        assertEquals("DROP TABLE IF EXISTS t_note", notes.genDropSql());
    }

    @Test
    public void insertQueryUpdateDeleteRows() {
        notes.save(1, "first");
        notes.save(2, null);
        // A second insert with id 2 breaks the primary key, and the insert wrapper is expected to
        // report this as -1 rather than throw.
        assertEquals(-1, notes.save(2, "duplicate key"));

        assertEquals("first", notes.title(1));
        // save(2, null) left title out of the values, so the 'untitled' default declared in
        // fillColumns fills it.
        assertEquals("untitled", notes.title(2));
        assertEquals(1, notes.rename(2, "second"));
        assertEquals("second", notes.title(2));

        assertEquals(1, notes.remove(1));
        assertEquals(1, notes.count());
    }

    @Test
    public void transactionsAndTheDeleteTriggerKeepTablesInStep() {
        // Titles a, b and c become rows 1 to 3 inside one transaction; the count of 3 below
        // expects endTransaction to leave them stored.
        notes.saveAll(new String[]{"a", "b", "c"});
        tags.tag(2, "work");
        tags.tag(2, "home");
        tags.tag(3, "misc");
        assertEquals(3, notes.count());

        // Deleting note 2 fires the trigger, which removes both of its tags while note 3's single
        // tag remains.
        notes.remove(2);
        assertEquals(1, tags.countFor(3));
        assertEquals(0, tags.countFor(2));
    }

    @Test
    public void storageDirsFollowTheConfiguration() {
        File root = StorageUtil.getAppRootCacheDir();
        boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // The root sits on external storage when that is mounted and otherwise in the app's files
        // dir. Its name "ixvaren" is the one passed to StorageConfiguration.Builder in initConfig.
        File expectedParent = external ? Environment.getExternalStorageDirectory() : RuntimeEnvironment.getApplication().getFilesDir();
        assertEquals(new File(expectedParent, "ixvaren"), root);
        assertEquals(new File(new File(root, "pics"), "crop"), StorageUtil.getChildDirOfPicCache("crop"));
        assertEquals(new File(new File(root, ".hidden"), "ad"), StorageUtil.getChildDirOfHiddenCache("ad"));
        assertEquals(new File(root, "voices"), StorageUtil.getVoiceCacheDir());
        assertEquals(new File(root, "medium"), StorageUtil.getMediaCacheDir());
        assertEquals(new File(root, "documents"), StorageUtil.getDocumentCacheDir());
        // Unlike the other getters checked here, this one is expected to leave the directory on
        // disk, not only return its path.
        assertTrue(StorageUtil.getChildDirOfAppRootCache("temp").isDirectory());
        // StorageType.Internal forces the files dir whatever the external storage state is.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ixvaren"),
                StorageUtil.getAppRootCacheDir(StorageUtil.StorageType.Internal));
        assertFalse(root.equals(StorageUtil.getHiddenCacheDir()));
    }

    static class Helper extends SQLiteOpenHelper {
        final List<SQLiteStorageManager> managers = new ArrayList<>();

        Helper(Context context) {
            super(context, "libs_test.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (SQLiteStorageManager manager : managers) {
                db.execSQL(manager.genCreateSql());
            }
            // The trigger is created after the loop because SQLite needs the tables it names,
            // t_note above all, to exist first.
            db.execSQL(SQLiteStorageManager.genTriggerOnDel("t_tag", "t_note", "note_id", "id"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    static class NoteDao extends SQLiteStorageManager {
        NoteDao(SQLiteOpenHelper helper) {
            super("t_note", helper);
        }

        @Override
        protected void fillColumns(List<Column> columns) {
            // This five-argument form is what yields "id INTEGER not null" in the expected create
            // SQL; the three-argument forms only add a default.
            columns.add(new Column("id", Column.TYPE_INTEGER, true, true, null));
            columns.add(new Column("title", Column.TYPE_TEXT, "untitled"));
            columns.add(new Column("stars", Column.TYPE_INTEGER, 0));
        }

        @Override
        public String getPrimaryKeys() {
            return "id";
        }

        long save(int id, String title) {
            ContentValues values = new ContentValues();
            values.put("id", id);
            if (title != null) {
                values.put("title", title);
            }
            // Returns the new row id, or -1 when the row is rejected, as the duplicate-key
            // assertion expects.
            return insert(values);
        }

        void saveAll(String[] titles) {
            beginTransaction();
            for (int i = 0; i < titles.length; i++) {
                save(i + 1, titles[i]);
            }
            endTransaction();
        }

        String title(int id) {
            // The projection from genQueryColumns(1) must put title at cursor index 0, since
            // getString(0) is read as the title. A missing row gives null.
            Cursor cursor = query(genQueryColumns(1), genWhere("id"), buildArgs(id), null);
            try {
                return cursor.moveToNext() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        int rename(int id, String title) {
            ContentValues values = new ContentValues();
            values.put("title", title);
            return update(values, genWhere("id"), buildArgs(id));
        }

        int remove(int id) {
            return delete(genWhere("id"), buildArgs(id));
        }

        int count() {
            // count(*) always yields exactly one row, so the result of moveToNext needs no check.
            Cursor cursor = rawQuery("select count(*) from t_note", null);
            try {
                cursor.moveToNext();
                return cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }
    }

    static class TagDao extends SQLiteStorageManager {
        TagDao(SQLiteOpenHelper helper) {
            super("t_tag", helper);
        }

        @Override
        protected void fillColumns(List<Column> columns) {
            columns.add(new Column("note_id", Column.TYPE_INTEGER));
            columns.add(new Column("tag", Column.TYPE_TEXT));
        }

        void tag(int noteId, String tag) {
            // Raw SQL with positional arguments from buildArgs, used here instead of the
            // ContentValues insert path.
            execSql("insert into t_tag(note_id, tag) values(?, ?)", buildArgs(noteId, tag));
        }

        int countFor(int noteId) {
            // A null projection selects every column; only the number of matching rows is used.
            Cursor cursor = query(null, genWhere("note_id"), buildArgs(noteId), null);
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }
    }
}
