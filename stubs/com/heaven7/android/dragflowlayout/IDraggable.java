// Stand-in for the drag-flow-layout item contract: whether an item may be dragged (and deleted) in a DragFlowLayout.
package com.heaven7.android.dragflowlayout;

public interface IDraggable {
    boolean isDraggable();
}
