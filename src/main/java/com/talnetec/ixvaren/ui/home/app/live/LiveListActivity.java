/*
 * Shows three live-room lists (all, followed, own) stacked in one layout. Only one is visible at a
 * time, chosen from a popup opened by tapping the header title. Each category bundles its label,
 * list view, data list and adapter. The adapter is created the first time a list is shown; after
 * that, showing or resuming only asks the list to reload. A handler message re-posted every 30
 * seconds reloads whichever list is current until the activity is destroyed. The header's right
 * button starts a single-image pick, and the picked file opens the room-creation screen.
 */
package com.talnetec.ixvaren.ui.home.app.live;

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

public class LiveListActivity extends BaseHeaderActivity {
	/**
	 * The order of this list fixes the index used by switchCategory and by the popup: 0 is all, 1
	 * is following, 2 is my.
	 */
	private List<CategoryItem> categoryItemList = new ArrayList<LiveListActivity.CategoryItem>();

	/**
	 * Message code for the refresh loop; onDestroy cancels pending messages by this code.
	 */
	private static final int WHAT_HEARTBEAT = 747473;

	/**
	 * Index of the category being shown, used to ignore a popup pick of the one already shown.
	 */
	private int curPosition;

	private File curCameraImage;
	/**
	 * Bound to the looper of the thread that builds the activity. Each message reloads the current
	 * list and then posts the next one, so a single pending message keeps the loop going.
	 */
	private Handler handler = new Handler() {
		// 定时刷新当前列表,并安排下一次刷新.
		@Override
        public void handleMessage(Message msg) {
			if (lvCurrent != null) {
				lvCurrent.refreshNew();
			}
			heartbeat();
		};
	};

	/**
	 * Set only by switchCategory, so it is null until init makes the first switch; the handler
	 * checks for that.
	 */
	private LiveVideoListView lvCurrent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_list);

		Drawable drawable = getResources().getDrawable(
				R.drawable.show_category_arrow_selector);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		tvHeaderCenter.setCompoundDrawables(null, null, drawable, null);
		tvHeaderCenter.setOnClickListener(this);

		setHeaderCenterTextRes(R.string.live);
		setHeaderRightTextRes(R.string.create);

		// init selects category 0 before the refresh loop starts, so lvCurrent is already set when
		// the first message arrives.
		init();
		heartbeat();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 刷新已加载过的列表.
		for (CategoryItem item : categoryItemList) {
			if (item.adapter != null) {
				item.listView.refreshNew();
			}

		}
	}

	private LiveVideoListView lvAll;
	private LiveVideoListView lvFollowing;
	private LiveVideoListView lvMy;

	private List<BaseModel> listAll;
	private List<BaseModel> listFollowing;
	private List<BaseModel> listMy;

	private void init() {
		lvAll = (LiveVideoListView) findViewById(R.id.lv_all);
		lvFollowing = (LiveVideoListView) findViewById(R.id.lv_following);
		lvFollowing.setFollowing(true);
		lvMy = (LiveVideoListView) findViewById(R.id.lv_my);
		lvMy.setMy(true);

		listAll = new ArrayList<BaseModel>();
		listFollowing = new ArrayList<BaseModel>();
		listMy = new ArrayList<BaseModel>();

		// adapterAll and the other two adapter fields are never assigned, so every item starts
		// with a null adapter and switchCategory builds one on first display.
		categoryItemList.add(new CategoryItem(R.string.all_live_video,
				adapterAll, lvAll, listAll));
		categoryItemList.add(new CategoryItem(
				R.string.my_following_live_video, adapterFollowing,
				lvFollowing, listFollowing));
		categoryItemList.add(new CategoryItem(R.string.my_live_video, adapterMy,
				lvMy, listMy));

		// 按应用过滤数据,使其只为该应用特有数据.
		String appId = getIntent().getStringExtra("app_id");
		lvMy.setAppId(appId);
		lvAll.setAppId(appId);
		lvFollowing.setAppId(appId);

		switchCategory(0);
	}

	/**
	 * Holds one category's label, list view, backing data and lazily created adapter; isSelected
	 * tracks which category is shown and drives the popup's selection marks.
	 */
	private class CategoryItem {
		int textRes;
		ZYAdapter adapter;
		LiveVideoListView listView;
		boolean isSelected;
		List<BaseModel> listData;

		private CategoryItem(int textRes, ZYAdapter adapter,
				LiveVideoListView listView, List<BaseModel> listData) {
			super();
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

		public LiveVideoListView getListView() {
			return listView;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public List<BaseModel> getListData() {
			return listData;
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.header_center) {
			showCategoryWindow(v);
		}

	}

	private void showCategoryWindow(View anchor) {
		List<ActionItem> actionItemList = new ArrayList<ActionItem>();
		// Items are built in categoryItemList order, so a popup position equals the category
		// index.
		for (CategoryItem item : categoryItemList) {
			ActionItem actionItem = new ActionItem(item.getTextRes());
			actionItem.setSelected(item.isSelected);
			actionItemList.add(actionItem);
		}

		new CommonCategoryWindow(this, actionItemList) {

			@Override
			public void onActionItemClick(int position) {
				if (curPosition != position) {
					switchCategory(position);
				}

			}
		}.show(anchor);

	}

	/**
	 * Shows the list at position and hides the others. For example, switchCategory(1) makes
	 * lvFollowing VISIBLE, sets the header text and lvCurrent, and sets lvAll and lvMy to GONE. A
	 * position outside 0..2 hides all three and leaves curPosition and lvCurrent unchanged.
	 */
	private void switchCategory(int position) {
		for (int i = 0; i < categoryItemList.size(); i++) {
			CategoryItem item = categoryItemList.get(i);
			if (i == position) {
				curPosition = i;
				setHeaderCenterTextRes(item.getTextRes());
				item.setSelected(true);
				item.getListView().setVisibility(View.VISIBLE);

				// On first display, build the adapter over the item's own data list; later
				// displays only reload.
				if (item.getAdapter() == null) {
					LiveRoomAdapter adapter = new LiveRoomAdapter(
							item.getListData(), this);
					item.setAdapter(adapter);
					item.getListView().setAdapter(adapter);
				} else {
					// 刷新数据
					item.getListView().refreshNew();
				}
				// 当前类型listView
				lvCurrent = item.getListView();
			} else {
				item.getListView().setVisibility(View.GONE);
				item.setSelected(false);
			}
		}
	}

	private LiveRoomAdapter adapterAll;
	private LiveRoomAdapter adapterFollowing;
	private LiveRoomAdapter adapterMy;

	@Override
	protected void onClickHeaderRight() {
		// Keep the id of this pick request so the result event can be matched to it.
		requesterId = SelectImageUtil.selectImageSingle(this, true);
	}

	/**
	 * 每30秒刷新一次当前列表.
	 */
	public void heartbeat() {
		// One-shot delayed message; the handler re-arms it after each run.
		handler.sendEmptyMessageDelayed(WHAT_HEARTBEAT, 30000);
	}

	@Override
	protected void onDestroy() {
		// Drop the pending message before teardown so the loop stops and no refresh runs after the
		// activity is destroyed.
		handler.removeMessages(WHAT_HEARTBEAT);
		super.onDestroy();
	}

	/** 使用EventBus *************************************************************/

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	private long requesterId;

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSelectImageMultipleResultEvent(OnSelectImageSingleEvent event) {
		// Results from other pick requests carry a different id and are ignored.
		if (requesterId == event.getRequesterId()) {
			File file = new File(event.getImage().getRealPath());

			Intent intent = new Intent(this, LiveCreateActivity.class);
			// The picked image travels as a File extra, which works because File is Serializable.
			intent.putExtra("file", file);
			startActivity(intent);
		}
	}
}
