/*
 * Screen with two tabs that puts the weibo-comment and app-comment list views in one layout and
 * shows one at a time. onCreate finds the tabs and the lists, gives each list an adapter over its
 * own empty list, and opens on the weibo tab. Tab clicks come back through onClick, which calls
 * showTab.
 */
package com.talnetec.ixvaren.ui.my.notification;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseSensorHeaderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments other users left on the current user's content (profile item "comment"): one tab for
 * comments on weibos, one for comments on app items. Each list view clears its own unread count
 * when its first page loads.
 */
public class CommentActivity extends BaseSensorHeaderActivity {

	private TextView tvTabWeibo, tvTabApp;
	private WeiboCommentListView lvWeiboComment;
	private AppCommentListView lvAppComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		setHeaderCenterTextRes(R.string.comment);

		tvTabWeibo = (TextView) findViewById(R.id.tv_tab_weibo_comment);
		tvTabApp = (TextView) findViewById(R.id.tv_tab_app_comment);
		// The activity itself is the click listener; onClick below chooses the tab by view id.
		tvTabWeibo.setOnClickListener(this);
		tvTabApp.setOnClickListener(this);

		lvWeiboComment = (WeiboCommentListView) findViewById(R.id.lv_weibo_comment);
		lvAppComment = (AppCommentListView) findViewById(R.id.lv_app_comment);

		List<BaseModel> weiboComments = new ArrayList<BaseModel>();
		lvWeiboComment.setAdapter(new WeiboCommentAdapter(weiboComments, this));
		List<BaseModel> appComments = new ArrayList<BaseModel>();
		lvAppComment.setAdapter(new AppCommentAdapter(appComments, this));

		showTab(true);
	}

	/**
	 * true selects the weibo tab. The hidden list is set to GONE so it takes no space, the
	 * selected tab gets the primary colour and the other tab gets gray.
	 */
	private void showTab(boolean weibo) {
		lvWeiboComment.setVisibility(weibo ? View.VISIBLE : View.GONE);
		lvAppComment.setVisibility(weibo ? View.GONE : View.VISIBLE);
		int selected = getResources().getColor(R.color.app_primary);
		int normal = getResources().getColor(R.color.text_gray);
		tvTabWeibo.setTextColor(weibo ? selected : normal);
		tvTabApp.setTextColor(weibo ? normal : selected);
	}

	@Override
	public void onClick(View v) {
		// The base handling runs first for every click. Ids other than the two tabs fall to
		// default and do nothing.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_tab_weibo_comment:
			showTab(true);
			break;
		case R.id.tv_tab_app_comment:
			showTab(false);
			break;
		default:
			break;
		}
	}
}
