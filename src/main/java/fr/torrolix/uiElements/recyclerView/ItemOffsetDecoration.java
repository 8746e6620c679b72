package fr.torrolix.uiElements.recyclerView;

/**
 * Offsets between the cells of a grid (spanCount lines, offset px, edge included or not): the
 * same spacing as GridSpacingItemDecoration.
 */
public class ItemOffsetDecoration extends GridSpacingItemDecoration {

    public ItemOffsetDecoration(int spanCount, int offset, boolean includeEdge) {
        super(spanCount, offset, includeEdge);
    }
}
