/*
 * Implements a semi-transparent overlay for press-and-hold voice recording, driven by touches on
 * an outside controller view. setup attaches the touch listener, which first checks microphone
 * permission and consumes the event if it is missing. Otherwise a press shows a spinner and
 * schedules recording to start after 500 ms. A release hides the overlay and either stops or
 * cancels the recording, depending on whether the finger ended above the controller's top edge.
 * The recorder's callback swaps the mike image by volume and hands the finished file to the
 * caller. The cancelRecord flag links the release handler to the delayed start: a release before
 * the delay makes the start show a "too short" toast instead of recording.
 */
package cn.ixvaren.android.view.voice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixvaren.R;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.permission.PermissionUtil;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptDialog;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptUtil;
import cn.ixvaren.android.utils.permission.prompt.model.MicPermissionPrompter;
import cn.ixvaren.android.utils.voice.record.ZYVoiceRecorder;

import java.io.File;

/**
 * The controller's touch listener consumes every event without calling performClick, which this
 * lint suppression covers.
 */
@SuppressLint("ClickableViewAccessibility")
public class RecordVoiceView extends RelativeLayout {

    /**
     * onPreRecord fires on each press that finds the recorder idle, and onPostRecord fires on each
     * release or cancel. onRecordFinshed fires only when the recorder reports a finished file,
     * after the overlay is hidden.
     */
    public interface RecordVoiceViewCallback {

        void onPreRecord();

        void onRecordFinshed(int duration, File audio);

        void onPostRecord();
    }

    private LinearLayout llMikeView;

    private LinearLayout llCancelView;

    private ImageView ivMike;

    private RecordVoiceViewCallback callback;

    private View recordController;

    /**
     * Reset to false on each new press and set to true when the finger lifts before recording has
     * begun. The pending start runnable reads it to decide between recording and showing the
     * too-short toast.
     */
    private boolean cancelRecord;

    /**
     * The most recent delayed start; it is removed before a new one is posted, so at most one
     * start is ever pending.
     */
    private Runnable pendingStart;

    private ZYVoiceRecorder recorder;

    private ProgressBar pbPrepareRecord;

    private Context context;

    /**
     * Filled by getLocationOnScreen with the controller's top-left x and y in screen pixels. Only
     * the y value is used, as the threshold above which a release cancels.
     */
    private int[] recordControllerRange = new int[2];

    /**
     * The controller's position is read once, on the first touch, and never refreshed afterwards.
     */
    private boolean rangeHasInited = false;
    private MicPermissionPrompter micPermissionPrompter;
    /**
     * Keeps one permission dialog at a time, since every touch event arrives here while permission
     * is missing; the dialog's callbacks clear it.
     */
    private boolean permissionPromptDialogIsShowing;

    public RecordVoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Black with alpha 0x77, dimming whatever lies behind the overlay.
        setBackgroundColor(0x77000000);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // consumes clicks so they don't reach the views below
                return;
            }
        });

        init();
    }

    private void init() {
        initView();

        recorder = new ZYVoiceRecorder();

        // Callbacks arrive from ZYVoiceRecorder once startRecord has been called.
        recorder.setCallback(new ZYVoiceRecorder.ZYVoiceRecorderCallback() {

            @Override
            public void onUpdateMike(int volume) {
                updateMikeImage(volume);
            }

            @Override
            public void onRemindLeftTime(int leftTime) {

            }

            @Override
            public void onRecordFinished(int duration,
                    File audio) {
                // The overlay is hidden before the caller receives the file.
                RecordVoiceView.this.setVisibility(GONE);
                if (callback != null) {
                    callback.onRecordFinshed(duration, audio);
                }
            }

            @Override
            public void onRecordFailure() {
                // Only a toast is shown here; the release handler has already hidden the overlay.
                Toast.makeText(context,
                        R.string.msg_record_failure_and_open_record_permission,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds three centred children that overlap, all starting GONE, and at most one is shown at a
     * time: the spinner while waiting for the delay, the mike view while recording, and the cancel
     * view while the finger is above the threshold.
     */
    private void initView() {
        pbPrepareRecord = new ProgressBar(context);
        // 55 dp converted to pixels for the spinner's width and height.
        int size = DensityUtil.dip2px(context, 55);
        LayoutParams params = new LayoutParams(size, size);
        params.addRule(CENTER_IN_PARENT);

        pbPrepareRecord.setLayoutParams(params);
        pbPrepareRecord.setVisibility(GONE);
        addView(pbPrepareRecord);

        llMikeView = new LinearLayout(context);
        llMikeView.setGravity(Gravity.CENTER);
        llMikeView.setOrientation(LinearLayout.VERTICAL);
        LayoutParams mikeViewParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mikeViewParams.addRule(CENTER_IN_PARENT);
        llMikeView.setLayoutParams(mikeViewParams);
        llMikeView.setVisibility(GONE);

        ivMike = new ImageView(context);
        ivMike.setImageResource(R.drawable.mike_1);
        llMikeView.addView(ivMike);
        TextView tvMikeTip = new TextView(context);
        tvMikeTip.setTextColor(Color.WHITE);
        tvMikeTip.setGravity(Gravity.CENTER);
        tvMikeTip.setText(R.string.move_up_cancel_send);
        llMikeView.addView(tvMikeTip);

        addView(llMikeView);

        llCancelView = new LinearLayout(context);
        llCancelView.setGravity(Gravity.CENTER);
        llCancelView.setOrientation(LinearLayout.VERTICAL);
        LayoutParams cancelViewParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cancelViewParams.addRule(CENTER_IN_PARENT);
        llCancelView.setLayoutParams(cancelViewParams);
        llCancelView.setVisibility(GONE);

        ImageView ivCancel = new ImageView(context);
        ivCancel.setImageResource(R.drawable.cancel_record);
        llCancelView.addView(ivCancel);

        TextView tvCancelTip = new TextView(context);
        tvCancelTip.setTextColor(Color.WHITE);
        tvCancelTip.setGravity(Gravity.CENTER);
        tvCancelTip.setText(R.string.up_cancel_send);
        llCancelView.addView(tvCancelTip);

        addView(llCancelView);
    }

    public void setup(View recordController) {
        this.recordController = recordController;
        this.recordController.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The position is measured lazily, at touch time, when the controller is already
                // on screen.
                if (!rangeHasInited) {
                    initRecordBtnRange();
                }
                
                if (micPermissionPrompter == null) {
                    micPermissionPrompter = new MicPermissionPrompter();
                }
                // Without permission the event is consumed and returned early, so no recording
                // state changes at all.
                if (!PermissionUtil.checkPermissions(context, micPermissionPrompter)) {
                    if (!permissionPromptDialogIsShowing) {
                        // Requires this view's context to be an Activity, because of the cast.
                        PermissionPromptUtil.prompt((Activity)context, "录音需要麦克风权限", micPermissionPrompter, new PermissionPromptDialog.PermissionPromptDialogCallBack() {
                            
                            @Override
                            public void onPreGotoAppInfo() {
                                permissionPromptDialogIsShowing = false;
                            }
                            
                            @Override
                            public void onCancel() {
                                permissionPromptDialogIsShowing = false;
                            }
                        });
                        permissionPromptDialogIsShowing = true;
                    }
                    return true;
                }
                
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press that arrives while already recording is ignored apart from the
                    // onTouch return value.
                    if (!recorder.isRecording()) {
                        cancelRecord = false;
                        if (callback != null) {
                            callback.onPreRecord();
                        }

                        setVisibility(VISIBLE);
                        pbPrepareRecord.setVisibility(View.VISIBLE);
                        llMikeView.setVisibility(View.GONE);
                        llCancelView.setVisibility(View.GONE);

                        // recording starts only after the button has been
                        // held for 500ms, so a short press records nothing
                        recordController.removeCallbacks(pendingStart);
                        // The runnable is queued on the controller's message queue and runs 500 ms
                        // after the press, whether or not the finger is still down; cancelRecord
                        // decides what it does.
                        recordController.postDelayed(pendingStart = new Runnable() {

                            @Override
                            public void run() {
                                if (cancelRecord) {
                                    Toast.makeText(context,
                                            R.string.record_duration_too_sort,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    recorder.startRecord();
                                    
                                    // The swap from spinner to mike view is posted as a later
                                    // message on the same looper, after startRecord has returned.
                                    new Handler().post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            pbPrepareRecord.setVisibility(GONE);
                                            llMikeView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }

                        }, 500);

                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (callback != null) {
                        callback.onPostRecord();
                    }

                    setVisibility(View.GONE);
                    if (recorder.isRecording()) {
                        // getRawY and getLocationOnScreen both use screen coordinates. Example:
                        // with the controller's top at y=1700, releasing at y=1500 cancels the
                        // recording, while releasing at y=1750 stops it and keeps the file.
                        if (event.getRawY() < recordControllerRange[1]) {
                            recorder.cancelRecord();
                        } else {
                            recorder.stopRecord();
                        }
                    } else {
                        // Released within the 500 ms wait: the pending start sees this flag and
                        // shows the too-short toast instead of recording.
                        if (!cancelRecord) {
                            cancelRecord = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // During the 500 ms wait nothing changes here, so the spinner stays until
                    // recording starts.
                    if (recorder.isRecording()) {
                        if (event.getRawY() < recordControllerRange[1]) {
                            // change to 'cancel record' view
                            llMikeView.setVisibility(View.GONE);
                            llCancelView.setVisibility(View.VISIBLE);
                        } else {
                            llMikeView.setVisibility(View.VISIBLE);
                            llCancelView.setVisibility(View.GONE);
                        }
                    }

                    break;
                default:
                    break;
                }
                return true;
            }
        });
    }

    private void initRecordBtnRange() {
        recordController.getLocationOnScreen(recordControllerRange);
        rangeHasInited = true;
    }

    // call back from ZYVoiceRecorder,display different mike image bases on volume
    private void updateMikeImage(int volume) {
        if (volume == 0) {
            ivMike.setImageResource(R.drawable.mike_1);
        } else {
            double db = volume;
            // Each range maps to one of seven images, with neighbouring ranges sharing an image,
            // and every int value, including negatives, falls in some branch. Example: 450 shows
            // mike_2, 7500 shows mike_5, and 30000 shows mike_7.
            if (db < 200.0) {
                ivMike.setImageResource(R.drawable.mike_1);

            } else if (db >= 200.0 && volume < 400) {
                ivMike.setImageResource(R.drawable.mike_2);

            } else if (db >= 400.0 && volume < 800) {
                ivMike.setImageResource(R.drawable.mike_2);

            } else if (db >= 800.0 && volume < 1600) {
                ivMike.setImageResource(R.drawable.mike_3);

            } else if (db >= 1600.0 && volume < 3200) {
                ivMike.setImageResource(R.drawable.mike_3);

            } else if (db >= 3200.0 && volume < 5000) {
                ivMike.setImageResource(R.drawable.mike_4);

            } else if (db >= 5000.0 && volume < 7000) {
                ivMike.setImageResource(R.drawable.mike_4);

            } else if (db >= 7000.0 && db < 10000.0) {
                ivMike.setImageResource(R.drawable.mike_5);

            } else if (db >= 10000.0 && db < 14000.0) {
                ivMike.setImageResource(R.drawable.mike_5);

            } else if (db >= 14000.0 && db < 17000.0) {
                ivMike.setImageResource(R.drawable.mike_6);

            } else if (db >= 17000.0 && db < 20000.0) {
                ivMike.setImageResource(R.drawable.mike_6);

            } else if (db >= 20000.0 && db < 24000.0) {
                ivMike.setImageResource(R.drawable.mike_7);

            } else if (db >= 24000.0 && db < 28000.0) {
                ivMike.setImageResource(R.drawable.mike_7);

            } else if (db >= 28000.0) {
                ivMike.setImageResource(R.drawable.mike_7);
            }
        }
    }

    /**
     * May be null; every call site checks for null before notifying.
     */
    public void setCallback(RecordVoiceViewCallback callback) {
        this.callback = callback;
    }

}
