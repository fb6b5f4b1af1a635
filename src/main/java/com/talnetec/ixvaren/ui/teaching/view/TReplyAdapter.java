/*
 * Lists the replies to one answer, showing the author name, reply text and time. Tapping a row or
 * long-pressing it is passed to the OnReplyItemClickListener the caller supplies, while tapping
 * the author name opens UserInfoActivity for that user. getView tags the row with its TReply and
 * the name view with its TUser1, and the shared listeners read those tags back.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;
import com.talnetec.ixvaren.ui.teaching.model.TReply;
import com.talnetec.ixvaren.ui.teaching.model.TUser1;

import java.util.List;

public class TReplyAdapter extends ZYAdapter {

	/**
	 * Must be set before rows are tapped or long-pressed; both row listeners call it without a
	 * null check.
	 */
	private OnReplyItemClickListener onReplyItemClickListener;
	/**
	 * Passes the tapped row's reply to the listener.
	 */
	private View.OnClickListener replyclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TReply tReply = (TReply) v
					.getTag(R.string.convertview_clicklistener_tag);

			onReplyItemClickListener.onReplyItemClick(tReply);
		}
	};

	private View.OnLongClickListener replyLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			TReply tReply = (TReply) v
					.getTag(R.string.convertview_clicklistener_tag);

			// Deletion or other long-press handling belongs to the listener; true consumes the
			// event, so the row's click does not also fire.
			onReplyItemClickListener.onReplyItemLongClick(tReply);

			return true;
		}
	};

	/**
	 * Attached only to the name view, so a tap there opens the author's profile instead of
	 * reaching the row's click handler.
	 */
	private View.OnClickListener usernameclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TUser1 tUser = (TUser1) v
					.getTag(R.string.convertview_clicklistener_tag);

			Intent intent = new Intent(context, UserInfoActivity.class);
			// The author's id is passed under "key_user_id".
			intent.putExtra("key_user_id", tUser.getId());
			context.startActivity(intent);
		}
	};

	public TReplyAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
	}

	public void setOnReplyItemClickListener(
			OnReplyItemClickListener onReplyItemClickListener) {
		this.onReplyItemClickListener = onReplyItemClickListener;
	}

	/**
	 * Recycles rows through the ViewHolder tag and re-binds the tags and listeners every time so
	 * they match the current reply.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.item_teaching_all_reply, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}

		TReply tReply = (TReply) baseModelList.get(position);

		// init data
		String replyUserName = tReply.getReplyUser().getName();
		holder.tvReplyUserName.setText(replyUserName + "：");
		// The name view carries the author, not the reply, because usernameclick needs the user
		// id.
		holder.tvReplyUserName.setTag(R.string.convertview_clicklistener_tag,
				tReply.getReplyUser());
		holder.tvReplyUserName.setOnClickListener(usernameclick);
		
		holder.tvReplyContent.setText(tReply.getReplyText());
		holder.tvReplyDate.setText(DatetimeUtil.convertDateTime(tReply
				.getAddTime()));

		// Tagging the row lets replyclick and replyLongClick find the reply to report.
		convertView.setTag(R.string.convertview_clicklistener_tag, tReply);
		convertView.setOnClickListener(replyclick);
		convertView.setOnLongClickListener(replyLongClick);

		return convertView;
	}

	/**
	 * Holds the child views of one item_teaching_all_reply row.
	 */
	class ViewHolder {
		TextView tvReplyUserName;
		TextView tvReplyDate;
		TextView tvReplyContent;

		public ViewHolder(View rootView) {
			tvReplyUserName = (TextView) rootView
					.findViewById(R.id.tv_reply_user_name);
			tvReplyDate = (TextView) rootView.findViewById(R.id.tv_reply_date);
			tvReplyContent = (TextView) rootView
					.findViewById(R.id.tv_reply_content);
		}
	}

	/**
	 * Implemented by the screen that owns the list; it gets the TReply behind the tapped or
	 * long-pressed row.
	 */
	public interface OnReplyItemClickListener {
		void onReplyItemClick(TReply tReply);
		void onReplyItemLongClick(TReply tReply);
	}
}
