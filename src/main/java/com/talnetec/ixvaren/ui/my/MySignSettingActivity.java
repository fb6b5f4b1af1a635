/*
 * Edits the current user's signature, stored as the user's mood. A counter shows how many of the
 * 30 characters are left. The Save header button is visible only while the text differs from the
 * value loaded at start. Saving writes the text into the current user and sends it through
 * CommonOperation.modifyUserInfo, and the screen closes only in its success callback.
 */
package com.talnetec.ixvaren.ui.my;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.util.CommonOperation;

public class MySignSettingActivity extends BaseHeaderActivity {
	public static final int MAX_SIGNATURE_LENGTH = 30;
	public static final String KEY_USER_SIGNATURE = "key_user_signature";

	private EditText edtSignature;
	private TextView tvWordsNum;
	private String signature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_signature_setting);
		setHeaderCenterTextRes(R.string.my_signature);
		setHeaderRightTextRes(R.string.save);
		// Save stays hidden until the text differs from the loaded signature.
		tvHeaderRight.setVisibility(View.GONE);

		edtSignature = (EditText) findViewById(R.id.edt_my_signature);
		tvWordsNum = (TextView) findViewById(R.id.tv_left_words_num);

		signature = App.getCurrentUser().getMood();
		// Null or empty becomes "", so the length and equals calls below never see null.
		signature = StringUtil.isEmpty(signature) ? "" : signature;

		edtSignature.setText(signature);
		edtSignature.setSelection(signature.length());
		// For a saved signature "hello" the counter starts at 30 - 5 = 25.
		tvWordsNum.setText(String.valueOf((MAX_SIGNATURE_LENGTH - signature
				.length())));
		edtSignature.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				int l = s.length();
				tvWordsNum.setText(String.valueOf(MAX_SIGNATURE_LENGTH - l));

				// Typing the text back to the original hides Save again, so unchanged text cannot
				// be submitted.
				if (!signature.equals(s.toString())) {
					tvHeaderRight.setVisibility(View.VISIBLE);
				} else {
					tvHeaderRight.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onClickHeaderRight() {
		User user = App.getCurrentUser();
		// The object from App.getCurrentUser() is modified and sent as it is, with only the mood
		// changed.
		user.setMood(edtSignature.getText().toString());

		CommonOperation.modifyUserInfo(this, user, getSimpleLoadingView(),
				new CommonOperation.OnModifyUserInfoSucceededListener() {

					@Override
					public void onModifySucceeded() {
						finish();
					}
				});
	}
}
