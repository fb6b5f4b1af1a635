/*
 * Shows each question of a course as a row with the asker's avatar, name, time, answer count,
 * title and text, opening TProblemDetailActivity on tap and offering deletion on long press.
 * getView tags each row with its TProblem, and the two shared listeners read that tag back. The
 * course from setCourse is sent to the detail screen and its creator id goes into the delete
 * permission check, so setCourse must run before rows are touched.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.course.TProblemDetailActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TProblem;
import com.talnetec.ixvaren.ui.teaching.util.PermissionDetector;

import java.util.List;

public class TProblemAdapter extends ZYAdapter {

	/**
	 * Null until setCourse is called; both listeners read it.
	 */
	private TCourse1 tCourse;
	/**
	 * One instance serves every row; the row tag tells it which question was tapped.
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TProblem tProblem = (TProblem) v
					.getTag(R.string.convertview_clicklistener_tag);

			Intent intent = new Intent(context,
					TProblemDetailActivity.class);
			intent.putExtra("tproblem", tProblem);
			intent.putExtra("tcourse", tCourse);
			context.startActivity(intent);
		}
	};

	private View.OnLongClickListener longClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			final TProblem tProblem = (TProblem) v
					.getTag(R.string.convertview_clicklistener_tag);
			// Deletion is offered when PermissionDetector allows it for the question's author and
			// the course creator.
			boolean delete = PermissionDetector.detectDeletePermission(tProblem
					.getUser().getId(), tCourse.getCreateUser().getId());
			if (delete) {
				new PromptOkCancel(context, true) {
					@Override
					protected void onOk() {
						deleteQqestion(tProblem);
					}
				}.show(R.string.prompt, R.string.confirm_delete_question);
			}

			// The long-press is consumed only when deletion is offered, so the click does not also fire.
			return delete;
		}
	};

	public TProblemAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
	}

	public void setCourse(TCourse1 tCourse) {
		this.tCourse = tCourse;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// Inflates a new row only when there is none to recycle, storing its ViewHolder as a tag
		// for later reuse.
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.item_teaching_all_problem, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}

		TProblem tProblem = (TProblem) baseModelList.get(position);

		// init data
		LoadImageUtil.loadImage(context, tProblem.getUser().getFace(),
				R.drawable.default_avatar, R.drawable.default_avatar,
				holder.ivQuizzerFace);
		holder.tvQuizzerName.setText(tProblem.getUser().getName());
		holder.tvQuizzerDate.setText(DatetimeUtil.convertDateTime(tProblem
				.getAddTime()));
		// The answer count is formatted into the theaching_answerer_number string.
		holder.tvAnswererNumber.setText(context.getString(
				R.string.theaching_answerer_number, tProblem.getAnswerCount()));
		holder.tvQuizzerTitle.setText(tProblem.getTitle());
		holder.tvQuizzerSummury.setText(tProblem.getProblemText());

		// Re-tagging on every bind keeps a recycled row pointing at its current question rather
		// than the one it showed before.
		convertView.setTag(R.string.convertview_clicklistener_tag, tProblem);
		convertView.setOnClickListener(click);
		convertView.setOnLongClickListener(longClick);

		return convertView;
	}

	/**
	 * Calls the server delete in doExecute and removes the question from the list only in
	 * onExecuteSucceeded.
	 */
	private void deleteQqestion(final TProblem tProblem) {
		new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				TeachingBiz1.deleteQuestion(tProblem.getId());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {

				// Removal is by object, so it still works if the list shifted while the prompt was
				// open.
				baseModelList.remove(tProblem);
				notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * Holds the child views of one item_teaching_all_problem row.
	 */
	class ViewHolder {
		ImageView ivQuizzerFace;
		TextView tvQuizzerName;
		TextView tvAnswererNumber;
		TextView tvQuizzerDate;
		TextView tvQuizzerTitle;
		TextView tvQuizzerSummury;

		public ViewHolder(View rootView) {
			ivQuizzerFace = (ImageView) rootView
					.findViewById(R.id.iv_quizzer_face);
			tvQuizzerName = (TextView) rootView
					.findViewById(R.id.tv_quizzer_name);
			tvAnswererNumber = (TextView) rootView
					.findViewById(R.id.tv_answerer_number);
			tvQuizzerDate = (TextView) rootView
					.findViewById(R.id.tv_quizzer_date);
			tvQuizzerTitle = (TextView) rootView
					.findViewById(R.id.tv_quizzer_title);
			tvQuizzerSummury = (TextView) rootView
					.findViewById(R.id.tv_quizzer_summury);
		}
	}
}
