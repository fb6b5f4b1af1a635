/*
 * Composes and sends a comment on a supply/demand item, or a reply when a nonzero target id
 * arrives in the intent. init reads the source code, item id, owner uid and target from the
 * launching intent. The header's right button checks that the text is not blank, then runs a task
 * that calls SquareBiz.comment. On success the "where" extra decides the result: the list caller
 * gets its row position back, and the detail caller gets the created comment. Finishing the screen
 * cancels a task that is still pending.
 */
package com.talnetec.ixvaren.ui.home.app.supply_demand;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.widget.EditText;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.SquareBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.AppComment;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

public class SupplyDemandCommentActivity extends BaseHeaderActivity {
	/**
	 * Values of the WHERE extra; they choose how the result intent is built.
	 */
	public static final int FROM_SUPPLY_DEMAND_LIST = 3;
	public static final int FROM_SUPPLY_DEMAND_DETAIL = 4;

	public static final String WHERE = "where";
	public static final String TOID = "toid";
	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_APP_ITEM_ID = "app_id";
	public static final String KEY_APP_ITEM_UID = "app_uid";
	public static final String KEY_COMMENT_INFO = "comment_info";

	/**
	 * Each of these is 0 when its extra is missing. A toid of 0 means a plain comment rather than
	 * a reply.
	 */
	private int from = 0;
	private int appItemId = 0;
	private int appuid = 0;
	private int toid = 0;

	private EditText edtContent;

	private BizDataAsyncTask<AppComment> commentTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_comment);
		this.setHeaderCenterTextRes(R.string.reply_comment);
		this.setHeaderRightTextRes(R.string.send);

		init();

	}

	public void init() {
		edtContent = (EditText) findViewById(R.id.edt_comment_content);
		Intent intent = getIntent();
		from = intent.getIntExtra("from", 0);
		// The literals "app_id" and "app_uid" equal KEY_APP_ITEM_ID and KEY_APP_ITEM_UID, the keys
		// the adapter writes.
		appItemId = intent.getIntExtra("app_id", 0);
		toid = intent.getIntExtra(TOID, 0);
		appuid = intent.getIntExtra("app_uid", 0);

		// 若是用于回复评论
		if (toid != 0) {
			// In reply mode the text starts with the target user's name, and the cursor is moved
			// to the end so typing continues after that prefix.
			edtContent.setText("回复" + getIntent().getStringExtra(KEY_USER_NAME) + ":  ");
			Editable etext = edtContent.getText();
			Selection.setSelection(etext, etext.length());
			setHeaderCenterTextRes(R.string.reply_comment);
		} else {
			setHeaderCenterTextRes(R.string.comment);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SoftInputUtil.setSoftInputAlwaysVisiable(this);
	}

	@Override
	protected void onClickHeaderRight() {
		comment();
	}

	private void comment() {
		// Text that is empty or only whitespace shows a message and sends nothing.
		if (edtContent.getText().toString().trim().length() == 0) {
			App.Logger.t(SupplyDemandCommentActivity.this, R.string.please_input_content);
		} else {
			doComment();
		}
	}

	private void doComment() {
		commentTask = new BizDataAsyncTask<AppComment>(super.getSimpleLoadingView()) {

			@Override
			protected AppComment doExecute() throws ZYException, BizFailure {
				// The check above trims the text, but the untrimmed text is sent.
				return SquareBiz.comment(from, appItemId, appuid, edtContent.getText().toString(), toid);

			}

			@Override
			protected void onExecuteSucceeded(AppComment comment) {
				App.Logger.t(SupplyDemandCommentActivity.this, R.string.comment_weibo_success);
				Intent intent = new Intent();

				// A WHERE value other than 3 or 4 sets no result; the activity just finishes.
				switch (getIntent().getIntExtra(WHERE, 0)) {
					case FROM_SUPPLY_DEMAND_LIST:
						int position = getIntent().getIntExtra(SupplyDemandAdapter.SUPPLY_DEMAND_POSITION, 0);
						intent.putExtra(SupplyDemandAdapter.SUPPLY_DEMAND_POSITION, position);
						setResult(AppConfig.ResultCode.COMMENT_SUPPLY_DEMAND_OK, intent);
						break;
					case FROM_SUPPLY_DEMAND_DETAIL:
						intent.putExtra(KEY_COMMENT_INFO, comment);
						setResult(AppConfig.ResultCode.COMMENT_SUPPLY_DEMAND_DETAIL_OK, intent);
						break;
				}
				finish();
			}
		};
		commentTask.execute();
	}

	@Override
	protected void onPreFinish() {
		super.onPreFinish();
		// A comment task that is still running is cancelled as the screen closes.
		if (commentTask != null)
			commentTask.cancel(true);
	}
}
