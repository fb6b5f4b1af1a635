/*
 * Works out each grid cell's pixel offsets from where the cell sits inside its section. It first
 * finds the section by scanning the adapter data back and forward to the nearest header rows. It
 * then converts the dp settings to pixels and takes the cell's column and row within the section.
 * From these it picks the left/right split and the top/bottom padding. Nothing is cached, so every
 * call recomputes from the current data, span count and screen density.
 */
package com.talnetec.ixvaren.ui.app.edit.adapter.decoration;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.entity.SectionEntity;

import java.util.List;

/**
 * Spaces the items of each section of a sectioned grid evenly: gapH between columns and gapV
 * between rows, sectionEdgeH at the left and right of a section, sectionEdgeV above its first row
 * and below its last. Every item of a row gets the same total horizontal offset, so the cells stay
 * of equal width. Header rows get no offset. All values are in dp.
 */
public class GridSectionAverageGapItemDecoration extends RecyclerView.ItemDecoration {
    private float gapHDp;
    private float gapVDp;
    private float sectionEdgeHPaddingDp;
    private float sectionEdgeVPaddingDp;

    /**
     * Values stay in dp and are converted on every getItemOffsets call, using the density of the
     * RecyclerView being decorated.
     */
    public GridSectionAverageGapItemDecoration(float gapHDp, float gapVDp,
                                               float sectionEdgeHPaddingDp, float sectionEdgeVPaddingDp) {
        this.gapHDp = gapHDp;
        this.gapVDp = gapVDp;
        this.sectionEdgeHPaddingDp = sectionEdgeHPaddingDp;
        this.sectionEdgeVPaddingDp = sectionEdgeVPaddingDp;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reset first, so every early return below leaves the view with zero offsets.
        outRect.set(0, 0, 0, 0);
        if (!(parent.getLayoutManager() instanceof GridLayoutManager)
                || !(parent.getAdapter() instanceof BaseSectionQuickAdapter)) {
            return;
        }
        // NO_POSITION (for example, a view being removed) gets no offset.
        int position = parent.getChildAdapterPosition(view);
        List<?> data = ((BaseSectionQuickAdapter<?, ?>) parent.getAdapter()).getData();
        // Every data item is cast to SectionEntity, so the adapter's data must hold only
        // SectionEntity objects.
        if (position == RecyclerView.NO_POSITION || position >= data.size()
                || ((SectionEntity<?>) data.get(position)).isHeader) {
            return;
        }

        // the section runs from the row after the preceding header to the row before the next one
        int start = position;
        // If nothing before the item is a header, the section starts at index 0.
        while (start > 0 && !((SectionEntity<?>) data.get(start - 1)).isHeader) {
            start--;
        }
        int end = position;
        while (end + 1 < data.size() && !((SectionEntity<?>) data.get(end + 1)).isHeader) {
            end++;
        }

        float density = parent.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive dp values to the nearest pixel.
        int gapH = (int) (gapHDp * density + 0.5f);
        int gapV = (int) (gapVDp * density + 0.5f);
        int edgeH = (int) (sectionEdgeHPaddingDp * density + 0.5f);
        int edgeV = (int) (sectionEdgeVPaddingDp * density + 0.5f);

        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int index = position - start;
        // Column and row are counted from the section's first item, not the adapter position, so
        // each section starts its own grid.
        int column = index % spanCount;
        int row = index / spanCount;
        // Example: a section of 7 items with 3 spans has end - start = 6, so lastRow = 2.
        int lastRow = (end - start) / spanCount;

        // each cell takes the same share of the edges and gaps of its row
        int eachSpace = (2 * edgeH + (spanCount - 1) * gapH) / spanCount;
        // Example with 3 spans, edgeH 16 and gapH 8: eachSpace = 48 / 3 = 16; left/right become
        // 16/0, 8/8 and 0/16, so each gap sums to 8.
        outRect.left = edgeH + column * (gapH - eachSpace);
        outRect.right = eachSpace - outRect.left;
        // Row 0 gets the section edge on top; other rows get the vertical gap as their top offset,
        // so rows are separated by gapV.
        outRect.top = row == 0 ? edgeV : gapV;
        // Only the section's last row gets a bottom offset; the other rows rely on the next row's
        // top offset.
        outRect.bottom = row == lastRow ? edgeV : 0;
    }
}
