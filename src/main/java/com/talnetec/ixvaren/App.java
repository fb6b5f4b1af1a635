/*
 * Android application class that sets up crash reporting, the OPConfig login client, and the
 * storage and version-update configuration when the process starts, and holds process-wide static
 * state. The current user, token, version code and screen size are kept in static fields and
 * loaded lazily from UserDao or AppLocalCache on first read, while the update methods write
 * through to them. Invalid logins and forced app closure are turned into EventBus events for other
 * components to handle. The nested Logger shows messages through one shared Toast.
 */
package com.talnetec.ixvaren;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.widget.Toast;

import cn.ixvaren.android.utils.DeviceUtil;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.gson.GsonParseUtil;
import cn.ixvaren.android.utils.version.IVersionDescription;
import cn.ixvaren.centerplatform.config.OPConfig;
import cn.ixvaren.config.Config;
import cn.ixvaren.config.storage.StorageConfiguration;
import cn.ixvaren.config.version.VersionConfiguration;

import com.talnetec.ixvaren.api.biz.BaseBiz;
import com.talnetec.ixvaren.event.OnPostLogoutEvent;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.UserDao;
import com.talnetec.ixvaren.model.Auth;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.VersionDescription;
import com.talnetec.ixvaren.service.version.ForcibleCloseAppEvent;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class App extends Application {

	private static Context mAppContext;

	private static App instance;

	private static User mCurrentUser;

	private static String mToken;
	
	private static String mVersionCode;
	
	private static int screenWidth;
	
	private static int screenHeight;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate so classes in secondary dex files can be loaded during startup.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAppContext = getApplicationContext();
		// mAppContext and instance are set here, so the static getters return null before onCreate
		// runs.
		instance = this;
		CrashReport.initCrashReport(this, getString(R.string.bugly_app_id), true);
		CrashReport.setIsDevelopmentDevice(this, false);
		
		// An invalid login reported by OPConfig is turned into a logout event carrying its
		// message.
		OPConfig.OPAuthInvalidCallback opAuthInvalidCallback = new OPConfig.OPAuthInvalidCallback() {
			@Override
			public void onAuthInvalid(String message) {
				EventBus.getDefault().post(new OnPostLogoutEvent(message));
			}
		};
		OPConfig.init(mAppContext,
				mAppContext.getString(R.string.op_client_id),
				mAppContext.getString(R.string.op_client_secret),
				mAppContext.getString(R.string.op_server_host),
				opAuthInvalidCallback
		).openDebug(false);

		Config config = Config.init(mAppContext);
		config.setDebugMode(false)
				.initStorageConfiguration(new StorageConfiguration.Builder(AppConfig.CACHE_ROOT_NAME).build());
		VersionConfiguration.Builder builder = new VersionConfiguration.Builder(R.drawable.ic_notify,
				mAppContext.getString(R.string.app_name), new VersionConfiguration.LatestVersionServiceCallback() {

			@Override
			public void onForcibleCloseApp() {
				// 强制关闭App  发布一个事件
				EventBus.getDefault().post(new ForcibleCloseAppEvent());
			}

			@Override
			public Class<? extends IVersionDescription> getVersionDescriptionImpClass() {
				return VersionDescription.class;
			}

			// Called by the version service to fetch the latest version description; any exception
			// while fetching or parsing yields null instead of propagating.
			@Override
			public IVersionDescription getLatestVersion() {
				try {
					String jsonString = BaseBiz.getVersionDescription();
					return GsonParseUtil.parse(jsonString, VersionDescription.class);
				} catch (Exception e) {
					Logger.e("getLatestVersion", "", e);
					return null;
				}
			}
		});

		// The downloaded version file and APK are placed under the app's root cache directory.
		builder.setCacheDir(StorageUtil.getAppRootCacheDir())
				.setVersionFileName(AppConfig.VERSION_FILE_NAME)
				.setApkFileName(AppConfig.APK_NAME_FOR_SAVE);
		config.initVersionConfiguration(builder.build());
	}

	// 获取App对象
	public static App getInstance() {
		return instance;
	}

	// 获取全局Context
	public static Context getAppContext() {
		return mAppContext;
	}

	public static String getVersionCode() {
		// Converted to text once and reused on later calls.
		if (mVersionCode == null)
			mVersionCode = "" + DeviceUtil.getVersionCode(getAppContext());
		return mVersionCode;
	}

	/**
	 * 持久化用户信息
	 */
	public synchronized static void cacheAuthInfo(Auth auth, boolean networkAuth) {
		// Sets the in-memory user and token first; only a login confirmed over the network
		// replaces the stored user (clear, then add) and saves the token, so a login restored from
		// the cache writes nothing back.
		mCurrentUser = auth.getUser();
		// 重新登录之后，重新设置默认的组织机构
		getCurrentUser().setDefaultOrganization();
		mToken = auth.getToken();
		if (networkAuth) {
			// 从网络中登录成功 则持久化用户信息
			UserDao userDao = UserDao.getInstance();
			userDao.clearUser();
			userDao.addUser(getCurrentUser());
			AppLocalCache.saveToken(mToken);
		}
	}

	/**
	 * Same as the Auth variant but leaves the token unchanged.
	 */
	public synchronized static void cacheAuthInfo(User user, boolean networkAuth) {
		mCurrentUser = user;
		getCurrentUser().setDefaultOrganization();
		if (networkAuth) {
            // 从网络中登录成功 则持久化用户信息
            UserDao userDao = UserDao.getInstance();
            userDao.clearUser();
            userDao.addUser(getCurrentUser());
		}
	}

	/**
	 * @param user 更新缓存的用户信息，如果还没有已登录的用户则addUser，否则updateUser
	 */
	public synchronized static void updateCacheUser(User user) {
		mCurrentUser = user;
		getCurrentUser().setDefaultOrganization();
		UserDao userDao = UserDao.getInstance();

		// 第一次缓存时没有该用户的信息，所以直接插入，之后再次缓存用户就直接更新即可
		if (userDao.getLoginedUser() != null) {
            userDao.updateUser(getCurrentUser());
		} else {
			userDao.addUser(getCurrentUser());
		}
	}

	// 直接选择了一个组织
	public synchronized static void updateCacheUser(List<Organization> organizationList, int defaultOrgId) {
		// Requires a current user in memory or in UserDao; the changed user then replaces the
		// stored record through updateUser.
		getCurrentUser().setOrganizations(organizationList);
		// 选择之后需要设置默认组织
		getCurrentUser().setDefaultOrgId(defaultOrgId);
		getCurrentUser().setDefaultOrganization();
		UserDao.getInstance().updateUser(App.getCurrentUser());
	}

	// 重新选择了组织(对于当前登录用户来说)
	public synchronized static void updateCacheUser(int defaultOrgId) {
		getCurrentUser().setDefaultOrgId(defaultOrgId);
		getCurrentUser().setDefaultOrganization();
		UserDao.getInstance().updateUser(App.getCurrentUser());
	}

	// 更换组织(对于当前登录用户来说)
	public synchronized static void updateCacheUser(List<Organization> organizationList) {
		getCurrentUser().setOrganizations(organizationList);
		UserDao.getInstance().updateUser(App.getCurrentUser());
	}

	/**
	 * Lazily loads the logged-in user from UserDao on first access; the result is null if none is
	 * stored, and each later call retries the lookup.
	 */
	public synchronized static User getCurrentUser() {
		if (mCurrentUser == null) {
			mCurrentUser = UserDao.getInstance().getLoginedUser();
		}
		return mCurrentUser;
	}

	// 在当前用户的组织列表中加入该组织
	public synchronized static void addOneOrgToCurrentUser(Organization organization) {
		// Checks the field directly, so with no user loaded in memory nothing happens, whereas
		// removeOneOrgFromCurrentUser loads the user from UserDao first.
		if (mCurrentUser == null)
			return;
		List<Organization> organizations = getCurrentUser().getOrganizations();
		if(organizations == null)
			return;
		// Matching uses Organization.equals; the list is changed in place and nothing is written
		// to UserDao here.
		int index = organizations.indexOf(organization);
		if (index == -1) { // 不存在 则添加
			organizations.add(organization);
		} else { // 存在 则更新
			organizations.set(index, organization);
		}
	}

	// 从当前用户的组织列表中移除该组织
	public synchronized static void removeOneOrgFromCurrentUser(Organization organization) {
		if (getCurrentUser() == null)
			return;
		List<Organization> organizations = getCurrentUser().getOrganizations();
		if(organizations == null)
			return;
		organizations.remove(organization);
	}

	public synchronized static String getToken() {
		if (mToken == null) {
			// Falls back to the token saved by AppLocalCache when none is held in memory.
			mToken = AppLocalCache.getToken();
		}
		return mToken;
	}
	
	public static int getScreenWidth() {
		// Zero means not yet loaded, so the stored value is read again on each call until a
		// nonzero width is cached.
		if(screenWidth == 0)
			screenWidth = AppLocalCache.getScreenWidth();
		return screenWidth;
	}

	public static void setScreenWidth(int screenWidth) {
		// Writes through to AppLocalCache as well as the static field.
		App.screenWidth = screenWidth;
		AppLocalCache.setScreenWidth(screenWidth);
	}

	public static int getScreenHeight() {
		if(screenHeight == 0)
			screenHeight = AppLocalCache.getScreenHeight();
		return screenHeight;
	}

	public static void setScreenHeight(int screenHeight) {
		App.screenHeight = screenHeight;
		AppLocalCache.setScreenHeight(screenHeight);
	}
	
	public static class Logger {

		public static Toast toast;

		public static void d(String title, String message) {
		}

		public static void t(final Context context, final String message) {
			showToast(context, message, Toast.LENGTH_SHORT);
		}

		public static void t(Context context, int messageId) {
			showToast(context, context.getString(messageId), Toast.LENGTH_SHORT);
		}

		public static void t(Context context, int messageId, int duration) {
			showToast(context, context.getString(messageId), duration);
		}

		public static void td(final Context context, final String message) {
		}

		public static void e(String title, String message) {
		}

		public static void e(String title, String message, Throwable tr) {
		}

		public static void te(final Context context, final String message) {
		}

		public static void showToast(final Context context, final String message, final int duration) {
			// One Toast is kept for the process: it is created with the first caller's context,
			// and later calls only replace its text and duration before showing it again.
			if (toast == null) {
				toast = Toast.makeText(context, message, duration);
			} else {
				toast.setText(message);
				toast.setDuration(duration);
			}

			toast.show();
		}
	}
}
