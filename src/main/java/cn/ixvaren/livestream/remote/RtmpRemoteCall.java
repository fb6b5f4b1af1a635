/*
 * Wraps a remote method call on the connection. call names the responder's service and method,
 * attaches the failure callback and sends service.method with the arguments. The responder hands
 * results to its subclass's onRemoteResult and reports error-level statuses to the callback, and
 * after cancel both are ignored. init must run before call.
 */
package cn.ixvaren.livestream.remote;

import android.util.Log;

import cn.ixvaren.livestream.LiveStreamConfig;
import cn.ixvaren.livestream.rtmp.UltraNetConnection;

import com.quanoria.uv.Responder;

import java.util.Map;

public class RtmpRemoteCall {
	protected String tag = getClass().getSimpleName();
	
	protected RtmpConfig mConfig;
	
	private UltraNetConnection mNetConnection;
	
	private boolean mCancelled;
	
	public void init(UltraNetConnection netConnection) {
		mNetConnection = netConnection;
	}
	public void call(String service, String method, RemoteCallResponder responder, RtmpRemoteCallCallback callback, Object... arguments) {
		responder.setService(service, method);
		responder.setCallback(callback);
		// The names are joined with a dot, so service "a" and method "b" call "a.b".
		mNetConnection.call(service + "." + method, responder, arguments);
	}
	
	public void setConfig(RtmpConfig config) {
		mConfig = config;
	}
	public void cancel() {
		mCancelled = true;
	}
	
	public static interface RtmpRemoteCallCallback {
		public void onRemoteCallFailed(String code, String description);
	}
	/**
	 * As an inner class, every responder made from one instance shares its mCancelled flag and log
	 * tag.
	 */
	public abstract class RemoteCallResponder implements Responder {
		private String mService, mMethod;
		private RtmpRemoteCallCallback mCallback;

		public void setService(String service, String method) {
			mService = service;
			mMethod = method;
		}
		public void setCallback(RtmpRemoteCallCallback callback) {
			this.mCallback = callback;
		}
		@Override
		public void onResult(Object result) {
			if (LiveStreamConfig.RTMP_REMOTE_DEBUG_ON) 
			    Log.v(tag, mService + "." + mMethod + "#onResult: " + result);
			if (mCancelled) return;
			onRemoteResult(result);
		}
		@Override
		public void onStatus(Map<String, Object> info) {
			if (LiveStreamConfig.RTMP_REMOTE_DEBUG_ON) 
			    Log.v(tag, mService + "." + mMethod + "#onStatus: " + info);
			if (mCancelled) return;
			if (mCallback == null) return;
			
			// Only a level of "error", in any letter case, reaches the callback; other statuses
			// are just logged.
			if ("error".equalsIgnoreCase(String.valueOf(info.get("level")))) {
				mCallback.onRemoteCallFailed(String.valueOf(info.get("code")), String.valueOf(info.get("description")));
			}
		}
		protected abstract void onRemoteResult(Object result);
	}
}
