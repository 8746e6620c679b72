/*
 * Each cell's two side insets are shares of spacing chosen by its line, position modulo spanCount,
 * so that adjacent insets add up to one full gap. The rows before and after a cell get a whole
 * gap. On a horizontal LinearLayoutManager, including GridLayoutManager, the two axes are swapped.
 */
package fr.torrolix.uiElements.recyclerView;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps of spacing px between the cells of a grid of spanCount lines; with includeEdge the
 * outer border gets the same gap. Works across the grid's orientation.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int line = position % spanCount;
        int start, end, before, after;
        if (includeEdge) {
            start = spacing - line * spacing / spanCount;
            end = (line + 1) * spacing / spanCount;
            before = position < spanCount ? spacing : 0;
            after = spacing;
        } else {
            // With 3 lines and 30 px: 0 and 20, then 10 and 10, then 20 and 0. The outer edges get
            // nothing.
            start = line * spacing / spanCount;
            end = spacing - (line + 1) * spacing / spanCount;
            // Only cells after the first row get a gap before them.
            before = position >= spanCount ? spacing : 0;
            after = 0;
        }
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm instanceof LinearLayoutManager && ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.HORIZONTAL) {
            outRect.set(before, start, after, end);
        } else {
            outRect.set(start, before, end, after);
        }
    }
}
