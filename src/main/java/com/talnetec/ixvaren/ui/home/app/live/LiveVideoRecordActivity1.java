/*
 * Runs the broadcaster side of a live room: it captures camera and microphone into an RTMP push
 * stream and shows a 16:9 preview above tabbed room content, with a danmaku overlay and a message
 * input. Startup checks network, camera and mic, builds the stream manager, and waits for the user
 * to press the begin button, which calls start(). Stream status callbacks arrive from the
 * manager's listener and are re-posted to a main-thread Handler. That Handler drives the prompt
 * view, the elapsed-time header and, on Ready, the server start call and heartbeat threads.
 * EventBus events and the publish helper carry chat, voice, image and video messages in and out.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.view.voice.RecordVoiceView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;
import cn.ixvaren.livestream.LiveStreamEnv;
import cn.ixvaren.livestream.LiveStreamListener;
import cn.ixvaren.livestream.LiveStreamManagerCust;
import cn.ixvaren.livestream.remote.RtmpConfig;
import cn.ixvaren.livestream.remote.RtmpStatus;
import cn.ixvaren.livestream.util.CameraHelper;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.LiveBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.jobs.event.LiveInteractionMsgArrivedEvent;
import com.talnetec.ixvaren.jobs.event.OnPublishLiveInteractionMessageNgEvent;
import com.talnetec.ixvaren.jobs.event.OnPublishLiveInteractionMessageOkEvent;
import com.talnetec.ixvaren.jobs.event.WillReplayLiveMessageEvent;
import com.talnetec.ixvaren.model.LiveInteractionMessage;
import com.talnetec.ixvaren.model.LiveRoom;
import com.talnetec.ixvaren.model.LiveStream;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.live.fragment.TabCoursewareFragment;
import com.talnetec.ixvaren.ui.home.app.live.fragment.TabInteractiveClassroomFragment;
import com.talnetec.ixvaren.ui.home.app.live.fragment.TabStudentFragment;
import com.talnetec.ixvaren.ui.home.app.live.fragment.TabTeacherSayFragment;
import com.talnetec.ixvaren.ui.home.app.live.fragment.TabVideoFragment;
import com.talnetec.ixvaren.ui.home.app.live.util.LiveMqttHelper;
import com.talnetec.ixvaren.ui.home.app.live.util.LiveRommPublishInteractionMessageHelper;
import com.talnetec.ixvaren.util.DanmakuUtil;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.video.VideoInFolder;
import com.talnetec.ixvaren.widget.LiveRoomWatchInputView;
import com.talnetec.ixvaren.widget.video.LiveRoomPromptView;
import com.talnetec.ixvaren.widget.video.LiveVideoControllerView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also receives emoji clicks and backspaces from the emoji picker fragments, which edit the input
 * view's text field directly.
 */
public class LiveVideoRecordActivity1 extends BaseActivity implements EmojiconGridFragment.OnEmojiconClickedListener
        , EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    private static final String TAG = "视频直播";
    /**
     * Milliseconds start() waits for a Ready status before the Handler shows a timeout error;
     * 40000 is 40 seconds.
     */
    private static final int CONNECT_TIME_OUT_TIME = 40000;
    /**
     * Handler message code. It is tested before any RtmpStatus code, so a status with the same
     * code would be taken as a timeout.
     */
    private static final int WHAT_CONNECT_TIME_OUT = 1230;

    /**
     * Pause in milliseconds before each heartbeat call, so the first heartbeat is sent 30 seconds
     * after Ready.
     */
    public static final int HEARTBEAT_DELAY = 30000;

    private TextView tvHeaderCenter;
    private LiveRoom liveRoom;
    private SurfaceView surfaceView;
    private LiveStream liveStream;
    private RelativeLayout.LayoutParams collapseLp;
    private RelativeLayout.LayoutParams surfaceViewCollapseLp;
    private RelativeLayout.LayoutParams expandLp;
    private RelativeLayout rlSurfaceViewContainer;
    private LiveVideoControllerView liveVideoControllerView;
    private LiveRoomWatchInputView inputView;

    private LinearLayout llTabsContainer;
    private LinearLayout llIndicatorContainer;
    private ViewPager viewPager;

    private LiveVideoTabsAdapter tabsAdapter;
    // 直播管理者
    private LiveStreamManagerCust liveStreamManager;

    /**
     * Self-rescheduling Handler message that adds one second to the header clock. It is tested
     * before the RtmpStatus branches, like the timeout code.
     */
    private final int WHAT_UPDATE_RECORD_TIME = 98120;

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    private LiveStreamEnv env;
    /**
     * Shared with the tabs adapter through setFragmentCache, so both see the same tab fragment
     * instances.
     */
    private Map<Integer, Fragment> fragmentCache = new HashMap<Integer, Fragment>();

    /**
     * Guards initLiveStreamManager so the manager is built at most once. It also tells onPause and
     * onDestroy whether liveStreamManager exists at all.
     */
    private boolean isLiveStreamManagerInited;
    /**
     * Set true only when the Ready status is handled, and never cleared in this class. It gates
     * danmaku display, the resume path and the back-press confirmation.
     */
    private boolean isLiving;
    /**
     * Set once checkDeviceStatus gets past the camera check, even if the mic check then fails.
     */
    private boolean isCameraOk;
    /**
     * Built as a field initializer, so it is bound to the main looper; every listener callback is
     * posted here so that view updates run on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Negative sentinel. Only branches that assign a real string resource make the error
            // prompt appear at the end.
            int promptMsgId = -111;
            String logMsg = "Connection closed";
            // A timeout message can still arrive after a late Ready if it was posted before
            // removeMessages ran; before Ready it replaces the buffering prompt with an error.
            if (msg.what == WHAT_CONNECT_TIME_OUT) {
                promptView.showForError(R.string.connect_server_out_time);
            } else if (msg.what == WHAT_UPDATE_RECORD_TIME) {
                // While reconnecting, the tick returns without rescheduling itself, so the clock
                // freezes until the next Ready posts a fresh tick.
                if (isConnecting) {
                    return;
                }
                // recordedTime counts whole seconds. For example, after 90 ticks genTimeString
                // receives 90.
                tvHeaderCenter.setText(StringUtil.genTimeString(++recordedTime));
                handler.sendEmptyMessageDelayed(WHAT_UPDATE_RECORD_TIME, 1000);
                return;
            } else if (msg.what == RtmpStatus.Connecting.code) {
                logMsg = "Connecting for " + msg.arg1 + " times";
                isConnecting = true;
                promptView.showForBuffering();
            } else if (msg.what == RtmpStatus.Connecting_Waiting.code) {
                logMsg = "Connecting - Waiting for reconnect";
                isConnecting = true;
            } else if (msg.what == RtmpStatus.Publishing.code) {
                logMsg = "Connecting - Publishing for " + msg.arg1 + " times";
                isConnecting = true;
            } else if (msg.what == RtmpStatus.Publishing_Waiting.code) {
                logMsg = "Connecting - Waiting for republish";
                isConnecting = true;
            } else if (msg.what == RtmpStatus.Ready.code) {
                logMsg = "Ready";
                liveStart();
                heartbeat();

                App.Logger.t(LiveVideoRecordActivity1.this, R.string.live_started);

                isConnecting = false;
                isLiving = true;
                promptView.hide();
                inputView.setOnlyCanInputText(true);
                mDanmakuView.start();
                liveVideoControllerView.setNeedControlCameraAndDanmaku(true);
                handler.sendEmptyMessage(WHAT_UPDATE_RECORD_TIME);
                // Cancels the pending 40-second timeout armed in start() so it cannot show an
                // error after a successful connect.
                handler.removeMessages(WHAT_CONNECT_TIME_OUT);
            } else if (msg.what == RtmpStatus.Disconnected_Failed.code) {
                logMsg = "Connection failed";
                promptMsgId = R.string.can_not_connect_server;
            } else if (msg.what == RtmpStatus.Disconnected_Timeout.code) {
                logMsg = "Connect timeout";
                promptMsgId = R.string.connect_server_out_time;
            } else if (msg.what == RtmpStatus.Disconnected_Interrupted.code) {
                logMsg = "Connection interrupted";
                promptMsgId = R.string.netwrok_interrupted;
            } else if (msg.what == RtmpStatus.Disconnected_Closed.code) {
                logMsg = "Connection closed";
            }

            // Every branch except the record-time tick reaches this log line.
            App.Logger.e(TAG, logMsg);

            if (promptMsgId > 0) {
                promptView.showForError(promptMsgId);
            }
        }
    };

    private RtmpConfig config;
    private RecordVoiceView recordAudioView;
    /**
     * Written on the main thread and read by the start-call and heartbeat threads, hence volatile.
     * Clearing it ends both loops at their next check.
     */
    private volatile boolean needHeartbeat = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_video_record_1);
        // The starting intent must carry a LiveRoom under "live_room"; everything below reads it,
        // and its camera stream supplies the RTMP URL.
        liveRoom = (LiveRoom) getIntent().getSerializableExtra("live_room");
        liveStream = liveRoom.getCameraStream();
        findViewById(R.id.tv_back).setOnClickListener(this);
        initDanmaku();
        // Must run before initLiveAbout, which applies collapseLp to the preview container.
        initLayoutParams();
        initTabs();
        initLiveAbout();
        // Runs after initLiveAbout because the helper is handed inputView, which is only found
        // there.
        initPublishHelper();

        helper = new LiveMqttHelper(this, liveRoom.getId());
        helper.connect();

        // If any device check fails, the manager is not built and the OK button of the shown
        // prompt finishes the activity.
        if (checkDeviceStatus()) {
            initLiveStreamManager();
        }
    }

    private void initLiveAbout() {
        tvHeaderCenter = (TextView) findViewById(R.id.tv_header_center);
        surfaceView = (SurfaceView) findViewById(R.id.surface);
        rlSurfaceViewContainer = (RelativeLayout) findViewById(R.id.rl_surface_container);
        // The preview starts collapsed at 16:9 height above the tabs until start() expands it.
        rlSurfaceViewContainer.setLayoutParams(collapseLp);

        liveVideoControllerView = (LiveVideoControllerView) findViewById(R.id.live_controller);
        liveVideoControllerView.setCallback(liveVideoControllerCallback);

        promptView = (LiveRoomPromptView) findViewById(R.id.prompt_view);
        promptView.setBeginBtnText(R.string.begin_live);
        promptView.showForBegin();
        promptView.setCallBack(promptViewCallback);
        // Tapping the prompt toggles the on-video controls, the same toggle the danmaku view uses.
        promptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (liveVideoControllerView.getVisibility() == View.GONE) {
                    liveVideoControllerView.show();
                } else {
                    liveVideoControllerView.hide();
                }
            }
        });
        inputView = (LiveRoomWatchInputView) findViewById(R.id.input_view);
        inputView.setCallback(inputCallback);
        recordAudioView = (RecordVoiceView) findViewById(R.id.record_audio_view);
        // The record view is tied to the input's record button, and finished recordings come back
        // through recordAudioCallback.
        recordAudioView.setup(inputView.getBtnRecord());
        recordAudioView.setCallback(recordAudioCallback);
    }

    private RecordVoiceView.RecordVoiceViewCallback recordAudioCallback = new RecordVoiceView
            .RecordVoiceViewCallback() {
        @Override
        public void onRecordFinshed(int recordTime, File recordFile) {
            ZYAudio audio = new ZYAudio();
            audio.setFileName(recordFile.getName());
            audio.setDuration(recordTime);
            audio.setAudioUrl(LoadImageUtil.PREFIX_FILE + recordFile.getAbsolutePath());
            publishHelper.setAudioFile(audio);
            publishHelper.publish(null);
        }

        @Override
        public void onPreRecord() {
            inputView.getBtnRecord().setText(R.string.up_finish_record);
            inputView.getBtnRecord().setBackgroundResource(R.drawable.btn_chat_send_pre);
            // Resets the shared audio player before recording begins; onPostRecord then restores
            // the button's idle label and background.
            ZYAudioPlayer.getInstance().resetPlayer();
        }

        @Override
        public void onPostRecord() {
            inputView.getBtnRecord().setBackgroundResource(R.drawable.btn_chat_send_nor);
            inputView.getBtnRecord().setText(R.string.down_start_record);
        }
    };

    private void initPublishHelper() {
        publishHelper = new LiveRommPublishInteractionMessageHelper(this);
        // The helper shares the loading view and input view, and needs the room id so messages go
        // to this room.
        publishHelper.setSimpleLoadingView(getSimpleLoadingView());
        publishHelper.setInputView(inputView);
        publishHelper.setLiveRoomId(liveRoom.getId());
    }

    private BaseDanmakuParser mParser;
    private IDanmakuView mDanmakuView;
    private DanmakuContext mContext;

    private void initDanmaku() {
        mDanmakuView = (IDanmakuView) findViewById(R.id.sv_danmaku);

        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
        // Right-to-left scrolling comments use at most five rows.
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 5); // 滚动弹幕最大显示5行
        // 设置是否禁止重叠
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
        // Overlap prevention is set for both scrolling and fixed-top comments.
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, false);
        overlappingEnablePair.put(BaseDanmaku.TYPE_FIX_TOP, false);

        mContext = DanmakuContext.create();
        // Stroke style with width 3, no merging of identical comments, and scroll speed and text
        // size both scaled by 1.2.
        mContext.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, 3).setDuplicateMergingEnabled
                (false).setScrollSpeedFactor(1.2f).setScaleTextSize(1.2f)
                .setMaximumLines(maxLinesPair)
                .preventOverlapping(overlappingEnablePair);

        mParser = DanmakuUtil.createParser();
        mDanmakuView.enableDanmakuDrawingCache(true);

        ((View) mDanmakuView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (liveVideoControllerView.getVisibility() == View.GONE) {
                    liveVideoControllerView.show();
                } else {
                    liveVideoControllerView.hide();
                }
            }
        });

        // Prepared here, but mDanmakuView.start() is only called when the stream reaches Ready.
        mDanmakuView.prepare(mParser, mContext);
    }

    private LiveRoomWatchInputView.LiveRoomWatchInputViewCallback inputCallback = new
            LiveRoomWatchInputView.LiveRoomWatchInputViewCallback() {
        @Override
        public void onClickSendBtn(String content) {
            // Text from the send button goes straight to the helper, which also receives the
            // confirmation events handled below.
            publishHelper.publish(content);
        }

        @Override
        public void onClickAddBtn() {
        }
    };

    /**
     * Only records the controller's last danmaku toggle; visibility itself is applied on the next
     * line of the callback.
     */
    private boolean canDisplayDanmaku;

    private LiveVideoControllerView.LiveVideoControllerCallback liveVideoControllerCallback =
            new LiveVideoControllerView
                    .LiveVideoControllerCallback() {

                @Override
                public void onClickReverseCameraController() {
                    // Switches to whatever CameraHelper reports as the default camera id, not
                    // simply the other camera.
                    liveStreamManager.getVideoController().switchCamera(CameraHelper
                            .getDefaultCameraID());
                }

                @Override
                public void onClickExpandOrCollapseController(boolean shouldExpand) {
                    if (shouldExpand) {
                        expand();
                    } else {
                        collapse();
                    }
                }

                @Override
                public void onClickDanmakuController(boolean shouldDisplayDanmaku) {
                    canDisplayDanmaku = shouldDisplayDanmaku;
                    // INVISIBLE rather than GONE keeps the overlay's place in the layout while it
                    // is hidden.
                    mDanmakuView.setVisibility(canDisplayDanmaku ? View.VISIBLE : View.INVISIBLE);
                }
            };

    private void initTabs() {
        llTabsContainer = (LinearLayout) findViewById(R.id.ll_tabs_container);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The top margin equals the collapsed preview height, so the tabs start right under the
        // video. For example, a 1080-pixel-wide screen gives 9 * 1080 / 16 = 607.
        lp.setMargins(0, 9 * App.getScreenWidth() / 16, 0, 0);
        llTabsContainer.setLayoutParams(lp);
        llIndicatorContainer = (LinearLayout) findViewById(R.id.ll_indicator_container);
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabsAdapter = new LiveVideoTabsAdapter(this, llIndicatorContainer);
        tabsAdapter.setFragmentCache(fragmentCache);
        tabsAdapter.setViewPager(viewPager);
        Bundle bundle = new Bundle();
        bundle.putSerializable("live_room", liveRoom);
        // Course rooms get five tabs. Other rooms get three that reuse the first three fragment
        // classes under different titles, and all tabs share one bundle holding the room.
        if (liveRoom.isCourse()) { // 课程
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string
                    .interactive_classroom), TabInteractiveClassroomFragment.class, bundle));
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string
                    .teacher_say), TabTeacherSayFragment.class, bundle));
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string.video), TabVideoFragment.class, bundle));
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string
                    .courseware), TabCoursewareFragment.class, bundle));
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string.student),
                    TabStudentFragment.class, bundle));
        } else {
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string
                    .chat_room), TabInteractiveClassroomFragment.class, bundle));
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string
                    .emcee), TabTeacherSayFragment.class, bundle));
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string.video),
                    TabVideoFragment.class, bundle));
        }
        viewPager.setAdapter(tabsAdapter);
        // The adapter is also the page listener, so swipes keep its indicator row in step with the
        // pager.
        viewPager.setOnPageChangeListener(tabsAdapter);
    }

    private void initLiveStreamManager() {
        // start() can run again after onCreate, so this flag stops a second manager and config
        // from replacing the first.
        if (isLiveStreamManagerInited) {
            return;
        }
        liveStreamManager = new LiveStreamManagerCust();
        liveStreamManager.setLiveStreamListener(new LiveStreamListener() {

            @Override
            public void onLiveStreamConnecting(RtmpStatus status, int retryCount) {
                // Status and retry count go into what and arg1, the two fields the Handler reads.
                handler.sendMessage(Message.obtain(handler, status.code, retryCount, 0));
            }

            @Override
            public void onLiveStreamStart() {
                handler.sendEmptyMessage(RtmpStatus.Ready.code);
            }

            @Override
            public void onLiveStreamStop(RtmpStatus reason) {
                // The stop reason's code selects which disconnect branch the Handler runs.
                handler.sendEmptyMessage(reason.code);
            }
        });

        // Uses the front camera when the environment reports one, otherwise the back camera. env
        // must already be set by checkDeviceStatus.
        int cameraId = 0;
        if (env.isFrontCameraAvailable()) {
            cameraId = env.getFrontCameraId();
        } else {
            cameraId = env.getBackCameraId();
        }
        liveStreamManager.init(surfaceView, cameraId, getWindowManager().getDefaultDisplay()
                .getRotation());

        App.Logger.e(TAG, liveStream.getBaseUrl() + "/" + liveStream.getPublishName());

        config = new RtmpConfig();
        config.setRtmpUrl(liveStream.getBaseUrl());
        config.setPublishName(liveStream.getPublishName());
        config.setStreamMode(RtmpConfig.StreamMode.Append);
        // Append mode, up to three connection attempts three seconds apart, with automatic
        // reconnect. Each attempt reaches the Handler as a Connecting status.
        config.setMaxConnectTimes(3);
        config.setReconnectDelay(3000L);
        config.setAutoReconnect(true);
        config.setUseVirtualConnection(false);

        liveStreamManager.setConfig(config);

        isLiveStreamManagerInited = true;
    }

    private LiveRoomPromptView promptView;

    private boolean checkDeviceStatus() {
        // Checks run in order: network, camera, mic. The first failure shows a prompt whose OK
        // button finishes the activity and returns false.
        env = LiveStreamEnv.checkEnvironment(this);

        if (!env.isNetworkAvailable()) {
            new PromptOk(this) {

                @Override
                protected void onOk() {
                    finish();
                }
            }.show(R.string.prompt, R.string.network_not_available);

            return false;
        }

        if (!env.isCameraAvailable()) {
            new PromptOk(this) {

                @Override
                protected void onOk() {
                    finish();
                }
            }.show(R.string.prompt, R.string.camera_not_available);

            return false;
        }

        // Set before the mic check, so a missing mic still leaves isCameraOk true.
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
        // Before the first broadcast, capture is started by start(), so resuming here only
        // restarts capture of a running live session.
        if (!isCameraOk) { // 摄像头尚且还不可用
            return;
        }

        if (!isLiving) { // 暂未开始直播
            return;
        }

        int rotate = getWindowManager().getDefaultDisplay().getRotation();
        liveStreamManager.getVideoController().rotateCamera(rotate);
        // Display rotation is re-applied because the orientation may have changed while paused.
        liveStreamManager.getCapturerController().startCapture();
        liveStreamManager.resume();
    }

    @Override
    protected void onPause() {
        // Capture stops whenever the manager exists, live or not, mirroring the gated restart in
        // onResume.
        if (isLiveStreamManagerInited) {
            liveStreamManager.getCapturerController().stopCapture();
            liveStreamManager.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the server loops. A heartbeat thread in its 30-second sleep still makes one last
        // call before it sees the flag.
        needHeartbeat = false;
        // Dropping pending ticks and the timeout stops them from touching views after destroy.
        handler.removeMessages(WHAT_UPDATE_RECORD_TIME);
        handler.removeMessages(WHAT_CONNECT_TIME_OUT);
        if (isLiveStreamManagerInited) {
            liveStreamManager.shutdown();
        }
        super.onDestroy();
    }

    private void doBack() {
        // A live broadcaster must confirm. OK stops heartbeats, reports a pause to the server and
        // leaves, while Cancel keeps broadcasting.
        if (isLiving) {
            new PromptOkCancel(this) {

                @Override
                protected void onOk() {
                    needHeartbeat = false;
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
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_back) {
            doBack();
        }
    }

    private LiveRoomPromptView.LiveRoomPromptViewCallBack promptViewCallback = new
            LiveRoomPromptView.LiveRoomPromptViewCallBack() {
                @Override
                public void onClickBack() {
                    // The prompt's back button finishes at once, with no confirmation and no pause
                    // call.
                    LiveVideoRecordActivity1.this.finish();
                }

                @Override
                public void onClickBegin() {
                    start();
                }

                @Override
                public void onClickRetry() {
                }
            };

    /**
     * Seconds shown in the header, counted by the record-time tick. It is never reset, so after a
     * reconnect counting resumes from the same total.
     */
    private int recordedTime;
    /**
     * True from the first Connecting-type status until Ready; while true, the record-time tick
     * stops itself.
     */
    private boolean isConnecting;
    private LiveRommPublishInteractionMessageHelper publishHelper;
    private LiveMqttHelper helper;

    /**
     * Re-runs the device checks, since this happens when the user presses begin rather than in
     * onCreate.
     */
    private void start() {
        if (checkDeviceStatus()) {
            promptView.showForBuffering();
            expand();
            // Tells the controller the preview is already expanded, so its expand/collapse toggle
            // starts from the right state.
            liveVideoControllerView.setWillExpand(true);
            int rotate = getWindowManager().getDefaultDisplay().getRotation();
            liveStreamManager.getVideoController().rotateCamera(rotate);
            liveStreamManager.getCapturerController().startCapture();
            // Only the first press starts the push and arms the 40-second timeout. Once live, a
            // later call only restarts camera capture.
            if (!isLiving) {
                liveStreamManager.start();
                handler.sendEmptyMessageDelayed(WHAT_CONNECT_TIME_OUT, CONNECT_TIME_OUT_TIME);
            }
        }
    }

    /**
     * Retries LiveBiz.start every 2 seconds on any business or service failure until one call
     * succeeds or the room is left; runs off the main thread because the call blocks.
     */
    private void liveStart() {
        new Thread() {
            @Override
            public void run() {
                // The flag is checked only between attempts, so after it is cleared the thread may
                // still finish one two-second sleep before exiting.
                while (needHeartbeat) {
                    try {
                        LiveBiz.start(liveRoom.getId());
                        break;
                    } catch (BizFailure bizFailure) {
                        try {
                            Thread.sleep(2 * 1000);
                        } catch (InterruptedException e) {

                        }
                        App.Logger.e(TAG, "start", bizFailure);
                    } catch (ZYException e) {
                        try {
                            Thread.sleep(2 * 1000);
                        } catch (InterruptedException ee) {

                        }

                        App.Logger.e(TAG, "start", e);
                    }
                }
            }
        }.start();
    }

    private void livePause() {
        // The async task runs the blocking pause call off the main thread. Success needs no UI
        // change, so onExecuteSucceeded is empty.
        new BizDataAsyncTask<Void>(true) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                LiveBiz.pause(liveRoom.getId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void v) {

            }
        }.execute();
    }

    private void heartbeat() {
        new Thread() {
            @Override
            public void run() {
                // Sleep first, then call. A server or service failure is only logged and the loop
                // keeps its 30-second rhythm.
                while (needHeartbeat) {
                    try {
                        Thread.sleep(HEARTBEAT_DELAY);
                        LiveBiz.heartbeat(liveRoom.getId());
                    } catch (BizFailure bizFailure) {
                        App.Logger.e(TAG, "heartbeat", bizFailure);
                    } catch (ZYException e) {
                        App.Logger.e(TAG, "heartbeat", e);
                    } catch (Exception e) {
                        App.Logger.e(TAG, "heartbeat", e);
                    }
                }
            }
        }.start();
    }

    private void initLayoutParams() {
        // Height for a 16:9 box at full screen width, e.g. 1080 wide gives 607 tall.
        int surfaceViewHeight = 9 * App.getScreenWidth() / 16;
        collapseLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                surfaceViewHeight);
        collapseLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        expandLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The collapsed preview keeps the screen's aspect ratio inside that box, centred. For
        // example, at 1080x1920 with height 607, the width is 607 * 1080 / 1920 = 341.
        surfaceViewCollapseLp = new RelativeLayout.LayoutParams(surfaceViewHeight * App
                .getScreenWidth() / App.getScreenHeight(), surfaceViewHeight);
        surfaceViewCollapseLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    }

    private void expand() {
        // Full-screen preview hides the tabs and input, so comments can only be seen on the
        // danmaku overlay.
        rlSurfaceViewContainer.setLayoutParams(expandLp);
        surfaceView.setLayoutParams(expandLp);

        llTabsContainer.setVisibility(View.GONE);
        inputView.setVisibility(View.GONE);
    }

    private void collapse() {
        rlSurfaceViewContainer.setLayoutParams(collapseLp);
        // The container goes back to the 16:9 box, while the surface gets the narrower centred
        // params so the camera image is not stretched.
        surfaceView.setLayoutParams(surfaceViewCollapseLp);

        llTabsContainer.setVisibility(View.VISIBLE);
        inputView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both video request codes are handled the same way: the chosen VideoInFolder comes from
        // the "video_in_folder" extra and is uploaded with its thumbnail path.
        switch (requestCode) {
            case AppConfig.RequestCode.CHOOSE_VIDEO_FROM_CAMERA:
                if (resultCode == RESULT_OK) {
                    VideoInFolder video = (VideoInFolder) data.getSerializableExtra
                            ("video_in_folder");
                    publishHelper.uploadVideo(video.getThumbImagePathForDisplay(), new File(video.getPath()));
                }
                break;

            case AppConfig.RequestCode.CHOOSE_VIDEO_FROM_SYSTEM:
                if (resultCode == RESULT_OK) {
                    VideoInFolder video = (VideoInFolder) data.getSerializableExtra
                            ("video_in_folder");
                    publishHelper.uploadVideo(video.getThumbImagePathForDisplay(), new File(video
                            .getPath()));
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishOkEvent(OnPublishLiveInteractionMessageOkEvent event) {
        inputView.clearTextOnPublishOk();
        if (!isLiving) { // 没有开始直播
            return;
        }

        DanmakuUtil.addDanmaku(mContext, mDanmakuView, event.getMessage().getContent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishNgEvent(OnPublishLiveInteractionMessageNgEvent event) {
        inputView.clearTextOnPublishOk();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void willReplayLiveMessageEvent(WillReplayLiveMessageEvent event) {
        // The next publish is sent as a reply to this message, and the input is limited to text
        // while replying.
        publishHelper.setReplayMsg(event.getMsg());
        inputView.setOnlyCanInputText(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnLiveInteractionMsgArrivedEvent(LiveInteractionMsgArrivedEvent
                                                         liveInteractionMsgArrivedEvent) {
        LiveInteractionMessage message = liveInteractionMsgArrivedEvent.getMsg();
        // Messages that arrive before Ready are dropped from the overlay, since the danmaku view
        // has not started yet.
        if (!isLiving) { // 没有开始直播
            return;
        }
        DanmakuUtil.addDanmaku(mContext, mDanmakuView, message.getContent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent
                                                         onSelectImageMultipleEvent) {
        // Image selections are shared on the bus, so only the one requested by this input view is
        // taken. Its images replace the helper's temporary list and are sent with null text.
        if (inputView.getRequesterId() != onSelectImageMultipleEvent.getRequesterId()) {
            return;
        }
        publishHelper.getAddedTempImagelist().clear();
        publishHelper.getAddedTempImagelist().addAll(onSelectImageMultipleEvent.getImageList());
        publishHelper.publish(null);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Both emoji callbacks edit the input's text field in place through the emoji library's
        // static helpers.
        EmojiconsFragment.backspace(inputView.getEdtContent());
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(inputView.getEdtContent(), emojicon);
    }

}
