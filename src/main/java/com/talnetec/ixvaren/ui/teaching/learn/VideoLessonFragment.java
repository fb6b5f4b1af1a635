/*
 * Plays a video lesson from its browse URL in an IjkVideoView, with a prompt view for loading,
 * buffering and errors. When lesson data is ready, setup wires the controller and player
 * listeners, then start begins playback and arms a 30-second connect timeout that the prepared
 * callback cancels. Buffering start arms a 40-second timeout that buffering end cancels, and
 * either timeout firing shows the same connection-timeout error. The lifecycle methods pause,
 * resume and finally stop playback and drop pending timeouts.
 */
package com.talnetec.ixvaren.ui.teaching.learn;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.widget.video.LiveRoomPromptView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.videoview.AndroidMediaController;
import tv.danmaku.ijk.media.player.videoview.IjkVideoView;
import tv.danmaku.ijk.media.player.widget.MediaController;

public class VideoLessonFragment extends BaseLearnLessonFragment {

	private static final String TAG = "播放视频";

	private IjkVideoView videoView;
	private LiveRoomPromptView promptView;

	private AndroidMediaController controller;

	/**
	 * Message codes for the two timeouts; they only need to differ from any other message posted
	 * to this handler.
	 */
	private static final int WHAT_CONNECT_TIME_OUT = 1230;
	private static final int WHAT_BUFFERING_TIME_OUT = 1231;
	/**
	 * 发生错误
	 */
	private boolean occurError;
	private boolean videoViewPrepared;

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
			default:
				break;
			}
		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected LoadingView getPromptView() {
		return (LoadingView) findViewById(R.id.nf_prompt_view);
	}

	@Override
	protected void initViewAndData() {
		videoView = (IjkVideoView) findViewById(R.id.videoview);
		videoView.requestFocus();

		promptView = (LiveRoomPromptView) findViewById(R.id.prompt_view);
	}

	@Override
	protected void onPostPrepareLessonData() {
		setup();
		start();
	}

	private MediaController.MediaControllerCallback controllerCallback = new MediaController.MediaControllerCallback() {

		@Override
		public void onShowen() {

		}

		@Override
		public void onHidden() {

		}

		@Override
		public void onProgressChanged(long progress) {

		}

		@Override
		public void onPlay() {

		}

		@Override
		public void onPause() {

		}

		@Override
		public void onStartTrackingTouch() {

		}

		@Override
		public void onStopTrackingTouch(long progress) {

		}

		@Override
		public void onExpandOrCollapse(boolean expand) {

		}

		@Override
		public void onShowOrHideDanmaku(boolean isShow) {

		}
	};

	private void setup() {
		controller = new AndroidMediaController(getActivity(), false, false,
				false);
		controller.setCallback(controllerCallback);
		// The native player libraries are loaded at most once per process, before the view is
		// given a path to open.
		IjkMediaPlayer.loadLibrariesOnce(null);
		IjkMediaPlayer.native_profileBegin("libijkplayer.so");
		videoView.setMediaController(controller);
		String browseUrl = lesson.getBrowseUrl();
		 App.Logger.e(TAG, "URL=" + browseUrl);
		videoView.setVideoPath(browseUrl);
		videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(IMediaPlayer mp) {
				promptView.hide();
				handler.removeMessages(WHAT_CONNECT_TIME_OUT);
				videoViewPrepared = true;
			}
		});
		videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(IMediaPlayer iMediaPlayer) {
				 App.Logger.e(TAG, "onCompletion");
			}
		});
		videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				occurError = true;
				 App.Logger.e(TAG,
				 "onError what = " + what + " extra = " + extra);
				// Maps player error codes to a prompt: server-died and I/O show connection
				// failure, timeout shows the timeout text, code 200 shows the not-started text,
				// and unknown, malformed and unsupported show the generic play error; any other
				// code shows nothing.
				switch (what) {
				case IMediaPlayer.MEDIA_ERROR_UNKNOWN:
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
				case 200:
					promptError(R.string.live_not_start);
					break;
				case IMediaPlayer.MEDIA_ERROR_MALFORMED:
					promptError(R.string.live_play_error);
					break;
				case IMediaPlayer.MEDIA_ERROR_UNSUPPORTED:
					promptError(R.string.live_play_error);
					break;
				// For -10000 the message depends on connectivity at that moment: with a network
				// the video is reported missing, without one the network is reported interrupted,
				// and the prompt view shows that text only after the dialog is confirmed.
				case -10000:
					final int hintResId = NetworkDetector
							.isNetworkAvailable(App.getAppContext()) ? R.string.video_not_exist
							: R.string.netwrok_interrupted;
					new PromptOk(getActivity()) {

						@Override
						protected void onOk() {
							promptView.showForError(hintResId);
						}
					}.show(R.string.prompt, hintResId);
					break;
				default:
					break;
				}
				return false;
			}
		});
		videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				 App.Logger.e(TAG, "onInfo what = " + what + " extra = "
				 + extra);
				switch (what) {
				case IMediaPlayer.MEDIA_INFO_BUFFERING_START:// 开始缓冲
					promptView.showForBuffering();
					// If buffering has not ended within 40 seconds, the handler shows the timeout
					// error.
					handler.sendEmptyMessageDelayed(WHAT_BUFFERING_TIME_OUT,
							40 * 1000);
					break;
				case IMediaPlayer.MEDIA_INFO_BUFFERING_END:// 缓冲结束
					promptView.hide();
					handler.removeMessages(WHAT_BUFFERING_TIME_OUT);
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * The loading prompt stays until the prepared callback hides it or a timeout or error prompt
	 * replaces it.
	 */
	private void start() {
		videoView.start();
		promptView.showForLoading();
		handler.sendEmptyMessageDelayed(WHAT_CONNECT_TIME_OUT,
				30 * 1000);
	}

	private void stop() {
		try {
			// Clearing both timeouts keeps a late message from showing an error after the fragment
			// is gone; exceptions from stopping are only logged.
			handler.removeMessages(WHAT_CONNECT_TIME_OUT);
			handler.removeMessages(WHAT_BUFFERING_TIME_OUT);
			videoView.stopPlayback();
		} catch (Exception e) {
			 App.Logger.e(TAG, "", e);
		}
	}

	private void promptError(int resId) {
		promptView.showForError(resId);
	}

	@Override
	public void onResume() {
		super.onResume();
		videoView.resume();
		videoView.start();
	}

	@Override
	public void onPause() {
		promptView.hide();
		videoView.pause();
		// controller is created only in setup, so it can still be null here.
		if (controller != null) {
			controller.hide();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.fragment_video_lesson;
	}
}
