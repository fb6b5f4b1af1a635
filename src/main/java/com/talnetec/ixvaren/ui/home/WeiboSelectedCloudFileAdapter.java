/*
 * Adapts the list of chosen cloud files for the create-post screen, showing each file's type icon
 * and name along with a delete button. A tap on delete is passed to the registered listener
 * together with that file's CloudNode. The adapter does not change the list itself; the caller
 * owns cloudNodes and must update it and notify the adapter.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.FileUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;

import java.util.List;

public class WeiboSelectedCloudFileAdapter extends BaseAdapter {
	private Context context;
	/**
	 * This is the caller's list, used as is, so changes the caller makes to it show up after
	 * notifyDataSetChanged.
	 */
	private List<CloudNode> cloudNodes;
	private OnCloudFileItemClickListener onCloudFileItemClickListener;

	public WeiboSelectedCloudFileAdapter(Context context, List<CloudNode> cloudNodes) {
		this.context = context;
		this.cloudNodes = cloudNodes;
	}
	
	public void setOnCloudFileItemClickListener(
			OnCloudFileItemClickListener onCloudFileItemClickListener) {
		this.onCloudFileItemClickListener = onCloudFileItemClickListener;
	}
	
	@Override
	public int getCount() {
		return this.cloudNodes.size();
	}

	@Override
	public Object getItem(int position) {
		return this.cloudNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Newly inflated rows store their holder under a resource-id tag, and recycled rows get it
		// back from that tag.
		if (convertView == null) {
			convertView = View.inflate(this.context,
					R.layout.item_create_weibo_chosen_cloud_file, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}
		
		CloudNode cloudNode = this.cloudNodes.get(position);
		
		// 文件类型图标
		int fileTypeIcon = FileUtil.getFileTypeIcon(cloudNode
				.getName());
		holder.ivCloudFileIcon.setImageResource(fileTypeIcon);
		holder.tvCloudFileName.setText(cloudNode.getName());
		// The node is re-tagged on every bind, because a recycled row may now be showing a
		// different file.
		holder.ivDeleteCloudFile.setTag(R.string.convertview_clicklistener_tag, cloudNode);
		holder.ivDeleteCloudFile.setOnClickListener(click);
		
		return convertView;
	}
	
	/**
	 * One listener is shared by every row, and it finds out which file was tapped from the tag on
	 * the view.
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CloudNode cloudNode = (CloudNode) v.getTag(R.string.convertview_clicklistener_tag);
			// No null check is made, so setOnCloudFileItemClickListener must be called before any
			// delete tap.
			onCloudFileItemClickListener.onCloudFileClick(cloudNode);
		}
	};

	class ViewHolder {
		ImageView ivCloudFileIcon;
		TextView tvCloudFileName;
		ImageView ivDeleteCloudFile;
		
		public ViewHolder(View convertView) {
			ivCloudFileIcon = (ImageView) convertView
					.findViewById(R.id.iv_cloud_file_icon);
			tvCloudFileName = (TextView) convertView
					.findViewById(R.id.tv_cloud_file_name);
			ivDeleteCloudFile = (ImageView) convertView
					.findViewById(R.id.iv_delete_cloud_file);
		}
	}
	
	public interface OnCloudFileItemClickListener {
		void onCloudFileClick(CloudNode clickedCloudNode);
	}
}
