/*
 * Renders a weibo's comments as list rows and handles the actions a row offers: opening the
 * commenter's profile, replying, playing an attached voice clip, and deleting. getView binds each
 * Comment to a recycled row and attaches shared click listeners, which read the Comment back from
 * view tags. Audio clicks go to the ZYAudioPlayer singleton, whose status callback calls
 * notifyDataSetChanged so getView redraws the play, loading and playing icons. Deletion runs
 * through a BizDataAsyncTask that calls the server, updates the weibo's stored comment count, then
 * removes the row and posts an InsertOrUpdateWeiboEvent. The context must be an Activity for
 * replies and a BaseActivity for deletes, since both cast it.
 */
package com.talnetec.ixvaren.ui.home.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Comment;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.CreateWeiboActivity;
import com.talnetec.ixvaren.ui.home.event.InsertOrUpdateWeiboEvent;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WeiboCommentAdapter1 extends WeiboActionContentAdapter {
	
	
	/**
	 * Holds the most recently started delete task; each new deletion replaces it.
	 */
	private BizDataAsyncTask<Void> deleteCommentTask;

	public WeiboCommentAdapter1(List<BaseModel> list, Context context) {
		super(list, context);
	}

	/**
	 * A new row is inflated and its views cached in a ViewHolder under a dedicated tag key, while
	 * a recycled row gets its holder back from that key. The bindings below run on every call
	 * because a recycled row may still show a previous comment.
	 */
	@SuppressLint("ViewTag")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_comment_list1,
					null);
			holder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_comment_content);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.ivReply = (ImageView) convertView
					.findViewById(R.id.iv_reply_comment);
			holder.voiceView = convertView
					.findViewById(R.id.voice_view);
			holder.ivStartPlay = (ImageView) convertView
					.findViewById(R.id.iv_start_play);
			holder.ivLoading = (RotatableImageView) convertView
					.findViewById(R.id.iv_loading);
			holder.ivPlaying = (AudioPlayingImageView) convertView
					.findViewById(R.id.iv_audio_playing);
			holder.tvDuration = (TextView) convertView
					.findViewById(R.id.tv_audio_durantion);
			// The holder and the row's comment are stored under two different tag keys on the same
			// view, so neither overwrites the other.
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}

		Comment comment = (Comment) baseModelList.get(position);
	
		LoadImageUtil.loadImage(context, comment.getUserface(),
				R.drawable.default_avatar, R.drawable.default_avatar,
				holder.ivAvatar);
		// The avatar listener reads the comment back from this tag to find whose profile to open.
		holder.ivAvatar.setTag(R.integer.global_image_tag_one, comment);
		holder.ivAvatar.setOnClickListener(avatarClickListener);
		holder.tvName.setText(comment.getUname());
		
		WeiboContentUtil.setCommentContet(context, comment, weibo, holder.tvContent);
		
		holder.tvTime.setText(DatetimeUtil.convertDateTime(comment
				.getTimestamp()));
		// The reply icon is hidden on the signed-in user's own comments, matched by comparing the
		// commenter's uid with the current user's id.
		if (comment.getUid() == App.getCurrentUser().getId()) {
			holder.ivReply.setVisibility(View.GONE);
		} else {
			holder.ivReply.setVisibility(View.VISIBLE);
			holder.ivReply.setTag(R.integer.global_image_tag_two, comment);
			holder.ivReply.setOnClickListener(replyCommentListener);
		}
		// A comment without audio hides the whole voice block; with audio, the block carries the
		// ZYAudio as its plain tag for audioClickList.
		ZYAudio audio = comment.getAudio();
		if(audio==null){
			holder.voiceView.setVisibility(View.GONE);
		}else{
			holder.voiceView.setVisibility( View.VISIBLE);
			holder.voiceView.setTag(audio);
			holder.voiceView.setOnClickListener(audioClickList);
			// Duration is followed by a double-quote character, e.g. 12 is shown as 12".
			holder.tvDuration.setText(audio.getDuration()+"\"");
			
			// Each of the three known statuses shows one indicator: the play icon when idle, the
			// animated playing view while playing, and the spinning loader while loading.
			if(audio.getStatus()==ZYAudio.AudioStatus.IDLE){
				holder.ivStartPlay.setVisibility(View.VISIBLE);
				holder.ivPlaying.hide();
				holder.ivLoading.hideFinishAnim();
			}else if(audio.getStatus()==ZYAudio.AudioStatus.PLAYING){
				holder.ivStartPlay.setVisibility(View.GONE);
				holder.ivPlaying.show();
				holder.ivLoading.hideFinishAnim();
			}else if(audio.getStatus()==ZYAudio.AudioStatus.LOADING){
				holder.ivStartPlay.setVisibility(View.GONE);
				holder.ivPlaying.hide();
				holder.ivLoading.showStartAnim();
			}
			
			
		}
		// The content text and the whole row share one handler and the same comment, so tapping
		// either behaves alike.
		holder.tvContent.setTag(R.string.convertview_clicklistener_tag, comment);
		holder.tvContent.setOnClickListener(convertViewListener);
		convertView.setTag(R.string.convertview_clicklistener_tag, comment);
		convertView.setOnClickListener(convertViewListener);

		return convertView;
	}



	/**
	 * For the comment's author, an admin, or the weibo's owner, a row tap opens a reply/delete
	 * menu; anyone else goes straight to the reply screen.
	 */
	private View.OnClickListener convertViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When the flag shows a clickable word in the content was tapped, the row action is
			// skipped.
			if (WeiboContentUtil.MyClickableSpan.isWordClicked)
				return;
			Comment comment = (Comment) v
					.getTag(R.string.convertview_clicklistener_tag);
			// Comments with a negative id get neither the menu nor a reply.
			if (comment.getCommentId() < 0) {
				return;
			}
			
			if (comment.getUid() == App.getCurrentUser().getId() ||
					App.getCurrentUser().isAdmin() ||
					App.getCurrentUser().getId() == weibo.getUid()) {
				showCommentOperationDialog(comment);
			} else {
				replyComment(comment);
			}
		}
	};

	/**
	 * Reply icon handler; it has no permission check because getView only shows the icon on other
	 * users' comments.
	 */
	private View.OnClickListener replyCommentListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Comment comment = (Comment) v
					.getTag(R.integer.global_image_tag_two);
			if (comment.getCommentId() < 0) {
				return;
			}
			replyComment(comment);
		}
	};

	/**
	 * Opens the profile of the comment's author, taken from the avatar's tag.
	 */
	private View.OnClickListener avatarClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CommonOperation.showUserInfo(
					(((Comment) v.getTag(R.integer.global_image_tag_one)))
							.getUid(), context);
		}
	};

	/**
	 * Opens CreateWeiboActivity in comment mode with the weibo, the replied-to comment id, and a
	 * name prefix built as name(uid): , e.g. "lee(42): " for user lee with uid 42; the result
	 * comes back to the hosting Activity under RequestCode.COMMENT_WEIBO.
	 */
	private void replyComment(Comment comment) {
		Intent intent = new Intent(context, CreateWeiboActivity.class);
		intent.putExtra(AppConfig.ActionCode.ACTION_KEY,
				AppConfig.ActionCode.COMMENT_WEIBO);
		intent.putExtra("data", weibo);
		intent.putExtra("commentId", comment.getCommentId());
		intent.putExtra("username", comment.getUname() + "("
				+ comment.getUid() + "): ");
		((Activity) context).startActivityForResult(intent,
				AppConfig.RequestCode.COMMENT_WEIBO);
	}

	/**
	 * Child views of one row, cached so rebinding avoids repeated findViewById lookups.
	 */
	private class ViewHolder { 
		ImageView ivAvatar; 
		TextView tvName;
		TextView tvContent;
		TextView tvTime;
		ImageView ivReply;
		View voiceView;		
		TextView tvDuration;
		ImageView ivStartPlay;
		RotatableImageView ivLoading;
		AudioPlayingImageView ivPlaying;
	} 

	/**
	 * Hands the clicked clip, read from the voice block's tag, to the shared ZYAudioPlayer
	 * together with the status listener.
	 */
	View.OnClickListener audioClickList = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			
			ZYAudio ab=(ZYAudio)v.getTag();
			ZYAudioPlayer.getInstance().manageAudio(ab, audioStatusChangeLis);
		}
	};
	/**
	 * Any status change redraws the whole list, and getView then picks icons from each clip's
	 * current status.
	 */
	private ZYAudioPlayer.OnAudioStatusChangeListener audioStatusChangeLis=new ZYAudioPlayer.OnAudioStatusChangeListener() {
		
		@Override
		public void onAudioStatusChange(ZYAudio voice) {
			notifyDataSetChanged();
		}
	};
	
	/**
	 * Shows a cancelable menu built from the comment_operation array; item 0 replies and item 1
	 * asks for confirmation before deleting.
	 */
	private void showCommentOperationDialog(final Comment comment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(R.array.comment_operation,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: // 回复
							replyComment(comment);
							break;
						case 1: // 删除
							new PromptOkCancel(context) {
								@Override
								protected void onOk() {
									deleteComment(comment);
								}
							}.show(R.string.prompt,
									R.string.confirm_delete_this_weibo);
							break;
						}
					}
				});
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	private void deleteComment(final Comment comment) {
		deleteCommentTask = new BizDataAsyncTask<Void>() {		
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				((BaseActivity)context).getSimpleLoadingView().show();
			}
			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				((BaseActivity)context).getSimpleLoadingView().hide();
			}
			// The server delete runs first; the cached count is lowered and written to WeiboDao
			// only if that call returns without throwing.
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				WeiboBiz.deleteComment(comment.getCommentId());
				// The count is clamped at zero, e.g. a stored count of 0 gives -1, which is reset
				// to 0.
				int commentCount = weibo.getComment() - 1;
				commentCount = commentCount < 0 ? 0 : commentCount;
				weibo.setComment(commentCount);
				WeiboDao.getInstance().updateOneWeibo(weibo);
				return null;
			}
			// Removing the row, notifying other screens and redrawing happen only after a
			// successful run, so a failed delete leaves the list unchanged.
			@Override
			protected void onExecuteSucceeded(Void result) {
				baseModelList.remove(comment);
				EventBus.getDefault().post(new InsertOrUpdateWeiboEvent(weibo));
				notifyDataSetChanged();
			}
		};
		deleteCommentTask.execute();
	}
}
