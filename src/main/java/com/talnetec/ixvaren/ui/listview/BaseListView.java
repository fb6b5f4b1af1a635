/*
 * Extends ListView with a pull-down header, an empty-state header and a load-more footer, all
 * driven by one isRefreshing flag. onTouchEvent turns finger travel into header padding and on
 * release may call refreshNew, while onScroll calls refreshFooter when the footer comes into view.
 * refresh runs a single BizDataAsyncTask whose result goes to onRefreshSucceed and whose end, on
 * success, failure or cancel, calls stopRefresh. setAdapter must come before any load, because
 * every entry point returns early while listData is null.
 */
package com.talnetec.ixvaren.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's lists: pull down at the top to load the newest page (doRefreshNew), scroll to
 * the bottom to load the next page (doRefreshFooter). The list data is the ZYAdapter's own list,
 * so what onRefreshSucceed puts into listData is what the adapter shows.
 */
public abstract class BaseListView extends ListView implements AbsListView.OnScrollListener {
	public static final int REFRESH_NEW = 1; //刷新最新
	public static final int REFRESH_FOOTER = 2; //刷新更多
	public static final int DEFAULT_PAGE_COUNT = 20; //每页大小

	private static final int HEADER_HEIGHT_DP = 50;
	private static final int FOOTER_HEIGHT_DP = 40;
	private static final int LOADING_IMAGE_SIZE_DP = 24;
	/** The header follows the finger at this fraction of the pulled distance. */
	private static final float PULL_RATIO = 0.5f;

	protected List<BaseModel> listData;
	protected BaseAdapter adapter;
	protected BizDataAsyncTask<List<? extends BaseModel>> refreshTask;
	protected Context context;

	private LinearLayout headerView; //下拉刷新头
	private RotatableImageView headerLoadingImage;
	private FrameLayout emptyHeaderContainer; //数据为空时显示的头
	private View emptyHeaderView;
	private LinearLayout footerView; //加载更多
	private RotatableImageView footerLoadingImage;
	/**
	 * Header height in pixels; the pull distance is measured against it.
	 */
	private final int headerHeight;

	private boolean pullRefreshEnable = true;
	private boolean loadMoreEnable = false;
	private boolean isRefreshing;
	/**
	 * Raw y of the gesture start, or -1 while no gesture is tracked.
	 */
	private float lastY = -1;
	private boolean isPulling;
	private OnScrollListener outerScrollListener;

	public BaseListView(Context context) {
		this(context, null);
	}

	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		headerHeight = DensityUtil.dip2px(context, HEADER_HEIGHT_DP);
		setCacheColorHint(0);
		setFooterDividersEnabled(false);
		setHeaderDividersEnabled(false);
		initHeaderAndFooter();
		// The overridden setOnScrollListener only stores a listener, so the view registers itself
		// with super and forwards each callback in onScrollStateChanged and onScroll.
		super.setOnScrollListener(this);
	}

	private void initHeaderAndFooter() {
		int imageSize = DensityUtil.dip2px(context, LOADING_IMAGE_SIZE_DP);

		headerView = new LinearLayout(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headerLoadingImage = new RotatableImageView(context);
		headerLoadingImage.setImageResource(android.R.drawable.ic_popup_sync);
		// the image's margins make the header headerHeight tall, so the negative padding hides it whole
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
		// Trace: a 50 dp header and a 24 dp image give (50 - 24) / 2 = 13 dp above and below, 13 +
		// 24 + 13 = 50 dp in all.
		imageParams.topMargin = imageParams.bottomMargin = (headerHeight - imageSize) / 2;
		headerView.addView(headerLoadingImage, imageParams);
		setHeaderPadding(-headerHeight);
		addHeaderView(headerView, null, false);

		emptyHeaderContainer = new FrameLayout(context);
		// Added second, so the empty view sits below the pull header; both are added as
		// non-selectable.
		addHeaderView(emptyHeaderContainer, null, false);

		footerView = new LinearLayout(context);
		footerView.setGravity(Gravity.CENTER);
		footerView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, FOOTER_HEIGHT_DP)));
		footerLoadingImage = new RotatableImageView(context);
		footerLoadingImage.setImageResource(android.R.drawable.ic_popup_sync);
		footerView.addView(footerLoadingImage, new LinearLayout.LayoutParams(imageSize, imageSize));
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshFooter();
			}
		});
		// Hidden until updateFooter sees a full page.
		footerView.setVisibility(GONE);
		footerLoadingImage.hideFinishAnim();
		addFooterView(footerView, null, false);
	}

	/** The header is hidden by a negative top padding and pulled into view by shrinking it. */
	private void setHeaderPadding(int top) {
		headerView.setPadding(0, top, 0, 0);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		setAdapter(adapter, true);
	}

	/**
	 * @param autoRefresh when true and the adapter's list is still empty, the newest page is
	 *                    loaded at once; pass false where the data was filled in beforehand.
	 */
	public void setAdapter(ListAdapter adapter, boolean autoRefresh) {
		super.setAdapter(adapter);
		// The adapter must be a ZYAdapter, whose list this view fills.
		this.adapter = (BaseAdapter) adapter;
		listData = ((ZYAdapter) adapter).getBaseModelList();
		// A list prefilled with 20 items turns load-more on; one prefilled with 5 turns it off.
		updateFooter(listData.size());
		if (autoRefresh && listData.size() == 0) {
			refreshNew();
		}
	}

	/** A view shown at the top of the list while the list holds no data (after a load). */
	public void setEmptyHeaderView(View view) {
		emptyHeaderContainer.removeAllViews();
		emptyHeaderView = view;
		if (view != null) {
			emptyHeaderContainer.addView(view, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			view.setVisibility(GONE);
		}
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		// During a load the header is left in place; stopRefresh hides it when the load ends.
		if (!enable && !isRefreshing) {
			setHeaderPadding(-headerHeight);
		}
	}

	public void refreshNew() {
		refresh(REFRESH_NEW);
	}

	/**
	 * Loads the next page; ignored while the last page came back shorter than getPageCount(),
	 * or when the list supplies no load-more.
	 */
	public void refreshFooter() {
		if (loadMoreEnable && isSupplyLoadMoreEnable()) {
			refresh(REFRESH_FOOTER);
		}
	}

	/**
	 * Runs one load; only one load runs at a time, a call made during a load is dropped.
	 *
	 * @param action REFRESH_NEW (1) or REFRESH_FOOTER (2)
	 */
	protected void refresh(final int action) {
		// listData is null until setAdapter, so a load before it does nothing.
		if (isRefreshing || listData == null) {
			return;
		}
		// Set before the task starts, so the touch and scroll handlers stop starting pulls and
		// loads.
		isRefreshing = true;
		if (action == REFRESH_NEW) {
			// Padding 0 shows the header at its full height while loading.
			setHeaderPadding(0);
			headerLoadingImage.showStartAnim();
		} else {
			footerView.setVisibility(VISIBLE);
			footerLoadingImage.showStartAnim();
		}
		refreshTask = new BizDataAsyncTask<List<? extends BaseModel>>(isSilently()) {

			@Override
			protected List<? extends BaseModel> doExecute() throws ZYException, BizFailure {
				if (action == REFRESH_NEW) {
					return doRefreshNew();
				}
				return doRefreshFooter();
			}

			@Override
			protected void onExecuteSucceeded(List<? extends BaseModel> result) {
				// A null result counts as an empty page, so a refresh-new that returns null clears
				// the list and turns load-more off.
				onRefreshSucceed(result == null ? new ArrayList<BaseModel>() : result, action);
				if (action == REFRESH_NEW) {
					promptNoData();
				}
			}

			@Override
			protected void onPostExecute(Boolean succeeded) {
				// Both outcomes reset the header and footer; onRefreshFailed runs only when
				// succeeded is false.
				stopRefresh();
				super.onPostExecute(succeeded);
				if (!succeeded) {
					onRefreshFailed(action);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// Without this reset, isRefreshing would stay true after a cancel and every later
				// load would be dropped.
				stopRefresh();
			}
		};
		refreshTask.execute();
	}

	/**
	 * Default handling of a loaded page: a refresh-new (type 1) replaces the list, any other type
	 * appends to it; load-more stays on only while a full page came back.
	 */
	protected void onRefreshSucceed(List<? extends BaseModel> result, int type) {
		if (type == REFRESH_NEW) {
			listData.clear();
		}
		listData.addAll(result);
		// Uses the size of this page, not of the whole list.
		updateFooter(result.size());
		adapter.notifyDataSetChanged();
	}

	protected void onRefreshFailed(int type) {
	}

	/** Called after each refresh-new: shows the empty header view while the list is empty. */
	protected void promptNoData() {
		if (emptyHeaderView != null) {
			emptyHeaderView.setVisibility(listData.size() == 0 ? VISIBLE : GONE);
		}
	}

	private void updateFooter(int lastPageSize) {
		// Trace with page count 20: a page of 20 keeps load-more on, and a page of 7 or 0 turns it
		// off; the > 0 test also keeps it off when getPageCount() returns 0.
		loadMoreEnable = isSupplyLoadMoreEnable() && lastPageSize > 0
				&& lastPageSize >= getPageCount();
		footerView.setVisibility(loadMoreEnable ? VISIBLE : GONE);
	}

	/** Puts the header and the footer back to idle. */
	public void stopRefresh() {
		isRefreshing = false;
		isPulling = false;
		setHeaderPadding(-headerHeight);
		headerLoadingImage.hideFinishAnim();
		footerLoadingImage.hideFinishAnim();
		// Footer visibility follows the loadMoreEnable left by the last updateFooter.
		footerView.setVisibility(loadMoreEnable ? VISIBLE : GONE);
	}

	/** Size of one page; a shorter page means there is nothing more to load. */
	public int getPageCount() {
		return DEFAULT_PAGE_COUNT;
	}

	protected boolean isSupplyLoadMoreEnable() {
		return true;
	}

	/** A silent list shows no toast when a load fails. */
	protected boolean isSilently() {
		return false;
	}

	/**
	 * 获取最新的数据
	 */
	protected abstract List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException;

	/**
	 * 获取更多的数据; lists without paging keep this default, which loads nothing.
	 */
	protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// An empty page here also turns load-more off through updateFooter.
		return new ArrayList<BaseModel>();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touch tracking is skipped while pulling is disabled, a load runs or there is no adapter;
		// the event still reaches the list.
		if (pullRefreshEnable && !isRefreshing && listData != null) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastY = ev.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					// -1 means no ACTION_DOWN was seen for this gesture, so the first move becomes
					// the anchor.
					if (lastY < 0) {
						lastY = ev.getRawY();
					}
					float deltaY = ev.getRawY() - lastY;
					// Pulling starts only with the first row showing and a downward move; once
					// started it also follows upward moves, so the header can be pushed back.
					if (getFirstVisiblePosition() == 0 && (deltaY > 0 || isPulling)) {
						isPulling = true;
						// Trace with headerHeight 100 px: moving 120 px gives 60 - 100 = -40, so
						// 60 px of header show; moving 300 px gives 50, inside the clamp of -100
						// to 100.
						int top = (int) (deltaY * PULL_RATIO) - headerHeight;
						setHeaderPadding(Math.max(-headerHeight, Math.min(top, headerHeight)));
						if (top > -headerHeight) {
							headerLoadingImage.show();
							// The image turns one degree per pixel of finger travel.
							headerLoadingImage.setRotation(deltaY);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (isPulling) {
						float pulled = (ev.getRawY() - lastY) * PULL_RATIO;
						isPulling = false;
						headerLoadingImage.setRotation(0);
						// The finger must travel twice headerHeight, for example 200 px for a 100
						// px header; a cancelled gesture never loads.
						if (pulled >= headerHeight && ev.getAction() == MotionEvent.ACTION_UP) {
							refreshNew();
						} else {
							// A short pull snaps the header back without loading.
							stopRefresh();
						}
					}
					lastY = -1;
					break;
				default:
					break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Kept aside instead of registered, so this view stays the list's only scroll listener.
		outerScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (outerScrollListener != null) {
			outerScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						 int totalItemCount) {
		// Reaching the footer loads the next page.
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& !isRefreshing && loadMoreEnable && listData != null && listData.size() > 0) {
			// totalItemCount includes the two headers and the footer, so 20 rows give 23 and the
			// load starts once the footer comes into view; an empty list never loads more.
			refreshFooter();
		}
		if (outerScrollListener != null) {
			outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
