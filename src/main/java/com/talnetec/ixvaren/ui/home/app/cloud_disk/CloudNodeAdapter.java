/*
 * Shows cloud disk nodes in a list, with separate row layouts for folders and files, and decides
 * what a tap does from the hosting activity. Tapping a folder builds a CloudNodeFragment for its
 * id and asks the host to push it. In the chooser, tapping a file toggles it in the shared
 * selection list; in MyCloudFileActivity, it fetches a download key and opens the file. The token
 * and the selection list arrive through setters and must be set before a tap needs them.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.FileUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.biz.FileBiz;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.List;

public class CloudNodeAdapter extends ZYAdapter {

	private static final int ITEM_TYPE_DIR = 0;
	private static final int ITEM_TYPE_FILE = 1;

	private List<CloudNode> selectedCloudNodeList;
	private String token;

	/**
	 * The tapped node is read from the tag that getView set on the row, so one listener serves
	 * every row.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CloudNode file = (CloudNode) v
					.getTag(R.string.convertview_clicklistener_tag);
			if (file.isDir()) {
				CloudNodeFragment fragment = new CloudNodeFragment();
				fragment.setNodeId(file.getId());
				if (context instanceof ChooseCloudFileActivity) {
					((ChooseCloudFileActivity) context).showNextFragment(fragment);
				} else if (context instanceof MyCloudFileActivity) {
					((MyCloudFileActivity) context).showNextFragment(fragment);
				}
			} else {
				if (context instanceof ChooseCloudFileActivity) {
					// indexOf finds the node through CloudNode's equals.
					int index = selectedCloudNodeList.indexOf(file);
					if (index == -1) {
						// Once nine files are selected, a further file is ignored without notice;
						// removing a selected file still works at the limit.
						if (selectedCloudNodeList.size() == 9) {
							return;
						}
						selectedCloudNodeList.add(file);
					} else {
						selectedCloudNodeList.remove(index);
					}
					// The redraw updates the check marks in this list, and the host refreshes its
					// OK count.
					notifyDataSetChanged();
					((ChooseCloudFileActivity) context).onUpdateSelectedNode();
				} else if (context instanceof MyCloudFileActivity) {
					openFile(file);
				}
			}
		}
	};

	public CloudNodeAdapter(List<BaseModel> list, Context context) {
		super(list, context);
	}

	@Override
	public int getItemViewType(int position) {
		CloudNode file = (CloudNode) baseModelList.get(position);
		if (file.isDir()) {
			return ITEM_TYPE_DIR;
		} else {
			return ITEM_TYPE_FILE;
		}
	}

	/**
	 * Two view types make the list recycle folder rows only as folder rows and file rows only as
	 * file rows, so a reused convertView always has the layout its type expects.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);

		ViewHolder vh;
		if (convertView == null) {
			switch (type) {
			case ITEM_TYPE_DIR:
				convertView = View.inflate(context,
						R.layout.item_cloud_node_dir, null);
				break;
			case ITEM_TYPE_FILE:
				convertView = View.inflate(context,
						R.layout.item_cloud_node_file, null);
				break;
			}
			vh = new ViewHolder(convertView);
		} else {
			// A recycled row carries its ViewHolder in a tag that the holder's constructor set, so
			// findViewById is not repeated.
			vh = (ViewHolder) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}

		CloudNode file = (CloudNode) baseModelList.get(position);
		vh.tvName.setText(file.getName());
		vh.tvTime.setText(DatetimeUtil.convertDateTime(file.getCtime()));

		// Only file rows get a type icon and the selection mark, and the mark is visible only in
		// the chooser; folder rows keep their layout's icon.
		switch (type) {
		case ITEM_TYPE_FILE:
			vh.ivIcon.setImageResource(FileUtil.getFileTypeIcon(file.getName()));
			if (context instanceof ChooseCloudFileActivity) {
				vh.ivSelectedMark.setVisibility(View.VISIBLE);
				vh.ivSelectedMark.setSelected(selectedCloudNodeList
						.contains(file));
			} else {
				vh.ivSelectedMark.setVisibility(View.GONE);
			}
			break;
		}

		convertView.setTag(R.string.convertview_clicklistener_tag, file);
		convertView.setOnClickListener(onClick);

		return convertView;
	}

	/**
	 * The key request runs in a background task, with the node id wrapped in brackets, so id 42
	 * becomes "[42]". A nonzero teacher id from MyCloudFileActivity selects TeachingBiz1 as the
	 * key source; otherwise FileBiz is used with this adapter's token. The resulting URL is stored
	 * on the node and opened once the task succeeds.
	 */
	private void openFile(final CloudNode file) {
		new BizDataAsyncTask<Boolean>(getSimpleLoadingView()) {

			@Override
			protected Boolean doExecute() throws ZYException, BizFailure {
				int teacherId = 0;
				if (context instanceof MyCloudFileActivity) {
					teacherId = ((MyCloudFileActivity) context).getTeacherId();
				}

				if (teacherId != 0) {
					file.setUrl(AppConfig.CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL
							+ "?sk="
							+ TeachingBiz1.getDownloadKey("["
									+ file.getId() + "]", teacherId));
				} else {
					file.setUrl(AppConfig.CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL
							+ "?sk="
							+ FileBiz.getDownloadKey(token, "["
									+ file.getId() + "]", teacherId));
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Boolean result) {
				CommonOperation.openDocument(context,
						file.getUrl(), file.getName());
			}
		}.execute();
	}

	public void setSelectedCloudNodeList(
			List<CloudNode> selectedCloudNodeList) {
		this.selectedCloudNodeList = selectedCloudNodeList;
	}

	public void setToken(String token) {
		this.token = token;
	}

	private class ViewHolder {
		private ImageView ivIcon;
		private TextView tvName;
		private TextView tvTime;
		@SuppressWarnings("unused")
		private TextView tvSize;
		private ImageView ivSelectedMark;

		public ViewHolder(View view) {
			ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
			tvName = (TextView) view.findViewById(R.id.tv_name);
			tvTime = (TextView) view.findViewById(R.id.tv_time);
			tvSize = (TextView) view.findViewById(R.id.tv_size);
			ivSelectedMark = (ImageView) view
					.findViewById(R.id.iv_selected_mark);

			view.setTag(R.string.convertview_viewholder_tag, this);
		}

	}
}
