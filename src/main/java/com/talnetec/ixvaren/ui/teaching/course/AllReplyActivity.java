/*
 * Shows every reply under one answer and lets the user add or delete replies. The answer and its
 * course arrive as the "tanswer" and "tcourse" extras. replyList is a separate copy of
 * answer.getReplies() that backs the TReplyAdapter, so each add or delete updates both lists and
 * posts a ReplyActionEvent with the course id and the changed answer. Tapping a reply prefills the
 * input with a prefix naming that reply's author; long-pressing one offers deletion when
 * PermissionDetector allows it. The publish button's selected state follows whether the input
 * holds text.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.event.CommonAction;
import com.talnetec.ixvaren.ui.teaching.event.ReplyActionEvent;
import com.talnetec.ixvaren.ui.teaching.model.TAnswer;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TReply;
import com.talnetec.ixvaren.ui.teaching.util.PermissionDetector;
import com.talnetec.ixvaren.ui.teaching.view.TReplyAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AllReplyActivity extends BaseHeaderActivity implements TReplyAdapter.OnReplyItemClickListener {
	private ListView lvReply;
	private TextView tvEmptyView;
	private List<BaseModel> replyList;
	private TReplyAdapter replyAdapter;
	private EditText etWriteReplyContent;
	private InputMethodManager mInputManager;
	private String replyContext;
	private TextView tvPublishReply;
	private TAnswer answer;
	/**
	 * Set to true once the input is tapped and never cleared here; publishTextColor takes its own
	 * flag as a parameter.
	 */
	private boolean hasFocus = false;
	private TCourse1 course;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_reply);
		// init must run before initView because initView reads answer; init also looks up the
		// input field because it may prefill it.
		init();
		initView();
		initListeners();
	}

	private void init() {
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Intent intent = getIntent();
		answer = (TAnswer) intent.getSerializableExtra("tanswer");
		course = (TCourse1) intent.getSerializableExtra("tcourse");
		String replyName = intent.getStringExtra("treply_user_name");
		etWriteReplyContent = (EditText) findViewById(R.id.et_write_reply_content);
		// When the caller passes a user name, it becomes the starting text, with the cursor at its
		// end and the keyboard raised.
		if (!StringUtil.isEmpty(replyName)) {
			replyContext = replyName;
			etWriteReplyContent.setText(replyContext);
			etWriteReplyContent.setSelection(etWriteReplyContent.getText().length());
			showSoftInput();

		}

	}

	private void initView() {
		RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.rl_container);
		View rootView = rlContainer.getRootView();
		rootView.setBackgroundColor(getResources().getColor(R.color.white));
		replyList = new ArrayList<BaseModel>();
		tvEmptyView = (TextView) findViewById(R.id.tv_empty_view);
		// Only a null list shows the empty view; an empty non-null list hides it and shows a count
		// of 0.
		if (answer.getReplies() == null) {
			tvEmptyView.setVisibility(View.VISIBLE);
			setHeaderCenterTextStr(getString(R.string.all_reply_title, 0));
		} else {
			setHeaderCenterTextStr(getString(R.string.all_reply_title, answer.getReplies().size()));
			tvEmptyView.setVisibility(View.GONE);
			replyList.addAll(answer.getReplies());
		}
		lvReply = (ListView) findViewById(R.id.lv_reply);
		replyAdapter = new TReplyAdapter(replyList, this);
		replyAdapter.setOnReplyItemClickListener(this);
		lvReply.setAdapter(replyAdapter);
		tvPublishReply = (TextView) findViewById(R.id.tv_publish_reply);
	}

	private void initListeners() {
		etWriteReplyContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes the saved replyContext back into the field through publishTextColor,
				// which also sets the publish button state.
				hasFocus = true;
				replyContext = etWriteReplyContent.getText().toString();
				publishTextColor(hasFocus, replyContext);
			}
		});
		etWriteReplyContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// count is the number of characters inserted by this change, so a deletion first
				// clears the selection; afterTextChanged then decides by total length. For
				// example, deleting one character of "ab" gives count 0 and then length 1, which
				// leaves the button selected.
				if (count == 0) {
					tvPublishReply.setSelected(false);
				} else {
					tvPublishReply.setSelected(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					tvPublishReply.setSelected(false);
				} else {
					tvPublishReply.setSelected(true);
				}
			}
		});
		tvPublishReply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoftInputUtil.hideSoftKeyboard(v);
				String content = etWriteReplyContent.getText().toString()
						.trim();
				if (StringUtil.isEmpty(content)) {
					App.Logger.t(AllReplyActivity.this, R.string.please_input_content);
				} else {
					// The trimmed text is already held in content, so clearing the field and
					// resetting the button first does not change what is sent.
					etWriteReplyContent.setText("");
					publishTextColor(false,
							etWriteReplyContent.getText().toString());
					publishComment(content);
				}
			}
		});
	}

	/**
	 * 发布回复
	 * 
	 * @param content
	 */
	private void publishComment(final String content) {
		new BizDataAsyncTask<TReply>() {

			@Override
			protected TReply doExecute() throws ZYException, BizFailure {
				// The answer author's id is sent as a string, together with the answer id and the
				// text.
				return TeachingBiz1.addReply("" + answer.getAnswerUser().getId(),
						answer.getId(), content);
			}

			@Override
			protected void onExecuteSucceeded(TReply result) {
				// The new reply is appended to the shown list and the header count is recomputed
				// from its size. It is also added to the answer's own list, which is created if it
				// was null, so the posted answer carries it.
				replyList.add(result);
				replyAdapter.notifyDataSetChanged();
				setHeaderCenterTextStr(getString(R.string.all_reply_title,
						replyList.size()));
				List<TReply> replies = answer.getReplies();
				if (replies == null) {
					replies = new ArrayList<TReply>();
				}
				replies.add(result);
				answer.setReplies(replies);
				EventBus.getDefault().post(
						new ReplyActionEvent(CommonAction.ADD, course.getId(),
								answer));
			}

		}.execute();
	}

	/**
	 * 发布评论颜色改变
	 * 
	 * @param hasFocus
	 * @param commentContent
	 */
	private void publishTextColor(boolean hasFocus, String commentContent) {
		// Marks the publish button selected only when the field has focus and its text is
		// non-empty.
		if (hasFocus && !StringUtil.isEmpty(commentContent)) {
			tvPublishReply.setSelected(true);
		} else {
			tvPublishReply.setSelected(false);
		}
		// With focus, the saved replyContext is written back and the cursor is moved to its end.
		// Without focus, the field is cleared, the keyboard is hidden and replyContext is read
		// back from the cleared field.
		if (hasFocus) {
			etWriteReplyContent.setSelected(true);
			etWriteReplyContent.setHint("");
			etWriteReplyContent.setText(replyContext);
			etWriteReplyContent.setSelection(etWriteReplyContent.getText().length());
		} else {
			etWriteReplyContent.setSelected(false);
			etWriteReplyContent.setText("");
			SoftInputUtil.hideSoftKeyboard(etWriteReplyContent);
			replyContext = etWriteReplyContent.getText().toString();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

	}

	private void hideSoftInput() {
		// Called from onPause so the keyboard closes when the screen leaves the foreground.
		mInputManager.hideSoftInputFromWindow(etWriteReplyContent.getWindowToken(), 0);
	}

	private void showSoftInput() {
		// Focus is taken first, and the show request is posted to the view's queue so it runs
		// after the focus change.
		etWriteReplyContent.requestFocus();
		etWriteReplyContent.post(new Runnable() {
			public void run() {
				mInputManager.showSoftInput(etWriteReplyContent, 0);
			}
		});
	}

	/**
	 * 判断键盘是否显示
	 * 
	 * @return
	 */
	public boolean isSoftInputShown() {
		// True for any non-zero height, including a negative one that getSupportSoftInputHeight
		// only logs.
		return getSupportSoftInputHeight() != 0;
	}

	/**
	 * 获取需要输入法高度
	 * 
	 * @return
	 */
	private int getSupportSoftInputHeight() {
		// Measures the keyboard as the root view height minus the bottom of the visible window
		// frame, e.g. 1920 - 1100 = 820 pixels. Each positive result is stored through
		// AppLocalCache.saveLastKeyboardHeight.
		Rect r = new Rect();
		AllReplyActivity.this.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(r);
		int screenHeight = AllReplyActivity.this.getWindow().getDecorView()
				.getRootView().getHeight();
		int softInputHeight = screenHeight - r.bottom;
		if (softInputHeight < 0) {
			Log.w("LQR",
					"EmotionKeyboard--Warning: value of softInputHeight is below zero!");
		}
		if (softInputHeight > 0) {
			AppLocalCache.saveLastKeyboardHeight(softInputHeight);
		}
		return softInputHeight;
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideSoftInput();
	}

	@Override
	public void onReplyItemClick(TReply tReply) {
		// Replaces any current text with a prefix naming the reply's author, then raises the
		// keyboard only if it is not already shown.
		replyContext = "回复 " + tReply.getReplyUser().getName() + "：";
		etWriteReplyContent.setText(replyContext);
		etWriteReplyContent.setSelection(etWriteReplyContent.getText().length());
		if (!isSoftInputShown()) {
			showSoftInput();
		}
	}

	@Override
	public void onReplyItemLongClick(final TReply tReply) {
		// The reply author's id and the course creator's id decide the permission; without it a
		// long press does nothing.
		boolean perDel = PermissionDetector.detectDeletePermission(tReply.getUserId(), 
				course.getCreateUser().getId());
		if(perDel){
			new PromptOkCancel(this, true) {
				
				@Override
				protected void onOk() {
					deleteReply(answer, tReply);
				}
			}.show(R.string.prompt, R.string.confirme_delete_reply);
		}

	}
	
	private void deleteReply(final TAnswer answer, final TReply reply){
		new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
			
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				TeachingBiz1.deleteAnswerReply(reply.getId());
				return null;
			}
			
			@Override
			protected void onExecuteSucceeded(Void result) {
				// answer.getReplies() is non-null here, since every listed reply came from that
				// list or was added to it by publishComment. The posted event then carries
				// CommonAction.ADD and the answer without the removed reply.
				answer.getReplies().remove(reply);
				replyList.remove(reply);
				replyAdapter.notifyDataSetChanged();
				EventBus.getDefault().post(new ReplyActionEvent(CommonAction.ADD, course.getId(), answer));
			}
		}.execute();
	}
}
