/*
 * A GridView that lets an item be dragged to a new cell while dragging is enabled. On touch-down,
 * dispatchTouchEvent records the touched position, the offsets between the finger, the item and
 * the screen, and the auto-scroll borders. startDrag, which is called from outside this class,
 * then hides the item and floats an enlarged, translucent copy of it in a window overlay. During
 * the drag, onTouchEvent moves the overlay, swaps with the item under the finger (reporting each
 * swap through onChange), and auto-scrolls in the top and bottom quarters; on release, onDrop gets
 * the first and last positions. Edit mode, locked-display mode and locked items block dragging or
 * swapping.
 */
package com.talnetec.ixvaren.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import cn.ixvaren.android.utils.Compress;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.ZyApp;

@SuppressLint("ClickableViewAccessibility")
public class DragGridView extends GridView {

	/**
	 * While false, both touch overrides pass events straight to GridView.
	 */
	private boolean dragEnable;// 是否可以拖拽

	/**
	 * onChange fires on each swap with the old and new positions; onDrop fires on ACTION_UP with
	 * the start position and the final position.
	 */
	public interface OnChanageListener {
		public void onChange(int from, int to);

		public void onDrop(int from, int to);
	}

	private boolean isDebug = false;
	private boolean isDrag = false;
	private OnChanageListener onChanageListener;
	private View mStartDragItemView = null;

	private ImageView mDragImageView;
	private int mDownScrollBorder;
	private int mUpScrollBorder;

	private boolean isOnEditMode;
	private boolean isOnShowLockedMode; // 是否为显示已锁定应用的模式

	/**
	 * Pixel offset that each auto-scroll step adds to the dragged item's top.
	 */
	private final static int speed = 400;

	private Bitmap mDragBitmap;
	private int mStatusHeight;

	private Vibrator mVibrator;

	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowLayoutParams;

	private int mDragPosition;// 当前拖拽的item对应的position
	private int mPoint2ItemTop;// 触摸点到item top的距离
	private int mPoint2ItemLeft;// 触摸点到item left的距离

	/**
	 * Raw (screen) coordinate minus view coordinate at touch-down, used to turn grid coordinates
	 * into screen coordinates for the overlay.
	 */
	private int mOffset2Left;// 偏移量
	private int mOffset2Top;// 偏移量
	private int mDownX;// 按下时的坐标
	private int mDownY;// 按下时的坐标
	private int moveX;// 移动时的坐标
	private int moveY;// 移动时的坐标

	/**
	 * Fixed when startDrag runs, whereas dropPosition follows every swap.
	 */
	private int startDragPosition;// 原始的位置
	private int dropPosition;

	private ListAdapter mAdapter;

	private Handler mHandler = new Handler();

	/**
	 * While the finger stays outside the middle half, the runnable re-posts itself with no delay,
	 * so it runs on every looper pass until the finger returns to the middle or ACTION_UP or
	 * ACTION_CANCEL removes it. For example, with a height of 800 the borders are 200 and 600, so
	 * moveY 650 gives a scrollY of -400.
	 */
	private Runnable mScrollRunnable = new Runnable() {

		@Override
		public void run() {
			int scrollY;
			if (moveY > mUpScrollBorder) {
				scrollY = -speed;
				mHandler.postDelayed(mScrollRunnable, 0);
			} else if (moveY < mDownScrollBorder) {
				scrollY = speed;
				mHandler.postDelayed(mScrollRunnable, 0);
			} else {
				scrollY = 0;
				mHandler.removeCallbacks(mScrollRunnable);
			}
			onSwapItem(moveX, moveY);
			// Children exist only for visible rows, so the child index is the adapter position
			// minus the first visible position.
			View view = getChildAt(mDragPosition - getFirstVisiblePosition());
			if (view != null)
				smoothScrollToPositionFromTop(mDragPosition, view.getTop()
						+ scrollY);
		}
	};

	public DragGridView(Context context) {
		this(context, null);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		this.mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// getStatusHeight casts the context to Activity, so this view must be created with an
		// Activity context.
		mStatusHeight = getStatusHeight(context);
	}

	public void setOnChangeListener(OnChanageListener onChanageListener) {
		this.onChanageListener = onChanageListener;
	}

	/**
	 * Requires a prior ACTION_DOWN that passed every check, because that is what sets
	 * mStartDragItemView and the offsets used to place the overlay.
	 */
	public void startDrag() {

		isDrag = true;
		mVibrator.vibrate(50);
		// The real cell is hidden so only the floating copy appears to move.
		mStartDragItemView.setVisibility(View.INVISIBLE);
		mStartDragItemView.setDrawingCacheEnabled(true);

		mDragBitmap = Bitmap.createBitmap(mStartDragItemView.getDrawingCache());// 生成bitmap
		mDragBitmap = Compress.scale(mDragBitmap, 1.1f);// 将图标放大1.1倍

		mStartDragItemView.destroyDrawingCache();
		createDragImage(mDragBitmap, mDownX, mDownY);
		// Both positions start equal, so a drag with no swap reports onDrop(p, p).
		startDragPosition = mDragPosition;
		dropPosition = startDragPosition;
	}

	/**
	 * Only records drag state; every event still goes on to GridView.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!dragEnable)
			return super.dispatchTouchEvent(ev);

		int x = (int) ev.getX();
		int y = (int) ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:

			if (isDebug)
				App.Logger.e("vvvvvvvvv", "dispatchTouchEvent_ACTION_DOWN");

			mDownX = x;
			mDownY = y;
			// pointToPosition returns INVALID_POSITION for points between or outside the items.
			mDragPosition = pointToPosition(mDownX, mDownY);
			if (mDragPosition == AdapterView.INVALID_POSITION) {
				return super.dispatchTouchEvent(ev);
			}

			if (mAdapter.getItem(mDragPosition) == null)
				return super.dispatchTouchEvent(ev);

			// 编辑模式下可编辑的应用不进行拖拽准备
			if (isOnEditMode) {
				int curPosition = pointToPosition(mDownX, mDownY);
				// curPosition equals mDragPosition here; the cast requires the adapter's items to
				// be ZyApp.
				ZyApp zyApp = (ZyApp) mAdapter.getItem(curPosition);
				if (zyApp.isEditable()) {
					return super.dispatchTouchEvent(ev);
				}
			}

			if (isOnShowLockedMode)
				return super.dispatchTouchEvent(ev);

			// 开始拖拽
			mStartDragItemView = getChildAt(mDragPosition
					- getFirstVisiblePosition());

			// For example, with the item top at 300, a touch at y 320 and rawY 500, mPoint2ItemTop
			// is 20 and mOffset2Top is 180, so the overlay's y is 320 - 20 + 180 - status height,
			// which is the item's screen top minus the status bar.
			mPoint2ItemTop = mDownY - mStartDragItemView.getTop();
			mPoint2ItemLeft = mDownX - mStartDragItemView.getLeft();
			mOffset2Top = (int) (ev.getRawY() - mDownY);
			mOffset2Left = (int) (ev.getRawX() - mDownX);

			// For example, a height of 800 gives a scroll-down border of 200 and a scroll-up
			// border of 600.
			mDownScrollBorder = getHeight() / 4;
			mUpScrollBorder = getHeight() * 3 / 4;

			break;

		case MotionEvent.ACTION_UP:

			if (isDebug)
				App.Logger.e("vvvvvvvvv", "dispatchTouchEvent_ACTION_UP");

			// onDrop runs here before super dispatch reaches onTouchEvent, which stops the drag
			// and removes the overlay.
			mHandler.removeCallbacks(mScrollRunnable);
			if (onChanageListener != null && isDrag) {
				if (isDebug)
					App.Logger.e("vvvvvvvvv", "startDragPosition="
							+ startDragPosition + " dropPosition="
							+ dropPosition);

				onChanageListener.onDrop(startDragPosition, dropPosition);
			}
			break;
		// A cancelled gesture ends the drag without calling onDrop.
		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(mScrollRunnable);
			if (isDrag)
				onStopDrag();
			break;
		case MotionEvent.ACTION_MOVE:
			if (isDebug)
				App.Logger.e("vvvvvvvvv", "dispatchTouchEvent_ACTION_MOVE");

			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (!dragEnable)
			return super.onTouchEvent(ev);

		// Active only after startDrag has created the overlay; returning true keeps GridView from
		// also scrolling or clicking during the drag.
		if (isDrag && mDragImageView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
				if (isDebug)
					App.Logger.e("vvvvvvvvv", "onTouchEvent_ACTION_UP");
				onStopDrag();
				isDrag = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (isDebug)
					App.Logger.e("vvvvvvvvv", "onTouchEvent_ACTION_MOVE");
				moveX = (int) ev.getX();
				moveY = (int) ev.getY();
				onDragItem(moveX, moveY);
				break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Places the overlay at the item's screen position. FLAG_NOT_TOUCHABLE lets touches pass
	 * through to the grid, so it keeps receiving the moves.
	 */
	private void createDragImage(Bitmap bitmap, int downX, int downY) {

		mWindowLayoutParams = new WindowManager.LayoutParams();
		mWindowLayoutParams.format = PixelFormat.TRANSLUCENT;
		mWindowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mWindowLayoutParams.x = downX - mPoint2ItemLeft + mOffset2Left;
		mWindowLayoutParams.y = downY - mPoint2ItemTop + mOffset2Top
				- mStatusHeight;
		mWindowLayoutParams.alpha = 0.75f;
		mWindowLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		mDragImageView = new ImageView(getContext());
		mDragImageView.setImageBitmap(bitmap);
		mWindowManager.addView(mDragImageView, mWindowLayoutParams);
	}

	/**
	 * The null check lets this run more than once, for example after both an UP and a CANCEL.
	 */
	private void removeDragImage() {
		if (mDragImageView != null) {
			mWindowManager.removeView(mDragImageView);
			mDragImageView = null;
		}
	}

	/**
	 * Keeps the overlay under the finger at the same offset it had at touch-down, tries a swap,
	 * and posts the scroll runnable, which decides for itself whether to keep scrolling.
	 */
	private void onDragItem(int moveX, int moveY) {
		mWindowLayoutParams.x = moveX - mPoint2ItemLeft + mOffset2Left;
		mWindowLayoutParams.y = moveY - mPoint2ItemTop + mOffset2Top
				- mStatusHeight;
		mWindowManager.updateViewLayout(mDragImageView, mWindowLayoutParams);
		onSwapItem(moveX, moveY);

		mHandler.post(mScrollRunnable);
	}

	/**
	 * Invalid, null and locked targets are skipped, so locked items never move. For example,
	 * dragging from 2 onto 5 hides cell 5, shows cell 2 again, calls onChange(2, 5) and sets both
	 * mDragPosition and dropPosition to 5.
	 */
	private void onSwapItem(int moveX, int moveY) {
		int tempPosition = pointToPosition(moveX, moveY);

		if (tempPosition == AdapterView.INVALID_POSITION)
			return;
		if (mAdapter.getItem(tempPosition) == null)
			return;
		if (((ZyApp) mAdapter.getItem(tempPosition)).isLocked())
			return;

		if (tempPosition != mDragPosition && tempPosition != AdapterView.INVALID_POSITION) {
			getChildAt(tempPosition - getFirstVisiblePosition()).setVisibility(
					View.INVISIBLE);
			View dragView = getChildAt(mDragPosition - getFirstVisiblePosition());
			if (dragView != null)
				dragView.setVisibility(View.VISIBLE);

			if (onChanageListener != null) {
				onChanageListener.onChange(mDragPosition, tempPosition);
			}
			mDragPosition = tempPosition;
			dropPosition = tempPosition;
		}
	}

	/**
	 * Shows the cell at the current drag position again, clears the drag flag and removes the
	 * overlay.
	 */
	public void onStopDrag() {
		View view = getChildAt(mDragPosition - getFirstVisiblePosition());
		if (view != null)
			view.setVisibility(View.VISIBLE);
		isDrag = false;
		removeDragImage();
	}

	public boolean isDrag() {
		return isDrag;
	}

	/**
	 * Uses the top of the window's visible frame. If that is 0, it reads the internal
	 * status_bar_height dimension through reflection, and if that fails it returns 0.
	 */
	private static int getStatusHeight(Context context) {

		int statusHeight = 0;
		Rect localRect = new Rect();
		((Activity) context).getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(localRect);
		statusHeight = localRect.top;
		if (0 == statusHeight) {
			Class<?> localClass;
			try {
				localClass = Class.forName("com.android.internal.R$dimen");
				Object localObject = localClass.newInstance();
				int resourceId = Integer.parseInt(localClass
						.getField("status_bar_height").get(localObject)
						.toString());
				statusHeight = context.getResources().getDimensionPixelSize(resourceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusHeight;
	}

	/**
	 * The adapter is kept so the touch code can look up and cast items by position.
	 */
	@Override
	public void setAdapter(ListAdapter mAdapter) {
		this.mAdapter = mAdapter;
		super.setAdapter(mAdapter);
	}

	public void setOnEditMode(boolean isOnEditMode) {
		this.isOnEditMode = isOnEditMode;
	}

	public boolean isOnEditMode() {
		return isOnEditMode;
	}

	public boolean isOnShowLockedMode() {
		return isOnShowLockedMode;
	}

	public void setOnShowLockedMode(boolean isOnShowLockedMode) {
		this.isOnShowLockedMode = isOnShowLockedMode;
	}

	public boolean isDragEnable() {
		return dragEnable;
	}

	public void setDragEnable(boolean dragEnable) {
		this.dragEnable = dragEnable;
	}

	public View getStartDragItemView() {
		return mStartDragItemView;
	}

}
