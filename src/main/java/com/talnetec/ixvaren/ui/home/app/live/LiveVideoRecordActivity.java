/*
 * Runs an RTMP live broadcast from the device camera and keeps the server's record of the
 * broadcast in step with it. onCreate checks the device, then builds the stream manager, whose
 * listener turns each stream state into a message for one Handler. That Handler drives the UI, the
 * per-second record timer, the 30-second heartbeat and the server start call. The lifecycle
 * methods start and stop capture, and onDestroy cancels the pending timer and heartbeat messages
 * and ends the retry thread through the destroyed flag.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.livestream.LiveStreamEnv;
import cn.ixvaren.livestream.LiveStreamListener;
import cn.ixvaren.livestream.LiveStreamManagerCust;
import cn.ixvaren.livestream.remote.RtmpConfig;
import cn.ixvaren.livestream.remote.RtmpStatus;
import cn.ixvaren.livestream.util.CameraHelper;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.LiveBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;

/**
 * 视频录制界面。
 */
public class LiveVideoRecordActivity extends BaseActivity {
    private static final String TAG = "视频直播";
    public static final int HEARTBEAT_DELAY = 30 * 1000; // 30秒心跳检测

    /**
     * Private message codes that share the handler with RtmpStatus codes; the handler tests these
     * two first, so an equal status code would be taken for a timer tick or a heartbeat.
     */
    private final int WHAT_UPDATE_RECORD_TIME = 98120;
    private final int WHAT_HEARTBEAT = 98121;

    private TextView tvBack;
    private TextView tvHeaderCenter;
    private ImageView ivStartOrStop;
    private SurfaceView surfaceView;

    private LiveVideoInfo info;
    private LiveStreamManagerCust mLiveStreamManager;
    private LiveStreamEnv env;
    private RtmpConfig config;

    /**
     * Set only by the Ready status; it switches the start button and back handling from starting
     * to confirming a pause.
     */
    private boolean isLiving;
    private boolean isConnecting;
    /**
     * Seconds shown in the header; it is never reset, so after a reconnect the count carries on
     * from where it stopped.
     */
    private int recordedTime;

    private boolean isCameraOk;
    private volatile boolean destroyed;

    // 通知消息
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Negative sentinel: a toast is shown only when a branch stores a positive string
            // resource here, so Closed and unknown codes only log.
            int code = -111;
            String log = "Connection closed";

            if (msg.what == WHAT_HEARTBEAT) {
                heartbeat();
                // 安排下一次心跳 (a failed heartbeat does not end the chain)
                handler.sendEmptyMessageDelayed(WHAT_HEARTBEAT, HEARTBEAT_DELAY);

            } else if (msg.what == WHAT_UPDATE_RECORD_TIME) {
                // While reconnecting, the tick is dropped without rescheduling, which stops the
                // timer; the next Ready message restarts it.
                if (isConnecting) {
                    return;
                }
                tvHeaderCenter.setText(genTimeString(++recordedTime));
                handler.sendEmptyMessageDelayed(WHAT_UPDATE_RECORD_TIME, 1000);
                return;

            } else {
                if (msg.what == RtmpStatus.Connecting.code) {
                    log = "Connecting for " + msg.arg1 + " times";
                    isConnecting = true;
                   	getSimpleLoadingView().show();
                } else if (msg.what == RtmpStatus.Connecting_Waiting.code) {
                    log = "Connecting - Waiting for reconnect";
                    isConnecting = true;
                } else if (msg.what == RtmpStatus.Publishing.code) {
                    log = "Connecting - Publishing for " + msg.arg1 + " times";
                    isConnecting = true;
                } else if (msg.what == RtmpStatus.Publishing_Waiting.code) {
                    log = "Connecting - Waiting for republish";
                    isConnecting = true;
                } else if (msg.what == RtmpStatus.Ready.code) {
                    log = "Ready";
                    // Tells the server the broadcast has begun; this runs on its own thread,
                    // retrying until it succeeds.
                    liveStart();
                    
                    App.Logger.t(LiveVideoRecordActivity.this, R.string.live_started);
                    isConnecting = false;
                    isLiving = true;
                	getSimpleLoadingView().hide();
                    handler.sendEmptyMessage(WHAT_UPDATE_RECORD_TIME);
                    handler.sendEmptyMessageDelayed(WHAT_HEARTBEAT, HEARTBEAT_DELAY);
                } else if (msg.what == RtmpStatus.Disconnected_Failed.code) {
                    log = "Connection failed";
                    code = R.string.can_not_connect_server;
                } else if (msg.what == RtmpStatus.Disconnected_Timeout.code) {
                    log = "Connect timeout";
                    code = R.string.connect_server_out_time;
                } else if (msg.what == RtmpStatus.Disconnected_Interrupted.code) {
                    log = "Connection interrupted";
                    code = R.string.netwrok_interrupted;
                } else if (msg.what == RtmpStatus.Disconnected_Closed.code) {
                    log = "Connection closed";
                }
            }

            App.Logger.e(TAG, log);
            if (code > 0) {
                App.Logger.t(LiveVideoRecordActivity.this, code);
            }

            // Only these three failures stop capture, report a pause and close the screen; Closed
            // and the connecting states do neither.
            if (msg.what == RtmpStatus.Disconnected_Failed.code
                    || msg.what == RtmpStatus.Disconnected_Timeout.code
                    || msg.what == RtmpStatus.Disconnected_Interrupted.code) {
                mLiveStreamManager.getCapturerController().stopCapture();
                livePause();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_video_record);
        // Broadcast details come from the launching intent; url, publish name and id are all read
        // from this object later.
        info = (LiveVideoInfo)getIntent().getSerializableExtra("live_video_info");
        init();
        // checkDeviceStatus must run first because it assigns env, which initLiveStreamManager
        // reads to choose the camera; on failure the manager stays null and the lifecycle methods
        // skip it.
        if(checkDeviceStatus()) {
        	initLiveStreamManager();
        }
    }

    private void init() {
        tvBack = (TextView)findViewById(R.id.tv_back);
        tvHeaderCenter = (TextView)findViewById(R.id.tv_header_center);
        ivStartOrStop = (ImageView)findViewById(R.id.iv_start_or_stop);
        surfaceView = (SurfaceView)findViewById(R.id.surface);
        tvBack.setOnClickListener(this);
        ivStartOrStop.setOnClickListener(this);
        findViewById(R.id.tv_reverse).setOnClickListener(this);
    }

    private void initLiveStreamManager() {
    	// 创建
        mLiveStreamManager = new LiveStreamManagerCust();

        // 设置通知消息
        mLiveStreamManager.setLiveStreamListener(new LiveStreamListener() {

            @Override
            public void onLiveStreamConnecting(RtmpStatus state, int tryCount) {
                handler.sendMessage(Message.obtain(handler, state.code, tryCount, 0));
            }

            @Override
            public void onLiveStreamStart() {
                handler.sendEmptyMessage(RtmpStatus.Ready.code);
            }

            @Override
            public void onLiveStreamStop(RtmpStatus reason) {
                handler.sendEmptyMessage(reason.code);
            }

        });

        // Prefers the front camera and falls back to the back camera.
        int camera_id = env.isFrontCameraAvailable() ?
                env.getFrontCameraId() : env.getBackCameraId();

        // 初始化
        mLiveStreamManager.init(surfaceView, camera_id, getWindowManager().getDefaultDisplay().getRotation());


        App.Logger.e(TAG, "address="+info.getBaseUrl()+"/"+info.getPublishName());
        // 设置 RTMP 参数
        config = new RtmpConfig();
        config.setRtmpUrl(info.getBaseUrl());
        config.setPublishName(info.getPublishName());
        config.setStreamMode(RtmpConfig.StreamMode.Append);

        // 可选配置
        config.setMaxConnectTimes(3);
        config.setReconnectDelay(3 * 1000);
        config.setAutoReconnect(true);
        config.setUseVirtualConnection(false);

        // 设置配置到控制器
        mLiveStreamManager.setConfig(config);
    }

    /**
     * 运行环境检测
     */
    private boolean checkDeviceStatus() {
        env = LiveStreamEnv.checkEnvironment(this);

        if (!env.isNetworkAvailable()) {
            new PromptOk(this) {
                @Override
                protected void onOk() {
                    finish();
                }
            }.show(R.string.prompt, R.string.network_not_available);
            return false;
        } else if (!env.isCameraAvailable()) {
            new PromptOk(this) {
                @Override
                protected void onOk() {
                    finish();
                }
            }.show(R.string.prompt, R.string.camera_not_available);
            return false;
        }

        // Set once network and camera pass, before the mic check; if the mic fails, onResume still
        // returns early because the manager was never created.
        isCameraOk = true;

        if (!env.isMicAvailable()) {
            new PromptOk(this) {
                @Override
                protected void onOk() {
                    finish();
                }
            }.show(R.string.prompt, R.string.mic_not_available);
            return false;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips device work when the checks failed and the activity is waiting for the user to
        // dismiss the prompt.
        if (!isCameraOk || mLiveStreamManager == null) {
            return;
        }

        // Matches the preview to the current display rotation, which may have changed while
        // paused, before capture restarts.
        mLiveStreamManager.getVideoController().rotateCamera(
                getWindowManager().getDefaultDisplay().getRotation());

        mLiveStreamManager.getCapturerController().startCapture();
        mLiveStreamManager.resume();
    }

    @Override
    protected void onPause() {
        // Releases the camera and pauses the stream before the base class pause.
        if (mLiveStreamManager != null) {
            mLiveStreamManager.getCapturerController().stopCapture();
            mLiveStreamManager.pause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes pending ticks and heartbeats so neither fires after the activity is gone.
        handler.removeMessages(WHAT_UPDATE_RECORD_TIME);
        handler.removeMessages(WHAT_HEARTBEAT);
        // Volatile so the retry thread in liveStart sees it and leaves its loop.
        destroyed = true;
        if (mLiveStreamManager != null) {
            mLiveStreamManager.shutdown();
        }
        
        super.onDestroy();
    }

    private void doBack() {
        // While live, leaving needs confirmation and sends a pause to the server; before that it
        // just closes.
        if (isLiving) {
            new PromptOkCancel(this) {
                @Override
                protected void onOk() {
                    livePause();
                    finish();
                }

            }.show(R.string.prompt, R.string.confirm_pause_record_live_video);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mLiveStreamManager != null) {
            mLiveStreamManager.getVideoController().rotateCamera(
                    getWindowManager().getDefaultDisplay().getRotation());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_back:
                doBack();
                break;
            // The same button starts the stream or, once live, acts like back.
            case R.id.iv_start_or_stop:
                if (!isLiving) {
                    start();
                } else {
                    doBack();
                }
                break;
            case R.id.tv_reverse:
                mLiveStreamManager.getVideoController().switchCamera(
                        CameraHelper.getDefaultCameraID());
                break;
        }
    }

    private void start() {
        // Only requests a connection; isLiving turns true later, when the Ready status arrives,
        // and the loading view stays up until then.
        if (!isLiving) {
            mLiveStreamManager.start();
            ivStartOrStop.setSelected(true);
            tvBack.setVisibility(View.GONE);
        	getSimpleLoadingView().show();
        }
    }

    /**
     * Formats seconds as [hh:]mm:ss, with the hour part only from one hour. For 3725: hour 1 gives
     * "01:", minute (3725-3600)/60 = 2, second 5, result "01:02:05"; 75 gives "01:15".
     */
    private String genTimeString(long time) {
        long hour = time / 3600;
        String hourString = hour > 0 ? (hour < 10 ? "0" + hour + ":"
                : hour + ":") : "";
        long minute = (time - hour * 3600) / 60;
        long second = time % 60;
        return hourString + (minute >= 10 ? "" : "0") + minute + ":"
                + (second >= 10 ? "" : "0") + second;
    }
    
    /**
     * 直播开始，失败时每2秒重试
     */
    private void liveStart() {
    	new Thread() {
    		public void run() {
    			// Loops until LiveBiz.start returns, then breaks; each BizFailure or ZYException
    			// waits 2000 ms, logs and tries again, and destroyed ends the loop.
    			while(!destroyed) {
			        try {
						LiveBiz.start(LiveVideoRecordActivity.this.info.getId());
						break;
					} catch (BizFailure e) {
			             try {
			 				Thread.sleep(2000);
			 			} catch (InterruptedException e1) {
			 			}
						App.Logger.e(TAG, "start", e);
					} catch (ZYException e) {
			             try {
			  				Thread.sleep(2000);
			  			} catch (InterruptedException e1) {
			  			}
						App.Logger.e(TAG, "start", e);
					}
    			}
    		}
    	}.start();
    }
    
    private void liveFinish() {
        // Runs LiveBiz.finish in a background task, ignoring the result.
        new BizDataAsyncTask<Void>(true) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				LiveBiz.finish(LiveVideoRecordActivity.this.info.getId());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				
			}

			@Override
			protected void onPreExecute() {
				
			}
		}.execute();
    }
    	
    private void livePause() {
        // Reports a pause to the server in a background task; both the back confirmation and
        // connection failures call it.
        new BizDataAsyncTask<Void>(true) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				LiveBiz.pause(LiveVideoRecordActivity.this.info.getId());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				
			}
		}.execute();
    }
    
    // 心跳检测
    private void heartbeat() {
        // Each call starts a new background task; the result is ignored, and the handler
        // reschedules regardless.
        new BizDataAsyncTask<Void>(true) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				LiveBiz.heartbeat(LiveVideoRecordActivity.this.info.getId());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
			}
		}.execute();
    }
}
