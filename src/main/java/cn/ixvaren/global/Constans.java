/*
 * Shared string constants: a prefix for local file URIs, the name of the SharedPreferences file,
 * and the key names used for Intent extras.
 */
package cn.ixvaren.global;

public class Constans {
	//GENERAL
	public static String LOCAL_FILE_PATH_PREFIX = "file://";
	
	//RELATED WITH SHAREDPREFERENCE
	public static final String SHARED_PREFERENCE_NAME = "zylib_sp";
	
	/**
	 * Sender and receiver must use the same constant, because an Intent lookup with a mistyped key
	 * finds no extra and returns null or the given default.
	 */
	public static class IntentExtraKey {
		public static final String REQUESTER_ID = "requester_id";
		public static final String CROP_IMAGE_SOURCE_PATH = "crop_image_source_path";
		public static final String CROP_IMAGE_SAVE_PATH = "crop_image_save_path";
		public static final String SELECT_IMAGE_MODE = "select_image_mode";
		public static final String SELECT_IMAGE_FROM_CAMERA_ONLY = "select_image_from_camera_only";
		public static final String SELECT_IMAGE_NEED_CROP = "select_image_need_crop";
		public static final String SELECT_IMAGE_MAX_COUNT = "select_image_max_count";
		public static final String SELECT_IMAGE_ADDED_IMAGE_LIST = "select_image_added_image_list";
		public static final String VERSION_DESCRIPTION = "version_description";
		public static final String URL = "url";
	}
}
