/*
 * Lays out up to nine child views in square cells sized from the available width. setData trims
 * the list, picks the column count, and adds or removes children until their number matches.
 * onMeasure sizes the cells, and onLayout places them and asks the adapter to fill each one.
 * Children are reused between data sets. The displayed flag makes onDisplayItem run once per new
 * data set or size change rather than on every layout pass. The adapter must be set before setData
 * is given a non-empty list.
 */
package cn.ixvaren.android.view.ninegrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.ixvaren.android.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows up to nine items in a grid of square cells: one item fills a cell of two-thirds of the
 * width, four items sit in two columns, otherwise three columns. Cells are 4dp apart.
 */
public class NineGridView<T> extends ViewGroup {

    private static final int MAX_SIZE = 9;

    /**
     * 4dp in pixels, used both between columns and between rows.
     */
    private final int gap;
    private NineGridViewAdapter<T> adapter;
    private List<T> data = new ArrayList<>();
    private int columnCount;
    private int rowCount;
    private int cellSize;
    /** The items of the current data were handed to the adapter (its display may lay out the cells again). */
    private boolean displayed;

    public NineGridView(Context context) {
        this(context, null);
    }

    public NineGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NineGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gap = DensityUtil.dip2px(context, 4);
    }

    public void setAdapter(NineGridViewAdapter<T> adapter) {
        this.adapter = adapter;
    }

    /**
     * Shows the first nine items of the list through the adapter.
     */
    public void setData(List<T> list) {
        // Copies at most the first nine items, so later changes to the caller's list do not reach
        // the grid; null becomes an empty list.
        data = list == null ? new ArrayList<T>() : new ArrayList<>(list.subList(0, Math.min(MAX_SIZE, list.size())));
        displayed = false;
        int size = data.size();
        if (size == 0) {
            removeAllViews();
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // For example, 5 items give 3 columns and (5+2)/3 = 2 rows, 4 items give 2 columns and 2
        // rows, and 1 item gives a 1x1 grid.
        columnCount = size == 1 ? 1 : (size == 4 ? 2 : 3);
        rowCount = (size + columnCount - 1) / columnCount;
        // Only surplus children are removed, from the end. The remaining ones are kept and filled
        // again by onDisplayItem.
        while (getChildCount() > size) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = getChildCount(); i < size; i++) {
            // Dereferences the adapter, so with no adapter set any non-empty setData throws here.
            final View child = adapter.genItemView(getContext());
            final int index = i;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // index is fixed when the child is created, but data is read at click time, so
                    // a reused child reports its position in the current list.
                    adapter.onItemClick(getContext(), v, index, data);
                }
            });
            addView(child, generateDefaultLayoutParams());
        }
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = 0;
        if (!data.isEmpty()) {
            // One item gets two-thirds of the width. Every other count gets a third of the width
            // minus two gaps, even with two columns, so a grid of four spans only about
            // two-thirds. For example, width 300px and gap 12 give cells of 92.
            cellSize = data.size() == 1 ? width * 2 / 3 : (width - gap * 2) / 3;
            // For 5 items at width 300 and gap 12: 2 rows give 92*2 + 12 = 196 plus padding.
            height = cellSize * rowCount + gap * (rowCount - 1);
            int spec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(spec, spec);
            }
        }
        // The width is the spec size whatever its mode; the height comes from the rows and is zero
        // when the grid is empty.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bound on data size also stops placement past the items if more children are present
        // than items.
        for (int i = 0; i < getChildCount() && i < data.size(); i++) {
            View child = getChildAt(i);
            int row = i / columnCount;
            int column = i % columnCount;
            int left = getPaddingLeft() + column * (cellSize + gap);
            int top = getPaddingTop() + row * (cellSize + gap);
            child.layout(left, top, left + cellSize, top + cellSize);
            // changed is true when the grid's bounds moved; displayed is false after setData.
            // Either case refills every cell.
            if (adapter != null && (changed || !displayed)) {
                adapter.onDisplayItem(getContext(), child, data.get(i));
            }
        }
        // Set after the loop so that later layout passes with the same data and bounds skip
        // onDisplayItem.
        displayed = true;
    }
}
