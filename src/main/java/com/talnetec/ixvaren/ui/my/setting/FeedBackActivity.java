/*
 * Lets the user type feedback and send it to FeedBackBiz.addIdea. A text watcher keeps a live
 * character count under the field. The submit button runs a non-empty check, hides the keyboard
 * and starts a BizDataAsyncTask, and on success a toast appears and the screen closes. The task is
 * kept in a field so onDestroy can cancel it if the activity goes away during the request.
 */
package com.talnetec.ixvaren.ui.my.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.FeedBackBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

public class FeedBackActivity extends BaseHeaderActivity {
    private EditText edtFeedbackContent;

    // 已经输入字符个数
    private TextView tvWordsNum;

    public static final int MAX_SIGNATURE_LENGTH = 500;

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        setHeaderCenterTextRes(R.string.feedback);

        edtFeedbackContent = (EditText) findViewById(R.id.edt_feedback_content);
        tvWordsNum = (TextView) findViewById(R.id.tv_left_words_num);
        // Starts the counter at 0 so it shows before the first keystroke.
        tvWordsNum.setText(getString(R.string.feedback_text_number,
                String.valueOf(0)));

        edtFeedbackContent.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Counts raw characters, spaces included, so this number can differ from what
                // checkForm sees after trimming.
                int length = s.length();
                tvWordsNum.setText(getString(R.string.feedback_text_number,
                        String.valueOf(length)));
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        // The activity itself is the listener. Clicks arrive in onClick below, which calls the
        // base handler first.
        findViewById(R.id.btn_feedback_submit).setOnClickListener(this);
    }

    ;

    public void onClick(android.view.View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_feedback_submit) {
            submitFeedback();
        }
    }

    ;

    private boolean checkForm() {
        // Trimming comes first, so input of only spaces, such as three blanks, gives length 0,
        // shows the empty-feedback toast and blocks the submit.
        String content = StringUtil.trim(edtFeedbackContent.getText()
                .toString());
        if (content.length() == 0) {
            App.Logger.t(this, getString(R.string.feedback_text_null));
            return false;
        }
        return true;
    }

    private void submitFeedback() {
        if (checkForm()) {
            SoftInputUtil.hideSoftKeyboard(edtFeedbackContent);
            doSubmitFeedback();
        }
    }

    ;

    // ///////////////
    // 提交反馈
    // ///////////////

    private BizDataAsyncTask<Void> submitFeedbackTesk;

    private void doSubmitFeedback() {
        // The content is read and trimmed again inside doExecute, so the text sent is the field's
        // value at the moment the task runs.
        submitFeedbackTesk = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected void onExecuteSucceeded(Void arg0) {
                App.Logger.t(FeedBackActivity.this, R.string.feedback_success);
                finish();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                FeedBackBiz.addIdea(StringUtil.trim(edtFeedbackContent
                        .getText().toString()));
                return null;
            }

            ;
        };
        submitFeedbackTesk.execute();
    }

    @Override
    public void onDestroy() {
        // The field is null until the first submit, so this check avoids a NullPointerException
        // when the screen closes without sending.
        if (submitFeedbackTesk != null) {
            submitFeedbackTesk.cancel(true);
        }
        super.onDestroy();
    }

    ;

    @Override
    protected void onPreFinish() {
        StringUtil.trim(edtFeedbackContent.getText().toString());
    }

    ;
}
