/*
 * Binds each answer to a course question to a list row showing the answerer's avatar, name, time,
 * text and up to two reply previews, and routes taps either to AllReplyActivity or to deletion.
 * getView stores the TAnswer, and for reply views a reply index, as view tags, and the shared
 * listener fields read those tags back, so one listener instance serves every row. Deletions run
 * through BizDataAsyncTask and then update the in-memory lists and call notifyDataSetChanged. The
 * course given to setCourse is sent to AllReplyActivity and used in the delete permission check.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.talnetec.ixvaren.ui.teaching.course.AllReplyActivity;
import com.talnetec.ixvaren.ui.teaching.model.TAnswer;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TReply;
import com.talnetec.ixvaren.ui.teaching.util.PermissionDetector;
import com.talnetec.ixvaren.ui.teaching.util.TProblemUtil;

import java.util.List;

/**
 * 全部回答适配器
 */
public class TAnswerAdapter extends ZYAdapter {

	/**
	 * Read by every listener below, both for the creator id in permission checks and as the
	 * "tcourse" extra, so setCourse must be called before rows are touched or those listeners
	 * dereference null.
	 */
	private TCourse1 course;

	/**
	 * Long press on a whole answer row: offers deletion only when PermissionDetector allows it for
	 * the answer's author and the course creator; otherwise nothing happens.
	 */
	private View.OnLongClickListener convertViewLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			final TAnswer tAnswer = (TAnswer) v
					.getTag(R.string.convertview_clicklistener_tag);
			boolean delete = PermissionDetector.detectDeletePermission(tAnswer
					.getAnswerUser().getId(), course.getCreateUser().getId());
			if (delete) {
				new PromptOkCancel(context, true) {
					@Override
					protected void onOk() {
						deleteAnswer(tAnswer);
					}
				}.show(R.string.prompt, R.string.confirm_delete_answer);
			}
			// Returning false leaves the long press unconsumed even when the delete prompt was
			// shown.
			return false;
		}
	};

	/**
	 * Used only by the "more replies" view that appears when an answer has three or more replies;
	 * it opens the full reply list without a reply target.
	 */
	private View.OnClickListener MoreReplyclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TAnswer tAnswer = (TAnswer) v
					.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, AllReplyActivity.class);
			intent.putExtra("tanswer", tAnswer);
			intent.putExtra("tcourse", course);
			context.startActivity(intent);
		}
	};

	/**
	 * Long press on a reply preview: the row tag gives the answer and the R.integer.tag1 tag gives
	 * which of its replies (0 or 1) was pressed.
	 */
	private View.OnLongClickListener replyLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {

			final TAnswer tAnswer = (TAnswer) v
					.getTag(R.string.convertview_clicklistener_tag);

			// The index was set in getView, so it matches the reply list only as long as the list
			// has not changed since the row was bound.
			int position = (Integer) v.getTag(R.integer.tag1);
			final TReply reply = tAnswer.getReplies().get(position);

			// A null entry in the reply list ends handling without consuming the event.
			if (reply == null)
				return false;
			int userId = Integer.valueOf(reply.getUserId());
			boolean delete = PermissionDetector.detectDeletePermission(
					userId, course.getCreateUser().getId());
			if (delete) {
				new PromptOkCancel(context, true) {
					@Override
					protected void onOk() {
						deleteReply(tAnswer, reply);
					}
				}.show(R.string.prompt, R.string.confirme_delete_reply);
			}

			// Consumes the long press whether or not deletion was allowed.
			return true;
		}
	};

	/**
	 * Shared by both reply previews and ivMoreOperation; the tag1 index decides whether the reply
	 * screen opens addressed to a specific reply author.
	 */
	private View.OnClickListener replyClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// While this static flag is set, taps on the reply text are ignored, leaving them to
			// the span that set the flag.
			if(!TProblemUtil.MyClickableSpan.isWordClicked){
				TAnswer tAnswer = (TAnswer) v
						.getTag(R.string.convertview_clicklistener_tag);

				int position = (Integer) v.getTag(R.integer.tag1);

				Intent intent = new Intent(context, AllReplyActivity.class);
				intent.putExtra("tanswer", tAnswer);
				intent.putExtra("tcourse", course);

				// For index 0 or 1 the screen gets a prefilled "回复 name：" target from that reply's
				// author; ivMoreOperation's -1 skips this so the reply goes to the answer itself.
				if (position != -1) {
					intent.putExtra("treply_user_name", "回复 " + tAnswer.getReplies().get(position).getReplyUser()
							.getName() + "：");
				}

				context.startActivity(intent);
			}
		}
	};

	public TAnswerAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A recycled row already holds its ViewHolder under the viewholder tag, so findViewById
		// runs only once per inflated row.
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.item_teaching_all_answer, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}

		TAnswer answer = (TAnswer) baseModelList.get(position);

		// init data
		LoadImageUtil.loadImage(context, answer.getAnswerUser().getFace(),
				R.drawable.default_avatar, R.drawable.default_avatar,
				holder.ivQuizzerFace);
		holder.tvQuizzerName.setText(answer.getAnswerUser().getName());
		holder.tvQuizzerDate.setText(DatetimeUtil.convertDateTime(answer
				.getAddTime()));
		holder.tvAnswerText.setText(answer.getAnswerText());
		List<TReply> replyList = answer.getReplies();

		// Recycled rows may carry any earlier state, so each branch below sets the visibility,
		// text, tags and listeners it relies on.
		holder.llReply.setVisibility(View.VISIBLE);
		holder.tvReplyOne.setMovementMethod(LinkMovementMethod.getInstance());
		holder.tvReplyTwo.setMovementMethod(LinkMovementMethod.getInstance());

		// Branches by reply count: 0 hides the reply block, 1 shows one preview, 2 shows both, and
		// 3 or more show both plus a "more" line.
		if (replyList.size() == 0) {
			holder.llReply.setVisibility(View.GONE);
		} else if (replyList.size() == 1) {
			holder.llReply.setVisibility(View.VISIBLE);
			String replyUserName = replyList.get(0).getReplyUser().getName();
			int userId = replyList.get(0).getReplyUser().getId();
			holder.tvReplyOne.setText(TProblemUtil.setReplyContentOnEdit(
					replyUserName + "：", userId, context));
			holder.tvReplyOne.append(replyList.get(0).getReplyText());
			holder.tvReplyOne.setTag(R.string.convertview_clicklistener_tag,
					answer);
			// Index 0 tells replyClick and replyLongClick to use the first reply.
			holder.tvReplyOne.setTag(R.integer.tag1, 0);
			holder.tvReplyOne.setOnClickListener(replyClick);
			holder.tvReplyOne.setOnLongClickListener(replyLongClick);

			// Hiding these is needed because a recycled row may still show a second reply or
			// "more" line from an answer with more replies.
			holder.tvReplyTwo.setVisibility(View.GONE);
			holder.tvReplyMore.setVisibility(View.GONE);
		} else if (replyList.size() == 2) {
			holder.llReply.setVisibility(View.VISIBLE);
			String replyUser1Name = replyList.get(0).getReplyUser().getName();
			int userId = replyList.get(0).getReplyUser().getId();
			holder.tvReplyOne.setText(TProblemUtil.setReplyContentOnEdit(
					replyUser1Name + "：", userId, context));
			holder.tvReplyOne.append(replyList.get(0).getReplyText());
			holder.tvReplyOne.setTag(R.string.convertview_clicklistener_tag,
					answer);
			holder.tvReplyOne.setTag(R.integer.tag1, 0);
			holder.tvReplyOne.setOnClickListener(replyClick);

			holder.tvReplyTwo.setVisibility(View.VISIBLE);
			String replyUser2Name = replyList.get(1).getReplyUser().getName();
			userId = replyList.get(1).getReplyUser().getId();
			holder.tvReplyTwo.setText(TProblemUtil.setReplyContentOnEdit(
					replyUser2Name + "：", userId, context));
			holder.tvReplyTwo.append(replyList.get(1).getReplyText());
			holder.tvReplyTwo.setTag(R.string.convertview_clicklistener_tag,
					answer);
			holder.tvReplyTwo.setTag(R.integer.tag1, 1);
			holder.tvReplyTwo.setOnClickListener(replyClick);

			// With exactly two replies both previews get the long-press listener.
			holder.tvReplyOne.setOnLongClickListener(replyLongClick);
			holder.tvReplyTwo.setOnLongClickListener(replyLongClick);

			holder.tvReplyMore.setVisibility(View.GONE);

		} else {
			// Only the first two replies are previewed here; the rest are reached through
			// tvReplyMore.
			holder.llReply.setVisibility(View.VISIBLE);
			String replyUser1Name = replyList.get(0).getReplyUser().getName();
			int userId = replyList.get(0).getReplyUser().getId();
			holder.tvReplyOne.setText(TProblemUtil.setReplyContentOnEdit(
					replyUser1Name + "：", userId, context));
			holder.tvReplyOne.append(replyList.get(0).getReplyText());
			holder.tvReplyOne.setTag(R.string.convertview_clicklistener_tag,
					answer);
			holder.tvReplyOne.setTag(R.integer.tag1, 0);
			holder.tvReplyOne.setOnClickListener(replyClick);
			holder.tvReplyOne.setOnLongClickListener(replyLongClick);

			holder.tvReplyTwo.setVisibility(View.VISIBLE);
			String replyUser2Name = replyList.get(1).getReplyUser().getName();
			userId = replyList.get(1).getReplyUser().getId();
			holder.tvReplyTwo.setText(TProblemUtil.setReplyContentOnEdit(
					replyUser2Name + "：", userId, context));
			holder.tvReplyTwo.append(replyList.get(1).getReplyText());
			holder.tvReplyTwo.setTag(R.string.convertview_clicklistener_tag,
					answer);
			holder.tvReplyTwo.setTag(R.integer.tag1, 1);
			holder.tvReplyTwo.setOnClickListener(replyClick);
			holder.tvReplyTwo.setOnLongClickListener(replyLongClick);

			holder.tvReplyMore.setVisibility(View.VISIBLE);
			// The string is formatted with the total count, so with 5 replies it receives 5, not
			// the 3 hidden ones.
			holder.tvReplyMore.setText(context.getString(
					R.string.teaching_more_reply, replyList.size()));
			holder.tvReplyMore.setTag(R.string.convertview_clicklistener_tag,
					answer);
			holder.tvReplyMore.setTag(R.integer.tag1, -1);// -1标记查看所有回复
			holder.tvReplyMore.setOnClickListener(MoreReplyclick);
		}
		
		// The row's action icon reuses replyClick with index -1, opening the reply screen for a
		// new reply to this answer.
		holder.ivMoreOperation.setTag(R.string.convertview_clicklistener_tag,
				answer);
		holder.ivMoreOperation.setTag(R.integer.tag1, -1);// -1标记添加回复
		holder.ivMoreOperation.setOnClickListener(replyClick);

		// The answer is tagged on the row itself so convertViewLongClick can find it.
		convertView.setTag(R.string.convertview_clicklistener_tag, answer);
		convertView.setOnLongClickListener(convertViewLongClick);

		return convertView;
	}

	/**
	 * Deletes the answer on the server in doExecute, then drops it from the list and redraws only
	 * in onExecuteSucceeded.
	 */
	private void deleteAnswer(final TAnswer answer) {
		new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {

				TeachingBiz1.deleteAnswer(answer.getId());

				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {

				// Removes by object match, so the answer leaves the list even if its position
				// moved after the prompt opened.
				baseModelList.remove(answer);
				notifyDataSetChanged();
			}

		}.execute();
	}

	/**
	 * Deletes one reply on the server, then removes it from its parent answer's reply list, so the
	 * previews and reply count shown by getView change.
	 */
	private void deleteReply(final TAnswer answer, final TReply reply) {
		new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {

				TeachingBiz1.deleteAnswerReply(reply.getId());

				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {

				answer.getReplies().remove(reply);
				notifyDataSetChanged();
			}

		}.execute();
	}

	/**
	 * Caches the row's child views for one inflated item_teaching_all_answer layout.
	 */
	class ViewHolder {
		ImageView ivQuizzerFace;
		TextView tvQuizzerName;
		TextView tvQuizzerDate;
		TextView tvAnswerText;
		LinearLayout llReply;
		TextView tvReplyOne;
		TextView tvReplyTwo;
		TextView tvReplyMore;
		ImageView ivMoreOperation;

		public ViewHolder(View rootView) {
			ivQuizzerFace = (ImageView) rootView
					.findViewById(R.id.iv_quizzer_face);
			tvQuizzerName = (TextView) rootView
					.findViewById(R.id.tv_quizzer_name);
			tvQuizzerDate = (TextView) rootView
					.findViewById(R.id.tv_quizzer_date);
			tvAnswerText = (TextView) rootView
					.findViewById(R.id.tv_answer_text);
			llReply = (LinearLayout) rootView.findViewById(R.id.ll_reply);
			tvReplyOne = (TextView) rootView.findViewById(R.id.tv_reply_one);
			tvReplyTwo = (TextView) rootView.findViewById(R.id.tv_reply_two);
			tvReplyMore = (TextView) rootView.findViewById(R.id.tv_reply_more);
			ivMoreOperation = (ImageView)rootView.findViewById(R.id.iv_more_operation);
		}
	}

	public TCourse1 getCourse() {
		return course;
	}

	/**
	 * Must be set before users interact with rows; see the course field.
	 */
	public void setCourse(TCourse1 course) {
		this.course = course;
	}

}
