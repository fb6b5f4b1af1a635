/*
 * Newsfeed web screen with a comment bar docked under the WebView. onCreate lets WebActivity set
 * up first, then inflates the bar, reads the article id and Newsfeed from the intent and wires the
 * listeners. publishTextColor moves the box between open (selected, hint cleared, draft restored)
 * and closed (draft kept in commentContext, text cleared, icon hint shown), driven by taps on the
 * box and touches on the page. Sending posts the trimmed text in a background task, hands the
 * returned JSON to the page's postCommentCallback and broadcasts the raised comment count; the bar
 * appears only on detail-page URLs.
 */
package com.talnetec.ixvaren.util.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.newsfeed.biz.NewsfeedBiz1;
import com.talnetec.ixvaren.ui.newsfeed.event.ViewOrCommentNewsfeedEvent;
import com.talnetec.ixvaren.ui.newsfeed.model.Newsfeed;

import org.greenrobot.eventbus.EventBus;

/**
 * 网页新鲜事界面
 */
public class WebNewsfeedActivity extends WebActivity {

	private Newsfeed newsfeed;
	/**
	 * -1 when the intent has no "newsfeed_id" extra; it is passed to publishComment unchanged.
	 */
	private long articleId;

	protected LinearLayout llWriteComment;
	protected EditText etWriteComment;
	protected TextView tvCommentCount;
	protected TextView tvSendComment;

	/**
	 * Built once in initData and reused as the hint every time the box closes.
	 */
	private SpannableString spanStr;

	public static final boolean CLEAR_FOCUS = false;// 清除焦点
	public static final boolean REQUEST_FOCUS = true;// 用户点击选中编辑框
	private boolean hasFocus = false;

	/**
	 * Holds the draft while the box is closed and is written back into the box on the next open.
	 */
	private String commentContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede initData and initListeners, which use etWriteComment and the other bar
		// views this call assigns; webView comes from super.onCreate.
		addPublishCommentView();

		initData();
		initListeners();
	}

	private void initData() {
		Intent intent = getIntent();
		articleId = intent.getLongExtra("newsfeed_id", -1);
		newsfeed = (Newsfeed) intent.getSerializableExtra("newsfeed");

		// 默认输入框提示
		ImageSpan mImageSpan = new ImageSpan(this,
				R.drawable.weibo_action_transpond_normal);
		spanStr = new SpannableString("  发布评论");
		// The image span covers index 0 only, so the first of the two leading spaces becomes the
		// icon and the second separates it from the text.
		spanStr.setSpan(mImageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		etWriteComment.setHint(spanStr);

	}

	private void addPublishCommentView() {
		RelativeLayout container = (RelativeLayout) findViewById(R.id.rl_container);
		container.getRootView().setBackgroundColor(
				getResources().getColor(R.color.white));

		// 加载评论框
		View publishCommentView = View.inflate(this,
				R.layout.layout_newsfeed_publish_comment, null);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(
						R.dimen.xlistview_header_height));

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		publishCommentView.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The WebView fills the container above the bar, which is pinned to the parent's bottom.
		llp.addRule(RelativeLayout.ABOVE, publishCommentView.getId());
		webView.setLayoutParams(llp);

		container.addView(publishCommentView);

		llWriteComment = (LinearLayout) publishCommentView
				.findViewById(R.id.ll_write_comment);
		etWriteComment = (EditText) publishCommentView
				.findViewById(R.id.et_write_comment);
		tvCommentCount = (TextView) publishCommentView
				.findViewById(R.id.tv_comment_count);
		tvSendComment = (TextView) publishCommentView
				.findViewById(R.id.tv_send_comment);
	}

	private void initListeners() {
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the page closes the box; returning false still lets the WebView
				// handle the touch.
				hasFocus = CLEAR_FOCUS;
				publishTextColor(hasFocus, commentContext);
				return false;
			}
		});

		// 点击事件
		etWriteComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hasFocus = REQUEST_FOCUS;
				App.Logger.e("etWriteComment==", "hasFocus: " + hasFocus);
				publishTextColor(hasFocus, commentContext);
			}
		});

		etWriteComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// count is the number of characters inserted by this edit, so deleting one
				// character of "ab" first unselects here, then afterTextChanged sees length 1 and
				// selects again.
				if (count == 0) {
					tvSendComment.setSelected(false);
				} else {
					tvSendComment.setSelected(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					tvSendComment.setSelected(false);
				} else {
					tvSendComment.setSelected(true);
				}
			}
		});

		tvSendComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoftInputUtil.hideSoftKeyboard(v);
				String content = etWriteComment.getText().toString().trim();
				if (StringUtil.isEmpty(content)) {
					App.Logger.t(WebNewsfeedActivity.this,
							R.string.please_input_content);
					return;
				}
				// Clearing first means publishTextColor saves an empty draft if the box was open,
				// so sent text is not restored on the next open.
				etWriteComment.setText("");
				publishTextColor(false, etWriteComment.getText().toString());

				publishComment(content);
			}
		});
	}

	private void publishComment(final String content) {
		new BizDataAsyncTask<String>() {

			@Override
			protected String doExecute() throws ZYException, BizFailure {
				// Requires a logged-in user, since the user is dereferenced without a check.
				User user = App.getCurrentUser();
				return NewsfeedBiz1.publishComment(user.getCode(),
						user.getUserName(), user.getFace(), articleId, content);
			}

			@Override
			protected void onExecuteSucceeded(String jsonComment) {
				// The returned string is pasted verbatim as the script argument, so it must be a
				// valid JavaScript expression.
				webView.loadUrl("javascript:postCommentCallback("
						+ jsonComment + ")");

				// Needs the Newsfeed extra to be present; the count is raised locally before the
				// event so subscribers see the new value.
				newsfeed.setCommentCount(newsfeed.getCommentCount() + 1);
				// 发送新鲜事评论事件
				EventBus.getDefault().post(
						new ViewOrCommentNewsfeedEvent(newsfeed));
			}

		}.execute();
	}

	/**
	 * Overrides WebActivity's hook; for example, a URL containing NEWSFEED_DETAIL_PAGE_URL shows
	 * the bar and any other URL hides it.
	 */
	@Override
	protected void onPageFinished(WebView view, String url) {
		// 只有加载的是新鲜事详情页才显示底部评论界面
		if (url.contains(AppConfig.NEWSFEED_DETAIL_PAGE_URL)) {
			llWriteComment.setVisibility(View.VISIBLE);
		} else {
			llWriteComment.setVisibility(View.GONE);
		}
	}

	/**
	 * hint actually receives the draft text: the send button is highlighted only when opening with
	 * a non-empty draft, e.g. opening with "hi".
	 */
	private void publishTextColor(boolean hasFocus, String hint) {
		if (hasFocus && !StringUtil.isEmpty(hint)) {
			tvSendComment.setSelected(true);
		} else {
			tvSendComment.setSelected(false);
		}
		if (hasFocus) {
			// The box's selected state marks it as open; restoring only on the first open keeps
			// repeated taps from overwriting what is being typed.
			boolean wasOpen = etWriteComment.isSelected();
			etWriteComment.setSelected(true);
			etWriteComment.setHint("");
			if (!wasOpen) {
				etWriteComment.setText(commentContext);
			}
		} else {
			// The page reports each touch event, so only an open or filled box saves its draft.
			if (etWriteComment.isSelected() || etWriteComment.length() > 0)
				commentContext = etWriteComment.getText().toString();
			etWriteComment.setSelected(false);
			etWriteComment.setText("");
			etWriteComment.setHint(spanStr);
			// Hidden on every close, including the closes triggered by page touches.
			SoftInputUtil.hideSoftKeyboard(etWriteComment);
		}
	}
}
