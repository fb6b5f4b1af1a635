/*
 * Plays a stream from the "url" intent extra in an IjkVideoView, with a prompt view for loading,
 * buffering and errors and an optional scrolling-comment layer from DanmakuFlameMaster. onCreate
 * runs init, setup and start in that order: init reads extras and finds views, setup builds the
 * controller and wires the player listeners, and start begins playback and arms a connect timeout.
 * Timeouts are delayed messages on one Handler, which the prepared and buffering-end listeners
 * cancel. Comments start when the video prepares after the comment layer is ready, or when a
 * downloaded parser arrives after the video has prepared.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.PromptOk;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.jobs.event.PostDownloadDanmakuEvent;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;
import com.talnetec.ixvaren.util.DanmakuUtil;
import com.talnetec.ixvaren.widget.video.LiveRoomPromptView;

import java.util.HashMap;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDisplayer;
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
 * 用来播放视频的界面
 *
 */
public class PlayVideoActivity extends BaseActivity {

    /**
     * Log tag used for every message this activity writes through App.Logger.
     */
    private static final String TAG = "播放视频";
    /**
     * Returning true opts this activity into the base class's event-bus handling, which the
     * download-event subscriber at the end of the class depends on.
     */
    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }
    private RelativeLayout rlHeader;
    private TextView tvHeaderCenter;
    private IjkVideoView videoView;
    private LiveRoomPromptView promptView;
    private AndroidMediaController controller;
    private IDanmakuView mDanmakuView;
    private DanmakuContext mContext;
    private BaseDanmakuParser mParser;
    /**
     * Set by the prepared listener; the download-event handler reads it to decide whether to start
     * comments right away.
     */
    private boolean videoViewPrepared;
    /**
     * Set by the comment view's prepared callback or when a downloaded parser is applied; the
     * video prepared listener and the seek callback both check it before using mDanmakuView.
     */
    private boolean danmakuViewPrepared;
    private String url;
    private String title;
    private LiveVideoInfo info;
    /**
     * Compared with the URL of each PostDownloadDanmakuEvent; while it is null, init skips the
     * comment layer and the event handler matches no event.
     */
    private Object danmakuUrl;
    private boolean occurError;

    /**
     * Message codes for the two delayed timeouts; removeMessages uses them to cancel each timeout
     * on its own.
     */
    private static final int WHAT_CONNECT_TIME_OUT = 1230;
    private static final int WHAT_BUFFERING_TIME_OUT = 1231;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_video);
        init();
        setup();
        start();
    }

    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper and
     * the timeout prompts run on the UI thread; both timeouts show the same connect-timeout text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CONNECT_TIME_OUT:
                    promptError(R.string.connect_server_out_time);
                    break;
                case WHAT_BUFFERING_TIME_OUT:
                    promptError(R.string.connect_server_out_time);
                    break;
            }
        }
    };

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout,
     * and before setup, which uses videoView and promptView.
     */
    @SuppressWarnings("ResourceType")
    private void init() {
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");

        findViewById(R.id.tv_back).setOnClickListener(this);

        rlHeader = (RelativeLayout) findViewById(R.id.rl_header);
        tvHeaderCenter = (TextView) findViewById(R.id.tv_header_center);
        // A missing title extra shows as an empty header rather than the text "null".
        tvHeaderCenter.setText(title == null ? "" : title);

        App.Logger.e(TAG, "URL=" + url);

        videoView = (IjkVideoView) findViewById(R.id.videoview);
        videoView.requestFocus();

        promptView = (LiveRoomPromptView) findViewById(R.id.prompt_view);

        if (danmakuUrl != null)
            initDanmaku();
    }

    /**
     * Builds the comment context: at most five lines of right-to-left scrolling comments, the
     * stroke style, and the overlap settings for scrolling and top-fixed comments.
     */
    private void initDanmaku() {
        mDanmakuView = (IDanmakuView) findViewById(R.id.sv_danmaku);
        mDanmakuView.setVisibility(View.VISIBLE);

        //滚动弹幕最大显示5行
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 5); // 滚动弹幕最大显示5行

        // 滚动弹幕和顶部弹幕不防止重叠
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<>();
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, false);
        overlappingEnablePair.put(BaseDanmaku.TYPE_FIX_TOP, false);

        // 设置弹幕样式为描边
        mContext = DanmakuContext.create();

        // Passed as the parameter of the stroke style.
        int textSize = 3;

        // Merging of duplicate comments is off, scroll speed and text scale are both multiplied by
        // 1.2, and the two maps built above are applied.
        mContext.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, textSize).setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(1.2f).setScaleTextSize(1.2f)
                .setMaximumLines(maxLinesPair)
                .preventOverlapping(overlappingEnablePair);

        mDanmakuView.enableDanmakuDrawingCache(true);

        ((View) mDanmakuView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller.isShowing()) {
                    controller.hide();
                } else {
                    controller.show(3000);
                }
            }
        });

        // Only prepared has a body; it marks the layer ready but does not start it, leaving the
        // start to the video prepared listener.
        mDanmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void updateTimer(DanmakuTimer timer) {

            }

            @Override
            public void drawingFinished() {

            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {

            }
            @Override
            public void prepared() {
                danmakuViewPrepared = true;
            }
        });

        // If no parser is created, prepare is skipped and the layer stays unprepared until a
        // matching download event supplies one.
        mParser = DanmakuUtil.createParser("http://test.test.com.cn");

        if (mParser != null)
            mDanmakuView.prepare(mParser, mContext);
    }

    /**
     * Attaches the controller, loads the native player libraries before the path is set, and
     * registers the listeners that drive the prompts and timeouts.
     */
    private void setup() {
        controller = new AndroidMediaController(this, false, false, false);
        controller.setCallback(controllerCallback);

        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        videoView.setMediaController(controller);
        videoView.setVideoPath(url);
        // Hides the loading prompt, cancels the connect timeout, and starts comments only if the
        // comment layer was already prepared.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                promptView.hide();
                handler.removeMessages(WHAT_CONNECT_TIME_OUT);

                videoViewPrepared = true;

                if (mDanmakuView != null && danmakuViewPrepared) {
                    mDanmakuView.start();
                }
            }
        });

        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                App.Logger.e(TAG, "onCompletion");
            }
        });

        // Records the error and maps the player code to a prompt: 200 to the not-started text,
        // unknown, malformed and unsupported to the play-error text, server-died and IO to
        // connect-failed, timed-out to the timeout text; other codes show nothing.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                occurError = true;
                App.Logger.e(TAG, "onError what = " + what + " extra = " + extra);
                switch (what) {
                    case 200:
                        promptError(R.string.live_not_start);
                        break;

                    case IMediaPlayer.MEDIA_ERROR_UNKNOWN:
                        promptError(R.string.live_play_error);
                        break;

                    case IMediaPlayer.MEDIA_ERROR_MALFORMED:
                        promptError(R.string.live_play_error);
                        break;

                    case IMediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        promptError(R.string.live_play_error);
                        break;

                    case IMediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        promptError(R.string.connect_server_failed);
                        break;

                    case IMediaPlayer.MEDIA_ERROR_IO:
                        promptError(R.string.connect_server_failed);
                        break;

                    case IMediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        promptError(R.string.connect_server_out_time);
                        break;

                    // Shows a dialog instead of the inline prompt; its OK closes the activity.
                    // With the network up the text is video_not_exist, with it down
                    // netwrok_interrupted.
                    case -10000:
                        boolean networkAvailable = NetworkDetector.isNetworkAvailable(App.getAppContext());
                        int promptMessageId = networkAvailable ?
                                R.string.video_not_exist : R.string.netwrok_interrupted;

                        new PromptOk(PlayVideoActivity.this) {
                            @Override
                            protected void onOk() {
                                PlayVideoActivity.this.finish();
                            }
                        }.show(R.string.prompt, promptMessageId);
                        break;

                    default:
                        // Do nothing.
                }
                return false;
            }
        });

        // Buffering start shows the buffering prompt and arms a 40-second timeout; buffering end
        // hides it and removes every pending buffering timeout, including any queued by repeated
        // starts.
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                App.Logger.e(TAG, "onInfo what = " + what + " extra = " + extra);
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        promptView.showForBuffering();
                        //四十秒后缓冲还未结束则认为缓冲超时
                        handler.sendEmptyMessageDelayed(WHAT_BUFFERING_TIME_OUT, 40 * 1000);
                        break;

                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        promptView.hide();
                        handler.removeMessages(WHAT_BUFFERING_TIME_OUT);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The 30-second timeout is removed by the prepared listener; if playback is not prepared by
     * then, the timeout message shows the error prompt.
     */
    private void start() {
        videoView.start();
        promptView.showForLoading();
        //三十秒后连接超时
        handler.sendEmptyMessageDelayed(WHAT_CONNECT_TIME_OUT, 30 * 1000);
    }

    /**
     * Clears both pending timeouts so no prompt fires after teardown; any exception is logged and
     * swallowed so onDestroy still reaches super.onDestroy.
     */
    private void stop() {
        try {
            handler.removeMessages(WHAT_CONNECT_TIME_OUT);
            handler.removeMessages(WHAT_BUFFERING_TIME_OUT);
            videoView.stopPlayback();
        } catch (Exception e) {
            App.Logger.e(TAG, "", e);
        }
    }

    private void promptError(int strRes) {
        promptView.showForError(strRes);
    }

    /**
     * Runs the base click handling first; the back button and the error prompt's button both close
     * the activity.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;

            case R.id.tv_error_operate_button:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
        videoView.start();
    }

    /**
     * The player is paused before super.onPause.
     */
    @Override
    protected void onPause() {
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stop();
        super.onDestroy();
    }

    /**
     * Only the show, hide and stop-tracking callbacks have bodies; the header follows the
     * controller's visibility.
     */
    private MediaController.MediaControllerCallback controllerCallback =
            new MediaController.MediaControllerCallback() {

                @Override
                public void onPause() {

                }

                @Override
                public void onShowen() {
                    rlHeader.setVisibility(View.VISIBLE);
                }

                @Override
                public void onHidden() {
                    rlHeader.setVisibility(View.GONE);
                }

                @Override
                public void onStartTrackingTouch() {

                }

                // After the user drags the seek bar, clears the comments on screen and moves the
                // comment timeline to the same position, but only once the comment layer is
                // prepared.
                @Override
                public void onStopTrackingTouch(long position) {
                    if (mDanmakuView != null && danmakuViewPrepared) {
                        mDanmakuView.clearDanmakusOnScreen();
                        mDanmakuView.seekTo(position);
                    }
                }

                @Override
                public void onProgressChanged(long position) {

                }

                @Override
                public void onPlay() {

                }

                @Override
                public void onExpandOrCollapse(boolean isExpand) {

                }

                @Override
                public void onShowOrHideDanmaku(boolean isShow) {

                }
            };



    /**
     * Runs on the main thread. For an event whose URL equals danmakuUrl and which carries a
     * parser, prepares the comment view and marks it ready without waiting for its callback; if
     * the video is already prepared, comments start at the current playback position, so a video
     * at 12000 ms starts them at 12000.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostDownloadDanmakuEvent(PostDownloadDanmakuEvent event) {
        if (event.getUrl().equals(danmakuUrl)) {
            if (event.getParser() != null && mDanmakuView != null) {
                mParser = event.getParser();
                mDanmakuView.prepare(mParser, mContext);

                danmakuViewPrepared = true;

                if (videoViewPrepared) {
                    mDanmakuView.start(videoView.getCurrentPosition());
                }
            }
        }
    }
}
