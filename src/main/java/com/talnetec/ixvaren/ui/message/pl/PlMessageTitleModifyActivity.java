/*
 * Edits the title of the conversation passed as "pl_group". The field is prefilled with at most 20
 * characters, and a counter shows how many remain while typing. The header's save button trims the
 * text and rejects an empty title. An unchanged title just closes the screen; otherwise the new
 * title is sent to the server, the result is stored locally, an update event is posted, and the
 * screen finishes.
 */
package com.talnetec.ixvaren.ui.message.pl;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetterStruct;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdatePlMsgGroupAndPlMsgEvent;

import org.greenrobot.eventbus.EventBus;

/***
 * 修改聊天窗标题
 *
 *
 */
public class PlMessageTitleModifyActivity extends BaseHeaderActivity {

    private EditText edtTitle;
    private TextView tvWordsNum;
    private String rawTitle;
    private PLMessage plMessage;
    /**
     * The counter shows 20 minus the current length, so a 12-character title shows 8.
     */
    public static final int MAX_TITLE_LENGTH = 20;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_pl_group_title);
        setHeaderCenterTextRes(R.string.chatroom_name);
        setHeaderRightTextRes(R.string.save);

        plMessage = (PLMessage) getIntent().getSerializableExtra("pl_group");
        edtTitle = (EditText) findViewById(R.id.edt_pl_group_title);
        tvWordsNum = (TextView) findViewById(R.id.tv_left_words_num);

        // A null or "null" title leaves the field empty and the counter unset. A longer title is
        // cut to 20 characters, and rawTitle keeps the cut form, so the unchanged check below
        // compares against that.
        rawTitle = plMessage.getTitle();
        if (rawTitle != null && !rawTitle.equals("null")) {
            if (rawTitle.length() > MAX_TITLE_LENGTH) {
                rawTitle = rawTitle.substring(0, MAX_TITLE_LENGTH);
            }
            edtTitle.setText(rawTitle);
            edtTitle.setSelection(rawTitle.length());
            tvWordsNum.setText(String.valueOf(MAX_TITLE_LENGTH - rawTitle.length()));
        }

        edtTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int add, int count) {
                int inputLen = s.length();
                int validLen = MAX_TITLE_LENGTH - inputLen;
                tvWordsNum.setText(String.valueOf(validLen));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onClickHeaderRight() {
        modifyTitle();
    }

    /**
     * 修改聊天窗标题
     */
    private void modifyTitle() {
        // The input is trimmed before both checks, so a title of only spaces counts as empty and
        // hides the keyboard, while surrounding spaces alone never count as a change.
        String result = edtTitle.getText().toString().trim();
        // 为空
        if (StringUtil.isEmpty(result)) {
            App.Logger.t(this, R.string.chatroom_name_empty);
            SoftInputUtil.hideSoftKeyboard(edtTitle);
            return;
        }

        // 标题不变，退出编辑
        if (StringUtil.trim(result).equals(rawTitle)) {
            finish();
            return;
        }

        // 修改聊天窗标题
        doModifyTitle(result);
    }

    BizDataAsyncTask<PersonalLetterStruct> modifyTitleTask;


    private void doModifyTitle(final String title) {
        modifyTitleTask = new BizDataAsyncTask<PersonalLetterStruct>(getSimpleLoadingView()) {
            @Override
            protected PersonalLetterStruct doExecute() throws ZYException, BizFailure {
                // plMessage is replaced by the server's returned conversation, and both it and the
                // returned notice letter are saved locally before the event is posted.
                PersonalLetterStruct struct = PersonalLetterBiz.modifyTitleForPush(plMessage.getGroupId(), title);
                plMessage = struct.getPLMessage();
                PLMsgDao.getInstance().insertOrUpdatePersonlLetter(struct.getPersonalLetter());
                PLMsgGroupDao.getInstance().insertOrUpdateOnePlMsgGroup(plMessage);
                return struct;
            }

            @Override
            protected void onExecuteSucceeded(PersonalLetterStruct struct) {
                // The member screen's subscriber matches this conversation and shows the new title
                // from the event.
                EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(struct.getPLMessage(), struct.getPersonalLetter()));
                PlMessageTitleModifyActivity.this.finish();
            }
        };

        modifyTitleTask.execute();
    }
}
