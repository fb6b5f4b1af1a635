/*
 * Shows three lists of lives (all, followed and the user's own), one visible at a time, switched
 * from a pop-up opened by tapping the header title. Each category is a CategoryItem holding its
 * title, list view, backing list and adapter. An adapter is created the first time its category is
 * shown; later switches and resumes refresh it instead. A Handler posts a message every 30 seconds
 * to refresh the visible list, and onDestroy removes the pending message to end that loop. The
 * header's right action opens the image picker, and the picked image is passed as the "file" extra
 * to TempLiveCreateActivity.
 */
package com.talnetec.ixvaren.ui.home.app.live.temp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.widget.window.ActionItem;
import com.talnetec.ixvaren.widget.window.CommonCategoryWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TempLiveListActivity extends BaseHeaderActivity {
	/**
	 * lvCurrent is the visible list, which the heartbeat refreshes. It is set by switchCategory.
	 */
	private TempLiveVideoListView lvAll, lvFollowing, lvMy, lvCurrent;
	private TempLiveVideoAdapter adapterAll, adapterFollowing, adapterMy;
	private long requesterId;
	/**
	 * Message code for the refresh loop; onDestroy removes pending messages by this code.
	 */
	private static final int WHAT_HEARTBEAT = 747473;
	private List<BaseModel> listAll, listFollowing, listMy;
	private List<CategoryItem> categoryItemList = new ArrayList<>();
	/**
	 * Index in categoryItemList of the category shown, used to ignore taps on the entry that is
	 * already selected.
	 */
	private int curPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_list_temp);
		Drawable drawable = getResources().getDrawable(R.drawable.show_category_arrow_selector);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		tvHeaderCenter.setCompoundDrawables(null, null, drawable, null);
		tvHeaderCenter.setOnClickListener(this);
		setHeaderCenterTextRes(R.string.live);
		setHeaderRightTextRes(R.string.create);

		init();
		// Starts the 30-second refresh loop, which keeps running until onDestroy.
		heartbeat();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes every category whose adapter exists, meaning each one shown at least once, not
		// only the visible one. This includes the first category on the resume that follows
		// onCreate.
		for (CategoryItem item : categoryItemList) {
			if (item.getAdapter() != null) {
				item.getListView().refreshNew();
			}
		}
	}

	private void init() {
		lvAll = (TempLiveVideoListView) findViewById(R.id.lv_all);
		lvFollowing = (TempLiveVideoListView) findViewById(R.id.lv_following);
		lvFollowing.setFollowing(true);
		lvMy = (TempLiveVideoListView) findViewById(R.id.lv_my);
		lvMy.setMy(true);

		listAll = new ArrayList<>();
		listFollowing = new ArrayList<>();
		listMy = new ArrayList<>();

		// The order here gives the positions used by switchCategory and the pop-up: 0 all, 1
		// following, 2 mine. Each adapter passed in is still null, which marks the category as not
		// yet shown.
		categoryItemList.add(new CategoryItem(R.string.all_live_video, adapterAll, lvAll, listAll));
		categoryItemList.add(new CategoryItem(R.string.my_following_live_video, adapterFollowing, lvFollowing, listFollowing));
		categoryItemList.add(new CategoryItem(R.string.my_live_video, adapterMy, lvMy, listMy));

		//读取app的id
		String appId = getIntent().getStringExtra("app_id");
		// The same app id from the intent goes to all three lists.
		lvMy.setAppId(appId);
		lvAll.setAppId(appId);
		lvFollowing.setAppId(appId);

		// Shows the first category at start, which also creates its adapter.
		switchCategory(0);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.header_center) {
			showCategoryWindow(v);
		}
	}

	private void showCategoryWindow(View v) {
		List<ActionItem> actions = new ArrayList<>();
		for (CategoryItem item : categoryItemList) {
			ActionItem actionItem = new ActionItem(item.getTextRes());
			// Each action copies its category's selected flag so the pop-up can mark the current
			// one. A position in actions equals the same index in categoryItemList.
			actionItem.setSelected(item.isSelected);
			actions.add(actionItem);
		}

		CommonCategoryWindow window = new CommonCategoryWindow(this, actions) {
			@Override
			public void onActionItemClick(int position) {
				// Tapping the category already shown does nothing, which avoids a needless
				// refresh.
				if (curPosition == position) {
					return;
				}
				switchCategory(position);
			}
		};
		window.show(v);
	}

	private void switchCategory(int position) {
		// Walks all categories so that the one at position is shown and selected and the rest are
		// hidden and cleared. A position out of range hides all of them and leaves curPosition and
		// lvCurrent unchanged.
		for (int i = 0; i < categoryItemList.size(); i++) {
			CategoryItem item = categoryItemList.get(i);
			if (i == position) {
				this.curPosition = i;
				setHeaderCenterTextRes(item.getTextRes());
				item.setSelected(true);
				item.getListView().setVisibility(View.VISIBLE);
				if (item.getAdapter() == null) {
					//第一次显示，创建适配器
					TempLiveVideoAdapter adapter = new TempLiveVideoAdapter(item.getListData(), this);
					item.setAdapter(adapter);
					item.getListView().setAdapter(adapter);
				} else {
					// This category was shown before, so it is reloaded rather than given a new
					// adapter.
					item.getListView().refreshNew();
				}

				lvCurrent = item.getListView();
			} else {
				item.getListView().setVisibility(View.GONE);
				item.setSelected(false);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSelectImageMultipleResultEvent(OnSelectImageSingleEvent event) {
		// Both this screen and TempLiveCreateActivity take this event type, and the id check keeps
		// only the result of the picker opened from this header.
		if (requesterId == event.getRequesterId()) {
			File file = new File(event.getImage().getRealPath());
			Intent intent = new Intent(this, TempLiveCreateActivity.class);
			intent.putExtra("file", file);
			startActivity(intent);
		}
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	/**
	 * Each message refreshes the visible list, if any, and then schedules the next, so the loop
	 * keeps itself going with one message pending at a time.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (lvCurrent != null) {
				lvCurrent.refreshNew();
			}
			heartbeat();
		}
	};

	public void heartbeat() {
		// 30000 ms is 30 seconds between refreshes.
		handler.sendEmptyMessageDelayed(WHAT_HEARTBEAT, 30000L);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending message first stops the loop, so no refresh runs after the screen
		// is destroyed.
		handler.removeMessages(WHAT_HEARTBEAT);
		super.onDestroy();
	}

	@Override
	protected void onClickHeaderRight() {
		//读取相册
		requesterId = SelectImageUtil.selectImageSingle(this, true);
	}

	/**
	 * Ties one category's title resource, list view, data list and adapter together. A null
	 * adapter means the category has not been shown yet.
	 */
	private class CategoryItem {
		ZYAdapter adapter;
		TempLiveVideoListView listView;
		int textRes;
		boolean isSelected;
		List<BaseModel> listData;

		private CategoryItem(int textRes, ZYAdapter adapter, TempLiveVideoListView listView, List<BaseModel> listData) {
			this.textRes = textRes;
			this.adapter = adapter;
			this.listView = listView;
			this.listData = listData;
		}

		public int getTextRes() {
			return textRes;
		}

		public ZYAdapter getAdapter() {
			return adapter;
		}

		public void setAdapter(ZYAdapter adapter) {
			this.adapter = adapter;
		}

		public TempLiveVideoListView getListView() {
			return listView;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean selected) {
			isSelected = selected;
		}

		public List<BaseModel> getListData() {
			return listData;
		}
	}

}
