/*
 * Header-bar screen whose button sends the same CtrBiz.sign() request in a BizDataAsyncTask.
 * Unlike SignActivity1, the task gets no loading view, and the screen stays open after success.
 * The title is set after the views are wired, using R.string.student_sign.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.os.Bundle;
import android.view.View;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.CtrBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

public class StudentAttendanceActivity extends BaseHeaderActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_attendance);
        // 0xF2FFFFFF is ARGB white with alpha 0xF2, nearly opaque.
        llContentContainer.setBackgroundColor(0xF2FFFFFF);
        initViews();
        tvHeaderCenter.setText(R.string.student_sign);
    }

    public void initViews(){
        // The button has its own anonymous listener, so its taps never reach this activity's
        // onClick.
        findViewById(R.id.btn_sign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                studentSign();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only forwards to BaseHeaderActivity; nothing here handles a view id.
        super.onClick(v);
    }

    private void studentSign() {
        new BizDataAsyncTask<Void>() {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                CtrBiz.sign();
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                // After success the message goes to App.Logger.t, and the activity is not
                // finished.
                App.Logger.t(StudentAttendanceActivity.this, R.string.sign_success);
            }
        }.execute();
    }
}
