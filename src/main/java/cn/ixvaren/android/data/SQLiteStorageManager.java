/*
 * Wraps an SQLiteOpenHelper and a default table name so subclasses can run inserts, updates,
 * deletes, queries and raw SQL without passing either. Shorter overloads fill in the default table
 * and null or false for omitted arguments, then pass through to one SQLiteDatabase call.
 * Subclasses describe their table by overriding fillColumns and getPrimaryKeys. getColumns builds
 * that description once, and genCreateSql and genQueryColumns turn it into SQL. The helper must be
 * set through a constructor or setSQLiteOpenHelper before any data method runs, because each one
 * calls through it.
 */
package cn.ixvaren.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import cn.ixvaren.android.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class SQLiteStorageManager {

    /**
     * Default table for every overload that takes no table name, and the table used by
     * genCreateSql and genDropSql.
     */
    protected String tableName;
    /**
     * Built lazily by getColumns; null until its first call.
     */
    private List<Column> columns;
    protected SQLiteOpenHelper openHelper;

    public SQLiteStorageManager(String tableName) {
        this.tableName = tableName;
    }

    public SQLiteStorageManager(String tableName, SQLiteOpenHelper sqlLiteOpenHelper)
    {
        this.tableName = tableName;
        this.openHelper = sqlLiteOpenHelper;
    }

    /**
     * Needed after the one-argument constructor, which leaves the helper null.
     */
    protected void setSQLiteOpenHelper(SQLiteOpenHelper sqlLiteOpenHelper)
    {
        this.openHelper = sqlLiteOpenHelper;
    }
    protected long insert(ContentValues values) {
        return insert(tableName, values);
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase reports an insert error.
     */
    protected long insert(String tableName, ContentValues values) {
        return this.openHelper.getWritableDatabase().insert(tableName, null, values);
    }

    protected int update(ContentValues values, String whereClause, String[] whereArgs) {
        return update(tableName, values, whereClause, whereArgs);
    }

    protected int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        return this.openHelper.getWritableDatabase().update(tableName, values, whereClause, whereArgs);
    }

    protected int delete(String whereClause, String[] whereArgs) {
        return delete(tableName, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows deleted; SQLiteDatabase treats a null whereClause as deleting
     * every row.
     */
    protected int delete(String tableName, String whereClause, String[] whereArgs) {
        return this.openHelper.getWritableDatabase().delete(tableName, whereClause, whereArgs);
    }

    /**
     * Passing null columns selects all of them.
     */
    protected Cursor query(String selection, String[] selectionArgs,
                           String sortOrder) {
        return query(null, selection, selectionArgs, null, null, sortOrder);
    }

    protected Cursor query(String selection, String[] selectionArgs,
                           String sortOrder, String limit) {
        return query(null, selection, selectionArgs, null, null, sortOrder, limit);
    }

    protected Cursor query(String[] columns, String selection,
                           String[] selectionArgs, String sortOrder) {
        return query(columns, selection, selectionArgs, null, null, sortOrder);
    }

    protected Cursor query(String[] columns, String selection,
                           String[] selectionArgs, String sortOrder, String limit) {
        return query(columns, selection, selectionArgs, null, null, sortOrder, limit);
    }

    protected Cursor query(String[] columns, String selection,
                           String[] selectionArgs, String groupBy, String having,
                           String sortOrder) {
        return query(columns, selection, selectionArgs, groupBy, having, sortOrder, null);
    }

    protected Cursor query(String[] columns, String selection,
                           String[] selectionArgs, String groupBy, String having,
                           String sortOrder, String limit) {
        return query(tableName, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    protected Cursor query(String tableName, String[] columns, String selection,
                           String[] selectionArgs, String sortOrder) {
        return query(tableName, columns, selection, selectionArgs, null, null, sortOrder, null);
    }

    protected Cursor query(boolean distinct, String[] columns, String selection,
                           String[] selectionArgs, String groupBy, String having,
                           String sortOrder, String limit) {
        return query(distinct, tableName, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    protected Cursor query(String tableName, String[] columns, String selection,
                           String[] selectionArgs, String groupBy, String having,
                           String sortOrder, String limit) {
        return query(false, tableName, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * Every query overload ends here; rawQuery, unlike these, goes through the readable database.
     */
    protected Cursor query(boolean distinct, String tableName, String[] columns, String selection,
                           String[] selectionArgs, String groupBy, String having,
                           String sortOrder, String limit) {
        return this.openHelper.getWritableDatabase().query(distinct, tableName, columns, selection,
                selectionArgs, groupBy, having, sortOrder, limit);
    }

    protected void execSql(String sql) {
        execSql(sql, null);
    }

    protected Cursor rawQuery(String sql, String[] selectionArgs) {
        return this.openHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * A null args array goes to the plain execSQL overload because the bind-argument overload
     * rejects null.
     */
    protected void execSql(String sql, String[] args) {
        if (args==null) {
            this.openHelper.getWritableDatabase().execSQL(sql);
        }else {
            this.openHelper.getWritableDatabase().execSQL(sql, args);
        }

    }

    protected void beginTransaction(){
        this.openHelper.getWritableDatabase().beginTransaction();
    }

    /**
     * Marks the transaction successful before ending it, so each transaction closed here commits;
     * pair each beginTransaction with one call.
     */
    protected void endTransaction(){
        this.openHelper.getWritableDatabase().setTransactionSuccessful();
        this.openHelper.getWritableDatabase().endTransaction();
    }

    /**
     * Turns each argument into text with String.valueOf, so buildArgs(5, "a") gives {"5", "a"} and
     * a null element becomes "null". With no arguments it returns null rather than an empty array,
     * and execSql then sends that to the no-argument execSQL.
     */
    protected String[] buildArgs(Object... objs){
        String[] args = null;
        if(objs.length > 0){
            args = new String[objs.length];
            for(int i = 0; i < objs.length; i++){
                args[i] = String.valueOf(objs[i]);
            }
        }
        return args;
    }

    /**
     * Calls fillColumns only on the first request and returns the same list afterwards, so later
     * edits to the returned list show up in generated SQL.
     */
    public final List<Column> getColumns() {
        if (columns == null) {
            columns = new ArrayList<Column>();
            fillColumns(columns);
        }
        return columns;
    }

    /**
     * Example: with columns id INTEGER marked not null and name TEXT with default x, and
     * getPrimaryKeys returning id, this gives CREATE TABLE IF NOT EXISTS t(id INTEGER not null,
     * name TEXT DEFAULT 'x', PRIMARY KEY(id)).
     */
    public final String genCreateSql() {
        // Keeps the comma separator off the first column.
        boolean isFirst = true;
        String sql = "CREATE TABLE IF NOT EXISTS " + tableName + "(";
        for (Column column : getColumns()) {
            sql += (isFirst ? "" : ", ") + column.columnName + " " + column.type;
            if (column.isNotNull) sql += " not null";
            // Number defaults are written as they are; any other default is written as quoted
            // text.
            if (column.defaultValue != null) {
                sql += " DEFAULT ";
                if (column.defaultValue instanceof Number) {
                    sql += column.defaultValue;
                } else {
                    // Other defaults are wrapped in quotes with no escaping, so an embedded quote
                    // ends the literal early.
                    sql += "'" + column.defaultValue + "'";
                }
            }
            isFirst = false;
        }
        // The key text is pasted in as is, so a composite key is returned as a, b.
        if (getPrimaryKeys() != null) sql += ", PRIMARY KEY(" + getPrimaryKeys() + ")";
        sql += ")";
        LogUtil.e(sql);
        return sql;
    }

    public final String genDropSql() {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    /**
     * Builds a trigger that, before a row of tableName2 is deleted, deletes the rows of tableName
     * whose column_key equals that row's column_key2. For example, (child, parent, pid, id) gives
     * CREATE TRIGGER TR_child_DEL BEFORE DELETE ON parent BEGIN    DELETE FROM child   WHERE
     * pid=OLD.id; END.
     */
    public static String genTriggerOnDel(String tableName, String tableName2, String column_key, String column_key2){
        return "CREATE TRIGGER TR_"+tableName+"_DEL BEFORE DELETE ON "+tableName2+" BEGIN" +
                "    DELETE FROM "+tableName+"   WHERE "+column_key+"=OLD."+column_key2+"; END";
    }

    /**
     * Indices point into the getColumns order: for columns id, name, age, genQueryColumns(2, 0)
     * gives {age, id}. With no indices it returns every name in order, and an index past the list
     * throws IndexOutOfBoundsException.
     */
    protected String[] genQueryColumns(int... columnIndices) {
        boolean hasParam = columnIndices.length > 0;
        String[] columns = new String[(hasParam ? columnIndices.length : getColumns().size())];
        if(hasParam){
            for (int i = 0; i < columns.length; i++) {
                columns[i] = getColumns().get(columnIndices[i]).columnName;
            }
        }else{
            for (int i = 0; i < columns.length; i++) {
                columns[i] = getColumns().get(i).columnName;
            }
        }
        return columns;
    }

    /**
     * Each column adds " and col=?", then substring(5) cuts the leading " and ", so genWhere(a, b)
     * builds " and a=? and b=?" and returns "a=? and b=?". At least one column is required, since
     * substring(5) on the empty string throws.
     */
    protected String genWhere(String... columns){
        String where ="";
        for(String col:columns){
            where += " and " + col + "=?";
        }
        where = where.substring(5);
        return where;
    }

    /**
     * Hook where subclasses add their Column entries; the default adds none.
     */
    protected void fillColumns(List<Column> columns)
    {
    }

    /**
     * Null leaves out the PRIMARY KEY clause; any other value is placed inside PRIMARY KEY(...).
     */
    public String getPrimaryKeys() {
        return null;
    }

    /**
     * An inner, not static, class, so each Column needs an enclosing manager, as when one is
     * created inside fillColumns.
     */
    public class Column {
        public static final String TYPE_INTEGER = "INTEGER";
        public static final String TYPE_REAL = "REAL";
        public static final String TYPE_NUMERIC = "NUMERIC";
        public static final String TYPE_TEXT = "TEXT";
        public static final String TYPE_BLOB = "BLOB";
        public static final String TYPE_DATE = "DATE";
        public String columnName;
        public String type;
        public boolean isPk = false;
        public boolean isNotNull = false;
        public Object defaultValue = null;

        public Column(String name, String type) {
            this(name, type, false, false, null);
        }

        public Column(String name, String type, Object defaultValue) {
            this(name, type, false, false, defaultValue);
        }

        public Column(String name, String type, boolean isPk) {
            this(name, type, false, false,null);
        }

        public Column(String name, String type, boolean isPk, boolean isNotNull, Object defaultValue){
            this.columnName = name;
            this.type = type;
            this.isPk = isPk;
            this.isNotNull = isNotNull;
            this.defaultValue = defaultValue;
        }
    }
}
