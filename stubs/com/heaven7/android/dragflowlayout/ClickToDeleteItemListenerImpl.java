// Stand-in for the drag-flow-layout click-to-delete listener: in edit (non-idle) state a click removes a draggable item.
package com.heaven7.android.dragflowlayout;

import android.view.MotionEvent;
import android.view.View;

public abstract class ClickToDeleteItemListenerImpl implements DragFlowLayout.OnItemClickListener {
    private final int deleteViewId;

    /**
     * @param deleteViewId the id of the delete mark inside the item view; an item whose mark is
     *                     not shown is not deleted
     */
    public ClickToDeleteItemListenerImpl(int deleteViewId) {
        this.deleteViewId = deleteViewId;
    }

    @Override
    public boolean performClick(DragFlowLayout dragFlowLayout, View view, MotionEvent event, int dragState) {
        if (dragState == DragFlowLayout.DRAG_STATE_IDLE) {
            return false;
        }
        View deleteView = view.findViewById(deleteViewId);
        if (deleteView == null || deleteView.getVisibility() != View.VISIBLE) {
            return false;
        }
        Object data = dragFlowLayout.getDragAdapter().getData(view);
        if (data instanceof IDraggable && !((IDraggable) data).isDraggable()) {
            return false;
        }
        dragFlowLayout.getDragItemManager().removeItem(view);
        onDeleteSuccess(dragFlowLayout, view, data);
        return true;
    }

    /** Called after the item view has been removed from the layout. */
    protected abstract void onDeleteSuccess(DragFlowLayout dragFlowLayout, View view, Object data);
}
