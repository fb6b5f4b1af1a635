/*
 * Full-screen editor for teaching spaces, with a draggable row of spaces in use on top and, below
 * it, one section per category holding the spaces not yet added. setup must be called first. It
 * fills the top layout from the added list and sorts the full list into per-category caches, whose
 * flow layouts the click and delete listeners later look up by category name. Tapping a spare
 * space moves its view up, and deleting an added one moves it back down. These moves change only
 * views until dismiss reads the top layout back into the added list, notifies the listener and,
 * when the set or order changed, stores it through TSpaceDao on a background task.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;

import com.heaven7.android.dragflowlayout.ClickToDeleteItemListenerImpl;
import com.heaven7.android.dragflowlayout.DragAdapter;
import com.heaven7.android.dragflowlayout.DragFlowLayout;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.local.data.TSpaceDao;
import com.talnetec.ixvaren.ui.teaching.model.TSpace1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeachingSpaceEditView extends LinearLayout implements
		View.OnClickListener {

	private Context context;

	private DragFlowLayout dfAddedSpace;

	private LinearLayout llContainer;
	private TextView tvPrompt;
	private TextView tvDone;

	private List<TSpace1> addedSpaceList; // 已添加的栏目
	private List<TSpace1> allSpaceList; // 全部的栏目

	/**
	 * Set only at the end of setup, so callers can tell whether the views have been built yet.
	 */
	private boolean hasSetuped;

	// 未添加的栏目缓存
	private HashMap<String, List<TSpace1>> spaceCacheByType = new HashMap<String, List<TSpace1>>();
	/**
	 * Maps each category name to the flow layout of its section. The unadded-item and delete
	 * listeners look up the target layout here, so it has to hold every category that an added
	 * space can come from.
	 */
	private HashMap<String, DragFlowLayout> itemViewCacheByType = new HashMap<String, DragFlowLayout>();

	private OnDismissListener onDismissListener;

	/**
	 * constructor.
	 * 
	 * @param context
	 * @param attrs
	 */
	public TeachingSpaceEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
		// The root is made clickable, so touches on the background are taken by this view and do
		// not reach whatever lies underneath. Its own id matches no case in onClick, so those
		// clicks do nothing.
		setOnClickListener(this);
		setBackgroundColor(0xf2ffffff);
		init();
	}

	// 初始化视图
	private void init() {
		View view = View.inflate(context, R.layout.newsfeed_channel_edit, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(view, params);

		dfAddedSpace = (DragFlowLayout) view.findViewById(R.id.drag_flowLayout);
		llContainer = (LinearLayout) view.findViewById(R.id.ll_container);
		tvPrompt = (TextView) view.findViewById(R.id.tv_prompt);
		tvDone = (TextView) view.findViewById(R.id.tv_done);

		tvDone.setOnClickListener(this);
		findViewById(R.id.iv_close).setOnClickListener(this);
	}

	/**
	 * Order matters: the top layout is filled first, then the cache is built from allSpaceList
	 * minus addedSpaceList, and only then are the sections inflated from that cache. The added
	 * list is kept by reference, and dismiss later rewrites it in place.
	 */
	public void setup(List<TSpace1> addedSpaceList, List<TSpace1> allSpaceList) {
		this.addedSpaceList = addedSpaceList;
		this.allSpaceList = allSpaceList;
		initAddedChannelView();
		initUnAddedChannelCache();
		initUnAddedChannelView();
		hasSetuped = true;
	}

	public boolean hasSetuped() {
		return hasSetuped;
	}

	// 重置
	public void reset(List<TSpace1> addedSpaceList, List<TSpace1> allSpaceList) {
		dfAddedSpace.removeAllViews();
		spaceCacheByType = new HashMap<String, List<TSpace1>>();
		itemViewCacheByType = new HashMap<String, DragFlowLayout>();
		// Keeps the first two children of the container and drops the rest, which are the category
		// sections appended by the previous setup, so sections do not pile up.
		llContainer.removeViews(2, llContainer.getChildCount() - 2);
		setup(addedSpaceList, allSpaceList);
	}

	// 初始化正在使用的栏目
	private void initAddedChannelView() {

		dfAddedSpace.setDragAdapter(new ChannelDragAdapter());
		DragFlowLayout.DragItemManager dragItemManager = dfAddedSpace.getDragItemManager();
		for (TSpace1 space : addedSpaceList) {
			dragItemManager.addItem(space);
		}
		// Outside a drag, tapping an added space picks it and closes the editor. The drag listener
		// below swaps in the delete listener while dragging and restores this one afterwards.
		dfAddedSpace.setOnItemClickListener(onAddedChannelItemClickLis);
		dfAddedSpace.setOnDragStateChangeListener(new DragFlowLayout.OnDragStateChangeListener() {

			@Override
			public void onDragStateChange(DragFlowLayout flowLayout, int state) {
				// 1 为非拖拽状态
				if (state != 1) {
					tvDone.setVisibility(View.VISIBLE);
					dfAddedSpace
							.setOnItemClickListener(onAddedChannelItemDeleteClickLis);
					tvPrompt.setText(R.string.edit_channel_prompt_2);
				} else {
					tvDone.setVisibility(View.GONE);
					dfAddedSpace
							.setOnItemClickListener(onAddedChannelItemClickLis);
					tvPrompt.setText(R.string.edit_channel_prompt_1);
				}

			}

		});
	}

	/**
	 * 初始化未添加的栏目缓存
	 */
	private void initUnAddedChannelCache() {
		for (TSpace1 space : allSpaceList) {
			String categroyName = space.getCategoryName();
			List<TSpace1> categroyList = null;

			if (spaceCacheByType.containsKey(categroyName)) {
				categroyList = spaceCacheByType.get(categroyName);
			} else {
				categroyList = new ArrayList<TSpace1>();
				spaceCacheByType.put(categroyName, categroyList);
			}

			// indexOf relies on TSpace1.equals. Spaces already in use are skipped, but their
			// category still gets an entry, possibly an empty one, so a section and flow layout
			// exist for later deletes.
			if (addedSpaceList.indexOf(space) == -1)
				categroyList.add(space);
		}
	}

	// 初始化未添加的栏目
	private void initUnAddedChannelView() {
		// spaceCacheByType is a HashMap, so sections appear in the hash order of category names,
		// not in the order of allSpaceList.
		for (Map.Entry<String, List<TSpace1>> entry : spaceCacheByType
				.entrySet()) {
			String categroyName = entry.getKey();
			List<TSpace1> categroyList = entry.getValue();
			View oneCategoryUnAddedChannelView = genOneCategoryUnAddedChannelView(
					categroyName, categroyList);
			llContainer.addView(oneCategoryUnAddedChannelView,
					new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
		}
	}

	// 获取一种类型的未添加的栏目视图
	private View genOneCategoryUnAddedChannelView(String categroyName,
			List<TSpace1> categroyList) {
		View categroyView = View.inflate(context,
				R.layout.one_category_unadded_channel_view_item, null);

		TextView tvCategroyName = (TextView) categroyView
				.findViewById(R.id.tv_category_name);
		tvCategroyName.setText(categroyName);

		DragFlowLayout flowLayout = (DragFlowLayout) categroyView
				.findViewById(R.id.drag_flowLayout);
		// Registered even when the list is empty, so a deleted added space can still be sent back
		// to this category.
		itemViewCacheByType.put(categroyName, flowLayout);
		flowLayout.setDragAdapter(new ChannelDragAdapter());
		// Spare spaces can only be tapped, not reordered.
		flowLayout.setDraggable(false);

		// An empty category keeps its section, hidden; the listeners show or hide it as items move
		// in and out.
		if (categroyList.size() == 0) {
			categroyView.setVisibility(View.GONE);
		} else {
			categroyView.setVisibility(View.VISIBLE);

			DragFlowLayout.DragItemManager dragItemManager = flowLayout.getDragItemManager();
			for (int i = 0; i < categroyList.size(); i++) {
				// addItem returns the view bound by ChannelDragAdapter, whose tag is the space
				// that the click listener reads back.
				View child = dragItemManager.addItem(categroyList.get(i));
				child.setOnClickListener(onClickUnAddedItemListener);
			}
		}

		return categroyView;
	}

	public void hide() {
		startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.fade_out_300));
		setVisibility(View.GONE);
		// 刷新已添加的栏目页面
		dfAddedSpace.finishDrag();
		tvPrompt.setText(R.string.edit_channel_prompt_1);
		tvDone.setVisibility(View.INVISIBLE);
	}

	public void show() {
		startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.fade_in_300));
		setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			// Ending the drag first lets dismiss read the final order of the top layout; passing
			// null tells the listener that no space was picked.
			dfAddedSpace.finishDrag();
			dismiss(null);
			hide();
			break;
		case R.id.tv_done:
			dfAddedSpace.finishDrag();
			// Only leaves drag mode; nothing is synced until the editor closes.
			tvDone.setVisibility(View.GONE);
			break;
		}
	}

	private void dismiss(TSpace1 addedSpace) {
		// Rebuilds the added list from the tags of the top layout's children, which
		// ChannelDragAdapter set to their spaces.
		int count = dfAddedSpace.getDragItemManager().getItemCount();
		boolean changed = false;
		List<TSpace1> aspaceList = new ArrayList<TSpace1>();
		for (int i = 0; i < count; i++) {
			TSpace1 aspace = (TSpace1) dfAddedSpace.getChildAt(i).getTag();
			aspaceList.add(aspace);
		}

		if (count == addedSpaceList.size()) { // 如果数量不同,直接同步然后通知页面进行更新,否则逐个排序比较,看是否顺序发生了改变
			// With the same count the lists are compared position by position. [A,B,C] read back
			// as [A,C,B] differs at index 1, which sets changed and copies the new order in. An
			// identical order leaves changed false and the list untouched.
			for (int i = 0; i < addedSpaceList.size(); i++) {
				if (!addedSpaceList.get(i).equals(aspaceList.get(i))) {
					changed = true;
					addedSpaceList.clear();
					addedSpaceList.addAll(aspaceList);
					break;
				}
			}
		} else {
			changed = true;
			addedSpaceList.clear();
			addedSpaceList.addAll(aspaceList);
		}

		// Every space now in the list is flagged as added, whether or not anything changed.
		for (TSpace1 space : addedSpaceList) {
			space.setHasAdded(true);
		}
		// The listener must be set before the editor closes. It gets the changed flag and the
		// tapped space, or null when the editor was closed with the close button.
		onDismissListener.onDismiss(changed, addedSpace);

		if (changed) {
			// Runs off the main thread. All stored added spaces are cleared before the current
			// list is written, so the store ends up matching the list instead of merging with it.
			new EasyLocalTask<Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					TSpaceDao tspaceDao = TSpaceDao.getInstance();
					tspaceDao.clearAllAddedtspaces();
					tspaceDao.insertOrUpdatetspaces(addedSpaceList);
					return null;
				}
			}.execute();
		}
	}

	public void setOnDismissListener(OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	/**
	 * Binds one TSpace1 per item view, for the top layout and for every category layout.
	 */
	private class ChannelDragAdapter extends DragAdapter<TSpace1> {

		@Override
		public void onBindData(View itemView, int position, TSpace1 item) {
			// The tag is how getData, dismiss and the click listeners get the space back from a
			// view.
			itemView.setTag(item);
			TextView tvName = (TextView) itemView.findViewById(R.id.tv_name);
			tvName.setText(item.getName());
			ImageView ivDel = (ImageView) itemView.findViewById(R.id.iv_del);
			// Locked spaces show their name in the selected state.
			if (item.isLocked()) {
				tvName.setSelected(true);
			} else {
				tvName.setSelected(false);
			}
			// The delete icon is hidden for the item at position 1 and for any space that is not
			// draggable.
			ivDel.setVisibility(position == 1 || !item.isDraggable() ? INVISIBLE
					: VISIBLE);
		}

		@Override
		public TSpace1 getData(View view) {
			return (TSpace1) view.getTag();
		}

		@Override
		public LayoutParams getItemLayoutParams() {
			// Three items per row: the screen width minus 23 dp is split in three. For example, a
			// 1080 px screen where 23 dp is 69 px gives (1080 - 69) / 3 = 337 px.
			int itemWidth = (App.getScreenWidth() - DensityUtil.dip2px(context, 23)) / 3;
			// The height is the item height plus one vertical margin above and one below.
			int itemHeight = context.getResources()
					.getDimensionPixelSize(R.dimen.newsfeed_channel_item_height)
					+ context.getResources()
							.getDimensionPixelSize(R.dimen.newsfeed_channel_item_vertical_margin)
					* 2;
			return new LayoutParams(itemWidth, itemHeight);
		}

		@Override
		public int getItemLayoutId() {
			return R.layout.item_teaching_space;
		}

	}

	// 点击未添加的栏目,将其加入已添加的栏目
	private OnClickListener onClickUnAddedItemListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag was set by onBindData, and the category name picks the section the view came
			// from.
			TSpace1 unAddedSpace = (TSpace1) v.getTag();
			DragFlowLayout unAddedlayout = itemViewCacheByType
					.get(unAddedSpace.getCategoryName());
			unAddedlayout.getDragItemManager().removeItem(v);
			if (unAddedlayout.getDragItemManager().getItemCount() == 0) {
				((View) unAddedlayout.getParent()).setVisibility(View.GONE);
			} else {
				((View) unAddedlayout.getParent()).setVisibility(View.VISIBLE);
			}

			// Only the views move here; addedSpaceList catches up in dismiss.
			dfAddedSpace.getDragItemManager().addItem(unAddedSpace);
		}
	};

	private DragFlowLayout.OnItemClickListener onAddedChannelItemClickLis = new DragFlowLayout.OnItemClickListener() {

		@Override
		public boolean performClick(DragFlowLayout flowLayout, View view,
				MotionEvent event, int position) {
			dfAddedSpace.finishDrag();

			dismiss((TSpace1) view.getTag());

			hide();
			return true;
		};
	};

	/**
	 * Installed only while dragging. The constructor argument is the id of the delete icon, and
	 * onDeleteSuccess returns the removed space to its category section.
	 */
	private DragFlowLayout.OnItemClickListener onAddedChannelItemDeleteClickLis = new ClickToDeleteItemListenerImpl(
			R.id.iv_del) {
		@Override
		protected void onDeleteSuccess(DragFlowLayout flowLayout, View view,
				Object data) {
			TSpace1 unAddedSpace = (TSpace1) data;
			DragFlowLayout unAddedlayout = itemViewCacheByType
					.get(unAddedSpace.getCategoryName());
			// The new view needs the unadded-item listener so it can be tapped back up. The
			// section is shown in case it had been hidden while empty.
			unAddedlayout.getDragItemManager()
					.addItem(unAddedSpace)
					.setOnClickListener(onClickUnAddedItemListener);
			((ViewGroup) unAddedlayout.getParent()).setVisibility(View.VISIBLE);
		}
	};

	/**
	 * changed is true when the count or order of added spaces differs. clickedChannel is the
	 * tapped added space, or null.
	 */
	public interface OnDismissListener {
		public void onDismiss(boolean changed, TSpace1 clickedChannel);
	}

}
