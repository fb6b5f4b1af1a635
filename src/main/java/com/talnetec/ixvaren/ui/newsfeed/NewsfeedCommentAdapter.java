/*
 * Binds Comment rows (avatar, name, rich content, time) into recycled list items and turns taps
 * into EventBus events for the screen that hosts the list. A tap on a row or on its content first
 * posts LoseFocusEvent. Unless a word span was tapped, it then either opens an operation dialog
 * for the author or an admin, or goes straight to replyComment. replyComment records the target
 * uid and posts ObtainFocusEvent, and NewsfeedCommentListActivity subscribes to both events to
 * show or hide its comment input.
 */
package com.talnetec.ixvaren.ui.newsfeed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Comment;
import com.talnetec.ixvaren.ui.home.action.WeiboActionContentAdapter;
import com.talnetec.ixvaren.ui.newsfeed.event.LoseFocusEvent;
import com.talnetec.ixvaren.ui.newsfeed.event.ObtainFocusEvent;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NewsfeedCommentAdapter extends WeiboActionContentAdapter{

	/**
	 * Uid of the comment last chosen for a reply; it stays 0 until replyComment runs and is read
	 * back through getCurrentUid.
	 */
	private int currentClickUid=0;
	
	public NewsfeedCommentAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// ViewHolder is stored under the viewholder tag key; recycled rows fetch that holder
		// instead of looking the views up again.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_newsfeed_comment_list, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}

		Comment comment = (Comment) baseModelList.get(position);
		
		LoadImageUtil.loadImage(context, comment.getUserface(), R.drawable.default_avatar, R.drawable.default_avatar, holder.ivAvatar);
		// Tags are rewritten on every bind because rows are recycled; otherwise a click would act
		// on the comment the row showed before.
		holder.ivAvatar.setTag(R.integer.global_image_tag_one, comment);
		holder.ivAvatar.setOnClickListener(avatarClickListener);
		
		//作者
		holder.tvName.setText(comment.getUname());
		//内容
		WeiboContentUtil.setCommentContet(context, comment, weibo, holder.tvContent);

		holder.tvTime.setText(DatetimeUtil.convertDateTime(comment.getTimestamp()));
		
		holder.tvContent.setTag(R.string.convertview_clicklistener_tag, comment);
		holder.tvContent.setOnClickListener(convertViewListener);
		
		convertView.setTag(R.string.convertview_clicklistener_tag, comment);
		convertView.setOnClickListener(convertViewListener);
		
		return convertView;
	}
	
	private View.OnClickListener avatarClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			CommonOperation.showUserInfo(((Comment) view.getTag(R.integer.global_image_tag_one)).getUid(), context);
		}
	};
	
	private View.OnClickListener convertViewListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			EventBus.getDefault().post(new LoseFocusEvent(v));
			// When MyClickableSpan.isWordClicked is set, the row action is skipped, but the
			// focus-loss event above has already been posted.
			if (!WeiboContentUtil.MyClickableSpan.isWordClicked) {
				final Comment comment = (Comment) v.getTag(R.string.convertview_clicklistener_tag);
				if (comment.getCommentId() < 0) {
					return;
				}
				// The comment's author or an admin gets the operation dialog; anyone else replies
				// directly.
				if (comment.getUid() == App.getCurrentUser().getId() || App.getCurrentUser().isAdmin()) {
					showCommentOperationDialog(comment);
				} else {
					replyComment(comment);
				}

			}
		}
		
	};
	
	private void showCommentOperationDialog(final Comment comment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(R.array.comment_operation,
				new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only index 0 of the comment_operation items is handled, and it leads to
						// a reply; any other index does nothing here.
						switch (which) {
							case 0:
								replyComment(comment);
								break;
								
							default:
								break;
						}
					}
				});
		builder.setCancelable(true);
		builder.create().show();
	}
	
	private void replyComment(Comment comment) {
		currentClickUid=comment.getUid();
		EventBus.getDefault().post(
				new ObtainFocusEvent(comment));
	}
	
	public int getCurrentUid() {
		return currentClickUid;
	}
	
	
	class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvContent;
		TextView tvTime;

		public ViewHolder(View view) {
			ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
			tvName = (TextView) view.findViewById(R.id.tv_name);
			tvContent = (TextView) view.findViewById(R.id.tv_comment_content);
			tvTime = (TextView) view.findViewById(R.id.tv_time);
		}
	}

}
