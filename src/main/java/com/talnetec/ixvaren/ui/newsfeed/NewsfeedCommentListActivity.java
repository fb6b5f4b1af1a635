/*
 * Hosts the comment list and one input field whose look follows focus. With focus, the field hides
 * its icon hint, shows the send button and restores a saved draft. Without focus, it shows the
 * hint, hides the button and keyboard, and moves the typed text into commentContext before
 * clearing the field. The same switch runs from the field's own focus listener and from the
 * LoseFocusEvent and ObtainFocusEvent posted by NewsfeedCommentAdapter, while a text watcher tints
 * the send button by whether the field holds text.
 */
package com.talnetec.ixvaren.ui.newsfeed;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Comment;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.newsfeed.event.LoseFocusEvent;
import com.talnetec.ixvaren.ui.newsfeed.event.ObtainFocusEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewsfeedCommentListActivity extends BaseHeaderActivity {

	private NewsfeedCommentListView lvComments;
	private NewsfeedCommentAdapter newsfeedCommentAdapter;
	private List<BaseModel> baseModels;

	private EditText etWriteComment;
	private TextView tvSendComment;
	private SpannableString spanStr;
	private String commentContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsfeed_comment_list);
		SoftInputUtil.setSoftInputAlwaysHidden(this);
		initViews();
		
		
		// The ImageSpan covers range 0 to 1, the first of the two leading spaces, so the hint
		// reads as icon, space, text; initViews must run first because the hint is set on
		// etWriteComment.
		ImageSpan span = new ImageSpan(this, R.drawable.weibo_action_transpond_normal);
		spanStr = new SpannableString("  发布评论");
		spanStr.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		etWriteComment.setHint(spanStr);
		initListeners();
		initAdapter();
	}

	private void initViews() {
		lvComments = (NewsfeedCommentListView) findViewById(R.id.lv_comments);
		etWriteComment = (EditText) findViewById(R.id.et_write_comment);
		tvSendComment = (TextView) findViewById(R.id.tv_send_comment);
	}

	private void initAdapter() {
		baseModels = new ArrayList<BaseModel>();
		Comment comment = new Comment();
		comment.setUname("测试用户");
		comment.setTimestamp(System.currentTimeMillis());
		comment.setContent("测试数据测试数据");
		comment.setUid(App.getCurrentUser().getId());
		// The same Comment instance is added ten times, and its uid is the current user's, so row
		// taps reach the adapter's author branch.
		for (int i = 0; i < 10; i++) {
			baseModels.add(comment);
		}
		newsfeedCommentAdapter = new NewsfeedCommentAdapter(baseModels, this);
		lvComments.setAdapter(newsfeedCommentAdapter);

		
	}

	private void initListeners() {
		etWriteComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					etWriteComment.setHint("");
					tvSendComment.setVisibility(View.VISIBLE);
					etWriteComment.setText(commentContext);
				} else {
					etWriteComment.setHint(spanStr);
					tvSendComment.setVisibility(View.GONE);
					SoftInputUtil.hideSoftKeyboard(v);
					commentContext = ((EditText) v).getText().toString();
					etWriteComment.setText("");
				}
			}
		});
		
		etWriteComment.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of characters just inserted, so a deletion gives 0 even when
				// text remains. For example, deleting one character from "ab" greys the button
				// here, then afterTextChanged sees length 1 and sets come_late, so the final color
				// reflects whether the field is empty.
				if (count == 0) {
					tvSendComment.setTextColor(App.getAppContext().getResources().getColor(R.color.common_line_color));
				} else {
					tvSendComment.setTextColor(App.getAppContext().getResources().getColor(R.color.come_late));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					tvSendComment.setTextColor(App.getAppContext().getResources().getColor(R.color.common_line_color));
				} else {
					tvSendComment.setTextColor(App.getAppContext().getResources().getColor(R.color.come_late));
				}
			}
		});
		
		tvSendComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String s = etWriteComment.getText().toString();
				if (!"".equals(s.trim())) {
					// sending is not implemented
				}
			}
		});
	}


	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showObtainFocusEvent(ObtainFocusEvent event) {
		// requestFocus fires the focus listener only when the field did not already have focus, so
		// the gain-focus steps are repeated here to apply them in either case.
		etWriteComment.requestFocus();
		SoftInputUtil.showSoftKeyboard(etWriteComment);
		etWriteComment.setHint("");
		tvSendComment.setVisibility(View.VISIBLE);
		etWriteComment.setText(commentContext);
		@SuppressWarnings("unused")
		int uid=event.getComment().getUid();
	}
	
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showLoseFocusEvent(LoseFocusEvent event) {
		etWriteComment.setHint(spanStr);
		tvSendComment.setVisibility(View.GONE);
		SoftInputUtil.hideSoftKeyboard(event.getView());
		// The draft is saved only from a focused field; an unfocused one was cleared on its last
		// focus loss, and reading it would overwrite the stored draft with an empty string.
		if (etWriteComment.hasFocus()) {
			commentContext = etWriteComment.getText().toString();
		}
		etWriteComment.setText("");
	}
	
	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}
	
}
