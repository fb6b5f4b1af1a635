/*
 * Lets the user browse a cloud disk and pick files, then posts the picks to the caller on the
 * event bus. On create it reads the caller's request id and any preselected files, then runs a
 * login task whose token goes to the root list view and its adapter. Folder and search pages are
 * pushed as fragments onto fragmentCache and popped by doBack. A single selection list is shared
 * by reference with every adapter and fragment, so a toggle anywhere changes what OK sends.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.biz.UserBiz;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.event.OnSelectedCloudFileOkEvent;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ChooseCloudFileActivity extends BaseHeaderActivity {

	private static final int FRAGMENT_CONTAINER_ID = R.id.fl_fragemnt_container;

	/**
	 * This is -1 when the caller passed no value under "key_string", and it is sent back in the OK
	 * event.
	 */
	private long requestId; // 调用者传来的识别码

	/**
	 * Fragments shown above the root list, newest last; when it is empty, back closes the
	 * activity.
	 */
	private List<CloudNodeFragment> fragmentCache = new ArrayList<CloudNodeFragment>();
	private List<CloudNode> curSelectedCloudFileList = new ArrayList<CloudNode>(); // 要使用的云文件列表

	private CloudNodeListView lv;
	private LoadingView loadingView;
	private TextView tvOk;

	private String token;
	private BizDataAsyncTask<String> loginTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_cloud_file);
		setHeaderCenterTextRes(R.string.my_file);
		setHeaderRightTextRes(R.string.cancel);

		init();
		login();
	}

	private void init() {
		Intent intent = getIntent();
		requestId = intent.getLongExtra("key_string", -1);
		@SuppressWarnings("unchecked")
		ArrayList<CloudNode> selectedCloudFileList = (ArrayList<CloudNode>) intent
				.getSerializableExtra("current_selected_cloud_files");

		tvOk = (TextView) findViewById(R.id.tv_ok);
		// Preselected files are copied into the shared list and counted on OK; for example, two
		// files show the ok label followed by "(2)".
		if (selectedCloudFileList != null && selectedCloudFileList.size() != 0) {
			curSelectedCloudFileList.addAll(selectedCloudFileList);
			tvOk.setText(getString(R.string.ok) + "("
					+ curSelectedCloudFileList.size() + ")");
		}
		tvOk.setOnClickListener(this);
		findViewById(R.id.ll_search).setOnClickListener(this);

		lv = (CloudNodeListView) findViewById(R.id.lv);

		loadingView = (LoadingView) findViewById(R.id.prompt_view);
		loadingView.setOnReloadListener(new OnReloadListener() {

			@Override
			public void onReload() {
				login();
			}
		});
	}

	/**
	 * The token from UserBiz.login is stored before the adapter is built, so adapters and
	 * fragments created later receive it; until then the field is null. A reload from the error
	 * view repeats this whole login.
	 */
	private void login() {
		loginTask = new BizDataAsyncTask<String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingView.showForLoading();
			}

			@Override
			protected void onPostExecute(Boolean isSuccess) {
				super.onPostExecute(isSuccess);
				if (isSuccess) {
					loadingView.hide();
				} else {
					loadingView.showForError();
				}
			}

			@Override
			protected String doExecute() throws ZYException, BizFailure {
				return UserBiz.login(App.getToken());
			}

			@Override
			protected void onExecuteSucceeded(String result) {
				token = result;
				lv.setToken(token);

				List<BaseModel> list = new ArrayList<BaseModel>();
				CloudNodeAdapter adapter = new CloudNodeAdapter(list,
						ChooseCloudFileActivity.this);
				// The adapter gets the shared list itself, so its toggles land in
				// curSelectedCloudFileList.
				adapter.setSelectedCloudNodeList(curSelectedCloudFileList);
				adapter.setToken(token);
				lv.setAdapter(adapter);

			}
		};
		loginTask.execute();
	}

	/**
	 * Each pushed fragment gets the shared list and the token before commit, because it reads them
	 * in onActivityCreated.
	 */
	public void showNextFragment(CloudNodeFragment fragment) {
		fragment.setCurSelectedCloudNodeList(curSelectedCloudFileList);
		fragment.setToken(token);

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right,
				R.anim.right_to_left, R.anim.left_to_right);
		ft.add(FRAGMENT_CONTAINER_ID, fragment);

		// Only the first push turns the header's left button into a Back label with an arrow;
		// doBack restores it when the stack empties.
		if (fragmentCache.size() == 0) {
			tvHeaderLeft.setText(R.string.back);
			Drawable drawable = getResources().getDrawable(
					R.drawable.btn_return_white_selector);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			tvHeaderLeft.setCompoundDrawables(drawable, null, null, null);
			tvHeaderLeft.setBackgroundDrawable(null);

		}

		fragmentCache.add(fragment);

		// Fragments are not put on the back stack, so onBackPressed routes to doBack to pop them.
		ft.commit();
	}

	public void onUpdateSelectedNode() {
		int size = curSelectedCloudFileList.size();

		if (size == 0) {
			tvOk.setText(R.string.ok);
		} else {
			tvOk.setText(getString(R.string.ok) + "(" + size + ")");
		}
	}

	@Override
	protected void onClickHeaderLeft() {
		doBack();
	}

	@Override
	protected void onClickHeaderRight() {
		// Cancel closes the activity without posting, so the caller gets no result.
		finish();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		switch (view.getId()) {
		case R.id.ll_search:
			CloudNodeSearchFragment fragment = new CloudNodeSearchFragment();
			fragment.setToken(token);
			showNextFragment(fragment);
			break;
		case R.id.tv_ok:
			// With nothing selected, OK only shows a message and keeps the activity open.
			if (curSelectedCloudFileList.size() == 0) { // 一个文件都没被选择
				App.Logger.t(this, R.string.no_selected_any_file);
				return;
			}
			
			// The posted list is the live shared list, not a copy.
			EventBus.getDefault().post(
					new OnSelectedCloudFileOkEvent(requestId,
							curSelectedCloudFileList));
			finish();
			break;
		}
	}

	/**
	 * Removes the newest fragment from the screen and from fragmentCache together, so the two stay
	 * in step.
	 */
	private void doBack() {
		if (fragmentCache.size() == 0) {
			finish();
			return;
		}

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right,
				R.anim.right_to_left, R.anim.left_to_right);
		ft.remove(fragmentCache.get(fragmentCache.size() - 1));
		fragmentCache.remove(fragmentCache.size() - 1);

		if (fragmentCache.size() == 0) {
			tvHeaderLeft.setText("");
			tvHeaderLeft.setCompoundDrawables(null, null, null, null);
			tvHeaderLeft.setBackgroundResource(R.drawable.btn_return_white_1_selector);
		}

		ft.commit();
	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	@Override
	protected int getHeaderViewRes() {
		return R.layout.create_message_header;
	}
}
