/*
 * Stores per-user and device-wide settings and small cached strings in Android SharedPreferences,
 * through static getter and setter pairs. Most values go to a file named after the current user's
 * id, so each account on the device keeps its own flags, tokens and notification switches. A few
 * values, such as the login tag, screen size, keyboard height and serving type, go to the fixed
 * "general_preference" file that all users share. Message bodies go to a third, per-user file
 * keyed by type and id. Every setter opens an editor and calls commit(), which writes to disk
 * before it returns. Every getter supplies a default, and that default is what callers see before
 * anything is saved.
 */
package com.talnetec.ixvaren.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.User;

/**
 * 把应用的一些个性配置保存到本地
 * 输入：String、boolean、int类型
 * 输出：相同类型的结果
 */
public class AppLocalCache {

    /**
     * The key strings below are the identifiers written to disk. Renaming one, even respelling
     * "is_gusture_input" or "serving_type1", hides every value saved under the old string, and the
     * getters then return their defaults.
     */
    public static final String IS_GUIDE_READED = "is_guide_readed";

    public static final String LIST_AUTO_LOAD_MORE = "list_auto_load_more";

    public static final String CURRENT_ORG_ID = "current_org_id";

    public static final String IS_CURRENT_ORG_ID_MODIFIED = "is_current_org_id_modified";

    public static final String GLOBAL_MESSAGE_IF_NOTIFY = "global_message_if_notify";

    public static final String GLOBAL_MESSAGE_IF_NOTIFY_SOUND = "global_message_if_notify_sound";

    public static final String IS_DEFAULT_OPEN_APP_WINDOW = "is_default_open_app_window";

    /**
     * Kept in the same per-user file as EDUCATION_EXPIRE_TIME, because getEducationToken reads
     * both keys together to decide whether the token is still usable.
     */
    private static final String EDUCATIONO_TOKEN = "education_token";

    private static final String EDUCATION_EXPIRE_TIME = "education_expire_time";

    /**
     * 用于标记之前是否已经预设置过端到端信息
     */
    public static final String HAS_PRESETED_EDN_TO_EDN_PLMESSAGE = "has_preseted_end_to_end_plmessage";

    public static final String CACHE_KEY_TOKEN = "token";

    /**
     * One minute in milliseconds (1000 * 60 = 60000). getPollingInterval returns it until an
     * interval is saved.
     */
    public static final int DEFAULT_POLLING_INTERVAL = 1000 * 60;

    public static final String POLLING_INTERVAL = "polling_interval";

    public static final String SINA_TOKEN = "sina_token";
    public static final String SINA_AUTH_EXPIRED = "sina_auth_expired";

    private static final String CURRENT_SCHOOL_CALENDAR = "current_school_calendar";

    private static final String SCHOOL_CALENDAR_INFO = "school_calendar_info";

    private static final String TERMINAL_CONFIG = "terminal_config";

    private static final String AD_CONFIG = "ad_config";

    /**
     * The value is a list of ids, each followed by a comma, such as "12,7,". It is built only by
     * addNoInterestingAD.
     */
    private static final String NO_INTERESTING_AD_LIST = "no_interesting_ad_list";

    /**
     * 手势密码相关
     */
    public static final String IS_GESTURE_INPUT = "is_gusture_input";

    /**
     * The stored key string differs from the constant's name. The getter reads the value as a
     * count that starts at 5.
     */
    public static final String GESTURE_CAN_INPUT_TIMES = "gesture_error_times";

    public static final String GESTURE_LOCK_LOCKED_TIME = "gesture_lock_locked_time";

    public static final String GESTURE_PASSWORD_TIME_OUT = "gesture_password_time_out";

    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
     */
    public static final long DEFAULT_GESTURE_INTERVAL = 1000 * 60 * 5;

    public static final String IS_GLOBAL_SHAKE_STATUS = "is_global_shake_status";

    /**
     * Used as a file name, not as a key. Values read through it sit in one file shared by every
     * user on the device, unlike the per-user files named by user id.
     */
    public static final String GENERAL_PREFERENCE = "general_preference";
    public static final String SERVING_TYPE = "serving_type1";

    /**
     * 用于记录是否需要提示绑定安全手机
     */
    private static final String NEED_PROMPT_BIND_MOBILE = "need_prompt_bind_mobile";

    private static final String NEED_PROMPT_FILL_PERSONAL_PROFILE = "need_prompt_fill_personal_profile";

    private static final String NOTICE_CENTER = "notice_center";

    private static final String MASS_SEND_USER_CODES = "mass_send_user_codes";
    public static final String MAC_ADDRESS = "mac_address";

    public static final String CACHED_ALL_APP = "cached_all_app";

    private static final String POPUT_TIMETABLE_QUESTION_DAILOG = "pop_timetable_question_dailog";

    public static final String LAST_KEYBOARD_HEIGHT = "last_keyboard_height";

    private static final String NEED_DISCLAIMER = "need_disclaimer";

    private static final String VERSION_DESCRIPTION = "version_description";

    public static final String LOGIN_TAG = "login_tag";

    private static final String PERMISSION_ASKED = "permission_asked";

    public static final String CACHE_KEY_PASSWORD = "password";

    public static final String SCREEN_HEIGHT = "screen_height";
    public static final String SCREEN_WIDTH = "screen_width";
    private static final String CHECK_DEVICE_ROOT = "check_device_root";

    /**
     * Picks the current user's file by using the id as the file name, so user 42 gets file "42".
     * With no user, the name is a minus sign followed by the current milliseconds. That name
     * changes from call to call, so a value written while no user is set is not found by a later
     * read, and the getter returns its default.
     */
    private static SharedPreferences getSharedPreferences() {
        User user = App.getCurrentUser();
        return getSharedPreferences(
                user == null ? -System.currentTimeMillis() + "" :
                        user.getId() + "");
    }

    /**
     * Opens the named file in MODE_PRIVATE. The cast throws ClassCastException if getAppContext()
     * returns anything other than an App instance.
     */
    private static SharedPreferences getSharedPreferences(String userId) {
        App app = (App) App.getAppContext();
        return app.getSharedPreferences(userId,
                Context.MODE_PRIVATE);
    }

    /**
     * Unlike getSharedPreferences(), this calls getId() on App.getCurrentUser() directly, so it
     * throws NullPointerException when no user is set. The file name is a fixed prefix plus the
     * user id, so the message cache never shares a file with that user's settings file, which is
     * named by the bare id.
     */
    private static SharedPreferences getMessageCachePreferences() {
        return App.getAppContext()
                .getSharedPreferences("cn.talnetec.message_" + App.getCurrentUser().getId(),
                        Context.MODE_PRIVATE);
    }

    /**
     * Returns 530 until saveLastKeyboardHeight stores a height. The value lives in the shared
     * file, so it is kept when the user changes.
     */
    public static int getLastKeyboardHeight() {
        return getSharedPreferences(GENERAL_PREFERENCE).getInt(LAST_KEYBOARD_HEIGHT,
                530);
    }

    public static void saveLastKeyboardHeight(int height) {
        Editor editor = getSharedPreferences(GENERAL_PREFERENCE).edit();
        editor.putInt(LAST_KEYBOARD_HEIGHT, height);
        // commit() writes synchronously and its boolean result is discarded. Every setter in this
        // class does the same.
        editor.commit();
    }

    public static String getVersionDescription() {
        // Returns null, not an empty string, when no description has been saved.
        return getSharedPreferences(GENERAL_PREFERENCE).getString(VERSION_DESCRIPTION, null);
    }

    public static void saveVersionDescription(String description) {
        Editor editor = getSharedPreferences(GENERAL_PREFERENCE).edit();
        editor.putString(VERSION_DESCRIPTION, description);
        editor.commit();
    }

    public static boolean needCheckDeviceRoot() {
        // Defaults to true, so the check stays wanted until false is saved for this user.
        return getSharedPreferences().getBoolean(CHECK_DEVICE_ROOT, true);
    }

    public static void saveNeedChedkDeviceRoot(boolean need) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(CHECK_DEVICE_ROOT, need);
        editor.commit();
    }

    /**
     * 保存从服务器读取的Terminal设置信息
     */
    public static void saveTerminalConfig(String terminalConfig) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(TERMINAL_CONFIG, terminalConfig);
        editor.commit();
    }

    /**
     * 获取从服务器读取的Terminal设置信息
     */
    public static String getTerminalConfig() {
        SharedPreferences sp = getSharedPreferences();
        // An empty string, not null, means no terminal config has been saved for the current user.
        // getADConfig follows the same rule.
        return sp.getString(TERMINAL_CONFIG, "");
    }

    /**
     * 获取广告配置信息
     */
    public static String getADConfig() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getString(AD_CONFIG, "");
    }

    /**
     * 保存从服务器读取的广告配置信息
     */
    public static void saveADConfig(String adConfig) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(AD_CONFIG, adConfig);
        editor.commit();
    }

    /**
     * Appending is a read-modify-write: the method reads the whole list, checks it, and stores the
     * old string with the new id added.
     */
    public static void addNoInterestingAD(String id) {
        String ids = getNoInterestingADList();
        // 列表以逗号分隔，比较时补上前导逗号以免误匹配其他ID的后缀
        if (("," + ids).contains("," + id + ",")) {
            // The id is already listed, so the list is left unchanged and each id appears at most
            // once.
            return;
        }

        Editor editor = getSharedPreferences().edit();
        // Adds the id and a trailing comma. For example, "12,7," plus id "2" becomes "12,7,2,".
        // With an empty list, the check looks for ",2," in "," and the result is "2,". The comma
        // after every entry is what lets the check above also match the last id.
        editor.putString(NO_INTERESTING_AD_LIST,
                ids + id + ",");
        editor.commit();
    }

    /**
     * Returns "" when nothing is stored. The raw string ends with a comma, and String.split(",")
     * drops the empty piece after it.
     */
    public static String getNoInterestingADList() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getString(NO_INTERESTING_AD_LIST, "");
    }

    public static void saveCureentSchoolCalendar(String schoolCalendar) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(CURRENT_SCHOOL_CALENDAR, schoolCalendar);
        editor.commit();
    }

    /**
     * The calendar is stored as an opaque string. Reads return "" when it is absent, and
     * getSchoolCalendarInfo does the same.
     */
    public static String getCurrentSchoolCalendar() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getString(CURRENT_SCHOOL_CALENDAR, "");
    }

    public static void saveSchoolCalendarInfo(String school_calendarInfo) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(SCHOOL_CALENDAR_INFO, school_calendarInfo);
        editor.commit();
    }

    public static String getSchoolCalendarInfo() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getString(SCHOOL_CALENDAR_INFO, "");
    }

    /**
     * Returns the saved token only while the current time is before the saved expiry, and null
     * otherwise. The expiry defaults to 0, so a token becomes readable only after both it and a
     * future expiry time have been saved.
     */
    public static String getEducationToken() {
        SharedPreferences sp = getSharedPreferences();

        String token = sp.getString(EDUCATIONO_TOKEN, null);
        if (token != null) {
            // 判断令牌是否过期了
            long expireTime = getEducationExpireTime();
            long now = System.currentTimeMillis();
            // Equality counts as expired. With an expiry of 5000, a read at time 5000 returns null
            // and a read at 4999 returns the token.
            if (now >= expireTime) {
                // Only the return value is cleared. The stored token stays in place, so saving a
                // later expiry makes it readable again.
                token = null;
            }
        }

        return token;
    }

    public static void saveEducationToken(String token) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(EDUCATIONO_TOKEN, token);
        editor.commit();
    }

    /**
     * Returns milliseconds, compared against System.currentTimeMillis(), or 0 if no expiry was
     * ever saved.
     */
    public static long getEducationExpireTime() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getLong(EDUCATION_EXPIRE_TIME, 0);
    }

    public static void saveEducationExpireTime(long expireTime) {
        Editor editor = getSharedPreferences().edit();
        editor.putLong(EDUCATION_EXPIRE_TIME, expireTime);
        editor.commit();
    }

    public static void setHasPresetedEndToEndPlMessage(boolean hasPreseted) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(HAS_PRESETED_EDN_TO_EDN_PLMESSAGE, hasPreseted);
        editor.commit();
    }

    public static boolean isHasPresetedEndToEndPlMessage() {
        SharedPreferences sp = getSharedPreferences();
        // Defaults to false, so presetting is treated as not done until true is saved.
        return sp.getBoolean(HAS_PRESETED_EDN_TO_EDN_PLMESSAGE, false);
    }

    /**
     * 保存消息缓存
     *
     * @param type    消息类型
     * @param id      消息ID
     * @param message 消息内容
     */
    public static void saveMessageCache(int type, int id, String message) {
        // Passes the id on as text, so the int and String overloads read and write the same entry.
        // For example, (3, 42) and (3, "42") share one key.
        saveMessageCache(type, String.valueOf(id), message);
    }

    public static void saveMessageCache(int type, String id, String message) {
        Editor editor = getMessageCachePreferences().edit();
        // The key is the type, a colon and the id, so type 3 with id "42" gives "3:42". Different
        // types never collide even when their ids are equal.
        editor.putString(String.valueOf(type) + ":" + id, message);
        editor.commit();
    }

    public static String getMessageCache(int type, int id) {
        return getMessageCache(type, String.valueOf(id));
    }

    public static String getMessageCache(int type, String id) {
        SharedPreferences sp = getMessageCachePreferences();
        // A missing entry gives "" rather than null.
        return sp.getString(String.valueOf(type) + ":" + id, "");
    }

    public static String getServingTypeCache() {
        // Read from the shared file, so every user on the device sees the same serving type.
        // Returns null when unset.
        SharedPreferences sp = getSharedPreferences(GENERAL_PREFERENCE);
        return sp.getString(SERVING_TYPE, null);
    }

    public static void saveServingTypeCache(String servingType) {
        Editor editor = getSharedPreferences(GENERAL_PREFERENCE).edit();
        editor.putString(SERVING_TYPE, servingType);
        editor.commit();
    }


    /**
     * Writes to the current user's file. With no user, the clock-named file is used, and getToken
     * returns null without a user anyway.
     */
    public static void saveToken(String token) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(CACHE_KEY_TOKEN, token);
        editor.commit();
    }

    /**
     * Has three outcomes: null when no user is set, the literal "nothing" when this user has no
     * saved token, or the token itself. Callers have to tell both sentinels apart from a real
     * token.
     */
    public static String getToken() {
        User user = App.getCurrentUser();
        // This check returns null for the no-user case instead of the "nothing" default from a
        // clock-named file.
        if (user == null) {
            return null;
        }
        SharedPreferences sp = getSharedPreferences();
        return sp.getString(CACHE_KEY_TOKEN, "nothing");
    }

    public static long getGestureLockLockedTime() {
        SharedPreferences sp = getSharedPreferences();
        // Returns 0 when no lock time has been saved. The value is whatever long the caller
        // stored; getGesturePasswordTimeOut works the same way.
        return sp.getLong(GESTURE_LOCK_LOCKED_TIME, 0);
    }

    public static void saveGestureLockLockedTime(long time) {
        Editor editor = getSharedPreferences().edit();
        editor.putLong(GESTURE_LOCK_LOCKED_TIME, time);
        editor.commit();
    }

    public static long getGesturePasswordTimeOut() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getLong(GESTURE_PASSWORD_TIME_OUT, 0);
    }

    public static void saveGesturePasswordTimeOut(long time) {
        Editor editor = getSharedPreferences().edit();
        editor.putLong(GESTURE_PASSWORD_TIME_OUT, time);
        editor.commit();
    }


    public static int getGestureCanInputTimes() {
        SharedPreferences sp = getSharedPreferences();
        // Returns 5 for any user file that has no saved count.
        return sp.getInt(GESTURE_CAN_INPUT_TIMES, 5);
    }

    public static void saveGestureCanInputTimes(int times) {
        Editor editor = getSharedPreferences().edit();
        editor.putInt(GESTURE_CAN_INPUT_TIMES, times);
        editor.commit();
    }


    public static void saveSinaToken(String token) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(SINA_TOKEN, token);
        editor.commit();
    }


    /**
     * Only ever writes true. No method in this class stores false, so once the flag is set it
     * stays set for this user's file.
     */
    public static void saveMacAddressStatus() {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(MAC_ADDRESS, true);
        editor.commit();
    }

    public static boolean getMacAddressStatus() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean(MAC_ADDRESS, false);
    }

    public static boolean hasCachedAllApp() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean(CACHED_ALL_APP, false);
    }

    public static void saveCachedAllApp() {
        Editor editor = getSharedPreferences().edit();
        // Same pattern as saveMacAddressStatus: it only writes true, so hasCachedAllApp stays true
        // from then on for this user.
        editor.putBoolean(CACHED_ALL_APP, true);
        editor.commit();
    }


    /**
     * Uses the same "nothing" marker as getToken, but there is no null case for a missing user.
     * Without a user, a clock-named file is read and "nothing" comes back.
     */
    public static String getPassword() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getString(CACHE_KEY_PASSWORD, "nothing");
    }

    public static void savePassword(String password) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(CACHE_KEY_PASSWORD, password);
        editor.commit();
    }


    public static String getSinaToken() {
        SharedPreferences sp = getSharedPreferences();
        // Returns null when unset, unlike getToken, which returns "nothing".
        return sp.getString(SINA_TOKEN, null);
    }

    public static void saveSinaAuthExpires(boolean expired) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(SINA_AUTH_EXPIRED, expired);
        editor.commit();
    }

    public static boolean isSinaAuthExpired() {
        SharedPreferences sp = getSharedPreferences();
        // Defaults to false, so authorisation counts as not expired until true is saved.
        return sp.getBoolean(SINA_AUTH_EXPIRED, false);
    }

    public static int getPollingInterval() {
        SharedPreferences sp = getSharedPreferences();
        // Returns milliseconds, and 60000 until this user has a saved interval.
        return sp.getInt(POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL);
    }

    public static void savePollingInterval(int interval) {
        Editor editor = getSharedPreferences().edit();
        editor.putInt(POLLING_INTERVAL, interval);
        editor.commit();
    }

    public static boolean isGuideReaded() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean(IS_GUIDE_READED, false);
    }

    public static void setGuideReaded(boolean readed) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(IS_GUIDE_READED, readed);
        editor.commit();
    }

    public static boolean isListAutoLoadMoreEnabled() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean(LIST_AUTO_LOAD_MORE, true);
    }

    public static void setListAutoLoadMoreEnable(boolean enable) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(LIST_AUTO_LOAD_MORE, enable);
        editor.commit();
    }

    public static int getCurrentOrgId() {
        SharedPreferences sp = getSharedPreferences();
        // Returns organisation id 1 when this user has none stored.
        return sp.getInt(CURRENT_ORG_ID, 1);
    }

    public static void saveCurrentOrgId(int orgId) {
        Editor editor = getSharedPreferences().edit();
        editor.putInt(CURRENT_ORG_ID, orgId);
        editor.commit();
    }

    public static boolean isServerOrgIdModified() {
        SharedPreferences sp = getSharedPreferences();
        // Defaults to false, so the org id counts as unmodified until true is saved.
        return sp.getBoolean(IS_CURRENT_ORG_ID_MODIFIED, false);
    }

    public static void saveServerOrgIdModified(boolean isModified) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(IS_CURRENT_ORG_ID_MODIFIED, isModified);
        editor.commit();
    }

    public static boolean getGlobalMessageIfNotify() {
        SharedPreferences sp = getSharedPreferences();
        // Notifications default to on, and so does sound in the next getter, until the user saves
        // false.
        return sp.getBoolean(GLOBAL_MESSAGE_IF_NOTIFY, true);
    }

    public static void saveGlobalMessageIfNotify(boolean ifNotify) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(GLOBAL_MESSAGE_IF_NOTIFY, ifNotify);
        editor.commit();
    }

    public static boolean getGlobalMessageIfNotifySound() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean(GLOBAL_MESSAGE_IF_NOTIFY_SOUND, true);
    }

    public static void saveGlobalMessageIfNotifySound(boolean sound) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(GLOBAL_MESSAGE_IF_NOTIFY_SOUND, sound);
        editor.commit();
    }

    public static boolean getServingIfNotify(int servingId) {
        SharedPreferences sp = getSharedPreferences();
        // Each per-serving switch is stored under "s:" plus the id, so serving 8 uses "s:8". The
        // prefixes "s:", "cl:", "m:", "p:" and "osr:" keep the five kinds of switch apart in one
        // file. All of them default to true.
        return sp.getBoolean("s:" + String.valueOf(servingId), true);
    }

    public static void saveServingIfNotify(int servingId, boolean ifNotify) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean("s:" + String.valueOf(servingId), ifNotify);
        editor.commit();
    }

    public static boolean getClassroomIfNotify(int classroomId) {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean("cl:" + String.valueOf(classroomId), true);
    }

    public static void saveClassroomIfNotify(int classroomId, boolean ifNotify) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean("cl:" + String.valueOf(classroomId), ifNotify);
        editor.commit();
    }

    public static boolean getMeetingIfNotify(int meetingId) {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean("m:" + String.valueOf(meetingId), true);
    }

    public static void saveMeetingIfNotify(int meetingId, boolean ifNotify) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean("m:" + String.valueOf(meetingId), ifNotify);
        editor.commit();
    }

    public static boolean getPlMessageIfNotify(int plMessageId) {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean("p:" + String.valueOf(plMessageId), true);
    }

    /**
     * Takes a String id, so the key is "osr:" plus the text exactly as given. Because "osr:"
     * differs from "p:", the same id has separate switches here and in getPlMessageIfNotify.
     */
    public static boolean getOneStepRelationIfNotify(String plMessageId) {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean("osr:" + plMessageId, true);
    }

    public static void savePlMessageIfNotify(int plMessageId, boolean ifNotify) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean("p:" + String.valueOf(plMessageId), ifNotify);
        editor.commit();
    }

    public static void saveOneStepRelationIfNotify(String plMessageId, boolean ifNotify) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean("osr:" + plMessageId, ifNotify);
        editor.commit();
    }

    public static boolean isDefaultOpenAppWindow() {
        SharedPreferences sp = getSharedPreferences();
        // Defaults to true until false is saved for this user.
        return sp.getBoolean(IS_DEFAULT_OPEN_APP_WINDOW, true);
    }

    public static void setDefaultOpenAppWindow(boolean isDefault) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(IS_DEFAULT_OPEN_APP_WINDOW, isDefault);
        editor.commit();
    }


    public static boolean isLogin() {
        // Read from the shared file, so the login tag applies to the whole device rather than one
        // user. It stays readable when no user is set.
        SharedPreferences sp = getSharedPreferences(GENERAL_PREFERENCE);
        return sp.getBoolean(LOGIN_TAG, false);
    }

    /**
     * setLogin and setLogout only flip this one boolean. Tokens and passwords in the per-user file
     * are left as they are.
     */
    public static void setLogin() {
        Editor editor = getSharedPreferences(GENERAL_PREFERENCE).edit();
        editor.putBoolean(LOGIN_TAG, true);
        editor.commit();
    }

    public static void setLogout() {
        Editor editor = getSharedPreferences(GENERAL_PREFERENCE).edit();
        editor.putBoolean(LOGIN_TAG, false);
        editor.commit();
    }

    public static int getScreenWidth() {
        SharedPreferences sp = getSharedPreferences(GENERAL_PREFERENCE);
        // Returns 0 when no width has been saved; the same holds for getScreenHeight.
        return sp.getInt(SCREEN_WIDTH, 0);
    }

    public static int getScreenHeight() {
        SharedPreferences sp = getSharedPreferences(GENERAL_PREFERENCE);
        return sp.getInt(SCREEN_HEIGHT, 0);
    }

    public static void setScreenWidth(int width) {
        Editor editor = getSharedPreferences(GENERAL_PREFERENCE).edit();
        editor.putInt(SCREEN_WIDTH, width);
        editor.commit();
    }

    public static void setScreenHeight(int height) {
        Editor editor = getSharedPreferences(GENERAL_PREFERENCE).edit();
        editor.putInt(SCREEN_HEIGHT, height);
        editor.commit();

    }

    public static boolean isGestureInput() {
        SharedPreferences sp = getSharedPreferences();
        // Defaults to false, so gesture input is off until true is saved.
        return sp.getBoolean(IS_GESTURE_INPUT, false);
    }

    public static void setGustureInput(boolean gustureInput) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(IS_GESTURE_INPUT, gustureInput);
        editor.commit();
    }

    /**
     * If this user has no saved value, the default comes from the bool resource
     * is_default_support_yaoyiyao_to_open_paycode. The app's resources therefore set the starting
     * state, and a saved value overrides it.
     */
    public static boolean isGlobalShakeOpen() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean(IS_GLOBAL_SHAKE_STATUS,
                App.getAppContext().getResources().getBoolean(R.bool.is_default_support_yaoyiyao_to_open_paycode));
    }

    public static void setGlobalShakeStatus(boolean globalShakeStatus) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(IS_GLOBAL_SHAKE_STATUS, globalShakeStatus);
        editor.commit();
    }

    /**
     * Each prompt flag defaults to true and is changed only by its setNoLonger method, which
     * stores false. Nothing in this class turns a prompt back on.
     */
    public static boolean needPromptBindMobile() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean(NEED_PROMPT_BIND_MOBILE, true);
    }

    public static boolean needPromptFillInPersonalProfile() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean(NEED_PROMPT_FILL_PERSONAL_PROFILE, true);
    }


    public static void setNoLongerPromptFillInPersonalProfile() {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(NEED_PROMPT_FILL_PERSONAL_PROFILE, false);
        editor.commit();
    }

    public static boolean needDisclaimer() {
        // Follows the same one-way pattern: true until setNoLongerDisclaimer stores false.
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean(NEED_DISCLAIMER, true);
    }

    public static void setNoLongerDisclaimer() {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(NEED_DISCLAIMER, false);
        editor.commit();
    }

    public static void setNoLongerPromptBindMobile() {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(NEED_PROMPT_BIND_MOBILE, false);
        editor.commit();
    }

    public static String getNoticeCenterInfo() {
        SharedPreferences sp = getSharedPreferences();
        // Returns null when no notice-center info has been saved.
        return sp.getString(NOTICE_CENTER, null);
    }

    public static void saveNoticeCenterInfo(String info) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(NOTICE_CENTER, info);
        editor.commit();
    }

    public static boolean needPopupTimetableQuestionDialog() {
        SharedPreferences sp = getSharedPreferences();
        // Defaults to true, so the dialog is wanted until setTimetableQuestionDialogHasPopuped
        // stores false.
        return sp.getBoolean(POPUT_TIMETABLE_QUESTION_DAILOG, true);
    }

    public static void setTimetableQuestionDialogHasPopuped() {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(POPUT_TIMETABLE_QUESTION_DAILOG, false);
        editor.commit();
    }

    public static String getMassSendUserCodes() {
        SharedPreferences sp = getSharedPreferences(GENERAL_PREFERENCE);
        // Kept in the shared file, so every user sees the same codes. Returns "" when unset.
        return sp.getString(MASS_SEND_USER_CODES, "");
    }

    public static void saveMassSendUserCodes(String codes) {
        Editor editor = getSharedPreferences(GENERAL_PREFERENCE).edit();
        editor.putString(MASS_SEND_USER_CODES, codes);
        editor.commit();
    }


    public static boolean isPermissionAsked() {
        // Kept in the shared file and defaults to false, so asking once marks permissions as asked
        // for every user on the device.
        SharedPreferences sp = getSharedPreferences(GENERAL_PREFERENCE);
        return sp.getBoolean(PERMISSION_ASKED, false);
    }

    public static void setPermissionAsked(boolean askedBefore) {
        Editor editor = getSharedPreferences(GENERAL_PREFERENCE).edit();
        editor.putBoolean(PERMISSION_ASKED, askedBefore);
        editor.commit();
    }
}
