/*
 * Shows the weibo drafts stored on the device as a list and lets the user reopen, delete or clear
 * them. The drafts are read once from WeiboDraftDao in init() into weiboDraftList, which is also
 * the adapter's backing list, so every change to that list has to be followed by
 * notifyDataSetChanged. A tap sends the draft to CreateWeiboActivity. A long press offers deleting
 * one draft or clearing all of them, and each choice updates the DAO, the list and the adapter
 * together. The activity registers on EventBus, and draft events posted elsewhere update the same
 * list on the main thread.
 */
package com.talnetec.ixvaren.ui.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.WeiboDraftDao;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.model.WeiboDraft;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.CreateWeiboActivity;
import com.talnetec.ixvaren.ui.home.event.OnUpdateOneWeiboDraftEvent;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 微博草稿列表界面
 * 
 */
public class WeiboDraftActivity extends BaseHeaderActivity {

	/**
	 * The same list instance the adapter holds as draftList, so the click handlers, the long-press
	 * actions and the event handler all change what the rows show.
	 */
	private List<WeiboDraft> weiboDraftList;

	private WeiboDraftDao weiboDraftDao = WeiboDraftDao.getInstance();

	private ListView lvDraft;
	private WeiboDraftAdapter adapter;

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weibo_draft);
		init();

	}

	private void init() {
		setHeaderCenterTextRes(R.string.drafts);

		lvDraft = (ListView) findViewById(R.id.lv_weibo_draft);
		// Loaded only here. Afterwards the list changes only through the long-press actions and
		// onUpdateOneWeiboEvent.
		weiboDraftList = weiboDraftDao.queryDraftList();

		adapter = new WeiboDraftAdapter(weiboDraftList);
		lvDraft.setAdapter(adapter);
		lvDraft.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position indexes weiboDraftList directly, which works because the
				// adapter is backed by this same list.
				WeiboDraft draft = weiboDraftList.get(position);
				Intent intent = new Intent(WeiboDraftActivity.this,
						CreateWeiboActivity.class);
				intent.putExtra("weibo_draft", draft);
				startActivity(intent);
			}
		});

		lvDraft.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final WeiboDraft draft = weiboDraftList.get(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						WeiboDraftActivity.this);
				
				// The position of each entry in the array resource picks the action: 0 deletes the
				// pressed draft and 1 clears every draft.
				builder.setItems(R.array.draft_item_long_click_action,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// 删除草稿
								case 0:
									// Deletes from storage by id, then removes from memory by
									// object. List.remove(Object) matches through
									// WeiboDraft.equals.
									weiboDraftDao.deleteOnDraft(draft.getId());
									weiboDraftList.remove(draft);
									adapter.notifyDataSetChanged();
									break;
								// 清空草稿
								case 1:
										// Clearing asks for confirmation first, and only onOk
										// empties the storage and the list.
										new PromptOkCancel(
												WeiboDraftActivity.this) {

											@Override
											protected void onOk() {
												weiboDraftDao.clear();
												weiboDraftList.clear();
												adapter.notifyDataSetChanged();
											}

										}.show(R.string.clear_drafts_yes_or_not);
									break;
								default:
									break;
								}
							}
						});

				builder.create().show();
				// Returning true consumes the long press, so the item click listener does not also
				// open the draft.
				return true;
			}
		});
	}

	private class WeiboDraftAdapter extends BaseAdapter {

		private List<WeiboDraft> draftList;

		public WeiboDraftAdapter(List<WeiboDraft> data) {
			draftList = data;
		}

		@Override
		public int getCount() {
			return draftList.size();
		}

		@Override
		public Object getItem(int position) {
			return draftList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, not the draft's stored id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View holder pattern: views are inflated and looked up only when no recycled view is
			// passed in, and the holder travels in the view's tag.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(WeiboDraftActivity.this,
						R.layout.item_weibo_draft, null);
				viewHolder.tvTitle = (TextView) convertView
						.findViewById(R.id.tv_title);
				viewHolder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_time);
				viewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.tv_content);


				viewHolder.attachFilePromptView = (RelativeLayout) convertView
						.findViewById(R.id.attach_file_prompt_view);
				viewHolder.tvAttachFileCount = (TextView) convertView
						.findViewById(R.id.tv_attach_file_count);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			WeiboDraft draft = draftList.get(position);
			viewHolder.tvTime.setText(DatetimeUtil.convertDateTime(draft
					.getMtime()));
			viewHolder.tvContent.setText(draft.getContent());

			// 显示附件个数提示
			if (draft.getAddedCloudFile() == null
					|| draft.getAddedCloudFile().size() == 0) {
				// Hidden when the attachment list is null or empty, so a recycled row never shows
				// the previous draft's count.
				viewHolder.attachFilePromptView.setVisibility(View.GONE);
			} else {
				viewHolder.attachFilePromptView.setVisibility(View.VISIBLE);
				viewHolder.tvAttachFileCount.setText("" + draft.getAddedCloudFile().size());
			}

			// weibo may be null, and then transpond is null as well.
			Weibo weibo = draft.getWeibo();
			Weibo transpond = weibo == null ? null : weibo.getTranspond();
			// 50：发微博，51：转发，52：评论
			switch (draft.getAction()) {
			case AppConfig.ActionCode.CREATE_NEW_WEIBO:
				viewHolder.tvTitle.setText(R.string.title_weibo);
				break;
			case AppConfig.ActionCode.TRANSPOND_WEIBO:
				// For a forward, the title names the author of the forwarded original when the
				// draft's weibo is itself a forward, otherwise the weibo's own author. Both this
				// case and the comment case read weibo, so these drafts depend on it being set.
				String username = transpond == null ? weibo.getUsername()
						: transpond.getUsername();
				viewHolder.tvTitle.setText(getString(R.string.title_transpond,
						username));
				break;
			case AppConfig.ActionCode.COMMENT_WEIBO:
				String username2 = weibo.getUsername();
				viewHolder.tvTitle.setText(getString(R.string.title_comment,
						username2));
				break;
			}

			// 编辑微博：设置微博内容排版
			WeiboContentUtil.setWeiboContentOnEdit(draft.getContent(),
					WeiboDraftActivity.this);

			return convertView;
		}

		private class ViewHolder {
			TextView tvTitle;
			TextView tvTime;
			TextView tvContent;

			RelativeLayout attachFilePromptView;
			TextView tvAttachFileCount;
		}
	}

	/**
	 * Runs on the main thread. A DELETE_WEIBO_DRAFT extra action removes the draft. Otherwise an
	 * equal draft already in the list is replaced in place, and a draft not found is inserted.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateOneWeiboEvent(OnUpdateOneWeiboDraftEvent event) {
		WeiboDraft draft = event.getDraft();
		if ((event.getExtraAction() != null)
				&& (event.getExtraAction() == ExtraAction.DELETE_WEIBO_DRAFT)) {
			weiboDraftList.remove(draft);
		} else {
			// indexOf depends on WeiboDraft.equals to recognise an edited draft as the same entry.
			int idx = weiboDraftList.indexOf(draft);
			if (idx == -1) {
				// Inserted at index 0, so a newly saved draft appears at the top.
				weiboDraftList.add(0, draft);
			} else {
				weiboDraftList.set(idx, draft);
			}
		}

		adapter.notifyDataSetChanged();
	}
}
