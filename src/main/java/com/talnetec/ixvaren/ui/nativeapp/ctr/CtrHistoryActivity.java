/*
 * Shows a course's check history and lets each entry be opened or deleted. init reads the "course"
 * extra, fills the header and starts getCtrHistory. On success the result is copied into
 * historyList, and setHistoryView appends a divider and an inflated row for each entry to
 * llContent, styling the last row as the bottom item. A tap opens CtrHistoryDetailActivity with
 * the entry; a long press leads, through an action list and a confirmation, to deleteOneHistory,
 * which removes the entry from historyList and its row and divider from llContent.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.CtrBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Course;
import com.talnetec.ixvaren.model.CtrHistory;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.widget.CtrLoadingView;

import java.util.ArrayList;
import java.util.List;

public class CtrHistoryActivity extends BaseActivity {

	private CtrLoadingView loadingView;
	private Course course;
	private List<BaseModel> historyList;
	private LinearLayout llContent;
	/**
	 * Each field holds the latest task of its kind, and every new call replaces the reference.
	 */
	private BizDataAsyncTask<Void> deleteOneHistoryTask;
	private BizDataAsyncTask<List<BaseModel>> getCtrHistoryTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ctr_history);
		llContentContainer.setBackgroundColor(0xf2ffffff);
		init();
	}

	private void init() {
		course = (Course) getIntent().getSerializableExtra("course");
		llContent = (LinearLayout) findViewById(R.id.ll_content);
		loadingView = (CtrLoadingView) findViewById(R.id.ctr_loading_view_id);
		loadingView.setOnReloadListener(new OnReloadListener() {

			@Override
			public void onReload() {
				getCtrHistory();
			}
		});

		TextView tvCourseName = (TextView) findViewById(R.id.tv_course_name);
		TextView tvCourseDesc = (TextView) findViewById(R.id.tv_course_desc);
		tvCourseName.setText(course.getName());
		// Type 0 courses show their description; any other type hides it entirely, taking no
		// space.
		if (course.getType() == 0) {
			tvCourseDesc.setText(course.getDescription());
		} else {
			tvCourseDesc.setVisibility(View.GONE);
		}
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		getCtrHistory();
	}

	private void getCtrHistory() {
		getCtrHistoryTask = new BizDataAsyncTask<List<BaseModel>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingView.showForLoading();
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				loadingView.hide();
				// A fresh copy, so removals in deleteOneHistory change only this activity's list.
				historyList = new ArrayList<BaseModel>();
				historyList.addAll(result);
				setHistoryView();
			}

			@Override
			protected List<BaseModel> doExecute() throws ZYException,
					BizFailure {
				List<BaseModel> result = CtrBiz.getCtrHistory(course.getId(),
						course.getType());
				return result;
			}

			@Override
			protected void onExecuteException(ZYException e) {
				super.onExecuteException(e);
				loadingView.showForError();
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				loadingView.showForError();
			}

		};

		getCtrHistoryTask.execute();
	}

	private void setHistoryView() {
		LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, this.getResources()
						.getDimensionPixelSize(R.dimen.common_line_size));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Children are appended as divider-then-row pairs, so when llContent starts with no
		// children, row i sits at index 2i+1 with its divider at 2i.
		for (int i = 0; i < historyList.size(); i++) {
			View divider = new View(this);
			divider.setBackgroundColor(0xff929cb0);
			llContent.addView(divider, contentLp);

			CtrHistory history = (CtrHistory) historyList.get(i);
			View historyItem = View.inflate(this, R.layout.item_ctr_history,
					null);
			TextView tvTime = (TextView) historyItem.findViewById(R.id.tv_time);
			TextView tvType = (TextView) historyItem.findViewById(R.id.tv_type);
			tvTime.setText(DatetimeUtil.toTimeString(history.getCtrTime(),
					"yyyy-MM-dd"));

			// Types 0, 1 and 2 get labels; any other value leaves the inflated layout's text as it
			// is.
			int ctrType = history.getCtrType();
			if (ctrType == 0) {
				tvType.setText(R.string.random_ctr);
			} else if (ctrType == 1) {
				tvType.setText(R.string.auto_ctr);
			} else if (ctrType == 2) {
				tvType.setText(R.string.nfc_ctr);
			}
			historyItem.setTag(history);
			historyItem.setOnClickListener(historyItemClickLis);
			historyItem.setOnLongClickListener(historyItemLongClickLis);
			llContent.addView(historyItem, lp);

			// Only the final row gets the bottom-item background.
			if (i == historyList.size() - 1) {
				historyItem
						.setBackgroundResource(R.drawable.ctr_student_bottom_item_bg_selector);
			}
		}
	}

	View.OnClickListener historyItemClickLis = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CtrHistory history = (CtrHistory) v.getTag();
			// The detail screen receives the course type through the history object.
			history.setCourseType(course.getType());

			Intent intent = new Intent(CtrHistoryActivity.this,
					CtrHistoryDetailActivity.class);
			intent.putExtra("ctr_history", history);
			CtrHistoryActivity.this.startActivity(intent);
			overridePendingTransition(R.anim.bottom_to_top,R.anim.none);
		}
	};

	View.OnLongClickListener historyItemLongClickLis = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			final CtrHistory history = (CtrHistory) v.getTag();
			showMoreActionDialog(history, v);
			// Returning true consumes the long press so no click follows it.
			return true;
		}

	};

	private void showMoreActionDialog(final CtrHistory history, final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.ctr_history_more_action,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only item 0 of the action array, delete, is handled; the other items do
						// nothing.
						switch (which) {
						// delete one ctr result
						case 0:
							showDeleteHistoryDialog(history, v);
							break;

						default:
							break;
						}
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showDeleteHistoryDialog(final CtrHistory history,
			final View v) {
		new PromptOkCancel(this) {

			@Override
			protected void onOk() {
				deleteOneHistory(history, v);
			}

		}.show(R.string.prompt_delete_one_ctr_history);
	}

	private void deleteOneHistory(final CtrHistory history, final View v) {
		deleteOneHistoryTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

			@Override
			protected void onExecuteSucceeded(Void result) {
				// List.remove(Object) matches by equals against the instance tagged on the row.
				historyList.remove(history);
				// Index and count are read before any removal. With children [d0, r0, d1, r1],
				// deleting r1 gives index 3 and count 4, removes r1 and then d1 at index 2, and
				// since 3 == count-1 restyles r0 as the new last row. Deleting r0 gives index 1,
				// removes r0 and then d0 at index 0, and leaves r1 as it was.
				int index = llContent.indexOfChild(v);
				int count = llContent.getChildCount();
				llContent.removeView(v);
				llContent.removeViewAt(index - 1);// remove the divider line
				if (index == count - 1) {// remove the last view item
					// When the list is empty there is no row left to restyle.
					if (historyList.size() > 0) {
						View itemView = llContent.getChildAt(llContent
								.getChildCount() - 1);
						itemView.setBackgroundResource(R.drawable.ctr_student_bottom_item_bg_selector);
					}
				}

			}

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				// The entry to delete is identified by the course id and its check time.
				CtrBiz.deleteOneHistory(course.getId(),
						history.getCtrTime());
				return null;
			}

		};
		deleteOneHistoryTask.execute();
	}

	@Override
	public void onClick(View v) {
		// The parent's click handling runs first, then the cancel button closes the screen.
		super.onClick(v);
		if (v.getId() == R.id.btn_cancel) {
			back();
		}
	}

	private void back() {
		CtrHistoryActivity.this.finish();
		CtrHistoryActivity.this.overridePendingTransition(R.anim.none, R.anim.top_to_bottom);

	}

	@Override
	public void onBackPressed() {
		back();
	}
}
