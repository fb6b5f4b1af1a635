/*
 * Runs an in-app update. It reads a version description, decides whether the update is forced by
 * comparing the installed version code with the minimum supported one, and shows an update dialog
 * from onResume. Choosing download checks storage permission, then fetches the package in the
 * background. Download callbacks post messages to a handler that updates a notification, and for
 * forced updates a progress dialog, and that installs the package on success or asks the user to.
 * A forced update that is declined or fails tells the configured callback to close the app.
 */
package cn.ixvaren.android.utils.version;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import cn.ixvaren.R;
import cn.ixvaren.android.utils.ActivityUtil;
import cn.ixvaren.android.utils.DeviceUtil;
import cn.ixvaren.android.utils.LogUtil;
import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.PromptOkCancelNeutral;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.android.utils.http.model.DownloadRequestForm;
import cn.ixvaren.android.utils.http.model.IDownloadCallback;
import cn.ixvaren.android.utils.permission.PermissionUtil;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptDialog;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptUtil;
import cn.ixvaren.android.utils.permission.prompt.model.FileSystemPermissionPrompter;
import cn.ixvaren.config.Config;
import cn.ixvaren.config.version.VersionConfiguration;
import cn.ixvaren.java.utils.MathUtil;

import java.io.File;

public class LatestVersionActivity extends Activity{
	/**
	 * Created only for forced updates, so a null value also marks the optional case in the
	 * progress and failure handling.
	 */
	private ProgressDialog pd = null;
	
	private static final int NOTIFICATION_DOWNLOAD_PROGRESS = 0x88;
	
	private static final int WHAT_MODIFY_PROGRESS = 0x0000001;
	private static final int WHAT_DOWNLOAD_SUCCESS = 0x0000002;
	private static final int WHAT_DOWNLOAD_FAILURE = 0x0000003;
	
	/**
	 * Download target, fixed when the activity is constructed from the external app cache
	 * directory and the configured package name. The success check reads this same file.
	 */
	private File apkFile = new File(StorageUtil.getAppRootCacheDir(StorageUtil.StorageType.External), 
			Config.getInstance().getVersionConfiguration().getApkFileName());
	
	private NotificationManager notificationManager = null;

    private NotificationCompat.Builder nBuilder;
	
	private boolean isForcibleInstall;
	
	/**
	 * Last percent sent to the handler. It starts at -1 so the first multiple of five always gets
	 * through.
	 */
	private int lastProgress = -1;
	
	
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_MODIFY_PROGRESS:
				notifyDownloadProgress(msg.arg1);
				break;
			case WHAT_DOWNLOAD_SUCCESS:
				onPostApkDownload(true);
				break;
			case WHAT_DOWNLOAD_FAILURE:
				onPostApkDownload(false);
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	private IDownloadCallback downloadApkCallBack;
	
	/**
	 * Set after a forced download succeeds, so onResume shows the install dialog again each time
	 * the user returns.
	 */
	private boolean needPromptInstallApk;
	
	/**
	 * Stops next from stacking a second update dialog when onResume runs while one is open. Each
	 * dialog's onDismiss resets it.
	 */
	private boolean promptUpdateAppDialogIsShowing;
	
	private IVersionDescription description;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The caller must put the description under this key. Without it, the next line throws a
		// NullPointerException.
		description = (IVersionDescription) getIntent().getSerializableExtra("version_description");
		
		// Example: installed code 12 with minimum 15 makes the update forced, while 15 with 15
		// does not.
		isForcibleInstall = DeviceUtil.getVersionCode(this) < description.getSupportMinVersion();
		
		// Must come after the forced check, because the progress dialog is created only when the
		// update is forced.
		initNotificationAndProgressDialog();
		initDownloadApkCallBack();
	}	
	

	/**
	 * Shows the update dialog that matches the forced state, unless one is already showing. Both
	 * dialogs offer download and a browser link. The third choice closes the app when the update
	 * is forced, or delays the update otherwise.
	 */
	private void next() {
		if(promptUpdateAppDialogIsShowing){
			return;
		}
		if(isForcibleInstall){//强制安装，弹出的对话框样式有所不同
			new PromptOkCancelNeutral(LatestVersionActivity.this, false) {
				
				@Override
				protected void onOk() {//下载安装包
					
					// Without storage permission, only the permission prompt is shown and nothing
					// is downloaded this time. Cancelling that prompt closes the app.
					if(! checkDownloadPermission()){
						
						promptDownloadPermission(new PermissionPromptDialog.PermissionPromptDialogCallBack() {
							
							@Override
							public void onPreGotoAppInfo() {
								
							}
							
							@Override
							public void onCancel() {
								Config.getInstance().getVersionConfiguration().getCallback().onForcibleCloseApp();
								LatestVersionActivity.this.finish();
							}
						});
						return;
					}
					
					// The activity stays open in the forced case so its progress dialog and
					// install prompt can appear.
					downLoadApk();
				}
				
				@Override
				protected void onNeutral() {
					downloadApkFromBrowser();	
				}
				
				@Override
				protected void onCancel() {
					Config.getInstance().getVersionConfiguration().getCallback().onForcibleCloseApp();
					LatestVersionActivity.this.finish();
				}
				
				@Override
				protected void onDismiss() {
					super.onDismiss();
					promptUpdateAppDialogIsShowing = false;
				}
			}.show(getString(R.string.app_name), description.getUpdateMessage(), 
					R.string.update_now,R.string.logout_app, R.string.download_from_browser);
		}else{
			new PromptOkCancelNeutral(LatestVersionActivity.this) {

				protected void onOk() {//下载安装包
					
					if(! checkDownloadPermission()){
						promptDownloadPermission(new PermissionPromptDialog.PermissionPromptDialogCallBack() {
							
							@Override
							public void onPreGotoAppInfo() {
								
							}
							
							@Override
							public void onCancel() {
								LatestVersionActivity.this.finish();
							}
						});
						return;
					}
					
					downLoadApk();
					// Optional updates close the activity at once. The download keeps reporting
					// through the notification and installs on success.
					LatestVersionActivity.this.finish();
				}
				
				@Override
				protected void onNeutral() {
					downloadApkFromBrowser();	
				}
			
				@Override
				protected void onCancel() {  //忽略升级，稍后提醒
					LatestVersionActivity.this.finish();   
				}
				@Override
				protected void onDismiss() {
					super.onDismiss();
					promptUpdateAppDialogIsShowing = false;
					// Dismissing the update dialog normally closes the activity. The exception is
					// while the storage permission prompt is showing, so that prompt keeps its
					// host.
					if(downloadPermissionDialog != null && downloadPermissionDialog.isShowing()){
						return;
					}
					
					LatestVersionActivity.this.finish();
				}
			}.show(getString(R.string.app_name), description.getUpdateMessage(), 
					R.string.download_background, R.string.remind_me_later, R.string.download_from_browser);
		}
		promptUpdateAppDialogIsShowing = true;
	}
	
	
	private void initNotificationAndProgressDialog() {
		
		VersionConfiguration config = Config.getInstance().getVersionConfiguration();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Starts as an indeterminate bar until the first progress message switches it to a 0 to
		// 100 range.
		nBuilder = new NotificationCompat.Builder(this).setSmallIcon(config.getDownloadingApkNotificationIconRes())
				.setContentTitle(config.getAppName()).setContentText(getString(R.string.nvdn_ing_text))
				.setTicker(getString(R.string.nvdn_ing_ticker)).setUsesChronometer(true)
				.setProgress(100, 0, true);
		if(isForcibleInstall){
			pd = new ProgressDialog(this, 0);
			pd.setTitle(R.string.prompt);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(getString(R.string.downloading));
			pd.setMax(100);
			pd.setProgress(0);
			pd.setCancelable(false);
		}
	}
	
	private void initDownloadApkCallBack() {
		downloadApkCallBack = new IDownloadCallback() {
			
			@Override
			public void onProgress(DownloadRequestForm form) {
				int currProgress = MathUtil.getPercent(form.getCurrentDownloadSize(), form.getTotalSize());
						
				// Only multiples of five that differ from the last one sent are posted. For
				// example, 3, 5, 5, 7, 10 posts 5 and then 10.
				if(currProgress % 5 == 0){
					if(lastProgress == currProgress){
						return;
					}
					lastProgress = currProgress;
					Message msg = handler.obtainMessage();
					msg.what = WHAT_MODIFY_PROGRESS;
					msg.arg1 = currProgress;
					handler.sendMessage(msg);
				}
			}
			
			@Override
			public void onPreDownload(DownloadRequestForm form) {
				// Sets the notification to a determinate 0 percent before data arrives.
				// lastProgress is left unchanged.
				Message msg = handler.obtainMessage();
				msg.what = WHAT_MODIFY_PROGRESS;
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onDownloadSuccess(DownloadRequestForm form) {
				// A success callback still counts as a failure unless the target exists as a
				// non-empty regular file.
				if(apkFile != null && apkFile.exists() && apkFile.isFile() && apkFile.length() > 0){
					handler.sendEmptyMessage(WHAT_DOWNLOAD_SUCCESS);
				}else{
					handler.sendEmptyMessage(WHAT_DOWNLOAD_FAILURE);
				}
			}
			
			@Override
			public void onDownloadFailure(DownloadRequestForm form) {
				handler.sendEmptyMessage(WHAT_DOWNLOAD_FAILURE);
			}
		};
	}
	
	/**
	 * Runs on the handler's thread. It writes the percent into the notification. In the forced
	 * case it also shows the progress dialog on first use and advances it by one fixed step per
	 * message, matching the five-percent throttle.
	 */
	private void notifyDownloadProgress(int currProgress) {
		
		LogUtil.d("sssss", ""+currProgress);
		
		nBuilder.setProgress(100, currProgress, false)
						.setContentInfo(currProgress + "%");
		notificationManager.notify(NOTIFICATION_DOWNLOAD_PROGRESS, nBuilder.build());
		
		if(pd != null){
			if(! pd.isShowing()){
				pd.show();
			}
			pd.incrementProgressBy(5);
		}
	}
	
	private void onPostApkDownload(boolean downloadSuccess) {
		if(downloadSuccess){
			if(pd != null && pd.isShowing()){
				pd.dismiss();
			}
			// A forced update waits for the user to confirm the install. The flag makes onResume
			// ask again after the user leaves and comes back.
			if(isForcibleInstall){//强制安装下载后，弹出对话框让用户安装
				needPromptInstallApk = true;
				showInstallApkDialog();
			}else{
				ActivityUtil.installApk(LatestVersionActivity.this, apkFile);
			}
			
			nBuilder.setTicker(getString(R.string.nvdn_ok_ticker))
					.setContentText(getString(R.string.nvdn_ok_text)).setContentInfo("100%");
			notificationManager.notify(NOTIFICATION_DOWNLOAD_PROGRESS, nBuilder.build());
			
			// The completed notification stays for 2.5 seconds before it is removed.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				
				@Override
				public void run() {
					notificationManager.cancel(NOTIFICATION_DOWNLOAD_PROGRESS);
				}
			}, 2500);
		}else{
			notificationManager.cancel(NOTIFICATION_DOWNLOAD_PROGRESS);
			// Only the forced case reports the failure, and its only choice closes the app. An
			// optional update just drops the notification.
			if(pd != null){
				pd.dismiss();
				new PromptOk(LatestVersionActivity.this, false) {
					
					@Override
					protected void onOk() {
						Config.getInstance().getVersionConfiguration().getCallback().onForcibleCloseApp();
						LatestVersionActivity.this.finish();
					}
				}.show(R.string.prompt, R.string.msg_new_version_detect_exception);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		LogUtil.e("版本升级activityg关闭！");
		super.onDestroy();
	}

	/**
	 * Confirming launches the installer with the downloaded file, and cancelling closes the app
	 * through the configured callback.
	 */
	private void showInstallApkDialog() {
		new PromptOkCancel(LatestVersionActivity.this, false) {
			
			@Override
			protected void onOk() {
				ActivityUtil.installApk(LatestVersionActivity.this, apkFile);
			}
			
			@Override
			protected void onCancel() {
				Config.getInstance().getVersionConfiguration().getCallback().onForcibleCloseApp();
				LatestVersionActivity.this.finish();
			}
		}.show(R.string.prompt, R.string.msg_new_version_download_success_please_install, R.string.ok
				, R.string.logout_app);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A pending install prompt takes priority over the update dialog.
		if(needPromptInstallApk){//应用下载后，需要弹出对话框安装应用
			showInstallApkDialog();
			return;
		}
		
		// 存储权限提示框显示中时不再弹出升级对话框
		if(downloadPermissionDialog != null && downloadPermissionDialog.isShowing()){
			return;
		}
		next();
	}
	
	private FileSystemPermissionPrompter fileSystemPermissionPrompter;
	
	/**
	 * Creates the storage prompter with custom texts on the first call. promptDownloadPermission
	 * relies on it, so that method must only run after this check.
	 */
	private boolean checkDownloadPermission(){
		if(fileSystemPermissionPrompter == null){
			fileSystemPermissionPrompter = new FileSystemPermissionPrompter("存储权限", "下载的应用安装包需要保存到外部存储中");
		}
		return PermissionUtil.checkPermissions(this, fileSystemPermissionPrompter);
	}
	
	private PermissionPromptDialog downloadPermissionDialog;
	
	private void promptDownloadPermission(PermissionPromptDialog.PermissionPromptDialogCallBack callback){
		// Kept so that onResume and the optional dialog's onDismiss can tell whether the prompt is
		// still showing.
		downloadPermissionDialog = 
				PermissionPromptUtil.prompt(this, "下载新版本应用需要开启存储权限", fileSystemPermissionPrompter, callback);
	}
	
	 public void downLoadApk(){
		 try {
			 // Starts an asynchronous download of the description's URL into apkFile. Progress and
			 // the result come back through downloadApkCallBack.
			 HttpUtil.downloadAsync(new DownloadRequestForm(description.getDownloadUrl(), apkFile), downloadApkCallBack);
		} catch (Exception e) {
			
		}
   }	
	 
	 public void downloadApkFromBrowser(){
		 try {
			 Uri uri = Uri.parse(description.getBrowserDownloadUrl());
			 startActivity(new Intent(Intent.ACTION_VIEW, uri));		
		} catch (Exception e) {
			
		}
	}
}
