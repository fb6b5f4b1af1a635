package com.talnetec.ixvaren.im.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.talnetec.ixvaren.ui.teaching.event.NetWorkChangeEvent;
import com.talnetec.ixvaren.ui.teaching.event.ScreenStatusChangeEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 监听设备状态(网络连接变化、屏幕点亮/熄灭),并以事件的形式通知IM服务重连。
 * 单例,由IMService创建,stopManager后注销监听,下次getInstance时重新开始。
 */
public class DeviceStatusManager {

	private static DeviceStatusManager instance;

	private final Context context;
	private volatile boolean screenOff;

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 注册时会立即收到一次当前的网络状态(粘性广播),IM据此发起第一次连接
			EventBus.getDefault().post(new NetWorkChangeEvent());
		}
	};

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				screenOff = true;
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				screenOff = false;
			} else {
				return;
			}
			EventBus.getDefault().post(new ScreenStatusChangeEvent(screenOff));
		}
	};

	private DeviceStatusManager(Context context) {
		this.context = context.getApplicationContext();

		PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
		screenOff = pm != null && !pm.isInteractive();

		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		this.context.registerReceiver(screenReceiver, screenFilter);
		this.context.registerReceiver(connectivityReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static synchronized DeviceStatusManager getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceStatusManager(context);
		}
		return instance;
	}

	/**
	 * 屏幕是否处于熄灭状态
	 */
	public boolean isScreenOff() {
		return screenOff;
	}

	/**
	 * 停止监听设备状态
	 */
	public void stopManager() {
		synchronized (DeviceStatusManager.class) {
			try {
				context.unregisterReceiver(screenReceiver);
				context.unregisterReceiver(connectivityReceiver);
			} catch (IllegalArgumentException e) {
				// 已经注销
			}
			if (instance == this) {
				instance = null;
			}
		}
	}
}
