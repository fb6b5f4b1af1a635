/*
 * Shows a course-selection notice whose id comes from an intent extra, and gates the move to
 * outline selection behind a consent checkbox. getNoticeDetail loads the notice in the background,
 * then fills the title, the creation time and the HTML body into the web view. The checkbox
 * listener mirrors the checkbox into isChecked. The header's right button opens
 * ChooseCourseOutlineActivity only when that field is true, and otherwise shows a toast.
 */
package com.talnetec.ixvaren.ui.home.app.education.course;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.education.biz.NoticeBiz;
import com.talnetec.ixvaren.ui.home.app.education.model.ChooseCourseNotice;

/**
 * 选课的消息界面
 */
public class ChooseCourseClauseActivity extends BaseHeaderActivity {
	private WebView webView;
	private TextView tvClauseTitle, tvClauseCreatedTime;
	private CheckBox cbClause;
	/**
	 * Mirrors the checkbox; onClickHeaderRight reads only this field.
	 */
	private boolean isChecked = false;
	private long chooseCourseNoticeId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_course_clause);
		setHeaderRightTextRes(R.string.choose_course);
		setHeaderCenterTextStr(App.getCurrentUser().getUserName());
		initData();
		initViews();
		getNoticeDetail();
	}

	private void initData() {
		// If the extra is missing, -1 is passed unchanged to the notice request.
		chooseCourseNoticeId = getIntent()
				.getLongExtra("choose_course_notice_id", -1);
	}

	private void initViews() {
		webView = (WebView) findViewById(R.id.webview_choose_course_msg);
		tvClauseTitle = (TextView) findViewById(R.id.tv_clause_title);
		tvClauseCreatedTime = (TextView) findViewById(R.id.tv_clause_created_time);
		cbClause = (CheckBox) findViewById(R.id.cb_clause);
		cbClause.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				ChooseCourseClauseActivity.this.isChecked = isChecked;
			}
		});
		// This runs after the listener is attached, so the listener fires if the state changes and
		// the field and the checkbox start out agreeing.
		cbClause.setChecked(isChecked);
	}

	private void getNoticeDetail() {
		new BizDataAsyncTask<ChooseCourseNotice>(getSimpleLoadingView()) {

			@Override
			protected ChooseCourseNotice doExecute() throws ZYException,
					BizFailure {
				return NoticeBiz.getNoticeDetail(chooseCourseNoticeId);
			}

			@Override
			protected void onExecuteSucceeded(ChooseCourseNotice message) {
				tvClauseTitle.setText(message.getTitle());
				tvClauseCreatedTime.setText(message.getCreatedTime());
				// The content is loaded as UTF-8 HTML with a null base URL, so no base address is
				// given for the page's relative links.
				webView.loadDataWithBaseURL(null, message.getContent(), "text/html", "UTF-8", null);
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	protected void onClickHeaderRight() {
		if(isChecked){
			Intent intent=new Intent(this,ChooseCourseOutlineActivity.class);
			startActivity(intent);
		}else{
			App.Logger.t(this, R.string.choose_course_toast, Toast.LENGTH_LONG);
		}
	}
}
