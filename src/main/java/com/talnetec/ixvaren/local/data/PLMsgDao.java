/*
 * Stores private letters (PersonalLetter) in the SQLite table t_pl through one shared instance,
 * mapping each letter to columns for its server id, cache id, group id, JSON bodies, read, send,
 * audio, card and withdraw state. A pending letter keeps its full state in a temporary JSON column
 * and is matched by its negative cache id; a letter with a non-negative id is rebuilt from its
 * real JSON, with the stored card status, audio state and withdraw flag laid on top. Reads run
 * through buildPersonalLetter, and both write methods update first and insert only when no row
 * matched. Public data methods are synchronized on the single instance, so calls from different
 * threads run one at a time.
 */
package com.talnetec.ixvaren.local.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ixvaren.android.data.SQLiteStorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.JobStatus;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.IMessageGroup;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.util.gson.config.GsonExclusion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the t_pl columns to those of BaseSQLiteStorageDao and converts rows to and from
 * PersonalLetter objects.
 */
public class PLMsgDao extends BaseSQLiteStorageDao {

    /**
     * Private so that the eagerly created pLMsgDao is the only instance, which keeps every
     * synchronized method locked on one object.
     */
    private PLMsgDao() {
        super(Struct.TABLE_NAME);
    }

    private static PLMsgDao pLMsgDao = new PLMsgDao();

    public static PLMsgDao getInstance() {
        return pLMsgDao;
    }


    /**
     * Holds the table and column name constants so the schema, the queries and the two ALTER TABLE
     * migrations all use the same strings.
     */
    private class Struct {
        public static final String TABLE_NAME = "t_pl";

        public static final String PL_ID = "pl_id";

        public static final String PL_CACHE_ID = "pl_cache_id";

        public static final String PL_GROUP_ID = "pl_group_id";

        public static final String PL_JSON = "pl_json";

        public static final String PL_TEMP_JSON = "pl_temp_json";

        public static final String PL_READ = "pl_read";

        public static final String PL_SEND_STATUS = "pl_send_status";

        public static final String PL_AUDIO_READ = "pl_audio_read";

        public static final String MTIME = "mtime";

        public static final String PL_CARD_ID = "pl_card_id";
        public static final String PL_CARD_TYPE = "pl_card_type";
        public static final String PL_CARD_STATUS = "pl_card_status";

        public static final String PL_IS_WITHDRAW = "pl_is_withdraw";
    }

    /**
     * The base columns are added first by super. The defaults of 0 and "0" here match the DEFAULT
     * clauses in the ALTER TABLE migrations, so a new table and an upgraded table start with the
     * same values.
     */
    @Override
    protected void fillColumns(List<SQLiteStorageManager.Column> columns) {
        super.fillColumns(columns);
        columns.add(new SQLiteStorageManager.Column(Struct.PL_GROUP_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_ID, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_CACHE_ID, "INTEGER", 0));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_JSON, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_TEMP_JSON, "TEXT"));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_READ, "INTEGER", 0));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_SEND_STATUS, "INTEGER", 0));
        columns.add(new SQLiteStorageManager.Column(Struct.MTIME, "INTEGER"));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_AUDIO_READ, "INTEGER", 0));

        columns.add(new SQLiteStorageManager.Column(Struct.PL_CARD_ID, "TEXT", "0"));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_CARD_TYPE, "TEXT", "0"));
        columns.add(new SQLiteStorageManager.Column(Struct.PL_CARD_STATUS, "TEXT", "0"));

        columns.add(new SQLiteStorageManager.Column(Struct.PL_IS_WITHDRAW, "INTEGER", 0));
    }

    /**
     * 根据私信id获取私信
     *
     * @param plId
     */
    public synchronized PersonalLetter getPersonalLetterById(long plId) {
        String where = genWhere(Struct.PL_ID);

        PersonalLetter personalLetter = null;
        // If several rows share the id, the loop keeps the last one that parses. A row whose JSON
        // fails to parse is skipped, and null comes back when no row is usable.
        Cursor cursor = query(where, buildArgs(plId), null);
        try {
            while (cursor.moveToNext()) {
                try {
                    personalLetter = buildPersonalLetter(cursor);
                } catch (JSONException ignored) {
                }
            }
        } finally {
            cursor.close();
        }
        return personalLetter;
    }

    public synchronized List<BaseModel> getPersonalLetters(int groupId, long mtime, int count) {
        int uid = App.getCurrentUser().getId();
        List<BaseModel> results = new ArrayList<>();
        // The uid and groupId are ints joined straight into the SQL text, so this filter takes no
        // bind arguments.
        String where = "my_id=" + uid + " and " + Struct.PL_GROUP_ID + "=" + groupId;
        // A positive mtime pages back to older letters. The overload at the end passes -1, which
        // leaves this out and returns the newest page.
        if (mtime > 0) {
            where += " and " + Struct.MTIME + "<" + mtime;
        }
        // The row limit comes from DEFAUT_COUNT in this query.
        String limit = String.valueOf(DEFAUT_COUNT);
        Cursor cursor = query(Struct.TABLE_NAME, null, where, null, null, null, "mtime DESC", limit);
        try {
            JobManager jobManager = JobManagerHolder.getInstance().getPublishPersonalLetterJobManager();
            while (cursor.moveToNext()) {
                try {
                    PersonalLetter personalLetter = buildPersonalLetter(cursor);
                    // 检测消息发送状态
                    if (personalLetter.getSendStatus() == IMessageGroup.SENDING) {
                        // The corrected status is set only on the returned object and is never
                        // written back to the table.
                        JobStatus jobStatus = jobManager.getJobStatus(personalLetter.getJobId(), false);
                        if (jobStatus == JobStatus.UNKNOWN) {// 任务不在队列中就是失败的
                            personalLetter.setSendStatus(IMessageGroup.SEND_NG);
                        }
                    }

                    // Rows arrive newest first, and inserting each at index 0 reverses them. For
                    // example, mtimes 30, 20, 10 end up as the list [10, 20, 30], oldest first.
                    results.add(0, personalLetter);
                } catch (JSONException ignored) {
                }
            }
        } finally {
            cursor.close();
        }
        return results;
    }


    /**
     * Returns the single newest row of the group by ordering on mtime DESC with limit "1". It
     * returns null when the group is empty or that row's JSON fails to parse.
     */
    public synchronized PersonalLetter getLatestPersonalLetterByGroupId(int groupId) {
        // Unlike the paged query, this one has no explicit my_id filter.
        Cursor cursor = query(Struct.TABLE_NAME, null, genWhere(Struct.PL_GROUP_ID),
                buildArgs(groupId), null, null, "mtime DESC", "1");
        try {
            if (cursor.moveToNext()) {
                try {
                    return buildPersonalLetter(cursor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    private synchronized PersonalLetter buildPersonalLetter(Cursor cursor) throws JSONException {

        // The Gson is built on every call and reads only @Expose fields that GsonExclusion does
        // not filter out. It is used only for the temporary JSON of pending rows.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setExclusionStrategies(GsonExclusion.instance)
                .create();

        PersonalLetter personalLetter = null;
        // A negative pl_id marks a row that has not been confirmed by a server id yet. Its state
        // is read back from the JSON written by toTempJsonString. Once a save writes a
        // non-negative id into pl_id, the same row is read from pl_json instead.
        if (cursor.getInt(cursor.getColumnIndex(Struct.PL_ID)) < 0) {
            String tempJson = cursor.getString(cursor.getColumnIndex(Struct.PL_TEMP_JSON));

            personalLetter = gson.fromJson(tempJson, PersonalLetter.class);

        } else {
            personalLetter = new PersonalLetter(new JSONObject(cursor.getString(cursor.getColumnIndex(Struct.PL_JSON))), true);

            // json 需要处理卡片信息
            if (personalLetter.getCardType() != null && !personalLetter.getCardType().equals("0")) { // 带有卡片的消息，进行卡片状态的覆盖
                // The card status column can be changed later by updateCardState without rewriting
                // pl_json, so it takes priority over the status inside the JSON.
                String cardState = cursor.getString(cursor.getColumnIndex(Struct.PL_CARD_STATUS));
                personalLetter.setCardStatus(cardState);
            }
        }
        // 取出音频的状态

        int audioReadState = cursor.getInt(cursor.getColumnIndex(Struct.PL_AUDIO_READ));
        // Audio read state and withdraw flag are always taken from their columns, on both
        // branches, overriding whatever the JSON held.
        personalLetter.setAudioReadState(audioReadState);

        // 只区分出该条消息是否是被撤回的
        int withdrawState = cursor.getInt(cursor.getColumnIndex(Struct.PL_IS_WITHDRAW));
        personalLetter.setWithdrawValue(withdrawState);

        return personalLetter;
    }


    /**
     * Passing -1 as mtime skips the older-than filter, so this returns the newest page of the
     * group.
     */
    public List<BaseModel> getPersonalLetters(int groupId, int count) {
        return getPersonalLetters(groupId, -1, count);
    }

    /**
     * 新增或更新多条PersonalLetter
     *
     * @param personalLetters
     */
    public synchronized void insertOrUpdatePersonlLetters(List<BaseModel> personalLetters) {
        // The whole batch runs between beginTransaction and endTransaction of the base class. It
        // uses the same update-then-insert rule as insertOrUpdatePersonlLetter, so changes to one
        // method must be copied to the other.
        beginTransaction();
        for (BaseModel baseModel : personalLetters) {
            // Each element is cast to PersonalLetter, so the list may hold only that type.
            PersonalLetter personalLetter = (PersonalLetter) baseModel;
            ContentValues values = new ContentValues();
            int plId = personalLetter.getMessageId();
            int cacheId = personalLetter.getCacheMessageId();
            values.put(Struct.PL_ID, plId);
            values.put(Struct.PL_CACHE_ID, cacheId);
            values.put(Struct.PL_GROUP_ID, personalLetter.getListId());
            values.put(Struct.PL_AUDIO_READ, personalLetter.getAudioReadState());
            values.put(Struct.PL_IS_WITHDRAW, personalLetter.getWithdrawValue());

            // 带缓存id的消息保存临时json
            if (cacheId < 0) {
                // Only pending letters get temporary JSON. A letter saved with a non-negative
                // cache id leaves pl_temp_json untouched on update, or null on insert.
                values.put(Struct.PL_TEMP_JSON, personalLetter.toTempJsonString());
            }

            values.put(Struct.PL_JSON, personalLetter.getRealJsonString());
            values.put(Struct.PL_READ, personalLetter.getRead());
            values.put(Struct.PL_SEND_STATUS, personalLetter.getSendStatus());
            values.put(Struct.MTIME, personalLetter.getMtime());

            // 添加卡片信息
            if (personalLetter.getType() == PersonalLetter.TYPE_COMMON) {
                // Card columns are written only for TYPE_COMMON. Other letters keep their existing
                // card values on update, or the "0" defaults on insert.
                values.put(Struct.PL_CARD_TYPE, personalLetter.getCardType());
                values.put(Struct.PL_CARD_ID, personalLetter.getCardId());
                values.put(Struct.PL_CARD_STATUS, personalLetter.getCardStatus());
            }

            int rows = 0;
            // A pending letter is found by its negative cache id. Saving it again with its server
            // id updates that same row rather than adding a second one.
            if (cacheId < 0) {
                rows = update(values, genWhere(Struct.PL_CACHE_ID), buildArgs(cacheId));
            } else {
                rows = update(values, genWhere(Struct.PL_ID), buildArgs(plId));
            }

            // An insert happens only when the update matched no row, so saving the same letter
            // twice leaves one row.
            if (rows <= 0) {
                insert(values);
            }
        }
        endTransaction();
    }

    /**
     * 更新或新增一条PersonalLetter
     *
     * @param personalLetter
     */
    public synchronized void insertOrUpdatePersonlLetter(BaseModel personalLetter) {
        // Single-letter form of the batch method, run without a transaction of its own.
        PersonalLetter data = (PersonalLetter) personalLetter;
        ContentValues values = new ContentValues();
        int plId = data.getMessageId();
        int cacheId = data.getCacheMessageId();
        values.put(Struct.PL_ID, plId);
        values.put(Struct.PL_CACHE_ID, cacheId);
        values.put(Struct.PL_GROUP_ID, data.getListId());
        values.put(Struct.PL_AUDIO_READ, data.getAudioReadState());
        values.put(Struct.PL_IS_WITHDRAW, data.getWithdrawValue());

        // 带缓存id的消息保存临时json
        if (cacheId < 0) {
            values.put(Struct.PL_TEMP_JSON, data.toTempJsonString());
        }

        values.put(Struct.PL_JSON, data.getRealJsonString());
        values.put(Struct.PL_READ, data.getRead());
        values.put(Struct.PL_SEND_STATUS, data.getSendStatus());
        values.put(Struct.MTIME, data.getMtime());

        // 添加卡片信息
        if (data.getType() == PersonalLetter.TYPE_COMMON) {
            values.put(Struct.PL_CARD_TYPE, data.getCardType());
            values.put(Struct.PL_CARD_ID, data.getCardId());
            values.put(Struct.PL_CARD_STATUS, data.getCardStatus());
        }

        int rows = 0;
        if (cacheId < 0) {
            rows = update(values, genWhere(Struct.PL_CACHE_ID), buildArgs(cacheId));
        } else {
            rows = update(values, genWhere(Struct.PL_ID), buildArgs(plId));
        }

        if (rows <= 0) {
            insert(values);
        }
    }


    /**
     * 删除一条私信
     *
     * @param plId
     */
    public synchronized void deleteOnePersonalLetter(long plId) {
        // Deletes every row whose pl_id equals plId.
        delete(genWhere(Struct.PL_ID), buildArgs(plId));
    }


    /**
     * 删除私信联系人
     *
     * @param plGroupId
     */
    public synchronized void deletePersonalLetters(int plGroupId) {
        // Removes every letter of one conversation group.
        delete(genWhere(Struct.PL_GROUP_ID), buildArgs(plGroupId));
    }

    public synchronized void clearPersonalLetters() {
        // genWhere and buildArgs are called with no columns, so which rows go is decided entirely
        // by the base class.
        delete(genWhere(), buildArgs());
    }



    /**
     * 把发送失败的消息列表的组id进行转移
     *
     * @param originGroupId
     * @param targetGroupId
     */
    public synchronized void updatePlGroupIdOfFailedPersonalLetters(int originGroupId, int targetGroupId) {
        ContentValues values = new ContentValues();
        values.put(Struct.PL_GROUP_ID, targetGroupId);
        // Moves every row whose group id equals originGroupId to targetGroupId. The send status is
        // not checked.
        update(values, genWhere(Struct.PL_GROUP_ID), buildArgs(originGroupId));
    }

    /**
     * 更改卡片状态
     *
     * @param groupId
     * @param cardType
     * @param cardId
     * @param newCardStatus
     */
    public synchronized void updateCardState(int groupId, String cardType, String cardId, String newCardStatus) {
        ContentValues values = new ContentValues();
        values.put(Struct.PL_CARD_STATUS, newCardStatus);
        // A row changes only when group id, card type and card id all match. Only the status
        // column is rewritten, and buildPersonalLetter reads it back for carded letters.
        update(values, genWhere(Struct.PL_GROUP_ID, Struct.PL_CARD_TYPE, Struct.PL_CARD_ID), buildArgs(groupId, cardType, cardId));
    }

    /**
     * 数据库新增卡片字段
     */
    public void addPlCardAboutColumn(SQLiteDatabase db) {
        // 数据库新增卡片的信息
        db.execSQL("ALTER TABLE " + tableName + " ADD " + Struct.PL_CARD_ID + " TEXT DEFAULT '0'");
        // These migrations use the database passed in rather than the instance methods and are not
        // synchronized. Each column may be added only once per database, because SQLite rejects
        // adding a column that already exists.
        db.execSQL("ALTER TABLE " + tableName + " ADD " + Struct.PL_CARD_TYPE + " TEXT DEFAULT '0'");
        db.execSQL("ALTER TABLE " + tableName + " ADD " + Struct.PL_CARD_STATUS + " TEXT DEFAULT '0'");
    }

    /**
     * 数据库添加撤回字段
     *
     * @param db
     */
    public void addPlWithdrawColumn(SQLiteDatabase db) {
        // 0:默认值，1:撤回
        db.execSQL("ALTER TABLE " + tableName + " ADD " + Struct.PL_IS_WITHDRAW + " INTEGER DEFAULT 0");

    }
}
