/*
 * Plays a live room's stream in an IjkVideoView, with a danmaku overlay on the video, tabbed
 * fragments below it, and an input bar that sends text, voice, image and video messages. onCreate
 * reads the LiveRoom from the intent, builds the tabs, layout params, danmaku, views, player
 * listeners and publish helper, connects a LiveMqttHelper, and then fetches the stream list.
 * Playback starts only when some stream's status reaches LIVE_STATUS_LIVING. A Handler posts a 30
 * s connect timeout and a 40 s buffering timeout, which player info callbacks cancel; if either
 * fires, an error shows in the prompt view. The hasBeganWatchLive flag, set on the first rendered
 * frame, gates resume, pause, controller toggling and danmaku. Publish results, reply requests,
 * arriving messages and image picks come in as EventBus events on the main thread.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.view.voice.RecordVoiceView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.StreamBiz;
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

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.videoview.AndroidMediaController;
import tv.danmaku.ijk.media.player.videoview.IjkVideoView;
import tv.danmaku.ijk.media.player.widget.MediaController;

/**
 * Implements the emoji panel listeners so that picked emoji and backspace act on the input view's
 * EditText.
 */
public class LiveVideoPlayActivity2 extends BaseActivity
        implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    /**
     * Used as the log tag for every App.Logger call in this activity.
     */
    private static final String TAG = "收看直播";
    /**
     * The two message codes differ so that removeMessages can cancel one timeout without touching
     * the other.
     */
    private static final int WHAT_CONNECT_TIME_OUT = 1230;
    private static final int WHAT_BUFFERING_TIME_OUT = 1231;
    /**
     * Handles the delayed timeout messages. It only shows an error prompt and does not stop
     * playback. It binds to the looper of the thread that constructs the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CONNECT_TIME_OUT:
                    promptError(R.string.connect_server_out_time);
                    break;
                case WHAT_BUFFERING_TIME_OUT:
                    promptError(R.string.live_may_pause_prompt);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set to true on the first MEDIA_INFO_VIDEO_RENDERING_START and never cleared in this class.
     * Until then, lifecycle resume and pause, controller toggling and danmaku posting are all
     * skipped.
     */
    private boolean hasBeganWatchLive;
    /**
     * Set by onError for any error code, so that a later onCompletion does not replace the error
     * prompt with the finished dialog.
     */
    private boolean occurError;
    private RelativeLayout rlHeader;
    /**
     * Shared with tabsAdapter through setFragmentCache, so the adapter stores its fragments in
     * this activity-owned map.
     */
    private Map<Integer, Fragment> fragmentCache = new HashMap<Integer, Fragment>();
    private IjkVideoView videoView;
    private ViewPager viewPager;
    private LiveRoomWatchInputView inputView;
    private TextView tvHeaderCenter;//标题栏文字
    private LinearLayout llTabsContainer;
    /**
     * The layout params are built once in initLayoutParamAndAnim and then swapped between views by
     * orientation and by the expand state of the tabs.
     */
    private RelativeLayout.LayoutParams lpVideoViewPortrait;
    private RelativeLayout.LayoutParams lpTabsPortraitCollapse;
    private RelativeLayout.LayoutParams lpTabsPortraitExpand;
    private RelativeLayout.LayoutParams lpVideoViewLandscape;
    private RelativeLayout.LayoutParams lpTabsLandscape;
    private ObjectAnimator animExpand;
    private ObjectAnimator animCollapse;
    private int tabsMarginTopPortraitCollapse;//收起时位于视频底部的margin-top
    private int tabsMarginTopPortraitExpand;//展开时的margin-top
    private int tabsMarginTopLandscape;
    private ImageView ivExpandAndCollapse;
    private LinearLayout llIndicatorContainer;
    private RecordVoiceView recordAudioView;
    private LiveRoomPromptView promptView;
    private LiveRoom liveRoom;
    private LiveVideoTabsAdapter tabsAdapter;
    private LiveMqttHelper helper;
    private AndroidMediaController controller;
    /**
     * Chosen by getStreamList as the stream with the highest live status. It stays null until a
     * fetch finds a stream above LIVE_STATUS_UNSTART.
     */
    private LiveStream curLivingStream;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_video_play2);
        // Callers must put a LiveRoom under "live_room"; every later init step reads liveRoom.
        liveRoom = (LiveRoom) getIntent().getSerializableExtra("live_room");
        if (liveRoom.getStreamList() != null) {
            liveRoom.getStreamList().size();
        }
        // The order matters. init() needs llTabsContainer from initTabs, the lp* params from
        // initLayoutParamAndAnim, and mDanmakuView from initDanmaku. setupVideoAbout needs
        // videoView from init(), and initPublishHelper needs inputView from init().
        initTabs();
        initLayoutParamAndAnim();
        initDanmaku();
        init();
        setupVideoAbout();
        initPublishHelper();
        helper = new LiveMqttHelper(this, liveRoom.getId());
        helper.connect();
        // Passing true means a room that is not yet live shows the begin page rather than an
        // error.
        getStreamList(true);
    }

    private RecordVoiceView.RecordVoiceViewCallback recordAudioCallback = new RecordVoiceView.RecordVoiceViewCallback() {
        @Override
        public void onRecordFinshed(int time, File file) {
            ZYAudio audio = new ZYAudio();
            audio.setFileName(file.getName());
            audio.setDuration(time);
            audio.setAudioUrl(LoadImageUtil.PREFIX_FILE + file.getAbsolutePath());
            publishHelper.setAudioFile(audio);
            publishHelper.publish(null);
        }

        @Override
        public void onPreRecord() {
            // While a recording is running, the record button shows the release-to-finish text and
            // the pressed background; onPostRecord restores the idle text and background.
            inputView.getBtnRecord().setText(R.string.up_finish_record);
            inputView.getBtnRecord().setBackgroundResource(R.drawable.btn_chat_send_pre);
            //播放中的语音设置停止
            ZYAudioPlayer.getInstance().resetPlayer();
        }

        @Override
        public void onPostRecord() {
            inputView.getBtnRecord().setBackgroundResource(R.drawable.btn_chat_send_nor);
            inputView.getBtnRecord().setText(R.string.down_start_record);
        }
    };

    private LiveRoomWatchInputView.LiveRoomWatchInputViewCallback inputCallback = new LiveRoomWatchInputView.LiveRoomWatchInputViewCallback() {
        @Override
        public void onClickSendBtn(String content) {
            // The typed text goes straight to publishHelper, which was given this inputView in
            // initPublishHelper.
            publishHelper.publish(content);
        }

        @Override
        public void onClickAddBtn() {

        }
    };

    private void initLayoutParamAndAnim() {
        // Gives a 16:9 video height. For example, a 1080 px wide screen yields 1080*9/16 = 607 by
        // integer division. The same value is both the portrait video height and the collapsed
        // tabs' top margin, so the tabs start right under the video.
        tabsMarginTopPortraitCollapse = App.getScreenWidth() * 9 / 16;
        // When expanded, the tabs start only the controller's height from the top and cover the
        // rest of the video area.
        tabsMarginTopPortraitExpand = getResources().getDimensionPixelSize(R.dimen.controller_height);
        tabsMarginTopLandscape = App.getScreenWidth();

        // -1 is MATCH_PARENT. In portrait the video spans the full width at the 16:9 height; in
        // landscape it fills the parent.
        lpVideoViewPortrait = new RelativeLayout.LayoutParams(-1, tabsMarginTopPortraitCollapse);
        lpVideoViewLandscape = new RelativeLayout.LayoutParams(-1, -1);

        lpTabsPortraitCollapse = new RelativeLayout.LayoutParams(-1, -1);
        lpTabsPortraitCollapse.setMargins(0, tabsMarginTopPortraitCollapse, 0, 0);
        lpTabsPortraitExpand = new RelativeLayout.LayoutParams(-1, -1);
        lpTabsPortraitExpand.setMargins(0, tabsMarginTopPortraitExpand, 0, 0);
        lpTabsLandscape = new RelativeLayout.LayoutParams(-1, -1);
        lpTabsLandscape.setMargins(0, tabsMarginTopLandscape, 0, 0);
    }

    private IDanmakuView mDanmakuView;
    private DanmakuContext mContext;
    private BaseDanmakuParser mParser;

    private void initDanmaku() {
        mDanmakuView = (IDanmakuView) findViewById(R.id.sv_danmaku);
        // Type 1 is limited to 5 lines, and overlap is disabled for types 1 and 5.
        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
        maxLinesPair.put(1, 5);
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
        overlappingEnablePair.put(1, false);
        overlappingEnablePair.put(5, false);
        mContext = DanmakuContext.create();
        // Duplicate merging is off, so identical messages each appear as separate danmaku. Scroll
        // speed and text size are both scaled by 1.2.
        mContext.setDanmakuStyle(2, 3.0f).setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(1.2f).setScaleTextSize(1.2f)
                .setMaximumLines(maxLinesPair)
                .preventOverlapping(overlappingEnablePair);
        mParser = DanmakuUtil.createParser();
        mDanmakuView.enableDanmakuDrawingCache(true);
        ((View) mDanmakuView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasBeganWatchLive) {
                    if (controller.isShowing())
                        controller.hide();
                    else
                        controller.show(3000);
                }
            }
        });
        // Only prepares the danmaku view; start() is called when the first video frame renders.
        mDanmakuView.prepare(mParser, mContext);
    }

    private void init() {

        // Back and the expand arrow both route to onClick below.
        findViewById(R.id.tv_back).setOnClickListener(this);

        rlHeader = (RelativeLayout) findViewById(R.id.rl_header);
        tvHeaderCenter = (TextView) findViewById(R.id.tv_header_center);
        tvHeaderCenter.setText(liveRoom.getName());

        promptView = (LiveRoomPromptView) findViewById(R.id.prompt_view);
        promptView.setBeginBtnText(R.string.watch_live);
        promptView.showForBegin();//默认显示未开始页面，后续网络请求列表完毕后会进行更新
        promptView.setCallBack(promptViewCallback);

        videoView = (IjkVideoView) findViewById(R.id.videoview);
        videoView.requestFocus();

        // Sets the initial layout from the current orientation; onConfigurationChanged handles
        // later changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoView.setLayoutParams(lpVideoViewPortrait);
            promptView.setLayoutParams(lpVideoViewPortrait);
            ((View) mDanmakuView).setLayoutParams(lpVideoViewPortrait);
            llTabsContainer.setLayoutParams(lpTabsPortraitCollapse);
        } else {
            videoView.setLayoutParams(lpVideoViewLandscape);
            promptView.setLayoutParams(lpVideoViewLandscape);
            ((View) mDanmakuView).setLayoutParams(lpVideoViewLandscape);
            llTabsContainer.setLayoutParams(lpTabsPortraitExpand);
        }

        inputView = (LiveRoomWatchInputView) findViewById(R.id.input_view);
        inputView.setCallback(inputCallback);
        recordAudioView = (RecordVoiceView) findViewById(R.id.record_audio_view);
        // The record view is bound to the input view's record button and reports through
        // recordAudioCallback.
        recordAudioView.setup(inputView.getBtnRecord());
        recordAudioView.setCallback(recordAudioCallback);

        // The controller's callback drives header visibility, the orientation requests and danmaku
        // visibility.
        controller = new AndroidMediaController(this, true, true, true);
        controller.setCallback(controllerCallback);
        videoView.setMediaController(controller);
    }

    private void initTabs() {
        ivExpandAndCollapse = (ImageView) findViewById(R.id.iv_arrow);
        ivExpandAndCollapse.setOnClickListener(this);
        llTabsContainer = (LinearLayout) findViewById(R.id.ll_tabs_container);

        llIndicatorContainer = (LinearLayout) findViewById(R.id.ll_indicator_container);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter builds its tab indicators inside llIndicatorContainer. It is also registered
        // as the page change listener below, so it can follow swipes.
        tabsAdapter = new LiveVideoTabsAdapter(this, llIndicatorContainer);
        tabsAdapter.setFragmentCache(fragmentCache);
        tabsAdapter.setViewPager(viewPager);
        // All tabs share this one bundle, which carries the room under "live_room". It relies on
        // liveRoom having been set in onCreate.
        Bundle bundle = new Bundle();
        bundle.putSerializable("live_room", liveRoom);
        if (this.liveRoom.isCourse()) {//课程直播，显示五项
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string.interactive_classroom), TabInteractiveClassroomFragment.class, bundle));
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string.teacher_say), TabTeacherSayFragment.class, bundle));
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string.video), TabVideoFragment.class, bundle));
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string.courseware), TabCoursewareFragment.class, bundle));
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string.student), TabStudentFragment.class, bundle));
        } else {//非课程直播，显示三项
            // Non-course rooms reuse the first three fragment classes, under chat room and emcee
            // titles.
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string.chat_room), TabInteractiveClassroomFragment.class, bundle));
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string.emcee), TabTeacherSayFragment.class, bundle));
            tabsAdapter.addIndicator(new LiveVideoTabsAdapter.TabInfo(getString(R.string.video), TabVideoFragment.class, bundle));
        }
        viewPager.setAdapter(tabsAdapter);
        viewPager.setOnPageChangeListener(tabsAdapter);
    }

    private void initPublishHelper() {
        // Must run after init(), because the helper takes inputView. It shares this activity's
        // loading view.
        publishHelper = new LiveRommPublishInteractionMessageHelper(this);
        publishHelper.setSimpleLoadingView(getSimpleLoadingView());
        publishHelper.setInputView(inputView);
        publishHelper.setLiveRoomId(liveRoom.getId());
    }

    private void setupVideoAbout() {
        // Loads the native player libraries with the default loader before any IjkVideoView
        // playback begins.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                App.Logger.e(TAG, "onPrepared");
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                App.Logger.e(TAG, "onCompletion");
                // After an error, completion is ignored so the error prompt stays. Otherwise a
                // dialog reports that the live has finished, and OK closes the activity.
                if (occurError)
                    return;
                new PromptOk(LiveVideoPlayActivity2.this) {
                    @Override
                    protected void onOk() {
                        finish();
                    }
                }.show(R.string.prompt, R.string.live_finished);
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                // Set before the switch, so codes that fall to default still suppress the finished
                // dialog.
                occurError = true;
                App.Logger.e(TAG, "onError what = " + what + " extra = " + extra);
                switch (what) {
                    // Player code 200 is reported as the live not having started.
                    case 200:
                        promptError(R.string.live_not_start);
                        break;
                    case IMediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        promptError(R.string.connect_server_failed);
                        break;
                    case IMediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        promptError(R.string.connect_server_out_time);
                        break;
                    case IMediaPlayer.MEDIA_ERROR_IO:
                        promptError(R.string.connect_server_failed);
                        break;
                    case IMediaPlayer.MEDIA_ERROR_MALFORMED:
                        promptError(R.string.live_play_error);
                        break;
                    case IMediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        promptError(R.string.live_play_error);
                        break;
                    case -10000:
                        //收到这个回调，可能是没网，也可能是服务器直接切断了连接
                        if (!NetworkDetector.isNetworkAvailable(LiveVideoPlayActivity2.this)) {
                            new PromptOk(LiveVideoPlayActivity2.this) {
                                @Override
                                protected void onOk() {
                                    finish();
                                }
                            }.show(R.string.prompt, R.string.netwrok_interrupted);
                        } else {
                            promptError(R.string.live_play_error);
                        }
                        break;
                    case IMediaPlayer.MEDIA_ERROR_UNKNOWN:
                        promptError(R.string.live_play_error);
                        break;
                    default:
                        break;
                }
                // Returns false in every case; the occurError flag, not this return value, is what
                // keeps onCompletion quiet.
                return false;
            }
        });
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                App.Logger.e(TAG, "onInfo what = " + what + " extra = " + extra);
                switch (what) {
                    // Each buffering start shows the buffering prompt and arms a 40 s timeout. A
                    // matching buffering end removes every pending buffering message. If no end
                    // arrives within 40 s, live_may_pause_prompt is shown.
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        promptView.showForBuffering();
                        handler.sendEmptyMessageDelayed(WHAT_BUFFERING_TIME_OUT, 40000);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        handler.removeMessages(WHAT_BUFFERING_TIME_OUT);
                        promptView.hide();
                        break;
                    // The first rendered frame marks watching as begun, starts the prepared
                    // danmaku, and cancels the 30 s connect timeout armed by start().
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        promptView.hide();
                        hasBeganWatchLive = true;
                        mDanmakuView.start();
                        handler.removeMessages(WHAT_CONNECT_TIME_OUT);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Plays the room's living stream (curLivingStream, found by getStreamList). The 30 s connect
     * timeout is cancelled only when the first frame renders; otherwise the timeout error is shown.
     */
    private void start() {
        // curLivingStream must be non-null here; getStreamList calls start() only after it has
        // picked a stream at LIVE_STATUS_LIVING or above.
        videoView.setVideoPath(curLivingStream.getUrl());
        videoView.start();
        promptView.showForLoading();
        handler.sendEmptyMessageDelayed(WHAT_CONNECT_TIME_OUT, 30000);
    }

    private void stop() {
        // Cancels both timeouts so no error prompt fires after destroy, then disconnects the MQTT
        // helper, releases the danmaku and stops playback. Any exception is logged and swallowed,
        // so onDestroy still reaches super.
        try {
            handler.removeMessages(WHAT_CONNECT_TIME_OUT);
            handler.removeMessages(WHAT_BUFFERING_TIME_OUT);
            if (helper != null) {
                helper.disconnect();
            }
            if (mDanmakuView != null) {
                // dont forget release!
                mDanmakuView.release();
                // Nulling the field makes the null check in onResume skip a released danmaku view.
                mDanmakuView = null;
            }
            videoView.stopPlayback();
        } catch (Exception e) {
            App.Logger.e(TAG, "", e);
        }
    }

    private void promptError(int errorMsgRes) {
        promptView.showForError(errorMsgRes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first frame there is nothing to resume, and playback is started by
        // getStreamList instead. The danmaku is resumed only if it is prepared and paused.
        if (hasBeganWatchLive) {
            videoView.resume();
            videoView.start();
            if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
                mDanmakuView.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        // Only the video is paused; the danmaku view is left as it is.
        if (hasBeganWatchLive) {
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_arrow:
                if (ivExpandAndCollapse.isSelected()) {//变收起
                    // Collapsing resumes the video and hides the header again with its translucent
                    // black background (alpha 0x33).
                    llTabsContainer.setLayoutParams(lpTabsPortraitCollapse);
                    ivExpandAndCollapse.setSelected(false);
                    videoView.start();
                    rlHeader.setBackgroundColor(0x33000000);
                    rlHeader.setVisibility(View.GONE);
                } else {//变展开
                    // Expanding pauses the video, because the tabs now cover it, and keeps the
                    // header visible in opaque red.
                    llTabsContainer.setLayoutParams(lpTabsPortraitExpand);
                    ivExpandAndCollapse.setSelected(true);
                    videoView.pause();
                    rlHeader.setVisibility(View.VISIBLE);
                    rlHeader.setBackgroundColor(0xffbd1200);
                }
                // Hiding the controller triggers onHidden, which hides the header only while the
                // tabs are collapsed. That is why the expanded state keeps its header.
                controller.hide();
                break;
            case R.id.tv_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        App.Logger.e(TAG, "onConfigurationChanged " + newConfig.orientation);
        // The header goes back to translucent on every rotation, whatever expand state it was in.
        rlHeader.setBackgroundColor(0x33000000);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {//横屏变竖屏
            setPortraitParam();
        } else {
            setLandscapeParam();
        }
    }

    private void setPortraitParam() {
        // Returns the video, prompt and danmaku to the 16:9 portrait size, leaves fullscreen,
        // shows the tabs and input, and puts the tabs back in the collapsed position.
        videoView.setLayoutParams(lpVideoViewPortrait);
        promptView.setLayoutParams(lpVideoViewPortrait);
        ((View) mDanmakuView).setLayoutParams(lpVideoViewPortrait);
        setFullScreenEnable(false);
        llTabsContainer.setVisibility(View.VISIBLE);
        inputView.setVisibility(View.VISIBLE);
        llTabsContainer.setLayoutParams(lpTabsPortraitCollapse);
    }

    private void setLandscapeParam() {
        // In landscape the video and prompt fill the screen, the window goes fullscreen, and the
        // tabs and input bar are removed from the layout.
        videoView.setLayoutParams(lpVideoViewLandscape);
        promptView.setLayoutParams(lpVideoViewLandscape);
        ((View) mDanmakuView).setLayoutParams(lpTabsPortraitExpand);
        setFullScreenEnable(true);
        llTabsContainer.setVisibility(View.GONE);
        inputView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Both emoji callbacks edit the input view's EditText directly.
        EmojiconsFragment.backspace(inputView.getEdtContent());
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(inputView.getEdtContent(), emojicon);
    }

    private void setFullScreenEnable(boolean enable) {
        if (enable) {
            // Fullscreen is toggled through the window attributes, while FLAG_LAYOUT_NO_LIMITS is
            // added or cleared together with it, so the two flags always change as a pair.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    private LiveRoomPromptView.LiveRoomPromptViewCallBack promptViewCallback = new LiveRoomPromptView.LiveRoomPromptViewCallBack() {
        @Override
        public void onClickRetry() {
            // Retry and begin both refetch with firstInvoke false, so a room that is still not
            // live shows an error with retry instead of the begin page again.
            getStreamList(false);
        }

        @Override
        public void onClickBegin() {
            getStreamList(false);
        }

        @Override
        public void onClickBack() {
            finish();
        }
    };

    private MediaController.MediaControllerCallback controllerCallback = new MediaController.MediaControllerCallback() {
        @Override
        public void onShowen() {
            // Whenever the controller shows, the header shows with it.
            rlHeader.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPlay() {

        }

        @Override
        public void onPause() {
            // A pause tap from the controller is honoured only after the first frame has rendered.
            if (hasBeganWatchLive)
                videoView.pause();
        }

        @Override
        public void onHidden() {
            if (!ivExpandAndCollapse.isSelected()) {
                rlHeader.setVisibility(View.GONE);
            }
        }

        @Override
        public void onExpandOrCollapse(boolean expand) {
            if (expand) {//进入全屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {//退出全屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @Override
        public void onShowOrHideDanmaku(boolean isShow) {
            // Only hides or shows the overlay. The danmaku keeps running, and later messages are
            // still added to it.
            mDanmakuView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onStartTrackingTouch() {

        }

        @Override
        public void onStopTrackingTouch(long seekToPositionMs) {

        }

        @Override
        public void onProgressChanged(long progressMs) {

        }
    };

    /**
     * Fetches the room's streams through BizDataAsyncTask with the loading view. On success, it
     * picks the stream with the highest live status and either starts playback or shows a prompt.
     */
    private void getStreamList(final boolean firstInvoke) {
        new BizDataAsyncTask<List<LiveStream>>(getSimpleLoadingView()) {
            @Override
            protected List<LiveStream> doExecute() throws ZYException, BizFailure {
                return StreamBiz.getStreamList(liveRoom.getId());
            }

            @Override
            protected void onExecuteSucceeded(List<LiveStream> result) {
                // Keeps liveRoom's stream list in step with the latest fetch.
                liveRoom.setStreamList(result);
                // Each stream whose status is strictly above the best so far replaces it, so on a
                // tie the earlier stream wins. For example, two streams both at LIVING select the
                // first. Streams at or below UNSTART are never chosen. curLivingStream is not
                // cleared here, so it keeps whatever an earlier call picked.
                int highestLiveStatus = LiveStream.LIVE_STATUS_UNSTART;
                for (LiveStream stream: result) {
                    if (highestLiveStatus  < stream.getLiveStatus()) {
                        curLivingStream = stream;
                        highestLiveStatus = stream.getLiveStatus();
                    }
                }
                // 状态值达到3才表示正在直播
                if (highestLiveStatus < LiveStream.LIVE_STATUS_LIVING) {
                    // On the first load a room that is not live shows the begin page with its
                    // watch button. Later attempts show live_not_start with a retry button.
                    if (firstInvoke) {
                        promptView.showForBegin();
                    } else {
                        promptView.showForErrorWithRetry(R.string.live_not_start);
                    }
                } else {
                    start();
                }
            }
        }.execute();
    }

    /**
     * Assigned in initPublishHelper. It is shared by the text, voice, image and video send paths
     * and by replies.
     */
    private LiveRommPublishInteractionMessageHelper publishHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Camera and system video picks are handled the same way. The VideoInFolder under
            // "video_in_folder" is uploaded with its thumbnail path and file, but only when the
            // result is RESULT_OK.
            case AppConfig.RequestCode.CHOOSE_VIDEO_FROM_CAMERA:
                if (resultCode == RESULT_OK) {
                    VideoInFolder video = (VideoInFolder) data.getSerializableExtra("video_in_folder");
                    publishHelper.uploadVideo(video.getThumbImagePathForDisplay(), new File(video.getPath()));
                }
                break;
            case AppConfig.RequestCode.CHOOSE_VIDEO_FROM_SYSTEM:
                if (resultCode == RESULT_OK) {
                    VideoInFolder video = (VideoInFolder) data.getSerializableExtra("video_in_folder");
                    publishHelper.uploadVideo(video.getThumbImagePathForDisplay(), new File(video.getPath()));
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishOkEvent(OnPublishLiveInteractionMessageOkEvent event) {
        // Once the publish succeeds, the sender's own message is added as danmaku under the same
        // condition as arriving messages: watching has begun and the stream's sampling source is
        // not "screen".
        inputView.clearTextOnPublishOk();
        if (hasBeganWatchLive &&
                curLivingStream != null &&
                !curLivingStream.getSamplingSource().equals("screen")) {
            DanmakuUtil.addDanmaku(mContext, mDanmakuView, event.getMessage().getContent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishNgEvent(OnPublishLiveInteractionMessageNgEvent event) {
        inputView.clearTextOnPublishOk();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void willReplayLiveMessageEvent(WillReplayLiveMessageEvent event) {
        // Stores the message being replied to on publishHelper and limits the input to text, so
        // the next publish is sent as a text reply.
        publishHelper.setReplayMsg(event.getMsg());
        inputView.setOnlyCanInputText(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnLiveInteractionMsgArrivedEvent(LiveInteractionMsgArrivedEvent event) {
        LiveInteractionMessage msg = event.getMsg();
        // Arriving messages become danmaku only after the first frame and only for streams whose
        // sampling source is not "screen"; screen-sourced streams show no danmaku.
        if (hasBeganWatchLive &&
                curLivingStream != null &&
                !curLivingStream.getSamplingSource().equals("screen")) {
            DanmakuUtil.addDanmaku(mContext, mDanmakuView, msg.getContent());
        }
    }

    // 选择图片回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent event) {
        // Only selections requested by this input view are used. They replace any previously
        // staged images before publishing with null text.
        if (inputView.getRequesterId() == event.getRequesterId()) {
            publishHelper.getAddedTempImagelist().clear();
            publishHelper.getAddedTempImagelist().addAll(event.getImageList());
            publishHelper.publish(null);
        }
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    public File curCameraImage;
}
