/*
 * Holds the app's process-wide configuration. Feature switches and server base addresses are read
 * once from Android resources when the class is first initialized, and the endpoint URLs are then
 * built from those bases by plain string concatenation. The static block must run before every
 * resource-backed field, and Java ensures this here because static initializers run in source
 * order and the block comes first. Nested classes group response codes with their message
 * resources, request parameter names, activity request and result codes, action codes, view tag
 * ids and the basic permission prompts shown to the user.
 */
package com.talnetec.ixvaren;

import android.content.Context;
import android.content.res.Resources;

import cn.ixvaren.android.utils.permission.prompt.model.BasePermissionPrompter;
import cn.ixvaren.android.utils.permission.prompt.model.FileSystemPermissionPrompter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfig {

    /**
     * Public and non-final, so any code can replace it after initialization. The values computed
     * below are already fixed by then and will not follow the change.
     */
    public static Context context;
    /**
     * Used by every res lookup during initialization, and also by PermissionConfig each time it is
     * called, so replacing it later affects only that call-time use.
     */
    public static Resources res;

    static {
        // This block must stay above every field that reads context or res. Static initializers
        // run in textual order, so a resource-backed field moved above it would see null and abort
        // class initialization.
        context = App.getAppContext();
        // If App.getAppContext() returned null, this dereference throws during class
        // initialization, and every later use of AppConfig then fails with NoClassDefFoundError.
        res = context.getResources();
    }

    /**
     * A compile-time constant, so it is inlined into the code that reads it, and reading it does
     * not trigger the static initialization above.
     */
    public static final boolean DEBUG_MODE = false;

    /**
     * Feature switches are read once from bool resources, so they reflect the resource
     * configuration active at class init and stay fixed for the life of the process. They are not
     * compile-time constants, so reading any of them runs the static block first.
     */
    public static final boolean IS_SUPPORT_WALLET = res.getBoolean(R.bool.is_support_wallet);
    public static final boolean IS_SUPPORT_HTTPS_REQUEST = res.getBoolean(R.bool.is_support_https_request);
    public static final boolean IS_SUPPORT_TIMETABLE_TO_TEACHING = res.getBoolean(R.bool.is_support_timetable_to_teaching);
    public static final boolean IS_WEIBO_ORG_CONTAINS_MY_ORG_VIEW = res.getBoolean(R.bool.is_weibo_org_contains_my_org_view);
    public static final boolean IS_WEIBO_ORG_CONTAINS_MY_FOLLOWED = res.getBoolean(R.bool.is_weibo_org_contains_my_followed);
    public static final boolean IS_SUPPLY_DEMAND_CONTAIN_SHARE_COMMUNITY = res.getBoolean(R.bool.is_supply_demand_contain_share_community);
    public static final boolean IS_WEIBO_CONTAINS_TRANSFER = res.getBoolean(R.bool.is_weibo_contains_transfer);
    public static final boolean SERVER_HOST_IS_IP = res.getBoolean(R.bool.server_host_is_ip);
    public static final boolean IS_SUPPORT_END_TO_END = res.getBoolean(R.bool.is_support_end_to_end);
    //门户名称
    public static final String CAMPUS_NAME = res.getString(R.string.campus_name);
    //服务器地址
    public static final String SERVER_HOST = res.getString(R.string.server_host);
    //用于新闻中心模块的服务器地址
    public static final String NEWSFEED_SERVER_HOST = res.getString(R.string.newsfeed_server_host);
    /**
     * Read as is from resources; no other field in this class combines it into a URL.
     */
    public static final String NEWSFEED_UNIQUE_SIGN = res.getString(R.string.newsfeed_unique_sign);
    /**
     * Appended straight after SERVER_HOST to form SERVER_ROOT_URL, and the endpoints below append
     * further segments with no separator handling. With host H and path P, the upload URL is H + P
     * + "upload/", and the storage, news image and voice URLs all point to that same string.
     * Endpoints built on SERVER_HOST skip P entirely. Constants that end in a parameter segment
     * such as id/ or materid/ expect the caller to append the value.
     */
    public static final String SERVER_PATH = res.getString(R.string.server_path);
    /**
     * context.getString and res.getString read the same string table, so mixing the two styles
     * here makes no difference to the values.
     */
    public static final String IM_URL = context.getString(R.string.im_url);
    //教学平台和业务平台的服务器地址
    public static final String TEACHING_SERVER_ROOT_URL = context.getString(R.string.teaching_server_host);
    /**
     * The teaching endpoints come directly from their own resources and are not prefixed with
     * SERVER_HOST, so they can name a different server from the main one.
     */
    public static final String TEACHING_BIZ_BASE_URL = context.getString(R.string.teaching_biz_host);
    public static final String TEACHING_IM_URL = context.getString(R.string.teaching_im_url);
    // 服务器地址 + 服务器路径
    public static final String SERVER_ROOT_URL = SERVER_HOST + SERVER_PATH;
    // 云盘服务器地址
    public static final String CLOUD_DISK_SERVER_ROOT_URL = res.getString(R.string.cloud_disk_server_host);
    // 云盘下载服务器地址
    public static final String CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL = res.getString(R.string.cloud_disk_server_download_host);
    // 教务服务器地址
    public static final String EDUCATION_SERVER_ROOT_URL = res.getString(R.string.education_host);
    //存储上传的地址
    public static final String SERVER_STORAGE_UPLOAD_URL = SERVER_ROOT_URL + "upload/";
    // 存储app上传通用资源和新闻图片通用资源的地址
    public static final String SERVER_STORAGE_APP_URL = SERVER_STORAGE_UPLOAD_URL;
    // 新闻图片资源的地址
    public static final String NEWS_IMAGE_ROOT_URL = SERVER_STORAGE_UPLOAD_URL;
    //存储语音的地址
    public static final String VOICE_STORAGE_URL = SERVER_STORAGE_UPLOAD_URL;
    //微博详情分享URL
    public static final String SHARE_URL = SERVER_ROOT_URL + "index.php/mobile/Space/Detail/id/";
    //工作流地址
    public static final String WORKFLOW_ROOT_RUL = SERVER_HOST + "talnetec_apps/index.php/WorkFlow/Index/";
    //工作流申请地址
    public static final String WORKFLOW_APPLY_ROOT_URL = WORKFLOW_ROOT_RUL + "showApplyDetail/id/";
    //工作流审批地址
    public static final String WORKFLOW_APPROVE_ROOT_URL = WORKFLOW_ROOT_RUL + "showApproveDetail/id/";
    //新闻模块地址
    public static final String NEWSFEED_MODULE_URL = NEWSFEED_SERVER_HOST + "talnetec_newsfeed/";
    //新闻详情页地址
    public static final String NEWSFEED_DETAIL_PAGE_URL = NEWSFEED_SERVER_HOST + "index.php/Api/NewsfeedApi/articleDetail/articleId/";
    //课程素材URL
    public static final String COURSE_MATERIAL_URL = SERVER_HOST + "frontend/sc_course/detail/index.html#/?id=";
    //服务素材URL
    public static final String SERVING_MATERIAL_URL = SERVER_ROOT_URL + "index.php/service/MaterialManage/ViewMaterial/materid/";
    //会议素材URL
    public static final String MEETING_MATERIAL_URL = SERVER_ROOT_URL + "index.php/meeting/MaterialManage/ViewMaterial/materid/";
    //FAQ页面地址
    public static final String FAQ_URL = SERVER_ROOT_URL + "index.php/index/Blog/index";
    //版本信息URL
    public static final String VERSION_DETECTION_URL = SERVER_ROOT_URL + "/version.php";
    //版本文件名
    public static final String VERSION_FILE_NAME = "version.txt";
    //验证设备信息URL
    public static final String VERIFY_DEVICE_INFO_URL = SERVER_ROOT_URL + "index.php/Home/VerifyDevice/verifyDeviceInfo";
    //在线文件URL
    public static String OPEN_FILE_ONLINE_URL = context.getString(R.string.open_file_online_url);
    //考试答题URL
    public static String OPEN_TEST_PAPER_ONLINE_URL = SERVER_HOST + "frontend/teaching_center/mobile/index.html#/?";
    //在线预览PDF URL
    public static String OPEN_PDF_ONLINE_URL = SERVER_HOST + context.getString(R.string.open_pdf_sever_path);
    //PDF代理服务器地址
    public static String OPEN_PDF_PROXY_SERVER_URL = SERVER_HOST + context.getString(R.string.open_pdf_proxy_server_path);
    //在线预览教学材料PDF URL
    public static String OPEN_TEACHING_FILE_ONLINE_URL_FOR_PDF = context.getString(R.string.open_teaching_file_online_url_for_pdf);
    //直播重现地址
    public static String LIVE_STREAM_RECAP = context.getString(R.string.live_stream_recap);

    // 系统头像的地址
    public static String ORIGINAL_FACE_URL = SERVER_ROOT_URL + "/upload/system_avatar/";

    //APK名称
    public static final String APK_NAME_FOR_SAVE = "talnetec_" + context.getString(R.string.campus_name) + ".apk";

    /**
     * Read as is from resources; nothing in this class joins it with other values.
     */
    public static final String MYSELF_QR_CODE_PREFIX = context.getString(R.string.myself_qr_code_prefix);
    // 用于APP下载的二维码图片的字符串
    public static final String APP_QR_IMAGE_STRING = SERVER_HOST;

    // 缓存文件夹名称
    public static final String CACHE_ROOT_NAME = "talnetec_" + context.getString(R.string.campus_name);
    /**
     * A compile-time constant, unlike CACHE_ROOT_NAME, which depends on the campus_name resource.
     * If campus_name is N, the cache root name is talnetec_N and APK_NAME_FOR_SAVE is
     * talnetec_N.apk.
     */
    public static final String CACHE_TEACHING_NAME = "teaching";

    // 官方组织的id
    public static int OFFICIAL_ORG_ID = 1;
    // “我的关注”组织的id
    public static int MY_FOLLOWERS_ORG_ID = -111;

    /**
     * MIN_RECORD_TIME is a float so it can hold the fractional threshold 0.4, while the maxima are
     * whole ints.
     */
    public static final float MIN_RECORD_TIME = 0.4f;
    public static final int MAX_RECORD_TIME = 60;
    public static final int MAX_RECORD_VIDEW_TIME = 60;
    /**
     * At 50, REMIND_TIME is 10 below MAX_RECORD_TIME of 60, which leaves that margin after the
     * reminder point.
     */
    public static final int REMIND_TIME = 50;

    /**
     * 10 * 60 * 1000 is computed in int arithmetic as 600000 and then widened to long. It fits
     * easily, but a much larger product would overflow before widening unless one factor were
     * written as a long.
     */
    public static final long GESTURE_LOCKED_TIME = 10 * 60 * 1000; //应用挂起必须使用手势解锁的时长(10min)

    /**
     * Response codes are compared as strings, so leading zeros matter: 00001 and 1 are different
     * keys.
     */
    public static class CodeMsg {
        public static final String CODE_SUCCESS = "00000";
        public static final String CODE_FAILURE = "09999";
        public static final String CODE_USER_NOT_EXIST = "00001";
        public static final String CODE_ERROR_USERNAME = "00002";
        public static final String CODE_ERROR_EMAIL_EXIST = "00004";

        // 认证相关code
        public static final String CODE_AUTH_ERROR = "10011"; //认证错误
        public static final String CODE_AUTH_EXPIRE = "10005"; //认证超时
        public static final String CODE_AUTH_INVALID_DEVICE_ID = "10009"; //设备号无效
        public static final String CODE_AUTH_INVALID_PHONE_PASSWORD = "10008"; //手机号密码不匹配

        // 创建组织相关
        public static final String CODE_ERROR_COMPANYNAME = "00005"; // 全称非法
        public static final String CODE_ERROR_COMPANYNAME_LENGTH = "00006"; //全称长度非法
        public static final String CODE_ERROR_SHORTNAME = "00007"; //简称非法
        public static final String CODE_ERROR_SHORTNAME_LENGTH = "00008"; // 简称长度非法
        public static final String CODE_ERROR_CREATECOMPONY = "00009"; //创建组织失败
        public static final String CODE_ERROR_COMPANY_APPLY = "00010"; //申请加入组织失败
        public static final String CODE_ERROR_COMPANY_SENDAPPLY = "00011";//已申请
        public static final String CODE_ERROR_COMPANY_EXIST = "00012";//组织简称已被占用

        //验证码错误
        public static final String CODE_ERROR_VERIFY = "00013";

        //手机号码已经存在
        public static final String CODE_PHONE_NUMBER_ALREADY_EXIST = "00014";

        //昵称或姓名已存在
        public static final String CODE_USER_NAME_EXIST = "00015";
        /**
         * These codes sit in the 001xx range, apart from the 000xx account codes and the 100xx
         * auth codes, but all share the one lookup map below.
         */
        public static final String CODE_LIMIT_ACCESS = "00101";
        public static final String CODE_USER_NOTINIT = "00102";
        public static final String CODE_ERROR_PASSWORD = "00103";


        /**
         * A public, mutable HashMap filled once in the static block. A code with no entry makes
         * get return null, and unboxing that straight into an int throws NullPointerException.
         */
        public static final Map<String, Integer> codeMsgMap;

        static {
            codeMsgMap = new HashMap<>();
            // Success maps to the app_name string rather than to a message text.
            codeMsgMap.put(CODE_SUCCESS, R.string.app_name);
            // Failure maps to 0 instead of a resource id. 0 is never a valid resource id, so
            // callers must treat it as having no message to load.
            codeMsgMap.put(CODE_FAILURE, 0);
            codeMsgMap.put(CODE_USER_NOT_EXIST,
                    R.string.msg_account_not_exists);
            codeMsgMap.put(CODE_LIMIT_ACCESS,
                    R.string.msg_limit_access);
            codeMsgMap.put(CODE_USER_NOTINIT,
                    R.string.msg_user_not_init);
            codeMsgMap.put(CODE_ERROR_PASSWORD,
                    R.string.msg_error_password);
            codeMsgMap.put(CODE_ERROR_USERNAME,
                    R.string.msg_account_error);
            codeMsgMap.put(CODE_ERROR_EMAIL_EXIST,
                    R.string.msg_email_occupied);
            codeMsgMap.put(CODE_ERROR_COMPANYNAME,
                    R.string.msg_full_org_name_needed);
            codeMsgMap.put(CODE_ERROR_COMPANYNAME_LENGTH,
                    R.string.msg_full_org_name_length);
            codeMsgMap.put(CODE_ERROR_SHORTNAME,
                    R.string.msg_short_org_name_needed);
            codeMsgMap.put(CODE_ERROR_SHORTNAME_LENGTH,
                    R.string.msg_short_org_name_length);
            codeMsgMap.put(CODE_ERROR_CREATECOMPONY,
                    R.string.msg_create_org_failure);
            // Applying to join shares the generic opreation_failure text, while the
            // already-applied case below has its own message.
            codeMsgMap.put(CODE_ERROR_COMPANY_APPLY,
                    R.string.opreation_failure);
            codeMsgMap.put(CODE_ERROR_COMPANY_SENDAPPLY,
                    R.string.msg_apply_company_failure);
            codeMsgMap.put(CODE_ERROR_COMPANY_EXIST,
                    R.string.msg_org_name_occupied);
            codeMsgMap.put(CODE_ERROR_VERIFY,
                    R.string.msg_verification_code_invalid);
            codeMsgMap.put(CODE_PHONE_NUMBER_ALREADY_EXIST,
                    R.string.msg_phone_number_exists);
            codeMsgMap.put(CODE_USER_NAME_EXIST,
                    R.string.msg_name_or_nick_exists);

            codeMsgMap.put(CODE_AUTH_ERROR,
                    R.string.auth_failure);
            codeMsgMap.put(CODE_AUTH_EXPIRE,
                    R.string.auth_expire);
            // A phone number and password that don't match show the same message as
            // CODE_USER_NOT_EXIST.
            codeMsgMap.put(CODE_AUTH_INVALID_PHONE_PASSWORD,
                    R.string.msg_account_not_exists);
            codeMsgMap.put(CODE_AUTH_INVALID_DEVICE_ID,
                    R.string.msg_device_not_match);
        }
    }

    /**
     * Request parameter names paired with their values: each _KEY is the field name and the
     * matching _VALUE goes with it.
     */
    public static class AuthParam {
        public static final String PARAM_AUI_CODE_KEY = "client_id";
        public static final String PARAM_AUI_CODE_VALUE = "YOUR_CLIENT_ID";
        public static final String PARAM_AUI_CERT_KEY = "client_secret";
        public static final String PARAM_AUI_CERT_VALUE = "YOUR_CLIENT_SECRET";
    }

    /**
     * Codes for starting screens for a result. The 27 values cover 10 to 36 with no repeats, so
     * each result can be traced back to exactly one request.
     */
    public static class RequestCode {
        public static final int ADD_IMAGE_FROM_CAMARE = 12;
        public static final int ADD_IMAGE_FROM_FILESYSTEM = 13;
        public static final int ADD_AT = 14;
        public static final int ADD_TOPIC = 15;
        public static final int CHOOSE_POST_TYPE = 16;
        public static final int CHOOSE_SUPPLY_DEMAND_TYPE = 17;

        public static final int TRANSPOND_WEIBO = 10;
        public static final int COMMENT_WEIBO = 11;
        public static final int COMMENT_SUPPLY_DEMAND = 18;
        public static final int COMMENT_SUPPLY_DEMAND_DETAIL = 19;
        public static final int COMMENT_ACTIVITY = 20;
        public static final int COMMENT_ACTIVITY_DETAIL = 21;
        public static final int COMMENT_RECRUITMENT = 22;
        public static final int COMMENT_RECRUITMENT_DETAIL = 23;
        public static final int COMMENT_POLICY = 24;
        public static final int COMMENT_POLICY_DETAIL = 25;
        public static final int BROWSE_CHANCE_DETAIL = 26;
        public static final int SHOW_PL_MSG_MEMBERS_LIST = 27;
        public static final int ADD_MEMBER_TO_PL_MESSAGE = 28;
        public static final int SHOW_PERSONAL_LETTER_LIST = 29;
        public static final int SHOW_WEIBO_DETAIL = 30;
        public static final int CROP_IMAGE = 31;
        public static final int SYNC_TO = 32;
        public static final int ALUMNAE_REGISTER = 33;
        public static final int CHOOSE_VIDEO_FROM_CAMERA = 34;
        public static final int CHOOSE_VIDEO_FROM_SYSTEM = 35;
        public static final int RESET_GESTURE_PASSWORD = 36;
    }

    /**
     * Values are all above 1, so none collide with Activity.RESULT_OK (-1), RESULT_CANCELED (0) or
     * RESULT_FIRST_USER (1). Some share numbers with RequestCode, for example 30 is both
     * SHOW_WEIBO_DETAIL and TRANSPOND_WEIBO_OK. This is harmless because onActivityResult receives
     * request and result codes as separate arguments.
     */
    public static class ResultCode {
        public static final int CHOOSE_TOPIC_OK = 32;
        public static final int CHOOSE_AT_OK = 33;
        public static final int CHOOSE_POST_TYPE_OK = 35;
        public static final int CHOOSE_SUPPLY_DEMAND_TYPE_OK = 36;

        public static final int TRANSPOND_WEIBO_OK = 30;
        public static final int COMMENT_WEIBO_OK = 31;
        public static final int WEIBO_HAS_DELETED = 34;
        public static final int COMMENT_SUPPLY_DEMAND_OK = 37;
        public static final int COMMENT_SUPPLY_DEMAND_DETAIL_OK = 38;
        public static final int COMMENT_ACTIVITY_OK = 39;
        public static final int COMMENT_ACTIVITY_DETAIL_OK = 40;
        public static final int COMMENT_RECRUITMENT_OK = 41;
        public static final int COMMENT_RECRUITMENT_DETAIL_OK = 42;
        public static final int COMMENT_POLICY_OK = 43;
        public static final int COMMENT_POLICY_DETAIL_OK = 44;
        public static final int ADD_MEMBERS_TO_PL_MSG_OK = 45;
        public static final int CROP_IMAGE_OK = 46;
        public static final int CHOOSE_SYNC_LIST_OK = 47;
    }

    /**
     * Action values run from 50 to 63, above every RequestCode and ResultCode value, so an action
     * value cannot be mistaken for either.
     */
    public static class ActionCode {
        public static final int CREATE_NEW_WEIBO = 50;
        public static final int TRANSPOND_WEIBO = 51;
        public static final int COMMENT_WEIBO = 52;
        public static final int PUBLISH_SUPPLY = 53;
        public static final int PUBLISH_DEMAND = 54;
        public static final int COMMENT_SUPPLY_DEMAND = 55;
        public static final int COMMENT_ACTIVITY = 56;

        public static final int CHOOSE_MEMBERS_FOR_CREATE = 57;
        public static final int CHOOSE_MEMBERS_FOR_ADD = 58;
        public static final int CHOOSE_MEMBERS_FOR_SHARE = 59;
        public static final int CHOOSE_MEMBERS_FOR_AT = 60;
        public static final int CHOOSE_MEMBERS_FOR_TRANSPOND = 61;
        public static final int CHOOSE_MEMBERS_FOR_TRANSPOND_ONESTEPRELATION = 62;
        public static final int CHOOSE_MEMBERS_FOR_INSTRUCTOR = 63;


        /**
         * The key name for an action value; unlike the codes above, it is not final.
         */
        public static String ACTION_KEY = "action";
    }

    /**
     * Exposes two generated view id resources under tag names. Generated ids are unique within the
     * app, so these two never equal each other.
     */
    public static class ImageViewTag {
        public static final int GLOBAL_IMAGE_TAG_ONE = R.id.img;
        public static final int GLOBAL__IMAGE_TAG_TWO = R.id.img2;
    }

    public static class PermissionConfig {
        /**
         * 获取app基本权限的PermissionPrompter list
         */
        public static List<BasePermissionPrompter> getBasicPermissionPrompterList() {
            // A new list is built on each call, so a caller can change it without affecting later
            // calls. It holds one prompter, for file-system storage, with a title and a reason
            // text.
            List<BasePermissionPrompter> list = new ArrayList<>();

            //文件系统权限
            list.add(new FileSystemPermissionPrompter("存储权限",
                    "缓存图片和视频，降低流量消耗"));

            return list;
        }

        /**
         * Appends fixed text to the app_name resource each time it is called. Because it reads
         * res, calling it runs AppConfig's static initialization if that has not run yet.
         */
        public static String getBasicPermissionPromptDialogTitle() {
            return res.getString(R.string.app_name) + "需要下列权限提供更好的服务";
        }
    }
}
