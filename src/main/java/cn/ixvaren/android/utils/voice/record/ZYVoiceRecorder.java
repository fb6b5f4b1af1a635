/*
 * Records microphone audio to an AMR-NB file and reports progress through a
 * ZYVoiceRecorderCallback. startRecord creates a timestamped file in the app's temp cache
 * directory, starts MediaRecorder and schedules RecorderTask every 200 ms. Each tick advances
 * recordTime on the timer thread and posts messages to handler, whose callback then drives the
 * volume, time-left and time-out events. Recording ends either in stopRecord, which reports the
 * finished file or a failure, or in cancelRecord, which deletes the file and reports nothing.
 * recorder, timer and recordState are shared by these paths, and releaseRecorder resets them after
 * an error.
 */
package cn.ixvaren.android.utils.voice.record;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.ixvaren.R;
import cn.ixvaren.android.utils.LogUtil;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.config.Config;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ZYVoiceRecorder {

    public final static int    STATE_IDLE      = 0;
    public final static int    STATE_RECORDING = 1;

    /**
     * Public and mutable. Only startRecord sets STATE_RECORDING, and the stop, cancel and error
     * paths set it back to STATE_IDLE.
     */
    public int                 recordState     = STATE_IDLE;

    private MediaRecorder      recorder;                                    // 录音的类，使用MediaRecorder进行录制

    private File               audioFile;

    /**
     * Seconds counted by adding 0.2 per timer tick, not read from MediaRecorder.
     */
    private float              recordTime;                                  // 录音时间

    private ZYVoiceRecorderCallback callback;

    private Timer              timer;                                       // 录音时长管理

    private int                maxTime;                                     // 最大录音时长

    /**
     * Seconds of recording after which every tick sends a time-left reminder; the defaults of 50
     * with maxTime 60 give reminders through the last ten seconds.
     */
    private int                remindLeftTimePointer;                       // 定义剩余录音时长的临界点

    /**
     * Recordings of this many seconds or fewer are rejected as too short; with the default 0.4,
     * two ticks are not enough and three are.
     */
    private float              minTime;                                     // 录音最小时长

    private final static int    REMIND_LEFT_TIME = 226;                      // 剩余录音时间提示，这里我默认50秒钟

    private final static int    OVERTIEM         = 232;                      // 结束录音

    private static final int    UPDATE_MIKE      = 233;                      // 更新麦克风音量显示

    /**
     * Built with the Handler constructor that takes no Looper, so messages are handled on the
     * thread that creates the recorder. callback is used without a null check, so setCallback must
     * come before startRecord.
     */
    private Handler            handler          = new Handler(new Handler.Callback() {

                                                    @Override
                                                    public boolean handleMessage(Message msg) {
                                                        switch (msg.what) {
                                                            case OVERTIEM:
                                                                stopRecord();
                                                                break;
                                                            case UPDATE_MIKE:
                                                                callback.onUpdateMike(getVoiceAmplitude());
                                                                break;
                                                            case REMIND_LEFT_TIME:
                                                                int times = msg.arg1;
                                                                callback.onRemindLeftTime(times);
                                                                break;
                                                        }
                                                        return false;
                                                    }
                                                });

    public ZYVoiceRecorder() {
        maxTime = 60;
        remindLeftTimePointer = 50;
        minTime = 0.4f;
    }

    /**
     * The file given here is replaced in startRecord, which always creates a new one.
     */
    public ZYVoiceRecorder(File file, int maxTime, int remindLeftTimePointer, float minTime) {
        this.audioFile = file;
        this.maxTime = maxTime;
        this.remindLeftTimePointer = remindLeftTimePointer;
        this.minTime = minTime;
    }

    /**
     * 开始录音
     */
    public void startRecord() {
        // Each recording gets a new name from the current time in milliseconds. A failed
        // createNewFile is ignored, and MediaRecorder still writes to that path.
        audioFile = new File(StorageUtil.getChildDirOfAppRootCache("temp"), System.currentTimeMillis() + ".amr");
        if (!audioFile.exists() || audioFile.isDirectory()) {
            try {
                audioFile.createNewFile();
            } catch (IOException e) {
            }
        }
        try {
            recorder = new MediaRecorder();// 实例化录音器
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 指定要录制的音源是哪个设备，这里使用的是麦克风进行录音
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);// 指定输出
            // 文件的格式
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 指定用于保存录制内容的编码器
            recorder.setOutputFile(audioFile.getAbsolutePath());// 设置录制后保存的文件路径
            // Seconds are turned into milliseconds, so 60 becomes 60000. The listener below only
            // logs when this limit is reached; the stop itself comes from RecorderTask.
            recorder.setMaxDuration(maxTime * 1000);// 设置最大录音时长
            recorder.prepare();// 准备录音
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        LogUtil.e("录音到时", "录音到时");
                    }
                }
            });

            recorder.start();// 开始录音
            recordTime = 0.0f;
            recordState = STATE_RECORDING;
            // 定时管理录音时间问题
            timer = new Timer();
            // The first tick comes after 200 ms and then every 200 ms, on the Timer's own thread.
            timer.schedule(new RecorderTask(), 200, 200);// 频率为0.2秒
            LogUtil.e("开始录音", "开始录音了");
        } catch (IllegalStateException e) {
            LogUtil.e("准备录音", "准备录音异常", e);
            // A failure while setting up or starting leaves nothing running, because
            // releaseRecorder cancels any timer and frees the recorder.
            releaseRecorder();
        } catch (IOException e) {
            LogUtil.e("准备录音", "准备录音异常", e);
            releaseRecorder();
        } catch (Exception e) {
            LogUtil.e("准备录音", "准备录音异常", e);
            releaseRecorder();
        }

    }

    public void stopRecord() {
        // Returns early when nothing is recording, so repeated OVERTIEM messages, or a stop after
        // a cancel, do nothing.
        if (null == recorder) {
            return;
        }
        try {
            recorder.stop();// 停止录音
            // The order matters: stop() throws if too little audio was captured, which jumps to
            // the catch below, where the timer is cancelled and the recorder released.
            timer.cancel();
            recorder.release();// 释放资源
            recorder = null;
            recordState = STATE_IDLE;
            // A too-short recording only shows a toast: neither callback method is called and the
            // file is left in place.
            if (recordTime <= minTime) {
                Toast.makeText(Config.getInstance().getContext(), R.string.record_duration_too_sort, Toast.LENGTH_SHORT).show();
                LogUtil.e("结束录音", "结束录音_时间太短");
            } else {
                LogUtil.e("结束录音", "结束录音_录音完成");
                if (recordTime < 1) {
                    // 0.6 s is reported as 1. Longer values are truncated by the int cast below,
                    // so about 7.8 s is reported as 7.
                    recordTime = 1;// 不足1秒按1秒计
                }
                if (audioFile.length() == 0) {// 录音文件为空视为录音失败
                    callback.onRecordFailure();
                } else {
                    callback.onRecordFinished((int) recordTime, audioFile);
                }
            }
        } catch (Exception e) {
            releaseRecorder();
            callback.onRecordFailure();
        }
    }

    public void cancelRecord() {
        if (null != recorder) {
            // The file is deleted before the recorder is stopped, and no callback is made.
            if (null != audioFile && audioFile.exists()) {
                audioFile.delete();// 删除所录的音频
            }
            // An exception from stop() here is logged and not passed to the caller.
            try {
                recorder.stop();// 停止录音
            } catch (RuntimeException e) {
                LogUtil.e("cancelRecord", "stop failed", e);
            }
            timer.cancel();
            recorder.release();// 释放资源
            recorder = null;
            recordState = STATE_IDLE;
        }
    }

    private void releaseRecorder() {
        // timer and recorder may be null when startRecord failed early, hence the checks.
        if (null != timer) {
            timer.cancel();
        }
        if (null != recorder) {
            recorder.release();
            recorder = null;
        }
        recordState = STATE_IDLE;
    }

    public void setCallback(ZYVoiceRecorderCallback callback) {
        this.callback = callback;
    }

    public interface ZYVoiceRecorderCallback {

        void onRecordFinished(int recordTime, File audioFile);

        void onRecordFailure();

        void onRemindLeftTime(int leftTime);

        void onUpdateMike(int mikeValue);

    }

    private class RecorderTask extends TimerTask {

        @Override
        public void run() {
            Message msg = new Message();

            // Counting stops once recordTime is a tick past maxTime, so ticks that arrive before
            // stopRecord cancels the timer add nothing more.
            if (recordTime >= (maxTime + 0.2f)) {
                return;
            }

            recordTime += 0.2f;

            if (recordTime > maxTime) {
                // 超过maxTime，就结束，关闭timer和录音
                handler.sendEmptyMessage(OVERTIEM);
                return;
            }

            // With maxTime 60 and a pointer of 50, a tick at 52.4 s sends arg1 = (int) 7.6 = 7
            // seconds left. From the pointer on, one reminder is sent per tick.
            if (recordTime >= remindLeftTimePointer) {
                msg.what = REMIND_LEFT_TIME;
                msg.arg1 = (int) (maxTime - recordTime);
                handler.sendMessage(msg);
            }

            handler.sendEmptyMessage(UPDATE_MIKE);
        }

    }

    /**
     * 获取声音振幅
     */
    private int getVoiceAmplitude() {
        if (null != recorder) {
            // getMaxAmplitude returns the peak since its previous call, so each UPDATE_MIKE
            // reports the loudest level of the last tick; the method returns 0 once the recorder
            // is released.
            return recorder.getMaxAmplitude();
        }
        return 0;
    }

    /**
     * 判断是否正在录音
     */
    public boolean isRecording() {
        return this.recordState == STATE_RECORDING;
    }

}
