/*
 * Plays one live stream. onCreate reads a LiveVideoInfo from the intent. init binds the header, a
 * square thumbnail and the error panel. setup loads the ijk native libraries, sets the stream
 * address and attaches the player callbacks. start then begins playback behind a loading view with
 * a 30 s connect timer. The callbacks and the shared handler move the screen between loading,
 * playing and error states: onPrepared cancels the connect timer, and buffering events arm or
 * cancel a 40 s timer. occurError, set by any player error, keeps the end-of-stream dialog from
 * appearing afterwards, and onDestroy clears both timers before stopping playback.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.videoview.IjkVideoView;

public class LiveVideoPlayActivity1 extends BaseActivity {
    private static final String TAG = "收看直播";

    // 连接在指定的时间内未连接上服务器
    private static final int WHAT_CONNECT_TIME_OUT = 1230;
    // 缓冲时间超出一定的时间后弹出提示
    private static final int WHAT_BUFFERING_TIME_OUT = 1231;

    private IjkVideoView videoView;
    private TextView tvErrorPrompt;
    private LinearLayout llPromptView;
    private ImageView ivLiveIcon;
    private LiveVideoInfo info;
    private TextView tvHeaderCenter;
    /**
     * Set to true by the error listener and never reset, so a completion callback that arrives
     * after any error shows no end-of-stream dialog.
     */
    private boolean occurError;

    /**
     * The no-argument constructor binds this handler to the looper of the thread that creates the
     * activity. Delayed messages from start and onInfo arrive here as timeouts unless they are
     * removed first.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CONNECT_TIME_OUT:
                    getSimpleLoadingView().hide();
                    promptError(R.string.connect_server_out_time);
                    break;
                case WHAT_BUFFERING_TIME_OUT:
                    // Only a prompt: the player keeps running, and the buffering-end branch hides
                    // the loading view but not this panel.
                    promptError(R.string.live_may_pause_prompt);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_video_play1);
        // The caller must put a LiveVideoInfo under the key live_video_info. If the extra is
        // absent, getSerializableExtra returns null and the log line below throws.
        info = (LiveVideoInfo) getIntent().getSerializableExtra("live_video_info");
        App.Logger.e(TAG, "URL=" + info.getBaseUrl() + File.separator + info.getPublishName());
        // The order matters: setup uses videoView and ivLiveIcon, which init finds, and start
        // relies on the path and listeners that setup attaches.
        init();
        setup();
        start();
    }

    private void init() {
        findViewById(R.id.tv_back).setOnClickListener(this);
        tvHeaderCenter = (TextView) findViewById(R.id.tv_header_center);
        tvHeaderCenter.setText(info.getTitle());

        ivLiveIcon = (ImageView) findViewById(R.id.iv_live_icon);
        // The thumbnail gets a square box, one screen width on each side, centred in its parent;
        // onPrepared hides it once the stream can play.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(App.getScreenWidth(),
                App.getScreenWidth());
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ivLiveIcon.setLayoutParams(lp);
        LoadImageUtil.loadImage(this, info.getThumbImageUrl(), R.drawable.icon_create_group,
                R.drawable.icon_create_group, ivLiveIcon, false, false);

        llPromptView = (LinearLayout) findViewById(R.id.ll_prompt_view);
        tvErrorPrompt = (TextView) findViewById(R.id.tv_error_prompt);
        findViewById(R.id.tv_error_operate_button).setOnClickListener(this);

        videoView = (IjkVideoView) findViewById(R.id.videoview);
        videoView.requestFocus();
    }

    private void setup() {
        // Loads the ijk native libraries before any video path is handed to the view.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        videoView.setVideoPath(info.getBaseUrl() + File.separator + info.getPublishName());

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // The stream is ready: the loading view, the thumbnail and any error panel are
                // cleared. Removing the 30 s connect timer here stops it from firing a timeout
                // prompt during playback.
                getSimpleLoadingView().hide();
                ivLiveIcon.setVisibility(View.GONE);
                llPromptView.setVisibility(View.GONE);
                handler.removeMessages(WHAT_CONNECT_TIME_OUT);
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                App.Logger.e(TAG, "onCompletion");
                if (occurError)
                    return;

                // A modal dialog appears after a normal end of stream, and its OK closes the
                // activity.
                new PromptOk(LiveVideoPlayActivity1.this) {
                    @Override
                    protected void onOk() {
                        LiveVideoPlayActivity1.this.finish();
                    }
                }.show(R.string.prompt, R.string.live_finished);
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                occurError = true;
                getSimpleLoadingView().hide();
                App.Logger.e(TAG, "onError what = " + what + " extra = " + extra);
                // Each listed code maps to an inline prompt. Any other code only sets occurError
                // and hides the loading view, leaving the panel as it was.
                switch (what) {
                    case 200: // error 播放失败
                        promptError(R.string.live_not_start);
                        break;
                    case IMediaPlayer.MEDIA_ERROR_UNKNOWN: { // media_error_unknow 未知錯誤
                        promptError(R.string.live_play_error);
                        break;
                    }
                    case IMediaPlayer.MEDIA_ERROR_IO: {
                        promptError(R.string.connect_server_failed);
                        break;
                    }
                    case IMediaPlayer.MEDIA_ERROR_MALFORMED: { // 直播URL错误
                        promptError(R.string.live_play_error);
                        break;
                    }
                    case IMediaPlayer.MEDIA_ERROR_UNSUPPORTED: {
                        promptError(R.string.live_play_error);
                        break;
                    }
                    case IMediaPlayer.MEDIA_ERROR_TIMED_OUT: { // 连接超时
                        promptError(R.string.connect_server_out_time);
                        break;
                    }
                    // This code gets a network check. With a connection it shows the play-error
                    // prompt; without one, a dialog whose OK finishes the activity is shown
                    // instead of the panel.
                    case -10000: {
                        if (NetworkDetector.isNetworkAvailable(LiveVideoPlayActivity1.this)) {
                            promptError(R.string.live_play_error);
                        } else {
                            new PromptOk(LiveVideoPlayActivity1.this) {
                                @Override
                                protected void onOk() {
                                    LiveVideoPlayActivity1.this.finish();
                                }
                            }.show(R.string.prompt, R.string.netwrok_interrupted);
                        }
                        break;
                    }
                    case IMediaPlayer.MEDIA_ERROR_SERVER_DIED: // media_error_server_died 服务器接收失败
                        promptError(R.string.connect_server_failed);
                        break;
                }
                // Returning false reports the error as not handled by this listener.
                return false;
            }
        });
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                App.Logger.e(TAG, "onInfo what = " + what + " extra = " + extra);

                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START: { // 开始缓冲，暂停播放
                        getSimpleLoadingView().show();
                        // Arms the 40 s buffering timer. removeMessages at buffering end drops
                        // every pending copy, so several starts in a row are all cancelled by one
                        // end.
                        handler.sendEmptyMessageDelayed(WHAT_BUFFERING_TIME_OUT, 40 * 1000);
                        break;
                    }
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END: {// 缓冲结束，继续播放
                        handler.removeMessages(WHAT_BUFFERING_TIME_OUT);
                        getSimpleLoadingView().hide();
                        break;
                    }
                }

                return false;
            }
        });
    }

    private void start() {
        // Playback starts before preparation finishes. The loading view and the 30 s connect timer
        // cover the gap until onPrepared removes the timer; otherwise the timer shows the timeout
        // prompt.
        videoView.start();
        getSimpleLoadingView().show();
        llPromptView.setVisibility(View.GONE);
        handler.sendEmptyMessageDelayed(WHAT_CONNECT_TIME_OUT, 30 * 1000);
    }

    private void stop() {
        try {
            handler.removeMessages(WHAT_CONNECT_TIME_OUT);
            handler.removeMessages(WHAT_BUFFERING_TIME_OUT);
            // The timers are removed first, so no timeout prompt arrives after teardown. Any
            // exception from stopPlayback is only logged, so onDestroy still reaches
            // super.onDestroy.
            videoView.stopPlayback();
        } catch (Exception e) {
            App.Logger.e(TAG, "", e);
        }
    }

    /**
     * Both overloads hide the loading view before showing the panel, so an error is never left
     * under a spinner. This overload takes literal text, and the other takes a string resource id.
     */
    private void promptError(String prompt) {
        getSimpleLoadingView().hide();
        llPromptView.setVisibility(View.VISIBLE);
        tvErrorPrompt.setText(prompt);
    }

    private void promptError(int resid) {
        getSimpleLoadingView().hide();
        llPromptView.setVisibility(View.VISIBLE);
        tvErrorPrompt.setText(resid);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Back and the error panel's button both close the activity.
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
        // Android calls this right after onCreate too, so the view is resumed and started again on
        // first show as well as after every onPause.
        videoView.resume();
        videoView.start();
    }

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
}
