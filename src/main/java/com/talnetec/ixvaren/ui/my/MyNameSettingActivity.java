/*
 * Edits a name passed in under "key_string" and shows how many of MAX_SIGNATURE_LENGTH characters
 * remain, updating on every change. When the screen finishes through onPreFinish, it returns the
 * trimmed text under the same key with RESULT_OK.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

public class MyNameSettingActivity extends BaseHeaderActivity {
    /**
     * Used only to compute the counter. For example, with 23 characters entered the counter shows
     * -3.
     */
    public static final int MAX_SIGNATURE_LENGTH = 20;
    private String name;
    private EditText edtName;
    private TextView tvWordsNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_name_setting);
        setHeaderCenterTextRes(R.string.msg_user_name_empty);
        //接收启动该Activity的Intent中的姓名
        name = getIntent().getStringExtra("key_string");
        edtName = (EditText) findViewById(R.id.edt_my_name);
        tvWordsNum = (TextView) findViewById(R.id.tv_left_words_num);

        edtName.setText(name);
        edtName.setSelection(name.length());
        tvWordsNum.setText(String.valueOf(MAX_SIGNATURE_LENGTH - name.length()));
        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {

                // Counts UTF-16 chars, so each character outside the Basic Multilingual Plane uses
                // two of the 20.
                int wordsLength = text.length();

                tvWordsNum.setText(String.valueOf(MAX_SIGNATURE_LENGTH
                        - wordsLength));
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }


    @Override
    protected void onPreFinish() {
        super.onPreFinish();

        Intent data = new Intent();
        // The trimmed text is returned on every finish through onPreFinish, even when it is
        // unchanged.
        data.putExtra("key_string", StringUtil
                .trim(edtName.getText().toString()));
        setResult(RESULT_OK, data);
    }

}
