/*
 * Shows one reminder handed over in the launching Intent under "remind_message". onCreate inflates
 * the layout, then initView binds the views, and only after that does initData fill them, because
 * initData writes into those fields. The title row and status icon are shown or collapsed
 * depending on the message. Tapping the close icon finishes the activity. Tapping the confirm
 * button opens the message's relevancy link in WebAppActivity when one is set, and otherwise
 * finishes.
 */
package com.talnetec.ixvaren.ui.message.remind;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.RemindMessage;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.util.ui.WebAppActivity;

public class RemindMessageActivity extends BaseActivity {
    /**
     * Set once in initData from the Intent extra and read again by onClick for the confirm
     * button's link, so the caller must always supply it.
     */
    private RemindMessage remindMessage;

    private Button btnConfirm;
    private LinearLayout llTitle;
    private TextView tvRemindMessageTitle;
    private ImageView ivRemindStatus;
    private TextView tvRemindMessageContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_message);
        initView();
        initData();
    }

    private void initView() {
        btnConfirm = (Button) this
                .findViewById(R.id.btn_confirm);
        llTitle = (LinearLayout) this
                .findViewById(R.id.ll_title);
        tvRemindMessageTitle = (TextView) this
                .findViewById(R.id.tv_remind_message_title);
        ivRemindStatus = (ImageView) this
                .findViewById(R.id.iv_remind_status);
        tvRemindMessageContent = (TextView) this
                .findViewById(R.id.tv_remind_message_content);

        // Both clicks route to this activity's onClick, which tells them apart by view id.
        btnConfirm.setOnClickListener(this);
        this.findViewById(R.id.iv_remind_close).setOnClickListener(this);
    }

    private void initData() {
        remindMessage = (RemindMessage) this.getIntent()
                .getSerializableExtra("remind_message");

        //标题
        String title = remindMessage.getTitle();
        // The whole title row collapses when the title is empty, so no blank header strip is left
        // above the content.
        if (!StringUtil.isEmpty(title)) {
            tvRemindMessageTitle.setText(title);
            llTitle.setVisibility(View.VISIBLE);
        } else {
            llTitle.setVisibility(View.GONE);
        }

        //消息状态
        int status = remindMessage.getStatus();
        //成功
        if (status == 1) {
            // Only status 1 and 2 make the icon visible; any other value, for example 0, leaves it
            // GONE.
            ivRemindStatus.setVisibility(View.VISIBLE);
            ivRemindStatus.setImageResource(R.drawable.remind_success_icon);
        }
        //失败
        else if (status == 2) {
            ivRemindStatus.setVisibility(View.VISIBLE);
            ivRemindStatus.setImageResource(R.drawable.remind_error_icon);
        }
        //其他，不显示图标
        else {
            ivRemindStatus.setVisibility(View.GONE);
        }

        //消息内容
        String content = remindMessage.getContent();
        // An empty content or button title leaves whatever text the layout defines in place.
        if (!StringUtil.isEmpty(content)) {
            tvRemindMessageContent.setText(content);
        }

        //设置按钮标题
        String buttonTitle = remindMessage.getConfirmButtonTitle();
        if ( !StringUtil.isEmpty(buttonTitle) ) {
            btnConfirm.setText(buttonTitle);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //点击关闭图标
            case R.id.iv_remind_close :
                this.finish();
                break;

            //点击底部按钮
            case R.id.btn_confirm :
                //当按钮有链接时，直接显示相关内容
                if (!StringUtil.isEmpty(remindMessage.getRelevancy())) {
                    // The activity stays open behind the web page, so pressing back from the link
                    // returns to this reminder.
                    Intent inte = new Intent(this, WebAppActivity.class);
                    inte.putExtra("url", remindMessage.getRelevancy());
                    this.startActivity(inte);
                }
                //否则，简单地退出
                else {
                    this.finish();
                }
                break;
        }
    }
}
