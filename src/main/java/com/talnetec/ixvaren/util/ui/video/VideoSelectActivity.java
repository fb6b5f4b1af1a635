/*
 * Lets the user browse the device's videos grouped by parent folder and pick one, which is
 * returned to the caller with RESULT_OK under the "video_in_folder" extra. Every onResume checks
 * the file-read permission first. When it is missing, a prompt appears, and cancelling it closes
 * the screen. Otherwise next() queries MediaStore, filters and groups the videos, and opens one
 * folder's grid. A folder list and a video grid share the screen and are toggled by
 * showImageListView and showImageFolderView. Both adapters read the activity's videoFolders and
 * curVideoList fields directly, so those lists must change before notifyDataSetChanged is called.
 */
package com.talnetec.ixvaren.util.ui.video;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.permission.PermissionUtil;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptDialog;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptUtil;
import cn.ixvaren.android.utils.permission.prompt.model.FileSystemPermissionPrompter;

import com.bumptech.glide.Glide;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoSelectActivity extends BaseActivity {

	/**
	 * Maximum video size in bytes
	 */
	public static final long MAX_VIDEO_SIZE = 500L * 1024L * 1024L;

	private Button btnBackToVideoFolder;

	private GridView gvVideos;
	private ListView lvVideoFloders;
	private VideoAdapter videoAdapter;

	private TextView tvHeaderText;

	private FileSystemPermissionPrompter fileSystemPermissionPrompter;

	/**
	 * Folder opened by next(); set by genVideoFolderList when a folder under the app's media cache
	 * directory is found, otherwise next() falls back to the first folder.
	 */
	private VideoFolder curVideoFolder;

	/**
	 * Replaced wholesale on each next(); VideoFolderAdapter indexes into whichever list this field
	 * holds at draw time.
	 */
	private List<VideoFolder> videoFolders = new ArrayList<VideoFolder>();

	private ArrayList<VideoInFolder> createViewSelectedVideoList;

	// 当前所显示的文件夹中的视频
	private List<VideoInFolder> curVideoList = new ArrayList<VideoInFolder>();

	/**
	 * Collects the videos matched against createViewSelectedVideoList during genVideoFolderList,
	 * each already marked selected.
	 */
	private ArrayList<VideoInFolder> curSelectedVideoList = new ArrayList<VideoInFolder>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_select);
		init();
	}

	private void init() {
		btnBackToVideoFolder = (Button) findViewById(R.id.btn_back);
		// Both buttons route to this activity's onClick override, which switches on the view id.
		btnBackToVideoFolder.setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		tvHeaderText = (TextView) findViewById(R.id.tv_header_center_text);
		lvVideoFloders = (ListView) findViewById(R.id.lv_video_folders);
		gvVideos = (GridView) findViewById(R.id.gv_videos);

		videoAdapter = new VideoAdapter();
		gvVideos.setAdapter(videoAdapter);

		lvVideoFloders.setAdapter(new VideoFolderAdapter());
		lvVideoFloders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores clicks at positions that videoFolders does not back.
				if (position >= videoFolders.size()) {
					return;
				}

				VideoFolder videoFolder = videoFolders.get(position);
				showImageListView(videoFolder);
			}
		});

		gvVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= VideoSelectActivity.this.curVideoList.size()) {
					return;
				}

				final VideoInFolder video = VideoSelectActivity.this.curVideoList.get(position);

				// Only confirming returns the chosen video and closes; cancelling leaves the grid
				// open.
				new PromptOkCancel(VideoSelectActivity.this) {
					@Override
					protected void onOk() {
						Intent intent = new Intent();
						intent.putExtra("video_in_folder", video);
						VideoSelectActivity.this.setResult(RESULT_OK,intent);
						VideoSelectActivity.this.finish();
					}
				}.show(R.string.prompt, R.string.confirm_select_this_video);


			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Built once and reused, so later resumes repeat only the permission check.
		if (fileSystemPermissionPrompter == null) {
			fileSystemPermissionPrompter
					= new FileSystemPermissionPrompter("读取文件权限", "浏览手机中的视频文件需要开启读取文件权限");
		}
		// 如果没有开启读取文件权限，则在打开当前界面时弹出对话框
		if (!PermissionUtil.checkPermissions(this,
				fileSystemPermissionPrompter)) {
			// Because the check runs in onResume, returning from app settings re-checks it; the
			// return skips the MediaStore query while permission is missing.
			PermissionPromptUtil.prompt(this, "需要开启读取文件权限", fileSystemPermissionPrompter,
					new PermissionPromptDialog.PermissionPromptDialogCallBack() {
						@Override
						public void onCancel() {
							finish();
						}

						@Override
						public void onPreGotoAppInfo() {

						}
					});
			return;
		}
		next();
	}

	private void next() {
		// The folder adapter reads videoFolders at draw time, so replacing the field here and
		// notifying the adapter is what the folder list shows next.
		videoFolders = genVideoFolderList();
		((BaseAdapter) lvVideoFloders.getAdapter()).notifyDataSetChanged();
		if (curVideoFolder == null) {
			// With no usable videos, the back button is hidden and the empty folder list stays
			// shown.
			if (videoFolders.size() == 0) {
				findViewById(R.id.btn_back).setVisibility(View.GONE);
				return;
			}
			showImageListView(videoFolders.get(0));
		} else {
			showImageListView(curVideoFolder);
		}

	}

	private List<VideoFolder> genVideoFolderList() {
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		// Rows come newest first by modification date, so each folder's videos keep that order and
		// folders are appended in order of their newest video; DATA and DATE_MODIFIED are shared
		// MediaColumns names.
		Cursor cursor = this.getContentResolver().query(uri,
				new String[]{MediaStore.Video.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATA,
						MediaStore.Video.VideoColumns.DURATION,
						MediaStore.Video.VideoColumns._ID},
				null, null, MediaStore.Images.Media.DATE_MODIFIED
						+ " desc");

		List<VideoInFolder> videoInFolderList = new ArrayList<VideoInFolder>();

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
				String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
				long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
				// Needs at least two path segments so getFolderNameFromFullPath has a parent:
				// "a.mp4" is skipped, while "/a.mp4" splits to ["", "a.mp4"] and yields folder
				// name "".
				if (path == null || path.split("/").length < 2) {
					continue;
				}
				File file = new File(path);
				// MediaStore rows can outlive their files, so missing paths and non-files are
				// dropped, as are files over MAX_VIDEO_SIZE (500 × 1024 × 1024 = 524,288,000
				// bytes).
				if (!file.exists() || !file.isFile()) {
					continue;
				}
				if (file.length() > MAX_VIDEO_SIZE) {
					continue;
				}
				videoInFolderList.add(new VideoInFolder(id, path, duration, name));
			}

			cursor.close();
		}

		List<VideoFolder> videoFolderList = new ArrayList<VideoFolder>();

		// Keyed by the last directory name only, so /sdcard/DCIM/Camera and /storage/x/Camera
		// merge into one "Camera" folder.
		Map<String, VideoFolder> videoFolderMap = new HashMap<String, VideoFolder>();

		for (VideoInFolder videoInFolder : videoInFolderList) {
			String folderName = getFolderNameFromFullPath(videoInFolder.getPath());
			VideoFolder videoFolder;
			if (videoFolderMap.containsKey(folderName)) {
				videoFolder = videoFolderMap.get(folderName);
			} else {
				videoFolder = new VideoFolder(folderName);
				videoFolderMap.put(folderName, videoFolder);

				// 应用自身缓存目录中的视频文件夹排在最前
				if (videoInFolder.getPath().startsWith(StorageUtil.getMediaCacheDir().getAbsolutePath())) {
					curVideoFolder = videoFolder;
					videoFolderList.add(0, videoFolder);
				} else
					videoFolderList.add(videoFolder);
			}

			videoFolder.getVideoList().add(videoInFolder);


			// Videos found in createViewSelectedVideoList are marked selected and removed from it,
			// so each match is taken once.
			if (createViewSelectedVideoList != null
					&& createViewSelectedVideoList.size() > 0 &&
					createViewSelectedVideoList
							.indexOf(videoInFolder) != -1) {

				videoInFolder.setSelected(true);
				curSelectedVideoList.add(videoInFolder);
				createViewSelectedVideoList.remove(videoInFolder);
			}
		}

		return videoFolderList;
	}

	/**
	 * 根据视频的ID获取其缩略图路径
	 *
	 * @param videoId 视频的ID
	 * @return 缩略图路径，查询不到时为null
	 */
	protected String getThumbPath(int videoId) {
		// Returns the DATA column of the first thumbnail row whose VIDEO_ID matches, or null when
		// the query yields no cursor or no rows; the finally block closes the cursor on every
		// return path.
		App.Logger.e("TekkamanBlade", "videoId= " + videoId);

		ContentResolver cr = getContentResolver();
		String[] projection = {MediaStore.Video.Thumbnails.DATA};
		String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
		String[] selectionArgs = {videoId + ""};
		Cursor cursor = null;

		try {

			cursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
					null);

			if (cursor != null) {
				if (!cursor.moveToNext())
					return null;

				App.Logger.e("TekkamanBlade", "查询到了数据！");
				return cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
			}

			App.Logger.e("TekkamanBlade", "查询缩略图失败");
			return null;

		} finally {
			if (cursor != null)
				cursor.close();
		}


	}


	private void showImageListView(VideoFolder videoFolder) {
		tvHeaderText.setText(videoFolder.getFolderName());
		lvVideoFloders.setVisibility(View.GONE);
		// Refills the same list rather than reassigning it, because VideoAdapter reads
		// curVideoList through the field.
		curVideoList.clear();
		curVideoList.addAll(videoFolder.getVideoList());
		videoAdapter.notifyDataSetChanged();

		gvVideos.setVisibility(View.VISIBLE);

		// 显示按钮
		btnBackToVideoFolder.setVisibility(View.VISIBLE);
	}

	private void showImageFolderView() {
		btnBackToVideoFolder.setVisibility(View.GONE);
		tvHeaderText.setText(R.string.video_folder);
		gvVideos.setVisibility(View.GONE);
		lvVideoFloders.setVisibility(View.VISIBLE);
	}

	/**
	 * Takes the second-to-last segment: "/sdcard/Movies/clip.mp4" splits to ["", "sdcard",
	 * "Movies", "clip.mp4"] and gives "Movies"; callers ensure at least two segments.
	 */
	private String getFolderNameFromFullPath(String path) {
		String[] pa = path.split("/");
		return pa[pa.length - 2];
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				// From the grid, the back button returns to the folder list; from the list, it
				// closes the screen.
				if (gvVideos.getVisibility() == View.VISIBLE) {
					// 当Grid可见时，按返回控件返回的是图片夹列表
					showImageFolderView();
				} else {
					finish();
				}
				break;
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.ll_ok:
				finish();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// The hardware back key follows the same two-step rule as the back button.
		if (gvVideos.getVisibility() == View.VISIBLE) {
			// 当Grid可见时，按返回控件返回的是图片夹列表
			showImageFolderView();
		} else {
			super.onBackPressed();
		}
	}

	private class VideoAdapter extends BaseAdapter {

		int videoSize;
		AbsListView.LayoutParams itemLp;

		public VideoAdapter() {
			// Three square cells per row after subtracting two 5dp gaps; if 5dp is 15px, a
			// 1080px-wide screen gives (1080 - 30) / 3 = 350px.
			videoSize = (App.getScreenWidth() - DensityUtil.dip2px(VideoSelectActivity.this, 5) * 2) / 3;
			itemLp = new AbsListView.LayoutParams(videoSize, videoSize);
		}

		@Override
		public int getCount() {
			return curVideoList.size() + 0;
		}

		@Override
		public Object getItem(int position) {
			return curVideoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = View.inflate(VideoSelectActivity.this,
						R.layout.item_video_for_select,
						null);
				// Inflating with a null parent leaves no layout params, so the fixed square size
				// is applied here and kept across recycling.
				convertView.setLayoutParams(itemLp);
				vh.ivImage = (ImageView) convertView
						.findViewById(R.id.iv_image);
				vh.ivPlay = (ImageView) convertView
						.findViewById(R.id.iv_play);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}


			if (position >= curVideoList.size()) {
				LoadImageUtil.loadImage(VideoSelectActivity.this,
						LoadImageUtil.PREFIX_DRAWABLE + "2131232753",
						R.drawable.default_video_icon,
						R.drawable.default_video_icon,
						vh.ivImage,
						false,
						true);
				vh.ivPlay.setVisibility(View.GONE);
			} else {
				VideoInFolder video = curVideoList.get(position);
				vh.ivPlay.setVisibility(View.VISIBLE);
				// The video is stored on the play icon itself so the one shared listener can tell
				// which item was tapped; each bind overwrites it for recycled views.
				vh.ivPlay.setTag(R.integer.global_image_tag_one, video);
				vh.ivPlay.setOnClickListener(onClickPlay);

				// Glide decodes a still bitmap from the local video file, showing the default icon
				// while loading and on failure.
				Glide.with(VideoSelectActivity.this)
						.load(Uri.fromFile(new File(video.getPath())))
						.asBitmap()
						.placeholder(R.drawable.default_video_icon)
						.error(R.drawable.default_video_icon)
						.into(vh.ivImage);
			}

			return convertView;
		}

		/**
		 * One listener serves every cell; it opens the player with the video's name as "title" and
		 * its file path as "url".
		 */
		private View.OnClickListener onClickPlay = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VideoInFolder video = (VideoInFolder) view.getTag(R.integer.global_image_tag_one);
				Intent intent = new Intent(VideoSelectActivity.this, PlayVideoActivity.class);
				intent.putExtra("title", video.getName());
				intent.putExtra("url", video.getPath());
				startActivity(intent);
			}
		};

		private class ViewHolder {
			ImageView ivImage;
			ImageView ivPlay;
		}
	}

	private class VideoFolderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads videoFolders live, so the count follows whichever list next() last stored.
			return videoFolders.size();
		}

		@Override
		public Object getItem(int position) {
			return videoFolders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FolderViewHolder vh = null;
			if (convertView == null) {
				convertView = View.inflate(VideoSelectActivity.this,
						R.layout.item_image_folder_list, null);
				vh = new FolderViewHolder();
				vh.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				vh.tvCount = (TextView) convertView
						.findViewById(R.id.tv_image_count);

				convertView.setTag(vh);
			} else {
				vh = (FolderViewHolder) convertView.getTag();
			}

			VideoFolder videoFolder = videoFolders.get(position);
			vh.tvName.setText(videoFolder.getFolderName());
			// Shows the folder's video count followed by the suffix "个视频" ("videos").
			vh.tvCount.setText(videoFolder.getVideoList().size() + "个视频");
			return convertView;
		}

		private class FolderViewHolder {
			TextView tvName;
			TextView tvCount;
		}
	}
}
