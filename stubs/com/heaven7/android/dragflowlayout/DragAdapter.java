// Stand-in for the drag-flow-layout adapter: makes and binds the item view of one data object of a DragFlowLayout.
package com.heaven7.android.dragflowlayout;

import android.view.View;
import android.view.ViewGroup;

public abstract class DragAdapter<T> {

    /** The layout each item view is inflated from. */
    public abstract int getItemLayoutId();

    /** The size (and margins) of each item view. */
    public abstract ViewGroup.LayoutParams getItemLayoutParams();

    /** Binds data to the item view; called again for every item when the drag state changes. */
    public abstract void onBindData(View itemView, int dragState, T data);

    /** The data bound to the item view. */
    public abstract T getData(View itemView);
}
