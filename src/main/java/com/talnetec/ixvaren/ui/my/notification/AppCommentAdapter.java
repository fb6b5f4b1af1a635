/*
 * Builds the rows of a list of comments other users left on the user's app entries. Each item in
 * the inherited baseModelList is a MyAppComment pairing the AppComment with the entry it refers
 * to. getView fills in the commenter's avatar and name, the prompt text, the time and source, the
 * entry summary, a strip of thumbnails and the attachment count. When the entry has no org name, a
 * deleted-entry notice takes the place of these. The attachment count opens a dialog of file
 * names, a thumbnail opens an image browser at that picture, and the row itself opens the entry
 * through showDetail.
 */
package com.talnetec.ixvaren.ui.my.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.AppBaseModel;
import com.talnetec.ixvaren.model.AppComment;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.MyAppComment;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.home.app.supply_demand.SupplyDemandActivity;
import com.talnetec.ixvaren.ui.home.app.supply_demand.SupplyDemandDetailActivity;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;

import java.util.ArrayList;
import java.util.List;

public class AppCommentAdapter extends ZYAdapter {

	public AppCommentAdapter(List<BaseModel> data, Context context) {
		super(data, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		if (null == convertView) {
			// Reuses the row layout of the like list. The detail button in that layout is always
			// hidden here.
			convertView = View.inflate(context, R.layout.item_like_list, null);
			viewHolder = new ViewHolder();
			viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tvTimeAndForm = (TextView) convertView.findViewById(R.id.tv_time_and_frome);
			viewHolder.tvPromptContent = (TextView) convertView.findViewById(R.id.tv_prompt_content);
			viewHolder.tvWeiboContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
			viewHolder.btnShowDetail = (Button) convertView.findViewById(R.id.btn_show_detail);
			viewHolder.hsAttachPicModule = (HorizontalScrollView) convertView.findViewById(R.id.hs_attach_pic_module);
			viewHolder.tvAttachFileCount = (TextView) convertView.findViewById(R.id.tv_attach_file_count);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The cast requires every element of baseModelList to be a MyAppComment.
		MyAppComment myAppComment = (MyAppComment) baseModelList.get(position);
		final AppComment comment =myAppComment.getAppComment();
		final AppBaseModel app = myAppComment.getAppEntity();
		
		// The default avatar serves both while loading and when loading fails. Tapping the avatar
		// opens the commenter's profile.
		LoadImageUtil.loadImage(context, comment.getUface(), R.drawable.default_avatar, R.drawable.default_avatar, viewHolder.ivAvatar);
		viewHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//查看评论人信息
				CommonOperation.showUserInfo(comment.getUId(), context);
			}
		});
		viewHolder.tvName.setText(comment.getUname());
		// The prompt joins a fixed string, the label for the comment type and the comment text,
		// for example "<comment on your>" + "<type label>" + ": " + text. TYPE_STRING_RES_MAP
		// needs an entry for the type, because a null result cannot be unboxed to a resource id.
		viewHolder.tvPromptContent.setText(context.getString(R.string.comment_your_something) 
				+ context.getString(Weibo.TYPE_STRING_RES_MAP.get(comment.getType())) 
				+ ": " + comment.getComment());
		
		// A null org name marks the entry as deleted. Every optional view is hidden and the row
		// click listener is cleared, so a recycled row keeps neither the old views nor the old
		// action, and the method returns early.
		if (app.getOrgName() == null) {
			viewHolder.tvTimeAndForm.setText(DatetimeUtil.convertDateTime(comment.getCtime()));
			viewHolder.tvWeiboContent.setText(R.string.app_info_deleted_by_author);
			viewHolder.btnShowDetail.setVisibility(View.GONE);
			viewHolder.hsAttachPicModule.setVisibility(View.GONE);
			viewHolder.tvAttachFileCount.setVisibility(View.GONE);
			convertView.setOnClickListener(null);
			return convertView;
		}
		
		// The time and "from" plus the org name are joined with two spaces.
		viewHolder.tvTimeAndForm.setText(DatetimeUtil.convertDateTime(comment.getCtime()) 
				+"  " + context.getString(R.string.from) + app.getOrgName());
		viewHolder.tvWeiboContent.setText(app.getSummary());
		
		viewHolder.btnShowDetail.setVisibility(View.GONE);
		// getAttachPics() must not be null. An empty list hides the thumbnail strip.
		if (app.getAttachPics().size() > 0) {
			viewHolder.hsAttachPicModule.setVisibility(View.VISIBLE);
			setAttachPicView(viewHolder.hsAttachPicModule, app.getAttachPics());
		} else {
			viewHolder.hsAttachPicModule.setVisibility(View.GONE);
		}
		
		//如果存在附件，显示附件个数
		if (app.getAttachFiles().size() > 0) {
			viewHolder.tvAttachFileCount.setVisibility(View.VISIBLE);
			viewHolder.tvAttachFileCount.setText(app.getAttachFiles().size()+"");
			// The listener is set again on every bind, so it always refers to this row's entry and
			// not to the entry of a recycled row.
			viewHolder.tvAttachFileCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAttachFileDialog(app.getAttachFiles());
				}
			});
		} else {
			viewHolder.tvAttachFileCount.setVisibility(View.GONE);
		}
		
		// The row click is replaced on every bind for the same reason, and on deleted entries it
		// is set to null.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetail(comment.getType(), app);
			}
		});
		
		return convertView;
	}
	
	private class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvTimeAndForm;
		TextView tvPromptContent;
		TextView tvWeiboContent;
		Button btnShowDetail;
		HorizontalScrollView hsAttachPicModule;
		TextView tvAttachFileCount;
	}
	
	/**
	 * The dialog items are the file names in the same order as files, so the chosen index maps
	 * straight to files.get(which).
	 */
	private void showAttachFileDialog(final List<AttachFile> files) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String attachFiles[] = new String[files.size()];
		for (int i = 0; i < files.size(); i++) {
			attachFiles[i] = files.get(i).getName();
		}
		builder.setItems(attachFiles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//打开附件
				CommonOperation.openAttachFile(context, files.get(which));
			}
		});
		builder.setTitle(R.string.attachfile_list);
		builder.setCancelable(true);
		builder.create().show();
	}
	
	/**
	 * Only the supply and demand types start an activity, passing the entry as a serializable
	 * extra. For those types the entry must be a SupplyDemand or the cast fails. Any other type
	 * does nothing.
	 */
	private void showDetail(int type, AppBaseModel app) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		
		switch (type) {
		// 查看供求信息
		case Weibo.REL_TYPE_SUPPLY:
		case Weibo.REL_TYPE_DEMAND:
			bundle.putSerializable(SupplyDemandActivity.KEY_SUPPLY_DEMAND_INSTANCE, (SupplyDemand)app);
			intent.setClass(context, SupplyDemandDetailActivity.class);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
		}
	}
	
	/**
	 * Rebuilds the thumbnail strip inside the given scroll view: one fixed-size square ImageView
	 * per picture. The first thumbnail has no left margin and each later one has a 10 px left
	 * margin, so gaps appear only between pictures.
	 */
	private void setAttachPicView(View itemView, final ArrayList<AttachPic> pics) {
		final LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.ll_attach_pic_cotainer);
		// Needed because a recycled row still holds the thumbnails of the previous entry.
		layout.removeAllViews();
			
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		params.setMargins(10, 0, 0, 0);
		LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		ivParams.setMargins(0, 0, 0, 0);
		
		for (int i = 0; i < pics.size(); i++) {
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Keeps the thumbnail from taking focus, so the list row can still receive its own
			// click.
			iv.setFocusable(false);
			// The picture's index is stored under a key on the view and read back on click, so
			// each listener knows which picture was tapped without capturing the loop variable.
			iv.setTag(R.integer.global_image_tag_one, i);
			
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx = (Integer) v.getTag(R.integer.global_image_tag_one);
					
					Intent intent = new Intent(context, ImageBrowserActivity.class);
					intent.putExtra("index", idx);
					// The whole list is passed together with the index, so the browser can page
					// through every picture starting at the tapped one.
					intent.putExtra("pics", pics);
					context.startActivity(intent);
				}
			});
			
			// The placeholder is shown at once, and the thumbnail URL then loads into the same
			// view, with the same image used as the error fallback.
			iv.setImageResource(R.drawable.default_attach_image);
			
			if (i == 0) {
				layout.addView(iv, ivParams);
			} else {
				layout.addView(iv, params);
			}
			
			LoadImageUtil.loadImage(context, pics.get(i).getThumbUrl(), R.drawable.default_attach_image, R.drawable.default_attach_image, iv);
		}
	}
}
