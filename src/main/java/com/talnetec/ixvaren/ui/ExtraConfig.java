/*
 * Constants shared between screens: the keys used to pass extras in an Intent or Bundle, the
 * request codes for profile edits, and the action strings and extra keys for broadcasts. Most
 * values are compile-time literals. The broadcast actions in BaseReceiverAction are different:
 * they are built from the running app's package name when that nested class is first loaded. The
 * app-type codes 1 to 5 and a few keys that are not grouped sit at the top level.
 */
package com.talnetec.ixvaren.ui;

import android.annotation.SuppressLint;

import com.talnetec.ixvaren.App;

@SuppressLint("UseSparseArrays")
public class ExtraConfig {

    /**
     * Its value "id" is the same string as BaseReceiverAction.KEY_ID. If both keys are put into
     * one Bundle, the second put overwrites the first, and readers using either constant get that
     * same entry.
     */
    public static final String KEY_CHANCE_RELEVANCY = "id";
    public static final String KEY_CHANCE_FROM = "from";
    /**
     * The app-type codes 1 to 5 must stay distinct. A value passed as an int extra is told apart
     * only by comparing it with these numbers, so changing one changes what an existing value
     * means.
     */
    public static final int APP_RECRUIT = 1;//招聘
    public static final int APP_SUPPLY = 2;//供求
    public static final int APP_DEMAND = 3;//需求
    public static final int APP_ACTIVITY = 4;//活动
    public static final int APP_POLICY = 5;//政策
    /**
     * "org_id" is a different key from IntentExtraKey.ORGANIZATION_ID ("organization_id"). A value
     * stored under one cannot be read back through the other.
     */
    public static final String KEY_ORG_ID = "org_id";

    /**
     * No two keys in this class share a string value, so any set of them can sit in one Intent
     * without overwriting each other. A new key must keep that rule, because putting an extra
     * under an existing string replaces the earlier one.
     */
    public static class IntentExtraKey {
        /**
         * Generic keys for a single int, String, second String or boolean. Sender and receiver
         * have to agree on what the value means, because the key name does not say.
         */
        public static final String KEY_INT = "key_int";
        public static final String KEY_STRING = "key_string";
        public static final String KEY_STRING2 = "key_string2";
        public static final String KEY_BOOLEAN = "key_boolean";
        public static final String PAY_INFO = "pay_info";
        public static final String STRUCT = "struct";
        public static final String STRUCT_LIST = "struct_list";
        public static final String SHOWSERVINGDETAIL = "show_serving_detail";
        public static final String CTR_HISTORY = "ctr_history";

        public static final String TANSWER = "tanswer";//大赛回复详情
        public static final String TCOURSE = "tcourse";
        public static final String TCOURSE_ID = "tcourse_id";
        public static final String TCOURSE_NAME = "tcourse_name";//直播课课程名字
        public static final String TLESSON_URL = "tlesson_url";//直播课课程视频html路径
        public static final String REMIND_MESSAGE = "remind_message";//推送信息
        public static final String TCOLUMN_JSON = "tcolumn_json";
        public static final String TLESSON_JSON = "tlesson_json";
        public static final String TLESSON_LIST_JSON = "tlesson_list_json";
        public static final String TLESSON_ID = "tlesson_id";
        public static final String TTEACHER = "tteacher";
        public static final String TTEACHER_ID = "tteacher_id";
        public static final String TTEACHER_CODE = "tteacher_code";
        public static final String TTEACHER_NAME = "tteacher_name";
        public static final String TPROBLEM = "tproblem";
        public static final String TPROBLEM_ID = "tproblem_id";
        public static final String TLESSON = "tlesson";
        public static final String TNOTE = "tnote";
        public static final String PROVICE = "provice";
        public static final String CITIES = "cities";
        public static final String TSPACE = "tspace";
        public static final String TOPIC = "topic";
        public static final String TREPLY_USER_NAME = "treply_user_name";
        public static final String APPLY_TEMPLATE = "apply_template"; // 申请审批
        public static final String ASSET_OBJ = "asset_obj";
        public static final String SEARCH_KEY = "search_key";
        public static final String ASSET_SEARCH_OPTION = "asset_search_option";
        public static final String ACTION = "action";
        public static final String APPROVAL = "approval";
        public static final String APPLY = "apply";
        public static final String COURSE = "course"; // 课程
        public static final String FIND_TYPE = "find_type"; // 搜索类型
        public static final String FOR_CHOOSE_USER = "for_choose_user"; // 选人模式
        public static final String ONE_STEP_RELATION_OBJ = "one_step_relation"; // 一步一关联对象
        /**
         * Receivers see only the string value, and here it is spelled differently from the
         * constant name. Code reading this extra must use the constant; a hand-typed
         * "version_description" would not match.
         */
        public static final String VERSION_DESCRIPTION = "versition_description";
        public static final String PERSONAL_LETTER_OBJ = "personal_letter";
        public static final String APP_ID = "app_id";
        public static final String APP_TITLE = "app_title";
        public static final String APP_TYPE = "app_type";
        public static final String MASS_SEND_HISTORY = "mass_send_history";
        public static final String MEETING_MESSAGE_OBJ = "meeting_message";
        public static final String MEETING_MESSAGE_OBJS = "meeting_messages";
        public static final String MEETING_OBJ = "meeting"; // 会议
        public static final String WEIBO_DRAFT = "weibo_draft";
        public static final String MEETING_ID = "meeting_id";
        public static final String LIVE_ROOM_VIDEO = "live_room_video";
        public static final String WEIBO_ID = "weibo_id";
        public static final String TITLE = "title";
        public static final String KEY = "key";
        public static final String COUNT = "count";
        public static final String PERSONAL_LETTER_GROUP_OBJ = "pl_group";
        public static final String PERSONAL_LETTER_GROUP_MEMBERS = "pl_group_members";
        public static final String WEIBO = "weibo";
        public static final String FILE = "file";
        public static final String SERVING_MESSAGE_OBJ = "serving_message";
        public static final String SERVING_MESSAGE_OBJS = "serving_messages";
        public static final String SERVING_OBJ = "serving"; // 事务
        public static final String SERVING_TYPE = "serving_type"; // 事务类型
        public static final String STAFF_CODE = "staff_code"; // 工号
        public static final String STUDENT_CODE = "student_code"; // 学号
        public static final String UNATTENED_STUDENTS = "unattened_students";
        public static final String VIDEO_IN_FOLDER = "video_in_folder"; // 视频体系-点击文件夹
        public static final String VIDEO_PATH = "video_path";
        /**
         * The value "eletive_one_line" differs from the constant's spelling. Use the constant on
         * both the sending and the reading side.
         */
        public static final String ELECTIVE_ONE_LINE = "eletive_one_line"; // 选课一条线
        public static final String START_FROM_SHORT_CUT = "start_from_short_cut"; // 快捷方式启动
        public static final String WEB_DSBRIDGE_NEED_HEADER = "web_dsbridge_need_header";
        public static final String CONTACT_MODE = "contact_mode"; // 通信录找人模式

        public static final String CHOOSE_COURSE_NOTICE_ID = "choose_course_notice_id"; // 选课通知公告ID

        public static final String BAR_CODE_IMAGE_PATH = "bar_code_image_path";
        public static final String QR_CODE_IMAGE_PATH = "qr_code_image_path";
        /**
         * These three keys use the short values "pics", "index" and "pic". The index presumably
         * selects a position within the list sent under "pics", so the two should be sent
         * together.
         */
        public static final String BROWSING_PIC_LIST = "pics";
        public static final String BROWSING_PIC_INDEX = "index";
        public static final String BROWSING_PIC = "pic";
        public static final String NEED_SSO = "need_sso"; // 该链接是否需要单点登录
        public static final String CURRENT_SELECTED_CLOUD_FILES = "current_selected_cloud_files";
        public static final String LOCK_SETUP_CHOOSED_PATTERN = "lock_setup_choosed_pattern";

        public static final String LIVE_ROOM = "live_room"; // 直播房间
        public static final String CLASSROOM_OBJ = "classroom";
        public static final String CLASSROOM_MESSAGE_OBJS = "classroom_messages";
        public static final String CLASSROOM_MESSAGE_OBJ = "classroom_message";
        public static final String CLASSROOM_ID = "classroom_id";

        public static final String LIVE_VIDEO_INFO = "live_video_info";
        public static final String ORGANIZATION_OBJ = "organization";
        public static final String ORGANIZATION_ID = "organization_id";
        public static final String CURRENT_USER = "current_user";
        /**
         * Same rule as above: the value begins "tow_", so only the constant reliably matches what
         * senders put.
         */
        public static final String TWO_FACTOR_AUTHENTICATION_MSG = "tow_factor_authentication_msg";
        public static final String CREATE_GROUP_FOR_WEE_COURSE = "create_group_for_wee_course";
        public static final String COURSE_CODE = "course_code";
        public static final String NEWSFEED = "newsfeed";
        public static final String NEWSFEED_ID = "newsfeed_id";
        public static final String NEWSFEED_CHANNEL = "newsfeed_channel";
        public static final String NEXT_ACTION = "next_action";
        public static final String URL = "url";
        public static final String RECOMEND_COLUMN_NAME = "recomend_column_name";
    }

    /**
     * Six consecutive request codes, 1001 to 1006. They are distinct so a result handler can tell
     * which profile field came back. A new code must not reuse any of them.
     */
    public static class MyInfoRequestCode {

        public static final int EDIT_EMAIL = 1001;
        public static final int EDIT_SIGNATURE = 1002;
        public static final int EDIT_BIRTHDAY = 1003;
        public static final int EDIT_LOCATION = 1004;
        public static final int EDIT_SEX = 1005;
        public static final int EDIT_NAME = 1006;
    }

    /**
     * The static initializer calls getPackageName() on App.getAppContext(). That context must
     * therefore be available before any code first reads this nested class, or class
     * initialization fails.
     */
    public static class BaseReceiverAction {
        public static final String ACTION_PREFIX = App.getAppContext()
                .getPackageName();

        /**
         * The prefix is joined with no separator. For example, a package "a.b" gives the action
         * "a.bcome.from.system.notification". Because of the prefix, each installed package gets
         * its own action strings.
         */
        public static final String ACTION_COME_FROM_SYSTEM_NOTIFICATION = ACTION_PREFIX + "come.from.system.notification";
        public static final String ACTION_COME_FROM_MESSAGE_NOTIFICATION = ACTION_PREFIX + "come.from.message.notification";
        /**
         * Unlike the two actions above, this suffix uses an underscore. It must match exactly
         * wherever a receiver filters on it.
         */
        public static final String ACTION_NOTIFICATION_COMMING = ACTION_PREFIX + "notification_comming";

        /**
         * Keys for extras carried with these broadcasts. KEY_ID has the same value as the
         * top-level KEY_CHANCE_RELEVANCY.
         */
        public static final String KEY_MODEL = "model";
        public static final String KEY_MODEL_COLLENCTION = "model_collenction";
        public static final String KEY_NAME = "name";
        public static final String KEY_ID = "id";
    }

}
