/*
 * Runs a single shared voice player that toggles playback of whichever ZYAudio the user taps. All
 * of its state is static (the current audio, that audio's listener, the MediaPlayer and the stream
 * type), so only one audio is current at a time. manageAudio is the entry point: it stops or idles
 * the previous audio, makes the target current, and then either plays the target from the local
 * cache or reports LOADING and downloads it first. After a download succeeds, playback starts only
 * if that audio is still current. Every status change is set on the ZYAudio and then passed to the
 * listener that came with it.
 */
package com.talnetec.ixvaren.util.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.android.utils.http.model.DownloadRequestForm;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ZYAudioPlayer {
	private static ZYAudioPlayer instance;
	/**
	 * Null means no audio is current; it is set by manageAudio and cleared by resetPlayer and by
	 * failed downloads.
	 */
	private static ZYAudio curAudio; // 当前的音频，当前点击哪一个，此处就是哪一个
	private static OnAudioStatusChangeListener curAudioStatusChangeLis; // 当前音频监听器
	/**
	 * A new player is created for each startPlay call; it is released and set to null on
	 * completion, on stop, or when playback fails.
	 */
	private static MediaPlayer mediaPlayer;
	/**
	 * Applied to each new MediaPlayer, so changing it only affects the next startPlay.
	 */
	private static int streamType = AudioManager.STREAM_MUSIC;

	private ZYAudioPlayer() {
	}

	/**
	 * Created on first use; because every field is static, the instance itself holds no state.
	 */
	public static ZYAudioPlayer getInstance() {
		if (instance == null) {
			instance = new ZYAudioPlayer();
		}
		return instance;
	}

	/**
	 * 播放状态管理方法，管理每个音频
	 * 
	 * @param targetAudio
	 *            要管理的音频
	 * @param lis
	 *            监听器，状态改变时调用
	 */
	public void manageAudio(ZYAudio targetAudio,
			OnAudioStatusChangeListener lis) {
		// 当前没有播放的音频，即处于空闲状态时
		if (curAudio == null) {
			curAudio = targetAudio;
			curAudioStatusChangeLis = lis;
			// 当前音频还没有缓存到本地
			if (!curAudio.hasSavedToLocalAudioCache()) {
				curAudio.setStatus(ZYAudio.AudioStatus.LOADING);
				curAudioStatusChangeLis.onAudioStatusChange(curAudio);
				downloadAudio(targetAudio, lis);
			}
			// 当前音频已经缓存到本地，则直接进行播放
			else {
				startPlay();
			}
		}
		// 当前正在播放一个音频，这种状态下：如果目标音频是正在播放的音频，则停止播放即可；如果目标音频是新的音频，则停止当前音频的播放，播放新的目标音频。
		else {
			// 目标音频是当前正在播放的
			if (curAudio.equals(targetAudio)) {
				// A second tap on the same audio stops it if it is playing and replays it if it is
				// idle; while it is LOADING the tap is ignored and the download continues.
				if (curAudio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
					stopPlay();
				} else if (curAudio.getStatus() == ZYAudio.AudioStatus.IDLE) {
					startPlay();
				}
			}
			// 目标音频不是当前正在播放的
			else {
				// 当前正在播放，停止之以播放目标音频
				if (curAudio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
					stopPlay();
				}
				// 当前正在下载这个音频，就将这个音频状态改为空闲的
				else if (curAudio.getStatus() == ZYAudio.AudioStatus.LOADING) {
					// The old audio's own listener is told it is idle before the switch; when its
					// download later succeeds, it is no longer curAudio, so it is not played.
					curAudio.setStatus(ZYAudio.AudioStatus.IDLE);
					curAudioStatusChangeLis.onAudioStatusChange(curAudio);
				}
				// 将目标音频设置为当前音频
				curAudio = targetAudio;
				curAudioStatusChangeLis = lis;
				// 当前音频还没有缓存到本地
				if (!curAudio.hasSavedToLocalAudioCache()) {
					curAudio.setStatus(ZYAudio.AudioStatus.LOADING);
					curAudioStatusChangeLis.onAudioStatusChange(curAudio);
					downloadAudio(targetAudio, lis);
				}
				// 当前音频已经缓存到本地，则直接进行播放
				else {
					startPlay();
				}
			}
		}

	}

	/**
	 * 生成语音本地文件的文件名称
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 路径的最后一段
	 */
	public static String genAudioName(String filePath) {
		// Java's split drops trailing empty strings, so "a/b/c.amr" gives "c.amr" and "a/b/" gives
		// "b".
		String[] splits = filePath.split("/");
		return splits[splits.length - 1];
	}

	/**
	 * 开始播放当前curAudio音频
	 */
	public void startPlay() {
		mediaPlayer = new MediaPlayer();

		FileInputStream fis;
		try {
			// Plays from getAudioLocalPath, so the file must already be cached or just downloaded;
			// a missing file raises IOException and leads to onPlayFailed.
			fis = new FileInputStream(curAudio.getAudioLocalPath());
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.setAudioStreamType(streamType);
			// prepare is the synchronous variant and blocks the calling thread until the data
			// source is ready.
			mediaPlayer.prepare();
			mediaPlayer.start();

			// PLAYING is only reported once prepare and start succeed; on an exception the player
			// is released and IDLE is reported.
			curAudio.setStatus(ZYAudio.AudioStatus.PLAYING);
			curAudioStatusChangeLis.onAudioStatusChange(curAudio);
			// Completion reports IDLE but keeps curAudio, so the next tap on the same audio takes
			// the IDLE branch in manageAudio and plays it again.
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							App.Logger.e("音频",  curAudio.getAudioUrl() + "播放完毕");
							mediaPlayer.release();
							mediaPlayer = null;
							curAudio.setStatus(ZYAudio.AudioStatus.IDLE);
							curAudioStatusChangeLis
									.onAudioStatusChange(curAudio);
						}
					});
		} catch (IllegalArgumentException e) {
			App.Logger.e("音频", "播放音频失败", e);
			onPlayFailed();
		} catch (IllegalStateException e) {
			App.Logger.e("音频", "播放音频失败", e);
			onPlayFailed();
		} catch (IOException e) {
			App.Logger.e("音频", "播放音频失败", e);
			onPlayFailed();
		}
	}

	/**
	 * curAudio is left in place with status IDLE, so tapping the same audio again retries
	 * startPlay.
	 */
	private void onPlayFailed() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		curAudio.setStatus(ZYAudio.AudioStatus.IDLE);
		curAudioStatusChangeLis.onAudioStatusChange(curAudio);
	}

	/**
	 * 停止播放当前curAudio音频
	 */
	public void stopPlay() {
		// Does nothing unless the player is actually playing, so in that case the status is not
		// changed and no callback is made.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			curAudio.setStatus(ZYAudio.AudioStatus.IDLE);
			curAudioStatusChangeLis.onAudioStatusChange(curAudio);
			mediaPlayer = null;
		}
	}

	/**
	 * 重置播放器
	 */
	public void resetPlayer() {
		// Clearing curAudio sends the next manageAudio call down the first branch. A download
		// still running will then find that audio.equals(null) is false, and it reports the audio
		// as IDLE instead of playing it.
		if (curAudio != null &&
						curAudio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
			stopPlay();
		}
		curAudio = null;
	}


	/**
	 * 当前播放器是否正在播放音频
	 */
	public static boolean isPlaying() {
		// Reflects the shared static player, whichever audio it belongs to.
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * 下载当前音频
	 * 
	 * @param audio
	 *            要下载的音频
	 * @param lis
	 *            监听器，状态改变时调用
	 */
	private void downloadAudio(final ZYAudio audio, final OnAudioStatusChangeListener lis) {
		if (audio == null) {
			return;
		}

		new BizDataAsyncTask<Void>() {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				// downloadSync finishes writing the file before onExecuteSucceeded runs startPlay
				// on it.
				try {
					String url = audio.getAudioUrl();
					App.Logger.e("AUDIO_PLAYER", "DOWNLOAD_VOICE  URL=" + url);
					if (url != null) {
						// A file-prefixed link only gets here when its local file is missing,
						// since that is the only case in which manageAudio downloads. Nothing can
						// be fetched for it, so it fails through onExecuteFailure.
						if (!url.contains(LoadImageUtil.PREFIX_FILE)) {
							HttpUtil.downloadSync(new DownloadRequestForm(url,
									new File(audio.getAudioLocalPath())), null);
						} else {
							throw new BizFailure("语音文件可能已损坏");
						}
					}
				} catch (IOException e) {
					// IOException is wrapped as ZYException, which routes it to
					// onExecuteException.
					App.Logger.e("AUDIO_PLAYER", "", e);
					throw new ZYException();
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// The user may have tapped another audio during the download; in that case this
				// one is only marked idle.
				if (audio.equals(curAudio)) {
					startPlay();
				} else {
					audio.setStatus(ZYAudio.AudioStatus.IDLE);
					lis.onAudioStatusChange(audio);
				}
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				audio.setStatus(ZYAudio.AudioStatus.IDLE);
				// Clearing curAudio means the next tap starts over and runs the cache check and
				// download again.
				curAudio = null;
				lis.onAudioStatusChange(audio);
			}

			@Override
			protected void onExecuteException(ZYException exception) {
				super.onExecuteException(exception);
				audio.setStatus(ZYAudio.AudioStatus.IDLE);
				curAudio = null;
				lis.onAudioStatusChange(audio);
			}
		}.execute();
	}

	/**
	 * 音频状态变化的回调
	 */
	public interface OnAudioStatusChangeListener {
		/**
		 * Called after the status field is updated, so the listener reads the new value from the
		 * audio passed in.
		 */
		void onAudioStatusChange(ZYAudio audio);
	}

	public static int getStreamType() {
		return streamType;
	}

	public static void setStreamType(int streamType) {
		ZYAudioPlayer.streamType = streamType;
	}
}
