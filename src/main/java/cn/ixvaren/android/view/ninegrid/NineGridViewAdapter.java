package cn.ixvaren.android.view.ninegrid;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Makes and fills the item views of a NineGridView.
 */
public abstract class NineGridViewAdapter<T> {

    /**
     * A new, empty item view.
     */
    protected abstract View genItemView(Context context);

    /**
     * Shows the item in its view; called once the view is laid out, so it has its size.
     */
    protected abstract void onDisplayItem(Context context, View itemView, T item);

    /**
     * A tap on the item at index of the list.
     */
    protected void onItemClick(Context context, View itemView, int index, List<T> list) {
    }
}
