/*
 * Edits an email address passed in under KEY_USER_EMAIL. When the screen finishes through
 * onPreFinish, it returns the trimmed text under the same key with RESULT_OK.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

public class MyEmailSettingActivity extends BaseHeaderActivity {
	private String email;
	private EditText edtEmail;
	public static final String KEY_USER_EMAIL = "key_user_email";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_email_setting);

		setHeaderCenterTextRes(R.string.my_email);

		
		//接收传入的邮箱
		email = getIntent().getStringExtra(KEY_USER_EMAIL);
		
		edtEmail = (EditText) findViewById(R.id.edt_my_email);
		
		findViewById(R.id.iv_clear_email_words).setOnClickListener(this);

		edtEmail.setText(email);
		// Puts the cursor after the existing text.
		edtEmail.setSelection(edtEmail.length());

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.iv_clear_email_words:
			edtEmail.setText("");
			break;
		}
	}

	
	@Override
	protected void onPreFinish() {
		super.onPreFinish();
		
		Intent data = new Intent();
		data.putExtra(KEY_USER_EMAIL, edtEmail.getText().toString().trim());
		setResult(RESULT_OK, data);
	}

}
