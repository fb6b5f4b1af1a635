// Stand-in for the drag flow layout: items flow in rows; a long press enters edit state and drags an item to a new place; clicks go to an OnItemClickListener.
package com.heaven7.android.dragflowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right and wraps them into rows. A long press on a draggable item (an
 * item whose data is not an {@link IDraggable} or says it is draggable) enters the edit state and
 * lets the finger move the item to another place; lifting the finger keeps the edit state until
 * {@link #finishDrag()}. Drag states: {@link #DRAG_STATE_IDLE} (1, normal), {@link #DRAG_STATE_DRAGGING}
 * (2, an item follows the finger) and {@link #DRAG_STATE_DRAGGABLE} (3, edit state, nothing moving).
 */
public class DragFlowLayout extends ViewGroup {
    public static final int DRAG_STATE_IDLE = 1;
    public static final int DRAG_STATE_DRAGGING = 2;
    public static final int DRAG_STATE_DRAGGABLE = 3;

    private DragAdapter dragAdapter;
    private final DragItemManager dragItemManager = new DragItemManager();
    private OnItemClickListener onItemClickListener;
    private OnDragStateChangeListener onDragStateChangeListener;
    private boolean draggable = true;
    private int dragState = DRAG_STATE_IDLE;

    private final GestureDetector gestureDetector;
    private View draggingView;
    private float dragOffsetX;
    private float dragOffsetY;

    public DragFlowLayout(Context context) {
        this(context, null);
    }

    public DragFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChildUnder(e.getX(), e.getY());
                if (child != null && onItemClickListener != null) {
                    return onItemClickListener.performClick(DragFlowLayout.this, child, e, dragState);
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = findChildUnder(e.getX(), e.getY());
                if (child != null && draggable && isItemDraggable(child)) {
                    startDrag(child, e);
                }
            }
        });
    }

    public void setDragAdapter(DragAdapter adapter) {
        this.dragAdapter = adapter;
    }

    public DragAdapter getDragAdapter() {
        return dragAdapter;
    }

    public DragItemManager getDragItemManager() {
        return dragItemManager;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnDragStateChangeListener(OnDragStateChangeListener listener) {
        this.onDragStateChangeListener = listener;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /**
     * Drops any dragged item in its current place and goes back to the idle state.
     */
    public void finishDrag() {
        if (draggingView != null) {
            draggingView.setTranslationX(0);
            draggingView.setTranslationY(0);
            draggingView = null;
        }
        setDragState(DRAG_STATE_IDLE);
    }

    @SuppressWarnings("unchecked")
    private boolean isItemDraggable(View child) {
        if (dragAdapter == null) {
            return false;
        }
        Object data = dragAdapter.getData(child);
        return !(data instanceof IDraggable) || ((IDraggable) data).isDraggable();
    }

    private void startDrag(View child, MotionEvent e) {
        draggingView = child;
        dragOffsetX = e.getX() - child.getLeft();
        dragOffsetY = e.getY() - child.getTop();
        // drawn last (see getChildDrawingOrder) so it floats above the other items
        setChildrenDrawingOrderEnabled(true);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // the children stop seeing the gesture that became a drag
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        setDragState(DRAG_STATE_DRAGGING);
    }

    @SuppressWarnings("unchecked")
    private void setDragState(int state) {
        if (dragState == state) {
            return;
        }
        dragState = state;
        if (dragAdapter != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                dragAdapter.onBindData(child, state, dragAdapter.getData(child));
            }
        }
        if (onDragStateChangeListener != null) {
            onDragStateChangeListener.onDragStateChange(this, state);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int dragIndex = draggingView == null ? -1 : indexOfChild(draggingView);
        if (dragIndex < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return dragIndex;
        }
        return i >= dragIndex ? i + 1 : i;
    }

    private View findChildUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && child != draggingView
                    && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        if (draggingView != null) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDraggingView(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggingView.setTranslationX(0);
                draggingView.setTranslationY(0);
                draggingView = null;
                setDragState(DRAG_STATE_DRAGGABLE);
                break;
            default:
                break;
            }
            return true;
        }
        boolean handled = super.dispatchTouchEvent(ev);
        // keep receiving the gesture over items that do not take touches themselves
        return handled || findChildUnder(ev.getX(), ev.getY()) != null;
    }

    /**
     * The dragged item follows the finger; over another item it takes that item's place.
     */
    private void moveDraggingView(float x, float y) {
        View target = findChildUnder(x, y);
        if (target != null && isItemDraggable(target)) {
            int from = indexOfChild(draggingView);
            int to = indexOfChild(target);
            if (from != to) {
                detachViewFromParent(draggingView);
                attachViewToParent(draggingView, to, draggingView.getLayoutParams());
                requestLayout();
            }
        }
        draggingView.setTranslationX(x - dragOffsetX - draggingView.getLeft());
        draggingView.setTranslationY(y - dragOffsetY - draggingView.getTop());
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (lineWidth > 0 && lineWidth + w > maxLineWidth) {
                usedWidth = Math.max(usedWidth, lineWidth);
                totalHeight += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
        }
        usedWidth = Math.max(usedWidth, lineWidth);
        totalHeight += lineHeight;

        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : usedWidth + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p)
                : new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Adds and removes the items of the layout through its DragAdapter.
     */
    public class DragItemManager {

        /**
         * Inflates and binds an item view for the data, appends it and returns it.
         */
        @SuppressWarnings("unchecked")
        public View addItem(Object data) {
            View view = LayoutInflater.from(getContext()).inflate(dragAdapter.getItemLayoutId(),
                    DragFlowLayout.this, false);
            dragAdapter.onBindData(view, dragState, data);
            ViewGroup.LayoutParams lp = dragAdapter.getItemLayoutParams();
            if (lp != null) {
                addView(view, lp);
            } else {
                addView(view);
            }
            return view;
        }

        public void removeItem(View view) {
            if (view == draggingView) {
                draggingView = null;
            }
            removeView(view);
        }

        public int getItemCount() {
            return getChildCount();
        }
    }

    public interface OnItemClickListener {
        /**
         * @param dragState the layout's drag state at the click
         * @return true when the click was handled
         */
        boolean performClick(DragFlowLayout dragFlowLayout, View view, MotionEvent event, int dragState);
    }

    public interface OnDragStateChangeListener {
        void onDragStateChange(DragFlowLayout dragFlowLayout, int state);
    }
}
