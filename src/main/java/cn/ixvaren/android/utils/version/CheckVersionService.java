/*
 * Background service that fetches the latest version description once and caches it as JSON in a
 * file. The fetch starts from onCreate, so it runs once per service instance, and the service
 * stops itself when the task finishes. Starting the service again while it is still running does
 * not repeat the fetch.
 */
package cn.ixvaren.android.utils.version;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.ixvaren.android.task.BaseDataAsyncTaskNew;
import cn.ixvaren.android.utils.FileUtil;
import cn.ixvaren.android.utils.LogUtil;
import cn.ixvaren.config.Config;
import cn.ixvaren.config.version.VersionConfiguration;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

public class CheckVersionService extends Service {
	
	private Gson gson;

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.e("CHECK_VERSION _IN_SERVICE", "ONCREATE");
		gson = new GsonBuilder().create();
		getVesrionDescription();
	}
	
	
	private void getVesrionDescription() {
		new BaseDataAsyncTaskNew<IVersionDescription>(CheckVersionService.this,true) {

			@Override
			protected void onExecuteSucceeded(IVersionDescription result) {

			}

			@Override
			protected void onPostExecute(Boolean bool) {
				super.onPostExecute(bool);
				stopSelf();
			}

			@Override
			protected IVersionDescription doExecute()
					throws ZYException, BizFailure {
				// The description comes from the configured callback. Any exception from the
				// fetch, the serialization or the file write is printed, and the task still ends
				// normally.
				try {
					VersionConfiguration config = Config.getInstance().getVersionConfiguration();
					String jsonStr = gson.toJson(config.getCallback().getLatestVersion());
					System.out.println("CHECK_VERSION _IN_SERVICE="+jsonStr);
					FileUtil.saveToFile(config.getCacheDir()+
							File.separator+config.getVersionFileName(), jsonStr);
				} catch (Exception e) {
					System.out.println("CHECK_VERSION _IN_SERVICE_ERROR="+e.getMessage());
				}
				// Always null, because the result goes to the file. The empty onExecuteSucceeded
				// has nothing to act on.
				return null;
			}
		}.execute();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_NOT_STICKY;
	}

}
