/*
 * Plays one live stream inside a fragment. onActivityCreated reads a LiveVideoInfo from the
 * arguments, then init, setup and start bind the views, attach the ijk player callbacks and begin
 * playback behind a wait view with a 30 s connect timer. The handler, the callbacks and the
 * occurError flag share the screen state: preparation cancels the connect timer, buffering events
 * arm and cancel a 40 s timer, and an error suppresses the end-of-stream dialog. The fragment
 * lifecycle pauses and resumes the view, and onDestroy clears both timers before stopping
 * playback.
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
import com.talnetec.ixvaren.ui.fragment.BaseFragment;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.videoview.IjkVideoView;

/**
 * Fragment form of the live player; the stream address is built from the argument, and the
 * back, error and dialog buttons take no action.
 */
public class LiveVideoPlayFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "收看直播FRAGMENT";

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
     * Set to true on any player error and never cleared; onCompletion returns early while it is
     * set, so the end dialog never follows an error.
     */
    private boolean occurError;

    /**
     * The handler is tied to the looper of the thread that builds the fragment. It receives the
     * delayed timeout messages unless onPrepared, the buffering-end branch or stop removes them.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CONNECT_TIME_OUT:
                    getWaitView().hide();
                    promptError(R.string.connect_server_out_time);
                    break;
                case WHAT_BUFFERING_TIME_OUT:
                    // Shown while the player keeps running; buffering end hides only the wait
                    // view, so this panel stays until onPrepared clears it.
                    promptError(R.string.live_may_pause_prompt);
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment needs arguments holding a LiveVideoInfo under live_video_info. Without
        // arguments getArguments returns null and this line throws; with no such entry the cast
        // gives null and the next line throws.
        info = (LiveVideoInfo) getArguments().getSerializable("live_video_info");
        App.Logger.e(TAG, "URL=" + info.getBaseUrl() + File.separator + info.getPublishName());
        // init must run first because setup and start use the views it finds, and start needs the
        // path and listeners set in setup.
        init();
        setup();
        start();
    }

    private void init() {
        findViewById(R.id.tv_back).setOnClickListener(this);
        tvHeaderCenter = (TextView) findViewById(R.id.tv_header_center);
        tvHeaderCenter.setText(info.getTitle());

        ivLiveIcon = (ImageView) findViewById(R.id.iv_live_icon);
        // The thumbnail sits in a centred square whose side is the screen width, and it stays
        // visible until onPrepared hides it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(App.getScreenWidth(),
                App.getScreenWidth());
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ivLiveIcon.setLayoutParams(lp);
        LoadImageUtil.loadImage(getContext(), info.getThumbImageUrl(), R.drawable.icon_create_group,
                R.drawable.icon_create_group, ivLiveIcon, false, false);

        llPromptView = (LinearLayout) findViewById(R.id.ll_prompt_view);
        tvErrorPrompt = (TextView) findViewById(R.id.tv_error_prompt);
        findViewById(R.id.tv_error_operate_button).setOnClickListener(this);

        videoView = (IjkVideoView) findViewById(R.id.videoview);
        videoView.requestFocus();
    }

    private void setup() {
        // Loads the ijk native libraries before the view is given a stream to play.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        // Plays the URL logged from info in onActivityCreated.
        videoView.setVideoPath(info.getBaseUrl() + File.separator + info.getPublishName());

        // On preparation the wait view, thumbnail and prompt panel are cleared. The connect timer
        // is removed so its timeout cannot appear once playback has begun.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                getWaitView().hide();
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
                new PromptOk(getActivity()) {
                    @Override
                    protected void onOk() {

                    }
                }.show(R.string.prompt, R.string.live_finished);
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                occurError = true;
                getWaitView().hide();
                App.Logger.e(TAG, "onError what = " + what + " extra = " + extra);
                // Each listed code gets an inline message. For an unlisted code only occurError
                // and the hidden wait view change, and the panel is left as it was.
                switch (what) {
                    case 200: // error 播放失败
                        promptError(R.string.live_not_start);
                        break;
                    case IMediaPlayer.MEDIA_ERROR_UNKNOWN: { // media_error_unknow 未知错误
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
                    // This code checks the network. With a connection the play-error prompt
                    // appears; without one, a dialog is shown and the panel is not touched.
                    case -10000: {
                        if (NetworkDetector.isNetworkAvailable(getActivity())) {
                            promptError(R.string.live_play_error);
                        } else {
                            new PromptOk(getActivity()) {
                                @Override
                                protected void onOk() {

                                }
                            }.show(R.string.prompt, R.string.netwrok_interrupted);
                        }
                        break;
                    }
                    case IMediaPlayer.MEDIA_ERROR_SERVER_DIED: // media_error_server_died 服务器接收失败
                        promptError(R.string.connect_server_failed);
                        break;
                }
                // Returning false marks the error as not handled by this listener.
                return false;
            }
        });
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                App.Logger.e(TAG, "onInfo what = " + what + " extra = " + extra);

                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START: { // 开始缓冲，暂停播放
                        getWaitView().show();
                        // Every buffering start schedules a 40 s timeout; one removeMessages call
                        // at buffering end cancels all that are pending.
                        handler.sendEmptyMessageDelayed(WHAT_BUFFERING_TIME_OUT, 40 * 1000);
                        break;
                    }
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END: {// 缓冲结束，继续播放
                        handler.removeMessages(WHAT_BUFFERING_TIME_OUT);
                        getWaitView().hide();
                        break;
                    }
                }

                return false;
            }
        });
    }

    private void start() {
        // Starts before the player is prepared. The wait view and the 30 s connect timer stay in
        // place until onPrepared removes the timer or it fires the timeout prompt.
        videoView.start();
        getWaitView().show();
        llPromptView.setVisibility(View.GONE);
        handler.sendEmptyMessageDelayed(WHAT_CONNECT_TIME_OUT, 30 * 1000);
    }

    private void stop() {
        try {
            handler.removeMessages(WHAT_CONNECT_TIME_OUT);
            handler.removeMessages(WHAT_BUFFERING_TIME_OUT);
            // Both timers are removed before the player stops, so no prompt is posted to a
            // destroyed fragment. Exceptions from stopPlayback are logged so super.onDestroy still
            // runs.
            videoView.stopPlayback();
        } catch (Exception e) {
            App.Logger.e(TAG, "", e);
        }
    }

    /**
     * Both overloads hide the wait view, then reveal the panel. This overload takes literal text,
     * and the other takes a string resource id.
     */
    private void promptError(String prompt) {
        getWaitView().hide();
        llPromptView.setVisibility(View.VISIBLE);
        tvErrorPrompt.setText(prompt);
    }

    private void promptError(int resid) {
        getWaitView().hide();
        llPromptView.setVisibility(View.VISIBLE);
        tvErrorPrompt.setText(resid);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                break;
            case R.id.tv_error_operate_button:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs right after creation, so start is called again on first show as well as
        // when returning from onPause.
        videoView.resume();
        videoView.start();
    }

    @Override
    public void onPause() {
        videoView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    protected int getContentViewID() {
        // The layout id given to the base class; the ids that init looks up must exist in this
        // layout.
        return R.layout.fragment_live_video_play;
    }
}
