/*
 * Shows the students recorded for one past roll call and lets the user correct each student's
 * attendance status. The CtrHistory passed in the intent identifies the roll call, and a
 * background task loads its student list. Only after that load succeeds are the list adapter and
 * the search box wired up. Picking a row opens a status chooser, then a confirmation prompt, then
 * a server update. The new status is written to the model first and set back to the old value if
 * the update task reports an exception or failure.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.CtrBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.CtrHistory;
import com.talnetec.ixvaren.model.Student;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.widget.CtrLoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * 点名记录详细
 */
public class CtrHistoryDetailActivity extends BaseActivity {
	/**
	 * Identifies the roll call; its course id, time, course type and roll-call type are sent with
	 * both the detail load and each status update.
	 */
	private CtrHistory history;
	private ListView lvHistory;
	private SelfAdapter adapter;

	private CtrLoadingView loadingView;
	
	/**
	 * Full result of the last successful load; the search filter always reads from this list.
	 */
	private List<BaseModel> allStudentList;

	private EditText edtKey;

	/**
	 * The list the adapter shows; filtering clears and refills this same object, so the adapter
	 * sees changes without being rebuilt.
	 */
	private List<BaseModel> curStudentList;
	
	/**
	 * Kept in a field so the reload listener can start a fresh task each time.
	 */
	private BizDataAsyncTask<List<BaseModel>> getDetailTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ctr_history_detail);
		llContentContainer.setBackgroundColor(0xf2ffffff);
		init();
	}

	/**
	 * The reload listener and the first load both go through getDetail, so a retry after an error
	 * repeats the whole load.
	 */
	private void init() {
		// Read with the key "ctr_history"; every later request dereferences it.
		history = (CtrHistory) getIntent().getSerializableExtra("ctr_history");
		lvHistory = (ListView) findViewById(R.id.lv_student);

		loadingView = (CtrLoadingView) findViewById(R.id.ctr_loading_view_id);
		loadingView.setOnReloadListener(new OnReloadListener() {
			@Override
			public void onReload() {
				getDetail();
			}
		});
		
		edtKey = (EditText) findViewById(R.id.edt_key);

		findViewById(R.id.btn_cancel).setOnClickListener(this);

		getDetail();
	}

	/**
	 * Rebuilds curStudentList in place from allStudentList, keeping students whose isMatching
	 * accepts the trimmed key.
	 */
	private void searchMatchingStudent(String key) {
		curStudentList.clear();
		// An empty key copies in the whole list first.
		if (key.equals("")) {
			curStudentList.addAll(allStudentList);
		}

		for (int i = 0; i < allStudentList.size(); i++) {
			Student t = (Student) allStudentList.get(i);
			if (t.isMatching(key)) {
				curStudentList.add(t);
			}
		}
	}

	/**
	 * Must run after curStudentList exists, because the adapter is built over that exact list
	 * object.
	 */
	private void setStudentView() {
		edtKey.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed so that surrounding spaces do not change the match.
				String key = s.toString().trim();
				searchMatchingStudent(key);
				// The list was changed in place, so a notify is enough to redraw it.
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.iv_search).setOnClickListener(this);
		
		adapter = new SelfAdapter(curStudentList, this);
		lvHistory.setAdapter(adapter);
	}
	
	/**
	 * Shows the loading view while the request runs, hides it on success and switches it to its
	 * error state on exception or failure, where its reload listener can retry.
	 */
	private void getDetail() {
		getDetailTask = new BizDataAsyncTask<List<BaseModel>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingView.showForLoading();
			}
			
			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				// The working list is a copy, so filtering never removes entries from
				// allStudentList.
				allStudentList = result;
				curStudentList = new ArrayList<BaseModel>();
				curStudentList.addAll(allStudentList);
				loadingView.hide();
				
				// Building the adapter here means rows can only be tapped once the data is
				// present.
				setStudentView();
			}
			
			@Override
			protected List<BaseModel> doExecute() throws ZYException,
					BizFailure {
				// The lookup uses the course type from the history; the update request further
				// down sends the roll-call type instead.
				return CtrBiz.getCtrHistoryDetail(history.getCourseId(), history.getCtrTime(),
						history.getCourseType());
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
		getDetailTask.execute();
	}

	/**
	 * Turns the chosen status into a readable label for the confirmation text; a status with no
	 * case here leaves the label empty.
	 */
	private void showUpdateStatusPromptDialog(final Student student, final int newStatus) {
		String status = "";
		switch (newStatus) {
		case Student.ATTENDED:
			status = getString(R.string.attended);
			break;
		case Student.UNATTENED:
			status = getString(R.string.unattended);
			break;
		case Student.COME_LATE:
			status = getString(R.string.come_late);
			break;
		case Student.LEAVE_EARLY:
			status = getString(R.string.leave_early);
			break;
		}
		// The status changes only when the user confirms; cancelling leaves the model untouched.
		PromptOkCancel prompt = new PromptOkCancel(this) {
			@Override
			protected void onOk() {
				// The old value is captured before the change so the update task can restore it if
				// the request fails.
				int oldStatus = student.getStatus();
				student.setStatus(newStatus);
				update(student, oldStatus);
			}
		};
		prompt.show(getString(R.string.prompt_update_status, student.getName(), status));
	}

	private void update(final Student student, final int oldStatus) {
		// The model already holds the new status here, so doExecute sends student.getStatus() as
		// the new value.
		BizDataAsyncTask<Void> updTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				CtrBiz.updateOneCtrHistoryStatus(history.getCourseId(), history.getCtrTime(), 
						student.getId(), student.getStatus(), history.getCtrType(), student.getName());
				return null;
			}
			
			@Override
			protected void onExecuteSucceeded(Void result) {
				// The row's status text and colour come from the model, so a notify shows the
				// confirmed status.
				adapter.notifyDataSetChanged();
			}
			
			@Override
			protected void onExecuteException(ZYException e) {
				super.onExecuteException(e);
				// Sets the model back to the status it had before the dialog.
				student.setStatus(oldStatus);
			}
			
			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				student.setStatus(oldStatus);
			}
		};
		updTask.execute();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_cancel:
			back();
			break;
		}
	}
	
	/**
	 * Finishing first and then overriding the transition makes the screen slide out top to bottom.
	 */
	private void back() {
		finish();
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}

	@Override
	public void onBackPressed() {
		// Sends the system back key through the same exit animation as the cancel button.
		back();
	}

	/**
	 * Binds each Student to a row with name, id and a coloured status label; one shared listener
	 * serves every row.
	 */
	private class SelfAdapter extends ZYAdapter {
		/**
		 * Reads the student stored on the tapped row and offers the status list with the current
		 * status checked. The chosen position is treated as the new status value, so the order of
		 * R.array.ctr_student_status must match the Student status constants.
		 */
		View.OnClickListener lis = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Student student = (Student) v.getTag(R.string.convertview_clicklistener_tag);
				final int oldStatus = student.getStatus();
				AlertDialog.Builder b = new AlertDialog.Builder(CtrHistoryDetailActivity.this);
				b.setSingleChoiceItems(R.array.ctr_student_status, oldStatus, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int newStatus) {
						dialog.dismiss();
						// Choosing the status already set closes the dialog with no prompt.
						if (newStatus == oldStatus) {
							return;
						}
						showUpdateStatusPromptDialog(student, newStatus);
					}
				});
				b.create().show();
			}
		};

		public SelfAdapter(List<BaseModel> baseModelList, Context context) {
			super(baseModelList, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View retView;
			// A new row is inflated only when there is no recycled view; otherwise its cached
			// holder is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				retView = View.inflate(context,
						R.layout.item_ctr_history_student, null);
				holder.tvName = (TextView) retView.findViewById(R.id.tv_name);
				holder.tvStudentId = (TextView) retView
						.findViewById(R.id.tv_student_id);
				holder.tvStatus = (TextView) retView
						.findViewById(R.id.tv_status);
				retView.setTag(R.string.convertview_viewholder_tag, holder);
			} else {
				holder = (ViewHolder) convertView
						.getTag(R.string.convertview_viewholder_tag);
				retView = convertView;
			}

			Student item = (Student) baseModelList.get(position);
			holder.tvName.setText(item.getName());
			// The id is wrapped in brackets, for example 1024 is shown as "(1024)".
			holder.tvStudentId.setText("(" + item.getId() + ")");
			holder.tvStatus.setText(item.getStatusStringRes());
			holder.tvStatus.setTextColor(context.getResources().getColor(item.getStatusColorRes()));
			// Set on every bind because a recycled row may now show a different student than the
			// one it was built for.
			retView.setTag(R.string.convertview_clicklistener_tag, item);
			retView.setOnClickListener(lis);

			return retView;
		}

		private class ViewHolder {
			private TextView tvName;
			private TextView tvStudentId;
			private TextView tvStatus;
		}
	}
}
